/*
 * Part of the stand-in for the web UI component library (see PropertySheet):
 * a naming container whose children are an ArrayList, rendered by itself
 * rather than by a renderer, inside an element of its own.
 */
package com.sun.web.ui.component;

import java.io.IOException;
import java.util.List;

import javax.faces.component.UINamingContainer;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

abstract class Container extends UINamingContainer {

    private ChildList children = new ChildList(this);
    private String element;
    private String styleClass;

    Container(String element, String styleClass) {
        this.element = element;
        this.styleClass = styleClass;
    }

    public List getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public String getRendererType() {
        return null;
    }

    public void encodeBegin(FacesContext context) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        writer.startElement(element, this);
        writer.writeAttribute("id", getClientId(context), null);
        writer.writeAttribute("class", styleClass, null);
    }

    public void encodeEnd(FacesContext context) throws IOException {
        context.getResponseWriter().endElement(element);
    }
}
