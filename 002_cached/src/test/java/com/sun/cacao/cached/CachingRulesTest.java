/*
 * Checks the rules underneath the connector mostly without any connector. The policy file parser
 * and CachedAttribute equality are tested alone. A ServerCacheManager is built with all
 * constructor arguments null and registered in a fresh MBeanServer, and its INIT and refresh tasks
 * and timestamp synchronization are watched through getTasksStatus and its cached attributes. The
 * last two tests connect a real client and pass a marshaller, or client and server persistence
 * factories, in the environment map. awaitStatus and cached read straight from the manager, so no
 * connection is involved in those checks.
 */
package com.sun.cacao.cached;

import com.sun.cacao.cached.impl.CachingPoliciesHandler;
import com.sun.cacao.cached.impl.server.ServerCacheManager;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.TestCase;

import org.xml.sax.InputSource;

/**
 * The rules the cached connector's jobs rest on: policy files, init and refresh scheduling,
 * synchronization with timestamps, and marshalling and persistence through what a caller hands in.
 */
public class CachingRulesTest extends TestCase {

    private static final String NAME = "test:type=Sample";
    /**
     * The same name the connector tests find registered in the server after a client connects.
     */
    private static final String MANAGER = "com.sun.cacao.cached:type=ServerCacheManagerMBean";

    /**
     * JUnit builds a new test object for each test method, so each test gets its own empty
     * MBeanServer.
     */
    private MBeanServer mbs = MBeanServerFactory.newMBeanServer();

    private ServerCacheManager register() throws Exception {
        // Registering the manager after the Samples lets the tests check that it picks up MBeans
        // already present.
        ServerCacheManager manager = new ServerCacheManager(null, null, null, null, null, null, null);
        mbs.registerMBean(manager, new ObjectName(MANAGER));
        return manager;
    }

    private void awaitStatus(ServerCacheManager manager, String name, String attribute, String status)
        throws Exception {
        // Looks only at INIT tasks for the attribute, polling every 20 ms for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!status.equals(CachedServer.task(manager.getTasksStatus(), name, "INIT", attribute).getStatus())) {
            assertTrue(name + " " + attribute + " not " + status, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private CachedAttribute cached(ServerCacheManager manager, String name, String attribute) throws Exception {
        // Reads from the manager's map of cached attributes, keyed by attribute name.
        return (CachedAttribute) manager.getCachedMBean(new ObjectName(name)).getCachedAttributes().get(attribute);
    }

    public void testPolicyFileProperties() throws Exception {
        // Sets every policy property of X to a value that differs from its default, while Y sets
        // none.
        String xml = "<caching-policies><mbean class=\"a.B\"><attribute name=\"X\" cached=\"false\""
            + " refresh-interval=\"5\" refresh-activated=\"false\" init-policy=\"random\" init-interval=\"6\""
            + " blocked=\"false\" persistent=\"true\" on-connection-loss=\"unregister\" retry-count=\"7\""
            + " retry-interval=\"8\"/><attribute name=\"Y\"/></mbean></caching-policies>";
        CachingPoliciesHandler handler = new CachingPoliciesHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        // Policies are keyed first by MBean class name, then by attribute name.
        Map policies = (Map) handler.getCachingPolicies().get("a.B");
        // toString lists the properties in a fixed order, so this one string checks each parsed
        // value.
        assertEquals("[cached=false, refreshInterval=5, refreshActivated=false, initPolicy=random, initInterval=6,"
            + " retryCount=7, retryInterval=8, blocked=false, persistent=true, onConnectionLoss=unregister]",
            policies.get("X").toString());
        // An attribute element with no properties must equal a default policy.
        assertEquals(new AttributeCachingPolicy(), policies.get("Y"));
    }

    /** Attributes that equals finds equal are one key in a hash set, those of two names two. */
    public void testEqualAttributesAreOneHashKey() {
        // Six attributes checked as three pairs, (0,1), (2,3) and (4,5): the first pair
        // uninitialized, the other two initialized.
        CachedAttribute[] pairs = new CachedAttribute[6];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new CachedAttribute();
            pairs[i].setName("Cached");
            pairs[i].setInitialized(i >= 2);
        }
        // uninitialized attributes are equal whatever their values
        pairs[1].setValue(new Integer(1));
        // Two distinct exception objects with the same message must make the attributes equal.
        pairs[2].setException(new IllegalStateException("not ready"));
        pairs[3].setException(new IllegalStateException("not ready"));
        // Two distinct arrays with equal contents must also compare equal, with equal hash codes,
        // or the set would hold two keys.
        pairs[4].setValue(new Integer[] {new Integer(1)});
        pairs[5].setValue(new Integer[] {new Integer(1)});
        for (int i = 0; i < pairs.length; i += 2) {
            assertEquals(pairs[i], pairs[i + 1]);
            assertEquals(1, new HashSet(Arrays.asList(new Object[] {pairs[i], pairs[i + 1]})).size());
        }
        // Only the name differs now, and it alone must split the pair into two keys.
        pairs[1].setName("Polled");
        assertEquals(2, new HashSet(Arrays.asList(new Object[] {pairs[0], pairs[1]})).size());
    }

    public void testInitRetriesLazyReadsAndRefresh() throws Exception {
        Sample flaky = new Sample(2);
        // flaky ends with 3 reads of Failing and the value 42; broken ends with 4 reads, the first
        // plus the 3 retries of the Failing policy, and keeps an exception.
        Sample broken = new Sample(100);
        mbs.registerMBean(flaky, new ObjectName(NAME));
        mbs.registerMBean(broken, new ObjectName(NAME + ",name=broken"));
        ServerCacheManager manager = register();
        // Cached: queued at once, read once the pool is active
        awaitStatus(manager, NAME, "Cached", "WAITING");
        // The pool is not yet active, so the queued INIT of Cached stays waiting and the attribute
        // stays uninitialized.
        assertTrue(manager.getWaitingQueueSize() > 0);
        assertFalse(cached(manager, NAME, "Cached").isInitialized());
        manager.activateTaskPool();
        awaitStatus(manager, NAME, "Cached", "TERMINATED");

        // Failing: read after 100 ms, then retried 3 times every 50 ms while it fails
        awaitStatus(manager, NAME, "Failing", "TERMINATED");
        awaitStatus(manager, NAME + ",name=broken", "Failing", "TERMINATED");
        assertEquals(3, flaky.failingReads);
        assertEquals(new Integer(42), cached(manager, NAME, "Failing").getValue());
        assertEquals(4, broken.failingReads);
        assertNotNull(cached(manager, NAME + ",name=broken", "Failing").getException());

        // Lazy: read only when asked
        assertEquals("UN_SCHEDULED", CachedServer.task(manager.getTasksStatus(), NAME, "INIT", "Lazy").getStatus());
        assertEquals(0, flaky.lazyReads);
        // Asking for Lazy is what triggers its single read.
        manager.getCachedAttributes(new ObjectName(NAME), new String[] {"Lazy"});
        assertEquals(1, flaky.lazyReads);

        // Polled: read again every 100 ms
        flaky.polled = 5;
        long end = System.currentTimeMillis() + 30000;
        // The new value must arrive within 30 s through refreshes alone, with no call on the
        // manager.
        while (!new Integer(5).equals(cached(manager, NAME, "Polled").getValue())) {
            assertTrue("Polled not refreshed", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        mbs.unregisterMBean(new ObjectName(MANAGER));
    }

    public void testSynchronizeSendsWhatTheClientLacks() throws Exception {
        mbs.registerMBean(new Sample(0), new ObjectName(NAME));
        ServerCacheManager manager = register();
        // Refreshing everything yields each attribute with its lastRefresh, and latest is the
        // newest of those times.
        CachedAttribute[] read = manager.refreshAllCachedAttributes(new ObjectName(NAME));
        long latest = 0;
        for (int i = 0; i < read.length; i++) {
            latest = Math.max(latest, read[i].getLastRefresh().getTime());
        }
        CachedServer.Collector sent = new CachedServer.Collector();
        mbs.addNotificationListener(new ObjectName(MANAGER), sent, null, null);
        // test:type=Gone is not registered, so the manager must tell the client that it is gone.
        ObjectName[] held = new ObjectName[] {new ObjectName(NAME), new ObjectName("test:type=Gone")};

        // the client holds everything refreshed before latest + 1: only the gone MBean is told
        manager.syncWithTimestamps(held, new long[] {latest + 1, -1});
        // latest + 1 is newer than every refresh, so no attribute change is sent; the single
        // notification is the unregistration of Gone.
        assertEquals(1, sent.received.size());
        assertEquals("cached.JMX.mbean.unregistered", ((Notification) sent.received.get(0)).getType());

        // the attributes refreshed at latest are sent again, the older ones are not
        sent.received.clear();
        // Sending latest itself resends only attributes refreshed exactly at latest, so the
        // comparison includes that time. For example, refresh times 1000, 1000 and 998 with latest
        // = 1000 resend the two at 1000, while 1001 resends none.
        manager.syncWithTimestamps(held, new long[] {latest, -1});
        Set expected = new HashSet();
        for (int i = 0; i < read.length; i++) {
            if (read[i].getLastRefresh().getTime() == latest) {
                expected.add(read[i].getName());
            }
        }
        Set changed = new HashSet();
        // Only attribute changes count here; the unregistration of Gone sent in the same round is
        // skipped.
        for (Iterator i = sent.received.iterator(); i.hasNext();) {
            Object n = i.next();
            if (n instanceof AttributeChangeNotification) {
                changed.add(((AttributeChangeNotification) n).getAttributeName());
            }
        }
        assertEquals(expected, changed);

        // a client holding nothing is told of the MBean
        sent.received.clear();
        // Waiting with await, rather than counting received, allows for the registration notice
        // arriving after synchronize returns.
        assertEquals(2, manager.synchronize(new ObjectName[0]).length);
        sent.await("cached.JMX.mbean.registered", null);
    }

    public void testMarshallerCarriesValuesAndNotifications() throws Exception {
        int port = CachedServer.freePort();
        CachedServer server = new CachedServer(port);
        Sample sample = new Sample(0);
        server.mbs.registerMBean(sample, new ObjectName(NAME));
        Map env = new HashMap();
        // The marshaller is named by class, and the class loader is passed alongside it to load
        // that class; the change and event checks repeat those run over the default connection.
        env.put("com.sun.cacao.cached.marshaller.implementation", SerializingMarshaller.class.getName());
        env.put("com.sun.cacao.cached.marshaller.classloader", getClass().getClassLoader());
        JMXConnector connector = CachedServer.connect(port, env);
        try {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            CachedServer.awaitRegistered(connection, NAME, true);
            CachedServer.Collector listener = new CachedServer.Collector();
            connection.addNotificationListener(new ObjectName(NAME), listener, null, null);
            sample.change(7);
            listener.await("Cached", new Integer(7));
            assertEquals(new Integer(7), connection.getAttribute(new ObjectName(NAME), "Cached"));
            sample.event("sample.event");
            listener.await("sample.event", null);
        } finally {
            connector.close();
            server.close();
        }
    }

    public void testPersistentAttributeOutlivesTheServer() throws Exception {
        int port = CachedServer.freePort();
        CachedServer server = new CachedServer(port);
        Sample sample = new Sample(0);
        server.mbs.registerMBean(sample, new ObjectName(NAME));
        Map env = new HashMap();
        // Both connections use the same connection id, and the persistence factories store into
        // MemoryToolkit's static CLIENT and SERVER stores.
        env.put("com.sun.cacao.cached.connection.id", "persisted");
        env.put("com.sun.cacao.cached.client.persistence.factory", MemoryToolkit.class.getName());
        env.put("com.sun.cacao.cached.client.persistence.classloader", getClass().getClassLoader());
        env.put("com.sun.cacao.cached.server.persistence.factory", MemoryToolkit.Server.class.getName());
        JMXConnector first = CachedServer.connect(port, env);
        JMXConnector second = null;
        try {
            CachedServer.awaitRegistered(first.getMBeanServerConnection(), NAME, true);
            sample.change(5);
            long end = System.currentTimeMillis() + 30000;
            // Polls up to 30 s until the client store holds 5; by then the server store must hold
            // it too.
            while (!new Integer(5).equals(MemoryToolkit.CLIENT.value(NAME, "Cached"))) {
                assertTrue("Cached not stored", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            assertEquals(new Integer(5), MemoryToolkit.SERVER.value(NAME, "Cached"));
            server.close();

            // a later client, while the server is away, answers from what the first one stored
            env.put("com.sun.cacao.cached.init.asynchronous", "true");
            second = CachedServer.connect(port, env);
            assertEquals(new Integer(5), second.getMBeanServerConnection().getAttribute(new ObjectName(NAME), "Cached"));
        } finally {
            first.close();
            if (second != null) {
                second.close();
            }
        }
    }
}
