/*
 * Shows a Schedule inside a titled Sampling group placed in a caller-supplied parent. create
 * builds that group, then uses the schedule's mode to pick the matching information view. It casts
 * the schedule to that view's type, has the view create its fields, and requests a layout. update
 * disposes the current group and calls create again, so create must run once before update.
 */
package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AverageSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.TideSchedule;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A group that documents the {@link Schedule} content.
 */
public class Gen4SamplingGroup {

  /**
   * The parent of this component
   */
  private final Composite parent;

  /**
   * Replaced on every create call. update disposes it, so it must be set before update runs.
   */
  private Group samplingGroup;

  /**
   * update disposes this view first when it is non-null.
   */
  private ScheduleInformationComposite samplingComposite;

  /**
   * Create a new schedule sampling information
   *
   * @param parent
   *          the Composite parent of this composite
   */
  public Gen4SamplingGroup(final Composite parent) {
    // A null parent fails here at construction rather than later inside create.
    this.parent = Objects.requireNonNull(parent);
  }

  /**
   * Create the content of the composite
   *
   * @param schedule
   *          the schedule
   */
  public void create(final Schedule schedule) {
    // Each call adds a new group to the parent, so calling create twice without update leaves two
    // sampling groups.
    this.samplingGroup = RBRGroup.get(
      this.parent,
      Messages.ConfigurationPage_SAMPLING_GROUP_LABEL);

    final ScheduleInformationComposite composite;
    // A null schedule fails here. Each case casts to the type matching the mode, so a schedule
    // whose mode disagrees with its class throws ClassCastException.
    switch (schedule.getMode()) {
      case CONTINUOUS:
        composite = new ContinuousInformationComposite(this.samplingGroup,
            (ContinuousSchedule) schedule);
        break;
      case AGGREGATE:
        composite = new AggregateInformationComposite(this.samplingGroup,
            (AggregateSchedule) schedule);
        break;
      // The average view takes a BurstSchedule, so AverageSchedule must be a BurstSchedule for
      // this call to compile. The view reuses the burst accessors.
      case AVERAGE:
        composite = new AverageInformationComposite(this.samplingGroup,
            (AverageSchedule) schedule);
        break;
      case BURST:
        composite = new BurstInformationComposite(this.samplingGroup,
            (BurstSchedule) schedule);
        break;
      case TIDE:
        composite = new TideInformationComposite(this.samplingGroup,
            (TideSchedule) schedule);
        break;
      case WAVE:
        composite = new WaveInformationComposite(this.samplingGroup,
            (WaveSchedule) schedule);
        break;
      case REGIMES:
        composite = new RegimesInformationComposite(this.samplingGroup,
            (RegimeSchedule) schedule);
        break;
      case DDSAMPLING:
        composite = new DirectionalInformationComposite(this.samplingGroup,
            (DirectionalSchedule) schedule);
        break;
      // Any mode outside these eight cases throws. The empty sampling group created above stays in
      // the parent.
      default:
        throw new IllegalArgumentException(
          "Unexpected value: " + schedule.getMode());
    }

    // The views build no widgets in their constructors, so nothing appears until this call.
    composite.create();
    // Asks SWT to lay out again, so the newly added children get sized and placed.
    this.samplingGroup.requestLayout();
  }

  /**
   * Set the current Schedule model
   *
   * @param schedule
   *          the Schedule model
   */
  public void update(final Schedule schedule) {
    // Disposing the group also disposes every widget the previous view created inside it. This
    // throws if create was never called.
    this.samplingGroup.dispose();
    Optional
      .ofNullable(this.samplingComposite)
      .ifPresent(ScheduleInformationComposite::dispose);
    // Rebuilds the group and view from the new schedule.
    this.create(schedule);
  }

}
