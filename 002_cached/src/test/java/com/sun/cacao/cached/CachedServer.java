package com.sun.cacao.cached;

import com.sun.cacao.cached.impl.client.ClientCacheManagerMBean;
import com.sun.cacao.cached.impl.server.TaskInfo;
import com.sun.cacao.cached.impl.server.TaskInfoMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import junit.framework.AssertionFailedError;

/**
 * The server side of the tests: an MBeanServer behind the JDK's RMI connector on a loopback port,
 * found through an RMI registry on that port, in this JVM or in a child one; and the cached-rmi
 * clients of it.
 */
public class CachedServer {

    private static final RMIServerSocketFactory LOOPBACK = new RMIServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        }
    };

    public static final String MANAGER_NAME = ClientCacheManagerMBean.OBJECT_NAME;

    public MBeanServer mbs;
    private int port;
    private Registry registry;
    private JMXConnectorServer server;

    /** Serves a new MBeanServer on the port. */
    public CachedServer(int port) throws Exception {
        this(MBeanServerFactory.newMBeanServer(), port);
    }

    private CachedServer(MBeanServer mbs, int port) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        this.mbs = mbs;
        this.port = port;
        registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
        start();
    }

    public static int freePort() throws IOException {
        ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    public void start() throws IOException {
        server = JMXConnectorServerFactory.newJMXConnectorServer(url("rmi", port),
            Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK), mbs);
        server.start();
    }

    public void stop() throws IOException {
        server.stop();
    }

    /** Stops the connector server and the registry. */
    public void close() throws Exception {
        server.stop();
        UnicastRemoteObject.unexportObject(registry, true);
    }

    private static JMXServiceURL url(String protocol, int port) throws IOException {
        return new JMXServiceURL("service:jmx:" + protocol + ":///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
    }

    /** Connects a cached client that tries to reconnect every 100 ms. */
    public static JMXConnector connect(int port, Map env) throws IOException {
        env.put("com.sun.cacao.cached.reconnect.interval", "100");
        return JMXConnectorFactory.connect(url("cached-rmi", port), env);
    }

    /**
     * Starts main in a new JVM and waits until it serves: its platform MBeanServer, holding a
     * Sample whose Cached attribute has the given value, on the port.
     */
    public static Process startChild(int port, int cached) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), CachedServer.class.getName(),
            String.valueOf(port), String.valueOf(cached)});
        builder.redirectErrorStream(true);
        Process child = builder.start();
        BufferedReader output = new BufferedReader(new InputStreamReader(child.getInputStream()));
        for (String line = output.readLine(); !"ready".equals(line); line = output.readLine()) {
            if (line == null) {
                throw new AssertionFailedError("server did not start");
            }
        }
        return child;
    }

    /** With the port alone, a client that connects, closes and returns; else the server. */
    public static void main(String[] args) throws Exception {
        if (args.length == 1) {
            connect(Integer.parseInt(args[0]), new HashMap()).close();
            return;
        }
        Sample sample = new Sample(0);
        sample.cached = Integer.parseInt(args[1]);
        ManagementFactory.getPlatformMBeanServer().registerMBean(sample, new ObjectName("test:type=Sample"));
        new CachedServer(ManagementFactory.getPlatformMBeanServer(), Integer.parseInt(args[0]));
        System.out.println("ready");
        Thread.sleep(Long.MAX_VALUE);
    }

    public static ClientCacheManagerMBean manager(MBeanServerConnection connection) throws Exception {
        return (ClientCacheManagerMBean) JMX.newMXBeanProxy(connection, new ObjectName(MANAGER_NAME),
                                                            ClientCacheManagerMBean.class);
    }

    /** Returns the task of the type that reads the attribute of the named MBean, or an empty one. */
    public static TaskInfo task(TaskInfoMap tasks, String name, String type, String attribute) throws Exception {
        TaskInfo[] infos = (TaskInfo[]) tasks.get(new ObjectName(name));
        for (int i = 0; infos != null && i < infos.length; i++) {
            if (infos[i].getType().equals(type) && Arrays.asList(infos[i].getAttributes()).contains(attribute)) {
                return infos[i];
            }
        }
        return new TaskInfo();
    }

    /** Waits up to 30 s for the attribute to have the value. */
    public static void awaitValue(MBeanServerConnection connection, String name, String attribute,
                                  Object value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object read = null;
        while (!value.equals(read = connection.getAttribute(new ObjectName(name), attribute))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionFailedError(name + " " + attribute + " is " + read + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Waits up to 30 s for the MBean to be, or not to be, in the client's cache. */
    public static void awaitRegistered(MBeanServerConnection connection, String name, boolean registered)
        throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (connection.isRegistered(new ObjectName(name)) != registered) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionFailedError(name + (registered ? " not registered" : " still registered"));
            }
            Thread.sleep(20);
        }
    }

    /**
     * Collects notifications and waits for them.
     */
    public static class Collector implements NotificationListener {

        public List received = new ArrayList();

        public synchronized void handleNotification(Notification notification, Object handback) {
            received.add(notification);
            notifyAll();
        }

        /**
         * Waits up to 30 s for a change of the named attribute to the value, or for a
         * notification of the type named by key when value is null.
         */
        public synchronized Notification await(String key, Object value) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                for (Iterator i = received.iterator(); i.hasNext();) {
                    Notification n = (Notification) i.next();
                    if (value == null ? key.equals(n.getType())
                        : n instanceof AttributeChangeNotification
                          && key.equals(((AttributeChangeNotification) n).getAttributeName())
                          && value.equals(((AttributeChangeNotification) n).getNewValue())) {
                        return n;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionFailedError(key + " " + value + " not received in " + received);
                }
                wait(left);
            }
        }
    }
}
