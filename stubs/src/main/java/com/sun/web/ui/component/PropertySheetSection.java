/*
 * Stand-in for PropertySheetSection of the web UI component library, which
 * cannot be had: a naming container of Properties, shown as a table.
 */
package com.sun.web.ui.component;

public class PropertySheetSection extends Container {

    public PropertySheetSection() {
        super("table", "propertySheetSection");
    }
}
