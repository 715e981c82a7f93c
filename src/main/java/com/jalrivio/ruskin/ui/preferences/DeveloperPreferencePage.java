/*
 * Shows developer-level settings as text fields and two checkboxes, and keeps them in step with
 * RBRPreferences. createContents seeds each widget from the current preference value.
 * performDefaults refills the same widgets from the matching default getters, and performOk parses
 * the texts and writes them back. The widget fields are shared by all three methods, so
 * createContents must run first. performOk also checks isPageInitialized before it reads any
 * widget, while performDefaults reads the fields directly.
 */
package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * 
 * This is the preference page for advanced developer settings, such as the log file size, the number of samples
 * to chart, the Rinko DO coefficient, load and download chunk sizes, Gen4 processing sizes and atmosphere transition times.
 * 
 */
public class DeveloperPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/** Logger **/
	private static final Logger LOG = 
		Logger.getLogger(
			DeveloperPreferencePage.class);
	
	/** Label for maximum size of log file **/
	private static final String AVERAGE_LABEL = 
		"Maximum Log file size (MB):* ";	
	
	/** Notification that changes require restart **/
	private static final String NOTIFICATION_LABEL = 
		"*All changes require a restart to take effect";
	
	/** Label the input box for how much of the data to plot **/
	private static final String PLOTSIZE_LABEL = 
		"Maximum samples to chart(per channel):* ";
		
	/** Label the input box for the coefficient to be used in calculating Rinko with RBR temperature **/
	private static final String COEFF_FOR_RINKO_DO_W_RBR_TEMP_LABEL = 
		"Coefficient for Rinko DO using RBR Temperature: ";

	/** Label for how much data to restore.  **/ 
	private static final String SIZE_OF_DATA_TO_LOAD = 
		"Number of contiguous samples to load: ";		
	
	/**
	 * Label text for the download chunk size field; the value is read and written as an int.
	 */
	private static final String SIZE_OF_DATA_TO_DOWNLOAD = 
		"Rev G Download chunk size: ";
	
	/**
	 * Label text for the conductivity cell constant, which is held as a double rather than an int.
	 */
	private static final String CONDUCTIVITY_CELL_CONSTANT = 
		"Conductivity calibration cell constant:";
	
	/**
	 * Label text for the atmosphere entry transition, given in milliseconds and parsed as an int.
	 */
	private static final String ATMOSPHERE_TRANSITION_ENTRY =
		"Transition time into Atmosphere Region (ms):";

	private static final String ATMOSPHERE_TRANSITION_EXIT =
		"Transition time out of Atmosphere Region (ms):";

	/**
	 * Shown in the page's error area when any numeric field fails to parse in performOk.
	 */
	private static final String ERROR_INVALID_NUMBER = "Invalid number";
 
	/**
	 * Log file size in MB, seeded from RBRPreferences.getLogFileSize and saved with
	 * Integer.parseInt.
	 */
	private Text filesize;
	
	private Text livePlotLimit;
	
	/**
	 * One of only two fields parsed with Double.parseDouble; the other is cellconstant.
	 */
	private Text coefficientForRinkoDOUsingRBRTemp;
	
	private Text numberOfSamplesToLoad;

	private Text downloadChunkSize;
	
	/**
	 * The three Gen4 processing fields have inline label strings instead of constants; all three
	 * are saved as ints.
	 */
	private Text processingBatchSize;
	
	private Text processingMaxChunkSize;
	
	private Text processingSampleBatchSize;

	private Text cellconstant;
	
	private Text atmosphereRegionTransitionEntry;

	private Text atmosphereRegionTransitionExit;

	/**
	 * Check box state is saved as a boolean through setLoadDeveloperDemoUI.
	 */
	private Button loadDemoUIButton;

	private Button gen4DownloadViaApi;

	/**
	 * Seconds value written through setEjectTimerSeconds; it is validated with the other int
	 * fields in performOk.
	 */
	private Text ejectTimer;
	
	/** LIfecycle **/
	public DeveloperPreferencePage() {
		// Binds the page to the store that RBRPreferences exposes, so getPreferenceStore on this
		// page returns that store.
		setPreferenceStore(RBRPreferences.getPreferenceStore());
	}

	/** UI build up **/
	protected Control createContents(final Composite parent) {
		
		//Make sure we're initialized
		if(RBRPreferences.getLogFileSize() == 0) {
			
			// A stored size of 0 counts as unset and is replaced by 20 MB before the field is
			// filled, so the field never shows 0. This write takes effect even if the dialog is
			// later cancelled.
			RBRPreferences.setLogFileSize(20);
			
		}

		//The primary composite
		Composite mainComp = new Composite(parent,SWT.NONE);
		// Lets the outer composite grab spare width and height in the parent's grid.
		mainComp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
			
		GridLayout layout = new GridLayout();
		// A single column stacks the two-column field grid above the restart notice.
		layout.numColumns = 1;
		layout.marginWidth = 20;
		layout.verticalSpacing = 10;
		mainComp.setLayout(layout);
		
		Composite topComp = new Composite(mainComp, SWT.NONE);
		topComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout topComplayout = new GridLayout();
		// Two columns pair each Label with the Text created right after it. Rows therefore appear
		// in creation order, so a new setting must add its label and its text together.
		topComplayout.numColumns = 2;
		topComplayout.marginWidth = 20;
		topComplayout.verticalSpacing = 10;
		
		topComp.setLayout(topComplayout);
		
		//Label for log file
		new Label(topComp,SWT.NONE).setText(AVERAGE_LABEL);

		filesize = new Text(topComp,SWT.BORDER);
		// Width hint of 60 pixels; -1 leaves the height at its default.
		filesize.setLayoutData(new GridData(60, -1));
		filesize.setText(Integer.toString(RBRPreferences.getLogFileSize()));

		//Label for how much data to plot
		new Label(topComp,SWT.NONE).setText(PLOTSIZE_LABEL);
	
		livePlotLimit = new Text(topComp,SWT.BORDER);
		livePlotLimit.setLayoutData(new GridData(60, -1));
		livePlotLimit.setText(Integer.toString(RBRPreferences.getLivePlotSampleCountLimit()));
		
		//Coefficient for Rinko DO with RBR Temperature
		new Label(topComp,SWT.NONE).setText(COEFF_FOR_RINKO_DO_W_RBR_TEMP_LABEL);

		coefficientForRinkoDOUsingRBRTemp = new Text(topComp,SWT.BORDER);
		coefficientForRinkoDOUsingRBRTemp.setLayoutData(new GridData(60,-1));
		// Double.toString can give exponent form, for example 1.0E-4, which Double.parseDouble in
		// performOk reads back unchanged.
		coefficientForRinkoDOUsingRBRTemp.setText(Double.toString(RBRPreferences.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperature()));

		
		//Label for how much data to restore
		new Label(topComp,SWT.NONE).setText(SIZE_OF_DATA_TO_LOAD);

		numberOfSamplesToLoad = new Text(topComp,SWT.BORDER);
		numberOfSamplesToLoad.setLayoutData(new GridData(60,-1));
		numberOfSamplesToLoad.setText(Integer.toString(RBRPreferences.getNumberOfSamplesToLoad()));
		
		new Label(topComp,SWT.NONE).setText(SIZE_OF_DATA_TO_DOWNLOAD);

		downloadChunkSize = new Text(topComp,SWT.BORDER);
		downloadChunkSize.setLayoutData(new GridData(60,-1));
		downloadChunkSize.setText(Integer.toString(RBRPreferences.getDownloadChunkSize()));
		
		// The label is inline, unlike the constants above; the value is a count of chunks.
		new Label(topComp,SWT.NONE).setText("Gen4 Processing batch size (# chunks): ");

		processingBatchSize = new Text(topComp,SWT.BORDER);
		processingBatchSize.setLayoutData(new GridData(60,-1));
		processingBatchSize.setText(Integer.toString(RBRPreferences.getProcessingBatchSize()));
		
		new Label(topComp,SWT.NONE).setText("Gen4 Processing max chunk size (bytes): ");

		processingMaxChunkSize = new Text(topComp,SWT.BORDER);
		processingMaxChunkSize.setLayoutData(new GridData(60,-1));
		processingMaxChunkSize.setText(Integer.toString(RBRPreferences.getProcessingMaxChunkSize()));
		
		new Label(topComp,SWT.NONE).setText("Gen4 Processing sample batch size (# samples): ");

		processingSampleBatchSize = new Text(topComp,SWT.BORDER);
		processingSampleBatchSize.setLayoutData(new GridData(60,-1));
		processingSampleBatchSize.setText(Integer.toString(RBRPreferences.getProcessingSampleBatchSize()));
		
		
		new Label(topComp,SWT.NONE).setText(CONDUCTIVITY_CELL_CONSTANT);

		cellconstant = new Text(topComp,SWT.BORDER);
		cellconstant.setLayoutData(new GridData(60,-1));
		cellconstant.setText(Double.toString(RBRPreferences.getConductivityCalibrationCellConstant()));
		
		new Label(topComp,SWT.NONE).setText(ATMOSPHERE_TRANSITION_ENTRY);

		atmosphereRegionTransitionEntry = new Text(topComp,SWT.BORDER);
		atmosphereRegionTransitionEntry.setLayoutData(new GridData(60,-1));
		atmosphereRegionTransitionEntry.setText(Integer.toString(RBRPreferences.getAtmosphereRegionTransitionEntry()));

		new Label(topComp,SWT.NONE).setText(ATMOSPHERE_TRANSITION_EXIT);

		atmosphereRegionTransitionExit = new Text(topComp,SWT.BORDER);
		atmosphereRegionTransitionExit.setLayoutData(new GridData(60,-1));
		atmosphereRegionTransitionExit.setText(Integer.toString(RBRPreferences.getAtmosphereRegionTransitionExit()));
		
		// Value is a whole number of seconds, shown with Integer.toString.
		new Label(topComp,SWT.NONE).setText("MacEject timer (seconds)");

		ejectTimer = new Text(topComp, SWT.BORDER);
		ejectTimer.setLayoutData(new GridData(60, -1));
		ejectTimer.setText(Integer.toString(RBRPreferences.getEjectTimerSeconds()));
				
		//Notify
		new Label(mainComp,SWT.NONE).setText(NOTIFICATION_LABEL);

		// Both check boxes are created on parent, not mainComp, and start from the current
		// preference values.
		loadDemoUIButton = RBRButton.getCheck(parent, "Load Demo UI", "", RBRPreferences.loadDeveloperDemoUI());
		gen4DownloadViaApi = RBRButton.getCheck(parent, "Gen4 downloads via API", "", RBRPreferences.getGen4DownloadViaApi());
		
		// The outer composite is returned as the page's control.
		return mainComp;
		
	}
	
	/** Initialize the contents of the page **/
	public void init(IWorkbench workbench) {
	}

	/** Reset the ui to the default values **/
	@Override
	protected void performDefaults() {
		
		// Only the widgets change here; nothing is stored until performOk runs, so Cancel after
		// Restore Defaults keeps the old values.
		filesize.setText(Integer.toString(RBRPreferences.getLogFileSizeDefault()));
				
		livePlotLimit.setText(Integer.toString(RBRPreferences.getLivePlotSampleCountLimitDefault()));
						
		coefficientForRinkoDOUsingRBRTemp.setText(Double.toString(RBRPreferences.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperatureDefault()));
		
		numberOfSamplesToLoad.setText(Integer.toString(RBRPreferences.getNumberOfSamplesToLoadDefault()));

		downloadChunkSize.setText(Integer.toString(RBRPreferences.getDownloadChunkSizeDefault()));
		
		processingBatchSize.setText(Integer.toString(RBRPreferences.getProcessingBatchSizeDefault()));
		
		processingMaxChunkSize.setText(Integer.toString(RBRPreferences.getProcessingMaxChunkSizeDefault()));
		
		processingSampleBatchSize.setText(Integer.toString(RBRPreferences.getProcessingSampleBatchSizeDefault()));
		
		cellconstant.setText(Double.toString(RBRPreferences.getConductivityCalibrationCellConstantDefault()));
		
		atmosphereRegionTransitionEntry.setText(Integer.toString(RBRPreferences.getAtmosphereRegionTransitionEntryDefault()));
		atmosphereRegionTransitionExit.setText(Integer.toString(RBRPreferences.getAtmosphereRegionTransitionExitDefault()));
		// Check boxes take their defaults through setSelection instead of text.
		loadDemoUIButton.setSelection(RBRPreferences.loadDeveloperDemoUIDefault());
		
		gen4DownloadViaApi.setSelection(RBRPreferences.getGen4DownloadViaApiDefault());
		
		ejectTimer.setText(Integer.toString(RBRPreferences.getEjectTimerSecondsDefault()));
		
	}


	/** On ok, save the settings **/
	@Override
	public boolean performOk() {

		// Every number is parsed before anything is written, so one that does not parse saves
		// nothing; it is logged, shown on the page, and the page stays open.
		try {
			//Only save if the page was displayed and its controls are still accessible.
			if(isPageInitialized()) {
				// This is a validation pass only, and its results are discarded. A
				// NumberFormatException here, for example from an empty field, jumps to the catch
				// block before any setter has run.
				for (Text number : new Text[] {coefficientForRinkoDOUsingRBRTemp, cellconstant}) {
					Double.parseDouble(number.getText());
				}
				// The int pass covers every integer field, including ejectTimer. For example,
				// "12.5" in filesize fails Integer.parseInt here, so nothing is saved.
				for (Text number : new Text[] {filesize, livePlotLimit, numberOfSamplesToLoad, downloadChunkSize, processingBatchSize,
						processingMaxChunkSize, processingSampleBatchSize, atmosphereRegionTransitionEntry, atmosphereRegionTransitionExit, ejectTimer}) {
					// Integer.parseInt rejects values beyond the int range and surrounding spaces,
					// so " 20" fails as well.
					Integer.parseInt(number.getText());
				}

				//Set the Rinko DO coefficient
				RBRPreferences.setCoefficientForRinkoDOUsingRBRTemp(
					Double.parseDouble(
						coefficientForRinkoDOUsingRBRTemp.getText()));
				
				//Set the proper file size to the correct preference
				RBRPreferences.setLogFileSize(
					Integer.parseInt(
						filesize.getText()));

				//Set the proper max sample setting
				RBRPreferences.setLivePlotSampleCountLimit(
					Integer.parseInt(
						livePlotLimit.getText()));		
				
				// From here on each value is parsed a second time and stored. Once the validation
				// loops have passed, these parses cannot throw.
				RBRPreferences.setNumberOfSamplesToLoad(
					Integer.parseInt(
						numberOfSamplesToLoad.getText()
						));
				
				RBRPreferences.setDownloadChunkSize(
					Integer.parseInt(
						downloadChunkSize.getText()
						));
				
				RBRPreferences.setProcessingBatchSize(
					Integer.parseInt(
						processingBatchSize.getText()
						));
				
				RBRPreferences.setProcessingMaxChunkSize(
					Integer.parseInt(
						processingMaxChunkSize.getText()
						));
				
				RBRPreferences.setProcessingSampleBatchSize(
					Integer.parseInt(
						processingSampleBatchSize.getText()
						));
				
				// The cell constant is stored as a double, mirroring Double.toString when the
				// field was filled.
				RBRPreferences.setConductivityCalibrationCellConstant(
						Double.parseDouble(
							cellconstant.getText()
				));
				
				RBRPreferences.setAtmosphereRegionTransitionEntry(
					Integer.parseInt(
						atmosphereRegionTransitionEntry.getText()
				));
				
				RBRPreferences.setAtmosphereRegionTransitionExit(
						Integer.parseInt(
								atmosphereRegionTransitionExit.getText()
				));				
				
				
				// Check box states come straight from getSelection and need no parsing.
				RBRPreferences.setLoadDeveloperDemoUI(
						loadDemoUIButton.getSelection());
				
				RBRPreferences.setGen4DownloadsViaApi(
						gen4DownloadViaApi.getSelection());
				
				// The eject timer is written last, after the two check box settings.
				RBRPreferences.setEjectTimerSeconds(
					Integer.parseInt(
						ejectTimer.getText()
				));
			}
		} catch (Exception e) {
			// The catch also covers any exception thrown by an RBRPreferences setter; in that
			// case, values written before the failure remain saved.
			LOG.error(e.getMessage(),e);
			// Reports the problem on the page itself.
			setErrorMessage(ERROR_INVALID_NUMBER);
			// Returning false makes the JFace preference dialog stay open on this page.
			return false;
		}
		
		// Clears an error left by an earlier failed attempt once every value has saved.
		setErrorMessage(null);
		// PreferencePage.performOk returns true, which lets the dialog close.
		return super.performOk();
	}
	
	/** Check the the page has been initialized.  Other checks by PreferenceDialog request this information **/
	private boolean isPageInitialized() {
		
		// Lists the widgets that performOk reads, so saving is skipped when any of them is not
		// accessible.
		return WidgetUtilities.isAccessible(
				coefficientForRinkoDOUsingRBRTemp,
				filesize,
				livePlotLimit,
				numberOfSamplesToLoad,
				downloadChunkSize,
				processingBatchSize,
				processingSampleBatchSize,
				processingMaxChunkSize,
				cellconstant,
				atmosphereRegionTransitionEntry,
				atmosphereRegionTransitionExit,
				loadDemoUIButton,
				gen4DownloadViaApi
				);
	}
}
