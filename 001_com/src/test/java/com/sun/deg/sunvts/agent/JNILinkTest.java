/*
 * Checks that JNILink hands back the kernel's replies. With no kernel listening, a call returns a
 * failure text instead of throwing. Once BridgeProcesses.startKernel reports the kernel listening,
 * commands return its answers, and validateUser either returns or throws with the kernel's refusal
 * reason.
 */
package com.sun.deg.sunvts.agent;

import javabridge.BridgeProcesses;

import junit.framework.TestCase;

/**
 * JNILink through the jniapi stand-in, which the build puts on
 * java.library.path, to the kernel stand-in.
 */
public class JNILinkTest extends TestCase {

    public void testKernelReplyIsPassedOn() throws Exception {
        String reply = JNILink.executeVTSKCommand("get_status", false);
        assertTrue(reply, reply.startsWith("Failed to reach VTSK at "));

        BridgeProcesses kernel = BridgeProcesses.startKernel();
        try {
            assertEquals("idle", JNILink.executeVTSKCommand("get_status", false));
            assertEquals("DONE", JNILink.executeVTSKCommand("start", true));
            // After start the status reads testing, so the kernel keeps its state between calls.
            assertEquals("testing", JNILink.executeVTSKCommand("get_status", true));

            JNILink.validateUser("os_authentication", "ROOT", BridgeProcesses.ROOT_PASSWORD);
            try {
                JNILink.validateUser("OS_Authentication", "root", "wrong");
                fail("a wrong password was accepted");
            } catch (Exception expected) {
                assertEquals("Could not log on to VTSK. Authentication failed: wrong password for root",
                             expected.getMessage());
            }
        } finally {
            kernel.stop();
        }
    }
}
