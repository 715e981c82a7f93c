/*
 * Builds a sampling-mode combo and, under it, the controls for one schedule's mode on a Gen4
 * instrument. The schedule is the one named by the label, or the instrument's selected schedule
 * when the label is blank. The constructor builds the combo, which syncs its selection and may
 * build controls, then builds the controls for the schedule again and calls update(). Picking a
 * combo item switches the model's selected schedule to that mode, rebuilds the controls and posts
 * a ConfigurationModifiedEvent. update() refreshes enablement and control state and re-syncs the
 * combo, rebuilding controls only when the schedule differs from lastSchedule.
 */
package com.jalrivio.ruskin.ui.gen4.sampling;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.schedule.Gen4RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.ui.SamplingModeLabel;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.pages.logger3.Gen4RegimeSamplingComposite;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Collections;
import java.util.EventListener;
import java.util.Optional;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Group of controls consisting of a sampling schedule selection {@link Combo} and sampling schedule conditional controls.
 *
 */
@SuppressWarnings("restriction")
public class SamplingGroup
{
    private final Gen4ClientModel instrument;
    private final Composite main;
    /**
     * Blank means follow the instrument's selected schedule; only the constructor assigns it.
     */
    private String scheduleLabel;

    private Combo samplingRegimeSelector;
    /**
     * Schedule the controls were last built for by updateSamplingSelection, compared with equals
     * to skip needless rebuilds.
     */
    private SamplingSchedule lastSchedule;
    /**
     * Holder created under main for the mode-specific controls, replaced on each rebuild.
     */
    private Composite samplingComposite;
    private ISamplingControl samplingControls;

    public SamplingGroup(Composite parent, Gen4ClientModel instrument)
    {
        // A blank label makes the group follow whichever schedule the instrument has selected.
        this(parent, instrument, "");
    }

    /**
     * Creates a new {@code SamplingGroup} instance.
     * 
     * @param parent
     *            the composite in which to create the controls
     * @param instrument
     *            the instrument associated with this group
     * @param scheduleLabel
     *            the label of the schedule to show; blank for the selected schedule
     */
    public SamplingGroup(Composite parent, Gen4ClientModel instrument, String scheduleLabel)
    {
        this.instrument = instrument;
        this.main = parent;
        this.scheduleLabel = scheduleLabel;

        // The fields must be set first, because building the content reads instrument and
        // scheduleLabel.
        createSamplingContent(main);
        update();
    }

    public Combo getSelectedSamplingRegimeCombo()
    {
        return samplingRegimeSelector;
    }

    /**
     * Only the holder of the mode-specific controls is disposed; the mode combo stays in the
     * parent.
     */
    public void disposeControls()
    {
        if (samplingComposite != null)
            samplingComposite.dispose();
    }

    private void createSamplingContent(final Composite parent)
    {
        createSamplingSelectionCombo(parent);
        createSamplingControls(getSchedule());
    }

    public void createSamplingControls(SamplingSchedule schedule)
    {
        // A null schedule leaves any existing controls in place.
        if (schedule == null)
            return;

        // The old controls and their holder are disposed first, so main never holds two sets.
        if (samplingControls != null) {
            samplingControls.dispose();
            samplingComposite.dispose();
        }

        samplingComposite = RBRComposite.get(main);

        // A blank label resolves to this schedule's label for these controls only, so later calls
        // and getSchedule() keep following the selected schedule.
        String scheduleLabel = this.scheduleLabel.isBlank() ? schedule.getLabel() : this.scheduleLabel;

        // AVERAGE and TIDE share one composite, REGIMES casts the schedule and takes no label, and
        // any other mode throws UnsupportedOperationException.
        switch (schedule.getMode()) {
            case CONTINUOUS:
                samplingControls = new ContinuousSamplingComposite(samplingComposite, instrument, scheduleLabel);
                break;
            case AVERAGE:
            case TIDE:
                samplingControls = new AverageSamplingComposite(samplingComposite, instrument, scheduleLabel);
                break;
            case BURST:
                samplingControls = new BurstSamplingComposite(samplingComposite, instrument, scheduleLabel);
                break;
            case WAVE:
                samplingControls = new WaveSamplingComposite(samplingComposite, instrument, scheduleLabel);
                break;
            case REGIMES:
                samplingControls = new Gen4RegimeSamplingComposite(samplingComposite, 0, instrument, (Gen4RegimesSamplingSchedule) schedule);
                break;
            default:
                throw new UnsupportedOperationException("Unimplemented schedule type: " + schedule.getMode());
        }

        // The new controls take their state from the model, and requestLayout lets the parent lay
        // out the new children.
        samplingControls.updateState();
        samplingComposite.requestLayout();
    }

    private void createSamplingSelectionCombo(final Composite parent)
    {
        // The items are computed once here, so later changes to channels do not refresh the list.
        samplingRegimeSelector = RBRCombo.get(parent, false, "Mode", getSamplingRegimeOptions(), new EventListener[] {new SamplingTypeListener()});

        updateSamplingSelection();
    }

    private boolean hasPressureChannelInSchedule() {
        // Resolves the schedule like getSchedule; a null schedule gives an empty channel list and
        // so false.
        Optional<SamplingSchedule> schedule = scheduleLabel.isBlank() ?
                            Optional.ofNullable(instrument.getSelectedSamplingSchedule()) :
                            Optional.ofNullable(instrument.getSamplingSchedule(scheduleLabel));
        return schedule.map(SamplingSchedule::getChannels).orElse(Collections.emptyList()).stream().anyMatch(IRuskinChannel::isPressureChannel);
    }

    /**
     * Updates the mode selection from the current schedule and recreates the sampling controls when the schedule has changed.
     */
    private void updateSamplingSelection()
    {
        // checks to see the combo has been disposed
        if (!WidgetUtilities.isAccessible(samplingRegimeSelector))
            return;

        // Skipped while the drop-down is open, so an item the user is still choosing is not
        // overwritten.
        if (samplingRegimeSelector.getListVisible())
            return;

        // Generation 3.5 instruments always use the selected schedule, even when a label was
        // given.
        SamplingSchedule schedule = instrument.isGeneration3_5() ? instrument.getSelectedSamplingSchedule() : getSchedule();
        SamplingMode mode = schedule == null ? SamplingMode.CONTINUOUS : schedule.getMode();
        int instrumentSamplingModeIndex = samplingRegimeSelector.indexOf(SamplingModeLabel.get(mode));

        // A mode whose label is not among the items, such as a pressure mode that was filtered
        // out, falls back to the first item.
        if (instrumentSamplingModeIndex < 0)
        {
            instrumentSamplingModeIndex = 0;
        }

        samplingRegimeSelector.select(instrumentSamplingModeIndex);

        // Two nulls count as unchanged, as does a schedule equal to the last one, so the controls
        // are kept.
        if ((schedule == null && lastSchedule == null) || (schedule != null && schedule.equals(lastSchedule)))
            return;

        createSamplingControls(schedule);

        // With fewer than two items there is nothing to switch to, so the combo is disabled.
        if (samplingRegimeSelector.getItemCount() < 2)
        {
            samplingRegimeSelector.setEnabled(false);
        }

        lastSchedule = schedule;
    }

    /**
     * @return an array of strings containing all relevant sampling options.
     */
    private String[] getSamplingRegimeOptions()
    {
        // For example, a mode that requires a pressure channel is left out when the schedule has
        // no pressure channel; the order follows getAvailableSamplingModes.
        boolean hasPressure = hasPressureChannelInSchedule();

        return instrument.getAvailableSamplingModes().stream()
                .filter(mode -> hasPressure || !mode.requiresPressureChannel())
                .map(mode -> SamplingModeLabel.get(mode)).toArray(value -> new String[value]);
    }

    private SamplingSchedule getSchedule()
    {
        // May return null, which the callers handle.
        return scheduleLabel.isBlank() ? instrument.getSelectedSamplingSchedule() : instrument.getSamplingSchedule(scheduleLabel);
    }

    /**
     * Sets all sampling controls within the composite to the enabled or disabled state.
     */
    public void updateInstrumentEnabledState()
    {
        final Link link = instrument.getLink();
        boolean serialDevice = link != null && link.isSerial();
        // Editable is true when the instrument is not enabled or the link is serial.
        boolean editable = !instrument.isEnabled() || serialDevice;

        // Applied to main, the parent passed in, so every child of it is affected, not only this
        // group's widgets.
        WidgetUtilities.setEnabledRecursive(main, editable);
    }

    /**
     * Updates the state of the GUI.
     */
    public void update()
    {
        updateInstrumentEnabledState();

        // Controls can be absent when no schedule existed while the group was being built.
        Optional.ofNullable(samplingControls).ifPresent(ISamplingControl::updateState);
        updateSamplingSelection();
    }

    private class SamplingTypeListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent e)
        {
            // The mode is looked up by the combo's text, since modes may have been filtered out
            // of the combo's items.
            String label = ((Combo) e.getSource()).getText();
            SamplingMode mode = instrument.getAvailableSamplingModes().stream()
                    .filter(m -> SamplingModeLabel.get(m).equals(label)).findFirst().orElseThrow();
            instrument.setSelectedScheduleToType(mode);
            SamplingSchedule schedule = instrument.getSelectedSamplingSchedule();
            // The controls follow the selected schedule even when a label was given; lastSchedule
            // is not updated here, so a later update() rebuilds again if the selected schedule
            // differs from it.
            createSamplingControls(schedule);
            // Posted after the model change, so subscribers see the new schedule.
            EventManager.async(new ConfigurationModifiedEvent(this, instrument.getSerialID()));
        }
    }
}
