package com.jalrivio.ruskin.data.winch;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.FetchingThread;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Map;

/**
 * Client model of a winch: the winch shown as an instrument, so that its live length and velocity
 * can be charted like a logger's channels. Its identity comes from the winch it wraps.
 */
public class WinchClientModel extends ClientL2Model {

	private final Winch winch;
	private FetchingThread fetchingThread;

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

	/**
	 * The winch has no instrument name of its own; like its instrument persona, it goes by its model.
	 */
	@Override
	public String getInstrumentName() {
		return winch.getModel();
	}

	@Override
	public boolean isSimulated() {
		return winch.isSimulated();
	}

	/**
	 * The winch is always acquiring: its live dataset is a streaming one, fed once a second (its
	 * fetching rate) from the winch's state from when the chart is given it.
	 */
	@Override
	public boolean isLoggingEnabled() {
		return true;
	}

	@Override
	public boolean isStreamingEnabled() {
		return true;
	}

	@Override
	public boolean isHWStreamingEnabled() {
		return true;
	}

	@Override
	public void setDataset(IDataset dataset) {
		super.setDataset(dataset);
		// Any earlier fetching thread is signalled to stop before the field is replaced; it is not
		// waited for.
		stopFetching();
		// Each dataset given starts its own fetching thread on the superclass's server.
		fetchingThread = new FetchingThread(server);
		fetchingThread.start();
	}

	@Override
	public boolean isFetching() {
		// False until the first dataset is set, and again once the current thread has ended.
		return fetchingThread != null && fetchingThread.isAlive();
	}

	@Override
	public void stopFetching() {
		if (fetchingThread != null) {
			// The field keeps the stopped thread, so isFetching turns false once that thread ends.
			fetchingThread.stopFetching();
		}
	}

	/**
	 * The winch reports its length and velocity in engineering units.
	 */
	@Override
	public L2OutputFormat getHWOutputFormat() {
		return L2OutputFormat.CALTEXT04;
	}
}
