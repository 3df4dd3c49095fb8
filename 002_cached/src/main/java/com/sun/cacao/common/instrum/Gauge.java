package com.sun.cacao.common.instrum;

/**
 * A named series of measured samples (durations in milliseconds for the cached connector), made
 * by Statistics.createGauge. It keeps them as their count, sum, lowest and highest value, so that
 * it does not grow with the number of samples.
 */
public class Gauge {

    private long count = 0;
    private long sum = 0;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    /**
     * Adds one sample.
     */
    public synchronized void addSample(long sample) {
        count++;
        sum += sample;
        if (sample < min) {
            min = sample;
        }
        if (sample > max) {
            max = sample;
        }
    }
}
