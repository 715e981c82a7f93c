package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.DOWeissUnits;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.dataset.SoSType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;

public class RSKParametersPage {

	private static final Logger LOG = Logger
			.getLogger(RSKParametersPage.class);

	/** name of the atmospheric pressure page values */
	private static final String ATMOSPHERIC_PRESSURE = Messages.DatasetParametersPropertyPageATMOSPHERIC_PRESSURE;

	/** Source file for the atmospheric pressure, when barometer-corrected. */
	private static final String ATMOSPHERIC_PRESSURE_SOURCE = "Atmospheric pressure source";

	/** name of the water density page values */
	private static final String WATER_DENSITY = "Density";

	/** name of the salinity page values */
	private static final String SALINITY = "Salinity";

	/** name of the average sound speed page values */
	private static final String AVERAGE_SOUND_SPEED = Messages.L2ParametersConfigurationTab_AVERAGE_SOUND_SPEED;

	/** name of the lattitude page values */
	private static final String LATTITUDE = Messages.DatasetParametersPropertyPageLATTITUDE;

	/** name of the instrument altitude page values */
	private static final String ALTITUDE = Messages.RSKDatasetParametersPropertyPage_ALTITUDE;

	/** name of the oxygen concentration units page values */
	private static final String DISOLVEDO2_OXYGURARDUNITS = "Oxygen concentration units";

	/** name of the button that reverts the settings to those in the RSK dataset */
	private static final String REVERT_SETTINGS = Messages.InstrumentSchedulePage_REVERT_SETTINGS;

	/**
	 * name of the button that updates the parameters and recomputes other
	 * values in the dataset
	 */
	private static final String UPDATE_AND_RECOMPUTE = Messages.RSKDatasetParametersPropertyPage_UPDATE_AND_RECOMPUTE_LABEL;

	private static final String SIMPLIFIED_DEPTH_LABEL = Messages.RSKDatasetParametersPropertyPage_SIMPLIFIED_DEPTH_LABEL;

	private static final String SEAWATER_DEPTH_LABEL = Messages.RSKDatasetParametersPropertyPage_SEAWATER_DEPTH_LABEL;

	/** Minimum width (in characters) reserved for every right-hand value cell. */
	private static final int MIN_VALUE_CHARS = 14;

	private static final int EXTRA_SOURCE_CHARS = 10;

	/** Padding (in pixels) added to the measured provenance text width. */
	private static final int SOURCE_TEXT_PADDING = 12;

	/** dataset to implement as parameters */
	protected RSKDataset dataset;

	/** parameters to display and edit */
	private L2Parameters parameters;

	protected Combo sosTypeCombo;
	protected Combo oxygenConcentrationUnitsCombo;

	protected Text atmPressText;
	protected Text pressureText;
	protected Text waterDensityText;
	protected Text latitudeText;
	protected Text temperatureText;
	protected Text salinityText;
	protected Text instrumentAltitudeText;
	protected Text averageSoundSpeedText;
	protected Text specificConductivityText;

	private Button simplifiedDepthRadioButton;
	private Button seawaterDepthRadioButton;

	private Button updateButton;
	private Button revertButton;

	/** true when a temperature field is required */
	private boolean requiresTemperature = true;

	/** true once the atmospheric pressure field has been created on the page */
	private boolean atmPressureFieldCreated = false;

	/** true when a pressure field is required */
	private final boolean requiresPressure = true;

	/** {@link #MIN_VALUE_CHARS} characters — the smallest allowed value-column width. */
	private int minValueTextWidth;

	/**
	 * Largest width the atmospheric pressure source field may take (24
	 * characters).
	 */
	private int valueMinWidth;

	private ProgressBar progressBar;

	/** tab folder the page is added to */
	private final TabFolder parent;

	private final RSKChannelsPage channelsPage;

	/**
	 * private TextBoxListener listener used by all the text boxes on the page to
	 * handle modifyText and verifyText events
	 */
	private final TextBoxListener textBoxListener = new TextBoxListener();

	/**
	 * private EnableListener listener used by the depth equation radio buttons
	 */
	private final EnableListener enableListener = new EnableListener();

	/**
	 * private RevertListener listener used by the revert button
	 */
	private final RevertListener revertListener = new RevertListener();

	/**
	 * private ComboListener listener used by all the combo boxes on the page to
	 * handle selection events
	 */
	private final ComboListener comboListener = new ComboListener();

	/**
	 * private UpdateListener listener used by the UpdateButton
	 */
	private final UpdateListener updateListener = new UpdateListener();
	private Composite coreTabComp;

	/**
	 * general constructor
	 * 
	 * @param channelsPage
	 *            channels page refreshed after a recomputation
	 * @param parent
	 * 
	 * @param dataset
	 *            to execute the command on
	 */
	public RSKParametersPage( RSKChannelsPage channelsPage, TabFolder parent,
			IDataset dataset ) {
		// The dataset must be an RSKDataset; any other IDataset fails this cast with a
		// ClassCastException before any control is built.
		this.dataset = (RSKDataset) dataset;
		this.channelsPage = channelsPage;
		this.parent = parent;

		// The page edits this L2Parameters object in place. The revert and recompute paths
		// re-fetch it from the dataset, so no other field may hold a separate copy.
		parameters = this.dataset.getUIParameters();

		buildControls();
	}

	/**
	 * Enables the control and all of its children only when the dataset has data
	 * in the downloads table and is not being reprocessed; the density and
	 * latitude fields also need their depth equation to be the selected one.
	 */
	private void applyGlobalEditFlag( Control control ) {
		// Data must be present in the downloads table and no reprocessing may be running. During a
		// recompute this disables the whole tab, so no value can change while the dataset is
		// rebuilt.
		final boolean globalAllowEdits = dataset.hasDataInDownloadsTable()
				&& !dataset.isReprocessingData();
		control.setEnabled( globalAllowEdits
				&& ( control != waterDensityText || parameters.getIsSimpleDepthEquation() )
				&& ( control != latitudeText || !parameters.getIsSimpleDepthEquation() ) );
		// Recurses so nested composites such as the depth radio group and the button row are
		// disabled along with their children.
		if( control instanceof Composite compositeControl ) {
			for( final Control child : compositeControl.getChildren() ) {
				applyGlobalEditFlag( child );
			}
		}
	}

	protected void buildControls() {
		coreTabComp = RBRComposite.getColumned( parent, 2 );
		RBRTabItem.get( parent, 
				Messages.RSKDatasetParametersPropertyPage_CURRENT_PARAMETER_TAB_TITLE,
				coreTabComp);

		// This must run before any group builder, because valueGridData() and clampSourceWidth()
		// read the widths it sets.
		computeValueWidths( coreTabComp );
		// Groups are added in this order to a two-column grid, so each label and value pair lands
		// on one row. Reordering these calls changes the page layout.
		createPressureGroups( coreTabComp );
		createConductivityGroups( coreTabComp );
		createWavesGroups( coreTabComp );
		createDissolvedO2Groups( coreTabComp );
		createNoSensorGroup( coreTabComp );
		createButtonGroup( coreTabComp );
		// Runs after every group exists, so controls created later would keep their default
		// enabled state.
		applyGlobalEditFlag( coreTabComp );
		// Buttons start disabled unless the parameters are already dirty.
		updateButtons();
	}

	/**
	 * create the revert and compute button group on the page
	 * 
	 * @param parent
	 */
	private void createButtonGroup( Composite parent ) {
		Composite buttonGroup = new Composite( parent, SWT.NONE );
		buttonGroup.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false,
				false, 4, 1 ) );
		buttonGroup.setLayout( new GridLayout( 2, false ) );

		updateButton = new Button( buttonGroup, SWT.PUSH );
		updateButton.setText( UPDATE_AND_RECOMPUTE );
		updateButton.addSelectionListener( updateListener );

		revertButton = new Button( buttonGroup, SWT.PUSH );
		revertButton.setText( REVERT_SETTINGS );
		revertButton.addSelectionListener( revertListener );

		// create a progress bar to be used while the calculation of the dataset
		// occurs
		createProgressBar( parent );
		// updateButtons() skips null or disposed buttons, so it is harmless to call again from
		// buildControls().
		updateButtons();
	}

	/**
	 * true if the dataset has a barometer correction that should suppress the
	 * manual atmospheric-pressure field
	 */
	private boolean isBarometerCorrected() {
		return dataset.getRskFile().hasBarometerData();
	}

	/**
	 * Computes the pixel widths used for the value cells from the average
	 * character width of the reference control's font.
	 */
	private void computeValueWidths( Control reference ) {
		// The GC is disposed right after the measurement because it holds a native graphics
		// resource.
		final GC gc = new GC( reference );
		final int charWidth = gc.getFontMetrics().getAverageCharWidth();
		gc.dispose();
		// Example: with an average character width of 7 pixels, the value column is 14 × 7 = 98
		// pixels, and the source field may grow to at most 24 × 7 = 168 pixels.
		minValueTextWidth = MIN_VALUE_CHARS * charWidth;
		valueMinWidth = 24 * charWidth;
	}

	/**
	 * value-column cell of {@link #minValueTextWidth} width
	 */
	private GridData valueGridData() {
		final GridData gridData = new GridData( SWT.LEFT, SWT.FILL, false, false );
		gridData.widthHint = minValueTextWidth;
		gridData.minimumWidth = minValueTextWidth;
		return gridData;
	}

	/**
	 * Creates the "Atmospheric pressure" value field, or the read-only source
	 * field when the dataset is barometer-corrected.
	 */
	private void createAtmosphericPressureField( Composite parent,
			GridData gridData ) {
		// Called from more than one group builder, but the field is built only
		// once per page.
		if( atmPressureFieldCreated ) {
			return;
		}
		atmPressureFieldCreated = true;
		// With barometer data, atmospheric pressure comes from the source file, so only its name
		// is shown and atmPressText stays null. Every later use of atmPressText checks for null
		// for this reason.
		if( isBarometerCorrected() ) {
			createAtmosphericPressureSourceField( parent );
		} else {
			final Label atmPressLabel = new Label( parent, SWT.NONE );
			atmPressLabel.setText( ATMOSPHERIC_PRESSURE + " ("
					+ L2ChannelKeyEnum.HYDROSTATIC_PRESSURE.getUnit() + ")" );
			atmPressText = new Text( parent, SWT.BORDER );
			// The field is seeded before the listeners are attached, so the initial text does not
			// trigger modifyText or mark the parameters dirty.
			atmPressText.setText( parameters.getAtmosphere().toString() );
			atmPressText.setLayoutData( gridData );
			atmPressText.addModifyListener( textBoxListener );
			atmPressText.addVerifyListener( textBoxListener );
		}
	}

	/**
	 * Creates the read-only "Atmospheric pressure source" value field, showing the
	 * file name of the barometer source file. The full path is exposed as a
	 * tooltip.
	 */
	private void createAtmosphericPressureSourceField( Composite parent ) {
		final String sourcePath = dataset.getRskFile().getBarometerSourceFile();
		final String fileName = getFileName( sourcePath );

		final Label atmSourceLabel = new Label( parent, SWT.NONE );
		atmSourceLabel.setText( ATMOSPHERIC_PRESSURE_SOURCE );

		final Text atmSourceText = new Text( parent, SWT.READ_ONLY | SWT.BORDER );
		atmSourceText.setText( fileName );
		// The label shows only the file name to keep the cell narrow. The tooltip carries the full
		// path.
		atmSourceText.setToolTipText( sourcePath );
		final GridData gridData = new GridData( SWT.LEFT, SWT.FILL, false, false );
		gridData.minimumWidth = minValueTextWidth;
		// The width follows the file name but stays within the value-column limits; see
		// clampSourceWidth().
		gridData.widthHint = clampSourceWidth( atmSourceText, fileName );
		atmSourceText.setLayoutData( gridData );
	}

	/**
	 * Measured pixel width of the provenance text plus {@link #SOURCE_TEXT_PADDING},
	 * kept between {@link #minValueTextWidth} and {@link #valueMinWidth}.
	 */
	private int clampSourceWidth( Control control, String text ) {
		final GC gc = new GC( control );
		final int textWidth = gc.textExtent( text ).x;
		gc.dispose();
		final int padded = textWidth + SOURCE_TEXT_PADDING;
		// Example with 7-pixel characters: a 200-pixel name gives 212, which is clamped to 168. A
		// 40-pixel name gives 52, which is raised to 98.
		return Math.max( minValueTextWidth, Math.min( padded, valueMinWidth ) );
	}

	/**
	 * Returns the file name (without directory components) of a path; both
	 * forward slashes and backslashes are treated as separators. Returns an empty
	 * string for a null or empty path.
	 */
	private static String getFileName( String path ) {
		if( path == null || path.isEmpty() ) {
			return "";
		}
		// Takes the later of the two separators, so mixed paths work. Example: "C:\data/run\x.rsk"
		// yields "x.rsk". A path with no separator is returned as it is.
		final int separator = Math.max( path.lastIndexOf( '/' ),
				path.lastIndexOf( '\\' ) );
		return separator >= 0 ? path.substring( separator + 1 ) : path;
	}

	private void createConductivityGroups( Composite parent ) {
		createSpeedOfSoundGroup( parent );
		createSpecificConductivityGroup( parent );
	}

	/**
	 * creates the depth equation radio buttons and the atmospheric pressure,
	 * density and latitude fields
	 */
	private void createDepthGroup( Composite parent ) {
		final Composite calculationComp = new Composite( parent, SWT.NONE );
		// Spans three columns so the two radio buttons sit on one row above the value fields.
		calculationComp
				.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 3, 1 ) );
		final GridLayout calculationCompGL = new GridLayout( 1, false );
		calculationCompGL.marginLeft = 0;
		calculationCompGL.marginHeight = 0;
		calculationCompGL.verticalSpacing = 0;
		calculationCompGL.horizontalSpacing = 0;
		calculationComp.setLayout( calculationCompGL );

		// The same GridData instance is given to the atmospheric pressure, density and latitude
		// fields below.
		final GridData gridData = valueGridData();

		// 2 radio buttons and one text box to format
		simplifiedDepthRadioButton = new Button( calculationComp, SWT.RADIO );
		simplifiedDepthRadioButton.setText( SIMPLIFIED_DEPTH_LABEL );
		simplifiedDepthRadioButton
				.addSelectionListener( enableListener );
		// The two radios are set to opposite states from one flag, so exactly one of them starts
		// selected.
		simplifiedDepthRadioButton
				.setSelection( parameters.getIsSimpleDepthEquation() );

		seawaterDepthRadioButton = new Button( calculationComp, SWT.RADIO );
		seawaterDepthRadioButton.setSelection( !parameters
				.getIsSimpleDepthEquation() );
		seawaterDepthRadioButton.setText( SEAWATER_DEPTH_LABEL );
		seawaterDepthRadioButton
				.addSelectionListener( enableListener );

		createAtmosphericPressureField( parent, gridData );
		final Label waterDensityLabel = new Label( parent, SWT.NONE );
		waterDensityLabel.setText( WATER_DENSITY + " (g/cm\u00b3)" );
		waterDensityText = new Text( parent, SWT.BORDER );
		waterDensityText.setText( parameters.getDensity().toString() );
		waterDensityText.setLayoutData( gridData );
		waterDensityText
				.addModifyListener( textBoxListener );
		waterDensityText
				.addVerifyListener( textBoxListener );
		// Density is used only by the simplified equation and latitude only by the seawater
		// equation, so each field is enabled only while its equation is chosen. EnableListener
		// keeps this in step later.
		waterDensityText
				.setEnabled( parameters.getIsSimpleDepthEquation() );

		final Label label = new Label( parent, SWT.NONE );
		label.setText( LATTITUDE + " (degrees)" );
		latitudeText = new Text( parent, SWT.BORDER );
		latitudeText.setText( parameters.getLatitude().toString() );
		latitudeText.setLayoutData( gridData );
		latitudeText
				.addModifyListener( textBoxListener );
		latitudeText
				.addVerifyListener( textBoxListener );
		latitudeText
				.setEnabled( !parameters.getIsSimpleDepthEquation() );

	}

	private void createDisolvedOxygenGroup( Composite parent ) {

		final Label label = new Label( parent, SWT.NONE );
		label.setText( DISOLVEDO2_OXYGURARDUNITS );
		oxygenConcentrationUnitsCombo = new Combo( parent, SWT.DROP_DOWN | SWT.READ_ONLY );

		// Items are added in enum order, so an item's index matches its position in
		// DOWeissUnits.values(). The current unit is selected as soon as it is added. If no unit
		// matches, the combo starts with no selection.
		for( DOWeissUnits unit : DOWeissUnits.values() ) {
			oxygenConcentrationUnitsCombo.add( unit.getName() );
			if( unit.equals( parameters.getOxygenConcentrationUnit() ) ) {
				oxygenConcentrationUnitsCombo.select( oxygenConcentrationUnitsCombo
						.getItemCount() - 1 );
			}
		}

		oxygenConcentrationUnitsCombo
				.addSelectionListener( comboListener );

	}

	private void createDissolvedO2Groups( Composite parent ) {
		createDisolvedOxygenGroup( parent );
	}

	/**
	 * creates the value fields used when no sensor provides the value
	 * 
	 * @param parent
	 */
	private void createNoSensorGroup( Composite parent ) {


		final GridData gridData = valueGridData();

		for( L2RuskinChannel channel : dataset.getChannels() ){
			if( channel.isDissolvedOxygenChannel() ) {
				requiresTemperature = true;
			}
			if( channel.getCalibrationEquation() == null ) {
			}
		}

		final Label label = new Label( parent, SWT.NONE );
		label.setText( SALINITY );
		salinityText = new Text( parent, SWT.BORDER );
		salinityText.setText( parameters.getSalinity().toString() );
		salinityText.setLayoutData( gridData );
		salinityText
				.addModifyListener( textBoxListener );
		salinityText
				.addVerifyListener( textBoxListener );

		// This pressure field is always built. updateDefaultWidgets() refreshes it only when the
		// dataset has no pressure channel.
		Label label2 = new Label( parent, SWT.NONE );
		label2.setText( "Absolute pressure (" + L2ChannelKeyEnum.PRESSURE.getUnit()
				+ ")" );
		pressureText = new Text( parent, SWT.BORDER );
		pressureText.setText( parameters.getPressure().toString() );
		pressureText.setLayoutData( gridData );
		pressureText
				.addModifyListener( textBoxListener );
		pressureText
				.addVerifyListener( textBoxListener );


		// This call does nothing when createDepthGroup() has already built the field. It adds the
		// field here only for datasets without a pressure channel.
		createAtmosphericPressureField( parent, gridData );

		Label label3 = new Label( parent, SWT.NONE );
		label3.setText( L2ChannelKeyEnum.TEMPERATURE.getCalibrationName()
				+ " ("
				+ L2ChannelKeyEnum.TEMPERATURE.getUnit()
				+ ")" );

		temperatureText = new Text( parent, SWT.BORDER );
		temperatureText.setText( parameters.getTemperature().toString() );
		temperatureText.setLayoutData( gridData );
		temperatureText
				.addModifyListener( textBoxListener );
		temperatureText
				.addVerifyListener( textBoxListener );

		Label label4 = new Label( parent, SWT.NONE );
		label4.setText( AVERAGE_SOUND_SPEED );

		averageSoundSpeedText = new Text( parent, SWT.BORDER );
		averageSoundSpeedText.setText( parameters.getAverageSoundSpeed()
				.toString() );
		averageSoundSpeedText.setLayoutData( gridData );
		averageSoundSpeedText
				.addModifyListener( textBoxListener );
		averageSoundSpeedText
				.addVerifyListener( textBoxListener );
	}

	private void createPressureGroups( Composite parent ) {
		// Without a pressure channel there are no depth controls, so the radio buttons, density
		// and latitude fields stay null. updateDepthWidgets() checks the same condition before
		// using them.
		if( !dataset.containsPresType() ) {
			return;
		}
		createDepthGroup( parent );
	}

	/**
	 * create a progress bar to be used while the calculation of the dataset
	 * occurs
	 * 
	 * @param parent
	 */
	private void createProgressBar(Composite parent ) {
		Composite comp = new Composite( parent, SWT.NONE );
		comp.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 4,
				1 ) );
		comp.setLayout( new GridLayout( 1, false ) );

		progressBar = new ProgressBar( comp, SWT.SMOOTH );
		progressBar.setMaximum( 100 );
		progressBar.setVisible( false );

		final GridData data = new GridData( SWT.FILL, SWT.CENTER, true, false );
		progressBar.setLayoutData( data );

		// If the page opens while a recompute is already running, the bar shows its current
		// progress and a monitor thread is started to track it, just as after pressing Update.
		progressBar.setVisible( dataset.isReprocessingData() );
		if( dataset.isReprocessingData() ) {
			progressBar.setSelection( dataset.getDataReprocessingProgress() );
			new UpdateMonitorThread().start();
		}
	}

	private void createSpecificConductivityGroup( Composite parent ) {

		final GridData gridData = valueGridData();

		final Label label = new Label( parent, SWT.NONE );
		label.setText( "Specific conductivity coefficient" );
		specificConductivityText = new Text( parent, SWT.BORDER );
		specificConductivityText.setText( parameters
				.getSpecificConductivityCoefficient().toString() );
		specificConductivityText.setLayoutData( gridData );
		specificConductivityText
				.addModifyListener( textBoxListener );
		specificConductivityText
				.addVerifyListener( textBoxListener );

	}

	private void createSpeedOfSoundGroup( Composite parent ) {

		final Label label = new Label( parent, SWT.NONE );
		label.setText( "Speed of sound type" );
		sosTypeCombo = new Combo( parent, SWT.DROP_DOWN | SWT.READ_ONLY );

		// Same scheme as the oxygen units combo: enum order is used and the current type is
		// selected as it is added.
		for( SoSType type : SoSType.values() ) {
			sosTypeCombo.add( type.getName() );
			if( type.equals( parameters.getSpeedOfSoundType() ) ) {
				sosTypeCombo.select( sosTypeCombo.getItemCount() - 1 );
			}
		}

		sosTypeCombo.addSelectionListener( comboListener );

	}

	private void createWavesGroup( Composite parent ) {

		final GridData gridData = valueGridData();

		final Label label = new Label( parent, SWT.NONE );
		label.setText( ALTITUDE + " (m)" );
		instrumentAltitudeText = new Text( parent, SWT.BORDER );
		// The empty-string concatenation turns the value into text without calling toString() on
		// it directly.
		instrumentAltitudeText.setText( ""
				+ parameters.getInstrumentHeight() );
		instrumentAltitudeText.setLayoutData( gridData );
		instrumentAltitudeText
				.addModifyListener( textBoxListener );
		instrumentAltitudeText
				.addVerifyListener( textBoxListener );

	}

	private void createWavesGroups( Composite parent ) {

		// With no wave data the altitude field is never built, and updateWaveWidgets() checks the
		// same condition before using it.
		if( !dataset.hasWaveData() ) {
			return;
		}

		createWavesGroup( parent );
	}

	public void dispose() {
		dataset = null;
	}

	// update the enabled state of the buttons
	public void updateButtons() {
		// The same condition drives both buttons. Both need unsaved edits, no running recompute,
		// and downloaded data.
		final boolean value = parameters.isDirty()
				&& !dataset.isReprocessingData() 
				&& dataset.hasDataInDownloadsTable();
		// The monitor thread calls this on the UI thread after the page may have been closed, so
		// both buttons are checked for null and disposal.
		if( updateButton != null && !updateButton.isDisposed() ) {
			updateButton.setEnabled( value );
		}
		if( revertButton != null && !revertButton.isDisposed() ) {
			revertButton.setEnabled( value );
		}
	}

	private void updateConductivityWidgets() {
		if( !dataset.containsCondType() ) {
			return;
		}

		if( specificConductivityText != null ) {
			// Listeners are detached while the text is replaced programmatically. Otherwise
			// modifyText would write the value back into parameters and re-enable the buttons
			// after a revert. Every update*Widgets method follows this detach, set, reattach
			// order.
			specificConductivityText
					.removeModifyListener( textBoxListener );
			specificConductivityText
					.removeVerifyListener( textBoxListener );
			specificConductivityText.setText( parameters
					.getSpecificConductivityCoefficient().toString() );
			specificConductivityText
					.addModifyListener( textBoxListener );
			specificConductivityText
					.addVerifyListener( textBoxListener );
		}

		if( sosTypeCombo != null ) {
			// The selection listener is removed so that selecting an item here does not call the
			// setter and mark the parameters dirty.
			sosTypeCombo
					.removeSelectionListener( comboListener );
			for( int i = 0; i < sosTypeCombo.getItemCount(); i++ ) {
				if( SoSType.getType( sosTypeCombo.getItem( i ) )
						.equals( parameters.getSpeedOfSoundType() ) ) {
					sosTypeCombo.select( i );
					break;
				}
			}
			sosTypeCombo.addSelectionListener( comboListener );
		}

	}

	private void updateDefaultWidgets() {
		// The temperature field is refreshed only when the dataset has no temperature channel.
		if( requiresTemperature && !dataset.containsTempType() ) {
			temperatureText
					.removeModifyListener( textBoxListener );
			temperatureText
					.removeVerifyListener( textBoxListener );
			temperatureText.setText( parameters.getTemperature().toString() );
			temperatureText
					.addModifyListener( textBoxListener );
			temperatureText
					.addVerifyListener( textBoxListener );
		}

		if( !dataset.containsPresType() ) {
			pressureText
					.removeModifyListener( textBoxListener );
			pressureText
					.removeVerifyListener( textBoxListener );
			pressureText.setText( parameters.getPressure().toString() );
			pressureText.addModifyListener( textBoxListener );
			pressureText.addVerifyListener( textBoxListener );
		}
	}

	private void updateDepthWidgets() {
		if( !dataset.containsPresType() ) {
			return;
		}

		// The radio listeners are removed as well, because setSelection() would otherwise run
		// EnableListener, which sets the equation flag and changes which fields are enabled.
		simplifiedDepthRadioButton
				.removeSelectionListener( enableListener );
		seawaterDepthRadioButton
				.removeSelectionListener( enableListener );

		if( atmPressText != null ) {
			atmPressText.removeModifyListener( textBoxListener );
			atmPressText.removeVerifyListener( textBoxListener );
		}
		waterDensityText.removeModifyListener( textBoxListener );
		waterDensityText.removeVerifyListener( textBoxListener );
		latitudeText.removeModifyListener( textBoxListener );
		latitudeText.removeVerifyListener( textBoxListener );

		simplifiedDepthRadioButton.setSelection( parameters
				.getIsSimpleDepthEquation() );
		seawaterDepthRadioButton.setSelection( !parameters
				.getIsSimpleDepthEquation() );

		if( atmPressText != null ) {
			atmPressText.setText( parameters.getAtmosphere().toString() );
		}
		waterDensityText.setText( parameters.getDensity().toString() );
		latitudeText.setText( parameters.getLatitude().toString() );

		simplifiedDepthRadioButton
				.addSelectionListener( enableListener );
		seawaterDepthRadioButton
				.addSelectionListener( enableListener );

		if( atmPressText != null ) {
			atmPressText.addModifyListener( textBoxListener );
			atmPressText.addVerifyListener( textBoxListener );
		}

		waterDensityText.addModifyListener( textBoxListener );
		waterDensityText.addVerifyListener( textBoxListener );
		latitudeText.addModifyListener( textBoxListener );
		latitudeText.addVerifyListener( textBoxListener );
	}

	private void updateOxyguardWidgets() {
		if( !dataset.containsDoxyType() ) {
			return;
		}

		oxygenConcentrationUnitsCombo
				.removeSelectionListener( comboListener );
		for( int i = 0; i < oxygenConcentrationUnitsCombo.getItemCount(); i++ ) {
			if( DOWeissUnits.getType(
					oxygenConcentrationUnitsCombo.getItem( i ) ).equals(
					parameters.getOxygenConcentrationUnit() ) ) {
				oxygenConcentrationUnitsCombo.select( i );
				break;
			}
		}
		oxygenConcentrationUnitsCombo.addSelectionListener( comboListener );
	}

	private void updateWaveWidgets() {
		if( !dataset.hasWaveData() ) {
			return;
		}

		instrumentAltitudeText
				.removeModifyListener( textBoxListener );
		instrumentAltitudeText
				.removeVerifyListener( textBoxListener );
		instrumentAltitudeText.setText( parameters.getInstrumentHeight()
				.toString() );
		instrumentAltitudeText.addModifyListener( textBoxListener );
		instrumentAltitudeText.addVerifyListener( textBoxListener );
	}

	/**
	 * update the GUI widgets with the values in the L2Parameters object
	 */
	private void updateWidgets() {
		// Each helper returns early when its group was never built, so this works for any mix of
		// sensors.
		updateDepthWidgets();
		updateWaveWidgets();
		updateDefaultWidgets();
		updateConductivityWidgets();
		updateOxyguardWidgets();
	}

	/**
	 * private TextBoxListener listener used by all the text boxes on the page to
	 * handle modifyText and verifyText events
	 */
	private class TextBoxListener implements ModifyListener, VerifyListener {
		@Override
		public void modifyText( ModifyEvent event ) {
			// One listener serves every text box, so the source widget decides which parameter is
			// set. A text box with no branch here changes nothing but still refreshes the buttons.
			// Text that is not a number, such as a field emptied with backspace, keeps the last value.
			try {
				Double.parseDouble( ( (Text) event.widget ).getText() );
			} catch( NumberFormatException err ) {
				return;
			}
			if( event.widget.equals( atmPressText ) ) {
				parameters.setAtmosphere( Double.parseDouble( atmPressText
						.getText() ) );
			} else if( event.widget.equals( waterDensityText ) ) {
				parameters.setDensity( Double.parseDouble( waterDensityText
						.getText() ) );
			} else if( event.widget.equals( latitudeText ) ) {
				parameters.setLatitude( Double.parseDouble( latitudeText
						.getText() ) );
			} else if( event.widget.equals( salinityText ) ) {
				parameters
						.setSalinity( Double.parseDouble( salinityText.getText() ) );
			} else if( event.widget.equals( temperatureText ) ) {
				parameters.setTemperature( Double.parseDouble( temperatureText
						.getText() ) );
			} else if( event.widget.equals( instrumentAltitudeText ) ) {
				parameters.setInstrumentHeight( Double.parseDouble( instrumentAltitudeText
						.getText() ) );

			} else if( event.widget.equals( pressureText ) ) {
				parameters
						.setPressure( Double.parseDouble( pressureText.getText() ) );

			} else if( event.widget.equals( specificConductivityText ) ) {
				parameters.setSpecificConductivityCoefficient( Double
						.parseDouble( specificConductivityText.getText() ) );

			} else if( event.widget.equals( averageSoundSpeedText ) ) {
				parameters.setAverageSoundSpeed( Double
						.parseDouble( averageSoundSpeedText.getText() ) );
			}

			updateButtons();
		}

		@Override
		public void verifyText( VerifyEvent event ) {
			// always accept backspace and delete
			final char newchar = event.character;
			// Deletions are let through without building the resulting text.
			if( ( newchar == '\b' )
					|| ( newchar == SWT.DEL ) ) {
				event.doit = true;
				return;
			}

			// reject some characters
			if( Character.toLowerCase( newchar ) == 'd' ) {
				event.doit = false;
				return;
			}
			if( Character.toLowerCase( newchar ) == 'f' ) {
				event.doit = false;
				return;
			}

			// all other characters must produce a number
			final String string = ( (Text) event.widget ).getText();
			final String text = string.substring( 0, event.start )
					+ event.text + string.substring( event.end );
			try {
				Double.parseDouble( text );
				event.doit = true;
			} catch( NumberFormatException err ) {
				event.doit = false;
			}
		}
	}

	/**
	 * private EnableListener listener used by the depth equation radio buttons to
	 * enable the matching text boxes
	 */
	private class EnableListener extends SelectionAdapter {
		@Override
		public void widgetSelected( SelectionEvent event ) {
			// Both radios share this listener. Reading the simplified button alone gives the right
			// answer whichever radio fired the event.
			parameters
					.setIsSimpleDepthEquation( simplifiedDepthRadioButton.getSelection() );

			if( waterDensityText != null
					&& !waterDensityText.isDisposed() ) {
				waterDensityText
						.setEnabled( simplifiedDepthRadioButton.getSelection() );
			}
			
			if( latitudeText != null
					&& !latitudeText.isDisposed() ) {
				latitudeText
						.setEnabled( !simplifiedDepthRadioButton.getSelection() );
			}

			updateButtons();
		}
	}

	/**
	 * private RevertListener listener used by the revert button on the page
	 */
	private class RevertListener extends SelectionAdapter {
		@Override
		public void widgetSelected( SelectionEvent event ) {
			// The dataset restores its stored parameters first. The page then picks up the object
			// the dataset now returns, because the earlier reference may no longer be the one in
			// use.
			dataset.revertUIParameters();
			parameters = dataset.getUIParameters();
			updateWidgets();
			applyGlobalEditFlag( coreTabComp );
			updateButtons();
		}
	}

	/**
	 * private ComboListener listener used by all the combo boxes on the page to
	 * handle selection events
	 */
	private class ComboListener extends SelectionAdapter {
		@Override
		public void widgetSelected( SelectionEvent event ) {
			// Combo text is mapped back to the enum by display name through getType(), so the
			// combo items must match the enum names exactly.
			if( event.widget.equals( sosTypeCombo ) ) {
				parameters.setSpeedOfSoundType( SoSType.getType( sosTypeCombo
						.getText() ) );
			} else if( event.widget.equals( oxygenConcentrationUnitsCombo ) ) {
				parameters.setOxygenConcentrationUnit( DOWeissUnits
						.getType( oxygenConcentrationUnitsCombo.getText() ) );
			}

			updateButtons();
		}
	}

	/**
	 * private UpdateListener listener used by the UpdateButton
	 */
	private class UpdateListener extends SelectionAdapter {
		@Override
		public void widgetSelected( SelectionEvent event ) {
			// Starts the dataset recompute. Controls are then disabled, because
			// isReprocessingData() now reports true, and the monitor re-enables them when it ends.
			dataset.updateParametersInRSK();
			applyGlobalEditFlag( coreTabComp );
			new UpdateMonitorThread().start();
		}
	}
	
	/**
	 * private UpdateMonitorThread used to update the progess bar when updating /
	 * recalculating a RSK dataset and then redraw the widgets after completion
	 */
	private class UpdateMonitorThread extends Thread {
		/**
		 * Default run method of a thread
		 */
		@Override
		public void run() {
			// Polls the dataset once per second from a background thread. Widget work is passed to
			// the UI thread with asyncExec(), because SWT widgets may only be touched there.
			while( dataset.isReprocessingData() ) {
				// update the progress bar
				Display.getDefault().asyncExec(() -> {
					updateButtons();
					if( progressBar != null
							&& !progressBar.isDisposed() ) {
						progressBar.setVisible( true );
						progressBar.setSelection( dataset
								.getDataReprocessingProgress() );
					}
				} );

				// wait a second
				try {
					// An interrupt is only logged. The loop keeps polling until reprocessing
					// stops.
					Thread.sleep( 1000 );
				} catch( InterruptedException e ) {
					LOG.error( e.getMessage() );
				}
			}

			// set the progress bar back to 0 and update the buttons back as well
			Display.getDefault().asyncExec(() -> {
				// The completion work runs only while the progress bar exists, so nothing is
				// refreshed if the page was closed during the recompute.
				if( progressBar != null
						&& !progressBar.isDisposed() ) {
					progressBar.setVisible( false );
					progressBar.setSelection( 0 );
					// Parameters are re-read after the recompute, then the widgets, the enabled
					// states and the channels table are refreshed. Finally the plot and the sample
					// selection are told to redraw.
					parameters = dataset.getUIParameters();
					updateWidgets();
					applyGlobalEditFlag( coreTabComp );
					updateButtons();
					channelsPage.updateTableChannels();
					new EventManager().post( new EditorUpdateEvent( this, dataset,
							EditorUpdateEvent.UpdateRequest.UPDATE_PLOT ) );
					new EventManager().post( new EditorUpdateEvent( this, dataset,
							EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION,
							dataset.getActiveBurstIndex() ) );
				}
			} );
		}
	}
}
