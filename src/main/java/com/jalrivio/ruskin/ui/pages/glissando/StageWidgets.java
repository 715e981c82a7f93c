/*
 * Ties the spinners and repeat indicator for one deployment stage to the stage they were filled
 * from. `revert` writes that stage's values back into the spinners. `toStage` builds a new stage
 * from the spinner contents and leaves the original untouched, so repeated reverts always return
 * to the same values.
 */
package com.jalrivio.ruskin.ui.pages.glissando;

import com.jalrivio.ruskin.server.glissando.dto.DeploymentStage;
import com.jalrivio.ruskin.ui.swt.widgets.Spinner;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Groups the widgets that edit a single
 * {@link com.jalrivio.ruskin.server.glissando.dto.DeploymentStage stage}.
 */
final class StageWidgets {

  private final Composite group;

  private final DeploymentStage stage;
  private final Button repeatIndicator;
  private final Spinner speed;
  private final Spinner length;
  private final Spinner dwell;

  /**
   * Spinners hold values in tenths, so a selection of 37 reads as 3.7. When the spinner still
   * shows exactly what the original converts to, the original double is returned instead, so an
   * untouched field gives back the stored value rather than one rebuilt from the spinner.
   */
  private static double valueOf(Spinner spinner, double original) {
    return spinner.getSelection() ==
        RBRSpinner.digitsFromDouble(original) ? original :
        spinner.getSelection() / 10.0;
  }

  StageWidgets(Composite group, DeploymentStage stage, Button repeatIndicator,
      Spinner speed, Spinner length, Spinner dwell) {
    this.group = group;

    this.stage = stage;
    this.repeatIndicator = repeatIndicator;
    this.speed = speed;
    this.length = length;
    this.dwell = dwell;
  }

  /**
   * Restores the values of the stage passed in at construction; edits are never copied into that
   * object, so this discards all of them.
   */
  void revert() {
    speed.setSelection(RBRSpinner.digitsFromDouble(stage.getTargetSpeed()));
    length.setSelection(RBRSpinner.digitsFromDouble(stage.getTargetLength()));
    dwell.setSelection(RBRSpinner.digitsFromDouble(stage.getDwellTime()));
  }

  /**
   * The indicator is disabled after the recursive pass, so it ends up disabled whatever that pass
   * did to it.
   */
  void setEnabled(boolean enabled) {

    WidgetUtilities.setEditableRecursive(group, enabled);

    // this indicator is output-only and should always be disabled
    repeatIndicator.setEnabled(false);
  }

  void setInLoop(boolean inLoop) {
    repeatIndicator.setSelection(inLoop);
  }

  int sortIndex() {
    return stage.getSortIndex();
  }

  String stageName() {
    return stage.getName();
  }

  /**
   * Name and sort index come from the original stage because no widget edits them.
   */
  DeploymentStage toStage() {

    DeploymentStage edited = new DeploymentStage();

    edited.setName(stage.getName());
    edited.setSortIndex(stage.getSortIndex());

    // read the stage data, converting the UI representation as necessary
    edited.setTargetSpeed(valueOf(speed, stage.getTargetSpeed()));
    edited.setTargetLength(valueOf(length, stage.getTargetLength()));
    edited.setDwellTime(valueOf(dwell, stage.getDwellTime()));

    // max acceleration is not edited here and is copied unchanged
    edited.setMaxAcceleration(stage.getMaxAcceleration());

    return edited;
  }
}
