package com.jalrivio.ruskin.data.winch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.common.events.winch.CervelloInstrumentSerialNumberDisassociateEvent;
import com.jalrivio.ruskin.common.events.winch.CervelloInstrumentSerialNumberUpdateEvent;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.server.cervello.PhysicalCervello;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.winch.CommandFactory;
import com.jalrivio.ruskin.winch.Launcher;
import com.jalrivio.ruskin.winch.WinchProfileConfig;
import com.jalrivio.ruskin.winch.WinchProfileRepeat;
import com.jalrivio.ruskin.winch.WinchProfileRunner;
import com.jalrivio.ruskin.winch.WinchProfileState;
import com.jalrivio.ruskin.winch.WinchState;
import com.jalrivio.ruskin.winch.sim.MoveRunnable;
import com.jalrivio.ruskin.winch.sim.WinchSimulator;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalrivio.standin.StandInServices;

/**
 * The DotOcean winch jobs as the program joins them: a DotOceanWinch talks UDP over loopback to the
 * program's own winch simulator.
 */
class DotOceanWinchJobsTest {

	@TempDir
	static Path folder;

	private WinchSimulator simulator;
	private DotOceanWinch winch;

	/** As at start-up: the TCP/IP server runs, and the Cervello stand-in where the settings point. */
	@BeforeAll
	static void startServers() throws Exception {
		// what the Equinox launcher sets, and the TCP/IP port reads through Platform.getOS()
		System.setProperty("osgi.os", "linux");
		StandInServices services = StandInServices.start(folder, true);
		// The Cervello port and address point at the service started above, so the winch's
		// Cervello search can reach it on loopback.
		RBRPreferences.setInt(WinchPreferences.CERVELLO_PORT, services.port(StandInServices.Service.CERVELLO));
		RBRPreferences.setString(WinchPreferences.ASSOCIATED_INSTRUMENT_IP, "127.0.0.1");
		// Started once for the class; the Cervello test waits on RBRManager for a connected
		// Cervello, which needs this server running.
		RBRManager.getInstance().startTCPIPServer();
	}

	@AfterAll
	static void stopServers() {
		StandInServices.stop();
	}

	@BeforeEach
	void connect() throws IOException {
		int port;
		// Port 0 asks the OS for a free UDP port on loopback; the probe is closed so the simulator
		// can bind that same port.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		simulator = new WinchSimulator(port);
		simulator.run();
		// The winch is handed the simulator itself, which is why isSimulated() reports true.
		winch = new DotOceanWinch("127.0.0.1", port, simulator, 50);
	}

	@AfterEach
	void disconnect() {
		winch.disconnect();
	}

	/**
	 * Polls every 20 ms until the condition holds or the time runs out. The final assert checks
	 * once more, so a condition met right at the deadline still passes.
	 */
	private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	@Test
	void pingsConnectAndConfigurationRepliesFillTheState() throws InterruptedException {
		await(winch::isConnected, 5000);
		assertTrue(winch.isPcControlled());
		assertTrue(winch.getReadyState());
		assertTrue(winch.isSimulated());

		winch.sendCommand(CommandFactory.getVersionInfo());
		winch.sendCommand(CommandFactory.getCableLengthAndDiameter());
		// Replies arrive on another thread, so the test waits for both values instead of reading
		// them straight after sending.
		await(() -> winch.getSoftwareVersion() == 45 && winch.getCableLength() == 350F, 5000);
		assertEquals(42, winch.getWinchVersion());
		assertEquals(3F, winch.getCableDiameter());
	}

	@Test
	void aLaunchPaysOutToTheTargetAndStops() throws InterruptedException {
		await(winch::isConnected, 5000);
		Launcher launcher = new Launcher(winch, 1.0, 1.0);
		launcher.run();
		assertTrue(launcher.isTargetReached());
		// Gives the stop time to settle before position and velocity are read.
		Thread.sleep(500);
		assertEquals(1.0, winch.getPosition(), 0.1);
		assertEquals(0.0, winch.getVelocity(), 1e-6);

		// and back home
		launcher.moveSynchronous(1.0, 0.2);
		assertTrue(launcher.isTargetReached());
		assertEquals(0.2, winch.getPosition(), 0.1);
	}

	@Test
	void aSimulatedMoveTurnedToPayOutStopsAtTheDrumLimitAndStandsStill() {
		WinchState state = new WinchState();
		state.setCableLength(0.05F); // 50 mm of cable
		state.setPosition(10F);
		// a pay-in mover that the next move command turns to pay out
		MoveRunnable mover = new MoveRunnable(state, -1F);
		mover.keepAlive(1F);
		// run() runs on this thread, so it has to return by itself at the drum limit or the test
		// never ends.
		mover.run();
		assertEquals(55F, state.getPosition(), 1e-3);
		assertEquals(0.0, state.getVelocity(), 1e-6);
	}

	@Test
	void aProfileRunsEveryStageAndEndsStored() throws InterruptedException {
		await(winch::isConnected, 5000);
		WinchProfileConfig config = WinchProfileConfig.getDefaultConfig();
		// down to 1 m, held there from soak to steam, then back up
		config.setSoakPosition(1.0);
		config.setParkPosition(1.0);
		config.setDownloadPosition(1.0);
		config.setSteamPosition(1.0);
		config.setStorePosition(0.3);
		// Zero hold times keep the run short; the join below allows it up to 60 s.
		config.setSoakTimeSeconds(0);
		config.setParkTimeSeconds(0);
		config.setDownloadTimeSeconds(0);
		config.setSteamTimeSeconds(0);
		config.setStoreTimeSeconds(0);
		config.setProfileRepeat(WinchProfileRepeat.NONE);
		WinchProfileRunner runner = new WinchProfileRunner(config, winch);
		winch.setProfileRunner(runner);

		Thread thread = new Thread(runner);
		thread.start();
		assertTrue(winch.isProfileInProgress());
		thread.join(60000);

		// join(60000) also returns on timeout, so completion is checked rather than assumed.
		assertTrue(runner.isComplete());
		assertFalse(runner.isStopped());
		assertEquals(WinchProfileState.STORED, runner.getCurrentStage());
		assertEquals(0.3, winch.getPosition(), 0.1);
	}

	@Test
	void aDisconnectedWinchStopsAnsweringAndAProfileStops() throws InterruptedException {
		await(winch::isConnected, 5000);
		winch.disconnect();
		assertFalse(winch.isConnected());

		WinchProfileRunner runner = new WinchProfileRunner(WinchProfileConfig.getDefaultConfig(), winch);
		// Run on this thread: against a disconnected winch the runner has to end on its own, in
		// STOPPED.
		runner.run();
		assertEquals(WinchProfileState.STOPPED, runner.getCurrentStage());
	}

	@Test
	void theWinchFindsItsCervelloWhichAssociatesAnInstrument() throws Exception {
		await(winch::isConnected, 5000);
		// The Cervello search runs on its own thread and can take longer than the winch
		// connection, hence 15 s.
		await(() -> RBRManager.getInstance().getCervello() != null && RBRManager.getInstance().getCervello().isConnected(), 15000);
		PhysicalCervello cervello = RBRManager.getInstance().getCervello();
		// the search thread reads the serial number and checks the Cervello once more on finding it;
		// its next check is 5 s later
		Thread.sleep(1000);

		// what CervelloCommunicator's events ask of the Cervello
		cervello.handleSetSerialNumberEvent(new CervelloInstrumentSerialNumberUpdateEvent(this, "204466"));
		assertEquals(204466, cervello.getSerialNumber());
		// The serial number is kept both on the Cervello and in the winch preferences.
		assertEquals(204466, WinchPreferences.getCervelloInstrumentSerialNumber());
		cervello.handleDisassociateInstrument(new CervelloInstrumentSerialNumberDisassociateEvent(this));
		// Disassociating resets the serial number to 0.
		assertEquals(0, cervello.getSerialNumber());
	}
}
