package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.AttributeNotInitializedException;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.CachedConnectorConfiguration;
import com.sun.cacao.cached.CachedMBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * The server-side cache of one MBean of the host MBeanServer, registered by ServerCacheManager in
 * its cache MBeanServer under the MBean's ObjectName. Its CachedMBean holds one CachedAttribute
 * per cached attribute policy, read from the MBean as the init and refresh policies say, on
 * demand, or taken from the MBean's own attribute change notifications. Each change goes out as an
 * AttributeChangeNotification whose source is the MBean's ObjectName and whose new value is a copy
 * of the CachedAttribute; the MBean's other notifications go out with the type
 * com.sun.cacao.cached.notification.forwarded and the original notification as user data.
 */
public class ServerCachedMBeanProxy extends NotificationBroadcasterSupport
    implements DynamicMBean, MBeanRegistration, NotificationListener {

    private static Logger logger = Logger.getLogger(ServerCachedMBeanProxy.class.getPackage().getName());

    private static final String LOG_CLASS = ServerCachedMBeanProxy.class.getName();

    private ObjectName objectName;
    private MBeanServer mbeanServer;
    private Timer scheduler;
    private TaskPool taskPool;
    private CachePersistenceToolkit persistenceToolkit;
    private String connectionID;
    private MBeanInfo mbeanInfo;
    private Map attributeCachingPolicies;
    private CachedMBean cachedMBean;
    private List initTasks = new ArrayList();
    private List refreshTasks = new ArrayList();
    /** Handbacks of the persistence toolkit by attribute name; they stay on the server. */
    private Map handbacks = new HashMap();
    private boolean listening = false;
    private long seqNumber = 0;

    /**
     * Creates the cache of the MBean, every cached attribute not initialized yet. Its tasks and
     * its listener on the MBean start when it is registered and stop when it is unregistered.
     */
    public ServerCachedMBeanProxy(ObjectName objectName, Map attributeCachingPolicies,
                                  MBeanServer mbeanServer, Timer scheduler, TaskPool taskPool,
                                  CachePersistenceToolkit persistenceToolkit, String connectionID)
        throws JMException {
        this.objectName = objectName;
        this.mbeanServer = mbeanServer;
        this.scheduler = scheduler;
        this.taskPool = taskPool;
        this.persistenceToolkit = persistenceToolkit;
        this.connectionID = connectionID;
        this.mbeanInfo = mbeanServer.getMBeanInfo(objectName);
        this.attributeCachingPolicies = new AttributeCachingPolicyMap(attributeCachingPolicies);
        cachedMBean = new CachedMBean();
        cachedMBean.setObjectName(objectName);
        cachedMBean.setClassName(mbeanServer.getObjectInstance(objectName).getClassName());
        cachedMBean.setCachedAttributes(cachedAttributesFor(new HashMap()));
    }

    /**
     * Returns the attributes of the cached policies, MBEAN_POLICY aside, keeping those already in
     * the given map and adding the others not initialized, typed from the MBeanInfo.
     */
    private Map cachedAttributesFor(Map current) {
        Map attrs = new HashMap();
        MBeanAttributeInfo[] infos = mbeanInfo.getAttributes();
        for (Iterator i = attributeCachingPolicies.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            AttributeCachingPolicy policy = (AttributeCachingPolicy) attributeCachingPolicies.get(name);
            if (AttributeCachingPolicy.ATTRIBUTE_MBEAN_POLICY.equals(name) || !policy.isCached()) {
                continue;
            }
            CachedAttribute attr = (CachedAttribute) current.get(name);
            if (attr == null) {
                attr = new CachedAttribute();
                attr.setName(name);
                attr.setException(new AttributeNotInitializedException(name));
                for (int j = 0; j < infos.length; j++) {
                    if (infos[j].getName().equals(name)) {
                        attr.setType(infos[j].getType());
                    }
                }
            }
            attrs.put(name, attr);
        }
        return attrs;
    }

    public CachedMBean getCachedMBean() {
        return cachedMBean;
    }

    public synchronized Map getAttributeCachingPolicies() {
        return attributeCachingPolicies;
    }

    /**
     * Adds the given policies to those of the MBean, then schedules its tasks anew.
     */
    public synchronized void setAttributeCachingPolicies(Map newPolicies) {
        attributeCachingPolicies.putAll(newPolicies);
        cachedMBean.setCachedAttributes(cachedAttributesFor(cachedMBean.getCachedAttributes()));
        stopTasks();
        startTasks();
    }

    public synchronized List getInitTasks() {
        return new ArrayList(initTasks);
    }

    public synchronized List getRefreshTasks() {
        return new ArrayList(refreshTasks);
    }

    /**
     * One init task per init policy among the attributes not initialized, one refresh task per
     * refresh interval among the attributes whose refresh is activated.
     */
    private synchronized void startTasks() {
        Map initByPolicy = new HashMap();
        Map refreshByInterval = new HashMap();
        for (Iterator i = cachedMBean.getCachedAttributes().values().iterator(); i.hasNext();) {
            CachedAttribute attr = (CachedAttribute) i.next();
            AttributeCachingPolicy policy = (AttributeCachingPolicy) attributeCachingPolicies.get(attr.getName());
            if (!attr.isInitialized()) {
                String key = policy.getInitPolicy() + "/" + policy.getInitInterval() + "/" +
                    policy.getRetryCount() + "/" + policy.getRetryInterval();
                InitAttributesTask task = (InitAttributesTask) initByPolicy.get(key);
                if (task == null) {
                    task = new InitAttributesTask(this, policy, scheduler, taskPool);
                    initByPolicy.put(key, task);
                    initTasks.add(task);
                }
                task.getAttributeNames().add(attr.getName());
            }
            if (policy.getRefreshInterval() > 0 && policy.isRefreshActivated()) {
                String key = String.valueOf(policy.getRefreshInterval());
                RefreshAttributesTask task = (RefreshAttributesTask) refreshByInterval.get(key);
                if (task == null) {
                    task = new RefreshAttributesTask(this, policy.getRefreshInterval(), scheduler, taskPool);
                    refreshByInterval.put(key, task);
                    refreshTasks.add(task);
                }
                task.getAttributeNames().add(attr.getName());
            }
        }
        for (Iterator i = initTasks.iterator(); i.hasNext();) {
            ((InitAttributesTask) i.next()).start();
        }
        for (Iterator i = refreshTasks.iterator(); i.hasNext();) {
            ((RefreshAttributesTask) i.next()).start();
        }
    }

    private synchronized void stopTasks() {
        for (Iterator i = initTasks.iterator(); i.hasNext();) {
            ((InitAttributesTask) i.next()).cancel();
        }
        for (Iterator i = refreshTasks.iterator(); i.hasNext();) {
            ((RefreshAttributesTask) i.next()).cancel();
        }
        initTasks.clear();
        refreshTasks.clear();
    }

    /**
     * Reads the named attributes from the MBean into the cache and returns the names whose read
     * failed.
     */
    List readAttributes(List names) {
        AttributeList read = getAttributes((String[]) names.toArray(new String[0]));
        List failed = new ArrayList(names);
        for (Iterator i = read.iterator(); i.hasNext();) {
            failed.remove(((Attribute) i.next()).getName());
        }
        return failed;
    }

    /**
     * Reads the named cached attributes from the MBean now and returns copies of them.
     */
    public CachedAttribute[] refreshCachedAttributes(String[] attributes) {
        getAttributes(attributes);
        List result = new ArrayList();
        for (int i = 0; i < attributes.length; i++) {
            CachedAttribute attr = (CachedAttribute) cachedMBean.getCachedAttributes().get(attributes[i]);
            if (attr != null) {
                result.add(new CachedAttribute(attr));
            }
        }
        return (CachedAttribute[]) result.toArray(new CachedAttribute[0]);
    }

    /**
     * Reads every cached attribute from the MBean now and returns copies of them.
     */
    public CachedAttribute[] refreshAllCachedAttributes() {
        return refreshCachedAttributes((String[]) cachedMBean.getCachedAttributes().keySet().toArray(new String[0]));
    }

    /**
     * Installs a value or exception read for an attribute. When the attribute is cached and this
     * changes it, it is stamped, stored when persistent and sent out with the given user data.
     */
    private void updateCachedAttribute(String name, Object value, Exception exception, Object userData) {
        CachedAttribute cachedAttr = (CachedAttribute) cachedMBean.getCachedAttributes().get(name);
        if (cachedAttr == null) {
            return;
        }
        CachedAttribute newAttr;
        synchronized (cachedAttr) {
            newAttr = new CachedAttribute(cachedAttr);
            newAttr.setValue(value);
            newAttr.setException(exception);
            newAttr.setInitialized(true);
            if (newAttr.equals(cachedAttr)) {
                return;
            }
            newAttr.setLastRefresh(new Date());
            cachedAttr.setValue(value);
            cachedAttr.setException(exception);
            cachedAttr.setInitialized(true);
            cachedAttr.setLastRefresh(newAttr.getLastRefresh());
        }
        AttributeCachingPolicy policy = (AttributeCachingPolicy) attributeCachingPolicies.get(name);
        if (persistenceToolkit != null && exception == null && policy != null && policy.isPersistent()) {
            try {
                synchronized (handbacks) {
                    handbacks.put(name, persistenceToolkit.storeCachedAttribute(
                        new CachedAttributeDataObject(connectionID, objectName, cachedMBean.getClassName(),
                                                      name, newAttr.getType(), value,
                                                      newAttr.getLastRefresh(), null, handbacks.get(name))));
                }
            } catch (Exception ex) {
                logger.logp(Level.FINE, LOG_CLASS, "updateCachedAttribute",
                            "unable to store attribute \"" + name + "\" of " + objectName, ex);
            }
        }
        AttributeChangeNotification notif =
            new AttributeChangeNotification(objectName, nextSequenceNumber(), System.currentTimeMillis(),
                                            "Attribute \"" + name + "\" changed", name,
                                            newAttr.getType(), null, newAttr);
        notif.setUserData(userData);
        sendNotification(notif);
    }

    private synchronized long nextSequenceNumber() {
        return seqNumber++;
    }

    /**
     * Takes the MBean's attribute change notifications of cached attributes into the cache and
     * forwards its other notifications.
     */
    public void handleNotification(Notification notification, Object handback) {
        if (notification instanceof AttributeChangeNotification) {
            AttributeChangeNotification attrNotif = (AttributeChangeNotification) notification;
            if (cachedMBean.getCachedAttributes().containsKey(attrNotif.getAttributeName())) {
                updateCachedAttribute(attrNotif.getAttributeName(), attrNotif.getNewValue(), null, notification);
                return;
            }
        }
        Notification forwarded = new Notification(CachedConnectorConfiguration.CACHED_CONNECTOR_NOTIF,
                                                  objectName, nextSequenceNumber(),
                                                  notification.getTimeStamp(), notification.getMessage());
        forwarded.setUserData(notification);
        sendNotification(forwarded);
    }

    /**
     * Returns the cached value when there is one, else reads the attribute from the MBean.
     */
    public Object getAttribute(String attribute)
        throws AttributeNotFoundException, MBeanException, ReflectionException {
        CachedAttribute attr = (CachedAttribute) cachedMBean.getCachedAttributes().get(attribute);
        if (attr != null && attr.isInitialized() && attr.getException() == null) {
            return attr.getValue();
        }
        try {
            return mbeanServer.getAttribute(objectName, attribute);
        } catch (InstanceNotFoundException e) {
            throw new MBeanException(e);
        }
    }

    /**
     * Reads the named attributes from the MBean now, updates the cached ones and returns those
     * read.
     */
    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < attributes.length; i++) {
            try {
                Object value = mbeanServer.getAttribute(objectName, attributes[i]);
                updateCachedAttribute(attributes[i], value, null, null);
                list.add(new Attribute(attributes[i], value));
            } catch (Exception e) {
                updateCachedAttribute(attributes[i], null, e, null);
            }
        }
        return list;
    }

    /**
     * Sets the attribute on the MBean, then reads it back into the cache.
     */
    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
               ReflectionException {
        try {
            mbeanServer.setAttribute(objectName, attribute);
        } catch (InstanceNotFoundException e) {
            throw new MBeanException(e);
        }
        getAttributes(new String[] {attribute.getName()});
    }

    /**
     * Sets the attributes on the MBean and reads them back into the cache. Returns the
     * attributes set.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        return setAttributes(attributes, new HashMap());
    }

    /**
     * Sets the attributes on the MBean and reads them back into the cache; the exception of a
     * failed set goes into failures under the attribute's name, and the cached value stays.
     * Returns the attributes set.
     */
    AttributeList setAttributes(AttributeList attributes, Map failures) {
        AttributeList list = new AttributeList();
        for (Iterator i = attributes.iterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            try {
                mbeanServer.setAttribute(objectName, attribute);
            } catch (Exception e) {
                failures.put(attribute.getName(), e);
                continue;
            }
            list.add(attribute);
            getAttributes(new String[] {attribute.getName()});
        }
        return list;
    }

    /**
     * Invokes the operation on the MBean.
     */
    public Object invoke(String actionName, Object[] params, String[] signature)
        throws MBeanException, ReflectionException {
        try {
            return mbeanServer.invoke(objectName, actionName, params, signature);
        } catch (InstanceNotFoundException e) {
            throw new MBeanException(e);
        }
    }

    /**
     * Returns the MBean's MBeanInfo, so that the cache reports its class name.
     */
    public MBeanInfo getMBeanInfo() {
        return mbeanInfo;
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) {
        return objectName;
    }

    /**
     * Starts listening to the MBean and the tasks.
     */
    public void postRegister(Boolean registrationDone) {
        if (!registrationDone.booleanValue()) {
            return;
        }
        try {
            if (mbeanServer.isInstanceOf(objectName, NotificationBroadcaster.class.getName())) {
                mbeanServer.addNotificationListener(objectName, this, null, null);
                listening = true;
            }
        } catch (Exception ex) {
            logger.logp(Level.FINE, LOG_CLASS, "postRegister",
                        "unable to listen to the notifications of " + objectName, ex);
        }
        startTasks();
    }

    public void preDeregister() {
    }

    /**
     * Stops the tasks and the listener.
     */
    public void postDeregister() {
        stopTasks();
        if (listening) {
            try {
                mbeanServer.removeNotificationListener(objectName, this);
            } catch (Exception ex) {
                logger.logp(Level.FINEST, LOG_CLASS, "postDeregister",
                            "unable to remove the listener on " + objectName, ex);
            }
        }
    }
}
