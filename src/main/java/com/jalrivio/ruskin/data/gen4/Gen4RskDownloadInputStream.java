package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.IDBVersion;
import com.jalrivio.ruskin.database.sqlite.manager.ConnectionManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class defines parts of a "sqllite" file which are used in .rsk file format
 * and reads data using ConnectionManger. The reading is done from the
 * downloadMeta, downloadData and downloadEvent tables.
 */
public class Gen4RskDownloadInputStream extends InputStream {
	private List<Integer> parts  = new ArrayList<>();
	private List<Integer> offsets  = new ArrayList<>();
	private long totalDataIndex = 0;
	private int currSize = 0;
	private int currSection = 0;
	private final String source;
	/**
	 * Starting at Integer.MAX_VALUE keeps totalDataIndex below the start, so the first call to
	 * loadSection always queries.
	 */
	private long bufferStartOffset = Integer.MAX_VALUE;
	private final IDBVersion dbVersion;
	
	/**
	 * The path is normalized and made absolute once, and that same string is used as the
	 * connection key for every later query.
	 */
	public Gen4RskDownloadInputStream(String datasource) throws IOException {
		this.source = Paths.get(datasource).normalize().toAbsolutePath().toString();
	
		// NOFOLLOW_LINKS makes a symbolic link count as present even when its target is missing.
		if (!Files.exists(Paths.get(this.source), LinkOption.NOFOLLOW_LINKS)){
			throw new FileNotFoundException("Could not open " + datasource + " for input.");
		}
		
		this.dbVersion = SQLiteDatasetManager.getDbInfo(this.source).getVersion();
	    
	    // The offset cache is built here for section 0 and rebuilt by each setSection call.
	    buildOffsetCache();
	}

	/** Builds cache of part offsets.*/
	private void buildOffsetCache() throws IOException  {
		// Offsets are running totals of part lengths. For example, parts of 100 and 50 bytes get
		// offsets 0 and 100.
		int offset = 0;
		try {
			String sql = getSelectPartsSql();
			try(PreparedStatement ps = ConnectionManager.getConnection(this.source)
				.prepareStatement(sql))
			{
				try (ResultSet rs = ps.executeQuery()){
					while (rs.next()) {
						parts.add(rs.getInt("part"));
						offsets.add(offset);
						// The length comes from LENGTH(HEX(data)) / 2, which is the blob's size in
						// bytes, because each byte becomes two hex digits.
						offset += rs.getInt("length");
					}
				}
			}
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}

	}
	
	@Override
	public int available() throws IOException {
		// This reports the size of the last loaded part, not the bytes still unread in it.
		return currSize;
	}
	

	/**
	 * Returns the bytes left after the read position within a part. For example, totalData 100,
	 * index 130 and start 100 give 70.
	 */
	private int getNumberOfBytesLeftInBuffer(int totalData, long bufferIndex, long bufferStart) {
		return (int)(totalData - (bufferIndex - bufferStart));
	}

	/** Loads the section parts from a data source. */
	private byte[] loadSection(String sql) throws IOException {
		byte[] bytes = new byte[0];
		
		if(totalDataIndex < bufferStartOffset || totalDataIndex-bufferStartOffset >= bytes.length) {
			int part = -1;
			
			// This picks the last part whose offset is not past totalDataIndex. If no later offset
			// exceeds the index, the last part is used.
			for (int i = 1; i <= offsets.size(); i++) {
				if (i == offsets.size()) { // max so far
					part = i-1;
					break;
				}
				
				if (offsets.get(i) > totalDataIndex) {
					part = i-1;
					break;
				}
			}

			// no parts cached
			if (part == -1) {
				return bytes;
			}

			bufferStartOffset = offsets.get(part);
			// The list index is swapped for the stored part number, which is the value the SQL
			// filters on.
			part = parts.get(part);

			try(PreparedStatement ps = ConnectionManager.getConnection(this.source).prepareStatement(sql))
			{
				ps.setLong(1, part);
				
				try (ResultSet rs = ps.executeQuery()){
					if (rs.next()){
						bytes = rs.getBytes("data");
					}
				}
			}catch(SQLException e){
				throw new IOException(e.getMessage(), e);
			}
			
			currSize = bytes.length;
		}
		
		return bytes;
	}

	private String getSelectPartsSql() {
		// Every query is limited to the dataset with the highest id, so only the most recent
		// download in the file is read.
		String table = currSection == 1 ? "downloadData" : currSection == 2 ? "downloadEvent" : "downloadMeta";
		return "SELECT `part`, LENGTH(HEX(`data`)) / 2 as `length` "
				+ "FROM `" + table + "` "
				+ "WHERE datasetId = (SELECT MAX(id) FROM dataset) "
				+ "ORDER BY `part`";
	}
	
	/** Gets data from a data package.*/
	private String getDataSql() {
		return "SELECT `data` FROM `downloadData` " +
				"WHERE `part` = ?" +
				" AND datasetId = (SELECT MAX(id) FROM dataset)";
	}
	
	/** Gets meta data from a meta data package.*/
	private String getMetaSql() {
		return "SELECT `data` FROM `downloadMeta` " +
			   "WHERE `part` = ?" +
			   " AND datasetId = (SELECT MAX(id) FROM dataset)";
	}
	
	/** Gets event data from a data packages.*/
	private String getEventSql() {
		return "SELECT `data` FROM `downloadEvent` " +
			   "WHERE `part` = ?" +
			   " AND datasetId = (SELECT MAX(id) FROM dataset)";
	}
	
	/**
	 * Set the section. <br/>
	 * The data is separated in sections. <br/>
	 * Call method setSection(int n) and then you can use read(byte[], int, int)
	 * to read the data for that section.
	 */
	public void setSection(int sectionId) throws IOException{
		// Changing section restarts reading at position 0 of that section.
		currSection = sectionId;
		totalDataIndex = 0;
		parts.clear();
		offsets.clear();
		buildOffsetCache();
		loadBuffer();
	}

	@Override
	public int read() throws IOException {
		// Only bulk reads are supported. Single-byte read always throws an unchecked exception.
		throw new RuntimeException("Method not implemented");
	}

	/**
	 * Load the buffer for the section.
	 */
	private byte[] loadBuffer() throws IOException{
		byte[] buffer = new byte[0];
		
		// Section 0 is downloadMeta, 1 is downloadData and 2 is downloadEvent. Any other id yields
		// an empty buffer.
		switch(currSection){
		case 0:
			buffer = loadSection(getMetaSql());
			break;
		case 1:
			buffer = loadSection(getDataSql());
			break;
		case 2:
			buffer = loadSection(getEventSql());
			break;
		default:
			buffer = new byte[0];
			break;
		}
		
		return buffer;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int lenRemaining = len;
		int bytesRead = 0;
		
		byte[] buffer = loadBuffer();
		
		while(lenRemaining > 0 && totalDataIndex >= bufferStartOffset && totalDataIndex - bufferStartOffset < buffer.length) {
			int bytesLeftInBuffer = getNumberOfBytesLeftInBuffer(buffer.length, totalDataIndex, bufferStartOffset);
			int byteToWrite = Math.min(lenRemaining, bytesLeftInBuffer);
			// Copying starts bytesLeftInBuffer bytes from the end of the buffer, which is the
			// current position within the part.
			System.arraycopy(buffer, buffer.length-bytesLeftInBuffer, b, off+bytesRead, byteToWrite);
		        
			//decrement the lenRemaining accordingly
			lenRemaining -= byteToWrite;
			
			totalDataIndex += byteToWrite;
			bytesRead += byteToWrite;
		}
		
		return (bytesRead == 0 && len > 0) ? -1 : bytesRead;
	}
}
