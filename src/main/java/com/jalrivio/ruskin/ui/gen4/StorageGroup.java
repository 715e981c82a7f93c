/*
 * Builds the storage options group for the selected sampling schedule: a streaming radio group, a
 * store-in-memory check box and a calibration data format check box. Each control is wired to its
 * own listener that edits the model. update() pulls the current schedule and instrument state back
 * into these widgets after changes made elsewhere.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.calibration.listener.CalibrationOutputSelectionListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Storage group.
 * 
 */
public class StorageGroup {

    private final Gen4ClientModel instrument;
    private StreamingGroup streamingGroup;
    private Button calibrationModeButton;
    private Button storeInMemoryButton;

    /**
     * Storage group.
     * 
     * @param parent
     * @param instrument
     */
    public StorageGroup(Composite parent, Gen4ClientModel instrument) {
        this.instrument = instrument;
        createContent(parent);
    }

    /**
     * Update.
     * 
     */
    public void update() {
        SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
        // Nothing is refreshed without a selected schedule. The calibration button is checked as
        // the sign that the group's widgets are still alive.
        if (Objects.isNull(schedule) || !WidgetUtilities.isAccessible(calibrationModeButton)) {
            return;
        }

        Optional.ofNullable(streamingGroup).ifPresent(StreamingGroup::update);
        // Boolean.TRUE.equals treats a null stored-in-memory flag as unchecked, matching the false
        // default used at creation.
        storeInMemoryButton.setSelection(Boolean.TRUE.equals(schedule.isStoredInMemory()));

        updateCalibrationFormatOption(schedule);
    }

    private void createCalibrationFormatOption(Composite container) {
        calibrationModeButton = RBRButton.getCheck(
            container,
            false,
            Messages.CalibrationGroup_CALIBRATION_DATA_FORMAT,
            Messages.CalibrationGroup_CALIBRATION_DATA_FORMAT_TOOLTIP,
            instrument.getStorageMode().isCalibration(),
            new CalibrationOutputSelectionListener(instrument));
    }

    /**
     * Creation order sets the order of the three controls inside the group.
     */
    private void createContent(Composite parent) {
        Group storageGroup = RBRGroup.get(parent, Messages.ConfigurationPage_STORAGE_OPTION_LABEL);
        createStreamingOptions(storageGroup);
        createStorageOption(storageGroup);
        createCalibrationFormatOption(storageGroup);
    }

    private void createStreamingOptions(Composite parent) {
        // The empty label makes the streaming group follow whichever schedule is selected rather
        // than a named one.
        streamingGroup = new StreamingGroup(parent, instrument, "");
    }

    private void createStorageOption(Composite parent) {
        // Created showing the selected schedule's choice; the empty label makes the listener act on
        // the selected schedule.
        storeInMemoryButton = RBRButton.getCheck(
            parent,
            false,
            Messages.ScheduleComposite_STORE_IN_MEMORY,
            Messages.ScheduleComposite_STORE_IN_MEMORY_TOOLTIP,
            Optional.ofNullable(instrument.getSelectedSamplingSchedule()).map(SamplingSchedule::isStoredInMemory).orElse(false),
            new StoreInMemoryListener(instrument, ""));
    }

    private void updateCalibrationFormatOption(SamplingSchedule schedule) {
        // Calibration format can only be changed while the instrument is not enabled.
        calibrationModeButton.setEnabled(!instrument.isEnabled());
        // Selection is written only when it differs from the model's storage mode, which avoids
        // redundant widget updates.
        if (calibrationModeButton.getSelection() != instrument.getStorageMode().isCalibration()) {
            calibrationModeButton.setSelection(instrument.getStorageMode().isCalibration());
        }
    }
}
