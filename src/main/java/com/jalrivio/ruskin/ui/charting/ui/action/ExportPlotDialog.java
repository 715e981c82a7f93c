package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class ExportPlotDialog {
	private final String suggestedGraphFileName;

	public ExportPlotDialog(Display display) {
		this(display, RBRPreferences.getLastChartName());
	}

	public ExportPlotDialog(Display display, String graphFileName) {
		// An extension of .hex or .rsk is stripped once here and checked again in open();
		// stripping is idempotent for names like "a.rsk", but "a.rsk.rsk" loses one more extension
		// at open time.
		this.suggestedGraphFileName = getModifiedFilename(graphFileName);
	}

	private String getModifiedFilename(String fileName) {
		// A null name or one without a dot is returned unchanged. Only the last extension is
		// compared, case-insensitively: "cast.RSK" becomes "cast", and "cast.csv" stays as is.
		if (fileName != null && fileName.contains(".")) {

			// Remove if the extension present is .hex or .rsk
			int indexdot = fileName.lastIndexOf('.');
			String fileextension = fileName.substring(indexdot + 1);

			return "hex".equalsIgnoreCase(fileextension) || "rsk".equalsIgnoreCase(fileextension)
					? fileName.substring(0, indexdot) : fileName;
		}
		return fileName;
	}

	/**
	 * Opens and gets the choices from the user
	 * 
	 * @return a two element String array, first element is the graph extension
	 *         (pdf/png), second element is the full path; or null if cancelled
	 */
	public String[] open() {
		FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				SWT.SAVE);

		dialog.setFilterNames(new String[] { "PDF File", "PNG File" });
		dialog.setFilterExtensions(new String[] { "*.pdf", "*.png" });

		dialog.setFilterPath(RBRPreferences.getLastChartDirectory());
		dialog.setFileName(getModifiedFilename(suggestedGraphFileName));

		String name = dialog.open();
		if (name == null) {
			return null;
		}
		// file has been chosen
		String directory = name.substring(0, name.lastIndexOf(System.getProperty("file.separator")));
		String filename = name.substring(1 + name.lastIndexOf(System.getProperty("file.separator")));

		final String extension;
		// The extension follows the selected filter, not the typed name. The indices match the
		// arrays above: 0 is pdf, 1 is png, and any other index leaves it empty.
		int idx = dialog.getFilterIndex();
		String tempExtension = "";
		switch (idx) {
		case 0:
			tempExtension = "pdf";
			break;
		case 1:
			tempExtension = "png";
			break;
		default:
			break;
		}
		extension = tempExtension;
		RBRPreferences.setLastChartDirectory(directory);
		RBRPreferences.setLastChartName(filename);
		RBRPreferences.setLastChartExtension(extension);
		// The returned path is the name as chosen, without appending the extension.
		return new String[] { extension, name };
	}
}
