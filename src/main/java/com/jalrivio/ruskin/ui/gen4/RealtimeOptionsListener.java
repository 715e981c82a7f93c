/*
 * Applies a clicked realtime option button to the instrument's selected sampling schedule. The
 * button's text is looked up as a StreamMode and stored as the schedule's stream. A
 * ConfigurationModifiedEvent for the instrument's serial ID is then posted asynchronously so that
 * other views can refresh.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Listener for the realtime options in the summary view.
 * 
 */
public class RealtimeOptionsListener extends SelectionAdapter {

    private final Gen4ClientModel instrument;

    /**
     * Constructor.
     *
     * @param instrument
     */
    public RealtimeOptionsListener(Gen4ClientModel instrument) {
        this.instrument = instrument;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        Button button = (Button) event.widget;
        SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
        // With no schedule selected, the click is dropped and no event is posted.
        if (Objects.isNull(schedule)) {
            return;
        }

        String realtimeOption = button.getText();
        schedule.setStream(StreamMode.get(realtimeOption));
        EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
    }
}
