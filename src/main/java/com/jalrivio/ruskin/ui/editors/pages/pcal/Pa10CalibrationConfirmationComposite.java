/*
 * Builds the controls that confirm a PA10 calibration for one dataset, under a host composite made
 * from the given parent. These are a tank-head checkbox, one head value per run, an optional
 * start-or-end-of-run pipe-off choice with read-only per-run figures, a Save button, and a single
 * result line. Changing the head checkbox or the pipe-off choice revalidates with this instance's
 * fixed method and criteria, keeps the result in shownData, and publishes it asynchronously as a
 * completed-validation event for other listeners. If revalidation fails, the controls return to
 * shownData and the error is shown in red. refresh() brings the controls in line with new data,
 * and a changed calibration plateau annotation clears any earlier save result.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10AcceptanceCriteria;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10CorrectionMethod;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PipeOffPair;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidator;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10Run;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationCompletedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.job.calibration.SaveCalibrationJob;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Controls for confirming a PA10 calibration: tank head, pipe-off pair choice and saving.
 */
public class Pa10CalibrationConfirmationComposite {
    /**
     * Format string for the tank head labels.
     */
    private static final String HEAD_VALUE_FORMAT = "%.4f dbar";

    /**
     * Format string for one pipe-off pair's atmospheric error and measured tank head.
     */
    private static final String PAIR_VALUE_FORMAT = "PAtm error %+.4f dbar, head %.4f dbar";

    /**
     * Taken from the initial data; every revalidation, save and event filter uses this dataset.
     */
    private final RSKDataset dataset;
    /**
     * Fixed for the lifetime of the instance and passed to every revalidation, including the one
     * run on Save.
     */
    private final Pa10CorrectionMethod method;
    private final Pa10AcceptanceCriteria criteria;
    private final Composite host;
    private final EventManager eventManager = new EventManager(this);

    private Button headCheckbox;
    /**
     * One label per run head, in run order, filled in by buildWidgets() and updated by refresh().
     */
    private final List<Label> headValueLabels = new ArrayList<>();

    /**
     * Both stay null when the initial data lacks start and end pairs, so code that touches them
     * checks for null first.
     */
    private Button startOfRunButton;
    private Button endOfRunButton;

    private Button saveButton;
    /**
     * The single slot for either a save-success or an error message; clearResult() empties it
     * before anything new is shown.
     */
    private Label resultLabel;

    /**
     * The data the controls currently reflect.
     */
    private Pa10PressureCalibrationValidationData shownData;

    public Pa10CalibrationConfirmationComposite(Composite parent,
            Pa10PressureCalibrationValidationData initialData) {
        // Defaults to the linear correction method and, through the next constructor, to sensor
        // full-scale criteria.
        this(parent, initialData, Pa10CorrectionMethod.LINEAR);
    }

    public Pa10CalibrationConfirmationComposite(Composite parent,
            Pa10PressureCalibrationValidationData initialData,
            Pa10CorrectionMethod method) {
        this(parent, initialData, method, Pa10AcceptanceCriteria.SENSOR_FULL_SCALE);
    }

    public Pa10CalibrationConfirmationComposite(Composite parent,
            Pa10PressureCalibrationValidationData initialData,
            Pa10CorrectionMethod method,
            Pa10AcceptanceCriteria criteria) {
        this.dataset = initialData.getDataset();
        // Null method or criteria fail here, before any widget is built.
        this.method = Objects.requireNonNull(method);
        this.criteria = Objects.requireNonNull(criteria);
        this.host = RBRComposite.get(parent);
        this.shownData = initialData;
        buildWidgets(initialData);

        // Event subscription ends when the host is disposed, for example when the analysis page
        // disposes its children to draw a new result.
        host.addDisposeListener(e -> eventManager.dispose());
    }

    /**
     * Clears the result of a previous save when a calibration plateau annotation of this dataset
     * changes.
     */
    @Subscribe
    public void onAnnotationChanged(DatasetChartingModelAnnotationChangedEvent event) {
        // Annotation events are matched to this dataset by its full file path.
        if (!Objects.equals(event.getDatasource(), dataset.getFileFullPath())) {
            return;
        }
        final Annotation annotation = event.getAnnotation();
        if (annotation == null) {
            return;
        }
        // Only calibration plateau changes clear the result; other annotation types and null
        // annotations are ignored.
        if (annotation.getAnnotationType() != AnnotationType.CALIBRATION_PLATEAU) {
            return;
        }
        clearResult();
    }

    /**
     * Refresh the controls with newly computed data.
     * @param data
     */
    public void refresh(Pa10PressureCalibrationValidationData data) {
        // The widgets are disposed together with the host, so a late refresh does nothing.
        if (headCheckbox.isDisposed()) {
            return;
        }
        shownData = data;
        headCheckbox.setSelection(data.isHeadApplied());
        // The radios exist only if the initial data had start and end pairs.
        if (startOfRunButton != null) {
            startOfRunButton.setSelection(data.getPipeOffPair() == Pa10PipeOffPair.START_OF_RUN);
            endOfRunButton.setSelection(data.getPipeOffPair() == Pa10PipeOffPair.END_OF_RUN);
        }
        // Any earlier save or error message no longer matches the new data.
        clearResult();
        List<Double> heads = data.getRunHeads();
        // Updates only as many labels as both lists share. With 2 labels and 3 heads, only the
        // first two are updated, because no labels are added here.
        for (int i = 0; i < headValueLabels.size() && i < heads.size(); i++) {
            headValueLabels.get(i).setText(String.format(HEAD_VALUE_FORMAT, heads.get(i)));
            headValueLabels.get(i).requestLayout();
        }
    }

    private void buildPipeOffPairLabel(Composite controls,
            String title,
            Pa10PressureCalibrationValidationData data,
            Pa10Run run,
            Pa10PipeOffPair pair) {
        // Shows the atmospheric error of the pair's atmospheric plateau and the head that pair
        // measures, both for the given run.
        RBRLabel.get(controls, title,
                "The as-found sensor reading minus the atmospheric reference at this pair's "
                        + "atmospheric plateau, and the tank head this pair measures (pipe-off minus "
                        + "atmospheric reading).",
                String.format(PAIR_VALUE_FORMAT, data.getAtmosphereError(run.getAtmosphere(pair)),
                        data.getTankHead(run, pair)),
                "");
    }

    private void buildPipeOffPairWidgets(Composite controls,
            Pa10PressureCalibrationValidationData initialData) {
        Composite labelled = RBRComposite.getLabelledGenericComposite(controls, true,
                "Atmosphere and head from",
                "Which pipe-off and atmospheric plateaus supply the atmospheric calibration point "
                        + "and the tank head: those captured before the program, while the sensor is "
                        + "settled at atmospheric pressure, or those captured after it.");
        Composite choice = RBRComposite.getColumnedWithoutMargins(labelled, 2);
        // SWT sends a selection event both to the radio that is turned off and to the one turned
        // on. The getSelection() test lets only the newly chosen button act.
        this.startOfRunButton = RBRButton.getRadio(choice, "Start of run", "", new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (Pa10CalibrationConfirmationComposite.this.startOfRunButton.getSelection()) {
                    onPipeOffPairSelected(Pa10PipeOffPair.START_OF_RUN);
                }
            }
        });

        this.endOfRunButton = RBRButton.getRadio(choice, "End of run", "", new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (Pa10CalibrationConfirmationComposite.this.endOfRunButton.getSelection()) {
                    onPipeOffPairSelected(Pa10PipeOffPair.END_OF_RUN);
                }
            }
        });

        // Sets the initial state directly; setSelection() does not fire the listeners, so nothing
        // is recomputed here.
        startOfRunButton.setSelection(initialData.getPipeOffPair() == Pa10PipeOffPair.START_OF_RUN);
        endOfRunButton.setSelection(initialData.getPipeOffPair() == Pa10PipeOffPair.END_OF_RUN);

        // Read-only: each run's start and end pair atmospheric error and measured head,
        // labelled by its run when there is more than one.
        List<Pa10Run> runs = initialData.getRuns();
        for (int i = 0; i < runs.size(); i++) {
            Pa10Run run = runs.get(i);
            // Runs without both pairs are skipped, but numbering still follows list position. With
            // the first of two runs lacking pairs, the labels read "Start of run 2" and "End of
            // run 2".
            if (!run.hasStartAndEndPairs()) {
                continue;
            }
            String suffix = runs.size() == 1 ? "" : " " + (i + 1);
            buildPipeOffPairLabel(controls, "Start of run" + suffix,
                    initialData, run, Pa10PipeOffPair.START_OF_RUN);
            buildPipeOffPairLabel(controls, "End of run" + suffix,
                    initialData, run, Pa10PipeOffPair.END_OF_RUN);
        }
    }

    private void buildWidgets(Pa10PressureCalibrationValidationData initialData) {
        // Two columns, so each labelled control takes one row.
        Composite controls = RBRComposite.getColumnedWithoutMargins(this.host, 2);

        this.headCheckbox = RBRButton.getCheck(
                controls,
                "Apply tank head",
                "When checked, the water-column pressure between the reference gauge and the "
                        + "instrument is calculated from the pipe-off and atmospheric plateaus and "
                        + "added to the reference readings. Uncheck to compare the sensor directly "
                        + "against the reference gauge.",
                initialData.isHeadApplied(),
                new EventListener[]{new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        onHeadToggled();
                    }
                }});

        final List<Double> heads = initialData.getRunHeads();
        for (int i = 0; i < heads.size(); i++) {
            // With a single run the title has no number; otherwise runs are numbered from 1 in
            // list order.
            String title = heads.size() == 1 ? "Tank head" : "Tank head run " + (i + 1);
            headValueLabels.add(RBRLabel.get(controls, title,
                    "Water-column pressure between the reference gauge and the instrument for this "
                            + "run, added to the reference reading to give the expected sensor "
                            + "pressure shown on the cards, so the annotation's reference (the raw "
                            + "gauge reading) is lower by this amount.",
                    String.format(HEAD_VALUE_FORMAT, heads.get(i)), ""));
        }
        // The pipe-off choice is built only when the data has start and end pairs.
        if (initialData.hasStartAndEndPairs()) {
            buildPipeOffPairWidgets(controls, initialData);
        }

        boolean isValid = true;
        // The supplier reads the checkbox when Save runs, so the data saved reflects the current
        // head setting and this instance's method and criteria.
        saveButton = RBRButton.getPush(
                controls,
                "Save",
                "", new EventListener[]{new Pa10SaveCalibrationListener(
                        () -> Pa10PressureCalibrationValidator.revalidate(dataset,
                                headCheckbox.getSelection(), method, criteria),
                        this::showSaveResult)});
        saveButton.setEnabled(isValid);
    }

    /**
     * Removes the save result label, if shown.
     */
    private void clearResult() {
        // Nothing to do if no message is shown or it was already disposed with the host.
        if (resultLabel == null || resultLabel.isDisposed()) {
            return;
        }
        resultLabel.dispose();
        resultLabel = null;
        // Lays out the host again so the space the message used is reclaimed.
        if (!host.isDisposed()) {
            host.layout(true, true);
        }
    }

    /**
     * Recompute the confirmation data and broadcast it.
     */
    private void onHeadToggled() {
        recomputeAndBroadcast();
    }

    private void onPipeOffPairSelected(Pa10PipeOffPair pair) {
        // revalidate() takes no pair argument, so the chosen pair is stored for the dataset before
        // recomputing.
        Pa10PressureCalibrationValidator.setPipeOffPair(dataset, pair);
        recomputeAndBroadcast();
    }

    private void recomputeAndBroadcast() {
        Pa10PressureCalibrationValidationData recomputed;
        try {
            recomputed = Pa10PressureCalibrationValidator
                    .revalidate(dataset, headCheckbox.getSelection(), method, criteria);
        } catch (IllegalStateException e) {
            // Controls return to the data still shown, and the error is reported.
            if (startOfRunButton != null) {
                // Puts back the pair of the still-shown data, undoing the choice just stored in
                // onPipeOffPairSelected(); skipped when there are no radios.
                Pa10PressureCalibrationValidator.setPipeOffPair(dataset, shownData.getPipeOffPair());
            }
            // Resets the checkbox and radios to shownData. This must come before showError(),
            // because refresh() clears the result label and would remove the error.
            refresh(shownData);
            showError("Could not recompute the calibration: " + e.getMessage());
            return;
        }
        // shownData moves forward only after a successful revalidation, so a later failure can
        // roll back to it.
        shownData = recomputed;
        clearResult();
        /* Re-broadcast so listeners update with the new data. */
        EventManager.async(new CalibrationValidationCompletedEvent(dataset, CalibrationValidationType.PA10,
                recomputed));
    }

    private void showError(String message) {
        clearResult();
        // With the host disposed, there is nowhere to show the message.
        if (host.isDisposed()) {
            return;
        }
        resultLabel = RBRLabel.get(host, false, null, message);
        resultLabel.setForeground(host.getDisplay().getSystemColor(SWT.COLOR_RED));
        host.layout(true, true);
    }

    private void showSaveResult(SaveCalibrationJob job) {
        clearResult();
        // A failed save shows nothing here; any earlier message is still cleared.
        if (host.isDisposed() || !job.isSaveSucceeded()) {
            return;
        }
        resultLabel = RBRLabel.get(host, false, null, job.getSuccessMessage());
        resultLabel.setForeground(host.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
        host.layout(true, true);
    }
}
