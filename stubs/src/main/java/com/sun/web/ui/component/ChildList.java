/*
 * Part of the stand-in for the web UI component library (see PropertySheet):
 * the children of a property sheet, its sections and properties, kept in an
 * ArrayList, as the callers cast them to one. Like the JSF children list,
 * it makes the component the parent of what is added.
 */
package com.sun.web.ui.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.faces.component.UIComponent;

class ChildList extends ArrayList {

    private UIComponent parent;

    ChildList(UIComponent parent) {
        this.parent = parent;
    }

    private void adopt(Object child) {
        UIComponent component = (UIComponent) child;
        UIComponent previous = component.getParent();
        if (previous != null) {
            previous.getChildren().remove(component);
        }
        component.setParent(parent);
    }

    public boolean add(Object child) {
        adopt(child);
        return super.add(child);
    }

    public void add(int index, Object child) {
        adopt(child);
        super.add(index, child);
    }

    public boolean addAll(Collection children) {
        Iterator itr = new ArrayList(children).iterator();
        while (itr.hasNext()) {
            add(itr.next());
        }
        return !children.isEmpty();
    }

    public Object set(int index, Object child) {
        adopt(child);
        Object old = super.set(index, child);
        ((UIComponent) old).setParent(null);
        return old;
    }

    public Object remove(int index) {
        Object old = super.remove(index);
        ((UIComponent) old).setParent(null);
        return old;
    }

    public boolean remove(Object child) {
        int index = indexOf(child);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    public void clear() {
        while (!isEmpty()) {
            remove(size() - 1);
        }
    }
}
