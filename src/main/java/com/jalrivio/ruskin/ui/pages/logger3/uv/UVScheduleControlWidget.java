/*
 * Builds an SWT panel that edits and shows the UV antifouling schedule held in a shared
 * ModuleUVAntifouling object and reports changes to registered listeners. A read-only combo picks
 * a preset power level, and users with the factory role also get spinners for interval, duration
 * and PWM plus a press-and-hold LED test button. Every edit writes straight into the shared
 * parameters object and then fires a ParameterChangeEvent; the test button fires an
 * ActivationEvent instead. A painted status indicator and a warning row show whether UV is active
 * or the LEDs reported an error, refreshed through update, setIsActive and setError. The
 * constructor must build the widgets before enabling them, because the enable logic walks the
 * controls it created.
 */
package com.jalrivio.ruskin.ui.pages.logger3.uv;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.SpinnerBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;

public class UVScheduleControlWidget extends Composite {

	/**
	 * Fired when the LED test button is pressed or released; listeners read the new state through
	 * getManualActivationState.
	 */
	public static class ActivationEvent extends EventObject {
		private static final long serialVersionUID = -6742927291531892351L;

		public ActivationEvent(Object source) {
			super(source);
		}
	}

	private class FactoryDurationValueSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// The spinner shows seconds while parameters store milliseconds, so a spinner value of
			// 30 becomes 30000.
			int value = factoryDurationSpinner.getSelection();
			parameters.setDuration(value * 1000L);
			notifyListeners(new ParameterChangeEvent(widget));
		}

	}

	private class FactoryIntervalValueSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			int value = factoryIntervalSpinner.getSelection();
			// The spinner shows minutes while parameters store milliseconds, so 5 becomes 5 *
			// 60000 = 300000.
			parameters.setInterval(value * (60 * 1000L));
			notifyListeners(new ParameterChangeEvent(widget));
		}

	}

	private class FactoryPwmValueSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			int value = factoryPwmSpinner.getSelection();
			// PWM is stored as the plain spinner percentage with no unit conversion.
			parameters.setPwm(value);
			notifyListeners(new ParameterChangeEvent(widget));
		}

	}

	/**
	 * Registered for both MouseDown and MouseUp, so the LEDs are requested only while the button
	 * is held down and released as soon as it is let go.
	 */
	private class FactoryTriggerLEDListener implements Listener {
		public void handleEvent(Event event) {
			triggerLEDs = event.type == SWT.MouseDown;
			// Mirrors the held state onto the push button so the press stays visible.
			factoryManualActivationButton.setSelection(triggerLEDs);
			notifyListeners(new ActivationEvent(widget));
		}
	}

	private class PowerLevelSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Choosing the custom entry copies the current spinner values into the parameters
			// instead of loading a preset.
			if (powerLevelCombo.getText().equals(CUSTOM)) {
				parameters.setInterval(factoryIntervalSpinner.getSelection() * (60 * 1000L));
				parameters.setDuration(factoryDurationSpinner.getSelection() * 1000L);
				parameters.setPwm(factoryPwmSpinner.getSelection());
				parameters.setScheduled(true);
				// A null user power level is what marks the schedule as custom; isCustomSelection
				// and initialize both rely on it.
				parameters.setUserPowerLevel(null);
			}
			else {
				// A preset name is looked up and applied as a whole, overwriting interval,
				// duration and PWM.
				parameters.configure(UVPowerOptions.get(powerLevelCombo.getText()));
			}
			// Re-syncs the factory spinners with the new parameter values and enables them only
			// for the custom entry.
			updateFactoryWidgets();
			notifyListeners(new ParameterChangeEvent(widget));

		}
	}

	public static class ParameterChangeEvent extends EventObject {
		private static final long serialVersionUID = -3716081622512131811L;

		public ParameterChangeEvent(Object source) {
			super(source);
		}
	}

	/*
	 * Events
	 */
	public interface ActivationListener extends EventListener {
		/**
		 * Called once per press and once per release of the LED test button.
		 */
		public void activate(ActivationEvent event);
	}
	/**
	 * Notified after any power level or factory spinner change has already been written into the
	 * shared parameters.
	 */
	public interface ParameterChangeListener extends EventListener {
		public void parametersChanged(ParameterChangeEvent event);
	}
	
	/*
	 * Text elements
	 */
	private static final String SCHEDULE_CONTROL_DUTYCYCLE_LABEL     = Messages.UVScheduleControl_SCHEDULE_CONTROL_POWERLEVEL_LABEL;
	private static final String MANUAL_CONTROL_ACTIVATE_BUTTON_TOOLTIP = Messages.UVScheduleControl_TEST_LED_BUTTON_TOOLTIP;
	private static final String UV_ACTIVE_WARNING                    = Messages.UVScheduleControl_UV_ACTIVE_WARNING_LABEL;
	private static final String UV_STATUS_TOOLTIP                    = Messages.UVScheduleControl_UV_STATUS_TOOLTIP_LABEL;
	/**
	 * Shown as the last combo entry only for the factory role and compared by text to detect the
	 * custom choice.
	 */
	private static final String CUSTOM                               = Messages.UVScheduleControl_POWER_OPTION_CUSTOM_LABEL;
	private static final String LED_ACTIVATION_ERROR                 = Messages.UVScheduleControl_LED_ACTIVATION_ERROR;
	/*
	 * Logic elements
	 */
	private final List<ActivationListener> activationListeners = new ArrayList<>();
	/**
	 * Plain lists: the same listener can be added twice and is then notified twice; removal drops
	 * one occurrence.
	 */
	private final List<ParameterChangeListener> parameterChangeListeners = new ArrayList<>();
	/**
	 * Source object for every event fired by the inner listeners; assigned in the constructor once
	 * the widgets exist.
	 */
	private       UVScheduleControlWidget widget;

	/**
	 * Requested enabled state, tracked here because setEnabled enables child controls instead of
	 * calling the inherited method.
	 */
	private boolean isEnabled = true;
	private Combo powerLevelCombo;
	private Label statusImageLabel;
	private Label warningMessageLabel;
	private Label warningImageLabel;
	private Spinner factoryIntervalSpinner;
	private Spinner factoryDurationSpinner;
	private Spinner factoryPwmSpinner;
	private Button factoryManualActivationButton;
	private Composite mainComposite;
	private Composite userWidgetComposite;
	private Composite warningComposite;
	private Group factoryWidgetGroup;
	private Composite factoryManualControlComposite;
	private PowerLevelSelectionListener powerLevelSelectionListener = new PowerLevelSelectionListener();
	private FactoryIntervalValueSelectionListener factoryIntervalValueSelectionListener = new FactoryIntervalValueSelectionListener();
	private FactoryDurationValueSelectionListener factoryDurationValueSelectionListener = new FactoryDurationValueSelectionListener();
	private FactoryPwmValueSelectionListener factoryPwmValueSelectionListener = new FactoryPwmValueSelectionListener();
	private FactoryTriggerLEDListener factoryTriggerLEDListener = new FactoryTriggerLEDListener();
	/**
	 * True only between a MouseDown and the next MouseUp on the LED test button.
	 */
	private boolean triggerLEDs = false;
	private boolean isActive = false;
	/**
	 * Last LED error reported through setError; non-null text takes priority over the active
	 * warning.
	 */
	private String errorMessage = null;
	/**
	 * Read once per instance; decides whether the factory group and the custom combo entry are
	 * created.
	 */
	private boolean hasFactoryRole = RuntimeOptions.hasFactoryRole();
	/**
	 * Shared parameter object that all edits write into and all getters read from.
	 */
	private ModuleUVAntifouling parameters;

	/*
	 * Image assets
	 */
	private static final SafeSwtEventListener PAINT_LISTENER = (event) -> {

		// The label's data holds the active flag as a Boolean, set by createUserWidgets and
		// setIsActive.
		boolean isActive = (boolean) event.widget.getData();

		Color previousForeground = event.gc.getForeground();
		Color previousBackground = event.gc.getBackground();

		event.gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLACK));

		// Green dots mean UV is active and red dots mean it is not.
		Color fillColor = (isActive ? Colours.GREEN : Colours.RED);

		event.gc.setBackground(fillColor);

		// Draws inside the largest square that fits the control. With a 20x20 label minSize is 20,
		// radius 10 and qRadius 5, giving an outer circle of 19 pixels and four 5-pixel dots at
		// (2,2), (2,12), (12,2) and (12,12).
		Point size = ((Control) event.widget).getSize();
		int minSize = Math.min(size.x, size.y);
		int radius  = minSize / 2;
		int qRadius = minSize / 4;

		// outer
		event.gc.drawOval(0, 0, minSize - 1, minSize - 1);

		// q1
		event.gc.fillOval(2, 2, qRadius, qRadius);
		event.gc.drawOval(2, 2, qRadius, qRadius);

		// q2
		event.gc.fillOval(2, radius + 2, qRadius, qRadius);
		event.gc.drawOval(2, radius + 2, qRadius, qRadius);

		// q3
		event.gc.fillOval(radius + 2, 2, qRadius, qRadius);
		event.gc.drawOval(radius + 2, 2, qRadius, qRadius);

		// q4
		event.gc.fillOval(radius + 2, radius + 2, qRadius, qRadius);
		event.gc.drawOval(radius + 2, radius + 2, qRadius, qRadius);

		// The GC colours are restored so later painting on the same GC is unaffected.
		event.gc.setForeground(previousForeground);
		event.gc.setBackground(previousBackground);

	};
	/**
	 * Loaded once from the shared image registry; updateWarningMessage swaps between the warning
	 * and error icons.
	 */
	private static Image IMAGE_UV_ACTIVE_WARNING_IMAGE = Activator.getDefault().getImageRegistry().get("icons/status/warning_16.png"); //$NON-NLS-1$
	private static Image IMAGE_UV_ACTIVE_ERROR_IMAGE = Activator.getDefault().getImageRegistry().get("icons/status/error_16.png"); //$NON-NLS-1$

	public UVScheduleControlWidget(Composite parent, int style, ModuleUVAntifouling parameters) {
		super(parent, style);
		this.parameters = parameters;
		// Layout and widgets must exist before setWidgetEnableState runs, since it dereferences
		// the status label and the factory spinners.
		setupLayout();
		addWidgets();
		this.widget = this;
		setWidgetEnableState();
	}

	public void addActivationListener(ActivationListener listener) {
		this.activationListeners.add(listener);
	}

	public void addParameterChangeListener(ParameterChangeListener listener) {
		this.parameterChangeListeners.add(listener);
	}

	private void addWidgets() {

		mainComposite = CompositeBuilder.getBuilder(this)
									    .withGD(new GridData (GridData.FILL, GridData.FILL, true, false))
									    .withGL(new GridLayout(1, false))
				                        .withMarginWidth(0)
				                        .withMarginHeight(0)
									    .build();
		createUserWidgets(mainComposite);

		// Without the factory role the spinners and test button are never created and stay null.
		if (hasFactoryRole)   {
			createFactoryWidgets(mainComposite);
		}

		initialize();

	}

	private String[] initializePowerOptions() {
		// The preset list depends on whether the module is a legacy one; the custom entry is
		// appended after the presets.
		List<String> options = new ArrayList<String>(Arrays.asList(UVPowerOptions.getUserOptions(parameters.isLegacyModule())));
		if (hasFactoryRole) {
			options.add(CUSTOM);
		}
		return options.toArray(new String[] {});
	}

	/**
	 * Brings the combo and parameters in line with the stored user power level; also run again
	 * whenever the enabled state changes.
	 */
	public void initialize() {
		if (parameters.getUserPowerLevel() == null) {
			// With no stored level, factory users see the custom entry while other users get the
			// highest-power preset applied to the parameters.
			if (hasFactoryRole) {
				powerLevelCombo.select(powerLevelCombo.indexOf(CUSTOM));
			}
			else {
				parameters.configure(getLastUserOption());
			}
		}
		else {
			// The combo item is found by the option's key, so the key text must match one of the
			// entries from initializePowerOptions.
			powerLevelCombo.select(powerLevelCombo.indexOf(parameters.getUserPowerLevel().getKey()));

		}
	}

	private UVPowerOptions getLastUserOption() {
		return UVPowerOptions.getHighestPowerUserOption(parameters.isLegacyModule());
	}

	private void createUserWidgets(Composite parent) {

		userWidgetComposite = CompositeBuilder.getBuilder(parent)
				                         .withGD(new GridData (GridData.FILL, GridData.FILL, true, false))
									     .withGL(new GridLayout(3, false))
				                         .withMarginWidth(0)
				                         .withMarginHeight(0)
									     .build();

		statusImageLabel = LabelBuilder.getBuilder(userWidgetComposite)
		        .withStyle(1074003976)
		        .withWidthHint(20).withHeightHint(20)
		        .withListener(SWT.Paint, PAINT_LISTENER)
				.withToolTip(UV_STATUS_TOOLTIP)
		        .build();
		// Seeds the paint listener's active flag before the first paint.
		statusImageLabel.setData(parameters.isActive());

		LabelBuilder.getBuilder(userWidgetComposite)
		            .withText(SCHEDULE_CONTROL_DUTYCYCLE_LABEL).build();

		String[] powerOptions = initializePowerOptions();

		powerLevelCombo = ComboBuilder.getBuilder(userWidgetComposite)
									  .withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
									  .withGD(new GridData (GridData.FILL, GridData.FILL, true, false))
									  .withItems(powerOptions)
									  .withSelectionListener(powerLevelSelectionListener)
									  .build();
		// Created inside the same parent as the user row, which is mainComposite, so it is caught
		// by the recursive enable and must be re-enabled afterwards.
		warningComposite = CompositeBuilder.getBuilder(parent)
		        .withGD(new GridData (GridData.FILL, GridData.FILL, true, false))
				.withGL(new GridLayout(2, false))
				.withMarginWidth(0)
				.withMarginHeight(0).build();

		warningImageLabel = LabelBuilder.getBuilder(warningComposite)
		        .withImage(IMAGE_UV_ACTIVE_WARNING_IMAGE)
		        .withVisible(false).build();

		warningMessageLabel = LabelBuilder.getBuilder(warningComposite)
				.withText(UV_ACTIVE_WARNING).withVisible(false).build();
	}

	private void createFactoryWidgets(Composite parent) {

		factoryWidgetGroup = GroupBuilder.getBuilder(parent)
						 .withGD(new GridData (GridData.FILL, GridData.FILL, true, false))
						 .withGL(new GridLayout(1, false))
						 .withMarginHeight(0)
						 .withMarginWidth(0)
						 .withText("Factory controls").build();

		Composite factoryComposite = CompositeBuilder.getBuilder(factoryWidgetGroup)
											 .withGD(new GridData (GridData.FILL, GridData.FILL, true, false))
											 .withGL(new GridLayout(2, false))
											 .withMarginHeight(0)
											 .withMarginWidth(0).build();

		LabelBuilder.getBuilder(factoryComposite)
					.withText("Interval(min)").build(); //$NON-NLS-1$

		factoryIntervalSpinner = SpinnerBuilder.getBuilder(factoryComposite)
											   .withStyle(SWT.BORDER | SWT.SINGLE)
											   .withMinimum(1)
											   .withMaximum(60)
											   .withSelection((int) (parameters.getInterval() / (60 * 1000)))
											   .withSelectionListener(factoryIntervalValueSelectionListener).build();

		LabelBuilder.getBuilder(factoryComposite)
		.withText("Duration(s)").build(); //$NON-NLS-1$

		factoryDurationSpinner = SpinnerBuilder.getBuilder(factoryComposite)
											   .withStyle(SWT.BORDER | SWT.SINGLE)
											   .withMinimum(1)
											   .withMaximum(60)
											   .withSelection((int) (parameters.getDuration() / 1000))
											   .withSelectionListener(factoryDurationValueSelectionListener).build();

		LabelBuilder.getBuilder(factoryComposite)
		.withText("PWM(%)").build(); //$NON-NLS-1$

		factoryPwmSpinner = SpinnerBuilder.getBuilder(factoryComposite)
										  .withStyle(SWT.BORDER | SWT.SINGLE)
										  .withMinimum(1)
										  .withMaximum(90)
										  .withSelection(parameters.getPwm())
										  .withSelectionListener(factoryPwmValueSelectionListener).build();

		createManualControlWidgets(factoryWidgetGroup);
	}

	private void createManualControlWidgets(Composite parent) {

		factoryManualControlComposite = CompositeBuilder.getBuilder(parent)
				.withGD(new GridData (GridData.FILL, GridData.FILL, true, false))
				.withGL(new GridLayout(2, false))
				.withMarginWidth(0)
				.withMarginHeight(0)
				.build();
		// A push button has no selected state on every platform, so setSelection in the listener
		// may have no visible effect there.
		factoryManualActivationButton = ButtonBuilder.getBuilder(factoryManualControlComposite, SWT.PUSH)
										.withListener(SWT.MouseDown, factoryTriggerLEDListener)
									    .withListener(SWT.MouseUp,   factoryTriggerLEDListener)
									    .withText("Test LEDs")
									    .withBackground(null)
									    .withToolTip(MANUAL_CONTROL_ACTIVATE_BUTTON_TOOLTIP)
									    .build();

	}

	public boolean getManualActivationState() {
		return triggerLEDs;
	}

	/**
	 * Becoming active clears any stored LED error, so the row reverts to the active warning.
	 */
	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
		if (isActive) {
			errorMessage = null;
		}
		statusImageLabel.setData(isActive);
		// Forces a repaint so the paint listener picks up the new flag.
		statusImageLabel.redraw();
		updateWarningMessage();
	}

	private void updateWarningMessage() {
		if (errorMessage != null) {
			warningMessageLabel.setText(String.format("%s: %s", LED_ACTIVATION_ERROR, errorMessage)); //$NON-NLS-1$
			warningImageLabel.setImage(IMAGE_UV_ACTIVE_ERROR_IMAGE);
		}
		else {
			warningMessageLabel.setText(UV_ACTIVE_WARNING);
			warningImageLabel.setImage(IMAGE_UV_ACTIVE_WARNING_IMAGE);
		}
		// The row is hidden only when UV is inactive and no error is stored.
		warningMessageLabel.setVisible(isActive || (errorMessage != null));
		warningImageLabel.setVisible(isActive || (errorMessage != null));
	}

	/**
	 * Passing null clears the error; the row then shows the active warning or hides, depending on
	 * isActive.
	 */
	public void setError(String error) {
		this.errorMessage = error;
		updateWarningMessage();
	}

	/**
	 * Empty override lets this Composite subclass pass SWT's subclass check.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Walks the tree depth-first, setting children before their parent, and quietly skips null or
	 * disposed controls.
	 */
	private void enableControls(Control control, boolean enabled) {

		if ((control==null) || control.isDisposed()) {
			return;
		}

		if (control instanceof Composite) {
			for (Control child: ((Composite)control).getChildren()) {
				enableControls(child, enabled);
			}
		}

		control.setEnabled(enabled);

	}

	private void notifyListeners(ActivationEvent event) {
		this.activationListeners.stream()
		                        .forEach(l -> l.activate(event));
	}

	private void notifyListeners(ParameterChangeEvent event) {
		this.parameterChangeListeners.stream()
		                             .forEach(l -> l.parametersChanged(event));
	}

	public void removeParameterChangeListener(ParameterChangeListener listener) {
		this.parameterChangeListeners.remove(listener);
	}

	public void removeActivationListener(ActivationListener listener) {
		this.activationListeners.remove(listener);
	}

	/**
	 * Replaces Control.setEnabled: instead of disabling the whole composite it disables the
	 * editing controls and keeps the status and warning visible.
	 */
	public void setEnabled(boolean enabled) {
		if (isEnabled != enabled) {
			initialize();
		}
		isEnabled = enabled;
		setWidgetEnableState();
	}

	private void setupLayout() {
		setLayoutData(new GridData (GridData.FILL, GridData.FILL, false, false));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
	}


	private void setWidgetEnableState() {
		enableControls(this.mainComposite, isEnabled);
		// Undoes the disabling done just above so warnings stay readable while editing is off.
		enableControls(this.warningComposite, true);
		statusImageLabel.setEnabled(true);
		// Spinners are enabled only when editing is allowed and the custom level is selected,
		// overriding the blanket enable above.
		updateFactoryWidgets();
	}

	public String getUserPowerSelection() {
		return powerLevelCombo.getText();
	}

	public long getInterval() {
		return parameters.getInterval();
	}

	public long getDuration() {
		return parameters.getDuration();
	}

	public int getPwm() {
		return parameters.getPwm();
	}

	/**
	 * Overrides Control.update to refresh status from the parameters; an error is applied only
	 * while the module reports an error state.
	 */
	@Override
	public void update() {
		// Called first so an active state clears the old error before a new one, if any, is set.
		setIsActive(parameters.isActive());
		if (parameters.isErrorState()) {
			setError(parameters.getLEDStatus());
		}
	}

	public boolean isCustomSelection() {
		if (parameters.getUserPowerLevel() == null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Applies to factory users only, since the spinners exist only for them.
	 */
	private void updateFactoryWidgets() {
		if (hasFactoryRole) {
			factoryDurationSpinner.setSelection((int) (parameters.getDuration() / 1000));
			factoryIntervalSpinner.setSelection((int) (parameters.getInterval() / (60 * 1000)));
			factoryPwmSpinner.setSelection(parameters.getPwm());
			factoryDurationSpinner.setEnabled(isEnabled && isCustomSelection());
			factoryIntervalSpinner.setEnabled(isEnabled && isCustomSelection());
			factoryPwmSpinner.setEnabled(isEnabled && isCustomSelection());
		}
	}


}
