package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.database.sqlite.datatypes.Deployment;

import java.util.Locale;

public class DeploymentsDao extends Dao {
	public DeploymentsDao(ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	@Override
	public boolean isValid() {
		return validate();
	}

	/**
	 * Valid if table exists
	 * Create/migrate otherwise
	 */
	public boolean validate() {
		//create the deployments table and add missing columns as needed
		createDeploymentsTable();
		// Runs after the table exists, so an older table missing this column is migrated with
		// ALTER TABLE, and existing rows get 0.
		validateDataStorageColumn();
		validateInitialStatusColumn();
		// Always returns true, even when a step did nothing; callers cannot use the result to
		// detect a failed migration.
		return true;//we have done our best to get the table right
	}


	/**
	 * Builds the SQL text directly. Only loggerStatus is quoted and escaped; the other values are
	 * numbers formatted with %d. If no instrument has a matching serialID, the subquery sets
	 * instrumentID to NULL.
	 */
	public int updateDeployment(Deployment d){
		String q = String.format(Locale.ENGLISH, "UPDATE DEPLOYMENTS SET\n"
				+ "    instrumentID = (SELECT instrumentID from instruments where serialID = %d),\n"
				+ "    loggerStatus = '%s',\n"
				+ "    loggerTimeDrift = %d,\n"
				+ "    timeOfDownload = %d,\n"
				+ "    sampleSize = %d,\n"
				+ "    loggerInitialStatus = %d\n"
				+ " WHERE deploymentID = %d\n"
				,d.getInstrumentSerial()
				//escape quotes so the status text stays inside the SQL string literal
				,String.valueOf(d.getLoggerStatus()).replace("'", "''")
				,d.getLoggerTimeDrift()
				,d.getTimeOfDownload()
				,d.getSampleSize()
				,d.getInitialStatus()
				,d.getId()
				);
		executeSql(q);
		// Returns the id that was passed in, not a count of updated rows, so a missing
		// deploymentID goes unnoticed.
		return d.getId();
	}

	private void createDeploymentsTable() {
		if (!isTableExists("deployments")) {
			//create the table if it doesn't exist
			executeSql(createTableString());
		}
	}

	private String createTableString(){
		// The column list must stay in step with the two ALTER TABLE migrations below, or new and
		// migrated tables will differ.
		return "CREATE TABLE if not exists deployments (\n"
				+ "    deploymentID INTEGER PRIMARY KEY,\n"
				+ "    instrumentID INTEGER,\n"
				+ "    comment TEXT,\n"
				+ "    loggerStatus TEXT,\n"
				+ "    firmwareVersion TEXT,\n"
				+ "    firmwareType INTEGER,\n"
				+ "    loggerTimeDrift long,\n"
				+ "    timeOfDownload long,\n"
				+ "    name TEXT,\n"
				+ "    sampleSize INTEGER,\n"
				+ "    dataStorage INTEGER,\n"
				+ "    loggerInitialStatus INTEGER)\n"
				;
	}

	private void validateDataStorageColumn() {
		// Returns early so the ALTER is never repeated; adding an existing column would fail in
		// SQLite.
		if (tableHasColumn("deployments", "dataStorage")) {
			return;
		}

		//add the new column
		executeSql("ALTER TABLE deployments ADD COLUMN dataStorage INTEGER DEFAULT 0");
	}

	private void validateInitialStatusColumn() {
		if (tableHasColumn("deployments", "loggerInitialStatus")) {
			return;
		}

		//add the new column
		executeSql("ALTER TABLE deployments ADD COLUMN loggerInitialStatus INTEGER DEFAULT 0");
	}
}
