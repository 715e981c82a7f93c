package com.jalrivio.ruskin.ui.pages.logger3;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.data.logger2.L2SerialMode;
import com.jalrivio.ruskin.data.logger2.ModuleUVAntifouling;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger3.valve.ValveParameters;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.SamplingModeLabel;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.instrument.interfaces.IResourcePage;
import com.jalrivio.ruskin.ui.instrument.interfaces.ISamplingControl;
import com.jalrivio.ruskin.ui.listeners.PageResizeListener;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVContinuousSamplingComposite;
import com.jalrivio.ruskin.ui.pages.logger3.uv.UVScheduleControlWidget;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.builders.ComboBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.GroupBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Form page for configuring an instrument: realtime format, sampling mode, serial options,
 * optional auxiliary serial, BPR, valve and UV groups, and the schedule. Most groups are built
 * only when the instrument supports them, so their widget fields may stay null.
 */
@SuppressWarnings("deprecation")
public class ConfigurationPage extends L2FormPage implements IResourcePage,IPropertyChangeListener { 
	
	/** Labels */
	private static final String MODE_LABEL = Messages.ConfigurationPage_MODE_LABEL;
	private static final String REALTIME_FORMAT_LABEL = Messages.ConfigurationPage_REALTIME_FORMAT_LABEL;
	private static final String SAMPLING_GROUP_LABEL = Messages.ConfigurationPage_SAMPLING_GROUP_LABEL;
	private static final String SERIAL_AUXILIARAY_PARAMETER_GROUP_LABEL = Messages.L3ConfigurationPage_AUXILIARY_SERIAL_PARAMERS_LABEL;
	private static final String SERIAL_MODE_LABEL = Messages.L2BasicConfigurationTab_SERIAL_MAODE_LABEL;
	private static final String SERIAL_MODE_TOOL_TIP = Messages.L2BasicConfigurationTab_SERIAL_MAODE_TOOL_TIP;
	private static final String SERIAL_OPTION_LABEL = Messages.ConfigurationPage_SERIAL_OPTION_LABEL;
	private static final String SET_START_LOGGING_TIME_TO_NOW = Messages.InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP;
	private static final String START_LABEL = Messages.ConfigurationPage_START_LABEL;
	private static final String START_NOW_LABEL = Messages.ConfigurationPage_START_NOW_LABEL;
	private static final String TWISTACTIVATION_STARTLOGGING_MESSAGE = Messages.L2ScheduleTab_TWISTACTIVATION_ENDLOGGING_MESSAGE;
	private static final String THRESHOLDING_STARTLOGGING_MESSAGE = Messages.L2ScheduleTab_THRESHOLDING_ENDLOGGING_MESSAGE;
	private static final String WETSWITCH_STARTLOGGING_MESSAGE = Messages.L3ConfigurationPage_WETSWITCH_SCHEDULE_BLOCKED_MESSAGE;
	private static final String PAROS_CHANNEL_PARAMETERS_LABEL = Messages.L3ConfigurationPage_BPR_PARAMERS_LABEL;
	private static final String VALVE_CONTROL_GROUP_LABEL = Messages.ConfigurationPage_VALVE_CONTROL_GROUP_LABEL;
	private static final String UV_SCHEDULED_STARTLOGGING_MESSAGE = Messages.ConfigurationPage_UV_SCHEDULED_STARTLOGGING_MESSAGE;
	
					
	/** Listeners */
	private final RealtimeFormatListener realtimeFormatListener = new RealtimeFormatListener();

	private ScrolledForm form;


	private Composite parent;

	private final AuxiliarySerialSelectionListener auxiliarySerialSelectionListener = new AuxiliarySerialSelectionListener();
	private final ParosParameterSelectionListener parosParameterSelectionListener = new ParosParameterSelectionListener();
	private final ValveControlSelectionListener valveControlSelectionListener = new ValveControlSelectionListener();
	private final UVScheduleControlSelectionListener uvScheduleControlSelectionListener = new UVScheduleControlSelectionListener();

	/* Widgets */

	/** Realtime Group **/
	private Combo realtimeFormatCombo;

	/** Sampling Group **/

	// The outer sampling composite
	private Composite samplingComposite;
	
	// The actual Sampling Controls for the selected sampling mode.
	private ISamplingControl samplingControls;
	private AuxiliarySerialWidget auxiliarySerialWidget;
	private BPRParameterWidget parosParameterWidget;
	private ValveControlWidget valveControlWidget;
	private UVScheduleControlWidget uvScheduleControlWidget;
	
	/**
	 * Set each time the BPR group is populated. It always points at the first channel in the
	 * options list, not at the previous selection.
	 */
	private L2RuskinChannel selectedParosChannel;
	private Group samplingGroup;
	private Combo samplingRegimeSelector;

	/** Serial Group **/

	private Combo serialBuadCombo;
	private Combo serialModeCombo;
	
	/** Schedule ||Start|| Group **/

	private Group scheduleGroup;

	private Composite startDateTimeComposite;
	private DateTime startLoggingDate;
	private Label startLoggingMessage;
	private Button startLoggingNowButton;

	private final StartLoggingNowListener startLoggingNowListener = new StartLoggingNowListener();
	private DateTime startLoggingTime;


	/**
	 * Listener, updates the instrument start time from the startLoggingTime and startLoggingDate DateTimes.
	 */
	private class DateChangeListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent ev) {
			// A change in either the date or the time recomputes the whole start time from both
			// widgets.
			updateStartLoggingTimeFromWidget();
		}
	}

	/**
	 * Creates the widgets which set the realtime format of the instrument.
	 */
	private void createRealtimeFormatWidgets(final Composite composite) {

		// Every field label gets a trailing colon, e.g. "Mode" becomes "Mode:".
		LabelBuilder.getBuilder(composite).withText(String.format("%s:", REALTIME_FORMAT_LABEL)).build(); //$NON-NLS-1$

	    this.realtimeFormatCombo = ComboBuilder.getBuilder(composite).
				withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).withToolTip(generateRealtimeFormatComboToolTip()).build();
		
		

	    // Null formats are skipped, so the combo can hold fewer items than the supported list.
	    for (final L2OutputFormat format : instrument.getSupportedOutputFormats()) {
			if (format != null) {				
				this.realtimeFormatCombo.add(format.getDisplayName());
			}
		}

		// With no output format, or at most one choice, the combo is disabled and left without a
		// listener or selection, so it never reports a change.
		if (!instrument.hasOutputFormat() || this.realtimeFormatCombo.getItemCount() <= 1) {
			this.realtimeFormatCombo.setEnabled(false);
			return;
		}

	
		this.realtimeFormatCombo.addSelectionListener(this.realtimeFormatListener);

		for (int i = 0; i < this.realtimeFormatCombo.getItemCount(); i++) {
			// Matched by display name; the first equal entry wins, and if none matches nothing is
			// selected.
			if (this.realtimeFormatCombo.getItem(i).equals(instrument.getOutputFormat().getDisplayName())) {
				this.realtimeFormatCombo.select(i);
				break;
			}
		}
	
	}

	/**
	 * The Realtime group is broken down into two functional areas of the instrument
	 * 
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createRealtimeGroup(final Composite composite) {
		// The call order sets the grid order: link widgets come before the format widgets.
		createRealtimeLinkWidgets(composite);
		createRealtimeFormatWidgets(composite);

	}

	/**
	 * Constructs the sampling controls based on the sampling regime defined in the instrument object.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createSamplingControls(final Composite composite) {
		
		// This method can run again for the same composite, so the previous mode's controls are
		// disposed first and only one set is ever shown.
		if (samplingControls != null) {
			samplingControls.dispose();
		}
		// Case numbers are the entries of the SamplingMode switch table.
		switch ($SWITCH_TABLE$com$jalrivio$ruskin$data$schedule$SamplingMode()[instrument.getSamplingMode().ordinal()]) {
		case 3:
			samplingControls = new AverageSamplingComposite(composite, SWT.NONE, instrument);
			break;
		case 4:
			samplingControls = new BurstSamplingComposite(composite, SWT.NONE, instrument);
			break;
		case 5:
			samplingControls = new TideSamplingComposite(composite, SWT.NONE, instrument);
			break;
		case 6:
			samplingControls = new WaveSamplingComposite(composite, SWT.NONE, instrument);
			break;
		case 7:
			samplingControls = new RegimeSamplingComposite(composite, SWT.NONE, instrument, instrument.getRegimesInformation());
			break;
		case 9:
			samplingControls = new DirectionalSamplingComposite(composite, SWT.NONE, instrument);
			break;
		// Any mode without its own case lands here. The UV variant replaces the plain continuous
		// controls only when UV antifouling is scheduled with the current power options.
		default:
			if (instrument.isUVAntifoulingScheduledWithCurrentPowerOptions()) {
				samplingControls = new UVContinuousSamplingComposite(composite, SWT.NONE, instrument);
			}
			else
			{
			 	samplingControls = new ContinuousSamplingComposite(composite, SWT.NONE, instrument);
			}
			break;
		}
		// Newly created children need the white background reapplied on Windows.
		if(isWindows()){
			setBackground(samplingGroup, Colours.WHITE);}
		// Packing and then requesting a layout from the grandparent lets the page resize to the
		// new mode's controls.
		this.parent.pack(true);
		parent.getParent().requestLayout();
	}

	/**
	 * Items follow the order of getAvailableSamplingModes; no item is selected here.
	 */
	private void createSamplingRegimeSelector(final Composite parent) {
		LabelBuilder.getBuilder(parent).withText(String.format("%s:", MODE_LABEL)).build(); //$NON-NLS-1$
		samplingRegimeSelector = ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();
		for (final SamplingMode mode : instrument.getAvailableSamplingModes()) {
			samplingRegimeSelector.add(SamplingModeLabel.get(mode));
		}	
	}

	/**
	 * <p>Creates the widget components of the 'Sampling' section.</p>
	 * <p>This section comprises the controls used to set the relevant sampling parameters of the '[b]Sampling Regime[/b]'.</p>
	 * 
	 * @param parent
	 *            the parent composite on which the section is built on.
	 */
	private void createSamplingSection(final Composite parent) {
		/* Sampling Group */
		samplingGroup = (Group) GroupBuilder.getBuilder(parent).withText(SAMPLING_GROUP_LABEL)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, true))
				.withGL(new GridLayout(2, false))
				.withVerticalSpacing(2)
				.withBackground(Colours.WHITE).build();
		
		// Adds a disclaimer message at the top of the Sampling group if the instrument is simulated.
		if (instrument.isSimulationModeEnabled()) {
			// Spans both columns so the warning sits above the mode row.
			final Label warnLabel = LabelBuilder
					.getBuilder(samplingGroup)
					.withText(Messages.L2ScheduleTab_SIMULATED_SAMPLING_MODE)
					.withGD(
							new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1))
					.withForeground(Colours.ORANGE).build();
			warnLabel.pack();
		}

		// construct the mode selection combo box
		/* Sampling Mode */
		createSamplingRegimeSelector(samplingGroup);

		/** Sampling Composite */
		// The sampling composite contains controls specific to the individual sampling modes.
		this.samplingComposite = (Composite) CompositeBuilder
				.getBuilder(samplingGroup).withVerticalSpacing(0).withMarginHeight(0).withMarginWidth(0)
				.withGD(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1)).build();

		if (isWindows()) {
			setBackground(samplingGroup, Colours.WHITE);
		}
	
		// Packed after the mode combo and the empty sampling composite exist; the mode controls
		// are added later.
		samplingGroup.pack();

	}

	/**
	 * <p>Creates the widget components of the 'Schedule' section.</p> <p>This section contains all of the controls required to manage the [b]Schedule[/b]</p> of an
	 * instrument. This includes the controls which display the [b]Status[/b] and [b]Clock[/b] related details and control the [b]Start[/b] and [b]End[/b] related parameters.</p>
	 * 
	 * @param parent
	 *            the parent composite on which the section is built on.
	 */
	private void createScheduleSection(final Composite parent) {
		/* Schedule Group */
		this.scheduleGroup = GroupBuilder.getBuilder(parent).withText(Messages.L2ScheduleTab_SCHEDULE_TAB_TITLE).withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
				.withGL(new GridLayout(4, false)).withBackground(Colours.WHITE).build();

		// construct the following groups
		/* Status Group */
		createStatusDetails(this.scheduleGroup);
		/* Schedule Clock Group */
		createClockDetails(this.scheduleGroup);
		/* Schedule Start Group */
		createStartDetails(this.scheduleGroup);
		/* Schedule End Group */
		createEndDetails(this.scheduleGroup);

		if (isWindows()) {
			setBackground(this.scheduleGroup, Colours.WHITE);
		}

	}
	
	private void createSerialGroup(final Composite parent) {

			LabelBuilder.getBuilder(parent).withText(String.format("%s:", SERIAL_OPTION_LABEL)).build(); //$NON-NLS-1$

			this.serialBuadCombo = ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY)
					.withGD(
							new GridData(SWT.LEFT, SWT.CENTER, false, false))
					.build();

			// Rates are listed as decimal text (e.g. 9600 becomes "9600"), in the same order as
			// the supported rates.
			for (final int rate : instrument.getSupportedSerialConnectionRates()) {
				this.serialBuadCombo.add(Integer.toString(rate));
			}
			this.serialBuadCombo.pack();

			LabelBuilder.getBuilder(parent).withText(String.format("%s:", SERIAL_MODE_LABEL)).withToolTip(SERIAL_MODE_TOOL_TIP)//$NON-NLS-1$
					.build();

			this.serialModeCombo = ComboBuilder.getBuilder(parent).withStyle(SWT.DROP_DOWN | SWT.READ_ONLY).build();

			// Without a serial mode only RS232 is offered.
			if (instrument.hasSerialMode()) {
				instrument.getSupportedSerialModes().stream()
						.forEach(m -> this.serialModeCombo.add(L2SerialMode.getMode(m).getUIText()));
			} else {
				this.serialModeCombo.add(L2SerialMode.RS232.getUIText());
			}

	}

	/**
	 * <p> Created the {@link AuxiliarySerialWidget}. This may display a command widget which will allow the user to repeat the sending of a specific command to a sensor</p>
	 * 
	 * @param parent the {@link Composite} on which the {@link AuxiliarySerialWidget} will be constructed
	 */
	private void createAuxiliarySerialControlGroup(final Composite parent) {
	
		// Without an auxiliary command the group is never built, auxiliarySerialWidget stays null
		// and populateAuxiliarySerialDetails does nothing.
		if (!instrument.getSerialAuxiliarySettings().hasAuxilaryCommand()) {
			return;
		}
		
		Group group = 
				(Group)GroupBuilder.getBuilder(parent).withText(SERIAL_AUXILIARAY_PARAMETER_GROUP_LABEL).
				withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(1, false)).build();
		
		auxiliarySerialWidget =  new AuxiliarySerialWidget(group,SWT.NONE);
		
		populateAuxiliarySerialDetails();
		
	}
	
	private void populateAuxiliarySerialDetails() {
		if (auxiliarySerialWidget == null) {
			return;
		}
		
		// The listener is removed while data is pushed in and re-added at the end, so the setters
		// cannot reach it. However often this runs, it keeps exactly one registration.
		auxiliarySerialWidget.removeParameterChangeListener(auxiliarySerialSelectionListener);
		auxiliarySerialWidget.setData(instrument.getSerialAuxiliarySettings());
		// Editable only while serial streaming is on and an auxiliary command exists.
		auxiliarySerialWidget.setEnabled(instrument.isSerialStreamingEnabled()&& instrument.getSerialAuxiliarySettings().hasAuxilaryCommand());
		auxiliarySerialWidget.addParameterChangeListener(auxiliarySerialSelectionListener);
		
		
	}
	
	/**
	 * Without a valve, valveControlWidget stays null and populateValveControlDetails does nothing.
	 */
	private void createValveControlGroup(final Composite parent) {
		if (!instrument.hasValve()) {			
			return;
		}
		// Zero-margin wrapper so the valve group lines up with its neighbours.
		Composite tempContainer = ((CompositeBuilder) ((CompositeBuilder) CompositeBuilder.getBuilder(parent).
		withGD(new GridData(SWT.FILL, SWT.FILL, false, false))).
		withGL(new GridLayout(1,false)).
		withMarginHeight(0).
		withMarginWidth(0).
		withBackground(Colours.WHITE)).
		build();
		
		Group group = 
				(Group)GroupBuilder.getBuilder(tempContainer).withText(VALVE_CONTROL_GROUP_LABEL).
				withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(1, false)).build();
		
		valveControlWidget = new ValveControlWidget(group,SWT.NONE, instrument.getValveParameters());
		populateValveControlDetails();
		valveControlWidget.addListener(SWT.Resize, new	PageResizeListener(valveControlWidget));		
	}
	
	private void populateValveControlDetails() {
		if (valveControlWidget == null) {
			return;
		}
		final ValveParameters valveParameters = instrument.getValveParameters();
		
		// One listener object serves both parameter changes and valve moves. Both registrations
		// are dropped during the update and restored afterwards, keeping one of each.
		valveControlWidget.removeParameterChangeListener(valveControlSelectionListener);
		valveControlWidget.removeMoveListener(valveControlSelectionListener);

		valveControlWidget.setScheduled(valveParameters.isScheduled());
		valveControlWidget.setDurationMillis(valveParameters.getDuration());
		valveControlWidget.setCurrentPosition(valveParameters.getPosition());
		valveControlWidget.setIsInUnknownCountdownState(valveParameters.isInUnknownCountdownState());
		valveControlWidget.setStatus(valveParameters.getStatus());

		// Interval and atmospheric start apply only to a uniform schedule; otherwise the widget
		// keeps whatever it last showed.
		if (valveParameters.isUniformSchedule()) {
			valveControlWidget.setStartScheduleWithInternalAtmosphericReading(valveParameters.getAtmosphericStartPosition());
			valveControlWidget.setIntervalMillis(valveParameters.getInterval());
		}
		
		valveControlWidget.addParameterChangeListener(valveControlSelectionListener);
		valveControlWidget.addMoveListener(valveControlSelectionListener);
	}
	
	
	private void populateUVScheduleControlDetails() {
		if (uvScheduleControlWidget == null) {
			return;
		}
		final ModuleUVAntifouling uvAntifoulingParameters = instrument.getUVAntifoulingParameters();
		
		// Same remove, set, re-add pattern as the valve group, for both parameter and activation
		// listeners.
		uvScheduleControlWidget.removeParameterChangeListener(uvScheduleControlSelectionListener);
		uvScheduleControlWidget.removeActivationListener(uvScheduleControlSelectionListener);
		
		uvScheduleControlWidget.setIsActive(uvAntifoulingParameters.isActive());
		
		uvScheduleControlWidget.addParameterChangeListener(uvScheduleControlSelectionListener);
		uvScheduleControlWidget.addActivationListener(uvScheduleControlSelectionListener);	
	}
	
	private void createBprParameterGroup(final Composite parent) {
		// Without BPR channel configuration, parosParameterWidget stays null and
		// populateParosChannelParameters does nothing.
		if (!instrument.requiresBPRChannelConfiguraiton()) {
			return;
		}
		Group group = 
				(Group)GroupBuilder.getBuilder(parent).withText(PAROS_CHANNEL_PARAMETERS_LABEL).
				withGD(new GridData(SWT.FILL, SWT.FILL, false, true)).withGL(new GridLayout(1, false)).build();
		parosParameterWidget = new BPRParameterWidget(group,SWT.NONE);
		populateParosChannelParameters();
		
	}
	
	private void populateParosChannelParameters() {
		if (parosParameterWidget == null) {
			return;
		}
		parosParameterWidget.removeParameterChangeListener(parosParameterSelectionListener);
		String[] options  = getBPRChannelOptions();
		// Options hold 1-based channel numbers as text, so "3" selects getChannels()[2]. The list
		// must be non-empty and numeric, and that channel's sensor must be an L2BPRParosSensor for
		// the cast below.
		selectedParosChannel = instrument.getChannels()[(Integer.parseInt(options[0])-1)];
		L2ParosUserSettings setting = ((L2BPRParosSensor)selectedParosChannel.getSensor()).getSettings();
		parosParameterWidget.setChannelItems(getBPRChannelOptions());
		parosParameterWidget.setChannel(Integer.toString(selectedParosChannel.getIndex()));
		parosParameterWidget.setIntegrationValue(setting.getIntegrationTime());
		parosParameterWidget.setSettlingValue(setting.getSensorSettlingTime());
		parosParameterWidget.addParameterChangeListener(parosParameterSelectionListener);
		
	}


	/**
	 * Creates the start date and time label, which is added to this {@link GridLayout} when the instrument is gated, which then requires the user to present a custom gate to the
	 * instrument, instead of controlling the start time of the schedule.
	 * 
	 * @param parent
	 *            the parent composite for this label
	 */
	private void createStartDateTimeLabel(final Composite parent) {
		// An existing message is only re-texted, in priority order UV, twist activation,
		// thresholding, wet switch. If none applies, the old text stays.
		if (startLoggingMessageExists()) {
			
			if(instrument.isUVAntifoulingScheduledWithCurrentPowerOptions()) {
				startLoggingMessage.setText(UV_SCHEDULED_STARTLOGGING_MESSAGE);
			}
			else if(instrument.isTwistActivationEnabled()) {
				startLoggingMessage.setText(TWISTACTIVATION_STARTLOGGING_MESSAGE);
				
			}
			else if(instrument.isThresholdingEnabled()) {
				startLoggingMessage.setText(THRESHOLDING_STARTLOGGING_MESSAGE);
				
			}
			else if(instrument.isWetSwitchEnabled()) {
				startLoggingMessage.setText(WETSWITCH_STARTLOGGING_MESSAGE);				
			}
			parent.layout(true);
			return;
		}

		// The date, time and start-now widgets are disposed so the message takes their place in
		// the same composite.
		if (this.startLoggingDate != null) {
			this.startLoggingDate.dispose();
		}

		if (this.startLoggingTime != null) {
			this.startLoggingTime.dispose();
		}

		if (this.startLoggingNowButton != null) {
			this.startLoggingNowButton.dispose();
		}

		this.startLoggingMessage = new Label(parent, SWT.NONE);
		
		// Spans two of the composite's three columns.
		final GridData endLoggingMessageGD1 = new GridData(SWT.FILL, SWT.CENTER, false, true, 2, 1);
		this.startLoggingMessage.setLayoutData(endLoggingMessageGD1);
			
		startLoggingMessage.setText(instrument.getTwistActivationInformation().isEnabled() ? 
				TWISTACTIVATION_STARTLOGGING_MESSAGE : WETSWITCH_STARTLOGGING_MESSAGE);
		startLoggingMessage.setForeground(Colours.ORANGE);
		if (isWindows()) {
			startLoggingMessage.setBackground(Colours.WHITE);
		}
		// Pack, update and reflow make the scrolled form recompute its extent after widgets are
		// swapped.
		this.form.getBody().pack();
		this.form.update();
		this.form.reflow(true);
	}

	/**
	 * Creates the start date-time widgets, consisting of a date {@link DateTime}, a time {@link DateTime} and a check {@link Button}. These are used to select the time when the
	 * instrument should begin logging; the button sets the start time to now.
	 * 
	 * @param parent
	 *            the parent composite to which these widgets refer.
	 */
	private void createStartDateTimeWidgets(final Composite parent) {
		// Repeated calls are no-ops while the widgets exist, so they are never duplicated.
		if (startLoggingDateTimeWidgetsExists()) {
			return;
		}

		// The message is disposed so the label and the date/time widgets never coexist.
		if (this.startLoggingMessage != null) {
			this.startLoggingMessage.dispose();
		}

		this.startLoggingDate = new DateTime(parent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		this.startLoggingDate.setLayoutData(new GridData());
		
		this.startLoggingTime = new DateTime(parent, SWT.TIME | getStartTimeStyle() | SWT.BORDER);

		this.startLoggingDate.addSelectionListener(new DateChangeListener());
		this.startLoggingTime.addSelectionListener(new DateChangeListener());

		this.startLoggingNowButton = ButtonFactory.getCheckButton(parent, ConfigurationPage.START_NOW_LABEL, this.startLoggingNowListener);
		this.startLoggingNowButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.startLoggingNowButton.setToolTipText(ConfigurationPage.SET_START_LOGGING_TIME_TO_NOW);
		// Listeners are attached before the instrument's start time is loaded into the widgets.
		setStartDateTime(instrument.getLoggingStartTime());

		this.form.getBody().pack();
		this.form.update();
		this.form.reflow(true);
		
		if (isWindows()) {
			setBackground(scheduleGroup, Colours.WHITE);
		}
	}

	/**
	 * Creates the Start section of the Schedule, beginning with a label, then either the label describing the requirement of the instrument to be gated before it can be deployed
	 * or the start date and time widgets. 
	 * @param parent
	 *            the parent composite for these widgets
	 */
	private void createStartDetails(final Composite parent) {
		
		LabelBuilder.getBuilder(parent).withText(String.format("%s:", START_LABEL)).build(); //$NON-NLS-1$

		// Takes 3 of the schedule group's 4 columns after the Start label. Inside, its 3 columns
		// hold date, time and the start-now button, or the message across 2.
		this.startDateTimeComposite = ((CompositeBuilder) CompositeBuilder.getBuilder(parent).withGD(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1))).
				withGL(new GridLayout(3, false)).
				withMarginHeight(0).
				withMarginWidth(0).
				build();		

	
		 // A gated instrument, or scheduled UV antifouling, shows a message instead of a start
		 // time.
		 if (instrument.isGated() || instrument.isUVAntifoulingScheduledWithCurrentPowerOptions()){
			createStartDateTimeLabel(this.startDateTimeComposite);
		}else {
			createStartDateTimeWidgets(this.startDateTimeComposite);
		}	

	}
}
