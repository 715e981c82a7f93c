/*
 * Builds an SWT group for editing one front-end module's device configuration table, and writes
 * each edit straight back into that table's objects. The constructor only creates widgets. It
 * picks the power delay and configuration sections from the configuration's flags at that moment.
 * Calling update swaps in a module and runs populate to fill the widgets. Each populate step
 * detaches the listeners of the widgets it fills and reattaches them afterwards, so loading values
 * never triggers a write-back. Every listener ends in UpdateOtherModules, which hands this
 * module's table to the other configured modules in its block of 12 addresses and notifies the
 * instrument's change listeners.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.DeviceConfiguration;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.DeviceConfiguration.ConfigurationCommand;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.DeviceConfiguration.ConfigurationProcedure;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.factory.product.component.Device;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class SerialA0ALegacyConfigurationTableEditor
{

    private final Composite parent;
    private Group mainGroup;

    /**
     * Replaced by update; UpdateOtherModules uses its address to choose the block of modules to
     * copy to.
     */
    private AbstractFEModule module;

    /**
     * The table every listener writes into. It is set from module.getConfiguration() only in the
     * constructor and in update, and is not re-read after a device change.
     */
    private DeviceConfiguration configuration;

    private final L2FactoryModel instrument;


    private Combo deviceCombo;

    private Text powerOnDelayText;
    private Text powerOffDelayText;

    private Combo commandCombo;
    private Combo baudCombo;

    private Text responseTimeoutText;

    private Text commandText;
    private Text responseText;

    private Combo procedureCombo;
    private Combo procedureCommandIdCombo;
    private Text procedureDurationText;

    /**
     * Each listener is a single instance, so the remove and add calls in the populate methods and
     * selection listeners detach and reattach the very object that was registered.
     */
    private final DeviceSelectionListener deviceSelectionListener = new DeviceSelectionListener();
    private final CommandSelectionListener commandSelectionListener = new CommandSelectionListener();
    private final CommandListener commandEditorListener = new CommandListener();
    private final BaudSelectionListener baudSelectionListener = new BaudSelectionListener();
    private final ProcedureSelectionListener procedureSelectionListener = new ProcedureSelectionListener();
    private final TimesListener timesListener = new TimesListener();
    private final ProcedureCommandSelectionListener procedureCommandSelectionListener = new ProcedureCommandSelectionListener();
    private final ProcedureDurationListener procedureDurationListener = new ProcedureDurationListener();
    private final ResponseTimeoutListener responseTimeoutListener = new ResponseTimeoutListener();
    
    /**
     * Connection speeds offered in baudCombo. Populate selects the entry whose text equals the
     * configured baud, and the baud listener parses the chosen text back to an int.
     */
    private static final String[] BAUDS = {"115200", "19200", "9600", "4800", "2400", "1200"};
    
    public SerialA0ALegacyConfigurationTableEditor(Composite parent, L2FactoryModel instrument, AbstractFEModule module)
    {
        this.parent = parent;
        this.instrument = instrument;
        // Both configuration and module are set before buildControls runs, since it reads the
        // configuration's flags and the module's device options.
        this.configuration = (DeviceConfiguration) module.getConfiguration();
        this.module = module;
        
        // Only widgets are made here; values appear once update is called.
        buildControls();
    }

    protected void buildControls()
    {        
        mainGroup = GroupBuilder.getBuilder(parent).withNumColumns(1)
                .withText(ModuleType.FE_SLRT.getTypeString() + " table")
                .withGrabExcessHorizontalSpace(false).withGrabExcessVerticalSpace(false).build();

        createDeviceSelectionSection(mainGroup);
        // These sections exist only when the flags are true at construction; populate and the
        // listeners touch their widgets only behind the same flag checks.
        if (configuration.hasPowerDelaySettings())
            createPowerSection(mainGroup);

        if (configuration.hasConfigurationSettings())
            createConfigurationSection(mainGroup);
    }

    private void createDeviceSelectionSection(Composite parent)
    {
        Composite c = CompositeBuilder.getBuilder(parent).withNumColumns(2).build();
        LabelBuilder.getBuilder(c).withText("Device:").build();
        // No listener fires from the select(0) below, since a programmatic select in SWT sends no
        // selection event.
        deviceCombo = ComboBuilder.getBuilder(c).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withSelectionListener(deviceSelectionListener)
                .build();
        deviceCombo.removeAll();
        for (int device : module.getDeviceOptions())
        {
            Device d = Device.get(device);
            // Each Device is stored under its name so the listener can get it back from getText.
            // If two devices share a name, getData returns the later one for both entries.
            deviceCombo.setData(d.getName(), d);
            deviceCombo.add(d.getName());
        }
        // On an empty device list SWT ignores index 0, leaving nothing selected.
        deviceCombo.select(0);
    }

    private void createPowerSection(Composite parent)
    {
        Group g = GroupBuilder.getBuilder(parent).withNumColumns(2).withText("Power delay settings")
                .withGrabExcessHorizontalSpace(false).withGrabExcessVerticalSpace(false).build();

        LabelBuilder.getBuilder(g).withText("Power on delay (ms):").build();
        // timesListener is attached here, and populatePowerDelaySettings removes it before adding
        // it again, so each field keeps one registration.
        powerOnDelayText = TextBuilder.getBuilder(g).withMessage("").withModifyListener(timesListener).build();

        LabelBuilder.getBuilder(g).withText("Power off delay (ms):").build();
        powerOffDelayText = TextBuilder.getBuilder(g).withMessage("").withModifyListener(timesListener).build();
    }

    private void createConfigurationSection(Composite parent)
    {
        Group g = GroupBuilder.getBuilder(parent).withNumColumns(1).withText("Configuration")
                .withGrabExcessHorizontalSpace(false).withGrabExcessVerticalSpace(false).build();

        Composite baudComposite = CompositeBuilder.getBuilder(g).withNumColumns(2).build();

        LabelBuilder.getBuilder(baudComposite).withText("Connection speed:").build();
        baudCombo = ComboBuilder.getBuilder(baudComposite).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withItems(BAUDS)
                .withSelectionListener(baudSelectionListener).build();

        LabelBuilder.getBuilder(baudComposite).withText("Timeout:").build();
        // Unlike the power fields, this field and the command and procedure widgets get their
        // listeners only from populateConfigurationSettings.
        responseTimeoutText = TextBuilder.getBuilder(baudComposite).withMessage("").build();

        Composite c = CompositeBuilder.getBuilder(g).withNumColumns(2).build();
        createCommandSection(c);
        createProcedureSection(c);
    }

    private void createProcedureSection(Composite parent)
    {
        Group g = GroupBuilder.getBuilder(parent).withNumColumns(2).withText("Procedures")
                .withGrabExcessHorizontalSpace(false).withGrabExcessVerticalSpace(false).build();

        LabelBuilder.getBuilder(g).withText("Id:").build();
        procedureCombo = ComboBuilder.getBuilder(g).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();

        LabelBuilder.getBuilder(g).withText("Command Id:").build();
        procedureCommandIdCombo = ComboBuilder.getBuilder(g).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();

        LabelBuilder.getBuilder(g).withText("Duration:").build();
        procedureDurationText = TextBuilder.getBuilder(g).withMessage("").build();
    }

    private void createCommandSection(Composite parent)
    {
        Group g = GroupBuilder.getBuilder(parent).withNumColumns(2).withText("Commands")
                .withGrabExcessHorizontalSpace(false).withGrabExcessVerticalSpace(false).build();

        LabelBuilder.getBuilder(g).withText("Id:").build();
        commandCombo = ComboBuilder.getBuilder(g).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();

        LabelBuilder.getBuilder(g).withText("Command:").build();
        commandText = TextBuilder.getBuilder(g).withMessage("").build();

        LabelBuilder.getBuilder(g).withText("Response:").build();
        responseText = TextBuilder.getBuilder(g).withMessage("").build();
    }

    /**
     * Loads both sections from the current configuration, then shows mainGroup only for a valve
     * controller module. With no configuration it returns before the visibility change.
     */
    private void populate()
    {
        if (configuration == null)
            return;

        if (configuration.hasConfigurationSettings())
            populateConfigurationSettings();
        if (configuration.hasPowerDelaySettings())
            populatePowerDelaySettings();

        mainGroup.setVisible(module.isValveControllerModule());

    }

    private void populateConfigurationSettings()
    {
        if (configuration != null && configuration.hasConfigurationSettings())
        {
            // Listeners come off first, so the setText and select calls below neither write values
            // back into the table nor trigger a copy to other modules.
            baudCombo.removeSelectionListener(baudSelectionListener);
            responseTimeoutText.removeModifyListener(responseTimeoutListener);
            commandCombo.removeSelectionListener(commandSelectionListener);
            commandText.removeModifyListener(commandEditorListener);
            responseText.removeModifyListener(commandEditorListener);
            procedureCombo.removeSelectionListener(procedureSelectionListener);
            procedureCommandIdCombo.removeSelectionListener(procedureCommandSelectionListener);
            procedureDurationText.removeModifyListener(procedureDurationListener);
            
            // indexOf returns -1 when the baud is not one of BAUDS, for example 38400. SWT ignores
            // select(-1), so the previous selection stays shown.
            baudCombo.select(baudCombo.indexOf(Integer.toString(configuration.getBaud())));

            responseTimeoutText.setText(Short.toString(configuration.getResponseTimeout()));
            
            commandCombo.removeAll();
            procedureCommandIdCombo.removeAll();
            for (DeviceConfiguration.ConfigurationCommand command : configuration.getCommands())
            {
                // Ids are shown one-based: a command with id 0 is listed as "1". The same key goes
                // into both command combos, so procedureCommandIdCombo lists exactly the command
                // keys.
                String key = Integer.toString(command.getId() + 1);
                commandCombo.add(key);
                procedureCommandIdCombo.add(key);

                // The command object is stored under its key, so getData on the combo's text
                // returns the command a listener should edit.
                commandCombo.setData(key, command);
            }
            commandCombo.select(0);
            
            // With a read-only combo, getText returns the item chosen by select(0), which is the
            // first command.
            DeviceConfiguration.ConfigurationCommand command = (ConfigurationCommand) commandCombo.getData(commandCombo.getText());
            commandText.setText(command.getPrintableCommand());
            responseText.setText(command.getPrintableResponse());
            
            procedureCombo.removeAll();
            for (DeviceConfiguration.ConfigurationProcedure procedure : configuration.getProcedures())
            {
                // Procedures use the same one-based keys; for example, id 3 is listed as "4".
                String key = Integer.toString(procedure.getId() + 1);
                procedureCombo.add(key);
                

                procedureCombo.setData(key, procedure);

            }
            procedureCombo.select(0);
            
            // As with commands, the first procedure is selected and its values are shown.
            DeviceConfiguration.ConfigurationProcedure procedure = (ConfigurationProcedure) procedureCombo.getData(procedureCombo.getText());
            
            // The procedure's command id is shifted by one and cast to byte to match the keys
            // above, so command id 2 becomes "3". For command id 127 the cast wraps to -128;
            // indexOf then finds no match and the selection is left as it was.
            procedureCommandIdCombo.select(procedureCommandIdCombo.indexOf(Byte.toString((byte)(procedure.getCommandId() + 1))));
            procedureDurationText.setText(Short.toString(procedure.getDuration()));
                        
            
            // Listeners return only after every widget holds its loaded value.
            baudCombo.addSelectionListener(baudSelectionListener);
            responseTimeoutText.addModifyListener(responseTimeoutListener);
            commandCombo.addSelectionListener(commandSelectionListener);
            commandText.addModifyListener(commandEditorListener);
            responseText.addModifyListener(commandEditorListener);
            procedureCombo.addSelectionListener(procedureSelectionListener);
            procedureCommandIdCombo.addSelectionListener(procedureCommandSelectionListener);
            procedureDurationText.addModifyListener(procedureDurationListener);


        }
    }

    private void populatePowerDelaySettings()
    {
        if (configuration != null && configuration.hasPowerDelaySettings())
        {
            // Same detach-and-reattach pattern as the configuration section, so setting the two
            // fields does not run timesListener.
            powerOnDelayText.removeModifyListener(timesListener);
            powerOffDelayText.removeModifyListener(timesListener);

            powerOnDelayText.setText(Integer.toString(configuration.getPowerOnDelay()));
            powerOffDelayText.setText(Integer.toString(configuration.getPowerOffDelay()));

            powerOnDelayText.addModifyListener(timesListener);
            powerOffDelayText.addModifyListener(timesListener);

        }
    }

    /**
     * Call after construction and whenever the module changes. The new module's configuration
     * replaces the old one before populate reads it.
     */
    public void update(AbstractFEModule module)
    {
        this.module = module;
        this.configuration = (DeviceConfiguration) module.getConfiguration();
        populate();
    }
    
    /**
     * Both fields are parsed on every edit. A non-numeric or empty field is not stored until both
     * fields hold a number.
     */
    private class TimesListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            // Checked on each edit because the fields exist only when the flag was true at
            // construction.
            if (configuration.hasPowerDelaySettings())
            {
                try
                {
                    // The on delay is stored before the off field is parsed, so a valid on delay
                    // is kept even when the off field fails to parse.
                    configuration.setPowerOnDelay(Integer.parseInt(powerOnDelayText.getText()));
                    configuration.setPowerOffDelay(Integer.parseInt(powerOffDelayText.getText()));
                }
                catch (NumberFormatException e)
                {
                    // Incomplete input is not stored until both fields hold a number.
                }
            }
            // Runs even when parsing failed, so other modules receive the table and listeners are
            // notified on every keystroke.
            UpdateOtherModules();
        }

    }

    private class CommandListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            // An edit to either field writes both fields into the command currently selected in
            // commandCombo.
            ConfigurationCommand config = (ConfigurationCommand) commandCombo.getData(commandCombo.getText());
            
            config.setPrintableCommand(commandText.getText());
            config.setPrintableResponse(responseText.getText());

            UpdateOtherModules();


        }
    }

    /**
     * Short.parseShort accepts only -32768..32767. Anything else, including an empty field, is
     * not stored until the field holds such a number.
     */
    private class ResponseTimeoutListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            try
            {
                configuration.setResponseTimeout(Short.parseShort(responseTimeoutText.getText()));
            }
            catch (NumberFormatException e)
            {
                // Incomplete input is not stored until the field holds a number.
            }
            
            // As in the other text listeners, propagation and notification happen whether or not
            // the parse succeeded.
            UpdateOtherModules();
        }

    }
    
    /**
     * The duration is stored on the procedure currently selected in procedureCombo. A non-numeric
     * or empty field is not stored until it holds a number.
     */
    private class ProcedureDurationListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            // The target procedure is looked up on each edit, so a change in procedureCombo
            // redirects later edits to the newly selected procedure.
            ConfigurationProcedure procedure = (ConfigurationProcedure) procedureCombo.getData(procedureCombo.getText());

            try
            {
                procedure.setDuration(Short.parseShort(procedureDurationText.getText()));
            }
            catch (NumberFormatException e)
            {
                // Incomplete input is not stored until the field holds a number.
            }
            
            UpdateOtherModules();
        }

    }
    
    private class ProcedureCommandSelectionListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            ConfigurationProcedure procedure = (ConfigurationProcedure) procedureCombo.getData(procedureCombo.getText());
            // Turns the one-based key back into a zero-based command id, so "3" becomes 2, and
            // stores it with setOffset. Byte.parseByte accepts only -128..127, so a key such as
            // "128" throws out of this handler.
            procedure.setOffset((byte)(Byte.parseByte(procedureCommandIdCombo.getText()) - 1));
            
            UpdateOtherModules();
                        
        }
    }
    
    private class BaudSelectionListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // The combo is read-only and filled only from BAUDS, so the text handed to parseInt is
            // one of those numbers.
            configuration.setBaud(Integer.parseInt(baudCombo.getText()));
            
            UpdateOtherModules();
        }
    }

    private class DeviceSelectionListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // The selected Device's configuration becomes the module's sensor configuration map.
            // Populate then refills the widgets from the configuration field, which is not re-read
            // from the module here.
            module.setSensorConfigurationMap(((Device)deviceCombo.getData(deviceCombo.getText())).getConfiguration());
            populate();
            UpdateOtherModules();
         }
    }
    
    private class CommandSelectionListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            ConfigurationCommand command = (ConfigurationCommand) commandCombo.getData(commandCombo.getText());
            // Detached while switching. Otherwise setting commandText would run
            // commandEditorListener while responseText still held the previous command's response,
            // and that response would be written into the newly selected command.
            commandText.removeModifyListener(commandEditorListener);
            responseText.removeModifyListener(commandEditorListener);

            commandText.setText(command.getPrintableCommand());
            responseText.setText(command.getPrintableResponse());

            commandText.addModifyListener(commandEditorListener);
            responseText.addModifyListener(commandEditorListener);

            UpdateOtherModules();

        }
    }
    
    private class ProcedureSelectionListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            ConfigurationProcedure procedure = (ConfigurationProcedure) procedureCombo.getData(procedureCombo.getText());
            // Detached so that showing the procedure's command id and duration does not write them
            // back into it through the command and duration listeners.
            procedureCommandIdCombo.removeSelectionListener(procedureCommandSelectionListener);
            procedureDurationText.removeModifyListener(procedureDurationListener);

            procedureCommandIdCombo.select(procedureCommandIdCombo.indexOf(Byte.toString((byte)(procedure.getCommandId() + 1))));
            procedureDurationText.setText(Short.toString(procedure.getDuration()));
                        
            procedureCommandIdCombo.addSelectionListener(procedureCommandSelectionListener);
            procedureDurationText.addModifyListener(procedureDurationListener);

            UpdateOtherModules();

        }
    }
    
    // Copies this module's configuration table to the other configured modules in the same block of 12 addresses.
    private void UpdateOtherModules()
    {
        // Rounds the address down to the start of its block of 12, counted from the FE_SLRT base
        // address. For an address 14 above the base, the remainder is 2, so the block runs from
        // base + 12 to base + 23.
        Integer baseModuleAddress = module.getAddress() - (module.getAddress() - ModuleType.FE_SLRT.getBaseAddress()) % 12;
        
        AbstractFEModule[] modules = instrument.getConfiguredModules();
        
        // Each of the 12 block addresses except this module's own is matched against every
        // configured module, and each match receives module.getConfiguration().
        for (int i = 0; i < 12; i++)
        {
            if (baseModuleAddress + i != module.getAddress())
            {
                for (AbstractFEModule otherModule : modules)
                {
                    if (otherModule.getAddress() == baseModuleAddress + i)
                        otherModule.setFEConfigurationTable(module.getConfiguration());
                }
            }
           
        }

        // Runs once after the copies, with USER_CHANGE, even when no other module matched.
        instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
    }
}
