package com.jalrivio.ruskin.database.sqlite.usage;

import java.util.Properties;

/**
 * This class creates the properties used by MyBatis used for database access.
 *
 */
public class MyBatisPropertiesCreator
{

  /**
   * Creates the properties to be used by MyBatis for database access.
   * 
   * @param databaseFilePath Full path of the database.
   * @return required properties
   */
  public static Properties createDatabaseProperties(String databaseFilePath)
  {
    final Properties prop = new Properties();
    // Only the JDBC URL is supplied. The path is appended as-is, for example "/data/r.db" becomes
    // "jdbc:sqlite:/data/r.db".
    prop.setProperty("url", "jdbc:sqlite:" + databaseFilePath);
    return prop;
  }

}
