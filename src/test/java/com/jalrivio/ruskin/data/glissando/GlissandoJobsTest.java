package com.jalrivio.ruskin.data.glissando;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.server.glissando.dto.DatasetResponse;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentRequest;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentStage;
import com.jalrivio.ruskin.server.glissando.dto.DeploymentStateDetails;
import com.jalrivio.standin.StandInServices;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Glissando jobs through GlissandoV2 (the class below the GLISSANDO_V2 feature gate, which stays
 * shut) against the loopback stand-in of the winch's API.
 */
class GlissandoJobsTest {

	@TempDir
	Path folder;

	private GlissandoV2 glissando;

	@BeforeEach
	void connect() throws Exception {
		StandInServices services = StandInServices.start(folder, true);
		glissando = new GlissandoV2("127.0.0.1", services.port(StandInServices.Service.GLISSANDO));
	}

	@AfterEach
	void disconnect() {
		glissando.disconnect();
		StandInServices.stop();
	}

	/**
	 * Polls every 20 ms until the condition holds or the deadline passes, then checks once more so
	 * a late success still passes.
	 */
	private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	@Test
	void connectsReadsItsStateAndMovesTheLine() throws Exception {
		// Connection and state arrive asynchronously; the cable length only becomes positive after
		// a state reply.
		await(glissando::isConnected, 5000);
		await(() -> glissando.getCableLength() > 0, 5000);
		assertEquals("idle", glissando.getEffectiveState());

		glissando.enable();
		// enable() is checked without waiting, so the effective state must read "ready" as soon as
		// it returns.
		assertEquals("ready", glissando.getEffectiveState());
		glissando.moveAbsolute(2.0, 1.0);
		// The move is done when the line is within 0.05 of the target and has stopped.
		await(() -> Math.abs(glissando.getPosition() - 2.0) < 0.05 && glissando.getVelocity() == 0, 10000);

		glissando.moveRelative(-1.0, null);
		await(() -> glissando.getVelocity() != 0, 5000);
		// The move is stopped while it is still running, so the line ends short of its starting
		// point of 2.0.
		glissando.stopMovement();
		await(() -> glissando.getVelocity() == 0, 5000);
		assertTrue(glissando.getPosition() < 2.0);
	}

	@Test
	void runsADeploymentThroughItsStages() throws Exception {
		await(glissando::isConnected, 5000);
		glissando.enable();

		DeploymentStage down = new DeploymentStage();
		down.setName("Down");
		down.setSortIndex(1);
		down.setTargetLength(1.0);
		down.setTargetSpeed(1.0);
		down.setDwellTime(1.0);
		DeploymentStage up = new DeploymentStage();
		up.setName("Up");
		up.setSortIndex(2);
		up.setTargetLength(0.0);
		up.setTargetSpeed(1.0);
		DeploymentRequest request = new DeploymentRequest();
		request.setName("Cast");
		request.setStages(List.of(down, up));
		int id = glissando.getDeployments().getResults().get(0).getId();
		assertEquals("Cast", glissando.updateDeployment(id, request).getName());

		DeploymentStateDetails started = glissando.startDeployment(id);
		assertNotNull(started.getStartedAt());
		await(() -> "deploying".equals(glissando.getEffectiveState()), 5000);
		// The state object is fetched once; the later wait passes only if this same object is
		// updated in place.
		GlissandoState state = (GlissandoState) glissando.getWinchState();
		await(() -> "Cast".equals(state.getDeploymentName()), 5000);

		// Two stages: down to 1.0 with a 1 s dwell, then up to 0.0; "ready" again means both
		// finished, so the line is back at 0.
		await(() -> "ready".equals(glissando.getEffectiveState()), 20000);
		assertNotNull(glissando.getDeploymentState(id).getStoppedAt());
		assertEquals(0.0, glissando.getPosition(), 0.05);
		assertFalse(glissando.getGenricError());
	}

	/** The datasets page's append to a file written while the dataset had no sample yet. */
	@Test
	void anAppendToAFileWrittenWithoutSamplesStartsItsEpochAtTheFirstSample() throws Exception {
		// Set before the dataset is written, so the RSK lands in the temporary folder.
		RBRPreferences.setDataStoreDirectory(folder.toString());
		glissando.addInstrument("7");
		glissando.connectInstrument("7");
		glissando.startLogging("7");
		DatasetResponse dataset = glissando.getDatasets().getResults().get(0);
		// Written with empty sample bytes and lists before logging has produced any sample.
		String rsk = GlissandoDatasetWriter.write(dataset.getDatasetLabel(), glissando.getDatasetHeader(dataset.getUdi()),
				new byte[0], List.of(), List.of(), List.of());
		long deadline = System.currentTimeMillis() + 5000;
		// Waits for at least two samples so the append has data past the first one.
		while ((dataset = glissando.getDatasets().getResults().get(0)).getSampleCount() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		GlissandoDatasetWriter.append(glissando, rsk, dataset);

		// The first 8 bytes of the first sample, read little-endian, give its timestamp; the
		// file's first epoch must equal it.
		long first = ByteBuffer.wrap(glissando.getDatasetSamples(dataset.getUdi(), 0, 1)).order(ByteOrder.LITTLE_ENDIAN).getLong();
		RskFileManager file = RskFileManager.open(rsk);
		try {
			assertEquals(first, file.selectEpochs(1).get(0));
		} finally {
			file.close();
		}
	}
}
