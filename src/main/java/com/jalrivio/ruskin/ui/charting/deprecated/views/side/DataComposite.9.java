package com.jalrivio.ruskin.ui.charting.deprecated.views.side;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.StandardDeviation;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jfree.data.general.SeriesChangeListener;

public class DataComposite extends AbstractSideComposite implements SeriesChangeListener {
    private static final Logger LOG = Logger.getLogger(DataComposite.class);
    private Table calibrationTable;
    private TableViewer calibrationTableViewer;
    private Spinner calSpinner;
    private Combo channels;

    private Integer channelIndx = null;
    private final Text[] currentCals = new Text[4];
    private final Text[] newCals = new Text[4];
    private Integer calPoints = 12; // default
    private Object[][] calibrationData = new Object[calPoints][6];
    private Combo calibrationOrderCombo;
    private List<Integer> calPointsList = new ArrayList<Integer>();
    private Button toggleRawChannel;
    private int index;
    private Button singlePointCalibration;
    private boolean isSinglePointCalibration = false;
    private Button copy;
    private final IDataset dataset;
    private boolean isTempChannel = false;
    private Composite caltabMainComp;
    private Group currentCalComp;
    private TableEditor editor;

    private Button findPlateausButton;
    private Button createPCalCertificateButton;
    private boolean highPressureSelected = false;
    private Combo pcalGuageRatingCombo;
    private final Color[] tableBackgroundColours = new Color[calPoints];

    private Group pcalHeadGroup;

    private class ChannelSelectionAdapter extends SelectionAdapter {
        @Override
        public void widgetSelected(SelectionEvent e) {
            LOG.info("Selected a channel");
            int channelCount = DataComposite.this.dataset
                    .getMeasuredChannelCount();

            Integer selection = DataComposite.this.channels
                    .getSelectionIndex();
            String selectedChannelName = DataComposite.this.channels
                    .getItem(selection);
            // The channel combo can list the same name more than once. Counting the same-named
            // entries above the selection gives which occurrence was picked, e.g. the third
            // "Temperature" entry gives 2.
            Integer numberOfChannelsOfSameTypeBeforeSelectedChannel = 0;
            boolean containsDuplicateOfSelectedChannel = false;
            for (int i = 0; i < DataComposite.this.channels.getItemCount(); i++) {
                if (i < selection
                        && DataComposite.this.channels.getItem(i).equals(
                        selectedChannelName)) {
                    numberOfChannelsOfSameTypeBeforeSelectedChannel++;
                    containsDuplicateOfSelectedChannel = true;
                }
                else if (DataComposite.this.channels.getItem(i).equals(
                        selectedChannelName) && i > selection) {
                    containsDuplicateOfSelectedChannel = true;
                }
            }
            for (ChannelKeyEnum channel : ChannelKeyEnum.values()) {
                if (channel.getCalibrationName().equals(selectedChannelName)) {
                    break;
                }
            }
            // With duplicates, the n-th measured channel with that name is shown on its own.
            // Without duplicates, the first match is used and every channel of its type is shown.
            // channelIndx keeps its previous value if no name matches.
            int seriesSelectedCount = 0;
            for (int i = 0; i < channelCount; i++) {
                if (containsDuplicateOfSelectedChannel) {
                    if (DataComposite.this.dataset.getMeasuredChannel(i)
                            .getName().equals(selectedChannelName)) {
                        if (seriesSelectedCount == numberOfChannelsOfSameTypeBeforeSelectedChannel) {
                            DataComposite.this.chartPanel
                                    .showOnlyChannel(i);
                            DataComposite.this.channelIndx = i;
                            break;
                        }
                        seriesSelectedCount++;
                    }
                }
                else {
                    if (selectedChannelName
                            .equals(DataComposite.this.dataset
                                    .getMeasuredChannel(i).getName())) {
                        DataComposite.this.chartPanel
                                .showOnlyChannelType(DataComposite.this.dataset
                                        .getMeasuredChannel(i).getType());
                        DataComposite.this.channelIndx = i;

                        break;
                    }
                }
            }
            // check the calibration coefficients
            MeasuredChannel chan = (MeasuredChannel) DataComposite.this.dataset
                    .getMeasuredChannel(DataComposite.this.channelIndx);
            double[] coeffs = chan.getCalibration().getCoefficients();
            // Rinko saturation shows only its last two coefficients
            if (chan.getType().isRinkoOxygenSaturationChannel()) {
                double[] tempCoeffs = new double[4];
                tempCoeffs[0] = coeffs[coeffs.length - 2];
                tempCoeffs[1] = coeffs[coeffs.length - 1];
                tempCoeffs[2] = 0;
                tempCoeffs[3] = 0;
                coeffs = tempCoeffs;
            }
            // The single-point option is offered only for OxyGuard saturation channels; any other
            // channel also has it cleared, the order combo re-enabled and the flag reset, so no
            // single-point state carries over from the previous channel.
            DataComposite.this.singlePointCalibration.setEnabled(chan.getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()));
            if(!chan.getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey())) {

              DataComposite.this.singlePointCalibration.setSelection(false);
              DataComposite.this.singlePointCalibration.setEnabled(false);
              DataComposite.this.calibrationOrderCombo.setEnabled(true);
              DataComposite.this.isSinglePointCalibration = false;
            }
            if(DataComposite.this.dataset.getMeasuredChannel(DataComposite.this.channelIndx).getTypeKey().equals(ChannelKeyEnum.TEMPERATURE.getKey()))
              DataComposite.this.isTempChannel = true;
            else{
            	DataComposite.this.isTempChannel = false;
            }

            // Exactly four coefficients are shown, so a non-Rinko calibration needs at least four
            // coefficients.
            for (int m = 0; m < 4; m++) {
                DataComposite.this.currentCals[m]
                        .setText(StandardDeviation.formatEngineeringNotation(coeffs[m]));
            }
            // Every row of the calibration data is cleared so no reference points from the
            // previously selected channel remain.
            for (int j = 0; j < DataComposite.this.calPoints; j++) {
                DataComposite.this.calibrationData[j][0] = null;
                DataComposite.this.calibrationData[j][1] = null;
                DataComposite.this.calibrationData[j][2] = null;
                DataComposite.this.calibrationData[j][3] = null;
                DataComposite.this.calibrationData[j][4] = null;
                DataComposite.this.calibrationData[j][5] = null;
            }
            DataComposite.this.calPointsList = null; // Set to null to remove old cal points
            // Ensures any cal points are removed from the chart when a new channel if selected
            DataComposite.this.getChartPanel().setCalibrationPoints(null);

            TableItem[] items1 = DataComposite.this.calibrationTableViewer
                    .getTable().getItems();
            // This assumes the table has at least calPoints rows.
            for (int z = 0; z < DataComposite.this.calPoints; z++) {
                items1[z].setChecked(false);
            }
            DataComposite.this.calibrationTableViewer.refresh();
            for (Text newCal : DataComposite.this.newCals) {
                newCal.setText("               ");
            }
            DataComposite.this.copy.setEnabled(false);
            DataComposite.this.caltabMainComp.layout(true);
            DataComposite.this.getParent().layout(true);
            DataComposite.this.currentCalComp.layout(true);

            // After the reset, row 0 is selected and checked again, and rows 1 and up are cleared,
            // so a new channel always starts with only the first point active.
            TableItem[] itemArray = DataComposite.this.calibrationTable
                    .getItems();
            TableItem item = itemArray[0];
            DataComposite.this.calibrationTable.setSelection(0);
            item.setChecked(true);
            // Pressure calibration tools appear only in factory mode. Turning on the raw channel
            // calls toggleRawChannels because changing the selection in code does not redraw the
            // chart. The spinner is then set to 10 and the statistics are recomputed with that
            // size.
            if (RuntimeOptions.isFactory()) {
                if (isPressureCalibration()) {
                    DataComposite.this.findPlateausButton.setVisible(true);
                    DataComposite.this.createPCalCertificateButton
                            .setVisible(true);
                    DataComposite.this.pcalGuageRatingCombo.setVisible(true);

                    DataComposite.this.toggleRawChannel.setSelection(true);
                    // need to trigger a re-draw
                    toggleRawChannels();
                    DataComposite.this.calSpinner.setSelection(10);
                    updateNstat();
                    DataComposite.this.pcalHeadGroup.setVisible(true);
                }
                else {
                    DataComposite.this.findPlateausButton.setVisible(false);
                    DataComposite.this.createPCalCertificateButton
                            .setVisible(false);
                    DataComposite.this.pcalGuageRatingCombo.setVisible(false);
                    DataComposite.this.pcalHeadGroup.setVisible(false);

                }
            }
            for (int j = 1; j < DataComposite.this.calibrationTable
                    .getItemCount(); j++) {
                DataComposite.this.calibrationTable.getItem(j).setGrayed(false);
                DataComposite.this.calibrationTable.getItem(j).setBackground(
                        DataComposite.this.tableBackgroundColours[j]);
                DataComposite.this.calibrationTable.getItem(j).setChecked(false);
                DataComposite.this.calibrationData[j][0] = null;
                DataComposite.this.calibrationData[j][1] = null;
                DataComposite.this.calibrationData[j][2] = null;
                DataComposite.this.calibrationData[j][3] = null;
                DataComposite.this.calibrationData[j][4] = null;
                DataComposite.this.calibrationData[j][5] = null;
            }
            DataComposite.this.calibrationTableViewer.refresh();
            calculateCoefficients();
            // check for any notices to the user
            setUserFeedback();
            // raw channels and the calibration order are not available for Rinko saturation
            if (chan.getType().isRinkoOxygenSaturationChannel()) {
                if (DataComposite.this.toggleRawChannel.getSelection()) { // is it currently being shown
                    DataComposite.this.toggleRawChannel
                            .setSelection(false);
                    // need to trigger a re-draw
                    toggleRawChannels();
                }
                DataComposite.this.toggleRawChannel.setEnabled(false);
                DataComposite.this.calibrationOrderCombo.setEnabled(false);
            }
            else {
                DataComposite.this.toggleRawChannel.setEnabled(true);
                DataComposite.this.calibrationOrderCombo.setEnabled(!DataComposite.this.singlePointCalibration.getSelection());
            }

        }
    }

    /**
     * Opens an in-place editor on the reference column of a checked row when that cell is clicked.
     */
    private class CalibrationTableEditorClickListener implements
            SafeSwtEventListener {

        @Override
        public void handler(final Event event) {
            Rectangle clientArea = DataComposite.this.calibrationTable
                    .getClientArea();
            Point pt = new Point(event.x, event.y);
            // The scan starts at the first visible row and walks down. The index field holds the
            // clicked row afterwards, and the editor listeners write to the row held by index when
            // they fire.
            DataComposite.this.index = DataComposite.this.calibrationTable
                    .getTopIndex();
            if (DataComposite.this.calibrationTable.getSelectionIndex() >= 0) {
                // In single-point mode only row 0 can be selected.
                if (DataComposite.this.isSinglePointCalibration) {
                    DataComposite.this.calibrationTable.setSelection(0);
                    DataComposite.this.calibrationTableViewer.refresh();
                }
                // Column 0 holds the chart item of the point. When it is set, the chart's vertical
                // trace line moves to that item.
                if (DataComposite.this.calibrationData[DataComposite.this.calibrationTable
                        .getSelectionIndex()][0] != null) {
                    DataComposite.this.chartPanel
                            .setVerticalTraceLineItem((Integer) DataComposite.this.calibrationData[DataComposite.this.calibrationTable
                                    .getSelectionIndex()][0]);
                    DataComposite.this.chartPanel.forceRedraw();
                }
                while (DataComposite.this.index < DataComposite.this.calibrationTable
                        .getItemCount()) {
                    boolean visible = false;
                    final TableItem item = DataComposite.this.calibrationTable
                            .getItem(DataComposite.this.index);
                    // The column before the last is the editable reference value, and it is also
                    // the column used for hit testing.
                    Rectangle rect = item
                            .getBounds(DataComposite.this.calibrationTable
                                    .getColumnCount() - 2);
                    if (rect.contains(pt)) {
                        if (item.getChecked()) {
                            // No edits are allowed while high pressure is selected.
                            if (DataComposite.this.highPressureSelected) {
                                return;
                            }
                            final int column = DataComposite.this.calibrationTable
                                    .getColumnCount() - 2;
                            if (DataComposite.this.isSinglePointCalibration) {
                                // A single-point reference is either 0 or 100. A stored value
                                // other than exactly 0.0 (Double's text form of zero) preselects
                                // 100.
                                final Combo singlePointCalCombo = new Combo(DataComposite.this.calibrationTable, SWT.READ_ONLY);
                                singlePointCalCombo.add("0");
                                singlePointCalCombo.add("100");
                                if (DataComposite.this.calibrationData[0][3] != null && !DataComposite.this.calibrationData[0][3].toString().equals("0.0")) {
                                  singlePointCalCombo.setText(singlePointCalCombo.getItem(1));
                                  singlePointCalCombo.select(1);
                                }
                                else {
                                  singlePointCalCombo.setText(singlePointCalCombo.getItem(0));
                                  singlePointCalCombo.select(0);
                                }
                                final SafeSwtEventListener textListener = e -> {
                                    switch (e.type) {
                                        case SWT.FocusOut: {
                                            // Row 0 stores the chosen endpoint, and row 1 is
                                            // filled with the opposite endpoint so a two-point fit
                                            // can still be made. Any value below 1.0 counts as the
                                            // 0 choice.
                                            DataComposite.this.calibrationData[0][3] = Double.parseDouble(singlePointCalCombo
                                                    .getText());
                                            final MeasuredChannel chan = (MeasuredChannel) DataComposite.this.dataset.getMeasuredChannel(DataComposite.this.channelIndx);
                                            double[] coeffs = chan.getCalibration().getCoefficients();
                                            if ((double) DataComposite.this.calibrationData[0][3] < 1.0) {
                                                if (DataComposite.this.toggleRawChannel.getSelection()) {
                                                // With raw values shown, the opposite endpoint is
                                                // turned into raw units by inverting value = c0 + c1
                                                // * raw. For example, c0 = 2 and c1 = 0.5 give (100
                                                // - 2) / 0.5 = 196.
                                                DataComposite.this.calibrationData[1][1] = (100.0 - coeffs[0]) / coeffs[1];
                                                }
                                                else {
                                                  DataComposite.this.calibrationData[1][1] = 100.0;
                                                }
                                                DataComposite.this.calibrationData[1][3] = 100.0;
                                                // Row 1 has no chart item, and its column 2 is set
                                                // to zero.
                                                DataComposite.this.calibrationData[1][0] = null;
                                                DataComposite.this.calibrationData[1][2] = 0.0;
                                            }
                                            else {
                                              if (DataComposite.this.toggleRawChannel.getSelection()) {
                                                DataComposite.this.calibrationData[1][1] = (0.0 - coeffs[0]) / coeffs[1];
                                              }
                                              else {
                                                DataComposite.this.calibrationData[1][1] = 0.0;
                                              }
                                              DataComposite.this.calibrationData[1][3] = 0.0;
                                              DataComposite.this.calibrationData[1][0] = null;
                                              DataComposite.this.calibrationData[1][2] = 0.0;
                                            }
                                            // The combo is disposed before the fit is
                                            // recalculated, so a second event on it sees a
                                            // disposed widget only after the data is already
                                            // stored.
                                            singlePointCalCombo.dispose();

                                            calculateCoefficients();
                                            DataComposite.this.calibrationTableViewer.refresh();
                                            break;
                                        }
                                        case SWT.Traverse:
                                            switch (e.detail) {
                                                // Escape commits the chosen value the same way as
                                                // Return, because the combo always holds one of the
                                                // two valid values.
                                                case SWT.TRAVERSE_ESCAPE:
                                                case SWT.TRAVERSE_RETURN: {
                                                    DataComposite.this.calibrationData[0][3] = Double.parseDouble(singlePointCalCombo
                                                            .getText());
                                                    final MeasuredChannel chan = (MeasuredChannel) DataComposite.this.dataset.getMeasuredChannel(DataComposite.this.channelIndx);
                                                    double[] coeffs = chan.getCalibration().getCoefficients();
                                                    if ((double) DataComposite.this.calibrationData[0][3] < 1.0) {
                                                        if (DataComposite.this.toggleRawChannel.getSelection()) {
                                                          DataComposite.this.calibrationData[1][1] = (100.0 - coeffs[0]) / coeffs[1];
                                                        }
                                                        else {
                                                          DataComposite.this.calibrationData[1][1] = 100.0;
                                                        }
                                                        DataComposite.this.calibrationData[1][3] = 100.0;
                                                        DataComposite.this.calibrationData[1][0] = null;
                                                        DataComposite.this.calibrationData[1][2] = 0.0;
                                                    }
                                                  else {
                                                    if (DataComposite.this.toggleRawChannel.getSelection()) {
                                                      DataComposite.this.calibrationData[1][1] = (0.0 - coeffs[0]) / coeffs[1];
                                                    }
                                                    else {
                                                      DataComposite.this.calibrationData[1][1] = 0.0;
                                                    }
                                                    DataComposite.this.calibrationData[1][3] = 0.0;
                                                    DataComposite.this.calibrationData[1][0] = null;
                                                    DataComposite.this.calibrationData[1][2] = 0.0;
                                                  }
                                                  singlePointCalCombo.dispose();
                                                    calculateCoefficients();
                                                    DataComposite.this.calibrationTableViewer.refresh();
                                                    // Cancelling the traverse keeps Return or Escape
                                                    // from going on to move focus or trigger a default
                                                    // button.
                                                    e.doit = false;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                };

                                singlePointCalCombo.addListener(SWT.FocusOut, textListener);
                                singlePointCalCombo.addListener(SWT.Traverse, textListener);
                                // The editor is attached before its text is set so the widget sits
                                // over the cell being edited.
                                DataComposite.this.editor.setEditor(singlePointCalCombo, item, column);
                                singlePointCalCombo.setText(item.getText(column));
                                singlePointCalCombo.setFocus();
                            }
                            else {
                                final Text text = new Text(DataComposite.this.calibrationTable, SWT.NONE);
                                final SafeSwtEventListener textListener = e -> {
                                    switch (e.type) {
                                        case SWT.FocusOut:
                                            item.setText(column, text.getText());
                                            // An empty or non-numeric entry clears the reference
                                            // to null, which leaves that row out of the data
                                            // instead of keeping an old value. The typed text
                                            // stays visible in the cell either way.
                                            if (!text.getText().equals("") && isDoubleNumber(text.getText())) {
                                                DataComposite.this.calibrationData[DataComposite.this.index][3] = Double.parseDouble(text
                                                        .getText());
                                            }
                                            else {
                                                DataComposite.this.calibrationData[DataComposite.this.index][3] = null;
                                            }
                                            text.dispose();

                                            calculateCoefficients();
                                            DataComposite.this.calibrationTableViewer.refresh();
                                            break;
                                        case SWT.Traverse:
                                            switch (e.detail) {
                                                // Escape drops the typed text without writing it to
                                                // the cell or the data, but the fit is still
                                                // recalculated and the table refreshed.
                                                case SWT.TRAVERSE_ESCAPE:
                                                    text.dispose();

                                                    calculateCoefficients();
                                                    DataComposite.this.calibrationTableViewer.refresh();
                                                    e.doit = false;
                                                    break;
                                                case SWT.TRAVERSE_RETURN:
                                                    item.setText(column, text.getText());
                                                    if (!text.getText().equals("") && isDoubleNumber(text.getText())) {
                                                        DataComposite.this.calibrationData[DataComposite.this.index][3] = Double.parseDouble(text
                                                                .getText());
                                                    }
                                                    else {
                                                        DataComposite.this.calibrationData[DataComposite.this.index][3] = null;
                                                    }
                                                    text.dispose();

                                                    calculateCoefficients();
                                                    DataComposite.this.calibrationTableViewer.refresh();
                                                    e.doit = false;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                };

                                text.addListener(SWT.FocusOut, textListener);
                                text.addListener(SWT.Traverse, textListener);
                                DataComposite.this.editor.setEditor(text, item, column);
                                text.setText(item.getText(column));
                                text.selectAll();
                                text.setFocus();
                            }
                        }
                        return;
                    }
                    // The scan stops at the first row that is outside the visible area, so clicks
                    // below the last visible row do nothing.
                    visible = rect.intersects(clientArea);
                    if (!visible) {
                        return;
                    }
                    DataComposite.this.index++;
                }
                return;
            }
        }
    }


    /**
     * Recomputes the statistics whenever the calibration size control changes.
     */
    private class CalibrationSizeSelectionListener implements
            SafeSwtEventListener {

        @Override
        public void handler(Event event) {
            updateNstat();
        }
    }
}
