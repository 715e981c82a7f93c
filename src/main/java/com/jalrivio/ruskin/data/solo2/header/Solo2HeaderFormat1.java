/*
 * Parses a header made of typed, length-prefixed sections from raw logger memory and answers
 * header queries from those sections. The constructor reads the metadata section at the start. It
 * then walks the remaining sections by type and length, storing one parser per section kind, until
 * it reaches the header length that metadata gave or a section fails. Most getters delegate to the
 * deployment or channel parser, a few return fixed values, and isValid reports whether the walk
 * succeeded. The getters assume that the section they read was present in memory.
 */
package com.jalrivio.ruskin.data.solo2.header;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.header.IL2HeaderFormat;
import com.jalrivio.ruskin.data.logger2.header.L2HeaderChannelParser;
import com.jalrivio.ruskin.data.logger2.header.L2HeaderMetadataParser;
import com.jalrivio.ruskin.data.logger2.header.Solo2HeaderDeploymentParser_1v008;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class Solo2HeaderFormat1 implements IL2HeaderFormat {
 
    private final static Logger LOG = Logger.getLogger(Solo2HeaderFormat1.class);
  
    /**
     * Section type codes, read from the first byte of each section.
     */
    public static final int METADATA_TYPE = 1;
    public static final int DEPLOYMENT_TYPE = 2;
    public static final int CHANNEL_TYPE = 3;
 
    private L2HeaderMetadataParser metadata;
    private Solo2HeaderDeploymentParser_1v008 deployment;
    private L2HeaderChannelParser channel;

    
    /**
     * headerLength and headerVersion come from the metadata section; offset is where the next
     * section starts in memory during the constructor's walk.
     */
    private int headerLength = 0;
    private Double headerVersion = null;
    private boolean isValidHeader = true;
    private int offset = 0;
    
    
    public Solo2HeaderFormat1(byte[] memory){

        // parseMetadataSection runs first, so headerLength is already set when the length check
        // reads it; memory shorter than the declared header is rejected outright.
        if (parseMetadataSection(memory) && memory.length >= headerLength){

            try{
                // Stopping before headerLength - 2 keeps the type byte and both length bytes of
                // the next section within the header.
                while(offset < (headerLength -2) && isValidHeader){

                    int sectionType = parseSectionType(memory[offset]);
                    // Every section starts with a type byte and a two-byte little-endian length.
                    // That length spans the whole section including those three bytes, since the
                    // copy below starts at offset and offset then advances by that length.
                    int sectionLength = parseSectionLength(new byte[]{memory[offset +1], memory[offset +2]});
                    if (sectionLength + offset > memory.length){
                        isValidHeader = false;
                        return;
                    }

                    byte[] section = new byte[sectionLength];
                    for (int i = 0; i < section.length; i++){
                        section[i] = memory[offset + i];
                    }

                    switch(sectionType){

                        // A second metadata section marks the header invalid; the loop then ends
                        // on its validity test.
                        case METADATA_TYPE:{
                            LOG.error("Mutliple metadata sections found!!!");
                            isValidHeader = false;
                            break;
                        }

                        case DEPLOYMENT_TYPE:{
                            deployment = new Solo2HeaderDeploymentParser_1v008(section,
                                                                               headerVersion);
                            isValidHeader = deployment.isValid();
                            break;
                        }

                        // The channel parser takes the firmware version from the deployment
                        // parser, so a deployment section has to come earlier. If it does not, the
                        // call on the null field throws and the catch below marks the header
                        // invalid.
                        case CHANNEL_TYPE:{
                            channel = new L2HeaderChannelParser(section, 
                                                                headerVersion, 
                                                                deployment.getFirmwareVersion());
                            isValidHeader = channel.isValid();
                            break;
                        }

                        // Type 255 with a zero length ends the walk as invalid; with a nonzero
                        // length the section is skipped.
                        case 255:
                            if (sectionLength == 0){
                                isValidHeader = false;
                                return;
                            }
                            break;

                        // An unknown type stops the walk at once without changing isValidHeader.
                        default:
                            return;
                    }
                    offset += sectionLength;                        
                }
            }catch (Exception e){
                // An exception from a section parser, or from reading a channel section before any
                // deployment section, leaves the header invalid; only its message is logged.
                isValidHeader = false;
                LOG.error(e.getMessage());                
            }
        }else{
            isValidHeader = false;
        }
    }
    /**
     * These getters read the deployment parser, which is set only when a deployment section was
     * parsed.
     */
    @Override
    public double getBurstingAltitude() {
        return deployment.getBurstingAltitude();
    }

    @Override
    public int getBurstingCount() {
        return deployment.getBurstingCount();
    }

    @Override
    public int getBurstingInterval() {
        return deployment.getBurstingInterval();
    }

    @Override
    public L2RuskinChannel[] getChannels() {
        return channel.getChannels();
    }
    @Override
    public L2RuskinChannel[] getDerivedChannels(){
        return channel.getDerivedChannels();
    }
    /**
     * This format reports no directional sampling, serial auxiliary settings, simulated period,
     * cast detection or simulation mode; those methods return fixed off values.
     */
    @Override
    public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
        return new DirectionalSamplingSchedule(false);
    }

    @Override
    public long getEndTime() {
        return deployment.getEndTime();
    }

    @Override
    public int getFetchPowerOffDelay() {
        return deployment.getFetchPowerOffDelay();
    }

    @Override
    public FirmwareType getFirmwareType() {
        return deployment.getFirmwareType();
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        return deployment.getFirmwareVersion();
    }

    /**
     * Returns the same value the constructor stored in headerLength.
     */
    @Override
    public int getHeaderLength() {
        return metadata.getHeaderLength();
    }

    @Override
    public long getLoggerTime() {
        return deployment.getLoggerTime();
    }

    @Override
    public L2RuskinChannel[] getMeasuredChannels() {
        return channel.getMeasuredChannels();
    }

    /**
     * Two visible measured channels give the RBR duet model string, and any other count, including
     * zero, gives the solo one. For example, a logger with two measured channels, one of them
     * concealed, reports as a solo.
     */
    @Override
    public String getModel() {
        switch(getVisibleMeasuredChannelCount()){
            case 2:
                return "RBR" + Model.RBRDUET.getSearchString();

            case 1:
            default:
                return "RBR" + Model.RBRSOLO.getSearchString();
        }        
    }

    @Override
    public L2Parameters getParameters() {
        return  deployment.getParameters();
    }

    @Override
    public ParosCalibration[] getParosCalibrations() {
        return channel.getParosCalibrations();
    }

    /**
     * Paros factory and user settings come from the channel parser.
     */
    public L2FactoryParosModuleInformation[] getParosFactorySettings() {
        return channel.getParosFactorySettings();
    }

    public L2ParosUserSettings[] getParosSettings() {
        return channel.getParosSettings();
    }

    @Override
    public RegimesSamplingSchedule getRegimesInformation() {
        return deployment.getRegimesInformation();
    }

    @Override
    public int getSamplingPeriod() {
        return deployment.getSamplingPeriod();
    }

    @Override
    public int getSerial() {
        return deployment.getSerial();
    }
    @Override
    public StreamSerialAuxilarySettings getSerialAuxiliarySettings() {
        return new StreamSerialAuxilarySettings(false);
    }

    @Override
    public L2SerialMode getSerialMode() {
        return deployment.getSerialMode();
    }

    @Override
    public int getSimulatedSamplingPeriod() {
        return 0;
    }

    @Override
    public long getStartTime() {
        return deployment.getStartTime();
    }

    @Override
    public L2ThresholdingInformation getThresholdingInformation() {
        return deployment.getThresholdingInformation();
    }

    @Override
    public L2TwistActivationInformation getTwistActivationInformation() {
        return this.deployment.getTwistActivationInformation();
    }
    
    /**
     * Unboxes the version read from the metadata section.
     */
    @Override
    public double getVersion(){
        return headerVersion;
    }

    /**
     * Counts channels that are measured and not status-concealed; used only by getModel.
     */
    private int getVisibleMeasuredChannelCount(){
        return (int) Arrays.asList(getChannels())
                           .stream()
                           .filter(c -> c.isMeasured() && !c.isStatusConcealed())
                           .count();
    }
    
    @Override
    public boolean isAveragingEnabled() {
        return deployment.isAveragingEnabled();
    }

    @Override
    public boolean isBurstingEnabled() {
        return deployment.isBurstingEnabled();
    }

    @Override
    public boolean isCastDetectionEnabled() {
        return false;
    }

    @Override
    public boolean isConfirmationEnabled(){
        return deployment.isConfirmationEnabled();
    }

    @Override
    public boolean isDeveloperVersion() {
        return deployment.isDeveloperVersion();
    }

    @Override
    public boolean isPromptEnabled() {
        return deployment.isPromptEnabled();
    }

    @Override
    public boolean isSensorPowerAlwaysOn() {
        return deployment.isSensorPowerAlwaysOn();
    }

    @Override
    public boolean isSerialStreamEnabled() {
        return deployment.isSerialStreamEnabled();
    }

    @Override
    public boolean isSimulationModeEnabled() {
        return false;
    }

    @Override
    public boolean isTidesEnabled() {
        return deployment.isTidesEnabled();
    }

    @Override
    public boolean isUSBStreamEnabled() {
        return deployment.isUSBStreamEnabled();
    }

    @Override
    public boolean isValid() {
        return isValidHeader;
    }

    @Override
    public boolean isWavesEnabled() {
        return deployment.isWavesEnabled();
    }

    /**
     * Requires type 1 at byte 0 and a section length no greater than the memory, and memory must
     * hold at least three bytes. On success it fills metadata, headerLength and headerVersion,
     * sets offset just past this section, and returns the metadata parser's own validity.
     */
    private boolean parseMetadataSection(byte[] memory) {

        int sectionType = parseSectionType(memory[0]);
        if (sectionType != METADATA_TYPE){
            isValidHeader = false;
            return false;
        }

        int sectionLength = parseSectionLength(new byte[]{memory[1], memory[2]});
        if (sectionLength > memory.length){
            isValidHeader = false;
            return false;
        }

        byte[] section = new byte[sectionLength];
        for (int i = 0; i < section.length; i++){
            section[i] = memory[i];
        }
        metadata = new L2HeaderMetadataParser(section);
        isValidHeader = metadata.isValid();
        headerLength = metadata.getHeaderLength();
        headerVersion = metadata.getHeaderVersion();
        offset = sectionLength;

        return isValidHeader;
    }

    /**
     * Reads two bytes as an unsigned little-endian 16-bit value: byte 0 is the low byte and byte 1
     * the high byte, each masked to drop sign extension. So {0x10, 0x02} gives 0x0210 = 528, and
     * lengths range from 0 to 65535.
     */
    private int parseSectionLength(byte[] length) {
        int value = (length[1] & 0x000000FF) << 8;
        value += length[0] & 0x000000FF;
        return value;
    }

    /**
     * Masks the byte so types read as 0 to 255; without the mask 0xFF would be -1 and never match
     * case 255.
     */
    private int parseSectionType(byte type) {
        return type & 0x000000FF;
    }
}
