/*
 * Stand-in for CheckboxGroup of the web UI component library, which cannot
 * be had: the JSF standard checkboxes of its items; getSelected() is the
 * array of the checked values.
 */
package com.sun.web.ui.component;

import com.sun.web.ui.model.Option;

import javax.faces.component.UISelectItems;
import javax.faces.component.html.HtmlSelectManyCheckbox;

public class CheckboxGroup extends HtmlSelectManyCheckbox {

    public void setItems(Option[] items) {
        getChildren().clear();
        UISelectItems selectItems = new UISelectItems();
        selectItems.setValue(items);
        getChildren().add(selectItems);
    }

    public Object getSelected() {
        Object[] selected = (Object[]) getValue();
        String[] values = new String[selected.length];
        System.arraycopy(selected, 0, values, 0, selected.length);
        return values;
    }
}
