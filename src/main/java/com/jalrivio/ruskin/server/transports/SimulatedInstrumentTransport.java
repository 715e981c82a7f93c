/*
 * Builds a simulated instrument for a transport that has no port. Each constructor stores one kind
 * of description and calls enable. Enable picks the simulated instrument class and passes it to
 * the inherited instrumentConnected, which initialises it and marks the transport connected.
 * Disable shuts the instrument down, removes its service from RBRManager and marks the transport
 * disabled.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRSimulatedLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.SimulatedL2;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.SimulatedSolo;
import com.jalrivio.ruskin.server.rbrinstrument.simulated.SimulatedGen4Instrument;
import com.jalrivio.ruskin.server.sensors.SimulatedSensor;
import com.jalrivio.ruskin.server.solo2.SimulatedSolo2;

/**
 * The Class SimulatedInstrumentTransport. This is a transport that is used to allow testing of instruments where
 * there is no physical instrument connected. It provides a simulated transport to be used by a simulated
 * instrument.
 */
public class SimulatedInstrumentTransport extends SimulatedTransport {
	/**
	 * Set only by the LoggerDescription constructor; when it is non-null, enable builds an
	 * RBRSimulatedLogger and ignores description.
	 */
	private LoggerDescription id;

	private L2Description description;

	public SimulatedInstrumentTransport(L2Description description, int index) {
		super(index);
		this.description = description;
		// Enable must run after the field is assigned, because it reads id and description to
		// choose the instrument.
		enable();
	}

	public SimulatedInstrumentTransport(LoggerDescription id, int index) {
		super(index);
		this.id = id;
		enable();
	}

	/**
	 * Disable the transport
	 */
	@Override
	public void disable() {
		// The guard makes a second disable do nothing, so the instrument is shut down at most
		// once.
		if (isEnabled) {
			isEnabled = false;
			if (instrument != null) {
				// The service name is read from the instrument, so the instrument must be removed
				// from RBRManager before the field is cleared.
				RBRManager.removeTransport(instrument.getServiceName());
				instrument.shutdown();
				instrument = null;
			}
			setStatus(TransportEnum.DISABLED);
		}
	}

	/**
	 * Enable the transport
	 */
	@Override
	public void enable() {
		isEnabled = true;
		// Status is ENABLED only briefly, because instrumentConnected then sets it to CONNECTED
		// with the instrument name.
		setStatus(TransportEnum.ENABLED);
		if (id != null) {
			instrumentConnected(new RBRSimulatedLogger(id, this));
		} else {
			// The firmware type selects the simulator class; any type not listed falls to the
			// default SimulatedL2.
			switch (description.getFirmwareType()) {
			case SOLO_T:
			case SOLO_DO:
			case SOLO_D:
			case SOLO_D_TIDE:
			case SOLO_D_WAVE:
			case SOLO_D_10HZ:
			case SOLO_D_20HZ:
			case SOLO_D_40HZ:
			case SOLO_D_4HZ:
			case SOLO_T_INT:
				instrumentConnected(new SimulatedSolo(description, this));
				break;
			case SOLO_2:
					// A realtime flavour is simulated as a streaming sensor; otherwise it is
					// simulated as a logging SOLO_2 instrument.
					if(description.getFlavour().isRealtime()) {
						instrumentConnected(new SimulatedSensor(description, this));
					} else {
						instrumentConnected(new SimulatedSolo2(description, this));
					}
				break;
			case L3:
				instrumentConnected(new SimulatedL2(description, this));
				break;
			case SL3:
			case SL3_SERIAL:
			case SL3_WINBONDMEMORY:
			case SL3_WINBONDMEMORY_SERIAL:
			case SL3_WB_RADIOMETER:
			case TRIDENTE_SENSOR:
			case QUADRANTE_SENSOR:
			case CODA_TU:
			case CODA_CHLA:
				if(description.getFlavour().isRealtime()) {
					instrumentConnected(new SimulatedSensor(description, this));
				} else {
					instrumentConnected(new SimulatedSolo2(description, this));
				}
				break;
			case SL4:
			case SL4_1MB:
				// The cast requires SL4 descriptions to be Gen4Description instances; any other
				// L2Description here throws ClassCastException.
				instrumentConnected(new SimulatedGen4Instrument((Gen4Description) description, this));
				break;
			case SENSOR_ODO:
			case SENSOR_ALTI:
				instrumentConnected(new SimulatedSensor(description, this));
				break;
			default:
				instrumentConnected(new SimulatedL2(description, this));
				break;
			}			
		}
	}
}
