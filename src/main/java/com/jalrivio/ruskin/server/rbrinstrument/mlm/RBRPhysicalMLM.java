package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommIOException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNoAnswerException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * RBR Instrument class to support an HEM handing downloads from an SSM
 */
public class RBRPhysicalMLM implements IProtocol, IRBRMLM
{
    private static final Logger LOG = Logger.getLogger(RBRPhysicalMLM.class);

    private final IPortIO portIO;
    private final ITransport transport;
    private final MLMServerModel serverMLMModel;
    private MLMCommandHandler commandhandler;
    private String[] pollResults = null;
    private String connectedChannelID = null;
    private Long lastHeardFromSSM = null;
    public boolean isPingingEnabled = true;

    private PopulateSSMDetailsThread populateSSMDetailsThread;
    private ConnectToRBRInstrumentThread connectToRBRLoggerThread;
    private DiscoveryThread discoveryThread;

    private PollThread pollThread;

    /**
     * HEM details populated on instantiation and updated when parameters are set.
     */
    private HEMDescription hemDescription = new HEMDescription();
    /**
     * SSM details populated on a call to getSSMDetailsFromSSM(String ssmSerialID) and when parameters are updated
     */
    private SSMDescription ssmDescription = new SSMDescription();


    private ILongRunningOperation operation;
    private Thread operationThread;

    // ========================================================================
    /**
     * Constructor
     * @param transport
     */
    public RBRPhysicalMLM(ITransport transport, String model, String serial, FirmwareVersion firmwareVersion)
    {
        this.transport = transport;
        this.hemDescription = new HEMDescription();
        hemDescription.setModel(model);
        hemDescription.setSerialID(serial);
        hemDescription.setFirmwareVersion(firmwareVersion);
        serverMLMModel = new MLMServerModel(this);
        transport.setAttachedServer(serverMLMModel);
        portIO = transport.getPortIO();
        try
        {
            commandhandler = new MLMCommandHandler(portIO);
        } catch (IOException e)
        {
            LOG.error(e.getMessage());
        }
    }// end of constructor

    /**
     * Resets the EEPROM of and restarts the SSMs reached through channel "00", then waits for them to come back
     */
    public void broadcastSSMReset() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        // Channel "00" is used here as the target for all SSMs reached through the HEM.
        connectToSSM("00");
        try
        {
            synchronized(commandhandler)
            {
                commandhandler.command_MLM_SSM_EE_RESET();
                commandhandler.command_MLM_SSM_RESET();
            }
        } finally
        {
            // The channel is closed before the wait so the HEM is not left logged on while the
            // units restart, also when a reset command fails.
            disconnectFromSSM();
        }
        try
        {
            //give the units time to reset
            Thread.sleep(5000);
        } catch (InterruptedException e)
        {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public void configureForShipment(ConfigurationProperties properties)
    {

        // Only one long-running operation runs at a time; a running one is interrupted and its
        // report is replaced by the new operation's report.
        if(operationThread != null && operationThread.isAlive()){
            operationThread.interrupt();
        }
        operation = new MLMConfigureForShipmentThread(properties, this);
        operationThread = new Thread(operation);
        operationThread.start();
    }

    public boolean connectToInstrument(String ssmSerialID, int timeout)
    {
        return false;
    }

    /**
     * Connect the the given SSM Serial Number
     *
     * @param ssmSerialID Serial number to connect to
     * @return true on success; false on failure
     * @throws InstrCommNullReturnException     SSM did not answer in time.
     * @throws InstrCommUnknownCommandException SSM did not recognise the command
     * @throws RBRIllegalArgumentException     ssmSerialID was rejected
     */
    public boolean connectToSSM(String ssmSerialID) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        // A remembered channel for a different SSM is dropped, so the checks below always ask the
        // HEM what is really open.
        if (connectedChannelID != null) {
            if(connectedChannelID.equals(ssmSerialID))
            {
                //We are logged on
                if(lastHeardFromSSM != null)
                {
                    long now = System.currentTimeMillis();
                    // Reuses the open channel only while the SSM was heard from within the HEM
                    // channel timeout; for example, a timeout of 2.5 s gives 2500 ms, and a gap of
                    // 2600 ms forces a new logon.
                    int timeoutInMS = (int) (hemDescription.getChannelTimeout() * 1000);
                    if((now - lastHeardFromSSM) < timeoutInMS)
                    {
                        //So we have heard from the SSM within the timeout time
                        return true;
                    }
                }
            }
            else {
                //We are logged on to a different SSM, forget that channel
                connectedChannelID = null;
                lastHeardFromSSM = null;
            }
        }

        // Wake the HEM, it might be asleep
        portIO.purgeReceiver();
        commandhandler.send_wakeup();

        // Check if the logger is connected already
        String[] openChannel = commandhandler.command_MLM_XQ();
        // Any answer to the channel query counts as hearing from the device, which resets the
        // reuse window checked above.
        lastHeardFromSSM = System.currentTimeMillis();

        // The channel query answers with two words or one; in both forms the open channel ID is
        // the last element, and an empty answer means no channel is open.
        if (openChannel.length == 2) {
            if (openChannel[1].equals(ssmSerialID)) {
                // There is a channel open on the requested unit
                // Assume the connection is good
                connectedChannelID = ssmSerialID;
                LOG.info("Connected to SSM " + ssmSerialID);
                return true;
            } else {
                // There is a channel open but not to the requested unit
                LOG.error("Closing existing SSM connection");
                // The HEM holds one channel at a time, so the foreign channel is closed before
                // logging on to the requested one.
                commandhandler.command_MLM_XK();
            }
        } else if (openChannel.length == 1) {
            if (openChannel[0].equals(ssmSerialID)) {
                // this is the one the user wants to log on to.
                connectedChannelID = ssmSerialID;
                LOG.info("Connected to SSM " + ssmSerialID);
                return true;
            } else {
                //there is a log on channel now, but it's not the user's intention to log on to this one.
                LOG.error("Closing existing SSM connection");
                commandhandler.command_MLM_XK();
            }
        }

        LOG.info("Connecting to SSM " + ssmSerialID);
        // On failure both the channel and the last-heard time are cleared, so the next call starts
        // from a fresh query.
        if (commandhandler.command_MLM_X(ssmSerialID, 2)) {
            connectedChannelID = ssmSerialID;
            return true;
        } else {
            connectedChannelID = null;
            lastHeardFromSSM = null;
            LOG.error("Connection to SSM " + ssmSerialID + " failed!!");
            return false;
        }
    }

    /**
     * Disconnect from an SSM
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    public void disconnectFromSSM() throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        // check if the logger is connected already
        String[] openChannel = commandhandler.command_MLM_XQ();
        //If we are on a channel log off
        if(openChannel.length != 0){
            commandhandler.command_MLM_XK();
        }
        lastHeardFromSSM = null;
    }

    /**
     * Query the HEM to find the number of responding SSMs
     * @return A string array with a list of responding SSM's Channel Serial Numbers
     * @throws InstrCommNullReturnException HEM did not answer
     * @throws InstrCommUnknownCommandException HEM did not recognise the command.
     */
    public String[] discoverAttachedSSMs() throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        // We want to grab the monitor BTW, this call takes a while...
        synchronized(commandhandler)
        {
            String[] channels = commandhandler.command_MLM_DISC( 2);
            hemDescription.setChannels(channels);
        }
        return hemDescription.getChannels();
    }

    public void dissableSSM_LIDEN() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_SSM_LIDEN(false, 1);
        }
    }

    @Override
    public String getHEMBatteryVoltage() throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        readHEMBatteryVoltage();
        return hemDescription.getBatteryVoltage();
    }

    public int getHEMBaud()
    {
        return hemDescription.getBaud();
    }

    /**
     * @return the time of the HEM in millisecs from 1970
     * @throws InstrCommException if the HEM doesnt ACK
     */
    @Override
    public long getHEMClock() throws InstrCommException
    {
        // Read the HEM clock
        String timeString = commandhandler.command_MLM_T(2);

        //Parse the time string into a local date
        try
        {
            return RBRUtilities.convertHEMStringToDate(timeString);
        } catch (RBRIllegalArgumentException e)
        {
            String msg ="Garbled response: " + timeString + " " + e.getMessage() ;
            LOG.error(msg);
            throw new InstrCommException(msg);
        }
    }

    @Override
    public HEMDescription getHEMDetails()
    {
        return hemDescription;
    }

    /**
     * Reads the HEM gain, with the HEM in diagnostic mode while the gain is read
     * @return the Gain
     * @throws InstrCommNullReturnException if the HEM doesn not ACK
     * @throws InstrCommUnknownCommandException if the HEM do not recognize the command
     * @throws RBRIllegalArgumentException if the HEM reports an error
     */
    public String getHEMGain() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        String response = null;
        // Diagnostic mode is switched on only for the gain read; if the read throws, diagnostic
        // mode is left on.
        setHEMDiagnosticMode(true);
        synchronized(commandhandler)
        {
            response = commandhandler.command_MLM_G(2);
        }
        setHEMDiagnosticMode(false);
        return response;
    }

    @Override
    public String getInstrumentName()
    {
        return hemDescription.getModel() + " " + hemDescription.getSerialID();
    }

    @Override
    public long getLastHeardFrom()
    {
        return transport.getLastHeardFrom();
    }

    @Override
    public long getLastSpokenTo()
    {
        return transport.getLastSpokenTo();
    }

    /**
     * Get the returned polling values
     * @return A copy of the array of strings representing the values returned by the
     *         last poll
     */
    @Override
    public Object[] getPollingResults() throws InstrCommException
    {
        if(pollResults == null)
        {
            // Null means no poll has finished since startPolling cleared the results, or the last
            // poll failed.
            throw new InstrCommException("The pollResults we have are null ");
        }
        // A copy is returned so callers cannot change the stored results.
        return pollResults.clone();
    }

    @Override
    public String getSSMBatteryVoltage(String ssmSerialID) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        // The argument is not used; the voltage is read from the SSM in the current SSM
        // description.
        readSSMBatteryVoltage();
        return ssmDescription.getBatteryVoltage();
    }

    public void getSSMBaud()
    {
        boolean connected = false;
        //to make sure we are not interrupted
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }

            try
            {
                if(connected)
                {
                    // The SSM prefix routes the next command through the HEM to the SSM rather
                    // than to the HEM itself.
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setBaud(commandhandler.command_MLM_BAUD(2));
                    // A successful SSM read also refreshes the channel reuse window used by
                    // connectToSSM.
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    @Override
    public SSMDescription getSSMDetails(String ssmSerialID) throws InstrCommException
    {
        // This is null while startGettingSSMDetails has cleared it and the reading thread has not
        // yet replaced it.
        if(ssmDescription == null)
        {
            throw new InstrCommException("The ssmDescription we have is null ");
        }
        //Send the details we have
        if(ssmDescription.getSerialID().equals(ssmSerialID))
        {
            return ssmDescription;
        }
        //The SSM serial numbers do not match
        throw new InstrCommNullReturnException("The ssmDescription we have is for SSM " + ssmDescription.getSerialID() + " but the user asked for SSM " + ssmSerialID);
    }

    /**
     * Reads the details of the given SSM through the HEM and keeps them as the current SSM description
     * @return the details of the SSM, or null if the SSM could not be connected to
     * @throws InstrCommNullReturnException if the HEM doesn't ACK
     * @throws InstrCommUnknownCommandException if the HEM doesn't recognize the command
     * @throws RBRIllegalArgumentException if the HEM reports a problem
     */
    public SSMDescription getSSMDetailsFromSSM(String ssmSerialID) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        // always start with a fresh SSM description
        ssmDescription = new SSMDescription();
        if(!connectToSSM(ssmSerialID))
        {
            return null;
        }

        commandhandler.send_SSM_prefix();
        // get the model and firmware version of the SSM
        String ssmDetails = commandhandler.command_MLM_A(2);
        //remove any excess spaces
        ssmDetails = ssmDetails.replace("  ", " ");
        // remove any commas
        ssmDetails = ssmDetails.replace(",", "");
        // split the string into its components
        String[] characteristics = ssmDetails.split(" ");
        // the model and firmware version are the second and third words
        if(characteristics.length > 2)
        {
            ssmDescription.setModel(characteristics[1]);
            // An "X" in the version marks a developer build; for example, "1x23" sets the flag and
            // becomes "1.23".
            ssmDescription.setDeveloperVersion(characteristics[2].toUpperCase(Locale.ENGLISH).contains("X"));
            characteristics[2] = characteristics[2].toUpperCase(Locale.ENGLISH).replace("X", ".");
            // The version is normalised to three decimals; for example, "1.23" becomes "1.230".
            ssmDescription.setFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", Double.parseDouble(characteristics[2]))));
            // use the channel ID as the serial ID
            ssmDescription.setSerialID(ssmSerialID);
            // Every read below logs its own errors and skips its field, so a partly filled
            // description can still be returned.
            getSSMBaud();
            readSSMSleepTimeout();
            readSSMBatteryVoltage();
            readSSMBHardwareVersion();
            readSSMCharTimeoutEnable();
            readSSMCharTimeout();
            readSSMDisplayAckEnable();
            readSSMDisplayNAckEnable();
            readSSMEscapeDetails();
            readSSMMaxCharacters();
            readSSMMaxRetryCount();
            readSSMRequestAckEnable();
            readSSMSendCharAndEnable();
            readSSMSendCharEnable();
            readSSMSendCharHex();
            readSSMGroups();

            LOG.info("Returning SSM " + ssmSerialID
                    + " details: [" + ssmDescription.getModel()
                    + "][" + ssmDescription.getSerialID()
                    + "][" + ssmDescription.getFirmwareVersion()
                    + "][" + ssmDescription.getBaud()
                    + "][" + ssmDescription.getSleepTimeout() + "]");
        }

        return ssmDescription;
    }

    /**
     * Reads the SSM gain, with the SSM in diagnostic mode while the gain is read
     * @return the gain
     * @throws InstrCommNullReturnException if the HEM doesn't ACK
     * @throws InstrCommUnknownCommandException if the HEM doesn't recognize the command
     * @throws RBRIllegalArgumentException if the HEM reports a problem
     */
    public String getSSMGain() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        String response = null;
        // setSSMDiagnosticMode does a synchronize
        setSSMDiagnosticMode(true);
        synchronized(commandhandler)
        {
            response = commandhandler.command_MLM_SSM_G(2);
        }
        setSSMDiagnosticMode(false);
        return response;
    }

    /**
     * Returns null when the SSM cannot be reached or the read fails.
     */
    private Integer getSSMGroupID(int index)
    {
        boolean connected = false;
        Integer id = null;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    id = commandhandler.command_MLM_SSM_GID(index, 2);
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
        return id;
    }

    @Override
    public String[] getSupportedChannels()
    {
        return hemDescription.getChannels();
    }

    @Override
    public IMLMReport getTestReport() {
        // Null means no test or shipment configuration has been started.
        if(operation == null){
            return null;
        } else {
            return operation.getReport();
        }
    }

    @Override
    public void initialise()
    {

        // only read values from the MLM once it is running on a unit
        readHEMParameters();

        try
        {
            serverMLMModel.instrumentFound();
        } catch (InstrCommException e)
        {
            LOG.error(e.getMessage());
        }
    }

    @Override
    public boolean isConnected()
    {
        String rtnString = null;

        try
        {
            // The answer is a blank string when the HEM is silent, so readInstrumentNameDetails
            // decides the result.
            rtnString = commandhandler.command_A_MLM(2);
        } catch (InstrCommNoAnswerException | InstrCommNullReturnException e)
        {
            rtnString = "";
        } catch (InstrCommIOException | InstrCommUnknownCommandException | InstrCommBusyException e) {
            LOG.error(e.getMessage());
            rtnString = "";
        }

        if(transport.readInstrumentNameDetails(rtnString))
        {
            // there was an answer, and it was formatted correctly
            // the words after the first are the model, the firmware version and the serial ID
            String[] words = rtnString.replace(",", "").split(" ");
            hemDescription.setModel(words[1]);
            // Only the first six characters of the fourth word are kept as the serial ID.
            hemDescription.setSerialID(words[3].substring(0, 6));
            // An "X" in the version marks a developer build; for example, "2x05" sets the flag and
            // is stored as "2.050".
            hemDescription.setDeveloperVersion(words[2].toUpperCase(Locale.ENGLISH).contains("X"));
            words[2] = words[2].toUpperCase(Locale.ENGLISH).replace("X", ".");
            hemDescription.setFirmwareVersion(FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", Double.parseDouble(words[2]))));
            return true;
        }

        return false;
    }

    @Override
    public boolean isConnectedViaNetwork()
    {
        return Boolean.FALSE;
    }

    /**
     * Ask if the thread reading the SSM details has finished
     *
     * @return true if it has finished and the details are for the given SSM, false if it is still running
     */
    @Override
    public boolean isGetSSMDetailsFinished(String ssmSerialID) throws InstrCommException {
        // This expects startGettingSSMDetails to have been called first; once the thread ends,
        // getSSMDetails throws if the details are missing or belong to another SSM.
        if(populateSSMDetailsThread.isAlive())
        {
            return false;
        } else {
            getSSMDetails(ssmSerialID);
            return true;
        }
    }

    @Override
    public boolean isPingingEnabled()
    {
        return isPingingEnabled;
    }

    /**
     * Ask if the HEM has done the currentPollThread
     *
     * @return true if it has done, false if it is yet to do
     */
    @Override
    public boolean isPollingFinished() throws InstrCommException {
        // This expects startPolling to have been called first; once the thread ends,
        // getPollingResults throws if the poll gave no results.
        if(pollThread.isAlive()){
            return false;
        } else {
            getPollingResults();
            return true;
        }
    }

    @Override
    public boolean isSSMDiscoveryFinished() throws InstrCommException {
        if(discoveryThread.isAlive()){
            return false;
        } else {
            // A finished discovery with a null channel list is reported as a failure.
            if (hemDescription.getChannels() == null){
                throw new InstrCommException("Channel list is null");
            } return true;
        }
    }

    /**
     * Runs a bit error rate test from the HEM, with the SSM and the HEM in diagnostic mode
     * @param noOfDigits the size of the test
     * @return the answer from the HEM
     * @throws InstrCommNullReturnException HEM didnt answer
     * @throws InstrCommUnknownCommandException HEM ddint recognize the command
     * @throws RBRIllegalArgumentException noOfDigits invalid
     */
    public String performBERTFromHEM(String noOfDigits) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        String response = null;
        // setSSMDiagnosticMode does a synchronize
        setSSMDiagnosticMode(true);
        // HEM needs to be in diagnostic mode
        setHEMDiagnosticMode(true);
        synchronized(commandhandler)
        {
            response = commandhandler.command_MLM_BERT(noOfDigits);
        }
        // Turn SSM diagnostic mode off
        setSSMDiagnosticMode(false);
        // Turn HEM diagnostic mode off
        setHEMDiagnosticMode(false);
        return response;
    }

    /**
     * Runs a bit error rate test from the SSM, with the SSM and the HEM in diagnostic mode
     *
     * @param noOfDigits the size of the test
     * @return the answer from the SSM
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognize the command
     * @throws RBRIllegalArgumentException noOfDigits not a number
     */
    public String performBERTFromSSM(String noOfDigits) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        String response = null;
        // setSSMDiagnosticMode does a synchronize
        setSSMDiagnosticMode(true);
        // HEM needs to be in diagnostic mode
        setHEMDiagnosticMode(true);
        synchronized(commandhandler)
        {
            response = commandhandler.command_MLM_SSM_BERT(noOfDigits);
        }
        // Turn SSM diagnostic mode off
        setSSMDiagnosticMode(false);
        // Turn HEM diagnostic mode off
        setHEMDiagnosticMode(false);
        return response;
    }

    //main polling command, this goes to the SSM and gets any info it is polling back from the connected instruments
    public void pollNow() throws InstrCommNullReturnException, InstrCommUnknownCommandException {
        LOG.info("Sending poll command");
        // Pinging is enabled again only after a poll returns; a failed poll leaves the ping flag
        // unchanged.
        pollResults = commandhandler.command_MLM_PNOW(2);
        setFSMOKToPing(true);
    }

    private void readHEMBatteryVoltage()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setBatteryVoltage(commandhandler.command_MLM_BV(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * This is synchronized on this object, not on the command handler, so it relies on being
     * called from readHEMParameters.
     */
    private synchronized void readHEMBaud()
    {
        try
        {
            hemDescription.setBaud(commandhandler.command_MLM_BAUD(2));
        } catch (InstrCommException e)
        {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Tries to repopulate the channel details
     */
    private void readHEMChannels()
    {
        synchronized(commandhandler)
        {
            try
            {
                String[] channels = commandhandler.command_MLM_SSM(2);
                this.hemDescription.setChannels(channels);
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readHEMChannelTimeout(){
        try{
            synchronized(commandhandler)
            {
                hemDescription.setChannelTimeout(commandhandler.command_MLM_MDOCDUR(2));
            }
        } catch(Exception e)
        {
            LOG.error(e.getMessage());
        }}

    /**
     * Update the HemDescription with the escape details; firmware 1.3 and later uses an escape sequence,
     * older firmware an escape character
     */
    private void readHEMEscapeDetails()
    {
        synchronized(commandhandler)
        {
            //get the escape sequence
            if(!hemDescription.getFirmwareVersion().isOlderThan(FirmwareVersion.of("1.3")))
            {
                hemDescription.setHasEscapeCharacter(false);
                hemDescription.setHasEscapeCharacterSequence(true);
                try
                {
                    hemDescription.setEscapeSequence(commandhandler.command_MLM_TPESC(2));
                    hemDescription.setEscapeSequenceTimeout(commandhandler.command_MLM_TPESCTO(2));
                    hemDescription.setEscapeSequenceTimeoutEnable(commandhandler.command_MLM_TPESCTOEN(2));
                } catch(Exception e)
                {
                    LOG.error(e.getMessage());
                }
            }
            else
            {
                hemDescription.setHasEscapeCharacter(true);
                hemDescription.setHasEscapeCharacterSequence(false);
                try
                {
                    hemDescription.setEscapeCharacter(commandhandler.command_MLM_TPESCC(2));
                    hemDescription.setEscapeCharacterCount(commandhandler.command_MLM_TPESCCCNT(2));
                } catch(Exception e)
                {
                    LOG.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Hardware flow control is enabled on the serial connection
     */
    private void readHEMHardwareFlowControl()
    {
        try
        {
            synchronized(commandhandler)
            {
                hemDescription.setHWFlowControl(commandhandler.command_MLM_HWF(2));
            }
        } catch(Exception e)
        {
            LOG.error(e.getMessage());
        }

    }

    private void readHEMHardwareVersion()
    {
        synchronized(commandhandler)
        {
            try
            {
                // The hardware version is kept only when the info map has a "hwVersion" key;
                // otherwise the old value stays.
                HashMap<String, String> map = commandhandler.command_MLM_INFO(2);
                if(map.containsKey("hwVersion"))
                {
                    hemDescription.setHWVersion(map.get("hwVersion"));
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readHEMMaxRetryCount(){
        synchronized(commandhandler)
        {
            try{
                hemDescription.setMaxRetryCount(commandhandler.command_MLM_MDRTRY(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Read everything we can about the HEM
     * From the MLM then populate the HEMDescription
     */
    public final synchronized void readHEMParameters()
    {
        LOG.info("**Starting readHEMParameters");
        // read the model, serial ID and firmware version first
        isConnected();
        try
        {
            // Each read below logs and skips its own failure, so only the clock step can end this
            // block early.
            readHEMBaud();
            readHEMBatteryVoltage();
            readHEMHardwareVersion();
            readHEMChannelTimeout();
            readHEMSleepTimeout();
            readHEMHardwareFlowControl();
            readHEMMaxRetryCount();
            readHEMPollDetails();
            readTransparentDetails();

            //get the channels here in case the UI needs to display them
            readHEMChannels();

            long hemtime = getHEMClock();
            long now = System.currentTimeMillis();

            // if the HEM's clock is earlier than the current time set it to be the current time
            if( hemtime < now )
            {
                setHEMClock(now);
            }
        } catch (InstrCommNullReturnException e)
        {
            LOG.error(e.getMessage());
        } catch (InstrCommUnknownCommandException e)
        {
            LOG.error(e.getMessage());
        } catch (InstrCommException e)
        {
            LOG.error(e.getMessage());
        } catch(RBRIllegalArgumentException e)
        {
            LOG.error(e.getMessage());
        }
        LOG.info("**Finished readPrimaryInstrumentParameters");
    }

    /**
     * Get the poll address for the HEM
     */
    private void readHEMPollAddress()
    {
        //HEM may not have this
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollAddress(commandhandler.command_MLM_PADD(2));
            } catch (Exception e)
            {
                // A HEM without this command is expected, so the failure is logged at info level.
                LOG.info(e.getMessage());
            }
        }
    }

    /**
     * Get the poll command
     */
    private void readHEMPollCommand() {
        //HEM may not have this
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollCommand(commandhandler.command_MLM_PCMD(2));
            } catch (Exception e)
            {
                LOG.info(e.getMessage());
            }
        }
    }

    private void readHEMPollDetails()
    {
        // The extended flag is cleared first so a HEM older than 1.3 never keeps a stale true
        // value.
        hemDescription.setHasExtendedPollCommands(false);
        readHEMPollDisplayEnable();
        readHEMPollEnable();
        readHEMPollIntervalTime();
        readHEMPollLatency();
        // Only firmware 1.3 and newer is asked for the extended poll settings.
        if(!hemDescription.getFirmwareVersion().isOlderThan(FirmwareVersion.of("1.3")))
        {
            // the HEM FW should know poll commands, if not only the older polling scheme is available
            hemDescription.setHasExtendedPollCommands(true);
            readHEMPollCommand();
            readHEMPollWakeupCharacterEnable();
            readHEMPollWakeupCharacter();
            readHEMPollSleepEnable();
            readHEMPollAddress();
        }
    }

    private void readHEMPollDisplayEnable()
    {
        //HEM may not have this
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollDisplayEnable(commandhandler.command_MLM_PDISP(2));
            } catch (Exception e)
            {
                LOG.info(e.getMessage());
            }
        }
    }

    /**
     * Get the current poll enable state from the MLM
     */
    private void readHEMPollEnable()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollEnable(commandhandler.command_MLM_PEN(2));
            } catch (Exception e)
            {
                LOG.info(e.getMessage());
            }
        }
    }

    /**
     * This is the pause time between polls
     */
    private void readHEMPollIntervalTime()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollInterval(commandhandler.command_MLM_PINT(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Get the poll latency
     */
    private synchronized void readHEMPollLatency()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollLatency(commandhandler.command_MLM_PDEL(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * get the poll sleep enable
     */
    private void readHEMPollSleepEnable()
    {
        //HEM may not have this
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollSleepEnable(commandhandler.command_MLM_PSLPEN(2));
            } catch (Exception e)
            {
                LOG.info(e.getMessage());
            }
        }
    }

    /**
     * get the poll wakeup character
     */
    private void readHEMPollWakeupCharacter()
    {
        //HEM may not have this
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollWakeupCharacter(commandhandler.command_MLM_PWUPCHAR(2));
            } catch (Exception e)
            {
                LOG.info(e.getMessage());
            }
        }
    }

    /**
     * get the poll wakeup character enable
     */
    private void readHEMPollWakeupCharacterEnable() {
        //HEM may not have this
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setPollWakeupCharacterEnable(commandhandler.command_MLM_PWUPEN(2));
            } catch (Exception e)
            {
                LOG.info(e.getMessage());
            }
        }
    }

    public void readHEMSleepTimeout()
    {
        try
        {
            synchronized(commandhandler)
            {
                hemDescription.setSleepTimeout(commandhandler.command_MLM_ZTO(2));
            }
        } catch (Exception e)
        {
            LOG.error(e.getMessage());
        }

    }

    private void readHEMTransparentCharTimeout()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setCharacterTimeout(commandhandler.command_MLM_TPCTO(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readHEMTransparentCharTimeoutEnable()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setCharacterTimeoutEnable(commandhandler.command_MLM_TPCTOEN(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readHEMTransparentDisplayAckEnable()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setDisplayACKEnable(commandhandler.command_MLM_TPACKDSP(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readHEMTransparentDisplayNAckEnable()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setDisplayNACKEnable(commandhandler.command_MLM_TPNAKDSP(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }

        }
    }

    private void readHEMTransparentMaxCharacters()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setMaxCharacters(commandhandler.command_MLM_TPMXC(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readHEMTransparentRequestAckEnable()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setRequestACKEnable(commandhandler
                        .command_MLM_TPACK(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readHEMTransparentSendChar()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setSendCharacterEnable(commandhandler.command_MLM_TPSNDEN(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readHEMTransparentSendCharAndEnable()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setSendCharAndEnable(commandhandler.command_MLM_TPSNDC2(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private synchronized void readHEMTransparentSendCharHex()
    {
        synchronized(commandhandler)
        {
            try
            {
                hemDescription.setSendCharacter(commandhandler.command_MLM_TPSNDC(2));
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Errors are only logged here
     * It's the callers responsibility to validate the result
     */
    public void readSSMBatteryVoltage()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setBatteryVoltage(commandhandler.command_MLM_BV(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * It's the callers responsibility to validate the result
     */
    public void readSSMBHardwareVersion()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    HashMap<String, String> map = commandhandler.command_MLM_INFO(2);
                    if(map.containsKey("hwVersion"))
                    {
                        ssmDescription.setHWVersion(map.get("hwVersion"));
                    }
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMCharTimeout()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setCharacterTimeout(commandhandler.command_MLM_TPCTO(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMCharTimeoutEnable()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setCharacterTimeoutEnable(commandhandler.command_MLM_TPCTOEN(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMDisplayAckEnable()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setDisplayACKEnable(commandhandler.command_MLM_TPACKDSP(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMDisplayNAckEnable()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setDisplayNACKEnable(commandhandler.command_MLM_TPNAKDSP(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }

        }
    }

    private void readSSMEscapeDetails() {
        boolean connected = false;
        synchronized (commandhandler) {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch (Exception e)
            {
                LOG.error(e.getMessage());
            }

            //get the escape sequence
            if (!ssmDescription.getFirmwareVersion().isOlderThan(FirmwareVersion.of("1.3")))
            {
                ssmDescription.setHasEscapeCharacter(false);
                ssmDescription.setHasEscapeCharacterSequence(true);
                try
                {
                    if (connected)
                    {
                        // The prefix is sent before every SSM command because each one routes only
                        // the command that follows it.
                        commandhandler.send_SSM_prefix();
                        ssmDescription.setEscapeSequence(commandhandler.command_MLM_TPESC(2));
                        commandhandler.send_SSM_prefix();
                        ssmDescription.setEscapeSequenceTimeout(commandhandler.command_MLM_TPESCTO(2));
                        commandhandler.send_SSM_prefix();
                        ssmDescription.setEscapeSequenceTimeoutEnable(commandhandler.command_MLM_TPESCTOEN(2));
                        lastHeardFromSSM = System.currentTimeMillis();
                    }
                } catch (Exception e)
                {
                    LOG.error(e.getMessage());
                }
            }
            else {
                ssmDescription.setHasEscapeCharacter(true);
                ssmDescription.setHasEscapeCharacterSequence(false);
                try
                {
                    if (connected)
                    {
                        commandhandler.send_SSM_prefix();
                        ssmDescription.setEscapeCharacter(commandhandler.command_MLM_TPESCC(2));
                        commandhandler.send_SSM_prefix();
                        ssmDescription.setEscapeCharacterCount(commandhandler.command_MLM_TPESCCCNT(2));
                        lastHeardFromSSM = System.currentTimeMillis();
                    }
                } catch (Exception e)
                {
                    LOG.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Each group ID is read in its own lock; a failed read stores null for that group.
     */
    private void readSSMGroups()
    {
        ssmDescription.setGID1(getSSMGroupID(1));
        ssmDescription.setGID2(getSSMGroupID(2));
        ssmDescription.setGID3(getSSMGroupID(3));
    }

    private void readSSMMaxCharacters()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setMaxCharacters(commandhandler.command_MLM_TPMXC(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMMaxRetryCount()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setMaxRetryCount(commandhandler.command_MLM_MDRTRY(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMRequestAckEnable()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setRequestACKEnable(commandhandler.command_MLM_TPACK(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMSendCharAndEnable()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setSendCharAndEnable(commandhandler.command_MLM_TPSNDC2(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMSendCharEnable()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setSendCharacterEnable(commandhandler.command_MLM_TPSNDEN(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readSSMSendCharHex()
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setSendCharacter(commandhandler.command_MLM_TPSNDC(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }


    /**
     * Read the SSM sleep timeout; errors are only logged
     * It's the callers responsibility to ensure the return is correct
     */
    public void readSSMSleepTimeout() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        synchronized(commandhandler)
        {
            try
            {
                connected = connectToSSM(ssmDescription.getSerialID());
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
            try
            {
                if(connected)
                {
                    commandhandler.send_SSM_prefix();
                    ssmDescription.setSleepTimeout(commandhandler.command_MLM_ZTO(2));
                    lastHeardFromSSM = System.currentTimeMillis();
                }
            } catch(Exception e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    private void readTransparentDetails()
    {
        readHEMTransparentMaxCharacters();
        readHEMTransparentSendCharHex();
        readHEMTransparentSendChar();
        readHEMTransparentSendCharAndEnable();
        readHEMTransparentCharTimeout();
        readHEMTransparentCharTimeoutEnable();
        readHEMTransparentRequestAckEnable();
        readHEMTransparentDisplayAckEnable();
        readHEMTransparentDisplayNAckEnable();
        readHEMEscapeDetails();
    }

    /**
     * Resets the HEM EEPROM and restarts the HEM, then waits for it to come back.
     *
     * @throws InstrCommNullReturnException HEM doesn't ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     * @throws RBRIllegalArgumentException If the HEM returns complaining of garbage comms.
     */
    public void resetHEM() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        //lock up the command handler while we are resetting
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_EE_RESET();
            commandhandler.command_MLM_RESET();
        }
        try
        {
            // This 2 s wait lets the HEM restart; an interrupt ends the wait silently.
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
    }

    /**
     * Sends the MS restart command to the HEM.
     * @throws InstrCommNullReturnException
     * @throws InstrCommUnknownCommandException
     * @throws RBRIllegalArgumentException
     */
    public void resetHEM_MS() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_MS_RESET();
        }
    }

    /**
     * Sends the MS2 restart command to the HEM.
     * @throws InstrCommNullReturnException
     * @throws InstrCommUnknownCommandException
     * @throws RBRIllegalArgumentException
     */
    public void resetHEM_MS2() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_MS2_RESET();
        }
    }

    // Restart the SSM via the HEM
    public void resetSSM() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_SSM_RESET();
        }
    }

    /**
     * Resets the SSM EEPROM via the HEM and waits for the SSM
     */
    public void resetSSM_EEPROM() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_SSM_EE_RESET();
        }
        try
        {
            // This 3 s wait lets the SSM recover after the EEPROM reset; an interrupt ends it
            // silently.
            Thread.sleep(3000);
        } catch (InterruptedException e) {}
    }

    /**
     * Sends the MS restart command to the SSM via the HEM.
     *
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     * @throws RBRIllegalArgumentException HEM reported a problem
     */
    public void resetSSM_MS() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_SSM_MS_RESET();
        }
    }

    /**
     * Sends the MS2 restart command to the SSM via the HEM.
     *
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     * @throws RBRIllegalArgumentException HEM reported a problem
     */
    public void resetSSM_MS2() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_SSM_MS2_RESET();
        }
    }

    @Override
    public void setFSMOKToPing(boolean enablePing)
    {
        isPingingEnabled = enablePing;
    }

    /**
     * Set the HEM baud, ensuring that the baud is a supported one
     * @param baud The HEM baud to save for next time
     * @throws InstrCommException If the HEM doesn't recognise the command.
     * @throws IOException If the Baud rate doesnt work
     * @throws RBRIllegalArgumentException If the baud is not one we support
     */
    @Override
    public void setHEMBaud(int baud) throws InstrCommException, IOException, RBRIllegalArgumentException
    {
        // Make sure the new speed is in the list of supported baud rates
        boolean isBaudValid = false;
        int huntBaud;
        // Only a baud in HEM_BAUDS is sent; for any other value nothing is sent and
        // RBRIllegalArgumentException is thrown.
        for (Integer supportedBaud : BaudUtility.HEM_BAUDS) {
            huntBaud = supportedBaud;
            if (huntBaud == baud) {
                try {
                    // The response-time multiplier for the new baud is passed along with the
                    // command.
                    commandhandler.command_MLM_BAUD(baud, BaudUtility.getResponseTimeMultiplier(baud), 2);
                    isBaudValid = true;
                    break;
                }
                catch (InstrCommException ce) {
                    LOG.error(ce.getMessage());
                    // A command failure is rethrown as a new InstrCommException that carries the
                    // message only.
                    throw new InstrCommException(ce.getMessage());
                }
            }
        }

        if (!isBaudValid) {
            throw new RBRIllegalArgumentException("Baud rate " + baud + " is not a supported HEM baud rate");
        }
    }

    @Override
    public void setHEMChannelTimeout(double timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        commandhandler.command_MLM_MDOCDUR(timeout, 2);
        // The description is updated only after the HEM accepts the value, so a rejected value
        // leaves it unchanged.
        hemDescription.setChannelTimeout(timeout);
    }

    /**
     * Set the character timeout for a HEM. This is the time between transmit characters in a
     * serial stream of data
     *
     * @param charTimeout Character timeout in seconds
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     * @throws RBRIllegalArgumentException charTimeout outside range
     */
    @Override
    public void setHEMCharTimeout(double charTimeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPCTO(charTimeout, 2);
            hemDescription.setCharacterTimeout(charTimeout);
        }
    }
    /**
     * Sets or clears the MLM character timeout enabled flag.
     *
     * @param charTimeoutEnable True if set, false if not
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setHEMCharTimeoutEnable(boolean charTimeoutEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPCTOEN(charTimeoutEnable, 2);
            hemDescription.setCharacterTimeoutEnable(charTimeoutEnable);
        }
    }

    @Override
    public void setHEMClock(long time) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            LOG.info("LocalDateTime: " + time);
            // The time is given in milliseconds and converted to the HEM's string format.
            commandhandler.command_MLM_T(RBRUtilities.convertDatetoHEMString(time), 2);
        }
    }

    public void setHEMDiagnosticMode(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_DEN(enable, 2);
        }
    }

    @Override
    public void setHEMDisplayAckEnable(boolean displayAckEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPACKDSP(displayAckEnable, 2);
            hemDescription.setDisplayACKEnable(displayAckEnable);
        }
    }

    @Override
    public void setHEMDisplayNAckEnable(boolean displayNAckEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPNAKDSP(displayNAckEnable, 2);
            hemDescription.setDisplayNACKEnable(displayNAckEnable);
        }
    }

    /**
     * Set how many escape characters must precede the configured Escape Sequence for
     * transparent mode to be terminated.
     * @param escapeCharCount number of occurrences of the Escape Character that must come before the Escape Sequence
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setHEMEscapeCharCount(int escapeCharCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPESCCCNT(escapeCharCount, 2);
            hemDescription.setEscapeCharacterCount(escapeCharCount);
        }
    }

    /**
     * Change the byte that is used as an escape character
     * @param escapeCharHex Hex of the character to change to
     * @throws InstrCommNullReturnException HEM didn't ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     */
    @Override
    public void setHEMEscapeCharHex(String escapeCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPESCC(escapeCharHex, 2);
            hemDescription.setEscapeCharacter(escapeCharHex);
        }
    }

    @Override
    public void setHEMEscapeSequence(String[] sequence) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPESC(sequence, 2);
            hemDescription.setEscapeSequence(sequence);
        }
    }

    @Override
    public void setHEMEscapeSequenceTimeout(int timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPESCTO(timeout, 2);
            hemDescription.setEscapeSequenceTimeout(timeout);
        }
    }

    @Override
    public void setHEMEscapeSequenceTimeoutEnable(boolean escapeSequenceTimeoutEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPESCTOEN(escapeSequenceTimeoutEnable, 2);
            hemDescription.setEscapeSequenceTimeoutEnable(escapeSequenceTimeoutEnable);
        }
    }

    /**
     * Turn on and off the hardware flow control
     *
     * @param enableHWF Enable 'true' Disable 'false'
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setHEMHardwareFlowControlEnable(boolean enableHWF) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        commandhandler.command_MLM_HWF(enableHWF, 2);
        hemDescription.setHWFlowControl(enableHWF);
    }

    /**
     *
     * @param maxCharacters the maximum number of characters
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setHEMMaxCharacters(int maxCharacters) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPMXC(maxCharacters, 2);
            hemDescription.setMaxCharacters(maxCharacters);
        }
    }

    /**
     *
     * @param maxRetryCount the maximum retry count
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setHEMMaxRetryCount(int maxRetryCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_MDRTRY(maxRetryCount, 2);
            hemDescription.setMaxRetryCount(maxRetryCount);
        }
    }

    /**
     * The poll address for the HEM
     * @param address the HEM polls address
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     * @throws RBRIllegalArgumentException
     */
    @Override
    public void setHEMPollAddress(int address) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        commandhandler.command_MLM_PADD(address, 2);
        hemDescription.setPollAddress(address);
    }

    /**
     * Command the new poll string for the HEM
     * @param command string giving the new poll string
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     * @throws RBRIllegalArgumentException
     */
    @Override
    public void setHEMPollCommand(String[] command) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        commandhandler.command_MLM_PCMD(command, 2);
        hemDescription.setPollCommand(command);
    }

    /**
     * Enable polling for the HEM?
     * @param pollEnable true to enable pollin
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise command
     */
    @Override
    public void setHEMPollEnable(boolean pollEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_PEN(pollEnable, 2);
            hemDescription.setPollEnable(pollEnable);
        }
    }

    /**
     * Pause between polls
     * @param pollIntervalTime the poll interval
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise command
     * @throws RBRIllegalArgumentException pollIntervalTime out of range
     */
    @Override
    public void setHEMPollIntervalTime(int pollIntervalTime) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_PINT(pollIntervalTime,2);
            hemDescription.setPollInterval(pollIntervalTime);
        }
    }

    /**
     * Set the latency
     * @param latency the poll latency
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didnt recognize the command
     * @throws RBRIllegalArgumentException Latency not in range
     */
    @Override
    public void setHEMPollLatency(int latency) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        commandhandler.command_MLM_PDEL(latency, 2);
        hemDescription.setPollLatency(latency);
    }

    @Override
    public void setHEMPollSleepEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        commandhandler.command_MLM_PSLPEN(enable, 2);
        hemDescription.setPollSleepEnable(enable);
    }

    /**
     * Sets the HEM poll wakeup character
     *
     * @param character the new wakeup character in hex
     * @throws InstrCommNullReturnException HEM didnt answer
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     * @throws RBRIllegalArgumentException character argument is not right
     */
    @Override
    public void setHEMPollWakeupCharacter(String character) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        commandhandler.command_MLM_PWUPCHAR(character, 2);
        hemDescription.setPollWakeupCharacter(character);
    }

    /**
     * Enable wakeup character
     *
     * @param enable true to enable wakeup
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didnt recognise the value
     * @throws RBRIllegalArgumentException if enable is bad
     */
    @Override
    public void setHEMPollWakeupCharacterEnable(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        commandhandler.command_MLM_PWUPEN(enable, 2);
        hemDescription.setPollWakeupCharacterEnable(enable);
    }

    /**
     * Turn on/off the HEM request Ack Enable. This is the Ack mode of transparent mode
     *
     * @param requestAckEnable true if set
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setHEMRequestAckEnable(boolean requestAckEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPACK(requestAckEnable, 2);
            hemDescription.setRequestACKEnable(requestAckEnable);
        }
    }

    // Update both the HEM and the HEMDescription with the new SendCharAndEnable
    @Override
    public void setHEMSendCharAndEnable(boolean sendCharAndEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPSNDC2(sendCharAndEnable, 2);
            hemDescription.setSendCharAndEnable(sendCharAndEnable);
        }
    }

    @Override
    public void setHEMSendCharEnable(boolean sendChar) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPSNDEN(sendChar, 2);
            hemDescription.setSendCharacterEnable(sendChar);
        }
    }

    // Update both the HEM and the HEMDescription with the new SendCharacterHex
    @Override
    public void setHEMSendCharHex(String sendCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_TPSNDC(sendCharHex, 2);
            hemDescription.setSendCharacter(sendCharHex);
        }
    }

    /**
     * Set the HEM sleep timeout
     * @param timeout time in seconds to wait before sleeping
     * @throws InstrCommNullReturnException HEM didnt ACK
     * @throws InstrCommUnknownCommandException HEM didnt recognise the command
     * @throws RBRIllegalArgumentException timeout is out of range
     */
    @Override
    public void setHEMSleepTimeout(double timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        commandhandler.command_MLM_ZTO(timeout, 2);
        hemDescription.setSleepTimeout(timeout);
    }

    /**
     * Set the Baud rate setting for an SSM.
     * @param baud for the SSM
     * @throws com.jalrivio.ruskin.server.common.exceptions.InstrCommException If the SSM doesn't recognise the command
     * @throws IOException If the Baud rate doesnt work
     * @throws RBRIllegalArgumentException If the baud is not one we support or the SSM could not be connected to
     */
    @Override
    public void setSSMBaud(String ssmSerialID, int baud) throws InstrCommException, IOException, RBRIllegalArgumentException
    {
        // Make sure the new speed is in the list of supported baud rates
        boolean connected = false;
        boolean isBaudValid = false;
        int huntBaud;
        for (Integer supportedBaud : BaudUtility.SSM_BAUDS)
        {
            huntBaud = supportedBaud;
            if (huntBaud == baud){
                // Only the first match is tried; if the SSM cannot be connected to, a supported
                // baud also ends in RBRIllegalArgumentException.
                connected = connectToSSM(ssmSerialID);
                if(connected)
                {
                    try {
                        commandhandler.send_SSM_prefix();
                        // The SSM baud command uses 1 here, where the other commands use 2.
                        commandhandler.command_MLM_SSM_BAUD(baud, 1);
                        isBaudValid = true;
                        break;
                    }
                    catch (InstrCommException ce) {
                        // On failure the channel is closed before rethrowing, so the next logon
                        // starts clean.
                        commandhandler.command_MLM_XK();
                        LOG.error(ce.getMessage());
                        throw new InstrCommException(ce.getMessage());
                    }
                }
                break;
            }
        }

        if (!isBaudValid) {
            throw new RBRIllegalArgumentException("Baud rate " + baud + " is not a supported HEM baud rate");
        }
    }

    /**
     * Set the MLM character timeout through the SSM.
     * @param ssmSerialID The SSM
     * @param ssmCharTimeout float value of the char timeout to set
     * @throws InstrCommNullReturnException HEM didn't ACK
     * @throws InstrCommUnknownCommandException HEM didnt recognise the command
     * @throws RBRIllegalArgumentException The parameter is not the right form
     */
    @Override
    public void setSSMCharTimeout(String ssmSerialID, double ssmCharTimeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        // If the logon fails, nothing is sent and the description is unchanged, with no exception.
        if(connectToSSM(ssmSerialID))
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPCTO(ssmCharTimeout, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setCharacterTimeout(ssmCharTimeout);
        }
    }

    /**
     * Set the MLM character timeout enable flag through the SSM.
     * @param ssmSerialID The SSM
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     * @throws RBRIllegalArgumentException The parameter is not the right form
     */
    @Override
    public void setSSMCharTimeoutEnable(String ssmSerialID, boolean ssmCharTimeoutEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        if(connectToSSM(ssmSerialID))
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPCTOEN(ssmCharTimeoutEnable, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setCharacterTimeoutEnable(ssmCharTimeoutEnable);
        }
    }

    public void setSSMDiagnosticMode(boolean enable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized(commandhandler)
        {
            commandhandler.command_MLM_SSM_DEN(enable, 2);
        }
    }

    @Override
    public void setSSMDisplayAckEnable(String ssmSerialID, boolean ssmDisplayAckEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPACKDSP(ssmDisplayAckEnable, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setDisplayACKEnable(ssmDisplayAckEnable);
        }
    }

    @Override
    public void setSSMDisplayNAckEnable(String ssmSerialID, boolean ssmDisplayNAckEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPNAKDSP(ssmDisplayNAckEnable, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setDisplayNACKEnable(ssmDisplayNAckEnable);
        }
    }

    /**
     * Set how many escape characters must precede the configured Escape Sequence for
     * transparent mode to be terminated.
     * @param ssmEscapeCharCount number of occurrences of the Escape Character that must come before the Escape Sequence
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setSSMEscapeCharCount(String ssmSerialID, int ssmEscapeCharCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPESCCCNT(ssmEscapeCharCount, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setEscapeCharacterCount(ssmEscapeCharCount);
        }
    }

    /**
     * Change the byte that is used as an escape character
     * @param ssmEscapeCharHex Hex of the character to change to
     * @throws InstrCommNullReturnException HEM didn't ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     */
    @Override
    public void setSSMEscapeCharHex(String ssmSerialID, String ssmEscapeCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPESCC(ssmEscapeCharHex, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setEscapeCharacter(ssmEscapeCharHex);
        }
    }

    @Override
    public void setSSMEscapeSequence(String ssmSerialID, String[] ssmEscapeSequence) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        // The logon and the command are locked together so no other thread can switch channels in
        // between.
        synchronized (commandhandler) {
            if (connectToSSM(ssmSerialID)) {
                commandhandler.send_SSM_prefix();
                commandhandler.command_MLM_TPESC(ssmEscapeSequence, 2);
                ssmDescription.setEscapeSequence(ssmEscapeSequence);
                lastHeardFromSSM = System.currentTimeMillis();

            }
        }
    }

    @Override
    public void setSSMEscapeSequenceTimeout(String ssmSerialID, int ssmEscapeSequenceTimeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized (commandhandler) {
            if (connectToSSM(ssmSerialID)) {
                commandhandler.send_SSM_prefix();
                commandhandler.command_MLM_TPESCTO(ssmEscapeSequenceTimeout, 2);
                ssmDescription.setEscapeSequenceTimeout(ssmEscapeSequenceTimeout);
                lastHeardFromSSM = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void setSSMEscapeSequenceTimeoutEnable(String ssmSerialID, boolean ssmEscapeSequenceTimeoutEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        synchronized (commandhandler) {
            if (connectToSSM(ssmSerialID)) {
                commandhandler.send_SSM_prefix();
                commandhandler.command_MLM_TPESCTOEN(ssmEscapeSequenceTimeoutEnable, 2);
                lastHeardFromSSM = System.currentTimeMillis();
                ssmDescription.setEscapeSequenceTimeoutEnable(ssmEscapeSequenceTimeoutEnable);
            }
        }
    }

    /**
     * Set one of the three group IDs of the SSM
     * @param ssmSerialID the SSM
     * @param groupIDIndex which group ID to set, 1 to 3
     * @param groupID the new group ID
     * @throws InstrCommNullReturnException HEM didn't ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     */
    @Override
    public void setSSMGID(String ssmSerialID, int groupIDIndex, int groupID) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_SSM_GID(groupIDIndex, groupID, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            // Index values other than 1 to 3 are still sent to the SSM but are not stored in the
            // description.
            switch(groupIDIndex)
            {
                case 1:
                    ssmDescription.setGID1(groupID);
                    break;
                case 2:
                    ssmDescription.setGID2(groupID);
                    break;
                case 3:
                    ssmDescription.setGID3(groupID);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     *
     * @param ssmMaxCharacters the maximum number of characters
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     * @throws RBRIllegalArgumentException maxCharacters outside range
     */
    @Override
    public void setSSMMaxCharacters(String ssmSerialID, int ssmMaxCharacters) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPMXC(ssmMaxCharacters, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setMaxCharacters(ssmMaxCharacters);
        }
    }

    /**
     * Set max MLM retry count for the SSM
     * @param ssmMaxRetryCount Max retry count
     * @throws InstrCommNullReturnException HEM didn't ACK
     * @throws InstrCommUnknownCommandException HEM didn't recognise the command
     * @throws RBRIllegalArgumentException Arg is out of range
     */
    @Override
    public void setSSMMaxRetryCount(String ssmSerialID, int ssmMaxRetryCount) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_MDRTRY(ssmMaxRetryCount, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setMaxRetryCount(ssmMaxRetryCount);
        }
    }

    /**
     * Turn on/off the SSM request Ack Enable. This is the Ack mode of transparent mode
     *
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setSSMRequestAckEnable(String ssmSerialID, boolean ssmRequestAckEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPACK(ssmRequestAckEnable, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setRequestACKEnable(ssmRequestAckEnable);
        }
    }

    /**
     * Turn on/off the SSM send char and enable.
     *
     * @param ssmSerialID String, The SSM we're sending to
     * @param ssmSendCharAndEnable boolean, The SendCharAndEnable we're sending.
     * @throws InstrCommNullReturnException HEM did not ACK
     * @throws InstrCommUnknownCommandException HEM did not recognise the command
     */
    @Override
    public void setSSMSendCharAndEnable(String ssmSerialID, boolean ssmSendCharAndEnable) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPSNDC2(ssmSendCharAndEnable, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setSendCharAndEnable(ssmSendCharAndEnable);
        }
    }

    @Override
    public void setSSMSendCharEnable(String ssmSerialID, boolean ssmSendChar) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPSNDEN(ssmSendChar, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setSendCharacterEnable(ssmSendChar);
        }
    }

    /**
     * Update both the SSM and the SSMDescription by sending the new SendCharacterHex
     *
     * @throws InstrCommNullReturnException if the SSM didnt ACK
     * @throws InstrCommUnknownCommandException if the SSM didnt recognise the command
     * @throws RBRIllegalArgumentException sendCharHex incorrect
     */
    @Override
    public void setSSMSendCharHex(String ssmSerialID, String ssmSendCharHex) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        boolean connected = false;
        connected = connectToSSM(ssmSerialID);
        if(connected)
        {
            commandhandler.send_SSM_prefix();
            commandhandler.command_MLM_TPSNDC(ssmSendCharHex, 2);
            lastHeardFromSSM = System.currentTimeMillis();
            ssmDescription.setSendCharacter(ssmSendCharHex);
        }
    }

    /**
     * Set the SSM sleep timeout
     * @param timeout time in seconds to wait before sleeping
     */
    @Override
    public void setSSMSleepTimeout(String ssmSerialID, double timeout) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException
    {
        if(connectToSSM(ssmSerialID))
        {
            commandhandler.send_SSM_prefix();
            // Unlike the other SSM setters, this one does not refresh the last-heard time.
            commandhandler.command_MLM_ZTO(timeout, 2);
            ssmDescription.setSleepTimeout(timeout);
        }
    }


    @Override
    public void shutdown()
    {
        LOG.warn("Instrument shutdown");
        transport.instrumentDisconnected();
    }

    /**
     * Start the separate Thread to connect to an RBR data logger
     * @param ssmSerialID the logger we want to get a connection to
     * @throws RBRIllegalArgumentException If ssmSerialID is not 6 characters long
     */
    public void startConnectingToInstrument(String ssmSerialID) throws RBRIllegalArgumentException
    {
        // Serial IDs must be exactly six characters, matching the six kept by isConnected.
        if (ssmSerialID.length() != 6)
        {
            throw new RBRIllegalArgumentException("ssmSerialID "
                    + ssmSerialID + " is not 6 characters long");
        }
        connectToRBRLoggerThread = new ConnectToRBRInstrumentThread(this,ssmSerialID);
        connectToRBRLoggerThread.start();
    }

    /**
     * Start the separate Thread that reads the details of an SSM
     * @param ssmSerialID - The serial Id of the SSM
     * @throws RBRIllegalArgumentException - ssmSerialID is not 6 characters long
     */
    @Override
    public void startGettingSSMDetails(String ssmSerialID) throws RBRIllegalArgumentException {
        // The description is cleared before validation, so even a rejected ID makes getSSMDetails
        // throw until new details arrive.
        ssmDescription = null;
        if (ssmSerialID.length() != 6)
        {
            throw new RBRIllegalArgumentException("ssmSerialID "
                    + ssmSerialID + " is not 6 characters long");
        }
        populateSSMDetailsThread = new PopulateSSMDetailsThread(this, ssmSerialID);
        populateSSMDetailsThread.start();
    }

    /**
     * Start Polling the logger in a separate thread
     */
    @Override
    public void startPolling() {
        LOG.info("Starting to poll");
        // Results are cleared first so isPollingFinished cannot report an older poll as the result
        // of this one.
        pollResults = null;
        pollThread = new PollThread(this);
        pollThread.start();
    }

    /**
     * Start discovering the connected SSMs
     */
    @Override
    public void startSSMDiscovery()
    {
        discoveryThread = new DiscoveryThread(this);
        discoveryThread.start();
    }

    /**
     *
     * @param type Type of test
     * @param resistance resistance of external load
     */
    @Override
    public void startTest(MLMTestType type, String resistance) {
        if(operationThread != null && operationThread.isAlive()){
            operationThread.interrupt();
        }
        operation = new MLMTest(type, this, resistance);
        operationThread = new Thread(operation);
        operationThread.start();
    }

    /**
     * Thread to discover what SSMs are connected to this HEM
     */
    private static class DiscoveryThread extends Thread
    {
        private RBRPhysicalMLM instrument;

        DiscoveryThread(RBRPhysicalMLM instrument)
        {
            this.instrument = instrument;
        }

        @Override
        public void run()
        {
            try
            {
                // make sure the HEM is not on a channel
                instrument.disconnectFromSSM();
                // Now ask the HEM to discover the attached SSMs
                instrument.discoverAttachedSSMs();
            }
            // on failure the channel list is left as it was
            catch (InstrCommNullReturnException e)
            {
                LOG.error(e.getMessage());
            } catch (InstrCommUnknownCommandException e)
            {
                LOG.error(e.getMessage());
            }
        }
    }

    /**
     * Thread to Poll the SSM
     */
    private static class PollThread extends Thread {

        private RBRPhysicalMLM instrument;

        PollThread(RBRPhysicalMLM instrument){
            this.instrument = instrument;
        }

        @Override
        public void run(){
            try
            {
                instrument.pollNow();
            }
            catch (InstrCommNullReturnException e){
                LOG.error(e.getMessage());
            }
            catch (InstrCommUnknownCommandException e) {
                LOG.error(e.getMessage());
            }
        }

    }

}
