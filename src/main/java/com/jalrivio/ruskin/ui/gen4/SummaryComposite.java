/*
 * Assembles the instrument summary page and chooses its parts by instrument generation. A
 * generation 3.5 instrument gets a schedule group, a power group and a schedule selection group.
 * Any other instrument gets a deployment schedule card, a connection options card, a deployment
 * button bar and schedule cards. An optional firmware banner sits above the two-column body.
 * Because each part exists for only one generation, update() and dispose() null-check the parts
 * they touch, while populate() uses powerGroup directly; update() also enables the firmware update
 * button only while the instrument is idle.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.common.events.ui.gen4.ConfigurationModifiedEvent;
import com.jalrivio.ruskin.firmware.FirmwareService;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.gen4.instrument.ConnectionOptionsCard;
import com.jalrivio.ruskin.ui.gen4.sampling.SamplingGroup;
import com.jalrivio.ruskin.ui.gen4.schedule.ScheduleCards;
import com.jalrivio.ruskin.ui.gen4.schedule.ScheduleSelectionGroup3_5;
import com.jalrivio.ruskin.ui.instrument.DeploymentScheduleCard;
import com.jalrivio.ruskin.ui.instrument.PowerGroup;
import com.jalrivio.ruskin.ui.instrument.ScheduleGroup;
import com.jalrivio.ruskin.ui.instrument.deployment.DeploymentButtonBar;
import com.jalrivio.ruskin.ui.listeners.FirmwareUpdateListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.custom.card.Card;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * UI component holding schedule information, deployment commands and power control.
 * 
 */
public class SummaryComposite {

    /**
     * Root composite returned by getControl(); it is created in create(), so it is set once the
     * constructor returns.
     */
    private Composite control;
    private ScheduleGroup scheduleGroup;
    private DeploymentScheduleCard deploymentScheduleCard;
    private PowerGroup powerGroup;
    private ScheduleSelectionGroup3_5 scheduleSelectionGroup;
    private StorageGroup storageGroup;
    private SamplingGroup samplingGroup;
    private ConnectionOptionsCard connectionCard;
    private ScheduleCards scheduleCards;
    private DeploymentButtonBar buttonBar;
    /**
     * Exists only when the recommended-update banner was built; otherwise it stays null.
     */
    private Button firmwareUpdateButton;
    private final Gen4ClientModel instrument;

    /**
     * Planner controls.
     * 
     * @param parent
     * @param instrument
     */
    public SummaryComposite(Composite parent, Gen4ClientModel instrument) {
        this.instrument = instrument;

        create(parent);
    }

    /**
     * Each call is null-guarded because each part exists for only one generation.
     */
    public void dispose() {
        Optional.ofNullable(powerGroup).ifPresent(PowerGroup::dispose);
        Optional.ofNullable(scheduleSelectionGroup).ifPresent(ScheduleSelectionGroup3_5::dispose);
        Optional.ofNullable(deploymentScheduleCard).ifPresent(DeploymentScheduleCard::dispose);
        Optional.ofNullable(scheduleCards).ifPresent(ScheduleCards::dispose);
        Optional.ofNullable(scheduleGroup).ifPresent(ScheduleGroup::dispose);
        Optional.ofNullable(buttonBar).ifPresent(DeploymentButtonBar::dispose);
        Optional.ofNullable(connectionCard).ifPresent(ConnectionOptionsCard::dispose);
    }

    /**
     * Returns the control.
     * 
     * @return control
     */
    public Control getControl() {
        return control;
    }

    /**
     * populate.
     */
    public void populate() {
        // powerGroup is created only for generation 3.5 instruments; for any other instrument it
        // is null here.
        powerGroup.populate();
    }

    /**
     * Set the UI active.
     * 
     * @param active
     */
    public void setActive(boolean active) {
        // Deactivation does nothing.
        if (!active) {
            return;
        }

        // On activation, the schedule selection group (present only for generation 3.5) is handed
        // a ConfigurationModifiedEvent for this instrument directly. It then refreshes as if the
        // configuration had changed.
        Optional.ofNullable(scheduleSelectionGroup)
                .ifPresent(s -> s.handle(new ConfigurationModifiedEvent(this, instrument.getSerialID())));
    }

    /**
     * Updates the control to reflect instrument status.
     * 
     */
    public void update() {
        // Parts that are absent for this generation are skipped.
        Optional.ofNullable(scheduleGroup).ifPresent(ScheduleGroup::update);
        Optional.ofNullable(deploymentScheduleCard).ifPresent(DeploymentScheduleCard::update);
        Optional.ofNullable(storageGroup).ifPresent(StorageGroup::update);
        Optional.ofNullable(samplingGroup).ifPresent(SamplingGroup::update);
        Optional.ofNullable(scheduleSelectionGroup).ifPresent(ScheduleSelectionGroup3_5::update);
        Optional.ofNullable(connectionCard).ifPresent(ConnectionOptionsCard::update);
        Optional.ofNullable(buttonBar).ifPresent(DeploymentButtonBar::update);
        Optional.ofNullable(scheduleCards).ifPresent(ScheduleCards::update);

        if (WidgetUtilities.isAccessible(firmwareUpdateButton)) {
            // An idle instrument gets an enabled button and an empty tooltip; otherwise the button
            // is disabled and the tooltip explains why.
            boolean allowFirmwareUpdate = instrument.isInstrumentIdle();
            firmwareUpdateButton.setEnabled(allowFirmwareUpdate);
            WidgetUtilities.setToolTipTextIfUpdated(
                firmwareUpdateButton,
                allowFirmwareUpdate ? ""
                                    : Messages.FirmwareUpdateDialog_ERROR_MESSAGE_INSTRUMENT_ENABLED);
        }
    }

    /**
     * Update schedule listeners.
     * 
     */
    protected void updateScheduleListeners() {
        Optional.ofNullable(scheduleCards).ifPresent(ScheduleCards::updateListeners);
    }

    private void create(Composite parent) {
        control = RBRComposite.get(parent);

        createFirmwareUpdateBanner(control);

        // The body is a two-column panel. Its left column is itself two columns, holding the
        // deployment/schedule and connection parts, and the schedule selection sits on the right.
        Composite panels = RBRComposite.getColumned(control, 2);

        panels.setBackground(Colours.WHITE);
        Composite leftColumn = RBRComposite.getColumned(panels, 2);

        createScheduleDeployment(leftColumn);
        createConnectionInformation(leftColumn);
        // The deployment button bar is only for instruments other than generation 3.5.
        if (!instrument.isGeneration3_5()) {
            buttonBar = new DeploymentButtonBar(leftColumn, instrument);
        }

        Composite rightColumn = RBRComposite.get(panels);
        createScheduleSelection(rightColumn);
    }

    private void createScheduleDeployment(Composite parent) {
        Composite container = RBRComposite.get(parent);

        if (this.instrument.isGeneration3_5()) {
            scheduleGroup = new ScheduleGroup(container, this.instrument);
            powerGroup = new PowerGroup(container, this.instrument);
        } else {
            deploymentScheduleCard = new DeploymentScheduleCard(container, this.instrument);
        }
    }

    private void createConnectionInformation(Composite parent) {
        // Generation 3.5 instruments get no connection options card.
        if (instrument.isGeneration3_5()) {
            return;
        }

        Composite container = RBRComposite.get(parent);
        connectionCard = new ConnectionOptionsCard(container, this.instrument);
    }

    private void createScheduleSelection(Composite parent) {
        Composite container = RBRComposite.get(parent);
        if (instrument.isGeneration3_5()) {
            scheduleSelectionGroup = new ScheduleSelectionGroup3_5(container, this.instrument);
        } else {
            scheduleCards = new ScheduleCards(container, this.instrument);
        }
    }

    private void createFirmwareUpdateBanner(Composite parent) {
        // No banner is shown at all when firmware updates are not allowed for this instrument.
        if (!instrument.isFirmwareUpdateAllowed()) {
            return;
        }

        // There are two exclusive cases. If the application needs updating and the firmware is
        // unsupported, only a warning is shown. Otherwise, if an update is recommended, a card
        // with an Update button and an outdated-firmware warning is shown. With neither case, no
        // banner appears and firmwareUpdateButton stays null.
        if (instrument.isRuskinUpdateRequired() && !isSupportedFirmwareVersion()) {
            Card warning = new Card(parent);
            RBRLabel.getWarning(warning, Messages.InstrumentInformationPage_FW_UNSUPPORTED);
        } else if (isFirmwareUpdateRecommended()) {
            Card notification = new Card(parent);
            // The card fills the width and is centred vertically, without grabbing extra space.
            notification.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            Composite container = RBRComposite.getColumned(notification, 2);
            firmwareUpdateButton = RBRButton.getPush(
                container,
                Messages.L2EnableListener_UPDATE,
                Messages.UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP,
                new FirmwareUpdateListener(instrument));
            RBRLabel.getWarning(container, Messages.L2InformationPage_OUTDATED_FW);
        }
    }

    private boolean isFirmwareUpdateRecommended() {
        // The recommendation depends on the serial ID, firmware type number, PCB version and
        // firmware version.
        return FirmwareService.isUpdateRecommended(instrument.getSerialID(),
                instrument.getFirmwareType().getTypeInteger(),
                instrument.getPCBVersion(),
                instrument.getFirmwareVersion());
    }

    private boolean isSupportedFirmwareVersion() {
        // Support is judged from the firmware type number and version alone, without the serial ID
        // or PCB version.
        return FirmwareService.isSupportedFirmwareVersion(instrument.getFirmwareType().getTypeInteger(),
                instrument.getFirmwareVersion());
    }
}
