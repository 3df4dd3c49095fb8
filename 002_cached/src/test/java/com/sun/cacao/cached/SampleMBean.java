package com.sun.cacao.cached;

/**
 * The tests' MBean. package.cache.xml and Sample.cache.xml give the caching policies of
 * Cached, Polled, Failing and Lazy; Plain has none.
 */
public interface SampleMBean {

    public int getCached();

    public void setCached(int value);

    public int getPlain();

    public void setPlain(int value);

    public int getPolled();

    public int getFailing();

    public int getLazy();

    public String echo(String text);
}
