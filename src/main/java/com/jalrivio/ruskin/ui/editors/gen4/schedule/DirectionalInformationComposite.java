/*
 * Shows a directional schedule as one group holding the sampling direction, then the fast period
 * and threshold, then the slow period and threshold. The fields appear in the order the calls run
 * in create. Both periods go through the inherited formatPeriod, so they read as a rate below 1000
 * ms and as a duration above it. Thresholds are printed raw, and the direction string is shown as
 * the schedule returns it.
 */
package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.DirectionalSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Displays information relating to directional sampling
 */
class DirectionalInformationComposite extends ScheduleInformationComposite {

  /**
   * Constructs a new directional information
   *
   * @param schedule
   *          the schedule
   * @param parent
   *          the parent Composite
   */
  protected DirectionalInformationComposite(
    final Composite parent,
    final DirectionalSchedule schedule
  ) {
    super(parent, schedule);
  }

  @Override
  protected void create() {
    // The group title reuses the label from the configuration page's directional radio button.
    final Group directionalGroup = RBRGroup.get(
      this.parent,
      Messages.ConfigurationPage_DIRECTIONAL_SAMPLING_RADIO_LABEL);

    RBRText.getReadOnly(
      directionalGroup,
      Messages.RSKDatasetOverviewPage_DIRECTION_LABEL,
      this.getDirection());

    // Neither helper creates a nested group. Both add their fields straight into directionalGroup,
    // so fast fields always come before slow ones.
    this.createFastDirectionalSamplingGroup(directionalGroup);
    this.createSlowDirectionalSamplingGroup(directionalGroup);
  }

  /**
   * Get the model
   *
   * @return the Schedule model
   */
  @Override
  protected DirectionalSchedule getSchedule() {
    // The cast holds because the constructor accepts only a DirectionalSchedule.
    return (DirectionalSchedule) super.getSchedule();
  }

  /**
   * Adds two read-only fields to the given composite.
   */
  private void createFastDirectionalSamplingGroup(final Composite parent) {

    RBRText.getReadOnly(
      parent,
      Messages.RSKDatasetOverviewPage_FAST_PERIOD_LABEL,
      this.getFastDirectionalPeriod());

    RBRText.getReadOnly(
      parent,
      Messages.RSKDatasetOverviewPage_FAST_THRESHOLD_LABEL,
      this.getFastDirectionalThreshold());
  }

  private void createSlowDirectionalSamplingGroup(final Composite parent) {

    RBRText.getReadOnly(
      parent,
      Messages.RSKDatasetOverviewPage_SLOW_PERIOD_LABEL,
      this.getSlowDirectionalPeriod());

    RBRText.getReadOnly(
      parent,
      Messages.RSKDatasetOverviewPage_SLOW_THRESHOLD_LABEL,
      this.getSlowDirectionalThreshold());
  }

  /**
   * @return the direction of sampling
   */
  private String getDirection() {
    return this.getSchedule().getDirection();
  }

  /**
   * @return the fast directional period
   */
  private String getFastDirectionalPeriod() {
    // A period of 125 ms is shown as " 8 Hz". A period of 2000 ms goes to TimeUtils.formatDuration
    // instead.
    return this.formatPeriod(this.getSchedule().getFastPeriod());
  }

  /**
   * @return the fast directional threshold
   */
  private String getFastDirectionalThreshold() {
    // The threshold is shown unformatted, with no unit or rate conversion.
    return String.valueOf(this.getSchedule().getFastThreshold());
  }

  /**
   * @return the slow directional period
   */
  private String getSlowDirectionalPeriod() {
    return this.formatPeriod(this.getSchedule().getSlowPeriod());
  }

  /**
   * @return the slow directional threshold
   */
  private String getSlowDirectionalThreshold() {
    return String.valueOf(this.getSchedule().getSlowThreshold());
  }
}
