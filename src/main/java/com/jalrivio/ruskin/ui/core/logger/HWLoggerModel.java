package com.jalrivio.ruskin.ui.core.logger;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;

import org.apache.log4j.Logger;

/**
 * The HWLoggerModel communicates with and abstracts the underlying instrument functionality.<br>
 * In general, any code which needs <b>information about the instrument</b>, or to
 * <b>manipulate or interact</b> with the instrument, needs an instance of this class.
 * 
 * For the vast majority of cases, a UILoggerModel should be used to avoid stalling the UI thread, unless
 * the code will never be run on the UI thread. 
 */
public class HWLoggerModel extends AbstractLoggerModel
{
	private static final Logger LOG = Logger.getLogger(HWLoggerModel.class);

	HWLoggerModel(L1Proxy proxy)
	{
		super(proxy);
	}


	// expiry dates for calibration

	public IOProgressEventType getCalibrationExpiryCheckProgress() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		return proxy.getCalibrationExpiryCheckProgress();
	}


	// metatable

	public String getMetaTableStatus() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		return proxy.getMetaTableStatus();
	}


	public boolean hasMetaTableActionCompleted() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		return proxy.hasMetaTableActionCompleted();
	}


	/**
	 * Return the calibration status for this instrument.
	 * 
	 * @return an array of calibration-required flags as reported by the proxy
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	public boolean[] isCalibrationRequired() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		return proxy.isCalibrationRequired();
	}


	/**
	 * Read all of the settings for the logger.
	 * 
	 * Note that this references the proxy - this is for use by the UILoggerModel
	 * 
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	public void readFromProxy() throws RBRFatalException, RBRErrorException, RBRWarningException
	{

		// Runs outside the isSupported check and swallows its own failures, so model, serial and
		// firmware are read even for unsupported instruments and a failed read never stops the
		// rest.
		readLoggerCommonInformation();

		// Everything below is only read for supported instruments; an unsupported one keeps
		// whatever values the fields already held.
		if (isSupported())
		{

			// Must run before the autoranging read, because it fills rawInstrumentChannels, whose
			// length drives that loop.
			readLoggerSpecialInformation(); // depends on: issupported
			readLoggerSchedule(); // depends on: nothing
			readLoggerConfiguration();// depends on: nothing
			readLoggerCalibration();// depends on: nothing

			// Comes last because it iterates over rawInstrumentChannels set above; if
			// readLoggerSpecialInformation failed before assigning it, this loop sees the old or
			// null array.
			readLoggerAutoRangingInformation();
		}
	}


	private void readLoggerAutoRangingInformation() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		// One iteration per raw channel; the autorange arrays must be at least
		// rawInstrumentChannels.length long or indexing throws.
		for (int n = 0; n < rawInstrumentChannels.length; n++)
		{
			// hasAutoranging does not depend on n, so it is re-read on every pass; with zero
			// channels it is never read at all.
			hasAutoranging = proxy.hasAutoranging();
			autorange_gainswitchingmode[n] = proxy.getAutoRangingGainSwitchingMode(n);
			autorange_fixedgain[n] = proxy.getAutoRangingFixedGains(n);
			autorange_sensortype[n] = proxy.getAutoRangingSensorType(n);
		}
	}


	private void readLoggerCalibration() throws RBRFatalException, RBRErrorException, RBRWarningException
	{

		LOG.info("readLoggerCalibration()");

		// Coefficients and conductivity correction are only fetched for a calibrated instrument;
		// otherwise the previous values stay in the fields.
		if (proxy.isCalibrated())
		{
			calibrations = proxy.getCalibrationCoefficients();
			mostRecentCaltime = proxy.getMostRecentCalibrationTime();
			supportsCondCorr = proxy.supportsCondCorr();
			// Conductivity-correction coefficients are only fetched when both supported and
			// present, keeping the two flags nested.
			if (supportsCondCorr)
			{
				hasCondCorr = proxy.hasCondCorrCoefficients();
				if (hasCondCorr)
				{
					condCorrCoefficients = proxy.getCondCorrCoefficients();
				}
			}
		}
		else
		{
			LOG.warn("Instrument is not calibrated - unable to read coefficients");
		}

		LOG.info("readLoggerCalibration() - finished");
	}


	/**
	 * Every exception is logged and dropped, so a caller cannot tell a partial read; fields not
	 * reached keep their earlier values.
	 */
	private void readLoggerCommonInformation()
	{

		// populate the data the stuff that is common about a logger - any type.

		try
		{
			model = proxy.getModel();
			serialID = proxy.getSerialID();
			firmwareversion = proxy.getFirmwareVersion();
			issupported = proxy.isSupported();
		} catch (RBRFatalException e)
		{
			LOG.warn("Had a problem : " + e.getMessage());
		} catch (RBRErrorException e)
		{
			LOG.warn("Had a problem : " + e.getMessage());
		} catch (RBRWarningException e)
		{
			LOG.warn("Had a problem : " + e.getMessage());
		} catch (Exception e)
		{
			LOG.warn("Had a problem : " + e.getMessage());
		}
	}


	private void readLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		hasaveraging = proxy.hasAveraging();

		// Averaging details are only read when the feature exists; without it the duration fields
		// are left untouched.
		if (hasaveraging)
		{
			averagingenabled = proxy.isAveragingEnabled();
			averagingDurationInSeconds = proxy.getAveragingDurationInSeconds();
			averagingMaxDurationInSeconds = proxy.getAveragingMaxDurationInSeconds();
		}

		hassixhzprofiling = proxy.has6HzProfiling();
		sixhzprofilingenabled = proxy.is6HzProfilingEnabled();
		hasengineeringunitsoutput = proxy.hasEngineeringUnitsOutput();
		engineeringunitsoutputenabled = proxy.isEngineeringUnitsOutputEnabled();
		hasinhibitdatastorage = proxy.hasInhibitDataStorage();
		inhibitdatastorageenabled = proxy.isInhibitDataStorageEnabled();
		hassamplingled = proxy.hasSamplingLED();
		samplingledenabled = proxy.isSamplingLEDEnabled();
		hasstreaming = proxy.hasStreaming();
		streamingenabled = proxy.isStreamingEnabled();
		hasthresholding = proxy.hasThresholding();
		// Without thresholding, the enabled and hysteresis flags are forced false so later writes
		// and UI checks see a consistent off state.
		if (hasthresholding)
		{
			thresholdingenabled = proxy.isThresholdingEnabled();
			thresholdingChannelIndex = proxy.getThresholdingChannelIndex();
			thresholdingValue = proxy.getThresholdingValue();
			thresholdingGreaterThan = proxy.getThresholdingWhenGreaterThan();

			hasthresholdinghysteresis = proxy.hasThresholdingHysteresis();
			thresholdinghysteresisenabled = proxy.isThresholdingHysteresisEnabled();

			// The hysteresis duration is read only when hysteresis is enabled, not merely
			// supported.
			if (thresholdinghysteresisenabled)
			{
				thresholdingHysteresisDurationInSamples = proxy.getThresholdingHysteresisDurationInSamples();
			}
		}
		else
		{
			thresholdingenabled = false;
			hasthresholdinghysteresis = false;
			thresholdinghysteresisenabled = false;
		}

		// TODO get the rates supported from logger !!
		availableSubSecondSamplingRates = new Double[3];
		// Fixed values of 2, 4 and 6, not read from the instrument.
		availableSubSecondSamplingRates[0] = 2.0;
		availableSubSecondSamplingRates[1] = 4.0;
		availableSubSecondSamplingRates[2] = 6.0;

	}


	private void readLoggerSchedule() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		availableSubSecondSamplingPeriods = proxy.getAvailableSubSecondSamplingPeriods();
		loggingstarttime = proxy.getLoggingStartTime();
		loggingendtime = proxy.getLoggingEndTime();
		loggingsamplingperiod = proxy.getLoggingSamplingPeriod();
	}


	/**
	 * Like readLoggerCommonInformation, failures are logged and swallowed, so a failure part-way
	 * leaves later fields, including rawInstrumentChannels, unchanged.
	 */
	private void readLoggerSpecialInformation()
	{
		try
		{
			rawInstrumentChannels = proxy.getInstrumentChannels();
			memorycapacity = proxy.getMemoryCapacity(); // depends on (issupported)
			memorytype = proxy.getMemoryType();
			memoryheaderlength = proxy.getMemoryHeaderLength();
			iscalibrated = proxy.isCalibrated();
			recentloggertime = proxy.getTime();
			
			keptAwake = proxy.isKeptAwake(); // true if host is inhibiting the instrument from entering sleep mode
			
			issimulated = proxy.isSimulated();

		} catch (RBRFatalException e)
		{
			LOG.warn("Had a problem : " + e.getMessage());
		} catch (RBRErrorException e)
		{
			LOG.warn("Had a problem : " + e.getMessage());
		} catch (RBRWarningException e)
		{
			LOG.warn("Had a problem : " + e.getMessage());
		} catch (Exception e)
		{
			LOG.warn("Had a problem : " + e.getMessage());
		}
	}


	public void shutdownProxy()
	{
		proxy.shutdown();
	}


	public void startCalibrationExpiryCheck() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		proxy.startCalibrationExpiryCheck();
	}


	/**
	 * Starts retrieval of the meta table for the given channel.
	 * 
	 * @param channel
	 * @throws RBRErrorException
	 * @throws RBRWarningException
	 */
	public void startMetaTableRetrieval(Integer channel) throws RBRFatalException, RBRWarningException,
	    RBRErrorException
	{
		proxy.startMetaTableRetrieval(channel);
	}


	public void switchToFactoryMode() throws RBRFatalException, RBRWarningException, RBRErrorException
	{
		proxy.switchToFactoryMode();
	}


	private void writeLoggerAutoRangingInformation() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		// Uses the channel count from the last read, so writing assumes readFromProxy has already
		// run and the arrays still match that count.
		for (int n = 0; n < rawInstrumentChannels.length; n++)
		{
			proxy.setAutoRangingGainSwitchingMode(n, autorange_gainswitchingmode[n]);
			proxy.setAutoRangingFixedGain(n, autorange_fixedgain[n]);
			proxy.setAutoRangingSensorType(n, autorange_sensortype[n]);
		}
	}


	private void writeLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		if (hasEngineeringUnitsOutput())
		{
			proxy.setEngineeringUnitsOutputEnabled(isEngineeringUnitsOutputEnabled());
		}
		if (hasInhibitDataStorage())
		{
			proxy.setInhibitDataStorageEnabled(isInhibitDataStorageEnabled());
		}
		if (hasSamplingLED())
		{
			proxy.setSamplingLEDEnabled(isSamplingLEDEnabled());
		}
		// Unlike the other settings, connection speed is written with no capability check.
		proxy.setConnectionSpeed(this.getConnectionSpeed());

		if (hasStreaming())
		{
			proxy.setStreamingEnabled(isStreamingEnabled());
		}

		// When 6Hz profiling exists and averaging is to be off, averaging is turned off on the
		// instrument before 6Hz profiling is written.
		if (has6HzProfiling())
		{
			// averaging is switched off before 6Hz profiling is written
			if (hasAveraging() == true && isAveragingEnabled() == false)
			{
				proxy.setAveragingEnabled(isAveragingEnabled());
			}
			proxy.set6HzProfilingEnabled(is6HzProfilingEnabled());
		}
		if (hasAveraging())
		{

			// The averaging duration is only sent when averaging is on, and always before the
			// enable flag.
			if (this.isAveragingEnabled())
			{
				proxy.setAveragingDurationInSeconds(getAveragingDurationInSeconds());
			}
			proxy.setAveragingEnabled(isAveragingEnabled());
		}
		if (hasThresholding())
		{
			// Thresholding parameters are written before the enable flag so the instrument is
			// configured by the time it is switched on; when disabled, only the flag is written.
			if (isThresholdingEnabled())
			{
				proxy.setThresholdingSamplingPeriod(getThresholdingSamplingPeriod());
				LOG.info("**TSP: " + thresholdingSamplingPeriod);

				proxy.setThresholdingChannelIndex(getThresholdingChannelIndex());
				proxy.setThresholdingValue(getThresholdingValue());
				proxy.setThresholdingWhenGreaterThan(getThresholdingWhenGreaterThan());

				if (hasThresholdingHysteresis())
				{
					proxy.setThresholdingHysteresisEnabled(isThresholdingHysteresisEnabled());
					proxy.setThresholdingHysteresisDurationInSamples(getThresholdingHysteresisDurationInSamples());
				}
			}
			proxy.setThresholdingEnabled(isThresholdingEnabled());
		}

		if (hasWaves())
		{
			// always write these...
			proxy.setWavesTideWaveSamplingFrequency(getWavesTideWaveSamplingFrequency());
			// Waves parameters other than the tide-wave sampling frequency are only sent when
			// waves are enabled, and before the enable flag.
			if (isWavesEnabled())
			{
				proxy.setWavesInstrumentHeight(this.getWavesInstrumentHeight());
				proxy.setWavesWaveBurstLength(this.getWavesWaveBurstLength());
				proxy.setWavesWaveSamplingPeriod(this.getWavesWaveSamplingPeriod());
			}

			proxy.setWavesEnabled(wavesEnabled);
		}

		LOG.error("** logger config written");
	}


	/**
	 * Merge the schedule values from this object into the instrument's memory image.
	 * 
	 * @throws RBRErrorException
	 */
	private void writeLoggerSchedule() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		proxy.setLoggingStartTime(loggingstarttime);
		proxy.setLoggingEndTime(loggingendtime);
		proxy.setLoggingSamplingPeriod(loggingsamplingperiod);

		proxy.setLoggingEnabled(false); // always disable the logging; there is no way for the user
		// to specify that 'loggingenabled' should be enabled anyway.
	}


	public void writeToProxy() throws RBRFatalException, RBRErrorException, RBRWarningException
	{
		LOG.warn("**WRITING TO INSTRUMENT");

		// Schedule is written first, and its last step turns logging off, so the configuration
		// below is written while logging is disabled.
		writeLoggerSchedule();
		writeLoggerConfiguration();

		// Autoranging values are written only when the instrument reported autoranging support.
		if (hasAutoranging())
		{
			writeLoggerAutoRangingInformation();
		}

		LOG.warn("**DONE WRITING TO INSTRUMENT");

	}

}
