/*
 * Lets the user download the logger's memory to an RSK file and add a comment to it. The page
 * shows a memory-usage bar, a comment box, a progress row with time remaining, and Download/Cancel
 * buttons. update() polls the instrument for download progress, remaining time and memory used
 * against capacity, and stores the results in fields. It then queues updateUI() on the UI thread,
 * which formats the memory text, repaints the bar and enables or disables widgets to match the
 * download state. Download gathers DownloadProperties, asks for a save path, remembers its
 * directory and starts the transfer, while Cancel stops it. Subclasses can add widgets through
 * createApplicationModeSection.
 */
package com.jalrivio.ruskin.ui.solo2.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.util.InstrumentUsageLogger;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.pages.L2FormPage;
import com.jalrivio.ruskin.widgets.cdatetime.CDateTime;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Provide facilities to download data to PC and allow users to enter pertinent
 * information such as comments.
 */

public class Solo2DownloadPage extends L2FormPage {

    /**
     * Paints the memory bar from the percentage last computed by update(). Nothing is drawn while
     * memoryEstimate is still null, before the first successful poll. Usage above 100% is drawn
     * red.
     */
    class MemoryPaintListener implements PaintListener {

        @Override
        public void paintControl(PaintEvent e) {
            if (memoryEstimate != null) {
                drawBar(e, memoryEstimate, (memoryEstimate > 100) ? RED : GREEN);
            }
        }

    }

    // Logger
    private static final Logger LOG = Logger.getLogger(Solo2DownloadPage.class);
    /**
     * Shown when nothing is downloadable and the instrument's data format is not RAWBIN00.
     */
    private static final String DATA_FORMAT_WARNING = Messages.L2DownloadPage_DATA_FORMAT_WARNING;
    /**
     * Shown whenever the page runs in calibration mode.
     */
    private static final String CALIBRATION_WARNING = "WARNING: The RSK file will use the current calibrations rather than those stored in the memory header";

    private static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
    private static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);
    private static final Color GREEN = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);

    protected Composite parent;

    protected FormToolkit formToolkit;

    // Download progress bar
    protected ProgressBar progressBar;

    protected Label downloadTimeRemainingLabel;
    protected CDateTime remainingTime;

    protected Label commentLabel;
    protected Text commentText;

    protected Button downloadButton;
    protected Button cancelButton;

    // Warning shown below the download controls
    protected Label warningLabel;

    /**
     * memoryText is built in updateUI and painted by drawBar. memoryUsed is in bytes and also
     * feeds the bar's tooltip.
     */
    private Canvas memoryCanvas;
    private String memoryText = "";
    /**
     * Percentage of capacity in use, truncated to an int.
     */
    private Integer memoryEstimate;
    /**
     * Used as the ProgressBar selection, whose maximum is 100.
     */
    private double downloadProgress = 0.0;
    private long memoryUsed = 0;
    /**
     * Holds seconds; updateUI multiplies by 1000 for the CDateTime selection.
     */
    private int timeRemaining = 0;

    /**
     * On non-Windows hosts this cycles 0, 1, 0, 1 so that the tooltip is set on every other paint.
     */
    private int canvasRedrawCalls = 0;

    public Solo2DownloadPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
        super(editor, id, title, instrument);
    }

    /**
     * Does nothing here; subclasses override it.
     */
    protected void applicationModeDownloadSelected() throws RBRFatalException, RBRErrorException, RBRWarningException {
        return;
    }

    /**
     * Stops the transfer only if one is running. An instrument error is logged, and the controls
     * return to the idle state either way.
     */
    protected void cancelSelected() {
        try {
            LOG.info("Cancel download pressed");
            if (instrument.isDownloading()) {
                instrument.stopDownload();
            }
        } catch (RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }
        downloadUIEnable(true);
    }

    /**
     * Hook for subclasses. The composite passed in is the two-column page composite, so the
     * section fills the cell next to the main widgets.
     */
    protected void createApplicationModeSection(Composite parent) {
        return; // This method is to be overridden by subclasses
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        // Places a two-column white composite on the form body. The main download widgets go in
        // the first cell, and the subclass section follows.
        ScrolledForm form = managedForm.getForm();
        formToolkit = managedForm.getToolkit();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        parent = formToolkit.createComposite(form.getBody());
        parent.setLayout(new GridLayout(2, false));
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        parent.setBackground(WHITE);

        // main GUI is created
        createMainDownloadWidgets();

        // Must run after createMainDownloadWidgets so that the subclass section takes the second
        // column.
        createApplicationModeSection(parent);
    }

    /**
     * Builds a two-column grid of label/control pairs: memory bar, comment box, a progress row
     * spanning both columns, then the buttons under the controls. It ends with populate() so the
     * bar shows real values as soon as the page opens.
     */
    private void createMainDownloadWidgets() {
        Composite mainComposite = new Composite(parent, SWT.NONE);
        GridData mainCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        mainComposite.setLayoutData(mainCompositeGD);
        mainComposite.setBackground(WHITE);

        GridLayout mainCompositeGL = new GridLayout(2, false);
        mainComposite.setLayout(mainCompositeGL);

        // Memory used
        Label memoryUsedLabel = new Label(mainComposite, SWT.NONE);
        memoryUsedLabel.setText(Messages.L2DownloadPage_MEMORY_CONSUMED + ":");
        memoryUsedLabel.setBackground(WHITE);

        // Fixed at 20 pixels high and filled entirely by MemoryPaintListener.
        memoryCanvas = new Canvas(mainComposite, SWT.NONE);
        GridData gd_memoryCanvas = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        gd_memoryCanvas.heightHint = 20;
        memoryCanvas.setLayoutData(gd_memoryCanvas);
        memoryCanvas.addPaintListener(new MemoryPaintListener());
        memoryCanvas.setBackground(WHITE);

        // Comment
        commentLabel = new Label(mainComposite, SWT.NONE);
        commentLabel.setText(Messages.InstrumentDownloadPage_COMMENT_LABEL + ":");
        commentLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, true));
        commentLabel.setBackground(WHITE);

        commentText = new Text(mainComposite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.H_SCROLL
                | SWT.V_SCROLL);
        GridData commentTextGD = new GridData(SWT.FILL, SWT.FILL, true, true);
        commentTextGD.heightHint = 70;
        commentTextGD.widthHint = 200;
        commentText.setLayoutData(commentTextGD);
        commentText.setToolTipText(Messages.InstrumentDownloadPage_COMMENT_TOOLTIP + ":");

        Composite progressComposite = new Composite(mainComposite, SWT.NONE);
        GridLayout progressCompositeGL = new GridLayout();
        progressCompositeGL.numColumns = 3;
        progressCompositeGL.marginHeight = 0;
        progressCompositeGL.marginWidth = 0;
        progressComposite.setLayout(progressCompositeGL);
        // Spans both columns so the progress bar can stretch across the page.
        progressComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        progressComposite.setBackground(WHITE);

        downloadTimeRemainingLabel = new Label(progressComposite, SWT.NULL);
        downloadTimeRemainingLabel.setLayoutData(new GridData());
        formToolkit.adapt(downloadTimeRemainingLabel, true, true);
        downloadTimeRemainingLabel.setText(Messages.InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING
                + ":");
        downloadTimeRemainingLabel.setVisible(false);

        // A read-only, hh:mm:ss display that shows the null text until it is given a selection. It
        // stays hidden until a download is running.
        remainingTime = new CDateTime(progressComposite, 8192);
        remainingTime.setLayoutData(new GridData());
        remainingTime.setPattern("hh:mm:ss");
        remainingTime.setVisible(true);
        remainingTime.setEditable(false);
        remainingTime.setNullText("--:--:--");
        remainingTime.setSelection(0L);
        remainingTime.setMinimum(0L);
        remainingTime.setMaximum(0L);
        remainingTime.setSelection(0L);
        remainingTime.setVisible(false);

        // Percent complete, 0 to 100. Hidden while idle.
        progressBar = new ProgressBar(progressComposite, SWT.SMOOTH);
        progressBar.setMaximum(100);
        progressBar.setBackground(WHITE);
        progressBar.setVisible(false);

        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        progressBar.setLayoutData(data);

        // spacer
        new Label(mainComposite, SWT.NONE);

        // download and cancel buttons (nested to keep formatting consistent)
        Composite buttonComposite = new Composite(mainComposite, SWT.NONE);
        GridLayout buttonGridLayout = new GridLayout();
        buttonGridLayout.marginHeight = 0;
        buttonGridLayout.marginWidth = 0;
        buttonGridLayout.numColumns = 2;
        buttonComposite.setLayout(buttonGridLayout);
        buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
        buttonComposite.setBackground(WHITE);

        downloadButton = new Button(buttonComposite, SWT.NONE);
        downloadButton.setText(Messages.InstrumentDownloadPage_DOWNLOAD);
        downloadButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
        downloadButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}

            @Override
            public void widgetSelected(SelectionEvent e) {
                downloadSelected();
            }

        });

        cancelButton = new Button(buttonComposite, SWT.NONE);
        cancelButton.setText("Cancel");
        // Starts disabled; downloadUIEnable and updateUI turn it on only while a download runs.
        cancelButton.setEnabled(false);
        cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
        cancelButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}

            @Override
            public void widgetSelected(SelectionEvent e) {
                cancelSelected();
            }
        });

        // The warning label exists only in calibration mode, so every later use checks it for
        // null.
        if (RuntimeOptions.isCalibration()) {
            warningLabel = new Label(mainComposite, SWT.NONE);
            GridData warningLabelGD = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
            warningLabel.setLayoutData(warningLabelGD);
            warningLabel.setForeground(RED);
            warningLabel.setBackground(WHITE);
            warningLabel.setText(CALIBRATION_WARNING);
        }

        // Draw the download page memory space
        populate();
    }

    /**
     * The order matters: properties are read from the instrument first, then the user picks a
     * path. The path fills in the file name and a single dataset, the directory is saved as a
     * preference, and the instrument starts the transfer. An instrument error at any step is
     * logged, and the UI stays in its idle state.
     */
    protected void downloadSelected() {
        try {
            LOG.info("starting d/l");
            // get download properties including comments and logger state
            DownloadProperties properties = getDownloadProperties();

            // get file and path to store file
            String filePath = getFileName(properties);
            // A null path means the save dialog was dismissed, so the page returns to idle without
            // starting anything.
            if (filePath == null) {
                LOG.info("cancelling d/l");
                instrument.stopDownload();
                downloadUIEnable(true);
                return;
            }

            properties.setFilePath(filePath);
            // The file name is the part of the path after the last separator.
            properties.setFileName(getFileNameFromPath(filePath));
            // The download always gets exactly one dataset, named after the chosen file.
            properties.setDatasets(List.of(new Dataset(properties.getFileName())));

            // Makes the next save dialog open in the same directory.
            RBRPreferences.setDataStoreDirectory(getDirectoryNameFromPath(properties.getFilePath()));

            instrument.startDownload(properties);

            // Disables the controls only after startDownload returns without throwing.
            downloadUIEnable(false);

            // Log download records to our instrument usage logging service
            InstrumentUsageLogger.onDownload(instrument, filePath);

        } catch (RBRInstrumentException e1) {
            LOG.error(e1.getMessage());
        }

    }

    /**
     * true gives the idle layout: Download and comment enabled, Cancel and progress hidden. false
     * gives the opposite.
     */
    protected void downloadUIEnable(boolean enable) {
        downloadButton.setEnabled(enable);
        cancelButton.setEnabled(!enable);
        commentText.setEnabled(enable);
        commentLabel.setEnabled(enable);
        downloadTimeRemainingLabel.setVisible(!enable);
        remainingTime.setVisible(!enable);
        progressBar.setVisible(!enable);
    }

    /**
     * Draws the memory usage bar filled to the given percentage in the given colour.
     */
    private void drawBar(PaintEvent e, Integer amount, Color color) {
        // The bar fills from the left in proportion to amount. Values of 0 or below leave it
        // empty, and values over 100 fill the whole width.
        Canvas canvas = (Canvas) e.widget;
        int maxX = canvas.getSize().x - 1;
        int maxY = canvas.getSize().y - 1;
        int X = 0;
        if ((amount > 0) && (amount <= 100)) {
            // Example: a canvas 201 pixels wide gives maxX 200, so amount 37 yields X = 200 * 37 /
            // 100 = 74.
            X = (maxX * amount) / 100;
        }
        if (amount > 100) {
            X = maxX + 1;
        }

        e.gc.setForeground(color);
        e.gc.setLineWidth(1);

        // Draw the outer rectangle
        e.gc.drawRoundRectangle(0, 0, maxX, maxY, 10, 10);
        e.gc.setBackground(color);

        // Draw the inner bar
        if (X <= 10) {
            // Do not fill
        } else {
            // Fills of 10 pixels or less are skipped. With maxX 200, any amount up to 5% (200 * 5
            // / 100 = 10) leaves the outline empty.
            e.gc.fillRoundRectangle(0, 0, X, maxY, 10, 10);
        }

        // Draw the text in black color
        e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

        // The text is drawn 3 pixels lower when the OS string contains "win", and at the top edge
        // otherwise.
        if (Platform.getOS().contains("win")) {
            e.gc.drawString(memoryText, 10, 3, true);
        } else {
            e.gc.drawString(memoryText, 10, 0, true);
        }


        // On Windows the tooltip is refreshed on every paint. Elsewhere the counter goes 0 (set
        // tooltip, becomes 1), then 1 (reset to -1, becomes 0), so only every second paint updates
        // it.
        if (RuntimeOptions.isWindows()) {
            memoryCanvas.setToolTipText(memoryUsed + " bytes");
        } else {
            // Only update the tooltip on every other paint call
            if (canvasRedrawCalls == 0) {
                memoryCanvas.setToolTipText(memoryUsed + " bytes");
            } else if (canvasRedrawCalls == 1) {
                canvasRedrawCalls = -1; // code automatically increments at the
                                        // bottom
            }
            canvasRedrawCalls++;
        }

    }

    /**
     * Returns everything before the last platform separator; for example, "/data/run.rsk" gives
     * "/data". A path with no separator makes substring(0, -1) throw
     * StringIndexOutOfBoundsException.
     */
    protected String getDirectoryNameFromPath(String path) {
        return path.substring(0, path.lastIndexOf(System.getProperty("file.separator")));
    }

    /**
     * Collects the comment, logger state, instrument time and parameters. The time of download
     * must be set before getTimeDrift runs, because the drift is computed from it.
     */
    protected DownloadProperties getDownloadProperties() throws RBRInstrumentException {
        DownloadProperties properties = new DownloadProperties();
        properties.setComment(commentText.getText());
        properties.setSupportsVariableBaudRates(true);
        properties.setLoggerStatus(instrument.getInstrumentState().getLoggerString());
        properties.setTimeOfDownload(instrument.getTime());
        properties.setLoggerTimeDrift(getTimeDrift(properties));

        properties.setParameters(instrument.getParameters());

        return properties;
    }

    /**
     * Suggests a name built from the serial ID and properties, starting in the remembered data
     * directory. Returns null if the dialog is cancelled.
     */
    protected String getFileName(DownloadProperties properties) {
        String suggestedFileName = FilenameUtils.getSuggestedFilename(instrument.getSerialID(),
                                                                      properties);
        return FileUtilities.saveAsDialog(RBRFileTypeID.RSK,
                                          suggestedFileName,
                                          RBRPreferences.getDataStoreDirectory());
    }

    /**
     * Returns the text after the last separator, for example "run.rsk" from "/data/run.rsk".
     * Without a separator, lastIndexOf gives -1, so the whole path is returned.
     */
    protected String getFileNameFromPath(String path) {
        return path.substring(path.lastIndexOf(System.getProperty("file.separator")) + 1);
    }

    /**
     * Instrument time minus PC time, positive when the instrument is ahead. For example, 1,000,500
     * against 1,000,000 gives 500. The result has the same units as System.currentTimeMillis only
     * if the instrument time uses them too.
     */
    protected long getTimeDrift(DownloadProperties properties) {
        return properties.getTimeOfDownload() - System.currentTimeMillis();
    }

    /**
     * Zero or negative memory usage means there is nothing to download.
     */
    protected boolean isDownloadable(long memoryUsed) {
        if (memoryUsed > 0) {
            return true; // There is data to download
        }
        return false;
    }

    @Override
    protected void populate() {
        update();
    }

    /**
     * Queries run on the calling thread; widgets are touched only inside the queued updateUI. If a
     * query fails, the user is notified, yet updateUI is still queued and shows the values from
     * the last successful poll.
     */
    @Override
    protected void update() {
        if (Display.getDefault().isDisposed()) {
            return;
        }

        // Query the instrument for values needed for GUI display
        try {
            if (instrument.isDownloading()) {
                // get latest download prograss status
                downloadProgress = instrument.getDownloadProgress();
                // Negative values and Integer.MAX_VALUE count as unknown and become 0; for
                // example, -1 becomes 0.
                Integer tmp = instrument.getDownloadTimeRemaining();
                // negative or unknown remaining time is shown as zero
                timeRemaining = ((tmp >= 0) && (tmp != Integer.MAX_VALUE))
                                                                              ? tmp
                                                                              : 0;
            }

            memoryUsed = instrument.getMemoryUsed();
            // Example: 750 bytes used of 1000 gives 75. Fractions are truncated, so 999 of 1000
            // shows 99.
            memoryEstimate = (int) (((double) memoryUsed / instrument.getMemoryCapacity()) * 100.0);
        } catch (RBRInstrumentException e) {
            LOG.warn(e.getSeverity() + ":" + e.getMessage());
            UserNotification.error("Download failure", e.getMessage());
        }

        // Update the views from the event thread
        Display.getDefault().asyncExec(() -> updateUI());
    }

    /**
     * Runs on the UI thread and returns at once if the page has already been disposed. It
     * reapplies the full widget state on every call, so it stays correct whatever the previous
     * state was.
     */
    protected void updateUI() {
        if (parent.isDisposed()) {
            return;
        }

        // Units switch above 10 MB and 10 KB. For example, 20,971,520 bytes shows "20.00 MB" and
        // 15,000 shows "14.65 KB". Exactly 10,240 bytes is not above the KB threshold, so it is
        // shown in bytes.
        if (memoryUsed > 10 * 1024 * 1024) {
            Double fraction = memoryUsed / (1024.0 * 1024.0);
            memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f MB", fraction);
        } else if (memoryUsed > 10 * 1024) {
            Double fraction = memoryUsed / 1024.0;
            memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f KB", fraction);
        } else {
            memoryText = "Memory used: " + memoryUsed + " bytes";
        }

        // Queues a repaint, which runs MemoryPaintListener with the new text and percentage.
        memoryCanvas.redraw();

        if (instrument.isDownloading()) {
            progressBar.setVisible(true);
            // Fractional progress is truncated; for example, 42.9 shows as 42.
            progressBar.setSelection((int) downloadProgress);
            downloadTimeRemainingLabel.setVisible(true);
            // Seconds become milliseconds for CDateTime; for example, 90 seconds becomes 90000 and
            // displays as a minute and a half.
            remainingTime.setSelection(timeRemaining * 1000);
            remainingTime.setVisible(true);
            downloadButton.setEnabled(false);
            commentText.setEnabled(false);
            commentLabel.setEnabled(false);
            cancelButton.setEnabled(true);
        } else {
            progressBar.setVisible(false);
            downloadTimeRemainingLabel.setVisible(false);
            remainingTime.setVisible(false);
            // When idle, the controls are enabled only if there is data to download.
            if (isDownloadable(memoryUsed)) {
                downloadButton.setEnabled(true);
                commentText.setEnabled(true);
                commentLabel.setEnabled(true);
                cancelButton.setEnabled(false);
                // When the page is downloadable in calibration mode, the calibration text is
                // restored and the label's parent is laid out again to fit it. Outside calibration
                // mode the text is cleared.
                if (warningLabel != null) {
                    if (RuntimeOptions.isCalibration()) {
                        if (!warningLabel.getText().equals(CALIBRATION_WARNING)) {
                            warningLabel.setText(CALIBRATION_WARNING);
                            warningLabel.getParent().layout(true);
                        }
                    } else {
                        if (!warningLabel.getText().equals("")) {
                            warningLabel.setText("");
                        }
                    }
                }

            } else {
                downloadButton.setEnabled(false);
                commentText.setEnabled(false);
                commentLabel.setEnabled(false);
                cancelButton.setEnabled(false);
                if (warningLabel != null) {
                    // Without data, the label shows the format warning if the instrument format is
                    // not RAWBIN00 and is cleared otherwise.
                    if (!instrument.getDataFormat().equals(L2DataFormat.RAWBIN00)) {
                        if (!warningLabel.getText().equals(DATA_FORMAT_WARNING)) {
                            warningLabel.setText(DATA_FORMAT_WARNING);
                        }
                    } else if (!warningLabel.getText().equals("")) {
                        warningLabel.setText("");
                    }
                }
            }


        }
    }

}
