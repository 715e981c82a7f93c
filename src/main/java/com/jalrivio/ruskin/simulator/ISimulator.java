package com.jalrivio.ruskin.simulator;

import java.io.PrintStream;

/**
 * An {@link ISimulator} represent a simulator that is capable of processing commands to query 
 * settings, send data, etc. It also provides streaming instruments with external data, which in 
 * the case of simulators, is simulated data.
 *
 */
public interface ISimulator {

	/**
	 * Pauses the streaming data until resumeStreaming is called.
	 */
	void pauseStreaming();

	/**
	 * Resumes the streaming data.
	 */
	void resumeStreaming();

	/**
	 * Sets a {@link PrintStream} to the simulator. This will log the communication between
	 * the simulated instrument and the application.
	 * 
	 * @param stream output stream in which the communication activity will be logged.
	 */
	void setOutputStream(PrintStream stream);
	

	/**
	 * Gets current instrument time.
	 * @return The instrument time.
	 */
	long getLoggerTime();
	
	/**
	 * Sends a {@link String} command to the simulator and returns what would be the returning 
	 * command from a logger if it were connected. 
	 * 
	 * @param command The command to be executed in the logger.
	 * @return The {@link String} response from the logger.
	 */
	String getLoggerResponse(String command);
}
