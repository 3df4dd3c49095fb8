/*
 * Stand-in for RadioButtonGroup of the web UI component library, which
 * cannot be had: the JSF standard radio buttons of its items.
 */
package com.sun.web.ui.component;

import com.sun.web.ui.model.Option;

import javax.faces.component.UISelectItems;
import javax.faces.component.html.HtmlSelectOneRadio;

public class RadioButtonGroup extends HtmlSelectOneRadio {

    public void setItems(Option[] items) {
        getChildren().clear();
        UISelectItems selectItems = new UISelectItems();
        selectItems.setValue(items);
        getChildren().add(selectItems);
    }
}
