/*
 * Stand-in for PropertySheetSection of the web UI component library, which
 * cannot be had: a naming container of Properties, shown as a table.
 */
package com.sun.web.ui.component;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class PropertySheetSection extends Container {

    public void encodeBegin(FacesContext context) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        writer.startElement("table", this);
        writer.writeAttribute("id", getClientId(context), null);
        writer.writeAttribute("class", "propertySheetSection", null);
    }

    public void encodeEnd(FacesContext context) throws IOException {
        context.getResponseWriter().endElement("table");
    }
}
