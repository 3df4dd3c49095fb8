package com.sun.deg.sunvts.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of a host as its VTSK reports it: named values, in
 * the order reported.
 */
public class HostConfig {

    private Map config = new LinkedHashMap();

    /**
     * Returns the configuration, value by name.
     */
    public Map getConfig() {
        return config;
    }
}
