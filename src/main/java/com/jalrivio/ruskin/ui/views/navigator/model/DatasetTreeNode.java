/*
 * Navigator leaf node wrapping one dataset, shown as its plain filename with any recognised
 * dataset extension removed. getDisplayFileName saves the last extension it found in the
 * fileExtension field, and getToolTip reads that field to add the extension back, so the tooltip
 * depends on getText or getColumnText having run first. Equality and hashing follow the wrapped
 * dataset. Asking for an adapter of any type the dataset is already an instance of returns the
 * dataset itself.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IDatasetTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.painter.DatasetNodePainter;
import com.jalrivio.ruskin.ui.views.navigator.painter.NodePainter;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class DatasetTreeNode extends AbstractTreeNode implements IDatasetTreeNode {

	/**
	 * Read once per class; an extension matches an entry here ignoring case.
	 */
	private static String[] validFileExtensions = FileUtilities.getValidDatasetFileExtensions();

	private String fileExtension;

	public DatasetTreeNode(IDataset dataset, StructuredViewer viewer) {
		super(dataset, viewer);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Against a RuskinDataset the result is that dataset's equals on the wrapped one; other
		// objects fall back to the inherited identity check.
		if (obj instanceof RuskinDataset) {
			return obj.equals(getDataset());
		}

		return super.equals(obj);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Types the dataset already implements are answered with the dataset before the platform
		// adapter manager is asked.
		if (adapter.isInstance(this.getDataset())) {
			return adapter.cast(this.getDataset());
		}
		return (T) (Platform.getAdapterManager().getAdapter(this, adapter));
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			return Activator.getDefault().getImageRegistry().get("icons/navigator/build_exec.gif"); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public String getColumnText(int columnIndex) {
		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			return getDisplayFileName(this.getDataset().getFilenamePlain());
		}
		return ""; //$NON-NLS-1$
	}

	@Override
	public NodePainter getPainter() {
		return DatasetNodePainter.INSTANCE;
	}

	@Override
	public IDataset getDataset() {
		return (IDataset) getOriginalObject();
	}

	/**
	 * @param fileName
	 * @return display name up to the LAST period e.g. 'example.tr1' with valid file extension ('.tr1') gets returned as 'example'
	 */
	private String getDisplayFileName(String fileName) {
		int indexOfDot = fileName.lastIndexOf("."); //$NON-NLS-1$
		// Requiring the dot past index 0 leaves names with no dot, or whose only dot is the first
		// character, unchanged.
		if (indexOfDot > 0) {
			// Saved even when the extension is not in the valid list, and not reset by a call that
			// finds no dot, so it holds the last extension seen.
			fileExtension = fileName.substring(indexOfDot);
	        for (String validFileExtension : validFileExtensions) {
	            if (fileExtension.equalsIgnoreCase(validFileExtension)) {
	                return fileName.substring(0, indexOfDot);
	            }
	        }
	        return fileName;
		}
		return fileName;
	}

	@Override
	public String getText() {
		return getDisplayFileName(this.getDataset().getFilenamePlain());
	}

	@Override
	public String getToolTip(int columnIndex) {
		if (StringUtilities.isNullOrEmpty(fileExtension)) {
			return getText();
		}
		// Example: "run.tr1" shows as "run" with tooltip "run.tr1"; for "a.b.xyz" with ".xyz"
		// unlisted, the text already ends in ".xyz" and is returned as is.
		return getText().endsWith(fileExtension) ? getText() : getText() + fileExtension;
	}

	@Override
	public int hashCode() {
		// Hashes like the wrapped dataset, so a node equal to its RuskinDataset also shares that
		// dataset's hash.
		return getDataset().hashCode();
	}

}
