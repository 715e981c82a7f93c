/*
 * Edits five integer fields of the current module's Quadrante acquisition table: LED DAC, analog
 * settling time, analog read time, integration interval and integration pulses. update(module)
 * stores the module and refills the text fields. It detaches the listeners while doing so, so that
 * programmatic text changes are not written back. After a user edit, the matching listener parses
 * the text, sets it on the table and asks the model to update the associated module
 * configurations. update must be called before any edit, because getTable dereferences the stored
 * module. The group is shown only when the module reports itself optical.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.ui.listeners.IntegerValueListener;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Builds and manages the optical configuration table page.
 * 
 */
public class QuadranteConfigurationTableEditor {

    /* The selected module */
    private AbstractFEModule module;
    /* Parent composite */
    private Composite parent;
    /* Main model */
    private L2FactoryModel instrument;
    /* Main group */
    private Group mainGroup;
    /* Controls */
    private Text analogReadTimeText;
    private Text analogSettlingTimeText;
    private Text ledDACText;
    private Text integrationIntervalText;
    private Text integrationPulsesText;

    /**
     * Listeners to implement validation
     */
    private class AnalogReadTimeListener extends IntegerValueListener
            implements ModifyListener {
        /**
         * The five listeners share one pattern: an empty field is ignored, so clearing a field
         * leaves the table value unchanged; otherwise the value is written and then propagated.
         */
        @Override
        public void modifyText(ModifyEvent e) {
            if (analogReadTimeText.getText().isEmpty()) {
                return;
            }
            getTable()
                    .setAnalogReadTime(Integer.parseInt(analogReadTimeText.getText()));
            // Propagates after every accepted change, once per keystroke that changes the text.
            updateOtherModules();
        }
    }

    private class AnalogSettlingTimeListener extends IntegerValueListener
            implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            if (analogSettlingTimeText.getText().isEmpty()) {
                return;
            }
            getTable().setAnalogSettlingTime(
                    Integer.parseInt(analogSettlingTimeText.getText()));
            updateOtherModules();
        }
    }

    private class LedDACListener extends IntegerValueListener
            implements ModifyListener {
        public LedDACListener() {
            // The predicate is true only for 0 through 4095 inclusive; e.g. 4095 passes, while
            // 4096 and -1 fail.
            super((input) -> {
                return (input >= 0) && (input <= 4095);
            });
        }

        @Override
        public void modifyText(ModifyEvent e) {
            if (ledDACText.getText().isEmpty()) {
                return;
            }
            getTable()
                    .setLedDAC(Integer.parseInt(ledDACText.getText()));
            updateOtherModules();
        }
    }

    private class IntegrationIntervalListener extends IntegerValueListener
            implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            if (integrationIntervalText.getText().isEmpty()) {
                return;
            }
            getTable().setIntegrationInterval(
                    Integer.parseInt(integrationIntervalText.getText()));
            updateOtherModules();
        }
    }

    private class IntegrationPulseListener extends IntegerValueListener
            implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            if (integrationPulsesText.getText().isEmpty()) {
                return;
            }
            getTable().setIntegrationPulses(
                    Integer.parseInt(integrationPulsesText.getText()));
            updateOtherModules();
        }
    }

    /**
     * Kept as fields so that populate can remove and later re-add the very same listener objects.
     */
    private AnalogReadTimeListener analogReadTimeListener = new AnalogReadTimeListener();
    private AnalogSettlingTimeListener analogSettlingTimeListener = new AnalogSettlingTimeListener();
    private LedDACListener ledDACListener = new LedDACListener();
    private IntegrationIntervalListener integrationIntervalListener = new IntegrationIntervalListener();
    private IntegrationPulseListener integrationPulseListener = new IntegrationPulseListener();

    /**
     * Constructor
     */
    public QuadranteConfigurationTableEditor(Composite parent,
            L2FactoryModel instrument) {
        this.parent = parent;
        this.instrument = instrument;
        // Field initializers, including the listeners, run before this body, so the listeners
        // exist when buildControls hands them to the text fields.
        buildControls();
    }

    // private methods
    private void buildControls() {
        mainGroup = RBRGroup.get(parent, "Optical Configuration Table");
        createConfigurationSection(mainGroup);
    }

    /**
     * Configuration section graphics initialization
     */
    private void createConfigurationSection(Composite parent) {

        // The same listener objects are later detached and reattached by populate.
        ledDACText = RBRText.get(parent, "LED DAC", "",
                ledDACListener);
        analogSettlingTimeText = RBRText.get(parent,
                "Analog settling time (us)", "",
                analogSettlingTimeListener);
        analogReadTimeText = RBRText.get(parent, "Analog read time (us)", "",
                analogReadTimeListener);
        integrationIntervalText = RBRText.get(parent,
                "Integration interval (ms)", "",
                integrationIntervalListener);
        integrationPulsesText = RBRText.get(parent, "Integration pulses", "",
                integrationPulseListener);
    }

    /**
     * Assumes the module's configuration is a Quadrante table; module must already be set by
     * update.
     */
    public QuadranteDataAcquisitionConfigurationTable getTable() {
        return (QuadranteDataAcquisitionConfigurationTable) module
                .getConfiguration();
    }

    /* Refill the controls from the module's table */
    private void populate() {
        // Detached so that the setText calls below do not write back into the table and trigger
        // updateOtherModules.
        analogReadTimeText.removeModifyListener(analogReadTimeListener);
        analogSettlingTimeText.removeModifyListener(analogSettlingTimeListener);
        ledDACText.removeModifyListener(ledDACListener);
        integrationIntervalText.removeModifyListener(integrationIntervalListener);
        integrationPulsesText.removeModifyListener(integrationPulseListener);

        // The LED DAC listener is also detached as a verify listener, so it does not check the
        // text set from the table.
        ledDACText.removeVerifyListener(ledDACListener);

        analogReadTimeText.setText(String.valueOf(getTable().getAnalogReadTime()));
        analogSettlingTimeText.setText(String.valueOf(getTable().getAnalogSettlingTime()));
        ledDACText.setText(String.valueOf(getTable().getLedDAC()));
        integrationIntervalText.setText(String.valueOf(getTable().getIntegrationInterval()));
        integrationPulsesText.setText(String.valueOf(getTable().getIntegrationPulses()));

        // Reattached after the fields hold the table's values, so later user edits are written
        // again.
        analogReadTimeText.addModifyListener(analogReadTimeListener);
        analogSettlingTimeText.addModifyListener(analogSettlingTimeListener);
        ledDACText.addModifyListener(ledDACListener);
        integrationIntervalText.addModifyListener(integrationIntervalListener);
        integrationPulsesText.addModifyListener(integrationPulseListener);

        ledDACText.addVerifyListener(ledDACListener);

        // Show only for an optical front end
        mainGroup.setVisible(module.isOpticalModule());
    }

    // package access methods
    protected void update(AbstractFEModule module) {
        // The module must be stored before populate, which reads its table and optical flag.
        this.module = module;
        populate();
    }

    private void updateOtherModules() {
        // Hands the edited module to the model so that it can update the configurations of
        // associated modules.
        instrument.updateAssociatedModuleConfigurations(module);
    }
}
