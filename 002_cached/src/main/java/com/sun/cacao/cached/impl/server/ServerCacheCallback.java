package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicyMap;

import javax.management.ObjectName;

/**
 * Operations that a cached MBean may expose to hear from the ServerCacheManager caching it. The
 * manager calls them through an MBean proxy, or an MXBean proxy for an MXBean, and only when the
 * MBean's MBeanInfo lists the operation.
 */
public interface ServerCacheCallback {

    /**
     * Tells the MBean that the named cache manager has started caching it.
     */
    public void cachingStartedBy(ObjectName cacheManager);

    /**
     * Tells the MBean that its attribute caching policies have been changed through the named
     * cache manager.
     */
    public void attributeCachingPoliciesChanged(ObjectName cacheManager,
                                                AttributeCachingPolicyMap policies);
}
