package com.sun.deg.sunvts.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An option made of two nested simple options, of which one is chosen;
 * its value names the chosen one.
 */
public class CompositeTypeOption extends LTOption {

    private List nestedOptionsList = new ArrayList();

    /**
     * Returns the nested options.
     */
    public List getNestedOptionsList() {
        return nestedOptionsList;
    }
}
