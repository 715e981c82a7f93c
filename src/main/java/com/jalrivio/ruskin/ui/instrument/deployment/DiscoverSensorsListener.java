/*
 * When the discover button is pressed, the status label shows a black "discovering" message, and
 * then sensor discovery starts on the instrument. If the label is null or disposed, Accessible
 * skips the text change and discovery still starts. DeploymentButtonBar later replaces the text
 * with the instrument's discovery status while discovery is in progress.
 */
package com.jalrivio.ruskin.ui.instrument.deployment;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.Accessible;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class DiscoverSensorsListener extends SelectionAdapter {

    private final Label statusLabel;
    private final Gen4ClientModel instrument;

    public DiscoverSensorsListener(final Gen4ClientModel instrument, final Label statusLabel) {
        this.instrument = instrument;
        this.statusLabel = statusLabel;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        // The label is set before discovery is requested, so the message is in place once
        // discovery begins.
        updateStatusLabel();
        instrument.discoverSensors();
    }

    private void updateStatusLabel() {
        Accessible.of(statusLabel).ifPresent(label -> {
            label.setForeground(Colours.BLACK_MESSAGE);
            label.setText(Messages.DiscoverSensorsListener_DISCOVERING);
        });
    }
}
