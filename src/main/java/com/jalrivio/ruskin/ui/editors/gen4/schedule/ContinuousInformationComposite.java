package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.ContinuousSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Displays the information about Continuous sampling type
 */
class ContinuousInformationComposite extends ScheduleInformationComposite {

  /**
   * Create a new Continuous information
   * 
   * @param parent
   *          the parent Composite
   * @param schedule
   *          the schedule
   */
  protected ContinuousInformationComposite(
    Composite parent,
    ContinuousSchedule schedule
  ) {
    // No null check is made here; the base constructor rejects a null parent or schedule.
    super(parent, schedule);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void create() {
    // Continuous mode has a single field, the sampling period, formatted as Hz below 1000 ms.
    final Group continuousGroup = RBRGroup.get(
      this.parent,
      Messages.RSKDatasetOverviewPage_CONTINUOUS_GROUP_LABEL);

    RBRText.getReadOnly(
      continuousGroup,
      Messages.RSKDatasetOverviewPage_PERIOD_LABEL,
      this.getSamplingPeriod());
  }

  /**
   * Get the model.
   *
   * @return the Schedule model
   */
  @Override
  protected ContinuousSchedule getSchedule() {
    // The constructor only accepts a ContinuousSchedule, so this cast holds.
    return (ContinuousSchedule) super.getSchedule();
  }

}
