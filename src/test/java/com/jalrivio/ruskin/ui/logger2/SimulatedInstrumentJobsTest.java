package com.jalrivio.ruskin.ui.logger2;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.filereaders.LiveRSKDBReader;
import com.jalrivio.ruskin.data.filewriters.rsk.LiveRskWriter;
import com.jalrivio.ruskin.data.logger2.RSKDBReader;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.proxy.L2ProxyManager;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.simulator.description.SL3SoloDescription;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.instrument.util.InstrumentUsageLogger;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instrument jobs on the program's own simulated instruments, joined as the program joins them:
 * the simulate dialog hands a description to RBRManager, the simulation server connects it, the
 * proxy manager builds the client model and registers it (the navigator lists the registry), the
 * configuration page writes the settings and enables logging through that model, and the live
 * chart streams the instrument's samples into a realtime RSK file.
 */
class SimulatedInstrumentJobsTest {
	static {
		// The static block sets test mode before @BeforeAll starts any server or builds any model.
		System.setProperty(Application.TEST_MODE, "true");
	}

	@TempDir
	static Path logs;

	@TempDir
	Path dir;

	@BeforeAll
	static void startServers() {
		// enabling logging writes a deployment log and the last deployment there
		RBRPreferences.setLogFileDirectory(logs.toString());
		// as ApplicationWorkbenchWindowAdvisor does at start-up
		L2ProxyManager.getInstance();
		// The servers start once for the whole class, so each test simulates its own serial to
		// stay apart in the shared registry.
		RBRManager.getInstance().configureAndStart();
	}

	/** Simulates an RBRsolo³ T as InstrumentSimulationDialog.okPressed does, once the servers run. */
	private static ClientL2Model simulate(String serial) throws Exception {
		SL3SoloDescription description = new SL3SoloDescription(List.of(List.of(L2ChannelKeyEnum.TEMPERATURE_SL3)));
		description.setSerialID(serial);
		// addSimulatedTransport throws NullPointerException until the simulation server is up, so
		// it is retried every 200 ms, at most 50 times (about 10 s).
		for (int i = 0; ; i++) {
			try {
				RBRManager.getInstance().addSimulatedTransport(description);
				break;
			} catch (NullPointerException notStartedYet) {
				assertTrue(i < 50, "simulation server never started");
				Thread.sleep(200);
			}
		}
		// There is no wait here: the model must already be registered when addSimulatedTransport
		// returns, or the assertion below fails.
		IInstrument instrument = LocalInstrumentManager.getSingleton().getRegistry().getInstruments().stream()
				.filter(i -> serial.equals(i.getSerialID())).findFirst().orElse(null);
		assertNotNull(instrument, "the simulated instrument is not in the registry");
		// The registry holds the client model itself, so the instrument is cast rather than
		// wrapped.
		return (ClientL2Model) instrument;
	}

	@Test
	void simulateConnectIdentify() throws Exception {
		ClientL2Model instrument = simulate("912345");
		assertTrue(instrument.isSimulated());
		assertTrue(instrument.isSupported());
		assertFalse(instrument.isInitialising());
		assertEquals("912345", instrument.getSerialID());
		assertTrue(instrument.getServiceName().contains("912345"), instrument.getServiceName());
		assertEquals(1, instrument.getHWInstrumentChannels().length);
		assertEquals("simRBRsolo³", instrument.getInstrumentName());
		// A freshly simulated logger starts disabled.
		assertFalse(instrument.getInstrumentState().isEnabled());
	}

	@Test
	void configureDeployStop() throws Exception {
		ClientL2Model instrument = simulate("912346");
		// A 2 s period, with a start one minute in the past and an end an hour ahead, so the
		// deployment is live as soon as it is enabled.
		instrument.setLoggingSamplingPeriod(2000);
		instrument.setDeploymentStartTime(System.currentTimeMillis() - 60_000);
		instrument.setDeploymentEndTime(System.currentTimeMillis() + 3_600_000);
		// L2EnableListener: write the settings, then enable (writeDescriptionToLogger's deployment record needs the workbench)
		assertTrue(instrument.hardwareModel.writeDescriptionToLogger(instrument.getDescription()));
		instrument.setLoggingEnabled(true);
		assertTrue(instrument.isLoggingEnabled());
		// the start time has passed, so the simulated logger logs at once
		assertTrue(instrument.getInstrumentState().isLogging());
		instrument.setLoggingEnabled(false);
		assertFalse(instrument.isLoggingEnabled());
		assertFalse(instrument.getInstrumentState().isEnabled());
	}

	@Test
	void realtimeDataToRsk() throws Exception {
		ClientL2Model instrument = simulate("912347");
		// FetchingThread samples every channel once a second and the chart takes each sample
		List<Sample> samples = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			Sample sample = instrument.sampleAllChannels();
			// Timestamps one second apart from a fixed base, so the file holds exactly these 5
			// samples.
			sample.setTimestamp(1_700_000_000_000L + i * 1000L);
			samples.add(sample);
		}

		RSKDataset live = instrument.createLiveDataset();
		live.setFileFullPath(dir.resolve("912347_live.rsk").toString());
		// ChartPart.setDataset: the live writer creates the file, the live reader serves the chart model
		LiveRskWriter writer = new LiveRskWriter(live);
		live.setLiveDataReader(new LiveRSKDBReader(new File(writer.getFileLocation())));
		DatasetChartingModel model = new DatasetChartingModel(live, new NullProgressMonitor());
		model.insertSamples(samples);
		writer.setUsed(true);
		// The writer is disposed before a fresh reader opens the file below.
		writer.dispose();

		RSKDBReader reader = new RSKDBReader(dir.resolve("912347_live.rsk").toFile());
		reader.readData();
		RSKDataset read = (RSKDataset) reader.getDataset();
		assertEquals(5, read.getNSamples());
		// The serial string "912347" comes back as the logger serial number.
		assertEquals(912347, read.getLoggerSerial());
		assertEquals("Temperature", read.getChannel(0).getName());
	}

	@Test
	void downloadUsageRecordForFileWithPercentSign() throws Exception {
		ClientL2Model instrument = simulate("912348");
		// L2DownloadPage logs the usage record once the download has started
		assertDoesNotThrow(() -> InstrumentUsageLogger.onDownload(instrument, "912348_100%_salinity.rsk"));
	}
}
