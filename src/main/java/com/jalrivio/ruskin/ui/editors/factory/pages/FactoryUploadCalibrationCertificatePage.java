/*
 * Builds a form page where the user picks Excel calibration files, lists them in a one-column
 * table, and converts and uploads each one to Salesforce on a background thread. The Select
 * button's listener fills the shared files and tableContent arrays and enables the upload
 * controls. The upload listener starts a ConvertAndUploadThread, which walks tableContent, reads
 * each file, looks up the instrument and channel, and adds a calibration record. Each row's
 * TableFile carries a status that the label provider turns into an icon and tooltip, and the
 * thread queues table refreshes on the display thread. createFormContent must run before either
 * listener fires, since it creates the widgets they use.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.RBRSalesforceException;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.filereaders.ExcelFileReader;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.sforce.ws.ConnectionException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class FactoryUploadCalibrationCertificatePage extends FormPage {

	/**
	 * This class is required so that the label provider can keep track of its status updates
	 */
	private static class TableFile {
		/**
		 * The three flags form one status: each setter below clears the other two, so after any
		 * setter call at most one of complete, failed or configuring is true.
		 */
		private boolean isComplete = false;
		private final File file;
		private boolean failedToUpload = false;
		private boolean configuring = false;
		private String toolTip = "";
		
		public TableFile(File file) {
			this.file = file;
		}

		public boolean failedToUpload() {
			return failedToUpload;
		}

		public File getFile() {
			return file;
		}

		public String getToolTip() {
			return toolTip;
		}

		public boolean isComplete() {
			return isComplete;
		}

		/**
		 * @return the configuring
		 */
		public boolean isConfiguring() {
			return configuring;
		}

		public void setComplete(boolean isComplete) {
			this.isComplete = isComplete;
			configuring = false;
			failedToUpload = false;
		}

		/**
		 * @param configuring the configuring to set
		 */
		public void setConfiguring(boolean configuring) {
			this.configuring = configuring;
			isComplete = false;
			failedToUpload = false;
		}

		public void setFailedToUpload(boolean failedToUpload) {
			this.failedToUpload = failedToUpload;
			configuring = false;
			isComplete = false;
		}

		public void setToolTip(String toolTip) {
			this.toolTip = toolTip;
		}
	}
	
	private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	
	/** File extension and file name to show in the file selection dialogue */
	private static final String ALL_FILES = "*.";
	/**
	 * The single filter label pairs with the single extension pattern below, which joins the xls
	 * and xlsx patterns with a semicolon so one filter matches both.
	 */
	private static final String[] filterNames = { RBRFileTypeID.XLSX.getFilterLabel() };
	private static final String[] filterExtensions = { ALL_FILES + RBRFileTypeID.XLS.getExtension() + ";" + ALL_FILES
			+ RBRFileTypeID.XLSX.getExtension() };

	/**
	 * Button text to prompt the user to choose files
	 */
	private static final String LOAD_FILES_LABEL = "Select";

	/**
	 * Tool tip for user when the cursor hovers over load files.
	 */
	private static final String LOAD_FILES_TOOLTIP = "Select xls(x) calibration files to turn into PDF's and upload to Salesforce";

	/**
	 * Button text to start converting and uploading the selected files
	 */
	private static final String UPLOAD_FILES_LABEL = "Convert and upload";

	/**
	 * Tool tip for user when the cursor hovers over the upload button.
	 */
	private static final String UPLOAD_FILES_TOOLTIP = "Creates PDF calibration files from the xls(x) files and uploads them to the appropriate instrument in salesforce";

	/**
	 * Status shown before any files have been selected.
	 */
	private static final String STATUS_MSG_INITIAL = "Select xls(x) calibration files to upload to SF";

	private static final String STATUS_MSG_IN_PROGRESS = "Converting files and uploading...";

	private static final String STATUS_MSG_FAIL_SF_COMMS = "Unable to communicate with Salesforce";

	private static final String STATUS_MSG_UPLOAD_COMPLETE = "Upload completed sucessfully";

	/**
	 * Appended to the completion status when any row failed; the failure text itself is kept in
	 * each failed row's tooltip.
	 */
	private static final String STATUS_MSG_UPLOAD_COMPLETE_W_FAILURES = " - Check tootlips for error messages";

	private Composite parent;

	/**
	 * The GUI element containing the file table and buttons.
	 * @category GUI 
	 */
	private Composite main;

	/**
	 * The viewer for the table of selected files
	 * @category Model 
	 */
	private TableViewer tableViewer;

	/**
	 * The table where the files are listed
	 * @category GUI 
	 */
	private Table table;

	private Label status;

	private Button uploadFilesButton;

	private Button requireApprovalButton;

	/**
	 * The files selected by the user
	 * @category Model 
	 */
	private File[] files;

	/**
	 * One entry per selected file, in the same order as files; it is null until the first
	 * selection and is shared by the label provider, updateTable and the upload thread.
	 */
	private TableFile[] tableContent;

	/**
	 * The most recent upload thread, kept so that a new upload can interrupt one that is still
	 * alive.
	 */
	private ConvertAndUploadThread thread;

	public FactoryUploadCalibrationCertificatePage(FormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	private void attachContentProvider(TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input set by updateTable is the tableContent array, so each TableFile
				// becomes one row.
				return (Object[])inputElement;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {	
			}
		});
	}

	private void attachLabelProvider(TableViewer viewer) {
		// Column viewers show no tooltips until this is enabled; without it getToolTipText below
		// is never used.
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);
		viewer.setLabelProvider(new ColumnLabelProvider() {
			
			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public Image getImage(Object element) {

				// A row with no flag set has not been processed yet and gets no icon.
				if (((TableFile) element).isComplete()) {
					return Activator.getDefault().getImageRegistry().get("icons/status/good_16.png");
				}
				if (((TableFile) element).failedToUpload()) {
					return Activator.getDefault().getImageRegistry().get("icons/status/error_16.png");
				}
				if (((TableFile) element).isConfiguring()) {
					return Activator.getDefault().getImageRegistry().get("icons/annotations/next.png");	
				}
				return null;
			}

			@Override
			public String getText(Object element) {
				if (element == null) {
					return "";
				}
				return ((TableFile) element).getFile().getName();
			}

			@Override
			public String getToolTipText(Object element) {
				return ((TableFile) element).getToolTip();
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

	private TableViewer buildAndLayoutTable(Table table) {
		TableViewer tableViewer = new TableViewer(table);

		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		table.setLayoutData(tableGD);

		// A single unnamed column, which updateTable packs to fit the file names.
		new TableColumn(table, SWT.LEFT);

		table.setHeaderVisible(false);
		table.setLinesVisible(true);
		return tableViewer;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {

		ScrolledForm form = RBRForm.getPageForm(managedForm);
		this.parent = form.getBody();
		createWidgets();
	}

	private void createWidgets() {
		this.main = RBRGroup.get(this.parent, "");

		RBRButton.getPush(this.main, LOAD_FILES_LABEL, LOAD_FILES_TOOLTIP, fileSelectionListener);

		this.table = new Table(this.main, SWT.BORDER);
		this.tableViewer = this.buildAndLayoutTable(this.table);
		this.attachContentProvider(this.tableViewer);
		this.attachLabelProvider(this.tableViewer);

		// The approval checkbox and the upload button start disabled; the file selection listener
		// enables them once at least one file is chosen.
		this.requireApprovalButton = RBRButton.getCheck(this.main, false, "Requires approval");
		this.requireApprovalButton.setEnabled(false);
		this.uploadFilesButton = RBRButton.getPush(this.main, UPLOAD_FILES_LABEL, UPLOAD_FILES_TOOLTIP,
				convertAndUploadListener);
		this.uploadFilesButton.setEnabled(false);

		this.status = RBRLabel.getDescription(this.main, STATUS_MSG_INITIAL);

		// tableContent is still null at this point unless files were chosen earlier.
		this.tableViewer.setInput(this.tableContent);
	}

	private class FileSelectionListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {

			RSKFileDialog dialog = new RSKFileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.OPEN | SWT.MULTI);      
			dialog.setText(Messages.LoadFileAction_DIALOG_TEXT);          

			// The dialog opens in the directory last used for certificates and preselects the
			// filter whose label was last used, falling back to index 0.
			String path = RBRPreferences.getPressureCalibrationCertificateDirectory();
			String lastDataTypeOpen = RBRPreferences.getLastDataTypeOpened();

			int index = 0;

			for (int i = 0; i < filterNames.length; i ++) {
				String name = filterNames[i];
				if (name.equals(lastDataTypeOpen)) {
					index = i;
					break;
				}
			}

			dialog.setFilterPath(path);  
			dialog.setFilterNames(filterNames);   
			dialog.setFilterExtensions(filterExtensions);        
			dialog.setFilterIndex(index);  

			path = dialog.open();  

			// A cancelled dialog returns null and leaves the previous selection in place, but the
			// table and buttons are still refreshed below.
			if (path != null) { 

				RBRPreferences.setPressureCalibrationCertificateDirectory(dialog.getFilterPath());
				RBRPreferences.setLastDataTypeOpened(filterNames[dialog.getFilterIndex()]);

				String[] filenames = dialog.getFileNames();
				tableContent = new TableFile[filenames.length];
				files = new File[filenames.length];
				for (int n = 0; n < filenames.length; n++) {
					// getFileNames gives bare names, so each one is joined to the dialog's filter
					// path to make the full file.
					files[n] = new File (dialog.getFilterPath() + File.separator + filenames[n]);
					tableContent[n] = new TableFile(files[n]);
				}
			}
			updateTable();
			// Upload is enabled only for a non-empty selection; approval is enabled along with it
			// and ticked whenever enabled, so every new selection resets it to checked.
			uploadFilesButton.setEnabled(tableContent != null && tableContent.length > 0);
			requireApprovalButton.setEnabled(uploadFilesButton.isEnabled());
			requireApprovalButton.setSelection(requireApprovalButton.isEnabled());
		}
	}

	/**
	 * Listener that starts converting and uploading the selected files in a background thread
	 */
	private class ConvertAndUploadListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Both controls are disabled before the thread starts. Only a new file selection
			// enables them again; the thread does not when it finishes.
			uploadFilesButton.setEnabled(false);
			requireApprovalButton.setEnabled(uploadFilesButton.isEnabled());
			status.setText(STATUS_MSG_IN_PROGRESS);



			// A still-running earlier thread is interrupted before a new one replaces it in the
			// thread field.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			// The checkbox state is read here on the display thread and handed to the worker as a
			// plain boolean.
			thread = new ConvertAndUploadThread(requireApprovalButton.getSelection());
			thread.start();
		}
	}

	private class ConvertAndUploadThread extends Thread {

		private final Logger log = Logger.getLogger(ConvertAndUploadThread.class);
		private final boolean requiresApproval;

		public ConvertAndUploadThread(boolean requiresApproval) {
			this.requiresApproval = requiresApproval;
		}

		@Override
		public void run() {
			// Files are processed one at a time in table order; a failure on one file is recorded
			// on its row, and the loop carries on with the next.
			for(TableFile file : tableContent) {
				file.setConfiguring(true);
			
				// Widgets may only be changed on the display thread, so the refresh that shows the
				// next icon is queued with asyncExec.
				Display.getDefault().asyncExec(
						() -> updateTable());

				try {
					ExcelFileReader reader = new ExcelFileReader(file.getFile());
					reader.readData();
					SFInstrument instrument = SalesforceManager.getSFDescription(reader.getSerial());
					// The reader's channel index is reduced by one before the lookup, so channel 1
					// in the file becomes index 0.
					SFChannel channel = SalesforceManager.getChannelOnIndex(instrument, reader.getChannelIndex() - 1);

					SFCalibration sfCal = reader.getCalibration(requiresApproval);

					// The new calibration copies the correction channels of the channel's active
					// calibration before it is added.
					sfCal.setCorrectionChannels(channel.getActiveCalibration().getCorrectionChannels());

					SalesforceManager.addCalibration(instrument, channel, sfCal);

				} catch (RBRSalesforceException e) {	
					// Salesforce record errors and connection or file errors both mark the row
					// failed and use the message as its tooltip; they differ only in the
					// notification title and text.
					log.error(e.getMessage());
					file.setFailedToUpload(true);
					file.setToolTip(e.getMessage());
					UserNotification.error("Salesforce record issue", e.getMessage());
				} catch (ConnectionException | IOException | RBRFileException  e) {	
					log.error(e.getMessage());
					file.setFailedToUpload(true);
					file.setToolTip(e.getMessage());
					UserNotification.error("Connection issue", String.format("Connection issue with uploading the file. Please try again. %nError: %s", e.getMessage()));
				}
				// The failed flag is still clear only when every call above returned normally, so
				// the row is marked complete.
				if (!file.failedToUpload()) {
					file.setComplete(true);
					file.setToolTip(STATUS_MSG_UPLOAD_COMPLETE);
				}
			}
			// After the last row, the final status is built on the display thread: the base
			// completion text, plus the failure hint once if any row failed.
			Display.getDefault().asyncExec(
					() -> {
						status.setText("Upload complete");
						for (TableFile file : tableContent) {
							if (file.failedToUpload) {
								status.setText(status.getText() + STATUS_MSG_UPLOAD_COMPLETE_W_FAILURES);
								break;
							}
						}
						updateTable();
					});
		}
	}

	/**
	 * Method that grabs the latest information from the table content and then updates the gui
	 */
	private void updateTable() {
		// Setting the input again lets the viewer pick up a newly built tableContent array after a
		// selection, not only changed rows.
		tableViewer.setInput(tableContent);

		for (TableColumn column : table.getColumns()) {
			// Packing sizes the column to its widest file name.
			column.pack();
		}

		table.layout(true);
		tableViewer.refresh();
		table.redraw();
		table.layout(true);	
		// Laying out the group and its parent lets the form resize around the table's new row
		// count.
		main.layout(true);
		parent.layout(true);
		parent.redraw();
	}

	/**
	 * Field initialisers run at construction, so both listeners exist before createWidgets
	 * attaches them to the buttons.
	 */
	private final FileSelectionListener fileSelectionListener = new FileSelectionListener();

	private final ConvertAndUploadListener convertAndUploadListener = new ConvertAndUploadListener();
}
