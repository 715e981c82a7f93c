/*
 * Builds the setup page of an instrument editor: a tab folder of schedule, basic configuration and
 * either waves or advanced configuration tabs, above a feedback label, two canvases showing
 * battery and memory usage bars, and start/stop, revert and RS-485 controls. A background thread
 * started in the constructor calls periodicUpdate once a second while refreshvalues is set;
 * setActive turns that flag on and off, and dispose clears runthreads to end the loop.
 * periodicUpdate and updateResourceEstimates queue their widget work on the display thread with
 * asyncExec. That work reads state and schedule checks from the ClientLoggerModel and stores
 * estimates and texts in fields, which the canvas paint listeners read on redraw.
 * createFormContent must build the widgets before the queued work can do anything, since that work
 * returns early while parent is null or disposed.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.Schedule;
import com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners.LoggerEnableListener;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * This class is the main form content for the Instrument Editor. The
 * Instrument Editor is divided into Pages. This page contains all the setup
 * pages.
 * 
 */
public class InstrumentSetupPage extends FormPage {

	private static final Logger LOG = Logger.getLogger(InstrumentSetupPage.class);

	/**
	 * Each message is read once, when the class loads, from the localized Messages bundle;
	 * updateResourceEstimates joins the two REQUIRED prefixes with a colon and a percentage.
	 */
	private static final String MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE = Messages.InstrumentSchedulePage_REQUIRED_MEMORY;
	private static final String BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE = Messages.InstrumentSchedulePage_REQUIRED_BATTERY;
	private static final String MEMORY_CANVAS_TOOLTIP = Messages.InstrumentSchedulePage_MEMORY_CANVAS_TOOLTIP;
	private static final String BATTERY_CANVAS_TOOLTIP = Messages.InstrumentSchedulePage_BATTERY_CANVAS_TOOLTIP;
	private static final String REVERT_SETTINGS = Messages.InstrumentSchedulePage_REVERT_SETTINGS;
	private static final String START_LOGGING = Messages.InstrumentSchedulePage_START_LOGGING;
	private static final String START_LOGGING_NO_STORAGE = Messages.InstrumentSchedulePage_START_STREAMING_ONLY;
	private static final String STOP_LOGGING = Messages.InstrumentSchedulePage_STOP_LOGGING;
	private static final String RS485_CONNECTION = Messages.InstrumentSchedulePage_RS485_TOOL_TIP;
	private static final String RS485_CHECK_BOX = Messages.InstrumentSchedulePage_RS485_CHECK_BOX;
	private static final String UNABLE_TO_ESTIMATE_BATTERY_USAGE = Messages.InstrumentSchedulePage_UNABLE_TO_ESTIMATE_BATTERY_USAGE;
	private static final String UNABLE_TO_ESTIMATE_MEMORY_USAGE = Messages.InstrumentSchedulePage_UNABLE_TO_ESTIMATE_MEMORY_USAGE;
	private static final String NO_DATA_STORAGE = Messages.InstrumentSchedulePage_NO_DATA_STORAGE;
	private static final String UNKNOWN_SCHEDULING_FAULT = Messages.InstrumentSchedulePage_UNKNOWN_SCHEDULING_FAULT;
	private static final String UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING = Messages.InstrumentSchedulePage_UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING;

	/**
	 * Keeps MainUpdateThread looping. It is volatile because the background thread reads it while
	 * the UI thread clears it in dispose.
	 */
	protected volatile boolean runthreads;
	/**
	 * Decides whether each loop pass calls periodicUpdate; only setActive and dispose change it.
	 */
	protected volatile boolean refreshvalues;
	/**
	 * Started in the constructor, so it runs from page creation until dispose clears runthreads.
	 */
	private final MainUpdateThread mainUpdateThread;

	private Composite parent;
	protected TabFolder folder;
	/**
	 * Written by the queued task in updateResourceEstimates and drawn by the lambda paint
	 * listeners; they start empty, so a paint before the first estimate draws no text.
	 */
	private String batteryText = "";
	private String memoryText = "";
	private Canvas batteryCanvas;
	private Canvas memoryCanvas;
	/**
	 * Percentages read by drawBar; a value above 100 fills the whole bar and switches its colour.
	 */
	private long batteryEstimate;
	private long memoryEstimate;
	private Composite buttonComposite;
	protected FormToolkit formToolkit;

	private Button enableInstrumentButton;
	protected Button revertSettingsButton;
	/**
	 * When true as the section is built, the enable button starts with the stop text; otherwise it
	 * starts with the start text until periodicUpdate sets it from the instrument state.
	 */
	Boolean createPageWhileLogging = false;

	private Label userFeedback;
	private Button rs485Button;

	protected ClientLoggerModel instrument;

	/**
	 * Stay null until createTabs runs, and only one of wavesTab and advancedConfigTab is ever
	 * created, so dispose and the revert listener null-check each one.
	 */
	InstrumentScheduleTab scheduleTab;
	InstrumentBasicConfigurationTab basicConfigTab;
	InstrumentAdvancedConfigurationTab advancedConfigTab;
	InstrumentWavesTab wavesTab;

	/**
	 * Cached state: getInstrumentState fills it lazily, periodicUpdate overwrites it each pass,
	 * and updateEnableButton reads it without refreshing it.
	 */
	RBRInstrumentState state;
	Integer pageIndex;

	/**
	 * Chooses the per-platform spacing, margins, widths and text offsets used when building the
	 * bottom section.
	 */
	Boolean isWindows = false;

	/**
	 * Constructor used to create a page
	 * 
	 * @param editor
	 *            The editor parent of this page
	 * @param id
	 *            This id of this page
	 * @param title
	 *            The title to show in reference to this page
	 * @param instrument
	 *            The model it maps to in DS
	 * @param index
	 *            The index of this page
	 */
	public InstrumentSetupPage(FormEditor editor, String id, String title, ClientLoggerModel instrument, Integer index) {
		super(editor, id, title);
		this.instrument = instrument;
		pageIndex = index;
		// Set before start() so the loop condition holds on its first check; refreshvalues stays
		// false until setActive(true), so no update passes run before the page is shown.
		runthreads = true;
		refreshvalues = false;
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
		isWindows = System.getProperty("os.name").contains("Windows");
	}

	/**
	 * Creates the feedback, resource estimate and button section.
	 */
	private void createDiagnosticsAndEnableSection() {

		// Adds its widgets to parent, so createFormContent must have set parent and formToolkit
		// first; in parent's one-column layout these composites stack below the tab folder.
		try {

			// Feedback Composite
			Composite feedbackComposite = new Composite(parent, SWT.NONE);
			GridLayout feedbackCompositeGL = new GridLayout();
			feedbackCompositeGL.numColumns = 1;
			if (isWindows) {
				feedbackCompositeGL.verticalSpacing = 3;
				feedbackCompositeGL.marginHeight = 3;
			} else {
				feedbackCompositeGL.verticalSpacing = 0;
				feedbackCompositeGL.marginHeight = 0;
				feedbackCompositeGL.marginBottom = 4;
			}
			feedbackCompositeGL.makeColumnsEqualWidth = true;
			feedbackComposite.setLayout(feedbackCompositeGL);
			feedbackComposite.setBackground(Colours.WHITE);
			GridData feedbackCompositeGD = new GridData(SWT.FILL, SWT.CENTER, false, false);

			feedbackComposite.setLayoutData(feedbackCompositeGD);

			// A wrapping label with FILL_HORIZONTAL lets long schedule-check messages wrap rather
			// than widen the page.
			userFeedback = new Label(feedbackComposite, SWT.WRAP);
			userFeedback.setBackground(Colours.WHITE);
			GridData userFeedbackGridData = new GridData(GridData.FILL_HORIZONTAL);
			userFeedback.setLayoutData(userFeedbackGridData);

			// Resource Usage Canvas
			Composite resourceUsageComposite = new Composite(parent, SWT.NONE);
			GridLayout twoColGridLayout = new GridLayout();
			twoColGridLayout.numColumns = 2;
			if (isWindows) {
				twoColGridLayout.verticalSpacing = 4;
				twoColGridLayout.marginHeight = 4;
			} else {
				twoColGridLayout.verticalSpacing = 0;
				twoColGridLayout.marginHeight = 0;
			}
			twoColGridLayout.makeColumnsEqualWidth = true;
			resourceUsageComposite.setLayout(twoColGridLayout);
			resourceUsageComposite.setBackground(Colours.WHITE);
			GridData resourceGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			// Fixed width of 500 px on Windows and 650 px elsewhere; with equal columns, each
			// canvas gets about half of it.
			if (isWindows) {
				resourceGridData.minimumWidth = 500;
				resourceGridData.widthHint = 500;
			} else {
				resourceGridData.minimumWidth = 650;
				resourceGridData.widthHint = 650;
			}
			resourceUsageComposite.setLayoutData(resourceGridData);

			memoryCanvas = new Canvas(resourceUsageComposite, SWT.NONE);
			GridData memoryCanvasGridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			memoryCanvasGridData.heightHint = 20;
			memoryCanvas.setLayoutData(memoryCanvasGridData);
			// Each canvas has two paint listeners, which run in the order they were added: this
			// one draws the bar first, then the lambda below draws the text on top of it.
			memoryCanvas.addPaintListener(new MemoryPaintListener());
			memoryCanvas.setBackground(Colours.WHITE);
			memoryCanvas.setToolTipText(MEMORY_CANVAS_TOOLTIP);

			// add paint listener for canvas memory
			memoryCanvas.addPaintListener(paintEvent -> {
				paintEvent.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
				if (isWindows) {
					// Drawn with transparency on, so the bar shows behind the text; the text sits
					// 3 px lower on Windows and at the top elsewhere.
					paintEvent.gc.drawString(memoryText, 10, 3, true);
				} else {
					paintEvent.gc.drawString(memoryText, 10, 0, true);
				}
			});

			// add paint listener for canvas battery
			batteryCanvas = new Canvas(resourceUsageComposite, SWT.NONE);
			GridData batteryCanvasGridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			batteryCanvasGridData.heightHint = 20;
			batteryCanvas.setLayoutData(batteryCanvasGridData);
			batteryCanvas.addPaintListener(new BatteryPaintListener());
			batteryCanvas.setBackground(Colours.WHITE);
			batteryCanvas.setToolTipText(BATTERY_CANVAS_TOOLTIP);
			batteryCanvas.addPaintListener(paintEvent -> {

				paintEvent.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
				if (isWindows) {
					paintEvent.gc.drawString(batteryText, 10, 3, true);
				} else {
					paintEvent.gc.drawString(batteryText, 10, 0, true);
				}
			});

			// update the resources display
			updateResourceEstimates();

			// The button composite and the RS-485 checkbox fill the third and fourth cells of the
			// two-column resource composite, so they sit on a row below the two canvases.
			buttonComposite = new Composite(resourceUsageComposite, SWT.NONE);
			buttonComposite.setLayoutData(new GridData());
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.marginHeight = 0;
			buttonComposite.setLayout(gridLayout);
			formToolkit.adapt(buttonComposite);

			enableInstrumentButton = new Button(buttonComposite, SWT.PUSH);

			// show the stop text if the page is created while logging
			if (createPageWhileLogging) {
				enableInstrumentButton.setEnabled(true);
				enableInstrumentButton.setText(STOP_LOGGING);
			} else {
				enableInstrumentButton.setEnabled(true);
				enableInstrumentButton.setText(START_LOGGING);
			}
			enableInstrumentButton
					.addSelectionListener(new LoggerEnableListener(super.getEditor(), pageIndex, parent, instrument));

			// Revert settings button
			revertSettingsButton = new Button(buttonComposite, SWT.PUSH);
			revertSettingsButton.setText(REVERT_SETTINGS);
			// Starts disabled; periodicUpdate, RS485EnabledListener and enableRevertButton can
			// enable it later.
			revertSettingsButton.setEnabled(false);

			// RS-485 Button

			rs485Button = new Button(resourceUsageComposite, SWT.CHECK);
			rs485Button.setText(RS485_CHECK_BOX);
			rs485Button.setToolTipText(RS485_CONNECTION);
			rs485Button.addSelectionListener(new RS485EnabledListener());
			rs485Button.setBackground(Colours.WHITE);
			// Only streaming instruments get a usable checkbox; otherwise it is also unchecked. An
			// exception from hasStreaming goes to the catch below and skips registering the revert
			// listener that follows.
			if (instrument.hasStreaming()) {
				WidgetUtilities.activate(rs485Button);
			} else {
				WidgetUtilities.deactivate(rs485Button);
				rs485Button.setSelection(false);
			}
			revertSettingsButton.addSelectionListener(new SetupRevertListener());

		} catch (IllegalArgumentException e) {
			LOG.error(e.getMessage());
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		formToolkit = managedForm.getToolkit();

		// Set the layout
		GridLayout formGL = new GridLayout();
		formGL.marginWidth = 0;
		formGL.verticalSpacing = 0;
		formGL.marginHeight = 0;
		form.getBody().setLayout(formGL);
		form.getParent().setLayout(formGL);
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create the sections
		parent = formToolkit.createComposite(form.getBody());
		GridLayout oneColGridLayout = new GridLayout();
		oneColGridLayout.numColumns = 1;
		oneColGridLayout.verticalSpacing = 0;
		oneColGridLayout.marginWidth = 0;
		oneColGridLayout.marginTop = 5;
		oneColGridLayout.marginHeight = 0;
		parent.setLayout(oneColGridLayout);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create the folder
		folder = RBRTabFolder.get(parent);

		createTabs();

		// Activate the folder
		folder.setSelection(0);

		// Create the feedback, resource usage and button section
		createDiagnosticsAndEnableSection();

	}

	protected void createTabs() {
		// Tabs are added to the folder in creation order: schedule and basic configuration every
		// time, then waves for instruments with waves, otherwise advanced configuration. If
		// hasWaves throws, the error is logged and neither third tab is created.
		scheduleTab = new InstrumentScheduleTab(this, instrument, folder);
		scheduleTab.fillTab();

		basicConfigTab = new InstrumentBasicConfigurationTab(this, instrument, folder);
		basicConfigTab.fillTab();

		try {
			if (instrument.hasWaves()) {
				wavesTab = new InstrumentWavesTab(this, instrument, folder);
				wavesTab.fillTab();
			} else {
				advancedConfigTab = new InstrumentAdvancedConfigurationTab(this, instrument, folder);
				advancedConfigTab.fillTab();
			}
		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Disposes this page, stops the update thread and disposes the tabs
	 */
	@Override
	public final void dispose() {
		super.dispose();
		// Clearing refreshvalues stops new update passes; clearing runthreads ends the thread loop
		// after its current sleep of up to a second. A pass already queued checks
		// parent.isDisposed before touching widgets.
		refreshvalues = false;
		runthreads = false;

		if (scheduleTab != null) {
			scheduleTab.dispose();
		}
		if (basicConfigTab != null) {
			basicConfigTab.dispose();
		}
		if (advancedConfigTab != null) {
			advancedConfigTab.dispose();
		}
		if (wavesTab != null) {
			wavesTab.dispose();
		}
	}

	/**
	 * Draws an estimate bar on the canvas
	 * 
	 * @param e
	 * @param estimate
	 * @param color
	 */
	private void drawBar(PaintEvent e, long estimate, Color color) {
		Canvas canvas = (Canvas) e.widget;
		// The bar width is scaled from a percentage to the canvas width minus one. For example, a
		// 200 px canvas gives maxX 199, so an estimate of 50 gives 199*50/100 = 99 px, 150 fills
		// all 200 px, and 0 or less leaves 0.
		int maxX = canvas.getSize().x - 1;
		int maxY = canvas.getSize().y - 1;
		int barWidth = 0;

		if (estimate > 0 && estimate <= 100) {
			barWidth = (int) ((maxX * estimate) / 100);
		}
		if (estimate > 100) {
			barWidth = maxX + 1;
		}

		e.gc.setForeground(color);
		e.gc.setLineWidth(1);
		// The rounded outline is always drawn in the bar colour, even when no fill follows.
		e.gc.drawRoundRectangle(0, 0, maxX, maxY, 10, 10);
		e.gc.setBackground(color);
		// Bars of 10 px or less are not filled. For example, an estimate of 5 on maxX 199 gives 9
		// px, so only the outline shows.
		if (barWidth > 10) {
			e.gc.fillRoundRectangle(0, 0, barWidth, maxY, 10, 10);
		}
	}

	/**
	 * Enable the revert button.
	 * 
	 * @param enable
	 */
	public void enableRevertButton(Boolean enable) {
		// The Boolean is auto-unboxed here, so a null argument throws NullPointerException.
		if (enable) {
			WidgetUtilities.activate(revertSettingsButton);
		} else {
			WidgetUtilities.deactivate(revertSettingsButton);
		}
	}

	public FormToolkit getFormToolkit() {
		return formToolkit;
	}

	public RBRInstrumentState getInstrumentState() throws RBRFatalException, RBRErrorException, RBRWarningException {
		// The model is queried only when nothing is cached; after that, this returns whatever
		// periodicUpdate last stored.
		if (state == null) {
			state = instrument.getInstrumentState();
		}
		return state;
	}

	public Boolean isSetupPageActive() {
		return isActive();
	}

	private boolean isSimulated() {
		return instrument.isSimulated();
	}

	private boolean isSimulatedWithWave() {
		try {
			// Returns true only when the instrument is both simulated and has waves; either
			// exception is printed and treated as false.
			if (!instrument.isSimulated() || !instrument.hasWaves()) {
				return false;
			}
			return true;
		} catch (RBRInstrumentException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This is the periodic update that is called from within the main
	 * MainUpdateThread. It's called once a second.
	 */
	void periodicUpdate() {
		instrument.suppressNotifications(true);
		Display.getDefault().asyncExec(() -> {
			// A queued task can run after the page is disposed or hidden, so this check is made on
			// the display thread when the task runs.
			if (parent == null || parent.isDisposed() || !isActive()) {
				return;
			}

			try {
				// Change the tooltips if simulated with a wave
				if (isSimulatedWithWave()) {
					enableInstrumentButton.setToolTipText(Messages.InstrumentSchedulePage_ENABLE_INSTRUMENT_DISABLE_TOOLTIP);
				} else {
					enableInstrumentButton.setToolTipText(null);
				}

				state = instrument.getInstrumentState();
				// These four states all count as logging and get the stop text; any other state
				// gets a start text.
				boolean logging = state == RBRInstrumentState.STATE_LOGGING
						|| state == RBRInstrumentState.STATE_NOT_YET_LOGGING
						|| state == RBRInstrumentState.STATE_ERASING_MEMORY
						|| state == RBRInstrumentState.STATE_LOGGING_PROFILE;
				if (logging) {
					enableInstrumentButton.setText(STOP_LOGGING);

					// the enable button is inactive while erasing memory
					if (state == RBRInstrumentState.STATE_ERASING_MEMORY) {
						// The button is inactive while memory is erasing; otherwise it is active,
						// unless the instrument is simulated with waves.
						WidgetUtilities.deactivate(enableInstrumentButton);
					} else {
						WidgetUtilities.activate(enableInstrumentButton);
						if (isSimulatedWithWave()) {
							WidgetUtilities.deactivate(enableInstrumentButton);
						}
					}

					// disable this during logging
					WidgetUtilities.deactivate(rs485Button);

				} else {
					// When data storage is inhibited, the start button shows the streaming-only
					// text.
					if (instrument.isInhibitDataStorageEnabled()) {
						enableInstrumentButton.setText(START_LOGGING_NO_STORAGE);
					} else {
						enableInstrumentButton.setText(START_LOGGING);
					}

					// this is enabled only if we have streaming
					if (instrument.hasStreaming()) {
						WidgetUtilities.activate(rs485Button);
					} else {
						WidgetUtilities.deactivate(rs485Button);
						rs485Button.setSelection(false);
					}

					// update the estimates
					updateResourceEstimates();
					buttonComposite.pack();
				}

				// see if we need to enable the revert button
				if (instrument.isDirty()) {
					WidgetUtilities.activate(revertSettingsButton);
				} else {
					WidgetUtilities.deactivate(revertSettingsButton);
				}

			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
		});
		instrument.suppressNotifications(false);
	}

	/**
	 * setActive is called when you activate this page
	 */
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// Activation turns refreshing on and runs an update at once, rather than waiting up to a
		// second for the thread; deactivation stops further passes but leaves the thread running.
		if (active) {
			LOG.info("Schedule page active");
			refreshvalues = true;
			periodicUpdate();
			updateResourceEstimates();
		} else {
			refreshvalues = false;
		}
	}

	/**
	 * Updates the enable button with the correct text.
	 */
	public void updateEnableButton() {
		try {

			// The button starts active and is deactivated for simulated instruments before the
			// state checks below adjust it.
			WidgetUtilities.activate(enableInstrumentButton);

			if (isSimulated() || isSimulatedWithWave()) {
				WidgetUtilities.deactivate(enableInstrumentButton);
			}

			// Uses the cached state. Not-yet-logging and erasing give a disabled button with the
			// stop text; logging and logging-profile give an enabled one.
			if (state == RBRInstrumentState.STATE_LOGGING || state == RBRInstrumentState.STATE_NOT_YET_LOGGING
					|| state == RBRInstrumentState.STATE_ERASING_MEMORY
					|| state == RBRInstrumentState.STATE_LOGGING_PROFILE) {
				if (state == RBRInstrumentState.STATE_NOT_YET_LOGGING
						|| state == RBRInstrumentState.STATE_ERASING_MEMORY) {
					enableInstrumentButton.setEnabled(false);
				} else {
					enableInstrumentButton.setEnabled(true);
				}
				enableInstrumentButton.setText(STOP_LOGGING);
			} else {
				// In non-logging states only the storage-inhibited case changes the button;
				// otherwise its enabled state and text stay as set earlier.
				if (instrument.isInhibitDataStorageEnabled()) {
					enableInstrumentButton.setEnabled(true);
					enableInstrumentButton.setText(START_LOGGING_NO_STORAGE);
				}
			}
		} catch (RBRInstrumentException e) {
		}
	}

	/**
	 * Grabs the estimates from the model and updates the display with them.
	 */
	public void updateResourceEstimates() {
		Display.getDefault().asyncExec(() -> {
			if (parent == null || parent.isDisposed()) {
				return;
			}
			try {
				// checkSchedule runs first so the getters below return the results of this check;
				// the default texts set next remain for ERROR and WARNING, which keep the raw
				// estimates.
				instrument.checkSchedule();

				// Some colors to use
				Color userfeedbackColor = null;

				// Grab the warnings from the schedule model
				String userfeedbackText = instrument.getScheduleCheckText();
				Schedule checkvalue = instrument.getScheduleCheckValue();
				batteryEstimate = instrument.getScheduleBatteryEstimate();
				memoryEstimate = instrument.getScheduleMemoryEstimate();
				batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + batteryEstimate + "%";
				if (instrument.isInhibitDataStorageEnabled()) {
					memoryText = NO_DATA_STORAGE;
					memoryEstimate = 0;
				} else {
					memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ": " + memoryEstimate + "%";
				}

				// Change texts and colours based on the schedule check result
				switch (checkvalue) {
				// UNKNOWN and FORBIDDEN zero both bars and replace both texts. UNKNOWN, ERROR and
				// FORBIDDEN all deactivate the enable button, while OKAY and WARNING leave it to
				// updateEnableButton.
				case UNKNOWN:
					userfeedbackColor = Colours.ORANGE;
					batteryEstimate = 0;
					memoryEstimate = 0;
					batteryText = UNKNOWN_SCHEDULING_FAULT;
					memoryText = UNKNOWN_SCHEDULING_FAULT;
					WidgetUtilities.deactivate(enableInstrumentButton);
					break;
				case ERROR:
					userfeedbackColor = Colours.RED;
					WidgetUtilities.deactivate(enableInstrumentButton);
					break;
				case FORBIDDEN:
					userfeedbackColor = Colours.RED;
					batteryEstimate = 0;
					memoryEstimate = 0;
					memoryText = UNABLE_TO_ESTIMATE_MEMORY_USAGE;
					batteryText = UNABLE_TO_ESTIMATE_BATTERY_USAGE;
					WidgetUtilities.deactivate(enableInstrumentButton);
					break;
				case OKAY:
					userfeedbackColor = Colours.GREEN;
					batteryEstimate = instrument.getScheduleBatteryEstimate();
					memoryEstimate = instrument.getScheduleMemoryEstimate();
					// With thresholding on, both texts are replaced, but the bars still show the
					// estimates.
					if (instrument.isThresholdingEnabled()) {
						batteryText = UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING;
						memoryText = UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING;
					} else {
						// A zero estimate is shown as "<1%". For example, 0 gives "...: <1%" and
						// 37 gives "...: 37%".
						if (batteryEstimate == 0) {
							batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ":" + " <1%";
						} else {
							batteryText = BATTERY_REQUIRED_TO_COMPLETE_SCHEDULE + ":" + " " + batteryEstimate + "%";
						}
						if (memoryEstimate == 0) {
							memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ":" + " <1%";
						} else {
							memoryText = MEMORY_REQUIRED_TO_COMPLETE_SCHEDULE + ":" + " " + memoryEstimate + "%";
						}
					}
					// Storage inhibition is applied again here because the OKAY branch rebuilt
					// memoryText above.
					if (instrument.isInhibitDataStorageEnabled()) {
						memoryText = NO_DATA_STORAGE;
						memoryEstimate = 0;
					}
					updateEnableButton();
					break;
				case WARNING:
					userfeedbackColor = Colours.ORANGE;
					updateEnableButton();
					break;
				default:
					break;
				}

				// Force canvass repaint
				batteryCanvas.redraw();
				memoryCanvas.redraw();

				// Update the warning
				userFeedback.setText(userfeedbackText);
				// The colour stays null for values the switch does not handle.
				userFeedback.setForeground(userfeedbackColor);

			} catch (RBRInstrumentException e) {
				LOG.error(e.getSeverity() + ":" + e.getMessage());
			}
		});
	}

	/**
	 * This listener reverts the settings to the ones on the instrument
	 */
	private class SetupRevertListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent ev) {
			// The model is mirrored first so each tab's revert reads the restored values. The
			// checkbox is then cleared, revert is disabled, and the estimates are recomputed.
			LOG.info("Reverting HW to UI");
			instrument.mirrorHWToUI();
			if (scheduleTab != null) {
				scheduleTab.revert();
			}
			if (basicConfigTab != null) {
				basicConfigTab.revert();
			}
			if (advancedConfigTab != null) {
				advancedConfigTab.revert();
			}
			if (wavesTab != null) {
				wavesTab.revert();
			}
			rs485Button.setSelection(false);
			WidgetUtilities.deactivate(revertSettingsButton);
			updateResourceEstimates();
		}
	}

	/**
	 * This listener toggles the RS-485 connection
	 */
	class RS485EnabledListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {

			// revert is enabled
			WidgetUtilities.activate(revertSettingsButton);

			LOG.info("RS-485 toggled");
			// The model is updated before the estimates are recomputed, so the queued check sees
			// the new setting.
			instrument.setRS485Enabled(rs485Button.getSelection());
			updateResourceEstimates();
		}
	}

	/**
	 * Paint listener for memory estimate canvas
	 * 
	 */
	class MemoryPaintListener implements PaintListener {

		@Override
		public void paintControl(PaintEvent e) {
			// The memory bar turns red above 100 percent and is green otherwise.
			drawBar(e, memoryEstimate, memoryEstimate > 100 ? Colours.RED : Colours.GREEN);
		}
	}

	/**
	 * Main update thread that periodically refreshes the UI
	 * 
	 */
	class MainUpdateThread extends Thread {

		@Override
		public void run() {
			// The loop ends when runthreads is cleared or the default display is disposed. An
			// interrupted sleep is logged and the loop continues to its next check.
			while (runthreads && !Display.getDefault().isDisposed()) {
				if (refreshvalues && instrument != null) {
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
	 * Paint listener for battery estimate canvas
	 * 
	 */
	class BatteryPaintListener implements PaintListener {

		@Override
		public void paintControl(PaintEvent e) {
			// The battery bar turns orange above 100 percent and is green otherwise.
			drawBar(e, batteryEstimate, batteryEstimate > 100 ? Colours.ORANGE : Colours.GREEN);
		}
	}

}
