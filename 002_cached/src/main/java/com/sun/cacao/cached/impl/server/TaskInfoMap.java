package com.sun.cacao.cached.impl.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;

/**
 * Map of cached MBean ObjectNames to the TaskInfo array of their tasks. Like
 * AttributeCachingPolicyMap it can also be read and written as an array of entries, which is how
 * it crosses the client cache manager's MXBean interface.
 */
public class TaskInfoMap extends HashMap {
    private static final long serialVersionUID = 1L;

    /**
     * A typed key/value pair of the map.
     */
    public static class TaskInfoEntry {

        private ObjectName key;
        private TaskInfo[] value;

        public TaskInfoEntry() {
        }

        public TaskInfoEntry(ObjectName key, TaskInfo[] value) {
            this.key = key;
            this.value = value;
        }

        public ObjectName getKey() {
            return key;
        }

        public void setKey(ObjectName key) {
            this.key = key;
        }

        public TaskInfo[] getValue() {
            return value;
        }

        public void setValue(TaskInfo[] value) {
            this.value = value;
        }
    }

    public TaskInfoMap() {
    }

    /**
     * Copies the entries of the given map.
     */
    public TaskInfoMap(Map map) {
        super(map);
    }

    /**
     * Returns the map as an array of TaskInfoEntry.
     */
    public TaskInfoEntry[] getEntries() {
        TaskInfoEntry[] retval = new TaskInfoEntry[size()];
        int index = 0;
        Iterator i = entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            retval[index++] = new TaskInfoEntry((ObjectName) me.getKey(), (TaskInfo[]) me.getValue());
        }
        return retval;
    }

    /**
     * Sets the map entries from the array of TaskInfoEntry.
     */
    public void setEntries(TaskInfoEntry[] entries) {
        clear();
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            put(entries[i].getKey(), entries[i].getValue());
        }
    }

    public void setEmpty(boolean value) {
        // empty
    }
}
