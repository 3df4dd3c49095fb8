package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeNotInitializedException;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.CachedConnectorConfiguration;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.cached.CachedMBeanType;
import com.sun.cacao.cached.CachedMBeanTypeDataObject;
import com.sun.cacao.cached.ObjectMarshaller;
import com.sun.cacao.cached.impl.server.ServerCacheManager;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMRuntimeException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

/**
 * class used like a MBeanServerConnection for accessing operations and
 * attributes on MBeans for the remote server.
 * For attributes of MBeans sets in the cache it gets cached values
 * (querying the remote server if needed). For other attributes and for
 * operations, it uses a MBeanServerConnection (to the remote server),
 * passed when synchronize() is called.
 * This class uses a local MBeanServer as a cache. ClientCachedMBeanProxy
 * that wrap cached MBeans are registered in this local MBeanServer.
 */
public class CachedMBeanServerConnection implements MBeanServerConnection,
    NotificationListener {
    /**
     * Logger used for logging messages.
     */
    private static Logger  logger = Logger.getLogger(CachedMBeanServerConnection.class
        .getPackage().getName());

    private static final String LOG_CLASS = 
        CachedMBeanServerConnection.class.getName();

    /**
     * Instance of MBeanInfo to use as a default that will cause failback
     * on the underlying connection for getMBeanInfo.
     */
    private static MBeanInfo uninitializedMBeanInfo =
        new MBeanInfo(ClientCachedMBeanProxy.class.getName(),
                      "uninitialized MBeanInfo", null, null, null, null);

    /**
     * Array of ObjectName query filter used to specify for which domains
     * this cache will be synchronized/populated.
     * */
    private ObjectName[] queryFilterPatterns = null;
    /**
     * size of the pool for the ServerCacheManager task pool to use
     */
    private Integer taskPoolSize = null;
    /**
     * server Host name
     */
    private String serverHostName = "localhost";
    /**
     * Identifier for the JMXConnector
     */
    private String connectionID = null;
    /**
     * Indicates if we should try the old server cache manager
     * synchronize calls. For debugging purposes mainly.
     */
    private boolean useOldSync = false;
    /**
     * ObjectMarshaller to use for converting Objects in serializable objects
     * (Serializable or a CompositeData for example)
     * and back to Objects (when values are retrieved from persistence)
     */
    private ObjectMarshaller objectMarshaller = null;
    /**
     * classname of the implementation of ObjectMarshaller to use
     */
    private String objectMarshallerImpl = null;
    /**
     * Classloader for the ObjectMarshaller
     */
    private ClassLoader objectMarshallerClassLoader = null;
    /**
     * ObjectName of ClassLoader for the ObjectMarshaller implementation
     */
    private ObjectName objectMarshallerClassLoaderObjectName = null;
    /**
     * persistence toolkit to use for this cache
     */
    private CachePersistenceToolkit persistenceToolkit = null;
    /**
     * CachePersistenceToolkit Factory implementation to use on the client side.
     * The class has to provide a getInstance method returning a
     * CachePersistenceToolkit instance.
     */
    private String clientPersistenceToolkitFactory = null;
    /**
     * Classname of CachePersistenceToolkit factory implementation to use on the
     * server side
     * The class has to provide a getInstance method returning a
     * CachePersistenceToolkit instance.
     */
    private String serverPersistenceToolkitFactory = null;
    /**
     * ClassLoader for the CachePersistenceToolkit factory implementation
     * ON THE CLIENT SIDE
     */
    private ClassLoader clientPersistenceToolkitClassLoader = null;
    /**
     * ObjectName of ClassLoader that should be used by the
     * CachePersistenceToolkit factory implementation ON THE SERVER SIDE
     */
    private ObjectName serverPersistenceToolkitClassLoaderObjectName = null;
    /**
     * ObjectName for the ClientCacheManagerMBean used by the client cache
     */
    private ObjectName clientCacheManagerON = null;
    /**
     * ObjectName for the ServerCacheManagerMBean used by the client cache
     */
    private ObjectName serverCacheManagerON = null;
    /**
     * remote MBeanServerConnection (or at least one mocking it)
     */
    private MBeanServerConnection wrappedConnection = null;
    /**
     * ServerCacheManagerMBean for the remote server
     */
    private ServerCacheManagerMBean serverCacheManager = null;
    /**
     * ClientCacheManager used by the ClientCachedMBeanProxys.
     * It holds the connection status. It is registered in the cache.
     */
    private ClientCacheManager clientCacheManager = null;
    /**
     * local MBeanServer used as a cache
     */
    private MBeanServer cache = null;
    /**
     * map of cached MBeans ObjectName to classNames.
     * We need this because we have to know if they implement a given
     * interface and this determination is done via the classname.
     */
    private Map objectNameToClassName = null;
    /**
     * map of CachedMBeanTypes indexed by classNames.
     */
    private Map classNameToCachedMBeanType = null;
    /**
     * map of ClientCachedMBeanProxys indexed by ObjectName
     */
    private Map objectNameToClientCachedMBeanProxy = null;

    /**
     * Gauge for measure duration to synchronize
     */
    private Gauge    synchronizeGauge = null;

    /**
     * Gauge for measure duration to add MBeans during synchronize
     */
    private Gauge    addMBeanDuringSyncGauge = null;

    /**
     * Gauge for measure duration to add MBeans during notification
     * handling
     */
    private Gauge    addMBeanDuringHandlerGauge = null;

    /**
     * Gauge for measure duration to add MBeans when loading from
     * persistence during initialization
     */
    private Gauge    addMBeanFromPersistenceGauge = null;

    /**
     * Gauge for measure duration to read a missing attribute
     */
    private Gauge    missingCachedAttributeReadDurationGauge = null;

    /**
     * Constructor that instantiates a new local MBeanServer to be used as
     * a cache. The parameter is used for getting ClientMBeanProxy (creation)
     * parameters.
     * @param env Map used for getting parameters for this connection
     * @exception IOException if unable to register the client cache manager
     * in the local MBeanServer used as a cache
     */
    public CachedMBeanServerConnection(Map env)
        throws IOException {
        // Create the local MBeanServer used as a cache
        cache = MBeanServerFactory.newMBeanServer();

        // Initialize indexes
        objectNameToClassName = new HashMap();
        // These maps are handed to the ClientCacheManager below as the same instances, so both
        // objects see every update.
        classNameToCachedMBeanType = new HashMap();
        objectNameToClientCachedMBeanProxy = new HashMap();

        // Create the ObjectName used for the ClientCacheManagerMBean
        try {
            // Defaults are set before initConfiguration runs, so an environment value can still
            // replace serverCacheManagerON.
            clientCacheManagerON =
                new ObjectName(
                    ClientCacheManagerMBean.OBJECT_NAME);
            serverCacheManagerON =
                new ObjectName(
                    "com.sun.cacao.cached:type=ServerCacheManagerMBean");
        } catch (Exception ex) {
            throw new RuntimeException(
                "unable to create cache manager's ObjectName", ex);
        }

        // Initialize configuration for this cache
        initConfiguration(env);

        // Init Gauges
        Statistics ins = Statistics.getInstance();
        // Gauges must exist before loadCachedMBeans at the end of the constructor, which records
        // samples in addMBeanFromPersistenceGauge.
        synchronizeGauge =
            ins.createGauge("cached.client.mbsc.synchronizationTime");
        addMBeanDuringHandlerGauge =
            ins.createGauge("cached.client.mbsc.addMBeanDuringHandlerTime");
        addMBeanDuringSyncGauge =
            ins.createGauge("cached.client.mbsc.addMBeanDuringSyncTime");
        addMBeanFromPersistenceGauge =
            ins.createGauge("cached.client.mbsc.addMBeanFromPersistenceTime");
        missingCachedAttributeReadDurationGauge =
			ins.createGauge("cached.client.mbsc.readUnproxiedAttribute");

        // Create the ClientCacheManagerMBean and make the connection available
        // within this cache manager
        clientCacheManager = new ClientCacheManager();
        // The client cache manager is configured and registered before loadCachedMBeans, because
        // addMBean uses its persistence timer and hands it to every proxy.
        clientCacheManager.setServerHostName(serverHostName);
        clientCacheManager.setFilterPatterns(queryFilterPatterns);
        clientCacheManager.setObjectNameToClassName(objectNameToClassName);
        clientCacheManager
            .setClassNameToCachedMBeanType(classNameToCachedMBeanType);
        clientCacheManager
            .setObjectNameToClientCachedMBeanProxy(objectNameToClientCachedMBeanProxy);
        try {
            // A registration failure is logged with its cause, then reported as an IOException
            // without one.
            cache.registerMBean(clientCacheManager, clientCacheManagerON);
        } catch (Exception ex) {
            logger.logp(Level.WARNING, LOG_CLASS,
                        "<init>","unable to create client-side cache manager", ex);
            throw new IOException("unable to create client-side cache manager");
        }

        // We are configured for persistence, we load cached MBeans
        if (persistenceToolkit != null) loadCachedMBeans();
    }

    /**
     * method for accessing the ServerCacheManagerMBean proxy
     * @return ServerCacheManagerMBean proxy
     */
    public ServerCacheManagerMBean getServerCacheManager() {
        return (serverCacheManager);
    }

    /**
     * method for accessing the ClientCacheManager implementation
     * @return ClientCacheManager
     */
    public ClientCacheManager getClientCacheManager() {
        return (clientCacheManager);
    }

    /**
     * Method for adding or updating an CachedMBean in the cache (local
     * MBeanServer). It also registers its CachedMBeanType for tracking
     * cached MBeans.
     * Called when synchronizing, or for notification handling.
     * @param cachedMBean CachedMBean MBean to add or to update
     * @param cachedMBeanType CachedMBeanType for the specified CachedMBean
     * @param persist whether the CachedMBeanType and the CachedMBean should
     * be stored to persistence
     */
    private synchronized void addMBean(final CachedMBean cachedMBean,
                                       final CachedMBeanType cachedMBeanType,
                                       boolean persist) {
        final ObjectName objectName = cachedMBean.getObjectName();
        CachedMBeanType mbeanType = cachedMBeanType;
        // A null type means the caller has no type information. The type already recorded for this
        // class name is reused, and nothing is stored or persisted.
        if (mbeanType == null) {
            mbeanType = (CachedMBeanType)classNameToCachedMBeanType.get(cachedMBean
                .getClassName());
        } else {
            // Add CachedMBeanType information
            synchronized (classNameToCachedMBeanType) {
                // Types are keyed by class name, so a newer type for the same class replaces the
                // older one for every MBean of that class.
                classNameToCachedMBeanType.put(cachedMBean.getClassName(),
                                               cachedMBeanType);
                if (persist) {
                    // We are configured for persistence, we store the
                    // CachedMBeanType object
                    if (persistenceToolkit != null) {
                        // Persistence runs on the client cache manager's timer with zero delay, so
                        // storing does not block the caller. A store failure is only logged at
                        // FINE. persist is false when reloading from persistence, so reloaded
                        // types are not written back.
                        clientCacheManager.getPersistenceWriterTimer().schedule(
                            new TimerTask() {
                                public void run() {
                                    try {
                                        CachedMBeanTypeDataObject cachedTypeDO = new CachedMBeanTypeDataObject(
                                            connectionID, cachedMBeanType);
                                        persistenceToolkit.storeCachedMBeanType(cachedTypeDO);
                                    } catch (Exception ex) {
                                        logger.logp(
                                            Level.FINE,
                                            LOG_CLASS,
                                            "addMBean",
                                            "unable to store cached MBean type "
                                                + "for objectName " + objectName + 
                                                " to the persistent store", ex);
                                    }
                                }
                            }, 0);
                    }
                }
            }
        }

        // Test if MBean is already in the cache (local MBeanServer)
        if (cache.isRegistered(objectName)) {
            logger.logp(Level.FINEST,
                        LOG_CLASS,
                        "addMBean",
                        "updating MBean \"{0}\"",
                        objectName);
            // Replace the CachedMBean in the ClientCachedMBeanProxy
            ClientCachedMBeanProxy proxy =(ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy
                .get(objectName);
            // On update, a null type keeps the proxy's existing MBeanInfo and caching policies.
            if (mbeanType != null) {
                proxy.setMBeanInfo(mbeanType.getMBeanInfo());
                proxy.setAttributeCachingPolicies(mbeanType
                    .getAttributeCachingPolicies());
            }
            // A CachedMBean with no cached attributes does not replace the proxy's current one.
            // This way an update carrying no values keeps the attribute values already cached.
            if (!cachedMBean.getCachedAttributes().isEmpty())
                proxy.setCachedMBean(cachedMBean);
        } else {
            logger.logp(Level.FINEST,
                        LOG_CLASS,
                        "addMBean",
                        "adding MBean \"{0}\" to cache",
                        objectName);
            // Else add the CachedMBean 
            // with the specified ObjectName in the cache
            // Add information to handle remote class test in isInstanceOf
            synchronized (objectNameToClassName) {
                // The class name is recorded before registration, because isInstanceOf relies on
                // this map and not on the local MBeanServer.
                objectNameToClassName.put(objectName, cachedMBean
                    .getClassName());
            }
            // New proxy path. The proxy is fully configured before registerMBean, so it is
            // complete when it becomes visible in the local MBeanServer.
            ClientCachedMBeanProxy mbean =
                new ClientCachedMBeanProxy(connectionID, this);
            mbean.setObjectName(objectName);
            if (mbeanType != null) {
                mbean.setMBeanInfo(mbeanType.getMBeanInfo());
                mbean.setAttributeCachingPolicies(mbeanType
                    .getAttributeCachingPolicies());
            } else {
                // No type known for this MBean: use the uninitialized dummy
                // MBeanInfo that will make us fall back on the remote
                // connection for getMBeanInfo
                mbean.setMBeanInfo(uninitializedMBeanInfo);
                // No attribute caching policies without a type
                mbean.setAttributeCachingPolicies(new HashMap());
            }
            mbean.setClientCacheManagerMBean(clientCacheManager);
            mbean.setObjectMarshaller(objectMarshaller);
            mbean.setPersistenceToolkit(persistenceToolkit);
            // persist is passed on so that MBeans rebuilt from persistence are not written back to
            // the store.
            mbean.setCachedMBean(cachedMBean, persist);
            try {
                // Register MBean in the cache (local MBeanServer)
                cache.registerMBean(mbean, objectName);
            } catch (Exception exception) {
                // A registration failure is logged and rethrown unchecked. A notification that
                // triggers it therefore ends handleNotification with that exception.
                String message =
                    "unable to add MBean \"" + objectName + "\" to cache";
                logger.logp(Level.FINE, LOG_CLASS, "addMBean", message, exception);
                throw new RuntimeException(message, exception);
            }
            // Index the ClientCachedMBeanProxy for ObjectName
            synchronized (objectNameToClientCachedMBeanProxy) {
                // The proxy is indexed only after successful registration, so the map never points
                // to an unregistered proxy from this path.
                objectNameToClientCachedMBeanProxy.put(objectName, mbean);
            }
        }
    }

    /**
     * Method for removing an CachedMBean from the cache (local MBeanServer).
     * Called because of notification handling.
     * This method doesn't remove the CachedMBeanType as it is needed by the
     * ClientCacheManagerMBean and because we don't know if it will be needed
     * for other CachedMBeans with the same class.
     * @param objectName CachedMBean objectName to remove
     */
    private synchronized void removeMBean(ObjectName objectName) {
        // Test if MBean is already in the cache (local MBeanServer)
        if (!cache.isRegistered(objectName)) {
            // Missing MBeans are skipped silently. This makes removal idempotent: a repeated
            // unregistration notification, or cleanUp after unsynchronize, does nothing.
            logger.logp(Level.FINEST,
                LOG_CLASS,
                "removeMBean",
                "MBean has already been removed from cache, skip");
            return;
        }
        try {
            logger.logp(Level.FINEST,
                LOG_CLASS,
                "removeMBean",
                "removing MBean \"{0}\" from cache",
                objectName);
            cache.unregisterMBean(objectName);
        } catch (Exception exception) {
            String message = "unable to remove MBean \"" + objectName
                + "\" from cache";
            logger.logp(Level.FINE, LOG_CLASS, "removeMBean", message, exception);
            throw new RuntimeException(message, exception);
        }
        // The proxy and class name indexes are cleared. The type map keeps its entries, as
        // described in the method comment.
        synchronized (objectNameToClientCachedMBeanProxy) {
            objectNameToClientCachedMBeanProxy.remove(objectName);
        }
        synchronized (objectNameToClassName) {
            objectNameToClassName.remove(objectName);
        }
    }

    // Implementation of MBeanServerConnection interface

    public Integer getMBeanCount()
        throws IOException {
        return (cache.getMBeanCount());
    }

    public String[] getDomains()
        throws IOException {
        return (cache.getDomains());
    }

    public String getDefaultDomain()
        throws IOException {
        return (cache.getDefaultDomain());
    }

    public void removeNotificationListener(ObjectName objectName,
                                           ObjectName listener)
        throws InstanceNotFoundException,
               ListenerNotFoundException,
               IOException {
        cache.removeNotificationListener(objectName, listener);
    }

    public void setAttribute(ObjectName objectName, Attribute attribute)
        throws InstanceNotFoundException,
               AttributeNotFoundException,
               InvalidAttributeValueException,
               MBeanException,
               ReflectionException,
               IOException {
        if (objectName.equals(clientCacheManagerON)) {
            // A cache manager attribute, delegate to the local MBeanServer
            // (the cache one)
            cache.setAttribute(objectName, attribute);
            return;
        }
        // Utility reference to the ClientCachedMBeanProxy at the specified
        // ObjectName
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy
            .get(objectName);
        // An attribute counts as cached only when the CachedMBean holds a value for it and a
        // caching policy names it. If either is missing, the call goes to the remote server. The
        // same test is used in getAttribute, getAttributes and setAttributes.
        if (proxy != null && proxy.getCachedMBean().getCachedAttributes()
            .containsKey(attribute.getName()) &&
            proxy.getAttributeCachingPolicies().containsKey(attribute
            .getName())) {
            // Attribute is cached, delegate to proxy
            proxy.setAttribute(attribute);
        } else {
            // Attribute is not cached, delegate to remote connection
            if (wrappedConnection == null)
                throw new IOException("Cannot set attribute " +
                                      attribute.getName() + " on " + objectName +
                                      " : " + "Underlying connection not online");
            // Unlike getAttribute, this path checks for a missing connection rather than the
            // server status.
            wrappedConnection.setAttribute(objectName, attribute);
        }
    }

    public ObjectInstance getObjectInstance(ObjectName objectName)
        throws InstanceNotFoundException,
               IOException {
        ObjectInstance oi = null;
        // The class name comes from getMBeanInfo, which may contact the remote server. Any
        // failure, including a remote IOException, is reported as InstanceNotFoundException with
        // the original exception as cause.
        if (cache.isRegistered(objectName)) {
            try {
                oi = new ObjectInstance(objectName, getMBeanInfo(objectName).
                                        getClassName());
            }
            catch (Exception e) {
                InstanceNotFoundException infe =
                    new InstanceNotFoundException(objectName.toString());
                infe.initCause(e);
                throw infe;
            }
        } else throw new InstanceNotFoundException(objectName.toString());
        return oi;
    }

    public MBeanInfo getMBeanInfo(ObjectName objectName)
        throws InstanceNotFoundException,
               IntrospectionException,
               ReflectionException,
               IOException {
        MBeanInfo mbeanInfo = null;
        // Try to get MBeanInfo from cache (local MBeanServer)
        try {
            mbeanInfo = cache.getMBeanInfo(objectName);
            // Identity comparison on purpose: addMBean installs this exact shared instance when a
            // cached MBean has no known type, so only that placeholder falls through to the remote
            // server. This holds only while the proxy's getMBeanInfo hands back the instance it
            // was given. An InstanceNotFoundException from the local MBeanServer is not caught and
            // propagates. A JMRuntimeException also falls back to the remote server.
            if (mbeanInfo != uninitializedMBeanInfo) return(mbeanInfo);
        } catch (JMRuntimeException ex) {
            // Fall back on the remote server below
        }
        // Not in cache, try to get it from remote connection
        if (wrappedConnection == null) {
            throw new IOException("Remote connection unavailable");
        }
        Measure measure = new Measure(
            "falling back on underlying connection for getMBeanInfo of {0} ",
            new Object[]{objectName});
        mbeanInfo = wrappedConnection.getMBeanInfo(objectName);
        measure.done();
        return (mbeanInfo);
    }

    /**
     * Answers from the local cache only. An MBean registered remotely but outside the filter
     * patterns, or not yet synchronized, reports false.
     */
    public boolean isRegistered(ObjectName objectName)
        throws IOException {
        // Test against the cache (local MBeanServer)
        if (cache.isRegistered(objectName)) {
            return (true);
        }
        return (false);
    }

    public void unregisterMBean(ObjectName name)
        throws InstanceNotFoundException,
               MBeanRegistrationException,
               IOException {
        // Unregistration goes only to the remote server. The local copy disappears only through
        // removeMBean, that is through an unregistration notification, unsynchronize or cleanUp.
        if (wrappedConnection == null) {
            throw new IOException("Remote connection unavailable");
        }
        wrappedConnection.unregisterMBean(name);
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      ObjectName loaderName, Object[] params,
                                      String[] signature)
        throws ReflectionException,
               InstanceAlreadyExistsException,
               MBeanRegistrationException,
               MBeanException,
               NotCompliantMBeanException,
               InstanceNotFoundException,
               IOException {
        if (wrappedConnection == null) {
                throw new IOException("Remote connection unavailable");
        }
        return (wrappedConnection.createMBean(className, name, loaderName,
                                              params, signature));
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      Object[] params, String[] signature)
        throws ReflectionException,
               InstanceAlreadyExistsException,
               MBeanRegistrationException,
               MBeanException,
               NotCompliantMBeanException,
               IOException {
        if (wrappedConnection == null) {
            throw new IOException("Remote connection unavailable");
        }
        return (wrappedConnection.createMBean(className, name, params, signature));
    }

    /**
     * Built from the local names. A name whose MBeanInfo cannot be obtained, for example while
     * offline with only the placeholder info, is left out of the result without any error.
     */
    public Set queryMBeans(ObjectName objectName, QueryExp query)
        throws IOException {
        Set resultSet = new HashSet();
        // Get the list of names and build the list of ObjectInstance using
        // getMBeanInfo (that will fall back on the remote connection if needed)
        Set nameSet = queryNames(objectName, query);
        Iterator i = nameSet.iterator();
        while (i.hasNext()) {
            try {
                ObjectName on = (ObjectName)i.next();
                resultSet.add(new ObjectInstance(on,
                                                 getMBeanInfo(on).
                                                 getClassName()));
            } catch (Exception e) {
                /* Nothing to do, just go to the next one */
            }
        }
        return (resultSet);
    }

    /**
     * Local only. The result can include the client cache manager and other MBeans of the local
     * MBeanServer itself.
     */
    public Set queryNames(ObjectName objectName, QueryExp query)
        throws IOException {
        // Delegate to the local MBeanServer (cache)
        return (cache.queryNames(objectName, query));
    }

    public Object getAttribute(ObjectName objectName, String attribute)
        throws MBeanException,
               AttributeNotFoundException,
               InstanceNotFoundException,
               ReflectionException,
               IOException {
        if (objectName.equals(clientCacheManagerON)) {
            // A cache manager attribute, delegate to local MBeanServer
            // (the cache one)
            return (cache.getAttribute(objectName, attribute));
        }
        // Utility reference to the ClientCachedMBeanProxy at the specified
        // ObjectName
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy
            .get(objectName);
        // Cached attributes are served by the proxy even when the server is offline. Only the
        // uncached path depends on the server status.
        if (proxy != null && proxy.getCachedMBean().getCachedAttributes()
            .containsKey(attribute) &&
            proxy.getAttributeCachingPolicies().containsKey(attribute)) {
            // Attribute is cached, return value from proxy
            return (proxy.getAttribute(attribute));
        } else {
            // Attribute is not cached, query remote connection
            if (clientCacheManager.getServerStatus().equals(ClientCacheManagerMBean.OFFLINE)) {
                // The check uses the status held by the client cache manager, not whether
                // wrappedConnection is set.
                throw new IOException("unable to connect to server");
            }
            Measure measure = new Measure(
                "falling back on underlying connection for getAttribute {0} : {1} ",
                new Object[]{objectName, attribute});
            // Timed separately from the Measure so the gauge always gets a sample in milliseconds,
            // whether or not FINER logging is enabled.
            long startTime = System.currentTimeMillis();
            Object retVal = wrappedConnection.getAttribute(objectName, attribute);
            long duration = System.currentTimeMillis() - startTime;
            measure.done();
            missingCachedAttributeReadDurationGauge.addSample(duration);
            return (retVal);
        }
    }

    public ObjectInstance createMBean(String className, ObjectName name,
                                      ObjectName loaderName)
        throws ReflectionException,
               InstanceAlreadyExistsException,
               MBeanRegistrationException,
               MBeanException,
               NotCompliantMBeanException,
               InstanceNotFoundException,
               IOException {
        if (wrappedConnection == null) {
            throw new IOException("Remote connection unavailable");
        }
        return (wrappedConnection.createMBean(className, name, loaderName));
    }

    public ObjectInstance createMBean(String className, ObjectName name)
        throws ReflectionException,
               InstanceAlreadyExistsException,
               MBeanRegistrationException,
               MBeanException,
               NotCompliantMBeanException,
               IOException {
        if (wrappedConnection == null) {
            throw new IOException("Remote connection unavailable");
        }
        return (wrappedConnection.createMBean(className, name));
    }

    public boolean isInstanceOf(ObjectName objectName, String className)
        throws InstanceNotFoundException,
               IOException {
        if (objectName.equals(clientCacheManagerON)) {
            // A cache manager ObjectName, delegate to local MBeanServer
            // (the cache one)
            return (cache.isInstanceOf(objectName, className));
        }
        // Try to determine what the caller expects
        String mbeanClass = (String)objectNameToClassName.get(objectName);
        // The class name recorded by addMBean decides the answer. An ObjectName absent from the
        // map throws InstanceNotFoundException without asking the remote server.
        if (mbeanClass != null) {
            // OK, MBean is in the cache
            // Asks if it is of the specified type (className)
            // First test the type of the MBean
            if (mbeanClass.equals(className)) return (true);
            // Last ask if it extends the MBeanClass
            CachedMBeanType mbeanType =(CachedMBeanType)classNameToCachedMBeanType.get(mbeanClass);
            // We have it store with other information for cached MBeans
            if (mbeanType != null) {
                // The ancestors come from the cached type, so no remote call is made when the type
                // is known.
                List ancestors = Arrays.asList(mbeanType.getAncestors());
                return (ancestors.contains(className));
            } else {
                // We haven't, test if the caller wants
                // NotificationBroadcaster
                if (wrappedConnection == null) {
                    throw new IOException("Remote connection unavailable");
                }
                // Without a type, NotificationBroadcaster is answered locally as true. The
                // connection check above still runs first, so this answer also needs a live
                // connection.
                if (NotificationBroadcaster.class.getName().equals(className)) {
                    return (true);
                } else {
                    Measure measure = new Measure(
                        "falling back on underlying connection for isInstanceOf {0} : {1} ",
                        new Object[]{objectName, className});
                    boolean retval =
                        wrappedConnection.isInstanceOf(objectName, className);
                    measure.done();
                    return(retval);
                }
            }
        } else {
            // Not in the cache
            throw new InstanceNotFoundException(objectName.toString());
        }
    }

    public void addNotificationListener(ObjectName objectName,
                                        ObjectName listener,
                                        NotificationFilter filter,
                                        Object handback)
        throws InstanceNotFoundException,
               IOException {
        cache.addNotificationListener(objectName, listener, filter, handback);
    }

    public void addNotificationListener(ObjectName objectName,
                                        NotificationListener listener,
                                        NotificationFilter filter,
                                        Object handback)
        throws InstanceNotFoundException,
               IOException {
        cache.addNotificationListener(objectName, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName objectName,
                                           NotificationListener listener)
        throws InstanceNotFoundException,
               ListenerNotFoundException,
               IOException {
        cache.removeNotificationListener(objectName, listener);
    }

    public void removeNotificationListener(ObjectName objectName,
                                           NotificationListener listener,
                                           NotificationFilter filter,
                                           Object handback)
        throws InstanceNotFoundException,
               ListenerNotFoundException,
               IOException {
        cache.removeNotificationListener(objectName, listener, filter, handback);
    }

    public void removeNotificationListener(ObjectName objectName,
                                           ObjectName listener,
                                           NotificationFilter filter,
                                           Object handback)
        throws InstanceNotFoundException,
               ListenerNotFoundException,
               IOException {
        cache.removeNotificationListener(objectName, listener, filter, handback);
    }

    public AttributeList setAttributes(ObjectName objectName,
                                       AttributeList attributes)
        throws InstanceNotFoundException,
               ReflectionException,
               IOException {
        if (objectName.equals(clientCacheManagerON)) {
            // A cache manager attribute, delegate to local MBeanServer
            // (the cache one)
            return (cache.setAttributes(objectName, attributes));
        }
        AttributeList result = new AttributeList();
        AttributeList cachedAttributes = new AttributeList();
        AttributeList nonCachedAttributes = new AttributeList();
        // Utility reference to the ClientCachedMBeanProxy at the specified
        // ObjectName
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy
            .get(objectName);
        // Attributes are split into cached and uncached lists in one pass; each side then receives
        // a single batch call.
        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            Attribute attribute = (Attribute)i.next();
            if (proxy != null && proxy.getCachedMBean().getCachedAttributes()
                .containsKey(attribute.getName()) &&
                proxy.getAttributeCachingPolicies().containsKey(attribute
                .getName())) {
                // Attribute is cached, delegate to proxy
                cachedAttributes.add(attribute);
            } else {
                // Attribute is not cached
                nonCachedAttributes.add(attribute);
            }
        }
        // Results are the cached ones first, then the remote ones, not in request order. Callers
        // must match results by attribute name.
        if (!cachedAttributes.isEmpty())
            result.addAll(proxy.setAttributes(cachedAttributes));
        if (!nonCachedAttributes.isEmpty()) {
            if (wrappedConnection == null) {
                throw new IOException("Remote connection unavailable");
            }
            result.addAll(wrappedConnection.setAttributes(objectName,
            nonCachedAttributes));
        }
        return (result);
    }

    public AttributeList getAttributes(ObjectName objectName,
                                       String[] attributes)
        throws InstanceNotFoundException,
               ReflectionException,
               IOException {
        if (objectName.equals(clientCacheManagerON)) {
            // A cache manager attribute, delegate to local MBeanServer
            // (the cache one)
            return (cache.getAttributes(objectName, attributes));
        }
        AttributeList result = new AttributeList();
        // Sets remove duplicate names: asking for {"A","A"} yields one "A" in the result. They
        // also lose the request order.
        Set cachedAttributes = new HashSet();
        Set nonCachedAttributes = new HashSet();
        // Utility reference to the ClientCachedMBeanProxy at the specified
        // ObjectName
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy
            .get(objectName);
        for (int i = 0; i < attributes.length; i++) {
            if (proxy != null &&
                proxy.getCachedMBean().getCachedAttributes()
                .containsKey(attributes[i]) &&
                proxy.getAttributeCachingPolicies().containsKey(attributes[i])) {
                // Attribute is cached, delegate to proxy
                cachedAttributes.add(attributes[i]);
            } else {
                // Attribute is not cached
                nonCachedAttributes.add(attributes[i]);
            }
        }
        // proxy is non-null here, because a name reaches cachedAttributes only when proxy != null.
        if (!cachedAttributes.isEmpty()) {
            result.addAll(proxy.getAttributes((String[])cachedAttributes
                .toArray(new String[0])));
        }
        // Some server side attributes for the client to see
        if (!nonCachedAttributes.isEmpty() &&
            !clientCacheManager.getServerStatus().equals(ClientCacheManagerMBean.OFFLINE)) {
            // When the status is "OFFLINE", uncached names are left out of the result instead of
            // causing an error. The caller receives only the cached values.
            if (wrappedConnection == null) {
                throw new IOException("Remote connection unavailable");
            }
            Measure measure = new Measure("Read-thru for some attributes for {0} - fell back " + "on underlying connection for {1}", new Object[]
            {objectName, nonCachedAttributes});
            result.addAll(wrappedConnection
                .getAttributes(objectName,
                    (String[])nonCachedAttributes.toArray(new String[0])));
            measure.done();
            
        }
        return (result);
    }

    public Object invoke(final ObjectName objectName,
                         final String operationName,
                         final Object[] params,
                         final String[] signature)
        throws InstanceNotFoundException,
               MBeanException,
               ReflectionException,
               IOException {
        if (objectName.equals(clientCacheManagerON)) {
            // A cache manager ObjectName, delegate to local MBeanServer
            // (the cache one)
            return (cache.invoke(objectName, operationName, params, signature));
        }
        if (wrappedConnection == null) {
                throw new IOException("Cannot invoke " + operationName +
                                      " on " + objectName + " : " +
                                      "Underlying connection not online");
        }
        // Delegate to remote MBean
        Measure measure =
            new Measure("invoke on {0} of {1}",
                new Object[]{objectName, operationName});
        Object retval = null;
        // The finally block logs the duration even when the remote invoke throws.
        try {
            retval = wrappedConnection.invoke(objectName,
                                              operationName,
                                              params,
                                              signature);
        } finally {
            measure.done();
        }
        return (retval);
    }

    /**
     * method that handles notification from ServerCacheManagerMBean of the
     * remote MBeanServer for the following events:
     *   . remote MBean registration or unregistration which is replicated
     *     to the client cache
     *   . other notifications, forwarded to the matching cached MBean proxy
     * @param notification notification received
     * @param handback handback object
     */
    public void handleNotification(Notification notification, Object handback) {
        // Three kinds of notification arrive from the server cache manager: registration,
        // unregistration, and MBean notifications whose source is an ObjectName, which are
        // forwarded to the matching proxy.
        String type = notification.getType();

        if (type.equals("cached.JMX.mbean.registered")) {

            MBeanServerNotification serverNotification =(MBeanServerNotification)notification;
            serverNotification.getMBeanName();
            CachedMBean cachedMBean = null;
            CachedMBeanType cachedMBeanType = null;
            // userData is a two-element array: [0] holds the CachedMBean and [1] its
            // CachedMBeanType. With a marshaller both arrive as CompositeData and are rebuilt with
            // it; without one they are the objects themselves.
            Object[] userData = (Object[])notification.getUserData();
            // Object in case of local marshaller, CompositeData
            // if we use it for JMX remote capabilities
            if (objectMarshaller != null) {
                cachedMBean =
                    CachedMBean.from((CompositeData)userData[0],
                    objectMarshaller);
            } else {
                cachedMBean = (CachedMBean)userData[0];
            }
            cachedMBeanType =
                (objectMarshaller != null
                ? CachedMBeanType.from((CompositeData)userData[1],
                objectMarshaller)
                : (CachedMBeanType)userData[1]);
            long start = System.currentTimeMillis();
            // persist is true, so a type and cached MBean received from the server are written to
            // persistence when a toolkit is configured.
            addMBean(cachedMBean, cachedMBeanType, true);
            long duration = System.currentTimeMillis() - start;
            addMBeanDuringHandlerGauge.addSample(duration);
        } else if (type.equals("cached.JMX.mbean.unregistered")) {
            // Removal goes through removeMBean, so an unregistration for an MBean that is not
            // cached only logs at FINEST.
            MBeanServerNotification serverNotification =(MBeanServerNotification)notification;
            removeMBean(serverNotification.getMBeanName());
        } else if (notification.getSource() instanceof ObjectName) {
            // Get the ClientCachedMBeanProxy to handle the notification
            ObjectName source = (ObjectName)notification.getSource();
            // Notifications from an MBean without a local proxy are logged at FINE and dropped,
            // not queued.
            ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy
                .get(source);
            if (proxy != null) {
                proxy.forwardNotification(notification, handback);
            } else {
                logger.logp(Level.FINE,
                    LOG_CLASS,
                    "handleNotification",
                    "\"{0}\" MBean: unable to forward the notification: " +
                        "MBean is not cached",
                    source);
            }
        } else {
            logger.logp(Level.FINE,
                LOG_CLASS,
                "handleNotification",
                "unexpected notif without ObjectName source: {0}",
                notification);
        }
    }

    /**
     * method for synchronizing the cache with the remote server.
     * It creates the server cache manager on the remote server if needed,
     * registers for its change notifications and asks it to synchronize
     * with the MBeans currently in the cache.
     * @param connection MBeanServerConnection to the remote server. Used
     * to create and to access a proxy on the ServerCacheManager if it exists
     * @exception IOException if this process fails
     */
    public void synchronize(MBeanServerConnection connection)
        throws IOException {
        // Save the connection
        wrappedConnection = connection;
        // See if server cache manager exists
        boolean firstActivation = false;
        // The remote server cache manager is created only when it is not yet registered, and
        // firstActivation records that. Its task pool is activated only in that case, and only
        // after synchronization has finished.
        if (!wrappedConnection.isRegistered(serverCacheManagerON)){
            // First connection for this client
            createServerCacheManager();
            firstActivation = true;
        }
        // Get a proxy on the server cache manager
        try {
            // The proxy is created with notification support (last argument true). Without it, the
            // add/removeNotificationListener calls below would not be available on the proxy.
            serverCacheManager =(ServerCacheManagerMBean)MBeanServerInvocationHandler
                .newProxyInstance(wrappedConnection,
                                  serverCacheManagerON,
                                  ServerCacheManagerMBean.class,
                                  true);
        } catch (Exception e) {
            logger.logp(Level.FINE,
                LOG_CLASS,
                "synchronize",
                "unable to get a proxy on the cache manager",
                e);
            throw new IOException("unable to get a proxy on the cache manager");
        }
        clientCacheManager.setProxy(serverCacheManager);
        clientCacheManager.setServerStatus(ClientCacheManagerMBean.SYNCHRONIZING);
        // Any registration left by an earlier synchronize call is dropped first, so this object
        // stays registered once. Otherwise repeated calls could deliver each change notification
        // more than once. Failures are ignored because on a first call there is nothing to remove.
        try {
            // Try to remove self from notification listener
            serverCacheManager.removeNotificationListener(this);
        } catch (Exception e) {
            // Just ignore any error at this stage
        }
        // Register for receiving change from the server cache manager
        // before synchronization so that MBeans registrations
        // happening during synchronization are received
        try {
            // A null filter and null handback subscribe to every notification of the server cache
            // manager. handleNotification then sorts them by type and by source.
            serverCacheManager.addNotificationListener(this, null, null);
        } catch (Exception e) {
            logger.logp(Level.FINE,
                LOG_CLASS,
                "synchronize",
                "unable to register for change notifications",
                e);
            if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                throw new IOException(
                    "unable to register for change notifications");
            }
        }
        logger.logp(Level.FINE, LOG_CLASS, "synchronize", "start synchronization with server");
        // Call the synchronize operation
        long synchroStartMillis = System.currentTimeMillis();
        // Names are taken from the local cache limited by the filter patterns, so the server is
        // told only about MBeans this client already holds. The client cache manager is excluded.
        ObjectName[] cachedNames = (ObjectName[])getCachedMBeanNames()
            .toArray(new ObjectName[0]);
        // The array is parallel to cachedNames: mbeanTimestamps[i] belongs to cachedNames[i]. Its
        // order must not change before the syncWithTimestamps call.
        long[] mbeanTimestamps = new long[cachedNames.length];
        for (int i=0; i < cachedNames.length; i++) {
            // Find the respective proxy for the cached MBean
            final ClientCachedMBeanProxy p = (ClientCachedMBeanProxy)
                objectNameToClientCachedMBeanProxy.get(cachedNames[i]);
            // Long.MIN_VALUE is the lowest possible timestamp, so any server-side refresh time is
            // newer than it. Without a proxy, the MBean is therefore treated as never refreshed.
            if (p == null) {
                // No proxy for this MBean, use default value
                mbeanTimestamps[i] = Long.MIN_VALUE;
            } else {
                // Find max of lastRefresh in attributes
                Date d = p.getLastRefresh(null);
                // getLastRefresh(null) returns a Date or null. A date 1500 ms after the epoch
                // becomes 1500L here, and null becomes Long.MIN_VALUE.
                if (d == null)
                    // Always refresh if we don't have any known timestamp
                    mbeanTimestamps[i] = Long.MIN_VALUE;
                else
                    // Extract the timestamp as a long 
                    mbeanTimestamps[i] = d.getTime();
            }
        }
        ObjectInstance[] mbeans = null;

        // useOldSync is set only when the environment contains the
        // "synchronize.without.timestamps" key. It forces the plain synchronize call, which sends
        // names only.
        if (!useOldSync) {
            // Any exception from syncWithTimestamps, not just a missing operation, leads to a
            // second attempt with synchronize. An exception from that second call propagates to
            // the caller.
            try {
                mbeans = serverCacheManager.syncWithTimestamps(cachedNames,
                                                        mbeanTimestamps);
            } catch (Exception e) {
                // OK, maybe a connection to an old server, fall back on old call
                logger.log(java.util.logging.Level.FINER, "Cannot use syncWithTimestamps - falling back on older sync", e);
                mbeans = serverCacheManager.synchronize(cachedNames);
            }
        } else {
            logger.log(java.util.logging.Level.FINER, "Forced use of old synchronize call");
            mbeans = serverCacheManager.synchronize(cachedNames);
        }
        // If we are connecting for the first time, activate the server
        // task pool after synchronization
        if (firstActivation)
            serverCacheManager.activateTaskPool();
        // Status goes SYNCHRONIZING → ONLINE only after the server call and the optional task pool
        // activation succeed. If either throws, the status stays SYNCHRONIZING. getAttribute
        // refuses remote reads only when the status is "OFFLINE", so remote reads are still
        // allowed during synchronization.
        clientCacheManager.setServerStatus(ClientCacheManagerMBean.ONLINE);
        clientCacheManager.setConnectionEstablishedDate(new Date());
        long duration = System.currentTimeMillis() - synchroStartMillis;
        synchronizeGauge.addSample(duration);
        logger.logp(Level.FINE,
            LOG_CLASS,
            "synchronize",
            "synchronization is done, we will register " + mbeans.length +
                " new mbeans" + ", sync done in " + duration + " ms");
    }

    /**
     * Drops cached MBeans after the connection is lost or closed. With clearCache true every name
     * from getCachedMBeanNames is removed. Otherwise a name is removed only when its
     * "MBEAN_POLICY" entry has onConnectionLoss equal to "unregister". MBeans with no such policy
     * stay cached.
     */
    void unsynchronize(boolean clearCache) {
        Set unregisterNames;
        if (clearCache) {
            // On graceful shutdown we unregister all cached MBeans
            unregisterNames = getCachedMBeanNames();
        } else {
            // Otherwise unregister only appropriate MBeans according
            // to their policies
            Set mbeanNames = getCachedMBeanNames();
            // Collects the names first and removes them in a second loop, so the cache is never
            // modified while the name set is being walked.
            unregisterNames = new HashSet(mbeanNames.size());
            Iterator i = mbeanNames.iterator();
            while (i.hasNext()) {
                ObjectName mbeanName = (ObjectName)i.next();
                try {
                    Map attrCachingPolicies =
                        clientCacheManager.getAttributeCachingPolicies(mbeanName);

                    AttributeCachingPolicy mbeanPolicy =
                        (AttributeCachingPolicy)
                        attrCachingPolicies.get(AttributeCachingPolicy.ATTRIBUTE_MBEAN_POLICY);
                    // The string comparison is case-sensitive, and the constant is on the left so
                    // that a null onConnectionLoss simply does not match.
                    if (mbeanPolicy != null &&
                        AttributeCachingPolicy.ON_CONNECTION_LOSS_UNREGISTER.equals(
                            mbeanPolicy.getOnConnectionLoss()))
                        unregisterNames.add(mbeanName);
                } catch (InstanceNotFoundException e) {
                    // An MBean that disappears between the name query and the policy lookup is
                    // skipped, not treated as an error.
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(Level.FINER,
                                   "Skipping unregistration of " + mbeanName +
                                   " upon disconnnection as MBean has " +
                                   "already been unregistered.");
                    }
                }
            }
        }
        // Each removal is attempted on its own; a failure is logged and the loop continues, so one
        // bad MBean does not keep the others cached.
        Iterator i = unregisterNames.iterator();
        while (i.hasNext()) {
            ObjectName cachedMBeanName = (ObjectName)i.next();
            try {
                removeMBean(cachedMBeanName);
            } catch (Exception e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,
                               "Failed to unregister " + cachedMBeanName +
                               " upon disconnection.",
                              e);
                }
            }
        }
        // Cleared last. From here on, setAttribute, invoke, createMBean and unregisterMBean throw
        // IOException until synchronize supplies a new connection.
        wrappedConnection = null;
    }

    /**
     * Returns the union of the names matching every filter pattern; the HashSet merges overlaps,
     * so an MBean matched by two patterns appears once. With no patterns configured, every name in
     * the local MBeanServer is returned.
     */
    private Set getCachedMBeanNames() {
        Set mbeans = new HashSet();
        if (queryFilterPatterns != null) {
            for (int i = 0; i < queryFilterPatterns.length; i++) {
                mbeans.addAll(cache.queryNames(queryFilterPatterns[i], null));
            }
        } else {
            mbeans.addAll(cache.queryNames(null, null));
        }
        // Remove client cache manager from the set
        // as it will not be in the synchronized list
        // returned by the server
        mbeans.remove(clientCacheManagerON);
        // nor is the local MBeanServer's own delegate, which cannot be unregistered
        mbeans.remove(MBeanServerDelegate.DELEGATE_NAME);
        // The client cache manager has just been removed from the set because the server never
        // lists it, so it is never sent for synchronization or removed as a cached MBean.
        return (mbeans);
    }

    /**
     * Clean up method that removes this object as notification listener
     * of the server cache manager (if any), and removes the cached MBeans
     * and the client cache manager from the local MBeanServer (the cache).
     */
    public void cleanUp() {
        // Remove self as notification listener on server cache manager
        try {
            if (serverCacheManager != null)
                serverCacheManager.removeNotificationListener(this);
        } catch (Exception ex) {
            logger.logp(Level.FINE, LOG_CLASS,
                        "cleanUp", "unable to remove notification listener", ex);
        }
        // Remove local proxies
        Set mbeans = getCachedMBeanNames();
        Iterator i = mbeans.iterator();
        while (i.hasNext()) {
            removeMBean((ObjectName)i.next());
        }
        // Remove client cache manager
        try {
            cache.unregisterMBean(clientCacheManagerON);
        } catch (Exception ex) {
            logger.logp(Level.FINE, LOG_CLASS,
                        "cleanUp", "unable to unregister client cache manager from cache",
                        ex);
        }
    }

    /**
     * this method sends a createMBean request to the remote
     * MBeanServerConnection to instantiate the ServerCacheManager
     * implementation, falling back on the compatibility mode if the
     * request fails with a ReflectionException.
     * @exception IOException if unable to send the createMBean request
     */
    private void createServerCacheManager()
        throws IOException {
        // Creates the server cache manager with the seven-argument constructor. The signature
        // array must list the type of each entry in params, in the same order.
        try {
            // Create the server cache manager
            logger.logp(Level.FINEST, LOG_CLASS,
                        "createServerCacheManager","create and register cache manager on the remote server");
            ObjectName cacheManagerLoaderON =
                new ObjectName("com.sun.cacao:type=ClassLoader,instance=" +
                               "\"com.sun.cacao.cached_connector\"");
            // When the remote server has the named class loader MBean, the class is loaded through
            // it. Otherwise the remote server resolves the class through its default loader
            // repository.
            if (wrappedConnection.isRegistered(cacheManagerLoaderON)) {
                wrappedConnection.createMBean(
                    ServerCacheManager.class.getName(),
                    serverCacheManagerON,
                    cacheManagerLoaderON,
                    new Object[] { taskPoolSize,
                                   queryFilterPatterns,
                                   objectMarshallerImpl,
                                   objectMarshallerClassLoaderObjectName,
                                   serverPersistenceToolkitFactory,
                                   serverPersistenceToolkitClassLoaderObjectName,
                                   connectionID},
                    new String[] { Integer.class.getName(),
                                   ObjectName[].class.getName(),
                                   String.class.getName(),
                                   ObjectName.class.getName(),
                                   String.class.getName(),
                                   ObjectName.class.getName(),
                                   String.class.getName()});
            } else {
                wrappedConnection.createMBean(
                    ServerCacheManager.class.getName(),
                    serverCacheManagerON,
                    new Object[] { taskPoolSize,
                                   queryFilterPatterns,
                                   objectMarshallerImpl,
                                   objectMarshallerClassLoaderObjectName,
                                   serverPersistenceToolkitFactory,
                                   serverPersistenceToolkitClassLoaderObjectName,
                                   connectionID},
                    new String[] { Integer.class.getName(),
                                   ObjectName[].class.getName(),
                                   String.class.getName(),
                                   ObjectName.class.getName(),
                                   String.class.getName(),
                                   ObjectName.class.getName(),
                                   String.class.getName()});
            }

        } catch (Exception e) {
            // Only a ReflectionException, such as a constructor that does not match, triggers the
            // compatibility attempt. Other failures are rethrown as IOException, and an
            // IOException keeps its original instance.
            if (!(e instanceof ReflectionException)) {
                logger.logp(Level.WARNING,
                            LOG_CLASS,
                            "createServerCacheManager",
                            "unable to create the cache manager on the remote server", e);
                if (e instanceof IOException) {
                    throw (IOException)e;
                } else {
                    throw new IOException(
                        "unable to create the cache manager on the remote server");
                }
            } else {
                logger.info("Not able to create the CachedMBeanServer : trying compatibility mode for " +
                      serverCacheManagerON);
                createOldServerCacheManager();
            }
        }
    }

    /**
     * Compatibility form of server cache manager creation. The constructor takes an extra Integer,
     * passed as null, right after taskPoolSize, for eight arguments in all. Any failure here is
     * final and surfaces as IOException.
     */
    private void createOldServerCacheManager() throws IOException {
        try {
            // Create the server cache manager
            logger.logp(Level.FINEST, LOG_CLASS,
                        "createOldServerCacheManager",
                        "create and register cache manager (compatibility mode) on the remote server");
            ObjectName cacheManagerLoaderON =
                new ObjectName("com.sun.cacao:type=ClassLoader,instance=" +
                               "\"com.sun.cacao.cached_connector\"");
            if (wrappedConnection.isRegistered(cacheManagerLoaderON)) {
                // Params and signature have eight entries each. The added null sits in second
                // place with the type Integer; the remaining entries are shifted by one compared
                // with createServerCacheManager.
                wrappedConnection.createMBean(
                    ServerCacheManager.class.getName(),
                    serverCacheManagerON,
                    cacheManagerLoaderON,
                    new Object[] { taskPoolSize,
                                   null,
                                   queryFilterPatterns,
                                   objectMarshallerImpl,
                                   objectMarshallerClassLoaderObjectName,
                                   serverPersistenceToolkitFactory,
                                   serverPersistenceToolkitClassLoaderObjectName,
                                   connectionID},
                    new String[] { Integer.class.getName(),
                                   Integer.class.getName(),
                                   ObjectName[].class.getName(),
                                   String.class.getName(),
                                   ObjectName.class.getName(),
                                   String.class.getName(),
                                   ObjectName.class.getName(),
                                   String.class.getName()});
            } else {
                wrappedConnection.createMBean(
                    ServerCacheManager.class.getName(),
                    serverCacheManagerON,
                    new Object[] { taskPoolSize,
                                   null,
                                   queryFilterPatterns,
                                   objectMarshallerImpl,
                                   objectMarshallerClassLoaderObjectName,
                                   serverPersistenceToolkitFactory,
                                   serverPersistenceToolkitClassLoaderObjectName,
                                   connectionID},
                    new String[] { Integer.class.getName(),
                                   Integer.class.getName(),
                                   ObjectName[].class.getName(),
                                   String.class.getName(),
                                   ObjectName.class.getName(),
                                   String.class.getName(),
                                   ObjectName.class.getName(),
                                   String.class.getName()});
            }

        } catch (Exception e) {
            logger.logp(Level.WARNING,
                        LOG_CLASS,
                        "createOldServerCacheManager",
                        "unable to create the cache manager (compatibility mode) on the remote server", e);
            if (e instanceof IOException) {
                throw (IOException)e;
            } else {
                throw new IOException(
                    "unable to create the cache manager (compatibility mode) on the remote server");
            }
        }
    }

    /**
     * Method used internally to read the configuration from the env
     * parameter passed to the constructor of this class, and to create the
     * ObjectMarshaller and CachePersistenceToolkit to use.
     * The ObjectMarshaller is created when both
     * com.sun.cacao.cached.marshaller.implementation and
     * com.sun.cacao.cached.marshaller.classloader are set.
     * The CachePersistenceToolkit is created when both
     * com.sun.cacao.cached.client.persistence.factory and
     * com.sun.cacao.cached.client.persistence.classloader are set.
     * @param env Map for getting the pre-configured or property parameters
     */
    private void initConfiguration(Map env) {
        // First check for non connector parameters
        if (env != null) {
            // Check only external marker value (given for test and debugging)
            if (env.containsKey(CachedConnectorConfiguration.USE_SYNCHRONIZE_WITHOUT_TIMESTAMPS))
                useOldSync = true;

            // A value of the wrong type is logged and ignored. A missing key sets null, which
            // means no filtering. The same applies to the other keys read with env.get below.
            try {
               queryFilterPatterns = (ObjectName[])env.get(CachedConnectorConfiguration.FILTER_PATTERNS);
            } catch (ClassCastException e) {
              logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}",
                new Object[] {CachedConnectorConfiguration.FILTER_PATTERNS,
                ObjectName[].class.getName()}); // NOI18N
            }
            // An invalid ObjectName string keeps the default server cache manager name set in the
            // constructor.
            if (env.containsKey(CachedConnectorConfiguration.SERVER_CACHE_MANAGER_OBJECTNAME_STRING)) {
                try {
                    serverCacheManagerON = new ObjectName((String)env.get(CachedConnectorConfiguration.SERVER_CACHE_MANAGER_OBJECTNAME_STRING));
                } catch (Exception e) {
                    logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                        "initConfiguration",
                        "error getting server cache manager ObjectName from environment, using default}", // NOI18N
                        e);
                }
            }
            // A missing key sets serverHostName to null. Only a value of the wrong type keeps the
            // "localhost" default.
            try {
                serverHostName = (String)env.get(CachedConnectorConfiguration.SERVER_HOST_NAME);
            } catch (ClassCastException e) {
              logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}",
                new Object[] {CachedConnectorConfiguration.SERVER_HOST_NAME,
                String.class.getName()}); // NOI18N
            }
            try {
                connectionID = (String)env.get(CachedConnectorConfiguration.CONNECTION_ID);
            } catch (ClassCastException e) {
              logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}",
                new Object[] {CachedConnectorConfiguration.CONNECTION_ID,
                String.class.getName()}); // NOI18N
            }
            // Check for special connector parameters
            Map specialEnv = null;
            try {
                specialEnv = (Map)env.get(CachedConnectorConfiguration.CACHED_CONNECTOR);
            } catch (ClassCastException e) {
              logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                "initConfiguration",
                "unable to get value for key {0}, value must be of type {1}",
                new Object[] {CachedConnectorConfiguration.CACHED_CONNECTOR,
                Map.class.getName()}); // NOI18N
            }
            if (specialEnv != null) {
                try {
                    // The value is parsed from its toString(), so both the Integer 8 and the
                    // String "8" give 8. An unparseable value is logged and taskPoolSize stays
                    // null.
                    Object value = specialEnv.get(CachedConnectorConfiguration.TASK_POOL_SIZE);
                    if (value != null) taskPoolSize = new Integer(value.toString());
                } catch (NumberFormatException e) {
                    logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                        "initConfiguration",
                        "unable to get value for key {0}, value must be parseable Integer", // NOI18N
                        new Object[] {CachedConnectorConfiguration.TASK_POOL_SIZE}); // NOI18N
                }
                try {
                    objectMarshallerImpl = (String)specialEnv.get(CachedConnectorConfiguration.OBJECT_MARSHALLER_IMPLEMENTATION);
                } catch (ClassCastException e) {
                  logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                    "initConfiguration",
                    "unable to get value for key {0}, value must be of type {1}",
                    new Object[] {CachedConnectorConfiguration.OBJECT_MARSHALLER_IMPLEMENTATION,
                    String.class.getName()}); // NOI18N
                }
                try {
                    objectMarshallerClassLoader = (ClassLoader)specialEnv.get(CachedConnectorConfiguration.OBJECT_MARSHALLER_CLASSLOADER);
                } catch (ClassCastException e) {
                  logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                    "initConfiguration",
                    "unable to get value for key {0}, value must be of type {1}",
                    new Object[] {CachedConnectorConfiguration.OBJECT_MARSHALLER_CLASSLOADER,
                    ClassLoader.class.getName()}); // NOI18N
                }
                try {
                    objectMarshallerClassLoaderObjectName = (ObjectName)specialEnv.get(CachedConnectorConfiguration.OBJECT_MARSHALLER_CLASSLOADER_OBJECTNAME);
                } catch (ClassCastException e) {
                    logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                        "initConfiguration",
                        "unable to get value for key {0}, value must be of type {1}", // NOI18N
                        new Object[] {CachedConnectorConfiguration.OBJECT_MARSHALLER_CLASSLOADER_OBJECTNAME, // NOI18N
                                      ObjectName.class.getName()});
                }
                try {
                    clientPersistenceToolkitFactory = (String)specialEnv.get(CachedConnectorConfiguration.CLIENT_PERSISTENCE_TOOLKIT_FACTORY);
                } catch (ClassCastException e) {
                  logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                    "initConfiguration",
                    "unable to get value for key {0}, value must be of type {1}",
                    new Object[] {CachedConnectorConfiguration.CLIENT_PERSISTENCE_TOOLKIT_FACTORY,
                    String.class.getName()}); // NOI18N
                }
                try {
                    serverPersistenceToolkitFactory = (String)specialEnv.get(CachedConnectorConfiguration.SERVER_PERSISTENCE_TOOLKIT_FACTORY);
                } catch (ClassCastException e) {
                  logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                    "initConfiguration",
                    "unable to get value for key {0}, value must be of type {1}",
                    new Object[] {CachedConnectorConfiguration.SERVER_PERSISTENCE_TOOLKIT_FACTORY,
                    String.class.getName()}); // NOI18N
                }
                try {
                    clientPersistenceToolkitClassLoader = (ClassLoader)specialEnv.get(CachedConnectorConfiguration.CLIENT_PERSISTENCE_TOOLKIT_CLASSLOADER);
                } catch (ClassCastException e) {
                  logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                    "initConfiguration",
                    "unable to get value for key {0}, value must be of type {1}",
                    new Object[] {CachedConnectorConfiguration.CLIENT_PERSISTENCE_TOOLKIT_CLASSLOADER,
                    ClassLoader.class.getName()}); // NOI18N
                }
                try {
                    serverPersistenceToolkitClassLoaderObjectName = (ObjectName)specialEnv.get(CachedConnectorConfiguration.SERVER_PERSISTENCE_TOOLKIT_CLASSLOADER_OBJECTNAME);
                } catch (ClassCastException e) {
                    logger.logp(java.util.logging.Level.FINE, LOG_CLASS,
                        "initConfiguration",
                        "unable to get value for key {0}, value must be of type {1}", // NOI18N
                        new Object[] {CachedConnectorConfiguration.SERVER_PERSISTENCE_TOOLKIT_CLASSLOADER_OBJECTNAME,
                        ObjectName.class.getName()});
                }
            }
        }
        // If no marshaller yet, try to create one
        if (objectMarshaller == null && objectMarshallerImpl != null &&
            objectMarshallerClassLoader != null) {
            // The marshaller is built only when both the implementation name and its class loader
            // are present. Otherwise objectMarshaller stays null, and notifications are expected
            // to carry plain objects.
            try {
                ClassLoader currentClassLoader = Thread.currentThread()
                    .getContextClassLoader();
                Thread.currentThread()
                    .setContextClassLoader(objectMarshallerClassLoader);
                // The context class loader is switched for loading, initializing and constructing
                // the class, then restored on the success path.
                Class objectMarshallerClass = Class.forName(objectMarshallerImpl,
                                                            true, objectMarshallerClassLoader);
                // The implementation must have a public constructor taking an MBeanServer; it
                // receives the local cache. This is why initConfiguration runs after the cache is
                // created.
                Constructor c = objectMarshallerClass.getConstructor(
                                    MBeanServer.class);
                objectMarshaller = (ObjectMarshaller)c.newInstance(cache);
                Thread.currentThread().setContextClassLoader(currentClassLoader);

            } catch (Exception e) {
                logger.logp(Level.WARNING, LOG_CLASS, "initConfiguration",
                            "unable to create object marshaller for serialization", e);
                // Any failure aborts construction of this connection with an unchecked exception.
                throw new RuntimeException("unable to create object marshaller " +
                                           "for serialization", e);
            }
        }
        // If no persistence toolkit yet, try to create one
        if (persistenceToolkit == null &&
            clientPersistenceToolkitFactory != null &&
            clientPersistenceToolkitClassLoader != null) {
            try {
                ClassLoader currentClassLoader = Thread.currentThread()
                    .getContextClassLoader();
                Thread.currentThread()
                    .setContextClassLoader(clientPersistenceToolkitClassLoader);
                Class persistenceToolkitFactoryClass =
                    Class.forName(clientPersistenceToolkitFactory,
                                  true, clientPersistenceToolkitClassLoader);
                // The factory must expose a public static no-argument getInstance. It is invoked
                // without a target object, and the result must be a CachePersistenceToolkit.
                Method m =
                    persistenceToolkitFactoryClass.getMethod("getInstance",
                                                             null);
                persistenceToolkit =(CachePersistenceToolkit)m.invoke(null, null);
                Thread.currentThread().setContextClassLoader(currentClassLoader);

            } catch (Exception e) {
                logger.logp(Level.WARNING, LOG_CLASS, "initConfiguration",
                            "unable to create persistence toolkit", e);
                throw new RuntimeException("unable to create persistence toolkit",
                                           e);
            }
        }

    }

    /**
     * Method used for loading cached MBeans from persistence when starting
     * the client cache
     */
    private void loadCachedMBeans() {
        logger.logp(Level.FINEST, LOG_CLASS,
                    "loadCachedMBeans",
                    "loading cached MBeans of Host \"{0}\" from persistence",
                    serverHostName);
        // Persisted rows are one attribute each. They are grouped here by ObjectName into
        // CachedMBean objects before any MBean is registered.
        Map cachedMBeans = new HashMap();
        try {
            Map keyValues = new HashMap();
            // Only records stored under this connectionID are loaded, matching the key used when
            // CachedMBeanTypeDataObject is stored in addMBean.
            keyValues.put("connectionID", this.connectionID);
            // Load cached attributes
            Set cachedAttrDOs = persistenceToolkit.loadCachedAttributes(keyValues);
            Iterator i = cachedAttrDOs.iterator();
            while (i.hasNext()) {
                CachedAttributeDataObject dataObject = (CachedAttributeDataObject)i.next();
                CachedAttribute cachedAttr = new CachedAttribute();
                // Persisted attributes are marked initialized, so they are served as cached values
                // rather than reported as not initialized.
                cachedAttr.setInitialized(true);
                if (dataObject.getLastRefresh() != null) {
                    cachedAttr.setLastRefresh(new Date(dataObject.getLastRefresh().getTime()));
                }
                cachedAttr.setName(dataObject.getAttribute());
                cachedAttr.setException(dataObject.getException());
                cachedAttr.setType(dataObject.getType());
                cachedAttr.setValue(dataObject.getValue());
                cachedAttr.setHandback(dataObject.getHandback());
                // One of the attribute found during loading, add it in the
                // cached Map or create one if a previous attribute has not yet
                // been found
                if (cachedMBeans.containsKey(dataObject.getObjectName())) {
                    // A second row for the same attribute replaces the first (later row wins). The
                    // duplicate is only logged.
                    CachedMBean cachedMBean = (CachedMBean)cachedMBeans.get(dataObject.getObjectName());
                    if (cachedMBean.getCachedAttributes()
                        .containsKey(dataObject.getAttribute())) {
                        logger.log(Level.FINE,
                                   "Database contains a duplicate attribute "
                                   + "{0} for {1}",
                                   new Object[]
                                       {dataObject.getAttribute(), dataObject.getObjectName()});
                    }
                    cachedMBean.getCachedAttributes().put(cachedAttr.getName(), cachedAttr);
                } else {
                    CachedMBean cachedMBean = new CachedMBean();
                    cachedMBean.setObjectName(dataObject.getObjectName());
                    cachedMBean.setClassName(dataObject.getClassName());
                    Map cachedAttrs = new HashMap();
                    cachedAttrs.put(cachedAttr.getName(), cachedAttr);
                    cachedMBean.setCachedAttributes(cachedAttrs);
                    cachedMBeans.put(cachedMBean.getObjectName(), cachedMBean);
                }
            }
            // Load cached MBean types
            Set cachedMBeanTypeDOs = persistenceToolkit.loadCachedMBeanTypes(keyValues);
            Map cachedMBeanTypes = new HashMap();
            Iterator mbeanTypeIterator = cachedMBeanTypeDOs.iterator();
            while (mbeanTypeIterator.hasNext()) {
                CachedMBeanTypeDataObject dataObject = (CachedMBeanTypeDataObject)mbeanTypeIterator
                    .next();
                // Types are indexed by class name; if several rows share a class name, the last
                // one read wins.
                CachedMBeanType type = dataObject.getMBeanType();

                // Index the type by MBean class name
                cachedMBeanTypes.put(type.getClassName(), type);
            }
            Iterator nameIterator = cachedMBeans.keySet().iterator();
            // Now, populate the local MBean using the logged information
            while (nameIterator.hasNext()) {
                // Loading can overlap with registration notifications. Names already registered
                // are skipped so fresher server data is not overwritten.
                ObjectName name = (ObjectName)nameIterator.next();
                // Test if the cached MBean has not been created from
                // notifications (the registration notifications may be
                // received after we load cached MBeans)
                if (!cache.isRegistered(name)) {
                    // Rebuild the CachedMBean state
                    CachedMBean cachedMBean = (CachedMBean)cachedMBeans.get(name);
                    CachedMBeanType cachedMBeanType = (CachedMBeanType)cachedMBeanTypes
                        .get(cachedMBean.getClassName());
                    // Set attributes referenced in the type but not in the
                    // MBean as attribute not initialized in the MBean
                    Map cachedAttrPolicies = cachedMBeanType != null ?
                        cachedMBeanType.getAttributeCachingPolicies() : new HashMap();
                    // Every attribute named by the type's caching policies (none when the type
                    // was never stored) gets an entry. Those without a persisted value carry an
                    // AttributeNotInitializedException, so reading them reports not initialized
                    // rather than missing.
                    Iterator j = cachedAttrPolicies.keySet().iterator();
                    while (j.hasNext()) {
                        String attrName = (String)j.next();
                        if (!cachedMBean.getCachedAttributes()
                            .containsKey(attrName)) {
                            // Initialize attribute
                            CachedAttribute cachedAttr = new CachedAttribute();
                            cachedAttr.setName(attrName);
                            // Create a new exception for correct stack trace
                            cachedAttr
                                .setException(new AttributeNotInitializedException(attrName));
                            cachedMBean.getCachedAttributes().put(attrName, cachedAttr);
                        }
                    }
                    long start = System.currentTimeMillis();
                    // persist is false because this data was just read from the store.
                    addMBean(cachedMBean, cachedMBeanType, false);
                    long duration = System.currentTimeMillis() - start;

                    addMBeanFromPersistenceGauge.addSample(duration);
                }
            }
        } catch (Exception exception) {
            // Any failure stops loading the remaining MBeans. It is logged at INFO only, and the
            // constructor still completes.
            logger.logp(Level.INFO, LOG_CLASS, "loadCachedMBeans",
                        "error loading cache MBeans for Host \"" + serverHostName +
                        "\" from persistence",
                        exception);
        }
    }

    /**
     * Measures the duration of an operation and logs it.
     */
    private static class Measure {
        /**
         * Logger used for logging messages.
         */
        private static Logger   logger = Logger.getLogger(Measure.class
            .getPackage().getName());

        /**
         * Log message.
         */
        private String    message;

        /**
         * Log message arguments.
         */
        private Object[]  args;

        /**
         * Start time (in milliseconds).
         */
        private long      startTime;

        /**
         * Measured operation level.
         */
        private Level     level;

        /**
         * Build a measure object.
         *
         * @param  message  The log message.
         * @param  args     The log message arguements.
         */
        public Measure(String message, Object[] args) {
            // All measures log at FINER.
            this.level = Level.FINER;
            this.message = message;
            this.args = args;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Called when the operation is done to measure the time consumed.
         */
        public void done() {
            long endTime = System.currentTimeMillis();

            // The elapsed time is computed on every call, but the message is built and logged only
            // when FINER is enabled for this package's logger. The args fill the {0} and {1}
            // placeholders of the message.
            if (logger.isLoggable(level)) {
                logger.log(level, message + " took " + (endTime -
                           startTime) + " ms", args);
            }
        }
    }
}
