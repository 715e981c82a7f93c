/*
 * Stores GPS regions as a pair of rows: a REGION row describing the time span, label and state,
 * and a regionGeoData row holding latitude and longitude. Validation runs the REGION create
 * statement before the geo data one, and both statements come from SQLiteDatasetManager. They run
 * on every validate call, including the one getDao makes before returning the DAO.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;

public class GeoDataFixDao extends Dao {

	private final static String[] REGION_GEODATA_COLUMNS = {"regionID", "latitude", "longitude"};
	/**
	 * Column order matches the values array built in insertBaseRegion. tstamp1 and tstamp2 receive
	 * the region start and end after epochToLogger converts them.
	 */
	private final static String[] REGION_COLUMNS = {"datasetID", "type", "tstamp1", "tstamp2", "label", "description", "collapsed"};

	/**
	 * Returns a DAO whose tables have already been created, so callers can insert right away.
	 */
	public static GeoDataFixDao getDao(ConnectionProvider connectionProvider) {
		GeoDataFixDao dao = new GeoDataFixDao(connectionProvider);
		dao.validate();
		return dao;
	}

	public GeoDataFixDao(ConnectionProvider connectionProvider) {
		super(connectionProvider);
	}

	@Override
	public boolean isValid() {
		return validate();
	}

	private boolean validate() {
		//create the region and geo data tables
		checkAndCreateGeoDataTable();

		return true;//we've done our best
	}

	/**
	 * Writes the REGION row first, then the geo row keyed by the id generated for that REGION row.
	 */
	public int insertGpsRegion(GpsRegion region) {
		//insert the base region
		insertBaseRegion(region);

		// region.getId() here is the id that insertBaseRegion just set, so the base insert must
		// run first or the geo row would be keyed by a stale id.
		Object[] insertValue = new Object[] {
				region.getId(),
				region.getLatitude(),
				region.getLongitude()
		};

		// The value returned is the geo data row's id; the REGION id stays on the region object.
		int geoDataId = insertIntoTable("regionGeoData", REGION_GEODATA_COLUMNS, insertValue);

		return geoDataId;
	}

	private void insertBaseRegion(GpsRegion region) {
		Object[] insertValues = new Object[] {
				getDatasetID(),
				region.getRegionType().name(),
				epochToLogger(region.getStart()),
				epochToLogger(region.getEnd()),
				region.getName(),
				region.getDescription(),
				region.isCollapsed()};

		region.setId(insertIntoTable("REGION", REGION_COLUMNS, insertValues));
	}

	protected void checkAndCreateGeoDataTable() {
		checkAndCreateRegionTable();
		executeSql(SQLiteDatasetManager.createGeoDataTableString());
	}

	protected void checkAndCreateRegionTable() {
		executeSql(SQLiteDatasetManager.createRegionTableString());
	}

	/**
	 * Every region written by this DAO goes under dataset 1.
	 */
	private int getDatasetID() {
		return 1;
	}
}
