package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.logger3.ICalibrationPage;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Sub-page for calibration coefficient editing for Paros.
 */
public class RSKFreqSensorCoefficientPage implements ICalibrationPage {

	/**
	 * Encapsulates the calibration coefficient types.
	 */
	private enum TemperatureCoefficientInfo {
		/**
		 * Row order follows declaration order, so values()[i] pairs with coefficient index i;
		 * reordering these constants would attach names and units to the wrong coefficients.
		 */
		U0("U\u2080", "\u00b5sec", "X0"), Y1("Y\u2081", "\u00b0C/\u00b5sec", "X1"), Y2("Y\u2082", "\u00b0C/\u00b5sec\u00b2", "X2"), Y3("Y\u2083", " ", "X3");

		private String type;
		private String unit;
		private String RBRtype;

		TemperatureCoefficientInfo(String type, String unit, String RBRtype) {
			this.type = type;
			this.unit = unit;
			this.RBRtype = RBRtype;
		}

		public String getRBRType() {
			return RBRtype;
		}

		public String getType() {
			return type;
		}

		public String getUnit() {
			return unit;
		}
	}

	/**
	 * Encapsulates the calibration coefficient types.
	 */
	private enum PressureCoefficientInfo {

		// The first member is the Paros name, the second the unit and the third the RBR name.
		U0("U\u2080", "\u00b5sec", "X0"), C1("C\u2081", "psia", "X1"), C2("C\u2082", "psia/\u00b5sec", "X2"), C3("C\u2083", "psia/\u00b5sec\u00b2", "X3"), D1("D\u2081", " ", "X4"), D2("D\u2082",
				" ", "X5"), T1("T\u2081", "\u00b5sec", "X6"), T2("T\u2082", "\u00b5sec/\u00b5sec", "X7"), T3("T\u2083", "\u00b5sec/\u00b5sec\u00b2",
				"X8"), T4("T\u2084", "\u00b5sec/\u00b5sec\u00b3", "X9"), T5("T\u2085", " ", "X10");

		/**
		 * The row at position i maps to correction coefficient i, so the constants must stay in X0
		 * to X10 order.
		 */
		private String type;
		private String unit;
		private String RBRtype;

		PressureCoefficientInfo(String type, String unit, String RBRtype) {
			this.type = type;
			this.unit = unit;
			this.RBRtype = RBRtype;
		}

		public String getRBRType() {
			return RBRtype;
		}

		public String getType() {
			return type;
		}

		public String getUnit() {
			return unit;
		}
	}

	/**
	 * Data structure used to connect calibration properties to table rows.
	 */
	private class CalibrationTableItem {
		public String type;
		public Number coefficient;
		public String unit;
		public String RBRtype;
		public int index;

		/**
		 * The index is the slot this row writes back to in the channel's temporary correction
		 * coefficient array.
		 */
		public CalibrationTableItem(String type, Number coefficient, String unit, String RBRType, int index) {
			this.type = type;
			this.coefficient = coefficient;
			this.unit = unit;
			this.RBRtype = RBRType;
			this.index = index;
		}

		public Number getCoefficient() {
			return coefficient;
		}

		/**
		 * This writes through to the channel's temporary calibration, so an edit takes effect
		 * there at once, not only in the table row.
		 */
		public void setCoefficient(Double value) {
			this.coefficient = value;
			channel.getTemporaryCalibration().getCorrectionCoefficients()[index] = value;
		}
	}

	/**
	 * Trivial Table content provider for calibration coefficients.
	 */
	private static class ContentProvider implements IStructuredContentProvider {

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#dispose()
		 */
		@Override
		public void dispose() {
		}

		/**
		 * Gets the coefficient entries.
		 * @param inputElement Input coefficient entries
		 * @return Structured coefficients
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			// The input is always the CalibrationTableItem array passed to setInput, so the cast
			// holds.
			return (Object[]) inputElement;
		}

		/**
		 * Methods for updating the viewer.
		 */
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Table label provider for calibration coefficients table.
	 */
	private class FETableLabelProvider implements ITableLabelProvider {

		/**
		 * The coefficients table listener.
		 * @param listener New listener
		 */
		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
		 */
		@Override
		public void dispose() {
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			CalibrationTableItem item = (CalibrationTableItem) element;
			switch (columnIndex) {
				case 0:
					return item.RBRtype;
				case 1:
					return item.type;
				case 2:
					// The value column is formatted with the application locale fixed at
					// construction, so decimal separators follow that locale.
					return L2CalibrationUtil.formatForTableEntry(item.getCoefficient(), locale);
				case 3:
					return item.unit;
				default:
					return "Invalid column: " + columnIndex;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
		 */
		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		/**
		 * Removes coefficients table listeners.
		 * @param lpl Listener to remove
		 */
		@Override
		public void removeListener(ILabelProviderListener lpl) {
		}
	}

	/**
	 * Maps a coefficient set key to its Paros display names; the pressure set has eleven names and
	 * the temperature set has four, matching the two enums.
	 */
	private static Map<String, String[]> parosMapping;

	private static String[] parosTemperatureKeys = { "U\u2080", "Y\u2081", "Y\u2082", "Y\u2083" };

	private static String[] parosPressureKeys = { "U\u2080", "C\u2081", "C\u2082", "C\u2083", "D\u2081", "D\u2082", "T\u2081", "T\u2082", "T\u2083", "T\u2084", "T\u2085" };
	static {
		parosMapping = new HashMap<String, String[]>();
		parosMapping.put("bpr_08", parosPressureKeys); // This is pressure calibration coefficient
		parosMapping.put("bpr_09", parosTemperatureKeys); // "bpr_09" is temperature
	}

	private static final String RBR_COEFFICIENT_COLUMN = "RBR";
	private static final String PAROS_COEFFICIENT_COLUMN = "Paros";
	private static final String COEFFICIENT_COLUMN = "Value";
	private static final String UNIT_COLUMN = "unit";
	private static final String CALIBRATION_DATE = "Calibration date:";

	// Calibration file layout related fields.
	private final Composite parent;
	private Group mainGroup;

	private final RSKCalibrationPage calibrationPage; // The calibration form that generates this sub form.
	private Text serialNumberText;
	private RBRTable calibrationTable;
	private CalibrationTableItem[] tableConent;
	private RBRTableViewer calibrationTableViewer;
	private boolean isEditable = true; // indicates if the values can be modified
	// The channel whose temporary calibration is shown and edited.
	private L2RuskinChannel channel;

	private final Locale locale;

	/**
	 * Creates a new Paros calibration coefficient UI.
	 * @param parent The parent composite in which the Paros coefficients will be shown.
	 * @param calibrationPage the calibration page.
	 * @param channel the channel whose coefficients are shown.
	 */
	public RSKFreqSensorCoefficientPage(Composite parent, RSKCalibrationPage calibrationPage, L2RuskinChannel channel) {
		this.parent = parent;
		this.channel = channel;
		this.calibrationPage = calibrationPage;
		this.locale = RuskinApplicationManager.getLocale();
		buildControls();
		parent.layout(true);
	}

	/**
	 * Attaches the cell editors.
	 * @param viewer Table viewer
	 * @param parent The parent
	 */
	private void attachCellEditors(final RBRTableViewer viewer, Composite parent) {
		// Only the Value column can be edited; the other columns are derived from the enum
		// constants.
		viewer.setCellModifier(new ICellModifier() {

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
			 */
			@Override
			public boolean canModify(Object element, String property) {
				if ((element == null) || (property == null)) {
					return false;
				}
				// This compares against the column property names set below, so the property
				// strings and the column order must agree.
				return property.equals(COEFFICIENT_COLUMN);
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
			 */
			@Override
			public Object getValue(Object element, String property) {
				if ((element == null) || (property == null)) {
					return "";
				}
				CalibrationTableItem item = (CalibrationTableItem) element;
				// The editor opens with the engineering-format text, not the shortened table text,
				// so the full value can be seen and edited.
				return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getCoefficient(), locale);
			}

			/**
			 * Check if a string can be converted into a double.
			 * @param value The string
			 * @return true if can be convert to double, false otherwise
			 */
			private boolean isValidDouble(Object value) {
				// Test if the entered string value can be converted to double.
				try {
					// This assumes the text cell editor always hands back a String.
					Double.parseDouble((String) value);
				} catch (NumberFormatException ex) {
					return false;
				}
				return true;
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
			 */
			@Override
			public void modify(Object element, String property, Object value) {
				if ((value == null) || (element == null) || (property == null)) {
					return;
				}
				// JFace passes the SWT TableItem here rather than the model element, so the row
				// object is read from getData().
				TableItem tableItem = (TableItem) element;
				CalibrationTableItem data = (CalibrationTableItem) tableItem.getData();
				// Text that does not parse leaves the old coefficient in place with no message to
				// the user.
				if (!isValidDouble(value)) {
					return;
				}
				Double value2 = Double.parseDouble((String) value);
				data.setCoefficient(value2);
				// The page's dirty state is checked again after every accepted edit, because the
				// change goes straight into the temporary calibration.
				calibrationPage.checkDirtyStatus();
				// Updates the table viewer UI:
				viewer.refresh(data);
			}
		});

		// Assign cell editors for the modifiable columns.
		CellEditor[] editors = new CellEditor[3];
		editors[2] = new TextCellEditor(viewer.getTable());
		viewer.setCellEditors(editors);

		// Sync column properties when creating cellEditor
		viewer.setColumnProperties(new String[] { RBR_COEFFICIENT_COLUMN, PAROS_COEFFICIENT_COLUMN, COEFFICIENT_COLUMN, UNIT_COLUMN });
	}

	/**
	 * Sets up the controls.
	 */
	private void buildControls() {
		mainGroup = new Group(parent, SWT.NONE);

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.verticalSpacing = 5;
		gl.marginWidth = 5;
		gl.marginTop = 5;
		gl.marginHeight = 0;
		mainGroup.setLayout(gl);

		createUserDisplaySelectionSection(mainGroup);
		createFECalibrationSection(mainGroup);
		// populate needs both the serial text field and the table viewer, so it runs after both
		// sections exist.
		populate();
	}

	/**
	 * Creates the Frequency Engineering table UI.
	 * @param parent Composite in which the table will be placed.
	 */
	private void createFECalibrationSection(Composite parent) {
		// 2064 is a raw SWT style bitmask that is passed unchanged.
		calibrationTable = new RBRTable(parent, 2064);
		GridData calibrationTableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		calibrationTable.setLayoutData(calibrationTableGD);
		calibrationTable.setFont(FontConstants.getDefaultUnicodeFont());
		layoutTable(calibrationTable);
		calibrationTableViewer = new RBRTableViewer(calibrationTable);
		calibrationTableViewer.setContentProvider(new ContentProvider());
		calibrationTableViewer.setLabelProvider(new FETableLabelProvider());
		attachCellEditors(calibrationTableViewer, calibrationTableViewer.getTable());
		// The table rows must be built before setInput, or the viewer would start with a null
		// input.
		setTableEntries();
		calibrationTableViewer.setInput(tableConent);
	}

	private void createUserDisplaySelectionSection(Composite parent_composite) {
		// Composite for the Paros serial number
		Composite serialSectionComposite = new Composite(parent_composite, SWT.NONE);
		serialSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridLayout serialSectionCompositeGL = new GridLayout(2, false);
		serialSectionCompositeGL.marginWidth = 0;
		serialSectionCompositeGL.marginHeight = 0;
		serialSectionComposite.setLayout(serialSectionCompositeGL);

		// Serial number label and text editor.
		Label serialNumberLabel = new Label(serialSectionComposite, SWT.NONE);
		serialNumberLabel.setText(Messages.CalibrationCoefficentPage_LABEL_SENSOR_SERIAL_NUMBER);
		serialNumberText = new Text(serialSectionComposite, SWT.BORDER);
		GridData serialNumberTextGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
		serialNumberTextGD.widthHint = 50;
		serialNumberTextGD.minimumWidth = 50;
		serialNumberText.setLayoutData(serialNumberTextGD);

		// On traversal, reload the calibration for a valid serial number.
		serialNumberText.addTraverseListener(new TraverseListener() {

			/**
			 * Check if the string is a valid printable number.
			 * @param serial The string holding the serial
			 * @return true is valid, false otherwise
			 */
			private boolean isValidSerial(String serial) {
				try {
					// Serials that are not integers, or are negative, are ignored; text beyond the
					// int range also fails to parse and is rejected.
					int val = Integer.parseInt(serial);
					if (val >= 0) {
						return true;
					} else {
						return false;
					}
				} catch (NumberFormatException ex) {
					return false;
				}
			}

			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.TraverseListener#keyTraversed(org.eclipse.swt.events.TraverseEvent)
			 */
			@Override
			public void keyTraversed(TraverseEvent e) {
				String serial = serialNumberText.getText();
				if (!isValidSerial(serial)) {
					return;
				}

				// Loading replaces the temporary calibration by serial, and populate then rebuilds
				// the table from it.
				channel.updateTemporaryCalibrationFromParosCalibration(serialNumberText.getText());
				calibrationPage.checkDirtyStatus();
				populate();
			}

		});
	}

	@Override
	public void dispose() {
		disposeControls(mainGroup);
	}

	/**
	 * Disposes recursively all Controls which are part of this UI.
	 * @param control Control to be disposed.
	 */
	private void disposeControls(Control control) {
		// Children are disposed before their parent; controls that are null or already disposed
		// are skipped.
		if (control != null && !control.isDisposed()) {
			if (control instanceof Composite) {
				Composite composite = (Composite) control;
				for (Control child : composite.getChildren()) {
					disposeControls(child);
				}
			}
			control.dispose();
		}
	}

	/**
	 * Encapsulate the pressure coefficients.
	 * @param pressureCoefficients Can be null, or the actual coefficients read from the sensor.
	 * @return Array of pressure coefficients.
	 */
	public CalibrationTableItem[] getPressureTableEntries(Float[] pressureCoefficients) {
		if (pressureCoefficients == null) {
			// With null input every slot is null, so every row shows 0.
			pressureCoefficients = new Float[PressureCoefficientInfo.values().length];
		}
		CalibrationTableItem[] pressureTableConent = new CalibrationTableItem[pressureCoefficients.length];
		for (int i = 0; i < pressureTableConent.length; i++) {
			// A non-null sensor value only decides whether the temporary calibration value at i is
			// shown, not what value is shown; the row count follows the input length, so more than
			// eleven entries would overrun the enum.
			pressureTableConent[i] = new CalibrationTableItem(PressureCoefficientInfo.values()[i].getType(),
					pressureCoefficients[i] == null ? 0 : channel.getTemporaryCalibration().getCorrectionCoefficients()[i], PressureCoefficientInfo.values()[i].getUnit(),
					PressureCoefficientInfo.values()[i].getRBRType(), i);
		}
		return pressureTableConent;
	}

	/**
	 * Encapsulate the coefficients of the table.
	 */
	public void setTableEntries() {
		boolean isTemperature = channel.isDerivedBPRTemperatureChannel();
		double[] x = channel.getTemporaryCalibration().getCorrectionCoefficients();
		// The row count follows the coefficient array length; a temperature channel with more than
		// four coefficients, or a pressure channel with more than eleven, would overrun values().
		tableConent = new CalibrationTableItem[x.length];
		for (int i = 0; i < tableConent.length; i++) {
			if (isTemperature) {
				tableConent[i] = new CalibrationTableItem(TemperatureCoefficientInfo.values()[i].getType(), x[i], TemperatureCoefficientInfo.values()[i].getUnit(), TemperatureCoefficientInfo
						.values()[i].getRBRType(), i);
			} else {
				tableConent[i] = new CalibrationTableItem(PressureCoefficientInfo.values()[i].getType(), x[i], PressureCoefficientInfo.values()[i].getUnit(), PressureCoefficientInfo.values()[i]
						.getRBRType(), i);
			}

		}
	}

	/**
	 * Layout the calibration coefficients table.
	 * @param table The table to layout
	 */
	private void layoutTable(RBRTable table) {
		table.setFont(FontConstants.MONO_SPACED_FONT);
		table.addColumn(RBR_COEFFICIENT_COLUMN, 50);
		table.addColumn(PAROS_COEFFICIENT_COLUMN, 50);
		table.addColumn(COEFFICIENT_COLUMN, 145);
		table.addColumn(UNIT_COLUMN, 90);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * Populates the calibration entries.
	 */
	protected void populate() {
		// populate rebuilds the table from the temporary calibration, so cell edits already
		// written there are kept.
		serialNumberText.setText(channel.getTemporarySensor().getSerial());
		updateCalibrationDateUI();
		setTableEntries();
		calibrationTableViewer.setInput(tableConent);
		calibrationTableViewer.refresh(true);
		serialNumberText.setEnabled(isEditable);
		mainGroup.pack(true);
		parent.update();
	}

	/**
	 * Updates the calibration date UI.
	 */
	private void updateCalibrationDateUI() {
		// Times are compared by reference, so the date turns orange whenever the temporary
		// calibration holds a different time object, even one with an equal value.
		if (channel.getCalibration().getCalibrationTime() == channel.getTemporaryCalibration().getCalibrationTime()) {
			mainGroup.setForeground(Colours.BLACK);
		} else {
			mainGroup.setForeground(Colours.ORANGE);
		}
		mainGroup.setText(CALIBRATION_DATE + "  " + TimeUtils.formatInstantForCalibrationCoefficientsUI(channel.getTemporaryCalibration().getCalibrationTime()));
	}

	/**
	 * Allows sub page to be editable.
	 * @param isEditable indicating if the coefficients are editable or not
	 */
	@Override
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
		// isEditable only affects the serial field; the table cells stay editable either way.
		populate();
	}

	/**
	 * Updates coefficients based on underlying sensor. Needed in circumstances when the user selects a file with different serial number to the currently loaded calibration details.
	 */
	@Override
	public void update() {
		populate();
		parent.update();
	}
}
