/*
 * Shows and edits one channel's calibration coefficients in an SWT page: an optional read-only
 * sensor serial field, an optional K-factor combo, and a grid of two-column tables for gen4 offset
 * and slope, C and X coefficients and N channel indices, with at most eight rows per table. Cell
 * edits, pastes and K-factor choices all change the channel's temporary calibration. Each then
 * either re-runs populate or refreshes a row, and asks the owning RSKCalibrationPage to recheck
 * its dirty state. The group title shows the calibration date; it becomes the current time and
 * turns orange whenever the temporary calibration no longer equals the stored one. Controls are
 * built once in the constructor, and populate can be called again at any time to redraw them from
 * the temporary calibration.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.common.utils.FontConstants;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.RuskinApplicationManager;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.editors.logger3.ICalibrationPage;
import com.jalrivio.ruskin.ui.widgets.MenuItemFactory;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RuskinClipboard;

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

public class RSKCalibrationCoefficientPage implements ICalibrationPage
{
    private static final String STRING_SPACE = " ";
	private static final String STRING_EMPTY = "";

	/**
	 * Context-menu action that puts the text form of the temporary calibration on the clipboard,
	 * so any unsaved edits are copied along with it.
	 */
	private class CopyCalibrationListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
        	RuskinClipboard.setContents(channel.getTemporaryCalibration().toText());
        }
    }

    /**
     * Context-menu action that replaces the whole temporary calibration with one parsed from the
     * clipboard, redraws every table and the combo, then lets the page recompute its dirty state.
     */
    private class PasteCalibrationListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(final SelectionEvent e)
        {
            // The menu enables this item only after the same parse succeeded and isCompatible
            // accepted the result, so fromText is not expected to fail here.
            channel.setTemporaryCalibration(L2GenericCalibration.fromText(RuskinClipboard.getContents()));
            populate();
            calibrationPage.checkDirtyStatus();
        }
    }

    /**
     * One table row, pairing a group prefix ("C", "X", "N", "offset" or "slope") and a zero-based
     * coefficient index with a mutable value. The value's runtime type, Integer or otherwise,
     * decides how the row is shown, edited and parsed.
     */
    private static class CalibrationTableItem
    {
        private final String prefix;
        /**
         * The two-argument constructor leaves this at 0. That constructor is only used for the
         * gen4 offset and slope rows, whose labels omit the index.
         */
        private int index = 0;
        private Number coefficient;
        private boolean isKFactor;

        public CalibrationTableItem(final String prefix, int index, final Number coefficient, final boolean isKFactor)
        {
            this.prefix = prefix;
            this.index = index;
            this.coefficient = coefficient;
            this.isKFactor = isKFactor;
        }

        /**
         * Used for the gen4 rows, which never carry an index or the K-factor flag.
         */
        public CalibrationTableItem(final String prefix, final Number coefficient)
        {
            this.prefix = prefix;
            this.coefficient = coefficient;
        }

        public Number getCoefficient()
        {
            return this.coefficient;
        }

        public int getCoefficientIndex()
        {
            return this.index;
        }

        public String getPrefix()
        {
            return this.prefix;
        }

        public void setCoefficient(final Number coefficient)
        {
            this.coefficient = coefficient;
        }

        /**
         * Builds the name shown in the label column. For example, prefix "C" with index 3 gives
         * "C3", and if that row is the K-factor row it gives "C3(K)". "offset" and "slope" are
         * shown without an index.
         */
        public String getLabel()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(getPrefix());

            if(!getPrefix().equals("slope") && !getPrefix().equals("offset"))
                sb.append(getCoefficientIndex());

            if(isKfactor())
                sb.append(String.format("(%s)", "K"));

            return sb.toString();
        }

        public boolean isKfactor()
        {
            return this.isKFactor;
        }
    }

    /**
     * The viewer input is always the CalibrationTableItem array passed to setInput, so getElements
     * just casts it back.
     */
    private static class ContentProvider implements IStructuredContentProvider
    {
        @Override
        public void dispose()
        {
        }

        @Override
        public Object[] getElements(Object inputElement)
        {
            return (Object[]) inputElement;
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }
    }

    /**
     * Fills the two columns. Column 0 holds the item label, and column 1 holds the value formatted
     * for the current locale.
     */
    private class CoefficientLabelProvider implements ITableLabelProvider
    {
        @Override
        public void addListener(ILabelProviderListener listener)
        {
        }

        @Override
        public void dispose()
        {
        }

        @Override
        public Image getColumnImage(Object element, int columnIndex)
        {
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex)
        {
            CalibrationTableItem item = (CalibrationTableItem) element;
            // The same fallback text is used both for an unknown column and for a value the
            // formatter rejects, e.g. "<invalid label> 1".
            String invalidColumn = String.format("%s %d", COLUMN_INVALID, columnIndex);
            switch(columnIndex)
            {
            	case 0: return item.getLabel();
            	case 1: 
	            		// Integer values are the N channel indices, which are shown as plain whole
	            		// numbers instead of going through the coefficient formatter.
	            		if(item.getCoefficient() instanceof Integer)
	            			return String.valueOf(item.getCoefficient());

	            		try
	            		{
	            			return L2CalibrationUtil.formatForTableEntry(item.getCoefficient(), locale);
	            		}
	            		catch (NumberFormatException e)
	            		{
	            			return invalidColumn;
	            		}

                default:
					break;
            }
            return invalidColumn;
        }

        @Override
        public boolean isLabelProperty(Object element, String property)
        {
            return false;
        }

        @Override
        public void removeListener(ILabelProviderListener listener)
        {
        }
    }

    /**
     * Applies the K factor picked in the combo to the channel, then refreshes the C tables, the
     * date title and the combo itself. Only the C tables are redrawn, so other groups keep their
     * current display.
     */
    private class KFactorComboListener extends SelectionAdapter
    {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
            // The combo stores each KFactor under its display text (see populateKFactorOptions),
            // so the visible text is the key used to get the object back.
            final KFactor k = (KFactor) kFactorSelectionCombo.getData(kFactorSelectionCombo.getText());
            channel.setKFactor(k);
            populateCoefficientsTable(cTableViewerList, "C", channel.getTemporaryCalibration().getCoreCoefficients());
            updateCalibrationDateUI();
            // Rebuilding the combo also re-runs the orange highlight of the K-factor cell for the
            // newly selected factor.
            populateKFactorOptions();
            calibrationPage.checkDirtyStatus();
        }
    }

    private static final String  TABLE_COLUM_LABEL = Messages.CalibrationCoefficentPage_TABEL_COLUMN_LABEL;

    private static final String  TABLE_COLUM_VALUE = Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE;

    private static final String CALIBRATION_DATE = Messages.CalibrationCoefficentPage_CALIBRATION_DATE_LABEL;

    private static final String NO_CALIBRATION = Messages.CalibrationCoefficentPage_MESSAGE_NO_CALIBRATION_FOR_CHANNEL;

    private static final String COLUMN_INVALID = Messages.CalibrationCoefficentPage_COLUMN_LABEL_INVALID;

    private static final String SENSOR_SERIAL_NUMBER = Messages.CalibrationCoefficentPage_LABEL_SENSOR_SERIAL_NUMBER;

    private static final String LABEL_K_FACTOR = Messages.CalibrationCoefficentPage_LABEL_K_FACTOR;

    private static final String[] TABLE_COLUMN_HEADERS = new String[]{TABLE_COLUM_LABEL, TABLE_COLUM_VALUE};

    private static final String CONTEXT_MENU_ITEM_COPY = Messages.CalibrationCoefficentPage_COPY;

    private static final String CONTEXT_MENU_ITEM_PASTE = Messages.CalibrationCoefficentPage_PASTE;

    /**
     * Rows per table. Longer coefficient arrays are split across several side-by-side tables of up
     * to this many rows.
     */
    private static final int MAX_NUMBER_OF_ROWS = 8;
    protected final Composite parent;
    protected Composite mainGroup;
    private Group calibrationSectionGroup;
    private Composite calibrationTableComposite;
    protected final RSKCalibrationPage calibrationPage;
    private Text serialNumberText;
    private Combo kFactorSelectionCombo;
    /**
     * One list of viewers per coefficient group. The lists stay empty when that group has no
     * tables, and every populate and alert loop simply skips an empty list.
     */
    private final ArrayList<RBRTableViewer> cTableViewerList = new ArrayList<RBRTableViewer>();
    private final ArrayList<RBRTableViewer> xTableViewerList = new ArrayList<RBRTableViewer>();
    private final ArrayList<RBRTableViewer> nTableViewerList = new ArrayList<RBRTableViewer>();
    private final ArrayList<RBRTableViewer> gen4TableViewerList = new ArrayList<RBRTableViewer>();
    private final L2RuskinChannel channel;
    /**
     * The locale is read once at construction and used for all value formatting in the tables.
     */
    private final Locale locale = RuskinApplicationManager.getLocale();

    /**
     * Page-level enable flag set through setEditable. It is separate from isCalibrationEditable,
     * and cell editing needs both to be true.
     */
    private boolean editable = true;

    /**
     * A single shared instance, so populateKFactorOptions can remove it and add it back without
     * registering it twice.
     */
    private KFactorComboListener kFactorComboListener = new KFactorComboListener();

    /**
     * All controls are created and filled from the temporary calibration before the constructor
     * returns, then the parent is laid out again to fit them.
     */
    public RSKCalibrationCoefficientPage(final Composite parent, final RSKCalibrationPage calibrationPage, final L2RuskinChannel channel)
    {
        this.parent = parent;
        this.calibrationPage = calibrationPage;
        this.channel = channel;
        buildControls();
        parent.layout(true);
    }

    /**
     * On every mouse-down, the table's context menu is rebuilt so that the paste item reflects
     * what the clipboard holds at that moment.
     */
    private void addCopyPasteMenu(final RBRTable table)
    {
        table.addListener(SWT.MouseDown, (SafeSwtEventListener) event ->
        {
            // Determine if the content in the clipboard is a compatible
            // calibration
            boolean viewPaste = true;

            try
            {
                // Paste is offered only if the clipboard text parses as a calibration that
                // isCompatible accepts. Parse errors, including NumberFormatException, are
                // IllegalArgumentExceptions and disable the item.
                L2GenericCalibration newCalibration = L2GenericCalibration.fromText(RuskinClipboard.getContents());
                viewPaste = channel.getTemporaryCalibration().isCompatible(newCalibration);
            }
            catch (IllegalArgumentException iae)
            {
                viewPaste = false;
            }
            finally
            {
                // Create context menu
                Shell shell = Display.getCurrent().getActiveShell();
                Menu menu = new Menu(shell, SWT.PUSH);
                MenuItemFactory.addMenuItemToMenu(menu, CONTEXT_MENU_ITEM_COPY, new CopyCalibrationListener(), true);

                // The paste entry is left out altogether when the dataset cannot be reprocessed;
                // copy is always present and enabled.
                if(isCalibrationEditable())
                    MenuItemFactory.addMenuItemToMenu(menu, CONTEXT_MENU_ITEM_PASTE, new PasteCalibrationListener(), viewPaste);

                // The menu from the previous click is disposed before the new one is set, so each
                // table holds at most one live menu.
                Menu oldMenu = table.getMenu();
                if (oldMenu != null && !oldMenu.isDisposed())
                {
                    oldMenu.dispose();
                }
                table.setMenu(menu);
            }
        });
    }

    /**
     * Installs the cell modifier and text editors on one viewer. It is called after every
     * setInput, because the number of editors depends on how many rows the table currently has.
     */
    private void attachCellEditors(RBRTableViewer viewer)
    {
        viewer.setCellModifier(new ICellModifier()
        {
            // A cell is editable only in the value column, while the dataset is reprocessable and
            // the page's editable flag is set.
            public boolean canModify(Object element, String property)
            {
                if(element == null || property == null)
                    return false;

                if(isCalibrationEditable() == false)
                    return false;

                if (property.equals(TABLE_COLUM_VALUE) == false || editable == false)
                    return false;

                return true;
            }

            // Gives the text editor its starting text. Integer N indices appear as plain digits,
            // and other values appear in engineering format rather than the table's display
            // format.
            public Object getValue(Object element, String property)
            {
                if(element == null || property == null)
                    return STRING_EMPTY;

                // Filter by property type
                final CalibrationTableItem item = (CalibrationTableItem) element;
                if(item.getCoefficient() instanceof Integer)
                    return String.valueOf(item.getCoefficient());

                return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getCoefficient(), locale);
            }

            private boolean isValidDouble(final Object value)
            {
                try
                {
                    Double.parseDouble(StringUtilities.toRuskinFormattedString(value.toString()));
                    return true;
                }
                catch (NumberFormatException nfe)
                {
                    return false;
                }
            }

            private boolean isValidInteger(final Object value)
            {
                try
                {
                    Integer.parseInt(StringUtilities.toRuskinFormattedString(value.toString()));
                    return true;
                }
                catch (NumberFormatException nfe)
                {
                    return false;
                }
            }

            // Here JFace passes the TableItem, not the model object, so the CalibrationTableItem
            // is read from its data. Input that does not parse is dropped silently and the old
            // value stays.
            public void modify(Object element, String property, Object value)
            {
                if(value == null || element == null || property == null)
                    return;

                TableItem tableItem = (TableItem) element;
                final CalibrationTableItem data = (CalibrationTableItem) tableItem.getData();

                Number n = null;
                final String formattedValue = StringUtilities.toRuskinFormattedString(value.toString());
                // The existing value's type is kept, so an N index must parse as an int, while a
                // coefficient such as "1.5e-3" is accepted as a double.
                if(data.getCoefficient() instanceof Integer)
                {
                    if(isValidInteger(value) == false)
                        return;

                    n = Integer.parseInt(formattedValue);
                }
                else
                {
                    if(isValidDouble(value) == false)
                        return;

                    n = Double.parseDouble(formattedValue);
                }

                // The row object is updated first, then the value is written back into the
                // temporary calibration, the K-factor combo and highlight are rebuilt, the page
                // rechecks its dirty state, and only this row is redrawn.
                data.setCoefficient(n);

                updateCoefficient(data);
                populateKFactorOptions();
                calibrationPage.checkDirtyStatus();
                viewer.refresh(data);
            }
        });

        // This creates one TextCellEditor per table row plus one, and all of them are bound to the
        // same table.
        CellEditor[] editors = new CellEditor[viewer.getTable().getItemCount() + 1];
        for (int i = 0; i < editors.length; i++)
            editors[i] = new TextCellEditor(viewer.getTable());

        viewer.setCellEditors(editors);
        // These property names are the strings canModify compares against, so the value column is
        // matched by its header text.
        viewer.setColumnProperties(new String[]{TABLE_COLUM_LABEL, TABLE_COLUM_VALUE});
    }

    /**
     * Order matters here: populate fills the serial text, combo and tables, so all of them must
     * already exist.
     */
    protected void buildControls()
    {
        mainGroup = new Composite(parent, SWT.NONE);
        GridLayout mainGroupGL = new GridLayout(1, false);
        mainGroupGL.verticalSpacing = 5;
        mainGroupGL.marginWidth = 0;
        mainGroupGL.marginTop = 0;
        mainGroupGL.marginHeight = 0;
        mainGroup.setLayout(mainGroupGL);
        setBackground(this.mainGroup);
        createSensorSerialSection(mainGroup);
        createCalibrationSection(mainGroup);
        populate();
    }

    /**
     * When the channel has no sensor, nothing is built and serialNumberText stays null, which
     * populate checks before writing to it. The field is disabled, so the serial can only be
     * viewed.
     */
    private void createSensorSerialSection(final Composite composite)
    {
        if (channel.getSensor() == null)
            return;

        final Composite serialSectionComposite = new Composite(composite, SWT.NONE);
        serialSectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        GridLayout serialSectionCompositeGL = new GridLayout(2, false);
        serialSectionCompositeGL.marginWidth = 0;
        serialSectionCompositeGL.marginHeight = 0;
        serialSectionComposite.setLayout(serialSectionCompositeGL);

        final Label serialNumberLabel = new Label(serialSectionComposite, SWT.NONE);
        serialNumberLabel.setText(SENSOR_SERIAL_NUMBER);
        serialNumberText = new Text(serialSectionComposite, SWT.BORDER);
        GridData serialNumberTextGD = new GridData(SWT.FILL, SWT.CENTER, false, false);
        serialNumberTextGD.widthHint = 50;
        serialNumberTextGD.minimumWidth = 50;
        serialNumberText.setLayoutData(serialNumberTextGD);
        serialNumberText.setEnabled(false);
    }

    /**
     * Returns the exclusive end index of one table's slice. For example, with 10 values and a
     * start of 8, 16 is capped to 10, so that table shows indices 8 and 9.
     */
    private int calculateEnd(final int length, final int start)
    {
        int end = start + MAX_NUMBER_OF_ROWS;
        return end > length ? length : end;
    }

    /**
     * Totals the tables for the C, X and N defaults plus one for gen4. The total sets the number
     * of grid columns so that all tables sit in a single row.
     */
    private int calculateNumberOfTablesRequired()
    {
        int numberOfTables = calculateNumberOfTablesRequired(channel.getDefaultC());
        numberOfTables += calculateNumberOfTablesRequired(channel.getDefaultX());
        numberOfTables += calculateNumberOfTablesRequired(channel.getDefaultN());

        if (channel.isGen4Calibration())
            numberOfTables++;

        return numberOfTables;
    }

    private int calculateNumberOfTablesRequired(final double[] coefficients)
    {
        if(coefficients == null || coefficients.length <= 0)
            return 0;

        // Ceiling division by MAX_NUMBER_OF_ROWS. 8 values need 1 table, 10 values need 1 + 1 = 2
        // tables, and 16 values need exactly 2.
        return (coefficients.length / MAX_NUMBER_OF_ROWS) + ((coefficients.length % MAX_NUMBER_OF_ROWS) == 0 ? 0 : 1);
    }

    private int calculateNumberOfTablesRequired(final int[] coefficients)
    {
        if(coefficients == null || coefficients.length <= 0)
            return 0;

        return (coefficients.length / MAX_NUMBER_OF_ROWS) + ((coefficients.length % MAX_NUMBER_OF_ROWS) == 0 ? 0 : 1);
    }

    /**
     * Builds the titled group whose text updateCalibrationDateUI later sets to the calibration
     * date, then adds the optional K-factor row and the coefficient tables.
     */
    protected void createCalibrationSection(Composite parent)
    {
        calibrationSectionGroup = new Group(parent, SWT.NONE);
        GridData calibrationSectionGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        calibrationSectionGD.minimumWidth = 250;
        calibrationSectionGroup.setLayoutData(calibrationSectionGD);
        GridLayout calibrationSectionCompositeGL = new GridLayout(1, false);
        calibrationSectionGroup.setLayout(calibrationSectionCompositeGL);
        setBackground(calibrationSectionGroup);
        createKFactorSelectionSection(this.calibrationSectionGroup);
        createCoefficientTables(this.calibrationSectionGroup);
    }

    /**
     * When the temporary calibration does not support a K factor, the combo is never created and
     * stays null, so populateKFactorOptions returns early for this page's whole lifetime.
     */
    private void createKFactorSelectionSection(final Composite parent)
    {
        if(!requiresKFactor())
            return;

        Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout topCompositeGL = new GridLayout(2, false);
        composite.setLayout(topCompositeGL);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        setBackground(composite);
        Label label = new Label(composite, SWT.NONE);
        label.setText(LABEL_K_FACTOR);
        kFactorSelectionCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        kFactorSelectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        setBackground(kFactorSelectionCombo);
    }

    /**
     * Creates the empty viewers. The stored calibration decides which groups appear, the channel's
     * default arrays decide how many tables each group gets, and populate fills them later.
     */
    protected void createCoefficientTables(final Composite composite)
    {
        calibrationTableComposite = new Composite(composite, SWT.NONE);

        // Give this composite a minimum width and let it grab excess
        // horizontal space.
        GridData calibrationSectionGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        calibrationSectionGD.minimumWidth = 250;
        calibrationTableComposite.setLayoutData(calibrationSectionGD);

        // Math.max keeps the layout at least one column wide when no table is needed, so the "no
        // calibration" label still has a cell.
        GridLayout calibrationSectionCompositeGL = new GridLayout(Math.max(1, calculateNumberOfTablesRequired()), false);
        calibrationTableComposite.setLayout(calibrationSectionCompositeGL);

        setBackground(calibrationTableComposite);

        if (channel.isGen4Calibration())
            createTableViewers(1, gen4TableViewerList);

        if (channel.getCalibration().getCoreCoefficients().length > 0)
            createTableViewers(calculateNumberOfTablesRequired(channel.getDefaultC()), cTableViewerList);

        if (channel.getCalibration().getCorrectionCoefficients().length > 0)
            createTableViewers(calculateNumberOfTablesRequired(channel.getDefaultX()), xTableViewerList);

        // N channel-index tables are created only in developer or factory mode, so in other modes
        // nTableViewerList stays empty and the N values are not shown.
        if((RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) && channel.getCalibration().getCorrectionChannelIndices().length > 0)
            createTableViewers(calculateNumberOfTablesRequired(channel.getDefaultN()), nTableViewerList);

        // With no gen4 table and all three lists empty, a message label takes the place of the
        // tables.
        if (!channel.isGen4Calibration() && cTableViewerList.isEmpty() && xTableViewerList.isEmpty() && nTableViewerList.isEmpty())
            new Label(calibrationTableComposite, SWT.NONE).setText(NO_CALIBRATION);
    }

    /**
     * Each table uses a monospaced font and has the label and value columns. It also gets its own
     * clipboard context menu.
     */
    private RBRTableViewer createTableViewer()
    {
        final RBRTable table = new RBRTable(calibrationTableComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.NO_SCROLL);
        GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, true);
        table.setLayoutData(tableGD);
        layoutTable(table);
        final RBRTableViewer viewer = new RBRTableViewer(table);
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new CoefficientLabelProvider());
        addCopyPasteMenu(table);

        return viewer;
    }

    /**
     * Appends the given number of new viewers to the list in order. Their order matches the slices
     * that populate assigns, so the first viewer shows indices 0 to 7.
     */
    private void createTableViewers(int numberOfTables, final ArrayList<RBRTableViewer> list)
    {
        for(int i = 0; i < numberOfTables; ++i)
            list.add(createTableViewer());
    }

    /**
     * Cell editors are detached from all viewers first, then the whole control tree under
     * mainGroup is disposed.
     */
    @Override
    public void dispose()
    {
        removeCellEditors();
        disposeControls(mainGroup);
    }

    /**
     * Disposes depth-first, so children go before their composite; controls that are null or
     * already disposed are skipped.
     */
    private void disposeControls(final Control control)
    {
        if(control == null || control.isDisposed())
            return;

        if(control instanceof Composite)
        {
            for(Control child : ((Composite)control).getChildren())
                disposeControls(child);
        }

        control.dispose();
    }

    /**
     * Makes row objects whose indices start at the slice offset i, so the second table's rows read
     * C8, C9 and so on. A null value becomes -1.
     */
    private CalibrationTableItem[] getTableObjects(Number[] coefficients, final int i, final String prefix)
    {
        ArrayList<CalibrationTableItem> list = new ArrayList<CalibrationTableItem>();
        int idx  = i;

        boolean isKfactor = false;
        for(Number value : coefficients)
        {
            // A row is flagged as the K-factor row only if K factors apply, its prefix matches
            // ignoring case, and its absolute index equals the K-factor index; e.g. prefix "C"
            // with index 10 marks the third row of the second C table.
            isKfactor = (requiresKFactor() && getKFactorPrefix().equalsIgnoreCase(prefix) && idx == getKFactorIndex());
            list.add(new CalibrationTableItem(prefix, idx++, (value == null) ? -1 : value, isKfactor));
        }

        return list.toArray(new CalibrationTableItem[list.size()]);
    }

    /**
     * Widths are 70 for the label column and 160 for the value column, and headers and grid lines
     * are shown.
     */
    private void layoutTable(final RBRTable table)
    {
        table.setFont(FontConstants.MONO_SPACED_FONT);
        table.addColumn(TABLE_COLUM_LABEL, 70);
        table.addColumn(TABLE_COLUM_VALUE, 160);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
    }

    /**
     * Expects coefficients[0] to be the offset and [1] the slope. Every gen4 viewer gets the same
     * two rows, and only one such viewer is ever created.
     */
    private void populateGen4CoefficientsTable(final List<RBRTableViewer> viewers, final double[] coefficients)
    {
        if(viewers == null || viewers.isEmpty())
            return;

        for(RBRTableViewer viewer : viewers)
        {
            if(viewer.getTable().isDisposed())
                continue;

            // The old editors are cleared before the new input is set, and attachCellEditors then
            // builds editors to match the new row count.
            viewer.setCellEditors(null);
            ArrayList<CalibrationTableItem> list = new ArrayList<CalibrationTableItem>();
            list.add(new CalibrationTableItem("offset", coefficients[0]));
            list.add(new CalibrationTableItem("slope", coefficients[1]));
            viewer.setInput(list.toArray(new CalibrationTableItem[list.size()]));
            attachCellEditors(viewer);
            viewer.refresh();
            viewer.getTable().setEnabled(editable);
        }

    }

    /**
     * Splits a double array across the viewers in slices of MAX_NUMBER_OF_ROWS. A viewer whose
     * table is disposed is skipped, but count still advances only when a table is actually filled.
     */
    private void populateCoefficientsTable(final List<RBRTableViewer> viewers, final String prefix, final double[] coefficients)
    {
        if(viewers == null || viewers.isEmpty())
            return;

        int count = 0;
        for(RBRTableViewer viewer : viewers)
        {
            if(viewer.getTable().isDisposed())
                continue;

            // The start offset equals the running count, so with 10 values the first viewer gets
            // [0,8) and the second gets [8,10).
            final double[] subSet = Arrays.copyOfRange(coefficients, count, calculateEnd(coefficients.length, count));
            Double[] list = Arrays.stream(subSet).boxed().toArray(Double[]::new);
            viewer.setCellEditors(null);
            viewer.setInput(getTableObjects(list, count, prefix));
            attachCellEditors(viewer);
            viewer.refresh();
            count += MAX_NUMBER_OF_ROWS;
            viewer.getTable().setEnabled(editable);
        }
    }

    /**
     * Does the same for the integer N channel indices. The values are boxed as Integer, which
     * makes the rows display and edit as whole numbers.
     */
    private void populateDependentChannelCoefficientsTable(final List<RBRTableViewer> viewers, final String prefix, final int[] coefficients)
    {
        if(viewers == null || viewers.isEmpty())
            return;

        int count = 0;

        for(RBRTableViewer viewer : viewers)
        {
            final int[] subSet = Arrays.copyOfRange(coefficients, count, calculateEnd(coefficients.length, count));
            Integer[] list = Arrays.stream(subSet).boxed().toArray(Integer[]::new);
            viewer.setCellEditors(null);
            viewer.setInput(getTableObjects(list, count, prefix));
            attachCellEditors(viewer);
            viewer.refresh();
            count += MAX_NUMBER_OF_ROWS;
            viewer.getTable().setEnabled(editable);
        }
    }

    /**
     * Looks the name up among the two headers, so the value column gives 1 and an unknown name
     * gives -1.
     */
    private int getTableColumnIndex(final String columnName)
    {
        return Arrays.asList(TABLE_COLUMN_HEADERS).indexOf(columnName);
    }

    /**
     * Shades the value cell of the K-factor row orange when the selected factor is unrecognized,
     * and clears any shading otherwise. The gen4 tables are not checked.
     */
    private void alertKFactorIsUnrecognized(final boolean isUnrecognized)
    {
        // Note - we have to iterate through the list of tables and their items
        // in order
        // to access their data which is a CalibrationTableItem and is used to
        // determine if the table item is from the K prefix.
        final int column = getTableColumnIndex(TABLE_COLUM_VALUE);
        for(RBRTableViewer tv : cTableViewerList)
            for(TableItem item : tv.getTable().getItems())
            {
                final CalibrationTableItem cti = (CalibrationTableItem) item.getData();
                item.setBackground(column, (cti.isKfactor() && isUnrecognized) ? Colours.ORANGE : null);
            }

        for(RBRTableViewer tv : xTableViewerList)
            for(TableItem item : tv.getTable().getItems())
            {
                final CalibrationTableItem cti = (CalibrationTableItem) item.getData();
                item.setBackground(column, (cti.isKfactor() && isUnrecognized) ? Colours.ORANGE : null);
            }

        for(RBRTableViewer tv : nTableViewerList)
            for(TableItem item : tv.getTable().getItems())
            {
                final CalibrationTableItem cti = (CalibrationTableItem) item.getData();
                item.setBackground(column, (cti.isKfactor() && isUnrecognized) ? Colours.ORANGE : null);
            }
    }

    /**
     * Redraws everything from the temporary calibration. It runs after construction, paste,
     * setEditable and update.
     */
    protected void populate()
    {
        if(serialNumberText != null && channel.getTemporarySensor().hasSerialParameter())
            serialNumberText.setText(channel.getTemporarySensor().getSerial());

        final IL2Calibration calibration = channel.getTemporaryCalibration();
        // The offset and slope table is filled only for gen4 calibrations. For others, its viewer
        // list is expected to be empty.
        if (calibration instanceof IGen4Calibration)
        {
            final IGen4Calibration gen4Calibration = (IGen4Calibration) calibration;
            populateGen4CoefficientsTable(gen4TableViewerList, new double[] { gen4Calibration.getUserOffset(), gen4Calibration.getUserSlope() });
        }

        populateCoefficientsTable(cTableViewerList, "C", calibration.getCoreCoefficients());
        populateCoefficientsTable(xTableViewerList, "X", calibration.getCorrectionCoefficients());
        populateDependentChannelCoefficientsTable(nTableViewerList, "N", calibration.getCorrectionChannelIndices());
        // The K-factor step runs after the tables are filled, because its highlight reads the row
        // data that the tables now hold.
        populateKFactorOptions();
        updateCalibrationDateUI();
    }

    /**
     * Rebuilds the combo from the channel's K factors, selects the channel's current one and
     * updates the highlight. It does nothing when the page has no combo.
     */
    private void populateKFactorOptions()
    {
        if(kFactorSelectionCombo == null)
            return;

        // The listener is detached while items are replaced and re-added at the end, which keeps
        // exactly one registration across repeated calls.
        kFactorSelectionCombo.removeSelectionListener(kFactorComboListener);
        kFactorSelectionCombo.removeAll();
        final List<KFactor> list = channel.getKFactors();
        for(final KFactor k : list)
            if(k.isAvailable())
            {
                final String text = k.getDisplayText();
                kFactorSelectionCombo.add(text);
                // Each display text is used as the key for its KFactor object, and the selection
                // listener reads the object back by the combo's text.
                kFactorSelectionCombo.setData(text, k);
            }

        // The selected factor is looked up by display text. If it is absent, indexOf gives -1,
        // nothing is selected, and the block below appends it.
        final KFactor k = channel.getSelectedKFactor();
        kFactorSelectionCombo.select(kFactorSelectionCombo.indexOf(k.getDisplayText()));

        // If this is not a standard value then it will not be found in the
        // list so we need to add it
        if(kFactorSelectionCombo.getSelectionIndex() == -1)
        {
            final String text = k.getDisplayText();
            kFactorSelectionCombo.add(text);
            kFactorSelectionCombo.setData(text, k);
            kFactorSelectionCombo.select(kFactorSelectionCombo.getItemCount() - 1);
        }

        // The highlight is refreshed on every rebuild, so choosing a recognized factor clears any
        // earlier orange shading.
        alertKFactorIsUnrecognized(k.isUnrecognized());
        // Resizing makes the combo fit the longest text, and the layout request lets the parent
        // move its neighbours to match.
        kFactorSelectionCombo.pack(true);
        kFactorSelectionCombo.requestLayout();
        kFactorSelectionCombo.setEnabled(editable);
        kFactorSelectionCombo.addSelectionListener(kFactorComboListener);
    }

    /**
     * Clears the editors on the viewers of all four groups; dispose calls this before any control
     * is disposed.
     */
    private void removeCellEditors()
    {
        gen4TableViewerList.forEach(c -> c.setCellEditors(null));
        cTableViewerList.forEach(c -> c.setCellEditors(null));
        xTableViewerList.forEach(c -> c.setCellEditors(null));
        nTableViewerList.forEach(c -> c.setCellEditors(null));
    }

    /**
     * Does nothing here; it is protected so a subclass can override it and colour the composites
     * created by this page.
     */
    protected void setBackground(final Control widget)
    {
    }

    /**
     * This depends on whether the dataset can be reprocessed, not on the editable flag, and it
     * controls both the paste item and canModify.
     */
    private boolean isCalibrationEditable()
    {
        return calibrationPage.isDatasetReprocessable();
    }

    /**
     * The flag is stored, then populate runs again so every table and the combo pick up the new
     * enabled state.
     */
    @Override
    public void setEditable(boolean editable)
    {
        this.editable = editable;
        populate();
    }

    /**
     * Redraws from the temporary calibration, then asks the parent to repaint pending areas
     * straight away.
     */
    @Override
    public void update()
    {
        populate();
        parent.update();
    }

    /**
     * Writes one edited row back into the temporary calibration by prefix, then sets the
     * calibration time and refreshes the date title.
     */
    private void updateCoefficient(final CalibrationTableItem item)
    {
        final IL2Calibration calibration = channel.getTemporaryCalibration();

        switch(item.getPrefix())
        {
            case "C":
                // The array is changed and then passed back through the setter, so the change is
                // stored whether or not the getter returns a copy.
                final double[] c = calibration.getCoreCoefficients();
                c[item.getCoefficientIndex()] = item.getCoefficient().doubleValue();
                calibration.setCoreCoefficients(c);
                break;
            case "X":
                final double[] x = calibration.getCorrectionCoefficients();
                x[item.getCoefficientIndex()] = item.getCoefficient().doubleValue();
                calibration.setCorrectionCoefficients(x);
                break;
            case "N":
                final int[] n = calibration.getCorrectionChannelIndices();
                n[item.getCoefficientIndex()] = item.getCoefficient().intValue();
                calibration.setCorrectionChannelIndices(n);
                break;
            // "offset" and "slope" rows exist only in gen4 tables, so this cast relies on the
            // calibration being an IGen4Calibration.
            case "offset":
                ((IGen4Calibration)calibration).setUserOffset(item.getCoefficient().doubleValue());
                break;
            case "slope":
                ((IGen4Calibration)calibration).setUserSlope(item.getCoefficient().doubleValue());
                break;
            default:
                break;
        }

        // When the edit makes the calibration equal to the stored one again (e.g. a value typed
        // back to its original), the original time is restored; otherwise the current time is
        // used.
        if(channel.getCalibration().equals(calibration))
            calibration.setCalibrationTime(channel.getCalibration().getCalibrationTime());
        else
            calibration.setCalibrationTime(System.currentTimeMillis());

        // The changed calibration is set back on the channel, and then the title is updated from
        // it.
        channel.setTemporaryCalibration(calibration);
        updateCalibrationDateUI();
    }

    /**
     * Sets the group title to the date of the temporary calibration. With no stored calibration,
     * the title shows "n/a" in black.
     */
    private void updateCalibrationDateUI()
    {
        if(channel.getCalibration() == null)
        {
            calibrationSectionGroup.setForeground(Colours.BLACK);
            calibrationSectionGroup.setText(CALIBRATION_DATE + STRING_SPACE + "n/a");
            return;
        }

        // We only modify the calibration date when changes to the original
        // calibration have been made.
        if(channel.getCalibration().equals(channel.getTemporaryCalibration()))
        {
            // An unchanged calibration keeps its stored time and a black title. A changed one is
            // stamped with the current time and shown in orange, so each call while the
            // calibration differs moves the date forward.
            channel.getTemporaryCalibration().setCalibrationTime(channel.getCalibration().getCalibrationTime());
            calibrationSectionGroup.setForeground(Colours.BLACK);
        }
        else
        {
            channel.getTemporaryCalibration().setCalibrationTime(System.currentTimeMillis());
            calibrationSectionGroup.setForeground(Colours.ORANGE);
        }

        calibrationSectionGroup.setText(CALIBRATION_DATE + STRING_SPACE + TimeUtils.formatInstantForCalibrationCoefficientsUI(channel.getTemporaryCalibration().getCalibrationTime()));
    }

    /**
     * These K-factor queries read the temporary calibration, so they follow any pasted
     * replacement, but the combo's existence is fixed when the page is built.
     */
    public boolean requiresKFactor()
    {
        return channel.getTemporaryCalibration().supportsKFactor();
    }

    public String getKFactorPrefix()
    {
        return channel.getTemporaryCalibration().getKFactorPrefix();
    }

    public int getKFactorIndex()
    {
        return channel.getTemporaryCalibration().getKFactorIndex();
    }
}
