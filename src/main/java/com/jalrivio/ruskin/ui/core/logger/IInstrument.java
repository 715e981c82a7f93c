package com.jalrivio.ruskin.ui.core.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.SleepStatus;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.instrument.SerialIdentifiable;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.PCBA;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;

public interface IInstrument extends SerialIdentifiable
{
	public void shutdown();

	public void cleanDownloadMonitor();

	public void addDownloadMonitor(IDownloadMonitorListener idml);
	
	public void removeDownloadMonitor(IDownloadMonitorListener idml);
	
	public void addPropertyChangeListener(IPropertyChangeListener listener);

	public void removePropertyChangeListener(IPropertyChangeListener listener);

	public String getModel();
	
	public default String getDisplayName() {
		// Defaults to the model, so instruments without their own name show the model string.
		return getModel();
	}

	public double getDownloadProgress() throws RBRInstrumentException;

	public double getCachedDownloadProgress();

	/**
	 * @deprecated use
	 *             {@link #startDownload(com.jalrivio.ruskin.data.download.DownloadProperties)}
	 */
	@Deprecated
	public void startDownload(IDataset dataset, boolean dropFirstGoodSampleAfterBadSampleFollowingGoodSampleInRecording,
			boolean useMonotonicTimestamps, boolean reorderSoThatSampleNeverGoesBackwardsInTime) throws RBRInstrumentException;

	public void startDownload(DownloadProperties downloadProperties) throws RBRInstrumentException;

	public void stopDownload() throws RBRInstrumentException;

	public boolean isDownloadAvailable() throws RBRInstrumentException;

	public boolean isInitialising();

	/**
	 * @return true if the instrument characterised by this object is supported within this application suite, otherwise false
	 * @throws RBRInstrumentException
	 */
	public boolean isSupported() throws RBRInstrumentException;

	public void setDataset(IDataset dataset);

	public IDataset getDataset();

	public String getContainerKey() throws RBRInstrumentException;

	public String getHost();

	public void setHost(String _host);

	public int getRPCPort();

	public void setRPCPort(int _rpcport);

	/**
	 * @return true if the object which is characterised is reachable via a network connection, false otherwise
	 */
	public boolean isConnectedViaNetwork();

	/**
	 * Set the connectedViaNetwork instance variable <code>to <b>this</b></code>
	 */
	public void setConnected(boolean aTrueOrFalse);

	/**
	 * @param aNewTime
	 *            sets the known connectiontime.
	 */
	public void setConnectionTime(long aNewTime);

	/**
	 * Set the isSupported instance variable <code>to <b>this</b></code>
	 */
	public void setIsSupported(boolean aTrueOrFalse);

	/**
	 * Set the local instance variable <code>to <b>this</b></code>
	 */
	public void setLocal(boolean aTrueOrFalse);

	/**
	 * @return if the object which is characterised is local to this application instance
	 */
	public boolean isLocal();

	/**
	 * Set the initialising instance variable <code>to <b>this</b></code>
	 */
	public void setisInitialising(boolean a);

	public void setINStatContainer(INStatContainer iMeasurementContainer);

	public void startup() throws RBRInstrumentException, MalformedURLException;

	public void initialise() throws RBRInstrumentException, MalformedURLException;

	/**
	 * @return if the object which is characterised is simulated or not
	 */
	public boolean isSimulated();

	public SleepStatus getSleepStatus();

	public void setSleepStatus(SleepStatus aSleepStatus);

	public boolean isMicroSalinometer();

	public void setServiceName(String aName);

	public String getServiceName();

	public default boolean isAsnDevice()
	{
		return false;
	}

	public default String generateServiceName()
	{
		// Gives "model serial", for example "X 12345" for model X and serial 12345.
		return String.format("%s %s", getModel(), getSerialID());
	}

	public default List<PCBA> getPcbas()
	{
		return Collections.emptyList();
	}

	public FirmwareVersion getFirmwareVersion();

	public default String getInstrumentModelSerialNumberIdentifier()
	{
		return String.format("%s %s", getModel(), getSerialID());
	}

	public default String getInstrumentNameSerialNumberIdentifier()
	{
		// Same shape as the model form, but uses getInstrumentName, which also defaults to the
		// model.
		return String.format("%s %s", getInstrumentName(), getSerialID());
	}

	public default String getInstrumentName() {
		return getModel();
	}

	/**
	 * Sets the timeout on the wifi, after this many seconds the device will
	 * drop our wifi connection and/or turn itself off.
	 *
	 * @param seconds
	 * @return
	 */
	public default boolean setWifiTimeout(int seconds) throws RBRErrorException
	{
		// Default does nothing and returns false; only implementations supporting wifi timeouts
		// override it.
		return false;
	}

	/**
	 * Sets a timeout that fires on no activity, will reset itself when
	 * receiving any command.
	 *
	 * @param seconds
	 * @return
	 * @throws RBRErrorException
	 */
	public default boolean setWifiCommandTimeout(int seconds) throws RBRErrorException
	{
		// Default does nothing and returns false.
		return false;
	}

	public default boolean hasStateMachine() {
		return true;
	}
}
