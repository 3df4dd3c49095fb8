/*
 * Stand-in for PropertySheet of the web UI component library, which cannot
 * be had: a naming container of PropertySheetSections, built on the JSF
 * standard components. Its tag is propertySheet in the namespace
 * urn:web-ui-stand-in (META-INF/web-ui.taglib.xml).
 */
package com.sun.web.ui.component;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class PropertySheet extends Container {

    public static final String COMPONENT_TYPE = "com.sun.web.ui.PropertySheet";

    public void encodeBegin(FacesContext context) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        writer.startElement("div", this);
        writer.writeAttribute("id", getClientId(context), null);
        writer.writeAttribute("class", "propertySheet", null);
    }

    public void encodeEnd(FacesContext context) throws IOException {
        context.getResponseWriter().endElement("div");
    }
}
