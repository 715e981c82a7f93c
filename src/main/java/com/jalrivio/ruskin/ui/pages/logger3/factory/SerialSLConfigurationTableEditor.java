/*
 * Builds an SWT panel that shows and edits the SL serial configuration table of one front-end
 * module, with a drop-down of standard configurations above general, scaling-factor and flag
 * sections. The constructor builds every control once, and update(module) must run before any
 * listener fires, because each listener reaches the table through getTable(), which dereferences
 * the module field. update picks the configuration entry and enables or disables the editor
 * section, then populate copies the table values into the controls with the text listeners
 * detached. Each listener writes control values back into the table and then asks the factory
 * model to refresh associated modules.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialQuadConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialTriConfigurationTable;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.StandardConfigurations;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.BaudUtility;
import com.jalrivio.ruskin.ui.listeners.FloatValueListener;
import com.jalrivio.ruskin.ui.listeners.IntegerValueListener;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.EventListener;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Editor for SerialSLConfigurationTable configuration tables. It consists of a drop-down to select
 * one of the StandardConfigurations and an editor section showing the contents of the
 * configuration table. The editor section is disabled (not editable) unless the non-standard
 * configuration is selected.
 */
public class SerialSLConfigurationTableEditor
{
    private final Composite     parent;
    /**
     * Holds the general, scaling-factor and flag groups, and is the root that
     * setConfigurationSelection enables or disables as a whole.
     */
    private Composite           editorComposite;
    /**
     * Null until update is first called; every table access goes through this field.
     */
    private AbstractFEModule    module;
    /**
     * Used only to push table changes on to the modules associated with this one.
     */
    private final L2FactoryModel instrument;

    // Controls for the general section
    private Combo               baudRateDropDown;
    private Spinner                 numberOfChannelsSpinner;
    private Text                sensorPowerUpTimeText;
    private Text                sensorSampleTimeText;
    private Text                sensorSamplePeriodText;

    // Controls for the scaling factors group
    private Combo               scalingFactorChannelCombo;
    /**
     * One field serves every channel: it shows and edits the factor of whichever channel the combo
     * above has selected.
     */
    private Text                scalingFactorChannelText;

    // Controls for flag group
    private Combo               rs485ConnectionCombo;
    private Combo               halfDuplexCombo;
    private Combo               fastConnectionSpeedCombo;
    private Combo               unitsOutputCombo;
    private Combo               timeStampCombo;

    // Config drop-down
    private Combo               slSensorSelectionCombo;

    private class BaudRateListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // The selected item text is parsed directly as the baud value, which works because
            // getBaudRates fills the combo with decimal strings.
            getTable().setBaud(Integer.parseInt(baudRateDropDown.getItem(
                baudRateDropDown.getSelectionIndex())));
            updateOtherModules();
        }
    }

    private class FlagListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // Each choices array lists its true option first, so index 0 maps to true. Every
            // change to any one flag combo rewrites all five flags from the current selections.
            getTable().setIsRS485Connection((rs485ConnectionCombo.getSelectionIndex() == 0));
            getTable().setIsHalfDuplexConnection(halfDuplexCombo.getSelectionIndex() == 0);
            getTable().setFastConnection((fastConnectionSpeedCombo.getSelectionIndex() == 0));
            getTable().setOutputWithUnits((unitsOutputCombo.getSelectionIndex() == 0));
            getTable().setTwoPartTimestampOutput((timeStampCombo.getSelectionIndex() == 0));

            updateOtherModules();
        }
    }

    private class NumberOfChannelsListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // The spinner is capped at the table's maximum channel count by populate, so the value
            // written here stays within that count.
            getTable().setNumberOfChannels(numberOfChannelsSpinner.getSelection());
            updateOtherModules();
        }
    }

    private class ScalingFactorChannelSelectionListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // Update the text field without triggering any listeners.
            scalingFactorChannelText.removeModifyListener(scalingFactorListener);
            scalingFactorChannelText.removeVerifyListener(scalingFactorListener);
            // Combo index i is channel i, since populate labels item i as i + 1; item "1" is
            // channel 0.
            scalingFactorChannelText.setText(Float.toString(getTable().getChannelScalingFactor(
                scalingFactorChannelCombo.getSelectionIndex())));
            scalingFactorChannelText.addModifyListener(scalingFactorListener);
            scalingFactorChannelText.addVerifyListener(scalingFactorListener);
            updateOtherModules();
        }
    }

    private class ScalingFactorListener extends FloatValueListener implements ModifyListener
    {
        @Override
        public void modifyText(ModifyEvent event)
        {
            try
            {
                // A parse failure, such as empty text while the user is retyping, leaves the table
                // unchanged and skips propagation.
                getTable().setChannelScalingFactor(scalingFactorChannelCombo.getSelectionIndex(),
                    Float.parseFloat(scalingFactorChannelText.getText()));
            }
            catch (NumberFormatException e)
            {
                // Ignore an invalid scaling factor.
                return;
            }
            updateOtherModules();
        }
    }

    private class StandardConfigurationListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // Relies on the combo items from getNames() being in the same order as values(), so
            // the selection index is the enum position.
            final StandardConfigurations config =
                StandardConfigurations.values()[slSensorSelectionCombo
                    .getSelectionIndex()];

            final SerialSLConfigurationTable table = StandardConfigurations.getTable(config);
            // When no table is returned for the chosen entry, the module keeps its current table
            // and the user edits that one. update then keeps the user's combo choice and enables
            // or disables the editor to match.
            if (table != null)
            {
                module.setFEConfigurationTable(table);
            }

            update(module);
            updateOtherModules();
        }
    }

    /**
     * Listener for the channel times - these collectively form a group in the view.
     * 
     */
    private class TimesListener extends IntegerValueListener implements ModifyListener
    {

        @Override
        public void modifyText(ModifyEvent event)
        {
            try
            {
                // All three fields are parsed on every change, in order. If power-up time is valid
                // and sample time is empty, the power-up time is already stored, the sample time
                // and period are not, and nothing is propagated.
                getTable().setSensorPowerUpTime(Integer.parseInt(sensorPowerUpTimeText.getText()));
                getTable().setSensorSampleTime(Integer.parseInt(sensorSampleTimeText.getText()));
                getTable()
                    .setSensorSamplingPeriod(Integer.parseInt(sensorSamplePeriodText.getText()));
            }
            catch (NumberFormatException e)
            {
                // Ignore an empty or invalid time.
                return;
            }
            updateOtherModules();
        }
    }

    // All listeners in a single place for ease of viewing.
    private final BaudRateListener                     baudRateListener                     =
        new BaudRateListener();
    private final NumberOfChannelsListener             numberOfChannelsListener             =
        new NumberOfChannelsListener();
    private final ScalingFactorChannelSelectionListener
                                                       scalingFactorChannelSelectionListener =
        new ScalingFactorChannelSelectionListener();
    private final ScalingFactorListener                scalingFactorListener                =
        new ScalingFactorListener();
    private final FlagListener                         flagListener                         =
        new FlagListener();
    private final TimesListener                        timesListener                        =
        new TimesListener();
    private final StandardConfigurationListener        standardConfigurationListener        =
        new StandardConfigurationListener();

    // Flag choices: interface type, duplex, speed, units, timestamp
     private static final String[] INTERFACE_TYPES =
         new String[] { "RS485", "RS232" };
     /**
      * Index 0 of each array is the option that FlagListener and populate treat as true.
      */
     private static final String[] INTERFACE_DUPLEXES = new String[] { "Half", "Full"
     }; 
     private static final String[] INTERFACE_SPEEDS =
     new String[] { "Fast", "Normal" };
     private static final String[] OUTPUT_FORMATS = new String[] {
     "Values with units", "Values only" }; 
     private static final String[] TIMESTAMP_FORMATS = new
     String[] { "Two parts", "One part" };

    /**
     * Constructs a table editor for serial configuration tables.
     * 
     * @param parent
     *            GUI parent of editor
     * @param instrument
     *            logger the FE is plugged into
     */
    public SerialSLConfigurationTableEditor(Composite parent, L2FactoryModel instrument)
    {
        this.parent = parent;
        this.instrument = instrument;
        // All widgets are created here, but none holds values until update supplies a module.
        buildControls();
    }

    private void buildControls()
    {
        // Every other section is nested inside this outer group.
        final Group mainGroup = RBRGroup.get(parent, ModuleType.FE_SLRT.getTypeString() + " table");
        createStandardConfigurationSection(mainGroup);

    }

    private void createBitFlagGroup(Composite parent)
    {
        final Group flagGroup = RBRGroup.get(parent, "Flags");

         // All five combos share flagListener, so any one of them triggers a rewrite of every
         // flag.
         rs485ConnectionCombo = RBRCombo.get(flagGroup, "Interface type", INTERFACE_TYPES,
         flagListener); halfDuplexCombo = RBRCombo.get(flagGroup, "Interface duplex",
         INTERFACE_DUPLEXES, flagListener); fastConnectionSpeedCombo = RBRCombo.get(flagGroup,
         "Interface speed", INTERFACE_SPEEDS, flagListener); unitsOutputCombo = RBRCombo.get(flagGroup,
         "Sensor output", OUTPUT_FORMATS, flagListener); timeStampCombo =
         RBRCombo.get(flagGroup, "Output timestamp", TIMESTAMP_FORMATS, flagListener);
    }

    private void createGeneralSection(Composite parent)
    {
        final Group generalGroup = RBRGroup.get(parent, "General");

        baudRateDropDown =
            RBRCombo.get(generalGroup, "Connection speed", getBaudRates(), baudRateListener);

        // The initial range is 0 to 24. populate later replaces the maximum with the table's own
        // channel limit.
        numberOfChannelsSpinner =
                RBRSpinner.getInteger(generalGroup, "Number of channels", 0, 24, new EventListener[] { numberOfChannelsListener });

        // The time fields start empty and are filled by populate.
        sensorPowerUpTimeText =
            RBRText.get(generalGroup, "Power up time (ms)", "", timesListener);
        sensorSampleTimeText = RBRText.get(generalGroup, "Sample time (ms)", "", timesListener);
        sensorSamplePeriodText =
            RBRText.get(generalGroup, "Sampling period (ms)", "", timesListener);
    }

    private void createScalingFactorGroup(Composite parent)
    {
        final Group scalingFactorGroup = RBRGroup.get(parent, "Channel scaling factor");

        // The combo starts without items; populate fills the channel list from the table's maximum
        // channel count.
        scalingFactorChannelCombo = RBRCombo.get(scalingFactorGroup, "Channel", null,
            scalingFactorChannelSelectionListener);
        scalingFactorChannelText =
            RBRText.get(scalingFactorGroup, "Factor", "", scalingFactorListener);
    }

    private void createStandardConfigurationSection(Composite parent)
    {
        final Group configurationGroup = RBRGroup.get(parent, "Configurations");
        slSensorSelectionCombo =
            RBRCombo.get(configurationGroup,
                null,
                StandardConfigurations.getNames(),
                standardConfigurationListener);

        // A single-column composite stacks the three groups created below vertically.
        editorComposite = RBRComposite.getColumned(configurationGroup, 1);

        createGeneralSection(editorComposite);
        createScalingFactorGroup(editorComposite);
        createBitFlagGroup(editorComposite);
    }

    /**
     * Disables the control and, recursively, every descendant. It stops quietly on a null control
     * or one whose parent is disposed.
     */
    private void disableAllWidgets(Control control)
    {
        if (control == null || control.getParent().isDisposed())
        {
            return;
        }
        control.setEnabled(false);

        if (control instanceof Composite)
        {
            for (final Control child : ((Composite)control).getChildren())
            {
                disableAllWidgets(child);
            }
        }
    }

    private String[] getBaudRates()
    {
        // Converts each entry of BaudUtility.BAUDS to its string form, keeping the list order for
        // the combo.
        return BaudUtility.BAUDS.stream().map(String::valueOf).toArray(String[]::new);
    }

    /**
     * Returns the table associated with the module.
     * 
     * @return the table
     */
    private SerialSLConfigurationTable getTable()
    {
        // Quad and tri tables wrap an SL table, so the inner one is returned. Any other
        // configuration is cast directly, and a configuration of an unrelated type throws
        // ClassCastException. The table is looked up on every call, so a table swapped in by
        // StandardConfigurationListener is seen at once.
        if (module.getConfiguration() instanceof SerialQuadConfigurationTable)
        {
            SerialQuadConfigurationTable configuration =
                (SerialQuadConfigurationTable)module.getConfiguration();
            return configuration.getSLConfigurationTable();
        }
        else if (module.getConfiguration() instanceof SerialTriConfigurationTable)
        {
            SerialTriConfigurationTable configuration =
                (SerialTriConfigurationTable)module.getConfiguration();
            return configuration.getSerialSLConfigurationTable();
        }
        else
        {
            return (SerialSLConfigurationTable)module.getConfiguration();
        }
    }

    /**
     * Updates the panel with the contents of the table.
     */
    private void populate()
    {
        // Update the text fields without triggering any listeners.
        scalingFactorChannelText.removeModifyListener(scalingFactorListener);
        scalingFactorChannelText.removeVerifyListener(scalingFactorListener);
        sensorPowerUpTimeText.removeModifyListener(timesListener);
        sensorSampleTimeText.removeModifyListener(timesListener);
        sensorSamplePeriodText.removeModifyListener(timesListener);

        // One item per possible channel: a maximum of 4 gives items "1" to "4", matching
        // zero-based indexes 0 to 3.
        final String[] items = new String[getTable().getMaxChannelCount()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = "" + (i + 1);
        }
        
        scalingFactorChannelCombo.setItems(items);

        // Selecting channel 0 makes the getSelectionIndex call below return a valid index instead
        // of -1.
        scalingFactorChannelCombo.select(0);

        baudRateDropDown.setText(Integer.toString(getTable().getBaud()));

        // The maximum is set before the selection so the channel count is not clipped by the
        // previous table's limit. With an old maximum of 4 and a new table of 8 channels, setting
        // the selection first could leave the spinner at 4.
        numberOfChannelsSpinner.setMaximum(getTable().getMaxChannelCount());
        numberOfChannelsSpinner.setSelection(getTable().getNumberOfChannels());

        sensorPowerUpTimeText.setText(Integer.toString(getTable().getSensorPowerUpTime()));
        sensorSampleTimeText.setText(Integer.toString(getTable().getSensorSampleTime()));
        sensorSamplePeriodText.setText(Integer.toString(getTable().getSensorSamplingPeriod()));

        scalingFactorChannelText.setText(Float.toString(getTable().getChannelScalingFactor(
            scalingFactorChannelCombo.getSelectionIndex())));

        // Mirrors FlagListener: true selects index 0 and false selects index 1.
        rs485ConnectionCombo.select(getTable().isRS485Connection() ? 0 : 1);
        halfDuplexCombo.select(getTable().isHalfDuplexConnection() ? 0 : 1);
        fastConnectionSpeedCombo.select(getTable().isFastConnection() ? 0 : 1);
        unitsOutputCombo.select(getTable().hasUnitsInOutput() ? 0 : 1);
        timeStampCombo.select(getTable().hasTwoPartTimestampOutput() ? 0 : 1);

        // The listeners are re-attached only after every field holds the new table's values, so
        // the text updates above are not written back.
        scalingFactorChannelText.addModifyListener(scalingFactorListener);
        scalingFactorChannelText.addVerifyListener(scalingFactorListener);

        sensorPowerUpTimeText.addModifyListener(timesListener);
        sensorSampleTimeText.addModifyListener(timesListener);
        sensorSamplePeriodText.addModifyListener(timesListener);

    }

    /**
     * Re-enables the control and, recursively, all its descendants. Unlike disableAllWidgets, it
     * checks whether the control itself is disposed and does not accept null.
     */
    private void resetStateOfWidgets(Control control)
    {
        if (control.isDisposed())
        {
            return;
        }

        control.setEnabled(true);

        if (control instanceof Composite)
        {
            for (final Control child : ((Composite)control).getChildren())
            {
                resetStateOfWidgets(child);
            }
        }
    }

    /**
     * Figures out which table is selected or selects the last entry if not recognized.
     */
    private void setConfigurationSelection()
    {
        // The standard tables are searched only while the combo has no selection. Once an entry is
        // chosen, later updates keep it.
        if (slSensorSelectionCombo.getSelectionIndex() == -1)
        {
            for (int i = 0; i < StandardConfigurations.values().length; i++)
            {
                final StandardConfigurations config = StandardConfigurations.values()[i];
                // The first standard configuration whose table equals the current one wins.
                if (getTable() != null
                    && getTable().equals(StandardConfigurations.getTable(config)))
                {
                    slSensorSelectionCombo.select(i);
                    break;
                }
            }

            if (slSensorSelectionCombo.getSelectionIndex() == -1)
            {
                // Table is not recognized, select the last entry
                slSensorSelectionCombo.select(slSensorSelectionCombo.getItemCount() - 1);
            }
        }

        // The editor section is editable only when the non-standard entry is shown; any standard
        // entry locks it.
        if (slSensorSelectionCombo.getText().equals(StandardConfigurations.NONSTANDARD.getName()))
        {
            resetStateOfWidgets(editorComposite);
        }
        else
        {
            disableAllWidgets(editorComposite);
        }
    }

    /**
     * Updates the panel with the contents of the module's table.
     * 
     * @param module
     *            associated with the table
     */
    public void update(AbstractFEModule module)
    {
        // The module is stored first because both calls below read the table through it, and the
        // selection step runs before populate so the enabled state is set before the values are
        // shown.
        this.module = module;
        setConfigurationSelection();
        populate();

    }

    private void updateOtherModules()
    {
        // Passes the edited module so the model can bring its associated modules' configurations
        // in line.
        instrument.updateAssociatedModuleConfigurations(module);
    }

}
