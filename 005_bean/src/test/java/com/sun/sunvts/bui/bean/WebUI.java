/*
 * Starts a kernel process and a bridge, waits for the bridge to bind in the registry, then runs
 * the web application from src/main/webapp in Jetty on 127.0.0.1. start must run before
 * logicalTests, which builds page addresses from the stored url. stop shuts everything down in
 * reverse order.
 */
package com.sun.sunvts.bui.bean;

import java.net.InetSocketAddress;

import javabridge.BridgeProcesses;
import javabridge.Main;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

/**
 * The web application in Jetty on a loopback port, against the kernel
 * stand-in and the bridge, and a browser for its pages.
 */
public class WebUI {

    private static BridgeProcesses kernel;
    private static BridgeProcesses bridge;
    private static Server jetty;
    private static String url;

    public static void start() throws Exception {
        kernel = BridgeProcesses.startKernel();
        bridge = BridgeProcesses.startBridge(Main.class);
        bridge.await("/RemoteVTSK bound in registry");
        // Port 0 lets the system pick a free port; the real port is read from the connector after
        // start.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Classes are looked up in the parent loader first, so classes on the test class path are
        // used in preference to any copies inside the web application.
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        // The address is the first connector's actual local port, known only once Jetty has
        // started.
        url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
    }

    public static void stop() throws Exception {
        jetty.stop();
        bridge.stop();
        kernel.stop();
    }

    public static WebClient browser() {
        WebClient browser = new WebClient();
        // CSS is turned off; the tests read only ids, values and text.
        browser.getOptions().setCssEnabled(false);
        return browser;
    }

    /** Opens the logical tests page of the bridge's host. */
    public static HtmlPage logicalTests(WebClient browser) throws Exception {
        // The hostName request parameter names the host, and LogicalTestBean.getHostName reads it.
        return (HtmlPage) browser.getPage(url + "logicalTests.jsf?hostName=" + BridgeProcesses.hostName());
    }
}
