package javabridge;

import com.sun.deg.sunvts.agent.RemoteVTSKAuthenticatorImpl;
import com.sun.deg.sunvts.agent.RemoteVTSKImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Starts the kernel stand-in and the bridge as the README does, and reads
 * what they print. The socket between them comes from VTSK_SOCKET, which
 * the build sets for the tests.
 */
public class BridgeProcesses {

    public static final String ROOT_PASSWORD = "vtsk-test-pw";

    private static final File STUBS = new File("../stubs");
    private static final File COM = new File("../001_com");

    private Process process;
    private final StringBuffer output = new StringBuffer();

    private BridgeProcesses(ProcessBuilder builder) throws IOException {
        builder.redirectErrorStream(true);
        process = builder.start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread pump = new Thread() {
            public void run() {
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        synchronized (output) {
                            output.append(line).append('\n');
                            output.notifyAll();
                        }
                    }
                } catch (IOException e) {
                }
            }
        };
        pump.setDaemon(true);
        pump.start();
    }

    /**
     * Starts the kernel stand-in, stubs/vtsk, with its own machine, and
     * waits until it listens.
     */
    public static BridgeProcesses startKernel() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new String[] {new File(STUBS, "vtsk").getPath()});
        builder.environment().put("VTSK_ROOT_PASSWORD", ROOT_PASSWORD);
        BridgeProcesses kernel = new BridgeProcesses(builder);
        kernel.await("listening on");
        return kernel;
    }

    /** Starts javabridge.Main, or another main class, as the README does. */
    public static BridgeProcesses startBridge(Class mainClass) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.security.policy=" + new File(COM, "javabridge.policy").getPath());
        command.add("-Djava.library.path=" + new File(STUBS, "target/native").getPath());
        command.add("-cp");
        command.add(new File(COM, "target/classes").getPath() + File.pathSeparator
                    + new File(COM, "target/test-classes").getPath());
        command.add(mainClass.getName());
        return new BridgeProcesses(new ProcessBuilder(command));
    }

    /** Waits up to 60 seconds for the text in the output, and returns it all. */
    public String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        synchronized (output) {
            while (output.indexOf(text) < 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("'" + text + "' not printed in:\n" + output);
                }
                output.wait(left);
            }
            return output.toString();
        }
    }

    public Process getProcess() {
        return process;
    }

    /** Ends the process and those it started. */
    public void stop() throws Exception {
        Iterator children = process.descendants().iterator();
        while (children.hasNext()) {
            ProcessHandle child = (ProcessHandle) children.next();
            child.destroy();
            child.onExit().get();
        }
        process.destroy();
        process.waitFor();
    }

    public static String hostName() throws IOException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }

    /**
     * Starts the bridge the way Main does where user authentication is on
     * (Main turns it off on Linux).
     */
    public static void main(String[] args) throws Exception {
        Registry registry = LocateRegistry.createRegistry(6483);
        RemoteVTSKImpl.start("//" + hostName() + "/RemoteVTSK", registry,
                             System.getProperty("java.io.tmpdir") + File.separator + "VTSK_Internal");
        RemoteVTSKAuthenticatorImpl.start("//" + hostName() + "/RemoteVTSKAuthenticator", registry);
    }
}
