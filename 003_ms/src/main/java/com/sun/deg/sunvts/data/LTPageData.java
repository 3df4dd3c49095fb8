package com.sun.deg.sunvts.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the logical tests page of a host shows: the host's status and mode,
 * and each logical test with whether it is enabled.
 */
public class LTPageData {

    private String status = null;
    private String mode = null;
    private List testNames = new ArrayList();
    private Map testEnabled = new HashMap();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Returns the names of the logical tests, in the host's order.
     */
    public List getTestNames() {
        return testNames;
    }

    /**
     * Returns Boolean.TRUE by test name for each enabled test, FALSE for
     * each disabled one.
     */
    public Map getTestEnabled() {
        return testEnabled;
    }
}
