package com.sun.cacao.cached.impl.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A pool of worker threads running the init and refresh tasks of the server cache in the order
 * they are queued. Tasks queued before activate() wait for it; after terminate() the pool runs and
 * accepts nothing more. The threads are daemons.
 */
public class TaskPool {

    private static Logger logger = Logger.getLogger(TaskPool.class.getPackage().getName());

    private static final String LOG_CLASS = TaskPool.class.getName();

    /** Tasks waiting for a thread, oldest first. */
    private LinkedList waitingQueue = new LinkedList();

    /** The running worker threads. */
    private List workers = new ArrayList();

    private int poolSize;

    private boolean active = false;

    private boolean terminated = false;

    /**
     * Creates an inactive pool of the given number of threads.
     */
    public TaskPool(int poolSize) {
        this.poolSize = poolSize;
    }

    /**
     * Queues a task; it runs once the pool is active and a thread is free.
     */
    public synchronized void execute(Runnable task) {
        if (terminated) {
            return;
        }
        waitingQueue.addLast(task);
        notifyAll();
    }

    /**
     * Starts the threads, so that the queued tasks run.
     */
    public synchronized void activate() {
        if (active || terminated) {
            return;
        }
        active = true;
        startWorkers();
    }

    /**
     * Drops the waiting tasks and stops the threads once their current task is done.
     */
    public synchronized void terminate() {
        terminated = true;
        waitingQueue.clear();
        notifyAll();
    }

    public synchronized int getPoolSize() {
        return poolSize;
    }

    /**
     * Sets the number of threads: an active pool starts the missing ones, and the extra ones stop
     * after their current task.
     */
    public synchronized void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
        if (active && !terminated) {
            startWorkers();
        }
        notifyAll();
    }

    public synchronized int getWaitingQueueSize() {
        return waitingQueue.size();
    }

    private void startWorkers() {
        while (workers.size() < poolSize) {
            Thread worker = new Thread("cached-taskpool-" + workers.size()) {
                public void run() {
                    Runnable task;
                    while ((task = nextTask(this)) != null) {
                        try {
                            task.run();
                        } catch (Throwable t) {
                            logger.logp(Level.FINE, LOG_CLASS, "run", "task failed", t);
                        }
                    }
                }
            };
            worker.setDaemon(true);
            workers.add(worker);
            worker.start();
        }
    }

    /**
     * Waits for the next task of the given worker; null tells the worker to stop.
     */
    private synchronized Runnable nextTask(Thread worker) {
        while (!terminated && workers.size() <= poolSize && waitingQueue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        if (terminated || workers.size() > poolSize || waitingQueue.isEmpty()) {
            workers.remove(worker);
            return null;
        }
        return (Runnable) waitingQueue.removeFirst();
    }
}
