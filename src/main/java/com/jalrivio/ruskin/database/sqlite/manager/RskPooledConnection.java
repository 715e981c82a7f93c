/*
 * Wraps one raw JDBC connection from RskConnectionPool so that closing it hands the pool entry
 * back instead of closing the database link. Every method except close and isClosed first calls
 * ensureNotReturned, which throws once the wrapper has been closed, and then forwards to the
 * delegate. The returned flag is the only mutable state: close sets it once and passes the entry
 * to pool.returnConnection, so a single wrapper can be handed back only once and rejects use
 * afterwards. beginTransaction puts an RskTransaction on the same delegate for scoped
 * commit-or-rollback work.
 */
package com.jalrivio.ruskin.database.sqlite.manager;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * PooledConnection - A wrapper around a Connection that returns itself to the pool when closed
 */
public class RskPooledConnection implements Connection {
	
	/**
	 * Used only in close, to trace at debug level which caller handed each entry back.
	 */
	private static final Logger LOG = Logger.getLogger(RskPooledConnection.class);

    /**
     * The raw connection that every call forwards to; close never closes it and only gives the
     * pool entry back.
     */
    private final Connection delegate;
    private final RskConnectionPool pool;
    /**
     * Passed back to the pool on close; its getId() labels the debug message.
     */
    private final RskConnectionPool.PoolEntry entry;
    /**
     * Set by close; once true, every guarded method throws. It is atomic so that two threads
     * closing at once cannot both return the entry.
     */
    private AtomicBoolean returned = new AtomicBoolean(false);

    /**
     * Package-private, so only code in this package, such as the pool, can create wrappers. No
     * argument is checked, so a null shows up later, on the first forwarded call or on close.
     */
    RskPooledConnection(Connection delegate, RskConnectionPool pool, RskConnectionPool.PoolEntry entry) {
        this.delegate = delegate;
        this.pool = pool;
        this.entry = entry;
    }

    /**
     * Get the underlying raw connection for use cases that require direct access
     */
    public Connection getDelegate() {
        // The raw connection escapes the guard. A reference kept after close still works, because
        // the returned flag only protects calls made through this wrapper.
        ensureNotReturned();
        return delegate;
    }

    /**
     * Begin a transaction on this connection
     * @return RskTransaction that will rollback uncommitted changes on close
     */
    public RskTransaction beginTransaction() throws SQLException {
        ensureNotReturned();
        // The transaction works on the delegate directly, so its commit, rollback and auto-commit
        // restore skip the returned check, and closing this wrapper does not end it. Close the
        // transaction before this wrapper so its rollback and restore run while the entry is still
        // held.
        return new RskTransaction(delegate);
    }

    @Override
    public void close() {
        // Only the first call, from any thread, wins the compareAndSet and returns the entry.
        // Later calls do nothing, matching the JDBC rule that closing a closed connection is a
        // no-op.
        if (returned.compareAndSet(false, true)) {
            // The flag is already set here, so even if returnConnection throws, this wrapper stays
            // unusable and a second close will not try the return again.
            pool.returnConnection(entry);
            // The guard keeps the two stack-trace captures, which are costly, from running unless
            // debug logging is on.
            if (LOG.isDebugEnabled()) {
            	// Index 2 skips the frames for getStackTrace and close, naming the method that
            	// called close. In try-with-resources that is the method holding the try block.
            	LOG.debug(String.format("Pooled connection %d returned from %s.%s()", 
            			entry.getId(), 
            			Thread.currentThread().getStackTrace()[2].getClassName(), 
            			Thread.currentThread().getStackTrace()[2].getMethodName()));
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // This is not guarded, so callers can ask after closing without an exception. It reports
        // true once the wrapper is returned or when the underlying link itself has closed.
        return returned.get() || delegate.isClosed();
    }

    /**
     * Throws the unchecked IllegalStateException rather than SQLException, so a caller that
     * catches only SQLException will not catch misuse after close.
     */
    private void ensureNotReturned() {
        if (returned.get()) {
            throw new IllegalStateException("This pooled connection has already been returned to the pool. " +
                "Ensure you are not using a connection after closing it.");
        }
    }

    // Delegate all other methods to the underlying connection
    @Override
    public Statement createStatement() throws SQLException {
        // Statements come back from the delegate unwrapped, so a statement created before close
        // keeps working after it; only new calls on this wrapper are blocked.
        ensureNotReturned();
        return delegate.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        ensureNotReturned();
        return delegate.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        ensureNotReturned();
        return delegate.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        ensureNotReturned();
        return delegate.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // The setting stays on the delegate after return, because close resets nothing.
        // RskTransaction restores auto-commit only when it was the one that turned it off.
        ensureNotReturned();
        delegate.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        ensureNotReturned();
        return delegate.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        ensureNotReturned();
        delegate.commit();
    }

    @Override
    public void rollback() throws SQLException {
        ensureNotReturned();
        delegate.rollback();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        ensureNotReturned();
        return delegate.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        ensureNotReturned();
        delegate.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        ensureNotReturned();
        return delegate.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        ensureNotReturned();
        delegate.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        ensureNotReturned();
        return delegate.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        ensureNotReturned();
        // Like auto-commit, the isolation level set here outlives this wrapper on the delegate.
        delegate.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        ensureNotReturned();
        return delegate.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        ensureNotReturned();
        return delegate.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        ensureNotReturned();
        delegate.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        ensureNotReturned();
        return delegate.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        ensureNotReturned();
        return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        ensureNotReturned();
        return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        ensureNotReturned();
        return delegate.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        ensureNotReturned();
        delegate.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        ensureNotReturned();
        delegate.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        ensureNotReturned();
        return delegate.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        ensureNotReturned();
        return delegate.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        ensureNotReturned();
        return delegate.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        ensureNotReturned();
        delegate.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        ensureNotReturned();
        delegate.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        ensureNotReturned();
        return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        ensureNotReturned();
        return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        ensureNotReturned();
        return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        ensureNotReturned();
        return delegate.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        ensureNotReturned();
        return delegate.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        ensureNotReturned();
        return delegate.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        ensureNotReturned();
        return delegate.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        ensureNotReturned();
        return delegate.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        ensureNotReturned();
        return delegate.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        ensureNotReturned();
        return delegate.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // Because it is guarded like the rest, a validity probe after close throws instead of
        // returning false.
        ensureNotReturned();
        return delegate.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The unchecked IllegalStateException from the guard is why it can run inside a method
        // that declares only SQLClientInfoException.
        ensureNotReturned();
        delegate.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        ensureNotReturned();
        delegate.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        ensureNotReturned();
        return delegate.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        ensureNotReturned();
        return delegate.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        ensureNotReturned();
        return delegate.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        ensureNotReturned();
        return delegate.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        ensureNotReturned();
        delegate.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        ensureNotReturned();
        return delegate.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        ensureNotReturned();
        // Forwarded like the rest, and the returned flag stays unset. The wrapper's own guard
        // still allows calls, and a later close still returns the entry.
        delegate.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        ensureNotReturned();
        delegate.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        ensureNotReturned();
        return delegate.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        ensureNotReturned();
        // The request goes straight to the delegate, so this wrapper is never itself the match,
        // and whatever comes back is a driver object outside the guard.
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        ensureNotReturned();
        // Answers for the delegate only, so a query for RskPooledConnection is passed on rather
        // than matched by this class.
        return delegate.isWrapperFor(iface);
    }
}
