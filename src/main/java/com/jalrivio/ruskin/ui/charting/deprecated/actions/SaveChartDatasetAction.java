/*
 * Writes the dataset of the chart panel adapted from the window's current selection to a hex file
 * the user picks in a save dialog. The dialog opens in the folder of the last saved file, kept
 * under the "last saved" key in the Java user preferences, or else in the user's home directory.
 * On a successful write the path is added to the recent-files list. init must run first, since run
 * and writeFile use the stored window.
 */
package com.jalrivio.ruskin.ui.charting.deprecated.actions;

import com.jalrivio.ruskin.data.actions.RecentFileUtility;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.HexFileDataWriter;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.charting.deprecated.views.RuskinChartPanel;

import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This class allows the user to save a dataset as a new hex file. The user is
 * shown a new file input dialog box which defaults to the user home directory.
 */
public class SaveChartDatasetAction implements IWorkbenchWindowActionDelegate {
    private static final Logger LOG = Logger.getLogger(SaveChartDatasetAction.class);
    private IWorkbenchWindow window = null;

    @Override
    public void dispose() {
    }

    @Override
    public void init(IWorkbenchWindow window) {
        this.window = window;
        // The view lookup only feeds the log message; its result is not kept.
        IViewPart view = window.getActivePage().findView("StaticPlotView");
        LOG.info("init export action, window=" + window + ", view=" + view);
    }

    @Override
    public void run(IAction action) {

        RuskinChartPanel chartPanel = null;
        if (this.window == null)
            return;
        ISelection selection = window.getSelectionService().getSelection();
        // Only an adaptable selection can yield a chart panel; any other selection ends the action
        // silently.
        if (selection instanceof IAdaptable) {

            chartPanel = ((IAdaptable) selection).getAdapter(RuskinChartPanel.class);

        } else {
            return;
        }
        if (chartPanel == null) {
            LOG.info("Could not find RuskinChartPanel to export");
            return;
        }

        FileDialog dialog = new FileDialog(window.getShell(), SWT.SAVE);
        dialog.setText(Messages.SaveChartDatasetAction_DIALOG_TEXT);

        // determine which folder fileDialog should open in for speedy user
        // access
        Preferences prefs = Preferences.userRoot();
        // The stored value is a full file path, so its folder is cut off at the last separator;
        // for example, "/home/u/data/run1.hex" opens "/home/u/data". The home-directory default is
        // used as is.
        String curDir = prefs.get("last saved", System.getProperty("user.home"));
        if (!curDir.equals(System.getProperty("user.home")))
            curDir = curDir.substring(0, curDir.lastIndexOf(System.getProperty("file.separator")));
        dialog.setFilterPath(curDir);

        String output = dialog.open();

        if (output != null) {
            // Saved before writing, so a path whose write later fails is still remembered.
            prefs.put("last saved", output);
        }

        // Runs only when a file was chosen; a cancelled dialog ends the action without writing.
        if (output != null)
            writeFile(output, chartPanel.getRuskinDataset(), true);
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {

    }

    /**
     * Writing runs in the UI thread with a cancelable progress dialog, and try-with-resources
     * closes the writer afterward. Failures show an error dialog with the exception message
     * instead of being thrown.
     */
    public void writeFile(String output, IDataset set, boolean addToRecent) {
        boolean isForceWriteSucessful = false;

        // Show file writing progress
        ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(window.getShell());
        try {
            try (HexFileDataWriter writer = new HexFileDataWriter(output, set);) {
                progressMonitor.run(false, true, writer);
                isForceWriteSucessful = true;
            }
        } catch (Exception e) {
            MessageDialog.openError(window.getShell(), Messages.SaveChartDatasetAction_ERRORDIALOG_TITLE,
                    Messages.SaveChartDatasetAction_ERRORDIALOG_MESSAGE + " " + e.getMessage());
            e.printStackTrace();
        }

        // add file to the list of recently opened files
        if (isForceWriteSucessful && addToRecent) {
            RecentFileUtility.updateRecentFiles(output);
        }
    }
}
