/*
 * Builds the 1060 tab of a simulator dialog. A radio group picks one of three logger models, and a
 * disabled check group shows the one channel that model carries. fillTab must run first: it
 * creates the tab item and its composite, lays out the widgets and calls initialize, which
 * preselects TR-1060. After that the shared selection field drives getTitleMessage, which the
 * listener pushes to the dialog, and getDescription, which turns the chosen model into a new
 * instrument description.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.instruments.CreateGenericInstrument;
import com.jalrivio.ruskin.data.instruments.ID_DO1060;
import com.jalrivio.ruskin.data.instruments.ID_DR1060;
import com.jalrivio.ruskin.data.instruments.ID_TR1060;
import com.jalrivio.ruskin.data.instruments.LoggerDescription;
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

public class L1_1060SimulationTab implements IL1SimulationTab {

	private static String TEMP = ChannelKeyEnum.TEMPERATURE.getCalibrationName();
	private static String PRESS_GENERIC = ChannelKeyEnum.PRESSURE.getCalibrationName();
	private static String DISOLVEDO2_OXYGUARD = "Dissolved O\u2082 - Oxyguard";//$NON-NLS-1$

	/**
	 * Each model pairs with one radio button in createTabContent and one instrument description in
	 * getDescription; the label is the radio text and also the dialog message.
	 */
	enum Model {
		T("TR-1060"), D("DR-1060"), DO("DO-1060");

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

	private Button TButton, DButton, DOButton;
	private Button temperatureButton;
	private Button pressureGeneralButton;
	private Button dissolvedO2OxyguardButton;
	private final ModelSelectionListener modelSelectionListener = new ModelSelectionListener();

	/**
	 * Null until initialize runs from fillTab; getDescription and getTitleMessage need it to be
	 * set.
	 */
	private Model selection;

	public L1_1060SimulationTab(final TitleAreaDialog dialog, final TabFolder folder) {
		this.folder = folder;
		this.dialog = dialog;
	}

	/**
	 * Places the model radios and the channel boxes side by side in a two-column grid. The channel
	 * boxes are disabled, so only the listener and initialize change them. initialize comes last
	 * because it needs every button to exist.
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

		dissolvedO2OxyguardButton = new Button(loggerChannelsGroup, SWT.CHECK);
		dissolvedO2OxyguardButton.setText(DISOLVEDO2_OXYGUARD);
		dissolvedO2OxyguardButton.setEnabled(false);


		// Check all required buttons
		initialize();
	}

	/**
	 * Clears every channel box so the listener can then tick only the one that matches the new
	 * model.
	 */
	public void deselectAllChannels(){
		temperatureButton.setSelection(false);
		pressureGeneralButton.setSelection(false);
		dissolvedO2OxyguardButton.setSelection(false);
	}

	/**
	 * SWT raises this event for the radio being cleared as well as for the one being set. The code
	 * therefore reads each button's current state instead of the event source, so both calls give
	 * the same result. For example, clicking DR-1060 leaves only the pressure box ticked, sets
	 * selection to D and, if this tab is showing, sets the dialog message to DR-1060.
	 */
	public class ModelSelectionListener extends SelectionAdapter {

	 	/**
		 * {@inheritDoc}
		 */
		@Override
		public void widgetSelected(final SelectionEvent e) {

			// selecting this radio button first cleans all selected channels
			deselectAllChannels();

			if (TButton.getSelection()) {
				temperatureButton.setSelection(true);
				selection = Model.T;
			}
			else if (DButton.getSelection()) {
				pressureGeneralButton.setSelection(true);
				selection = Model.D;
			}
			else if (DOButton.getSelection()) {
				dissolvedO2OxyguardButton.setSelection(true);
				selection = Model.DO;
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

		tab = RBRTabItem.get(folder, "1060", tabComp);//$NON-NLS-1$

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
		case T:
			description = new ID_TR1060(false);
			break;
		case D:
			description = new ID_DR1060(false);
			break;
		case DO:
			description = new ID_DO1060(false);
			break;
		default:
			description = new CreateGenericInstrument();
		}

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
	 * Button.setSelection does not raise selection events. So the model and its channel box are
	 * set here directly instead of through the listener, and the dialog message is left as it is.
	 */
	private void initialize() {

		this.selection = Model.T;

		// check required buttons
		temperatureButton.setSelection(true);
		TButton.setSelection(true);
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
		if (!isSelected()) return;
		dialog.setMessage(getTitleMessage());
	}
}
