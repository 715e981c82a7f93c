/*
 * Reads and writes the marketing table, where each image is stored as a BLOB with a name, start
 * and end dates and metadata text. A static map holds every row, keyed by its Marketing filename.
 * The map is filled when the class is first loaded and again on each later loadCache call. The
 * query methods go straight to the database and never read that map, and saveMarketing and
 * removeImage do not update it, so loadCache must be called again to bring it in line. Read
 * failures are logged and give empty lists or null, while write failures are rethrown as
 * MarketingException.
 */
package com.jalrivio.ruskin.marketing;

import com.jalrivio.ruskin.database.sqlite.usage.DatabaseException;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinDao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MarketingDao extends RuskinDao {

	private static final Logger LOG = Logger.getLogger(MarketingDao.class);

	/**
	 * Rows that share a filename overwrite each other here, so the last row read wins.
	 */
	private static Map<String, Marketing> cache = new HashMap<>();

	static {
		loadCache();
	}

	public static void loadCache() {
		// Cleared before querying, so a failed query leaves the map empty or partly filled rather
		// than holding the previous rows.
		cache.clear();
		try (Connection connection = getSession().getConnection();
				PreparedStatement statement = connection
						.prepareStatement("SELECT id, name, start_date, end_date, metadata, raw FROM marketing")) {

			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					Marketing marketing = new Marketing(rs.getInt("id"), rs.getString("name"),
							rs.getString("start_date"), rs.getString("end_date"), rs.getString("metadata"),
							(byte[]) rs.getObject("raw"));

					cache.put(marketing.getFilename(), marketing);
				}
			}
		} catch (SQLException | DatabaseException e) {
			LOG.error("Failed to retrieve feature names: " + e.getMessage());
		}
		// Log what we found
		logUserMarketing(cache);
	}

	public static List<String> getAllMarketingNames() {
		return getMarketingNames("SELECT name FROM marketing ORDER BY NAME");
	}

	/**
	 * Runs whatever statement it is given and collects column 1 of each row as a string; on error
	 * it logs and returns what was collected so far.
	 */
	public static List<String> getMarketingNames(String sql) {
		List<String> marketing = new ArrayList<>();

		try (Connection connection = getSession().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {

			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					marketing.add(rs.getString(1));
					
				}
			}
		} catch (SQLException | DatabaseException e) {
			LOG.error("Failed to retrieve marketing names: " + e.getMessage());
		}

		return marketing;
	}

	/**
	 * Returns the raw byte data representing an image
	 */
	public static byte[] getImageRawByName(String name) {

		// Only the first matching row is read, so when names repeat the result depends on row
		// order; null means no row, a null BLOB or a database error.
		try (Connection connection = getSession().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT raw FROM marketing WHERE name = ?")) {
			statement.setString(1, name);
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					byte[] raw = (byte[]) rs.getObject("raw");
					if (raw != null) {
						return raw;
					}
				}
			}
		} catch (SQLException | DatabaseException e) {
			LOG.error("Failed to retrieve image " + name + " : " + e.getMessage());
			return null;
		}
		return null;
	}

	public static List<Marketing> getValidMarketing() {
		
		List<Marketing> marketing = new ArrayList<>();
		// Each valid name costs one more query to fetch its image, so N entries mean N+1 queries;
		// an unreadable image is passed on as null.
		for (String n : getValidMarketingNames()) {
			marketing.add(new Marketing(n, getImageRawByName(n)));
		}
		
		return marketing;
	}
	
	/**
	 * Get just the valid marketing names (start and end dates)
	 */
	public static List<String> getValidMarketingNames() {
		
		List<String> marketing = new ArrayList<>();
		
		// The SQL compares dates as text, so the result is chronological only if the stored dates
		// use this same zero-padded yyyy-MM-dd form.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// Today is taken from the default time zone, so the boundary day changes at local
		// midnight.
		Date date = new Date(Calendar.getInstance().getTime().getTime());

		try (Connection connection = getSession().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT name FROM marketing WHERE start_date <= ? AND end_date >= ? ORDER BY NAME")) {
			// Both placeholders get today, so both bounds are inclusive and an entry that starts
			// or ends today is returned.
			statement.setString(1, formatter.format(date));
			statement.setString(2, formatter.format(date));

			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					marketing.add(rs.getString(1));
				}
			}
		} catch (SQLException | DatabaseException e) {
			LOG.error("Failed to process date: " + formatter.format(date) + " : " + e.getMessage());
		}

		return marketing;
	}

	private static void logUserMarketing(Map<String, Marketing> cache) {
		cache.values().stream().forEach(f -> LOG.info("User Enabled Marketing: " + f.getFilename()));
	}

	public static void removeImage(String imageName) throws MarketingException {

		LOG.info("Removing image [" + imageName + "]");
		String sql = "DELETE FROM marketing WHERE name=?";
		
		try (Connection connection = getSession().getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, imageName);
			// Deletes every row with this name; the count only drives logging, so zero or several
			// removed rows are not treated as an error.
			int updated = statement.executeUpdate();
			// Always commit
			connection.commit(); 
			if (updated == 1) {
				LOG.info(" Removed = " + imageName);
			}
		} catch (SQLException | DatabaseException e) {
			LOG.error("Failed to remove image " + imageName + " : " + e.getMessage());
			throw new MarketingException("Failed to remove image " + imageName, e);
		}
	}

	public static void saveMarketing(MarketingMetadata marketingMetadata, byte[] raw) throws MarketingException {

		LOG.debug("Saving marketing image [" + marketingMetadata.getFilename() + "]");

		try (Connection connection = getSession().getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO marketing (name, start_date, end_date, metadata, raw) values (?, ?, ?, ?, ?)")) {
			statement.setString(1, marketingMetadata.getFilename());
			statement.setString(2, marketingMetadata.getStartDate());
			statement.setString(3, marketingMetadata.getEndDate());
			// The metadata description goes into the metadata column, which loadCache later passes
			// back to the Marketing constructor.
			statement.setString(4, marketingMetadata.getDescription());
			statement.setObject(5, raw);
			// Always inserts a new row; the schema has no unique constraint on name, so saving an
			// existing filename again leaves duplicates that getImageRawByName picks between by
			// row order.
			int updated = statement.executeUpdate();
			// Always commit
			connection.commit(); 
			if (updated == 1) {
				LOG.info(" Inserted = " + marketingMetadata.getFilename());
			}
		} catch (SQLException | DatabaseException e) {
			LOG.error("Failed to save marketing image " + marketingMetadata.getFilename() + " : " + e.getMessage());
			throw new MarketingException("Failed to save marketing image " + marketingMetadata.getFilename(), e);
		}
	}
}
