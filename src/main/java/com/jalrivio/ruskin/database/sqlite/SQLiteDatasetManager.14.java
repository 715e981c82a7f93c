package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {

	private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);

	protected int insertParosCalibration(int datasetId, final ParosCalibration pc, final Integer serialId,
			final Integer channelOrder) {
		// With no calibration, nothing is inserted and -1 is returned.
		if (null == pc)
			return -1;

		final String[] columnNames = { "deploymentID", "channelOrder", "serialID", "parosSerialID", "pressureRange",
				"tstamp", "U0", "Y1", "Y2", "Y3", "C1", "C2", "C3", "D1", "D2", "T1", "T2", "T3", "T4", "T5" };
		// The order of these values must match columnNames one for one. Coefficients are stored as
		// their string form. A serial that is not numeric makes parseInt throw
		// NumberFormatException.
		final Object[] values = new Object[] { getDeploymentID(), channelOrder, serialId,
				Integer.parseInt(pc.getSerial()), pc.getPressureRange(), epochToLogger(pc.getCalibrationDate()),
				pc.getU0().toString(), pc.getY1().toString(), pc.getY2().toString(), pc.getY3().toString(),
				pc.getC1().toString(), pc.getC2().toString(), pc.getC3().toString(), pc.getD1().toString(),
				pc.getD2().toString(), pc.getT1().toString(), pc.getT2().toString(), pc.getT3().toString(),
				pc.getT4().toString(), pc.getT5().toString() };
		return insertIntoTable("parosCalibration", columnNames, values);
	}

	protected final boolean isDataUsesDatasetId() {
		return tableHasColumn("data", "datasetid");
	}

	protected double loadOffsetFromUTC() {
		// The key/value layout is checked first, and it reads the most recent parameters row by
		// tstamp. The older single-column layout is the fallback, and 0.0 is used when neither
		// layout is present.
		if (tableExists("parameters") && tableExists("parameterKeys")) {
			return getDouble(
					"SELECT value FROM parameterKeys WHERE key='OFFSET_FROM_UTC' AND parameterID IN (SELECT parameterID FROM parameters ORDER BY tstamp DESC LIMIT 1)");
		}
		if (tableExists("parameters") && doesTableHaveColumn("parameters", "offsetfromutc")) {
			return getDouble("SELECT offsetfromutc AS value FROM parameters");
		}
		else
			return 0.0D;
	}

	protected long loggerToEpoch(long l) {
		return TimeUtils.loggerToEpoch(l, getOffsetFromUTC());
	}

	protected boolean moveDataBaseLocation(final String filePath) {
		// Moving onto the same path is treated as no move at all.
		if (getDatasource().equals(filePath))
			return false;

		final File dest = new File(filePath);
		final File source = new File(getDatasource());
		try {
			// Without a REPLACE_EXISTING option, an existing destination makes the move fail. The
			// failure is logged and false is returned.
			Files.move(source.toPath(), dest.toPath());
			return true;
		}
		catch (final Throwable t) {
			LOG.fatal(t.getMessage(), t);
		}

		return false;
	}

	protected boolean openDatabase(final String filePath) {
		try {
			return setupSQLiteConnection(filePath);
		}
		catch (final Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return false;
	}

	protected int selectDatasetID(final String datasetName) {
		int datasetID = -1;

		if (!tableExists("datasets"))
			return datasetID;

		final String sql = "SELECT datasetID FROM datasets WHERE name=?";
		datasetID = getQueryRunner().fetchScalar(sql, datasetName);
		// Any ID below 1 is reported as -1, so callers only need to check for -1 to detect a
		// missing dataset.
		return (datasetID < 1) ? -1 : datasetID;
	}

	protected String selectDeploymentComment() {
		// A deployment ID of -1 means no deployment is set, so no query is made.
		if (getDeploymentID() == -1)
			return null;

		try (Connection con = getConnection();
				PreparedStatement prepStatement = con.prepareStatement(
						"select comment from deployments where deploymentID = ?")) {
			prepStatement.setInt(1, getDeploymentID());
			try (ResultSet rs = prepStatement.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		}

		catch (final SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	protected int selectDeploymentID(final String deploymentName) {
		if (!tableExists("deployments")) {
			return -1;
		}

		final String sql = "SELECT deploymentID FROM deployments WHERE name = ?";
		final int deploymentID = getQueryRunner().fetchScalar(sql, deploymentName);
		// Only 0 is mapped to -1 here; a negative value from the query is returned unchanged,
		// unlike selectDatasetID.
		return (deploymentID == 0) ? -1 : deploymentID;
	}

	/**
	 * This only records the path and always returns true, so openDatabase returns false only when
	 * an exception escapes.
	 */
	protected boolean setupSQLiteConnection(final String filePath) {
		setDatasource(filePath);
		return true;
	}

	protected boolean tableHasColumn(final String tableName, final String columnName) {
		if (!tableExists(tableName))
			return false;

		final RowMapper<Map<String, Object>> stringMapRowMapper = (rs) -> {
			final ResultSetMetaData md = rs.getMetaData();

			// A case-insensitive map lets the lookup of "name" below match however the driver
			// cases its column labels.
			final Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; i <= md.getColumnCount(); i++) {
				row.put(md.getColumnName(i), rs.getObject(i));
			}

			return row;
		};

		final List<Map<String, Object>> rowList = getQueryRunner().fetch(
				stringMapRowMapper, String.format("PRAGMA table_info(%s)", tableName));
		for (final Map<String, Object> row : rowList) {
			// The empty default stops a row without a name from matching any non-empty column
			// name.
			if (columnName.equalsIgnoreCase((String) row.getOrDefault("name", ""))) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void close() {
		getConnectionProvider().close();
	}

	@Override
	public Map<String, Integer> initializeDatasets(final List<Dataset> fields) {
		// fields must be non-empty, and only the first label is used. The returned map always
		// pairs that label with 1.
		final var datasetName = fields.get(0).getLabel();

		try (final Connection connection = getConnection();
				final var txn = new RskTransaction(connection);
				final Statement sta = connection.createStatement()) {

			sta.addBatch(createDatasetsTableString());
			sta.addBatch(createDeploymentsTableString());
			sta.addBatch(createDatasetDeploymentsTableString());
			sta.addBatch(createAppSettingsTableString());

			// The four tables are created in one batch and committed together. A checked failure
			// is logged, and the dataset/deployment insert still runs.
			sta.executeBatch();
			txn.commit();
		}
		catch (final RuntimeException e) {
			throw e;
		}
		catch (final Exception e) {
			LOG.error(e.getMessage());
		}

		// deal with datasets and deployments tables
		insertDatasetDeployment(datasetName, "");

		return Map.of(datasetName, 1);
	}

	@Override
	public ChunkData selectChunk(int partIndex) {
		// Exactly one chunk is requested at partIndex, and the first element of the result is
		// returned.
		return selectChunks("downloads", partIndex, 1).get(0);
	}

	@Override
	public boolean saveChunk(TypedDataChunk tdc) {
		// TYPEDDATA is stored like data and XMLEVENTS like events. UNKNOWN and any unlisted type
		// store nothing and return false.
		switch (tdc.getType()) {
		case DATA:
		case DATA_GEN3:
			return insertDownloadDataPart(tdc);
		case EVENTS:
			return insertDownloadEventsPart(tdc);
		case HEADER:
		case HEADER_GEN3:
			return insertDownloadHeaderPart(tdc);
		case TYPEDDATA:
			return insertDownloadDataPart(tdc);
		case UNKNOWN:
			return false;
		case XMLEVENTS:
			return insertDownloadEventsPart(tdc);
		default:
			return false;
		}
	}

	@Override
	public boolean saveChunk(TypedDataChunk tdc, int deploymentId) {
		// This uses the same type routing as saveChunk(tdc), but each part is tied to the given
		// deployment.
		switch (tdc.getType()) {
		case DATA:
		case DATA_GEN3:
			return insertDownloadDataPart(tdc, deploymentId);
		case EVENTS:
			return insertDownloadEventsPart(tdc, deploymentId);
		case HEADER:
		case HEADER_GEN3:
			return insertDownloadHeaderPart(tdc, deploymentId);
		case TYPEDDATA:
			return insertDownloadDataPart(tdc, deploymentId);
		case UNKNOWN:
			return false;
		case XMLEVENTS:
			return insertDownloadEventsPart(tdc, deploymentId);
		default:
			return false;
		}
	}

	@Override
	public Set<Annotation> retrieveAnnotations(int datasetId, AnnotationType annotationType, long startTime,
			long stopTime) {
		return getAnnotationManager().retrieveAnnotations(datasetId, annotationType, startTime, stopTime);
	}

}
