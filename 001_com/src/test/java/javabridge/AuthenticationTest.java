/*
 * Runs the kernel and BridgeProcesses.main, which binds RemoteVTSK and RemoteVTSKAuthenticator in
 * the registry on port 6483, then acts as a management server. A command sent before validation is
 * refused. The test then installs a JVM-wide SSL default that trusts only the certificate the
 * bridge returns. It checks three refusals of validateUser and one success, and sends the same
 * command again, which is now served.
 */
package javabridge;

import com.sun.deg.sunvts.msagent.RemoteVTSK;
import com.sun.deg.sunvts.msagent.RemoteVTSKAuthenticator;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import junit.framework.TestCase;

/**
 * The bridge where user authentication is on: a management server trusts
 * the bridge's certificate and validates root before sending commands.
 */
public class AuthenticationTest extends TestCase {

    public void testHostIsServedOnlyAfterValidation() throws Exception {
        BridgeProcesses kernel = BridgeProcesses.startKernel();
        BridgeProcesses bridge = BridgeProcesses.startBridge(BridgeProcesses.class);
        try {
            // main binds the authenticator after RemoteVTSK, so once this text appears both names
            // are in the registry.
            bridge.await("/RemoteVTSKAuthenticator bound in registry.");
            String host = BridgeProcesses.hostName();
            Registry registry = LocateRegistry.getRegistry("localhost", 6483);
            // The name uses the canonical host name, the same one main binds under.
            RemoteVTSK vtsk = (RemoteVTSK) registry.lookup("//" + host + "/RemoteVTSK");
            assertTrue(vtsk.userAuthenticationEnabled());
            try {
                vtsk.executeVTSKCommand("get_status");
                fail("a host that has not validated was served");
            } catch (RemoteException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().indexOf("only after authentication") >= 0);
            }

            // the certificate keytool made for this host
            X509Certificate certificate = (X509Certificate) vtsk.getCertificate();
            assertEquals("CN=" + host, certificate.getSubjectX500Principal().getName());
            // A fresh key store, loaded from null so it starts empty, holds just the bridge
            // certificate, so the trust managers accept only that certificate.
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry(host, certificate);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            // setDefault affects the whole test JVM, and it comes before any authenticator call.
            SSLContext.setDefault(context);

            RemoteVTSKAuthenticator authenticator =
                (RemoteVTSKAuthenticator) registry.lookup("//" + host + "/RemoteVTSKAuthenticator");
            assertRefused(authenticator, "OS_Authentication", "root", "wrong", "Authentication failed");
            assertRefused(authenticator, "OS_Authentication", "admin", BridgeProcesses.ROOT_PASSWORD,
                          "Only root user is supported.");
            assertRefused(authenticator, "LDAP", "root", BridgeProcesses.ROOT_PASSWORD,
                          "Invalid authenticationType: LDAP");
            // Success permits this host, so the get_status refused above now returns the kernel's
            // idle state.
            authenticator.validateUser("OS_Authentication", "root", BridgeProcesses.ROOT_PASSWORD);

            assertEquals("idle", vtsk.executeVTSKCommand("get_status"));
        } finally {
            // The bridge is stopped before the kernel it talks to.
            bridge.stop();
            kernel.stop();
        }
    }

    private void assertRefused(RemoteVTSKAuthenticator authenticator, String type, String user,
                               String password, String reason) throws Exception {
        try {
            authenticator.validateUser(type, user, password);
            fail(user + " was validated");
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().indexOf(reason) >= 0);
        }
    }
}
