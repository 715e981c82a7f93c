/*
 * Builds one tab of a simulator dialog where the user picks one of three 2050 logger models with
 * radio buttons and sets two on/off options, then turns that choice into a LoggerDescription.
 * fillTab must run first: it creates the tab and its container, then createTabContent builds the
 * widget groups and calls initialize, which makes TDR the default. Until then the selection and
 * button fields are null, so getDescription, getTitleMessage and isSelected cannot be used. The
 * radio listener writes the shared selection field and, only while this tab is the folder's
 * current tab, shows the chosen model's label as the dialog message. The channel checkboxes are
 * disabled and are not read by getDescription.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.data.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.data.instruments.ID_TDR2050;
import com.jalrivio.ruskin.data.instruments.ID_TGR2050;
import com.jalrivio.ruskin.data.instruments.ID_TWR2050;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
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

public class L1_2050SimulationTab implements IL1SimulationTab {

	// tab and widget labels
	private static String L1_2050 = "2050";
	/**
	 * Option and channel labels come from the localized Messages class, while the tab label and
	 * the model labels (from Model) are fixed strings.
	 */
	private static String TEMP = Messages.ConfigureSimulatedInstrumentAction_TEMP;
	private static String PRESS_GENERIC = Messages.ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
	private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;

	// declarations for Item and Composite
	private final TabFolder folder;
	/**
	 * Passed unchanged to both the TabItem and the tab's Composite in fillTab.
	 */
	private final Integer style;
	private TabItem tab;
	private Composite tabComp;
	private final TitleAreaDialog dialog;
	private Button TDRButton;
	private Button TGRButton;
	private Button TWRButton;
	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button samplingLEDButton;
	private Button externalDataButton;

	// for selection logic
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();
	/**
	 * Last model picked. It is null until initialize runs, and a switch on a null enum throws
	 * NullPointerException, so getDescription needs fillTab to have run.
	 */
	private Model selection;

	public L1_2050SimulationTab(TitleAreaDialog dialog, TabFolder folder,
			int style) {
		this.folder = folder;
		this.style = style;
		this.dialog = dialog;
	}

	private void createTabContent() {

		// Two columns put the model group and the channel group side by side; the options group
		// spans both columns, so it sits alone on the row below.
		final Composite topComposite = new Composite(tabComp, SWT.NONE);
		final GridLayout topGL = new GridLayout();
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		final GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);

		// Logger choice group
		final Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
		final GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns = 1;
		loggerTypeGroupGL.makeColumnsEqualWidth = false;
		final GridData loggerTypeGroupGD = new GridData(SWT.FILL, SWT.FILL,
				false, false);
		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
		loggerTypeGroup.setText("Model"); //$NON-NLS-1$

		// The three radio buttons share one parent, so SWT keeps at most one selected; each one
		// reports to the same listener.
		TDRButton = new Button(loggerTypeGroup, SWT.RADIO);
		TDRButton.setEnabled(true);
		TDRButton.addSelectionListener(modelSelectionListener);
		TDRButton.setText(Model.TDR.getLabel());

		TGRButton = new Button(loggerTypeGroup, SWT.RADIO);
		TGRButton.setEnabled(true);
		TGRButton.addSelectionListener(modelSelectionListener);
		TGRButton.setText(Model.TGR.getLabel());

		TWRButton = new Button(loggerTypeGroup, SWT.RADIO);
		TWRButton.setEnabled(true);
		TWRButton.addSelectionListener(modelSelectionListener);
		TWRButton.setText(Model.TWR.getLabel());

		// Logger channel group
		final Group loggerChannelsGroup = new Group(topComposite, SWT.NONE);
		final GridLayout loggerChannelsGroupGL = new GridLayout();
		loggerChannelsGroupGL.numColumns = 1;
		loggerChannelsGroupGL.makeColumnsEqualWidth = false;
		final GridData loggerChannelsGroupGD = new GridData(SWT.FILL, SWT.FILL,
				false, false);
		loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
		loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
		loggerChannelsGroup.setText("Channels"); //$NON-NLS-1$

		// Disabled so the user cannot change them; only initialize and the radio listener set
		// them, and the listener checks both for every model.
		temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
		temperatureButton.setText(TEMP);
		temperatureButton.setEnabled(false);
		pressureGeneralButton = new Button(loggerChannelsGroup, SWT.CHECK);
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.setEnabled(false);

		// add options group

		// TODO: if options is ever anything more than boolean, rebuild
		// this selection grid.
		final Group groupOptions = new Group(topComposite, SWT.NONE);
		final GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 1;
		groupOptions.setLayout(selectionGrid);
		groupOptions.setText(OPTIONS);
		final GridData gridDataOptions = new GridData(SWT.FILL, SWT.FILL,
				false, false, 2, 1);
		groupOptions.setLayoutData(gridDataOptions);

		externalDataButton = new Button(groupOptions, SWT.CHECK);
		// Both options start unchecked; getDescription reads their state directly when it is
		// called.
		externalDataButton.setSelection(false);
		externalDataButton.setText(EXTERNAL_DATA);

		samplingLEDButton = new Button(groupOptions, SWT.CHECK);
		samplingLEDButton.setSelection(false);
		samplingLEDButton.setText(SAMPLING_LED);

		groupOptions.pack();

		// Must come after every button above exists, because initialize sets their selection.
		initialize();
	}

	/**
	 * Clears both channel checkboxes; the radio listener calls it before re-checking them for the
	 * chosen model.
	 */
	public void deselectAllChannels() {
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
	}

	/**
	 * initialize the tab content.
	 */
	@Override
	public void fillTab() {
		// Adds a new tab item to the caller's folder; calling fillTab twice would add a second
		// tab.
		tab = new TabItem(folder, style);
		tab.setText(L1_2050);
		tabComp = new Composite(folder, style);

		final GridData tabCompGD = new GridData();
		final GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight = 0;
		tabCompGL.marginTop = 5;
		tabCompGL.marginBottom = 0;
		tabCompGL.verticalSpacing = 0;
		tabCompGL.numColumns = 1;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);

		// Ties the container to the tab item so the content shows when the tab is chosen.
		tab.setControl(tabComp);

		createTabContent();

		tabComp.pack();
	}

	@Override
	public LoggerDescription getDescription() {
		// Maps the current model to a concrete description; the default branch gives a generic
		// instrument for any model not listed. For example, with TGR picked, a TGR-2050
		// description is built and then the options are stored on it.
		LoggerDescription description = null;
		switch (selection) {
		case TDR:
			description = new ID_TDR2050(false);
			break;
		case TGR:
			description = new ID_TGR2050(false);
			break;
		case TWR:
			description = new ID_TWR2050(false);
			break;
		default:
			description = new CreateGenericInstrument();
		}
		// Copies the two option checkboxes into the description; with external data checked and
		// sampling LED unchecked this stores true under HASSTREAMING and false under
		// ISSAMPLINGLEDENABLED.
		description.store(LoggerDescriptionKey.HASSTREAMING,
				externalDataButton.getSelection());
		description.store(LoggerDescriptionKey.ISSAMPLINGLEDENABLED,
				samplingLEDButton.getSelection());

		// streaming is always disabled for simulated instruments
		boolean isStreaming = false;
		description.store(LoggerDescriptionKey.ISSTREAMINGENABLED, isStreaming);

		return description;
	}

	@Override
	public String getTitleMessage() {
		// Returns the chosen model's label, e.g. "TWR-2050" after the TWR radio is picked.
		return selection.getLabel();
	}

	/**
	 * sets the default selection: TDR-2050 with all channels selected.
	 */
	private void initialize() {
		// Sets the field, the matching radio button and both channel checkboxes together, so the
		// widgets and the selection field start out in agreement.
		selection = Model.TDR;
		temperatureButton.setSelection(true);
		pressureGeneralButton.setSelection(true);
		TDRButton.setSelection(true);
	}

	@Override
	public boolean isSelected() {
		// True only when this tab's own item is the item the folder currently shows.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	/*
	 * shows the selected model in the dialog while this tab is active.
	 */
	private void setDialogMessage() {
		// Only the active tab may set the dialog message, so a model change here does not
		// overwrite the message shown for another tab.
		if (!isSelected()) {
			return;
		}

		dialog.setMessage(getTitleMessage());
	}

	/**
	 * Each label is used both as the radio button text and as the dialog message.
	 */
	enum Model {
		TDR("TDR-2050"), TGR("TGR-2050"), TWR("TWR-2050");
		private String label;

		private Model(String label) {
			this.label = label;
		}

		String getLabel() {
			return label;
		}
	}

	/*
	 * logic for the radio buttons selection
	 */
	public class ModelSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Clears the channels, then checks both again and records the model for whichever
			// radio now reports selected. If none does, the channels stay cleared and selection
			// keeps its old value.
			deselectAllChannels();
			if (TDRButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = Model.TDR;
			} else if (TGRButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = Model.TGR;
			} else if (TWRButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = Model.TWR;
			}
			setDialogMessage();
		}
	}

}
