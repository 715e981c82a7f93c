/*
 * Shows a dialog listing the channels whose calibration failed validation against Salesforce and,
 * optionally, a JSON configuration, and lets the user step through them one channel at a time. The
 * constructor takes the per-channel sets and maps from a CoefficientComparisonResult, builds a
 * sorted list of affected channels with combo labels and a one-line problem summary for each, and
 * composes the banner message. The dialog area then builds a channel combo, read-only Salesforce
 * ID and stage fields, an optional problem table, three error labels and a coefficient table.
 * Choosing a channel in either the combo or the problem table runs through showSelectedChannel,
 * which rebuilds the rows and fields for that channel; every lookup turns a combo position into a
 * channel ID through uiIndexToChannelId. In confirmation mode the buttons offer to continue with
 * shipment configuration or cancel; otherwise only a close button is shown.
 */
package com.jalrivio.ruskin.ui.pages.logger3;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.quality.CalibrationDateComparison;
import com.jalrivio.ruskin.data.quality.CalibrationValidationItem;
import com.jalrivio.ruskin.data.quality.CoefficientComparisonResult;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.jface.builders.TableViewerBuilder;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.RBRTable;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.builders.tables.RBRTableBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class CalibrationComparisonDialog extends RBRTitleAreaDialog {
  private static final String COEFFICIENT_TITLE = "Coefficients";
  private static final String SALESFORCE_TITLE = "Salesforce";
  private static final String INSTRUMENT_TITLE = "Instrument";
  private static final String TEMPLATE_TITLE = "JSON configuration";
  private static final String VALIDATE_CALIBRATION = "Calibration validation";
  private static final String CALIBRATION_ERROR_DESCRIPTION = "Calibration coefficients for the channels listed below do not match those in Salesforce or the JSON configuration.";
  private static final String DATE_ERROR_DESCRIPTION = "The calibration date in the instrument for the channels listed below does not match the Salesforce calibration date.";
  private static final String DATE_MISSING_ERROR_DESCRIPTION = "The channels listed below need a real calibration date, but the instrument or Salesforce holds a default date.";
  private static final String APPROVAL_ERROR_DESCRIPTION = "The Salesforce calibration for the channels listed below has not been approved.";
  private static final String DEPENDENCY_ERROR_DESCRIPTION = "A dependency coefficient (n) on the channels listed below points to a missing channel or a channel of the wrong type.";

  private static final String DATE_ROW_TITLE = "Calibration date";

  private static final String CHANNEL_COMBO_TITLE = "Channels";
  private static final String SF_CALIBRATION_TITLE = "Salesforce calibration Id";
  private static final String SF_CALIBRATION_STAGE_TITLE = "Salesforce calibration stage";

  private static final String CONTINUE_LABEL = "Configure for shipment anyway";
  private static final String SHIPMENT_WARNING = "Continuing will configure the instrument for shipment with the coefficients currently in the instrument.";

  private static final String PROBLEMS_TITLE = "Problems";
  private static final String PROBLEM_CHANNEL_COLUMN = "Channel";
  private static final String PROBLEM_COLUMN = "Problem";

  private static final String COEFFICIENT_PROBLEM = "Coefficients differ";
  private static final String DATE_PROBLEM = "Calibration date differs";
  private static final String INSTRUMENT_DATE_MISSING_PROBLEM = "Instrument calibration date not set";
  private static final String SALESFORCE_DATE_MISSING_PROBLEM = "Salesforce calibration date not set";
  private static final String NO_ACTIVE_CALIBRATION_PROBLEM = "No active calibration";
  private static final String UNAPPROVED_PROBLEM = "Not approved";
  private static final String DEPENDENCY_PROBLEM = "Invalid dependency channel";

  /**
   * Caps the problem table's height hint: with more than eight problem channels the table shows
   * eight rows and scrolls through the rest.
   */
  private static final int MAX_VISIBLE_PROBLEMS = 8;

  /**
   * Pixel width of each coefficient table column; it also drives the initial dialog width and the
   * wrap width of the shipment warning.
   */
  private static final int COLUMN_WIDTH = 150;

  /**
   * Column titles for the coefficient table, three without a JSON configuration and four with one;
   * the cell text and red highlights look up column positions by title in this array.
   */
  private final String[] tableColumns;
  /**
   * Combo entries in ascending channel ID order; an empty array means no channel failed, and the
   * dialog area is then left empty.
   */
  private final String[] channelNames;
  private final Map<Integer, String> channelLabels = new HashMap<>();
  /**
   * Channels with a non-empty problem summary, in ascending ID order; a problem table row index is
   * a position in this list.
   */
  private final List<Integer> problemChannelIds = new ArrayList<>();
  private final Map<Integer, String> problemDescriptions = new HashMap<>();
  private final boolean confirmationRequired;
  private final String errorDescription;

  /**
   * Maps a combo position to its 0-based channel ID; the combo and the problem table both resolve
   * their selection through it.
   */
  private final Map<Integer, Integer> uiIndexToChannelId = new HashMap<>();

  private Set<Integer> channelIdWithNoActiveCal, channelIdWithUnapprovedCal, channelIdWithInvalidDependency;
  private Map<Integer, List<CalibrationValidationItem>> coreCoefficientsDiff, correctionCoefficientsDiff, correctionChannelDiff;
  private Map<Integer, CalibrationDateComparison> calibrationDates;
  private Map<Integer, String> activeSFCalibrationNames;
  private Map<Integer, String> activeSFCalibrationStages;
  private Composite selectionRow;
  private Table problemTable;
  private Combo channelCombo;
  private Text sfCalibrationID;
  private Text sfCalibrationStage;
  private Label errorLabel;
  private Label approvalErrorLabel;
  private Label dependencyErrorLabel;
  private RBRTableViewer viewer;

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // In confirmation mode OK carries the "configure anyway" label and Cancel is the default
    // button, so pressing Enter cancels instead of shipping; otherwise a single Close button is
    // mapped to CANCEL_ID.
    if (confirmationRequired) {
      createButton(parent, IDialogConstants.OK_ID, CONTINUE_LABEL, false);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    } else {
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }
  }

  @Override
  protected Control createContents(Composite parent) {
    // The title area controls exist only after super.createContents, so the title and error
    // message can only be set after this call.
    Control contents = super.createContents(parent);

    getShell().setText(VALIDATE_CALIBRATION);
    setTitle(VALIDATE_CALIBRATION);
    // Shows the combined failure text built by describeFailures in the title area banner.
    setErrorMessage(errorDescription);

    return contents;
  }

  @Override
  protected void initializeBounds() {
    // After the default bounds are set, the size is replaced with getInitialSize and the dialog is
    // recentred for that size.
    super.initializeBounds();

    Point size = getInitialSize();
    getShell().setSize(size);
    getShell().setLocation(getInitialLocation(size));
  }

  protected Point getInitialSize() {
    // Starts from the column widths plus a margin, for example 4 × 150 + 80 = 680 pixels with a
    // JSON configuration or 530 without, then widens to fit the selection row plus 40 when that
    // row exists. The height is whatever the shell needs at that width.
    int width = tableColumns.length * COLUMN_WIDTH + 80;
    if (selectionRow != null) {
      width = Math.max(width, selectionRow.computeSize(-1, -1).x + 40);
    }
    int height = getShell().computeSize(width, -1, true).y;
    return new Point(width, height);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(new GridLayout(1, true));

    // With no failing channels the area stays empty, so none of the widgets below are created and
    // the refresh methods are never reached.
    if (channelNames.length > 0) {
      if (confirmationRequired) {
        Label shipmentWarning = new Label(area, SWT.WRAP);
        shipmentWarning.setText(SHIPMENT_WARNING);
        GridData shipmentWarningLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
        shipmentWarningLayout.widthHint = tableColumns.length * COLUMN_WIDTH;
        shipmentWarning.setLayoutData(shipmentWarningLayout);
      }

      // Two-column row: channel details on the left and, when there are problem channels, the
      // problem table on the right.
      selectionRow = new Composite(area, SWT.NONE);
      selectionRow.setLayout(new GridLayout(2, false));
      selectionRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
      Composite details = new Composite(selectionRow, SWT.NONE);
      details.setLayout(new GridLayout(1, false));
      details.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

      channelCombo = RBRCombo.get(details, CHANNEL_COMBO_TITLE, channelNames, new ChannelListener());
      sfCalibrationID = RBRText.get(details, SF_CALIBRATION_TITLE, "");
      sfCalibrationID.setEditable(false);
      sfCalibrationStage = RBRText.get(details, SF_CALIBRATION_STAGE_TITLE, "");
      sfCalibrationStage.setEditable(false);

      // The combo must exist before the problem section, because the table's selection listener
      // drives it. The first problem channel is preselected in both the combo and the table, so
      // the rows and fields built below belong to it.
      if (!problemChannelIds.isEmpty()) {
        createProblemSection(selectionRow);
        channelCombo.select(comboIndexOf(problemChannelIds.get(0)));
        problemTable.setSelection(0);
      }

      // The error labels are created before createTableSection because that method calls
      // refreshError, which toggles their visibility.
      errorLabel = RBRLabel.getError(area, "No active calibration found on the selected channel");
      approvalErrorLabel = RBRLabel.getError(area, "The active calibration on the selected channel has not been approved");
      dependencyErrorLabel = RBRLabel.getError(area, "A dependency coefficient (n) on the selected channel points to a missing channel or a channel of the wrong type");
      createTableSection(area);
      // Runs last, once the combo has its selection, so the Salesforce fields match the channel
      // shown in the table.
      refreshSFActiveCalibrationID();
    }
    return area;
  }

  public CalibrationComparisonDialog(Shell parentShell, L2Description description, CoefficientComparisonResult result, boolean hasTemplate) {
    this(parentShell, description, result, hasTemplate, false);
  }

  public CalibrationComparisonDialog(Shell parentShell, L2Description description, CoefficientComparisonResult result, boolean hasTemplate, boolean confirmationRequired) {
    super(parentShell);
    this.confirmationRequired = confirmationRequired;
    // The JSON configuration column is added only when a template is present.
    tableColumns = hasTemplate ? new String[]{COEFFICIENT_TITLE, SALESFORCE_TITLE, INSTRUMENT_TITLE, TEMPLATE_TITLE}
                               : new String[]{COEFFICIENT_TITLE, SALESFORCE_TITLE, INSTRUMENT_TITLE};

    channelIdWithNoActiveCal = result.getChannelIdWithNoActiveCal();
    channelIdWithUnapprovedCal = result.getChannelIdWithUnapprovedCal();
    channelIdWithInvalidDependency = result.getChannelIdWithInvalidDependency();
    coreCoefficientsDiff = result.getCoreCoefficientsDiff();
    correctionCoefficientsDiff = result.getCorrectionCoefficientsDiff();
    correctionChannelDiff = result.getCorrectionChannelDiff();
    calibrationDates = result.getCalibrationDates();
    activeSFCalibrationNames = result.getActiveSFCalibrationName();
    activeSFCalibrationStages = result.getActiveSFCalibrationStage();

    // Called after the result's sets and maps are known; it reads from the result directly, since
    // it is static.
    errorDescription = describeFailures(result);

    // A TreeSet removes duplicates and sorts the IDs, so a channel flagged for several reasons
    // appears once and the combo lists channels in ascending order. Date comparisons count only
    // when invalid, while every key of the three diff maps is included.
    Set<Integer> channelIndices = new TreeSet<>();
    channelIndices.addAll(coreCoefficientsDiff.keySet());
    channelIndices.addAll(correctionCoefficientsDiff.keySet());
    channelIndices.addAll(correctionChannelDiff.keySet());
    for (Entry<Integer, CalibrationDateComparison> entry : calibrationDates.entrySet()) {
      if (!entry.getValue().isValid()) {
        channelIndices.add(entry.getKey());
      }
    }
    channelIndices.addAll(channelIdWithNoActiveCal);
    channelIndices.addAll(channelIdWithUnapprovedCal);
    channelIndices.addAll(channelIdWithInvalidDependency);

    channelNames = new String[channelIndices.size()];
    int index = 0;
    for (int channelID : channelIndices) {
      // Channel IDs are 0-based here, while the description is looked up and the label is numbered
      // from 1: channel ID 0 becomes "1. " followed by the name of description channel 1.
      String channelLabel = String.format("%d. %s", channelID + 1, description.getChannel(channelID + 1).getName());
      channelLabels.put(channelID, channelLabel);
      channelNames[index] = channelLabel;
      uiIndexToChannelId.put(index++, channelID);

      // describeProblems reads the fields assigned above, so these assignments must come before
      // this loop. Channels with an empty summary stay in the combo but get no problem table row.
      String problems = describeProblems(channelID);
      if (!problems.isEmpty()) {
        problemChannelIds.add(channelID);
        problemDescriptions.put(channelID, problems);
      }
    }
  }

  /**
   * Without an active calibration both fields are cleared; otherwise the ID comes from the active
   * calibration name map, and a missing stage shows as blank.
   */
  public void refreshSFActiveCalibrationID() {
    int channelId = uiIndexToChannelId.get(channelCombo.getSelectionIndex());
    boolean hasActiveCalibration = !channelIdWithNoActiveCal.contains(channelId);

    sfCalibrationID.setText(hasActiveCalibration ? activeSFCalibrationNames.get(channelId) : "");
    String stage = activeSFCalibrationStages.get(channelId);
    sfCalibrationStage.setText((hasActiveCalibration && stage != null) ? stage : "");
  }

  /**
   * Each label is shown only while the selected channel is in the matching set, so several can be
   * visible at once.
   */
  public void refreshError() {
    int channelId = uiIndexToChannelId.get(channelCombo.getSelectionIndex());
    errorLabel.setVisible(channelIdWithNoActiveCal.contains(channelId));
    approvalErrorLabel.setVisible(channelIdWithUnapprovedCal.contains(channelId));
    dependencyErrorLabel.setVisible(channelIdWithInvalidDependency.contains(channelId));
  }

  /**
   * Reverse lookup by linear scan of the combo map. Channel IDs are unique values there, so at
   * most one entry matches; an unknown ID falls back to position 0.
   */
  private int comboIndexOf(int channelId) {
    for (Entry<Integer, Integer> entry : uiIndexToChannelId.entrySet()) {
      if (entry.getValue() == channelId) {
        return entry.getKey();
      }
    }
    return 0;
  }

  /**
   * Builds a two-column table with one row per problem channel, in problemChannelIds order, with
   * the problem text in red.
   */
  private void createProblemSection(Composite parent) {
    Composite problems = new Composite(parent, SWT.NONE);
    problems.setLayout(new GridLayout(1, false));
    GridData problemsLayout = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
    problemsLayout.horizontalIndent = 24;
    problems.setLayoutData(problemsLayout);

    new Label(problems, SWT.NONE).setText(PROBLEMS_TITLE);
    problemTable = new Table(problems, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
    problemTable.setHeaderVisible(true);
    problemTable.setLinesVisible(true);
    for (String column : new String[]{PROBLEM_CHANNEL_COLUMN, PROBLEM_COLUMN}) {
      new TableColumn(problemTable, SWT.NONE).setText(column);
    }

    for (int channelId : problemChannelIds) {
      TableItem item = new TableItem(problemTable, SWT.NONE);
      item.setText(new String[]{channelLabels.get(channelId), problemDescriptions.get(channelId)});
      item.setForeground(1, Colours.RED);
    }

    // Packing after the rows are added sizes each column to its longest entry.
    for (TableColumn column : problemTable.getColumns()) {
      column.pack();
    }

    GridData problemTableLayout = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
    // Header plus one item height per row, capped at MAX_VISIBLE_PROBLEMS: three problem channels
    // give header + 3 rows, twelve give header + 8 rows with a scroll bar.
    problemTableLayout.heightHint = problemTable.getHeaderHeight() + problemTable.getItemHeight() * Math.min(problemChannelIds.size(), MAX_VISIBLE_PROBLEMS);
    problemTable.setLayoutData(problemTableLayout);

    problemTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
      // The row index is a position in problemChannelIds because the rows were added in that
      // order; a negative index means nothing is selected and is ignored.
      int row = problemTable.getSelectionIndex();
      if (row >= 0) {
        channelCombo.select(comboIndexOf(problemChannelIds.get(row)));
        showSelectedChannel();
      }
    });
  }

  /**
   * The table is fixed at a 400-pixel height hint and grows horizontally, with one COLUMN_WIDTH
   * column per title in tableColumns.
   */
  private void createTableSection(Composite parent) {
    RBRTable table = RBRTableBuilder.getBuilder(parent)
                                    .withStyle(SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL)
                                    .withGrabExcessHorizontalSpace(true)
                                    .withHeightHint(400)
                                    .withColumns(tableColumns, COLUMN_WIDTH)
                                    .build();

    viewer = new TableViewerBuilder() {
      @Override
      protected String getColumnText(Object element, int columnIndex) {
        // Cell text is chosen by column title instead of raw index, so the layout with and without
        // the JSON column shares one switch.
        if (element instanceof CalibrationDateComparison dates) {
          // Calibration date row: shows the instrument and Salesforce dates
          return switch (tableColumns[columnIndex]) {
            case COEFFICIENT_TITLE -> DATE_ROW_TITLE;
            case INSTRUMENT_TITLE -> TimeUtils.formatInstantForCalibrationCoefficientsUI(dates.getInstrumentTime());
            case SALESFORCE_TITLE -> TimeUtils.formatInstantForCalibrationCoefficientsUI(dates.getSalesforceTime());
            // The date row has no JSON configuration value, so that column is blank.
            default -> "";
          };
        } else if (element != null) {
          CalibrationValidationItem object = (CalibrationValidationItem) element;
          return switch (tableColumns[columnIndex]) {
            case COEFFICIENT_TITLE -> object.getCoefficient();
            case SALESFORCE_TITLE -> {
              OptionalDouble sfCoefficient = object.getSfCoefficient();
              // An empty OptionalDouble shows as a blank cell, for example when Salesforce holds
              // no value for this coefficient.
              yield sfCoefficient.isEmpty() ? "" : String.valueOf(sfCoefficient.getAsDouble());
            }
            case INSTRUMENT_TITLE -> {
              OptionalDouble instrumentCoefficient = object.getInstrumentCoefficient();
              yield instrumentCoefficient.isEmpty() ? "" : String.valueOf(instrumentCoefficient.getAsDouble());
            }
            case TEMPLATE_TITLE -> {
              OptionalDouble templateCoefficient = object.getTemplateCoefficient();
              yield templateCoefficient.isEmpty() ? "" : String.valueOf(templateCoefficient.getAsDouble());
            }
            default -> "";
          };
        } else {
          return "INVALID";
        }
      }
    }.build(table);

    // Fills the rows for the preselected channel and sets the error labels' initial visibility.
    populateTableItems();
    refreshError();
  }

  /**
   * Joins one sentence per kind of failure found across all channels, separated by single spaces,
   * in the order coefficients, date mismatch, missing date, approval, dependency. If none apply,
   * the coefficient sentence is still returned, so the banner is never empty.
   */
  private static String describeFailures(CoefficientComparisonResult result) {
    StringBuilder description = new StringBuilder();

    if (hasCoefficientMismatch(result)) {
      description.append(CALIBRATION_ERROR_DESCRIPTION);
    }

    if (hasCalibrationDateMismatch(result)) {
      if (description.length() > 0) {
        description.append(" ");
      }
      description.append(DATE_ERROR_DESCRIPTION);
    }

    if (hasMissingCalibrationDate(result)) {
      if (description.length() > 0) {
        description.append(" ");
      }
      description.append(DATE_MISSING_ERROR_DESCRIPTION);
    }

    if (!result.getChannelIdWithUnapprovedCal().isEmpty()) {
      if (description.length() > 0) {
        description.append(" ");
      }
      description.append(APPROVAL_ERROR_DESCRIPTION);
    }

    if (!result.getChannelIdWithInvalidDependency().isEmpty()) {
      if (description.length() > 0) {
        description.append(" ");
      }
      description.append(DEPENDENCY_ERROR_DESCRIPTION);
    }

    return description.length() == 0 ? CALIBRATION_ERROR_DESCRIPTION : description.toString();
  }

  private String describeProblems(int channelId) {
    List<String> problems = new ArrayList<>();
    // No active calibration takes the place of a coefficient mismatch, so such a channel never
    // also reports "Coefficients differ". Date, approval and dependency problems are appended
    // after it, for example "No active calibration, Instrument calibration date not set".
    if (channelIdWithNoActiveCal.contains(channelId)) {
      problems.add(NO_ACTIVE_CALIBRATION_PROBLEM);
    } else if (hasCoefficientMismatch(channelId)) {
      problems.add(COEFFICIENT_PROBLEM);
    }

    CalibrationDateComparison dates = calibrationDates.get(channelId);
    if (dates != null && dates.isInstrumentDateMissing()) {
      problems.add(INSTRUMENT_DATE_MISSING_PROBLEM);
    }
    if (dates != null && dates.isSalesforceDateMissing()) {
      problems.add(SALESFORCE_DATE_MISSING_PROBLEM);
    }
    if (hasCalibrationDateMismatch(channelId)) {
      problems.add(DATE_PROBLEM);
    }
    if (channelIdWithUnapprovedCal.contains(channelId)) {
      problems.add(UNAPPROVED_PROBLEM);
    }
    if (channelIdWithInvalidDependency.contains(channelId)) {
      problems.add(DEPENDENCY_PROBLEM);
    }

    return String.join(", ", problems);
  }

  /**
   * Instance form for one channel: a channel with no date comparison never reports a mismatch.
   */
  private boolean hasCalibrationDateMismatch(int channelId) {
    CalibrationDateComparison dates = calibrationDates.get(channelId);
    return dates != null && isDateMismatch(dates);
  }

  /**
   * Static form over all channels, used for the banner text.
   */
  private static boolean hasCalibrationDateMismatch(CoefficientComparisonResult result) {
    return result.getCalibrationDates().values().stream()
                 .anyMatch(CalibrationComparisonDialog::isDateMismatch);
  }

  /**
   * Checks this channel's entries in the core, correction coefficient and correction channel diff
   * maps, skipping maps that have no entry for it.
   */
  private boolean hasCoefficientMismatch(int channelId) {
    return Stream.of(coreCoefficientsDiff, correctionCoefficientsDiff, correctionChannelDiff)
                 .map(coefficientsDiff -> coefficientsDiff.get(channelId))
                 .filter(Objects::nonNull)
                 .flatMap(List::stream)
                 .anyMatch(CalibrationComparisonDialog::isMismatched);
  }

  private static boolean hasCoefficientMismatch(CoefficientComparisonResult result) {
    // A channel with no active calibration counts as a coefficient failure for the banner, so the
    // coefficient sentence also covers that case.
    if (!result.getChannelIdWithNoActiveCal().isEmpty()) {
      return true;
    }
    return Stream.of(result.getCoreCoefficientsDiff(), result.getCorrectionCoefficientsDiff(), result.getCorrectionChannelDiff())
                 .flatMap(coefficientsDiff -> coefficientsDiff.values().stream())
                 .flatMap(List::stream)
                 .anyMatch(CalibrationComparisonDialog::isMismatched);
  }

  private static boolean hasMissingCalibrationDate(CoefficientComparisonResult result) {
    return result.getCalibrationDates().values().stream()
                 .anyMatch(CalibrationDateComparison::isDateMissing);
  }

  /**
   * A missing date is reported as missing, not as a mismatch, so the two never apply to the same
   * comparison.
   */
  private static boolean isDateMismatch(CalibrationDateComparison dates) {
    return !dates.isDateMissing() && !dates.isMatching();
  }

  /**
   * The JSON configuration value counts only when present, so without a template only the
   * Salesforce and instrument values decide.
   */
  private static boolean isMismatched(CalibrationValidationItem item) {
    return !item.hasMatchingCoefficents() || (item.getTemplateCoefficient().isPresent() && !item.hasMatchingTemplateCoefficient());
  }

  /**
   * The date row always goes first in the table. The instrument cell turns red on a date mismatch
   * or a missing instrument date, and the Salesforce cell on a missing Salesforce date; both
   * columns exist in every layout of tableColumns.
   */
  private void populateDateRow() {
    CalibrationDateComparison dates = calibrationDates.get(uiIndexToChannelId.get(channelCombo.getSelectionIndex()));
    if (dates == null) {
      return;
    }
    viewer.add(dates);

    // The item just added is taken as the last table row, and its colours are set right after the
    // add.
    int lastIndex = viewer.getTable().getItems().length - 1;
    if (isDateMismatch(dates) || dates.isInstrumentDateMissing()) {
      viewer.getTable().getItem(lastIndex).setForeground(Arrays.asList(tableColumns).indexOf(INSTRUMENT_TITLE), Colours.RED);
    }
    if (dates.isSalesforceDateMissing()) {
      viewer.getTable().getItem(lastIndex).setForeground(Arrays.asList(tableColumns).indexOf(SALESFORCE_TITLE), Colours.RED);
    }
  }

  private void populateTableItems() {
    // The order here fixes the row order: date row, then core, correction coefficient and
    // correction channel rows.
    populateDateRow();
    populateTableItems(coreCoefficientsDiff);
    populateTableItems(correctionCoefficientsDiff);
    populateTableItems(correctionChannelDiff);
  }

  private void populateTableItems(Map<Integer, List<CalibrationValidationItem>> coefficientsDiff) {
    int channel = uiIndexToChannelId.get(channelCombo.getSelectionIndex());
    if (coefficientsDiff.containsKey(channel)) {
      List<CalibrationValidationItem> coefficientList = coefficientsDiff.get(channel);
      for (CalibrationValidationItem c : coefficientList) {
        viewer.add(c);
        int lastIndex = viewer.getTable().getItems().length - 1;
        // A missing instrument value gets a red cell background, and a differing one gets red
        // text; the first check wins, so a missing value is never also coloured as a mismatch.
        if (c.getInstrumentCoefficient().isEmpty()) {
          viewer.getTable().getItem(lastIndex).setBackground(Arrays.asList(tableColumns).indexOf(INSTRUMENT_TITLE), Colours.RED);
        } else if (!c.hasMatchingCoefficents()) {
          viewer.getTable().getItem(lastIndex).setForeground(Arrays.asList(tableColumns).indexOf(INSTRUMENT_TITLE), Colours.RED);
        }

        // A JSON configuration value is marked red only when present and different from the
        // instrument value.
        if (c.getTemplateCoefficient().isPresent() && !c.hasMatchingTemplateCoefficient()) {
          viewer.getTable().getItem(lastIndex).setForeground(Arrays.asList(tableColumns).indexOf(TEMPLATE_TITLE), Colours.RED);
        }
      }
    }
  }

  /**
   * Shared by both selection paths: refreshes the viewer, then rebuilds the rows, the Salesforce
   * fields and the error labels for the channel now selected in the combo.
   */
  private void showSelectedChannel() {
    viewer.refresh();
    populateTableItems();
    refreshSFActiveCalibrationID();
    refreshError();
  }

  /**
   * Handles a change of combo selection and keeps the problem table in step with it.
   */
  private class ChannelListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
      showSelectedChannel();
      // The problem table exists only when some channel had problems. A channel not in
      // problemChannelIds gives -1, so the table is deselected instead of showing a stale row.
      if (problemTable != null) {
        int row = problemChannelIds.indexOf(uiIndexToChannelId.get(channelCombo.getSelectionIndex()));
        if (row >= 0) {
          problemTable.setSelection(row);
        } else {
          problemTable.deselectAll();
        }
      }
    }
  }
}
