/*
 * Tests a cached client whose server goes away. The server runs in a child JVM from
 * CachedServer.startChild, which blocks until the child prints ready, so it can be killed and
 * restarted on the same port with a different Cached value. The other test connects asynchronously
 * before any server exists. setUp only picks the port, and connector is kept in a field so
 * tearDown closes it whenever a test has not done so.
 */
package com.sun.cacao.cached;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import junit.framework.TestCase;

/**
 * A cached client whose server is away: it answers the cached attributes, refuses what needs the
 * server, and synchronizes again when the server is back.
 */
public class ConnectionLossTest extends TestCase {

    private static final String NAME = "test:type=Sample";

    private int port;
    private JMXConnector connector;
    private MBeanServerConnection connection;

    protected void setUp() throws Exception {
        port = CachedServer.freePort();
    }

    protected void tearDown() throws Exception {
        if (connector != null) {
            connector.close();
        }
    }

    public void testServerStopAndRestart() throws Exception {
        // The first child serves Cached = 1 and is killed in finally even if connecting fails.
        Process child = CachedServer.startChild(port, 1);
        try {
            connector = CachedServer.connect(port, new HashMap());
            connection = connector.getMBeanServerConnection();
            CachedServer.awaitRegistered(connection, NAME, true);
            CachedServer.awaitValue(connection, NAME, "Cached", new Integer(1));
        } finally {
            child.destroy();
            child.waitFor();
        }
        // Once the child is gone, the client must report OFFLINE yet still answer the cached 1 and
        // record when the connection was lost.
        CachedServer.awaitValue(connection, CachedServer.MANAGER_NAME, "ServerStatus", "OFFLINE");
        assertEquals(new Integer(1), connection.getAttribute(new ObjectName(NAME), "Cached"));
        assertNotNull(CachedServer.manager(connection).getConnectionLostDate());
        assertRefusals();

        // A second child on the same port serves Cached = 2. The client reconnects
        // (CachedServer.connect asks for a try every 100 ms), resynchronizes and replaces the
        // stale 1.
        child = CachedServer.startChild(port, 2);
        try {
            CachedServer.awaitValue(connection, CachedServer.MANAGER_NAME, "ServerStatus", "ONLINE");
            CachedServer.awaitValue(connection, NAME, "Cached", new Integer(2));
            connector.close();
            // Nulled so tearDown does not close the connector a second time.
            connector = null;
        } finally {
            child.destroy();
            child.waitFor();
        }
    }

    private void assertRefusals() throws Exception {
        ObjectName name = new ObjectName(NAME);
        try {
            connection.getAttribute(name, "Plain");
            fail("uncached attribute read while offline");
        } catch (IOException expected) {
        }
        try {
            // A set of a cached attribute fails as an MBeanException whose cause is the
            // IOException, while the other refused calls throw IOException directly.
            connection.setAttribute(name, new Attribute("Cached", new Integer(3)));
            fail("cached attribute set while offline");
        } catch (MBeanException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
        try {
            connection.invoke(name, "echo", new Object[] {"hello"}, new String[] {String.class.getName()});
            fail("operation invoked while offline");
        } catch (IOException expected) {
        }
        try {
            // Cache manager calls that need the server are refused like MBean calls.
            CachedServer.manager(connection).getTaskPoolSize();
            fail("task pool size read while offline");
        } catch (IOException expected) {
        }
    }

    public void testAsynchronousInitConnectsOnceTheServerIsUp() throws Exception {
        Map env = new HashMap();
        env.put("com.sun.cacao.cached.init.asynchronous", "true");
        // No server is listening yet; asynchronous init lets connect return anyway, with the
        // client OFFLINE.
        connector = CachedServer.connect(port, env);
        connection = connector.getMBeanServerConnection();
        assertEquals("OFFLINE", connection.getAttribute(new ObjectName(CachedServer.MANAGER_NAME), "ServerStatus"));
        try {
            connection.getAttribute(new ObjectName(NAME), "Plain");
            fail("attribute read before the server is up");
        } catch (IOException expected) {
        }
        AttributeList plain = new AttributeList();
        plain.add(new Attribute("Plain", new Integer(3)));
        try {
            connection.setAttributes(new ObjectName(NAME), plain);
            fail("attribute set before the server is up");
        } catch (IOException expected) {
        }
        // Starting the server only now checks that the client connects on its own and then fills
        // its cache.
        CachedServer server = new CachedServer(port);
        try {
            server.mbs.registerMBean(new Sample(0), new ObjectName(NAME));
            CachedServer.awaitValue(connection, CachedServer.MANAGER_NAME, "ServerStatus", "ONLINE");
            CachedServer.awaitRegistered(connection, NAME, true);
        } finally {
            connector.close();
            connector = null;
            server.close();
        }
    }
}
