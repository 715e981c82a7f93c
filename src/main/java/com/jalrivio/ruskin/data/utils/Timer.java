package com.jalrivio.ruskin.data.utils;

/**
 * A stopwatch for logging how long processing steps take. It starts when created; start()
 * restarts it and stop() holds the elapsed time until the next start().
 */
public class Timer {

    private long startNanos;
    /**
     * Read only once stop has run; while the timer is running, the elapsed time uses the live
     * clock.
     */
    private long stopNanos;
    private boolean running;

    public Timer() {
        start();
    }

    public void start() {
        startNanos = System.nanoTime();
        running = true;
    }

    public void stop() {
        stopNanos = System.nanoTime();
        running = false;
    }

    /**
     * @return the milliseconds from the last start to the last stop, or to now while running
     */
    public long getElapsedMillis() {
        long end = running ? System.nanoTime() : stopNanos;
        // Integer division truncates: 1,999,999 ns counts as 1 ms. Differences of nanoTime stay
        // correct even if the counter wraps.
        return (end - startNanos) / 1_000_000L;
    }

    /**
     * @return the same as {@link #getElapsedMillis()}
     */
    public long getMillis() {
        return getElapsedMillis();
    }

    /**
     * @return the elapsed time in whole seconds
     */
    public long getElapsedSeconds() {
        // This also truncates, so 1,999 ms gives 1 s.
        return getElapsedMillis() / 1000L;
    }
}
