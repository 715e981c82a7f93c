/*
 * Stores chart view settings as text values keyed by the pair viewKey and viewIndex in the
 * chartView table. validate creates the table and sets chartViewCreated; until then reads return
 * empty results, while writes go straight to the table. Values are read as strings, and the int
 * getters parse them. upsert checks whether the key exists, then updates or inserts. Keys and
 * values are embedded in SQL with single quotes doubled, while getChannelIndices uses a prepared
 * statement.
 */
package com.jalrivio.ruskin.data.model.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ChartViewDao extends Dao implements IChartViewDao {

  private static final Logger LOG = Logger.getLogger(ChartViewDao.class);
  private boolean chartViewCreated = false; // set once the chartView table is ensured; reads return empty until then

  public ChartViewDao(ConnectionProvider connectionProvider) {
    super(connectionProvider);
  }

  @Override
  public boolean isValid() {
    return validate();
  }

  @Override
  public List<Integer> getChannelIndices(String channelVisibilityKey, String visibilityState) {
    // List.of returns an immutable empty list, so callers must not add to the result in this case.
    if(!chartViewCreated) {
      return List.of();
    }

    List<Integer> channelIndices = new ArrayList<>();
    String sql = "SELECT viewIndex FROM chartView WHERE viewKey = ? and value = ?";
    try (Connection connection = getConnection();
         PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, channelVisibilityKey);
      statement.setString(2, visibilityState);
      // The result set is not a resource of this try; it closes when the statement closes.
      final ResultSet rs = statement.executeQuery();
      while (rs.next()) {
        channelIndices.add(rs.getInt(1));
      }
    } catch (SQLException e) {
      // On a SQL error the failure is logged and the indices collected so far, possibly none, are
      // returned.
      LOG.error(String.format("Error retrieving channels for condition [%s,%s]", channelVisibilityKey, visibilityState), e);
    }
    return channelIndices;
  }

  @Override
  public int getIntValue(String key) {
    return getIntValue(key, 0);
  }

  @Override
  public int getIntValue(String key, int viewIndex) {
    try {
      // A missing key yields "", which fails to parse and returns -1, so -1 cannot be told apart
      // from a stored "-1".
      return Integer.parseInt(this.getValue(key, viewIndex));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  @Override
  public String getValue(String key) {
    return getValue(key, 0);
  }

  @Override
  public String getValue(String key, int viewIndex) {
    String value = getRawValue(key, viewIndex);
    // A missing row comes back as null and is turned into "", so callers never receive null.
    return value == null ? "" : value;
  }

  private String getRawValue(String key, int viewIndex){
    if(!chartViewCreated) {
      return "";
    }

    var stringValue = getObject(String.format(Locale.ENGLISH,
        "SELECT value FROM chartView WHERE viewKey = '%s' AND viewIndex = %d",
        escape(key), viewIndex));
    // Non-string column values are converted with toString.
    return stringValue == null ? null : stringValue.toString();
  }

  @Override
  public void upsert(String key, String value) {
    this.upsert(key, 0, value);
  }

  @Override
  public void upsert(String key, int viewIndex, String value) {
    // Existence is checked with a separate count query, so each call runs two statements.
    if (keyExists(key, viewIndex)) {
      update(key, viewIndex, value);
    } else {
      insert(key, viewIndex, value);
    }
  }

  private boolean keyExists(String key, int viewIndex) {
    return getScalar(String.format(Locale.ENGLISH,
        "SELECT count(*) FROM chartView WHERE viewKey = '%s' AND viewIndex = %d",
        escape(key), viewIndex)) > 0;
  }

  @Override
  public final boolean validate() {
    createChartViewTable();
    return true;
  }

  private void createChartViewTable() {
    if(!isTableExists("chartview")) {
      executeSql(
          "CREATE TABLE IF NOT EXISTS chartView("
              + "viewKey text, "
              + "viewIndex int NOT NULL, "
              + "value text, "
              + "PRIMARY KEY (viewKey, viewIndex))");
    }
    // The flag is set whether the table was just created or already existed, enabling reads for
    // the rest of this object's life.
    chartViewCreated = true;
  }

  private void insert(String key, int viewIndex, String value) {
    // A null value is formatted as the text null inside the quotes and stored as that string.
    executeSql(String.format(Locale.ENGLISH,
        "INSERT INTO chartView (viewKey, viewIndex, value) values ('%s', %d, '%s')",
        escape(key), viewIndex, escape(value)));
  }

  private void update(String key, int viewIndex, String value) {
    executeSql(String.format(Locale.ENGLISH,
        "UPDATE chartView SET value = '%s' WHERE viewKey = '%s' AND viewIndex = %d",
        escape(value), escape(key), viewIndex));
  }

  @Override
  public void resetView() {
    // Removes every row for all keys and indices but keeps the table.
    executeSql("DELETE FROM chartView");
  }

  // Doubles single quotes so the text stays inside its SQL string literal
  private static String escape(String text) {
    return text == null ? null : text.replace("'", "''");
  }
}
