/*
 * Stand-in for the maker's shared common library (org.jalrenor.common), which no registry serves.
 * Runs work off the calling thread, and retries calls as RetryOptions say.
 */
package org.jalrenor.common;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ExecutionUtils {
    private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "execution-utils");
                thread.setDaemon(true);
                return thread;
            }));
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "execution-utils-retry");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutionUtils() {
    }

    public static <T> ListenableFuture<T> submit(Callable<T> task) {
        return EXECUTOR.submit(task);
    }

    /**
     * Runs the call off the calling thread until an attempt succeeds. An attempt that throws
     * RetryException is repeated after the options' delay while attempts are left; the future then
     * fails with ExecutionFailed, caused by the last attempt's exception. Any other exception fails
     * the future the same way at once.
     */
    public static <T> CompletableFuture<T> retry(Retryable<T> retryable, RetryOptions options) {
        CompletableFuture<T> result = new CompletableFuture<>();
        EXECUTOR.execute(() -> attempt(retryable, options, 1, options.getDelay().toMillis(), result));
        return result;
    }

    private static <T> void attempt(Retryable<T> retryable, RetryOptions options, int attempt, long delayMillis,
            CompletableFuture<T> result) {
        if (result.isDone()) {
            return;
        }
        try {
            result.complete(retryable.tryExecute());
        } catch (RetryException e) {
            if (attempt >= options.getMaxAttempts()) {
                result.completeExceptionally(new ExecutionFailed("Failed after " + attempt + " attempts: " + e.getMessage(), e));
                return;
            }
            long nextDelay = (long) (delayMillis * options.getBackoffMultiplier());
            SCHEDULER.schedule(() -> EXECUTOR.execute(() -> attempt(retryable, options, attempt + 1, nextDelay, result)),
                    delayMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            result.completeExceptionally(new ExecutionFailed("Failed: " + e.getMessage(), e));
        }
    }
}
