/*
 * Stand-in for the test kernel (VTSK), the host program that drives the
 * machine's devices. It is not rebuilt: it runs as the process "vtsk"
 * (started by the script stubs/vtsk), keeps its state in memory, writes the
 * logs under /var/sunvts/logs and answers the commands that the jniapi
 * stand-in forwards over a UNIX-domain socket.
 *
 * Settings, from the environment:
 *   VTSK_SOCKET         path of the socket (default /tmp/vtsk.socket)
 *   VTSK_ROOT_PASSWORD  the one password that authenticates root
 *   VTSK_MANUF          "true" when manufacturing mode is set
 *   VTSK_MACHINE        the machine's data file (see Machine)
 */
package vtsk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Kernel {

    static final String LOG_DIR = "/var/sunvts/logs";
    static final String MESSAGES = "/var/adm/messages";
    static final String INFO = "sunvts.info";
    static final String VERBOSE = "sunvts.verbose";
    static final String ERR = "sunvts.err";
    static final String VTSK_ERR = "vtsk.err";
    static final String TSSR = "tssr_log";

    private String rootPassword;
    private boolean manufacturing;
    private String status = "idle";
    private int passCount = 0;
    private boolean quitting = false;
    private String userName = null;
    /** the machine as read from its data file */
    private Machine initial;
    private Machine machine;
    /** saved sessions, Machine by name */
    private Map sessions = new TreeMap();

    public Kernel(String rootPassword, boolean manufacturing, Machine machine) {
        this.rootPassword = rootPassword;
        this.manufacturing = manufacturing;
        this.initial = machine;
        this.machine = machine.copy();
    }

    public static void main(String[] args) throws IOException {
        String socketPath = System.getenv("VTSK_SOCKET");
        if (socketPath == null || socketPath.length() == 0) {
            socketPath = "/tmp/vtsk.socket";
        }
        String machineFile = System.getenv("VTSK_MACHINE");
        if (machineFile == null || machineFile.length() == 0) {
            machineFile = "stubs/machine.txt";
        }
        Kernel kernel = new Kernel(System.getenv("VTSK_ROOT_PASSWORD"),
            "true".equalsIgnoreCase(System.getenv("VTSK_MANUF")), Machine.read(machineFile));
        kernel.serve(socketPath);
    }

    /**
     * Answers requests on the socket until a quit command.
     */
    void serve(String socketPath) throws IOException {
        new File(LOG_DIR).mkdirs();
        new File(MESSAGES).getParentFile().mkdirs();
        new File(LOG_DIR, ERR).createNewFile();
        new File(LOG_DIR, VTSK_ERR).createNewFile();
        appendLine(MESSAGES, "vtsk: VTSK started");
        log(INFO, "VTSK started");

        File socketFile = new File(socketPath);
        socketFile.delete();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socketPath));
        System.out.println("VTSK stand-in listening on " + socketPath);
        try {
            while (!quitting) {
                SocketChannel client = server.accept();
                try {
                    String request = read(client);
                    int newline = request.indexOf('\n');
                    String kind = newline < 0 ? request : request.substring(0, newline);
                    String argument = newline < 0 ? "" : request.substring(newline + 1);
                    String reply = handle(kind, argument);
                    client.write(ByteBuffer.wrap(reply.getBytes("UTF-8")));
                } finally {
                    client.close();
                }
            }
        } finally {
            server.close();
            socketFile.delete();
            appendLine(MESSAGES, "vtsk: VTSK exited");
        }
    }

    private static String read(SocketChannel client) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        while (client.read(buffer) > 0) {
            bytes.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Answers one request of the jniapi stand-in.
     *
     * @param kind cmd or sh for a command, auth for an authentication
     * @param argument the command, or the password
     * @return String the reply
     */
    synchronized String handle(String kind, String argument) throws IOException {
        if ("auth".equals(kind)) {
            if (rootPassword != null && rootPassword.equals(argument)) {
                return "Success";
            }
            log(VTSK_ERR, "Authentication of root failed");
            return "Authentication failed: wrong password for root";
        }
        String command = argument.trim();
        log(VERBOSE, "Received command: " + command);
        return execute(command);
    }

    private String execute(String command) throws IOException {
        StringTokenizer tokenizer = new StringTokenizer(command, " ");
        String verb = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";

        if (verb.equals("get_status")) {
            return status;
        } else if (verb.equals("start")) {
            // In this stub, start only marks the status as testing and counts a pass; no test runs
            // on any device, unlike the kernel it imitates.
            status = "testing";
            passCount++;
            log(INFO, "Testing started");
            log(VERBOSE, "Testing started, pass " + passCount);
            return "DONE";
        } else if (verb.equals("stop")) {
            status = "stopped";
            log(INFO, "Testing stopped");
            return "DONE";
        } else if (verb.equals("reset")) {
            passCount = 0;
            log(INFO, "Test counters reset");
            return "DONE";
        } else if (verb.equals("quit")) {
            quitting = true;
            log(INFO, "VTSK quitting");
            return "DONE";
        } else if (verb.equals("check_manuf")) {
            return String.valueOf(manufacturing);
        } else if (verb.equals("delete_log")) {
            String logName = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            File logFile = new File(LOG_DIR, logName);
            if (logName.length() == 0 || logName.indexOf('/') >= 0 || !logFile.isFile()) {
                return "Cannot delete log " + logName + ": no such log";
            }
            logFile.delete();
            return "DONE";
        } else if (verb.equals("create_tssr_log")) {
            PrintWriter writer = new PrintWriter(new FileWriter(new File(LOG_DIR, TSSR)));
            writer.println("TSSR log of " + InetAddress.getLocalHost().getHostName()
                + ", " + stamp());
            writer.println("Status: " + status);
            writer.println("Mode: " + machine.mode);
            writer.println("Pass count: " + passCount);
            Iterator tests = machine.testEnabled.keySet().iterator();
            while (tests.hasNext()) {
                String testName = (String) tests.next();
                writer.println("Test " + testName + ": "
                    + (Boolean.TRUE.equals(machine.testEnabled.get(testName)) ? "enabled" : "disabled"));
            }
            writer.close();
            return "DONE";
        }
        String argument = tokenizer.hasMoreTokens() ? tokenizer.nextToken("").trim() : "";
        String[] words = argument.split(" +");
        if (verb.equals("get_host_config")) {
            // The host configuration is fixed text read from the machine's data file, not gathered
            // from hardware.
            return machine.hostConfig;
        } else if (verb.equals("reprobe")) {
            // Reprobing only writes a log line here; no device is probed.
            log(INFO, "Devices probed");
            return "DONE";
        } else if (verb.equals("set_mode")) {
            if (!argument.startsWith("[") || !argument.endsWith("]") || argument.length() < 3) {
                return "Invalid mode: " + argument;
            }
            machine.mode = argument.substring(1, argument.length() - 1);
            log(INFO, "Mode set to " + machine.mode);
            return "DONE";
        } else if (verb.equals("set_user")) {
            userName = argument;
            log(INFO, "System administrator is " + userName);
            return "DONE";
        } else if (verb.equals("list_all_tests")) {
            return join(machine.testEnabled.keySet().iterator());
        } else if (verb.equals("get_ltpage_data")) {
            StringBuffer data = new StringBuffer();
            data.append(encode(status)).append('|').append(encode(machine.mode));
            Iterator tests = machine.testEnabled.keySet().iterator();
            while (tests.hasNext()) {
                String testName = (String) tests.next();
                data.append(';').append(encode(testName)).append('|')
                    .append(machine.testEnabled.get(testName));
            }
            return data.toString();
        } else if (verb.equals("enable_test") || verb.equals("disable_test")) {
            if (!machine.testEnabled.containsKey(argument)) {
                return "No such test: " + argument;
            }
            machine.testEnabled.put(argument, Boolean.valueOf(verb.equals("enable_test")));
            return "DONE";
        } else if (verb.equals("get_global_options")) {
            return machine.globalOptions;
        } else if (verb.equals("set_global_options")) {
            machine.globalOptions = argument;
            return "DONE";
        } else if (verb.equals("get_test_options")) {
            if (!machine.testOptions.containsKey(argument)) {
                return "No such test: " + argument;
            }
            return (String) machine.testOptions.get(argument);
        } else if (verb.equals("set_test_options")) {
            if (!machine.testOptions.containsKey(words[0])) {
                return "No such test: " + words[0];
            }
            machine.testOptions.put(words[0], words.length > 1 ? words[1] : "");
            return "DONE";
        } else if (verb.equals("does_deviceOpt_exist")) {
            return String.valueOf(machine.hasDeviceOptions(argument));
        } else if (verb.equals("get_device_options") || verb.equals("set_device_options")) {
            int dot = words[0].lastIndexOf('.');
            String testName = dot < 0 ? words[0] : words[0].substring(0, dot);
            if (!machine.testOptions.containsKey(testName)) {
                return "Cannot retrieve the options of device " + words[0] + ": no such test";
            }
            if (!machine.deviceOptions.containsKey(words[0])) {
                return "No options for device " + words[0];
            }
            if (verb.equals("get_device_options")) {
                return (String) machine.deviceOptions.get(words[0]);
            }
            machine.deviceOptions.put(words[0], words.length > 1 ? words[1] : "");
            return "DONE";
        } else if (verb.equals("save_session")) {
            // overwrite|mode|type|name
            String[] params = argument.split("\\|", -1);
            if (params.length != 4 || params[3].length() == 0) {
                return "Session name must be specified";
            }
            String sessionName = URLDecoder.decode(params[3], "UTF-8");
            if (sessions.containsKey(sessionName) && !Boolean.valueOf(params[0]).booleanValue()) {
                return "Session " + sessionName + " already exists";
            }
            Machine saved = machine.copy();
            if (params[1].length() > 0) {
                saved.mode = URLDecoder.decode(params[1], "UTF-8");
            }
            sessions.put(sessionName, saved);
            log(INFO, "Session " + sessionName + " saved ("
                + URLDecoder.decode(params[2], "UTF-8") + ")");
            return "DONE";
        } else if (verb.equals("load_session")) {
            // mode|name
            String[] params = argument.split("\\|", -1);
            String sessionName = params.length == 2 ? URLDecoder.decode(params[1], "UTF-8") : "";
            if (!sessions.containsKey(sessionName)) {
                return "No such session: " + sessionName;
            }
            machine = ((Machine) sessions.get(sessionName)).copy();
            if (params[0].length() > 0) {
                machine.mode = URLDecoder.decode(params[0], "UTF-8");
            }
            log(INFO, "Session " + sessionName + " loaded");
            return "DONE";
        } else if (verb.equals("delete_session")) {
            if (sessions.remove(argument) == null) {
                return "No such session: " + argument;
            }
            return "DONE";
        } else if (verb.equals("list_sessions")) {
            return join(sessions.keySet().iterator());
        } else if (verb.equals("reset_session")) {
            machine = initial.copy();
            log(INFO, "Session reset");
            return "DONE";
        }
        log(ERR, "Unknown command: " + verb);
        return "Unknown command: " + verb;
    }

    private static String join(Iterator names) {
        StringBuffer list = new StringBuffer();
        while (names.hasNext()) {
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(names.next());
        }
        return list.toString();
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private void log(String logName, String message) throws IOException {
        appendLine(LOG_DIR + File.separator + logName, "vtsk: " + message);
    }

    private static void appendLine(String fileName, String message) throws IOException {
        FileWriter writer = new FileWriter(fileName, true);
        writer.write(stamp() + " " + message + "\n");
        writer.close();
    }

    private static String stamp() {
        return new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date());
    }
}
