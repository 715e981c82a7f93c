/*
 * Lists an instrument's configured front-end modules in a six-column JFace table, one row per
 * AbstractFEModule, and lets the user change only the Sensor column. updateTable takes the module
 * array from the L2FactoryModel, keeps it as tableContent and sets it as the viewer input; the
 * content provider returns that array unchanged as the rows. Column text comes from the label
 * provider. Editing goes through the cell modifier, which refreshes the sensor choices from the
 * instrument when editing starts, resolves the chosen serial to a sensor, stores it on the module
 * and refreshes that row. Both a sensor edit and a plain row selection report getSelectedModule
 * back to the instrument.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class ProductChannelTable {

    /**
     * These strings serve both as the column headings and as the column property keys that the
     * cell modifier compares against.
     */
    private static final String INDEX_PROPERTY = "#";
    private static final String MODULE_PROPERTY = "Module";
    private static final String TYPE_PROPERTY = "Type";
    private static final String NAME_PROPERTY = "Channel name";
    private static final String SENSOR_PROPERTY = "Sensor";
    private static final String VISIBILITY_PROPERTY = "Visibility";

    /**
     * Widths are listed in heading order. buildAndLayoutTable indexes both arrays with the same
     * counter, so they must stay the same length.
     */
    private static final int[] columnWidths = { 40, 55, 110, 240, 80, 80 };
    private static final String[] columnHeadings = { INDEX_PROPERTY, MODULE_PROPERTY, TYPE_PROPERTY, NAME_PROPERTY, SENSOR_PROPERTY, VISIBILITY_PROPERTY };

    private final Composite parent;

    private TableViewer channelTableViewer;
    private RBRTable table;
    /**
     * Sensor editor; its option list is rebuilt in canModify each time a sensor cell is about to
     * be edited.
     */
    private ComboBoxViewerCellEditor sensorComboBox;

    private final L2FactoryModel instrument;

    /**
     * The array the viewer last showed. It is null until updateTable runs, and getSelectedModule
     * reads its length, so that method needs updateTable first.
     */
    private AbstractFEModule[] tableContent;

    /**
     * Creates a new product channel table for the given L2FactoryModel
     * @param parent
     * @param instrument
     */
    public ProductChannelTable(Composite parent, L2FactoryModel instrument) {
        this.instrument = instrument;
        this.parent = parent;
        buildControls();
    }

    /**
     * Creates and links CellEditors to the table; Relevant modify, label and content providers; Sets
     * column properties.
     * 
     * @param viewer
     *            the table viewer
     * @param parent
     *            the parent for any CellEditors
     */
    private void attachCellEditors(final TableViewer viewer, Composite parent) {

        viewer.setCellModifier(new ICellModifier() {

            public boolean canModify(Object element, String property) {

                if (element == null || property == null) {
                    return false;
                }

                // Refresh available sensors from the instrument & tell the sensor editor its
                // options
                if (property.equals(SENSOR_PROPERTY)) {
                    List<SFSensor> availableSensors = instrument.getSensors();
                    List<String> options = new ArrayList<String>();
                    // This placeholder leads the list, ahead of every serial; if chosen, " -- "
                    // goes to the serial lookup in modify like any other text.
                    options.add(" -- ");
                    for (SFSensor sensor : availableSensors) {
                        options.add(sensor.getSerialNumber());
                    }
                    sensorComboBox.setInput(options.toArray(new String[options.size()]));
                }

                // Only the Sensor column is editable; every other property answers false.
                if (!property.equals(SENSOR_PROPERTY)) {
                    return false;
                }

                return true;
            }

            // Mostly mirrors the label provider, with two differences: Channel name ignores
            // statistics channels, and Visibility shows "--" for derived channels. An index below
            // 1 reads "-", so 0 gives "-" and 3 gives "3".
            public Object getValue(Object element, String property) {
                if (element == null) {
                    return "";
                }
                if (property.equals(INDEX_PROPERTY)) {
                    int index = ((AbstractFEModule) element).getChannel().getIndex();
                    return index < 1 ? "-" : Integer.toString(index);
                } else if (property.equals(MODULE_PROPERTY)) {
                    return String.valueOf(((AbstractFEModule) element).getAddress());
                } else if (property.equals(TYPE_PROPERTY)) {
                    return ((AbstractFEModule) element).getType().getTypeString();
                } else if (property.equals(NAME_PROPERTY)) {
                    return ((AbstractFEModule) element).getChannel().getChannel().getFactoryChannelOptionName();
                } else if (property.equals(SENSOR_PROPERTY)) {
                    SFSensor sensor = ((AbstractFEModule) element).getSensor();
                    return sensor == null ? "" : sensor.getSerialNumber();
                } else if (property.equals(VISIBILITY_PROPERTY)) {
                    if (((AbstractFEModule) element).getChannel().getChannel().isDerived()) {
                        return "--";
                    }
                    return ((AbstractFEModule) element).getChannel().getFactoryLoggerStatusString();
                }
                return "";
            }

            public void modify(Object element, String property, Object value) {

                if (element == null || property == null) {
                    return;
                }

                String serial;

                // A null value falls back to whatever text the editor's CCombo shows, such as a
                // serial typed rather than picked.
                if (value == null) {
                    serial = ((CCombo) sensorComboBox.getControl()).getText();
                }
                else {
                    serial = value.toString();
                }

                // The element arrives as the row's TableItem rather than as the module, so the
                // module is taken from the item's data.
                TableItem tableItem = (TableItem) element;
                AbstractFEModule module = (AbstractFEModule) tableItem.getData();

                if (SENSOR_PROPERTY.equals(property)) {

                    // Choosing the serial the module already has leaves the module untouched and
                    // skips the lookup and any dialog.
                    if (module.getSensor() != null && module.getSensor().getSerialNumber().equals(serial)) {
                        return;
                    }

                    // The serial is resolved through the instrument; an empty result stores null,
                    // which clears the module's sensor.
                    module.setSensor(pickSensorFromList(instrument.getSensorsFromSF(serial)));
                }

                // Refreshes only this row, then reports the selected module back to the
                // instrument.
                viewer.refresh(module);
                instrument.setSelectedModule(getSelectedModule());
            }

            // A single match is used directly. Several matches for one serial open
            // SensorModelTypeDialog and return whatever it reports as selected.
            private SFSensor pickSensorFromList(List<SFSensor> availableSensors) {

                if (availableSensors.isEmpty())
                    return null;
                if (availableSensors.size() > 1) {
                    SensorModelTypeDialog dialog = new SensorModelTypeDialog(availableSensors);
                    dialog.open();
                    return dialog.getSelection();
                }
                return availableSensors.get(0);
            }
        });

        sensorComboBox = new ComboBoxViewerCellEditor(parent, SWT.DROP_DOWN);
        sensorComboBox.setContentProvider(new ArrayContentProvider());
        sensorComboBox.setLabelProvider(new LabelProvider());

        // One slot per column. Only slot 4, the Sensor column, holds an editor, and the empty
        // slots leave their columns without one.
        CellEditor[] editors = new CellEditor[6];
        editors[4] = sensorComboBox;
        viewer.setCellEditors(editors);

        // Same order as the headings, so column 4 carries the SENSOR_PROPERTY that the modifier
        // checks.
        viewer.setColumnProperties(new String[] { INDEX_PROPERTY, MODULE_PROPERTY, TYPE_PROPERTY, NAME_PROPERTY, SENSOR_PROPERTY, VISIBILITY_PROPERTY });
    }

    /**
     * Attaches a common IStructuredContentProvider to {@code viewer}
     * 
     * @param viewer
     *            any TableViewer
     */
    private void attachContentProvider(TableViewer viewer) {
        viewer.setContentProvider(new IStructuredContentProvider() {

            public void dispose() {}

            // The input must be an Object array; updateTable passes the module array, which this
            // returns as the rows without copying.
            public Object[] getElements(Object inputElement) {
                return (Object[]) inputElement;
            }

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
        });
    }

    /**
     * Attaches a common ITableLabelProvider to {@code viewer}
     * 
     * @param viewer
     *            any TableViewer
     */
    private void attachLabelProvider(TableViewer viewer) {

        viewer.setLabelProvider(new ITableLabelProvider() {

            public void addListener(ILabelProviderListener listener) {}

            public void dispose() {}

            public Image getColumnImage(Object element, int columnIndex) {
                return null;
            }

            public String getColumnText(Object element, int columnIndex) {
                if (element == null) {
                    return "";
                }

                AbstractFEModule module = (AbstractFEModule) element;

                switch (columnIndex) {
                case 0: {
                    int index = module.getChannel().getIndex();
                    return index < 1 ? "-" : Integer.toString(index);
                }
                case 1:
                    return String.valueOf(module.getAddress());
                case 2:
                    return module.getType().getTypeString();
                case 3: {

                    L2FactoryChannel channel = module.getChannel();

                    // Statistics channels show their own name; other channels show the factory
                    // option name of their underlying channel.
                    if (channel.isStatisticsChannel()) {
                        return channel.getName();
                    }
                    return channel.getChannel().getFactoryChannelOptionName();
                }
                case 4: {
                    SFSensor sensor = module.getSensor();
                    return sensor == null ? "" : sensor.getSerialNumber();
                }
                case 5:
                    // Unlike getValue, this shows the status string for derived channels too.
                    return module.getChannel().getFactoryLoggerStatusString();
                default:
                    return "Invalid column: " + columnIndex;
                }
            }

            // Returning false tells the viewer that no property change affects the labels; modify
            // calls refresh on the row instead.
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            public void removeListener(ILabelProviderListener listener) {}

        });
    }

    /**
     * Creates a TableViewer linked to {@code table} and defines the column layout. Does not apply any
     * input data, content providers or label providers; Only defines how much room each column takes up
     * and where it is located.
     * 
     * @param table
     * @return a TableViewer for {@code table}
     */
    private TableViewer buildAndLayoutTable(RBRTable table) {

        TableViewer tableViewer = new TableViewer(table);

        // Fills the cell in both directions without grabbing extra space; the height hint sets the
        // table's preferred height to 240.
        GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        tableGD.heightHint = 240;

        table.setLayoutData(tableGD);

        // Create the columns
        for (int i = 0; i < columnHeadings.length; i++) {
            table.addColumn(columnHeadings[i], columnWidths[i]);
        }

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        return tableViewer;
    }

    /**
     * Creates controls without data.
     */
    private void buildControls() {

        // Composite
        //@formatter:off
        Composite composite = CompositeBuilder.getBuilder(parent)
                .withGL(new GridLayout(2, false))
                .withMarginHeight(0)    //remove outer margin
                .withMarginWidth(0)     //remove outer margin
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false)).build();
        //@formatter:on
        // Table
        table = new RBRTable(composite, SWT.BORDER | SWT.FULL_SELECTION);
        // The viewer comes first, then the providers, then the cell editors; attachCellEditors
        // receives the table as the parent of the sensor combo.
        channelTableViewer = buildAndLayoutTable(table);

        attachContentProvider(channelTableViewer);
        attachLabelProvider(channelTableViewer);
        attachCellEditors(channelTableViewer, table);

        // Each row selection hands the module from getSelectedModule to the instrument.
        table.addListener(SWT.Selection, (SafeSwtEventListener) event -> instrument.setSelectedModule(getSelectedModule()));
    }

    public AbstractFEModule getSelectedModule() {
        // Any selection index of 0 or below, including -1 for no selection, becomes 0, so the
        // first row's module is returned when nothing is selected. The range check returns null
        // for an empty array, where length - 1 is -1, and for an index past the end.
        int index = table.getSelectionIndex() > 0 ? table.getSelectionIndex() : 0;
        return index >= 0 && index <= tableContent.length - 1 ? tableContent[index] : null;
    }

    /**
     * Checks if the current platform is a Windows platform.
     * 
     * @return true if the current platform is Windows
     */
    @SuppressWarnings("unused")
    private boolean isWindows() {
        return RuntimeOptions.isWindows();
    }

    /**
     * Resets the table to the current connected instrument
     */
    public void revertTable() {
        // Rebuilds the rows from the instrument's current configured modules; no other state is
        // reset.
        updateTable();
    }

    /**
     * Updates the channel table to show the currently configured-channels on the connected instrument.
     */
    public void updateTable() {
        // tableContent is replaced before setInput so that getSelectedModule indexes the same
        // array the rows come from.
        tableContent = instrument.getConfiguredModules();
        channelTableViewer.setInput(tableContent);
        channelTableViewer.refresh();
        channelTableViewer.getTable().redraw();
    }

}
