/*
 * Shows an SWT tab with two numeric fields (water head in cm and atmospheric pressure in dbar)
 * above a checkable nine-column table of calibration points, whose third column is edited through
 * a read-only combo of dead weight values or "Patm". Edits to either field, or to the combo, set
 * reference pressures in dbar on the points from the model's cold settings, then ask the core page
 * to recalculate coefficients and refresh its store button. Checking a row toggles that point's
 * enabled flag, keeps a spare disabled row at the end and pushes the point array into the model.
 * Chart sample selections rewrite the selected row while this tab is showing. Selecting the tab
 * sends enabled point indices to the plot once the warm region points are within tolerance.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent.UpdateRequest;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dead weight calibration tab for the cold temperature correction input.
 *
 */
@Deprecated
public class PcalDeadWeightColdTemperatureCorrectionCalibrationTab extends PcalCorrectionCalibrationTab {
  private static final Logger LOG = Logger.getLogger(PcalDeadWeightColdTemperatureCorrectionCalibrationTab.class);


  /**
   * Column property key that links the cell modifier to column 2, the only column given both a
   * property and a cell editor.
   */
  private static final String REF_PSI_COLUMN = "Pref (psi)";
  private static final String PREF_DBAR_COLUMN = "Pref (dbar)";

  /**
   * Last table column, the corrected error in percent of full scale; handed to the superclass
   * through getResidualColumnIndex.
   */
  private static final int RESIDUAL_COLUMN_INDEX = 8;

  private Text heightText;
  private Text atmPressureText;

  /**
   * Pixel widths measured in setupSizing from sample strings plus padding.
   */
  protected int widestAVGCell;
  protected int widestSTDCell;

  private ComboBoxViewerCellEditor referencePressureInPSIComboBox;

  /**
   * One shared instance serves both text fields, so the same object can be detached and reattached
   * around programmatic setText calls.
   */
  private final EditorListener editorListener = new EditorListener();

  protected SelectionListener folderSelectionListener = new FolderSelectionAdapter();



  public PcalDeadWeightColdTemperatureCorrectionCalibrationTab(PcalCalibrationTab analysisPage, RSKDataset dataset,
      TabFolder folder, int style) {
    super(analysisPage, dataset, folder, style);
    // Registers the tab-switch check, so selecting this tab can push calibration points to the
    // plot.
    folder.addSelectionListener(folderSelectionListener);
  }

  private void attachCellEditors(final TableViewer viewer, final Composite parent) {
    viewer.setCellModifier(new ICellModifier() {
      @Override
      public boolean canModify(Object element, String property) {
        if (element != null && property != null) {
          return true;
        }
        return false;
      }

      @Override
      public Object getValue(Object element, String property) {
        if (element != null && property != null) {
          PCalDataPoint data = (PCalDataPoint) element;
          if (property.equals(REF_PSI_COLUMN)) {
            // Rebuilds the combo's choices on each edit from the model's dead weights; a
            // non-finite weight becomes "Patm", e.g. weights {NaN, 100.0} give {"Patm",
            // "100.0000"}.
            double[] weights = pcalModel.getDeadweightValues();
            String[] selections = new String[weights.length];
            for (int i = 0; i < weights.length; i++) {
              if (!Double.isFinite(weights[i])) {
                selections[i] = "Patm";
              } else {
                selections[i] = String.format(Locale.ENGLISH, "%.4f", weights[i]);
              }
            }
            referencePressureInPSIComboBox.setInput(selections);
            // A point shows its PSI value only when both PSI and dbar are numbers; otherwise the
            // editor opens on "Patm".
            if (!Double.isNaN(data.getReferencePressureInPSI()) && !Double.isNaN(data.getReferencePressureInDbar())) {
              return String.format(Locale.ENGLISH, "%.4f", data.getReferencePressureInPSI());
            } else {
              return "Patm";
            }
          }
        } else {
          return "";
        }
        return "";
      }

      @Override
      public void modify(Object element, String property, Object value) {
        if (value == null || element == null || property == null) {
          return;
        }
        // JFace hands modify the TableItem rather than the model element, so the point is taken
        // from its data.
        TableItem tableItem = (TableItem) element;
        PCalDataPoint data = (PCalDataPoint) tableItem.getData();
        if (property.equals(REF_PSI_COLUMN)) {
          if (value.toString().equals("Patm")) {
            // A "Patm" point has no PSI weight and uses the model's warm atmospheric pressure as
            // its dbar reference.
            data.setReferencePressureInPSI(Double.NaN);
            data.setReferencePressureInDbar(pcalModel.getPatmWarm());
          } else {
            // Choices come from the "Patm" label or %.4f strings built in getValue, so anything
            // other than "Patm" parses as a number.
            Double doubleValue = Double.parseDouble(value.toString());
            data.setReferencePressureInPSI(doubleValue);
            data.setReferencePressureInDbar(pcalModel.getDeadweightValueInDBAR(data.getReferencePressureInPSI(),
                pcalModel.getPatmCold(), pcalModel.getColdTemperature(), pcalModel.getColdWaterHead()));
          }
        }
        // Runs after any non-null edit, not only column 2 changes, so coefficients and the store
        // button always follow the table.
        pcalCorePage.calculateCoefficients();
        pcalCorePage.updateStoreButton();
      }
    });
    referencePressureInPSIComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
    referencePressureInPSIComboBox.setContentProvider(new ArrayContentProvider());
    referencePressureInPSIComboBox.setLabelProvider(new LabelProvider());

    // Both arrays need nine entries, one per column; the null entries leave every other column
    // read-only.
    viewer.setCellEditors(
        new CellEditor[] {null, null, referencePressureInPSIComboBox, null, null, null, null, null, null });
    viewer.setColumnProperties(new String[] {null, null, REF_PSI_COLUMN, null, null, null, null, null, null });
  }

  private void attachContentProvider(TableViewer viewer) {
    viewer.setContentProvider(new IStructuredContentProvider() {
      @Override
      public void dispose() {
        return;
      }

      @Override
      public Object[] getElements(Object inputElement) {
        // The input may be a List or an array.
        if (inputElement instanceof List) {
          return ((List<?>) inputElement).toArray();
        }
        // Any input other than a List or an array fails this cast with a ClassCastException.
        return (Object[]) inputElement;
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        return;
      }
    });
  }

  private void attachLabelProvider(TableViewer viewer) {
    viewer.setLabelProvider(new ITableLabelProvider() {
      @Override
      public void addListener(ILabelProviderListener listener) {
        return;
      }

      @Override
      public void dispose() {
        return;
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
        PCalDataPoint data = (PCalDataPoint) element;
        // Disabled points render blank in every column, which is how the spare row at the table's
        // end appears empty.
        if (!data.isEnabled()) {
          return "";
        }
        switch (columnIndex) {
          case 0:
            return (Double.isNaN(data.getTemperature())) ? ""
                : String.format("%.3f", data.getTemperature());
          case 1:
            return (Double.isNaN(data.getCalculatedValue())) ? ""
                : String.format("%.4f", data.getCalculatedValue());
          case 2:
            // A NaN PSI value marks an atmospheric reference, so it shows "Patm" instead of blank.
            return (Double.isNaN(data.getReferencePressureInPSI())) ? "Patm"
                : String.format("%.4f", data.getReferencePressureInPSI());
          case 3:
            return (Double.isNaN(data.getReferencePressureInDbar())) ? ""
                : String.format("%.4f", data.getReferencePressureInDbar());
          case 4:
            return (Double.isNaN(data.getRawValue())) ? ""
                : String.format("%.7f", data.getRawValue());
          case 5:
            return (Double.isNaN(data.getErrorInDbarUnCorrected())) ? ""
                : String.format("%.4f", data.getErrorInDbarUnCorrected());
          case 6:
            return (Double.isNaN(data.getErrorInPercentFullScaleUnCorrected())) ? ""
                : String.format("%.4f", data.getErrorInPercentFullScaleUnCorrected());
          case 7:
            return (Double.isNaN(data.getErrorInDbarCorrected())) ? ""
                : String.format("%.4f", data.getErrorInDbarCorrected());
          case RESIDUAL_COLUMN_INDEX:
            return (Double.isNaN(data.getErrorInPercentFullScaleCorrected())) ? ""
                : String.format("%.4f", data.getErrorInPercentFullScaleCorrected());
          default:
            return "Invalid column: " + columnIndex;
        }
      }

      @Override
      public boolean isLabelProperty(Object element, String property) {
        return false;
      }

      @Override
      public void removeListener(ILabelProviderListener lpl) {
        return;
      }
    });
  }


  private TableViewer buildAndLayoutTable(Table table) {
    TableViewer tableViewer = new TableViewer(table);
    GridData tableGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    tableGD.heightHint = 200;
    table.setLayoutData(tableGD);
    // Header and grid flags go on the calibrationTable field, not the parameter, so that field
    // must already hold the table passed in.
    calibrationTable.setHeaderVisible(true);
    calibrationTable.setLinesVisible(true);
    return tableViewer;
  }


  @Override
  protected void fillMainSection() {
    Composite mainComposite = new Composite(tabComp, SWT.NONE);
    GridLayout mainCompositeGL = new GridLayout();
    mainCompositeGL.numColumns = 1;
    mainCompositeGL.verticalSpacing = 0;
    mainCompositeGL.horizontalSpacing = 0;
    GridData rightCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    mainComposite.setLayout(mainCompositeGL);
    mainComposite.setLayoutData(rightCompositeGD);


    Composite heightComposite = new Composite(mainComposite, SWT.NONE);
    GridLayout heightCompositeGL = new GridLayout();
    // Four columns put label, field, label, field on a single row.
    heightCompositeGL.numColumns = 4;
    heightCompositeGL.verticalSpacing = 0;
    heightCompositeGL.horizontalSpacing = 0;
    GridData heightCompositeGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    heightComposite.setLayout(heightCompositeGL);
    heightComposite.setLayoutData(heightCompositeGD);
    Label label = new Label(heightComposite, SWT.NONE);
    label.setText("Head (cm)");
    heightText = new Text(heightComposite, SWT.BORDER);
    GridData heightTextGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    heightTextGD.minimumWidth = 60;
    heightTextGD.widthHint = 60;
    heightText.setLayoutData(heightTextGD);

    // A non-finite head leaves the field empty rather than showing "NaN".
    if (Double.isFinite(pcalModel.getColdWaterHead())) {
      heightText
          .setText(String.format(Locale.ENGLISH, "%.3f", pcalModel.getColdWaterHeadInCentimeters()));
    }
    // Listeners are attached after the initial setText so the programmatic fill is neither
    // filtered by verifyText nor written back into the model.
    heightText.addModifyListener(editorListener);
    heightText.addVerifyListener(editorListener);

    label = new Label(heightComposite, SWT.NONE);
    label.setText("Patm (dbar)");
    atmPressureText = new Text(heightComposite, SWT.BORDER);
    GridData atmPressureTextGD = new GridData(SWT.FILL, SWT.FILL, false, false);
    atmPressureTextGD.minimumWidth = 60;
    atmPressureTextGD.widthHint = 60;
    atmPressureText.setLayoutData(atmPressureTextGD);

    if (Double.isFinite(pcalModel.getPatmCold())) {
      atmPressureText
          .setText(String.format(Locale.ENGLISH, "%.3f", pcalModel.getPatmCold()));
    }
    atmPressureText.addModifyListener(editorListener);
    atmPressureText.addVerifyListener(editorListener);


    setupSizing();

    calibrationTable = new Table(mainComposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.CHECK);
    GridData tablegd = new GridData(SWT.FILL, SWT.FILL, false, false);
    calibrationTable.setLayoutData(tablegd);
    calibrationTable.addListener(SWT.Selection, (SafeSwtEventListener) event -> {
      // Reacts only to checkbox toggles; plain row clicks have a different detail.
      if (event.detail == SWT.CHECK) {
        calibrationTable.forceFocus();
        TableItem item = (TableItem) event.item;
        // Selecting the toggled row makes it the target of later chart sample selections, which
        // performRequest reads through getSelectionIndex.
        selectionIndex = calibrationTable.indexOf(item);
        calibrationTable.select(selectionIndex);
        calibrationTable.showSelection();
        LOG.error("Selection " + calibrationTable.getSelectionIndex());
        PCalDataPoint data = (PCalDataPoint) event.item.getData();
        data.setEnabled(item.getChecked());

        // keep a spare unchecked row at the end of the table
        if (!calibrationData.stream().anyMatch(p -> !p.isEnabled())) {
          calibrationData.add(new PCalDataPoint());
        }

        // The model receives the whole list, spare row included, before coefficients are
        // recalculated.
        pcalModel.setCorrectionSelectionPoints(calibrationData.toArray(new PCalDataPoint[calibrationData.size()]));
        calibrationTable.setSelection(item);
        calibrationTable.showSelection();
        pcalCorePage.calculateCoefficients();
      }
    });
    calibrationTable.addListener(SWT.MouseUp, calibrationTableEditorClickListener);
    calibrationTableViewer = buildAndLayoutTable(calibrationTable);
    attachContentProvider(calibrationTableViewer);
    attachLabelProvider(calibrationTableViewer);
    attachCellEditors(calibrationTableViewer, calibrationTable);

    calibrationTableViewer.setInput(calibrationData);
    calibrationTable.addListener(SWT.MouseUp, calibrationTableEditorClickListener);
    tabComp.layout(true);
  }


  @Override
  public void performRequest(UpdateRequest request, Object data) {
    if (!isIntrestedRequest(request)) {
      return;
    }

    // Updates are ignored unless this tab is the selected one in the folder.
    TabItem tabitem = folder.getItems()[folder.getSelectionIndex()];
    if (!tabitem.equals(tab)) {
      return;
    }

    if (request.equals(UpdateRequest.CHART_SAMPLE_SELECTION)) {
      // Needs a selected row, since the chart selection replaces that row's point.
      if ((calibrationTable.getSelectionIndex() >= 0)) {
        if (dataset.isIndexBased() && data instanceof Integer) {
          updateCalbrationPoints((Integer) data);
        } else if (data instanceof Sample) {
          int sampleIndex = dataset.getCalibrationSampleStore().positionOf(((Sample) data).getTimestamp());
          int row = calibrationTable.getSelectionIndex();
          // A negative position means the sample's timestamp was not found; an unchanged index is
          // skipped to avoid a redundant recalculation.
          if (sampleIndex >= 0 && sampleIndex != calibrationData.get(row).getIndex()) {
            updateCalbrationPoints(sampleIndex);
          }
        }
      }
    }
  }


  @Override
  public void setPcalCalibrationInformation(PCalModel calibrationInformation) {
    pcalModel = calibrationInformation;
    // Listeners are detached while the fields are refilled, so the new model's values are not
    // filtered or pushed back into it; a non-finite value leaves the old text in place.
    atmPressureText.removeModifyListener(editorListener);
    atmPressureText.removeVerifyListener(editorListener);
    if (Double.isFinite(calibrationInformation.getPatmCold())) {
      atmPressureText.setText(
          String.format(Locale.ENGLISH, "%.3f", calibrationInformation.getPatmCold()));
    }
    atmPressureText.addModifyListener(editorListener);
    atmPressureText.addVerifyListener(editorListener);
    heightText.removeModifyListener(editorListener);
    heightText.removeVerifyListener(editorListener);
    if (Double.isFinite(calibrationInformation.getColdWaterHead())) {
      heightText
          .setText(
              String.format(Locale.ENGLISH, "%.3f", calibrationInformation.getColdWaterHeadInCentimeters()));
    }
    heightText.addModifyListener(editorListener);
    heightText.addVerifyListener(editorListener);
  }

  private void updateCalPoints() {
    List<Integer> calPoints = new ArrayList<>();
    if (calibrationData != null && calibrationData.size() > 0) {
      for (PCalDataPoint data : calibrationData) {
        // Only enabled points contribute their sample index to the plot.
        if (data.isEnabled()) calPoints.add(data.getIndex());
      }
    }
    // An empty selection is sent as null, not an empty array.
    dataset.getPlotView().setCalibrationPoints((calPoints.isEmpty() ? null :
        calPoints.toArray(new Integer[calPoints.size()])));
  }

  @Override
  public void updateTable() {
    // Reinitializes the points through the inherited routine before rebinding them to the viewer.
    initializeCalibrationInformation();
    calibrationTableViewer.setInput(calibrationData);
    // The row selection is read after setInput and restored afterwards.
    int selectedIndex = calibrationTable.getSelectionIndex();
    TableItem[] rows = calibrationTableViewer.getTable().getItems();
    for (int z = 0; z < rows.length; z++) {
      TableItem item = rows[z];
      // Rows and calibrationData are matched by position, so both must have the same length and
      // order.
      item.setChecked(calibrationData.get(z).isEnabled());
    }
    if (selectedIndex > -1) {
      // Posting a CURSOR event moves the chart cursor to the selected point's sample, when that
      // index has cursor data.
      int storedIdx = calibrationData.get(selectedIndex).getIndex();
      Object cursorData = cursorDataForIndex(storedIdx);
      if (cursorData != null) {
        new EventManager().post(new EditorUpdateEvent(this, dataset, UpdateRequest.CURSOR, cursorData));
      }
      calibrationTableViewer.getTable().select(selectedIndex);
    }
    updateColumnColours();
  }

  @Override
  protected int getResidualColumnIndex() {
    return RESIDUAL_COLUMN_INDEX;
  }


  protected void setupSizing() {
    Label avgLabel = new Label(tabComp, SWT.NONE);
    // Sample strings stand in for the widest expected average and standard deviation texts;
    // padding of 20 and 10 pixels is added to their measured widths.
    avgLabel.setText("-99999.9999999");

    Point point = avgLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    widestAVGCell = point.x + 20;

    avgLabel.setText("-0.9999999");

    point = avgLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    widestSTDCell = point.x + 10;

    // The label exists only for measuring and is disposed straight away.
    avgLabel.dispose();
  }

  private class EditorListener implements ModifyListener, VerifyListener {
    @Override
    public void modifyText(ModifyEvent event) {
      if (heightText.getText() != null && heightText.getText().length() > 0) {
        // Empty fields are skipped so a cleared field does not reach parseDouble; the Patm field's
        // value goes to setPatmCorrection.
        pcalModel.setColdWaterHeadInCentimeters(Double.parseDouble(heightText.getText()));
      }
      if (atmPressureText.getText() != null && atmPressureText.getText().length() > 0) {
        pcalModel.setPatmCorrection(Double.parseDouble(atmPressureText.getText()));
      }

      // Without finite cold Patm, temperature and head no dbar reference can be computed, so
      // nothing is recalculated.
      if (!Double.isFinite(pcalModel.getPatmCold()) || !Double.isFinite(pcalModel.getColdTemperature())
              || !Double.isFinite(pcalModel.getColdWaterHead())) {
        return;
      } else {
        for (PCalDataPoint data : calibrationData) {
          // "Patm" rows have NaN PSI and keep their dbar reference.
          if (Double.isNaN(data.getReferencePressureInPSI()))
            continue;

          data.setReferencePressureInDbar(pcalModel.getDeadweightValueInDBAR(data
                  .getReferencePressureInPSI(),
                  pcalModel.getPatmCold(),
                  pcalModel.getColdTemperature(),
                  pcalModel.getColdWaterHead()));
        }
        pcalCorePage.calculateCoefficients();

        pcalCorePage.updateStoreButton();
      }
    }


    @Override
    public void verifyText(VerifyEvent event) {
      ((Text) event.widget).removeModifyListener(this);
      // Input is refused unless the resulting text is shown to parse.
      event.doit = false;
      char newchar = event.character;
      String string = ((Text) event.widget).getText();
      // The candidate text replaces the selected range [start, end) with the typed character, e.g.
      // "12.5" with the caret at 2 and '3' typed gives "123.5", which parses and is accepted.
      String end = string.substring(event.end);
      String start = string.substring(0, event.start);
      String newString = start + newchar + end;
      // Backspace and delete (127) remove the range instead; a deletion that would leave the field
      // empty fails to parse and is refused.
      if (newchar == '\b' || newchar == 127) {
        newString = start + end;
      }
      // Letters are refused outright because parseDouble also accepts text such as "1e5", "NaN",
      // "Infinity" and a trailing d or f.
      if ((newchar >= 'a' && newchar <= 'z') || (newchar >= 'A' && newchar <= 'Z')) {
        event.doit = false;
      } else {
        try {
          Double.parseDouble(newString);
          event.doit = true;
        } catch (NumberFormatException e) {
          event.doit = false;
        }
      }
      ((Text) event.widget).addModifyListener(this);
    }
  }


  private class FolderSelectionAdapter extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent event) {
      // Only acts when this tab has just become the selected one.
      TabItem item = folder.getItems()[folder.getSelectionIndex()];
      if (item.equals(tab)) {
        // Waits in one-second sleeps until the dataset finishes initializing its calibration data.
        while (dataset.isInitializingPcal()) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            LOG.error(e.getMessage());
          }
        }
        PCalDataPoint[] coreInfo = pcalModel.getWarmRegionSelectedPoints();

        if (coreInfo.length == 0) return;

        // only show the calibration points once every enabled warm region point is within tolerance
        for (PCalDataPoint info : coreInfo) {
          // Disabled warm region points are ignored in the tolerance check.
          if (!info.isEnabled()) {
            continue;
          }
          // A single enabled point with no corrected error, or one beyond 0.02 percent of full
          // scale, stops the plot update; e.g. errors 0.01 and -0.03 stop at the second.
          if (Double.isNaN(info.getErrorInPercentFullScaleCorrected()) || Math.abs(info.getErrorInPercentFullScaleCorrected()) > 0.02) {
            return;
          }
        }
        updateCalPoints();

      }
    }
  }
}
