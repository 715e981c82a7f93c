/*
 * Wraps a single check button that shows and sets whether the gen4 instrument stores data in
 * calibration format. The constructor builds the button at once. Callers then call update whenever
 * the instrument model changes, which keeps the button in step with the model's storage mode and
 * enabled state.
 */
package com.jalrivio.ruskin.ui.instrument;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.gen4.calibration.listener.CalibrationOutputSelectionListener;
import com.jalrivio.ruskin.ui.model.gen4.Gen4ClientModel;
import com.jalrivio.ruskin.ui.widgets.Accessible;
import com.jalrivio.ruskin.ui.widgets.RBRButton;

import java.util.EventListener;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CalibrationDeploymentComposite {

	private final Gen4ClientModel instrument;

	private Button calibrationDeploymentButton;

	public CalibrationDeploymentComposite(Composite parent, Gen4ClientModel instrument) {
		
		// Without the factory role this only raises a warning. The button is still built.
		if(!RuntimeOptions.hasFactoryRole()) {
			UserNotification.warn("Factory user only feature called", CalibrationDeploymentComposite.class.getSimpleName()); 
		}
		
		this.instrument = instrument;
		create(parent);
	}

	public void update() {
		// The body runs only when Accessible.of yields the button, so calling update before
		// create, or with no usable button, changes nothing.
		Accessible.of(calibrationDeploymentButton).ifPresent(button -> {
			// The check can be changed only while the instrument reports itself as not enabled.
			button.setEnabled(!this.instrument.isEnabled());
			// This parses as (!selection) == isCalibration, which is true exactly when the check
			// differs from the model. For example, an unchecked box with calibration mode on gives
			// true == true, so the box is set to checked. Matching states are left alone.
			if (!button.getSelection() == instrument.getStorageMode().isCalibration()) {
				button.setSelection(instrument.getStorageMode().isCalibration());
			}
		});
	}

    private void create(Composite parent) {
	
    	// The check starts in the model's current calibration state. A
    	// CalibrationOutputSelectionListener built on the same instrument receives the user's
    	// changes.
    	calibrationDeploymentButton = RBRButton.getCheck(parent, Messages.CalibrationGroup_CALIBRATION_DATA_FORMAT,
				Messages.CalibrationGroup_CALIBRATION_DATA_FORMAT_TOOLTIP,
				instrument.getStorageMode().isCalibration(),
				new EventListener[] { new CalibrationOutputSelectionListener(instrument) });
	}

}
