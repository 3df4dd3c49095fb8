package com.sun.deg.sunvts.ms;

import com.sun.deg.sunvts.data.HostConfig;
import com.sun.deg.sunvts.data.LTPageData;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides adapter for all the services of the Server.
 */
public class ServerAdapter {
    private Server server;
    private DataEncoder encoder = new DataEncoder();
    private DataParser parser = new DataParser();

    /**
     * Creates an adapter instance
     */
    public ServerAdapter() {
        // The server is fetched once at construction. Every command from this adapter goes through
        // it together with the caller's session id.
        server = Server.getServer();
    }

    /**
     * Checks whether device options exist for a test of specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host (must not be null)
     * @param testName Name of the test
     * @return boolean true if device options exist
     */
    public boolean isDeviceOptExist(String sessionId,
        String hostName, String testName) throws Exception {
        // The host is checked before anything is sent, so a null host never reaches the server.
        // The same check opens every method that takes a host.
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "does_deviceOpt_exist " + hostName;

        // A null test name sends "does_deviceOpt_exist host1" with no test.
        if (testName != null) {
            command = command + " " + testName;
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (returnValue == null) {
            throw new Exception(returnValue);
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other reply,
        // including an error message, reads as false.
        return Boolean.parseBoolean(returnValue);
    }
    /**
     * Sets the sys admin user name for VTS agents.
     *
     * @param sessionId Identifier of user's session with controller
     * @param userName Name of the system administrator user
     */
    public void setUser(String sessionId, String userName) throws Exception {
        String command = "set_user";

        // With a null user name, the bare "set_user" command is sent.
        if (userName != null) {
            command = command + " " + userName;
        }
        server.executeCommand(sessionId,command);
    }

    /**
     * Lists currently active VTS agents
     *
     * @param sessionId Identifier of user's session with controller
     * @return List List of agent summary objects
     */
    public List getCurrentAgents(String sessionId) throws Exception {
        String agentsListString =
            server.executeCommand(sessionId, "get_current_agents");
        // The reply text goes straight to the parser with no "DONE" check.
        return parser.parseAgentSummaryList(agentsListString);
    }

    /**
     * Logins specified agent with supplied authentication information
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host (must not be null)
     * @param authenticationType Type of authentication for login verification
     * @param userName Name of the user for login
     * @param password Password of the user for login
     */
    public void loginAgent(String sessionId, String hostName,
        String authenticationType, String userName, String password)
        throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "login_agent";

        // The host is always the first argument. Each later value is joined by one space, and a
        // null one is left out, so the values after it move up one place. For example, a null
        // authentication type with user "u1" and password "p1" sends "login_agent host1 u1 p1".
        command = command + " " + hostName;
        if (authenticationType != null) {
            command = command + " " + authenticationType;
        }
        if (userName != null) {
            command = command + " " + userName;
        }
        if (password != null) {
            command = command + " " + password;
        }
        server.executeCommand(sessionId,command);
    }

    /**
     * Logouts specified agent
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host (must not be null)
     */
    public void logoutAgent(String sessionId, String hostName)
        throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "logout_agent " + hostName;

        server.executeCommand(sessionId,command);
    }

    /**
     * Gets configuration details of the specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host
     * @return HostConfig Specified host information (configuration data)
     */
    public HostConfig getHostConfig(String sessionId, String hostName)
        throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "get_host_config " + hostName;
        String hostConfigString = server.executeCommand(sessionId,command);
        // The reply is parsed as configuration data without a "DONE" check.
        return parser.parseHostConfig(hostConfigString);
    }

    /**
     * Saves session of selected host with selected features.
     * Later this saved session can be loaded to recover the
     * selected features of the test sessions.
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host, session of which is to be saved
     * @param overwrite Permission for overwriting the existing session file
     * @param defaultMode Mode that must be replace the existing mode
     * @param sessionType Type of session
     * @param sessionName Name of the session
     */
    public void saveSession(String sessionId, String hostName,
        boolean overwrite, String defaultMode, String sessionType,
        String sessionName) throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "save_session " + hostName;

        // The overwrite flag, mode and type are sent only together with a session name. With a
        // null name the command is just "save_session host1" and those values are dropped.
        if (sessionName != null) {
            command = command + " " + encoder.encodeSaveSessionParams(
                    overwrite, defaultMode, sessionType, sessionName);
        }
        String returnValue = server.executeCommand(sessionId,command);

        // The reply is compared with "DONE" ignoring case. Any other reply becomes the exception
        // message, so the caller sees the server's own text.
        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Deletes saved session
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host, session of which is to be deleted
     * @param sessionName Name of the session
     */
    public void deleteSession(String sessionId, String hostName,
        String sessionName) throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "delete_session " + hostName;

        if (sessionName != null) {
            command = command + " " + sessionName;
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Lists saved session for specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host, sessions of which are to be listed
     * @return List List of session names
     */
    public List listSessions(String sessionId, String hostName)
        throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "list_sessions " + hostName;
        String sessions = server.executeCommand(sessionId,command);

        // The reply is split on commas into session names.
        return parser.parseDelimitedNames(sessions, ",");
    }

    /**
     * Loads a saved session for a host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host, sessions of which is to be loaded
     * @param defaultMode Mode under which the session is to be loaded
     * @param sessionName Name of the session
     */
    public void loadSession(String sessionId, String hostName,
        String defaultMode, String sessionName) throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "load_session " + hostName;

        // With a null session name the mode is dropped too, and the command is just "load_session
        // host1".
        if (sessionName != null) {
            command = command + " "
                + encoder.encodeLoadSessionParams(defaultMode, sessionName);
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Resets session for a host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host to be reset
     */
    public void resetSession(String sessionId, String hostName)
        throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "reset_session " + hostName;
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Reprobes a host specified
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host to be reprobed
     */
    public void reprobe(String sessionId, String hostName) throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "reprobe " + hostName;
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Sets available mode for specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host on which mode is to be set
     * @param mode  the specified mode
     */
    public void setMode(String sessionId,String hostName,String mode)
                    throws Exception {
        // The host check runs before the mode check, so a call with both null reports the missing
        // host.
        if (hostName == null) {
            throw new Exception("Host Name must be specified.");
        }
        String command = "set_mode " + hostName;
        if(mode != null) {
            // The mode is sent inside square brackets, e.g. "set_mode host1 [m1]".
            command = command + " [" + mode + "]";
        } else {
            throw new Exception("No mode is selected");
        }
        String returnValue = server.executeCommand(sessionId,command);
        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Sets global test options for a host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host for which global test options
     * is to be set
     * @param optionList Test options list
     */
    public void setGlobalOptions(String sessionId,
        String hostName, List optionList)
        throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "set_global_options " + hostName;
        // If the encoder gives null, the command carries only the host, "set_global_options
        // host1".
        String options = encoder.encodeTestOptions(optionList);

        if (options != null) {
            command = command + " " + options;
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Gets global test options for a host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host for which global test options
     * is to be retrieved
     * @return List of retrieved test options
     */
    public List getGlobalOptions(String sessionId, String hostName)
        throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "get_global_options " + hostName;
        String options = server.executeCommand(sessionId,command);

        // The reply is parsed as options without a "DONE" check.
        return parser.parseTestOptions(options);
    }

    /**
     * Gets data displayed in the Load and Test page of specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host for which data to be extracted
     * @param useCachedData Whether cached data is to be used
     * @return LTPageData Test data
     */
    public LTPageData getLTPageData(String sessionId,
        String hostName, boolean useCachedData) throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        // The flag is appended as "true" or "false", e.g. "get_ltpage_data host1 false". Both
        // arguments are always sent.
        String command = "get_ltpage_data " + hostName + " " + useCachedData;
        String ltPageDataString = server.executeCommand(sessionId,command);

        return parser.parseLTPageData(ltPageDataString);
    }

    /**
     * Lists all tests available for a host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host for which test names are to
     * be listed
     * @return List List of test names
     */
    public List listAllTests(String sessionId, String hostName)
        throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "list_all_tests " + hostName;
        String testList = server.executeCommand(sessionId,command);
        // The reply is split on commas into test names.
        return parser.parseDelimitedNames(testList, ",");
    }

    /**
     * Enables a specified test for a host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host for which a test is to be enabled
     * @param testName Name of the test that is to be enabled
     */
    public void enableTest(String sessionId, String hostName, String testName)
        throws Exception {
        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "enable_test " + hostName;

        // A null test name sends "enable_test host1" with no test.
        if (testName != null) {
            command = command + " " + testName;
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Disables a specified test for a host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host for which test is to be disabled
     * @param testName Name of the test that is to be disabled
     */
    public void disableTest(String sessionId, String hostName, String testName)
        throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "disable_test " + hostName;

        // A null test name sends "disable_test host1" with no test.
        if (testName != null) {
            command = command + " " + testName;
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Sets test options for a test of specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host on which test is be performed
     * @param testName Name of the test for which options to be updated
     * @param optionList List of test options to be updated
     */
    public void setTestOptions(String sessionId, String hostName,
        String testName, List optionList) throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "set_test_options " + hostName;

        if (testName != null) {
            command = command + " " + testName;
        }
        // The test name and the options are each optional. With a null test name, the encoded
        // options take the test name's position.
        String options = encoder.encodeTestOptions(optionList);

        if (options != null) {
            command = command + " " + options;
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Gets test options for a test of specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host on which test is be performed
     * @param testName Name of the test for which options are to be retrieved
     * @return List List of retrieved test options
     */
    public List getTestOptions(String sessionId,
        String hostName, String testName) throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "get_test_options " + hostName;

        // A null test name sends "get_test_options host1" with no test.
        if (testName != null) {
            command = command + " " + testName;
        }
        String options = server.executeCommand(sessionId,command);

        return parser.parseTestOptions(options);
    }

    /**
     * Set Device options enabled and disabled for particular test
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host, options of which is to be set
     * @param testName Name of the test for which options are to be set
     * @param deviceName Name of device
     * @param optionList List of device options to be set
     */
    public void setDeviceOptions(String sessionId, String hostName,
                                 String testName,String deviceName,
                                 List optionList)
        throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "set_device_options " + hostName;

        if (testName != null) {
            // The test and device are sent as one dotted token. For example, test "t1" and device
            // "d1" give "set_device_options host1 t1.d1". The device is only added when a test
            // name is given.
            command = command + " " + testName.concat(".").concat(deviceName);
        }
        // With a null test name, the encoded device options follow the host directly.
        String options = encoder.encodeDeviceOptions(optionList);

        if (options != null) {
            command = command + " " + options;
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Gets device options for particular test. If the options cannot be
     * retrieved, the returned list holds only the server's message.
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host, options of which are to be retrieved
     * @param testName Name of the test for which options are to be retrieved
     * @param deviceName Name of device
     * @return List List of retrieved options
     */
    public List getDeviceOptions(String sessionId, String hostName,
                                 String testName,String deviceName)
        throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "get_device_options " + hostName;

        if (testName != null) {
            // This uses the same dotted form as setDeviceOptions, e.g. "get_device_options host1
            // t1.d1".
            command = command + " " + testName.concat(".").concat(deviceName);
        }
        String options = server.executeCommand(sessionId,command);
        // A reply containing either phrase anywhere, matched case-sensitively, comes back as a
        // one-element list holding the raw reply instead of parsed options. Callers must tell this
        // message apart from a real option entry.
        if ((options.contains("Cannot retrieve"))||
            (options.contains("No options"))){
            List tempList = new ArrayList();
            tempList.add(options);
            return tempList;
        } else {
            return parser.parseDeviceOptions(options);
        }
    }

    /**
     * Gets status of a specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host for which status is to be taken
     * @return String String denoting status of specified host
     */
    public String getHostStatus(String sessionId, String hostName)
        throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "get_status " + hostName;
        // The reply is returned as is, with no "DONE" check, and its meaning is left to the
        // caller.
        return server.executeCommand(sessionId,command);
    }

    /**
     * Starts a VTS test on specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host on which test begins
     */
    public void start(String sessionId, String hostName)
        throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "start " + hostName;
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Stops a VTS test on specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host in which test is to be stopped
     */
    public void stop(String sessionId, String hostName) throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "stop " + hostName;
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Reset test counters for a host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host for which test counter are to
     * be reset
     */
    public void resetTestCounters(String sessionId, String hostName)
        throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        // The command word here is "reset", which is separate from the "reset_session" command
        // sent by resetSession.
        String command = "reset " + hostName;
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Deletes a test log
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host which contains the log to be deleted
     * @param logName Name of the log file that is to be deleted
     */
    public void deleteLog(String sessionId,String hostName,String logName)
        throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "delete_log " + hostName;

        // A null log name sends "delete_log host1" with no log.
        if (logName != null) {
            command = command + " " + logName;
        }
        String returnValue = server.executeCommand(sessionId,command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }

    /**
     * Gets a test log
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host to which log to be fetched
     * @param logName Name of the log file to be fetched
     * @param noOfLines Required number of lines from the log file
     * @return String Fetched part (lines) of the log file
     */
    public String getLog(String sessionId, String hostName,
        String logName, int noOfLines) throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "get_log " + hostName;

        if (logName != null) {
            command = command + " " + logName;
        }
        // A negative count leaves the count out of the command, while zero is sent, e.g. "get_log
        // host1 log1 0". With a null log name, a count takes the log name's position.
        if (noOfLines >= 0) {
            command = command + " " + noOfLines;
        }
        return server.executeCommand(sessionId,command);
    }

    /**
     * Check whether the manufacturing mode is set or not for desired host.
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostname Name of the host for which manufacturing mode
     * is to be checked.
     * @return String String denoting set or not
     */
    public String checkManuf(String sessionId, String hostname)
        throws Exception {

        if (hostname == null) {
            throw new Exception("host name must be specified");
        }
        String command = "check_manuf " + hostname;
        // The reply is returned unchanged, with no "DONE" check.
        return server.executeCommand(sessionId, command);
    }

    /**
     * This instruction creates a log file for specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostname Name of the host for which log file to be created
     */
    public void createTSSRLog(String sessionId, String hostname)
        throws Exception {

        if (hostname == null) {
            throw new Exception("host name must be specified");
        }
        String command = "create_tssr_log " + hostname;
        String returnValue = server.executeCommand(sessionId, command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }


    /**
     * Initializes quit process for specified host
     *
     * @param sessionId Identifier of user's session with controller
     * @param hostName Name of the host to be quit
     */
    public void quit(String sessionId, String hostName) throws Exception {

        if (hostName == null) {
            throw new Exception("host name must be specified");
        }
        String command = "quit " + hostName;
        String returnValue = server.executeCommand(sessionId, command);

        if (!returnValue.equalsIgnoreCase("DONE")) {
            throw new Exception(returnValue);
        }
    }
}
