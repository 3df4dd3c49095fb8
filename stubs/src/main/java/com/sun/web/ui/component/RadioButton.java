/*
 * Stand-in for RadioButton of the web UI component library, which cannot be
 * had: one radio button that takes part in the group its name gives, across
 * naming containers. It is selected when the group's submitted value is its
 * selected value; getSelected() is then that value, else null.
 */
package com.sun.web.ui.component;

import java.io.IOException;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class RadioButton extends UIComponentBase {

    public String getFamily() {
        return "com.sun.web.ui.RadioButton";
    }

    public String getRendererType() {
        return null;
    }

    public String getName() {
        return (String) getStateHelper().get("name");
    }

    public void setName(String name) {
        getStateHelper().put("name", name);
    }

    public String getLabel() {
        return (String) getStateHelper().get("label");
    }

    public void setLabel(String label) {
        getStateHelper().put("label", label);
    }

    public String getOnClick() {
        return (String) getStateHelper().get("onClick");
    }

    public void setOnClick(String onClick) {
        getStateHelper().put("onClick", onClick);
    }

    public Object getSelectedValue() {
        return getStateHelper().get("selectedValue");
    }

    public void setSelectedValue(Object selectedValue) {
        getStateHelper().put("selectedValue", selectedValue);
    }

    public Object getSelected() {
        return getStateHelper().get("selected");
    }

    public void setSelected(Object selected) {
        getStateHelper().put("selected", selected);
    }

    public void decode(FacesContext context) {
        Object submitted = context.getExternalContext().getRequestParameterMap().get(getName());
        if (submitted != null && submitted.equals(String.valueOf(getSelectedValue()))) {
            setSelected(getSelectedValue());
        } else {
            setSelected(null);
        }
    }

    public void encodeBegin(FacesContext context) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        String clientId = getClientId(context);
        writer.startElement("input", this);
        writer.writeAttribute("type", "radio", null);
        writer.writeAttribute("id", clientId, null);
        writer.writeAttribute("name", getName(), null);
        writer.writeAttribute("value", String.valueOf(getSelectedValue()), null);
        if (getSelected() != null && getSelected().equals(getSelectedValue())) {
            writer.writeAttribute("checked", "checked", null);
        }
        if (getOnClick() != null) {
            writer.writeAttribute("onclick", getOnClick(), null);
        }
        writer.endElement("input");
        if (getLabel() != null) {
            writer.startElement("label", this);
            writer.writeAttribute("for", clientId, null);
            writer.writeText(getLabel(), null);
            writer.endElement("label");
        }
    }
}
