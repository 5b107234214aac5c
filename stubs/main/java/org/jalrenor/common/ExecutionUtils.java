/*
 * Stand-in for the maker's shared common library (org.jalrenor.common), which no registry serves.
 * Runs work off the calling thread.
 */
package org.jalrenor.common;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public final class ExecutionUtils {
    private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "execution-utils");
                thread.setDaemon(true);
                return thread;
            }));

    private ExecutionUtils() {
    }

    public static <T> ListenableFuture<T> submit(Callable<T> task) {
        return EXECUTOR.submit(task);
    }
}
