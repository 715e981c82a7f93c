/*
 * Passes HEM settings, SSM settings keyed by an ssmID string, time, polling, discovery and test
 * requests straight to one MLMServerModel, and returns its results and exceptions unchanged. Most
 * methods are synchronized, so those calls are serialized on this proxy's monitor; the rest take
 * no lock at all. The proxy keeps no state beyond the server reference, checks no argument, and
 * imposes no order between a start call, its matching is...Finished query and the get call that
 * reads the result. Any such ordering is left to the server model.
 */
package com.jalrivio.ruskin.ui.core;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.MLMServerModel;

import java.net.MalformedURLException;

/**
 * Instances hold no mutable data, so the lock taken by the synchronized methods guards only the
 * sequence of calls into the server, not anything stored in this class.
 */
public class MLMProxy
{
	/**
	 * Set once in the constructor and never replaced. Every method except isHardwareConnected
	 * dereferences it, so a null server fails only at the first forwarded call, with a
	 * NullPointerException.
	 */
	private final MLMServerModel server;

	/**
	 * Callers must catch or declare the checked MalformedURLException named in this signature.
	 */
	public MLMProxy( MLMServerModel server ) throws MalformedURLException {
		this.server = server;
	}
	
	/**
	 * Not synchronized, so it can run while another thread is inside a synchronized call on this
	 * proxy. It declares no checked exceptions, so any failure here can only be an unchecked one.
	 */
	public void configureForShipment( ConfigurationProperties configProperties ) {

		server.configureForShipment( configProperties );
	}

	/**
	 * Returns the voltage as the server's String, unparsed. The fatal, error and warning
	 * exceptions pass through untouched, as they do in every forwarding method that declares them.
	 */
	public synchronized String getHEMBatteryVoltage() throws RBRFatalException, RBRWarningException, RBRErrorException {

		return server.getHEMBatteryVoltage();
	}

	public synchronized HEMDescription getHEMDetails() throws RBRFatalException, RBRErrorException, RBRWarningException {
		
		return server.getHEMDetails();
	}

	/**
	 * The name differs from the server call: HEM time is read with server.getTime(), and
	 * setHEMTime mirrors this with server.setTime(). The long is returned as given, with no unit
	 * conversion here.
	 */
	public synchronized long getHEMTime() throws RBRFatalException, RBRErrorException, RBRWarningException {

		return server.getTime();
	}

	/**
	 * Returns the server's Object array without casting or checking its element types, so callers
	 * must cast each element themselves.
	 */
	public synchronized Object[] getPollingResults() throws RBRFatalException, RBRErrorException, RBRWarningException {

		return server.getPollingResults();
	}

	/**
	 * The ssmID is passed through without validation; an unknown or null ID is handled only by the
	 * server model.
	 */
	public synchronized String getSSMBatteryVoltage( String ssmID ) throws RBRFatalException, RBRWarningException, RBRErrorException {

		return server.getSSMBatteryVoltage( ssmID );
	}

	/**
	 * One of three SSM detail calls, with startGettingSSMDetails and isGetSSMDetailsFinished, all
	 * keyed by the same ssmID. This proxy does not check that the other two were called first.
	 */
	public synchronized SSMDescription getSSMDetails( String ssmID ) throws RBRFatalException, RBRErrorException, RBRWarningException {
	
		return server.getSSMDetails( ssmID );
	}

	/**
	 * Like getPollingResults, returns an untyped Object array unchanged.
	 */
	public synchronized Object[] getSupportedChannels() throws RBRFatalException, RBRErrorException, RBRWarningException {
		
		return server.getSupportedChannels();
	}

	/**
	 * Not synchronized and declares no checked exceptions, so it can be called while a
	 * synchronized HEM or SSM call holds this proxy's lock.
	 */
	public IMLMReport getTestReport() {

		return server.getTestReport();
	}

	/**
	 * Returns a boxed Boolean. Unboxing it into a boolean would throw NullPointerException if the
	 * server returned null.
	 */
	public synchronized Boolean isGetSSMDetailsFinished( String ssmID ) throws RBRFatalException, RBRWarningException, RBRErrorException {

		return server.isGetSSMDetailsFinished( ssmID );
	}

    // Always reports that no hardware is connected.
    public boolean isHardwareConnected() {
        return false;
    }

	public synchronized Boolean isPollingFinished() throws RBRFatalException, RBRWarningException, RBRErrorException {

		return server.isPollingFinished();
	}
	
	/**
	 * Delegates to the server, unlike isHardwareConnected, which answers false without consulting
	 * it.
	 */
	public boolean isSimulated() {

		return server.isSimulated();
	}
	
	/**
	 * Completion query for startSSMDiscovery; each poll of this flag is its own synchronized call.
	 */
	public synchronized Boolean isSSMDiscoveryFinished() throws RBRFatalException, RBRWarningException, RBRErrorException {

		return server.isSSMDiscoveryFinished();
	}
	
	/**
	 * Boxed Integer, Double and Boolean arguments are forwarded as given by this and every other
	 * setter, so null reaches the server model unchanged. No range or unit checks happen in this
	 * class.
	 */
	public synchronized void setHEMBaud( Integer hemBaudRate ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMBaud( hemBaudRate );
	}

	public synchronized void setHEMChannelTimeout( Double hemChannelTimeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMChannelTimeout( hemChannelTimeout );
	}

	public synchronized void setHEMCharTimeout( Double hemCharTimeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMCharTimeout( hemCharTimeout );
	}

	public synchronized void setHEMCharTimeoutEnable( Boolean hemCharTimeoutEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMCharTimeoutEnable( hemCharTimeoutEnable );
	}

	public synchronized void setHEMDisplayAckEnable( Boolean hemDisplayAckEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMDisplayAckEnable( hemDisplayAckEnable );
	}

	public synchronized void setHEMDisplayNAckEnable( Boolean hemDisplayNAckEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMDisplayNAckEnable( hemDisplayNAckEnable );
	}

	public synchronized void setHEMEscapeCharCount( Integer hemEscapeCharCount ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMEscapeCharCount( hemEscapeCharCount );
	}

	public synchronized void setHEMEscapeCharHex( String hemEscapeCharHex ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMEscapeCharHex( hemEscapeCharHex );
	}

	/**
	 * This setter, the next two escape-sequence setters, and the poll address, command, sleep and
	 * wakeup setters are not synchronized, so they do not wait for this proxy's lock.
	 */
	public void setHEMEscapeSequence( String[] hemEscapeSequence ) throws RBRFatalException, RBRErrorException, RBRWarningException {
		
		server.setHEMEscapeSequence( hemEscapeSequence );
	}
	
	public void setHEMEscapeSequenceTimeout( Integer hemEscapeSequenceTimeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMEscapeSequenceTimeout( hemEscapeSequenceTimeout );
	}
	
	public void setHEMEscapeSequenceTimeoutEnable( Boolean hemEscapeSequenceTimeoutEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {
	
		server.setHEMEscapeSequenceTimeoutEnable( hemEscapeSequenceTimeoutEnable );
	}

	/**
	 * The name differs from the server call: HW here maps to setHEMHardwareFlowControlEnable on
	 * the server.
	 */
	public synchronized void setHEMHWFlowControlEnable( Boolean hemHWFlowControlEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMHardwareFlowControlEnable( hemHWFlowControlEnable );
	}

	public synchronized void setHEMMaxCharacters( Integer hemMaxChar ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMMaxCharacters( hemMaxChar );
	}

	public synchronized void setHEMMaxRetryCount( Integer hemMaxRetryCount ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMMaxRetryCount( hemMaxRetryCount );
	}

	public void setHEMPollAddress( Integer pollAddress ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMPollAddress( pollAddress );
	}

	/**
	 * The array reference is handed to the server as is. This proxy makes no copy, so later
	 * changes the caller makes to the array are not isolated by this class.
	 */
	public void setHEMPollCommand( String[] pollCommand ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMPollCommand( pollCommand );
	}
	
	public synchronized void setHEMPollEnable( Boolean hemPollEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {		

		server.setHEMPollEnable( hemPollEnable );
	}
	
	public synchronized void setHEMPollIntervalTime( Integer hemPollIntervalTime ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMPollIntervalTime( hemPollIntervalTime );
	}

    public synchronized void setHEMPollLatency( Integer hemPollLatency ) throws RBRFatalException, RBRErrorException, RBRWarningException {

        server.setHEMPollLatency( hemPollLatency );
    }

	public void setHEMPollSleepEnable( Boolean pollSleepEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {
	
		server.setHEMPollSleepEnable( pollSleepEnable );
	}

	public void setHEMPollWakeupCharacter( String pollWakeupCharacter ) throws RBRFatalException, RBRErrorException, RBRWarningException {
	
		server.setHEMPollWakeupCharacter( pollWakeupCharacter );
	}

	public void setHEMPollWakeupCharacterEnable( Boolean pollWakeupCharacterEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMPollWakeupCharacterEnable( pollWakeupCharacterEnable );
	}

	public synchronized void setHEMRequestAckEnable( Boolean hemRequestAckEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {
	
		server.setHEMRequestAckEnable( hemRequestAckEnable );
	}

	public synchronized void setHEMSendCharAndEnable( Boolean hemSendCharAndEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {
	
		server.setHEMSendCharAndEnable( hemSendCharAndEnable );
	}

	public synchronized void setHEMSendCharEnable( Boolean hemSendCharEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {
	
		server.setHEMSendCharEnable( hemSendCharEnable );
	}

	public synchronized void setHEMSendCharHex( String hemSendCharHex ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMSendCharHex( hemSendCharHex );
	}

	public synchronized void setHEMSleepTimeout( Double hemSleepTimeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setHEMSleepTimeout( hemSleepTimeout );
	}

	/**
	 * Maps to server.setTime, the counterpart of getHEMTime's server.getTime.
	 */
	public synchronized void setHEMTime( long timestamp ) throws RBRFatalException, RBRWarningException, RBRErrorException {

		server.setTime( timestamp );
	}

	/**
	 * Every SSM setter takes ssmID first and forwards its arguments to the server in the same
	 * order, so one proxy instance addresses any number of SSM units.
	 */
	public synchronized void setSSMBaud( String ssmID, Integer ssmBaud ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMBaud( ssmID, ssmBaud );
	}

	public synchronized void setSSMCharTimeout( String ssmID, Double ssmCharTimeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMCharTimeout( ssmID, ssmCharTimeout );
	}

	public synchronized void setSSMCharTimeoutEnable( String ssmID, Boolean ssmCharTimeoutEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMCharTimeoutEnable( ssmID, ssmCharTimeoutEnable );
	}

	public synchronized void setSSMDisplayAckEnable( String ssmID, Boolean ssmDisplayAckEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMDisplayAckEnable( ssmID, ssmDisplayAckEnable );
	}

	public synchronized void setSSMDisplayNAckEnable( String ssmID, Boolean ssmDisplayNAckEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMDisplayNAckEnable( ssmID, ssmDisplayNAckEnable );
	}

	public synchronized void setSSMEscapeCharCount( String ssmID, Integer ssmEscapeCharCount ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMEscapeCharCount( ssmID, ssmEscapeCharCount );
	}

	public synchronized void setSSMEscapeCharHex( String ssmID, String ssmEscapeCharHex ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMEscapeCharHex( ssmID, ssmEscapeCharHex );
	}

	/**
	 * Like the HEM escape-sequence setters, this and the next two SSM escape-sequence setters are
	 * unsynchronized.
	 */
	public void setSSMEscapeSequence( String ssmID, String[] ssmEscapeSequence ) throws RBRFatalException, RBRErrorException, RBRWarningException {
	
		server.setSSMEscapeSequence( ssmID, ssmEscapeSequence );
	}

	public void setSSMEscapeSequenceTimeout( String ssmID, Integer ssmEscapeSequenceTimeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMEscapeSequenceTimeout( ssmID, ssmEscapeSequenceTimeout );
	}

	public void setSSMEscapeSequenceTimeoutEnable( String ssmID, Boolean ssmEscapeSequenceTimeoutEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMEscapeSequenceTimeoutEnable( ssmID, ssmEscapeSequenceTimeoutEnable );
	}

	/**
	 * Forwards gidIndex and groupID, in that order, after ssmID; neither value is range-checked
	 * here.
	 */
	public synchronized void setSSMGID( String ssmID, Integer gidIndex, Integer groupID ) throws RBRFatalException, RBRWarningException, RBRErrorException {

		server.setSSMGID( ssmID, gidIndex, groupID );
	}

	public synchronized void setSSMMaxCharacters( String ssmID, Integer ssmMaxChar ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMMaxCharacters( ssmID, ssmMaxChar );
	}

	public synchronized void setSSMMaxRetryCount( String ssmID, Integer ssmMaxRetryCount ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMMaxRetryCount( ssmID, ssmMaxRetryCount );
	}

	public synchronized void setSSMRequestAckEnable( String ssmID, Boolean ssmRequestAckEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMRequestAckEnable( ssmID, ssmRequestAckEnable );
	}

	public synchronized void setSSMSendCharAndEnable( String ssmID, Boolean ssmSendCharAndEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMSendCharAndEnable( ssmID, ssmSendCharAndEnable );
	}

	public synchronized void setSSMSendCharEnable( String ssmID, Boolean ssmSendCharEnable ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMSendCharEnable( ssmID, ssmSendCharEnable );
	}

	public synchronized void setSSMSendCharHex( String ssmID, String ssmSendCharHex ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMSendCharHex( ssmID, ssmSendCharHex );
	}

	public synchronized void setSSMSleepTimeout( String ssmID, Double ssmSleepTimeout ) throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.setSSMSleepTimeout( ssmID, ssmSleepTimeout );
	}

	/**
	 * Only starts the request. Completion is checked with isGetSSMDetailsFinished and data is read
	 * with getSSMDetails, each a separate call, so other synchronized calls may run in between.
	 */
	public synchronized void startGettingSSMDetails( String ssmID ) throws RBRFatalException, RBRWarningException, RBRErrorException {

		server.startGettingSSMDetails( ssmID );
	}

	/**
	 * Polling completion is checked with isPollingFinished and results are fetched with
	 * getPollingResults. The lock is released between these calls, so another thread may change
	 * HEM settings mid-sequence.
	 */
	public synchronized void startPolling() throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.startPolling();
	}

	public synchronized void startSSMDiscovery() throws RBRFatalException, RBRErrorException, RBRWarningException {

		server.startSSMDiscovery();
	}

	/**
	 * Not synchronized and declares no checked exceptions. The resistance is forwarded as a
	 * String, so any parsing or validation of it happens in the server model.
	 */
	public void startTest( MLMTestType mlmTestType, String resistance ) {

		server.startTest( mlmTestType, resistance );
	}

}
