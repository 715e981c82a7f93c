/*
 * Stands in for an SSM without hardware: its settings live in one SSMDescription built by
 * SimulateMLM at construction, every setter writes straight into it, and the getters read from it.
 * connectToLogger enters a pass-through state by creating, on first use, a simulated logger of a
 * randomly chosen model that shares this object's transport, and then registering that logger with
 * the transport. disconnectFromLogger clears the state, unregisters the logger and shuts it down.
 * The inPassThru flag guards against repeated connect calls, and the logger object is kept across
 * disconnects.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.ID_DR1050;
import com.jalrivio.ruskin.data.instruments.ID_TDR2050;
import com.jalrivio.ruskin.data.instruments.ID_TGR1050HT;
import com.jalrivio.ruskin.data.instruments.ID_TGR2050;
import com.jalrivio.ruskin.data.instruments.ID_TR1050;
import com.jalrivio.ruskin.data.instruments.ID_TR1060;
import com.jalrivio.ruskin.data.instruments.ID_TWR2050;
import com.jalrivio.ruskin.data.instruments.ID_XR420;
import com.jalrivio.ruskin.data.instruments.ID_XR620;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.data.mlm.SimulateMLM;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRSimulatedLogger;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;

public class RBRSimulatedSSM {
    private static final Logger LOG = Logger.getLogger(RBRSimulatedSSM.class);
    /**
     * Seeded from the clock, so each run picks a different sequence of simulated logger models.
     */
    private static final Random RANDOM = new Random(System.currentTimeMillis());

    private final ITransport transport;
    private RBRSimulatedLogger instrument;
    /**
     * True between a connectToLogger call and the next disconnectFromLogger; a second connect
     * while it is true does nothing and returns true.
     */
    private boolean inPassThru = false;
    private LoggerDescription logger;
    private final SSMDescription ssmDescription;

    public RBRSimulatedSSM(ITransport transport) {
        this.transport = transport;
        this.ssmDescription = SimulateMLM.simulateMLMD_SSM();
    }

    public boolean connectToLogger() {
        if (!this.inPassThru) {
            if (this.instrument == null){
                // no list of attached loggers is available, so simulate a random one
                this.logger = connectToRandomLogger();
                // The simulated logger is given the same transport as this SSM.
                this.instrument = new RBRSimulatedLogger(this.logger, this.transport);
            }

            // Called on every connect, including later ones that reuse the logger created on the
            // first connect.
            this.transport.instrumentConnected(this.instrument);
            this.inPassThru = true;
        }
        return this.inPassThru;
    }

    private LoggerDescription connectToRandomLogger() {
        LoggerDescription loggerID = null;
        // nextInt(9) yields 0 to 8 with equal chance, and each of those values has its own case
        // below.
        final int loggerIndex = RANDOM.nextInt(9);
        switch (loggerIndex){
            case 0 : loggerID = new ID_TR1050(true);
                break;
            case 1 : loggerID = new ID_DR1050(true);
                break;
            case 2 : loggerID = new ID_TR1060(true);
                break;
            case 3 : loggerID = new ID_TGR1050HT(true);
                break;
            case 4 : loggerID = new ID_TDR2050(true);
                break;
            case 5 : loggerID = new ID_TGR2050(true);
                break;
            case 6 : loggerID = new ID_TWR2050(true);
                break;
            // Cases 7 and 8 build the same three-channel list (inductive conductivity,
            // temperature, pressure) with ranging off on each channel; only the model class
            // differs.
            case 7 : {
                ArrayList<String> channels = new ArrayList<>();
                channels.add(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
                channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
                channels.add(ChannelKeyEnum.PRESSURE.getKey());
                ArrayList<Boolean> rangingChannel = new ArrayList<>();
                rangingChannel.add(false);
                rangingChannel.add(false);
                rangingChannel.add(false);
                loggerID = new ID_XR420(channels.toArray(new String[channels.size()]), false, true,
                        rangingChannel.toArray(new Boolean[rangingChannel.size()]));
            }
                break;
            case 8 : {
                ArrayList<String> channels = new ArrayList<>();
                channels.add(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
                channels.add(ChannelKeyEnum.TEMPERATURE.getKey());
                channels.add(ChannelKeyEnum.PRESSURE.getKey());
                ArrayList<Boolean> rangingChannel = new ArrayList<>();
                rangingChannel.add(false);
                rangingChannel.add(false);
                rangingChannel.add(false);
                loggerID = new ID_XR620(channels.toArray(new String[channels.size()]), false, true,
                        rangingChannel.toArray(new Boolean[rangingChannel.size()]));
            }
                break;
            default: loggerID = new ID_TR1050(true);
            LOG.error("Problem simulating MLM attached logger so defaulting to TR-1050");
            break;
        }

        return loggerID;
    }

    /**
     * The instrument field is not cleared here, so a later connectToLogger hands this same
     * shut-down logger object back to the transport instead of picking a new model.
     */
    public boolean disconnectFromLogger() {

        this.inPassThru = false;
        this.transport.instrumentDisconnected();
        this.instrument.shutdown();
        // Always returns false, the value just stored in inPassThru.
        return this.inPassThru;
    }

    public int getBaudRate() {
        // Reads the baud held in the simulated description, which setBaudRate overwrites.
        return this.ssmDescription.getBaud();
    }

    public String getSerialID() {

        return this.ssmDescription.getSerialID();
    }

    public String getSSMBatteryVoltage() {
        return this.ssmDescription.getBatteryVoltage();
    }

    public SSMDescription getSSMDetails() {
        return this.ssmDescription;
    }

    public boolean isConnectedToLogger () {

        return this.inPassThru;
    }

    /**
     * This setter and the ones below store the value in the description without range checks, and
     * nothing is sent over the transport.
     */
    public void setBaudRate (int baud) {

        this.ssmDescription.setBaud(baud);
        return;
    }

    public void setCharTimeout (double timeOut) {

        this.ssmDescription.setCharacterTimeout(timeOut);
        return;
    }

    public void setCharTimeoutEnable (boolean enable) {
        this.ssmDescription.setCharacterTimeoutEnable(enable);
    }

    public void setDisplayAckEnable (boolean enable) {
        this.ssmDescription.setDisplayACKEnable(enable);
    }

    public void setDisplayNackEnable (boolean enable) {
        this.ssmDescription.setDisplayNACKEnable(enable);
    }

    public void setEscapeCharCount (int count) {

        this.ssmDescription.setEscapeCharacterCount(count);
        return;
    }

    public void setEscapeCharHex (String character) {

        this.ssmDescription.setEscapeCharacter(character);
        return;
    }

    /**
     * Only indices 1, 2 and 3 map to a group ID, and any other index is ignored with no error; for
     * example, setGID(2, 40) sets GID2 to 40, while setGID(4, 40) changes nothing.
     */
    public void setGID (int groupIDIndex, int groupID) {
        switch(groupIDIndex) {
            case 1: this.ssmDescription.setGID1(groupID);
                break;
            case 2: this.ssmDescription.setGID2(groupID);
                break;
            case 3: this.ssmDescription.setGID3(groupID);
                break;
            default:
                break;
        }

        return;
    }

    public void setMaxCharacters (int characters) {
        this.ssmDescription.setMaxCharacters(characters);
        return;
    }

    public void setMaxRetryCount (int retryCount) {
        this.ssmDescription.setMaxRetryCount(retryCount);
        return;
    }

    public void setRequestAckEnable (boolean enable) {
        this.ssmDescription.setRequestACKEnable(enable);
    }

    public void setSendChar (boolean enable) {
        this.ssmDescription.setSendCharacterEnable(enable);
    }

    public void setSendCharAndEnable (boolean enable) {
        this.ssmDescription.setSendCharAndEnable(enable);
        return;
    }

    public void setSendCharHex (String character) {
        this.ssmDescription.setSendCharacter(character);
        return;
    }

    /**
     * Stored exactly as passed, with no unit conversion.
     */
    public void setSleepTimeout (double sleepTO) {
        this.ssmDescription.setSleepTimeout(sleepTO);
        return;
    }

}
