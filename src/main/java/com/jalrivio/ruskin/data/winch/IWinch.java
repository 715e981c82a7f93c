/*
 * Declares what a winch controller offers: motion commands (spooling, absolute and relative moves,
 * homing, programmed strokes, emergency stop), raw command sending, and queries for identity,
 * position, velocity, run state and a plottable XYDataset.
 */
package com.jalrivio.ruskin.data.winch;

import org.jfree.data.xy.XYDataset;

public interface IWinch
{
	/**
	 * Three run states; getState returns a String rather than this enum.
	 */
	enum WinchState
	{
		STOPPED,
		RUNNING,
		PAUSED
	}

	public void spoolOut();

	public void spoolIn();

	public void disconnect();

	void moveAbsolute(double depth);

	void moveRelative(double meters);

	void goHome();

	void send(String... commands);

	public String getSerialNumber();

	public String getModel();

	public double getVelocity();

	public boolean isRunning();

	public void initialize();

	public double getPosition();

	public void findHome();

	public XYDataset getDataset();

	public void setHome();

	public void runProgram(double acceleration, double deceleration, double distance, int strokeCount, boolean reverseSecondStroke, int delay, boolean losRepeat,
			int repeats);

	public void emergencyStop();

	void slewAtMaximumVelocityFactoredBy(double factor);

	public String getState();
}
