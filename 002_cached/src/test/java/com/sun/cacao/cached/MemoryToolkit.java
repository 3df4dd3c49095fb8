/*
 * Keeps cached attribute rows and MBean type rows in two lists in memory, with one instance for
 * the client and another for the server so that their rows stay apart. Every method holds the
 * instance's lock while it touches the lists. Storing an attribute replaces the row with the same
 * object name and attribute. Both loads return copies of all rows and ignore the lookup map.
 * Deleting attributes drops the rows matching the lookup's objectName, and deleting types clears
 * every type row.
 */
package com.sun.cacao.cached;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
 * The persistence toolkit a caller of the tests names: rows kept in memory, one store for the
 * client (getInstance) and one for the server (Server.getInstance).
 */
public class MemoryToolkit implements CachePersistenceToolkit {

    public static final MemoryToolkit CLIENT = new MemoryToolkit();
    public static final MemoryToolkit SERVER = new MemoryToolkit();

    private List attributes = new ArrayList();
    private List types = new ArrayList();

    public static CachePersistenceToolkit getInstance() {
        return CLIENT;
    }

    /** The server's toolkit factory. */
    public static class Server {
        public static CachePersistenceToolkit getInstance() {
            return SERVER;
        }
    }

    /** Returns the stored value of the attribute, or null. */
    public synchronized Object value(String name, String attribute) throws Exception {
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            CachedAttributeDataObject row = (CachedAttributeDataObject) i.next();
            // The name is parsed again for each row, so a malformed name throws only when at least
            // one row is stored; ObjectName equality compares canonical names, so the order of the
            // keys in the name does not matter.
            if (row.getObjectName().equals(new ObjectName(name)) && row.getAttribute().equals(attribute)) {
                return row.getValue();
            }
        }
        return null;
    }

    public synchronized Object storeCachedAttribute(CachedAttributeDataObject cad) {
        // Removing through the iterator and then appending leaves at most one row per object name
        // and attribute pair.
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            CachedAttributeDataObject row = (CachedAttributeDataObject) i.next();
            if (row.getObjectName().equals(cad.getObjectName()) && row.getAttribute().equals(cad.getAttribute())) {
                i.remove();
            }
        }
        attributes.add(cad);
        return null;
    }

    public synchronized Set loadCachedAttributes(Map lookup) {
        // The copy is a new set, so stores and deletes made after the call do not change what the
        // caller holds.
        return new HashSet(attributes);
    }

    public synchronized void deleteCachedAttributes(Map lookup) {
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            // A missing objectName key gives null, which equals no row, so nothing is removed.
            if (((CachedAttributeDataObject) i.next()).getObjectName().equals(lookup.get("objectName"))) {
                i.remove();
            }
        }
    }

    public synchronized Object storeCachedMBeanType(CachedMBeanTypeDataObject cmtd) {
        // Type rows are only appended, never replaced, so storing the same type twice keeps both
        // rows until the next delete.
        types.add(cmtd);
        return null;
    }

    public synchronized Set loadCachedMBeanTypes(Map lookup) {
        return new HashSet(types);
    }

    public synchronized void deleteCachedMBeanTypes(Map lookup) {
        types.clear();
    }
}
