/*
 * Remote command service. Each call is screened by caller address and, while user authentication
 * is on, by whether the caller's host has logged on through RemoteVTSKAuthenticatorImpl. A get_log
 * command is answered in Java by LogReader; every other command goes to the native layer through
 * JNILink, with the authentication flag choosing the native entry point. With authentication on,
 * the constructor builds a fresh key pair by running keytool, points the JVM's SSL key store
 * properties at it, and keeps its certificate for clients. start creates, exports and binds the
 * single instance once.
 */
package com.sun.deg.sunvts.agent;

import com.sun.deg.sunvts.msagent.RemoteVTSK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.StringTokenizer;

public class RemoteVTSKImpl implements RemoteVTSK {

    private boolean disableExternalConnection = false;
    private boolean disableUserAuthentication = false;
    private InetAddress localHost = null;
    private static RemoteVTSK vtsk = null;
    /**
     * Certificate of the key generated at startup; it is null when user authentication is
     * disabled.
     */
    private final Certificate CERTIFICATE;

    private RemoteVTSKImpl(String keyStoreFileName) throws Exception {
        String externalConnection = System.getProperty("external.connection");

        if (externalConnection != null &&
            externalConnection.equalsIgnoreCase("disable")) {
            disableExternalConnection = true;
            System.out.println("External connections disabled.");
        } else {
            System.out.println("External connections enabled.");
        }

        // Only the value "disable", in any case, turns authentication off. Any other value, or no
        // value, leaves it on.
        String userAuthentication = System.getProperty("user.authentication");

        if ((userAuthentication != null) &&
            userAuthentication.equalsIgnoreCase("disable")) {
            disableUserAuthentication = true;
            System.out.println("User authentication disabled.");
        } else {
            System.out.println("User authentication enabled.");
        }

        try {
            localHost = InetAddress.getLocalHost();
        } catch (UnknownHostException ex) {
            System.out.println("Failed to determine the IP address of this host. VTSK Java Bridge quiting...");
            System.exit(-1);
        }

        if (! disableUserAuthentication) {
            // This runs after localHost is set, since the key alias and the certificate name both
            // come from the host name.
            CERTIFICATE = generateCertificate(keyStoreFileName);
        } else {
            CERTIFICATE = null;
        }
    }

    public String executeVTSKCommand(String encodedCommand) throws Exception {
        String clientName = RemoteServer.getClientHost();
        InetAddress clientHost = InetAddress.getByName(clientName);

        if (disableExternalConnection && (! localHost.equals(clientHost))) {
            throw new RemoteException("Server running on " + clientHost.getCanonicalHostName() + " is not " +
                                      "permitted to connect to VTSK running on " + localHost.getCanonicalHostName() +
                                      ". VTSK running on " + localHost.getCanonicalHostName() + " has disabled" +
                                      " external connections." );
        }

        // The host must have passed validateUser earlier in this process. It is matched by address
        // only, not by user or session.
        if (userAuthenticationEnabled() && (! RemoteVTSKAuthenticatorImpl.isValidClientHost(clientHost))) {
            throw new RemoteException("Server running on " + clientHost.getCanonicalHostName() + " is not " +
                                      "permitted to connect to VTSK running on " + localHost.getCanonicalHostName() +
                                      ". The Server " + "can connect to the VTSK only after authentication." );
        }

        // The log format is "get_log <name> <lines>"; for example, "get_log messages 50" returns
        // the last 50 lines of /var/adm/messages. A missing count stays -1 and yields an empty
        // string, and a missing name makes LogReader throw.
        StringTokenizer tokenizer = new StringTokenizer(encodedCommand, " ");
        if (tokenizer.hasMoreTokens()) {

            String command = tokenizer.nextToken();

            if (command.equals("get_log")) {
                String logName = null;
                int noOfLines = -1;
                if (tokenizer.hasMoreTokens())
                    logName = tokenizer.nextToken();

                if (tokenizer.hasMoreTokens()) {
                    String lineCount = tokenizer.nextToken();
                    try {
                        noOfLines = Integer.parseInt(lineCount);
                    } catch (NumberFormatException nfe) {
                        throw new RemoteException("Invalid number " + lineCount + " specified for number of lines.");
                    }
                }

                return LogReader.getLogContents(logName, noOfLines);
            }
        }

        // This is also reached for an empty or blank command, since the tokenizer then has no
        // tokens.
        return JNILink.executeVTSKCommand(encodedCommand, userAuthenticationEnabled());
    }

    public boolean userAuthenticationEnabled() {
        if (disableUserAuthentication)
            return false;

        return true;
    }

    public Certificate getCertificate() throws Exception {

        if (disableUserAuthentication)
            throw new Exception("User authentication has been disabled!");

        return CERTIFICATE;
    }

    private Certificate generateCertificate(String keyStoreFileName) throws Exception {

        String machineName = "Unknown";
        if (localHost != null) {
            machineName = localHost.getCanonicalHostName();
        }

        String domain = "cn=" + machineName;

        File keyStoreFile = new File(keyStoreFileName);
        if (keyStoreFile.exists())
            keyStoreFile.delete();

        String keyAlias = localHost.getCanonicalHostName();
        // The key and the store share one password, the decimal form of a random long.
        String keyStorePassword = generateRandomString();
        String keyPassword = keyStorePassword;

        // These properties are set before the keystore exists, so the default SSL context, once
        // created, uses this file and this password.
        setKeyStoreProperties(keyStoreFileName, keyPassword);

        StringBuffer command = new StringBuffer(110);
        command.append("keytool -genkey -keyalg RSA -alias ");
        command.append(keyAlias);
        command.append(" -keystore ");
        command.append(keyStoreFileName);
        command.append(" -storepass ");
        command.append(keyStorePassword);
        command.append(" -keypass ");
        command.append(keyPassword);
        command.append(" -dname ");
        command.append(domain);
        // Runtime.exec splits this string on whitespace, so each appended value must contain no
        // spaces to stay one argument.
        String commandString = command.toString();

        Process process = Runtime.getRuntime().exec(commandString);
        // The process is waited for, but its exit status is not read; success is judged only by
        // the file appearing.
        process.waitFor();
        process.destroy();

        // wait up to 30 seconds for keytool to create the keystore
        int count = 0;
        while ((count < 30) && (! keyStoreFile.exists())) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
            count++;
        }

        if (! keyStoreFile.exists())
            throw new IOException("Failed to create Keystore file.");

        // The file must be readable by this process before it is loaded below with the same
        // generated password.
        commandString = "chmod 644 " + keyStoreFileName;
        process = Runtime.getRuntime().exec(commandString);
        process.waitFor();
        process.destroy();
        if (! keyStoreFile.canRead())
            throw new IOException("Keystore file doesn't have read permission");

        KeyStore serverKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream fis = new FileInputStream(keyStoreFileName);
        try {
            serverKeystore.load(fis, keyStorePassword.toCharArray());
        } finally {
            fis.close();
        }

        KeyStore.ProtectionParameter protectedKeyPassword = new KeyStore.PasswordProtection(keyPassword.toCharArray());
        // Fetches the key pair that keytool stored under the host-name alias. Its certificate is
        // what getCertificate hands to clients.
        KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)serverKeystore.getEntry(keyAlias, protectedKeyPassword);

        return pkEntry.getCertificate();
    }

    private void setKeyStoreProperties(String fileName, String password) {
        System.setProperty("javax.net.ssl.keyStore", fileName);
        System.setProperty("javax.net.ssl.keyStorePassword", password);
    }

    private String generateRandomString() {
        // A new generator is made on each call. The long can be negative, so the string may begin
        // with "-".
        SecureRandom randomNumberGenerator = new SecureRandom();
        long randomLong = randomNumberGenerator.nextLong();

        return String.valueOf(randomLong);
    }

    /**
     * Only the first call creates and binds the service; later calls return at once, even with
     * different arguments. The object is exported on an anonymous port with default sockets,
     * unlike the SSL export in RemoteVTSKAuthenticatorImpl.
     */
    public static synchronized void start(String bindName, Registry registry, String keyStoreFileName) throws Exception {

        if (vtsk != null)
            return;

        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager());
        }

        vtsk = new RemoteVTSKImpl(keyStoreFileName);

        RemoteVTSK vtskStub = (RemoteVTSK) UnicastRemoteObject.exportObject(vtsk);

        registry.rebind(bindName, vtskStub);

        System.out.println(bindName + " bound in registry");
    }
}
