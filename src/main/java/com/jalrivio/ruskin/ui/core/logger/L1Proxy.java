/*
 * Wraps an L1ServerModel and forwards instrument queries and commands to it, one proxy method per
 * server operation. Most methods first test a shared shutdown flag and throw RBRFatalException
 * once shutdown() has been called, so callers must expect that exception after teardown. A handful
 * of methods skip the test and reach the server regardless. Some methods are synchronized on this
 * proxy, which serializes them against each other but not against the unsynchronized ones. A few
 * methods adapt values on the way: logging and wave sampling periods are scaled by 1000 in each
 * direction, the instrument state is narrowed to a short, streaming status is cached for two
 * seconds, and missing calibration data falls back to default coefficients.
 */
package com.jalrivio.ruskin.ui.core.logger;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.server.rbrinstrument.logger.L1ServerModel;

import java.net.MalformedURLException;

import org.apache.log4j.Logger;

/**
 * The only state held here is the shutdown flag and the streaming-status cache; every other answer
 * comes straight from the wrapped server. Because the server field is protected, subclasses and
 * same-package classes can reach it directly, bypassing the shutdown test.
 */
public class L1Proxy  {

	/**
	 * Shared log4j logger. It records the calibration fallback, the conductivity-correction
	 * warning path and the download start, stop and transfer calls at debug level.
	 */
	private static final Logger LOG = Logger.getLogger(L1Proxy.class);
	/**
	 * Set once by the constructor and not reassigned in this class. Every forwarding method
	 * dereferences it without a null test, so a null server surfaces as a NullPointerException on
	 * the first forwarded call.
	 */
	protected L1ServerModel server;
	
	/**
	 * One-way flag: it is false until shutdown() sets it, and nothing in this class clears it, so
	 * a proxy cannot be brought back into service. Both synchronized and unsynchronized methods
	 * read it.
	 */
	private boolean shutdown = false;
	
	/**
	 * Last streaming status fetched from the server. isCurrentlyStreaming() returns it while the
	 * reading is no older than two seconds.
	 */
	private boolean isCurrentlyStreaming = false;
	/**
	 * Wall-clock milliseconds of the last successful streaming-status fetch. Starting at 0 makes
	 * the first isCurrentlyStreaming() call query the server, since the current time is far past
	 * 2000 ms after the epoch.
	 */
	private long lastReadisCurrenlyStreaming = 0;
		
	/**
	 * Only stores the server. No call is forwarded here, so connection problems first appear in
	 * whichever proxy method is called next.
	 */
	public L1Proxy(L1ServerModel server) throws MalformedURLException {
		this.server = server;
	}

	/**
	 * Shows the guard repeated throughout the class: test the flag, throw RBRFatalException with a
	 * fixed message, otherwise delegate. Being synchronized, the buffer clear cannot interleave
	 * with getStreamedData or other synchronized calls on this proxy.
	 */
	public synchronized void clearStreamingBuffer() throws RBRFatalException, RBRErrorException, RBRWarningException {				
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.clearStreamingBuffer();
	}
	
	/**
	 * Not synchronized, so this valve command may run at the same moment as synchronized calls
	 * such as sample reads; this proxy imposes no ordering between them.
	 */
	public void enableMS310StandardSampleValve(boolean standardChamber) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.enableMS310StandardSampleValve(standardChamber);
	}	

	/**
	 * The enable flag is passed through unchanged. Like the chamber and pump commands, this call
	 * is not serialized with the synchronized methods.
	 */
	public void enableSoftwarePumpControl(boolean enable) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.enableSoftwarePumpControl(enable);
	}	

	/**
	 * The standardChamber flag is forwarded as given. fillChamber, flushChamber and
	 * enableMS310StandardSampleValve all take the same single boolean and add no checks of their
	 * own.
	 */
	public void fillChamber(boolean standardChamber) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.fillChamber(standardChamber);
	}	

	/**
	 * Same shape as fillChamber: shutdown test, then a direct server call with the caller's flag.
	 */
	public void flushChamber(boolean standardChamber) throws RBRFatalException, RBRWarningException, RBRErrorException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.flushChamber(standardChamber);
	}	
	
	/**
	 * Delegates to server.getAutoRangingFixedgain, whose spelling differs from this method's name.
	 * The channel is forwarded without any range check here.
	 */
	public synchronized Integer getAutoRangingFixedGains(int channel) throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getAutoRangingFixedgain(channel);	    
	}
	
	/**
	 * Per-channel read. An invalid channel number is left to the server to reject.
	 */
	public synchronized Integer getAutoRangingGainSwitchingMode(int channel) throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getAutoRangingGainSwitchingMode(channel);
	}
	
	public synchronized Integer getAutoRangingSensorType(int channel) throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getAutoRangingSensorType(channel);	    
	}
	
	/**
	 * Returns the server's array as is. This proxy neither copies nor sorts it.
	 */
	public synchronized Double[] getAvailableSubSecondSamplingPeriods() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getAvailableSubSecondSamplingPeriods();	    
	}
			
	/**
	 * The averaging getters are unsynchronized. They can run while another thread holds this
	 * proxy's monitor in a synchronized call.
	 */
	public Long getAveragingDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getAveragingDurationInSeconds();
	}
	
	/**
	 * Read alongside getAveragingDurationInSeconds when a caller needs both the current and the
	 * largest allowed averaging duration. Neither value is clamped here.
	 */
	public Long getAveragingMaxDurationInSeconds() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getAveragingMaxDurationInSeconds();
	}
	
	/**
	 * Synchronized battery read. It waits for any other synchronized call on this proxy to finish
	 * first.
	 */
	public synchronized Integer getBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getBatteryVoltage();	    
	 }
	
	/**
	 * Calls the server's cached-sample method rather than getSampleAllChannels. The two differ
	 * only in which server method they reach; this proxy adds nothing else.
	 */
	public synchronized Object[] getCachedSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getCachedSampleAllChannels();	    
	}
	
	/**
	 * Resolves calibration in three steps. The server's coefficients are returned when present. If
	 * they are absent and the instrument reports itself calibrated, a warning is thrown. If they
	 * are absent and the instrument is uncalibrated, the default coefficients are returned.
	 */
	public synchronized ICalibration[] getCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		// The server is queried before the shutdown test, so a call made after shutdown() still
		// reaches the server and only then throws.
		ICalibration[] calibration = server.getCalibrationCoefficients();
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	
		// A null result counts as a read failure only when isCalibrated is true. An uncalibrated
		// instrument is expected to have no coefficients.
		if (calibration == null){
			if (server.isCalibrated()){
				throw new RBRWarningException("Could not read calibration coefficients");
			} else {
				LOG.error("ClientLoggerModel not calibrated. Read default calibration coefficients.");
				// Calls the synchronized default-coefficient method on the same monitor. Java
				// monitors are reentrant, so this does not block. That method repeats the shutdown
				// test and may itself throw.
				calibration = getDefaultCalibrationCoefficients();
			}
		}		
		return calibration;
	}

	/**
	 * The episode index is passed straight through. No bound check happens here, so an
	 * out-of-range value is left to the server.
	 */
	public synchronized Object[] getCalibrationEpisode(Integer episode) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getCalibrationEpisode(episode);	    
	}
	
	/**
	 * Not synchronized, so progress can be read while a synchronized call holds this proxy's
	 * monitor. It is paired with startCalibrationExpiryCheck further down.
	 */
	public IOProgressEventType getCalibrationExpiryCheckProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getCalibrationExpiryCheckProgress();	    	    
	}
	
	/**
	 * Returns the count as reported by the server. getCalibrationEpisode takes an index but does
	 * not check it against this count.
	 */
	public synchronized Integer getCalibrationHistoryNumberOfEpisodes() throws RBRFatalException, RBRErrorException, RBRWarningException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getCalibrationHistoryNumberOfEpisodes();	    
	}
	
	/**
	 * This method has no shutdown test and reaches the server even after shutdown(). A warning
	 * from the server becomes a null return, which callers must read as the capability being
	 * unsupported. Fatal and error exceptions still propagate.
	 */
	public synchronized Double[] getCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException {		
		Double[] condCorrCoefficients = new Double[4];
		try {
			condCorrCoefficients = server.getCondCorrCoefficients();
		} catch (RBRWarningException e) {
			LOG.info("getCondCorrCoefficient returning null, ie cabability not supported");
			return null;
		}		
		return condCorrCoefficients;
	}
	
	/**
	 * The connection-speed getters skip the shutdown test, so they stay callable after shutdown().
	 */
	public Integer getConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException {
	    return server.getConnectionSpeed();	    
	}
	
	/**
	 * Unsynchronized string read, forwarded without change.
	 */
	public String getContainerKey() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getContainerKey();	    
	}
	
	/**
	 * Used directly by callers and as the fallback inside getCalibrationCoefficients. In the
	 * fallback case it runs under the monitor that the caller already holds.
	 */
	public synchronized ICalibration[] getDefaultCalibrationCoefficients() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getDefaultCalibrationCoefficients();	    
	}
	
	/**
	 * Synchronized like transferDownload, startDownload and stopDownload, so a progress read waits
	 * while one of those holds the monitor.
	 */
	public synchronized Double getDownloadProgress() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getDownloadProgress();	    
	}
	
	/**
	 * Remaining-time companion to getDownloadProgress. It is serialized with the same download
	 * calls.
	 */
	public synchronized Integer getDownloadSecondsRemaining() throws RBRFatalException, RBRErrorException, RBRWarningException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getDownloadSecondsRemaining();	    
	}
	
	/**
	 * The LoggerDescription is forwarded unchanged. This proxy does not validate it or cache the
	 * estimate.
	 */
	public Double getEstimatedBatteryUsageConsumption(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getEstimatedBatteryUsageConsumption(id);	    
	}
	
	/**
	 * Same pattern as the consumption estimate. The server does the whole computation.
	 */
	public Double getEstimatedBatteryUsagePercent(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getEstimatedBatteryUsagePercent(id);	    
	}
	
	/**
	 * Memory estimate for the given description, forwarded unchanged.
	 */
	public Double getEstimatedMemoryUsage(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getEstimatedMemoryUsage(id);	    
	}
	
	/**
	 * Like getConnectionSpeed, this getter has no shutdown test.
	 */
	public Integer getFactoryDefaultConnectionSpeed() throws RBRFatalException, RBRWarningException, RBRErrorException{
	    return server.getFactoryDefaultConnectionSpeed();	    
	}
	
	/**
	 * Synchronized firmware read, returned as the server's FirmwareVersion object.
	 */
	public synchronized FirmwareVersion getFirmwareVersion() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getFirmwareVersion();	    
	}
	
	/**
	 * Returns the server's channel array without any conversion.
	 */
	public synchronized Object[] getInstrumentChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getInstrumentChannels();	    		
	}
	
	public synchronized Integer getInstrumentSampleLatency() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getInstrumentSampleLatency();	    
	}
	
	/**
	 * Text form of the state. getInstrumentStateValue gives the numeric form through a different
	 * server call.
	 */
	public synchronized String getInstrumentStateString() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getInstrumentStateString();
	}
	
	/**
	 * The server's value is narrowed to a short and then widened to an int. Values outside
	 * -32768..32767 wrap: 70000 becomes 4464, and 40000 becomes -25536.
	 */
	public synchronized Integer getInstrumentStateValue() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return (int) server.getInstrumentStateValue().shortValue();	    
	}
	
	/**
	 * Returned as a primitive long. Unlike the sampling periods, it is not rescaled.
	 */
	public synchronized long getLoggingEndTime() throws RBRFatalException, RBRErrorException, RBRWarningException  {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getLoggingEndTime();	    
	}
	
	/**
	 * Scales the server's period by 1000: a server value of 5 returns 5000. The multiplication is
	 * done in int before widening to long, so only server values up to 2147483 come back without
	 * wrapping.
	 */
	public synchronized long getLoggingSamplingPeriod() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getLoggingSamplingPeriod().intValue()*1000;
	}
	
	/**
	 * Start time is passed through without scaling, matching getLoggingEndTime.
	 */
	public synchronized long getLoggingStartTime() throws RBRFatalException, RBRErrorException, RBRWarningException  {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getLoggingStartTime();	    
	}
	
	public synchronized Integer getMemoryCapacity() throws RBRFatalException, RBRErrorException, RBRWarningException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMemoryCapacity();	    
	}
	
	public synchronized Integer getMemoryFree() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMemoryFree();	    
	}
	
	/**
	 * Unlike the other memory getters, this one is unsynchronized.
	 */
	public Integer getMemoryHeaderLength() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMemoryHeaderLength();	    
	}
	
	/**
	 * Synchronized count of stored samples, read directly from the server.
	 */
	public synchronized Integer getMemorySamplesStored() throws RBRFatalException, RBRErrorException, RBRWarningException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMemorySamplesStored();	    
	}
	
	public synchronized String getMemoryType() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getMemoryType();	    
	}
	
	public synchronized Integer getMemoryUsed() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMemoryUsed();	    
	}
	
	/**
	 * The meta-table calls are unsynchronized. startMetaTableRetrieval,
	 * startMetaTableSensorConfiguration and startMetaTableStore begin actions that
	 * hasMetaTableActionCompleted and getMetaTableStatus are then queried about.
	 */
	public String getMetaTable() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMetaTable();	    
	}
	
	public String getMetaTableStatus() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMetaTableStatus();	    
	}
	
	/**
	 * Returned as the server's Integer, with no scaling by 1000, unlike getLoggingSamplingPeriod.
	 */
	public synchronized Integer getMinimumIntegerSamplingPeriod(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMinimumIntegerSamplingPeriod(id);	    
	}
	
	public synchronized Double getMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMinimumWinVersionRequired();	    
	}
	
	public synchronized String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getModel();	    
	}

	/**
	 * Returned as a primitive long straight from the server.
	 */
	public synchronized long getMostRecentCalibrationTime() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getMostRecentCalibrationTime();	    
	}
		
	/**
	 * Requests a fresh sample through the server. Compare getCachedSampleAllChannels.
	 */
	public synchronized Object[] getSampleAllChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getSampleAllChannels();
	}
	
	/**
	 * The channel number is passed through without any range check.
	 */
	public synchronized Object[] getSampleSingleChannel(int channel) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.getSampleSingleChannel(channel);
	}
	
	public synchronized String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getSerialID();	    
	}
	
	/**
	 * This proxy keeps no record of latestTime between calls, so the caller must supply it each
	 * time. Synchronized with clearStreamingBuffer.
	 */
	public synchronized Object[] getStreamedData(Long latestTime) throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getStreamedData(latestTime);	    
	}
	
	/**
	 * Wave-burst counterpart of getStreamedData, with the same latestTime handling.
	 */
	public synchronized Object[] getStreamedWaveBurstData(Long latestTime) throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getStreamedWaveBurstData(latestTime);	    
	}
	
	public Integer getThresholdingChannelIndex() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getThresholdingChannelIndex();	    
	}
	
	public Long getThresholdingHysteresisDurationInSamples() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getThresholdingHysteresisDurationInSamples();
	}
	
	/**
	 * Unlike the logging and wave periods, the thresholding sampling period is forwarded without
	 * the factor of 1000 in either direction.
	 */
	public Long getThresholdingSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getThresholdingSamplingPeriod();	    
	}
	
	/**
	 * The channel index goes to the server unchanged, and the returned range array is not copied.
	 */
	public Double[] getThresholdingValidRange(Integer channelndx) throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getThresholdingValidRange(channelndx);	    
	}

	public Double getThresholdingValue() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getThresholdingValue();	    
	}
	
	public Boolean getThresholdingWhenGreaterThan()throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getThresholdingWhenGreaterThan();	    
	}
	
	/**
	 * This method has no shutdown test, so the instrument clock can still be read after
	 * shutdown(). It shares the monitor with setTime.
	 */
	public synchronized long getTime() throws RBRFatalException, RBRErrorException, RBRWarningException {		
	    return server.getTime();
	}
	
	/**
	 * No shutdown test and not synchronized, so it can be read at any time.
	 */
	public Integer getTimeUntilSleep() throws RBRFatalException, RBRWarningException, RBRErrorException{		
	    return server.getTimeUntilSleep();	    
	}
	
	/**
	 * Forwards the description unchanged and returns the server's frequency array.
	 */
	public Double[] getWavesEstimatedBandwidthFrequencies(LoggerDescription id) throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getWavesEstimatedBandwidthFrequencies(id);	    
	}
	
	public Double getWavesInstrumentHeight() throws RBRFatalException, RBRWarningException, RBRErrorException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getWavesInstrumentHeight();	    
	}
	
	public Integer getWavesTideWaveSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getWavesTideWaveSamplingFrequency();
	}
	
	public Integer getWavesWaveBurstLength() throws RBRFatalException, RBRWarningException, RBRErrorException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getWavesWaveBurstLength();	    
	}
	
	/**
	 * Same scaling as getLoggingSamplingPeriod. A server value of 2 returns 2000, and int overflow
	 * applies above 2147483.
	 */
	public long getWavesWaveSamplingPeriod() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getWavesWaveSamplingPeriod().intValue()*1000; 
	}
	
	/**
	 * The capability and enabled queries that follow mostly share the same guard-then-delegate
	 * shape. The exceptions are flagged where they occur.
	 */
	public boolean has6HzProfiling() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.has6HzProfiling();	    
	}
	
	public synchronized Boolean hasAutoranging() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasAutoranging();	    
	}
	
	public boolean hasAveraging() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasAveraging();	    
	}
	
	public synchronized Boolean hasBatteryVoltage() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasBatteryVoltage();	    
	}
	
	/**
	 * No shutdown test, so this stays callable after shutdown(). It is a separate server call from
	 * supportsCondCorr.
	 */
	public Boolean hasCondCorrCoefficients() throws RBRFatalException, RBRWarningException, RBRErrorException {
	    return server.hasCondCorrCoefficients();
	}	
	
	public boolean hasEngineeringUnitsOutput() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasEngineeringUnitsOutput();	    
	}
	
	public Boolean hasExternalPowerConnector() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.hasExternalPowerConnector();	    
	}
	
	public Boolean hasHighRateSamplingFrequency() throws RBRFatalException, RBRWarningException, RBRErrorException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasHighRateSamplingFrequency();	    
	}
	
	/**
	 * No shutdown test, unlike isInhibitDataStorageEnabled.
	 */
	public boolean hasInhibitDataStorage() throws RBRFatalException, RBRErrorException, RBRWarningException{	
	    return server.hasInhibitDataStorage();	    
	}
	
	/**
	 * Callers read this after starting a meta-table action and before relying on getMetaTable.
	 */
	public boolean hasMetaTableActionCompleted() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasMetaTableActionCompleted();	    
	}
	
	public synchronized Boolean hasMinimumWinVersionRequired() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasMinimumWinVersionRequired();	    
	}
	
	public boolean hasSamplingLED() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasSamplingLED();	    
	}
	
	public Boolean hasSerialDuringRealtime() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasSerialDuringRealtime();	    
	}
	
	public boolean hasStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasStreaming();	    
	}
	
	public boolean hasThresholding() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasThresholding();	    
	}
	
	public boolean hasThresholdingHysteresis() throws RBRFatalException, RBRErrorException, RBRWarningException{	
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.hasThresholdingHysteresis();
	}
	
	public Boolean hasWaves() throws RBRFatalException, RBRWarningException, RBRErrorException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.hasWaves();	    
	}
	
	/**
	 * Reads the current setting. has6HzProfiling reports the capability through a different server
	 * call.
	 */
	public boolean is6HzProfilingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {	
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.is6HzProfilingEnabled();	    
	}
	
	public Boolean isAutoRunEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isAutoRunEnabled();	    
	}
	
	public boolean isAveragingEnabled()  throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    return server.isAveragingEnabled();	    
	}
	
	public boolean isBatteryVoltageDuringRealtimeEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isBatteryVoltageDuringRealtimeEnabled();	    
	}
	
	public boolean isCalibrated() throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isCalibrated();	    
	}
	
	/**
	 * Returns the server's boolean array unchanged.
	 */
	public boolean[] isCalibrationRequired() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isCalibrationRequired();	    
	}
	
	/**
	 * Once shut down, this returns false instead of throwing. It declares no checked exceptions
	 * and is not synchronized.
	 */
	public Boolean isConnectedViaNetwork(){
		if(shutdown) return false;
	    return server.isConnectedViaNetwork();
	}
	
	/**
	 * Answers from a two-second cache to limit traffic to the server. The shutdown test runs
	 * before the cache check, so even a fresh cached value is not returned after shutdown().
	 */
	public synchronized Boolean isCurrentlyStreaming() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
		// the following reduces the number of times we have to actually talk to the instrument server
		if((System.currentTimeMillis() - lastReadisCurrenlyStreaming) > 2000){
			// If this server call throws, the timestamp below is not updated. The next call
			// therefore queries again instead of reusing the old value.
			isCurrentlyStreaming = (server.isCurrentlyStreaming());
			// The timestamp is taken after the server answers. Example: a reply at 10000 ms; calls
			// at 11500 and 12000 return the cache because the test is strictly greater than 2000,
			// and a call at 12001 queries again.
			lastReadisCurrenlyStreaming = System.currentTimeMillis();
		}
	    return isCurrentlyStreaming;	    
	}
	
	/**
	 * Unsynchronized flag read, passed through unchanged.
	 */
	public Boolean isDeveloperVersion() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isDeveloperVersion();	    
	}
	
	public boolean isEngineeringUnitsOutputEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException{	
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isEngineeringUnitsOutputEnabled();	    
	}
	
	/**
	 * Asks the server whether the hardware itself is connected.
	 */
	public Boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException {		
	    // Unlike most methods, this one has no shutdown test, so it remains callable after
	    // shutdown().
	    return server.isConnected();
	}
	
	public boolean isInhibitDataStorageEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {	
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isInhibitDataStorageEnabled();	    
	}
	
	/**
	 * No shutdown test.
	 */
	public boolean isKeptAwake() throws RBRFatalException, RBRErrorException, RBRWarningException {		
	    return server.isKeptAwake();	    
	}
	
	/**
	 * Maps to server.getLoggingEnabled. The is/get naming differs between proxy and server.
	 */
	public synchronized Boolean isLoggingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.getLoggingEnabled();	    
	}
	
	/**
	 * Synchronized, but with no shutdown test and no checked exceptions. It answers even after
	 * shutdown().
	 */
	public synchronized Boolean isMicroSalinometer() {			
	    return server.isMicroSalinometer();	
	}
	
	public boolean isPowerAlwaysOnEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isPowerAlwaysOnEnabled();		    
	}
	
	public boolean isSamplingLEDEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isSamplingLEDEnabled();	    
	}
	
	public boolean isSerialDuringRealtimeEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isSerialDuringRealtimeEnabled();	    
	}
	
	/**
	 * No shutdown test and not synchronized.
	 */
	public boolean isSimulated() {		
	    return server.isSimulated();	    
	}
	
	/**
	 * Forwards to server.isStreaming, with no cache. isCurrentlyStreaming reaches a different
	 * server method and caches its answer.
	 */
	public boolean isStreamingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {	
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isStreaming();	    
	}
	
	/**
	 * Synchronized support query, returned as the server's Boolean.
	 */
	public synchronized Boolean isSupported() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isSupported();	    
	}
	
	public boolean isThresholdingEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isThresholdingEnabled();	    
	}

	public Boolean isThresholdingHysteresisEnabled() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isThresholdingHysteresisEnabled();
	}
	
	public Boolean isWavesEnabled() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.isWavesEnabled();	    
	}
	
	/**
	 * Does not set the shutdown flag, so by this class's rules other calls are still forwarded
	 * after a manual disconnect.
	 */
	public void manualDisconnect() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.manualDisconnect();	    
	}
	
	/**
	 * The server computes the end time from the description. The result is returned as a primitive
	 * long.
	 */
	public synchronized long maximizeLoggingEndTimeForBatteryUsage(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.maximizeLoggingEndTimeForBatteryUsage(id);	    
	}
	
	/**
	 * Returns the server's number as a long without multiplying by 1000, so its scale differs from
	 * getLoggingSamplingPeriod.
	 */
	public synchronized long minimizeSamplingPeriodForBatteryUsage(LoggerDescription id) throws RBRFatalException, RBRErrorException, RBRWarningException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    return server.minimizeSamplingPeriodForBatteryUsage(id).longValue();	    
	}

	public void set6HzProfilingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.set6HzProfilingEnabled(enabled);	    
	}
	
	public void setAutomaticPowerOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setAutomaticPowerOnEnabled(enabled);	    
	}
	
	/**
	 * Delegates to server.setAutoRangingFixedgain, whose spelling differs from this method's name.
	 */
	public synchronized void setAutoRangingFixedGain(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setAutoRangingFixedgain(channel, value);
	}

	public synchronized void setAutoRangingGainSwitchingMode(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException{		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setAutoRangingGainSwitchingMode(channel, value);	    
	}
	
	public synchronized void setAutoRangingSensorType(int channel, Integer value) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setAutoRangingSensorType(channel, value);	    
	}
	
	/**
	 * The Boolean is forwarded as given. This proxy does not check it for null.
	 */
	public void setAutoRun(Boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setAutoRun(enabled);	    
	}
	
	public void setAveragingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setAveragingEnabled(enabled);	    
	}
	
	/**
	 * Forwarded in the same units as getAveragingDurationInSeconds. No scaling or clamping is
	 * applied.
	 */
	public void setAveragingDurationInSeconds(long period) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setAveragingDurationInSeconds(period);	    
	}

	/**
	 * Shares the monitor with getCalibrationCoefficients, so a write and a read on this proxy do
	 * not interleave.
	 */
	public synchronized void setCalibrationCoefficients(ICalibration[] cals) throws RBRFatalException, RBRWarningException, RBRErrorException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    server.setCalibrationCoefficients(cals);
	}
	
	/**
	 * The array is forwarded without any length check.
	 */
	public synchronized void setCondCorrCoefficients(Double[] coeffs) throws RBRFatalException, RBRWarningException, RBRErrorException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    server.setCondCorrCoefficients(coeffs);
	}
	
	/**
	 * Sets the connection speed. setStreamingBaud is a separate server call.
	 */
	public void setConnectionSpeed(Integer baudRate) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setConnectionSpeed(baudRate);	    	}
	
	public void setEngineeringUnitsOutputEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setEngineeringUnitsOutputEnabled(enabled);	    
	}
	
	public void setInhibitDataStorageEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setInhibitDataStorageEnabled(enabled);	    
	}
	
	/**
	 * Synchronized with isLoggingEnabled and the logging time and period setters.
	 */
	public synchronized void setLoggingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setLoggingEnabled(enabled);	    
	}
	
	/**
	 * Passed through unscaled, matching getLoggingEndTime.
	 */
	public synchronized void setLoggingEndTime(long loggingEndTime) throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setLoggingEndTime(loggingEndTime);	    
	}
	
	/**
	 * Inverse of getLoggingSamplingPeriod: the caller's value is divided by 1000 before it is
	 * sent.
	 */
	public synchronized void setLoggingSamplingPeriod(long newSamplingPeriodTime) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    // The cast binds before the division, so the long is truncated to int first, then divided
	    // with integer division. 5000 sends 5, 1500 sends 1, and 999 sends 0.
	    server.setLoggingSamplingPeriod((int) newSamplingPeriodTime/1000);	    
	}
	
	public synchronized void setLoggingStartTime(long loggingstarttime) throws RBRFatalException, RBRErrorException, RBRWarningException {		
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setLoggingStartTime(loggingstarttime);	    		
	}

	public void setPowerAlwaysOnEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setPowerAlwaysOnEnabled(enabled);	    
	}
	
	/**
	 * The ON_OFF argument is forwarded unchanged.
	 */
	public void setSamplingLEDEnabled(boolean ON_OFF) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setSamplingLEDEnabled(ON_OFF);	    
	}
	
	/**
	 * Separate from setConnectionSpeed; the baud value is forwarded unchanged.
	 */
	public void setStreamingBaud(Integer baudrate) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setStreamingBaud(baudrate);	    
	}

	public void setStreamingEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setStreamingEnabled(enabled);	    
	}
		
	public void setThresholdingChannelIndex(Integer channel) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setThresholdingChannelIndex(channel);	    
	}
	
	public void setThresholdingEnabled(boolean thresholdingEnabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setThresholdingEnabled(thresholdingEnabled);	    
	}

	/**
	 * The sample count is forwarded as a long without conversion.
	 */
	public void setThresholdingHysteresisDurationInSamples(long spcount) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setThresholdingHysteresisDurationInSamples(spcount);	    
	}
	
	public void setThresholdingHysteresisEnabled(boolean enabled) throws RBRFatalException, RBRErrorException, RBRWarningException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setThresholdingHysteresisEnabled(enabled);	    
	}
	
	/**
	 * Unscaled, matching getThresholdingSamplingPeriod.
	 */
	public void setThresholdingSamplingPeriod(long thresholdingSamplingPeriod) throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setThresholdingSamplingPeriod(thresholdingSamplingPeriod);	    
	}

	public void setThresholdingValue(Double thresholdingValue)  throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setThresholdingValue(thresholdingValue);	    
	}
	
	public void setThresholdingWhenGreaterThan(Boolean thresholdingGreaterThan) throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setThresholdingWhenGreaterThan(thresholdingGreaterThan);	    
	}

	/**
	 * No shutdown test, so the clock can be set after shutdown(). Synchronized with getTime.
	 */
	public synchronized void setTime(long loggerTime) throws RBRFatalException, RBRErrorException, RBRWarningException {
	    server.setTime(loggerTime);	
	}
	
	public void setWavesEnabled(boolean enable) throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setWavesEnabled(enable);	    
	}
	
	/**
	 * Height is forwarded as given, with no range check here.
	 */
	public void setWavesInstrumentHeight(Double height) throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setWavesInstrumentHeight(height);	    
	}
	
	public void setWavesTideWaveSamplingFrequency(Integer tideWaveSamplFreq) throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setWavesTideWaveSamplingFrequency(tideWaveSamplFreq);	    
	}
	
	public void setWavesWaveBurstLength(Integer wbLength) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.setWavesWaveBurstLength(wbLength);	    
	}
	
	public void setWavesWaveSamplingPeriod(long wavesSamplingPeriod) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    // Same truncating conversion as setLoggingSamplingPeriod: 2500 sends 2, and values under
	    // 1000 send 0.
	    server.setWavesWaveSamplingPeriod((int) wavesSamplingPeriod/1000);	    
	}
	
	/**
	 * Marks this proxy as shut down; most further calls then fail instead of reaching the server.
	 */
	public void shutdown(){
		// Not synchronized. A call that has already passed its shutdown test still finishes its
		// server call.
		shutdown = true;
	}
	
	/**
	 * Begins the check whose progress getCalibrationExpiryCheckProgress reports.
	 */
	public void startCalibrationExpiryCheck() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.startCalibrationExpiryCheck();	    
	}
	
	/**
	 * The debug line is written only after the server call returns, so a thrown exception leaves
	 * no log entry.
	 */
	public synchronized void startDownload(boolean fullspeed) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.startDownload(fullspeed);	
	    LOG.debug("startDownload()");
	}
	
	/**
	 * Same logging order as startDownload. The debug line appears only when the server call
	 * succeeds.
	 */
	public synchronized void startDownloadFullMemory(boolean fullspeed) throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.startDownloadFullMemory(fullspeed);	
	    LOG.debug("startDownloadFullMemory()");
	}
		
	public void startMetaTableRetrieval(Integer channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.startMetaTableRetrieval(channel);	    
	}
	
	public void startMetaTableSensorConfiguration(Integer channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.startMetaTableSensorConfiguration(channel);	    
	}
	
	/**
	 * The table string and channel are passed through unchanged. Completion is then queried
	 * through hasMetaTableActionCompleted.
	 */
	public void startMetaTableStore(String table, int channel) throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.startMetaTableStore(table, channel);	    
	}

	/**
	 * The debug line follows the server call, so a failed stop is not logged here.
	 */
	public synchronized void stopDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.stopDownload();
	    LOG.debug("stopDownload()");
	}

	/**
	 * Unsynchronized pump command with the usual shutdown test.
	 */
	public void stopPump() throws RBRFatalException, RBRWarningException, RBRErrorException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}
	    server.stopPump();
	}
	
	/**
	 * No shutdown test, so this is callable after shutdown(). It is a different server call from
	 * hasCondCorrCoefficients.
	 */
	public Boolean supportsCondCorr() throws RBRFatalException, RBRWarningException, RBRErrorException {
	    return server.supportsCondCorr();
	}
	
	/**
	 * Guarded by the shutdown test but not synchronized.
	 */
	public void switchToFactoryMode() throws RBRFatalException, RBRWarningException, RBRErrorException{
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}	    
	    server.switchToFactoryMode();	    
	}

	/**
	 * Synchronized with the other download calls, so a transfer cannot overlap startDownload or
	 * stopDownload on this proxy.
	 */
	public synchronized byte[] transferDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
		if(shutdown){
			throw new RBRFatalException("Shutting down instrument");	
		}		
		// Unlike startDownload, the debug line is written before the server call, so it appears
		// even when the transfer throws.
		LOG.debug("transferDownload()");
	    return server.transferDownload();
	}

}
