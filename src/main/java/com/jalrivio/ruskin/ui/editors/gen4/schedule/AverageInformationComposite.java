package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.BurstSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Shows the information relating to a sampling schedule in the averaging mode
 */
class AverageInformationComposite extends BurstInformationComposite {

  /**
   * Constructs a new averaging information
   *
   * @param schedule
   *          the schedule
   * @param parent
   *          the parent Composite
   */
  protected AverageInformationComposite(
    final Composite parent,
    final BurstSchedule schedule
  ) {
    super(parent, schedule);
  }

  /**
   * Shows the same fields as bursting, but with averaging labels and the burst duration in place
   * of the burst count.
   */
  @Override
  protected void create() {
    final Group averagingGroup = RBRGroup.get(
      this.parent,
      Messages.RSKDatasetOverviewPage_AVERAGING_GROUP_LABEL);

    RBRText.getReadOnly(
      averagingGroup,
      Messages.RSKDatasetOverviewPage_PERIOD_LABEL,
      this.getSamplingPeriod());

    RBRText.getReadOnly(
      averagingGroup,
      Messages.RSKDatasetOverviewPage_AVERAGING_DURATION_LABEL,
      this.getBurstingDuration());

    // The label switches between rate and interval wording depending on whether the interval is
    // under 1000 ms.
    RBRText.getReadOnly(
      averagingGroup,
      this.getBurstingIntervalLabel(),
      this.getBurstingInterval());
  }
}
