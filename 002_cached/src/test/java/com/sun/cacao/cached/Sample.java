package com.sun.cacao.cached;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

/**
 * The tests' MBean: fields the tests change behind the cache's back, read counters, and
 * notifications sent as the MBean itself would.
 */
public class Sample extends SampleBase implements SampleMBean {

    public volatile int cached;
    public volatile int plain;
    public volatile int polled;
    public volatile int failingReads;
    public volatile int lazyReads;
    private int failures;
    private long sequence = 0;

    /** The first reads of Failing, as many as given, fail. */
    public Sample(int failures) {
        this.failures = failures;
    }

    public int getCached() {
        return cached;
    }

    public void setCached(int value) {
        cached = value;
    }

    public int getPlain() {
        return plain;
    }

    public void setPlain(int value) {
        plain = value;
    }

    public int getPolled() {
        return polled;
    }

    public synchronized int getFailing() {
        if (failingReads++ < failures) {
            throw new IllegalStateException("not ready");
        }
        return 42;
    }

    public int getLazy() {
        lazyReads++;
        return 1;
    }

    public String echo(String text) {
        return text;
    }

    /** Changes Cached and tells the listeners. */
    public synchronized void change(int value) {
        int old = cached;
        cached = value;
        sendNotification(new AttributeChangeNotification(this, sequence++, System.currentTimeMillis(),
            "Cached changed", "Cached", "int", new Integer(old), new Integer(value)));
    }

    /** Sends a notification of the given type. */
    public synchronized void event(String type) {
        sendNotification(new Notification(type, this, sequence++, "event"));
    }
}

/**
 * Superclass of Sample, with caching policies of its own.
 */
class SampleBase extends NotificationBroadcasterSupport {
}
