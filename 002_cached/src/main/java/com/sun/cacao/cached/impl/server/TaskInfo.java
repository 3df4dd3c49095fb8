package com.sun.cacao.cached.impl.server;

import java.io.Serializable;

import javax.management.ObjectName;

/**
 * Status of one init or refresh task of a cached MBean, as reported by getTasksStatus. Its
 * getters and setters let it cross JMX as open data too.
 */
public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ObjectName objectName;
    /** INIT or REFRESH */
    private String type;
    /** UN_SCHEDULED, SCHEDULED, WAITING, RUNNING, TERMINATED or UNDEFINED */
    private String status;
    /** the init policy of an init task, N/A for a refresh task */
    private String initPolicy;
    /** the init interval in ms of an init task, -1 for a refresh task */
    private int initInterval;
    /** the refresh interval in ms of a refresh task, -1 for an init task */
    private int refreshInterval;
    /** the names of the attributes the task reads */
    private String[] attributes;

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInitPolicy() {
        return initPolicy;
    }

    public void setInitPolicy(String initPolicy) {
        this.initPolicy = initPolicy;
    }

    public int getInitInterval() {
        return initInterval;
    }

    public void setInitInterval(int initInterval) {
        this.initInterval = initInterval;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String[] getAttributes() {
        return attributes;
    }

    public void setAttributes(String[] attributes) {
        this.attributes = attributes;
    }
}
