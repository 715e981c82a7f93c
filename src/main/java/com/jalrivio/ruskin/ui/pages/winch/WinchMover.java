/*
 * Sends one fixed control command to the winch about ten times a second on its own thread until
 * stop clears the volatile flag, which also happens when the application shell is deactivated.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.ui.listeners.ApplicationFocusListener;
import com.jalrivio.ruskin.winch.ControlCommand;

import org.eclipse.swt.events.ShellEvent;

public class WinchMover extends ApplicationFocusListener implements Runnable {

	private final ControlCommand command;

	private final Winch winch;
	private volatile boolean runnable = true;

	public WinchMover(final Winch winch, final ControlCommand command) {
		this.winch = winch;
		this.command = command;
	}

	@Override
	public void shellDeactivated(final ShellEvent event) {
		super.shellDeactivated(event);
		stop();
	}

	public void stop() {
		runnable = false;
		dispose();
	}

	@Override
	public void run() {
		while (runnable) {
			winch.sendCommand(command);
			try {
				// A pause of 100 ms; only clearing runnable ends the loop, not an interrupt.
				Thread.sleep(1000 / 10);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
