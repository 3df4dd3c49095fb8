package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeNotInitializedException;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.CachedConnectorConfiguration;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.cached.ObjectMarshaller;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeData;

/**
 * Proxy object to access a MBean operating in cached mode.
 */
public class ClientCachedMBeanProxy extends NotificationBroadcasterSupport
    implements DynamicMBean, MBeanRegistration {

    /**
     * This MBean's cached metadata.
     */
    private CachedMBean cachedMBean = null;

    /**
     * Attribute caching policies for this MBean.
     */
    private Map attributeCachingPolicies = new HashMap();

    /**
     * Server connection handle.
     */
    private CachedMBeanServerConnection cmbsc = null;

    /**
     * The cache manager of the MBeanServer.
     */
    private ClientCacheManager clientCacheManager = null;

    /**
     * ObjectName of this MBean.
     */
    private ObjectName objectName = null;

    /**
     * Reference to the object marshaller handling serializations.
     */
    private ObjectMarshaller objectMarshaller = null;

    /**
     * Reference to the persistence toolkit.
     */
    private CachePersistenceToolkit persistenceToolkit = null;

    /**
     * Cached MBeanInfo.
     */
    private MBeanInfo mbeanInfo = null;

    /**
     * ConnectionID of this MBean's connection.
     */
    private String connectionID = null;

    /**
     * Lock to serialize the the access and update of cached attribute values.
     */
    private Object cacheUpdateLock = new Object();

    /**
     * Lock to serialize the sending of notifications.
     */
    private Object notifLock = new Object();

    /**
     * Notification sequence number.
     */
    private long seqNumber = 0;

    private Counter attrChangeNotificationCnt;
    private Counter attrChangeForwardNotificationCnt;
    private Counter otherForwardNotificationCnt;

    /**
     * These gauges take elapsed wall-clock times in milliseconds measured with
     * System.currentTimeMillis.
     */
    private Gauge serverCacheReadAttrDuration;
    private Gauge serverCacheWriteAttrDuration;

    private Gauge serverCacheReadMultAttrDuration;
    private Gauge serverCacheWriteMultAttrDuration;

    private Gauge saveToStorageDuration;
    private Gauge deleteFromStorageDuration;

    /**
     * The logger.
     */
    private static Logger logger = Logger.getLogger(
        ClientCachedMBeanProxy.class.getPackage().getName());

    /**
     * The name of the class.
     */
    private static final String LOG_CLASS = ClientCachedMBeanProxy.class.getName();

    /**
     * Creates a new <code>ClientCachedMBeanProxy</code>.
     *
     * @param connectionID the connectionID of the client connection
     * @param cmbsc the server connection handle
     */
    public ClientCachedMBeanProxy(String connectionID, CachedMBeanServerConnection cmbsc) {
        this.connectionID = connectionID;
        this.cmbsc = cmbsc;
        Statistics ins = Statistics.getInstance();
        attrChangeNotificationCnt = ins.createCounter(
            "cached.client.mbeanProxy.attrChangeNotification",
            false);
        attrChangeForwardNotificationCnt = ins.createCounter(
            "cached.client.mbeanProxy.attrChangeForwardedNotification",
            false);
        otherForwardNotificationCnt = ins.createCounter(
            "cached.client.mbeanProxy.otherForwardedNotification",
            false);
        serverCacheReadAttrDuration = ins.createGauge(
            "cached.client.mbeanProxy.serverReadAttributeTime");
        serverCacheWriteAttrDuration = ins.createGauge(
            "cached.client.mbeanProxy.serverWriteAttributeTime");
        serverCacheReadMultAttrDuration = ins.createGauge(
            "cached.client.mbeanProxy.serverReadAttributesTime");
        serverCacheWriteMultAttrDuration = ins.createGauge(
            "cached.client.mbeanProxy.serverWriteAttributesTime");
        saveToStorageDuration = ins.createGauge(
            "cached.client.mbeanProxy.saveToStorageTime");
        deleteFromStorageDuration = ins.createGauge(
            "cached.client.mbeanProxy.deleteFromStorageTime");
    }

    /**
     * Returns the last refresh time of the specified attribute
     * or of the most recently updated cached attribute, 
     * if the specified attribute name is null.
     *
     * @param attrName the attribute name of the cached attribute
     * @return the last refresh time of the cached attribute
     */
    public Date getLastRefresh(String attrName){
	// Null dates are skipped. An empty map, attributes that all lack a refresh date, or an unknown
	// attrName all give null.
	Date lastRefresh = null;
        if (attrName != null) {
            CachedAttribute attr =
                (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attrName);
            return (attr != null ? attr.getLastRefresh() : null);
        } else {
            Iterator i = this.cachedMBean.getCachedAttributes().values().iterator();
            while(i.hasNext()) {
                CachedAttribute attr = (CachedAttribute)i.next();
                Date attrRefresh = attr.getLastRefresh();
                // Until a date has been seen, the next attribute's date is taken as it is, even
                // when null.
                if(lastRefresh == null){
                    lastRefresh = attrRefresh;
                    continue;
                }
                if(attrRefresh != null && lastRefresh.compareTo(attrRefresh) < 0){
                    lastRefresh = attrRefresh;
                }
            }
            return lastRefresh;
        }
    }
	
    /**
     * Gets the cachedMBean value.
     *
     * @return a <code>CachedMBean</code> value
     */
    public synchronized CachedMBean getCachedMBean() {
        return this.cachedMBean;
    }

    /**
     * Sets the cachedMBean value.
     *
     * @param cachedMBean The new cachedMBean value.
     */
    public synchronized void setCachedMBean(CachedMBean cachedMBean) {
        setCachedMBean(cachedMBean, true);
    }

    /**
     * Sets the cached values of this MBean's attributes
     * with those contained in the specified CachedMBean.
     *
     * @param cachedMBean a CachedMBean whose attribute values are to be
     * used to update the current MBean's attribute values
     * @param persist a flag indicating whether or not the cached
     * attribute values should be persisted.
     */
    public synchronized void setCachedMBean(CachedMBean cachedMBean, boolean persist) {
        // The new CachedMBean replaces the old one wholesale. With persist false, or with no
        // toolkit set, nothing is written.
        this.cachedMBean = cachedMBean;
        if (persist && this.persistenceToolkit != null) {
            Iterator i = this.cachedMBean.getCachedAttributes().values().iterator();
            while (i.hasNext()) {
                CachedAttribute cachedAttr = (CachedAttribute)i.next();
                // Any handback carried in by the new CachedMBean is dropped, so the stores below
                // start from null.
                cachedAttr.setHandback(null);
                AttributeCachingPolicy attrPolicy =
                    (AttributeCachingPolicy)this.attributeCachingPolicies.get(cachedAttr.getName());
                // Only initialized, successful values whose policy is persistent are stored.
                // Attributes without a policy are skipped.
                if (cachedAttr.isInitialized() &&
                    cachedAttr.getException() == null &&
                    attrPolicy != null &&
                    attrPolicy.isPersistent()) {
                    storeCachedAttribute(cachedAttr);
                }
            }
        }
    }

    /**
     * Gets the attributeCachingPolicies value.
     *
     * @return a <code>Map</code> value of <AttributeCachingPolicy>
     * entries, keyed by MBeanAttributeInfo name
     */
    public synchronized Map getAttributeCachingPolicies() {
        // Returns the live map, so changes made by the caller affect this proxy.
        return this.attributeCachingPolicies;
    }

    /**
     * Adds the given policies to the attributeCachingPolicies value.
     *
     * @param attributeCachingPolicies the policies to add
     * - a <code>Map</code> value of <AttributeCachingPolicy>
     * entries, keyed by MBeanAttributeInfo name
     */
    public synchronized void setAttributeCachingPolicies(Map attributeCachingPolicies) {
        // Merges into the existing map: names not in the argument keep their policy, and matching
        // names are overwritten.
        this.attributeCachingPolicies.putAll(attributeCachingPolicies);
    }

    /**
     * Gets the value of the specified attribute.
     *
     * @param attrName the attribute name
     * @return the value of the specified attribute
     * @exception AttributeNotFoundException if the specified attribute
     * does not have a valid getter method
     * @exception MBeanException if the MBean threw an error
     * @exception ReflectionException if unable to invoke the MBean
     */
    public Object getAttribute(String attrName) throws
        javax.management.AttributeNotFoundException,
        javax.management.MBeanException,
        javax.management.ReflectionException {
        // A name missing from the cached attribute map is not found. An uninitialized attribute
        // without a caching policy is not fetched from the server.
        CachedAttribute cachedAttr =
            (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attrName);
        if (cachedAttr == null) {
            throw new AttributeNotFoundException(this.objectName + " : no such attribute :" + attrName);
        }
        if (!cachedAttr.isInitialized()) {
            // While offline, the IOException is stored on the cached attribute itself. It is
            // rethrown below and stays there until a later update replaces it.
            if (this.clientCacheManager.getServerStatus().equals(ClientCacheManagerMBean.OFFLINE)) {
                cachedAttr.setException(
                    new IOException("unable to connect to server"));
            } else {
                AttributeCachingPolicy attrPolicy =
                    (AttributeCachingPolicy)this.attributeCachingPolicies.get(attrName);
                // Only lazy or blocked attributes are fetched on demand. Any other uninitialized
                // attribute falls through to its stored exception or value without contacting the
                // server.
                if (attrPolicy != null && (attrPolicy.getInitPolicy().equals(AttributeCachingPolicy.INIT_POLICY_LAZY) || attrPolicy.isBlocked())) {
                    try {
                        long startTime = System.currentTimeMillis();
                        CachedAttribute[] newCachedAttrs =
                            this.cmbsc.getServerCacheManager().getCachedAttributes(
                                this.objectName, new String[] {attrName});
                        // An empty reply is thrown directly and is not stored on the cached
                        // attribute, unlike the InstanceNotFoundException below.
                        if (newCachedAttrs == null || newCachedAttrs.length == 0) {
                            throw new AttributeNotFoundException(this.objectName.toString() +
                                                                 " : no such attribute :" + attrName);
                        }
                        updateCachedAttribute(newCachedAttrs[0], true);
                        long duration = System.currentTimeMillis() - startTime;
                        serverCacheReadAttrDuration.addSample(duration);
                        logger.finest(
                            "Accessing server cache for " +
                            this.objectName + " attribute " +
                            attrName + " duration " +
                            duration);
                    } catch (InstanceNotFoundException infe) {
                        cachedAttr.setException(infe);
                    }
                }
            }
        }
        if (cachedAttr.getException() != null) {
            Throwable exception = cachedAttr.getException();
            if (exception instanceof AttributeNotInitializedException) {
                // fillInStackTrace makes the stored exception's trace point at this call instead
                // of where it was first created.
                exception.fillInStackTrace();
                throw new MBeanException((AttributeNotInitializedException)exception);
            } else if (exception instanceof AttributeNotFoundException) {
                throw (AttributeNotFoundException)exception;
            } else if (exception instanceof MBeanException) {
                throw (MBeanException)exception;
            } else if (exception instanceof ReflectionException) {
                throw (ReflectionException)exception;
            } else if (exception instanceof RuntimeMBeanException) {
                // JMX runtime wrappers are unwrapped so the caller gets the original runtime
                // exception or error. A Throwable that is not an Exception ends up wrapped in a
                // RuntimeException.
                throw ((RuntimeMBeanException)exception).getTargetException();
            } else if (exception instanceof RuntimeOperationsException) {
                throw ((RuntimeOperationsException)exception).getTargetException();
            } else if (exception instanceof RuntimeErrorException) {
                throw ((RuntimeErrorException)exception).getTargetError();
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException)exception;
            } else if (exception instanceof IOException) {
                throw new MBeanException((IOException)exception);
            } else if (exception instanceof Exception) {
                throw new MBeanException((Exception)exception);
            } else {
                throw new RuntimeException(exception.toString(), exception);
            }
        } else {
            return cachedAttr.getValue();
        }
    }

    /**
     * Sets the object name value.
     *
     * @param objectName the ObjectName of this MBean
     */
    public synchronized void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    /**
     * Sets the cache manager for this client.
     *
     * @param clientCacheManager the client cache manager
     */
    public synchronized void setClientCacheManagerMBean(ClientCacheManager clientCacheManager) {
        this.clientCacheManager = clientCacheManager;
    }

    /**
     * Sets the objectMarshaller value.
     *
     * @param objectMarshaller an <code>ObjectMarshaller</code> value
     */
    public synchronized void setObjectMarshaller(ObjectMarshaller objectMarshaller) {
        this.objectMarshaller = objectMarshaller;
    }

    /**
     * Sets the persistence toolkit.
     *
     * @param persistenceToolkit persistence toolkit
     */
    public synchronized void setPersistenceToolkit(CachePersistenceToolkit persistenceToolkit) {
        this.persistenceToolkit = persistenceToolkit;
    }

    /**
     * Set the specified attribute of this MBean.
     *
     * @param attribute the new Attribute object to be set
     * @exception AttributeNotFoundException when the specified attribute is not accessible
     * ( not found ) from the MBean
     * @exception InvalidAttributeValueException when the conversion of the specified value to the
     * specified attribute Class in the MBean has failed
     * @exception MBeanException Wraps a Throwable thrown by the MBean's setter,
     * or an IOException if the server is offline
     * @exception ReflectionException Wraps a Throwable thrown while trying to invoke the setter.
     */
    public void setAttribute(Attribute attribute) throws
        AttributeNotFoundException,
        InvalidAttributeValueException,
        MBeanException,
        ReflectionException {
        long startTime;
        // Offline is checked before anything is sent. startTime is assigned only on the online
        // path, which is the only path that reaches the duration sample.
        if (this.clientCacheManager.getServerStatus().equals(ClientCacheManagerMBean.OFFLINE)) {
            throw new MBeanException(new IOException("unable to connect to server - cannot set " +
                                                     attribute.getName() + " of " + this.objectName +
                                                     " to " + attribute.getValue()));
        } else {
            startTime = System.currentTimeMillis();
        }
        CachedAttribute cachedAttr =
            (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attribute.getName());
        Exception failure = null;
        try {
            CachedAttribute attr = new CachedAttribute();
            attr.setName(attribute.getName());
            attr.setValue(attribute.getValue());
            attr.setInitialized(true);
            /* forward the set operation to the server and update this MBean's value
             * in the local cache, if successful and changed values are returned
             */
            CachedAttribute[] newCachedAttrs =
                this.cmbsc.getServerCacheManager().setCachedAttributes(this.objectName, new CachedAttribute[] {attr});

            // if there was a value returned, update the cache; a failed set is only thrown
            if (newCachedAttrs.length == 1) {
                if (newCachedAttrs[0].getException() != null) {
                    failure = newCachedAttrs[0].getException();
                } else {
                    updateCachedAttribute(newCachedAttrs[0], true);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the update step, is thrown below. It is not stored
            // on the cached attribute, whose value is still good.
            failure = e;
        }
        serverCacheWriteAttrDuration.addSample(System.currentTimeMillis() - startTime);
        // This checks the failure raised here, else whatever exception the cached attribute holds
        // after the call.
        Throwable exception = (failure != null) ? failure : cachedAttr.getException();
        if (exception != null) {
            if (exception instanceof AttributeNotInitializedException) {
                exception.fillInStackTrace();
                throw new MBeanException((AttributeNotInitializedException)exception);
            } else if (exception instanceof AttributeNotFoundException) {
                throw (AttributeNotFoundException)exception;
            } else if (exception instanceof MBeanException) {
                throw (MBeanException)exception;
            } else if (exception instanceof ReflectionException) {
                throw (ReflectionException)exception;
            } else if (exception instanceof RuntimeMBeanException) {
                throw ((RuntimeMBeanException)exception).getTargetException();
            } else if (exception instanceof RuntimeOperationsException) {
                throw ((RuntimeOperationsException)exception).getTargetException();
            } else if (exception instanceof RuntimeErrorException) {
                throw ((RuntimeErrorException)exception).getTargetError();
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException)exception;
            } else if (exception instanceof IOException) {
                throw new MBeanException((IOException)exception);
            } else if (exception instanceof Exception) {
                throw new MBeanException((Exception)exception);
            } else {
                throw new RuntimeException(exception.toString(), exception);
            }
        }
    }

    /**
     * Operation invocation is not supported in the cached environment.
     *
     * @param operationName the name of the operation to be invoked
     * @param params an array containing the parameters to be set when the operation is invoked
     * @param signature an array containing the signature of the operation,
     * @return never returns normally
     * @exception UnsupportedOperationException always
     */
    public Object invoke(String operationName, Object[] params, String[] signature) throws
        MBeanException,
        ReflectionException {
        // Always thrown, so no operation ever reaches the server through this proxy.
        throw new UnsupportedOperationException("invoke is not supported in cache environment");
    }

    /**
     * Refreshes the specified attribute values of this MBean.
     *
     * Returns the latest cached attribute values 
     * obtained from the the server's cache.
     * and installs them in the cache.
     *
     * @param attributes the names of the attributes to be refreshed
     * @return a <code>CachedAttribute[]</code> value containing the
     * latest cached attribute values for this MBean
     * @exception InstanceNotFoundException if this MBean does not exist
     * @exception IOException if unable to connect to the server to
     * retrieve the attribute values from the server cache.
     */
    public CachedAttribute[] refreshCachedAttributes(String[] attributes) throws
        InstanceNotFoundException,
        IOException {

        CachedAttribute[] newCachedAttrs = null;

        if (this.clientCacheManager.getServerStatus().equals(ClientCacheManagerMBean.OFFLINE)) {
            throw new IOException("unable to connect to server");
        }

        newCachedAttrs =
            this.cmbsc.getServerCacheManager().refreshCachedAttributes(this.objectName, attributes);
        // Each returned attribute is installed with notifications enabled, so listeners see every
        // changed value.
        for (int i = 0; i < newCachedAttrs.length; i++) {
            updateCachedAttribute(newCachedAttrs[i], true);
        }

        return newCachedAttrs;
    }

    /**
     * Refreshes all the available attributes of this MBean.
     *
     * Returns the latest cached attribute values obtained from the the server's cache
     * and installs them in the cache.
     *
     * @return a <code>CachedAttribute[]</code> value containing the
     * latest cached attribute values for this MBean
     * @exception InstanceNotFoundException if this MBean does not exist
     * @exception IOException if unable to connect to the server to
     * retrieve the attribute values from the server cache.
     */
    public CachedAttribute[] refreshAllCachedAttributes() throws
        InstanceNotFoundException,
        IOException {

        CachedAttribute[] newCachedAttrs = null;

        if (this.clientCacheManager.getServerStatus().equals(ClientCacheManagerMBean.OFFLINE)) {
            throw new IOException("unable to connect to server");
        }

        newCachedAttrs =
            this.cmbsc.getServerCacheManager().refreshAllCachedAttributes(this.objectName);
        // Installed with notifications enabled, as in refreshCachedAttributes.
        for (int i = 0; i < newCachedAttrs.length; i++) {
            updateCachedAttribute(newCachedAttrs[i], true);
        }

        return newCachedAttrs;
    }

    /**
     * Allows an AttributeList of this MBean's attributes to be set
     * within a single operation.
     *
     * @param attributes an <code>AttributeList</code> object containing
     * the name and the value for each attribute to be set - it contains
     * a list of the attributes to be changed.
     * @exception RuntimeException wrapping an IOException if the server is offline
     * @return the list of attributes that were set
     */
    public AttributeList setAttributes(AttributeList attributes) {
        // The method declares no checked exceptions, so the offline IOException is wrapped in a
        // RuntimeException.
        if (this.clientCacheManager.getServerStatus().equals(ClientCacheManagerMBean.OFFLINE)) {
            throw new RuntimeException(new IOException("unable to connect to server - cannot set attributes on " + this.objectName));
        }

        // The requests go to the server in one call in HashSet order, not in the order of the
        // given list.
        Set cachedAttrSet = new HashSet();
        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            Attribute attribute = (Attribute)i.next();
            CachedAttribute attr = new CachedAttribute();
            attr.setName(attribute.getName());
            attr.setValue(attribute.getValue());
            attr.setInitialized(true);
            cachedAttrSet.add(attr);
        }
        long startTime = System.currentTimeMillis();
        AttributeList retval = new AttributeList();
        try {
            /* forward the set operation to the server and update this MBean's value
             * in the local cache, if successful and changed values are returned
             */
            CachedAttribute[] newCachedAttributes = 
                cmbsc.getServerCacheManager().setCachedAttributes(objectName,
                                                                  (CachedAttribute[]) cachedAttrSet.toArray(new CachedAttribute[0]));

            for (int j = 0; j < newCachedAttributes.length; j++) {
                // The returned list and the cache take only attributes the server sent back
                // without an exception. A failed server call is swallowed and leaves whatever was
                // added so far, possibly nothing, while the duration is still recorded.
                if (newCachedAttributes[j].getException() == null) {
                    updateCachedAttribute(newCachedAttributes[j], true);
                    retval.add(new Attribute(newCachedAttributes[j].getName(),
                                             newCachedAttributes[j].getValue()));
                }
            }
        } catch (Exception e) {
        }
        serverCacheWriteMultAttrDuration.addSample(System.currentTimeMillis() - startTime);

        return retval;
    }

	/**
	 * Null until setMBeanInfo is called.
	 */
	public synchronized MBeanInfo getMBeanInfo() {
		return this.mbeanInfo;
	}

	public synchronized void setMBeanInfo(MBeanInfo mbeanInfo) {
		this.mbeanInfo = mbeanInfo;
	}
	
	/**
     * Allows the values of several attributes of the MBean to be obtained.
     *
     * @param attributes a list of the attributes to be retrieved
     * @return the list of attributes retrieved
     */
    public AttributeList getAttributes(String[] attributes) {
        // Cached attributes come first in request order, then fetched ones in HashSet order.
        // Unknown names, initialized attributes holding an exception, and uninitialized ones that
        // have no policy or are neither lazy nor blocked, are left out.
        AttributeList result = new AttributeList(attributes.length);
        // A set, so a name repeated in the request is fetched once, while a repeated cached name
        // is added once per occurrence.
        Set forcedCachedAttrSet = new HashSet();
        for (int i = 0; i < attributes.length; i++) {
            CachedAttribute cachedAttr =
                (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attributes[i]);
            if (cachedAttr == null) {
                continue;
            }
            if (cachedAttr.isInitialized()) {
                if (cachedAttr.getException() == null) 
					result.add(new Attribute(attributes[i],
											 cachedAttr.getValue()));
            } else {
                AttributeCachingPolicy attrPolicy =
                    (AttributeCachingPolicy)this.attributeCachingPolicies.get(attributes[i]);
                if (attrPolicy != null && (attrPolicy.getInitPolicy().equals(AttributeCachingPolicy.INIT_POLICY_LAZY) || attrPolicy.isBlocked())) {
                    forcedCachedAttrSet.add(attributes[i]);
                }
            }
        }
        if (!forcedCachedAttrSet.isEmpty()) {
            long startTime = System.currentTimeMillis();
            // Server errors are ignored. The result then holds only the cached values, and the
            // duration sample is still recorded.
            try {
                CachedAttribute[] newCachedAttrs =
                    this.cmbsc.getServerCacheManager().getCachedAttributes(
                        this.objectName,
                        (String[])forcedCachedAttrSet.toArray(new String[0]));
                // Each fetched attribute is installed in the cache, which may send a change
                // notification, before it is added to the result.
                for (int i = 0; i < newCachedAttrs.length; i++) {
                    updateCachedAttribute(newCachedAttrs[i], true);
                    if (newCachedAttrs[i].getException() == null) {
                        result.add(new Attribute(newCachedAttrs[i].getName(), newCachedAttrs[i].getValue()));
                    }
                }
            } catch (Exception e) {
                // ignore errors arising from the cache manager
            }
            long duration = System.currentTimeMillis() - startTime;
            serverCacheReadMultAttrDuration.addSample(duration);
            logger.finest(
                "Accessing server cache for " +
                this.objectName + " " + forcedCachedAttrSet.size() +
                " attributes, duration " + duration);
        }
        return result;
    }

    /**
     * Called at the end of the MBean registration.
     */
    public void postRegister(java.lang.Boolean registrationDone) {
        // A failed registration also clears any persisted attributes for this MBean.
        if (!registrationDone.booleanValue()) {
            // registration failed: remove the cached attributes from persistence
            postDeregister();
        }
    }

    /**
     * Called at the beginning of the MBean registration.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        // The name passed in is ignored. The proxy registers under the ObjectName given to
        // setObjectName, so that must be called first.
        return this.objectName;
    }

    /**
     * Called at the beginning of the MBean deregistration.
     */
    public void preDeregister() throws Exception {
    }

    /**
     * Called at the end of the MBean deregistration.
     */
    public void postDeregister() {
        // Without a persistence toolkit nothing was stored, so nothing is removed.
        if (this.persistenceToolkit != null) {
            removeCachedAttributes();
        }
    }

    /**
     * Forwards any notifications this MBean receives from the server
     * to its listeners, updating its cache as necessary.
     *
     * @param notification the notification to be forwarded
     * @param handback an opaque handback previously
     * specified when adding this
     * Listener as a listener on the broadcasting MBean.
     */
    public void forwardNotification(Notification notification, Object handback) {
        String type = notification.getType();
        Notification notif = notification;
        if (type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {
            AttributeChangeNotification attrNotification = (AttributeChangeNotification)notification;
            String attrName = attrNotification.getAttributeName();
            logger.logp(Level.FINER,
                        LOG_CLASS,
                        "forwardNotification",
                        "attribute change notification received for attribute \"{0}\" of MBean \"{1}\"; updating cache",
                        new Object[] {attrName, objectName});
            Object oldAttrValue = null;
            CachedAttribute newCachedAttr = null;
            // With a marshaller the new value arrives as CompositeData and is rebuilt through it.
            // Without one it must already be a CachedAttribute, or the cast fails.
            if (this.objectMarshaller != null) {
                newCachedAttr =
                    CachedAttribute.from((CompositeData)attrNotification.getNewValue(),
                                         this.objectMarshaller);
            } else {
                newCachedAttr = (CachedAttribute)attrNotification.getNewValue();
            }
            CachedAttribute cachedAttr =
                (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attrName);
            if (cachedAttr != null) {
                // Read before the update so a rebuilt notification can carry the previous value.
                oldAttrValue = cachedAttr.getValue();
                // Passing false keeps updateCachedAttribute from sending its own notification,
                // since this method sends one below. An unchanged value ends here with nothing
                // forwarded. When the attribute is not cached, no update happens and forwarding
                // continues.
                if (!updateCachedAttribute(newCachedAttr, false)) {
                    // no change, no notification forwarding
                    return;
                }
            }
            // The user data carries the notification as raised at the source, either marshalled as
            // a String or as a Notification object. When it is missing or cannot be decoded, a
            // replacement is built below.
            Object userData = notification.getUserData();
            if (userData != null) {
                if (userData instanceof String && this.objectMarshaller != null) {
                    try {
                        notif = (Notification)this.objectMarshaller.decode((String)userData);
                    } catch (Exception e) {
                        logger.logp(Level.FINE,
                                    LOG_CLASS,
                                    "forwardNotification",
                                    "unable to deserialize the userData: " + userData,
                                    e);
                        notif = null;
                    }
                } else if (userData instanceof Notification) {
                    notif = (Notification)userData;
                } else {
                    logger.logp(Level.FINE,
                                LOG_CLASS,
                                "forwardNotification",
                                "userData is neither a marshalled String nor a Notification");
                    notif = null;
                }
            } else {
                notif = null;
            }
            if (notif == null) {
                // No replacement is sent for an attribute this proxy does not cache, or whose
                // cached value is now an exception.
                if (cachedAttr == null ||
                    cachedAttr.getException() != null) {
                    return;
                }
                // The rebuilt notification names this proxy's ObjectName as source but keeps the
                // server's sequence number, timestamp and message.
                notif =
                    new AttributeChangeNotification(this.objectName,
                                                    attrNotification.getSequenceNumber(),
                                                    attrNotification.getTimeStamp(),
                                                    attrNotification.getMessage(),
                                                    attrNotification.getAttributeName(),
                                                    attrNotification.getAttributeType(),
                                                    oldAttrValue,
                                                    cachedAttr.getValue());
            }
            // Counted only when a notification is actually sent. The early returns above are not
            // counted.
            this.attrChangeForwardNotificationCnt.incrementValue();
        } else if (notification.getType().equals(CachedConnectorConfiguration.CACHED_CONNECTOR_NOTIF)) {
            Object userData = notification.getUserData();
            // With no user data the incoming notification is forwarded unchanged. A decode failure
            // or an unknown user data type drops it instead.
            if (userData != null) {
                if (userData instanceof String && this.objectMarshaller != null) {
                    try {
                        notif = (Notification)this.objectMarshaller.decode((String)userData);
                    } catch (Exception e) {
                        logger.logp(Level.FINE,
                                    LOG_CLASS,
                                    "forwardNotification",
                                    "unable to deserialize the userData: " + userData,
                                    e);
                        return;
                    }
                } else if (userData instanceof Notification) {
                    notif = (Notification)userData;
                } else {
                    logger.logp(Level.FINE,
                                LOG_CLASS,
                                "forwardNotification",
                                "userData is neither a marshalled String nor a Notification");
                    return;
                }
            }
            this.otherForwardNotificationCnt.incrementValue();
        } else {
            // unexpected notification type!
            logger.logp(Level.FINE,
                        LOG_CLASS,
                        "forwardNotification",
                        "unexpected notification type, skipping : {0}",
                        notification);
            return;
        }
        logger.logp(Level.FINER,
                    LOG_CLASS,
                    "forwardNotification",
                    "sending notification: {0}",
                    notif);
        sendNotification(notif);
    }

    /**
     * Removes/flushes all the cached attribute values from persistence.
     */
    private void removeCachedAttributes() {
        // Deletion is scheduled with zero delay on the cache manager's persistence timer, so the
        // caller never waits on storage. Rows are matched by connectionID and objectName.
        this.clientCacheManager.getPersistenceWriterTimer().schedule(
            new java.util.TimerTask() {
                public void run() {
                    logger.logp(Level.FINEST,
                                LOG_CLASS,
                                "removeCachedAttributes",
                                "removing cached attributes of MBean \"{0}\" from persistence",
                                objectName);
                    long startTime = System.currentTimeMillis();
                    try {
                        Map keyValues = new HashMap();
                        keyValues.put("connectionID", connectionID);
                        keyValues.put("objectName", objectName);
                        persistenceToolkit.deleteCachedAttributes(keyValues);
                    } catch (Exception exception) {
                        logger.logp(Level.INFO,
                                    LOG_CLASS,
                                    "removeCachedAttributes",
                                    "error removing cached attributes for MBean \"" +
                                    objectName + "\" from persistence",
                                    exception);                        
                    }
                    deleteFromStorageDuration.addSample(System.currentTimeMillis() - startTime);
                }
            },
            0);
    }

    /**
     * Stores the specified cached attribute values in persistence.
     *
     * @param cachedAttr the cached attribute values to be stored
     */
    private void storeCachedAttribute(final CachedAttribute cachedAttr) {
        this.clientCacheManager.getPersistenceWriterTimer().schedule(
            new java.util.TimerTask() {
                public void run() {
                    logger.logp(Level.FINEST,
                                LOG_CLASS,
                                "storeCachedAttribute",
                                "storing cached attribute \"{0}\" of MBean \"{1}\" to persistence",
                                new Object[] {cachedAttr.getName(), objectName});
                    long startTime = System.currentTimeMillis();
                    try {
                        // Values are read when the task runs on the timer thread, not when it is
                        // scheduled, so a change made in between is what gets stored.
                        CachedAttributeDataObject cachedAttrDO =
                            new CachedAttributeDataObject(connectionID,
                                                          objectName,
                                                          cachedMBean.getClassName(),
                                                          cachedAttr.getName(),
                                                          cachedAttr.getType(),
                                                          cachedAttr.getValue(),
                                                          cachedAttr.getLastRefresh(),
                                                          cachedAttr.getException(),
                                                          cachedAttr.getHandback());
                        // The toolkit returns a handback that is kept on the attribute and passed
                        // into the next store of the same attribute.
                        Object newHandback = persistenceToolkit.storeCachedAttribute(cachedAttrDO);
                        cachedAttr.setHandback(newHandback);
                    } catch (Exception exception) {
                        logger.logp(Level.INFO,
                                    LOG_CLASS,
                                    "storeCachedAttribute",
                                    "error storing cached values for attribute \"" +
                                    cachedAttr.getName() + "\" of MBean \"" +
                                    objectName + "\"",
                                    exception);
                    }
                    saveToStorageDuration.addSample(System.currentTimeMillis() - startTime);
                }
            },
            0);
    }

    /**
     * Installs the specified newCachedAttr values in the cache for this MBean. It also
     * sends an AttributeChangeNotification when the cached value (if any) differs from the updated value.
     *
     * @param newCachedAttr the values to be set in the cache
     * @param sendNotification a flag indicating whether an
     * AttributeChangeNotification should be sent
     * @return a boolean indicating whether the value of the attribute has changed
     */
    private boolean updateCachedAttribute(CachedAttribute newCachedAttr,
                                          boolean sendNotification) {
        CachedAttribute cachedAttr = null;
        Object oldAttrValue = null;
        boolean attributeChanged = false;
        // cacheUpdateLock, not this object's monitor, guards the read-compare-write, so the
        // synchronized setters do not block it.
        synchronized (this.cacheUpdateLock) {
            cachedAttr =
                (CachedAttribute)this.cachedMBean.getCachedAttributes().get(
                    newCachedAttr.getName());
            // A change is applied only when the attribute is already cached, the new value is
            // initialized and it differs by equals(). An uninitialized reply never overwrites a
            // cached value, and an unknown name is ignored and reported as unchanged.
            if (cachedAttr != null &&
                newCachedAttr != null &&
                newCachedAttr.isInitialized() &&
                !cachedAttr.equals(newCachedAttr)) {
                attributeChanged = true;
                oldAttrValue = cachedAttr.getValue();
                // Fields are copied onto the existing CachedAttribute instead of replacing the map
                // entry, so callers already holding that object, such as getAttribute and
                // setAttribute, see the new value and exception.
                cachedAttr.setValue(newCachedAttr.getValue());
                cachedAttr.setLastRefresh(newCachedAttr.getLastRefresh());
                // The exception is copied too, so a reply without one clears an earlier failure,
                // and a failing reply makes later reads throw.
                cachedAttr.setException(newCachedAttr.getException());
                cachedAttr.setInitialized(true);
                // Only successful values whose policy is persistent are written. An attribute with
                // no policy entry is never persisted from here.
                if (this.persistenceToolkit != null &&
                    cachedAttr.getException() == null) {
                    AttributeCachingPolicy attrPolicy =
                        (AttributeCachingPolicy)this.attributeCachingPolicies.get(cachedAttr.getName());
                    if (attrPolicy != null && attrPolicy.isPersistent()) {
                        storeCachedAttribute(cachedAttr);
                    }
                }
            }
        }
        // The return value reports a change even when sendNotification is false.
        // forwardNotification relies on this to decide whether to forward the server's
        // notification.
        if (sendNotification && attributeChanged) {
            if (cachedAttr.getException() == null) {
                // send AttributeChangeNotification
                Notification attrChangeNotification = null;
                // The sequence number is taken under notifLock so concurrent updates get distinct,
                // increasing numbers starting at 0. The notification is sent outside both locks,
                // so listeners never run while the cache lock is held.
                synchronized (this.notifLock) {
                    attrChangeNotification =
                        new AttributeChangeNotification(this.objectName,
                                                        this.seqNumber++,
                                                        System.currentTimeMillis(),
                                                        "attribute " + cachedAttr.getName() + " changed",
                                                        cachedAttr.getName(),
                                                        cachedAttr.getType(),
                                                        oldAttrValue,
                                                        cachedAttr.getValue());
                }
                sendNotification(attrChangeNotification);
                this.attrChangeNotificationCnt.incrementValue();
            } else {
                // new attr value is an exception - do not send notification
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(
                        "Not sending notification for attribute change since new value is an Exception for " +
                        this.objectName + " attribute " +
                        cachedAttr.getName());
                }
            }
        }

        return attributeChanged;
    }
}
