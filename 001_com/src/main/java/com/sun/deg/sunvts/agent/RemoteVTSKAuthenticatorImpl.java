/*
 * Remote logon service. Each call checks the caller's address, passes the credentials to JNILink,
 * and on success records that address in a process-wide set that RemoteVTSKImpl consults before
 * running commands. When the external.connection property is "disable", only callers resolving to
 * this host's own address are served. start exports one instance over SSL sockets and binds it
 * under the given name; later calls to start do nothing.
 */
package com.sun.deg.sunvts.agent;

import com.sun.deg.sunvts.msagent.RemoteVTSKAuthenticator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class RemoteVTSKAuthenticatorImpl implements RemoteVTSKAuthenticator {

    private boolean disableExternalConnection = false;
    private InetAddress localHost = null;
    private static RemoteVTSKAuthenticator vtskAuthenticator = null;
    /**
     * Hosts that have logged on. Entries are only ever added, so a host stays accepted for the
     * life of the process. The synchronized wrapper lets concurrent RMI calls share the set.
     */
    private static Set clientHostSet = Collections.synchronizedSet(new HashSet());

    private RemoteVTSKAuthenticatorImpl() throws RemoteException {
        String externalConnection = System.getProperty("external.connection");

        if (externalConnection != null &&
            externalConnection.equalsIgnoreCase("disable")) {
            disableExternalConnection = true;
        }

        try {
            localHost = InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            System.out.println("Failed to determine the IP address of this host. VTS Java Bridge quiting...");
            // Callers cannot be checked without the local address, so the process exits.
            System.exit(-1);
        }
    }

    public void validateUser(String authenticationType, String userName, String password) throws Exception {
        // Works only inside an RMI call. It gives the caller's host name, which is resolved here
        // so it can be compared with localHost by address.
        String clientName = RemoteServer.getClientHost();
        InetAddress clientHost = InetAddress.getByName(clientName);

        if (disableExternalConnection && (! localHost.equals(clientHost))) {
            throw new RemoteException("Server running on " + clientHost.getCanonicalHostName() + " is not " +
                                      "permitted to connect to VTSK running on " + localHost.getCanonicalHostName() +
                                      ". VTSK running on " + localHost.getCanonicalHostName() + " has disabled" +
                                      " external connections." );
        }

        // This throws on bad credentials, so the host is recorded only after a successful logon.
        JNILink.validateUser(authenticationType, userName, password);

        if (! clientHostSet.contains(clientHost))
            clientHostSet.add(clientHost);
    }

    static boolean isValidClientHost(InetAddress clientHost) {
        return clientHostSet.contains(clientHost);
    }

    public static synchronized void start(String bindName, Registry registry) throws RemoteException {

        if (vtskAuthenticator != null)
            return;

        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager());
        }

        vtskAuthenticator = new RemoteVTSKAuthenticatorImpl();

        RMIClientSocketFactory rmiClientSocketFactory = new SslRMIClientSocketFactory();
        // The server factory builds its sockets from the default SSL context, which reads
        // javax.net.ssl.keyStore properties such as those RemoteVTSKImpl sets.
        RMIServerSocketFactory rmiServerSocketFactory = new SslRMIServerSocketFactory();
        RemoteVTSKAuthenticator vtskAuthenticatorStub = (RemoteVTSKAuthenticator)UnicastRemoteObject.exportObject(vtskAuthenticator, 0,
                                                                                                                 rmiClientSocketFactory, rmiServerSocketFactory);
        registry.rebind(bindName, vtskAuthenticatorStub);

        System.out.println(bindName + " bound in registry.");
    }
}
