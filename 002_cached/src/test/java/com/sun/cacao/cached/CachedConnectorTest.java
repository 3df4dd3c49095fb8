/*
 * Drives the cached-rmi connector end to end inside one JVM. setUp starts a CachedServer on a free
 * loopback port, registers the shared Sample under NAME, connects a cached client and waits until
 * that client sees the MBean; tearDown closes the client and then the server. Each test changes
 * the Sample's fields directly on the server side and checks what the client connection reports:
 * either at once, for values the cache must keep, or through helpers that poll for up to 30 s.
 * Server task state is read through the client cache manager proxy by task().
 */
package com.sun.cacao.cached;

import com.sun.cacao.cached.impl.client.ClientCacheManagerMBean;
import com.sun.cacao.cached.impl.server.TaskInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import junit.framework.TestCase;

/**
 * The jobs of the cached connector, tried as a client would: a cached-rmi connection to a
 * server holding a Sample MBean.
 */
public class CachedConnectorTest extends TestCase {

    private static final String NAME = "test:type=Sample";
    private static final String OTHER = "test:type=Sample,name=other";

    private int port;
    private CachedServer server;
    /**
     * The Sample object is held here as well as in the server, so tests can change its fields
     * without going through the connector and then see whether the client notices.
     */
    private Sample sample = new Sample(0);
    private JMXConnector connector;
    private MBeanServerConnection connection;

    protected void setUp() throws Exception {
        port = CachedServer.freePort();
        server = new CachedServer(port);
        server.mbs.registerMBean(sample, new ObjectName(NAME));
        connector = CachedServer.connect(port, new HashMap());
        connection = connector.getMBeanServerConnection();
        // The client fills its cache on its own schedule, so without this wait the first test call
        // could find NAME not yet registered on the client side.
        CachedServer.awaitRegistered(connection, NAME, true);
    }

    protected void tearDown() throws Exception {
        connector.close();
        server.close();
    }

    /** Waits until the first read of Cached is done, so that only the client asks for it. */
    private void awaitCachedInit() throws Exception {
        // Polls every 20 ms and fails the test once 30 s have passed without the INIT task of
        // Cached reaching TERMINATED.
        long end = System.currentTimeMillis() + 30000;
        while (!"TERMINATED".equals(task("INIT", "Cached").getStatus())) {
            assertTrue("init of Cached not done", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private TaskInfo task(String type, String attribute) throws Exception {
        // Fetches the whole task map over the connection on each call, so every poll sees the
        // current status; if no task of that type reads the attribute, the result is an empty
        // TaskInfo.
        return CachedServer.task(CachedServer.manager(connection).getTasksStatus(), NAME, type, attribute);
    }

    public void testConnectCreatesTheServerCacheManager() throws Exception {
        // ServerStatus is read from the client manager MBean, while the registration check looks
        // in the server's own MBeanServer for the manager that the connection set up there.
        assertEquals("ONLINE", connection.getAttribute(new ObjectName(CachedServer.MANAGER_NAME), "ServerStatus"));
        assertTrue(server.mbs.isRegistered(new ObjectName("com.sun.cacao.cached:type=ServerCacheManagerMBean")));
    }

    public void testPolicyFilesOverrideThoseOfAncestors() throws Exception {
        AttributeCachingPolicyMap policies =
            CachedServer.manager(connection).getAttributeCachingPolicies(new ObjectName(NAME));
        // package.cache.xml for SampleMBean and SampleBase, Sample.cache.xml for Sample
        assertEquals(1, policies.getAttributeCachingPolicy("Cached").getRetryCount());
        assertEquals(2, policies.getAttributeCachingPolicy("Polled").getRetryCount());
        assertEquals(100, policies.getAttributeCachingPolicy("Polled").getRefreshInterval());
        assertEquals(3, policies.getAttributeCachingPolicy("Failing").getRetryCount());
        assertEquals("lazy", policies.getAttributeCachingPolicy("Lazy").getInitPolicy());
        // Plain has no policy in any file, so it is not cached, and the cached-attribute test
        // below relies on this to read it live.
        assertNull(policies.getAttributeCachingPolicy("Plain"));
    }

    public void testCachedAttributeIsAnsweredFromTheCache() throws Exception {
        awaitCachedInit();
        // After init, Cached holds 0; changing the field to 5 must leave the cached 0, while the
        // uncached Plain shows the new 6 and the echo operation still goes to the MBean.
        assertEquals(new Integer(0), connection.getAttribute(new ObjectName(NAME), "Cached"));
        sample.cached = 5;
        sample.plain = 6;
        assertEquals(new Integer(0), connection.getAttribute(new ObjectName(NAME), "Cached"));
        assertEquals(new Integer(6), connection.getAttribute(new ObjectName(NAME), "Plain"));
        assertEquals("hello", connection.invoke(new ObjectName(NAME), "echo", new Object[] {"hello"},
                                                new String[] {String.class.getName()}));
    }

    public void testChangesAndNotificationsReachTheClient() throws Exception {
        CachedServer.Collector listener = new CachedServer.Collector();
        connection.addNotificationListener(new ObjectName(NAME), listener, null, null);
        // Polled changes with nothing more than a field write, so the new 3 can only come from the
        // server re-reading it; Cached, by contrast, reaches the client after sample.change.
        sample.polled = 3;
        listener.await("Polled", new Integer(3));
        assertEquals(new Integer(3), connection.getAttribute(new ObjectName(NAME), "Polled"));
        sample.change(7);
        listener.await("Cached", new Integer(7));
        assertEquals(new Integer(7), connection.getAttribute(new ObjectName(NAME), "Cached"));
        sample.event("sample.event");
        // A null value makes Collector.await match on the notification type alone, rather than on
        // an attribute change.
        listener.await("sample.event", null);
    }

    public void testRegistrationsReachTheClient() throws Exception {
        // Registration and unregistration on the server must both show up in the client's
        // isRegistered, which awaitRegistered polls.
        server.mbs.registerMBean(new Sample(0), new ObjectName(OTHER));
        CachedServer.awaitRegistered(connection, OTHER, true);
        server.mbs.unregisterMBean(new ObjectName(OTHER));
        CachedServer.awaitRegistered(connection, OTHER, false);
    }

    public void testSetCachedAttributeReachesTheMBeanAndTheCache() throws Exception {
        awaitCachedInit();
        // The set must write through to the MBean (field becomes 9) and into the cache: a later
        // field change to 10 still reads 9.
        connection.setAttribute(new ObjectName(NAME), new Attribute("Cached", new Integer(9)));
        assertEquals(9, sample.cached);
        sample.cached = 10;
        assertEquals(new Integer(9), connection.getAttribute(new ObjectName(NAME), "Cached"));
        // a set that fails on its way, or that the MBean refuses, leaves the cached value readable
        Object[] refused = {new Object(), "not a number"};
        // Each value must make setAttribute throw: a plain Object on its way to the server, a
        // string when the MBean rejects it. After each failure the cache must still answer 9.
        for (int i = 0; i < refused.length; i++) {
            try {
                connection.setAttribute(new ObjectName(NAME), new Attribute("Cached", refused[i]));
                fail(refused[i] + " was set");
            } catch (Exception expected) {
            }
            assertEquals(new Integer(9), connection.getAttribute(new ObjectName(NAME), "Cached"));
        }
    }

    public void testClientJvmExitsAfterClose() throws Exception {
        // Runs CachedServer.main with only the port, which connects, closes and returns; an exit
        // within 30 s with code 0 means closing the connector leaves nothing that keeps the JVM
        // alive.
        Process client = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), CachedServer.class.getName(), String.valueOf(port)}).inheritIO().start();
        try {
            assertTrue("the client's JVM did not exit", client.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, client.exitValue());
        } finally {
            // If the wait timed out, destroy kills the child so it does not outlive the test.
            client.destroy();
        }
    }

    public void testClientCacheManagerOperations() throws Exception {
        awaitCachedInit();
        ClientCacheManagerMBean manager = CachedServer.manager(connection);
        ObjectName name = new ObjectName(NAME);
        sample.cached = 4;
        // A refresh forces a new read, so 4, and later 5, are visible right away instead of the
        // cached value.
        manager.refreshCachedAttributes(name, new String[] {"Cached"});
        assertEquals(new Integer(4), connection.getAttribute(name, "Cached"));
        sample.cached = 5;
        manager.refreshAllCachedAttributes(name);
        assertEquals(new Integer(5), connection.getAttribute(name, "Cached"));
        assertNotNull(manager.getLastRefresh(name, "Cached"));
        assertTrue(Arrays.asList(manager.getClassAncestors(name)).contains(SampleMBean.class.getName()));

        AttributeCachingPolicyMap policies = manager.getAttributeCachingPolicies(name);
        policies.getAttributeCachingPolicy("Cached").setRefreshInterval(100);
        manager.setAttributeCachingPolicies(name, policies);
        // The REFRESH task's interval of 100 shows that a policy set on the client reached the
        // server's scheduler; 6 then arrives with no explicit refresh.
        assertEquals(100, task("REFRESH", "Cached").getRefreshInterval());
        sample.cached = 6;
        CachedServer.awaitValue(connection, NAME, "Cached", new Integer(6));

        // without threads the 100 ms refresh waits in the server's queue
        manager.setTaskPoolSize(0);
        long end = System.currentTimeMillis() + 30000;
        // Polls up to 30 s for a refresh to pile up in the queue, then checks the result after the
        // loop so a timeout fails clearly.
        while (manager.getWaitingQueueSize() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(manager.getWaitingQueueSize() > 0);
        // Restores threads so the queued work can run again.
        manager.setTaskPoolSize(5);
        assertEquals(5, manager.getTaskPoolSize());
        assertEquals(connection.getMBeanCount(), manager.getMBeanCount());
        // Names come back newline-terminated; only NAME matches test:* because OTHER is never
        // registered in this test.
        assertEquals(NAME + "\n", manager.queryMBeanNames("test:*"));
        assertNotNull(manager.getConnectionEstablishedDate());
        // While the connection is up, the lost date stays null.
        assertNull(manager.getConnectionLostDate());
    }
}
