/*
 * Runs a task, measures its elapsed time with System.nanoTime and logs a warning naming a frame
 * from the current stack when the task takes over 50 ms.
 */
package com.jalrivio.ruskin.data.model.util;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public final class TimedFunction {

    private static final Logger LOG = Logger.getLogger(TimedFunction.class);

    private static final double FUNCTION_TIME_WARNING_THRESHOLD = 50; //ms

    public static <T> T execute(Callable<T> callable) {
        long t0 = System.nanoTime();
        T out = null;
        // Any exception from the callable is logged and swallowed, so null is returned and the
        // timing check still runs.
        try {
            out = callable.call();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        long t1 = System.nanoTime();
        // Nanoseconds are divided by 1e6 to compare in milliseconds, e.g. 75,000,000 ns is 75.0 ms
        // and triggers the warning.
        double t = (t1 - t0) / 1e6;
        if (t > FUNCTION_TIME_WARNING_THRESHOLD) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            LOG.warn(String.format("Long running function : %s %s ms", stackTrace[3], t));
        }
        return out;
    }

    public static void execute(Runnable runnable) {
        long t0 = System.nanoTime();
        // Unlike the Callable form, an exception here propagates to the caller and no timing
        // warning is logged.
        runnable.run();
        long t1 = System.nanoTime();
        double t = (t1 - t0) / 1e6;
        if (t > FUNCTION_TIME_WARNING_THRESHOLD) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            LOG.warn(String.format("Long running function : %s %s ms", stackTrace[3], t));
        }
    }

}
