package com.jalrivio.ruskin.marketing;

import java.util.List;

import org.eclipse.core.runtime.Path;

/**
 * Thin static facade over MarketingDao.
 */
public class MarketingService {

	/**
	 * Root used for the deployed marketing files path.
	 */
	final static String MK_DIRECTORY = "/marketing";

	/**
	 * Return a list of all marketing names that exist in the database
	 */
	public static List<String> getAllMarketingNames() {
		return MarketingDao.getAllMarketingNames();
	}

	/**
	 * Return an eclipse Path representing where local marketing files will be deployed 
	 */
	public static Path getLocalMarketingPath() {
    	return new Path(MK_DIRECTORY);
    }

	/**
	 * Return a list of all marketing details where date is valid
	 */
	public static List<Marketing> getValidMarketing() {
		return MarketingDao.getValidMarketing();
	}

	/**
	 * Return a list of all marketing names where date is valid
	 */
	public static List<String> getValidMarketingNames() {
		return MarketingDao.getValidMarketingNames();
	}

	/**
	 * Rebuilds the DAO's filename cache from the database, dropping whatever it held before.
	 */
	public static void reloadCache() {
		MarketingDao.loadCache();
	}
	
}
