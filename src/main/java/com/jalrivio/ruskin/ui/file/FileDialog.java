/*
 * Builds a multi-select SWT open dialog whose one filter entry (label and extension) comes from
 * the given file type; the caller opens it and reads the chosen files.
 */
package com.jalrivio.ruskin.ui.file;

import com.jalrivio.ruskin.data.actions.RSKFileDialog;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class FileDialog {

	public static RSKFileDialog getOpenFileDialog(Shell shell, RBRFileTypeID fileType, String path, String activeTemplate) {

		RSKFileDialog dlg = new RSKFileDialog(shell, SWT.OPEN | SWT.MULTI);

		dlg.setFilterNames(new String[] { fileType.getFilterLabel() });
		dlg.setFilterExtensions(new String[] { fileType.getFilterExtension() });

		return dlg;

	}

}
