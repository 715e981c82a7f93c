/*
 * Builds an SWT tab that shows a winch's connection and version details and lets the user edit
 * cable, manual speed, limit switch and instrument serial settings. It reaches the winch only
 * through Winch calls such as sendCommand. The constructor queries the winch first, and
 * createFormContent later builds the widgets. Each WinchConfigurationReceivedEvent then refills
 * every widget from the Winch on the display thread and snapshots the spinner values. Spinner
 * edits mark the settings dirty and enable Save and Reset. Save sends the values and queries
 * again, while Reset puts back the last snapshot; the dirty flag, the snapshot and the limit
 * switch flag are the state these listeners share.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.winch.WinchConfigurationReceivedEvent;
import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.notification.ConfirmationDialog;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.winch.CommandFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class WinchConfigurationTab {

    private final static Logger LOG = Logger.getLogger(WinchConfigurationTab.class);

    /**
     * One instance is attached to all five spinners and to the Reset button, so any of them
     * re-runs validation and sets Save's enabled state from the result.
     */
    private SpinnerValidationSelectionListener spinnerValidationSelectionListener = new SpinnerValidationSelectionListener();

    public class LimitSwitchEnableListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // The branch is chosen by the local flag, not by a value read back from the winch:
            // when the flag is false an enable override is sent, otherwise a disable.
            if (!limitSwitchSelected) {
                winch.sendCommand(CommandFactory.enableLimitSwitchOverride());
            } else {
                winch.sendCommand(CommandFactory.disableLimitSwitchOverride());
            }
            // Flips the flag to match the command just sent; the winch's reply is not awaited.
            updateLimitSwitchButton();
        }
    }

    public class SpinnerModifiedListener implements ModifyListener {

        @Override
        public void modifyText(ModifyEvent e) {

            // Any text change in a spinner marks the settings dirty and enables both Save and
            // Reset.
            enableSaveResetButtons(true);
        }
    }

    public class LimitSwitchOriginListener extends SelectionAdapter {


        @Override
        public void widgetSelected(SelectionEvent e) {
            ConfirmationDialog dialog = new ConfirmationDialog(Messages.WinchConfigurationTab_SET_DRUM_ORIGIN_CONFIRMATION_TITLE,
                    Messages.WinchConfigurationTab_SET_DRUM_ORIGIN_CONFIRMATION_MESSAGE);

            if (dialog.open()) {
                LOG.info("User confirmed setDrumOrigin action");
                winch.sendCommand(CommandFactory.setDrumOrigin());
            } else {
                LOG.info("User cancelled setDrumOrigin action");
            }
        }
    }

    public static class NumberValidationListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {

            char c = e.character;

            // Only a digit, a backspace or a delete character passes; for any other character,
            // setting doit to false cancels the keystroke.
            if (!Character.isDigit(c) && (c != SWT.BS && c != SWT.DEL)) {
                e.doit = false;
            }
        }
    }

    /**
     * Checks the state of Spinner change events to make sure they're within valid values and will enable the "Save" button
     * once passed the checks
     */
    public class SpinnerValidationSelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {

            // areSpinnersValid also rewrites and shows or hides the warning label, so each spinner
            // selection refreshes the warnings as well as Save.
            saveButton.setEnabled(areSpinnersValid());
        }
    }

    public class UpdateSettingsListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {

            ConfirmationDialog dialog = new ConfirmationDialog(Messages.WinchConfigurationTab_SAVE_SETTINGS_CONFIRMATION_TITLE,
                    Messages.WinchConfigurationTab_SAVE_SETTINGS_CONFIRMATION_MESSAGE);

            if (dialog.open()) {
                LOG.info("User confirmed Save Settings action");
                // The spinner shows the offset in meters and the command takes millimeters, for
                // example 1.5 becomes 1500.0; update() divides by 1000 on the way back.
                var cableOffsetMillimiters = Float.parseFloat(cableOffsetMeters.getText()) * 1000.0f;
                winch.sendCommand(CommandFactory.setCableOffset(cableOffsetMillimiters));
                winch.sendCommand(
                        CommandFactory.setCableLengthDiameter(Float.parseFloat(cableLengthMeters.getText()), Float.parseFloat(cableDiameter.getText())));
                winch.sendCommand(CommandFactory.setManualSpeeds(Float.parseFloat(speedLowUp.getText()), Float.parseFloat(speedLowDown.getText()),
                                                                 Float.parseFloat(speedLowUp.getText()), Float.parseFloat(speedLowDown.getText())));

                // Snapshotting here makes a later Reset return to the values just sent, not to the
                // ones loaded before.
                setInitialSpinnerValues();
                // Queries the winch again so the widgets are refreshed from what it reports after
                // the save.
                requestConfigurationFrom(winch);
                enableSaveResetButtons(false);
            } else {
                LOG.info("User cancelled Save Settings action");
            }
        }
    }

    public class ResetSettingsListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {

            // Spinners are restored only when there are unsaved edits; the buttons are disabled in
            // both cases.
            if (settingsAreDirty) {
                cableOffsetMeters.setSelection(RBRSpinner.digitsFromDouble(initialCableOffset));
                cableLengthMeters.setSelection(RBRSpinner.digitsFromDouble(initialCableLength));
                cableDiameter.setSelection(RBRSpinner.digitsFromDouble(initialCableDiameter));
                speedLowUp.setSelection(RBRSpinner.digitsFromDouble(initialSpeedLowUp));
                speedLowDown.setSelection(RBRSpinner.digitsFromDouble(initialSpeedLowDown));

            }

            enableSaveResetButtons(false);
        }
    }

    /**
     * <p>The static customised class <em>ExpansionListener</em> is there to make the Drum Specific settings part
     * of the page collapsible, hiding the limit switch and cable settings when not needed.</p>
     */
    private static class DrumSettingsExpansionListener implements IExpansionListener {

        private final Composite parent;

        public DrumSettingsExpansionListener(Composite parent) {

            this.parent = parent;
        }

        @Override
        public void expansionStateChanging(ExpansionEvent e) {
            // Nothing happens during state change
        }

        @Override
        public void expansionStateChanged(ExpansionEvent e) {

            // layout(true) drops cached child sizes so the new height of the expanded or collapsed
            // section is measured before the redraw.
            parent.layout(true);
            parent.redraw();
        }
    }

    public class SetSerialNumberListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {

            // The dialog title is formatted with the serial number currently typed in the field.
            ConfirmationDialog dialog = new ConfirmationDialog(String.format(Messages.WinchConfigurationTab_ASSOCIATE_TO_GLISSANDO_TITLE, serialNumber.getText()),
                    Messages.WinchConfigurationTab_ASSOCIATE_TO_GLISSANDO_MESSAGE);

            if (dialog.open()) {
                LOG.info("User chose to set the cervello instrument's serial number to: " + serialNumber.getText());
                winch.setSerialNumberInCervello(serialNumber.getText());
                // The field is refilled from WinchPreferences after the call, so it shows the
                // serial held there rather than the typed text.
                serialNumber.setText(String.valueOf(WinchPreferences.getCervelloInstrumentSerialNumber()));
            } else {
                LOG.info("User cancelled setting the cervello instrument's serial number to: " + serialNumber.getText());
            }
        }
    }

    public class DisassociateInstrumentListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent e) {

            ConfirmationDialog dialog = new ConfirmationDialog(Messages.WinchConfigurationTab_DISASSOCIATE_INSTRUMENT_TITLE,
                    Messages.WinchConfigurationTab_DISASSOCIATE_INSTRUMENT_MESSAGE);

            if (dialog.open()) {
                LOG.info("User chose to disassociate the cervello's instrument");
                // On confirm the serial field is left as it is; only the cancel branch refreshes
                // it.
                winch.disassociateInstrumentInCervello();
            } else {
                LOG.info("User cancelled disassociating the cervello's instrument");
                // Cancelling puts back the serial from WinchPreferences, discarding whatever was
                // typed.
                serialNumber.setText(String.valueOf(WinchPreferences.getCervelloInstrumentSerialNumber()));
            }
        }
    }

    /**
     * Built with this tab; dispose() below is where it is released.
     */
    private final EventManager eventManager = new EventManager(this);

    private Text ipAddress;
    private Text port;
    private Text lastUpdate;
    private Text winchType;
    private Text winchVersion;
    private Text winchProtocol;
    private Text winchSoftware;
    private Text serialNumber;
    private Spinner cableLengthMeters;
    private Spinner cableDiameter;
    private Spinner cableOffsetMeters;
    private Button limitSwitchButton;
    /**
     * Mirrors the override check box: read from the winch when the group is built, then flipped on
     * each click.
     */
    private boolean limitSwitchSelected;
    private Button limitSwitchSetOriginButton;
    private Label warningLabel;

    private Composite warningsBottomComposite;
    private final Winch winch;

    private Label statusWarningLabel;
    private GridData statusWarningLabelGD;

    /**
     * Written only by enableSaveResetButtons, so it stays in step with the last enabled state set
     * there.
     */
    private boolean settingsAreDirty;
    /**
     * These five fields hold the spinner values in display units (meters for the offset), as
     * captured by setInitialSpinnerValues, for Reset to restore.
     */
    private double initialCableOffset;
    private double initialCableLength;
    private double initialCableDiameter;
    private double initialSpeedLowUp;
    private double initialSpeedLowDown;

    private Spinner speedLowUp;
    private Spinner speedLowDown;

    private SelectionListener limitSwitchEnableListener = new LimitSwitchEnableListener();
    private SelectionListener resetListener = new ResetSettingsListener();
    private SelectionListener saveListener = new UpdateSettingsListener();

    private ModifyListener spinnerModifiedListener = new SpinnerModifiedListener();
    private Button saveButton;
    private Button resetButton;



    /**
     * <p>Class representation of the GUI entry point for viewing and changing a cervello configuration</p>
     */
    public WinchConfigurationTab(Winch winch) {

        this.winch = winch;
        // Runs before any widget exists; if update() runs before createFormContent, it returns
        // early because ipAddress is still null.
        requestConfigurationFrom(winch);
    }

    public void createFormContent(Composite body) {

        // Two columns: the read-only info group goes on the left and the settings group on the
        // right.
        body.setLayout(new GridLayout(2, false));
        body.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        createConfigComponents(body);
    }

    public void asyncUpdateLastUpdatedTextBox() {
        // asyncExec queues the refresh on the UI thread, so this method may be called from any
        // thread.
        Display.getDefault().asyncExec(this::updateLastUpdatedTextBox);
    }

    public void asyncUpdate() {
        Display.getDefault().asyncExec(this::update);
    }

    private void createConfigComponents(Composite body) {

        // The info group is created first so it takes the left column of the two-column layout.
        getWinchInfoGroup(body);
        getWinchSettingsGroup(body);

        warningsBottomComposite = RBRComposite.getBottomPanel(body, 1, 3);
        warningLabel = RBRLabel.getWarning(warningsBottomComposite);

        statusWarningLabel = RBRLabel.getWarning(warningsBottomComposite);
        statusWarningLabelGD = (GridData) statusWarningLabel.getLayoutData();
        // The status label starts excluded from the layout, so it takes no space until
        // setStatusWarningsVisibility(true).
        statusWarningLabelGD.exclude = true;

        // Fills the widgets just created with the winch's current values and takes the first
        // snapshot.
        update();
    }

    private void getRespoolSettingsGroup(Composite body) {

        ExpandableComposite expandableComposite = RBRComposite.getFillingExpandable(body, Messages.WinchConfigurationTab_RESPOOLING_DRUM_OPTIONS);
        expandableComposite.addExpansionListener(new DrumSettingsExpansionListener(body));
        Composite background = RBRComposite.getColumned(expandableComposite, 1);
        getLimitSwitchGroup(background);
        getCableGroup(background);
        expandableComposite.setClient(background);
    }

    private void enableSaveResetButtons(boolean enabled) {
        saveButton.setEnabled(enabled);
        resetButton.setEnabled(enabled);
        // One flag drives both buttons and the dirty state, so they cannot be set apart through
        // this method.
        settingsAreDirty = enabled;
    }

    /**
     * <p>Right column of the Configuration page<p/>
     */
    private void getWinchSettingsGroup(Composite body) {

        Group group = RBRGroup.getFormFitting(body, Messages.WinchConfigurationTab_SETTINGS);
        getSerialNumberGroup(group);
        getManualSpeedGroup(group);
        getRespoolSettingsGroup(group);
        getSettingsButtons(group);
        // Starts the tab with no unsaved edits; this relies on getSettingsButtons having created
        // both buttons, or the call would fail on a null button.
        enableSaveResetButtons(false);
    }

    private void getSerialNumberGroup(Group body) {

        Group group = RBRGroup.getFormFitting(body, Messages.WinchConfigurationTab_INSTRUMENT_GROUP);
        serialNumber = RBRText.getFilling(group, Messages.WinchConfigurationTab_INSTRUMENT_SERIAL_NUMBER, String.valueOf(WinchPreferences.getCervelloInstrumentSerialNumber()),
                                          new NumberValidationListener());
        GridData gd = (GridData) serialNumber.getLayoutData();
        // Sets a fixed width hint, scaled by ScreenUtils for the display, so the serial field does
        // not stretch across the group.
        gd.widthHint = ScreenUtils.getWidgetScaling(50, 50);
        Composite columned = RBRComposite.getColumned(group, 2);
        RBRButton.getPush(columned, Messages.WinchConfigurationTab_UPDATE, new SetSerialNumberListener());
        RBRButton.getPush(columned, false, Messages.WinchConfigurationTab_DISASSOCIATE_INSTRUMENT, Messages.WinchConfigurationTab_DISASSOCIATE_INSTRUMENT_TOOLTIP,
                          new DisassociateInstrumentListener());
    }

    private void getSettingsButtons(Group group) {

        Composite composite = RBRComposite.getBottomPanel(group, 2, 3);
        // Both buttons are created disabled; they become usable only after a spinner changes.
        saveButton = RBRButton.getPush(composite, false, Messages.WinchConfigurationTab_SAVE_BUTTON, Messages.WinchConfigurationPage_SAVE_BUTTON_TOOLTIP, saveListener);
        resetButton = RBRButton.getPush(composite, false, Messages.WinchConfigurationTab_RESET, Messages.WinchConfigurationTab_RESET_TOOLTIP, resetListener,
                                        spinnerValidationSelectionListener);

        enableSaveResetButtons(false);
    }

    /**
     * <p>A logical group holding all the spinbox information regarding the respooling drum's cable configuration</p>
     */
    private void getCableGroup(Composite body) {

        Group group = RBRGroup.getFormFitting(body, Messages.WinchConfigurationTab_CABLE_GROUP);
        // Each spinner carries two listeners: one marks the settings dirty on text changes, the
        // other validates on selection.
        cableLengthMeters = RBRSpinner.getDouble(group, Messages.WinchConfigurationTab_CABLE_LENGTH, winch.getCableLength(), spinnerModifiedListener,
                                                 spinnerValidationSelectionListener);
        cableDiameter = RBRSpinner.getDouble(group, Messages.WinchConfigurationTab_CABLE_DIAMETER, winch.getCableDiameter(), spinnerModifiedListener,
                                             spinnerValidationSelectionListener);
        cableOffsetMeters = RBRSpinner.getDouble(group, Messages.WinchConfigurationTab_CABLE_OFFSET, winch.getCableOffset(), spinnerModifiedListener,
                                                 spinnerValidationSelectionListener);
    }

    /**
     * <p>A {@link Group} form to change the respooling drum's limit switch functionality. Allows enable/disable and
     * the option to make the current location the origin point.</p>
     */
    private void getLimitSwitchGroup(Composite body) {

        Group group = RBRGroup.getFormFitting(body, Messages.WinchConfigurationTab_DRUM_LIMIT_SWITCH);
        // Seeds the local flag from the winch so the check box and its tooltip start out matching
        // the winch's override state.
        limitSwitchSelected = winch.getLimitSwitchOverrideEnabled();

        limitSwitchButton = RBRButton.getCheck(group, Messages.WinchConfigurationTab_ENABLE_DISABLE_SWITCH_OVERRIDE, limitSwitchSelected ?
                Messages.WinchConfigurationPage_LIMIT_SWITCH_DISABLE_BUTTON_TOOLTIP :
                Messages.WinchConfigurationPage_LIMIT_SWITCH_ENABLE_BUTTON_TOOLTIP, limitSwitchSelected, limitSwitchEnableListener);
        limitSwitchSetOriginButton =
                RBRButton.getPush(group, Messages.WinchConfigurationTab_CURRENT_POSITION_AS_SWITCH_ORIGIN, Messages.WinchConfigurationTab_SET_BUTTON,
                                  Messages.WinchConfigurationPage_LIMIT_SWITCH_SET_BUTTON_TOOLTIP, new LimitSwitchOriginListener());
    }

    private void updateLimitSwitchButton() {

        // Toggled first so the selection and tooltip below both use the new state.
        limitSwitchSelected = !limitSwitchSelected;
        limitSwitchButton.setSelection(limitSwitchSelected);
        // The tooltip names the next action: when the override is selected it offers to disable
        // it, otherwise to enable it.
        limitSwitchButton.setToolTipText(
                limitSwitchSelected ? Messages.WinchConfigurationPage_LIMIT_SWITCH_DISABLE_BUTTON_TOOLTIP : Messages.WinchConfigurationPage_LIMIT_SWITCH_ENABLE_BUTTON_TOOLTIP);
    }

    private void getManualSpeedGroup(Composite body) {

        Group group = RBRGroup.getFormFitting(body, Messages.WinchConfigurationTab_MANUAL_SPEEDS_GROUP);
        speedLowUp = RBRSpinner.getDouble(group, Messages.WinchConfigurationTab_LOW_SPEED_UP, winch.getLowSpeedUp(), spinnerModifiedListener,
                                          spinnerValidationSelectionListener);
        speedLowDown = RBRSpinner.getDouble(group, Messages.WinchConfigurationTab_LOW_SPEED_DOWN, winch.getLowSpeedDown(), spinnerModifiedListener,
                                            spinnerValidationSelectionListener);
    }

    private String getStringTimeStamp(long epochMillis) {
        // Instant.toString gives ISO-8601 in UTC, for example 0 becomes 1970-01-01T00:00:00Z.
        return Instant.ofEpochMilli(epochMillis).toString();
    }

    /**
     * <p>A group expressing general information about the <em>given</em> Cervello instrument</p>
     */
    private void getWinchInfoGroup(Composite body) {

        Composite leftInfo = RBRGroup.getFormFitting(body, Messages.WinchConfigurationTab_WINCH_INFO_GROUP);
        ipAddress = RBRText.get(leftInfo, Messages.WinchConfigurationTab_IP_ADDRESS, winch.getIpAddress());
        ipAddress.setEditable(false);
        port = RBRText.get(leftInfo, Messages.WinchConfigurationTab_PORT, Integer.toString(winch.getPort()));
        port.setEditable(false);
        lastUpdate = RBRText.get(leftInfo, Messages.WinchConfigurationTab_LAST_UPDATE, getStringTimeStamp(winch.getLastUpdate()));
        lastUpdate.setEditable(false);
        winchType = RBRText.get(leftInfo, Messages.WinchConfigurationTab_WINCH_TYPE, winch.getModel());
        winchType.setEditable(false);
        winchVersion = RBRText.get(leftInfo, Messages.WinchConfigurationTab_WINCH_VERSION, Integer.toString(winch.getWinchVersion()));
        winchVersion.setEditable(false);
        winchProtocol = RBRText.get(leftInfo, Messages.WinchConfigurationTab_WINCH_PROTOCOL, Integer.toString(winch.getProtocolVersion()));
        winchProtocol.setEditable(false);
        winchSoftware = RBRText.get(leftInfo, Messages.WinchConfigurationTab_WINCH_SOFTWARE, Integer.toString(winch.getSoftwareVersion()));
        winchSoftware.setEditable(false);
    }

    /**
     * <p>Compares all speed and cable spinboxes {@link Spinner} values against their
     * respective cervello limits</p>
     *
     * @return Boolean value establishing whether all numerical values are within the Cervello's functional parameters
     */
    private boolean areSpinnersValid() {

        List<String> warnings = new ArrayList<>();

        // getSelection is the spinner's raw integer before decimal scaling, so that raw value is
        // what gets compared with each WinchPreferences limit, while the message shows the limit
        // in readable units.
        if (speedLowUp.getSelection() > WinchPreferences.getMaxWindInSpeed()) {
            warnings.add(String.format(Messages.WinchConfigurationTab_WIND_IN_SPEED_VALIDATION, WinchPreferences.getMaxWindInSpeedInMetersPerSecond()));
        }

        if (speedLowDown.getSelection() > WinchPreferences.getMaxPayOutSpeed()) {
            warnings.add(String.format(Messages.WinchConfigurationTab_PAY_OUT_SPEED_VALIDATION, WinchPreferences.getMaxPayOutSpeedInMetersPerSecond()));
        }

        if (cableLengthMeters.getSelection() > WinchPreferences.getMaxCableLength()) {
            warnings.add(String.format(Messages.WinchConfigurationTab_SPINNER_VALIDATION, Messages.WinchConfigurationTab_CABLE_LENGTH,
                                       WinchPreferences.getMaxCableLengthInMeters()));
        }

        if (cableDiameter.getSelection() > WinchPreferences.getMaxCableDiameter()) {
            warnings.add(String.format(Messages.WinchConfigurationTab_LENGTH_MM_VALIDATION, Messages.WinchConfigurationTab_CABLE_DIAMETER,
                                       WinchPreferences.getMaxCableDiameterInMillimeters()));
        }

        // The offset uses the maximum cable length as its limit.
        if (cableOffsetMeters.getSelection() > WinchPreferences.getMaxCableLength()) {
            warnings.add(String.format(Messages.WinchConfigurationTab_SPINNER_VALIDATION, Messages.WinchConfigurationTab_CABLE_OFFSET,
                                       WinchPreferences.getMaxCableLengthInMeters()));
        }

        // The list holds one message per failed check, so any non-blank entry marks the form
        // invalid; an empty list gives valid.
        boolean isInvalid = warnings.stream().anyMatch(s -> !s.isBlank());
        // The entries are joined with the literal %n, which String.format then turns into the
        // platform line separator, for example A and B become A, newline, B; an empty list gives
        // an empty label.
        warningLabel.setText(String.format(warnings.stream()
                                                   .filter(s -> !s.isBlank())
                                                   .collect(Collectors.joining("%n"))));

        warningLabel.setVisible(isInvalid);
        // requestLayout lets the bottom panel resize to the new number of warning lines.
        warningLabel.requestLayout();
        return !isInvalid;
    }



    private void requestConfigurationFrom(Winch winch) {
        // Five queries are sent one after another, and nothing here waits for their replies.
        winch.sendCommand(CommandFactory.getVersionInfo());
        winch.sendCommand(CommandFactory.getCableLengthAndDiameter());
        winch.sendCommand(CommandFactory.getCableOffset());
        winch.sendCommand(CommandFactory.getManualSpeeds());
        winch.sendCommand(CommandFactory.getCreepSpeedAndDistance());
    }

    private void enableLimitSwitchButton(boolean enabled) {

        // The origin button and the override check box are always enabled or disabled together.
        limitSwitchSetOriginButton.setEnabled(enabled);
        limitSwitchButton.setEnabled(enabled);
    }

    private void setInitialSpinnerValues() {

        // Each value is the spinner's selection scaled by its digits, so it does not depend on
        // the locale's decimal separator in the shown text.
        initialCableOffset = RBRSpinner.doubleFromSelection(cableOffsetMeters);
        // As with the offset above, each remaining field takes its spinner's selection scaled by
        // the spinner's digits.
        initialCableLength = RBRSpinner.doubleFromSelection(cableLengthMeters);
        initialCableDiameter = RBRSpinner.doubleFromSelection(cableDiameter);
        initialSpeedLowUp = RBRSpinner.doubleFromSelection(speedLowUp);
        initialSpeedLowDown = RBRSpinner.doubleFromSelection(speedLowDown);
    }

    private void updateLastUpdatedTextBox() {
        // Needed because the queued runnable may run before the widgets are built or after the tab
        // has been disposed.
        if (lastUpdate != null && !lastUpdate.isDisposed()) {
            lastUpdate.setText(getStringTimeStamp(winch.getLastUpdate()));
        }
    }

    @Subscribe
    public void handleWinchConfigurationReceivedEvent(WinchConfigurationReceivedEvent event) {
        // The event may be delivered off the UI thread, so the widget refresh is queued on the
        // display thread.
        Display.getDefault().asyncExec(this::update);
    }

    private void update() {
        // ipAddress is set only when the info group is built, so null means createFormContent has
        // not run yet.
        if(ipAddress == null){
            return;
        }

        // A queued update can run after the tab has closed; checking one widget stands in for all
        // of them, since they are built and disposed together.
        if (!ipAddress.isDisposed()) {
            ipAddress.setText(winch.getIpAddress());
            port.setText(Integer.toString(winch.getPort()));
            lastUpdate.setText(getStringTimeStamp(winch.getLastUpdate()));
            winchType.setText(winch.getModel());
            winchVersion.setText(Integer.toString(winch.getWinchVersion()));
            winchProtocol.setText(Integer.toString(winch.getProtocolVersion()));
            winchSoftware.setText(Integer.toString(winch.getSoftwareVersion()));

            cableLengthMeters.setSelection(RBRSpinner.digitsFromDouble(winch.getCableLength()));
            cableDiameter.setSelection(RBRSpinner.digitsFromDouble(winch.getCableDiameter()));
            // The winch value is in millimeters and the spinner shows meters, for example 2500
            // becomes 2.5.
            cableOffsetMeters.setSelection(RBRSpinner.digitsFromDouble(winch.getCableOffset() / 1000.0f));

            speedLowUp.setSelection(RBRSpinner.digitsFromDouble(winch.getLowSpeedUp()));
            speedLowDown.setSelection(RBRSpinner.digitsFromDouble(winch.getLowSpeedDown()));

            // The snapshot is retaken on every refresh, so Reset returns to the latest values the
            // winch reported.
            setInitialSpinnerValues();

            // While disconnected, the limit switch controls are disabled.
            enableLimitSwitchButton(winch.isConnected());
            // Unsaved edits keep Save and Reset enabled only while connected; when disconnected
            // this also clears settingsAreDirty, so those edits no longer count as dirty.
            enableSaveResetButtons(settingsAreDirty && winch.isConnected());
        }
    }

    public void setStatusWords(String text){
        // Only the text is set here; whether the label shows is controlled by
        // setStatusWarningsVisibility.
        statusWarningLabel.setText(text);
    }

    public void setStatusWarningsVisibility(boolean value) {
        if(WidgetUtilities.isAccessible(statusWarningLabel)) {
            statusWarningLabel.setVisible(value);
            // Excluding the hidden label from the layout frees its space, and pack resizes the
            // panel to fit.
            statusWarningLabelGD.exclude = !value;
            warningsBottomComposite.pack();
        }
    }

    public void dispose(){
        // Only the event manager is released here.
        eventManager.dispose();
    }

}
