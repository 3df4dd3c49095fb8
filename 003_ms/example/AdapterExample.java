/*
 * Drives one session, named example, against a single host through a fixed order of ServerAdapter
 * calls. It logs in, reads the host configuration and status, and starts and stops a test. It then
 * changes an option, saves, reloads and deletes a session, and reads and removes logs before
 * logging out. The same session string is passed to every call, and each step prints what it
 * reads, so the output follows the calls in order.
 */
import com.sun.deg.sunvts.data.HostConfig;
import com.sun.deg.sunvts.data.LTPageData;
import com.sun.deg.sunvts.data.SimpleTypeOption;
import com.sun.deg.sunvts.ms.ServerAdapter;

import java.net.InetAddress;
import java.util.List;

/**
 * Walks the ServerAdapter calls on the bridge's host: agents, host, tests,
 * options, sessions and logs. Start the kernel stand-in and the bridge
 * first (see README).
 */
public class AdapterExample {

    public static void main(String[] args) throws Exception {
        // With no argument, the local host's canonical name is the target.
        String host = args.length > 0 ? args[0] : InetAddress.getLocalHost().getCanonicalHostName();
        String session = "example";
        ServerAdapter adapter = new ServerAdapter();

        adapter.setUser(session, "operator");
        adapter.loginAgent(session, host, null, null, null);
        System.out.println("agents: " + adapter.getCurrentAgents(session));

        HostConfig config = adapter.getHostConfig(session, host);
        System.out.println("host config: " + config.getConfig());
        System.out.println("status: " + adapter.getHostStatus(session, host)
                           + ", manufacturing: " + adapter.checkManuf(session, host));
        adapter.reprobe(session, host);
        adapter.setMode(session, host, "Online Stress");

        System.out.println("tests: " + adapter.listAllTests(session, host));
        adapter.enableTest(session, host, "memtest");
        LTPageData page = adapter.getLTPageData(session, host, false);
        System.out.println("mode: " + page.getMode() + ", enabled: " + page.getTestEnabled());
        adapter.start(session, host);
        System.out.println("after start: " + adapter.getHostStatus(session, host));
        adapter.stop(session, host);
        adapter.resetTestCounters(session, host);

        List options = adapter.getTestOptions(session, host, "cputest");
        SimpleTypeOption passes = (SimpleTypeOption) options.get(0);
        // The first cputest option is cast to a simple option; its value becomes the one-element
        // array holding 25 and is written back with the whole list.
        passes.setValue(new String[] {"25"});
        adapter.setTestOptions(session, host, "cputest", options);
        // Fetching the options again shows whether the new value was stored, rather than only
        // changed in the local copy.
        passes = (SimpleTypeOption) adapter.getTestOptions(session, host, "cputest").get(0);
        System.out.println("cputest " + passes.getName() + " now " + passes.getValue()[0]);
        System.out.println("disktest has device options: " + adapter.isDeviceOptExist(session, host, "disktest"));
        SimpleTypeOption readOnly =
            (SimpleTypeOption) adapter.getDeviceOptions(session, host, "disktest", "c0t0d0").get(0);
        System.out.println("c0t0d0 " + readOnly.getName() + ": " + readOnly.getValue()[0]);

        adapter.saveSession(session, host, true, null, "Generic", "example");
        System.out.println("sessions: " + adapter.listSessions(session, host));
        // The reset comes between the save and the load, so the memtest flag printed next is read
        // after the saved session is loaded.
        adapter.resetSession(session, host);
        adapter.loadSession(session, host, null, "example");
        System.out.println("loaded, memtest enabled: "
                           + adapter.getLTPageData(session, host, false).getTestEnabled().get("memtest"));
        adapter.deleteSession(session, host, "example");
        adapter.resetSession(session, host);

        // The last argument is a line count: 3 lines of sunvts.info here, and up to 20 lines of
        // tssr_log below.
        System.out.println("last 3 lines of sunvts.info:\n" + adapter.getLog(session, host, "sunvts.info", 3));
        adapter.createTSSRLog(session, host);
        System.out.println("tssr_log:\n" + adapter.getLog(session, host, "tssr_log", 20));
        // Deleting tssr_log after reading it, like deleting the session above, removes what this
        // run created.
        adapter.deleteLog(session, host, "tssr_log");

        adapter.logoutAgent(session, host);
        // Printing the agents again shows what the session's agent list holds after logout.
        System.out.println("agents after logout: " + adapter.getCurrentAgents(session));
    }
}
