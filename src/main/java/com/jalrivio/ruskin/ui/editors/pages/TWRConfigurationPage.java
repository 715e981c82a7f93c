/*
 * Builds an Eclipse forms page that edits an instrument's output, tide and wave settings, held in
 * a ClientLoggerModel. createFormContent lays out the widgets, attaches one listener per control
 * that writes the new value straight into the model, subscribes the page to the model and calls
 * populate, which copies model values back into the widgets on the UI thread. A USER_CHANGE
 * property event reaches update, which reads the instrument state and posts controlSWT to the UI
 * thread. controlSWT enables or disables controls by that state, by capability flags and by the
 * check boxes, and swaps the wave bandwidth readout for a warning when depth or height is missing
 * or inconsistent. Every controlSWT pass ends with DisplayDirtyStatus, which colours the schedule
 * status label. dispose clears the inherited refresh flags and unsubscribes the page.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.RBRInstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.core.logger.InstrumentOperation;
import com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners.InstrumentAltitudeListener;
import com.jalrivio.ruskin.ui.editors.views.properties.instrument.listeners.MeanDepthListener;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The page is its own property listener on the model. It is added in createFormContent, detached
 * and reattached in populate, and removed in dispose, so model changes marked USER_CHANGE re-run
 * the enable logic while the page lives.
 */
public class TWRConfigurationPage extends RBRInstrumentFormPage implements IPropertyChangeListener
{
	/**
	 * Model exceptions from listeners and helpers are logged through this logger rather than
	 * rethrown; only populate also forwards the problem to the client notifier.
	 */
	private static final Logger LOG = Logger.getLogger(TWRConfigurationPage.class);
	
	/**
	 * Localized texts held as public constants. Several reuse the keys of other pages
	 * (InstrumentConfigurePage, WaveSamplingComposite), so those labels show the same wording as
	 * on those pages.
	 */
	public static final String BAUD_RATE_COMBO_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
	public static final String BAUD_RATE_LABEL = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL;
	public static final String BAUD_RATE_LABEL_TOOL_TIP = Messages.InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
	public static final String ENABLE_DATA_STORAGE = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE;
	public static final String ENABLE_DATA_STORAGE_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
	public static final String ENABLE_ENG_UNITS = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS;
	public static final String ENABLE_ENG_UNITS_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
	public static final String ENABLE_LED = Messages.InstrumentConfigurePage_ENABLE_LED;
	public static final String ENABLE_LED_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
	public static final String ENABLE_STREAMING_DATA = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA;
	public static final String ENABLE_STREAMING_DATA_TOOL_TIP = Messages.InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static final String REVERT_BUTTON = Messages.InstrumentConfigurePage_REVERT_BUTTON;
	public static final String BURST_LENGTH = Messages.TWRConfigurationPage_BURST_LENGTH;
	public static final String BURST_RATE_LABEL = Messages.TWRConfigurationPage_BURST_RATE_LABEL;
	public static final String ENABLE_TIDE_AVERAGING = Messages.TWRConfigurationPage_ENABLE_TIDE_AVERAGING;
	public static final String ENABLE_TIDE_AVERAGING_TOOL_TIP = Messages.TWRConfigurationPage_ENABLE_TIDE_AVERAGING_TOOL_TIP;
	public static final String ENABLE_WAVES = Messages.TWRConfigurationPage_ENABLE_WAVES;
	public static final String EXPECTED_WATER_DEPTH = Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH;
	public static final String EXPECTED_WATER_DEPTH_TOOL_TIP = Messages.TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP;
	public static final String INSTRUMENT_HEIGHT = Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT;
	public static final String INSTRUMENT_HEIGHT_TOOL_TIP = Messages.TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP;
	public static final String TIDE_AVERAGING_DURATION = Messages.TWRConfigurationPage_TIDE_AVERAGING_DURATION;
	public static final String TIDE_SAMPLING_PERIOD = Messages.TWRConfigurationPage_TIDE_SAMPLING_PERIOD;
	public static final String WAVE_BANDWIDTH_MAX_LABEL = Messages.WaveSamplingComposite_WAVE_BANDWIDTH_MAXIMUM_LABEL;
	public static final String WAVE_PERIODS_MIN_LABEL = Messages.WaveSamplingComposite_PERIOD_MIN_RADIO_LABEL;
	public static final String WAVE_SAMPLING_PERIOD = Messages.TWRConfigurationPage_WAVE_SAMPLING_PERIOD;
	/**
	 * Warning texts shown in place of the bandwidth readout. MISSING_ALTITUDE_OR_MEANDEPTH is also
	 * the fallback when createWaveBandwidthWarningSection receives a null warning.
	 */
	public static final String MISSING_ALTITUDE_OR_MEANDEPTH = Messages.TWRConfigurePage_MISSING_ALTITUDE_OR_MEANDEPTH;
	public static final String ALTITUDE_LARGERTHAN_MEANDEPTH = Messages.TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH;
	public static final String CONFIGURATION = Messages.InstrumentConfigurePage_CONFIGURATION;
	
	public ISelectionListener listener;
	
	/**
	 * parent is the section client that holds mainComposite, buttonComposite and errorLabel. The
	 * asyncExec runnables treat its disposal as the sign that the page has closed.
	 */
	protected Composite mainComposite;
	protected Composite buttonComposite;
	protected Composite parent;
	
	private Button revertSettingsButton;
	private Section configureSection;
	
	private Button streamingEnableButton; 
	private Button engineeringUnitsEnableButton;
	private Button storeDataEnableButton;
	private Button samplingLedEnableButton;
	private Combo baudRateDropDown;
	private Label baudRateLabel;
	private Text instrumentAltitudeText;
	private Text meanDepthText;
	private Label loggerStatusLabel;
	private Button waveEnableButton;
	private Label meanDepthLabel;
	private Label instrumentAltitudeLabel;
	/**
	 * The bandwidth and period labels take turns with warningMessage inside bandwidthComposite:
	 * when one set is shown, the other has been disposed. These fields can therefore hold disposed
	 * widgets, so code either checks isDisposed or rebuilds them first.
	 */
	private Label bandwidthDescriptionLabel;
	private Label bandwidthLabel;	
	private Label periodDescriptionLabel;
	private Label periodLabel;
	private Label errorLabel;
	private Label warningMessage;
	
	private CDateTime tideSamplingPeriodCDateTime;
	private Combo burstRateCombo;
	private Label burstRateLabel;
	private Label tideSamplingPeriodLabel;
	private Label spinnerLabel;
	
	private Button tidalAveragingButton;
	private CDateTime tidalAveragingCDateTime;
	private Label tidalAveragingLabel;
	
	private Combo burstLengthCombo;
	private Spinner spinner;
	
	private CDateTime waveSamplingPeriod;
	private Label waveSamplingLabel;
	private Label burstLengthLabel; 

	private WaveEnableListener waveEnableButtonListener;
	private AveragingListener tidalAveragingButtonListener;
	private SelectionListener tideSamplingPeriodCDateTimeChangeListener;
	private TideAveragingTimeChangeListener tidalAveragingCDateTimeChangeListener;
	/**
	 * Both text listeners are kept as fields so populate can detach and reattach the same
	 * instances around programmatic setText calls.
	 */
	private MeanDepthListener meanDepthListener;
	private InstrumentAltitudeListener instrumentAltitudeListener;
	private Composite bandwidthComposite;
	private Composite waveGroup;

	/**
	 * Constructor. 
	 * 
	 * @param formEditor the form editor instance.
	 * @param id the identifier for the page.
	 * @param title the title the tab shows for the page.
	 * @param instrument the model of the instrument this page configures.
	 */
	public TWRConfigurationPage(FormEditor formEditor, final String id, final String title, final ClientLoggerModel instrument) 
	{
        super(formEditor, id, title, instrument);  
	}
	/**
	 * Called from update() when the state of the instrument has changed. Changes the enabled 
	 * states of various SWT items and refreshes the schedule status label.
	 * 
	 * @param transition the new state of the logger
	 */
	private void controlSWT(final RBRInstrumentState transition)
	{		
		try
		{			
			// Busy states (logging, waiting to log, erasing memory) lock every editing control and
			// the revert button. Any other state enables controls by model capability and check
			// box, then rebuilds the bandwidth readout.
			if
			(
					transition == RBRInstrumentState.STATE_LOGGING ||
					transition == RBRInstrumentState.STATE_NOT_YET_LOGGING ||
					transition == RBRInstrumentState.STATE_ERASING_MEMORY
			)		
			{
				// The busy branch reads nothing from the model, so capability flags do not matter
				// here.
				WidgetUtilities.deactivate(meanDepthText);
				WidgetUtilities.deactivate(instrumentAltitudeText);
				WidgetUtilities.deactivate(instrumentAltitudeLabel);
				
				WidgetUtilities.deactivate(burstRateCombo);
				WidgetUtilities.deactivate(tideSamplingPeriodCDateTime);
				WidgetUtilities.deactivate(spinnerLabel);
				WidgetUtilities.deactivate(tideSamplingPeriodLabel);
				WidgetUtilities.deactivate(tidalAveragingButton);
				WidgetUtilities.deactivate(tidalAveragingCDateTime);
				WidgetUtilities.deactivate(tidalAveragingLabel);

				WidgetUtilities.deactivate(waveEnableButton);
				WidgetUtilities.deactivate(waveSamplingPeriod);
				WidgetUtilities.deactivate(spinner);
				WidgetUtilities.deactivate(waveSamplingLabel);
				WidgetUtilities.deactivate(burstLengthCombo);
				WidgetUtilities.deactivate(meanDepthLabel);
				WidgetUtilities.deactivate(burstLengthLabel);	
				
				WidgetUtilities.deactivate(revertSettingsButton);

				// These two labels are guarded because the warning section may already have
				// disposed them.
				if( bandwidthDescriptionLabel != null && !bandwidthDescriptionLabel.isDisposed() )
				{
					WidgetUtilities.deactivate(bandwidthDescriptionLabel);
				}
				if( periodDescriptionLabel != null && !periodDescriptionLabel.isDisposed() )
				{
					WidgetUtilities.deactivate(periodDescriptionLabel);
				}
				WidgetUtilities.deactivate(burstRateLabel);
				WidgetUtilities.deactivate(streamingEnableButton);
				WidgetUtilities.deactivate(storeDataEnableButton);	
				WidgetUtilities.deactivate(engineeringUnitsEnableButton);
				WidgetUtilities.deactivate(samplingLedEnableButton);
											
	            WidgetUtilities.deactivate(baudRateDropDown);
	            WidgetUtilities.deactivate(baudRateLabel);
			}
			else
			{
		        // Baud rate stays editable in every non-busy state, whatever the instrument's
		        // capabilities.
		        WidgetUtilities.activate(baudRateDropDown);		        
		        WidgetUtilities.activate(baudRateLabel);  		        
				// The store-data box is enabled only when streaming is supported, streaming is on
				// and inhibit storage is supported. For example, streaming supported but switched
				// off leaves the box greyed.
				if (instrument.hasStreaming())
				{
					WidgetUtilities.activate(streamingEnableButton);
					if(instrument.isStreamingEnabled())
					{
						if(instrument.hasInhibitDataStorage())
						{
							WidgetUtilities.activate(storeDataEnableButton);
						}
						else
						{
							WidgetUtilities.deactivate(storeDataEnableButton);
						}
					}
					else
					{
						WidgetUtilities.deactivate(storeDataEnableButton);	
					}
				}
				else 
				{
					WidgetUtilities.deactivate(streamingEnableButton);
					WidgetUtilities.deactivate(storeDataEnableButton);			
				}
				// Each optional output box follows its capability flag, so a feature the
				// instrument lacks is shown greyed.
				if (instrument.hasEngineeringUnitsOutput())
				{
					WidgetUtilities.activate(engineeringUnitsEnableButton);
				}
				else
				{
					WidgetUtilities.deactivate(engineeringUnitsEnableButton);
				}			
				if(instrument.hasSamplingLED())
				{
					WidgetUtilities.activate(samplingLedEnableButton);
				}
				else
				{
					WidgetUtilities.deactivate(samplingLedEnableButton);
				}
				
				// The burst rate combo is activated here and then decided again below, so the
				// later waves-or-averaging test is the one that sticks.
				WidgetUtilities.activate(burstRateCombo);
				WidgetUtilities.activate(tideSamplingPeriodCDateTime);
				WidgetUtilities.activate(tidalAveragingButton);
				
				// The averaging duration control and its label follow the averaging check box,
				// matching what AveragingListener does on a click.
				if( tidalAveragingButton.getSelection() )
				{
					WidgetUtilities.activate(tidalAveragingCDateTime);
					WidgetUtilities.activate(tidalAveragingLabel);
				}
				else
				{
					WidgetUtilities.deactivate(tidalAveragingCDateTime);
					WidgetUtilities.deactivate(tidalAveragingLabel);
				}
				WidgetUtilities.activate(waveEnableButton);						

				
				// Burst rate is enabled when waves or averaging is ticked, and disabled only when
				// both are off. AveragingListener applies the same rule on its own click.
				if( waveEnableButton.getSelection() 
						|| tidalAveragingButton.getSelection() )
				{
					WidgetUtilities.activate(burstRateCombo);
					WidgetUtilities.activate(burstRateLabel);
				}				
				else
				{
					WidgetUtilities.deactivate(burstRateCombo);
					WidgetUtilities.deactivate(burstRateLabel);
				}
				
				// Every wave-only control, including the height and depth inputs and their labels,
				// follows the wave check box.
				if( waveEnableButton.getSelection()  )
				{
					WidgetUtilities.activate(spinnerLabel);
					WidgetUtilities.activate(waveSamplingPeriod);
					WidgetUtilities.activate(spinner);
					WidgetUtilities.activate(waveSamplingLabel);
					WidgetUtilities.activate(burstLengthCombo);
					WidgetUtilities.activate(burstLengthLabel);
					if( bandwidthDescriptionLabel != null && !bandwidthDescriptionLabel.isDisposed() )
					{
						WidgetUtilities.activate(bandwidthDescriptionLabel);
					}
					if( periodDescriptionLabel != null && !periodDescriptionLabel.isDisposed() )
					{
						WidgetUtilities.activate(periodDescriptionLabel);
					}
					
					WidgetUtilities.activate(meanDepthText);
					WidgetUtilities.activate(instrumentAltitudeText);
					WidgetUtilities.activate(instrumentAltitudeLabel);
					WidgetUtilities.activate(meanDepthLabel);
				}
				else
				{
					WidgetUtilities.deactivate(spinnerLabel);
					WidgetUtilities.deactivate(waveSamplingPeriod);
					WidgetUtilities.deactivate(spinner);
					WidgetUtilities.deactivate(waveSamplingLabel);
					WidgetUtilities.deactivate(burstLengthCombo);
					WidgetUtilities.deactivate(burstLengthLabel);	
					if( bandwidthDescriptionLabel != null && !bandwidthDescriptionLabel.isDisposed() )
					{
						WidgetUtilities.deactivate(bandwidthDescriptionLabel);
					}
					if( periodDescriptionLabel != null && !periodDescriptionLabel.isDisposed() )
					{
						WidgetUtilities.deactivate(periodDescriptionLabel);
					}
					
					WidgetUtilities.deactivate(meanDepthText);
					WidgetUtilities.deactivate(instrumentAltitudeText);
					WidgetUtilities.deactivate(instrumentAltitudeLabel);
					WidgetUtilities.deactivate(meanDepthLabel);
				}				

				// Revert is offered only while the model reports itself dirty.
				if( instrument.isDirty()  )
				{
					WidgetUtilities.activate(revertSettingsButton);
				}
				else
				{
					WidgetUtilities.deactivate(revertSettingsButton);
				}
				
				// With waves on, the readout needs both height and depth text. If either field is
				// empty, the missing-input warning is shown instead of calling setbandwidth.
				if( waveEnableButton.getSelection() )
				{
					if( !meanDepthText.getText().equalsIgnoreCase("")  &&
							!instrumentAltitudeText.getText().equalsIgnoreCase(""))
					{
						setbandwidth();
					}
					else
					{
						createWaveBandwidthWarningSection(MISSING_ALTITUDE_OR_MEANDEPTH);
					}
				}
				else
				{
					// With waves off, the labelled rows are rebuilt (disposing any warning) but
					// the value labels are hidden. Only the description labels remain, greyed by
					// the deactivate calls above.
					createWaveBandwidthSection();
					bandwidthLabel.setVisible(false);
					periodLabel.setVisible(false);
				}
				
			}
		}
        catch ( RBRInstrumentException e )
        {
            LOG.error(e.getMessage());
        }
        // Runs outside the try, so the status label is refreshed even when a model call above
        // threw.
        DisplayDirtyStatus();
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm)
	{
        ScrolledForm form = managedForm.getForm();
        FormToolkit formToolkit = managedForm.getToolkit();
		// The body's single-column grid lets the section fill the width. The 539 width hint is
		// only the section's preferred width.
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		configureSection = formToolkit.createSection(form.getBody(), ExpandableComposite.NO_TITLE);
		configureSection.setText(CONFIGURATION);

		GridData gd_configureSection = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_configureSection.widthHint = 539;
		configureSection.setLayoutData(gd_configureSection);

		// parent becomes the section's client. Every group, the button row and the error label are
		// laid out inside it in one column.
		parent = formToolkit.createComposite(configureSection);
		configureSection.setClient(parent);

		GridLayout overallGridLayout = new GridLayout();
		overallGridLayout.makeColumnsEqualWidth = true;
		overallGridLayout.numColumns = 1;
		overallGridLayout.verticalSpacing = 5;
		overallGridLayout.marginHeight = 2;
		overallGridLayout.marginWidth = 2;
		parent.setLayout(overallGridLayout);

		// mainComposite has two columns. The output group spans both, then the tide (deployment)
		// group and the wave group share the second row side by side.
		mainComposite = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        mainComposite.setLayout(gridLayout);
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		mainComposite.setBackground(Colours.WHITE);	
		
		Composite firstGroup = new Composite(mainComposite, SWT.BORDER);
		GridData gd_firstGroup = new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1);
		firstGroup.setLayoutData(gd_firstGroup);
		GridLayout glayout1 = new GridLayout();
		glayout1.makeColumnsEqualWidth = true;
		glayout1.verticalSpacing = 2;
		glayout1.numColumns = 2;
		firstGroup.setLayout(glayout1);
		firstGroup.setBackground(Colours.WHITE);

	    // C1. Streaming Data
        streamingEnableButton = new Button(firstGroup, SWT.CHECK);
        streamingEnableButton.setText(ENABLE_STREAMING_DATA);
        streamingEnableButton.setToolTipText(ENABLE_STREAMING_DATA_TOOL_TIP);
        // Each output check box has its own listener that writes the new state into the model as
        // soon as it is clicked; there is no separate apply step on this page.
        streamingEnableButton.addSelectionListener(new StreamingListener());
        streamingEnableButton.setBackground(Colours.WHITE);
        
	    // C2. Engineering Units
        engineeringUnitsEnableButton = new Button(firstGroup, SWT.CHECK);
        engineeringUnitsEnableButton.setText(ENABLE_ENG_UNITS);
        engineeringUnitsEnableButton.setToolTipText(ENABLE_ENG_UNITS_TOOL_TIP);
        engineeringUnitsEnableButton.addSelectionListener(new EngineeringUnitsListener());
        engineeringUnitsEnableButton.setBackground(Colours.WHITE);

	    // C3. Store Data
        storeDataEnableButton = new Button(firstGroup, SWT.CHECK);
        storeDataEnableButton.setText(ENABLE_DATA_STORAGE);
        storeDataEnableButton.setToolTipText(ENABLE_DATA_STORAGE_TOOL_TIP);
        storeDataEnableButton.addSelectionListener(new StoreDataListener());
        storeDataEnableButton.setBackground(Colours.WHITE);

	    // C4. Sampling Led
        samplingLedEnableButton = new Button(firstGroup, SWT.CHECK);
        samplingLedEnableButton.setText(ENABLE_LED);
        samplingLedEnableButton.setToolTipText(ENABLE_LED_TOOL_TIP);
        samplingLedEnableButton.addSelectionListener(new SamplingLedListener());
        samplingLedEnableButton.setBackground(Colours.WHITE);
               
        // CA. Baud Rate					
        Composite baudRatecomp = new Composite(firstGroup, SWT.NONE);
        GridLayout baudRateGridLayout = new GridLayout();
        baudRateGridLayout.numColumns = 2;
        baudRatecomp.setLayout(baudRateGridLayout);
	    GridData gd_baudRateComposite = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 2);
	    baudRatecomp.setLayoutData(gd_baudRateComposite);
        baudRatecomp.setBackground(Colours.WHITE);
        
        baudRateDropDown = new Combo( baudRatecomp, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The items are plain integers because BaudRateListener parses the selected one with
        // Integer.parseInt. populate selects by the model speed's string form, so that string must
        // equal one of these items.
        baudRateDropDown.setItems( new String[]{"1200", "2400", "4800", "9600", "19200"} );
        baudRateDropDown.pack();
        baudRateDropDown.setToolTipText(BAUD_RATE_COMBO_TOOL_TIP);
        baudRateDropDown.addSelectionListener(new BaudRateListener());
        baudRateDropDown.setBackground(Colours.WHITE);
        
        baudRateLabel = new Label( baudRatecomp, SWT.NONE );
        baudRateLabel.setText(BAUD_RATE_LABEL);
        baudRateLabel.setToolTipText(BAUD_RATE_LABEL_TOOL_TIP);
        baudRateLabel.setBackground(Colours.WHITE);

        // Part 2 of UI (Part 1 is Output Settings Composite)
        Composite deploymentGroup = new Composite(mainComposite, SWT.BORDER);
        deploymentGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));   
    	GridLayout glayout2 = new GridLayout();
	    glayout2.numColumns = 2;
	    glayout2.makeColumnsEqualWidth = false;
	    glayout2.verticalSpacing = 0;
        deploymentGroup.setLayout(glayout2);
        deploymentGroup.setBackground(Colours.WHITE);
        
        // DA. Tidal Group
        Composite tideComposite = new Composite(deploymentGroup, SWT.NONE);
        tideComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		GridLayout glayout5 = new GridLayout();
		glayout5.numColumns = 1;
		glayout5.makeColumnsEqualWidth = true;
		glayout5.verticalSpacing = 0;
		tideComposite.setLayout(glayout5);
		tideComposite.setBackground(Colours.WHITE);
        
		Composite tideTimeComp = new Composite(tideComposite, SWT.NONE);
		tideTimeComp.setLayout(new GridLayout(2, false));
		tideTimeComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tideTimeComp.setBackground(Colours.WHITE);
		
		// Tide sampling period control. 1000 is the smallest value it allows, and its selection is
		// written directly to the model as the logging sampling period.
		tideSamplingPeriodCDateTime = new CDateTime( tideTimeComp, 67108865);
		GridData tideSamplingGridData = new GridData(GridData.FILL_HORIZONTAL);
		tideSamplingGridData.minimumWidth = 60;
		tideSamplingPeriodCDateTime.setLayoutData(tideSamplingGridData);
		tideSamplingPeriodCDateTime.setMinimum(1000);
		tideSamplingPeriodCDateTime.setBackground(Colours.WHITE);
		// Kept as a field along with the other listener fields, so the instance can be referred to
		// again after construction.
		tideSamplingPeriodCDateTimeChangeListener = new TideSamplingTimeChangeListener();
		tideSamplingPeriodCDateTime.addSelectionListener(tideSamplingPeriodCDateTimeChangeListener);
		tideSamplingPeriodCDateTime.pack();
		tideSamplingPeriodCDateTime.setBackground(Colours.WHITE);
		
		tideSamplingPeriodLabel = new Label( tideTimeComp, SWT.NONE );
        GridData tideSamplingPeriodLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
        tideSamplingPeriodLabel.setLayoutData(tideSamplingPeriodLabelGridData);
        tideSamplingPeriodLabel.setText(TIDE_SAMPLING_PERIOD);
        tideSamplingPeriodLabel.setBackground(Colours.WHITE);
        
        tidalAveragingButton = new Button(tideComposite, SWT.CHECK);
        tidalAveragingButton.setText(ENABLE_TIDE_AVERAGING);
        tidalAveragingButton.setToolTipText(ENABLE_TIDE_AVERAGING_TOOL_TIP);
        tidalAveragingButton.setBackground(Colours.WHITE);
        tidalAveragingButtonListener = new AveragingListener();
        tidalAveragingButton.addSelectionListener(tidalAveragingButtonListener);

        Composite tideAveragingTimeComp = new Composite(tideComposite, SWT.NONE);
        tideAveragingTimeComp.setLayout(new GridLayout(2, false));
        tideAveragingTimeComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tideAveragingTimeComp.setBackground(Colours.WHITE);
        
        // Starts disabled. AveragingListener and controlSWT enable it only while the averaging box
        // is ticked.
        tidalAveragingCDateTime = new CDateTime(tideAveragingTimeComp, 67108865);
        GridData tidalAveragingGridData = new GridData(GridData.FILL_HORIZONTAL);
        tidalAveragingGridData.minimumWidth = 80;
        tidalAveragingCDateTime.setLayoutData(tidalAveragingGridData);
        tidalAveragingCDateTime.setEnabled(false);
        tidalAveragingCDateTime.setMinimum(1000);
        tidalAveragingCDateTime.setBackground(Colours.WHITE);
        tidalAveragingCDateTimeChangeListener = new TideAveragingTimeChangeListener();
        tidalAveragingCDateTime.addSelectionListener(tidalAveragingCDateTimeChangeListener);
        tidalAveragingCDateTime.pack();       
        
        tidalAveragingLabel = new Label(tideAveragingTimeComp, SWT.NONE);
        GridData tidalAveragingLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
        tidalAveragingLabel.setLayoutData(tidalAveragingLabelGridData);
        tidalAveragingLabel.setText(TIDE_AVERAGING_DURATION);
        tidalAveragingLabel.setBackground(Colours.WHITE);
        
        Label seperator1 = formToolkit.createSeparator(deploymentGroup, SWT.HORIZONTAL);
        seperator1.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
        seperator1.setBackground(Colours.WHITE);

		// DC. Burst Rate
		burstRateCombo = new Combo( deploymentGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		burstRateCombo.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));

		// The "<n>Hz" format is relied on twice. populate maps a frequency f to item f/2 (1 gives
		// item 0 "1Hz", 2 gives item 1 "2Hz", 4 gives item 2 "4Hz"), and BurstRateListener strips
		// the last two characters to get the number. Adding or reordering items breaks both.
		burstRateCombo.setItems( new String[]{"1Hz", "2Hz", "4Hz"} );
		burstRateCombo.pack();
		burstRateCombo.addSelectionListener(new BurstRateListener());
		burstRateCombo.setBackground(Colours.WHITE);

		burstRateLabel = new Label( deploymentGroup, SWT.NONE );	
		burstRateLabel.setLayoutData(new GridData());
		burstRateLabel.setText(BURST_RATE_LABEL );
		burstRateLabel.setBackground(Colours.WHITE);
		
		// DB. Wave Group		
		waveGroup = new Composite(mainComposite, SWT.BORDER);
		waveGroup.setLayoutData(new GridData(SWT.LEFT, GridData.FILL, false, true, 1, 1));
		GridLayout glayout = new GridLayout();
		glayout.numColumns = 1;
		glayout.makeColumnsEqualWidth = false;
		glayout.verticalSpacing = 0;
		waveGroup.setLayout(glayout);
		waveGroup.setBackground(Colours.WHITE);
        
        waveEnableButton = new Button(waveGroup, SWT.CHECK);
        waveEnableButton.setText(ENABLE_WAVES);
        waveEnableButton.setBackground(Colours.WHITE);
        waveEnableButtonListener = new WaveEnableListener();
        waveEnableButton.addSelectionListener(waveEnableButtonListener);
		
		Composite waveComp = new Composite(waveGroup, SWT.NONE);
		waveComp.setLayout(new GridLayout(2, false));
		waveComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		waveComp.setBackground(Colours.WHITE);        
		
		// Wave sampling period control, written to the model by WaveSamplingPeriodListener.
		// TideSamplingTimeChangeListener also resets it whenever the tide period changes.
		waveSamplingPeriod = new CDateTime( waveComp, 67117057);			
		GridData waveSamplingPeriodGridData = new GridData(GridData.FILL_HORIZONTAL);
		waveSamplingPeriodGridData.widthHint = 40;
		waveSamplingPeriod.setLayoutData(waveSamplingPeriodGridData);
		waveSamplingPeriod.addSelectionListener(new WaveSamplingPeriodListener());
		waveSamplingPeriod.setBackground(Colours.WHITE);
	
		waveSamplingLabel = new Label( waveComp, SWT.NONE );
		GridData waveSamplingLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
		waveSamplingLabel.setLayoutData(waveSamplingLabelGridData);
		waveSamplingLabel.setText(WAVE_SAMPLING_PERIOD);
		waveSamplingLabel.setBackground(Colours.WHITE);

		// DC. Burst Length, Instrument Height, and Expected Water Depth
		Composite depthComp = new Composite(waveGroup, SWT.NONE);
		depthComp.setLayout(new GridLayout(2, false));
		depthComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		depthComp.setBackground(Colours.WHITE);

		burstLengthCombo = new Combo( depthComp, SWT.DROP_DOWN | SWT.READ_ONLY);
		burstLengthCombo.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));
		// BurstLengthListener parses these items with Integer.parseInt, and so does populate's
		// fallback. That fallback uses item 0 when the model has no positive length.
		burstLengthCombo.setItems(new String[] {"512", "1024", "2048", "4096"});
		// Starts disabled; controlSWT enables it only while waves are ticked and the instrument is
		// not busy.
		burstLengthCombo.setEnabled(false);
		burstLengthCombo.pack();
		
		burstLengthCombo.addSelectionListener(new BurstLengthListener());
		burstLengthCombo.setBackground(Colours.WHITE);
		
		burstLengthLabel = new Label( depthComp, SWT.NONE );	
		burstLengthLabel.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, true, false, 1, 1));
		burstLengthLabel.setText(BURST_LENGTH);
		burstLengthLabel.setBackground(Colours.WHITE);

		instrumentAltitudeText = new Text(depthComp, SWT.BORDER);
		formToolkit.adapt(instrumentAltitudeText, true, true);
		GridData gd_instrumentAltitudeText = new GridData(SWT.LEFT, GridData.CENTER, false, false);
		gd_instrumentAltitudeText.widthHint = 65;
		instrumentAltitudeText.setLayoutData(gd_instrumentAltitudeText);										
		instrumentAltitudeText.setBackground(Colours.WHITE);
		// Input is capped at seven characters. The altitude listener is built with the model and
		// both verifies keystrokes and handles modifications.
		instrumentAltitudeText.setTextLimit(7);
		instrumentAltitudeText.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);
		instrumentAltitudeListener = new InstrumentAltitudeListener(instrument);
		instrumentAltitudeText.addModifyListener(instrumentAltitudeListener);
		instrumentAltitudeText.addVerifyListener(instrumentAltitudeListener);

		instrumentAltitudeLabel = new Label(depthComp, SWT.SHADOW_NONE);
		GridData gd_instrumentAltitudeLabel = new GridData(SWT.LEFT, GridData.CENTER, true, false);
		instrumentAltitudeLabel.setLayoutData(gd_instrumentAltitudeLabel);
		instrumentAltitudeLabel.setText(INSTRUMENT_HEIGHT);
		instrumentAltitudeLabel.setToolTipText(INSTRUMENT_HEIGHT_TOOL_TIP);
		instrumentAltitudeLabel.setBackground(Colours.WHITE);

		meanDepthText = new Text(depthComp, SWT.BORDER);
		formToolkit.adapt(meanDepthText, true, true);
		GridData gd_meanDepthText = new GridData(SWT.LEFT, GridData.CENTER, false, false);
		meanDepthText.setLayoutData(gd_meanDepthText);		
		// The width hint is set after setLayoutData. It still takes effect because the text keeps
		// a reference to the same GridData object, which is read at layout time.
		gd_meanDepthText.widthHint = 65;
		meanDepthText.setTextLimit(7);
		meanDepthText.setToolTipText(EXPECTED_WATER_DEPTH_TOOL_TIP);
		meanDepthText.setBackground(Colours.WHITE);
		meanDepthListener = new MeanDepthListener(instrument);
		meanDepthText.addModifyListener(meanDepthListener);
		meanDepthText.addVerifyListener(meanDepthListener);

		meanDepthLabel = new Label(depthComp, SWT.SHADOW_NONE);
		GridData gd_meanDepthLabel = new GridData();
		meanDepthLabel.setLayoutData(gd_meanDepthLabel);
		meanDepthLabel.setText(EXPECTED_WATER_DEPTH);
		meanDepthLabel.setToolTipText(EXPECTED_WATER_DEPTH_TOOL_TIP);
		meanDepthLabel.setBackground(Colours.WHITE);
		
		// Builds the bandwidth rows up front, so the composite and labels exist before controlSWT
		// or setbandwidth touch them.
		createWaveBandwidthSection();
		

		/*composite for revert button */
        GridLayout buttonsGridLayout = new GridLayout();
        buttonsGridLayout.numColumns = 3;
        buttonsGridLayout.verticalSpacing = 5;
        // The button row has three columns, holding the revert button and the status label.
        buttonComposite = new Composite(parent, SWT.NONE);

        buttonComposite.setLayout(buttonsGridLayout);
        buttonComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        buttonComposite.setBackground(Colours.WHITE);
        
        revertSettingsButton = new Button(buttonComposite, SWT.NONE);
        revertSettingsButton.setText(REVERT_BUTTON);
        revertSettingsButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
        // Revert starts disabled. controlSWT enables it when the model is dirty, and the tide
        // listeners enable it after a change.
        revertSettingsButton.setEnabled(false);

		// The error label is created hidden, with a one-space text, below the button row.
		errorLabel = new Label(parent, SWT.NONE);
		GridData errorGridData = new GridData();
		errorGridData.widthHint = 600;
		errorLabel.setLayoutData(errorGridData);
		errorLabel.setText(" ");
		errorLabel.setVisible(false);
		errorLabel.setBackground(Colours.WHITE);

		// The status label sits next to the revert button. DisplayDirtyStatus writes the schedule
		// check text and colour into it.
		loggerStatusLabel = new Label(buttonComposite, SWT.BORDER | SWT.WRAP);
		loggerStatusLabel.setBackground(Colours.WHITE);
		loggerStatusLabel.setText("");
		loggerStatusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
        // The revert listener is given this page's model. The page subscribes to the model only
        // after every widget exists, then populate fills them.
        revertSettingsButton.addSelectionListener(new SetupTWRRevertListener(instrument));
		instrument.addPropertyChangeListener(this);
		populate();
	}	
	
	/**
	 * Creates (or re-creates the disposed parts of) the wave bandwidth group,
	 * removing the warning message if one is shown.
	 */
	private void createWaveBandwidthSection()
	{
		// Disposing the warning first frees its two-by-two cell, so the rebuilt label rows take
		// that place in the grid.
		if( warningMessage != null && !warningMessage.isDisposed() )
		{
			warningMessage.dispose();
		}
		
		// The composite is created only when absent. Nothing in this class disposes it, so later
		// calls rebuild only the missing labels.
		if( bandwidthComposite == null || bandwidthComposite.isDisposed() )
		{
			bandwidthComposite = new Composite(waveGroup, SWT.NONE);
		    bandwidthComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
			GridLayout bandwidthglayout = new GridLayout();
			bandwidthglayout.numColumns = 2;
			bandwidthglayout.makeColumnsEqualWidth = false;
			bandwidthglayout.verticalSpacing = 2;
			bandwidthComposite.setLayout(bandwidthglayout);
			bandwidthComposite.setBackground(Colours.WHITE);
		}
		// Creation order sets the grid position in the two-column layout. Row one is the bandwidth
		// description and value; row two is the period description and value. The warning section
		// always disposes all four together, so they are rebuilt in this order.
		if( bandwidthDescriptionLabel == null || bandwidthDescriptionLabel.isDisposed() )
		{
			bandwidthDescriptionLabel = new Label(bandwidthComposite, SWT.NONE);
			bandwidthDescriptionLabel.setLayoutData(new GridData());
			bandwidthDescriptionLabel.setText(WAVE_BANDWIDTH_MAX_LABEL);
		}
		if( bandwidthLabel == null || bandwidthLabel.isDisposed() )
		{
			bandwidthLabel = new Label(bandwidthComposite, SWT.NONE);
			GridData bandWidthGridData = new GridData();
			bandWidthGridData.widthHint = 150;
			bandwidthLabel.setLayoutData(bandWidthGridData);
			bandwidthLabel.setVisible(false);
		}
		if( periodDescriptionLabel == null || periodDescriptionLabel.isDisposed() )
		{
			periodDescriptionLabel = new Label(bandwidthComposite, SWT.NONE);
			periodDescriptionLabel.setLayoutData(new GridData());
			periodDescriptionLabel.setText(WAVE_PERIODS_MIN_LABEL);
		}
		if( periodLabel == null || periodLabel.isDisposed() )
		{
			periodLabel = new Label(bandwidthComposite, SWT.NONE);
			GridData periodGridData = new GridData();
			periodGridData.widthHint = 150;
			periodLabel.setLayoutData(periodGridData);
			periodLabel.setVisible(false);
		}
        // layout(true) re-lays the wave group, so added or disposed children take effect on screen
        // at once.
        waveGroup.layout(true);
	}
	
	/**
	 * Replaces the four bandwidth labels with one orange warning label spanning both columns. It
	 * is the counterpart of createWaveBandwidthSection, and the two leave bandwidthComposite
	 * holding one set or the other.
	 */
	private void createWaveBandwidthWarningSection(final String warning)
	{
		if( periodLabel != null && !periodLabel.isDisposed() )
		{
			periodLabel.dispose();
		}
		if( periodDescriptionLabel != null && !periodDescriptionLabel.isDisposed() )
		{
			periodDescriptionLabel.dispose();
		}
		if( bandwidthLabel != null && !bandwidthLabel.isDisposed() )
		{
			bandwidthLabel.dispose();
		}
		if( bandwidthDescriptionLabel != null && !bandwidthDescriptionLabel.isDisposed() )
		{
			bandwidthDescriptionLabel.dispose();
		}
		
		if( bandwidthComposite == null || bandwidthComposite.isDisposed() )
		{
			bandwidthComposite = new Composite(waveGroup, SWT.NONE);
		    bandwidthComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
			GridLayout bandwidthglayout = new GridLayout();
			bandwidthglayout.numColumns = 2;
			bandwidthglayout.makeColumnsEqualWidth = false;
			bandwidthglayout.verticalSpacing = 2;
			bandwidthComposite.setLayout(bandwidthglayout);
			bandwidthComposite.setBackground(Colours.WHITE);
		}
		// An existing warning label is reused and only its text changes, so switching between the
		// two warnings does not rebuild it.
		if( warningMessage == null || warningMessage.isDisposed() )
		{
			warningMessage= new Label(bandwidthComposite, SWT.NONE);
			GridData warningMessageGridData = new GridData(GridData.FILL, GridData.FILL, false, false, 2, 2);
			warningMessageGridData.widthHint = 300;
			warningMessage.setLayoutData(warningMessageGridData);
			warningMessage.setForeground(Colours.ORANGE);
			warningMessage.setBackground(Colours.WHITE);
		}
		// A null warning falls back to the missing-input text rather than leaving the label blank.
		if( warning == null )
		{
			warningMessage.setText(MISSING_ALTITUDE_OR_MEANDEPTH);
		}
		else
		{
			warningMessage.setText(warning);
		}

        waveGroup.layout(true);
	}

	/**
	 * Sets the schedule status label text, coloured by the schedule check result.
	 */
	private void DisplayDirtyStatus()
	{		
		String userfeedbackText = null;
		Color userfeedbackColor = null;
		try
		{
			// checkSchedule is run before the text and value getters are read. If it throws, the
			// error is logged and the getters are still read and shown.
			instrument.checkSchedule();
		}
		catch ( RBRInstrumentException e1 )
		{
		    LOG.error(e1.getMessage());
		}
		userfeedbackText = instrument.getScheduleCheckText();
		switch ( instrument.getScheduleCheckValue() )
		{
		case OKAY:
			userfeedbackColor = Colours.GREEN;
			break;
		// FORBIDDEN falls through to ERROR, so both show red. Any other value leaves the colour
		// null, which SWT takes as the label's default foreground.
		case FORBIDDEN:			
		case ERROR:
			userfeedbackColor = Colours.RED;
			break;
		case WARNING:
			userfeedbackColor = Colours.ORANGE;
			break;
		default:
			break;
		}
		loggerStatusLabel.setText(userfeedbackText);
		loggerStatusLabel.setForeground(userfeedbackColor);
	}
	/**
	 * Overridden from super class method to stop the threads and the value refresh when the page is disposed
	 */
	@Override
	public void dispose()
	{
        // The base class is disposed first. Clearing refreshvalues stops propertyChange from
        // calling update, and removing the listener stops the model from calling back into this
        // page.
        super.dispose();	 		
	    runthreads = false;
	    refreshvalues = false;

	    instrument.removePropertyChangeListener(this);
	}
	
	/*
	 * Reads state of the instrument and sets controls in the page
	 * Errors thrown when reading the information are logged and reported to the client.
	 */
	@Override
	public void populate()
	{
		// Detaches the page and the altitude verify listener, schedules the widget fill, and
		// reattaches both at the end of this method.
		LOG.info("TWRconfig page active");
		instrument.removePropertyChangeListener(this);
		instrumentAltitudeText.removeVerifyListener( instrumentAltitudeListener );

		// Widgets are filled inside asyncExec, so populate may be called from any thread. A
		// disposed parent means the page closed before the runnable ran.
		Display.getDefault().asyncExec(() ->
        {
            if( parent.isDisposed() )
            {
                return;
            }					
            try
            {
				// This combo is read-only, so the model speed's string form has to match one of
				// the listed baud items.
				baudRateDropDown.setText( this.instrument.getConnectionSpeed().toString() );

				// The store box shows the inverse of inhibit storage whenever inhibit storage is
				// supported. With neither streaming nor inhibit support it is simply ticked. With
				// streaming but no inhibit support it is left unchanged.
				if (this.instrument.hasStreaming())
				{
					streamingEnableButton.setSelection(instrument.isStreamingEnabled());
					if(this.instrument.hasInhibitDataStorage())
					{
						storeDataEnableButton.setSelection(!this.instrument.isInhibitDataStorageEnabled());
					}
				}
				else if(this.instrument.hasInhibitDataStorage())
				{
					storeDataEnableButton.setSelection(!this.instrument.isInhibitDataStorageEnabled());
				}
				else
				{
					storeDataEnableButton.setSelection(true);					
				}
				
				if(this.instrument.hasEngineeringUnitsOutput())
				{
					engineeringUnitsEnableButton.setSelection(this.instrument.isEngineeringUnitsOutputEnabled());
				}
				
				if(this.instrument.hasSamplingLED())
				{
					samplingLedEnableButton.setSelection(this.instrument.isSamplingLEDEnabled());
				}
				
				// Both altitude listeners are detached around setText, so writing the model's
				// height into the field does not reach them as an edit.
				instrumentAltitudeText.removeVerifyListener( instrumentAltitudeListener );
				instrumentAltitudeText.removeModifyListener( instrumentAltitudeListener );
				instrumentAltitudeText.setText(instrument.getWavesInstrumentHeight().toString());
				instrumentAltitudeText.addModifyListener( instrumentAltitudeListener );
				instrumentAltitudeText.addVerifyListener( instrumentAltitudeListener );

				int samplingFrequency = instrument.getWavesTideWaveSamplingFrequency();
				// Frequency to item index by halving. For example, a model value of 4 gives 4 / 2
				// = 2, which selects "4Hz".
				burstRateCombo.setText(burstRateCombo.getItem(samplingFrequency / 2));
				waveSamplingPeriod.setSelection(instrument.getWavesWaveSamplingPeriod());
				
				tideSamplingPeriodCDateTime.setSelection(instrument.getLoggingSamplingPeriod());

				tidalAveragingButton.setSelection(instrument.isAveragingEnabled());
				// The model keeps averaging in whole seconds and the control uses thousandths, so
				// the value is multiplied by 1000. The L suffix makes the product a long; for
				// example, 90 becomes 90000.
				tidalAveragingCDateTime.setSelection(instrument.getAveragingDurationInSeconds() * 1000L );

				waveEnableButton.setSelection(instrument.isWavesEnabled());
				
				// A missing or non-positive burst length is replaced by the first item and written
				// back to the model, so the combo and the model agree.
				if(instrument.getWavesWaveBurstLength() != null && instrument.getWavesWaveBurstLength().intValue() > 0)
				{					
					burstLengthCombo.setText(instrument.getWavesWaveBurstLength().toString());
				}
				else
				{
					burstLengthCombo.setText(burstLengthCombo.getItem(0));
					instrument.setWavesWaveBurstLength(Integer.parseInt( burstLengthCombo.getItem( burstLengthCombo.getSelectionIndex() )));
				}
			}
			catch(RBRInstrumentException e)
	    	{
				// A failure stops filling the remaining widgets. It is logged with its severity
				// and passed to the client problem notifier.
				LOG.error(e.getSeverity() + ":" + e.getMessage());
				this.instrument.iwh.notifyClientProblem(e.getSeverity(), e.getMessage());
	    	}
        });
		instrument.addPropertyChangeListener(this);
		instrumentAltitudeText.addVerifyListener( instrumentAltitudeListener );
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent event)
	{
		/*call update when user change schedule parameters */
		if(InstrumentOperation.USER_CHANGE.toString().equals(event.getProperty())
        		&& refreshvalues)
        {
			update();
        }
	}
	
	/*
	 * Called from controlSWT()
	 * Retrieves bandwidth related information from the instrument.
	 */
	protected void setbandwidth()
	{
		try 
		{
			// This test reads the model's waves flag, not the check box. WaveEnableListener writes
			// the box to the model before calling controlSWT, so on that path the two agree.
			if(instrument.isWavesEnabled())
			{
				// Both fields are parsed as doubles, and the depth must be at least the height.
				// For example, depth 10 and height 2 pass, equal values pass, and height 12 shows
				// the height-above-depth warning.
				if(Double.parseDouble(meanDepthText.getText()) >= Double.parseDouble(instrumentAltitudeText.getText()))
				{
					// Index 1 of the estimated frequencies is used as the upper bandwidth, and its
					// reciprocal as the shortest period. For example, 0.25 formats as "0.2500 Hz",
					// and 1 / 0.25 gives "4.00 secs".
					Double maxWaveFrequency = instrument.getWavesEstimatedBandwidthFrequencies()[1]; 		
					String bw = String.format("%.4f Hz", maxWaveFrequency );
					
					double minWavePeriod = 1 / maxWaveFrequency;
					String period = String.format( "%.2f secs", minWavePeriod );
						
					// The labels are rebuilt first in case a warning had disposed them; they are
					// then filled and made visible.
					createWaveBandwidthSection();
					bandwidthLabel.setText(bw);
					periodLabel.setText(period);
					
					bandwidthDescriptionLabel.setEnabled(true);
					bandwidthLabel.setVisible(true);
					periodDescriptionLabel.setEnabled(true);
					periodLabel.setVisible(true);
				}
				else
				{
					createWaveBandwidthWarningSection(ALTITUDE_LARGERTHAN_MEANDEPTH);
				}
			}
			else
			{
				createWaveBandwidthWarningSection(MISSING_ALTITUDE_OR_MEANDEPTH);
			}
		}
		catch(RBRInstrumentException e)
		{
			LOG.error(e.getMessage());
		}
	}
	
	/**
	 * Overridden from super class method to deal with tab being invisible (when inactive)
	 * @see com.jalrivio.ruskin.ui.editors.pages.RBRInstrumentFormPage#update()
	 */
	@Override
	protected void update()
	{
		// All work is skipped when the display is gone or the page is not active.
		if ( Display.getDefault() != null && !Display.getDefault().isDisposed() )
		{
			if ( !isActive() )
			{    	
				return;
			}	

			try
			{
				instrument.isHardwareConnected();

				// The state is read on the calling thread. Widget changes are posted to the UI
				// thread, because SWT allows widget access only there.
				final RBRInstrumentState state = instrument.getInstrumentState();
				
				Display.getDefault().asyncExec(() ->
		        {
		        	if( parent.isDisposed() )
		        	{
		        		return;
		        	}
		        	controlSWT(state);
				});
				
			}
			catch(RBRInstrumentException e)
			{
	        	LOG.error(e.getSeverity() + ":" + e.getMessage());
			}
		}
	}
	
	/**
	 * Writes the wave period control's value straight into the model.
	 */
	class WaveSamplingPeriodListener extends SelectionAdapter
	{
		public void widgetSelected( final SelectionEvent e )
        {
			try
			{
				instrument.setWavesWaveSamplingPeriod(waveSamplingPeriod.getSelection());
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}
        }
	}
	
	/**
	 * Writes the box to the model first, so controlSWT and setbandwidth, which read the model, see
	 * the new state. controlSWT then re-enables the wave controls and rebuilds the bandwidth
	 * readout.
	 */
	class WaveEnableListener extends SelectionAdapter
	{
		public void widgetSelected( final SelectionEvent e )
		{
			try
			{
				instrument.setWavesEnabled(waveEnableButton.getSelection());
				controlSWT(instrument.getInstrumentState());
				DisplayDirtyStatus();
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}
		}
	}
	
	/**
	 * Keeps the wave sampling period a whole multiple of the tide period when the tide period
	 * changes. It keeps the old ratio, rounded up, and caps the result so it does not exceed
	 * 86399000.
	 */
	class TideSamplingTimeChangeListener extends SelectionAdapter
	{
		public void widgetSelected(final SelectionEvent e)
		{
			try
			{
				final long current_sp = instrument.getLoggingSamplingPeriod();
				final long current_wave_sp = instrument.getWavesWaveSamplingPeriod();
				
				// Ratio of wave period to tide period, rounded up. For example, tide 1000 and wave
				// 2500 give 2.5, so the multiple is 3. A zero wave period gives multiple 0 and
				// stays zero.
				final double m = current_wave_sp / (double)current_sp;
				
				final long current_multiple = (long)Math.ceil( m );
				
				// The current multiple is taken from the old tide period, so it must be computed
				// before the new period is written to the instrument.
				instrument.setLoggingSamplingPeriod(tideSamplingPeriodCDateTime.getSelection());
				
				// Uses the period read back from the model rather than the control's own value.
				final long new_sp = instrument.getLoggingSamplingPeriod();
				// The largest multiple that keeps the wave period at or below the ceiling. With a
				// new tide period of 2000 that is floor(43199.5) = 43199, so the wave period
				// becomes 2000 × min(3, 43199) = 6000.
				final double n = 86399000.0 / new_sp;
				final long biggest_multiple = (long)Math.floor(n);
				final long new_wave_sp = new_sp * Math.min( current_multiple, biggest_multiple );

				// Both the wave control and the model get the new value so they agree, and revert
				// is enabled because settings changed.
				waveSamplingPeriod.setSelection( new_wave_sp );

				instrument.setWavesWaveSamplingPeriod( new_wave_sp );
				WidgetUtilities.activate(revertSettingsButton);
			}
			catch ( RBRInstrumentException ex )
			{
				LOG.error(ex.getSeverity() + ":" + ex.getMessage());
			}
		}
	}
	
	private class TideAveragingTimeChangeListener extends SelectionAdapter
	{
		public void widgetSelected( final SelectionEvent ev )  
        {
			try
			{
				// Integer division truncates to whole seconds. For example, 90500 becomes 90.
				final long duration = tidalAveragingCDateTime.getSelection() / 1000;
				instrument.setAveragingDurationInSeconds(duration);
				WidgetUtilities.activate(revertSettingsButton);
			} 
			catch ( RBRInstrumentException e )
			{
				LOG.error("Failed to alter the Tide averaging period: " + e.getMessage());
			}     
        }
	}
	
	class StreamingListener extends SelectionAdapter
	{
		public void widgetSelected( final SelectionEvent e )
        {
			try
			{
				instrument.setStreamingEnabled(streamingEnableButton.getSelection());
				// Turning streaming off also turns inhibit storage off in the model. The store box
				// is then re-read from the model, so it shows the resulting state.
				if(!streamingEnableButton.getSelection())
				{
					instrument.setInhibitDataStorageEnabled(false);
					storeDataEnableButton.setSelection(!instrument.isInhibitDataStorageEnabled());
				}
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}
        }
	}
	
	class StoreDataListener extends SelectionAdapter
	{
		/**
		 * @param e the SelectionEvent that triggered this listener to be called.
		 */
		public void widgetSelected( final SelectionEvent e )
        {
			try
			{
				// The box means "store data" while the model flag means "inhibit storage", so the
				// selection is inverted.
				instrument.setInhibitDataStorageEnabled(!storeDataEnableButton.getSelection());
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}
        }
	}
	
	/**
	 * Listener for the "Revert" button. Replaces the settings in the UI 
	 * with those of the connected HW and repopulates the page.
	 */
	public class SetupTWRRevertListener extends SelectionAdapter
	{
		/**
		 * The model given at construction; createFormContent passes the page's own model.
		 */
		private final ClientLoggerModel instrument;
		
		public SetupTWRRevertListener(final ClientLoggerModel ins)
		{
			this.instrument = ins;
		}
		
		public void widgetSelected( final SelectionEvent ev )
		{
			LOG.info("Reverting HW to UI");
			// The model mirrors the hardware settings first, so populate fills the widgets from
			// those values. The clicked widget is then disabled; this listener is attached only to
			// the revert button.
			this.instrument.mirrorHWToUI();
			populate();
			WidgetUtilities.deactivate((Button)ev.widget);
		}
	}
	
	class SamplingLedListener extends SelectionAdapter
	{
		/**
		 * @param e the SelectionEvent that triggered this listener to be called.
		 */
		public void widgetSelected( final SelectionEvent e )
        {
			try
			{
				// Writes the LED check box state into the model.
				instrument.setSamplingLEDEnabled(samplingLedEnableButton.getSelection());
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}
        }
	}
	
	class EngineeringUnitsListener extends SelectionAdapter
	{
		/**
		 * @param e the SelectionEvent that triggered this listener to be called.
		 */
		public void widgetSelected( final SelectionEvent e )
        {
			try
			{
				// Writes the engineering units check box state into the model.
				instrument.setEngineeringUnitsOutputEnabled(engineeringUnitsEnableButton.getSelection());
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}
        }
	}
	
	class BurstRateListener extends SelectionAdapter
	{
		/**
		 * @param e the SelectionEvent that triggered this listener to be called.
		 */
		public void widgetSelected( final SelectionEvent e )
        {
			try
			{
				// Drops the two-character "Hz" suffix before parsing. For example, "4Hz" becomes
				// "4", so the model gets 4.
				String tempString = burstRateCombo.getItem(burstRateCombo.getSelectionIndex());
				instrument.setWavesTideWaveSamplingFrequency(Integer.parseInt(tempString.substring(0,tempString.length() - 2)));
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}
        }
	}
	
	class BurstLengthListener extends SelectionAdapter
	{
		/**
		 * @param e the SelectionEvent that triggered this listener to be called.
		 */
		public void widgetSelected( final SelectionEvent e )
        {
			try
			{
				// The item text is the length itself, for example "2048", and is parsed directly.
				String tempString = burstLengthCombo.getItem(burstLengthCombo.getSelectionIndex());
				instrument.setWavesWaveBurstLength(Integer.parseInt(tempString));
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}
        }
	}
	
	class BaudRateListener extends SelectionAdapter
	{
		/**
		 * @param e the SelectionEvent that triggered this listener to be called.
		 */
		public void widgetSelected( final SelectionEvent e )
        {
			// The item is parsed before the try block. Model exceptions from setConnectionSpeed
			// are logged at info level.
			Integer baudRate = Integer.parseInt( baudRateDropDown.getItem( baudRateDropDown.getSelectionIndex()));
			try
			{		
				instrument.setConnectionSpeed(baudRate);
			}
			catch( RBRInstrumentException e1)
			{
				LOG.info(e1.getMessage());
			}
        }
	}
	
	class AveragingListener extends SelectionAdapter
	{
		public void widgetSelected( final SelectionEvent e )
		{
			try
			{ 
			  /* apply the averaging check box state to the instrument */
	    		instrument.setAveragingEnabled(tidalAveragingButton.getSelection());
				if( tidalAveragingButton.getSelection()  )
				{
					WidgetUtilities.activate(tidalAveragingCDateTime);
			    	final long duration = tidalAveragingCDateTime.getSelection() / 1000;
			    	instrument.setAveragingDurationInSeconds(duration);
				}
				else
				{
					WidgetUtilities.deactivate(tidalAveragingCDateTime);
				}
				// Same waves-or-averaging rule as controlSWT: burst rate is greyed only when both
				// boxes are off.
				if( !waveEnableButton.getSelection() && !tidalAveragingButton.getSelection() )
				{
					WidgetUtilities.deactivate(burstRateCombo);
					WidgetUtilities.deactivate(burstRateLabel);
				}				
				else
				{
					WidgetUtilities.activate(burstRateCombo);
					WidgetUtilities.activate(burstRateLabel);
				}
			}
			catch ( RBRInstrumentException e1 )
			{
				LOG.error(e1.getMessage());
			}     
		}
	}
}
