/*
 * Provides a form page for reviewing calibrations awaiting approval: a sortable table, a preview
 * that shows the selected calibration's certificate as a PNG rendered from its PDF, and controls
 * to filter by serial number, reload, approve or reject. The loading, certificate retrieval,
 * approval and rejection work is handed to the shared CalibrationApprovalList instance. After each
 * request a wait thread polls that list's busy flags every 100 ms, then posts status and widget
 * updates to the UI thread with asyncExec. The tableContent array links the table to the actions,
 * because the selected row index is used directly as an index into it. It must therefore be
 * rebuilt from the list whenever the list changes, which updateTableContent does before refreshing
 * the viewer.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.salesforce.SFTechnician;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.images.Activator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class FactoryCalibrationApprovalPage extends FormPage {

	/**
	 * Handles the Approve button. It disables Approve and reload, sends the selected row's
	 * calibration for approval with the current print checkbox state, and hands completion
	 * reporting to an ApprovalWaitThread.
	 */
	private class ApprovalListener extends SelectionAdapter
	{
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			approveButton.setEnabled(false);
			reloadCalibrationsButton.setEnabled(false);
			status.setText("Waiting for approval to complete...");
			// The row index maps one-to-one onto tableContent because the viewer's input is that
			// same array, shown in array order.
			SFCalibration calibration = tableContent[tableViewer.getTable().getSelectionIndex()];
			calibrations.approveCalibration(calibration, printOnApproval.getSelection());
			new ApprovalWaitThread().start();
		}
	}

	/**
	 * Wait thread to wait for any background approval tasks to be completed.
	 *   
	 *
	 */
	private class ApprovalWaitThread extends Thread 
	{
		private final Logger LOG = Logger.getLogger(ApprovalWaitThread.class);
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			// Sampled once before polling, so the final message can say whether an approval or a
			// rejection finished; the same thread class serves both actions.
			final boolean isApproving = calibrations.isApprovalInProgress();
			// Keeps waiting while either operation is still running, checking every 100 ms.
			while (calibrations.isApprovalInProgress() || calibrations.isRejectionInProgress())
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}
			// This thread only polls; every widget change is queued onto the display thread.
			display.asyncExec(() -> {
				// A non-empty error message means the operation failed. The message is shown, the
				// list's error is cleared so later checks start clean, and the preview is blanked.
				if (calibrations.getErrorMessage().length() > 0)
				{
					status.setText(calibrations.getErrorMessage());
					calibrations.clearErrors();
					clearBrowser();
				}
				else
				{
					if (isApproving)
						status.setText("Approval completed successfully");
					else 
						status.setText("Rejection completed successfully");
					// Rebuilds tableContent from the list and refreshes the table, which selects
					// the first row and loads its certificate preview.
					updateTableContent();
				}
			});
		}
		
	}
	
	/**
	 * Waits for the certificate file to load.
	 *
	 */
	private class CertificateLoadWaitThread extends Thread
	{
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			// Polls every 100 ms until the list reports that the certificate load has ended, then
			// reports on the UI thread.
			while (calibrations.isLoadingCertificate())
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
			}
			display.asyncExec(() -> {
				// On failure the reason text is emptied and Reject is disabled. On success
				// updateBrowser runs again for whichever row is selected now, and renders it if
				// its certificate has been filled in.
				if (calibrations.getErrorMessage().length() > 0)
				{
					status.setText(calibrations.getErrorMessage());
					calibrations.clearErrors();
					rejectionDescription.setText("");
					rejectCalibration.setEnabled(false);
					clearBrowser();
				}
				else
				{
					status.setText("");
					updateBrowser();
				}
			});
		}
	}
	
	/**
	 * Reload button handler; it reloads with whatever serial number filter is typed at that
	 * moment.
	 */
	private class LoadCalibrationsListener extends SelectionAdapter{

		@Override
		public void widgetSelected(SelectionEvent e){
			loadCalibrations();
		}
	}

	/**
	 * Started after each load request; it waits for the list to finish loading, then shows the
	 * result in the table.
	 */
	private class LoadingWaitThread extends Thread {
		@Override
		public void run() {
			while (calibrations.isLoading()){
				try {
					Thread.sleep(100);
				} 
				catch (InterruptedException e) {
					// Restores the thread's interrupt flag instead of logging the exception as the
					// other wait threads do.
					Thread.currentThread().interrupt();
				}
			}
			display.asyncExec(() -> {
				// Only the UI thread can update the widgets.
				boolean hasError = calibrations.getErrorMessage().length() > 0;
				// The page may have been disposed while loading ran in the background, so no
				// widget is touched once the status label is gone.
				if (status == null || status.isDisposed())
				{
					if (hasError)
						calibrations.clearErrors();
					return;
				}
				status.setText(hasError ? calibrations.getErrorMessage() : "Calibrations have been loaded");
				if (hasError) {
					calibrations.clearErrors();
					clearBrowser();
				}
				else 
				{
					updateTableContent();
					// On success the table is rebuilt and the reload button, which
					// loadCalibrations disabled, is enabled again.
					reloadCalibrationsButton.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Handles Reject. It disables all three action buttons and stores the typed reason as the
	 * calibration's description before sending the rejection. It then reuses ApprovalWaitThread,
	 * which reports a rejection when no approval is in progress as it starts.
	 */
	private class RejectCalibrationListener extends SelectionAdapter
	{
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			approveButton.setEnabled(false);
			reloadCalibrationsButton.setEnabled(false);
			rejectCalibration.setEnabled(false);
			status.setText("Updating calibration with rejection status...");
			SFCalibration calibration = tableContent[tableViewer.getTable().getSelectionIndex()];
			calibration.setDescription(rejectionDescription.getText());
			calibrations.rejectCalibration(calibration);
			new ApprovalWaitThread().start();			
		}
		
	}
	
	/**
	 * Keeps Reject enabled only while the rejection reason is non-empty; clearing the field with
	 * setText also fires this listener.
	 */
	private class RejectionDescriptionModifyListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent arg0) {
			rejectCalibration.setEnabled(rejectionDescription.getText().length() > 0);
		}
	}

	/**
	 * Listener class to handle sorting of the calibration list by clicking on corresponding columns. 
	 *
	 */
	private class TableSortListener implements SafeSwtEventListener {

		@Override
		public void handler(Event e) {
			// Finds which header was clicked by comparing it with each column in creation order.
			TableColumn column = (TableColumn) e.widget;
			for (int i = 0; i < table.getColumns().length; i++)
			{
				if (table.getColumn(i).equals(column)) 
				{
					// Column i selects the i-th constant of SortableProperties, so the columns
					// built in buildAndLayoutTable must keep that enum's order. For example,
					// clicking the third header, Instrument, sorts by values()[2].
					calibrations.sortCalibrationList(CalibrationApprovalList.SortableProperties.values()[i]);
					break;
				}
			}
			// Re-reads the sorted list into tableContent so the selection index keeps matching the
			// array.
			updateTableContent();
		}
	};
	
	private static final Logger LOG = Logger.getLogger(FactoryCalibrationApprovalPage.class);
	
	private static Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	
	/**
	 * Shared by every page instance and fetched from the plug-in's image registry by its path key.
	 */
	private static final Image refreshImage =
			Activator.getDefault().getImageRegistry().get("icons/buttons/arrow_refresh.png");
	
	/**
	 * Shown while a load runs, both at start-up and on each reload.
	 */
	private static final String STATUS_MSG_INITIAL = "Retrieving calibrations...";
	private static final String CERTIFICATE_MISSING = "No Certificate found";
	
	private static final String CALIBRATION_COLUMN = "Calibration";
	private static final String CALIBRATION_DATE_COLUMN = "Date";
	private static final String INSTRUMENT_COLUMN = "Instrument";
	private static final String CHANNEL_COLUMN = "Channel";
	private static final String OPERATOR_COLUMN = "Operator";
	
	private static final String APPROVAL_BUTTON = "Approve";
	
	private static final String MSG_RETRIEVING_CERTS = "Retrieving certificate....";

	private static final String SERIAL_NUMBER_LABEL = "Serial number";
	private static final String SERIAL_NUMBER_TOOLTIP =
			"List every calibration awaiting approval for this instrument, hidden channels and older calibrations included. "
			+ "Leave blank for the full list.";

	/**
	 * Workbench display set in createFormContent; the wait threads post their widget updates
	 * through it.
	 */
	private Display display;
	
	private Composite parent;
	private Group main;
	private TableViewer tableViewer;
	private Table table;
	private Label status;
	private Button approveButton;
	private Button reloadCalibrationsButton;
	private Button printOnApproval;
	private Button rejectCalibration;
	private Text rejectionDescription;
	private Text serialNumberFilter;
	/**
	 * Snapshot of the list shown in the table, in row order, and indexed directly by the table's
	 * selection index. It is null until the first rebuild from a loaded list.
	 */
	private SFCalibration tableContent[];
	private Browser browser;
	
	/**
	 * Shared instance that holds the calibrations and runs the background load, certificate,
	 * approval and rejection tasks that the wait threads poll.
	 */
	private CalibrationApprovalList calibrations;
	
	/**
	 * Each listener is created once per page; the sort listener is attached to all five columns.
	 */
	private final LoadCalibrationsListener fileSelectionListener = new LoadCalibrationsListener();
	private final ApprovalListener approvalListener = new ApprovalListener();
	private final TableSortListener tableSortListener = new TableSortListener();
	private final RejectCalibrationListener rejectCalibrationListener = new RejectCalibrationListener();
	private final RejectionDescriptionModifyListener rejectionDescriptionModifyListener = new RejectionDescriptionModifyListener();
	
	public FactoryCalibrationApprovalPage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}
	
	/**
	 * The input is the tableContent array itself, so getElements returns it unchanged and rows
	 * follow array order.
	 */
	private void attachContentProvider(TableViewer tableViewer){
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			
			@Override
			public void dispose() {}
			
			@Override
			public Object[] getElements(Object inputElement) {
				return (Object[]) inputElement;
			}
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		});
	}
	
	/**
	 * Maps each SFCalibration to the five column texts, in the order the columns are created in
	 * buildAndLayoutTable.
	 */
	private void attachLabelProvider(TableViewer tableViewer){
		tableViewer.setLabelProvider(new ITableLabelProvider() {
			
			@Override
			public void removeListener(ILabelProviderListener listener) {
			}
			
			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}
			
			@Override
			public void dispose() {
			}
			
			@Override
			public void addListener(ILabelProviderListener listener) {
			}
			
			@Override
			public String getColumnText(Object element, int columnIndex) {
				if(element == null) {
					return "";
				}
				switch(columnIndex) {
				case 0:
					return ((SFCalibration)element).getName();
				case 1:
					// The date is formatted the same way as on the calibration certificate.
					return TimeUtils.formatInstantForCalibrationCertificate(((SFCalibration)element).getCalibrationDate());
				case 2:
					return ((SFCalibration)element).getInstrumentName();
				case 3:
					// Joins key and index with a dash, e.g. key A with index 2 gives A-2.
					return ((SFCalibration)element).getChannelKey() + "-" + ((SFCalibration)element).getChannelIndex();
				case 4:
					// Resolves the operator id to a technician user name by scanning the
					// technician list. The cell is empty when the list is missing or no id
					// matches.
					if (calibrations.getTechnicianList() != null){
						for (SFTechnician tech : calibrations.getTechnicianList()){
							if (tech.getId().equals(((SFCalibration)element).getOperator())){
								return tech.getUserName();
							}
						}
					}
					return "";
				default:
					return "";
				}
			}
			
			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
	}
	
	/**
	 * builds and lays out the calibration table.
	 * 
	 * @param table to lay out
	 * @return a set up calibration table
	 */
	private TableViewer buildAndLayoutTable(final Table table){
		// Builds the five sortable columns on the given table; the caller attaches the content and
		// label providers.
		TableViewer tableViewer = new TableViewer(table);

		// Increase TableViewer Height
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		// A fixed 200 pixel height hint with no vertical grab stops the table from growing with
		// the form.
		tableGD.heightHint = 200;
		table.setLayoutData(tableGD);

		TableColumn column;
		column = new TableColumn(table, SWT.LEFT);
		column.setText(CALIBRATION_COLUMN);
		column.addListener(SWT.Selection, tableSortListener);
		// pack sizes each column to its header here; updateTable packs them again once rows exist.
		column.pack();

		column = new TableColumn(table, SWT.LEFT);
		column.setText(CALIBRATION_DATE_COLUMN);
		column.addListener(SWT.Selection, tableSortListener);
		column.pack();

		column = new TableColumn(table, SWT.LEFT);
		column.setText(INSTRUMENT_COLUMN);
		column.addListener(SWT.Selection, tableSortListener);
		column.pack();

		column = new TableColumn(table, SWT.LEFT);
		column.setText(CHANNEL_COLUMN);
		column.addListener(SWT.Selection, tableSortListener);
		column.pack();

		column = new TableColumn(table, SWT.LEFT);
		column.setText(OPERATOR_COLUMN);
		column.addListener(SWT.Selection, tableSortListener);
		column.pack();
		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		return tableViewer;
	}

	/**
	 * Create reload, approve and reject instrument composites
	 * 
	 * @param parent
	 */
	private void createButtonComposite(Composite parent) {
		// Stacks the serial filter row with the reload button above the approve and reject groups,
		// which sit side by side.
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		buttonComposite.setLayout(layout);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		buttonComposite.setLayoutData(data);

		// Serial number filter, and refresh button
		Composite filterComposite = new Composite(buttonComposite, SWT.NONE);
		filterComposite.setLayout(new GridLayout(3, false));
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		new Label(filterComposite, SWT.NONE).setText(SERIAL_NUMBER_LABEL);
		serialNumberFilter = new Text(filterComposite, SWT.BORDER);
		GridData serialNumberGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		serialNumberGD.widthHint = 80;
		serialNumberFilter.setLayoutData(serialNumberGD);
		serialNumberFilter.setToolTipText(SERIAL_NUMBER_TOOLTIP);
		// Pressing Enter in the filter field starts a load, just like the reload button.
		serialNumberFilter.addListener(SWT.DefaultSelection,
				(SafeSwtEventListener) event -> loadCalibrations());
		reloadCalibrationsButton = new Button(filterComposite, SWT.PUSH);
		reloadCalibrationsButton.setImage(refreshImage);
		reloadCalibrationsButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
		reloadCalibrationsButton.addSelectionListener(this.fileSelectionListener);

		// --- Instrument approvalRejection Composite ---
		Group approveRejectGroup = new Group(buttonComposite, SWT.NONE);
		approveRejectGroup.setText("Approve or reject a calibration");
		GridLayout approveRejectGroupGL = new GridLayout(2, false);
		approveRejectGroupGL.marginWidth = 0;
		approveRejectGroupGL.horizontalSpacing = 0;
		approveRejectGroup.setLayout(approveRejectGroupGL);
		GridData approveRejectGroupGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		approveRejectGroup.setLayoutData(approveRejectGroupGD);

		// --- Approval Group ---
		Group approvalGroup = new Group(approveRejectGroup, SWT.NONE);
		approvalGroup.setText("Approve");
		GridLayout approvalGroupGL = new GridLayout(2, false);
		approvalGroupGL.marginWidth = 0;
		approvalGroupGL.horizontalSpacing = 0;
		approvalGroup.setLayout(approvalGroupGL);
		GridData approvalGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		approvalGroup.setLayoutData(approvalGroupGD);
		
		// Its state is read only when Approve is pressed, and is passed along with the approval
		// request.
		printOnApproval = new Button(approvalGroup, SWT.CHECK);
		printOnApproval.setText("Print on approval");
		printOnApproval.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		approveButton = new Button(approvalGroup, SWT.PUSH);
		approveButton.setText(APPROVAL_BUTTON);
		// Approve starts disabled; updateBrowser enables it only after a certificate has been
		// rendered.
		approveButton.setEnabled(false);
		approveButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		approveButton.addSelectionListener(this.approvalListener);

		// --- Rejection Group ---
		Group rejectionGroup = new Group(approveRejectGroup, SWT.NONE);
		rejectionGroup.setText("Reject");
		GridLayout rejectionGroupGL = new GridLayout(1, false);
		rejectionGroupGL.marginWidth = 0;
		rejectionGroupGL.horizontalSpacing = 0;
		rejectionGroup.setLayout(rejectionGroupGL);
		GridData rejectionGroupGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		rejectionGroup.setLayoutData(rejectionGroupGD);
		
		new Label(rejectionGroup, SWT.NONE).setText("Reason for rejection");	
		rejectionDescription = new Text(rejectionGroup, SWT.BORDER);
		// Spans two rows and has a 50 pixel minimum height.
		GridData rejectionDescriptionGD = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		rejectionDescriptionGD.minimumHeight = 50;
		rejectionDescription.setLayoutData(rejectionDescriptionGD);
		rejectionDescription.addModifyListener(this.rejectionDescriptionModifyListener);
		
	    rejectCalibration = new Button(rejectionGroup, SWT.PUSH);
	    rejectCalibration.setText("Reject");
	    // Reject starts disabled; the modify listener enables it once a reason is typed.
	    rejectCalibration.setEnabled(false);
	    rejectCalibration.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
	    rejectCalibration.addSelectionListener(this.rejectCalibrationListener);
	    
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		ScrolledForm form = managedForm.getForm();
		// Saved for the wait threads, which post their widget updates through it.
		display = PlatformUI.getWorkbench().getDisplay();

		form.getBody().setLayout(new GridLayout(2, false));
		form.getBody().setLayoutData(new GridData());

		parent = new Composite(form.getBody(), SWT.NONE);
		parent.setLayout(new GridLayout(2, false));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		parent.setLayoutData(data);
		// Changes the background color for the parent composite.
		parent.setBackground(WHITE); 

		// Order matters: the grid fills cells in creation order, so the list group lands in the
		// left column and the browser in the right. The widgets must also exist before any load
		// result is shown.
		createWidgets();
		createPDFViewer();

		calibrations = CalibrationApprovalList.getInstance();
		// Starts a load only when the shared list has no data and none is running, so data already
		// loaded is reused.
		if (calibrations.getCalibrations() == null && !calibrations.isLoading())
			calibrations.reloadCalibrations();
		// While a load runs, a wait thread fills the table when it ends; otherwise the existing
		// data is shown at once.
		if (calibrations.isLoading()) {
			new LoadingWaitThread().start();
			reloadCalibrationsButton.setEnabled(false);
		}
		else {
			status.setText("");
			updateTableContent();
			reloadCalibrationsButton.setEnabled(true);
		}
		
		// A further load then always runs, applying the serial number filter, which is still empty
		// here.
		loadCalibrations();
	}
	
	/**
	 * Creates the PDF viewer within the parent composite.
	 */
	private void createPDFViewer(){
		// Takes the parent's second grid column and grabs the free space in both directions.
		browser = new Browser(parent, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	}
	
	/**
	 * Blank out PDF previewer.
	 */
	private void clearBrowser() {
		browser.setText("");
	}
	
	/**
	 * Create the main list group widget. 
	 */
	private void createWidgets() {
		// Holds the table, the filter and action controls, and the status label, stacked in one
		// column.
		main = new Group(parent, SWT.NONE);
		main.setText("Calibrations awaiting approval");
		main.setLayout(new GridLayout(1, false));
		GridData selectionCompositeGD = new GridData(SWT.FILL, SWT.TOP, false, false);
		main.setLayoutData(selectionCompositeGD);

		table = new Table(main, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer = buildAndLayoutTable(table);
		attachContentProvider(tableViewer);
		attachLabelProvider(tableViewer);
		// Choosing a row clears the status, loads or renders its certificate, and resets the
		// rejection reason so a reason typed for one row is not kept for the next.
		table.addListener(SWT.Selection, (SafeSwtEventListener) e -> {
			status.setText("");
			updateBrowser();

			rejectionDescription.setText("");
			rejectCalibration.setEnabled(false);
		});

		createButtonComposite(main);
		
		status = new Label(main, SWT.NONE);
		status.setText(STATUS_MSG_INITIAL);
		status.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// tableContent is still null here; updateTable replaces the input once a load has
		// finished.
		tableViewer.setInput(tableContent);
	}

	/**
	 * Dispose composites contained within this class
	 */
	@Override
	public void dispose() {
		// find the children
		if (parent == null)
			return;
		
		// Disposes the list group and browser created under parent, then the page itself. It
		// returns early when the content was never created.
		for (Control child : parent.getChildren()) {
			child.dispose();
		}
		super.dispose();
	}

	/**
	 * Disables reload and approve, shows the loading status, and passes the current filter text to
	 * the list before requesting a reload. LoadingWaitThread refreshes the table when the load
	 * ends.
	 */
	private void loadCalibrations(){
		reloadCalibrationsButton.setEnabled(false);
		approveButton.setEnabled(false);
		status.setText(STATUS_MSG_INITIAL);
		calibrations.setSerialNumberFilter(serialNumberFilter.getText());
		calibrations.reloadCalibrations();
		new LoadingWaitThread().start();
	}

	private void updateBrowser() {
		// With no selection, for example an empty list after updateTable's select(0), the preview
		// is blanked and only reload stays usable.
		if (tableViewer.getTable().getSelectionIndex() < 0){
			browser.setText("");
			approveButton.setEnabled(false);
			reloadCalibrationsButton.setEnabled(true);
			return;
		}
		
		SFCalibration calibration = tableContent[tableViewer.getTable().getSelectionIndex()];
		// A calibration without a certificate is fetched in the background.
		// CertificateLoadWaitThread calls back into this method when the fetch ends, and Approve
		// stays disabled until then.
		if (calibration.getCertificate() == null)
		{
			status.setText(MSG_RETRIEVING_CERTS);
			calibrations.loadCertificate(calibration);
			new CertificateLoadWaitThread().start();
			browser.setText(MSG_RETRIEVING_CERTS);
			approveButton.setEnabled(false);
			rejectCalibration.setEnabled(rejectionDescription.getText().length() > 0);			
			reloadCalibrationsButton.setEnabled(true);
			return;
		}

		try {
			// A certificate with no body shows the missing message and falls through to the catch
			// below, which puts the exception text in the status line.
			if (calibration.getCertificateBody() == null) {
				browser.setText(CERTIFICATE_MISSING);
				throw new IOException("Certificate body is null");
			}
			// The body bytes go to a temporary PDF that convertPdfToImage loads. Like the PNG, it
			// is removed only when the JVM exits, so each preview adds two files until then.
			File tempFile = File.createTempFile("calPDF", ".pdf");
			tempFile.deleteOnExit();
			try (FileOutputStream tempOut = new FileOutputStream(tempFile)) {
				tempOut.write(calibration.getCertificateBody());
			}
			File tempImageFile = convertPdfToImage(tempFile);
			// The browser loads the PNG through a file URL; Approve is enabled only on this
			// successful path.
			browser.setUrl(tempImageFile.toURI().toURL().toExternalForm());
			approveButton.setEnabled(true);
			rejectCalibration.setEnabled(rejectionDescription.getText().length() > 0);
			reloadCalibrationsButton.setEnabled(true);
		}
		catch(IOException e){
			// Errors are logged and shown in the status line, and the buttons keep their previous
			// state.
			LOG.error(e.getMessage());
			status.setText(e.getMessage());
		}
	}
	
	/** 
	 * Reads a PDF file and renders it as a PNG for the Browser widget to display.
	 * @param tempFile
	 * @return Path of the temporary PNG image representation of tempFile
	 * @throws IOException
	 */
	protected static File convertPdfToImage(File tempFile) throws IOException {
		//Loading an existing document
		try (PDDocument document = PDDocument.load(tempFile)) {
			//Instantiating the PDFRenderer class
			PDFRenderer renderer = new PDFRenderer(document);
			
			//Rendering an image from the PDF document
			BufferedImage image =
				renderer.renderImageWithDPI(0, 100, ImageType.RGB);

			//Writing the image to a file
			File tempImageFile = File.createTempFile("calPDF", ".png");
			// Only page index 0 is rendered, at 100 DPI in RGB, so a multi-page certificate shows
			// its first page. The PNG is written with 100 DPI and deleted at JVM exit.
			tempImageFile.deleteOnExit();
			try (FileOutputStream imgOut = new FileOutputStream(tempImageFile)) {
				ImageIOUtil.writeImage(image, "png", imgOut, 100);
			}
			// The image stream is closed before returning, and the outer try closes the document.
			return tempImageFile;
		}
	}

	/**
	 * Pushes tableContent into the viewer and repacks columns to fit the new rows. It lays out the
	 * enclosing composites again so the wider table fits, then selects the first row and refreshes
	 * its preview.
	 */
	private void updateTable() {
		tableViewer.setInput(tableContent);
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}

		table.layout(true);
		tableViewer.refresh();
		table.redraw();
		table.layout(true);
		main.layout(true);
		parent.layout(true);
		parent.redraw();
		// A programmatic select does not fire a selection event, so updateBrowser is called
		// directly.
		table.select(0);
		updateBrowser();
	}
	
	/**
	 * Does nothing while the list has no data, leaving the previous rows on screen.
	 */
	private void updateTableContent(){
		if (calibrations.getCalibrations() == null)
			return;
		
		// Copies the list into a new array, so the table and the selection index work on one
		// snapshot until the next rebuild.
		this.tableContent = calibrations
				.getCalibrations().toArray(new SFCalibration[calibrations.getCalibrations().size()]);
		updateTable();
	}
}
