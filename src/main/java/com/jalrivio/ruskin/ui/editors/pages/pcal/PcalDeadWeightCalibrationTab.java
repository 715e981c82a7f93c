/*
 * Displays pressure-calibration data points in a table and lets the user pick each point's applied
 * reference pressure in psi from a read-only combo of dead-weight values, where a NaN weight
 * appears as "Patm". Choosing a value writes the psi value and a derived dbar value back onto the
 * data point, turns off automatic plateau detection when the value changes, and then recalculates
 * the coefficients. The label provider formats the six columns in the order of tableColumns. The
 * inherited pcalModel, dataset and findPlateausButton are shared between the editor callbacks and
 * the base tab, and the correction tab is built and filled straight away.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.old.chart.EditorUpdateEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.pages.logger2.ChannelSelection;

import java.util.Locale;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TableItem;

@Deprecated
public class PcalDeadWeightCalibrationTab extends PcalCalibrationTab {

    protected final static String AVG_COLUMN = "DUT VR";
    protected final static String STD_COLUMN = "Std Dev";

    protected final static String RESIDUAL_COLUMN = Messages.L2CalibrationTab_RESIDUAL_LABEL;
    protected final static String RESIDUAL_FS_COLUMN = Messages.L2CalibrationTab_RESIDUAL_FS_LABEL;
    protected final static String REF_DBAR_COLUMN = "Papp (dbar)";
    protected static final String TEMP_COLUMN = "Temp";

    private static final String REF_PSI_COLUMN = "Papp psi";

    /**
     * The order here sets the column indexes that getColumnText switches on, so reordering these
     * entries means changing its cases as well.
     */
    private static final String[] tableColumns = {
            AVG_COLUMN,
            STD_COLUMN,
            REF_PSI_COLUMN,
            REF_DBAR_COLUMN,
            RESIDUAL_COLUMN,
            RESIDUAL_FS_COLUMN};

    /**
     * Returned through getResidualColumnIndex so the base tab can find its residual column by
     * position in tableColumns.
     */
    private static final int RESIDUAL_COLUMN_INDEX = 5;

    /**
     * Created once in attachCellEditors, then reused; getValue swaps in fresh choices before each
     * edit.
     */
    private ComboBoxViewerCellEditor referencePressureInPSIComboBox;

    public PcalDeadWeightCalibrationTab(final ChannelSelection channel, final RSKDataset memDataset, final TabFolder parent) {
        super(channel, memDataset, parent);
    }

    @Override
    protected void addCorrectionTab(final TabFolder parent) {
        // The correction tab gets a reference to this tab and is filled as soon as it is built, so
        // the base class must have set dataset and style before calling this.
        correctionCalibrationTab = new PcalDeadWeightColdTemperatureCorrectionCalibrationTab(this, dataset, parent, style);
        correctionCalibrationTab.fillTab();
    }

    /**
     * The modifier and the combo editor both key on the REF_PSI_COLUMN property, so the only
     * column that can be edited is the one at index 2.
     */
    private void attachCellEditors(final TableViewer tableViewer, final Composite parent) {
        tableViewer.setCellModifier(new ICellModifier(){
            
            @Override
            public boolean canModify(final Object element, final String property) {
                if (element == null || property == null) {
                    return false;
                }
                final PCalDataPoint data = (PCalDataPoint) element;
                if (!data.isEnabled()) {
                    return false;
                }
                // As a side effect, starting an edit posts a CURSOR update for the row's point, so
                // other views can follow the selected row.
                new EventManager().post(new EditorUpdateEvent(this, dataset, EditorUpdateEvent.UpdateRequest.CURSOR, data));
                return true;
            }
            
            @Override
            public Object getValue(final Object element, final String property) {
                if ((element == null) || (property == null)) {
                    return "";
                }
                final PCalDataPoint data = (PCalDataPoint) element;
                if (property.equals(REF_PSI_COLUMN)) {
                    // The choices are rebuilt from the model on every edit, so the combo shows any
                    // change to the dead-weight list without needing a refresh.
                    final double[] weights = pcalModel.getDeadweightValues();
                    final String[] selections = new String[weights.length];
                    for (int i = 0; i < weights.length; i++) {
                        if (Double.isNaN(weights[i])) {
                            selections[i] = "Patm";
                        } else {
                            // Locale.ENGLISH keeps the decimal separator as a dot, which lets
                            // Double.parseDouble in modify read the chosen text back on any
                            // default locale. Values are rounded to four places, so a weight of
                            // 12.34567 is stored as 12.3457 once it is picked.
                            selections[i] = String.format(Locale.ENGLISH, "%.4f", weights[i]);
                        }
                    }
                    referencePressureInPSIComboBox.setInput(selections);
                    if (Double.isNaN(data.getReferencePressureInPSI())) {
                        return "Patm";
                    } else {
                        return String.format(Locale.ENGLISH, "%.4f", data.getReferencePressureInPSI());
                    }
                }
                return "";
            }
            
            @Override
            public void modify(final Object element, final String property, final Object value) {
                if ((value == null) || (element == null) || (property == null)) {
                    return;
                }
                // JFace hands modify the TableItem, not the data point that canModify and getValue
                // receive, so the point has to be fetched from getData.
                final TableItem tableItem = (TableItem) element;
                final PCalDataPoint data = (PCalDataPoint) tableItem.getData();
                if (property.equals(REF_PSI_COLUMN)) {
                    if (value.toString().equals("Patm")) {
                        // Plateau detection is only turned off if the row held a numeric weight
                        // before; choosing Patm again on a row that is already Patm leaves it as
                        // it was.
                        if (!Double.isNaN(data.getReferencePressureInPSI())) {
                            findPlateausButton.setSelection(false);
                            pcalModel.setUseAutomaticPlateaus(false);
                        }
                        data.setReferencePressureInPSI(Double.NaN);
                        // With an atmospheric reference, the dbar value comes straight from the
                        // model's warm Patm and not from a dead-weight conversion.
                        data.setReferencePressureInDbar(pcalModel.getPatmWarm());
                    } else {
                        final Double doubleValue = Double.parseDouble(value.toString());
                        // Double.equals compares bit patterns, so going from Patm (NaN) to any
                        // number counts as a change. Picking 10.0000 again on a row already at
                        // 10.0 leaves automatic plateaus as they were.
                        if (!doubleValue.equals(data.getReferencePressureInPSI())) {
                            findPlateausButton.setSelection(false);
                            pcalModel.setUseAutomaticPlateaus(false);
                        }
                        data.setReferencePressureInPSI(doubleValue);
                        // The dbar value is only recomputed when warm Patm, warm temperature and
                        // the core head value are all finite. If any of them is not, the row keeps
                        // its earlier dbar value while its psi value still changes.
                        if ((Double.isFinite(pcalModel.getPatmWarm())) && (Double.isFinite(pcalModel.getWarmTemperature())) && (Double.isFinite(pcalModel.getCoreHeadValue()))) {
                            data.setReferencePressureInDbar(pcalModel.getDeadweightValueInDBAR(data.getReferencePressureInPSI(),
                                                                                               pcalModel.getPatmWarm(),
                                                                                               pcalModel.getWarmTemperature(),
                                                                                               pcalModel.getCoreHeadValue()));
                        }
                    }
                }
                // Runs after every accepted edit, including one that sets the same value again, so
                // the residual columns show the latest references.
                calculateCoefficients();
            }
        });

        // the actual cell editors are allocated once and reused whenever
        // necessary by the SWT framework
        referencePressureInPSIComboBox = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
        referencePressureInPSIComboBox.setContentProvider(new ArrayContentProvider());
        referencePressureInPSIComboBox.setLabelProvider(new LabelProvider());

        // Entries line up with the table's columns by position, and null means the column cannot
        // be edited.
        tableViewer.setCellEditors(new CellEditor[]{null, null, referencePressureInPSIComboBox, null, null});
        tableViewer.setColumnProperties(new String[]{null, null, REF_PSI_COLUMN, REF_DBAR_COLUMN, null});
    }

    protected void attachLabelProvider(final TableViewer tableViewer) {
        tableViewer.setLabelProvider(new ITableLabelProvider(){
            
            @Override
            public void removeListener(final ILabelProviderListener listener) {
                // do nothing
            }
            
            @Override
            public boolean isLabelProperty(final Object element, final String property) {
                // Returning false means an update that names a property will not redraw the labels
                // on its own; the labels are redrawn when the viewer refreshes.
                return false;
            }
            
            @Override
            public void dispose() {
                // do nothing
            }
            
            @Override
            public void addListener(final ILabelProviderListener listener) {
                // do nothing
            }
            
            // NaN values in any column are shown as an empty cell instead of the text "NaN".
            @Override
            public String getColumnText(final Object element, final int columnIndex) {
                if (element == null) {
                    return "";
                }
                final PCalDataPoint info = (PCalDataPoint) element;
                switch (columnIndex) {
                    case 0:
                        if (Double.isNaN(info.getRawValue())) {
                            return "";
                        } else {
                            return String.format(Locale.ENGLISH, "%.7f", info.getRawValue());
                        }
                    case 1:
                        if (Double.isNaN(info.getRawStandardDeviation())) {
                            return "";
                        } else {
                            return String.format(Locale.ENGLISH, "%.7f", info.getRawStandardDeviation());
                        }
                    // A row with an atmospheric reference (NaN psi) is shown blank here, even
                    // though the combo editor shows it as Patm.
                    case 2:
                        if (Double.isNaN(info.getReferencePressureInPSI())) {
                            return "";
                        }
                        if (Double.isNaN(info.getReferencePressureInPSI())) {
                            return "Patm";
                        } else {
                            return String.format(Locale.ENGLISH, "%.4f", info.getReferencePressureInPSI());
                        }
                    case 3:
                        if (Double.isNaN(info.getReferencePressureInDbar())) {
                            return "";
                        } else {
                            return String.format(Locale.ENGLISH, "%.4f", info.getReferencePressureInDbar());
                        }
                    // Residuals are shown with six decimals, while pressures get four and the raw
                    // statistics get seven.
                    case 4:
                        if (Double.isNaN(info.getErrorInDbarCorrected())) {
                            return "";
                        } else {
                            return String.format(Locale.ENGLISH, "%.6f", info.getErrorInDbarCorrected());
                        }
                    case 5:
                        if (Double.isNaN(info.getErrorInPercentFullScaleCorrected())) {
                            return "";
                        } else {
                            return String.format(Locale.ENGLISH, "%.6f", info.getErrorInPercentFullScaleCorrected());
                        }
                    // Indexes past the six defined columns show this text, which makes a mismatch
                    // between columns visible in the table.
                    default:
                        return "Invalid column: " + columnIndex;
                }
            }
            
            @Override
            public Image getColumnImage(final Object element, final int columnIndex) {
                return null;
            }
        });
    }

    protected int getResidualColumnIndex() {
        return RESIDUAL_COLUMN_INDEX;
    }

    /**
     * Hands the shared static array to the caller, which uses it to build the table columns.
     */
    protected String[] getTableColumnNames() {
        return tableColumns;
    }

}
