/*
 * Ensures the channels table exists with its current columns and inserts channel rows. validate
 * creates the table when it is missing, then adds the label, feModuleType and feModuleVersion
 * columns to any older table that lacks them. insertChannel writes one row from a Channel's
 * getters through the base insertIntoTable.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.database.sqlite.datatypes.Channel;

public class ChannelDao extends Dao {

  public ChannelDao(ConnectionProvider connectionProvider) {
    super(connectionProvider);
  }

  @Override
  public boolean isValid() {
    return validate();
  }

  public boolean validate() {
    // The table is created first so the column checks find it; on a freshly created table all
    // three columns already exist and no ALTER runs.
    createChannelTable();
    validateLabelColumn();
    validateFeModuleTypeColumn();
    validateFeModuleFwVersionColumn();
    // Returns true in every case; a failed statement is not reflected in the result.
    return true;
  }

  private void createChannelTable() {
    if (!isTableExists("channels")) {
      executeSql(createChannelTableString());
    }
  }

  private String createChannelTableString() {
    return "CREATE TABLE IF NOT EXISTS channels (\n"
        + "    channelID INTEGER PRIMARY KEY,\n"
        + "    shortName TEXT NOT NULL,\n"
        + "    longName TEXT NOT NULL,\n"
        + "    units TEXT,\n"
        + "    longNamePlainText TEXT NOT NULL,\n"
        + "    unitsPlainText TEXT,\n"
        + "    isMeasured BOOLEAN,\n"
        + "    isDerived BOOLEAN,\n"
        + "    label TEXT NOT NULL DEFAULT '',\n"
        + "    feModuleType TEXT NOT NULL DEFAULT '',\n"
        + "    feModuleVersion TEXT NOT NULL DEFAULT '0')\n";
  }

  private void validateLabelColumn() {
    if (!tableHasColumn("channels", "label")) {
      // SQLite needs a non-null default to add a NOT NULL column, and existing rows receive that
      // default.
      String sql = "ALTER TABLE channels ADD COLUMN label TEXT NOT NULL DEFAULT ''";
      executeSql(sql);
    }
  }

  private void validateFeModuleTypeColumn() {
    if (!tableHasColumn("channels", "feModuleType")) {
      String sql = "ALTER TABLE channels ADD COLUMN feModuleType TEXT NOT NULL DEFAULT ''";
      executeSql(sql);
    }
  }

  private void validateFeModuleFwVersionColumn() {
    if (!tableHasColumn("channels", "feModuleVersion")) {
      String sql = "ALTER TABLE channels ADD COLUMN feModuleVersion TEXT NOT NULL DEFAULT '0'";
      executeSql(sql);
    }
  }

  public int insertChannel(Channel channel) {
    String[] columns = {"shortName", "longName", "units", "longNamePlainText", "unitsPlainText",
        "isMeasured", "isDerived", "label", "feModuleType", "feModuleVersion"};
    // isMeasured is stored as the negation of isDerived, so exactly one of the two is set per row;
    // this array must stay in the same order and length as columns.
    Object[] values = {channel.getShortName(), channel.getLongName(), channel.getUnits(),
        channel.getLongNamePlainText(), channel.getUnitsPlainText(), !channel.isDerived(),
        channel.isDerived(), channel.getLabel(), channel.getFeModuleType(),
        channel.getFeModuleVersion()};
    // Returns whatever the base class's insertIntoTable returns for this insert.
    return insertIntoTable("channels", columns, values);
  }

}
