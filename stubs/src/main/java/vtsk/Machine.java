/*
 * Part of the stand-in for the test kernel (VTSK), see Kernel: the machine
 * it pretends to drive, read from a data file (stubs/machine.txt), and
 * copied whole when a session is saved or loaded. Options are kept as the
 * text that the management server's DataEncoder writes and DataParser
 * reads; the stand-in only stores and returns them.
 *
 * Data file lines (# starts a comment):
 *   host_config <entries name|value separated by ;>
 *   mode <mode, URL encoded>
 *   global <options>
 *   test <name> <enabled: true or false> [<options>]
 *   device <test>.<device> <options>
 */
package vtsk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Machine {

    String hostConfig = "";
    String mode = "";
    String globalOptions = "";
    /** enabled state (Boolean) by test name, in the machine's order */
    Map testEnabled = new LinkedHashMap();
    /** options by test name */
    Map testOptions = new LinkedHashMap();
    /** options by test.device */
    Map deviceOptions = new LinkedHashMap();

    static Machine read(String fileName) throws IOException {
        Machine machine = new Machine();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] words = line.split(" +");
                if (words[0].equals("host_config")) {
                    machine.hostConfig = words[1];
                } else if (words[0].equals("mode")) {
                    machine.mode = URLDecoder.decode(words[1], "UTF-8");
                } else if (words[0].equals("global")) {
                    machine.globalOptions = words[1];
                } else if (words[0].equals("test")) {
                    machine.testEnabled.put(words[1], Boolean.valueOf(words[2]));
                    machine.testOptions.put(words[1], words.length > 3 ? words[3] : "");
                } else if (words[0].equals("device")) {
                    machine.deviceOptions.put(words[1], words[2]);
                } else {
                    throw new IOException(fileName + ": unknown line " + line);
                }
            }
        } finally {
            reader.close();
        }
        return machine;
    }

    Machine copy() {
        Machine machine = new Machine();
        machine.hostConfig = hostConfig;
        machine.mode = mode;
        machine.globalOptions = globalOptions;
        machine.testEnabled.putAll(testEnabled);
        machine.testOptions.putAll(testOptions);
        machine.deviceOptions.putAll(deviceOptions);
        return machine;
    }

    /**
     * Tells whether a device of the test has options of its own.
     */
    boolean hasDeviceOptions(String testName) {
        Iterator names = deviceOptions.keySet().iterator();
        while (names.hasNext()) {
            if (((String) names.next()).startsWith(testName + ".")) {
                return true;
            }
        }
        return false;
    }
}
