/*
 * Copies a store-in-memory check box state into a sampling schedule and posts an asynchronous
 * ConfigurationModifiedEvent for the instrument's serial ID. The schedule is the selected one when
 * the label is blank, and otherwise the one looked up by that label.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Listener for the store in memory option in the summary view.
 * 
 */
public class StoreInMemoryListener extends SelectionAdapter {

    private final Gen4ClientModel instrument;
    private final String scheduleLabel;

    /**
     * Constructor.
     *
     * @param instrument
     */
    public StoreInMemoryListener(Gen4ClientModel instrument, String scheduleLabel) {
        this.instrument = instrument;
        this.scheduleLabel = scheduleLabel;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        SamplingSchedule schedule = getSchedule();
        if (Objects.isNull(schedule)) {
            // If no schedule is found, the click is ignored and no event is sent.
            return;
        }

        Button button = (Button) event.widget;
        schedule.setStoreInMemory(button.getSelection());
        EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
    }

    private SamplingSchedule getSchedule() {
        // isBlank also counts a whitespace-only label as blank; the label must not be null.
        return scheduleLabel.isBlank() ? instrument.getSelectedSamplingSchedule() : instrument.getSamplingSchedule(scheduleLabel);
    }
}
