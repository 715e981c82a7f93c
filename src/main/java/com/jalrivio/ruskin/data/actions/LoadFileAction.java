package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.filereaders.SkinnyRSKDBReader;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.AbstractFileDataReader;
import com.jalrivio.ruskin.database.sqlite.RskFileException;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Class LoadFileAction opens logger data files chosen in a file dialog. The supported file types are listed in
 * SUPPORTED_FILE_TYPES.
 */
public class LoadFileAction implements IWorkbenchWindowActionDelegate {

    private static final Logger LOG = Logger.getLogger(LoadFileAction.class);

    private static final String ALL_SUPPORTED_FILES = Messages.LoadFileAction_ALL_SUPPORTED_FILES;

    /**
     * The order here sets the order of the per-type filters shown after the combined "all
     * supported" entry.
     */
    private static final RBRFileTypeID[] SUPPORTED_FILE_TYPES = new RBRFileTypeID[] { RBRFileTypeID.HEX,
            RBRFileTypeID.DAT, RBRFileTypeID.MLHEX, RBRFileTypeID.RSK, RBRFileTypeID.BIN, RBRFileTypeID.ZIP };

    /**
     * Index 0 is the combined entry; index i+1 matches SUPPORTED_FILE_TYPES[i]. FILTER_NAMES and
     * FILTER_EXTENSIONS must stay the same length and order, because the selected filter index is
     * used with both arrays.
     */
    private static final String[] FILTER_NAMES = Stream
            .concat(Stream.of(ALL_SUPPORTED_FILES), Arrays.stream(SUPPORTED_FILE_TYPES).map(RBRFileTypeID::getFilterLabel))
            .toArray(String[]::new);

    private static final String[] FILTER_EXTENSIONS = Stream
            .concat(Stream.of(RBRFileTypeID.getFileFilterExtension(SUPPORTED_FILE_TYPES)), Arrays.stream(SUPPORTED_FILE_TYPES)
                    .map(RBRFileTypeID::getFilterExtension))
            .toArray(String[]::new);

    // Download properties passed on to the file open job
    private DownloadProperties properties = new DownloadProperties();

    /**
     * Constructor for Load File Action Class
     * 
     * @param properties
     *            Input download properties
     */
    public LoadFileAction(DownloadProperties properties) {

        super();

        this.properties = properties;
    }

    public LoadFileAction() {

        super();
    }

    @Override
    public void dispose() {

    }

    @Override
    public void init(IWorkbenchWindow window) {

    }

    /**
     * <p>
     * Opens the passed in file synchronously on the display thread, showing a progress dialog.
     * </p>
     * 
     * @param path
     *            String path of file to open
     * @param storeName
     *            boolean value of storing file name in preferences recently opened files
     */
    public void openFileAsync(final String path, final boolean storeName) {

        try {
            Display.getDefault().syncExec(() -> {
                ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(PlatformUI.getWorkbench().
                        getModalDialogShellProvider().getShell());
                openFileAsync(progressMonitor, path, storeName);
            });

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Opens a file from the UI thread, in a forked job with a progress dialog, as openFileAsync
     * does. Failures while reading are reported to the user by the job.
     * 
     * @param path
     *            String path of file to open
     * @param storeName
     *            boolean value of storing file name in preferences recently opened files
     * @throws RBRFileException
     *             if there is no file at path, in which case nothing is opened
     */
    public void openFile(final String path, final boolean storeName) throws RBRFileException {
        if (path == null || !new File(path).isFile()) {
            throw new RBRFileException(String.format("File %s does not exist", path));
        }
        ProgressMonitorDialog progressMonitor = new ProgressMonitorDialog(PlatformUI.getWorkbench().
                getModalDialogShellProvider().getShell());
        openFileAsync(progressMonitor, path, storeName);
    }

    /**
     * Method opens files in a forked job
     * 
     * @param progressMonitor
     *            ProgressMonitorDialog used to update file loading progress
     * @param path
     *            String path of file to open
     * @param storeName
     *            boolean value of storing file name in preferences
     */
    private void openFileAsync(final ProgressMonitorDialog progressMonitor, final String path, final boolean storeName) {

        final IRunnableWithProgress job = new OpenFileJob(progressMonitor, path, storeName, properties);

        try {
            // fork the job, dialog is not cancelable
            progressMonitor.run(true, false, job);
        } catch (InvocationTargetException e) {
            ((OpenFileJob) job).handleFileOpenError(path, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens an rsk file with the skinny reader on the display thread.
     * 
     * @param location
     *            String path of file to open
     * @param properties
     *            Download Properties object containing conversion properties
     *
     */
    public static void openSkinnyFile(final String location, final DownloadProperties properties) {

        // Runs on the display thread because the nested call builds a progress dialog and may show
        // error dialogs. RBRFileException is only logged here, so the caller gets no failure
        // signal.
        Display.getDefault().syncExec(() -> {
            try {
                LoadFileAction.openSkinnyFile(location, true, properties);
            } catch (RBRFileException e) {
                LOG.error(e.getMessage());
            }
        });
    }

    /**
     * Opens an rsk file with the skinny reader.
     * 
     * @param path
     *            String path of file to open
     * @param storeName
     *            boolean value of storing file name in preferences
     * @param properties
     *            Download Properties object containing conversion properties
     * @throws RBRFileException
     *             if the file does not exist, is not an rsk file or cannot be read
     *
     */
    public static void openSkinnyFile(final String path, final boolean storeName, final DownloadProperties properties)
            throws RBRFileException {

        // Stays false on every failure path, so only a successful read adds the path to the recent
        // files list.
        boolean fileRead = false;
        File f = new File(path);
        if (!f.exists()) {
            throw new RskFileException(String.format("%s does not exist.", path));
        }

        // show progress when loading a large dataset

        ProgressMonitorDialog readProgressMonitor = new ProgressMonitorDialog(PlatformUI.getWorkbench()
                .getModalDialogShellProvider().getShell());
        try {
            // The part after the last dot, lower-cased, selects the type; "Data.RSK" gives "rsk".
            // A name without a dot uses the whole name, since lastIndexOf returns -1.
            String extension = f.getName().toLowerCase(Locale.ROOT).substring(f.getName().lastIndexOf(".") + 1);
            RBRFileTypeID type = RBRFileTypeID.get(extension);
            switch (type) {

            case RSK:
                AbstractFileDataReader reader = new SkinnyRSKDBReader(f, properties);
                // Forked and cancelable: cancelling throws InterruptedException, which deletes the
                // file below.
                readProgressMonitor.run(true, true, reader);
                reader.close();
                fileRead = true;
                break;
            default:
                throw new RBRFileException("Selected file is not a RSK file");
            }
        } catch (InvocationTargetException e) {
            // An OutOfMemoryError inside the reader gets a longer message telling the user to
            // close files; any other cause gets the plain error.
            if (e.getCause() instanceof OutOfMemoryError) {
                MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                        Messages.LoadFileAction_DIALOG_ERROR_TITLE,
                        Messages.LoadFileAction_DIALOG_ERROR_MSG + " " + path
                        + "\r\n\r\n"
                        + Messages.LoadFileAction_OUT_OF_MEMORY_ERROR_MSG
                        + "\r\n"
                        + Messages.LoadFileAction_CLOSE_FILES_ERROR_MSG);
                LOG.error("Error opening file: OutOfMemoryError - " + e.getCause().getMessage());
            } else {
                MessageDialog.openError(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                        Messages.LoadFileAction_DIALOG_ERROR_TITLE,
                        Messages.LoadFileAction_DIALOG_ERROR_MSG + " " + path);
            }
            LOG.error("Error opening file: " + path);
            LOG.error(e.getCause().getMessage() + e.getMessage());
        } catch (InterruptedException e) {
            // delete the file on cancellation
            f.delete();
            Thread.currentThread().interrupt();
        } catch (final Exception e) {
            LOG.error(e.getMessage());
            // rethrow as RBRFileException
            throw new RBRFileException(e.getMessage());
        }

        if (storeName && fileRead) {
            // update list of recently opened files
            RecentFileUtility.updateRecentFiles(path);
        }
    }

    @Override
    public void run(final IAction action) {

        // The style value is passed unchanged to RSKFileDialog.
        RSKFileDialog dialog = new RSKFileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                69698);
        dialog.setText(Messages.LoadFileAction_DIALOG_TEXT);

        String path = RBRPreferences.getDataStoreDirectory();
        String lastDataTypeOpen = RBRPreferences.getLastDataTypeOpened();
        // Defaults to the combined filter when the saved name matches no entry, for example after
        // a label change.
        int index = 0;
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            String name = FILTER_NAMES[i];
            if (name.equals(lastDataTypeOpen)) {
                index = i;
                break;
            }
        }

        dialog.setFilterPath(path);

        dialog.setFilterNames(FILTER_NAMES);
        dialog.setFilterExtensions(FILTER_EXTENSIONS);
        dialog.setFilterIndex(index);

        path = dialog.open();

        if (path != null) {
            RBRPreferences.setDataStoreDirectory(dialog.getFilterPath());
            // The chosen filter name is stored so the next dialog starts on the same filter.
            RBRPreferences.setLastDataTypeOpened(FILTER_NAMES[dialog.getFilterIndex()]);
            String[] filenames = dialog.getFileNames();
            for (String filename : filenames) {
                // If the name does not exist under the filter path, it is opened as given, as if
                // it were already a full path. Files open one after another, each waiting for the
                // previous one to finish.
                if (!new File(dialog.getFilterPath() + File.separator + filename).exists()) {

                    // seems an absolute path specified
                    openFileAsync(filename, true);
                } else {
                    openFileAsync(dialog.getFilterPath() + File.separator + filename, true);
                }
            }
        }
    }

    @Override
    public void selectionChanged(final IAction action, final ISelection selection) {

    }

}
