package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.ui.core.MLMProxy;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * MLM model from real hardware
 */
public class HWMLMModel extends AbstractMLMModel {

    private static final Logger LOG = Logger.getLogger(HWMLMModel.class);

    private MLMProxy proxy = null;

    /**
     * Constructor
     * 
     * @param proxy
     */
    HWMLMModel(MLMProxy proxy) {

        this.proxy = proxy;

    }

    @Override
    public FirmwareVersion getFirmwareVersion() throws RBRFatalException, RBRErrorException, RBRWarningException {

        return firmwareVersion;

    }

    @Override
    public Integer getHEMBaud() throws RBRFatalException, RBRErrorException, RBRWarningException {

        return hemBaud;

    }

    @Override
    public Double getHEMChannelTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {

        return hemChannelTimeout;

    }

    @Override
    public HEMDescription getHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException {

        // Only the first call asks the proxy; later calls return the cached description, even if
        // the proxy changes.
        if (mlmDescription == null) {

            mlmDescription = this.proxy.getHEMDetails();

        }

        return mlmDescription;

    }

    @Override
    public Double getHEMSleepTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {

        return hemSleepTimeout;

    }

    @Override
    public String getModel() throws RBRFatalException, RBRErrorException, RBRWarningException {

        return model;

    }

    /**
     * Gets the MLM proxy
     * 
     * @return MLM proxy or null if non applicable
     */
    public MLMProxy getProxy() {

        return proxy;

    }

    @Override
    public String getSerialID() throws RBRFatalException, RBRErrorException, RBRWarningException {

        return serialID;

    }

    @Override
    public Integer[] getSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {

        // Falls back to the proxy when the table is null or empty, so an empty table never yields
        // an empty array here.
        Integer[] ssmChannels = null;

        if (ssmTable == null || ssmTable.size() == 0) {

            ssmChannels = readSSMChannels();

        } else {

            // The array follows the key set's iteration order, which may differ from the order the
            // proxy reported.
            Set<Integer> keysSet = ssmTable.keySet();
            ssmChannels = keysSet.toArray(new Integer[keysSet.size()]);

        }

        return ssmChannels;

    }

    public Object[] getSSMDetails(Integer channel) {

        // Returns null for an unknown channel; channels filled by readSSMChannels map to an empty
        // array.
        return ssmTable.get(channel);

    }

    public Integer isConnectedToInstrument(Integer channel) throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        // TODO: Do something proper with this one.
        return null;

    }

    public Integer isGetSSMDetailsFinished(Integer channel) throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        // TODO: Do something proper with this one.
        return null;

    }

    @Override
    public boolean isHardwareConnected() throws RBRFatalException, RBRWarningException, RBRErrorException {

        return proxy.isHardwareConnected();

    }

    @Override
    public boolean isSimulated() throws RBRFatalException, RBRErrorException, RBRWarningException {

        // Cached after the first query; setProxy does not clear this value.
        if (isSimulated == null) {

            isSimulated = this.proxy.isSimulated();

        }

        return isSimulated;

    }

    /**
     * Order is common information, then special information, then configuration.
     */
    public void readFromProxy() throws RBRFatalException, RBRErrorException, RBRWarningException {

        readLoggerCommonInformation();
        readLoggerSpecialInformation();
        readLoggerConfiguration();

    }

    /**
     * Reads common data from data proxy
     */
    private void readLoggerCommonInformation() {

        // TODO: Implement read of common information

    }

    /**
     * Reads logger configuration information from data proxy. PS: SSM data is not read. See readSSMChannels for that.
     */
    private void readLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException {

        // TODO: Implement reading logger configuration

    }

    /**
     * Reads special data from data proxy
     */
    private void readLoggerSpecialInformation() {

        // TODO: Implement read of special information

    }

    public Integer[] readSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {

        Integer[] ssmChannels = null;
        // Each entry is cast to Integer, so the proxy must report channels as Integer objects or a
        // ClassCastException follows.
        Object[] channels = this.proxy.getSupportedChannels();

        // Null from the proxy gives null here and leaves the table untouched.
        if (channels == null) {

            return ssmChannels;

        }

        ssmChannels = new Integer[channels.length];

        for (int i = 0; i < channels.length; i++) {

            Integer integer = (Integer) channels[i];
            ssmChannels[i] = integer;
            // Existing entries for the same channel are replaced with an empty array, which drops
            // stored details.
            ssmTable.put(integer, new Object[0]);

        }

        return ssmChannels;

    }

    public Object[] readSSMDetails(Integer channel) throws RBRFatalException, RBRErrorException, RBRWarningException {

        // TODO: Implement reading SSM details.
        return null;

    }

    @Override
    public void setHEMChannelTimeout(Double timeout) {

        hemChannelTimeout = timeout;

    }

    @Override
    public void setHEMSleepTimeout(Double timeout) {

        hemSleepTimeout = timeout;

    }

    /**
     * Sets the MLM model proxy reference
     * 
     * @param pxy
     */
    public void setProxy(MLMProxy pxy) {

        this.proxy = pxy;

    }

    /**
     * Sets details of a spesific SSM.
     * 
     * @param channel
     *            Channel index of the SSM.
     * @param baudRate
     *            Baud rate used.
     * @param sleepTimeout
     *            HEM sleep timeout
     */
    public void setSSMDetails(Integer channel, Integer baudRate, Integer sleepTimeout) {

        Object[] details = ssmTable.get(channel);

        // Only five-element entries are updated; entries created by readSSMChannels have length
        // zero, so the call is silently ignored for them.
        if (details != null && details.length == 5) {

            details[3] = baudRate;
            details[4] = sleepTimeout;

        }

    }

    public Integer startConnectingToInstrument(Integer channel) throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        // TODO: Do something proper with this one.
        return null;

    }

    public Integer startGettingSSMDetails(Integer channel) throws RBRFatalException, RBRErrorException,
            RBRWarningException {
        // TODO: Do something proper with this one.
        return null;

    }

    public void writeHEMChannelTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {

        // Nothing is sent while no timeout has been set locally.
        if (hemChannelTimeout == null) {

            return;

        }

        proxy.setHEMChannelTimeout(hemChannelTimeout);

    }

    public void writeHEMChannelTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {

        // The local value is stored before the proxy call, so it stays changed even if the proxy
        // throws.
        setHEMChannelTimeout(timeout);
        proxy.setHEMChannelTimeout(timeout);

    }

    public void writeHEMSleepTimeout() throws RBRFatalException, RBRErrorException, RBRWarningException {

        // Nothing is sent while no sleep timeout has been set locally.
        if (hemSleepTimeout == null) {

            return;

        }

        proxy.setHEMSleepTimeout(hemSleepTimeout);

    }

    public void writeHEMSleepTimeout(Double timeout) throws RBRFatalException, RBRErrorException, RBRWarningException {

        // As with the channel timeout, the local value changes before the proxy call and is kept
        // if that call fails.
        setHEMSleepTimeout(timeout);
        proxy.setHEMSleepTimeout(timeout);

    }

    /**
     * Writes logger configuration to data proxy. PS: Not implemented yet.
     */
    private void writeLoggerConfiguration() throws RBRFatalException, RBRErrorException, RBRWarningException {

    }

    /**
     * Writes data from this model to data proxy.
     */
    public void writeToProxy() throws RBRFatalException, RBRErrorException, RBRWarningException {

        // Logged at warn level so the start and end of each write show up in normal logs.
        LOG.warn("**WRITING TO INSTRUMENT");
        writeLoggerConfiguration();
        LOG.warn("**DONE WRITING TO INSTRUMENT");

    }

}
