/*
 * Builds the battery and power-consumption widgets for one logger and keeps them in step with its
 * configuration. Construction creates an internal-battery section, an external-source section and
 * a consumption section, each only when the instrument asks for it. Every widget field it skips
 * stays null. Battery combos are filled from the instrument's supported options. Chemistry
 * selection listeners receive updateListener, which calls back update(). update() re-reads values
 * from the instrument and applies most widget changes through Display.asyncExec, so it can run off
 * the UI thread, for example from the deployment event handler.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.deployment.DeploymentStatusChangedEvent;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.instrument.power.battery.ExternalChemistrySelectionListener;
import com.jalrivio.ruskin.ui.instrument.power.battery.ExternalFreshBatterySelectionListener;
import com.jalrivio.ruskin.ui.instrument.power.battery.InternalChemistrySelectionListener;
import com.jalrivio.ruskin.ui.instrument.power.battery.InternalFreshBatterySelectionListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class PowerComposite {

    private static final Logger LOG = Logger.getLogger(PowerComposite.class);

    /**
     * Re-lays out the parent so the expanded or collapsed content gets its space. It also flips
     * isPowerCompositeExpanded, which createPowerConsumptionWidgets uses as the initial expansion
     * state.
     */
    private final class PowerConsumptionExpansionListener extends ExpansionAdapter {
        @Override
        public void expansionStateChanged(ExpansionEvent e) {
            Composite parentComposite = ((ExpandableComposite) e.getSource()).getParent();
            parentComposite.layout(true);
            parentComposite.redraw();
            isPowerCompositeExpanded = !isPowerCompositeExpanded;
        }
    }

    /**
     * Lets the battery selection listeners refresh the whole composite after the user changes a
     * chemistry.
     */
    private final class PowerUpdateListener implements InstrumentUpdateListener {
        @Override
        public void update() {
            PowerComposite.this.update();
        }
    }

    /**
     * Null when the instrument does not display internal power information.
     */
    private Combo internalChemistryCombo;
    private Button internalFreshBatteryCheckBox;

    /**
     * Null when the instrument does not display external power information.
     */
    private Combo externalChemistryCombo;
    private Button externalFreshBatteryCheckBox;

    /**
     * Holds the consumption labels. It is the client of an expandable section on generation 3.5
     * loggers and a plain composite on generation 4 in developer mode. Otherwise it is null.
     */
    private Composite powerWidgetLabelComposite;

    /**
     * Starts false, so the details section is first shown collapsed.
     */
    private boolean isPowerCompositeExpanded;

    /**
     * Holds active energy per sample, or energy per second on multi-schedule firmware.
     */
    private Label activePower;
    /**
     * Created only when sampling is not continuous, and may remain as a disposed reference after a
     * rebuild.
     */
    private Label activeTime;
    /**
     * Created only on generation 3.5 loggers.
     */
    private Label sleepPower;

    private final PowerUpdateListener updateListener = new PowerUpdateListener();
    private final ClientL2Model instrument;
    private final EventManager eventManager = new EventManager(this);

    public PowerComposite(Composite parent, ClientL2Model instrument) {
        this.instrument = instrument;
        create(parent);
    }

    private void create(Composite parent) {
        // With neither power source no widgets are built, and every widget field stays null.
        if (!instrument.hasInternalPower() && !instrument.hasExternalPower()) {
            return;
        }
        createPowerWidgets(parent);
    }

    private void createExternalPowerWidgets(Composite parent) {
        if (!instrument.displayExternalPowerInformation()) {
            return;
        }

        Composite externalPowerComposite = RBRComposite.getLabelledGenericComposite(parent,
                Messages.ConfigurationPage_EXTERNAL_LABEL);
        Composite externalPower = RBRComposite.getColumned(externalPowerComposite, 2);

        // The combo starts empty and is filled by populateExternalSourceOptions at the end of this
        // method.
        externalChemistryCombo = RBRCombo.getUnlabelled(externalPower, false, new String[] {},
                new ExternalChemistrySelectionListener(instrument, updateListener));
        ((GridData) externalChemistryCombo.getLayoutData()).widthHint = ScreenUtils.getWidgetScaling(160, 250);

        externalFreshBatteryCheckBox = RBRButton.getCheck(externalPower, false,
                Messages.ConfigurationPage_FRESH_BATTERY_LABEL, Messages.ConfigurationPage_FRESH_BATTERY_TOOLTIP,
                new EventListener[] {new ExternalFreshBatterySelectionListener(instrument, externalChemistryCombo)});
        // The fresh-battery check box is usable only while an external source is in use.
        externalFreshBatteryCheckBox.setEnabled(instrument.isUsedExternalSource());
        populateExternalSourceOptions();
    }

    private void createInternalPowerWidgets(Composite parent) {
        if (!instrument.displayInternalPowerInformation()) {
            return;
        }

        Composite internalPowerComposite = RBRComposite.getLabelledGenericComposite(parent,
                Messages.ConfigurationPage_BATTERY_LABEL);
        Composite internalPower = RBRComposite.getColumned(internalPowerComposite, 2);
        internalChemistryCombo = RBRCombo.getUnlabelled(internalPower, false, new String[] {},
                new InternalChemistrySelectionListener(instrument, updateListener));
        internalChemistryCombo.setBackground(Colours.WHITE);
        ((GridData) internalChemistryCombo.getLayoutData()).widthHint = ScreenUtils.getWidgetScaling(160, 250);

        internalFreshBatteryCheckBox = RBRButton.getCheck(internalPower, false,
                Messages.ConfigurationPage_FRESH_BATTERY_LABEL, Messages.ConfigurationPage_FRESH_BATTERY_TOOLTIP,
                new EventListener[] {new InternalFreshBatterySelectionListener(instrument)});
        // Hidden entirely on instruments without power tracking.
        internalFreshBatteryCheckBox.setVisible(instrument.hasPowerTracking());
        internalFreshBatteryCheckBox.setEnabled(instrument.isUsedInternalSource());
        populateInternalSourceOptions();
    }

    private void createPowerConsumptionWidgets(Composite parent) {
        if (!instrument.displayIntegratorPowerBudgetInformation()) {
            return;
        }
        // Generation 3.5 gets a collapsible details section. Generation 4 gets a plain composite
        // only in developer mode. Any other instrument returns here without consumption widgets.
        if (instrument.isGeneration3_5()) {
            String expandableCompositeLabel = Messages.PowerGroup_CONFIGURATION_POWER_DETAILS;
            ExpandableComposite powerConsumption = RBRComposite.getFillingExpandable(parent, expandableCompositeLabel,
                    new PowerConsumptionExpansionListener());
            powerWidgetLabelComposite = RBRComposite.get(powerConsumption);
            powerConsumption.setClient(powerWidgetLabelComposite);
            powerConsumption.setEnabled(true);
            powerConsumption.setExpanded(isPowerCompositeExpanded);
        } else if ((RuntimeOptions.isDeveloper() && instrument.getFirmwareType().isGeneration4())) {
            powerWidgetLabelComposite = RBRComposite.get(parent);
        } else {
            return;
        }
        // The labels must exist before updatePowerValues writes into them.
        drawPowerWidgets();
        updatePowerValues();
    }

    private void createPowerWidgets(Composite parent) {
        createInternalPowerWidgets(parent);
        createExternalPowerWidgets(parent);
        createPowerConsumptionWidgets(parent);
    }

    public void dispose() {
        eventManager.dispose();
    }

    private void drawPowerWidgets() {
        // Each label and its paired label are disposed through their container. Once the first one
        // disposes the shared parent, isAccessible skips the second. The fields keep pointing at
        // the disposed labels until they are reassigned below.
        getPowerLabels().forEach(label -> {
            if (WidgetUtilities.isAccessible(label)) {
                // Dispose the container rather than the Label because this will let RBRLabel#pack() work
                label.getParent().dispose();
            }
        });
        // Multi-schedule firmware reuses activePower as a single energy-per-second label.
        if (instrument.getFirmwareType().isMultiSchedule()) {
            createEnergyPerSecondLabel();
        } else {
            activePower = RBRLabel.get(powerWidgetLabelComposite,
                    Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_POWER_LABEL, "");

            // With continuous power there is no idle gap between samples, so no active-time label
            // is made. Any earlier activeTime is left disposed, not nulled.
            if (!isContinuousPowerEnabled()) {
                activeTime = RBRLabel.get(powerWidgetLabelComposite,
                        Messages.ConfigurationPage_POWER_CONSUMPTION_ACTIVE_TIME_LABEL, "");
            }
        }

        // On other firmware sleepPower is not created, and updatePowerValues then returns at its
        // accessibility check.
        if (instrument.isGeneration3_5()) {
            sleepPower = RBRLabel.get(powerWidgetLabelComposite,
                    Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_LABEL, "");
        }
        // Lays out the rebuilt labels inside the container.
        powerWidgetLabelComposite.layout(true, true);
    }

    private void createEnergyPerSecondLabel() {
        activePower = RBRLabel.get(powerWidgetLabelComposite,
                Messages.PowerGroup_ENERGY_PER_SECOND, "");
    }

    private boolean enableWidget() {
        // Battery settings are locked while the logger is enabled, erasing, downloading or writing
        // parameters.
        if (getInstrumentState().isEnabled()
                || getInstrumentState().isErasing()
                || instrument.isDownloading()
                || instrument.isWritingParameters()) {
            return false;
        }
        return true;
    }

    private InstrumentState getInstrumentState() {
        try {
            return instrument.getInstrumentState();
        } catch (RBRFatalException e) {
            LOG.error(e.getMessage());
            return L2State.UNKNOWN;
        }
    }

    private List<Label> getPowerLabels() {
        // Lists each created label followed by its paired label, in active, time, sleep order. The
        // list is empty when none exist.
        List<Label> labels = new ArrayList<>();
        if (Objects.nonNull(activePower)) {
            labels.add(activePower);
            labels.add(activePower.getPairedLabel());
        }
        if (Objects.nonNull(activeTime)) {
            labels.add(this.activeTime);
            labels.add(this.activeTime.getPairedLabel());
        }
        if (Objects.nonNull(sleepPower)) {
            labels.add(this.sleepPower);
            labels.add(this.sleepPower.getPairedLabel());
        }
        return labels;
    }

    private boolean isContinuousPowerEnabled() {
        if (!instrument.getSamplingMode().isContinuousSampling()) {
            return false;
        }

        // True only when the logging period equals the sample on-time. For example, 1000 and 1000
        // give true, and 1000 and 250 give false.
        if (instrument.getLoggingSamplingPeriod() - instrument.getSampleOnTime() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Appends the supported options to what the combos already hold. It touches both combos
     * directly, so both sections must have been built.
     */
    public void populate() {
        populateInternalSourceOptions();
        populateExternalSourceOptions();
    }

    private void populateExternalSourceOptions() {
        for (Battery b : instrument.getSupportedExternalSourceOptions()) {
            // The chemistry name is both the item text and the setData key for its Battery.
            externalChemistryCombo.add(b.getChemistryName());
            externalChemistryCombo.setData(b.getChemistryName(), b);
        }

        externalChemistryCombo.select(externalChemistryCombo.indexOf(instrument.getConnectedExternalSource()));
        // The combo is enabled only when there is a real choice, that is more than one option.
        externalChemistryCombo.setEnabled(externalChemistryCombo.getItems().length > 1);
        updateExternalBatteryWidgets();
    }

    private void populateInternalSourceOptions() {
        for (Battery b : instrument.getSupportedInternalSourceOptions()) {
            internalChemistryCombo.add(b.getChemistryName());
            internalChemistryCombo.setData(b.getChemistryName(), b);
        }

        internalChemistryCombo.select(internalChemistryCombo.indexOf(instrument.getInstalledBatteryChemistry()));
        internalChemistryCombo.setEnabled(internalChemistryCombo.getItems().length > 1);
        updateInternalPowerWidgets();
    }

    /**
     * Update widgets that need/may be updated with "instrument variables" values (config values)
     *
     * @param event {@link DeploymentStatusChangedEvent}. Not explicitly used. Simply retained as an endpoint that is
     *            called when configuration may be updated. Update() does the actual value updating
     */
    @Subscribe
    public void handleConfigurationChange(DeploymentStatusChangedEvent event) {
        // Events for other instruments, matched by serial ID, are ignored.
        if (!instrument.getSerialID().equals(event.getSerialId())) {
            return;
        }
        update();
    }

    public void update() {
        // Enablement is applied at once, while the widget selections queued by the two update
        // calls run later on the UI thread.
        updatePowerValues();
        updateInternalPowerWidgets();
        updateExternalBatteryWidgets();
        updateBatteryEnabledState(enableWidget());
    }

    private void updateBatteryEnabledState(boolean isEnabled) {
        if (WidgetUtilities.isAccessible(internalChemistryCombo, internalFreshBatteryCheckBox)) {
            // The internal combo also needs more than one item, while the external combo below
            // follows isEnabled alone.
            internalChemistryCombo.setEnabled(isEnabled && internalChemistryCombo.getItemCount() > 1);
            internalFreshBatteryCheckBox.setEnabled(isEnabled && instrument.isUsedInternalSource());
        }
        if (WidgetUtilities.isAccessible(externalChemistryCombo, externalFreshBatteryCheckBox)) {
            externalChemistryCombo.setEnabled(isEnabled);
            externalFreshBatteryCheckBox.setEnabled(isEnabled && instrument.isUsedExternalSource());
        }
    }

    private void updateExternalBatteryWidgets() {
        // Widget accessibility is checked on the calling thread before queueing. The internal
        // variant checks inside the queued task.
        if (!instrument.hasExternalPower() || !WidgetUtilities.isAccessible(externalChemistryCombo)) {
            return;
        }
        Display.getDefault().asyncExec(() -> {
            externalChemistryCombo.select(instrument.getExternalBatteryChemistry());
            // Shown as fresh only when used capacity is exactly 0 and some chemistry is selected.
            externalFreshBatteryCheckBox.setSelection(instrument.getUsedExternalCapacity() == 0
                    && externalChemistryCombo.getSelectionIndex() >= 0);
        });
    }

    private void updateInternalPowerWidgets() {
        if (!instrument.hasInternalPower()) {
            return;
        }
        Display.getDefault().asyncExec(() -> {
            if (!WidgetUtilities.isAccessible(internalChemistryCombo)) {
                return;
            }
            internalChemistryCombo.select(instrument.getInstalledBatteryChemistry());
            // The same fresh rule applies here: used capacity exactly 0 and a chemistry selected.
            internalFreshBatteryCheckBox.setSelection(instrument.getUsedInternalBatteryCapacity() == 0
                    && internalChemistryCombo.getSelectionIndex() >= 0);
        });
    }

    /**
     * Tells whether a power value is non-zero but too small to be shown at the displayed precision.
     *
     * @param value a value already converted to the unit shown in the label
     * @return true if the value is non-zero and below 0.01
     */
    private boolean lowPowerMode(double value) {
        // Example: 0.004 gives true, while 0 and 0.01 give false.
        if (value == 0 || value >= 0.01) {
            return false;
        }
        return true;
    }

    private void updatePowerValues() {
        // Multi-schedule firmware has its own single-label path.
        if (instrument.getFirmwareType().isMultiSchedule()) {
            updateGen4PowerValues();
            return;
        }

        // Runs for instruments that are not small loggers, and for Coda sensors.
        if (!instrument.isSmallLogger() || instrument.getModelType().isCodaSensor()) {
            // All three widgets must be live, so in practice only the generation 3.5 layout gets
            // past this check.
            if (!WidgetUtilities.isAccessible(activePower, sleepPower, powerWidgetLabelComposite)) {
                return;
            }
            // Values are read on the calling thread before queueing. Joules are scaled by 1000 to
            // mJ, and sleep power by a million for the µW label. For example, 0.0000123 J becomes
            // 0.0123 mJ, shown as "0.01 mJ".
            final long sampleOnTime = instrument.getSampleOnTime();
            final double activeMilliJoulesPerSample = instrument.calculateActiveJoulesRequiredPerSample() * 1000.0;
            final double sleepPowerPerSample = instrument.calculatePowerForSleep() * 1000.0 * 1000.0;

            Display.getDefault().asyncExec(() -> {
                final List<Label> powerLabels = getPowerLabels();
                // The composite may have been rebuilt or disposed before this task runs.
                if (Objects.isNull(powerLabels) || powerLabels.isEmpty() || activePower.isDisposed()) {
                    return;
                }

                final String sleepSamplePower = isContinuousPowerEnabled()
                        ? String.format("NA (%s)",
                                Messages.ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL)
                        : String.format("%.0f µW", sleepPowerPerSample);
                // Any change in the sleep text rebuilds every label first. This also adds or drops
                // the active-time label when continuous mode toggles.
                if (!sleepPower.getText().equals(sleepSamplePower)) {
                    drawPowerWidgets();
                }
                // Regime schedules get "NA" with an explanatory tooltip.
                if (instrument.hasRegimesSchedule()) {
                    activePower.setText("NA");
                    WidgetUtilities.setToolTipTextIfUpdated(activePower, Messages.PowerGroup_REGIMES_POWER_UNSUPPORTED);
                } else {
                    // Values below the displayed precision are shown as "<0.01" rather than rounded.
                    String valueText = lowPowerMode(activeMilliJoulesPerSample)
                            ? "<0.01 mJ"
                            : String.format("%.2f mJ", activeMilliJoulesPerSample);
                    activePower.setText(valueText);
                    WidgetUtilities.setToolTipTextIfUpdated(activePower, "");
                }
                sleepPower.setText(sleepSamplePower);
                // Skipped when no active-time label exists or the old one was disposed.
                if (Objects.nonNull(activeTime) && !activeTime.isDisposed()) {
                    activeTime.setText(String.format("%d ms", sampleOnTime));
                    activeTime.pack(true);
                }

                // Asks the layout to account for the new text widths.
                powerWidgetLabelComposite.requestLayout();
            });
        }
    }

    private void updateGen4PowerValues() {
        // Generation 4 consumption labels exist only in developer mode, so nothing is updated
        // otherwise.
        if (!RuntimeOptions.isDeveloper()) {
            return;
        }
        // The value is not scaled here and is formatted to three decimals. For example, 0.0234
        // shows as "0.023 mJ/s" and 0.004 as "<0.01 mJ/s".
        final double activeMilliJoulesPerSecond = instrument.calculateActiveJoulesRequiredPerSample();

        Display.getDefault().asyncExec(() -> {
            // activePower is null when no consumption widgets were created.
            if (activePower == null || activePower.isDisposed()) {
                return;
            }
            if (instrument.hasRegimesSchedule()) {
                activePower.setText("NA");
                WidgetUtilities.setToolTipTextIfUpdated(activePower, Messages.PowerGroup_REGIMES_POWER_UNSUPPORTED);
            } else {
                // Values below the displayed precision are shown as "<0.01" rather than rounded.
                final String valueText = lowPowerMode(activeMilliJoulesPerSecond)
                        ? "<0.01 mJ/s"
                        : String.format("%.3f mJ/s", activeMilliJoulesPerSecond);
                activePower.setText(valueText);
                WidgetUtilities.setToolTipTextIfUpdated(activePower, "");
            }

            activePower.pack(true);
            powerWidgetLabelComposite.requestLayout();
        });
    }
}
