package com.jalrivio.ruskin.ui.pages.logger3;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.instrument.factory.CalibrationMode;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.logger2.L2EnableListener;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/** Configuration page for Logger3 instruments.
 * 
 * This widget is the container for all configurable instrument parameters as well as the memory and
 * download controls panel.
 * 
 */
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener {

    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);

    private static final String EXTERNAL_LABEL = Messages.ConfigurationPage_EXTERNAL_LABEL;
    private static final String FRESH_BATTERY_LABEL = Messages.ConfigurationPage_FRESH_BATTERY_LABEL;
    private static final String END_LABEL = Messages.ConfigurationPage_END_LABEL;
    private static final String CLOCK_LABEL = Messages.ConfigurationPage_CLOCK_LABEL;
    private static final String BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP = Messages.L3ConfigurationPage_BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP;
    private static final String DOWNLOAD_LABEL = Messages.InstrumentDownloadPage_DOWNLOAD;
    private static final String REVERT_SETTINGS = Messages.InstrumentSchedulePage_REVERT_SETTINGS;
    private static final String UTC_SYNC_LABEL = Messages.ConfigurationPage_UTC_SYNC_LABEL;
    private static final String TIME_SYNC_UTC_TOOLTIP = Messages.L2ScheduleTab_TIME_SYNC_UTC_LABEL;
    private static final String LOCAL_SYNC_LABEL = Messages.ConfigurationPage_LOCAL_SYNC_LABEL;
    private static final String TIME_SYNC_LOCAL_TOOLTIP = Messages.InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP;

    private static final String USE_LAST_SETUP_LABEL = Messages.L2SetupTab_USE_LAST_SETUP_LABEL;

    private static final String FRESH_BATTERY_TOOLTIP = Messages.ConfigurationPage_FRESH_BATTERY_TOOLTIP;

    private final FactoryEndDateChangeListener factoryEndDateChangeListener = new FactoryEndDateChangeListener();

    private Button pauseResumeButton;
    private Button retrieveStoredConfigurationButton;
    private Button revertSettingsButton;
    private Button enableInstrumentButton;
    private Composite parent;
    private Composite buttonComposite;
    private Button downloadButton;
    private boolean settingUpDownload = false;
    private Canvas memoryCanvas;

    private Combo externalChemistryCombo;
    private Combo calibrationConfigurationSelectionCombo;

    private Button freshExternalSourceCheckBox;
    private Button extendedBatteryEndcapButton;
    private Label clockLabel;
    private Canvas endTimeCanvas;
    private Label endLoggingTime;
    private Composite lastConfigButtonComposite;
    private final SelectionAdapter localSyncListener = new SynchroniseLocalTimeListener();
    private Button syncLocalButton;
    private Button syncUTCButton;
    private final SelectionAdapter utcSyncListener = new SynchroniseUTCListener();
    private DateTime factoryEndLoggingDate;
    private final RetrieveDeploymentListener retrieveDeploymentListener = new RetrieveDeploymentListener();

    private class PauseResumeButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                // Toggles on the instrument's current state rather than on the button label, so a
                // stale label still sends the right command. A failure is only logged and the
                // button is not updated here.
                if (getInstrumentState().isPaused()) {
                    instrument.resumeSampling();
                } else {
                    instrument.pauseSampling();
                }
            } catch (final RBRInstrumentException e1) {
                LOG.error(e1.getMessage(), e1);
            }
        }
    }

    private class FreshExternalSourceCheckBoxListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            if (freshExternalSourceCheckBox.getSelection()) {
                // The combo data is keyed by chemistry name in populateExternalSourceOptions, so
                // this lookup only finds a Battery while the combo text equals one of those names.
                final Battery selection = (Battery) externalChemistryCombo.getData(externalChemistryCombo.getText());
                instrument.connectFreshExternalSource(selection);
            } else {
                instrument.connectExistingExternalSource();
            }
        }
    }

    private class ExtendedBatteryEndcapButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            instrument.setUsePoweredEndCap(extendedBatteryEndcapButton.getSelection());
        }
    }

    private class RevertListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent ev) {
            LOG.info("Reverting HW to UI");
            // Order matters: the instrument settings are reverted first, then estimates are
            // recomputed from them, and populate() runs last so the widgets show the reverted
            // values and the new estimates.
            instrument.revertSettings();
            updateResourceEstimates();
            populate();
        }
    }

    private class DownloadButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            // One button serves as both download and cancel. The action depends on the
            // instrument's downloading state at the moment of the click.
            if (instrument.isDownloading()) {
                cancelDownloadSelected();
            } else {
                downloadSelected();
            }
        }
    }

    private void cancelDownload() throws RBRFatalException, RBRErrorException, RBRWarningException {
        // The set-up flag is cleared before stopping, so a failing stopDownload still leaves it
        // false. The widgets are only refreshed after a stop that does not throw.
        settingUpDownload = false;
        LOG.info("cancelling d/l");
        instrument.stopDownload();
        enableInstrumentButton.setEnabled(true);
        updatePauseResumeWidgets();
        updateDownloadWidgetsState();
        // Re-lays out the whole page because the enable, pause/resume and download widgets can
        // change size after the state change.
        parent.layout(true);
    }

    private void cancelDownloadSelected() {
        try {
            LOG.info("Cancel download pressed");
            // Stops only if a download is still running. The download widgets are refreshed either
            // way, even when stopDownload throws.
            if (instrument.isDownloading()) {
                instrument.stopDownload();
            }
        } catch (final RBRInstrumentException e1) {
            // Only the message is logged here, without the stack trace.
            LOG.error(e1.getMessage());
        }
        updateDownloadWidgetsState();
    }

    /** Creates the pause/resume button if applicable.
     * 
     * @param parent The control composite.
     */
    private void createPauseResumeWidgets(final Composite parent) {
        /* Only add the pause/resume button if the instrument supports it */
        if (!instrument.hasPauseFeature()) {
            // pauseResumeButton stays null for instruments without the pause feature, so any code
            // using it must allow for null.
            return;
        }
        pauseResumeButton =
                ButtonBuilder.getBuilder(parent, SWT.PUSH).withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withSelectionListener(new PauseResumeButtonListener()).build();
    }

    /** Creates the enable/disable and revert widgets */
    private void createEnableRevertAndConfigWidgets(final Composite parent) {
        // all children are in a single row below memory and download
        final Composite composite = CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(4, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE).build();

        // add enablement control
        enableInstrumentButton =
                ButtonBuilder.getBuilder(composite, SWT.PUSH)
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withSelectionListener(new L2EnableListener(parent, instrument)).withEnabled(true).build();

        // Created between the enable and revert buttons, which fixes their left-to-right order in
        // the four-column row. Without the pause feature the row holds one button fewer.
        createPauseResumeWidgets(composite);

        revertSettingsButton =
                ButtonBuilder.getBuilder(composite, SWT.PUSH).withText(REVERT_SETTINGS)
                .withSelectionListener(new RevertListener()).build();

        // Must run after enableInstrumentButton is built, since it updates that button.
        updateEnableButton();

        lastConfigButtonComposite =
                CompositeBuilder.getBuilder(composite).withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE)
                .build();
        // Enabled only when the instrument holds a stored deployment and enableWidget() allows
        // editing.
        retrieveStoredConfigurationButton =
                ButtonBuilder
                .getBuilder(lastConfigButtonComposite, SWT.PUSH)
                .withText(USE_LAST_SETUP_LABEL)
                .withSelectionListener(retrieveDeploymentListener)
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withEnabled(instrument.getDeployment() != null && enableWidget()).build();

        // Packed after all children are added so its size covers every button.
        composite.pack(true);
    }

    /** Add the memory and download widgets */
    private void createMemoryAndDownloadWidgets(final Composite parent) {
        // The 440-pixel width leaves room for the download button beside the 280-pixel memory
        // canvas.
        final Composite composite =
                CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withMinimumWidth(440).withWidthHint(440).withGL(new GridLayout(2, false)).withMarginHeight(0)
                .withMarginWidth(0).withVerticalSpacing(0).withBackground(Colours.WHITE).build();

        // The canvas height scales with the font. A 9-point font gives (int) 22.5 = 22 on Windows
        // and 18 elsewhere.
        final double fontMultiplier = isWindows() ? 2.5 : 2.0;
        // memory canvas
        memoryCanvas = new Canvas(composite, SWT.NONE);
        final GridData memoryCanvasGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        memoryCanvasGridData.heightHint =
                (int) (composite.getFont().getFontData()[0].getHeight() * fontMultiplier);
        memoryCanvasGridData.minimumWidth = 280;
        memoryCanvasGridData.widthHint = 280;
        memoryCanvas.setLayoutData(memoryCanvasGridData);
        memoryCanvas.addPaintListener(new MemoryPaintListener());
        memoryCanvas.setBackground(Colours.WHITE);

        // download button
        downloadButton =
                ButtonBuilder
                .getBuilder(composite, SWT.PUSH)
                .withText(DOWNLOAD_LABEL)
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withSelectionListener(new DownloadButtonListener())
                .build();

        // The button is packed before its composite so the composite measures the button's final
        // preferred size.
        downloadButton.pack(true);
        composite.pack(true);
    }

    /** Creates the memory, download and enablement widgets */
    private void createButtonSection(final Composite parent) {
        buttonComposite =
                CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withVerticalSpacing(5)
                .withBackground(Colours.WHITE).build();

        createMemoryAndDownloadWidgets(buttonComposite);
        createEnableRevertAndConfigWidgets(buttonComposite);
    }

    /** Creates the sub-section where the voltage and ranging channel widgets live */
    private void createChannelSection(final Composite composite) {
        // The guard is repeated here so the method is harmless when called on its own.
        // createColumn3 checks the same condition.
        if (!shouldCreateChannelSection()) {
            return;
        }

        // Five columns hold up to six groups, so the sixth wraps onto a second row.
        final Composite main =
                CompositeBuilder.getBuilder(composite).withGL(new GridLayout(5, false)).withMarginWidth(0).withMarginHeight(0)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withBackground(Colours.WHITE).build();
        createVoltageChannelGroup(main);
        createRangingChannelGroup(main);
        createUVScheduleSection(main);
        createAuxiliarySerialControlGroup(main);
        createBprParameterGroup(main);
        createValveControlGroup(main);
    }

    /** Creates the UI widgets required for time synchronization and tracking */
    private void createClockDetails(final Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", CLOCK_LABEL)).build();

        // Spans three columns beside the clock label: the time label, then the UTC and local sync
        // buttons.
        final Composite syncComposite =
                CompositeBuilder.getBuilder(parent).withGL(new GridLayout(3, false)).withMarginHeight(0).withMarginWidth(0)
                .withVerticalSpacing(0).withGD(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1)).build();

        // The label shows the instrument time and its tooltip shows the offset, both read once
        // when the widgets are built.
        clockLabel =
                LabelBuilder.getBuilder(syncComposite).withGD(new GridData(GridData.FILL_HORIZONTAL)).withText(getTimeString())
                .withToolTip(getTimeOffsetString()).build();

        syncUTCButton =
                ButtonBuilder.getBuilder(syncComposite, SWT.PUSH).withText(UTC_SYNC_LABEL)
                .withGD(new GridData(SWT.LEFT, SWT.FILL, false, false)).withToolTip(TIME_SYNC_UTC_TOOLTIP)
                .withSelectionListener(utcSyncListener).build();

        syncLocalButton =
                ButtonBuilder.getBuilder(syncComposite, SWT.PUSH).withText(LOCAL_SYNC_LABEL)
                .withGD(new GridData(SWT.LEFT, SWT.FILL, false, false)).withToolTip(TIME_SYNC_LOCAL_TOOLTIP)
                .withSelectionListener(localSyncListener).build();
    }

    private void createColumn1(final Composite composite) {
        final Composite main =
                CompositeBuilder.getBuilder(composite).withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withBackground(Colours.WHITE).build();

        createScheduleSection(main);
        createPowerWidgets(main);
        if (isWindows()) {
            setBackground(main, Colours.WHITE);
        }
    }

    private void createColumn2(final Composite composite) {
        final Composite main =
                CompositeBuilder.getBuilder(composite).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE)
                .build();

        createSamplingSection(main);
        if (instrument.supportsGating()) {
            createGateGroup(main);
        }
        if (isWindows()) {
            setBackground(main, Colours.WHITE);
        }
    }

    private void createColumn3(final Composite composite) {
        // Skips the column's composite entirely when neither the options group nor the channel
        // section would be shown, so no empty cell is left.
        if (!shouldCreateChannelSection() && !instrument.supportsOptionWidgets()) {
            // if all widgets are hidden, don't add the main composite
            return;
        }

        final Composite main =
                CompositeBuilder.getBuilder(composite).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(1, false)).withMarginWidth(1).withMarginHeight(0).withBackground(Colours.WHITE)
                .build();

        if (instrument.supportsOptionWidgets()) {
            createOptionsGroup(main);
        }

        if (shouldCreateChannelSection()) {
            createChannelSection(main);
        }
        // white background on windows
        if (isWindows()) {
            setBackground(main, Colours.WHITE);
        }
    }

    private void createEndDetails(final Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", END_LABEL)).build();

        endLoggingTime =
                LabelBuilder
                .getBuilder(parent)
                .withGD(new GridData(SWT.FILL, SWT.CENTER, false, false))
                .withText(
                        TimeUtils.formatInstantDateOnlyWithOffset(instrument.getLoggingEndTime(),
                                instrument.getOffsetFromUtc())).build();

        endTimeCanvas = new Canvas(parent, SWT.NONE);
        endTimeCanvas.setEnabled(true);
        // Spans two columns under the end label and date.
        final GridData endTimeCanvasGD = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        // With a 10-point font this gives (int) 25.0 = 25. Both platforms use the same height;
        // only Windows also whitens the parent.
        final int canvasHeight =
                (int) (parent.getFont().getFontData()[0].getHeight() * 2.5);
        if (isWindows()) {
            setBackground(parent, Colours.WHITE);
            endTimeCanvasGD.heightHint = canvasHeight;
        } else {
            endTimeCanvasGD.heightHint = canvasHeight;
        }
        endTimeCanvasGD.minimumWidth = 240;
        endTimeCanvasGD.widthHint = 240;
        endTimeCanvas.setLayoutData(endTimeCanvasGD);
        endTimeCanvas.pack(true);
        // The paint listener is attached after pack, so painting draws into the final size.
        endTimeCanvas.addPaintListener(new EndTimePaintListener());
    }

    private void createExtendedBecOptions(final Composite parent) {
        extendedBatteryEndcapButton =
                CheckButtonBuilder.getBuilder(parent).withText(BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP)
                .withSelectionListener(new ExtendedBatteryEndcapButtonListener()).build();
    }

    private void populateExternalSourceOptions() {
        for (final Battery b : instrument.getSupportedExternalSourceOptions()) {
            externalChemistryCombo.add(b.getChemistryName());
            externalChemistryCombo.setData(b.getChemistryName(), b);
        }

        // The connected source is found by name. If it is not among the added chemistry names,
        // indexOf yields -1.
        externalChemistryCombo.select(externalChemistryCombo.indexOf(instrument.getConnectedExternalSource()));
        // The choice is only enabled when there is more than one option; a single option leaves
        // nothing to choose.
        externalChemistryCombo.setEnabled(externalChemistryCombo.getItems().length > 1);
    }

    private void createExternalPowerGroup(final Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", EXTERNAL_LABEL)).build();

        externalChemistryCombo =
                ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withSelectionListener(new ExternalChemistryComboListener()).build();

        freshExternalSourceCheckBox =
                CheckButtonBuilder.getBuilder(parent).withText(FRESH_BATTERY_LABEL).withToolTip(FRESH_BATTERY_TOOLTIP)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withSelectionListener(new FreshExternalSourceCheckBoxListener()).build();

        // Runs after the combo is built because it fills and selects items in it.
        populateExternalSourceOptions();
    }

    private void createFactoryCalibrationWidgets(final Composite parent) {
        final Composite calibrationGroup =
                CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(4, false)).withMarginHeight(0).withMarginWidth(0).build();

        LabelBuilder.getBuilder(calibrationGroup).withText("Cal mode:").build();

        // The combo items are the enum constant names, in the order getSupported returns them.
        final List<CalibrationMode> supportedCalibrationList = CalibrationMode.getSupported(instrument.getDescription());
        final String[] supportedCalibrationNames =
                supportedCalibrationList.stream().map(CalibrationMode::name).toArray(String[]::new);
        calibrationConfigurationSelectionCombo =
                ComboBuilder
                .getBuilder(calibrationGroup)
                .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .withItems(supportedCalibrationNames)
                .withSelectionListener(new CalibrationConfigurationComboListener()).build();

        LabelBuilder.getBuilder(calibrationGroup).withText(String.format("%s:", END_LABEL)).build();

        final Composite composite =
                CompositeBuilder.getBuilder(calibrationGroup).withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                .withGL(new GridLayout(3, false)).withMarginHeight(0).withMarginWidth(0).build();

        factoryEndLoggingDate = new DateTime(composite, SWT.DATE | SWT.BORDER | SWT.DROP_DOWN);

        factoryEndLoggingDate.setLayoutData(new GridData());

        factoryEndLoggingTime = new DateTime(composite, SWT.TIME | SWT.SHORT | SWT.BORDER);

        // The initial date and time are filled in before the listeners are attached, so the
        // listener only reacts to later edits.
        updateFactoryEndTime();

        // The date and time pickers share one listener, so changing either part triggers the same
        // update.
        factoryEndLoggingDate.addSelectionListener(factoryEndDateChangeListener);
        factoryEndLoggingTime.addSelectionListener(factoryEndDateChangeListener);
    }

    private void createFactorySection(final Composite parent) {
        // The factory section is built only for real instruments while running in factory mode.
        // Simulated instruments never get it.
        if (instrument.isSimulated() || !RuntimeOptions.isFactory()) {
            return;
        }

        final Composite composite =
                CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withGL(new GridLayout(1, false)).withMarginHeight(0).withMarginWidth(0).withBackground(Colours.WHITE)
                .build();

        final Group factoryGroup =
                GroupBuilder.getBuilder(composite).withText("Factory").withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                .withGL(new GridLayout(2, false)).withMarginHeight(1).withMarginWidth(1).build();

        createFactoryMemoryWidgets(factoryGroup);

        createConfigureForShipmentWidgets(factoryGroup);

        createFactoryCalibrationWidgets(factoryGroup);

        if (isWindows()) {
            setBackground(factoryGroup, Colours.WHITE);
        }
    }

    private void createFactoryMemoryWidgets(final Composite parent) {
        // Spans two rows of the two-column factory group, so the shipment and calibration widgets
        // stack in the other column.
        final Group composite =
                GroupBuilder.getBuilder(parent).withText("Memory")
                .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2)).withGL(new GridLayout(2, false))
                .withMarginHeight(0).withMarginWidth(0).build();

        LabelBuilder.getBuilder(composite).withText("Max size: ").build();
        // This size comes from the factory model; the next "Max size" pair shows the capacity
        // reported for the instrument.
        LabelBuilder.getBuilder(composite)
        .withText(String.format("%sGb", instrument.getFactoryModel().getMemoryPhysicalSize())).build();

        LabelBuilder.getBuilder(composite).withText("Max size: ").build();
        final Label memoryInBytes =
                LabelBuilder.getBuilder(composite)
                .withText(String.format("%.2fGb", instrument.getMemoryCapacityInGigaBits())).build();
        // Green when the reported memory matches the expected size, orange otherwise.
        memoryInBytes.setForeground(instrument.isMemorySizeConsistent() ? Colours.DARK_GREEN : Colours.ORANGE);
    }

}
