/*
 * Runs a JMX server and a cached-connector client in one JVM. The server side exports the platform
 * MBeanServer through the JDK RMI connector, with the registry and connector bound to loopback on
 * a free port. The client connects through the same JNDI path under the cached-rmi protocol and
 * prints a cached attribute. It queries the client cache manager through an MXBean proxy, then
 * waits for one attribute change notification before reading the attribute again.
 */
import com.sun.cacao.cached.impl.client.ClientCacheManagerMBean;
import com.sun.cacao.cached.impl.server.TaskInfo;
import com.sun.cacao.cached.impl.server.TaskInfoMap;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * Example of the cached connector. It plays the server (the platform MBeanServer behind the JDK's
 * RMI connector on a loopback port, with the caching policy package.cache.xml found beside this
 * file on the class path), connects through a cached-rmi URL and prints a cached attribute, the
 * client cache manager's status and task list, and one change arriving.
 */
public class CachedExample {

    public static void main(String[] args) throws Exception {
        // the server
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Used for both the registry and the connector server, so neither listens beyond loopback.
        RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
            }
        };
        // Binding to port 0 lets the system pick a free port, which is read and then released so
        // the registry can take it.
        ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();
        LocateRegistry.createRegistry(port, null, loopback);
        String path = "/jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
        JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://" + path),
            Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
            ManagementFactory.getPlatformMBeanServer()).start();

        // the client
        JMXServiceURL url = new JMXServiceURL("service:jmx:cached-rmi://" + path);
        System.out.println("connecting to " + url);
        // JMXConnectorFactory picks the connector provider by the URL's protocol, here cached-rmi.
        JMXConnector connector = JMXConnectorFactory.connect(url);
        MBeanServerConnection connection = connector.getMBeanServerConnection();
        ObjectName threading = new ObjectName(ManagementFactory.THREAD_MXBEAN_NAME);
        // Polls every 100 ms, with no time limit, until the connection reports the Threading
        // MXBean registered.
        while (!connection.isRegistered(threading)) {
            Thread.sleep(100);
        }
        System.out.println("cached ThreadCount: " + connection.getAttribute(threading, "ThreadCount"));

        ClientCacheManagerMBean manager = (ClientCacheManagerMBean) JMX.newMXBeanProxy(connection,
            new ObjectName(ClientCacheManagerMBean.OBJECT_NAME), ClientCacheManagerMBean.class);
        System.out.println("server status: " + manager.getServerStatus() + " since "
            + manager.getConnectionEstablishedDate() + ", " + manager.getMBeanCount() + " MBeans cached");
        // Each value of the map is an array of TaskInfo, and one line is printed per task.
        TaskInfoMap tasks = manager.getTasksStatus();
        for (Iterator i = tasks.values().iterator(); i.hasNext();) {
            TaskInfo[] infos = (TaskInfo[]) i.next();
            for (int j = 0; j < infos.length; j++) {
                System.out.println("task " + infos[j].getType() + " " + infos[j].getObjectName() + " "
                    + Arrays.asList(infos[j].getAttributes()) + ": " + infos[j].getStatus());
            }
        }

        final Object lock = new Object();
        connection.addNotificationListener(threading, new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                AttributeChangeNotification change = (AttributeChangeNotification) notification;
                System.out.println("change: " + change.getAttributeName() + " "
                    + change.getOldValue() + " -> " + change.getNewValue());
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }, null, null);
        // The main thread takes the lock before starting the extra thread. A listener that fires
        // early blocks on the lock until wait releases it, so its notifyAll is not lost.
        synchronized (lock) {
            // Starting this thread, which lives five seconds, changes the thread count and so
            // gives the cache a change to report.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
            // Returns at the first notification or after ten seconds, whichever comes first.
            lock.wait(10000);
        }
        System.out.println("cached ThreadCount: " + connection.getAttribute(threading, "ThreadCount"));
        connector.close();
        // the server side keeps threads that are no daemons
        System.exit(0);
    }
}
