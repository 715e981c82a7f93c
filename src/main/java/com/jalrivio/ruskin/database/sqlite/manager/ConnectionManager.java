package com.jalrivio.ruskin.database.sqlite.manager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;
import org.sqlite.SQLiteException;
import org.sqlite.SQLiteOpenMode;

public class ConnectionManager {

    private static final Logger LOG = Logger.getLogger(ConnectionManager.class);
    private static final SQLiteConfig config;
    private static final Map<String, DataSource> datasources = new ConcurrentHashMap<>();
    private static final Map<String, RskConnectionPool> pools = new ConcurrentHashMap<>();
    private static final String JOURNAL_MODE_PROPERTY = "rsk.sqlite.journal.mode";

    // Maintenance — one daemon thread shared across all pools. Tasks: leak
    // detection and periodic WAL checkpoints.
    private static final long LEAK_CHECK_INTERVAL_S;
    private static final long WAL_CHECKPOINT_INTERVAL_S;
    private static final ScheduledExecutorService maintenance;

    static {
        // Load the SQLite JDBC driver
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (Exception e) {
            // The failure is only logged; class setup continues, and connection attempts will then
            // fail.
            LOG.error(e.getMessage(), e);
        }

        // Configure SQLite based on system property (default: WAL)
        SQLiteConfig.JournalMode journalMode = getConfiguredJournalMode();
        config = new SQLiteConfig();
        config.setJournalMode(journalMode);
        config.setOpenMode(SQLiteOpenMode.FULLMUTEX);
        config.setOpenMode(SQLiteOpenMode.PRIVATECACHE);
        config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
        config.setLockingMode(SQLiteConfig.LockingMode.NORMAL);
        // The value is in milliseconds: 60000 lets a busy connection wait up to 60 seconds for a
        // lock before failing.
        config.setBusyTimeout(60000);

        LOG.info(String.format("SQLite configuration: journalMode=%s, poolSize=%d",
                journalMode, RskConnectionPool.DEFAULT_MAX_SIZE));

        // safety net: ensure all connections are closed on JVM exit
        Runtime.getRuntime().addShutdownHook(
                new Thread(ConnectionManager::closeAll, "RskConnectionPool-Shutdown"));

        // Long.getLong falls back to the default when the property is missing or not a number. A
        // zero or negative value makes scheduleAtFixedRate throw during static initialization, so
        // the class then fails to load.
        LEAK_CHECK_INTERVAL_S = Long.getLong("rsk.connection.leak.check.interval.s", 60);

        // Interval in seconds between WAL checkpoints across all pools.
        WAL_CHECKPOINT_INTERVAL_S = Long.getLong("rsk.wal.checkpoint.interval.s", 10);

        /* One shared daemon scheduler for both maintenance tasks, each
           running at its own fixed rate. */
        maintenance = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "RskConnectionPool-Maintenance");
            // A daemon thread does not keep the JVM alive once the application threads end.
            t.setDaemon(true);
            return t;
        });
        maintenance.scheduleAtFixedRate(ConnectionManager::checkForLeaks,
                LEAK_CHECK_INTERVAL_S, LEAK_CHECK_INTERVAL_S, TimeUnit.SECONDS);
        maintenance.scheduleAtFixedRate(ConnectionManager::checkpointPools,
                WAL_CHECKPOINT_INTERVAL_S, WAL_CHECKPOINT_INTERVAL_S, TimeUnit.SECONDS);
    }

    private static SQLiteConfig.JournalMode getConfiguredJournalMode() {
        String mode = System.getProperty(JOURNAL_MODE_PROPERTY, "WAL");
        try {
            // Matching ignores case, so "wal" and "Wal" both select WAL.
            return SQLiteConfig.JournalMode.valueOf(mode.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOG.warn(String.format("Invalid journal mode '%s', defaulting to WAL", mode));
            return SQLiteConfig.JournalMode.WAL;
        }
    }

    /* Checks out a connection from the pool for the given database file.
           The caller MUST close the returned connection. */
    public static RskPooledConnection checkout(String database) throws SQLException {
        return getOrCreatePool(database).checkout();
    }

    public static void closeAll() {
        // The keys are copied first, so remove can change the map while this loop walks a fixed
        // list.
        for (String database : pools.keySet().toArray(new String[0])) {
            remove(database);
        }
    }

    public static void finalizeJournal(String database) {
        // Opening one connection and then removing the pool closes every pooled connection. In WAL
        // mode the last close lets SQLite checkpoint and drop the journal files.
        try (RskPooledConnection ignored = checkout(database)) {
            // the connection is only opened and closed again
        } catch (SQLException e) {
            LOG.warn(String.format("Could not open %s to finalize journal: %s", database, e.getMessage()));
            // If the open fails, the pool is left registered.
            return;
        }
        remove(database);
    }

    public static Connection getConnection(String database) throws SQLException {
        // The returned connection is pooled and must be closed by the caller, as with checkout.
        return checkout(database);
    }

    public static boolean hasConnection(String database) {
        RskConnectionPool pool = pools.get(database);
        return pool != null && !pool.isClosed();
    }

    /* Checks whether the given path is a valid SQLite database by opening a
           connection and interrogating schema_version. */
    public static boolean isDatabase(String name) {
        try (RskPooledConnection c = checkout(name)) {
            return isDatabase(c);
        } catch (SQLException se) {
            LOG.info(String.format("Database check on %s resulted in %s", name, se.getMessage()));
            return false;
        }
    }

    private static boolean isDatabase(Connection conn) throws SQLException {
        try (Statement s = conn.createStatement()) {
            // Reading schema_version touches the file header, so a file that is not SQLite fails
            // here instead of at first real use.
            s.execute("PRAGMA schema_version");
        } catch (SQLiteException e) {
            switch (e.getResultCode()) {
                // These codes mean the header could be read but another connection holds a lock,
                // so the file still counts as a database.
                case SQLITE_LOCKED, SQLITE_LOCKED_SHAREDCACHE, SQLITE_BUSY -> {
                    // Locked or busy still means the file is a database
                    return true;
                }
                default -> throw e;
            }
        }
        return true;
    }

    public static void remove(String database) {
        // The data source is dropped too, so a later checkout for the same path builds a fresh one
        // from the current config.
        datasources.remove(database);
        RskConnectionPool pool = pools.remove(database);
        if (pool != null) {
            pool.close();
        }
    }

    private static RskConnectionPool getOrCreatePool(String database) {
        // computeIfAbsent keeps exactly one pool per path, even when several threads check out the
        // same new database at once.
        return pools.computeIfAbsent(database, k -> {
            DataSource ds = datasources.computeIfAbsent(k, path -> {
                SQLiteDataSource sqDs = new SQLiteDataSource(config);
                sqDs.setUrl("jdbc:sqlite:" + path);
                return sqDs;
            });
            RskConnectionPool pool = new RskConnectionPool(k, ds);
            pool.setCheckpointScheduler(maintenance);
            return pool;
        });
    }

    /* Returns a live view of all active connection pools. */
    static Collection<RskConnectionPool> getAllPools() {
        // This is not a copy: pools added or removed later show up in it.
        return pools.values();
    }

    /* Lets every open pool report leaked connections. */
    private static void checkForLeaks() {
        // An exception escaping a fixed-rate task would cancel all its later runs, so the whole
        // scan is guarded and only logged.
        try {
            long now = System.currentTimeMillis();
            for (RskConnectionPool pool : pools.values()) {
                if (!pool.isClosed()) {
                    pool.reportLeaks(now);
                }
            }
        } catch (Exception e) {
            LOG.debug("Error during leak detection scan: " + e.getMessage(), e);
        }
    }

    /* Runs a WAL checkpoint on every pool. Swallows per-pool
           failures so one bad pool doesn't skip the others. */
    private static void checkpointPools() {
        for (RskConnectionPool pool : pools.values()) {
            // The try sits inside the loop so that one failing pool neither skips the rest nor
            // cancels the scheduled task.
            try {
                pool.checkpointWal();
            } catch (Exception e) {
                LOG.debug("WAL checkpoint failed for " + pool.getDatabasePath() + ": " + e.getMessage(), e);
            }
        }
    }

    /* Returns a human-readable pool status summary for diagnostics. */
    public static String getPoolStatus() {
        StringBuilder sb = new StringBuilder();
        // Each pool's counts are read one after another, so under load they may not add up
        // exactly.
        sb.append(String.format("Connection pools: %d active%n", pools.size()));
        for (Map.Entry<String, RskConnectionPool> entry : pools.entrySet()) {
            RskConnectionPool pool = entry.getValue();
            sb.append(String.format("  [%s]: total=%d, available=%d, checkedOut=%d, closed=%s%n",
                    entry.getKey(),
                    pool.getTotalCount(),
                    pool.getAvailableCount(),
                    pool.getCheckedOutCount(),
                    pool.isClosed()));
        }
        return sb.toString();
    }
}
