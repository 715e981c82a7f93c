package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pcal.ConductivityTest;
import com.jalrivio.ruskin.data.pcal.PCalCalibrationHumpTestData;
import com.jalrivio.ruskin.data.pcal.PCalModel;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Test tab showing the pressure hump and spike results and the stored conductivity test results
 * from the dataset's PCal information.
 */
public class TestTab  {
    
    /* Constants */
    protected static final Color GREEN = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
    protected static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
    protected static final String CONDUCTIVITY_UNITS = "uVR";

    /* Main */
    protected TabFolder folder;
    protected Integer style;
    protected RSKDataset dataset;
    protected Composite tabComp;
    protected TabItem tab;
    
    /* Data */
    protected PCalModel calibrationInformation;
    
    /* Controls */
    protected Text spikeTest;
    protected Text humpTest;
    protected Label humpThresholdLabel;
    protected Label noiseThresholdLabel;
    
    
    /**
     * Constructor
     * @param dataset
     * @param folder
     * @param style
     */
    public TestTab(final RSKDataset dataset, final TabFolder folder, final int style) {
        this.folder         = folder;
        this.style          = style;
        this.dataset        = dataset;
    }
    
    /**
     * Creates conductivity test section
     * @param parent        Parent composite
     */
    private void createConductivityTestSection(Composite parent) {
        
        /* Group */
        Group group = new Group(parent, SWT.NONE);
        group.setText("Conductivity test");
        GridData groupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        group.setLayoutData(groupGD);
        GridLayout groupGL = new GridLayout(2, false);
        group.setLayout(groupGL);

        /* Data */
        ConductivityTest test = calibrationInformation.getConductivityTest();
        
        /* General */
        populateGeneralDetails(group, test);
        // Without a conductivity sensor only the general section, reading "No conductivity
        // sensor", is drawn and no warm or cold result groups are added.
        if (!test.hasConductivity())
        	return;
        
        /* Results */
        populateTestResults(group, test.getWarmWaterResults(), "Warm test");
        populateTestResults(group, test.getColdWaterResults(), "Cold test");
    }
    
    /**
     * Creates pressure hump test section
     * @param parent        Parent composite
     */
    private void createHumpTestSection(Composite parent) {
        
        /* Group */
        Group group = new Group(parent, SWT.NONE);
        group.setText("Pressure hump test");
        GridData groupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        group.setLayoutData(groupGD);
        GridLayout groupGL = new GridLayout(2, false);
        group.setLayout(groupGL);

        /* Controls */
        Label humpTestLabel = new Label(group, SWT.NONE);
        humpTestLabel.setText("Hump test");
        humpTest = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        GridData humpTestGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        humpTest.setLayoutData(humpTestGD);
        
        Label spikeTestLabel = new Label(group, SWT.NONE);
        spikeTestLabel.setText("Spike test");
        spikeTest = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        GridData spikeTestGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        spikeTest.setLayoutData(spikeTestGD);
        
        Group thresholdsGroup = new Group(group, SWT.NONE);
        thresholdsGroup.setText("Thresholds");
        GridData thresholdsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        thresholdsGroup.setLayoutData(thresholdsGroupGD);
        GridLayout thresholdsGroupGL = new GridLayout(1, false);
        thresholdsGroup.setLayout(thresholdsGroupGL);
        
        humpThresholdLabel = new Label(thresholdsGroup, SWT.NONE);
        GridData testThresholdLabelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        humpThresholdLabel.setLayoutData(testThresholdLabelGD);
        
        noiseThresholdLabel = new Label(thresholdsGroup, SWT.NONE);
        GridData noiseThresholdLabelGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        noiseThresholdLabel.setLayoutData(noiseThresholdLabelGD);
    }

    /**
     * Fills the main section of the tab.
     */
    protected void fillMainSection() {
        Composite main = setupComposite(tabComp, 2);
        createHumpTestSection(main);
        createConductivityTestSection(main);
    }
    
    /**
     * Fills Test tab
     */
    public void fillTab() {
        
        // Create tab
        tab = new TabItem(folder, style);
        tab.setText("Test");
        
        // Create tab composite
        tabComp = new Composite(folder, style);
        GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        GridLayout tabCompGL = new GridLayout();
        tabCompGL.numColumns = 2;
        tabCompGL.makeColumnsEqualWidth = false;
        tabComp.setLayoutData(tabCompGD);
        tabComp.setLayout(tabCompGL);
        
        // Add composite to tab
        tab.setControl(tabComp);
        
        // Fill main section
        calibrationInformation = dataset.getPCalCalibrationPageInformation();
        fillMainSection();
        
        // Pack all
        tabComp.pack();
    }
    
    /**
     * Returns true if this tab is interested in the given update request.
     * @param request       The update request.
     * 
     * @return true if this tab is interested in the notification. false otherwise.
     */
    protected boolean isIntrestedRequest(final EditorUpdateEvent.UpdateRequest request) {
        // Only chart sample selection and reload requests matter to this tab; all others return
        // false.
        if(!request.equals(EditorUpdateEvent.UpdateRequest.CHART_SAMPLE_SELECTION) && 
           !request.equals(EditorUpdateEvent.UpdateRequest.RELOAD))
            return false;
        return true;
    }
    
    /**
     * Performs the pressure tests on the current data.
     */
    private void performPressureHumpTest() {
        
        PCalCalibrationHumpTestData testData = calibrationInformation.getTestData();
        
        // With no hump test data the text fields and threshold labels stay blank.
        if (testData == null) {
            return;
        }
        
        // -- Hump test --
        // Run test
        testData.performHumpTest();
        // Update hump test data
        humpTest.setText(String.format(Locale.ENGLISH, "%.4f", testData.getPeakHumpResult()));
        humpTest.setBackground(testData.passedHumpTest() ? GREEN : RED);
        
        // -- Spike test --
        // Run test
        testData.performNoiseTest();
        // Update noise data
        spikeTest.setText(String.format(Locale.ENGLISH, "%.4f", testData.getStdTestResult()));
        spikeTest.setBackground(testData.passedNoiseTest() ? GREEN : RED);
        
        // Show the threshold values
        humpThresholdLabel.setText("Hump: " + String.format(Locale.ENGLISH, "%.2f", testData.getHumpPassThreshold()) + "%FS");
        noiseThresholdLabel.setText("Spike: " + String.format(Locale.ENGLISH, "%.3f", testData.getNoisePassThreshold()) + "%FS");
    }
    
    /**
     * Performs all tests.
     */
    public void performTests() {
        // Perform pressure tests
        performPressureHumpTest();
    }
    
    /**
     * Populates the general conductivity test details into the given parent.
     * @param parent        The composite to add the details to.
     * @param test          The conductivity test.
     */
    private void populateGeneralDetails(final Composite parent, final ConductivityTest test) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData compositeGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        composite.setLayoutData(compositeGD);
        GridLayout compositeGL = new GridLayout(2, false);
        composite.setLayout(compositeGL);

        // The same check as in createConductivityTestSection; this one decides the label text, the
        // caller decides whether result groups follow.
        if (!test.hasConductivity()) {
            new Label(composite, SWT.NONE).setText("No conductivity sensor");
            return;
        }
        new Label(composite, SWT.NONE).setText("Threshold:");
        new Label(composite, SWT.NONE).setText(toConductivityUnits(ConductivityTest.getThreshold()));
    }
    
    /**
     * Populates the test results (performed) into the given parent.
     * @param parent        The composite to add the test results to.
     * @param result        The test results.
     * @param name          The name of the test.
     */
    private void populateTestResults(final Composite parent, final ConductivityTest.Results result, final String name) {
        /* Group */
        Group group = new Group(parent, SWT.NONE);
        group.setText(name);
        GridData groupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        group.setLayoutData(groupGD);
        GridLayout groupGL = new GridLayout(2, false);
        group.setLayout(groupGL);

        // A test that was not run shows only "Not performed", with no result, max diff or average
        // rows.
        if (!result.wasTestExecuted()) {
            new Label(group, SWT.NONE).setText("Not performed");
            return;
        }
        new Label(group, SWT.NONE).setText("Result:");
        Label resultLabel = new Label(group, SWT.NONE);
        // On failure the outlier count follows, e.g. "FAIL (3)".
        resultLabel.setText(result.passed() ? "PASS" : "FAIL ("+result.getNumberOfOutliers()+")");
        resultLabel.setBackground(result.passed() ? GREEN : RED);
        new Label(group, SWT.NONE).setText("Max diff:");
        new Label(group, SWT.NONE).setText(toConductivityUnits(result.getMaximimOutOfRangeValue()));
        new Label(group, SWT.NONE).setText("Average:");
        new Label(group, SWT.NONE).setText(toConductivityUnits(result.getAverage()));
    }
    
    /**
     * Convenience method used to set up the layout of a general composite.
     * @param parent
     * @param columns
     * @return
     */
    protected Composite setupComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout compositeGL = new GridLayout();
        compositeGL.numColumns = columns;
        compositeGL.verticalSpacing = 1;
        compositeGL.horizontalSpacing = 1;
        composite.setLayout(compositeGL);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        return composite;
    }
    
    /**
     * Helper method to convert a value to uVR
     * @param value
     * @return
     */
    private String toConductivityUnits(double value) {
        
        // Scale value by one million
        int convertedValue = (int)(value * 1000000);
        
        return String.valueOf(convertedValue) + " " + CONDUCTIVITY_UNITS;
    }
}
