/*
 * Stand-in for TextField of the web UI component library, which cannot be
 * had: a JSF standard text input; its text is its value.
 */
package com.sun.web.ui.component;

import javax.faces.component.html.HtmlInputText;

public class TextField extends HtmlInputText {

    public Object getText() {
        return getValue();
    }

    public void setText(Object text) {
        setValue(text);
    }

    public void setColumns(int columns) {
        setSize(columns);
    }

    public void setMaxLength(int maxLength) {
        setMaxlength(maxLength);
    }

    public void setOnClick(String onClick) {
        setOnclick(onClick);
    }
}
