package com.jalrivio.ruskin.database.sqlite.manager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * A lightweight connection pool for Ruskin SQLite databases.
 * <p>
 * Each database gets its own pool instance. Connections are created from the
 * database's {@link DataSource} and served on checkout. When returned their state
 * is reset and they are placed on an available queue for reuse.
 * <p>
 * The pool manages the lifecycle of SQLite {@link Connection} objects
 * (reuse, validation, timeout, leak detection).
 * <p>
 * <b>Thread safety:</b> multiple threads may check out and return connections concurrently.
 *
 * @see RskPooledConnection
 */
public class RskConnectionPool {

    private static final Logger LOG = Logger.getLogger(RskConnectionPool.class);

    /** Default maximum pool size, overridable via {@code -Drsk.connection.pool.size=N}. */
    static final int DEFAULT_MAX_SIZE = Integer.getInteger("rsk.connection.pool.size", 6);

    /** Default checkout timeout in ms, overridable via {@code -Drsk.connection.checkout.timeout.ms=N}. */
    static final long DEFAULT_CHECKOUT_TIMEOUT_MS = Long.getLong("rsk.connection.checkout.timeout.ms", 30000);

    /** Threshold in ms after which a checked-out connection triggers a warning. Overridable via {@code -Drsk.connection.leak.threshold.ms=N}. */
    static final long LEAK_WARNING_THRESHOLD_MS = Long.getLong("rsk.connection.leak.threshold.ms", 10_000);

    /**
     * SQLite {@code busy_timeout} (ms) applied while a checkpoint runs, so a checkpoint
     * that meets lock contention gives up quickly instead of waiting for the connection's
     * regular timeout.
     */
    private static final int CHECKPOINT_BUSY_TIMEOUT_MS = 100;

    private final String databasePath;
    private final DataSource dataSource;
    private final int maxSize;
    private final long checkoutTimeoutMs;

    /** Available connections. Newest on top (offer/poll first) so the last-used connection is reused first. */
    private final LinkedBlockingDeque<PoolEntry> available;

    /** All connections the pool currently owns (both available and checked-out). */
    private final Set<PoolEntry> allEntries = ConcurrentHashMap.newKeySet();

    /** Currently checked-out entries — used for leak detection and diagnostics. */
    private final Set<PoolEntry> checkedOut = ConcurrentHashMap.newKeySet();

    /**
     * Executor for running idle-time WAL checkpoints off the release path.
     * Wired after construction via {@link #setCheckpointScheduler(Executor)}.
     * When null no checkpoints are triggered automatically.
     */
    private volatile Executor checkpointScheduler;

    /** Guards against piling multiple checkpoint tasks onto the scheduler: only one pending checkpoint at a time. */
    private final AtomicBoolean checkpointPending = new AtomicBoolean(false);

    /**
     * Serializes idle-time checkpoints ({@link #checkpointWal()}) with shutdown
     * ({@link #close()}), so the close-time journal mode switch can never interleave
     * with an in-flight checkpoint.
     */
    private final Object checkpointLock = new Object();

    private volatile boolean closed = false;

    /**
     * Creates a new connection pool for the given database.
     *
     * @param databasePath path to the database file (used for logging and file size checks)
     * @param dataSource   the configured SQLite DataSource
     */
    public RskConnectionPool(String databasePath, DataSource dataSource) {
        this(databasePath, dataSource, DEFAULT_MAX_SIZE, DEFAULT_CHECKOUT_TIMEOUT_MS);
    }

    /**
     * Creates a new connection pool with explicit size and timeout.
     */
    public RskConnectionPool(String databasePath, DataSource dataSource, int maxSize, long checkoutTimeoutMs) {
        // A zero-size pool could never serve a checkout, so it is rejected up front.
        if (maxSize < 1) {
            throw new IllegalArgumentException("Pool size must be at least 1, got: " + maxSize);
        }
        this.databasePath = databasePath;
        this.dataSource = dataSource;
        this.maxSize = maxSize;
        this.checkoutTimeoutMs = checkoutTimeoutMs;
        // The deque is bounded by maxSize, so offerFirst fails rather than growing past the pool's
        // capacity.
        this.available = new LinkedBlockingDeque<>(maxSize);
    }

    /**
     * Checks out a connection from the pool.
     * <p>
     * If an available connection exists it is returned (after validation).
     * If the pool is below capacity a new connection is created from the DataSource.
     * If the pool is at capacity the caller blocks until a connection is returned
     * or the checkout timeout expires.
     *
     * @return a {@link RskPooledConnection} wrapping the pooled connection
     * @throws SQLException if no connection becomes available within the timeout, or if the pool is closed
     */
    public RskPooledConnection checkout() throws SQLException {
        if (closed) {
            throw new SQLException("Connection pool is closed for database: " + databasePath);
        }

        // Blocks up to checkoutTimeoutMs or throws; the entry is tracked as checked out only after
        // it is acquired.
        PoolEntry entry = tryAcquireEntry();
        entry.markCheckout();
        checkedOut.add(entry);
        return new RskPooledConnection(entry.getConnection(), this, entry);
    }

    /**
     * Tries to acquire a pool entry: poll available, create new if below capacity, else block.
     */
    private PoolEntry tryAcquireEntry() throws SQLException {
        // 1. Try to grab an available (idle) connection (take from the topmost slot)
        PoolEntry entry = available.pollFirst();
        // Stale idle connections are dropped here so the slot frees up for a new connection below.
        if (entry != null) {
            if (isValid(entry)) {
                return entry;
            }
            // Connection went stale while idle — discard and fall through
            discardEntry(entry);
        }

        // 2. Try to create a new connection if below capacity
        synchronized (this) {
            if (allEntries.size() < maxSize) {
                return createEntry();
            }
        }

        // 3. At capacity — block until a connection is returned
        LOG.info(String.format("Pool [%s]: at capacity (%d), waiting for available connection...", databasePath, maxSize));
        try {
            // Waits at most checkoutTimeoutMs for a connection to be offered back to the deque.
            entry = available.pollFirst(checkoutTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for connection from pool: " + databasePath, e);
        }

        // Timeout: stale checkouts are logged before failing so the holder of a leaked connection
        // can be found.
        if (entry == null) {
            // Log leak diagnostics before throwing
            logLeakWarnings();
            throw new SQLException(
                    String.format("Timeout after %d ms waiting for connection from pool [%s] (max=%d, checkedOut=%d). " +
                            "This may indicate a connection leak.",
                            checkoutTimeoutMs, databasePath, maxSize, checkedOut.size()));
        }

        if (isValid(entry)) {
            return entry;
        }

        // Acquired a stale connection — discard and try again
        discardEntry(entry);
        // The discard freed a slot, so the retry can create a fresh connection in step 2.
        return tryAcquireEntry();
    }

    // ── checkpoint helpers ─────────────────────────────────────────────

    /**
     * Runs {@code PRAGMA wal_checkpoint(mode)} and logs the result at DEBUG level.
     * Temporarily sets a short busy_timeout so a checkpoint that meets lock contention
     * does not hold the connection for long.
     */
    private void checkpoint(Connection conn, String mode) {
        // A failing checkpoint is only logged; callers never see the exception.
        try (Statement stmt = conn.createStatement()) {
            // Read the current busy_timeout (60s if it cannot be read), lower it to
            // CHECKPOINT_BUSY_TIMEOUT_MS for the checkpoint and restore it in the finally block.
            int originalBusyTimeout = 60_000;
            try (ResultSet rs = stmt.executeQuery("PRAGMA busy_timeout")) {
                if (rs.next()) {
                    originalBusyTimeout = rs.getInt(1);
                }
            }
            stmt.execute("PRAGMA busy_timeout = " + CHECKPOINT_BUSY_TIMEOUT_MS);
            try {
                boolean busy = runCheckpoint(stmt, mode);
                // A busy TRUNCATE checkpoint is retried once.
                if (busy && "TRUNCATE".equals(mode)) {
                    runCheckpoint(stmt, mode);
                }
            } finally {
                // Restored in finally so the connection keeps its normal busy timeout even if the
                // checkpoint throws.
                stmt.execute("PRAGMA busy_timeout = " + originalBusyTimeout);
            }
        } catch (SQLException e) {
            LOG.warn("Pool [" + databasePath + "]: WAL checkpoint failed: " + e.getMessage());
        }
    }

    /**
     * Executes {@code PRAGMA wal_checkpoint(mode)} and returns whether the result was {@code busy}.
     */
    private boolean runCheckpoint(Statement stmt, String mode) throws SQLException {
        try (ResultSet rs = stmt.executeQuery("PRAGMA wal_checkpoint(" + mode + ")")) {
            if (rs.next()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Pool [%s]: wal_checkpoint(%s): busy=%d, log=%d, checkpointed=%d",
                            databasePath, mode, rs.getInt(1), rs.getInt(2), rs.getInt(3)));
                }
                return rs.getInt(1) != 0;
            }
        }
        return false;
    }

    /**
     * Performs a WAL checkpoint on an available connection, running only when the pool is
     * not closed. Uses TRUNCATE when no connections are checked out, PASSIVE otherwise.
     */
    void checkpointWal() {
        // An empty or missing -wal file means there is nothing to checkpoint.
        File walFile = new File(databasePath + "-wal");
        // A missing file also has length 0, so this covers both the absent and empty cases.
        if (walFile.length() == 0) {
            return;
        }

        // Holding the lock and rechecking closed keeps this from running concurrently with
        // close().
        synchronized (checkpointLock) {
            if (closed) {
                return;
            }

            // Borrow one available connection for the duration of the checkpoint.
            // It is not marked checked out — pollFirst() removes it from the
            // queue so checkout/close cannot grab it concurrently.
            PoolEntry entry = available.pollFirst();
            if (entry == null) {
                return;
            }

            if (!isValid(entry)) {
                discardEntry(entry);
                return;
            }

            try {
                // TRUNCATE needs no readers to empty the WAL, so it is used only when nothing is
                // checked out.
                checkpoint(entry.getConnection(), checkedOut.isEmpty() ? "TRUNCATE" : "PASSIVE");
            } finally {
                // The borrowed connection goes back on top; if the deque is full it is closed
                // instead of leaked.
                if (!available.offerFirst(entry)) {
                    discardEntry(entry);
                }
            }
        }
    }

    /**
     * Sets the executor used to run idle-time WAL checkpoints.
     */
    void setCheckpointScheduler(Executor scheduler) {
        this.checkpointScheduler = scheduler;
    }

    /**
     * Schedules a background idle checkpoint when no connections are checked out,
     * the WAL file is not empty and no checkpoint is already pending.
     */
    private void maybeScheduleCheckpoint() {
        // Read once into a local because the field is volatile and may change between checks.
        Executor executor = checkpointScheduler;
        if (executor == null || closed || !checkedOut.isEmpty()) {
            return;
        }
        if (new File(databasePath + "-wal").length() == 0) {
            return; // Nothing to checkpoint.
        }
        // Only one task is queued at a time; the flag is cleared when the task starts so a later
        // return can schedule another.
        if (checkpointPending.compareAndSet(false, true)) {
            try {
                executor.execute(() -> {
                    checkpointPending.set(false);
                    checkpointWal();
                });
            } catch (Exception e) {
                // The flag is reset if the executor rejects the task, otherwise no checkpoint
                // could ever be scheduled again.
                checkpointPending.set(false);
                LOG.debug("Pool [" + databasePath + "]: could not schedule idle checkpoint: " + e.getMessage());
            }
        }
    }

    /**
     * Returns a connection to the pool. Called by {@link RskPooledConnection#close()}.
     * <p>
     * The connection state is reset before it is placed back on the available queue.
     * Connections that cannot be reset are discarded.
     */
    void returnConnection(PoolEntry entry) {
        // A second close of the same wrapper finds nothing to remove and returns without touching
        // the pool.
        if (!checkedOut.remove(entry)) {
            // Already returned (double-close safety)
            return;
        }

        // After shutdown, returned connections are closed instead of being put back.
        if (closed) {
            closeQuietly(entry);
            return;
        }

        entry.markReturn();

        // Reset connection state before returning to pool:
        // - Roll back any open transaction
        // - Reset auto-commit to true if it was changed
        // - Clear warnings
        try {
            resetConnectionState(entry.getConnection());
        } catch (SQLException e) {
            LOG.warn("Failed to reset connection state on return, discarding: " + e.getMessage(), e);
            discardEntry(entry);
            return;
        }

        // Place on available queue (offerFirst = top, reused first)
        if (!available.offerFirst(entry)) {
            // Queue full — shouldn't happen but handle gracefully
            LOG.warn("Pool [" + databasePath + "]: available queue full on return, discarding connection");
            discardEntry(entry);
        }

        // If no connections are checked out any more, checkpoint to flush the WAL.
        maybeScheduleCheckpoint();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Pool [%s]: returned connection %d (available=%d, checkedOut=%d)",
                    databasePath, entry.getId(), available.size(), checkedOut.size()));
        }
    }

    /**
     * Resets connection state so the connection is clean for the next borrower.
     * Rolls back open transactions, restores auto-commit, and clears warnings.
     */
    private void resetConnectionState(Connection conn) throws SQLException {
        try {
            // Uncommitted work is rolled back so the next borrower never inherits another caller's
            // transaction.
            if (!conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // If we can't even check/reset, the connection is probably broken
            throw e;
        }
        // Failing to clear warnings does not make the connection unusable, so it is kept.
        try {
            conn.clearWarnings();
        } catch (SQLException e) {
            // Non-critical, just log
            LOG.debug("Could not clear warnings on connection reset: " + e.getMessage());
        }
    }

    /**
     * Closes the pool and all underlying connections.
     * Any connections that are still checked out will be forcibly closed.
     */
    public void close() {
        // Set before taking the lock so new checkouts fail immediately while shutdown waits for
        // any running checkpoint.
        closed = true;
        synchronized (checkpointLock) {
            closeInternal();
        }
    }

    private void closeInternal() {
        // Drain available queue, keeping one connection open for the journal mode switch below
        PoolEntry walHolder = null;
        PoolEntry entry;
        // Every idle connection except the last one polled is closed; the last is kept for the
        // journal mode switch.
        while ((entry = available.poll()) != null) {
            if (walHolder != null) {
                closeQuietly(walHolder);
            }
            walHolder = entry;
        }

        // Force-close checked-out connections; if no available connection was kept,
        // keep one of them as walHolder instead.
        for (PoolEntry checkedOutEntry : checkedOut) {
            if (walHolder == null) {
                walHolder = checkedOutEntry;
                LOG.warn(String.format("Pool [%s]: reclaiming leaked connection %d for WAL cleanup, " +
                                "checked out at:%n%s",
                        databasePath, checkedOutEntry.getId(), checkedOutEntry.getCheckoutStackTrace()));
            } else {
                LOG.warn(String.format("Pool [%s]: force-closing leaked connection %d, checked out at:%n%s",
                        databasePath, checkedOutEntry.getId(), checkedOutEntry.getCheckoutStackTrace()));
                closeQuietly(checkedOutEntry);
            }
        }
        checkedOut.clear();

        // The WAL files can only be removed through a connection that is still open.
        if (walHolder != null) {
            // Must run after all other connections are closed, or SQLite refuses to leave WAL
            // mode.
            removeWalFiles(walHolder);
            closeQuietly(walHolder);
        }
        allEntries.clear();

        LOG.info("Pool [" + databasePath + "]: closed");
    }

    /**
     * Removes WAL and SHM files by switching journal mode inside an existing connection.
     * Must be the last usage of this pool (called during {@link #close()}).
     */
    private void removeWalFiles(PoolEntry entry) {
        try (Statement stmt = entry.getConnection().createStatement()) {
            // Switch from WAL to DELETE journal mode — deletes the -wal and -shm files.
            ResultSet rs = stmt.executeQuery("PRAGMA journal_mode=DELETE");
            if (rs.next()) {
                String newMode = rs.getString(1);
                if ("delete".equalsIgnoreCase(newMode)) {
                    LOG.info("Pool [" + databasePath + "]: journal mode switched to DELETE, WAL files will be removed");
                } else {
                    LOG.warn("Pool [" + databasePath + "]: journal mode switch failed, still in mode: " + newMode
                            + " (other connections may still be open)");
                }
            }
        } catch (SQLException e) {
            LOG.warn("Pool [" + databasePath + "]: failed to switch journal mode: " + e.getMessage());
        }
    }

    // ── internal helpers ──────────────────────────────────────────────

    /**
     * Creates a new pooled entry. Must be called while holding the pool lock
     * (via synchronized(this)) to prevent exceeding maxSize.
     */
    private PoolEntry createEntry() throws SQLException {
        // A connection failure here propagates to checkout before the entry is tracked, so pool
        // size stays unchanged.
        Connection rawConn = dataSource.getConnection();
        PoolEntry entry = new PoolEntry(rawConn);
        allEntries.add(entry);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Pool [%s]: created new connection %d (total=%d/%d)",
                    databasePath, entry.getId(), allEntries.size(), maxSize));
        }
        return entry;
    }

    /**
     * Checks if a pooled entry's connection is still valid.
     */
    private boolean isValid(PoolEntry entry) {
        try {
            // Only checks closed state; a connection that is open but broken is still treated as
            // valid.
            return !entry.getConnection().isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Closes a connection and removes it from pool tracking.
     */
    private void discardEntry(PoolEntry entry) {
        // Removing from both sets frees its capacity slot, whether it was idle or checked out.
        allEntries.remove(entry);
        checkedOut.remove(entry);
        closeQuietly(entry);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Pool [%s]: discarded connection %d (total=%d/%d)",
                    databasePath, entry.getId(), allEntries.size(), maxSize));
        }
    }

    private void closeQuietly(PoolEntry entry) {
        try {
            entry.getConnection().close();
        } catch (SQLException e) {
            LOG.debug("Error closing pooled connection: " + e.getMessage(), e);
        }
    }

    /**
     * Logs warnings for connections checked out longer than the threshold.
     */
    private void logLeakWarnings() {
        reportLeaks(System.currentTimeMillis());
    }

    /**
     * Logs warnings for connections checked out longer than the threshold.
     *
     * @param now current time in milliseconds
     */
    void reportLeaks(long now) {
        for (PoolEntry entry : checkedOut) {
            long checkoutTime = entry.getCheckoutTimestamp();
            // Zero marks an entry already returned; it is skipped to avoid reporting a huge age.
            if (checkoutTime == 0) {
                continue;
            }
            // For example, checked out at 1,000 ms and now 16,000 ms gives age 15,000 ms, above
            // the 10,000 ms default, and is logged as 15 seconds.
            long age = now - checkoutTime;
            if (age > LEAK_WARNING_THRESHOLD_MS) {
                LOG.warn(String.format(
                        "Pool [%s]: connection %d has been checked out for %d seconds (threshold=%d s). " +
                                "Possible leak. Checkout stack trace:\n%s",
                        databasePath, entry.getId(), age / 1000, LEAK_WARNING_THRESHOLD_MS / 1000,
                        entry.getCheckoutStackTrace()));
            }
        }
    }

    // ── accessors ─────────────────────────────────────────────────────

    public String getDatabasePath() {
        return databasePath;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getAvailableCount() {
        return available.size();
    }

    public int getCheckedOutCount() {
        return checkedOut.size();
    }

    public int getTotalCount() {
        return allEntries.size();
    }

    public boolean isClosed() {
        return closed;
    }

    // ── PoolEntry ─────────────────────────────────────────────────────

    /**
     * Internal wrapper around a raw SQLite connection that tracks lifecycle metadata.
     */
    static class PoolEntry {
        /**
         * Shared across all pools, so ids are unique process-wide but not per pool.
         */
        private static AtomicInteger nextId = new AtomicInteger();

        private final int id;
        private final Connection connection;
        private volatile long checkoutTimestamp;
        private volatile String checkoutStackTrace;

        PoolEntry(Connection connection) {
            this.id = nextId.getAndIncrement();
            this.connection = connection;
        }

        Connection getConnection() {
            return connection;
        }

        int getId() {
            return id;
        }

        void markCheckout() {
            this.checkoutTimestamp = System.currentTimeMillis();
            // The stack trace is captured on every checkout so leak warnings can name the caller.
            this.checkoutStackTrace = captureStackTrace();
        }

        void markReturn() {
            // Zero and null mark the entry as not checked out for reportLeaks and diagnostics.
            this.checkoutTimestamp = 0;
            this.checkoutStackTrace = null;
        }

        long getCheckoutTimestamp() {
            return checkoutTimestamp;
        }

        String getCheckoutStackTrace() {
            String trace = checkoutStackTrace;
            return trace != null ? trace : "<not available>";
        }

        private static String captureStackTrace() {
            // Skip the first four frames, which belong to the pool itself
            StackTraceElement[] traceArr = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            // Math.min keeps the loop in range when the trace has fewer than four frames.
            int skip = Math.min(4, traceArr.length);
            for (int i = skip; i < traceArr.length; i++) {
                sb.append("    at ").append(traceArr[i]).append('\n');
            }
            return sb.toString();
        }
    }
}
