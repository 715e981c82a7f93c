/*
 * Models how long a simulated Gen4 instrument can run on battery and on memory at a chosen
 * sampling rate, and shows the results in read-only fields. createDialogArea builds two combos, a
 * tracing checkbox and five field groups, then runs one calculation. Each combo change calls
 * displayAutonomyCalculations, which builds a new description for the selected instrument, sets
 * its schedules to the chosen rate, and asks AutonomyEngineGen4 for energy, battery life, memory
 * life and data rate. It then fills every field and calls populateInstrumentConfiguration. All
 * field widgets must exist before the first calculation runs, because it writes to each of them.
 */
package com.jalrivio.ruskin.ui.widgets.dialogs;

import com.jalrivio.ruskin.common.logger2.SamplingFeature;
import com.jalrivio.ruskin.data.gen4.AutonomyEngineGen4;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.PCBA;
import com.jalrivio.ruskin.data.gen4.PowerDescription;
import com.jalrivio.ruskin.data.gen4.PowerModel;
import com.jalrivio.ruskin.data.gen4.Sensor;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.schedule.SamplingSchedule;
import com.jalrivio.ruskin.factory.product.component.SensorPack;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.simulator.gen4.description.L4Description;
import com.jalrivio.ruskin.simulator.gen4.description.Sl4Description;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dismiss-only dialog: it computes and displays values but keeps nothing once closed.
 */
public class PowerValuesDialog extends RBRDialog {

    private static final int DIALOG_WIDTH = 900;
    private static final int DIALOG_HEIGHT = 850;

    /**
     * Returned unchanged by getInitialLocation, so the dialog opens at the point the caller passed
     * in.
     */
    private Point initiaLocation;
    private Combo instrumentCombo;
    private Combo samplingRateCombo;

    // Limiting factor fields
    private Text limitingFactorText;
    private Text deploymentDurationText;
    private Text headroomText;

    // Battery autonomy fields
    private Text batteryCapacityText;
    private Text batteryLifeText;
    private Text batteryTotalBytesText;

    // Memory autonomy fields
    private Text memoryCapacityText;
    private Text bytesPerSecondText;
    private Text memoryLifeText;

    // Power breakdown fields
    private Text activePowerText;

    // Instrument Configuration fields
    private Text mainboardPcbaText;
    private Text mainboardPowerText;
    private Text sensorsListText;

    // Instruments
    private String []INSTRUMENTS = {"RBRsolo\u2074 D", "RBRsolo\u2074 T",
            "RBRduet\u2074 T.D", "RBRduraturo\u2074 T", "RBRduraturo\u2074 D", "RBRduraturo\u2074 T.D"};

    // Sampling Rates
    private String []SAMPLING_RATES = {"10 sec (0.1 Hz)", "1 Hz", "2 Hz", "4 Hz", "8 Hz", "16 Hz", "32 Hz"};
    /**
     * Parallel to SAMPLING_RATES and SAMPLING_RATES_HZ: the combo's selection index picks the same
     * slot in all three, e.g. index 3 is "4 Hz", FAST4 and 4.0. The three arrays must keep the
     * same length and order.
     */
    private SamplingFeature [] SAMPLING_FEATURES = { SamplingFeature.NONE, SamplingFeature.NONE, SamplingFeature.NONE2, SamplingFeature.FAST4, SamplingFeature.FAST8,
            SamplingFeature.FAST16, SamplingFeature.FAST32};

    /**
     * Rates above 1 are applied as whole samples per second; the rest are turned into a sampling
     * period in milliseconds.
     */
    private double []SAMPLING_RATES_HZ = { 0.1, 1, 2, 4, 8, 16, 32};


    public PowerValuesDialog(Shell parentShell, Point intialLocation) {
        super( "Power Values", DIALOG_WIDTH, DIALOG_HEIGHT);
        this.initiaLocation = intialLocation;
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        return initiaLocation;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        var composite = (Composite) super.createDialogArea(parent);
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(gd);
        composite.setLayout( GridLayoutFactory.getBuilder().withLeftMargin(10)
                .withRightMargin(5).withNumberOfColumns(2).build());

        // Instrument selection dropdown at top
        instrumentCombo = RBRCombo.get(composite, "Instrument", INSTRUMENTS, new SelectionListener());
        samplingRateCombo = RBRCombo.get(composite, "Sampling Rate", SAMPLING_RATES, new SelectionListener());
        // Index 2 is "2 Hz", the same index displayAutonomyCalculations falls back to when nothing
        // is selected.
        samplingRateCombo.select(2);

        var button = RBRButton.getCheck(composite, "Enable Autonomy Engine tracing", new TraceButtonListener());
        // Boolean.getBoolean reads the JVM system property, so the checkbox starts out matching
        // whatever TraceButtonListener or the launch settings last set.
        button.setSelection(Boolean.getBoolean("ruskin.trace.autonomy"));

        // Limiting factor group
        createLimitingFactorGroup(composite);

        // Battery autonomy group
        createBatteryAutonomyGroup(composite);

        // Memory autonomy group
        createMemoryAutonomyGroup(composite);

        // Power breakdown group
        createPowerBreakdownGroup(composite);

        // Instrument Configuration group
        createInstrumentConfigurationGroup(composite);

        // Layout happens before the initial calculation, and that calculation comes after all five
        // groups are built, because it writes into every text field.
        composite.layout(true);
        composite.update();

        // Initialize with default values
        displayAutonomyCalculations(instrumentCombo.getText());

        return composite;
    }

    private void createLimitingFactorGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Limiting Factor");
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, false);
        // The parent grid has two columns. Limiting Factor, Energy Consumption and Instrument
        // Configuration span both columns, while the battery and memory groups each take one
        // column and sit side by side.
        gd.horizontalSpan = 2;
        group.setLayoutData(gd);
        group.setLayout(new GridLayout(2, false));

        Label label1 = new Label(group, SWT.NONE);
        label1.setText("Limiting Resource:");
        limitingFactorText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        limitingFactorText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));

        Label label2 = new Label(group, SWT.NONE);
        label2.setText("Deployment Duration:");
        deploymentDurationText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        deploymentDurationText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));

        Label label3 = new Label(group, SWT.NONE);
        label3.setText("Headroom:");
        headroomText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        headroomText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));
    }

    private void createBatteryAutonomyGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Battery Autonomy");
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, false);
        group.setLayoutData(gd);
        group.setLayout(new GridLayout(2, false));

        Label label1 = new Label(group, SWT.NONE);
        label1.setText("Battery Capacity:");
        batteryCapacityText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        batteryCapacityText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));

        Label label2 = new Label(group, SWT.NONE);
        label2.setText("Battery Life:");
        batteryLifeText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        batteryLifeText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));

        Label label3 = new Label(group, SWT.NONE);
        label3.setText("Total Bytes:");
        batteryTotalBytesText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        batteryTotalBytesText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));
    }

    private void createMemoryAutonomyGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Memory Autonomy");
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, false);
        group.setLayoutData(gd);
        group.setLayout(new GridLayout(2, false));

        Label label1 = new Label(group, SWT.NONE);
        label1.setText("Memory Capacity:");
        memoryCapacityText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        memoryCapacityText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));

        Label label2 = new Label(group, SWT.NONE);
        label2.setText("Bytes per Second:");
        bytesPerSecondText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        bytesPerSecondText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));

        Label label4 = new Label(group, SWT.NONE);
        label4.setText("Memory Life:");
        memoryLifeText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        memoryLifeText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));
    }

    private void createPowerBreakdownGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Energy Consumption");
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, false);
        gd.horizontalSpan = 2;
        group.setLayoutData(gd);
        group.setLayout(new GridLayout(2, false));

        Label label1 = new Label(group, SWT.NONE);
        label1.setText("Energy per second:");
        activePowerText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        activePowerText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));
    }

    private void createInstrumentConfigurationGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Instrument Configuration");
        GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true);
        gd.horizontalSpan = 2;
        group.setLayoutData(gd);
        group.setLayout(new GridLayout(2, false));

        Label label1 = new Label(group, SWT.NONE);
        label1.setText("Mainboard PCBA:");
        mainboardPcbaText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        mainboardPcbaText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));

        Label label2 = new Label(group, SWT.NONE);
        label2.setText("Mainboard Power:");
        mainboardPowerText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        mainboardPowerText.setLayoutData(new GridData( SWT.FILL,
                SWT.CENTER, true, false));

        Label label3 = new Label(group, SWT.NONE);
        label3.setText("Sensors:");
        // Top alignment keeps the label level with the first line of the multi-line sensor text
        // rather than centred beside it.
        label3.setLayoutData(new GridData( GridData.BEGINNING, SWT.BEGINNING, false, false));

        sensorsListText = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gd2 = new GridData( SWT.FILL, SWT.FILL, true, true);
        // Gives the wrapping, scrollable sensor list a preferred height of 120 pixels; it also
        // grabs the extra vertical space in the group.
        gd2.heightHint = 120;
        sensorsListText.setLayoutData(gd2);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only a Dismiss button using CANCEL_ID is created, so there is no OK action and closing
        // the dialog applies nothing.
        createButton(parent, IDialogConstants.CANCEL_ID, "Dismiss", false);
    }

    /**
     * Recomputes everything from scratch on each call: it builds a new description, applies the
     * rate, runs the engine, and writes every field. The rate index is read here from
     * samplingRateCombo, not passed in.
     */
    private void displayAutonomyCalculations(String instrumentName) {
        try {
            // Get the descriptor for the selected instrument
            var selectedIndex = samplingRateCombo.getSelectionIndex();
            if (selectedIndex < 0) {
                // An index of -1 means no selection; falling back to index 2 keeps the three array
                // lookups in range.
                selectedIndex = 2;
            }
            var description = getInstrumentDescription(instrumentName, SAMPLING_FEATURES[selectedIndex]);
            // null comes back only for a name that matches no switch case. In that case only the
            // limiting-factor field is changed, and the other fields keep their previous values.
            if (description == null) {
                limitingFactorText.setText("Unable to create description for: " + instrumentName);
                return;
            }

            // Get sampling schedules
            var schedules = description.getActiveSamplingSchedules();

            // Apply the selected sampling rate to the schedules
            if (SAMPLING_RATES_HZ[selectedIndex] > 1) {
                // The cast truncates, but every listed rate above 1 is a whole number, so 4.0
                // becomes exactly 4 samples per second. 1 Hz is not handled here, because the test
                // is strictly greater than 1.
                var sampling = SAMPLING_RATES_HZ[selectedIndex];
                schedules.forEach(schedule -> schedule.setSamplesPerSecond((int) sampling));
            } else {
                // Period is the reciprocal of the rate: 0.1 Hz gives 1 / 0.1 * 1000 = 10000 ms,
                // and 1 Hz gives 1000 ms.
                var millisec = (long) ((1 / SAMPLING_RATES_HZ[selectedIndex]) * 1000);
                schedules.forEach(schedule -> schedule.setSamplingPeriod(millisec));
            }

            // Every engine call comes after the schedule update, so each result reflects the
            // selected rate rather than the description's default.
            double powerMilliJoulesPerSecond = AutonomyEngineGen4.calculateActiveMilliJoulesRequiredPerSecond(description);

            long batteryLifeMs = AutonomyEngineGen4.maximizeScheduleForBatteryUsageInMilliseconds(description);
            // Memory life comes from the selected configuration's schedules, the data type and the
            // storage size, while bytes per second below uses the active schedules list.
            long memoryLifeMs = AutonomyEngineGen4.maximizeScheduleLengthForMemory(description.getSelectedConfiguration().getSchedules(), description.getDataType(), description.getStorage().getSize());
            double bytesPerSecond = AutonomyEngineGen4.calculateBytesPerSecond(schedules, description.getDataType());

            // Determine limiting factor
            if (batteryLifeMs < memoryLifeMs) {
                // Battery wins only when strictly shorter, so equal lives fall to the MEMORY
                // branch. Example: battery 100 days and memory 150 days gives BATTERY, with
                // headroom of 50 days and 50.0% extra.
                limitingFactorText.setText("BATTERY");
                deploymentDurationText.setText(String.format("%,d days (%.2f years)",
                        getDays(batteryLifeMs), getYears(batteryLifeMs)));
                // The percentage divides by batteryLifeMs, which is safe only while battery life
                // is non-zero. The memory branch shows days and no percentage.
                headroomText.setText(String.format("Memory: %,d days (%.1f%% extra)",
                        getDays(memoryLifeMs - batteryLifeMs), (memoryLifeMs - batteryLifeMs) * 100.0 / batteryLifeMs));
            } else {
                limitingFactorText.setText("MEMORY");
                deploymentDurationText.setText(String.format("%,d days (%.2f years)",
                        getDays(memoryLifeMs), getYears(memoryLifeMs)));
                // When both lives are equal, this shows 0 days of battery headroom.
                headroomText.setText(String.format("Battery: %,d days",
                        getDays(batteryLifeMs - memoryLifeMs)));
            }

            // Display battery autonomy results
            batteryCapacityText.setText(String.format("%.1f kJ",
                    description.getRemainingBatteryCapacity() / 1000.0));
            // The capacity above is the description's remaining capacity divided by 1000 and
            // labelled kJ. Battery life is shown again here whichever resource limits the
            // deployment.
            batteryLifeText.setText(String.format("%,d days (%.2f years)",
                    getDays(batteryLifeMs), getYears(batteryLifeMs)));
            // This is the data written if the battery ran its full life, regardless of memory
            // size. For example, 12 bytes/s over 864,000,000 ms (864,000 s) gives 10,368,000
            // bytes.
            batteryTotalBytesText.setText(String.format("%,d bytes",
                    (long)(bytesPerSecond * batteryLifeMs/1000.0)));

            // Display memory autonomy results
            bytesPerSecondText.setText(String.format("%.1f bytes/s", bytesPerSecond));
            // Uses decimal gigabytes (10^9 bytes), not 2^30.
            memoryCapacityText.setText(String.format("%.2f GB",
                    description.getStorage().getSize() / 1_000_000_000.0));
            memoryLifeText.setText(String.format("%,d days (%.2f years)",
                    getDays(memoryLifeMs), getYears(memoryLifeMs)));

            // Display power breakdown
            activePowerText.setText(String.format("%.3f mJ/s", powerMilliJoulesPerSecond));

            // Display instrument configuration
            populateInstrumentConfiguration(description);

        } catch (Exception e) {
            // Any failure, including one from the engine, reports only in the limiting-factor
            // field and prints the stack trace. The fields already written in this pass keep their
            // new values, and the rest keep their old ones.
            limitingFactorText.setText("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fills the configuration group from the same description used for the calculations: it shows
     * the mainboard's identity and power figures, then one entry per sensor with its power model
     * data.
     */
    private void populateInstrumentConfiguration(Gen4Description description) {
        try {
            var powerModel = description.getPowerModel();

            // Get Mainboard PCBA information
            String mainboardPCBA = "Unknown";
            var pcbaList = description.getPcbaList();
            var mainBoard = AutonomyEngineGen4.getMainBoardPCBA(pcbaList);
            if (mainBoard != null) {
                // When the engine finds no main board, the literal "Unknown" is both displayed and
                // used as the lookup key for mainboard power, so the power field then depends on
                // how getPcbaPower handles that key.
                mainboardPCBA = mainBoard.getProductNumber();
            }
            // Get mainboard power description
            var mainboardPower = powerModel.getPcbaPower(mainboardPCBA, description.getFirmwareVersion());

            mainboardPcbaText.setText(mainboardPCBA);

            if (mainboardPower != null) {
                mainboardPowerText.setText(String.format("Inrush: %.1f mJ, Idle: %.3f mW, Energy/Sample: %.3f mJ",
                        mainboardPower.getInrushEnergy(),
                        mainboardPower.getIdlePower(),
                        mainboardPower.getEnergyPerSample()));
            } else {
                mainboardPowerText.setText("Power data not found");
            }

            // Get sensor information
            StringBuilder sensorsInfo = new StringBuilder();
            var sensors = description.getSensors();
            // Sensors are numbered from 1. Each entry has the power identifier, an optional
            // description, and then either a power line or a no-data line.
            for (int i = 0; i < sensors.size(); i++) {
                var sensor = sensors.get(i);
                var powerIdentifier = sensor.getPowerIdentifier();

                // For the first sensor this produces "[1] " followed by its power identifier.
                sensorsInfo.append(String.format("[%d] %s", i + 1, powerIdentifier));

                // Add sensor description if available
                var sensorDescription = powerModel.getSensorPowerDescription(powerIdentifier);
                // Both a null description and an empty description are left out, so no dangling "
                // - " appears.
                if (sensorDescription != null && !sensorDescription.isEmpty()) {
                    sensorsInfo.append(String.format(" - %s", sensorDescription));
                }

                // Add power information
                var sensorPower = powerModel.getSensorPower(powerIdentifier, description.getFirmwareType(), description.getFirmwareVersion());
                if (sensorPower != null) {
                    sensorsInfo.append(String.format("%n    Inrush: %.1f mJ, Idle: %.3f mW, Energy/Sample: %.3f mJ",
                            sensorPower.getInrushEnergy(),
                            sensorPower.getIdlePower(),
                            sensorPower.getEnergyPerSample()));
                } else {
                    sensorsInfo.append("\n    Power model: No data found for this firmware type/version");
                }

                // A blank line separates entries, with none after the last one, so the text ends
                // on the final power line.
                if (i < sensors.size() - 1) {
                    sensorsInfo.append("\n\n");
                }
            }
            sensorsListText.setText(sensorsInfo.toString());

        } catch (Exception e) {
            // On failure all three configuration fields are overwritten, so no partial sensor list
            // is shown.
            mainboardPcbaText.setText("Error");
            mainboardPowerText.setText(e.getMessage());
            sensorsListText.setText("Error retrieving sensor information");
            e.printStackTrace();
        }
    }

    /**
     * Matches the exact display strings from INSTRUMENTS, including the superscript four. Renaming
     * an entry there without changing it here makes the lookup return null.
     */
    private Gen4Description getInstrumentDescription(String instrumentName, SamplingFeature samplingFeature) {
        return switch (instrumentName) {
            case "RBRsolo\u2074 D", "RBRsolo\u2074 T", "RBRduet\u2074 T.D" -> getSl4Description(instrumentName, samplingFeature);
            case "RBRduraturo\u2074 T", "RBRduraturo\u2074 D", "RBRduraturo\u2074 T.D" -> getL4Description(instrumentName, samplingFeature);
            default -> null;
        };
    }

    /**
     * Builds a solo or duet description: it picks sensor packs by code from the instrument name,
     * attaches one fixed mainboard PCBA, and calls configureGen4 with the sampling feature once
     * model, packs and boards are set. Any name other than the three handled gets no sensor packs.
     */
    private Sl4Description getSl4Description(String instrumentName, SamplingFeature samplingFeature) {
        var description = new Sl4Description();
        description.setModel(Model.RBRSOLO4);
        if (instrumentName.equals("RBRsolo\u2074 D")) {
            description.addSensorPacks(List.of(SensorPack.get("SP71")), -1);
        } else if (instrumentName.equals("RBRsolo\u2074 T")) {
            description.addSensorPacks(List.of(SensorPack.get("ST71")), -1);
        } else if (instrumentName.equals("RBRduet\u2074 T.D")) {
            // The duet reuses this builder, but replaces the RBRSOLO4 model set above and adds
            // both packs.
            description.setModel(Model.RBRDUET4);
            description.addSensorPacks(List.of(SensorPack.get("ST71"), SensorPack.get("SP71")), -1);
        }
        description.setPcbas(List.of(new PCBA( "0013349_00", 1, "", "0013349revB")));
        description.configureGen4(samplingFeature);
        return description;
    }

    private L4Description getL4Description(String instrumentName, SamplingFeature samplingFeature) {
        var description = new L4Description();

        description.setModel(Model.DURATURO4);
        // Unlike the Sl4 builder, this one sets the firmware type explicitly before configureGen4
        // runs.
        description.setFirmwareType(FirmwareType.L4);
        if (instrumentName.equals("RBRduraturo\u2074 D")) {
            description.addSensorPacks(List.of(SensorPack.get("SP71")), -1);
        } else if (instrumentName.equals("RBRduraturo\u2074 T")) {
            description.addSensorPacks(List.of(SensorPack.get("ST71")), -1);
        } else if (instrumentName.equals("RBRduraturo\u2074 T.D")) {
            description.addSensorPacks(List.of(SensorPack.get("ST71"), SensorPack.get("SP71")), -1);
        }
        // Each duraturo variant gets the same single mainboard PCBA; only the sensor packs differ.
        description.setPcbas(List.of(new PCBA( "0015709_00", 1, "", "0015709revA")));
        description.configureGen4(samplingFeature);
        return description;
    }

    private int getDays(long milliseconds) {
        // The divisor 86,400,000 fits in an int, and the division truncates, so 129,600,000 ms
        // (1.5 days) shows as 1 day.
        return (int) (milliseconds / (24 * 60 * 60 * 1000));
    }

    private double getYears(long milliseconds) {
        // Uses 365.25-day years, so 365.25 days' worth of milliseconds gives exactly 1.00.
        return milliseconds / (365.25 * 24 * 60 * 60 * 1000);
    }

    /**
     * Non-static so it can reach instrumentCombo. It always passes the instrument text, whichever
     * combo fired, and the sampling index is read inside the calculation.
     */
    private class SelectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            displayAutonomyCalculations(instrumentCombo.getText());
        }
    }

    /**
     * Static because it touches no dialog state. It sets a JVM-wide system property that stays set
     * after the dialog closes, and it does not trigger a recalculation.
     */
    private static class TraceButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected( SelectionEvent e) {
            var selection = ((Button) e.getSource()).getSelection();
            System.setProperty( "ruskin.trace.autonomy", Boolean.toString(selection));
        }
    }
}
