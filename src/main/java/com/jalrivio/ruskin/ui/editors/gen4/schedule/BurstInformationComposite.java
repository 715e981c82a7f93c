package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Displays information relating to bursting
 */
public class BurstInformationComposite
  extends ScheduleInformationComposite {

  /**
   * Create a new Burst information
   *
   * @param schedule
   *          a schedule
   * @param parent
   *          the parent Composite
   */
  protected BurstInformationComposite(
    final Composite parent,
    final BurstSchedule schedule
  ) {
    // Tide, wave and average composites reuse this class for its burst accessors, so the schedule
    // may be any BurstSchedule subtype.
    super(parent, schedule);
  }

  @Override
  protected void create() {

    final Group burstingGroup = RBRGroup.get(
      this.parent,
      Messages.RSKDatasetOverviewPage_BURSTING_GROUP_LABEL);

    RBRText.getReadOnly(
      burstingGroup,
      Messages.RSKDatasetOverviewPage_PERIOD_LABEL,
      this.getSamplingPeriod());

    RBRText.getReadOnly(
      burstingGroup,
      this.getBurstingIntervalLabel(),
      this.getBurstingInterval());

    RBRText.getReadOnly(
      burstingGroup,
      Messages.RSKDatasetOverviewPage_BURSTING_COUNT_LABEL,
      this.getBurstingCount());
  }

  /**
   * @return the number of scans in a burst
   */
  protected String getBurstingCount() {
    // The burst count is printed as a plain number.
    return String.valueOf(this.getSchedule().getBurstCount());
  }

  /**
   * @return the duration of a burst
   */
  protected String getBurstingDuration() {
    return this.formatPeriod(this.getSchedule().getBurstDuration());
  }

  /**
   * @return either a formatted bursting interval or bursting rate (in Hz)
   */
  protected String getBurstingInterval() {
    // Values under 1000 ms are shown in Hz rather than as a duration.
    return this.formatPeriod(this.getSchedule().getBurstInterval());
  }

  /**
   * @return the label to use on the view based on the inter-burst interval
   *         value
   */
  protected String getBurstingIntervalLabel() {
    // This uses the same 1000 ms cut-off as formatPeriod, so the label agrees with the shown
    // value. For example, 500 ms shows as a rate of " 2 Hz", and 2000 ms shows as a formatted
    // interval.
    return (this.getSchedule().getBurstInterval() < 1000)
      ? Messages.RSKDatasetOverviewPage_BURSTING_RATE_LABEL
      : Messages.RSKDatasetOverviewPage_BURSTING_INTERVAL_LABEL;
  }

  /**
   * Get the model
   *
   * @return the Schedule model
   */
  @Override
  protected BurstSchedule getSchedule() {
    // This is safe because every constructor in this hierarchy takes a BurstSchedule or a subtype
    // of it.
    return (BurstSchedule) super.getSchedule();
  }
}
