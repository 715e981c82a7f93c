/*
 * Shows calibration points in an SWT check-box table with seven fixed columns. update() matches
 * each row's check mark to its point's enabled flag. Once a model has been given through
 * update(model), it also colours the residuals, standard deviation and full-scale cells green or
 * red. Ticking a box enables or disables the point, recalculates the model's coefficients and
 * re-runs update; releasing the mouse on a row selects that point in the model. Every item's data
 * is read as a CalibrationPoint.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.ui.core.Colours;
import com.jalrivio.ruskin.ui.widgets.RBRTable;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class LinearTable extends RBRTable {

    private static final String COLUMN_REFERENCE = "Reference";
    private static final String COLUMN_VOLTAGE_RATIO = "Voltage Ratio";
    private static final String COLUMN_CALCULATED = "Calculated";
    private static final String COLUMN_STD_DEV = "Std. Dev.";
    private static final String COLUMN_RESIDUALS = "Residuals";
    private static final String COLUMN_FULL_SCALE = "Full Scale";
    private static final String COLUMN_TEMPERATURE = "Temperature";

    /**
     * Set by update(model); the click and check listeners call into it.
     */
    private IrradianceCalibrationModel model;
    /**
     * This order fixes the column indexes that LinearTableViewer's switch formats and that the
     * index getters below return, so the two must stay in step.
     */
    private static final List<String> COLUMN_LABELS = List.of(
            COLUMN_REFERENCE,
            COLUMN_TEMPERATURE,
            COLUMN_VOLTAGE_RATIO,
            COLUMN_CALCULATED,
            COLUMN_RESIDUALS,
            COLUMN_STD_DEV,
            COLUMN_FULL_SCALE);

    public LinearTable(Composite parent) {
        super(
                parent, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        // Runs after the superclass constructor, so columns and listeners are added to a fully
        // created table.
        configure();
    }

    @Override
    public void update() {
        super.update();

        //--- Set the check marks on items that are enabled
        for (TableItem item : getItems()) {
            CalibrationPoint point = (CalibrationPoint) item.getData();

            //--- Select/unselect the items that are enabled
            item.setChecked(point.isEnabled());
        }

        // Check marks are synced even without a model, but colouring needs the model's channel and
        // maximum point, so it is skipped.
        if (model == null) {
            return;
        }

        colourResidualsColumn();
        colourDarkOffsetStandardDeviation();
        colourFullScaleValue();
    }

    public void update(IrradianceCalibrationModel model) {
        this.model = model;
        update();
    }

    /**
     * Every column gets the same width, sized for the widest expected value.
     */
    private void addColumns() {
        int maxColumnWidth = calculateMaximumColumnWidth();

        COLUMN_LABELS.forEach(label -> addColumn(label, maxColumnWidth, SWT.CENTER));
    }

    private void addTableListeners() {
        addSelectionListener(new SelectionListener());
        addMouseListener(new ClickListener());
    }

    /**
     * @return 10px more than the width of the widest expected cell value.
     */
    private int calculateMaximumColumnWidth() {
        // A temporary label in the parent's font measures the sample text and is disposed at once,
        // so it never stays in the layout.
        Label sizingLabel = new Label(getParent(), SWT.NONE);
        sizingLabel.setText("-99999.9999999");
        Point widestCell = sizingLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        sizingLabel.dispose();

        return widestCell.x + 10;
    }

    /**
     * Copies each point's enabled flag onto its row's check mark.
     */
    private void checkLastSelectedItems() {
        for (TableItem item : getItems()) {
            CalibrationPoint point = (CalibrationPoint) item.getData();
            item.setChecked(point.isEnabled());
        }
    }

    private class ClickListener extends MouseAdapter {

        @Override
        public void mouseUp(MouseEvent event) {
            Table table = (Table) event.widget;
            int index = table.getSelectionIndex();
            // A mouse-up with no selected row gives index -1 and is ignored.
            if (index < 0) {
                return;
            }

            CalibrationPoint item = (CalibrationPoint) table.getSelection()[0].getData();
            if (item != null) {
                model.selectCalibrationPoint(item);
            }
        }
    }

    private class SelectionListener extends SelectionAdapter {

        @Override
        public void widgetSelected(SelectionEvent event) {

            // Plain row selections are left to ClickListener; only check-box toggles change a
            // point.
            if (event.detail != SWT.CHECK) {
                return;
            }

            forceFocus();

            TableItem tableItem = (TableItem) event.item;
            // Selects the toggled row so the table selection matches the point passed to the model
            // below.
            select(indexOf(tableItem));
            setSelection(indexOf(tableItem));

            CalibrationPoint tempData = (CalibrationPoint) event.item.getData();
            tempData.setIsEnabled(tableItem.getChecked());

            model.selectCalibrationPoint(tempData);
            // Coefficients are recalculated before update so the residual and deviation colours
            // reflect the new set of enabled points.
            model.calculateCoefficients();
            LinearTable.this.update();
        }

    }

    /**
     * Thresholds: the highest enabled point must have a deviation below 1% of its reference
     * (reference 2000 gives a limit of 20). Other points need below 0.01 on PAR channels and below
     * 0.001 on radiometer irradiance channels. Points on any other channel are always green.
     */
    private void colourDarkOffsetStandardDeviation() {
        int columnIndex = getStdDevColumnIndex();
        L2RuskinChannel channel = model.getChannel();

        for (TableItem item : getItems()) {
            CalibrationPoint data = (CalibrationPoint) item.getData();

            if (!data.isEnabled()) {
                // Disabled rows lose this cell's colour, so it does not mark a point that no
                // longer counts.
                item.setBackground(columnIndex, null);
                continue;
            }

            // Check the error threshold.
            boolean hasValidResolution = true;

            if (data.equals(model.getMaxEnabledCoreCalibrationPoint())) {
                hasValidResolution = data.getStandardDeviation() < data.getReferenceValue() * 0.01;
            } else if (channel.isRbrParChannel()) {
                hasValidResolution = data.getStandardDeviation() < 0.01;
            } else if (channel.isRadiometerIrradianceChannel()) {
                hasValidResolution = data.getStandardDeviation() < 0.001;
            }

            item.setBackground(columnIndex, hasValidResolution ? Colours.GREEN : Colours.RED);
        }
    }

    private void colourFullScaleValue() {
        for (TableItem item : getItems()) {
            CalibrationPoint data = (CalibrationPoint) item.getData();

            // Disabled rows are left unchanged here.
            if (!data.isEnabled()) {
                continue;
            }

            boolean isValidFullScale = data.isValidFullScale();
            item.setBackground(getFullScaleColumnIndex(), isValidFullScale ? Colours.GREEN : Colours.RED);
        }
    }

    private int getFullScaleColumnIndex() {
        return COLUMN_LABELS.indexOf(COLUMN_FULL_SCALE);
    }

    private void colourResidualsColumn() {
        for (TableItem item : getItems()) {
            CalibrationPoint data = (CalibrationPoint) item.getData();

            if (!data.isEnabled()) {
                // This clears the background of the whole row, not just one cell.
                item.setBackground(null);
                continue;
            }

            // Red when the point reports an error, green otherwise.
            if (data.hasError()) {
                item.setBackground(getResidualsColumnIndex(), Colours.RED);
            } else {
                item.setBackground(getResidualsColumnIndex(), Colours.GREEN);
            }
        }
    }

    private void configure() {
        setHeaderVisible(true);
        setLinesVisible(true);
        addColumns();
        addTableListeners();
        checkLastSelectedItems();

    }

    private int getResidualsColumnIndex() {
        return COLUMN_LABELS.indexOf(COLUMN_RESIDUALS);
    }

    private int getStdDevColumnIndex() {
        return COLUMN_LABELS.indexOf(COLUMN_STD_DEV);
    }

}
