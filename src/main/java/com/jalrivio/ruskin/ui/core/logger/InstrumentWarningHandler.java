/*
 * Keeps a list of instrument-warning listeners and broadcasts client problems to them.
 * notifyClientProblem logs the message, packs the title and message into one InstrumentWarning
 * object shared by every listener, and hands that object to each registered listener in turn.
 */
package com.jalrivio.ruskin.ui.core.logger;

import com.jalrivio.ruskin.ui.core.InstrumentWarning;
import com.jalrivio.ruskin.ui.core.InstrumentWarningListener;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;

public class InstrumentWarningHandler
{

	private static final Logger LOG = Logger.getLogger(InstrumentWarningHandler.class);
	
	private final ListenerList<InstrumentWarningListener> listenerList = new ListenerList<>();

	public InstrumentWarningHandler()
	{

	}


	public void addInstrumentWarningListener(InstrumentWarningListener iel)
	{
		getWarningListeners().add(iel);
	}


	private ListenerList<InstrumentWarningListener> getWarningListeners()
	{
		return listenerList;
	}


	public void notifyClientProblem(final String title, final String message)
	{
		LOG.warn("Failed: " + message);

		final InstrumentWarning w = new InstrumentWarning();
		w.title = title;
		w.message = message;

		// Takes an array snapshot, so listeners added or removed during delivery do not disturb
		// this loop.
		Object[] listeners = getWarningListeners().getListeners();
		for (Object iel : listeners)
		{
			final InstrumentWarningListener l = (InstrumentWarningListener) iel;
			// SafeRunnable catches an exception thrown by one listener, so the remaining listeners
			// are still notified.
			SafeRunnable.run(new SafeRunnable()
			{
				@Override
				public void run()
				{
					l.instrumentWarning(w);
				}
			});
		}
	}


	public void removeInstrumentWarningListener(InstrumentWarningListener iel)
	{
		getWarningListeners().remove(iel);
	}
}
