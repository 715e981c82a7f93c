/*
 * Base class for the SQLite DAOs. It inherits the connection and query helpers from Dao and
 * requires each subclass to supply createTable. It adds a table-existence check against
 * sqlite_master and two helpers that clear a table, either completely or for one dataset.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.Dao;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

public abstract class RskDao extends Dao {
	protected static final Logger LOG = Logger.getLogger(RskDao.class);
	public abstract void createTable();

	public RskDao(final ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	/**
	 * Indicates the database version required by this DAO
	 */
	public IDBVersion getSchemaVersion() {
		// Every subclass reports this version unless it overrides the method.
		return DBVersion.V_3_2_0;
	}

	public boolean tableExists(final String table) {
		final QueryRunner queryRunner = getQueryRunner();
		// fetchFirst reads the first matching name, and table is bound as a parameter, not
		// concatenated into the SQL.
		final String result = queryRunner.fetchFirst(RowMapper.STRING_CONVERTER, "SELECT name FROM sqlite_master WHERE type='table' AND name=?", table);
		// A missing table gives a result that does not match, so the method returns false. The
		// name is compared without regard to case.
		return table.equalsIgnoreCase(result);
	}

	protected void deleteAllEntries(String tablename)
	{
		// A table that does not exist is skipped quietly, with no error.
		if (!tableExists(tablename))
		{
			return;
		}
		// The table name is concatenated into the SQL, but only after tableExists has found it in
		// sqlite_master.
		final String sql = "DELETE FROM " + tablename;

		try(final Connection connection = getConnection();
			final PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.execute();
		}
		catch (final SQLException ex) {
			throw new RskFileException(ex);
		}
	}

	protected void deleteAllEntries(final String table, final int datasetId)
	{
		// Tables with no datasetId column are emptied completely, whatever datasetId is passed.
		if (!tableHasColumn(table, "datasetId"))
		{
			deleteAllEntries(table);
			return;
		}

		final String sql = String.format(Locale.ENGLISH, "DELETE FROM %s WHERE datasetId = %d",table,datasetId);

		try(final Connection connection = getConnection();
			final PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.execute();
		}
		catch (final SQLException ex) {
			throw new RskFileException(ex);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
