/*
 * Click handler for a save button. It reads the current validation data from the supplier,
 * disables the button and relabels it, and starts the job returned by data.save(). When the job
 * finishes, it restores the button on the UI thread and passes the job to onComplete.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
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

public class Pa10SaveCalibrationListener extends SelectionAdapter {

    private static final String SAVE_LABEL = "Save";
    private static final String SAVING_LABEL = "Saving...";

    private final Supplier<Pa10PressureCalibrationValidationData> dataSupplier;
    private final Consumer<SaveCalibrationJob> onComplete;

    public Pa10SaveCalibrationListener(
            Supplier<Pa10PressureCalibrationValidationData> dataSupplier, Consumer<SaveCalibrationJob> onComplete) {
        // Both callbacks are checked when the listener is built; the supplier's result is checked
        // separately on each click.
        this.dataSupplier = Objects.requireNonNull(dataSupplier, "dataSupplier cannot be null");
        this.onComplete = Objects.requireNonNull(onComplete, "onComplete cannot be null");
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Pa10PressureCalibrationValidationData data = dataSupplier.get();
        Objects.requireNonNull(data, "dataSupplier returned null");

        // The cast requires this listener to be attached only to a Button.
        Button button = (Button) e.widget;
        // Disabling the button keeps a second click from starting another save while this one
        // runs.
        button.setEnabled(false);
        button.setText(SAVING_LABEL);
        button.requestLayout();

        Job job = data.save();
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // done is called off the UI thread, so the button and callback work is posted to
                // the display thread.
                Display.getDefault().asyncExec(() -> {
                    // The button may have been disposed while the job ran; in that case onComplete
                    // is still called.
                    if (!button.isDisposed()) {
                        button.setText(SAVE_LABEL);
                        button.setEnabled(true);
                        button.requestLayout();
                    }
                    // onComplete receives the job cast to SaveCalibrationJob, so data.save() must
                    // return that type.
                    onComplete.accept((SaveCalibrationJob) job);
                });
            }
        });
    }

}
