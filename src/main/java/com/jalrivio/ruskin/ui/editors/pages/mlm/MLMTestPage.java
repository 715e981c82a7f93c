/*
 * Builds the final-test form page for a device. Its buttons start a system, bit error or combined
 * test at the chosen resistance, or configure the device for shipment, and a report pane shows
 * progress. Every start, and the page creation itself, launches a TestUpdate thread. That thread
 * polls the model's test report each second and posts widget updates to the UI thread. The report
 * field is shared between that thread and the save handler, which turns the last report's status
 * into a PDF certificate.
 */
package com.jalrivio.ruskin.ui.editors.pages.mlm;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.mlm.ConfigurationProperties;
import com.jalrivio.ruskin.data.mlm.IMLMReport;
import com.jalrivio.ruskin.data.mlm.MLMConfigurationType;
import com.jalrivio.ruskin.data.mlm.MLMTestType;
import com.jalrivio.ruskin.data.pdf.certificates.MLMTestPDFCertificate;
import com.jalrivio.ruskin.ui.core.mlm.ClientMLMModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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

public class MLMTestPage extends FormPage {
	
	/**
	 * Background poller that runs until the model has no report, the report stops running or the
	 * thread is interrupted. It then makes one last update so the finished state and buttons are
	 * shown.
	 */
	protected class TestUpdate extends Thread {
		@Override
		public void run() {
			// Reading the report before the loop means a page opened with no test running leaves
			// the loop at once and makes only the final update.
			report = model.getTestReport();
			while (report!=null && report.isRunning() && !isInterrupted()) {
				update();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Final update after the loop, so the completed report text is shown and the buttons
			// are re-enabled even if the last poll saw the test still running.
			update();
		}

		/**
		 * Fetches the report on this thread but changes widgets only inside asyncExec, because SWT
		 * widgets may be touched only from the UI thread.
		 */
		private void update() {
			report = model.getTestReport();
			Display.getDefault().asyncExec(()->{
				// One control stands in for the whole page: once it is disposed the page is gone,
				// and any further widget call would throw.
				if (!systemTestButton.isDisposed()) {
					// While a test runs, every control that could start another test, change the
					// resistance or save a partial report is disabled.
					if (report!=null && report.isRunning()) {
						systemTestButton.setEnabled(false);
						bitErrorTestButton.setEnabled(false);
						resistanceCombo.setEnabled(false);
						runAllTestsButton.setEnabled(false);
						status.setText("Running " + report.getType().toString() + "....");
						reportText.setText(report.getStatus());
						storeReportButton.setEnabled(false);
					} else {
						status.setText("No test currently running");
						// Saving is allowed only when a finished report exists, because the save
						// handler reads the report's status.
						if (report!=null) {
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
					// Moves the caret to the end so the text box scrolls to the newest status
					// lines.
					reportText.setSelection(reportText.getCharCount());
				}
			});
		}
	}

	private static final Logger LOG = Logger.getLogger(MLMTestPage.class);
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
	 * One properties object is reused by both shipment buttons, and each sets its type just before
	 * passing it to the model.
	 */
	private final ConfigurationProperties properties = new ConfigurationProperties();
	/**
	 * Latest report, written by TestUpdate threads and read by the save handler on the UI thread.
	 */
	private IMLMReport report;
	
	public MLMTestPage(FormEditor editor, ClientMLMModel model) {
		super(editor, "Final test", "Final test");
		this.model = model;
	}	
	
	@Override
	public boolean canLeaveThePage() {
		return super.canLeaveThePage();
	}


	private void createConfigureForShipmentSection(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Configure for shipment");
		GridData groupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		group.setLayoutData(groupGD);
		group.setLayout(new GridLayout());
		
		configureForShipmentButton = new Button(group, SWT.PUSH);
		configureForShipmentButton.setText("Standard");
		configureForShipmentButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){				
				properties.setType(MLMConfigurationType.STANDARD);
				model.configureForShipment(properties);
				// Starts a poller so the page shows whatever report the model holds while and
				// after configuring.
				new TestUpdate().start();
			}
		});
		
		configureForShipmentWithPollingButton = new Button(group, SWT.PUSH);
		configureForShipmentWithPollingButton.setText("Polling");
		configureForShipmentWithPollingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){				
				properties.setType(MLMConfigurationType.POLLING);
				model.configureForShipment(properties);
				new TestUpdate().start();
			}
		});
		
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		final ScrolledForm form = managedForm.getForm();
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite parentComposite = new Composite(form.getBody(), SWT.NONE);
		// Two columns: the tests and shipment groups stack in the first, while the report group
		// spans two rows and fills the second.
		GridLayout gl = new GridLayout(2, false);
		parentComposite.setLayout(gl);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		parentComposite.setLayoutData(gd);
		parentComposite.setBackground(colorWhite);
		form.setContent(parentComposite);

		createTestButtons(parentComposite);
		createReportSection(parentComposite);
		createConfigureForShipmentSection(parentComposite);
		// Polls once on open, so a test already running in the model shows up and locks the
		// buttons.
		new TestUpdate().start();
	}
	
	private void createReportSection(Composite parent) {
		Group reportGroup = new Group(parent, SWT.NONE);
		reportGroup.setText("Test report");
		GridData reportGroupGD = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		reportGroup.setLayoutData(reportGroupGD);
		reportGroup.setLayout(new GridLayout());
		
		status = new Label(reportGroup, SWT.NONE);
		status.setText("No test currently running");
		GridData statusGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		status.setLayoutData(statusGD);
		
		this.reportText = new Text(reportGroup, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Read-only, because the text is replaced wholesale by each poll.
		this.reportText.setEditable(false);
		this.reportText.setBackground(colorWhite);
		this.reportText.setLayoutData(data);
		this.reportText.setText("");
		
		this.storeReportButton = new Button(reportGroup, SWT.PUSH);
		this.storeReportButton.setText("Save report");
		this.storeReportButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event){
				// Builds the certificate from the current report's status text; the poller enables
				// this button only when a report exists.
				MLMTestPDFCertificate cert = new MLMTestPDFCertificate(report.getStatus());
				// Example: serial 1234 with the first combo entry selected gives "MLM test
				// HEM1234_50 ohm".
				String suggestedFileName = String.format("MLM test HEM%s_%s", 
						model.getSerialID(), 
						resistanceCombo.getItems()[resistanceCombo.getSelectionIndex()]);
				String fileName = FileUtilities.saveAsDialog(RBRFileTypeID.PDF, 
						suggestedFileName, RBRPreferences.getDataStoreDirectory());
				// A null name ends the handler without writing anything.
				if (fileName == null) return;
				try {
					File testReport = new File(fileName);
					// try-with-resources closes the stream before the PDF is opened.
					try(FileOutputStream fos = new FileOutputStream(testReport)) {
						fos.write(cert.getBytes());
					}
					FileUtilities.openPDF(testReport);
				} catch (IOException |  PartInitException e) {
					LOG.error(e.getMessage(), e);
				}	
			}
		});
	}

	private void createTestButtons(Composite parent) {
		Group buttonGroup = new Group(parent, SWT.NONE);
		buttonGroup.setText("Tests");
		GridData buttonGroupGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		buttonGroup.setLayoutData(buttonGroupGD);
		buttonGroup.setLayout(new GridLayout());
		
		resistanceCombo = new Combo(buttonGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		resistanceCombo.add("50 ohm");
		resistanceCombo.add("100 ohm");
		// Preselecting index 0 makes getText return "50 ohm" and keeps getSelectionIndex
		// non-negative for the save handler's file name.
		resistanceCombo.select(0);
	
		systemTestButton = new Button(buttonGroup, SWT.PUSH);
		systemTestButton.setText("System test");
		systemTestButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				// Passes the combo's label text as shown, for example "100 ohm", rather than an
				// index.
				model.startTest(MLMTestType.SYSTEM, resistanceCombo.getText());
				new TestUpdate().start();
			}
		});

		bitErrorTestButton = new Button(buttonGroup, SWT.PUSH );
		bitErrorTestButton.setText("Bit error test");
		bitErrorTestButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				model.startTest(MLMTestType.BITERROR, resistanceCombo.getText());
				new TestUpdate().start();
			}
		});

		runAllTestsButton = new Button(buttonGroup, SWT.PUSH );
		runAllTestsButton.setText("Run all tests");
		runAllTestsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){			
				model.startTest(MLMTestType.ALL, resistanceCombo.getText());
				new TestUpdate().start();
			}
		});

	}
}
