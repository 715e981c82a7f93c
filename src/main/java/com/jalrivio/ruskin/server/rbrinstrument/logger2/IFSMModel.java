/*
 * Declares what the server needs from a running instrument: its state and clock, memory use,
 * starting, pausing, resuming and stopping of fetching with queries on it, retrieval of fetched
 * data, power information, and control of the valve and UV antifouling devices.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.InstrumentState;

import java.util.Map;

/**
 * State, fetching and auxiliary device access of a running instrument.
 *
 */
public interface IFSMModel {

	void resetMemoryUsed();
	InstrumentState getInstrumentState();
	void setInstrumentState(InstrumentState state);
	void updateInstrumentState();
	void shutdown();
	long getTime();
	void setTime(long time);
	long getMemoryUsed();
	void startFetching();
	void pauseFetching();
	void resumeFetching();
	void stopFetching();
	boolean isFetching();
	boolean isFetchingPaused();
	boolean isAlive();
	boolean isLoggingEnabled();
	boolean isStreamingEnabled();
	boolean isPaused(); 
	void clearFetchingBuffer();
	void pause();
	Object[] getFetchedData(long afterTimestamp, int sampleSize);
	Map<String, String> getUpdatedPowerInformation();
	/**
	 * Each auxiliary device has a read and a set for its state, plus time queries that return a
	 * long.
	 */
	String readValvePosition();
	void setValvePosition(String position);
	long readValveTimeToEpisode();
	String readUVAntifoulingStatus();
	void setUVAntifoulingStatus(String status);
	long readUVAntifoulingTimeToEpisode();
	long readUVAntifoulingOperatingTime();
	

}
