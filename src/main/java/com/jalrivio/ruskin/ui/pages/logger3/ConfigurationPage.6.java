package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.AppendDownloadDialog;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVScheduleControlWidget;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Configuration page for an instrument. It covers status, storage, Wi-Fi, real-time, gating,
 * ranging, voltage and UV options, and download.
 */
public class ConfigurationPage extends L2FormPage implements IResourcePage, IPropertyChangeListener {

    /** The log */
    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);

    private static final String MOBILE_STORAGE_OPTION_LABEL = Messages.ConfigurationPage_MOBILE_STORAGE_OPTION_LABEL;
    private static final String NO_GATING_BUTTON_LABEL = Messages.L2GatingConfigurationTabePage_NO_GATING_BUTTON_LABEL;
    private static final String NORMAL_STORAGE_OPTION_LABEL = Messages.ConfigurationPage_NORMAL_STORAGE_OPTION_LABEL;
    private static final String SENSOR_PARAMETER_CHANNEL_LABEL = Messages.ConfigurationPage_VOLTAGE_CHANNEL_LABEL;
    private static final String SENSOR_PARAMETER_CURRENT_DRAW_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_CURRENT_DRAW_LABEL;
    private static final String SENSOR_PARAMETER_GROUP_LABEL = Messages.ConfigurationPage_VOLTAGE_PARAMETER_GROUP_LABEL;
    private static final String SENSOR_PARAMETER_LATENCY_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_LATENCY_LABEL;
    private static final String SERIAL_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL;
    private static final String STATUS_LABEL = Messages.ConfigurationPage_STATUS_LABEL;
    private static final String STORAGE_OPTION_LABEL = Messages.ConfigurationPage_STORAGE_OPTION_LABEL;
    private static final String USB_REALTIME_OPTION_LABEL = Messages.ConfigurationPage_USB_REALTIME_OPTION_LABEL;
    private static final String WIFI_OPTION_LABEL = Messages.ConfigurationPage_WIFI_OPTION_LABEL;
    private static final String INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI = Messages.ConfigurationPage_INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI;
    private static final String UV_FOULING_CONTROL_GROUP_LABEL = Messages.ConfigurationPage_UV_FOULING_CONTROL_GROUP_LABEL;

    private Button enableInstrumentButton;
    private Button pauseResumeButton;
    private long memInUse;
    private Composite parent;
    private Combo rangingGainCombo;
    private Combo realtimeFormatCombo;
    private Combo realtimeLinkCombo;
    private final SelectionAdapter realtimeOptionListener = new RealtimeOptionListener();
    private UVScheduleControlWidget uvScheduleControlWidget;

    private boolean settingUpDownload = false;

    private InstrumentState state;

    private Canvas statusCanvas;
    private Combo storageCombo;

    private Label userFeedback;
    private Combo voltageChannelCombo;
    private Text voltageChannelCurrentTextBox;
    private Spinner voltageChannelLatencySpinner;
    private Combo wifiCombo;
    private Label wifiWarning;

    private class WIFIComboListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            // Each selection is written straight to the instrument.
            instrument.enableWifi(com.jalrivio.ruskin.data.logger2.commandset.State.isEnabled(wifiCombo.getText()));
        }
    }

    private class StorageComboListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Matching is by label text. Any other text leaves the data format unchanged.
            if (storageCombo.getText().equals(NORMAL_STORAGE_OPTION_LABEL)) {
                instrument.setNewDataFormat(L2DataFormat.RAWBIN00);
            } else if (storageCombo.getText().equals(MOBILE_STORAGE_OPTION_LABEL)) {
                instrument.setNewDataFormat(L2DataFormat.CALBIN00);
            }
        }
    }

    class StatusPaintListener implements PaintListener {
        @Override
        public void paintControl(PaintEvent e) {
            // A Color holds a native resource, so it is made per paint and disposed right after
            // drawing.
            Color fillColor = new Color(e.gc.getDevice(), state.getColorIndicator());
            drawStatusBar(e, state.getMessage(), fillColor);
            fillColor.dispose();
        }

        private void drawStatusBar(PaintEvent e, String status, Color colour) {
            Canvas canvas = (Canvas) e.widget;
            // The size is reduced by one so the rounded outline stays inside the canvas bounds.
            int maxX = canvas.getSize().x - 1;
            int maxY = canvas.getSize().y - 1;
            e.gc.setForeground(Colours.BLACK);
            e.gc.setLineWidth(1);
            e.gc.setBackground(colour);
            e.gc.fillRoundRectangle(0, 0, maxX, maxY, 10, 10);
            e.gc.setForeground(Colours.BLACK);
            e.gc.drawString(status, 5, stringVerticalOffset, true);
        }
    }

    private void createStatusDetails(Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", STATUS_LABEL)).build(); //$NON-NLS-1$
        statusCanvas = new Canvas(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);

        // Height is 2.5 times the font height, for example 10 gives 25. Both platforms get the
        // same hint; only Windows also gets the white background.
        int fontHeight = (int) (parent.getFont().getFontData()[0].getHeight() * 2.5);
        if (isWindows()) {
            setBackground(parent, Colours.WHITE);
            gd.heightHint = fontHeight;
        } else {
            gd.heightHint = fontHeight;
        }

        statusCanvas.setLayoutData(gd);
        statusCanvas.addPaintListener(new StatusPaintListener());
    }

    private void createStorageGroup(Composite parent) {
        LabelBuilder.getBuilder(parent).withText(String.format("%s:", STORAGE_OPTION_LABEL)).build(); //$NON-NLS-1$
        storageCombo = ComboBuilder.getBuilder(parent)
                                   .withStyle(SWT.SINGLE|SWT.READ_ONLY)
                                   .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, false))
                                   .withItems(NORMAL_STORAGE_OPTION_LABEL, MOBILE_STORAGE_OPTION_LABEL)
                                   .withSelectionIndex((instrument.getNewDataFormat().equals(L2DataFormat.CALBIN00)) ? 1 : 0)
                                   .withSelectionListener(new StorageComboListener())
                                   .build();
    }

    private void createWIFIGroup(Composite parent) {

        // When Wi-Fi is not possible nothing is built, and wifiCombo and wifiWarning stay null.
        if (!(instrument.isWifiPossible())) {
            return;
        }

        LabelBuilder.getBuilder(parent).withText(String.format("%s:", WIFI_OPTION_LABEL)).build(); //$NON-NLS-1$
        Composite wifiComposite = CompositeBuilder.getBuilder(parent)
                                                  .withGL(new GridLayout(2, false))
                                                  .withMarginWidth(0)
                                                  .withGD(new GridData(SWT.LEFT, SWT.CENTER, false, true))
                                                  .build();

        wifiCombo = ComboBuilder.getBuilder(wifiComposite)
                                .withStyle(SWT.SINGLE | SWT.READ_ONLY)
                                .withItems("on", "off")
                                .withSelectionListener(new WIFIComboListener())
                                .build();

        // Shows "off" when the instrument has no Wi-Fi, even if its enabled flag is set. The
        // "on"/"off" items must be the text State works with.
        wifiCombo.select(wifiCombo.indexOf(com.jalrivio.ruskin.data.logger2.commandset.State.getState(instrument.hasWifi() && instrument.isWifiEnabled())));

        wifiWarning = LabelBuilder.getBuilder(wifiComposite).build();
        // isWifiPossible is already true here, so this depends only on hasWifi.
        if (!instrument.hasWifi() && instrument.isWifiPossible()) {
            wifiWarning.setImage(Activator.getDefault().getImageRegistry().get("icons/status/info.png"));
            wifiWarning.setToolTipText(INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI);
            wifiWarning.setVisible(true);
        }
    }

    private void createUpdateMessageSection(Composite parent) {
        userFeedback = LabelBuilder.getBuilder(parent)
                                   .withStyle(SWT.WRAP)
                                   .withBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE))
                                   .withGD(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1))
                                   .build();
    }

    private void createUVScheduleSection(Composite parent) {
        // Without the UV module nothing is built and uvScheduleControlWidget stays null.
        if (!instrument.isUVAntifoulingModuleAvailable()) {
            return;
        }

        Group g = GroupBuilder.getBuilder(parent)
                              .withText(UV_FOULING_CONTROL_GROUP_LABEL)
                              .withGD(new GridData(SWT.FILL, SWT.FILL, instrument.hasRangingChannels(), true))
                              .withGL(new GridLayout(1, false))
                              .build();
        uvScheduleControlWidget = new UVScheduleControlWidget(g, SWT.NONE, instrument.getUVAntifoulingParameters());

        populateUVScheduleControlDetails();
    }

    private void createVoltageChannelGroup(Composite parent) {

        // Without voltage channels nothing is built and the voltage widgets stay null.
        if (!instrument.hasVoltageChannels()) {
            return;
        }

        Group voltageGroup = GroupBuilder.getBuilder(parent)
                                         .withText(SENSOR_PARAMETER_GROUP_LABEL)
                                         .withGD(new GridData(SWT.FILL, SWT.FILL, instrument.hasRangingChannels(), true))
                                         .withGL(new GridLayout(2, false))
                                         .build();

        LabelBuilder.getBuilder(voltageGroup)
                    .withText(String.format("%s:", SENSOR_PARAMETER_CHANNEL_LABEL)) //$NON-NLS-1$
                    .build();

        voltageChannelCombo = ComboBuilder.getBuilder(voltageGroup)
                                          .withStyle(SWT.SINGLE | SWT.READ_ONLY)
                                          .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                                          .build();

        LabelBuilder.getBuilder(voltageGroup)
                    .withText(String.format("%s:", SENSOR_PARAMETER_LATENCY_LABEL)) //$NON-NLS-1$
                    .build();

        // Latency ranges from 0 to 60000 in steps of 10 and starts at 0.
        voltageChannelLatencySpinner = SpinnerBuilder.getBuilder(voltageGroup)
                                                     .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                                                     .withSelection(0)
                                                     .withIncrement(10)
                                                     .withMinimum(0)
                                                     .withMaximum(60000)
                                                     .build();

        LabelBuilder.getBuilder(voltageGroup)
                    .withText(String.format("%s:", SENSOR_PARAMETER_CURRENT_DRAW_LABEL)) //$NON-NLS-1$
                    .build();

        voltageChannelCurrentTextBox = TextBuilder.getBuilder(voltageGroup)
                                                  .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                                                  .build();
    }

    private void downloadSelected() {
        // The flag is set and the buttons disabled before any dialog opens, so the page stays
        // locked while the user picks a file. The flag is cleared only once startDownload has been
        // called.
        settingUpDownload = true;
        enableInstrumentButton.setEnabled(false);
        if (pauseResumeButton != null) {
            pauseResumeButton.setEnabled(false);
        }

        updateDownloadWidgetsState();
        parent.layout(true);

        LOG.info("Starting instrument download");
        DownloadProperties properties = new DownloadProperties();
        properties.setSupportsVariableBaudRates(true);
        properties.setIncrementalFile(FileUtilities.getAppendToFile(instrument.getSerialID(), instrument.getDatasetThumbprint()));
        properties.setDatasets(instrument.getDeployments().stream().map(d -> new Dataset(d)).collect(Collectors.toList()));
        try {
            boolean downloadToNewFile = true;
            int returnCode = -1;

            if (properties.isIncremental()) {
                // Ask user to append datasets or Start a new file.

                returnCode = new AppendDownloadDialog(properties.getAppendToFile().getFile()).open();
                // Only result 2 means a new file. Then the incremental file is cleared so the
                // download does not append.
                downloadToNewFile = (returnCode == 2) ? true : false;
                if (downloadToNewFile) {
                    properties.setIncrementalFile(null);
                }
            }
            if (downloadToNewFile) {
                String fullfilename = FileUtilities.saveAsDialog(RBRFileTypeID.RSK,
                                                                 FilenameUtils.getSuggestedFilename(instrument.getSerialID()),
                                                                 RBRPreferences.getDataStoreDirectory());
                // A null path means the save dialog was cancelled, so the download set-up is
                // undone.
                if (fullfilename == null) {
                    cancelDownload();
                    return;
                }

                properties.setFilePath(fullfilename);
                // Remember the base path and file_name
                String dir = fullfilename.substring(0, fullfilename.lastIndexOf(System.getProperty("file.separator")));
                RBRPreferences.setDataStoreDirectory(dir);
                properties.setFileName(fullfilename.replace((dir + System.getProperty("file.separator")), ""));
            }

            // A result of 1 skips starting the download. The no-dialog case (-1) and any other
            // result go ahead, either into the new file or appended to the existing one.
            if (returnCode != 1) {
                properties.setLoggerStatus(instrument.getInstrumentState().getLoggerString());
                properties.setTimeOfDownload(instrument.getTime());
                // Drift is logger time minus computer time, so a logger 1000 ms ahead gives +1000.
                properties.setLoggerTimeDrift(properties.getTimeOfDownload() - System.currentTimeMillis());
                // This replaces the per-deployment dataset list set before the dialogs with a
                // single dataset named after the file.
                properties.setDatasets(List.of(new Dataset(properties.getFileName())));

                instrument.startDownload(properties);
                settingUpDownload = false;
            }

        } catch (RBRInstrumentException e) {
            LOG.error(e.getMessage());
        }
    }

    private boolean canEnableDownloadButton() {
        // Download is offered only when there is data in memory and the instrument is neither
        // erasing nor writing parameters.
        if ((!state.isErasing()) && (!instrument.isWritingParameters()  &&  memInUse > 0)) {
            return true;
        }
        return false;
    }

    private boolean enableWidget() {
        return instrument.isInstrumentIdle();
    }

    private long getEstimatedSamples() {
        return instrument.getEstimatedSamples();
    }

    private int getStartTimeStyle() {
        return (RuntimeOptions.hasFactoryRole()) ? SWT.MEDIUM : SWT.SHORT;
    }

    private long getTime() {
        return instrument.getTimeOrCurrent();
    }

    private String getTimeString() {
        return TimeUtils.formatInstantForRskOverview(getTime(), instrument.getOffsetFromUtc());
    }

    private String getTimeOffsetString() {
        long offset = getTime() - System.currentTimeMillis();

        // Only an exact match counts, so a 1 ms difference reads as "lags ... by 1ms".
        if (offset == 0) {
            return "Logger time matches computer time";
        }

        String timeString = ConfigurationPage.offsetMillisToPrettyString(offset);
        if (offset < 0) {
            return "Logger time lags computer time by " + timeString;
        }
        return "Logger time leads computer time by " + timeString;
    }

    private boolean isFirmwareUpdateRecommended() {
        return FirmwareService.isUpdateRecommended(instrument.getSerialID(),
                                            instrument.getFirmwareType().getTypeInteger(),
                                            instrument.getPCBVersion(),
                                            instrument.getFirmwareVersion());
    }

    /**
     * Formats the magnitude of a millisecond offset, largest unit first, skipping units that are
     * zero. For example, 90061005 gives "1d 1h 1m 1.005s" and 250 gives "250ms". The sign is
     * dropped; callers add "lags" or "leads". A zero offset gives an empty string, so callers
     * handle zero themselves.
     */
    private static String offsetMillisToPrettyString(long offset) {
        StringBuilder sb = new StringBuilder();

        Duration duration = Duration.ofMillis(Math.abs(offset));

        long days = duration.toDays();
        if (days > 0) {
            sb.append(days).append("d ");
            duration = duration.minusDays(days);
        }

        long hours = duration.toHours();
        if (hours > 0) {
            sb.append(hours).append("h ");
            duration = duration.minusHours(hours);
        }

        long minutes = duration.toMinutes();
        if (minutes > 0) {
            sb.append(minutes).append("m ");
            duration = duration.minusMinutes(minutes);
        }

        // Seconds and milliseconds share one "s" suffix. Milliseconds get their own "ms" suffix
        // only when there are no whole seconds left.
        long seconds = duration.getSeconds();
        if (seconds > 0) {
            sb.append(seconds);
            duration = duration.minusSeconds(seconds);

            long millis = duration.toMillis();
            if (millis > 0) {
                // Zero-padded so that e.g. 5 ms reads as ".005"
                sb.append(String.format(".%03d", millis));
            }

            sb.append("s");
        } else {
            long millis = duration.toMillis();
            if (millis > 0) {
                sb.append(millis).append("ms");
            }
        }

        return sb.toString();
    }

    private void poplulateRealtimeWidgets() {

        // Detached so that reflecting the instrument's state is not sent back as a new user
        // choice.
        realtimeLinkCombo.removeSelectionListener(realtimeOptionListener);
        
        // Serial streaming takes precedence over USB. If neither is enabled, the no-gating entry
        // is shown.
        if (instrument.isSerialStreamingEnabled()) {
            realtimeLinkCombo.select(realtimeLinkCombo.indexOf(SERIAL_REALTIME_OPTION_LABEL));
        } else if (instrument.isUSBStreamingEnabled()) {
            realtimeLinkCombo.select(realtimeLinkCombo.indexOf(USB_REALTIME_OPTION_LABEL));
        } else {
            realtimeLinkCombo.select(realtimeLinkCombo.indexOf(NO_GATING_BUTTON_LABEL));
        }
        
        realtimeLinkCombo.addSelectionListener(realtimeOptionListener);

        realtimeFormatCombo.select(realtimeFormatCombo.indexOf(instrument.getOutputFormat().getDisplayName()));

        // An output format missing from the combo is replaced by the first entry and written back
        // to the instrument. If that write fails it is only logged, and the combo still shows the
        // first entry.
        if (realtimeFormatCombo.getSelectionIndex() < 0) {
            // The instrument's output format is not one of the combo's entries; fall back to the first one.
            realtimeFormatCombo.select(0);
            L2OutputFormat format = L2OutputFormat.stringToL2OuputFormat(realtimeFormatCombo.getText());

            try {
                instrument.setOutputFormat(format);
            } catch (RBRErrorException e1) {
                LOG.error(e1.getMessage());
            }
        }
    }

    private void populateGainCombo() {
        // The listener is detached while the list is rebuilt, so the clearing and default
        // selection are not treated as a user choice.
        rangingGainCombo.removeSelectionListener(rangingGainSelectionListener);
        rangingGainCombo.removeAll();

        // Needs a valid ranging channel selection. An index of -1 would fail on the array lookup.
        L2RuskinChannel channel = instrument.getRangingChannels()[rangingChannelCombo.getSelectionIndex()];

        // For this channel, all of its available gains are added to the combo

        rangingGainCombo.add(L2RangingInformation.RangingMode.AUTOMATIC.getName());
        rangingGainCombo.select(0);

        // Entry 0 is Automatic, so gain k sits at index k + 1. The combo stays on Automatic when
        // ranging is automatic or when no gain exactly equals the current float gain.
        for (float gain : channel.getRangingAvailableGains()) {
            String entry;

            if (channel.isGenericTurnerFluorometer()) {
                // Generic Turner fluorometers show the gain itself, for example 10.0 as "10x".
                entry = (int) gain + "x";
            } else {
                // The range is truncated to an int. For example, a unity range of 100 with gain 3
                // shows "33" plus the units.
                int range = (int) (channel.getMaximumRangeAtUnityGain() / gain);
                entry = range + channel.getUnits();
            }

            rangingGainCombo.add(entry);

            if (gain == channel.getRangingGain() && !channel.isRangingAutomatic()) {
                rangingGainCombo.select(rangingGainCombo.getItemCount() - 1);
            }
        }

        rangingGainCombo.addSelectionListener(rangingGainSelectionListener);

    }

    private void updateGateWidgetSelection() {

        if (!instrument.supportsGating()) {
            return;
        }

        String oldSetting = gateCombo.getText();

        gateCombo.removeSelectionListener(gatingOptionListener);  // Keep these selection changes from reaching the instrument
        gateCombo.setToolTipText(null);

        // Precedence is wet switch, then twist activation, then thresholding, else entry 0. The
        // tooltip was cleared above, so only the wet switch selection carries one.
        if (instrument.isWetSwitchEnabled()) {
            gateCombo.select(gateCombo.indexOf(WET_SWITCH_BUTTON_LABEL));
            gateCombo.setToolTipText(WET_SWITCH_TOOLTIP);
        } else if (instrument.isTwistActivationEnabled()) {
            gateCombo.select(gateCombo.indexOf(TWIST_ACTIVATION_BUTTON_LABEL));
        } else if (instrument.isThresholdingEnabled()) {
            gateCombo.select(gateCombo.indexOf(THRESHOLDING_BUTTON_LABEL));
        } else {
            gateCombo.select(0);
        }

        // Gating controls are rebuilt only when the shown option actually changed.
        if (!oldSetting.equals(gateCombo.getText())) {
            createGatingControls(gatingComposite);
        }

        gateCombo.addSelectionListener(gatingOptionListener);

    }

}
