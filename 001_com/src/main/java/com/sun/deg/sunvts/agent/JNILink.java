/*
 * Bridges agent requests to a native library that is loaded when the class initializes, through
 * one shared instance. Every native call is made while holding the class lock, so only one runs at
 * a time. Command calls choose between two native entry points by the authentication flag. Logon
 * checks the type and the user in Java before asking the native side to check the password.
 */
package com.sun.deg.sunvts.agent;

public class JNILink {

    static {
        System.loadLibrary("jniapi");
    }

    private static JNILink jniLink = new JNILink();

    native String vtsCommand(String encodedCommand);

    native String vtsShCommand(String shCommand);

    native String vtsAuthenticate(String password);

    /**
     * A null native result becomes an empty string. Only the first 5000 characters are echoed to
     * the log, but the full result is returned.
     */
    static String executeVTSKCommand(String encodedCommand, boolean userAuthenticationEnabled) {
        System.out.println("Sending command: " + encodedCommand);

        String result = "";
        synchronized(JNILink.class) {
            if (userAuthenticationEnabled) {
                result = jniLink.vtsCommand(encodedCommand);
            } else {
                result = jniLink.vtsShCommand(encodedCommand);
            }
        }

        if (result == null) {
            result = "";
        }

        if (result.length() > 5000) {
            System.out.println("Returning result: " + result.substring(0, 5000) + " ...");
        } else {
            System.out.println("Returning result: " + result);
        }

        return result;
    }

    static void validateUser(String authenticationType, String userName, String password) throws Exception {
        String errorMsg = "Could not log on to VTSK. ";
        if (! "OS_Authentication".equalsIgnoreCase(authenticationType)) {
            throw new Exception(errorMsg + "Invalid authenticationType: " +
                                (authenticationType == null ? "null" : authenticationType));
        }

        // Both checks ignore case, so "ROOT" also passes. The native call is reached only after
        // both checks pass.
        if (! "root".equalsIgnoreCase(userName)) {
            throw new Exception(errorMsg + "Only root user is supported.");
        }

        String result = "";
        synchronized(JNILink.class) {
            result = jniLink.vtsAuthenticate(password);
        }

        if (result == null) {
            result = "";
        }

        if (result.length() > 5000) {
            System.out.println("Returning result: " + result.substring(0, 5000) + " ...");
        } else {
            System.out.println("Returning result: " + result);
        }

        // Any result other than "Success" (in any case) fails, and the native text is appended to
        // the message.
        if (! "Success".equalsIgnoreCase(result)) {
            throw new Exception(errorMsg + result);
        }
    }
}
