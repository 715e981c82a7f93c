package com.jalrivio.ruskin.ui.gen4.oph;

import com.jalrivio.calibration.pyroscience.Foil;
import com.jalrivio.ruskin.calibration.oph.CustomerFoilInput;
import com.jalrivio.ruskin.calibration.oph.FoilConfigurationController;
import com.jalrivio.ruskin.calibration.oph.FoilConfigurationListener;
import com.jalrivio.ruskin.calibration.oph.FoilWriteFailureReason;
import com.jalrivio.ruskin.calibration.oph.OpHOperationStatus;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.model.gen4.oph.OpHClientModel;
import com.jalrivio.ruskin.ui.swt.widgets.Text;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRTableViewer;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.RBRTitleAreaDialog;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Dialog used to apply pyroscience foil configuration to one or more instruments.
 * <p>
 *   The dialog gathers input from the user, hands off to {@link FoilConfigurationController}, and
 *   reflects per-instrument progress / status messages as they arrive.
 * </p>
 */
public class FoilConfigurationDialog extends RBRTitleAreaDialog implements FoilConfigurationListener {

  private static final Logger LOG = Logger.getLogger(FoilConfigurationDialog.class);

  private static final int DEFAULT_FOIL_TEMPERATURE_MILLI_C = 5000;

  private static final int DEFAULT_FOIL_PRESSURE_MICROBAR = 1013250;

  private static final int DEFAULT_FOIL_SALINITY_MILLIGRAMS_PER_LITRE = 35000;

  private final List<OpHClientModel> instruments;
  private final FoilConfigurationController controller;
  private final ExecutorService executor;
  private final List<FoilRow> rows;
  private Text qrCodeText;
  private Text sensorCodeText;
  private Text pKaText;
  private Text foilTemperatureText;
  private Text foilPressureText;
  private Text foilSalinityText;
  private TableViewer targetViewer;
  private ProgressBar progressBar;
  private Button applyButton;
  // True while the QR field holds text that failed to parse. Cleared when the field
  // is emptied or a valid QR is entered. While set, Apply stays disabled.
  private boolean qrInvalid;
  // True from Apply until the controller reports the batch complete. While set, Apply stays disabled.
  private boolean applying;

  /**
   * Convenience constructor for an apply targeting a single instrument; delegates to the
   * multi-instrument form with a one-element list.
   *
   * @param parentShell The parent shell of the dialog.
   * @param instrument The single instrument whose foil type will be configured.
   */
  public FoilConfigurationDialog(Shell parentShell, OpHClientModel instrument) {
    this(parentShell, List.of(instrument));
  }

  /**
   * Creates the dialog for one or more instruments. A target list is shown only when a batch is being edited.
   *
   * @param parentShell The parent shell of the dialog.
   * @param instruments The instruments whose foil type should be configured.
   */
  public FoilConfigurationDialog(Shell parentShell, List<OpHClientModel> instruments) {
    super(parentShell, Messages.FoilConfigurationDialog_TITLE, Messages.FoilConfigurationDialog_DESCRIPTION);
    setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX);
    // The list is copied so later changes by the caller cannot alter the targets; size here
    // decides single versus batch layout for the dialog's whole life.
    this.instruments = List.copyOf(instruments);
    // One row per instrument, in the same order; rows are matched later by identity, so the same
    // model listed twice only ever updates its first row.
    this.rows = this.instruments.stream().map(FoilRow::new).toList();
    // Each apply task gets its own virtual thread; close() shuts this executor down, so the dialog
    // cannot be reopened to run another apply.
    this.executor = Executors.newVirtualThreadPerTaskExecutor();
    this.controller = new FoilConfigurationController(this, executor);
  }

  /**
   * Closes the dialog and cancels any apply work that is still running.
   *
   * @return {@code true} when the SWT dialog closed.
   */
  @Override
  public boolean close() {
    // Cancel any apply work still running on the executor.
    executor.shutdownNow();
    return super.close();
  }

  /**
   * Revalidates the Apply button once the controller has finished writing every target.
   */
  @Override
  public void complete() {
    // Controller callbacks arrive on worker threads, so all widget work is posted to the UI
    // thread; a disposed display means the UI is gone and the event is dropped.
    Display display = Display.getDefault();
    if (display.isDisposed()) {
      return;
    }
    // asyncExec rather than syncExec keeps the worker from blocking on the UI thread, including
    // while close() is shutting the executor down.
    display.asyncExec(this::onBatchComplete);
  }

  /**
   * Updates the target-instrument table row and, for the single-target dialog, the top status message.
   *
   * @param instrument The instrument whose status changed.
   * @param status The current operation status for {@code instrument}.
   * @param detail The status detail, such as the current calibration step.
   * @param reason Structured failure reason for {@code ERROR} statuses, otherwise {@code null}.
   */
  @Override
  public void updateStatus(OpHClientModel instrument, OpHOperationStatus status, String detail,
      FoilWriteFailureReason reason) {
    Display display = Display.getDefault();
    if (display.isDisposed()) {
      return;
    }
    display.asyncExec(() -> updateRow(instrument, status, detail, reason));
  }

  /**
   * Updates the combined per-target step progress.
   *
   * @param worked The combined number of completed per-target steps.
   * @param total The total number of per-target steps for the batch.
   */
  @Override
  public void updateProgress(int worked, int total) {
    Display display = Display.getDefault();
    if (display.isDisposed()) {
      return;
    }
    // Only worked is passed on; the bar's maximum was fixed when it was built, so total is not
    // used here.
    display.asyncExec(() -> setProgress(worked));
  }

  @Override
  protected void buttonPressed(int buttonId) {
    switch (buttonId) {
      case IDialogConstants.OK_ID -> applyPressed();
      case IDialogConstants.CLOSE_ID -> close();
      default -> super.buttonPressed(buttonId);
    }
  }

  @Override
  protected Control createButtonBar(Composite parent) {
    // Batch dialogs keep the standard right-aligned Apply/Close row. Single-target dialogs add
    // a full-width progress bar above that row.
    if (instruments.size() > 1) {
      // Batch dialogs create no progress bar, so progressBar stays null and every progress method
      // returns early for them.
      return super.createButtonBar(parent);
    }

    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
    layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
    layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
    composite.setLayout(layout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    composite.setFont(parent.getFont());

    progressBar = new ProgressBar(composite, SWT.SMOOTH);
    // Four progress steps per target instrument.
    progressBar.setMaximum(Math.max(1, instruments.size() * 4));
    progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Hidden until Apply is pressed; revealProgressBar resets and shows it.
    progressBar.setVisible(false);
    Control buttonSection = super.createButtonBar(composite);
    buttonSection.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
    return composite;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    applyButton = createButton(parent, IDialogConstants.OK_ID, Messages.FoilConfigurationDialog_APPLY_BUTTON, true);
    createButton(parent, IDialogConstants.CLOSE_ID, Messages.FoilConfigurationDialog_CLOSE_BUTTON, false);
    // Apply starts disabled because the sensor code and pKa fields start empty; revalidate enables
    // it once they parse.
    applyButton.setEnabled(false);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);

    Composite container = RBRComposite.get(area);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // The foil group is identical for single and batch applies; for a batch the same single set of
    // values is applied to every selected target.
    createFoilGroup(container);
    createStatusGroup(container);

    return area;
  }

  @Override
  protected void initializeBounds() {
    super.initializeBounds();

    // progressBar is only created for one instrument, so it doubles as the single-target test
    // here.
    if (progressBar == null) { // Only for the single-target case.
      return;
    }

    // A batch dialog contains the target table and needs to remain wide enough to read its
    // status/detail columns. A single-target apply only needs Apply/Close plus progress, so cap
    // the width to roughly sixty characters while leaving the height untouched.
    Shell shell = getShell();
    Point size = shell.getSize();
    // Only ever shrinks: if the natural width is already under sixty characters it is kept.
    int width = Math.min(size.x, convertWidthInCharsToPixels(60));
    shell.setSize(width, size.y);
    // The minimum width is pinned to the capped width so the shell cannot be dragged narrower than
    // its buttons.
    shell.setMinimumSize(width, shell.getMinimumSize().y);
  }

  /**
   * Translates a structured {@link FoilWriteFailureReason} into a friendly localised message suitable for
   * the per-target status column and the dialog's top-level error line.
   *
   * @param reason The structured failure reason, or {@code null} for an unclassified error.
   * @return A localised, user-facing message describing the failure.
   */
  static String friendlyMessage(FoilWriteFailureReason reason) {
    if (reason == null) {
      return Messages.FoilConfigurationDialog_ERROR_UNKNOWN;
    }
    return switch (reason) {
      case INSTRUMENT_BUSY -> Messages.FoilConfigurationDialog_ERROR_INSTRUMENT_BUSY;
      case INVALID_FOIL -> Messages.FoilConfigurationDialog_ERROR_INVALID_FOIL;
      case CONNECTION_LOST -> Messages.FoilConfigurationDialog_ERROR_CONNECTION_LOST;
      case UNKNOWN -> Messages.FoilConfigurationDialog_ERROR_UNKNOWN;
    };
  }

  private void applyPressed() {
    // Guards against a press arriving while the fields do not parse, even though revalidate
    // normally keeps Apply disabled then.
    Foil foil = parseFoilOrNull();
    if (foil == null) {
      return;
    }

    // Outside factory builds, the user must confirm that a calibration will be required after the apply.
    if (!RuntimeOptions.isFactory() &&
        !MessageDialog.openConfirm(
            getShell(),
            Messages.FoilConfigurationDialog_CAL_REQUIRED_TITLE,
            Messages.FoilConfigurationDialog_CAL_REQUIRED_MESSAGE)) {
      return;
    }
    // Disable the Apply button to prevent duplicate submissions while a batch is in flight.
    // Revalidated in onBatchComplete once the controller has finished.
    applying = true;
    applyButton.setEnabled(false);
    setErrorMessage(null);

    // The three measurement-context values default to reference values; when the fields are available,
    // an empty or unparsable field resolves to the default.
    int temperatureMilliC = DEFAULT_FOIL_TEMPERATURE_MILLI_C;
    int pressureMicrobar = DEFAULT_FOIL_PRESSURE_MICROBAR;
    int salinityMilligramsPerLitre = DEFAULT_FOIL_SALINITY_MILLIGRAMS_PER_LITRE;
    // The fields are never created in this dialog, so the check fails and the defaults are always
    // sent.
    if (WidgetUtilities.isAccessible(foilTemperatureText, foilPressureText, foilSalinityText)) {
      temperatureMilliC = StringUtilities.parseOrDefault(foilTemperatureText.getText(), DEFAULT_FOIL_TEMPERATURE_MILLI_C);
      pressureMicrobar = StringUtilities.parseOrDefault(foilPressureText.getText(), DEFAULT_FOIL_PRESSURE_MICROBAR);
      salinityMilligramsPerLitre = StringUtilities.parseOrDefault(foilSalinityText.getText(), DEFAULT_FOIL_SALINITY_MILLIGRAMS_PER_LITRE);
    }

    // Make the progress bar visible now so the user sees activity even before the first
    // target-step tick arrives.
    revealProgressBar();

    controller.apply(instruments, foil, temperatureMilliC, pressureMicrobar, salinityMilligramsPerLitre);
  }

  private void revealProgressBar() {
    if (progressBar == null || progressBar.isDisposed()) {
      return;
    }
    progressBar.setSelection(0);
    progressBar.setState(SWT.NORMAL);
    progressBar.setVisible(true);
  }

  private void createFoilGroup(Composite parent) {
    Group group = RBRGroup.getFillingHorizontal(parent, Messages.FoilConfigurationDialog_FOIL_GROUP_LABEL);
    createFoilFields(group);
  }

  private void createFoilFields(Composite group) {
    FoilFieldChangeListener listener = new FoilFieldChangeListener(this::revalidate);
    if (RuntimeOptions.isFactory()) {
      // The QR field exists only in factory builds; elsewhere qrCodeText stays null and qrInvalid
      // is never set.
      qrCodeText = RBRText.getFilling(group, true, Messages.FoilConfigurationDialog_QR_CODE_LABEL, "", (ModifyListener) e -> onQrCodeChanged());
    }
    sensorCodeText = RBRText.getFilling(group, true, Messages.FoilConfigurationDialog_SENSOR_CODE_2_LABEL, "", listener);
    pKaText = RBRText.getFilling(group, true, Messages.FoilConfigurationDialog_PKA_LABEL, "", listener);

    // Tab walks from the sensor code field to the pKa field.
    sensorCodeText.getParent().setTabList(new Control[] { sensorCodeText, pKaText });

    // First focused field: the QR code field in factory builds, otherwise the sensor code field.
    Text firstField = RuntimeOptions.isFactory() ? qrCodeText : sensorCodeText;

    // Defer focus until after the shell has been laid out, and skip it if the control has been
    // disposed in the meantime.
    group.getDisplay().asyncExec(() -> {
      // The control may be disposed if the dialog closes before the posted runnable runs.
      if (!firstField.isDisposed()) {
        firstField.setFocus();
      }
    });
  }
  private void onQrCodeChanged() {
    // Surrounding whitespace is trimmed, so a field holding only spaces counts as empty and clears
    // any QR error.
    String qrText = qrCodeText.getText().trim();
    if (qrText.isEmpty()) {
      qrInvalid = false;
      setErrorMessage(null);
      revalidate();
      return;
    }
    try {
      // A malformed code throws IllegalArgumentException; any other exception type is not caught
      // here.
      Foil foil = Foil.fromQrCode(qrText);
      // Mirror the parsed values into the sensor code and pKa fields so the user can see what will
      // be applied and override before clicking Apply.
      sensorCodeText.setText(Objects.toString(foil.sensorCode(), ""));
      pKaText.setText(String.valueOf(foil.pKa()));
      qrInvalid = false;
      setErrorMessage(null);
    } catch (IllegalArgumentException e) {
      LOG.warn("Invalid QR code: " + e.getMessage());
      setErrorMessage(String.format(Messages.FoilConfigurationDialog_INVALID_QR_MESSAGE, e.getMessage()));
      // The sensor code and pKa fields keep their previous values on failure; only this flag
      // blocks Apply.
      qrInvalid = true;
    }
    revalidate();
  }

  private void createStatusGroup(Composite parent) {
    // Single-target dialogs get no table, leaving targetViewer null so updateRow skips the
    // refresh.
    if (instruments.size() <= 1) {
      return;
    }

    Group group = RBRGroup.get(parent, Messages.FoilConfigurationDialog_TARGET_GROUP_LABEL);
    GridData gd = (GridData) group.getLayoutData();
    gd.grabExcessVerticalSpace = true;
    gd.verticalAlignment = SWT.FILL;

    Table table = new Table(group, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
    targetViewer = new RBRTableViewer(table);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // The column index must match what FoilColumnLabelProvider expects for status, instrument and
    // detail.
    addColumn(Messages.FoilConfigurationDialog_STATUS_COLUMN, 80, FoilColumnLabelProvider.STATUS_COLUMN);
    addColumn(Messages.FoilConfigurationDialog_INSTRUMENT_COLUMN, 140, FoilColumnLabelProvider.INSTRUMENT_COLUMN);
    addColumn(Messages.FoilConfigurationDialog_DETAIL_COLUMN, 400, FoilColumnLabelProvider.DETAIL_COLUMN);

    targetViewer.setContentProvider(ArrayContentProvider.getInstance());
    targetViewer.setInput(rows);
  }

  private void addColumn(String label, int width, int columnIndex) {
    TableViewerColumn column = new TableViewerColumn(targetViewer, SWT.NONE);
    column.getColumn().setText(label);
    column.getColumn().setWidth(width);
    column.setLabelProvider(new FoilColumnLabelProvider(columnIndex));
  }

  private void onBatchComplete() {
    applying = false;
    revalidate();
  }

  private Foil parseFoilOrNull() {
    // An empty QR value is always passed, so the result depends only on the sensor code and pKa
    // fields.
    return CustomerFoilInput.parseOrNull("", sensorCodeText.getText(), pKaText.getText());
  }

  private void revalidate() {
    if (applyButton == null || applyButton.isDisposed()) {
      return;
    }

    // While the QR field contains unparseable text, refuse to enable Apply regardless of what is in
    // the sensor code / pKa fields.
    boolean enabled = !applying && !qrInvalid && parseFoilOrNull() != null;
    applyButton.setEnabled(enabled);
  }

  private void setProgress(int worked) {
    if (progressBar == null || progressBar.isDisposed()) {
      return;
    }
    // Values above the maximum are clamped so a controller reporting more steps than four per
    // target cannot overflow the bar.
    progressBar.setSelection(Math.min(progressBar.getMaximum(), worked));
  }

  private void updateRow(OpHClientModel instrument, OpHOperationStatus status, String detail, FoilWriteFailureReason reason) {
    // Error rows show a translated friendly message keyed off the structured failure reason;
    // other states show the detail text.
    String friendly = status == OpHOperationStatus.ERROR ? friendlyMessage(reason) : Objects.toString(detail, "");

    for (FoilRow row : rows) {
      // Rows are matched by reference, not equals, so the controller must report the same model
      // objects passed to this dialog.
      if (row.getInstrument() == instrument) {
        row.update(status, friendly);
        break;
      }
    }

    if (progressBar != null && !progressBar.isDisposed()) { // Single-target case.
      // Flip the bar red and show the message when the target errors.
      if (status == OpHOperationStatus.ERROR) {
        // The error state is only reset by revealProgressBar on the next Apply.
        progressBar.setState(SWT.ERROR);
        setErrorMessage(friendly);
      }
    }
    if (targetViewer != null && !targetViewer.getControl().isDisposed()) {
      targetViewer.refresh();
    }
  }

}
