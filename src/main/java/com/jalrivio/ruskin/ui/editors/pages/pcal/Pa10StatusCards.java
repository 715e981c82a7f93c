package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.calibration.validation.pa10.Pa10CorrectionMethod;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidationData;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureCalibrationValidator;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureData;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.Subscribe;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRLabel;
import com.jalrivio.ruskin.ui.widgets.builders.ScrolledCompositeBuilder;
import com.jalrivio.ruskin.ui.widgets.custom.card.status.Pa10ValidationCard;
import com.jalrivio.ruskin.ui.widgets.status.Status;
import com.jalrivio.ruskin.ui.widgets.status.StatusItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * A composite containing status cards relating to a PA10 pressure calibration
 * data object.
 */
public class Pa10StatusCards {
	/**
	 * Delay before a plateau change triggers revalidation; each new change within this window
	 * restarts it, so a drag only revalidates once it pauses.
	 */
	private static final int REVALIDATE_DELAY_MS = 60;
	private static final int CARD_SPACING = 10;
	private final Composite parent;
	private final RSKDataset dataset;
	private final EventManager eventManager = new EventManager(this);
	/**
	 * Held in a field so the same Runnable instance is passed to every timerExec call; cancelling
	 * with -1 only matches that identical instance.
	 */
	private final Runnable revalidateTask = this::revalidateAndRebuild;
	private Pa10PressureCalibrationValidationData data;
	private Annotation draggedPlateau;
	private ScrolledComposite scrolled;
	private Composite content;

	/**
	 * Creates a new {@link Pa10StatusCards} instance.
	 * 
	 * @param parent The parent {@link Composite} to create the cards under.
	 * @param data   The {@link Pa10PressureCalibrationValidationData} instance
	 *               containing data for the cards.
	 */
	public Pa10StatusCards(Composite parent, Pa10PressureCalibrationValidationData data) {
		this.parent = parent;
		this.dataset = data.getDataset();
		this.data = data;
		this.createContent();
		// Subscriptions are released when the parent goes away, so events stop reaching cards
		// whose widgets are gone.
		parent.addDisposeListener(e -> eventManager.dispose());
	}

	/**
	 * Called when an annotation within the displayed dataset is changed.
	 * 
	 * @param event The event object containing information regarding the change.
	 */
	@Subscribe
	public void onAnnotationChanged(DatasetChartingModelAnnotationChangedEvent event) {
		// Events for other open datasets arrive here too; only those whose datasource matches this
		// dataset's full path are handled.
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

		// Recorded before the disposal check so the latest plateau is kept even if no revalidation
		// gets scheduled.
		this.draggedPlateau = annotation;

		if (parent.isDisposed()) {
			return;
		}

		Display display = parent.getDisplay();
		// A negative delay cancels any pending run of the task, and the next line schedules it
		// afresh, debouncing rapid annotation events.
		display.timerExec(-1, revalidateTask);
		display.timerExec(REVALIDATE_DELAY_MS, revalidateTask);
	}

	/**
	 * Runs a revalidation of the PA10 pressure calibration data and rebuilds the
	 * content of this composite.
	 */
	private void revalidateAndRebuild() {
		// The timer can fire after the page closed, so a disposed parent ends the run before any
		// widget access.
		if (this.parent.isDisposed()) {
			return;
		}

		// Perform some revalidation and refresh the UI
		Pa10PressureCalibrationValidator.refreshPlateauReference(dataset, draggedPlateau);
		// The method, head setting and acceptance criteria are carried over from the previous
		// data, so only the plateau reference changes between runs.
		try {
			this.data = Pa10PressureCalibrationValidator.revalidate(dataset, data.isHeadApplied(),
					data.getCorrectionMethod(), data.getAcceptanceCriteria());
		} catch (IllegalStateException e) {
			// A failed fit shows its message in place of the cards until a later drag succeeds.
			if (content != null && !content.isDisposed()) {
				for (Control child : content.getChildren()) {
					child.dispose();
				}
				RBRLabel.getError(content, e.getMessage());
				this.parent.layout(true, true);
			}
			return;
		}
		this.rebuildContent();
	}

	/**
	 * Disposes the old content of this composite, and rebuilds it with the newest
	 * validation data.
	 */
	private void rebuildContent() {
		// scrolled is null only before the first createContent, and may be disposed with the
		// parent; either way there is nothing to rebuild.
		if (this.parent.isDisposed() || scrolled == null || this.scrolled.isDisposed()) {
			return;
		}

		// Dispose old cards and create and fill new cards
		for (Control child : scrolled.getChildren()) {
			// The scrolled composite itself is kept and reused; only its content child is
			// disposed.
			child.dispose();
		}

		// Cleared so the resize listener skips measuring while the disposed content is being
		// replaced.
		this.content = null;
		this.createContent();
		this.parent.layout(true, true);
	}

	/**
	 * Creates the content for this {@link Pa10StatusCards} instance.
	 */
	private void createContent() {
		// The scrolled composite and its resize listener are created once; rebuilds only replace
		// the content, so the listener is never added twice.
		if (this.scrolled == null || this.scrolled.isDisposed()) {
			this.scrolled = ScrolledCompositeBuilder.getBuilder(this.parent, SWT.V_SCROLL)
					.withBackground(this.parent.getBackground()).withExpandHorizontal(true).withExpandVertical(true)
					.build();

			this.scrolled.addListener(SWT.Resize, e -> {
				if (content == null || content.isDisposed()) {
					return;
				}

				// Keeps the minimum size tied to the current content so the vertical scroll bar
				// appears when the cards are taller than the view.
				this.scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			});
		}

		this.content = RBRComposite.getWithoutMargins(scrolled);

		GridLayout layout = (GridLayout) this.content.getLayout();
		// The cast relies on getWithoutMargins giving the composite a GridLayout.
		layout.verticalSpacing = CARD_SPACING;

		// Content has to be set before the cards are added so the scrolled composite measures the
		// finished content below.
		this.scrolled.setContent(content);
		this.createSection(content, String.format("Verification (%s)", data.getAcceptanceCriteriaDescription()),
				createValidationItems(data));

		String correctionLabel = (data.getCorrectionMethod() == Pa10CorrectionMethod.OFFSET) ? "Offset correction "
				: "Linear correction ";
		correctionLabel += formatCoefficients(data.getCorrectionCoefficients());

		this.createSection(content, correctionLabel, createCorrectionItems(data));

		this.content.layout(true, true);
		// Recomputed after the cards exist; without it the scroll range would reflect an empty
		// composite.
		this.scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		this.parent.redraw();
		this.parent.requestLayout();
	}

	/**
	 * Creates a section within this {@link Pa10StatusCards} instance,
	 * including:<br>
	 * <br>
	 * <ul>
	 * <li>A title label.</li>
	 * <li>
	 * A composite containing a number of {@link Pa10ValidationCard} instances based
	 * on the given items.</li>
	 * </ul>
	 * 
	 * @param parent The parent {@link Composite} to create the section under.
	 * @param title  The title of the section.
	 * @param items  A list of {@link StatusItem} instances to create the cards
	 *               with.
	 */
	private void createSection(Composite parent, String title, List<StatusItem> items) {
		RBRLabel.getTitle(parent, false, title);

		// One column per item, so all cards of a section sit in a single row.
		Composite cardComposite = this.createCardRow(parent, items.size());

		for (StatusItem item : items) {
			new Pa10ValidationCard(cardComposite, item);
		}
	}

	/**
	 * Given a {@link Pa10PressureCalibrationValidationData} instance, returns a
	 * {@link List} containing all of the card data points.<br>
	 * <br>
	 * Atmospheric points are always first, regardless of their location in the base
	 * data.
	 * 
	 * @param data The {@link Pa10PressureCalibrationValidationData} instance
	 *             containing the calibration data.
	 * 
	 * @return The data as a list containing all of the points.
	 */
	private static List<Pa10PressureData> cardPoints(Pa10PressureCalibrationValidationData data) {
		// Two passes over the fit points: atmospheric points first, then the rest, each group
		// keeping its original order. With fit points [A, B, atm], the result is [atm, A, B].
		List<Pa10PressureData> ordered = new ArrayList<>();

		for (Pa10PressureData point : data.getFitPoints()) {
			if (data.isAtmospherePoint(point)) {
				ordered.add(point);
			}
		}

		for (Pa10PressureData point : data.getFitPoints()) {
			if (!data.isAtmospherePoint(point)) {
				ordered.add(point);
			}
		}

		return ordered;
	}

	/**
	 * Creates a new {@link Composite} hosting a set of equally-sized columns
	 * with spacing specific to the PA10 status cards.
	 * 
	 * @param parent  The parent {@link Composite} to create this row of columns
	 *                under.
	 * @param columns The number of columns to be present within the row.
	 * 
	 * @return The created {@link Composite} instance.
	 */
	private Composite createCardRow(Composite parent, int columns) {
		Composite composite = RBRComposite.getColumnedWithoutMargins(parent, columns);
		// These casts rely on getColumnedWithoutMargins setting both a GridLayout and GridData.
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.horizontalSpacing = CARD_SPACING;
		layout.makeColumnsEqualWidth = true;

		GridData gd = (GridData) composite.getLayoutData();
		// Stops the row from stretching vertically, so cards stay at the top instead of filling
		// the section.
		gd.grabExcessVerticalSpace = false;
		gd.verticalAlignment = SWT.BEGINNING;
		return composite;
	}

	/**
	 * Creates a {@link List} of {@link StatusItem} instances relating to the given
	 * PA10 calibration correction data.
	 * 
	 * @param data The {@link Pa10PressureCalibrationValidationData} instance
	 *             containing the calibration data.
	 * 
	 * @return The created list of {@link StatusItem} instances.
	 */
	private List<StatusItem> createCorrectionItems(Pa10PressureCalibrationValidationData data) {
		List<StatusItem> items = new ArrayList<>();

		// A string representation of the correction coefficients
		String correctPressure = (data.getCorrectionMethod() == Pa10CorrectionMethod.OFFSET)
				? String.format("Coefficient: %.5f", data.getCorrectionOffset())
				: String.format("Offset: %s  Slope: %s", (float) data.getCorrectionOffset(),
						(float) data.getCorrectionSlope());

		// For each data point, add a corrected pressure StatusItem and a standard
		// deviation StatusItem
		for (Pa10PressureData point : cardPoints(data)) {
			double correctedError = data.getCorrectedError(point);
			boolean isValid = data.isCorrectedWithinTolerance(point);
			double correctedPressure = data.getCorrectedReading(point);
			// Uses the corrected reading, so the description matches the corrected error shown as
			// the card value.
			String description = createErrorDescription(data, correctedPressure, point, isValid);

			items.add(new StatusItem((isValid) ? Status.VALID : Status.INVALID, createPointTitle(data, point),
					String.format("%.5f dbar", correctedError), description, correctPressure));

			// Each point gives two cards in a row, its error card then its standard deviation
			// card.
			items.add(createStandardDeviationStatus(data, point));
		}

		return items;
	}

	/**
	 * Creates a string to represent the error at the given point, in the form
	 * "reading - [head - ]reference &lt; tolerance dbar".
	 * 
	 * @param data              The validation data instance containing the data.
	 * @param readingDbar       The reading, in dbar, to be used in the error.
	 * @param point             The {@link Pa10PressureData} instance containing the
	 *                          point's data.
	 * @param isWithinTolerance {@code true} if the point is inside the acceptance
	 *                          tolerance, otherwise {@code false}.
	 * 
	 * @return The created error description.
	 */
	private String createErrorDescription(Pa10PressureCalibrationValidationData data, double readingDbar,
			Pa10PressureData point, boolean isWithinTolerance) {
		// A point within tolerance shows "<", and any point outside it shows ">", even when the
		// values are equal.
		String comparison = (isWithinTolerance) ? "<" : ">";
		final double headDbar = data.getHead(point);

		// The head term is left out when the head is off or is exactly zero, so the text reads
		// "reading - reference < tolerance dbar", for example "10.1234 - 10.0000 < 0.5000 dbar".
		if (!data.isHeadApplied() || headDbar == 0.0d) {
			return String.format("%.4f - %.4f %s %.4f dbar", readingDbar, point.getReferencePressure(), comparison,
					data.getAcceptanceTolerance(point));
		} else {
			return String.format("%.4f - %.4f - %.4f %s %.4f dbar", readingDbar, headDbar, point.getReferencePressure(),
					comparison, data.getAcceptanceTolerance(point));
		}
	}

	/**
	 * Creates a formatted string representation of the given array of
	 * coefficients.
	 * 
	 * @param coefficients A {@code double[]} containing the coefficients to be
	 *                     formatted.
	 * 
	 * @return The formatted string contained in a {@link String} instance.
	 */
	private String formatCoefficients(double[] coefficients) {
		// Convert the coefficients to float values
		float[] displayCoefficients = new float[coefficients.length];
		// Cast to float so Arrays.toString prints fewer digits, for example [0.0123, 1.0001]; a
		// zero-length array prints as "[]".
		for (int i = 0; i < coefficients.length; i++) {
			displayCoefficients[i] = (float) coefficients[i];
		}

		// Format as though it is a regular array.
		return Arrays.toString(displayCoefficients);
	}

	/**
	 * Creates and returns the name for the given data point.
	 * 
	 * @param data  The {@link Pa10PressureCalibrationValidationData} instance
	 *              containing the base data.
	 * @param point The {@link Pa10PressureData} instance representing the point.
	 * 
	 * @return The point name.
	 */
	private String createPointName(Pa10PressureCalibrationValidationData data, Pa10PressureData point) {
		// The run prefix is added only when there is more than one run, so single-run titles have
		// no "Run n".
		String runPrefix = (data.getRunCount() > 1) ? String.format("Run %d ", data.getRunNumber(point)) : "";

		if (data.isAtmospherePoint(point)) {
			return runPrefix + "Atmospheric";
		} else if (point == data.getFullScaleData()) {
			return runPrefix + "Full scale";
		} else {
			// The reference pressure is rounded to a whole number, so 99.6 is shown as "Reference
			// 100".
			return runPrefix + String.format("Reference %.0f", point.getReferencePressure());
		}
	}

	/**
	 * Creates the title of a card created by the given {@link Pa10PressureData}
	 * instance.<br>
	 * <br>
	 * Title example values: {@code "Atmospheric error",}
	 * {@code "Reference 100 error"}.
	 * 
	 * @param data  The {@link Pa10PressureCalibrationValidationData} instance
	 *              containing the base data.
	 * @param point The {@link Pa10PressureData} instance representing the given
	 *              point.
	 * 
	 * @return The title of the card as a {@link String} instance.
	 */
	private String createPointTitle(Pa10PressureCalibrationValidationData data, Pa10PressureData point) {
		return createPointName(data, point) + " error";
	}

	/**
	 * Creates a {@link StatusItem} instance representing the standard deviation
	 * status of the given data point.
	 * 
	 * @param data  The {@link Pa10PressureCalibrationValidationData} instance
	 *              containing the base data.
	 * @param point The data point to be used in the status.
	 * 
	 * @return The created {@link StatusItem} instance.
	 */
	private StatusItem createStandardDeviationStatus(Pa10PressureCalibrationValidationData data,
			Pa10PressureData point) {
		boolean isValid = data.isStandardDeviationValid(point);
		Status status = (isValid) ? Status.VALID : Status.INVALID;

		String title = createPointName(data, point) + " STdev error";
		String value = String.format("%.5f dbar", point.getSensorPressureStdDev());

		String description = String.format("%.5f %s %.5f", point.getSensorPressureStdDev(), (isValid) ? "<" : ">",
				data.getSensorStandardDeviationTolerance());

		// The last field is empty, since standard deviation cards carry no correction text.
		return new StatusItem(status, title, value, description, "");
	}

	/**
	 * Creates a {@link List} of {@link StatusItem} instances relating to the given
	 * PA10 calibration validation data.
	 * 
	 * @param data The {@link Pa10PressureCalibrationValidationData} instance
	 *             containing the calibration data.
	 * 
	 * @return The created list of {@link StatusItem} instances.
	 */
	private List<StatusItem> createValidationItems(Pa10PressureCalibrationValidationData data) {
		List<StatusItem> items = new ArrayList<>();

		for (Pa10PressureData point : cardPoints(data)) {
			double uncorrectedError = data.getUncorrectedError(point);
			boolean isValid = data.isUncorrectedWithinTolerance(point);
			double uncorrectedReading = data.getUncorrectedReading(point);

			String description = createErrorDescription(data, uncorrectedReading, point, isValid);
			items.add(new StatusItem((isValid) ? Status.VALID : Status.INVALID, createPointTitle(data, point),
					String.format("%.5f dbar", uncorrectedError), description, ""));

			items.add(createStandardDeviationStatus(data, point));
		}

		return items;
	}
}
