package com.jalrivio.ruskin.ui.pages.logger3;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.factory.listeners.ValidateCalibrationListener;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.listeners.FirmwareUpdateListener;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import java.util.Arrays;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Configuration page for the logger, holding gating, power, battery, option and firmware-update
 * widgets. It also listens for property changes.
 */
@SuppressWarnings("nls")
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener
{
   private static final String UPDATE_BUTTON_LABEL = Messages.InformationPage_UPDATE_BUTTON_LABEL;
   
   /**
    * Label for Power consumption collapsibe composite heading.
    */
   private static final String POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING = Messages.ConfigurationPage_POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING;
   /**
    * Label for Active power label in power section of page.
    */
   private static final String POWER_CONSUMPTION_ACTIVE_POWER_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_POWER_LABEL;
   /**
    * Label for Active time label in power section of page.
    */
   private static final String POWER_CONSUMPTION_ACTIVE_TIME_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_TIME_LABEL;
   /**
    * Label for sleep power label in power section of page.
    */
   private static final String POWER_CONSUMPTION_SLEEP_POWER_LABEL = Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_LABEL;
   /**
    * Label for battery label in power section of page.
    */
   private static final String BATTERY_LABEL = Messages.ConfigurationPage_BATTERY_LABEL;
   /**
    * Button label for Configure SSM connection button.
    */
   private static final String BUTTON_LABEL_CONFIGURE_SSM = Messages.L3ConfigurationPage_CONFIGURE_SSM;
   /**
    * Label for the fresh battery check box.
    */
   private static final String FRESH_BATTERY_LABEL = Messages.ConfigurationPage_FRESH_BATTERY_LABEL;
   /**
    * Tooltip for the fresh battery check box.
    */
   private static final String FRESH_BATTERY_TOOLTIP = Messages.ConfigurationPage_FRESH_BATTERY_TOOLTIP;
   /**
    * Label for the gate group.
    */
   private static final String GATE_LABEL = Messages.ConfigurationPage_GATE_LABEL;
   /**
    * Label for mode label in the gate group.
    */
   private static final String MODE_LABEL = Messages.ConfigurationPage_MODE_LABEL;
   /**
    * Label for the option configuring the instrument for no gating.
    */
   private static final String NO_GATING_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_NO_GATING_BUTTON_LABEL;
   /**
    * Label for the options group.
    */
   private static final String OPTIONS_GROUP_LABEL = Messages.ConfigurationPage_OPTIONS_GROUP_LABEL;
   /**
    * Label for power label in power section of page.
    */
   private static final String POWER_GROUP_LABEL = Messages.ConfigurationPage_POWER_GROUP_LABEL;
   /**
    * Label for the option configuring the instrument for twist activation.
    */
   private static final String TWIST_ACTIVATION_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_TWIST_ACTIVATION_BUTTON_LABEL;
   /**
    * Wet Switch label for Wet Switch button for configuring the instrument for wet switch activation.
    */
   private static final String WET_SWITCH_BUTTON_LABEL = Messages.ConfigurationPage_WET_SWITCH_BUTTON_LABEL;
   /**
    * Label for the option configuring the instrument for thresholding.
    */
   private static final String THRESHOLDING_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_THRESHOLDING_BUTTON_LABEL;
   
   // Firmware Update button tool tip
   private static final String UPDATE_FW_BUTTON_TOOLTIP = Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP;
   
   
   /**
    * Combobox for battery chemistry.
    */
   private Combo batteryChemistryCombo;
   /**
    * Label showing the active time per sample.
    */
   private Label activeTimeLabel;
   /**
    * Label for active power label.
    */
   private Label activePowerLabel;
   
   /**
    * Button for configure SSM button.
    */
   private Button configureSSMButton;
   /**
    * Check box marking the selected battery as fresh.
    */
   private Button freshBatteryCheckBox;
   /**
    * Combobox for different gating options.
    */
   private Combo gateCombo;
   
   /**
    * Composite hosting gating option widgets.
    */
   private Composite gatingComposite;
   /**
    * Boolean for recording if power composite is expaned.
    */
   private boolean isPowerCompositeExpanded = false;
   
   /**
    * Composite hosting power composite widgets.
    */
   private Composite powerWidgetLabelComposite;
   
   
   private final ConfigureForShipmentListener configureForShipmentListener = new ConfigureForShipmentListener();
   
   /**
    * Built when the page is constructed, so it receives the instrument reference held at that
    * moment.
    */
   private final ValidateCalibrationListener validateCalibrationListener = new ValidateCalibrationListener(instrument);
   
   private final StoreTemplateListener storeTemplateListener = new StoreTemplateListener();
   /**
    * Button for configure instrument for shipment button.
    */
   private Button configureForShipmentButton;
   
   /**
    * Checking the box records a new battery of the selected chemistry; unchecking records the
    * installed battery as used.
    */
   private class FreshBatteryCheckBoxListener extends SelectionAdapter
   {
      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(final SelectionEvent e)
      {
         if (freshBatteryCheckBox.getSelection())
         {
            // The battery is looked up by the chemistry name used as the data key in
            // populateInternalSourceOptions. If two chemistries shared a name, the later one would
            // win.
            final Battery battery = (Battery)batteryChemistryCombo.getData(batteryChemistryCombo.getText());
            instrument.insertNewBattery(battery);
         }
         else
         {
            // Unchecking records the installed battery as used rather than reverting the
            // chemistry.
            instrument.insertUsedBattery();
         }
      }
   }
   
   private class ConfigureSSMButtonListener extends SelectionAdapter
   {
      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(final SelectionEvent e)
      {
         instrument.setConfigureForSSMConnection(configureSSMButton.getSelection());
      }
   }
   
   /**
    * A new chemistry selection is always recorded as a newly inserted battery before the fresh
    * state is recomputed.
    */
   private class BatteryChemistryComboListener extends SelectionAdapter
   {
      /**
       * {@inheritDoc}
       */
      @Override
      public void widgetSelected(final SelectionEvent e)
      {
         final Battery selection = (Battery)batteryChemistryCombo.getData(batteryChemistryCombo.getText());
         // The new battery must be inserted first, so the used-capacity check below reflects it.
         instrument.insertNewBattery(selection);
         // Mark as fresh only if no capacity has been used and an entry other than the first is selected.
         freshBatteryCheckBox.setSelection(instrument.getUsedInternalBatteryCapacity() == 0 && batteryChemistryCombo.getSelectionIndex() > 0);
         // The fresh check box is usable only while an internal source is in use.
         freshBatteryCheckBox.setEnabled(instrument.isUsedInternalSource());
      }
   }
   /**
    * Create the firmware update banner if there is an update available.
    * 
    * @param parent
    *           Parent for the update banner.
    */
   private void createFirmwareUpdateBanner(final Composite parent)
   {
      // No banner at all is created when updates are not allowed for this instrument.
      if (!instrument.isFirmwareUpdateAllowed())
      {
         return;
      }
      
      // box with background as parent for outdate or unsupported firmware widget
      final Composite main = CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE).build();
      
      // The unsupported-firmware message takes precedence, and no update button is offered in that
      // case.
      if (instrument.isRuskinUpdateRequired() && !isSupportedFirmwareVersion())
      {
         // group for unsupported firmware message
         final Group firmwareUpdateGroup = RBRGroup.get(main, Messages.ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL);
         // text for unsupported firmware message
         RBRLabel.getWarning(firmwareUpdateGroup, Messages.InstrumentInformationPage_FW_UNSUPPORTED);
      }
      else if (isFirmwareUpdateRecommended())
      {
         final Group firmwareUpdateGroup = RBRGroup.get(main, Messages.ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL);
         // The update button is shown only when the current connection can carry the upgrade;
         // otherwise only a warning is shown.
         if (supportsFirmwareUpgradeOverCurrentConnection())
         {
            // composite for updating message and button
            final Composite composite = RBRComposite.getColumned(firmwareUpdateGroup, 2);
            // create firmware update button
            createFirmwareUpdateButton(composite);
            // warning about outdated firmware
            RBRLabel.getWarning(composite, Messages.L2InformationPage_OUTDATED_FW);
         }
         else
         {
            // Show warning when upgrade is not supported over the current connection
            RBRLabel.getWarning(firmwareUpdateGroup, Messages.L2InformationPage_WIN_OUTDATED_FW);
         }
      }
   }
   
   /**
    * Checks if Ruskin supports the instrument's firmware type and version.
    * 
    * @return true if the instruments firmware version is supported by Ruskin.
    */
   private boolean isSupportedFirmwareVersion()
   {
      return FirmwareService.isSupportedFirmwareVersion(instrument.getFirmwareType().getTypeInteger(), instrument.getFirmwareVersion());
   }
   
   private Button createFirmwareUpdateButton(final Composite composite)
   {
      return ButtonBuilder.getBuilder(composite, SWT.PUSH)
            .withText(UPDATE_BUTTON_LABEL)
            .withToolTip(UPDATE_FW_BUTTON_TOOLTIP)
            .withSelectionListener(new FirmwareUpdateListener(instrument))
            .build();
   }
   
   private void createConfigureForSSMWidgets(final Composite parent)
   {
      // The initial check state comes from the instrument, and the listener writes each change
      // back.
      configureSSMButton = CheckButtonBuilder.getBuilder(parent).withText(BUTTON_LABEL_CONFIGURE_SSM).withSelectionListener(new ConfigureSSMButtonListener()).withSelection(instrument.isConfigureForSSMConnection()).build();
   }
   /**
    * Create the store template, shipment, calibration validation and SSM
    * widgets.
    * 
    * @param parent
    *           Container widget.
    */
   private void createConfigureForShipmentWidgets(final Composite parent)
   {
      // Four columns keep the three buttons and the SSM check box on one row.
      final Composite composite = CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.LEFT, SWT.FILL, false, false)).withGL(new GridLayout(4, false)).withMarginWidth(0).withMarginHeight(1).build();
      
      ButtonBuilder.getBuilder(composite, SWT.PUSH).withText("Store template").withSelectionListener(storeTemplateListener).build();
      configureForShipmentButton = ButtonBuilder.getBuilder(composite, SWT.PUSH).withText("Configure for shipment").withSelectionListener(configureForShipmentListener).build();
      ButtonBuilder.getBuilder(composite, SWT.PUSH).withText("Validate calibrations").withSelectionListener(validateCalibrationListener).build();
      
      createConfigureForSSMWidgets(composite);
   }
   
   /**
    * Populates the gating combobox with the configuration options for the current instrument.
    */
   private void populateGateOptions()
   {
      if (!instrument.supportsGating())
      {
         return;
      }
      // Clearing first lets this be called again to rebuild the list. No-gating is always entry 0.
      gateCombo.removeAll();
      gateCombo.add(NO_GATING_BUTTON_LABEL);
      if (!instrument.isRegimesEnabled()) // With regimes enabled only the no gating option is offered.
      {
         if (instrument.hasTwistActivation())
         {
            gateCombo.add(TWIST_ACTIVATION_BUTTON_LABEL);
         }
         if (instrument.hasWetSwitch())
         {
            gateCombo.add(WET_SWITCH_BUTTON_LABEL);
         }
         if (instrument.hasThresholding())
         {
            gateCombo.add(THRESHOLDING_BUTTON_LABEL);
         }
      }
      
      // The selection is reapplied after rebuilding because entry positions depend on which
      // options were added.
      updateGateWidgetSelection();
   }
   
   /**
    * Create gating configuration widgets.
    * 
    * @param parent
    *           Parent for widget Container.
    */
   private void createGateGroup(final Composite parent)
   {
      // Without gating support, gateCombo and gatingComposite stay unset; populateGateOptions
      // returns early on the same condition, so they are never touched.
      if (!instrument.supportsGating())
      {
         return;
      }
      
      // The group spans both columns of the parent grid.
      final Group gatingGroup = GroupBuilder.getBuilder(parent).withText(GATE_LABEL).withGD(new GridData(SWT.FILL, SWT.BOTTOM, false, false, 2, 1)).withGL(new GridLayout(2, false)).withVerticalSpacing(2).build();
      
      // Create label
      LabelBuilder.getBuilder(gatingGroup).withText(String.format("%s:", MODE_LABEL)).build();
      
      // Create combo
      gateCombo = ComboBuilder.getBuilder(gatingGroup).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.LEFT, SWT.TOP, false, false)).build();
      
      // This composite spans both columns below the combo box
      gatingComposite = CompositeBuilder.getBuilder(gatingGroup).withVerticalSpacing(0).withMarginHeight(0).withMarginWidth(0).withGD(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1)).build();
      
      // Options are filled only once the combo and its composite exist.
      populateGateOptions();
      
      gatingGroup.pack();
   }
   
   /**
    * Create internal power configuration widgets.
    * 
    * @param parent
    *           Parent for widget Container.
    */
   private void createInternalPowerGroup(final Composite parent)
   {
      // Create Batteries
      LabelBuilder.getBuilder(parent).withText(String.format("%s:", BATTERY_LABEL)).build();
      batteryChemistryCombo = ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withSelectionListener(new BatteryChemistryComboListener()).build();
      
      // Create check box for marking the selected battery as fresh
      freshBatteryCheckBox = CheckButtonBuilder.getBuilder(parent).withText(FRESH_BATTERY_LABEL).withSelectionListener(new FreshBatteryCheckBoxListener()).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withToolTip(FRESH_BATTERY_TOOLTIP).withVisibility(instrument.hasPowerTracking()).build();
      
      populateInternalSourceOptions();
   }
   
   /**
    * Populates the battery chemistry combobox with the internal source options for the current instrument.
    */
   private void populateInternalSourceOptions()
   {
      for (final Battery b : instrument.getSupportedInternalSourceOptions())
      {
         this.batteryChemistryCombo.add(b.getChemistryName());
         this.batteryChemistryCombo.setData(b.getChemistryName(), b);
      }
      // Selection is by chemistry name, so the installed chemistry must match one of the names
      // added above.
      this.batteryChemistryCombo.select(batteryChemistryCombo.indexOf(instrument.getInstalledBatteryChemistry()));
      // Only enable if there is something to choose from
      batteryChemistryCombo.setEnabled(batteryChemistryCombo.getItems().length > 1);
   }
   
   /**
    * Create instrument options widgets.
    * 
    * @param parent
    *           Parent for widget Container.
    */
   private void createOptionsGroup(final Composite parent)
   {
      final Composite composite = CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(1).withBackground(Colours.WHITE).build();
      
      final Group group = GroupBuilder.getBuilder(composite).withText(OPTIONS_GROUP_LABEL).withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withGL(new GridLayout(4, false)).build();
      
      createRealtimeGroup(group);
      
      createSerialGroup(group);
      
      createStorageGroup(group);
      
      createWIFIGroup(group);
      
      // On Windows the group background is forced to white to match the surrounding white
      // composite.
      if (isWindows())
      {
         setBackground(group, Colours.WHITE);
      }
   }
   
   /**
    * Create power connection widgets.
    * 
    * @param composite
    *           Parent for widget Container.
    */
   private void createPowerWidgets(final Composite composite)
   {
      // The power group is omitted entirely when the instrument has neither internal nor external
      // power.
      if (!instrument.hasInternalPower() && !instrument.hasExternalPower())
      {
         return;
      }
      
      final Group powerGroup = GroupBuilder.getBuilder(composite).withText(POWER_GROUP_LABEL).withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(1, false)).build();
      
      // Three-column composite for the internal and external power widgets
      final Composite main = CompositeBuilder.getBuilder(powerGroup).withGL(new GridLayout(3, false)).withMarginWidth(1).withMarginHeight(0).withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).build();
      
      if (instrument.hasInternalPower())
      {
         createInternalPowerGroup(main);
      }
      if (instrument.hasExternalPower())
      {
         createExternalPowerGroup(main);
         // The extended options go in powerGroup rather than the three-column composite, so they
         // sit on their own row below it.
         createExtendedBecOptions(powerGroup);
      }
      
      // Consumption figures are shown whenever either power source exists.
      createPowerConsumptionWidgets(powerGroup);
   }
   
   /**
    * Create widgets for previous and current power options at the lower part
    * of the Power group.
    * 
    * @param composite
    *           Parent for widget Container.
    */
   private void createPowerConsumptionWidgets(final Composite composite)
   {
      final ExpandableComposite expandableComposite = new ExpandableComposite(composite, 82);
      expandableComposite.setText(POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING);
      expandableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      expandableComposite.setLayout(new GridLayout(1, false));
      expandableComposite.addExpansionListener(new IExpansionListener()
      {
         @Override
         public void expansionStateChanging(final ExpansionEvent e)
         {
         }
         
         @Override
         public void expansionStateChanged(final ExpansionEvent e)
         {
            // The client's height changes on expand or collapse, so the enclosing group must
            // re-layout.
            composite.layout(true);
            composite.redraw();
            // The flag is toggled rather than read from the event, so it matches the widget only
            // if every state change arrives here. It restores the last state when the consumption
            // widgets are recreated.
            isPowerCompositeExpanded = !isPowerCompositeExpanded;
         }
      });
      
      powerWidgetLabelComposite = CompositeBuilder.getBuilder(expandableComposite).withNumColumns(2).build();
      
      LabelBuilder.getBuilder(powerWidgetLabelComposite).withText(String.format("%s:", POWER_CONSUMPTION_ACTIVE_POWER_LABEL)).build();
      activePowerLabel = LabelBuilder.getBuilder(powerWidgetLabelComposite).build();
      
      drawPowerTextWidgets();
      
      // The client is set only after its children exist.
      expandableComposite.setClient(powerWidgetLabelComposite);
      expandableComposite.setEnabled(true);
      // Reapplies the remembered expansion state so recreating the page does not collapse the
      // section.
      expandableComposite.setExpanded(isPowerCompositeExpanded);
      
      updatePowerValues();
   }
   
   /**
    * Dispose all previously used widgets and recreate the ones that are
    * needed for the current instruments.
    */
   private void drawPowerTextWidgets()
   {
      // Remove any labels possibly present in the composite before adding new ones
      Arrays.asList(activeTimeText, activeTimeLabel, sleepPowerText, sleepPowerLabel).stream().filter(l -> l != null).forEach(l -> l.dispose());
      
      // If not always on then add time label
      if (!isInstrumentPowerAlwaysOn())
      {
         // Create Labels in power collapsable composite
         activeTimeText = LabelBuilder.getBuilder(powerWidgetLabelComposite).withText(String.format("%s:", POWER_CONSUMPTION_ACTIVE_TIME_LABEL)).build();
         // In the always-on case this field keeps the disposed label from the previous draw;
         // updatePowerValues checks isDisposed for that reason.
         activeTimeLabel = LabelBuilder.getBuilder(powerWidgetLabelComposite).build();
         
      }
      
      // The sleep row is always created last, so in the two-column grid it follows the optional
      // time row.
      sleepPowerText = LabelBuilder.getBuilder(powerWidgetLabelComposite).withText(String.format("%s:", POWER_CONSUMPTION_SLEEP_POWER_LABEL)).build();
      sleepPowerLabel = LabelBuilder.getBuilder(powerWidgetLabelComposite).build();
      
      // Relayouts the whole subtree because child labels were just disposed and replaced.
      powerWidgetLabelComposite.layout(true, true);
      
      // The recreated labels need the white background reapplied on Windows.
      if (isWindows())
      {
         setBackground(powerWidgetLabelComposite, Colours.WHITE);
      }
   }
   
   /**
    * Formats active energy, active time and sleep power for the consumption section and rebuilds
    * its rows when the sleep text changes.
    */
   private void updatePowerValues()
   {
      final long sampleOnTime = instrument.getSampleOnTime();
      // Joules are converted to millijoules, e.g. 0.0042 J gives 4.2 mJ.
      final double activeMilliJoulesPerSample = instrument.calculateActiveJoulesRequiredPerSample() * 1000;
      final double uvActiveMilliJoulesPerSample = instrument.getUVAntiFoulingJoulesPerSample() * 1000;
      // Unit scaling for the sleep figure happens here. The display rule below shows values above
      // 1000 divided by 1000 with one decimal and "mW", and smaller values whole with "µW". For
      // example, 1500 shows as "1.5 mW" and 850 as "850 µW".
      final double sleepPowerPerSample = instrument.calculateMilliWattPowerForSleep() * 1000 * 1000;
      // Instrument values are read on the calling thread into finals; only the widget updates run
      // later on the display thread.
      Display.getDefault().asyncExec(() -> {
         // This runs asynchronously and the page may already be closed by then.
         if (parent.isDisposed())
         {
            return;
         }
         // Returns quietly when the power-consumption labels were never created.
         if (activePowerLabel == null)
         {
            return;
         }
         
         final double activePower = activeMilliJoulesPerSample + uvActiveMilliJoulesPerSample;
         // Below 10 mJ one decimal is kept, e.g. 4.2 gives "4.2 mJ"; 42.6 gives "43 mJ".
         if (activePower < 10)
         {
            activePowerLabel.setText(String.format("%.1f mJ", activePower));
         }
         else
         {
            activePowerLabel.setText(String.format("%.0f mJ", activePower));
         }
         
         // Always-on instruments never sleep, so they get the not-available text instead of a
         // number.
         final String sleepSamplePower = isInstrumentPowerAlwaysOn() ? String.format("NA (%s)", POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL) : sleepPowerPerSample > 1000 ? String.format("%.1f mW", sleepPowerPerSample / 1000) : String.format("%.0f \u00b5W", sleepPowerPerSample);
         // Changing instruments might require the labels to be updated with new sampling times and power values, etc.
         if (!sleepPowerLabel.getText().equals(sleepSamplePower))
         {
            drawPowerTextWidgets();
         }
         sleepPowerLabel.setText(sleepSamplePower);
         
         // If not always on then update time label
         if (activeTimeLabel != null && !activeTimeLabel.isDisposed())
         {
            activeTimeLabel.setText(String.format("%d ms", sampleOnTime));
            // Labels are packed after each text change so longer values are not clipped.
            activeTimeLabel.pack(true);
         }
         activePowerLabel.pack(true);
         sleepPowerLabel.pack(true);
         
      });
   }
   
   /**
    * Creates the ranging channel selection widgets.
    * 
    * @param composite Parent for the contents of the group.
    */
   private void createRangingChannelGroup(final Composite composite)
   {
      // Instruments without ranging channels get no ranging group.
      if (!instrument.hasRangingChannels())
      {
         return;
      }
      Group rangingGroup;
      
      rangingGroup = GroupBuilder.getBuilder(composite).withText(RANGING_GROUP_LABEL).withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(2, false)).build();
      
      LabelBuilder.getBuilder(rangingGroup).withText(String.format("%s:", RANGING_SENSOR_COMBO_LABEL)).build();
      rangingChannelCombo = ComboBuilder.getBuilder(rangingGroup).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).build();
      
      LabelBuilder.getBuilder(rangingGroup).withText(String.format("%s:", RANGING_SENSOR_GAIN_COMBO_LABEL)).build();
      rangingGainCombo = ComboBuilder.getBuilder(rangingGroup).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.FILL, SWT.FILL, true, false)).build();
   }
   
   /**
    * Create the combo options for the realtime output link.
    * @param composite Container for the combo.
    */
   private void createRealtimeLinkWidgets(final Composite composite)
   {
      LabelBuilder.getBuilder(composite).withText(String.format("%s:", REALTIME_OPTION_LABEL)).build();
      realtimeLinkCombo = ComboBuilder.getBuilder(composite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withGD(new GridData(SWT.FILL, SWT.CENTER, false, false)).build();
      // The first realtime entry reuses the no-gating label as the "none" choice; streaming links
      // are added only when supported.
      realtimeLinkCombo.add(NO_GATING_BUTTON_LABEL);
      if (instrument.hasSerialStreaming())
      {
         realtimeLinkCombo.add(SERIAL_REALTIME_OPTION_LABEL);
      }
      if (instrument.hasUSBStreaming())
      {
         realtimeLinkCombo.add(USB_REALTIME_OPTION_LABEL);
      }
   }
}
