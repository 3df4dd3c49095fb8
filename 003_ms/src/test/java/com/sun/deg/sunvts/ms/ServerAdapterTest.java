/*
 * Runs ServerAdapter calls against a real kernel and bridge that start once for the whole class,
 * through JUnit 4 class-level setup and teardown. All tests share the host's state on that kernel,
 * and JUnit fixes no order among them. A test that changes lasting state, such as sessions, puts
 * it back. Each test gets a new ServerAdapter, but every call uses the same session id.
 */
package com.sun.deg.sunvts.ms;

import com.sun.deg.sunvts.data.CompositeTypeOption;
import com.sun.deg.sunvts.data.HostConfig;
import com.sun.deg.sunvts.data.LTPageData;
import com.sun.deg.sunvts.data.SimpleTypeOption;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javabridge.BridgeProcesses;
import javabridge.Main;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Every ServerAdapter call through Server, the bridge, jniapi and the
 * kernel stand-in with its machine (stubs/machine.txt).
 */
public class ServerAdapterTest {

    /**
     * The adapter keys its calls by this session id; every test uses this same value.
     */
    private static final String SESSION = "adapter-test";

    private static BridgeProcesses kernel;
    private static BridgeProcesses bridge;
    private static String host;

    private ServerAdapter adapter = new ServerAdapter();

    /**
     * The processes are held in static fields, so they start once for all tests. await blocks
     * until the bridge prints its registry line, and the host name is read only after that.
     */
    @BeforeClass
    public static void startBridge() throws Exception {
        kernel = BridgeProcesses.startKernel();
        bridge = BridgeProcesses.startBridge(Main.class);
        bridge.await("/RemoteVTSK bound in registry");
        host = BridgeProcesses.hostName();
    }

    /**
     * Stops the bridge before the kernel it talks to.
     */
    @AfterClass
    public static void stopBridge() throws Exception {
        bridge.stop();
        kernel.stop();
    }

    @Test
    public void agents() throws Exception {
        adapter.setUser(SESSION, "operator");
        // Authentication, user and password are all null here. This bridge accepts the login
        // without credentials, unlike the bridge in AuthenticatedAgentTest.
        adapter.loginAgent(SESSION, host, null, null, null);
        assertEquals(host, adapter.getCurrentAgents(SESSION).get(0));
        adapter.logoutAgent(SESSION, host);
        // After logout the list must be empty, so no other agent may still be logged in under this
        // session.
        assertTrue(adapter.getCurrentAgents(SESSION).isEmpty());
    }

    @Test
    public void host() throws Exception {
        HostConfig config = adapter.getHostConfig(SESSION, host);
        assertEquals("Linux", config.getConfig().get("os"));
        assertEquals("24 GB", config.getConfig().get("memory"));
        // checkManuf answers with the text "false", not with a boolean.
        assertEquals("false", adapter.checkManuf(SESSION, host));
        adapter.reprobe(SESSION, host);
        // The mode is checked through the page data, read with useCachedData false so that the new
        // mode comes from the kernel rather than from a cache.
        adapter.setMode(SESSION, host, "Online Stress");
        assertEquals("Online Stress", adapter.getLTPageData(SESSION, host, false).getMode());
        try {
            // A null mode here, and a null host below, are refused with these exact messages.
            adapter.setMode(SESSION, host, null);
            fail("a null mode was sent");
        } catch (Exception expected) {
            assertEquals("No mode is selected", expected.getMessage());
        }
        try {
            adapter.getHostStatus(SESSION, null);
            fail("a null host was sent");
        } catch (Exception expected) {
            assertEquals("host name must be specified", expected.getMessage());
        }
    }

    @Test
    public void tests() throws Exception {
        // The names are compared through List.toString, so both their order and their spelling are
        // fixed.
        assertEquals("[cputest, disktest, memtest]", adapter.listAllTests(SESSION, host).toString());
        adapter.enableTest(SESSION, host, "memtest");
        adapter.disableTest(SESSION, host, "cputest");
        // Passing true allows the cached page, and the enable and disable just made must already
        // show in it.
        LTPageData page = adapter.getLTPageData(SESSION, host, true);
        assertEquals(Boolean.TRUE, page.getTestEnabled().get("memtest"));
        assertEquals(Boolean.FALSE, page.getTestEnabled().get("cputest"));
        try {
            // Naming a test the host does not know throws with this message, not a generic error.
            adapter.enableTest(SESSION, host, "nosuchtest");
            fail("an unknown test was enabled");
        } catch (Exception expected) {
            assertEquals("No such test: nosuchtest", expected.getMessage());
        }

        // Start and stop change the status that both getHostStatus and the page data report:
        // testing while running, stopped after stopping.
        adapter.start(SESSION, host);
        assertEquals("testing", adapter.getHostStatus(SESSION, host));
        assertEquals("testing", adapter.getLTPageData(SESSION, host, false).getStatus());
        adapter.stop(SESSION, host);
        assertEquals("stopped", adapter.getHostStatus(SESSION, host));
        // The counters are reset before createTSSRLog, so the report shows a pass count of 0. Up
        // to 20 lines of it are read.
        adapter.resetTestCounters(SESSION, host);
        adapter.createTSSRLog(SESSION, host);
        assertTrue(adapter.getLog(SESSION, host, "tssr_log", 20).indexOf("Pass count: 0") >= 0);
    }

    @Test
    public void options() throws Exception {
        // The first global option is set to 7, sent back with the whole list, and must read back
        // as 7.
        List global = adapter.getGlobalOptions(SESSION, host);
        SimpleTypeOption maxErrors = (SimpleTypeOption) global.get(0);
        maxErrors.setValue(new String[] {"7"});
        adapter.setGlobalOptions(SESSION, host, global);
        assertEquals("7", ((SimpleTypeOption) adapter.getGlobalOptions(SESSION, host).get(0)).getValue()[0]);

        // The cast relies on getTestOptions returning an ArrayList. Index 5 of cputest's options
        // is a composite option.
        ArrayList options = (ArrayList) adapter.getTestOptions(SESSION, host, "cputest");
        CompositeTypeOption stopBy = (CompositeTypeOption) options.get(5);
        // Choosing Time and setting the second nested option to 45 checks that a composite's
        // choice and its nested values are both sent and read back.
        stopBy.setValue(new String[] {"Time"});
        ((SimpleTypeOption) stopBy.getNestedOptionsList().get(1)).setValue(new String[] {"45"});
        adapter.setTestOptions(SESSION, host, "cputest", options);
        stopBy = (CompositeTypeOption) adapter.getTestOptions(SESSION, host, "cputest").get(5);
        assertEquals("Time", stopBy.getValue()[0]);
        assertEquals("45", ((SimpleTypeOption) stopBy.getNestedOptionsList().get(1)).getValue()[0]);

        // disktest has per-device options; cputest has none.
        assertTrue(adapter.isDeviceOptExist(SESSION, host, "disktest"));
        assertFalse(adapter.isDeviceOptExist(SESSION, host, "cputest"));
        // Device options are addressed by test name and device name. The first option starts as
        // Enable and is changed to Disable.
        ArrayList deviceOptions = (ArrayList) adapter.getDeviceOptions(SESSION, host, "disktest", "c0t0d0");
        SimpleTypeOption readOnly = (SimpleTypeOption) deviceOptions.get(0);
        assertEquals("Enable", readOnly.getValue()[0]);
        readOnly.setValue(new String[] {"Disable"});
        adapter.setDeviceOptions(SESSION, host, "disktest", "c0t0d0", deviceOptions);
        readOnly = (SimpleTypeOption) adapter.getDeviceOptions(SESSION, host, "disktest", "c0t0d0").get(0);
        assertEquals("Disable", readOnly.getValue()[0]);
        // For a device without options the list holds a message string in place of options, so
        // callers must check the element type.
        List none = adapter.getDeviceOptions(SESSION, host, "disktest", "c0t2d0");
        assertEquals("No options for device disktest.c0t2d0", none.get(0));
    }

    @Test
    public void sessions() throws Exception {
        // The saved session records disktest as disabled. loadSession must bring that back after
        // resetSession has enabled it again.
        adapter.disableTest(SESSION, host, "disktest");
        adapter.saveSession(SESSION, host, false, "Component Stress", "Generic", "nightly");
        try {
            // Saving under an existing name with false as the third argument is refused. The next
            // call passes true and succeeds.
            adapter.saveSession(SESSION, host, false, null, "Generic", "nightly");
            fail("a saved session was overwritten");
        } catch (Exception expected) {
            assertEquals("Session nightly already exists", expected.getMessage());
        }
        adapter.saveSession(SESSION, host, true, null, "Host Specific", "nightly");
        assertEquals("[nightly]", adapter.listSessions(SESSION, host).toString());

        // resetSession enables disktest again, so the FALSE read after loading can only come from
        // loadSession.
        adapter.resetSession(SESSION, host);
        assertEquals(Boolean.TRUE, adapter.getLTPageData(SESSION, host, false).getTestEnabled().get("disktest"));
        adapter.loadSession(SESSION, host, null, "nightly");
        LTPageData loaded = adapter.getLTPageData(SESSION, host, false);
        assertEquals(Boolean.FALSE, loaded.getTestEnabled().get("disktest"));

        // The final resetSession leaves disktest enabled for the other tests, which share this
        // kernel.
        adapter.deleteSession(SESSION, host, "nightly");
        assertTrue(adapter.listSessions(SESSION, host).isEmpty());
        adapter.resetSession(SESSION, host);
    }

    @Test
    public void logs() throws Exception {
        adapter.start(SESSION, host);
        adapter.stop(SESSION, host);
        // Start followed by stop writes log lines. Exactly two lines are asked for, and the second
        // must end with the stop message.
        String[] lines = adapter.getLog(SESSION, host, "sunvts.info", 2).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1], lines[1].endsWith("Testing stopped"));

        adapter.createTSSRLog(SESSION, host);
        assertTrue(adapter.getLog(SESSION, host, "tssr_log", 50).startsWith("TSSR log of "));
        // Once the log is deleted, reading it throws FileNotFoundException rather than returning a
        // message.
        adapter.deleteLog(SESSION, host, "tssr_log");
        try {
            adapter.getLog(SESSION, host, "tssr_log", 5);
            fail("a deleted log was read");
        } catch (FileNotFoundException expected) {
        }
    }
}
