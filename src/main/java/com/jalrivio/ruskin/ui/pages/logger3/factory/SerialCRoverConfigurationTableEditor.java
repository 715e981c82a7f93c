/*
 * Edits one serial configuration table in an SWT group with five controls: a baud-rate combo,
 * three millisecond timing fields and a scaling factor. The caller constructs the editor, then
 * calls update with a module; update takes the module's configuration table and populate copies
 * its values into the widgets. Edits flow through the listeners into the table, and
 * UpdateOtherModules then hands this module's configuration to the other configured modules in the
 * same block of twelve addresses and notifies the instrument's listeners. The group is visible
 * only while the shown module's type is FE_CROVER.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialCRoverConfigurationTable;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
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
import org.eclipse.swt.widgets.Text;

public class SerialCRoverConfigurationTableEditor
{
    protected static final Integer COEFFICIENT_WIDTH = 115;
    private final Composite parent;
    private Group mainGroup;
    /**
     * Both this and table are null until update runs; the listeners and populate dereference them.
     */
    private AbstractFEModule module;
    private SerialCRoverConfigurationTable table;
    private final L2FactoryModel instrument;
    private Combo baudRateDropDown;
    private Text sensorPowerUpTimeText;
    private Text sensorSampleTimeText;
    private Text sensorSamplePeriodText;
    private Text scalingFactorChannelText;
    /**
     * Each listener is kept as a single instance so that populate can remove and re-add the exact
     * objects that the builders registered.
     */
    private final BaudRateListener baudRateListener = new BaudRateListener();
    private final ScalingFactorListener scalingFactorListener =
            new ScalingFactorListener();
    private final TimesListener timesListener = new TimesListener();
    
    private class BaudRateListener extends SelectionAdapter {
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		// Every combo item is a numeric string, so parsing the selected item yields the rate
    		// directly; for example, "9600" becomes 9600.
    		table.setBaud(Integer.parseInt(baudRateDropDown.getItem(
    				baudRateDropDown.getSelectionIndex())));
    		UpdateOtherModules();
    	}

	}

    private class ScalingFactorListener
	implements ModifyListener, VerifyListener
    {
	@Override
	public void modifyText(final ModifyEvent event)
	{
	    final float scalingFactor;
	    // Text that does not parse, such as "" or "-", returns early and leaves the table
	    // unchanged until the field holds a valid float.
	    try {
		scalingFactor = Float.parseFloat(scalingFactorChannelText.getText());
	    } catch (NumberFormatException e) {
		return;
	    }
	    table.setScalingFactor(scalingFactor);
	    UpdateOtherModules();
	}
	/**
	 * Sets doit to true, so every edit is accepted and no characters are filtered.
	 */
	@Override
	public void verifyText(final VerifyEvent event)
	{
		((Text) event.widget).removeModifyListener(this);
	    event.doit = true;
		((Text) event.widget).addModifyListener(this);
	}
    }
    
    /**
     * One instance is shared by all three timing fields, so a change to any one of them re-reads
     * all three.
     */
    private class TimesListener
    implements ModifyListener, VerifyListener
    {
	@Override
	public void modifyText(final ModifyEvent event)
	{
	    final int powerUpTime;
	    final int sampleTime;
	    final int samplingPeriod;
	    // All three values must parse before anything is stored; if the sample-time field is
	    // empty, none of the three setters run.
	    try {
		powerUpTime = Integer.parseInt(sensorPowerUpTimeText.getText());
		sampleTime = Integer.parseInt(sensorSampleTimeText.getText());
		samplingPeriod = Integer.parseInt(sensorSamplePeriodText.getText());
	    } catch (NumberFormatException e) {
		return;
	    }
	    table.setSensorPowerUpTime(powerUpTime);
	    table.setSensorSampleTime(sampleTime);
	    table.setSensorSamplingPeriod(samplingPeriod);
	    UpdateOtherModules();
	}
	@Override
	public void verifyText(final VerifyEvent event)
	{
		((Text) event.widget).removeModifyListener(this);
	    event.doit = true;
		((Text) event.widget).addModifyListener(this);
	}
    }
    
    /**
     * The widgets are built at once, but they show no table values until update is called.
     */
    public SerialCRoverConfigurationTableEditor(final Composite parent,
			L2FactoryModel instrument)
    {
	this.parent = parent;
	this.instrument = instrument;
	buildControls();
    }
    
    private void buildControls()
    {
	// The two-column grid pairs each label created below with the control that follows it.
	mainGroup =
	    GroupBuilder
		.getBuilder(parent)
		.withText(
			  ModuleType.FE_SLRT.getTypeString() + " table")
		.withGD(
			new GridData(SWT.FILL, SWT.FILL, false, false))
		.withGL(new GridLayout(2, false)).build();
	createGeneralSection(mainGroup);
    }

    private void createGeneralSection(final Composite parent)
    {
	
	
	LabelBuilder.getBuilder(
				mainGroup)
				.withStyle(
					   SWT.NONE)
				.withText(
					  "Connection speed:") //$NON-NLS-1$
				.build();
	// Read-only, so only the five listed rates can be chosen.
	baudRateDropDown = ComboBuilder.getBuilder(
						   mainGroup)
  					.withStyle(
  							SWT.DROP_DOWN
							| SWT.READ_ONLY)
  					.withItems("19200","9600","4800","2400","1200")
  					.withSelectionListener(baudRateListener)
  					.build();
    	
    	LabelBuilder.getBuilder(mainGroup)
    	.withStyle(SWT.NONE)
    	.withText("Power up time (ms):").build();
    
    	sensorPowerUpTimeText = TextBuilder.getBuilder(
                mainGroup)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL,
                                    SWT.FILL,
                                    false,
                                    false))
                .withModifyListener(timesListener).build();
    	
    	LabelBuilder.getBuilder(mainGroup)
    	.withStyle(SWT.NONE)
    	.withText("Sample time (ms):").build();
    
    	sensorSampleTimeText = TextBuilder.getBuilder(
                mainGroup)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL,
                                    SWT.FILL,
                                    false,
                                    false))
                .withModifyListener(timesListener).build();
    	
    	LabelBuilder.getBuilder(mainGroup)
    	.withStyle(SWT.NONE)
    	.withText("Sampling period (ms):").build();
    
    	sensorSamplePeriodText = TextBuilder.getBuilder(
                mainGroup)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL,
                                    SWT.FILL,
                                    false,
                                    false))
                .withModifyListener(timesListener).build();
	
    	LabelBuilder.getBuilder(mainGroup)
    		.withStyle(SWT.NONE)
    		.withText("Scaling factor:").build();
	
    	scalingFactorChannelText = TextBuilder.getBuilder(
                mainGroup)
                .withStyle(SWT.BORDER)
                .withGD(new GridData(SWT.FILL,
                                    SWT.FILL,
                                    false,
                                    false))
                .withModifyListener(scalingFactorListener)
                .withVerifyListener(scalingFactorListener).build();
    }

    /**
     * Without a table there is nothing to display, so the widgets keep whatever they already show.
     */
    private void populate() {
        if (table == null) {
            return;
        }
        
        // The listeners are detached before setText so that filling the fields does not write the
        // values back into the table or push them to other modules.
        scalingFactorChannelText.removeModifyListener(scalingFactorListener);
        scalingFactorChannelText.removeVerifyListener(scalingFactorListener);
        
        sensorPowerUpTimeText.removeModifyListener(timesListener);
        sensorSampleTimeText.removeModifyListener(timesListener);
        sensorSamplePeriodText.removeModifyListener(timesListener);
        
        baudRateDropDown.removeSelectionListener(baudRateListener);
        
        baudRateDropDown.setText(Integer.toString(table.getBaud()));
        sensorPowerUpTimeText.setText(Integer.toString(table.getSensorPowerUpTime()));
        sensorSampleTimeText.setText(Integer.toString(table.getSensorSampleTime()));
        sensorSamplePeriodText.setText(Integer.toString(table.getSensorSamplingPeriod()));
        // Float.toString always yields a parseable form; for example, 2f shows as "2.0" and 1.5f
        // as "1.5".
        scalingFactorChannelText.setText(Float.toString(table.getScalingFactor()));
        
        scalingFactorChannelText.addModifyListener(scalingFactorListener);
        scalingFactorChannelText.addVerifyListener(scalingFactorListener);
        sensorPowerUpTimeText.addModifyListener(timesListener);
        sensorSampleTimeText.addModifyListener(timesListener);
        sensorSamplePeriodText.addModifyListener(timesListener);
        baudRateDropDown.addSelectionListener(baudRateListener);
        
        // Visibility is decided by the FE_CROVER type, even though the group title names FE_SLRT.
        mainGroup.setVisible(module.getType().equals(ModuleType.FE_CROVER));
    }
    
    public void update(final AbstractFEModule module) {
        this.module = module;
        // The module's configuration must be a SerialCRoverConfigurationTable, or this cast throws
        // ClassCastException.
        this.table = (SerialCRoverConfigurationTable) module.getConfiguration();
        populate();
    }
    
    private void UpdateOtherModules() {
    	// Rounds the address down to the start of its block of twelve, counted from the FE_SLRT
    	// base address B; for example, a module at B+27 gives 27 % 12 = 3, so the block starts at
    	// B+24 and spans B+24 to B+35.
    	Integer baseModuleAddress = module.getAddress() - (module.getAddress() - ModuleType.FE_SLRT.getBaseAddress()) % 12;
    	AbstractFEModule[] modules = instrument.getConfiguredModules();
    	// Each of the twelve block addresses except this module's own is matched against every
    	// configured module, and every match receives this module's configuration.
    	for(int i = 0; i < 12; i++) {
    		if(baseModuleAddress + i != module.getAddress()) {
    			for (AbstractFEModule otherModule : modules) {
    				if(otherModule.getAddress() == baseModuleAddress + i) {
        				otherModule.setFEConfigurationTable(module.getConfiguration());
    				}
    			}
    		}
    	}
        // Listeners are notified once per edit as a USER_CHANGE, after all the other modules in
        // the block have been updated.
        instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);

    }
}
