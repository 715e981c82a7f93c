/*
 * Runs parameterized SQL against one SQLite data source and turns each result row into an object
 * through a Mapper. ConnectionProvider opens a connection per query through ConnectionManager and
 * retries while the database is busy or locked. Dao subclasses share one provider and supply the
 * row operations, which the final save and delete methods combine for single items and lists.
 */
package com.jalrivio.ruskin.data.filereaders.rsk;

import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.sqlite.SQLiteException;

public class RskFileReader 
{

    public static class ConnectionProvider
    {
        private static final Logger LOG = Logger.getLogger(ConnectionProvider.class);

        /**
         * Milliseconds passed to Thread.sleep between retries of a busy or locked query.
         */
        public static final long YIELD_TIME = 1L;

        private final String datasource;

        public ConnectionProvider(String datasource)
        {
            this.datasource = datasource;
        }

        /**
         * Each call asks ConnectionManager for a connection; query closes it through
         * try-with-resources once the statement is done.
         */
        public final Connection getConnection() throws SQLException
        {
            return ConnectionManager.getConnection(datasource);
        }

        public final String getDataSource()
        {
            return datasource;
        }

        public final boolean isTableExists(String table)
        {
        	if ((table == null) || table.isEmpty()) return false;

        	// Each matching sqlite_master row maps to TRUE, so any schema entry with this name, of
        	// whatever type, makes the list non-empty.
        	return !query(rs -> Boolean.TRUE, "SELECT * FROM sqlite_master WHERE name = ?", table).isEmpty();
        }

        public <T> List<T> query(Mapper<T> mapper, String sql, Object... args)
        {
            List<T> results = new ArrayList<>();
            try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql))
            {
                // JDBC parameter indexes start at 1, so query(m, "... WHERE name = ?", "x") binds
                // "x" to index 1 from args[0].
                for (int i = 1; i <= args.length; i++)
                {
                    statement.setObject(i, args[i - 1]);
                }

                // Ends only by returning after a full read, by an exception, or by interruption; a
                // thread already interrupted on entry skips the loop and gets an empty list.
                while (!Thread.currentThread().isInterrupted())
                {
                    // Drops rows gathered by an attempt that failed part way, so a retry does not
                    // duplicate them.
                    results.clear();

                    try (ResultSet rs = statement.executeQuery())
                    {
                        while (rs.next())
                        {
                            // With no mapper every row is still stepped through but nothing is
                            // kept, so the result is empty.
                            if (mapper == null)
                            {
                                continue;
                            }

                            T obj = mapper.map(rs);
                            // A mapper may return null to skip a row, so the list can be shorter
                            // than the row count.
                            if (obj != null)
                            {
                                results.add(obj);
                            }
                        }
                        return results;
                    }
                    catch (SQLiteException e)
                    {
                        // Busy and locked results are retried without limit, pausing YIELD_TIME
                        // milliseconds each time; any other SQLite error is rethrown and reaches
                        // the caller below.
                        switch (e.getResultCode())
                        {
                        case SQLITE_BUSY:
                        case SQLITE_LOCKED:
                        case SQLITE_LOCKED_SHAREDCACHE:
                            // Yield execution thread
                            Thread.sleep(YIELD_TIME);
                            break;
                        default:
                            throw e;
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller; the method then returns whatever
                // results holds, which may be empty or partial.
                Thread.currentThread().interrupt();
            }
            catch (SQLException e)
            {
                // A database that cannot be opened or a failed statement is logged and thrown, so
                // callers do not take it for an empty result.
                LOG.error(e.getMessage(), e);
                throw new RskFileException(e);
            }
            return results;
        }

    }
    
    public static abstract class Dao<T>
    {
        protected static final long YIELD_TIME = 1L;
        
        private final ConnectionProvider connectionProvider;
        public Dao(ConnectionProvider connectionProvider)
        {
            this.connectionProvider = connectionProvider;
        }
        protected final Connection getConnection() throws SQLException
        {
            return getConnectionProvider().getConnection();
        }
        protected final ConnectionProvider getConnectionProvider()
        {
            return connectionProvider;
        }
        protected final String getDataSource()
        {
            return getConnectionProvider().getDataSource();
        }
        
        public abstract void create();
        public abstract void insert(T object);
        public abstract void update(T object);
        public abstract void delete(T object);        
        public abstract boolean isNewItem(T object);
        public abstract boolean isValid();
        public abstract List<T> read();
        
        public final void save(T object)
        {
            // The subclass's isNewItem alone chooses between insert and update.
            if (isNewItem(object))
            {
                insert(object);
            }
            else
            {
                update(object);
            }
        }
        /**
         * Items are saved one by one in list order; a null list throws NullPointerException.
         */
        public final void save(List<T> items)
        {
            for (T i : items)
            {
                save(i);
            }
        }
        public final void delete(List<T> items)
        {
            for (T i : items)
            {
                delete(i);
            }
        }
    }
    
    /**
     * A SQLException thrown here reaches query's handler, which logs it and wraps it in
     * RskFileException.
     */
    interface Mapper<T>
    {
        T map(ResultSet rs) throws SQLException;
    }    
    
}
