/*
 * Provides a form page for searching the temperature calibration database by logger serial, bath,
 * calibration ID and date. It lists matching calibrations and immersions in two tables and loads a
 * chosen row's data into the calibration model. The Collect Data button queries db and fills
 * static result arrays that back both tables. Double-clicking a row or pressing Load Data starts a
 * DataCollectionThread, which fetches logger and bath data off the UI thread; populateModel then
 * hands the result to the model and plots it. Criteria, checkbox states and the last results live
 * in static fields, so they reappear whenever the page's controls are rebuilt.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.tcal.BathRecord;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.IDatabaseWriter;
import com.jalrivio.ruskin.data.tcal.ITCalDataset;
import com.jalrivio.ruskin.ui.calibration.TCalCalibrationModel;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.ImmersionDataProvider;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.Time;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class TCalNodeDatabaseSearchPage extends FormPage {
	private static final Logger LOG = Logger.getLogger(TCalNodeDatabaseSearchPage.class);

	/**
	 * Column headings and pixel widths for the seven columns that layoutImmersionTable adds to
	 * both tables.
	 */
	private static final String BATH_LABEL = "Bath";
	private static final int BATH_WIDTH = 70;
	private static final String IMMERSION_LABEL = "ID";
	private static final int IMMERSION_WIDTH = 70;
	private static final String SERIAL_LABEL = "Serial";
	private static final int SERIAL_WIDTH = 70;
	private static final String START_LABEL = "Start";
	private static final int START_WIDTH = 160;
	private static final String END_LABEL = "End";
	private static final int END_WIDTH = 160;
	private static final String CHANNEL_KEY_LABEL = "Channel key";
	private static final int CHANNEL_KEY_WIDTH = 100;
	private static final String CHANNEL_ORDER_LABEL = "Channel order";
	private static final int CHANNEL_ORDER_WIDTH = 100;

	/**
	 * Last search results, static so every instance of this page and each rebuild of its controls
	 * share them; retrieveData maps a table's selected row index straight into these arrays.
	 */
	private static TcalImmersion[] immersionObjects = null;
	private static TcalCalibration[] calibrationObjects = null;
	/**
	 * Checkbox states mirrored here by updateCheckboxes and read back when createFormContent
	 * creates the checkboxes.
	 */
	private static boolean isLoggerChecked = false;
	private static boolean isBathChecked = false;
	private static boolean isCalibrationIDChecked = false;
	private static boolean isDateChecked = false;

	private final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

	/**
	 * Used by both search paths and by the collection thread; DataCollectionThread.run replaces it
	 * according to the logger model, so later searches go through whichever writer the last
	 * collection chose.
	 */
	private IDatabaseWriter db = new L2DatabaseWriter();
	private final TCalCalibrationModel calibrationModel;

	private ScrolledForm form;
	private Composite compositeMain;
	private Composite compositeBottom;
	private Composite compositeButtonRetrieval;

	private Text serialText;
	private Text calibrationIDText;
	private Combo bathCombo;

	private DateTime startDate;

	private Button serialCheckButton;
	private Button bathCheckButton;
	private Button calibrationIDButton;
	private Button dateButton;
	private Button retrieveDataButton;
	private Button loadDataButton;

	private Label retrieveStatusLabel;

	private TableViewer calibrationTableViewer;
	private RBRTable calibrationTable;

	private TableViewer immersionTableViewer;
	private RBRTable immersionTable;

	/**
	 * Dataset built by the most recent collection; assigned on the collection thread.
	 */
	private ITCalDataset loggerResults = null;

	private CheckListener checkListener = new CheckListener();
	private RetrieveListener retrieveListener = new RetrieveListener();
	private LoadListener loadListener = new LoadListener();
	/**
	 * Last entered criteria, kept current by modify and selection listeners and restored in
	 * createFormContent; a date of 0 means none was chosen and leaves the DateTime at its default.
	 */
	private static String loggerID = "";
	private static String calibID = "";
	private static long date = 0;
	private static int bathIndex = 0;

	private List<BathRecord> baths;

	public TCalNodeDatabaseSearchPage(FormEditor editor, String id, String title, TCalCalibrationModel calModel) {
		super(editor, id, title);
		calibrationModel = calModel;

		// Get bath records from database
		baths = DatabaseWriter.getBathRecords();
	}

	/**
	 * Fetches logger and bath data for one immersion on a background thread and hands the combined
	 * dataset to populateModel; retrieveData starts one for the selected table row.
	 */
	class DataCollectionThread extends Thread {
		private TcalCalibration calibration;
		private final TcalImmersion immersion;

		/**
		 * Built from a calibration row: the immersion comes from the calibration, and the
		 * calibration is kept so its markers can be matched to samples.
		 */
		public DataCollectionThread(TcalCalibration calibration) {
			this.calibration = calibration;
			this.immersion = calibration.getImmersion();
		}

		/**
		 * Built from an immersion row; calibration stays null, so populateModel sets no
		 * calibration and skips marker indexing.
		 */
		public DataCollectionThread(TcalImmersion immersion) {
			this.immersion = immersion;
		}

		/**
		 * Posts the status text to the UI thread; the disposal check stops updates once the page's
		 * controls are gone, and the label is written only if it is set.
		 */
		private void displayFailedDialog() {
			Display.getDefault().asyncExec(() -> {
				if(compositeMain.isDisposed()) {
					return;
				}

				// Update page text
				if(retrieveStatusLabel != null) {
					retrieveStatusLabel.setText("Criteria yielded no logger results.");
				}
			});
		}

		/**
		 * Joins immersion fields with underscores, e.g. id 12, serial 60123, bath "B1" and SPRT 5
		 * give "Immersion_12_60123_B1_5".
		 */
		private String getDatasetName() {
			return "Immersion_"+immersion.getId()+"_"+immersion.getLoggerSerialNumber()+"_"+
					immersion.getBathName()+"_"+immersion.getSprtID();
		}

		/**
		 * Fetches logger samples for the immersion's serial, channel and time span, then bath data
		 * over the same span; either lookup returning null ends with the status message instead of
		 * a model update.
		 */
		private void populate() {
			loggerResults = db.retrieveLoggerData(immersion.getLoggerSerialNumber(),
					immersion.getChannelIndex(), immersion.getStartTime(),
					immersion.getEndTime());

			if(loggerResults != null) {
				loggerResults.setFilename(getDatasetName());

				// Retrieve bath results
				IDataset bathDatset = db.retrieveBathData(immersion.getStartTime(),
					immersion.getEndTime(), immersion.getBathName());

				if(bathDatset == null) {
					// Inform user that retrieval failed
					displayFailedDialog();

					return;
				}

				// The bath's first measured channel is appended to the logger dataset so the model
				// receives both series in one dataset.
				loggerResults.addChannel(bathDatset.getMeasuredChannel(0));
				// Called on this background thread, not the UI thread; only the button re-enable
				// below is posted to the display.
				populateModel(loggerResults, calibration, immersion);
				Display.getDefault().asyncExec(() -> {
					if(compositeMain.isDisposed()) {
						return;
					}
					retrieveDataButton.setEnabled(true);
				});
			} else {
				// Inform user that retrieval failed
				displayFailedDialog();
			}
		}

		@Override
		public void run() {
			// A null model name returns without any status message and without re-enabling the
			// Collect Data button.
			String modelName = immersion.getLoggerModel();

			if(modelName == null) {
				return;
			}

			// Model names starting with "RBR" use the L2 writer and all others the other writer;
			// the choice is stored in the shared db field before populate reads it.
			if(modelName.startsWith("RBR")) {
				db = new L2DatabaseWriter();
			} else {
				db = new DatabaseWriter();
			}
			populate();
		}
	}

	/**
	 * Shared by all four criteria checkboxes, so every toggle recomputes which inputs and the
	 * Collect Data button are enabled.
	 */
	private class CheckListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			updateCheckboxes();
		}
	}

	/**
	 * Attached to the Load Data button; starts a collection for whichever table row is selected.
	 */
	class LoadListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			retrieveData();
		}
	}

	/**
	 * Double Click handler for table viewers
	 */
	class TableDoubleClickListener implements IDoubleClickListener {
		@Override
		public void doubleClick(DoubleClickEvent event) {
			retrieveData();
		}
	}

	/**
	 * Builds the query from checked criteria only; an unchecked criterion stays null and is passed
	 * as null to both lookups, then both tables are refilled.
	 */
	class RetrieveListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			String bathName = null;
			Integer serial = null;
			Integer calibrationID = null;
			Long date = null;

			if(serialCheckButton.getSelection()) {
				// Non-numeric text makes Integer.parseInt throw NumberFormatException, and the
				// search does not run.
				serial = Integer.parseInt(serialText.getText());
			}

			if(bathCheckButton.getSelection()) {
				bathName = bathCombo.getText();
			}

			if(calibrationIDButton.getSelection()) {
				calibrationID = Integer.parseInt(calibrationIDText.getText());
			}

			if(dateButton.getSelection()) {
				// This local date shadows the static date field; the static value is kept by the
				// DateTime's own listener.
				date = Time.getSwtDate(startDate);
			}

			// Lookup specified criteria
			List<TcalCalibration> calibrations = db.getCalibrations(serial, calibrationID, bathName, date);
			// The array keeps the list order, which is also the table row order that retrieveData
			// relies on when indexing by selection.
			calibrationObjects = calibrations.toArray(new TcalCalibration[0 + calibrations.size()]);
			calibrationTableViewer.setInput(calibrationObjects);
			calibrationTableViewer.refresh(true);
			calibrationTableViewer.getTable().redraw();

			// getImmersionDetails takes the calibration ID before the serial, the reverse of
			// getCalibrations.
			List<TcalImmersion> immersions = db.getImmersionDetails(calibrationID, serial, bathName, date);
			immersionObjects = immersions.toArray(new TcalImmersion[0 + immersions.size()]);
			immersionTableViewer.setInput(immersionObjects);
			immersionTableViewer.refresh(true);
			immersionTableViewer.getTable().redraw();
		}
	}

	/**
	 * Builds the calibration heading and table with the same seven columns and
	 * ImmersionDataProvider as the immersion table, plus hover tooltips, cross-table deselection
	 * and double-click loading.
	 */
	private void createCalibrationTableSection(Composite parent) {
		// Calibration table heading
		final Label calibrationHeading = new Label(parent, SWT.NONE);
		calibrationHeading.setText("Calibration Table");
		calibrationHeading.setBackground(white);

		calibrationTable = new RBRTable(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

		calibrationTableViewer = new TableViewer(calibrationTable);
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, true);
		gd.heightHint = 85;
		calibrationTableViewer.getTable().setLayoutData(gd);
		layoutImmersionTable((RBRTable) calibrationTableViewer.getTable());

		ImmersionDataProvider immersionDataProvider = new ImmersionDataProvider();
		calibrationTableViewer.setContentProvider(immersionDataProvider);
		calibrationTableViewer.setLabelProvider(immersionDataProvider);

		// Receive and process mouse move events
		calibrationTableViewer.getTable().addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
			// Set the tooltip of the table to the hovered item
			Point pt = new Point(event.x, event.y);
			// getItem returns the row under the pointer, or null in empty space below the last
			// row.
			TableItem item = calibrationTableViewer.getTable().getItem(pt);
			if(item == null) {
				// User is not hovering over an item
				calibrationTableViewer.getTable().setToolTipText(null);
				return;
			}

			// User is hovering over an item; cell could be null if user is not hovering over a cell
			if(calibrationTableViewer.getCell(pt) != null) {
				calibrationTableViewer.getTable().setToolTipText(
					calibrationTableViewer.getCell(pt).getText());
			}
		});

		// Clear the other table's selection when a row is selected here
		calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			// Set the selection of the other table to null
			immersionTable.setSelection(-1);
		});

		// Double-clicking starts the same collection as the Load Data button.
		calibrationTableViewer.addDoubleClickListener(new TableDoubleClickListener());
	}

	/**
	 * Builds the criteria panel spanning both columns, the Collect Data button, then the two
	 * tables with the Load Data button below them. It restores criteria and results from the
	 * static fields and finishes by syncing enabled states through updateCheckboxes.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);

		Composite compositeTop, compositeTopLeft, compositeTopRight, compositeTopRight_internal;
		GridData topData, topLeftData, serialTextGridData;
		GridData topRightData, compositeTopRight_internalData;
		GridLayout topLayout, topLeftLayout, topRightLayout, compositeTopRight_internalLayout;

		form = managedForm.getForm();
		GridLayout bodyGridLayout = new GridLayout();
		bodyGridLayout.marginLeft = 0;
		bodyGridLayout.marginTop = 0;
		form.getBody().setLayout(bodyGridLayout);
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		// compositeMain is also the control whose disposal the collection thread checks before
		// touching any widget.
		compositeMain = new Composite(form.getBody(), SWT.NONE);
		GridLayout simLayout = new GridLayout();
		simLayout.numColumns = 2;
		simLayout.makeColumnsEqualWidth = false;
		simLayout.marginTop = 0;
		simLayout.marginLeft = 0;
		simLayout.marginHeight = 0;
		simLayout.marginWidth = 0;
		compositeMain.setLayout(simLayout);
		compositeMain.setLayoutData(new GridData(GridData.FILL_BOTH));
		compositeMain.setBackground(white);

		form.setContent(compositeMain);

		// Initialize the UI object to add the search criteria to
		compositeTop = new Composite(compositeMain, SWT.BORDER);
		topLayout = new GridLayout();
		// Three cells: criteria inputs on the left, the date on the right, then the warning
		// composite.
		topLayout.numColumns = 3;
		topLayout.makeColumnsEqualWidth = false;
		topLayout.verticalSpacing = 0;
		topLayout.marginTop = 0;
		compositeTop.setLayout(topLayout);
		topData = new GridData(GridData.FILL_HORIZONTAL);
		topData.horizontalSpan = 2;
		compositeTop.setLayoutData(topData);
		compositeTop.setBackground(white);

		// Initialize the UI object to add the buttons to
		compositeTopLeft = new Composite(compositeTop, SWT.NONE);
		topLeftLayout = new GridLayout();
		topLeftLayout.numColumns = 2;
		topLeftLayout.makeColumnsEqualWidth = false;
		topLeftLayout.verticalSpacing = 0;
		compositeTopLeft.setLayout(topLeftLayout);
		topLeftData = new GridData();
		compositeTopLeft.setLayoutData(topLeftData);
		compositeTopLeft.setBackground(white);

		// Init serial number field
		serialCheckButton = new Button(compositeTopLeft, SWT.CHECK);
		serialCheckButton.setText("Logger S/N: ");
		// Each checkbox and input starts from the state saved by the last page instance.
		serialCheckButton.setSelection(isLoggerChecked);
		serialCheckButton.setBackground(white);
		serialCheckButton.addSelectionListener(checkListener);

		// Create a text field for entering the logger's serial number
		serialText = new Text(compositeTopLeft, SWT.BORDER);
		serialTextGridData = new GridData();
		serialTextGridData.minimumWidth = 100;
		serialTextGridData.widthHint = 100;
		serialText.setLayoutData(serialTextGridData);
		serialText.setEnabled(isLoggerChecked);
		serialText.setText(loggerID);
		// Every edit copies the text into the static loggerID so it survives a rebuild of the
		// page.
		serialText.addModifyListener(event -> loggerID = serialText.getText());
		// Any traversal key, such as Tab or Return, searches by serial alone, ignoring the other
		// criteria and all checkbox states; non-numeric text makes Integer.parseInt throw before
		// any lookup.
		serialText.addTraverseListener(e -> {
			// Perform auto-search on any traverse key
			int i = Integer.parseInt(serialText.getText());
			List<TcalCalibration> calibrations = db.getCalibrations(i, null, null, null);
			calibrationObjects = calibrations.toArray(new TcalCalibration[0 + calibrations.size()]);
			calibrationTableViewer.setInput(calibrationObjects);
			calibrationTableViewer.refresh(true);
			calibrationTableViewer.getTable().redraw();
			// Calibration ID comes first in this call, so null then the serial.
			List<TcalImmersion> immersions = db.getImmersionDetails(null, i, null, null);
			immersionObjects = immersions.toArray(new TcalImmersion[0 + immersions.size()]);
			immersionTableViewer.setInput(immersionObjects);
			immersionTableViewer.refresh(true);
			immersionTableViewer.getTable().redraw();
				});

		// Init Bath combo
		bathCheckButton = new Button(compositeTopLeft, SWT.CHECK);
		bathCheckButton.setText("Bath: ");
		bathCheckButton.setSelection(isBathChecked);
		bathCheckButton.setBackground(white);
		bathCheckButton.addSelectionListener(checkListener);
		bathCombo = new Combo(compositeTopLeft, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData bathGD = new GridData();
		bathCombo.setLayoutData(bathGD);
		// Each BathRecord is attached to the combo under its name via setData, so the shown name
		// maps back to its record.
		for(BathRecord bath : baths) {
			bathCombo.setData(bath.getName(), bath);
			bathCombo.add(bath.getName());
		}

		// If no baths were retrieved, do not attempt to use them
		if(!baths.isEmpty()) {
			// Select a bath from drop down
			bathCombo.setText(bathCombo.getItem(0));
			bathCombo.setEnabled(isBathChecked);
			bathCombo.select(bathIndex);
			// Only non-negative indexes are stored, so a modify event with no selection keeps the
			// previous bathIndex.
			bathCombo.addModifyListener(e -> {
				int index = bathCombo.getSelectionIndex();
				if(index >= 0) {
					bathIndex = index;
				}
			});
		}

		// Init Calibration ID field
		calibrationIDButton = new Button(compositeTopLeft, SWT.CHECK);
		calibrationIDButton.setText("Calibration ID: ");
		calibrationIDButton.setSelection(isCalibrationIDChecked);
		calibrationIDButton.setBackground(white);
		calibrationIDButton.addSelectionListener(checkListener);

		// Create a text field for entering the calibration ID
		calibrationIDText = new Text(compositeTopLeft, SWT.BORDER);
		GridData calibrationIDTextGridData = new GridData();
		calibrationIDTextGridData.minimumWidth = 100;
		calibrationIDTextGridData.widthHint = 100;
		calibrationIDText.setLayoutData(calibrationIDTextGridData);
		calibrationIDText.setEnabled(isCalibrationIDChecked);
		calibrationIDText.setText(calibID);
		// Every edit copies the text into the static calibID for the next page rebuild.
		calibrationIDText.addModifyListener(event -> calibID = calibrationIDText.getText());

		// Initialize the UI object to add the date field to
		compositeTopRight = new Composite(compositeTop, SWT.NONE);
		topRightLayout = new GridLayout();
		topRightLayout.numColumns = 2;
		topRightLayout.makeColumnsEqualWidth = false;
		topRightLayout.verticalSpacing = 0;
		compositeTopRight.setLayout(topRightLayout);
		topRightData = new GridData();
		compositeTopRight.setLayoutData(topRightData);
		compositeTopRight.setBackground(white);

		compositeTopRight_internal = new Composite(compositeTopRight, SWT.NONE);
		compositeTopRight_internalLayout = new GridLayout();
		compositeTopRight_internalLayout.numColumns = 3;
		compositeTopRight_internalLayout.makeColumnsEqualWidth = false;
		compositeTopRight_internalLayout.verticalSpacing = 0;
		compositeTopRight_internal.setLayout(compositeTopRight_internalLayout);
		compositeTopRight_internalData = new GridData();
		compositeTopRight_internal.setLayoutData(compositeTopRight_internalData);
		compositeTopRight_internal.setBackground(white);

		// Init date field
		dateButton = new Button(compositeTopRight_internal, SWT.CHECK);
		dateButton.setText("Date: ");
		dateButton.setSelection(isDateChecked);
		dateButton.setBackground(white);
		dateButton.addSelectionListener(checkListener);
		startDate = new DateTime(compositeTopRight_internal, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
		startDate.setBackground(white);
		startDate.setLayoutData(new GridData());
		startDate.setEnabled(isDateChecked);
		// 0 is the initial value and means no date has been chosen yet.
		if(date != 0) {
			Time.setSwtDate(startDate, date);
		}
		// Every date change is copied into the static date so a rebuilt page restores it.
		startDate.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// Nothing to do
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// UI item changed value
				date = Time.getSwtDate(startDate);
			}
		});

		// Create group of warnings
		Composite warningComposite = RBRComposite.get(compositeTop);

		// Create database warning
		if(baths.isEmpty()) {
			RBRLabel.getWarning(warningComposite, "Ruskin is unable to retrieve Bath data."+
				"\nEnsure you are able to connect to the Calibration Database Server.");
		}

		// Search button
		retrieveDataButton = new Button(compositeMain, SWT.PUSH);
		retrieveDataButton.setText("Collect Data");
		retrieveDataButton.addSelectionListener(retrieveListener);
		retrieveDataButton.setBackground(white);
		// Starts disabled; updateCheckboxes at the end of this method enables it when any
		// criterion is checked, and retrieveData disables it while a collection runs.
		retrieveDataButton.setEnabled(false);
		retrieveDataButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		// Initialize the UI object to add the tables to
		compositeBottom = new Composite(compositeMain, SWT.NONE);
		GridLayout BottomLayout = new GridLayout();
		BottomLayout.numColumns = 1;
		BottomLayout.makeColumnsEqualWidth = false;
		BottomLayout.verticalSpacing = 0;
		BottomLayout.marginTop = 0;
		BottomLayout.marginLeft = 0;
		BottomLayout.marginHeight = 0;
		BottomLayout.marginWidth = 0;
		compositeBottom.setLayout(BottomLayout);
		GridData BottomData = new GridData(SWT.FILL, SWT.FILL, false, true);
		compositeBottom.setLayoutData(BottomData);
		compositeBottom.setBackground(white);

		// The immersion table is created first, so it sits above the calibration table; each
		// table's selection listener reads the other table field only when an event fires, by
		// which time both exist.
		createImmersionTableSection(compositeBottom);
		createCalibrationTableSection(compositeBottom);

		// Create table input
		immersionTableViewer.setInput(null);
		immersionTableViewer.refresh(true);

		// Initialize the UI object to add the load button to
		compositeButtonRetrieval = new Composite(compositeBottom, SWT.NONE);
		GridLayout retrievalLayout = new GridLayout(2, false/*make equal size*/);
		compositeButtonRetrieval.setLayout(retrievalLayout);
		GridData RetrievalData = new GridData(SWT.FILL, SWT.FILL, true, true);
		compositeButtonRetrieval.setLayoutData(RetrievalData);
		compositeButtonRetrieval.setBackground(white);

		// Load button
		loadDataButton = new Button(compositeButtonRetrieval, SWT.PUSH);
		loadDataButton.setText("Load Data");
		loadDataButton.addSelectionListener(loadListener);
		loadDataButton.setBackground(white);

		// Populate table with data retrieved
		immersionTableViewer.setInput(immersionObjects);
		calibrationTableViewer.setInput(calibrationObjects);

		// Runs last because it reads and enables every checkbox, input and the Collect Data
		// button.
		updateCheckboxes();
	}

	private void createImmersionTableSection(Composite parent) {
		// Immersion table heading
		final Label immersionHeading = new Label(parent, SWT.NONE);
		immersionHeading.setText("Immersion Table");
		immersionHeading.setBackground(white);

		immersionTable = new RBRTable(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

		immersionTableViewer = new TableViewer(immersionTable);
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, true);
		gd.heightHint = 85;
		immersionTableViewer.getTable().setLayoutData(gd);
		layoutImmersionTable((RBRTable) immersionTableViewer.getTable());

		ImmersionDataProvider immersionDataProvider = new ImmersionDataProvider();
		immersionTableViewer.setContentProvider(immersionDataProvider);
		immersionTableViewer.setLabelProvider(immersionDataProvider);

		// Receive and process mouse move events
		immersionTableViewer.getTable().addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
			// Set the tooltip of the table to the hovered item
			Point pt = new Point(event.x, event.y);
			TableItem item = immersionTableViewer.getTable().getItem(pt);
			if(item == null) {
				// User is not hovering over an item
				immersionTableViewer.getTable().setToolTipText(null);
				return;
			}

			// User is hovering over an item; cell could be null if user is not hovering over a cell
			if(immersionTableViewer.getCell(pt) != null) {
				immersionTableViewer.getTable().setToolTipText(
					immersionTableViewer.getCell(pt).getText());
			}
		});

		// Clear the other table's selection when a row is selected here
		immersionTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			// Set the selection of the other table to null
			calibrationTable.setSelection(-1);
		});

		immersionTableViewer.addDoubleClickListener(new TableDoubleClickListener());
	}

	/**
	 * Adds seven columns in fixed order; ImmersionDataProvider supplies the cell text for both
	 * tables that use this layout.
	 */
	private void layoutImmersionTable(RBRTable table) {
		table.setFont(FontConstants.getDefaultUnicodeFont());

		table.addColumn(IMMERSION_LABEL, IMMERSION_WIDTH);
		table.addColumn(SERIAL_LABEL, SERIAL_WIDTH);
		table.addColumn(CHANNEL_KEY_LABEL, CHANNEL_KEY_WIDTH);
		table.addColumn(CHANNEL_ORDER_LABEL, CHANNEL_ORDER_WIDTH);
		table.addColumn(BATH_LABEL, BATH_WIDTH);
		table.addColumn(START_LABEL, START_WIDTH);
		table.addColumn(END_LABEL, END_WIDTH);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * Sets the properties of the model
	 *
	 * @param dataset
	 * @param calibration
	 * @param immersion
	 */
	public void populateModel(ITCalDataset dataset, TcalCalibration calibration, TcalImmersion immersion) {
		// Called on the collection thread; the time span, dataset and immersion are set before the
		// optional calibration, and plotDataset runs last so it sees all of them.
		calibrationModel.setStartTimeInMillis(immersion.getStartTime());
		calibrationModel.setEndTimeInMillis(immersion.getEndTime());
		calibrationModel.setDataset(dataset);
		calibrationModel.setImmersion(immersion);

		// Check if additional calibration-specific data is required
		if(calibration != null) {
			List<TcalMarker> markers = calibration.getMarkers();
			Integer[] calibrationSampleIndex = new Integer[markers.size()];

			// Find the sample index of each calibration marker
			for(int j = 0; j < calibrationSampleIndex.length; j++) {
				// For each marker, channel 0 is scanned from the first sample for an x value
				// exactly equal to the marker's end time, and the first match becomes the marker's
				// index. For example, a marker ending at 1000 against x values 0, 500 and 1000
				// gets index 2. A marker with no exact match keeps its previous index, and the
				// work grows with markers times samples.
				TcalMarker marker = markers.get(j);
				long calPointTime = marker.getEndTime();

				IRuskinChannel channel = dataset.getMeasuredChannel(0);
				for(int i = 0; i < channel.getItemCount(); i++) {
					long readingTime = channel.getX(i).longValue();
					if(readingTime == calPointTime) {
						calibrationSampleIndex[j] = i;
						marker.setIndex(i);
						break;
					}
				}
			}

			calibrationModel.setCalibration(calibration);
		}

		calibrationModel.plotDataset();
	}

	/**
	 * Enables each input only when its checkbox is checked. While calibration ID is checked, every
	 * other checkbox and input is disabled but keeps its check state, and RetrieveListener still
	 * reads those states.
	 */
	private void updateCheckboxes() {
		calibrationIDText.setEnabled(calibrationIDButton.getSelection());
		if(!calibrationIDButton.getSelection()) {
			serialCheckButton.setEnabled(true);
			serialText.setEnabled(serialCheckButton.getSelection());

			bathCheckButton.setEnabled(true);
			bathCombo.setEnabled(bathCheckButton.getSelection());

			dateButton.setEnabled(true);
			if(dateButton.isEnabled() && dateButton.getSelection()) {
				startDate.setEnabled(dateButton.getSelection());
			} else {
				startDate.setEnabled(dateButton.getSelection());
			}
		} else {
			serialCheckButton.setEnabled(false);
			serialText.setEnabled(false);

			bathCheckButton.setEnabled(false);
			bathCombo.setEnabled(false);

			dateButton.setEnabled(false);
			startDate.setEnabled(false);
		}

		// If any of the checkboxes are checked, enable the search button
		if(!dateButton.getSelection() && !calibrationIDButton.getSelection() &&
		!bathCheckButton.getSelection() && !serialCheckButton.getSelection()) {
			// A checked box still counts here even while it is disabled by the calibration ID
			// branch above.
			retrieveDataButton.setEnabled(false);
		} else {
			retrieveDataButton.setEnabled(true);
		}

		// Saved to the static fields so createFormContent restores the same checkbox states next
		// time.
		isLoggerChecked = serialCheckButton.getSelection();
		isBathChecked = bathCheckButton.getSelection();
		isCalibrationIDChecked = calibrationIDButton.getSelection();
		isDateChecked = dateButton.getSelection();
	}

	/**
	 * Checks both table viewers for selection and retrieves the data
	 */
	private void retrieveData() {
		// Check if the user selected a row in calibration table viewer
		if(calibrationTable.getSelectionCount() > 0) {
			// The calibration table is checked first; selecting in one table clears the other, so
			// normally only one thread starts, but if both hold a selection a thread starts for
			// each.
			LOG.info("Calibration table row selected");
			// The selection index maps into the static array because the table rows follow that
			// array's order.
			new DataCollectionThread(calibrationObjects[calibrationTable.getSelectionIndex()]).start();
			// The collection thread re-enables the button only after a successful collection.
			retrieveDataButton.setEnabled(false);
		}

		// Check if the user selected a row in immersion table viewer
		if(immersionTable.getSelectionCount() > 0) {
			LOG.info("Immersion Table row selected");
			new DataCollectionThread(immersionObjects[immersionTable.getSelectionIndex()]).start();
			retrieveDataButton.setEnabled(false);
		}
	}
}
