/*
 * Form page that shows the PA10 pressure-calibration verification for one dataset: a title, then a
 * coefficient table and confirmation composite on the left with the point table on the right, or
 * an error label in their place. Results arrive through event subscriptions. A completed
 * validation whose correction method or acceptance criteria differ from this page's settings is
 * revalidated with the page's own settings before it is shown. Because events can arrive before
 * createFormContent runs, the latest data or error message is kept in fields and shown once main
 * exists. A calibration-plateau annotation change schedules a delayed revalidation on the
 * display's timer.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10AcceptanceCriteria;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10CorrectionMethod;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidator;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationCompletedEvent;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationFailedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.events.ui.swt.FormReflowRequestedEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class Pa10CalibrationTablePage extends FormPage {

    /**
     * Each annotation change cancels the pending revalidation and schedules a new one. A burst of
     * drag events therefore revalidates once, 60 ms after the last event.
     */
    private static final int REVALIDATE_DELAY_MS = 60;

    private final EventManager eventManager = new EventManager(this);
    /**
     * Held in a field so that timerExec(-1, revalidateTask) cancels the same instance that was
     * scheduled; a fresh method reference would not match the earlier one.
     */
    private final Runnable revalidateTask = this::revalidate;

    private final RSKDataset dataset;
    private final Pa10CorrectionMethod method;
    private final Pa10AcceptanceCriteria criteria = Pa10AcceptanceCriteria.SENSOR_FULL_SCALE;

    private Composite main;
    private Pa10PressureCalibrationValidationData data;
    /**
     * Kept so createFormContent can show an error that arrived before the page was built.
     */
    private String errorMessage;
    /**
     * True while main holds the error label, which makes createContent rebuild the widgets instead
     * of refreshing them.
     */
    private boolean errorShown;
    private Label title;
    private Pa10CoefficientTable coefficientTable;
    private Pa10CalibrationPointTable pointTable;
    private Pa10CalibrationConfirmationComposite confirmation;
    /**
     * The most recent plateau annotation, passed to refreshPlateauReference when the delayed
     * revalidation runs.
     */
    private Annotation draggedPlateau;

    public Pa10CalibrationTablePage(FormEditor editor, RSKDataset dataset) {
        this(editor, dataset, "PA10-Linear", "PA10 linear", Pa10CorrectionMethod.LINEAR);
    }

    public Pa10CalibrationTablePage(
            FormEditor editor, RSKDataset dataset, String id, String title, Pa10CorrectionMethod method) {
        super(editor, id, title);

        this.dataset = dataset;
        this.method = Objects.requireNonNull(method);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm form = RBRForm.getPageForm(managedForm);

        main = RBRComposite.getBackground(form.getBody());
        // Replays whichever result arrived before the form existed; an error takes precedence over
        // data.
        if (errorMessage != null) {
            showError(errorMessage);
        } else if (data != null) {
            createContent(data);
        }
    }

    @Override
    public void dispose() {
        // Disposing the event manager before the page is disposed stops further events from
        // reaching its widgets.
        eventManager.dispose();
        super.dispose();
    }

    @Subscribe
    public void getAnalysis(CalibrationValidationCompletedEvent event) {
        // Ignores results for other validation types or datasets, and any payload that is not PA10
        // data.
        if (event.getType() == CalibrationValidationType.PA10
                && dataset.equals(event.getDataset())
                && event.getValidationObject() instanceof Pa10PressureCalibrationValidationData) {
            Pa10PressureCalibrationValidationData received =
                    (Pa10PressureCalibrationValidationData) event.getValidationObject();
            // If revalidation fails, the error is shown and data keeps its previous value.
            if (received.getCorrectionMethod() != method || received.getAcceptanceCriteria() != criteria) {
                try {
                    received = Pa10PressureCalibrationValidator.revalidate(
                            dataset, received.isHeadApplied(), method, criteria);
                } catch (IllegalStateException e) {
                    this.errorMessage = e.getMessage();
                    showError(errorMessage);
                    return;
                }
            }

            data = received;
            errorMessage = null;
            createContent(data);
        }
    }

    @Subscribe
    public void getAnalysis(CalibrationValidationFailedEvent event) {
        if (event.getType() == CalibrationValidationType.PA10 && dataset.equals(event.getDataset())) {
            errorMessage = event.getErrorMessage();
            showError(errorMessage);
        }
    }

    @Subscribe
    public void handle(FormReflowRequestedEvent ignored) {
        // Reflow runs only for the active page whose form is still accessible.
        if (isActive() && WidgetUtilities.isAccessible(getManagedForm().getForm())) {
            getManagedForm().reflow(true);
        }
    }

    @Subscribe
    public void onAnnotationChanged(DatasetChartingModelAnnotationChangedEvent event) {
        // With no data yet there is no result to revalidate, so the event is dropped.
        if (Objects.equals(event.getDatasource(), dataset.getFileFullPath()) && data != null) {
            Annotation annotation = event.getAnnotation();
            if (annotation == null || annotation.getAnnotationType() != AnnotationType.CALIBRATION_PLATEAU) {
                return;
            }

            // The plateau is recorded before the widget check, so it is remembered even when no
            // revalidation can be scheduled.
            draggedPlateau = annotation;
            if (main == null || main.isDisposed()) {
                return;
            }

            Display display = main.getDisplay();
            display.timerExec(-1, revalidateTask);
            display.timerExec(REVALIDATE_DELAY_MS, revalidateTask);
        }
    }

    private void createContent(Pa10PressureCalibrationValidationData data) {
        if (main == null || main.isDisposed()) {
            return;
        }

        // Once the tables exist and no error is shown, they are updated in place, which keeps the
        // point table's scroll position and selection. After showError has nulled pointTable, the
        // next result rebuilds everything.
        if (pointTable != null && !errorShown) {
            refresh(data);
            return;
        }

        for (Control child : main.getChildren()) {
            child.dispose();
        }
        errorShown = false;
        this.data = data;

        title = RBRLabel.getTitle(main, false, createTitle(data));
        Composite tables = RBRComposite.getColumnedWithoutMargins(main, 2);
        tables.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite left = RBRComposite.getWithoutMargins(tables);
        left.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        coefficientTable = new Pa10CoefficientTable(left, data);
        confirmation = new Pa10CalibrationConfirmationComposite(left, data, method, criteria);
        pointTable = new Pa10CalibrationPointTable(tables, data);

        // Lays out the new children before asking the form to recompute its scrolled size.
        main.layout(true, true);
        getManagedForm().reflow(true);
    }

    private void refresh(Pa10PressureCalibrationValidationData data) {
        this.data = data;
        title.setText(createTitle(data));
        coefficientTable.update(data);
        confirmation.refresh(data);
        pointTable.update(data);
        // Only main is laid out here; the form is not reflowed as it is after a rebuild.
        main.layout(true, true);
    }

    private static String createTitle(Pa10PressureCalibrationValidationData data) {
        return String.format("Verification (%s)", data.getAcceptanceCriteriaDescription());
    }

    private void showError(String errorMessage) {
        if (main == null || main.isDisposed()) {
            return;
        }

        for (Control child : main.getChildren()) {
            child.dispose();
        }
        // Clearing the table reference makes the next createContent rebuild the widgets rather
        // than call update on disposed ones.
        pointTable = null;
        errorShown = true;

        RBRLabel.getError(RBRComposite.get(main), errorMessage);
        main.requestLayout();
        getManagedForm().reflow(true);
    }

    private void revalidate() {
        // Runs on the display thread from timerExec. The page may have been closed, or may have no
        // result, by the time the timer fires.
        if (main == null || main.isDisposed() || data == null) {
            return;
        }

        try {
            // The plateau reference must be refreshed before revalidating so that the new result
            // uses the dragged position. The head setting is taken from the last shown result.
            Pa10PressureCalibrationValidator.refreshPlateauReference(dataset, draggedPlateau);
            Pa10PressureCalibrationValidationData revalidated =
                    Pa10PressureCalibrationValidator.revalidate(dataset, data.isHeadApplied(), method, criteria);
            errorMessage = null;
            createContent(revalidated);
        } catch (IllegalStateException e) {
            this.errorMessage = e.getMessage();
            showError(errorMessage);
        }
    }

}
