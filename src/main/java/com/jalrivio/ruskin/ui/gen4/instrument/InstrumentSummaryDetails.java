/*
 * Shows firmware, connection, power source and battery readings for an instrument as rows in a
 * two-column composite, and keeps the power rows current by polling. The constructor builds the
 * rows, then schedules a PowerPollingRunnable every 5 seconds on a private single-thread
 * scheduler. Each successful poll posts updatePowerValue to the SWT display thread, which rewrites
 * only the power labels that were created. Which power rows exist depends on the instrument's
 * generation, its power sources and regulator power; dispose() must be called to stop the polling
 * thread.
 */
package com.jalrivio.ruskin.ui.gen4.instrument;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Graphical information about the firmware, connection and power status of the
 * instrument.
 */
public class InstrumentSummaryDetails {

    /**
     * Power labels stay null when their row is not created, which is why updatePowerValue checks
     * each one before writing.
     */
    private Label sourceLabel;
    private Label internalPowerLabel;
    private Label internalUsedLabel;
    private Label externalPowerLabel;

    private Label internalStateOfChargeLabel;
    private Label externalStateOfChargeLabel;

    private final ClientL2Model instrument;
    /**
     * A single thread means polls never overlap; it is stopped only by dispose().
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private PowerPollingRunnable powerPolling;

    public InstrumentSummaryDetails(Composite parent, ClientL2Model instrument) {
        this.instrument = instrument;

        // Rows are created before polling is scheduled, so the label fields are assigned before
        // any updatePowerValue can be posted.
        create(parent);

        powerPolling = new PowerPollingRunnable(this, instrument);
        // An initial delay of 0 runs the first poll at once; the 5-second delay counts from the
        // end of one poll to the start of the next.
        scheduler.scheduleWithFixedDelay(powerPolling,
                0,
                5,
                TimeUnit.SECONDS);
    }

    public void dispose() {
        // shutdownNow interrupts a running poll and cancels the schedule; an updatePowerValue
        // already queued on the display can still run afterwards.
        scheduler.shutdownNow();
    }

    /*
     * Power section
     */

    protected void updatePowerValue() {
        // Update power source labels
        if (WidgetUtilities.isAccessible(sourceLabel)) {
            // Reached from PowerPollingRunnable through Display.asyncExec, so these widget writes
            // happen on the SWT thread; sourceLabel is created for every instrument.
            sourceLabel.setText(getInstrumentPowerSource());
        }

        if (WidgetUtilities.isAccessible(internalPowerLabel)) {
            Optional.ofNullable(internalPowerLabel).ifPresent(l -> l.setText(getInstrumentInternalPower()));
        }
        if (WidgetUtilities.isAccessible(internalUsedLabel)) {
            // internalUsedLabel exists only in developer runtime mode; the used capacity gets two
            // decimals and a J suffix, e.g. 3.5 gives "3.50J".
            Optional.ofNullable(internalUsedLabel).ifPresent(l -> l.setText(String.format("%.2fJ", instrument.getUsedInternalBatteryCapacity())));
        }
        if (WidgetUtilities.isAccessible(internalStateOfChargeLabel)) {
            Optional.ofNullable(internalStateOfChargeLabel).ifPresent(l -> l.setText(getInternalInstrumentStateOfCharge()));
        }

        if (WidgetUtilities.isAccessible(externalPowerLabel)) {
            Optional.ofNullable(externalPowerLabel).ifPresent(l -> l.setText(getInstrumentExternalPower()));
        }
        if (WidgetUtilities.isAccessible(externalStateOfChargeLabel)) {
            Optional.ofNullable(externalStateOfChargeLabel).ifPresent(l -> l.setText(getExternalInstrumentStateOfCharge()));
        }
    }

    /*
     * Widget creation methods
     */

    private void addSpacer(Composite parent) {
        // Adds two empty labels as a blank gap before a power section in the two-column grid.
        RBRLabel.get(parent, "", "");
        RBRLabel.get(parent, "", "");
    }

    /**
     * Generates the detail section, depending on the instrument generation
     */
    private void create(Composite parent) {
        // Create a composite that has 2 columns
        Composite detailsComposite = RBRComposite.getColumned(parent, 2);

        // The call order here is the row order on screen: firmware, connection, power source, then
        // the power sections.
        createFirmwareDetails(detailsComposite);
        createConnectionDetails(detailsComposite);
        createSourceDetails(detailsComposite);

        // Generation 4 adds spacers and state-of-charge rows; other generations get only the
        // voltage rows, with no spacer.
        if (instrument.isGeneration4()) {
            createInternalPowerDetailsGen4(detailsComposite);
            createExternalPowerDetailsGen4(detailsComposite);
        } else {
            createInternalPowerDetails(detailsComposite);
            createExternalPowerDetails(detailsComposite);
        }
    }

    /**
     * Create labels for Generation 4 power details
     */
    private void createExternalPowerDetailsGen4(Composite parent) {
        // Without external power nothing is added, not even the spacer.
        if (!instrument.hasExternalPower())
            return;
        addSpacer(parent);
        createExternalPowerDetails(parent);
        createExternalStateOfChargeDetails(parent);
    }

    /**
     * Create labels for Generation 4 power details
     */
    private void createInternalPowerDetailsGen4(Composite parent) {
        // Skipped when there is no internal power or when regulator power is present, so the same
        // test inside the two helpers called below always passes here.
        if (!instrument.hasInternalPower() || instrument.hasRegulatorPower())
            return;
        addSpacer(parent);
        createInternalPowerDetails(parent);
        createInternalStateOfChargeDetails(parent);
    }

    private void createExternalStateOfChargeDetails(Composite parent) {
        // Also skipped with regulator power, so an instrument with both external and regulator
        // power shows the external voltage but no external charge row.
        if (!instrument.hasExternalPower()
                || instrument.hasRegulatorPower())
            return;
        String socToolTip = Messages.InstrumentSummaryDetails_SoC_External_Tooltip;
        externalStateOfChargeLabel = RBRLabel.get(parent,
                Messages.InstrumentSummaryDetails_SoC,
                socToolTip,
                getExternalInstrumentStateOfCharge(),
                socToolTip,
                null);
    }

    private void createInternalStateOfChargeDetails(Composite parent) {
        if (!instrument.hasInternalPower()
                || instrument.hasRegulatorPower())
            return;
        String socToolTip = Messages.InstrumentSummaryDetails_SoC_Tooltip;
        internalStateOfChargeLabel = RBRLabel.get(parent,
                Messages.InstrumentSummaryDetails_SoC,
                socToolTip,
                getInternalInstrumentStateOfCharge(),
                socToolTip,
                null);
    }

    /*
     * Instrument details
     */

    private void createConnectionDetails(Composite parent) {
        // Connection text and tooltip are read once at creation; updatePowerValue does not refresh
        // this row.
        RBRLabel.get(parent, Messages.L2InformationPage_CONNECTION, // Label
                "", // Label tool tip
                getInstrumentConnection(), // Text
                getInstrumentConnectionTooltip()); // Text tool tip
    }

    private void createExternalPowerDetails(Composite parent) {
        if (!instrument.hasExternalPower())
            return;
        externalPowerLabel = RBRLabel.get(parent, Messages.L2InformationPage_EXTERNAL, getInstrumentExternalPower());
    }

    private void createFirmwareDetails(Composite parent) {
        Label firmwareLabel = RBRLabel.get(parent,
                Messages.L2InformationPage_FIRMWARE,
                instrument.getFirmwareString());

        // Developer firmware builds are shown in orange.
        if (instrument.isDeveloperVersion()) {
            firmwareLabel.setForeground(Colours.ORANGE);
        }
    }

    private void createInternalPowerDetails(Composite parent) {
        if (!instrument.hasInternalPower() || instrument.hasRegulatorPower())
            return;

        internalPowerLabel = RBRLabel.get(parent, Messages.L2InformationPage_INTERNAL, getInstrumentInternalPower());
        // The used-capacity row appears only in developer runtime mode, so internalUsedLabel is
        // null otherwise.
        if (RuntimeOptions.isDeveloper()) {
            internalUsedLabel = RBRLabel.get(parent, "Used", String.format("%.2fJ", instrument.getUsedInternalBatteryCapacity()));
        }
    }

    private void createSourceDetails(Composite parent) {
        sourceLabel = RBRLabel.get(parent, Messages.L2InformationPage_POWER_GROUP, getInstrumentPowerSource());
    }

    private String getInstrumentConnection() {
        return instrument.getLink().toString();
    }

    private String getInstrumentConnectionTooltip() {
        // Only serial, TCP and the two Wi-Fi link types get a tooltip, and any other link gives an
        // empty string; e.g. a serial link at 115200 gives "Serial connection: 115200 baud".
        switch(instrument.getLink()) {
        case SERIAL:
            return String.format("Serial connection: %d baud", instrument.getSerialConnectionSpeed());
        case TCP:
            return String.format("TCP connection: %s", instrument.getPort());
        case WIFI:
        case WIFI_WIFLY:
            return String.format("Wi-Fi connection: %s", instrument.getPort());
        default:
            return "";
        }
    }

    private String getInstrumentExternalPower() {
        // The masked voltage is printed with two decimals, e.g. 12.0 gives "12.00V".
        return String.format("%.2fV", maskLowVoltage(instrument.getExternalPower()));
    }

    private String getInstrumentInternalPower() {
        return String.format("%.2fV", maskLowVoltage(instrument.getInternalPower()));
    }

    private String getInstrumentPowerSource() {
        return instrument.getPowerSource().toString();
    }

    private String getExternalInstrumentStateOfCharge() {
        double capacity = instrument.getDeratedExternalBatteryCapacity();
        double used = instrument.getUsedExternalCapacity();

        return getStateOfCharge(capacity, used);
    }

    private String getInternalInstrumentStateOfCharge() {
        double capacity = instrument.getDeratedInternalBatteryCapacity();
        double used = instrument.getUsedInternalBatteryCapacity();

        return getStateOfCharge(capacity, used);
    }

    private String getStateOfCharge(double capacity, double used) {
        // Remaining share of derated capacity in percent, clamped at 0 when used exceeds capacity;
        // zero capacity yields 0 instead of dividing by zero.
        double percentage = capacity == 0 ? 0 : 100 * Math.max(0, (capacity - used)) / capacity;
        // Rounds to the nearest 10 percent: capacity 1000 and used 340 give 66, then 6.6 rounds to
        // 7, so 70; exactly 65 gives 6.5, which Math.round takes up to 7, also 70.
        double roundedPercentage = Math.round(percentage / 10) * 10;

        // Printed with no decimals and a percent sign, e.g. "70%".
        return String.format("%.0f%%", roundedPercentage);
    }

    private double maskLowVoltage(double voltage) {
        // Generation 4 instruments report voltages of 0.5V or less as zero
        if (instrument.isGeneration4()) {
            // The threshold is inclusive: 0.5 becomes 0.0 and shows "0.00V", while 0.51 shows
            // "0.51V"; other generations pass voltages through unchanged.
            return (voltage <= 0.5) ? 0.0 : voltage;
        }
        return voltage;
    }
}
