/*
 * Shows an aggregate schedule as one titled group of three read-only text fields: the aggregation
 * period, the measurement period and the measurement count. Gen4SamplingGroup builds this view
 * inside its sampling group and then calls create. The base class holds the parent and the
 * schedule, and this class narrows the schedule back to AggregateSchedule to read its extra
 * values.
 */
package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.AggregateSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Displays information about the different type of AggregateSchedule
 */
class AggregateInformationComposite extends ScheduleInformationComposite {

  /**
   * Create a new Aggregate information
   *
   * @param schedule
   *          a schedule
   * @param parent
   *          the parent Composite
   */
  protected AggregateInformationComposite(
    final Composite parent,
    final AggregateSchedule schedule
  ) {
    // The base constructor rejects a null parent or schedule, so each getter here can dereference
    // the schedule.
    super(parent, schedule);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void create() {

    final Group aggregateGroup = RBRGroup.get(this.parent, Messages.AGGREGATE);
    // The aggregation period comes from the inherited sampling period, so a value under 1000 ms is
    // shown as a rate. For example, 250 ms becomes " 4 Hz".
    RBRText.getReadOnly(
      aggregateGroup,
      Messages.AGGREGATION_PERIOD,
      this.getSamplingPeriod());

    // The measurement period is printed as a raw number through String.valueOf and does not pass
    // through formatPeriod.
    RBRText.getReadOnly(
      aggregateGroup,
      Messages.MEASUREMENT_PERIOD,
      this.getMeasurementPeriod());

    RBRText.getReadOnly(
      aggregateGroup,
      Messages.MEASUREMENT_COUNT,
      this.getMeasurementCount());
  }

  /**
   * Get the model.
   *
   * @return the Schedule model
   */
  @Override
  protected AggregateSchedule getSchedule() {
    // The cast holds because the constructor accepts only an AggregateSchedule and the base field
    // is final.
    return (AggregateSchedule) super.getSchedule();
  }

  private String getMeasurementCount() {
    return String.valueOf(this.getSchedule().getMeasurementCount());
  }

  private String getMeasurementPeriod() {
    return String.valueOf(this.getSchedule().getMeasurementPeriod());
  }
}
