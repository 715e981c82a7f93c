/*
 * Form-editor page where the user picks a start and an end date and time, then exports bath
 * readings from that span. On click, the listener combines each date picker with its time picker
 * into an instant. It retrieves bath data for the model's bath ID over that range and writes
 * measured channel 0 through HartFileDataWriter. The outcome is reported in a wrapping status
 * label. All panels and widgets are painted white.
 */
package com.jalrivio.ruskin.ui.editors.pages.tcal;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.tcal.DatabaseWriter;
import com.jalrivio.ruskin.data.tcal.HartFileDataWriter;
import com.jalrivio.ruskin.ui.calibration.ClientTCalModel;
import com.jalrivio.ruskin.ui.widgets.Time;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class HartSavePage extends FormPage {
    /**
     * These labels are fixed English literals, not Messages entries.
     */
    private static final String STARTTIME_LABEL = "Start time: ";
    private static final String ENDTIME_LABEL = "End time: ";
    private static final String EXPORT_DATE = "Export Data";
    private static final String BATH_READINGS_RETRIEVED = "Bath readings retrieved from database: ";
    /**
     * The leading newline puts the written-line count on a second line of the wrapping status
     * label.
     */
    private static final String LINES_WRITTEN = "\nLines written to file: ";

    /**
     * Runs the whole retrieve-and-write sequence on each press of the export button.
     */
    class RetrieveListener extends SelectionAdapter {

        private final Logger LOG = Logger.getLogger(RetrieveListener.class);

        public void widgetSelected(SelectionEvent e) {
            // Each date picker is combined with its paired time picker, so both halves of the
            // start and of the end take part.
            long start = Time.getSwtDateTime(startDate, startTime);
            long end = Time.getSwtDateTime(endDate, endTime);
            DatabaseWriter db = new DatabaseWriter();
            // A new DatabaseWriter is created on every click. The bath ID is read from the model
            // at click time, so later changes to the model are picked up.
            IDataset dataset = db.retrieveBathData(start, end, clientTCalModel.getBathID());
            bathChannel = dataset.getMeasuredChannel(0);

            // The status text is built before the write, so the retrieval count is shown even when
            // the write fails. On IOException only that first line appears, and the error is just
            // logged.
            String statustext = BATH_READINGS_RETRIEVED + bathChannel.getItemCount();
            try {
                numberOfLinesWriten = HartFileDataWriter.writeData(bathChannel);
                statustext += LINES_WRITTEN + numberOfLinesWriten;
            } catch (IOException ex) {
                LOG.error(ex.getMessage());
            }

            // Replaces the whole status text on each click rather than appending to it.
            status.setText(statustext);
        }
    }

    /**
     * A system colour from the default display, shared by every widget on this page. System
     * colours are owned by the display.
     */
    private final Color colorWhite = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

    ClientTCalModel clientTCalModel;
    private Section mainSection;
    private DateTime startDate;
    private DateTime startTime;
    private DateTime endDate;
    private DateTime endTime;
    private Button retrieveData;
    private IRuskinChannel bathChannel;

    private final RetrieveListener retrieveListener = new RetrieveListener();
    private Integer numberOfLinesWriten;
    private Label status;

    /**
     * The model is only stored here; the widgets are built later in createFormContent.
     */
    public HartSavePage(FormEditor editor, String id, String title, ClientTCalModel tcalModel) {
        super(editor, id, title);
        clientTCalModel = tcalModel;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        ScrolledForm form = managedForm.getForm();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Main section for the Tcal layout
        mainSection = managedForm.getToolkit().createSection(form.getBody(), Section.NO_TITLE);
        mainSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The untitled section is set as the scrolled form's content, so it is what scrolls.
        form.setContent(mainSection);

        // Main composite for the Tcal layout
        Composite compositeMain = new Composite(mainSection, SWT.NONE);
        // setClient is what makes the section show and lay out this composite.
        mainSection.setClient(compositeMain);
        // A two-column grid, though createSetupPanel adds only one child, so the second column
        // stays empty.
        GridLayout simLayout = new GridLayout();
        simLayout.numColumns = 2;
        simLayout.makeColumnsEqualWidth = false;
        compositeMain.setLayout(simLayout);
        compositeMain.setBackground(colorWhite);

        createSetupPanel(compositeMain);
    }

    /**
     * The three-column grid gives one row per label, date picker and time picker for start and
     * end. The button takes the first cell of the third row. The status label spans all three
     * columns, so it cannot fit beside the button and wraps to a fourth row.
     */
    private void createSetupPanel(Composite compositeMain) {

        Composite compositeLeft = new Composite(compositeMain, SWT.NONE);
        GridData leftGridData = new GridData(SWT.LEFT, SWT.TOP, true, true);
        compositeLeft.setLayoutData(leftGridData);

        GridLayout leftLayout = new GridLayout();
        leftLayout.numColumns = 3;
        leftLayout.makeColumnsEqualWidth = false;
        leftLayout.verticalSpacing = 0;
        compositeLeft.setLayout(leftLayout);
        compositeLeft.setBackground(colorWhite);

        Label startTimeLabel = new Label(compositeLeft, SWT.NONE);
        startTimeLabel.setText(STARTTIME_LABEL);
        startTimeLabel.setBackground(colorWhite);

        startDate = new DateTime(compositeLeft, SWT.DATE | SWT.BORDER);
        startDate.setLayoutData(new GridData());

        startTime = new DateTime(compositeLeft, SWT.TIME | SWT.BORDER);
        startTime.setLayoutData(new GridData());

        Label endTimeLabel = new Label(compositeLeft, SWT.NONE);
        endTimeLabel.setText(ENDTIME_LABEL);
        endTimeLabel.setBackground(colorWhite);

        endDate = new DateTime(compositeLeft, SWT.DATE | SWT.BORDER);
        endDate.setLayoutData(new GridData());

        endTime = new DateTime(compositeLeft, SWT.TIME | SWT.BORDER);
        endTime.setLayoutData(new GridData());

        retrieveData = new Button(compositeLeft, SWT.PUSH);
        retrieveData.setText(EXPORT_DATE);
        retrieveData.addSelectionListener(retrieveListener);
        retrieveData.setBackground(colorWhite);
        retrieveData.setEnabled(true);

        status = new Label(compositeLeft, SWT.WRAP);
        GridData statusGridData = new GridData(SWT.LEFT, SWT.CENTER, true, true, 3, 1);
        // Fixed hints give the wrapping label room for its two-line message instead of sizing to
        // its empty initial text.
        statusGridData.widthHint = 400;
        statusGridData.heightHint = 200;
        status.setLayoutData(statusGridData);
        status.setBackground(colorWhite);
    }
}
