package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.data.model.database.AnnotationDao;
import com.jalrivio.ruskin.data.model.database.ConnectionProvider;
import com.jalrivio.ruskin.data.model.database.IMarkerDao;
import com.jalrivio.ruskin.data.model.database.ISampleDao;
import com.jalrivio.ruskin.data.model.database.MarkerDao;
import com.jalrivio.ruskin.data.model.database.SampleDao;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.dao.BarometerDao;
import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChannelBuilder;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.datatypes.KwReference;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.schema.QueryRunner;
import com.jalrivio.ruskin.database.sqlite.schema.RowMapper;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager implements RskFile, CalibrationFileManager, DownloadFileManager {
	private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager.class);
	
	// system properties
	private String filePath;
	
	// database properties
	protected IDBVersion version;	
	private double offsetFromUTC;
	
	// Public methods
	
	@Override
	public byte[] getFirstChunkBytes(int numBytes, int deploymentId, boolean isEasyParse) throws SQLException, IOException {
		// The buffer is always numBytes long. A single read may fill less than the whole buffer,
		// and the remaining bytes stay zero.
		byte[] buffer = new byte[numBytes];
		String table = isEasyParse ? "downloadsheader" : "downloads";
		String query = String.format("SELECT data FROM %s WHERE deploymentID = ? AND part = ?", table);
		
		try (
			Connection c = this.getConnection();
			PreparedStatement ps = c.prepareStatement(query);
		) {
			ps.setInt(1, deploymentId);
			// the first chunk is stored as part 1
			ps.setInt(2, 1);
			
			try (ResultSet rs = ps.executeQuery()) {
				// The result of next() is not checked, so the caller must ensure part 1 exists for
				// this deployment and table.
				rs.next();
				InputStream input = rs.getBinaryStream("data");
				input.read(buffer);
			}
		}
		
		return buffer;
	}
	
	@Override
	public long getFirstEventTime(int deploymentId) {
		// The deployment id is ignored here; the order argument only picks the earliest or the
		// latest time.
		return selectEventAndErrorTime("ASC");
	}	
		
    @Override
    public long getFirstSampleTime(int deploymentId) {
    	return getFirstSampleTime("data");
    }
    
    public long getFirstSampleTime(String dataTable) {
    	Long firstSampleTimeFromLogger = getQueryRunner().fetchFirst(
    				RowMapper.LONG_CONVERTER,
    				String.format("SELECT tstamp FROM %s ORDER BY tstamp ASC LIMIT 1", dataTable)
				);
    	
    	// An empty table yields TimeUtils.MINIMUM_RANGE instead of null. Logger time is converted
    	// to epoch time only when a row exists.
    	return (null != firstSampleTimeFromLogger) ? loggerToEpoch(firstSampleTimeFromLogger) : TimeUtils.MINIMUM_RANGE;
	}

    @Override
	public String getGeoLocationJsonData(int datasetId) {
		List<String> markerData = new ArrayList<>();		
		
		if(this.tableExists("region")) {			
			// generate the linear locations
			TreeSet<GpsRegion> ltreeset = new TreeSet<>(this.retrieveGpsRegions(TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE));
			for(Iterator<GpsRegion> lit = ltreeset.iterator(); lit.hasNext(); ) {
				GpsRegion loc = lit.next();
				markerData.add(String.format("{lat:%.7f, lng:%.7f}",loc.getLatitude(),loc.getLongitude()));
			}
			
			// Generate the profile locations
			TreeSet<ProfileRegion> treeset = new TreeSet<>(this.retrieveProfileRegions(datasetId, TimeUtils.MINIMUM_RANGE, TimeUtils.MAXIMUM_RANGE));
			
			// query the start and end times of the samples for this profile
			int i=1;
			GpsRegion loc = null;
			// The counter i starts at 1 and advances once per profile, including profiles that get
			// no marker, so ids follow profile order rather than marker count.
			for(Iterator<ProfileRegion> it = treeset.iterator(); it.hasNext(); i++) {
				ProfileRegion p = it.next();
				TreeSet<GpsRegion> ttreeset = new TreeSet<>(this.retrieveGpsRegions(p.getStart(), p.getEnd()));
				// loc is kept across iterations, so a profile with no GPS fix inside its own time
				// span reuses the last location found for an earlier profile. Profiles before the
				// first fix are skipped.
				if(!ttreeset.isEmpty()) loc = ttreeset.first();
				
				// if the profile doesn't have a start/end location, get the first previous location
				if(loc != null) {
					// Single quotes are doubled so the name and description stay inside their
					// quoted fields. The output is a JavaScript object literal with unquoted keys,
					// not strict JSON.
					markerData.add(String.format("{lat:%.7f, lng:%.7f, id:%d, name:'%s', description:'%s', start:%d, end:%d}", 
							loc.getLatitude(), loc.getLongitude(), i, p.getName().replaceAll("'", "''"), p.getDescription().replaceAll("'", "''"), p.getStart(), p.getEnd()));
					
				}
			}			
		}
		
		// Each entry is joined with commas into an array, and no markers yields "[]".
		boolean first = true;
		StringBuilder jsonfile = new StringBuilder();
		jsonfile.append("[");
		for(String str : markerData) {
			if(first) first = false;
			else jsonfile.append(",");
			jsonfile.append(str);
		}
		jsonfile.append("]");
		
		return jsonfile.toString();
	}    
	
    @Override
    public int getInstrumentId() {
    	return 1;
    }
    
    @Override
    public int getInstrumentChannelId(int instrumentId, int instrumentOrder) {
    	throw new UnsupportedOperationException("Not supported");
    }
    
	@Override
	public List<Integer> getIrradianceCalibrationChannelIndicies(int deploymentId) {
		List<Integer> result = new ArrayList<>();
		
		try(
				Connection c = this.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT * FROM irradianceCalibrationProperties");
				ResultSet rs = ps.executeQuery()
		) {
			while (rs.next()) {
				// Each value must parse as an integer. A NumberFormatException is not caught here,
				// while SQL errors are logged and a partial list is returned.
				result.add(Integer.parseInt(rs.getString("value")));
			}
				
		} catch (SQLException e) {
			LOG.error(e.getMessage(),e);
		}
		return result;
	}
	
	@Override
	public List<KwReference> getKwReferences() {
		List<KwReference> kwReferences = new ArrayList<>();
		
		try(
			Connection c = this.getConnection();
			PreparedStatement ps = c.prepareStatement("SELECT * FROM pcalKwReference");
			ResultSet rs = ps.executeQuery();
		) {				
			while(rs.next()) {
				kwReferences.add(new KwReference(
						rs.getInt("sourceId"), 
						rs.getString("serial"), 
						rs.getInt("pressure_rating"), 
						rs.getInt("temperature_channel"), 
						rs.getInt("pressure_channel"), 
						rs.getInt("tank_position"), 
						rs.getDouble("head"),
						true)
				);
			}
			
		} catch(SQLException e) {
			// Unlike the other lookups, a SQL failure here is rethrown instead of returning an
			// empty list.
			throw new RskFileException(e);
		}

		return kwReferences;
	}
	
	public int getLastChunkNumber(int deploymentId, DownloadDatasetType downloadDatasetType) {		
		String query = String.format("SELECT MAX(part) FROM %s WHERE deploymentID = ?", this.getTableForType(downloadDatasetType));
		return getQueryRunner().fetchScalar(query, deploymentId);
	}	
	
	@Override
	public long getLastEventTime(int deploymentId) {
		return selectEventAndErrorTime("DESC");		
	}
	
    @Override
    public long getLastSampleTime(int deploymentId) {
    	Long lastSampleTimeFromLogger = getQueryRunner().fetchFirst(
    				RowMapper.LONG_CONVERTER,
    				"SELECT tstamp FROM data ORDER BY tstamp DESC LIMIT 1"
				);
    	
    	// This has the same fallback as the first-sample lookup, so an empty table returns
    	// MINIMUM_RANGE for both the first and the last time.
    	return (null != lastSampleTimeFromLogger) ? loggerToEpoch(lastSampleTimeFromLogger): TimeUtils.MINIMUM_RANGE;
	}	
    
	@Override
	public IMarkerDao getMarkerDao() {
		return new MarkerDao(getConnectionProvider());
	}
	
	@Override
	public int getNumberOfDownloadBytes(int deploymentId, String markerType, DownloadDatasetType downloadDatasetType) {
		// The byte total is offset plus length of the highest-numbered part, so a 4096-byte last
		// part stored at offset 8192 gives 12288. The inner MAX(part) always reads the downloads
		// table, even when another table is selected for the outer query.
		String query = String.format(
			"SELECT offset, length(data) FROM %s WHERE deploymentID = ? AND part = (SELECT MAX(part) FROM downloads WHERE deploymentID = ?)",
			this.getTableForType(downloadDatasetType)
		);
		int bytes = 0;
		
		try (
			Connection c = this.getConnection();
			PreparedStatement ps = c.prepareStatement(query);
		) {
			ps.setInt(1, deploymentId);
			ps.setInt(2, deploymentId);
			
			try (ResultSet result = ps.executeQuery()) {
				if (!result.next()) return 0;
				
				int lastChunkOffset = result.getInt(1);
				int lastChunkSize = result.getInt(2);
				
				// total number of bytes downloaded is the offset of the most recent chunk plus its size
				bytes = lastChunkOffset + lastChunkSize;
			}
		}
		
		catch (SQLException e)
		{
			LOG.error("Failed to retrieve number of bytes in last chunk", e);
		}
		
		return bytes;
	}
	
	public Object getObject(String query)
	{
		RowMapper<Object> mapper = (ResultSet rs) -> rs.getObject(1);
		return new QueryRunner(filePath).fetchFirst(mapper, query);
	}
	
	@Override
	public double getOffsetFromUTC() {
		return offsetFromUTC;
	}
	
	@Override
	public List<PcalSource> getPcalSources() {		
		try(
				Connection c = this.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT * FROM pcalsource");
				ResultSet rs = ps.executeQuery()
			) {
			// Only the first row is read, so at most one source is returned.
			if (rs.next()) {
					return List.of(new PcalSource(
						rs.getInt("sourceID"), 
						rs.getString("name")
					));
				}
				
			} catch (SQLException e) {
				LOG.error("Error retrieving PcalSources: " + e.getMessage());
			}
		
		return Collections.emptyList();
	}
	
	@Override
	public QueryRunner getQueryRunner() {
		return new QueryRunner(getDatasource());
	}

	@Override
	public Sample getSample(int sampleOrderNumber) {
		// Samples are always read from the "data" table with 1 as the second argument.
		return getSampleManager("data").getSampleById(getDatasetID(), 1, sampleOrderNumber);
	}
	
	@Override
	public long getSampleCount(int deploymentId) {
		// The deployment id is ignored, and every row in data is counted.
		return getQueryRunner().fetchScalar("SELECT COUNT(*) FROM data");
	}
	
	@Override
	public ISampleDao getSampleManager(String dataTable) {
		return new SampleDao(getConnectionProvider(), dataTable);
	}
	
	/**
	 * Run query and get the first column of the first row.
	 */
	public long getScalar(String query)
	{
		Object scalarValue = getObject(query);
		// A null result, such as no row or a NULL column, becomes 0. A non-numeric value throws
		// ClassCastException.
		return (scalarValue == null) ? 0 : ((Number) scalarValue).longValue();
	}
	
	@Override
	public IDBVersion getSchemaVersion() {
		return getVersion();
	}
	
	/**
	 * Run query and get the first column of the first row as a String.
	 */
	public String getString(String query)
	{
		Object scalarValue = getObject(query);
		// A null result becomes the empty string.
		return (scalarValue == null) ? "" : scalarValue.toString();
	}
	
	@Override
	public int getTotalDownloadBytes(int deploymentId) {
		String query = "SELECT SUM(LENGTH(data)) FROM downloads WHERE deploymentID = ?";

		return getQueryRunner().fetchScalar(query, deploymentId);
	}
	
	public IDBVersion getVersion() {
    	// The version is loaded from the database info on first use and cached after that.
    	if( version == null ) {
    		DBInfo dbInfo = this.selectDBInfo();
    		this.setVersion(dbInfo.getVersion());
    	}
    	return version;
	}
	
	@Override
	public List<Channel> getWeatherChannels() {
		
		List<Channel> weatherChannels = new ArrayList<>();
		// Weather channels are tagged with this fixed serial id, and the channel id is also used
		// as their order.
		int instrumentId = 999999;
		
		try(
			Connection c = this.getConnection();
			PreparedStatement ps = c.prepareStatement(
				"SELECT channelID, shortName, longName, units, longNamePlainText, unitsPlainText\n" +
				"FROM processedChannelsWeather\n"
			);
			ResultSet rs = ps.executeQuery()
		) {
			while (rs.next()) {
				weatherChannels.add(new ChannelBuilder()
						.withId(rs.getInt("channelID"))
						.withOrder(rs.getInt("channelID"))
						.withSerialId(instrumentId)
						.withShortName(rs.getString("shortName"))
						.withLongName(rs.getString("longName"))
						.withUnits(rs.getString("units"))
						.withLongNamePlainText(rs.getString("longNamePlainText"))
						.withUnitsPlainText(rs.getString("unitsPlainText"))
						.build()
				);
			}
		} catch (SQLException e) {
			LOG.error(String.format("Failed to retrieve weather channels : %s", e.getMessage()));
		}
		
		return weatherChannels;
	}

    @Override
    public boolean hasAnnotationType(int deploymentId, AnnotationType type) {        
    	ConnectionProvider cp = new ConnectionProvider(getDatasource()); 
    	AnnotationDao dao = new AnnotationDao(cp);
    	return dao.hasAnnotationType(deploymentId, type);
    }
	
    @Override
    public boolean hasBarometerData() {
    	BarometerDao rbrBarometer = new BarometerDao(getConnectionProvider());
    	return rbrBarometer.hasBarometerData();
    }
    
	@Override
	public boolean hasDataInDownloadsTable(int deploymentId) {
		// The query binds getDeploymentID(), not the deploymentId argument.
		int exists = getQueryRunner().fetchScalar(
			"SELECT EXISTS(SELECT _rowid_ FROM downloads WHERE deploymentID = ?)", 
			getDeploymentID()
		);
		
		return (1 == exists);
	}
	
	public boolean initialize(String path, DBInfo dbInfo) {
		try {
			// The connection must be set up before the UTC offset is read from the file. Any
			// failure is logged and returns false, leaving the version unset.
			if(!setupSQLiteConnection(path)) return false;
			this.setOffsetFromUTC(loadOffsetFromUTC());
			this.setDatasetID(1); 
        } catch(Exception ex) {
        	LOG.error(ex.getMessage(),ex);
        	return false;
        }
        
        // The version is taken from the given dbInfo rather than read from the file.
        this.setVersion(dbInfo.getVersion());        
        return true;
	}
	
    @Override
    public int initializeDataset(String filePath) {    	
    	return this.insertDatasetDeployment(filePath, "");
    }
    
    @Override
    public int initializeInstrument(int deploymentId, Instrument instrument) {
        // check if instrument exists
        Instrument existingInstrument = this.selectInstrument(instrument.getSerial());
        // Instruments are matched by serial. An existing one is reused and keeps its id, and its
        // other fields are not updated.
        if(existingInstrument == null) {
        	return this.insertInstrument(instrument);
        } else {        	
        	LOG.warn(String.format("Instrument %d already exists.", instrument.getSerial()));
            return existingInstrument.getId();
        }
    }
}
