/*
 * Holds the SQL that creates the marketing table which MarketingDao reads and writes.
 */
package com.jalrivio.ruskin.marketing;

public class MarketingDaoSchema {

	
	/**
	 * IF NOT EXISTS lets this run on every start without failing.
	 */
	public static String getSchema_1_2_8_Sql() {
		StringBuilder sql = new StringBuilder()
				.append("CREATE TABLE IF NOT EXISTS marketing (id INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append("name TEXT, start_date TEXT, end_date TEXT,metadata TEXT,raw BLOB);");
		return sql.toString();
	}
	
}
