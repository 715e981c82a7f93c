/*
 * Paints an instrument status bar onto a canvas. On each paint, it reads the current state from
 * the model and draws a rounded rectangle filled with the state's indicator colour, then the
 * state's message and a black outline. If reading the state throws, the unknown state is used
 * instead, so the bar still paints.
 */
package com.jalrivio.ruskin.ui.instrument.status.listener;

import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.exceptions.RBRFatalException;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;

public class StatusPaintListener implements PaintListener {

    private static final Logger LOG = Logger.getLogger(StatusPaintListener.class);

    private final ClientL2Model instrument;

    public StatusPaintListener(final ClientL2Model instrument) {
        Objects.requireNonNull(instrument);

        this.instrument = instrument;
    }

    @Override
    public void paintControl(PaintEvent e) {
        InstrumentState state = getInstrumentState();

        drawStatusBar(e, state.getMessage(), state.getColorIndicator());
    }

    private void drawStatusBar(PaintEvent e, String status, RGB rgb) {
        Canvas canvas = (Canvas)e.widget;
        GC gc = e.gc;
        setGcFlags(gc);
        gc.setForeground(Colours.BLACK);
        gc.setLineWidth(1);

        // A new Color is built from the state's RGB on every paint and released in the finally
        // block, even if drawing throws.
        Color background = new Color(gc.getDevice(), rgb);
        try {
            gc.setBackground(background);

            final int positionX = 0;
            final int positionY = 0;
            // One pixel comes off each size because SWT draws the outline one pixel past the given
            // width and height. Without it, the right and bottom edges would be clipped.
            final int width = canvas.getSize().x - 1;
            final int height = canvas.getSize().y - 1;
            final int arcRadius = WidgetUtilities.getArcRadius(width, height);
            gc.fillRoundRectangle(positionX, positionY, width, height, arcRadius, arcRadius);

            int stringVerticalOffset = ScreenUtils.getStringVerticalOffset(3, 0, -3, 4);

            // The text is drawn after the fill and transparent, so the colour shows behind it. The
            // outline comes last so nothing covers it.
            e.gc.drawString(status, 5, stringVerticalOffset, true);
            gc.drawRoundRectangle(0, 0, width, height, arcRadius, arcRadius);
        }
        finally {
            background.dispose();
        }
    }

    private InstrumentState getInstrumentState() {
        try {
            return instrument.getInstrumentState();
        }
        catch (RBRFatalException ex) {
            LOG.error("Unable to get instrument state");
            return L2State.UNKNOWN;
        }
    }

    private void setGcFlags(GC gc) {
        // Advanced mode goes on first because the antialias and interpolation settings depend on
        // it.
        gc.setAdvanced(true);
        gc.setAntialias(SWT.ON);
        gc.setTextAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
    }
}
