/*
 * Adapts the Solo2 client model to sensor instruments: preparing them for shipment, building the
 * shipping description, and checking the user's sampling settings before they are written.
 * finalizeShipment writes the current description to the instrument and, for some firmware types,
 * switches it to customer mode. updateShippingDescription sets the shared description to fixed
 * continuous-sampling defaults and then hides or shows channels by part number. verifyParameters
 * reads the inherited getters, works out a burst duration, and walks an ordered chain of checks.
 * The first check that matches sets the inherited parameterCheckText and parameterCheckValue
 * fields, and the writing flag set during shipment makes that check report a warning.
 */
package com.jalrivio.ruskin.ui.sensors;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.logger2.SamplingUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.factory.product.Product;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ParameterCheck;
import com.jalrivio.ruskin.ui.solo2.Solo2ClientModel;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class SensorClientModel extends Solo2ClientModel {
	
	private static final Logger LOG = Logger.getLogger(SensorClientModel.class);
	
	/**
	 * Format string filled with the shortest streaming period the baud rate allows, rendered with
	 * units by SamplingUtils.
	 */
	private static final String SAMPLING_SPEED_TOO_FAST_FOR_BAUD = Messages.ClientL2Model_SAMPLING_SPEED_TOO_FAST_FOR_BAUD;

	public SensorClientModel(IL2ServerModel server, Map<String, Object> settings) {
		super(server, settings);
	}
	
	@Override
	protected boolean finalizeShipment() {
		try {
			setIsWritingParameters(true);
			// The data format is set to NONE on the description before it is sent, so the shipped
			// instrument carries that format.
			getDescription().setNewDataFormat(L2DataFormat.NONE);
			if (!writeDescriptionToLogger()) {
				showError("Prepare for shipment error",
						"The instrument did not accept all of the shipment settings. Check the log, then configure the instrument for shipment again.");
				return false;
			}
			// These firmware types are switched to customer mode for shipment
			switch(getFirmwareType()) {
			case SOLO_2:
			case SL3:
			case SL3_SERIAL:
			case SL3_WINBONDMEMORY:
			case SL3_WINBONDMEMORY_SERIAL:
			case SL3_WB_RADIOMETER:
				switchRTToCustomerMode();
				break;
			// Any other firmware type keeps its current mode and still counts as shipped
			// successfully.
			default:
				break;
			}
						
			setIsWritingParameters(false);
		}
		catch(Throwable e) {
			LOG.error(e.getMessage(), e);
			setIsWritingParameters(false);
			showError("Prepare for shipment error", e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the period in milliseconds at which the instrument streams in the current sampling
	 * mode, for the baud-rate check in verifyParameters. In REGIMES mode it is the smallest regime
	 * period, capped at 1000. Regimes of 250 and 2000 give 250, regimes of 2000 and 4000 give
	 * 1000, and an empty regime list gives 1000.
	 */
	private long getStreamingSampleRate() {
		switch(getSamplingMode()) {
			case CONTINUOUS:
			case BURST:
			case WAVE:
				return getLoggingSamplingPeriod();
			case AVERAGE:
			case TIDE:
				return getBurstingInterval();
			case REGIMES:
				long minPeriod = 1000;
				for(RegimeConfiguration regime : getRegimesInformation().getRegimes()) {
					minPeriod = Math.min(minPeriod, regime.getSamplingPeriod());
				}
				return minPeriod;
			case DDSAMPLING:
				return getDirectionalSamplingInformation().getFastPeriod();
			default:
				return 1000;
		}
	}
	
	@Override
	public boolean isCurrentlyStreaming() { 
		if (hardwareModel.isStreamingEnabled() && uiModel.isStreamingEnabled()) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void updateShippingDescription() throws Exception {
		L2Description description = getDescription();
		
		description.setHasPrompt(true);
		description.setHasConfirmation(true);
		
		description.setSamplingMode(SamplingMode.CONTINUOUS);
		// With fast continuous support, the period comes from the last entry of the
		// supported-rates array, which must not be empty. Otherwise the model's minimum sampling
		// period is used.
		if(description.hasFastContinuous()) {
			description.setLoggingSamplingPeriod(description.getSupportedSamplingRates()[description.getSupportedSamplingRates().length-1].getPeriod());
		} else {
			description.setLoggingSamplingPeriod(getMinimumSamplingPeriod());
		}
		description.setIsRS232StreamingEnabled(true);
		description.setIsUSBStreamingEnabled(false);
		description.setNewDataFormat(L2DataFormat.NONE);
		description.setOutputFormat(L2OutputFormat.CALTEXT06);
		
		configureChannelVisibility(description);
	}

	private void configureChannelVisibility(L2Description description) {
		// Builds a Product from the serial-number part number. If the part number is not a valid
		// product, every channel keeps its current visibility. Otherwise each channel's status
		// visibility is set from its module's hardware version, its type key and the firmware
		// version.
		Product product = new Product(description.getSFDescription().getPartNumber());
		if(!product.isValid()) {
			return;
		}
		
		Arrays.asList(description.getChannels()).stream().forEach(c->c.setStatusVisible(product.isChannelVisible(description.getModuleHardwareVersion(c.getAddress()), c.getTypeKey(), description.getFirmwareVersion())));
	}

	@Override
	public void verifyParameters() throws RBRErrorException {
	    
        // These defaults hold when no tide, wave, burst or averaging mode is enabled, and also
        // when a sub-second period matches no known rate.
        long burstDuration = 0;
        long maxBurstDuration = 1000;
        
        if (isTidesEnabled() || isWavesEnabled() || isBurstingEnabled() || isAveragingEnabled()) {
            int samplingPeriod = (int) getLoggingSamplingPeriod();
            
            if (samplingPeriod < 1000) {
                // A sub-second period counts only if SubSecondPeriod returns a rate with exactly
                // that period. Burst duration is then rounded up to a whole second: 250 ms × 10
                // samples gives 2500, which becomes 3000. The maximum is 65535 samples at the
                // rate's samples per second, so 4 per second gives 16,383,750 ms.
                SubSecondPeriod period = SubSecondPeriod.getRate(samplingPeriod);
                
                if (period.getPeriod() == samplingPeriod) {
                    burstDuration = period.getPeriod() * getBurstingCount();
                    burstDuration = (burstDuration % 1000 == 0) ? burstDuration : ((burstDuration / 1000) + 1) * 1000;
                    maxBurstDuration = 65535 * 1000 / period.getSamplesPerSecond();
                }
            } else { 
                // For periods of a second or more the burst duration is count × period, for
                // example 30 × 2000 = 60000 ms. The maximum is 65535 periods, computed in long.
                burstDuration = getBurstingCount() * (int) getLoggingSamplingPeriod();
                maxBurstDuration = 65535L * getLoggingSamplingPeriod();
            }
        }   
        
        if (isWritingParameters()) {
            parameterCheckText = "Writing settings to instrument....";
            parameterCheckValue = ParameterCheck.WARNING;
        } else if (getLoggingSamplingPeriod() > Duration.ofDays(1).toMillis()) {
            parameterCheckText = SAMPLING_PERIOD_TOO_LARGE;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() < getMinimumSamplingPeriod() && getLoggingSamplingPeriod() >= 1000) {
            parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getLoggingSamplingPeriod() <= 0) {
            parameterCheckText = String.format(Locale.ENGLISH, MIN_SAMPLING_PERIOD, getMinimumSamplingPeriod() / 1000);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getTime() > getLoggingEndTime()
        		&& !getThresholdingInformation().isEnabled()
        		&& !getRegimesInformation().isEnabled()) {
            parameterCheckText = CURRENT_AFTER_END;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && getBurstingInterval() == 0) {
            parameterCheckText = TIDAL_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) && getBurstingCount() > 65535) {
            long duration = maxBurstDuration;
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
            && getLoggingSamplingPeriod() >= 1000
            && burstDuration < 2L * getLoggingSamplingPeriod()) {
            long duration = 2L * getLoggingSamplingPeriod();
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, TIDE_DURATION_LESS_THAN_AVG_PERIOD, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
            && getLoggingSamplingPeriod() >= 1000
            && burstDuration % getLoggingSamplingPeriod() != 0L) {
            // The suggested duration is the next multiple of the sampling period above the burst
            // duration.
            long duration = getLoggingSamplingPeriod() * ((burstDuration / getLoggingSamplingPeriod()) + 1L);
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE)
                && getBurstingInterval() <= burstDuration) {
            long duration = burstDuration + 1000;
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.TIDE) 
            && burstDuration == 0L) {
            parameterCheckText = String.format(Locale.ENGLISH, TIDE_DURATION_LESS_THAN_AVG_PERIOD, 0, 0, 1);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getBurstingInterval() == 0L) {
            parameterCheckText = AVERAGE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE) && getBurstingCount() > 65535) {
            long duration = maxBurstDuration;
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, MAX_AVG_DURATION, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
            && getLoggingSamplingPeriod() >= 1000
            && burstDuration < 2L * getLoggingSamplingPeriod()) {
            long duration = 2L * getLoggingSamplingPeriod();
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_LESS_THAN_AVG_PERIOD, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
            && getLoggingSamplingPeriod() >= 1000
            && burstDuration % getLoggingSamplingPeriod() != 0L) {
            long duration = getLoggingSamplingPeriod() * ((burstDuration / getLoggingSamplingPeriod()) + 1L);
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && getBurstingInterval() <= burstDuration) {
            long duration = burstDuration + 1000;
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, AVG_SAMPLING_SHORTER_THAN_AVG_DURATION, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.AVERAGE)
                && burstDuration == 0L) {
            parameterCheckText = String.format(Locale.ENGLISH, AVG_DURATION_LESS_THAN_AVG_PERIOD, 0, 0, 1);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingInterval() == 0L) {
            parameterCheckText = WAVE_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE) && getBurstingCount() > 65535) {
            parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
            && burstDuration < 1000L
            && getLoggingSamplingPeriod() < 1000L) {
            parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SHORTER_THAN_BST_DURATION, 0, 0, 1);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
            && getBurstingInterval() <= burstDuration) {
            long duration = burstDuration + 1000L;
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SHORTER_THAN_BST_DURATION, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.WAVE)
                && getLoggingSamplingPeriod() < getMinimumSamplingPeriod() 
                && getLoggingSamplingPeriod() >= 1000) {
            long duration = getMinimumSamplingPeriod() + 1000;            
            long hours = duration / (3600 * 1000);
            long minutes = (duration % (3600 * 1000)) / (60 * 1000);
            long seconds = (duration % (60 * 1000)) / 1000;
            parameterCheckText = String.format(Locale.ENGLISH, BST_SHORTER_THAN_MIN_SAMPLING_DURATION, hours, minutes, seconds);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingInterval() == 0L) {
            parameterCheckText = BURST_MEASUREMENT_PERIOD_IS_ZERO;
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST) && getBurstingCount() > 65535) {
            parameterCheckText = String.format(Locale.ENGLISH, MAX_BST_COUNT, 65535);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getSamplingMode().equals(SamplingMode.BURST)
            && burstDuration < 1000
            && getBurstingInterval() < 1000) {
            parameterCheckText = String.format(Locale.ENGLISH, INTERVAL_SHORTER_THAN_BST_DURATION, 0, 0, 1);
            parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else if (getStreamingSampleRate() < getMinimumSamplingSpeedForBaud()) {
        	 parameterCheckText = String.format(Locale.ENGLISH, SAMPLING_SPEED_TOO_FAST_FOR_BAUD, SamplingUtils.getPeriodDisplayTextWithAppropriateUnits(getMinimumSamplingSpeedForBaud()));
             parameterCheckValue = ParameterCheck.FORBIDDEN;
        } else {
            parameterCheckText = VALID;
            parameterCheckValue = ParameterCheck.OKAY;
        }
    }
	
	@Override
	public boolean supportsFirmwareUpgradeOverSerial() {
		switch(getFirmwareType()) {
		case SENSOR_ODO:
		case SENSOR_ALTI:
			return true;
		}
		return false;
	}

	/**
	 * Delegates straight to the current firmware type's isCodaTODO.
	 */
	public boolean isCodaTODO() {
		return getFirmwareType().isCodaTODO();
	}
}
