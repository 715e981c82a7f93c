/*
 * Shows a live status page for a temperature calibration run by polling a ClientTCalModel and
 * copying its values into SWT labels. createFormContent builds a titleless section with a
 * three-column body, and the panel builder creates every label, fills them once through populate
 * and then starts PageUpdateThread. That thread repeats every two seconds: it reads the model on
 * its own thread and hands label changes to the display thread with asyncExec, because SWT widgets
 * may only be touched there. The runThreads flag, cleared by setActive(false) or dispose, ends the
 * loop, and setActive(true) starts a fresh thread. The offset button toggles the model's offset
 * mode using the last temperatures the thread read.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.ui.calibration.ClientTCalModel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class TCalInformationPage extends FormPage {
	
	/**
	 * Poller with no state of its own; it reads and writes the page's fields and labels directly.
	 */
	class PageUpdateThread extends Thread {
		
		public void run()
		{
			LOG.info("Starting loop");
			// runThreads is checked only once per pass, so after it is cleared the thread can
			// finish one more round of model reads and a sleep before exiting. Once this loop
			// exits the thread ends; setActive starts a new one when the page is reactivated.
			while (runThreads && !Display.getDefault().isDisposed() && !parent.isDisposed())
			{
				
				LOG.info("Running loop");
				// Model reads happen here, off the display thread, so any wait in these calls
				// holds this thread rather than the UI.
				final Integer iteration = clientTCalModel.getIteration();
				
				stopped = !clientTCalModel.getStarted();
				final String formattedTimeRemaining;
				if (!stopped) {
					formattedTimeRemaining = clientTCalModel.getFormattedTimeRemainingString();
				} else {
					formattedTimeRemaining = null;
				}				
				// The lambda reads the stopped field when it runs on the display thread, not a
				// copy; populate, called just after, sets the same field from the same model call.
				Display.getDefault().asyncExec(() -> {
					if (stopped) {
						currentIteration.setText("--");
						currentSetPointTimeRemaining.setText("--");
					} else {
						currentSetPointTimeRemaining.setText(formattedTimeRemaining);
					}
					

					// This check runs after the stopped branch, so it alone decides the label's
					// final text: 0 shows "--" and, say, 3 shows "3", whether or not the test is
					// running.
					if (iteration == 0) {
						currentIteration.setText("--");
					}  else {
						currentIteration.setText(iteration.toString());
					}				
				});
								
				// Each of these calls reads the model on this thread and queues its own asyncExec
				// update, so one pass posts four separate runnables to the display thread.
				populate();				
				updateTemperature();
				updateSetPoint();
				try {
					// The fixed 2000 ms pause sets the refresh rate; an interrupt during it ends
					// the thread at once instead of waiting for the flag.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					LOG.info("************MyUpdateThread ******(UI) INTERRUPTED......Stopping" );
					break;
				}
			} 
			LOG.info("Finished loop");
		}
		
	}

    private static final Logger LOG = Logger.getLogger(TCalInformationPage.class);
    /**
     * Appended to the duty cycle value in populate.
     */
    protected static final String PERCENT = "%";

   
    /**
     * A system colour taken from the default display when the class loads; system colours belong
     * to the display, so this page does not dispose it.
     */
    private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
    private final ClientTCalModel clientTCalModel;
    protected Composite parent;
    private Section mainSection;
    private FormToolkit ftk;
    
    /**
     * Gives at least two integer digits and exactly four decimals, e.g. 5.5 becomes "05.5000" and
     * -3.25 becomes "-03.2500"; every reading on the page uses it, with the default locale's
     * decimal symbols.
     */
    NumberFormat formatter = new DecimalFormat("00.0000");

    PageUpdateThread pageUpdateThread;
    
    /* Labels to hold the data */
    Label [] setPoints = new Label[12];
    /**
     * One entry per set point row; the count of 12 also appears in the creation loop and in
     * populate, so all of them must change together.
     */
    GridData [] setPointGridData = new GridData[12];
    Label testStarted;
    Label setPointsEnabled;
    Label looping;
    Label currentTemp;
    Label currentSPRTTemp;
    Label currentSetPoint;
    Label currentSetPointTimeRemaining;
    Label currentOffset;
    Label currentIteration;
    
    
    Label heater;
    Label cooler;
    Label expansionValve;
    Label backPressure;
    Label dutyCycleDisplayLabel;
    
    Button offsetButton;

    

    /**
     * Written on the update thread and read later by the display-thread lambdas in updateSetPoint
     * and updateTemperature.
     */
    String formattedsetPoint;
    String formattedbathTemperature;
    String formattedSPRTTemperature;
    /**
     * Last raw readings; bath and SPRT stay null until the first updateTemperature assigns them,
     * which the offset button checks for.
     */
    Double bathTemperature;
    Double sprtTemperature;
    Double setPoint;
    
    /**
     * stopped is recomputed from the model both in the thread loop and in populate; runThreads is
     * written on the display thread by setActive and dispose and read by the update thread at the
     * top of each pass.
     */
    Boolean stopped;
    Boolean runThreads = false;
    /**
     * populate reloads this from the model every time, and the offset button replaces it before
     * storing it back.
     */
    Double offset;
    
    /**
     * ENABLEOFFSET is the button caption while the model is not using an offset and DISABLEOFFSET
     * while it is; populate picks between them.
     */
    String ENABLEOFFSET = "Display using offset";
    String DISABLEOFFSET = "Disable offset";
    

    
    /**
     * The model is held for the page's life; every read and the offset toggle go through it.
     */
    public TCalInformationPage(FormEditor editor, String id, String title, ClientTCalModel tcalModel) {
        super(editor, id, title);
        this.clientTCalModel = tcalModel;
    }
    
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);        
        final ScrolledForm form = managedForm.getForm();
        // Kept in a field because the panel builder later uses it to create the separator.
        ftk = managedForm.getToolkit();
        final Composite pageBody = form.getBody();
        pageBody.setLayout(new GridLayout());
        pageBody.setLayoutData(new GridData(GridData.FILL_BOTH));
                
        // The section has no title and becomes the form content; its client, parent, is the
        // composite that every panel is added to.
        this.mainSection = this.ftk.createSection(form.getBody(), Section.NO_TITLE);
        this.mainSection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        form.setContent(this.mainSection);
       
        // The update loop and populate test this composite for disposal, so it must exist before
        // the thread starts.
        this.parent = new Composite(this.mainSection, SWT.NONE);
        this.mainSection.setClient(this.parent);
        
        // Three columns: intervals, status, bath parameters
        GridLayout simLayout = new GridLayout();
        // The three groups fill the first row of these columns from left to right; the button
        // composite starts the second row.
        simLayout.numColumns = 3;
        simLayout.makeColumnsEqualWidth = false;
        parent.setLayout(simLayout);
        
        parent.setBackground(WHITE);
        
        createSetPointConfigurationPanel(parent);
       
    }

 
    /**
     * Builds all widgets into compositeMain, fills them from the model, then starts polling and
     * wires the offset button. GridLayout places children row by row in creation order, so each
     * caption label must be created directly before its value label.
     */
    private void createSetPointConfigurationPanel(Composite compositeMain) {
        

    	
        Group compositeLeft = new Group(compositeMain, SWT.NONE);
        GridData leftGridData = new GridData(SWT.LEFT, SWT.TOP,false, false);
        compositeLeft.setLayoutData(leftGridData);
        GridLayout leftLayout = new GridLayout();
        leftLayout.numColumns = 1;
        leftLayout.makeColumnsEqualWidth = false;
        leftLayout.verticalSpacing = 3;
        compositeLeft.setLayout(leftLayout);
        compositeLeft.setBackground(WHITE);
        compositeLeft.setText("Intervals"); //$NON-NLS-1$
        
        // The middle and right groups have no title text; their two columns hold caption and value
        // pairs.
        Composite compositeMiddle = new Group(compositeMain, SWT.NONE);
        GridData middleGridData = new GridData(SWT.LEFT, SWT.TOP,false, false);
        compositeMiddle.setLayoutData(middleGridData);
        GridLayout middleLayout = new GridLayout();
        middleLayout.numColumns = 2;
        middleLayout.verticalSpacing = 1;
        middleLayout.makeColumnsEqualWidth = false;
        compositeMiddle.setLayout(middleLayout);
        compositeMiddle.setBackground(WHITE);
        
        Composite compositeRight = new Group(compositeMain, SWT.NONE);
        GridData rightGridData = new GridData(SWT.LEFT, SWT.TOP,false, false);
        compositeRight.setLayoutData(rightGridData);       
        GridLayout rightLayout = new GridLayout();
        rightLayout.numColumns = 2;
        rightLayout.makeColumnsEqualWidth = false;
        compositeRight.setLayout(rightLayout);
        compositeRight.setBackground(WHITE);
        
        // Set points
        for (int n = 0; n < 12 ; n++)
        {
	        // The placeholder text gives each row its starting width; populate, run below,
	        // replaces it or blanks the row.
	        setPoints[n] = new Label(compositeLeft, SWT.NONE);
	        setPointGridData[n] = new GridData();
	        setPoints[n].setLayoutData(setPointGridData[n]);
	        setPoints[n].setText("  05.0000\u00B0C,  ( 00:20:00 ) ");
	        setPoints[n].setBackground(WHITE);
        }
        
        // Spans two of parent's three columns in the second row; its three-column layout holds
        // only the offset button.
        Composite startButtonComposite = new Composite(compositeMain, SWT.NONE);
        GridData startButtonGridData = new GridData();
        startButtonGridData.horizontalSpan = 2;
        GridLayout startButtonLayout = new GridLayout();
        startButtonLayout.numColumns = 3;
        startButtonLayout.makeColumnsEqualWidth = false;
        startButtonComposite.setLayout(startButtonLayout);
        startButtonComposite.setLayoutData(startButtonGridData);
        startButtonComposite.setBackground(WHITE);
        
        offsetButton = new Button(startButtonComposite, SWT.PUSH);     
        offsetButton.setText(ENABLEOFFSET);
        GridData offsetGridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        // A fixed 150-pixel width keeps the layout steady when populate swaps the caption between
        // the two offset texts.
        offsetGridData.minimumWidth = 150;
        offsetGridData.widthHint = 150;
        offsetButton.setLayoutData(offsetGridData);
        offsetButton.setBackground(WHITE);
        
    
        
        Label currentTempLabel = new Label(compositeMiddle, SWT.NONE);
        currentTempLabel.setText("Current Bath Temperature: "); //$NON-NLS-1$
        GridData currentTempLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentTempLabel.setLayoutData(currentTempLabelGridData);
        currentTempLabel.setBackground(WHITE);
        currentTemp = new Label(compositeMiddle, SWT.NONE);        
        GridData currentTempGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentTempGridData.widthHint = 80;
        currentTemp.setLayoutData(currentTempGridData);
        currentTemp.setText("--"); //$NON-NLS-1$      
        // The temperature labels start disabled, and updateTemperature enables them once the first
        // reading is shown.
        currentTemp.setEnabled(false);
        currentTemp.setBackground(WHITE);
        
        Label currentsprtTempLabel = new Label(compositeMiddle, SWT.NONE);
        currentsprtTempLabel.setText("Current SPRT Temperature: "); //$NON-NLS-1$
        GridData currentsprtTempLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentsprtTempLabel.setLayoutData(currentsprtTempLabelGridData);
        currentsprtTempLabel.setBackground(WHITE);
        currentSPRTTemp = new Label(compositeMiddle, SWT.NONE);
        GridData currentsprtTempGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentsprtTempGridData.widthHint = 80;
        currentSPRTTemp.setLayoutData(currentsprtTempGridData);
        currentSPRTTemp.setText("--"); //$NON-NLS-1$      
        currentSPRTTemp.setEnabled(false);
        currentSPRTTemp.setBackground(WHITE);
        
        Label currentSetPointLabel = new Label(compositeMiddle, SWT.NONE);
        currentSetPointLabel.setText("Current Set Point: "); //$NON-NLS-1$
        GridData currentSetPointLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentSetPointLabel.setLayoutData(currentSetPointLabelGridData);
        currentSetPointLabel.setBackground(WHITE);
        currentSetPoint= new Label(compositeMiddle, SWT.NONE);
        GridData currentSetPointGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentSetPointGridData.widthHint = 80;
        currentSetPoint.setLayoutData(currentSetPointGridData);
        currentSetPoint.setText("--");      //$NON-NLS-1$
        currentSetPoint.setEnabled(true);
        currentSetPoint.setBackground(WHITE);
        
        // Add a separator
        Label seperator1 = ftk.createSeparator(compositeMiddle, SWT.HORIZONTAL);
        // Spans both middle columns, so the caption and value pairing of the rows after it stays
        // aligned.
        seperator1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        
        Label testStartedLabel = new Label(compositeMiddle, SWT.NONE);
        testStartedLabel.setText("Test:"); //$NON-NLS-1$
        GridData testStartedLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        testStartedLabel.setLayoutData(testStartedLabelGridData);
        testStartedLabel.setBackground(WHITE);
        
        testStarted = new Label(compositeMiddle, SWT.NONE);
        GridData testStartedGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        testStartedGridData.widthHint = 80;
        testStarted.setLayoutData(testStartedGridData);
        testStarted.setText("--"); //$NON-NLS-1$
        testStarted.setEnabled(true);
        testStarted.setBackground(WHITE);
        
        
        Label setPointsEnabledLabel = new Label(compositeMiddle, SWT.NONE);
        setPointsEnabledLabel.setText("SetPoints enabled:"); //$NON-NLS-1$
        GridData setPointsEnabledLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        setPointsEnabledLabel.setLayoutData(setPointsEnabledLabelGridData);
        setPointsEnabledLabel.setBackground(WHITE);
        
        setPointsEnabled = new Label(compositeMiddle, SWT.NONE);
        GridData setPointsEnabledGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        setPointsEnabledGridData.widthHint = 80;
        setPointsEnabled.setLayoutData(setPointsEnabledGridData);
        setPointsEnabled.setText("--"); //$NON-NLS-1$
        setPointsEnabled.setEnabled(true);
        setPointsEnabled.setBackground(WHITE);
        
        Label loopingLabel = new Label(compositeMiddle, SWT.NONE);
        loopingLabel.setText("Looping configuration:"); //$NON-NLS-1$
        GridData loopingLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        loopingLabel.setLayoutData(loopingLabelGridData);
        loopingLabel.setBackground(WHITE);
        
        looping = new Label(compositeMiddle, SWT.NONE);
        GridData loopingGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        loopingGridData.widthHint = 80;
        looping.setLayoutData(loopingGridData);
        looping.setText("--"); //$NON-NLS-1$
        looping.setEnabled(true);
        looping.setBackground(WHITE);
        
        Label currentSetPointTimeRemainingLabel = new Label(compositeMiddle, SWT.NONE);
        currentSetPointTimeRemainingLabel.setText("Time remaining @ setpoint: "); //$NON-NLS-1$
        currentSetPointTimeRemainingLabel.setBackground(WHITE);
        GridData currentSetPointTimeRemainingLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentSetPointTimeRemainingLabel.setLayoutData(currentSetPointTimeRemainingLabelGridData);
        currentSetPointLabel.setBackground(WHITE);
        currentSetPointTimeRemaining = new Label(compositeMiddle, SWT.NONE);
        GridData currentSetPointTimeRemainingGridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        currentSetPointTimeRemainingGridData.widthHint = 80;
        currentSetPointTimeRemaining.setLayoutData(currentSetPointTimeRemainingGridData);
        currentSetPointTimeRemaining.setText("--");      //$NON-NLS-1$
        currentSetPointTimeRemaining.setEnabled(true);
        currentSetPointTimeRemaining.setBackground(WHITE);
        
        Label offsetLabel = new Label(compositeMiddle, SWT.NONE);
        offsetLabel.setText("Current offset:"); //$NON-NLS-1$
        GridData offsetLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        offsetLabel.setLayoutData(offsetLabelGridData);
        offsetLabel.setBackground(WHITE);
        
        currentOffset = new Label(compositeMiddle, SWT.NONE);
        GridData currentOffsetGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        currentOffsetGridData.widthHint = 80;
        currentOffset.setLayoutData(currentOffsetGridData);
        currentOffset.setText("--"); //$NON-NLS-1$
        currentOffset.setBackground(WHITE);
        
        Label iterationLabel = new Label(compositeMiddle, SWT.NONE);
        iterationLabel.setText("Iteration:"); //$NON-NLS-1$
        GridData iterationLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        iterationLabel.setLayoutData(iterationLabelGridData);
        iterationLabel.setBackground(WHITE);
        
        currentIteration = new Label(compositeMiddle, SWT.NONE);
        GridData iterationGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        iterationGridData.widthHint = 80;
        currentIteration.setLayoutData(iterationGridData);
        currentIteration.setText("--"); //$NON-NLS-1$
        currentIteration.setBackground(WHITE);
        
         

        // The initial "Disabled" texts on the right are replaced by populate from the model's bath
        // parameter flags.
        Label heaterLabel = new Label(compositeRight, SWT.NONE);
        heaterLabel.setText("Heater: "); //$NON-NLS-1$
        GridData heaterLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        heaterLabel.setLayoutData(heaterLabelGridData);
        heaterLabel.setBackground(WHITE);
        
        heater = new Label(compositeRight, SWT.NONE);
        heater.setText("Disabled"); //$NON-NLS-1$
        GridData heaterGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        heater.setLayoutData(heaterGridData);
        heater.setBackground(WHITE);
        
        Label dutyCycleLabel = new Label(compositeRight, SWT.NONE);
        dutyCycleLabel.setText("Duty cycle: "); //$NON-NLS-1$
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        dutyCycleLabel.setLayoutData(gd);
        dutyCycleLabel.setBackground(WHITE);
        
        dutyCycleDisplayLabel = new Label(compositeRight, SWT.NONE);
        dutyCycleDisplayLabel.setText("--"); //$NON-NLS-1$
        gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        dutyCycleDisplayLabel.setLayoutData(gd);
        dutyCycleDisplayLabel.setBackground(WHITE);
        
        Label coolerLabel = new Label(compositeRight, SWT.NONE);
        coolerLabel.setText("Cooler: "); //$NON-NLS-1$
        GridData coolerLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        coolerLabel.setLayoutData(coolerLabelGridData);
        coolerLabel.setBackground(WHITE);
        
        cooler = new Label(compositeRight, SWT.NONE);
        cooler.setText("Disabled"); //$NON-NLS-1$
        GridData coolerGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        cooler.setLayoutData(coolerGridData);
        cooler.setBackground(WHITE);
        
        Label expansionValveLabel = new Label(compositeRight, SWT.NONE);
        expansionValveLabel.setText("Expansion valve: "); //$NON-NLS-1$
        GridData expansionValveLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        expansionValveLabel.setLayoutData(expansionValveLabelGridData);
        expansionValveLabel.setBackground(WHITE);
        
        expansionValve = new Label(compositeRight, SWT.NONE);
        expansionValve.setText("Disabled"); //$NON-NLS-1$
        GridData expansionValveGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        expansionValve.setLayoutData(expansionValveGridData);
        expansionValve.setBackground(WHITE);
        
        Label backPressureLabel = new Label(compositeRight, SWT.NONE);
        backPressureLabel.setText("Back pressure: "); //$NON-NLS-1$
        GridData backPressureLabelGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        backPressureLabel.setLayoutData(backPressureLabelGridData);
        backPressureLabel.setBackground(WHITE);
        
        backPressure = new Label(compositeRight, SWT.NONE);
        backPressure.setText("Disabled"); //$NON-NLS-1$
        GridData backPressureGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        backPressure.setLayoutData(backPressureGridData);
        backPressure.setBackground(WHITE);
        
        // populate only queues work on the display thread, so these labels change after this
        // method returns.
        populate();
        
        // The flag must be true before start; otherwise the loop condition fails on its first
        // check and the thread ends at once.
        runThreads = true;
        // Create thread to get samples & update UI

        pageUpdateThread = new PageUpdateThread();
       	pageUpdateThread.start();
        
       	
       	
       	// On enable it stores the current bath-minus-SPRT difference, on disable it stores 0.0,
       	// then populate refreshes the caption and the offset label.
       	offsetButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if (!clientTCalModel.isUsingOffset()) {
					// The offset is captured as bath minus SPRT from the most recent poll. For
					// example, bath 20.0150 and SPRT 20.0000 give 0.0150. Both values must already
					// be set by the update thread; before the first poll they are null and the
					// click is ignored.
					final Double bath = bathTemperature;
					final Double sprt = sprtTemperature;
					if (bath == null || sprt == null) {
						return;
					}
					offset = bath - sprt;
				} else {
					offset = 0.0; // turn off offset
				}

				// The mode flips only after the offset is computed, because the branch above
				// tested the old mode.
				clientTCalModel.setisUsingOffset(!clientTCalModel.isUsingOffset());
				clientTCalModel.setOffset(offset);
				populate();
			}

       	});
       	
     

    }
 
    
    /**
     * Clearing the flag lets the update thread exit at its next check; the loop also exits once
     * super.dispose has disposed parent.
     */
    public void dispose()
    {
    	super.dispose();  
    	runThreads = false;
    }
    
    /**
     * Synchronized because the update thread and the offset button listener on the display thread
     * both call it. Model values are read into locals on the caller's thread, and only the widget
     * changes go to the display thread.
     */
    synchronized void populate()
    {
    	stopped = !clientTCalModel.getStarted();
    	final Integer numberOfSetPoints = clientTCalModel.getNumberOfSetPoints();
    	final double [] modelSetPoints = clientTCalModel.getCachedSetPoints();
    	final Long [] timeouts = clientTCalModel.getTimeOuts();
    	final String loopEnabled = clientTCalModel.getLoopEnabled()?"Yes":"No";
    	final boolean isUsingOffset = clientTCalModel.isUsingOffset();
    	final boolean [] bathParameters = clientTCalModel.getBathParameters();
    	final Integer dutyCycle = clientTCalModel.getCurrentDutyCycle();
    	offset = clientTCalModel.getOffset();
    	// The local copy fixes the offset as read now, since the button or a later populate can
    	// change the field before the lambda runs.
    	Double offsetFinal = offset;
    	
    	
    	
    	

    	Display.getDefault().asyncExec(() -> {
	    	// Skips the update if the page was disposed while the runnable was queued.
	    	if (parent.isDisposed()) {
	    		return;
	    	}
	    	for (int i = 0; i < 12 ; i++)
	        {
	    		// Timeouts are split as seconds: 3725 gives 1 hour, 2 minutes and 5 seconds, shown
	    		// as "01:02:05".
	    		Long hours = timeouts[i] / 3600;
	    		Long minutes = (timeouts[i] - hours * 3600) / 60;
	    		Long seconds = timeouts[i] - hours * 3600 - minutes * 60;
	    		String time = String.format(Locale.ENGLISH,"%02d:%02d:%02d",hours,minutes,seconds);
	    		String setpoint;
	    		// Non-negative values get two leading spaces; negative values start with the minus
	    		// sign instead.
	    		if (modelSetPoints[i] >= 0 ) {
	    			setpoint = "  " + formatter.format(modelSetPoints[i]) + "°C    (" + time + ")";
	    		} else
		    	{
		    		setpoint = formatter.format(modelSetPoints[i]) + "°C    (" + time + ")";
		    	}
		        // All 12 entries are formatted before this check, so both model arrays need at
		        // least 12 elements; rows from numberOfSetPoints on are blanked, e.g. a count of 5
		        // shows rows 0 to 4.
		        if (i >= numberOfSetPoints) {
		        	setPoints[i].setText("");
		        }
		    	else {
		    		setPoints[i].setText(setpoint);
		        }
	        }
	    	
	    	// Reads the stopped field at the moment the lambda runs, and the update thread may
	    	// have rewritten it since populate set it.
	    	if (!stopped) { 
		    	testStarted.setText("Running");
		    	setPointsEnabled.setText(numberOfSetPoints.toString());
		    	looping.setText(loopEnabled);
	    	} else {
	    		testStarted.setText("Stopped");
		    	setPointsEnabled.setText("--");
		    	looping.setText("--");
	    	}
	    	
	    	if (isUsingOffset) {
	    		offsetButton.setText(DISABLEOFFSET);
	    		currentOffset.setText(formatter.format(offsetFinal).toString() + "°C");
	    	} else {
	    		offsetButton.setText(ENABLEOFFSET);
	    		currentOffset.setText("--");
	    	}
	    	
	    	// Flags 0 to 3 map to heater, cooler, expansion valve and back pressure, so the array
	    	// needs at least four entries.
	    	heater.setText(bathParameters[0]?"High":"Low"); //$NON-NLS-1$
	    	cooler.setText(bathParameters[1]?"On":"Off"); //$NON-NLS-1$
	    	expansionValve.setText(bathParameters[2]?"Open":"Closed"); //$NON-NLS-1$
	    	backPressure.setText(bathParameters[3]?"On":"Off"); //$NON-NLS-1$
	    	 // A null duty cycle shows "--"; a value of 45 shows "45%".
	    	 if (dutyCycle == null) {
	    		 dutyCycleDisplayLabel.setText("--"); 
	    	 }
	    	 else {
	    		 dutyCycleDisplayLabel.setText(dutyCycle.toString() + PERCENT);
	    	 }
    	});
    	
    }
    
    
      

	/**
	 * Clearing the flag on deactivation ends the update thread, since the run loop exits;
	 * reactivation starts a new one if the previous thread has ended.
	 */
	public void setActive(boolean enable)
    {
		super.setActive(enable);
		if (enable) {
			
			// Resume
			runThreads = true;
			// The null check means a thread is restarted only after the panel has created the
			// first one. A thread still sleeping from before deactivation counts as alive and
			// picks up the restored flag, so no second thread is made.
			if (pageUpdateThread != null && !pageUpdateThread.isAlive()) {
				pageUpdateThread = new PageUpdateThread();
				pageUpdateThread.start();
			}

		}
		else
		{
			// Stop updating
			runThreads = false;

		}
 
     
    }

	/**
	 * Retries the model call straight away until it returns a non-null set point, then queues the
	 * label update. On the instrument exception only the message is logged, and the label keeps
	 * its previous text.
	 */
	protected void updateSetPoint() {
		try {
			setPoint = clientTCalModel.getCurrentSetPoint();
			while (setPoint == null) {
				setPoint = clientTCalModel.getCurrentSetPoint();
			}
			// NaN shows "--", so a reading that is present but undefined is never formatted.
			if (!setPoint.isNaN()) {
				formattedsetPoint = formatter.format(setPoint);
			} else {
				formattedsetPoint = "--";
			}


			Display.getDefault().asyncExec(() -> {
				if (!Display.getDefault().isDisposed() && !currentSetPoint.isDisposed()) {
					// The lambda reads formattedsetPoint when it runs, so a later call may already
					// have replaced it; a set point of 12.5 shows "12.5000 °C".
					currentSetPoint.setText(formattedsetPoint + " \u00B0C");
				}
			});
		} catch (RBRInstrumentException e1) {
			LOG.info(e1.getMessage());
		}
	}

	protected void updateTemperature() {
		try {
			// Element 0 is taken as the bath temperature and element 1 as the SPRT temperature.
			Double[] temps = clientTCalModel.getCurrentTemperatures();
		    bathTemperature = temps[0];
		    sprtTemperature = temps[1];
			// The whole array is fetched again until both readings are non-null, with no pause
			// between attempts.
			while (bathTemperature == null || sprtTemperature == null) {
				temps = clientTCalModel.getCurrentTemperatures();
				bathTemperature = temps[0];
				sprtTemperature = temps[1];
			}
			// NaN readings show "--" instead of being formatted.
			if (!bathTemperature.isNaN()) {
				formattedbathTemperature = formatter.format(bathTemperature);
			} else {
				formattedbathTemperature = "--";
			}
			if (!sprtTemperature.isNaN()) {
				formattedSPRTTemperature = formatter.format(sprtTemperature);
			} else {
				formattedSPRTTemperature = "--";
			}

			Display.getDefault().asyncExec(() -> {
				// Checking parent covers both labels, which lie inside it and are disposed with
				// it.
				if (!Display.getDefault().isDisposed() && !parent.isDisposed()) {
					currentTemp.setText(formattedbathTemperature + " \u00B0C");
					currentTemp.setEnabled(true);
					currentSPRTTemp.setText(formattedSPRTTemperature + " \u00B0C");
					currentSPRTTemp.setEnabled(true);
				}
			});
		} catch (RBRInstrumentException e) {
			// On failure the two fields keep whatever was last assigned, and the offset button
			// uses those values.
			LOG.info(e.getMessage());
		}
    }




	public void updateUI() {

    	Display.getDefault().asyncExec(() -> { 
    		
    	});
    }
	

  
    
   
}
