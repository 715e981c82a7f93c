/*
 * Extends the v2.15.0 manager by handing valve storage to a ValveDao obtained from a
 * ConnectionProvider built on the dataset's datasource. Both checkAndCreateSchema and
 * initializeTables call initialize once the parent has finished, and selectValve also initializes
 * on demand. insertValve does not initialize by itself, so one of those calls must have run first.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.ValveDao;

public class EasyParseSQLiteDatasetManager_v2_18_2 extends EasyParseSQLiteDatasetManager_v2_15_0 {

	private ConnectionProvider connectionProvider;
	private ValveDao valve;

	protected EasyParseSQLiteDatasetManager_v2_18_2() {
		super();
	}
	
	/**
	 * Each call replaces the provider and DAO with new instances built on the current datasource.
	 */
	private void initialize() {
		connectionProvider = new ConnectionProvider(getDatasource());
		valve = connectionProvider.getValveDao();
		// the valve table alone is made by the schema; the schedule tables the reads join come from the DAO
		valve.validate();
	}

	@Override
	protected void checkAndCreateSchema(int[] recordedChannelIndices) {
		super.checkAndCreateSchema(recordedChannelIndices);
		
		initialize();
	}
	
	@Override
	public boolean initializeTables(int[] channelIndices, String datasetFileName) {
		// The parent must finish first so the DAO validates against tables that already exist.
		final boolean init = super.initializeTables(channelIndices, datasetFileName);
		
		initialize();
		
		return init;
	}

	@Override
	public int insertValve(RSKValve valveSettings) {
		
		return valve.insert(valveSettings);
	}

	@Override
	public RSKValve selectValve() {
		if (valve == null) {
			initialize();
		}
		return valve.selectValve();
	}
	
	@Override
	public String createValveTableString() {
		// The DDL comes from the DAO, so the schema and the DAO use one table definition.
		return ValveDao.createValveTableString();
	}

}
