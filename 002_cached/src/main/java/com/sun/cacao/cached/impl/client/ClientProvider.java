package com.sun.cacao.cached.impl.client;

import com.sun.cacao.cached.CachedConnectorConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/***
 * Implement the cached JMX connector protocol.
 */
public class ClientProvider implements JMXConnectorProvider {
	/**
	 * Stripped from the protocol to pick the underlying connector, e.g. "cached-rmi" becomes
	 * "rmi".
	 */
	private static final String PROTOCOL_PREFIX = "cached-";
	public JMXConnector newJMXConnector(
		JMXServiceURL serviceURL,
		Map environment)
		throws IOException {
		if (!serviceURL.getProtocol().startsWith(PROTOCOL_PREFIX))
			throw new MalformedURLException(
				"protocol does not start with " + PROTOCOL_PREFIX);

		JMXServiceURL subConnectorURL =
			new JMXServiceURL(
				serviceURL.getProtocol().substring(PROTOCOL_PREFIX.length()),
				serviceURL.getHost(),
				serviceURL.getPort(),
				serviceURL.getURLPath());

		// The caller's map is copied, so that it is never changed; a null map gets a new one.
		environment = (environment == null) ? new HashMap() : new HashMap(environment);
		// Grouping the special environment in the Map specialEnv
		Map specialEnv = new HashMap();
		for (Iterator i = environment.keySet().iterator(); i.hasNext();) {
			Object key = i.next();
			specialEnv.put(key, environment.get(key));
		}
		environment.put(CachedConnectorConfiguration.CACHED_CONNECTOR, specialEnv);
		try{
			// The name is a constant, well-formed string, so the exception cannot occur.
			environment.put(CachedConnectorConfiguration.CACHE_MANAGER_OBJECT_NAME,
				new ObjectName("com.sun.cacao.cached:type=ServerCacheManagerMBean"));
		}catch(MalformedObjectNameException malformedOn){
			// can never occur
		}

		return new CachedConnector(subConnectorURL, environment);
	}
}
