/*
 * Builds an SWT tab that shows and edits an instrument's averaging, 6 Hz profiling, thresholding,
 * hysteresis and auto-ranging gain settings, all read from and written straight to a
 * ClientLoggerModel. The constructor starts a background thread that, about once a second, queues
 * periodicUpdate on the UI thread; that pass enables or disables widgets from the instrument's
 * state, capabilities and current settings. createTabContent (normally reached through fillTab)
 * builds the widgets, registers this object for the model's property events and queues populate,
 * which copies instrument values into the widgets. Widget listeners push each user edit back to
 * the model, and USER_CHANGE events trigger an extra periodicUpdate. dispose removes the property
 * listener.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.AutoRangingInfo.RangeGainInfo;
import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners.ThresholdingValueListener;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The Advanced Tab of the Instrument Configure page.<br>
 * Deals with the following:<br>
 * <ul>
 * <li> 6Hz Profile Enable
 * <li> Averaging Enable
 * <li> Thresholding configuration
 * <li> Hysteresis configuration
 * </ul>
 */
public class InstrumentAdvancedConfigurationTab implements IPropertyChangeListener {

	private static final Logger LOG = Logger.getLogger(InstrumentAdvancedConfigurationTab.class);

	/**
	 * Localised labels and tooltips, resolved from the Messages bundle once when the class is
	 * initialised; they are public so other code can reuse the same text.
	 */
	public static final String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
	public static final String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
	public static final String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;;
	public static final String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;
	public static final String ENABLE_6HZ = Messages.InstrumentConfigurePage_ENABLE_6HZ;;
	public static final String ENABLE_6HZ_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;
	public static final String ENABLE_AVERAGING = Messages.InstrumentConfigurePage_ENABLE_AVERAGING;;
	public static final String ENABLE_AVERAGING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_AVERAGING_TOOL_TIP;
	public static final String ENABLE_DATA_STORAGE = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;;
	public static final String ENABLE_DATA_STORAGE_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
	public static final String ENABLE_ENG_UNITS = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;;
	public static final String ENABLE_ENG_UNITS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP ;
	public static final String ENABLE_HYSTERESIS = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS;;
	public static final String ENABLE_HYSTERESIS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_HYSTERESIS_TOOL_TIP;
	public static final String ENABLE_LED = Messages.InstrumentConfigurePage_ENABLE_LED;;
	public static final String ENABLE_LED_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
	public static final String ENABLE_LOGONPOWERUP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP;;
	public static final String ENABLE_LOGONPOWERUP_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LOGONPOWERUP_TOOL_TIP;
	public static final String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;;
	public static final String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static final String ENABLE_THRESHOLDING = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING;
	public static final String ENABLE_THRESHOLDING_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_THRESHOLDING_TOOL_TIP;;
	public static final String REVERT_BUTTON = Messages.InstrumentConfigurePage_REVERT_BUTTON;
	public static final String THRESHOLDING_CHECK_INTERVAL = Messages.InstrumentConfigurePage_THRESHOLDING_CHECK_INTERVAL;
	public static final String THRESHOLDING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_THRESHOLDING_COMP_TOOLTIP;
	public static final String AVERAGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AVERAGING_COMP_TOOLTIP;
	public static final String HYSTERESIS_COMP_TOOLTIP = Messages.InstrumentConfigurePage_HYSTERESIS_COMP_TOOLTIP;
	public static final String PROFILING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_PROFILING_COMP_TOOLTIP;
	public static final String AUTORANGING_COMP_TOOLTIP = Messages.InstrumentConfigurePage_AUTORANGING_COMP_TOOLTIP;
	public static final String TAB_TITLE = Messages.InstrumentAdvancedConfigurationTab_TAB_TITLE;

	/**
	 * Tab folder that fillTab uses both as the parent for the content composite and as the owner
	 * of the new tab item.
	 */
	TabFolder folder;
	/**
	 * Set to SWT.NONE in the constructor and passed as the style of the main composite and of each
	 * feature sub-composite.
	 */
	Integer style;

	/**
	 * Model through which every instrument read and write in this tab goes; this tab registers
	 * itself on it as a property change listener.
	 */
	ClientLoggerModel instrument;
	/**
	 * Owning page; it supplies the form toolkit, the instrument state, the isActive check and the
	 * runthreads and refreshvalues flags that gate the background refresh.
	 */
	InstrumentSetupPage setupPage;
	/**
	 * Started in the constructor, before any widget exists, so periodicUpdate has to cope with a
	 * null mainComposite.
	 */
	private final MainUpdateThread mainUpdateThread;

	/**
	 * Stays null until createTabContent runs; the queued UI work checks it for disposal before
	 * touching any widget.
	 */
	private Composite mainComposite;
	private Button profilingEnableButton;
	private Button averagingEnableButton;
	private Composite thresholdingSubComposite;
	private Composite averagingSubComposite;
	private Composite profilingSubComposite;
	private Composite autorangingSubComposite;
	private Button thresholdingEnableButton;
	private Combo channelCombo;
	private Combo relativeCombo;
	private Combo autorangingCombo;
	private Combo autorangingModeCombo;
	private Combo autorangingGainCombo;
	private Text thresholdingValueText;
	private Label thresholdingPeriodLabel;
	private Composite hysteresisSubComposite;
	private Button hysteresisEnableButton;
	private CDateTime  hysteresisDurationCDateTime;
	private Label hysteresisDurationLabel;
	private Button revertSettingsButton;
	private CDateTime  thresholdingPeriodControl;
	private CDateTime averagingPeriodControl;
	private static final int MIN_AVERAGING_DURATION_IN_SECONDS = 1;

	/**
	 * Parallel to thresholdingChannelIndices: item i of channelCombo shows the name at i and
	 * stands for the instrument channel number stored at i. Not final because populate replaces it
	 * with a new list.
	 */
	private ArrayList<String> thresholdingChannelNames = new ArrayList<String>();
	/**
	 * Instrument channel numbers behind the thresholding combo items, in combo order;
	 * ChannelListener and populate translate between combo position and channel number through
	 * this list.
	 */
	private final ArrayList<Integer> thresholdingChannelIndices = new ArrayList<Integer>();

	/**
	 * First of three parallel lists built by populate, all indexed by autorangingCombo item
	 * position: display name, instrument channel number and the channel's range and gain table.
	 */
	private ArrayList<String> autoRangingChannelNames = new ArrayList<String>();
	private final ArrayList<Integer> autoRangingChannelIndices = new ArrayList<Integer>();
	/**
	 * Range table for each auto-ranging combo item; it converts between gain values stored in the
	 * instrument and positions in autorangingGainCombo.
	 */
	private final ArrayList<RangeGainInfo> autoRangingGainInfo = new ArrayList<RangeGainInfo>();

	public ISelectionListener listener;

	/**
	 * Handles edits in thresholdingValueText; populate disables it while it sets the text itself
	 * and enables it again afterwards.
	 */
	private ThresholdingValueListener thresholdingValueListener;
	/**
	 * Kept in fields, unlike most listeners, because populate detaches and reattaches the two
	 * period listeners around its own setSelection calls.
	 */
	private SelectionListener averagingPeriodListener;
	private SelectionListener thresholdingPeriodListener;
	/**
	 * Channel array most recently read from the instrument; populate and AutorangingModeListener
	 * read it again before each use.
	 */
	private MeasuredChannel[] measuredchannels = null;
	/**
	 * Position in autorangingCombo of the channel being edited; set by populate and by
	 * AutorangingChannelListener and used to index the three auto-ranging lists. It stays null
	 * when no auto-ranging channel has been found.
	 */
	private Integer autorangingSelection;



	/**
	 * Only stores references and starts the refresh thread; widgets are created later by
	 * createTabContent or fillTab.
	 */
	public InstrumentAdvancedConfigurationTab(InstrumentSetupPage setupPage, ClientLoggerModel instrument, TabFolder folder) {
		this.folder = folder;
		this.style = SWT.NONE;
		this.instrument = instrument;
		this.setupPage = setupPage;

		// Reads the channel list and stops at the first channel whose key matches the generic
		// channel key; it returns early if reading the channels throws.
		setHasGenericCard();

		// The thread keeps running until setupPage.runthreads becomes false or the default display
		// is disposed.
		mainUpdateThread = new MainUpdateThread();
		mainUpdateThread.start();
	}

	/**
	 * Creates the tab content within the specified parent composite.
	 * @param parent the composite to populate with tab content
	 */
	public void createTabContent(Composite parent) {

		// The toolkit is used only to create the horizontal separators between groups.
		final FormToolkit formToolkit = this.setupPage.getFormToolkit();

		// Shared font for the combos, whose items carry calibration names and unit strings.
		Font unicodeFont = FontConstants.getDefaultUnicodeFont();

		// The capability queries below can throw RBRInstrumentException; if one does, the
		// remaining widgets are not built, but listener registration and populate after the catch
		// still run.
		try {
			mainComposite = new Composite(parent, style);
			GridData gd_secondc = new GridData(SWT.FILL, SWT.FILL, false, false);
			mainComposite.setLayoutData(gd_secondc);
			GridLayout glayoutC2 = new GridLayout();
			glayoutC2.makeColumnsEqualWidth = false;
			glayoutC2.verticalSpacing = 2;
			glayoutC2.marginHeight = 2;
			mainComposite.setLayout(glayoutC2);

			// ----- averaging sub group ---------------------------
			averagingSubComposite = new Composite(mainComposite, instrument.hasAveraging().booleanValue()?style:SWT.NONE);
			GridData gd_averagingSubComposite = new GridData(SWT.FILL, SWT.CENTER, false, false);
			averagingSubComposite.setLayoutData(gd_averagingSubComposite);
			GridLayout gridLayout_averagingSubComposite = new GridLayout();
			gridLayout_averagingSubComposite.numColumns = 4;
			gridLayout_averagingSubComposite.makeColumnsEqualWidth = true;
			gridLayout_averagingSubComposite.verticalSpacing = 2;
			gridLayout_averagingSubComposite.marginHeight = 2;
			averagingSubComposite.setLayout(gridLayout_averagingSubComposite);
			averagingEnableButton = new Button(averagingSubComposite, SWT.CHECK);
			averagingEnableButton.setText(ENABLE_AVERAGING);
			averagingEnableButton.setToolTipText(ENABLE_AVERAGING_TOOL_TIP);
			averagingEnableButton.addSelectionListener(new AveragingListener());
			averagingPeriodControl = new CDateTime(averagingSubComposite, 67108865);
			GridData gld_averagingPeriodControl = new GridData(SWT.FILL, SWT.CENTER, true, false);
			averagingPeriodControl.setLayoutData(gld_averagingPeriodControl);
			// The control's selection is in milliseconds, so this floor is one second;
			// AveragingPeriodListener divides by 1000 to get whole seconds for the instrument.
			averagingPeriodControl.setMinimum(1000L);
			averagingPeriodListener = new AveragingPeriodListener();
			averagingPeriodControl.addSelectionListener(averagingPeriodListener);

			// Separator between the averaging row and the profiling, thresholding and hysteresis
			// groups.
			Label label = formToolkit.createSeparator(mainComposite, SWT.HORIZONTAL);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			// ----- Profiling subgroup ---------------------------
			profilingSubComposite = new Composite(mainComposite, instrument.has6HzProfiling().booleanValue()?style:SWT.NONE);
			profilingSubComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			GridLayout profilingSubCompositeGL = new GridLayout();
			profilingSubCompositeGL.verticalSpacing=2;
			profilingSubCompositeGL.marginHeight=2;
			profilingSubComposite.setLayout(profilingSubCompositeGL);

			profilingEnableButton = new Button(profilingSubComposite, SWT.CHECK);
			profilingEnableButton.setText(ENABLE_6HZ);
			profilingEnableButton.setToolTipText(ENABLE_6HZ_TOOL_TIP);
			profilingEnableButton.addSelectionListener(new ProfilingListener());

			// ----- Thresholding sub group ---------------------------
			thresholdingSubComposite = new Composite(mainComposite, instrument.hasThresholding()?style:SWT.NONE);
			GridLayout gridLayout_1 = new GridLayout();
			gridLayout_1.numColumns = 3;
			gridLayout_1.verticalSpacing=2;
			gridLayout_1.marginHeight=2;
			thresholdingSubComposite.setLayout(gridLayout_1);
			GridData thresholdingSubCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			thresholdingSubComposite.setLayoutData(thresholdingSubCompositeGridData);
			thresholdingEnableButton = new Button(thresholdingSubComposite, SWT.CHECK);
			thresholdingEnableButton.setText(ENABLE_THRESHOLDING);
			thresholdingEnableButton.setToolTipText(ENABLE_THRESHOLDING_TOOL_TIP);
			thresholdingEnableButton.addSelectionListener(new ThresholdingListener());
			thresholdingPeriodLabel = new Label(thresholdingSubComposite, SWT.NONE);
			thresholdingPeriodLabel.setText(THRESHOLDING_CHECK_INTERVAL);
			thresholdingPeriodLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			thresholdingPeriodControl = new CDateTime(thresholdingSubComposite, 67108865);
			GridData gld_thresholdingPeriodControl = new GridData(SWT.FILL, SWT.FILL, false, false);
			gld_thresholdingPeriodControl.widthHint = 75;
			thresholdingPeriodControl.setLayoutData(gld_thresholdingPeriodControl);
			// Zero is allowed so a zero period read from the instrument can be shown;
			// ThresholdingListener raises the minimum to 1000 ms when thresholding is switched on
			// with a zero period.
			thresholdingPeriodControl.setMinimum(0L);
			thresholdingPeriodListener = new ThresholdingPeriodListener();
			thresholdingPeriodControl.addSelectionListener(thresholdingPeriodListener);
			channelCombo = new Combo(thresholdingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData gdCC = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			gdCC.widthHint = 200;
			channelCombo.setLayoutData(gdCC);
			// A blank placeholder item gives the combo an initial width until populate puts the
			// real channel names in.
			channelCombo.setItems(new String[] { "           " });
			channelCombo.addSelectionListener(new ChannelListener());
			channelCombo.setFont(unicodeFont);
			relativeCombo = new Combo(thresholdingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Item 0 (">") stands for thresholding when greater than and item 1 ("<") for less
			// than, in both RelativeListener and populate.
			relativeCombo.setItems(new String[] { ">", "<" });
			relativeCombo.addSelectionListener(new RelativeListener());
			relativeCombo.setFont(unicodeFont);
			relativeCombo.pack();
			thresholdingValueText = new Text(thresholdingSubComposite, SWT.BORDER | SWT.SINGLE);
			GridData gd_thresholdingValueText = new GridData(SWT.FILL, SWT.FILL, false, true);
			gd_thresholdingValueText.widthHint = 100;
			thresholdingValueText.setLayoutData(gd_thresholdingValueText);
			// Blank text sizes the field for pack; populate replaces it with the formatted value
			// or an empty string.
			thresholdingValueText.setText("                 ");
			thresholdingValueText.pack();
			// The value listener is built after the text field exists and gets both the model and
			// the field.
			this.thresholdingValueListener = new ThresholdingValueListener(instrument, thresholdingValueText);

			// ----- Hysteresis sub group ---------------------------
			hysteresisSubComposite = new Composite(mainComposite, instrument.hasThresholdingHysteresis().booleanValue()?style:SWT.NONE);
			GridLayout hysteresisSubCompositeGridLayout = new GridLayout();
			hysteresisSubCompositeGridLayout.numColumns = 5;
			hysteresisSubCompositeGridLayout.verticalSpacing=2;
			hysteresisSubCompositeGridLayout.marginHeight=2;
			hysteresisSubComposite.setLayout(hysteresisSubCompositeGridLayout);
			GridData hysteresisSubCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			hysteresisSubCompositeGridData.grabExcessHorizontalSpace = true;
			hysteresisSubComposite.setLayoutData(hysteresisSubCompositeGridData);

			hysteresisEnableButton = new Button(hysteresisSubComposite, SWT.CHECK);
			hysteresisEnableButton.setText(ENABLE_HYSTERESIS);
			hysteresisEnableButton.setToolTipText(ENABLE_HYSTERESIS_TOOL_TIP);
			hysteresisEnableButton.addSelectionListener(new HysteresisListener());
			// Hysteresis duration is also shown in milliseconds; populate converts the
			// instrument's sample count to this unit and setHyteresisValue converts it back.
			hysteresisDurationCDateTime = new CDateTime(hysteresisSubComposite, 67117057);
			hysteresisDurationCDateTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			// One second is shown until populate loads the instrument's own hysteresis duration.
			hysteresisDurationCDateTime.setSelection(1000l);
			hysteresisDurationCDateTime.addSelectionListener(new HysteresisDurationListener());

			Label divider2 = formToolkit.createSeparator(mainComposite, SWT.HORIZONTAL);
			divider2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			// Only decides the style of the auto-ranging sub-composite; populate rescans the
			// channels to build the auto-ranging lists.
			Boolean hasRangeSwitchableChannels = false;
			measuredchannels = instrument.getInstrumentChannels();
			for (final MeasuredChannel measuredchannel : measuredchannels) {
				if(measuredchannel.getType().isAutoRanging()){
					hasRangeSwitchableChannels = true;
					break;
				}
			}

			// ----- Autoranging sub group ---------------------------
			autorangingSubComposite = new Composite(mainComposite, hasRangeSwitchableChannels ? style : SWT.NONE);
			GridLayout autorangingSubCompositeGridLayout = new GridLayout();
			autorangingSubCompositeGridLayout.numColumns = 5;
			autorangingSubCompositeGridLayout.verticalSpacing=2;
			autorangingSubCompositeGridLayout.marginHeight=2;
			autorangingSubComposite.setLayout(autorangingSubCompositeGridLayout);
			GridData autorangingSubCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			hysteresisSubCompositeGridData.grabExcessHorizontalSpace = true;
			autorangingSubComposite.setLayoutData(autorangingSubCompositeGridData);

			// Channel selector for auto-ranging; populate fills it from autoRangingChannelNames
			// and selects the first entry.
			autorangingCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			final GridData gdAC = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gdAC.widthHint = 200;
			autorangingCombo.setLayoutData(gdAC);
			autorangingCombo.setItems(new String[] { "           " });
			autorangingCombo.addSelectionListener(new AutorangingChannelListener());
			autorangingCombo.setFont(unicodeFont);

			autorangingModeCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			final GridData autorangingModeComboGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
			autorangingModeCombo.setLayoutData(autorangingModeComboGD);
			// Item 0 ("Auto-ranging") corresponds to gain switching mode 3 and item 1 ("Fixed
			// gain") to modes 0 to 2, as mapped by populate, AutorangingChannelListener and
			// AutorangingModeListener.
			autorangingModeCombo.setItems(new String[] { "Auto-ranging", "Fixed gain" });
			autorangingModeCombo.addSelectionListener(new AutorangingModeListener());
			autorangingModeCombo.setFont(unicodeFont);
			autorangingModeCombo.pack();
			autorangingGainCombo = new Combo(autorangingSubComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			final GridData autorangingGainComboGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
			autorangingGainComboGD.widthHint = 100;
			autorangingGainCombo.setLayoutData(autorangingGainComboGD);
			// Placeholder until the selected channel's range table supplies the gain list.
			autorangingGainCombo.setItems(new String[] { "          " });
			autorangingGainCombo.addSelectionListener(new AutorangingGainListener());
			autorangingGainCombo.setFont(unicodeFont);

		} catch (RBRInstrumentException e) {
			LOG.error(e.getMessage());
		}

		// Registered only after the widgets exist, so USER_CHANGE events can safely drive
		// periodicUpdate.
		instrument.addPropertyChangeListener(this);

		// Queues the first load of instrument values into the freshly built widgets.
		populate();
	}

	/**
	 * Only unregisters the property listener; the refresh thread is governed by
	 * setupPage.runthreads.
	 */
	public void dispose() {
		instrument.removePropertyChangeListener(this);
	}

	/**
	 * Builds the content on a composite obtained for the folder, then wraps that composite in a
	 * tab item titled TAB_TITLE.
	 */
	public void fillTab() {
		final Composite tabComp = RBRComposite.get(folder);
		createTabContent(tabComp);
		RBRTabItem.get(folder, TAB_TITLE, tabComp);
	}

	/**
	 * Safe to call from any thread, because all widget work is queued with asyncExec onto the UI
	 * thread; nothing happens if the tab is not built, already disposed or the page is inactive.
	 */
	private void periodicUpdate() {
		final Display display = Display.getDefault();
		display.asyncExec(() -> {
			if ((mainComposite != null) && !mainComposite.isDisposed() && setupPage.isActive()) {

				// Configure the widgets based on the configuration options and the state of the instrument
				try {
					final RBRInstrumentState state = setupPage.getInstrumentState();
					// While the instrument is logging, waiting to log, profiling or erasing
					// memory, every editable control is deactivated because its configuration
					// cannot change then.
					if ((state == RBRInstrumentState.STATE_LOGGING) || (state == RBRInstrumentState.STATE_NOT_YET_LOGGING) || (state == RBRInstrumentState.STATE_ERASING_MEMORY)
							|| (state == RBRInstrumentState.STATE_LOGGING_PROFILE)) {
						WidgetUtilities.deactivate(profilingEnableButton);
						WidgetUtilities.deactivate(thresholdingEnableButton);
						WidgetUtilities.deactivate(channelCombo);
						WidgetUtilities.deactivate(relativeCombo);
						WidgetUtilities.deactivate(thresholdingValueText);
						WidgetUtilities.deactivate(thresholdingPeriodControl);
						WidgetUtilities.deactivate(thresholdingPeriodLabel);
						WidgetUtilities.deactivate(hysteresisEnableButton);
						WidgetUtilities.deactivate(hysteresisDurationLabel);
						WidgetUtilities.deactivate(hysteresisDurationCDateTime);
						WidgetUtilities.deactivate(profilingEnableButton);
						WidgetUtilities.deactivate(averagingEnableButton);
						WidgetUtilities.deactivate(averagingPeriodControl);

						WidgetUtilities.deactivate(autorangingCombo);
						WidgetUtilities.deactivate(autorangingModeCombo);
						WidgetUtilities.deactivate(autorangingGainCombo);
					} else {

						// The profiling checkbox is re-synchronised with the instrument on every
						// pass, not only in populate.
						if (instrument.has6HzProfiling()) {
							profilingEnableButton.setSelection(instrument.is6HzProfilingEnabled());
							profilingEnableButton.setEnabled(true);
						}
						else{
							profilingEnableButton.setEnabled(false);
						}
						// The four combinations of profiling and averaging support are handled one
						// by one; both features absent leaves all their controls off.
						if(!instrument.has6HzProfiling() && !instrument.hasAveraging()){
							WidgetUtilities.deactivate(profilingEnableButton);
							WidgetUtilities.deactivate(averagingEnableButton);
							WidgetUtilities.deactivate(averagingPeriodControl);
						}
						else if(instrument.has6HzProfiling() && instrument.hasAveraging()){
							if(instrument.is6HzProfilingEnabled()){
								profilingEnableButton.setEnabled(true);
								averagingEnableButton.setEnabled(false);
								WidgetUtilities.deactivate(averagingPeriodControl);
							}
							else{
								if(instrument.isAveragingEnabled()){
									WidgetUtilities.activate(averagingEnableButton);
									WidgetUtilities.activate(averagingPeriodControl);

									WidgetUtilities.deactivate(profilingEnableButton);

									WidgetUtilities.deactivate(thresholdingEnableButton);
									WidgetUtilities.deactivate(channelCombo);
									WidgetUtilities.deactivate(relativeCombo);
									WidgetUtilities.deactivate(thresholdingValueText);
									WidgetUtilities.deactivate(thresholdingPeriodControl);
									WidgetUtilities.deactivate(thresholdingPeriodLabel);
									WidgetUtilities.deactivate(hysteresisEnableButton);
									WidgetUtilities.deactivate(hysteresisDurationCDateTime);
									WidgetUtilities.deactivate(hysteresisDurationLabel);
								}
								else if (!instrument.is6HzProfilingEnabled() && !instrument.isAveragingEnabled()) {
									WidgetUtilities.activate(profilingEnableButton);
									WidgetUtilities.activate(averagingEnableButton);
									WidgetUtilities.deactivate(averagingPeriodControl);
								}
							}
						}
						else if(instrument.has6HzProfiling() && !instrument.hasAveraging()){
							WidgetUtilities.activate(profilingEnableButton);
							WidgetUtilities.deactivate(averagingPeriodControl);
							WidgetUtilities.deactivate(averagingEnableButton);
						}
						else if(!instrument.has6HzProfiling() && instrument.hasAveraging()){
							WidgetUtilities.deactivate(profilingEnableButton);
							WidgetUtilities.activate(averagingEnableButton);
							if(instrument.isAveragingEnabled()){
								WidgetUtilities.activate(averagingPeriodControl);
							}
							else{
								WidgetUtilities.deactivate(averagingPeriodControl);
							}
						}

						// This block runs after the averaging logic and can override it; for
						// example with thresholding enabled it deactivates the averaging checkbox
						// and period even though the branch above activated them.
						if (instrument.hasThresholding() && !instrument.isAveragingEnabled()) {
							WidgetUtilities.activate(thresholdingEnableButton);
							if (instrument.isThresholdingEnabled()) {
								WidgetUtilities.activate(channelCombo);
								WidgetUtilities.activate(relativeCombo);
								WidgetUtilities.activate(thresholdingValueText);
								WidgetUtilities.activate(thresholdingPeriodControl);
								WidgetUtilities.activate(thresholdingPeriodLabel);

								WidgetUtilities.deactivate(averagingEnableButton);
								WidgetUtilities.deactivate(averagingPeriodControl);

								// Hysteresis widgets are active only when thresholding is
								// supported, not blocked by averaging and enabled, and the
								// instrument supports hysteresis.
								if (instrument.hasThresholdingHysteresis()) {
									WidgetUtilities.activate(hysteresisEnableButton);
									if (instrument.isThresholdingHysteresisEnabled()) {
										WidgetUtilities.activate(hysteresisDurationLabel);
										WidgetUtilities.activate(hysteresisDurationCDateTime);
									} else {
										WidgetUtilities.deactivate(hysteresisDurationCDateTime);
										WidgetUtilities.deactivate(hysteresisDurationLabel);
									}
								} else {
									WidgetUtilities.deactivate(hysteresisEnableButton);
									WidgetUtilities.deactivate(hysteresisDurationCDateTime);
									WidgetUtilities.deactivate(hysteresisDurationLabel);
								}
							} else {
								WidgetUtilities.deactivate(channelCombo);
								WidgetUtilities.deactivate(relativeCombo);
								WidgetUtilities.deactivate(thresholdingValueText);
								WidgetUtilities.deactivate(thresholdingPeriodControl);
								WidgetUtilities.deactivate(thresholdingPeriodLabel);
								WidgetUtilities.deactivate(hysteresisEnableButton);
								WidgetUtilities.deactivate(hysteresisDurationCDateTime);
								WidgetUtilities.deactivate(hysteresisDurationLabel);
							}
						} else {
							WidgetUtilities.deactivate(thresholdingEnableButton);
							WidgetUtilities.deactivate(channelCombo);
							WidgetUtilities.deactivate(relativeCombo);
							WidgetUtilities.deactivate(thresholdingValueText);
							WidgetUtilities.deactivate(thresholdingPeriodControl);
							WidgetUtilities.deactivate(thresholdingPeriodLabel);
							WidgetUtilities.deactivate(hysteresisEnableButton);
							WidgetUtilities.deactivate(hysteresisDurationCDateTime);
							WidgetUtilities.deactivate(hysteresisDurationLabel);
						}

						// Runs only when populate found auto-ranging channels, so
						// autorangingSelection has been set. Widgets in this group are only
						// activated here; disabling comes from populate, the listeners or the
						// logging branch.
						if(autoRangingChannelNames.size() != 0){
							WidgetUtilities.activate(autorangingCombo);

							// Switching mode of the instrument channel behind the current combo
							// item; modes 2 and 3 let the user change between auto-ranging and
							// fixed gain.
							final Integer autorangingMode = instrument.getAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection));
							switch(autorangingMode)
							{
							case 2: case 3:
								WidgetUtilities.activate(autorangingModeCombo);
								break;
							}

							// Index 1 of the mode combo is "Fixed gain", the only mode in which a
							// gain is chosen; in switching mode 0 the gain cannot be changed either.
							if(autorangingModeCombo.getSelectionIndex() == 1 && autorangingMode != 0){
								WidgetUtilities.activate(autorangingGainCombo);
							}
						}
					}
				} catch (RBRInstrumentException e) {
					LOG.error(e.getMessage());
				}
			}
		});

	}

	/**
	 * Copies current instrument settings into the widgets on the UI thread. The property listener
	 * and the widget value listeners are detached first so that programmatic changes here are not
	 * fed back as user edits.
	 */
	protected void populate() {
		instrument.removePropertyChangeListener(this);
		final Display display = Display.getDefault();
		display.asyncExec(() -> {
			// The tab may have been closed between queuing this work and running it.
			if (mainComposite.isDisposed()) {
				return;
			}
			thresholdingChannelNames = new ArrayList<String>();
			autoRangingChannelNames = new ArrayList<String>();
			// keep the index and gain lists aligned with the rebuilt name lists
			thresholdingChannelIndices.clear();
			autoRangingChannelIndices.clear();
			autoRangingGainInfo.clear();

			// Detached so the setSelection and setText calls below do not write values back to the
			// instrument; they are reattached at the end even after a caught exception.
			averagingPeriodControl.removeSelectionListener(averagingPeriodListener);
			thresholdingPeriodControl.removeSelectionListener(thresholdingPeriodListener);
			thresholdingValueListener.disable();
			try {

				instrument.isHardwareConnected();

				// ----- Profiling
				if (instrument.has6HzProfiling()) {
					profilingEnableButton.setSelection(instrument.is6HzProfilingEnabled());
				} else {
					profilingSubComposite.setBackground(Colours.GRAY);
					profilingSubComposite.setToolTipText(PROFILING_COMP_TOOLTIP);
					profilingEnableButton.setBackground(Colours.GRAY);
				}

				// ----- Averaging
				if (instrument.hasAveraging()) {
					averagingEnableButton.setSelection(instrument.isAveragingEnabled());
					// The instrument stores seconds and the control milliseconds, so for example 5
					// s is shown as 5000.
					averagingPeriodControl.setSelection(instrument.getAveragingDurationInSeconds()*1000L);
				} else {
					averagingSubComposite.setBackground(Colours.GRAY);
					averagingSubComposite.setToolTipText(AVERAGING_COMP_TOOLTIP);
					averagingEnableButton.setBackground(Colours.GRAY);
					averagingPeriodControl.setBackground(Colours.GRAY);
				}
				try {
					// For each auto-ranging channel the three auto-ranging lists grow together:
					// the name "calibration (unit)", the channel position n, and a range table
					// chosen by channel key. Any auto-ranging key not listed falls back to the
					// generic fluorometry table.
					measuredchannels = instrument.getInstrumentChannels();
					for (int n = 0; n < measuredchannels.length; n++) {
						IChannelType ctype;
						if(measuredchannels[n].getType().isAutoRanging()){
							ctype = measuredchannels[n].getType();
							autoRangingChannelNames.add(ctype.getCalibrationName() + " (" + ctype.getUnit() + ")");
							autoRangingChannelIndices.add(Integer.valueOf(n));

							if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_TURBIDITY.getKey())){
								autoRangingGainInfo.add(RangeGainInfo.TURNER_TURBIDITY_RANGES);
							}
							else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURBIDITY.getKey())){
								autoRangingGainInfo.add(RangeGainInfo.SEAPOINT_TURBIDITY_RANGES);
							}
							else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())){
								autoRangingGainInfo.add(RangeGainInfo.SEAPOINT_FLUOROMETRY_UV_RANGES);
							}
							else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_CHLOROPHYLL_A.getKey())){
								autoRangingGainInfo.add(RangeGainInfo.TURNER_CHLOROPHYLL_RANGES);
							}
							else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOCYANIN.getKey())
									|| measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_PHYCOERYTHRIN.getKey())){
								autoRangingGainInfo.add(RangeGainInfo.TURNER_PHYCO_RANGES);
							}
							else{
								if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_CRUDE_OIL.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_CRUDE_OIL_RANGES);
								}
								else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_BTEX.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_BTEX_RANGES);
								}
								else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_CDOM.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_CDOM_RANGES);
								}
								else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_CYANOBACTERIA.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_CYANOBATERIA_RANGES);
								}
								else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_FLUOROESCEIN_DYE.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_FLUORESCEIN_RANGES);
								}
								else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_OPTICAL_BRIGHTENERS.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_OPTICAL_BRIGHTENERS_RANGES);
								}
								else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_REFINED_FUELS.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_REFINED_FUELS_RANGES);
								}
								else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_RHODAMINE_DYE.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_RHODAMINE_RANGES);
								}
								else if(measuredchannels[n].getType().getKey().equals(ChannelKeyEnum.TURNER_GENERIC.getKey())){
									autoRangingGainInfo.add(RangeGainInfo.TURNER_GENERIC_RANGES);
								}
								else{
									autoRangingGainInfo.add(RangeGainInfo.SEAPOINT_FLUOROMETRY_GENERIC_RANGES);
								}
							}

							LOG.debug("Using channel for thresholding combo: " + ctype.getCalibrationName());
						}
						else{
							LOG.debug("Not using channel for autoranging combo: " + measuredchannels[n].getType().getCalibrationName());
						}
					}

					// Define default setup before updating options
					if(autoRangingChannelNames.size() != 0){
						autorangingCombo.setItems(autoRangingChannelNames.toArray(new String[autoRangingChannelNames.size()]));
						autorangingCombo.select(0);
						autorangingCombo.setText(autoRangingChannelNames.get(0));

						autorangingSelection = autorangingCombo.getSelectionIndex();
						instrument.getAutoRangingSensorType(autoRangingChannelIndices.get(autorangingSelection));
						autorangingGainCombo.setItems(autoRangingGainInfo.get(autorangingSelection).getRangesForDisplay());

						final Integer autorangingMode = instrument.getAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection));
						Integer gain = instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection));

						// Modes 0 to 2 are shown as fixed gain: mode 0 locks both combos, mode 1
						// allows only the gain, mode 2 allows both. Mode 3 is auto-ranging with
						// the gain combo locked; any mode above 3 leaves the combos as they are.
						if(autorangingMode < 3){
							autorangingModeCombo.select(1);
							autorangingModeCombo.setText(autorangingModeCombo.getItem(1));

							if(autorangingMode == 0){
								autorangingModeCombo.setEnabled(false);
								autorangingGainCombo.setEnabled(false);
								// The instrument returns a gain value, while the combo needs a
								// position; the range table converts one to the other before
								// getItem.
								gain = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
								autorangingGainCombo.setText(autorangingGainCombo.getItem(gain));
							}
							else if(autorangingMode == 1){
								autorangingModeCombo.setEnabled(false);
								autorangingGainCombo.setEnabled(true);

								gain = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
								autorangingGainCombo.setText(autorangingGainCombo.getItem(gain));
							}
							else if(autorangingMode == 2){
								autorangingModeCombo.setEnabled(true);
								autorangingGainCombo.setEnabled(true);

								gain = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
								autorangingGainCombo.setText(autorangingGainCombo.getItem(gain));
							}
							autorangingSubComposite.update();
						}
						else if(autorangingMode == 3){
							autorangingModeCombo.select(0);
							autorangingModeCombo.setText(autorangingModeCombo.getItem(autorangingSelection));
							autorangingModeCombo.setEnabled(true);

							autorangingGainCombo.select(gain);
							autorangingGainCombo.setText(autorangingGainCombo.getItem(gain));
							autorangingGainCombo.setEnabled(false);
						}
					}
					else{
						autorangingSubComposite.setBackground(Colours.GRAY);
						autorangingCombo.add("No Auto-ranging instrument");
						autorangingCombo.setText("No Auto-ranging instrument");
						autorangingCombo.setEnabled(false);

						autorangingModeCombo.add("n/a");
						autorangingModeCombo.setText("n/a");
						autorangingModeCombo.setEnabled(false);

						autorangingGainCombo.add("n/a");
						autorangingGainCombo.setText("n/a");
						autorangingGainCombo.setEnabled(false);

						autorangingSubComposite.setToolTipText(AUTORANGING_COMP_TOOLTIP);
					}
				} catch (RBRInstrumentException e1) {
					LOG.error(e1.getMessage());
				}
				// ----- Thresholding
				if (instrument.hasThresholding()) {
					thresholdingEnableButton.setSelection(instrument.isThresholdingEnabled());

					try {
						measuredchannels = instrument.getInstrumentChannels();
						for (int n = 0; n < measuredchannels.length; n++) {
							IChannelType ctype;
							// Auto-ranging channels in gain switching mode 3 are not offered for thresholding.
							if(measuredchannels[n].getType().isAutoRanging() && instrument.getAutoRangingGainSwitchingMode(n) == 3){
								//skip this channel
								LOG.debug("Not using autoranging channel for thresholding combo: " + measuredchannels[n].getType().getCalibrationName());
							}
							else{
								ctype = measuredchannels[n].getType();
								if(!ctype.getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())){
									thresholdingChannelNames.add(ctype.getCalibrationName() + " (" + ctype.getUnit() + ")");
									thresholdingChannelIndices.add(Integer.valueOf(n));
									LOG.debug("Using channel for thresholding combo: " + ctype.getCalibrationName());
								}
							}
						}
					} catch (RBRInstrumentException e1) {
						LOG.error(e1.getMessage());
					}

					channelCombo.setItems(thresholdingChannelNames.toArray(new String[thresholdingChannelNames.size()]));
					// The instrument holds a channel number, so indexOf turns it into a combo
					// position; if that channel is not offered the result is -1 and SWT ignores
					// the out-of-range select.
					final Integer ndx = instrument.getThresholdingChannelIndex();
					channelCombo.select(thresholdingChannelIndices.indexOf(ndx));

					// true selects ">" at position 0 and false selects "<" at position 1.
					relativeCombo.select(instrument.getThresholdingWhenGreaterThan().booleanValue() ? 0 : 1);
					if (instrument.getThresholdingValue() != null && !instrument.getThresholdingValue().isNaN()) {
						Locale locale = RuskinApplicationManager.getLocale();
						// Formatting follows the application locale, so 12.5 shows as "12.5000"
						// with a point separator and "12,5000" where the locale uses a comma.
						DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(locale);
						// show the value with four decimals
						df.applyPattern("0.0000");
						thresholdingValueText.setText(df.format(instrument.getThresholdingValue()));
					} else {
						// 	no value has been entered  yet for this instrument
						// 	so leave the field empty
						thresholdingValueText.setText("");
					}
					// Seconds from the instrument become milliseconds for the control, for example
					// 2 s becomes 2000.
					thresholdingPeriodControl.setSelection(instrument.getThresholdingSamplingPeriod()*1000L);

					// ----- Hysteresis
					if (instrument.hasThresholdingHysteresis()) {
						hysteresisEnableButton.setSelection(instrument.isThresholdingHysteresisEnabled());
						// Hysteresis is stored as a sample count. With 6 Hz profiling it is shown
						// as whole seconds at six samples a second, so 13 samples become 2 s (2000
						// ms) through integer division.
						long hystSamples = instrument.getThresholdingHysteresisDurationInSamples();
						Boolean isprofiling = instrument.is6HzProfilingEnabled();
						if(isprofiling){
							hysteresisDurationCDateTime.setMinimum(1000);
							hysteresisDurationCDateTime.setSelection((hystSamples/6)*1000l);
						} else {
							// the hysteresis duration is limited to one day (in milliseconds)
							long sp = instrument.getLoggingSamplingPeriod();
							// The logging period is treated as milliseconds here, and the maximum
							// is the whole number of periods that fit in a day: 250 ms gives
							// 345600 samples and 86400000 ms; 7000 ms gives 12342 samples and
							// 86394000 ms.
							int maximumNumberOfSamples = (int) (86400000L / sp);
							if (maximumNumberOfSamples <= 0) {
								// A logging period longer than a day yields zero samples, so the
								// maximum becomes one period.
								maximumNumberOfSamples = 1;	// always show the smallest number of samples possible
							}
							long maxHysteresisSamplingPeriodInMilis = maximumNumberOfSamples*sp;
							hysteresisDurationCDateTime.setMinimum(instrument.getLoggingSamplingPeriod());
							hysteresisDurationCDateTime.setMaximum(maxHysteresisSamplingPeriodInMilis);
							// Non-profiling display is samples times period, for example 4 samples
							// at 500 ms shows 2000 ms.
							hysteresisDurationCDateTime.setSelection(hystSamples * sp);
						}
					} else {
						hysteresisSubComposite.setBackground(Colours.GRAY);
						hysteresisSubComposite.setToolTipText(HYSTERESIS_COMP_TOOLTIP);
						hysteresisDurationCDateTime.setBackground(Colours.GRAY);
						hysteresisEnableButton.setBackground(Colours.GRAY);
					}
				} else {
					thresholdingSubComposite.setBackground(Colours.GRAY);
					thresholdingSubComposite.setToolTipText(THRESHOLDING_COMP_TOOLTIP);
					thresholdingEnableButton.setBackground(Colours.GRAY);
					thresholdingPeriodLabel.setBackground(Colours.GRAY);
					thresholdingPeriodControl.setBackground(Colours.GRAY);
					// deactivate hysteresis as well
					hysteresisSubComposite.setBackground(Colours.GRAY);
					hysteresisSubComposite.setToolTipText(HYSTERESIS_COMP_TOOLTIP);
					hysteresisDurationCDateTime.setBackground(Colours.GRAY);
					hysteresisEnableButton.setBackground(Colours.GRAY);
				}
			} catch (RBRInstrumentException e) {
				LOG.error(e.getMessage());
			}
			// Reattached only after every value has been set, so later selections again reach the
			// instrument.
			averagingPeriodControl.addSelectionListener(averagingPeriodListener);
			thresholdingPeriodControl.addSelectionListener(thresholdingPeriodListener);
			thresholdingValueListener.enable();
		});
		// Re-added as soon as the UI work is queued; asyncExec does not wait for that work to run.
		instrument.addPropertyChangeListener(this);
	}

	/**
	 * Updates the UI when the user changes one of the instrument values.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {

		// Only USER_CHANGE events matter, and only while the page allows refreshing; they
		// re-evaluate which widgets are enabled at once instead of waiting for the next tick of
		// the thread.
		if (InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())) {
			if (setupPage.refreshvalues) {
				periodicUpdate();
			}
		}
	}

	/**
	 * Rebuilds every widget from the current instrument model values, replacing whatever the
	 * widgets were showing.
	 */
	public void revert() {
		LOG.info("Reverting HW to UI");
		populate();
	}

	protected void setHasGenericCard() {
		MeasuredChannel[] measuredChannels = null;

		try {
			measuredChannels = instrument.getInstrumentChannels();
		} catch (final Exception e) {
			return;
		}

		for (final MeasuredChannel measuredChannel : measuredChannels) {
			if (measuredChannel.getType().getKey().equals(ChannelKeyEnum.GENERIC.getKey())) {
				break;
			}
		}
	}

	/**
	 * Converts the control's milliseconds to whole seconds, then to samples, and writes nothing
	 * outside 1 to 86400 seconds. With profiling 3 s gives 18 samples; otherwise 10 s at a 500 ms
	 * period gives 20, and 10 s at 3000 ms gives 3 through integer division.
	 */
	private void setHyteresisValue() {
		try {
			long durationInSeconds = hysteresisDurationCDateTime.getSelection()/1000l;
			LOG.info("got duration: " + durationInSeconds);
			long samples;
			Boolean isprofiling = instrument.is6HzProfilingEnabled();
			if(durationInSeconds >= 1 && durationInSeconds <= 86400)
			{
				if(isprofiling)
					samples = durationInSeconds*6;
				else
					samples = durationInSeconds*1000l/instrument.getLoggingSamplingPeriod();
				LOG.info("Number of threholing sapmples: " + samples);
				instrument.setThresholdingHysteresisDurationInSamples(samples);
			}
		} catch (RBRInstrumentException e1) {
			LOG.error(e1.getMessage());
		}
	}

	// ################################################## Widget listeners #########################################

	class AutorangingChannelListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				autorangingSelection= autorangingCombo.getSelectionIndex();

				instrument.getAutoRangingSensorType(autoRangingChannelIndices.get(autorangingSelection));
				autorangingGainCombo.setItems(autoRangingGainInfo.get(autorangingSelection).getRangesForDisplay());

				final Integer autorangingMode = instrument.getAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection));
				Integer gain = instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection));

				if(autorangingMode < 3){
					autorangingModeCombo.select(1);
					autorangingModeCombo.setText(autorangingModeCombo.getItem(1));

					if(autorangingMode == 0){
						autorangingModeCombo.setEnabled(false);
						autorangingGainCombo.setEnabled(false);
						gain = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
						autorangingGainCombo.setText(autorangingGainCombo.getItem(gain));
					}
					else if(autorangingMode == 1){
						autorangingModeCombo.setEnabled(false);
						autorangingGainCombo.setEnabled(true);

						gain = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
						autorangingGainCombo.setText(autorangingGainCombo.getItem(gain));
					}
					else if(autorangingMode == 2){
						autorangingModeCombo.setEnabled(true);
						autorangingGainCombo.setEnabled(true);

						gain = autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(gain);
						autorangingGainCombo.setText(autorangingGainCombo.getItem(gain));
					}
				}
				else if(autorangingMode == 3){
					autorangingModeCombo.select(0);
					autorangingModeCombo.setText(autorangingModeCombo.getItem(0));
					autorangingModeCombo.setEnabled(true);

					autorangingGainCombo.select(gain);
					autorangingGainCombo.setText(autorangingGainCombo.getItem(gain));
					autorangingGainCombo.setEnabled(false);
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}

			WidgetUtilities.activate(revertSettingsButton);
		}
	}

	/**
	 * Turns the selected gain position into the instrument's gain value with the chosen channel's
	 * range table and writes it only while the gain combo is enabled.
	 */
	class AutorangingGainListener extends SelectionAdapter{

		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {
				Integer gain = autorangingGainCombo.getSelectionIndex();

				gain = autoRangingGainInfo.get(autorangingCombo.getSelectionIndex()).getGainValueFromGainsIndex(gain);

				if(autorangingGainCombo.isEnabled()){
					instrument.setAutoRangingFixedGain(autoRangingChannelIndices.get(autorangingSelection), gain);
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}

			WidgetUtilities.activate(revertSettingsButton);
		}
	}

	/**
	 * Writes mode 2 for fixed gain or mode 3 for auto-ranging, then rebuilds the thresholding
	 * channel list, because channels in mode 3 are not offered for thresholding.
	 */
	class AutorangingModeListener extends SelectionAdapter{

		@Override
		public void widgetSelected(final SelectionEvent e) {
			// first set auto / fixed to 2 / 3, then update channel selection to update UI values
			// to show if values are set correctly:
			try {
				if(autorangingModeCombo.getEnabled()){
					final Integer index = autorangingModeCombo.getSelectionIndex();

					// fixed gain
					if(index == 1){
						autorangingGainCombo.setEnabled(true);
						instrument.setAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection), 2);
						// Restore the old value
						autorangingGainCombo.setText(autorangingGainCombo.getItem(autoRangingGainInfo.get(autorangingSelection).getGainsIndexFromGainValue(instrument.getAutoRangingFixedGains(autoRangingChannelIndices.get(autorangingSelection)))));
					}
					// auto-ranging
					else if(index == 0){
						autorangingGainCombo.setEnabled(false);
						instrument.setAutoRangingGainSwitchingMode(autoRangingChannelIndices.get(autorangingSelection), 3);
					}
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}

			// The rebuild keeps names and indices aligned by clearing both lists before refilling
			// them from a fresh read of the channels.
			try{
				while(!thresholdingChannelNames.isEmpty()){
					thresholdingChannelNames.remove(0);
				}
				thresholdingChannelIndices.clear();
				measuredchannels = instrument.getInstrumentChannels();
				for (int n = 0; n < measuredchannels.length; n++) {
					IChannelType ctype;
					// Auto-ranging channels in gain switching mode 3 are not offered for thresholding.
					if(measuredchannels[n].getType().isAutoRanging() && instrument.getAutoRangingGainSwitchingMode(n) == 3){
						//skip this channel
						LOG.debug("Not using autoranging channel for thresholding combo: " + measuredchannels[n].getType().getCalibrationName());
					}
					else{
						ctype = measuredchannels[n].getType();
						thresholdingChannelNames.add(ctype.getCalibrationName() + " (" + ctype.getUnit() + ")");
						thresholdingChannelIndices.add(Integer.valueOf(n));
						LOG.debug("Using channel for thresholding combo: " + ctype.getCalibrationName());
					}
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}

			// The previous selection is remembered by its text, because positions shift when a
			// channel joins or leaves the list.
			String selection = channelCombo.getSelectionIndex() == -1 ? "" : channelCombo.getItem(channelCombo.getSelectionIndex());

			channelCombo.setItems(thresholdingChannelNames.toArray(new String[thresholdingChannelNames.size()]));

			// select the same text if existing:
			for(int i=0;i<channelCombo.getItemCount();i++){
				if(channelCombo.getItem(i).equals(selection)){
					channelCombo.select(i);
				}
			}
			// If the previous channel is gone, the first item is selected; a programmatic select
			// does not raise a selection event, so ChannelListener does not run for it.
			if(channelCombo.getSelectionIndex() == -1){
				channelCombo.select(0);
			}

			WidgetUtilities.activate(revertSettingsButton);
		}
	}

	/**
	 * Writes only the flag; the enabled state of the related widgets is worked out in
	 * periodicUpdate.
	 */
	class AveragingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {
				instrument.setAveragingEnabled(averagingEnableButton.getSelection());
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * Milliseconds become whole seconds, so 90000 ms is written as 90 and any sub-second remainder
	 * is dropped.
	 */
	class AveragingPeriodListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {
				LOG.info("averaging: " + (averagingPeriodControl.getSelection()/1000l));
				instrument.setAveragingDurationInSeconds(averagingPeriodControl.getSelection()/1000l);

				WidgetUtilities.activate(revertSettingsButton);
			} catch (RBRInstrumentException ex) {
				LOG.error(ex.getSeverity() + ":" + ex.getMessage());
			}
		}
	}

	/**
	 * Translates the combo position into the instrument channel number through
	 * thresholdingChannelIndices, since some channels are left out of the combo.
	 */
	class ChannelListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
				Integer selectedIndex = channelCombo.getSelectionIndex();
				Integer realIndex = thresholdingChannelIndices.get(selectedIndex);
				instrument.setThresholdingChannelIndex(realIndex);
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * Any change of the duration control is converted to samples and written at once.
	 */
	class HysteresisDurationListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			setHyteresisValue();
		}

	}

	/**
	 * Enabling also writes the currently shown duration, so the instrument's sample count matches
	 * the control.
	 */
	class HysteresisListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {
				if (hysteresisEnableButton.getSelection()) {
					instrument.setThresholdingHysteresisEnabled(true);
					setHyteresisValue();
				} else {
					instrument.setThresholdingHysteresisEnabled(false);
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * Polls once a second and leaves all widget work to periodicUpdate on the UI thread; an
	 * interrupt is only logged, and the loop carries on while the flags allow.
	 */
	class MainUpdateThread extends Thread {
		@Override
		public void run() {
			while (setupPage.runthreads && !Display.getDefault().isDisposed()) {
				if (setupPage.refreshvalues) {
					if (instrument != null) {
						periodicUpdate();
					}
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
	 * Switching profiling rewrites hysteresis because its samples are counted at a different rate.
	 * On: 6 samples, one second at 6 Hz, shown as 1000 ms. Off: 1 sample, shown as one logging
	 * period, which also becomes the control's minimum. The hysteresis is written before the
	 * profiling flag.
	 */
	class ProfilingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {
				if (profilingEnableButton.getSelection()) {
					LOG.info("Profiling enabled");
					long hyst_samples = 6L;
					instrument.setThresholdingHysteresisDurationInSamples(6L);
					hysteresisDurationCDateTime.setMinimum(1000);
					instrument.set6HzProfilingEnabled(true);
					hysteresisDurationCDateTime.setSelection((hyst_samples / 6L)*1000l);
					LOG.warn("Adjusting hysteresis for profiling");
				} else {
					LOG.info("Profiling disabled");
					instrument.setThresholdingHysteresisDurationInSamples(1L);
					instrument.set6HzProfilingEnabled(false);
					long hyst_samples = 1L;
					long sp = instrument.getLoggingSamplingPeriod();
					hysteresisDurationCDateTime.setSelection(hyst_samples * sp);
					hysteresisDurationCDateTime.setMinimum(instrument.getLoggingSamplingPeriod());
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * Position 0 (">") writes true and any other position writes false.
	 */
	class RelativeListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {
				if (relativeCombo.getSelectionIndex() == 0) {
					instrument.setThresholdingWhenGreaterThan(true);
				} else {
					instrument.setThresholdingWhenGreaterThan(false);
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * Enabling with a zero sampling period first sets the control to one second and writes 1 s to
	 * the instrument, so thresholding is never switched on with a zero period.
	 */
	class ThresholdingListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {
				if (thresholdingEnableButton.getSelection()) {
					if (instrument.getThresholdingSamplingPeriod() == 0) {
						thresholdingPeriodControl.setMinimum(1000);
						thresholdingPeriodControl.setSelection(1000);
						instrument.setThresholdingSamplingPeriod(thresholdingPeriodControl.getSelection()/1000L);
					}
					instrument.setThresholdingEnabled(true);
				} else {
					instrument.setThresholdingEnabled(false);
				}
			} catch (RBRInstrumentException e1) {
				LOG.error(e1.getMessage());
			}
		}
	}

	/**
	 * Milliseconds become whole seconds for the instrument, for example 15000 ms becomes 15.
	 */
	class ThresholdingPeriodListener extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {
			try {
				instrument.setThresholdingSamplingPeriod(thresholdingPeriodControl.getSelection()/1000l);
				WidgetUtilities.activate(revertSettingsButton);
			} catch (RBRInstrumentException ex) {
				LOG.error(ex.getSeverity() + ":" + ex.getMessage());
			}
		}
	}
}
