/*
 * Builds an Eclipse form page that shows one dataset's file path, instrument and timing details,
 * an editable comment, and a channel calibration table. createFormContent calls createMainSection,
 * which builds the sections from top to bottom and then calls viewUpdate to fill every widget from
 * the dataset, so viewUpdate relies on all widget fields already existing. Editing the comment
 * enables a save button. Saving stores the text on the dataset and rewrites the data file through
 * modifyComment, which copies the file line by line into a temp file and replaces or inserts a
 * COMMENT line. The dataset passed to the constructor is the state every method reads, until
 * dispose drops it.
 */
package com.jalrivio.ruskin.ui.editors.pages;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.Version;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.CalibrationCoefficientProvider;
import com.jalrivio.ruskin.ui.editors.views.properties.dataset.ChannelNameProvider;
import com.jalrivio.ruskin.ui.widgets.CompositeFactory;
import com.jalrivio.ruskin.ui.widgets.GroupFactory;
import com.jalrivio.ruskin.ui.widgets.LabelFactory;
import com.jalrivio.ruskin.ui.widgets.RBRWidgetControl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class DatasetOverviewPropertyPage extends FormPage {

    private static final Logger LOG = Logger.getLogger(DatasetOverviewPropertyPage.class);
    
    /**
     * Localized captions taken from Messages; SAMPLING_RATE is swapped in for SAMPLING_PERIOD by
     * viewUpdate when the sample period is under one second.
     */
    protected static final String SAMPLING_RATE = Messages.DatasetOverviewPropertyPage_SAMPLING_RATE;
    protected static final String END_TIME = Messages.DatasetOverviewPropertyPage_END_TIME;
    protected static final String FIRMWARE_VERSION = Messages.DatasetOverviewPropertyPage_FIRMWARE_VERSION;
    private static final String INSTRUMENT = Messages.DatasetOverviewPropertyPage_INSTRUMENT;
    protected static final String NUM_OF_SAMPLES = Messages.DatasetOverviewPropertyPage_NUM_OF_SAMPLES;
    private static final String SAMPLING_PERIOD = Messages.DatasetOverviewPropertyPage_SAMPLING_PERIOD;
    protected static final String START_TIME = Messages.DatasetOverviewPropertyPage_START_TIME;
    private static final String COMMENT = Messages.DatasetOverviewPropertyPage_COMMENT;
    protected static final String FILELOCATION = Messages.DatasetOverviewPropertyPage_FILELOCATION;
    protected static final String SAVE_COMMENT_BUTTON_TEXT = Messages.DatasetOverviewPropertyPageSAVE_COMMENT_BUTTON_TEXT;
    private static final String SAVE_COMMENT_USER_NOTIFICATION = Messages.DatasetOverviewPropertyPageSAVE_COMMENT_USER_NOTIFICATION;
    private static final String BURST_LENGTH = Messages.DatasetOverviewPropertyPage_WAVE_BURST_LENGTH;
    private static final String NUM_OF_BURSTS = Messages.DatasetOverviewPropertyPage_NUM_OF_BURSTS;
    private static final String BURST_RATE = Messages.DatasetOverviewPropertyPage_WAVE_BURST_RATE;
    private static final String BURST_SAMPLING_PERIOD = Messages.DatasetOverviewPropertyPage_WAVE_BURST_SAMPLING_PERIOD;
    private static final String AVERAGING_PERIOD = Messages.DatasetOverviewPropertyPage_AVERAGING_PERIOD;
    private static final String WARNING_MESSAGE = Messages.DatasetOverviewPropertyPage_WARNING_MESSAGE;
    private static final String FILE_GROUP = Messages.DatasetOverviewPropertyPage_FILE_GROUP;
    private static final String INSTRUMENT_GROUP = Messages.DatasetOverviewPropertyPage_INSTRUMENT_GROUP;
    private static final String COMMENT_GROUP = Messages.DatasetOverviewPropertyPage_COMMENT_GROUP;
    private static final String CHANNEL_GROUP = Messages.CHANNELS;
    
    /**
     * Column widths in pixels for the channel table built by layoutDatasetChannelCalibrationTable;
     * the Parameter column may be widened past CHANNEL_WIDTH to fit the longest channel name.
     */
    protected static final Integer STD_WIDTH = 70;
    protected static final String SENSOR_LABEL = "Sensor";
    protected static final String RANGE_LABEL = "Range";
    
    protected static final String CHANNEL_LABEL = "Parameter";
    protected static final Integer CHANNEL_WIDTH = 63;
    
    protected static final String NUMBER_LABEL = "#";
    protected static final Integer NUMBER_WIDTH = 30;
    
    protected static final Integer COEFFICIENT_WIDTH = 122;
    protected static final String COEFFICIENT1_LABEL = "C1";
    protected static final String COEFFICIENT2_LABEL = "C2";
    protected static final String COEFFICIENT3_LABEL = "C3";
    protected static final String COEFFICIENT4_LABEL = "C4";
    protected static final String COEFFICIENT5_LABEL = "C5";
    protected static final String COEFFICIENT6_LABEL = "C6";
    protected static final String COEFFICIENT7_LABEL = "C7";
    protected static final String COEFFICIENT8_LABEL = "C8";
    
    /**
     * Resolved from the default display when the class loads, and used as the background of the
     * page's content composite.
     */
    private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
    
    protected Text instrumentText;
    protected Text firmwareVersionText;
    protected Text sampleNumberText;
    protected Text startTimeText;
    protected Text endTimeText;
    protected Text samplePeriodText;
    protected Text fileLocationText;
    protected Text commentText;
    /**
     * The four burst fields stay null unless the dataset had wave data when the page was built,
     * which is why viewUpdate null-checks each one.
     */
    protected Text burstLengthText;
    protected Text numberOfBurstsText;
    protected Text burstSamplingPeriodText;
    protected Text burstRateText;
    protected Text averagingText;
    protected Label commentSaveNotificationLabel;
    protected Button commentSaveButton;
    protected TableViewer channelTableViewer;
    protected IDataset dataset;
    /**
     * Boxed so that null can mean "not yet computed"; containsExtendedCalibration fills it on
     * first use.
     */
    protected Boolean containsExtendedCalibration;
    protected Label samplingPeriodLabel;
    /**
     * Root content composite of the scrolled form; viewUpdate checks it for disposal before
     * touching any widget.
     */
    protected Composite parentComposite;
    
    public DatasetOverviewPropertyPage(FormEditor editor, String id, String title, IDataset dataset) {
        super(editor, id, title);
        this.dataset = dataset;
    }
    
    /**
     * Scans the engineering channels once and caches the answer, returning true as soon as a
     * channel's type key equals the RINKO_DISOLVED_O2 key. A dataset with zero engineering
     * channels caches false. Later calls reuse the cached value without rescanning, so the column
     * count chosen by layoutDatasetChannelCalibrationTable stays fixed.
     */
    protected boolean containsExtendedCalibration() {
        if (this.containsExtendedCalibration == null) {
            final int count = dataset.getEngineeringChannelCount();
            for (int i = 0; i < count; i++) {
                if (this.dataset.getEngineeringChannel(i).getTypeKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
                    this.containsExtendedCalibration = true;
                    return this.containsExtendedCalibration;
                }
            }
            this.containsExtendedCalibration = false;
        }
        return this.containsExtendedCalibration;
    }
    
    /**
     * Builds the calibration table inside its own group, with a TableViewer whose content comes
     * from ChannelNameProvider and whose cell text comes from CalibrationCoefficientProvider.
     */
    protected void createChannelTableSection(Composite parent) {
        Group group = GroupFactory.getGroup(parent, 1, CHANNEL_GROUP);
        GridData commentData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        group.setLayoutData(commentData);
        GridLayout commentLayout = new GridLayout();
        commentLayout.makeColumnsEqualWidth = false;
        group.setLayout(commentLayout);

        Table channelTable = new Table(group, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        channelTableViewer = new TableViewer(channelTable);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        channelTableViewer.getTable().setLayoutData(gd);
        // Columns must exist before the providers are attached, because ChannelNameProvider is
        // handed column 2 directly.
        layoutDatasetChannelCalibrationTable(channelTableViewer.getTable());

        // Column 2 is the Parameter column: index 0 is the unlabelled column and index 1 is the
        // row-number column.
        ChannelNameProvider channelNameProvider = new ChannelNameProvider(channelTableViewer.getTable().getColumn(2));
        channelTableViewer.setContentProvider(channelNameProvider);
        channelTableViewer.setLabelProvider(new CalibrationCoefficientProvider());
        // Widens the Parameter column only when the longest channel name is wider than its current
        // 63-pixel width; the column is never narrowed.
        if (channelNameProvider.getWiddestChannelNameLength() > channelTableViewer.getTable().getColumn(2).getWidth())
            channelTableViewer.getTable().getColumn(2).setWidth(channelNameProvider.getWiddestChannelNameLength());

        // Shows the full text of the cell under the pointer as a tooltip, so values cut off by
        // narrow columns can still be read. Over empty space below the rows the tooltip is
        // cleared; over a row but outside any cell it is left unchanged.
        channelTableViewer.getTable().addListener(SWT.MouseMove, (SafeSwtEventListener) event -> {
            Point pt = new Point(event.x, event.y);
            TableItem item = channelTableViewer.getTable().getItem(pt);
            if (item == null) {
                channelTableViewer.getTable().setToolTipText(null);
            } else {
                if (channelTableViewer.getCell(pt) != null) {
                    channelTableViewer.getTable().setToolTipText(channelTableViewer.getCell(pt).getText());
                }
            }
        });

    }
    
    /**
     * Adds the save button and a status label beside it. The button starts disabled and is enabled
     * only by the comment field's modify listener.
     */
    protected void createCommentSaveSection(Composite parent) {
        Composite commentSaveCompostie = CompositeFactory.getComposite(parent, 2, 2);
        commentSaveButton = new Button(commentSaveCompostie, SWT.PUSH);
        commentSaveButton.setText(SAVE_COMMENT_BUTTON_TEXT);
        commentSaveButton.setEnabled(false);
        commentSaveNotificationLabel = LabelFactory.getLabel(commentSaveCompostie, "");

        commentSaveButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Moves focus off the comment field before the save runs.
                fileLocationText.setFocus();
                commentSaveButton.setEnabled(false);
                commentSaveNotificationLabel.setText(SAVE_COMMENT_USER_NOTIFICATION);
                // The in-memory comment is updated before the file write, so the comment field's
                // modify listener now sees matching text and keeps the button disabled until the
                // user types again.
                dataset.setComment(commentText.getText());

                try {
                    // The "saving" notice is cleared only on success; after a failure it
                    // stays visible and the button stays disabled until the text is edited again.
                    if (modifyComment(dataset.getFileFullPath(), dataset.getComment()))
                        commentSaveNotificationLabel.setText("");
                    else
                        LOG.error("ERROR WHILE SAVING COMMENT IN REAL TIME -> comment was not written");
                } catch (IOException e1) {
                    // An IOException from reading, writing or opening the file is only logged; the
                    // dataset keeps the new comment even though the file may still hold the old
                    // one.
                    LOG.error("ERROR WHILE SAVING COMMENT IN REAL TIME -> " + e1.getMessage());
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {

            }
        });
    }

    /**
     * Builds the comment group: a label, a single-line text field, and the save controls below
     * them.
     */
    protected void createCommentSection(Composite parent) {
        Group group = GroupFactory.getGroup(parent, 2, COMMENT_GROUP);
        LabelFactory.getLabel(group, COMMENT);
        commentText = new Text(group, SWT.BORDER);
        commentText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Enables saving only while the field differs from the dataset's stored comment, so typing
        // and then restoring the original text disables the button again. The listener uses
        // commentSaveButton, which createCommentSaveSection creates on the next line; the first
        // text change happens later, in viewUpdate.
        commentText.addModifyListener(modifyEvent -> {
            if (commentText.getText().equals(dataset.getComment()))
                commentSaveButton.setEnabled(false);
            else
                commentSaveButton.setEnabled(true);
        });

        createCommentSaveSection(group);
    }

    /**
     * Read-only field holding the dataset's full path, filled by viewUpdate.
     */
    protected void createFileLocationSection(Composite parent) {
        Group group = GroupFactory.getGroup(parent, 1, FILE_GROUP);
        fileLocationText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        fileLocationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /**
     * The superclass sets up the managed form before the page's own widgets are added to its body.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);
        createMainSection(managedForm);
    }
    
    /**
     * Lays out label and text pairs in a four-column grid, so each row holds two fields:
     * instrument and start time, firmware and end time, sample count and sampling period.
     */
    protected void createGeneralSection(Composite parent) {
        Group group = GroupFactory.getGroup(parent, 4, INSTRUMENT_GROUP);
        LabelFactory.getLabel(group, INSTRUMENT);
        instrumentText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        instrumentText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) instrumentText.getLayoutData()).widthHint = 150;

        LabelFactory.getLabel(group, START_TIME);
        startTimeText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        startTimeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) startTimeText.getLayoutData()).widthHint = 160;
        
        LabelFactory.getLabel(group, FIRMWARE_VERSION);
        firmwareVersionText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        firmwareVersionText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) firmwareVersionText.getLayoutData()).widthHint = 80;

        LabelFactory.getLabel(group, END_TIME);
        endTimeText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        endTimeText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) endTimeText.getLayoutData()).widthHint = 160;
        
        LabelFactory.getLabel(group, NUM_OF_SAMPLES);
        sampleNumberText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        sampleNumberText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) sampleNumberText.getLayoutData()).widthHint = 80;

        // Kept in a field because viewUpdate may change this caption to the sampling-rate wording.
        samplingPeriodLabel = LabelFactory.getLabel(group, SAMPLING_PERIOD);
        samplePeriodText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        samplePeriodText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) samplePeriodText.getLayoutData()).widthHint = 80;

        // Two empty cells fill the left pair of the fourth row, which pushes the averaging field
        // into the right pair.
        LabelFactory.getLabel(group, ""); // LAYOUT CELL
        LabelFactory.getLabel(group, ""); // LAYOUT CELL

        LabelFactory.getLabel(group, AVERAGING_PERIOD);
        averagingText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        averagingText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
        ((GridData) averagingText.getLayoutData()).widthHint = 80;
        
        // Wave fields continue in the same four-column grid, two pairs per row.
        createWaveDataSection(group);
    }
    
    /**
     * Gives the form body 2-pixel margins and builds the sections in the order they appear, top to
     * bottom. The recursive colour update runs after every widget exists so it reaches all of
     * them, and viewUpdate runs last because it writes into every field created above.
     */
    protected void createMainSection(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        
        GridLayout formGL = new GridLayout();
        formGL.marginHeight = 2;
        formGL.marginWidth = 2;
        form.getBody().setLayout(formGL);
        form.getBody().setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        
        parentComposite = new Composite(form.getBody(), SWT.NONE);
        parentComposite.setLayout(new GridLayout());
        parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        parentComposite.setBackground(WHITE);
        form.setContent(parentComposite);
        createFileLocationSection(parentComposite);
        createGeneralSection(parentComposite);
        createCommentSection(parentComposite);
        createChannelTableSection(parentComposite);
        RBRWidgetControl.updateSystemColourRecursively(parentComposite);
        viewUpdate();
    }
    
    /**
     * Adds the burst count, burst sampling period, burst length and burst rate fields, two pairs
     * per row, only when the dataset reports wave data; otherwise nothing is added and the four
     * fields stay null.
     */
    protected void createWaveDataSection(Composite parent) {
        if (dataset.hasWaveData()) {
            LabelFactory.getLabel(parent, NUM_OF_BURSTS);
            numberOfBurstsText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
            numberOfBurstsText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
            ((GridData) numberOfBurstsText.getLayoutData()).widthHint = 40;
            
            LabelFactory.getLabel(parent, BURST_SAMPLING_PERIOD);
            burstSamplingPeriodText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
            burstSamplingPeriodText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
            ((GridData) burstSamplingPeriodText.getLayoutData()).widthHint = 80;
            
            LabelFactory.getLabel(parent, BURST_LENGTH);
            burstLengthText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
            burstLengthText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
            ((GridData) burstLengthText.getLayoutData()).widthHint = 40;
            
            LabelFactory.getLabel(parent, BURST_RATE);
            burstRateText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
            burstRateText.setLayoutData(new GridData(SWT.NONE, SWT.CENTER, false, false));
            ((GridData) burstRateText.getLayoutData()).widthHint = 40;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Releases the dataset reference once the superclass has disposed the page.
        this.dataset = null;
    }

    /**
     * Creates 9 columns, or 13 when containsExtendedCalibration is true: index 0 is unlabelled,
     * then #, Parameter, Sensor and Range at indexes 1 to 4, then C1 to C4 at indexes 5 to 8, and
     * C5 to C8 at indexes 9 to 12 when present. Coefficient columns are right-aligned.
     */
    protected void layoutDatasetChannelCalibrationTable(Table table) {
        table.setFont(FontConstants.getDefaultUnicodeFont());

        // An unlabelled first column, followed by the row number column
        TableColumn column = new TableColumn(table, SWT.LEFT);
        column = new TableColumn(table, SWT.LEFT);
        column.setText(NUMBER_LABEL);
        column.setWidth(NUMBER_WIDTH);

        // Create additional columns and set their attributes
        column = new TableColumn(table, SWT.LEFT);
        column.setText(CHANNEL_LABEL);
        column.setWidth(CHANNEL_WIDTH);

        column = new TableColumn(table, SWT.LEFT);
        column.setText(SENSOR_LABEL);
        column.setWidth(STD_WIDTH);

        column = new TableColumn(table, SWT.LEFT);
        column.setText(RANGE_LABEL);
        column.setWidth(STD_WIDTH);

        column = new TableColumn(table, SWT.RIGHT);
        column.setText(COEFFICIENT1_LABEL);
        column.setWidth(COEFFICIENT_WIDTH);

        column = new TableColumn(table, SWT.RIGHT);
        column.setText(COEFFICIENT2_LABEL);
        column.setWidth(COEFFICIENT_WIDTH);

        column = new TableColumn(table, SWT.RIGHT);
        column.setText(COEFFICIENT3_LABEL);
        column.setWidth(COEFFICIENT_WIDTH);

        column = new TableColumn(table, SWT.RIGHT);
        column.setText(COEFFICIENT4_LABEL);
        column.setWidth(COEFFICIENT_WIDTH);

        if (this.containsExtendedCalibration()) {
            column = new TableColumn(table, SWT.RIGHT);
            column.setText(COEFFICIENT5_LABEL);
            column.setWidth(COEFFICIENT_WIDTH);

            column = new TableColumn(table, SWT.RIGHT);
            column.setText(COEFFICIENT6_LABEL);
            column.setWidth(COEFFICIENT_WIDTH);

            column = new TableColumn(table, SWT.RIGHT);
            column.setText(COEFFICIENT7_LABEL);
            column.setWidth(COEFFICIENT_WIDTH);

            column = new TableColumn(table, SWT.RIGHT);
            column.setText(COEFFICIENT8_LABEL);
            column.setWidth(COEFFICIENT_WIDTH);
        }

        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Copies the file named by fileName into fileName.tmp as UTF-8, writing every line with the
     * line ending detected at the start of the file. The first line whose first space-separated
     * word contains "comment" in any case is replaced with "COMMENT: " and the new text. If a
     * header line is reached first, a COMMENT line is inserted before it. Returns the result of
     * renaming the temp file over the original.
     */
    protected boolean modifyComment(String fileName, String comment) throws IOException {

        boolean isSuccess = false;
        File originalFile = new File(fileName);

        // The temp file sits beside the original with ".tmp" appended, so it never equals the
        // file being read, whatever its extension (.hex, .dat, .mlhex, .txt).
        File newFile = new File(fileName + ".tmp");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(originalFile), StandardCharsets.UTF_8))) {
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), StandardCharsets.UTF_8))) {

                String lineFeed = "\n";

                // Keep \r\n line endings if the start of the file uses them
                char[] buffer = new char[128];
                // The mark limit of 129 is larger than the 128 characters read next, so reset can
                // return to the start of the file.
                reader.mark(129);
                int numberOfBytesRead = reader.read(buffer);
                LOG.trace("Read " + numberOfBytesRead + "bytes");
                // The whole buffer is checked, including unfilled slots, which hold null
                // characters when the file is shorter than 128 characters. For an empty file read
                // returns -1, no line is read, and the temp file ends up empty.
                if (new String(buffer).contains("\r\n")) {
                    lineFeed = "\r\n";
                }
                reader.reset();

                String line = reader.readLine();
                boolean stopInsert = false;

                while (line != null) {

                    // Locale.ROOT makes the lowercasing independent of the user's locale. For
                    // example, "Comment: old note" has first word "comment:", so it becomes
                    // "COMMENT: " plus the new text. Once stopInsert is set, later lines
                    // containing "comment" are copied unchanged.
                    if (!stopInsert && line.split(" ")[0].toLowerCase(Locale.ROOT).contains("comment")) {
                        line = comment;
                        writer.write("COMMENT: " + line + lineFeed);
                        stopInsert = true;
                        line = reader.readLine();
                        continue;

                    }

                    // No comment line yet: insert one before the first known header line
                    if (!stopInsert && (line.split(" ")[0].equalsIgnoreCase("Engineering") ||
                                        line.split(" ")[0].equalsIgnoreCase("Atmospheric") ||
                                        line.split(" ")[0].equalsIgnoreCase("Memory") ||
                                        line.split(" ")[0].equalsIgnoreCase("Averaging:") ||
                                        line.split(" ")[0].equalsIgnoreCase("Wave") ||
                                        line.split(" ")[0].equalsIgnoreCase("Timestamp"))) {

                        // The first word must match a keyword exactly, ignoring case. "Averaging:"
                        // needs its colon, while the others must have none, so "Wave:" would not
                        // match. If neither a comment line nor a keyword line appears, the file is
                        // copied without any comment.
                        writer.write("COMMENT: " + comment + lineFeed);
                        stopInsert = true;
                        writer.write(line + lineFeed);
                        line = reader.readLine();
                        continue;
                    }

                    // Each line is rewritten with the detected ending, so mixed endings become
                    // uniform, and the last line gains an ending even if it had none.
                    writer.write(line + lineFeed);
                    line = reader.readLine();
                }
            }
        }
        // Once the copy is complete and the reader and writer are closed, the original is deleted
        // and the temp file renamed over it. A failure is reported only through the return value
        // and this log line.
        if (!originalFile.delete())
            LOG.error("Failed to delete file: " + originalFile.getName());

        // The rename runs even when the delete failed, and its outcome alone decides the return
        // value.
        isSuccess = newFile.renameTo(originalFile);
        return isSuccess;
    }

    /**
     * Copies the dataset's current values into the widgets. It returns at once if the page's
     * composite has been disposed, and otherwise needs every widget from createMainSection except
     * the optional burst fields.
     */
    public void viewUpdate() {

        if (parentComposite.isDisposed()) {
            return;
        }

        // The instrument field is written only when both model and serial are present; otherwise
        // it keeps its previous text.
        if (dataset.getLoggerModel() != null && dataset.getLoggerSerial() != null)
            instrumentText.setText(dataset.getLoggerModel() + " " + dataset.getLoggerSerial());
        if (dataset.getLoggerFirmware() != null)
            firmwareVersionText.setText(dataset.getLoggerFirmware().toString());
        sampleNumberText.setText(Integer.toString(dataset.getNSamples()));
        startTimeText.setText(TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss", dataset.getLoggingStart(), true));
        endTimeText.setText(TimeUtils.formatInstant("yyyy-MM-dd HH:mm:ss", dataset.getLoggingEnd(), true));

        // The period is in milliseconds. Below 1000 it is shown as a rate: for example, 250 ms
        // gives 1000 / 250 = 4, formatted by "%2.0f" as " 4 Hz". A period of 0 divides as floats
        // and gives Infinity. From 1000 upward, the period is shown as a formatted duration. The
        // caption is switched to the rate wording only in the first branch.
        long sp = dataset.getSamplePeriod();
        if (sp < 1000) {
            Float rate = (float) 1000 / (float) sp;
            samplingPeriodLabel.setText(SAMPLING_RATE);
            samplePeriodText.setText(String.format(Locale.ENGLISH, "%2.0f Hz", rate));
        } else {
            samplePeriodText.setText(TimeUtils.formatDuration(dataset.getSamplePeriod()));
        }

        // Expects either "NONE" or a whole number followed by " seconds". For example, "30
        // seconds" gives 30, times 1000 is 30000 ms for formatDuration. Any other form makes
        // Long.parseLong throw NumberFormatException.
        String averaging = dataset.getAveraging();
        if (!averaging.equals("NONE")) {
            averagingText.setText(TimeUtils.formatDuration(Long.parseLong(averaging.replace(" seconds", "")) * 1000));
        } else {
            averagingText.setText(averaging);
        }

        if (dataset.hasWaveData()) {
            if (numberOfBurstsText != null)
                numberOfBurstsText.setText(Integer.toString(dataset.getBstEvents().size()));
            if (burstLengthText != null)
                burstLengthText.setText(Long.toString(dataset.getWaveBurstSampleLength()));
            if (burstRateText != null)
                burstRateText.setText(Long.toString(dataset.getWaveBurstSampleRate())  + "Hz");
            if (burstSamplingPeriodText != null)
                burstSamplingPeriodText.setText(TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod()));
        }
        fileLocationText.setText(dataset.getFileFullPath());
        // Setting the text fires the comment modify listener. Since the field now equals the
        // stored comment, the save button is disabled.
        commentText.setText(dataset.getComment());
        // The dataset itself is the viewer input. refresh(true) also updates the labels of rows
        // that already exist, not only the row structure.
        channelTableViewer.setInput(dataset);
        channelTableViewer.refresh(true);

        // For firmware older than the minimum supported version, a warning label is added to the
        // form body beside the content composite, and the firmware field is coloured orange.
        if (dataset.getLoggerFirmware() != null
                && dataset.getLoggerFirmware().isOlderThan(Version.MIN_SUPPORTED_FIRMWARE_VERSION)) {
            Label warningMessage = LabelFactory.getLabel(parentComposite.getParent(), WARNING_MESSAGE);
            warningMessage.setForeground(Colours.ORANGE);
            warningMessage.setBackground(Colours.WHITE);
            firmwareVersionText.setForeground(Colours.ORANGE);
        }
        // Lays out the content again so resized text and the widened Parameter column take effect,
        // then redraws it.
        parentComposite.layout(true);
        parentComposite.redraw();

    }
    
}
