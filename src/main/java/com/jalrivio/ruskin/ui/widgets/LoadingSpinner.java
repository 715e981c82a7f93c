/*
 * Draws a rotating grey arc on a double-buffered canvas while an operation runs. start schedules a
 * chain of display timer callbacks, and each tick advances the angle and redraws. The paint
 * listener draws the arc only while running is true, so after stop the next repaint leaves the
 * canvas blank.
 */
package com.jalrivio.ruskin.ui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Loading spinner widget for indicating ongoing operations.
 */
public final class LoadingSpinner extends Canvas {

    private static final int SIZE = 20;                 // Spinner visual size (pixels)
    private static final int FRAME_INTERVAL_MS = 60;    // Animation frame interval
    private static final int ROTATION_STEP_DEG = 30;    // Degrees to rotate per frame
    private static final int ARC_SWEEP_DEG = 90;        // Arc length in degrees

    private int rotation = 0;
    private boolean running = false;

    public LoadingSpinner(final Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED);
        addPaintListener(this::onPaint);
        // Clearing running on dispose makes any pending tick return without scheduling another.
        addDisposeListener(e -> running = false);
    }

    @Override
    public Point computeSize(final int wHint, final int hHint, final boolean changed) {
        return new Point(SIZE, SIZE);
    }

    public void start() {
        // Guards against starting a second timer chain, which would advance the arc twice per
        // interval.
        if (running) {
            return;
        }
        running = true;
        getDisplay().timerExec(FRAME_INTERVAL_MS, this::tick);
    }

    public void stop() {
        running = false;
        if (!isDisposed()) {
            redraw();
        }
    }

    private void tick() {
        if (isDisposed() || !running) {
            return;
        }

        // At 30 degrees per 60 ms frame, a full turn takes twelve frames, or 720 ms.
        rotation = (rotation + ROTATION_STEP_DEG) % 360;
        redraw();
        getDisplay().timerExec(FRAME_INTERVAL_MS, this::tick);
    }

    private void onPaint(final PaintEvent e) {
        if (!running) {
            return;
        }

        e.gc.setAntialias(SWT.ON);

        final Rectangle bounds = getClientArea();
        final int margin = 2;
        // For a 20 by 20 client area, size is 16 and x and y are both 2, which centres the arc.
        final int size = Math.min(bounds.width, bounds.height) - 2 * margin;
        final int x = (bounds.width - size) / 2;
        final int y = (bounds.height - size) / 2;

        e.gc.setLineWidth(2);
        e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        // SWT angles run counter-clockwise, so negating the rotation moves the arc clockwise.
        e.gc.drawArc(x, y, size, size, -rotation, ARC_SWEEP_DEG);
    }
}
