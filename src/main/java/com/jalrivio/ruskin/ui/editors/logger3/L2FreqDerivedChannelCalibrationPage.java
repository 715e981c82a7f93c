/*
 * Shows and edits the calibration of a frequency-derived channel whose temporary sensor is a Paros
 * sensor. The coefficients are pressure or temperature, depending on the channel's temporary
 * calibration. A serial-number field looks up a Paros calibration in the database and copies its
 * coefficients into the channel's temporary calibration. A four-column coefficient table edits
 * those values in place. In developer or factory mode, a second table edits the dependent channel
 * indices ("N" rows). Every change goes into the temporary calibration and restamps its time, and
 * populate() redraws all controls from that state. A right-click menu copies the page as
 * tab-separated "key TAB value" lines, which paste parses back into the same fields.
 */
package com.jalrivio.ruskin.ui.editors.logger3;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.handlers.CopyCalibrationListener;
import com.jalrivio.ruskin.common.events.handlers.PasteCalibrationListener;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2FreqParosSensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.usage.DatabaseManager;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.MenuItemFactory;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A UI element that allows the display and modification of channel calibration coefficients for frequency derived
 * channels such as BPRpres and BPRTemp
 */
public class L2FreqDerivedChannelCalibrationPage implements ICalibrationPage {

    /**
     *
     * Helper enum type to model paros temperature coefficient information in human reading format
     */
    public enum TemperatureCoefficientInfo {
        /**
         * Rows are built by position, so the i-th constant labels the i-th correction coefficient.
         * For example, Y2 labels x[2] and shows "X2" in the RBR column, so these four constants
         * must stay in the same order as mapTemperatureCalibration writes x[0]..x[3].
         */
        U0("U\u2080", MICROSECONDS, "X0"), Y1("Y\u2081", DEGREES_CELCIUS + "/" + MICROSECONDS, "X1"), Y2("Y\u2082",
                DEGREES_CELCIUS + "/" + MICROSECONDS + SQUARED, "X2"), Y3("Y\u2083", " ", "X3");

        /**
         * type is the Paros symbol with a Unicode subscript digit, unit is the text of the unit
         * column (a single space when there is no unit), and rbrType is the "Xn" key used both in
         * the table and in copied text.
         */
        private String type;
        private String unit;
        private String rbrType;

        private TemperatureCoefficientInfo(String type, String unit, String RBRtype) {
            this.type = type;
            this.unit = unit;
            this.rbrType = RBRtype;
        }

        public String getRBRType() {
            return rbrType;
        }

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }
    }

    /**
     *
     * Helper enum type to model paros pressure coefficient information in human reading format
     */
    public enum PressureCoefficientInfo {
        /**
         * Eleven constants whose ordinals 0..10 match the slots x[0]..x[10] that
         * mapPressureCalibration fills. For example, T1 is x[6] and is labelled "X6", so
         * reordering them would mislabel every row after the change.
         */
        U0("U\u2080", MICROSECONDS, "X0"), C1("C\u2081", "psia", "X1"), C2("C\u2082", "psia/" + MICROSECONDS, "X2"), C3(
                "C\u2083", "psia/" + MICROSECONDS + SQUARED, "X3"), D1("D\u2081", " ", "X4"), D2("D\u2082", " ", "X5"), T1(
                        "T\u2081", MICROSECONDS, "X6"), T2("T\u2082", MICROSECONDS + "/" + MICROSECONDS,
                                "X7"), T3("T\u2083", MICROSECONDS + "/" + MICROSECONDS + SQUARED, "X8"), T4(
                                        "T\u2084", MICROSECONDS + "/" + MICROSECONDS + SQUARED, "X9"), T5("T\u2085", " ",
                                                "X10");

        private String type;
        private String unit;
        private String rbrType;

        private PressureCoefficientInfo(String type, String unit, String RBRType) {
            this.type = type;
            this.unit = unit;
            this.rbrType = RBRType;
        }

        public String getRBRType() {
            return rbrType;
        }

        public String getType() {
            return type;
        }

        public String getUnit() {
            return unit;
        }
    }

    /**
     * Used only to log, at debug level, values that fail to parse during paste.
     */
    private static final Logger LOG = Logger.getLogger(L2FreqDerivedChannelCalibrationPage.class);

    /**
     * One row of the dependent-channel table. The coefficient holds an Integer for channel
     * indices, and that runtime type selects both the plain-number display and the integer-only
     * editing path.
     */
    private static class CalibrationTableItem {
        private final String prefix;
        private final int index;
        /**
         * Mutable because the cell modifier stores the edited value here before updateCoefficient
         * copies it into the calibration.
         */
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

        /**
         * True only for rows whose prefix is "N". Only those rows are written back into the
         * calibration's correction channel indices.
         */
        public boolean hasDependentCoefficient() {
            if (this.prefix != null && prefix.equals(DEPENDENT_CHANNEL_COEFFICIENT_PREFIX)) {
                return true;
            }
            return false;
        }

        public void setCoefficient(Number coefficient) {
            this.coefficient = coefficient;
        }
    }

    /**
     * Builds the clipboard text in three blocks: metadata, Paros coefficients, then dependent
     * channel indices. Each line is "key TAB value CRLF", which is the layout the paste parser
     * splits on.
     */
    private class CopyFreqCalibrationListener extends CopyCalibrationListener {

        /**
         * Returns some meta-data about the current calibration
         */
        private String getMetaData() {
            // With no channel there is nothing to describe, so the metadata block is empty.
            if (channel == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // Produces three lines, for example "type\t<typeKey>", "time\t<calibration time>" and
            // "channel\t<index>". Paste later looks for the row containing "time" to restore the
            // calibration time.
            builder.append("type").append(TAB).append(channel.getTypeKey()).append(NEWLINE);
            builder.append("time").append(TAB).append(channel.getTemporaryCalibration().getCalibrationTime())
            .append(NEWLINE);
            builder.append("channel").append(TAB).append(channel.getIndex()).append(NEWLINE);
            return builder.toString();
        }

        /**
         * One line per dependent channel index, keyed by position. For example, indices {3, 5}
         * give "N0\t3\r\nN1\t5\r\n".
         */
        private String getNCalibration() {
            if (channel == null) {
                return "";
            }
            IL2Calibration calibration = channel.getTemporaryCalibration();
            int[] indicies = calibration.getCorrectionChannelIndices();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < indicies.length; i++) {
                builder.append(DEPENDENT_CHANNEL_COEFFICIENT_PREFIX).append(i).append(TAB).append(indicies[i])
                .append(NEWLINE);

            }
            return builder.toString();
        }

        /**
         * Rows come from getTableEntries, so they reflect the temporary calibration's current
         * values, keyed X0, X1 and so on.
         */
        private String getParosCalibration() {
            ParosCalibrationTableItem[] entries = getTableEntries(parosCalibration);
            StringBuilder builder = new StringBuilder();
            for (ParosCalibrationTableItem entry : entries) {
                // The full double text is written so pasting the text back keeps that precision; for
                // example 0.0001234 becomes "1.234E-4".
                builder.append(entry.rbrType).append(TAB).append(Double.toString(entry.coefficient.doubleValue())).append(NEWLINE);
            }
            return builder.toString();
        }

        @Override
        public String toText() {
            // Metadata comes first, then coefficients, then N rows. Paste sorts rows by their kind
            // rather than by block, but it assigns coefficients and indices in the order they
            // appear.
            return getMetaData() + getParosCalibration() + getNCalibration();
        }
    }

    /**
     *
     * Class to hold individual items that will be viewed and manipulated in the paros calibration table
     */
    private class ParosCalibrationTableItem {
        /**
         * A row of the coefficient table. type is the Paros symbol, unit is the display unit,
         * rbrType is the "Xn" key, and index is the slot in the calibration's correction
         * coefficient array that this row edits.
         */
        private String type;
        private Number coefficient;
        private String unit;
        private String rbrType;
        private int index;

        public ParosCalibrationTableItem(String type, Number coefficient, String unit, String RBRType, int index) {
            super();
            this.type = type;
            this.coefficient = coefficient;
            this.unit = unit;
            this.rbrType = RBRType;
            this.index = index;
        }

        public Number getCoefficient() {
            return coefficient;
        }

        /**
         * Besides updating the row, this writes the value into the array returned by
         * getCorrectionCoefficients at this row's index. updateCoefficient later sets that array
         * on the calibration and restamps its time.
         */
        public void setCoefficient(Number value) {
            this.coefficient = value;
            channel.getTemporaryCalibration().getCorrectionCoefficients()[index] = value.doubleValue();
        }
    }

    /**
     * The viewer input is itself the row array, so every input passed to setInput must be an
     * Object[], such as the coefficient rows or the N rows.
     */
    private static class ContentProvider implements IStructuredContentProvider {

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
    }

    /**
     * Column order matches PAROS_TABLE_COLUMN_NAME: RBR key, Paros symbol, value, unit.
     */
    private class ParosTableLabelProvider implements ITableLabelProvider {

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
            ParosCalibrationTableItem item = (ParosCalibrationTableItem) element;
            String string;
            switch (columnIndex) {
            case 0:
                string = item.rbrType;
                break;
            case 1:
                string = item.type;
                break;
            case 2:
                // The value is formatted with the locale captured when the page was built.
                string = L2CalibrationUtil.formatForTableEntry(item.getCoefficient(), locale);
                break;
            case 3:
                string = item.unit;
                break;
            default:
                // An unexpected column shows a visible message instead of throwing.
                string = String.format("Invalid column %d", columnIndex);
                break;
            }
            return string;
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener lpl) {

        }
    }

    /**
     * Reads text in the layout the copy listener writes and applies it to the temporary
     * calibration: coefficients, dependent channel indices and calibration time.
     */
    private class PasteFreqCalibrationListener extends PasteCalibrationListener {

        @Override
        public void parse(String contents) throws NumberFormatException {
            // Rows must be separated by CRLF, the same NEWLINE the copy listener writes. Text
            // joined by a bare LF arrives as a single row.
            String[] rows = contents.split(NEWLINE);
            ParosCalibrationTableItem[] entries = getTableEntries(parosCalibration);
            IL2Calibration calibration = channel.getTemporaryCalibration();
            int[] indicies = calibration.getCorrectionChannelIndices();
            // Both counters advance even when a value fails to parse, so a bad row keeps its old
            // value while later rows stay aligned. For example, with X0 "1.0", X1 "abc" and X2
            // "2.0", entry 1 is unchanged and entry 2 becomes 2.0.
            int parosCalibrationIndex = 0;
            int correctionChannelIndex = 0;
            // Parse the content date
            long parsedTime = parseTime(rows);

            for (String row : rows) {
                if (isCorrectionCoefficient(row)) {
                    try {
                        // Coefficient rows fill the entries in order. There must be no more
                        // coefficient rows than table entries, or the index runs past the array.
                        entries[parosCalibrationIndex].setCoefficient(Double.parseDouble(getValue(row)));
                    } catch (NumberFormatException e) {
                        LOG.debug(e);
                    }
                    parosCalibrationIndex++;
                } else if (isDependentChannelCoefficient(row)) {
                    try {
                        indicies[correctionChannelIndex] = Integer.parseInt(getValue(row));
                    } catch (NumberFormatException e) {
                        LOG.debug(e);
                    }
                    correctionChannelIndex++;
                }
            }

            // Update the coefficients
            for (ParosCalibrationTableItem entry : entries) {
                // Every entry is written back, even unchanged ones. Each call also restamps the
                // calibration time, which the next step overwrites.
                updateCoefficient(entry);
            }
            // This must come after the loop, because updateCoefficient sets its own time. The
            // pasted time wins, or -1 when the text has no parsable time row.
            calibration.setCalibrationTime(parsedTime);
            calibration.setCorrectionChannelIndices(indicies);
        }

        private long parseTime(String[] rows) {
            // Takes the first row whose text contains "time" anywhere. In copied text that is the
            // metadata time row, because the "type" row comes before it and does not contain that
            // word.
            Optional<String> timeOptional = Arrays.stream(rows).filter(s -> s.contains("time")).findFirst();
            if (timeOptional.isPresent()) {
                try {
                    return Long.parseLong(getValue(timeOptional.get()));
                } catch (NumberFormatException e) {
                    LOG.debug(e);

                }
            }
            // Returned when there is no time row or its value is not a long.
            return -1l;
        }

        @Override
        public void update() {
            // Delegates to the page, which repopulates both tables from the calibration the paste
            // just changed.
            L2FreqDerivedChannelCalibrationPage.this.update();
        }
    }

    /**
     * Dependent-channel table: column 0 shows the prefix plus the position (for example "N2"), and
     * column 1 shows the value.
     */
    private class GenericCoefficientTableLabelProvider implements ITableLabelProvider {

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
            String string;
            switch (columnIndex) {
            case 0:
                string = item.getPrefix() + item.getCoefficientIndex();
                break;
            case 1:
                // Channel indices are Integers and print as plain numbers. Any other Number goes
                // through the locale-aware coefficient formatter.
                if (item.getCoefficient() instanceof Integer) {
                    string = String.valueOf(item.getCoefficient());
                } else {
                    string = L2CalibrationUtil.formatForTableEntry(item.getCoefficient(), locale);
                }
                break;
            default:
                string = String.format("%s %s", COLUMN_INVALID, columnIndex);
                break;
            }
            return string;
        }

        @Override
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener lpl) {

        }
    }

    /**
     *
     * Listen for changes to the paros serial number
     */
    private class ParosSerialSensorListener implements ModifyListener, VerifyListener {

        /**
         * Runs on every edit of the serial text and queries the database each time. An unknown
         * serial shows a warning and clears the sensor serial. A known serial copies its
         * coefficients into the temporary calibration before the sensor takes that calibration and
         * the new serial. populate() runs in both cases to redraw the controls.
         */
        @Override
        public void modifyText(ModifyEvent event) {
            L2FreqParosSensor sensor = getSensor();
            // The dirty check runs only after a lookup, while the redraw below runs even when
            // there is no text.
            if (serialNumberText.getText() != null) {
                parosCalibration = DatabaseManager.getSingleton().getParosCalibration(serialNumberText.getText());
                if (parosCalibration == null) {
                    calibrationPage.setWarning(MESSAGE_WARNING_SERIAL_UNRECOGNIZED);
                    sensor.setSerial("");
                } else {
                    // Set the Sensors Coefficients
                    mapParosCaltoChannelCal();
                    sensor.setCalibration(channel.getTemporaryCalibration());
                    sensor.setSerial(serialNumberText.getText());
                }
                calibrationPage.checkDirtyStatus();
            }
            populate();

        }

        /**
         * Starts by rejecting the keystroke, then reopens it: digits are accepted, and backspace
         * and delete are always accepted. Once the text holds six characters and nothing is
         * selected, digits are refused. For example, typing '7' into "123456" is rejected, but the
         * same key with "6" selected is accepted.
         */
        @Override
        public void verifyText(VerifyEvent event) {
            ((Text) event.widget).removeModifyListener(this);
            event.doit = false;
            char newchar = event.character;
            String string = ((Text) event.widget).getText();
            String selectedText = ((Text) event.widget).getSelectionText();

            if (Character.isDigit(newchar)) {
                event.doit = true;
            }
            // This cap comes after the digit check, so it overrides the digit check but not the
            // backspace and delete checks that follow.
            if (string.length() >= 6 && selectedText.length() == 0) {
                event.doit = false;
            }
            if (newchar == SWT.BS) {
                event.doit = true;
            }

            if ((newchar == SWT.BS) || (newchar == SWT.DEL)) {
                event.doit = true;
            }
            if ((!string.contains(".")) && (newchar == '.')) {
                event.doit = false;
            }
            ((Text) event.widget).addModifyListener(this);
        }
    }

    // Group headers
    private static final String CALIBRATION_DATE = Messages.CalibrationCoefficentPage_CALIBRATION_DATE_LABEL;

    // Table Strings
    private static final String COLUMN_INVALID = Messages.CalibrationCoefficentPage_COLUMN_LABEL_INVALID;

    // context menu names
    private static final String CALIBRATION_MENU_ITEM_COPY = Messages.CalibrationCoefficentPage_COPY;
    private static final String CALIBRATION_MENU_ITEM_PASTE = Messages.CalibrationCoefficentPage_PASTE;

    // coefficient table strings
    private static final String TABLE_COLUMN_LABEL = Messages.CalibrationCoefficentPage_TABEL_COLUMN_LABEL;
    private static final String TABLE_COLUMN_VALUE = Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE;

    /**
     * Shared by the copy keys (N0, N1, …), the table labels and hasDependentCoefficient, so all
     * three must use the same prefix.
     */
    private static final String DEPENDENT_CHANNEL_COEFFICIENT_PREFIX = "N";
    private static final String MESSAGE_WARNING_SERIAL_UNRECOGNIZED = "Serial number not recognized";
    private static final String PRESSURE_RANGE = "Pressure range:";
    private static final String SERIAL_NUMBER_LABEL = "Serial number:";

    private static final String DEGREES = "\u00B0";
    private static final String SQUARED = "\u00B2";
    private static final String CUBED = SQUARED;
    private static final String MICRO = "\u00B5";
    private static final String DEGREES_CELCIUS = "\u00B0C";
    private static final String MICROSECONDS = MICRO + "sec";
    private static final String DASH = " - ";

    /**
     * The same CRLF is used to write copied text and to split pasted text, which keeps a
     * copy-then-paste round trip aligned.
     */
    private static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";

    private static final String PAROS_COEFFICIENT_COLUMN = "Paros";
    private static final String RBR_COEFFICIENT_COLUMN = "RBR";
    private static final String UNIT_COLUMN = "unit";
    private static final String COEFFICIENT_COLUMN = "Value";

    /**
     * Widths pair with PAROS_TABLE_COLUMN_NAME by index, so both arrays must keep the same length
     * and order.
     */
    private static final int[] PAROS_TABLE_COLUMN_WIDTH = {50, 70, 160, 100};
    private static final String[] PAROS_TABLE_COLUMN_NAME = {RBR_COEFFICIENT_COLUMN, PAROS_COEFFICIENT_COLUMN,
            COEFFICIENT_COLUMN, UNIT_COLUMN};

    private Composite parent;
    private Group mainGroup;
    private ChannelCalibrationPage calibrationPage;

    private Text serialNumberText;

    private Label range;

    /**
     * The coefficient table's current rows. populate() rebuilds them from the temporary
     * calibration.
     */
    private ParosCalibrationTableItem[] tableConent;
    private RBRTableViewer parosCalibrationTableViewer;
    private RBRTableViewer nCoefficientTableViewer;

    /**
     * Null when the serial is unknown. populate() and getTableEntries branch on it.
     */
    private ParosCalibration parosCalibration;
    private L2RuskinChannel channel;

    /**
     * Set through setEditable. It enables or disables both tables and the serial field, and it
     * gates editing of the N table.
     */
    private boolean isEditable = true;
    /**
     * One shared instance, so the remove and add calls in populate() detach and reattach the same
     * object.
     */
    private ParosSerialSensorListener parosSerialSensorListener = new ParosSerialSensorListener();

    private Locale locale;

    /**
     * The Paros calibration is looked up from the sensor's current serial before the controls are
     * built, so the first populate() already shows the database values.
     */
    public L2FreqDerivedChannelCalibrationPage(Composite parent, L2RuskinChannel channel,
            ChannelCalibrationPage calibrationPage) {
        this.parent = parent;
        this.channel = channel;
        this.calibrationPage = calibrationPage;
        this.locale = RuskinApplicationManager.getLocale();
        parosCalibration = DatabaseManager.getSingleton().getParosCalibration(getSensor().getSerial());

        buildControls();
    }

    /**
     * Create a "copy" and "paste" menu on these tables
     */
    private void addCopyPasteMenu(Table... tables) {
        // Each mouse press builds a fresh popup menu with new copy and paste listeners and
        // disposes the previous menu, so a table never holds more than one menu at a time.
        for (Table table : tables) {
            table.addListener(SWT.MouseDown,
                    (SafeSwtEventListener) event -> {
                        Shell shell = Display.getCurrent().getActiveShell();
                        Menu menu = new Menu(shell, SWT.POP_UP);
                        MenuItemFactory.addMenuItemToMenu(menu, CALIBRATION_MENU_ITEM_COPY,
                                new CopyFreqCalibrationListener(), true);
                        MenuItemFactory.addMenuItemToMenu(menu, CALIBRATION_MENU_ITEM_PASTE,
                                new PasteFreqCalibrationListener(), true);
                        Menu oldMenu = table.getMenu();
                        if (oldMenu != null && !oldMenu.isDisposed()) {
                            oldMenu.dispose();
                        }
                        table.setMenu(menu);
                    });
        }
    }

    /**
     * Only the value column can be edited, so the editor array has a TextCellEditor in slot 2
     * only. Column properties must follow the table's column order, because canModify matches the
     * property name.
     */
    private void attachCellEditors(final RBRTableViewer viewer, Composite parent) {
        viewer.setCellModifier(new ICellModifier() {
            @Override
            public boolean canModify(Object element, String property) {
                // isEditable is not checked here. When editing is turned off, populate() disables
                // the whole table instead.
                if (element != null && property != null) {
                    if (property.equals(COEFFICIENT_COLUMN)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Object getValue(Object element, String property) {
                if (element != null && property != null) {
                    ParosCalibrationTableItem item = (ParosCalibrationTableItem) element;
                    // The editor starts from the engineering-format text of the current value
                    // rather than the table's display text.
                    return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getCoefficient(), locale);
                }
                return "";
            }

            private boolean isValidDouble(Object value) {
                try {
                    // Input is normalised with toRuskinFormattedString before parsing, and modify
                    // uses the same call, so the validity check and the stored value agree.
                    Double.parseDouble(StringUtilities.toRuskinFormattedString(value.toString()));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            @Override
            public void modify(Object element, String property, Object value) {
                // JFace passes the TableItem here, not the row, so the row is read back from
                // getData(). Unparsable text is ignored and the old value stays.
                if (value != null && element != null && property != null) {
                    TableItem tableItem = (TableItem) element;
                    ParosCalibrationTableItem data = (ParosCalibrationTableItem) tableItem.getData();
                    // Order matters: the row and the array are set, updateCoefficient stores the
                    // array and restamps the time, the dirty state is rechecked, then only this
                    // row is redrawn.
                    if (isValidDouble(value)) {
                        double doubleValue = Double.parseDouble(StringUtilities.toRuskinFormattedString(value.toString()));
                        data.setCoefficient(doubleValue);
                        updateCoefficient(data);
                        calibrationPage.checkDirtyStatus();
                        viewer.refresh(data);
                    }
                }
            }
        });
        CellEditor editors[] = new CellEditor[3];
        editors[2] = new TextCellEditor(viewer.getTable());
        viewer.setCellEditors(editors);
        viewer.setColumnProperties(new String[] {RBR_COEFFICIENT_COLUMN, PAROS_COEFFICIENT_COLUMN, COEFFICIENT_COLUMN,
                UNIT_COLUMN});
    }

    /**
     * Edits dependent channel indices. Only the value column is editable, and only while
     * isEditable is true.
     */
    private void attachNCoefficientCellEditors(final RBRTableViewer viewer) {
        viewer.setCellModifier(new ICellModifier() {

            @Override
            public boolean canModify(Object element, String property) {
                if (element != null && property != null) {
                    // The property name compared here comes from the column properties set at the
                    // end of this method.
                    if (property.equals(TABLE_COLUMN_VALUE) && isEditable) {
                        return true;
                    }
                    return false;
                }
                return false;
            }

            @Override
            public Object getValue(Object element, String property) {
                if (element != null && property != null) {
                    CalibrationTableItem item = (CalibrationTableItem) element;
                    // Integer rows are edited as plain whole numbers rather than in engineering
                    // format.
                    if (item.getCoefficient() instanceof Integer) {
                        return String.valueOf(item.getCoefficient());
                    }
                    return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getCoefficient(), locale);
                }
                return "";
            }

            private boolean isValidDouble(Object value) {
                try {
                    Double.parseDouble(StringUtilities.toRuskinFormattedString(value.toString()));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            private boolean isValidInteger(Object value) {
                try {
                    Integer.parseInt(StringUtilities.toRuskinFormattedString(value.toString()));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            @Override
            public void modify(Object element, String property, Object value) {
                if (value != null && element != null && property != null) {
                    TableItem tableItem = (TableItem) element;
                    CalibrationTableItem data = (CalibrationTableItem) tableItem.getData();
                    Number n = null;
                    String formattedValue = StringUtilities.toRuskinFormattedString(value.toString());

                    // The row keeps its numeric type: an Integer row accepts only integer text, so
                    // "2.5" is rejected and the row is unchanged, while other rows accept any
                    // double.
                    if (data.getCoefficient() instanceof Integer) {
                        if (isValidInteger(value)) {
                            n = Integer.parseInt(formattedValue);

                        } else {
                            return;
                        }
                    } else {
                        if (isValidDouble(value)) {
                            n = Double.parseDouble(formattedValue);

                        } else {
                            return;
                        }
                    }

                    data.setCoefficient(n);
                    updateCoefficient(data);
                    calibrationPage.checkDirtyStatus();
                    viewer.refresh(data);
                }
            }
        });

        // Every slot gets a TextCellEditor, and the two column properties below decide which slots
        // the viewer uses.
        CellEditor editors[] = new CellEditor[viewer.getTable().getItemCount() + 1];
        for (int i = 0; i < editors.length; i++) {
            editors[i] = new TextCellEditor(viewer.getTable());
        }

        viewer.setCellEditors(editors);
        viewer.setColumnProperties(new String[] {TABLE_COLUMN_LABEL, TABLE_COLUMN_VALUE});
    }

    /**
     * Write the coefficient of a paros table entry to the underlying calibration of the relevant channel
     *
     * @param item
     *            the coefficient entry to be updated
     */
    private void updateCoefficient(ParosCalibrationTableItem item) {
        // Writes the row value into its slot and sets the array back on the temporary calibration.
        IL2Calibration calibration = channel.getTemporaryCalibration();
        double[] x = calibration.getCorrectionCoefficients();
        x[item.index] = item.getCoefficient().doubleValue();
        calibration.setCorrectionCoefficients(x);

        // If the temporary calibration equals the saved one, the saved time is kept, so the date
        // label in updateCalibrationDateUI turns black again. Otherwise the time becomes now and
        // the label turns orange.
        if (channel.getCalibration().equals(calibration)) {
            calibration.setCalibrationTime(channel.getCalibration().getCalibrationTime());
        } else {
            calibration.setCalibrationTime(System.currentTimeMillis());
        }
        // The sensor is given the updated calibration as well, keeping it in step with the table.
        getSensor().setCalibration(calibration);

        updateCalibrationDateUI();

    }

    /**
     * Sections go into a three-column group. populate() must run after all three sections exist,
     * because it uses the serial field, the range label and both viewers.
     */
    private void buildControls() {
        mainGroup = RBRGroup.getColumned(parent, "", 3);
        createUserDisplaySelectionSection(mainGroup);
        createCalibrationSection(mainGroup);
        createFactorySection(mainGroup);
        populate();
        // The N viewer exists only when createFactorySection made it, hence the null check.
        addCopyPasteMenu(parosCalibrationTableViewer.getTable());
        if (nCoefficientTableViewer != null) {
            addCopyPasteMenu(nCoefficientTableViewer.getTable());
        }
    }

    private void createFactorySection(Composite parent) {
        // This condition is the same one populateCorrectionChannelCoefficientsTable tests, so that
        // method only touches the N viewer when it was created here.
        if ((RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) && channel.getDefaultN().length > 0) {
            nCoefficientTableViewer = createTableViewer(parent);
        }
    }

    /**
     * Create a table viewer
     */
    private RBRTableViewer createTableViewer(Composite parentComposite) {
        RBRTable table = new RBRTable(parentComposite, 67600);
        GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
        table.setLayoutData(tableGD);
        layoutTable(table);
        RBRTableViewer viewer = new RBRTableViewer(table);
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new GenericCoefficientTableLabelProvider());
        return viewer;
    }

    private RBRTableViewer createParosCoefficientTableViewer(Composite parentComposite) {
        RBRTable table = new RBRTable(parentComposite, 67600);
        GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
        table.setLayoutData(tableGD);
        layoutParosTable(table);
        RBRTableViewer viewer = new RBRTableViewer(table);
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new ParosTableLabelProvider());
        return viewer;
    }

    private void createCalibrationSection(Composite parent) {
        Composite calibrationCoefficientsGroup = RBRComposite.get(parent);
        // tableConent is still null at this point. populate(), called right after this section,
        // supplies the rows.
        parosCalibrationTableViewer = createParosCoefficientTableViewer(calibrationCoefficientsGroup);
        attachCellEditors(parosCalibrationTableViewer, parosCalibrationTableViewer.getTable());
        parosCalibrationTableViewer.setInput(tableConent);
    }

    private void createUserDisplaySelectionSection(Composite parent) {
        Composite calibrationInformationComposite = RBRComposite.get(parent);
        // The serial listener is passed in at creation. populate() later detaches and reattaches
        // it around its own text updates.
        serialNumberText = RBRText.get(calibrationInformationComposite, SERIAL_NUMBER_LABEL, "", parosSerialSensorListener);
        GridData layoutData = (GridData) serialNumberText.getLayoutData();
        // The width hint is set on the existing layout data and applied again.
        layoutData.widthHint = 70;
        serialNumberText.setLayoutData(layoutData);
        range = RBRLabel.get(calibrationInformationComposite, PRESSURE_RANGE, DASH);
    }

    @Override
    public void dispose() {
        // Disposes the whole widget tree under the main group.
        disposeControls(mainGroup);
    }

    private void disposeControls(Control control) {
        // Children are disposed before their parent, and already-disposed controls are skipped.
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
     * Extract the correct data from a L2 paros calibration object so it can be used by the calibration page object
     */
    public ParosCalibrationTableItem[] getPressureTableEntries(Float[] pressureCoefficients) {
        // Builds one row per Paros pressure slot. A null array becomes eleven nulls, which makes
        // every row show 0.0.
        IL2Calibration calibration = channel.getTemporaryCalibration();
        if (pressureCoefficients == null) {
            pressureCoefficients = new Float[PressureCoefficientInfo.values().length];
        }
        ParosCalibrationTableItem[] pressureTableConent = new ParosCalibrationTableItem[pressureCoefficients.length];
        for (int i = 0; i < pressureTableConent.length; i++) {
            // If the Paros value at i is null, the row shows 0.0. Otherwise it shows the temporary
            // calibration's x[i], not the Paros value. For example, with {1.2f, null, …} row 0
            // shows x[0] and row 1 shows 0.0.
            pressureTableConent[i] = new ParosCalibrationTableItem(PressureCoefficientInfo.values()[i].getType(),
                    pressureCoefficients[i] == null ? 0.0 : calibration.getCorrectionCoefficients()[i],
                    PressureCoefficientInfo.values()[i].getUnit(), PressureCoefficientInfo.values()[i].getRBRType(), i);
        }
        return pressureTableConent;
    }

    /**
     * With no channel, a placeholder sensor with serial "0" is returned. Otherwise the temporary
     * sensor must be an L2FreqParosSensor, because the cast requires it.
     */
    private L2FreqParosSensor getSensor() {
        if (channel == null) {
            return new L2FreqParosSensor("0", 0);
        }
        return (L2FreqParosSensor) channel.getTemporarySensor();
    }

    /**
     * Produce the contents of the table based on the channel the paros sensor is associated with
     *
     * @param parosCal
     *            the paros calibration entry to provide the table entry values
     * @return the table expressed as an array of ParosCalibrationTableItem elements
     */
    public ParosCalibrationTableItem[] getTableEntries(ParosCalibration parosCal) {
        // A null Paros calibration is replaced by an empty one for the sensor's serial, so the row
        // builders still get arrays to size from.
        if (parosCal == null) {
            parosCal = new ParosCalibration(getSensor().getSerial());
        }
        IL2Calibration calibration = channel.getTemporaryCalibration();
        // isBPRPressure chooses pressure or temperature rows here, while mapParosCaltoChannelCal
        // chooses by equation name.
        return calibration.isBPRPressure() ? getPressureTableEntries(parosCal.getPressureCoefficients())
                : getTemperatureTableEntries(parosCal.getTemperatureCoefficients());

    }

    /**
     * Extract the correct data from a L2 paros calibration object so it can be used by the calibration page object
     */
    public ParosCalibrationTableItem[] getTemperatureTableEntries(Float[] temperatureCoefficients) {
        // Same rules as the pressure rows, with four temperature slots.
        IL2Calibration calibration = channel.getTemporaryCalibration();
        if (temperatureCoefficients == null) {
            temperatureCoefficients = new Float[TemperatureCoefficientInfo.values().length];
        }
        ParosCalibrationTableItem[] temperatureTableConent = new ParosCalibrationTableItem[temperatureCoefficients.length];
        // A null entry shows 0.0. Otherwise the row shows the temporary calibration's x[i] for
        // that slot.
        for (int i = 0; i < temperatureTableConent.length; i++) {
            temperatureTableConent[i] = new ParosCalibrationTableItem(TemperatureCoefficientInfo.values()[i].getType(),
                    temperatureCoefficients[i] == null ? 0.0 : calibration.getCorrectionCoefficients()[i],
                    TemperatureCoefficientInfo.values()[i].getUnit(), TemperatureCoefficientInfo.values()[i]
                            .getRBRType(), i);
        }
        return temperatureTableConent;
    }

    /**
     * Adds the four coefficient columns using the paired name and width arrays.
     */
    private void layoutParosTable(RBRTable table) {
        table.setFont(FontConstants.MONO_SPACED_FONT);
        // Both arrays are indexed with i, so they must have the same length.
        for (int i = 0; i < PAROS_TABLE_COLUMN_NAME.length; i++) {
            table.addColumn(PAROS_TABLE_COLUMN_NAME[i], PAROS_TABLE_COLUMN_WIDTH[i]);
        }
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    private void layoutTable(RBRTable table) {
        table.setFont(FontConstants.MONO_SPACED_FONT);
        // The N table has a label column and a value column, whose names are also its
        // cell-modifier properties.
        table.addColumn(TABLE_COLUMN_LABEL, 60);
        table.addColumn(TABLE_COLUMN_VALUE, 160);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Copies the looked-up Paros values into the temporary calibration.
     */
    private void mapParosCaltoChannelCal() {
        IL2Calibration calibration = channel.getTemporaryCalibration();
        // Only the equation "deri_bprpres" maps pressure coefficients. Every other equation falls
        // through to temperature.
        switch (calibration.getEquation()) {
        case "deri_bprpres":
            mapPressureCalibration();
            break;
        case "deri_bprtemp":
        default:
            mapTemperatureCalibration();
        }
    }

    private void mapPressureCalibration() {
        IL2Calibration calibration = channel.getTemporaryCalibration();
        // The calibration time becomes the Paros calibration date.
        calibration.setCalibrationTime(parosCalibration.getCalibrationDate());
        double[] x = calibration.getCorrectionCoefficients();
        // Eleven slots are written in the PressureCoefficientInfo order. The array needs at least
        // eleven entries, and each Paros getter must return a non-null value for doubleValue().
        x[0] = parosCalibration.getU0().doubleValue();
        x[1] = parosCalibration.getC1().doubleValue();
        x[2] = parosCalibration.getC2().doubleValue();
        x[3] = parosCalibration.getC3().doubleValue();
        x[4] = parosCalibration.getD1().doubleValue();
        x[5] = parosCalibration.getD2().doubleValue();
        x[6] = parosCalibration.getT1().doubleValue();
        x[7] = parosCalibration.getT2().doubleValue();
        x[8] = parosCalibration.getT3().doubleValue();
        x[9] = parosCalibration.getT4().doubleValue();
        x[10] = parosCalibration.getT5().doubleValue();
        calibration.setCorrectionCoefficients(x);
    }

    private void mapTemperatureCalibration() {
        IL2Calibration calibration = channel.getTemporaryCalibration();
        // The calibration time becomes the Paros calibration date.
        calibration.setCalibrationTime(parosCalibration.getCalibrationDate());
        double[] x = calibration.getCorrectionCoefficients();
        // Four slots are written in the TemperatureCoefficientInfo order.
        x[0] = parosCalibration.getU0().doubleValue();
        x[1] = parosCalibration.getY1().doubleValue();
        x[2] = parosCalibration.getY2().doubleValue();
        x[3] = parosCalibration.getY3().doubleValue();
        calibration.setCorrectionCoefficients(x);
    }

    /**
     * Populate the paros table with data extracted from the database or a default set of values if no paros is
     * identified
     */
    protected void populate() {
        // Remove the listener so we don't wind up in cycles
        serialNumberText.removeModifyListener(this.parosSerialSensorListener);
        // The verify listener is detached too, so the setText below is not filtered by the
        // keystroke rules.
        serialNumberText.removeVerifyListener(this.parosSerialSensorListener);
        // With no Paros match, rows are built from an empty calibration, the range shows a dash,
        // the sensor serial is cleared and the typed text is left in place.
        if (parosCalibration == null) {
            tableConent = getTableEntries(null);
            range.setText(DASH);
            getSensor().setSerial("");//$NON-NLS-1$
        } else {
            serialNumberText.setText(parosCalibration.getSerial());
            tableConent = getTableEntries(parosCalibration);
            // The pressure range is shown with a " dbar" suffix.
            range.setText(parosCalibration.getPressureRange() + " dbar");
        }
        parosCalibrationTableViewer.setInput(tableConent);
        parosCalibrationTableViewer.refresh();
        // The second call is refresh(true), which also updates the rows' labels.
        parosCalibrationTableViewer.refresh(true);
        parosCalibrationTableViewer.getTable().setEnabled(isEditable);

        // Add back our listener, we have updated what we wanted to.
        serialNumberText.addModifyListener(this.parosSerialSensorListener);
        serialNumberText.addVerifyListener(this.parosSerialSensorListener);
        // The serial field follows the same editable state as the tables.
        serialNumberText.setEnabled(isEditable);
        updateCalibrationDateUI();
        populateCorrectionChannelCoefficientsTable();
    }

    /**
     * Populate the correction coefficients table (only available in developer or factory mode)
     */
    private void populateCorrectionChannelCoefficientsTable() {
        // Same condition as in createFactorySection, so the N viewer is known to exist here.
        if ((RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) && channel.getDefaultN().length > 0) {
            IL2Calibration calibration = channel.getTemporaryCalibration();
            int[] indices = calibration.getCorrectionChannelIndices();
            // Editors are cleared before the new input and attached again afterwards, so the
            // editor array is sized from the new row count.
            nCoefficientTableViewer.setCellEditors(null);
            nCoefficientTableViewer.setInput(getTableObjects(indices, DEPENDENT_CHANNEL_COEFFICIENT_PREFIX));
            attachNCoefficientCellEditors(nCoefficientTableViewer);
            nCoefficientTableViewer.refresh();
            nCoefficientTableViewer.getTable().setEnabled(isEditable);
        }
    }

    /**
     * Builds one row per index, labelled prefix plus position. For example, {4, 7} with "N" gives
     * N0=4 and N1=7. Boxing the ints makes each value an Integer, which keeps the editor
     * integer-only.
     */
    private CalibrationTableItem[] getTableObjects(int coefficients[], String prefix) {
        ArrayList<CalibrationTableItem> list = new ArrayList<>();
        int idx = 0;
        // Each int is boxed to an Integer as it is assigned to value.
        for (Number value : coefficients) {
            list.add(new CalibrationTableItem(prefix, idx++, value == null ? Integer.valueOf(-1) : value));
        }
        return list.toArray(new CalibrationTableItem[list.size()]);
    }

    /**
     * Display the current calibration date associated with the current channel
     */
    private void updateCalibrationDateUI() {
        // The label is black while the temporary time matches the saved calibration's time, and
        // orange once it differs.
        if (channel.getCalibration().getCalibrationTime() == channel.getTemporaryCalibration().getCalibrationTime()) {
            mainGroup.setForeground(Colours.BLACK);
        } else {
            mainGroup.setForeground(Colours.ORANGE);
        }
        // The group title is the date label followed by the temporary calibration's formatted
        // time.
        mainGroup.setText(String.format("%s %s", CALIBRATION_DATE, TimeUtils.formatInstantForCalibrationCoefficientsUI(channel
                .getTemporaryCalibration().getCalibrationTime())));

    }

    @Override
    public void setEditable(boolean isEditable) {
        // The flag takes effect only through populate(), which enables or disables the controls.
        this.isEditable = isEditable;
        populate();
    }

    @Override
    public void update() {
        // Redraws from the temporary calibration, then updates the parent so the change is
        // painted.
        populate();
        parent.update();
    }

    /**
     * Update the calibration coefficient table entry and the underlying coefficient object of the relevant channel
     *
     * @param item
     *            the coefficient entry to be updated
     */
    private void updateCoefficient(CalibrationTableItem item) {
        // Unlike the coefficient version, this does not pass the calibration to the sensor.
        IL2Calibration calibration = channel.getTemporaryCalibration();

        // Only "N" rows are written. Their coefficient must be an Integer for the cast, which
        // getTableObjects and the integer edit path ensure.
        if (item.hasDependentCoefficient()) {
            int[] indices = calibration.getCorrectionChannelIndices();
            indices[item.getCoefficientIndex()] = (Integer) item.getCoefficient();
            calibration.setCorrectionChannelIndices(indices);
        }

        // Same time rule as the coefficient version: the saved time is kept when the calibrations
        // are equal, otherwise the time becomes now.
        if (channel.getCalibration().equals(calibration)) {
            calibration.setCalibrationTime(channel.getCalibration().getCalibrationTime());
        } else {
            calibration.setCalibrationTime(System.currentTimeMillis());
        }
        updateCalibrationDateUI();
    }
}
