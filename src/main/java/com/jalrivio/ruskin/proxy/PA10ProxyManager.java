/*
 * Turns server broadcast events into PA10 instrument entries. One instance, built when the class
 * loads, subscribes itself to ServerEvent. Each added-instrument event wraps the server model in a
 * PA10ClientModel and puts it in the PA10 registry. Each removal event looks the entry up by
 * service name and drops it.
 */
package com.jalrivio.ruskin.proxy;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.server.common.ServerProtocolModel;
import com.jalrivio.ruskin.server.events.wifi.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.wifi.ServerEvent;
import com.jalrivio.ruskin.ui.core.Registry;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.pa10.PA10ClientModel;
import com.jalrivio.ruskin.ui.core.pa10.PA10Manager;

import java.util.Map;

import org.apache.log4j.Logger;

public class PA10ProxyManager implements IServerBroadcastEventListener {

	private static final Logger		LOG			= Logger.getLogger(PA10ProxyManager.class);

	/**
	 * Declared after LOG, so the constructor's log call finds LOG already set; building this
	 * instance is also what subscribes to server events.
	 */
	private static final PA10ProxyManager INSTANCE = new PA10ProxyManager();

	public static PA10ProxyManager getInstance() {
		return INSTANCE;
	}
	
	//-------------------------------------------------------------------------------------
	
	private final Registry		pA10Registry	= PA10Manager.getSingleton().getRegistry();
	
	private PA10ProxyManager() {
		LOG.info("Starting " + getClass().getSimpleName());	

		ServerEvent.addListenerObject(this);
	}

	/**
	 * Every new entry gets the same service name, taken from the RBRSENSOR model, and is marked
	 * local and connected as of the current time.
	 */
	public void instrumentAdded(final ServerProtocolModel serverModel, final Map<String, Object> deviceInfo) {
		LOG.info("Instrument added");

		final IInstrument instrument = new PA10ClientModel(serverModel);
		instrument.setServiceName(Model.RBRSENSOR.getName());
		instrument.setLocal(true);
		instrument.setConnected(true);
		instrument.setConnectionTime(System.currentTimeMillis());

		pA10Registry.addInstrument(instrument);
	}

	/**
	 * An unknown name only logs a warning, so a repeated removal leaves the registry unchanged.
	 */
	public void instrumentRemoved(final String serviceName) {
		LOG.info("Trying to remove <" + serviceName + ">");
		final IInstrument instrument	= pA10Registry.getInstrumentByServiceName(serviceName);
		if (instrument != null) {
			pA10Registry.removeInstrument(instrument);
		}
		else {
			LOG.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
		}

	}

	public void shutdown() {
		LOG.info("Shutdown called ...");
	}
}
