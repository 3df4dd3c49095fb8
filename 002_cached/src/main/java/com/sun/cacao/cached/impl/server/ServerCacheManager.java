/*
 * Keeps a private MBeanServer of ServerCachedMBeanProxy wrappers that mirrors the MBeans of a host
 * MBeanServer, and broadcasts JMX notifications so that remote clients can keep their own copy in
 * step with it. On registration, preRegister builds the optional marshaller and persistence
 * toolkit, listens to the host's delegate, and hands each existing MBean that matches the filter
 * patterns to addMBean; later registration and unregistration notifications drive addMBean and
 * removeMBean. A CachedMBeanType is built once per implementation class from its MBeanInfo plus
 * caching policies merged from package.cache.xml and class-named .cache.xml resources.
 * syncWithTimestamps replays the registrations, removals and attribute values a client lacks, and
 * postDeregister removes every cached MBean and stops the task pool and the timer.
 */
package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedConnectorConfiguration;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.cached.CachedMBeanType;
import com.sun.cacao.cached.ObjectMarshaller;
import com.sun.cacao.cached.impl.CachingPoliciesHandler;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerCacheManager extends NotificationBroadcasterSupport implements ServerCacheManagerMBean, NotificationListener {
   
    /**
     * Named after the package rather than the class, so every class in the package that asks for a
     * logger by that package name shares its level and handlers.
     */
    private static Logger logger = Logger.getLogger (ServerCacheManager.class.getPackage().getName());

    /**
     * Passed as the source class to every logp call, so log records name this class even when the
     * message concerns another method's work.
     */
    private static final String LOG_CLASS = ServerCacheManager.class.getName();

    /**
     * Each new instance overwrites this in init, so with several managers it refers to the cache
     * of the one constructed last, and it is null until the first constructor runs.
     */
    private static MBeanServer staticCache;
    
    //MBeanServer hosting the cached mbeans. we use an MBeanServer instead of a HashMap in order to be able to use the QueryExp clauses of queryNames
    private MBeanServer cache = MBeanServerFactory.newMBeanServer();
    
    /**
     * Kept in step with the cache: addMBean puts an entry only after the proxy is registered in
     * the cache, and removeMBean drops it only after unregistering. Every lookup method that
     * misses here throws InstanceNotFoundException with the name.
     */
    private Map /*<ObjectName,ServerCachedMBeanProxy>*/ objectNameToServerCachedMBeanProxy = null;
    
    /**
     * Filled by createCachedMBeanType, keyed by the class name it was given, and read by addMBean
     * so that MBeans of the same class share one type object and its policy map.
     */
    private Map /*<String,CachedMBeanType>*/ classNameToCachedMBeanType = null;
    
    /**
     * A value of null records that the search for a class found no policy file, so later lookups
     * for that class return null at once instead of probing the class loader again.
     */
    private Map /*<String , Map*/ classNameToBaseCachingPolicies = null;
    
    /**
     * Resources loadCachingPolicyFile has already handled, keyed by URL, so the same file reached
     * from several class names is normally parsed only once.
     */
    private Set /*<URL>*/ cachingPolicyFiles = null;
    
    /**
     * A validating, non-namespace-aware parser shared by every policy file; it stays null when the
     * factory cannot build one.
     */
    private SAXParser parser = null;
    
    /**
     * Reused for every parse; loadCachingPolicyFile reads its getCachingPolicies result right
     * after each parse call.
     */
    private CachingPoliciesHandler handler = null;
    
    /**
     * Handed to every proxy created in addMBean and cancelled in postDeregister, which ends
     * scheduling for all proxies at once.
     */
    private Timer scheduler = null;
    
    /**
     * Shared by every proxy; created with three threads in init and resized from the constructor
     * argument when one is given.
     */
    private TaskPool taskPool = null;
    
    /**
     * Set in preRegister; used to drop notifications this manager emitted and passed as the caller
     * name to the cachingStartedBy and attributeCachingPoliciesChanged callbacks.
     */
    private ObjectName serverCacheManagerON = null;
    
    /**
     * The host MBeanServer, known only once preRegister has run; addMBean, the callback checks and
     * createCachedMBeanType all read it, so none of them can work before registration.
     */
    private MBeanServer mbeanServer = null;
    
    /**
     * A null array means every MBean is cached; otherwise an MBean is cached when at least one
     * pattern matches its name. preRegister, handleNotification, syncWithTimestamps and
     * postDeregister all apply the same rule.
     */
    private ObjectName[] queryFilterPatterns = null;
    
    /**
     * Passed unchanged to each ServerCachedMBeanProxy.
     */
    private String connectionID;
    
    /**
     * When set, registration and attribute-change notifications carry composite or encoded forms
     * built with it instead of the objects themselves.
     */
    private ObjectMarshaller objectMarshaller = null;
    
    /**
     * Name of a class that must have a public constructor taking an MBeanServer; preRegister
     * instantiates it.
     */
    private String objectMarshallerImpl = null;
    
    /**
     * When set, names the MBean whose class loader, as returned by MBeanServer.getClassLoader,
     * loads the marshaller class; when null, the class is loaded with Class.forName from this
     * class's loader.
     */
    private ObjectName objectMarshallerLoader = null;
    
    /**
     * Obtained in preRegister and handed to every proxy; it stays null when no factory class is
     * configured.
     */
    private CachePersistenceToolkit persistenceToolkit = null;
    
    /**
     * Name of a class whose static no-argument getInstance method returns the
     * CachePersistenceToolkit.
     */
    private String persistenceToolkitFactory = null;
    
    /**
     * Plays the same role for the toolkit factory class as objectMarshallerLoader does for the
     * marshaller.
     */
    private ObjectName persistenceToolkitLoader = null;
    
    /**
     * Guards the cache contents, the proxy map and seqNumber in addMBean, removeMBean and
     * syncWithTimestamps, and the copy of the proxy map in getTasksStatus.
     */
    private Object cachedMBeanInstanceLock = new Object();
    
    /**
     * Incremented once for each notification that addMBean, removeMBean, syncWithTimestamps and
     * sendMBeanRegistrationNotification emit; these all run under cachedMBeanInstanceLock, so the
     * numbers they hand out do not collide.
     */
    private long seqNumber = 0;
    
    /**
     * The synchronize counters record what syncWithTimestamps sends: one per registration
     * notification, one per unregistration, one per attribute resent, and one per attribute
     * skipped because the client's timestamp was newer.
     */
    private Counter synchronizeNewNotificationNumber;
    
    private Counter synchronizeDelNotificationNumber;
    
    private Counter synchronizeUpdNotificationNumber;
    
    private Counter synchronizeSavedNotificationNumber;
    
    /**
     * These counters are each bumped by one branch of handleNotification, by the kind of
     * notification received.
     */
    private Counter registrationNotificationNumber;
    
    private Counter unregistrationNotificationNumber;
    
    private Counter attributeChangeNotificationNumber;
    
    private Counter cachedConnectorNotificationNumber;
    
    private Counter otherNotificationNumber;
    
    /**
     * Counts calls to syncWithTimestamps, including those made through synchronize.
     */
    private Counter synchronizeNumber;
    
    /**
     * Counts calls to refreshCachedAttributes; refreshMBeanNumber below counts calls to
     * refreshAllCachedAttributes.
     */
    private Counter refreshMBeanAttributeNumber;
   
    private Counter refreshMBeanNumber;
    
    /**
     * Called first by the constructor so that every collection, the timer, the task pool and the
     * parser exist before any configuration field is stored.
     */
    private void init() {
        
        // Makes this cache reachable through getCachedMBeanServer without a reference to the
        // manager.
        staticCache = this.cache;
        
        objectNameToServerCachedMBeanProxy = new HashMap();
        
        cachingPolicyFiles = new HashSet();
        
        classNameToCachedMBeanType = new HashMap();
        
        classNameToBaseCachingPolicies = new HashMap();
        
        scheduler = new Timer();
        
        // Default size of three threads; the constructor replaces it only when taskPoolSize is not
        // null.
        taskPool = new TaskPool(3);
        
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With validation on, each policy file is checked against the DTD it declares while being
        // parsed.
        factory.setValidating(true);
        factory.setNamespaceAware(false);
        try {
            parser = factory.newSAXParser();
        } catch (Exception ex) {
            // The failure is only logged at FINE; the constructor goes on and parser is left null.
            logger.log(Level.FINE, "unable to instanciate SAX parser",ex);
        }
        
        handler = new CachingPoliciesHandler();
    }
    
    /** Creates a new instance of ServerCacheManager */
    public ServerCacheManager(Integer taskPoolSize, Integer defaultRefreshInterval, ObjectName[] queryFilterPatterns,String objectMarshallerImpl, ObjectName objectMarshallerLoader,String persistenceToolkitFactory, ObjectName persistenceToolkitLoader, String connectionID) {
        this(taskPoolSize, queryFilterPatterns,objectMarshallerImpl, objectMarshallerLoader,persistenceToolkitFactory, persistenceToolkitLoader, connectionID );
    }
    
    /**
     * Only stores configuration and creates counters; the marshaller and toolkit classes are
     * loaded later in preRegister because their loaders are MBeans of the host server, which is
     * not known yet.
     */
    public ServerCacheManager(Integer taskPoolSize, ObjectName[] queryFilterPatterns, String objectMarshallerImpl, ObjectName objectMarshallerLoader,String persistenceToolkitFactory, ObjectName persistenceToolkitLoader, String connectionID) {
        this.init();
        
        this.queryFilterPatterns = queryFilterPatterns;
        
        this.connectionID = connectionID;
       
        this.objectMarshallerImpl = objectMarshallerImpl;
        
        this.objectMarshallerLoader = objectMarshallerLoader;
        
        this.persistenceToolkitFactory = persistenceToolkitFactory;
        
        this.persistenceToolkitLoader = persistenceToolkitLoader;
       
        // A null size keeps the default of three threads set in init.
        if (taskPoolSize != null) {
            this.taskPool.setPoolSize(taskPoolSize.intValue());
        }
        
        // Counter names are prefixed cached.server. so they can be told apart in the shared
        // Statistics instance.
        Statistics ins = Statistics.getInstance();
        registrationNotificationNumber = ins.createCounter("cached.server.registrationNotification", false);
        unregistrationNotificationNumber = ins.createCounter("cached.server.unregistrationNotification", false);
        attributeChangeNotificationNumber = ins.createCounter("cached.server.attributeChangeNotification", false);
        cachedConnectorNotificationNumber = ins.createCounter("cached.server.cachedConnectorNotification", false);
        otherNotificationNumber = ins.createCounter("cached.server.otherNotification", false);
        synchronizeNumber = ins.createCounter("cached.server.synchronize", false);
        synchronizeNewNotificationNumber = ins.createCounter("cached.server.synchronizeCreationNotification", false);
        synchronizeDelNotificationNumber = ins.createCounter("cached.server.synchronizeDeletionNotification", false);
        synchronizeUpdNotificationNumber = ins.createCounter("cached.server.synchronizeUpdateNotification", false);
        synchronizeSavedNotificationNumber = ins.createCounter("cached.server.synchronizeSavedNotification", false);
        refreshMBeanAttributeNumber = ins.createCounter("cached.server.refreshMBeanAttributes",false);
        refreshMBeanNumber = ins.createCounter("cached.server.refreshAllMBeanAttributes",false);
    }
   
    /**
     * Returns the cache of the most recently constructed manager, or null if no manager has been
     * constructed yet.
     */
    public static MBeanServer getCachedMBeanServer() {
        return staticCache;
    }
    
    /**
     * Reads the proxy map without taking cachedMBeanInstanceLock; a name that is not cached, for
     * example one removed after an unregistration notification, raises InstanceNotFoundException
     * carrying the name.
     */
    public CachedMBean getCachedMBean(ObjectName objectName) throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)this.objectNameToServerCachedMBeanProxy.get(objectName);
        if (proxy == null) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        return proxy.getCachedMBean();
    }
    
    /**
     * Passing null timestamps makes every attribute of every MBean the client already holds count
     * as out of date, so all of their values are resent.
     */
    public ObjectInstance[] synchronize(ObjectName[] clientCachedMBeans) {
        return this.syncWithTimestamps(clientCachedMBeans, null);
    }
    
    /**
     * Compares the client's names with the cached names matching the filters, using set algebra.
     * With a client holding {A, B} and a cache holding {B, C}: removed becomes {A}, common {B} and
     * added {C}. A gets an unregistered notification, C a registered notification with its type,
     * and B one AttributeChangeNotification per attribute the client may lack. The return value
     * lists the ObjectInstances of every cached MBean matching the filters. The timestamp array,
     * when given, must line up index by index with the names.
     */
    public ObjectInstance[] syncWithTimestamps(ObjectName[] clientCachedMBeans, long[] timeStamps) {
        
        // A timestamp of -1 marks an MBean whose update time the client does not know; it is left
        // out of the map, so every attribute of that MBean is resent.
        Map onToTimestampMap = new HashMap();
        if (timeStamps != null) {
            // Raised before the lock is taken, so a malformed call sends no notifications.
            if (clientCachedMBeans.length != timeStamps.length) {
                throw new IllegalArgumentException ("Timestamp array has different length to ObjectName array");
            }
            //populate map
            for (int i = 0; i < clientCachedMBeans.length; i++) {
                if (timeStamps[i] != -1) {
                    onToTimestampMap.put(clientCachedMBeans[i], new Long(timeStamps[i]));
                }
            }
        }
        
        // Held for the whole computation so that no MBean is added or removed between building the
        // sets and sending notifications, and so seqNumber grows by one per notification without
        // gaps from other threads.
        synchronized(cachedMBeanInstanceLock) {
            
            Set addedMBeans = new HashSet();
            Set removedMBeans = new HashSet();
            Set commonMBeans = new HashSet();
            
            this.synchronizeNumber.incrementValue();
            
            // init available mbeans with the ones passed to the method
            if (clientCachedMBeans != null) {
                // Each client name starts in both sets; the set operations below then trim them
                // down to removed and common names.
                for (int i = 0; i < clientCachedMBeans.length; i++) {
                    removedMBeans.add(clientCachedMBeans[i]);
                    commonMBeans.add(clientCachedMBeans[i]);
                }}
            
            // compute those we should send
            // also added the one already cached
            if (this.queryFilterPatterns != null) {
                // An MBean matched by several patterns is counted once because the result is a
                // set.
                for (int i = 0; i < this.queryFilterPatterns.length; i++) {
                    addedMBeans.addAll(this.cache.queryNames(this.queryFilterPatterns[i],null));
                }}
            
            else {
                // no filters set by the client, get all MBeans
                addedMBeans.addAll(this.cache.queryNames(null, null));
            }
            
            //After this statement, removedMBeans contains the ONs
            //that have been removed since last sync
            removedMBeans.removeAll(addedMBeans);
            
            //This set contains ON that have not been modified since last sync
            commonMBeans.retainAll(addedMBeans);
            
            //Keep unique addedMBeans, mbeans that were not already present
            addedMBeans.removeAll(commonMBeans);
            
            // Uses the same notification type and source as removeMBean, so a client cannot tell a
            // replayed removal from a live one.
            for (Iterator i = removedMBeans.iterator(); i.hasNext();) {
                sendNotification(new MBeanServerNotification("cached.JMX.mbean.unregistered", this, this.seqNumber++, (ObjectName) i.next()));
                synchronizeDelNotificationNumber.incrementValue();
            }
            
            // class names whose type has already been sent
            Set sentType = new HashSet();
            
            // sentType makes only the first MBean of each class carry its CachedMBeanType. For
            // three MBeans of class X, the first notification carries X's type and the other two
            // carry null, on the assumption that the client keeps the type it received first.
            for (Iterator i = addedMBeans.iterator(); i.hasNext();) {
                ObjectName name = (ObjectName) i.next();
                
                String className = null;
                CachedMBean cachedMBean = null;
                
                try {
                    // Any failed lookup skips this MBean without a notification; the cache's own
                    // MBeanServerDelegate has no proxy, so when it is among the names it ends up
                    // here.
                    className = this.cache.getObjectInstance(name).getClassName();
                    cachedMBean = this.getCachedMBean(name);
                } catch (Exception ex) {
                    logger.logp (Level.FINE, LOG_CLASS, "synchronize", 
                                 "unable to retrieve cached MBean for MBean \"" + name.toString() + "\"", ex);
                    continue;
                }
                
                // Stays null when the type for this class was already sent in this call.
                CachedMBeanType cachedMBeanType = null;
                
                if (!sentType.contains(className)) {                    
                    cachedMBeanType = (CachedMBeanType)this.classNameToCachedMBeanType.get(className);
                    sentType.add(className);
                }
                this.sendMBeanRegistrationNotification(cachedMBean,cachedMBeanType);
                this.synchronizeNewNotificationNumber.incrementValue();
                
            }
            
            
            // For MBeans the client already knows, only attribute values are resent; no
            // registration notification is sent for them.
            for (Iterator i = commonMBeans.iterator(); i.hasNext();) {
                
                ObjectName name = (ObjectName) i.next();
                
                CachedMBean cachedMBean = null;
                
                try {
                    cachedMBean = this.getCachedMBean(name);
                    
                } catch (Exception ex) {
                    logger.logp(Level.FINE, LOG_CLASS, "synchronize", 
                                "unable to retrieve cached MBean for MBean \"" + name.toString() + "\"", ex);
                    continue;
                }
                
                // A missing entry, whether no timestamps were given or the client sent -1, leaves
                // lastAttrUpdate at Long.MIN_VALUE, which every refresh time passes.
                Long lastClientAttributeUpdateLong= (Long) onToTimestampMap.get(name);
                
                //assume each client attribute have the same update time
                long lastAttrUpdate = Long.MIN_VALUE;
                if (lastClientAttributeUpdateLong != null) {
                    lastAttrUpdate = lastClientAttributeUpdateLong.longValue();
                }
                
                //iterate thru all attributes
                for (Iterator attrIter = cachedMBean.getCachedAttributes().keySet().iterator(); attrIter.hasNext();) {
                    
                    String attrName = (String) attrIter.next();
                    
                    CachedAttribute cachedAttr = (CachedAttribute) cachedMBean.getCachedAttributes().get(attrName);
                    
                    // An attribute is skipped only when its refresh time is known and strictly
                    // earlier than the client's timestamp. With a client timestamp of 1000, a
                    // refresh at 900 is skipped and counted as saved, a refresh at 1000 is sent,
                    // and an attribute never refreshed is always sent.
                    boolean sendNotif = true;
                    Date refreshDate = cachedAttr.getLastRefresh();
                    if ( refreshDate != null) {
                        long refreshTime = refreshDate.getTime();
                        
                        if ( refreshTime < lastAttrUpdate)
                            sendNotif = false;
                    }
                    
                    if (sendNotif) {
                        // The source is the cached MBean's name rather than this manager, and the
                        // new value is the whole CachedAttribute, refresh date included, rather
                        // than just the attribute value.
                        this.sendNotification(new AttributeChangeNotification(cachedMBean.getObjectName(), 
                                                                              this.seqNumber ++, 
                                                                              new Date().getTime(), 
                                                                              "Attribute \"" + attrName + "\" changed", 
                                                                              attrName, 
                                                                              cachedAttr.getType(),
                                                                              null, // old attr not serialized
                                                                              cachedAttr));
                        this.synchronizeUpdNotificationNumber.incrementValue();
                    }
                    else {
                        this.synchronizeSavedNotificationNumber.incrementValue();
                    }
                    
                }
                
            }
            
            
            //handle mbeans
            Set cachedMBeans = new HashSet();
            
            //compute those we should send
            if (this.queryFilterPatterns != null) {
                // Queried again with queryMBeans to get ObjectInstances; still inside the lock, so
                // the result matches the set used for the notifications above.
                for (int index = 0; index < this.queryFilterPatterns.length; index ++) {
                    cachedMBeans.addAll(this.cache.queryMBeans(this.queryFilterPatterns[index], null));
                }}
            
            else {
                // no filters set by the client, get all MBeans
                cachedMBeans.addAll(this.cache.queryMBeans(null, null));
            }
            
            // With no filter patterns, the result also includes the cache's own delegate.
            return (ObjectInstance[]) cachedMBeans.toArray(new ObjectInstance[0]);
            
        }
        
    }
    
    /**
     * Delegates to TaskPool.activate; no method in this class calls it.
     */
    public void activateTaskPool() {
        this.taskPool.activate();
    }
    
    /**
     * Returns the same array the manager uses, so changing its elements changes which MBeans are
     * cached from then on.
     */
    public ObjectName[] getFilterPatterns() {
        return this.queryFilterPatterns;
    }
    
    //MBeanRegistration Interface implementation
    public void postRegister(Boolean registrationDone) {
        //cleanup
        if (! registrationDone.booleanValue()) {
            // An MBeanServer does not call postDeregister when registration fails, so the cleanup
            // runs here instead: the delegate listener is removed and the cached MBeans, task pool
            // and timer are released.
            this.postDeregister();
        }
    }
    
    /**
     * The order of steps matters. The host server and this manager's name are stored first because
     * addMBean relies on them. The marshaller and toolkit are built next so that the first
     * registration notifications and proxies can use them. The delegate listener is added before
     * existing MBeans are listed, so no MBean registered in between is missed. Any exception
     * thrown while loading classes leaves the manager unregistered.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        this.mbeanServer = server;
        this.serverCacheManagerON = name;
        
        //instanciate ObjectMarshaller
        if (this.objectMarshallerImpl != null) { 
            
            Class objectMarshallerClass = null;
            
            // The named MBean must be registered as a class loader in the host server; its
            // getClassLoader result loads and initializes the class.
            if (this.objectMarshallerLoader != null) { // load class from mbean classloader
                ClassLoader loader = server.getClassLoader(this.objectMarshallerLoader);                
                objectMarshallerClass = Class.forName(this.objectMarshallerImpl, true, loader);
            }
            else { // load class from the classloader of this class
                objectMarshallerClass = Class.forName(this.objectMarshallerImpl);
            }
            
            // The class must declare a public constructor taking an MBeanServer; otherwise the
            // reflection exception propagates and registration fails.
            Constructor c = objectMarshallerClass.getConstructor(MBeanServer.class);
            this.objectMarshaller = (ObjectMarshaller) c.newInstance(this.mbeanServer);
             
        }
        
        // instanciate CachePersistenceToolkit
        if (this.persistenceToolkitFactory != null) {
            
            Class persistenceToolkitClass = null;
            
            if (this.persistenceToolkitLoader != null) { // load class from mbean classloader
                ClassLoader loader = server.getClassLoader(this.persistenceToolkitLoader);                
                persistenceToolkitClass = Class.forName(this.persistenceToolkitFactory, true, loader);
            }
            else { // load class from the classloader of this class
                persistenceToolkitClass = Class.forName(this.persistenceToolkitFactory);
            }
            
            // getInstance must be static and take no arguments, since it is invoked with a null
            // target and no arguments.
            Method m = persistenceToolkitClass.getMethod("getInstance", null);
            this.persistenceToolkit = (CachePersistenceToolkit) m.invoke(null,null);
            
        }
        
        
        //register on creation notification of any MBean but ours 
        try {
            // No filter is given, so every registration and unregistration in the host server
            // reaches handleNotification, which applies the patterns itself.
            mbeanServer.addNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"), 
                                                this, null, null);
        } catch (Exception exception) {
            logger.logp (Level.FINE, LOG_CLASS, "preRegister", 
                         "caught an exception while trying to register for MBeanServer notifications", exception);
            // Wrapping the exception aborts registration before any MBean has been cached.
            throw new RuntimeException(exception);
        }
        
        // need to cache existing mbeans as well
        // we should register for events before iterating thru the beans in order not to lose one or
        // end up with doubles. This order implies that some methods must be synchronized.
        Set mbeans = new HashSet();
        
        // This manager is not registered yet while preRegister runs, so it is not among the
        // results; handleNotification also drops its own name afterwards.
        if (this.queryFilterPatterns != null) {
            for (int i = 0; i < this.queryFilterPatterns.length; i++) {
                mbeans.addAll(server.queryMBeans(this.queryFilterPatterns[i], null));
            }
        }
        else {
            mbeans.addAll(server.queryMBeans(null,null));
        }
        
        // An MBean registered after the listener was added can appear both here and in a
        // notification; addMBean skips it the second time because it is already registered in the
        // cache.
        try {
            for (Iterator i = mbeans.iterator(); i.hasNext();) {
                this.addMBean((ObjectInstance) i.next());
            }
        } catch (RuntimeException exception) {
            // registration fails without postDeregister: stop listening and the threads here
            this.postDeregister();
            // Rethrown so the MBeanServer fails the registration after the cleanup has run.
            throw exception;
        }
        
        return this.serverCacheManagerON;
        
    } // end preRegister
    
    /**
     * Nothing is released before unregistration; all cleanup happens in postDeregister, which also
     * serves failed registrations.
     */
    public void preDeregister() throws Exception{
    }
    
    /**
     * Reached after a normal unregistration, after a failed registration through postRegister, and
     * from preRegister when caching an existing MBean fails. The listener is removed first so that
     * no new addMBean call can start while the cache is being emptied. Each cached MBean is then
     * removed, which sends one unregistered notification per MBean. The task pool and timer are
     * stopped, and the class maps are cleared and set to null.
     */
    public void postDeregister() {
        
        // unregister listener on MBeanServer
        try {
            // A failure is logged and cleanup continues, so the cache is still emptied when the
            // listener was never added or is already gone.
            mbeanServer.removeNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"), this);
        } catch (Exception ex) {
            logger.logp(Level.INFO, LOG_CLASS, "postDeregister",
                        "caught an exception while removing notification listener", ex);
        }
        
        Set mbeans = new HashSet();
        
        // Only MBeans matching the patterns were ever added, so this query finds every proxy in
        // the cache.
        if (this.queryFilterPatterns != null) {
            for (int i = 0; i < this.queryFilterPatterns.length; i++) {
                mbeans.addAll(cache.queryNames(this.queryFilterPatterns[i], null));
            }
        }
        else {
            mbeans.addAll(cache.queryNames(null,null));
        }
        // the cache's own delegate is no cached MBean, and it cannot be unregistered
        mbeans.remove(MBeanServerDelegate.DELEGATE_NAME);
        
        // A RuntimeException from removeMBean propagates out of this method, and the steps after
        // this loop are then not reached.
        for (Iterator i = mbeans.iterator(); i.hasNext();) {
            this.removeMBean((ObjectName) i.next());
        }
        
        // Stopped after the proxies are gone, so no task is queued for an MBean that is no longer
        // cached.
        this.taskPool.terminate();
        
        this.scheduler.cancel();
        
        this.cachingPolicyFiles.clear();
        this.cachingPolicyFiles = null;
        
        this.classNameToCachedMBeanType.clear();
        this.classNameToCachedMBeanType = null;
        
        this.classNameToBaseCachingPolicies.clear();
        this.classNameToBaseCachingPolicies = null;
    }
    
    public int getWaitingQueueSize() { return this.taskPool.getWaitingQueueSize(); }
    
    public int getTaskPoolSize() { return this.taskPool.getPoolSize(); }
    
    /**
     * Takes effect through TaskPool.setPoolSize; how running threads react is decided there.
     */
    public void setTaskPoolSize(int size) { this.taskPool.setPoolSize(size); }
    
    /**
     * The proxy decides how the named attributes are read from the host MBean and stored; this
     * method only resolves the proxy, counts the call and returns what the proxy returns.
     */
    public CachedAttribute[] refreshCachedAttributes(ObjectName objectName, String[] attributes) 
    throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy) this.objectNameToServerCachedMBeanProxy.get(objectName);
        
        if (proxy == null) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        this.refreshMBeanAttributeNumber.incrementValue();
        
        return proxy.refreshCachedAttributes(attributes);
    }
    
    /**
     * Same lookup and counting as refreshCachedAttributes, but the proxy refreshes all of its
     * cached attributes.
     */
    public CachedAttribute[] refreshAllCachedAttributes(ObjectName objectName) 
    throws InstanceNotFoundException {
        
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy) this.objectNameToServerCachedMBeanProxy.get(objectName);
        
        if (proxy == null) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        
        this.refreshMBeanNumber.incrementValue();
        
        return proxy.refreshAllCachedAttributes();
    }
    
    /**
     * Returns null both when the attribute is not cached and when it has never been refreshed, so
     * a null result does not tell these two cases apart.
     */
    public Date getRefreshTimeStamp(ObjectName objectName, String attribute) 
            throws InstanceNotFoundException {
        CachedAttribute cachedAttr = (CachedAttribute) this.getCachedMBean(objectName).getCachedAttributes().get(attribute);
        return cachedAttr != null ? cachedAttr.getLastRefresh() : null;    
    }

    /**
     * Names that are not cached are dropped first; the proxy's getAttributes is called only to
     * bring the stored values up to date, and the CachedAttribute objects are then read back from
     * the CachedMBean. Asking for {a, x} when only a is cached returns one element. The result is
     * built from a HashSet, so its order does not follow attrNames and repeated names appear once.
     */
    public CachedAttribute[] getCachedAttributes(ObjectName objectName, String[] attrNames)  
            throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy) objectNameToServerCachedMBeanProxy.get(objectName);
        
        if (proxy == null) {
            throw new InstanceNotFoundException(objectName.toString());
        }         
        
        // Repeats the map lookup already done above and returns the CachedMBean of the same proxy.
        CachedMBean cachedMBean = this.getCachedMBean(objectName);
        
        Set cachedAttrNameSet = new HashSet();
        for (int i = 0; i < attrNames.length; i++) {
            if (cachedMBean.getCachedAttributes().containsKey(attrNames[i])) {
                cachedAttrNameSet.add(attrNames[i]);
            }
        }
        
        // force proxy to update attribute values in its cachedMBean
        proxy.getAttributes((String[])cachedAttrNameSet.toArray(new String[0]));

        // retrieve updated attribute values in CachedMBean
        Set cachedAttrSet = new HashSet();
        for (Iterator i = cachedAttrNameSet.iterator(); i.hasNext();) {
            String attrName = (String)i.next();
            cachedAttrSet.add(cachedMBean.getCachedAttributes().get(attrName));
        }
        
        return (CachedAttribute[]) cachedAttrSet.toArray(new CachedAttribute[0]);
    }
    
    /**
     * Only attributes that the cached MBean holds are passed to the proxy; the rest are silently
     * dropped and absent from the result. The proxy sets the values and fills failures. The result
     * holds the stored CachedAttribute for each success, and for each failure a separate
     * CachedAttribute carrying the exception. For input {a, b, z}, with z not cached and b
     * failing, the result holds a, plus a new object for b with b's exception.
     */
    public CachedAttribute[] setCachedAttributes(ObjectName name, CachedAttribute[] attributes)  
            throws InstanceNotFoundException, ReflectionException {
        
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy) objectNameToServerCachedMBeanProxy.get(name);
        
        if (proxy == null) {
            throw new InstanceNotFoundException(name.toString());
        } 
        
        CachedMBean cachedMBean = this.getCachedMBean(name);
        
        Set cachedAttrSet = new HashSet();
        
        // create attribute list to be set
        AttributeList cachedAttributes = new AttributeList();
        for (int i = 0; i < attributes.length; i++) {
            if (cachedMBean.getCachedAttributes().containsKey(attributes[i].getName())) {
                cachedAttributes.add(new Attribute(attributes[i].getName(), attributes[i].getValue()));
            }
        }
        // set attributes and update cachedMBean
        Map failures = new HashMap();
        // The proxy records in failures, under each attribute name, the exception of a set that
        // failed; the loop below reads that map.
        proxy.setAttributes(cachedAttributes, failures);
        
        // retrieve updated attributes in cachedMBean, names that are not cached are dropped; a
        // failed set comes back as a copy that carries its exception
        for (int i = 0; i < attributes.length; i++) {
            if (cachedMBean.getCachedAttributes().containsKey(attributes[i].getName())) {
                CachedAttribute cachedAttr = (CachedAttribute) cachedMBean.getCachedAttributes().get(attributes[i].getName());
                if (failures.containsKey(attributes[i].getName())) {
                    // The exception goes on a new CachedAttribute built from the stored one, so
                    // the attribute kept in the cached MBean does not carry the failure.
                    cachedAttr = new CachedAttribute(cachedAttr);
                    cachedAttr.setException((Exception) failures.get(attributes[i].getName()));
                }
                cachedAttrSet.add(cachedAttr);
            }
        }
        
        return (CachedAttribute[]) cachedAttrSet.toArray(new CachedAttribute[0]);
    }
    
    /*
     * The following methods use the cache as a plain MBeanServer.
     */
    
    public Object getAttribute(ObjectName name, String attribute) 
    throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException 
    {
        
        // Every call in this group goes to the proxy registered in the private cache, never
        // directly to the host MBean; whether and when the host MBean is consulted is decided by
        // ServerCachedMBeanProxy.
        return cache.getAttribute(name,attribute);
        
    }
    
    
    public AttributeList getAttributes(ObjectName name, String[] attributes) 
    throws InstanceNotFoundException, ReflectionException, IOException
    {
        
        return cache.getAttributes(name, attributes);
    }
    
    
    public void setAttribute(ObjectName name, String attributeName,Object attributeValue) 
    throws InstanceNotFoundException, AttributeNotFoundException, 
    InvalidAttributeValueException, MBeanException, ReflectionException, IOException 
    {
        
        // The name and value are wrapped in an Attribute because MBeanServer.setAttribute takes
        // one.
        this.cache.setAttribute(name, new Attribute(attributeName, attributeValue));
        
    }
    
    public AttributeList setAttributes(ObjectName name, AttributeList attributes) 
    throws InstanceNotFoundException, ReflectionException, IOException
    {
        
        return this.cache.setAttributes(name, attributes);
    }
    
    
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) 
    throws InstanceNotFoundException, MBeanException, ReflectionException, IOException 
    {
        
        // Operations reach the host MBean only as far as the proxy forwards them.
        return this.cache.invoke(name, operationName, params,signature);
    }
    
    
    /**
     * An unknown name raises InstanceNotFoundException before anything changes. Otherwise the
     * proxy's policies are replaced first; then, if the target MBean declares
     * attributeCachingPoliciesChanged in either accepted signature, it is called with this
     * manager's name and the new policies. Errors from that check or callback are only logged, so
     * the new policies stay in force even when the MBean rejects them.
     */
    public void setAttributeCachingPolicies(ObjectName objectName, Map newPolicies) 
    throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)objectNameToServerCachedMBeanProxy.get(objectName);
        if (proxy != null) {
            proxy.setAttributeCachingPolicies(newPolicies);
            
            try {
                if (this.isInterestedInCachingPolicyChanges(objectName)) {
                    logger.logp(Level.FINEST,
                                ServerCachedMBeanProxy.class.getName(),
                                "setAttributeCachingPolicies",
                                "Notifying cached MBean {0} of caching policy change",
                                new Object[] { objectName });
                    // getCacheCallbackProxy chooses between an MXBean proxy and a plain MBean
                    // proxy, based on the descriptor of the target MBean.
                    this.getCacheCallbackProxy(objectName)
                            .attributeCachingPoliciesChanged(serverCacheManagerON, new AttributeCachingPolicyMap(newPolicies));
                }
            }
            catch (Exception ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE,
                                LOG_CLASS,
                                "setAttributeCachingPolicies",
                                "Cached MBean " + objectName + " raised an error while being notified of attribute"
                                        + " caching policy changed",
                                ex);
                }
            }
        } else {
            throw new InstanceNotFoundException(objectName.toString());
        }
    }
    
    /**
     * Receives two streams: registration and unregistration notifications from the host delegate,
     * which drive addMBean and removeMBean, and notifications from the proxies in the cache, which
     * addMBean subscribes to. Proxy notifications are rebroadcast, re-marshalled when an
     * ObjectMarshaller is configured. Each branch increments its own counter.
     */
    public void handleNotification(Notification notification, Object handback) {
        //Cached MBeans may register notification listener with the
        //MBeanServer among whom ourselves. Simply discard the
        //self-emitted notifications.
        if (notification.getSource().equals(this.serverCacheManagerON)) {
            return;
        }
        
        
        String type = notification.getType();
        //notif are :
        // (a) AttributeChangeFilter.ATTRIBUTE_CHANGE on cached beans
        // (b) cached notifs from serverConnector : com.sun.cacao.cached.notification.forwarded
        // (c) MBeanServerNotification.UNREGISTRATION|REGISTRATION_NOTIFICATION for other beans
        
        if (notification instanceof MBeanServerNotification) {
            
            // Only the delegate sends this type, so this branch handles MBeans appearing in or
            // leaving the host server.
            MBeanServerNotification serverNotification = 
                    (MBeanServerNotification) notification;
            ObjectName objectName = serverNotification.getMBeanName();
            
            //Prevent me from caching me
            if (objectName.equals(this.serverCacheManagerON)) {
                return;
            }
            
            // A name is accepted as soon as one pattern applies to it. With patterns d1:* and
            // d2:*, an MBean in domain d3 is ignored, and so is its later unregistration.
            if (this.queryFilterPatterns != null) {
                
                boolean apply = false;
                
                for(int i = 0 ; !apply && i < this.queryFilterPatterns.length; i++){
                    if(this.queryFilterPatterns[i].apply(objectName))
                        apply = true;
                }               
                
                if(!apply)
                    return;
            }
            
            if (type.equals(MBeanServerNotification.REGISTRATION_NOTIFICATION)) {
                
                this.registrationNotificationNumber.incrementValue();
                logger.logp(Level.FINEST, 
                            LOG_CLASS, 
                            "handleNotification", 
                            "Registration received for MBean \"{0}\"",
                            objectName.toString());
                
                // delay this following statement in order to retrieve the
                // actual object instance of the newly registered MBean
                ObjectInstance objectInstance = null;
                try {
                    // The MBean may already have been unregistered again by the time this runs; it
                    // is then skipped, and the unregistration notification that follows finds
                    // nothing to remove.
                    objectInstance = this.mbeanServer.getObjectInstance(objectName);
                }
                catch(InstanceNotFoundException exception) {   
                    logger.logp(Level.FINE, LOG_CLASS, "handleNotification",
                    "unable to get ObjectInstance for MBean {0}",objectName.toString());
                    return;
                }
                //Register MBean as Cachable
                this.addMBean(objectInstance); 
                
            }
            // monitor also registered mbeans in order to
            // catch shutdown of embedded connector servers
            else if (type.equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION)) {
                
                // removeMBean returns quietly when the name is not in the cache, for example when
                // addMBean gave up on it.
                this.unregistrationNotificationNumber.incrementValue();
                logger.logp(Level.FINEST, LOG_CLASS, "handleNotification",
                            "UnRegistration received for MBean \"{0}\"", objectName.toString());
                // Send Notification
                this.removeMBean(objectName);
            }
            
        }
        // a) catch attribute change notifications on cached beans
        else if (type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {
            this.attributeChangeNotificationNumber.incrementValue();
            
            // forward both notification userData and sourceObjectName
            // use ObjectMarshaller to marshall/unmarshall userData and newValyes
            
            if (this.objectMarshaller != null) {
                
                // The cast assumes a proxy sent the notification with a CachedAttribute as its new
                // value. The forwarded copy keeps the source, sequence number and timestamp, drops
                // the old value, and replaces the new value with its composite form built with the
                // marshaller.
                AttributeChangeNotification attrNotif = (AttributeChangeNotification) notification;
                
                AttributeChangeNotification newAttrNotif = 
                        new AttributeChangeNotification(attrNotif.getSource(), 
                            attrNotif.getSequenceNumber(), 
                            attrNotif.getTimeStamp(), 
                            attrNotif.getMessage(), 
                            attrNotif.getAttributeName(), 
                            attrNotif.getAttributeType(), 
                            null, // old value: NA
                            ((CachedAttribute) attrNotif.getNewValue()).toCompositeData(
                                                                                        null, // new value not serializable
                                                                                        this.objectMarshaller));
                
                // Encoding failures are only logged; the notification is still sent, with null
                // user data.
                if (attrNotif.getUserData() != null) {
                    String sUserData = null;
                    try {
                        sUserData = this.objectMarshaller.encode(attrNotif.getUserData());
                    }
                    catch (Exception ex) {
                        logger.logp(Level.FINE, LOG_CLASS, "handleNotification",
                                    "unable to serialize userData: {0}", attrNotif.getUserData());
                    }
                    newAttrNotif.setUserData(sUserData);
                }
                
                this.sendNotification(newAttrNotif);
                
            } // end att notif marshalling
            else {
                // Without a marshaller the received notification object is forwarded as it is.
                this.sendNotification(notification);
            }
        }
        // b) we're receiving forwarded notifications cached mbeans, allow our caching notif
        else if (type.equals(CachedConnectorConfiguration.CACHED_CONNECTOR_NOTIF)) {
            
            // Unlike the attribute-change branch, a failed encoding here means this notification
            // is not forwarded at all.
            this.cachedConnectorNotificationNumber.incrementValue();
            
            // forward both notification userData and sourceObjectName
            // use ObjectMarshaller to marshall/unmarshall userData and newValyes
            
            if (this.objectMarshaller != null) {
                
                try { 
                    Notification remarshalledNotification = 
                            new Notification(notification.getType(), 
                            notification.getSource(), 
                            notification.getSequenceNumber(), 
                            notification.getTimeStamp(), 
                            notification.getMessage());
                    remarshalledNotification.setUserData(this.objectMarshaller.encode(notification.getUserData()));
                    this.sendNotification(remarshalledNotification);
                } catch (Exception ex) {
                    logger.logp(Level.FINE, LOG_CLASS, "handleNotification", 
                                "unable to serialize userData: {0}", notification.getUserData());
                }
                
            } // end notif marshalling
            else {
                this.sendNotification(notification);
            }
        } // end cached notif callback
        
        else {
            // Anything else from a cached proxy is forwarded unchanged.
            this.otherNotificationNumber.incrementValue();
            // other type of notifications are forwarded as they are
            this.sendNotification(notification);
        }
    }
    
    /**
     * Runs entirely under cachedMBeanInstanceLock. It skips names already cached, then finds the
     * MBean's class loader and either reuses or builds its CachedMBeanType. It registers a new
     * proxy in the cache and records it in the map, calls cachingStartedBy when the MBean declares
     * it, and subscribes to the proxy's notifications. Last, it announces the MBean with a
     * registered notification. A failed proxy registration throws RuntimeException, while a failed
     * subscription returns without the notification, even though the proxy stays cached.
     */
    private void addMBean(ObjectInstance objectInstance) {        
        
        synchronized(this.cachedMBeanInstanceLock) {
            
            // Guards against the same MBean arriving twice, for example from both the preRegister
            // query and a registration notification.
            if (this.cache.isRegistered(objectInstance.getObjectName())) {
                logger.logp(Level.FINEST, LOG_CLASS, "addMBean",
                            "MBean \"{0}\" is already registered in cache, skip", objectInstance.getObjectName());
                return;
            }
            
            ClassLoader classLoader = null;
            String className = objectInstance.getClassName();
            ObjectName objectName = objectInstance.getObjectName();
            
            try {
                // The MBean's own class loader is used both to load its class and to find policy
                // files, so the resources packaged with that MBean are the ones consulted.
                classLoader = this.mbeanServer.getClassLoaderFor(objectName);
            }
            catch (InstanceNotFoundException ex) {
                logger.logp(Level.FINE, LOG_CLASS, "addMBean",
                            "unable to get ClassLoader for MBean {0}", objectName.toString());
                return;
            }
            
            // check if this class already exists in the cache classname -> cachedMBeanType
            CachedMBeanType cachedMBeanType = (CachedMBeanType) this.classNameToCachedMBeanType.get(className);
            
            // createCachedMBeanType throws when the class cannot be loaded or the MBeanInfo cannot
            // be read. The retry uses java.lang.Object, whose only ancestor is itself, so only
            // policies found for java.lang.Object apply. That type is stored under
            // java.lang.Object rather than the failing class name, so the next MBean of the same
            // class goes through this path again. A failure of the retry propagates out of
            // addMBean.
            if (cachedMBeanType == null) {
                // first time a mbean of this class is cached, create the CachedMBeanType
                // for this new class and add it to the classnameTocachedTypes Map
                try {
                    cachedMBeanType = this.createCachedMBeanType(objectName, className, classLoader);
                } catch (Throwable e) { // Handles case where we cannot resolve class implementing the MBeanInterface
                    logger.log(Level.WARNING, 
                               "Cannot load mbean implementation class " + className + " from classloader " + classLoader 
                               + " - replacing with java.lang.Object" + " : "+ objectName,e);
                    
                    cachedMBeanType = this.createCachedMBeanType(objectName, 
                                                                 Object.class.getName(), 
                                                                 classLoader);
                }
                
            }
            
            // instanciate the proxy for this new mbean
            ServerCachedMBeanProxy mbean = null ;
            
            try {
                // Each proxy receives the policy map of its type together with the shared timer,
                // task pool, toolkit and connection id, so all proxies of one class start with the
                // same policies.
                mbean = new ServerCachedMBeanProxy(objectName,
                                                   cachedMBeanType.getAttributeCachingPolicies(),
                                                   this.mbeanServer, 
                                                   this.scheduler, 
                                                   this.taskPool,
                                                   this.persistenceToolkit,
                                                   this.connectionID);
                
                logger.logp(Level.FINEST, LOG_CLASS, "addMBean", "adding MBean \"{0}\" to cache", objectName.toString());
                // The map entry is added only after registration succeeds, so a failed
                // registration leaves neither the cache nor the map holding this name.
                this.cache.registerMBean(mbean, objectName);
                // store mbean in the objectNameToServerProxy Map, will be used to get the ServerProxy of a stored mbean
                this.objectNameToServerCachedMBeanProxy.put(objectName, mbean);
                
            }
            
            catch (Exception exception) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "unable to register MBean " + objectName + " in cache", exception);
                }
                // From preRegister this aborts the manager's registration; from handleNotification
                // it propagates to whoever delivered the notification.
                throw new RuntimeException("unable to register MBean \"" + objectName + "\" in cache", exception);
            }
            
            try {
                // The callback is optional; any error while checking for it or calling it is
                // logged at FINE and does not stop caching.
                if (this.isInterestedInCachingStart(objectName)) {
                    ServerCacheCallback cacheCallback = this.getCacheCallbackProxy(objectName);
                    cacheCallback.cachingStartedBy(this.serverCacheManagerON); // notification source set by caller
                }
            }
            catch (Exception ex) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "unable to notify MBean " + objectName + " of caching start", ex);
                }
            }
            
            try {
                // The listener is registered on the proxy in the private cache, so whatever the
                // proxy emits comes back through handleNotification and is rebroadcast.
                this.cache.addNotificationListener(objectName, this, null, null);
            }
            catch (InstanceNotFoundException ex) {
                logger.logp(Level.FINE,LOG_CLASS,"addMBean","unable to add a notification listener on MBean \"" + objectName.toString() + "\"",ex);
                // Returning here skips the registered notification, so clients learn of this MBean
                // only through a later syncWithTimestamps.
                return;
            }
            
            this.sendMBeanRegistrationNotification(mbean.getCachedMBean(), cachedMBeanType);
            
        } // end of sync block
        
    }
    
    /**
     * The user data is a two-element array: the cached MBean and then its type. With a marshaller
     * both become composite data, the type only when it is not null. Without one, the MBean is
     * sent as a new CachedMBean built from the cached one and the type as it is, possibly null.
     * Callers hold cachedMBeanInstanceLock, which keeps seqNumber consistent.
     */
    private void sendMBeanRegistrationNotification(CachedMBean cachedMBean, CachedMBeanType cachedMBeanType) {
        Notification notif = new MBeanServerNotification("cached.JMX.mbean.registered",
                                                         this,
                                                         0,                                                        
                                                         cachedMBean.getObjectName());
        notif.setUserData(new Object[] {(this.objectMarshaller != null) ? cachedMBean.toCompositeData(null,this.objectMarshaller) : new CachedMBean(cachedMBean),
                                        (this.objectMarshaller != null && cachedMBeanType != null) ? cachedMBeanType.toCompositeData(null,this.objectMarshaller): cachedMBeanType});
       
        // The constructor received 0 as sequence number; the real number is set here, just before
        // sending.
        notif.setSequenceNumber(this.seqNumber++);
        this.sendNotification(notif);
    }
    
    /**
     * Under cachedMBeanInstanceLock, unregisters the proxy, drops its map entry and sends an
     * unregistered notification. A name that is not cached returns without a notification. A
     * failed unregistration throws RuntimeException before any notification is sent.
     */
    private void removeMBean(ObjectName objectName) {
        
        synchronized(this.cachedMBeanInstanceLock) {
            
            if (!this.cache.isRegistered(objectName)) {
                logger.logp(Level.FINEST, LOG_CLASS, "removeMBean", "MBean has already been removed from cache, skip");
                return;
            }
            
            try {
                logger.logp(Level.FINEST, LOG_CLASS, "removeMBean", "removing MBean \"{0}\" from cache", objectName);
                this.cache.unregisterMBean(objectName);
                this.objectNameToServerCachedMBeanProxy.remove(objectName);
            }
            
            catch (Exception exception) {                
                logger.logp(Level.FINE, LOG_CLASS, "removeMBean", "unable to unregister MBean \"{0}\" from cache", objectName.toString());
                throw new RuntimeException("unable to unregister MBean \"" + objectName + "\" from cache", exception);
            }
            
            
            MBeanServerNotification notif = new MBeanServerNotification("cached.JMX.mbean.unregistered",
                                                                        this,
                                                                        0,                                                        
                                                                        objectName);
            // The constructor received 0; the real number is taken from seqNumber, as in
            // sendMBeanRegistrationNotification.
            notif.setSequenceNumber(this.seqNumber++);
            this.sendNotification(notif);
            
        }
        
    }
    
    /**
     * Depth first: the class, then everything above its superclass, then everything above each
     * interface. For class Foo extending Object and implementing FooMBean, the result is [Foo,
     * java.lang.Object, FooMBean]. A type reached by two paths, such as an interface implemented
     * by both a class and its superclass, appears more than once.
     */
    private ArrayList getAncestors(Class mbeanClass) {
        // ancestors are put into an array list:
        // the class itself first, then the ancestors of its superclass,
        // then the ancestors of each of its interfaces
        ArrayList result = new ArrayList();
        
        //add mbeanClass name to the list
        result.add(mbeanClass.getName());
        
        //get superclass
        Class superClass = mbeanClass.getSuperclass();
        // Interfaces and java.lang.Object have no superclass, which ends this branch of the
        // recursion.
        if (superClass != null) {
            // recursively get ancestors for the superclass and add them to the
            // ancestor list
            result.addAll(this.getAncestors(superClass));
        }
        
        // now get interfaces for this class
        Class[] interfaces = mbeanClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                // recursively get ancestors
                result.addAll(this.getAncestors(interfaces[i]));
            }
        }
        
        return result;
    }
    
    /**
     * Builds a text report with one line per attribute, in the order the policy map iterates; an
     * MBean without a policy map gets a one-line message instead of an exception.
     */
    public String getAttributeCachingPolicies(ObjectName objectName)
    throws InstanceNotFoundException {
        ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy)objectNameToServerCachedMBeanProxy.get(objectName);
        if (proxy == null) {
            throw new InstanceNotFoundException(objectName.toString());
        }
        Map policies = proxy.getAttributeCachingPolicies();
        if (policies == null) {
            return "No policies defined for the MBean " + objectName;
        }
        
        StringBuffer buf = new StringBuffer();
        buf.append("Caching policies for " + objectName + "\n\n");
        Iterator ite = policies.keySet().iterator();
        while (ite.hasNext()) {
            String attrName = (String)ite.next();
            AttributeCachingPolicy policy = (AttributeCachingPolicy)policies.get(attrName);
            buf.append( attrName + " : " + policy.toString() + "\n");
        }
        
        return buf.toString();
    }
    
    /**
     * Returns the base policy map for one class name, searching resources from the broadest
     * package down to the class itself. The search stops at the first file after which the class
     * has an entry, since one file can define policies for several classes. Holding the map's
     * monitor keeps two threads from searching for the same class at once. The result, null
     * included, is remembered for later calls.
     */
    private Map getAttributeCachingPolicies(String className, ClassLoader resourceLoader) {
        
        synchronized (this.classNameToBaseCachingPolicies) {
            
            if (this.classNameToBaseCachingPolicies.containsKey(className)) {
                return (Map) this.classNameToBaseCachingPolicies.get(className);
            }
            
            int index = 0;
            
            /*
            com.a.b.c.MyBean$MySubBean
            
            Look in : package.cache.xml
            then : com/package.cache.xml
            then : com/a/package.cache.xml
            then : com/a/b/package.cache.xml
            then : com/a/b/c/package.cache.xml
            then : com/a/b/c/MyBean.MySubBean.cache.xml
             */
            logger.log(Level.FINEST, "Looking for caching policy file for {0}", className);
            
            // For com.a.B the index goes 0, 4, 6 and then back to 0, trying package.cache.xml,
            // com/package.cache.xml and com/a/package.cache.xml in turn; indexOf returns -1 after
            // the last dot, which brings the index back to 0 and ends the loop.
            do {
                String fileName = className.substring(0, index).replace('.', '/') +
                        "package.cache.xml";
                
                
                this.loadCachingPolicyFile(fileName, resourceLoader);
                
                if (this.classNameToBaseCachingPolicies.containsKey(className)) {
                    return (Map)this.classNameToBaseCachingPolicies.get(className);
                }
                
                index = className.indexOf('.', index) + 1;
                
            } while (index != 0);
            
            // For com.a.B$C this tries com/a/B.C.cache.xml, since nested class names are written
            // with a dot in file names.
            String fileName = className.replace('.', '/').replace('$', '.') + ".cache.xml";
            this.loadCachingPolicyFile(fileName, resourceLoader);
            
            if (this.classNameToBaseCachingPolicies.containsKey(className)) {
                return (Map)this.classNameToBaseCachingPolicies.get(className);
            }
            
            // Records the miss as null so the next call returns at the containsKey check without
            // probing any resource.
            this.classNameToBaseCachingPolicies.put(className, null);
            
            return null;
        }
        
    }
    
    /**
     * Looks the file up through the given loader, or the system class loader when it is null, and
     * returns when it is absent or its URL was seen before. After a successful parse, each class's
     * policies are added unless that class already has an entry, so the first file loaded for a
     * class wins. The URL is marked before parsing, so a file that fails to parse is not tried
     * again.
     */
    private void loadCachingPolicyFile(String fileName, ClassLoader resourceLoader) {
        
        URL url = null;
        
        if (resourceLoader != null) {
            url = resourceLoader.getResource(fileName);
        }
        else {
            url = ClassLoader.getSystemClassLoader().getResource(fileName);
        }
        
        //Return if file does not exist or is already loaded
        if ( url == null || this.cachingPolicyFiles.contains(url))
            return;
        
        InputSource input = null;          
        
        logger.logp(Level.FINEST, LOG_CLASS, "loadCachingPolicyFile", "loading caching policy file \"{0}\"", url);
        
        synchronized(this.cachingPolicyFiles) {
            //check and add are not atomic, a file may be parsed twice
            this.cachingPolicyFiles.add(url);
        }
        
        try {
            
            input = new InputSource(url.openStream());
            // The shared handler is read right after the parse, before any other file is parsed
            // with it.
            this.parser.parse(input, this.handler);
            
            Map parsedCachingPolicies = this.handler.getCachingPolicies();
            
            for (Iterator i = parsedCachingPolicies.keySet().iterator(); i.hasNext();) {
                String className = (String) i.next();
                
                // An entry may also be the null left by an earlier failed search, in which case
                // this file's policies for that class are skipped.
                if (this.classNameToBaseCachingPolicies.containsKey(className)) {
                    logger.logp(Level.FINEST, LOG_CLASS, "loadCachingPolicyFile", "caching policy already loaded for {0}", className);
                    continue;
                }
                
                this.classNameToBaseCachingPolicies.put(className, parsedCachingPolicies.get(className));
            }
            
        } // end try block
        
        catch (IOException exception) {
            logger.logp(Level.FINE, LOG_CLASS, "loadCachingPolicyFile", "Error loading caching policy file: " + url, exception);
        }
        
        catch (SAXException exception) {
            logger.logp(Level.FINE, LOG_CLASS, "loadCachingPolicyFile", "Error loading caching policy file: " + url, exception);
        }
        
        finally {
            try {
                if (input != null) {
                    // Closes the stream opened for this URL, whether or not parsing succeeded.
                    input.getByteStream().close();
                }
            }
            catch (IOException exception) { }
        }
        
    }
    
    /**
     * Loads and initializes the class through the MBean's loader, lists its ancestors, looks up
     * policies for each ancestor, merges them with the nearest type winning, and attaches the host
     * MBeanInfo. The type is stored under className and returned. A missing class or unreadable
     * MBeanInfo throws RuntimeException, which addMBean handles by retrying with java.lang.Object.
     */
    private CachedMBeanType createCachedMBeanType(ObjectName objectName, String className, ClassLoader classLoader) {
        CachedMBeanType cachedMBeanType = new CachedMBeanType();
        cachedMBeanType.setClassName(className);
        
        Class mbeanClass = null;
        
        try {
            mbeanClass = Class.forName(className, true, classLoader);
        }
        catch (ClassNotFoundException exception) {
            logger.logp(Level.FINE, LOG_CLASS, "addMBean", "unable to instanciate Class " + className + " for ObjectName "
                        + objectName, exception);
            throw new RuntimeException("unable to instanciate Class\"" + className + "\"", exception);
        }
        
        // The ancestor names both select policy files and are sent to clients with the type.
        String[] ancestors = (String[]) this.getAncestors(mbeanClass).toArray(new String[0]);
        cachedMBeanType.setAncestors(ancestors);
        
        // pre-loading policies for this mbean class hierachy
        // i do that in another loop, so that i'm sure policies are
        // quite ready when i loop over those names (ancestors) hereafter
        for (int i = 0; i < ancestors.length; i++) {
            // Runs every ancestor's lookup before merging, so the merge loop below only reads
            // results already stored in classNameToBaseCachingPolicies.
            this.getAttributeCachingPolicies(ancestors[i],classLoader);
        }
        
        // iterate class hierarchy and build one unique cachingPolicyMap for the MBean
        // the iteration is done in reversed order of ancestors, so the class itself
        // is applied last and its policies overwrite those of its ancestors
        AttributeCachingPolicyMap attrCachingPolicies = new AttributeCachingPolicyMap();
        
        // For ancestors [Foo, java.lang.Object, FooMBean], policies are applied for FooMBean, then
        // java.lang.Object, then Foo, so for an attribute defined at several levels Foo's policy
        // is the one kept.
        for (int i = ancestors.length-1; i >= 0; i--) {
            Map policies = this.getAttributeCachingPolicies(ancestors[i],classLoader);
            if (policies != null) {
                attrCachingPolicies.putAll(policies);
            }
        }
        
        try {
            // Captured from the first MBean of the class; later MBeans of the same class reuse
            // this type and therefore this MBeanInfo.
            cachedMBeanType.setMBeanInfo(
                                         this.mbeanServer.getMBeanInfo(objectName));
        }
        catch (Exception ex) {
            logger.logp(Level.FINE, LOG_CLASS, "addMBean", "unable to get MBeanInfo for MBean \"" + objectName + "\"", ex);
            throw new RuntimeException("unable to get MBeanInfo for MBean \""+objectName+"\"",ex);
        }
        
        cachedMBeanType.setAttributeCachingPolicies(attrCachingPolicies);
        
        synchronized(this.classNameToCachedMBeanType) {
            this.classNameToCachedMBeanType.put(className, cachedMBeanType);
        }
        
        return cachedMBeanType;
    }
    
    /**
     * Counts the private cache, which also holds its own MBeanServerDelegate, so ten cached MBeans
     * give 11.
     */
    public Integer getMBeanCount() {
        return this.cache.getMBeanCount();
    }
    
    /**
     * Null or empty means *:*, which also lists the cache's delegate. Names come one per line; a
     * malformed pattern returns the text Exception : followed by the exception instead of
     * throwing.
     */
    public String queryMBeanNames(String pattern) {
        StringBuffer buf = new StringBuffer();
        
        if (pattern == null || pattern.equals("")) {
            pattern = "*:*";
        }
        try {
            ObjectName pat = new ObjectName(pattern);
            Set res = this.cache.queryNames(pat,null);
            Iterator ite = res.iterator();
            while (ite.hasNext()) {
                ObjectName on = (ObjectName)ite.next();
                buf.append(on.toString() + "\n");
            }
        }
        catch (Exception ex) {
            buf.append("Exception : " + ex.toString());
        }
        
        return buf.toString();
    }
    
    /**
     * The proxy map is copied under the lock and then walked without it, so proxies added or
     * removed meanwhile do not disturb the loop. Each MBean gets an array of its init tasks
     * followed by its refresh tasks, and a field that does not apply to a task type is reported as
     * -1 or N/A.
     */
    public TaskInfoMap getTasksStatus() {
        Map result = new HashMap();
        
        // copied under the lock that addMBean and removeMBean hold while they change the map
        Map proxies;
        synchronized(this.cachedMBeanInstanceLock) {
            proxies = new HashMap(this.objectNameToServerCachedMBeanProxy);
        }
        
        for (Iterator i = proxies.keySet().iterator(); i.hasNext();) {
            
            ObjectName objectName = (ObjectName) i.next();
            
            ServerCachedMBeanProxy proxy = (ServerCachedMBeanProxy) proxies.get(objectName);
            
            List tasks = new LinkedList();
            
            // add init tasks
            for (Iterator initIter = proxy.getInitTasks().iterator(); initIter.hasNext();) {
                
                InitAttributesTask initTask = (InitAttributesTask) initIter.next();
                TaskInfo task = new TaskInfo();
                task.setObjectName(objectName);
                task.setType("INIT");
                
                // Each status maps to its name. Any other value is reported as UNDEFINED.
                if (initTask.getStatus() == InitAttributesTask.UN_SCHEDULED) {
                    task.setStatus("UN_SCHEDULED");
                }
                else if (initTask.getStatus() == InitAttributesTask.SCHEDULED) {
                    task.setStatus("SCHEDULED");
                }
                else if (initTask.getStatus() == InitAttributesTask.WAITING) {
                    task.setStatus("WAITING");
                }
                else if (initTask.getStatus() == InitAttributesTask.RUNNING) {
                    task.setStatus("RUNNING");
                }
                else if (initTask.getStatus() == InitAttributesTask.TERMINATED) {
                    task.setStatus("TERMINATED");
                }
                else {
                    task.setStatus("UNDEFINED");
                }
                
                task.setInitPolicy(initTask.getInitPolicy());
                task.setInitInterval(initTask.getInitInterval());
                // Init tasks have no refresh interval, so -1 is reported.
                task.setRefreshInterval(-1);
                task.setAttributes((String[])initTask.getAttributeNames().toArray(new String[0]));
                
                tasks.add(task);
            }
            
            // add refresh tasks            
            
            for (Iterator refreshIter = proxy.getRefreshTasks().iterator(); refreshIter.hasNext();) {
                RefreshAttributesTask refreshTask = (RefreshAttributesTask) refreshIter.next();
                TaskInfo task = new TaskInfo();
                task.setObjectName(objectName);
                task.setType("REFRESH");

                if (refreshTask.getStatus() == InitAttributesTask.UN_SCHEDULED) {
                    task.setStatus("UN_SCHEDULED");
                }
                else if (refreshTask.getStatus() == InitAttributesTask.SCHEDULED) {
                    task.setStatus("SCHEDULED");
                }
                else if (refreshTask.getStatus() == InitAttributesTask.WAITING) {
                    task.setStatus("WAITING");
                }
                else if (refreshTask.getStatus() == InitAttributesTask.RUNNING) {
                    task.setStatus("RUNNING");
                }
                else if (refreshTask.getStatus() == InitAttributesTask.TERMINATED) {
                    task.setStatus("TERMINATED");
                }
                else {
                    task.setStatus("UNDEFINED");
                }
                
                // Refresh tasks have no init policy or init interval, so N/A and -1 are reported.
                task.setInitPolicy("N/A");
                task.setInitInterval(-1);
                task.setRefreshInterval(refreshTask.getRefreshInterval());
                task.setAttributes((String[])refreshTask.getAttributeNames().toArray(new String[0]));
                
                tasks.add(task);
            }
            
            result.put(objectName, (TaskInfo[]) tasks.toArray(new TaskInfo[0]));
        }

        return new TaskInfoMap(result);
    }

    /**
     * Reads the mxbean field of the MBeanInfo descriptor through reflection, so the code still
     * runs where MBeanInfo has no getDescriptor method; in that case the MBean is treated as a
     * standard MBean. An MXBean gets a proxy from javax.management.JMX, also found by reflection;
     * any other MBean gets a plain invocation-handler proxy. InstanceNotFoundException passes
     * through unchanged and other reflection failures become ReflectionException.
     */
    private ServerCacheCallback getCacheCallbackProxy(ObjectName objectName)
            throws InstanceNotFoundException, ReflectionException {
        boolean isMXBean = false;
        
        try {
            MBeanInfo mbeanInfo = this.mbeanServer.getMBeanInfo(objectName);
            Method getDescriptor = MBeanInfo.class.getMethod("getDescriptor");
            Object descriptor = getDescriptor.invoke(mbeanInfo);
            Method getFieldValue = descriptor.getClass()
                    .getMethod("getFieldValue", String.class);
            String mxbean = (String) getFieldValue.invoke(descriptor, "mxbean");
            // Comparing from the literal makes a missing field, read as null, count as not an
            // MXBean.
            isMXBean = "true".equals(mxbean);
        } catch (NoSuchMethodException ex) {
            //the MBeanInfo class does not have a getDescriptor method
            //in this case, we assume this is not an MXBean
            isMXBean = false;
        } catch (InstanceNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ReflectionException(ex,
                    "Cannot get MBean descriptor to find out if [" +
                    objectName.getCanonicalName() + "] is an MXBean.");
        }

        ServerCacheCallback callback;
        if (isMXBean) {
            try {
                Class jmx = Class.forName("javax.management.JMX");
                Method newMXBeanProxy = jmx.getMethod("newMXBeanProxy",
                        MBeanServerConnection.class,
                        ObjectName.class,
                        Class.class);
                callback = (ServerCacheCallback)
                        newMXBeanProxy.invoke(jmx, this.mbeanServer, objectName,
                        ServerCacheCallback.class);
                logger.logp(Level.FINEST, LOG_CLASS, "getAttributeCachingPolicyListener",
                        "Retrieved an AttributeCachingPolicyListener proxy to the MXBean [{0}]",
                        new Object[] { objectName });
            } catch (Exception ex) {
                throw new ReflectionException(ex,
                        "Failed to retrieve MXBean proxy for:" + objectName.getCanonicalName());
            }
        } else {
            callback = (ServerCacheCallback)
                 MBeanServerInvocationHandler.newProxyInstance(this.mbeanServer, objectName,
                     ServerCacheCallback.class, false);
            logger.logp(Level.FINEST,
                        LOG_CLASS,
                        "getCacheCallback",
                        "Retrieved a CacheCallback proxy to the MBean [{0}]",
                        new Object[] { objectName });
        }

        return callback;
    }
    
    /**
     * True only when the MBeanInfo lists exactly the operation void
     * cachingStartedBy(javax.management.ObjectName); the check fetches the MBeanInfo on every
     * call.
     */
    private boolean isInterestedInCachingStart(ObjectName objectName) 
    throws InstanceNotFoundException, IntrospectionException, ReflectionException {       
        
        final String[] paramTypes = new String[] {
            ObjectName.class.getName()
        };
        
        return this.doesMBeanHaveOperation(objectName, 
                                           "cachingStartedBy", paramTypes, Void.TYPE.getName());
    }
    
    /**
     * Either signature counts: the second form matches an MBean whose info declares the policy
     * parameter as javax.management.openmbean.CompositeData instead of AttributeCachingPolicyMap.
     */
    private boolean isInterestedInCachingPolicyChanges(ObjectName objectName) 
    throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        
        //TODO: this check should be performed once on registerMBean => Mbean is registered as "interested"
        return this.doesMBeanHaveOperation(objectName, 
                                           "attributeCachingPoliciesChanged", 
                                           new String[] {
                                               ObjectName.class.getName(),
                                               AttributeCachingPolicyMap.class.getName()
                                           }, 
                                           Void.TYPE.getName())
            || this.doesMBeanHaveOperation(objectName, 
                                           "attributeCachingPoliciesChanged", 
                                           new String[] {
                                               ObjectName.class.getName(),
                                               "javax.management.openmbean.CompositeData"
                                           }, 
                                           Void.TYPE.getName());
    }
    
    /**
     * Fetches the MBeanInfo on every call and scans its operations in order, stopping at the first
     * match; an MBean with no operations yields false.
     */
    private boolean doesMBeanHaveOperation(ObjectName objectName, String operationName, String[] paramTypes, String returnType)
    throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        boolean hasOperation = false;
        
        MBeanInfo mbeanInfo = this.mbeanServer.getMBeanInfo(objectName);
        
        MBeanOperationInfo[] operations = mbeanInfo.getOperations();
        
        int opCount = operations.length;
        
        for (int opIndex = 0; !hasOperation && opIndex < opCount; opIndex++) {
            MBeanOperationInfo op = operations[opIndex];
            hasOperation = this.isSameOperation(operationName, paramTypes, returnType, op);
        }
        
        return hasOperation;
    }
        
    /**
     * Compares the name, the return type and each parameter type as exact strings, in order. The
     * return type void matches only an operation that reports void, not one that reports
     * java.lang.Void, and an operation with one parameter more or fewer never matches.
     */
    private boolean isSameOperation(final String operationName, final String[] paramTypes, final String returnType, final MBeanOperationInfo mbeanOperation) {
        
        if (!operationName.equals(mbeanOperation.getName()))
            return false;
        
        if(!returnType.equals(mbeanOperation.getReturnType()))
            return false;
        
        MBeanParameterInfo[] mbeanParams = mbeanOperation.getSignature();
        
        if (paramTypes.length != mbeanParams.length)
            return false;
        
        final int paramCount = paramTypes.length;
        
        for(int i = 0; i < paramCount; i++){
            if(!paramTypes[i].equals(mbeanParams[i].getType()))
                return false;
        }
        
        return true;
    }
}
