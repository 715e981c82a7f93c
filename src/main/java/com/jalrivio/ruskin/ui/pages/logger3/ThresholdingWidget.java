/*
 * Builds a two-column form for a thresholding rule: a sensor channel combo, a condition combo
 * paired with a numeric value box, and a check-interval combo. The condition and interval combos
 * are filled from the L2ThresholdingInformation enums, while channel names must be supplied by the
 * caller through setChannelItems. Each user selection or text edit sends a ParameterChangeEvent
 * carrying only this widget, and listeners then read the current values through the getters.
 * Setters select items by their display text and, like setConditionValue, send no event.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation.ThresholdingCondition;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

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
import org.eclipse.swt.widgets.Text;

public class ThresholdingWidget extends Composite {
	
	/**
	 * Each label has ":" appended where it is built.
	 */
	private static final String SENSOR_PARAMETER_SENSOR_LABEL = Messages.L2AdvancedConfigurationTab_SENSOR_PARAMETER_SENSOR_LABEL;
	private static final String THRESHOLDING_CONDITION_LABEL = Messages.L2AdvancedConfigurationTab_THRESHOLDING_CONDITION_LABEL;
	private static final String THRESHOLDING_CHECK_INTERVAL = Messages.L3ConfigurationPage_THRESHOLDING_CHECK_INTERVAL_LABEL;
	
	/**
	 * One instance serves as both the verify and the modify listener, which lets setConditionValue
	 * detach and reattach it as a pair.
	 */
	private TextBoxListener textBoxListener = new TextBoxListener();
	private ThresholdingSelectionListener thresholdingSelectionListener = new ThresholdingSelectionListener();
	
	private Combo channelCombo;
	private Combo conditionCombo;
	private Text conditionValue;
	private Combo intervalCombo;
	
	//Provide a link for the widgets to a generic composite local to this class provides a safe form of reference for
	//anonymous listener classes.
	private ThresholdingWidget widget;
	
	/**
	 * widget is assigned only after the child controls exist; it becomes the source of every
	 * ParameterChangeEvent.
	 */
	public ThresholdingWidget(Composite parent, int style) {
		super(parent, style);
		setBackground(WidgetUtilities.OS_DEFAULT);
		
		setupLayout();
		addWidgets();
		populateWidgets();
		
		widget = this;
	}

	/**
	 * Two columns hold a label on the left and its control on the right.
	 */
	private void setupLayout() {
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		final GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
	}	
	
	private void addWidgets() {	
		createChannelWidget();
		createConditionWidget();
		createIntervalWidget();
	}
	
	
	private void createChannelWidget() {
		LabelBuilder.getBuilder(this)
			.withText(SENSOR_PARAMETER_SENSOR_LABEL + ":")
			.build();
		
		channelCombo = ComboBuilder.getBuilder(this)
			.withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
			.withSelectionListener(thresholdingSelectionListener)
			.build();
	}	
	
	public void setChannelItems(String[] items) {
		channelCombo.setItems(items);
	}
	
	
	/**
	 * Returns the displayed item text, so with nothing selected in the read-only combo it is
	 * empty.
	 */
	public String getChannel(){
		return channelCombo.getText();		
	}
	
	/**
	 * The verify filter still lets deletion leave text that does not parse, such as "" or "-", so
	 * callers can get a NumberFormatException here.
	 */
	public double getConditionValue(){
		return Double.parseDouble(conditionValue.getText());		
	}
	
	public L2ThresholdingInformation.ThresholdingCondition getThresholdingCondition() {
		return L2ThresholdingInformation.ThresholdingCondition.getCondition(conditionCombo.getText());
	}
	
	private void createConditionWidget() {
		LabelBuilder.getBuilder(this)
			.withText(THRESHOLDING_CONDITION_LABEL + ":")
			.build();
		
		// A nested two-column composite puts the condition combo and its value box side by side in
		// the form's second column.
		final Composite conditionComp = CompositeBuilder.getBuilder(this)
			.withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
			.withGL(new GridLayout(2, false))
			.withMarginHeight(0)
			.withMarginWidth(0)
			.withVerticalSpacing(0)
			.withBackground(null)
			.build();
		
		conditionCombo = ComboBuilder.getBuilder(conditionComp)
			.withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
			.withSelectionListener(thresholdingSelectionListener)
			.build();
		
		conditionValue = TextBuilder.getBuilder(conditionComp)
			.withGD(new GridData(SWT.FILL, SWT.FILL, true, false))
			.withVerifyListener(textBoxListener)
			.withModifyListener(textBoxListener)
			.build();
	}	
	
	private void createIntervalWidget() {
		LabelBuilder.getBuilder(this)
			.withText(THRESHOLDING_CHECK_INTERVAL + ":")
			.build();
		
		intervalCombo = ComboBuilder.getBuilder(this)
			.withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
			.withSelectionListener(thresholdingSelectionListener)
			.build();
	}
	

	/**
	 * Empty override turns off SWT's subclass check for this class.
	 */
	@Override
	protected void checkSubclass() {
	}
	
	/**
	 * Items are added in enum values() order; the setters later find them again by display text.
	 */
	private void populateWidgets() {
		for(ThresholdingCondition condition : L2ThresholdingInformation.ThresholdingCondition.values()) {
			conditionCombo.add(condition.getName());
		}
		
		for(L2ThresholdingInformation.ThresholdingCheckInterval interval : L2ThresholdingInformation.ThresholdingCheckInterval.values()) {
			intervalCombo.add(interval.getText());
		}
	}
	
	/**
	 * indexOf gives -1 for an unknown name, and SWT ignores an out-of-range select, so the
	 * previous selection stays; setChannel and setInterval behave the same way.
	 */
	public void setCondition(ThresholdingCondition condition) {
		conditionCombo.select(conditionCombo.indexOf(condition.getName()));	
	}
	
	public ThresholdingCondition getCondition() {
		return L2ThresholdingInformation.ThresholdingCondition.getCondition(conditionCombo.getText());
	}
	
	/**
	 * Listeners come off first because a programmatic setText carries no typed character, so
	 * verifyText would refuse it and modifyText would notify; e.g. 2.5 is shown as "2.5" with no
	 * event.
	 */
	public void setConditionValue(double value) {
		conditionValue.removeVerifyListener(textBoxListener);
		conditionValue.removeModifyListener(textBoxListener);
		
		conditionValue.setText(Double.toString(value));
		
		conditionValue.addVerifyListener(textBoxListener);
		conditionValue.addModifyListener(textBoxListener);
	}
	
	public void setChannel(String channelString) {
		channelCombo.select(channelCombo.indexOf(channelString));
	}
	
	public void setInterval(L2ThresholdingInformation.ThresholdingCheckInterval thresholdingCheckInterval) {
		intervalCombo.select(intervalCombo.indexOf(thresholdingCheckInterval.getText()));		
	}

	public L2ThresholdingInformation.ThresholdingCheckInterval getInterval() {
		return L2ThresholdingInformation.ThresholdingCheckInterval.get(intervalCombo.getText());
	}	
	
	/**
	 * Also walks every descendant so each control's own enabled flag matches, not just this
	 * composite's.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		for(Control child : getChildren()) {
			enableControls(child, enabled);
		}
	}
	
	/**
	 * Children are handled before the control itself; null or disposed controls are skipped.
	 */
	private void enableControls(Control control, boolean enabled) {
		if((control == null) || (control.isDisposed())) {
			return;
		}
		
		if(control instanceof Composite) {
			Composite controlAsComposite = (Composite)control;
			for(Control child : controlAsComposite.getChildren()) {
				enableControls(child, enabled);
			}
		}
		
		control.setEnabled(enabled);
	}
	
	private class TextBoxListener implements VerifyListener, ModifyListener {
		@Override
		public void verifyText(VerifyEvent event) {
			// Refuses by default; only the two cases below turn the edit back on.
			event.doit = false;
			
			char newchar = event.character;
			final String string = ((Text)event.widget).getText();
			
			// Accepts a digit, '-' or '.' only if the text with that character in place of the
			// start..end range still parses; with "12", a trailing '.' gives "12." and is allowed,
			// while '-' between the digits gives "1-2" and is refused.
			if(Character.isDigit(newchar) || (newchar == '-') || (newchar == '.')) {			
				String newStringStart = string.substring(0, event.start);
				String newStringEnd = string.substring(event.end);
				
				String newString = newStringStart + newchar + newStringEnd;
				
				try {
					Double.parseDouble(newString);
					
					event.doit = true;
				}
				catch(NumberFormatException e) {
					// Bad number.  Do nothing.
					return;
				}
			}	
			
			// Backspace and delete are always allowed, even when the rest cannot be parsed.
			if((newchar == SWT.BS) || (newchar == SWT.DEL)) {
				event.doit = true;
			}
		}
		
		@Override
		public void modifyText(ModifyEvent e) {
			// Fires on every accepted change, deletions included.
			notifyListeners(new ParameterChangeEvent(widget));
		}
	}	
	
	/**
	 * Shared by all three combos, so the event does not say which field changed.
	 */
	private class ThresholdingSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			notifyListeners(new ParameterChangeEvent(widget));	
		}
	}	
	
	//Following section implements the observer, can currently only detect a change in the widget value, not absolute value.
	//Values obtained using getChannel() etc... after parameterChanged has been detected.
	
	private final List<ParameterChangeListener> parameterChangeListeners = new ArrayList<ParameterChangeListener>();
	
	/**
	 * No duplicate check, so a listener added twice is called twice, and remove drops only one of
	 * those entries.
	 */
	public void addParameterChangeListener(ParameterChangeListener listener) {
		parameterChangeListeners.add(listener);
	}
	public void removeParameterChangeListener(ParameterChangeListener listener) {
		parameterChangeListeners.remove(listener);
	}	
	
	/**
	 * Calls listeners in the order they were added; a listener must not add or remove listeners
	 * from inside parametersChanged while this loop runs.
	 */
	private void notifyListeners(ParameterChangeEvent event) {
		parameterChangeListeners.stream().forEach(l -> l.parametersChanged(event));
	}	
	
	
	/**
	 * Holds no values, only the widget that changed.
	 */
	public static class ParameterChangeEvent extends EventObject {

		private static final long serialVersionUID = -6742927291531892351L;

		public ParameterChangeEvent(Object source) {
			super(source);
		}	
	}

	public interface ParameterChangeListener extends EventListener{
		public void parametersChanged(ParameterChangeEvent event);	
	}	
	//===============================END OF OBSERVER IMPLEMENTATION==============================//
}
