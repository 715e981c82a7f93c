package com.jalrivio.ruskin.ui.editors.pages.ccal;

import com.jalrivio.ruskin.data.factory.calibration.conductivity.TemperatureCorrectionInformation;

import java.util.Locale;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A tab to hold the temperature calibration table.
 */
public class TemperatureDependenceTab {

    /**
     * These are shared system colours, so they are not disposed of here.
     */
    private static final Color GREEN = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
    private static final Color RED = Display.getDefault().getSystemColor(SWT.COLOR_RED);

    private final static String TEMPERATURE_COLUMN = "Temp";
    private final static String AVG_VR_COLUMN = "Voltage Ratio";
    private final static String MEASURED_COLUMN = "Cond (mS/cm)";
    private final static String CORRECTED_ERROR_IN_DBAR_COLUMN = "dC(mS/cm)";

    private final TabFolder folder;
    private final ViewModel viewModel;
    private final int style;
    private Composite tabComp;
    private TabItem tab;
    private Table calibrationTable;
    private TableViewer calibrationTableViewer;
    private int widestSTDCell;
    private int widestTemperatureCell;
    private int widestNormalCell;
    private Clipboard calibrationCoeffsClipboard;    

    /**
     * Sets up this tab.
     * 
     * @param vm The current model for the Co calibration.
     * @param folder The folder to add the tab to
     * @param style The style of the tab item
     */
    public TemperatureDependenceTab(ViewModel vm, TabFolder folder, int style) {
        this.folder = folder;
        this.style = style;
        this.viewModel = vm;        
    }

    /**
     * Attach a content provider to support the needs of building the table.
     * 
     * @param viewer A viewer to get the content provider.
     */
    private void attachContentProvider(TableViewer viewer) {
        viewer.setContentProvider(new IStructuredContentProvider() {

            @Override
            public void dispose() {
            }

            public Object[] getElements(Object inputElement) {
                return (Object[]) inputElement;
            }

            @Override
            public void inputChanged(Viewer changedViewer, Object oldInput, Object newInput) {
            }
        });
    }

    /**
     * Attach a label provider to support the needs of building the table.
     * 
     * @param viewer A viewer to get the label provider.
     */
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

            @Override
            public String getColumnText(Object element, int columnIndex) {
                if (element == null) {
                    return ("");
                }
                final TemperatureCorrectionInformation point = (TemperatureCorrectionInformation) element;

                // The cases must follow the column order set up in buildAndLayoutTable:
                // temperature, conductivity, voltage ratio, then residual. Reordering either one
                // without the other puts values under the wrong headings.
                switch (columnIndex) {
                case 0:
                    // Locale.ENGLISH keeps the decimal separator a dot whatever the user's locale,
                    // so copied values parse the same way everywhere.
                    return String.format(Locale.ENGLISH, "%.3f", point.getBathTemperature());
                case 1:
                    return String.format(Locale.ENGLISH, "%.4f", point.getCalculatedValue());
                case 2:
                    return String.format(Locale.ENGLISH, "%.7f", point.getVoltageRatio());                
                case 3:
                    return String.format(Locale.ENGLISH, "%.7f", point.getResidual());                
                }
                // Only reached for an index outside 0 to 3, which cannot happen while the table
                // has four columns.
                return "Invalid column: " + columnIndex;
            }

            @Override
            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            @Override
            public void removeListener(ILabelProviderListener listener) {
            }
        });
    }

    /**
     * Creates a result table of temperature data.
     * 
     * @param table The table widget to add the columns to.
     * @return The viewer created for the table.
     */
    private TableViewer buildAndLayoutTable(Table table) {
        TableViewer tableViewer;

        tableViewer = new TableViewer(table);

        // Set up the layout data of the table
        GridData gd_table = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd_table.heightHint = 160;
        table.setLayoutData(gd_table);

        // Columns are added to calibrationTable, which must be the same table that was passed in,
        // so fillMainSection assigns the field before calling this method.
        TableColumn tableColumn = new TableColumn(calibrationTable, SWT.CENTER);
        tableColumn.setText(TEMPERATURE_COLUMN);
        tableColumn.setWidth(widestTemperatureCell);

        tableColumn = new TableColumn(calibrationTable, SWT.CENTER);
        tableColumn.setText(MEASURED_COLUMN);
        // This column uses the temperature width too, so it is sized from the "-99.9999" sample
        // plus 20 pixels.
        tableColumn.setWidth(widestTemperatureCell);

        tableColumn = new TableColumn(calibrationTable, SWT.CENTER);
        tableColumn.setText(AVG_VR_COLUMN);
        tableColumn.setWidth(widestSTDCell);
        
        tableColumn = new TableColumn(calibrationTable, SWT.CENTER);
        tableColumn.setText(CORRECTED_ERROR_IN_DBAR_COLUMN);
        tableColumn.setWidth(widestNormalCell);

        calibrationTable.setHeaderVisible(true);
        calibrationTable.setLinesVisible(true);
        return tableViewer;
    }
    
    /**
     * Sets the background colour of the residuals column based on the error
     * being true or false.
     */
    private void colourResidualsColumn() {
        // Every item's data is cast to TemperatureCorrectionInformation, so every element given to
        // the viewer must be of that type.
        for (TableItem i : calibrationTable.getItems()) {
            TemperatureCorrectionInformation t = (TemperatureCorrectionInformation) i.getData();
            if (t.hasError()) {
                // Column 3 is the residual column, so the red or green background marks only the
                // residual cell of each row, not the whole row.
                i.setBackground(3, RED);
            } else {
                i.setBackground(3, GREEN);
            }
        }
    }

    /**
     * Fills the main section of the tab with a table of results.
     */
    private void fillMainSection() {

        Composite rightComposite = new Composite(tabComp, SWT.NONE);
        GridLayout gl_rightComposite = new GridLayout();
        gl_rightComposite.numColumns = 1;
        gl_rightComposite.verticalSpacing = 0;
        gl_rightComposite.horizontalSpacing = 0;
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        rightComposite.setLayout(gl_rightComposite);
        rightComposite.setLayoutData(gridData);

        // Sizing must run before the table is built, because buildAndLayoutTable reads the widths
        // computed here; otherwise every column would be zero wide.
        setupSizing();
        calibrationTable = new Table(rightComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gd_calibrationTable = new GridData(SWT.FILL, SWT.FILL, false, false);
        calibrationTable.setLayoutData(gd_calibrationTable);

        calibrationTableViewer = buildAndLayoutTable(calibrationTable);
        attachContentProvider(calibrationTableViewer);
        attachLabelProvider(calibrationTableViewer);
        tabComp.layout(true);

        // The clipboard is created once and reused if the main section is built again.
        if (calibrationCoeffsClipboard == null) {
            calibrationCoeffsClipboard = new Clipboard(calibrationTable.getDisplay());
        }
    }

    /**
     * Creates the tab item and fills in its controls, then populates the
     * table from the model.
     */
    public void fillTab() {

        tab = new TabItem(folder, style);
        tab.setText("Co temp correction");
        tabComp = new Composite(folder, style);
        GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, false);
        GridLayout gl_composite = new GridLayout();
        gl_composite.numColumns = 2;
        gl_composite.makeColumnsEqualWidth = false;
        tabComp.setLayoutData(gd_composite);
        tabComp.setLayout(gl_composite);
        tab.setControl(tabComp);

        // The main section has to exist before populate, since updateTable writes into the viewer
        // it creates.
        fillMainSection();
        populate();

        tabComp.pack();
    }

    /**
     * Populates the tab with data, determined from the current data in the model.
     */
    public void populate() {

        updateTable();
    }

    /**
     * Makes a sizing label and uses it to work out the widths of the table columns.
     */
    private void setupSizing() {
        // The label is laid out in tabComp only long enough to measure sample text in the current
        // font, and is disposed of once the widths are known.
        Label sizingLabel = new Label(tabComp, SWT.NONE);
        sizingLabel.setText("-9999.9999999");
        Point widestCell = sizingLabel.computeSize(-1, -1);
        // Each width is the measured text plus fixed padding; for example, text 80 pixels wide
        // gives an 80 + 10 = 90 pixel voltage ratio column.
        widestSTDCell = widestCell.x + 10;

        sizingLabel.setText("-99.9999");
        widestCell = sizingLabel.computeSize(-1, -1);
        widestTemperatureCell = widestCell.x + 20;

        sizingLabel.setText("-999.99999");
        widestCell = sizingLabel.computeSize(-1, -1);
        widestNormalCell = widestCell.x + 30;
        sizingLabel.dispose();
    }

    /**
     * Updates the calibration table to show the temperature calibration points.
     */
    protected void updateTable() {
        // With no points in the model, the table keeps whatever rows it already shows.
        if (viewModel.getTemperatureCalibrationPoints() == null) {
            return;
        }
        // The viewer's content provider casts the input straight to Object[], so the model must
        // hand over an array here; a collection would fail with a ClassCastException.
        calibrationTableViewer.setInput(viewModel.getTemperatureCalibrationPoints());
        // Colouring must run after setInput, because it reads the TableItems the viewer has just
        // created; calling it first would colour the previous rows or none at all.
        colourResidualsColumn();
    }
}
