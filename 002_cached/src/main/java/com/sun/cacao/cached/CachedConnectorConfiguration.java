package com.sun.cacao.cached;

/**
 * List of the cached connector client configuration properties.
 */
public class CachedConnectorConfiguration {
    
    /**
     * Cached connector notification type prefix.
     * 
     * Property value type: String
     */
    public static final String CACHED_CONNECTOR_NOTIF =
        "com.sun.cacao.cached.notification.forwarded";
    
    /**
     * Cached connector property prefix.
     * 
     * Property value type: String
     */
    public static final String CACHED_CONNECTOR =
        "com.sun.cacao.cached.connector";
    
    /**
     * Server cache manager mbean ObjectName.
     * 
     * Property value type: String
     */
    public static final String SERVER_CACHE_MANAGER_OBJECTNAME_STRING =
        "com.sun.cacao.cached.server.cache.manager.objectname.string";
    
    /**
     * Time interval between attempts to reconnect to the server
     * when a connection with the server was lost, in seconds.
     * 
     * Property value type: int
     * Default value: 30 seconds
     */
    public static final String RECONNECT_INTERVAL =
        "com.sun.cacao.cached.reconnect.interval";
    
    /**
     * Should the cached connector client be initialized asynchronously?
     * 
     * Property value type: boolean
     */
    public static final String ASYNCHRONOUS_INIT =
        "com.sun.cacao.cached.init.asynchronous";
    
    /**
     * Comma separated list of patterns used to select the MBeans to be cached.
     * A pattern can either be a fully qualified classname or MBean 
     * ObjectName or package name followed by '*' 
     * (e.g., com.example.package.*).     
     * When a classname pattern is provided, all mbeans of the specified type 
     * will be cached (including mbeans implementing any interface of the 
     * specified class or one of its ancestors).  
     * When a class package name pattern is provided, all mbeans of the 
     * classes defined in that package will be  cached.
     * When an ObjectName pattern (including wild cards) is provided, all 
     * mbeans matching the provided pattern will be cached.
     * When the filter property is not set, the default behaviour is that
     * no mbean will be cached.
     * 
     * Property value type: String
     * Default value: ""
     */
    public static final String FILTER_PATTERNS =
        "com.sun.cacao.cached.filter.patterns";
    
    /**
     * The cached connector manager mbean ObjectName.
     * 
     * Property value type: String
     */
    public static final String CACHE_MANAGER_OBJECT_NAME =
        "com.sun.cacao.cached.manager.objectname";
    
    /**
     * Dynamic attributes refresh policy default refresh rate.
     * 
     * Property value type: long
     * Default value: read only attributes with no listeners are refreshed 
     *                every hour
     */
    public static final String DEFAULT_REFRESH_INTERVAL =
        "com.sun.cacao.cached.policy.default.refresh";
    
    /**
     * Should the cached connector client call the MBeanServer.synchronize()
     * method at reconnection to the cached connector server when it cannot
     * send to the server the timestamp of the last notification received 
     * by the client through a given connection?
     * 
     * Property value type: boolean
     * Default value: the method is called if the timestamp of the last 
     * notification received by the client is unknown
     */
    public static final String USE_SYNCHRONIZE_WITHOUT_TIMESTAMPS =
        "com.sun.cacao.cached.synchronize.without.timestamps";
    
    /**
     * Name of the class implementing the object marshaller.
     * 
     * Property value type: String
     * Default value: "com.sun.cacao.cached.StateSerializableObjectMarshallerImpl"
     */
    public static final String OBJECT_MARSHALLER_IMPLEMENTATION =
        "com.sun.cacao.cached.marshaller.implementation";
    
    /**
     * ClassLoader to be used to load classes during marshalling/unmarshalling.
     * 
     * Property value type: java.lang.ClassLoader
     * Default value: no default value
     */
    public static final String OBJECT_MARSHALLER_CLASSLOADER =
        "com.sun.cacao.cached.marshaller.classloader";
    
    /**
     * ObjectName of MBean whose name's attribute value is a ClassLoader
     * to be used to load classes during marshalling/unmarshalling.
     * 
     * Property value type: javax.management.ObjectName
     * Default value: no default value
     */
    public static final String OBJECT_MARSHALLER_CLASSLOADER_OBJECTNAME =
        "com.sun.cacao.cached.marshaller.classloader.objectname";
    
    /**
     * Name or ObjectName of factory for creating a persistence manager implementation
     * for server-side
     * 
     * Property value type: String, or javax.management.ObjectName
     * Default value: none,
     *      e.g., "com.sun.cacao.cached.PersistenceManagerFactory"
     * The specified class must implement the 
     *      com.sun.cacao.cached.PersistenceManagerFactory interface.
     *
     */
    public static final String SERVER_PERSISTENCE_TOOLKIT_FACTORY =
        "com.sun.cacao.cached.server.persistence.factory";

    /**
     * Name of the ClassLoader to be used to load the persistence toolkit.
     * 
     * Property value type: String
     * Default value: default application loader
     */
    public static final String SERVER_PERSISTENCE_TOOLKIT_CLASSLOADER_OBJECTNAME =
        "com.sun.cacao.cached.server.persistence.classloader.objectname";

    /**
     * Name of factory for creating a persistence manager implementation
     * for client-side
     * 
     * Property value type: String
     * Default value: none,
     *      e.g., "com.sun.cacao.cached.PersistenceManagerFactory"
     * The specified class must implement the 
     *      com.sun.cacao.cached.PersistenceManagerFactory interface.
     *
     */
    public static final String CLIENT_PERSISTENCE_TOOLKIT_FACTORY =
        "com.sun.cacao.cached.client.persistence.factory";

    /**
     * Name of the ClassLoader to be used to load the persistence toolkit.
     * 
     * Property value type: String
     * Default value: default application loader
     */
    public static final String CLIENT_PERSISTENCE_TOOLKIT_CLASSLOADER =
        "com.sun.cacao.cached.client.persistence.classloader";

    /**
     * The remote cached connector server's host name.
     * 
     * Property value type: String
     */
    public static final String SERVER_HOST_NAME =
        "com.sun.cacao.cached.server.hostname";

    /**
     * The connection ID.
     *
     * When this property is set, a failed connection can be destroyed
     * and a new one created in its place on reconnection.
     *
     * Property value type: String
     */
    public static final String CONNECTION_ID =
        "com.sun.cacao.cached.connection.id";  

    /**
     * The cached connector master update and broadcast task pool size.
     * Valid values are: positive integers
     * 
     * Property value type: int
     * Default value: 3
     */
    public static final String TASK_POOL_SIZE =
        "com.sun.cacao.cached.taskpool.size";
    
    /**
     * Should the cached connector really unregister the cached MBeans
     * when it detects that the connection was lost?
     */ 
     public static final String UNREGISTER_ON_CONNECTION_LOSS = 
        "com.sun.cacao.cached.unregister.on.connection.loss";
}
