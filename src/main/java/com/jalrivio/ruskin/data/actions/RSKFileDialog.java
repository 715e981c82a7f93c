/*
 * Wraps an SWT file dialog so callers can ask for one or more file paths. Normally every call
 * passes straight through to that dialog. When RuntimeOptions reports a UI test, open() instead
 * asks for a typed path string, and the name and path getters parse that string. In test mode
 * open() must run first, since the getters read what it stored.
 */
package com.jalrivio.ruskin.data.actions;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Wrapper class for a RSKFileDialog.  This would normally behave as an actual
 * file dialog, but when running UI tests, asks for the file path in a text input dialog.
 */
public class RSKFileDialog {
	/**
	 * Path text typed into the test input dialog, with several paths joined by FILE_SEPARATOR;
	 * stays null until open() succeeds in test mode.
	 */
	private String file;
	/**
	 * Parent for the test input dialog; only the two-argument constructor sets it.
	 */
	private Shell shell;
	private final FileDialog realDialog;
	
	/**
	 * Builds the dialog on the workbench's modal shell, titles it, starts it in the last data
	 * directory from preferences and selects the first filter.
	 */
	public static RSKFileDialog get(String[] filterNames, String[] filterExtensions) {
		
		RSKFileDialog dialog = new RSKFileDialog(
				PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 69698);
		dialog.setText(Messages.LoadFileAction_DIALOG_TEXT);
		dialog.setFilterPath(RBRPreferences.getLastDataDirectory());
		dialog.setFilterNames(filterNames);	
		dialog.setFilterExtensions(filterExtensions);				
		dialog.setFilterIndex(0);
		return dialog;
	}
	
	public RSKFileDialog(Shell parent) {
		this.realDialog = new FileDialog(parent);
	}
	
	public RSKFileDialog(Shell parent, int style) {
		this.realDialog = new FileDialog(parent, style);
		this.shell = parent;
	}
	
	/**
	 * Returns the text after the last platform separator, e.g. "/d/a.rsk" gives "a.rsk" where the
	 * separator is "/". Null, a string with no separator, or one ending in a separator gives "".
	 */
	private String extractFileName(String file) {
		if (file != null) {
			int n = file.lastIndexOf(File.separator);
			if (n != -1 && n != file.length() - 1) {
				return file.substring(n + 1);
			}
		}
		return "";
	}

	/**
	 * Keeps only the first of several joined paths, then drops its last segment, so
	 * "/d/a.rsk;/e/b.rsk" becomes "/d". Null or a path with no separator gives "".
	 */
	private String extractFilePath(String file) {
		if (file != null) {
			int n = file.indexOf(FILE_SEPARATOR);
			if (n != -1) {
				file = file.substring(0, n);
			}
			n = file.lastIndexOf(File.separator);
			if (n != -1) {
				return file.substring(0, n);
			}
		}
		return "";
	}
	private static final String FILE_SEPARATOR = ";";


	public String getFileName() {
		if (RuntimeOptions.isUITest()) {
			return extractFileName(file);
		}
		return realDialog.getFileName();
	}

	public String[] getFileNames() {
		if (RuntimeOptions.isUITest()) {
			if (file != null) {
				// Each joined path becomes its bare name, so "/d/a.rsk;/d/b.rsk" gives ["a.rsk",
				// "b.rsk"]; with nothing typed yet the real dialog answers instead.
				String[] allFiles = file.split(FILE_SEPARATOR);
				for (int i = 0; i < allFiles.length; i++) {
					allFiles[i] = extractFileName(allFiles[i]);
				}
				return allFiles;
			}
		}
		return realDialog.getFileNames();
	}

	public String[] getFilterExtensions() {
		return realDialog.getFilterExtensions();
	}

	public int getFilterIndex() {
		return realDialog.getFilterIndex();
	}

	public String[] getFilterNames() {
		return realDialog.getFilterNames();
	}

	public String getFilterPath() {
		if (RuntimeOptions.isUITest()) {
			return extractFilePath(file);
		}
		return realDialog.getFilterPath();
	}

	/* Returns the dialog's title bar text. */

	public String getText() {
		return realDialog.getText();
	}

	public String open() {
		if (RuntimeOptions.isUITest()) {
			// Titles the input box with an empty string and uses the real dialog's text as the
			// prompt, with an empty initial value and no validator.
			InputDialog realDialog = new InputDialog(shell, "",
					this.realDialog.getText(), "", null);
			if (realDialog.open() == IDialogConstants.OK_ID) {
				// Stored so the getters above can parse it; a cancel returns null and leaves any
				// earlier value in place.
				file = realDialog.getValue();
				return file;
			} else {
				return null;
			}
		}
		return realDialog.open();
	}

	public void setFileName(String string) {
		realDialog.setFileName(string);
	}

	public void setFilterExtensions(String[] extensions) {
		realDialog.setFilterExtensions(extensions);
	}
	

	public void setFilterIndex(int index) {
		realDialog.setFilterIndex(index);
	}

	public void setFilterNames(String[] names) {
		realDialog.setFilterNames(names);
	}

	public void setFilterPath(String string) {
		realDialog.setFilterPath(string);
	}

	public void setText(String string) {
		realDialog.setText(string);
	}

}
