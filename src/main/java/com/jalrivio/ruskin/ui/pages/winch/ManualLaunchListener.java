package com.jalrivio.ruskin.ui.pages.winch;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

public class ManualLaunchListener extends MouseAdapter {

	private final WinchManualTab tab;

	/**
	 * Creates the listener.
	 * 
	 * @param tab The tab for which this is a listener.
	 */
	public ManualLaunchListener(WinchManualTab tab) {
		this.tab = tab;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		// A single button toggles between launching and cancelling, depending on the tab's
		// launcher state.
		if(tab.isLauncherRunning()) {
			tab.cancelLaunch();
		} else {
			tab.launch();
		}
	}
}
