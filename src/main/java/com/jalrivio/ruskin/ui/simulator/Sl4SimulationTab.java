/*
 * Lets the user pick one simulated gen4 instrument variant and turns that choice into an
 * Sl4Description. The choices are radio buttons in three groups (single, dual and exchangeable
 * sensors), plus a sampling-option combo and an extended-housing check box. The variant is kept as
 * one of the public label strings in `selection`. The three radio listeners update it, clear the
 * radios in the other groups, force or release the housing check box, rebuild the combo's options
 * and refresh the dialog message. getDescription and getTitleMessage read `selection` and the
 * widgets directly. fillTab must run first, because it creates the widgets and sets the starting
 * variant.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.power.Carriage;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.gen4.description.Sl4Description;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class Sl4SimulationTab implements Gen4SimulationTab {
  /**
   * Each constant is at once a radio-button label, a value stored in `selection`, a switch key in
   * getDescription, getSensorPacks and the option checks, and the start of the instrument name.
   * Editing one string's text changes all of these together.
   */
  public static final String RBRSOLO4_CHLA = "RBRsolo⁴ chl-a";
  public static final String RBRSOLO4_D = "RBRsolo⁴ D";
  public static final String RBRSOLO4_T = "RBRsolo⁴ T";
  public static final String RBRSOLO4_TODO = "RBRsolo⁴ ODO";
  public static final String RBRSOLO4_TODO_FAST = "RBRsolo⁴ ODO|fast";
  public static final String RBRSOLO4_TODO_SLOW = "RBRsolo⁴ ODO|slow";
  public static final String RBRSOLO4_TU = "RBRsolo⁴ Tu";
  public static final String RBRSOLO4_X = "RBRsolo⁴ x";
  public static final String RBRDUET4_DCHLA = "RBRduet⁴ D.chl-a";
  public static final String RBRDUET4_DTU = "RBRduet⁴ D.Tu";
  public static final String RBRDUET4_DTODO = "RBRduet⁴ D.ODO";
  public static final String RBRDUET4_DTODO_FAST = "RBRduet⁴ D.ODO|fast";
  public static final String RBRDUET4_DTODO_SLOW = "RBRduet⁴ D.ODO|slow";
  public static final String RBRDUET4_DX = "RBRduet⁴ D.x";
  public static final String RBRDUET4_TD = "RBRduet⁴ T.D";

  /**
   * Lowercase sensor names shown beside each radio button; multi-sensor variants join them with a
   * middle dot.
   */
  private static final String CHLOROPHYLL = "chlorophyll";
  private static final String DISSOLVEDO2_ODO = "dissolved O₂";
  private static final String PRESSURE = "pressure";
  private static final String TEMPERATURE = "temperature";
  private static final String TURBIDITY = "turbidity";
  private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
  private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
  /**
   * Sampling feature names offered in the combo. The chosen combo text, either NORMAL or one of
   * these names, is passed back to SamplingFeature.get in getDescription.
   */
  private static final String FAST32 = SamplingFeature.FAST32.getName();
  private static final String TIDE32 = SamplingFeature.TIDE32.getName();
  private static final String WAVE32 = SamplingFeature.WAVE32.getName();
  private static final String EXTENDED_BATTERY_TOOLTIP = Messages.Sl4SimulationTab_SL4_EXTENDED_BATTERY_TOOLTIP;

  private TabFolder folder;
  private TabItem tab;
  private Composite tabComp;

  private final TitleAreaDialog dialog;

  private Button duet4TDButton;
  private Button duet4DChlaButton;
  private Button duet4DTuButton;
  private Button duet4DOdoButton;
  private Button duet4DOdoSlowButton;
  private Button duet4DOdoFastButton;
  private Button solo4TButton;
  private Button solo4DButton;
  private Button solo4ChlaButton;
  private Button solo4TuButton;
  private Button solo4TOdoButton;
  private Button solo4TOdoSlowButton;
  private Button solo4TOdoFastButton;

  private Button duet4DxButton;
  private Button solo4xButton;

  private Combo featureCombo;
  private Button extendedHousingButton;

  private final DualSensorSelectionListener dualSensorSelectionListener = new DualSensorSelectionListener();
  private final SingleSensorSelectionListener singleSensorSelectionListener = new SingleSensorSelectionListener();
  private final ExchangableSensorSelectionListener exchangableSensorSelectionListener = new ExchangableSensorSelectionListener();
  private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();

  /**
   * Current variant constant. It is null until initialize sets RBRSOLO4_T, and a switch on a null
   * String throws NullPointerException. So getDescription, getTitleMessage and the option checks
   * all depend on fillTab having run.
   */
  private String selection;

  public Sl4SimulationTab(TitleAreaDialog dialog, TabFolder folder) {
    this.folder = folder;
    this.dialog = dialog;
  }

  @Override
  public void fillTab() {
    // The composite and tab are made before the content. initialize runs last because it sets
    // buttons and the combo that createTabContent creates.
    tabComp = RBRComposite.get(folder);
    tab = RBRTabItem.get(folder, Messages.ConfigureSimulatedInstrumentAction_SOLO, tabComp);
    createTabContent();
    initialize();
  }

  @Override
  public L2Description getDescription() {
    Sl4Description description = new Sl4Description();

    // The raw combo text is added as a feature, including the NORMAL label when normal sampling is
    // chosen.
    description.addFeature(featureCombo.getText());
    if (extendedHousingButton.getSelection()) {
      description.setInternalBatteryCarriage(Carriage.SL4_EXTENDED);
    }
    // Every RBRduet⁴ constant maps to the duet model. Every other value, including RBRSOLO4_X,
    // falls to the solo model.
    Model resolved = switch (selection) {
    case RBRDUET4_TD, RBRDUET4_DCHLA, RBRDUET4_DTU, RBRDUET4_DTODO, RBRDUET4_DX, RBRDUET4_DTODO_SLOW, RBRDUET4_DTODO_FAST -> Model.RBRDUET4;
    default -> Model.RBRSOLO4;
    };

    description.setModel(resolved);
    // The name is the variant label, then the combo text with any "--" removed, then "|2x" when
    // the housing box is checked. For example, RBRSOLO4_D with the box checked gives "RBRsolo⁴ D",
    // then the cleaned feature text, then "|2x".
    description.setInstrumentName(String.format("%s%s%s",
        selection,
        featureCombo.getText().replace("--", ""),
        (extendedHousingButton.getSelection() ? "|2x" : "")));
    // The same single PCBA entry is set for every variant.
    description.setPcbas(List.of(new PCBA("0013349_00", 1, "", "0013349revB")));
    description.addSensorPacks(getSensorPacks(), -1);
    // The sampling configuration comes from the combo text, so combo items must be names
    // SamplingFeature.get accepts.
    description.configureGen4(SamplingFeature.get(featureCombo.getText()));
    return description;
  }

  @Override
  public TabItem getTabItem() {
    return tab;
  }

  @Override
  public String getTitleMessage() {
    // Unlike the instrument name, the feature part passes through getFeatureLabel, so normal
    // sampling adds nothing. For example, RBRSOLO4_T with normal sampling and no housing gives
    // "RBRsolo⁴ T - Generation: " followed by the vintage.
    return String.format("%s%s%s - %s",
        selection,
        getFeatureLabel(),
        (extendedHousingButton.getSelection() ? "|2x" : ""),
        String.format("Generation: %s",
            this.getVintage()));
  }

  @Override
  public boolean isSelected() {
    // This compares this tab's item with the folder's currently selected item, so it relies on the
    // folder having a selected tab.
    return tab.equals(folder.getItem(folder.getSelectionIndex()));
  }

  /**
   * FAST32 is offered for every variant except solo chl-a, the three solo ODO variants and duet
   * D.chl-a. The duet ODO variants and D.Tu still get it.
   */
  private boolean allowFast32Option() {
    return !switch (selection) {
    case RBRSOLO4_CHLA, RBRSOLO4_TODO, RBRDUET4_DCHLA, RBRSOLO4_TODO_SLOW, RBRSOLO4_TODO_FAST -> true;
    default -> false;
    };
  }

  /**
   * Tide and wave are offered only for the variants whose sensor packs include SP71 in
   * getSensorPacks: every duet variant plus solo D.
   */
  private boolean allowTideAndWaveOptions() {
    return switch (selection) {
    case RBRDUET4_TD, RBRDUET4_DCHLA, RBRDUET4_DTU, RBRDUET4_DTODO, RBRDUET4_DX, RBRDUET4_DTODO_SLOW, RBRDUET4_DTODO_FAST, RBRSOLO4_D -> true;
    default -> false;
    };
  }

  private void createDualSensorGroup(Composite parent) {
    // The two-column group pairs each radio button with a sensor-description label.
    Group dualSensorGroup = GroupFactory.getGroup(parent, 2, Messages.Sl4SimulationTab_DUAL_SENSORS_GROUP_TITLE);

    // These two empty labels take up the first row of the two-column grid, so the first button
    // pair starts on the second row.
    new Label(dualSensorGroup, SWT.NONE);
    new Label(dualSensorGroup, SWT.NONE);

    duet4TDButton = ButtonFactory.getRadioButton(dualSensorGroup,
        RBRDUET4_TD,
        dualSensorSelectionListener);
    new Label(dualSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s", TEMPERATURE, PRESSURE));
    duet4DChlaButton = ButtonFactory.getRadioButton(dualSensorGroup,
        RBRDUET4_DCHLA,
        dualSensorSelectionListener);
    new Label(dualSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s", PRESSURE, CHLOROPHYLL));
    duet4DTuButton = ButtonFactory.getRadioButton(dualSensorGroup,
        RBRDUET4_DTU,
        dualSensorSelectionListener);
    new Label(dualSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s", PRESSURE, TURBIDITY));
    duet4DOdoButton = ButtonFactory.getRadioButton(dualSensorGroup,
        RBRDUET4_DTODO,
        dualSensorSelectionListener);
    new Label(dualSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s \u00b7 %s", PRESSURE, TEMPERATURE, DISSOLVEDO2_ODO));
    duet4DOdoSlowButton = ButtonFactory.getRadioButton(dualSensorGroup,
        RBRDUET4_DTODO_SLOW,
        dualSensorSelectionListener);
    new Label(dualSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s \u00b7 %s", PRESSURE, TEMPERATURE, DISSOLVEDO2_ODO));
    duet4DOdoFastButton = ButtonFactory.getRadioButton(dualSensorGroup,
        RBRDUET4_DTODO_FAST,
        dualSensorSelectionListener);
    new Label(dualSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s \u00b7 %s", PRESSURE, TEMPERATURE, DISSOLVEDO2_ODO));
  }

  private void createExchangableSensorsGroup(Composite parent) {
    // @formatter:off
    Group exchangableSensorGroup = GroupFactory.getGroup(parent,
        2,
        Messages.Sl4SimulationTab_EXCHANGEABLE_SENSORS_GROUP_TITLE,
        true,
        true,
        2,
        1);
    // @formatter:on

    solo4xButton = ButtonFactory.getRadioButton(exchangableSensorGroup,
        RBRSOLO4_X,
        exchangableSensorSelectionListener);
    // The empty label keeps the button and label columns paired, since solo x has no fixed sensor
    // to describe.
    new Label(exchangableSensorGroup, SWT.NONE);

    duet4DxButton = ButtonFactory.getRadioButton(exchangableSensorGroup,
        RBRDUET4_DX,
        exchangableSensorSelectionListener);
    // D.x shows pressure because getSensorPacks gives it SP71 as its only fixed pack.
    new Label(exchangableSensorGroup, SWT.NONE).setText(PRESSURE);
  }

  private void createFeatureGroup(Composite parent) {
    Group group = GroupFactory.getGroup(parent, 1, OPTIONS);

    // The combo is read-only, and setUpFeatureControls rebuilds its items whenever the variant
    // changes. Its own selection event only refreshes the dialog message.
    featureCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
    featureCombo.addSelectionListener(samplingOptionSelectionListener);
  }

  private void createModelSelectionGroup(Composite parent) {
    createSingleSensorGroup(parent);
    createDualSensorGroup(parent);
    createExchangableSensorsGroup(parent);
  }

  private void createSingleSensorGroup(Composite parent) {
    Group singleSensorGroup = GroupFactory.getGroup(parent, 2, Messages.Sl4SimulationTab_SINGLE_SENSORS_GROUP_TITLE);
    solo4TButton = ButtonFactory.getRadioButton(singleSensorGroup,
        RBRSOLO4_T,
        singleSensorSelectionListener);
    new Label(singleSensorGroup, SWT.NONE).setText(TEMPERATURE);
    solo4DButton = ButtonFactory.getRadioButton(singleSensorGroup,
        RBRSOLO4_D,
        singleSensorSelectionListener);
    new Label(singleSensorGroup, SWT.NONE).setText(PRESSURE);
    solo4ChlaButton = ButtonFactory.getRadioButton(singleSensorGroup,
        RBRSOLO4_CHLA,
        singleSensorSelectionListener);
    new Label(singleSensorGroup, SWT.NONE).setText(CHLOROPHYLL);
    solo4TuButton = ButtonFactory.getRadioButton(singleSensorGroup,
        RBRSOLO4_TU,
        singleSensorSelectionListener);
    new Label(singleSensorGroup, SWT.NONE).setText(TURBIDITY);
    solo4TOdoButton = ButtonFactory.getRadioButton(singleSensorGroup,
        RBRSOLO4_TODO,
        singleSensorSelectionListener);
    new Label(singleSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s", TEMPERATURE, DISSOLVEDO2_ODO));
    solo4TOdoSlowButton = ButtonFactory.getRadioButton(singleSensorGroup,
        RBRSOLO4_TODO_SLOW,
        singleSensorSelectionListener);
    new Label(singleSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s", TEMPERATURE, DISSOLVEDO2_ODO));
    solo4TOdoFastButton = ButtonFactory.getRadioButton(singleSensorGroup,
        RBRSOLO4_TODO_FAST,
        singleSensorSelectionListener);
    new Label(singleSensorGroup, SWT.NONE).setText(
        String.format("%s \u00b7 %s", TEMPERATURE, DISSOLVEDO2_ODO));
  }

  private void createTabContent() {
    // The five groups go into a two-column composite; the order of the calls below sets where each
    // group sits.
    Composite composite = RBRComposite.getColumned(tabComp, 2);
    createModelSelectionGroup(composite);
    createFeatureGroup(composite);
    createHousingGroup(composite);
  }

  private void createHousingGroup(Composite composite) {
    Group group = RBRGroup.get(composite, Messages.ConfigureSimulatedInstrumentAction_HOUSING);
    // The check box shares the sampling listener, so toggling it refreshes the "|2x" in the dialog
    // message.
    extendedHousingButton = RBRButton.getCheck(group, false,
        String.format("Extended battery housing (%s)", "|2x"),
        EXTENDED_BATTERY_TOOLTIP,
        new EventListener[] { samplingOptionSelectionListener });
  }

  private void deselectAllDualSensorSelections() {
    duet4TDButton.setSelection(false);
    duet4DChlaButton.setSelection(false);
    duet4DTuButton.setSelection(false);
    duet4DOdoButton.setSelection(false);
    duet4DOdoSlowButton.setSelection(false);
    duet4DOdoFastButton.setSelection(false);
  }

  /**
   * The reset must come before the x radios are cleared, because it checks whether one of them is
   * still selected. Reversing the order would leave the housing box checked after leaving an x
   * variant.
   */
  private void deselectAllExchangableSensorSelections() {
    resetExtendedHousingButton();
    solo4xButton.setSelection(false);
    duet4DxButton.setSelection(false);
  }

  private void deselectAllSingleSensorSelections() {
    solo4TButton.setSelection(false);
    solo4DButton.setSelection(false);
    solo4ChlaButton.setSelection(false);
    solo4TuButton.setSelection(false);
    solo4TOdoButton.setSelection(false);
    solo4TOdoSlowButton.setSelection(false);
    solo4TOdoFastButton.setSelection(false);
  }

  /**
   * The box is checked and disabled so the user cannot clear it. Only resetExtendedHousingButton
   * enables it again.
   */
  private void forceSelectExtendedHousingButton() {
    extendedHousingButton.setSelection(true);
    extendedHousingButton.setEnabled(false);
  }

  private String getFeatureLabel() {
    String featureText = featureCombo.getText();
    // The match ignores case; normal sampling becomes an empty label.
    if (featureText.equalsIgnoreCase(NORMAL)) {
      return "";
    }
    return featureText;
  }

  private List<SensorPack> getSensorPacks() {
    return switch (selection) {
    // Duet variants list SP71 first, except T.D, which lists ST71 first. The ODO slow and fast
    // variants use SDOX72 and SDOX73 in place of SDOX71.
    case RBRSOLO4_T -> List.of(SensorPack.get("ST71"));
    case RBRSOLO4_D -> List.of(SensorPack.get("SP71"));
    case RBRSOLO4_CHLA -> List.of(SensorPack.get("SFL71"));
    case RBRSOLO4_TU -> List.of(SensorPack.get("STU71"));
    case RBRSOLO4_TODO -> List.of(SensorPack.get("SDOX71"));
    case RBRSOLO4_TODO_SLOW -> List.of(SensorPack.get("SDOX72"));
    case RBRSOLO4_TODO_FAST -> List.of(SensorPack.get("SDOX73"));
    case RBRDUET4_TD -> List.of(SensorPack.get("ST71"), SensorPack.get("SP71"));
    case RBRDUET4_DCHLA -> List.of(SensorPack.get("SP71"), SensorPack.get("SFL71"));
    case RBRDUET4_DTU -> List.of(SensorPack.get("SP71"), SensorPack.get("STU71"));
    case RBRDUET4_DTODO -> List.of(SensorPack.get("SP71"), SensorPack.get("SDOX71"));
    case RBRDUET4_DTODO_SLOW -> List.of(SensorPack.get("SP71"), SensorPack.get("SDOX72"));
    case RBRDUET4_DTODO_FAST -> List.of(SensorPack.get("SP71"), SensorPack.get("SDOX73"));
    case RBRDUET4_DX -> List.of(SensorPack.get("SP71"));
    // Solo x has no fixed sensor pack, so it gets an empty list; any string not among the
    // constants reaches the exception.
    case RBRSOLO4_X -> Collections.emptyList();
    default -> throw new UnsupportedOperationException("There is no defined sensor pack for model: " + selection); // NOSONAR
    };
  }

  private String getVintage() {
    // The vintage always comes from the same firmware type, with a null argument.
    return FirmwareType.SL4_1MB.getVintage(null);
  }

  private void initialize() {
    // SWT's setSelection does not fire selection listeners, so the field is set here and the combo
    // and message are refreshed directly.
    selection = RBRSOLO4_T;
    solo4TButton.setSelection(true);
    setUpFeatureControls();
    setDialogMessage();
  }

  private void resetExtendedHousingButton() {
    extendedHousingButton.setEnabled(true);
    // Called while the old radios are still checked. Leaving solo x for solo T unchecks and
    // enables the box. Leaving solo chl-a for solo T only enables it, so it stays checked.
    if (solo4xButton.getSelection() || duet4DxButton.getSelection()) {
      extendedHousingButton.setSelection(false);
    }
  }

  private void setDialogMessage() {
    // The dialog message is only written while this tab is showing, so another tab's message is
    // not overwritten.
    if (!isSelected()) {
      return;
    }
    dialog.setMessage(getTitleMessage());
  }

  private void setUpFeatureControls() {
    // The previous choice is remembered so it survives the rebuild when the new variant still
    // offers it.
    String currentSelection = null;

    if (featureCombo.getSelectionIndex() != -1) {
      currentSelection = featureCombo.getText();
    }

    featureCombo.removeAll();
    featureCombo.add(NORMAL);

    if (allowFast32Option()) {
      featureCombo.add(FAST32);
    }

    if (allowTideAndWaveOptions()) {
      featureCombo.add(TIDE32);
      featureCombo.add(WAVE32);
    }

    featureCombo.requestLayout();

    // For example, choosing WAVE32 on solo D and then switching to solo T: WAVE32 is no longer in
    // the list, so index 0, NORMAL, is selected.
    if ((currentSelection != null) && (featureCombo.indexOf(currentSelection) != -1)) {
      featureCombo.select(featureCombo.indexOf(currentSelection));
    } else {
      featureCombo.select(0);
    }

    // With only NORMAL listed, the combo is disabled.
    featureCombo.setEnabled(featureCombo.getItemCount() > 1);
  }

  private class DualSensorSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
      // Events may arrive after the tab's widgets are disposed; in that case nothing is touched.
      if (tabComp.isDisposed()) {
        return;
      }

      // Radios are exclusive only within one parent group, so the other groups are cleared by
      // hand.
      deselectAllSingleSensorSelections();
      deselectAllExchangableSensorSelections();

      // The chain reads whichever duet radio is now checked. Only T.D leaves the housing box
      // unforced.
      if (duet4TDButton.getSelection()) {
        selection = RBRDUET4_TD;
      } else if (duet4DChlaButton.getSelection()) {
        selection = RBRDUET4_DCHLA;
        forceSelectExtendedHousingButton();
      } else if (duet4DTuButton.getSelection()) {
        selection = RBRDUET4_DTU;
        forceSelectExtendedHousingButton();
      } else if (duet4DOdoButton.getSelection()) {
        selection = RBRDUET4_DTODO;
        forceSelectExtendedHousingButton();
      } else if (duet4DOdoSlowButton.getSelection()) {
        selection = RBRDUET4_DTODO_SLOW;
        forceSelectExtendedHousingButton();
      } else if (duet4DOdoFastButton.getSelection()) {
        selection = RBRDUET4_DTODO_FAST;
        forceSelectExtendedHousingButton();
      }

      setUpFeatureControls();
      setDialogMessage();
    }
  }

  private class ExchangableSensorSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
      if (tabComp.isDisposed()) {
        return;
      }

      deselectAllSingleSensorSelections();
      deselectAllDualSensorSelections();

      if (solo4xButton.getSelection()) {
        selection = RBRSOLO4_X;
      } else if (duet4DxButton.getSelection()) {
        selection = RBRDUET4_DX;
      }

      // Both exchangeable variants always force the housing box, whichever one is checked.
      forceSelectExtendedHousingButton();
      setUpFeatureControls();
      setDialogMessage();
    }
  }

  private class SingleSensorSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
      if (tabComp.isDisposed()) {
        return;
      }

      deselectAllDualSensorSelections();
      deselectAllExchangableSensorSelections();

      // Only the T and D solos leave the housing box unforced; every other solo variant forces it.
      if (solo4TButton.getSelection()) {
        selection = RBRSOLO4_T;
      } else if (solo4DButton.getSelection()) {
        selection = RBRSOLO4_D;
      } else if (solo4ChlaButton.getSelection()) {
        selection = RBRSOLO4_CHLA;
        forceSelectExtendedHousingButton();
      } else if (solo4TuButton.getSelection()) {
        selection = RBRSOLO4_TU;
        forceSelectExtendedHousingButton();
      } else if (solo4TOdoButton.getSelection()) {
        selection = RBRSOLO4_TODO;
        forceSelectExtendedHousingButton();
      } else if (solo4TOdoSlowButton.getSelection()) {
        selection = RBRSOLO4_TODO_SLOW;
        forceSelectExtendedHousingButton();
      } else if (solo4TOdoFastButton.getSelection()) {
        selection = RBRSOLO4_TODO_FAST;
        forceSelectExtendedHousingButton();
      }

      setUpFeatureControls();
      setDialogMessage();
    }
  }

  private class SamplingOptionSelectionListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
      // Combo and check-box changes only need the message refreshed, since getDescription reads
      // these widgets when called.
      setDialogMessage();
    }
  }
}
