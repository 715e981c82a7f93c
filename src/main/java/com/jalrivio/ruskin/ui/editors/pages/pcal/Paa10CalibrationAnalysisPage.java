package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.calibration.validation.paa10.Paa10PressureCalibrationValidationData;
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
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Page content is built only when a matching PAA10 validation event arrives; until then the page
 * holds just an empty background composite.
 */
public class Paa10CalibrationAnalysisPage extends FormPage {
	private Composite main;
	private Paa10PressureCalibrationValidationData pendingValidationData;
	private final EventManager eventManager = new EventManager(this);
	private final RSKDataset dataset;

	public Paa10CalibrationAnalysisPage(FormEditor editor, RSKDataset dataset) {
		super(editor, "PAA10", "PAA10"); // $NON-NLS-1$
		this.dataset = dataset;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		// Configures the page to have a scrollable form
		ScrolledForm form = RBRForm.getPageForm(managedForm);
		// main stays null until the form content is created; validation data that arrives before
		// then is kept and its content is created here.
		this.main = RBRComposite.getBackground(form.getBody());
		if (pendingValidationData != null) {
			createContent(main, pendingValidationData);
			pendingValidationData = null;
		}
	}

	/**
	 * Creates the content for this page.
	 * 
	 * @param main           The parent composite for this page.
	 * @param validationData The results of the validation.
	 */
	private void createContent(Composite main, Paa10PressureCalibrationValidationData validationData) {
		new Paa10CalibrationConfirmationComposite(main, validationData);
		new Paa10StatusCards(main, validationData);
	}

	/**
	 * Called when the form must reflow its content
	 */
	@Subscribe
	public void handle(FormReflowRequestedEvent event) {
		// Reflows only while the page is active and the form can still be accessed, so inactive or
		// disposed pages skip the work.
		if (this.isActive() && WidgetUtilities.isAccessible(getManagedForm().getForm())) {
			getManagedForm().reflow(true);
		}
	}

	/**
	 * When a validation analysis completed event is received for this page's
	 * dataset, the page content is created from the validation data.
	 * 
	 * @param event A notification that the validation completed, which includes
	 *              the validation data.
	 */
	@Subscribe
	public void getAnalysis(CalibrationValidationCompletedEvent event) {
		// The instanceof check also guards the cast below, so a completed event carrying other
		// data is ignored.
		if (event.getType() == CalibrationValidationType.PAA10 && dataset.equals(event.getDataset())
				&& event.getValidationObject() instanceof Paa10PressureCalibrationValidationData) {
			Paa10PressureCalibrationValidationData validationData = (Paa10PressureCalibrationValidationData) event
					.getValidationObject();
			if (main == null) {
				pendingValidationData = validationData;
				return;
			}
			createContent(main, validationData);
			main.requestLayout();
			getManagedForm().reflow(true);
		}
	}

	/**
	 * This method listens for events related to a failed validation of the dataset
	 * contained in this form.
	 * 
	 * @param event A notification that the validation failed, which includes an
	 *              error string.
	 */
	@Subscribe
	public void getAnalysis(CalibrationValidationFailedEvent event) {
		if (event.getType() == CalibrationValidationType.PAA10 && dataset.equals(event.getDataset())) {
			// The error label goes in a new child composite, and each failure event adds another
			// one.
			RBRLabel.getError(RBRComposite.get(main), event.getErrorMessage());
			// Request layout for the form and the body of the form as widgets are
			// dynamically added to the composite.
			main.requestLayout();
			getManagedForm().reflow(true);
		}
	}

	@Override
	public void dispose() {
		// Unsubscribes before the widgets are disposed, so no handler runs on a disposed page.
		eventManager.dispose();
		super.dispose();
	}
}
