/*
 * Reports one fixed pressure channel as both the only supported channel and the default. The
 * module, firmware version and firmware type are all ignored.
 */
package com.jalrivio.ruskin.data.logger2.factory.assembly;

import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

/**
 *  L2ManlyParosAssembly provides the single pressure channel
 *  of a Paroscientific pressure module.
 */
public class L2ManlyParosAssembly implements IAssembly {

	private static L2ManlyParosAssembly instance = null;
	
	public static L2ManlyParosAssembly getInstance() {
		if (instance == null) {
			instance = new L2ManlyParosAssembly();
		}
		return instance;
	}

	@Override
	public L2ChannelKeyEnum[] getSupportedChannels(AbstractFEModule module, Double loggerFirmwareVersion, L2FirmwareType loggerFirmwareType) {
			// A new one-element array is built on each call, so a caller that changes it does not
			// affect later results.
			return new L2ChannelKeyEnum[] {L2ChannelKeyEnum.PRESSURE_PARO};
	}

	@Override
	public L2ChannelKeyEnum getDefaultModuleChannel(AbstractFEModule module,
			Double loggerFirmwareVersion,
			L2FirmwareType loggerFirmwareType) {
			return L2ChannelKeyEnum.PRESSURE_PARO;
	}

	}
