/*
 * Lets the value column of the coefficient table be edited and writes each accepted edit back into
 * a channel's calibration. getValue gives the editor the coefficient in engineering format. modify
 * parses the typed text into the coefficient's existing numeric type and stores it in the row. It
 * then copies the value into the matching coefficient array, stamps the calibration time, and
 * calls each non-null update listener. setChannel, and optionally setSession, must be called
 * before edits reach a calibration; with no channel, modify still updates the row and notifies
 * listeners.
 */
package com.jalrivio.ruskin.ui.instrument.table.calibration;

import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.editors.calibration.CalibrationTableItem;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;

import java.util.Optional;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

public class CalibrationCoefficientCellModifier implements ICellModifier {
    /**
     * Set through setChannel; while it is null, updateCoefficient changes nothing.
     */
    private L2RuskinChannel channel;
    /**
     * Optional; when it holds a calibration for the channel's label, edits go to that buffered
     * copy instead of the channel's temporary calibration.
     */
    private SensorCalibrationSession session;
    /**
     * Entries may be null; notifyListeners skips them.
     */
    private final InstrumentUpdateListener[] updateListeners;

    public CalibrationCoefficientCellModifier(InstrumentUpdateListener... updateListeners) {
        this.updateListeners = updateListeners;
    }

    @Override
    public boolean canModify(Object element, String property) {
        // Only the property matching the value column's name is editable, so the label column
        // never opens an editor.
        if (element == null || property == null) {
            return false;
        }

        /* If the element clicked was in the 'value' column, we allow it to be
         * modified. If the property is any other column, disregard the
         * modification. */
        return property.equals(Messages.CalibrationCoefficentPage_TABEL_COLUMN_VALUE);
    }

    @Override
    public Object getValue(Object element, String property) {
        if (element == null || property == null) {
            return "";
        }

        // Here JFace passes the row object itself, while modify receives the SWT TableItem that
        // wraps it.
        CalibrationTableItem item = (CalibrationTableItem) element;
        return L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(item.getCoefficient());
    }

    @Override
    public void modify(Object element, String property, Object value) {
        if (value == null || element == null || property == null) {
            return;
        }

        TableItem tableItem = (TableItem) element;
        CalibrationTableItem data = (CalibrationTableItem) tableItem.getData();

        // The text is normalised first, so the integer and double checks and the parsing all see
        // the same string.
        String formattedValue = StringUtilities.toRuskinFormattedString(value.toString());
        Number coefficient = data.getCoefficient();
        // The coefficient keeps its original type: an Integer accepts only integer text and a
        // Double only double text. Text that fails the check, such as "1.5" for an Integer
        // coefficient, leaves the old value, which is still written back and announced.
        if (coefficient instanceof Integer && StringUtilities.isIntegerValue(formattedValue)) {
            coefficient = Integer.parseInt(formattedValue);
        } else if (coefficient instanceof Double && StringUtilities.isDoubleValue(formattedValue)) {
            coefficient = Double.parseDouble(formattedValue);
        }

        // The row is updated first, then the calibration, then listeners, so listeners see the
        // calibration that already holds the new value.
        data.setCoefficient(coefficient);
        updateCoefficient(data);
        notifyListeners();
    }

    public void setChannel(L2RuskinChannel channel) {
        this.channel = channel;
    }

    public void setSession(SensorCalibrationSession session) {
        this.session = session;
    }

    private void notifyListeners() {
        for (InstrumentUpdateListener updateListener : updateListeners) {
            Optional.ofNullable(updateListener).ifPresent(InstrumentUpdateListener::update);
        }
    }

    /**
     * Update the channel's calibration object with the new coefficient.
     */
    private void updateCoefficient(CalibrationTableItem data) {
        if (channel == null) {
            return;
        }

        /* If the sensor's calibration data is being edited as part of a
         * sensor-calibration flow, its calibration data is buffered, and not
         * pulled from its longer term 'calibration' object.
         */
        IL2Calibration sensorCalibration = session != null ? session.getCalibration(channel.getLabel()) : null;
        // A buffered session calibration takes priority; otherwise the edit goes to the channel's
        // temporary calibration.
        IL2Calibration calibration = sensorCalibration != null ? sensorCalibration
                : channel.getTemporaryCalibration();

        // Change the calibration object's values by group and prefix of coefficient item in table.
        CoefficientGroup group = CoefficientNaming.groupForPrefix(data.getPrefix()).orElse(null);
        if (group != null) {
            switch (group) {
            case CORE:
                double[] coreCoefficients = calibration.getCoreCoefficients();
                // The array is edited by the row's coefficient index and handed back through the
                // setter. The cast requires core rows to hold Double values.
                coreCoefficients[data.getCoefficientIndex()] = (Double) data.getCoefficient();
                calibration.setCoreCoefficients(coreCoefficients);
                break;
            case CORRECTION:
                double[] correctionCoefficients = calibration.getCorrectionCoefficients();
                correctionCoefficients[data.getCoefficientIndex()] = (Double) data.getCoefficient();
                calibration.setCorrectionCoefficients(correctionCoefficients);
                break;
            case DEPENDENT_CHANNEL:
                int[] dependentChannelIndexes = calibration.getCorrectionChannelIndices();
                // Dependent-channel rows hold Integer channel indices, not scaled coefficients.
                dependentChannelIndexes[data.getCoefficientIndex()] = (Integer) data.getCoefficient();
                calibration.setCorrectionChannelIndices(dependentChannelIndexes);
                break;
            default:
                break;
            }
        }

        // The comparison baseline is the session's baseline when the buffered copy is edited, and
        // the channel's stored calibration otherwise.
        IL2Calibration originalCalibration = sensorCalibration != null && session != null
                ? session.getBaselineCalibration(channel.getLabel()) : channel.getCalibration();

        // A calibration that differs from its baseline, or has none, gets the current time. One
        // edited back to equal its baseline gets the baseline's time again, so undoing a change
        // leaves no new timestamp.
        if (originalCalibration == null || !originalCalibration.equals(calibration)) {
            calibration.setCalibrationTime(System.currentTimeMillis());
        } else {
            calibration.setCalibrationTime(originalCalibration.getCalibrationTime());
        }
        
        /* Only update the temporary calibration if we are editing the
         * calibration outside of the sensor-calibration flow. */
        if (sensorCalibration == null) {
            channel.setTemporaryCalibration(calibration);
        }
    }
}
