/*
 * Shows a calibration's coefficients in a two-column table (label and value), core coefficients
 * first and correction coefficients after them. The rows are built from the model's calibration.
 * When the calibration equation is "corr_irr", one core value cell can be edited. An edit is
 * parsed, written into the calibration's coefficient array, recalculated through the model, and
 * then the table is rebuilt from the calibration.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.TableFactory;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.text.DecimalFormatSymbols;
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
import org.eclipse.swt.widgets.TableItem;

public class CoefficientComposite extends Composite {

	private static final String TABLE_COLUM_LABEL = "Label";

	/**
	 * This name is the column property that the cell modifier checks, so it must match the entry
	 * given to setColumnProperties.
	 */
	private static final String TABLE_COLUM_VALUE = "Value";

	private Group mainGroup;

	private RBRTableViewer tableViewer;

	private final Locale locale;

	private IrradianceCalibrationModel model;

	/**
	 * One table row: a group prefix and index that make up its label, plus the coefficient value.
	 * The row keeps its own index so that an edit can be written back to the same slot in the
	 * calibration array.
	 */
	private static class CalibrationTableItem {
		private final String prefix;

		private final int index;

		private Number coefficient;

		public CalibrationTableItem(final String prefix, final int index, final Number coefficient) {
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

		public void setCoefficient(final Number coefficient) {
			this.coefficient = coefficient;
		}
	}

	private static class ContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
		}

		@Override
		public Object[] getElements(final Object inputElement) {
			// Expects the viewer input to be an array; populate supplies CalibrationTableItem[].
			return (Object[]) inputElement;
		}

		@Override
		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		}
	}

	private class FETableLabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(final ILabelProviderListener listener) {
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
			final CalibrationTableItem item = (CalibrationTableItem) element;

			switch (columnIndex) {
				case 0:
					// The label joins prefix and index directly, so prefix "X" with index 2 shows
					// "X2".
					return item.getPrefix() + item.getCoefficientIndex();

				case 1:
					if (item.getCoefficient() instanceof Integer) {
						return String.valueOf(item.getCoefficient());
					}
					else {
						// Non-integer values use the engineering format for the locale captured at
						// construction.
						return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getCoefficient(), locale);
					}

				default:
					return "Invalid column: " + columnIndex;
			}
		}

		@Override
		public boolean isLabelProperty(final Object element, final String property) {
			return false;
		}

		@Override
		public void removeListener(final ILabelProviderListener lpl) {
		}
	}

	/**
	 * The locale is read once here, so labels, editor text and parsing all use the same decimal
	 * separator even if the application locale changes later.
	 */
	public CoefficientComposite(final Composite parent, final int style, final IrradianceCalibrationModel model) {
		super(parent, style);

		this.model = model;

		locale = RuskinApplicationManager.getLocale();

		buildControls();
		parent.layout(true);
	}

	private void attachCellEditors(final TableViewer viewer, final Composite parent) {
		final ICellModifier cellModifier = new ICellModifier() {

			@Override
			public boolean canModify(final Object element, final String property) {
				if (element == null || property == null) {
					return false;
				}
				if (!property.equals(TABLE_COLUM_VALUE)) {
					return false;
				}

				final CalibrationTableItem item = (CalibrationTableItem) element;

				// only the core coefficient at index 1 is editable
				if (CoefficientNaming.groupForPrefix(item.getPrefix()).map(g -> g == CoefficientGroup.CORE).orElse(false) && item.getCoefficientIndex() == 1) {
					return true;
				}
				else {
					return false;
				}
			}

			@Override
			public Object getValue(final Object element, final String property) {
				if (element == null || property == null) {
					return "";
				}

				final CalibrationTableItem data = (CalibrationTableItem) element;
				return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(data.getCoefficient(), locale);
			}

			@Override
			public void modify(final Object element, final String property, final Object value) {
				if (value == null || element == null || property == null) {
					return;
				}

				final IL2Calibration calibration = model.getCalibration();

				// get the data bound to each row
				final TableItem item = (TableItem) element;
				// Here JFace passes the SWT TableItem, not the row object, so the row object is
				// taken from the item's data.
				final CalibrationTableItem data = (CalibrationTableItem) item.getData();

				// get the new double value
				final double coefficient;
				try {
					// Replaces the locale's decimal separator with '.', so in a comma locale "1,5"
					// parses as 1.5. Text that cannot be parsed is dropped without any change to
					// the row or the calibration.
					coefficient = Double.parseDouble(value.toString().replace(DecimalFormatSymbols.getInstance(locale).getDecimalSeparator(), '.'));
				}
				catch (final NumberFormatException e) {
					return;
				}

				data.setCoefficient(coefficient);
				// Any group other than CORE, including an unknown prefix (null), is written to the
				// correction array. The row index is used directly as the array index because
				// populate numbers both groups from 0.
				final CoefficientGroup group = CoefficientNaming.groupForPrefix(data.getPrefix()).orElse(null);
				if (group == CoefficientGroup.CORE) {
					final double[] coreCoefficients = calibration.getCoreCoefficients();
					coreCoefficients[data.getCoefficientIndex()] = coefficient;
					// Setting the array back makes sure the new value reaches the calibration even
					// if the getter returned a copy.
					calibration.setCoreCoefficients(coreCoefficients);
				}
				else {
					final double[] correctionCoefficients = calibration.getCorrectionCoefficients();
					correctionCoefficients[data.getCoefficientIndex()] = coefficient;
					calibration.setCorrectionCoefficients(correctionCoefficients);
				}

				// Recalculation must come before populate so that the rebuilt rows show the values
				// derived from the edit.
				model.calculateCoefficients();
				populate();
			}
		};
		viewer.setCellModifier(cellModifier);

		// Slot 0 stays null, so the label column has no editor. The column properties below name
		// only column 1 as "Value".
		final CellEditor[] editors = new CellEditor[2];
		editors[1] = new TextCellEditor(parent);

		viewer.setCellEditors(editors);
		viewer.setColumnProperties(new String[] { null, TABLE_COLUM_VALUE });
	}

	private void buildControls() {
		final GridLayout gridLayout = new GridLayout(1, true);
		setLayout(gridLayout);

		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gridData);

		// A null background falls back to the widget's default outside Windows.
		setBackground(RuntimeOptions.isWindows() ? Colours.WHITE : null);

		// Create calibration area
		createCalibrationSection(this);

		populate();

		requestLayout();
	}

	private void createCalibrationSection(final Composite parent) {
		mainGroup = RBRGroup.get(parent, "Coefficients");

		tableViewer = createTableViewer(mainGroup);

		// Editors are attached only at construction, based on the equation of the model present at
		// that time. Tables for any other equation stay read-only.
		if (model.getCalibration().getEquation().equals("corr_irr")) {
			attachCellEditors(tableViewer, tableViewer.getTable());
		}
	}

	private RBRTableViewer createTableViewer(final Composite parent) {
		final RBRTable table = TableFactory.getTable(parent, 67600);

		final GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		table.setLayoutData(tableGD);
		table.setFont(FontConstants.getDefaultUnicodeFont());
		layoutTable(table);

		final RBRTableViewer viewer = new RBRTableViewer(table);
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new FETableLabelProvider());

		return viewer;
	}

	@Override
	public void dispose() {
		// The cell editors are detached first, then the group's widget tree is disposed
		// children-first, and only then the composite itself.
		removeCellEditors();
		disposeControls(mainGroup);
		super.dispose();
	}

	private void disposeControls(final Control control) {
		// The null and already-disposed checks make repeated or partial disposal harmless.
		if (control == null || control.isDisposed()) {
			return;
		}
		if (control instanceof Composite) {
			for (final Control child : ((Composite) control).getChildren()) {
				disposeControls(child);
			}
		}
		control.dispose();
	}

	/**
	 * Returns an empty array for a null or empty input. Otherwise each value gets the next
	 * consecutive index, so [a, b, c] with start 0 and prefix P give rows P0, P1 and P2.
	 */
	private CalibrationTableItem[] getTableObjects(final double[] coefficients, final int startIndex, final String prefix) {
		final List<CalibrationTableItem> list = new ArrayList<>();

		if ((coefficients == null) || (coefficients.length == 0)) {
			return list.toArray(new CalibrationTableItem[list.size()]);
		}

		int idx = startIndex;

		for (final double value : coefficients) {
			final CalibrationTableItem wrapper = new CalibrationTableItem(prefix, idx++, value);
			list.add(wrapper);
		}

		return list.toArray(new CalibrationTableItem[list.size()]);
	}

	private void layoutTable(final RBRTable table) {
		table.setFont(FontConstants.getDefaultUnicodeFont());
		table.addColumn(TABLE_COLUM_LABEL, 50);
		table.addColumn(TABLE_COLUM_VALUE, 120);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * Does nothing while the viewer is missing or its table is not accessible. This covers calls
	 * made before construction finishes and calls made after disposal.
	 */
	protected void populate() {
		if ((tableViewer == null) || !WidgetUtilities.isAccessible(tableViewer.getTable())) {
			return;
		}

		final double[] coreCoefficients = model.getCalibration().getCoreCoefficients();
		final double[] correctionCoefficients = model.getCalibration().getCorrectionCoefficients();
		// Both prefixes come from the calibration's naming and are upper-cased with the ROOT
		// locale, so labels do not depend on the user's locale.
		final CoefficientNaming naming = IGen4Calibration.namingOf(model.getCalibration());

		// Determine the labels for the table
		final CalibrationTableItem[] coreItems = getTableObjects(coreCoefficients, 0, naming.prefix(CoefficientGroup.CORE).toUpperCase(Locale.ROOT));
		// Correction coefficients are indexed from zero as well.
		final CalibrationTableItem[] correctionItems = getTableObjects(correctionCoefficients, 0, naming.prefix(CoefficientGroup.CORRECTION).toUpperCase(Locale.ROOT));
		// The core rows are copied first and the correction rows appended after them, so 2 core
		// and 3 correction coefficients give 5 rows in that order.
		final CalibrationTableItem[] tableData = Arrays.copyOf(coreItems, coreItems.length + correctionItems.length);
		System.arraycopy(correctionItems, 0, tableData, coreItems.length, correctionItems.length);
		tableViewer.setInput(tableData);
		tableViewer.refresh();
	}

	private void removeCellEditors() {
		tableViewer.setCellEditors(null);
	}

	/**
	 * Swaps in a new model only. The table changes at the next populate or update, and whether
	 * editing is allowed is not re-evaluated.
	 */
	public void setIrradianceCalibrationModel(final IrradianceCalibrationModel model) {
		this.model = model;
	}

	@Override
	public void update() {
		// Rebuilds the rows from the current calibration before the SWT repaint runs.
		populate();

		super.update();
	}

}
