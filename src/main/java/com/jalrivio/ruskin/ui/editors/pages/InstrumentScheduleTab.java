/*
 * Builds and keeps current the Schedule tab of an instrument setup page: SWT widgets that show the
 * logger's status, clock and memory use, and that edit the start and end of logging and the
 * sampling period on a ClientLoggerModel. The constructor snapshots any stored LoggerSchedule and
 * starts a thread that calls periodicUpdate once a second while setupPage.runthreads and
 * setupPage.refreshvalues allow. fillTab must then build the widgets. periodicUpdate and the
 * update* helpers queue their widget work with Display.asyncExec, so they can be called from any
 * thread. Listeners write each user edit to the instrument and ask setupPage to refresh its
 * resource estimates; dispose detaches the property listener.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.instrument.LoggerSchedule;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;
import com.jalrivio.ruskin.ui.widgets.Time;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Receives property events from the instrument once createTabContent registers it; only
 * USER_CHANGE events trigger a refresh.
 */
public class InstrumentScheduleTab implements IPropertyChangeListener {

	private static final Logger LOG = Logger.getLogger(InstrumentScheduleTab.class);

	static final String simpletimeformat = "hh:mm:ss";
	static final String simpledateformat = "dd/MMM/yyyy   HH:mm:ss";

	/**
	 * Localised texts are copied into static finals when the class loads, so a language change
	 * after that does not reach this tab.
	 */
	private static final String ENABLE_6HZ = Messages.InstrumentSchedulePage_6HZ_PROFILING;
	private static final String ENABLE_6HZ_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;

	private static final String END_OF_LOGGING = Messages.InstrumentSchedulePage_END_OF_LOGGING;

	private static final String START_OF_LOGGING = Messages.InstrumentSchedulePage_START_OF_LOGGING;

	/**
	 * Set as the tooltip on the schedule composites while thresholding is on, and compared
	 * case-insensitively before being set again.
	 */
	private static final String DISABLED_SCHEDULE_DUE_TO_THRESHOLDING = Messages.InstrumentSchedulePage_DISABLED_SCHEDULE_DUE_TO_THRESHOLDING;

	private static final String MEMORY_USAGE = Messages.InstrumentSchedulePage_MEMORY_IN_USE;
	
	private static final String SET_MAXIMUM_SAMPLING_SPEED = Messages.InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;

	private static final String SAMPLING_PERIOD = Messages.InstrumentSchedulePage_SAMPLING_PERIOD_LABEL;

	private static final String SET_MAXIMUM_LOGGING_DURATION = Messages.InstrumentSchedulePage_MAXIMISE_LOGGING_DURATION_TOOL_TIP;

	private static final String SET_START_LOGGING_TIME_TO_NOW = Messages.InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP;
	private static final String IMMEDIATELY = Messages.InstrumentSchedulePage_START_IMMEDIATELY_CHECK_BOX;

	private static final String RETRIEVE_DEPLOYMENT_SCHEDULE = Messages.InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE;
	private static final String RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP = Messages.InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP;
	/**
	 * Replaces the retrieve button text when the stored schedule profiles but the instrument has
	 * no 6 Hz profiling, because then the stored sampling period is not applied.
	 */
	private static final String RETRIEVE_DEPLOYMENT_TIMES = Messages.InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_TIMES;

	private static final String SET_LOGGER_TIME_TO_HOST_TIME = Messages.InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP;
	private static final String SYNCH_TO_PC = Messages.InstrumentSchedulePage_SYNC_CLOCK_BUTTON;

	private static final String LOGGER_STATUS = Messages.InstrumentSchedulePage_LOGGER_STATUS_LABEL;

	private static final String LOGGER_CLOCK_LABEL = Messages.InstrumentSchedulePage_LOGGER_CLOCK_LABEL;

	private static final String TIDE_SAMPLING_PERIOD_MSG = Messages.InstrumentSchedulePage_TIDE_SAMPLING_PERIOD_MSG;
	
	/**
	 * Used by fillTab to create the tab's composite and tab item.
	 */
	TabFolder folder;

	/**
	 * Style bits for every composite this tab creates; the constructor sets 0, the value of
	 * SWT.NONE.
	 */
	Integer style;

	/*
	 * The instrument
	 */
	ClientLoggerModel instrument;
	/**
	 * Supplies the instrument state, the form toolkit, the runthreads and refreshvalues flags, and
	 * the resource-estimate and revert/enable button updates.
	 */
	InstrumentSetupPage setupPage;

	/**
	 * Started in the constructor; it stops on its own once setupPage.runthreads is false or the
	 * default display is disposed.
	 */
	private final MainUpdateThread mainUpdateThread;

	Label loggerTimeLabel;
	Label loggerTime;

	Button loggerTimeNowButton;

	Label startLoggingLabel;
	/**
	 * A start moment is split across a date widget and a time widget and rebuilt from both with
	 * Time.getSwtDateTime.
	 */
	DateTime startLoggingDate;
	DateTime startLoggingTime;

	Button startLoggingNowButton;

	Label endLoggingLabel;
	DateTime endLoggingDate;
	DateTime endLoggingTime;
	Button endLoggingMaxButton;
	protected Button batteryEndLogButton;

	private Button profilingEnableButton;

	Button scheduleRetrieveButton;

	Label samplingPeriodLabel;
	/**
	 * Created only when the instrument has no waves; in the waves layout it and the sampling
	 * buttons stay null, so code that touches them checks hasWaves first.
	 */
	CDateTime samplingPeriodControl;
	Button samplingMinButton;
	protected Button batterySamplingButton;

	Label memoryUsageLabel;
	Label batteryUsageLabel;

	Label loggerStatusLabel;
	Label loggerStatus;

	/**
	 * Its tooltip is set or cleared with dateTimeComp's to explain why the schedule widgets are
	 * locked during thresholding.
	 */
	private Composite endTimeComp;

	private Composite dateTimeComp;

	private Composite mainComposite;
	
	/**
	 * Placed in the parent below mainComposite when the instrument has waves, otherwise in the
	 * second cell of mainComposite's sampling row.
	 */
	private Composite samplingPeriodComposite;

	/**
	 * True while logging should start at once; each periodicUpdate cycle then moves the start time
	 * to the instrument clock and keeps the start widgets locked.
	 */
	private Boolean startTimeNow;

	/**
	 * Start, end, sample period and profiling flag from the stored schedule, read once in the
	 * constructor and written back by RetrieveScheduleListener.
	 */
	long start;
	long end;
	long samplePeriod;
	boolean isProfiling;
	
	/**
	 * Captured once when the widgets are built, which decides the layout; periodicUpdate asks the
	 * instrument again each cycle.
	 */
	boolean hasWaves;

	/**
	 * True when the tab is built in one of four states (logging, not yet logging, erasing memory,
	 * profiling), which start out locked.
	 */
	boolean createPageWhileLogging;

	/**
	 * Checking the box sets the thresholding hysteresis to 6 samples before enabling 6 Hz
	 * profiling; unchecking sets it to 1 sample and disables it. A failed write is logged and the
	 * check box keeps its new state.
	 */
	class ProfilingListener extends SelectionAdapter {

		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				if (profilingEnableButton.getSelection()) {
					LOG.info("Profiling enabled");
					instrument.setThresholdingHysteresisDurationInSamples(6L);
					instrument.set6HzProfilingEnabled(true);
				} else {
					LOG.info("Profiling disabled");
					instrument.setThresholdingHysteresisDurationInSamples(1L);
					instrument.set6HzProfilingEnabled(false);
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}

	}

	/**
	 * 
	 * @return Colour of the status text background based on the state.
	 */
	public static Color stateColor(RBRInstrumentState state) {

		Color color;

		// Yellow marks not enabled, the stopped and suspended states and erasing; cyan marks not
		// yet logging; green logging; white profiling; red memory full, configuration error,
		// memory error and any other value. States are compared with ==, so null also yields red.
		if (state == RBRInstrumentState.STATE_NOT_ENABLED) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
		} else if (state == RBRInstrumentState.STATE_NOT_YET_LOGGING) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_CYAN);
		} else if (state == RBRInstrumentState.STATE_LOGGING) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
		} else if (state == RBRInstrumentState.STATE_LOGGING_STOPPED_AFTER_END_TIME) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
		} else if (state == RBRInstrumentState.STATE_LOGGING_STOPPED_STOP_COMMAND) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
		} else if (state == RBRInstrumentState.STATE_LOGGING_STOPPED) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
		} else if (state == RBRInstrumentState.STATE_LOGGING_STOPPED_MEMORY_FULL) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_RED);
		} else if (state == RBRInstrumentState.STATE_LOGGING_STOPPED_CONFIG_ERROR) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_RED);
		} else if (state == RBRInstrumentState.STATE_LOGGING_SUSPENDED) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
		} else if (state == RBRInstrumentState.STATE_LOGGING_PROFILE) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		} else if (state == RBRInstrumentState.STATE_ERASING_MEMORY) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
		} else if (state == RBRInstrumentState.STATE_MEMORY_ERROR) {
			color = Display.getDefault().getSystemColor(SWT.COLOR_RED);
		} else {
			color = Display.getDefault().getSystemColor(SWT.COLOR_RED);
		}

		return color;

	}

	int batteryVoltageWait = 0;

	/**
	 * Copies the stored schedule's values, starts the update thread and leaves every widget
	 * unbuilt until fillTab runs.
	 */
	public InstrumentScheduleTab(InstrumentSetupPage setupPage, ClientLoggerModel instrument, TabFolder folder) {

		LoggerSchedule schedule = LoggerSchedule.getInstance();

		// Without a stored schedule the defaults are the minimum and maximum logger times, a 1000
		// sample period and no profiling.
		start = (schedule != null) ? schedule.getStartTime() : TimeUtils.getMinimumLoggerTime();
		end = (schedule != null) ? schedule.getEndTime() : TimeUtils.getMaximumLoggerTime();
		samplePeriod = (schedule != null) ? schedule.getSamplePeriod() : 1000;
		isProfiling = (schedule != null) ? schedule.isProfiling() : false;

		this.folder = folder;

		this.style = 0;

		this.instrument = instrument;

		this.setupPage = setupPage;

		// Background thread that calls periodicUpdate to update logger states.
		mainUpdateThread = new MainUpdateThread();
		// The thread runs before any widget exists; each periodicUpdate runnable returns early
		// while mainComposite is still null.
		mainUpdateThread.start();

		startTimeNow = false;

	}

	public void createTabContent(Composite parent) {

		// An RBRInstrumentException or IllegalArgumentException anywhere below is logged and the
		// rest of the build is skipped, so widgets created later in this method stay null.
		try {
			
			hasWaves = instrument.hasWaves(); 

			RBRInstrumentState state = setupPage.getInstrumentState();
			// The tab is built locked when the instrument is logging, about to log, erasing memory
			// or profiling.
			if (state == RBRInstrumentState.STATE_LOGGING || state == RBRInstrumentState.STATE_NOT_YET_LOGGING || state == RBRInstrumentState.STATE_ERASING_MEMORY
					|| state == RBRInstrumentState.STATE_LOGGING_PROFILE) {
				createPageWhileLogging = true;
			} else {
				createPageWhileLogging = false;
			}

			// Three columns: a label, its control, and a button or empty cell on each row.
			mainComposite = new Composite(parent, style);
			GridLayout threeColGridLayout = new GridLayout();
			threeColGridLayout.numColumns = 3;
			threeColGridLayout.makeColumnsEqualWidth = false;
			threeColGridLayout.verticalSpacing = 0;
			threeColGridLayout.marginHeight = 0;
			mainComposite.setLayout(threeColGridLayout);
			GridData topThreeGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
			mainComposite.setLayoutData(topThreeGridData);
			// A null background makes the composite use its default colour.
			mainComposite.setBackground(null);

			loggerStatusLabel = new Label(mainComposite, SWT.NONE);
			loggerStatusLabel.setText(LOGGER_STATUS);
			loggerStatusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			loggerStatus = new Label(mainComposite, SWT.BORDER);

			GridData loggerStatusGridData = new GridData();
			// Gives the status field a width hint of 190 when the OS name contains "win", 220
			// otherwise.
			if (Platform.getOS().contains("win")) {
				loggerStatusGridData.widthHint = 190;
			} else {
				loggerStatusGridData.widthHint = 220;
			}

			loggerStatus.setLayoutData(loggerStatusGridData);
			loggerStatus.setText(state.getMessage());
			loggerStatus.setBackground(stateColor(state));

			// Empty third cell of the status row.
			new Label(mainComposite, SWT.NONE);

			// Label for the time on the logger battery backed clock
			loggerTimeLabel = new Label(mainComposite, SWT.NONE);
			loggerTimeLabel.setText(LOGGER_CLOCK_LABEL);
			loggerTimeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// Control for the time on the logger battery backed clock
			loggerTime = new Label(mainComposite, SWT.NONE);
			loggerTime.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Reads the instrument clock; a failure here jumps to the outer catch and stops the
			// build.
			loggerTime.setText(getInstrumentTimeString());

			// Button for synchronising logger battery backed clock to host PC
			loggerTimeNowButton = new Button(mainComposite, SWT.NONE);
			loggerTimeNowButton.setText(SYNCH_TO_PC);
			loggerTimeNowButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			loggerTimeNowButton.setToolTipText(SET_LOGGER_TIME_TO_HOST_TIME);
			loggerTimeNowButton.addSelectionListener(new SynchroniseLoggerTimeListener());

			// Clock synchronisation is offered only when the tab is built in an editable state.
			if (!createPageWhileLogging) {
				WidgetUtilities.activate(loggerTimeNowButton);
			} else {
				WidgetUtilities.deactivate(loggerTimeNowButton);
			}

			memoryUsageLabel = new Label(mainComposite, SWT.NONE);
			memoryUsageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
			// Percentage in float: 1,200 bytes used of 8,000 gives 15.00 %. Locale.ENGLISH fixes
			// the decimal point whatever the user's locale.
			Integer memoryUsed = instrument.getMemoryUsed();
			Float fraction = (((float) memoryUsed) / ((float) instrument.getMemoryCapacity()) * 100f);
			memoryUsageLabel.setText(String.format(Locale.ENGLISH, MEMORY_USAGE + ": %4d bytes, %6.2f %%", memoryUsed, fraction));

			// One-column row spanning all three columns that holds the toolkit separator; its
			// marginHeight of 10 spaces it from the rows around it.
			Composite horizontalLineComp = new Composite(mainComposite, style);
			GridLayout horizontalLineCompGL = new GridLayout();
			horizontalLineCompGL.numColumns = 1;
			horizontalLineCompGL.makeColumnsEqualWidth = false;
			horizontalLineCompGL.verticalSpacing = 0;
			horizontalLineCompGL.marginHeight = 10;
			horizontalLineComp.setLayout(horizontalLineCompGL);

			GridData horizontalLineCompGD = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
			horizontalLineComp.setLayoutData(horizontalLineCompGD);

			Label seperator = setupPage.getFormToolkit().createSeparator(horizontalLineComp, SWT.HORIZONTAL);
			GridData seperatorGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
			seperator.setLayoutData(seperatorGD);

			// Control for displaying and setting the logging period start time
			startLoggingLabel = new Label(mainComposite, SWT.NONE);
			startLoggingLabel.setText(START_OF_LOGGING);
			startLoggingLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			startLoggingLabel.setBackground(null);

			// Two columns, so the start date and start time widgets sit side by side in the middle
			// cell.
			dateTimeComp = new Composite(mainComposite, style);
			dateTimeComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			GridLayout dateTimeCompGL = new GridLayout(2, false);
			dateTimeCompGL.marginHeight = 0;
			dateTimeComp.setLayout(dateTimeCompGL);

			startLoggingDate = new DateTime(dateTimeComp, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
			startLoggingDate.setLayoutData(new GridData());

			startLoggingTime = new DateTime(dateTimeComp, SWT.TIME | SWT.BORDER);

			if (!createPageWhileLogging) {
				WidgetUtilities.activate(startLoggingDate);
				WidgetUtilities.activate(startLoggingTime);
			} else {
				WidgetUtilities.deactivate(startLoggingDate);
				WidgetUtilities.deactivate(startLoggingTime);
			}

			// Control for setting the logging start time to now
			startLoggingNowButton = new Button(mainComposite, SWT.CHECK);
			startLoggingNowButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			startLoggingNowButton.setText(IMMEDIATELY);
			startLoggingNowButton.setToolTipText(SET_START_LOGGING_TIME_TO_NOW);

			startLoggingNowButton.addSelectionListener(new StartLoggingNowListener());
			startLoggingNowButton.setEnabled(!createPageWhileLogging);

			// Control for displaying and setting the logging period end time
			endLoggingLabel = new Label(mainComposite, SWT.NONE);
			endLoggingLabel.setText(END_OF_LOGGING);
			endLoggingLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// Holds the end date and end time widgets side by side, like dateTimeComp.
			endTimeComp = new Composite(mainComposite, style);
			endTimeComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			GridLayout endTimeCompGL = new GridLayout(2, false);

			endTimeCompGL.verticalSpacing = 0;
			endTimeCompGL.marginHeight = 0;
			endTimeComp.setLayout(endTimeCompGL);

			endLoggingDate = new DateTime(endTimeComp, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);

			endLoggingTime = new DateTime(endTimeComp, SWT.TIME | SWT.BORDER);

			// On the UI thread the queued reads run only after this method returns, so
			// samplingPeriodControl, created below, exists by the time its value is set.
			updateScheduleUI();

			if (!createPageWhileLogging) {
				WidgetUtilities.activate(endLoggingDate);
				WidgetUtilities.activate(endLoggingTime);
			} else {
				WidgetUtilities.deactivate(endLoggingDate);
				WidgetUtilities.deactivate(endLoggingTime);
			}

			// Composite holding the battery and memory based end time buttons.
			Composite endComp = new Composite(mainComposite, style);

			endComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			GridLayout gl2 = new GridLayout(2, true);
			gl2.marginHeight = 0;

			endComp.setLayout(gl2);

			// Control for setting the end of the logging time so that logging
			// duration makes the most of the battery.
			batteryEndLogButton = new Button(endComp, SWT.NONE);
			batteryEndLogButton.setImage(Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png"));
			batteryEndLogButton.setToolTipText(SET_MAXIMUM_LOGGING_DURATION + " " + Messages.L2ScheduleTab_BATTERY_CAPACITY);
			batteryEndLogButton.setEnabled(!createPageWhileLogging);
			batteryEndLogButton.addSelectionListener(new BatteryEndLogButtonListener());

			// Control for setting the end logging time so that logging duration
			// maximizes use of available memory.
			endLoggingMaxButton = new Button(endComp, SWT.NONE);
			endLoggingMaxButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			endLoggingMaxButton.setImage(Activator.getDefault().getImageRegistry().get("icons/buttons/hardware_chip_16.png"));
			endLoggingMaxButton.setToolTipText(SET_MAXIMUM_LOGGING_DURATION);
			endLoggingMaxButton.addSelectionListener(new MaximiseScheduleLengthListener());
			endLoggingMaxButton.setEnabled(!createPageWhileLogging);
			
			// With waves, the sampling area becomes a single label in its own composite under
			// mainComposite, and no sampling-period control, 6 Hz box or sampling buttons are
			// made.
			if(hasWaves) {
				samplingPeriodComposite = new Composite(parent, style);
				GridLayout oneColGridLayout = new GridLayout();
				oneColGridLayout.numColumns = 1;
				oneColGridLayout.verticalSpacing = 0;
				oneColGridLayout.marginHeight = 0;
				samplingPeriodComposite.setLayout(oneColGridLayout);
				GridData resourceGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
				samplingPeriodComposite.setLayoutData(resourceGridData);

				samplingPeriodLabel = new Label(samplingPeriodComposite, SWT.NONE);
				samplingPeriodLabel.setText(TIDE_SAMPLING_PERIOD_MSG);
				
				GridData samplingStatusGridData = new GridData();
				samplingPeriodLabel.setLayoutData(samplingStatusGridData);
				
			} else {

				// Without waves the sampling row fills all three columns: label, the period
				// control with the 6 Hz box, and the two sampling buttons.
				samplingPeriodLabel = new Label(mainComposite, SWT.NONE);
				samplingPeriodLabel.setText(SAMPLING_PERIOD);
				samplingPeriodLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

				samplingPeriodComposite = new Composite(mainComposite, style);

				GridData resourceGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
				samplingPeriodComposite.setLayoutData(resourceGridData);
				GridLayout twoColGridLayout = new GridLayout();
				twoColGridLayout.numColumns = 2;
				twoColGridLayout.makeColumnsEqualWidth = false;
				twoColGridLayout.verticalSpacing = 0;
				twoColGridLayout.marginHeight = 0;
				samplingPeriodComposite.setLayout(twoColGridLayout);

				samplingPeriodControl = new CDateTime(samplingPeriodComposite, 67108865);
				GridData samplingStatusGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);

				samplingPeriodControl.setLayoutData(samplingStatusGridData);

				profilingEnableButton = new Button(samplingPeriodComposite, SWT.CHECK);
				profilingEnableButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
				profilingEnableButton.setText(ENABLE_6HZ);
				profilingEnableButton.setToolTipText(ENABLE_6HZ_TOOL_TIP);
				profilingEnableButton.addSelectionListener(new ProfilingListener());

				// The 6 Hz box is active only if the instrument supports 6 Hz profiling and the
				// tab is editable.
				if (!createPageWhileLogging) {
					WidgetUtilities.activate(samplingPeriodControl);
					if (instrument.has6HzProfiling()) {
						WidgetUtilities.activate(profilingEnableButton);
					} else {
						WidgetUtilities.deactivate(profilingEnableButton);
					}
				} else {
					WidgetUtilities.deactivate(samplingPeriodControl);
					WidgetUtilities.deactivate(profilingEnableButton);
				}

				// Edits of the period are written to the instrument through DateChangeListener.
				samplingPeriodControl.addSelectionListener(new DateChangeListener(samplingPeriodControl));

				// Composite to hold controls for battery maximized and memory
				// maximized sampling periods.
				Composite samplingComp = new Composite(mainComposite, style);
				samplingComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

				GridLayout gl3 = new GridLayout(2, true);
				gl3.marginHeight = 0;

				samplingComp.setLayout(gl3);

				// Set the sampling period as short as the battery allows.
				batterySamplingButton = new Button(samplingComp, SWT.NONE);
				batterySamplingButton.setImage(Activator.getDefault().getImageRegistry().get("icons/buttons/duracell.png"));
				batterySamplingButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_BATTERY_CAPACITY);
				batterySamplingButton.setEnabled(!createPageWhileLogging);
				batterySamplingButton.addSelectionListener(new BatterySamplingButtonListener());

				// Set the sampling period so that the logger's memory is used
				// as fully as possible without apparently going over capacity.
				samplingMinButton = new Button(samplingComp, SWT.NONE);
				samplingMinButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
				samplingMinButton.setImage(Activator.getDefault().getImageRegistry().get("icons/buttons/hardware_chip_16.png"));
				samplingMinButton.setToolTipText(SET_MAXIMUM_SAMPLING_SPEED + " " + Messages.L2ScheduleTab_MEMORY_CAPACITY);
				samplingMinButton.addSelectionListener(new MinimiseSamplingPeriodListener());
				samplingMinButton.setEnabled(!createPageWhileLogging);
			}			
			
			// Empty cell to keep the grid aligned.
			new Label(mainComposite, SWT.NONE);

			// Placed in the middle column after the empty cell above.
			scheduleRetrieveButton = new Button(mainComposite, SWT.NONE);

			scheduleRetrieveButton.setLayoutData(new GridData());
			scheduleRetrieveButton.setText(RETRIEVE_DEPLOYMENT_SCHEDULE);
			scheduleRetrieveButton.setToolTipText(RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP);

			// Enabled only when a stored schedule exists. Its text changes when the schedule
			// profiles but the instrument lacks 6 Hz profiling, since only the times are then
			// applied.
			try {
				if (LoggerSchedule.getInstance() != null) {
					scheduleRetrieveButton.setEnabled(true);
					if (!instrument.has6HzProfiling()) {
						if (isProfiling) {
							scheduleRetrieveButton.setText(RETRIEVE_DEPLOYMENT_TIMES);
						}
					}
				} else {
					scheduleRetrieveButton.setEnabled(false);
				}
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}

			scheduleRetrieveButton.addSelectionListener(new RetrieveScheduleListener());

			// Each date and time widget gets its own listener, which uses the widget it was given
			// to tell start edits from end edits.
			startLoggingDate.addSelectionListener(new DateChangeListener(startLoggingDate));
			startLoggingTime.addSelectionListener(new DateChangeListener(startLoggingTime));
			endLoggingDate.addSelectionListener(new DateChangeListener(endLoggingDate));
			endLoggingTime.addSelectionListener(new DateChangeListener(endLoggingTime));

			// From here on propertyChange receives the instrument's events; dispose removes the
			// listener.
			instrument.addPropertyChangeListener(this);
		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getMessage());
		} catch (IllegalArgumentException e) {
			LOG.error(e.getMessage());
		}

	}

	/**
	 * Removes only the property listener; the update thread keeps running until
	 * setupPage.runthreads is false or the display is disposed.
	 */
	public final void dispose() {
		instrument.removePropertyChangeListener(this);
	}

	/**
	 * Builds the content into the composite from RBRComposite.get before attaching that composite
	 * to a tab item titled "Schedule".
	 */
	public void fillTab() {
		// Fill the tab with this page's content.
		Composite tabComp = RBRComposite.get(folder);
		createTabContent(tabComp);
		RBRTabItem.get(folder, "Schedule", tabComp);
	}

	/**
	 * Reads the instrument clock afresh on each call; any instrument exception goes to the caller.
	 */
	private String getInstrumentTimeString() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// Formats the logger clock reading. The pattern uses lowercase yyyy, the calendar year,
		// as passed on to TimeUtils.
		return TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss", instrument.getTime(), false);
	}

	/**
	 * Refreshes the tab's widgets from the instrument on the UI thread.
	 */
	void periodicUpdate() {
		
		// asyncExec only queues the runnable, so this suppression covers the posting; the queued
		// work sets its own suppression around the writes it makes.
		instrument.suppressNotifications(true);

		// Runs on the UI thread and returns early when the widgets are not yet built or already
		// disposed.
		Display.getDefault().asyncExec(() -> {

			if (mainComposite == null || mainComposite.isDisposed()) {
				return;
			}
			// Nothing is refreshed while the setup page is inactive.
			if (setupPage.isActive()) {
				try {

					// Queues a separate runnable that refreshes the clock label.
					updateInstrumentTime();

					RBRInstrumentState state = setupPage.getInstrumentState();

					loggerStatus.setText(state.getMessage());
					loggerStatus.setBackground(stateColor(state));

					Integer memoryUsed = instrument.getMemoryUsed();
					Float fraction = (((float) memoryUsed) / ((float) instrument.getMemoryCapacity()) * 100f);
					memoryUsageLabel.setText(String.format(Locale.ENGLISH, MEMORY_USAGE + ": %4d bytes, %6.2f %%", memoryUsed, fraction));

					// Editable states: anything other than logging, not yet logging, erasing
					// memory or profiling.
					if (!(state == RBRInstrumentState.STATE_LOGGING || state == RBRInstrumentState.STATE_NOT_YET_LOGGING || state == RBRInstrumentState.STATE_ERASING_MEMORY
							|| state == RBRInstrumentState.STATE_LOGGING_PROFILE)) {

						// With start-now set, the start follows the instrument clock each second;
						// under thresholding the end is kept one year after that start and both
						// end buttons stay disabled.
						if (startTimeNow) {

							instrument.suppressNotifications(true);
							instrument.setLoggingStartTime(instrument.getTime());
							updateLoggingStartDateTime();

							if (instrument.isThresholdingEnabled()) {
								instrument.setLoggingEndTime( TimeUtils.adjustTimeByYears(instrument.getLoggingStartTime(), 1));
								updateLoggingEndDateTime();
								endLoggingMaxButton.setEnabled(false);
								batteryEndLogButton.setEnabled(false);
							}

							instrument.suppressNotifications(false);

						}

						// Estimates are refreshed each cycle in editable states, whether or not
						// anything changed.
						setupPage.updateResourceEstimates();

						if (!startTimeNow) {
							WidgetUtilities.activate(startLoggingDate);
							WidgetUtilities.activate(startLoggingTime);
						} else {
							WidgetUtilities.deactivate(startLoggingDate);
							WidgetUtilities.deactivate(startLoggingTime);
						}

						WidgetUtilities.activate(loggerTimeNowButton);
						
						// With waves only the label exists in the sampling area, so nothing else
						// there is toggled.
						if(instrument.hasWaves()) {
							WidgetUtilities.activate(samplingPeriodLabel);
						} else {					
							// While 6 Hz profiling is on, the sampling-period control and both
							// sampling buttons are locked.
							if (instrument.is6HzProfilingEnabled()) {
								WidgetUtilities.deactivate(samplingPeriodControl);
								WidgetUtilities.deactivate(samplingPeriodLabel);
								WidgetUtilities.deactivate(samplingMinButton);
								WidgetUtilities.deactivate(batterySamplingButton);
							} else {
								WidgetUtilities.activate(samplingPeriodControl);
								WidgetUtilities.activate(samplingPeriodLabel);
								WidgetUtilities.activate(samplingMinButton);
								WidgetUtilities.activate(batterySamplingButton);
							}
							// The 6 Hz box is enabled, and made to match the instrument, only when
							// profiling is supported and averaging is not both available and
							// enabled; with averaging on, the box is disabled.
							if (instrument.has6HzProfiling() && !(instrument.hasAveraging() && instrument.isAveragingEnabled())) {
								profilingEnableButton.setSelection(instrument.is6HzProfilingEnabled());
								profilingEnableButton.setEnabled(true);
							} else {
								profilingEnableButton.setEnabled(false);
							}
						}

						// Retrieval is offered only while a stored schedule exists.
						if (LoggerSchedule.getInstance() != null) {
							WidgetUtilities.activate(scheduleRetrieveButton);
						} else {
							WidgetUtilities.deactivate(scheduleRetrieveButton);
						}

						// Disable the logger schedule display while thresholding is enabled.
						if (instrument.isThresholdingEnabled()) {
							WidgetUtilities.deactivate(startLoggingNowButton);

							WidgetUtilities.deactivate(endLoggingDate);
							WidgetUtilities.deactivate(endLoggingTime);
							WidgetUtilities.deactivate(endLoggingMaxButton);
							WidgetUtilities.deactivate(batteryEndLogButton);

							// Each tooltip is set only when it differs from the thresholding text,
							// so an unchanged tooltip is not rewritten every second.
							if (dateTimeComp.getToolTipText() == null || !dateTimeComp.getToolTipText().equalsIgnoreCase(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING)) {
								dateTimeComp.setToolTipText(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING);
							}

							if (endTimeComp.getToolTipText() == null || !endTimeComp.getToolTipText().equalsIgnoreCase(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING)) {
								endTimeComp.setToolTipText(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING);
							}

							if (mainComposite.getToolTipText() == null || !mainComposite.getToolTipText().equalsIgnoreCase(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING)) {
								mainComposite.setToolTipText(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING);
							}
							
							if (samplingPeriodComposite.getToolTipText() == null || !samplingPeriodComposite.getToolTipText().equalsIgnoreCase(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING)) {
								samplingPeriodComposite.setToolTipText(DISABLED_SCHEDULE_DUE_TO_THRESHOLDING);
							}

							// On the first cycle with thresholding on, start-now is forced: the
							// start becomes the host PC time and the end one year later. This
							// start is the host time, while the branch above uses the instrument
							// clock.
							if (!startTimeNow) {
								startTimeNow = true;
								startLoggingNowButton.setSelection(true);

								instrument.suppressNotifications(true);
								long start = System.currentTimeMillis();
								instrument.setLoggingStartTime(start);
								updateLoggingStartDateTime();
								instrument.setLoggingEndTime( TimeUtils.adjustTimeByYears(start, 1));
								updateLoggingEndDateTime();
								instrument.suppressNotifications(false);

								endLoggingMaxButton.setEnabled(false);
								batteryEndLogButton.setEnabled(false);
							}
						} else {
							WidgetUtilities.activate(startLoggingNowButton);

							WidgetUtilities.activate(endLoggingDate);
							WidgetUtilities.activate(endLoggingTime);
							WidgetUtilities.activate(endLoggingMaxButton);

							WidgetUtilities.activate(batteryEndLogButton);
							dateTimeComp.setToolTipText("");
							endTimeComp.setToolTipText("");
							mainComposite.setToolTipText("");
							samplingPeriodComposite.setToolTipText("");
						}
					} else {
						WidgetUtilities.deactivate(startLoggingDate);
						WidgetUtilities.deactivate(startLoggingTime);

						WidgetUtilities.deactivate(endLoggingDate);
						WidgetUtilities.deactivate(endLoggingTime);

						WidgetUtilities.deactivate(profilingEnableButton);
						WidgetUtilities.deactivate(loggerTimeNowButton);

						WidgetUtilities.deactivate(startLoggingNowButton);

						WidgetUtilities.deactivate(endLoggingMaxButton);

						WidgetUtilities.deactivate(batteryEndLogButton);
						WidgetUtilities.deactivate(scheduleRetrieveButton);

						// The sampling controls exist only without waves, so they are deactivated
						// only then.
						if(!instrument.hasWaves()) {
							WidgetUtilities.deactivate(samplingPeriodControl);
							WidgetUtilities.deactivate(samplingMinButton);
							WidgetUtilities.deactivate(batterySamplingButton);
						}
					}
				} catch (RBRInstrumentException e) {
					LOG.error(e.getMessage());
				}
			}
		});
		instrument.suppressNotifications(false);
	}

	/**
	 * Reacts only to USER_CHANGE events while setupPage.refreshvalues is set; both calls queue
	 * their UI work, so the event may arrive on any thread.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		LOG.debug("type of prop change: " + event.getProperty());
		if (InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty()) && setupPage.refreshvalues) {
			// Refresh immediately after a user change.
			periodicUpdate();
			updateScheduleUI();
		}
	}
	
	/**
	 * Clears start-now and reloads the widgets from the instrument; the start widgets are unlocked
	 * again by the next periodicUpdate cycle.
	 */
	public void revert()
	{
		this.startTimeNow = false;
		this.startLoggingNowButton.setSelection(false);
		this.updateScheduleUI();
	}

	/**
	 * Callers reach this only after mainComposite exists: periodicUpdate checks it first, and the
	 * sync button is created with the widgets.
	 */
	void updateInstrumentTime() {
		Display.getDefault().asyncExec(() -> {
			if (!mainComposite.isDisposed()) {
				try {				
					loggerTime.setText(getInstrumentTimeString());
				} catch (RBRInstrumentException e) {
					LOG.error("Failed to get schedule from instrument: " + e.getMessage());
				}
			}

		});
	}

	/**
	 * Reads the instrument's end time and shows it in the end date and end time widgets.
	 */
	void updateLoggingEndDateTime() {
		Display.getDefault().asyncExec(() -> {
			if (mainComposite != null && !mainComposite.isDisposed()) {

				try {
					long loggingEnding = instrument.getLoggingEndTime();
					Time.setSwtDate(endLoggingDate, loggingEnding);

					Time.setSwtTime(endLoggingTime, loggingEnding);
				} catch (RBRInstrumentException e) {
					LOG.error("Failed to get schedule from instrument: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Callers run this only when there are no waves, because otherwise samplingPeriodControl is
	 * null.
	 */
	void updateLoggingSamplingPeriod() {
		Display.getDefault().asyncExec(() -> {

			if (mainComposite != null && !mainComposite.isDisposed()) {
				try {
					long loggingSamplingPeriod = instrument.getLoggingSamplingPeriod();
					samplingPeriodControl.setSelection(loggingSamplingPeriod);
				} catch (RBRInstrumentException e) {
					LOG.error("Failed to get schedule from instrument: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Reads the instrument's start time and shows it in the start date and start time widgets.
	 */
	void updateLoggingStartDateTime() {
		Display.getDefault().asyncExec(() -> {

			if (mainComposite != null && !mainComposite.isDisposed()) {
				try {
					long loggingStarting = instrument.getLoggingStartTime();
					Time.setSwtDate(startLoggingDate, loggingStarting);
					Time.setSwtTime(startLoggingTime, loggingStarting);
				} catch (RBRInstrumentException e) {
					LOG.error("Failed to get schedule from instrument: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Updates the schedule widgets from the instrument.
	 */
	protected void updateScheduleUI() {
		instrument.suppressNotifications(true);
		updateLoggingStartDateTime();
		updateLoggingEndDateTime();
		
		try {
			if (!instrument.hasWaves()) {
				updateLoggingSamplingPeriod();			}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}

		instrument.suppressNotifications(false);
		
	}

	/*
	 * ----- LISTENERS
	 */

	/**
	 * Applies the stored deployment schedule to the widgets and the instrument.
	 */
	private class RetrieveScheduleListener extends SelectionAdapter {

		/**
		 * Applies the constructor's stored start and end to the widgets and then to the
		 * instrument. Profiling is set only on instruments that support it, and enabling it turns
		 * averaging off.
		 */
		public void widgetSelected(SelectionEvent ev) {
			LOG.info("We pressed the button for retrieving schedules");

			Time.setSwtDate(startLoggingDate, start);
			Time.setSwtTime(startLoggingTime, start);

			Time.setSwtDate(endLoggingDate, end);
			Time.setSwtTime(endLoggingTime, end);
			try {
				instrument.setLoggingStartTime(start);
				instrument.setLoggingEndTime(end);

				if (instrument.has6HzProfiling()) {
					instrument.set6HzProfilingEnabled(isProfiling);

					if (isProfiling) {
						instrument.setAveragingEnabled(false);
					}
				}

				if (instrument.has6HzProfiling() || !isProfiling) {
					// Only set the sample period if the logger supports the
					// schedule's profiling mode.
					if (!instrument.hasWaves()) {
						// The control exists only without waves; the instrument gets the period
						// either way.
						samplingPeriodControl.setSelection(samplePeriod);
					}
					instrument.setLoggingSamplingPeriod(samplePeriod);

				}
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}

			// Runs even when a write failed, so the estimates and the revert button reflect
			// whatever the instrument holds.
			setupPage.updateResourceEstimates();
			setupPage.enableRevertButton(true);
		}
	}

	/**
	 * Called when the start logging now box is checked
	 */
	class StartLoggingNowListener extends SelectionAdapter {

		/**
		 * Checked: locks the start widgets, sets startTimeNow, moves the start to the instrument
		 * clock and refreshes the enable button. Unchecked: unlocks the widgets but leaves the
		 * start time as it is.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			setupPage.enableRevertButton(true);
			try {

				if (startLoggingNowButton.getSelection()) {

					WidgetUtilities.deactivate(startLoggingDate);
					WidgetUtilities.deactivate(startLoggingTime);

					startTimeNow = true;

					instrument.setLoggingStartTime(instrument.getTime());
					updateLoggingStartDateTime();

					setupPage.updateEnableButton();

				} else {
					startTimeNow = false;
					WidgetUtilities.activate(startLoggingDate);
					WidgetUtilities.activate(startLoggingTime);
				}
			} catch (RBRInstrumentException e1) {
			}
		}
	}

	/**
	 * Sets the logger clock to the host PC time.
	 */
	class SynchroniseLoggerTimeListener extends SelectionAdapter {

		/**
		 * Writes the host PC time in milliseconds to the instrument clock, then queues a clock
		 * refresh and updates the estimates.
		 */
		public void widgetSelected(SelectionEvent ev) {

			try {
				// Only synchronise while the schedule can still be edited or
				// thresholding is enabled.
				if ((startLoggingNowButton.getEnabled() || instrument.isThresholdingEnabled()) && instrument != null) {
					try {
						instrument.setTime(System.currentTimeMillis());
						updateInstrumentTime();
						setupPage.updateResourceEstimates();
					} catch (RBRInstrumentException e1) {
						// A failed clock write is logged with its severity; the outer catch
						// handles only a failing thresholding query.
						LOG.warn(e1.getSeverity() + ":" + e1.getMessage());
					}
				}
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
		}
	};

	/**
	 * Sets the end time that makes the most of the battery.
	 */
	protected class BatteryEndLogButtonListener extends SelectionAdapter {
		/**
		 * The end widgets and estimates are refreshed even when the write fails, showing the end
		 * the instrument still holds.
		 */
		public void widgetSelected(SelectionEvent ev) {
			try {
				instrument.setLoggingEndTime(instrument.maximizeLoggingEndTimeForBatteryUsage());
			} catch (RBRInstrumentException e) {
				LOG.warn(e.getSeverity() + ":" + e.getMessage());
			}

			updateLoggingEndDateTime();
			setupPage.updateResourceEstimates();
		}
	}

	/**
	 * Sets the end time so that the schedule fills the instrument's memory.
	 */
	class MaximiseScheduleLengthListener extends SelectionAdapter {

		/**
		 * End = start from the widgets + sampling period × samples that fit in memory. Example:
		 * 1,000,000 bytes, 4 channels gives 83,333 samples; at a 1000 ms period the end is
		 * 83,333,000 ms after the start.
		 */
		public void widgetSelected(SelectionEvent ev) {

			setupPage.enableRevertButton(true);
			instrument.suppressNotifications(true);

			try {
				LOG.info("maximising length of schedule");
				long start = Time.getSwtDateTime(startLoggingDate, startLoggingTime);

				Long capacity = instrument.getMemoryCapacity().longValue();
				Long numChannels = (long) instrument.getInstrumentChannels().length;
				// 3 bytes per channel per sample
				Long memoryCapacityInSamples = capacity/(numChannels*3L);
				
				Long samplingPeriodMillis; 
				Long maxDurationMillis;

				// 6 Hz example with the same memory: 1666 × 83,333 = 138,832,778, divided by 10
				// gives 13,883,277 ms. This branch is taken whether or not the instrument has
				// waves.
				if (instrument.is6HzProfilingEnabled()) {
					// 6 Hz sampling period in tenths of a millisecond
					samplingPeriodMillis = 1666L;
					maxDurationMillis = samplingPeriodMillis * memoryCapacityInSamples;
					maxDurationMillis = maxDurationMillis / 10;
				} else {

					if (instrument.hasWaves()) {
						if (instrument.isWavesEnabled()) {
							
							// Bytes per tide sample: wave samples per tide sample times
							// 2 channels times 3 bytes, plus 24, plus 3 bytes per
							// sample of the wave burst.
							memoryCapacityInSamples = capacity / (instrument.getWavesWaveSamplingPeriod() / instrument.getLoggingSamplingPeriod() * 2L * 3L + 24L
									+ 3 * instrument.getWavesWaveBurstLength().intValue());
							samplingPeriodMillis = instrument.getWavesWaveSamplingPeriod();
						} else {
							samplingPeriodMillis = instrument.getLoggingSamplingPeriod();
						}
					} else {
						// Without waves the period comes from the widget, which may differ from
						// the instrument's value until its listener writes it.
						samplingPeriodMillis = samplingPeriodControl.getSelection();
					}
					maxDurationMillis = samplingPeriodMillis * memoryCapacityInSamples;
				}

				long end = start + maxDurationMillis;

				LOG.info("writing new end time: " + end);
				instrument.setLoggingEndTime(end);

				// The read-back only logs whether the instrument kept the requested end; it does
				// not retry.
				if (end == instrument.getLoggingEndTime()) {
					LOG.info("end time was written correctly " + end + " vs. " + instrument.getLoggingEndTime());
				} else {
					LOG.error("end time did not store correctly " + end + " vs. " + instrument.getLoggingEndTime());
				}
				updateLoggingEndDateTime();
				setupPage.updateResourceEstimates();
			} catch (RBRInstrumentException e1) {
				LOG.warn(e1.getSeverity() + ":" + e1.getMessage());
			}
			instrument.suppressNotifications(false);
		}
	}

	/**
	 * Sets the shortest whole-second sampling period that fits the schedule
	 * into the instrument's memory.
	 */
	class MinimiseSamplingPeriodListener extends SelectionAdapter {

		/**
		 * Period = (end − start) / samples that fit, clamped and rounded up to whole seconds.
		 * Example: a 30-day span of 2,592,000,000 ms over 83,333 samples gives 31,104 ms, which
		 * becomes 32 s, i.e. 32,000 ms.
		 */
		public void widgetSelected(SelectionEvent ev) {

			setupPage.enableRevertButton(true);

			try {
				LOG.error("minimising sampling period");
				long start = Time.getSwtDateTime(startLoggingDate, startLoggingTime);
				long end = Time.getSwtDateTime(endLoggingDate, endLoggingTime);

				long capacity = instrument.getMemoryCapacity();
				long numChannels = (long) instrument.getInstrumentChannels().length;			
				// 3 bytes per channel per sample
				long memoryCapacityInSamples = capacity / (numChannels * 3L);

				// Clamp between the instrument's minimum period and one day.
				long minPeriodMillis = (end - start) / (memoryCapacityInSamples);
				// The instrument's minimum whole-second period, converted to milliseconds.
				long min = (long) 1000 * (instrument.getMinimumIntegerSamplingPeriod());

				// An end at or before the start gives a period of zero or less, which is raised to
				// this minimum; anything above one day, 86,400,000 ms, is cut to one day.
				if (minPeriodMillis < min) {
					minPeriodMillis = min;
				} else if (minPeriodMillis > 86400000L) {
					minPeriodMillis = 86400000L;
				}

				long minPeriodSecs = minPeriodMillis / 1000;
				// Rounds up so that period × capacity still covers the span; a remainder of even 1
				// ms adds a second.
				if ((minPeriodSecs * 1000) < minPeriodMillis) {
					minPeriodSecs++;
				}
				instrument.setLoggingSamplingPeriod(minPeriodSecs * 1000);
				updateLoggingSamplingPeriod();
				setupPage.updateResourceEstimates();
			} catch (RBRInstrumentException e) {
				LOG.warn(e.getSeverity() + ":" + e.getMessage());
			}
		}
	}

	/**
	 * Sets the shortest sampling period the battery allows, from
	 * instrument.minimizeSamplingPeriodForBatteryUsage; the control and estimates are refreshed
	 * even when the write fails.
	 */
	protected class BatterySamplingButtonListener extends SelectionAdapter {

		public void widgetSelected(SelectionEvent event) {

			try {
				instrument.setLoggingSamplingPeriod(instrument.minimizeSamplingPeriodForBatteryUsage());
			} catch (RBRInstrumentException e) {
				LOG.warn(e.getSeverity() + ":" + e.getMessage());
			}

			updateLoggingSamplingPeriod();
			setupPage.updateResourceEstimates();
		}

	}

	/**
	 * Polls once a second; an interrupt is logged and the loop carries on, ending only through
	 * setupPage.runthreads or display disposal.
	 */
	class MainUpdateThread extends Thread {

		@Override
		public void run() {
			while (setupPage.runthreads && !Display.getDefault().isDisposed()) {
				// When refreshvalues is false the loop only sleeps, so the tab stops updating
				// without the thread ending.
				if (setupPage.refreshvalues && instrument != null) {
					periodicUpdate();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Bound to one widget; on selection it writes the matching schedule value to the instrument
	 * with notifications suppressed.
	 */
	private class DateChangeListener extends SelectionAdapter {
		private final Control control;

		DateChangeListener(Control	control) {
			this.control = control;
		}

		public void widgetSelected(SelectionEvent ev) {
			setupPage.enableRevertButton(true);
			try {
				LOG.error("datechange listener");
				instrument.suppressNotifications(true);

				// Start and end are rebuilt from both the date and the time widget, so editing
				// either part writes the full moment.
				if (control.equals(startLoggingDate) || control.equals(startLoggingTime)) {
					LOG.error("responding to start");
					long starttime = Time.getSwtDateTime(startLoggingDate, startLoggingTime);
					instrument.setLoggingStartTime(starttime);
				} else if (control.equals(endLoggingDate) || control.equals(endLoggingTime)) {
					LOG.error("responding to end");
					LOG.error("month: " + endLoggingDate.getMonth());
					long endtime = Time.getSwtDateTime(endLoggingDate, endLoggingTime);

					instrument.setLoggingEndTime(endtime);
				} else if (control.equals(samplingPeriodControl)) {
					LOG.error("responding to sampP");
					long samplingperiod = samplingPeriodControl.getSelection(); 
					LOG.error("****************"+samplingperiod);
					instrument.setLoggingSamplingPeriod(samplingperiod);
					// A manual period edit also resets the thresholding hysteresis to 1 sample,
					// the same value used when 6 Hz profiling is turned off.
					instrument.setThresholdingHysteresisDurationInSamples(1L);
				}
				setupPage.updateResourceEstimates();
				instrument.suppressNotifications(false);

			} catch (RBRInstrumentException e1) {
				LOG.warn(e1.getSeverity() + ":" + e1.getMessage());
			}
		}
	}
}
