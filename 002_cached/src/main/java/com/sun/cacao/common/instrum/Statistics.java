package com.sun.cacao.common.instrum;

import java.util.HashMap;
import java.util.Map;

/**
 * The instrumentation that the cached connector reports to: one process-wide set of named
 * counters and gauges. Asking twice for the same name returns the same instrument, so the
 * instances of a class that share a name add up in it.
 */
public class Statistics {

    /** The one instance, created with the class. */
    private static Statistics instance = new Statistics();

    /** Counters by name. */
    private Map counters = new HashMap();

    /** Gauges by name. */
    private Map gauges = new HashMap();

    /**
     * Returns the process-wide statistics; never null.
     */
    public static Statistics getInstance() {
        return instance;
    }

    /**
     * Returns the counter of the given name, created at zero on first use. The flag is taken for
     * the callers' signature: every caller passes false, and it changes nothing here.
     */
    public synchronized Counter createCounter(String name, boolean flag) {
        Counter counter = (Counter) counters.get(name);
        if (counter == null) {
            counter = new Counter();
            counters.put(name, counter);
        }
        return counter;
    }

    /**
     * Returns the gauge of the given name, created empty on first use.
     */
    public synchronized Gauge createGauge(String name) {
        Gauge gauge = (Gauge) gauges.get(name);
        if (gauge == null) {
            gauge = new Gauge();
            gauges.put(name, gauge);
        }
        return gauge;
    }
}
