/*
 * Writes a usage record of an instrument to the instrument log when it is downloaded or enabled.
 * Each public entry point logs a start banner, then one multi-line block per section in a fixed
 * order, then an end banner; only a download adds the file block. Every section builds a pattern
 * with "%n" tokens in a StringBuilder and sends it through String.format as a single log entry. An
 * RBRInstrumentException from any section stops the remaining sections and the end banner, and a
 * short error goes to the class log instead.
 */
package com.jalrivio.ruskin.ui.instrument.util;

import com.jalrivio.ruskin.common.Log4JLogger;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Log messages for sending to INSTRUMENT_LOGGER
 *
 */
public class InstrumentUsageLogger
{    
    
    private static final Logger LOG = Logger.getLogger(InstrumentUsageLogger.class); // For this class in isolation
    private static final Logger INSTRUMENT_LOGGER = Log4JLogger.getInstrumentLogger(); // For instrument usage records
    /**
     * Appended as an object, so it adds one tab character that indents each field under its
     * section header.
     */
    private static final Character TAB = '\t';
    
    /**
     * Runs the same sequence as onEnable with the file block added last, just before the end
     * banner; the filename is passed as a format argument, so a null name prints as "null".
     */
    public static void onDownload(ClientL2Model instrument, String filename) {
        try {
            INSTRUMENT_LOGGER.info("^^^^^^^^^^^^^^^^  DOWNLOADING INSTRUMENT   ^^^^^^^^^^^^^^^^^^");

            logRuskinVersion();
            logInstrumentInformation(instrument); 
            logGateInformation(instrument);
            logSamplingInformation(instrument);
            logUVAntifoulingInformation(instrument);
            logInstrumentMemoryUsage(instrument);
            logInstrumentPowerDetails(instrument);
            logInstrumentConnectionDetails(instrument);
            logFileDetails(filename);
            INSTRUMENT_LOGGER.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^");

        } catch (RBRInstrumentException e) {
            // Only the instrument exception is caught; blocks already written stay in the
            // instrument log, so such a record ends without its end banner, and other exceptions
            // propagate to the caller.
            LOG.error("Failed to log instrument details: " + e.getMessage());
        }
    }
    
    /**
     * Writes the same sections as a download except the file block.
     */
    public static void onEnable(ClientL2Model instrument) {
        try {
            INSTRUMENT_LOGGER.info("^^^^^^^^^^^^^^^^  STARTING INSTRUMENT   ^^^^^^^^^^^^^^^^^^");

            logRuskinVersion();
            logInstrumentInformation(instrument); 
            logGateInformation(instrument);
            logSamplingInformation(instrument);
            logUVAntifoulingInformation(instrument);
            logInstrumentMemoryUsage(instrument);
            logInstrumentPowerDetails(instrument);
            logInstrumentConnectionDetails(instrument);
            INSTRUMENT_LOGGER.info("^^^^^^^^^^^^^^^  END OF LOGGER INFORMATION ^^^^^^^^^^^^^^^");

        } catch (RBRInstrumentException e) {
            LOG.error("Failed to log instrument details: " + e.getMessage());
        }
    }
    
    /**
     * Shared formatter, so the instrument clock, host clock and schedule start and end all appear
     * in one layout.
     */
    private static String formatTime(final long instant) {
        return TimeUtils.formatInstantForLogger2(instant);
    }
    
    private static void logFileDetails(String filename){
        StringBuilder builder = new StringBuilder();
        // "%n" is a format token, not text: every block is passed through String.format so it
        // becomes the platform line separator. A '%' in any value appended to the pattern would
        // be read as a format token too.
        builder.append(" -- FILE -- ").append("%n");
        builder.append(TAB).append("Path: ").append("%s");
        // "%n" expands here; the path is passed as an argument rather than appended into the
        // pattern itself.
        INSTRUMENT_LOGGER.info(String.format(builder.toString(), filename));
    }
    
    private static void logGateInformation(ClientL2Model instrument){
        StringBuilder builder = new StringBuilder();
        builder.append(" -- GATE -- ").append("%n");
        L2ThresholdingInformation thresholdingInformation = instrument.getThresholdingInformation();
        // Thresholding is tested first, so when it and twist activation are both enabled only
        // thresholding is reported; with neither, the NONE condition name is written.
        if (thresholdingInformation.isEnabled()){
            builder.append(GateCondition.THRESHOLDING.getName()).append("%n");
            builder.append(TAB).append("Threshold channel: ").append(thresholdingInformation.getChannelIndex()).append("%n");
            builder.append(TAB).append("Threshold interval: ").append(thresholdingInformation.getInterval()).append("%n");
            // Locale.ENGLISH keeps a dot as the decimal mark; the value gets four decimals and a
            // minimum width of two, so 3.5 prints as 3.5000.
            builder.append(TAB).append("Threshold value: ").append(String.format(Locale.ENGLISH, "%2.04f", thresholdingInformation.getValue()));
        } else if (instrument.getTwistActivationInformation().isEnabled()){
              builder.append(GateCondition.TWIST_ACTIVATION.getName());
        } else {
              builder.append(GateCondition.NONE.getName());
        }
        // String.format has no arguments here; it only turns the "%n" tokens into line breaks.
        INSTRUMENT_LOGGER.info(String.format(builder.toString()));
    }
    
    private static void logInstrumentConnectionDetails(ClientL2Model instrument){
        StringBuilder builder = new StringBuilder();
        builder.append(" -- LINK -- ").append("%n");
        builder.append(TAB).append("Type: ").append(instrument.getLink()).append("%n");
        // The baud rate is only added for a serial link, so other link types log just their type.
        if (instrument.getLink().equals(Link.SERIAL)){
            builder.append(TAB).append("Baud: ").append(instrument.getSerialConnectionSpeed());

        }
        INSTRUMENT_LOGGER.info(String.format(builder.toString()));
    }
    
    private static void logInstrumentInformation(ClientL2Model instrument) throws RBRInstrumentException{
        StringBuilder builder = new StringBuilder();
        builder.append(" -- LOGGER -- ").append("%n");
        builder.append(TAB).append("Model: ").append(instrument.getModel()).append("%n");
        builder.append(TAB).append("Serial: ").append(instrument.getSerialID()).append("%n");
        builder.append(TAB).append("Version: ").append(instrument.getFirmwareVersion()).append("%n");
        // The instrument clock and the host clock go through the same formatter one after the
        // other, so any difference between them is visible in the record.
        builder.append(TAB).append("Clock: ").append(formatTime(instrument.getTime())).append("%n");
        builder.append(TAB).append("Host: ").append(formatTime( System.currentTimeMillis() )).append("%n");
        builder.append(TAB).append("State: ").append(instrument.getInstrumentState().getEnglishMessage());
        INSTRUMENT_LOGGER.info(String.format(builder.toString()));
    }
    
    /**
     * Declares the instrument exception, which onDownload and onEnable catch; a failure here also
     * skips the power, link and file blocks that follow it.
     */
    private static void logInstrumentMemoryUsage(ClientL2Model instrument) throws RBRInstrumentException{
        StringBuilder builder = new StringBuilder();
        builder.append(" -- MEMORY -- ").append("%n");
        builder.append(TAB).append("Used: ").append(instrument.getMemoryUsed()).append("%n");
        builder.append(TAB).append("Estimate: ").append(instrument.getScheduleMemoryEstimate());
        INSTRUMENT_LOGGER.info(String.format(builder.toString()));
    }
    
    private static void logInstrumentPowerDetails(ClientL2Model instrument){
        StringBuilder builder = new StringBuilder();
        builder.append(" -- POWER -- ").append("%n");
        // A literal "V" is appended after each raw voltage reading; the battery estimate gets no
        // unit.
        builder.append(TAB).append("Internal: ").append(instrument.getInternalPower()).append("V").append("%n");
        builder.append(TAB).append("External: ").append(instrument.getExternalPower()).append("V").append("%n");
        builder.append(TAB).append("Estimate: ").append(instrument.getScheduleBatteryEstimate());
        INSTRUMENT_LOGGER.info(String.format(builder.toString()));
    }
    
    private static void logRuskinVersion(){
        StringBuilder builder = new StringBuilder();
        builder.append("RUSKIN:").append("%n");
        // System.getProperty returns null when the property is unset, and StringBuilder then
        // appends the text "null".
        builder.append(TAB).append("VERSION: ").append(System.getProperty("Ruskin.fullversion"));
        INSTRUMENT_LOGGER.info(String.format(builder.toString()));
    }
    
    private static void logSamplingInformation(ClientL2Model instrument){
        StringBuilder builder = new StringBuilder();
        builder.append(" -- SCHEDULE -- ").append("%n");
        builder.append(TAB).append("Start: ").append(formatTime(instrument.getLoggingStartTime())).append("%n");
        builder.append(TAB).append("End: ").append(formatTime(instrument.getLoggingEndTime())).append("%n");
        builder.append(TAB).append("Mode: ").append(instrument.getSamplingMode().name()).append("%n");
        // The mode decides which fields follow: CONTINUOUS adds only the period, the four
        // burst-style modes add period, burst count and burst interval, REGIMES adds three lines
        // per regime, and any other mode leaves just start, end and mode.
        switch (instrument.getSamplingMode()) {
            case CONTINUOUS:
                builder.append(TAB).append("Period: ").append(instrument.getLoggingSamplingPeriod());
                break;
            case AVERAGE:
            case BURST:
            case TIDE:
            case WAVE:
                builder.append(TAB).append("Period: ").append(instrument.getLoggingSamplingPeriod()).append("%n"); 
                builder.append(TAB).append("Bst Count: ").append(instrument.getBurstingCount()).append("%n");
                builder.append(TAB).append("Bst Intvl: ").append(instrument.getBurstingInterval());
                break;
	case REGIMES:
		// Each regime contributes its period, boundary and bin size, each line labelled with the
		// regime index; an empty regime list adds nothing after the mode line.
		for (RegimeConfiguration regime : instrument.getRegimesInformation().getRegimes())
		{
			builder.append(TAB).append("Regime ").append(regime.getIndex()).append(" Period: ")
					.append(regime.getSamplingPeriod()).append("%n");
			builder.append(TAB).append("Regime ").append(regime.getIndex())
					.append(" Boundary: ").append(regime.getBoundary()).append("%n");
			builder.append(TAB).append("Regime ").append(regime.getIndex()).append(" Bin Size: ")
					.append(regime.getBinSize());
		}
		break;
	default:
            break;
        }
        INSTRUMENT_LOGGER.info(String.format(builder.toString()));
    }
    
    private static void logUVAntifoulingInformation(ClientL2Model instrument){
       // Instruments without the module get no block at all, so getUVAntifoulingParameters is only
       // called once the module is reported available.
       if (!instrument.isUVAntifoulingModuleAvailable()) return;
      
       StringBuilder builder = new StringBuilder();
       builder.append("-- UV ANTIFOULING -- ").append("%n");
       ModuleUVAntifouling uvParameters = instrument.getUVAntifoulingParameters();
       builder.append(TAB).append("Scheduled: ").append(uvParameters.isScheduled()).append("%n");
       builder.append(TAB).append("Duration: ").append(uvParameters.getDuration()).append("%n");
       builder.append(TAB).append("Interval: ").append(uvParameters.getInterval()).append("%n");
       // The operating time goes through the valve-duration formatter, while duration and interval
       // are appended raw.
       builder.append(TAB).append("Operating time: ").append(TimeUtils.formatTimeForValveDuration(uvParameters.getOperatingTime()));
       INSTRUMENT_LOGGER.info(String.format(builder.toString()));
    }
    
    /**
     * Private so the class cannot be instantiated; every entry point is static.
     */
    private InstrumentUsageLogger()
    {
    }
}
