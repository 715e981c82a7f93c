/*
 * Shows one profile stage as an SWT group: a repeat LED and label, a separator line, then speed,
 * length and time spinners. initializeWidgets must run before the update, enable, repeat and
 * background methods, since they dereference the widgets it builds. Values come in from a Segment
 * or from explicit numbers and go out through getSpeed and getLength. validateSpinners checks
 * length against the cable and time against the preferred maximum. setBackground(boolean)
 * highlights the whole group, spinner rows included, when it is the current stage.
 */
package com.jalrivio.ruskin.ui.pages.winch;

import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rcp.util.LedImages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRSpinner;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.winch.profile.Segment;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class StageGroup extends Group {

	/**
	 * Shown by setRepeat; the label starts as NO_REPEAT, matching the grey LED set at creation.
	 */
	private static final String REPEAT    = Messages.WinchProfilingTab_REPEAT;
	private static final String NO_REPEAT = Messages.WinchProfilingTab_NO_REPEAT;

	private Label                             led;
	private Label                             repeatLabel;
	private Spinner                           speedSpinner;
	private Spinner                           lengthSpinner;
	private Spinner                           timeSpinner;
	/**
	 * Time spinner's caption, kept so validateSpinners can name the field in its message; null
	 * until initializeWidgets runs.
	 */
	private String                            timeLabelString;
	/**
	 * Package-visible; built by initializeWidgets and recoloured by setBackground(boolean).
	 */
	Composite                                 repeatComposite;
	Composite                                 valuesComposite;

	public StageGroup(Composite parent, String text) {
		super(parent, SWT.NONE);

		this.setText(text);
		// One column stacks the repeat row, the separator and the values composite vertically, in
		// creation order.
		this.setLayout(new GridLayout(1, false));

		return;
	}

	/**
	 * @param repeatLed the repeatLed to set
	 */
	public void setLed(Label repeatLed) {
		this.led = repeatLed;
		return;
	}

	/**
	 * @param repeatLabel the repeatLabel to set
	 */
	public void setRepeatLabel(Label repeatLabel) {
		this.repeatLabel = repeatLabel;
		return;
	}

	public void setSpeedSpinner(Spinner speedSpinner) {
		this.speedSpinner = speedSpinner;

		return;
	}

	public void setLengthSpinner(Spinner lengthSpinner) {
		this.lengthSpinner = lengthSpinner;

		return;
	}

	public void setTimeSpinner(Spinner timeSpinner) {
		this.timeSpinner = timeSpinner;

		return;
	}

	public Spinner getSpeedSpinner() {
		return speedSpinner;
	}

	public Spinner getLengthSpinner() {
		return lengthSpinner;
	}

	public Spinner getTimeSpinner() {
		return timeSpinner;
	}

	/**
	 * Like the other selection setters and the enable methods, this needs the spinner to exist
	 * first, through initializeWidgets or the matching setter, or it throws NullPointerException.
	 */
	public void setSpeedSpinnerSelection(int digitsFromDouble) {
		speedSpinner.setSelection(digitsFromDouble);
		return;
	}

	public void setLengthSpinnerSelection(int digitsFromDouble) {
		lengthSpinner.setSelection(digitsFromDouble);
		return;
	}

	public void setTimeSpinnerSelection(int sec) {
		timeSpinner.setSelection(sec);
		return;
	}

	/**
	 * requestLayout lets the layout resize the label when its text switches between the two
	 * strings.
	 */
	public void setRepeat(boolean isRepeated) {
		led.setImage(isRepeated ? LedImages.GREEN_LED : LedImages.GREY_LED);
		repeatLabel.setText(isRepeated ? REPEAT : NO_REPEAT);
		repeatLabel.requestLayout();
		return;
	}

	/**
	 * Speed and length go through RBRSpinner.digitsFromDouble to become spinner selections; time
	 * is already a whole number and is set as is.
	 */
	public void update(Segment segment) {
		setSpeedSpinnerSelection(RBRSpinner.digitsFromDouble(segment.getVelocity()));
		setLengthSpinnerSelection(RBRSpinner.digitsFromDouble(segment.getLength()));
		setTimeSpinnerSelection(segment.getTime());
		return;
	}

	/**
	 * Leaves the speed spinner untouched.
	 */
	public void updateSpinnerSelections(double len, int time) {
		setLengthSpinnerSelection(RBRSpinner.digitsFromDouble(len));
		setTimeSpinnerSelection(time);
		return;
	}

	public void disableSpinners() {
		speedSpinner.setEnabled(false);
		lengthSpinner.setEnabled(false);
		timeSpinner.setEnabled(false);

		return;
	}

	public void enableSpinners() {
		speedSpinner.setEnabled(true);
		lengthSpinner.setEnabled(true);
		timeSpinner.setEnabled(true);

		return;
	}

	private Label addGroupSeparator(Group group) {
		Label horizontalLine = new Label(group, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_OUT);
		horizontalLine.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		return horizontalLine;
	}


	private Label getRepeatLed(Composite parent) {
		Label led = LabelBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.CENTER, false, false)).build();
		led.setImage(LedImages.GREY_LED);
		return led;
	}

	private Label getRepeatLabel(Composite parent) {
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		// Fixed width hint so the row keeps its width whichever repeat text is shown.
		gd.widthHint = 80;
		return LabelBuilder.getBuilder(parent).withText(NO_REPEAT).withGD(gd).build();
	}

	private Composite createStageSubComposite(Composite stageGroup, int columns) {
		return RBRComposite.getColumned(stageGroup, columns);
	}

	private void initializeSpeedWidgets(double defaultSpeed) {
		speedSpinner = RBRSpinner.getDouble(valuesComposite, Messages.WinchProfilingTab_SPEED, defaultSpeed);
		// The raw selection can't go below 1, so a stage speed of zero can't be entered.
		speedSpinner.setMinimum(1);
	}

	private void initializeLengthWidgets(double defaultLen) {
		lengthSpinner = RBRSpinner.getDouble(valuesComposite, Messages.WinchProfilingTab_LENGTH, defaultLen);
	}

	private void initializeTimeWidgets(int defaultTime, String name) {
		timeSpinner = RBRSpinner.getInteger(valuesComposite, name, defaultTime);
		timeLabelString = name;
	}

	/**
	 * Order matters: the repeat row, separator and values composite are added to the one-column
	 * layout in that order, and the spinner helpers need valuesComposite to exist already.
	 */
	public void initializeWidgets(double defaultSpeed, double defaultLen, int defaultTime, String timeLabelText) {
		repeatComposite = createStageSubComposite(this, 2);

		led = getRepeatLed(repeatComposite);
		repeatLabel = getRepeatLabel(repeatComposite);

		addGroupSeparator(this);

		valuesComposite = createStageSubComposite(this, 1);

		initializeSpeedWidgets(defaultSpeed);
		initializeLengthWidgets(defaultLen);
		initializeTimeWidgets(defaultTime, timeLabelText);

		// Must come last: setBackground(boolean) touches every widget built above and would throw
		// on any that is still null.
		setBackground(false);
	}

	/**
	 * Colours the spinner's parent and all its children, the spinner among them, so everything
	 * sharing that parent matches the group highlight.
	 */
	private void setBackground(Spinner spinner, Color background) {
		spinner.getParent().setBackground(background);
		for (Control child : spinner.getParent().getChildren()) {
			child.setBackground(background);
		}
	}
	
	/**
	 * Returns the first failing rule as a message, or an empty string when both pass; length is
	 * checked before time, so at most one message comes back. E.g. length 120 on a 100 cable
	 * yields the validation pattern filled with the group prefix plus the lowercased length
	 * caption, and 100.0.
	 */
	public String validateSpinners(float winchCableLength) {
		String tabName = String.format("%s %s ", getText(), Messages.WinchProfilingTab_GROUP);
		if (getLength() > winchCableLength) {
			return String.format(Messages.WinchConfigurationTab_SPINNER_VALIDATION, tabName + Messages.WinchProfilingTab_LENGTH.toLowerCase(), winchCableLength);
		}
		if (timeSpinner.getSelection() > WinchPreferences.getMaxTime()) {
			// The maximum is cast to float so both calls hand the shared pattern the same argument
			// type.
			return String.format(Messages.WinchConfigurationTab_SPINNER_VALIDATION, tabName + timeLabelString.toLowerCase(), (float) WinchPreferences.getMaxTime());
		}
		
		return "";
	}
	
	public void setBackground(boolean currentStage) {
		// A null colour resets each widget to its default background, which un-highlights the
		// stage.
		Color color = currentStage ? this.getDisplay().getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT) : null;
		super.setBackground(color);

		led.setBackground(color);

		repeatLabel.setBackground(color);
		valuesComposite.setBackground(color);
		repeatComposite.setBackground(color);

		setBackground(speedSpinner, color);
		setBackground(lengthSpinner, color);
		setBackground(timeSpinner, color);

		return;
	}

	@Override
	protected void checkSubclass() {
		// Deliberately does nothing.
	}

	/**
	 * Reads the spinner's displayed text; if parsing fails for any reason, it falls back to the
	 * raw selection divided by 10, e.g. selection 125 gives 12.5.
	 */
	public float getLength() {
		try {
			return Float.parseFloat(lengthSpinner.getText() );
		}
		catch(Exception e) {
			return (float)lengthSpinner.getSelection()/10f;
		}
	}

	/**
	 * Same approach as getLength but in double: displayed text first, else selection divided by
	 * 10.
	 */
	public double getSpeed() {
		try {
			return Double.parseDouble(speedSpinner.getText() );
		}
		catch(Exception e) {
			return (double)speedSpinner.getSelection()/10;
		}
	}
}
