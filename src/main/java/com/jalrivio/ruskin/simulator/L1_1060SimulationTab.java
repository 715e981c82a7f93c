/*
 * Builds the configuration tab for a simulated 1060 logger and maps the chosen model to a
 * LoggerDescription. fillTab creates the tab item and its composite, then adds a group of model
 * radio buttons and a group of read-only channel check boxes. The radio listener keeps the
 * selection field, the checked channel and the dialog header in step, and getDescription reads
 * only selection. fillTab must run before getDescription, getTitleMessage or isSelected, because
 * tab, the buttons and selection are only set during it.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.data.instruments.ID_DO1060;
import com.jalrivio.ruskin.data.instruments.ID_DR1060;
import com.jalrivio.ruskin.data.instruments.ID_TR1060;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class L1_1060SimulationTab implements IL1SimulationTab {
	
	// The logger model is described in a label
	private static String L1_1060 = "1060";
		
	// Definitions for channels name
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String DISOLVEDO2_OXYGUARD = Messages.ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	
	
	/**
	 * Folder and style come from the constructor; fillTab uses the same style for the TabItem and
	 * its content composite.
	 */
	private final TabFolder folder;
	private final Integer style;
	/**
	 * tab and tabComp stay null until fillTab runs.
	 */
	private TabItem tab;
	private Composite tabComp;
	
	/**
	 * Dialog whose header message follows the chosen model while this tab is showing.
	 */
	private final TitleAreaDialog dialog;
	
	// Logger Model
	private Button TButton;
	/**
	 * The three model radios share one Group, so at most one is selected at a time.
	 */
	private Button DButton;
	private Button DOButton;
	
	// Logger Channels
	private Button temperatureButton;
	/**
	 * Channel boxes are disabled, so only the listener checks them; each model shows exactly one
	 * channel.
	 */
	private Button pressureGeneralButton;
	private Button dissolvedO2OxyguardButton;
	
	
	/**
	 * One listener instance serves all three model buttons.
	 */
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

	/**
	 * Chosen model; it is null until initialize sets it to T.
	 */
	private Model selection;

	/**
	 * Only stores its arguments; no widgets exist until fillTab.
	 */
	public L1_1060SimulationTab(TitleAreaDialog dialog, TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
		this.dialog = dialog;
	}
	
	private void createTabContent(){        
        // Two columns place the Model and Channels groups side by side; this tab has no Options
        // group.
        Composite topComposite = new Composite(tabComp, SWT.NONE);
        GridLayout topGL = new GridLayout( );
        topGL.numColumns = 2;
        topGL.makeColumnsEqualWidth = false;
        GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        topComposite.setLayout(topGL);
        topComposite.setLayoutData(topCompGD);

        /**
         * Group Model
         */
        
        Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
        GridLayout loggerTypeGroupGL = new GridLayout();
        loggerTypeGroupGL.numColumns = 1;
        loggerTypeGroupGL.makeColumnsEqualWidth = false;
        GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        loggerTypeGroup.setLayout(loggerTypeGroupGL);
        loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
        loggerTypeGroup.setText("Model");
        
                
        TButton = new Button(loggerTypeGroup, SWT.RADIO);
        TButton.setEnabled(true);
        TButton.addSelectionListener(modelSelectionListener);
        TButton.setText(Model.T.getLabel());
                
        DButton = new Button(loggerTypeGroup, SWT.RADIO);
        DButton.setEnabled(true);
        DButton.addSelectionListener(modelSelectionListener);
        DButton.setText(Model.D.getLabel());
        
        DOButton = new Button(loggerTypeGroup, SWT.RADIO);
        DOButton.setEnabled(true);
        DOButton.addSelectionListener(modelSelectionListener);
        DOButton.setText(Model.DO.getLabel());
         
        
        /**
         * Group Channels
         */
        
        Group loggerChannelsGroup = new Group(topComposite, SWT.NONE);
        GridLayout loggerChannelsGroupGL = new GridLayout();
        loggerChannelsGroupGL.numColumns = 1;
        loggerChannelsGroupGL.makeColumnsEqualWidth = false;
        GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
        loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
        loggerChannelsGroup.setText("Channels");
        
        
        temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
        temperatureButton.setText(TEMP);
        temperatureButton.setEnabled(false);
        
        pressureGeneralButton = new Button(loggerChannelsGroup, SWT.CHECK);
        pressureGeneralButton.setText(PRESS_GENERIC);
        pressureGeneralButton.setEnabled(false);
        
        dissolvedO2OxyguardButton = new Button(loggerChannelsGroup, SWT.CHECK);
        dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
        dissolvedO2OxyguardButton.setEnabled(false);
 
        // Initial configuration
        initialize();

	}

	/**
	 * Reads which radio is selected now rather than the event source. The button losing its
	 * selection may also fire, but every run sees the same final state. For example, picking
	 * DO-1060 clears all boxes, checks the dissolved oxygen box and sets selection to DO.
	 */
	public class ModelSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {

			// Clear first so that only the new model's channel stays checked.
			deselectAllChannels();
			
			if(TButton.getSelection()) {
				temperatureButton.setSelection(true);
				selection = Model.T;		
			}
			else if(DButton.getSelection()) {
				pressureGeneralButton.setSelection(true);
				selection = Model.D;				
			}
			else if(DOButton.getSelection()) {
				dissolvedO2OxyguardButton.setSelection(true);
				selection = Model.DO;				
			}
			
			// Updates the dialog header only if this tab is showing.
			setDialogMessage();
		}
	}
	
	public void deselectAllChannels() {
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);
	}
	
	@Override
	public void fillTab() {
		
        // The tab and its composite must exist before createTabContent, which parents its widgets
        // on tabComp.
        tab = new TabItem(folder, style);
		tab.setText(L1_1060);
		tabComp = new Composite( folder, style);
		GridData tabCompGD = new GridData();	        
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight = 0;
	    tabCompGL.marginTop = 5;
	    tabCompGL.marginBottom = 0;
	    tabCompGL.verticalSpacing = 0;
	    tabCompGL.numColumns = 1;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);				
		tab.setControl(tabComp);
		
		createTabContent();
		
		tabComp.pack();		
	}

	/**
	 * Returns a new description built from selection alone; no option flags are stored for this
	 * logger family.
	 */
	@Override
	public LoggerDescription getDescription() {
		
		LoggerDescription description = null;
		
		switch(selection) {
		case T:
			description  = new ID_TR1060(false);
			break;
		case D:
			description  = new ID_DR1060(false);
			break;
		case DO:
			description  = new ID_DO1060(false);
			break;
		default:
			description  = new CreateGenericInstrument();
		}
		
		return description;
	}

	/**
	 * Returns the model label, for example TR-1060 straight after fillTab.
	 */
	@Override
	public String getTitleMessage() {
		return selection.getLabel();
	}
	
	/**
	 * setSelection on a radio raises no SWT selection event, so selection and the temperature box
	 * are set here to match the default T button.
	 */
	private void initialize() {
		
		selection = Model.T;
		
		temperatureButton.setSelection(true);	
		TButton.setSelection(true);
	}

	/**
	 * Compares this tab with the folder's current item, which requires the folder to have a
	 * selected item.
	 */
	@Override
	public boolean isSelected() {
		return tab.equals(folder.getItem(folder.getSelectionIndex()));		
	}
	
	private void setDialogMessage() {
		
		// Only the visible tab writes the dialog header.
		if(!isSelected()) {
			return;
		}
		
		dialog.setMessage(getTitleMessage());
	}

	/**
	 * Internal Model Options
	 */
	enum Model {
		    	
    	/**
    	 * Each label serves as both the radio text and the dialog header for that model.
    	 */
    	T	("TR-1060"),
    	D	("DR-1060"),
    	DO	("DO-1060");

		private String label;

		private Model(String label) {
			this.label = label;
		}
		String getLabel() {
			return label;
		}
	}

}
