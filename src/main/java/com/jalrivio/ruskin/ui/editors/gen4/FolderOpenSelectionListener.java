/*
 * Opens the folder that holds a given file when its widget is selected, but only after checking
 * that the folder exists.
 */
package com.jalrivio.ruskin.ui.editors.gen4;

import com.jalrivio.ruskin.data.io.FileUtilities;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class FolderOpenSelectionListener extends SelectionAdapter {

    @SuppressWarnings("hiding")
    private static final Logger LOG = Logger.getLogger(FolderOpenSelectionListener.class);

    private final String fileFullPath;

    public FolderOpenSelectionListener(String fileFullPath) {
        this.fileFullPath = fileFullPath;
    }

    @Override
    @SuppressWarnings("nls")
    public void widgetSelected(SelectionEvent event) {
        // getParentFile returns null for a path with no parent part, such as a bare "data.rsk",
        // and the warning then reads "null".
        final File folder = new File(fileFullPath).getParentFile();
        if (folder == null || !folder.exists()) {
            LOG.warn("Folder does not exist: " + folder);
            return;
        }

        FileUtilities.openFile(folder);
    }
}
