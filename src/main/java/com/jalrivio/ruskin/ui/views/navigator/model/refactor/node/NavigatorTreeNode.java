package com.jalrivio.ruskin.ui.views.navigator.model.refactor.node;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.views.navigator.model.refactor.NavigatorTreeNodePainter;
import com.jalrivio.ruskin.ui.views.navigator.model.refactor.NavigatorTreeNodePainterFactory;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A node in the navigator model tree; each node owns its child list and holds a back reference to
 * its parent, kept in step by add and remove.
 */
public class NavigatorTreeNode {

	/**
	 * Builds the full tree: instruments and datasets groups always, then calibrations and factory
	 * groups only when running with the factory option.
	 */
	public static final NavigatorTreeNode createRootNode() {
		
		NavigatorTreeNode root = new NavigatorTreeNode(NavigatorTreeNodeType.ROOT);
		
		root.add(createInstrumentsNode());
		root.add(createDatasetsNode());
		
		if (RuntimeOptions.isFactory()) {
			root.add(createCalibrationsNode());
		}
		
		if (RuntimeOptions.isFactory()) {
			root.add(createFactoryNode());
		}
		
		// The instrument and dataset nodes below go through add(NodeInstrument) and
		// add(NodeDataset), so they land under their group nodes rather than directly under root,
		// and the groups must already be attached for that to work.
		NodeInstrument si = new NodeInstrument();
		si.active = true;
		si.model = "RBRsoloT";
		si.serialNumber = "999991";
		si.operation = "Downloading";
		// 1 << 20 is 1048576 and 245 << 10 is 250880, so this instrument shows about 24% of its
		// work done.
		si.totalWork = 1 << 20;
		si.worked = 245 << 10;
		si.usb = true;
		root.add(si);
		
		NodeInstrument ci = new NodeInstrument();
		ci.model = "RBRconcertoCTD";
		ci.serialNumber = "999992";
		ci.wifi = true;
		root.add(ci);
		
		NodeDataset d = new NodeDataset();
		d.serialNumber = "999994";
		d.date = "2018-01-18";
		d.time = "14:56";
		root.add(d);
		d = new NodeDataset();
		d.serialNumber = "999996";
		d.date = "2018-01-18";
		d.time = "04:14";
		d.operation = "Recomputing";
		// 35 << 10 over 124 << 10 is 35840 of 126976, about 28% done.
		d.totalWork = 124 << 10;
		d.worked = 35 << 10;
		root.add(d);
		
		return root;
	}
	
	protected static final NavigatorTreeNode createCalibrationsNode() {
		
		NavigatorTreeNode result = new NavigatorTreeNode(NavigatorTreeNodeType.CALIBRATIONS_GROUP);
		result.add(new NavigatorTreeNode(NavigatorTreeNodeType.CONDUCTIVITY_CALIBRATIONS_GROUP));
		result.add(new NavigatorTreeNode(NavigatorTreeNodeType.TEMPERATURE_CALIBRATIONS_GROUP));
		result.add(new NavigatorTreeNode(NavigatorTreeNodeType.PRESSURE_CALIBRATIONS_GROUP));
		
		return result;
	}
	
	protected static final NavigatorTreeNode createDatasetNode(NodeDataset dataset) {
		
		return new NavigatorTreeNode(NavigatorTreeNodeType.DATASET, dataset);
	}
	
	protected static final NavigatorTreeNode createDatasetsNode() {
		
		return new NavigatorTreeNode(NavigatorTreeNodeType.DATASETS_GROUP);
	}
	
	protected static final NavigatorTreeNode createFactoryNode() {
		
		return new NavigatorTreeNode(NavigatorTreeNodeType.FACTORY_GROUP);
	}
	
	protected static final NavigatorTreeNode createInstrumentNode(NodeInstrument instrument) {
		
		return new NavigatorTreeNode(NavigatorTreeNodeType.INSTRUMENT, instrument);
	}
	
	protected static final NavigatorTreeNode createInstrumentsNode() {
		
		return new NavigatorTreeNode(NavigatorTreeNodeType.INSTRUMENTS_GROUP);
	}
	
	
	/**
	 * Guarded by this node's monitor in add and remove; getChildren reads it without locking.
	 */
	private final List<NavigatorTreeNode> children = new LinkedList<>();
	private final NavigatorTreeNodePainter painter;
	private final NavigatorTreeNodeType nodeType;
	
	private NavigatorTreeNode parent = null;

	private String name = "";
	private String tooltip = "";
	
	private Object content = null;

	private String imageKey = null;
	
	
	protected NavigatorTreeNode(NavigatorTreeNodeType type) {
		this(type, null);
	}
	
	/**
	 * Name, tooltip and image key are copied from the type; the painter is created last, after
	 * every field it might read is set, since this is passed to the factory.
	 */
	protected NavigatorTreeNode(NavigatorTreeNodeType type, Object content) {
		
		this.nodeType = type;
		
		this.name = type.getName();
		this.tooltip = type.getTooltip();
		this.imageKey = type.getImageKey();
		this.content = content;
		
		this.painter = NavigatorTreeNodePainterFactory.createPainter(this);
	}
	
	/**
	 * Add a node as a child of this node. If the node already has a parent, it is
	 * removed from that parent first. To add an instrument or dataset node to the
	 * navigator use {@link #add(NodeInstrument)} or {@link #add(NodeDataset)} instead.
	 * @param node The node to add to the tree.
	 * @return This node.
	 * @throws IllegalArgumentException The exception thrown if the node is null.
	 */
	public final synchronized NavigatorTreeNode add(NavigatorTreeNode node) {
		
		if (node == null) {
			throw new IllegalArgumentException("Cannot add null nodes to the navigator tree.");
		}
		
		// Detaching from the old parent first keeps a node in one child list only, so moving a
		// node never leaves it listed twice.
		if (node.getParent() != null) {
			node.getParent().remove(node);
		}
		
		node.parent = this;
		children.add(node);
		
		return this;
	}
	
	/**
	 * Add a dataset to the navigator. If the same node is added twice, the second
	 * add event is ignored.
	 * @param dataset The dataset to add to the navigator.
	 */
	public final synchronized void add(NodeDataset dataset) {
		
		addContentNode(NavigatorTreeNodeType.DATASETS_GROUP, createDatasetNode(dataset));
	}
	
	/**
	 * Add an instrument to the navigator. If the same node is added twice, the second
	 * add event is ignored.
	 * @param instrument The instrument to add to the navigator.
	 */
	public final synchronized void add(NodeInstrument instrument) {
		
		addContentNode(NavigatorTreeNodeType.INSTRUMENTS_GROUP, createInstrumentNode(instrument));
	}
	
	/**
	 * Adds the node under the first root child of the given group type, skipping it when a sibling
	 * already has equal content by equals. Nothing happens when content is null or no such group
	 * exists under the root.
	 */
	private synchronized void addContentNode(NavigatorTreeNodeType group, NavigatorTreeNode contentNode) {
		
		if (group == null || contentNode == null || contentNode.content == null) {
			return;
		}
		
		// Searches from the root, so calling this on any node in the tree reaches the same groups.
		NavigatorTreeNode root = getRoot();
		for (NavigatorTreeNode child : root.children) {
			if (child.getNodeType() == group) {
				if (!child.children.stream().anyMatch((c) -> contentNode.content.equals(c.content))) {
					child.add(contentNode);
				}

				// Only the first group of a matching type is considered, even if another exists.
				break;
			}
		}
	}
	
	/**
	 * Returns the child nodes of the group.
	 * @return The child nodes of the group.
	 */
	public final Object[] getChildren() {
		
		// A snapshot array; later changes to the tree do not alter it.
		return children.toArray();
	}
	
	/**
	 * Returns the content of this node. This allows for any type of storage to be associated
	 * with a node. Use {@link NavigatorTreeNodeType} to deduce the type of this object.
	 * @return The object associated with the node.
	 */
	public Object getContent() {
		
		return content;
	}
	
	/**
	 * Returns the image used to draw this node on the navigator.
	 * @return The image to draw in front of the node's label.
	 */
	public Image getImage() {
		
		// Types with a null image key draw no icon.
		return (imageKey == null) ? null : Activator.getDefault().getImageRegistry().get(imageKey);
	}

	/**
	 * Returns the name of the tree node.
	 * @return The label to draw on the navigator.
	 */
	public final String getName() {
		
		return (name == null) ? "" : name;
	}
	
	/**
	 * Returns the node type for the node.
	 * @return The {@link NavigatorTreeNodeType} for the node.
	 */
	public final NavigatorTreeNodeType getNodeType() {
		
		return nodeType;
	}

	/**
	 * Returns the painter associated with the node.
	 * @return The paint handlers for the node.
	 */
	public final NavigatorTreeNodePainter getPainter() {
		
		return painter;
	}

	/**
	 * Returns the parent of this node.
	 * @return The parent node of this node.
	 */
	public final NavigatorTreeNode getParent() {
		
		return parent;
	}
	
	/**
	 * Returns the root node of the navigator tree.
	 * @return The root node of the navigator tree.
	 */
	public final NavigatorTreeNode getRoot() {
		
		// Recursive walk up the parent chain; depth equals the node's level.
		return (getParent() == null) ? this : getParent().getRoot();
	}
	
	/**
	 * Returns the tooltip shown when the mouse is hovered over the node.
	 * @return The tooltip to show.
	 */
	public String getTooltip() {
		
		return tooltip;
	}
	
	/**
	 * Remove a node from the navigator tree.
	 * @param node The node to remove.
	 * @return This node.
	 */
	public final synchronized NavigatorTreeNode remove(NavigatorTreeNode node) {
		
		if (node == null) {
			return this;
		}
		
		// The parent is cleared even when the node was not a child of this node.
		children.remove(node);
		node.parent = null;
		
		return this;
	}
	
	/**
	 * Set the tooltip shown when the mouse is hovered over the node.
	 * @param tooltip The tooltip to use.
	 */
	protected void setTooltip(String tooltip) {
		
		this.tooltip = tooltip;
	}
	
	
	/**
	 * Each type carries a label, tooltip and optional image-registry key; a null key means no
	 * icon.
	 */
	public enum NavigatorTreeNodeType {
		ROOT								("root", "root", null),
	
		INSTRUMENTS_GROUP					(Messages.LocalInstrumentGroupNode_LOCAL_INSTRUMENTS, Messages.LocalInstrumentGroupNode_LOCAL_INSTRUMENTS_TOOL_TIP, "icons/navigator/logger.png"),
		DATASETS_GROUP						(Messages.DatasetGroupNode_DATASETS, Messages.DatasetGroupNode_DATASETS_TOOL_TIP, "icons/navigator/database.png"),
	
		WINCHES_GROUP						(Messages.NavigatorTreeNodeType_WINCH_NODE, Messages.NavigatorTreeNodeType_WINCH_NODE, "icons/navigator/gears.png"),
		FACTORY_GROUP						(Messages.FactoryGroupNode_label, Messages.FactoryGroupNode_tooltip, "icons/navigator/gears.png"),
		FACILITY_GROUP						(Messages.FacilityGroupNode_LABEL, Messages.FacilityGroupNode_TOOLTIP, "icons/navigator/calibration.png"),
		
		CALIBRATIONS_GROUP					("Calibration Controls", "Calibrations", "icons/navigator/calibration.png"),		
		CONDUCTIVITY_CALIBRATIONS_GROUP		("Conductivity", "Conductivity", null),
		TEMPERATURE_CALIBRATIONS_GROUP		("Temperature", "Temperature", null),
		PRESSURE_CALIBRATIONS_GROUP			("Pressure", "Pressure", null),
		
		INSTRUMENT							("Instrument", "Instrument", null),
		DATASET								("Dataset", "Dataset", null);

		private final String name;
		private final String tooltip;
		private final String imagekey;
		
		NavigatorTreeNodeType(String name, String tooltip, String key) {
			
			this.name = name;
			this.tooltip = tooltip;
			this.imagekey = key;
		}
		
		final String getImageKey() {
			
			return imagekey;
		}
		
		final String getName() {
			
			return name;
		}
		
		final String getTooltip() {
			
			return tooltip;
		}
	}
}
