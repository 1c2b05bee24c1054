/*
 * Hands each Runnable to one static cached thread pool shared by every caller. The pool reuses
 * idle threads and creates new ones as needed.
 */
package com.calnodor.speech.translator.ads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs blocking work, such as waiting for cloud speech recognition, off the main thread.
 */
public class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
