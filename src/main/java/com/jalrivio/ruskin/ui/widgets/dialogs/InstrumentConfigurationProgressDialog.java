package com.jalrivio.ruskin.ui.widgets.dialogs;

import com.jalrivio.ruskin.ui.core.Colours;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog with no buttons that animates while a ConfigurationWork runs on a background
 * thread, and closes itself when the work ends.
 */
public class InstrumentConfigurationProgressDialog extends Dialog
{
    private static final int CANVAS_WIDTH     = 320;
    private static final int CANVAS_HEIGHT    = 120;
    /**
     * About 30 frames per second.
     */
    private static final int FRAME_INTERVAL_MS   = 33;
    private static final long ANIMATION_PERIOD_MS = 2000L;
    private static final int DOTS_PER_ROW = 3;
    private static final int DOT_RADIUS   = 4;

    @FunctionalInterface
    public interface ConfigurationWork { void run() throws Exception; }

    private final String title;
    private final String statusMessage;
    private final ConfigurationWork work;
    /**
     * Written by the worker thread and read on the UI thread after open() returns; atomic so the
     * read sees the write.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();

    private Canvas canvas;
    private Thread worker;

    public InstrumentConfigurationProgressDialog(final Shell parentShell, final String title, final String statusMessage,
                                                 final ConfigurationWork work)
    {
        super(parentShell);

        // No close box in the style; with handleShellCloseEvent also ignoring close requests, the
        // user cannot dismiss the dialog while the work runs.
        setShellStyle(SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);

        this.title = title;
        this.statusMessage = statusMessage;
        this.work = work;
    }

    /**
     * Opens the modal animation dialog, runs the work on a background thread, and once work is complete
     * closes the dialog.
     */
    public void runAndWait() throws Exception
    {
        // The worker starts before open(), so a very fast job may queue its close before the shell
        // exists; the close runnable runs from the event loop that open() starts, and by then the
        // shell has been created.
        worker = new Thread(this::runWork, "InstrumentConfiguration");
        // Daemon so a stuck job cannot keep the JVM alive on exit.
        worker.setDaemon(true);
        worker.start();

        // open starts the animation and blocks until closed
        open();

        // Re-throw any error thrown by the work, so callers can react.
        var t = failure.get();

        // Checked exceptions are rethrown as they are; Errors and other Throwables are wrapped
        // because this method only declares Exception.
        if (t instanceof Exception e)
        {
            throw e;
        }
        else if (t != null)
        {
            throw new RuntimeException(t);
        }
    }

    private void runWork()
    {
        try
        {
            work.run();
        }
        catch (Throwable t)
        {
            failure.set(t);
        }
        finally
        {
            // worker is done, close the dialog on the SWT thread
            Display.getDefault().asyncExec(() ->
            {
                var shell = getShell();

                // The shell may already be gone, so close() is skipped then.
                if (shell != null && !shell.isDisposed())
                {
                    close();
                }
            });
        }
    }

    @Override
    protected void handleShellCloseEvent()
    {
        // ignore a window close until the worker is done
        if (worker != null && worker.isAlive())
        {
            return;
        }

        super.handleShellCloseEvent();
    }

    @Override
    protected Point getInitialLocation(Point initialSize)
    {
        var parent = getParentShell();

        if (parent == null)
        {
            return super.getInitialLocation(initialSize);
        }

        var bounds = parent.getBounds();
        // Centres on the parent shell; if the dialog is larger the offset goes negative and it
        // overhangs the parent evenly.
        var x = bounds.x + (bounds.width - initialSize.x) / 2;
        var y = bounds.y + (bounds.height - initialSize.y) / 2;

        return new Point(x, y);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        getShell().setText(title);

        var area = (Composite)super.createDialogArea(parent);

        var layout = new GridLayout(1, false);
        layout.marginWidth  = 16;
        layout.marginHeight = 16;
        area.setLayout(layout);

        canvas = new Canvas(area, SWT.DOUBLE_BUFFERED);
        var canvasData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        canvasData.widthHint  = CANVAS_WIDTH;
        canvasData.heightHint = CANVAS_HEIGHT;
        canvas.setLayoutData(canvasData);
        canvas.addPaintListener(this::paint);

        var status = new Label(area, SWT.CENTER);
        status.setText(statusMessage);
        status.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        // Starts the frame loop; tick stops rescheduling once the canvas is disposed, which ends
        // the loop after close.
        scheduleNextFrame();

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // no buttons: the dialog cannot be cancelled and is closed automatically once the work is done
    }

    private void scheduleNextFrame()
    {
        Display.getDefault().timerExec(FRAME_INTERVAL_MS, this::tick);
    }

    private void tick()
    {
        if (canvas == null || canvas.isDisposed())
        {
            return;
        }

        canvas.redraw();
        scheduleNextFrame();
    }

    private void paint(PaintEvent e)
    {
        var gc = e.gc;
        gc.setAntialias(SWT.ON);

        var red = Colours.VENETIAN_RED;
        gc.setBackground(red);
        gc.setForeground(red);
        gc.setLineWidth(2);

        var iconW = 60;
        var iconH = 60;
        var iconY = (CANVAS_HEIGHT - iconH) / 2;
        var leftIconX  = 20;
        // Mirrors the left margin: 320 - 20 - 60 = 240.
        var rightIconX = CANVAS_WIDTH - leftIconX - iconW;

        drawLaptop(gc, leftIconX, iconY, iconW, iconH);
        drawLogger(gc, rightIconX, iconY, iconW, iconH);

        // dots move between the two devices
        var pathLeft = leftIconX + iconW + 8;
        var pathRight = rightIconX - 8;
        // The path runs from 88 to 232, so it is 144 px long.
        var pathLength = pathRight - pathLeft;
        var upperY = 50;
        var lowerY = 70;

        // Fraction 0..1 of a 2 s cycle, from wall-clock time so the speed does not depend on how
        // often frames are painted.
        var phase = (double)(System.currentTimeMillis() % ANIMATION_PERIOD_MS) / ANIMATION_PERIOD_MS;

        for (int i = 0; i < DOTS_PER_ROW; i++)
        {
            // offset each dot's phase so they are spread evenly along the row
            var dotPhase = (phase + (double)i / DOTS_PER_ROW) % 1.0;

            // bell curve--dots fade in at the start of the path and fade out before they reach the end
            var alpha = (int)(255.0 * Math.sin(dotPhase * Math.PI));
            // sin over 0..pi stays within 0..255, but the clamp keeps rounding from going out of
            // range.
            gc.setAlpha(Math.max(0, Math.min(255, alpha)));

            // top row--Laptop to Logger
            var xRight = pathLeft + (int)(dotPhase * pathLength);
            gc.fillOval(xRight - DOT_RADIUS, upperY - DOT_RADIUS, 2 * DOT_RADIUS, 2 * DOT_RADIUS);

            // bottom row--Logger to Laptop
            var xLeft = pathRight - (int)(dotPhase * pathLength);
            gc.fillOval(xLeft - DOT_RADIUS, lowerY - DOT_RADIUS, 2 * DOT_RADIUS, 2 * DOT_RADIUS);
        }

        // Restore full opacity so later drawing on this GC is not left translucent.
        gc.setAlpha(255);
    }

    // Draws a laptop icon on the specified area
    private void drawLaptop(GC gc, int x, int y, int w, int h)
    {
        // For h = 60: the screen is 39 px tall, the base starts 42 px down and is 17 px tall,
        // ending 1 px short of the bottom.
        var screenH  = (int)(h * 0.65);
        var baseTop  = y + screenH + 3;
        var baseH    = h - screenH - 4;

        // screen outline with a filled inner screen
        gc.drawRoundRectangle(x + 4, y, w - 8, screenH, 6, 6);
        gc.fillRoundRectangle(x + 9, y + 5, w - 18, screenH - 10, 4, 4);

        // trapezoidal base wider at bottom
        var basePoly = new int[]
        {
            x,         baseTop + baseH,
            x + w,     baseTop + baseH,
            x + w - 6, baseTop,
            x + 6,     baseTop,
        };
        gc.fillPolygon(basePoly);
    }

    // Draws a logger icon on the specified area
    private void drawLogger(GC gc, int x, int y, int w, int h)
    {
        // For w = 60 the body is 24 px wide and centred at x + 18; the 14 px mast leaves a 46 px
        // body.
        var bodyW = (int)(w * 0.4);
        var bodyX = x + (w - bodyW) / 2;

        var postH = 14;

        var bodyY = y + postH;
        var bodyH = h - postH;

        // body
        gc.fillRoundRectangle(bodyX, bodyY, bodyW, bodyH, 6, 6);

        // antenna mast
        var postW = 3;
        var postX = bodyX + bodyW - postW - 2;

        gc.fillRectangle(postX, y, postW, postH);

        // pennant
        var flagW = 9;
        var flagH = 6;

        // The flag hangs to the left of the mast with a 2 px gap.
        var flagX = postX - flagW - 2;
        var flagY = y + 1;

        gc.fillRoundRectangle(flagX, flagY, flagW, flagH, 3, 3);
    }
}
