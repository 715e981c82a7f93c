/*
 * Turns edits in a text field into the user offset of a channel's temporary Gen4 calibration and
 * notifies the update listeners after each change. modifyText parses the field and stores the
 * result. If the text is not a number it falls back to the field's message hint, then to 0.0.
 * focusLost only notifies again. setChannel lets one listener follow whichever channel is shown.
 */
package com.jalrivio.ruskin.ui.gen4.calibration;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.listeners.DoubleValueListener;

import java.util.Arrays;
import java.util.Optional;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

public class UserOffsetListener extends DoubleValueListener implements FocusListener, ModifyListener {

    private L2RuskinChannel                  channel;

    private final InstrumentUpdateListener[] updateListeners;

    public UserOffsetListener(final L2RuskinChannel channel, final InstrumentUpdateListener... listeners) {
        this.channel = channel;
        this.updateListeners = listeners;
    }

    @Override
    public void focusGained(final FocusEvent e) {
        // Nothing to do.
    }

    @Override
    public void focusLost(final FocusEvent e) {
        notifyUpdate();
    }

    @Override
    public void modifyText(final ModifyEvent event) {
        // Skips channels whose stored calibration is not a Gen4 calibration. The value goes to the
        // temporary calibration, which is cast to the same type.
        if (!(this.channel.getCalibration() instanceof IGen4Calibration)) return;

        final IGen4Calibration calibration = (IGen4Calibration) this.channel.getTemporaryCalibration();

        final Text text = (Text) event.widget;

        final double userOffset;
        // For example, text "0.25" gives 0.25. Empty text with message "1.5" gives 1.5. "abc" with
        // no numeric message gives 0.0.
        if (StringUtilities.isDoubleValue(text.getText()))
            userOffset = Double.parseDouble(text.getText());
        else if (StringUtilities.isDoubleValue(text.getMessage()))
            userOffset = Double.parseDouble(text.getMessage());
        else
            userOffset = 0.0;

        calibration.setUserOffset(userOffset);

        notifyUpdate();
    }

    public void setChannel(final L2RuskinChannel channel) {
        this.channel = channel;
    }

    private void notifyUpdate() {
        // A null listener array is treated as empty.
        Optional.ofNullable(this.updateListeners).stream().flatMap(Arrays::stream)
                .forEach(InstrumentUpdateListener::update);
    }
}
