/*
 * Shows one calibration's coefficients in a read-only two-column table (label and value) inside a
 * titled group. The constructor builds the widgets and then calls populate(), which reads the
 * model's current calibration. populate() turns the core and correction coefficient arrays into
 * items labelled by prefix and position, joins them with core items first, and hands the array to
 * the viewer. The content provider passes that array straight through, and the label provider
 * formats each row. update() repopulates from the model, and dispose() clears the viewer's cell
 * editors and then tears down the whole widget tree from mainGroup.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CalibrationCoefficientPage {

    private static final String TABLE_COLUM_LABEL = "Label";
    private static final String TABLE_COLUM_VALUE = "Value";

    private static final String CORE_COEFFICIENT_PREFIX = "C";
    private static final String CORRECTION_COEFFICIENT_PREFIX = "X";

    /**
     * Read again on every populate(), so update() shows whichever calibration the model holds at
     * that moment.
     */
    private final PCalModel model;
    private final Composite parent;
    private Composite mainGroup;
    private Group calibrationSectionComposite;
    private TableViewer tableViewer;

    /**
     * Captured once at construction, so every value is formatted in this locale even if the
     * application locale changes later.
     */
    private final Locale locale;

    public CalibrationCoefficientPage(Composite parent, PCalModel viewModel) {
        this.parent = parent;
        model = viewModel;
        locale = RuskinApplicationManager.getLocale();
        buildControls();
        // Lays out the parent again so the newly added composite gets a size.
        parent.layout(true);
    }

    private void buildControls() {
        // Root of every control this page creates; dispose() tears down everything from here.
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
        // The group fills the available width but takes only its preferred height.
        final GridData calibrationSectionGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        calibrationSectionComposite.setLayoutData(calibrationSectionGD);
        final GridLayout calibrationSectionCompositeGL = new GridLayout(1, false);
        calibrationSectionComposite.setLayout(calibrationSectionCompositeGL);
        calibrationSectionComposite.setText("Coefficients");
        // Must run after the group is assigned, because createTableViewer() uses that field as the
        // table's parent.
        tableViewer = createTableViewer();
    }

    private TableViewer createTableViewer() {
        final Table table = new Table(calibrationSectionComposite, 67600);

        // The table grabs extra vertical space but not horizontal, so its width comes from the two
        // fixed column widths (50 and 120).
        final GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
        table.setLayoutData(tableGD);
        table.setFont(FontConstants.getDefaultUnicodeFont());
        layoutTable(table);

        final TableViewer viewer = new TableViewer(table);
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new FETableLabelProvider());
        return viewer;
    }

    public void dispose() {
        // Runs before the widgets are disposed while tableViewer is still usable; it is set in the
        // constructor, so it is never null here.
        removeCellEditors();
        disposeControls(mainGroup);
    }

    /**
     * Disposes depth-first, so each child goes before its parent; a null or already disposed
     * control is skipped.
     */
    private void disposeControls(Control control) {
        if (control != null && !control.isDisposed()) {
            if (control instanceof Composite) {
                for (Control child : ((Composite) control).getChildren()) {
                    disposeControls(child);
                }
            }
            control.dispose();
        }
    }

    /**
     * Builds one item per coefficient, with indices counting up from startIndex. For example,
     * {1.5, 2.0} with start 0 and prefix "C" gives C0 and C1.
     */
    private CalibrationTableItem[] getTableObjects(double[] coefficients, int startIndex,
                                                   String prefix) {
        final List<CalibrationTableItem> list = new ArrayList<>();
        // A missing or empty array gives an empty item array rather than null, so the
        // concatenation in populate() works on either input.
        if (coefficients == null || coefficients.length == 0) {
            return list.toArray(new CalibrationTableItem[list.size()]);
        }

        int index = startIndex;
        for (final double value : coefficients) {
            list.add(new CalibrationTableItem(prefix, index++, Double.valueOf(value)));
        }
        return list.toArray(new CalibrationTableItem[list.size()]);
    }

    private void layoutTable(Table table) {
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
     * Populate calibration data into the table
     */
    protected void populate() {
        final IL2Calibration calibration = model.getCalibration();
        // With no calibration the viewer input is left untouched, so an update() keeps whatever
        // the table already showed.
        if (calibration == null) {
            return;
        }

        final double[] coreCoefficients = calibration.getCoreCoefficients();
        final double[] correctionCoefficients = calibration.getCorrectionCoefficients();
        // Both sets number from 0, so their labels are told apart only by prefix.
        final CalibrationTableItem[] coreItems =
                getTableObjects(coreCoefficients, 0, CORE_COEFFICIENT_PREFIX);
        final CalibrationTableItem[] correctionItems =
                getTableObjects(correctionCoefficients, 0, CORRECTION_COEFFICIENT_PREFIX);

        // Concatenates with core first: 3 core and 2 correction values give length 5, with
        // correction items copied to positions 3 and 4, labelled C0 C1 C2 X0 X1.
        final CalibrationTableItem[] tableData =
                Arrays.copyOf(coreItems, coreItems.length + correctionItems.length);
        System.arraycopy(correctionItems, 0, tableData, coreItems.length, correctionItems.length);

        // Setting new input makes the viewer fetch the elements again through
        // ContentProvider.getElements().
        tableViewer.setInput(tableData);
        tableViewer.refresh();
        tableViewer.getTable().redraw();

    }

    /**
     * Removes the cell editor of the table
     */
    private void removeCellEditors() {
        tableViewer.setCellEditors(null);
    }

    public void update() {
        populate();
    }

    /**
     * One table row: a label prefix, a position within its set, and the coefficient value.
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
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            // The input must be an Object array; populate() always supplies a CalibrationTableItem
            // array.
            return (Object[]) inputElement;
        }

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput,
                                 final Object newInput) {
        }

    }

    private class FETableLabelProvider implements ITableLabelProvider {

        @Override
        public void addListener(final ILabelProviderListener lpl) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            String string;
            final CalibrationTableItem item = (CalibrationTableItem) element;
            // Column 0 is the label (prefix followed by index); column 1 is the formatted value.
            switch (columnIndex) {
                case 0:
                    string = item.getPrefix() + item.getCoefficientIndex();
                    break;
                case 1:
                    // populate() only creates Double values, so its rows go to the NaN check or
                    // the formatter; an Integer would print as plain digits.
                    if (item.getCoefficient() instanceof Integer) {
                        string = String.valueOf(item.getCoefficient());
                    } else if ((item.getCoefficient() instanceof Double)
                            && item.getCoefficient().equals(Double.NaN)) {
                        string = "";
                    } else {
                        // Every other value uses the engineering format in the locale captured at
                        // construction.
                        string = L2CalibrationUtil
                                .getCalibrationCoefficentEngineeringFormat(item.getCoefficient(),
                                        locale);
                    }
                    break;
                default:
                    // Only two columns exist, so this text would appear only if more columns were
                    // added.
                    string = "Invalid column: " + columnIndex;
            }
            return string;
        }

        @Override
        public boolean isLabelProperty(final Object element, final String property) {
            return false;
        }

        @Override
        public void removeListener(final ILabelProviderListener lpl) {
        }
    }

}
