package com.sun.deg.sunvts.ms;

import com.sun.deg.sunvts.msagent.RemoteVTSK;
import com.sun.deg.sunvts.msagent.RemoteVTSKAuthenticator;

import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The management server. It keeps, per user session, the VTS agents (the
 * VTSK Java Bridges of the hosts) it talks to, and executes the text
 * commands of ServerAdapter: <code>verb host args...</code>.
 */
public class Server {

    /**
     * Port of the RMI registry of the VTSK Java Bridge.
     */
    public static final int AGENT_PORT = 6483;

    private static Server server = null;

    /**
     * The agents by host name, per session id.
     */
    private Map sessions = new HashMap();

    /**
     * The system administrator user name, passed on to the agents.
     */
    private String userName = null;

    /**
     * The certificates of the agents that authenticate their users; the
     * SSL connections to their authenticators trust these.
     */
    private KeyStore trustedAgents = null;

    private Server() {
    }

    /**
     * Returns the server of this JVM.
     *
     * @return Server the server
     */
    public static synchronized Server getServer() {
        if (server == null) {
            server = new Server();
        }
        return server;
    }

    /**
     * Executes a command for a user session.
     *
     * @param sessionId Identifier of user's session
     * @param command the command, its host as second word where it has one
     * @return String the reply: DONE, a value, or a message
     */
    public String executeCommand(String sessionId, String command) throws Exception {
        StringTokenizer tokenizer = new StringTokenizer(command, " ");
        String verb = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
        Map agents = getAgents(sessionId);

        if (verb.equals("get_current_agents")) {
            StringBuffer hosts = new StringBuffer();
            synchronized (agents) {
                Iterator itr = agents.keySet().iterator();
                while (itr.hasNext()) {
                    if (hosts.length() > 0) {
                        hosts.append(',');
                    }
                    hosts.append(itr.next());
                }
            }
            return hosts.toString();
        }
        if (verb.equals("set_user")) {
            userName = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            if (userName != null) {
                synchronized (agents) {
                    Iterator itr = agents.values().iterator();
                    while (itr.hasNext()) {
                        ((RemoteVTSK) itr.next()).executeVTSKCommand(command);
                    }
                }
            }
            return "DONE";
        }
        if (!tokenizer.hasMoreTokens()) {
            return "Host name must be specified.";
        }
        String hostName = tokenizer.nextToken();

        if (verb.equals("login_agent")) {
            String authenticationType = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            String user = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            String password = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            RemoteVTSK agent = connect(hostName, authenticationType, user, password);
            synchronized (agents) {
                agents.put(hostName, agent);
            }
            return "DONE";
        }
        if (verb.equals("logout_agent")) {
            synchronized (agents) {
                agents.remove(hostName);
            }
            return "DONE";
        }

        RemoteVTSK agent;
        synchronized (agents) {
            agent = (RemoteVTSK) agents.get(hostName);
        }
        if (agent == null) {
            agent = connect(hostName, null, null, null);
            synchronized (agents) {
                agents.put(hostName, agent);
            }
        }
        StringBuffer agentCommand = new StringBuffer(verb);
        while (tokenizer.hasMoreTokens()) {
            agentCommand.append(' ').append(tokenizer.nextToken());
        }
        return agent.executeVTSKCommand(agentCommand.toString());
    }

    private synchronized Map getAgents(String sessionId) {
        Map agents = (Map) sessions.get(sessionId);
        if (agents == null) {
            agents = new LinkedHashMap();
            sessions.put(sessionId, agents);
        }
        return agents;
    }

    /**
     * Connects to the agent of a host and, where the agent authenticates
     * its users, validates the user.
     */
    private RemoteVTSK connect(String hostName, String authenticationType,
        String user, String password) throws Exception {
        // the bridge binds its objects under its canonical host name
        String agentName = "//" + InetAddress.getByName(hostName).getCanonicalHostName();
        Registry registry = LocateRegistry.getRegistry(hostName, AGENT_PORT);
        RemoteVTSK agent = (RemoteVTSK) registry.lookup(agentName + "/RemoteVTSK");

        if (agent.userAuthenticationEnabled()) {
            trust(hostName, (X509Certificate) agent.getCertificate());
            RemoteVTSKAuthenticator authenticator =
                (RemoteVTSKAuthenticator) registry.lookup(agentName + "/RemoteVTSKAuthenticator");
            authenticator.validateUser(authenticationType, user, password);
        }
        if (userName != null) {
            agent.executeVTSKCommand("set_user " + userName);
        }
        return agent;
    }

    /**
     * Adds the certificate of an agent to those the SSL connections trust.
     */
    private synchronized void trust(String hostName, X509Certificate certificate)
        throws Exception {
        if (trustedAgents == null) {
            trustedAgents = KeyStore.getInstance(KeyStore.getDefaultType());
            trustedAgents.load(null, null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new AgentTrustManager()}, null);
            SSLContext.setDefault(context);
        }
        trustedAgents.setCertificateEntry(hostName, certificate);
    }

    /**
     * Trusts the certificates of the agents, as they are at each check.
     */
    private class AgentTrustManager implements X509TrustManager {

        private X509TrustManager current() throws CertificateException {
            try {
                TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                synchronized (Server.this) {
                    factory.init(trustedAgents);
                }
                return (X509TrustManager) factory.getTrustManagers()[0];
            } catch (Exception e) {
                throw new CertificateException(e);
            }
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            current().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
            current().checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
