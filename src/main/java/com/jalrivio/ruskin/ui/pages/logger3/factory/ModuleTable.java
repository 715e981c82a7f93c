/*
 * Builds a two-column table of the instrument's supporting modules, showing each module's base
 * address and type string, and keeps the model's selected module in step with the picked row.
 * populateTable copies the model's list into an array. That array is both the viewer input and the
 * lookup the selection listener indexes, so rows and modules stay aligned. revertTable and
 * updateTable both just call populateTable. When an InstrumentTab is given, it is told to update
 * its module properties after each selection.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;
import com.jalrivio.ruskin.ui.widgets.builders.CompositeBuilder;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ModuleTable {
    
    private static final String INDEX_PROPERTY = "Address";
    private static final String MODULE_PROPERTY = "Supporting Modules";
    
    private static final String[] COLUMN_NAMES = { INDEX_PROPERTY, MODULE_PROPERTY };
    
    private final Composite parent;
    private TableViewer channelTableViewer;

    /**
     * Column widths in pixels, indexed like COLUMN_NAMES, chosen by platform in
     * buildAndLayoutTable.
     */
    private final int[] macColumnWidths = new int[] { 60, 140 };
    private final int[] windowsColumnWidths = new int[] { 60, 120 };

    private Table table;
    
    private final L2FactoryModel instrument;
    private final InstrumentTab factoryTab;
    private AbstractFEModule[] tableContent;

    public ModuleTable(Composite parent, L2FactoryModel instrument, InstrumentTab factoryTab) {
        this.instrument = instrument;
        this.parent = parent;
        this.factoryTab = factoryTab;
        buildControls();
    }
    
    public ModuleTable(Composite parent, L2FactoryModel instrument) {
        this(parent, instrument, null);
    }

    /**
     * The input is the module array itself, so getElements casts it and returns it unchanged.
     */
    private void attachContentProvider(TableViewer viewer) {
        viewer.setContentProvider(new IStructuredContentProvider() {
            @Override
            public void dispose() {

            }

            @Override
            public Object[] getElements(Object inputElement) {
                return (Object[]) inputElement;
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }
        });
    }

    private void attachLabelProvider(TableViewer viewer) {
        viewer.setLabelProvider(new ITableLabelProvider() {

            @Override
            public void addListener(ILabelProviderListener listener) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public Image getColumnImage(Object element, int columnIndex) {
                return null;
            }

            // Column 0 shows the base address in decimal and column 1 the type string. Any other
            // index gives a single space, and a null element gives an empty string.
            @Override
            public String getColumnText(Object element, int columnIndex) {
                if (element == null)
                    return "";
                AbstractFEModule module = (AbstractFEModule) element;
                switch (columnIndex) {
                case 0:
                    return Integer.toString(module.getBaseAddress());
                case 1:
                    return module.getTypeString();
                default:
                    return " ";
                }
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            @Override
            public void removeListener(ILabelProviderListener lpl) {
            }

        });
    }

    private TableViewer buildAndLayoutTable(Table table) {

        // The table neither grabs extra space nor grows; its height hint is 50 pixels.
        TableViewer tableViewer = new TableViewer(table);
        // table layout data
        GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
        tableGD.heightHint = 50;
        table.setLayoutData(tableGD);

        for (int i = 0; i < COLUMN_NAMES.length; i++) {
            TableColumn column = new TableColumn(table, SWT.CENTER);
            column.setText(COLUMN_NAMES[i]);
            column.setWidth(isWindows() ? windowsColumnWidths[i] : macColumnWidths[i]);
        }

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        return tableViewer;
    }

    private void buildControls() {

        Composite composite = CompositeBuilder.getBuilder(parent)
                .withGL(new GridLayout(2, false))
                .withMarginHeight(0)
                .withMarginWidth(0)
                .withGD(new GridData(SWT.FILL, SWT.FILL, false, false))
                .build();

        // Table properties
        table = new Table(composite, SWT.FULL_SELECTION | SWT.BORDER);
        channelTableViewer = buildAndLayoutTable(table);
        
        // Providers must be attached before populateTable sets the input, or the viewer could not
        // turn the array into rows.
        attachContentProvider(channelTableViewer);
        attachLabelProvider(channelTableViewer);
        populateTable();
        
        // The selection index maps straight into tableContent because the viewer shows rows in
        // array order; no sorter or filter is set.
        table.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
            instrument.setSelectedModule(tableContent[table.getSelectionIndex()]);
            if (factoryTab != null) {
                factoryTab.updateModuleProperties();
            }
        });
    }

    public void populateTable() {
        List<AbstractFEModule> modules = instrument.getSupportingModuleList();
        // A snapshot of the list: later changes in the model show only after populateTable runs
        // again.
        tableContent = modules.toArray(new AbstractFEModule[modules.size()]);
        channelTableViewer.setInput(tableContent);
        channelTableViewer.refresh();
    }
    
    /**
     * Returns the module the viewer bound to the selected row as item data.
     */
    public AbstractFEModule getSelectedModule() {
        return (AbstractFEModule) table.getItem(table.getSelectionIndex()).getData();
    }
    
    private boolean isWindows() {
        return RuntimeOptions.isWindows();
    }

    public void revertTable() {
        populateTable();        
    }
    
    public void updateTable() {
        populateTable();        
    }

}
