package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.data.winch.Winch;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

public class ManualMoveButtonListener extends MouseAdapter {

	private final WinchManualTab tab;
	private final Winch.Direction direction;
	
	/**
	 * Creates the listener.
	 * 
	 * @param tab The tab for which this is a listener.
	 * @param direction The direction of the movement of this.
	 */
	public ManualMoveButtonListener(WinchManualTab tab, Winch.Direction direction) {
		this.tab = tab;
		this.direction = direction;
	}
	
	/**
	 * Movement starts on press and stops on release, so the winch moves only while the button is
	 * held.
	 */
	@Override
	public void mouseDown(MouseEvent e) {
		tab.startManualMove(direction);
	}

	@Override
	public void mouseUp(MouseEvent e) {
		tab.stopManualMove();
	}
}
