/*
 * Callbacks announcing when a download starts and when it ends.
 */
package com.jalrivio.ruskin.ui.core.logger;

public interface IDownloadMonitorListener {

	void downloadStarted();

	/**
	 * 
	 * @param result
	 *            RetrievalResults
	 */
	void downloadEnded(Object result);

}
