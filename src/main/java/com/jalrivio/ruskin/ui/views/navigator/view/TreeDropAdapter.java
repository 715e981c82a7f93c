package com.jalrivio.ruskin.ui.views.navigator.view;

import com.jalrivio.ruskin.data.actions.FileOpenErrorDialog;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.ui.views.navigator.model.DatasetGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.DatasetTreeNode;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Drop target for the dataset tree. It only opens files dropped from the OS file system; other
 * drops are accepted but do nothing.
 */
public class TreeDropAdapter extends ViewerDropAdapter {

	private static final Logger LOG = Logger.getLogger(TreeDropAdapter.class);
	private final TreeViewer viewer;

	public TreeDropAdapter(TreeViewer viewer) {
		super(viewer);
		this.viewer = viewer;
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		try {
			// Hovering on the margin between two nodes returns without calling super, so the drop
			// feedback from super is not updated for that position.
			int location = determineLocation(event);
			// If the mouse hovers over the margin of a tree node, don't allow drop
			if (location == LOCATION_BEFORE || location == LOCATION_AFTER) {
				return;
			}
			super.dragOver(event);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	@Override
	public void drop(DropTargetEvent event) {
		try {
			// Only a String[] of paths is handled; any other payload is ignored silently.
			if (event.data instanceof String[]) {
				handleDropFromFileSystem((String[]) event.data, findDatasetFolder());
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the first top-level item whose data is a DatasetGroupNode, or null if none exists or
	 * reading the tree throws. A null here means no file is opened at all.
	 */
	private Object findDatasetFolder() {
		try {
		TreeItem[] items = viewer.getTree().getItems();
		for (TreeItem treeItem : items) {
			if (treeItem.getData() instanceof DatasetGroupNode) {
				return treeItem;
			}
		}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Handle drop from an OS file system to the dataset tree. It opens the file.
	 *
	 * @param data
	 *            data array obtained from the DropTargetEvent
	 * @param target
	 *            target for the drop
	 * @return IStatus describing the operation
	 */
	private IStatus handleDropFromFileSystem(String[] data, Object target) {

		try {
			// There is one slot per dropped path. If target is null the slots stay null and the
			// MultiStatus is built from them.
			IStatus[] status = new IStatus[data.length];
			if (target != null) {
				LoadFileAction fileOpener = new LoadFileAction();
				int idx = 0;
				for (String path: data) {
					try {
						fileOpener.openFileAsync(path, true);
						status[idx] = Status.OK_STATUS;
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
						// Each failed path gets its own error dialog, and the loop goes on to the
						// remaining paths.
						Dialog info = new FileOpenErrorDialog(Display.getDefault().getActiveShell(), path, e.getMessage());
						info.open();
						status[idx] = Status.CANCEL_STATUS; // error
					}
					idx++;
				}
			}
			return new MultiStatus("com.jalrivio.ruskin.rcp", 0, status, null, null);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return Status.CANCEL_STATUS;
	}

	@Override
	public boolean performDrop(Object data)
	{
		// Returning true with no work is enough, because drop() is overridden and does the file
		// opening itself.
		return true;
	}

	/**
	 * Provides a way to do some validation and to give a visual feedback for drop
	 * allowed or not allowed.
	 */
	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// A null target (empty space below the nodes) is accepted too, so files can be dropped
		// anywhere in the tree.
		if (target instanceof DatasetGroupNode || target instanceof DatasetTreeNode) {
			return true;
		} else if (target == null) {
			return true;
		}
		return false;
	}
}
