/*
 * Shows a calibration's core and correction coefficients in a two-column JFace table and lets the
 * user edit some correction values in place. The constructor builds a titled group holding the
 * table, attaches a content provider, a label provider and a cell modifier, then fills the table
 * from the view model. populate flattens the core array (rows labelled C) and the correction array
 * (rows labelled X) into one array of row objects. Each accepted edit parses the typed text,
 * writes it into the matching calibration array, asks the view model to recompute salinity and
 * repopulates the table. dispose removes the cell editors before disposing the widget tree.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class CalibrationCoefficientPage {

    private static final String TABLE_COLUM_LABEL = "Label";
    /**
     * Doubles as the column property name that canModify checks, so changing this header text also
     * changes which column is editable.
     */
    private static final String TABLE_COLUM_VALUE = "Value";
    /**
     * The prefixes are shown in the label column and also decide, in modify, which calibration
     * array an edited value is written back to.
     */
    private static final String CORE_COEFFICIENT_PREFIX = "C";
    private static final String CORRECTION_COEFFICIENT_PREFIX = "X";

    private final ViewModel viewModel;
    private final Composite parent;

    private Composite mainGroup;
    private Group calibrationSectionComposite;
    private TableViewer tableViewer;
    private final Locale locale;

    /**
     * One table row: the prefix, the zero-based position of the value in its source array, and the
     * value itself; after an edit the value is held as a Double.
     */
    private static class CalibrationTableItem {

        private final String prefix;
        private final int index;
        private Number coefficient;

        public CalibrationTableItem(String prefix, int index, Number coefficient) {
            this.prefix = prefix;
            this.index = index;
            this.coefficient = coefficient;
        }

        public Number getCoefficient() {
            return coefficient;
        }

        public int getCoefficientIndex() {
            return index;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setCoefficient(Number coefficient) {
            this.coefficient = coefficient;
        }
    }

    private static class ContentProvider implements IStructuredContentProvider {

        @Override
        public void dispose() {
            // Do nothing
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // The input must be an Object array; populate always supplies a CalibrationTableItem
            // array, so the cast holds.
            return (Object[]) inputElement;
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Do nothing
        }
    }

    private class FETableLabelProvider implements ITableLabelProvider {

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
            CalibrationTableItem item = (CalibrationTableItem) element;
            switch (columnIndex) {
            case 0:
                // Builds the label from prefix and index, e.g. prefix "X" with index 2 gives "X2".
                return item.getPrefix() + item.getCoefficientIndex();
            case 1:
                // Integer values print as plain digits; any other Number goes through the
                // engineering formatter with the page locale.
                if (item.getCoefficient() instanceof Integer) {
                    return String.valueOf(item.getCoefficient());
                }

                return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getCoefficient(), locale);
            default:
                return "Invalid column: " + columnIndex;
            }
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener lpl) {

        }
    }

    public CalibrationCoefficientPage(Composite parent, ViewModel viewModel) {
        this.parent = parent;
        this.viewModel = viewModel;
        // The locale is read once here and used both for the displayed text and for the text
        // placed in the cell editor.
        locale = RuskinApplicationManager.getLocale();
        buildControls();
        parent.layout(true);
    }

    private void attachCellEditors(TableViewer viewer, Composite parent) {

        // Set the cell modifier for the viewer
        viewer.setCellModifier(new ICellModifier() {

            @Override
            public boolean canModify(Object element, String property) {
                if (element == null || property == null) {
                    return false;
                }

                // Only the Value column can be edited; the label column has a null property (see
                // the columnProperties array below), so it never matches.
                if (property.equals(TABLE_COLUM_VALUE)) {
                    CalibrationTableItem item = (CalibrationTableItem) element;
                    // The equation picks which X rows are editable, e.g. "corr_cond1" allows X2,
                    // X3 and X4, so X3 returns true while C2 or X5 return false; unknown equations
                    // allow nothing.
                    String equation = viewModel.getCalibration().getEquation();
                    // Only some correction coefficients are editable, depending on the equation
                    switch (equation) {
                    case "corr_cond":
                        if (item.getPrefix().equals(CORRECTION_COEFFICIENT_PREFIX)
                                        && item.getCoefficientIndex() == 2) {
                            return true;
                        } else {
                            return false;
                        }
                    case "corr_cond1":
                    case "corr_cond2":
                    case "corr_cond3":
                        if (item.getPrefix().equals(CORRECTION_COEFFICIENT_PREFIX) && List
                                        .of(2, 3, 4)
                                        .contains(item.getCoefficientIndex())) {
                            return true;
                        } else {
                            return false;
                        }
                    case "corr_cond4":
                        if (item.getPrefix().equals(CORRECTION_COEFFICIENT_PREFIX) && List
                                        .of(2, 3, 4, 5)
                                        .contains(item.getCoefficientIndex())) {
                            return true;
                        } else {
                            return false;
                        }

                    default:
                        return false;
                    }
                }
                return false;
            }

            @Override
            public Object getValue(Object element, String property) {
                if (element == null || property == null) {
                    return "";
                }

                CalibrationTableItem data = (CalibrationTableItem) element;
                // The editor opens with the same engineering-formatted text the cell displays, so
                // an unchanged edit parses back to the shown value.
                return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(data.getCoefficient(), locale);
            }

            @Override
            public void modify(Object element, String property, Object value) {
                if (value == null) {
                    return;
                }

                if (element == null) {
                    return;
                }

                if (property == null) {
                    return;
                }

                // JFace hands modify the SWT TableItem rather than the model element, so the row
                // object is recovered through getData.
                TableItem item = (TableItem) element;
                CalibrationTableItem data = (CalibrationTableItem) item.getData();
                // Typed text is passed through the Ruskin string formatter before parsing; text
                // that still fails to parse is dropped silently, leaving the model and table
                // unchanged.
                String formattedValue = StringUtilities.toRuskinFormattedString(value.toString());
                double coefficient;
                try {
                    coefficient = Double.parseDouble(formattedValue);
                } catch (NumberFormatException e) {
                    return;
                }

                data.setCoefficient(coefficient);
                double[] x;
                switch (data.getPrefix()) {
                case CORE_COEFFICIENT_PREFIX:
                    // The array is fetched, changed at the row's index and passed back through the
                    // setter, so the calibration receives the new value through its own setter.
                    double[] c = viewModel.getCalibration().getCoreCoefficients();
                    c[data.getCoefficientIndex()] = coefficient;
                    viewModel.getCalibration().setCoreCoefficients(c);
                    break;
                case CORRECTION_COEFFICIENT_PREFIX:
                // Any prefix other than C falls through to the correction array.
                default:
                    x = viewModel.getCalibration().getCorrectionCoefficients();
                    x[data.getCoefficientIndex()] = coefficient;
                    viewModel.getCalibration().setCorrectionCoefficients(x);
                    break;
                }

                // Salinity is recomputed before populate so the rebuilt table and dependent values
                // reflect the new coefficient; populate replaces every row object.
                viewModel.updatedSalinityValue();
                populate();
            }
        });

        // Create the cell editors
        CellEditor[] editors = new CellEditor[2];
        editors[1] = new TextCellEditor(parent);

        // Set the editors and column properties
        viewer.setCellEditors(editors);
        String[] columnProperties = new String[2];
        columnProperties[1] = TABLE_COLUM_VALUE;
        viewer.setColumnProperties(columnProperties);
    }

    /**
     * populate must come after createCalibrationSection, since it needs tableViewer to exist.
     */
    private void buildControls() {

        mainGroup = new Composite(parent, SWT.NONE);
        final GridLayout mainGroupGL = new GridLayout();
        mainGroupGL.numColumns = 1;
        mainGroupGL.verticalSpacing = 5;
        mainGroupGL.marginWidth = 0;
        mainGroupGL.marginTop = 0;
        mainGroupGL.marginHeight = 0;
        mainGroup.setLayout(mainGroupGL);

        createCalibrationSection(mainGroup);
        populate();

    }

    private void createCalibrationSection(Composite parentComposite) {
        calibrationSectionComposite = new Group(parentComposite, SWT.NONE);
        GridData calibrationSectionGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        calibrationSectionComposite.setLayoutData(calibrationSectionGD);
        GridLayout calibrationSectionCompositeGL = new GridLayout(1, false);
        calibrationSectionComposite.setLayout(calibrationSectionCompositeGL);
        calibrationSectionComposite.setText("Coefficients");

        // calibration table viewer
        tableViewer = createTableViewer();
        // The table itself is passed as the parent of the text cell editor.
        attachCellEditors(tableViewer, tableViewer.getTable());
    }

    private TableViewer createTableViewer() {
        int style = SWT.FULL_SELECTION | SWT.BORDER | SWT.RESIZE;
        Table table = new Table(calibrationSectionComposite, style);
        GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
        table.setLayoutData(tableGD);
        table.setFont(FontConstants.getDefaultUnicodeFont());
        layoutTable(table);
        TableViewer viewer = new TableViewer(table);
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new FETableLabelProvider());
        return viewer;
    }

    /**
     * Cell editors are detached first, while the viewer is still usable, then the widget tree is
     * disposed from mainGroup down.
     */
    public void dispose() {
        removeCellEditors();
        disposeControls(mainGroup);
    }

    /**
     * Disposes children before their parent, depth first; null or already-disposed controls are
     * skipped, so repeated calls do no harm.
     */
    private void disposeControls(Control control) {
        if (control == null) {
            return;
        }
        if (control.isDisposed()) {
            return;
        }

        if (control instanceof Composite) {
            Composite composite = (Composite) control;
            for (Control child : composite.getChildren()) {
                disposeControls(child);
            }
        }

        control.dispose();
    }

    /**
     * Numbers rows consecutively from startIndex, e.g. {1.0, 2.5} with start 0 and prefix "C"
     * gives C0 and C1; a null or empty array yields an empty array.
     */
    private CalibrationTableItem[] getTableObjects(double[] coefficients, int startIndex, String prefix) {
        List<CalibrationTableItem> list = new ArrayList<>();

        if (coefficients == null || coefficients.length == 0) {
            return list.toArray(new CalibrationTableItem[list.size()]);
        }

        int nextIndex = startIndex;
        for (double value : coefficients) {
            list.add(new CalibrationTableItem(prefix, nextIndex++, value));
        }
        return list.toArray(new CalibrationTableItem[list.size()]);
    }

    /**
     * Column order must match the indices the label provider handles: 0 is the label, 1 is the
     * value; both have fixed, non-resizable widths.
     */
    private void layoutTable(final Table table) {

        table.setFont(FontConstants.getDefaultUnicodeFont());

        TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setText(TABLE_COLUM_LABEL);
        column.setResizable(false);
        column.setWidth(50);

        column = new TableColumn(table, SWT.RIGHT);
        column.setText(TABLE_COLUM_VALUE);
        column.setResizable(false);
        column.setWidth(120);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Rebuilds all rows from the view model's current arrays, e.g. 3 core and 4 correction values
     * give 7 rows, C0 to C2 followed by X0 to X3.
     */
    protected void populate() {
        double[] c = viewModel.getCoreCoefficients();
        double[] x = viewModel.getCorrectionCoefficients();
        CalibrationTableItem[] coreItems = getTableObjects(c, 0, CORE_COEFFICIENT_PREFIX);
        CalibrationTableItem[] correctionItems = getTableObjects(x, 0, CORRECTION_COEFFICIENT_PREFIX);

        // copyOf sizes the result for both groups and leaves the tail null; arraycopy then fills
        // that tail with the correction rows.
        CalibrationTableItem[] tableData = Arrays.copyOf(coreItems, coreItems.length + correctionItems.length);
        System.arraycopy(correctionItems, 0, tableData, coreItems.length, correctionItems.length);
        tableViewer.setInput(tableData);
        tableViewer.refresh();
        tableViewer.getTable().redraw();
    }

    private void removeCellEditors() {
        tableViewer.setCellEditors(null);
    }

    /**
     * Public entry point for outside refreshes; it just repopulates the table.
     */
    public void update() {
        populate();
    }
}
