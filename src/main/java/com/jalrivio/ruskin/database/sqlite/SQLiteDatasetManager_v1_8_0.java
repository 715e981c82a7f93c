/*
 * Creates the dataset's SQLite tables and maps calibrations, channels, processing parameters and
 * sampling regimes between domain objects and rows. Each public method opens its own connection
 * through getConnection and closes it with try-with-resources, so no connection state is kept
 * between calls. Timestamps are converted with epochToLogger on write and loggerToEpoch on read,
 * and parameter and regime rows are scoped by getDeploymentID(). When calibration,
 * instrument-channel or parameter reads fail with a checked exception, the superclass version of
 * the same method supplies the result instead.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.model.database.DbInfoDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings({"squid:S5786","squid:S1488","java:S1488"})
public class SQLiteDatasetManager_v1_8_0 extends SQLiteDatasetManager {

	private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_8_0.class);
	
	// Protected, so instances come only from subclasses or from code in this package.
	protected SQLiteDatasetManager_v1_8_0() {}
	
	/**
	 * Checks to see if the dataset contains tables for all necessary data.
	 * If tables are missing, they will be added.
	 */
	@Override
	protected void checkAndCreateSchema(int[] nChannelMem) {
		// The statements run one after another on a single Statement. The first checked exception
		// skips all remaining creates and is logged by message only, not rethrown. Runtime
		// exceptions are rethrown unchanged. nChannelMem is passed only to the data and burst-data
		// table builders.
		try (Connection c = getConnection();
				Statement stmnt = c.createStatement()) {
			
			stmnt.execute(DbInfoDao.createDBInfoTableString());
			stmnt.execute(createDatasetsTableString());
			stmnt.execute(createDeploymentsTableString());
			stmnt.execute(createDatasetDeploymentsTableString());
			stmnt.execute(createDownloadsTableString());
			stmnt.execute(createDataTableString(nChannelMem));
			stmnt.execute(createBurstDataTableString(nChannelMem));
			stmnt.execute(createEventsTableString());
			stmnt.execute(createErrorsTableString());
			stmnt.execute(createInstrumentsTableString());
			stmnt.execute(createInstrumentChannelsTableString());
			stmnt.execute(createInstrumentSensorsTableString());
			stmnt.execute(createChannelsTableString());
			stmnt.execute(createEpochsTableString());
			stmnt.execute(createSchedulesTableString());
			stmnt.execute(createCalibrationsTableString());
			stmnt.execute(createDeploymentCalibrationsTableString());
			stmnt.execute(createAppSettingsTableString());
			stmnt.execute(createParametersTableString());
			stmnt.execute(createRangingTableString());
			stmnt.execute(createThresholdsTableString());
			stmnt.execute(createParosCalibrationTableString());
			 stmnt.execute(createRegimesTableString());
			
			
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}
	
	@Override
	protected String createCalibrationsTableString() {
		// The column counts are fixed: nine core coefficients (c0–c8), eight correction
		// coefficients (x0–x7) and four correction channels (n0–n3). insertCalibration names
		// columns from array indices, so each array passed to it must fit within these counts.
		// selectCalibrations relies on a missing column or a NULL value to end each scan.
		return "CREATE TABLE if not exists calibrations (" +
				"calibrationID INTEGER PRIMARY KEY," +
				"channelOrder INTEGER," +
				"serialID INTEGER," +
				"type TEXT," +
				"tstamp long," +
				"equation TEXT," +
				"c0 DOUBLE," +
				"c1 DOUBLE," +
				"c2 DOUBLE," +
				"c3 DOUBLE," +
				"c4 DOUBLE," +
				"c5 DOUBLE," +
				"c6 DOUBLE," +
				"c7 DOUBLE," +
				"c8 DOUBLE," +
				"x0 DOUBLE," +
				"x1 DOUBLE," +
				"x2 DOUBLE," +
				"x3 DOUBLE," +
				"x4 DOUBLE," +
				"x5 DOUBLE," +
				"x6 DOUBLE," +
				"x7 DOUBLE," +
				"n0 INTEGER," +
				"n1 INTEGER," +
				"n2 INTEGER," +
				"n3 INTEGER " +
				")";
	}
	
	@Override
	protected String createChannelsTableString() {
		// Both flags are stored, but insertChannel always writes them as complements of each
		// other.
		return "CREATE TABLE if not exists channels ("
				+ "channelID INTEGER PRIMARY KEY,"
				+ "shortName TEXT NOT NULL,"
				+ "longName TEXT NOT NULL,"
				+ "units TEXT,"
				+ "isMeasured BOOLEAN,"
				+ "isDerived BOOLEAN"
				+ ")";
	}
	
	/**
	 * Adds across the board measures to create any tables that might be missing from this dataset.
	 */
	@Override
	public void createMissingTables(int[] nChannelMem) {
		// Uses the same exception handling as checkAndCreateSchema and creates the same tables,
		// with downloads created before datasets. It also calls checkAndCreateRegionTable last,
		// which runs only if every earlier statement succeeded.
		try (Connection c = getConnection();
				Statement stmnt = c.createStatement()){
			
			stmnt.execute(DbInfoDao.createDBInfoTableString());
			stmnt.execute(createDownloadsTableString());
			stmnt.execute(createDatasetsTableString());
			stmnt.execute(createDeploymentsTableString());
			stmnt.execute(createDatasetDeploymentsTableString());
			stmnt.execute(createDataTableString(nChannelMem));
			stmnt.execute(createBurstDataTableString(nChannelMem));
			stmnt.execute(createEventsTableString());
			stmnt.execute(createErrorsTableString());
			stmnt.execute(createInstrumentsTableString());
			stmnt.execute(createInstrumentChannelsTableString());
			stmnt.execute(createInstrumentSensorsTableString());
			stmnt.execute(createChannelsTableString());
			stmnt.execute(createEpochsTableString());
			stmnt.execute(createSchedulesTableString());
			stmnt.execute(createCalibrationsTableString());
			stmnt.execute(createDeploymentCalibrationsTableString());
			stmnt.execute(createAppSettingsTableString());
			stmnt.execute(createParametersTableString());
			stmnt.execute(createRangingTableString());
			stmnt.execute(createThresholdsTableString());
			stmnt.execute(createParosCalibrationTableString());
			stmnt.execute(createRegimesTableString());
			checkAndCreateRegionTable();
			
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}
	
	protected String createParametersTableString() {
		// tstamp is the primary key, so only one row may exist per logger timestamp.
		// insertParameters stamps each row with the time of the insert, and two inserts that map
		// to the same logger timestamp collide on the key.
		return "CREATE TABLE if not exists parameters ("
				+ "deploymentID INTEGER NOT NULL,"
				+ "tstamp LONG PRIMARY KEY,"
				+ "temperature DOUBLE,"
				+ "conductivity DOUBLE,"
				+ "pressure DOUBLE,"
				+ "salinity DOUBLE,"
				+ "atmosphere DOUBLE,"
				+ "density DOUBLE,"
				+ "simpleDepth BOOLEAN,"
				+ "latitude DOUBLE,"
				+ "longitude DOUBLE,"
				+ "oxygenConcentrationUnit VARCHAR(50),"
				+ "speedOfSoundType VARCHAR(50) )";
		}
	
	// regimeID, the regime's own index, is the primary key, so the table holds one deployment's
	// regimes; a later deployment's regimes with the same indices are refused.
	protected String createRegimesTableString() {
		return "CREATE TABLE if not exists regimes ("
				+ "deploymentID INTEGER NOT NULL,"
				+ "regimeID INTEGER PRIMARY KEY,"
				+ "binSize DOUBLE,"
				+ "boundary INTEGER,"
				+ "samplingPeriod long)";
	}
	
	@Override
	public int insertCalibration(int instrumentID, Calibration calibration) {
		// The column list and the VALUES list are built to match: five fixed columns, then one
		// column per core coefficient, per correction coefficient and per correction channel, in
		// that order. Example: three core coefficients and no correction gives
		// "...equation,c0,c1,c2)VALUES(?, ?, ?, ?, ?,?, ?, ?)".
		StringBuilder sql = new StringBuilder("INSERT INTO calibrations(channelOrder, serialID, type, tstamp, equation,");
		int id = -1;
		int nParams = 0;
		CorrectionCalibration cc = calibration.getCorrectionCalibration();
		// Add core coefficient placeholders
		for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
			sql.append("c" + i);
			nParams++;
			// The closing parenthesis is written only by whichever placeholder is last overall.
			// Core coefficients close the list only when no correction coefficients or channels
			// will follow, so at least one coefficient of some kind is expected.
			if (i + 1 >= calibration.getCoreCoefficients().length && (cc == null
					|| ((cc.getCorrectionCoefficients() == null || cc.getCorrectionCoefficients().length == 0)
							&& (cc.getCorrectionChannels() == null || cc.getCorrectionChannels().length == 0))))
				sql.append(")");
			else
				sql.append(",");
		}
		// Add correction coefficient placeholders
		if (cc != null) {
			// Correction coefficients close the list only when no correction channels follow them.
			if (cc.getCorrectionCoefficients() != null) {
				for (int i = 0; i < cc.getCorrectionCoefficients().length; i++) {
					nParams++;
					sql.append("x" + i);
					if (i + 1 >= cc.getCorrectionCoefficients().length
							&& (cc.getCorrectionChannels() == null || cc
									.getCorrectionChannels().length == 0))
						sql.append(")");
					else
						sql.append(",");
				}
			}
			if (cc.getCorrectionChannels() != null) {
				for (int i = 0; i < cc.getCorrectionChannels().length; i++) {
					nParams++;
					sql.append("n" + i);
					if (i + 1 >= cc.getCorrectionChannels().length)
						sql.append(")");
					else
						sql.append(",");
				}
			}
		}
		// nParams counts the coefficient placeholders only; the five literal "?" marks cover
		// channelOrder through equation.
		sql.append("VALUES(?, ?, ?, ?, ?,");
		// Add placeholders for the values
		for (int i = 0; i < nParams; i++) {
			sql.append("?");
			if (i + 1 >= nParams)
				sql.append(")");
			else
				sql.append(", ");
		}
		// Values must be bound in exactly the order the columns were appended, so idx advances
		// once per bound value.
		int idx = 1; //this is the index of the currently watched columns, increases as new ? is added
		try (Connection c = getConnection();
				PreparedStatement pstmnt = c.prepareStatement(sql.toString())) {
			// Add actual values
			pstmnt.setInt(idx++, calibration.getChannelOrder());
			pstmnt.setInt(idx++, calibration.getSerialID());
			pstmnt.setString(idx++, calibration.getType());
			pstmnt.setLong(idx++, epochToLogger(calibration.getTstamp()));
			pstmnt.setString(idx++, calibration.getEquation());
			for (int i = 0; i < calibration.getCoreCoefficients().length; i++)
				pstmnt.setDouble(idx++, calibration.getCoreCoefficients()[i]);
			if (cc != null) {
				if (cc.getCorrectionCoefficients() != null) {
					// NaN correction coefficients are stored as 0. selectCalibrations therefore
					// reads them back as 0 rather than NaN, and as present values rather than as
					// the end of the list.
					for (int i = 0; i < cc.getCorrectionCoefficients().length; i++)
						pstmnt.setDouble(idx++,
								(Double.isNaN(cc.getCorrectionCoefficients()[i]) ? 0
										: cc.getCorrectionCoefficients()[i]));
				}
				if (cc.getCorrectionChannels() != null) {
					for (int i = 0; i < cc.getCorrectionChannels().length; i++)
						pstmnt.setInt(idx++, cc.getCorrectionChannels()[i]);
				}
			}
			pstmnt.executeUpdate();

			// Retrieve the insert ID
			try (PreparedStatement stmnt = c.prepareStatement("select last_insert_rowid();");
					ResultSet rs = stmnt.executeQuery()) {
				
				if (rs.next()) {
					id = rs.getInt(1);
				}
			}
		} catch (SQLException ex) {
			// On SQLException the error is logged and id stays at -1, which callers receive as the
			// failure value.
			LOG.error(ex.getMessage(), ex);
		}
		return id;
	}
	
	@Override
	public int insertChannel(Channel channel) {
		// isMeasured is derived as the negation of isDerived rather than read from the channel
		// separately.
		String[] columnNames = {"shortName", "longName", "units", "isMeasured", "isDerived"};
		Object[] values = {
			channel.getShortName(),
			channel.getLongName(),
			channel.getUnits(),
			!channel.isDerived(),
			channel.isDerived()
		};
		return insertIntoTable("channels", columnNames, values);
	}
	
	@Override
	public void insertParameters(int datasetID, Parameters parameter) {
		String[] columnNames = { "deploymentID", "tstamp", "temperature", "conductivity", "pressure", "salinity",
				"atmosphere", "density", "simpleDepth", "latitude", "longitude", "oxygenConcentrationUnit",
				"speedOfSoundType" };
		// The row is keyed to the current deployment ID, and its tstamp is the moment of
		// insertion, not a time taken from the Parameters object.
		Object[] values = { getDeploymentID(), epochToLogger(System.currentTimeMillis()),
				parameter.getTemperature(), parameter.getConductivity(), parameter.getPressure(),
				parameter.getSalinity(), parameter.getAtmosphere(), parameter.getDensity(),
				parameter.getSimpleDepth(), parameter.getLatitude(), parameter.getLongitude(),
				parameter.getOxygenConcentrationUnit(), parameter.getSpeedOfSoundType() };
		insertIntoTable("parameters", columnNames, values);
	}

	@Override
	public void insertRegimes(RegimeSchedule regimeInfo) {
		
		String [] columns = {"deploymentID", "regimeID","binSize", "boundary", "samplingPeriod"};
		Object [] values;
		
		// Regimes are fetched with 1-based positions; for example, a count of 3 inserts regimes 1,
		// 2 and 3. Each regime becomes its own insert, and the stored regimeID is the regime's own
		// index, not its position in the loop.
		for (int i = 0; i < regimeInfo.getCount(); i++) {
			Regime currentRegime = regimeInfo.getRegime(i+1);
			values = new Object[] {
				getDeploymentID(),
				currentRegime.getIndex(),
				currentRegime.getBinSize(),
				currentRegime.getBoundary(),
				currentRegime.getSamplingPeriod()
			};
			
			insertIntoTable("regimes", columns, values);
		}
	}
	
	@Override
	public List<Calibration> selectCalibrations(int serialID) {
		
		// The three coefficient lists are allocated once and cleared at the start of each row, so
		// values never carry over between calibrations.
		try (Connection c = getConnection();
				PreparedStatement pstmnt = c.prepareStatement("SELECT * FROM calibrations WHERE serialID = ?");) {
			List<Calibration> results = new ArrayList<>();
			pstmnt.setInt(1, serialID);
			ArrayList<Double> coeffList = new ArrayList<>();
			ArrayList<Double> xcoeffList = new ArrayList<>();
			ArrayList<Integer> ncoeffList = new ArrayList<>();
			int index;

			try (ResultSet rs = pstmnt.executeQuery()) {
				while (rs.next()) {
					coeffList.clear();
					xcoeffList.clear();
					ncoeffList.clear();
					index = 0;

					int calibrationID = rs.getInt("calibrationID");
					int channelOrder = rs.getInt("channelOrder");
					String type = rs.getString("type");
					long tstamp = loggerToEpoch(rs.getLong("tstamp"));
					double[] coeffs;
					String equation;
					try {
						// The scan reads c0, c1, ... until a column is NULL or does not exist.
						// Example: c0=1.5, c1=0.2 and c2 NULL give [1.5, 0.2]. With all nine
						// filled, reading c9 throws, and the catch keeps the nine values already
						// collected.
						double d = rs.getDouble("c" + index);
						while (!rs.wasNull()) {
							coeffList.add(d);
							index++;
							d = rs.getDouble("c" + index);
						}
					} catch (SQLException e) {
						// do nothing, leave default
					}
					coeffs = coeffList.stream().mapToDouble(Double::doubleValue).toArray();
					try {
						// The fallback below runs only when getString throws. A NULL equation
						// column returns null and is kept as null.
						equation = rs.getString("equation");
					} catch (SQLException e) {
						// Default equation is based on number of coeffs
						switch (coeffList.size()) {
						case 2:
							equation = "lin";
							break;
						case 3:
							equation = "qad";
							break;
						case 4:
							equation = "cub";
							break;
						default:
							equation = "lin";
							break;
						}
					}

					//CORRECTION CALIBRATION
					Double xv;
					index = 0;
					try {
						// The correction scans stop in the same way. insertCalibration leaves
						// unused x and n columns NULL, so each scan ends right after the values
						// that were written.
						xv = rs.getDouble("x" + index);
						while (!rs.wasNull()) {
							xcoeffList.add(xv);
							index++;
							xv = rs.getDouble("x" + index);
						}
					} catch (SQLException e) {
						// do nothing, leave default
					}
					double[] xcoeffs = xcoeffList.stream().mapToDouble(Double::doubleValue).toArray();

					index = 0;
					Integer nv;
					try {
						nv = rs.getInt("n" + index);
						while (!rs.wasNull()) {
							ncoeffList.add(nv);
							index++;
							nv = rs.getInt("n" + index);
						}
					} catch (SQLException e) {
						// do nothing, leave default
					}
					int[] ncoeffs = ncoeffList.stream().mapToInt(Integer::intValue).toArray();

					Calibration newCal = new Calibration(calibrationID, channelOrder, serialID, type, tstamp,
							coeffs, equation);
					// A CorrectionCalibration is attached only when at least one x or n value was
					// found. It reuses the calibration's ID and equation.
					if (xcoeffs.length != 0 || ncoeffs.length != 0) {
						CorrectionCalibration cc = new CorrectionCalibration(calibrationID, xcoeffs, ncoeffs, equation);
						newCal.setCorrectionCalibration(cc);
					}
					results.add(newCal);
				}
			}
			return results;
			
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		// This line is reached only after a checked exception was logged. The superclass result
		// then replaces any rows already read, while runtime exceptions propagate to the caller.
		return super.selectCalibrations(serialID);
	}
	
	/**
	 * Obtains information about the channels for this specific serial number
	 * of the instrument, also requests info about each individual channel.
	 */
	@SuppressWarnings("java:S2095")
	@Override
	public List<Channel> selectInstrumentChannels(int datasetID, int instrumentID, int serialID) {
		
		// Rows are matched on serialID alone and returned sorted by channelOrder. datasetID and
		// instrumentID reach only the superclass fallback.
		String sql = "SELECT instrumentChannels.channelID, instrumentChannels.channelOrder,\n" +
						"    channels.shortName, channels.longName, channels.units, channels.isMeasured,\n" +
						"    channels.isDerived\n" +
						"FROM instrumentChannels JOIN channels ON instrumentChannels.channelID = channels.channelID\n" +
						"WHERE instrumentChannels.serialID = ? ORDER BY instrumentChannels.channelOrder\n";
		try (Connection c = getConnection();
				PreparedStatement pstmnt = c.prepareStatement(sql)) {
			
			ArrayList<Channel> results = new ArrayList<>();
			pstmnt.setInt(1, serialID);
			try (ResultSet rs = pstmnt.executeQuery()) {
				while (rs.next()) {
					results.add(new ChannelBuilder()
							.withId(rs.getInt(1))
							.withOrder(rs.getInt(2))
							.withSerialId(serialID)
							.withShortName(rs.getString(3))
							.withLongName(rs.getString(4))
							.withUnits(rs.getString(5))
							.withDerived(rs.getBoolean(7))
							.build());
				}
			}
			return results;
	
		} catch (SQLException e) {
			// Any SQLException, including one raised while reading rows, discards partial results
			// and delegates to the superclass.
			return super.selectInstrumentChannels(datasetID, instrumentID, serialID);
		}
	}

	@Override
	public Parameters selectParameters() {
		// Only the first row is read, which is the newest parameter set for the current deployment
		// because rows are sorted by tstamp descending. If no row matches, result stays null and
		// is passed on as null.
		String sql = "SELECT * FROM parameters WHERE deploymentID = ? ORDER BY tstamp DESC";
		Parameters result = null;
		try (Connection c = getConnection();
				PreparedStatement pstmnt = c.prepareStatement(sql);) {
			pstmnt.setInt(1, getDeploymentID());
			try (ResultSet rs = pstmnt.executeQuery()) {
				if (rs.next()) {
					result = new Parameters();
					result.setAtmosphere(rs.getDouble("atmosphere"));
					result.setConductivity(rs.getDouble("conductivity"));
					result.setPressure(rs.getDouble("pressure"));
					result.setDensity(rs.getDouble("density"));
					result.setLatitude(rs.getDouble("latitude"));
					result.setLongitude(rs.getDouble("longitude"));
					result.setOxygenConcentrationUnit(rs.getString("oxygenConcentrationUnit"));
					result.setSalinity(rs.getDouble("salinity"));
					result.setSimpleDepth(rs.getBoolean("simpleDepth"));
					result.setSpeedOfSoundType(rs.getString("speedOfSoundType"));
					result.setTemperature(rs.getDouble("temperature"));
				}
			}
			augmentParametersWithUTCDelta(result);
		} catch (SQLException e) {
			// On SQLException the superclass result replaces whatever was built here.
			result = super.selectParameters();
		}
		return result;
	}
	
	@Override
	public RegimeSchedule selectRegimeInformation() {
		
		// The returned schedule is never null. With no matching rows, or after a logged
		// SQLException, it holds only the regimes added before that point, possibly none.
		RegimeSchedule regimeInfo = new RegimeSchedule();
		Regime currentRegime;
		Integer numberOfRegimes = 0;
		
		String sql = "SELECT * FROM regimes WHERE deploymentID = ?";
		try (Connection c = getConnection();
			 PreparedStatement pstmnt = c.prepareStatement(sql)) {

			pstmnt.setInt(1, getDeploymentID());
			try (ResultSet rs = pstmnt.executeQuery()) {
				// Rows are added in the order SQLite returns them, because the query has no ORDER
				// BY. Each Regime is rebuilt from its stored regimeID.
				while (rs.next()) {
					numberOfRegimes++;

					currentRegime = new Regime(rs.getInt("regimeID"));
					currentRegime.setBinSize(rs.getDouble("binSize"));
					currentRegime.setBoundary(rs.getInt("boundary"));
					currentRegime.setSamplingPeriod(rs.getLong("samplingPeriod"));
					regimeInfo.addRegime(currentRegime);
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		
		return regimeInfo;
	}
}
