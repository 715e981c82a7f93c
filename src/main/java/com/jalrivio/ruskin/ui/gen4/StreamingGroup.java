/*
 * Builds a four-column group of three radio buttons (off, serial, USB) that set a schedule's
 * realtime stream mode through RealtimeOptionsListener. update() selects the radio that matches
 * the schedule's stream key. It also enables each option according to the instrument's streaming
 * support and enabled state. The schedule is the selected one for a blank label, and otherwise the
 * one named by the label.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Streaming group.
 * 
 */
public class StreamingGroup {

    /**
     * Holds the radios in the same order as realtimeOptions, so an index found in one picks the
     * matching button in the other.
     */
    private final List<Button> realtimeOptionButtons = new ArrayList<>();
    private Button realtimeUSB;
    private Button realtimeSerial;
    private Button realtimeOff;
    /**
     * These are the same labels used as radio text, so the stream key is matched against what the
     * buttons show.
     */
    private final String[] realtimeOptions = new String[] { Messages.UVScheduleControl_POWER_OPTION_OFF_LABEL,
                                                            Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL,
                                                            Messages.ConfigurationPage_USB_REALTIME_OPTION_LABEL };
    private final Gen4ClientModel instrument;
    private final String scheduleLabel;

    /**
     * Constructor.
     *
     * @param parent
     * @param instrument
     * @param scheduleLabel
     */
    public StreamingGroup(Composite parent, Gen4ClientModel instrument, String scheduleLabel) {
        this.instrument = instrument;
        this.scheduleLabel = scheduleLabel;
        createContent(parent);
    }

    /**
     * Update.
     * 
     */
    public void update() {
        SamplingSchedule schedule = getSchedule();
        if (Objects.isNull(schedule) || !WidgetUtilities.isAccessible(realtimeOff, realtimeSerial, realtimeUSB)) {
            return;
        }

        // The stream key is matched case-insensitively. A key that matches no label falls back to
        // index 0, the Off radio.
        Button realtimeOption = realtimeOptionButtons.get(getRealtimeOptionIndex(schedule.getStream().getKey()));
        // All radios are cleared first because SWT's setSelection on a radio does not deselect its
        // siblings.
        realtimeOptionButtons.forEach(b -> b.setSelection(false));
        realtimeOption.setSelection(true);

        boolean hasStreaming = instrument.hasUSBStreaming() || instrument.hasSerialStreaming();

        // Off is offered when any kind of streaming is supported, and each mode only when the
        // instrument supports it. Nothing is enabled while the instrument is enabled. For example,
        // a USB-only instrument that is not enabled gets Off and USB but not Serial.
        realtimeOff.setEnabled(hasStreaming && !instrument.isEnabled());
        realtimeUSB.setEnabled(instrument.hasUSBStreaming() && !instrument.isEnabled());
        realtimeSerial.setEnabled(instrument.hasSerialStreaming() && !instrument.isEnabled());
    }

    private void createContent(Composite parent) {
        Group realtimeGroup = RBRGroup.getColumned(parent, Messages.LivePlotView_STREAMING, 4);

        // Keeps the list to exactly the three radios created below.
        realtimeOptionButtons.clear();

        realtimeOff = RBRButton.getRadio(
            realtimeGroup,
            Messages.UVScheduleControl_POWER_OPTION_OFF_LABEL,
            new RealtimeOptionsListener(instrument));

        realtimeSerial = RBRButton.getRadio(
            realtimeGroup,
            Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL,
            new RealtimeOptionsListener(instrument));

        realtimeUSB = RBRButton.getRadio(
            realtimeGroup,
            Messages.ConfigurationPage_USB_REALTIME_OPTION_LABEL,
            new RealtimeOptionsListener(instrument));

        // This order must match realtimeOptions for getRealtimeOptionIndex to pick the right
        // button.
        realtimeOptionButtons.addAll(List.of(realtimeOff, realtimeSerial, realtimeUSB));
    }

    private int getRealtimeOptionIndex(String stream) {
        int index = 0;
        for (String realtimeOption : realtimeOptions) {
            if (realtimeOption.equalsIgnoreCase(stream)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    private SamplingSchedule getSchedule() {
        return scheduleLabel.isBlank() ? instrument.getSelectedSamplingSchedule() : instrument.getSamplingSchedule(scheduleLabel);
    }
}
