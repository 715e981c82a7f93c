/*
 * Tree node for a Glissando winch. It holds at most one child node for the connected instrument,
 * and when that child is an instrument node it records the instrument's serial number in the
 * associated-instrument list loaded from WinchDao. Equality can match a winch client model as well
 * as another node. isConnectedViaCervello decides whether an instrument reached the winch through
 * the Cervello manager; for simulated devices it compares the configured serial number.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.data.winch.WinchClientModel;
import com.jalrivio.ruskin.data.winch.WinchPreferences;
import com.jalrivio.ruskin.database.sqlite.usage.WinchDao;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.logger2.Chartable;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IWinchTreeNode;
import com.jalrivio.ruskin.ui.views.navigator.painter.GlissandoNodePainter;
import com.jalrivio.ruskin.ui.views.navigator.painter.NodePainter;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

public class WinchTreeNode extends AbstractTreeNode implements IWinchTreeNode {

	/**
	 * Loaded from WinchDao when the node is built; only associateInstrument and
	 * disassociateInstrument change it afterwards.
	 */
	private List<String> associatedInstrumentSN = WinchDao.getAssociatedInstruments();
	private List<ITreeNode> childNodes;

	/**
	 * Constructor
	 *
	 * @param winch
	 *            instance
	 */
	public WinchTreeNode(Winch winch, StructuredViewer viewer) {
		// Delegates with no parent; RootNode.addWinch sets the parent later.
		this(null, winch, viewer);
	}

	/**
	 * Constructor
	 *
	 * @param parent
	 *            parent node
	 * @param winch
	 *            instance
	 */
	public WinchTreeNode(ITreeNode parent, Winch winch, StructuredViewer viewer) {
		super(winch, viewer);
		this.setParent(parent);
	}

	@Override
	public void addChild(ITreeNode child) {
		/*
		 * Only one instrument is connected at a time, so any previous child is removed first.
		 */
		removeAllChildren();

		getChildNodes().add(child);

		// Only instrument nodes add a serial number; other child types are stored without one.
		if (child instanceof InstrumentTreeNode) {
			associateInstrument((IInstrument) child.getAdapter(IInstrument.class));
		}
	}

	/**
	 * Add an instrument to associated instruments, do not allow to associate one instrument with multiple winches.
	 */
	private void associateInstrument(IInstrument instrument) {
		// The adapter may return null, and then there is nothing to record.
		if (instrument == null) {
			return;
		}

		String serialNumber = instrument.getSerialID();
		// A serial number already in the list is not added twice.
		if (associatedInstrumentSN.contains(serialNumber)) {
			return;
		}
		associatedInstrumentSN.add(serialNumber);
	}

	public void disassociateInstrument(IInstrument instrument) {
		// Removes one matching serial number; a serial that is not present leaves the list
		// unchanged.
		associatedInstrumentSN.remove(instrument.getSerialID());
	}

	@Override
	public boolean equals(Object t) {
		// Lets a winch client model find this node by matching the instrument held in the winch's
		// chart model.
		if (t instanceof WinchClientModel) {
			return t.equals(getWinchClientModel());
		}
		return super.equals(t);
	}

	private Object getWinchClientModel() {
		// With no chart model there is nothing to match, and null is returned.
		Chartable chartModel = getWinch().getChartModel();
		if (chartModel != null) {
			return chartModel.getInstrument();
		}
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The winch itself answers requests for any type it implements; other types go to the
		// platform adapter manager.
		if (adapter.isInstance(getWinch())) {
			return adapter.cast(getWinch());
		}

		return (T) Platform.getAdapterManager().getAdapter(this, adapter);
	}

	private List<ITreeNode> getChildNodes() {
		// The list is created on first use, so a node with no children allocates nothing.
		if (childNodes == null) {
			childNodes = new ArrayList<>();
		}
		return childNodes;
	}

	@Override
	public ITreeNode[] getChildren() {
		return getChildNodes().toArray(ITreeNode[]::new);
	}

	@Override
	public Image getColumnImage(int columnIndex) {
		// Icon only in column 0; other columns get null.
		return columnIndex == 0 ? Activator.getDefault().getImageRegistry().get("icons/navigator/gears.png") : null;
	}

	@Override
	public String getColumnText(int columnIndex) {
		// A null winch leaves every column blank.
		if (getWinch() == null) {
			return "";
		}

		if (columnIndex == NavigatorColumn.NODE.getIndex()) {
			return getWinch().getModel();
		} else if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
			return getWinch().getDisplayAddress();
		}

		return super.getColumnText(columnIndex);
	}

	@Override
	public String getToolTip(int columnIndex) {
		return getWinch().getModel() + " -- " + getWinch().getDisplayAddress();
	}

	@Override
	public NodePainter getPainter() {
		// A shared painter instance, so every winch node draws the same way.
		return GlissandoNodePainter.INSTANCE;
	}

	@Override
	public Winch getWinch() {
		return (Winch) getOriginalObject();
	}

	@Override
	public int hashCode() {
		// Hashes the winch when present, matching equality of nodes built on the same winch.
		return getWinch() != null ? getWinch().hashCode() : super.hashCode();
	}

	public boolean isConnectedViaCervello(IInstrument instrument) {
		// A real connection known to the Cervello manager settles it. Otherwise only a simulated
		// instrument whose serial number matches the configured preference counts.
		if (RBRManager.getInstance().isCervelloInstrument(instrument.getInstrumentNameSerialNumberIdentifier())) {
			return true;
		}

		if (!instrument.isSimulated()) {
			return false;
		}

		// For example, " 1234 " trims and parses to 1234, and true follows only if the preference
		// is 1234; "abc" gives null and so false.
		Integer serialNumber = parseSerialNumber(instrument.getSerialID());
		if (serialNumber == null) {
			return false;
		}

		if (WinchPreferences.getCervelloInstrumentSerialNumber() != serialNumber.intValue()) {
			return false;
		}

		return true;
	}

	private static Integer parseSerialNumber(String serialId) {
		if (serialId == null) {
			return null;
		}

		try {
			// Surrounding spaces are trimmed; a value that is not a number or is out of int range
			// throws NumberFormatException and yields null.
			return Integer.valueOf(serialId.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void removeAllChildren() {
		getChildNodes().clear();
	}

	@Override
	public void removeChild(ITreeNode child) {
		getChildNodes().remove(child);
	}
}
