package com.jalrivio.ruskin.ui.charting.ui.action;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The create annotation menu.
 *
 * Create a menu with options for new comment, gps, profile, calibration,
 * exclusion
 *
 */
public class CreateAnnotationMenuCreator extends MenuCreator {
	public CreateAnnotationMenuCreator(ModelProvider model) {
		super(model);
	}

	/**
	 * List all annotation creation options.
	 *
	 * Most options are enabled always, but calibration is only enabled if a
	 * visible channel can be calibrated using annotations.
	 */
	@Override
	protected void addItemsToMenu(Menu parent) {
		// Insertion order here is the order the items appear in the menu.
		List<AnnotationType> types = new ArrayList<>();
		types.add(AnnotationType.COMMENT);
		types.add(AnnotationType.GPS);
		types.add(AnnotationType.PROFILE);
		// Calibration is listed only for a calibration facility or when the model has
		// user-calibratable channels.
		if (showCalibrationOption()) {
			types.add(AnnotationType.CALIBRATION);
		}
		types.add(AnnotationType.EXCLUSION);
		for (final AnnotationType type : types) {
			final MenuItem item = new MenuItem(parent, SWT.PUSH);
			// Even when listed, the item stays disabled unless a visible channel can be calibrated
			// using annotations.
			if (AnnotationType.CALIBRATION == type && !hasChannelCalibratedByAnnotation()) {
				// Disable calibration to indicate that no calibration-enabled channels exist
				item.setEnabled(false);
			}
			item.setText(type.toPrettyName());
			item.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					// Nothing to do
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The loop variable is final, so each listener starts annotation mode for its
					// own type.
					getModel().beginAnnotationMode(type);
				}
			});
		}
	}

	private boolean hasChannelCalibratedByAnnotation() {
		return getModel().getChannels().stream()
				.anyMatch(c -> !c.isHidden() && c.isCalibratableUsingAnnotations());
	}

	private boolean showCalibrationOption() {
		// Either condition alone is enough to show the option.
		if (RuntimeOptions.isCalibrationFacility() || getModel().hasUserCalibratableChannels()) {
			return true;
		}
		return false;
	}
}
