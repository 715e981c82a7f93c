/*
 * Editor page that displays PA10 pressure calibration validation results for the one dataset it
 * was built with, driven entirely by events. createFormContent() sets up an empty container. A
 * completed-validation event for this dataset fills it with status cards and a confirmation
 * composite, always in the offset, per-range view; data that arrives before the container exists
 * is parked in pendingData and drawn once the container is created. A failed-validation event, or
 * a failed revalidation, replaces the contents with an error label. Reflow requests are honoured
 * only while the page is active and its form is still usable.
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
import com.jalrivio.ruskin.common.events.ui.swt.FormReflowRequestedEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRForm;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.WidgetUtilities;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class Pa10CalibrationAnalysisPage extends FormPage {

    private Composite main;
    /**
     * Holds only the latest result that arrived before main existed; a later event overwrites it,
     * and an error clears it.
     */
    private Pa10PressureCalibrationValidationData pendingData;

    /**
     * Disposed in dispose() before the page itself.
     */
    private final EventManager eventManager = new EventManager(this);

    private final RSKDataset dataset;

    public Pa10CalibrationAnalysisPage(FormEditor editor, RSKDataset dataset) {
        super(editor, "PA10", "PA10");
        this.dataset = dataset;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        final ScrolledForm form = RBRForm.getPageForm(managedForm);
        // Only the empty container is created here; cards appear once a
        // CalibrationValidationCompletedEvent for this dataset arrives; one that came earlier is
        // drawn here.
        main = RBRComposite.getBackground(form.getBody());
        if (pendingData != null) {
            createContent(main, pendingData);
            pendingData = null;
        }
    }

    /**
     * Removes the previous cards or error label first, so each new result replaces the old one
     * rather than stacking below it; the cards are created before the confirmation controls.
     */
    private void createContent(Composite main, Pa10PressureCalibrationValidationData data) {
        for (final Control child : main.getChildren()) {
            child.dispose();
        }
        new Pa10StatusCards(main, data);
        new Pa10CalibrationConfirmationComposite(main, data, Pa10CorrectionMethod.OFFSET,
                Pa10AcceptanceCriteria.PER_RANGE);
    }

    @Subscribe
    public void handle(FormReflowRequestedEvent event) {
        // Skips reflow while the page is inactive or its form has been disposed.
        if (!isActive() || !WidgetUtilities.isAccessible(getManagedForm().getForm())) {
            return;
        }
        getManagedForm().reflow(true);
    }

    /**
     * If the validation object matches our dataset, show the PA10 results. Otherwise
     * ignore it.
     */
    @Subscribe
    public void getAnalysis(CalibrationValidationCompletedEvent event) {
        // Ignores other validation types, other datasets, and payloads that are not PA10 data.
        if (event.getType() != CalibrationValidationType.PA10 || !dataset.equals(event.getDataset())
                || !(event.getValidationObject() instanceof Pa10PressureCalibrationValidationData)) {
            return;
        }

        Pa10PressureCalibrationValidationData data =
                (Pa10PressureCalibrationValidationData) event.getValidationObject();

        // Results produced with any other method or criteria are recomputed for this view, keeping
        // the head setting the data already had.
        if (data.getCorrectionMethod() != Pa10CorrectionMethod.OFFSET
                || data.getAcceptanceCriteria() != Pa10AcceptanceCriteria.PER_RANGE) {
            try {
                /* This page always shows the offset, per-range view. */
                data = Pa10PressureCalibrationValidator.revalidate(dataset, data.isHeadApplied(),
                        Pa10CorrectionMethod.OFFSET, Pa10AcceptanceCriteria.PER_RANGE);
            } catch (IllegalStateException ex) {
                // A failed revalidation is shown as an error in place of the cards.
                showError(ex.getMessage());
                return;
            }
        }

        // Before createFormContent() has run, or after the container is disposed, the data is
        // parked and drawn when the form content is created.
        if (main == null || main.isDisposed()) {
            pendingData = data;
            return;
        }
        createContent(main, data);
        // Lays out the new children and reflows the form so the scrolled area fits the new
        // content.
        main.layout(true, true);
        getManagedForm().reflow(true);
    }

    /**
     * If the failure matches our dataset, replace the cards with the error.
     */
    @Subscribe
    public void getAnalysis(CalibrationValidationFailedEvent event) {
        // Uses the same type and dataset filter as the completed-event handler.
        if (event.getType() != CalibrationValidationType.PA10
                || !dataset.equals(event.getDataset())) {
            return;
        }

        showError(event.getErrorMessage());
    }

    private void showError(String errorMessage) {
        // Clears parked data so a result older than this error is not drawn when the form content
        // is created later.
        pendingData = null;
        if (main == null || main.isDisposed()) {
            return;
        }
        for (final Control child : main.getChildren()) {
            child.dispose();
        }
        // The error label is placed in a fresh composite inside main, taking the place of the
        // disposed cards.
        RBRLabel.getError(RBRComposite.get(main), errorMessage);
        main.requestLayout();
        getManagedForm().reflow(true);
    }

    @Override
    public void dispose() {
        // Stops event delivery before the page's controls go away.
        eventManager.dispose();
        super.dispose();
    }
}
