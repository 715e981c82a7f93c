/*
 * Keeps the Wi-Fi registry in step with server broadcasts. The single instance, created at class
 * load, registers through the ServerEvent listener manager. It builds a ClientWIFIModel for each
 * announced module and adds it to the Wi-Fi registry, and removes registry entries by service name
 * when a module goes away. The registry is fetched once, when the instance is built.
 */
package com.jalrivio.ruskin.proxy;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.server.common.ServerProtocolModel;
import com.jalrivio.ruskin.server.events.wifi.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.wifi.ServerEvent;
import com.jalrivio.ruskin.server.wifi.PhysicalWifiModule;
import com.jalrivio.ruskin.ui.core.Registry;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.core.wifi.ClientWIFIModel;
import com.jalrivio.ruskin.ui.core.wifi.WIFIManager;

import java.net.MalformedURLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class WIFIProxyManager implements IServerBroadcastEventListener {

	private static final Logger		LOG			= Logger.getLogger(WIFIProxyManager.class);

	/**
	 * Singleton to ensure only one version is ever created.
	 */
	private static final WIFIProxyManager INSTANCE = new WIFIProxyManager();
	/**
	 * Returns the single instance of the WIFIProxyManager.
	 * 
	 * @return: The singleton for WIFIProxyManager
	 */
	public static WIFIProxyManager getInstance() {
 		return INSTANCE;
	}
	
	//-------------------------------------------------------------------------------------
	
	private final Registry		wifiRegistry	= WIFIManager.getSingleton().getRegistry();
	
	private WIFIProxyManager() {
		LOG.info("Starting " + getClass().getSimpleName());		
		
		// Field initialisers have already run by this point, so wifiRegistry is set before any
		// event can reach this listener.
		ServerEvent.getListenerManager().addListenerObject(this);
	}

	/**
	 * serverModel must be a PhysicalWifiModule or the cast throws ClassCastException, which the
	 * catches below do not handle; a non-String value under "serviceName" in deviceInfo fails its
	 * cast the same way.
	 */
	public void instrumentAdded(final ServerProtocolModel serverModel, final Map<String, Object> deviceInfo) {
		LOG.info("Instrument added");
		IInstrument instrument = null;
		try {				
			instrument	= new ClientWIFIModel((PhysicalWifiModule) serverModel, deviceInfo);
			// initialise runs before the service name and connection fields are set, and startup
			// runs after them. The registry add comes last, so if either step throws one of the
			// caught exceptions, the instrument is only logged and never registered.
			instrument.initialise();
		    final String serviceName	= (String) deviceInfo.get("serviceName");
		    instrument.setServiceName(serviceName);
			instrument.setLocal(true);
			instrument.setConnected(true);
			instrument.setConnectionTime(System.currentTimeMillis());
			instrument.startup();

			wifiRegistry.addInstrument(instrument);
		}
		catch (final MalformedURLException e) {
			LOG.error(e.getMessage());
		}
		catch (final RBRInstrumentException exc) {
			LOG.error(exc.getMessage());
		}
	}

	/**
	 * A name with no registry entry only produces a warning, so removing the same module twice
	 * leaves the registry as it was.
	 */
	public void instrumentRemoved(final String serviceName) {
		LOG.info("Trying to remove <" + serviceName + ">");
		final IInstrument instrument	= wifiRegistry.getInstrumentByServiceName(serviceName);
		if (instrument != null) {
			wifiRegistry.removeInstrument(instrument);
		}
		else {
			LOG.warn("Instrument with serviceName <" + serviceName + "> was not in registry and could not be removed");
		}

	}

	public void shutdown() {
		LOG.info("Shutdown called on BridgeManager");
	}
}
