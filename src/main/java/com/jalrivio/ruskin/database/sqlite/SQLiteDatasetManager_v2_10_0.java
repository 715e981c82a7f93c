/*
 * Adds a valve table and a partNumber column on instruments, and maps instrument and valve rows to
 * objects. checkAndCreateSchema runs the inherited schema step first and then creates the valve
 * table in a separate transaction. selectInstrument checks whether partNumber exists before
 * reading it, so it can handle instruments tables created without that column. selectValve reads
 * only the first valve row, and when there is none it returns an RSKValve built with false instead
 * of null.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger3.valve.RSKValve;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;
import com.jalrivio.ruskin.database.sqlite.manager.RskTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.log4j.Logger;

public class SQLiteDatasetManager_v2_10_0
  extends SQLiteDatasetManager_v1_13_8
{
  private static final Logger LOG = Logger.getLogger(SQLiteDatasetManager_v2_10_0.class);
  
  /**
   * The columns appear in the same order as in createValveTableString. selectValve reads them by
   * name, so adding a column here is enough for the query to return it.
   */
  private static final String VALVE_SELECT = "SELECT valveID, type, address, startAction, endAction, label, firmwareVersion, firmwareType, scheduled, scheduleAtmosphereStart, scheduleInterval, scheduleDuration, powerOnDelay, powerOffDelay FROM valve";
  
  protected SQLiteDatasetManager_v2_10_0() {}
  
  @Override
  protected String createInstrumentsTableString() { StringBuilder result = new StringBuilder();
    result.append("CREATE TABLE IF NOT EXISTS ");
    result.append("instruments");
    result.append(" ( ");
    result.append("instrumentID INTEGER PRIMARY KEY, ");
    result.append("serialID INTEGER,");
    result.append("model TEXT NOT NULL, ");
    result.append("firmwareVersion TEXT, ");
    result.append("firmwareType INTEGER, ");
    result.append("partNumber TEXT)");
    
    return result.toString();
  }
  
  protected String createValveTableString() {
    StringBuilder result = new StringBuilder();
    result.append("CREATE TABLE IF NOT EXISTS ");
    result.append("valve");
    result.append(" ( ");
    // AUTOINCREMENT assigns valveID, which is why insertValve leaves that column out.
    result.append("valveID INTEGER PRIMARY KEY AUTOINCREMENT, ");
    result.append("type INTEGER,");
    result.append("address INTEGER, ");
    result.append("startAction INTEGER, ");
    result.append("endAction INTEGER, ");
    result.append("label TEXT, ");
    result.append("firmwareVersion TEXT, ");
    result.append("firmwareType TEXT, ");
    result.append("scheduled BOOLEAN, ");
    result.append("scheduleAtmosphereStart BOOLEAN, ");
    result.append("scheduleInterval INTEGER, ");
    result.append("scheduleDuration INTEGER, ");
    result.append("powerOnDelay INTEGER, ");
    result.append("powerOffDelay INTEGER)");
    
    return result.toString();
  }

  @Override
  public Instrument selectInstrument(int serialID)
  {
    Instrument instrument = null;
    
    // The check runs before the query connection is opened. If the column is missing, the part is
    // never set and keeps whatever default Instrument gives it.
    boolean partNumberExists = tableHasColumn("instruments", "partNumber");
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM instruments WHERE serialID = ?"))
    {
      pstmt.setInt(1, serialID);
      try (ResultSet rs = pstmt.executeQuery())
      {
        if (rs.next()) {
          instrument = new Instrument();
          instrument.setId(rs.getInt("instrumentID"));
          // As a side effect, the matched row's ID is stored in the inherited instrumentID field,
          // which is shared state for this manager.
          instrumentID = instrument.getId();
          instrument.setSerial(rs.getInt("serialID"));
          instrument.setModel(rs.getString("model"));
          // The stored version is read as a double and formatted with three decimals. Locale.ROOT
          // keeps the decimal separator a dot, so a stored 1.1 becomes "1.100" before
          // FirmwareVersion.of parses it.
          instrument.setFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%1.3f", new Object[] { Double.valueOf(rs.getDouble("firmwareVersion")) })));
          instrument.setFirmwareType(rs.getInt("firmwareType"));
          if (partNumberExists)
            instrument.setPart(rs.getString("partNumber"));
        }
      }
    } catch (SQLException e) {
      // A read failure is wrapped in RskFileException and rethrown, since the method declares no
      // checked exceptions. This differs from selectValve, which logs the failure and returns a
      // fallback.
      throw new RskFileException(e);
    }
    
    return instrument;
  }
  


  @Override
  public RSKValve selectValve()
  {
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(VALVE_SELECT);
         ResultSet rs = pstmt.executeQuery())
    {
      // Only the first row is mapped, and any further valve rows are ignored.
      if (rs.next()) {
        RSKValve valve = new RSKValve(true);
        valve.setDeviceType(rs.getInt("type"));
        valve.setModuleAddress(rs.getInt("address"));
        valve.setStartAction(rs.getInt("startAction"));
        valve.setEndAction(rs.getInt("endAction"));
        valve.setLabel(rs.getString("label"));
        valve.setFirmwareVersion(rs.getString("firmwareVersion"));
        valve.setFirmwareType(rs.getString("firmwareType"));
        valve.setScheduleEndabled(rs.getBoolean("scheduled"));
        valve.setScheduleStartWithAtmosphericMeasurement(rs.getBoolean("scheduleAtmosphereStart"));
        valve.setScheduleInterval(rs.getLong("scheduleInterval"));
        valve.setScheduleDuration(rs.getLong("scheduleDuration"));
        valve.setPowerOnDelay(rs.getInt("powerOnDelay"));
        valve.setPowerOffDelay(rs.getInt("powerOffDelay"));
        return valve;
      }
    } catch (SQLException e) {
      LOG.error("Failed selecting valve: " + e.getMessage());
    }
    
    // This is reached both when the table is empty and after a logged SQLException, so callers
    // cannot tell the two cases apart.
    return new RSKValve(false);
  }
  
  @Override
  public int insertInstrument(Instrument instrument)
  {
    String[] columns = { "instrumentID", "serialID", "model", "firmwareVersion", "firmwareType", "partNumber" };
    Object[] values = { getDeploymentID(), Integer.valueOf(instrument.getSerial()), instrument.getModel(), instrument.getFirmwareVersion(), instrument.getFirmwareType(), instrument.getPart() };
    return insertIntoTable("instruments", columns, values);
  }
  
  @Override
  public int insertValve(RSKValve valve)
  {
    String[] columns = { "type", "address", "startAction", "endAction", "label", "firmwareVersion ", "firmwareType", "scheduled", "scheduleAtmosphereStart", "scheduleInterval", "scheduleDuration", "powerOnDelay", "powerOffDelay" };
    // The values line up by position with the columns array above. The four trailing timing values
    // are boxed as Long.
    Object[] values = { Integer.valueOf(valve.getType()), Integer.valueOf(valve.getAddress()), Integer.valueOf(valve.getStartAction()), Integer.valueOf(valve.getEndAction()), valve.getLabel(), valve.getFirmwareVersion(), valve.getFirmwareType(), Boolean.valueOf(valve.isScheduleEndabled()), Boolean.valueOf(valve.isScheduleStartWithAtmosphericMeasurement()), Long.valueOf(valve.getScheduleInterval()), Long.valueOf(valve.getScheduleDuration()), Long.valueOf(valve.getPowerOnDelay()), Long.valueOf(valve.getPowerOffDelay()) };
    return insertIntoTable("valve", columns, values);
  }
  
  @Override
  protected void checkAndCreateSchema(int[] channels) {
    // The inherited tables are created first. The valve table then gets its own connection and
    // transaction, so a failure here does not undo them.
    super.checkAndCreateSchema(channels);
    
    try (Connection conn = getConnection();
         RskTransaction tx = new RskTransaction(conn);
         Statement statement = conn.createStatement())
    {
      statement.addBatch(createValveTableString());
      statement.executeBatch();
      tx.commit();
    }
    catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }
}
