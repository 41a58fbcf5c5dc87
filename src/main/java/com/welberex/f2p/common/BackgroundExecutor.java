/*
 * Hands runnables to one static cached pool, which creates threads as needed and reuses idle ones.
 * The threads are daemons named f2p-background, so pending work never keeps the virtual machine
 * from exiting.
 */
package com.welberex.f2p.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work off the caller's thread, on a shared pool of daemon threads.
 */
public class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "f2p-background");
            t.setDaemon(true);
            return t;
        }
    });

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
