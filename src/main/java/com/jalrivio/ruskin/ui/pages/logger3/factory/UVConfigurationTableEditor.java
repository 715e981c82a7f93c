/*
 * Builds an SWT panel for viewing and editing a UV LED module's configuration table, and keeps it
 * in step with a UVDeviceConfiguration held by the editor. The constructor lays out only the
 * sections that configuration reports (power delays, command bytes with spinner values, command
 * strings, system parameters) but fills in no values. update swaps in a module's configuration,
 * and the populate methods copy its values into the widgets. Each populate step detaches its
 * listeners, sets the widgets, then reattaches them, so its own changes are not written back.
 * After that, the listener objects parse user edits and store them straight into the shared
 * configuration.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.UVDeviceTranslatorCommand;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Edits take effect on the configuration object at once; there is no separate apply or cancel step
 * in this class.
 */
public class UVConfigurationTableEditor
{

    /**
     * Composite that receives the editor's top group; it is redrawn and laid out again once
     * construction ends.
     */
    private final Composite parent;
    /**
     * Two-column grid that holds every section group, so where a section lands depends on which
     * sections were built before it.
     */
    private Group           mainGroup;
    private AbstractFEModule module;
    /**
     * Read by every listener and populate step and replaced by update, so user edits always go
     * into the configuration of the module passed most recently.
     */
    private UVDeviceConfiguration configuration;

    /**
     * Power delays in milliseconds, shown and parsed as plain decimal ints.
     */
    private Text powerOnDelayText;
    private Text powerOffDelayText;

    /**
     * Eight command byte fields, shown as unsigned decimal and stored as single bytes by
     * TextListener.
     */
    private Text reportLedsOffCommand;
    private Text reportLedsOnCommand;
    private Text disableLEDCommand;
    private Text enableLEDCommand;
    private Text reportLedsStatusCommand;
    private Text reportLedsDutyCycleCommand;
    private Text increaseLEDBrightnessCommand;
    private Text decreaseLEDBrightnessCommand;
    /**
     * Spinner values are read as text and narrowed to a byte; their ranges of 1 to 89 and 1 to 90
     * fit a signed byte, so the cast keeps the number unchanged.
     */
    private Spinner decreaseLEDBrightnessStepSize;
    private Spinner increaseLEDBrightnessStepSize;
    private Spinner ledPulseWidthModulationValue;
    /**
     * Lists each translator command by its code in unsigned decimal; that entry text is also the
     * key setData stores the command object under, and both command listeners look the selected
     * command up by it.
     */
    private Combo commandCombo;
    /**
     * Holds the string of whichever command the combo currently shows.
     */
    private Text commandText;

    /**
     * System parameters, shown and parsed as decimal ints.
     */
    private Text minVoltageText;
    private Text minEpisodeStepSizeText;
    private Text minSamplingPeriodText;

    /**
     * Shows the string of the newly chosen command when the combo selection changes.
     */
    private class CommandSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // The lookup key is the selected entry's text, the same key populateTranslatorSettings
            // passed to setData.
            UVDeviceTranslatorCommand command = (UVDeviceTranslatorCommand) commandCombo.getData(commandCombo.getText());
            // The edit listener is detached around setText, so showing a stored string is not
            // handled as a user edit of the newly selected command.
            commandText.removeModifyListener(commandEditorListener);
            commandText.setText(command.getCommand());
            commandText.addModifyListener(commandEditorListener);
        }
    }

    /**
     * On a selection in any of the three spinners, all three values are stored, not only the one
     * that changed.
     */
    private class SpinnerSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // Each value goes through Short.parseShort and then a byte cast; a spinner showing 89
            // stores byte 89.
            configuration.setDecreaseLedBrightnessStepSize((byte)Short.parseShort(decreaseLEDBrightnessStepSize.getText()));
            configuration.setIncreaseLedBrightnessStepSize((byte)Short.parseShort(increaseLEDBrightnessStepSize.getText()));
            configuration.setLedPulseWidthModulation((byte)Short.parseShort(ledPulseWidthModulationValue.getText()));
        }
    }

    /**
     * Writes every change of the command text into the command the combo shows at that moment, so
     * choosing another entry and typing edits a different command object.
     */
    private class CommandListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            // If two commands share a code, their entries have the same text, and this lookup
            // returns the command passed to setData last.
            UVDeviceTranslatorCommand config = (UVDeviceTranslatorCommand)commandCombo.getData(commandCombo.getText());
            config.setCommand(commandText.getText());
        }
    }

    /**
     * Copies all eight command byte fields into the configuration on any edit. Its verify half
     * limits typing in those fields to whole numbers from 1 to 255, which are read back as unsigned
     * bytes, as they are shown. A field that is empty, and the fields after it, are stored once it
     * holds a number again.
     */
    private class TextListener implements ModifyListener, VerifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            try {
                // Each value is parsed as a short and cast to a byte, so 200 is stored as -56 and
                // shown again as 200 by convertByteToString, while 256 would wrap to 0; text too
                // large for a short, such as 40000, throws just like an empty field.
                configuration.setLedsOffStatusReportCommand((byte)Short.parseShort(reportLedsOffCommand.getText()));
                configuration.setLedsOnStatusReportCommand((byte)Short.parseShort(reportLedsOnCommand.getText()));
                configuration.setLedDisableCommand((byte)Short.parseShort(disableLEDCommand.getText()));
                configuration.setLedEnableCommand((byte)Short.parseShort(enableLEDCommand.getText()));
                configuration.setLedStatusReportCommand((byte)Short.parseShort(reportLedsStatusCommand.getText()));
                configuration.setLedDutyCycleReportCommand((byte)Short.parseShort(reportLedsDutyCycleCommand.getText()));
                configuration.setIncreaseLedBrightnessCommand((byte)Short.parseShort(increaseLEDBrightnessCommand.getText()));
                configuration.setDecreaseLedBrightnessCommand((byte)Short.parseShort(decreaseLEDBrightnessCommand.getText()));
            } catch (NumberFormatException e) {
                // The fields from the empty one on keep their stored values until it holds a number.
            }
        }

        /**
         * Runs before each change to a command byte field and decides, through event.doit, whether
         * that change happens.
         */
        @Override
        public void verifyText(VerifyEvent event)
        {
            ((Text) event.widget).removeModifyListener(this);
            // The default is to reject the change; only the checks below turn it back on.
            event.doit = false;
            char newchar = event.character;
            String string = ((Text) event.widget).getText();
            // Backspace, delete and digit keystrokes are let through; a change whose
            // event.character is anything else, including zero, is refused.
            if (newchar == SWT.BS || newchar == SWT.DEL || Character.isDigit(newchar))
            {
                event.doit = true;
            }
            if (Character.isDigit(newchar))
            {
                // Builds the text as it would read after the edit by putting the typed digit in
                // place of the range from event.start to event.end; with text 25, the caret at 2
                // and the key 5, this gives 255.
                String end = string.substring(event.end);
                String start = string.substring(0,event.start);
                String newString = start + newchar + end;
                if (newString.length() > 0)
                {
                    int value = Integer.parseInt(newString);
                    if (value <= 255 && value >= 1)
                    {
                        event.doit = true;
                    }

                }
            }
            ((Text) event.widget).addModifyListener(this);
        }
    }

    /**
     * After an edit to any one of the three fields, all three system parameters are stored as
     * ints. They are parsed in the order episode step, voltage, sampling period, which differs
     * from the order on screen.
     */
    private class SystemParametersListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            try {
                // If the voltage field is empty, the episode step just parsed is still stored, but
                // the sampling period is not.
                configuration.setMinimumEpisodeStepSizeInMillis(Integer.parseInt(minEpisodeStepSizeText.getText()));
                configuration.setMinimumVoltageThreshold(Integer.parseInt(minVoltageText.getText()));
                configuration.setMinimumSamplingPeriod(Integer.parseInt(minSamplingPeriodText.getText()));
            } catch (NumberFormatException e) {
                // The fields from the empty one on keep their stored values until it holds a number.
            }
        }
    }

    /**
     * Stores both power delays after an edit to either field.
     */
    private class TimesListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            // Nothing is stored when the current configuration reports no power delay settings.
            if(configuration.hasPowerDelaySettings()) {
                try {
                    configuration.setPowerOnDelay(Integer.parseInt(powerOnDelayText.getText()));
                    // The on delay is already stored before the off delay is parsed, so an empty
                    // off field still lets a new on delay through.
                    configuration.setPowerOffDelay(Integer.parseInt(powerOffDelayText.getText()));
                } catch (NumberFormatException e) {
                    // Incomplete input is not stored until both fields hold a number.
                }
            }
        }
    }

    /**
     * Each listener has a single instance, so the remove calls in the populate methods and
     * listeners detach exactly the object that was added; SWT matches listeners by identity.
     */
    private final CommandSelectionListener commandSelectionListener = new CommandSelectionListener();
    private final CommandListener commandEditorListener = new CommandListener();
    private final TimesListener timesListener = new TimesListener();
    private final TextListener textListener = new TextListener();
    private final SystemParametersListener systemParametersListener = new SystemParametersListener();
    private final SpinnerSelectionListener spinnerSelectionListener = new SpinnerSelectionListener();

    /**
     * Throws ClassCastException when the module's configuration is not a UVDeviceConfiguration.
     * The widgets stay empty until update is called.
     */
    public UVConfigurationTableEditor(Composite parent, AbstractFEModule module)
    {
        this.parent = parent;
        configuration = (UVDeviceConfiguration)module.getConfiguration();
        this.module = module;

        // Must run after configuration is set, because buildControls picks which sections to build
        // from its flags.
        buildControls();

        // The redraw and layout request make the new group appear inside a parent that may already
        // be showing.
        parent.redraw();
        parent.requestLayout();
    }

    /**
     * Adds sections in a fixed order to a two-column grid. With all four present, power takes row
     * 0 column 0, configuration takes column 1 over rows 0 to 2 through its vertical span of 3,
     * and translator and system fill column 0 of rows 1 and 2. A section whose flag is false is
     * not built, and its widget fields stay null.
     */
    private void buildControls()
    {
        // Main group
        mainGroup = GroupBuilder.getBuilder(parent)
                .withGL(new GridLayout(2, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
                .withText(ModuleType.FE_UVLED.getTypeString() + " table")
                .build();

        // Power Section
        if(configuration.hasPowerDelaySettings())
            createPowerSection(mainGroup);

        // Configuration Section
        if(configuration.hasConfigurationSettings())
            createConfigurationSection(mainGroup);

        // Translator Section
        if(configuration.hasTranslatorSettings())
            createTranslatorSection(mainGroup);

        // System parameters Section
        if(configuration.hasSystemSettings())
            createSystemParametersSection(mainGroup);
    }

    /**
     * Two label and text pairs share timesListener, so an edit to either delay stores both.
     */
    private void createPowerSection(Composite parent)
    {
        Group g = GroupBuilder.getBuilder(parent)
                .withGL(new GridLayout(2, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withText("Power delay settings")
                .build();

        LabelBuilder.getBuilder(g)
                .withStyle(SWT.NONE)
                .withText("Power on delay (ms):")
                .build();
        powerOnDelayText = TextBuilder.getBuilder(g)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withWidthHint(50)
                .withModifyListener(timesListener)
                .build();

        LabelBuilder.getBuilder(g)
                .withStyle(SWT.NONE)
                .withText("Power off delay (ms):")
                .build();
        powerOffDelayText = TextBuilder.getBuilder(g)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withWidthHint(50)
                .withModifyListener(timesListener)
                .build();
    }

    /**
     * Three label and text pairs share systemParametersListener, so an edit to any field stores
     * all three.
     */
    private void createSystemParametersSection(Composite parent)
    {
        Group g = GroupBuilder.getBuilder(parent)
                .withGL(new GridLayout(2, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withText("System parameters")
                .build();

        LabelBuilder.getBuilder(g)
                .withStyle(SWT.NONE)
                .withText("Minimum voltage (mV):")
                .build();
        minVoltageText = TextBuilder.getBuilder(g)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withWidthHint(50)
                .withModifyListener(systemParametersListener)
                .build();

        LabelBuilder.getBuilder(g)
                .withStyle(SWT.NONE)
                .withText("Minimum Episode step (ms):")
                .build();
        minEpisodeStepSizeText = TextBuilder.getBuilder(g)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withWidthHint(50)
                .withModifyListener(systemParametersListener)
                .build();

        LabelBuilder.getBuilder(g)
                .withStyle(SWT.NONE)
                .withText("Minimum Sampling period (ms):")
                .build();
        minSamplingPeriodText = TextBuilder.getBuilder(g)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withWidthHint(50)
                .withModifyListener(systemParametersListener)
                .build();
    }

    /**
     * A one-column group stacks the command byte fields above the spinners. Unlike the other
     * sections, these fields and spinners get no listeners here; populateConfigurationSettings
     * attaches them after writing the first values.
     */
    private void createConfigurationSection(Composite parent)
    {
        Group g = GroupBuilder.getBuilder(parent)
                .withGL(new GridLayout(1, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3))
                .withText("Configuration")
                .build();

        // Text
        Group commandsGroup = GroupBuilder.getBuilder(g)
                .withGL(new GridLayout(2, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withText("Command bytes")
                .build();

        GridData textGD = new GridData(SWT.FILL, SWT.FILL, false, false);

        LabelBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.NONE)
                .withText("Report leds off:")
                .build();
        reportLedsOffCommand = TextBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.BORDER | SWT.READ_ONLY)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .build();

        LabelBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.NONE)
                .withText("Report leds on:")
                .build();
        reportLedsOnCommand = TextBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.BORDER | SWT.READ_ONLY)
                .withGD(textGD)
                .withWidthHint(180)
                .build();

        LabelBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.NONE)
                .withText("Disable LED:")
                .build();
        disableLEDCommand = TextBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.BORDER | SWT.READ_ONLY)
                .withGD(textGD)
                .build();

        LabelBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.NONE)
                .withText("Enable LED:")
                .build();
        enableLEDCommand = TextBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.BORDER | SWT.READ_ONLY)
                .withGD(textGD)
                .build();

        LabelBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.NONE)
                .withText("LED Status:")
                .build();
        reportLedsStatusCommand = TextBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.BORDER | SWT.READ_ONLY)
                .withGD(textGD)
                .build();

        LabelBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.NONE)
                .withText("LED Duty cycle:")
                .build();
        reportLedsDutyCycleCommand = TextBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.BORDER | SWT.READ_ONLY)
                .withGD(textGD)
                .build();

        LabelBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.NONE)
                .withText("+ LED brightness:")
                .build();
        increaseLEDBrightnessCommand = TextBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.BORDER | SWT.READ_ONLY)
                .withGD(textGD)
                .build();

        LabelBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.NONE)
                .withText("- LED brightness:")
                .build();
        decreaseLEDBrightnessCommand = TextBuilder.getBuilder(commandsGroup)
                .withStyle(SWT.BORDER | SWT.READ_ONLY)
                .withGD(textGD)
                .build();

        // Spinners
        Group valuesGroup = GroupBuilder.getBuilder(g)
                .withGL(new GridLayout(2, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withText("Values")
                .build();

        // Width hint for the spinners that use this layout data.
        GridData spinnerGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        spinnerGD.widthHint = 50;
        LabelBuilder.getBuilder(valuesGroup)
                .withStyle(SWT.NONE)
                .withText("+ LED brightness step size:")
                .build();
        increaseLEDBrightnessStepSize = SpinnerBuilder.getBuilder(valuesGroup)
                .withStyle(SWT.BORDER)
                .withGD(spinnerGD)
                .withMaximum(89)
                .withMinimum(1)
                .withToolTip("Min: 1, Max: 89")
                .build();

        LabelBuilder.getBuilder(valuesGroup)
                .withStyle(SWT.NONE)
                .withText("- LED brightness step size:")
                .build();
        decreaseLEDBrightnessStepSize = SpinnerBuilder.getBuilder(valuesGroup)
                .withStyle(SWT.BORDER)
                .withGD(spinnerGD)
                .withMaximum(89)
                .withMinimum(1)
                .withToolTip("Min: 1, Max: 89")
                .build();

        LabelBuilder.getBuilder(valuesGroup)
                .withStyle(SWT.NONE)
                .withText("LED PWM (%):")
                .build();
        ledPulseWidthModulationValue = SpinnerBuilder.getBuilder(valuesGroup)
                .withStyle(SWT.BORDER)
                .withGD(spinnerGD)
                .withMaximum(90)
                .withMinimum(1)
                .withToolTip("Min: 1, Max: 90")
                .build();
    }

    /**
     * The combo is read-only, so its entries come only from the configuration's commands. The
     * text's modify listener is attached here, while the combo's selection listener is added only
     * by populateTranslatorSettings.
     */
    private void createTranslatorSection(Composite parent)
    {
        Group g = GroupBuilder.getBuilder(parent)
                .withGL(new GridLayout(2, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .withText("Command strings")
                .build();

        LabelBuilder.getBuilder(g)
                .withStyle(SWT.NONE)
                .withText("Id:")
                .build();
        commandCombo = ComboBuilder.getBuilder(g)
                .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
                .build();

        LabelBuilder.getBuilder(g)
                .withStyle(SWT.NONE)
                .withText("Command:")
                .build();
        commandText = TextBuilder.getBuilder(g)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
                .withModifyListener(commandEditorListener)
                .build();
    }

    /**
     * Returns without change when there is no configuration; otherwise fills each section the
     * configuration reports. A section's widgets exist only if the configuration given to the
     * constructor reported that section too.
     */
    private void populate()
    {
        if (configuration == null)
        {
            return;
        }

        if(configuration.hasTranslatorSettings())
            populateTranslatorSettings();
        if(configuration.hasConfigurationSettings())
            populateConfigurationSettings();
        if(configuration.hasPowerDelaySettings())
            populatePowerDelaySettings();
        if(configuration.hasSystemSettings())
            populateSystemSettings();
    }

    /**
     * Shows a byte as its unsigned value from 0 to 255, so (byte)-1 becomes 255 and 10 stays 10;
     * used both for combo keys and for the command byte fields.
     */
    private String convertByteToString(byte value)
    {
        return Integer.toString(Byte.toUnsignedInt(value));
    }

    /**
     * Refills the combo from the configuration's commands and shows the first one.
     */
    private void populateTranslatorSettings()
    {
        // Both listeners are detached first, so clearing and refilling the combo and setting the
        // text are not handled as user actions.
        commandCombo.removeSelectionListener(commandSelectionListener);
        commandText.removeModifyListener(commandEditorListener);

        commandCombo.removeAll();
        for (UVDeviceTranslatorCommand command : configuration.getCommands())
        {
            // A code of (byte)0x80 is listed as 128.
            String key = convertByteToString(command.getCode());
            commandCombo.add(key);
            commandCombo.setData(key, command);
        }
        // The first command listed is selected, and its string is put into the text.
        commandCombo.select(0);
        UVDeviceTranslatorCommand command = (UVDeviceTranslatorCommand) commandCombo.getData(commandCombo.getText());
        commandText.setText(command.getCommand());
        commandCombo.addSelectionListener(commandSelectionListener);
        commandText.addModifyListener(commandEditorListener);
    }

    /**
     * Repeats the flag check so it can also be called on its own. It detaches both halves of
     * textListener and the spinner listener, writes the stored values, then attaches them again.
     */
    private  void populateConfigurationSettings()
    {
        if(configuration != null && configuration.hasConfigurationSettings()) {
            reportLedsOffCommand.removeModifyListener(textListener);
            reportLedsOffCommand.removeVerifyListener(textListener);
            reportLedsOnCommand.removeModifyListener(textListener);
            reportLedsOnCommand.removeVerifyListener(textListener);
            disableLEDCommand.removeModifyListener(textListener);
            disableLEDCommand.removeVerifyListener(textListener);
            enableLEDCommand.removeModifyListener(textListener);
            enableLEDCommand.removeVerifyListener(textListener);
            reportLedsStatusCommand.removeModifyListener(textListener);
            reportLedsStatusCommand.removeVerifyListener(textListener);
            reportLedsDutyCycleCommand.removeModifyListener(textListener);
            reportLedsDutyCycleCommand.removeVerifyListener(textListener);
            increaseLEDBrightnessCommand.removeModifyListener(textListener);
            increaseLEDBrightnessCommand.removeVerifyListener(textListener);
            decreaseLEDBrightnessCommand.removeModifyListener(textListener);
            decreaseLEDBrightnessCommand.removeVerifyListener(textListener);
            decreaseLEDBrightnessStepSize.removeSelectionListener(spinnerSelectionListener);
            increaseLEDBrightnessStepSize.removeSelectionListener(spinnerSelectionListener);
            ledPulseWidthModulationValue.removeSelectionListener(spinnerSelectionListener);

            // Without the detach above, the verify half would see each of these changes with no
            // typed character and refuse it. The modify half would also rewrite all eight bytes
            // from fields that still hold earlier values.
            reportLedsOffCommand.setText(convertByteToString(configuration.getLedsOffStatusReportCommand()));
            reportLedsOnCommand.setText(convertByteToString(configuration.getLedsOnStatusReportCommand()));
            disableLEDCommand.setText(convertByteToString(configuration.getLedDisableCommand()));
            enableLEDCommand.setText(convertByteToString(configuration.getLedEnableCommand()));
            reportLedsStatusCommand.setText(convertByteToString(configuration.getLedStatusReportCommand()));
            reportLedsDutyCycleCommand.setText(convertByteToString(configuration.getLedDutyCycleReportCommand()));
            increaseLEDBrightnessCommand.setText(convertByteToString(configuration.getIncreaseLedBrightnessCommand()));
            decreaseLEDBrightnessCommand.setText(convertByteToString(configuration.getDecreaseLedBrightnessCommand()));

            // The byte getters widen to int here, and a Spinner keeps its selection within its
            // minimum and maximum, so a stored 0 is shown as 1.
            decreaseLEDBrightnessStepSize.setSelection(configuration.getDecreaseLedBrightnessStepSize());
            increaseLEDBrightnessStepSize.setSelection(configuration.getIncreaseLedBrightnessStepSize());
            ledPulseWidthModulationValue.setSelection(configuration.getLedPulseWidthModulation());


            reportLedsOffCommand.addModifyListener(textListener);
            reportLedsOffCommand.addVerifyListener(textListener);
            reportLedsOnCommand.addModifyListener(textListener);
            reportLedsOnCommand.addVerifyListener(textListener);
            disableLEDCommand.addModifyListener(textListener);
            disableLEDCommand.addVerifyListener(textListener);
            enableLEDCommand.addModifyListener(textListener);
            enableLEDCommand.addVerifyListener(textListener);
            reportLedsStatusCommand.addModifyListener(textListener);
            reportLedsStatusCommand.addVerifyListener(textListener);
            reportLedsDutyCycleCommand.addModifyListener(textListener);
            reportLedsDutyCycleCommand.addVerifyListener(textListener);
            increaseLEDBrightnessCommand.addModifyListener(textListener);
            increaseLEDBrightnessCommand.addVerifyListener(textListener);
            decreaseLEDBrightnessCommand.addModifyListener(textListener);
            decreaseLEDBrightnessCommand.addVerifyListener(textListener);
            decreaseLEDBrightnessStepSize.addSelectionListener(spinnerSelectionListener);
            increaseLEDBrightnessStepSize.addSelectionListener(spinnerSelectionListener);
            ledPulseWidthModulationValue.addSelectionListener(spinnerSelectionListener);

        }
    }

    /**
     * Shows the delays with timesListener detached. Otherwise, setting the on delay would store it
     * together with the off field's earlier value into the new configuration.
     */
    private void populatePowerDelaySettings()
    {
        if(configuration != null && configuration.hasPowerDelaySettings()) {
            powerOnDelayText.removeModifyListener(timesListener);
            powerOffDelayText.removeModifyListener(timesListener);

            powerOnDelayText.setText(Integer.toString(configuration.getPowerOnDelay()));
            powerOffDelayText.setText(Integer.toString(configuration.getPowerOffDelay()));

            powerOnDelayText.addModifyListener(timesListener);
            powerOffDelayText.addModifyListener(timesListener);
        }
    }

    /**
     * Shows the three parameters with the listener detached, so filling one field does not store
     * the others' earlier values into the new configuration.
     */
    private void populateSystemSettings()
    {
        if(configuration != null && configuration.hasSystemSettings()) {
            minEpisodeStepSizeText.removeModifyListener(systemParametersListener);
            minVoltageText.removeModifyListener(systemParametersListener);
            minSamplingPeriodText.removeModifyListener(systemParametersListener);

            minVoltageText.setText(Integer.toString(configuration.getMinimumVoltageThreshold()));
            minEpisodeStepSizeText.setText(Integer.toString(configuration.getMinimumEpisodeStepSizeInMillis()));
            minSamplingPeriodText.setText(Integer.toString(configuration.getMinimumSamplingPeriod()));

            minEpisodeStepSizeText.addModifyListener(systemParametersListener);
            minVoltageText.addModifyListener(systemParametersListener);
            minSamplingPeriodText.addModifyListener(systemParametersListener);
        }
    }

    /**
     * Replaces the module and the configuration that every listener writes into, then refills the
     * widgets. It is the only public way the fields get their values.
     */
    public void update(AbstractFEModule module)
    {
        this.module = module;
        this.configuration = (UVDeviceConfiguration)module.getConfiguration();
        populate();
    }
}
