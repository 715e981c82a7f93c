/*
 * A preference page that shows eight numeric settings from RBRPreferences as bordered text fields,
 * each beside its label in a two-column grid, and writes them back when OK is pressed.
 * createContents builds the widgets and fills them from the current stored values. performDefaults
 * refills the same fields from the stored defaults without saving anything. performOk parses all
 * eight and writes them only if every one parses. The fields are created in createContents, so the
 * other two methods depend on it having run first.
 */
package com.jalrivio.ruskin.data.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DeveloperPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    /**
     * Used only in performOk, to record why a value failed to parse.
     */
    private static final Logger LOG = Logger.getLogger(DeveloperPreferencePage.class);

    /**
     * This text labels the log-file-size field, the first row of the grid.
     */
    private static final String AVERAGE_LABEL = "Maximum Log file size (MB):* ";
    /**
     * The asterisks in the first two labels point to this note, which is shown below the grid.
     */
    private static final String NOTIFICATION_LABEL = "*All changes require a restart to take effect";

    private static final String PLOTSIZE_LABEL = "Maximum samples to chart(per channel):* ";
    
    private static final String COEFF_FOR_RINKO_DO_W_RBR_TEMP_LABEL = "Coefficient for Rinko DO using RBR Temperature: ";
    
    private static final String SIZE_OF_DATA_TO_LOAD = "Number of contiguous samples to load: ";
    
    private static final String SIZE_OF_DATA_TO_DOWNLOAD = "Rev G Download chunk size: ";
    
    private static final String CONDUCTIVITY_CELL_CONSTANT = "Conductivity calibration cell constant:";

    private static final String ATMOSPHERE_TRANSITION_ENTRY = "Transition time into Atmosphere Region (ms):";
    private static final String ATMOSPHERE_TRANSITION_EXIT = "Transition time out of Atmosphere Region (ms):";
    private static final String ERROR_INVALID_NUMBER = "Invalid number";

    /**
     * These stay null until createContents runs, and performDefaults and performOk read them
     * without a null check.
     */
    private Text filesize;
    private Text livePlotLimit;
    private Text coefficientForRinkoDOUsingRBRTemp;
    private Text numberOfSamplesToLoad;
    private Text downloadChunkSize;
    private Text cellconstant;
    private Text atmosphereRegionTransitionEntry;
    private Text atmosphereRegionTransitionExit;

    /**
     * The store is bound here, so it is already in place before the workbench calls init, which
     * does nothing.
     */
    public DeveloperPreferencePage() {
	this.setPreferenceStore(RBRPreferences.getPreferenceStore());
    }

    @Override
    protected Control createContents(Composite parent) {

	// A stored log size of 0 is replaced by 20 before the field is filled, so the field never
	// shows 0. The setter runs as soon as the page is built, even if the user then cancels.
	if (RBRPreferences.getLogFileSize() == 0) {
	    RBRPreferences.setLogFileSize(20);
	}

	// The outer one-column composite stacks the settings grid above the restart note.
	Composite mainComp = new Composite(parent, SWT.NONE);
	mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	GridLayout layout = new GridLayout();
	layout.numColumns = 1;
	layout.marginWidth = 20;
	layout.verticalSpacing = 10;
	mainComp.setLayout(layout);
	
	// In this two-column grid each label is followed by its text field, so widgets must be added
	// in label-then-field pairs or every later row shifts out of line.
	Composite topComp = new Composite(mainComp, SWT.NONE);
	topComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	GridLayout topComplayout = new GridLayout();
	topComplayout.numColumns = 2;
	topComplayout.marginWidth = 20;
	topComplayout.verticalSpacing = 10;
	topComp.setLayout(topComplayout);

	Label label = new Label(topComp, SWT.NONE);
	label.setText(AVERAGE_LABEL);
	this.filesize = new Text(topComp, SWT.BORDER);
	// Each text field gets the same 60-pixel width hint so the input column lines up.
	GridData operatorGD = new GridData();
	operatorGD.widthHint = 60;
	this.filesize.setLayoutData(operatorGD);
	// Integer settings are shown through Integer.toString, so a size of 20 appears as "20".
	this.filesize.setText(Integer.toString(RBRPreferences.getLogFileSize()));

	Label label2 = new Label(topComp, SWT.NONE);
	label2.setText(PLOTSIZE_LABEL);
	this.livePlotLimit = new Text(topComp, SWT.BORDER);
	GridData operatorGD2 = new GridData();
	operatorGD2.widthHint = 60;
	this.livePlotLimit.setLayoutData(operatorGD2);
	this.livePlotLimit.setText(Integer.toString(RBRPreferences.getLivePlotSampleCountLimit()));
	
	Label label3 = new Label(topComp, SWT.NONE);
	label3.setText(COEFF_FOR_RINKO_DO_W_RBR_TEMP_LABEL);
	this.coefficientForRinkoDOUsingRBRTemp = new Text(topComp, SWT.BORDER);
	GridData operatorGD3 = new GridData();
	operatorGD3.widthHint = 60;
	this.coefficientForRinkoDOUsingRBRTemp.setLayoutData(operatorGD3);
	// Decimal settings go through Double.toString, so a whole number such as 1 appears as "1.0",
	// which still parses back as a double in performOk.
	this.coefficientForRinkoDOUsingRBRTemp.setText(Double.toString(RBRPreferences
		.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperature()));
	
	Label numberOfSamplesLabel = new Label(topComp, SWT.NONE);
	numberOfSamplesLabel.setText(SIZE_OF_DATA_TO_LOAD);
	this.numberOfSamplesToLoad = new Text(topComp, SWT.BORDER);
	GridData operatorGD4 = new GridData();
	operatorGD4.widthHint = 60;
	this.numberOfSamplesToLoad.setLayoutData(operatorGD4);
	this.numberOfSamplesToLoad.setText(Integer.toString(RBRPreferences.getNumberOfSamplesToLoad()));
	
	Label downloadChunksLabel = new Label(topComp, SWT.NONE);
	downloadChunksLabel.setText(SIZE_OF_DATA_TO_DOWNLOAD);
	this.downloadChunkSize = new Text(topComp, SWT.BORDER);
	GridData downloadChunkSize = new GridData();
	downloadChunkSize.widthHint = 60;
	this.downloadChunkSize.setLayoutData(downloadChunkSize);
	this.downloadChunkSize.setText(Integer.toString(RBRPreferences.getDownloadChunkSize()));
	
	Label cellconstanttLabel = new Label(topComp, SWT.NONE);
	cellconstanttLabel.setText(CONDUCTIVITY_CELL_CONSTANT);
	this.cellconstant = new Text(topComp, SWT.BORDER);
	GridData cellconstantGD = new GridData();
	cellconstantGD.widthHint = 60;
	this.cellconstant.setLayoutData(cellconstantGD);
	this.cellconstant.setText(Double.toString(RBRPreferences.getConductivityCalibrationCellConstant()));
	
	Label atmosphereRegionTransitionEntryLabel = new Label(topComp, SWT.NONE);
	atmosphereRegionTransitionEntryLabel.setText(ATMOSPHERE_TRANSITION_ENTRY);
	this.atmosphereRegionTransitionEntry = new Text(topComp, SWT.BORDER);
	GridData atmosphereRegionTransitionEntryGD = new GridData();
	atmosphereRegionTransitionEntryGD.widthHint = 60;
	this.atmosphereRegionTransitionEntry.setLayoutData(atmosphereRegionTransitionEntryGD);
	this.atmosphereRegionTransitionEntry.setText(Integer.toString(RBRPreferences.getAtmosphereRegionTransitionEntry()));
	
	Label atmosphereRegionTransitionExitLabel = new Label(topComp, SWT.NONE);
	atmosphereRegionTransitionExitLabel.setText(ATMOSPHERE_TRANSITION_EXIT);
	this.atmosphereRegionTransitionExit = new Text(topComp, SWT.BORDER);
	GridData atmosphereRegionTransitionExitGD = new GridData();
	atmosphereRegionTransitionExitGD.widthHint = 60;
	this.atmosphereRegionTransitionExit.setLayoutData(atmosphereRegionTransitionExitGD);
	this.atmosphereRegionTransitionExit.setText(Integer.toString(RBRPreferences.getAtmosphereRegionTransitionExit()));

	// The note is added to mainComp rather than topComp, so it sits under the whole grid instead
	// of taking a grid cell.
	Label notificationLabel = new Label(mainComp, SWT.NONE);
	notificationLabel.setText(NOTIFICATION_LABEL);

	return mainComp;
    }

    @Override
    public void init(IWorkbench workbench) {
	return;
    }

    /**
     * Only the text fields change here; the store is not touched until OK passes validation.
     */
    @Override
    protected void performDefaults() {
	// The default comes back boxed as an Integer, which is why toString can be called on it
	// directly.
	Integer fileSize = RBRPreferences.getLogFileSizeDefault();
	this.filesize.setText(fileSize.toString());

	Integer maxLivePlotSize = RBRPreferences.getLivePlotSampleCountLimitDefault();
	this.livePlotLimit.setText(maxLivePlotSize.toString());
	this.coefficientForRinkoDOUsingRBRTemp.setText(Double.toString(RBRPreferences.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperatureDefault()));
	this.numberOfSamplesToLoad.setText(Integer.toString(RBRPreferences.getNumberOfSamplesToLoadDefault()));
	this.downloadChunkSize.setText(Integer.toString(RBRPreferences.getDownloadChunkSizeDefault()));
	this.cellconstant.setText(Double.toString(RBRPreferences.getConductivityCalibrationCellConstantDefault()));
	this.atmosphereRegionTransitionEntry.setText(Integer.toString(RBRPreferences.getAtmosphereRegionTransitionEntryDefault()));
	this.atmosphereRegionTransitionExit.setText(Integer.toString(RBRPreferences.getAtmosphereRegionTransitionExitDefault()));
    }

    @Override
    public boolean performOk() {
	try {
	    // Every number is parsed before anything is written, so one that does not parse saves nothing.
	    for (Text number : new Text[] {this.coefficientForRinkoDOUsingRBRTemp, this.cellconstant}) {
		Double.parseDouble(number.getText());
	    }
	    for (Text number : new Text[] {this.filesize, this.livePlotLimit, this.numberOfSamplesToLoad, this.downloadChunkSize,
		    this.atmosphereRegionTransitionEntry, this.atmosphereRegionTransitionExit}) {
		Integer.parseInt(number.getText());
	    }
	    // The setters then run in this order. The catch also covers an exception thrown by a
	    // setter, and in that case the values already written before it stay written.
	    RBRPreferences.setCoefficientForRinkoDOUsingRBRTemp(Double.parseDouble(this.coefficientForRinkoDOUsingRBRTemp
		    .getText()));
	    RBRPreferences.setLogFileSize(Integer.parseInt(this.filesize.getText()));
	    RBRPreferences.setLivePlotSampleCountLimit(Integer.parseInt(this.livePlotLimit.getText()));
	    RBRPreferences.setNumberOfSamplesToLoad(Integer.parseInt(this.numberOfSamplesToLoad.getText()));
	    RBRPreferences.setDownloadChunkSize(Integer.parseInt(this.downloadChunkSize.getText()));
	    RBRPreferences.setConductivityCalibrationCellConstant(Double.parseDouble(this.cellconstant.getText()));
	    RBRPreferences.setAtmosphereRegionTransitionEntry(Integer.parseInt(this.atmosphereRegionTransitionEntry.getText()));
	    RBRPreferences.setAtmosphereRegionTransitionExit(Integer.parseInt(this.atmosphereRegionTransitionExit.getText()));
	} catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	    setErrorMessage(ERROR_INVALID_NUMBER);
	    return false;
	}

	// Clears any error left by an earlier failed attempt before the base class completes the OK.
	setErrorMessage(null);
	return super.performOk();
    }
}
