/*
 * Shows one row per calibration plateau in a seven-column SWT table and lets the user edit only
 * the reference pH and salinity cells. An edit is parsed to a double and passed to the
 * EditListener with the row's position in the table; the class does not write into the row objects
 * itself. setRows swaps in the new list, refreshes the viewer, repacks the columns and then
 * colours each R-sigma cell by that row's criteria check. The R-sigma tooltip text is kept in a
 * field that both the column header and the mouse-move listener read, and setRawUnits rebuilds it.
 */
package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.ruskin.data.gen4.oph.OpHCalibrationModel;
import com.jalrivio.ruskin.data.gen4.oph.OpHCalibrationRow;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table view for optical-pH calibration plateau averages.
 * Reference and salinity cells are editable; all other columns are read-only.
 *
 * R-SIGMA NOISE THRESHOLD:
 * The R-sigma column carries a tooltip stating the noise threshold, and its cells are
 * coloured green or red depending on whether each plateau meets the criteria.
 * The R column header gets its raw units at runtime via {@link #setRawUnits(String)}.
 */
public class OpHCalibrationTable extends Composite {

	/**
	 * Callbacks receive the zero-based table row position and the parsed value; the displayed cell
	 * keeps its old text until the caller supplies rows again through setRows.
	 */
	public interface EditListener {
		void referenceChanged(int plateauIndex, double value);
		void salinityChanged(int plateauIndex, double value);
	}

	private static final String PLATEAU_COLUMN = Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_PLATEAU;
	private static final String REFERENCE_COLUMN = Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_REFERENCE + " (pH)";
	private static final String OPTICAL_COLUMN = "R";
	private static final String SIGMA_COLUMN = "R " + Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_SIGMA.toLowerCase();
	private static final String TEMPERATURE_COLUMN = Messages.L2DataTab_OPH_TEMPERATURE_COLUMN + " (\u00B0C)";
	private static final String TEMPERATURE_SIGMA_COLUMN = Messages.L2DataTab_OPH_TEMPERATURE_COLUMN + " " + Messages.L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_SIGMA.toLowerCase();
	private static final String SALINITY_COLUMN = Messages.L2DataTab_OPH_SALINITY_COLUMN + " (PSU)";

	/**
	 * The order here fixes the column positions: the index constants, the getColumnText cases and
	 * the cell editor array all assume it. These strings are also the viewer's column properties,
	 * so OpHCellModifier identifies columns by comparing header text.
	 */
	private static final String[] COLUMNS = {
		PLATEAU_COLUMN, REFERENCE_COLUMN, SALINITY_COLUMN, OPTICAL_COLUMN, SIGMA_COLUMN, TEMPERATURE_COLUMN, TEMPERATURE_SIGMA_COLUMN
	};

	/**
	 * Each index must equal its column's position in COLUMNS; for example, salinity is third
	 * there, so it is 2.
	 */
	private static final int REFERENCE_COLUMN_INDEX = 1;
	private static final int SALINITY_COLUMN_INDEX = 2;
	private static final int OPTICAL_COLUMN_INDEX = 3;
	private static final int SIGMA_COLUMN_INDEX = 4;

	/**
	 * Four decimals, so 7.5 is shown as "7.5000"; callers pass Locale.ENGLISH so the separator is
	 * always a dot.
	 */
	private static final String VALUE_FORMAT = "%.4f"; //$NON-NLS-1$

	private final RBRTable table;
	private final RBRTableViewer viewer;
	private final EditListener listener;

	private List<OpHCalibrationRow> rows = new ArrayList<>();
	/**
	 * Set by the first Resize event so that the automatic pack runs once; setRows still packs on
	 * every call.
	 */
	private boolean columnsPacked = false;
	/** Tooltip text for the R-sigma column. Rebuilt when units arrive. */
	private String rSigmaTooltip;

	public OpHCalibrationTable(Composite parent, int style, EditListener listener) {
		super(parent, style);
		this.listener = listener;

		setLayout(new FillLayout());
		table = new RBRTable(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		viewer = new RBRTableViewer(table);

		for (String column : COLUMNS) {
			// 110 is only a starting width, replaced when packColumns runs.
			table.addColumn(column, 110, SWT.RIGHT);
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Populate the R-sigma tooltip with default units until setRawUnits() is called.
		rSigmaTooltip = buildRSigmaTooltip("");
		table.getColumn(SIGMA_COLUMN_INDEX).setToolTipText(rSigmaTooltip);

		// Explain why reference / salinity are editable.
		TableColumn referenceColumn = table.getColumn(REFERENCE_COLUMN_INDEX);
		referenceColumn.setToolTipText(Messages.L2DataTab_OPH_EDITABLE_TOOLTIP);
		TableColumn salinityColumn = table.getColumn(SALINITY_COLUMN_INDEX);
		salinityColumn.setToolTipText(Messages.L2DataTab_OPH_EDITABLE_TOOLTIP);

		OpHRowProvider rowProvider = new OpHRowProvider();
		viewer.setContentProvider(rowProvider);
		viewer.setLabelProvider(rowProvider);
		viewer.setColumnProperties(COLUMNS);
		// Positions match COLUMNS, so only the reference and salinity columns get text editors;
		// null entries leave the other columns without one.
		viewer.setCellEditors(new CellEditor[] {
			null, new TextCellEditor(table), new TextCellEditor(table), null, null, null, null
		});
		viewer.setCellModifier(new OpHCellModifier());
		// The viewer starts with the empty list; getElements reads the rows field, not the input
		// argument.
		viewer.setInput(rows);

		table.addListener(SWT.MouseDown, event -> {
			TableItem item = table.getItem(new Point(event.x, event.y));
			// A click below the last row or outside any item clears the selection.
			if (item == null) {
				table.deselectAll();
			}
		});

		// Threshold tooltip while the mouse is over an R-sigma column cell.
		table.addListener(SWT.MouseMove, event -> {
			TableItem item = table.getItem(new Point(event.x, event.y));
			String tip = null;
			// The tooltip is set on the whole table, so it is shown only while the pointer is
			// inside the R-sigma cell bounds; elsewhere it is cleared to null.
			if (item != null && item.getBounds(SIGMA_COLUMN_INDEX).contains(event.x, event.y)) {
				tip = rSigmaTooltip;
			}
			// Only changes the tooltip when the text differs, so moving within the same cell does
			// not reset it.
			if (!Objects.equals(tip, table.getToolTipText())) {
				table.setToolTipText(tip);
			}
		});

		table.addListener(SWT.Resize, event -> {
			// The first resize packs the columns once the table has a size.
			if (!columnsPacked) {
				columnsPacked = true;
				packColumns();
			}
		});
	}

	public RBRTable getTable() {
		return table;
	}

	/**
	 * Update the R-column header and R-sigma tooltip with the given raw-value units.
	 */
	public void setRawUnits(final String units) {
		// Null or empty units are ignored, so the header keeps its previous text, for example "R"
		// at start-up.
		if (table.isDisposed() || units == null || units.isEmpty()) {
			return;
		}
		// Units "mV" produce the header "R (mV)".
		table.getColumn(OPTICAL_COLUMN_INDEX).setText(OPTICAL_COLUMN + " (" + units + ")");
		rSigmaTooltip = buildRSigmaTooltip(units);
		table.getColumn(SIGMA_COLUMN_INDEX).setToolTipText(rSigmaTooltip);
	}

	public void setRows(List<OpHCalibrationRow> rows) {
		// A null list becomes a new empty list; a non-null list is kept by reference, not copied.
		this.rows = rows == null ? new ArrayList<>() : rows;
		if (!viewer.getTable().isDisposed()) {
			viewer.setInput(this.rows);
			viewer.refresh();
			packColumns();
			// Colours are applied after refresh because they are set on the table items the
			// refresh creates.
			applyCellColours();
		}
	}

	// -------------------------------------------------------------------------
	// Cell colouring
	// -------------------------------------------------------------------------

	/**
	 * Paint the R-sigma column cells green (pass) or red (fail) according to
	 * {@link OpHCalibrationRow#rSigmaWithinCriteria()}.
	 */
	private void applyCellColours() {
		TableItem[] items = table.getItems();
		for (TableItem item : items) {
			Object data = item.getData();
			// Items without row data are skipped instead of failing on the cast.
			if (!(data instanceof OpHCalibrationRow)) {
				continue;
			}
			OpHCalibrationRow row = (OpHCalibrationRow)data;

			// R-sigma column: green when within the criteria, red otherwise.
			item.setBackground(SIGMA_COLUMN_INDEX,
				row.rSigmaWithinCriteria() ? Colours.WCAG_MEDIUM_GREEN : Colours.WCAG_MEDIUM_RED);
		}
	}

	// -------------------------------------------------------------------------
	// Tooltip builder
	// -------------------------------------------------------------------------

	private String buildRSigmaTooltip(final String units) {
		// The message is formatted with the threshold first and the units second, and
		// Locale.ENGLISH keeps a dot as the decimal separator.
		String shownUnits = (units == null || units.isEmpty()) ? "counts" : units; //$NON-NLS-1$
		return String.format(Locale.ENGLISH,
			Messages.L2DataTab_OPH_R_SIGMA_TOOLTIP,
			OpHCalibrationModel.noiseMaxRSigma(),
			shownUnits);
	}

	private void packColumns() {
		if (table.isDisposed()) {
			return;
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
			// Each column is packed to its content and then widened by 40 pixels, so a packed
			// width of 75 becomes 115.
			column.setWidth(column.getWidth() + 40);
		}
	}

	// -------------------------------------------------------------------------
	// Cell modifier — reference and salinity are editable
	// -------------------------------------------------------------------------

	private final class OpHCellModifier implements ICellModifier {
		@Override
		public boolean canModify(Object element, String property) {
			// The property is the header string given through setColumnProperties, so only these
			// two columns accept editing.
			return REFERENCE_COLUMN.equals(property) || SALINITY_COLUMN.equals(property);
		}

		@Override
		public Object getValue(Object element, String property) {
			// Any property other than salinity returns the reference value; canModify limits calls
			// to these two columns.
			OpHCalibrationRow row = (OpHCalibrationRow)element;
			if (SALINITY_COLUMN.equals(property)) {
				// The editor starts from the full double text, for example "7.5", not the
				// four-decimal "7.5000" shown in the cell.
				return String.valueOf(row.salinity());
			}
			return String.valueOf(row.referencePh());
		}

		@Override
		public void modify(Object element, String property, Object value) {
			// The cell modifier receives the table item here, not the row, so the plateau index
			// comes from the item's position in the table.
			TableItem item = (TableItem)element;
			int plateauIndex = table.indexOf(item);
			if (plateauIndex < 0) {
				return;
			}
			try {
				// Text that does not parse throws and is ignored, so the listener is not called;
				// "NaN" and "Infinity" do parse and are passed on.
				double newValue = Double.parseDouble(String.valueOf(value));
				if (REFERENCE_COLUMN.equals(property)) {
					listener.referenceChanged(plateauIndex, newValue);
				} else if (SALINITY_COLUMN.equals(property)) {
					listener.salinityChanged(plateauIndex, newValue);
				}
			} catch (NumberFormatException ignored) {
				// Invalid text entered in cell editor; ignore and keep previous value.
			}
		}
	}

	// -------------------------------------------------------------------------
	// Content / label provider
	// -------------------------------------------------------------------------

	private final class OpHRowProvider extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// Returns the current rows field, so a refresh after setRows picks up the new list.
			return rows.toArray();
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			OpHCalibrationRow row = (OpHCalibrationRow)element;
			// Cases 0, 5 and 6 are plateau name, temperature and temperature sigma, in COLUMNS
			// order; any other index yields an empty string.
			switch (columnIndex) {
				case 0:
					return row.plateauName();
				case REFERENCE_COLUMN_INDEX:
					return format(row.referencePh());
				case SALINITY_COLUMN_INDEX:
					return format(row.salinity());
				case OPTICAL_COLUMN_INDEX:
					return format(row.opticalAverage());
				case SIGMA_COLUMN_INDEX:
					return format(row.opticalSigma());
				case 5:
					return format(row.temperatureAverage());
				case 6:
					return format(row.temperatureSigma());
				default:
					return ""; //$NON-NLS-1$
			}
		}

		private String format(double value) {
			return String.format(Locale.ENGLISH, VALUE_FORMAT, value);
		}
	}
}
