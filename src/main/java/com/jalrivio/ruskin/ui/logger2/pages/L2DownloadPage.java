/*
 * Builds and runs the download form page for a connected logger. The page has a memory-usage bar,
 * a comment box, a progress row with time remaining, an optional slow-connection checkbox, and
 * Download and Cancel buttons. update() reads memory use and download progress from the instrument
 * model into fields, then queues updateUI() on the UI thread, which turns those fields into widget
 * text, visibility and enabled states; the canvas paint listener reads the same fields. Download
 * builds DownloadProperties, chooses between appending to an existing file and picking a new one,
 * and passes the properties to the model's startDownload; Cancel stops a running download. Many
 * methods branch on whether the slow-connection checkbox exists, so the widgets must be built
 * before populate() runs.
 */
package com.jalrivio.ruskin.ui.logger2.pages;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.common.exceptions.RBRWarningException;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.dialogs.AppendDownloadDialog;
import com.jalrivio.ruskin.ui.instrument.util.InstrumentUsageLogger;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.builders.ButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CheckButtonBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.LabelBuilder;
import com.jalrivio.ruskin.ui.widgets.builders.TextBuilder;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

public class L2DownloadPage extends L2FormPage {

    /**
     * Paints the memory-usage canvas from the memoryEstimate percentage and memoryText fields,
     * which update() and updateUI() fill in before they call redraw().
     */
    class MemoryPaintListener implements PaintListener {

        @Override
        public void paintControl(PaintEvent e) {
            // The bar turns red once the estimate passes 100 percent; 100 itself is still drawn
            // green.
            drawBar(e, memoryEstimate, memoryEstimate > 100 ? RED : GREEN);
        }

        private void drawBar(PaintEvent e, int amount, Color color) {
            Canvas canvas = (Canvas) e.widget;
            // Coordinates run from 0 to width-1, so the outline fits inside the canvas.
            final int maxX = canvas.getSize().x - 1;
            final int maxY = canvas.getSize().y - 1;

            // Make sure the percentage goes from 0 to 100%
            int barWidth = 0;
            // Scales the percentage to the drawable width; with a 201-pixel canvas, maxX is 200,
            // so 50 percent gives a 100-pixel bar. Zero or negative amounts leave the bar empty.
            if (amount > 0 && amount <= 100) {
                barWidth = maxX * amount / 100;
            }

            // Anything over 100 percent fills the whole width instead of overflowing the canvas.
            if (amount > 100) {
                barWidth = maxX + 1;
            }

            e.gc.setForeground(color);
            e.gc.setLineWidth(1);
            e.gc.drawRoundRectangle(0, 0, maxX, maxY, 10, 10);
            e.gc.setBackground(color);

            // The fill is skipped for bars of 10 pixels or less, which matches the 10-pixel corner
            // arcs.
            if (barWidth > 10) {
                e.gc.fillRoundRectangle(0, 0, barWidth, maxY, 10, 10);
            }
            e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
            // The text is drawn last, in black with a transparent background, so it sits on top of
            // the filled bar.
            e.gc.drawString(memoryText, 10, stringVerticalOffset, true);

            // On Windows the byte-count tooltip is set on every paint.
            if (RuntimeOptions.isWindows()) {
                memoryCanvas.setToolTipText(String.format("%f bytes", memoryUsed));
            } else {
                // Elsewhere the counter alternates 0, 1, 0, 1: at 0 the tooltip is set and the
                // counter moves to 1; at 1 it is reset to -1 and then incremented back to 0. The
                // tooltip is therefore only set on every other paint.
                if (canvasRedrawCalls == 0) {
                    memoryCanvas.setToolTipText(String.format("%f bytes", memoryUsed));
                } else if (canvasRedrawCalls == 1) {
                    canvasRedrawCalls = -1;
                }
                canvasRedrawCalls++;
            }
        }

    }

    private class CancelButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            cancelSelected();
        }
    }

    private class DownloadButtonListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            downloadSelected();
        }
    }

    /**
     * Keeps the instrument's slow-connection flag in step with the checkbox. It is attached only
     * to that checkbox, which exists only together with the warning text it toggles.
     */
    public class SlowConnectionListener extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            instrument.setIsSlowConnection(slowConnectionButton.getSelection());
            // The orange warning is shown only while the checkbox is unchecked.
            slowConnectionWarningMessage.setVisible(!slowConnectionButton.getSelection());
        }
    }

    private static final Logger LOG = Logger.getLogger(L2DownloadPage.class);

    /**
     * System colours come from the default display when the class is loaded.
     */
    protected static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

    protected static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);

    protected static final Color GREEN = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);

    private static final String CALIBRATION_WARNING = "WARNING: The RSK file will use the current calibrations rather than those stored in the memory header";

    private static final String DATA_FORMAT_WARNING = Messages.L2DownloadPage_DATA_FORMAT_WARNING;

    private static final String SLOW_CONNECTION_WARNING = Messages.L2DownloadPage_SLOW_CONNECTION_WARNING;

    protected FormToolkit formToolkit;

    protected Composite parent;

    protected ProgressBar progressBar;

    protected Label downloadTimeRemainingLabel;

    protected Label remainingTime;

    protected Label commentLabel;

    protected Text commentText;

    protected Button slowConnectionButton;

    protected Text slowConnectionWarningMessage;

    protected Button downloadButton;

    protected Button cancelButton;

    protected Label warningLabel;

    /**
     * Custom-painted bar that shows how much of the logger memory is used.
     */
    private Canvas memoryCanvas;

    /**
     * Label drawn on the memory bar, rebuilt by both update() and updateUI().
     */
    private String memoryText = "";

    /**
     * Used memory as a whole-number percentage of capacity; values over 100 turn the bar red and
     * full.
     */
    private int memoryEstimate = 0;

    boolean hasWaves = false;

    protected boolean isUploadFinished = true;

    /**
     * Download percentage from 0 to 100, stored by update() and applied to the progress bar by
     * updateUI().
     */
    private double downloadProgress = 0;
    /**
     * Bytes used on the logger, stored as a double so the percentage and the KB and MB sizes
     * divide without integer truncation.
     */
    private double memoryUsed = 0;
    /**
     * Seconds left in the download, never negative, because update() maps unknown values to 0.
     */
    private int timeRemaining = 0;
    /**
     * Toggle counter for the tooltip refresh in MemoryPaintListener on platforms other than
     * Windows.
     */
    private int canvasRedrawCalls = 0;
    private int stringVerticalOffset = ScreenUtils.getStringVerticalOffset(3, 0, -4, 0);

    private SlowConnectionListener slowConnectionListener = new SlowConnectionListener();
    private DownloadButtonListener downloadButtonListener = new DownloadButtonListener();
    private CancelButtonListener cancelButtonListener = new CancelButtonListener();

    public L2DownloadPage(FormEditor editor, String id, String title, ClientL2Model instrument) {
        super(editor, id, title, instrument);
    }

    protected void applicationModeDownloadSelected() throws RBRFatalException, RBRErrorException, RBRWarningException {

    }

    /**
     * The instrument is stopped only when a download is actually running. The controls are
     * re-enabled whether or not the stop succeeds, because the exception is only logged.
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
     * creates the applications ui elements
     * 
     * @param parent
     *            the composite for the application ui
     */
    protected void createApplicationModeSection(Composite parent) {
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = managedForm.getForm();
        formToolkit = managedForm.getToolkit();
        // The form body gets a grid layout so that the two-column white parent composite below can
        // fill it.
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL_BOTH));

        parent = CompositeBuilder.getBuilder(form.getBody()).withGL(new GridLayout(2, false))
                .withGD(new GridData(SWT.FILL, SWT.FILL, true, true)).withBackground(WHITE).build();

        // The download widgets are created first, so they take the first cells of the parent's
        // two-column grid; the application-mode section follows them.
        createMainDownloadWidgets();
        createApplicationModeSection(parent);
    }

    /**
     * creates the Memory consumed and download widgets
     * 
     */
    private void createMainDownloadWidgets() {
        // creating the memory consumption widgets
        Composite mainComposite = CompositeBuilder.getBuilder(parent)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).withBackground(WHITE)
                .withGL(new GridLayout(2, false)).build();

        // In the two-column main grid, each label sits in the left column and its control in the
        // right.
        LabelBuilder.getBuilder(mainComposite).withText(Messages.L2DownloadPage_MEMORY_CONSUMED + ":")
                .withBackground(WHITE).build();
        memoryCanvas = new Canvas(mainComposite, SWT.NONE);
        GridData memoryCanvasGd = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        // A fixed 20-pixel height leaves room for the bar and its one line of text; the width
        // follows the grid.
        memoryCanvasGd.heightHint = 20;
        memoryCanvas.setLayoutData(memoryCanvasGd);
        memoryCanvas.addPaintListener(new MemoryPaintListener());
        memoryCanvas.setBackground(WHITE);

        // Adding the comment text control
        commentLabel = LabelBuilder.getBuilder(mainComposite).withGD(new GridData(SWT.LEFT, SWT.TOP, false, true))
                .withText(Messages.InstrumentDownloadPage_COMMENT_LABEL + ":").withBackground(WHITE).build();
        commentText = TextBuilder.getBuilder(mainComposite)
                .withStyle(SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL)
                .withGD(new GridData(SWT.FILL, SWT.FILL, true, true)).withHeightHint(70).withWidthHint(200)
                .withToolTip(Messages.InstrumentDownloadPage_COMMENT_TOOLTIP + ":").build();

        // Adding the download progress bar
        Composite progressComposite = CompositeBuilder.getBuilder(mainComposite).withNumColumns(3).withMarginHeight(0)
                .withMarginWidth(0).withGD(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1)).withBackground(WHITE)
                .build();

        downloadTimeRemainingLabel = LabelBuilder.getBuilder(progressComposite)
                .withText(Messages.InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING + ":").withVisible(false).build();
        formToolkit.adapt(downloadTimeRemainingLabel, true, true);

        remainingTime = LabelBuilder.getBuilder(progressComposite).withVisible(false).withBackground(Colours.WHITE)
                .build();
        // Starts the hidden time label at "00:00:00".
        setRemainingTime(0);

        progressBar = new ProgressBar(progressComposite, SWT.SMOOTH);
        // A maximum of 100 lets the download percentage be used directly as the selection.
        progressBar.setMaximum(100);
        progressBar.setBackground(WHITE);
        progressBar.setVisible(false);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        progressBar.setLayoutData(data);

        // filler
        LabelBuilder.getBuilder(mainComposite).build();

        // buttons
        Composite buttonComposite = CompositeBuilder.getBuilder(mainComposite).withMarginHeight(0).withMarginWidth(0)
                .withNumColumns(3).withGD(new GridData(SWT.RIGHT, SWT.FILL, false, false)).withBackground(WHITE).build();

        // The slow-connection checkbox is offered only on serial links below 115200 baud. Its
        // absence is what isSlowConnectionSpeedLocked() reports as locked.
        if ((instrument.getLink().equals(Link.SERIAL)) && (instrument.getSerialConnectionSpeed() < 115200)) {
            slowConnectionButton = CheckButtonBuilder.getBuilder(buttonComposite)
                    .withText(Messages.InstrumentDownloadPage_SLOW_CONNECTION)
                    .withToolTip(Messages.InstrumentDownloadPage_CSLOW_CONNECTION_TOOLTIP)
                    .withBackground(WHITE)
                    .withSelectionListener(slowConnectionListener).build();
        } else {
            // Without the checkbox, an extra empty label is added to the main grid rather than to
            // the button row.
            LabelBuilder.getBuilder(mainComposite).build();
        }

        // buttons
        downloadButton = ButtonBuilder.getBuilder(buttonComposite, SWT.NONE)
                .withText(Messages.InstrumentDownloadPage_DOWNLOAD)
                .withGD(new GridData(SWT.RIGHT, SWT.FILL, false, false)).withSelectionListener(downloadButtonListener)
                .build();

        // Cancel starts disabled; downloadUIEnable and updateUI enable it only while a download
        // runs.
        cancelButton = ButtonBuilder.getBuilder(buttonComposite, SWT.NONE).withText("Cancel").withEnabled(false)
                .withGD(new GridData(SWT.RIGHT, SWT.FILL, false, false)).withSelectionListener(cancelButtonListener)
                .build();

        // This calibration notice is a separate label and is not the warningLabel field that
        // updateUI rewrites.
        if (RuntimeOptions.isCalibration()) {
            LabelBuilder.getBuilder(mainComposite).withGD(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1))
                    .withBackground(WHITE).withForeground(RED).withText(CALIBRATION_WARNING).build();
        }

        // The warning text is wrapped by hand. Before a word is added, a newline goes in once the
        // letters counted on the current line exceed 40, not counting spaces. With ten-letter
        // words the count reaches 40 after four words, which is not over the limit, so the fifth
        // is added and the sixth starts a new line.
        if (!isSlowConnectionSpeedLocked()) {
            StringBuilder sb = new StringBuilder();
            String[] parts = SLOW_CONNECTION_WARNING.split(" ");
            int count = 0;
            int lines = 0;
            for (String string : parts) {
                if (count > 40) {
                    sb.append("\n");
                    count = 0;
                    lines++;
                }
                count += string.length();
                sb.append(string).append(" ");
            }

            // The number of inserted newlines becomes the vertical span of the composite that
            // holds the warning.
            Composite slowConnectionMessageComposite = CompositeBuilder.getBuilder(mainComposite).withNumColumns(3).withMarginHeight(0)
                    .withMarginWidth(0).withGD(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, lines)).withWidthHint(400)
                    .withBackground(WHITE).build();

            // The warning starts hidden; SlowConnectionListener shows it only while the checkbox
            // is cleared.
            slowConnectionWarningMessage = TextBuilder.getBuilder(slowConnectionMessageComposite)
                    .withStyle(SWT.MULTI | SWT.READ_ONLY | SWT.WRAP).withMessage(sb.toString())
                    .withForeground(Colours.ORANGE).withVisibility(false).build();
        }

        // populate() relies on the checkbox and warning fields set above, so it must come after
        // them.
        populate();
    }

    @Override
    public void dispose() {
        super.dispose();
        // After the superclass cleanup, this clears the inherited runthreads and refreshvalues
        // flags.
        runthreads = false;
        refreshvalues = false;
    }

    protected void downloadSelected() {
        try {
            LOG.info("Starting instrument download");

            DownloadProperties properties = getDownloadProperties();
            // getDownloadProperties already set this flag the same way; the value is the same
            // here.
            properties.setSupportsVariableBaudRates(isSlowConnectionSpeedLocked() || slowConnectionButton.getSelection());

            // Download mode
            properties.setIncrementalFile(FileUtilities.getAppendToFile(instrument.getSerialID(),
                    instrument.getDatasetThumbprint()));

            boolean downloadToNewFile = true;
            int returnCode = -1;
            // An existing file to append to is looked up from the serial ID and the dataset
            // thumbprint. The append dialog opens only when one is found; otherwise returnCode
            // stays -1 and the download goes ahead to a new file.
            if (properties.isIncremental()) {
                returnCode = new AppendDownloadDialog(properties.getAppendToFile().getFile()).open();
                // return code 2 asks for a new file instead of appending
                downloadToNewFile = returnCode == 2;

                // Choosing a new file clears the append target, so the download does not append.
                if (downloadToNewFile) {
                    properties.setIncrementalFile(null);
                }
            }

            // A new file is picked with the save dialog, which happens both when nothing can be
            // appended and when the user asks for a new file.
            if (downloadToNewFile) {

                String fullFileName = getFileName(properties);

                // A null name means the save dialog was dismissed, so the model is told to stop
                // and the controls are restored before returning.
                if (fullFileName == null) {
                    LOG.info("Cancelling download");
                    instrument.stopDownload();
                    downloadUIEnable(true);
                    return;
                }

                properties.setFilePath(fullFileName);
                // The chosen path must contain File.separator. For "/data/logs/x.rsk" the
                // directory is "/data/logs", which is saved as the next default location, and the
                // file name becomes "x.rsk".
                String dir = fullFileName.substring(0, fullFileName.lastIndexOf(File.separator));
                RBRPreferences.setDataStoreDirectory(dir);
                properties.setFileName(fullFileName.replace(dir + File.separator, ""));

            }

            // return code 1 from the append dialog skips the download
            if (returnCode != 1) {
                // Status, time and drift are read again just before the download starts, replacing
                // the values that getDownloadProperties captured earlier.
                properties.setLoggerStatus(instrument.getInstrumentState().getLoggerString());
                properties.setTimeOfDownload(instrument.getTime());
                // Positive when the logger clock is ahead of this computer; a logger 2000 ms ahead
                // gives +2000.
                properties.setLoggerTimeDrift(properties.getTimeOfDownload() - System.currentTimeMillis());
                instrument.startDownload(properties);
                InstrumentUsageLogger.onDownload(instrument, properties.getFileName());
            }
        } catch (RBRInstrumentException e1) {
            // An instrument error is only logged; the controls are left as they were, and updateUI
            // later reflects whether a download is running.
            LOG.error(e1.getMessage());
        }
    }

    /**
     * enables / disables download button and readonly text widgets and progres controls
     * 
     * @param enable
     *            true to enable the download controls, false while a download is running
     */
    protected void downloadUIEnable(boolean enable) {
        // Download and Cancel always have opposite enabled states.
        downloadButton.setEnabled(enable);

        cancelButton.setEnabled(!enable);

        // The checkbox exists only on slow serial links, so it is skipped when it is absent.
        if (!isSlowConnectionSpeedLocked()) {
            slowConnectionButton.setEnabled(enable);
        }

        // Enabling/disabling the comment text
        commentText.setEnabled(enable);

        // Enabling/disabling the comment label
        commentLabel.setEnabled(enable);

        // We want the progress bar only when we are downloading
        downloadTimeRemainingLabel.setVisible(!enable);
        // The time-remaining label and progress bar are shown only while the controls are disabled
        // for a download.
        remainingTime.setVisible(!enable);
        progressBar.setVisible(!enable);
    }

    private String formatTime(long time) {
        return TimeUtils.formatInstantForLogger2(time);
    }

    protected String getDirectoryNameFromPath(String path) {
        // Cuts at the last system separator and drops it; "/a/b/c.rsk" gives "/a/b". A path with
        // no separator makes substring throw.
        return path.substring(0, path.lastIndexOf(System.getProperty("file.separator")));
    }

    /**
     * @return the properties for the downloads
     * @throws RBRInstrumentException 
     */
    protected DownloadProperties getDownloadProperties() throws RBRInstrumentException {
        // Collects the user's comment, the baud-rate flag, the logger status and clock, the drift
        // and the instrument parameters into a new properties object.
        DownloadProperties properties = new DownloadProperties();
        properties.setComment(commentText.getText());
        // When no checkbox exists, variable baud rates are always flagged as supported.
        properties.setSupportsVariableBaudRates(isSlowConnectionSpeedLocked() || slowConnectionButton.getSelection());
        properties.setLoggerStatus(instrument.getInstrumentState().getLoggerString());
        properties.setTimeOfDownload(instrument.getTime());
        properties.setLoggerTimeDrift(getTimeDrift(properties));

        properties.setParameters(instrument.getParameters());

        return properties;
    }

    /**
     * @param properties
     *            the download properties set for the download
     * 
     * @return the filename for the downloaded data
     */
    protected String getFileName(DownloadProperties properties) {

        // The suggested name comes from the instrument serial ID together with the properties. The
        // dialog opens in the last saved data directory, and downloadSelected treats a null result
        // as a cancelled download.
        String suggestedFileName = FilenameUtils.getSuggestedFilename(instrument.getSerialID(), properties);

        return FileUtilities.saveAsDialog(RBRFileTypeID.RSK, suggestedFileName, RBRPreferences.getDataStoreDirectory());
    }

    protected String getFileNameFromPath(String path) {
        // Unlike getDirectoryNameFromPath, this keeps the leading separator: "/a/b/c.rsk" gives
        // "/c.rsk".
        return path.substring(path.lastIndexOf(System.getProperty("file.separator")));
    }

    protected long getTimeDrift(DownloadProperties properties) {
        // Logger time minus local time in milliseconds, so it is positive when the logger runs
        // ahead.
        return properties.getTimeOfDownload() - System.currentTimeMillis();
    }

    /**
     * A simple check for data
     * 
     * @param memoryUsed
     *            the amount of memory used on the logger
     * 
     * @return true if there is data to download
     */
    protected boolean isDownloadable(int memoryUsed) {
        // Zero or negative memory use means nothing can be downloaded. updateUI passes the double
        // cast to int, which caps very large values at Integer.MAX_VALUE, so they still count as
        // positive.
        if (memoryUsed > 0) {
            return true;
        }
        return false;
    }

    private boolean isSlowConnectionSpeedLocked() {
        // A missing checkbox means the link is not serial, or runs at 115200 baud or faster, so
        // the speed choice is fixed.
        if (slowConnectionButton == null) {
            return true;
        }
        return false;
    }

    @Override
    protected void populate() {
        // The checkbox is set to the instrument's stored flag, and the warning is hidden whatever
        // the flag is until the user changes the checkbox.
        if (!isSlowConnectionSpeedLocked()) {
            slowConnectionButton.setSelection(instrument.isSlowConnection());
            slowConnectionWarningMessage.setVisible(false);
        }

        update();
    }

    private void setRemainingTime(long remainingTimeInSeconds) {
        // Splits the seconds into hours, minutes and seconds: 3725 becomes "01:02:05". The English
        // locale keeps the digits ASCII.
        remainingTime.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", remainingTimeInSeconds / 3600,
                (remainingTimeInSeconds % 3600) / 60, remainingTimeInSeconds % 60));
    }

    @Override
    protected void update() {
        // Nothing is read or scheduled once the display is gone, because asyncExec would need it.
        if ((Display.getDefault() == null) || Display.getDefault().isDisposed()) {
            return;
        }

        try {

            // Progress and time remaining are read only during a download; otherwise the last
            // values are kept.
            if (instrument.isDownloading()) {
                downloadProgress = instrument.getDownloadProgress();
                int remaining = instrument.getDownloadTimeRemaining();
                // A negative remaining time or Integer.MAX_VALUE is treated as unknown and shown
                // as 0.
                timeRemaining = (remaining >= 0) && (remaining != Integer.MAX_VALUE) ? remaining : 0;
            }

            memoryUsed = instrument.getMemoryUsed();
            // Truncated percentage: 5,242,880 used of 10,485,760 gives 50. The division is
            // floating point, so a capacity of 0 gives Infinity, which casts to Integer.MAX_VALUE,
            // or NaN when used is also 0, which casts to 0.
            double value = (memoryUsed / instrument.getMemoryCapacity()) * 100;
            memoryEstimate = (int) value;

            // Sizes over 10 MiB are shown in MB and over 10 KiB in KB; 15,728,640 bytes reads
            // "15.00 MB".
            if (memoryUsed > (1024 * 1024) * 10) {
                double fraction = memoryUsed / (1024.0 * 1024.0);
                memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f MB", fraction);
            } else if (memoryUsed > 1024 * 10) {
                double fraction = memoryUsed / 1024.0;
                memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f KB", fraction);
            } else {
                // A double concatenated into the text keeps its decimal part, so 512 bytes reads
                // "512.0 bytes". updateUI rebuilds this text before it is painted.
                memoryText = "Memory used: " + memoryUsed + " bytes";
            }

        } catch (RBRInstrumentException e) {
            LOG.warn(e.getSeverity() + ":" + e.getMessage());
            UserNotification.error("Download failure", e.getMessage());

        }

        // asyncExec queues updateUI on the display's UI thread, where the widgets may be changed.
        // It runs even after an instrument error, so the page still refreshes with the last stored
        // values.
        Display.getDefault().asyncExec(this::updateUI);
    }

    protected void updateUI() {
        // Stop if the widget has been disposed
        if (parent.isDisposed()) {
            // Returning here avoids touching widgets that dispose() has already released.
            return;
        }

        // The text is rebuilt with the same thresholds as update(), plus an "N/A" case when no
        // memory is used.
        if ((memoryUsed > (1024 * 1024) * 10)) {
            double fraction = memoryUsed / (1024.0 * 1024.0);
            memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f MB", fraction);
        } else if (memoryUsed > 1024 * 10) {
            double fraction = memoryUsed / 1024.0;
            memoryText = String.format(Locale.ENGLISH, "Memory used: %6.2f KB", fraction);
        } else if (memoryUsed > 0) {
            memoryText = "Memory used: " + memoryUsed + " bytes";
        } else {
            memoryText = "Memory used: N/A";
        }

        // Schedules a repaint, so MemoryPaintListener draws the new text and percentage.
        memoryCanvas.redraw();

        // While the instrument reports a download, the progress row is shown and every input
        // except Cancel is locked.
        if (instrument.isDownloading()) {
            progressBar.setVisible(true);
            progressBar.setSelection((int) downloadProgress);
            downloadTimeRemainingLabel.setVisible(true);
            setRemainingTime(timeRemaining);
            remainingTime.setVisible(true);
            downloadButton.setEnabled(false);

            if (!isSlowConnectionSpeedLocked()) {
                slowConnectionButton.setEnabled(false);
            }
            commentText.setEnabled(false);
            commentLabel.setEnabled(false);
            cancelButton.setEnabled(true);
        } else {
            progressBar.setVisible(false);
            downloadTimeRemainingLabel.setVisible(false);
            remainingTime.setVisible(false);

            // When idle, the inputs are enabled only if the logger holds data; otherwise all of
            // them, Cancel included, are disabled.
            if (isDownloadable((int) memoryUsed)) {
                downloadButton.setEnabled(true);

                if (!isSlowConnectionSpeedLocked()) {
                    slowConnectionButton.setEnabled(true);
                }
                commentText.setEnabled(true);
                commentLabel.setEnabled(true);
                cancelButton.setEnabled(false);

                // These warning checks run only when warningLabel has been set.
                if (warningLabel != null) {
                    if ((RuntimeOptions.isCalibration())) {
                        // The text and layout are changed only when the text differs. The layout
                        // is redone so the parent resizes to the longer notice.
                        if (!warningLabel.getText().equals(CALIBRATION_WARNING)) {
                            warningLabel.setText(CALIBRATION_WARNING);
                            warningLabel.getParent().layout(true);
                        }
                    } else if (!warningLabel.getText().equals("")) {
                        warningLabel.setText("");
                    }
                }
            } else {
                downloadButton.setEnabled(false);

                if (!isSlowConnectionSpeedLocked()) {
                    slowConnectionButton.setEnabled(false);
                }
                commentText.setEnabled(false);
                commentLabel.setEnabled(false);
                cancelButton.setEnabled(false);

                if (warningLabel != null) {
                    // When there is no data to download and the logger format is not RAWBIN00, the
                    // data-format warning is shown; with RAWBIN00 the label is cleared.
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
