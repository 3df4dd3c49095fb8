/*
 * Stand-in for Option of the web UI component library, which cannot be had:
 * a choice of a select, radio button or checkbox group, built on the JSF
 * standard SelectItem.
 */
package com.sun.web.ui.model;

import javax.faces.model.SelectItem;

public class Option extends SelectItem {

    public Option(Object value) {
        super(value);
    }

    public Option(Object value, String label) {
        super(value, label);
    }
}
