/*
 * Builds a Swing-free SWT tab that lists the factory calibrations held in the instrument's
 * Salesforce record for one chosen channel, and lets the user write the selected calibration into
 * the instrument. fillTab creates the tab item and its composite, then createTabContent looks up
 * the record by serial ID and, only if it has a serial number, builds the channel combo, then the
 * table section, loads rows and registers for model property changes. Choosing a channel reloads
 * the rows through updateTableWithCalibrations, and choosing a row fills the coefficient text. The
 * store button converts the selected record, sends it to the instrument and, on success, stamps
 * the record and pushes it back. The tableData array is shared by the viewer, the row listener and
 * the store handler, so its positions must match the table rows.
 */
package com.jalrivio.ruskin.ui.editors.pages.cal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.sforce.ws.ConnectionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Listens to the calibration model so that model changes re-evaluate whether storing is allowed;
 * dispose must be called to remove that registration.
 */
public class FactoryInstrumentCalibrationTab implements IPropertyChangeListener {

	private static final Logger LOG = Logger.getLogger(FactoryInstrumentCalibrationTab.class);

	private final ICalibrationModel instrument;
	private final FormToolkit toolKit;

	private final String tabTitle = "Factory calibrations";

	private final String TIME_LABEL = "Time";
	private final String ID_LABEL = "ID";

	private final int TIME_WIDTH = 160;
	private final int CAL_ID_WIDTH = 100;

	private String feedback;
	private Button storeCalibration;
	private Label storeCalibrationFeedback;
	private SFInstrument sfInstrument;
	private SFChannel sfChannel;
	private TableViewer calibrationsTableViewer;
	private Table calibrationDatabaseRetrievalTable;
	/**
	 * Viewer input; the content provider returns it unchanged, so table row i shows tableData[i].
	 * Stays null until the first reload.
	 */
	private SFCalibration[] tableData = null;

	/**
	 * Index reported by the selected L2RuskinChannel; the Salesforce channel is read at this index
	 * minus one, so index 1 maps to element 0.
	 */
	private int channelIndex = 0;
	private Combo channelSelectionCombo;

	/**
	 * Set true after a successful store and cleared only by clearCalibrationStoredFlag.
	 */
	private boolean storedCalibration = false;

	private Text coefficientTextWidet;

	private final SelectionListener channelSelectionAdapter = new SelectionAdapter() {

		@Override
		public void widgetSelected(final SelectionEvent e) {

			storeCalibrationFeedback.setText("");
			// The combo keeps each channel object under its own display text (see
			// createChannelSelectionSection), so the current text is the lookup key.
			final L2RuskinChannel selection = (L2RuskinChannel) FactoryInstrumentCalibrationTab.this.channelSelectionCombo.getData(FactoryInstrumentCalibrationTab.this.channelSelectionCombo.getText());

			// Picking the channel that is already shown skips the Salesforce lookup and the table
			// rebuild, but the feedback label above is still cleared.
			if (FactoryInstrumentCalibrationTab.this.channelIndex == selection.getIndex()) {
				return;
			}
			FactoryInstrumentCalibrationTab.this.channelIndex = selection.getIndex();
			updateTableWithCalibrations();
		}
	};

	public FactoryInstrumentCalibrationTab(final ICalibrationModel instrument, final FormToolkit toolKit) {

		this.instrument = instrument;
		this.toolKit = toolKit;
	}

	private void attachContentProvider(final TableViewer viewer) {

		viewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(final Object inputElement) {

				// The input is always the SFCalibration array set in updateTableWithCalibrations,
				// so the array itself serves as the element list.
				return (Object[]) inputElement;
			}

			@Override
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			/*
			 * When we select a new channel, we have to perform a new database lookup.
			 * This new table data information will be passes as input print
			 */
			}
		});
	}

	private void attachLabelProvider(final TableViewer viewer) {

		viewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void addListener(final ILabelProviderListener listener) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public Image getColumnImage(final Object element, final int columnIndex) {

				// Not needed
				return null;
			}

			@Override
			public String getColumnText(final Object element, final int columnIndex) {

				if (element == null) {
					return "";
				}

				SFCalibration calibration = (SFCalibration) element;
				// Column 0 shows the name under the "ID" header and column 1 the calibration date
				// in UTC, in the column order created by layoutAvailableDatabaseCalibrationTable.
				switch (columnIndex) {
					case 0:
						return calibration.getName();
					case 1:
						return TimeUtils.formatInstantForUTC(calibration.getCalibrationDate());
					default:
						return "";
				}
			}

			@Override
			public boolean isLabelProperty(final Object element, final String property) {
				return false;
			}

			@Override
			public void removeListener(final ILabelProviderListener listener) {
			}

		});
	}

	public void clearCalibrationStoredFlag() {
		this.storedCalibration = false;
	}

	private void createCalibrationTableSection(final Composite parent) {

		final Composite compositeTable = new Composite(parent, SWT.NONE);

		GridData compositeTableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		compositeTable.setLayout(new GridLayout(2, false));
		compositeTable.setLayoutData(compositeTableGD);

		this.calibrationDatabaseRetrievalTable = this.toolKit.createTable(compositeTable, SWT.FULL_SELECTION | SWT.V_SCROLL);
		// Clicking a row clears any earlier store message and shows the chosen record's text form;
		// the row position is used directly as the tableData index.
		calibrationDatabaseRetrievalTable.addListener(SWT.Selection, event -> {
			storeCalibrationFeedback.setText("");
			SFCalibration cal = tableData[calibrationDatabaseRetrievalTable.getSelectionIndex()];
			coefficientTextWidet.setText(cal.toString());
		});
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		tableGD.minimumHeight = 200;
		tableGD.heightHint = 200;
		calibrationDatabaseRetrievalTable.setLayoutData(tableGD);
		this.calibrationsTableViewer = new TableViewer(this.calibrationDatabaseRetrievalTable);

		//layout the table
		layoutAvailableDatabaseCalibrationTable(this.calibrationsTableViewer.getTable());

		//table management	
		attachContentProvider(this.calibrationsTableViewer);
		attachLabelProvider(this.calibrationsTableViewer);

		// Read-only panel that sits beside the table in the two-column grid and holds the text of
		// the selected calibration.
		coefficientTextWidet = new Text(compositeTable, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		GridData coefficientCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		coefficientCompositeGD.minimumHeight = 200;
		coefficientCompositeGD.widthHint = 150;
		coefficientTextWidet.setLayoutData(coefficientCompositeGD);

		Composite buttonsComp = new Composite(compositeTable, SWT.NONE);
		// Spans both grid columns so the button row sits below the table and the coefficient text.
		GridData buttonsCompGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 2);
		GridLayout buttonsCompGL = new GridLayout(3, false);
		buttonsCompGL.verticalSpacing = 0;
		buttonsCompGL.marginTop = 0;
		buttonsCompGL.marginBottom = 0;
		buttonsComp.setLayout(buttonsCompGL);
		buttonsComp.setLayoutData(buttonsCompGD);

		this.storeCalibration = new Button(buttonsComp, SWT.PUSH);
		this.storeCalibration.setText("Store Calibration");
		this.storeCalibration.addSelectionListener(new StoreRetrievedCalibrationListener());

		// Filled later by the store listener with a success or failure message, and cleared on
		// channel or row changes.
		this.storeCalibrationFeedback = new Label(buttonsComp, SWT.NONE);

		GridData feedBackData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		feedBackData.minimumWidth = 100;
		this.storeCalibrationFeedback.setLayoutData(feedBackData);
		this.storeCalibrationFeedback.setText("");
	}

	private void createChannelSelectionSection(final Composite parent) {

		this.channelSelectionCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		final GridData channelsGD = new GridData();
		channelsGD.verticalIndent = 0;
		channelsGD.grabExcessVerticalSpace = false;
		this.channelSelectionCombo.setLayoutData(channelsGD);

		for (final L2RuskinChannel channel : this.instrument.getHWInstrumentChannels()) {

			this.channelSelectionCombo.add(channel.getKey().toString());
			this.channelSelectionCombo.setData(channel.getKey().toString(), channel);
		}

		// Selecting the first entry and reading it back makes channelIndex match the visible
		// channel before any reload. The listener is attached last, so this setup does not pass
		// through it.
		this.channelSelectionCombo.select(0);
		L2RuskinChannel selection = (L2RuskinChannel) this.channelSelectionCombo.getData(this.channelSelectionCombo.getText());
		this.channelIndex = selection.getIndex(); //make it consistent
		this.channelSelectionCombo.addSelectionListener(this.channelSelectionAdapter);
	}

	protected void createTabContent(final Composite parent) {
		try {
			// Any failure, Salesforce-specific or not, replaces the tab content with a single
			// label and returns before any widget field is created.
			sfInstrument = SalesforceManager.getSFDescription(instrument.getSerialID());
		} catch (SalesforceException e) {
			LOG.error("Unable to get SF description: " + e.getMessage());
			new Label(parent, SWT.NONE).setText("Unable to get SF description");
			return;
		} catch (Exception e) {
			LOG.error("Unable to get SF description: " + e.getMessage());
			new Label(parent, SWT.NONE).setText("Unable to get SF description");
			return;
		}

		// A null or empty serial number is treated as no record for this instrument and leads to
		// the same early exit.
		if (sfInstrument.getSerialNumber() == null || sfInstrument.getSerialNumber().isEmpty()) {
			LOG.error("Instrument does not exist in SF");
			new Label(parent, SWT.NONE).setText("Instrument does not exist in SF");
			return;
		}

		// Order matters: the reload reads the combo, viewer, coefficient text and store button, so
		// both sections must exist first. The model listener is registered last so
		// updateStoreButton cannot run before the button exists.
		createChannelSelectionSection(parent);
		createCalibrationTableSection(parent);
		updateTableWithCalibrations();
		this.instrument.addPropertyChangeListener(this);
	}

	public void dispose() {
		// If createTabContent returned early the listener was never added, and removing it is then
		// the only work done here.
		this.instrument.removePropertyChangeListener(this);
	}

	public void fillTab(final TabFolder folder) {

		// configure item
		final TabItem tab = new TabItem(folder, SWT.NONE);
		tab.setText(this.tabTitle);

		final Composite tabComp = new Composite(folder, SWT.NONE);
		GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight = 0;
		tabCompGL.marginTop = 5;
		tabCompGL.verticalSpacing = 0;
		tabCompGL.numColumns = 1;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);

		// The composite becomes the tab's control before its content is built, so the content is
		// created inside the tab.
		tab.setControl(tabComp);

		createTabContent(tabComp);
		tabComp.pack();
	}

	/**
	 * Layout the table of available calibrations.
	 *
	 * @param table
	 *        the table;
	 */
	protected void layoutAvailableDatabaseCalibrationTable(final Table table) {

		// set  font for unicode characters
		table.setFont(FontConstants.getDefaultUnicodeFont());

		// creation of the table colums
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(this.ID_LABEL);
		column.setWidth(this.CAL_ID_WIDTH);
		column = new TableColumn(table, SWT.LEFT);
		column.setText(this.TIME_LABEL);
		column.setWidth(this.TIME_WIDTH);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	private void updateTableWithCalibrations() {

		// The selected channel supplies the calibration equation used to filter the records.
		L2RuskinChannel selection = (L2RuskinChannel) this.channelSelectionCombo.getData(this.channelSelectionCombo.getText());

		try {
			// A record with no channels gives an empty table instead of a lookup.
			if (!sfInstrument.getChannels().isEmpty()) {
				// A channel index past the end of the Salesforce list, or index 0 giving -1,
				// throws IndexOutOfBoundsException. The catch below logs it and shows an empty
				// table.
				sfChannel = sfInstrument.getChannels().get(channelIndex - 1);
				List<SFCalibration> calibrationList = getCalibrations(selection.getCalibrationEquation());
				// The list is copied into an array so one object can serve both as viewer input
				// and as the row-to-record lookup.
				tableData = new SFCalibration[calibrationList.size()];
				for (int i = 0; i < tableData.length; i++) {
					tableData[i] = calibrationList.get(i);
				}
			} else {
				tableData = new SFCalibration[0];
			}
		} catch (IndexOutOfBoundsException indexException) {
			LOG.error("Channel index " + channelIndex + " doesn't exist in SF object : " + indexException.getMessage());
			tableData = new SFCalibration[0];
		}
		this.calibrationsTableViewer.setInput(tableData);
		this.calibrationsTableViewer.refresh(true);

		//clear the text displaying the calibration cooeficients if there are no calibrations
		if (tableData.length == 0) {
			this.coefficientTextWidet.setText("");
		}

		// select the first row
		this.calibrationsTableViewer.getTable().select(0);
		// Recomputed after every reload because enabling depends on the row count.
		updateStoreButton();
		if (this.calibrationsTableViewer.getTable().getSelectionIndex() >= 0) {
			SFCalibration cal = tableData[calibrationDatabaseRetrievalTable.getSelectionIndex()];
			coefficientTextWidet.setText(cal.toString());

		}

		this.calibrationsTableViewer.getTable().requestLayout();
		this.calibrationsTableViewer.getTable().redraw();
	}

	private void updateStoreButton() {
		// propertyChange runs this later through asyncExec, and by then the tab may already be
		// disposed.
		if (this.storeCalibration.isDisposed()) {
			return;
		}
		// Storing is blocked while an instrument on L3 hardware is logging. With no rows it is
		// blocked too; for example, an empty table or active logging disables the button.
		final boolean isLogging = this.instrument.getFirmwareType().usesL3Hardware() && this.instrument.isLoggingEnabled();
		this.storeCalibration.setEnabled(this.tableData.length != 0 && !isLogging);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Change events may come from a non-UI thread, so the button update is posted to the
		// display thread.
		Display.getDefault().asyncExec(this::updateStoreButton);
	}

	private List<SFCalibration> getCalibrations(String equation) {
		// Uses the channel chosen in updateTableWithCalibrations, so it must only be called after
		// sfChannel has been set there.
		return sfChannel.getCalibrationsByEquationForFacility(equation);
	}

	/**
	 * Handles the store button. It writes the selected record into the instrument first and only
	 * then updates the Salesforce record.
	 */
	protected class StoreRetrievedCalibrationListener extends SelectionAdapter {

		@Override
		public void widgetSelected(final SelectionEvent e) {

			LOG.info("Store calibration was pressed");
			SFCalibration sfCalibration = tableData[FactoryInstrumentCalibrationTab.this.calibrationDatabaseRetrievalTable.getSelectionIndex()];
			boolean stored = false;
			try {
				// A conversion or write failure raises RBRInstrumentException, which is logged and
				// leaves stored false, the same as a write that returns false.
				IL2Calibration calibration = IL2Calibration.convertCalibration(instrument, sfCalibration);
				stored = instrument.setCalibrationCoefficients(new IL2Calibration[] { calibration });
			} catch (RBRInstrumentException instrumentException) {
				LOG.error(instrumentException.getMessage());
			}

			if (stored) {
				FactoryInstrumentCalibrationTab.this.feedback = "Calibration store was successful";
				FactoryInstrumentCalibrationTab.LOG.info("We were able to store the new calibration");
			} else {
				FactoryInstrumentCalibrationTab.this.feedback = "Calibration store was not successful";
				FactoryInstrumentCalibrationTab.LOG.info("We were not able to store the new calibration");
			}

			// The message is set through asyncExec and read from the feedback field when the task
			// runs.
			Display.getDefault().asyncExec(() -> FactoryInstrumentCalibrationTab.this.storeCalibrationFeedback.setText(FactoryInstrumentCalibrationTab.this.feedback));

			// After a failed store the Salesforce record stays untouched and storedCalibration
			// stays false.
			if (!stored) {
				return;
			}

			try {
				// Stamps the current epoch milliseconds as the time stored in the logger and
				// pushes the record. A connection failure is only logged, and the flag below is
				// still set because the instrument already holds the calibration.
				sfCalibration.setDateStoredInLogger(System.currentTimeMillis());
				sfCalibration.push();
			} catch (ConnectionException connectionException) {
				LOG.error("Unable to update SFCalibration: " + connectionException.getMessage());
			}

			FactoryInstrumentCalibrationTab.this.storedCalibration = true;
		}
	}

	//this value is true once a calibration retrieved from salesforce has been stored in the instrument
	public boolean wasCalibrationStored() {
		return storedCalibration;
	}

}
