/*
 * Keeps a list of colleagues and hands each request to them in the order they were added.
 * addColleague adds a colleague only once. A request is dropped while another dispatch is running,
 * when isInterestRequest rejects it, or when the workbench is closing.
 */
package com.jalrivio.ruskin.data.instrument.interinstrumentlistener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.PlatformUI;

public class InterInstrumentMediatorListener {

	private boolean isDispatching = false;

	private final List<IInterInstrumentMediatorListener> listeners = new ArrayList<IInterInstrumentMediatorListener>();

	public void addColleague(IInterInstrumentMediatorListener listener) {
		if (!listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void dispose() {
		this.listeners.clear();
	}

	/**
	 * Subclasses can override this to filter requests; the default accepts every request.
	 */
	protected boolean isInterestRequest(
			IInterInstrumentMediatorRequest eventRequest) {
		return true;
	}

	public void notifyRequest(
			IInterInstrumentMediatorRequest eventRequest) {
		// A request raised by a colleague during a dispatch is dropped, not queued.
		if (isDispatching) {
			return;
		}

		if (!isInterestRequest(eventRequest)) {
			return;
		}

		if (PlatformUI.getWorkbench().isClosing()) {
			return;
		}

		isDispatching = true;
		// A copy is taken before any colleague runs, so colleagues may be added or removed meanwhile.
		List<IInterInstrumentMediatorListener> snapshot = new ArrayList<IInterInstrumentMediatorListener>(listeners);
		try {
			for (int i = 0, n = snapshot.size(); i < n; i++) {
				IInterInstrumentMediatorListener colleague = snapshot.get(i);
				// If an earlier colleague removed this one during the same pass, it is skipped.
				if (listeners.contains(colleague)) {
					colleague.performRequest(eventRequest);
				}
			}
		} finally {
			// The flag is reset even if a colleague throws, so later requests are not blocked.
			isDispatching = false;
		}

	}

	public void removeColleague(IInterInstrumentMediatorListener listener) {
		this.listeners.remove(listener);
	}
}
