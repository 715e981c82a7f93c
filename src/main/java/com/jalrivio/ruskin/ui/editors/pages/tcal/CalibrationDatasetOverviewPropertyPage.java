/*
 * Form-editor page that shows a read-only summary of a calibration dataset and offers an export
 * button. The summary covers instrument, firmware, sample count, start and end times, and sampling
 * period or rate. createFormContent builds the widgets and then calls viewupdate to fill them from
 * the dataset. viewupdate can be called again later to refresh. The export button takes measured
 * channel 1 of the dataset and writes it through HartFileDataWriter, logging the line count or
 * reporting a failure to the user.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.tcal.HartFileDataWriter;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class CalibrationDatasetOverviewPropertyPage extends FormPage {

    /**
     * On each click, fetches measured channel 1 from the page's dataset into the shared channel
     * field. It then passes that channel to HartFileDataWriter, which returns the number of lines
     * written.
     */
    class ExportHartListener extends SelectionAdapter {

        private final Logger LOG = Logger.getLogger(ExportHartListener.class);

        public void widgetSelected(SelectionEvent e) {

            Integer numberOfLinesWriten = 0;

            channel = dataset.getMeasuredChannel(1);
            try {
                numberOfLinesWriten = HartFileDataWriter.writeData(channel);
                LOG.info("Wrote out " + numberOfLinesWriten + " to the exported Hart file");
            } catch (IOException ex) {
                // A failed write is logged and shown to the user.
                LOG.error(ex.getMessage());
                // Only IOException is caught here. Any other exception from the write propagates
                // out of the selection handler.
                UserNotification.error(Messages.FileExportAction_FAILED, ex);
            }

        }
    }

    /**
     * These label strings are read from Messages once, when the class loads. viewupdate swaps the
     * period label for SAMPLING_RATE when the period is under a second.
     */
    private static String SAMPLING_RATE = Messages.DatasetOverviewPropertyPage_SAMPLING_RATE;
    private static String END_TIME = Messages.DatasetOverviewPropertyPage_END_TIME;
    private static String FIRMWARE_VERSION = Messages.DatasetOverviewPropertyPage_FIRMWARE_VERSION;
    private static String INSTRUMENT = Messages.DatasetOverviewPropertyPage_INSTRUMENT;
    private static String NUM_OF_SAMPLES = Messages.DatasetOverviewPropertyPage_NUM_OF_SAMPLES;
    private static String SAMPLING_PERIOD = Messages.DatasetOverviewPropertyPage_SAMPLING_PERIOD;
    private static String START_TIME = Messages.DatasetOverviewPropertyPage_START_TIME;

    private Text instrumentText;
    private Text firmwareVersionText;
    private Text sampleNumberText;
    private Text startTimeText;
    private Text endTimeText;
    private Text samplePeriodText;
    private RuskinDataset dataset;
    private Button saveHartFile;
    private IRuskinChannel channel;
    /**
     * One listener instance serves the export button for the page's lifetime.
     */
    ExportHartListener exportHartListener = new ExportHartListener();
    private Label samplingPeriodLabel;
    private Composite parentComposite;

    /**
     * The model is cast at construction, so it must be a RuskinDataset or a ClassCastException is
     * thrown here.
     */
    public CalibrationDatasetOverviewPropertyPage(FormEditor editor, String id, String title, IDataset model) {
        super(editor, id, title);
        dataset = (RuskinDataset) model;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        parentComposite = new Composite(form.getBody(), SWT.NONE);
        parentComposite.setLayout(new GridLayout());
        parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The inner composite becomes the scrolled form's content, so it is what scrolls.
        form.setContent(parentComposite);

        createGeneralSection(parentComposite);

        // viewupdate must follow createGeneralSection, because it writes into the text fields
        // created there.
        viewupdate();
    }

    /**
     * The four-column grid puts two label and text pairs on each row: instrument with start time,
     * firmware with end time, and sample count with period. The export button wraps to the first
     * cell of a fourth row.
     */
    private void createGeneralSection(Composite parent) {
        Composite datasetComposite = new Composite(parent, SWT.BORDER);
        datasetComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        datasetComposite.setLayout(new GridLayout(4, false));

        // Instrument label
        Label instrumentLabel = new Label(datasetComposite, SWT.NONE);
        instrumentLabel.setText(INSTRUMENT);
        instrumentText = new Text(datasetComposite, SWT.BORDER | SWT.READ_ONLY);
        // The cast on the next line works only because a GridData was just set. The width hint,
        // not the grab flag, decides how wide the field appears.
        instrumentText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData) instrumentText.getLayoutData()).widthHint = 150;

        // Start time when session was performed
        Label startTimeLabel = new Label(datasetComposite, SWT.NONE);
        startTimeLabel.setText(START_TIME);
        startTimeText = new Text(datasetComposite, SWT.BORDER | SWT.READ_ONLY);
        startTimeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData) startTimeText.getLayoutData()).widthHint = 160;

        // Firmware version
        Label firmwareVersionLabel = new Label(datasetComposite, SWT.NONE);
        firmwareVersionLabel.setText(FIRMWARE_VERSION);
        firmwareVersionText = new Text(datasetComposite, SWT.BORDER | SWT.READ_ONLY);
        firmwareVersionText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData) firmwareVersionText.getLayoutData()).widthHint = 40;

        // End time when session was completed
        Label endTimeLabel = new Label(datasetComposite, SWT.NONE);
        endTimeLabel.setText(END_TIME);
        endTimeText = new Text(datasetComposite, SWT.BORDER | SWT.READ_ONLY);
        endTimeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData) endTimeText.getLayoutData()).widthHint = 160;

        // Number of samples
        Label sampleNumberLabel = new Label(datasetComposite, SWT.NONE);
        sampleNumberLabel.setText(NUM_OF_SAMPLES);
        sampleNumberText = new Text(datasetComposite, SWT.BORDER | SWT.READ_ONLY);
        sampleNumberText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData) sampleNumberText.getLayoutData()).widthHint = 40;

        // Sampling period (shown as a sampling rate
        // if the period is shorter than a second)
        samplingPeriodLabel = new Label(datasetComposite, SWT.NONE);
        samplingPeriodLabel.setText(SAMPLING_PERIOD);
        samplePeriodText = new Text(datasetComposite, SWT.BORDER | SWT.READ_ONLY);
        samplePeriodText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, true, false));
        ((GridData) samplePeriodText.getLayoutData()).widthHint = 80;

        // The button text is a fixed literal rather than a Messages entry like the labels.
        saveHartFile = new Button(datasetComposite, SWT.PUSH);
        saveHartFile.setText("Export Hart File");
        saveHartFile.addSelectionListener(exportHartListener);
    }

    /**
     * Releases the reference to the dataset.
     */
    @Override
    public void dispose() {
        // The form is torn down first, then the dataset reference is dropped. viewupdate reads the
        // dataset, so it is not to be called after this.
        super.dispose();
        dataset = null;
    }

    /**
     * Requires createFormContent to have run, because parentComposite and the text fields are
     * created there.
     */
    public final void viewupdate() {
        if (parentComposite.isDisposed()) {
            return;
        }

        // Instrument is taken from the logger model and serial
        if (dataset.getLoggerModel() != null && dataset.getLoggerSerial() != null) {
            instrumentText.setText(dataset.getLoggerModel() + " " + dataset.getLoggerSerial());
        }

        if (dataset.getLoggerFirmware() != null) {
            firmwareVersionText.setText(dataset.getLoggerFirmware().toString());
        }

        sampleNumberText.setText(Integer.toString(dataset.getNSamples()));
        startTimeText.setText(TimeUtils.formatInstantForCalibrationCoefficientsUI(dataset.getLoggingStart()));
        endTimeText.setText(TimeUtils.formatInstantForCalibrationCoefficientsUI(dataset.getLoggingEnd()));

        // The period is treated as milliseconds, since 1000 divided by it gives hertz. For
        // example, 250 gives 4.0, which formats as " 4 Hz" because the width of 2 pads with a
        // space. 300 gives 3.33, shown as " 3 Hz". A period of 1000 or more takes the duration
        // branch instead.
        long sp = dataset.getSamplePeriod();
        if (sp < 1000) {
            Float rate = (1000.0f / sp);
            samplingPeriodLabel.setText(SAMPLING_RATE);
            samplePeriodText.setText(String.format(Locale.ENGLISH, "%2.0f Hz", rate));
        } else {
            samplePeriodText.setText(TimeUtils.formatDuration(dataset.getSamplePeriod()));
        }
        // Relayout before redraw lets the fields resize to their new text lengths before they are
        // painted.
        parentComposite.layout(true);
        parentComposite.redraw();
    }
}
