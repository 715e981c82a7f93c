package com.jalrivio.ruskin.database.sqlite.usage;

import org.apache.ibatis.session.SqlSession;

/**
 * Base of the DAOs that read and write the usage database (Ruskin.db) with plain JDBC. They take
 * their connection from a session opened on the shared {@link ConnectionFactory}; the session runs
 * without auto-commit, so writers commit on the connection themselves.
 */
public abstract class RuskinDao {

    /**
     * Opens a new session on the usage database. Callers close the connection they take from it.
     *
     * @throws DatabaseException if the database path has not been set yet
     */
    protected static SqlSession getSession() throws DatabaseException {
        // Each call opens a new session. The caller owns the connection taken from it and must
        // close it, or the SQLite file stays open.
        return SqliteSession.get();
    }
}
