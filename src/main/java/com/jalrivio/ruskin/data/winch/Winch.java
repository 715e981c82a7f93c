package com.jalrivio.ruskin.data.winch;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.ui.logger2.Chartable;
import com.jalrivio.ruskin.winch.ControlCommand;
import com.jalrivio.ruskin.winch.Launcher;
import com.jalrivio.ruskin.winch.WinchProfileRunner;
import com.jalrivio.ruskin.winch.WinchState;

import java.util.List;

/**
 * A winch the program talks to over the network: its state as last reported, the commands sent to
 * it, and the launcher, profile and chart attached to it.
 */
public interface Winch {

	/**
	 * Direction of a manual move: IN winds the cable in, OUT pays it out (descending).
	 */
	enum Direction {
		IN,
		OUT;

		public boolean isIn() {
			return this == IN;
		}

		public boolean isOut() {
			return this == OUT;
		}
	}

	/**
	 * WinchInstrument.shutdown calls this, so shutting down the instrument persona ends the winch
	 * connection.
	 */
	void disconnect();

	void disassociateInstrumentInCervello();

	void setSerialNumberInCervello(String serialNumber);

	void sendCommand(ControlCommand command);

	float getCableDiameter();

	float getCableLength();

	/**
	 * In millimetres, as noted on getMaxPayOutCableLength.
	 */
	float getCableOffset();

	/**
	 * @return the length of cable in metres that can be paid out from home: the cable length less
	 *         the cable offset (which the winch reports in millimetres).
	 */
	float getMaxPayOutCableLength();

	boolean getGenricError();

	/**
	 * @return the sign applied to a velocity so that it moves the winch in the given direction.
	 */
	float getDirectionModifier(boolean isDescending);

	float getHighSpeedDown();

	float getHighSpeedUp();

	float getLowSpeedDown();

	float getLowSpeedUp();

	float getMinimumVelocity();

	String getIpAddress();

	String getDisplayAddress();

	int getPort();

	long getLastUpdate();

	boolean getLimitSwitchLeft();

	boolean getLimitSwitchRight();

	boolean getLimitSwitchOverrideEnabled();

	String getMode();

	/**
	 * This also serves as the instrument name of the persona and the client model.
	 */
	String getModel();

	/**
	 * Used as the serial ID of the winch's instrument persona and client model.
	 */
	String getSerialNumber();

	int getPingPeriod();

	/**
	 * Read as the cable-length channel (index 1) of the instrument persona.
	 */
	double getPosition();

	/**
	 * Read as the velocity channel (index 2), in m/s per the persona's sample.
	 */
	double getVelocity();

	short getProtocolVersion();

	short getSoftwareVersion();

	short getWinchVersion();

	boolean getReadyState();

	List<String> getStatusWords();

	WinchState getWinchState();

	boolean getWireError();

	boolean isConnected();

	boolean isPcControlled();

	boolean isDrumLimitOverrideActive();

	boolean isRunning();

	boolean isProfileInProgress();

	/**
	 * Copied into the persona's description when the persona is built, so a later change is not
	 * seen there.
	 */
	boolean isSimulated();

	WinchProfileRunner getProfileRunner();

	void setProfileRunner(WinchProfileRunner runner);

	Launcher getLauncher();

	void setLauncher(Launcher launcher);

	boolean hasChartModel();

	Chartable getChartModel();

	void setChartModel(Chartable model);

	/**
	 * @return the instrument that stands for the winch in the instrument views.
	 */
	ICoreInstrument getInstrumentPersonna();

	/**
	 * @return a live dataset of the winch's own channels, or null if its file could not be named.
	 */
	RSKDataset createLiveDataset(Chartable model);

	/**
	 * @return the fraction of the target within which a launch counts as arrived.
	 */
	double getLaunchTolerance();

	boolean hasSlowThrottle();

	boolean hasStopCommand();
}
