package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.exceptions.RBRInstrumentException;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;

/**
 * A {@link PaintListener} which draws the memory utilisation bar for an instrument. Represents data as
 * either download progress (when a download is ongoing) or memory utilisation (the remainder of the time).
 */
public class MemoryPaintListener implements PaintListener {

    private static final Logger LOG = Logger.getLogger(MemoryPaintListener.class);

    private static final String MEMORY_USED_LABEL = Messages.ConfigurationPage_MEMORY_USED_LABEL;

    private static final String SAMPLES_LABEL = Messages.ConfigurationPage_SAMPLES_LABEL;

    private int memoryEstimate;
    private String memoryText = "";
    private int canvasRedrawCalls = 0;
    private long samplesInMemory;

    private final ClientL2Model instrument;

    /**
     * Constructor.
     *
     * @param instrument The instrument on which the memory painter operates.
     */
    public MemoryPaintListener(final ClientL2Model instrument) {
        this.instrument = instrument;
    }

    /**
     * Paints the memory bar for the given event's canvas.
     *
     * @param event The paint event that triggered the repaint.
     */
    @Override
    public void paintControl(PaintEvent event) {
        try {
            if (instrument.isDownloading()) {
                updateDownloadEstimates();
            } else {
                updateMemoryEstimates();
            }
            paintMemoryBar(event);
        } catch (RBRInstrumentException e) {
            LOG.error("Failed to update instrument memory display: " + e.getMessage());
        }
    }

    /**
     * Returns the vertical offset (in pixels) used to position the memory text within the bar.
     *
     * @return The vertical offset, in pixels.
     */
    private int getVerticalOffset() {
        return ScreenUtils.getStringVerticalOffset(4, 1, -1, 3);
    }

    /**
     * Paints the memory/download progress bar on the given canvas, colouring it according to the
     * current utilisation and setting a tooltip with the approximate sample count.
     *
     * @param e The paint event whose canvas and graphics context will be used.
     */
    private void paintMemoryBar(PaintEvent e) {
        Canvas canvas = (Canvas) e.widget;
        // One pixel less than the canvas size so the one-pixel outline stays inside the canvas.
        final int maxX = canvas.getSize().x - 1;
        final int maxY = canvas.getSize().y - 1;
        int filledWidth = 0;

        // An estimate of 0 or below leaves the bar empty; between 1 and 100 the fill is
        // proportional, e.g. a 201 pixel wide canvas at 50 gives 100 pixels.
        if (memoryEstimate > 0 && memoryEstimate <= 100) {
            filledWidth = (maxX * memoryEstimate) / 100;
        }

        if (memoryEstimate > 100) {
            // Over 100 fills the full width and turns the bar red.
            filledWidth = maxX + 1;
        }

        final Color color;
        if (memoryEstimate > 100) {
            color = Colours.RED;
        } else {
            color = Colours.GREEN;
        }

        e.gc.setForeground(color);
        e.gc.setLineWidth(1);

        final int roundedCornerRadius = 10;

        e.gc.drawRoundRectangle(0, 0, maxX, maxY, roundedCornerRadius, roundedCornerRadius);

        e.gc.setBackground(color);

        // Fills narrower than the corner radius are skipped because the rounded fill cannot be
        // drawn that small; e.g. 3 percent of a 200 pixel bar is 6 pixels and shows only the
        // outline.
        if (filledWidth > roundedCornerRadius) {
            e.gc.fillRoundRectangle(0, 0, filledWidth, maxY, roundedCornerRadius, roundedCornerRadius);
        }

        e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        e.gc.drawString(memoryText, 5, getVerticalOffset(), true);

        // canvasRedrawCalls cycles 0, 1, 0, 1 so the tooltip is set on the paint where it is 0.
        if (RuntimeOptions.isWindows()) {
            // On Windows the tooltip is set on every repaint.
            canvas.setToolTipText("~" + samplesInMemory + " " + SAMPLES_LABEL);
        } else {
            // Elsewhere the tooltip is only set on every other repaint to limit flicker.
            if (canvasRedrawCalls == 0) {
                canvas.setToolTipText("~" + samplesInMemory + " " + SAMPLES_LABEL);
            } else if (canvasRedrawCalls == 1) {
                canvasRedrawCalls = -1;
            }
            canvasRedrawCalls++;
        }

        // During a download the sample count is stale, so the tooltip is cleared after being set
        // above.
        if (instrument.isDownloading()) {
            canvas.setToolTipText(null);
        }

    }

    /**
     * Updates the memory-bar estimate and text from the instrument while a download is ongoing,
     * showing either the remaining download time or an accumulating indicator.
     *
     * @throws RBRInstrumentException if the instrument's download progress or remaining time
     *         cannot be read.
     */
    private void updateDownloadEstimates() throws RBRInstrumentException {
        memoryEstimate = (int) instrument.getDownloadProgress();
        final int timeRemaining = instrument.getDownloadTimeRemaining();
        // Remaining times above one day show the accumulating label instead; e.g. 3725 seconds
        // formats as 01:02:05.
        memoryText = timeRemaining > 24 * 3600
                ? Messages.ConfigurationPage_DOWNLOAD_ACCUMULATING_LABEL 
                : Messages.ConfigurationPage_DOWNLOAD_REMAINING_LABEL + " "
                        + String.format(Locale.ENGLISH, "%02d:%02d:%02d", timeRemaining / 3600,
                                (timeRemaining % 3600) / 60, timeRemaining % 60);
    }

    /**
     * Updates the memory-bar estimate and text from the instrument's current memory usage, also
     * computing the approximate number of samples held in memory.
     *
     * @throws RBRInstrumentException if the instrument's memory usage or capacity cannot be read.
     */
    private void updateMemoryEstimates() throws RBRInstrumentException {

        final long memInUse = instrument.getMemoryUsed();
        final long memoryCapacity = instrument.getMemoryCapacity();

        if (instrument.getDataFormat() != L2DataFormat.NONE && memoryCapacity > 0) {

            // Percentage of capacity; the capacity check above rules out division by zero.
            final double value = memInUse * 100.0 / memoryCapacity;

            if (value == 0.0) {
                memoryText = MEMORY_USED_LABEL + ": 0%";
                memoryEstimate = 0;
            } else if (value < 1) {
                memoryText = MEMORY_USED_LABEL + ": <1%";
                // Small nonzero usage is drawn as 3 so the bar is not empty, though 3 percent of
                // most bars still falls under the fill threshold.
                memoryEstimate = 3;
            } else {
                memoryText = String.format(Locale.ENGLISH, MEMORY_USED_LABEL + ": %3.2f ", value) + "%";
                // Truncates, so 99.9 percent draws as 99; anything over 100 switches to red.
                memoryEstimate = (int) value;
            }

            final int len = instrument.getInstrumentChannels().length;
            // No channels means no sample size, so the count is 0 instead of dividing by zero.
            samplesInMemory = len == 0
                    ? 0
                    : Math.max(0, (memInUse - instrument.getMemoryHeaderLength() - 4) / ((long)4 * len));
        } else {
            samplesInMemory = 0;
            memoryText = Messages.ConfigurationPage_STORAGE_DISABLED_LABEL;
            memoryEstimate = 0;
        }
    }

}
