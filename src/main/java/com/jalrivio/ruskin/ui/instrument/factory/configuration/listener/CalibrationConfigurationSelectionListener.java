/*
 * Turns a choice in a calibration-mode combo into instrument settings. The combo text is parsed as
 * a CalibrationMode; for modes that need time sync, the instrument clock is first synced to local
 * time and, for users with the factory role, the workstation clock is checked against the PCAL
 * server's. A failed sync shows an error and stops there, so neither the mode nor the calibration
 * setup is applied. Otherwise the mode is stored on the instrument before configureForCalibration
 * runs.
 */
package com.jalrivio.ruskin.ui.instrument.factory.configuration.listener;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;

public class CalibrationConfigurationSelectionListener extends SelectionAdapter {

    private static final Logger LOG = Logger.getLogger(CalibrationConfigurationSelectionListener.class);

    private final Gen4ClientModel instrument;

    public CalibrationConfigurationSelectionListener(final Gen4ClientModel instrument) {
        this.instrument = Objects.requireNonNull(instrument, "CalibrationConfigurationSelectionListener.instrument must not be null");
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        final Combo combo = (Combo) event.widget;
        // The combo text must exactly match a constant name; otherwise valueOf throws
        // IllegalArgumentException, which is not caught here.
        final CalibrationMode calibrationMode = CalibrationMode.valueOf(combo.getText());
        if (calibrationMode.requiresTimeSync()) {
            // Clock-sync failures are logged and reported to the user, and the calibration mode is
            // then not applied.
            try {
                instrument.syncTime(ClockSync.LOCAL);
                // Runs only after a successful sync. Request and parse failures are caught inside,
                // so a server that can't be reached does not block the calibration mode.
                checkServerTime();
            } catch (Throwable ex) {
                LOG.error(ex.getMessage(), ex);
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Instrument Clock Sync",
                        "Failed to synchronise the instrument clock; calibration was not configured.");
                return;
            }
        }
        instrument.setCalibrationMode(calibrationMode);
        instrument.configureForCalibration();
    }

    // Blocking GET request to the PCAL server; warns if its clock differs from the workstation's by more than a second
    private void checkServerTime() {
        // Users without the factory role skip the server check completely.
        if (!RuntimeOptions.hasFactoryRole()) { return; }

        long pcalServerTime = 0;
        long workstation = System.currentTimeMillis();
        try {
            String response = RestClient.get("http://timeserver.example/api/now");
            pcalServerTime = Long.parseLong(response);
        } catch (NumberFormatException | IOException | RestClientException e) {
            LOG.error("Failed to get PCAL Time response");
            return;
        }
        ZoneOffset offset = OffsetDateTime.now().getOffset();
        // The server value is adjusted by the local UTC offset in milliseconds before the
        // workstation time is subtracted. For example, with offset +3600 s, server 10,003,600,500
        // and workstation 10,000,000,000: 10,003,600,500 − 3,600,000 − 10,000,000,000 = 500 ms, so
        // no warning appears.
        long delta = pcalServerTime - offset.getTotalSeconds() * 1000 - workstation;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Both clocks are truncated to whole seconds for display. The workstation time is shown at
        // the local offset and the server time at UTC.
        String message = String.format("Server timecheck: %n%n"
                + " Workstation: %s %n"
                + " PCAL Server: %s %n%n"
                + " Server is ahead of Workstation by %d ms",
                LocalDateTime.ofEpochSecond(workstation / 1000, 0, offset).format(formatter),
                LocalDateTime.ofEpochSecond(pcalServerTime / 1000, 0, ZoneOffset.UTC).format(formatter),
                delta);
        LOG.info(message.replaceAll("\n", ""));
        // The warning appears when the clocks differ by more than 1000 ms in either direction;
        // every result is logged.
        if (Math.abs(delta) > 1000) {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), "PCAL Server Time Check", message);
        }
    }


}
