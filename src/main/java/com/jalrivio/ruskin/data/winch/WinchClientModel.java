package com.jalrivio.ruskin.data.winch;

import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Map;

/**
 * Client model of a winch: the winch shown as an instrument, so that its live length and velocity
 * can be charted like a logger's channels. Its identity comes from the winch it wraps.
 */
public class WinchClientModel extends ClientL2Model {

	private final Winch winch;

	public WinchClientModel(IL2ServerModel server, Map<String, Object> map, Winch winch) {
		super(server, map);
		this.winch = winch;
	}

	/**
	 * @return the winch this model stands for.
	 */
	public Winch getWinch() {
		return winch;
	}

	@Override
	public String getSerialID() {
		return winch.getSerialNumber();
	}

	@Override
	public String getModel() {
		return winch.getModel();
	}

	@Override
	public boolean isSimulated() {
		return winch.isSimulated();
	}
}
