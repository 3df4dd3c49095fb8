/*
 * Stand-in for Checkbox of the web UI component library, which cannot be
 * had: a JSF standard checkbox whose getSelected() is its state; and,
 * through getSelected(group), the values checked in a group of checkboxes
 * (inputs of that name) in the current request.
 */
package com.sun.web.ui.component;

import java.util.ArrayList;
import java.util.Arrays;

import javax.faces.component.html.HtmlSelectBooleanCheckbox;
import javax.faces.context.FacesContext;

public class Checkbox extends HtmlSelectBooleanCheckbox {

    public Object getSelected() {
        return getValue();
    }

    /**
     * Returns the values checked in the named group of the current request,
     * or null when none is.
     */
    public static ArrayList getSelected(String group) {
        String[] values = (String[]) FacesContext.getCurrentInstance().getExternalContext()
            .getRequestParameterValuesMap().get(group);
        if (values == null || values.length == 0) {
            return null;
        }
        return new ArrayList(Arrays.asList(values));
    }
}
