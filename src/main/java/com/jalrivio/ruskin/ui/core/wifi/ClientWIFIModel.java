/*
 * Adapts a physical Wi-Fi module server to the client model that the UI uses. The constructor
 * reads the server's hardware module and builds a separate UI-side module from its model, version
 * and firmware-update flag. Identity methods read the hardware module, while configureModule sends
 * the UI module back to the server. Status queries, firmware update and shutdown pass straight
 * through to the server.
 */
package com.jalrivio.ruskin.ui.core.wifi;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.data.wifi.WifiModule;
import com.jalrivio.ruskin.server.wifi.PhysicalWifiModule;
import com.jalrivio.ruskin.ui.core.ClientModel;

import java.util.Map;

public class ClientWIFIModel extends ClientModel {
	private final PhysicalWifiModule server;
	private final WifiModule hwModule;
	private final WifiModule uiModule;
	public ClientWIFIModel(final Object server, final Map<String,Object> metadata) {
		// The cast throws ClassCastException for any other server type, so callers must pass a
		// PhysicalWifiModule.
		this.server = (PhysicalWifiModule) server;
		this.hwModule = this.server.getModule();
		// The UI module is a new object built from the three hardware values, so UI edits to it do
		// not reach the server until configureModule is called.
		this.uiModule = new WifiModule(this.hwModule.getModel(), this.hwModule.getVersion(), this.hwModule.getRequiresFWUpdate());
	}
	
	public void configureModule() {
		this.server.setupModule(this.uiModule);
	}
	
	@Override
	public String getContainerKey() throws RBRFatalException,RBRWarningException,RBRErrorException {
		// Joins model and version with one space, so model "M1" with version "2.0" gives "M1 2.0".
		// getInstrumentNameSerialNumberIdentifier builds the same string.
		return this.getModel()+" "+this.getVersion();
	}
	
	public WifiModule getHwModule(){
		return this.hwModule;
	}
	
	public String getIdentifier() {
		return this.hwModule.getModel();
	}
	
	@Override
	public String getInstrumentNameSerialNumberIdentifier() {
		return this.getModel()+" "+this.getVersion();
	}

	@Override
	public String getInstrumentName() {
		return this.getModel();
	}

	@Override
	public String getModel() {
		return this.hwModule.getModel();
	}

	@Override
	public String getServiceName() {
		return "Wifi";
	}

	public WifiModule getUIModule(){
		return this.uiModule;
	}
	
	public String getVersion() {
		return this.hwModule.getVersion();
	}

	@Override
	public boolean isConnectedViaNetwork() {
		return true;
	}
	
	public boolean isUpdatingConfiguration() {
		return this.server.isUpdatingConfiguration();
	}
	
	public boolean isUpdatingFirmware() {
		return this.server.isUpdatingFirmware();
	}
	
	@Override
	public void shutdown() {
		this.server.shutdown();
	}

	public void startFirmwareUpdate() {
		this.server.updateFirmware();
	}

}
