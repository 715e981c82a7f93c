/*
 * Root of the navigator tree: it builds the top-level nodes the viewer shows, and feature flags
 * and runtime options decide which groups appear. Each fixed group is created on first request,
 * given this root as parent and then reused, so repeated getChildren calls hand back the same
 * instances. Winch nodes sit in a list that callers fill through addWinch and removeWinch. They
 * are listed first, and only while a Glissando feature flag is enabled.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IGroupNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.IRootNode;
import com.jalrivio.ruskin.ui.views.navigator.model.interfaces.ITreeNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredViewer;

public class RootNode extends AbstractGroupNode implements IRootNode {

	// Group of winch under Glissando
	private List<IGroupNode> winchGroup = new ArrayList<>();
	/**
	 * Each group field stays null until its getter first runs, and getChildren reaches them only
	 * through those getters.
	 */
	private IGroupNode factoryGroup;
	private IGroupNode databaseGroup;
	private IGroupNode faciliityGroup;
	private IGroupNode localInstrumentGroup;
	private IGroupNode datasetGroup;
	private IGroupNode wifiGroup;
	private IGroupNode mlmGroup;

	/**
	 * Class constructor
	 *
	 * @param viewer
	 */
	public RootNode(StructuredViewer viewer) {
		super("Root", viewer);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Delegates to the platform adapter manager, which returns null when no adapter is
		// registered for this node and type; the cast is unchecked.
		return (T) Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/**
	 * @return the faciliityGroup
	 */
	public IGroupNode getCalibrationFacilityGroup() {
		// Lazy creation: the node is built once and its parent is set to this root, so later calls
		// return the same object.
		if (faciliityGroup == null) {
			faciliityGroup = new CalibrationFacilityGroupNode(getViewer());
			faciliityGroup.setParent(this);
		}
		return faciliityGroup;
	}

	@Override
	public ITreeNode[] getChildren() {
		ArrayList<ITreeNode> nodeList = new ArrayList<>();

		// Winches come first, but the list is kept even when both flags are off; it is simply not
		// shown then.
		if (Features.GLISSANDO_V1.isEnabled() || Features.GLISSANDO_V2.isEnabled()) {
			for (IGroupNode node : this.winchGroup) {
				nodeList.add(node);
			}
		}

		// These three groups are always present, so with no flags or options the result has
		// exactly three entries in this order.
		nodeList.add(getLocalInstrumentGroup());
		nodeList.add(getMLMGroup());
		nodeList.add(getDatasetGroup());

		// Either runtime option is enough to show the calibration facility group; it is added once
		// even if both are set.
		if (RuntimeOptions.isCalibrationFacility() || RuntimeOptions.isTcalServer()) {
			nodeList.add(getCalibrationFacilityGroup());
		}

		// In factory mode the WiFi group comes before the factory group.
		if (RuntimeOptions.isFactory()) {
			nodeList.add(this.getWIFIGroup());
			nodeList.add(this.getFactoryGroup());
		}

		// Simple conversion to an array
		ITreeNode[] nodeArray = new ITreeNode[nodeList.size()];
		// Copies in list order. For example, factory mode with one winch and Glissando enabled
		// gives six entries: winch, local instruments, MLM, datasets, WiFi, factory.
		for (int i = 0; i < nodeArray.length; i++) {
			nodeArray[i] = nodeList.get(i);
		}
		return nodeArray;
	}

	/**
	 * @return the databaseGroup
	 */
	@Override
	public IGroupNode getDatabaseGroup() {
		if (databaseGroup == null) {
			databaseGroup = new DatabaseGroupNode(getViewer());
			databaseGroup.setParent(this);
		}
		return databaseGroup;
	}

	/**
	 * @return the datasetGroup
	 */
	@Override
	public IGroupNode getDatasetGroup() {
		if (datasetGroup == null) {
			datasetGroup = new DatasetGroupNode(getViewer());
			datasetGroup.setParent(this);
		}
		return datasetGroup;
	}

	/**
	 * @return the factoryGroup
	 */
	public IGroupNode getFactoryGroup() {
		if (factoryGroup == null) {
			factoryGroup = new FactoryGroupNode(getViewer());
			factoryGroup.setParent(this);
		}
		return factoryGroup;
	}

	/**
	 * @return the localInstrumentGroup
	 */
	@Override
	public IGroupNode getLocalInstrumentGroup() {
		if (localInstrumentGroup == null) {
			localInstrumentGroup = new LocalInstrumentGroupNode(getViewer());
			localInstrumentGroup.setParent(this);
		}
		return localInstrumentGroup;
	}

	/**
	 * @return the mlmGroup
	 */
	public IGroupNode getMLMGroup() {
		if (mlmGroup == null) {
			mlmGroup = new MLMGroupNode(getViewer());
			mlmGroup.setParent(this);
		}
		return mlmGroup;
	}

	@Override
	public String getToolTip(int columnIndex) {
		return getText();
	}

	/**
	 * @return the wifiGroup
	 */
	public IGroupNode getWIFIGroup() {
		if (wifiGroup == null) {
			wifiGroup = new WIFIGroupNode(getViewer());
			wifiGroup.setParent(this);
		}
		return wifiGroup;
	}

	/**
	 * @return the winchGroup
	 */
	@Override
	public List<IGroupNode> getWinches() {
		// Returns the live list, so changes made through it also change what getChildren shows.
		return winchGroup;
	}

	/**
	 * @param winchNode
	 */
	public void addWinch(WinchTreeNode winchNode) {
		// The parent is set before the node is listed, so it never appears here without this root
		// as parent.
		winchNode.setParent(this);
		winchGroup.add(winchNode);
	}

	/**
	 * @param node
	 */
	public void removeWinch(IGroupNode node) {
		// The parent is cleared even when the node was not in the list.
		winchGroup.remove(node);
		node.setParent(null);
	}

}
