package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.data.mlm.IMLMReport;

/**
 * Interface to be used by classes representing operations that take a long time to complete.
 */
public interface ILongRunningOperation extends Runnable  {
	
	/**
	 * Gives the report for the operation; callers read it while or after the operation runs.
	 */
	public IMLMReport getReport();

}
