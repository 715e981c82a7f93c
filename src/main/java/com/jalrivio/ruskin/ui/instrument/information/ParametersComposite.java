/*
 * Builds a group of editable text fields, one per instrument parameter, with Save, Undo and Reset
 * buttons underneath. Each field is built only when the factory role is active or the instrument
 * needs that parameter; if none apply, the parent is hidden and no widgets are created. Edits go
 * to a per-field listener on the model, and parameterChangeListener then sets Save and Undo from
 * instrument.hasParameterChanged(). Undo and Reset change the model and then call update() through
 * UpdateParameters, which reloads every built field from the model.
 */
package com.jalrivio.ruskin.ui.instrument.information;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.information.listeners.AltitudeParameterListener;
import com.jalrivio.ruskin.ui.instrument.information.listeners.AtmosphereParameterListener;
import com.jalrivio.ruskin.ui.instrument.information.listeners.AverageSoundSpeedParameterListener;
import com.jalrivio.ruskin.ui.instrument.information.listeners.ConductivityParameterListener;
import com.jalrivio.ruskin.ui.instrument.information.listeners.DensityParameterListener;
import com.jalrivio.ruskin.ui.instrument.information.listeners.PressureParameterListener;
import com.jalrivio.ruskin.ui.instrument.information.listeners.SalinityParameterListener;
import com.jalrivio.ruskin.ui.instrument.information.listeners.SpecificConductivityParameterListener;
import com.jalrivio.ruskin.ui.instrument.information.listeners.TemperatureParameterListener;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.Accessible;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Each requires* method decides whether its field is built and whether the group appears at all,
 * so a subclass can override one to show or hide a field.
 */
public class ParametersComposite {

  /**
   * Shared with every field and button listener, so edits, saves and resets all act on the same
   * model; it is protected so overridden requires* methods can query it.
   */
  protected final ClientL2Model instrument;

  /**
   * Each field stays null when its create step skips it, which is why update and setEnabled guard
   * every use with WidgetUtilities.isAccessible.
   */
  private Text                  altitudeText;
  private Text                  atmosphericPressureText;
  private Text                  averageSosText;
  private Text                  conductivityText;
  private Text                  densityText;
  private Text                  pressureText;
  private Text                  salinityText;
  private Text                  specificConductivityText;
  private Text                  temperatureText;

  /**
   * These stay null when create returns early, so every access goes through Accessible.of.
   */
  private Button                saveButton;
  private Button                undoButton;
  private Button                resetButton;

  /**
   * Holds only the fields that report edits through parameterChangeListener; conductivity is never
   * put here, so setEnabled handles its field separately.
   */
  protected final Map<ChannelParameter, Text> parameterFields = new EnumMap<>(ChannelParameter.class);

  /**
   * Handed to each field together with that field's own parameter listener, and reads the change
   * state from the model rather than from the field text.
   */
  private final ModifyListener  parameterChangeListener = e -> {
                                                          updateButtonState();
                                                        };

  /**
   * instrument must be set before create runs, because create reads it; an overridden requires*
   * method also runs here, before any subclass constructor body, so it must not depend on subclass
   * fields.
   */
  public ParametersComposite(final Composite parent, final ClientL2Model instrument) {
    this.instrument = instrument;
    create(parent);
  }

  /**
   * Default rule: the field is needed exactly when the connected instrument reports the parameter.
   */
  protected boolean requiresAtmosphereParameter() {
    return instrument.hasAtmosphereParameter();
  }

  protected boolean requiresAverageSoundSpeedParameter() {
    return instrument.hasAverageSoundSpeedParameter();
  }

  protected boolean requiresDensityParameter() {
    return instrument.hasDensityParameter();
  }

  protected boolean requiresPressureParameter() {
    return instrument.hasPressureParameter();
  }

  protected boolean requiresSalinityParameter() {
    return instrument.hasSalinityParameter();
  }

  protected boolean requiresSpecificConductivityParameter() {
    return instrument.hasSpecificConductivityParameter();
  }

  protected boolean requiresTemperatureParameter() {
    return instrument.hasTemperatureParameter();
  }

  /**
   * Enabling does not simply switch Save and Undo on: updateButtonState enables them only if there
   * are unsaved changes, while Reset follows the flag directly. Disabling forces all three off.
   */
  public void setEnabled(final boolean enabled) {
    parameterFields.values().stream()
        .filter(WidgetUtilities::isAccessible)
        .forEach(t -> t.setEnabled(enabled));

    // Handled separately because createConductivityDetails never puts the conductivity field into
    // parameterFields.
    if (WidgetUtilities.isAccessible(conductivityText)) {
      conductivityText.setEnabled(enabled);
    }

    Accessible.of(resetButton)
        .ifPresent(b -> b.setEnabled(enabled));

    if (enabled) {
      updateButtonState();
    } else {
      Accessible.of(saveButton)
          .ifPresent(b -> b.setEnabled(false));
      Accessible.of(undoButton)
          .ifPresent(b -> b.setEnabled(false));
    }
  }

  /**
   * Save and Undo share one condition, so both are enabled together and disabled together.
   */
  private void updateButtonState() {
    Accessible.of(saveButton)
        .ifPresent(b -> b.setEnabled(instrument.hasParameterChanged()));
    Accessible.of(undoButton)
        .ifPresent(b -> b.setEnabled(instrument.hasParameterChanged()));
  }

  private void create(final Composite parent) {
    // With no field to show, the parent is hidden and every field and button stays null.
    if (!hasAnyParameter()) {
      parent.setVisible(false);
      return;
    }

    final Composite parameterComposite = RBRGroup.get(parent, Messages.AutoDeploySettingsDialog_ParametersGroup);

    // Fields are added to the group in call order, so this sequence sets the on-screen rows,
    // temperature first and altitude last.
    createTemperatureDetails(parameterComposite);
    createPressureDetails(parameterComposite);
    createConductivityDetails(parameterComposite);
    createAtmosphericDetails(parameterComposite);
    createDensityDetails(parameterComposite);
    createSpecificConductivityDetails(parameterComposite);
    createAverageSoundSpeedDetails(parameterComposite);
    createSalinityDetails(parameterComposite);
    createAltitudeDetails(parameterComposite);

    // Three columns, one for each of the three buttons.
    final Composite buttonBar = RBRComposite.getColumned(parameterComposite, 3);

    // Besides WriteParametersListener, a second listener re-reads the change state after a click
    // so the buttons reflect the save.
    saveButton = RBRButton.getPush(buttonBar, false, Messages.MLMSaveButton, new WriteParametersListener(instrument), new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateButtonState();
      }
    });

    // Undo and Reset each get their own UpdateParameters, so after either one changes the model
    // the fields are reloaded and the buttons are refreshed.
    undoButton = RBRButton.getPush(buttonBar, false, Messages.ParametersComposite_UNDO, new RevertParametersListener(instrument, new UpdateParameters()));
    resetButton = RBRButton.getPush(buttonBar, false, Messages.WinchConfigurationTab_RESET, new ResetParametersListener(instrument, new UpdateParameters()));
  }

  /**
   * The altitude field is needed when the instrument has waves, through requiresAltitudeParameter,
   * and its label has no unit, unlike temperature or pressure.
   */
  private void createAltitudeDetails(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() || requiresAltitudeParameter()) {
      altitudeText = RBRText.get(parent, Messages.RSKDatasetParametersPropertyPage_ALTITUDE, String.valueOf(instrument.getAltitudeParameter()),
          new AltitudeParameterListener(instrument), parameterChangeListener);
      parameterFields.put(ChannelParameter.ALTITUDE, altitudeText);
    }
  }

  private void createAtmosphericDetails(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() || requiresAtmosphereParameter()) {
      atmosphericPressureText = RBRText.get(parent, getAtmosphericLabel(), getAtmosphereValue(), new AtmosphereParameterListener(instrument),
          parameterChangeListener);
      parameterFields.put(ChannelParameter.ATMOSPHERIC_PRESSURE, atmosphericPressureText);
    }
  }

  private void createAverageSoundSpeedDetails(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() || requiresAverageSoundSpeedParameter()) {
      averageSosText = RBRText.get(parent, getAverageSoundSpeedLabel(), getAverageSoundSpeedValue(), new AverageSoundSpeedParameterListener(instrument),
          parameterChangeListener);
      parameterFields.put(ChannelParameter.AVERAGE_SOUND_OF_SPEED, averageSosText);
    }
  }

  /**
   * The field gets parameterChangeListener like the others, but it is kept out of parameterFields.
   */
  private void createConductivityDetails(final Composite parent) {
    // Conductivity ignores the factory role.
    if (requiresConductivityParameter()) {
      conductivityText = RBRText.get(parent, getConductivityLabel(), getConductivityValue(), new ConductivityParameterListener(instrument),
          parameterChangeListener);
    }
  }

  private void createDensityDetails(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() || requiresDensityParameter()) {
      densityText = RBRText.get(parent, getDensityLabel(), getDensityValue(), new DensityParameterListener(instrument), parameterChangeListener);
      parameterFields.put(ChannelParameter.DENSITY, densityText);
    }
  }

  private void createPressureDetails(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() || requiresPressureParameter()) {
      pressureText = RBRText.get(parent, getPressureLabel(), getPressureValue(), new PressureParameterListener(instrument), parameterChangeListener);
      parameterFields.put(ChannelParameter.PRESSURE, pressureText);
    }
  }

  private void createSalinityDetails(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() || requiresSalinityParameter()) {
      salinityText = RBRText.get(parent, getSalinityLabel(), getSalinityValue(), new SalinityParameterListener(instrument), parameterChangeListener);
      parameterFields.put(ChannelParameter.SALINITY, salinityText);
    }
  }

  private void createSpecificConductivityDetails(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() || requiresSpecificConductivityParameter()) {
      specificConductivityText = RBRText.get(parent, getSpecificConductivityLabel(), getSpecificConductivityValue(),
          new SpecificConductivityParameterListener(instrument), parameterChangeListener);
      parameterFields.put(ChannelParameter.SPECIFIC_CONDUCTIVITY, specificConductivityText);
    }
  }

  private void createTemperatureDetails(final Composite parent) {
    if (RuntimeOptions.hasFactoryRole() || requiresTemperatureParameter()) {
      temperatureText = RBRText.get(parent, getTemperatureLabel(), getTemperatureValue(), new TemperatureParameterListener(instrument),
          parameterChangeListener);
      parameterFields.put(ChannelParameter.TEMPERATURE, temperatureText);
    }
  }

  private String getAtmosphereValue() {
    return String.valueOf(instrument.getAtmosphereParameter());
  }

  /**
   * The label takes its unit from the pressure channel; the pattern "%s (%s)" with a name and a
   * unit gives "name (unit)".
   */
  private String getAtmosphericLabel() {
    return String.format("%s (%s)", Messages.L2ParametersConfigurationTab_ATMOSPHERIC_PRESSURE, L2ChannelKeyEnum.PRESSURE.getUnit());
  }

  private String getAverageSoundSpeedLabel() {
    return Messages.L2ParametersConfigurationTab_AVERAGE_SOUND_SPEED;
  }

  private String getAverageSoundSpeedValue() {
    return String.valueOf(instrument.getAverageSoundSpeedParameter());
  }

  private String getConductivityLabel() {
    return String.format("%s (%s)", L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR.getCalibrationName(), L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR.getUnit());
  }

  private String getConductivityValue() {
    return String.valueOf(instrument.getConductivityParameter());
  }

  private String getDensityLabel() {
    return String.format("%s (g/cm\u00b3)", Messages.L2ParametersConfigurationTab_DENSITY);
  }

  private String getDensityValue() {
    return String.valueOf(instrument.getDensityParameter());
  }

  private String getPressureLabel() {
    return String.format("%s (%s)", L2ChannelKeyEnum.PRESSURE.getCalibrationName(), L2ChannelKeyEnum.PRESSURE.getUnit());
  }

  private String getPressureValue() {
    return String.valueOf(instrument.getPressureParameter());
  }

  private String getSalinityLabel() {
    return Messages.L2ParametersConfigurationTab_SALINITY;
  }

  private String getSalinityValue() {
    return String.valueOf(instrument.getSalinityParameter());
  }

  private String getSpecificConductivityLabel() {
    return Messages.L2ParametersConfigurationTab_SPECIFICCONDUCTIVITY;
  }

  private String getSpecificConductivityValue() {
    // The specific conductivity field shows the model's coefficient parameter.
    return String.valueOf(instrument.getSpecificConductivityCoefficientParameter());
  }

  private String getTemperatureLabel() {
    return String.format("%s (%s)", L2ChannelKeyEnum.TEMPERATURE.getCalibrationName(), L2ChannelKeyEnum.TEMPERATURE.getUnit());
  }

  private String getTemperatureValue() {
    return String.valueOf(instrument.getTemperatureParameter());
  }

  /**
   * Must stay in step with the conditions in each create*Details method: if a field's condition is
   * true but this returns false, create hides the parent and that field is never built. The
   * factory role alone is enough.
   */
  private boolean hasAnyParameter() {
    return RuntimeOptions.hasFactoryRole() || requiresAltitudeParameter() || requiresAtmosphereParameter() || requiresAverageSoundSpeedParameter()
        || requiresConductivityParameter() || requiresSpecificConductivityParameter() || requiresSalinityParameter() || requiresDensityParameter()
        || requiresPressureParameter() || requiresTemperatureParameter();
  }

  /**
   * Private, unlike most requires* methods, so subclasses cannot change when altitude is shown.
   */
  private boolean requiresAltitudeParameter() {
    return instrument.hasWaves();
  }

  private boolean requiresConductivityParameter() {
    return instrument.hasConductivityParameter();
  }

  /**
   * Reloads every built field from the model after Undo or Reset, then recomputes the buttons.
   * requestLayout lets the layout adjust when a value's text length changes, for example from
   * "0.0" to "1013.25".
   */
  private void update() {
    if (WidgetUtilities.isAccessible(altitudeText)) {
      altitudeText.setText(String.valueOf(instrument.getAltitudeParameter()));
      altitudeText.requestLayout();
    }

    if (WidgetUtilities.isAccessible(atmosphericPressureText)) {
      atmosphericPressureText.setText(String.valueOf(instrument.getAtmosphereParameter()));
      atmosphericPressureText.requestLayout();
    }

    if (WidgetUtilities.isAccessible(averageSosText)) {
      averageSosText.setText(String.valueOf(instrument.getAverageSoundSpeedParameter()));
      averageSosText.requestLayout();
    }

    if (WidgetUtilities.isAccessible(conductivityText)) {
      conductivityText.setText(String.valueOf(instrument.getConductivityParameter()));
      conductivityText.requestLayout();
    }

    if (WidgetUtilities.isAccessible(densityText)) {
      densityText.setText(String.valueOf(instrument.getDensityParameter()));
      densityText.requestLayout();
    }

    if (WidgetUtilities.isAccessible(pressureText)) {
      pressureText.setText(String.valueOf(instrument.getPressureParameter()));
      pressureText.requestLayout();
    }

    if (WidgetUtilities.isAccessible(salinityText)) {
      salinityText.setText(String.valueOf(instrument.getSalinityParameter()));
      salinityText.requestLayout();
    }

    if (WidgetUtilities.isAccessible(specificConductivityText)) {
      specificConductivityText.setText(String.valueOf(instrument.getSpecificConductivityCoefficientParameter()));
      specificConductivityText.requestLayout();
    }

    if (WidgetUtilities.isAccessible(temperatureText)) {
      temperatureText.setText(String.valueOf(instrument.getTemperatureParameter()));
      temperatureText.requestLayout();
    }

    updateButtonState();
  }

  /**
   * Links the Undo and Reset listeners to the private update method.
   */
  private class UpdateParameters implements InstrumentUpdateListener {

    @Override
    public void update() {
      // The outer instance must be named: a plain update() call here would resolve to this method
      // and call itself forever.
      ParametersComposite.this.update();
    }

  }

}
