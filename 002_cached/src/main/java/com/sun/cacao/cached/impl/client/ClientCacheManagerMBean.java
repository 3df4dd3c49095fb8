package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.AttributeCachingPolicyMap;
import com.sun.cacao.cached.impl.server.TaskInfoMap;

import java.io.IOException;
import java.util.Date;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

/**
 * ClientCacheManagerMBean provides an interface for manipulation and gathering statistical informations of cached MBeans.
 */
public interface ClientCacheManagerMBean {

	/**
	 * Fixed name in the com.sun.cacao.cached domain for this manager. The status constants below
	 * are compared with equals in ClientCacheManager, so a status string must match them exactly.
	 * SYNCHRONIZING counts as neither online nor offline there: the established date and the lost
	 * date are both reported, and calls to the server are attempted rather than rejected. Any
	 * other status value is treated the same way as SYNCHRONIZING.
	 */
	public static final String OBJECT_NAME =
		"com.sun.cacao.cached:type=ClientCacheManagerMBean";

	/**
	 * Connected client->server
	 */
	public final static String ONLINE = "ONLINE";
	/**
	 * Disconnected client->server
	 */
	public final static String OFFLINE = "OFFLINE";
	/**
	 * Client->server synchronizing
	 */
	public final static String SYNCHRONIZING = "SYNCHRONIZING";

	//
	// MBean Operations
	//

	/**
	 * Return uptime (in milliseconds) between client and server.
	 */
	public long getConnectionUptime();

	/**
	 * Returns the date at which the connection with the server was
	 * established.
	 */
	public Date getConnectionEstablishedDate();

	/**
	 * Returns the number of connection retries.
	 */
	public int getConnectionRetries();

	/**
	 * Return the date when the client has last lost the connection with the
	 * server.
	 */
	public Date getConnectionLostDate();

	/**
	 * Return the name of the MBean interface implmeneted by this MBean.
	 */
	public String getMBeanInterfaceName();

	/**
	 * Return the host name which hosts the Server JMXConnector on which this
	 * client JMXConnector is connected.
	 */
	public String getServerHostName();

	/**
	 * Returns the server status of the JMX connector : 
	 * ONLINE / OFFLINE / SYNCHRONIZING
	 */
	public String getServerStatus();

	/**
	 * Refresh cache values of on demand attributes(specified by attrNames
	 * String array) of cached MBean specified by ObjectName.
	 */
	public void refreshCachedAttributes(
		ObjectName on,
		String[] attrNames)
		throws InstanceNotFoundException;


	/**
	 * Refresh all the cached values of on demand attributes of cached MBean
	 * specified by ObjectName.
	 */
	public void refreshAllCachedAttributes(ObjectName on)
		throws InstanceNotFoundException;

	/**
	 * Return last time since a cached MBean attribute has been changed.
	 */
	public Date getLastRefresh(ObjectName on, String attrName);

	/**
	 * Returns the attribute caching policies of the given registered MBean,
	 */
	public AttributeCachingPolicyMap getAttributeCachingPolicies(
		ObjectName on)
		throws InstanceNotFoundException;

	/**
	 * Sets the attribute caching policies of the given registered MBean,
	 */
	public void setAttributeCachingPolicies(
		ObjectName on,
		AttributeCachingPolicyMap cachingPolicies)
		throws InstanceNotFoundException;

	/**
	 * Returns the type ancestors of the given cached MBean.
	 */
	public String[] getClassAncestors(ObjectName on)
		throws InstanceNotFoundException;

	/**
	 * Returns the number of awaiting tasks.
	 */
	public int getWaitingQueueSize() throws IOException;

	/**
	 * Returns the number of threads set on the server side.
	 */
	public int getTaskPoolSize() throws IOException;

	/**
	 * Sets the number of threads on the server side.
	 */
	public void setTaskPoolSize(int n) throws IOException;

	/**
	 * This function return the count of MBeans registered at the time of call
	 * to this API.
	 */
	public Integer getMBeanCount();

	/**
	 * This function return a list of the MBeans which matches the given MBeans
	 * names(may contains wilcards).
	 */
	public String queryMBeanNames(String pattern);

	/**
	 * Get monitoring informations regarding tasks on the server side.
	 */
	public TaskInfoMap getTasksStatus() throws IOException;

	/**
	 * Return filter patterns for registered cached MBeans.
	 */
	public ObjectName[] getFilterPatterns();

}
