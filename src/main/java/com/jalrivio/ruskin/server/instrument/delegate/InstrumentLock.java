package com.jalrivio.ruskin.server.instrument.delegate;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import org.apache.log4j.Logger;

/** Class to handle remote key locking
 *
 * Holds the key and the locked state of the instrument, and runs a monitor thread
 * that locks the instrument again after a set period of time.
 */
public class InstrumentLock {
    private static final Logger LOG = Logger.getLogger(InstrumentLock.class);
    /**
     * An unlock is treated as expired once more than 8000 ms have passed since the last
     * restartTimeout(), e.g. granted at 1000 and checked at 9001.
     */
    private static final long LOCK_TIMEOUT_MS = 8000;
    private final LongSupplier clock;

    private long lockKey = 0;
    private final AtomicBoolean isLocked = new AtomicBoolean(true);
    private volatile long unlockGrantedAtMs = 0;
    private LockMonitor lockMonitor; // remember to call killMonitor() before restarting it

    public InstrumentLock() {
        this(System::currentTimeMillis);
    }

    /**
     * The clock is injectable so the timeout can be driven by a supplied time source instead of
     * the system clock.
     */
    public InstrumentLock(LongSupplier clock) {
        this.clock = clock;
    }

    public long getLockKey() {
        return lockKey;
    }

    public void setLockKey(long lockKey) {
        this.lockKey = lockKey;
    }

    public boolean isLocked() {
        // This reports locked after the timeout without changing isLocked, so the flag and the
        // answer can disagree. A grant time of 0 means no timeout has been started.
        if (unlockGrantedAtMs != 0 && (clock.getAsLong() - unlockGrantedAtMs) > LOCK_TIMEOUT_MS) {
            return true;
        }

        return isLocked.get();
    }

    /** Restarts the unlock timeout from now, if the instrument is currently unlocked. */
    public void restartTimeout() {
        // The timestamp is only refreshed while unlocked, so calling this on a locked instrument
        // does not start a timer.
        if (!isLocked.get()) {
            unlockGrantedAtMs = clock.getAsLong();
        }
    }

    public void setLocked(boolean locked) {
        isLocked.set(locked);
    }

    public boolean compareAndSetLocked(boolean expect, boolean update) {
        return isLocked.compareAndSet(expect, update);
    }

    /** Restore the locked state. */
    public void resetLock() {
        isLocked.set(true);
    }

    /** "throws away" the key, shutting the door again. */
    public void throwAwayKey() {
        lockKey = 0;
        resetLock();
    }

    public void killMonitor() {
        if (lockMonitor != null && lockMonitor.isAlive()) {
            lockMonitor.stopMonitoring();
        }
    }

    /** Gets a new lock thread and starts it up.
     *
     * @param serialId a unique identifier for the instrument (serial suffices)
     * @param callback the callback, including how to lock the instrument
     */
    public void resetMonitor(String serialId, LockMonitorCallback callback) {
        // The old monitor is stopped first so two monitors never try to lock the same instrument.
        killMonitor();
        lockMonitor = new LockMonitor(serialId, callback);
        lockMonitor.start();
    }

    /** Waits up to 1 second for the lock thread to stop monitoring. */
    public void shutdown() {
        if (lockMonitor != null && lockMonitor.isAlive()) {
            lockMonitor.stopMonitoring();
            try {
                lockMonitor.join(1000);
            } catch (InterruptedException e) {
                // close enough, however we got to this point is OK.
            }
        }
    }

    public interface LockMonitorCallback {
        /** Whether the instrument is upgrading firmware. */
        boolean isUpgradingFirmware();

        /** Whether the FSM is currently paused. */
        boolean isFsmPaused();

        /** Carry out a lock.
         *
         * @throws Exception if the lock fails
         */
        void lock() throws Exception;
    }

    private class LockMonitor extends Thread {
        private static final int SLEEP = 8000;
        private final LockMonitorCallback callback;
        /**
         * Set from another thread through stopMonitoring(); the interrupt ends the sleep early so
         * the flag is checked promptly.
         */
        private boolean stop = false;

        LockMonitor(String serialId, LockMonitorCallback callback) {
            super("Lock Monitor " + serialId);
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(SLEEP);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                try {
                    if (callback.isUpgradingFirmware()) {
                        InstrumentLock.this.setLocked(true);
                    } else if (!stop && !callback.isFsmPaused()) {
                        callback.lock();
                    }
                } catch (Exception e) {
                    // A failed lock is logged and not retried; the thread ends either way.
                    LOG.error(e.getMessage(), e);
                }
            }
        }

        void stopMonitoring() {
            this.stop = true;
            this.interrupt();
        }
    }
}
