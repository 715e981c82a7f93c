/*
 * Shows a progress dialog while LongRunningOperation exports a chart to PDF. run opens a window
 * with no parent shell. Opening it builds its contents, and createContents carries out the whole
 * export at that point. run then closes the window.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.views;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.JFreeChart;

public class ProgressMonitorForPDF extends ApplicationWindow {
    private final File file;
    private final int width;
    private final int height;
    private final JFreeChart chart;


    public ProgressMonitorForPDF(final File file, final int width, final int height, final JFreeChart chart) {
        super(null);
        this.file = file;
        this.width = width;
        this.height = height;
        this.chart = chart;
    }

    @Override
    protected Control createContents(final Composite parent) {

        final Shell shell = parent.getShell();

        try {

            // With fork true the export runs off the UI thread, while pmd.run still blocks here
            // until it finishes; cancelable false leaves the user no cancel button.
            final ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
            final boolean fork = true; // Run in separate thread
            final boolean cancelable = false; // User can't cancel
            pmd.run(fork, cancelable, new LongRunningOperation(file, width, height, chart));

        } catch (final InvocationTargetException e) {
            MessageDialog.openError(shell, Messages.RuskinChartPanel_2, Messages.RuskinChartPanel_15);
        } catch (final InterruptedException e) {
            MessageDialog.openInformation(shell, Messages.RuskinChartPanel_16, e.getMessage());
        }
        parent.pack();


        // No contents are created; the window only hosts the progress dialog.
        return null;
    }

    public void run() {
        open();

        // Closes this window's own shell once open() returns.
        close();
    }
}
