package com.jalrivio.ruskin.ui.core.logger;

import com.jalrivio.ruskin.common.SleepStatus;

import java.util.HashMap;

/**
 * The UILoggerModel is the logger model used by code taking place in the UI thread.<br>
 * <br>
 * The hardware model synchronously reads and writes data associated with the instrument, which
 * can be slow; the UILoggerModel is built from another logger model and its fields reflect the
 * values held there.
 * <p>
 * Changes to the model are announced to the instrument change listeners.
 */
public class UILoggerModel extends AbstractLoggerModel
{
	/**
	 * Null until set; getSleepStatus reports UNSURE in that case.
	 */
	private SleepStatus instrumentSleepStatus;
	/**
	 * Starts true, so a new UI model counts as initialising until told otherwise.
	 */
	private boolean isInitialising = true;

	UILoggerModel(AbstractLoggerModel hwm)
	{
		super(hwm);
	}


	public void clearRetrievedCalibrationEpisodes()
	{
		retrievedCalibrationEpisodes.clear();
	}


	/**
	 * Returns the record of calibration episodes retrieved so far.
	 * 
	 * @return HashMap<Integer,Object[]>
	 */
	public HashMap<Integer, Object[]> getRetrievedCalibrationEpisodes()
	{
		return retrievedCalibrationEpisodes;
	}


	public SleepStatus getSleepStatus()
	{
		// Lazily replaces null with UNSURE so callers never get null.
		if (instrumentSleepStatus == null)
			instrumentSleepStatus = SleepStatus.UNSURE;
		return instrumentSleepStatus;

	}


	public boolean isInitialising()
	{
		return this.isInitialising;
	}


	/**
	 * @param isInitialising
	 *            the isInitialising to set
	 */
	public void setIsInitialising(boolean isInitialising)
	{
		this.isInitialising = isInitialising;
		// Listeners are only told when initialising ends; switching back to true is silent.
		if (isInitialising == false)
		{
			this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);
		}

	}


	public void setSleepStatus(SleepStatus iss)
	{
		instrumentSleepStatus = iss;
		// Moving to SLEEPING is not announced, every other status is; iss must not be null.
		if (!iss.equals(SleepStatus.SLEEPING))
			this.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE);

	}


}
