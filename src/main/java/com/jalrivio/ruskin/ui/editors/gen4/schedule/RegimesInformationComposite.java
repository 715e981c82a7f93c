/*
 * Shows a regimes schedule in a single-column group. The group holds the direction, the reference
 * and the final boundary, followed by a three-column grid with one titled subgroup per regime. The
 * loop reads regimes by 1-based index up to getCount. Every regime value is printed raw through
 * String.valueOf, with no rate or duration formatting.
 */
package com.jalrivio.ruskin.ui.editors.gen4.schedule;

import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Regime;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.RegimeSchedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Displays information relating to regimes sampling
 */
class RegimesInformationComposite extends ScheduleInformationComposite {

  /**
   * Constructs a new regimes information composite
   *
   * @param schedule
   *          the schedule
   * @param parent
   *          the parent Composite
   */
  protected RegimesInformationComposite(
    final Composite parent,
    final RegimeSchedule schedule
  ) {
    // The base constructor rejects a null parent or schedule.
    super(parent, schedule);
  }

  @Override
  protected void create() {

    // With one column, the three header fields and the regime grid stack vertically.
    final Group regimesGroup = RBRGroup.getColumned(
      this.parent,
      Messages.RSKDatasetOverviewPage_REGIMES_GROUP_LABEL,
      1);

    RBRText.getReadOnly(
      regimesGroup,
      Messages.DirectionalSamplingComposite_DIRECTION_LABEL,
      this.getSchedule().getDirection());

    RBRText.getReadOnly(
      regimesGroup,
      Messages.RegimeSamplingComposite_REFERENCE,
      this.getSchedule().getReference());

    RBRText.getReadOnly(
      regimesGroup,
      Messages.RegimeSamplingComposite_FINAL_BOUNDARY,
      String.valueOf(this.getSchedule().getFinalBoundary()));

    // Regime subgroups go into this composite, three per row.
    final Composite regimesComposite = RBRComposite.getColumned(
      regimesGroup,
      3);

    // The index runs from 1 through getCount inclusive, matching getRegime's 1-based numbering. A
    // count of 0 leaves the grid empty.
    for (int i = 1; i <= this.getSchedule().getCount(); i++) {
      // Titles number the regimes. The second regime's title is the regime label followed by " 2".
      final Group group = RBRGroup.get(
        regimesComposite,
        String.format(
          "%s %d",
          Messages.RSKDatasetOverviewPage_REGIME_GROUP_LABEL,
          i));

      final Regime regime = this.getSchedule().getRegime(i);

      RBRText.getReadOnly(
        group,
        Messages.RSKDatasetOverviewPage_REGIME_BINSIZE_LABEL,
        String.valueOf(regime.getBinSize()));

      RBRText.getReadOnly(
        group,
        Messages.RSKDatasetOverviewPage_REGIME_BOUNDARY_LABEL,
        String.valueOf(regime.getBoundary()));

      // The regime sampling period is shown as a raw number, unlike the formatted periods in the
      // other views.
      RBRText.getReadOnly(
        group,
        Messages.RSKDatasetOverviewPage_REGIME_PERIOD_LABEL,
        String.valueOf(regime.getSamplingPeriod()));
    }
  }

  /**
   * Get the schedule model
   *
   * @return the RegimeSchedule model
   */
  @Override
  protected RegimeSchedule getSchedule() {
    // The cast holds because the constructor accepts only a RegimeSchedule.
    return (RegimeSchedule) super.getSchedule();
  }

}
