package com.jalrivio.ruskin.ui.instrument.information;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.information.listeners.BatteryVoltageUpdateListener;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Builds a group showing the power sources of an instrument, based on the abilities of the connected instrument.
 */
public class PowerSourceComposite {

  /**
   * Loaded once per class from the shared image registry, so instances reuse one image and never
   * dispose it.
   */
  private static final Image REFRESH_IMAGE = Activator.getDefault().getImageRegistry().get("icons/buttons/arrow_refresh.png");

  private final Composite    parent;

  /**
   * The {@link ClientL2Model} used to extract the voltage levels for the various power supplies from.
   */
  private final ClientL2Model instrument;

  /**
   * The {@link Label} displaying the current power source.
   */
  private Label              sourceLabel;

  /**
   * The {@link Label} displaying the voltage of the internal power source.
   */
  private Label              internalPowerLabel;

  /**
   * The {@link Label} displaying the voltage of the external power source.
   */
  private Label              externalPowerLabel;

  public PowerSourceComposite(final Composite parent, final ClientL2Model instrument) {
    this.parent = parent;
    this.instrument = instrument;

    create(parent);
  }

  private void create(final Composite parent) {
    final Group sourceGroup = RBRGroup.getColumned(parent, Messages.L2InformationPage_POWER_GROUP, 2);

    createLabels(sourceGroup);
    createPowerRefreshButton(sourceGroup);
  }

  /**
   * The external voltage label exists only when the instrument has external power; otherwise the
   * field stays null.
   */
  private void createExternalPowerDetails(final Composite parent) {
    if (!instrument.hasExternalPower()) {
      return;
    }

    externalPowerLabel = RBRLabel.get(parent, Messages.L2InformationPage_EXTERNAL, getInstrumentExternalPower());
  }

  private void createInternalPowerDetails(final Composite parent) {
    // Internal voltage is hidden when a regulator is present, even if internal power exists.
    if (!instrument.hasInternalPower() || instrument.hasRegulatorPower()) {
      return;
    }

    internalPowerLabel = RBRLabel.get(parent, Messages.L2InformationPage_INTERNAL, getInstrumentInternalPower());
  }

  private void createLabels(final Composite parent) {
    final Composite labelComposite = RBRComposite.get(parent);
    createSourceDetails(labelComposite);
    createInternalPowerDetails(labelComposite);
    createExternalPowerDetails(labelComposite);
  }

  private void createPowerRefreshButton(final Composite parent) {
    // A refresh is only offered when there is at least one voltage to read.
    if (!instrument.hasInternalPower() && !instrument.hasExternalPower()) {
      return;
    }

    final Composite labelComposite = RBRComposite.get(parent);
    final Button refreshButton = RBRButton.getImage(labelComposite, false, "", Messages.L2InformationPage_POWER_REFRESH_BUTTON_TOOLTIP,
        REFRESH_IMAGE, new BatteryVoltageUpdateListener(instrument, new PowerSourceUpdateListener()));
    refreshButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true));
  }

  private void createSourceDetails(final Composite parent) {
    sourceLabel = RBRLabel.get(parent, Messages.L2InformationPage_POWER, getInstrumentPowerSource());
  }

  private String getInstrumentExternalPower() {
    // Shows two decimals and a volt suffix, for example 12.3456 becomes "12.35V".
    return String.format("%.2fV", instrument.getExternalPower());
  }

  private String getInstrumentInternalPower() {
    return String.format("%.2fV", instrument.getInternalPower());
  }

  /**
   * Determines the power source of the instrument.
   *
   * @return The {@link String} to display, indicating which power source is currently powering the instrument.
   */
  private String getInstrumentPowerSource() {
    return instrument.getPowerSource().toString();
  }

  /**
   * {@link InstrumentUpdateListener} reacting to updates regarding the new battery voltage.
   */
  private class PowerSourceUpdateListener implements InstrumentUpdateListener {

    @Override
    public void update() {
      // The update can arrive after the page is closed; the parent check keeps the label calls off
      // disposed widgets.
      if (parent.isDisposed()) {
        return;
      }

      sourceLabel.setText(getInstrumentPowerSource());
      // The voltage labels may not have been built, so each one is updated only if it exists.
      Optional.ofNullable(internalPowerLabel).ifPresent(l -> l.setText(getInstrumentInternalPower()));
      Optional.ofNullable(externalPowerLabel).ifPresent(l -> l.setText(getInstrumentExternalPower()));
    }

  }

}
