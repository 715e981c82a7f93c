/*
 * Adds a "TCal" tab that lists stored calibrations for this instrument's serial number and lets
 * the user apply the selected one to the instrument and save a PDF certificate. createExtraTab
 * builds the table and buttons first, then createTabContent fills calibrationObject from the
 * DatabaseWriter and hands it to the table viewer. When Store is pressed, the listener recomputes
 * marker residuals, writes the coefficients into the channel's slot on the instrument, reads them
 * back to check, then asks for a certificate path. The feedback text gathered along the way ends
 * up in a label beside the buttons.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.cal.ICalibration;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.tcal.TcalCalibration;
import com.jalrivio.ruskin.data.logger2.tcal.TcalImmersion;
import com.jalrivio.ruskin.data.logger2.tcal.TcalMarker;
import com.jalrivio.ruskin.data.pdf.certificates.TcalPDFCertificate;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.ui.core.logger.ClientLoggerModel;
import com.jalrivio.ruskin.ui.editors.pages.InstrumentCalibrationPage;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.CalibrationDataProvider;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.Section;

public class TCalCalibrationPage extends InstrumentCalibrationPage {
	private static final Logger LOG = Logger.getLogger(TCalCalibrationPage.class);

	/** Width of the channel column. */
	private static final Integer TYPE_WIDTH = 70;

	/** Title of the channel column display in the calibrate tab. */
	private static final String TYPE_LABEL = "Channel";

	/**
	 * Filled by createTabContent and used as the viewer input; the store listener picks its
	 * calibration from this array by the table's selection index.
	 */
	private TcalCalibration[] calibrationObject = null;
	/**
	 * Message for one store action: the store listener sets it, writeCertificateToDisk may replace
	 * or extend it, and then it is shown in storeCalibrationFeedback.
	 */
	private String feedback;
	private Button certificatePrint;
	private Button storeCalibration;
	private Label storeCalibrationFeedback;
	private final DatabaseWriter db = new DatabaseWriter();
	private TableViewer calibrationsTableViewer;
	private Table calibrationDatabaseRetrievalTable;

	public TCalCalibrationPage(FormEditor editor, String id, String title, ClientLoggerModel instrument, Integer index) {
		super(editor, id, title, instrument, index);
	}

	@Override
	protected void applicationIsCalibratedUpdate() {
		// NOP
	}

	/**
	 * Handles the Store Calibration button, which is enabled only while a table row is selected.
	 */
	protected class StoreRetrievedCalibrationListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// Nothing to do here
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			try {
                // keepAwake is inherited; it is cleared for the duration of the store and set back
                // after the try block, so an RBRInstrumentException still restores it.
                keepAwake = false;
                LOG.info("Store calibration was pressed");
                TcalCalibration calibration = calibrationObject[calibrationDatabaseRetrievalTable.getSelectionIndex()];
                // Residuals are set on the markers of the same calibration object that is later
                // passed to writeCertificateToDisk.
                calculateResiduals(calibration);

                ICalibration[] tempGC = instrument.getCalibrationCoefficients();
                // Channel indices are 1-based here, so channel 1 is written to array slot 0.
                tempGC[calibration.getImmersion().getChannelIndex() - 1] = new GenericCalibration(calibration.getCoefficients());

                instrument.setCalibrationCoefficients(tempGC);

                // Coefficients are read back from the instrument so the values it now holds can be
                // compared with those just sent.
                ICalibration[] newGC = instrument.getCalibrationCoefficients();

                GenericCalibration storedGCtemp = (GenericCalibration)newGC[calibration.getImmersion().getChannelIndex() - 1];
                GenericCalibration attemptedGCtemp = (GenericCalibration)tempGC[calibration.getImmersion().getChannelIndex() - 1];
                feedback = "";
                boolean success = true;

                // Compares the first four coefficients with exact double equality; the first
                // mismatch marks the store as failed.
                for (int i = 0; i < 4; ++i) {
                    if (storedGCtemp.getCoef(i) != attemptedGCtemp.getCoef(i)) {
                        feedback = "Calibration store was not successful";
                        LOG.info("We were not able to store the new calibration");
                        success = false;
                        break;
                    }
                }
                if (success) {
                    feedback = "Calibration store was successful";
                    LOG.info("We were able to store the new calibration");
                }

                // Write the certificate to disk.
                if (writeCertificateToDisk(calibration)) {
                    certificatePrint.setEnabled(true);
                }

                // The lambda reads feedback when it runs on the UI thread, so it shows the text as
                // writeCertificateToDisk left it.
                Display.getDefault().asyncExec(() -> storeCalibrationFeedback.setText(feedback));
                viewUpdate();
            } catch (RBRInstrumentException instrumentException) {
                LOG.error(instrumentException.getMessage());
            }

			keepAwake = true;
		}
	}

    /**
     * Opens the PDF at fullFilename, the path last chosen in writeCertificateToDisk.
     */
    protected class CertificatePrintListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent event) {
            try {
                FileUtilities.openPDF(fullFilename);
            } catch (IOException | PartInitException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * For each enabled marker, turns the logger average x into v = ln(1/x − 1), evaluates T =
     * 1/(c0 + c1·v + c2·v² + c3·v³) − 273.15 and stores T minus the SPRT average as the residual.
     * For example, x = 0.5 gives v = 0, so T = 1/c0 − 273.15; with c0 = 0.0033 that is about
     * 303.03 − 273.15 = 29.88. Only averages strictly between 0 and 1 give a finite log.
     */
    private void calculateResiduals(TcalCalibration calibration) {
        double[] coefficients = calibration.getCoefficients();
        // With fewer than four coefficients the polynomial can't be evaluated, so the markers keep
        // whatever residuals they already had.
        if (coefficients.length < 4) {
            LOG.error("Expected 4 coefficients. Got: " + Arrays.toString(coefficients));
            return;
        }

        for (TcalMarker marker : calibration.getMarkers()) {
            if (marker.isEnabled()) {
                double value = Math.log((1.0 / marker.getLoggerAverage() - 1.0));
                value = (1.0 / (  coefficients[0] +      coefficients[1] *  value 
                                + coefficients[2] * value *  value 
                                + coefficients[3] * value * value * value)) -273.15;
                marker.setResidual(value - marker.getSprtAverage());
            }
        }

    }


	/**
	 * Builds the calibration table inside a section, followed by a row holding the store button,
	 * the print button and the feedback label.
	 */
	private void createCalibrationTableSection(Composite parent) {
	    Composite compositeTable = getTableControlComposite(parent);

		Section retrievedCalibrationSection = toolKit.createSection(compositeTable, Section.NO_TITLE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 100;
		retrievedCalibrationSection.setLayoutData(data);
		retrievedCalibrationSection.setLayout(new FillLayout());
		calibrationDatabaseRetrievalTable = toolKit.createTable(retrievedCalibrationSection,
				SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		// Store Calibration follows the table selection, so the store listener only runs while a
		// row is selected.
		calibrationDatabaseRetrievalTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
            if (calibrationDatabaseRetrievalTable.getSelectionCount() > 0) {
                storeCalibration.setEnabled(true);
            } else {
                storeCalibration.setEnabled(false);
            }
        });

		calibrationsTableViewer = new TableViewer(calibrationDatabaseRetrievalTable);
		retrievedCalibrationSection.setClient(calibrationsTableViewer.getControl());
		layoutAvailableDatabaseCalibrationTable(calibrationsTableViewer.getTable());
		CalibrationDataProvider calibrationDataProvider = new CalibrationDataProvider();
		calibrationsTableViewer.setContentProvider(calibrationDataProvider);
		calibrationsTableViewer.setLabelProvider(calibrationDataProvider);
        // Shows the text of the cell under the mouse as the table tooltip and clears it over empty
        // space, which helps when a column is too narrow for its value.
        calibrationsTableViewer.getTable().addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
            Point pt = new Point(event.x, event.y);
            TableItem item = calibrationsTableViewer.getTable().getItem(pt);
            if (item == null) {
                calibrationsTableViewer.getTable().setToolTipText(null);
                return;
            }
            if (calibrationsTableViewer.getCell(pt) != null) {
                calibrationsTableViewer.getTable().setToolTipText(calibrationsTableViewer.getCell(pt).getText());
            }
        });

		Composite buttonsComp = new Composite(compositeTable, SWT.NONE);
		GridData buttonsCompGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 2);
		// Three columns: store button, print button, feedback label.
		GridLayout buttonsCompGL = new GridLayout(3, false);
		buttonsCompGL.verticalSpacing = 0;
		buttonsCompGL.marginTop = 0;
		buttonsCompGL.marginBottom = 0;

		buttonsComp.setLayout(buttonsCompGL);
		buttonsComp.setLayoutData(buttonsCompGD);

		storeCalibration = new Button(buttonsComp, SWT.PUSH);
		storeCalibration.setText("Store Calibration");
		storeCalibration.addSelectionListener(new StoreRetrievedCalibrationListener());
		// Both buttons start disabled: store waits for a selection, print waits for a written
		// certificate.
		storeCalibration.setEnabled(false);

		certificatePrint = new Button(buttonsComp, SWT.PUSH);
        GridData certificatePrintGD = new GridData();
        certificatePrint.setLayoutData(certificatePrintGD);
        certificatePrint.setText("Print Certificate");
	    certificatePrint.addSelectionListener(new CertificatePrintListener());
		certificatePrint.setEnabled(false);

		storeCalibrationFeedback = new Label(buttonsComp, SWT.NONE);
		GridData feedBackData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		feedBackData.minimumWidth = 100;
		storeCalibrationFeedback.setLayoutData(feedBackData);
		storeCalibrationFeedback.setText("");
	}

	@Override
	protected void createExtraTab(TabFolder folder) {
		Composite tabComp = RBRComposite.get(folder);
		createTabContent(tabComp);
		RBRTabItem.get(folder, "TCal", tabComp);
	}

	/**
	 * The table has to exist before the calibrations are loaded, because setInput goes to the
	 * viewer that createCalibrationTableSection creates.
	 */
	protected void createTabContent(Composite parent) {
		createCalibrationTableSection(parent);

		try {
            // The serial ID is parsed as an integer; if parsing or the query fails, the broad
            // catch logs it and the table stays empty with calibrationObject still null.
            List<TcalCalibration> calibrations = db.getCalibrations(Integer.parseInt(instrument.getSerialID()), null, null, null);
            calibrationObject = calibrations.toArray(new TcalCalibration[calibrations.size()]);
			calibrationsTableViewer.setInput(calibrationObject);
            calibrationsTableViewer.refresh(true);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

	}

	/**
	 * Prepare the table for display within the page.
	 * 
	 * @param table
	 *            The table
	 */
	protected void layoutAvailableDatabaseCalibrationTable(Table table) {
		table.setFont(FontConstants.getDefaultUnicodeFont());
		// Seven columns in all: the first is created with no title or width, then Time, the
		// channel column and C0 to C3.
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column = new TableColumn(table, SWT.LEFT);
		column.setText("Time");
		column.setWidth(TIME_WIDTH);
		column = new TableColumn(table, SWT.LEFT);
		column.setText(TYPE_LABEL);
		column.setWidth(TYPE_WIDTH);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText("C0");
		column.setWidth(COEFFICIENT_WIDTH);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText("C1");
		column.setWidth(COEFFICIENT_WIDTH);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText("C2");
		column.setWidth(COEFFICIENT_WIDTH);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText("C3");
		column.setWidth(COEFFICIENT_WIDTH);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}


    @SneakyThrows
    private boolean writeCertificateToDisk(TcalCalibration calibration) {

        TcalImmersion immersion = calibration.getImmersion();
        String channelName = immersion.getChannelType();
        // Shortens the channel type for the file name: four or more characters keep the first four
        // ("temperature" becomes "temp"), shorter ones keep only the last character ("ab" becomes
        // "b").
        if (channelName.length() < 4) {
            channelName = channelName.substring(channelName.length() - 1);
        } else {
            channelName = channelName.substring(0, 4);
        }
        String suggestedFileName = immersion.getLoggerSerialNumber() + "_" + channelName + "_"
                                         + immersion.getChannelIndex() + "_"
                                         + TimeUtils.formatInstantForFilename(calibration.getTstamp()) + ".pdf";

		// fullFilename is an inherited field that the print listener also reads; a cancelled
		// dialog leaves it null.
		fullFilename = FileUtilities.getFileNameFromUser(RBRFileTypeID.PDF, suggestedFileName, System.getProperty("user.home"));
        if (fullFilename != null) {
            try {
                TcalPDFCertificate pdf = TcalPDFCertificate.getCertificate(calibration);
                pdf.renderContent();
                byte[] bytes = pdf.getBytes();
                File file = new File(fullFilename);
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes);
                }
                return true;
            } catch (IOException ioException) {
                LOG.error(ioException.getMessage());
                feedback =  "We were not able to store the certificate: " + ioException.getMessage();
                return false;
            }

        } else {
            // Appends to the store message, so the label shows both the store result and the
            // reason no certificate was saved.
            feedback = feedback + ". The certificate was not saved as the path for the certificate was not valid";
            return false;
        }
    }

}
