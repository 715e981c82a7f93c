/*
 * Keeps a client-side view of an MLM setup: one HEM description, the list of SSM serial IDs, and a
 * per-serial map of SSM descriptions, all reached through an MLMProxy built from the server model.
 * Getters fill these caches lazily on first use, and read methods always go to the proxy and then
 * refresh the cache. Each set method that mirrors a cached field first sends the value through its
 * write counterpart and only then copies it into the cached description. Other calls, such as
 * polling, discovery, tests and time, pass straight through to the proxy and leave the caches
 * alone.
 */
package com.jalrivio.ruskin.ui.core.mlm;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;
import com.jalrivio.ruskin.ui.core.MLMProxy;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class MLMModel
{
    /**
     * Cached HEM description, null until the first getHEMDetails or readHEMDetails call; after
     * that it is replaced only by readHEMDetails.
     */
    private HEMDescription hemDescription;
    /**
     * Every device read and write in this class goes through this proxy; it is assigned once in
     * the constructor.
     */
    private MLMProxy proxy = null;
    /**
     * Trimmed SSM serial IDs from the last readSSMChannels call, or null if that call has not run
     * or the proxy returned no list.
     */
    private String[] ssmChannels = null;
    /**
     * Maps a trimmed SSM serial ID to its cached description; a key with a null value means the
     * serial is known but its details have not been fetched yet, so getSSMDetails treats it like a
     * missing key.
     */
    private HashMap<String, SSMDescription> ssmMap = new HashMap<String, SSMDescription>();

    //TODO: BaseDB is not being used
    MLMModel(MLMServerModel server, Map<String, Object> baseDB)
            throws MalformedURLException
    {
        // Only the server argument is used; the map argument is accepted and dropped, and nothing
        // is cached until a getter or read method runs.
        this.proxy = new MLMProxy(server);
    }

    public void configureForShipment(ConfigurationProperties properties)
    {
        // Forwards directly to the proxy; none of the cached HEM or SSM state is cleared or
        // changed here.
        proxy.configureForShipment(properties);
    }

    public String getHEMBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        // Returns the voltage held in the cached HEM description, so this reaches the device only
        // when that cache is still empty; use readHEMBatteryVoltage for a fresh value.
        return getHEMDetails().getBatteryVoltage();
    }

    public HEMDescription getHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Lazy load: the first call fetches through readHEMDetails, which stores the result, and
        // later calls return the same object so setters can update it in place.
        if(hemDescription == null)
        {
            readHEMDetails();
        }

        return hemDescription;
    }

    public long getHEMTime() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Not cached: each call asks the proxy, and setHEMTime likewise does not touch any local
        // state.
        return proxy.getHEMTime();
    }

    public Object[] getPollingResults() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Results are returned exactly as the proxy gives them; callers typically check
        // isPollingFinished after startPolling before relying on them.
        return proxy.getPollingResults();
    }

    public String getSSMBatteryVoltage(String ssmSerialID) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        // Goes through getSSMDetails, so an SSM whose details are not cached yet is fetched first,
        // which can block while readSSMDetails waits.
        SSMDescription ssmDesc = getSSMDetails(ssmSerialID);
        return ssmDesc.getBatteryVoltage();
    }

    public String[] getSSMChanels() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // The channel list is read once and then reused until readSSMChannels is called again.
        if(ssmChannels == null)
        {
            readSSMChannels();
        }
        // A copy is returned so callers cannot change the cached array; readSSMChannels, by
        // contrast, hands back the array itself.
        return ssmChannels.clone();
    }

    public SSMDescription getSSMDetails(String serialID) throws RBRFatalException,
            RBRErrorException, RBRWarningException
    {
        // Serials are trimmed before lookup because readSSMChannels stores trimmed keys; for
        // example " 1234 " and "1234" reach the same entry.
        serialID = serialID.trim();
        SSMDescription ssmDesc = ssmMap.get(serialID);
        if(ssmDesc == null)
        {
            // Covers both a serial never seen and one placed in the map with a null value by
            // readSSMChannels; readSSMDetails then blocks until the proxy finishes and stores the
            // result.
            ssmDesc = readSSMDetails(serialID);
        }

        return ssmDesc;
    }

    public HashMap<String, SSMDescription> getSSMMap()
    {
        // Returns the live map, not a copy, so changes made by the caller affect this cache, and
        // entries may hold null for SSMs whose details are not loaded.
        return ssmMap;
    }

    public IMLMReport getTestReport()
    {
        // Forwards to the proxy with no local state; pairs with startTest.
        return proxy.getTestReport();
    }

    public Boolean isPollingFinished() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        return proxy.isPollingFinished();
    }

    public boolean isSimulated()
    {
        return proxy.isSimulated();
    }

    public Boolean isSSMDiscoveryFinished() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        // Reports on the discovery started by startSSMDiscovery; the channel cache is not
        // refreshed here, so call readSSMChannels afterwards to pick up new serials.
        return proxy.isSSMDiscoveryFinished();
    }

    public String readHEMBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        // The voltage is read from the device first; getHEMDetails may then fetch the full
        // description if none is cached, and the separately read voltage overwrites whatever
        // voltage that fetch returned.
        String voltage = proxy.getHEMBatteryVoltage();
        HEMDescription hemDesc = getHEMDetails();
        hemDesc.setBatteryVoltage(voltage);
        return voltage;
    }

    public HEMDescription readHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Always queries the proxy and replaces the cache, so earlier references to the old
        // HEMDescription stop reflecting later setter updates.
        HEMDescription hemDesc = proxy.getHEMDetails();
        hemDescription = hemDesc;
        return hemDesc;
    }

    public String readSSMBatteryVoltage(String ssmSerialID) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        // The raw serial is passed to the proxy, while getSSMDetails trims it for the cache, so
        // the stored voltage lands under the trimmed key.
        String voltage = proxy.getSSMBatteryVoltage(ssmSerialID);
        SSMDescription ssmDesc = getSSMDetails(ssmSerialID);
        ssmDesc.setBatteryVoltage(voltage);
        return voltage;
    }

    public String[] readSSMChannels() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Cleared first so that when the proxy returns no list, the cache stays null and the next
        // getSSMChanels call asks again.
        ssmChannels = null;
        Object[] chanels = proxy.getSupportedChannels();
        if(chanels == null)
        {
            return null;
        }

        ssmChannels = new String[chanels.length];
        for(int i = 0; i < chanels.length; i++)
        {
            // Each entry is cast to String and trimmed, so a non-String element fails here with a
            // ClassCastException after earlier entries were already stored.
            String string = ((String) chanels[i]).trim();
            ssmChannels[i] = string;
            // Puts a null placeholder for the serial, which also discards any description already
            // cached for it, so the next getSSMDetails call refetches it. Serials missing from the
            // new list keep their old entries.
            ssmMap.put(string, null);
        }
        return ssmChannels;
    }

    public SSMDescription readSSMDetails(String serialID) throws RBRFatalException,
                                                                 RBRErrorException, RBRWarningException
    {
        serialID = serialID.trim();
        // Fetching SSM details is asynchronous: the request is started here, and the loop below
        // polls for completion.
        proxy.startGettingSSMDetails(serialID);
        // Polls once per second with no upper limit, so this call blocks until the proxy reports
        // completion; if the fetch takes 2.5 s, the loop sleeps three times before exiting.
        while (!proxy.isGetSSMDetailsFinished(serialID))
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // On interrupt the method gives up without caching anything, so the map keeps
                // whatever it held and a later getSSMDetails will start a new fetch.
                return null;
            }
        }
        SSMDescription ssmDesc = proxy.getSSMDetails(serialID);
        // Stored under the trimmed serial so that getSSMDetails finds it and later set calls
        // update this same object.
        ssmMap.put(serialID, ssmDesc);

        return ssmDesc;
    }

    public void setHEMBaud(Integer hemBaudIndex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Device first, cache second: if the write throws, the cached HEM description keeps its
        // previous value. The other mirrored HEM setters follow the same order.
        writeHEMBaud(hemBaudIndex);
        getHEMDetails().setBaud(hemBaudIndex);
    }

    public void setHEMChannelTimeout(Double channelTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMChannelTimeout(channelTimeout);
        // getHEMDetails is used rather than the field so that an empty cache is loaded before the
        // new value is stored in it.
        getHEMDetails().setChannelTimeout(channelTimeout);
    }

    public void setHEMCharTimeout(Double charTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMCharTimeout(charTimeout);
        getHEMDetails().setCharacterTimeout(charTimeout);
    }

    public void setHEMCharTimeoutEnable(Boolean charTimeoutEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMCharTimeoutEnable(charTimeoutEnable);
        getHEMDetails().setCharacterTimeoutEnable(charTimeoutEnable);
    }

    public void setHEMDisplayAckEnable(Boolean hemDispalyAckEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMDisplayAckEnable(hemDispalyAckEnable);
        getHEMDetails().setDisplayACKEnable(hemDispalyAckEnable);
    }

    public void setHEMDisplayNAckEnable(Boolean hemDispalyNAkcEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMDisplayNAckEnable(hemDispalyNAkcEnable);
        getHEMDetails().setDisplayNACKEnable(hemDispalyNAkcEnable);
    }

    public void setHEMEscapeCharCount(Integer escapeCharCount) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMEscapeCharCount(escapeCharCount);
        getHEMDetails().setEscapeCharacterCount(escapeCharCount);
    }

    public void setHEMEscapeCharHex(String escapeCharHex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMEscapeCharHex(escapeCharHex);
        getHEMDetails().setEscapeCharacter(escapeCharHex);
    }

    public void setHEMEscapeSequence(String[] escapeSequence) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Forwarded only; the cached HEM description is not updated for the escape sequence, so a
        // fresh readHEMDetails is needed to see it.
        proxy.setHEMEscapeSequence(escapeSequence);
    }

    public void setHEMEscapeSequenceTimeout(Integer escapeSequenceTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Forwarded only, with no cached field updated, like the other escape-sequence setters.
        proxy.setHEMEscapeSequenceTimeout(escapeSequenceTimeout);
    }

    public void setHEMEscapeSequenceTimeoutEnable(Boolean escapeSequenceTimeoutEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMEscapeSequenceTimeoutEnable(escapeSequenceTimeoutEnable);
    }

    public void setHEMHWFlowControlEnable(Boolean hemHWFlowControlEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMHWFlowControlEnable(hemHWFlowControlEnable);
        getHEMDetails().setHWFlowControl(hemHWFlowControlEnable);
    }

    public void setHEMMaxCharacters(Integer maxCharacters) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMMaxCharacters(maxCharacters);
        getHEMDetails().setMaxCharacters(maxCharacters);
    }

    public void setHEMMaxRetryCount(Integer maxRetryCount) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMMaxRetryCount(maxRetryCount);
        getHEMDetails().setMaxRetryCount(maxRetryCount);
    }

    public void setHEMPollAddress(Integer pollAddress) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Poll address and poll command go only to the device; the cached description is not
        // changed.
        proxy.setHEMPollAddress(pollAddress);
    }

    public void setHEMPollCommand(String[] pollCommand) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMPollCommand(pollCommand);
    }

    public void setHEMPollEnable(Boolean hemPollEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMPollEnable(hemPollEnable);
        getHEMDetails().setPollEnable(hemPollEnable);
    }

    public void setHEMPollIntervalTime(Integer pollIntervalTime) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMPollIntervalTime(pollIntervalTime);
        getHEMDetails().setPollInterval(pollIntervalTime);
    }

    public void setHEMPollLatency(Integer pollLatency) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMPollLatency(pollLatency);
        getHEMDetails().setPollLatency(pollLatency);
    }

    public void setHEMPollSleepEnable(Boolean pollSleepEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // The poll sleep and wakeup-character settings are forwarded without updating the cached
        // HEM description.
        proxy.setHEMPollSleepEnable(pollSleepEnable);
    }

    public void setHEMPollWakeupCharacter(String pollWakeupCharacter) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMPollWakeupCharacter(pollWakeupCharacter);
    }

    public void setHEMPollWakeupCharacterEnable(Boolean pollWakeupCharacterEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMPollWakeupCharacterEnable(pollWakeupCharacterEnable);
    }

    public void setHEMRequestAckEnable(Boolean hemRequestAckEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMRequestAckEnable(hemRequestAckEnable);
        getHEMDetails().setRequestACKEnable(hemRequestAckEnable);
    }

    public void setHEMSendCharAndEnable(Boolean hemSendCharAndEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMSendCharAndEnable(hemSendCharAndEnable);
        getHEMDetails().setSendCharAndEnable(hemSendCharAndEnable);
    }

    public void setHEMSendCharEnable(Boolean hemSendCharEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMSendCharEnable(hemSendCharEnable);
        getHEMDetails().setSendCharacterEnable(hemSendCharEnable);
    }

    public void setHEMSendCharHex(String sendCharHex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMSendCharHex(sendCharHex);
        getHEMDetails().setSendCharacter(sendCharHex);
    }

    public void setHEMSleepTimeout(Double sleepTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeHEMSleepTimeout(sleepTimeout);
        getHEMDetails().setSleepTimeout(sleepTimeout);
    }

    public void setHEMTime(long time) throws RBRFatalException, RBRWarningException, RBRErrorException
    {
        // Forwarded directly; time is never cached, so getHEMTime always reads it from the proxy.
        proxy.setHEMTime(time);
    }

    public void setSSMBaud(String serialID, Integer ssmBaudIndex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // The untrimmed serial goes to the proxy; getSSMDetails trims it before looking up the
        // cached description to update.
        writeSSMBaud(serialID, ssmBaudIndex);
        // If this SSM is not cached yet, this lookup fetches its full details after the write, and
        // the written value is then stored over the fetched one.
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setBaud(ssmBaudIndex);
    }

    public void setSSMCharTimeout(String serialID, Double ssmCharTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMCharTimeout(serialID, ssmCharTimeout);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setCharacterTimeout(ssmCharTimeout);
    }

    public void setSSMCharTimeoutEnable(String serialID, Boolean ssmCharTimeoutEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMCharTimeoutEnable(serialID, ssmCharTimeoutEnable);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setCharacterTimeoutEnable(ssmCharTimeoutEnable);
    }

    public void setSSMDisplayAckEnable(String serialID, Boolean ssmDispalyAckEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMDisplayAckEnable(serialID, ssmDispalyAckEnable);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setDisplayACKEnable(ssmDispalyAckEnable);
    }

    public void setSSMDisplayNAckEnable(String serialID, Boolean ssmDispalyNAkcEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMDisplayNAckEnable(serialID, ssmDispalyNAkcEnable);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setDisplayNACKEnable(ssmDispalyNAkcEnable);
    }

    public void setSSMEscapeCharCount(String serialID, Integer escapeCharCount) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMEscapeCharCount(serialID, escapeCharCount);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setEscapeCharacterCount(escapeCharCount);
    }

    public void setSSMEscapeCharHex(String serialID, String escapeCharHex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMEscapeCharHex(serialID, escapeCharHex);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setEscapeCharacter(escapeCharHex);
    }

    public void setSSMEscapeSequence(String serialID, String[] escapeSequence) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Like the HEM escape-sequence setters, these three only forward to the proxy and leave
        // the cached SSM description as it was.
        proxy.setSSMEscapeSequence(serialID, escapeSequence);
    }

    public void setSSMEscapeSequenceTimeout(String serialID, Integer escapeSequenceTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMEscapeSequenceTimeout(serialID, escapeSequenceTimeout);
    }

    public void setSSMEscapeSequenceTimeoutEnable(String serialID, Boolean escapeSequenceTimeoutEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMEscapeSequenceTimeoutEnable(serialID, escapeSequenceTimeoutEnable);
    }

    public void setSSMGID(String serialID, Integer gidIndex, Integer ssmGID) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // The write is sent before the index is checked, so the device receives any index value as
        // given.
        writeSSMGID(serialID, gidIndex, ssmGID);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        // gidIndex is an Integer compared with an int literal, so it is unboxed and compared by
        // value; a null index throws NullPointerException here, after the write has already been
        // sent.
        if(gidIndex == 1)
        {
            ssmDesc.setGID1(ssmGID);
        }
        else if(gidIndex == 2)
        {
            ssmDesc.setGID2(ssmGID);
        }
        else
        {
            // Any index other than 1 or 2 lands here: for example, 3, 0 or 7 all update GID3 in
            // the cache.
            ssmDesc.setGID3(ssmGID);
        }
    }

    public void setSSMMaxCharacters(String serialID, Integer ssmMaxCharacters) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMMaxCharacters(serialID, ssmMaxCharacters);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setMaxCharacters(ssmMaxCharacters);
    }

    public void setSSMMaxRetryCount(String serialID, Integer ssmMaxRetryCount) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMMaxRetryCount(serialID, ssmMaxRetryCount);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setMaxRetryCount(ssmMaxRetryCount);
    }

    public void setSSMRequestAckEnable(String serialID, Boolean ssmRequestAckEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMRequestAckEnable(serialID, ssmRequestAckEnable);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setRequestACKEnable(ssmRequestAckEnable);
    }

    public void setSSMSendCharAndEnable(String serialID, Boolean ssmSendCharAndEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMSendCharAndEnable(serialID, ssmSendCharAndEnable);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setSendCharAndEnable(ssmSendCharAndEnable);
    }

    public void setSSMSendCharEnable(String serialID, Boolean ssmSendCharEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMSendCharEnable(serialID, ssmSendCharEnable);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setSendCharacterEnable(ssmSendCharEnable);
    }

    public void setSSMSendCharHex(String serialID, String ssmSendCharHex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMSendCharHex(serialID, ssmSendCharHex);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setSendCharacter(ssmSendCharHex);
    }

    public void setSSMSleepTimeout(String serialID, Double ssmSleepTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        writeSSMSleepTimeout(serialID, ssmSleepTimeout);
        SSMDescription ssmDesc = getSSMDetails(serialID);
        ssmDesc.setSleepTimeout(ssmSleepTimeout);
    }

    public void startPolling() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Starts polling on the device side only; completion is checked with isPollingFinished and
        // results come from getPollingResults.
        proxy.startPolling();
    }

    public void startSSMDiscovery() throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Starts discovery through the proxy; progress is checked with isSSMDiscoveryFinished, and
        // nothing local changes here.
        proxy.startSSMDiscovery();
    }

    public void startTest(MLMTestType testType, String resistance)
    {
        // Unlike most calls here, this declares no checked exceptions; the results are read
        // afterwards with getTestReport.
        proxy.startTest(testType, resistance);
    }

    public void writeHEMBaud(Integer hemBaudIndex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // The write methods only forward to the proxy and never touch the caches; calling them
        // directly leaves the cached HEM description stale until the next readHEMDetails.
        proxy.setHEMBaud(hemBaudIndex);
    }

    public void writeHEMChannelTimeout(Double channelTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMChannelTimeout(channelTimeout);
    }

    public void writeHEMCharTimeout(Double charTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMCharTimeout(charTimeout);
    }

    public void writeHEMCharTimeoutEnable(Boolean charTimeoutEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMCharTimeoutEnable(charTimeoutEnable);
    }

    public void writeHEMDisplayAckEnable(Boolean hemDispalyAckEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMDisplayAckEnable(hemDispalyAckEnable);
    }

    public void writeHEMDisplayNAckEnable(Boolean hemDispalyNAkcEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMDisplayNAckEnable(hemDispalyNAkcEnable);
    }

    public void writeHEMEscapeCharCount(Integer escapeCharCount) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMEscapeCharCount(escapeCharCount);
    }

    public void writeHEMEscapeCharHex(String escapeCharHex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMEscapeCharHex(escapeCharHex);
    }

    public void writeHEMHWFlowControlEnable(Boolean hemHWFlowControlEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMHWFlowControlEnable(hemHWFlowControlEnable);
    }

    public void writeHEMMaxCharacters(Integer maxCharacters) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMMaxCharacters(maxCharacters);
    }

    public void writeHEMMaxRetryCount(Integer maxRetryCount) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMMaxRetryCount(maxRetryCount);
    }

    public void writeHEMPollEnable(Boolean hemPollEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMPollEnable(hemPollEnable);
    }

    public void writeHEMPollIntervalTime(Integer pollIntervalTime) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMPollIntervalTime(pollIntervalTime);
    }

    public void writeHEMPollLatency(Integer pollLatency) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMPollLatency(pollLatency);
    }

    public void writeHEMRequestAckEnable(Boolean hemRequestAckEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMRequestAckEnable(hemRequestAckEnable);
    }

    public void writeHEMSendCharAndEnable(Boolean hemSendCharAndEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMSendCharAndEnable(hemSendCharAndEnable);
    }

    public void writeHEMSendCharEnable(Boolean hemSendCharEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMSendCharEnable(hemSendCharEnable);
    }

    public void writeHEMSendCharHex(String sendCharHex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMSendCharHex(sendCharHex);
    }

    public void writeHEMSleepTimeout(Double sleepTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setHEMSleepTimeout(sleepTimeout);
    }

    public void writeSSMBaud(String serialID, Integer ssmBaudIndex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // As with the HEM writes, the SSM writes pass the serial through unchanged and leave
        // ssmMap untouched.
        proxy.setSSMBaud(serialID, ssmBaudIndex);
    }

    public void writeSSMCharTimeout(String serialID, Double ssmCharTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMCharTimeout(serialID, ssmCharTimeout);
    }

    public void writeSSMCharTimeoutEnable(String serialID, Boolean ssmCharTimeoutEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMCharTimeoutEnable(serialID, ssmCharTimeoutEnable);
    }

    public void writeSSMDisplayAckEnable(String serialID, Boolean ssmDispalyAckEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMDisplayAckEnable(serialID, ssmDispalyAckEnable);
    }

    public void writeSSMDisplayNAckEnable(String serialID, Boolean ssmDispalyNAkcEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMDisplayNAckEnable(serialID, ssmDispalyNAkcEnable);
    }

    public void writeSSMEscapeCharCount(String serialID, Integer escapeCharCount) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMEscapeCharCount(serialID, escapeCharCount);
    }

    public void writeSSMEscapeCharHex(String serialID, String escapeCharHex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMEscapeCharHex(serialID, escapeCharHex);
    }

    public void writeSSMGID(String serialID, Integer gidIndex, Integer ssmID) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Passes the GID index through unchanged; mapping an index to GID1, GID2 or GID3 in the
        // cache happens only in setSSMGID.
        proxy.setSSMGID(serialID, gidIndex, ssmID);
    }

    public void writeSSMMaxCharacters(String serialID, Integer ssmMaxCharacters) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMMaxCharacters(serialID, ssmMaxCharacters);
    }

    public void writeSSMMaxRetryCount(String serialID, Integer ssmMaxRetryCount) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMMaxRetryCount(serialID, ssmMaxRetryCount);
    }

    public void writeSSMRequestAckEnable(String serialID, Boolean ssmRequestAckEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMRequestAckEnable(serialID, ssmRequestAckEnable);
    }

    public void writeSSMSendCharAndEnable(String serialID, Boolean ssmSendCharAndEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMSendCharAndEnable(serialID, ssmSendCharAndEnable);
    }

    public void writeSSMSendCharEnable(String serialID, Boolean ssmSendCharEnable) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMSendCharEnable(serialID, ssmSendCharEnable);
    }

    public void writeSSMSendCharHex(String serialID, String ssmSendCharHex) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        proxy.setSSMSendCharHex(serialID, ssmSendCharHex);
    }

    public void writeSSMSleepTimeout(String serialID, Double ssmSleepTimeout) throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        // Forwards directly; setSSMSleepTimeout calls this and then records the same value in the
        // cached SSM description.
        proxy.setSSMSleepTimeout(serialID, ssmSleepTimeout);
    }
}
