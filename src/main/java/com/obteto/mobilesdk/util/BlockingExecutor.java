/*
 * A thread pool of fixed size with a bounded queue, where a task that finds the queue full makes
 * the submitting thread wait for room instead of being rejected.
 */
package com.obteto.mobilesdk.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool whose submit blocks while its queue is full, instead of rejecting the task.
 */
public class BlockingExecutor extends ThreadPoolExecutor {
    public BlockingExecutor(int poolSize, int queueSize) {
        // Core and maximum size are equal, so the pool never grows past poolSize and the zero
        // keep-alive has no effect.
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(queueSize),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // After shutdown the task is dropped silently, since queuing it would
                        // never run it.
                        if (executor.isShutdown())
                            return;
                        try {
                            // put blocks the submitter until a worker takes a task from the queue,
                            // which throttles producers to the pool's pace.
                            executor.getQueue().put(r);
                        } catch (InterruptedException e) {
                            // If the wait is interrupted the task is dropped and the interrupt
                            // flag is set again for the caller.
                            Thread.currentThread().interrupt();
                        }
                    }
                });
    }
}
