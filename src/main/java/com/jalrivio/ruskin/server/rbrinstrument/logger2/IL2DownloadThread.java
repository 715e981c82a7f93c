/*
 * Lets a caller start a download, poll its progress and seconds remaining, mark or check failure,
 * and shut it down. The polling methods may throw InstrCommException.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

/**
 * Downloading thread for {@link IL2Instrument}.
 *
 */
public interface IL2DownloadThread {
	boolean getDownloadFailed();

	double getDownloadProgress() throws InstrCommException;

	int reportDownloadSecondsRemaining() throws InstrCommException;

	void setDownloadFailed();

	void shutdown();

	void start();
}
