/*
 * Lets the user pick Keller PA-10 XML files or zip archives, parses each XML to find its sensor
 * serial number, and lists one table row per serial number with an upload status. Browse (the OK
 * button) rebuilds three maps keyed by serial number: the base file name, the raw file bytes, and
 * the status, whose insertion order gives the row order. Proceed disables itself and hands the
 * serial numbers and both other maps to a background thread. Status changes go through
 * updateSensorStatus, which updates only serial numbers already listed and must run on the UI
 * thread; updateSensorStatusAsync queues it there. isXmlAlreadyUploaded compares the known file
 * name with the titles of XML attachments.
 */
package com.jalrivio.ruskin.ui.dialogs.factory;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.configuration.json.KellerXmlDeserializer;
import com.jalrivio.ruskin.data.configuration.json.KellerXmlInformation;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.builders.tables.RBRTableBuilder;
import com.sforce.soap.enterprise.sobject.ContentVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This Dialog attaches an input pa10 xml to the respective sensor in SFDC.
 */
public class PA10XmlUploadDialog extends RBRTitleAreaDialog {
	/**
	 * Logs unsupported file types and failures to read or parse XML input.
	 */
	static final Logger LOG = Logger.getLogger(PA10XmlUploadDialog.class);

	/**
	 * The current state of the sensor in the upload process.
	 *
	 */
	public enum UploadStatus {
		/**
		 * Each constant's text is shown in the "Status message" column, and getStatusImage picks
		 * the icon for the "Status" column.
		 */
		PENDING("Pending"),
		IN_PROGRESS("In Progress"),
		COMPLETE("Complete"),
		ALREADY_UPLOADED("Already Uploaded"),
		RECORD_NOT_FOUND("Sensor record does not exist in SF"),
		ERROR("Error"),
		DEV_MODE("Skipped (Developer Mode)");

		/**
		 * Read through the private message() by the table label provider.
		 */
		public final String message;

		UploadStatus(String msg) {
			message = msg;
		}

		private String message() {
			return message;
		}
	}

	private static final String DESCRIPTION = "This utility allows you to upload multiple Keller PA-10 files to their corresponding sensor records in SF.";

	/**
	 * Icons are fetched once from the plugin image registry when the class loads and are shared by
	 * every dialog instance.
	 */
	private static final Image DONE_ICON = Activator.getDefault().getImageRegistry().get("icons/status/completed_24.png");

	private static final Image ERROR_ICON = Activator.getDefault().getImageRegistry().get("icons/status/error_16.png");

	private static final Image IN_PROGRESS_ICON = Activator.getDefault().getImageRegistry().get("icons/status/in_progress_24.png");

	private static final Image PENDING_ICON = Activator.getDefault().getImageRegistry().get("icons/status/pending_24.png");

	private static final Image ALREADY_UPLOADED_ICON = Activator.getDefault().getImageRegistry().get("icons/status/warning_24.png");

	private static final Image DEVELOPER_MODE_ICON = Activator.getDefault().getImageRegistry().get("icons/status/info.png");
	
	/**
	 * Same registry key as ERROR_ICON, so a missing record and an error show the same image.
	 */
	private static final Image RECORD_NOT_FOUND_ICON = Activator.getDefault().getImageRegistry().get("icons/status/error_16.png");

	/** Dialog title. */
	private static final String TITLE = "Upload Keller PA-10 files to Sensor records";

	/**
	 * Built in createWidgets; updateTableViewer checks it for disposal before setting new input.
	 */
	private RBRTable featureTable;

	/**
	 * Enabled only after a browse yields at least one serial number, and disabled again when
	 * clicked so the same set cannot start a second upload thread from the button.
	 */
	private Button proceedButton;

	// Map from serial number to uploaded status
	// LinkedHashMap is used to preserve order of table rows as they were added
	private Map<String, UploadStatus> serialNumberToUploadStatus = new LinkedHashMap<>();

	/**
	 * Its input is an array of the status map's entries, one row per serial number.
	 */
	private RBRTableViewer tableViewer;

	// Map from serial number to selected xml file
	private Map<String, String> serialNumberToXmlFile;

	// Map from serial number to xmlfile content
	private Map<String, byte[]> serialNumberToXmlFileContent;

	public PA10XmlUploadDialog(Shell parentShell) {
		this(parentShell, TITLE, DESCRIPTION);
	}

	public PA10XmlUploadDialog(Shell parentShell, String title, String description) {
		super(parentShell, title, description, 200, 250);
	}

	/**
	 * Returns a status image corresponding to the state of the sensor.
	 */
	public Image getStatusImage(UploadStatus status) {
		// A null status would throw NullPointerException at the switch; PENDING falls to the
		// default branch.
		Image toReturn; // NOSONAR
		switch (status) {
			case IN_PROGRESS:
				toReturn = IN_PROGRESS_ICON;
				break;
			case COMPLETE:
				toReturn = DONE_ICON;
				break;
			case ALREADY_UPLOADED:
				toReturn = ALREADY_UPLOADED_ICON;
				break;
			case RECORD_NOT_FOUND:
				toReturn = RECORD_NOT_FOUND_ICON;
				break;
			case ERROR:
				toReturn = ERROR_ICON;
				break;
			case DEV_MODE:
				toReturn = DEVELOPER_MODE_ICON;
				break;
			default:
				toReturn = PENDING_ICON;
				break;
		}

		return toReturn;
	}

	/**
	 * Serial numbers not in the current map are ignored, so a status sent for a selection replaced
	 * by a later Browse changes nothing. Touches SWT widgets, so it must run on the UI thread.
	 */
	public void updateSensorStatus(String serialNumber, UploadStatus newStatus) {
		if(serialNumberToUploadStatus.containsKey(serialNumber)) {
			serialNumberToUploadStatus.put(serialNumber, newStatus);
			if (!tableViewer.getControl().isDisposed()) {
				tableViewer.refresh();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.dialogs.TrayDialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// Proceed disables itself before starting the upload; OK and Cancel go to the superclass,
		// which calls okPressed or cancelPressed.
		if (buttonId == IDialogConstants.PROCEED_ID) {
			proceedButton.setEnabled(false);
			uploadXmlDocument();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button opens the file browser
		createButton(parent, IDialogConstants.OK_ID, "Browse", true);
		// Stays disabled until okPressed has found a serial number to upload.
		proceedButton = createButton(parent, IDialogConstants.PROCEED_ID, "Proceed", false);
		proceedButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite composite = CompositeFactory.getComposite(area, 1, CompositeFactory.SYSTEM_DEFAULT);
		final GridData contentGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(contentGridData);

		// Create widgets and register listeners
		createWidgets(composite);

		return area;
	}

	@Override
	protected void okPressed() {

		// Filter names and patterns are paired by index, e.g. "Zip Files" with "*.zip".
		RSKFileDialog fileDialog = RSKFileDialog.get(new String[] {"All files", "Zip Files", "XML files"}, new String[] {"*.*",  "*.zip",  "*.xml"});

		String firstSelected = fileDialog.open();
		// Null means the user cancelled, so the previous selection and table stay as they were.
		if(firstSelected == null) {
			return;
		}
		RBRPreferences.setLastDataDirectory(fileDialog.getFilterPath());

		// Create a map for the selected input xml and corresponding sensor serial number, these represent xml files which need to be uploaded
		serialNumberToXmlFile = new HashMap<>();
		// Each browse starts from empty maps, so earlier rows are replaced rather than merged.
		serialNumberToXmlFileContent = new HashMap<>();
		serialNumberToUploadStatus = new LinkedHashMap<>();

		String[] selectedFiles = fileDialog.getFileNames();
		String filePath = fileDialog.getFilterPath();
		if (selectedFiles != null && selectedFiles.length > 0) {
			for (String selectedFile : selectedFiles) {

				// The dialog returns bare file names, so each is joined to the directory to make a
				// path.
				String fullpath = filePath + File.separator + selectedFile;
				processInputFile(fullpath, serialNumberToXmlFile, serialNumberToXmlFileContent);
			}
		}
		updateTableViewer(serialNumberToXmlFile);
		// If no selected file yields a serial number, the table is empty and Proceed stays
		// disabled.
		proceedButton.setEnabled(!serialNumberToUploadStatus.isEmpty());
	}

	private void attachContentProvider(final TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {

			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is always the Object[] set in updateTableViewer.
				return (Object[]) inputElement;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
	}

	private void attachLabelProvider(final TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {
			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				// Only column 1 ("Status") has an image; every other column returns null.
				Image toReturn = null;
				if (element == null) {
					return toReturn;
				}

				@SuppressWarnings("unchecked") // NOSONAR
				Map.Entry<String, UploadStatus> entry = (Map.Entry<String, UploadStatus>) element;

				switch (columnIndex) {
					case 1:
						UploadStatus upStatus = entry.getValue();
						toReturn = getStatusImage(upStatus);
						break;
					default:
						break;
				}
				return toReturn;
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				String text = "";
				if (element == null) {
					return text;
				}

				@SuppressWarnings("unchecked") // NOSONAR
				Map.Entry<String, UploadStatus> entry = (Map.Entry<String, UploadStatus>) element;
				// Each row element is a status map entry whose key is the serial number.
				String serialNo = entry.getKey();
				UploadStatus upStatus = entry.getValue();

				switch (columnIndex) {
					case 0:
						text = serialNo;
						break;
					case 2:
						text = upStatus.message();
						break;
					// Shows the base name with no directory or extension, e.g. "PA10_7" for
					// ".../PA10_7.xml".
					case 3:
						// If an xml file was found for the serial number, provide that filename as row data.
						text = serialNumberToXmlFile.getOrDefault(serialNo, "");
						break;
					default:
						break;
				}
				return text;
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

		});
	}

	/**
	 * Create all controls.
	 *
	 * @param parent
	 *            parent composite
	 */
	private void createWidgets(Composite parent) {
		Composite mainComposite = CompositeFactory.getComposite(parent, 1, CompositeFactory.SYSTEM_DEFAULT);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainComposite.setLayoutData(gd);

		// Create table to show the sensors and their corresponding xml files
		final GridData tableGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableGd.verticalIndent = 10;

		tableGd.heightHint = 200;
		// Column order must match the label provider indexes: 0 serial, 1 status icon, 2 message,
		// 3 file name.
		featureTable = RBRTableBuilder.getBuilder(mainComposite)
				.withColumn("Serial number", ScreenUtils.getColumnWidth(100))
				.withColumn(Messages.ModuleFirmwareUpdateDialog_STATUS_LABEL, ScreenUtils.getColumnWidth(60))
				.withColumn("Status message", ScreenUtils.getColumnWidth(220))
				.withColumn("File name", ScreenUtils.getColumnWidth(400))
				.withGD(tableGd)
				.withStyle(SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.CENTER)
				.build();

		featureTable.setLayoutData(tableGd);

		tableViewer = new RBRTableViewer(featureTable);
		attachContentProvider(tableViewer);
		attachLabelProvider(tableViewer);
	}

	private void uploadXmlDocument() {

		// Collected in the status map's insertion order, which is the table row order.
		List<String> sensorsToUpload = serialNumberToUploadStatus.entrySet()
				.stream()
				.map(entry -> entry.getKey())
				.collect(Collectors.toList());

		XmlUploadRunnable runnable = new XmlUploadRunnable(sensorsToUpload, serialNumberToXmlFile, serialNumberToXmlFileContent, this);

		// The upload runs off the UI thread so the dialog stays responsive; this dialog is passed
		// with the file name and content maps.
		new Thread(runnable, "Xml upload").start();
	}

	public void updateSensorStatusAsync(String serialNumber, UploadStatus status) {
		// Lets code on other threads change a status, since updateSensorStatus touches widgets;
		// returns without waiting for the update.
		Display.getDefault().asyncExec(() -> updateSensorStatus(serialNumber, status));
	}

	public void uploadToSalesforce(String sfSensorId, String fileName, byte[] xmlFileContent) throws IOException, SalesforceException {
		// Restores the extension removed by getBaseFileName, e.g. "PA10_7" becomes "PA10_7.xml".
		String xmlFileName = String.format("%s.xml", fileName);
		SalesforceManager.attachDocument(sfSensorId, xmlFileName, xmlFileContent);
	}

	/**
	 * Returns true when an attached XML document's title equals the sensor's stored base file
	 * name, e.g. a title "PA10_7" matches a file read from "C:\in\PA10_7.xml". The match is exact
	 * and case-sensitive.
	 */
	static boolean isXmlAlreadyUploaded(SFSensor sensor, Map<String, String> serialNumberToXmlFile, List<ContentVersion> files) {
		List<ContentVersion> xmlDocuments = findFilesByExtension(files, "xml");
		Set<String> existingXmlFiles = xmlDocuments.stream().map(f -> f.getTitle()).collect(Collectors.toSet());

		String xmlFileName = serialNumberToXmlFile.get(sensor.getSerialNumber());
		if (xmlFileName == null || xmlFileName.isEmpty()) {
			// no xml file is known for the serial number
			return false;
		}

		// If an attached xml file has the same name, assume it has been previously uploaded.
		return existingXmlFiles.contains(xmlFileName);
	}

	/**
	 * The extension match ignores case, so "XML" and "xml" both count.
	 */
	private static List<ContentVersion> findFilesByExtension(List<ContentVersion> files, String extension) {
		return files
				.stream()
				.filter(f -> extension.equalsIgnoreCase(f.getFileExtension()))
				.collect(Collectors.toList());
	}

	/**
	 * Translate the Map into array of Map.Entry, since our feature table is based on map entries of Map.Entry type
	 * @return Object array
	 */
	private Object[] getTranslatedMapForTableViewer() {
		// Entries keep the LinkedHashMap order, so rows appear in the order serial numbers were
		// first seen.
		return serialNumberToUploadStatus.entrySet().toArray();
	}

	/**
	 * Update table with sensor list and found pa10 xml file
	 */
	private void updateTableViewer(Map<String, String> serialNumberToXml) {
		if (!featureTable.isDisposed()) {
			tableViewer.setInput(getTranslatedMapForTableViewer());
			if (!tableViewer.getControl().isDisposed()) {
				tableViewer.refresh();
			}
		}
	}

	/**
	 * Parse an input file from the file dialog
	 */
	private void processInputFile(String selectedFile, Map<String, String> serialNumberToXmlFile, Map<String, byte[]> serialNumberToXmlFileContent) {
		if (selectedFile == null) {
			return;
		}
		// The extension check ignores case, so "DATA.ZIP" is read as a zip archive.
		String selectedFileLower = selectedFile.toLowerCase();
		if (selectedFileLower.endsWith(".zip")) {
			processZipFile(selectedFile, serialNumberToXmlFile, serialNumberToXmlFileContent);
		} else if (selectedFileLower.endsWith(".xml")) {
			processXmlFile(selectedFile, serialNumberToXmlFile, serialNumberToXmlFileContent);
		} else {
			LOG.info("Unsupported file type: " + selectedFile);
		}
	}

	/**
	 * Parse a zip file and read the xml files present in it.
	 */
	private void processZipFile(String selectedZipfile, Map<String, String> serialNumberToXmlFile, Map<String, byte[]> serialNumberToXmlFileContent) {
		try (FileInputStream fis = new FileInputStream(selectedZipfile);
				ZipInputStream zis = new ZipInputStream(fis);) {

			// Non-XML entries are skipped; entries inside folders match by suffix, e.g.
			// "dir/a.xml".
			ZipEntry zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				String entryName = zipEntry.getName();
				if (entryName != null && entryName.toLowerCase().endsWith(".xml")) {
					// Reads only the current entry's bytes from the stream; closeEntry then moves
					// on to the next entry.
					byte[] bytes = FileUtilities.extractBytes(zis);
					// Fill the map for input xml file and corresponding sensor serial number
					processXmlBytes(bytes, entryName, serialNumberToXmlFile, serialNumberToXmlFileContent);
				}
				zis.closeEntry();
				zipEntry = zis.getNextEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read an xml file and store its sensor serial number (if available).
	 */
	private void processXmlFile(String xmlFilePath, Map<String, String> serialNumberToXmlFile, Map<String, byte[]> serialNumberToXmlFileContent) {
		try (FileInputStream fis = new FileInputStream(xmlFilePath);) {
			byte[] bytes = FileUtilities.extractBytes(fis);
			processXmlBytes(bytes, xmlFilePath, serialNumberToXmlFile, serialNumberToXmlFileContent);
		} catch (Exception e) {
			LOG.error("Failed to process XML file: " + xmlFilePath, e);
		}
	}

	/**
	 * Process and store input xml file information.
	 */
	private void processXmlBytes(byte[] xmlFileBytes, String xmlfileName, Map<String, String> serialNumberToXmlFile,
			Map<String, byte[]> serialNumberToXmlFileContent) {
		try {
			// Decoded as UTF-8 only for parsing; the raw bytes are kept unchanged for upload.
			String fileContent = new String(xmlFileBytes, StandardCharsets.UTF_8);
			KellerXmlInformation sensorConfiguration = KellerXmlDeserializer.deserialize(fileContent);

			// Files with no serial number are skipped without a log message; parse failures are
			// logged below.
			String serialNum = sensorConfiguration.getSerialNo();
			if(serialNum != null) {
				String fileName = getBaseFileName(xmlfileName);
				// Store only first occurrence
				serialNumberToXmlFile.computeIfAbsent(serialNum, (k) -> fileName);
				serialNumberToXmlFileContent.computeIfAbsent(serialNum, (k) -> xmlFileBytes);

				// Keep the existing upload status for a serial number seen before
				serialNumberToUploadStatus.putIfAbsent(serialNum, UploadStatus.PENDING);
			}
		} catch (Exception e) {
			LOG.error("Failed to parse XML content: " + xmlfileName, e);
		}
	}

	private static String getBaseFileName(String filePath) {
		// make the slashes consistent
		filePath = filePath.replace("\\", "/");

		int slashIdx = filePath.lastIndexOf('/');
		int dotIdx = filePath.lastIndexOf('.');

		int startIdx = (slashIdx == -1) ? 0 : (slashIdx + 1);
		// A dot before the last slash is not an extension, e.g. "C:\a.b\file" gives "file"; a bare
		// ".xml" gives an empty string.
		int endIdx = (dotIdx == -1 || dotIdx < startIdx) ? filePath.length() : dotIdx;

		return filePath.substring(startIdx, endIdx);
	}

	/**
	 * Returns null for a serial number not in the current table.
	 */
	public UploadStatus getStatus(String serialNumber) {
		return serialNumberToUploadStatus.get(serialNumber);
	}
}
