/*
 * Lets the user choose a Paros pressure-sensor calibration by serial number, shows its pressure
 * and temperature coefficients in two tables, and copies or pastes those coefficients as
 * tab-separated text. The constructor looks up the calibration for the channel's temporary sensor
 * serial and builds the controls. populate then rebuilds both table models from the shared
 * calibration field. Typing a serial runs a new lookup, updates the temporary sensor and the
 * parent page's dirty state, then repopulates. A paste writes into the same calibration field and
 * sensor, then calls update, so populate is where the controls are refreshed from that state.
 */
package com.jalrivio.ruskin.ui.editors.logger3;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.handlers.CopyCalibrationListener;
import com.jalrivio.ruskin.common.events.handlers.PasteCalibrationListener;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2BPRParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.MenuItemFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;

import java.util.Arrays;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class L2ParosCalibrationPage implements ICalibrationPage {

	/*********************
	 **  Inner Classes  **
	 *********************/

	public enum TemperatureCoefficientInfo {
		/**
		 * The constant order sets the temperature table row order, because
		 * getTemperatureTableEntries labels row i with values()[i]. parseCalibration's setyCoeffs
		 * slice (indices 1 to 3) relies on U0 being first, followed by Y1 to Y3.
		 */
		U0("U₀", MICROSECONDS), Y1("Y₁", DEGREES_CELCIUS + "/" + MICROSECONDS), Y2("Y₂", DEGREES_CELCIUS + "/"
				+ MICROSECONDS + SQUARED), Y3("Y₃", " ");

		private String type;
		private String unit;

		private TemperatureCoefficientInfo(String type, String unit) {
			this.type = type;
			this.unit = unit;
		}

		public String getType() {
			return type;
		}

		public String getUnit() {
			return unit;
		}
	}

	/**
	 * There are eleven rows, in an order parseCalibration depends on: U0 at index 0, C1–C3 at 1–3,
	 * D1–D2 at 4–5, and T1–T5 at 6–10. Reordering the constants changes both the labels shown and
	 * how pasted values are split.
	 */
	public enum PressureCoefficientInfo {
		U0("U₀", MICROSECONDS), C1("C₁", "psia"), C2("C₂", "psia" + "/" + MICROSECONDS), C3("C₃", "psia" + "/"
				+ MICROSECONDS + SQUARED), D1("D₁", " "), D2("D₂", " "), T1("T₁", MICROSECONDS), T2("T₂",
				MICROSECONDS + "/" + MICROSECONDS), T3("T₃", MICROSECONDS + "/" + MICROSECONDS + CUBED), T4(
				"T₄", MICROSECONDS + "/" + MICROSECONDS + CUBED), T5("T₅", " ");

		private String type;
		private String unit;

		private PressureCoefficientInfo(String type, String unit) {
			this.type = type;
			this.unit = unit;
		}

		public String getType() {
			return type;
		}

		public String getUnit() {
			return unit;
		}
	}

	/* This is the model to throw onto a table viewer. */
	public static class CalibrationTableItem {
		private String type;
		private String coefficient;
		private String unit;

		/**
		 * Uses single spaces rather than null, the same blank cell text that
		 * getPressureTableEntries and getTemperatureTableEntries use for a missing coefficient.
		 */
		public CalibrationTableItem() {
			this.type = " ";
			this.coefficient = " ";
			this.unit = " ";
		}

		public CalibrationTableItem(String type, String coefficient, String unit) {
			this.type = type;
			this.coefficient = coefficient;
			this.unit = unit;
		}

		public String getCoefficient() {
			return coefficient;
		}

		public String getType() {
			return type;
		}

		public String getUnit() {
			return unit;
		}

		public void setCoefficient(String coefficient) {
			this.coefficient = coefficient;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}
	}

	/**
	 * The viewer input must be an Object array, in practice a CalibrationTableItem array from
	 * populate; getElements just casts it, so any other input type throws ClassCastException.
	 */
	private static class ContentProvider implements IStructuredContentProvider {

		@Override
		public void dispose() {
			// Nothing to dispose.
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return (Object[]) inputElement;
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Nothing to do.
		}

	}

	/**
	 * Column indices 0, 1 and 2 match the Label, Value and Unit columns added in layoutTable. Any
	 * other index returns a diagnostic string instead of throwing.
	 */
	private static class FETableLabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
			// Nothing to do.
		}

		@Override
		public void dispose() {
			// Nothing to do.
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return ((CalibrationTableItem) element).type;
			case 1:
				return ((CalibrationTableItem) element).coefficient;
			case 2:
				return ((CalibrationTableItem) element).unit;
			default:
				return "Invalid column: " + columnIndex;
			}
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			// Nothing to do.
		}

	}

	/**
	 * Builds the copy text for one table: three metadata rows (type, time, channel) followed by
	 * one row per coefficient, written as label, TAB, value. Rows end with CRLF.
	 * PasteParosCalibrationListener.parse reads this layout back by position.
	 */
	private class CopyParosCalibrationListener extends CopyCalibrationListener {
		private RBRTable table;

		public CopyParosCalibrationListener(RBRTable table) {
			this.table = table;
		}

		private String getCalibration() {
			StringBuilder builder = new StringBuilder();
			// Reads the page's current calibration; when that is null, getTableEntries substitutes
			// a new ParosCalibration for the sensor's serial. For example, a pressure row with U0
			// = 25.1 becomes "U₀\t25.1\r\n", and a missing value becomes "U₀\t \r\n".
			for (CalibrationTableItem entry : getTableEntries(calibration, table)) {
				builder.append(entry.type).append(TAB);
				builder.append(entry.coefficient).append(NEWLINE);
			}
			return builder.toString();
		}

		/**
		 * The time is the second row (index 1), and parseMetaData reads it back. The type and
		 * channel rows are written for the copy but are not read on paste.
		 */
		private String getMetaData() {
			StringBuilder builder = new StringBuilder();

			// append sensor type
			builder.append("type").append(TAB).append(channel.getTypeKey()).append(NEWLINE);

			// append time from the temporary calibration
			builder.append("time").append(TAB).append(channel.getTemporaryCalibration().getCalibrationTime())
					.append(NEWLINE);

			// append channel number
			builder.append("channel").append(TAB).append(channel.getIndex()).append(NEWLINE);

			return builder.toString();
		}

		@Override
		public String toText() {
			StringBuilder builder = new StringBuilder();

			// Add meta data info
			builder.append(getMetaData());

			// Add combined calibration data
			builder.append(getCalibration());

			return builder.toString();
		}
	}

	/**
	 * A single instance serves as both the modify and the verify listener of serialNumberText, so
	 * populate can detach and re-attach it as one unit.
	 */
	private class ParosSerialSensorListener implements ModifyListener, VerifyListener {

		@Override
		public void modifyText(ModifyEvent event) {
			// The channel's temporary sensor must be an L2BPRParosSensor; otherwise this cast
			// throws ClassCastException.
			L2BPRParosSensor sensor = (L2BPRParosSensor) channel.getTemporarySensor();
			if (serialNumberText.getText() != null) {
				// Every accepted keystroke triggers a database lookup on the partial text, so
				// typing "12" looks up "12". An unrecognized serial leaves calibration null and
				// clears the sensor serial, which makes populate show blank tables.
				calibration = DatabaseManager.getSingleton().getParosCalibration(serialNumberText.getText());
				if (calibration == null) {
					calibrationPage.setWarning(Messages.L2ParosCalibrationPage_MESSAGE_WARNING_SERIAL_UNRECOGNIZED);
					sensor.setSerial("");
				} else {
					sensor.setCalibration(calibration);
					sensor.setSerial(serialNumberText.getText());
				}
				// The dirty check runs after the sensor's serial and calibration change, so the
				// parent page compares against the updated sensor.
				calibrationPage.checkDirtyStatus();
			}
			// When a calibration is found, populate writes its serial back into serialNumberText
			// with this listener detached, so that write does not start another lookup.
			populate();
		}

		/**
		 * The checks run in order and later ones override earlier ones. Digits pass. Any key is
		 * rejected once the text holds six or more characters and nothing is selected. Backspace
		 * and delete always pass. Any other character, including '.', is rejected. For example,
		 * "12345" + '7' passes, "123456" + '7' fails, and "123456" + backspace passes.
		 */
		@Override
		public void verifyText(VerifyEvent event) {
			((Text) event.widget).removeModifyListener(this);

			event.doit = false;

			char newchar = event.character;
			String string = ((Text) event.widget).getText();
			String selectedText = ((Text) event.widget).getSelectionText();

			if (Character.isDigit(newchar))
				event.doit = true;
			if (string.length() >= 6 && selectedText.length() == 0)
				event.doit = false;
			if (newchar == '\b')
				event.doit = true;

			if (newchar == SWT.BS || newchar == SWT.DEL)
				event.doit = true;
			if (!string.contains(".") && newchar == '.')
				event.doit = false;

			((Text) event.widget).addModifyListener(this);
		}

	}

	/**
	 * Turns text in the copy layout back into coefficients for the table it was opened on, then
	 * refreshes the page through update.
	 */
	private class PasteParosCalibrationListener extends PasteCalibrationListener {
		private RBRTable table;

		public PasteParosCalibrationListener(RBRTable table) {
			this.table = table;
		}

		@Override
		public void parse(String contents) throws NumberFormatException {
			// Splits only on CRLF. Rows 0–2 go to parseMetaData and the rest to parseCalibration.
			// Metadata is handled first, so the calibration time is already set if a coefficient
			// later fails to parse.
			String[] rows = contents.split(NEWLINE);
			parseMetaData(Arrays.copyOfRange(rows, 0, 3));
			parseCalibration(Arrays.copyOfRange(rows, 3, rows.length));
		}

		/**
		 * Writes the pasted coefficients into the page's calibration, which populate shows and
		 * the sensor stores. A missing calibration is replaced as in getTableEntries. A value that
		 * does not parse throws NumberFormatException before any coefficient is written.
		 */
		private void parseCalibration(String[] contents) {
			ParosCalibration pasted = calibration == null
					? new ParosCalibration(channel.getTemporarySensor().getSerial()) : calibration;
			// Compares the table by equals against pressCalTable to choose between the eleven
			// pressure rows and the four temperature rows.
			boolean pressure = table.equals(pressCalTable);
			Float[] coefficients = pressure ? pasted.getPressureCoefficients() : pasted.getTemperatureCoefficients();
			for (int i = 0; i < contents.length; i++) {
				coefficients[i] = Float.valueOf(getValue(contents[i]));
			}
			// Both tables start with U0; the rest follow the order of getPressureCoefficients and
			// getTemperatureCoefficients.
			pasted.setU0(coefficients[0]);
			if (pressure) {
				// copyOfRange treats its end index as exclusive: 1..4 gives C1–C3, 4..6 gives
				// D1–D2, and 6..11 gives T1–T5, matching PressureCoefficientInfo.
				pasted.setcCoeffs(Arrays.copyOfRange(coefficients, 1, 4));
				pasted.setdCoeffs(Arrays.copyOfRange(coefficients, 4, 6));
				pasted.settCoeffs(Arrays.copyOfRange(coefficients, 6, 11));
			} else {
				pasted.setyCoeffs(Arrays.copyOfRange(coefficients, 1, 4));
			}
			// Storing the result in the shared field is what lets the following update and
			// populate display the pasted values.
			calibration = pasted;
			((L2BPRParosSensor) channel.getTemporarySensor()).setCalibration(calibration);
		}

		/**
		 * Only row index 1, the time, is used. It must parse as a long, or NumberFormatException
		 * is thrown before any coefficient is handled.
		 */
		private void parseMetaData(String[] contents) throws NumberFormatException {
			IL2Calibration tempCalibration = channel.getTemporaryCalibration();
			tempCalibration.setCalibrationTime(Long.parseLong(getValue(contents[1])));
		}

		/**
		 * Runs the parent dirty check before repopulating, then calls the outer page's update
		 * rather than this listener's own.
		 */
		@Override
		public void update() {
			calibrationPage.checkDirtyStatus();
			L2ParosCalibrationPage.this.update();
		}
	}

	/*************************
	 **  Private Constants  **
	 *************************/
	private final static String CALIBRATION_MENU_ITEM_COPY = Messages.CalibrationCoefficentPage_COPY;
	private final static String CALIBRATION_MENU_ITEM_PASTE = Messages.CalibrationCoefficentPage_PASTE;
	private final static String DATE_TIME_PATTERN = "dd/MMM/yyyy";
	private static final String DEGREES = "°";
	private static final String SQUARED = "²";
	/**
	 * Used by PressureCoefficientInfo for the T3 and T4 units.
	 */
	private static final String CUBED = "²";
	private static final String MICRO = "µ";
	private static final String DEGREES_CELCIUS = DEGREES + "C";
	private static final String MICROSECONDS = MICRO + "sec";
	private static final String TAB = "\t";
	/**
	 * Both the copy text and the paste split use CRLF, so pasted text with bare LF line endings
	 * stays a single row.
	 */
	private static final String NEWLINE = "\r\n";

	/****************
	 **  Controls  **
	 ****************/
	private final Composite parent;

	/********************
	 **  Main Controls **
	 ********************/
	private Group mainGroup;
	/**
	 * The owning page. This page sends it the unrecognized-serial warning and asks it to re-check
	 * dirty status after sensor changes.
	 */
	private final ChannelCalibrationPage calibrationPage;
	private Text serialNumberText;
	private Label date;
	private Label range;
	private Group pressureCalibrationCoefficientsGroup;
	private Group temperatureCalibrationCoefficientsGroup;
	private RBRTable tempCalTable;
	private RBRTable pressCalTable;
	/**
	 * Rebuilt by each populate and set as the pressure viewer's input.
	 */
	private CalibrationTableItem[] pressureTableConent;
	private CalibrationTableItem[] temperatureTableConent;
	private RBRTableViewer tempCalTableViewer;
	private RBRTableViewer pressCalTableViewer;

	/**************
	 **  Fields  **
	 **************/
	private ParosCalibration calibration;
	/**
	 * This page edits the channel's temporary sensor and temporary calibration, not the stored
	 * ones.
	 */
	private L2RuskinChannel channel;
	/**
	 * populate reapplies this to the serial text's enabled state each time it runs.
	 */
	private boolean isEditable = true;
	/**
	 * Held in a field so populate can remove exactly the instance it added.
	 */
	private final ParosSerialSensorListener parosSerialSensorListener = new ParosSerialSensorListener();

	/******************
	 **  Life Cycle  **
	 ******************/
	public L2ParosCalibrationPage(Composite parent, L2RuskinChannel channel,
			ChannelCalibrationPage calibrationPage) {
		this.parent = parent;
		this.channel = channel;
		this.calibrationPage = calibrationPage;
		// The lookup must happen before buildControls, because buildControls calls populate, which
		// reads calibration.
		this.calibration = DatabaseManager.getSingleton().getParosCalibration(
				this.channel.getTemporarySensor().getSerial());
		buildControls();
	}

	/********************
	 **  Utility Code  **
	 ********************/

	private void addCopyPasteMenu(RBRTable... tables) {
		// Each mouse down builds a fresh popup menu whose copy and paste listeners are bound to
		// this table, then disposes the previous menu, so only one menu per table stays alive.
		for (final RBRTable table : tables) {
			table.addListener(SWT.MouseDown, (SafeSwtEventListener) (event) -> {
				Shell shell = Display.getCurrent().getActiveShell();
				Menu menu = new Menu(shell, SWT.POP_UP);

				MenuItemFactory.addMenuItemToMenu(menu, CALIBRATION_MENU_ITEM_COPY,
						new CopyParosCalibrationListener(table), true);
				MenuItemFactory.addMenuItemToMenu(menu, CALIBRATION_MENU_ITEM_PASTE,
						new PasteParosCalibrationListener(table), true);

				Menu oldMenu = table.getMenu();
				if (oldMenu != null && !oldMenu.isDisposed()) {
					oldMenu.dispose();
				}
				table.setMenu(menu);
			});
		}
	}

	/**
	 * The order matters: populate needs the serial text, labels and viewers to exist, and the
	 * copy/paste menus are attached once both tables are built.
	 */
	private void buildControls() {

		/** Main Group */
		this.mainGroup = new Group(parent, SWT.NONE);
		GridLayout mainGroupGL = new GridLayout();
		mainGroupGL.numColumns = 2;
		mainGroupGL.verticalSpacing = 5;
		mainGroupGL.marginWidth = 5;
		mainGroupGL.marginTop = 5;
		mainGroupGL.marginHeight = 0;
		mainGroup.setLayout(mainGroupGL);
		mainGroup.setText("BPR sensor calibration");

		/** User display selection section */
		createUserDisplaySelectionSection(mainGroup);

		/** FE-calibration section */
		createFECalibrationSection(mainGroup);

		// Fill in the controls with calibration data
		populate();

		// The pressure and temperature tables each get their own menu listener.
		addCopyPasteMenu(pressCalTable, tempCalTable);
	}

	private void createFECalibrationSection(Composite parentComposite) {
		/** Pressure calibration coefficients */
		pressureCalibrationCoefficientsGroup = new Group(parentComposite, SWT.None);
		pressureCalibrationCoefficientsGroup.setText("Pressure coefficients");
		// The pressure group spans two rows of the two-column main grid. The serial section sits
		// at column 0, row 0, the pressure group fills column 1 across rows 0–1, and the
		// temperature group falls under the serial section at column 0, row 1.
		pressureCalibrationCoefficientsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		GridLayout pressureCalibrationCoefficientsGroupGL = new GridLayout();
		pressureCalibrationCoefficientsGroup.setLayout(pressureCalibrationCoefficientsGroupGL);

		pressCalTable = new RBRTable(pressureCalibrationCoefficientsGroup, 2064);
		GridData pressCalTableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		pressCalTable.setLayoutData(pressCalTableGD);
		pressCalTable.setFont(FontConstants.getDefaultUnicodeFont());
		layoutTable(pressCalTable);

		/** Table viewer */
		pressCalTableViewer = new RBRTableViewer(pressCalTable);
		pressCalTableViewer.setContentProvider(new ContentProvider());
		pressCalTableViewer.setLabelProvider(new FETableLabelProvider());
		// Clear the selection on mouse down
		pressCalTable.addListener(SWT.MouseDown, (SafeSwtEventListener) (event) -> pressCalTable.setSelection(-1));

		/** Temperature calibration coefficients */
		temperatureCalibrationCoefficientsGroup = new Group(parentComposite, SWT.None);
		temperatureCalibrationCoefficientsGroup.setText("Temperature coefficients");
		temperatureCalibrationCoefficientsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		GridLayout temperatureCalibrationCoefficientsGroupGL = new GridLayout();
		temperatureCalibrationCoefficientsGroup.setLayout(temperatureCalibrationCoefficientsGroupGL);

		/** Table */
		tempCalTable = new RBRTable(temperatureCalibrationCoefficientsGroup, 2072);
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
		tempCalTable.setLayoutData(tableGD);
		tempCalTable.setFont(FontConstants.getDefaultUnicodeFont());
		layoutTable(tempCalTable);

		/** Table viewer */
		tempCalTableViewer = new RBRTableViewer(tempCalTable);
		tempCalTableViewer.setContentProvider(new ContentProvider());
		tempCalTableViewer.setLabelProvider(new FETableLabelProvider());
		// Clear the selection on mouse down
		tempCalTable.addListener(SWT.MouseDown, (SafeSwtEventListener) (event) -> tempCalTable.setSelection(-1));

		// The content fields are still null at this point; populate, which buildControls calls
		// next, sets the real input.
		pressCalTableViewer.setInput(pressureTableConent);
		tempCalTableViewer.setInput(temperatureTableConent);
	}

	private void createUserDisplaySelectionSection(Composite parentComposite) {
		/** Serial section composite */
		Composite serialSectionComposite = new Composite(parentComposite, SWT.None);
		serialSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// Three columns: the serial row is label, text and an empty filler label. The date and
		// range labels each span the last two columns.
		GridLayout serialSectionCompositeGL = new GridLayout(3, false);
		serialSectionCompositeGL.marginWidth = 0;
		serialSectionCompositeGL.marginHeight = 0;
		serialSectionComposite.setLayout(serialSectionCompositeGL);

		/** Serial number */
		Label serialNumberLabel = new Label(serialSectionComposite, SWT.None);
		serialNumberLabel.setText("Serial number:");
		serialNumberText = new Text(serialSectionComposite, SWT.BORDER);
		GridData serialNumberTextGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
		serialNumberTextGD.widthHint = 50;
		serialNumberTextGD.minimumWidth = 50;
		serialNumberText.setLayoutData(serialNumberTextGD);
		serialNumberText.addModifyListener(parosSerialSensorListener);
		serialNumberText.addVerifyListener(parosSerialSensorListener);

		// Filler to complete the three-column row
		new Label(serialSectionComposite, SWT.None);

		/** calibration date */
		Label calibrationDateLabel = new Label(serialSectionComposite, SWT.None);
		calibrationDateLabel.setText("Calibration date:");
		date = new Label(serialSectionComposite, SWT.None);
		// Shows the current time only until populate replaces it with either " - " or the
		// calibration date.
		date.setText(TimeUtils.formatInstant(DATE_TIME_PATTERN, System.currentTimeMillis()));
		GridData dateGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		date.setLayoutData(dateGD);

		/** pressure range */
		Label pressureRangeLabel = new Label(serialSectionComposite, SWT.None);
		pressureRangeLabel.setText("Pressure range:");
		range = new Label(serialSectionComposite, SWT.None);
		range.setText(" - ");
		GridData rangeGD = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		range.setLayoutData(rangeGD);
	}

	@Override
	public void dispose() {
		disposeControls(mainGroup);
	}

	/**
	 * Disposes depth-first, children before their parent. A null or already-disposed control is
	 * skipped, so calling dispose twice does nothing the second time.
	 */
	private void disposeControls(Control control) {
		if (control == null || control.isDisposed()) {
			return;
		}
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (Control child : children) {
				disposeControls(child);
			}
		}
		control.dispose();
	}

	/**
	 * A null array becomes eleven nulls, giving eleven rows with " " values. The row count follows
	 * the array length, and row i takes its label and unit from values()[i], so an array longer
	 * than eleven throws ArrayIndexOutOfBoundsException.
	 */
	public CalibrationTableItem[] getPressureTableEntries(Float[] pressureCoefficients) {
		if (pressureCoefficients == null) {
			pressureCoefficients = new Float[PressureCoefficientInfo.values().length];
		}

		CalibrationTableItem[] pressureTableConent = new CalibrationTableItem[pressureCoefficients.length];
		for (int i = 0; i < pressureTableConent.length; i++) {
			pressureTableConent[i] = new CalibrationTableItem(PressureCoefficientInfo.values()[i].getType(),
					pressureCoefficients[i] == null ? " " : pressureCoefficients[i].toString(),
					PressureCoefficientInfo.values()[i].getUnit());
		}
		return pressureTableConent;
	}

	/**
	 * A null calibration is replaced by a new one for the temporary sensor's serial. The table is
	 * chosen by equals against pressCalTable, and every other table gets temperature rows.
	 */
	public CalibrationTableItem[] getTableEntries(ParosCalibration parosCal, RBRTable table) {
		if (parosCal == null) {
			parosCal = new ParosCalibration(channel.getTemporarySensor().getSerial());
		}
		return table.equals(pressCalTable) ? getPressureTableEntries(parosCal.getPressureCoefficients())
				: getTemperatureTableEntries(parosCal.getTemperatureCoefficients());
	}

	/**
	 * The same as getPressureTableEntries, but a null array becomes four blank rows labelled U₀
	 * and Y₁ to Y₃.
	 */
	public CalibrationTableItem[] getTemperatureTableEntries(Float[] temperatureCoefficients) {
		if (temperatureCoefficients == null) {
			temperatureCoefficients = new Float[TemperatureCoefficientInfo.values().length];
		}

		CalibrationTableItem[] temperatureTableConent = new CalibrationTableItem[temperatureCoefficients.length];
		for (int i = 0; i < temperatureTableConent.length; i++) {
			temperatureTableConent[i] = new CalibrationTableItem(
					TemperatureCoefficientInfo.values()[i].getType(),
					temperatureCoefficients[i] == null ? " " : temperatureCoefficients[i].toString(),
					TemperatureCoefficientInfo.values()[i].getUnit());
		}
		return temperatureTableConent;
	}

	/**
	 * The columns are added in the index order that FETableLabelProvider.getColumnText expects.
	 */
	private void layoutTable(RBRTable table) {
		table.setFont(FontConstants.getDefaultUnicodeFont());

		table.addColumn("Label", 50);
		table.addColumn("Value", 90);
		table.addColumn("Unit", 80);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	/**
	 * Rebuilds both table models and the labels from the calibration field, then resets the
	 * viewers. Callers include the constructor path, a serial change, a paste, update and
	 * setEditable.
	 */
	protected void populate() {
		/** Detach the listeners while setting the text to prevent looping */
		serialNumberText.removeModifyListener(parosSerialSensorListener);
		serialNumberText.removeVerifyListener(parosSerialSensorListener);

		/** set fields to default if no calibration is set */
		if (calibration == null) {
			temperatureTableConent = getTemperatureTableEntries(null);
			pressureTableConent = getPressureTableEntries(null);
			date.setText(" - ");
			range.setText(" - ");
			// Reached whenever no calibration is set, including at construction, so an unknown
			// serial shows the warning straight away.
			calibrationPage.setWarning(Messages.L2ParosCalibrationPage_MESSAGE_WARNING_SERIAL_UNRECOGNIZED);
		} else {
			/** otherwise manually update the controls from the calibration */
			serialNumberText.setText(calibration.getSerial());
			temperatureTableConent = getTemperatureTableEntries(calibration.getTemperatureCoefficients());
			pressureTableConent = getPressureTableEntries(calibration.getPressureCoefficients());
			date.setText(TimeUtils.formatInstant(DATE_TIME_PATTERN, calibration.getCalibrationDate()));
			// The pressure range is shown with a " dbar" suffix.
			range.setText(calibration.getPressureRange() + " dbar");
		}

		/* Reset the viewer input and refresh both tables. */
		tempCalTableViewer.setInput(temperatureTableConent);
		pressCalTableViewer.setInput(pressureTableConent);
		tempCalTableViewer.refresh();
		tempCalTableViewer.refresh(true);
		pressCalTableViewer.refresh();
		pressCalTableViewer.refresh(true);

		// The listeners are re-attached only after every control has been written.
		serialNumberText.addModifyListener(parosSerialSensorListener);
		serialNumberText.addVerifyListener(parosSerialSensorListener);
		// Reapplied on every populate, so a setEditable change takes effect here.
		serialNumberText.setEnabled(isEditable);
	}

	@Override
	public void update() {
		populate();
		// After repopulating, asks the parent composite to process its pending paint requests.
		parent.update();
	}

	@Override
	public void setEditable(boolean editable) {
		// Stores the flag and repopulates, which is where the serial field's enabled state is
		// actually set.
		this.isEditable = editable;
		populate();
	}

}
