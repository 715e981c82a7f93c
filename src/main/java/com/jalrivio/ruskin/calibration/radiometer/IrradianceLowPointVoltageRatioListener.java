/*
 * Handles a check button that sets whether the low core calibration point uses a fixed
 * zero-corrected voltage ratio. After each toggle it recomputes the model's coefficients.
 */
package com.jalrivio.ruskin.calibration.radiometer;

import com.jalrivio.ruskin.ui.listeners.DoubleValueListener;

import java.util.Objects;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

public class IrradianceLowPointVoltageRatioListener extends DoubleValueListener implements SelectionListener {
	private final IrradianceCalibrationModel model;

	public IrradianceLowPointVoltageRatioListener(IrradianceCalibrationModel model) {
		super();
		// A null model fails here with NullPointerException rather than on the first selection.
		this.model = Objects.requireNonNull(model);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		CalibrationPoint point = model.getLowCoreCalibrationPoint().get();
		if (point == null) {
			return;
		}

		// The event's widget must be a Button; its checked state becomes the point's setting.
		boolean selection = ((Button)event.widget).getSelection();
        point.setFixedZeroCorrectedVoltageRatio(selection);
        model.calculateCoefficients();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// A default selection is handled exactly like a normal selection.
		this.widgetSelected(event);
	}
}
