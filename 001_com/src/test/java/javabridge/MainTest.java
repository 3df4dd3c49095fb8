/*
 * Starts the kernel and javabridge.Main as separate processes and drives the bridge as an RMI
 * client, checking its startup output, its refusal of a second instance, command replies and
 * get_log reads. The second test starts the bridge with no kernel and expects exit status 1. It
 * relies on no kernel being left listening.
 */
package javabridge;

import com.sun.deg.sunvts.msagent.RemoteVTSK;

import java.io.FileNotFoundException;
import java.rmi.registry.LocateRegistry;

import junit.framework.TestCase;

/**
 * The bridge as the README starts it, against the kernel stand-in, used by
 * an RMI client.
 */
public class MainTest extends TestCase {

    private RemoteVTSK lookup() throws Exception {
        return (RemoteVTSK) LocateRegistry.getRegistry("localhost", 6483)
            .lookup("//" + BridgeProcesses.hostName() + "/RemoteVTSK");
    }

    public void testBridgeServesTheKernel() throws Exception {
        BridgeProcesses kernel = BridgeProcesses.startKernel();
        BridgeProcesses bridge = BridgeProcesses.startBridge(Main.class);
        try {
            String started = bridge.await("/RemoteVTSK bound in registry");
            // await returns all output printed so far, so earlier startup lines can be checked
            // too.
            assertTrue(started, started.indexOf("VTSK found!") >= 0);
            assertTrue(started, started.indexOf("//" + BridgeProcesses.hostName() + "/RemoteVTSK bound") >= 0);

            BridgeProcesses second = BridgeProcesses.startBridge(Main.class);
            second.await("A javabridge instance may already be running.");
            // waitFor makes sure the second instance has ended before the first is checked to be
            // alive.
            second.getProcess().waitFor();
            assertTrue(bridge.getProcess().isAlive());

            RemoteVTSK vtsk = lookup();
            assertFalse(vtsk.userAuthenticationEnabled());
            assertEquals("DONE", vtsk.executeVTSKCommand("start"));
            assertEquals("testing", vtsk.executeVTSKCommand("get_status"));
            assertEquals("DONE", vtsk.executeVTSKCommand("stop"));
            assertEquals("stopped", vtsk.executeVTSKCommand("get_status"));
            // An unknown command comes back as the kernel's reply text, not as an exception.
            assertEquals("Unknown command: frobnicate", vtsk.executeVTSKCommand("frobnicate"));

            // logs
            String[] lines = vtsk.executeVTSKCommand("get_log sunvts.info 2").split("\n");
            assertEquals(2, lines.length);
            assertTrue(lines[0], lines[0].endsWith("vtsk: Testing started"));
            assertTrue(lines[1], lines[1].endsWith("vtsk: Testing stopped"));
            assertTrue(vtsk.executeVTSKCommand("get_log messages 3").indexOf("vtsk: VTSK started") >= 0);
            try {
                // A missing log reaches the client as a FileNotFoundException.
                vtsk.executeVTSKCommand("get_log no_such_log 5");
                fail("a missing log was read");
            } catch (FileNotFoundException expected) {
            }
            try {
                vtsk.executeVTSKCommand("get_log ../x 5");
                fail("a log outside the log directory was read");
            } catch (Exception expected) {
                assertEquals("Invalid log name: ../x", expected.getMessage());
            }
        } finally {
            bridge.stop();
            kernel.stop();
        }
    }

    public void testBridgeQuitsWithoutKernel() throws Exception {
        BridgeProcesses bridge = BridgeProcesses.startBridge(Main.class);
        bridge.await("VTSK not Found. VTSK Java Bridge quiting...");
        assertEquals(1, bridge.getProcess().waitFor());
    }
}
