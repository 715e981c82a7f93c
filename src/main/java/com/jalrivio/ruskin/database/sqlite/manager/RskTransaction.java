package com.jalrivio.ruskin.database.sqlite.manager;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Transaction wrapper that ensures safe rollback behavior.
 * Implements AutoCloseable for use in try-with-resources blocks.
 * 
 * If the transaction is not explicitly committed before close() is called,
 * it will automatically rollback. This prevents accidental commits when
 * exceptions occur before commit() is called.
 * 
 * Usage:
 * <pre>
 * try (RskTransaction tx = pooledConnection.beginTransaction()) {
 *     // do work
 *     tx.commit();
 * } // automatically rolls back if commit not called
 * </pre>
 */
public class RskTransaction implements AutoCloseable {
	
	private static final Logger LOG = Logger.getLogger(RskTransaction.class);

    private final Connection connection;
    private final boolean originalAutoCommit;
    private boolean committed = false;
    private boolean rolledBack = false;
    private boolean closed = false;

    public RskTransaction(Connection connection) throws SQLException {
        this.connection = connection;
        // The auto-commit state is captured before it is changed, so close() can restore whatever
        // mode the connection had. If the connection was already in manual mode, it is left that
        // way.
        this.originalAutoCommit = connection.getAutoCommit();
        
        // Start transaction by disabling auto-commit
        if (originalAutoCommit) {
            connection.setAutoCommit(false);
        }
    }

    /**
     * Commit the transaction explicitly
     */
    public void commit() throws SQLException {
        // Each transaction allows only one commit or rollback. Any later call to either throws
        // IllegalStateException.
        ensureActive();
        connection.commit();
        // The flag is set only after commit succeeds. If commit throws, close() will still attempt
        // a rollback.
        committed = true;
        if (LOG.isDebugEnabled()) LOG.debug("Transaction committed");
    }

    /**
     * Rollback the transaction explicitly
     */
    public void rollback() throws SQLException {
        ensureActive();
        connection.rollback();
        rolledBack = true;
        if (LOG.isDebugEnabled()) LOG.debug("Transaction rolled back explicitly");
    }

    /**
     * Check if this transaction has been committed
     */
    public boolean isCommitted() {
        return committed;
    }

    /**
     * Check if this transaction is still active
     */
    public boolean isActive() {
        // The transaction counts as active only until the first of commit, rollback or close.
        return !committed && !rolledBack && !closed;
    }

    /**
     * Automatically rollback if not committed, then close
     */
    @Override
    public void close() {
        // A repeated close() does nothing, so the rollback and the auto-commit restore run only
        // once.
        if (closed) {
            return;
        }
        closed = true;

        // The finally block restores auto-commit whether or not the rollback succeeded. This keeps
        // a connection from going back to the pool stuck in manual-commit mode.
        try {
            if (!committed && !rolledBack) {
                // Auto-rollback if not explicitly committed or rolled back
                try {
                    connection.rollback();
                    if (LOG.isDebugEnabled()) LOG.debug("Transaction auto-rolled back (commit was not called)");
                } catch (SQLException e) {
                    LOG.warn("Failed to auto-rollback uncommitted transaction: " + e.getMessage(), e);
                    // Continue with cleanup even if rollback failed
                }
            }
        } finally {
            // Restore original auto-commit state
            if (originalAutoCommit) {
                try {
                    // Turning auto-commit back on can itself commit pending work. It runs only
                    // after the rollback attempt, so a rollback that failed can leave changes
                    // committed here.
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    LOG.warn("Failed to restore auto-commit state: " + e.getMessage(), e);
                }
            }
        }
    }

    private void ensureActive() {
        if (closed) {
            throw new IllegalStateException("Transaction has already been closed");
        }
        if (committed) {
            throw new IllegalStateException("Transaction has already been committed");
        }
        if (rolledBack) {
            throw new IllegalStateException("Transaction has already been rolled back");
        }
    }
}
