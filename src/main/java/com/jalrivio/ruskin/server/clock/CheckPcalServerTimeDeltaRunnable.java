/*
 * Runs a one-shot comparison of the workstation clock with the time returned by the PCAL REST
 * endpoint, but only for the factory role. It logs both times and the difference, and it raises a
 * warning dialog on the SWT UI thread when they differ by more than one second.
 */
package com.jalrivio.ruskin.server.clock;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class CheckPcalServerTimeDeltaRunnable implements Runnable {

	private static final Logger LOG = Logger.getLogger(CheckPcalServerTimeDeltaRunnable.class);

	@Override
	public void run() {

		if(!RuntimeOptions.hasFactoryRole()) {
			return;
		}

		// Stays 0 only until the request succeeds; every failure path returns before the value is
		// used.
		long timeFromPcal = 0;

		long now = System.currentTimeMillis();

		//get time from pcal

		try {
			// The response body must be a bare integer of epoch milliseconds. Any transport error
			// or non-numeric text logs an error and ends the check.
			timeFromPcal = Long.parseLong(RestClient.get("http://pcal.example/api/now"));
		} catch (RestClientException | IOException | NumberFormatException e1) {
			LOG.error("Failed to get PCAL Time response");
			return;
		}

		ZoneOffset zoneOffset = OffsetDateTime.now().getOffset();
		long pcalOffset = zoneOffset.getTotalSeconds() * 1000; //convert to ms
		// The server value is treated as wall-clock time carrying the workstation's zone offset,
		// so the offset is removed before comparing. With an offset of +2 h (7,200,000 ms), a
		// response of now + 7,200,500 gives 500 ms ahead, which is under the warning threshold.
		long pcalAheadByMs = timeFromPcal - pcalOffset - now;
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

		String nowString = LocalDateTime.ofEpochSecond(now/1000,0,zoneOffset).format(dtf);
		// The server value is formatted as UTC because it already holds local wall-clock time, so
		// both strings show the same local clock.
		String timeFromCalServString = LocalDateTime.ofEpochSecond(timeFromPcal/1000,0,ZoneOffset.UTC).format(dtf);

		String message = String.format("Server timecheck: %n%n Workstation: %s %n PCAL Server: %s %n%n Server is ahead of Workstation by %d ms", nowString, timeFromCalServString, pcalAheadByMs);

		LOG.info(message.replace("%n", ""));

		//warn when the difference exceeds one second
		if (Math.abs(pcalAheadByMs) > 1000) {
			// The dialog is queued on the UI thread and not awaited, so run() can be called from a
			// background thread.
			Display.getDefault().asyncExec(() -> {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), "PCAL Server Time Check", message);
			});
		}

	}
	
}
