/*
 * Resets and configures every discovered SSM and then the HEM for shipment, posting each step to a
 * report that callers read through getReport. run discovers and sorts the SSM list, then visits
 * each SSM in turn. For each one it connects, resets it, turns off LIDEN and, for the POLLING type
 * only, applies the polling settings before a final reset and disconnect. The HEM is reset and
 * given its poll command after the SSM loop, and report.stop() marks the end. A step that throws
 * is logged and reported, and run moves on to the next SSM or stage.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMConfigurationType;
import com.jalrivio.ruskin.data.mlm.MLMConfigureForShipmentReport;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class MLMConfigureForShipmentThread implements ILongRunningOperation {
	private static final Logger LOG = Logger.getLogger(MLMConfigureForShipmentThread.class);

	private final MLMConfigureForShipmentReport report;
	private final RBRPhysicalMLM instrument;
	private final ConfigurationProperties properties;
	/**
	 * Set by run just before each standardConfiguration call and read by pollingConfiguration,
	 * which takes no SSM argument, so it names the SSM currently being configured.
	 */
	private String currentSSM;

	public MLMConfigureForShipmentThread(ConfigurationProperties properties, RBRPhysicalMLM instrument) {
		report = new MLMConfigureForShipmentReport(properties.getType());
		this.instrument = instrument;
		this.properties = properties;
	}

	/**
	 * Each step posts its label with false, then "Complete" with true only after the instrument
	 * call returns. A throw skips the remaining HEM steps and leaves the label without "Complete".
	 */
	private void configureHEM() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		
		report.updateStatus("Configuring HEM: ", true);
		
		report.updateStatus("Reset MS (MS reset) ..... ", false);
		instrument.resetHEM_MS();
		report.updateStatus("Complete", true);
		
		report.updateStatus("Reset MS2 (MS2 r) ..... ", false);
		instrument.resetHEM_MS2();
		report.updateStatus("Complete", true);
		
		report.updateStatus("Reset EEPROM (EE RESET) ..... ", false);
		instrument.resetHEM();
		report.updateStatus("Complete", true);
		
		report.updateStatus("Reset HEM (reset) ..... ", false);
		report.updateStatus("Complete", true);
		
		// Configure polling command
		StringBuilder pollCommand = new StringBuilder();
		// Builds display text only; for parts {"A", "B"} the result is " xA xB".
		for(String part : properties.getPollCommand()) {
			pollCommand.append(" x").append(part);
		}
		report.updateStatus("Configure polling command (EE PCMD s " + pollCommand.toString() + ") ..... ", false);
		// The unmodified list from properties goes to the instrument, not the display string built
		// above.
		instrument.setHEMPollCommand(properties.getPollCommand());
		report.updateStatus("Complete", true);
		
		// Disable ACK
		
        if(properties.getType().equals(MLMConfigurationType.POLLING)) {
        	report.updateStatus("Diable request ACK (EE TPACK 0) ..... ", false);
			instrument.setHEMRequestAckEnable(false);
			report.updateStatus("Complete", true);
        }
	}
	
    private void disableHEMDiagnostics() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        instrument.setHEMDiagnosticMode(false);
    }
	
	/**
	 * String.compareTo sorts the names lexicographically, so "10" comes before "9". The sorted
	 * array becomes the report's list, which run iterates.
	 */
	private void discoverSSMList() {
		report.updateStatus("Discovering SSMs", false);
		instrument.startSSMDiscovery();
		waitFormSSMDiscoveryToFinish();
		String[] sortedList = instrument.getSupportedChannels();
		Arrays.sort(sortedList);
		report.setSSMList(sortedList);
		int numberOfSSMs = report.getSSMList().length;
		// The plural "s" is added only when the count is above 1, so an empty list prints "Found 0
		// SSM:".
		report.updateStatus("Found " + numberOfSSMs + " SSM" + ((numberOfSSMs > 1) ? "s" : "") + ":", true);
		for(String ssm : report.getSSMList()) {
			report.updateStatus(ssm, true);
		}
	}

	@Override
	public IMLMReport getReport() {
		return report;
	}

	/**
	 * Precondition: standardConfiguration has already connected to currentSSM, and every command
	 * here goes to that SSM.
	 */
	private void pollingConfiguration() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {

		report.updateStatus("    Set send character (.EE TPSNDC 0x0A)  ..... ", false);
		// The character is passed as two hex digits without a prefix, matching the 0x0A shown in
		// the label.
		instrument.setSSMSendCharHex(currentSSM, "0A");
		report.updateStatus("Complete", true);

		report.updateStatus("    Enable send char (.EE TPSNDC2 1) ..... ", false);
		instrument.setSSMSendCharAndEnable(currentSSM, true);
		report.updateStatus("Complete", true);

		report.updateStatus("    Enable send char (.EE TPSNDEN 1) ..... ", false);
		instrument.setSSMSendCharEnable(currentSSM, true);
		report.updateStatus("Complete", true);

		report.updateStatus("    Disable ACK (.EE TPACKDSP 0) ..... ", false);
		instrument.setSSMDisplayAckEnable(currentSSM, false);
		report.updateStatus("Complete", true);
		
		report.updateStatus("    Disable NACK (.EE TPNAKDSP 0) ..... ", false);
		instrument.setSSMDisplayNAckEnable(currentSSM, false);
		report.updateStatus("Complete", true);
		
		report.updateStatus("    Diable request ACK (.EE TPACK 0) ..... ", false);
		instrument.setSSMRequestAckEnable(currentSSM, false);
		report.updateStatus("Complete", true);

		report.updateStatus("    Disable character timeout (.EE TPCTOEN 0) ..... ", false);
		instrument.setSSMCharTimeoutEnable(currentSSM, false);
		report.updateStatus("Complete", true);

	}

	@Override
	public void run() {

		// Order is discovery, HEM diagnostics off, every SSM, then the HEM, then stop. Each stage
		// after discovery has its own catch, so a failure is reported and the next stage still
		// runs.
		report.updateStatus("Configuring SSMs (" + properties.getType() + ")", true);

		discoverSSMList();

        try {
			disableHEMDiagnostics();
		} catch (InstrCommNullReturnException  | InstrCommUnknownCommandException | RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			report.updateStatus(e.getMessage(), true);
		}
		
		// The try sits inside the loop, so an exception from one SSM is reported and the loop
		// continues with the next SSM.
		for(String ssm : report.getSSMList()) {
			currentSSM = ssm;
			try {
				report.updateStatus("-------------------------------------", true);
				standardConfiguration(ssm);
			} catch (InstrCommNullReturnException  | InstrCommUnknownCommandException | RBRIllegalArgumentException e) {
				LOG.error(e.getMessage());
				report.updateStatus(e.getMessage(), true);
			}
		}
		report.updateStatus("-------------------------------------", true);
		
		try {
			configureHEM();
		} catch (InstrCommNullReturnException  | InstrCommUnknownCommandException | RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			report.updateStatus(e.getMessage(), true);
		}

		report.updateStatus("Finished configuration", true);
		// stop() is called after the last status line, including when every stage failed.
		report.stop();
	}
	
	/**
	 * Returns silently when the connection fails. The return comes before the try, so no
	 * disconnect is attempted and nothing is thrown to run.
	 */
	private void standardConfiguration(String ssm) throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
		
		report.updateStatus("SSM: " + ssm, true);

		if(instrument.connectToSSM(ssm) != true) {
			report.updateStatus("\t\tFailed to connect!!: ", true);
			return;
		}
		
		// The finally disconnects even when a step throws. The exception then propagates to run,
		// which logs it, and the remaining steps for this SSM are skipped.
		try {
			report.updateStatus("Reset MS (.MS r) ..... ", false);
			instrument.resetSSM_MS();
			report.updateStatus("Complete", true);
			
			report.updateStatus("Reset MS2 (.MS2 r) ..... ", false);
			instrument.resetSSM_MS2();
			report.updateStatus("Complete", true);
			
			report.updateStatus("Reset EEPROM (.EE RESET) ..... ", false);
			instrument.resetSSM_EEPROM();
			report.updateStatus("Complete", true);

			// Disable LIDEN
			report.updateStatus("Disable LIDEN (.EE LIDEN 0) ..... ", false);
			instrument.dissableSSM_LIDEN();
			report.updateStatus("Complete", true);

			// Non-POLLING types get only the three resets and LIDEN off before the final reset.
			if(properties.getType().equals(MLMConfigurationType.POLLING)) {
				// Configure polling
				report.updateStatus("**** Configure polling commands ****", true);
				pollingConfiguration();
			}

			report.updateStatus("Reset SSM (.reset) ..... ", false);
			instrument.resetSSM();
			report.updateStatus("Complete", true);
		} finally {
			report.updateStatus("Disconnect from SSM ..... ", false);
			instrument.disconnectFromSSM();
			report.updateStatus("Complete", true);
		}
	}

	
	
	/**
	 * Checks the discovery state, then sleeps one second and posts a dot until it finishes, and
	 * posts one more dot afterwards. An InstrCommException ends the wait with its message
	 * reported, and discoverSSMList still reads whatever channels the instrument holds.
	 */
	private void waitFormSSMDiscoveryToFinish() {
		try {
			while(instrument.isSSMDiscoveryFinished() != true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				report.updateStatus(".", false);
			}
			report.updateStatus(".", false);
		} catch (InstrCommException e) {
			report.updateStatus(e.getMessage(), true);
		}
	}
	

}
