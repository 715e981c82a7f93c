/*
 * Builds and maintains the "Linearity" tab, a checkable table of ResistorLoopInformation rows held
 * in a shared ViewModel. Each refresh through updateTable does four things: it appends a disabled
 * placeholder row when every row is enabled, reloads the viewer, pushes the selected row to the
 * view model, then syncs the checkboxes and colours the residual column. Toggling a row's checkbox
 * or editing its reference resistance writes into that row object, asks the view model to
 * recalculate, and refreshes again. Choosing this tab in the folder switches the view model to its
 * linearity state. fillTab must run once before populate, because it creates the table and viewer.
 */
package com.jalrivio.ruskin.ui.editors.pages.ccal;

import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ResistorLoopInformation;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.core.Colours;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class LinearityTab {
	/**
	 * The folder reports changes to any of its tabs, so the isTabSelected check keeps this
	 * listener to changes onto this tab.
	 */
	private class FolderSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent event) {
			if (!isTabSelected()) {
				return;
			}

			viewModel.setLinearityCalibrationState();
			updateSelection();

		}
	}

	/**
	 * Registered for MouseUp, so a plain click on a row also sends that row to the view model; the
	 * Selection listener in createTable handles only checkbox toggles.
	 */
	private class TableSelectionListener implements SafeSwtEventListener {

		@Override
		public void handler(Event event) {
			updateSelection();
		}

	}

	private static final Logger LOG = Logger.getLogger(LinearityTab.class);

	/**
	 * The header texts also serve as the cell-modifier property names, so their order in
	 * setColumnProperties must match the column indices used by the label provider.
	 */
	private static final String AVG_COLUMN = "DUT VR";
	private static final String DUT_CALCULATED_COND_COLUMN = "DUT (mS/cm)";
	private static final String STD_COLUMN = "Std Dev (VR)";
	private static final String STD_REAL_COLUMN = "Std Dev (mS/cm)";
	private static final String REF_COND_COLUMN = "Ref (mS/cm)";
	private static final String REF_RESISTOR_COLUMN = "Ref (ohm)";
	private static final String RESIDUAL_COLUMN = Messages.L2CalibrationTab_RESIDUAL_LABEL;

	/**
	 * The residual column is the seventh and last column.
	 */
	private static final int RESIDUAL_COLUMN_INDEX = 6;

	private final TabFolder folder;

	private final ViewModel viewModel;

	private final int style;

	private Composite tabComp;
	private TabItem tab;

	/**
	 * Computed by setupSizing, which must run before setupTableColumns; fillMainSection calls them
	 * in that order.
	 */
	private int widestSTDCell;
	private Table table;
	private TableViewer tableViewer;

	private final TableSelectionListener tableSelectionListener = new TableSelectionListener();
	private final SelectionListener folderSelectionListener = new FolderSelectionAdapter();

	public LinearityTab(ViewModel viewModel, TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;

		this.viewModel = viewModel;

	}

	/**
	 * Keeps at least one unchecked row at the end of the table. If any row is already disabled,
	 * nothing changes. Otherwise the last row is copied, disabled and appended. For example, three
	 * enabled rows become four, the fourth a disabled copy of the third. Checking that placeholder
	 * makes the next refresh add another one. The array must not be empty, which updateTable
	 * ensures.
	 */
	private void addEmptyTableRow() {
		final ResistorLoopInformation[] data = viewModel.getResistorLoopInformation();

		final ResistorLoopInformation lastDataPoint = data[data.length - 1];

		if (!Arrays.asList(data).stream().anyMatch(d -> !d.isEnabled())) {
			ResistorLoopInformation newDataPoint;
			try {
				// Cloning starts the placeholder from the last row's values; if cloning is
				// refused, a default object is used instead.
				newDataPoint = (ResistorLoopInformation) lastDataPoint.clone();
			} catch (final CloneNotSupportedException e) {
				LOG.debug(e.getMessage());
				newDataPoint = new ResistorLoopInformation();
				newDataPoint.setEnabled(false);
			}
			newDataPoint.setEnabled(false);

			final List<ResistorLoopInformation> list = new ArrayList<>();
			list.addAll(Arrays.asList(data));
			list.add(newDataPoint);

			viewModel.setResistorLoopInformation(list.toArray(new ResistorLoopInformation[list.size()]));

		}
	}

	private void attachCellEditors(TableViewer viewer) {

		viewer.setCellModifier(new ICellModifier() {

			@Override
			public boolean canModify(Object element, String property) {

				if (element == null || property == null) {
					return false;
				}

				// Only the Ref (ohm) column accepts edits.
				return property.equals(REF_RESISTOR_COLUMN);
			}

			@Override
			public Object getValue(Object element, String property) {
				if (element == null || property == null) {
					return "";
				}

				if (property.equals(REF_RESISTOR_COLUMN)) {
					// The float cast gives the editor a shorter text than the full double would.
					return Float.toString((float) ((ResistorLoopInformation) element).getReferenceResistance());
				}

				return "";
			}

			@Override
			public void modify(Object element, String property, Object value) {
				if (value == null || element == null || property == null) {
					return;
				}

				// Unlike canModify and getValue, JFace passes modify the TableItem rather than the
				// row object, so the row is taken from the item's data.
				final TableItem tableItem = (TableItem) element;
				final ResistorLoopInformation data = (ResistorLoopInformation) tableItem.getData();

				final String formattedValue = StringUtilities.toRuskinFormattedString(value.toString());

				if (property.equals(REF_RESISTOR_COLUMN)) {
					// Parsing through Float means the stored resistance keeps only float
					// precision.
					data.setReferenceResistance(Float.parseFloat(formattedValue));
				}

				viewModel.performCalculations();

				updateTable();
			}
		});

		// One slot per column; only index 4 (Ref ohm) has an editor, and the null slots cannot be
		// edited.
		final CellEditor[] editors = new CellEditor[7];

		editors[4] = new TextCellEditor(tableViewer.getTable());

		viewer.setCellEditors(editors);

		// Property names are listed in column order, so index 4 is REF_RESISTOR_COLUMN, which
		// matches editors[4] and the canModify check.
		viewer.setColumnProperties(new String[] { AVG_COLUMN, STD_COLUMN, DUT_CALCULATED_COND_COLUMN, STD_REAL_COLUMN, REF_RESISTOR_COLUMN, REF_COND_COLUMN, RESIDUAL_COLUMN });

	}

	private void attachContentProvider(TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public void dispose() {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input is the ResistorLoopInformation array set in updateTable.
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

			@Override
			public String getColumnText(Object element, int columnIndex) {
				if (element == null) {
					return "";
				}

				final ResistorLoopInformation info = (ResistorLoopInformation) element;

				// Indices follow the column order created in setupTableColumns.
				switch (columnIndex) {
				case 0: // DUT VR
					return String.format(Locale.ENGLISH, "%.7f", info.getMeasuredVoltageRatio());
				case 1: // STD VR
					return String.format(Locale.ENGLISH, "%.7f", info.getMeasuredStandardDeviation());
				case 2: // DUT Conductivity
					return String.format(Locale.ENGLISH, "%.7f", info.getCalculatedConductivity());
				case 3: // STD Real
					return String.format(Locale.ENGLISH, "%.7f", info.getStandardDeviationInRealUnits());
				case 4: // REF Resistance
					// MAX_VALUE marks an unset value. It is compared against both the double and
					// the float maximum, because a value entered through the editor passes through
					// a float.
					if (info.getReferenceResistance() == Double.MAX_VALUE || info.getReferenceResistance() == Float.MAX_VALUE) {
						return "open";
					}
					return String.format(Locale.ENGLISH, "%.4f", info.getReferenceResistance());
				case 5: // REF Conductivity
					if (info.getReferenceConductivity() == Double.MAX_VALUE || info.getReferenceConductivity() == Float.MAX_VALUE) {
						return "";
					}
					return String.format(Locale.ENGLISH, "%.4f", info.getReferenceConductivity());
				case 6: // Residual
					if (info.getResiduals() == Double.MAX_VALUE) {
						return "";
					}
					return String.format(Locale.ENGLISH, "%.6f", info.getResiduals());
				}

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
	 * Only the residual cell is coloured: grey for a disabled row, red for an enabled row with an
	 * error, green otherwise.
	 */
	private void colourResidualsColumn() {
		for (final TableItem item : table.getItems()) {
			if (!((ResistorLoopInformation) item.getData()).isEnabled()) {
				item.setBackground(RESIDUAL_COLUMN_INDEX, Colours.GRAY);
			} else {
				if (((ResistorLoopInformation) item.getData()).hasError()) {
					item.setBackground(RESIDUAL_COLUMN_INDEX, Colours.RED);
				} else {
					item.setBackground(RESIDUAL_COLUMN_INDEX, Colours.GREEN);
				}
			}
		}
	}

	private Composite createComposite(Composite parent, int columns) {
		Composite leftComposite;
		leftComposite = new Composite(parent, SWT.BORDER);
		GridLayout leftCompositeGL = new GridLayout();

		leftCompositeGL.numColumns = columns;
		leftCompositeGL.verticalSpacing = 0;
		leftCompositeGL.horizontalSpacing = 0;
		GridData leftCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		leftComposite.setLayout(leftCompositeGL);
		leftComposite.setLayoutData(leftCompositeGD);
		return leftComposite;
	}

	private void createTable(Composite parent) {
		// SWT.CHECK gives each row the checkbox that drives the enabled flag.
		table = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);

		final GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, false);
		table.setLayoutData(tablegd);

		setupTableColumns(table);

		table.addListener(SWT.MouseUp, tableSelectionListener);

		// The viewer wraps the existing table, so the columns set up above are kept.
		tableViewer = new TableViewer(table);
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.minimumHeight = 180;
		gd.heightHint = 170;
		tableViewer.getTable().setLayoutData(gd);

		attachContentProvider(tableViewer);
		attachLabelProvider(tableViewer);
		attachCellEditors(tableViewer);

		table.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
			// The CHECK detail tells a checkbox toggle apart from an ordinary row selection.
			if (event.detail == SWT.CHECK) {
				table.forceFocus();
				final TableItem tableItem = (TableItem) event.item;
				int oldSelection = table.getSelectionIndex();

				if (oldSelection < 0) {
					oldSelection = 0;
				}

				// Selecting the toggled row lets updateSelection inside updateTable send that row
				// to the view model.
				table.select(table.indexOf(tableItem));
				table.setSelection(table.indexOf(tableItem));

				final ResistorLoopInformation temp_data = (ResistorLoopInformation) event.item.getData();
				// The row's enabled flag follows the new checkbox state before the view model
				// recalculates.
				temp_data.setEnabled(tableItem.getChecked());
				viewModel.performCalculations();

				updateTable();
			}

		});

		updateTable();
	}

	private void fillMainSection() {

		// Sizing runs before the table is built so that the column widths can use widestSTDCell.
		setupSizing();

		final Composite rightComposite = createComposite(tabComp, 1);
		createTable(rightComposite);

		tabComp.layout(true);
	}

	public void fillTab() {
		tab = new TabItem(folder, style);
		tab.setText("Linearity");

		tabComp = new Composite(folder, style);
		GridData tabCompGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.numColumns = 2;
		tabCompGL.makeColumnsEqualWidth = false;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);
		tab.setControl(tabComp);

		fillMainSection();

		tabComp.pack();

		// The table is filled before the folder listener is added.
		populate();

		folder.addSelectionListener(folderSelectionListener);

	}

	private boolean isTabSelected() {

		// Resolves the folder's current selection to its TabItem and compares it with this tab.
		final TabItem item = folder.getItems()[folder.getSelectionIndex()];

		if (!item.equals(tab)) {
			return false;
		}

		return true;

	}

	public void populate() {
		updateTable();
	}

	protected void setupSizing() {
		Point widestCell;

		final Label sizingLabel = new Label(tabComp, SWT.NONE);
		// The width of this sample number plus 10 pixels of padding becomes the width of every
		// column.
		sizingLabel.setText("-99.9999999");
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		widestSTDCell = widestCell.x + 10;
		sizingLabel.dispose();

	}

	protected void setupTableColumns(Table table) {
		// Existing columns are disposed first, so a repeated call does not add a second set.
		for (final TableColumn column : table.getColumns()) {
			column.dispose();
		}

		TableColumn column = new TableColumn(table, SWT.RIGHT);
		column.setText(AVG_COLUMN);
		column.setWidth(widestSTDCell);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(STD_COLUMN);
		column.setWidth(widestSTDCell);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(DUT_CALCULATED_COND_COLUMN);
		column.setWidth(widestSTDCell);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(STD_REAL_COLUMN);
		column.setWidth(widestSTDCell);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(REF_RESISTOR_COLUMN);
		column.setWidth(widestSTDCell);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(REF_COND_COLUMN);
		column.setWidth(widestSTDCell);
		column = new TableColumn(table, SWT.RIGHT);
		column.setText(RESIDUAL_COLUMN);
		column.setWidth(widestSTDCell);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	private void updateSelection() {
		if (!isTabSelected()) {
			return;
		}

		// With no row selected, the first row is used; updateTable only reaches this point when
		// rows exist.
		if (table.getSelectionIndex() < 0) {
			table.select(0);
		}

		final ResistorLoopInformation info = (ResistorLoopInformation) table.getSelection()[0].getData();

		viewModel.setSelection(info);

	}

	protected void updateTable() {
		// With no data the table is left as it is; this also keeps addEmptyTableRow from indexing
		// into an empty array.
		if (viewModel.getResistorLoopInformation().length == 0) {
			return;
		}

		// The placeholder row is added before setInput so that it appears in this refresh.
		addEmptyTableRow();
		tableViewer.setInput(viewModel.getResistorLoopInformation());
		updateSelection();

		final TableItem[] rows = tableViewer.getTable().getItems();

		// Checkbox states are set here from each row's enabled flag, because the content provider
		// and label provider do not set them.
		for (final TableItem item : rows) {
			final ResistorLoopInformation data = (ResistorLoopInformation) item.getData();
			item.setChecked(data.isEnabled());
		}
		colourResidualsColumn();

		tableViewer.refresh();

	}
}
