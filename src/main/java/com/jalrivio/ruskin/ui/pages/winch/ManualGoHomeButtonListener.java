package com.jalrivio.ruskin.ui.pages.winch;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

public class ManualGoHomeButtonListener extends MouseAdapter {

	private final WinchManualTab tab;

	/**
	 * Creates the listener.
	 * 
	 * @param tab The tab for which this is a listener.
	 */
	public ManualGoHomeButtonListener(WinchManualTab tab) {
		this.tab = tab;
	}

	@Override
	public void mouseDown(MouseEvent e) {
		// Acts on press rather than click completion.
		tab.goHome();
	}
}
