package com.sun.deg.sunvts.msagent;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.Certificate;

/**
 * Remote interface of the VTSK Java Bridge, through which the management
 * server sends its commands to the VTSK of this host.
 */
public interface RemoteVTSK extends Remote {

    /**
     * Executes a VTSK command, or reads a log for <code>get_log</code>.
     *
     * @param encodedCommand the command without the host name
     * @return String the reply of the VTSK
     */
    public String executeVTSKCommand(String encodedCommand) throws Exception;

    /**
     * Gets the certificate the authenticator's SSL connections use.
     *
     * @return Certificate the certificate of this bridge
     */
    public Certificate getCertificate() throws Exception;

    /**
     * Tells whether users must be validated before sending commands.
     *
     * @return boolean true if user authentication is enabled
     */
    public boolean userAuthenticationEnabled() throws RemoteException;
}
