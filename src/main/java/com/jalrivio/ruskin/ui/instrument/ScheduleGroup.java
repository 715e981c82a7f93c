package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Group widget around {@link ScheduleComposite}.
 */
public class ScheduleGroup {

    /**
     * Composite used for controlling the instrument's schedule.
     */
    private ScheduleComposite scheduleComposite;

    /**
     * Create a new group for managing scheduling items.
     * 
     * @param parent
     *            parent composite of this group
     * @param instrument
     *            model of the instrument that we are controlling
     */
    public ScheduleGroup(Composite parent, Gen4ClientModel instrument) {
        // The group and its schedule composite are built immediately, so scheduleComposite is set
        // as soon as construction finishes.
        create(parent, instrument);
    }

    /**
     * Create a default group for managing scheduling items.
     * 
     * @param parent
     *            parent composite to use
     * @param instrument
     *            model of the instrument that we are controlling
     */
    public void create(Composite parent, Gen4ClientModel instrument) {
        Group scheduleGroup = RBRGroup.get(parent);

        scheduleComposite = new ScheduleComposite(scheduleGroup, instrument);
    }

    /**
     * Cleanup.
     */
    public void dispose() {
        // Guarded in case create has not assigned the composite; dispose only releases the
        // composite's event subscriptions.
        Optional.ofNullable(scheduleComposite).ifPresent(
                ScheduleComposite::dispose);
    }

    /**
     * Update the composite.
     */
    public void update() {
        // Does nothing when no composite exists; otherwise the composite checks whether its own
        // parent has been disposed.
        Optional.ofNullable(scheduleComposite).ifPresent(
                ScheduleComposite::update);
    }
}
