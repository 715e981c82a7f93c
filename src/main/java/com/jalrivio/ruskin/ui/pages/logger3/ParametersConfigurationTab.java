/*
 * An SWT form page that shows one editable field for each environmental parameter the instrument
 * reports having, and writes edits back through the client model. The constructor records which
 * parameters exist, and createFormContent builds only those label and field rows. It then adds
 * FE-bus recovery rows for factory-role users on supported firmware, adds a note, and calls
 * populate. populate fills the fields asynchronously on the UI thread, then disables every row
 * while the instrument is logging. Measurement fields write the whole parameter set on each
 * accepted change through one shared adapter, while FE-bus fields write only on Enter or focus
 * loss.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.parameters.FeBusRecovery;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Each measurement field stays null unless its flag was set, so every later access to these fields
 * checks for null first.
 */
public class ParametersConfigurationTab extends L2FormPage
{
  private static final Logger LOG = Logger.getLogger(ParametersConfigurationTab.class);
  private static final String TAB_TITLE = Messages.L2ParametersConfigurationTab_TAB_TITTL;
  private static final String PARAMETERS_NOTE = Messages.L2ParametersConfigurationTab_PARAMETERS_NOTE;
  private static final String PARAMETERS_NOTE_WHILE_LOGGING = Messages.L2ParametersConfigurationTab_PARAMETERS_NOTE2;

  private static final String ATMOSPHERIC_PRESSURE = Messages.L2ParametersConfigurationTab_ATMOSPHERIC_PRESSURE;
  private static final String DENSITY = Messages.L2ParametersConfigurationTab_DENSITY;
  private static final String SPECIFICCONDUCTIVITY = Messages.L2ParametersConfigurationTab_SPECIFICCONDUCTIVITY;
  private static final String AVERAGE_SOUND_SPEED = Messages.L2ParametersConfigurationTab_AVERAGE_SOUND_SPEED;
  private static final String SALINITY = Messages.L2ParametersConfigurationTab_SALINITY;

  /**
   * The form body; the asynchronous runnable in populate checks it for disposal because the page
   * may be closed before that runnable runs.
   */
  private Composite parent;
  private Text atmosphereTextBox;
  private Text pressureTextBox;
  private Text temperatureTextBox;
  private Text conductivityTextBox;
  private Text densityTextBox;
  private Text specificConductivityTextBox;
  private Text averageSoundSpeedTextBox;
  private Text salinityTextBox;
  // Null when the FE-bus recovery fields are not shown.
  private Text feMaxErrorsTextBox;
  private Text feRetriesTextBox;
  private Text feOffTimeTextBox;
  // Guards against re-entrant writes while one is in progress;
  // see writeFeBusRecovery.
  private boolean writingFeBusRecovery;

  private Label parametersNote;

  /**
   * These defaults are all reassigned by checkForRequiredParameters in the constructor, so they
   * never decide which rows are built.
   */
  private boolean requiresTemperatureValue = true;
  private boolean requiresPressureValue = true;
  private boolean requiresConductivityValue = true;
  private boolean requiresAtmosphericValue = true;
  private boolean requiresDensityValue = true;
  private boolean requiresSpecificConductivityValue = true;
  private boolean requiresAverageSoundSpeed = true;
  private boolean requiresSalinity = false;
  /**
   * A two-column grid where each label is followed by its field to form one row; the FE-bus rows
   * are added here too, so the recursive enable and disable in updateWidgetStatus covers them,
   * while the note label sits outside it.
   */
  private Composite commonComposite;

  public ParametersConfigurationTab(FormEditor editor, String id,
      String title,
      ClientL2Model instrument) {
    super(editor, id, title, instrument);
    // Reads the instrument model held by the superclass, so it can only run after super.
    checkForRequiredParameters();
  }

  /**
   * Each flag comes from instrumentHasParameter for one Setting; the conductivity field maps to
   * CONDUCTIVITY and the specific conductivity field to
   * SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION.
   */
  private void checkForRequiredParameters() {
    requiresTemperatureValue = instrument.getParameters().instrumentHasParameter(Setting.TEMPERATURE);
    requiresPressureValue = instrument.getParameters().instrumentHasParameter(Setting.PRESSURE);
    requiresConductivityValue = instrument.getParameters().instrumentHasParameter(Setting.CONDUCTIVITY);
    requiresAtmosphericValue = instrument.getParameters().instrumentHasParameter(Setting.ATMOSPHERE);
    requiresDensityValue = instrument.getParameters().instrumentHasParameter(Setting.DENSITY);
    requiresSpecificConductivityValue = instrument.getParameters()
                                                  .instrumentHasParameter(Setting.SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION);
    requiresAverageSoundSpeed = instrument.getParameters().instrumentHasParameter(Setting.AVERAGE_SPEED_OF_SOUND);
    requiresSalinity = instrument.getParameters().instrumentHasParameter(Setting.SALINITY);
  }

  /**
   * Rows are added in a fixed order, skipping any parameter the instrument lacks; each field
   * receives the current value through withMessage, and its actual text is set later by populate.
   */
  private void createDefaulValues(Composite parent) {
     commonComposite = CompositeBuilder.getBuilder(parent)
    		.withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
    		.withNumColumns(2)
    		.build();
    
    
    // One builder serves every field; only the message is replaced before each build, so all
    // fields share the 80-pixel width.
    TextBuilder tb = TextBuilder.getBuilder(commonComposite)
        .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
        .withMinimumWidth(80)
        .withWidthHint(80);

    if (requiresTemperatureValue) {
      LabelBuilder.getBuilder(commonComposite)
                  .withText(
                      L2ChannelKeyEnum.TEMPERATURE.getCalibrationName() + " (" + L2ChannelKeyEnum.TEMPERATURE.getUnit() + ")")
                  .build();
      temperatureTextBox = tb.withMessage(instrument.getParameters().getTemperature().toString())
                             .build();
    }

    if (requiresPressureValue) {
      LabelBuilder.getBuilder(commonComposite)
                  .withText(
                      L2ChannelKeyEnum.PRESSURE.getCalibrationName() + " (" + L2ChannelKeyEnum.PRESSURE.getUnit() + ")")
                  .build();
      pressureTextBox = tb.withMessage(instrument.getParameters().getPressure().toString())
                          .build();
    }

    if (requiresConductivityValue) {
      LabelBuilder.getBuilder(commonComposite)
                  .withText(L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR.getCalibrationName() + " ("
                      + L2ChannelKeyEnum.CONDUCTIVITY_INDUCTIVE_CORR.getUnit()
                      + ")")
                  .build();
      conductivityTextBox = tb.withMessage(instrument.getParameters().getConductivity().toString())
                              .build();
    }

    if (requiresAtmosphericValue) {
      // The atmospheric pressure row reuses the unit of the pressure channel.
      LabelBuilder.getBuilder(commonComposite)
                  .withText(ATMOSPHERIC_PRESSURE + " (" + L2ChannelKeyEnum.PRESSURE.getUnit() + ")").build();
      atmosphereTextBox = tb.withMessage(instrument.getParameters().getAtmosphere().toString()).build();
    }

    if (requiresDensityValue) {
      // Density uses a fixed g/cm³ unit instead of one taken from a channel.
      LabelBuilder.getBuilder(commonComposite).withText(DENSITY + " (g/cm\u00B3)").build();
      densityTextBox = tb.withMessage(instrument.getParameters().getDensity().toString()).build();
    }

    if (requiresSpecificConductivityValue) {
      // These last three labels carry no unit suffix.
      LabelBuilder.getBuilder(commonComposite).withText(SPECIFICCONDUCTIVITY).build();
      specificConductivityTextBox = tb.withMessage(instrument.getParameters()
                                                             .getSpecificConductivityCoefficient().toString())
                                      .build();
    }

    if (requiresAverageSoundSpeed) {
      LabelBuilder.getBuilder(commonComposite).withText(AVERAGE_SOUND_SPEED).build();
      averageSoundSpeedTextBox = tb
          .withMessage(instrument.getParameters().getAverageSoundSpeed().toString()).build();
    }

    if (requiresSalinity) {
      LabelBuilder.getBuilder(commonComposite).withText(SALINITY).build();
      salinityTextBox = tb.withMessage(instrument.getParameters().getSalinity().toString()).build();
    }

  }

  /**
   * Builds one FE-bus recovery row: the value applies when the field loses focus
   * or Enter is pressed, so each keystroke is not a write.
   */
  private Text createFeBusRecoveryField(String label, String key, String toolTip) {
    LabelBuilder.getBuilder(commonComposite).withText(label).withToolTip(toolTip).build();
    // The verify listener accepts an insertion only when every inserted character is a digit; a
    // deletion has empty text, and allMatch on an empty stream is true, so clearing the field is
    // allowed.
    Text text = TextBuilder.getBuilder(commonComposite)
                           .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                           .withMinimumWidth(80)
                           .withWidthHint(80)
                           .withToolTip(toolTip)
                           .withVerifyListener(e -> e.doit = e.text.chars().allMatch(Character::isDigit))
                           .build();
    // Both Enter and focus loss lead to writeFeBusRecovery, which skips the write when the value
    // is unchanged.
    text.addTraverseListener(e -> {
      if (e.detail == SWT.TRAVERSE_RETURN)
        writeFeBusRecovery(key, text);
    });
    text.addFocusListener(FocusListener.focusLostAdapter(e -> writeFeBusRecovery(key, text)));
    return text;
  }

  /**
   * Leaves all three FE-bus fields null unless the user has the factory role and FeBusRecovery
   * supports the firmware type and version; populate and setFeBusRecoveryText then skip them.
   */
  private void createFeBusRecoveryFields() {
    if (!RuntimeOptions.hasFactoryRole())
      return;
    if (!FeBusRecovery.isSupported(instrument.getDescription().getFirmwareType(),
                                   instrument.getDescription().getFirmwareVersion()))
      return;
    // The key strings passed here are the names FeBusRecovery.with uses to pick which setting to
    // replace.
    feMaxErrorsTextBox = createFeBusRecoveryField("FE-bus max errors:", "femaxerrors",
                                                  "Consecutive faulty samples before the CPU power-cycles"
                                                      + " the FE-bus. 65535 turns recovery off.");
    feRetriesTextBox = createFeBusRecoveryField("FE-bus retries:", "feretries",
                                                "Further power-cycle attempts after the first.");
    feOffTimeTextBox = createFeBusRecoveryField("FE-bus off time (ms):", "feofftime",
                                                "How long the FE-bus stays off during a reset.");
  }

  /**
   * Builds the measurement rows before the FE-bus rows because both go into commonComposite, which
   * only exists after createDefaulValues. The background is set after all children exist because
   * setBackground only walks the current children, and populate runs last so every field is
   * present.
   */
  @Override
  protected void createFormContent(IManagedForm managedForm) {
    ScrolledForm form = managedForm.getForm();
    GridLayout formGL = new GridLayout();
    formGL.marginWidth = 0;
    formGL.marginTop = 5;
    formGL.verticalSpacing = 0;
    formGL.marginHeight = 2;
    form.getBody().setLayout(formGL);
    form.getBody().setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL
        | GridData.FILL_VERTICAL));

    parent = form.getBody();

    Group parametersGroup = GroupBuilder.getBuilder(parent)
                                 .withGL(formGL)
                                 .build();

    createDefaulValues(parametersGroup);
    createFeBusRecoveryFields();
    createInformationMessage(parametersGroup);

    if (RuntimeOptions.isWindows()) {
      setBackground(parametersGroup, Colours.WHITE);
    }
    populate();
  }

  /**
   * The note is prefixed with an asterisk, so a note "X" shows as "*X".
   */
  private void createInformationMessage(Composite parent) {
    String noteText = String.format("*%s", PARAMETERS_NOTE);

    Composite c = parent;
    parametersNote = LabelBuilder.getBuilder(c)
                                 .withText(noteText)
                                 .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                                 .build();
  }

  @Override
  protected void populate() {
    // asyncExec defers the work to the UI thread, so populate can be called from any thread; by
    // the time it runs the page may be disposed, hence the check.
    Display.getDefault().asyncExec(() -> {
      if (parent.isDisposed())
        return;

      // The adapter is removed while the values are written so that setting the
      // fields does not write them back to the instrument.
      if (atmosphereTextBox != null) {
        atmosphereTextBox.removeModifyListener(defaultValueSelectionAdapter);
        atmosphereTextBox.removeVerifyListener(defaultValueSelectionAdapter);
        // SWT setText fires verify and modify events, so both listeners are detached here:
        // otherwise verifyText would screen the instrument's own value and modifyText would send
        // it straight back.
        atmosphereTextBox.setText(instrument.getParameters().getAtmosphere().toString());
        atmosphereTextBox.addModifyListener(defaultValueSelectionAdapter);
        atmosphereTextBox.addVerifyListener(defaultValueSelectionAdapter);
      }
      if (pressureTextBox != null) {
        pressureTextBox.removeModifyListener(defaultValueSelectionAdapter);
        pressureTextBox.removeVerifyListener(defaultValueSelectionAdapter);
        pressureTextBox.setText(instrument.getParameters().getPressure().toString());
        pressureTextBox.addModifyListener(defaultValueSelectionAdapter);
        pressureTextBox.addVerifyListener(defaultValueSelectionAdapter);
      }
      if (temperatureTextBox != null) {
        temperatureTextBox.removeModifyListener(defaultValueSelectionAdapter);
        temperatureTextBox.removeVerifyListener(defaultValueSelectionAdapter);
        temperatureTextBox.setText(instrument.getParameters().getTemperature().toString());
        temperatureTextBox.addModifyListener(defaultValueSelectionAdapter);
        temperatureTextBox.addVerifyListener(defaultValueSelectionAdapter);
      }
      if (conductivityTextBox != null) {
        conductivityTextBox.removeModifyListener(defaultValueSelectionAdapter);
        conductivityTextBox.removeVerifyListener(defaultValueSelectionAdapter);
        conductivityTextBox.setText(instrument.getParameters().getConductivity().toString());
        conductivityTextBox.addModifyListener(defaultValueSelectionAdapter);
        conductivityTextBox.addVerifyListener(defaultValueSelectionAdapter);
      }
      if (densityTextBox != null) {
        densityTextBox.removeModifyListener(defaultValueSelectionAdapter);
        densityTextBox.removeVerifyListener(defaultValueSelectionAdapter);
        densityTextBox.setText(instrument.getParameters().getDensity().toString());
        densityTextBox.addModifyListener(defaultValueSelectionAdapter);
        densityTextBox.addVerifyListener(defaultValueSelectionAdapter);
      }
      if (specificConductivityTextBox != null) {
        specificConductivityTextBox.removeModifyListener(defaultValueSelectionAdapter);
        specificConductivityTextBox.removeVerifyListener(defaultValueSelectionAdapter);
        specificConductivityTextBox.setText(instrument.getParameters().getSpecificConductivityCoefficient()
                                                      .toString());
        specificConductivityTextBox.addModifyListener(defaultValueSelectionAdapter);
        specificConductivityTextBox.addVerifyListener(defaultValueSelectionAdapter);
      }
      if (averageSoundSpeedTextBox != null) {
        averageSoundSpeedTextBox.removeModifyListener(defaultValueSelectionAdapter);
        averageSoundSpeedTextBox.removeVerifyListener(defaultValueSelectionAdapter);
        averageSoundSpeedTextBox.setText(instrument.getParameters().getAverageSoundSpeed().toString());
        averageSoundSpeedTextBox.addModifyListener(defaultValueSelectionAdapter);
        averageSoundSpeedTextBox.addVerifyListener(defaultValueSelectionAdapter);
      }

      if (salinityTextBox != null) {
        salinityTextBox.removeModifyListener(defaultValueSelectionAdapter);
        salinityTextBox.removeVerifyListener(defaultValueSelectionAdapter);
        salinityTextBox.setText(instrument.getParameters().getSalinity().toString());
        salinityTextBox.addModifyListener(defaultValueSelectionAdapter);
        salinityTextBox.addVerifyListener(defaultValueSelectionAdapter);
      }

      // The FE-bus fields have no modify listener, so filling them does not trigger a write.
      populateFeBusRecovery();

      // Re-applies the enabled state on every refresh, since logging may have started or stopped
      // since the last one.
      update();
    });
  }

  /**
   * Populates all three FE-bus recovery fields from the value the instrument
   * reported, falling back to FeBusRecovery.NONE when nothing is reported.
   */
  private void populateFeBusRecovery() {
    FeBusRecovery reported = instrument.getDescription().getFeBusRecovery();
    // A missing report is shown as FeBusRecovery.NONE; any null component becomes an empty field
    // in setFeBusRecoveryText.
    FeBusRecovery held = reported == null ? FeBusRecovery.NONE : reported;
    setFeBusRecoveryText(feMaxErrorsTextBox, held.maxErrors());
    setFeBusRecoveryText(feRetriesTextBox, held.retries());
    setFeBusRecoveryText(feOffTimeTextBox, held.offTime());
  }

  /**
   * Reloads every field from the instrument model, replacing whatever text the user left in them.
   */
  public void revert() {
    LOG.info("Reverting HW to UI");
    populate();
  }

  @Override
  protected void update() {
    updateWidgetStatus();
  }

  //
  // Only allow changes to parameters when the instrument is NOT logging.
  //

  private void updateWidgetStatus() {
    // Example: while logging is enabled, the argument is false, so every row, including the FE-bus
    // rows, is disabled; the note label is not inside commonComposite and is unaffected.
    setAllWidgetState(commonComposite, !instrument.isLoggingEnabled());
  }

  /**
   * Returns without change when the control or its parent is already disposed. A composite is
   * switched before its children, and the recursion reaches every descendant.
   */
  private void setAllWidgetState(Control control, boolean enable) {
  	if(!(!control.isDisposed() && !control.getParent().isDisposed()))
  		return;
  	
    if (control instanceof Composite) {
      control.setEnabled(enable);
      for (Control c : ((Composite) control).getChildren()) {
        setAllWidgetState(c, enable);
      }
    }
    else {
      control.setEnabled(enable);
    }
  }

  /**
   * Walks children before setting the composite itself, and does no disposal check.
   */
  private void setBackground(Control control, Color color) {
    if (control instanceof Composite) {
      for (Control c : ((Composite) control).getChildren()) {
        setBackground(c, color);
      }
      control.setBackground(color);
    }
    else {
      control.setBackground(color);
    }
  }

  /**
   * One instance listens to every measurement field. A change in any field re-reads all of them,
   * so typing in pressure also re-applies every other field that currently parses, then sends the
   * whole parameter set in one updateParameters call.
   */
  class DefaultValuesSelectionAdapter implements ModifyListener, VerifyListener
  {

    /**
     * Called when the content of the associated text field or combo box
     * has changed.
     * 
     * @param event the SWT.Modify event
     */
    @Override
    public void modifyText(ModifyEvent event) {
      if (isParsable(atmosphereTextBox))
        instrument.getParameters().setAtmosphere(Double.parseDouble(atmosphereTextBox.getText()));
      if (isParsable(pressureTextBox))
        instrument.getParameters().setPressure(Double.parseDouble(pressureTextBox.getText()));

      if (isParsable(temperatureTextBox))
        instrument.getParameters().setTemperature(Double.parseDouble(temperatureTextBox.getText()));

      if (isParsable(conductivityTextBox))
        instrument.getParameters().setConductivity(Double.parseDouble(conductivityTextBox.getText()));

      if (isParsable(densityTextBox))
        instrument.getParameters().setDensity(Double.parseDouble(densityTextBox.getText()));

      if (isParsable(specificConductivityTextBox))
        instrument.getParameters()
                  .setSpecificConductivityCoefficient(Double.parseDouble(specificConductivityTextBox.getText()));

      if (isParsable(averageSoundSpeedTextBox))
        instrument.getParameters().setAverageSoundSpeed(Double.parseDouble(averageSoundSpeedTextBox.getText()));

      if (isParsable(salinityTextBox))
        instrument.getParameters().setSalinity(Double.parseDouble(salinityTextBox.getText()));

      // On a communication failure the user sees a dialog and the error is logged; the field keeps
      // the typed text and is not repopulated.
      try {
        instrument.updateParameters(instrument.getParameters());
      }
      catch (InstrCommException e) {
        MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
            Messages.ParametersConfigurationTab_ERROR_SAVING_PARAMETERS, e.getMessage());
        LOG.error(e.getMessage());
      }
    }

    @Override
    public void verifyText(VerifyEvent e) {
      char newchar = e.character;
      // Deletions are allowed without parsing, so the field can become empty or hold a partial
      // number such as "-". modifyText skips fields that are empty or do not parse.
      if (newchar == SWT.BS || newchar == SWT.DEL) {
        e.doit = true;
        return;
      }

      // Double.parseDouble accepts a trailing type suffix, so "1.5f" or "2d" would parse; these
      // letters are refused so such text cannot enter a field.
      if (Character.toLowerCase(newchar) == 'd' || Character.toLowerCase(newchar) == 'f') {
        e.doit = false;
        return;
      }

      // If this is a number, allow it, else, reject it.
      String string = ((Text) e.widget).getText();
      string = string.substring(0, e.start) + e.text + string.substring(e.end);
      try {
        Double.parseDouble(string);
        e.doit = true;
      }
      catch (NumberFormatException ex) {
        e.doit = false;
      }

    }
  }

  /**
   * Initialised during construction, well before populate's asynchronous runnable first attaches
   * it to the fields.
   */
  private final DefaultValuesSelectionAdapter defaultValueSelectionAdapter = new DefaultValuesSelectionAdapter();

  /**
   * False for a null field, meaning the row was not built, for empty text, or for text that does
   * not parse such as "-"; modifyText then leaves that parameter's model value unchanged.
   */
  private static boolean isParsable(Text text) {
    if (text == null || text.getText().length() == 0)
      return false;
    try {
      Double.parseDouble(text.getText());
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Skips fields that were never built or are already disposed; a null value clears the field.
   */
  private static void setFeBusRecoveryText(Text text, Integer value) {
    if (text == null || text.isDisposed())
      return;
    text.setText(value == null ? "" : value.toString());
  }

  /**
   * Writes the recovery settings with the edited field replaced, the others taken
   * from the value the instrument reported. A write is only sent when the value
   * actually changes.
   */
  private void writeFeBusRecovery(String key, Text text) {
    // Read fresh on each call; with no reported value there is nothing to merge the edit into, so
    // no write is attempted.
    FeBusRecovery held = instrument.getDescription().getFeBusRecovery();
    // Opening the error dialog can move focus out of the field and fire focusLost, and the refresh
    // in finally sets the text again; the flag stops either from starting a second write while
    // this one runs.
    if (writingFeBusRecovery || held == null || text.isDisposed())
      return;
    writingFeBusRecovery = true;
    try {
      // Builds a copy of the reported settings with the one named setting replaced by the typed
      // text; an IllegalArgumentException from it is shown to the user through its message.
      FeBusRecovery wanted = held.with(key, text.getText());
      // Leaving a field without editing it yields an equal value, so nothing is sent. If the
      // instrument refuses, the message names the key and the text, for example "femaxerrors =
      // 70000".
      if (!wanted.equals(held) && !instrument.updateFeBusRecovery(wanted))
        showFeBusRecoveryError("The instrument did not accept " + key + " = " + text.getText());
    }
    catch (IllegalArgumentException e) {
      showFeBusRecoveryError(e.getMessage());
    }
    catch (InstrCommException e) {
      LOG.error(e.getMessage(), e);
      showFeBusRecoveryError(e.getMessage());
    }
    finally {
      // A rejected value snaps back to the one the hardware reported.
      populateFeBusRecovery();
      writingFeBusRecovery = false;
    }
  }

  /**
   * Uses the same dialog title as failed parameter saves.
   */
  private static void showFeBusRecoveryError(String message) {
    MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                            Messages.ParametersConfigurationTab_ERROR_SAVING_PARAMETERS, message);
  }
}
