/*
 * Keeps one row of battery and energy figures per dataset in the SQLite power table. save looks
 * the dataset up with getPower, then runs either an INSERT or an UPDATE, both built with
 * String.format from the same getters in the same order. getPower maps a row back into a Power,
 * and exportToAttachedDb copies the whole table into a database attached as targetDb.
 */
package com.jalrivio.ruskin.database.sqlite.dao;

import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.database.sqlite.datatypes.Power;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;

import java.util.Locale;

public class PowerDao extends RskDao
{
	public PowerDao(ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	@Override
	public void createTable() {
		// Without IF NOT EXISTS this statement fails when the power table already exists, so it
		// must run only while the table is absent.
		executeSql("CREATE TABLE power( id INTEGER PRIMARY KEY,\n" +
				"    datasetId INTEGER NOT NULL REFERENCES dataset(id),\n" +
				"    internalBatteryType INTEGER NOT NULL DEFAULT 0,\n" +
				"    externalBatteryType INTEGER NOT NULL DEFAULT 100,\n" +
				"    internalBatteryCapacity REAL NOT NULL DEFAULT 0.0,\n" +
				"    externalBatteryCapacity REAL NOT NULL DEFAULT 0.0,\n" +
				"    internalEnergyUsed REAL NOT NULL DEFAULT 0.0,\n" +
				"    externalEnergyUsed REAL NOT NULL DEFAULT 0.0,\n" +
				"    e1 REAL NOT NULL DEFAULT 0.0,\n" +
				"    p1 REAL NOT NULL DEFAULT 0.0,\n" +
				"    p2 REAL NOT NULL DEFAULT 0.0,\n" +
				"    p3 REAL NOT NULL DEFAULT 0.0,\n" +
				"    cellCount INTEGER NOT NULL DEFAULT 0 )\n");
	}

	public void exportToAttachedDb() {
		// SELECT * copies columns by position, so targetDb.power needs the same column order as
		// this table.
		executeSql("INSERT INTO targetDb.power SELECT * FROM power");
	}

	public Power getPower( int datasetId )
	{
		final RowMapper<Power> converter = rs -> {
			final Power power = new Power( );
			power.setDeploymentID( rs.getInt( "datasetId" ) );
			power.setInternalBatteryType( rs.getInt( "internalBatteryType" ) );
			power.setInternalBatteryCapacity( rs.getDouble( "internalBatteryCapacity" ) );
			power.setInternalEnergyUsed( rs.getDouble( "internalEnergyUsed" ) );
			power.setExternalBatteryType( rs.getInt( "externalBatteryType" ) );
			power.setExternalBatteryCapacity( rs.getDouble( "externalBatteryCapacity" ) );
			power.setExternalEnergyUsed( rs.getDouble( "externalEnergyUsed" ) );
			power.setE1( rs.getDouble( "e1" ) );
			power.setP1( rs.getDouble( "p1" ) );
			power.setP2( rs.getDouble( "p2" ) );
			power.setP3( rs.getDouble( "p3" ) );
			power.setBatteryCellCount( rs.getInt( "cellCount" ) );
			return power;
		};
		// A datasetId of -1 drops the WHERE clause, so the first row of the whole table is
		// returned; otherwise, e.g., 7 gives WHERE datasetId = 7.
		final String sql = String.format(
			Locale.ENGLISH, "SELECT * FROM power %s", ( datasetId == -1 ? "" : "WHERE datasetId = " + datasetId )
		);

		// fetchFirst yields at most one row; save treats a null result as no row for the dataset.
		return getQueryRunner( ).fetchFirst( converter, sql );
	}

	@Override
	public boolean isValid( ) {
		return true;
	}

	public void save( final Power power )
	{
		// The existing row is looked up by the same id the UPDATE matches in its WHERE clause,
		// choosing insert when none is found and update otherwise.
		final Power p = getPower( power.getDeployentID( ) );

		if( p == null )
		{
			insert( power );
		} else {
			update( power );
		}
	}

	private void insert( final Power power )
	{
		// Battery types are stored as their header values and the doubles through %s; datasetId,
		// listed last in the column list, fills the final %d.
		final String sql = String.format(
			Locale.ENGLISH,
			"     INSERT INTO power(internalBatteryType,\n" +
				"         externalBatteryType,\n" +
				"         internalBatteryCapacity,\n" +
				"         externalBatteryCapacity,\n" +
				"         internalEnergyUsed,\n" +
				"         externalEnergyUsed,\n" +
				"         e1,\n" +
				"         p1,\n" +
				"         p2,\n" +
				"         p3,\n" +
				"         cellCount,\n" +
				"                 datasetId)\n" +
				"                 VALUES(%d, %d, %s, %s, %s, %s, %s, %s, %s, %s, %d, %d)\n",
			power.getInternalBatteryType( ).getHeaderValue( ),
			power.getExternalBatteryType( ).getHeaderValue( ),
			power.getInternalBatteryCapacity( ),
			power.getExternalBatteryCapacity( ),
			power.getInternalEnergyUsed( ),
			power.getExternalEnergyUsed( ),
			power.getE1( ),
			power.getP1( ),
			power.getP2( ),
			power.getP3( ),
			power.getBatteryCellCount( ),
			power.getDeployentID( )
		);
		getQueryRunner( ).execute( sql );
	}

	private void update( final Power power )
	{
		// Every column except id and datasetId is overwritten, and every row carrying this
		// datasetId is updated.
		final String sql = String.format(
			Locale.ENGLISH,
			"UPDATE power\n" +
				"    SET internalBatteryType = %d,\n" +
				"        externalBatteryType = %d,\n" +
				"        internalBatteryCapacity = %s,\n" +
				"        externalBatteryCapacity = %s,\n" +
				"        internalEnergyUsed = %s,\n" +
				"        externalEnergyUsed = %s,\n" +
				"        e1 = %s,\n" +
				"        p1 = %s,\n" +
				"        p2 = %s,\n" +
				"        p3 = %s,\n" +
				"        cellCount = %d\n" +
				"    WHERE datasetId = %d\n",
			power.getInternalBatteryType( ).getHeaderValue( ),
			power.getExternalBatteryType( ).getHeaderValue( ),
			power.getInternalBatteryCapacity( ),
			power.getExternalBatteryCapacity( ),
			power.getInternalEnergyUsed( ),
			power.getExternalEnergyUsed( ),
			power.getE1( ),
			power.getP1( ),
			power.getP2( ),
			power.getP3( ),
			power.getBatteryCellCount( ),
			power.getDeployentID( )
		);

		getQueryRunner( ).execute( sql );
	}
}
