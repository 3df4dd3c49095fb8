package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedMBean;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanRegistration;
import javax.management.NotificationBroadcaster;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Management interface of ServerCacheManager, the server side of the cached connector. A client
 * creates it on the server and reaches it through an MBeanServerInvocationHandler proxy, which
 * serves the NotificationBroadcaster methods as listener calls on the manager's ObjectName; the
 * MBeanRegistration callbacks let the manager start caching when it is registered.
 */
public interface ServerCacheManagerMBean extends MBeanRegistration, NotificationBroadcaster {

    /**
     * Returns the cached state of a cached MBean.
     */
    public CachedMBean getCachedMBean(ObjectName objectName) throws InstanceNotFoundException;

    /**
     * Brings a client holding the given MBeans up to date by notifications, resending every
     * attribute, and returns the MBeans the client should now hold.
     */
    public ObjectInstance[] synchronize(ObjectName[] clientCachedMBeans);

    /**
     * As synchronize, resending only the attributes refreshed since the timestamp given for each
     * MBean (-1 when unknown).
     */
    public ObjectInstance[] syncWithTimestamps(ObjectName[] clientCachedMBeans, long[] timeStamps);

    /**
     * Lets the task pool run the tasks queued so far and to come.
     */
    public void activateTaskPool();

    /**
     * Returns the ObjectName patterns selecting the cached MBeans, null for all.
     */
    public ObjectName[] getFilterPatterns();

    /**
     * Returns the number of tasks waiting for a thread of the pool.
     */
    public int getWaitingQueueSize();

    /**
     * Returns the number of threads of the task pool.
     */
    public int getTaskPoolSize();

    /**
     * Sets the number of threads of the task pool.
     */
    public void setTaskPoolSize(int size);

    /**
     * Reads the given cached attributes from the MBean now and returns them.
     */
    public CachedAttribute[] refreshCachedAttributes(ObjectName objectName, String[] attributes)
        throws InstanceNotFoundException;

    /**
     * Reads every cached attribute of the MBean now and returns them.
     */
    public CachedAttribute[] refreshAllCachedAttributes(ObjectName objectName)
        throws InstanceNotFoundException;

    /**
     * Returns the last refresh time of a cached attribute.
     */
    public Date getRefreshTimeStamp(ObjectName objectName, String attribute)
        throws InstanceNotFoundException;

    /**
     * Reads the given cached attributes from the MBean now and returns them.
     */
    public CachedAttribute[] getCachedAttributes(ObjectName objectName, String[] attrNames)
        throws InstanceNotFoundException;

    /**
     * Sets the given cached attributes on the MBean and returns them as cached afterwards.
     */
    public CachedAttribute[] setCachedAttributes(ObjectName name, CachedAttribute[] attributes)
        throws InstanceNotFoundException, ReflectionException;

    /**
     * Gets an attribute through the cache.
     */
    public Object getAttribute(ObjectName name, String attribute)
        throws MBeanException, AttributeNotFoundException, InstanceNotFoundException,
               ReflectionException, IOException;

    /**
     * Gets attributes through the cache.
     */
    public AttributeList getAttributes(ObjectName name, String[] attributes)
        throws InstanceNotFoundException, ReflectionException, IOException;

    /**
     * Sets an attribute through the cache.
     */
    public void setAttribute(ObjectName name, String attributeName, Object attributeValue)
        throws InstanceNotFoundException, AttributeNotFoundException,
               InvalidAttributeValueException, MBeanException, ReflectionException, IOException;

    /**
     * Sets attributes through the cache.
     */
    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException, IOException;

    /**
     * Invokes an operation through the cache.
     */
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException, IOException;

    /**
     * Adds the given policies to those of a cached MBean.
     */
    public void setAttributeCachingPolicies(ObjectName objectName, Map newPolicies)
        throws InstanceNotFoundException;

    /**
     * Returns the attribute caching policies of a cached MBean as text.
     */
    public String getAttributeCachingPolicies(ObjectName objectName)
        throws InstanceNotFoundException;

    /**
     * Returns the number of MBeans in the cache.
     */
    public Integer getMBeanCount();

    /**
     * Returns the names of the cached MBeans matching the pattern, one a line.
     */
    public String queryMBeanNames(String pattern);

    /**
     * Returns the init and refresh tasks of every cached MBean.
     */
    public TaskInfoMap getTasksStatus();
}
