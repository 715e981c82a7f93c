/*
 * Builds a simulator-dialog tab where the user picks a quartz instrument model and a feature
 * option, and turns that choice into a simulated instrument description. fillTab creates the
 * widgets and then sets the shared selection field to Model.Q. The four model radio buttons share
 * ModelSelectionListener, which derives the Model from the checked radio plus the combo's current
 * text and then rebuilds the combo. The combo's own listener switches between the base and variant
 * members of the current model family. getDescription maps selection to a description class, and
 * setDialogMessage shows the chosen label in the dialog only while this tab is the folder's
 * selected item.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.QuartzBPRPlusSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRPlusTiltSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRTiltSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRzeroDualSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzBPRzeroSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzQPlusSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzQPlusTiltSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzQSimulatedDescription;
import com.jalrivio.ruskin.simulator.description.QuartzQTiltSimulatedDescription;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class BPR3SimulationTab implements IL2SimulationTab {

	private static final String UNICODE_SUPERSCRIPT_3 = "\u00B3";
	private static final String TITLE = "RBRquartz";
	private static final String MODEL_GROUP_LABEL = Messages.Sl3SimulationTab_MODEL_GROUP_LABEL;
	private static final String CHANNELS_GROUP_LABEL = Messages.CHANNELS;
	/**
	 * Appended after a space to the BPR pressure and temperature channel names, so the dual-sensor
	 * variant shows the channel name followed by " x2".
	 */
	private static final String MULTIPLIER = "x2";
	private static final String CHANNEL_NAME_TEMPERATURE = L2ChannelKeyEnum.TEMPERATURE_CPU_G.getCalibrationName();
	private static final String CHANNEL_NAME_BPR_PRESSURE = L2ChannelKeyEnum.BPR_PRESSURE_DERIVED.getCalibrationName();
	private static final String CHANNEL_NAME_BPR_PRESSURE_DUAL = CHANNEL_NAME_BPR_PRESSURE
			+ " " + MULTIPLIER;
	private static final String CHANNEL_NAME_BPR_TEMPERATURE = L2ChannelKeyEnum.BPR_TEMPERATURE_DERIVED
			.getCalibrationName();
	private static final String CHANNEL_NAME_BPR_TEMPERATURE_DUAL = CHANNEL_NAME_BPR_TEMPERATURE
			+ " " + MULTIPLIER;
	private static final String CHANNEL_NAME_BAROMETER_PRESSURE = L2ChannelKeyEnum.BPR_BAROMETER_PRESSURE_DERIVED
			.getCalibrationName();
	private static final String CHANNEL_NAME_BAROMETER_TEMPERATURE = L2ChannelKeyEnum.BPR_BAROMETER_TEMPERATURE_DERIVED
			.getCalibrationName();
	private static final String CHANNEL_NAME_ACCELERATION = L2ChannelKeyEnum.ATTITUDE_ACCELERATION
			.getCalibrationName();
	private static final String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	/**
	 * ModelSelectionListener compares the combo text against this string, so it must match the
	 * item added by setUpFeatureControls exactly, or the tilt choice will not carry over when the
	 * model changes.
	 */
	private static final String FEATURE_TILT = "Tilt";
	private static final String FEATURE_SINGLE_SENSOR = "Single BPR sensor";
	/**
	 * ModelSelectionListener compares the combo text against this string to choose AOA_DUAL, so it
	 * must match the second item added for the zero models.
	 */
	private static final String FEATURE_DUAL_SENSOR = "Dual BPR sensors";
	/**
	 * Sits at index 0 of the combo for non-zero models, and SamplingOptionSelectionListener treats
	 * index 0 as the non-tilt variant.
	 */
	private static final String NORMAL = Messages.ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;

	private final TabFolder folder;
	private TabItem tab;
	private Composite tabComp;

	private final TitleAreaDialog dialog;

	private Button quartzQButton;
	private Button quartzQPlusButton;
	private Button quartzBPRButton;
	private Button quartzBPRzeroButton;

	private Button bprPressureButton;
	private Button bprTemperatureButton;
	private Button temperatureButton;
	private Button baroPressureButton;
	private Button baroTemperatureButton;
	private Button accelerationButton;

	private Combo featureCombo;

	/**
	 * The single value read by getDescription and getTitleMessage. It stays null until initialize
	 * runs from fillTab, so those methods must not be called before fillTab.
	 */
	private Model selection;

	/**
	 * One instance is shared by all four radio buttons, and the handler reads every button's state
	 * rather than the event source.
	 */
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();
	
	/**
	 * Constructor
	 * 
	 * @param dialog The dialog in which this tab will be displayed.
	 * @param folder The tab folder that will hold this tab.
	 */
	public BPR3SimulationTab( TitleAreaDialog dialog, TabFolder folder )
	{
		this.folder = folder;
		this.dialog = dialog;
	}

	/**
	 * Clears all six channel checkboxes, so the buttons must already exist (after fillTab).
	 * ModelSelectionListener calls it first and then re-checks only the channels the new model
	 * has.
	 */
	public void deselectAllChannels() {
		this.temperatureButton.setSelection(false);
		this.bprPressureButton.setSelection(false);
		this.bprTemperatureButton.setSelection(false);
		this.baroPressureButton.setSelection(false);
		this.baroTemperatureButton.setSelection(false);
		this.accelerationButton.setSelection(false);
	}

	/**
	 * The checkboxes are disabled, so the user cannot toggle them; they only show which channels
	 * the selected model records. Their initial states match the default Model.Q: BPR pressure,
	 * BPR temperature and temperature checked, barometer and acceleration unchecked.
	 */
	private void createChannelGroup(Composite composite) {
		// -------------------------------------------------
		// Composite that holds "Channels"
		// -------------------------------------------------
		Group loggerChannelsGroup = new Group(composite, SWT.NONE);
		GridLayout loggerChannelsGroupGL = new GridLayout();
		loggerChannelsGroupGL.numColumns = 1;
		loggerChannelsGroupGL.makeColumnsEqualWidth = false;
		GridData loggerChannelsGroupGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
		loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
		loggerChannelsGroup.setText(CHANNELS_GROUP_LABEL);

		bprPressureButton = new Button(loggerChannelsGroup, SWT.CHECK);
		bprPressureButton.setText(CHANNEL_NAME_BPR_PRESSURE);
		bprPressureButton.setEnabled(false);
		bprPressureButton.setSelection(true);

		bprTemperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
		bprTemperatureButton.setText(CHANNEL_NAME_BPR_TEMPERATURE);
		bprTemperatureButton.setEnabled(false);
		bprTemperatureButton.setSelection(true);

		temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
		temperatureButton.setText(CHANNEL_NAME_TEMPERATURE);
		temperatureButton.setEnabled(false);
		temperatureButton.setSelection(true);

		baroPressureButton = new Button(loggerChannelsGroup, SWT.CHECK);
		baroPressureButton.setText(CHANNEL_NAME_BAROMETER_PRESSURE);
		baroPressureButton.setEnabled(false);
		baroPressureButton.setSelection(false);

		baroTemperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
		baroTemperatureButton.setText(CHANNEL_NAME_BAROMETER_TEMPERATURE);
		baroTemperatureButton.setEnabled(false);
		baroTemperatureButton.setSelection(false);

		accelerationButton = new Button(loggerChannelsGroup, SWT.CHECK);
		accelerationButton.setText(CHANNEL_NAME_ACCELERATION);
		accelerationButton.setEnabled(false);
		accelerationButton.setSelection(false);

	}

	/**
	 * Keeps the current model family and picks its variant from the combo index: 0 gives the base
	 * model and 1 gives the tilt or dual variant. For example, if selection is Q_PLUS and the user
	 * picks index 1 ("Tilt"), selection becomes Q_PLUS_TILT and the acceleration box is checked.
	 */
	private class SamplingOptionSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected( SelectionEvent e )
		{
			if( selection == Model.Q || selection == Model.Q_TILT ) {
				if( featureCombo.getSelectionIndex() == 0 ) {
					selection = Model.Q;
				} else {
					selection = Model.Q_TILT;
				}

				accelerationButton.setSelection( selection == Model.Q_TILT );

			} else if( selection == Model.Q_PLUS || selection == Model.Q_PLUS_TILT ) {
				if( featureCombo.getSelectionIndex() == 0 ) {
					selection = Model.Q_PLUS;
				} else {
					selection = Model.Q_PLUS_TILT;
				}

				accelerationButton.setSelection( selection == Model.Q_PLUS_TILT );

			} else if( selection == Model.BPR || selection == Model.BPR_TILT ) {
				if( featureCombo.getSelectionIndex() == 0 ) {
					selection = Model.BPR;
				} else {
					selection = Model.BPR_TILT;
				}

				accelerationButton.setSelection( selection == Model.BPR_TILT );

			} else if( selection == Model.BPR_PLUS || selection == Model.BPR_PLUS_TILT ) {
				if( featureCombo.getSelectionIndex() == 0 ) {
					selection = Model.BPR_PLUS;
				} else {
					selection = Model.BPR_PLUS_TILT;
				}

				accelerationButton.setSelection( selection == Model.BPR_PLUS_TILT );

			} else if( selection == Model.AOA || selection == Model.AOA_DUAL ) {
				if( featureCombo.getSelectionIndex() == 0 ) {
					selection = Model.AOA;
				} else {
					selection = Model.AOA_DUAL;
				}

				// Only the zero family changes channel labels. AOA_DUAL shows each BPR name with "
				// x2", and AOA shows the plain names.
				bprPressureButton.setText( Model.AOA_DUAL.equals( selection )
						? CHANNEL_NAME_BPR_PRESSURE_DUAL : CHANNEL_NAME_BPR_PRESSURE );
				bprTemperatureButton.setText( Model.AOA_DUAL.equals( selection )
						? CHANNEL_NAME_BPR_TEMPERATURE_DUAL : CHANNEL_NAME_BPR_TEMPERATURE );
				// The label text changes length, so a layout pass is requested to let the checkbox
				// resize to fit.
				bprPressureButton.requestLayout();
				bprTemperatureButton.requestLayout();
			}

			setDialogMessage();
		}
	}

	public class ModelSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected( SelectionEvent e )
		{
			// Selection events can still arrive after the tab content has been disposed; returning
			// early avoids touching disposed widgets.
			if( tabComp.isDisposed() ) {
				return;
			}

			deselectAllChannels();

			if( quartzBPRButton.getSelection() ) {
				// Reads the combo text left over from the previous model before
				// setUpFeatureControls rebuilds it. For example, switching from Q_TILT (combo
				// shows "Tilt") to BPR yields BPR_TILT, while switching from a zero model (combo
				// shows "Single BPR sensor") yields plain BPR.
				selection = FEATURE_TILT.equals( featureCombo.getText() ) ? Model.BPR_TILT : Model.BPR;
				bprPressureButton.setSelection( true );
				bprTemperatureButton.setSelection( true );

				temperatureButton.setSelection( true );

				accelerationButton.setSelection( selection == Model.BPR_TILT );

			} else if( quartzQButton.getSelection() ) {
				selection = FEATURE_TILT.equals( featureCombo.getText() ) ? Model.Q_TILT : Model.Q;
				bprPressureButton.setSelection( true );
				bprTemperatureButton.setSelection( true );

				temperatureButton.setSelection( true );

				accelerationButton.setSelection( selection == Model.Q_TILT );

			} else if( quartzQPlusButton.getSelection() ) {
				selection = FEATURE_TILT.equals( featureCombo.getText() ) ? Model.Q_PLUS_TILT : Model.Q_PLUS;
				bprPressureButton.setSelection( true );
				bprTemperatureButton.setSelection( true );

				temperatureButton.setSelection( true );

				accelerationButton.setSelection( selection == Model.Q_PLUS_TILT );

			} else if( quartzBPRzeroButton.getSelection() ) {
				// The zero models check both barometer channels and never the acceleration
				// channel, which deselectAllChannels has already cleared.
				selection = FEATURE_DUAL_SENSOR.equals( featureCombo.getText() ) ? Model.AOA_DUAL : Model.AOA;
				bprPressureButton.setSelection( true );
				bprTemperatureButton.setSelection( true );

				temperatureButton.setSelection( true );

				baroPressureButton.setSelection( true );
				baroTemperatureButton.setSelection( true );
			}

			// Must run after selection is assigned, because it reads selection to choose the combo
			// items and the selected index.
			setUpFeatureControls();

			// Labels are reset for every model, so moving away from AOA_DUAL removes the " x2"
			// suffix.
			bprPressureButton.setText( Model.AOA_DUAL.equals( selection )
					? CHANNEL_NAME_BPR_PRESSURE_DUAL : CHANNEL_NAME_BPR_PRESSURE );
			bprTemperatureButton.setText( Model.AOA_DUAL.equals( selection )
					? CHANNEL_NAME_BPR_TEMPERATURE_DUAL : CHANNEL_NAME_BPR_TEMPERATURE );
			bprPressureButton.requestLayout();
			bprTemperatureButton.requestLayout();

			setDialogMessage();

		}
	}

	/**
	 * Creates the combo read-only and empty; its items are filled in later by
	 * setUpFeatureControls, based on the selected model.
	 */
	private void createOptions( Composite parent )
	{
		//-------------------------------------------------
		// Composite that holds "Options"
		//-------------------------------------------------
		Group optionsGroup = new Group( parent, SWT.NONE );
		GridLayout optionsGroupGL = new GridLayout();
		optionsGroupGL.numColumns = 1;
		optionsGroupGL.marginLeft = 0;
		optionsGroupGL.marginHeight = 0;
		optionsGroupGL.makeColumnsEqualWidth = false;
		GridData optionsGroupGD = new GridData( GridData.FILL, GridData.FILL, false, false );
		optionsGroup.setLayout( optionsGroupGL );
		optionsGroup.setLayoutData( optionsGroupGD );
		optionsGroup.setText( OPTIONS );

		//-------------------------------------------------
		// Feature Options Combo
		//-------------------------------------------------
		Composite samplingOptions = new Composite( optionsGroup, SWT.NONE );
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 4;
		samplingOptions.setLayout( selectionGrid );
		GridData gridDataOptions = new GridData( GridData.FILL, GridData.FILL,
				false, false );
		samplingOptions.setLayoutData( gridDataOptions );

		featureCombo = new Combo( samplingOptions, SWT.DROP_DOWN | SWT.READ_ONLY );

		// A programmatic select() call in setUpFeatureControls does not fire SWT selection events,
		// so this listener runs only when the user picks an item.
		featureCombo.addSelectionListener( samplingOptionSelectionListener );

	}

	/**
	 * topComposite has two columns and three children: the model and channel groups fill the first
	 * row, and the options group wraps to the start of the second row.
	 */
	private void createTabContent()
	{
		//-------------------------------------------------
		// Composite that holds "Model Type", "Channels" and "Options"
		//-------------------------------------------------
		Composite topComposite = new Composite( tabComp, SWT.NONE );
		GridLayout topGL = new GridLayout();
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		GridData topCompGD = new GridData( GridData.FILL, GridData.FILL, true, false );
		topComposite.setLayout( topGL );
		topComposite.setLayoutData( topCompGD );

		//-------------------------------------------------
		// Composite that holds "Model Type"
		//-------------------------------------------------
		Group loggerTypeGroup = new Group( topComposite, SWT.NONE );
		GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns = 1;
		loggerTypeGroupGL.makeColumnsEqualWidth = false;
		GridData loggerTypeGroupGD = new GridData(GridData.FILL, GridData.FILL, false, false);
		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
		loggerTypeGroup.setText(MODEL_GROUP_LABEL);

		// -------------------------------------------------
		// Q Only Radio Button
		// -------------------------------------------------
		quartzQButton = new Button(loggerTypeGroup, SWT.RADIO);
		quartzQButton.setEnabled(true);
		quartzQButton.addSelectionListener(modelSelectionListener);
		quartzQButton.setText(Model.Q.toString());
		// Calling setSelection does not notify the listener, so initialize must set selection to
		// Model.Q itself to match this default.
		quartzQButton.setSelection(true); // QUARTZ Q is default selection

		// -------------------------------------------------
		// Q|plus Radio Button
		// -------------------------------------------------
		quartzQPlusButton = new Button(loggerTypeGroup, SWT.RADIO);
		quartzQPlusButton.setEnabled(true);
		quartzQPlusButton.addSelectionListener(modelSelectionListener);
		quartzQPlusButton.setText(Model.Q_PLUS.toString());

		// -------------------------------------------------
		// BPR Radio Button
		// -------------------------------------------------
		quartzBPRButton = new Button(loggerTypeGroup, SWT.RADIO);
		quartzBPRButton.setEnabled(true);
		quartzBPRButton.addSelectionListener(modelSelectionListener);
		quartzBPRButton.setText(Model.BPR.toString());

		// -------------------------------------------------
		// BPR zero Radio Button
		// -------------------------------------------------
		quartzBPRzeroButton = new Button(loggerTypeGroup, SWT.RADIO);
		quartzBPRzeroButton.setEnabled(true);
		quartzBPRzeroButton.addSelectionListener(modelSelectionListener);
		// The BPR|zero radio carries the AOA label, and ModelSelectionListener maps it to AOA or
		// AOA_DUAL.
		quartzBPRzeroButton.setText(Model.AOA.toString());

		createChannelGroup(topComposite);

		createOptions(topComposite);
	}

	/**
	 * Order matters here: the composite and tab item must exist before createTabContent adds
	 * widgets, and initialize needs featureCombo to exist.
	 */
	@Override
	public void fillTab()
	{
		tabComp = RBRComposite.get( folder );
		tab = RBRTabItem.get( folder, TITLE, tabComp );
		createTabContent();
		initialize();
	}

	@Override
	public L2Description getDescription() {
		// Every Model constant has its own case. The default branch falls back to the Q
		// description.
		switch( selection ) {
		case Q:
			return new QuartzQSimulatedDescription();

		case Q_TILT:
			return new QuartzQTiltSimulatedDescription();

		case Q_PLUS:
			return new QuartzQPlusSimulatedDescription();

		case Q_PLUS_TILT:
			return new QuartzQPlusTiltSimulatedDescription();

		case BPR:
			return new QuartzBPRSimulatedDescription();

		case BPR_TILT:
			return new QuartzBPRTiltSimulatedDescription();

		case BPR_PLUS:
			return new QuartzBPRPlusSimulatedDescription();

		case BPR_PLUS_TILT:
			return new QuartzBPRPlusTiltSimulatedDescription();

		case AOA:
			return new QuartzBPRzeroSimulatedDescription();

		case AOA_DUAL:
			return new QuartzBPRzeroDualSimulatedDescription();

		default:
			return new QuartzQSimulatedDescription();
		}
	}

	private String getSelectionString()
	{
		return selection.toString();
	}

	@Override
	public TabItem getTabItem()
	{
		return tab;
	}

	@Override
	public String getTitleMessage()
	{
		// Produces the L3 vintage, two spaces, a hyphen, two spaces, and then the model label.
		// Tilt variants share their base model's label, so Q and Q_TILT give the same message.
		return FirmwareType.L3.getVintage( null ) + "  -  " + getSelectionString(); //$NON-NLS-1$
	}

	private void initialize()
	{
		selection = Model.Q;
		setUpFeatureControls();
		setDialogMessage();
	}

	@Override
	public boolean isSelected()
	{
		// True only when this tab's item is the item at the folder's current selection index.
		return tab.equals( folder.getItem( folder.getSelectionIndex() ) );
	}

	private void setDialogMessage()
	{
		// Leaves the dialog message untouched while another tab is showing, so this tab's
		// listeners do not overwrite that tab's text.
		if( isSelected() == false ) {
			return;
		}
		dialog.setMessage( getTitleMessage() );
	}

	/**
	 * Rebuilds the combo from scratch for the current selection. The zero models get the single
	 * and dual sensor items, and the other eight models get NORMAL and "Tilt". The selected index
	 * follows selection (0 for the base variant, 1 otherwise), matching the mapping in
	 * SamplingOptionSelectionListener. The final else branch adds only NORMAL.
	 */
	public void setUpFeatureControls() {

		featureCombo.removeAll();

		if( Model.AOA.equals( selection ) || Model.AOA_DUAL.equals( selection ) ) {
			featureCombo.add( FEATURE_SINGLE_SENSOR );
			featureCombo.add( FEATURE_DUAL_SENSOR );
			featureCombo.select( Model.AOA.equals( selection ) ? 0 : 1 );

		} else {
			if( Model.Q.equals( selection ) || Model.Q_TILT.equals( selection )
					|| Model.Q_PLUS.equals( selection ) || Model.Q_PLUS_TILT.equals( selection )
					|| Model.BPR.equals( selection ) || Model.BPR_TILT.equals( selection )
					|| Model.BPR_PLUS.equals( selection ) || Model.BPR_PLUS_TILT.equals( selection )) {
				featureCombo.add( NORMAL );
				featureCombo.add( FEATURE_TILT );

				featureCombo.select( (Model.Q.equals( selection )
						|| Model.Q_PLUS.equals( selection ) || Model.BPR.equals( selection )
						|| Model.BPR_PLUS.equals( selection ) ) ? 0 : 1 );

			} else {
				featureCombo.add( NORMAL );
				featureCombo.select( 0 );
			}
		}

		// The combo is enabled only when there is a real choice, meaning more than one item.
		featureCombo.setEnabled( featureCombo.getItemCount() > 1 );
	}

	// @formatter:off
	private enum Model {
		// VINTAGE							LABELS
		Q(								"RBRquartz\u00B3 Q"),
		/**
		 * Each tilt constant reuses its base model's label, so the radio text and title cannot
		 * tell them apart; only getDescription does.
		 */
		Q_TILT(							"RBRquartz\u00B3 Q"),
		Q_PLUS(							"RBRquartz\u00B3 Q|plus"),
		Q_PLUS_TILT(					"RBRquartz\u00B3 Q|plus"),
		BPR(							"RBRquartz\u00B3 BPR"),
		BPR_TILT(						"RBRquartz\u00B3 BPR"),
		BPR_PLUS(						"RBRquartz\u00B3 BPR|plus"),
		BPR_PLUS_TILT(					"RBRquartz\u00B3 BPR|plus"),
		AOA(							"RBRquartz\u00B3 BPR|zero"),
		AOA_DUAL(						"RBRquartz\u00B3 BPR|zero (Dual)");
		// @formatter:on

		private String label;

		Model( String label )
		{
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}
}
