package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.CachedMBeanType;
import com.sun.cacao.cached.impl.server.ServerCacheManagerMBean;
import com.sun.cacao.cached.impl.server.TaskInfoMap;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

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
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

/**		
 * Implementation of ClientCacheManagerMBean
 */
public class ClientCacheManager extends NotificationBroadcasterSupport
		implements ClientCacheManagerMBean, MBeanRegistration, DynamicMBean {

	/**
	 * Proxy to ServerCacheManager
	 */
	private ServerCacheManagerMBean serverCacheManager = null;
	/**
	 * MBean server this manager is registered in, set by preRegister; getMBeanCount and
	 * queryMBeanNames dereference it, so they fail before registration.
	 */
	private MBeanServer cache = null;

	private String serverHostName = null;
	/**
	 * Starts OFFLINE, so every call that goes to the server throws IOException until a status
	 * other than OFFLINE is set.
	 */
	private String serverStatus = OFFLINE;
	private ObjectName[] filterPatterns = null;

	/**
	 * number of connection retries
	 */
	private int connectionRetries = 0;

	/**
	 * Date at which connection went offline
	 */
	private Date connectionLostDate = null;

	/**
	 * Date at which connection went online
	 */
	private Date connectionEstablishedDate = null;



	/**
	 * Map of objectname to fullclass name(package + class name should be unique)
	 */
	private Map objectNameToClassName = null;

	/**
	 * Map of class name to CachedMBeanType
	 */
	private Map classNameToCachedMBeanType = null;
	private StandardMBean mbeanDelegate;
	private Counter attributeChangeNotificationCnt;
	private Gauge cachingPoliciesChanges;

	/**
	 * Static, so one timer is shared by all instances; created on first use as a daemon thread, so
	 * it does not keep the JVM alive.
	 */
	private static Timer persistenceWriterTimer = null;

    /**
     * ObjectName to ClientCachedMBeanProxy
     */
    private Map objectNameToClientCachedMBeanProxy = null;



	/**
	 * to generate notifications
	 */
	private Object notifLock = new Object();
	/**
	 * Guarded by notifLock so each notification gets a distinct, increasing sequence number.
	 */
	private long seqNumber = 0;



    /**
	 * Public constructor.
	 */
	public ClientCacheManager() {
		initDelegate();
	}

    /**
     * The three-argument constructor is looked up reflectively so this still runs where it does
     * not exist; the statistics counters are only created on that path and stay null otherwise, so
     * every use checks for null.
     */
    private void initDelegate() {
        try {
            // try the three-argument StandardMBean constructor through reflection
            Class[] params = new Class[] {Object.class, Class.class, boolean.class};
            Constructor constr = StandardMBean.class.getConstructor(params);
            mbeanDelegate = (StandardMBean)constr.newInstance(new Object[] {this, ClientCacheManagerMBean.class, Boolean.TRUE});
            Statistics stats = Statistics.getInstance();
            if (stats != null) {
                attributeChangeNotificationCnt = stats.createCounter("cached.client.attrChangeNotification", false);
                cachingPoliciesChanges = stats.createGauge("cached.client.cachingPoliciesChanges");
            }
        } catch (Exception e) {
            // fall back to the two-argument StandardMBean constructor
            try {
                mbeanDelegate = new StandardMBean(this, ClientCacheManagerMBean.class);
            } catch (Exception me) {
                // Both constructors failed; the manager cannot be built without a delegate.
                throw new RuntimeException("Cannot create MBean", me);
            }
        }
    }




	/**
	 * Sets the map of class name to CachedMBeanType.
	 * @param classNameToCachedMBeanType 
	 */
	public void setClassNameToCachedMBeanType(Map classNameToCachedMBeanType) {
		// Stored by reference; getClassAncestors needs this map set before it is called.
		this.classNameToCachedMBeanType = classNameToCachedMBeanType;
	}
	
	
	
	
	/**
	 * Sets the map of ObjectName to class name.
	 */	
	public void setObjectNameToClassName(Map objectNameToClassName) {
		this.objectNameToClassName = objectNameToClassName;	
	}




	/**
	 * Stored by reference; every per-MBean lookup reads this map, so it must be set before those
	 * methods are called.
	 */
	public void setObjectNameToClientCachedMBeanProxy(Map objectNameToClientCachedMBeanProxy) {
		this.objectNameToClientCachedMBeanProxy = objectNameToClientCachedMBeanProxy;
	}




	/**
	 * Return filter patterns for registered cached MBeans. 
	 */
	public ObjectName[] getFilterPatterns() {return filterPatterns;}
	
	/**
	 * Set filter patterns for registered cached MBeans.
	 */
	public void setFilterPatterns(ObjectName[] patterns){
		this.filterPatterns = patterns;
	}




	public String getMBeanInterfaceName() {
		return ClientCacheManagerMBean.class.getName();
	}



	/**
	 * Return the host name which hosts the Server JMXConnector on which this client JMXConnector is connected.
	 */
	public String getServerHostName() {
		return serverHostName;
	}

	/**
	 * Set the host name which hosts the ServerConnector on which this client ClientCacheConnector is connected.
	 * @param serverName 
	 */
	public void setServerHostName(String serverName){
		this.serverHostName = serverName;
	}

	/**
	 * Return the status of the JMX connector
	 */
	public String getServerStatus() {
		return serverStatus;
	}
	
	/**
	 * Sets the status of the JMX connector.
	 * 
	 * @param status
	 */
	public void setServerStatus(String status){
		String old = serverStatus;
		serverStatus = status;
		// Sent even when the new status equals the old one.
		sendAttrNotif("ServerStatus", String.class.getName(), old, serverStatus);
	}
	
	public void setProxy(ServerCacheManagerMBean cacheManagerProxy) {
		serverCacheManager = cacheManagerProxy;
	}




    /**
     * Gets the attribute caching policies.
     * @param objectName ObjectName of the MBean to check
     * @return A map of the caching policies, not null.
     */
    public AttributeCachingPolicyMap getAttributeCachingPolicies(ObjectName objectName) throws InstanceNotFoundException {
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy.get(objectName);
        if (proxy == null) throw new InstanceNotFoundException(objectName.toString());
        // An unknown ObjectName throws rather than returning an empty map.
        return new AttributeCachingPolicyMap(proxy.getAttributeCachingPolicies());
    }

   /**
     * Sets the attribute caching policies for the given MBean.
     * @param objectName ObjectName of the MBean to check
	 * @param cachingPolicies The new caching policies to associate with the given MBean
     */
    public void setAttributeCachingPolicies(ObjectName objectName, AttributeCachingPolicyMap cachingPolicies) throws InstanceNotFoundException {
        long t0 = System.currentTimeMillis();
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy.get(objectName);
        if (proxy == null) throw new InstanceNotFoundException(objectName.toString());
        // The local proxy is updated first; if the server call then throws, the client keeps the
        // new policies and the gauge gets no sample.
        proxy.setAttributeCachingPolicies(cachingPolicies);
        serverCacheManager.setAttributeCachingPolicies(objectName, cachingPolicies);
        // Sample is elapsed milliseconds for the local and server update together.
        if (cachingPoliciesChanges != null) cachingPoliciesChanges.addSample(System.currentTimeMillis() - t0);
    }

	/**
	 * Returns the ancestors (syntax ~className).
	 */
	public String[] getClassAncestors(ObjectName objectName)throws InstanceNotFoundException{
		// An unknown ObjectName throws; a known name whose class has no CachedMBeanType returns
		// null.
		String key = (String)objectNameToClassName.get(objectName);
		if (key != null){
			CachedMBeanType cMBeanType = (CachedMBeanType) classNameToCachedMBeanType.get(key);
				if (cMBeanType != null)
					return cMBeanType.getAncestors();
		}
		else
			throw new InstanceNotFoundException(objectName.toString());
		return null;
	}


    /**
     * Return the last refresh time
     */
    public Date getLastRefresh(ObjectName objectName,String attrName){
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy.get(objectName);
		// Unlike the other per-MBean methods, an unknown ObjectName returns null instead of
		// throwing.
		if (proxy == null) return null;
		return proxy.getLastRefresh(attrName);
    }

    /**
     * Refreshes the given cached attributes on demand.
     */
    public void refreshCachedAttributes(ObjectName objectName, String[] attributeNames) throws InstanceNotFoundException {
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy.get(objectName);
        if (proxy == null) throw new InstanceNotFoundException(objectName.toString());
		try{
			proxy.refreshCachedAttributes(attributeNames);
		} catch (IOException ioe){
			// Wrapped because the interface declares only InstanceNotFoundException.
			throw new RuntimeException(ioe);
		}
    }  
    
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        // Keeps the server and registers under the requested name unchanged.
        this.cache = server;
        return name;
    }



    /**
     * Refreshes all cached attributes of the given MBean on demand.
     * @param objectName
     */
    public void refreshAllCachedAttributes(ObjectName objectName) throws InstanceNotFoundException {
        ClientCachedMBeanProxy proxy = (ClientCachedMBeanProxy)objectNameToClientCachedMBeanProxy.get(objectName);
        if (proxy == null) throw new InstanceNotFoundException(objectName.toString());
        try{
            proxy.refreshAllCachedAttributes();
        } catch (IOException ioe){
            throw new RuntimeException(ioe);
        }
    }


	
	public void postRegister(Boolean registrationDone) {

	}	
	
	public 	void preDeregister() throws Exception {
	}	

	public void postDeregister() {

	}
	
	
	/**
	 * Returns the waiting queue size of the server task pool. 
	 * @throws IOException
	 */
	public int getWaitingQueueSize()throws IOException{
		// Only OFFLINE is rejected; SYNCHRONIZING still reaches the server.
		if (getServerStatus().equals(OFFLINE))
			throw new IOException("unable to connect to server");
			return serverCacheManager.getWaitingQueueSize();	
	}	
	

	
	/**
	 * Tells the server to resize the task pool. 
	 * @param nb
	 * @throws IOException if client cannot send resize request to server
	 */
	public void setTaskPoolSize(int nb) throws IOException {
		if (getServerStatus().equals(OFFLINE))
			throw new IOException("unable to connect to server");
			serverCacheManager.setTaskPoolSize(nb);
	}

	/**
	 * Returns the task pool size on the server side.
	 * @return Task pool size of the server.
	 */
	public int getTaskPoolSize() throws IOException{
		if (getServerStatus().equals(OFFLINE))
			throw new IOException("unable to connect to server");
			return serverCacheManager.getTaskPoolSize();
	}
	
	/**
	 * Return JMXConnector up-time on client side
	 */
	public long getConnectionUptime() {
		// Null also while OFFLINE, so uptime is 0 then. Example: established at 1000 ms, now 4500
		// ms, uptime 3500 ms.
		Date init = getConnectionEstablishedDate();
		// return uptime if connection is established, 0 otherwise
		return init != null ? System.currentTimeMillis() - init.getTime() : 0; 
	}

	
	public int getConnectionRetries(){
		return connectionRetries;
	}
	
	public void setConnectionRetries(int connectionRetries){
		// Sent even when the count does not change.
		Integer old = new Integer(this.connectionRetries);
		this.connectionRetries = connectionRetries;
		sendAttrNotif("ConnectionRetries", int.class.getName(), old, new Integer(this.connectionRetries));
	}	
	
	
	public Date getConnectionLostDate() {
		//return date only if the server is not online
		if (getServerStatus().equals(ONLINE))
			return null;
		// Reported while OFFLINE or SYNCHRONIZING; hidden only while ONLINE.
		return connectionLostDate;
	}

	public void setConnectionLostDate(Date connectionLostDate){
		Date old = this.connectionLostDate;
		this.connectionLostDate = connectionLostDate;
		sendAttrNotif("ConnectionLostDate", Date.class.getName(), old, this.connectionLostDate);
	}	
	
	
	
	public Date getConnectionEstablishedDate() {
		//return date unless the server is offline
		
		if (getServerStatus().equals(ClientCacheManagerMBean.OFFLINE))
			return null;
		// Reported while ONLINE or SYNCHRONIZING; hidden only while OFFLINE.
		return connectionEstablishedDate;
	}


	static synchronized Timer getPersistenceWriterTimer() {
		if (persistenceWriterTimer == null) persistenceWriterTimer = new Timer(true);
		return persistenceWriterTimer;
	}



	public void setConnectionEstablishedDate(Date connectionEstablishedDate){
		Date old = this.connectionEstablishedDate;
		this.connectionEstablishedDate =  connectionEstablishedDate;
		sendAttrNotif("ConnectionEstablishedDate", Date.class.getName(), old, this.connectionEstablishedDate);
	}


	private void sendAttrNotif(String attrProperty, String attrType, Object oldValue, Object newValue) {
		// Number assignment and sending share the lock, so listeners receive notifications in
		// sequence order; the counter is updated outside it.
		synchronized (notifLock) {
			AttributeChangeNotification notif = new AttributeChangeNotification(this, seqNumber++, System.currentTimeMillis(), ("Attribute \"" + attrProperty + "\" changed"), attrProperty, attrType, oldValue, newValue);
			// Listeners can read the new value from the user data as well as from the
			// notification.
			notif.setUserData(newValue);
			sendNotification(notif);
		}
		if (attributeChangeNotificationCnt != null) attributeChangeNotificationCnt.incrementValue();
	}




	/**
	 * Returns the number of MBeans registered in the cache.
	 */
	public Integer getMBeanCount(){
		return cache.getMBeanCount();
	}


	/**
	 * This function return a list of the MBeans which matches the given MBeans names
	 * @param pattern MBean name, may contains wilcards
	 */
	public String queryMBeanNames(String pattern) {
		StringBuffer buf = new StringBuffer();
		// Null or empty means match every name.
		if (pattern == null || pattern.equals("")) pattern = "*:*";
		try {
			Set res = cache.queryNames(new ObjectName(pattern), null);
			for (Iterator ite = res.iterator(); ite.hasNext();) {
				ObjectName on = (ObjectName) ite.next();
				buf.append(on.toString() + "\n");
			}
		} catch (Exception ex) {
			// A malformed pattern is reported in the returned text, not thrown, so callers must
			// check for the "Exception : " prefix.
			buf.append("Exception : " + ex.toString());
		}
		return buf.toString();
	}

	/**
	 * All DynamicMBean calls go to the StandardMBean built on ClientCacheManagerMBean, so only
	 * methods of that interface are visible through the MBean server; the setters of this class
	 * are not.
	 */
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        return mbeanDelegate.getAttribute(attribute);
    }

    public AttributeList getAttributes(String[] attributes) {
        return mbeanDelegate.getAttributes(attributes);
    }

    public MBeanInfo getMBeanInfo() {
        return mbeanDelegate.getMBeanInfo();
    }

    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        return mbeanDelegate.invoke(actionName, params, signature);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        mbeanDelegate.setAttribute(attribute);
    }

    public AttributeList setAttributes(AttributeList attributes) {
        return mbeanDelegate.setAttributes(attributes);
    }

	public TaskInfoMap getTasksStatus() throws IOException {
		if (getServerStatus().equals(OFFLINE))
			throw new IOException("unable to connect to server");
			return serverCacheManager.getTasksStatus();
	}



}
