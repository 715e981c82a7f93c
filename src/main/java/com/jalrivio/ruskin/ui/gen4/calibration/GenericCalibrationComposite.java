/*
 * Shows one channel's calibration: an optional k-factor combo, a coefficient table and, for Gen4
 * calibrations on non-system channels, user offset and slope fields. The constructor builds these
 * once. update(channel) keeps them current, disposing the table when there is nothing to show and
 * recreating it when there is, refreshing offset and slope, and rebuilding the k-factor combo. The
 * caller's update listeners go to the table viewer and the offset and slope listeners. The
 * k-factor listener also gets an internal listener that reruns update on the stored channel, so a
 * k-factor change refreshes this whole composite.
 */
package com.jalrivio.ruskin.ui.gen4.calibration;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.data.database.KFactor;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.listeners.InstrumentUpdateListener;
import com.jalrivio.ruskin.ui.instrument.table.calibration.CalibrationCoefficientTable;
import com.jalrivio.ruskin.ui.instrument.table.calibration.CalibrationCoefficientTableViewer;
import com.jalrivio.ruskin.ui.swt.widgets.Combo;
import com.jalrivio.ruskin.ui.widgets.Accessible;
import com.jalrivio.ruskin.ui.widgets.RBRCombo;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRGroup;
import com.jalrivio.ruskin.ui.widgets.RBRText;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class GenericCalibrationComposite implements CalibrationTableComposite {

    private Composite calibrationArea;

    protected CalibrationCoefficientTableViewer viewer;

    private Text userOffsetText;

    private Text userSlopeText;

    private Composite kFactorComposite;

    private Composite coefficientTableComposite;

    /**
     * Last channel passed to the constructor or to update; the internal listener refreshes with
     * this value.
     */
    private L2RuskinChannel channel;

    /**
     * Sensor session given to every table viewer, including recreated ones, and read by
     * calibrationVisible.
     */
    private SensorCalibrationSession session;

    private final InstrumentUpdateListener updateListener = new UpdateListener();

    private KFactorSelectionListener kFactorSelectionListener;

    private final UserOffsetListener offsetListener;

    private final UserSlopeListener slopeListener;

    /**
     * The caller's listeners, kept so a table viewer recreated in update gets the same listeners.
     */
    private final InstrumentUpdateListener[] updateListeners;

    public GenericCalibrationComposite(Composite parent, L2RuskinChannel channel, InstrumentUpdateListener... updateListeners) {
        this.channel = channel;
        this.updateListeners = updateListeners;
        // The internal listener is put at index 0 ahead of the caller's ones; two caller listeners
        // give an array of three. Only the k-factor listener gets this extended array.
        InstrumentUpdateListener[] allListeners = new InstrumentUpdateListener[updateListeners.length + 1];
        allListeners[0] = updateListener;
        System.arraycopy(updateListeners, 0, allListeners, 1, updateListeners.length);
        kFactorSelectionListener = new KFactorSelectionListener(allListeners);

        calibrationArea = RBRComposite.getFillingHorizontal(parent);
        offsetListener = new UserOffsetListener(channel, updateListeners);
        slopeListener = new UserSlopeListener(channel, updateListeners);

        // Kept as its own container so updateKFactorTable can clear and refill it without touching
        // the table or the Gen4 fields.
        kFactorComposite = RBRComposite.getWithoutMargins(calibrationArea);
        createKFactorCombo(kFactorComposite, channel);
        createCoefficientTable(calibrationArea, updateListeners);
        createGen4Widgets(calibrationArea, updateListeners);
    }

    @Override
    public void dispose() {
        calibrationArea.dispose();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The offset and slope fields stay null when createGen4Widgets returns early, and update
        // may have disposed the table, so each widget goes through Accessible.of.
        Accessible.of(viewer.getTable())
            .ifPresent(t -> t.setEnabled(enabled));
        Accessible.of(userOffsetText).ifPresent(t -> t.setEnabled(enabled));
        Accessible.of(userSlopeText).ifPresent(t -> t.setEnabled(enabled));
    }

    public void setSession(SensorCalibrationSession session) {
        this.session = session;
        // Stored as well, so a viewer recreated later receives the same session.
        if (viewer != null) viewer.setSession(session);
    }

    @Override
    public void update(L2RuskinChannel channel) {
        if (!calibrationVisible(channel)) {
            // The table is hidden by disposing it; the next visible update builds a new one in the
            // same coefficientTableComposite.
            viewer.dispose();
            viewer.getTable().dispose();
        } else {
            if (!WidgetUtilities.isAccessible(viewer.getTable())) {
                CalibrationCoefficientTable table = new CalibrationCoefficientTable(coefficientTableComposite);
                viewer = new CalibrationCoefficientTableViewer(table, updateListeners);
                viewer.setSession(session);
            }
            viewer.update(channel);
        }
        updateGen4Widgets(channel);
        updateKFactorTable(channel);
        // Stored last, so the internal listener refreshes with the channel just shown.
        this.channel = channel;
    }

    private boolean calibrationVisible(L2RuskinChannel channel) {
        // Hidden when there is no calibration. Also hidden when neither the channel nor the
        // session has core coefficients, unless the user has the factory role. Example: zero
        // coefficients, no session, no factory role gives false; the same with the factory role
        // gives true.
        if (channel.getCalibration() == null) {
            return false;
        } else {
            IL2Calibration sensorCalibration = (session != null)? session.getCalibration(channel.getLabel()): null;
            if (channel.getCalibration().getCoreCoefficients().length == 0
                && (sensorCalibration == null || sensorCalibration.getCoreCoefficients().length == 0)
                && !(RuntimeOptions.hasFactoryRole())) {
                return false;
            }
        }
        return true;
    }

    protected void createCoefficientTable(Composite parent, InstrumentUpdateListener[] updateListeners) {
        coefficientTableComposite = RBRComposite.getWithoutMargins(parent);
        CalibrationCoefficientTable table = new CalibrationCoefficientTable(coefficientTableComposite);
        viewer = new CalibrationCoefficientTableViewer(table, updateListeners);
    }

    private void createGen4Widgets(Composite parent, InstrumentUpdateListener[] updateListeners) {
        // The fields are built only when the constructor's channel has a Gen4 calibration and is
        // not a system channel; in every other case they stay null for good.
        if (!(channel.getCalibration() instanceof IGen4Calibration && !channel.isSystem())) {
            return;
        }
        IGen4Calibration calibration = (IGen4Calibration) channel.getCalibration();

        Composite gen4Area = RBRGroup.getFillingHorizontal(parent, "");

        // The starting values use engineering format, while updateGen4Widgets later writes plain
        // String.valueOf text.
        userOffsetText = RBRText.getFilling(gen4Area,
                                            true,
                                            Messages.GenericCalibrationComposite_OFFSET,
                                            L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibration.getUserOffset()),
                                            Messages.GenericCalibrationComposite_OFFSET_TOOLTIP,
                                            offsetListener);
        userSlopeText = RBRText.getFilling(gen4Area,
                                           true,
                                           Messages.GenericCalibrationComposite_SLOPE,
                                           L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibration.getUserSlope()),
                                           Messages.GenericCalibrationComposite_SLOPE_TOOLTIP,
                                           slopeListener);
    }

    private void createKFactorCombo(Composite parent, L2RuskinChannel channel) {
        // A channel without k-factors gets no combo, and the container stays empty.
        if (channel == null || !channel.hasKFactors()) return;

        Combo kFactorCombo = RBRCombo.getEmpty(parent, Messages.CalibrationCoefficentPage_LABEL_K_FACTOR, kFactorSelectionListener);
        populateKFactorCombo(kFactorCombo, channel);
        kFactorCombo.requestLayout();
    }

    private void populateKFactorCombo(Combo kFactorCombo, L2RuskinChannel channel) {
        List<KFactor> factors = channel.getKFactors();
        for (KFactor factor : factors) {
            // Only available factors are listed, and each display text keys its factor so the
            // selection listener can find it.
            if (factor.isAvailable()) {
                String text = factor.getDisplayText();
                kFactorCombo.add(text);
                kFactorCombo.setData(text, factor);
            }
        }
        // The listener must know the channel before the selection below is made.
        kFactorSelectionListener.setChannel(channel);
        KFactor selected = channel.getSelectedKFactor();
        kFactorCombo.select(kFactorCombo.indexOf(selected.getDisplayText()));
    }

    private void updateGen4Widgets(L2RuskinChannel channel) {
        if (channel == null) {
            return;
        }
        if (!(channel.getCalibration() instanceof IGen4Calibration)) {
            return;
        }
        // The type check reads the stored calibration, but the shown values come from the
        // temporary calibration, so pending edits appear in the fields.
        IGen4Calibration calibration = (IGen4Calibration) channel.getTemporaryCalibration();
        Accessible.of(userOffsetText).ifPresent(text -> {
            offsetListener.setChannel(channel);
            // A focused field is left alone so a refresh does not overwrite what the user is
            // typing; the listener's channel is still updated first.
            if (text.isFocusControl()) return;
            String userOffset = String.valueOf(calibration.getUserOffset());
            // Text and hint are only rewritten when the value changed.
            if (!text.getText().equals(userOffset)) {
                text.setMessage(userOffset);
                text.setText(userOffset);
            }
        });

        Accessible.of(userSlopeText).ifPresent(text -> {
            slopeListener.setChannel(channel);
            if (text.isFocusControl()) return;
            String userSlope = String.valueOf(calibration.getUserSlope());
            if (!text.getText().equals(userSlope)) {
                text.setMessage(userSlope);
                text.setText(userSlope);
            }
        });
    }

    private void updateKFactorTable(L2RuskinChannel channel) {
        // The combo is rebuilt from scratch on every update, so disposing all children removes the
        // old combo and anything created with it.
        for (Control child : kFactorComposite.getChildren()) {
            child.dispose();
        }
        createKFactorCombo(kFactorComposite, channel);
    }

    private class UpdateListener implements InstrumentUpdateListener {
        @Override
        public void update() {
            GenericCalibrationComposite.this.update(GenericCalibrationComposite.this.channel);
        }
    }
}
