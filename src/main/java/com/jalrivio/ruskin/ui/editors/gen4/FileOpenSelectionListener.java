/*
 * Opens the file at the path it was given when its widget is selected, by passing it to
 * FileUtilities.openFile. The path is fixed at construction and is not checked for existence
 * first.
 */
package com.jalrivio.ruskin.ui.editors.gen4;

import com.jalrivio.ruskin.data.io.FileUtilities;

import java.io.File;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class FileOpenSelectionListener extends SelectionAdapter {

    private final String fileFullPath;

    public FileOpenSelectionListener(String fileFullPath) {
        this.fileFullPath = fileFullPath;
    }

    @Override
    @SuppressWarnings("nls")
    public void widgetSelected(final SelectionEvent event) {
        FileUtilities.openFile(new File(fileFullPath));
    }
}
