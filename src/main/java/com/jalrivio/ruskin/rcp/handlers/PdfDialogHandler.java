/*
 * Opens a modal dialog from an Eclipse command that lets the user pick a PDF document or
 * certificate by title, preview it in an embedded SWT Browser, and save it to a file. Picking an
 * entry in the combo runs showDocument, which switches on the entry text to a factory method that
 * builds a PdfDocument from information supplied by MockCalibrationInfo, MockData or values set
 * inline. Each result goes through show, which resizes the shell, adds operator or approver
 * signatures to portrait certificates, and loads the document's temporary file URL into the
 * browser. The dialog keeps the shown document in currentDocument, and Save writes it out. The
 * technician text and the two signature flags are read while a document is being built, so they
 * must be set before an entry is picked.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.cal.TemperatureCalibration;
import com.jalrivio.ruskin.data.configuration.json.BomConfiguration;
import com.jalrivio.ruskin.data.configuration.json.BomConfigurationSelector;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationInformation;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.instruments.FactoryDescription;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationDataLite;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.pdf.L2TcalCalibrationComparisonCertificate;
import com.jalrivio.ruskin.data.pdf.OEMProductConfiguration;
import com.jalrivio.ruskin.data.pdf.PdfDocument;
import com.jalrivio.ruskin.data.pdf.PdfUtils;
import com.jalrivio.ruskin.data.pdf.PersonalityRecordPdf;
import com.jalrivio.ruskin.data.pdf.ShippingRecord;
import com.jalrivio.ruskin.data.pdf.certificates.CCalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CCalSaildronePDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CCalXLSToPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.ChlorophyllPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CodaChlaPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CodaTuObsPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CodaTuPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.ConductivityLinearCorrectionCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CrudeOilPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.DissolvedOxygenPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.DissolvedOxygenRinkoPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.FactoryCapabilitiesCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.FdomCertificateProfile;
import com.jalrivio.ruskin.data.pdf.certificates.FluorometerPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.GeneralCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.KellerPA10PressureCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.KellerPAA10PressureCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.L1PCalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.LandscapeTemplatePdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.MLMTestPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.ORPPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.OpHPhCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.OpHPhCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OpticalFluorometerCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OptodeCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OptodePDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PARBiosphericalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PARLicorPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PCalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PHPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.Pa10PcalPdfCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.Pa10VerificationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PcalStabilityCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PortraitPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TcalPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TemperatureCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TransmissometerPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteBackscatterPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteChlorophyllCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteFdomCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteFluoresceinCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridentePhycocyaninCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridentePhycoerythrinCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteRhodamineCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteTurbidityPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TurbidityPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.mock.MockCalibrationInfo;
import com.jalrivio.ruskin.data.pdf.certificates.mock.MockData;
import com.jalrivio.ruskin.data.pdf.certificates.quadrante.ParPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.quadrante.RadiometerPdfCertificate;
import com.jalrivio.ruskin.data.tcal.TcalCalibrationComparisonData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.ui.widgets.ButtonFactory;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.GridLayoutFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.TextFactory;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Handler that opens a dialog to preview and save PDF documents and certificates
 * 
 */
public class PdfDialogHandler extends AbstractRbrHandler {
	/**
	 * Width used when the dialog opens, and by layoutPage for any document that does not report
	 * itself as landscape.
	 */
	private static final int DIALOG_WIDTH = 950;
	/**
	 * Width that layoutPage gives the shell when the shown document reports isLandscape, so a wide
	 * page has room in the browser.
	 */
	private static final int LANDSCAPE_WIDTH = 1200;
	/**
	 * Height is the same for portrait and landscape documents; layoutPage changes only the width.
	 */
	private static final int DIALOG_HEIGHT = 1000;

	/**
	 * Class for the modal window
	 */
	public static class PdfViewerDialog extends RBRTitleAreaDialog {
		/**
		 * Logs the temporary URL of each document shown, and failures to place the operator
		 * signature.
		 */
		private static final Logger LOG = Logger.getLogger(PdfViewerDialog.class);

		/**
		 * Titles listed in the combo, in this order. Each string is also a case label in
		 * showDocument, matched exactly. An entry with no matching case falls through to
		 * notImplemented, so an added or renamed title needs a case with identical text. The combo
		 * shows these one position lower than their list index, because addPdfCombo inserts a
		 * prompt at index 0.
		 */
		private static final List<String> DOCUMENTS = Arrays.asList("Conductivity - Standard",
				"Conductivity - corr_cond4", "Conductivity - Linear", 
				"Conductivity - Saildrone",
				"Chlorophyll - Seapoint/Turner", "Crude Oil - Seapoint/Turner",
				"Dissolved Oxygen - JFE Rinko III", "PAR - Biospherical", "PAR - Licor",
				"Pressure - Keller PA10", "Pressure - Keller PAA10", "Pressure - Pcal (PA10) - Verification",
				"Pressure - Pcal", "Pressure - Pcal (deep)", 
				"Pressure - Gen1",
				"Temperature - Standard", "Temperature - External lab", 
				"RBRcoda chl-a - Chlorophyll", "RBRcoda PAR - PAR", "RBRcoda rad - Irradiance",
				"RBRcoda T.ODO - Dissolved Oxygen", "RBRcoda Tu - Turbidity", "RBRcoda Tu - Turbidity OBS",
				"RBRcoda OpH - pH",
				"RBRquadrante PAR - PAR", "RBRquadrante rad - Irradiance",
				"RBRtridente - Backscatter", "RBRtridente - Chlorophyll", "RBRtridente - Chlorophyll 435nm",
				"RBRtridente - fDOM (365/450nm)",
				"RBRtridente - fDOM (310/520nm)", "RBRtridente - fDOM (310/390nm)",	"RBRtridente - fDOM (275/350nm)", 
				"RBRtridente - Fluorescein",	"RBRtridente - Phycocyanin",
				"RBRtridente - Phycoerythrin", "RBRtridente - Rhodamine", "RBRtridente - Turbidity",
				"XLSX - Conductivity", "XLSX - Dissolved Oxygen", "XLSX - Fluorometer", "XLSX - ORP",
				"XLSX - PH", "XLSX - Transmissometer", "XLSX - Turbidity", "OEM product config",
				"Shipping record - Gen1", "Shipping record - RBRcervata", "Shipping record - Current Gen",
				"Stability report - Pressure", "Stability report - Temperature", "Test report - MLM", 
				"Test report - Landscape Template");

		/**
		 * Shows either a PDF loaded from a temporary file URL or a plain text message from
		 * clearDisplay, notImplemented or show.
		 */
		private Browser browser;
		/**
		 * Read-only selector whose index 0 is the prompt. Its text is the switch key in
		 * showDocument and the default file name in okPressed.
		 */
		private Combo documentCombo;
		/**
		 * Group that holds the browser; createViewPanel lays it out to fill the space left under
		 * the selector panel.
		 */
		public Group pdfView;
		/**
		 * The Save button. The selection listener enables it after each pick. show disables it
		 * when it gets a null document, and okPressed disables it after a save attempt.
		 */
		Button okButton;
		/**
		 * Toggled by operatorSignedListener. Read only when a document is built, in addTechnicians
		 * and show, so ticking the box after a document is shown takes effect on the next
		 * selection.
		 */
		boolean isOperatorSigned;
		/**
		 * Toggled by approverSignedListener. Like the operator flag, it affects only documents
		 * built after it changes.
		 */
		boolean isApproverSigned;
		/**
		 * Editable name field, prefilled from the runtime technician. Its current text becomes the
		 * operator or approver name and the signature text for each document built.
		 */
		private Text technician;
		/**
		 * Screen position supplied by the handler and returned as-is by getInitialLocation.
		 */
		private Point initiaLocation;
		
		/**
		 * The document last built by showDocument. It may be null after the prompt is picked,
		 * after an unmatched title, or after a build failure. Save writes it, and closeDocument
		 * and the selection listener close it.
		 */
		protected PdfDocument currentDocument;

		/**
		 * Passes the fixed title, message and portrait size to the base dialog and keeps the
		 * location for getInitialLocation.
		 */
		public PdfViewerDialog(Shell parentShell, Point initiaLocation) {
			super(parentShell, "PDF Documents", "Ruskin PDF Documents and Certificates", DIALOG_WIDTH, DIALOG_HEIGHT);
			this.initiaLocation = initiaLocation;
		}
		
		/**
		 * Ignores the size the base dialog computed and always places the dialog at the point
		 * given to the constructor.
		 */
		@Override
		protected Point getInitialLocation(Point initialSize) {
			return initiaLocation;
		}

		/**
		 * On cancel, close the current document
		 */
		@Override
		protected void cancelPressed() {
			// The base cancel handling runs first, then the shown document is closed so its
			// resources are released when the dialog is dismissed.
			super.cancelPressed();
			closeDocument();
		}

		/**
		 * The dialog area fills its parent. The selector panel is added before the view panel, so
		 * it sits above it in the single-column grid. The explicit layout and update apply the
		 * sizes before the dialog is shown.
		 */
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			composite.setLayoutData(gd);
			composite.setLayout(GridLayoutFactory.getBuilder().withLeftMargin(10).withRightMargin(5).build());
			addComboPanel(composite);
			createViewPanel(composite);
			composite.layout(true);
			composite.update();
			return composite;
		}

		/**
		 * Set up the buttons
		 */
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Save is the default button, so Enter triggers okPressed; Dismiss maps to CANCEL and
			// so to cancelPressed.
			okButton = createButton(parent, OK, "Save", true);
			createButton(parent, CANCEL, "Dismiss", false);
		}

		/**
		 * Save the current document to a PDF file chosen by the user
		 * 
		 */
		@Override
		protected void okPressed() {
			// The file dialog is parented to the workbench's modal dialog shell. It starts in the
			// last chart directory preference and suggests the combo text plus ".pdf", for example
			// "Pressure - Pcal.pdf".
			FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					SWT.SAVE);
			dialog.setFilterNames(new String[] { "PDF File" });
			dialog.setFilterExtensions(new String[] { "*.pdf" });
			dialog.setFilterPath(RBRPreferences.getLastChartDirectory());
			dialog.setFileName(documentCombo.getText() + ".pdf");
			// open returns null when the user cancels. Nothing is written in that case, and
			// nothing is written when no document is shown.
			String name = dialog.open();
			if (name != null && currentDocument != null) {
				File file = new File(name);
				// try-with-resources closes the stream whether or not write fails. An IOException
				// is reported to the user and not rethrown, so the dialog stays usable.
				try (FileOutputStream fos = new FileOutputStream(file)) {
					currentDocument.write(fos);
				} catch (IOException e) {
					UserNotification.error("PDF Creation Error", "Failed to save PDF document: " + e.getMessage());
				}
			}
			// The document is closed after every Save press, whether or not a file was written.
			// super.okPressed is never called, so the dialog stays open and a new selection is
			// needed before Save is enabled again.
			closeDocument();
			okButton.setEnabled(false);
		}

		/**
		 * Helper method to close the PDF Document.
		 */
		private void closeDocument() {
			// Tolerates no document being shown. A close failure is only printed, so cancel and
			// save still complete.
			if (currentDocument != null) {
				try {
					currentDocument.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Build the panel with the document selector, technician and signature options
		 */
		private void addComboPanel(Composite composite) {
			// Both the panel and the group use eight columns. The five controls added below
			// (combo, label, text, two checkboxes) therefore fit on one row.
			Composite panel = CompositeFactory.getDefaultComposite(composite, 8);
			Group group = GroupFactory.getGroup(panel, 8, "Documents", GroupFactory.SYSTEM_DEFAULT);
			addPdfCombo(group);
			LabelFactory.getDefaultLabel(group, "Technician");
			// The field starts with the runtime technician's user name. Any edit the user makes is
			// what addTechnicians and show read later.
			this.technician = TextFactory.getBasicText(group, RuntimeOptions.getTechnician().getUserName());
			addOperatorSignedCheckBox(group);
			addApproverSignedCheckBox(group);

		}

		/**
		 * Add the combo listing the PDF documents that can be shown
		 */
		private void addPdfCombo(Composite composite) {
			// Read-only, so the text is always the prompt or one of the DOCUMENTS titles, which
			// keeps the switch in showDocument and the default file name predictable.
			documentCombo = new Combo(composite, SWT.READ_ONLY);
			documentCombo.setItems(DOCUMENTS.toArray(new String[DOCUMENTS.size()]));
			// Added after setItems so that it lands at index 0 and pushes every title down by one.
			// showDocument checks for index 0 to tell the prompt apart from a title.
			documentCombo.add("- Choose a PDF document...", 0);
			documentCombo.select(0);
			// The listener is an instance field, set during construction. It is already set when
			// createDialogArea builds the combo later, during open.
			documentCombo.addSelectionListener(updateDocumentSelectionListener);
		}

		/** Add the Operator Signed checkbox */
		private void addOperatorSignedCheckBox(Composite composite) {
			// Plain check button with a tooltip. Its state is tracked only through the listener's
			// boolean toggle, not read back from the widget.
			ButtonFactory.getCheckButton(composite, "Operator Signed", "Select to have Operator's signature",
					operatorSignedListener);
		}
		
		/** Add the Approver Signed checkbox */
		private void addApproverSignedCheckBox(Composite composite) {
			// Same as the operator checkbox, but toggles isApproverSigned through
			// approverSignedListener.
			ButtonFactory.getCheckButton(composite, "Approver Signed", "Select to have Approver's signature",
					approverSignedListener);
		}

		/**
		 * Writes the technician name into the certificate information as operator and/or approver,
		 * depending on the two flags. Only the Pa10 verification and OpH builders call it, before
		 * they create their certificates. For other documents, names come only from the signature
		 * step in show.
		 */
		private void addTechnicians(GeneralCalibrationCertificateInformation information) {
			if (isOperatorSigned) {
				information.setOperator(technician.getText());
			}
			if (isApproverSigned) {
				information.setApprover(technician.getText());
			}
		}

		/** Close the previous document and show the newly selected one */
		public SelectionAdapter updateDocumentSelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentDocument != null) {
					try {
						// A failure to close the old document is ignored, so the new document is
						// still built.
						currentDocument.close();
					} catch (IOException ex) {
					}
				}				
				currentDocument = showDocument();
				okButton.setEnabled(true);
			}
		};

		/** Respond to the Operator Signed Checkbox */
		public SelectionAdapter operatorSignedListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Flips the flag instead of reading the checkbox. This stays in step only because
				// each selection event is one change of the check state.
				isOperatorSigned = !isOperatorSigned;
			}
		};

		/** Respond to the Approver Signed Checkbox */
		public SelectionAdapter approverSignedListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Flips the approver flag in the same way, relying on one selection event for each
				// change of the check state.
				isApproverSigned = !isApproverSigned;
			}
		};

		/**
		 * Returns null after clearing the browser when the prompt row is picked. Otherwise it
		 * builds the document chosen by the combo text. The result is assigned to currentDocument
		 * here and again by the selection listener.
		 */
		protected PdfDocument showDocument() {
			if (documentCombo.getSelectionIndex() == 0) {
				clearDisplay();
				return null;
			}
			PdfDocument doc;
			try {
				// The switch compares the full combo text with each label. An entry listed in
				// DOCUMENTS without an identical label here reaches the default branch.
				switch (documentCombo.getText()) {
				case "Conductivity - Standard":
					doc = show(createCCalPDFCertificate());
					break;
				case "Conductivity - Linear":
					doc = show(createConductivityLinearCorrectionCertificate());
					break;
				case "Conductivity - corr_cond4":
					doc = show(create_Corr_Cond4_PDFCertificate());
					break;
				case "Conductivity - Saildrone":
					doc = show(createCCalSaildronePDFCertificate());
					break;
				case "Chlorophyll - Seapoint/Turner":
					doc = show(createChlorophyllPDFCertificate());
					break;
				case "Crude Oil - Seapoint/Turner":
					doc = show(createCrudeOilPdfCertificate());
					break;
				case "Dissolved Oxygen - JFE Rinko III":
					doc = show(createDissolvedOxygenRinkoPDFCertificate());
					break;
				case "Temperature - Standard":
					doc = show(createTcalPDFCertificate());
					break;
				case "PAR - Biospherical":
					doc = show(createPARBiosphericalPDFCertificate());
					break;
				case "PAR - Licor":
					doc = show(createPARLicorPDFCertificate());
					break;
				case "Pressure - Keller PA10":
					doc = show(createKellerPa10PcalPdfCertificate());
					break;
				case "Pressure - Keller PAA10":
					doc = show(createKellerPaa10PcalPdfCertificate());
					break;
				case "Pressure - Pcal (PA10) - Verification":
					doc = show(createPa10PcalVerificationCertificate());
					break;
				case "Pressure - Pcal":
					doc = show(createPCalPDFCertificate());
					break;
				case "Pressure - Pcal (deep)":
					doc = show(createPCalPDFDeepCertificate());
					break;
				case "Pressure - Gen1":
					doc = show(createL1PCalPDFCertificate());
					break;
				case "Shipping record - Gen1":
					doc = show(createFactoryCapabilitiesCertificate());
					break;
				case "Shipping record - RBRcervata":
					doc = show(createPersonalityRecordPdf());
					break;
				case "Shipping record - Current Gen":
					doc = show(createShippingRecord());
					break;
				case "Temperature - External lab":
					doc = show(createTemperatureCalibrationCertificate());
					break;
				case "Test report - Landscape Template":
					doc = show(createLandscapeTemplatePdfCertificate());
					break;

				case "XLSX - Conductivity":
					doc = show(createCCalXLSToPDFCertificate());
					break;
				case "XLSX - Dissolved Oxygen":
					doc = show(createDissolvedOxygenPDFCertificate());
					break;
				case "XLSX - ORP":
					doc = show(createORPPDFCertificate());
					break;
				case "XLSX - Fluorometer":
					doc = show(createFluorometerPDFCertificate());
					break;
				case "XLSX - Transmissometer":
					doc = show(createTransmissometerPDFCertificate());
					break;
				case "XLSX - Turbidity":
					doc = show(createTurbidityPDFCertificate());
					break;
				case "XLSX - PH":
					doc = show(createPHPDFCertificate());
					break;

				case "Stability report - Pressure":
					doc = show(createPcalStabilityCertificate());
					break;
				case "Stability report - Temperature":
					doc = show(createL2TcalCalibrationComparisonCertificate());
					break;
				case "Test report - MLM":
					doc = show(createMLMTestPDFCertificate());
					break;
				case "OEM product config":
					doc = show(createOEMProductConfiguration());
					break;

				case "RBRtridente - Backscatter":
					doc = show(createTridenteBackscatterPDFCertificate());
					break;
				case "RBRtridente - Chlorophyll":
					doc = show(createTridenteChlorophyllPDFCertificate());
					break;
				case "RBRtridente - Chlorophyll 435nm":
					doc = show(createTridenteChlorophyll435PDFCertificate());
					break;
				case "RBRtridente - fDOM (365/450nm)":
					// The four fDOM entries share one builder. Each passes a certificate profile
					// and a channel name, and the channel name picks both the calibration
					// information and the units via Channel.get. The 310/390 and 310/520 profiles
					// pass the same channel name.
					doc = show(createTridenteFdomPDFCertificate(FdomCertificateProfile.QSE_365_450, "fluo68"));
					break;
				case "RBRtridente - fDOM (310/390nm)":
					doc = show(createTridenteFdomPDFCertificate(FdomCertificateProfile.QSE_310_390, "fluo69"));
					break;					
				case "RBRtridente - fDOM (310/520nm)":
					doc = show(createTridenteFdomPDFCertificate(FdomCertificateProfile.QSE_310_520, "fluo69"));
					break;	
				case "RBRtridente - fDOM (275/350nm)":
					doc = show(createTridenteFdomPDFCertificate(FdomCertificateProfile.TRPE_275_350, "fluo70"));
					break;	
				case "RBRtridente - Fluorescein":
					doc = show(createTridenteFluoresceinPdfCertificate());
					break;
				case "RBRtridente - Phycocyanin":
					doc = show(createTridentePhycocyaninCertificate());
					break;
				case "RBRtridente - Phycoerythrin":
					doc = show(createTridentePhycoerythrinCertificate());
					break;
				case "RBRtridente - Rhodamine":
					doc = show(createTridenteRhodamineCertificate());
					break;
				case "RBRtridente - Turbidity":
					doc = show(createTridenteTurbidityPDFCertificate());
					break;

				case "RBRcoda chl-a - Chlorophyll":
					doc = show(createCodaChlaCertificate());
					break;
				case "RBRcoda OpH - pH":
					doc = show(createOpHPhCertificate());
					break;
				case "RBRcoda PAR - PAR":
					// The two PAR entries and the two irradiance entries share one builder each.
					// The model string passed here is the only input that selects which data
					// MockData returns.
					doc = show(createParCalibrationCertificate("coda"));
					break;
				case "RBRcoda rad - Irradiance":
					doc = show(createRadiometerCalibrationCertificate("coda"));
					break;
				case "RBRcoda T.ODO - Dissolved Oxygen":
					doc = show(createOptodePDFCertificate());
					break;
				case "RBRcoda Tu - Turbidity":
					doc = show(createCodaTuCertificate());
					break;
				case "RBRcoda Tu - Turbidity OBS":
					doc = show(createCodaTuObsCertificate());
					break;

				case "RBRquadrante PAR - PAR":
					doc = show(createParCalibrationCertificate("quadrante"));
					break;
				case "RBRquadrante rad - Irradiance":
					doc = show(createRadiometerCalibrationCertificate("quadrante"));
					break;

				// Reached only for titles with no case above. notImplemented writes a message to
				// the browser and returns null, so Save then has no document to write.
				default:
					doc = notImplemented();
				}
			} catch (IOException e) {
				UserNotification.error("PDF Creation Error", "Failed to create PDF document: " + e.getMessage());
				return null;
			}
			// Kept in step with the listener's assignment, so callers of showDocument outside the
			// listener also leave the field pointing at what is shown.
			currentDocument = doc;
			return currentDocument;
		}

		/**
		 * The names are set on the information before the certificate is created, so the operator
		 * and approver shown come from the checkbox state at the moment of selection.
		 */
		private PdfDocument createPa10PcalVerificationCertificate() throws IOException {
			Pa10PcalPdfCertificateInformation info = MockCalibrationInfo.getPa10PcalPdfCertificateInformation();
			addTechnicians(info);
			return Pa10VerificationCertificate.getPa10VerificationCertificate(info);
		}

		/**
		 * Builds the certificate directly from information returned by MockCalibrationInfo; the
		 * signature flags reach it only through show.
		 */
		private PdfDocument createCodaChlaCertificate() throws IOException {
			return CodaChlaPdfCertificate.getCertificate(MockCalibrationInfo.getCodaChlaCalibrationCertificateInformation());
		}

		private PdfDocument createCodaTuCertificate() throws IOException {
			return CodaTuPdfCertificate.getCertificate(MockCalibrationInfo.getCodaTuCalibrationCertificateInformation());
		}

		private PdfDocument createCodaTuObsCertificate() throws IOException {
			return CodaTuObsPdfCertificate.getCertificate(MockCalibrationInfo.getCodaTuObsCalibrationCertificateInformation());
		}

		/**
		 * Like the Pa10 verification builder, this applies addTechnicians first, so the
		 * certificate is created with the selected operator and approver names.
		 */
		private PdfDocument createOpHPhCertificate() throws IOException {
			OpHPhCalibrationCertificateInformation info = MockCalibrationInfo.getOpHPhCalibrationCertificateInformation();
			addTechnicians(info);
			return OpHPhCalibrationCertificate.getCertificate(info);
		}
		
		/**
		 * Passes the chlorophyll information from MockCalibrationInfo straight to the certificate
		 * factory, with no names added beforehand.
		 */
		private PdfDocument createChlorophyllPDFCertificate() throws IOException {
			return ChlorophyllPDFCertificate.getCertificate(MockCalibrationInfo.getChlorophyllCalibrationCertificateInformation());
		}

		/**
		 * Builds the linear correction certificate from its own information getter, with no
		 * further settings.
		 */
		private PdfDocument createConductivityLinearCorrectionCertificate() throws IOException {
			return ConductivityLinearCorrectionCertificate.getCertificate(MockCalibrationInfo
					.getConductivityLinearCorrectionCertificateInformation());
		}

		/**
		 * The information comes from MockData rather than MockCalibrationInfo; the title's XLSX
		 * group marks the certificates built from that source.
		 */
		private PdfDocument createCCalXLSToPDFCertificate() throws IOException {
			return CCalXLSToPDFCertificate.getCertificate(MockData.getConductivityCalibrationCertificateInformation());
		}

		/**
		 * Builds a conductivity certificate with a fixed serial string, file name and marketing
		 * name, and with saltwater selected by the false freshwater flag. Both time arguments take
		 * the current clock in milliseconds, so the two times are the same or differ by at most a
		 * millisecond.
		 */
		private PdfDocument createCCalSaildronePDFCertificate() throws IOException {
			boolean isFreshwater = false;

			String filename = "40736_concatenated_20190606C_fixed.rsk";
			String marketingName = "OEM C.T.ODO.chl-a kit, Saildrone";
			ConductivityCalibrationInformation info = MockCalibrationInfo.getSaildroneConductivityCalibrationCertificateInformation();
			info.setMarketingName(marketingName);
						
			return CCalSaildronePDFCertificate.getCertificate(info, "40736", 
					filename, System.currentTimeMillis(), System.currentTimeMillis(), isFreshwater);
		}

		/**
		 * Uses the cubic correction information with a fixed marketing name. In this factory the
		 * file name comes before the serial string, the reverse of the argument order in the
		 * builder above.
		 */
		private PdfDocument createCCalPDFCertificate() throws IOException {
			boolean isFreshwater = false;

			String filename = "CCalPDFCertificate.rsk";
			String marketingName = "RBRlegato\u00B3 C.T.D, dia. 124mm, A, wet bay (1250dbar), Pressure sensor B";
			ConductivityCalibrationInformation info = MockCalibrationInfo.getConductivityCubicCorrectionCertificateInformation();
			info.setMarketingName(marketingName);
			
			return CCalPDFCertificate.getCertificate(info, filename, "990099", System.currentTimeMillis(), System.currentTimeMillis(), isFreshwater);
		}
		
		/**
		 * Same factory and argument order as the standard conductivity certificate, but with the
		 * quartic correction information and its own file and marketing names. Freshwater is
		 * passed as false directly.
		 */
		private PdfDocument create_Corr_Cond4_PDFCertificate() throws IOException {
			String filename = "Corr_Cond4_PDFCertificate.rsk";
			String marketingName = "RBRconcerto\u00B3 C.T.D.ODO.TRI|deep";
			ConductivityCalibrationInformation info = MockCalibrationInfo.getConductivityQuarticCorrectionCertificateInformation();
			info.setMarketingName(marketingName);

			return CCalPDFCertificate.getCertificate(info, filename, "990099", System.currentTimeMillis(), System.currentTimeMillis(), false);
		}

		/**
		 * Static because it reads no dialog state; the certificate depends only on the information
		 * getter.
		 */
		public static PdfDocument createCrudeOilPdfCertificate() throws IOException {
			return CrudeOilPdfCertificate.getCertitficate(MockCalibrationInfo.getCrudeOilFluoCertificateInformation());
		}

		/**
		 * The model string is passed unchanged to MockData to choose the irradiance data.
		 */
		private PdfDocument createRadiometerCalibrationCertificate(String model) throws IOException {
			return RadiometerPdfCertificate.getCertificate(MockData.getRadiometerCalibrationData(model));
		}

		/**
		 * The model string is passed unchanged to MockData to choose the PAR data.
		 */
		private PdfDocument createParCalibrationCertificate(String model) throws IOException {
			return ParPdfCertificate.getCertificate(MockData.getParCalibrationData(model));
		}

		/**
		 * Builds the dissolved oxygen certificate from the shared dissolved oxygen information
		 * getter.
		 */
		private PdfDocument createDissolvedOxygenPDFCertificate() throws IOException {
			return DissolvedOxygenPDFCertificate.getCertificate(MockCalibrationInfo.getDissolvedOxygenCalibrationCertificateInformation());
		}

		/**
		 * Uses the same dissolved oxygen information getter as the XLSX dissolved oxygen entry;
		 * only the certificate class differs.
		 */
		private PdfDocument createDissolvedOxygenRinkoPDFCertificate() throws IOException {
			return DissolvedOxygenRinkoPDFCertificate.getCertificate(MockCalibrationInfo.getDissolvedOxygenCalibrationCertificateInformation());
		}

		/**
		 * The certificate is constructed empty, and create fills it from a FactoryDescription. The
		 * same instance is returned as the document.
		 */
		private PdfDocument createFactoryCapabilitiesCertificate() throws IOException {
			FactoryCapabilitiesCertificate cert = new FactoryCapabilitiesCertificate();
			FactoryDescription factoryDescription = MockData.getFactoryDescription();
			cert.create(factoryDescription);
			return cert;
		}

		/**
		 * Builds the fluorometer certificate from its MockCalibrationInfo getter.
		 */
		private PdfDocument createFluorometerPDFCertificate() throws IOException {
			return FluorometerPDFCertificate.getCertitficate(MockCalibrationInfo.getFluorometerCalibrationCertificateInformation());
		}

		/**
		 * Calls the no-argument information getter; the Pcal builders below call an overload that
		 * takes a DBType.
		 */
		private PdfDocument createL1PCalPDFCertificate() throws IOException {
			return L1PCalPDFCertificate.getCertificate(MockCalibrationInfo.getL1PCalPDFCertificateInformation());
		}
		
		/**
		 * Builds a calibration with one empty marker and wraps it in comparison data, then adds
		 * two TemperatureCalibration entries. createTCalComparisonCertificate fills the
		 * certificate and renderContent is called before it is returned, as the OEM builder also
		 * does.
		 */
		private PdfDocument createL2TcalCalibrationComparisonCertificate() throws IOException {
			L2TcalCalibrationComparisonCertificate cert = new L2TcalCalibrationComparisonCertificate();
			TcalCalibration calibration = new TcalCalibration();
			calibration.addMarker(new TcalMarker());
			TcalCalibrationComparisonData compareData = new TcalCalibrationComparisonData(calibration);
			compareData.addCalibration(new TemperatureCalibration(1.0, 2.3, .456, .333));
			compareData.addCalibration(new TemperatureCalibration(1.5, 2.8, .499, .311));
			cert.createTCalComparisonCertificate("loggerId", "995599", 3, compareData);
			cert.renderContent();
			return cert;
		}
		
		/**
		 * The constructor takes the input text, and createCertificate fills the document before it
		 * is returned.
		 */
		private PdfDocument createMLMTestPDFCertificate() throws IOException {
			MLMTestPDFCertificate cert = new MLMTestPDFCertificate("This is the MLMTest input string");
			cert.createCertificate();
			return cert;
		}
		
		/**
		 * BomConfigurationSelector turns the template JSON into a configuration. The document
		 * built from it is rendered before it is returned.
		 */
		private PdfDocument createOEMProductConfiguration() throws IOException {
			BomConfiguration cfg = BomConfigurationSelector.get(MockData.getTemplateJson());	
			PdfDocument newDocument = OEMProductConfiguration.getPdfDocument(cfg);
			newDocument.renderContent();
			return newDocument;
		}
		
		/**
		 * Takes its information from the same MockData getter as the XLSX turbidity entry.
		 */
		private PdfDocument createORPPDFCertificate() throws IOException {
			return ORPPDFCertificate.getCertificate(MockData.getTurbidityCalibrationCertificateInformation());
		}

		/**
		 * Unlike most builders, this one fills a new information object inline: a 24-element
		 * coefficient array plus serial, foil batch and calibration ID strings, all passed
		 * unchanged to the certificate.
		 */
		private PdfDocument createOptodePDFCertificate() throws IOException {
			OptodeCalibrationCertificateInformation info = new OptodeCalibrationCertificateInformation();
			
			double[] coeffs = new double[] {0,1,0,1,5706.421,-137.0056,1.932086,-0.01566351,-370.2253,6.052178,
					-0.05406403,0.0003255861,9.829486,-0.09609323,0.0003238721,0,-0.1226127,0.0005611601,0,0,0.0005861975,0,0,0};
			
			info.setCoefficients(coeffs);
			info.setSerialNumber("203845");
			info.setFoilBatch("180306-001");
			info.setCalibrationID("C-075637");

			return OptodePDFCertificate.getCertificate(info);
		}
		
		/**
		 * Builds the PAR certificate from its dedicated information getter.
		 */
		private PdfDocument createPARBiosphericalPDFCertificate() throws IOException {
			return PARBiosphericalPDFCertificate.getCertificate(MockCalibrationInfo.getPARBiosphericalCalibrationCertificateInformation());
		}

		/**
		 * Same shape as the other PAR builder, with a separate information getter and certificate
		 * class.
		 */
		private PdfDocument createPARLicorPDFCertificate() throws IOException {
			return PARLicorPDFCertificate.getCertificate(MockCalibrationInfo.getPARLicorCalibrationCertificateInformation());
		}

		/**
		 * Builds the PA10 pressure certificate from its information getter.
		 */
		private PdfDocument createKellerPa10PcalPdfCertificate() throws IOException {
			return KellerPA10PressureCertificate.getCertificate(MockCalibrationInfo.getKellerPa10PcalPdfCertificateInformation());
		}

		/**
		 * Reads the same information getter as the PA10 builder; only the certificate class
		 * differs.
		 */
		private PdfDocument createKellerPaa10PcalPdfCertificate() throws IOException {
			return KellerPAA10PressureCertificate.getCertificate(MockCalibrationInfo.getKellerPa10PcalPdfCertificateInformation());
		}

		/**
		 * The DBType argument picks which variant of the pressure information is returned; PCAL
		 * here, PCALDEEP in the deep builder.
		 */
		private PdfDocument createPCalPDFCertificate() throws IOException {
			return PCalPDFCertificate.getCertificate(MockCalibrationInfo.getL1PCalPDFCertificateInformation(DBType.PCAL));
		}

		/**
		 * Same certificate class as the standard Pcal entry, with the information requested for
		 * PCALDEEP.
		 */
		private PdfDocument createPCalPDFDeepCertificate() throws IOException {
			return PCalPDFCertificate.getCertificate(MockCalibrationInfo.getL1PCalPDFCertificateInformation(DBType.PCALDEEP));
		}

		/**
		 * Builds the pH certificate from its information getter.
		 */
		private PdfDocument createPHPDFCertificate() throws IOException {
			return PHPDFCertificate.getCertificate(MockCalibrationInfo.getPHCalibrationCertificateInformation());
		}

		/**
		 * The certificate is constructed empty and filled with the stability information and a
		 * list of calibrations before it is returned.
		 */
		private PdfDocument createPcalStabilityCertificate() throws IOException {
			PcalStabilityCertificate cert = new PcalStabilityCertificate();
			cert.createCertificate((MockCalibrationInfo.getPcalStabilityCertificateInformation()), MockCalibrationInfo.getSFCalibrations());
			return cert;
		}

		/**
		 * Only the ID text taken from the template's instrument reaches the document; the rest of
		 * the shipping record template is not used here.
		 */
		private PdfDocument createPersonalityRecordPdf() throws IOException {
			JsonFileTemplate jsonTemplate = MockData.getShippingRecordJson();
			String id = PersonalityRecordPdf.getIdTextFromTemplate(jsonTemplate.getInstrument());
			return PersonalityRecordPdf.populateDocument(id);
		}

		/**
		 * ShippingRecord produces the PDF as bytes, and a new PdfDocument is created from them so
		 * it can be shown and saved like the others.
		 */
		private PdfDocument createShippingRecord() throws IOException {
			JsonFileTemplate jsonTemplate = MockData.getShippingRecordJson();
			return new PdfDocument(ShippingRecord.from(jsonTemplate).getBytes());
		}

		/**
		 * Takes no input; the template certificate is built entirely inside its factory.
		 */
		private PdfDocument createLandscapeTemplatePdfCertificate() throws IOException {
			return LandscapeTemplatePdfCertificate.getCertificate();
		}

		/**
		 * Reads the dissolved oxygen information getter, the same source as the dissolved oxygen
		 * builders.
		 */
		private PdfDocument createTransmissometerPDFCertificate() throws IOException {
			return TransmissometerPDFCertificate.getCertificate(MockCalibrationInfo
					.getDissolvedOxygenCalibrationCertificateInformation());
		}

		/**
		 * Builds the backscatter certificate from its information getter.
		 */
		private PdfDocument createTridenteBackscatterPDFCertificate() throws IOException {
			return TridenteBackscatterPDFCertificate.getBackscatterCertificate(MockCalibrationInfo
					.getBackscatterCalibrationCertificateInformation());
		}

		/**
		 * Builds the chlorophyll certificate through getChlaCertificate; the 435 nm entry uses the
		 * same information with another factory method.
		 */
		private PdfDocument createTridenteChlorophyllPDFCertificate() throws IOException {
			return TridenteChlorophyllCalibrationCertificate.getChlaCertificate(MockCalibrationInfo
					.getTridenteChlorophyllCalibrationCertificateInformation());
		}
		
		/**
		 * Starts from the same information as the chlorophyll entry and sets a different reference
		 * equipment value on it before calling the 435 nm factory method.
		 */
		private PdfDocument createTridenteChlorophyll435PDFCertificate() throws IOException {
			OpticalFluorometerCalibrationCertificateInformation info = MockCalibrationInfo
					.getTridenteChlorophyllCalibrationCertificateInformation();
			info.setReferenceEquipment(ReferenceStandardEquipment.RBR_TRIDENTE_233999);
			return TridenteChlorophyllCalibrationCertificate.getChla435Certificate(info);
		}
		
		/**
		 * The channel name is used twice: to fetch the information and to look up the units
		 * through Channel.get. A name that Channel.get does not know would fail here.
		 */
		private PdfDocument createTridenteFdomPDFCertificate(FdomCertificateProfile profile, String channel) throws IOException {
			return TridenteFdomCalibrationCertificate.getFdomCertificate(
					MockCalibrationInfo.getTridenteFdomCalibrationCertificateInformation(channel), profile, Channel.get(channel).getUnits());
		}
		
		/**
		 * Builds the fluorescein certificate through the class's get factory.
		 */
		private PdfDocument createTridenteFluoresceinPdfCertificate()  throws IOException {
			return TridenteFluoresceinCalibrationCertificate.get(
					MockCalibrationInfo.getTridenteFluoresceinCalibrationCertificateInformation()
					);
		} 
		
		/**
		 * Builds the phycocyanin certificate through the class's get factory.
		 */
		private PdfDocument createTridentePhycocyaninCertificate() throws IOException {
				return TridentePhycocyaninCalibrationCertificate.get(
						MockCalibrationInfo.getTridentePhycocyaninCalibrationCertificateInformation()
						);
		}

		/**
		 * Builds the phycoerythrin certificate through the class's get factory.
		 */
		private PdfDocument createTridentePhycoerythrinCertificate() throws IOException {
			return TridentePhycoerythrinCalibrationCertificate.get(
					MockCalibrationInfo.getTridentePhycoerythrinCalibrationCertificateInformation()
					);
		}
		
		/**
		 * Builds the rhodamine certificate through the class's get factory.
		 */
		private PdfDocument createTridenteRhodamineCertificate() throws IOException {
			return TridenteRhodamineCalibrationCertificate.get(
					MockCalibrationInfo.getTridenteRhodamineCalibrationCertificateInformation()
					);
		}

		/**
		 * Builds the turbidity certificate from its information getter.
		 */
		private PdfDocument createTridenteTurbidityPDFCertificate() throws IOException {
			return TridenteTurbidityPDFCertificate.getCertificate(MockCalibrationInfo
					.getTridenteTurbidityCalibrationCertificateInformation());
		}

		/**
		 * Shares its MockData information getter with the ORP builder.
		 */
		private PdfDocument createTurbidityPDFCertificate() throws IOException {
			return TurbidityPDFCertificate.getCertificate(MockData.getTurbidityCalibrationCertificateInformation());
		}

		/**
		 * Six CalibrationDataLite rows and a four-element coefficient array are built inline. The
		 * first argument is a three-line identification text split with newlines, and the
		 * timestamp is the current clock. The declared subtype is still accepted by show as a
		 * PdfDocument.
		 */
		private TemperatureCalibrationCertificate createTemperatureCalibrationCertificate() throws IOException {
			List<CalibrationDataLite> coeffs = new ArrayList<>();
			coeffs.add(new CalibrationDataLite(1.0, 0.086, 0.082, 0.082));
			coeffs.add(new CalibrationDataLite(10.0, 0.082, 0.082, 0.082));
			coeffs.add(new CalibrationDataLite(20.0, 0.89, 0.89, 0.082));
			coeffs.add(new CalibrationDataLite(40.0, 0.082, 0.89, 0.89));
			coeffs.add(new CalibrationDataLite(60.0, 0.082, 0.082, 0.89));
			coeffs.add(new CalibrationDataLite(100.0, 0.082, 0.89, 0.082));
			double[] abcd = new double[] {0.0034988595,-0.00025158818,0.0000025571906,-0.000000078934260};
			return TemperatureCalibrationCertificate.getCertificate("Logger ID: RBRsolo T \n Serial No: 99099 \n Channel No: 1", "Instrument Model",
					System.currentTimeMillis(), coeffs, abcd);
		}

		/**
		 * Builds the temperature certificate from the calibration returned by MockData.
		 */
		private PdfDocument createTcalPDFCertificate() throws IOException {
			return TcalPDFCertificate.getCertificate(MockData.getTcalCalibration());
		}

		/**
		 * Show the passed PDF Document, adding the operator and approver
		 * signatures to portrait certificates when requested.
		 */
		private PdfDocument show(PdfDocument doc) {
			layoutPage(doc);
			if (doc instanceof PortraitPdfCertificate) {
				if (isOperatorSigned) {
					try {
						// The signature image bytes and the caption both come from the technician
						// text, and are placed at the fixed position 160, 50 of the current
						// document.
						doc.addSignatureToCurrentDocument(PdfUtils.getSignatureBytes(technician.getText()),
								technician.getText(), 160, 50);
					} catch (IOException e) {
						LOG.error("Failed to place operator's signature: ", e);
						UserNotification.error("PDF Signing Error",
								"Failed to add Operator Signature to PDF document: " + e.getMessage());
					}
				}
				if (isApproverSigned) {
					try {
						// Rendering first makes getByteArray return the current content, including
						// any operator signature, before the approver signature is applied to
						// those bytes.
						doc.renderContent();
						byte[] currentDocumentBytes = doc.getByteArray();
						byte[] signedDocument = PdfCertificate.addApproverSignatureToCurrentDocument(currentDocumentBytes, 
								technician.getText());
						// The unsigned document is closed before it is replaced by the signed one.
						// If any step above throws, doc still refers to the original document,
						// which is then shown without the approver signature.
						doc.close();
						doc = PdfDocument.fromBytes(signedDocument);
					} catch (IOException e) {
						UserNotification.error("PDF Signing Error",
								"Failed to add Approver Signature to PDF document: " + e.getMessage());
					}
				}
			}
			try {
				// A null document shows a message and disables Save instead of reaching
				// getTempPdfFileUrl.
				if (doc == null) {
					this.browser.setText("Document is NULL");
					okButton.setEnabled(false);
					return null;
				}
				// The browser loads the PDF from a temporary file URL supplied by the document,
				// rather than being handed the bytes.
				String tempFile = doc.getTempPdfFileUrl();
				LOG.info("Showing PDF: " + tempFile);
				this.browser.setUrl(tempFile);
				// Sized again because the approver step may have replaced doc, and the
				// replacement's orientation decides the width.
				layoutPage(doc);
			} catch (IOException e) {
				UserNotification.error("PDF Creation Error", "Failed to create PDF document: " + e.getMessage());
			}
			return doc;
		}

		/**
		 * A portrait document gives a 950 by 1000 shell and a landscape one 1200 by 1000. Nothing
		 * is resized when WidgetUtilities reports the shell not accessible.
		 */
		private void layoutPage(PdfDocument doc) {
			Shell shell = getShell();
			if (!WidgetUtilities.isAccessible(shell))
				return;
			shell.setSize(doc.isLandscape() ? LANDSCAPE_WIDTH : DIALOG_WIDTH, DIALOG_HEIGHT);
		}

		/**
		 * Each level uses fill alignment and grabs excess space, so the browser grows with the
		 * dialog, including when layoutPage widens it.
		 */
		private void createViewPanel(Composite composite) {
			Composite panel = CompositeFactory.getDefaultComposite(composite, 1);
			panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			pdfView = GroupFactory.getGroup(panel, 1, "", GroupFactory.SYSTEM_DEFAULT);
			pdfView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			browser = new Browser(pdfView, SWT.NONE);
			browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}

		/**
		 * Reached only from the default branch of showDocument; the combo text is named in the
		 * message so the missing case can be found.
		 */
		private PdfDocument notImplemented() {
			this.browser.setText("This document has not yet been implemented in this browser: " + documentCombo.getText());
			return null;
		}

		/**
		 * Shown when the prompt row is picked, replacing any PDF in the browser.
		 */
		public void clearDisplay() {
			this.browser.setText("Select a doucment to render it here.");
		}
	}

	/**
	 * Creates the dialog on the handler's shell at the location the base handler computes for the
	 * portrait size, opens it, and returns null as the command result.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		PdfViewerDialog dlg = new PdfViewerDialog(getShell(), getInitialLocation(DIALOG_WIDTH, DIALOG_HEIGHT));
		dlg.open();
		return null;
	}
}
