/*
 * Applies the k-factor picked in a combo box to the current channel, then asks each registered
 * instrument listener to update. The KFactor is fetched with the combo's displayed text as the
 * widget data key, so each item's object must be stored with setData under that text.
 */
package com.jalrivio.ruskin.ui.gen4.calibration;

import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;

import java.util.Optional;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class KFactorSelectionListener extends SelectionAdapter {

    /**
     * Stays null until setChannel is called. Selections made before then change no channel but
     * still notify listeners.
     */
    private L2RuskinChannel                  channel;

    private final InstrumentUpdateListener[] listeners;

    public KFactorSelectionListener(final InstrumentUpdateListener... listeners) {
        this.listeners = listeners;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        final Combo widget = (Combo) event.widget;
        final KFactor kFactor = (KFactor) widget.getData(widget.getText());

        Optional.ofNullable(channel).ifPresent(channel -> channel.setKFactor(kFactor));

        // The temporary calibration's time is stamped only when it equals the channel's stored
        // calibration.
        Optional.ofNullable(channel).ifPresent(channel -> {
            // Update the calibration time
            if (channel.getTemporaryCalibration().equals(channel.getCalibration()))
                channel.getTemporaryCalibration().setCalibrationTime(System.currentTimeMillis());
        });

        notifyListeners();
    }

    public void setChannel(final L2RuskinChannel channel) {
        this.channel = channel;
    }

    private void notifyListeners() {
        // Null entries in the listener array are skipped.
        for (final InstrumentUpdateListener listener : listeners)
            Optional.ofNullable(listener).ifPresent(InstrumentUpdateListener::update);
    }
}
