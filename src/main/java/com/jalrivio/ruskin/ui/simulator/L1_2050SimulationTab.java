/*
 * Builds the 2050 tab of the simulator dialog. A radio group chooses one of three logger models, a
 * disabled check group shows the temperature and pressure channels, and an options group holds
 * external data and sampling LED check boxes that the user can change. fillTab creates the tab and
 * its widgets, and then initialize preselects TDR-2050. The model listener keeps the selection
 * field and the dialog message in step with the radios. getDescription builds the chosen model's
 * instrument description and stores the option boxes' states in it.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.data.instruments.ID_TDR2050;
import com.jalrivio.ruskin.data.instruments.ID_TGR2050;
import com.jalrivio.ruskin.data.instruments.ID_TWR2050;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
import com.jalrivio.ruskin.data.instruments.LoggerDescriptionKey;
import com.jalrivio.ruskin.rcp.l10n.Messages;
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

public class L1_2050SimulationTab implements IL1SimulationTab {
	private static String TEMP = ChannelKeyEnum.TEMPERATURE.getCalibrationName();
	private static String PRESS_GENERIC = ChannelKeyEnum.PRESSURE.getCalibrationName();
	/**
	 * Option labels come from the localised message bundle, while the model labels are fixed
	 * strings.
	 */
	private static String OPTIONS = Messages.ConfigureSimulatedInstrumentAction_OPTIONS;
	private static String EXTERNAL_DATA = Messages.ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
	private static String SAMPLING_LED = Messages.ConfigureSimulatedInstrumentAction_SAMPLING_LED;

	/**
	 * Each model matches one radio in createTabContent and one description class in
	 * getDescription; the label is the radio text and also the dialog message.
	 */
	enum Model {
		TDR("TDR-2050"), TGR("TGR-2050"), TWR("TWR-2050");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

		private String label;

		private Model(String label) {
			this.label = label;
		}

		String getLabel() {
			return label;
		}
	}

	private final TabFolder folder;
	private TabItem tab;
	private Composite tabComp;
	private final TitleAreaDialog dialog;

	private Button TDRButton, TGRButton, TWRButton;
	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button samplingLEDButton;
	private Button externalDataButton;
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

	/**
	 * Null until initialize runs from fillTab; getDescription and getTitleMessage need it to be
	 * set.
	 */
	private Model selection;

	public L1_2050SimulationTab(final TitleAreaDialog dialog, final TabFolder folder) {
		this.folder = folder;
		this.dialog = dialog;
	}

	/**
	 * The grid has two columns: the model radios and the channel boxes sit side by side, and the
	 * options group spans both columns below them. The channel boxes are disabled, but the option
	 * boxes stay enabled so the user can toggle them. initialize comes last because it needs every
	 * button to exist.
	 */
	private void createTabContent() {

		// Top composite that aggregate all buttons
		Composite topComposite = new Composite(tabComp, SWT.NONE);
		GridLayout topGL = new GridLayout();
		topGL.numColumns = 2;
		topGL.makeColumnsEqualWidth = false;
		GridData topCompGD = new GridData(SWT.FILL, SWT.FILL, true,
				false);
		topComposite.setLayout(topGL);
		topComposite.setLayoutData(topCompGD);

		Group loggerTypeGroup = new Group(topComposite, SWT.NONE);
		GridLayout loggerTypeGroupGL = new GridLayout();
		loggerTypeGroupGL.numColumns = 1;
		loggerTypeGroupGL.makeColumnsEqualWidth = false;
		GridData loggerTypeGroupGD = new GridData(SWT.FILL,
				SWT.FILL, false, false);
		loggerTypeGroup.setLayout(loggerTypeGroupGL);
		loggerTypeGroup.setLayoutData(loggerTypeGroupGD);
		loggerTypeGroup.setText("Model");//$NON-NLS-1$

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

		/* Second group for channels */
		Group loggerChannelsGroup = new Group(topComposite, SWT.NONE);
		GridLayout loggerChannelsGroupGL = new GridLayout();
		loggerChannelsGroupGL.numColumns = 1;
		loggerChannelsGroupGL.makeColumnsEqualWidth = false;
		GridData loggerChannelsGroupGD = new GridData(SWT.FILL,
				SWT.FILL, false, false);
		loggerChannelsGroup.setLayout(loggerChannelsGroupGL);
		loggerChannelsGroup.setLayoutData(loggerChannelsGroupGD);
		loggerChannelsGroup.setText("Channels");//$NON-NLS-1$

		temperatureButton = new Button(loggerChannelsGroup, SWT.CHECK);
		temperatureButton.setText(TEMP);
		temperatureButton.setEnabled(false);

		pressureGeneralButton = new Button(loggerChannelsGroup, SWT.CHECK);
		pressureGeneralButton.setText(PRESS_GENERIC);
		pressureGeneralButton.setEnabled(false);

		// third group for options

		final Group groupOptions = new Group(topComposite, SWT.NONE);
		final GridLayout selectionGrid = new GridLayout();
		selectionGrid.numColumns = 1;
		groupOptions.setLayout(selectionGrid);
		groupOptions.setText(OPTIONS);
		GridData gridDataOptions = new GridData(SWT.FILL,
							SWT.FILL, false, false, 2, 1);
		groupOptions.setLayoutData(gridDataOptions);

		// create the "External data" check button
		externalDataButton = new Button(groupOptions, SWT.CHECK);
		externalDataButton.setSelection(false);
		externalDataButton.setText(EXTERNAL_DATA);

		// create the "Sampling LED" check button
		samplingLEDButton = new Button(groupOptions, SWT.CHECK);
		samplingLEDButton.setSelection(false);
		samplingLEDButton.setText(SAMPLING_LED);
		groupOptions.pack();

		// Check all required buttons
		initialize();
	}

	/**
	 * Clears only the channel boxes. The option boxes are left alone, so changing the model keeps
	 * the user's option choices.
	 */
	public void deselectAllChannels() {
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
	}

	/**
	 * All three models tick the same two channels, so the branches differ only in the model they
	 * store. The code reads the current radio states because SWT raises the event for both the
	 * cleared radio and the newly set one. For example, clicking TGR-2050 clears and then re-ticks
	 * temperature and pressure, sets selection to TGR and, when this tab is showing, makes
	 * TGR-2050 the dialog message.
	 */
	public class ModelSelectionListener extends SelectionAdapter {

	 	/**
		 * {@inheritDoc}
		 */
		@Override
		public void widgetSelected(final SelectionEvent e) {

			// selecting this radio button first cleans all selected channels
			deselectAllChannels();
			// Select required channels according to the user selection
			if (TDRButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = Model.TDR;
			}
			else if (TGRButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = Model.TGR;
			}
			else if (TWRButton.getSelection()) {
				temperatureButton.setSelection(true);
				pressureGeneralButton.setSelection(true);
				selection = Model.TWR;
			}
			setDialogMessage();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jalrivio.ruskin.ui.simulator.IL1SimulationTab#fillTab()
	 */
	@Override
	public void fillTab() {
		// The composite and tab item are created here, so this must run before anything that uses
		// tab or the buttons.
		tabComp =
			RBRComposite.get(folder);

		tab = RBRTabItem.get(folder, "2050", tabComp);//$NON-NLS-1$

		createTabContent();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jalrivio.ruskin.ui.simulator.IL1SimulationTab#getDescription()
	 */
	@Override
	public LoggerDescription getDescription() {
		// Builds a new description on every call. Switching on a null selection throws
		// NullPointerException, so fillTab must have run first.
		LoggerDescription description = null;

		// corresponding instrument description is created here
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
		// HASSTREAMING follows the external data box and ISSAMPLINGLEDENABLED follows the sampling
		// LED box. ISSTREAMINGENABLED is stored as false whatever the user chose.
		description.store(LoggerDescriptionKey.HASSTREAMING, externalDataButton.getSelection());
		description.store(LoggerDescriptionKey.ISSAMPLINGLEDENABLED, samplingLEDButton.getSelection());
		description.store(LoggerDescriptionKey.ISSTREAMINGENABLED, false);
		return description;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jalrivio.ruskin.ui.simulator.IL1SimulationTab#getTabItem()
	 */
	@Override
	public TabItem getTabItem() {
		return tab;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jalrivio.ruskin.ui.simulator.IL1SimulationTab#getTitleMessage()
	 */
	@Override
	public String getTitleMessage() {
		return selection.getLabel();
	}

	/**
	 * Button.setSelection does not raise selection events. So the model and both channel boxes are
	 * set here directly, and the dialog message is not updated.
	 */
	private void initialize() {

		this.selection = Model.TDR;

		// check required buttons
		temperatureButton.setSelection(true);
		pressureGeneralButton.setSelection(true);

		TDRButton.setSelection(true);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.jalrivio.ruskin.ui.simulator.IL1SimulationTab#isSelected()
	 */
	@Override
	public boolean isSelected() {
		// Matches this tab's item against the folder's selected item; it expects the folder to
		// have a selected tab.
		return tab.equals(folder.getItem(folder.getSelectionIndex()));
	}

	private void setDialogMessage() {
		// Keeps a tab that is not showing from replacing the message set by the one that is.
		if (!isSelected())
			return;
		dialog.setMessage(getTitleMessage());
	}
}
