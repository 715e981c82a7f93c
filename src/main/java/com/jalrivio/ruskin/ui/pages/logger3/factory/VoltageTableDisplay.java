package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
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
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The {@code VoltageTableDisplay} class contains the controls to display the gain
 * control voltages table.
 */
public class VoltageTableDisplay {

	/**
	 * Listener so whenever a new supported gain is selected then update the gain
	 * voltages.
	 */
	public class GainSelectionListener extends SelectionAdapter {
		/**
		 * Switching the gain reloads the control byte, thresholds and computed values from the
		 * newly selected gain table entry.
		 */
		@Override
		public void widgetSelected(final SelectionEvent e) {
			updateGainDisplay();
		} // End of widgetSelected()

	} // End of class GainSelectionListener

	/**
	 * Listener for the control bits so it sets the control bits when a particular
	 * value is selected from the combo box.
	 */
	public class ControlBitSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			// The combo items "00" to "11" are in ascending order, so the selection index 0 to 3
			// is used directly as the control byte value.
			currentGain.setControlByte(controlLines.getSelectionIndex());
			instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE , false);
		} // End of widgetSelected()
	} // End of class ControlBitSelectionListener

	/**
	 * This listener is based on the gain threshold values. Whenever the value is
	 * modified then the corresponding two values need to be computed and displayed.
	 */
	public class GainThresholdTextBoxListener implements ModifyListener, VerifyListener {

		@Override
		public void modifyText(final ModifyEvent event) {
			// Each text field writes only its own value, but both A2D labels and both threshold
			// values are refreshed afterwards because a change to one input can affect the others.
			if (event.widget.equals(increaseGainPercent)) {
				// An empty field is stored as zero, so clearing the text does not throw; text the
				// verify listener let through that does not parse, such as "-" or ".", is also zero.
				currentGain.setIncreaseGainThresholdPercent(parseFloatOrZero(increaseGainPercent.getText()));
			} else if (event.widget.equals(decreaseGainPercent)) {
				currentGain.setDecreaseGainThresholdPercent(parseFloatOrZero(decreaseGainPercent.getText()));
			} else if (event.widget.equals(maxVoltage)) {
				module.getRangingInformation().setMaximumValue(parseFloatOrZero(maxVoltage.getText()));
			} else if (event.widget.equals(minVoltage)) {
				module.getRangingInformation().setMinimumValue(parseFloatOrZero(minVoltage.getText()));
			} // End if-else
			// These four labels are derived values and are recomputed by the model, never typed
			// in; they are rewritten on every keystroke.
			maxA2DValue
					.setText(Integer.toString(module.getRangingInformation().getMaximumA2DValue()));
			minA2DValue
					.setText(Integer.toString(module.getRangingInformation().getMinimumA2DValue()));
			decreaseGainValue
					.setText(Integer.toString(currentGain.getDecreaseGainThresholdValue()));
			increaseGainValue
					.setText(Integer.toString(currentGain.getIncreaseGainThresholdValue()));
			instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE , false);
		} // End of modifyText()

		@Override
		public void verifyText(final VerifyEvent event) {
			((Text)event.widget).removeModifyListener(this);
			// Input is rejected unless a rule below accepts it.
			event.doit = false;
			String string = ((Text)event.widget).getText();
			int start = event.start;
			int end = event.end;
			final String pasteString = event.text.replace("\r", "").replace("\n", "").replace("\t", "");
			// More than one character means a paste. The whole resulting text is checked, not only
			// the inserted part. For example, pasting "12.5" into "-3" at the end gives "-312.5",
			// which is accepted.
			if(pasteString.length() > 1)
			{
				// Pasted text: the resulting string may only hold a leading minus sign,
				// digits and at most one decimal point.
				final String newString = string.substring(0, start) + pasteString + string.substring(end);
				int deicmalPointcount = 0;
				for(int i = 0; i < newString.length(); i++)
				{
					// A character is allowed only if it is a leading '-', a digit or '.'; anything
					// else rejects the paste.
					if((!((i == 0) && (newString.charAt(i) == '-')))
							&&(!Character.isDigit(newString.charAt(i)))
							&& (!(newString.charAt(i) == '.')))
					{
						event.doit = false;
						break;
					}

					if(newString.charAt(i) == '.')
					{
						deicmalPointcount++;
					}
					
					// A second decimal point rejects the paste; "1.2.3" fails when the second '.'
					// is reached.
					if(deicmalPointcount > 1)
					{
						event.doit = false;
						break;
					}
					// Acceptance is set on each character that passes, so a paste is accepted only
					// if the loop finishes without a break.
					event.doit = true;
				}
			}
			else
			{
				// Single keystrokes allow only digits, backspace, delete and one '.'. A minus sign
				// can only come in by pasting.
				char newchar = event.character;
				if (Character.isDigit(newchar)) {
					event.doit = true;
				}
				if (newchar == SWT.BS) {
					event.doit = true;
				}
				if ((newchar == SWT.BS) || (newchar == SWT.DEL)) {
					event.doit = true;
				}
				// A '.' is accepted only while the current text has none; the range being replaced
				// is not considered.
				if (!string.contains(".")) {
					if (newchar == '.') {
						event.doit = true;
					}
				}
			}
			((Text)event.widget).addModifyListener(this);
		} // End of verifyText()

	} // End of class GainThresholdTextBoxListener

	/**
	 * Listener for the delay field so it modifies the value associated with the
	 * delay attribute.
	 */
	public class DelayTextBoxListener implements ModifyListener, VerifyListener {

		@Override
		public void modifyText(final ModifyEvent arg0) {
			// The delay is an integer, so an empty field counts as zero. A '.' is allowed by the
			// verify listener below; text that does not parse as an integer is ignored here.
			try {
				module.getRangingInformation()
						.setDelay(delay.getText() == null || delay.getText().length() == 0
								? 0 : Integer.parseInt(delay.getText()));
			} catch (final NumberFormatException e) {
				return;
			}
			instrument.notifyInstrumentChangeListeners(InstrumentOperation.USER_CHANGE, false);
		} // End of modifyText

		@Override
		public void verifyText(final VerifyEvent event) {
			((Text)event.widget).removeModifyListener(this);
			event.doit = false;
			char newchar = event.character;
			String string = ((Text)event.widget).getText();
			if (Character.isDigit(newchar)) {
				event.doit = true;
			}
			if (newchar == SWT.BS) {
				event.doit = true;
			}
			if ((newchar == SWT.BS) || (newchar == SWT.DEL)) {
				event.doit = true;
			}
			if (!string.contains(".")) {
				if (newchar == '.') {
					event.doit = true;
				}
			}
			((Text)event.widget).addModifyListener(this);
		} // End of verifyText()
	} // End of class DelayTextBoxListener

	/** Gain selection listener. */
	private final GainSelectionListener gainSelectionListener =
			new GainSelectionListener();

	/** Control bit selection listener. */
	private final ControlBitSelectionListener controlBitSelectionListener =
			new ControlBitSelectionListener();

	/** Listener for the gain threshold text field. */
	private final GainThresholdTextBoxListener gainThresholdTextBoxListener =
			new GainThresholdTextBoxListener();

	/** Listener for the delay text field. */
	private final DelayTextBoxListener delayTextBoxListener =
			new DelayTextBoxListener();

	/** The parent composite of this display. */
	private final Composite parent;

	/** The group holding this display. */
	private Group mainGroup;
	
	/** The instrument. */
	private final L2FactoryModel instrument;
	
	/** The label for the control lines. */
	private static final String CONTROL_LINES_LABEL = Messages.VoltageTableDisplay_CONTROL_LINES_LABEL;

	/** The label for the decrease gain component. */
	private static final String DECREASE_GAIN_COMP_LABEL =
			Messages.VoltageTableDisplay_DECREASE_GAIN_COMP_LABEL;

	/** The label for the delay. */
	private static final String DELAY_LABEL = Messages.VoltageTableDisplay_DELAY_LABEL;

	/** The label for the increase gain component. */
	private static final String INCREASE_GAIN_COMP_LABEL =
			Messages.VoltageTableDisplay_INCREASE_GAIN_COMP_LABEL;

	/** The label for the maximum component. */
	private static final String MAX_COMP_LABEL = Messages.VoltageTableDisplay_MAX_COMP_LABEL;

	/** The label for the minimum component. */
	private static final String MIN_COMP_LABEL = Messages.VoltageTableDisplay_MIN_COMP_LABEL;
	
	/** The label for the supported gains. */
	private static final String SUPPORTED_GAINS = Messages.VoltageTableDisplay_SUPPORTED_GAINS_LABEL;

	/** The module that this display is for. */
	private AbstractFEModule module;
	
	/** The current selected gain. */
	private L2FEGainTable currentGain;
	
	/** The text field for the delay. */
	private Text delay;
	
	/** The combo box for the supported gains. */
	private Combo supportedGains;
	
	/** The combo box for the control lines. */
	private Combo controlLines;
	
	/** The text field for the increase gain percent. */
	private Text increaseGainPercent;
	
	/** The label for the increase gain value. */
	private Label increaseGainValue;
	
	/** The text field for the decrease gain percent. */
	private Text decreaseGainPercent;
	
	/** The label for the decrease gain value. */
	private Label decreaseGainValue;
	
	/** The label for the maximum A2D value. */
	private Label maxA2DValue;
	
	/** The label for the minimum A2D value. */
	private Label minA2DValue;
	
	/** The text field for the minimum voltage. */
	private Text minVoltage;
	
	/** The text field for the maximum voltage. */
	private Text maxVoltage;
	
	/** The composite for the maximum voltage data. */
	private Composite maxComp;
	
	/** The composite for the minimum voltage data. */
	private Composite minComp;
	
	/**
	 * Instantiates a new voltage table display.
	 *
	 * @param parent
	 *            the parent
	 * @param instrument
	 *            the instrument
	 */
	public VoltageTableDisplay(final Composite parent, final L2FactoryModel instrument) {
		this.parent = parent;
		this.instrument = instrument;
		// The widgets are built once here; module data is only loaded later, through update().
		buildControls();
	} // End of VoltageTableDisplay constructor()

	/**
	 * Parses the given text as a float, treating an empty text as zero.
	 *
	 * @param text
	 *            the text to parse
	 * @return the parsed value
	 */
	private static float parseFloatOrZero(final String text) {
		// Null, empty or unparsable text gives 0, so a cleared field stores zero instead of throwing.
		if (text == null || text.isEmpty()) {
			return 0f;
		}
		try {
			return Float.parseFloat(text);
		} catch (final NumberFormatException e) {
			return 0f;
		}
	} // End of parseFloatOrZero()

	/**
	 * Builds the controls.
	 */
	protected void buildControls() {
		// This title is replaced by the module type once update() is called with a module.
		mainGroup =
				GroupBuilder.getBuilder(parent).withNumColumns(2).withText("FE-volt table")
						.withGrabExcessHorizontalSpace(false).withGrabExcessVerticalSpace(true)
						.build();
		
		LabelBuilder.getBuilder(mainGroup).withText(DELAY_LABEL).build();
		delay = TextBuilder.getBuilder(mainGroup)
		.withWidthHint(50).withMinimumWidth(50).withGD(
				new GridData(SWT.LEFT, SWT.FILL, false, false)).build();
		
		LabelBuilder.getBuilder(mainGroup).withText(MAX_COMP_LABEL).build();
		maxComp = CompositeBuilder.getBuilder(mainGroup).withNumColumns(2).withMarginWidth(0).build();		
		maxVoltage = TextBuilder.getBuilder(maxComp)
		.withWidthHint(60).withMinimumWidth(60).withGD(
				new GridData(SWT.LEFT, SWT.FILL, false, false)).build();
		maxA2DValue = LabelBuilder.getBuilder(maxComp).withStyle(SWT.NULL).build();
		
		LabelBuilder.getBuilder(mainGroup).withText(MIN_COMP_LABEL).build();
		minComp = CompositeBuilder.getBuilder(mainGroup).withNumColumns(2).withMarginWidth(0).build();
		minVoltage = TextBuilder.getBuilder(minComp)
		.withWidthHint(60).withMinimumWidth(60).withGD(
				new GridData(SWT.LEFT, SWT.FILL, false, false)).build();
		minA2DValue = LabelBuilder.getBuilder(minComp).withStyle(SWT.NULL).build();
		
		LabelBuilder.getBuilder(mainGroup).withText(SUPPORTED_GAINS).build();
		supportedGains = ComboBuilder.getBuilder(mainGroup)
		.withSelectionListener(gainSelectionListener).withGD(
				new GridData(SWT.LEFT, SWT.FILL, false, false)).build();
		
		LabelBuilder.getBuilder(mainGroup).withText(CONTROL_LINES_LABEL).build();
		// The item order must match the control byte values, because the selection index is
		// written straight into the gain table.
		controlLines = ComboBuilder.getBuilder(mainGroup)
		.withSelectionListener(controlBitSelectionListener).withGD(
				new GridData(SWT.LEFT, SWT.FILL, false, false)).withItems("00", "01", "10", "11")
				.build();
		
		LabelBuilder.getBuilder(mainGroup).withText(INCREASE_GAIN_COMP_LABEL).build();
		final Composite increaseGainComp = 
				CompositeBuilder.getBuilder(mainGroup).withNumColumns(2).withMarginWidth(0).build();
		increaseGainPercent = TextBuilder.getBuilder(increaseGainComp)
		.withWidthHint(60).withMinimumWidth(60).withGD(
				new GridData(SWT.LEFT, SWT.FILL, false, false)).build();
		increaseGainValue = LabelBuilder.getBuilder(increaseGainComp).withStyle(SWT.NULL).build();
		
		LabelBuilder.getBuilder(mainGroup).withText(DECREASE_GAIN_COMP_LABEL).build();
		final Composite decreaseGainComp = 
				CompositeBuilder.getBuilder(mainGroup).withNumColumns(2).withMarginWidth(0).build();
		decreaseGainPercent = TextBuilder.getBuilder(decreaseGainComp)
		.withWidthHint(60).withMinimumWidth(60).withGD(
				new GridData(SWT.LEFT, SWT.FILL, false, false)).build();
		decreaseGainValue = LabelBuilder.getBuilder(decreaseGainComp).withStyle(SWT.NULL).build();

	} // End of buildControls();

	/**
	 * Disable all widgets.
	 * 
	 * @param control
	 *            the control
	 */
	private void disableAllWidgets(final Control control) {
		// This checks the parent's disposal, not the control's own, unlike resetStateOfWidets.
		if (control.getParent().isDisposed()) {
			return;
		}
		if (control instanceof Composite) {
			control.setEnabled(false);
			for (final Control child : ((Composite) control).getChildren()) {
				disableAllWidgets(child);
			}
		} else {
			control.setEnabled(false);
		}
	} // End of disableAllWidgets()

	/**
	 * Populates the display with module data.
	 */
	protected void populate() {
		// Listeners come off before setText, so filling fields from the module does not write the
		// values back or raise change notifications. updateGainDisplay() reattaches them at the
		// end.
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
		delay.setText(Integer.toString(module.getRangingInformation().getDelay()));
		
		// In non-switching mode every widget is disabled and the voltage fields are left as they
		// were. In the other modes the widgets are enabled again, because a previous module may
		// have disabled them.
		if(module.getRangingInformation().getRangingMode().equals(L2RangingInformation.RangingMode.NON_SWITCHING))
		{
			disableAllWidgets(mainGroup);
		}
		else
		{
			resetStateOfWidets(mainGroup);
			minVoltage.setText(Float.toString(module.getRangingInformation().getMinimumValue()));
			minA2DValue.setText(Integer.toString(module.getRangingInformation().getMinimumA2DValue()));
			maxVoltage.setText(Float.toString(module.getRangingInformation().getMaximumValue()));
			maxA2DValue.setText(Integer.toString(module.getRangingInformation().getMaximumA2DValue()));
		}
		
		// The combo labels are the nominal gains formatted with Float.toString; updateGainDisplay
		// matches the selection against that same formatting.
		final L2FEGainTable[] gains = module.getRangingInformation().getAvailableGains();
		final String[] supportedGainsList = new String[gains.length];
		for (int i = 0; i < gains.length; i++) {
			supportedGainsList[i] = Float.toString(gains[i].getNominalGain());
		} // End for
		supportedGains.setItems(supportedGainsList);
		// The first gain is always selected on a repopulate. An empty gain list leaves no
		// selection.
		supportedGains.select(0);
		updateGainDisplay();
	} // End of populate()

	/**
	 * Reset state of widets.
	 * 
	 * @param control
	 *            the control
	 */
	private void resetStateOfWidets(final Control control) {
		if(control.isDisposed())
		{
			return;
		}
		if (control instanceof Composite) {
			control.setEnabled(true);
			for (final Control child : ((Composite) control).getChildren()) {
				resetStateOfWidets(child);
			}
		} else {
			control.setEnabled(true);
		}
		
	} // End of resetStateOfWidets()

	/**
	 * Sets the voltage table text.
	 *
	 * @param group
	 *            the group
	 * @param module
	 *            the module
	 */
	protected void setVoltageTableText(final Group group, final AbstractFEModule module) {
		if (module != null) {
			group.setText(String.format("%s table", module.getType().getTypeString()));
		}
	} // End of setVoltageTableText();

	/**
	 * Update.
	 *
	 * @param module
	 *            the module
	 */
	public void update(final AbstractFEModule module) {
		this.module = module;
		setVoltageTableText(mainGroup, module);
		// Non-switching modules only hide the group; their fields are not repopulated.
		if(module.getRangingInformation().getRangingMode().equals(L2RangingInformation.RangingMode.NON_SWITCHING))
		{
			mainGroup.setVisible(false);
		}
		else
		{
			populate();
		}
	} // End of update() method

	/**
	 * Update gain display.
	 */
	private void updateGainDisplay() {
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
		// If no gain text matches, index stays 0 and gains[0] is shown, but currentGain keeps its
		// previous table. This throws if the gain list is empty.
		int index = 0;
		final L2FEGainTable[] gains = module.getRangingInformation().getAvailableGains();
		for (int i = 0; i < gains.length; i++) {
			// Gains are matched by their formatted text. If two gains format the same, the last
			// one wins.
			if (supportedGains.getText().equals(Float.toString(gains[i].getNominalGain()))) {
				currentGain = gains[i];
				index = i;
			}
		} // End for
		controlLines.select(gains[index].getControlByte());
		increaseGainPercent.setText(Float.toString(gains[index].getIncreaseGainThresholdPercent()));
		increaseGainValue
				.setText(Integer.toString(gains[index].getIncreaseGainThresholdValue()));
		decreaseGainPercent.setText(Float.toString(gains[index].getDecreaseGainThresholdPercent()));
		decreaseGainValue
				.setText(Integer.toString(gains[index].getDecreaseGainThresholdValue()));
		// Label texts change length, so the layout is redone from the inner composites out to the
		// group's parent.
		minComp.layout();
		maxComp.layout();
		mainGroup.layout();
		mainGroup.getParent().layout();
		// Listeners are reattached only after all setText calls, so loading the values raises no
		// user-change notification.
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
		// Visibility is set again here because update() may have hidden the group for an earlier
		// non-switching module.
		mainGroup.setVisible(!module.getRangingInformation().getRangingMode()
				.equals(L2RangingInformation.RangingMode.NON_SWITCHING));
	} // End of updateGainDisplay()

} // End of class VoltageTableDisplay
