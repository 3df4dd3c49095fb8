/*
 * Stand-in for TableRowGroup of the web UI component library, which cannot
 * be had: a JSF standard data table of the rows of its source data, each
 * row under its source variable.
 */
package com.sun.web.ui.component;

import javax.faces.component.html.HtmlDataTable;

public class TableRowGroup extends HtmlDataTable {

    public void setSourceData(Object sourceData) {
        setValue(sourceData);
    }

    public void setSourceVar(String sourceVar) {
        setVar(sourceVar);
    }
}
