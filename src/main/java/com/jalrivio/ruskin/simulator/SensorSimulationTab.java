/*
 * Builds a sensor tab in a title-area dialog with radio buttons that pick a coda model and check
 * boxes for the fast, tide and wave sampling options, then turns that choice into an
 * L2Description. fillTab must run first: it creates every widget and then initialize selects the
 * ODO model and disables all options. The two shared listeners update the selection field and the
 * enabled and checked state of the options. Both listeners end in setDialogMessage, which writes
 * the model label plus the feature into the dialog only while this tab is the folder's selected
 * item. getDescription and getTitleMessage read the selection field and the check boxes.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.simulator.description.L2D_Optode;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaD;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaDO;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaT;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaTD;
import com.jalrivio.ruskin.simulator.description.L2D_RBRcodaTu;
import com.jalrivio.ruskin.simulator.description.Solo2CodaDescription;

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

/**
 * Holds widget references and the chosen model between fillTab and later calls to getDescription
 * or getTitleMessage.
 */
public class SensorSimulationTab implements IL2SimulationTab {

	// -- TAB -----------------------------
	private static String TAB_HEADING = Messages.ConfigureSimulatedInstrumentAction_SENSORS;
	/**
	 * These labels appear on the check boxes, and getFeature also appends FAST, TIDE or WAVE to
	 * the title message.
	 */
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String TIDE = Messages.ConfigureSimulatedInstrumentAction_TIDE;
	private static String WAVE = Messages.ConfigureSimulatedInstrumentAction_WAVE;
	private static String FAST = Messages.ConfigureSimulatedInstrumentAction_FAST;

	// -- VARIABLES -----------------------

	private final TabFolder folder;
	/**
	 * The same style bits go to both the TabItem and its content Composite in fillTab.
	 */
	private final Integer style;
	/**
	 * Null until fillTab runs; isSelected and the listeners dereference these.
	 */
	private TabItem tab;
	private Composite tabComp;
	private final TitleAreaDialog dialog;

	// switch between modes

	private Button codaODOButton;
	/**
	 * All five radio buttons sit in one Group, so SWT lets only one of them be selected at a time.
	 */
	private Button codaTButton;
	private Button codaDOButton;
	private Button codaDButton;
	private Button codaTDButton;

	// options

	private Button tideButton;
	private Button waveButton;
	private Button fastButton;

	/**
	 * One instance of each listener serves every button; they tell buttons apart by widget
	 * identity or by current selection state.
	 */
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	private final SamplingOptionSelectionListener samplingOptionSelectionListener = new SamplingOptionSelectionListener();

	/**
	 * Set to CODA_ODO by initialize and changed only by ModelSelectionListener; switching on it
	 * while it is still null throws a NullPointerException.
	 */
	private Model selection;

	/**
	 * Each label is shown on its radio button and starts the dialog's title message.
	 */
	enum Model {

		CODA_ODO("RBRcoda ODO"),
		CODA_ALTI("RBRcoda Alt"),
		CODA_T("RBRcoda T"),
		CODA_D("RBRcoda D"),
		CODA_DO("RBRcoda DO"),
		CODA_TD("RBRcoda T.D"),
		CODA_TU("RBRcoda Tu"),
		CODA_PAR("RBRcoda PAR");

		private String label;

		Model(String label) {
			this.label = label;
		}

		String getLabel() {
			return label;
		}

	}

	// Keeps the fast, tide and wave options mutually exclusive
	public class SamplingOptionSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {

			// The other two boxes are cleared whether the clicked box became checked or unchecked,
			// so at most one option stays checked; checking tide while fast is on unchecks fast.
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

	public class ModelSelectionListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {

			// Events can still arrive after the tab composite is disposed, and touching disposed
			// buttons would fail.
			if (tabComp.isDisposed())
				return;

			// Reads which radio is selected now rather than e.widget, because SWT also fires an
			// event on the radio that loses its selection.
			if (codaODOButton.getSelection()) {

				selection = Model.CODA_ODO;
				disableOptions();

			} else if (codaTButton.getSelection()) {

				// T and DO allow only fast: tide and wave are cleared and disabled, while fast
				// keeps its current check state.
				selection = Model.CODA_T;
				fastButton.setEnabled(true);
				disableTideAndWaveOptions();

			} else if (codaDButton.getSelection()) {

				// D and TD enable all three options; boxes cleared earlier stay unchecked.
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

				// Reached only when no radio is selected; the options are enabled and selection
				// keeps its previous model.
				enableOptions();

			}

			setDialogMessage();

		}

	}

	/**
	 * Stores references only; no widgets exist until fillTab is called.
	 */
	public SensorSimulationTab(final TitleAreaDialog dialog, final TabFolder folder, final int style) {
		super();
		this.folder = folder;
		this.style = style;
		this.dialog = dialog;
	}

	private void createOptions(final Composite parent) {

		// -- SAMPLING OPTIONS GROUP -------------

		Group optionsGroup = new Group(parent, SWT.NONE);
		GridLayout optionsGroupGL = new GridLayout();
		optionsGroupGL.numColumns = 1;
		optionsGroupGL.marginLeft = 0;
		optionsGroupGL.marginHeight = 0;
		optionsGroupGL.makeColumnsEqualWidth = false;

		GridData optionsGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);

		optionsGroup.setLayout(optionsGroupGL);
		optionsGroup.setLayoutData(optionsGroupGD);

		optionsGroup.setText(OPTIONS);

		Composite samplingOptions = new Composite(optionsGroup, SWT.NONE);
		GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 4;
		samplingOptions.setLayout(selectionGrid);

		GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL, false, false);
		samplingOptions.setLayoutData(gridDataOptions);

		// All boxes start unchecked; initialize then disables them because ODO is the first model.
		fastButton = new Button(samplingOptions, SWT.CHECK);
		fastButton.setText(FAST);
		fastButton.setSelection(false);
		fastButton.addSelectionListener(samplingOptionSelectionListener);

		tideButton = new Button(samplingOptions, SWT.CHECK);
		tideButton.setText(TIDE);
		tideButton.setSelection(false);
		tideButton.addSelectionListener(samplingOptionSelectionListener);

		waveButton = new Button(samplingOptions, SWT.CHECK);
		waveButton.setText(WAVE);
		waveButton.setSelection(false);
		waveButton.addSelectionListener(samplingOptionSelectionListener);

		// -- SAMPLING OPTIONS GROUP -------------

	}

	/**
	 * Lays the model group and the options group side by side in a two-column composite.
	 */
	private void createTabContent() {

		Composite topComposite = new Composite(tabComp, SWT.NONE);
		GridLayout topGL = new GridLayout();
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);

		// -- LOGGER TYPE RADIO GROUP

		Group loggerTypeGroup = new Group(topComposite, SWT.NONE);

		GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns = 1;
		loggerTypeGroupGL.makeColumnsEqualWidth = false;

		GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);

		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);

		loggerTypeGroup.setText("Model"); //$NON-NLS-1$

		// Button order here sets the on-screen order, and each label comes from its Model
		// constant.
		codaODOButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaODOButton.setEnabled(true);
		codaODOButton.addSelectionListener(modelSelectionListener);
		codaODOButton.setText(Model.CODA_ODO.getLabel());

		codaTButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaTButton.setEnabled(true);
		codaTButton.addSelectionListener(modelSelectionListener);
		codaTButton.setText(Model.CODA_T.getLabel());

		codaDButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaDButton.setEnabled(true);
		codaDButton.addSelectionListener(modelSelectionListener);
		codaDButton.setText(Model.CODA_D.getLabel());

		codaDOButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaDOButton.setEnabled(true);
		codaDOButton.addSelectionListener(modelSelectionListener);
		codaDOButton.setText(Model.CODA_DO.getLabel());

		codaTDButton = new Button(loggerTypeGroup, SWT.RADIO);
		codaTDButton.setEnabled(true);
		codaTDButton.addSelectionListener(modelSelectionListener);
		codaTDButton.setText(Model.CODA_TD.getLabel());

		// -- LOGGER TYPE RADIO GROUP

		createOptions(topComposite);

	}

	/**
	 * Clears and disables every option, so an ODO choice never carries a sampling feature.
	 */
	private void disableOptions() {
		fastButton.setSelection(false);
		fastButton.setEnabled(false);
		tideButton.setSelection(false);
		tideButton.setEnabled(false);
		waveButton.setSelection(false);
		waveButton.setEnabled(false);
	}

	/**
	 * Leaves the fast box untouched so it stays usable for T and DO.
	 */
	private void disableTideAndWaveOptions() {
		tideButton.setEnabled(false);
		tideButton.setSelection(false);
		waveButton.setEnabled(false);
		waveButton.setSelection(false);
	}

	/**
	 * Re-enables the boxes without changing their check state.
	 */
	private void enableOptions() {
		fastButton.setEnabled(true);
		tideButton.setEnabled(true);
		waveButton.setEnabled(true);
	}

	@Override
	public void fillTab() {

		// Order matters: initialize needs the buttons from createTabContent, and setDialogMessage
		// needs tab to be set for isSelected.
		tab = new TabItem(folder, style);
		tab.setText(TAB_HEADING);

		tabComp = new Composite(folder, style);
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
		initialize();

		tabComp.pack();

	}

	@Override
	public L2Description getDescription() {

		L2Description description = null;

		// ODO maps to an L2D_Optode with no options; every other model maps to a
		// Solo2CodaDescription subclass, and values without a case fall back to L2D_RBRcodaT.
		switch (selection) {

			case CODA_ODO:

				description = new L2D_Optode();
				break;

			default:

				Solo2CodaDescription rtDescription = null;

				switch (selection) {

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
						break;

				}

				// Priority is fast, then tide, then wave, and at most one setup method is applied.
				if (fastButton.getSelection()) {
					rtDescription.setupFastOption();
				} else {
					if (tideButton.getSelection()) {
						rtDescription.setupTideOption();
					} else {
						if (waveButton.getSelection()) {
							rtDescription.setupWaveOption();
						}
					}
				}

				description = rtDescription;
		}

		return description;

	}

	/**
	 * Uses the same priority as getDescription; it returns the empty string when no box is
	 * checked.
	 */
	private String getFeature() {

		if (fastButton.getSelection())
			return FAST;

		if (tideButton.getSelection())
			return TIDE;

		if (waveButton.getSelection())
			return WAVE;

		return ""; //$NON-NLS-1$

	}

	@Override
	public String getTitleMessage() {
		// Label and feature are joined with no separator, so CODA_T with fast checked yields the
		// "RBRcoda T" label directly followed by the FAST text.
		return new StringBuilder(selection.getLabel()).append(getFeature()).toString();
	}

	private void initialize() {

		// Matches the radio state to the field and applies the ODO rule before the first message
		// is written.
		selection = Model.CODA_ODO;

		codaODOButton.setSelection(true);
		codaODOButton.setFocus();

		disableOptions();

		setDialogMessage();

	}

	@Override
	public boolean isSelected() {
		// Compares this tab item with the item at the folder's current selection index.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	private void setDialogMessage() {

		// Listener events that fire while another tab item is showing leave the dialog's message
		// unchanged.
		if (!isSelected())
			return;

		dialog.setMessage(getTitleMessage());

	}

}
