package com.sun.sunvts.bui.util.table;

import com.sun.web.ui.component.Checkbox;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table, with the checkbox of its select column and the rows
 * chosen in it.
 */
public class Group {
    private List names;
    private Checkbox checkbox = null;
    private List select = new ArrayList();

    /**
     * @param names the rows of the table
     */
    public Group(List names) {
        this.names = names;
    }

    /**
     * Returns the rows of the table.
     */
    public List getNames() {
        return names;
    }

    /**
     * Returns the checkbox of the select column.
     */
    public Checkbox getCheckbox() {
        if (checkbox == null) {
            checkbox = new Checkbox();
            checkbox.setId("select");
        }
        return checkbox;
    }

    /**
     * Returns the chosen rows.
     */
    public List getSelect() {
        return select;
    }
}
