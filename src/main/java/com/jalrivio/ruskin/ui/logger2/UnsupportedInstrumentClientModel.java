package com.jalrivio.ruskin.ui.logger2;

import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;

import java.util.Map;

/**
 * A client model for an instrument that is not supported.
 */
public class UnsupportedInstrumentClientModel extends ClientL2Model {

	public UnsupportedInstrumentClientModel(IL2ServerModel server, Map<String, Object> params) {
		super(server, params);
	}

	/**
	 * Always false, whatever the server reports, so this instrument is treated as unsupported.
	 */
	@Override
	public boolean isSupported() {
		return false;
	}

}
