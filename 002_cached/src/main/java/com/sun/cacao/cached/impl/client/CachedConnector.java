package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.CachedConnectorConfiguration;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * This class is the JSR 160 MBeanServerConnection couterpart of the cached adapter.
 *
 * This connector provide an implementation of a JMXConnector which will mimimize the
 * invocations sent to the JMX proxy by caching attribute values into memory.
 *
 * Applications which want to use the cacao.cached client API, must obtained a cached
 * connection object using the JMXConnectorFactory. The following sample illustrate how
 * to proceed:
 * <br><br>
 * <code>
 * JMXConnector _connector = null;
 * JMXServiceURL _url = new  JMXServiceURL("service:jmx:cached:rmi://server.example/jndi/jmxrmi");
 * Map environment;
 *
 *     environment = new HashMap();
 *     _connector = JMXConnectorFactory.newJMXConnector(_url, environment);
 *     _connector.connect();
 *     try {
 *         MBeanServerConnection connection = _connector.getMBeanServerConnection();
 *         // get myobject1 mbean
 *         ObjectName _test = new ObjectName("myobject", "name", "myobject1");
 *         String myAttr = (String) connection.getAttribute(_test, "myAttr");
 *     }
 *     finally {
 *         _connector.close();
 *     }
 * </code>
 *
 * The following environment keys tweak the cached connection behaviour:
 *      - com.sun.cacao.cached.init.asynchronous
 *      - com.sun.cacao.cached.reconnect.interval
 *      - com.sun.cacao.cached.server.hostname
 *      - com.sun.cacao.cached.unregister.on.connection.loss
 */
public class CachedConnector implements JMXConnector, NotificationListener {
    /**
     * One logger per package name, shared by every class of this package that asks for it.
     */
    private static Logger logger = Logger.getLogger(CachedConnector.class.getPackage().getName());
    private static final String LOG_CLASS = CachedConnector.class.getName();

    /**
     * Used by all the CachedConnection to schedule reconnection attempts. Its thread is a daemon,
     * so that it does not keep the JVM alive.
     */
    private static Timer reconnectScheduler = new Timer(true);

    /**
     * The wrapped MBeanServer connection address
     */
    private JMXServiceURL subConnectorAddress = null;

    /**
     * The cached environment
     */
    private Map environment = null;

    /**
     * The number of milliseconds between each attempts at reconnection the wrapped JMXConnector.
     * Passed as the value of the "com.sun.cacao.cached.reconnect.interval" env.
     */
    private int reconnectInterval = 10000; // ms

    /**
     * Do the cached connector must initialize their connection asynchronously.
     * Passed using the "com.sun.cacao.cached.init.asynchronous" env key.
     */
    private boolean asynchronousInit = false;

    /**
     * The hostname that identifies the target remote server.
     */
    private String serverHostName = "localhost";

    /**
     * The MBeanServerConnection that contain the cached MBeanServer
     */
    private CachedMBeanServerConnection connection = null;

    /**
     * The actual JMXConnector that opens the connection to the
     * remote cached MBeanServer
     */
    private JMXConnector wrappedConnector = null;

    /** Number of connection failures to the server */
    private Counter connectionFailureCnt;

    /** Number of notification lost */
    private Counter notificationLostCnt;

    /**
     * Setting this to true indicates that the scheduler thread must reset
     * the underlying connector before its next connection attempt.
     */
    private boolean resetConnection = false;

    /**
     * TimerTask responsible for connecting the wrapped connector to the server.
     * Each CachedConnection has its own reconnectTask.
     */
    private TimerTask reconnectTask = null;

    /**
     * Public constructor - create a new CachedConnector JMXConnector object.
     *
     * @param subConnectorAddress the JMX service URL
     * @param environment the initialization environment
     * @exception java.io.IOException initialization failed.
     */
    public CachedConnector(JMXServiceURL subConnectorAddress, Map environment) throws IOException {
        this.subConnectorAddress = subConnectorAddress;
        // The caller's map is kept by reference, so the connect(Map) merge also writes into it.
        this.environment = environment;

        // A null environment is replaced here, for the configuration read below too, so later
        // containsKey and putAll calls need no null check.
        if (this.environment == null) {
            this.environment = environment = new HashMap();
        }

        // Build the sub-connector to establish a up-stream connection to the node were
        // the cached cacao is running
        wrappedConnector = JMXConnectorFactory.newJMXConnector(subConnectorAddress, this.environment);
        // Register a connection listener to get notified when the physical connection dies
        wrappedConnector.addConnectionNotificationListener(this, null, null);

        Statistics ins = Statistics.getInstance();
        connectionFailureCnt = ins.createCounter("cached.connector.connectionFailure", false);
        notificationLostCnt = ins.createCounter("cached.connector.notifLost", false);

        // Load configuration
        if (environment != null) {
            // Only the key's presence counts; a value of "false" still turns on asynchronous init.
            // This is read only here, so passing the key later to connect(Map) has no effect.
            if (environment.containsKey(CachedConnectorConfiguration.ASYNCHRONOUS_INIT)) {
                asynchronousInit = true;
            }

            // Load the reconnect-interval configuration parameter
            try {
                Object value = environment.get(CachedConnectorConfiguration.RECONNECT_INTERVAL);
                if (value != null) {
                    // Any value type works through toString. For example, Integer 5000 or "5000"
                    // both give 5000. On a parse failure the 10000 ms default is kept.
                    reconnectInterval = Integer.parseInt(value.toString());
                }
            } catch (NumberFormatException e) {
                logger.logp(Level.FINE, LOG_CLASS, "<init>", "unable to get value for key \"{0}\", value must be a parseable integer", new Object[] {CachedConnectorConfiguration.RECONNECT_INTERVAL});
            }

            // Load the server-hostname configuration parameter
            try {
                // A non-String value throws before the assignment, so the name stays "localhost".
                serverHostName = (String) environment.get(CachedConnectorConfiguration.SERVER_HOST_NAME);
                // If "com.sun.cacao.cached.server.hostname" is not defined in the CachedConnector
                // environment, then we get it from the wrapped connector's connection address
                if (serverHostName == null) {
                    serverHostName = subConnectorAddress.getHost();
                }
            } catch (java.lang.ClassCastException e) {
                logger.logp(Level.FINE, LOG_CLASS, "initConfiguration", "unable to get value for key \"{0}\", value must be of type \"{1}\"", new Object[] {CachedConnectorConfiguration.SERVER_HOST_NAME, String.class.getName()});
            }

        }
    }
    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#addConnectionNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
     */
    public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        // No notification emitter on such a connector
    }

    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#removeConnectionNotificationListener(javax.management.NotificationListener)
     */
    public void removeConnectionNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        // No notification emitter on such a connector
    }

    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#removeConnectionNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
     */
    public void removeConnectionNotificationListener(NotificationListener l, NotificationFilter f, Object handback) throws ListenerNotFoundException {
        // No notification emitter on such a connector
    }

    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#getMBeanServerConnection()
     */
    public MBeanServerConnection getMBeanServerConnection() throws IOException {
        // Created lazily, once per connector. The same instance survives reconnects and
        // wrapped-connector rebuilds.
        if (connection == null) {
            connection = new CachedMBeanServerConnection(environment);
        }

        return connection;
    }

    /**
     * Utility method that return the MBeanServerConnection object as a CachedMBeanServerConnection
     * object.
     *
     * @return the CachedMBeanServerConnection object
     */
    private CachedMBeanServerConnection getCachedMBeanServerConnection() {
        try {
            return (CachedMBeanServerConnection) getMBeanServerConnection();
        } catch (IOException ex) {
            // Callers get null instead of an IOException.
            return null;
        }
    }

    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#getConnectionId()
     */
    public String getConnectionId() throws IOException {
        // Reports the current wrapped connector, whose id changes after each rebuild by
        // resetConnection.
        return wrappedConnector.getConnectionId();
    }

    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#connect()
     */
    public synchronized void connect() throws IOException {
        connect(environment);
    }

    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#close()
     */
    public synchronized void close() throws IOException {
        try {
            // The listener is removed first, so a FAILED notification raised while closing cannot
            // restart reconnect polling.
            wrappedConnector.removeConnectionNotificationListener(this, null, null);
        } catch (ListenerNotFoundException ex) {
            logger.logp(Level.FINE, LOG_CLASS, "close", "unable to remove connection notification listener", ex);
        }

        // Cancelling before the wrapped close keeps a scheduled run from reconnecting a connector
        // that is being shut down.
        if (reconnectTask != null) {
            // Remove the associated TimerTask so that we don't try to reconnect any more
            reconnectTask.cancel();
            reconnectTask = null;
        }

        // Still null if getMBeanServerConnection was never called.
        if (connection != null) {
            connection.cleanUp();
        }

        // Be sure to close the sub-JMXConnector, so that its notification service
        // is correctly cleaned
        wrappedConnector.close();
    }

    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#getMBeanServerConnection(javax.security.auth.Subject)
     */
    public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException {
        // No subject delegation on such a connector
        throw new UnsupportedOperationException("subject delegation is not supported by cached connector");
    }

    /**(non-Javadoc)
     * @see javax.management.remote.JMXConnector#connect(java.util.Map)
     */
    public void connect(Map env) throws IOException {
        // Save new environment into our internal map
        if (env != null) {
            // The merged map is reused by every later reconnect attempt and connector rebuild.
            environment.putAll(env);
        }

        // The retry count is primed so the first scheduled run raises it to 0. On the synchronous
        // path it starts at 0, so a failure makes the first background attempt count 1.
        if (asynchronousInit) {
            // Initializing connection asynchronously. Start regular reconnection attempts
            // using the reconnectScheduler
            getCachedMBeanServerConnection().getClientCacheManager().setConnectionRetries(-1);
            startReconnectPolling();
        } else {
            try {
                // Synchronous initialization: connect and synchronize right away
                getCachedMBeanServerConnection().getClientCacheManager().setConnectionRetries(0);
                wrappedConnector.connect(environment);
                getCachedMBeanServerConnection().synchronize(wrappedConnector.getMBeanServerConnection());
            } catch (IOException ex) {
                // Force the wrapped connector to be rebuilt before the next attempt
                resetConnection = true;
                // Keep retrying in the background
                startReconnectPolling();
            }
        }
    }

    /**(non-Javadoc)
     * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
     */
    public void handleNotification(Notification notification, Object handback) {
        // Other types, such as OPENED and CLOSED, are ignored.
        if (notification.getType().equals(JMXConnectionNotification.NOTIFS_LOST) ||
                notification.getType().equals(JMXConnectionNotification.FAILED)) {

            if (notification.getType().equals(JMXConnectionNotification.NOTIFS_LOST)) {
                // If we lost some notifications we have no better solution than a full
                // resynchronize: close the wrapped connector and resync all the cache
                logger.log(Level.WARNING, "Notification may have been lost on cached connection to " + serverHostName + " - close + resync forced");
                notificationLostCnt.incrementValue();
                try {
                    // The listener stays registered across this close. Errors are dropped because
                    // polling rebuilds the connector anyway.
                    wrappedConnector.close();
                } catch (Exception ex){
                    // Ignored, the reconnectTask should be the one dealing with that
                }
            } else {
                logger.logp(Level.FINE, LOG_CLASS, "handleNotification", "connection to host \"{0}\" has been lost", serverHostName);
                connectionFailureCnt.incrementValue();
            }

            // A non-null task means polling is already running, and a second task would duplicate
            // attempts. A NOTIFS_LOST close above has still taken effect.
            if (reconnectTask != null) {
                // We prevent other thread from trying to start an already started reconnect refresh
                return;
            }

            // Record the time the connection was lost and mark reconnection as pending
            getCachedMBeanServerConnection().getClientCacheManager().setConnectionLostDate(new Date());
            // -1 so the first attempt of this outage counts as 0, as on the asynchronous init
            // path.
            getCachedMBeanServerConnection().getClientCacheManager().setConnectionRetries(-1);

            // Force the wrapped connector to be rebuilt before the next attempt
            resetConnection = true;
            // Runtime loss of connection, start reconnect polling
            startReconnectPolling();
        }
    }

    /**
     * Start or Restart the reconnection polling until it successfully pull
     * up the connection.
     */
    private void startReconnectPolling() {
        logger.logp(Level.FINE, LOG_CLASS, "startReconnectPolling", "start reconnection polling at {0}ms interval", String.valueOf(reconnectInterval));
        // Clients see the server as OFFLINE, and the cache is unsynchronized before the first
        // attempt runs.
        getCachedMBeanServerConnection().getClientCacheManager().setServerStatus(ClientCacheManagerMBean.OFFLINE);

        boolean clearCache = false;
        // Only the key's presence counts; its value is ignored.
        if (environment.containsKey(CachedConnectorConfiguration.UNREGISTER_ON_CONNECTION_LOSS)) {
            clearCache = true;
        }
        getCachedMBeanServerConnection().unsynchronize(clearCache);

        reconnectTask = new TimerTask() {
            /**(non-Javadoc)
             * @see java.util.TimerTask#run()
             */
            public void run() {
                // Holding the connector's lock keeps close() from running midway; a run that
                // starts after close() has cancelled this task does nothing.
                synchronized (CachedConnector.this) {
                    if (reconnectTask != this) {
                        return;
                    }
                    // All connectors share one Timer thread, so a slow connect delays every other
                    // connector's attempts. Throwable is caught because an exception escaping run()
                    // would kill that thread and cancel every task scheduled on it.
                    try {
                        // One reconnection attempt is started
                        getCachedMBeanServerConnection().getClientCacheManager().setConnectionRetries(getCachedMBeanServerConnection().getClientCacheManager().getConnectionRetries()+1);

                        logger.logp(Level.FINER, LOG_CLASS, "scheduled-reconnect", "initiate connection to host \"{0}\"", serverHostName);
                        // A JMXConnector that has failed or been closed cannot be connected again, so
                        // it is replaced first.
                        if (resetConnection) {
                            // A previous attempt failed, rebuild the wrapped connector first
                            resetConnection();
                        }

                        wrappedConnector.connect(environment);

                        // Now that the physical connection is establish, let's synchronize
                        // attributes and notification listener on behalf of the new connection
                        getCachedMBeanServerConnection().synchronize(wrappedConnector.getMBeanServerConnection());

                        logger.logp(Level.FINE, LOG_CLASS, "startReconnectPolling", "successfully reconnect to host \"{0}\"", serverHostName);

                        // If sub-connection is successful, then no more connection attempts are needed.
                        reconnectTask.cancel();
                        // Clearing the field lets handleNotification start new polling on the next
                        // loss.
                        reconnectTask = null;
                    } catch (IOException ex) {
                        logger.logp(Level.FINE, LOG_CLASS, "scheduled-reconnect", "unable to connect to host \"{0}\", retry in {1}ms", new Object[] {serverHostName, String.valueOf(reconnectInterval)});
                        // The next run will rebuild the connector before it tries again.
                        resetConnection = true;
                    } catch (Throwable ex) {
                        // Unexpected exception. Report it
                        logger.logp(Level.FINE, LOG_CLASS, "scheduled-reconnect", "caught an unexpected exception while trying to connect to host \"" + serverHostName + "\", retry in " + String.valueOf(reconnectInterval) + "ms", ex);
                    }
                }
            }
        };
        // The first attempt runs at once, then at fixed delay. With the 10000 ms default, each run
        // starts about 10 s after the previous one started, until success cancels the task.
        reconnectScheduler.schedule(reconnectTask, 0, reconnectInterval);
    }

    /**
     * Utility method that reset the wrapped connector by closing it and
     * creating a new one.
     *
     * @exception java.io.IOException resetting the connector failed.
     */
    protected void resetConnection() throws IOException {
        // First, remove the connection notif listener
        try {
            // Detaching from the old connector keeps its close from calling handleNotification.
            // The listener is re-added on the new connector below.
            wrappedConnector.removeConnectionNotificationListener(this, null, null);
        } catch (ListenerNotFoundException ex) {
            logger.logp(Level.FINE, LOG_CLASS, "handleNotification", "unable to remove connection notification listener, ignore");
        }

        // Make sure the wrapped JMXConnector will clean all its internal state
        try {
            wrappedConnector.close();
        } catch (IOException ex) {
            // A connector whose server has gone cannot close cleanly, and it would fail the same
            // way at every attempt; it is replaced all the same.
            logger.logp(Level.FINE, LOG_CLASS, "resetConnection", "unable to close the wrapped connector, ignore", ex);
        }
        // Recreate a new JMXConnector
        wrappedConnector = JMXConnectorFactory.newJMXConnector(subConnectorAddress, environment);
        // Add back the connection notification listener
        wrappedConnector.addConnectionNotificationListener(this, null, null);
    }
}
