package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.mlm.HEMDescription;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.server.transports.simulated.SimulatedAsnTransport;
import com.jalrivio.ruskin.server.transports.simulated.SimulatedGen4Transport;
import com.jalrivio.ruskin.simulator.gen4.description.Sl4Description;

/**
 * The Class SimulationServer. This allows for the addition of simulated instruments into the testing scenario.
 */
public class SimulationServer implements PortServer {
	/** the TransportsPool that houses transports */
	private final TransportsPool transfers = new TransportsPool();
	/**
	 * Shared by every addSimulatedInstrument and addSimulatedMLM call. It is pre-incremented, so
	 * indices start at 1 and each is used only once. It is not synchronized.
	 */
	private int simulatedCount = 0;

	/**
	 * Add a Simulated instrument to the pool of transports.
	 */
	public void addSimulatedInstrument(Sl4Description description) {
		// Usage statistics are recorded only for L2Description-based overloads. The
		// LoggerDescription and MLM overloads skip them.
		writeSimulationStatistics(description);
		// The transport enables itself in its constructor, so the pool receives an already
		// connected simulated instrument.
		addTransport(new SimulatedGen4Transport(description, ++simulatedCount));
	}

	/**
	 * Add the simulated instrument.
	 */
	public void addSimulatedInstrument(Gen4Description description) {
		writeSimulationStatistics(description);
		addTransport(new SimulatedGen4Transport(description, ++simulatedCount));
	}

	/**
	 * Add the simulated instrument.
	 */
	public void addSimulatedInstrument(AsnDescription description) {
		writeSimulationStatistics(description);
		addTransport(new SimulatedAsnTransport(description, ++simulatedCount));
	}

	/**
	 * Add the simulated instrument.
	 */
	public void addSimulatedInstrument(L2Description description) {
		writeSimulationStatistics(description);
		addTransport(new SimulatedInstrumentTransport(description, ++simulatedCount));
	}

	public void addSimulatedInstrument(LoggerDescription description) {
		addTransport(new SimulatedInstrumentTransport(description, ++simulatedCount));
	}

	public void addSimulatedMLM(HEMDescription description) {
		addTransport(new SimulatedMLMTransport(description, ++simulatedCount));
	}

	private void addTransport(ITransport transport) {
		getTransportsPool().addTransport(transport);
	}

	/**
	 * Get access to the pool of transports
	 *
	 * @return TransportsPool structure
	 */
	@Override
	public TransportsPool getTransportsPool() {
		return transfers;
	}

	/**
	 * No background work: simulated transports are added only through the add methods.
	 */
	@Override
	public void startServer() {
	}

	@Override
	public void stopServer() {
	}

	private void writeSimulationStatistics(L2Description description) {
		RuskinInstrumentUsageManager.createSimulationEvent(description);
	}
}
