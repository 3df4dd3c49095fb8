package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * First read of some cached attributes of one MBean that share an init policy. The read is
 * queued in the task pool at once (init policy none), after the init interval (fixed) or after a
 * random delay up to the init interval (random); a lazy task is never scheduled, its attributes
 * are read when asked. The attributes whose read failed are read again, retry-count times, every
 * retry-interval ms.
 */
public class InitAttributesTask implements Runnable {

    /** getStatus values, as getTasksStatus names them */
    public static final int UN_SCHEDULED = 0;
    public static final int SCHEDULED = 1;
    public static final int WAITING = 2;
    public static final int RUNNING = 3;
    public static final int TERMINATED = 4;

    private ServerCachedMBeanProxy proxy;
    private Timer timer;
    private TaskPool taskPool;
    private String initPolicy;
    private int initInterval;
    private int retriesLeft;
    private int retryInterval;
    /** all the attributes of the task */
    private List attributeNames = new ArrayList();
    /** the attributes still to be read */
    private List pending = attributeNames;
    private TimerTask timerTask = null;
    private volatile int status = UN_SCHEDULED;
    private volatile boolean cancelled = false;

    /**
     * Creates the task for attributes of the given policy; they are added to getAttributeNames.
     */
    public InitAttributesTask(ServerCachedMBeanProxy proxy, AttributeCachingPolicy policy,
                              Timer timer, TaskPool taskPool) {
        this.proxy = proxy;
        this.timer = timer;
        this.taskPool = taskPool;
        this.initPolicy = policy.getInitPolicy();
        this.initInterval = policy.getInitInterval();
        this.retriesLeft = policy.getRetryCount();
        this.retryInterval = policy.getRetryInterval();
    }

    public int getStatus() {
        return status;
    }

    public String getInitPolicy() {
        return initPolicy;
    }

    public int getInitInterval() {
        return initInterval;
    }

    public List getAttributeNames() {
        return attributeNames;
    }

    /**
     * Schedules the first read as the init policy says.
     */
    void start() {
        if (AttributeCachingPolicy.INIT_POLICY_LAZY.equals(initPolicy)) {
            return;
        }
        long delay = 0;
        if (AttributeCachingPolicy.INIT_POLICY_FIXED.equals(initPolicy)) {
            delay = initInterval;
        } else if (AttributeCachingPolicy.INIT_POLICY_RANDOM.equals(initPolicy)) {
            delay = (long) (Math.random() * initInterval);
        }
        schedule(delay);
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
        status = TERMINATED;
    }

    private synchronized void schedule(long delay) {
        status = SCHEDULED;
        timerTask = new TimerTask() {
            public void run() {
                if (!cancelled) {
                    status = WAITING;
                    taskPool.execute(InitAttributesTask.this);
                }
            }
        };
        timer.schedule(timerTask, Math.max(delay, 0));
    }

    /**
     * Reads the pending attributes, as the task pool calls it.
     */
    public void run() {
        if (cancelled) {
            return;
        }
        status = RUNNING;
        List failed = proxy.readAttributes(pending);
        if (!failed.isEmpty() && retriesLeft > 0 && !cancelled) {
            retriesLeft--;
            pending = failed;
            schedule(retryInterval);
        } else {
            status = TERMINATED;
        }
    }
}
