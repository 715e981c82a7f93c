package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentPermissionUpdateEvent;
import com.jalrivio.ruskin.common.events.logger.LoggerInterrogationFinishedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVScheduleControlWidget;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ConfigurationPage extends L2FormPage implements IResourcePage,
        IPropertyChangeListener
{
    private static final Logger LOG = Logger.getLogger(ConfigurationPage.class);

    private static final String MEMORY_USED_LABEL = Messages.ConfigurationPage_MEMORY_USED_LABEL;
    private static final String STORAGE_DISABLED_LABEL = Messages.ConfigurationPage_STORAGE_DISABLED_LABEL;
    private static final String DOWNLOAD_REMAINING_LABEL = Messages.ConfigurationPage_DOWNLOAD_REMAINING_LABEL;
    private static final String DOWNLOAD_ACCUMULATING_LABEL = Messages.ConfigurationPage_DOWNLOAD_ACCUMULATING_LABEL;
    private static final String CANCEL_DOWNLOAD_LABEL = Messages.ConfigurationPage_CANCEL_DOWNLOAD_LABEL;
    private static final String DOWNLOAD_LABEL = Messages.InstrumentDownloadPage_DOWNLOAD;

    private static final String DEPLOYMENT_ALLOWED_TOOLTIP = Messages.L2SetupTab_DEPLOYMENT_ALLOWED_TOOLTIP;
    private static final String DEPLOYMENT_DENIED_TOOLTIP = Messages.L2SetupTab_DEPLOYMENT_DENIED_TOOLTIP;

    private Combo storageCombo;
    private Combo realtimeLinkCombo;
    private Combo realtimeFormatCombo;
    private Combo gateCombo;
    private Control gatingWidget;
    private Combo samplingRegimeSelector;
    private Combo externalChemistryCombo;
    private Combo batteryChemistryCombo;
    private Button extendedBatteryEndcapButton;
    private Button freshBatteryCheckBox;
    private Button freshExternalSourceCheckBox;
    private Combo serialBuadCombo;
    private Combo serialModeCombo;
    private AuxiliarySerialWidget auxiliarySerialWidget;
    private BPRParameterWidget parosParameterWidget;
    private ValveControlWidget valveControlWidget;
    private UVScheduleControlWidget uvScheduleControlWidget;
    private Combo wifiCombo;
    private Combo voltageChannelCombo;
    private Text voltageChannelCurrentTextBox;
    private Spinner voltageChannelLatencySpinner;
    private Combo rangingChannelCombo;
    private Combo rangingGainCombo;
    private Button syncLocalButton;
    private Button syncUTCButton;
    private Label wifiWarning;
    private Button downloadButton;
    private Button revertSettingsButton;
    private Button retrieveStoredConfigurationButton;

    private Composite parent;
    private Composite buttonComposite;
    private Composite lastConfigButtonComposite;
    private Label clockLabel;
    private Canvas statusCanvas;
    private Canvas memoryCanvas;
    private Canvas endTimeCanvas;
    private String memoryText = "";
    private int memoryEstimate;
    private long memoryCapacity;
    private int samplesInMemory;
    private long memInUse;
    private long time;
    private InstrumentState state;

    private final ThresholdingSelectionListener thresholdingSelectionListener = new ThresholdingSelectionListener();

    /**
     * Clock sync runs off the UI thread, and afterwards the label is updated through asyncExec.
     */
    class UpdateTimeThread extends Thread
    {
        ClockSync syncType;

        UpdateTimeThread(ClockSync syncType)
        {
            this.syncType = syncType;
        }

        @Override
        public void run()
        {
            try
            {
                instrument.syncTime(syncType);
                checkServerTime();
                updateInstrumentTime();
                update();
            }
            catch (RBRInstrumentException e)
            {
                LOG.error(e.getMessage());
            }
        }

        private void updateInstrumentTime()
        {
            // The page may have been closed while the sync ran.
            Display.getDefault().asyncExec(() -> {
                if (!parent.isDisposed())
                {
                    clockLabel.setText(getTimeString());
                    clockLabel.setToolTipText(getTimeOffsetString());
                }
            });
        }
    }

    protected void synchronizeTime(ClockSync sync)
    {
        if (instrument != null)
        {
            // No sync is started unless the instrument's check approves moving the clock
            // backwards.
            if (instrument.askUserToMoveBackwardsInTime(sync))
            {
                new UpdateTimeThread(sync).start();
            }
        }
    }

    private void updateMemoryEstimateText()
            throws RBRFatalException, RBRErrorException, RBRWarningException
    {
        if (instrument.isDownloading())
        {
            double downloadProgress = instrument.getDownloadProgress();
            int timeRemaining = instrument.getDownloadTimeRemaining();
            // Over 24 hours remaining (86,400 s), the countdown is replaced by the accumulating
            // label.
            if (timeRemaining > 24 * 3600)
            {
                memoryText = DOWNLOAD_ACCUMULATING_LABEL;
            }
            else
            {
                // The remaining seconds are shown as hh:mm:ss, for example 3725 s becomes
                // "01:02:05".
                memoryText = DOWNLOAD_REMAINING_LABEL
                        + " "
                        + String.format(Locale.ENGLISH,
                                        "%02d:%02d:%02d",
                                        timeRemaining / 3600,
                                        (timeRemaining % 3600 / 60),
                                        timeRemaining % 60);
            }
            memoryEstimate = (int) downloadProgress;
        }
        else
        {
            if (instrument.getDataFormat().isNone())
            {
                samplesInMemory = 0;
                memoryText = STORAGE_DISABLED_LABEL;
                memoryEstimate = 0;
            }
            else
            {
                memInUse = instrument.getMemoryUsed();
                // Percent of capacity in use, for example 512 of 2048 units gives 25.0.
                double value = (memInUse * 100.0) / memoryCapacity;
                if (value == 0.0)
                {
                    memoryText = MEMORY_USED_LABEL + ": 0%";
                    memoryEstimate = 0;
                }
                else if (value < 1.0)
                {
                    memoryText = MEMORY_USED_LABEL + ": <1%";
                    memoryEstimate = 3;
                }
                else
                {
                    memoryText = String
                            .format(Locale.ENGLISH, "%s: %3.2f", MEMORY_USED_LABEL, value)
                            + "%";
                    memoryEstimate = (int) value;
                }
                samplesInMemory = instrument.getSamplesInMemory();
                // A negative sample count is clamped to 0.
                if (samplesInMemory < 0)
                {
                    samplesInMemory = 0;
                }
            }
        }
    }

    /**
     * Runs on the UI thread from update(). The storage format check comes before enabling widgets
     * so the storage combo reflects the reset format.
     */
    private void updateOptionsWidgetState()
    {
        boolean mobileDataStorageSupported = instrument
                .supportsMobileDataStorage();
        // If the current mode no longer allows mobile storage but it is still selected, the format
        // is forced back to RAWBIN00, the storage widgets are refilled and the user is warned.
        if (!mobileDataStorageSupported && instrument.isMobileDataStorageSelected())
        {
            instrument.setNewDataFormat(L2DataFormat.RAWBIN00);
            populateStorageWidgets();
            MessageDialog.openWarning(PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow()
                    .getShell(),
                                      "Resetting storage format",
                                      "Resetting the storage format to 'desktop' due to the scheduling mode and storge format selected not being compatible.");
        }

        if (instrument.supportsOptionWidgets())
        {
            storageCombo.setEnabled(enableWidget()
                    && mobileDataStorageSupported);
            realtimeLinkCombo.setEnabled(enableWidget());
            realtimeFormatCombo.setEnabled(enableWidget());
            serialBuadCombo.setEnabled(enableWidget());
            serialModeCombo.setEnabled(enableWidget());
            // The Wi-Fi combo is only created for some instruments. It stays disabled while the
            // current link is Wi-Fi.
            if (wifiCombo != null)
            {
                wifiCombo.setEnabled(instrument.hasWifi()
                        && !instrument.getLink().equals(Link.WIFI)
                        && enableWidget());
            }
        }
    }

    private void updateValveWidgetsState()
    {
        if (valveControlWidget == null)
        {
            return;
        }

        valveControlWidget.setEnabled(enableWidget());

        // The valve position and countdown are polled from the instrument only while it is
        // enabled, scheduled, and not in a manual move. Otherwise the widget keeps the last values
        // held in the valve parameters.
        if (state.isEnabled()
                && instrument.getValveParameters().isScheduled()
                && !instrument.getValveParameters().isManualMoveInProgress())
        {
            instrument.updateValvePosition();
            instrument.updateValveTimeToEpisode();
            valveControlWidget.setStatus(instrument.getValveParameters()
                    .getStatus());
            valveControlWidget.setCurrentPosition(instrument.getValveParameters()
                    .getPosition());
        }

        // Outside the enabled state the unknown countdown flag is cleared before it is pushed to
        // the widget.
        if (!state.isEnabled())
        {
            instrument.getValveParameters().setIsInUnknownCountdownState(false);
        }
        valveControlWidget.setTimeToEpisode(instrument.getValveParameters()
                .getTimeUntilNextMovement());
        valveControlWidget.setIsInUnknownCountdownState(instrument.getValveParameters()
                .isInUnknownCountdownState());
    }

    private void updateUVScheduleWidgetsState()
    {
        if (uvScheduleControlWidget == null)
        {
            return;
        }

        // UV schedule editing is blocked while FE modules are being interrogated.
        uvScheduleControlWidget.setEnabled(enableWidget()
                && !instrument.getFactoryModel()
                        .isInterrogatingFEModules());
        instrument.updateUVAntifoulingStatus();
        uvScheduleControlWidget.update();
    }

    private void updateVoltageChannelWidgetState()
    {
        if (!instrument.hasVoltageChannels())
        {
            return;
        }

        voltageChannelCombo.setEnabled(instrument.hasVoltageChannels()
                && enableWidget());
        // The current and latency fields follow the combo's enabled state, so the combo must be
        // set first.
        voltageChannelCurrentTextBox.setEnabled(voltageChannelCombo.isEnabled());
        voltageChannelLatencySpinner.setEnabled(voltageChannelCombo.isEnabled());
    }

    private void updateRangingChannelWidgetState()
    {
        if (!instrument.hasRangingChannels())
        {
            return;
        }

        rangingChannelCombo.setEnabled(instrument.hasRangingChannels()
                && enableWidget());
        rangingGainCombo.setEnabled(rangingChannelCombo.isEnabled());
    }

    private void updateTimeSyncWidgetState()
    {
        syncLocalButton.setEnabled(enableWidget());
        syncUTCButton.setEnabled(enableWidget());
    }

    private void updateExternalPowerWidgetState()
    {
        if (!instrument.hasExternalPower())
        {
            return;
        }

        externalChemistryCombo.setEnabled(enableWidget());
        freshExternalSourceCheckBox.setEnabled(enableWidget()
                && instrument.isUsedExternalSource());

        extendedBatteryEndcapButton.setEnabled(enableWidget()
                && instrument.supportsPoweredEndCap());
    }

    private void updateInternalPowerWidgetState()
    {
        if (!instrument.hasInternalPower())
        {
            return;
        }

        freshBatteryCheckBox.setEnabled(enableWidget()
                && instrument.isUsedInternalSource());
        // Battery chemistry is only selectable when there is more than one choice.
        batteryChemistryCombo.setEnabled(enableWidget()
                && batteryChemistryCombo.getItemCount() > 1);
    }

    private void updateGatingWidgetState()
    {
        if (!instrument.supportsGating())
        {
            return;
        }

        // The gate type is fixed while sampling regimes are enabled.
        gateCombo.setEnabled(enableWidget() && !instrument.isRegimesEnabled());
        // gatingWidget can still point at a widget disposed by createGatingControls when
        // thresholding is off, so the disposed check is required.
        if ((gatingWidget != null) && (!gatingWidget.isDisposed()))
        {
            gatingWidget.setEnabled(enableWidget());
        }
    }

    private void updateAuxiliarySerialWidgetState()
    {
        if ((auxiliarySerialWidget == null) || (auxiliarySerialWidget.isDisposed()))
        {
            return;
        }
        else
        {
            auxiliarySerialWidget.setEnabled(enableWidget()
                    && instrument.isSerialStreamingEnabled()
                    && instrument.getSerialAuxiliarySettings()
                            .hasAuxilaryCommand());
        }
    }

    private void updateParosParameterWidgetState()
    {
        if ((parosParameterWidget == null) || (parosParameterWidget.isDisposed()))
        {
            return;
        }
        else
        {
            parosParameterWidget.setEnabled(enableWidget());
        }
    }

    /**
     * The button is relabelled, packed and laid out only when its text must change, so repeated
     * refreshes do not re-layout.
     */
    private void updateDownloadWidgetsState()
    {
        boolean requiresRefresh = false;
        if (instrument.isDownloading()
                && !downloadButton.getText().equals(CANCEL_DOWNLOAD_LABEL))
        {
            downloadButton.setText(CANCEL_DOWNLOAD_LABEL);
            requiresRefresh = true;
        }
        else if (!instrument.isDownloading()
                && !downloadButton.getText().equals(DOWNLOAD_LABEL))
        {
            downloadButton.setText(DOWNLOAD_LABEL);
            requiresRefresh = true;
        }

        if (requiresRefresh)
        {
            downloadButton.pack(true);
            buttonComposite.layout();
        }
    }

    private void updateLastDeploymentWidgetState()
    {
        Deployment deployment = instrument.getDeployment();
        retrieveStoredConfigurationButton.setEnabled((deployment != null) && enableWidget());
        String tooltip = (deployment != null) ? DEPLOYMENT_ALLOWED_TOOLTIP
                : DEPLOYMENT_DENIED_TOOLTIP;

        // The tooltip starts out null, and it is only reset when it differs from the wanted text.
        if (retrieveStoredConfigurationButton.getToolTipText() == null
                || !retrieveStoredConfigurationButton.getToolTipText()
                        .equals(tooltip))
        {
            retrieveStoredConfigurationButton.setToolTipText(tooltip);
            lastConfigButtonComposite.setToolTipText(tooltip);
        }
    }

    /**
     * Instrument values are read on the calling thread with notifications suppressed. Widgets are
     * then updated later on the UI thread, which skips the work if the page has been disposed.
     */
    @Override
    protected void update()
    {
        // Suppression is lifted below only if the instrument exists and is not shutting down.
        instrument.suppressNotifications(true);
        try
        {
            memoryCapacity = instrument.getMemoryCapacity();
            time = instrument.getTime();
            state = instrument.getInstrumentState();
            updateMemoryEstimateText();
            updateLoggingStartDateTime();
            updateLoggingEndDateTime();

            Display.getDefault().asyncExec(() -> {
                if (parent != null && !parent.isDisposed())
                {
                    clockLabel.setText(getTimeString());
                    clockLabel.setToolTipText(getTimeOffsetString());
                    statusCanvas.redraw();
                    memoryCanvas.redraw();
                    endTimeCanvas.redraw();

                    updateEnableButton();

                    updateOptionsWidgetState();

                    // Regime selection needs more than one option and is locked while UV
                    // antifouling is scheduled with the current power options.
                    samplingRegimeSelector
                            .setEnabled(enableWidget()
                                    && (samplingRegimeSelector.getItemCount() > 1)
                                    && !instrument.isUVAntifoulingScheduledWithCurrentPowerOptions());
                    updateGatingWidgetState();
                    updateAuxiliarySerialWidgetState();
                    updateParosParameterWidgetState();

                    updateInternalPowerWidgetState();
                    updateExternalPowerWidgetState();

                    updateTimeSyncWidgetState();

                    updateVoltageChannelWidgetState();
                    updateRangingChannelWidgetState();

                    updateLastDeploymentWidgetState();
                    updateDownloadWidgetsState();
                    updateValveWidgetsState();
                    updateUVScheduleWidgetsState();
                    updateFactoryWidgetState();

                    revertSettingsButton.setEnabled(enableWidget()
                            && instrument.isDirty());
                    downloadButton.setEnabled(canEnableDownloadButton());
                }
            });
        }
        catch (RBRInstrumentException e)
        {
            LOG.error(e.getMessage());
        }
        // This also runs when the reads above threw, so notifications are not left suppressed.
        if (instrument != null)
        {
            if (!instrument.isShuttingDown())
            {
                instrument.suppressNotifications(false);
                updateResourceEstimates();
                updatePowerValues();
            }
        }
    }

    /**
     * Channel options for thresholding leave out derived, Rinko oxygen saturation and FREQ
     * channels.
     */
    private String[] getThresholdingChannelOptions()
    {
        List<String> list = new ArrayList<>();
        for (L2RuskinChannel channel : instrument.getChannels())
        {
            if (!channel.isDerived() && !channel.isRinkoOxygenSaturationChannel()
                    && !channel.isFREQChannel())
            {
                list.add(getChannelAsThresholdingOption(channel));
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Each entry is the channel index as a string, for non-derived channels with a Paros BPR
     * sensor.
     */
    private String[] getBPRChannelOptions()
    {
        List<String> list = new ArrayList<>();
        for (L2RuskinChannel channel : instrument.getChannels())
        {
            if (!channel.isDerived() && (channel.getSensor() != null)
                    && channel.getSensor() instanceof L2BPRParosSensor)
            {
                list.add(Integer.toString(channel.getIndex()));
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Produces "index. name (units)", the same form used to match the selected channel in the
     * widget.
     */
    private String getChannelAsThresholdingOption(L2RuskinChannel channel)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(channel.getIndex()).append(". ");
        sb.append(channel.getName());
        sb.append(" (").append(channel.getUnits()).append(")");
        return sb.toString();
    }

    /**
     * The thresholding channel index is 1-based. A value below 1 is set to 1 and stored back
     * before the list lookup at index - 1.
     */
    private String getThresholdingChannelAsOption()
    {
        int index = instrument.getThresholdingInformation().getChannelIndex();
        if (index < 1)
        {
            index = 1;
            instrument.getThresholdingInformation().setChannelIndex(1);
        }
        return getChannelAsThresholdingOption((L2RuskinChannel) instrument.getChannelList()
                .get(index - 1));
    }

    private void createThresholdingWidget(Composite parent)
    {
        ThresholdingWidget widget = new ThresholdingWidget(parent, SWT.NONE);
        widget.setChannelItems(getThresholdingChannelOptions());
        widget.setChannel(getThresholdingChannelAsOption());
        widget.setCondition(instrument.getThresholdingInformation()
                .getThresholdingCondition());
        widget.setConditionValue(instrument.getThresholdingInformation()
                .getValue());
        widget.setInterval(L2ThresholdingInformation.ThresholdingCheckInterval
                .get(instrument.getThresholdingInformation().getInterval()));
        gatingWidget = widget;
        widget.addParameterChangeListener(thresholdingSelectionListener);
    }

    /**
     * Any previous gating widget is disposed first. A new one is only created when thresholding is
     * enabled, and the parent is re-laid out either way.
     */
    private void createGatingControls(Composite parent)
    {
        if (gatingWidget != null)
        {
            gatingWidget.dispose();
        }
        if (instrument.isThresholdingEnabled())
        {
            createThresholdingWidget(parent);
        }

        parent.pack(true);
        parent.getParent().requestLayout();
    }

    /**
     * Only in developer or factory runs, the workstation clock is compared with the PCAL server's
     * clock. Any request or parse failure is logged and the check is skipped.
     */
    private void checkServerTime()
    {
        if (RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory())
        {
            long pcalServerTime = 0;
            // The workstation time is taken before the request, so the request's round trip adds
            // to the delta.
            long workstation = System.currentTimeMillis();
            String response = null;

            try
            {
                response = RestClient.get("http://pcal.calibration.example/api/now");
            }
            catch (IOException | RestClientException e)
            {
                LOG.error("Failed to get PCAL Time response");
                return;
            }

            try
            {
                pcalServerTime = Long.parseLong(response);
            }
            catch (NumberFormatException e)
            {
                LOG.error("Failed to parse PCAL Time response");
                return;
            }

            ZoneOffset offset = OffsetDateTime.now().getOffset();
            // The server value is taken as local wall-clock millis, so the local UTC offset is
            // removed before comparing. For example, at +02:00, 7,200,000 ms are subtracted.
            long delta = pcalServerTime - (offset.getTotalSeconds() * 1000) - workstation;

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // The server time is formatted with UTC so its wall-clock value is printed unchanged.
            String message = String.format("Server timecheck: %n%n Workstation: %s %n PCAL Server: %s %n%n Server is ahead of Workstation by %d ms",
                                           LocalDateTime.ofEpochSecond(workstation / 1000, 0, offset)
                                                   .format(formatter),
                                           LocalDateTime.ofEpochSecond(pcalServerTime / 1000, 0, ZoneOffset.UTC)
                                                   .format(formatter),
                                           delta);
            // Newlines are removed so the log entry stays on one line.
            LOG.info(message.replaceAll("\n", ""));
            // A dialog is shown only when the clocks differ by more than one second either way.
            if (Math.abs(delta) > 1000)
            {
                Display.getDefault().asyncExec(() -> {
                    MessageDialog.openWarning(Display.getDefault()
                            .getActiveShell(),
                                              "PCAL Server Time Check",
                                              message);
                });
            }
        }
    }

    @Subscribe
    public void handleFEInterrogationComplete(LoggerInterrogationFinishedEvent event)
    {
        // Events arrive for every instrument, so only the one with this page's serial ID is
        // handled.
        if (event.getInstrument().getSerialID().equals(instrument.getSerialID()))
        {
            if (instrument.isUVAntifoulingModuleAvailable())
            {
                instrument.updateUVPwmFromFeModule();
                uvScheduleControlWidget.initialize();
            }
        }
    }

    @Subscribe
    public void handleWifiPermissionChange(InstrumentPermissionUpdateEvent event)
    {
        if (event.isInstrument(instrument.getSerialID()))
        {
            if (event.getCommand().equals(L2DKey.WIFI))
            {
                // The warning is visible only while Wi-Fi permission is denied.
                wifiWarning.setVisible(!event.getPermission());
                wifiWarning.requestLayout();
            }
        }
    }
}
