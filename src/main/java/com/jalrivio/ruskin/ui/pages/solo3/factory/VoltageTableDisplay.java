package com.jalrivio.ruskin.ui.pages.solo3.factory;

import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * This class provides convenient methods for populating and displaying data for the SL2 Voltage table
 */

public class VoltageTableDisplay {
		
	private final Composite parent;
	private Group mainGroup;
	
	private AbstractFEModule module;
		
	private L2FEGainTable currentGain;
	private Text delay;	
	private Combo supportedGains;
	private Combo controlLines;
	private Text increaseGainPercent;
	private Label increaseGainValue;
	private Text decreaseGainPercent;
	private Label decreaseGainValue;
		
	private Label maxA2DValue;
	private Label minA2DValue;
	
	private Text minVoltage;
	private Text maxVoltage;
	
	private Composite maxComp;
	private Composite minComp;
		
	private final L2FactoryModel instrument;
	
	/**
	 * Called when a new Gain is selected.
	 */
	private final GainSelectionListener gainSelectionListener = new GainSelectionListener();

	/**
	 * Called when a new control bit is selected.
	 */
	private final ControlBitSelectionListener controlBitSelectionListener = new ControlBitSelectionListener();

	/**
	 * Called for increasing and decreasing gain percentages.
	 */
	private final GainThresholdTextBoxListener gainThresholdTextBoxListener = new GainThresholdTextBoxListener();
	
	/**
	 * Our delay listener
	 */
	private final DelayTextBoxListener delayTextBoxListener = new DelayTextBoxListener();
	
	/**
	 * Creates a Ruskin styled Voltage table display.
	 * 
	 * @param parent  parent composite
	 * @param instrument the factory model notified of user changes
	 */
	public VoltageTableDisplay(Composite parent, L2FactoryModel instrument){
		
		this.parent = parent;
		this.instrument= instrument;
		buildControls();
		
	}

	/**
	 * The widgets are created in label/field pairs because the group uses a two-column grid.
	 * Adding a row needs both cells, or every later row shifts by one.
	 */
	private void buildControls() {
		
		mainGroup = new Group(parent, SWT.NONE);
		
		GridLayout mainGroupGL = new GridLayout(2,false);
		GridData mainGroupGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		
		mainGroup.setLayout(mainGroupGL);
		mainGroup.setLayoutData(mainGroupGD);
		// The group title is taken from the module type string, so it follows any change to that
		// name.
		mainGroup.setText(ModuleType.SL2_VOLT.getTypeString() + " table");
		
		// Delay
		Label delayLabel = new Label(mainGroup, SWT.NONE);
		delayLabel.setText("Delay:");
		
		delay = new Text(mainGroup, SWT.BORDER);
		GridData delayGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		delayGD.minimumWidth = 50;
		delayGD.widthHint = 50;
		delay.setLayoutData(delayGD);
		
		// Full (Maximum)
		Label maximumVoltageLabel = new Label(mainGroup, SWT.NONE);
		maximumVoltageLabel.setText("Full scale:");
		
		// The value field and its A/D readout share one grid cell through this borderless,
		// zero-margin composite.
		maxComp = new Composite(mainGroup, SWT.NONE);
		GridLayout maxCompGL = new GridLayout(2,false);
		maxCompGL.marginHeight = 0;
		maxCompGL.marginWidth = 0;
		GridData maxCompGD = new GridData(SWT.FILL,SWT.FILL,false,false);
		maxComp.setLayout(maxCompGL);
		maxComp.setLayoutData(maxCompGD);
		
		maxVoltage = new Text(maxComp,SWT.BORDER);
		GridData maxVoltageGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		maxVoltageGD.minimumWidth = 60;
		maxVoltageGD.widthHint = 60;
		maxVoltage.setLayoutData(maxVoltageGD);
		
		maxA2DValue = new Label(maxComp,SWT.NONE);
	
		// Zero (Minimum)
		Label minimumVoltageLabel = new Label(mainGroup, SWT.NONE);
		minimumVoltageLabel.setText("Zero:");
		
		minComp = new Composite(mainGroup, SWT.NONE);
		GridLayout minCompGL = new GridLayout(2,false);
		minCompGL.marginHeight = 0;
		minCompGL.marginWidth = 0;
		GridData minCompGD = new GridData(SWT.FILL,SWT.FILL,false,false);
		minComp.setLayout(minCompGL);
		minComp.setLayoutData(minCompGD);

		minVoltage = new Text(minComp,SWT.BORDER);
		GridData minVoltageGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		minVoltageGD.minimumWidth = 60;
		minVoltageGD.widthHint = 60;
		minVoltage.setLayoutData(minVoltageGD);
		
		minA2DValue = new Label(minComp,SWT.NONE);
				
		// Supported Gains pull down list
		Label supportedGainsLabel = new Label(mainGroup, SWT.NONE);
		supportedGainsLabel.setText("Gains");
		
		supportedGains = new Combo(mainGroup,SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData supportedGainsGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		supportedGains.setLayoutData(supportedGainsGD);
		supportedGains.addSelectionListener(gainSelectionListener);
		
		// Supported controlLines pull down list
		Label controlLabel = new Label(mainGroup, SWT.NONE);
		controlLabel.setText("Control:");
		
		controlLines = new Combo(mainGroup,SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData controlLinesGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		controlLines.setLayoutData(controlLinesGD);
		// The item order matters. Each item's index is the control byte value it stands for.
		controlLines.setItems(new String [] {"00","01","10","11"});
		controlLines.addSelectionListener(controlBitSelectionListener);
		
		// Increase Gain %
		Label increaseGainPercentLabel = new Label(mainGroup, SWT.NONE);
		increaseGainPercentLabel.setText("Gain+");
		
		Composite increaseGainComp = new Composite(mainGroup, SWT.NONE);
		GridLayout increaseGainCompGL = new GridLayout(2,false);
		increaseGainCompGL.marginHeight = 0;
		increaseGainCompGL.marginWidth = 0;
		GridData increaseGainCompGD = new GridData(SWT.FILL,SWT.FILL,false,false);
		increaseGainComp.setLayout(increaseGainCompGL);
		increaseGainComp.setLayoutData(increaseGainCompGD);
		
		increaseGainPercent = new Text(increaseGainComp,SWT.BORDER);
		GridData increaseGainPercentGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		increaseGainPercentGD.minimumWidth = 60;
		increaseGainPercentGD.widthHint = 60;
		increaseGainPercent.setLayoutData(increaseGainPercentGD);

		increaseGainValue = new Label(increaseGainComp,SWT.NONE);

		// decreaseGain %
		Label decreaseGainPercentLabel = new Label(mainGroup, SWT.NONE);
		decreaseGainPercentLabel.setText("Gain-");
		
		Composite decreaseGainComp = new Composite(mainGroup, SWT.NONE);
		GridLayout decreaseGainCompGL = new GridLayout(2,false);
		decreaseGainCompGL.marginHeight = 0;
		decreaseGainCompGL.marginWidth = 0;
		GridData decreaseGainCompGD = new GridData(SWT.FILL,SWT.FILL,false,false);
		decreaseGainComp.setLayout(decreaseGainCompGL);
		decreaseGainComp.setLayoutData(decreaseGainCompGD);
		
		decreaseGainPercent = new Text(decreaseGainComp,SWT.BORDER);
		GridData decreaseGainPercentGD = new GridData(SWT.LEFT, SWT.FILL, false, false);
		decreaseGainPercentGD.minimumWidth = 60;
		decreaseGainPercentGD.widthHint = 60;
		decreaseGainPercent.setLayoutData(decreaseGainPercentGD);

		decreaseGainValue = new Label(decreaseGainComp,SWT.NONE);
		
	}

	private void disableAllWidgets(Control control) {
		
		// A disposed parent stops the walk, so a call made while the view is being torn down does
		// not touch disposed widgets.
		if (control.getParent().isDisposed()) {
			return;
		}
		
		if (control instanceof Composite) {
			
			control.setEnabled(false);
			
			for (Control child : ((Composite) control).getChildren()) {
				disableAllWidgets(child);
			}
			
		} else {
			control.setEnabled(false);
			
		}

	}
	

	private void populate() {
		
		// Listeners are detached before the fields are filled in code. Otherwise each setText
		// would fire modifyText, write the same values back into the module and raise a
		// USER_CHANGE.
		delay.removeModifyListener(delayTextBoxListener);
		delay.removeVerifyListener(delayTextBoxListener);
		increaseGainPercent.removeModifyListener(gainThresholdTextBoxListener);
		increaseGainPercent.removeVerifyListener(gainThresholdTextBoxListener);
		decreaseGainPercent.removeModifyListener(gainThresholdTextBoxListener);
		decreaseGainPercent.removeVerifyListener(gainThresholdTextBoxListener);
		minVoltage.removeModifyListener(gainThresholdTextBoxListener);
		minVoltage.removeVerifyListener(gainThresholdTextBoxListener);
		maxVoltage.removeModifyListener(gainThresholdTextBoxListener);
		maxVoltage.removeVerifyListener(gainThresholdTextBoxListener);
		
		// Disable everything if we are a fixed module, and then get out (nothing else to populate)
		if(module.getRangingInformation().getRangingMode().equals(L2RangingInformation.RangingMode.NON_SWITCHING)){
			disableAllWidgets(mainGroup);
			return;
		}
		
		// If we got here we are a switching type
		resetStateOfWidets(mainGroup);
		
		// Zero (Minimum)
		minVoltage.setText(Float.toString(module.getRangingInformation().getMinimumValue()));
		minA2DValue.setText(Integer.toString(module.getRangingInformation().getMinimumA2DValue()));
		
		// Full (maximum)
		maxVoltage.setText(Float.toString(module.getRangingInformation().getMaximumValue()));
		maxA2DValue.setText(Integer.toString(module.getRangingInformation().getMaximumA2DValue()));
		
		// Delay
		delay.setText(Integer.toString(module.getRangingInformation().getDelay()));
		
		// Now we fill in the table for the Gains (including the control byte)
		// Gains
		L2FEGainTable[] gains = module.getRangingInformation().getAvailableGains();
		String[] supportedGainsList = new String[gains.length];
		for (int i = 0; i < gains.length; i++) {
			supportedGainsList[i] = Float.toString(gains[i].getNominalGain());
		}

		supportedGains.setItems(supportedGainsList);
		// The first gain is selected so updateGainDisplay has a selection to match against. This
		// relies on getAvailableGains returning at least one entry.
		supportedGains.select(0);
		
		/*
		 * Finally synchronize the display
		 */
		updateGainDisplay();
		
	}
	
	private void resetStateOfWidets(Control control) {
		
		// Disposed controls are skipped, because enabling one would throw an SWT exception.
		if(control.isDisposed()) {
			return;
		}
		
		if (control instanceof Composite) {
			
			control.setEnabled(true);
			
			for (Control child : ((Composite) control).getChildren()) {
				resetStateOfWidets(child);
			}
			
		} else {
			control.setEnabled(true);
			
		}
	}
	
	/**
	 * Updates this panel with data from the passed-in FrontEndModule
	 * 
	 * @param module
	 */
	public void update(AbstractFEModule module){
		
		this.module = module;
		
		// Don't visually display anything for non-switching modules
		if(module.getRangingInformation().getRangingMode().equals(L2RangingInformation.RangingMode.NON_SWITCHING)){
			// The group is hidden before populate runs. For non-switching modules populate returns
			// early and never calls updateGainDisplay, so it stays hidden.
			mainGroup.setVisible(false);
		}
		populate();
			
	} 
	
	// Called when we get a change in gain selection
	private void updateGainDisplay(){
		
		/*
		 * Remove all of our listeners
		 */
		
		delay.removeModifyListener(delayTextBoxListener);
		delay.removeVerifyListener(delayTextBoxListener);
		increaseGainPercent.removeModifyListener(gainThresholdTextBoxListener);
		increaseGainPercent.removeVerifyListener(gainThresholdTextBoxListener);
		decreaseGainPercent.removeModifyListener(gainThresholdTextBoxListener);
		decreaseGainPercent.removeVerifyListener(gainThresholdTextBoxListener);
		minVoltage.removeModifyListener(gainThresholdTextBoxListener);
		minVoltage.removeVerifyListener(gainThresholdTextBoxListener);
		maxVoltage.removeModifyListener(gainThresholdTextBoxListener);
		maxVoltage.removeVerifyListener(gainThresholdTextBoxListener);
		
		// If no nominal gain matches the combo text, the fields fall back to the first gain, but
		// currentGain is not reassigned. When several gains share the same text, the last match
		// wins.
		int index = 0;
		L2FEGainTable[] gains = module.getRangingInformation().getAvailableGains();
		for(int i = 0; i < gains.length; i++){
			if(supportedGains.getText().equals(Float.toString(gains[i].getNominalGain()))){
				currentGain = gains[i];
				index = i;
			}
		}
		
		// The control byte is used directly as the combo index, so it must lie between 0 and 3 to
		// match the items "00" to "11".
		controlLines.select(gains[index].getControlByte());
		increaseGainPercent.setText(Float.toString(gains[index].getIncreaseGainThresholdPercent()));
		increaseGainValue.setText(Integer.toString(gains[index].getIncreaseGainThresholdValue()));
		decreaseGainPercent.setText(Float.toString(gains[index].getDecreaseGainThresholdPercent()));
		decreaseGainValue.setText(Integer.toString(gains[index].getDecreaseGainThresholdValue()));
		
		// The A/D labels change width with their values, so the nested composites are laid out
		// again. The parent is included so the group can resize.
		minComp.layout();
		maxComp.layout();
		mainGroup.layout();
		mainGroup.getParent().layout();
		
		/*
		 * Finally add all of our listeners back
		 */
		
		delay.addModifyListener(delayTextBoxListener);
		delay.addVerifyListener(delayTextBoxListener);		
		increaseGainPercent.addModifyListener(gainThresholdTextBoxListener);
		increaseGainPercent.addVerifyListener(gainThresholdTextBoxListener);
		decreaseGainPercent.addModifyListener(gainThresholdTextBoxListener);
		decreaseGainPercent.addVerifyListener(gainThresholdTextBoxListener);
		minVoltage.addModifyListener(gainThresholdTextBoxListener);
		minVoltage.addVerifyListener(gainThresholdTextBoxListener);
		maxVoltage.addModifyListener(gainThresholdTextBoxListener);
		maxVoltage.addVerifyListener(gainThresholdTextBoxListener);
		
		// This shows the group again after update() hid it for an earlier non-switching module,
		// once a switching module has been filled in.
		mainGroup.setVisible(!module.getRangingInformation().getRangingMode().equals(L2RangingInformation.RangingMode.NON_SWITCHING));
			
	}	
	
	/**
	 * Called when a new Gain is selected.
	 * 
	 */
	public class GainSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			updateGainDisplay();
						
		}		
	}
	
	/**
	 * Called when a gain threshold or a voltage is entered.
	 * 
	 */
	public class GainThresholdTextBoxListener implements ModifyListener,VerifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
					
			try {
			if(event.widget.equals(increaseGainPercent)){
				// The parse runs on every accepted edit. Text that does not parse, such as an empty
				// box or a lone "-" or ".", leaves the stored value unchanged.
				currentGain.setIncreaseGainThresholdPercent(Float.parseFloat(increaseGainPercent.getText()));
			} else if(event.widget.equals(decreaseGainPercent)){
				currentGain.setDecreaseGainThresholdPercent(Float.parseFloat(decreaseGainPercent.getText()));
			} else if(event.widget.equals(maxVoltage)){
				module.getRangingInformation().setMaximumValue(Float.parseFloat(maxVoltage.getText()));
			} else if(event.widget.equals(minVoltage)){
				module.getRangingInformation().setMinimumValue(Float.parseFloat(minVoltage.getText()));
			}
			} catch (NumberFormatException e) {
				return;
			}
			
			// All four derived A/D readouts are refreshed after any edit. A change to a voltage or
			// a percent can move values shown in other rows, not just the field that was edited.
			maxA2DValue.setText(Integer.toString(module.getRangingInformation().getMaximumA2DValue()));
			minA2DValue.setText(Integer.toString(module.getRangingInformation().getMinimumA2DValue()));
			decreaseGainValue.setText(Integer.toString(currentGain.getDecreaseGainThresholdValue()));
			increaseGainValue.setText(Integer.toString(currentGain.getIncreaseGainThresholdValue()));
			
			// Let instrument know that someone made a change
			instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
			
		}

		@Override
		public void verifyText(VerifyEvent event) {
			
			((Text)event.widget).removeModifyListener(this);
			// Every keystroke or paste starts out rejected. Each check below can only switch it
			// back on, so any input that no branch accepts is dropped.
			event.doit = false;
		
			// This is the text before the edit. The typed-character branch uses it to allow a '.'
			// only while the box has none.
			String string = ((Text)event.widget).getText();
			int start = event.start;
			int end = event.end;
			// Line breaks and tabs are removed from the inserted text. A pasted value copied with
			// a trailing newline is then judged on its characters alone.
			String pasteString = event.text.replace("\r", "").replace("\n", "").replace("\t", "");
			
			// Pasted text (more than one character) is checked as a whole
			if (pasteString.length() > 1) {
				
				// Generate a clone of the current string in the textbox with the pasteString added
				String newString = string.substring(0, start) + pasteString + string.substring(end);
			    
				// Create a variable for the decimal point count
				int deicmalPointcount = 0;
				
				// Now cycle through the chars and determine if they are valid -- this should be as simple as a negative sign(only), digits, and a single decimal point
				for (int i = 0; i < newString.length(); i++) {
										
					// A minus sign counts only as the very first character. In "-1.5" the '-'
					// passes, while in "1-5" it rejects the paste.
					if (i == 0 && newString.charAt(i) == '-')
						;
					else if (Character.isDigit(newString.charAt(i)))
						;
					else if (newString.charAt(i) == '.')
						deicmalPointcount++;
					else {
						event.doit = false;
						break;
					}
					
					// Make sure that we don't have too many decimal points
					if (deicmalPointcount > 1) {
						event.doit = false;
						break;
					}
					
					// Made it to the end!
					event.doit = true;
					
				}
			
			} 
			
			// Else a single typed character
			else {
			
				// Get the character the user just typed 
				char newchar = event.character;
			
				// Valid inputs are: digits, backspace, delete, and decimal point
				if (Character.isDigit(newchar))
					event.doit = true;
				if (newchar == (char) 8)
					event.doit = true;
				// Backspace (8) and Delete (127) arrive as the event character with empty inserted
				// text. They must stay allowed so the user can clear or shorten the value.
				if (newchar == (char) 8 || newchar == (char) 127)
					event.doit = true;
				// This accepts a second '.' only if the current text has none, so "1.5" refuses
				// another decimal point.
				if (!string.contains(".") && newchar == (char) 46)
					event.doit = true;
			
			}
				
			((Text)event.widget).addModifyListener(this);

		}
		
	}
	
	/**
	 * Called when a new control byte is selected.
	 * 
	 */
	public class ControlBitSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {

			// Update the control byte
			currentGain.setControlByte(controlLines.getSelectionIndex());
			
			// Let instrument know that someone made a change
			instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);

		}
	}
	
	/**
	 * Called when the user edits the delay in the text box
	 * 
	 */
	public class DelayTextBoxListener implements ModifyListener, VerifyListener{

		@Override
		public void modifyText(ModifyEvent arg0) {
			
			// An empty box is stored as a delay of 0 rather than parsed, so clearing the field
			// does not throw.
			try {
				module.getRangingInformation().setDelay(delay.getText() != null && delay.getText().length() != 0 ? Integer.parseInt(delay.getText()) : 0);
			} catch (NumberFormatException e) {
				return;
			}
			// Let instrument know that someone made a change
			instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
			
		}

		@Override
		public void verifyText(VerifyEvent event) {
			((Text)event.widget).removeModifyListener(this);
			event.doit = false;
			
			// Get the current character
			char newchar = event.character;
			
			// Capture the current string in the text box
			String string = ((Text)event.widget).getText();

			// Valid inputs are: digits, backspace, delete, and decimal point (same as for typed gains and full scale and zero scale)
			if (Character.isDigit(newchar))
				event.doit = true;
			if (newchar == (char) 8)
				event.doit = true;
			if (newchar == (char) 8 || newchar == (char) 127)
				event.doit = true;
			if (!string.contains(".") && newchar == (char) 46)
				event.doit = true;

			
			((Text)event.widget).addModifyListener(this);
			
		}
		
	}

}
