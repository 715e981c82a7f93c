/*
 * Shows one work order's instruments and calibration certificates in an SWT page, with a browser
 * on the right that displays the certificate PDF of the selected calibration. The page observes a
 * CalibrationsToPrintByWorkOrder. Picking an instrument passes it to that object. A notification
 * with an ArrayList argument makes the page reload the calibration table for the selected
 * instrument, and a null argument enables the work-order-wide buttons. Printing and zip assembly
 * are handed to the calibrations object, and the zips run in background Eclipse jobs that report
 * to the status label through Display.asyncExec. Checked instruments can be moved to another work
 * order in Salesforce by a background job, after which the moved serials leave the list.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFWorkOrder;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.sforce.soap.enterprise.sobject.Instrument2__c;
import com.sforce.ws.ConnectionException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Both content arrays are read by table row index, so row i of the instrument table is
 * instrumentTableContent[i] and row i of the calibration table is calibrationTableContent[i]; any
 * change to one array must be followed by a setInput on its viewer to keep them aligned.
 */
public class FactoryWorkOrderCalibrationPage extends Composite implements Observer {
	
	/**
	 * Prints every calibration of the instrument row currently selected; with no selected row the
	 * click does nothing.
	 */
	private class PrintAllInstrumentCalibrationsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (instrumentTable.getSelectionIndex() < 0) { return; }
			// The row index is used directly as an index into instrumentTableContent, which relies
			// on the viewer showing that array in its own order.
			calibrations.printAllInstrumentCalibartions(instrumentTableContent[instrumentTable.getSelectionIndex()]);
		}
	}
	
	/**
	 * Prints every calibration of the whole work order; the button is enabled only after update
	 * receives a null argument.
	 */
	private class PrintAllWOCalibrationsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			calibrations.printAllWorkOrderCalibrations();
		}
	}
	
	/**
	 * Shared by every per-row Print button; the clicked button is found by comparing the event
	 * source with each entry of printButtons, and its position gives the calibration row.
	 */
	private class PrintListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			for (int i = 0; i < printButtons.length; i++) {
				if (e.getSource().equals(printButtons[i])) {
					// Moving the table selection to the clicked row first keeps the PDF in the
					// browser matching the certificate being printed; a button on row 2 while row
					// 0 is selected selects row 2 and reloads the browser.
					if (calibrationTable.getSelectionIndex() != i) {
						calibrationTable.setSelection(i);
						updateBrowser();
					}
					calibrations.printCalibration(calibrationTableContent[i]);
					// Only one button can match, so the search stops at the first hit.
					break;
				}
			}
		}
	}
	
	/**
	 * Assembles all certificates of the selected instrument into one archive at a path supplied by
	 * the calibrations object.
	 */
	private class ZipAllInstrumentCalibrationsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (instrumentTable.getSelectionIndex() < 0) { return; }
			String instrument = instrumentTableContent[instrumentTable.getSelectionIndex()];
			String fileName = calibrations.getFileName(instrument);
			// A null file name from getFileName ends the action without starting a job.
			if (fileName == null) { return; }
			Path outputFilePath = Paths.get(fileName);
			zipAllInstrumentCalibrations(outputFilePath, instrument);
		}
	}
	
	/**
	 * Same as the instrument zip, but for the whole work order; the default name passed in is
	 * "WO-" followed by the work order value from the calibrations object.
	 */
	private class ZipAllWOCalibrationsListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			String fileName = calibrations.getFileName("WO-"+ calibrations.getWorkOrder());
			if (fileName == null) { return; }
			Path outputFilePath = Paths.get(fileName);
			zipAllWorkOrderCalibrations(outputFilePath);
		}
	}
	
	private static final Logger LOG = Logger.getLogger(FactoryWorkOrderCalibrationPage.class);
	/**
	 * INSTRUMENT_SERIAL_COLUMN heads the single column of the instrument table and
	 * INSTRUMENT_COLUMN heads the third column of the calibration table; both read "Instrument".
	 */
	private static final String INSTRUMENT_SERIAL_COLUMN = "Instrument";
	private static final String CALIBRATION_COLUMN = "Calibration";
	private static final String CALIBRATION_DATE_COLUMN = "Date";
	private static final String INSTRUMENT_COLUMN = "Instrument";
	private static final String CHANNEL_COLUMN = "Channel";

	private TableViewer instrumentTableViewer;
	private Table instrumentTable;
	private TableViewer calibrationTableViewer;
	private Table calibrationTable;
	
	/**
	 * Serial strings shown in the instrument table; starts empty so populateInstrumentTableContent
	 * knows to fetch the list.
	 */
	private String[] instrumentTableContent = new String[0];
	/**
	 * Calibrations of the selected instrument, starting empty until update delivers data.
	 */
	private SFCalibration[] calibrationTableContent = new SFCalibration[0];
	
	private Browser browser;
	/**
	 * One Print button per calibration row, placed in the fifth column by TableEditors; rebuilt
	 * whenever the calibration table is refreshed.
	 */
	private Button[] printButtons;
	
	private Button printAllInstrumentCalibrationsButton;
	private Button zipAllInstrumentCalibrationsButton;
	private Button printWorkOrderCalibrationsButton;
	private Button zipAllWorkOrderCalibrationsButton;
	private Button selectAllInstrumentsButton;
	
	private Text moveSelectedInstrumentsToWorkOrderText;
	
	private Label statusLabel;
	private Group calibrationGroup;
	
	/**
	 * Holds only the latest certificate written for the browser; each selection creates a new
	 * temporary file.
	 */
	private File tempFile;

	/**
	 * Shared model and observable; this page registers itself as its observer in the constructor.
	 */
	private final CalibrationsToPrintByWorkOrder calibrations;
	
	/**
	 * Each listener is a single instance reused across buttons, so PrintListener must tell its
	 * buttons apart by event source.
	 */
	private final PrintListener printListener = new PrintListener();
	private final PrintAllInstrumentCalibrationsListener printAllInstrumentCalibrationsListener = new PrintAllInstrumentCalibrationsListener();
	private final ZipAllInstrumentCalibrationsListener zipAllInstrumentCalibrationsListener = new ZipAllInstrumentCalibrationsListener();
	private final PrintAllWOCalibrationsListener printAllWorkOrderCalibrationsListener = new PrintAllWOCalibrationsListener();
	private final ZipAllWOCalibrationsListener zipAllWOCalibrationsListener = new ZipAllWOCalibrationsListener();
	
	/**
	 * Builds the page in a fixed order: the instrument list is loaded and the first instrument
	 * chosen before any widget exists, then the tables and buttons are created, then the PDF
	 * browser.
	 */
	public FactoryWorkOrderCalibrationPage(CalibrationsToPrintByWorkOrder calibrations,
			Composite parent, int style) {
		super(parent, style);
		this.calibrations = calibrations;
		// Registration happens before populateInstrumentTableContent selects an instrument, so a
		// notification caused by that selection reaches this page; its handling is posted with
		// asyncExec and runs only after construction finishes.
		this.calibrations.addObserver(this);
		setLayout(new GridLayout(2, false));
		GridData selectionCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(selectionCompositeGD);
		populateInstrumentTableContent();
		createWidgets(this);
		createPDFViewer(this);
		// The calibration array is still empty at this point unless it was filled before
		// construction ended, so the browser normally stays blank until update loads data.
		if (calibrationTableContent.length > 0) {
			calibrationTable.setSelection(0);
			updateBrowser();
		}
	}
	
	/**
	 * Maps an SFCalibration to the four text columns; the fifth column returns an empty string
	 * because its cell is covered by a Print button.
	 */
	private void attachCalibrationTableLabelProvider(TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				// A null element yields an empty string in every column.
				if (element == null) {
					return "";
				}
				switch (columnIndex) {
				case 0:
					return ((SFCalibration) element).getName();
				case 1:
					// The calibration date is formatted with the format returned by
					// TimeUtils.getDateFormat().
					return TimeUtils.formatInstant(TimeUtils.getDateFormat(), ((SFCalibration) element).getCalibrationDate());
				case 2:
					return ((SFCalibration) element).getInstrumentName();
				case 3:
					// Channel is shown as key and index joined by a hyphen, so key A with index 2
					// appears as "A-2".
					return ((SFCalibration) element).getChannelKey() +"-"+ ((SFCalibration) element).getChannelIndex();
				default:
					return "";
				}
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void removeListener(ILabelProviderListener lpl) {
			}
			
		});
	}
	
	/**
	 * Used for both tables: the viewer input is the content array itself and is cast straight to
	 * Object[], which works for String[] and SFCalibration[] alike.
	 */
	private void attachContentProvider(final TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				return (Object[]) inputElement;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
	}
	
	/**
	 * Each instrument element is its serial string, shown as is in the only column.
	 */
	private void attachInstrumentTableLabelProvider(TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {
			@Override
			public void addListener(ILabelProviderListener listener) {
			}
			
			@Override
			public void dispose() {
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
			
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) { return ""; }
				return (String)element;
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			@Override
			public void removeListener(ILabelProviderListener lpl) {
			}
		});
	}
	
	/**
	 * Creates the four text columns plus an empty fixed 50-pixel column that holds the Print
	 * buttons; the button column is index 4 and is excluded from later packing.
	 */
	private TableViewer buildAndLayoutCalibrationTable(final Table table) {
		TableViewer tableViewer = new TableViewer(table);
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		tableGD.heightHint = 200;
		table.setLayoutData(tableGD);
		
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(CALIBRATION_COLUMN);
		column.pack();
		
		column = new TableColumn(table, SWT.LEFT);
		column.setText(CALIBRATION_DATE_COLUMN);
		column.pack();
		
		column = new TableColumn(table, SWT.LEFT);
		column.setText(INSTRUMENT_COLUMN);
		column.pack();
		
		column = new TableColumn(table, SWT.LEFT);
		column.setText(CHANNEL_COLUMN);
		column.pack();
		
		column = new TableColumn(table, SWT.LEFT);
		// Not resizable and never packed, so the TableEditor buttons keep a stable width.
		column.setText("");
		column.setWidth(50);
		column.setResizable(false);
		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		return tableViewer;
	}
	
	/**
	 * One-column table of serials, 200 pixels high like the calibration table so the two groups
	 * line up.
	 */
	private TableViewer buildAndLayoutInstrumentTable(final Table table) {
		TableViewer tableViewer = new TableViewer(table);
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		tableGD.heightHint = 200;
		table.setLayoutData(tableGD);
		
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(INSTRUMENT_SERIAL_COLUMN);
		column.pack();
		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		return tableViewer;
	}
	
	/**
	 * Creates the calibration table and the per-instrument Print all and Assemble buttons; both
	 * buttons start disabled and are enabled in update once calibration data arrives.
	 */
	private void createCalibrationGroup(Composite parent) {
		calibrationGroup = new Group(parent, SWT.NONE);
		calibrationGroup.setText("Calibrations");
		calibrationGroup.setLayout(new GridLayout(1, false));
		GridData calibrationGroupGD = new GridData(SWT.FILL, SWT.TOP, true, false);
		calibrationGroup.setLayoutData(calibrationGroupGD);
		
		calibrationTable = new Table(calibrationGroup, SWT.BORDER);
		calibrationTableViewer = buildAndLayoutCalibrationTable(calibrationTable);
		attachContentProvider(calibrationTableViewer);
		attachCalibrationTableLabelProvider(calibrationTableViewer);
		// Any row selection reloads the certificate shown in the browser.
		calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> updateBrowser());
		calibrationTableViewer.setInput(calibrationTableContent);
		// Packs the text columns to their content and skips column 4, whose width is fixed for the
		// buttons.
		for (int i = 0; i < calibrationTable.getColumns().length; i++) {
			if (i != 4) {
				calibrationTable.getColumns()[i].pack();
			}
		}
		
		printAllInstrumentCalibrationsButton = new Button(calibrationGroup, SWT.PUSH);
		printAllInstrumentCalibrationsButton.setText("Print all");
		printAllInstrumentCalibrationsButton.addSelectionListener(printAllInstrumentCalibrationsListener);
		printAllInstrumentCalibrationsButton.setEnabled(false);
		
		zipAllInstrumentCalibrationsButton = new Button(calibrationGroup, SWT.PUSH);
		zipAllInstrumentCalibrationsButton.setText("Assemble certificates");
		zipAllInstrumentCalibrationsButton.addSelectionListener(zipAllInstrumentCalibrationsListener);
		zipAllInstrumentCalibrationsButton.setEnabled(false);
		zipAllInstrumentCalibrationsButton.setToolTipText("All certificates for the instrument will be compressed and attached to the SF instrument record");
	}
	
	/**
	 * Creates the checkable instrument table, the Select all button, the controls that move
	 * checked instruments to another work order, and the work-order-wide certificate buttons.
	 */
	private void createInstrumentGroup(Composite parent) {
		// --------------------------------------------//
		// Instrument Table
		// --------------------------------------------//
		Group instrumentGroup = new Group(parent, SWT.NONE);
		instrumentGroup.setText("Instruments");
		instrumentGroup.setLayout(new GridLayout(1, false));
		GridData instrumentGroupGD = new GridData(SWT.FILL, SWT.TOP, false, false);
		instrumentGroup.setLayoutData(instrumentGroupGD);
		
		// SWT.CHECK adds a checkbox per row; checked rows drive the work order move, while the
		// highlighted selection drives which calibrations are shown.
		instrumentTable = new Table(instrumentGroup, SWT.BORDER | SWT.CHECK);
		instrumentTableViewer = buildAndLayoutInstrumentTable(instrumentTable);
		attachContentProvider(instrumentTableViewer);
		attachInstrumentTableLabelProvider(instrumentTableViewer);
		instrumentTable.addListener(SWT.Selection,
				(SafeSwtEventListener) event -> calibrations.setSelectedInstrument(instrumentTableContent[instrumentTable.getSelectionIndex()]));
		instrumentTableViewer.setInput(instrumentTableContent);
		for (int i = 0; i < instrumentTable.getColumns().length; i++) {
			instrumentTable.getColumns()[i].pack();
		}
		
		selectAllInstrumentsButton = new Button(instrumentGroup, SWT.PUSH);
		selectAllInstrumentsButton.setText("Select all");
		selectAllInstrumentsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checks every row but does not change the selected row, so the calibration table
				// is not affected.
				for (TableItem item : instrumentTable.getItems()) {
					item.setChecked(true);
				}
			}
		});
		selectAllInstrumentsButton.setEnabled(true);
		
		// ----------------------------
		// Instrument to WO move controls
		// ----------------------------
		Group workOrderMoveComposite = new Group(instrumentGroup, SWT.NONE);
		workOrderMoveComposite.setText("Associate selected instruments to WO");
		workOrderMoveComposite.setLayout(new GridLayout(3, false));
		GridData workOrderMoveCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
		workOrderMoveComposite.setLayoutData(workOrderMoveCompositeGD);
		
		Label workOrderLabel = new Label(workOrderMoveComposite, SWT.NONE);
		workOrderLabel.setText("WO-");
		
		moveSelectedInstrumentsToWorkOrderText = new Text(workOrderMoveComposite, SWT.BORDER);
		GridData moveSelectedInstrumentsToWorkOrderButtonGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		moveSelectedInstrumentsToWorkOrderButtonGD.widthHint = 80;
		moveSelectedInstrumentsToWorkOrderText.setLayoutData(moveSelectedInstrumentsToWorkOrderButtonGD);

		
		Button updateInstrumentWorkOrderAssociationButton = new Button(workOrderMoveComposite, SWT.PUSH);
		updateInstrumentWorkOrderAssociationButton.setText("Associate");
		updateInstrumentWorkOrderAssociationButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The status is posted with asyncExec, so it appears after this handler returns.
				updateStatus("Moving instruments to WO-" + moveSelectedInstrumentsToWorkOrderText.getText());
				
				ArrayList<String> instruments = new ArrayList<>();
				
				for (TableItem item : instrumentTable.getItems()) {
					if (item.getChecked()) {
						// JFace stores each row's element as the item data, which here is the
						// serial string.
						String instrumentSerial = (String) item.getData();
						instruments.add(instrumentSerial);
					}
				}
				
				// With no checked rows nothing is disabled and no job starts, though the status
				// text has already been changed.
				if (!instruments.isEmpty()) {
					// Disables the whole page so no second move can start; it is enabled again
					// when the job ends or when the work order lookup fails.
					setEnabled(false);
					updateInstrumentWorkOrderAssociation(instruments);
				}
			}

		});
		
		// ----------------------------
		// Certificate Composite
		// ----------------------------
		Group certificateGroup = new Group(instrumentGroup, SWT.NONE);
		certificateGroup.setText("Certificates");
		certificateGroup.setLayout(new GridLayout(1, false));
		GridData certificateGroupGD = new GridData(SWT.FILL, SWT.TOP, false, false);
		certificateGroup.setLayoutData(certificateGroupGD);

		// Enabled only by update with a null argument, which this page treats as the signal that
		// all work order calibrations are available.
		printWorkOrderCalibrationsButton = new Button(certificateGroup, SWT.PUSH);
		printWorkOrderCalibrationsButton.setText("Print All");
		printWorkOrderCalibrationsButton.addSelectionListener(printAllWorkOrderCalibrationsListener);
		printWorkOrderCalibrationsButton.setEnabled(false);

		zipAllWorkOrderCalibrationsButton = new Button(certificateGroup, SWT.PUSH);
		zipAllWorkOrderCalibrationsButton.setText("Assemble certificates");
		zipAllWorkOrderCalibrationsButton.addSelectionListener(zipAllWOCalibrationsListener);
		zipAllWorkOrderCalibrationsButton.setEnabled(false);
		zipAllWorkOrderCalibrationsButton.setToolTipText("All certificates for the work order will be compressed and attached to the work order");
	}
	
	/**
	 * The browser fills the second column of the page and displays each certificate through a file
	 * URL.
	 */
	private void createPDFViewer(Composite parent) {
		browser = new Browser(parent, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	/**
	 * Lays out the two groups side by side in a two-column composite, with the status label
	 * spanning both columns beneath them.
	 */
	private void createWidgets(Composite parent) {
		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayout(new GridLayout(2, false));
		GridData selectionCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
		tableComposite.setLayoutData(selectionCompositeGD);
		
		createInstrumentGroup(tableComposite);
		createCalibrationGroup(tableComposite);
		// Must follow createCalibrationGroup, since it reads the calibration table's rows; at
		// startup the table is empty, so no buttons are made.
		setupPrintButtons();
		
		statusLabel = new Label(tableComposite, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		statusLabel.setText("Collecting calibrations for work order");
	}

	/**
	 * Loads the calibrations of the selected instrument into calibrationTableContent; with no
	 * selected row it selects row 0 first.
	 */
	private void populateCalibrationTableContent() {
		if (instrumentTable.getSelectionIndex() < 0) {
			instrumentTable.setSelection(0);
		}
		
		ArrayList<SFCalibration> list =	calibrations.getCalibrations(instrumentTableContent[instrumentTable.getSelectionIndex()]);
		
		// A null or empty list becomes an empty array, so later code can always index by length
		// without a null check.
		calibrationTableContent = (list == null || list.isEmpty()) ?
				new SFCalibration[0] :
					list.toArray(new SFCalibration[list.size()]);
	}

	/**
	 * Fetches the instrument list only while the content is empty, then tells the calibrations
	 * object which instrument is current.
	 */
	private void populateInstrumentTableContent() {
		int selection = 0;
		if (instrumentTableContent == null || instrumentTableContent.length == 0) {
			instrumentTableContent = calibrations.getInstrumentsList()
					.toArray(new String[calibrations.getInstrumentsList().size()]);				
		}
		
		if (instrumentTable != null) {
			// In the constructor the table does not exist yet, so selection stays 0 and the first
			// instrument is chosen.
			selection = instrumentTable.getSelectionIndex();
		}
		
		// No selection (-1), or a table that is not built yet, means the first instrument is used.
		// An empty instrument list leaves no instrument to select.
		if (instrumentTableContent.length == 0) { return; }
		if (selection < 0) { selection = 0; }
		calibrations.setSelectedInstrument(instrumentTableContent[selection]);
	}
	
	/**
	 * Disposes any previous Print buttons before creating new ones, so repeated refreshes do not
	 * pile up orphan buttons on the table.
	 */
	private void setupPrintButtons() {
		if (printButtons  != null) {
			for (Button button : printButtons) {
				button.dispose();
			}
		}
		
		// One button per current table row; for 3 calibrations, buttons 0 to 2 sit on rows 0 to 2.
		printButtons = new Button[calibrationTable.getItems().length];
		for (int i = 0; i < calibrationTable.getItems().length; i++) {
			printButtons[i] = new Button(calibrationTable, SWT.NONE);
			printButtons[i].setText("Print");
			printButtons[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			printButtons[i].addSelectionListener(printListener);
			
			// The editor stretches each button over its cell in column 4 on the given row.
			TableEditor editor = new TableEditor(calibrationTable);
			editor.grabHorizontal = true;
			editor.grabVertical = true;
			editor.setEditor(printButtons[i], calibrationTable.getItem(i), 4);
			editor.layout();
		}
	}
	
	/**
	 * Runs on whatever thread notifies, so every widget change is posted to the UI thread with
	 * asyncExec.
	 */
	@Override
	public void update(Observable observable, Object arg) {
		// An ArrayList argument means calibration data is ready; the table is rebuilt for the
		// selected instrument and the per-instrument buttons are enabled. Arguments of other types
		// are ignored.
		if(arg != null && arg instanceof ArrayList<?>) {
			Display.getDefault().asyncExec(() -> {
				populateCalibrationTableContent();
				updateCalibrationTable();
				printAllInstrumentCalibrationsButton.setEnabled(true);
				zipAllInstrumentCalibrationsButton.setEnabled(true);
			});
		} else if (arg == null) {
			Display.getDefault().asyncExec(() -> {
				printWorkOrderCalibrationsButton.setEnabled(true);
				zipAllWorkOrderCalibrationsButton.setEnabled(true);
				statusLabel.setText("Obtained all calibrations for work order");
			});
		}
	}
	
	/**
	 * Shows the certificate of the selected calibration row, or a blank page when no row is
	 * selected or the calibration has no certificate.
	 */
	private void updateBrowser() {
		if (calibrationTableViewer.getTable().getSelectionIndex() < 0) {
			browser.setText("");
			return;
		}
		
		SFCalibration calibration = calibrationTableContent[calibrationTableViewer.getTable().getSelectionIndex()];
		
		if (calibration.getCertificate() == null) {
			browser.setText("");
			return;
		}
		
		try {
			tempFile = File.createTempFile("calPDF", ".pdf");
			// Marked for deletion when the JVM exits, so each certificate viewed leaves a temp
			// file until then.
			tempFile.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(tempFile)){
				out.write(calibration.getCertificateBody());
			}
			// The browser loads the PDF from the temp file's URL, not from memory; a failure to
			// write the file is only logged and the browser keeps its previous page.
			browser.setUrl(tempFile.toURI().toURL().toExternalForm());
		} catch (IOException e) {
			LOG.error(e.getMessage());
		}
	}
	
	/**
	 * Refreshes the viewer with the new array, repacks the text columns, rebuilds one Print button
	 * per row, then selects the first row and shows its certificate.
	 */
	private void updateCalibrationTable() {
		calibrationTableViewer.setInput(calibrationTableContent);
		for (int i = 0; i < calibrationTable.getColumns().length; i++) {
			if (i != 4) {
				calibrationTable.getColumns()[i].pack();
			}
		}
		setupPrintButtons();
		// With no rows, select(0) selects nothing and updateBrowser clears the browser.
		calibrationTable.select(0);
		// Relayout is needed so the newly created TableEditor buttons and packed columns are drawn
		// in place.
		layout(true);
		updateBrowser();
	}
	
	/**
	 * Moves each checked serial to the work order typed after "WO-", through a background job,
	 * then removes the moved serials from the instrument list on the UI thread.
	 */
	private void updateInstrumentWorkOrderAssociation(final ArrayList<String> instrumentSerialIDs) {
		SFWorkOrder workOrder;
		try {
			// The work order is looked up on the calling UI thread before the job is built. If the
			// lookup throws, nothing is scheduled and the page is enabled again.
			workOrder = SalesforceManager.getWorkOrder("WO-" + moveSelectedInstrumentsToWorkOrderText.getText());
			// Filled by the job thread and read in the done callback, which runs after the job
			// finishes, so the list is complete when read.
			ArrayList<String> failedSerialIDs = new ArrayList<>();
			Job job = new Job("Move instruments to work order " + workOrder) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// Each instrument is handled on its own, so a Salesforce or connection failure
					// for one serial is logged and the loop goes on with the next. The job then
					// reports the last failure as an ERROR status.
					IStatus result = Status.OK_STATUS;
					for (String serialID : instrumentSerialIDs) {
						// Posted through asyncExec, so calling it from the job thread is allowed.
						updateStatus("Moving instrument " + serialID + " to " + workOrder.getName());
						Instrument2__c instrumentUpdate = new Instrument2__c();
						
						try {
							instrumentUpdate.setId(SalesforceManager.getInstrumentRecordID(serialID));
							instrumentUpdate.setName(serialID);
							// For each serial the order is: look up its record ID, create the work
							// order junction, then update the owner account and contact; a failure
							// at any step skips the rest for that serial and marks it as failed.
							SalesforceManager.createWorkOrderInstrumentJunction(serialID, workOrder.getName());
							instrumentUpdate.setCorporate_owner__c(workOrder.getAccountID());
							instrumentUpdate.setCorporate_owner_contact__c(workOrder.getContactID());
							SalesforceManager.updateInstrument(instrumentUpdate);
							LOG.info("Moved instrument " + serialID + " to " + workOrder.getName());
						} catch (ConnectionException e) { // SalesforceException is a ConnectionException
							LOG.error(e.getMessage());
							failedSerialIDs.add(serialID);
							result = new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui.editors", e.getMessage(), e);
						}
					}
					return result;
				}
			};
			
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					Display.getDefault().asyncExec(() -> {
						// As in the zip jobs, a failure shows "Operation failed!" with its message
						// as the tooltip.
						if (event.getResult().isOK()) {
							updateStatus("Moved instruments to WO-" + moveSelectedInstrumentsToWorkOrderText.getText());
						} else {
							statusLabel.setText("Operation failed!");
							statusLabel.setToolTipText(event.getResult().getMessage());
						}
						moveSelectedInstrumentsToWorkOrderText.setText("");
						// The done callback changes instrumentTableContent on the UI thread, where
						// the rest of the page reads it.
						ArrayList<String> remainingInstruments = new ArrayList<String>(Arrays.asList(instrumentTableContent));
						// After this step instrumentSerialIDs holds only the serials that moved.
						instrumentSerialIDs.removeAll(failedSerialIDs);
						remainingInstruments.removeAll(instrumentSerialIDs);
						instrumentTableContent = remainingInstruments
								.toArray(new String[remainingInstruments.size()]);
						// Rebuilds the instrument list without the moved serials; serials whose
						// move failed stay listed. An input of [A,B,C] with A and C moved leaves [B].
						instrumentTableViewer.setInput(instrumentTableContent);
						instrumentTableViewer.refresh(true);
						// Re-enables the page after both success and failure.
						setEnabled(true);
					});
				}
			});
			// A system job is not shown in the usual progress views; progress appears only through
			// the status label.
			job.setSystem(true);
			job.schedule();
		} catch (SalesforceException e1) {
			LOG.error(e1.getMessage(), e1);
			setEnabled(true);
		}
	}

	/**
	 * Posts the text change to the UI thread, so the background jobs can call it.
	 */
	private void updateStatus(String message) {
		Display.getDefault().asyncExec(() -> statusLabel.setText(message));
	}
	
	/**
	 * Sets the status at once on the UI thread, then zips the instrument's certificates to
	 * outputFilePath in a background job and reports the outcome through the status label.
	 */
	private void zipAllInstrumentCalibrations(final Path outputFilePath, final String instrument) {
		statusLabel.setText("Compressing certificates");
		Job job = new Job("Zip instrument calibrations") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					calibrations.zipAllInstrumentCalibartions(instrument, outputFilePath);
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
					return new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui.editors", e.getMessage(), e);
				}
				return Status.OK_STATUS;
			}
		};
		
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				Display.getDefault().asyncExec(() -> {
					if (!event.getResult().isOK()) {
						// The failure text appears only when the status carries an exception; the
						// IOException path always sets one, with its message shown as the tooltip.
						if (event.getResult().getException() != null) {
							statusLabel.setText("Operation failed!");
							statusLabel.setToolTipText(event.getResult().getException().getMessage());
						}
						return;
					}
					statusLabel.setText("Compression complete!");
				});
			}
		});
		job.setSystem(true);
		job.schedule();
	}
	
	/**
	 * Same flow as zipAllInstrumentCalibrations, for every calibration of the work order.
	 */
	private void zipAllWorkOrderCalibrations(final Path outputFilePath) {
		statusLabel.setText("Compressing certificates");
		Job job = new Job("Zip work order calibrations") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					calibrations.zipAllWorkOrderCalibrations(outputFilePath);
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
					return new Status(IStatus.ERROR, "com.jalrivio.ruskin.ui.editors", e.getMessage(), e);
				}
				return Status.OK_STATUS;
			}
		};
		
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// The done callback runs on a job thread, so the label is updated through
				// asyncExec.
				Display.getDefault().asyncExec(() -> {
					if (!event.getResult().isOK()) {
						if (event.getResult().getException() != null) {
							statusLabel.setText("Operation failed!");
							statusLabel.setToolTipText(event.getResult().getException().getMessage());
						}
						return;
					}
					statusLabel.setText("Compression complete!");
				});
			}
		});
		job.setSystem(true);
		job.schedule();
	}
	
}
