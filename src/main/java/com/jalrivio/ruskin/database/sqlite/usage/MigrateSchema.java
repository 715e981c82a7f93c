/*
 * Supplies the SQL text for two schema upgrades as ordered lists of statements and runs none of it
 * itself. Each public method gathers the lists of private per-table helpers and flattens them in
 * the order listed, so a caller executing the result top to bottom finishes one table's statements
 * before the next table's begin. The 1.2.9 helpers retype existing columns through an add, copy,
 * drop, rename sequence, while the 1.5.0 helpers only add new SessionId and TimeStamp columns. No
 * state is shared, and every call builds fresh lists.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Centralized place which contains the schema changes implemented between versions.
 *
 */
public class MigrateSchema
    extends RuskinDao
{

  /**
   * Provides SQL statements describing the 1.5.0 schema upgrade.
   * 
   * @return the String statements
   */
  public static List<String> getSchema_1_5_0_Sql()
  {
    // Holds the five 1.5.0 helper lists: Dataset 1, Hardware 2, Location 2, Session 2 and
    // Simulation 1 statement, 8 in total. Each ADD COLUMN fails on a table that already has that
    // column, so the result suits only a database that has not yet had this upgrade.
    final List<List<String>> lists = 
     List.of(
         alterDataset_1_5_0(),
         alterHardware_1_5_0(),
         alterLocation_1_5_0(),
         alterSession_1_5_0(),
         alterSimulation_1_5_0()         
          );         
     
    // flatMap concatenates the inner lists in sequence, so order within each helper and across
    // helpers is kept in the returned list.
    return lists.stream()
                  .flatMap(Collection::stream)
                  .collect( Collectors.toList() );
  }
  
  /**
   * Provides SQL statements describing the 1.2.9 schema upgrade.
   * 
   * @return the String statements
   */
  public static List<String> getSchema_1_2_9_Sql()
  {
    // Ten helpers give 4+8+4+4+4+4+12+4+4+4 = 52 statements. Within a table's group the steps must
    // run in order, but the groups touch different tables and do not depend on each other.
    final List<List<String>> lists = 
     List.of(
         alterCalibration(), 
         alterConnection(), 
         alterDataset(),    
         alterDeployment(),  
         alterDownload(), 
         alterExport(), 
         alterFirmwareUpdate(), 
         alterParosCalibration(), 
         alterSensorCalibration(), 
         alterSimulation()
          );
         
     
    return lists.stream()
                  .flatMap(Collection::stream)
                  .collect( Collectors.toList() );
  }
  
  
  /**
   * SQLite's ALTER TABLE cannot change a column's declared type, so TimeStamp is retyped to
   * INTEGER in four steps: add TimeStamp_new, copy the values, drop the old column, then rename
   * the new one into place. The copy must come before the drop or the data is lost, and the rename
   * only succeeds once the old name is gone.
   */
  private static List<String> alterCalibration()
  {
    return List.of("ALTER TABLE Calibration ADD COLUMN TimeStamp_new INTEGER;",
                   "UPDATE Calibration SET TimeStamp_new = TimeStamp;",
                   "ALTER TABLE Calibration DROP COLUMN TimeStamp;",
                   "ALTER TABLE Calibration RENAME COLUMN TimeStamp_new TO TimeStamp;"
                  );
  }
  
  private static List<String> alterConnection()
  {
    // Two independent four-step groups, one per column: TimeStamp becomes INTEGER and Firmware
    // becomes TEXT.
    return List.of("ALTER TABLE Connection ADD COLUMN TimeStamp_new INTEGER;",
                   "UPDATE Connection SET TimeStamp_new = TimeStamp;",
                   "ALTER TABLE Connection DROP COLUMN TimeStamp;",
                   "ALTER TABLE Connection RENAME COLUMN TimeStamp_new TO TimeStamp;",
                   "ALTER TABLE Connection ADD COLUMN Firmware_new TEXT;",
                   "UPDATE Connection SET Firmware_new = Firmware;",
                   "ALTER TABLE Connection DROP COLUMN Firmware;",
                   "ALTER TABLE Connection RENAME COLUMN Firmware_new TO Firmware;"
    );
  }
  
  private static List<String> alterDataset()
  {
    return List.of("ALTER TABLE Dataset ADD COLUMN TimeStamp_new INTEGER;",
                   "UPDATE Dataset SET TimeStamp_new = TimeStamp;",
                   "ALTER TABLE Dataset DROP COLUMN TimeStamp;",
                   "ALTER TABLE Dataset RENAME COLUMN TimeStamp_new TO TimeStamp;"
    );
  }  
 
  /**
   * Unlike the 1.2.9 helpers, the 1.5.0 ones add brand-new columns, so a single ADD COLUMN is
   * enough, and existing rows get NULL in SessionId.
   */
  private static List<String> alterDataset_1_5_0()
  {
    return List.of("ALTER TABLE Dataset ADD COLUMN SessionId TEXT;"
    );
  }  
  
  private static List<String> alterDeployment()
  {
    return List.of(" ALTER TABLE Deployment ADD COLUMN TimeStamp_new INTEGER;",
                   "UPDATE Deployment SET TimeStamp_new = TimeStamp;",
                   "ALTER TABLE Deployment DROP COLUMN TimeStamp;",
                   "ALTER TABLE Deployment RENAME COLUMN TimeStamp_new TO TimeStamp;"
    );
  } 
  
  private static List<String> alterDownload()
  {
    return List.of("ALTER TABLE Download ADD COLUMN TimeStamp_new INTEGER;",
                   "UPDATE Download SET TimeStamp_new = TimeStamp;",
                   "ALTER TABLE Download DROP COLUMN TimeStamp;",
                   "ALTER TABLE Download RENAME COLUMN TimeStamp_new TO TimeStamp;"
    );
  }
  
  private static List<String> alterExport()
  {
    return List.of("ALTER TABLE Export ADD COLUMN TimeStamp_new INTEGER;",
                   "UPDATE Export SET TimeStamp_new = TimeStamp;",
                   "ALTER TABLE Export DROP COLUMN TimeStamp;",
                   "ALTER TABLE Export RENAME COLUMN TimeStamp_new TO TimeStamp;"   
    );
  }
  
  private static List<String> alterFirmwareUpdate()
  {
    // Three four-step groups, 12 statements in total: TimeStamp becomes INTEGER, and
    // oldFirmwareVersion and newFirmwareVersion both become TEXT.
    return List.of("ALTER TABLE FirmwareUpdate ADD COLUMN TimeStamp_new INTEGER;",
                   "UPDATE FirmwareUpdate SET TimeStamp_new = TimeStamp;",
                   "ALTER TABLE FirmwareUpdate DROP COLUMN TimeStamp;",
                   "ALTER TABLE FirmwareUpdate RENAME COLUMN TimeStamp_new TO TimeStamp;",
                   "ALTER TABLE FirmwareUpdate ADD COLUMN oldFirmwareVersion_new TEXT;",
                   "UPDATE FirmwareUpdate SET oldFirmwareVersion_new = oldFirmwareVersion;",
                   "ALTER TABLE FirmwareUpdate DROP COLUMN oldFirmwareVersion;",
                   "ALTER TABLE FirmwareUpdate RENAME COLUMN oldFirmwareVersion_new TO oldFirmwareVersion;",
                   "ALTER TABLE FirmwareUpdate ADD COLUMN newFirmwareVersion_new TEXT;",
                   "UPDATE FirmwareUpdate SET newFirmwareVersion_new = newFirmwareVersion;",
                   "ALTER TABLE FirmwareUpdate DROP COLUMN newFirmwareVersion;",
                   "ALTER TABLE FirmwareUpdate RENAME COLUMN newFirmwareVersion_new to newFirmwareVersion;"
    );
  }
  
  /**
   * Adds SessionId and a TimeStamp column to Hardware. Location and Session get the same pair,
   * while Dataset and Simulation get only SessionId.
   */
  private static List<String> alterHardware_1_5_0()
  {
    return List.of("ALTER TABLE Hardware ADD COLUMN SessionId TEXT;",
    			   "ALTER TABLE Hardware ADD COLUMN TimeStamp INTEGER;"
    );
  }
  
  private static List<String> alterLocation_1_5_0()
  {
    return List.of("ALTER TABLE Location ADD COLUMN SessionId TEXT;",
    			   "ALTER TABLE Location ADD COLUMN TimeStamp INTEGER;"
    );
  }
  
  private static List<String> alterParosCalibration()
  {
    // Applies the same add, copy, drop, rename sequence as the TimeStamp helpers to
    // calibrationDate, and SensorCalibration repeats it.
    return List.of("ALTER TABLE ParosCalibration ADD COLUMN calibrationDate_new INTEGER;",
                   "UPDATE ParosCalibration SET calibrationDate_new = calibrationDate;",
                   "ALTER TABLE ParosCalibration DROP COLUMN calibrationDate;",
                   "ALTER TABLE ParosCalibration RENAME COLUMN calibrationDate_new TO calibrationDate;"
    );
  }
  
  private static List<String> alterSensorCalibration()
  {
    return List.of("ALTER TABLE SensorCalibration ADD COLUMN calibrationDate_new INTEGER;",
                   "UPDATE SensorCalibration SET calibrationDate_new = calibrationDate;",
                   "ALTER TABLE SensorCalibration DROP COLUMN calibrationDate;",
                   "ALTER TABLE SensorCalibration RENAME COLUMN calibrationDate_new TO calibrationDate;"
    );
  }  
  
  
  private static List<String> alterSession_1_5_0()
  {
    return List.of(
                    "ALTER TABLE Session ADD COLUMN SessionId TEXT;",
                    "ALTER TABLE Session ADD COLUMN TimeStamp INTEGER;"
    );
  }  
  
  /**
   * Simulation is changed by both upgrades: this 1.2.9 helper retypes TimeStamp, and
   * alterSimulation_1_5_0 adds SessionId.
   */
  private static List<String> alterSimulation()
  {
    return List.of("ALTER TABLE Simulation ADD COLUMN TimeStamp_new INTEGER;",
                   "UPDATE Simulation SET TimeStamp_new = TimeStamp;",
                   "ALTER TABLE Simulation DROP COLUMN TimeStamp;",
                   "ALTER TABLE Simulation RENAME COLUMN TimeStamp_new TO TimeStamp;"
    );
  }
  
  private static List<String> alterSimulation_1_5_0()
  {
    return List.of("ALTER TABLE Simulation ADD COLUMN SessionId TEXT;"
    );
  }
  
  
}
