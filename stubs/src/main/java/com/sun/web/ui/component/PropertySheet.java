/*
 * Stand-in for PropertySheet of the web UI component library, which cannot
 * be had: a naming container of PropertySheetSections, built on the JSF
 * standard components. Its tag is propertySheet in the namespace
 * urn:web-ui-stand-in (META-INF/web-ui.taglib.xml).
 */
package com.sun.web.ui.component;

import javax.faces.event.ComponentSystemEventListener;

public class PropertySheet extends Container {

    public PropertySheet() {
        super("div", "propertySheet");
    }

    /**
     * The beans keep their sheet from one request to the next, also when
     * the page is shown anew. So the sheet takes only the standard JSF event
     * listeners, none of an implementation's own, such as the one that
     * clears the binding of a page that is left.
     */
    public void subscribeToEvent(Class eventClass, ComponentSystemEventListener listener) {
        if (eventClass.getName().startsWith("javax.faces.")) {
            super.subscribeToEvent(eventClass, listener);
        }
    }
}
