package com.sun.deg.sunvts.data;

/**
 * An option that holds a value of its own, chosen from or bounded by its
 * range: a test option, a global option or a device option.
 */
public class SimpleTypeOption extends LTOption implements DeviceOption {

    private String[] range = null;

    /**
     * Returns the range of the option: the choices of a type 0 or type 1
     * option (null for a single checkbox), or the lower and upper bound of
     * a text option.
     */
    public String[] getRange() {
        return range;
    }

    /**
     * Sets the range of the option.
     */
    public void setRange(String[] range) {
        this.range = range;
    }
}
