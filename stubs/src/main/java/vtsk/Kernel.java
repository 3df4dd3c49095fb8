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
 */
package vtsk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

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

    public Kernel(String rootPassword, boolean manufacturing) {
        this.rootPassword = rootPassword;
        this.manufacturing = manufacturing;
    }

    public static void main(String[] args) throws IOException {
        String socketPath = System.getenv("VTSK_SOCKET");
        if (socketPath == null || socketPath.length() == 0) {
            socketPath = "/tmp/vtsk.socket";
        }
        Kernel kernel = new Kernel(System.getenv("VTSK_ROOT_PASSWORD"),
            "true".equalsIgnoreCase(System.getenv("VTSK_MANUF")));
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
            writer.println("Pass count: " + passCount);
            writer.close();
            return "DONE";
        }
        log(ERR, "Unknown command: " + verb);
        return "Unknown command: " + verb;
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
