package com.sun.cacao.common.instrum;

/**
 * A named count of events, made by Statistics.createCounter.
 */
public class Counter {

    /** Events counted so far. */
    private long value = 0;

    /**
     * Counts one more event.
     */
    public synchronized void incrementValue() {
        value++;
    }
}
