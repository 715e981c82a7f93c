/*
 * Builds an SWT calibration tab for an instrument model. One card holds three columns: the channel
 * list, the calibration table for the selected channel and that channel's sensor properties. Below
 * them sit a certificate download control, store/revert/quote buttons and a warning label, and
 * Gen4 models also get a parameters card. All refreshing goes through update(), which the
 * constructor calls once. The single UpdateListener that calls it is handed to the channel table,
 * the calibration composite and the store/revert listeners. Gen4 models also have a per-channel
 * sensor calibration session, which decides the title's colour and date.
 */
package com.jalrivio.ruskin.ui.gen4.calibration;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.widget.preferences.WidgetPreferences;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.calibration.listener.RequestCalibrationCertListener;
import com.jalrivio.ruskin.ui.instrument.calibration.listener.RequestCalibrationQuoteListener;
import com.jalrivio.ruskin.ui.instrument.calibration.listener.RevertCalibrationListener;
import com.jalrivio.ruskin.ui.instrument.calibration.listener.StoreCalibrationListener;
import com.jalrivio.ruskin.ui.instrument.information.Gen4ParametersComposite;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.jfree.data.general.Series;

/**
 *
 * A page which shows the sensors and enabled/disabled states in conjunction with
 * the calibration tables.
 *
 */
public class ChannelCalibrationTab {

    /** The channel list table */
    protected ChannelTableComposite channelTableComposite;

    /** The calibration table */
    protected CalibrationTableComposite calibrationComposite;

    /**
     * Created only when the instrument is a Gen4ClientModel, so it stays null otherwise and
     * updateParameters checks for that before use.
     */
    private Gen4ParametersComposite parametersComposite;

    /**
     * Titled with the calibration date by updateCoefficientTitle; its foreground is orange for
     * changed or expired calibrations and black otherwise.
     */
    protected Group calibrationGroup;
    /**
     * Created disabled; enableButtons turns it on and off, and DisableButtonsListener turns it off
     * when clicked.
     */
    private Button storeCalibrationButton;
    private Button revertCalibrationButton;
    /**
     * Instrument-wide warning in the button bar, cleared and refilled by updateWarningMessage on
     * every update.
     */
    private Label warningLabel;

    /**
     * Warning shown above the calibration table for the selected channel,
     * e.g. when its smart sensor was not detected
     */
    private Label sensorWarningLabel;

    /** the model */
    protected final ClientL2Model instrument;

    /** the data update listener */
    protected final InstrumentUpdateListener updateListener = new UpdateListener();

    /**
     * Rebuilt on every update by disposing it and creating it again for the selected channel.
     */
    private SensorParametersComposite sensorParametersComposite;

    /**
     * Checks the current state of the instrument for channels that have incorrect SensorInfo
     */
    private void checkSensorsForErrorState() {
        // Only the first channel missing a serial id produces a warning, formatted with its series
        // key; when none match nothing is set, which is why updateWarningMessage clears the label
        // beforehand.
        instrument.getChannelList().stream()
                .filter(L2RuskinChannel::isSensorMissingSerialId)
                .map(Series::getKey)
                .map(key -> String.format(Messages.InstrumentCalibrationPage_ERROR_MESSAGE, key))
                .findFirst()
                .ifPresent(this::setWarning);
    }

    /**
     * Create the contents of the page
     */
    private void create(final Composite parent) {

        // main panel
        final Composite panels = RBRComposite.getColumned(parent, 2);

        // card: coefficients

        final Card calibrationCard = new Card(panels);
        // Order matters: the channel table must exist before the calibration table, because
        // createCalibrationTable reads its selected channel.
        final Composite columns = RBRComposite.getColumned(calibrationCard, 3);
        createChannelTable(columns);
        createCalibrationTable(columns);
        createSensorProperties(columns);

        // Holds the certificate download control, the store/revert/quote buttons and the warning
        // label, in that order.
        final Composite buttonBar = RBRComposite.get(calibrationCard);
        createCalibrationCertificatesDownloadButton(buttonBar);
        createButtonBar(buttonBar);
        createWarningLabel(buttonBar);

        // Parameters card is added only for Gen4 models, matching when parametersComposite is
        // non-null.
        if (hasParameters()) {
            final Card parametersCard = new Card(panels);
            createParameters(parametersCard);
        }
    }

    private boolean hasParameters() {
        return instrument instanceof Gen4ClientModel;
    }

    private void createParameters(final Composite parent) {
        parametersComposite = new Gen4ParametersComposite(parent, instrument);

    }

    private void createSensorProperties(final Composite parent) {
        sensorParametersComposite = new SensorParametersComposite(parent, instrument);
    }

    /**
     * create the buttons at the bottom
     */
    private void createButtonBar(final Composite parent) {
        final Composite buttonBar;
        // ASN devices need a fifth column for the extra certificate download button created in
        // this branch; other devices use four.
        if (instrument.isAsnDevice()) {
            buttonBar = RBRComposite.getColumned(parent, 5);

            final Button downloadCertificatesButton = RBRButton.getPush(
                    buttonBar,
                    Messages.L2InformationPage_CALIBRATION_CERTS,
                    Messages.L2InformationPage_DOWNLOAD,
                    Messages.L2InformationPage_CALIBRATION_CERTS_DOWNLOAD,
                    new RequestCalibrationCertListener(instrument));

            // disable if ASN is via Wifi
            if (instrument.getLink().isWifi()) {
                // A Wi-Fi link disables the download and puts the reason in the parent's tooltip.
                downloadCertificatesButton.setEnabled(false);
                downloadCertificatesButton.getParent().setToolTipText(Messages.L2InformationPage_CALIBRATION_CERTS_WIFI_DISABLED);
            }

        } else {
            buttonBar = RBRComposite.getColumned(parent, 4);
        }

        // save and revert
        storeCalibrationButton = RBRButton.getPush(
                buttonBar,
                false,
                Messages.MLMSaveButton,
                new DisableButtonsListener(),
                new StoreCalibrationListener(instrument, updateListener));

        // Also starts disabled; it has no DisableButtonsListener, so the buttons keep their state
        // until the next update().
        revertCalibrationButton = RBRButton.getPush(
                buttonBar,
                false,
                Messages.ParametersComposite_UNDO,
                new RevertCalibrationListener(instrument, updateListener));

        final Button requestCalibrationQuoteButton = RBRButton.getPush(
                buttonBar,
                false,
                Messages.InstrumentCalibrationPage_REQUEST_FOR_QUOTE_LABEL,
                new RequestCalibrationQuoteListener(instrument));
        // Quote requests are disabled for simulated instruments, with the reason shown as the
        // parent's tooltip.
        if (instrument.isSimulated()) {
            requestCalibrationQuoteButton.setEnabled(false);
            requestCalibrationQuoteButton.getParent().setToolTipText(Messages.ChannelCalibrationTab_DISABLED_FOR_SIMULATIONS);
        }
    }

    /** Creates a button for downloading calibration certificates */
    private void createCalibrationCertificatesDownloadButton(final Composite parent) {

        final Composite composite = RBRComposite.getColumned(parent, 2);
        RBRLabel.getDescription(
                composite,
                Messages.ChannelCalibrationTab_CALIBRATION_CERTIFICATES);
        final Button downloadCertificatesButton = RBRButton.getPush(
                composite,
                false,
                Messages.L2InformationPage_DOWNLOAD,
                new RequestCalibrationCertListener(instrument));

        // A simulated instrument is checked first, so its message wins over the Wi-Fi message when
        // both hold.
        if (instrument.isSimulated()) {
            downloadCertificatesButton.setEnabled(false);
            downloadCertificatesButton.getParent().setToolTipText(Messages.ChannelCalibrationTab_DISABLED_FOR_SIMULATIONS);
        } else if (instrument.getLink().isWifi()) {
            downloadCertificatesButton.setEnabled(false);
            downloadCertificatesButton.getParent().setToolTipText(Messages.L2InformationPage_CALIBRATION_CERTS_WIFI_DISABLED);
        }
    }

    /** Create calibration table and the sensor warning based on the selected channel */
    protected void createCalibrationTable(final Composite parent) {
        // Empty title here; updateCoefficientTitle fills in the date during the first update().
        calibrationGroup = RBRGroup.get(parent, "");
        // Wraps at width 230; not grabbing vertical space keeps the warning from taking room from
        // the table below.
        sensorWarningLabel = RBRLabel.getWrapping(calibrationGroup, "", 230);
        ((GridData) sensorWarningLabel.getLayoutData()).grabExcessVerticalSpace = false;
        sensorWarningLabel.setForeground(WidgetPreferences.WARNING_LABEL_COLOR);

        // The first selected channel is row 0, or null when the table is empty, because
        // ChannelTableComposite selects the first row on creation.
        calibrationComposite = new GenericCalibrationComposite(calibrationGroup, channelTableComposite.getSelectedChannel(),
                updateListener);

    }

    /** Create channel table */
    private void createChannelTable(final Composite parent) {
        channelTableComposite = new ChannelTableComposite(parent, instrument, updateListener);
    }

    /** Create warning label */
    private void createWarningLabel(final Composite parent) {
        warningLabel = RBRLabel.getWarning(parent);
    }

    /** Enables the buttons */
    protected void enableButtons(final boolean enable) {
        // Both buttons must already be created, which create() ensures before the constructor's
        // update().
        storeCalibrationButton.setEnabled(enable);
        revertCalibrationButton.setEnabled(enable);
    }

    /**
     * Checks if the instrument has any changes regarding to calibrations / sensors
     */
    protected boolean hasChanges() {
        // True when the model has calibration or sensor changes, or when a Gen4 model has unsaved
        // sensor session calibrations.
        if (instrument.hasCalibrationChange() || instrument.hasSensorChange()
                || hasSensorCalibrationChanges()) {
            return true;
        }
        return false;
    }

    private boolean hasSensorCalibrationChanges() {
        if (!(instrument instanceof Gen4ClientModel)) {
            return false;
        }

        return ((Gen4ClientModel) instrument).hasSensorCalibrationChanges();
    }

    /** Set the warning message */
    public void setWarning(final String message) {
        // Returns silently when the label is not yet created or already disposed.
        if (!WidgetUtilities.isAccessible(warningLabel)) {
            return;
        }
        warningLabel.setText(message);
        warningLabel.requestLayout();
    }

    /** Set the SensorWarning message */
    private void setSensorWarning(final String message) {
        if (!WidgetUtilities.isAccessible(sensorWarningLabel)) {
            return;
        }

        // An empty message hides the label and excludes it from the grid so it takes no space; the
        // message must be non-null, since isEmpty is called on it.
        final boolean visible = !message.isEmpty(); // visible, if there is a message
        sensorWarningLabel.setText(message);
        sensorWarningLabel.setVisible(visible);
        ((GridData) sensorWarningLabel.getLayoutData()).exclude = !visible;
        sensorWarningLabel.getParent().requestLayout();
    }

    /**
     * Updates the UI with the current instrument state
     */
    public void update() {
        // Store/revert are enabled only when there are unsaved changes and instrument.isEnabled()
        // is false.
        enableButtons(hasChanges() && !instrument.isEnabled());

        // The channel table is refreshed first so that the later steps read the selection against
        // current model data.
        channelTableComposite.update();
        updateCoefficientTables();
        updateSensorProperties();
        updateWarningMessage();
        updateParameters();
    }

    private void updateParameters() {
        if (parametersComposite == null) {
            return;
        }

        parametersComposite.setEnabled(!instrument.isEnabled());
        // Highlights the parameters relevant to the selected channel, which may be null when
        // nothing is selected.
        parametersComposite.highlightRelevantParameters(channelTableComposite.getSelectedChannel());
    }

    private void updateSensorProperties() {
        // Disposing before create means the properties are rebuilt from scratch for whichever
        // channel is selected now.
        sensorParametersComposite.dispose();
        sensorParametersComposite.create(channelTableComposite.getSelectedChannel());
    }

    /**
     * Updates the coefficient tables
     */
    protected void updateCoefficientTables() {
        // With no channel table or no selection, the calibration composite and title keep their
        // previous contents.
        if (channelTableComposite == null) {
            return;
        }
        final L2RuskinChannel channel = channelTableComposite.getSelectedChannel();

        if (channel == null) {
            return;
        }

        final IL2Sensor sensor = channel.getSensor();

        if (sensor instanceof L2BPRParosSensor) {
            // nothing to do
        } else if (sensor instanceof L2FreqParosSensor) {
            // nothing to do
        }

        // The channel's session, which may be null, is set before update(channel) so the composite
        // renders against the right session.
        if (instrument instanceof Gen4ClientModel &&
                calibrationComposite instanceof GenericCalibrationComposite) {
            ((GenericCalibrationComposite) calibrationComposite)
                    .setSession(((Gen4ClientModel) instrument).getSensorCalibrationSessionForChannel(channel.getLabel()));
        }

        updateCoefficientTitle(channel);

        // Both calls are skipped if calibrationComposite is null; the table is editable only while
        // instrument.isEnabled() is false.
        Optional.ofNullable(calibrationComposite).ifPresent(c -> c.update(channel));

        Optional.ofNullable(calibrationComposite).ifPresent(c -> c.setEnabled(!instrument.isEnabled()));
    }

    /**
     * Update the calibration section title with the channels calibration time
     *
     * @param channel The channel to use the calibration time from
     */
    private void updateCoefficientTitle(final L2RuskinChannel channel) {
        // The session path only sets the colour; the instrument path also writes the temporary
        // calibration time, which getDisplayCalibrationTime reads back.
        if (WidgetUtilities.isAccessible(calibrationGroup) == false) {
            return;
        }

        SensorCalibrationSession session = getSensorCalibrationSessionForChannel(channel.getLabel());
        if (session != null) {
            updateSensorCoefficientTitle(channel, session);
        } else {
            updateInstrumentCoefficientTitle(channel);
        }

        // The title is the calibration-date label, a space, and the formatted instant chosen by
        // getDisplayCalibrationTime.
        calibrationGroup.setText(String.format("%s %s", Messages.CalibrationCoefficentPage_CALIBRATION_DATE_LABEL,
                TimeUtils.formatInstantForCalibrationCoefficientsUI(getDisplayCalibrationTime(channel, session))));
    }

    private void updateInstrumentCoefficientTitle(final L2RuskinChannel channel) {
        // A changed calibration is stamped with the current time, so the title shows the moment of
        // this refresh in orange; an expired one keeps its saved time but is also orange.
        if (channel.hasCalibrationChanged()) {
            channel.getTemporaryCalibration().setCalibrationTime(System.currentTimeMillis());
            calibrationGroup.setForeground(Colours.ORANGE);
        } else if (channel.getCalibration().isExpired()) {
            // Temporary copy calibration time for not saved expired calibrations
            channel.getTemporaryCalibration().setCalibrationTime(channel.getCalibration().getCalibrationTime());
            calibrationGroup.setForeground(Colours.ORANGE);
        } else {
            // An unchanged, unexpired calibration copies its saved time and is shown in black.
            channel.getTemporaryCalibration().setCalibrationTime(channel.getCalibration().getCalibrationTime());
            calibrationGroup.setForeground(Colours.BLACK);
        }
    }

    private long getDisplayCalibrationTime(final L2RuskinChannel channel, final SensorCalibrationSession session) {
        // Without a session, or when the session has no calibration for this label, the channel's
        // temporary calibration time is used; with a session that time is whatever an earlier
        // instrument-path refresh left.
        if (session == null || session.hasCalibration(channel.getLabel()) == false) {
            return channel.getTemporaryCalibration().getCalibrationTime();
        } else {
            return session.getCalibration(channel.getLabel()).getCalibrationTime();
        }
    }

    private SensorCalibrationSession getSensorCalibrationSessionForChannel(final String channelLabel) {
        // Non-Gen4 models return null here, which routes the title through
        // updateInstrumentCoefficientTitle.
        if (instrument instanceof Gen4ClientModel) {
            return ((Gen4ClientModel) instrument).getSensorCalibrationSessionForChannel(channelLabel);
        }

        return null;
    }

    private void updateSensorCoefficientTitle(final L2RuskinChannel channel, final SensorCalibrationSession session) {
        // Orange marks unsaved session changes for this channel label; otherwise black.
        if (session.hasCalibrationChanged(channel.getLabel())) {
            calibrationGroup.setForeground(Colours.ORANGE);
        } else {
            calibrationGroup.setForeground(Colours.BLACK);
        }
    }

    private class DisableButtonsListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent event) {
            // Does nothing if either button is disposed; otherwise both stay off until the next
            // update() re-evaluates them.
            if (WidgetUtilities.isAccessible(revertCalibrationButton) == false
                    || WidgetUtilities.isAccessible(storeCalibrationButton) == false) {
                return;
            }
            storeCalibrationButton.setEnabled(false);
            revertCalibrationButton.setEnabled(false);
        }
    }

    /**
     * Create a new page.
     *
     * @param parent     The parent to create the new page in
     * @param instrument The instrument model
     */
    public ChannelCalibrationTab(final Composite parent, final ClientL2Model instrument) {
        // Must be checked before create(), which reads instrument in almost every step; update()
        // then fills in the initial state.
        this.instrument = Objects.requireNonNull(instrument, "ChannelCalibrationTab.instrument cannot be null"); //$NON-NLS-1$
        // create the control
        create(parent);
        update();
    }

    /** Method to update the Warningmessages */
    private void updateWarningMessage() {
        // Cleared first because checkSensorsForErrorState only writes when a channel matches.
        setWarning("");
        checkSensorsForErrorState();
        checkSelectedChannelForUndetectedSensor();
    }

    private void checkSelectedChannelForUndetectedSensor() {
        if (WidgetUtilities.isAccessible(sensorWarningLabel) == false) {
            return;
        }
        // Cleared first so that a warning from a previously selected channel does not remain.
        setSensorWarning(""); //$NON-NLS-1$

        if (instrument instanceof Gen4ClientModel == false) {
            return;
        }

        final L2RuskinChannel channel = channelTableComposite.getSelectedChannel();

        if (channel == null) {
            return;
        }

        final Gen4ClientModel gen4Model = (Gen4ClientModel) instrument;
        // Generation 3.5 models never get the undetected-sensor warning.
        if (gen4Model.isGeneration3_5()) {
            return;
        }

        final String channelLabel = channel.getLabel();
        // A session for the channel means its sensor was detected, so no warning is shown.
        if (gen4Model.getSensorCalibrationSessionForChannel(channelLabel) != null) {
            return;
        }

        // Warns with the label of the first known smart sensor that lists this channel label; if
        // none lists it, the label stays hidden.
        gen4Model.getDescription().getSensors().stream()
                .filter(Sensor::isKnownSmartSensor)
                .filter(sensor -> sensor.getChannelLabels().contains(channelLabel))
                .findFirst()
                .ifPresent(sensor -> setSensorWarning(String.format(Messages.InstrumentCalibrationPage_SENSOR_NOT_DETECTED, sensor.getLabel())));
    }

    //Update Listener refreshing the whole tab (buttons, calibration coefficients, warnings)
    private class UpdateListener implements InstrumentUpdateListener {
        @Override
        public void update() {
            // One shared instance, so a selection change in the channel table or a store/revert
            // refreshes the whole tab.
            ChannelCalibrationTab.this.update();
        }
    }

}
