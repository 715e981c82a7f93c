/*
 * Builds an SWT panel with a read-only sensor drop-down and two integer text boxes for settling
 * and integration time, laid out as label and control pairs in a two-column grid. Selecting in the
 * combo or editing either text box sends a ParameterChangeEvent to each registered listener, in
 * the order they were added. A verify listener filters keystrokes so the boxes hold only
 * non-negative values that fit in an int. The value setters detach both text listeners around
 * setText, so values set from code are not filtered and raise no change event.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BPRParameterWidget extends Composite {
	
	/**
	 * The list allows duplicates: a listener added twice is called twice, and one remove takes out
	 * only its first occurrence.
	 */
	private final List<ParameterChangeListener> parameterChangeListeners = new ArrayList<ParameterChangeListener>();
	
	public void addParameterChangeListener(ParameterChangeListener l){
		this.parameterChangeListeners.add(l);
	}

	public void removeParameterChangeListener(ParameterChangeListener l){
		this.parameterChangeListeners.remove(l);
	}


	
	public static class ParameterChangeEvent extends EventObject{

		private static final long serialVersionUID = -6742927291531892351L;

		public ParameterChangeEvent(Object source) {
			super(source);
		}
	}	

	
	private class SelectionListener extends SelectionAdapter{

		@Override
		public void widgetSelected(SelectionEvent e) {
			notifyListeners(new ParameterChangeEvent(widget));
		}
	}
	
	/**
	 * One instance serves both text boxes, so it reads the control from event.widget rather than
	 * holding a reference to either box.
	 */
	private class TextBoxListener implements VerifyListener, ModifyListener{

		@Override
		/**
		 * Only allow key entry when the new value of the text field is numeric
		 */
		public void verifyText(VerifyEvent event) {
			// Assume we don't allow it
			((Text)event.widget).removeModifyListener(this);
			event.doit = false;
			char newchar = event.character;
			String string = ((Text)event.widget).getText();
			// The proposed text is the current text with the range start to end replaced by the
			// typed character. For example, typing '3' at the end of "12" gives "123", which
			// parses and is allowed.
			String newStringStart = string.substring(0, event.start);
			String newStringEnd = string.substring(event.end);
			String newString = newStringStart + newchar + newStringEnd;
			if (Character.isDigit(newchar)) {
				try {
					// Digits that overflow an int are refused here. For example, typing '8' after
					// "214748364" gives "2147483648", which throws, so the key is rejected.
					Integer.parseInt(newString);
				} catch (NumberFormatException e) {
					// do nothing and allow doit to be false
					((Text)event.widget).addModifyListener(this);
					return;					
				}
				event.doit = true;
			}
			// Backspace and delete are allowed even if they leave the box empty, so getters can
			// return "".
			if (newchar == '\b' || newchar == '\u007f') {
				event.doit = true;
			}
			// othewise, assume that we disallow it unless changed above
			
			((Text)event.widget).addModifyListener(this);
			
		}

		@Override
		public void modifyText(ModifyEvent e) {
			notifyListeners(new ParameterChangeEvent(widget));
		}
		
	}
	
	/**
	 * The source is widget, which the constructor sets only after the child controls and their
	 * listeners exist.
	 */
	private void notifyListeners(ParameterChangeEvent event){
		this.parameterChangeListeners.stream().forEach((l) -> l.parametersChanged(event));
	}
	
	private static final String SENSOR_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_SENSOR_LABEL;
	private static final String INTEGRATION_LABEL = Messages.L3ConfigurationPage_PAROS_INTEGRATION_TIME_LABEL;
	private static final String SETTLING_LABEL = Messages.L3ConfigurationPage_PAROS_SETTLING_TIME_LABEL;
	
	private SelectionListener selectionListener = new SelectionListener();
	private TextBoxListener textBoxListener = new TextBoxListener();
		
	private Combo sensorCombo;
	private Text settlingText;
	private Text integrationText;
	
	private BPRParameterWidget widget;

	public BPRParameterWidget(Composite parent, int style) {
		super(parent, style);
		setupLayout();
		addWidgets();
		widget = this;
	}

	private void setupLayout() {
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
	}

	private void addWidgets() {
		// Sensor Selection
		Label sensorLabel = new Label(this, SWT.NONE);
		sensorLabel.setText(SENSOR_LABEL + ":");
		sensorCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		sensorCombo.addSelectionListener(selectionListener);		

		// SettlingTime
		Label settlingTimeLabel = new Label(this, SWT.NONE);
		settlingTimeLabel.setText(SETTLING_LABEL + ":");
		settlingText = new Text(this, SWT.BORDER);
		settlingText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		// The initial "0" is set before the listeners are attached, so the verify filter does not
		// check it and no event is sent.
		settlingText.setText("0"); 
		settlingText.addModifyListener(textBoxListener);
		settlingText.addVerifyListener(textBoxListener);

		// Integration Time
		Label integrationTimeLabel = new Label(this, SWT.NONE);
		integrationTimeLabel.setText(INTEGRATION_LABEL + ":");
		integrationText = new Text(this, SWT.BORDER);
		integrationText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		integrationText.setText("0"); 
		integrationText.addModifyListener(textBoxListener);
		integrationText.addVerifyListener(textBoxListener);
	}
	
	public void setChannel(String channelString){
		// A string missing from the items gives index -1, which Combo.select ignores, so the items
		// must be set first.
		sensorCombo.select(sensorCombo.indexOf(channelString));
	}
	
	public String getChannel(){
		return sensorCombo.getText();
	}
	
	public void setChannelItems(String[] channels){
		sensorCombo.setItems(channels);
	}
	

	public void setSettlingValue(int value){
		// Without removing the verify listener, setText would be checked against event.character,
		// which is not a digit, and would be refused. Removing the modify listener keeps this
		// update silent.
		this.settlingText.removeVerifyListener(this.textBoxListener);
		this.settlingText.removeModifyListener(this.textBoxListener);
		this.settlingText.setText(Integer.toString(value));
		this.settlingText.addVerifyListener(this.textBoxListener);;
		this.settlingText.addModifyListener(this.textBoxListener);
	}
	
	public void setIntegrationValue(int value){
		this.integrationText.removeVerifyListener(this.textBoxListener);
		this.integrationText.removeModifyListener(this.textBoxListener);
		this.integrationText.setText(Integer.toString(value));
		this.integrationText.addVerifyListener(this.textBoxListener);;
		this.integrationText.addModifyListener(this.textBoxListener);
	}
	
	/**
	 * Returns raw text, which may be empty after deletion, so callers must parse it and handle
	 * that case.
	 */
	public String getIntegegrationValue(){
		return this.integrationText.getText();
	}
	
	public String getSettingValue(){
		return this.settlingText.getText();
	}

	@Override
	protected void checkSubclass() {
		// Allow subclassing
	}
	
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		// Each child is enabled or disabled directly, because a disabled parent alone does not
		// change how its children look.
		for(Control control: getChildren()){
			enableControls(control, enabled);
		}
	}

	/**
	 * Works depth first. Nested composites have their children updated before the composite
	 * itself. Null or disposed controls are skipped.
	 */
	private void enableControls(Control control, boolean enabled) {
		if(control == null || control.isDisposed()){
			return;
		}
		if(control instanceof Composite){
			for(Control childControl: ((Composite)control).getChildren()){
				enableControls(childControl, enabled);
			}
		}
		control.setEnabled(enabled);
	}
	
	public interface ParameterChangeListener extends EventListener{
		
		public void parametersChanged(ParameterChangeEvent event);
	}
}
