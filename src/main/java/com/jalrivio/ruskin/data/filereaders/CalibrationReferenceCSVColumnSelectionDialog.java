package com.jalrivio.ruskin.data.filereaders;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;

import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * The user is prompted to select a column that contains either the date or value information, when the column names are
 * unknown. This kind of situation arises when a CSV file is loaded without a header.
 */
public class CalibrationReferenceCSVColumnSelectionDialog extends RBRTitleAreaDialog {

    /**
     * Validate only when selection is made.
     */
    private class RadioButtonTimeListener extends SelectionAdapter {
        /**
         * Every radio click in either group re-runs validation, so the OK button follows the
         * current selection.
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
            validate();
        }
    }

    private static final String DIALOG_TITLE = Messages.CalibrationReferenceCSVColumnSelectionDialog_TITLE;
    private static final String DIALOG_INTRO_MESSAGE = Messages.CalibrationReferenceCSVColumnSelectionDialog_INFO_MESSAGE;
    private static final String LABEL_TIME = Messages.CalibrationReferenceCSVColumnSelectionDialog_TIME_COLUMN_NAME;
    private static final String LABEL_VALUE = Messages.CalibrationReferenceCSVColumnSelectionDialog_VALUE_COLUMN_NAME;

    private static final String ERROR_COLUMNS_ARE_SAME = Messages.CalibrationReferenceCSVColumnSelectionDialog_ERROR_MESSAGE_SELCTION;
    /**
     * Matched case-insensitively as substrings of the column names. The first button that matches
     * any of these wins, in column order.
     */
    private static final String[] DEFAULT_TIME_COLUMN_NAME = {"time", "date"};
    private static final String[] DEFAULT_VALUE_COLUMN_NAME = {"value", "data", "temp", "temperature"};

    // list of value and time radiobutton
    private final List<Button> timeButtons = new ArrayList<>();
    private final List<Button> valueButtons = new ArrayList<>();

    private List<String> columnNames = new ArrayList<>();
    // selected column index
    private int timeColumnIndex = -1;
    private int valueColumnIndex = -1;

    private final RadioButtonTimeListener radioButtonTimeListener = new RadioButtonTimeListener();

    /**
     * expectedColumns is kept by reference and must be non-empty, because detection falls back to
     * index 0 and then selects that button.
     */
    public CalibrationReferenceCSVColumnSelectionDialog(Shell shell, List<String> expectedColumns) {
        super(shell);
        setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.RESIZE);
        this.columnNames = expectedColumns;
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);

        getShell().setText(DIALOG_TITLE);
        this.setTitle(DIALOG_INTRO_MESSAGE);
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        // create all the widgets in this dialog
        createWidets(container);

        return container;
    }

    private void createRadioButtonWidgets(final Composite parent, final String name, final List<Button> buttons) {

        Group group = new Group(parent, SWT.NONE);
        group.setLayout(new GridLayout(1, true));
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        group.setText(name);

        // Both groups receive one button per column, so button index equals column index in
        // columnNames.
        for (String column : columnNames) {
            Button button = new Button(group, SWT.RADIO);
            button.setText(column);
            button.setSelection(false);
            button.addSelectionListener(radioButtonTimeListener);
            buttons.add(button);
        }
    }

    private void createTimeColumnWidgets(final Composite parent) {
        createRadioButtonWidgets(parent, LABEL_TIME, timeButtons);
        timeColumnIndex = detectTimeColumnIndex();
        // Exactly one time button is preselected, so validSelection always finds a selection.
        timeButtons.get(timeColumnIndex).setSelection(true);
    }

    private void createValueColumnWidgets(final Composite parent) {
        createRadioButtonWidgets(parent, LABEL_VALUE, valueButtons);
        valueColumnIndex = detectValueColumnIndex();
        valueButtons.get(valueColumnIndex).setSelection(true);
    }

    protected void createWidets(final Composite container) {
        Composite widgetComposite = new Composite(container, SWT.NONE);
        widgetComposite.setLayout(new GridLayout(2, false));
        widgetComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        // group for the time column
        createTimeColumnWidgets(widgetComposite);
        // group for the value column
        createValueColumnWidgets(widgetComposite);
        // initialize error message
        validate();
    }

    /**
     * Text from each column name is extracted and checked just in case if the time column could be automatically
     * identified. If not, fall back to column in index 0.
     *
     * @return index of the time column.
     */
    private int detectTimeColumnIndex() {
        for (Button timeCandidate : timeButtons) {
            for (String defaultTimeName : DEFAULT_TIME_COLUMN_NAME) {
                if (timeCandidate.getText().toLowerCase().contains(defaultTimeName.toLowerCase())) {
                    return timeButtons.indexOf(timeCandidate);
                }
            }
        }
        // With no header match, a column whose own name parses as an ISO zoned date-time is taken.
        // This is what happens when the first data row was used as the header.
        for (Button timeCandidate : timeButtons) {
            try {
                ZonedDateTime.parse(timeCandidate.getText()).toInstant().toEpochMilli();
                return timeButtons.indexOf(timeCandidate);
            } catch (DateTimeParseException e) {
                // not a time value, try the next column
            }
        }
        // Falls back to index 0 when nothing matches. The value detection can also return 0, which
        // fails validation until the user changes a selection.
        return 0;
    }

    /**
     * Text from each column name is extracted and checked just in case the value column can be associated with a pre
     * populated value. If not, fall back to column in index 0.
     *
     * @return index of the value column.
     */
    private int detectValueColumnIndex() {
        for (Button valueCandidate : valueButtons) {
            for (String defaultValueName : DEFAULT_VALUE_COLUMN_NAME) {
                if (valueCandidate.getText().toLowerCase().contains(defaultValueName.toLowerCase())) {
                    return valueButtons.indexOf(valueCandidate);
                }
            }
        }
        // A column whose name parses as a number is taken as the value column when no name
        // matches.
        for (Button valueCandidate : valueButtons) {
            try {
                Double.parseDouble(valueCandidate.getText());
                return valueButtons.indexOf(valueCandidate);
            } catch (NumberFormatException e) {
                // not a numeric value, try the next column
            }
        }
        return 0;
    }

    public int getTimeColumnIndex() {
        return timeColumnIndex;
    }

    public String getTimeColumnName() {
        return columnNames.get(timeColumnIndex);
    }

    public int getValueColumnIndex() {
        return valueColumnIndex;
    }

    public String getValueColumnName() {
        return columnNames.get(valueColumnIndex);
    }

    @Override
    public void setErrorMessage(String newErrorMessage) {
        super.setErrorMessage(newErrorMessage);
        // The OK button may not exist yet while the dialog area is being built, so the check
        // avoids a null. OK is enabled only when there is no error message.
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(newErrorMessage == null);
        }
    }

    private void validate() {
        setErrorMessage(validSelection() ? null : ERROR_COLUMNS_ARE_SAME);
    }

    /**
     * Validates if this dialog has a valid selection made before enabling the OK button.
     *
     * @return false if there is no valid selection made.
     */
    private boolean validSelection() {
        // Updates the stored indices from the current radio selection as a side effect, so the
        // getters report what validation last saw.
        for (Button timeCandidate : timeButtons) {
            if (timeCandidate.getSelection()) {
                timeColumnIndex = timeButtons.indexOf(timeCandidate);
            }
        }

        for (Button valueCandidate : valueButtons) {
            if (valueCandidate.getSelection()) {
                valueColumnIndex = valueButtons.indexOf(valueCandidate);
            }
        }

        // The only rule enforced is that time and value must be different columns.
        if (timeColumnIndex != valueColumnIndex) {
            return true;
        }

        return false;
    }
}
