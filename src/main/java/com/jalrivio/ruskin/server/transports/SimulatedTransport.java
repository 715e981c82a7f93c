package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentServerModel;

/**
 * The Class SimulatedTransport is a common superclass for all our simulated transports. It provides a simulated
 * transport to be used by a simulated instrument.
 */
public abstract class SimulatedTransport extends AbstractTransport {
	private final int simulationIndex;

	protected SimulatedTransport(int simulationIndex) {
		this.simulationIndex = simulationIndex;
	}

	@Override
	public long getLastHeardFrom() {
		return 0;
	}

	@Override
	public long getLastSpokenTo() {
		return 0;
	}

	/**
	 * get name of instrument using the transport
	 *
	 * @return the instrument's name
	 */
	@Override
	public String getName() {
		if (instrument != null) {
			return instrument.getInstrumentName();
		}
		// Before an instrument attaches, the name is "Simulated" followed by the index, e.g.
		// "Simulated3".
		return "Simulated" + simulationIndex;
	}

	/**
	 * Simulated transports have no port IO.
	 *
	 * @return always null
	 */
	@Override
	public IPortIO getPortIO() {
		return null;
	}

	@Override
	public String getSerialId() {
		// Throws NullPointerException if called while no instrument is attached, for example after
		// disable.
		return instrument.getSerialID();
	}

	/**
	 * Attaches the given instrument to this transport, initialises it and marks the transport as connected.
	 *
	 * @param instrument
	 *        connected instrument
	 */
	@Override
	public void instrumentConnected(final IProtocol instrument) {
		// The instrument is stored before initialise runs, so getName and getSerialId can reach it
		// during initialisation.
		this.instrument = instrument;
		instrument.initialise();

		setStatus(TransportEnum.CONNECTED, instrument.getInstrumentName());
	}

	@Override
	public void instrumentDisconnected() {
	}

	/**
	 * is the instrument on the transport blacklisted
	 *
	 * @return always false
	 */
	@Override
	public boolean isBlacklisted() {
		return false;
	}

	/**
	 * @return always true
	 */
	@Override
	public boolean isConnected() {
		// Reports connected even while disabled or with no instrument attached.
		return true;
	}

	/**
	 * @return always false
	 */
	@Override
	public boolean isConnectedViaNetwork() {
		return false;
	}

	/**
	 * is the instrument a simulated instrument (always true)
	 *
	 * @return true, if successful
	 */
	@Override
	public boolean isSimulated() {
		return true;
	}

	/**
	 * @return always true
	 */
	@Override
	public boolean readInstrumentNameDetails(String rtnString) {
		return true;
	}

	/**
	 * Does nothing for simulated transports.
	 *
	 * @param instrument
	 *        ignored
	 */
	@Override
	public void setAttachedServer(InstrumentServerModel instrument) {
	}

	/**
	 * set a boolean to blacklist
	 *
	 * @param blacklisted
	 *        true to enable blacklisting
	 */
	@Override
	public void setBlackListed(boolean blacklisted) {
		isBlacklisted = blacklisted;
	}

	@Override
	public boolean supportsVariableBaud() {
		return false;
	}
}
