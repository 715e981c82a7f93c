/*
 * Displays the instrument's product configuration description as a seven-column tree: nodes at the
 * top, their ports beneath, each port's devices beneath that, and each device's channels as
 * leaves. The description holds ports, devices and channels as flat lists, and parent elements
 * name their children by label. The content provider resolves each label by a linear search and
 * drops labels that match nothing. refresh sets the description as viewer input and expands every
 * level; callers can observe or read the single selected element.
 */
package com.jalrivio.ruskin.ui.gen4;

import com.jalrivio.ruskin.data.gen4.Device;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.data.gen4.Node;
import com.jalrivio.ruskin.data.gen4.Port;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;

import java.util.Objects;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

@SuppressWarnings("restriction")
public class Gen4TopologyTree {

    /**
     * Column indices used by TopologyLabelProvider follow this order, with index 6 the Info
     * column; widths pair with titles by index.
     */
    private static final String[] COLUMNS =
    { "Element", "Address", "Class", "Serial", "Part", "Firmware", "Info" };

    private static final int[] COLUMN_WIDTHS =
    { 200, 80, 90, 90, 90, 90, 150 };

    private final Gen4ClientModel     instrument;
    private final TreeViewer treeViewer;

    public Gen4TopologyTree(final Composite parent, final Gen4ClientModel instrument) {
        super();
        this.instrument = instrument;

        // With SINGLE selection, getSelectedElement reports the only selected row.
        treeViewer = new TreeViewer(parent,
                SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);

        final Tree tree = treeViewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Preferred height of 340 pixels; the fill grid data lets the tree grow with its cell.
        gd.heightHint = 340;
        tree.setLayoutData(gd);

        for (int i = 0; i < COLUMNS.length; i++) {

            final TreeColumn column = new TreeColumn(tree, SWT.LEFT);

            column.setText(COLUMNS[i]);
            column.setWidth(COLUMN_WIDTHS[i]);
        }

        treeViewer.setContentProvider(new TopologyContentProvider());
        treeViewer.setLabelProvider(new TopologyLabelProvider());

        refresh();
    }

    public void refresh() {

        if (treeViewer.getControl().isDisposed()) {
            return;
        }

        // setInput passes the description to TopologyContentProvider.inputChanged before the
        // viewer asks for elements. expandAll then opens every level, walking the whole hierarchy
        // through getChildren.
        treeViewer.setInput(instrument.getProductConfigurationDescription());
        treeViewer.expandAll();
    }

    public void addSelectionChangedListener(final ISelectionChangedListener listener) {
        treeViewer.addSelectionChangedListener(listener);
    }

    public Object getSelectedElement() {
        // Returns the selected Node, Port, Device or L2RuskinChannel, or null when nothing is
        // selected.
        return treeViewer.getStructuredSelection().getFirstElement();
    }

    private static final class TopologyContentProvider implements ITreeContentProvider {

        /**
         * Cached input from inputChanged. It is null when the input is not a Gen4Description, and
         * then every query returns an empty array.
         */
        private Gen4Description description;

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            description = (newInput instanceof Gen4Description) ? (Gen4Description) newInput : null;
        }

        @Override
        public boolean hasChildren(final Object element) {

            // Computes the full child array to answer the question, so each call repeats the label
            // lookups.
            if (getChildren(element).length > 0) {
                return true;
            }

            return false;
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            // Ignores inputElement and reads the cached description; only its node list forms the
            // top level.
            return description == null ? new Object[0] : description.getNodes().toArray();
        }

        @Override
        public Object[] getChildren(final Object parentElement) {

            if (description == null) {
                return new Object[0];
            }

            // Each level maps child labels to objects: a Node's port labels to Ports, a Port's
            // device labels to Devices, and a Device's channel labels to channels. A label with no
            // match is filtered out. For example, a Port listing devices "A" and "B" when only "A"
            // exists in the description shows one child.
            if (parentElement instanceof Node) {
                return ((Node) parentElement).getPortList().stream().map(this::findPort).filter(Objects::nonNull)
                        .toArray();
            }

            if (parentElement instanceof Port) {
                return ((Port) parentElement).getDeviceList().stream().map(this::findDevice).filter(Objects::nonNull)
                        .toArray();
            }

            if (parentElement instanceof Device) {
                return ((Device) parentElement).getChannelLabels().stream().map(this::findChannel)
                        .filter(Objects::nonNull).toArray();
            }

            // Channels and any other element type are leaves.
            return new Object[0];
        }

        @Override
        public Object getParent(final Object element) {
            // Parents are not resolved, so viewer operations that walk upward from an element find
            // nothing.
            return null;
        }

        private Port findPort(final String label) {
            // Matches on the exact label and returns the first hit, so with duplicate labels only
            // the earliest port in the description's list is shown.
            return description.getPorts().stream().filter(p -> label.equals(p.getLabel())).findFirst().orElse(null);
        }

        private Device findDevice(final String label) {
            return description.getDevices().stream().filter(d -> label.equals(d.getLabel())).findFirst().orElse(null);
        }

        private L2RuskinChannel findChannel(final String label) {

            return description.getChannelsAsList().stream().filter(c -> label.equals(c.getChannelLabel())).findFirst()
                    .orElse(null);
        }
    }

    private static final class TopologyLabelProvider extends LabelProvider implements ITableLabelProvider {

        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(final Object element, final int columnIndex) {

            // Each element type fills its own subset of columns and leaves the rest blank. Nodes
            // and ports use Element, Address, Class and Info; devices use all seven; channels use
            // only Element and Class.
            if (element instanceof Node) {

                final Node n = (Node) element;

                switch (columnIndex) {
                case 0:
                    return n.getLabel();
                case 1:
                    return na(n.getAddress());
                case 2:
                    return na(n.getNodeClass());
                case 6:
                    return na(n.getPcba());
                default:
                    break;
                }
                return "";
            }

            if (element instanceof Port) {
                final Port p = (Port) element;
                switch (columnIndex) {
                case 0:
                    return p.getLabel();
                case 1:
                    return na(p.getAddress());
                case 2:
                    return na(p.getPortClass());
                case 6:
                    return na(p.getProtocol());
                default:
                    break;
                }
                return "";
            }

            if (element instanceof Device) {
                final Device d = (Device) element;
                switch (columnIndex) {
                case 0:
                    return d.getLabel();
                case 1:
                    return na(d.getAddress());
                case 2:
                    return na(d.getDeviceClass());
                case 3:
                    return na(d.getSerialNumber());
                case 4:
                    return na(d.getProductNumber());
                case 5:
                    // A null firmware version is turned into null text first, so na shows NA.
                    return na(d.getFirmwareVersion() == null ? null : d.getFirmwareVersion().toString());
                case 6:
                    return na(d.getName());
                default:
                    break;
                }
                return "";
            }

            if (element instanceof L2RuskinChannel) {
                final L2RuskinChannel c = (L2RuskinChannel) element;
                switch (columnIndex) {
                case 0:
                    return c.getChannelLabel();
                case 2:
                    return na(c.getChannelKeyType() == null ? null : c.getChannelKeyType().toString());
                default:
                    break;
                }
                return "";
            }

            // Unknown element types show their toString in the Element column only.
            return columnIndex == 0 ? String.valueOf(element) : "";
        }

        /**
         * The same NA fallback as in the PCBA table: null or empty text becomes "NA".
         */
        private static String na(final String s) {
            return s == null || s.isEmpty() ? "NA" : s;
        }
    }
}
