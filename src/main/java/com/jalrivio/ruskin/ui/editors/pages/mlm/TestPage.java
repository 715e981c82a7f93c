/*
 * Runs the device tests of the ClientMLMModel from an Eclipse form page, shows their progress and
 * result, saves the finished report as a PDF and configures the device for shipment.
 * createFormContent lays out three groups in a two-column grid and starts a TestUpdate poller.
 * Every test and shipment button calls the model and then starts a fresh TestUpdate. That thread
 * polls the model's test report once a second and hands widget changes to the UI thread. The
 * report field is written by the poller and read by the save handler, so saving uses whatever
 * report was fetched last.
 */
package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.calibration.certificates.MLMTestPDFCertificate;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMConfigurationType;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class TestPage extends FormPage {

	/**
	 * Update thread that runs while a test is active and updates the user interface
	 */
	protected class TestUpdate extends Thread {

		/**
		 * Reads the report once before looping, so if no test is running the loop is skipped and
		 * the single final update just enables the test controls.
		 */
		@Override
		public void run() {
			report = model.getTestReport();
			// Polls every 1000 ms while the report says it is running; the update after the loop
			// makes the page show the finished state and enables saving.
			while (report != null && report.isRunning() && !isInterrupted()) {
				update();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			update();
		}

		/**
		 * Fetches the report on the polling thread, then queues widget changes with asyncExec,
		 * because SWT widgets may only be touched on the display thread.
		 */
		private void update() {
			report = model.getTestReport();
			Display.getDefault().asyncExec(() -> {
				// The queued work can run after the editor is closed; systemTestButton is checked
				// as the marker that this page's widgets are already disposed.
				if (!systemTestButton.isDisposed()) {
					// While a test runs, all test controls and the save button are disabled, so no
					// second test can be started and a partial report cannot be saved.
					if (report != null && report.isRunning()) {
						systemTestButton.setEnabled(false);
						bitErrorTestButton.setEnabled(false);
						resistanceCombo.setEnabled(false);
						runAllTestsButton.setEnabled(false);
						status.setText("Running " + report.getType().toString() + "....");
						reportText.setText(report.getStatus());
						storeReportButton.setEnabled(false);
					} else {
						status.setText("No test currently running");
						// Saving is enabled only when a finished report exists, which keeps the
						// save handler from reading a null report through the UI.
						if (report != null) {
							reportText.setText(report.getStatus());
							storeReportButton.setEnabled(true);
						} else {
							storeReportButton.setEnabled(false);
						}
						systemTestButton.setEnabled(true);
						bitErrorTestButton.setEnabled(true);
						resistanceCombo.setEnabled(true);
						runAllTestsButton.setEnabled(true);
					}
				}
			});
		}
	};

	private static final Logger LOG = Logger.getLogger(TestPage.class);

	/**
	 * A system color is owned by the Display, so this page never disposes it.
	 */
	private final Color colorWhite = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	private final ClientMLMModel model;
	private static final boolean canLeavePage = true;
	private Button systemTestButton;
	private Button bitErrorTestButton;
	private Text reportText;
	private Label status;
	private Combo resistanceCombo;
	private Button storeReportButton;
	private Button runAllTestsButton;
	private Button configureForShipmentButton;
	private Button configureForShipmentWithPollingButton;
	/**
	 * One instance is shared by both shipment buttons; each button overwrites its type before
	 * passing it to the model.
	 */
	private final ConfigurationProperties properties = new ConfigurationProperties();
	/**
	 * Latest report fetched by TestUpdate; also read by the save handler to build the PDF.
	 */
	private IMLMReport report;

	public TestPage(FormEditor editor, ClientMLMModel model) {
		// Uses "Final test" as both the page id and the tab title.
		super(editor, "Final test", "Final test");
		this.model = model;
	}

	@Override
	public boolean canLeaveThePage() {
		return super.canLeaveThePage();
	}

	private void createConfigureForShipmentSection(Composite parent) {
		final Group group = new Group(parent, SWT.NONE);
		group.setText("Configure for shipment");
		final GridData groupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		group.setLayoutData(groupGD);
		group.setLayout(new GridLayout());
		configureForShipmentButton = new Button(group, SWT.PUSH);
		configureForShipmentButton.setText("Standard");
		configureForShipmentButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets the type before the call so the model receives STANDARD, then starts a
				// poller so the page follows the model's test report.
				properties.setType(MLMConfigurationType.STANDARD);
				model.configureForShipment(properties);
				(new TestUpdate()).start();
			}
		});
		configureForShipmentWithPollingButton = new Button(group, SWT.PUSH);
		configureForShipmentWithPollingButton.setText("Polling");
		configureForShipmentWithPollingButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				properties.setType(MLMConfigurationType.POLLING);
				model.configureForShipment(properties);
				(new TestUpdate()).start();
			}
		});
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		// The body holds one white composite with two columns: test buttons and shipment group
		// stack in the left column, and the report group fills the right.
		final ScrolledForm form = managedForm.getForm();
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));
		final Composite parentComposite = new Composite(form.getBody(), SWT.NONE);
		final GridLayout gl = new GridLayout(2, false);
		parentComposite.setLayout(gl);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		parentComposite.setLayoutData(gd);
		parentComposite.setBackground(colorWhite);
		form.setContent(parentComposite);
		//
		// Create test buttons
		createTestButtons(parentComposite);
		//
		// Create report section
		createReportSection(parentComposite);
		//
		// Create configure for shipment section
		createConfigureForShipmentSection(parentComposite);
		//
		// Update the screen if a test is currently running
		(new TestUpdate()).start();
	}

	private void createReportSection(Composite parent) {
		// Create a group for test reporting
		final Group reportGroup = new Group(parent, SWT.NONE);
		reportGroup.setText("Test report");
		// A vertical span of 2 lets the report group sit beside both the test group and the
		// shipment group.
		final GridData reportGroupGD = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		reportGroup.setLayoutData(reportGroupGD);
		reportGroup.setLayout(new GridLayout());
		// Give the status information for the tests
		status = new Label(reportGroup, SWT.NONE);
		status.setText("No test currently running");
		final GridData statusGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		status.setLayoutData(statusGD);
		// Display the test text, multi-line, wrapped, not editable, scroll bars
		reportText = new Text(reportGroup, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		reportText.setEditable(false);
		reportText.setBackground(colorWhite);
		reportText.setLayoutData(data);
		// Start with an empty report
		reportText.setText("");
		// Store the test report to PDF
		storeReportButton = new Button(reportGroup, SWT.PUSH);
		storeReportButton.setText("Save report");
		storeReportButton.addSelectionListener(new SelectionAdapter() {

			// @SneakyThrows lets checked exceptions from building the certificate propagate
			// without being declared; only I/O and editor-open failures are caught and logged.
			@Override
			@SneakyThrows
			public void widgetSelected(SelectionEvent event) {
				// Store test report to PDF
				final MLMTestPDFCertificate cert = new MLMTestPDFCertificate(report.getStatus());
				// Show a save as dialog
				final String fileName = FileUtilities.saveAsDialog(RBRFileTypeID.PDF, "MLM test",
						RBRPreferences.getHexFilesDirectory());
				// Canceled save dialog
				if (fileName == null)
					return;
				// Write the test result to the chosen file and open it
				try {
					// The try-with-resources block closes the stream before openPDF reads the
					// file, so the viewer sees the complete bytes.
					final File tempFile = new File(fileName);
					try (final FileOutputStream fos = new FileOutputStream(tempFile)) {
						fos.write(cert.getBytes());
					}
					FileUtilities.openPDF(tempFile);
				} catch (IOException | PartInitException e) {
					LOG.error(e.getMessage(), e);
				}
			}

		});
	}

	private void createTestButtons(Composite parent) {
		// Create a group for the test buttons
		final Group buttonGroup = new Group(parent, SWT.NONE);
		buttonGroup.setText("Tests");
		final GridData buttonGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		buttonGroup.setLayoutData(buttonGroupGD);
		buttonGroup.setLayout(new GridLayout());
		// Add resistance combination box			
		resistanceCombo = new Combo(buttonGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The selected text is passed verbatim to startTest, e.g. "100 ohm"; READ_ONLY limits the
		// choice to these two entries, and select(0) makes "50 ohm" the default.
		resistanceCombo.add("50 ohm");
		resistanceCombo.add("100 ohm");
		resistanceCombo.select(0);
		// Create system test button
		systemTestButton = new Button(buttonGroup, SWT.PUSH);
		systemTestButton.setText("System test");
		systemTestButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the SYSTEM type with the chosen resistance; the new poller then locks the
				// controls once the model reports a running test.
				model.startTest(MLMTestType.SYSTEM, resistanceCombo.getText());
				(new TestUpdate()).start();
			}
		});
		// Bit Error test button
		bitErrorTestButton = new Button(buttonGroup, SWT.PUSH);
		bitErrorTestButton.setText("Bit error test");
		bitErrorTestButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same flow as the system test, but with the BITERROR type.
				model.startTest(MLMTestType.BITERROR, resistanceCombo.getText());
				(new TestUpdate()).start();
			}
		});
		// Run all test
		runAllTestsButton = new Button(buttonGroup, SWT.PUSH);
		runAllTestsButton.setText("Run all tests");
		runAllTestsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Requests the ALL type; the poller shows whatever type the running report gives,
				// so the status line reflects the model, not this button.
				model.startTest(MLMTestType.ALL, resistanceCombo.getText());
				(new TestUpdate()).start();
			}
		});
	}

}
