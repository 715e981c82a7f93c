package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.paa10.Paa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.calibration.validation.paa10.Paa10PressureCalibrationValidator;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.job.calibration.SaveCalibrationJob;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.ui.swt.widgets.Label;
import com.jalrivio.ruskin.ui.widgets.RBRButton;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;

import java.util.EventListener;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * UI element composite containing the PAA10 validation confirmation widgets.
 */
public class Paa10CalibrationConfirmationComposite {

	/** Message shown when the atmosphere segment StdDev is out of range. */
	private static final String STDDEV_ERROR_MESSAGE = "Atmospheric std dev out of range. You must locate a more stable region";

	/**
	 * dataset is taken from the initial data and stays fixed, while data is replaced on each
	 * plateau revalidation.
	 */
	private final RSKDataset dataset;
	private final Composite host;
	private final EventManager eventManager = new EventManager(this);

	/** Current validation data, refreshed when the calibration plateau changes. */
	private Paa10PressureCalibrationValidationData data;

	private Label errorLabel;
	private Label resultLabel;
	private Button saveButton;
	private boolean saving;

	/**
	 * Creates a new {@link Paa10CalibrationConfirmationComposite} instance.
	 *
	 * @param parent      The parent {@link Composite} for the created composite.
	 * @param initialData The initial PAA10 validation data.
	 */
	public Paa10CalibrationConfirmationComposite(Composite parent,
			Paa10PressureCalibrationValidationData initialData) {
		this.dataset = initialData.getDataset();
		this.data = initialData;
		this.host = RBRComposite.get(parent);

		buildWidgets();

		host.addDisposeListener(e -> eventManager.dispose());
	}

	/**
	 * Called when an annotation within the displayed dataset is changed. Only a
	 * changed calibration plateau triggers a re-validation; other annotation
	 * events are ignored.
	 */
	@Subscribe
	public void onAnnotationChanged(DatasetChartingModelAnnotationChangedEvent event) {
		if (!Objects.equals(event.getDatasource(), dataset.getFileFullPath())) {
			return;
		}

		Annotation annotation = event.getAnnotation();
		if (annotation == null) {
			return;
		}

		if (annotation.getAnnotationType() != AnnotationType.CALIBRATION_PLATEAU) {
			return;
		}

		// Uses the plateau's start and end directly, so every plateau change replaces the data
		// even while a save is running.
		data = Paa10PressureCalibrationValidator.revalidate(dataset, annotation.getStart(), annotation.getEnd());

		// Show the atmosphere reference pressure on the plateau, if one was found
		double reference = data.getAtmosphereReferencePressure();
		// A NaN reference means none was found, and the plateau display is then left as it is.
		if (!Double.isNaN(reference)) {
			annotation.setCalibrationReferenceForDisplay(reference,
					dataset.getChannel(data.getChannelIndex() - 1).getUnits());
		}

		refreshWidgets();
	}

	/**
	 * Builds and places the widgets for this PAA10 validation composite. This
	 * method is called once when this composite is created.
	 */
	private void buildWidgets() {
		// Saving is only enabled while the atmosphere std dev is in range
		boolean atmosphereValid = data.isAtmosphericStandardDeviationValid();

		if (!atmosphereValid) {
			errorLabel = RBRLabel.getError(host, STDDEV_ERROR_MESSAGE);
		}

		saveButton = RBRButton.getPush(host, "Save", "",
				new EventListener[] {
						new Paa10SaveCalibrationListener(this::beginSave, this::onSaveComplete) });
		// The button is enabled only if the atmospheric standard deviation is valid.
		saveButton.setEnabled(atmosphereValid);
	}

	/**
	 * Marks a save as in progress and supplies the data to save.
	 */
	private Paa10PressureCalibrationValidationData beginSave() {
		// Set when the listener reads the data, so refreshWidgets keeps the button disabled until
		// the save finishes.
		saving = true;
		return data;
	}

	/**
	 * Restores interactivity and reports the outcome of a finished save.
	 */
	private void onSaveComplete(SaveCalibrationJob job) {
		saving = false;

		if (!host.isDisposed() && saveButton != null && !saveButton.isDisposed()) {
			// Enabling depends on validity again, overriding the listener, which re-enables the
			// button whatever the data state.
			saveButton.setEnabled(data.isAtmosphericStandardDeviationValid());
		}

		showSaveResult(job);
	}

	/**
	 * Refreshes the widget states from the current validation data. Called after
	 * the data is re-validated.
	 */
	private void refreshWidgets() {
		if (host.isDisposed() || saveButton == null || saveButton.isDisposed()) {
			return;
		}

		// Any displayed save result refers to the old data
		clearResult();

		boolean valid = data.isAtmosphericStandardDeviationValid();
		// A revalidation during a save must not re-enable the button that the listener disabled.
		saveButton.setEnabled(valid && !saving);

		boolean requiresLayout = false;

		// Add or remove the atmospheric stddev error label
		if (!valid) {
			if (errorLabel == null || errorLabel.isDisposed()) {
				errorLabel = RBRLabel.getError(host, STDDEV_ERROR_MESSAGE);
				requiresLayout = true;
			}
		} else if (errorLabel != null && !errorLabel.isDisposed()) {
			errorLabel.dispose();
			errorLabel = null;
			requiresLayout = true;
		}

		// If the error label appeared or disappeared, the composite needs to reflow
		if (requiresLayout) {
			host.layout(true, true);
		}
	}

	/**
	 * Shows the success message in dark green if the finished save succeeded.
	 *
	 * @param job The completed save job.
	 */
	private void showSaveResult(SaveCalibrationJob job) {
		// Runs before the disposal check; clearResult checks disposal on its own.
		clearResult();

		if (host.isDisposed()) {
			return;
		}

		if (job.isSaveSucceeded()) {
			resultLabel = RBRLabel.get(host, false, null, job.getSuccessMessage());
			resultLabel.setForeground(host.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
			host.layout(true, true);
		}
	}

	/**
	 * Disposes the currently displayed save result message, if any.
	 */
	private void clearResult() {
		if (resultLabel == null || resultLabel.isDisposed()) {
			return;
		}

		resultLabel.dispose();
		resultLabel = null;

		if (!host.isDisposed()) {
			host.layout(true, true);
		}
	}
}
