package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.TideSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Shows the information relating to a sampling schedule in the tide mode
 */
public class TideInformationComposite extends BurstInformationComposite {

  /**
   * Constructs a new tide information
   *
   * @param schedule
   *          the schedule
   * @param parent
   *          the parent Composite
   */
  protected TideInformationComposite(
    final Composite parent,
    final TideSchedule schedule
  ) {
    // The interval, duration and sampling period come from the inherited BurstSchedule accessors.
    super(parent, schedule);
  }

  @Override
  protected void create() {
    // This layout matches averaging, but uses a tide title and averaging rate or interval labels.
    final Group tideGroup = RBRGroup.get(
      this.parent,
      Messages.L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL);

    RBRText.getReadOnly(
      tideGroup,
      Messages.RSKDatasetOverviewPage_PERIOD_LABEL,
      this.getSamplingPeriod());

    RBRText.getReadOnly(
      tideGroup,
      Messages.RSKDatasetOverviewPage_AVERAGING_DURATION_LABEL,
      this.getBurstingDuration());

    // The value and the label both switch at 1000 ms, so a rate label is always paired with a Hz
    // value.
    RBRText.getReadOnly(
      tideGroup,
      this.getIntervalLabel(),
      this.getBurstingInterval());

  }

  /**
   * @return the label to use on the view based on the inter-averaging interval
   *         value
   */
  private String getIntervalLabel() {
    // This mirrors getBurstingIntervalLabel, but with averaging wording.
    return (this.getSchedule().getBurstInterval() < 1000)
      ? Messages.RSKDatasetOverviewPage_AVERAGING_RATE_LABEL
      : Messages.RSKDatasetOverviewPage_AVERAGING_INTERVAL_LABEL;
  }
}
