/*
 * Applies a toolbar realtime choice to the instrument's selected sampling schedule. The tool
 * item's text is mapped to a StreamMode, and an asynchronous ConfigurationModifiedEvent is posted
 * for the instrument's serial ID.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.nebula.widgets.opal.roundedtoolbar.RoundedToolItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listener for the realtime options in the planner.
 * 
 */
public class RealtimeToolbarListener extends SelectionAdapter {

    private final Gen4ClientModel instrument;

    /**
     * Constructor.
     *
     * @param instrument
     */
    public RealtimeToolbarListener(Gen4ClientModel instrument) {
        this.instrument = instrument;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The toolbar reports the clicked RoundedToolItem in event.item rather than in
        // event.widget.
        RoundedToolItem selection = (RoundedToolItem) event.item;

        SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
        if (Objects.isNull(schedule)) {
            return;
        }

        // Only an item that is now selected writes its mode and posts the event; an item being
        // deselected leaves the schedule unchanged.
        if (selection.getSelection()) {
            String realtimeOption = selection.getText();
            schedule.setStream(StreamMode.get(realtimeOption));
            EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
        }
    }
}
