/*
 * Stores calibration coefficients and dataset parameters as key/value rows in two child tables:
 * coefficients, keyed by calibrationID, and parameterKeys, keyed by parameterID. Both sit beside
 * slimmed calibrations and parameters tables. Schema creation and missing-table repair run the
 * parent's version first, then add the two child tables with CREATE TABLE if not exists. Inserts
 * write the parent row, read its id through last_insert_rowid on the same connection, then batch
 * the child rows on a new connection inside an RskTransaction. Reads rebuild arrays from numbered
 * keys, and calibration reads fall back to the parent implementation when the coefficient query
 * fails with a checked error.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.database.sqlite.datatypes.Calibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.CorrectionCalibration;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Database overrides for RSK_DB_SCHEMA_1_13_4
 */
public class SQLiteDatasetManager_v1_13_4 extends SQLiteDatasetManager_v1_12_2 {
	
	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v1_13_4.class);
	
    /**
     * Protected and empty; the class keeps no state of its own beyond the static logger and what
     * it inherits.
     */
    protected SQLiteDatasetManager_v1_13_4() {	
		
	}
    
    /**
     * Errors are logged and swallowed, so callers continue even if the two key/value tables could
     * not be created.
     */
    @Override
    protected void checkAndCreateSchema(int[] measuredCh) {
    	
    	super.checkAndCreateSchema(measuredCh);
    	
    	// Resources close in reverse order (statement, transaction, connection), and commit is
    	// reached only when the whole batch executed without throwing.
    	try (Connection conn = getConnection();
    		    RskTransaction transaction = new RskTransaction(conn);
    	        Statement stmt = conn.createStatement()) {
    			
				stmt.addBatch(createParameterKeysTableString());
				stmt.addBatch(createCalibrationCoefficientsTableString());
				stmt.executeBatch();
				transaction.commit();
	    		
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}  	
		
    }
    
    /**
     * Each table is created by its own statement with no transaction, and a failure is logged
     * without its stack trace.
     */
    @Override
    public void createMissingTables(int[] recordedCh, int[] recordedMeasuredCh) {
    	
    	super.createMissingTables(recordedCh, recordedMeasuredCh);
    	
    	try (Connection conn = getConnection();
    		    Statement stmt = conn.createStatement()) {
    			
				// parameterKeys and coefficients are added for older files here.
				stmt.execute(createParameterKeysTableString());
				stmt.execute(createCalibrationCoefficientsTableString());
	    		
			} catch (Exception e) {
				LOG.error(e.getMessage());
			}  	

    }
    
    /**
     * The composite key means a second row with the same key for one calibration violates the
     * constraint; values are stored as TEXT and parsed back when read.
     */
    protected String createCalibrationCoefficientsTableString() {
    	return "CREATE TABLE if not exists coefficients"
    			+ " (calibrationID INTEGER NOT NULL,"
    			+ "key TEXT,"
    			+ "value TEXT,"
    			+ "PRIMARY KEY (calibrationID, key) )";
    }
    
	/**
	 * The calibrations table has no coefficient columns; calibrationID is an INTEGER PRIMARY KEY,
	 * so SQLite assigns it on insert when the column is omitted.
	 */
	@Override
    protected String createCalibrationsTableString() {
    	return "CREATE TABLE if not exists calibrations"
    			+ " ( calibrationID INTEGER PRIMARY KEY,"
    			+ "channelOrder INTEGER,"
    			+ "instrumentID INTEGER,"
    			+ "type TEXT,"
    			+ "tstamp long,"
    			+ "equation TEXT)";
    }
	
	/**
	 * This one-argument overload goes straight to schema creation, not through the two-argument
	 * repair path.
	 */
	@Override
	 public void createMissingTables(int[] channelToRecord) {
		 checkAndCreateSchema(channelToRecord);
	 }
	
	/**
	 * Same shape as the coefficients table: one row per key for each parameterID.
	 */
	protected String createParameterKeysTableString() {
		return "CREATE TABLE if not exists parameterKeys"
				+ " (parameterID INTEGER NOT NULL,"
				+ "key TEXT,"
				+ "value TEXT,"
				+ "PRIMARY KEY (parameterID, key) )";
	}

	/**
	 * Holds only the generated id and a timestamp; the actual settings live in parameterKeys.
	 */
	@Override
	protected String createParametersTableString() {
		return "CREATE TABLE if not exists parameters"
				+ " (parameterID INTEGER PRIMARY KEY,"
				+ "tstamp LONG)";
	}

	/**
	 * Returns the new calibrationID, or -1 when the insert or the id query fails.
	 */
	@Override
	public int insertCalibration(int instrumentId, Calibration calibration) {
			
		// The instrument is looked up lazily by serial number, and the instrumentID field is what
		// gets bound below; the instrumentId parameter only when no instrument was found.
		if (instrumentID == null) {
			selectInstrument(calibration.getSerialID());
		}
		
		int calibrationID = -1;
		
		try (Connection conn = getConnection();
				
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO calibrations"
					+ "( channelOrder, instrumentID, type, tstamp, equation)"
					+ " VALUES(?, ?, ?, ?, ?)")) {
			
			stmt.setInt(1, calibration.getChannelOrder());
			stmt.setInt(2, instrumentID != null ? instrumentID : instrumentId);
			stmt.setString(3, calibration.getType());
			// Stored through epochToLogger; selectCalibrations reverses this with loggerToEpoch.
			stmt.setLong(4, epochToLogger(calibration.getTstamp()));
			stmt.setString(5, calibration.getEquation());
			stmt.executeUpdate();

			// last_insert_rowid is scoped to a connection, so it must run on this conn before it
			// closes to return this insert's id.
			try(PreparedStatement idStatement = conn.prepareStatement("select last_insert_rowid();")){
				try (ResultSet rs = idStatement.executeQuery()) {
					if (rs.next()) {
						calibrationID = rs.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		
        // Coefficients are written on a separate connection and transaction, so the calibration
        // row is already stored even if this step fails.
        insertCoefficients(calibrationID, calibration);
        
		return calibrationID;
	}

	/**
	 * Each group gets its own counter and letter prefix. For example, core [1.5, 2.0], corrections
	 * [0.1] and channels [3] become rows c0=1.5, c1=2.0, x0=0.1 and n0=3. Null or empty arrays add
	 * no rows.
	 */
	private void insertCoefficients(int calibrationID, Calibration calibration) {
		
		try (Connection conn = getConnection();
			 RskTransaction transaction = new RskTransaction(conn);
			 PreparedStatement stmt2 = conn.prepareStatement("INSERT INTO coefficients"
					+ "(calibrationID,key,value)"
					+ "VALUES(?, ?, ?)")) {
			
				int i = 0;
				int c = 0;
				int n = 0;
			
				/** 
				 * Insert core coefficients, and then any correction calibration coefficients and channels...
				 */
				
				if (calibration.getCoreCoefficients() != null && 
						calibration.getCoreCoefficients().length > 0) {
				
					for (Double d : calibration.getCoreCoefficients()) {
						stmt2.setInt(1, calibrationID);
						stmt2.setString(2, "c" + i++);
						stmt2.setString(3, d.toString());
						stmt2.addBatch();
					}
				}
								
				if (calibration.getCorrectionCalibration() != null) {									
									
					if(calibration.getCorrectionCalibration().getCorrectionCoefficients() != null &&
							calibration.getCorrectionCalibration().getCorrectionCoefficients().length > 0) {
						for (Double d: calibration.getCorrectionCalibration().getCorrectionCoefficients()) {
							stmt2.setInt(1, calibrationID);
							stmt2.setString(2, "x" + c++);
							stmt2.setString(3, d.toString());
							stmt2.addBatch();
						}
					}   
					
					if (calibration.getCorrectionCalibration().getCorrectionChannels() != null &&
							calibration.getCorrectionCalibration().getCorrectionChannels().length > 0) {
						for (Integer ii : calibration.getCorrectionCalibration().getCorrectionChannels()) {
							stmt2.setInt(1, calibrationID);
							stmt2.setString(2, "n" + n++);
							stmt2.setString(3, ii.toString());
							stmt2.addBatch();
						}
					}      
				}
					// All rows for the calibration are sent as one batch and committed together.
					stmt2.executeBatch();	
					transaction.commit();
			} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	/**
	 * One row per map entry, all under the same parameterID; a Map cannot yield a repeated key, so
	 * the composite primary key is not hit.
	 */
	private void insertParameterKeyValues(int parameterID, Map<String, String> operatorChanged) {	
		/**
		 * Insert datasetFile parameters if present...
		 */
		try (Connection conn = getConnection();
		 RskTransaction transaction = new RskTransaction(conn);
		 PreparedStatement stmt = conn.prepareStatement("INSERT INTO parameterKeys(parameterID,key,value)VALUES(?, ?, ?)")) {
			
			for (Map.Entry<String, String> entry : operatorChanged.entrySet()) {
		        stmt.setInt(1, parameterID);
		        stmt.setString(2, entry.getKey());
		        stmt.setString(3, entry.getValue());
		        stmt.addBatch();
		    }
			
			 stmt.executeBatch();	
			 transaction.commit();
		
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void insertParameters(int datalogID, Parameters params) {
	
		Map<String, String> operatorChanged = params.getSettings();
			
		// With no settings, nothing is written at all, not even the parameters row.
		if (operatorChanged == null || operatorChanged.isEmpty()) {
			return;
		}
			
		// Stays 0 if the insert or the id query fails, and the key/value rows are then written
		// under 0.
		int parameterID = 0;
			
		try (Connection conn = getConnection();
			 PreparedStatement stmt = conn.prepareStatement("INSERT INTO parameters(tstamp)VALUES(?)")) {

			// The timestamp is the time of writing, converted to the logger's time base.
			stmt.setLong(1, epochToLogger(System.currentTimeMillis()));
		    stmt.executeUpdate();

			try(PreparedStatement idStatement = conn.prepareStatement("select last_insert_rowid();")){
				try (ResultSet rs = idStatement.executeQuery()) {
					if (rs.next()) {
						parameterID = rs.getInt(1);
					}
				}
			}
		
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		
		insertParameterKeyValues(parameterID, operatorChanged);
	}
	
	/**
	 * Looks up prefix0, prefix1 and so on, stopping at the first missing index. For example, keys
	 * c0, c1 and c3 yield only two values. A value that is not a number throws
	 * NumberFormatException.
	 */
	private ArrayList<Double> populateCoefficients(String prefix, SortedMap<String, String> coefficients) {
		int count = 0;
		ArrayList<Double> coefficientArray = new ArrayList<>();
		while(coefficients.containsKey(prefix + count)) {
			coefficientArray.add(Double.parseDouble(coefficients.get(prefix + count++)));
		}
		return coefficientArray;
	}
	
	/**
	 * Same numbered walk as populateCoefficients, but parses each value as an integer channel
	 * index.
	 */
	private ArrayList<Integer> populateCorrectionChannelIndices(String prefix, SortedMap<String, String> channels) {
		int count = 0;
		ArrayList<Integer> coefficientArray = new ArrayList<>();
		while(channels.containsKey(prefix + count)) {
			coefficientArray.add(Integer.parseInt(channels.get(prefix + count++)));
		}
		return coefficientArray;
	}
	
	/**
	 * Resolves the instrument lazily and returns an empty list when no instrument matches
	 * serialID. Otherwise it runs one coefficient query per calibration row.
	 */
	@Override
	public List<Calibration> selectCalibrations(int serialID) {
				
		List<Calibration> calibrations = new ArrayList<>();
		
		if (instrumentID == null) {
			selectInstrument(serialID);
			if (instrumentID == null) {
				return calibrations;
			}
		}
		
		double[] coreCoeffs = null;						
		String sql = "SELECT * FROM calibrations WHERE instrumentID = ?";
		
		try (Connection conn = getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {
				
			stmt.setInt(1, instrumentID);
	           
			try (ResultSet rs = stmt.executeQuery()) {
		            while (rs.next()) {
		            	int calibrationID 			= rs.getInt("calibrationID");
		            	int channelOrder 			= rs.getInt("channelOrder");
		            	String type 				= rs.getString("type");
		            	long tstamp 				= loggerToEpoch(rs.getLong("tstamp"));
		            	String equation 			= rs.getString("equation");		            	
		            	SortedMap<String, String> coefficients = selectCoefficients(calibrationID);
		            	// The detected naming supplies the key prefix for each coefficient group
		            	// and is kept on the calibration.
		            	CoefficientNaming naming = CoefficientNaming.detect(coefficients);
		            	ArrayList<Double> coefficientArray = populateCoefficients(naming.prefix(CoefficientGroup.CORE), coefficients);
		            	ArrayList<Double> correctionCoefficientArray = populateCoefficients(naming.prefix(CoefficientGroup.CORRECTION), coefficients);
		            	ArrayList<Integer> correctionCoefficientChannels = populateCorrectionChannelIndices(naming.prefix(CoefficientGroup.DEPENDENT_CHANNEL), coefficients);
		            		            	
		            	coreCoeffs = coefficientArray.stream().mapToDouble(d -> d).toArray();
		            	
		            	double[] corrections = correctionCoefficientArray.stream().mapToDouble(d -> d).toArray();		
		            	int[] correctionChannels = correctionCoefficientChannels.stream().mapToInt(i -> i).toArray();
		            			            	
		                // The Calibration is built with the serialID argument, not the database
		                // instrumentID.
		                Calibration calibration = new Calibration(calibrationID, channelOrder, serialID, type, tstamp, coreCoeffs, equation);
		                calibration.setCoefficientNaming(naming);
		             
		                // A correction calibration is attached only when either correction
		                // coefficients or dependent channels were found.
		                if (!correctionCoefficientArray.isEmpty() || !correctionCoefficientChannels.isEmpty()) {
		                	CorrectionCalibration correctionCalibration = new CorrectionCalibration(calibrationID, corrections, correctionChannels, equation);
			                calibration.setCorrectionCalibration(correctionCalibration); 
		                }
		            
		                calibrations.add(calibration);
		                // The arrays were already copied by toArray, so clearing the lists does
		                // not affect the stored calibration.
		                coefficientArray.clear();
		                correctionCoefficientArray.clear();
		                correctionCoefficientChannels.clear();
		            }
		        }
		       
		    } catch (RskFileException e) { // no coefficients table: fall back to the earlier schema's calibrations
		    	return super.selectCalibrations(serialID);
		    } catch (RuntimeException e) {
		    	 throw e;
		    } catch (Exception e) { // fall back to the earlier schema's calibrations
		    	return super.selectCalibrations(serialID);
		    }
		return calibrations;
	}
	
	
	/**
	 * Results come back in lexical key order, where c10 sorts before c2, so the populate methods
	 * look keys up by index rather than iterate.
	 */
	public SortedMap<String, String> selectCoefficients(int id) {
		SortedMap<String, String> map = new TreeMap<String, String>();
		String sql = "SELECT * FROM coefficients WHERE calibrationID = ?";
		 try (Connection conn = getConnection();	
			 PreparedStatement stmt = conn.prepareStatement(sql)) {
			 
			 stmt.setInt(1, id);
			 
			 try (ResultSet rs = stmt.executeQuery()) {
			 
				 while (rs.next()) {
			 
					 // If two rows shared a key, the later one would replace the earlier in the
					 // map.
					 map.put(rs.getString("key"), rs.getString("value"));
				 }
			 }
		 }  catch (SQLException e) {
			   // Unlike selectCalibrations, a query failure here propagates as RskFileException,
			   // on which selectCalibrations falls back to the earlier schema.
			   throw new RskFileException(e);
		   }
				
		return map;
	}
	
	@Override
	public Parameters selectParameters() {
		
		// Reads every parameter set in ascending id order, so for a repeated key the value from
		// the highest parameterID wins. For example, id 1 with A=1 and B=2 plus id 2 with A=5
		// gives A=5 and B=2.
		String sql = "SELECT * FROM parameterKeys order by parameterID asc";
		HashMap<String, String> keyValuePairs = new HashMap<String, String>();
		
		Parameters parameters = null;
		
		try (Connection conn = getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {
			
			try (ResultSet rs = stmt.executeQuery()) {
		            while (rs.next()) {
		            	String key 			= rs.getString("key");
		            	String valueString 	= rs.getString("value");
		            	
		            	keyValuePairs.put(key, valueString);
		            	
		            }
			}
			
			// Built even when the table is empty, in which case the map has no entries.
			parameters = new Parameters(keyValuePairs);
			
			// A non-zero offset is kept as stored. An absent, null or zero offset, such as "0.0",
			// goes to augmentParametersWithUTCDelta, and a non-numeric value throws
			// NumberFormatException.
			if (keyValuePairs.containsKey("OFFSET_FROM_UTC") && 
				keyValuePairs.get("OFFSET_FROM_UTC") != null &&
				(Double.parseDouble(keyValuePairs.get("OFFSET_FROM_UTC")) != 0.0)) {
				
			}else {
				augmentParametersWithUTCDelta(parameters);
			}
		
		    } catch (SQLException e) {
		      // A query failure surfaces as RskFileException rather than a null result.
		      throw new RskFileException(e);
		    }
		return parameters;
	}
	
	

}
