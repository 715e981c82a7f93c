package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.database.sqlite.usage.mappers.CalibrationEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.ConnectionEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.DatasetRuskinUsageDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.DeploymentEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.DownloadEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.ExportEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.FirmwareUpdateEventDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.HardwareRuskinUsageDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.IPLocationRuskinUsageDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.KFactorDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.ParosCalibrationDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.SensorCalibrationDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.SessionRuskinUsageDAO;
import com.jalrivio.ruskin.database.sqlite.usage.mappers.SimulateRuskinUsageDAO;

import java.util.Properties;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.log4j.Logger;

/**
 * Holds the MyBatis session factory of the usage database (Ruskin.db). The factory is built from
 * the properties set by {@link DatabaseManager#setFilePath(String)} ("url": the JDBC url of the
 * SQLite file) and knows every usage mapper.
 */
final class ConnectionFactory {

    private static final Logger LOG = Logger.getLogger(ConnectionFactory.class);
    private static final String DRIVER = "org.sqlite.JDBC";

    /**
     * Shared by every DAO. It is written and read only under the class lock, so no caller sees a
     * half-built factory.
     */
    private static SqlSessionFactory sessionFactory;

    private ConnectionFactory() {
    }

    /**
     * Points the usage database at the url in the properties. A factory built for an earlier url
     * is replaced.
     */
    static synchronized void addDatabaseProperties(Properties properties) {
        final String url = properties.getProperty("url");
        // UnpooledDataSource opens a new JDBC connection each time one is requested, with no user
        // or password.
        final UnpooledDataSource dataSource = new UnpooledDataSource(ConnectionFactory.class.getClassLoader(),
                DRIVER, url, null, null);
        // Transactions are plain JDBC ones on that connection. See RuskinDao for how writers
        // commit.
        final Environment environment = new Environment("ruskin", new JdbcTransactionFactory(), dataSource);
        final Configuration configuration = new Configuration(environment);
        // Every mapper used against the usage database has to be registered here. MyBatis refuses
        // a mapper that a session was not configured with.
        configuration.addMapper(CalibrationEventDAO.class);
        configuration.addMapper(ConnectionEventDAO.class);
        configuration.addMapper(DeploymentEventDAO.class);
        configuration.addMapper(DownloadEventDAO.class);
        configuration.addMapper(ExportEventDAO.class);
        configuration.addMapper(FirmwareUpdateEventDAO.class);
        configuration.addMapper(DatasetRuskinUsageDAO.class);
        configuration.addMapper(HardwareRuskinUsageDAO.class);
        configuration.addMapper(IPLocationRuskinUsageDAO.class);
        configuration.addMapper(SessionRuskinUsageDAO.class);
        configuration.addMapper(SimulateRuskinUsageDAO.class);
        configuration.addMapper(KFactorDAO.class);
        configuration.addMapper(ParosCalibrationDAO.class);
        configuration.addMapper(SensorCalibrationDAO.class);
        // Replaced in a single assignment. Sessions already opened from the earlier factory keep
        // using the earlier url.
        sessionFactory = new SqlSessionFactoryBuilder().build(configuration);
        LOG.info("Usage database: " + url);
    }

    /**
     * @throws DatabaseException when no database path has been set
     */
    static synchronized SqlSessionFactory getSession() throws DatabaseException {
        // Null until addDatabaseProperties has run at least once.
        if (sessionFactory == null) {
            throw new DatabaseException("The usage database path has not been set.");
        }
        return sessionFactory;
    }
}
