package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.winch.CommandFactory;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;

public class ManualSetHomeButtonListener extends MouseAdapter {

	private final static Logger LOG = Logger.getLogger(ManualSetHomeButtonListener.class);
	
	private final Winch winch;
	private final Runnable afterSetHome;
	
	/**
	 * Creates the listener.
	 * 
	 * @param winch The winch being controlled.
	 * @param afterSetHome The command to be executed after setting Home.
	 */
	public ManualSetHomeButtonListener(Winch winch, Runnable afterSetHome) {
		this.winch = winch;
		this.afterSetHome = afterSetHome;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		// Position is multiplied by 1000 and added to the current offset, treating position as
		// metres and the offset as millimetres. For example, an offset of 500 and a position of
		// 2.5 give 3000.
		float cableOffsetMilliMeters = (float) (winch.getCableOffset() + winch.getPosition() * 1000d);
		winch.sendCommand(CommandFactory.setCableOffset(cableOffsetMilliMeters));
		// The read-back is queued on the UI thread, so the sleep below blocks the display for 30
		// ms.
		Display.getDefault().asyncExec(this::getCableOffsetAsync);
	}

	/**
	 * Gets the Cable Offset asynchronously, after allowing the winch a moment to respond to setting it.
	 */
	private void getCableOffsetAsync() {
		try {
			Thread.sleep(30L);
		} catch (InterruptedException e) {
			LOG.info("Couldn't sleep before getting cable offset.");
		}
		// Asks the winch for the new offset before the callback runs. Whether the reply has
		// arrived by then is not checked here.
		winch.sendCommand(CommandFactory.getCableOffset());
		afterSetHome.run();
	}
}
