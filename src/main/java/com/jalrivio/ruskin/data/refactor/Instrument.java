/*
 * Top-level instrument description: identity strings, integer firmware fields, memory capacity,
 * and links to the settings, deployment and channels. It inherits its permission checks from
 * InstrumentPermissions.
 */
package com.jalrivio.ruskin.data.refactor;

import com.jalrivio.ruskin.data.refactor.impl.DatasetImpl;

import java.util.List;

public interface Instrument extends InstrumentPermissions {
	String getModel();
	String getPartNumber();
	String getSerialNumber();
	String getPowerSupplyPartNumber();
	int getFirmwareVersion();
	int getFirmwareType();
	long getMemoryCapacity();
	InstrumentSettings getInstrumentSettings();
	Deployment getDeployment();
	List<DatasetImpl.ChannelImpl> getChannels();
}
