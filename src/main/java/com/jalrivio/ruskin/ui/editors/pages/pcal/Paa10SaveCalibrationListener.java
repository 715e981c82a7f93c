package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.paa10.Paa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.common.job.calibration.SaveCalibrationJob;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

/**
 * Manages the save button for a PAA10 validation page. Disables the button
 * while the save runs and restores it when the job finishes. Validation data is
 * supplied by the caller.
 */
public class Paa10SaveCalibrationListener extends SelectionAdapter {

	/**
	 * Restored after the job, whatever the result; this must match the label passed to
	 * RBRButton.getPush.
	 */
	private static final String SAVE_LABEL = "Save";
	private static final String SAVING_LABEL = "Saving...";

	private final Supplier<Paa10PressureCalibrationValidationData> dataSupplier;
	private final Consumer<SaveCalibrationJob> onComplete;

	/**
	 * Creates a new listener.
	 *
	 * @param dataSupplier Supplies the latest PAA10 validation data at the time the
	 *                     save button is pressed.
	 * @param onComplete   Invoked once the save job has finished, with its result.
	 *                     Must be non-null.
	 */
	public Paa10SaveCalibrationListener(
			Supplier<Paa10PressureCalibrationValidationData> dataSupplier,
			Consumer<SaveCalibrationJob> onComplete) {
		this.dataSupplier = Objects.requireNonNull(dataSupplier, "dataSupplier cannot be null");
		this.onComplete = Objects.requireNonNull(onComplete, "onComplete cannot be null");
	}

	/**
	 * Saves the calibration and manages the button's state.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		Paa10PressureCalibrationValidationData data = dataSupplier.get();
		// Fails before the button is changed, so a null never leaves the button stuck showing
		// "Saving...".
		Objects.requireNonNull(data, "dataSupplier returned null");

		Button button = (Button) e.widget;
		button.setEnabled(false);
		button.setText(SAVING_LABEL);
		button.requestLayout();

		// data.save() returns a Job; the cast in done assumes it is a SaveCalibrationJob.
		Job job = data.save();
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// done runs on a job thread, so widget updates and the callback are moved to the
				// UI thread.
				Display.getDefault().asyncExec(() -> {
					if (!button.isDisposed()) {
						button.setText(SAVE_LABEL);
						button.setEnabled(true);
						button.requestLayout();
					}
					// Called even when the button is disposed, so the owner can always clear its
					// saving state.
					onComplete.accept((SaveCalibrationJob) job);
				});
			}
		});
	}
}
