package com.sun.deg.sunvts.msagent;

import java.rmi.Remote;

/**
 * Remote interface through which a management server host validates a
 * user before its commands are accepted by the VTSK Java Bridge.
 */
public interface RemoteVTSKAuthenticator extends Remote {

    /**
     * Validates the user, and on success permits the calling host.
     *
     * @param authenticationType type of authentication
     * @param userName name of the user
     * @param password password of the user
     */
    public void validateUser(String authenticationType, String userName,
                             String password) throws Exception;
}
