package com.jalrivio.ruskin.data.database;

public class RecordType {

	/*
	 * This class defines the record type string value which will be used to sync data to SalesForce
	 */
	public static final String OTHER = "Other_instruments";
	/**
	 * Record type names sent when syncing instruments to Salesforce; the values must match the
	 * names defined there.
	 */
	public static final String L2 = "Logger2s";
	public static final String L3 = "Logger3s";
}
