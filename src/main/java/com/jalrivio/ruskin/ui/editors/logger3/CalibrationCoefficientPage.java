/*
 * Shows one channel's temporary calibration as coefficient tables and lets the user edit it, with
 * an optional sensor serial field, K-factor combo and attitude self-calibration button. The
 * constructor builds the controls and then calls populate(), which slices the C, X and N
 * coefficient arrays into tables of at most eight rows. A cell edit is parsed, written back into
 * the temporary calibration through updateCoefficient(), and followed by a rebuild of the K-factor
 * combo and a dirty-state check on the owning ChannelCalibrationPage. The group title shows the
 * calibration date, coloured orange while the temporary calibration differs from the stored one.
 */
package com.jalrivio.ruskin.ui.editors.logger3;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.instrument.InstrumentFetchStatusChangedEvent;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.sensors.ModuleType;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItem;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.logger2.ICalibrationModel;
import com.jalrivio.ruskin.ui.widgets.MenuItemFactory;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RuskinClipboard;
import com.jalrivio.ruskin.ui.widgets.TableFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CalibrationCoefficientPage implements ICalibrationPage {

    private static final String STRING_SPACE = " "; //$NON-NLS-1$

    /**
     * Runs when the user picks a K-factor. It applies the factor to the channel, then rebuilds the
     * core table, the calibration date and the combo, and finally asks the owning page to check
     * its dirty state.
     */
    private class KFactorComboListener extends SelectionAdapter {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            // populateKFactorOptions() stores each KFactor as combo data under its display text,
            // so the selected text finds its object. If two factors share a display text, the one
            // stored last is found.
            KFactor k = (KFactor) kFactorSelectionCombo.getData(kFactorSelectionCombo.getText());
            channel.setKFactor(k);
            populateCoreCoefficientsTable();
            updateCalibrationDateUI();
            // Rebuilding the combo also re-applies the orange highlight to the K-factor row of the
            // core table that was just rebuilt.
            populateKFactorOptions();
            calibrationPage.checkDirtyStatus();
        }
    }

    private class CopyCalibrationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            // Copies the whole temporary calibration as text, the same form that
            // PasteCalibrationListener parses.
            RuskinClipboard.setContents(channel.getTemporaryCalibration().toText());
        }

    }

    private class PasteCalibrationListener extends SelectionAdapter {
        @Override
        public void widgetSelected(final SelectionEvent e) {
            // Replaces the whole temporary calibration with the parsed clipboard text. The menu
            // enables this item only when addCopyPasteMenu found the clipboard text parseable and
            // compatible.
            channel.setTemporaryCalibration(L2GenericCalibration.fromText(RuskinClipboard.getContents()));
            populate();
            calibrationPage.checkDirtyStatus();
        }
    }

    /**
     * The viewer input is the CalibrationTableItem array from getTableObjects(), so getElements()
     * only casts it back. Any non-array input would fail the cast.
     */
    private static class ContentProvider implements IStructuredContentProvider {

        @Override
        public void dispose() {
            // Left blank intentionally.
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            return (Object[]) inputElement;
        }

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            // Left blank intentionally.
        }

    }

    /**
     * Column 0 shows the item label and column 1 its coefficient. Integer coefficients (the N
     * indices and the -1 placeholder for null values) are shown as plain numbers, and other
     * numbers use the locale-aware table format.
     */
    private class CoefficientLabelProvider implements ITableLabelProvider {

        @Override
        public void addListener(final ILabelProviderListener listener) {
            // Left blank intentionally.
        }

        @Override
        public void dispose() {
            // Left blank intentionally.
        }

        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            CalibrationTableItem item = (CalibrationTableItem) element;
            switch (columnIndex) {
                case 0:
                    return item.getLabel();
                case 1:
                    if (item.getCoefficient() instanceof Integer) {
                        return String.valueOf(item.getCoefficient());
                    } else {
                        return L2CalibrationUtil.formatForTableEntry(item.getCoefficient(), locale);
                    }
                default:
                    // For any other column the text is the invalid-column message, a space and the
                    // index; column 2 would show that message followed by " 2".
                    return COLUMN_INVALID + STRING_SPACE + columnIndex;
            }
        }

        @Override
        public boolean isLabelProperty(final Object element, final String property) {
            return false;
        }

        @Override
        public void removeListener(final ILabelProviderListener lpl) {
            // Left blank intentionally.
        }

    }

    private final static String TABLE_COLUMN_LABEL = Messages.CalibrationCoefficentPage_TABEL_COLUMN_LABEL;

    private final static String TABLE_COLUMN_VALUE = Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE;

    private final static String CALIBRATION_DATE = Messages.CalibrationCoefficentPage_CALIBRATION_DATE_LABEL;

    private final static String NO_CALIBRATION = Messages.CalibrationCoefficentPage_MESSAGE_NO_CALIBRATION_FOR_CHANNEL;

    private final static String BUTTON_SELF_CAL_LABEL = Messages.CalibrationCoefficentPage_BUTTON_LABEL_SELF_CALIBRATION;

    private final static String COLUMN_INVALID = Messages.CalibrationCoefficentPage_COLUMN_LABEL_INVALID;

    private final static String SENSOR_SERIAL_NUMBER = Messages.CalibrationCoefficentPage_LABEL_SENSOR_SERIAL_NUMBER;

    private final static String LABEL_K_FACTOR = Messages.CalibrationCoefficentPage_LABEL_K_FACTOR;

    /**
     * Longer coefficient arrays are split over several side-by-side tables. For example, 10 C
     * coefficients give one table of 8 rows and one of 2.
     */
    private static final int MAX_NUMBER_OF_ROWS = 8;

    /**
     * The order of these headers matches the column indices used by the label provider and by
     * getTableColumnIndex(), so the value column is index 1.
     */
    private static final String[] TABLE_COLUMN_HEADERS = new String[] { TABLE_COLUMN_LABEL, TABLE_COLUMN_VALUE };

    private final static String CONTEXT_MENU_ITEM_COPY = Messages.CalibrationCoefficentPage_COPY;
    private final static String CONTEXT_MENU_ITEM_PASTE = Messages.CalibrationCoefficentPage_PASTE;

    /**
     * One list per coefficient family. The viewer at position k in a list shows the slice that
     * starts at coefficient 8k.
     */
    private final ArrayList<RBRTableViewer> cTableViewerList = new ArrayList<>();
    private final ArrayList<RBRTableViewer> xTableViewerList = new ArrayList<>();
    private final ArrayList<RBRTableViewer> nTableViewerList = new ArrayList<>();

    /**
     * Constructed with this page; dispose() releases it before the controls are destroyed.
     */
    private final EventManager eventManager = new EventManager(this);

    protected final Composite parent;
    protected final ChannelCalibrationPage calibrationPage;
    protected Composite mainGroup;

    private Composite calibrationTableComposite;
    private Group calibrationSectionGroup;
    private Button attitudeSelfCalibrationButton;
    private Text serialNumberText;

    private final Locale locale;
    private final ICalibrationModel model;
    private final L2RuskinChannel channel;
    /**
     * Controls cell editing, table enablement, combo enablement and the self-calibration button.
     * It changes only through setEditable(), which repopulates so that every control picks up the
     * new value.
     */
    private boolean editable = true;

    private Combo kFactorSelectionCombo;
    /**
     * A single instance, so populateKFactorOptions() can detach it and attach it again without
     * adding a second listener.
     */
    private KFactorComboListener kFactorComboListener = new KFactorComboListener();

    /**
     * All fields must be assigned before buildControls(), because building and populating read the
     * channel, model, owning page and locale.
     */
    public CalibrationCoefficientPage(final Composite parent, final ChannelCalibrationPage cc,
            final ICalibrationModel model, final L2RuskinChannel channel) {

        this.parent = parent;
        calibrationPage = cc;
        this.channel = channel;
        this.model = model;
        locale = RuskinApplicationManager.getLocale();

        buildControls();

        parent.layout(true);

    }

    /**
     * Installs the cell modifier and text editors on one viewer. Column properties are the header
     * strings, so canModify() can tell the value column from the label column by name.
     */
    private void attachCellEditors(final RBRTableViewer viewer) {
        viewer.setCellModifier(new ICellModifier() {

            @Override
            public boolean canModify(final Object element, final String property) {
                if (element == null || property == null) {
                    return false;
                }

                // Only the value column is editable, and only while the page is editable.
                if (property.equals(TABLE_COLUMN_VALUE) && editable) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public Object getValue(final Object element, final String property) {
                if (element == null || property == null) {
                    return "";
                }
                CalibrationTableItem item = (CalibrationTableItem) element;
                if (item.getCoefficient() instanceof Integer) {
                    return String.valueOf(item.getCoefficient());
                } else {
                    // The editor opens with the engineering format rather than the shorter table
                    // format shown in the cell.
                    return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getCoefficient(),
                            locale);
                }
            }

            // The text is normalised with toRuskinFormattedString() before parsing, the same way
            // modify() normalises it, so the check and the later parse see identical text.
            private boolean isValidDouble(final Object value) {
                try {
                    Double.parseDouble(StringUtilities.toRuskinFormattedString(value.toString()));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            private boolean isValidInteger(final Object value) {
                try {
                    Integer.parseInt(StringUtilities.toRuskinFormattedString(value.toString()));
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            // JFace passes the TableItem, not the model object, so the CalibrationTableItem is
            // read from its data. Text that does not parse is dropped silently and the old value
            // is kept. The existing coefficient's type decides the parse: N rows stay Integer and
            // C/X rows stay Double, which the casts in updateCoefficient() rely on.
            @Override
            public void modify(final Object element, final String property, final Object value) {
                Number n = null;
                if (value == null || element == null || property == null) {
                    return;
                }

                final TableItem tableItem = (TableItem) element;
                final CalibrationTableItem data = (CalibrationTableItem) tableItem.getData();
                String formattedValue = StringUtilities.toRuskinFormattedString(value.toString());

                if (data.getCoefficient() instanceof Integer) {
                    if (!isValidInteger(value)) {
                        return;
                    }
                    n = Integer.parseInt(formattedValue);
                } else {
                    if (!isValidDouble(value)) {
                        return;
                    }
                    n = Double.parseDouble(formattedValue);
                }
                // The item is updated first so that updateCoefficient() can read the new number
                // and write it into the temporary calibration at the item's index.
                data.setCoefficient(n);
                updateCoefficient(data);
                populateKFactorOptions(); // set combo to custom if necessary
                calibrationPage.checkDirtyStatus();
                viewer.refresh(data);
            }
        });

        // One TextCellEditor per column; the label column's editor never opens because canModify()
        // refuses that property.
        CellEditor[] editors = new CellEditor[viewer.getTable().getColumnCount()];
        for (int i = 0; i < editors.length; i++) {
            editors[i] = new TextCellEditor(viewer.getTable());
        }
        viewer.setCellEditors(editors);
        viewer.setColumnProperties(new String[] { TABLE_COLUMN_LABEL, TABLE_COLUMN_VALUE });
    }

    /** Build this section. */
    protected void buildControls() {
        mainGroup = RBRComposite.get(parent);
        createSensorSerialSection(mainGroup);
        createCalibrationSection(mainGroup);
        createOptionSection(mainGroup);
        populate();
    }

    private void createSensorSerialSection(final Composite parent) {

        // With the factory role no serial section is built, and serialNumberText stays null.
        // populate() checks for that null.
        if (RuntimeOptions.hasFactoryRole()) {
            return;
        }
        // The section is also skipped when there is no sensor or no serial. This is why populate()
        // can dereference the sensor whenever serialNumberText exists.
        if (channel.getSensor() == null || channel.getSensor().getSerial() == null) {
            return;
        }

        Composite serialSectionComposite = RBRComposite.getBackground(parent);
        serialSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        GridLayout serialSectionCompositeGL = new GridLayout(2, false);
        serialSectionCompositeGL.marginWidth = 0;
        serialSectionCompositeGL.marginHeight = 0;
        serialSectionComposite.setLayout(serialSectionCompositeGL);

        Label serialNumberLabel = new Label(serialSectionComposite, SWT.NONE);
        serialNumberLabel.setText(SENSOR_SERIAL_NUMBER);

        serialNumberText = new Text(serialSectionComposite, SWT.BORDER);
        GridData serialNumberTextGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        serialNumberText.setLayoutData(serialNumberTextGD);
        // The field is read-only; populate() fills it in.
        serialNumberText.setEditable(false);
    }

    /**
     * The combo exists only if the temporary calibration supported a K-factor at build time.
     * Otherwise kFactorSelectionCombo stays null and populateKFactorOptions() does nothing.
     */
    private void createKFactorSelectionSection(final Composite parent) {
        if (!requiresKFactor()) {
            return;
        }
        Composite composite = RBRComposite.get(parent);
        kFactorSelectionCombo = RBRCombo.get(composite, LABEL_K_FACTOR, null);
    }

    /**
     * Returns the exclusive end of a table's slice, capped at the array length. For length 10,
     * start 0 gives 8 and start 8 gives 10.
     */
    private int calculateEnd(final int length, final int start) {
        return start + MAX_NUMBER_OF_ROWS > length ? length : start + MAX_NUMBER_OF_ROWS;
    }

    /**
     * Adds up the table counts for the channel's default C, X and N arrays, plus one when the
     * stored calibration is an IGen4Calibration. The result sets the column count of the table
     * composite.
     */
    private int calculateNumberOfTablesRequired() {
        int numberOfTables = calculateNumberOfTablesRequired(channel.getDefaultC());
        numberOfTables += calculateNumberOfTablesRequired(channel.getDefaultX());
        numberOfTables += calculateNumberOfTablesRequired(channel.getDefaultN());
        numberOfTables += channel.getCalibration() instanceof IGen4Calibration ? 1 : 0;
        return numberOfTables;
    }

    private int calculateNumberOfTablesRequired(final double[] coefficients) {
        if (coefficients != null && coefficients.length > 0) {
            // Ceiling division by eight: 17 coefficients give 2 + 1 = 3 tables, and 16 give
            // exactly 2.
            return (coefficients.length / MAX_NUMBER_OF_ROWS) + (coefficients.length % MAX_NUMBER_OF_ROWS == 0 ? 0 : 1);
        } else {
            return 0;
        }
    }

    private int calculateNumberOfTablesRequired(final int[] coefficients) {
        if (coefficients != null && coefficients.length > 0) {
            return (coefficients.length / MAX_NUMBER_OF_ROWS) + (coefficients.length % MAX_NUMBER_OF_ROWS == 0 ? 0 : 1);
        } else {
            return 0;
        }
    }

    protected void createCalibrationSection(final Composite panel) {

        // The title starts as the bare date label; updateCalibrationDateUI() replaces it with the
        // label followed by the formatted time.
        calibrationSectionGroup = RBRGroup.get(panel, CALIBRATION_DATE);

        createKFactorSelectionSection(calibrationSectionGroup);
        createCoefficientTables(calibrationSectionGroup);

    }

    /**
     * C tables are built whenever default C coefficients exist. X tables also need a developer,
     * factory or advanced-user role, and N tables need a developer or factory role. The number of
     * tables comes from the default arrays.
     */
    protected void createCoefficientTables(final Composite group) {
        // The column count covers every C, X and N table, even those that the role checks below do
        // not create; at least one, for the "no calibration" label when there is no table.
        calibrationTableComposite = RBRComposite.getColumned(group, Math.max(1, calculateNumberOfTablesRequired()));

        if (channel.getDefaultC().length > 0) {
            createTableViewers(calculateNumberOfTablesRequired(channel.getDefaultC()), cTableViewerList);
        }
        if ((RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory() || calibrationPage.isAdvancedUser())
                && channel.getDefaultX().length > 0) {
            createTableViewers(calculateNumberOfTablesRequired(channel.getDefaultX()), xTableViewerList);
        }
        if ((RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) && channel.getDefaultN().length > 0) {
            createTableViewers(calculateNumberOfTablesRequired(channel.getDefaultN()), nTableViewerList);
        }
        // When no table was created, a single label takes the first column instead.
        if (cTableViewerList.isEmpty() && xTableViewerList.isEmpty() && nTableViewerList.isEmpty()) {
            Label l = new Label(calibrationTableComposite, SWT.NONE);
            l.setText(NO_CALIBRATION);
            if (RuntimeOptions.isWindows()) {
                l.setBackground(Colours.WHITE);
            }
        }
    }

    protected void createOptionSection(final Composite composite) {
        // The self-calibration button is built only for attitude-module channels. For those
        // channels the model must be a ClientL2Model, or the casts below fail.
        if (!L2ChannelKeyEnum.get(channel.getTypeKey()).getModuleType().equals(ModuleType.FE_ATTITUDE)) {
            return;
        }

        attitudeSelfCalibrationButton = new Button(composite, SWT.PUSH);
        attitudeSelfCalibrationButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        attitudeSelfCalibrationButton.setText(BUTTON_SELF_CAL_LABEL);
        attitudeSelfCalibrationButton.setEnabled(((ClientL2Model) model).isCalibrationAllowed());

        attitudeSelfCalibrationButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                ((ClientL2Model) model).openAttitudeSelfCalibrationUtility(channel.getAddress());
            }

        });
    }

    /**
     * Every table goes into the shared columned composite, so tables sit side by side. Each table
     * gets its own content provider, label provider and context menu.
     */
    private RBRTableViewer createTableViewer() {
        RBRTable table = TableFactory.getCoefficentsTable(calibrationTableComposite, TABLE_COLUMN_LABEL,
                TABLE_COLUMN_VALUE);
        RBRTableViewer viewer = new RBRTableViewer(table);

        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new CoefficientLabelProvider());

        addCopyPasteMenu(table);
        return viewer;
    }

    /**
     * Rebuilds the table's pop-up menu on every mouse press, so the paste item reflects the
     * clipboard at that moment. Paste is enabled only when the clipboard text parses and is
     * compatible with the temporary calibration. The previous menu is disposed before the new one
     * is set.
     */
    private void addCopyPasteMenu(RBRTable table) {
        table.addListener(SWT.MouseDown, (SafeSwtEventListener) event -> {

            boolean viewPaste = true;

            try {
                final L2GenericCalibration newCalibration = L2GenericCalibration
                        .fromText(RuskinClipboard.getContents());
                viewPaste = channel.getTemporaryCalibration().isCompatible(newCalibration);
            } catch (IllegalArgumentException e) {
                viewPaste = false;
                // The return leaves the listener, but the finally block runs first, so the menu is
                // still installed with paste disabled.
                return;
            } finally {

                // Built in finally so the menu is replaced whether or not the clipboard text could
                // be parsed.
                final Shell shell = Display.getCurrent().getActiveShell();
                final Menu menu = new Menu(shell, SWT.POP_UP);

                MenuItemFactory.addMenuItemToMenu(menu, CONTEXT_MENU_ITEM_COPY, new CopyCalibrationListener(), true);
                MenuItemFactory.addMenuItemToMenu(menu, CONTEXT_MENU_ITEM_PASTE, new PasteCalibrationListener(),
                        viewPaste);
                Menu oldMenu = table.getMenu();
                if (oldMenu != null && !oldMenu.isDisposed()) {
                    oldMenu.dispose();
                }
                table.setMenu(menu);
            }
        });
    }

    /**
     * Viewers are appended in order, and the list position of each viewer fixes which slice it
     * shows.
     */
    private void createTableViewers(final int numberOfTables, ArrayList<RBRTableViewer> list) {
        for (int i = 0; i < numberOfTables; i++) {
            list.add(createTableViewer());
        }
    }

    /**
     * Cell editors are detached before the controls are disposed. The whole control tree under
     * mainGroup is then disposed, children first.
     */
    @Override
    public void dispose() {
        eventManager.dispose();
        removeCellEditors();
        disposeControls(mainGroup);
    }

    /**
     * Walks depth-first, disposing each child before its parent, and skips controls that are null
     * or already disposed.
     */
    private void disposeControls(final Control control) {
        if (control == null || control.isDisposed()) {
            return;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                disposeControls(child);
            }
        }
        control.dispose();
    }

    /**
     * Builds the rows for one table. Indices continue from the slice start i, so they point into
     * the full array that updateCoefficient() writes; the third row of the second C table has
     * index 10. A row is marked as the K-factor when its prefix matches the calibration's K-factor
     * prefix (ignoring case) and its index matches the K-factor index. A null value becomes
     * Integer -1.
     */
    private CalibrationTableItem[] getTableObjects(final Number[] coefficients, final int i, final String prefix) {
        ArrayList<CalibrationTableItem> list;
        list = new ArrayList<>();
        int idx = i;
        boolean isKfactor = false;
        for (Number value : coefficients) {
            isKfactor = requiresKFactor() && getKFactorPrefix().equalsIgnoreCase(prefix) && idx == getKFactorIndex();
            list.add(new CalibrationTableItem(prefix, idx++, value == null ? Integer.valueOf(-1) : value, isKfactor));
        }
        return list.toArray(new CalibrationTableItem[list.size()]);
    }

    /**
     * Only events whose source equals this model's serial ID count. The refresh is queued on the
     * display's UI thread with asyncExec.
     */
    @Subscribe
    public void handleFetchStatusChanged(final InstrumentFetchStatusChangedEvent event) {
        if (model.getSerialID().equals(event.getSource())) {
            parent.getDisplay().asyncExec(() -> update());
        }
    }

    /**
     * Gives each live C table its slice of the temporary calibration's core coefficients. Cell
     * editors are detached while the input is replaced and attached again afterwards, and each
     * table's enabled state follows editable.
     */
    private void populateCoreCoefficientsTable() {
        IL2Calibration calibration = channel.getTemporaryCalibration();
        if (!cTableViewerList.isEmpty()) {
            int count = 0;
            double[] coefficients = calibration.getCoreCoefficients();
            for (RBRTableViewer viewer : cTableViewerList) {
                if (viewer.getTable().isDisposed()) {
                    continue;
                }
                // For the table whose slice starts at count, the slice runs from count to the
                // smaller of count + 8 and the array length.
                double[] subSet = Arrays.copyOfRange(coefficients, count, calculateEnd(coefficients.length, count));
                Double[] list = Arrays.stream(subSet).boxed().toArray(Double[]::new);
                viewer.setCellEditors(null);
                viewer.setInput(getTableObjects(list, count, "C"));
                attachCellEditors(viewer);
                viewer.refresh();
                count += MAX_NUMBER_OF_ROWS;
                viewer.getTable().setEnabled(editable);
            }
        }
    }

    /**
     * Same slicing as the core table, using the correction coefficients and the X prefix.
     */
    private void populateCorrectionCoefficientsTable() {
        IL2Calibration calibration = channel.getTemporaryCalibration();
        if (!xTableViewerList.isEmpty()) {
            int count = 0;
            double[] coefficients = calibration.getCorrectionCoefficients();
            for (RBRTableViewer viewer : xTableViewerList) {
                if (viewer.getTable().isDisposed()) {
                    continue;
                }
                double[] subSet = Arrays.copyOfRange(coefficients, count, calculateEnd(coefficients.length, count));
                Double[] list = Arrays.stream(subSet).boxed().toArray(Double[]::new);
                viewer.setCellEditors(null);
                viewer.setInput(getTableObjects(list, count, "X"));
                attachCellEditors(viewer);
                viewer.refresh();
                count += MAX_NUMBER_OF_ROWS;
                viewer.getTable().setEnabled(editable);
            }
        }
    }

    /**
     * Same slicing for the correction channel indices. The values are boxed as Integer, so the
     * label shows them plainly and edits parse as integers. Disposed tables are not skipped here.
     */
    private void populateCorrectionChannelCoefficientsTable() {
        IL2Calibration calibration = channel.getTemporaryCalibration();
        if (!nTableViewerList.isEmpty()) {
            int count = 0;
            int[] indices = calibration.getCorrectionChannelIndices();
            for (RBRTableViewer viewer : nTableViewerList) {
                int[] subSet = Arrays.copyOfRange(indices, count, calculateEnd(indices.length, count));
                Integer[] list = Arrays.stream(subSet).boxed().toArray(Integer[]::new);
                viewer.setCellEditors(null);
                viewer.setInput(getTableObjects(list, count, "N"));
                attachCellEditors(viewer);
                viewer.refresh();
                count += MAX_NUMBER_OF_ROWS;
                viewer.getTable().setEnabled(editable);
            }
        }
    }

    /**
     * Rebuilds the combo from the channel's available K-factors and selects the channel's current
     * one. The listener is detached during the rebuild and attached again at the end, so the combo
     * holds it once.
     */
    private void populateKFactorOptions() {

        if (kFactorSelectionCombo == null) {
            return;
        }

        kFactorSelectionCombo.removeSelectionListener(kFactorComboListener);
        kFactorSelectionCombo.removeAll();

        List<KFactor> list = channel.getKFactors();
        for (KFactor k : list) {
            // Unavailable factors are not offered. The selected factor is still appended below if
            // it was filtered out.
            if (!k.isAvailable()) {
                continue;
            }
            String text = k.getDisplayText();
            kFactorSelectionCombo.add(text);
            kFactorSelectionCombo.setData(text, k);
        }

        KFactor k = channel.getSelectedKFactor();
        kFactorSelectionCombo.select(kFactorSelectionCombo.indexOf(k.getDisplayText()));

        // After removeAll() nothing is selected, so an index of -1 here means the selected
        // factor's text was not in the list. It is then added as the last item and selected.
        if (kFactorSelectionCombo.getSelectionIndex() == -1) {
            String text = k.getDisplayText();
            kFactorSelectionCombo.add(text);
            kFactorSelectionCombo.setData(text, k);
            kFactorSelectionCombo.select(kFactorSelectionCombo.getItemCount() - 1);
        }

        // Called after the tables have been populated, so the highlight applies to their current
        // rows.
        alertKFactorIsUnrecognized(k.isUnrecognized());

        kFactorSelectionCombo.pack(true);
        kFactorSelectionCombo.requestLayout();
        kFactorSelectionCombo.setEnabled(editable);
        kFactorSelectionCombo.addSelectionListener(kFactorComboListener);
    }

    /**
     * Returns the column position of a header name, or -1 if the name is not a header.
     */
    private int getTableColumnIndex(String columnName) {
        return Arrays.asList(TABLE_COLUMN_HEADERS).indexOf(columnName);
    }

    /**
     * Visits the value cell of every row in all three table families. The cell turns orange only
     * for a K-factor row while the factor is unrecognized; every other cell is reset to the
     * default background with null, which clears an earlier highlight.
     */
    private void alertKFactorIsUnrecognized(final boolean isUnrecognized) {

        // highlight the K-Factor values on the tables
        int column = getTableColumnIndex(TABLE_COLUMN_VALUE);

        for (RBRTableViewer tv : cTableViewerList) {
            for (TableItem item : tv.getTable().getItems()) {
                CalibrationTableItem cti = (CalibrationTableItem) item.getData();
                item.setBackground(column, cti.isKfactor() && isUnrecognized ? Colours.ORANGE : null);
            }
        }
        for (RBRTableViewer tv : xTableViewerList) {
            for (TableItem item : tv.getTable().getItems()) {
                CalibrationTableItem cti = (CalibrationTableItem) item.getData();
                item.setBackground(column, cti.isKfactor() && isUnrecognized ? Colours.ORANGE : null);
            }
        }
        for (RBRTableViewer tv : nTableViewerList) {
            for (TableItem item : tv.getTable().getItems()) {
                CalibrationTableItem cti = (CalibrationTableItem) item.getData();
                item.setBackground(column, cti.isKfactor() && isUnrecognized ? Colours.ORANGE : null);
            }
        }
    }

    /**
     * Full refresh from the temporary calibration: serial text, all three table families, the
     * K-factor combo, the expiry colour, the button state and the date title. It is called after
     * building, after a paste, from setEditable() and from update().
     */
    protected void populate() {

        if (serialNumberText != null && channel.getSensor().getSerial() != null) {
            serialNumberText.setText(channel.getSensor().getSerial());
        }

        IL2Calibration calibration = channel.getTemporaryCalibration();
        populateCoreCoefficientsTable();
        populateCorrectionCoefficientsTable();
        populateCorrectionChannelCoefficientsTable();
        populateKFactorOptions();

        // Orange is used only when the expiry-check preference is on and the calibration reports
        // itself expired; otherwise the colour goes back to black.
        if (RBRPreferences.isCalibrationExpiryCheckEnabled() && calibration.isExpired()) {
            calibrationTableComposite.setForeground(Colours.ORANGE);
        } else {
            calibrationTableComposite.setForeground(Colours.BLACK);
        }
        if (attitudeSelfCalibrationButton != null) {
            attitudeSelfCalibrationButton.setEnabled(editable && ((ClientL2Model) model).isCalibrationAllowed());
        }

        updateCalibrationDateUI();
    }

    /**
     * Detaches the editors from every viewer in all three lists, including viewers whose tables
     * were disposed.
     */
    private void removeCellEditors() {
        cTableViewerList.forEach(c -> c.setCellEditors(null));
        xTableViewerList.forEach(c -> c.setCellEditors(null));
        nTableViewerList.forEach(c -> c.setCellEditors(null));
    }

    @Override
    public void setEditable(final boolean editable) {
        this.editable = editable;
        populate();
    }

    @Override
    public void update() {
        populate();
        parent.update();
    }

    /**
     * Writes one edited row back into the temporary calibration, chosen by the row's prefix. Array
     * values are read, one slot is replaced at the row's index and the array is set back, so this
     * works whether or not the getter returns a copy. Editing index 10 of the C prefix replaces
     * core[10]. The slope and offset prefixes require an IGen4Calibration. An unmatched prefix
     * writes nothing, but the date is still refreshed.
     */
    private void updateCoefficient(final CalibrationTableItem item) {
        IL2Calibration calibration = channel.getTemporaryCalibration();
        switch (item.getPrefix()) {
            case "slope":
                ((IGen4Calibration) calibration).setUserSlope((Double) item.getCoefficient());
                break;
            case "offset":
                ((IGen4Calibration) calibration).setUserOffset((Double) item.getCoefficient());
                break;
            case "N":
                int[] indices = calibration.getCorrectionChannelIndices();
                indices[item.getCoefficientIndex()] = (Integer) item.getCoefficient();
                calibration.setCorrectionChannelIndices(indices);
                break;
            case "C":
                double[] core = calibration.getCoreCoefficients();
                core[item.getCoefficientIndex()] = (Double) item.getCoefficient();
                calibration.setCoreCoefficients(core);
                break;
            case "X":
                double[] correction = calibration.getCorrectionCoefficients();
                correction[item.getCoefficientIndex()] = (Double) item.getCoefficient();
                calibration.setCorrectionCoefficients(correction);
                break;
        }
        updateCalibrationDateUI();
    }

    /**
     * When the temporary calibration equals the stored one, it takes the stored time and the title
     * is black. Otherwise it is stamped with the current time and the title is orange, so any
     * unsaved change shows the moment of the latest refresh.
     */
    private void updateCalibrationDateUI() {

        if (channel.getCalibration().equals(channel.getTemporaryCalibration())) {
            channel.getTemporaryCalibration().setCalibrationTime(channel.getCalibration().getCalibrationTime());
            calibrationSectionGroup.setForeground(Colours.BLACK);
        } else {
            channel.getTemporaryCalibration().setCalibrationTime(System.currentTimeMillis());
            calibrationSectionGroup.setForeground(Colours.ORANGE);
        }

        // The title becomes the date label, a space and the formatted calibration time.
        calibrationSectionGroup
                .setText(CALIBRATION_DATE + STRING_SPACE + TimeUtils.formatInstantForCalibrationCoefficientsUI(
                        channel.getTemporaryCalibration().getCalibrationTime()));

    }

    /**
     * Reads the temporary calibration on every call, so a pasted calibration's K-factor support is
     * used for later rows. The combo, however, is created only at build time.
     */
    public boolean requiresKFactor() {
        return channel.getTemporaryCalibration().supportsKFactor();
    }

    /**
     * Compared case-insensitively with each row's prefix in getTableObjects().
     */
    public String getKFactorPrefix() {
        return channel.getTemporaryCalibration().getKFactorPrefix();
    }

    /**
     * Compared with each row's index within the full coefficient array, not with its row number in
     * one table.
     */
    public int getKFactorIndex() {
        return channel.getTemporaryCalibration().getKFactorIndex();
    }
}
