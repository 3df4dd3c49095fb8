/*
 * Part of the stand-in for the web UI component library (see PropertySheet):
 * a naming container whose children are an ArrayList, rendered by the
 * subclass itself rather than by a renderer.
 */
package com.sun.web.ui.component;

import java.util.List;

import javax.faces.component.UINamingContainer;

abstract class Container extends UINamingContainer {

    private ChildList children = new ChildList(this);

    public List getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public String getRendererType() {
        return null;
    }
}
