/*
 * Builds a sensors tab in a simulator dialog where the user picks one sensor model by radio button
 * and at most one sampling option by checkbox, then turns that choice into an L2Description.
 * fillTab must run first: it creates the tab and widgets and sets the ODO default. The two
 * listeners share the button fields and the selection field. After every change they call
 * setDialogMessage, which shows the model label plus option suffix only while this tab is showing.
 * getDescription reads the same state with the same option precedence, so the description built
 * matches the message shown.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.L2D_Optode;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaD;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaDO;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaT;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaTD;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaTu;
import com.jalrivio.ruskin.simulator.description.Solo2CodaDescription;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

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

public class SensorSimulationTab implements IL2SimulationTab {

	/**
	 * Each label appears on its radio button and starts the title message.
	 */
	enum Model {
		CODA_ODO("RBRcoda ODO"), CODA_ALTI("RBRcoda Alt"), CODA_T("RBRcoda T"), CODA_D("RBRcoda D"), CODA_DO("RBRcoda DO"), CODA_TD("RBRcoda T.D"), CODA_TU("RBRcoda Tu"),  CODA_PAR("RBRcoda PAR");

		private String label;

		Model(String label) {
			this.label = label;
		}

		String getLabel() {
			return label;
		}
	}

	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	/**
	 * Each suffix is both a checkbox caption and what getFeature appends to the model label, e.g.
	 * CODA_D with tide checked gives "RBRcoda D|tide".
	 */
	private static String TIDE = "|tide";
	private static String WAVE = "|wave";
	private static String FAST= "|fast";

	private final TabFolder folder;
	private TabItem tab;
	private Composite tabComp;
	private final TitleAreaDialog dialog;
	private Button codaODOButton;
	private Button codaTButton;
	private Button codaDOButton;
	private Button codaDButton;
	private Button codaTDButton;
	private Button tideButton;
	private Button waveButton;
	private Button fastButton;
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();
	/**
	 * Null until initialize sets CODA_ODO; getDescription and getTitleMessage dereference it.
	 */
	private Model selection;

	public SensorSimulationTab(TitleAreaDialog dialog, TabFolder folder) {
		this.folder = folder;
		this.dialog = dialog;
	}

	/**
	 * Puts the fast, tide and wave checkboxes in one row of a four-column grid, all unchecked;
	 * initialize then disables them for the ODO default.
	 */
	private void createOptions(Composite parent) {
		final Group optionsGroup = new Group(parent, SWT.NONE);
		GridLayout optionsGroupGL = new GridLayout();
		optionsGroupGL.numColumns = 1;
		optionsGroupGL.marginLeft = 0;
		optionsGroupGL.marginHeight = 0;
		optionsGroupGL.makeColumnsEqualWidth = false;
		GridData optionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		optionsGroup.setLayout(optionsGroupGL);
		optionsGroup.setLayoutData(optionsGroupGD);
		optionsGroup.setText(SensorSimulationTab.OPTIONS);

		final Composite samplingOptions = new Composite(optionsGroup, SWT.NONE);
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 4;
		samplingOptions.setLayout(selectionGrid);
		GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false);
		samplingOptions.setLayoutData(gridDataOptions);
		this.fastButton = new Button(samplingOptions, SWT.CHECK);
		this.fastButton.setText(SensorSimulationTab.FAST);
		this.fastButton.setSelection(false);
		this.fastButton.addSelectionListener(this.samplingOptionSelectionListener);
		this.tideButton = new Button(samplingOptions, SWT.CHECK);
		this.tideButton.setText(SensorSimulationTab.TIDE);
		this.tideButton.setSelection(false);
		this.tideButton.addSelectionListener(this.samplingOptionSelectionListener);
		this.waveButton = new Button(samplingOptions, SWT.CHECK);
		this.waveButton.setText(SensorSimulationTab.WAVE);
		this.waveButton.setSelection(false);
		this.waveButton.addSelectionListener(this.samplingOptionSelectionListener);
	}

	/**
	 * Lays out the model radio group and the options group side by side in a two-column grid. It
	 * adds to tabComp, so fillTab must create that first.
	 */
	private void createTabContent() {
		final Composite topComposite = new Composite(this.tabComp, SWT.NONE);
		GridLayout topGL = new GridLayout();
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);

		final Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
		GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns = 1;
		loggerTypeGroupGL.makeColumnsEqualWidth = false;
		GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
		loggerTypeGroup.setText("Model");

		this.codaODOButton = new Button(loggerTypeGroup, SWT.RADIO);
		this.codaODOButton.setEnabled(true);
		this.codaODOButton.addSelectionListener(this.modelSelectionListener);
		this.codaODOButton.setText(Model.CODA_ODO.getLabel());

		this.codaTButton = new Button(loggerTypeGroup, SWT.RADIO);
		this.codaTButton.setEnabled(true);
		this.codaTButton.addSelectionListener(this.modelSelectionListener);
		this.codaTButton.setText(Model.CODA_T.getLabel());

		this.codaDButton = new Button(loggerTypeGroup, SWT.RADIO);
		this.codaDButton.setEnabled(true);
		this.codaDButton.addSelectionListener(this.modelSelectionListener);
		this.codaDButton.setText(Model.CODA_D.getLabel());
		
		this.codaDOButton = new Button(loggerTypeGroup, SWT.RADIO);
		this.codaDOButton.setEnabled(true);
		this.codaDOButton.addSelectionListener(this.modelSelectionListener);
		this.codaDOButton.setText(Model.CODA_DO.getLabel());
		
		this.codaTDButton = new Button(loggerTypeGroup, SWT.RADIO);
		this.codaTDButton.setEnabled(true);
		this.codaTDButton.addSelectionListener(this.modelSelectionListener);
		this.codaTDButton.setText(Model.CODA_TD.getLabel());

		createOptions(topComposite);
	}

	/**
	 * Clears as well as disables all three options, so a model without options never carries a
	 * checked box into getDescription.
	 */
	private void disableOptions() {
		this.fastButton.setSelection(false);
		this.fastButton.setEnabled(false);
		this.tideButton.setSelection(false);
		this.tideButton.setEnabled(false);
		this.waveButton.setSelection(false);
		this.waveButton.setEnabled(false);
	}
	
	/**
	 * Leaves the fast box untouched, so a fast choice survives a switch between two models that
	 * both allow it.
	 */
	private void disableTideAndWaveOptions() {
		this.tideButton.setEnabled(false);
		this.tideButton.setSelection(false);
		this.waveButton.setEnabled(false);
		this.waveButton.setSelection(false);
	}

	/**
	 * Only enables the boxes; their checked state stays as it was, since boxes are cleared only
	 * when they are disabled.
	 */
	private void enableOptions() {
		this.fastButton.setEnabled(true);
		this.tideButton.setEnabled(true);
		this.waveButton.setEnabled(true);
	}

	@Override
	public void fillTab() {
		// The composite must exist before createTabContent adds widgets to it, and initialize
		// needs those widgets, hence this order.
		this.tabComp = RBRComposite.get(this.folder);
		this.tab = RBRTabItem.get(folder, Messages.ConfigureSimulatedInstrumentAction_SENSORS, tabComp);
		createTabContent();
		initialize();
	}

	@Override
	public L2Description getDescription() {
		L2Description description = null;

		// The ODO model yields an optode description and ignores the checkboxes. Every other model
		// builds a Solo2CodaDescription, falling back to the T description for a model without its
		// own case.
		switch (this.selection) {
		case CODA_ODO:
			description = new L2D_Optode();
			break;
		default:
			Solo2CodaDescription rtDescription = null;

			switch (this.selection) {
			case CODA_T:
				rtDescription = new L2D_RBRcodaT();
				break;
			case CODA_D:
				rtDescription = new L2D_RBRcodaD();
				break;
			case CODA_DO:
				rtDescription = new L2D_RBRcodaDO();
				break;
			case CODA_TD:
				rtDescription = new L2D_RBRcodaTD();
				break;
			case CODA_TU:
				rtDescription = new L2D_RBRcodaTu();
				break;
			default:
				rtDescription = new L2D_RBRcodaT();
			}

			// The checks run fast, then tide, then wave, so the first checked box wins. The
			// listener keeps at most one box checked, so normally only one applies.
			if (this.fastButton.getSelection()) {
				rtDescription.setupFastOption();
			} else if (this.tideButton.getSelection()) {
				rtDescription.setupTideOption();
			} else if (this.waveButton.getSelection()) {
				rtDescription.setupWaveOption();
			}

			description = rtDescription;
			break;
		}
		
		return description;
	}

	/**
	 * Uses the same precedence as getDescription, so the title suffix matches the option that is
	 * applied. Returns an empty suffix when no box is checked.
	 */
	private String getFeature() {
		if (this.fastButton.getSelection()) {
			return FAST;
		}
		if (this.tideButton.getSelection()) {
			return TIDE;
		}
		if (this.waveButton.getSelection()) {
			return WAVE;
		}
		return "";
	}

	@Override
	public TabItem getTabItem() {
		return tab;
	}

	@Override
	public String getTitle() {
		return Messages.SensorSimulationTab_SimulateSensor;
	}

	@Override
	public String getTitleMessage() {
		return selection.getLabel() + getFeature();
	}

	/**
	 * Sets the default state: ODO selected, all options cleared and disabled, and the message
	 * shown if the tab is visible.
	 */
	private void initialize() {
		this.selection = Model.CODA_ODO;
		this.codaODOButton.setSelection(true);
		this.codaODOButton.setFocus();
		disableOptions();
		setDialogMessage();
	}

	@Override
	public boolean isSelected() {
		// True when the folder's current item is this tab; setDialogMessage uses it so a hidden
		// tab does not overwrite the dialog message.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	private void setDialogMessage() {
		if (!isSelected()) {
			return;
		}

		dialog.setMessage(getTitleMessage());
	} 


	// -------------------------------------------------
	// Nested types
	// -------------------------------------------------
	public class SamplingOptionSelectionListener extends SelectionAdapter {
		/**
		 * Makes the checkboxes an exclusive set that may also be empty. Clicking any box clears
		 * the other two, e.g. checking tide while fast is checked leaves only tide.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (e.widget.equals(fastButton)) {
				tideButton.setSelection(false);
				waveButton.setSelection(false);
			} else if (e.widget.equals(tideButton)) {
				waveButton.setSelection(false);
				fastButton.setSelection(false);
			} else if (e.widget.equals(waveButton)) {
				tideButton.setSelection(false);
				fastButton.setSelection(false);
			}

			setDialogMessage();
		}
	}

	/**
	 * Maps the checked radio button to a model and enables only the options that model supports:
	 * none for ODO, fast only for T and DO, and all three for D and TD.
	 */
	public class ModelSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Skips events that arrive after the tab's widgets are disposed, since the button
			// reads below would fail.
			if (tabComp.isDisposed()) {
				return;
			}

			// Reads every button's state rather than e.widget, so the result is the same whether
			// the event comes from the button being deselected or the one being selected.
			if (codaODOButton.getSelection()) { 
				selection = Model.CODA_ODO;
				disableOptions();
			} else if (codaTButton.getSelection()) { 
				selection = Model.CODA_T;
				fastButton.setEnabled(true);
				disableTideAndWaveOptions();
			} else if (codaDButton.getSelection()) { 
				selection = Model.CODA_D;
				enableOptions();
			} else if (codaDOButton.getSelection()) { 
				selection = Model.CODA_DO;
				fastButton.setEnabled(true);
				disableTideAndWaveOptions();
			} else if (codaTDButton.getSelection()) { 
				selection = Model.CODA_TD;
				enableOptions();
			} else {
				enableOptions();
			}

			setDialogMessage();
		}
	}
}
