/*
 * Chooses a header format from the first byte of downloaded memory and answers header queries
 * through it. The constructor reads that byte as an unsigned type and builds the matching format
 * parser; only type 1 is accepted, and empty memory or any other type throws. Nearly every method
 * forwards to that parser. getSamplingMode combines several of its flags into one mode, and the
 * simulation-related methods return fixed values.
 */
package com.jalrivio.ruskin.data.solo2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.header.IL2HeaderFormat;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

public class Solo2HeaderParser implements IHeaderParser {
    
    /**
     * type holds the unsigned first byte; headerParser is the format parser it selected, set once
     * in the constructor.
     */
    private int type = 0;
    private IL2HeaderFormat headerParser;
    public Solo2HeaderParser(byte[] memory)  {

        // The type byte is needed before any format can be chosen, so empty memory is rejected
        // with an exception rather than with a parser that reports invalid.
        if (memory.length < 1){
            throw new IllegalArgumentException("Ruskin cannot determine the type of parser to use without valid data.  The data buffer provided is empty.");
        }
        
        // Solo2HeaderFormat1 reads the same first byte again as its metadata section type, which
        // is also 1.
        type = parseType(memory[0]).intValue();  

        switch(type){
            case 1:
                // Construction succeeding does not mean the header is usable; the format parser
                // records most failures in isValid.
                headerParser = new Solo2HeaderFormat1(memory);
                break;

            default:
                throw new IllegalArgumentException("Ruskin could not determine a header type based on the provided data.  "
                                                 + "Either the data is not from an instrument download, or it could be "
                                                 + "mobile formatted data and missing the required headers to reconstruct "
                                                 + "an RSK file.");
        }
    }

    /**
     * The boxed return types here receive the format parser's primitive values by autoboxing.
     */
    @Override
    public Double getBurstingAltitude() {
        return headerParser.getBurstingAltitude();
    }

    @Override
    public Integer getBurstingCount() {
        return headerParser.getBurstingCount();
    }

    @Override
    public Integer getBurstingInterval() {
        return headerParser.getBurstingInterval();
    }

    @Override
    public L2RuskinChannel[] getChannels()  {
        return headerParser.getChannels();
    }

    public L2RuskinChannel[] getDerivedChannels(){
        return headerParser.getDerivedChannels();
    }
    @Override
    public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
        return headerParser.getDirectionalSamplingInformation();
    }

    @Override
    public long getEndTime() {
        return headerParser.getEndTime();
    }

    public Integer getFetchPowerOffDelay() {
        return headerParser.getFetchPowerOffDelay();
    }

    @Override
    public FirmwareType getFirmwareType() {
        return headerParser.getFirmwareType();
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        // Forwards to the format parser, which takes the firmware version from the deployment
        // section.
        return headerParser.getFirmwareVersion();
    }

    /**
     * Returns null, and isValid returns false, when there is no format parser.
     */
    @Override
    public Integer getHeaderLength() {
        return headerParser == null ? null : headerParser.getHeaderLength();
    }

    @Override
    public int getHeaderType(){
        return type;
    }


    /**
     * Reads the version from the format parser's metadata section, unboxed to a primitive double.
     */
    @Override
    public double getHeaderVersion(){
        return headerParser.getVersion();
    }

    @Override
    public long getLoggerTime() {
        return headerParser.getLoggerTime();
    }

    public L2RuskinChannel[] getMeasuredChannels()  {
        return headerParser.getMeasuredChannels();
    }

    /**
     * The format parser derives the model string from the count of visible measured channels
     * rather than reading it from the header bytes.
     */
    @Override
    public String getModel() {
        return headerParser.getModel();      
    }

    @Override
    public L2Parameters getParameters() {
        return headerParser.getParameters();
    }

    @Override
    public ParosCalibration[] getParosCalibrations()  {
        return headerParser.getParosCalibrations();
    }

    @Override
    public RegimesSamplingSchedule getRegimesInformation() {
        return headerParser.getRegimesInformation();
    }
    
    /**
     * Checks modes in a fixed priority: waves, tides, bursting, averaging, enabled regimes,
     * directional sampling, then continuous as the default. The first match wins, so a header with
     * both waves and bursting enabled reports WAVE, and one with none of these set reports
     * CONTINUOUS. Regime and directional information is null-checked before its flag is read.
     */
    @Override
    public SamplingMode getSamplingMode(){
        if(isWavesEnabled()){
            return SamplingMode.WAVE;
        }
        if(isTidesEnabled()){
            return SamplingMode.TIDE;
        }
        if(isBurstingEnabled()){
            return SamplingMode.BURST;
        }
        if(isAveragingEnabled()){
            return SamplingMode.AVERAGE;
        }
        if((getRegimesInformation() != null ) && (getRegimesInformation().isEnabled())){
            return SamplingMode.REGIMES;
        }
        if((getDirectionalSamplingInformation()!=null) && (getDirectionalSamplingInformation().hasDirectionalSampling())){
            return SamplingMode.DDSAMPLING;
        }
        return SamplingMode.CONTINUOUS;
    }

    @Override
    public Integer getSamplingPeriod() {
        return headerParser.getSamplingPeriod();
    }

    @Override
    public Integer getSerial() {
        return headerParser.getSerial();
    }

    @Override
    public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
        return headerParser.getSerialAuxiliarySettings();
    }

    @Override
    public L2SerialMode getSerialMode() {
        return headerParser.getSerialMode();
    }

    /**
     * Returns 0 here without asking the format parser; isSimulationModeEnabled likewise always
     * returns false.
     */
    @Override
    public Integer getSimulatedSamplingPeriod() {
        return 0;
    }

    @Override
    public long getStartTime() {
        return headerParser.getStartTime();
    }

    @Override
    public L2ThresholdingInformation getThresholdingInformation() {
        return headerParser.getThresholdingInformation();
    }

    @Override
    public L2TwistActivationInformation getTwistActivationInformation() {
        return headerParser.getTwistActivationInformation();
    }


    /**
     * Same value as getHeaderType, boxed.
     */
    public Integer getType() {
        return type;
    }


    @Override
    public boolean isAveragingEnabled(){
        return headerParser.isAveragingEnabled();
    }

    @Override
    public boolean isBurstingEnabled() {
        return headerParser.isBurstingEnabled();
    }

    @Override
    public boolean isCastDetectionEnabled() {
        return headerParser.isCastDetectionEnabled();
    }

    @Override
    public boolean isConfirmationEnabled(){
        return headerParser.isConfirmationEnabled();
    }

    @Override
    public boolean isDeveloperVersion() {
        return headerParser.isDeveloperVersion();
    }

    @Override
    public boolean isPromptEnabled() {
        return headerParser.isPromptEnabled();
    }

    @Override
    public boolean isSensorPowerAlwaysOn() {
        return headerParser.isSensorPowerAlwaysOn();
    }

    @Override
    public boolean isSerialStreamEnabled() {
        return headerParser.isSerialStreamEnabled();

    }

    @Override
    public boolean isSimulationModeEnabled() {
        return false;
    }

    @Override
    public boolean isTidesEnabled() {
        return headerParser.isTidesEnabled();
    }

    @Override
    public boolean isUSBStreamEnabled() {
        return headerParser.isUSBStreamEnabled();

    }

    /**
     * False when no format parser exists; otherwise the format parser's own verdict from parsing.
     */
    @Override
    public boolean isValid() {
        return headerParser == null ? false : headerParser.isValid();
    }

    @Override
    public boolean isWavesEnabled() {
        return headerParser.isWavesEnabled();  
    }
 

    /**
     * Masks the byte to 0–255 so type values of 128 and above stay positive; the constructor
     * narrows the Long back to int.
     */
    private Long parseType(byte type) {
        return ((long) type & 0x000000FF);
    }
}
