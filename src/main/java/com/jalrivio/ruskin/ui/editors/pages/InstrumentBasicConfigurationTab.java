/*
 * Shows a tab of instrument settings: checkboxes for streaming, data storage, engineering units,
 * sampling LED and logging on power-up, plus a baud-rate combo. Each widget's listener writes its
 * new value straight to the ClientLoggerModel and turns on the setup page's revert button.
 * populate copies the model's current values into the widgets on the UI thread, and revert calls
 * it again. A background thread started by the constructor, and USER_CHANGE property events, both
 * call periodicUpdate, which enables or greys out widgets by instrument state and capability.
 * createTabContent (through fillTab) must run before populate or revert, because both reach the
 * widgets.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Registered as a property change listener on the instrument by populate and removed by dispose.
 */
public class InstrumentBasicConfigurationTab implements IPropertyChangeListener {



	/** Logger */
	private final static Logger              LOG = Logger.getLogger(InstrumentBasicConfigurationTab.class);

	public final static String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;

	public static final String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;

	public static final String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
	public static final String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;
	public static final String ENABLE_6HZ = Messages.InstrumentConfigurePage_ENABLE_6HZ;
	public static final String ENABLE_6HZ_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;
	public static final String ENABLE_AVERAGING = Messages.InstrumentConfigurePage_ENABLE_AVERAGING;
	public static final String ENABLE_AVERAGING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_AVERAGING_TOOL_TIP;
	public static final String ENABLE_DATA_STORAGE = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;
	public static final String ENABLE_DATA_STORAGE_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
	public static final String ENABLE_ENG_UNITS = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;
	public static final String ENABLE_ENG_UNITS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
	public static final String ENABLE_HYSTERESIS = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS;
	public static final String ENABLE_HYSTERESIS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS_TOOL_TIP;
	public static final String ENABLE_LED = Messages.InstrumentConfigurePage_ENABLE_LED;
	public static final String ENABLE_LED_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
	public static final String ENABLE_LOGONPOWERUP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP;
	public static final String ENABLE_LOGONPOWERUP_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP_TOOL_TIP;
	public static final String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
	public static final String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static final String ENABLE_THRESHOLDING = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING;
	public static final String ENABLE_THRESHOLDING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING_TOOL_TIP;
	public static final String REVERT_BUTTON = Messages.InstrumentConfigurePage_REVERT_BUTTON;
	public static final String THRESHOLDING_CHECK_INTERVAL = Messages.InstrumentConfigurePage_THRESHOLDING_CHECK_INTERVAL;

	public static final String THRESHOLDING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_THRESHOLDING_COMP_TOOLTIP;
	public static final String AVERAGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AVERAGING_COMP_TOOLTIP;
	public static final String HYSTERESIS_COMP_TOOLTIP = Messages.InstrumentConfigurePage_HYSTERESIS_COMP_TOOLTIP;
	public static final String PROFILING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_PROFILING_COMP_TOOLTIP;
	public static final String AUTORANGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AUTORANGING_COMP_TOOLTIP;

	public final static String TAB_TITLE = Messages.InstrumentBasicConfigurationTab_TAB_TITLE;

	TabFolder folder;
	/**
	 * Style passed to every composite this tab creates.
	 */
	Integer style;

	ClientLoggerModel instrument;
	InstrumentSetupPage setupPage;



	/**
	 * Set once by the constructor; while true, periodicUpdate keeps the engineering units checkbox
	 * disabled whatever the instrument reports.
	 */
	private boolean hasGenericCard = false;

	/**
	 * When streaming is unchecked, data-storage inhibit is forced off and the storage checkbox is
	 * reloaded from the model. For example, unchecking streaming calls
	 * setInhibitDataStorageEnabled(false), isInhibitDataStorageEnabled then gives false, so the
	 * storage box shows checked.
	 */
	class StreamingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				setupPage.enableRevertButton(true);
				instrument.setStreamingEnabled(streamingEnableButton.getSelection());

				if (!streamingEnableButton.getSelection()) {
					instrument.setInhibitDataStorageEnabled(false);
					storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * The storage checkbox is the inverse of the inhibit flag: checked means inhibit is off.
	 */
	class StoreDataListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			setupPage.enableRevertButton(true);
			try {
				instrument.setInhibitDataStorageEnabled(!storeDataEnableButton.getSelection());
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	class EngineeringUnitsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			setupPage.enableRevertButton(true);
			try {
				instrument.setEngineeringUnitsOutputEnabled(engineeringUnitsEnableButton.getSelection());
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	class SamplingLedListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			setupPage.enableRevertButton(true);
			try {
				instrument.setSamplingLEDEnabled(samplingLedEnableButton.getSelection());
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * The selected item text is parsed back to a number. All five items are numeric, so index 3
	 * gives "9600" and then 9600. A failed write is logged at info level, not error.
	 */
	class BaudRateListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {

			setupPage.enableRevertButton(true);

			// The revert button is already enabled at this point, so it stays on even if the write
			// below throws.
			Integer baudRate = Integer.parseInt(baudRateDropDown.getItem(baudRateDropDown.getSelectionIndex()));
			try {
				instrument.setConnectionSpeed(baudRate);
			} catch (RBRInstrumentException e1) {
				LOG.info(e1.getMessage());
			}
		}
	}

	class PowerOnLogListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {

			setupPage.enableRevertButton(true);
			try {
				instrument.setAutoRun(logOnPowerUpButton.getSelection());
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * Created and started by the constructor, before any widget exists.
	 */
	private final MainUpdateThread mainUpdateThread;


	/*
	 * p_setupPage : the controlling setup page
	 */
	public InstrumentBasicConfigurationTab(InstrumentSetupPage p_setupPage, ClientLoggerModel instrument, TabFolder folder) {
		this.folder = folder;
		this.style = SWT.NONE;
		this.instrument = instrument;
		setupPage = p_setupPage;
		// Needs instrument assigned first, because it reads the instrument's channels.
		setHasGenericCard();
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
	}

	/**
	 * Widgets fill the two-column grid in creation order. Row 1 holds streaming and engineering
	 * units, and row 2 holds storage and LED. The baud composite takes column 1 of rows 3–4
	 * (vertical span 2), and log-on-power-up sits beside it in row 3.
	 */
	public void createTabContent(Composite parent) {
		mainComposite = new Composite(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		mainComposite.setLayout(gridLayout);
		GridData gd_settingsComposite = new GridData(SWT.FILL, SWT.FILL, false, false);
		
		mainComposite.setLayoutData(gd_settingsComposite);

		Composite buttonComposite = new Composite(mainComposite, style);
		GridData gd_c = new GridData(SWT.FILL, SWT.FILL, true, false);
		buttonComposite.setLayoutData(gd_c);
		GridLayout glayout = new GridLayout();
		glayout.makeColumnsEqualWidth = true;
		glayout.verticalSpacing=2;
		glayout.numColumns = 2;
		buttonComposite.setLayout(glayout);

		streamingEnableButton = new Button(buttonComposite, SWT.CHECK);
		streamingEnableButton.setText(ENABLE_STREAMING_DATA);
		streamingEnableButton.setToolTipText(ENABLE_STREAMING_DATA_TOOL_TIP);
		streamingEnableButton.addSelectionListener(new StreamingListener());

		engineeringUnitsEnableButton = new Button(buttonComposite, SWT.CHECK);
		engineeringUnitsEnableButton.setText(ENABLE_ENG_UNITS);
		engineeringUnitsEnableButton.setToolTipText(ENABLE_ENG_UNITS_TOOL_TIP);
		engineeringUnitsEnableButton.addSelectionListener(new EngineeringUnitsListener());

		storeDataEnableButton = new Button(buttonComposite, SWT.CHECK);
		storeDataEnableButton.setText(ENABLE_DATA_STORAGE);
		storeDataEnableButton.setToolTipText(ENABLE_DATA_STORAGE_TOOL_TIP);
		storeDataEnableButton.addSelectionListener(new StoreDataListener());

		samplingLedEnableButton = new Button(buttonComposite, SWT.CHECK);
		samplingLedEnableButton.setText(ENABLE_LED);
		samplingLedEnableButton.setToolTipText(ENABLE_LED_TOOL_TIP);
		samplingLedEnableButton.addSelectionListener(new SamplingLedListener());

		Composite baudRatecomp= new Composite(buttonComposite, style);
		GridLayout baudRateGridLayout =new GridLayout();
		baudRateGridLayout.numColumns=2;
		baudRatecomp.setLayout(baudRateGridLayout);
		GridData gd_baudRateComposite = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 2);
		baudRatecomp.setLayoutData(gd_baudRateComposite);
		
		baudRateDropDown = new Combo(baudRatecomp, SWT.READ_ONLY | SWT.DROP_DOWN);

		// populate picks an entry by matching the text of getConnectionSpeed against these
		// strings.
		baudRateDropDown.setItems(new String[] { "1200", "2400", "4800", "9600", "19200" });
		baudRateDropDown.pack();
		baudRateDropDown.setToolTipText(BAUD_RATE_COMBO_TOOL_TIP);
		baudRateDropDown.addSelectionListener(new BaudRateListener());

		baudRateLabel = new Label(baudRatecomp,SWT.NONE);
		baudRateLabel.setText(BAUD_RATE_LABEL);
		baudRateLabel.setToolTipText(BAUD_RATE_LABEL_TOOL_TIP);

		logOnPowerUpButton = new Button(buttonComposite, SWT.CHECK);
		logOnPowerUpButton.setText(ENABLE_LOGONPOWERUP);
		logOnPowerUpButton.setToolTipText(ENABLE_LOGONPOWERUP_TOOL_TIP);
		logOnPowerUpButton.addSelectionListener(new PowerOnLogListener());
		
		// Must come last, because the queued read writes into every widget created above.
		populate();
	}

	/**
	 * Only the property listener is removed here. The update thread keeps running until
	 * setupPage.runthreads is false or the display is disposed.
	 */
	public void dispose() {
		instrument.removePropertyChangeListener(this);

	}

	public void fillTab() {
		// The content is built inside the composite before the tab item is created to hold it.
		Composite tabComp = RBRComposite.get(folder);
		createTabContent(tabComp);
		RBRTabItem.get(folder, TAB_TITLE, tabComp);
	}

	/**
	 * Null until createTabContent runs. periodicUpdate uses the null and disposed checks to skip
	 * work that arrives too early or too late.
	 */
	private Composite mainComposite;



	private Button streamingEnableButton;



	private Button engineeringUnitsEnableButton;



	private Button samplingLedEnableButton;



	private Combo baudRateDropDown;



	private Label baudRateLabel;



	private Button logOnPowerUpButton;



	private Button storeDataEnableButton;

	/**
	 * call this method when the parent tab has focus and it is time to periodic
	 * update.
	 */
	private void periodicUpdate() {
		// May be called from MainUpdateThread, so all widget access is queued onto the UI thread
		// with asyncExec.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				// Nothing is done unless the widgets exist and are live and the setup page reports
				// itself active.
				if (mainComposite == null || mainComposite.isDisposed() || !setupPage.isActive()) {
					return;
				}

				try {
					if (setupPage.isSetupPageActive()) {


						RBRInstrumentState state = setupPage.getInstrumentState();

						// In the four busy states (logging, not yet logging, erasing memory,
						// logging a profile), all seven controls are deactivated. In any other
						// state, each control is enabled by what the instrument supports.
						if ((state != RBRInstrumentState.STATE_LOGGING) 
								&& (state != RBRInstrumentState.STATE_NOT_YET_LOGGING)
								&& (state != RBRInstrumentState.STATE_ERASING_MEMORY)
								&& (state != RBRInstrumentState.STATE_LOGGING_PROFILE)
								) {
							WidgetUtilities.activate(baudRateDropDown);
							WidgetUtilities.activate(baudRateLabel);

							// The storage checkbox is enabled only when streaming is supported and
							// switched on and inhibit is supported. For example, hasStreaming true
							// with isStreamingEnabled false leaves storage disabled.
							if (instrument.hasStreaming()) {
								streamingEnableButton.setEnabled(true);
								if (instrument.isStreamingEnabled()) {
									storeDataEnableButton.setEnabled(instrument.hasInhibitDataStorage());
								} else {
									storeDataEnableButton.setEnabled(false);
								}
							} else {
								streamingEnableButton.setEnabled(false);
								storeDataEnableButton.setEnabled(false);
							}

							if (hasGenericCard) {
								engineeringUnitsEnableButton.setEnabled(false);
							} else {
								engineeringUnitsEnableButton.setEnabled(instrument.hasEngineeringUnitsOutput());
							}
							samplingLedEnableButton.setEnabled(instrument.hasSamplingLED());
							logOnPowerUpButton.setEnabled(instrument.hasExternalPowerConnector());
						} else { // instrument is logging or erasing memory
							WidgetUtilities.deactivate(streamingEnableButton);
							WidgetUtilities.deactivate(storeDataEnableButton);
							WidgetUtilities.deactivate(engineeringUnitsEnableButton);
							WidgetUtilities.deactivate(samplingLedEnableButton);
							WidgetUtilities.deactivate(baudRateDropDown);
							WidgetUtilities.deactivate(baudRateLabel);
							WidgetUtilities.deactivate(logOnPowerUpButton);
						}
					}
				} catch (RBRInstrumentException e) {
					// On a model error both lines are logged, and the widgets keep whatever
					// enabled state they had.
					LOG.error(e.getSeverity() + ":" + e.getMessage());
					LOG.error("Should this close down something???");
				}
			}
		});
	}

	/**
	 * Reads the model into the widgets. asyncExec returns at once, so the listener is added back
	 * before the queued read has run.
	 */
	private void populate() {

		// The fastest way to avoid the update to come from HW is to disable
		// listeners here
		instrument.removePropertyChangeListener(this);

		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// The tab may have been disposed between queuing and running.
				if (mainComposite.isDisposed()) {
					return;
				}
				try {
					instrument.isHardwareConnected();

					baudRateDropDown.setText(instrument.getConnectionSpeed().toString());

					// When inhibit is supported, the storage box is set from it, inverted. With
					// neither streaming nor inhibit support it is shown checked. With streaming
					// but no inhibit support it is left unchanged.
					if (instrument.hasStreaming()) {
						streamingEnableButton.setSelection(instrument.isStreamingEnabled());

						if (instrument.hasInhibitDataStorage()) {
							storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
						}
					} else if(instrument.hasInhibitDataStorage()) {
						storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
					} else {
						storeDataEnableButton.setSelection(true);
					}

					// A checkbox whose feature is absent keeps its current selection. Its enabled
					// state is handled by periodicUpdate.
					if (instrument.hasEngineeringUnitsOutput()) {
						engineeringUnitsEnableButton.setSelection(instrument.isEngineeringUnitsOutputEnabled());
					}

					if (instrument.hasSamplingLED()) {
						samplingLedEnableButton.setSelection(instrument.isSamplingLEDEnabled());
					}

					// Log-on-power-up is only offered on instruments with an external power
					// connector.
					if (instrument.hasExternalPowerConnector()) {
						logOnPowerUpButton.setEnabled(true);
						logOnPowerUpButton.setSelection(instrument.isAutoRunEnabled());
					} else {
						logOnPowerUpButton.setEnabled(false);
					}
				} catch (RBRInstrumentException e) {
					LOG.error(e.getMessage());
				}
			}
		});

		instrument.addPropertyChangeListener(this);
	}

	/**
	 * Listens to property changes from the instrument.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only USER_CHANGE events, and only while the setup page has refreshvalues set, trigger an
		// update; every other property is ignored.
		if (InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())) {
			if (setupPage.refreshvalues) {
				periodicUpdate();
			}
		}
	}

	/**
	 * Polls roughly once per second. Each pass only queues periodicUpdate, so it never touches
	 * widgets itself.
	 */
	class MainUpdateThread extends Thread {
		@Override
		public void run() {
			while (setupPage.runthreads && !Display.getDefault().isDisposed()) {
				if (setupPage.refreshvalues)
					if (instrument != null) {
						periodicUpdate();
					}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is logged and the loop carries on; it does not end the thread.
					LOG.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Reloads the widgets from the model. The revert button's state is not changed here.
	 */
	public void revert() {
		LOG.info("Reverting HW to UI");
		populate();

	}

	/**
	 * Marks whether any of the instrument's channels is a generic channel.
	 */
	protected void setHasGenericCard() {
		MeasuredChannel[] measuredChannels = null;
		try {
			measuredChannels = instrument.getInstrumentChannels();
		} catch (Exception e) {
			return;
		}
		for (MeasuredChannel measuredChannel : measuredChannels) {
			if(measuredChannel.getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
				hasGenericCard = true;
				break;
			}
		}
	}
}
