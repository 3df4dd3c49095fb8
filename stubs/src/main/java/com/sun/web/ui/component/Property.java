/*
 * Stand-in for Property of the web UI component library, which cannot be
 * had: a naming container shown as a table row with its label, its input
 * components and its help text.
 */
package com.sun.web.ui.component;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class Property extends Container {

    public Property() {
        super("tr", null);
    }

    public String getLabel() {
        return (String) getStateHelper().get("label");
    }

    public void setLabel(String label) {
        getStateHelper().put("label", label);
    }

    public String getHelpText() {
        return (String) getStateHelper().get("helpText");
    }

    public void setHelpText(String helpText) {
        getStateHelper().put("helpText", helpText);
    }

    public void encodeBegin(FacesContext context) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        writer.startElement("tr", this);
        writer.writeAttribute("id", getClientId(context), null);
        writer.startElement("td", this);
        writer.writeAttribute("class", "label", null);
        if (getLabel() != null) {
            writer.writeText(getLabel(), null);
        }
        writer.endElement("td");
        writer.startElement("td", this);
    }

    public void encodeEnd(FacesContext context) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        if (getHelpText() != null) {
            writer.startElement("div", this);
            writer.writeAttribute("class", "helpText", null);
            writer.writeText(getHelpText(), null);
            writer.endElement("div");
        }
        writer.endElement("td");
        writer.endElement("tr");
    }
}
