package com.sun.cacao.cached.impl.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodic read of the cached attributes of one MBean that share a refresh interval: every
 * refresh interval ms the task is queued in the task pool, unless it is still waiting or running.
 * The status values are those of InitAttributesTask.
 */
public class RefreshAttributesTask implements Runnable {

    private ServerCachedMBeanProxy proxy;
    private Timer timer;
    private TaskPool taskPool;
    private int refreshInterval;
    private List attributeNames = new ArrayList();
    private TimerTask timerTask = null;
    private volatile int status = InitAttributesTask.UN_SCHEDULED;
    private volatile boolean cancelled = false;

    /**
     * Creates the task for attributes of the given refresh interval; they are added to
     * getAttributeNames.
     */
    public RefreshAttributesTask(ServerCachedMBeanProxy proxy, int refreshInterval,
                                 Timer timer, TaskPool taskPool) {
        this.proxy = proxy;
        this.refreshInterval = refreshInterval;
        this.timer = timer;
        this.taskPool = taskPool;
    }

    public int getStatus() {
        return status;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public List getAttributeNames() {
        return attributeNames;
    }

    /**
     * Schedules the reads.
     */
    synchronized void start() {
        status = InitAttributesTask.SCHEDULED;
        timerTask = new TimerTask() {
            public void run() {
                if (!cancelled && status == InitAttributesTask.SCHEDULED) {
                    status = InitAttributesTask.WAITING;
                    taskPool.execute(RefreshAttributesTask.this);
                }
            }
        };
        timer.schedule(timerTask, refreshInterval, refreshInterval);
    }

    /**
     * Stops the task; a read under way completes.
     */
    void cancel() {
        cancelled = true;
        synchronized (this) {
            if (timerTask != null) {
                timerTask.cancel();
            }
        }
        status = InitAttributesTask.TERMINATED;
    }

    /**
     * Reads the attributes, as the task pool calls it.
     */
    public void run() {
        if (cancelled) {
            return;
        }
        status = InitAttributesTask.RUNNING;
        proxy.readAttributes(attributeNames);
        if (!cancelled) {
            status = InitAttributesTask.SCHEDULED;
        }
    }
}
