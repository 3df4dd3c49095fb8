package com.sun.deg.sunvts.data;

/**
 * A test option of a logical test, or a global test option.
 */
public abstract class LTOption {

    private String name = null;
    private int type = 0;
    private String[] value = null;
    private String unit = null;
    private String inLineHelp = null;

    /**
     * Returns the name of the option.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the option.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the type of the option: 0 a choice of one, 1 a checkbox or a
     * choice of several, 2 and 3 text, 4 a number, 5 a double.
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type of the option.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the value of the option.
     */
    public String[] getValue() {
        return value;
    }

    /**
     * Sets the value of the option.
     */
    public void setValue(String[] value) {
        this.value = value;
    }

    /**
     * Returns the unit of the option's value, or null.
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Sets the unit of the option's value.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Returns the inline help of the option, or null.
     */
    public String getInLineHelp() {
        return inLineHelp;
    }

    /**
     * Sets the inline help of the option.
     */
    public void setInLineHelp(String inLineHelp) {
        this.inLineHelp = inLineHelp;
    }
}
