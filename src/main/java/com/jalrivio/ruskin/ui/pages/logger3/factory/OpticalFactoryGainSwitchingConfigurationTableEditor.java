/*
 * Edits the optical factory gain-switching table of one front-end module through SWT text fields
 * and a gain selector. The constructor builds empty controls. update(module) then records the
 * module, and populate copies the table's values into the fields, detaching each field's listeners
 * around setText so the copy is not written straight back. After that, each edit reaches a modify
 * listener that parses the text and writes it into the table, which is fetched fresh from the
 * module each time; most listeners then ask the instrument model to update the associated module
 * configurations. The four per-gain fields edit one entry of the table's gain array, chosen by the
 * combo, and picking a gain stores its index in gainSelection and reloads those fields.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.OpticalFactoryGainSwitchingConfigurationTable;
import com.jalrivio.ruskin.data.logger3.configurationtable.QuadranteDataAcquisitionConfigurationTable;
import com.jalrivio.ruskin.ui.listeners.DoubleValueListener;
import com.jalrivio.ruskin.ui.listeners.FloatValueListener;
import com.jalrivio.ruskin.ui.listeners.IntegerValueListener;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class OpticalFactoryGainSwitchingConfigurationTableEditor {

    /**
     * Needs parent to be set first, so the constructor assigns it before calling this. The group
     * holds the shared settings fields and, nested in a Gains group, the per-gain fields.
     */
    private void buildControls() {

        mainGroup = RBRGroup.get(parent, "Factory gain switching table");
        createFESwitchingSection(mainGroup);
        createFEGainSection(mainGroup);
    }
    
    /**
     * Handler for the delay field. The integer verifier comes from the parent class, and populate
     * also registers this object as a verify listener. Each accepted edit is written to the table
     * and then pushed to the associated modules.
     */
    private class GainSwitchingDelayListener extends IntegerValueListener implements ModifyListener {
           
        public void modifyText(ModifyEvent e) {
            // A cleared field is skipped, which leaves the table's last value in place; without
            // this check Integer.parseInt("") would throw inside the event.
            if (gainSwitchingDelayText.getText().isEmpty()) {
                return;
            }
            getTable().setGainSwitchingDelay(Integer.parseInt(gainSwitchingDelayText.getText()));
            updateAssociateModuleTables();
        }
    }
    private class GainsInUseListener extends IntegerValueListener implements ModifyListener {
        
        public GainsInUseListener() {
            // Gives the verifier a predicate that accepts 0 through 4 inclusive, so "4" passes and
            // "5" fails; four is also the number of GAINS labels.
            super(gainsInUse -> gainsInUse >= 0 && gainsInUse <= 4);
        }
        
        public void modifyText(ModifyEvent e) {
            if (gainsInUseText.getText().isEmpty()) {
                return;
            }
            getTable().setGainsInUse(Integer.parseInt(gainsInUseText.getText()));
            updateAssociateModuleTables();
        }
    }
    /**
     * Writes only the parsed float; unlike the delay, gains-in-use and A/D handlers, it does not
     * call updateAssociateModuleTables.
     */
    private class GainValueFormatListener extends FloatValueListener implements ModifyListener {
        
        public void modifyText(ModifyEvent e) {
            if (gainValueFormatText.getText().isEmpty()) {
                return;
            }
            getTable().setGainValueFormat(Float.parseFloat(gainValueFormatText.getText()));
        }
    }
    /**
     * Follows the same pattern as the delay handler: integer verify, skip empty text, write to the
     * table, then update the associated modules; the zero-value handler below does the same.
     */
    private class A2DFullScaleValueListener extends IntegerValueListener implements ModifyListener {
        
        public void modifyText(ModifyEvent e) {
            if (a2DFullScaleValueText.getText().isEmpty()) {
                return;
            }
            getTable().setA2DFullScaleValue(Integer.parseInt(a2DFullScaleValueText.getText()));
            updateAssociateModuleTables();
        }
    }
    private class A2DZeroValueListener extends IntegerValueListener implements ModifyListener {
        
        public void modifyText(ModifyEvent e) {
            if (a2dZeroValueText.getText().isEmpty()) {
                return;
            }
            getTable().setA2dZeroValue(Integer.parseInt(a2dZeroValueText.getText()));
            updateAssociateModuleTables();
        }
    }
    
    /**
     * No verify listener is installed for control bits. An empty field is skipped, as in the other
     * listeners; any other text that Byte.parseByte rejects (for example "128") throws from inside
     * the modify event.
     */
    private class ControlBitsListener implements ModifyListener {
        public void modifyText(ModifyEvent e) {
            if (controlBitsText.getText().isEmpty()) {
                return;
            }
            // Writes into the gain entry at the combo's current selection index; with "B"
            // selected, for example, that is getFeGains()[1].
            getTable().getFeGains()[feGainSelectionCombo.getSelectionIndex()].setControlBits(Byte.parseByte(controlBitsText.getText()));
            updateAssociateModuleTables();
        }
    }
    
    /**
     * Float handler for the selected entry's nominal gain; like control bits, it updates the
     * associated modules after writing.
     */
    private class NominalGainValueListener extends FloatValueListener implements ModifyListener {
        
        public void modifyText(ModifyEvent e) {
            if (nominalGainValueText.getText().isEmpty()) {
                return;
            }
            getTable().getFeGains()[feGainSelectionCombo.getSelectionIndex()].setNominalGainValue(Float.parseFloat(nominalGainValueText.getText()));
            updateAssociateModuleTables();
        }
    }
    /**
     * Double handler for the selected entry's down threshold; it writes the value but, unlike the
     * up-threshold handler, does not update the associated modules.
     */
    private class ThresholdDownListener extends DoubleValueListener implements ModifyListener {
      
        public void modifyText(ModifyEvent e) {
            if (thresholdDownText.getText().isEmpty()) {
                return;
            }
            getTable().getFeGains()[feGainSelectionCombo.getSelectionIndex()].setThresholdDown(Double.parseDouble(thresholdDownText.getText()));
        }
    }
    private class ThresholdUpListener extends DoubleValueListener implements ModifyListener {
    
        public void modifyText(ModifyEvent e) {
            if (thresholdUpText.getText().isEmpty()) {
                return;
            }
            getTable().getFeGains()[feGainSelectionCombo.getSelectionIndex()].setThresholdUp(Double.parseDouble(thresholdUpText.getText()));
            updateAssociateModuleTables();
        }
    }
    
    /**
     * Keeps gainSelection in step with the combo and reloads the four per-gain fields; choosing
     * "C", for example, sets index 2 and shows getFeGains()[2].
     */
    private class FEGainSelectionListener extends SelectionAdapter {
        
        public void widgetSelected(SelectionEvent e) {           
            gainSelection = feGainSelectionCombo.getSelectionIndex();
            populateGains();
        }
    }
    
    /**
     * These shared settings sit directly in the main group and start with empty text; they show
     * real values only after update calls populate.
     */
    private void createFESwitchingSection(Composite parent) {
        
        gainSwitchingDelayText = RBRText.get(parent, "Gain switching delay", "", gainSwitchingDelayListener);    
        gainsInUseText = RBRText.get(parent, "Gains in use", "", gainsInUseListener);
        gainValueFormatText = RBRText.get(parent, "Gain value format", "", gainValueFormatListener);   
        a2dZeroValueText = RBRText.get(parent, "A/D zero value", "", a2dZeroValueListener);
        a2DFullScaleValueText = RBRText.get(parent, "A/D full-scale value", "", a2DFullScaleValueListener);        
    }

    private void createFEGainSection(Composite parent) {
        
        Group feGainGroup = RBRGroup.get(parent,"Gains");
        Composite composite = RBRComposite.getColumned(feGainGroup, 1);
        
        feGainSelectionCombo = RBRCombo.get(composite, "Gain", GAINS, feGainSelectionListener);
        controlBitsText = RBRText.get(composite, "Control bits", "", controlBitsListener);
        nominalGainValueText = RBRText.get(composite, "Nominal gain value", "", nominalGainValueListener);
        thresholdDownText = RBRText.get(composite, "Threshold down (%)", "", thresholdDownListener);
        thresholdUpText = RBRText.get(composite, "Threshold up (%)", "", thresholdUpListener);
    }

    /**
     * Looked up fresh on every call, so the handlers always write into the current module's
     * configuration. Any configuration that is not an optical table is cast to the Quadrante
     * table, so a third configuration type would throw ClassCastException here.
     */
    private OpticalFactoryGainSwitchingConfigurationTable getTable() {
        
        Configuration configuration = module.getConfiguration();
        
        if (configuration instanceof OpticalDataAcquisitionConfigurationTable) {
            return ((OpticalDataAcquisitionConfigurationTable) configuration).getOpticalFactoryGainSwitchingConfigurationTable();
        }
        else {
            return ((QuadranteDataAcquisitionConfigurationTable) configuration).getOpticalFactoryGainSwitchingConfigurationTable();
        }
    }
    
    /**
     * Returns without touching the fields when the module has no gain-switching table, so they
     * keep showing the previous module's values.
     */
    private void populate() {    
        
        if (getTable() == null) return;
        
        // SWT's setText raises modify events. Detaching the handlers stops the values being loaded
        // from being parsed, written back and pushed to the associated modules.
        gainSwitchingDelayText.removeModifyListener(gainSwitchingDelayListener);
        gainsInUseText.removeModifyListener(gainsInUseListener);
        gainValueFormatText.removeModifyListener(gainValueFormatListener);
        a2dZeroValueText.removeModifyListener(a2dZeroValueListener);
        a2DFullScaleValueText.removeModifyListener(a2DFullScaleValueListener);
        
        // setText also raises verify events, so the verifiers are detached as well and cannot
        // reject the text being loaded; both kinds of listener are reattached once the values are
        // in.
        gainSwitchingDelayText.removeVerifyListener(gainSwitchingDelayListener);
        gainsInUseText.removeVerifyListener(gainsInUseListener);
        gainValueFormatText.removeVerifyListener(gainValueFormatListener);
        a2dZeroValueText.removeVerifyListener(a2dZeroValueListener);
        a2DFullScaleValueText.removeVerifyListener(a2DFullScaleValueListener);
        
        gainSwitchingDelayText.setText(String.valueOf(getTable().getGainSwitchingDelay()));
        gainsInUseText.setText(String.valueOf(getTable().getGainsInUse()));
        gainValueFormatText.setText(String.valueOf(getTable().getGainValueFormat()));
        a2dZeroValueText.setText(String.valueOf(getTable().getA2dZeroValue()));
        a2DFullScaleValueText.setText(String.valueOf(getTable().getA2DFullScaleValue()));
      
        gainSwitchingDelayText.addModifyListener(gainSwitchingDelayListener);
        gainsInUseText.addModifyListener(gainsInUseListener);
        gainValueFormatText.addModifyListener(gainValueFormatListener);
        a2dZeroValueText.addModifyListener(a2dZeroValueListener);
        a2DFullScaleValueText.addModifyListener(a2DFullScaleValueListener);
     
        gainSwitchingDelayText.addVerifyListener(gainSwitchingDelayListener);
        gainsInUseText.addVerifyListener(gainsInUseListener);
        gainValueFormatText.addVerifyListener(gainValueFormatListener);
        a2dZeroValueText.addVerifyListener(a2dZeroValueListener);
        a2DFullScaleValueText.addVerifyListener(a2DFullScaleValueListener);
               
        // gainSelection is not reset here, so a new module opens on the same gain letter the
        // previous module showed.
        populateGains();
        
        // The fields are filled even when the group is hidden for a non-optical module.
        mainGroup.setVisible(module.isOpticalModule());
    }
    
    /**
     * Runs the same detach, set and reattach sequence as populate, for the entry at gainSelection;
     * the gain array must have an entry at that index, which the combo keeps between 0 and 3.
     */
    private void populateGains() {
      
        controlBitsText.removeModifyListener(controlBitsListener);
        nominalGainValueText.removeModifyListener(nominalGainValueListener);
        thresholdDownText.removeModifyListener(thresholdDownListener);
        thresholdUpText.removeModifyListener(thresholdUpListener);

        // Control bits has no verify listener to remove, since ControlBitsListener implements only
        // ModifyListener.
        nominalGainValueText.removeVerifyListener(nominalGainValueListener);
        thresholdDownText.removeVerifyListener(thresholdDownListener);
        thresholdUpText.removeVerifyListener(thresholdUpListener);
        
        controlBitsText.setText(String.valueOf(getTable().getFeGains()[gainSelection].getControlBits()));        
        nominalGainValueText.setText(String.valueOf(getTable().getFeGains()[gainSelection].getNominalGainValue()));
        thresholdDownText.setText(String.valueOf(getTable().getFeGains()[gainSelection].getThresholdDown()));
        thresholdUpText.setText(String.valueOf(getTable().getFeGains()[gainSelection].getThresholdUp()));
       
        controlBitsText.addModifyListener(controlBitsListener);
        nominalGainValueText.addModifyListener(nominalGainValueListener);
        thresholdDownText.addModifyListener(thresholdDownListener);
        thresholdUpText.addModifyListener(thresholdUpListener);
    
        nominalGainValueText.addVerifyListener(nominalGainValueListener);
        thresholdDownText.addVerifyListener(thresholdDownListener);
        thresholdUpText.addVerifyListener(thresholdUpListener);
    }

    /**
     * Only builds the controls. The module stays null until update is called, so populate is not
     * run here.
     */
    public OpticalFactoryGainSwitchingConfigurationTableEditor(Composite parent, L2FactoryModel instrument) {
        this.parent = parent;
        this.instrument = instrument;
        // The listener fields are initialized before this constructor body runs, so they already
        // exist when buildControls hands them to the fields.
        buildControls();
    }

    /**
     * Switches the editor to another module and reloads every field from that module's table.
     */
    protected void update(AbstractFEModule module) {
        this.module = module;
        populate();
    }

    /**
     * Passes the current module to the instrument model so that a change reaches the
     * configurations it associates with that module.
     */
    private void updateAssociateModuleTables() {
        instrument.updateAssociatedModuleConfigurations(module);
    }


    /**
     * The module being edited, replaced on each update; getTable reads its configuration on every
     * call.
     */
    private AbstractFEModule module;

    private Composite parent;
    private L2FactoryModel instrument;

    private Group mainGroup;
    private Text gainSwitchingDelayText;
    private Text gainsInUseText;
    private Text gainValueFormatText;
    private Text a2dZeroValueText;
    private Text a2DFullScaleValueText;

    private GainSwitchingDelayListener gainSwitchingDelayListener = new GainSwitchingDelayListener();
    private GainsInUseListener gainsInUseListener = new GainsInUseListener();
    private GainValueFormatListener gainValueFormatListener = new GainValueFormatListener();
    private A2DZeroValueListener a2dZeroValueListener = new A2DZeroValueListener();
    private A2DFullScaleValueListener a2DFullScaleValueListener = new A2DFullScaleValueListener();

    
    private Combo feGainSelectionCombo;
    /**
     * Index into the gain array shown in the per-gain fields. It starts at 0, the "A" entry, and
     * changes only through the combo.
     */
    private int gainSelection;
    
    private Text controlBitsText;    
    private Text nominalGainValueText;
    private Text thresholdDownText;
    private Text thresholdUpText;
    
    /**
     * Labels for the combo; each label's position is the gain array index it edits.
     */
    private static final String[] GAINS = new String[]{ "A", "B", "C", "D" };
    
    private FEGainSelectionListener feGainSelectionListener = new FEGainSelectionListener();

    private ControlBitsListener controlBitsListener = new ControlBitsListener();
    private NominalGainValueListener nominalGainValueListener = new NominalGainValueListener();
    private ThresholdDownListener thresholdDownListener = new ThresholdDownListener();
    private ThresholdUpListener thresholdUpListener = new ThresholdUpListener();

}
