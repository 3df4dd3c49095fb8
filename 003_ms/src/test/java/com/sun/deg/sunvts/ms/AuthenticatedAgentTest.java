/*
 * Checks OS authentication through the bridge. A login with a wrong root password must be refused
 * with an Authentication failed message, and one with the known password must leave the host idle.
 * The kernel and bridge processes are started first and stopped in finally, bridge before kernel.
 */
package com.sun.deg.sunvts.ms;

import javabridge.BridgeProcesses;

import junit.framework.TestCase;

/**
 * login_agent where the bridge authenticates its users: the server trusts
 * the bridge's certificate and validates the user before sending commands.
 */
public class AuthenticatedAgentTest extends TestCase {

    public void testLoginValidatesTheUser() throws Exception {
        BridgeProcesses kernel = BridgeProcesses.startKernel();
        BridgeProcesses bridge = BridgeProcesses.startBridge(BridgeProcesses.class);
        try {
            // Logging in before the bridge prints this line could fail because the authenticator
            // is not yet bound, not because of the password.
            bridge.await("/RemoteVTSKAuthenticator bound in registry.");
            String host = BridgeProcesses.hostName();
            ServerAdapter adapter = new ServerAdapter();
            try {
                adapter.loginAgent("auth-test", host, "OS_Authentication", "root", "wrong");
                fail("a wrong password logged in");
            } catch (Exception expected) {
                assertTrue(expected.getMessage(), expected.getMessage().indexOf("Authentication failed") >= 0);
            }
            adapter.loginAgent("auth-test", host, "OS_Authentication", "root", BridgeProcesses.ROOT_PASSWORD);
            assertEquals("idle", adapter.getHostStatus("auth-test", host));
        } finally {
            bridge.stop();
            kernel.stop();
        }
    }
}
