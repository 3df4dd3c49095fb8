/*
 * Starts a kernel process and a bridge, and once the bridge is bound asks the kernel through
 * ServerAdapter to quit. The kernel process must then exit with status 0; waitFor blocks until it
 * does, and finally stops both processes.
 */
package com.sun.deg.sunvts.ms;

import javabridge.BridgeProcesses;
import javabridge.Main;

import junit.framework.TestCase;

public class QuitTest extends TestCase {

    public void testQuitEndsTheKernel() throws Exception {
        BridgeProcesses kernel = BridgeProcesses.startKernel();
        BridgeProcesses bridge = BridgeProcesses.startBridge(Main.class);
        try {
            bridge.await("/RemoteVTSK bound in registry");
            new ServerAdapter().quit("quit-test", BridgeProcesses.hostName());
            assertEquals(0, kernel.getProcess().waitFor());
        } finally {
            bridge.stop();
            kernel.stop();
        }
    }
}
