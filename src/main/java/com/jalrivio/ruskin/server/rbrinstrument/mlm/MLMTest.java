/*
 * Runs a diagnostic test on an MLM system and writes progress to a report that callers read
 * through getReport. run first resets the HEM and broadcasts an SSM reset. It then discovers the
 * SSMs, retrying once if none are found, and sets the HEM channel timeout. SYSTEM and ALL gather
 * HEM and per-SSM details, with ALL adding a bit error test per SSM, while BITERROR runs only that
 * test. Each bit error test runs on helper threads while the calling thread posts a dot every ten
 * seconds, and a failed SSM step is reported and followed by a disconnect attempt.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMTestReport;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.mlm.SSMDescription;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommUnknownCommandException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class MLMTest implements ILongRunningOperation {
	private static final Logger LOG = Logger.getLogger(MLMTest.class);

	private final MLMTestReport testReport;
	private final RBRPhysicalMLM instrument;
	private final MLMTestType type;
	private final String resistance;
	/**
	 * Passed unchanged as text to both directions of every bit error test.
	 */
	private static final String BER_SIZE = "FFF0";
	

	public MLMTest(MLMTestType type, RBRPhysicalMLM instrument, String resistance) {
		testReport = new MLMTestReport(type);
		this.instrument = instrument;
		this.type = type;
		this.resistance = resistance;
	}
	
    private void disableHEMDiagnostics() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        instrument.setHEMDiagnosticMode(false);
    }
    
    private void disableSSMDiagnostics() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        instrument.setSSMDiagnosticMode(false);
    }
	
	private void discoverSSMList() {
		testReport.updateStatus("Discovering SSMs", false);
		instrument.startSSMDiscovery();
		waitFormSSMDiscoveryToFinish();
		// String.compareTo sorts the names lexicographically, and the report's list drives both
		// the info pass and the bit error pass.
		String[] sortedList = instrument.getSupportedChannels();
		Arrays.sort(sortedList);
		testReport.setSSMList(sortedList);
		int numberOfSSMs = testReport.getSSMList().length;
		testReport.updateStatus("Found " + numberOfSSMs + " SSM" + ((numberOfSSMs > 1) ? "s" : "") + ":", true);
		for(String ssm : testReport.getSSMList()) {
			testReport.updateStatus(ssm, true);
		}
	}

	private void enableHEMDiagnostics() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        instrument.setHEMDiagnosticMode(true);
    }
	
	private void enableSSMDiagnostics() throws InstrCommNullReturnException, InstrCommUnknownCommandException, RBRIllegalArgumentException {
        instrument.setSSMDiagnosticMode(true);
    }
	
	/**
	 * Both caught exceptions are reported, not thrown, so SSM info gathering still runs after a
	 * HEM failure.
	 */
	private void gatherHEMInfo() {
		try {
			HEMDescription description = instrument.getHEMDetails();
			testReport.updateStatus("Gathering info on HEM " + description.getSerialID(), true);
			testReport.updateStatus("HEM: " + description.getSerialID(), true);
			testReport.updateStatus("\t\tHwVersion: " + description.getHWVersion(), true);
			testReport.updateStatus("\t\tFwVersion: " + description.getFirmwareVersion(), true);
			testReport.updateStatus("\t\tBattery:   " + instrument.getHEMBatteryVoltage() + "V", true);

		} catch (InstrCommNullReturnException e) {
			testReport.updateStatus(e.getMessage(), true);
		} catch (InstrCommUnknownCommandException e) {
			testReport.updateStatus(e.getMessage(), true);
		}
	}

	private void gatherSSMInfo() {
		testReport.updateStatus("Gathering info on SSMs ", true);
		
		for(String ssm : testReport.getSSMList()) {
			gatherSSMInfo(ssm);
		}
	}

	/**
	 * HEM diagnostics are turned off before connecting and turned back on after connecting,
	 * followed by SSM diagnostics. Both are turned off again before the disconnect. A failed
	 * connection returns without disconnecting.
	 */
	private void gatherSSMInfo(String ssm) {
		try {
			testReport.updateStatus("SSM: " + ssm, true);

			// Disable hem diagnostics
			disableHEMDiagnostics();

			if(instrument.connectToSSM(ssm) != true) {
				testReport.updateStatus("\t\tFailed to connect!!: ", true);
				return;
			}

			// Enable hem diagnostics
			enableHEMDiagnostics();

			enableSSMDiagnostics();

			SSMDescription description =  instrument.getSSMDetailsFromSSM(ssm);
			testReport.updateStatus("\t\tHwVersion: " + description.getHWVersion(), true);
			testReport.updateStatus("\t\tFwVersion: " + description.getFirmwareVersion(), true);
			testReport.updateStatus("\t\tBattery:   " + description.getBatteryVoltage() + "V", true);
			// Get HEM and SSM Gain
			testReport.updateStatus("\t\tSSM gain:  " + instrument.getSSMGain(), true);
			testReport.updateStatus("\t\tHEM gain:  " + instrument.getHEMGain(), true);

			// Only ALL adds the bit error test, run while still connected and with diagnostics on.
			if(type.equals(MLMTestType.ALL)) {
				sendBERCommands(BER_SIZE);
			}

			disableSSMDiagnostics();
			disableHEMDiagnostics();
			instrument.disconnectFromSSM();
		} catch(InstrCommException | RBRIllegalArgumentException e) {
			testReport.updateStatus(e.getMessage(), true);
			LOG.error(e.getMessage());
			// Any communication or argument failure above ends this SSM's steps, and the
			// disconnect attempt follows.
			disconnectAfterFailure();
		}
	}

	@Override
	public IMLMReport getReport() {
		return testReport;
	}

	/**
	 * The HEM reset and the SSM broadcast reset each catch their own exceptions, so a HEM failure
	 * does not block the SSM reset.
	 */
	private void resetAllDevices() {
		resetHEM();
		resetAllSSMs();
	}
	
	private void resetAllSSMs() {
		try {
			testReport.updateStatus("Reset SSM broadcast (.EE RESET)", true);
			instrument.broadcastSSMReset();
		} catch (InstrCommNullReturnException | InstrCommUnknownCommandException | RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			testReport.updateStatus(e.getMessage(), true);
		}
	}
	
	private void resetHEM() {
		try {
			testReport.updateStatus("Reset HEM (EE RESET)", true);
			instrument.resetHEM();
		} catch (InstrCommNullReturnException | InstrCommUnknownCommandException | RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			testReport.updateStatus(e.getMessage(), true);
		}
	}

	@Override
	public void run() {
		
		testReport.updateStatus("Starting test: " + type + " (" + resistance + ")", true);

		runBeforeAllTests();

		// SYSTEM and ALL share runSystemTest; ALL differs only inside gatherSSMInfo.
		switch (type) {
		case SYSTEM:
		case ALL:
			runSystemTest();
			break;
		case BITERROR:
			runBitErrorTest();
			break;
		// Any other type gets only the reset, discovery and timeout steps.
		default:
			break;
		}

		testReport.updateStatus("Finished test", true);
		testReport.stop();

	}
	
	private void runBeforeAllTests() {
		resetAllDevices();

		discoverSSMList();

		// Discovery is repeated once when the first pass finds nothing, and the second result
		// stands even if it is also empty.
		if(testReport.getSSMList().length == 0) {
			discoverSSMList();
		}
	
		
		try {
			instrument.setHEMChannelTimeout(30.0);
		} catch (InstrCommNullReturnException
				| InstrCommUnknownCommandException
				| RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			testReport.updateStatus(e.getMessage(), true);
		}
	}

	private void runBitErrorTest() {
		LOG.info("Running Bit error rate test on MLM");
		for(String ssm : testReport.getSSMList()) {
			runSSMBerTest(ssm);
		}
	}

	/**
	 * Uses the same connect and diagnostics sequence as gatherSSMInfo but without the info lines.
	 */
	private void runSSMBerTest(String ssm) {

		try {
			testReport.updateStatus("SSM: " + ssm, true);

			// Disable hem diagnostics
			disableHEMDiagnostics();

			if(instrument.connectToSSM(ssm) != true) {
				testReport.updateStatus("\t\tFailed to connect!!: ", true);
				return;
			}

			// Enable hem diagnostics
			enableHEMDiagnostics();
			enableSSMDiagnostics();

			sendBERCommands(BER_SIZE);
			disableSSMDiagnostics();
			disableHEMDiagnostics();

			instrument.disconnectFromSSM();

		} catch(InstrCommException | RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			testReport.updateStatus(e.getMessage(), true);
			disconnectAfterFailure();
		}

	}

	/**
	 * Logs off the SSM after a failed step, so later HEM and SSM commands do not go to it.
	 */
	private void disconnectAfterFailure() {
		try {
			instrument.disconnectFromSSM();
		} catch (InstrCommException e) {
			LOG.error(e.getMessage());
		}
	}

	private void runSystemTest() {

		gatherHEMInfo();
		gatherSSMInfo();
		
	}

	/**
	 * Runs HEM to SSM first, then SSM to HEM, one after the other. The caller polls isAlive and
	 * posts a dot every ten seconds while each runs.
	 */
	private void sendBERCommands(String berSize) {

		LOG.info("\t\tHEM -> SSM(" + berSize + "): ");
		testReport.updateStatus("\t\tHEM -> SSM(" + berSize + "): ", false);
		HEMBERTThread thread = new HEMBERTThread(berSize);
		thread.start();
		while(thread.isAlive()) {
			testReport.updateStatus(".", false);
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}
		// Reading response after isAlive returns false sees the worker's write, because a thread's
		// actions happen-before another thread detecting its end. It stays null when the worker's
		// call threw, and the worker has already reported that message.
		LOG.info(thread.getResponse());
		testReport.updateStatus(thread.getResponse(), true);
		LOG.info("\t\tSSM -> HEM(" + berSize + "): ");
		testReport.updateStatus("\t\tSSM -> HEM(" + berSize + "): ", false);
		SSMBERTThread ssmThread = new SSMBERTThread(berSize);
		ssmThread.start();
		while(ssmThread.isAlive()) {
			testReport.updateStatus(".", false);
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}
		LOG.info(ssmThread.getResponse());
		testReport.updateStatus(ssmThread.getResponse(), true);
		
	}

	private void waitFormSSMDiscoveryToFinish() {
		try {
			while(instrument.isSSMDiscoveryFinished() != true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				testReport.updateStatus(".", false);
			}
			testReport.updateStatus(".", false);
		} catch (InstrCommException e) {
			testReport.updateStatus(e.getMessage(), true);
		}
	}

	/**
	 * Runs the SSM-side bit error call off the calling thread and keeps its result for
	 * getResponse.
	 */
	private class SSMBERTThread extends Thread {
		String response = null;
		String berSize;

		public SSMBERTThread(String size) {
			berSize = size;
		}

		public String getResponse() {
			return response;
		}

		@Override
		public void run() {
			try {
				response = instrument.performBERTFromSSM(berSize);
			} catch (InstrCommException e) {
				testReport.updateStatus(e.getMessage(), true);
			} catch (RBRIllegalArgumentException e) {
				testReport.updateStatus(e.getMessage(), true);
			}
		}
	}


	/**
	 * Same pattern as SSMBERTThread, but the test starts from the HEM side.
	 */
	private class HEMBERTThread extends Thread {
		String response = null;
		String berSize;

		public HEMBERTThread(String size) {
			berSize = size;
		}

		public String getResponse() {
			return response;
		}

		@Override
		public void run() {
			try {
				response = instrument.performBERTFromHEM(berSize);
			} catch (InstrCommException e) {
				testReport.updateStatus(e.getMessage(), true);
			} catch (RBRIllegalArgumentException e) {
				testReport.updateStatus(e.getMessage(), true);
			}
		}
	}

}
