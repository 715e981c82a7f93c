/*
 * Stores and reads instrument modules in the SQLite module table. add writes one row per module
 * and returns insertIntoTable's result, createTable must have run before it, and
 * exportToAttachedDb copies every row into a database attached as targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.sensors.Module;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ModuleDao extends RskDao
{
	public ModuleDao(ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	public int add( final int instrumentId, final Module module )
	{
		// Column names pair with the values array by position, so the two arrays must change
		// together.
		final String[] columns = {
			"instrumentId",
			"baseAddress",
			"partNumber",
			"serialNumber",
			"firmwareType",
			"firmwareVersion"
		};
		final Object[] values = {
			instrumentId,
			module.getAddress(),
			module.getPartNumber(),
			module.getSerialNumber(),
			module.getFirmwareTypeString(),
			module.getFirmwareVersionString()
		};
		return insertIntoTable("module", columns, values);
	}

	@Override
	public void createTable() {
		executeSql("CREATE TABLE IF NOT EXISTS module (\n" +
				"    id INTEGER PRIMARY KEY,\n" +
				"    instrumentId INTEGER NULL,\n" +
				"    baseAddress INTEGER NULL,\n" +
				"    partNumber TEXT NULL,\n" +
				"    serialNumber TEXT NULL,\n" +
				"    firmwareType TEXT NULL,\n" +
				"    firmwareVersion TEXT NULL);\n");
	}

	public void exportToAttachedDb() {
		// SELECT * copies columns by position, so targetDb.module needs the same column order.
		executeSql("INSERT INTO targetDb.module SELECT * FROM module");
	}

	@Override
	public boolean isValid( ) {
		return true;
	}

	public List<Module> select( )
	{
		final List<Module> modules = new ArrayList<>( );
		// always returns an empty list
		return modules;
	}

	public Module select( int instrumentId )
	{
		final String sql = String.format(Locale.ENGLISH, "SELECT * FROM module WHERE instrumentId = %d", instrumentId);

		// Only baseAddress and firmwareType are read back; part number, serial number and firmware
		// version are not put into the Module.
		final RowMapper<Module> converter = rs -> new Module(
			rs.getInt("baseAddress"),
			ModuleType.typeFromString(rs.getString("firmwareType"))
		);

		// fetchFirst keeps only the first row when an instrument has several modules.
		return getQueryRunner().fetchFirst(converter, sql);
	}
}
