package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.WaveSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Shows the information relating to a sampling schedule in the wave mode
 */
class WaveInformationComposite extends BurstInformationComposite {

  /**
   * Constructs a new wave information
   *
   * @param schedule
   *          the schedule
   * @param parent
   *          the parent Composite
   */
  protected WaveInformationComposite(
    final Composite parent,
    final WaveSchedule schedule
  ) {
    // The inherited accessors read the WaveSchedule as a BurstSchedule.
    super(parent, schedule);
  }

  @Override
  protected void create() {
    // This shows the same fields and labels as the bursting display, under the bursting title.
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

    // The burst count is printed as a plain number, without period formatting.
    RBRText.getReadOnly(
      burstingGroup,
      Messages.RSKDatasetOverviewPage_BURSTING_COUNT_LABEL,
      this.getBurstingCount());
  }
}
