/*
 * Shows the action buttons for a selected chart annotation and carries out those actions on the
 * chart model. createContents builds each button as an image Label with a ClickBehaviour whose
 * handler first checks a matching enabled flag. setEnabled recomputes those flags and swaps each
 * button between its normal and grey image, and setLayoutData chains the buttons right to left,
 * adding type-specific ones only for calibration or profile annotations. save copies the edited
 * text fields into the annotation and pushes it to the model. A display-wide key filter maps Enter
 * to save and Escape to dispose. setEnabled dereferences the button labels, so it depends on
 * createContents having already run.
 */
package com.jalrivio.ruskin.ui.charting.ui.widget;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationCreatingEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.PlateauAnnotationGenerationEvent;
import com.jalrivio.ruskin.common.events.handlers.PlateauAnnotationGenerationEventListener;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.swt.SafeSwtEventListener;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;
import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.charting.ui.widget.behaviour.ClickBehaviour;

import java.util.Collections;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * Tooltip shown for a selected annotation, with buttons for the actions
 * available on it.
 */
public class SwtAnnotationSelectedTooltip extends SwtAnnotationTooltip {
	/**
	 * Shared plug-in activator; icons are loaded from it by relative path and turned into Images
	 * in createContents.
	 */
	private static final Activator ICON_LIBRARY = Activator.getDefault();

	/**
	 * Image labels used as buttons, created in createContents and positioned by setLayoutData.
	 */
	private Label closeButton;
	private Label saveButton;
	private Label deleteButton;
	private Label nextButton;
	private Label previousButton;
	private Label zoomButton;
	private Label exportButton;
	private Label downcastButton;
	private Label upcastButton;
	private Label calibrationPlateauButton;
	private Label automaticCalibrationPlateauButton;
	private Label collapseButton;

	/**
	 * Each flag gates its button's click handler and picks the normal or grey image. setEnabled
	 * recomputes all but close, so the false starting values last only until setEnabled first
	 * runs.
	 */
	private boolean closeEnabled = true;
	private boolean saveEnabled = false;
	private boolean deleteEnabled = false;
	private boolean nextEnabled = false;
	private boolean previousEnabled = false;
	private boolean zoomEnabled = false;
	private boolean exportEnabled = false;
	private boolean downcastEnabled = false;
	private boolean upcastEnabled = false;
	private boolean collapseEnabled = false;

	/**
	 * Normal-state images, created in createContents and all disposed by the SWT.Dispose listener
	 * registered there.
	 */
	private Image deleteImage;
	private Image closeImage;
	private Image saveImage;
	private Image leftImage;
	private Image rightImage;
	private Image zoomImage;
	private Image exportImage;
	private Image downcastImage;
	private Image upcastImage;
	private Image calibrationPlateauImage;
	private Image automaticCalibrationPlateauImage;
	private Image collapseAnnotationImage;
	private Image expandAnnotationImage;

	/**
	 * Grey variants swapped in when a flag is false. Delete and zoom are derived with
	 * SWT.IMAGE_DISABLE; the others are redrawn with a gray foreground.
	 */
	private Image deleteImageDisabled;
	private Image closeImageDisabled;
	private Image saveImageDisabled;
	private Image leftImageDisabled;
	private Image rightImageDisabled;
	private Image zoomImageDisabled;
	private Image exportImageDisabled;
	private Image downcastImageDisabled;
	private Image upcastImageDisabled;
	/**
	 * Bound to this tooltip and its datasource, and disposed with the tooltip's images.
	 */
	private final PlateauAnnotationGenerationEventListener plateauAnnotationGenerationEventListener;

	/**
	 * The listener is created and the keys hooked before setEnabled(true), which sets every flag
	 * and button image for the first time.
	 */
	public SwtAnnotationSelectedTooltip(SwtChart parent, int style, Annotation annotation) {
		super(parent, style, annotation);
		this.plateauAnnotationGenerationEventListener = new PlateauAnnotationGenerationEventListener(this, getDatasource());
		hookDefaultCloseKeys();
		setEnabled(true);
	}

	/**
	 * Adds a calibration plateau child in the first free stretch of the parent, scanning children
	 * as if sorted by start. Example: parent 0..1000 with children 0..200 and 200..400, sample
	 * period 10 and plateau size 5: start moves to 200, then 400, index reaches 3, end stays 1000,
	 * and the child is "Plateau 3" spanning 400..450.
	 */
	private void createCalibrationPlateauAnnotation(AnnotationType calibration) {
		Annotation annotation = getAnnotation();
		long start = annotation.getStart();
		long end = annotation.getEnd();
		// Default plateau length in time units: plateau size in samples times the sample period.
		long initialSize = getModel().getSamplePeriod() * annotation.getPlateauSize();

		int index = 1;

		// A child starting after the current start marks a gap, whose end is that child's start.
		// Otherwise start jumps past the child and the plateau number grows by one.
		for (Annotation child : annotation.getChildren()) {
			if (child.getStart() > start) {
				end = child.getStart();
				break;
			}

			start = child.getEnd();
			index++;
		}

		// Only a gap at least as long as the default is trimmed to it; a shorter gap is used
		// whole.
		if (end - start >= initialSize) {
			end = start + initialSize;
		}

		Annotation child = new Annotation(-1, start, end, "Plateau " + index, "", calibration, annotation.getId(), false);
		// The reference unit comes from the channel at the parent's channel index.
		child.setCalibrationReferenceUnit(getModel().getChannelFromId(annotation.getChannelIndex()).getUnits());
		child.setTemporary(false);
		child.setDirty(true);
		annotation.addChild(child);

		annotation.setTemporary(false);
		annotation.setDirty(true);

		// Child and parent are both marked dirty and non-temporary, and each is pushed to the
		// model.
		getModel().updateAnnotation(child);
		getModel().updateAnnotation(annotation);

		// The creating event is posted asynchronously, and requestLayout lets the tooltip resize
		// for the changed annotation.
		EventManager.async(new DatasetChartingModelAnnotationCreatingEvent(getModel(), annotation));
		requestLayout();
	}

	/**
	 * Uses the same first-gap scan as plateaux, without trimming to a fixed length. If no child
	 * moved either bound, the cast takes the first half. Example: profile 0..1000 with no children
	 * gives a downcast of 0..500. An upcast added afterwards finds start 500 and gets 500..1000
	 * unhalved.
	 */
	private void createCastAnnotation(AnnotationType cast) {
		Annotation annotation = getAnnotation();
		long start = annotation.getStart();
		long end = annotation.getEnd();

		for (Annotation child : annotation.getChildren()) {
			if (child.getStart() > start) {
				end = child.getStart();
				break;
			}

			start = child.getEnd();
		}

		// Spans shorter than 2 are not halved, since half of 1 truncates to 0.
		if ((start == annotation.getStart()) && (end == annotation.getEnd()) && (end - start >= 2)) {
			end = start + ((end - start) / 2);
		}

		Annotation child = new Annotation(-1, start, end, "", "", cast, annotation.getId(), false);
		child.setTemporary(false);
		child.setDirty(true);
		annotation.addChild(child);

		annotation.setTemporary(false);
		annotation.setDirty(true);

		getModel().updateAnnotation(child);
		getModel().updateAnnotation(annotation);

		requestLayout();
	}

	@Override
	protected void createColorScheme() {
		// Uses the base class's foreground and background RGB constants.
		createColorScheme(RGB_FOREGROUND, RGB_BACKGROUND);
	}

	@Override
	public void createContents(Font font) {
		// super runs first so getContents() exists as the parent of the button labels.
		super.createContents(font);

		// The colour scheme is applied before drawing, since every drawn image takes
		// getBackground() as an argument.
		createColorScheme();

		// Only the trash can and the collapse and expand icons come from files; the other images
		// are drawn in code with the given colours.
		ImageDescriptor deleteImageDescriptor = ICON_LIBRARY.getIcon("icons/annotations/TooltipTrashCan.png");
		deleteImage = deleteImageDescriptor.createImage();
		zoomImage = createZoomImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLACK));
		closeImage = createCloseImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		saveImage = createSaveImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		leftImage = createLeftImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLACK));
		rightImage = createRightImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLACK));
		exportImage = createExportImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		downcastImage = createDowncastImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLUE));
		upcastImage = createUpcastImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLUE));

		calibrationPlateauImage = createCalibrationPlateauImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLUE), getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		automaticCalibrationPlateauImage = createAutomaticCalibrationPlateauImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_BLUE), getDisplay().getSystemColor(SWT.COLOR_DARK_RED));

		deleteImageDisabled = new Image(getDisplay(), deleteImage, SWT.IMAGE_DISABLE);
		zoomImageDisabled = new Image(getDisplay(), zoomImage, SWT.IMAGE_DISABLE);
		closeImageDisabled = createCloseImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		saveImageDisabled = createSaveImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		leftImageDisabled = createLeftImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		rightImageDisabled = createRightImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		exportImageDisabled = createExportImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		downcastImageDisabled = createDowncastImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		upcastImageDisabled = createUpcastImage(getDisplay(), getBackground(), getDisplay().getSystemColor(SWT.COLOR_GRAY));
		// Collapse and expand have no grey variants; setEnabled hides the collapse button instead
		// of greying it.
		collapseAnnotationImage = ICON_LIBRARY.getIcon("icons/annotations/collapse-8.png").createImage();
		expandAnnotationImage = ICON_LIBRARY.getIcon("icons/annotations/expand-8.png").createImage();

		// Frees every image created above, then the window region if it is still live. The GTK
		// region kept by the chart is cleared, and the plateau listener is disposed.
		addListener(SWT.Dispose, (SafeSwtEventListener) e -> {
			closeImage.dispose();
			saveImage.dispose();
			leftImage.dispose();
			rightImage.dispose();
			deleteImage.dispose();
			zoomImage.dispose();
			exportImage.dispose();
			downcastImage.dispose();
			upcastImage.dispose();
			calibrationPlateauImage.dispose();
			automaticCalibrationPlateauImage.dispose();

			closeImageDisabled.dispose();
			saveImageDisabled.dispose();
			leftImageDisabled.dispose();
			rightImageDisabled.dispose();
			deleteImageDisabled.dispose();
			zoomImageDisabled.dispose();
			exportImageDisabled.dispose();
			downcastImageDisabled.dispose();
			upcastImageDisabled.dispose();

			collapseAnnotationImage.dispose();
			expandAnnotationImage.dispose();

			Region region = getRegion();

			if (region != null && !region.isDisposed()) {
				region.dispose();
			}
			// On GTK the chart keeps the region in place of setting it.
			SwtChart.keepRegion(this, null);
			plateauAnnotationGenerationEventListener.dispose();
		});

		// Every button follows the same pattern: a transparent label with an image and tooltip
		// text, and a ClickBehaviour whose handler returns early while its flag is false.
		closeButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		closeButton.setImage(closeImage);
		closeButton.setToolTipText("Close this tooltip");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!closeEnabled) {
					return;
				}

				SwtAnnotationSelectedTooltip.this.dispose();
			}
		}).register(closeButton);

		saveButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		saveButton.setImage(saveImage);
		saveButton.setToolTipText("Save changes");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!saveEnabled) {
					return;
				}

				save();
			}
		}).register(saveButton);

		deleteButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		deleteButton.setImage(deleteImage);
		deleteButton.setToolTipText("Delete this annotation");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!deleteEnabled) {
					return;
				}

				// open() returns the index of the pressed button, and index 0, "Delete", is also
				// the default. Only 0 deletes.
				int result = new MessageDialog(
						PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
						"Ruskin", null, "Are you sure you want to delete this annotation?",
						MessageDialog.QUESTION, new String[] { "Delete", "Cancel" }, 0).open();

				if (result == 0) { //delete
					Annotation annotation = getAnnotation();
					getModel().deleteAnnotation(annotation);
				}
			}
		}).register(deleteButton);

		zoomButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		zoomButton.setImage(zoomImage);
		zoomButton.setToolTipText("Zoom to this annotation");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!zoomEnabled) {
					return;
				}

				Annotation annotation = getAnnotation();
				// Zooms by setting the chart's visible time range to exactly the annotation's
				// start and end.
				getModel().setViewableTimeRange(annotation.getStart(), annotation.getEnd());
			}
		}).register(zoomButton);

		nextButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		nextButton.setImage(rightImage);
		nextButton.setToolTipText("Move to next annotation in set");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!nextEnabled) {
					return;
				}

				DatasetChartingModel model = getModel();
				// Selects the model's next annotation, then scrolls the view to it. Previous
				// mirrors this with getPrevious.
				model.setSelectedAnnotation(model.getNext(getAnnotation()));
				model.moveViewableTimeRangeToSelectedAnnotation();
			}
		}).register(nextButton);

		previousButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		previousButton.setImage(leftImage);
		previousButton.setToolTipText("Move to previous annotation in set.");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!previousEnabled) {
					return;
				}

				DatasetChartingModel model = getModel();
				model.setSelectedAnnotation(model.getPrevious(getAnnotation()));
				model.moveViewableTimeRangeToSelectedAnnotation();
			}
		}).register(previousButton);

		exportButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		exportButton.setImage(exportImage);
		exportButton.setToolTipText("Export region.");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!exportEnabled) {
					return;
				}

				// Derives the suggested folder and file name from the dataset path. Example:
				// "/data/cast1.rsk" with title "A" gives folder "/data" and name "cast1A.rsk".
				String path = Path.fromOSString(getModel().getDataset().getFileFullPath()).makeAbsolute().removeFileExtension().removeLastSegments(1).toString();
				String name = Path.fromOSString(getModel().getDataset().getFileFullPath()).makeAbsolute().removeFileExtension().lastSegment() + getAnnotation().getTitle() + ".rsk";

				String selected = FileUtilities.saveAsDialogNoOverwrite(RBRFileTypeID.RSK, name, path);

				// A null result means the save dialog was cancelled, and nothing is exported.
				if (selected != null) {
					// Compared case-insensitively, so the source file chosen with different letter
					// case is still refused.
					if (Path.fromOSString(getModel().getDataset().getFileFullPath()).makeAbsolute().toString().equalsIgnoreCase(selected)) {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Export Region", "Cannot export the region into the same file from which it is derived");
						return;
					}

					// The yes/no answer becomes the strip flag passed to export, along with the
					// annotation's start and end.
					boolean strip = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Export Region", "Do you want to strip out the original downloaded image to reduce file size?");
					getModel().export(selected, getAnnotation().getStart(), getAnnotation().getEnd(), strip);
				}
			}
		}).register(exportButton);

		downcastButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		downcastButton.setImage(downcastImage);
		downcastButton.setToolTipText("Create a downcast.");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!downcastEnabled) {
					return;
				}

				// Only reached while no DOWNCAST child exists, because setEnabled clears
				// downcastEnabled once hasCast finds one.
				createCastAnnotation(AnnotationType.DOWNCAST);
			}
		}).register(downcastButton);

		upcastButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		upcastButton.setImage(upcastImage);
		upcastButton.setToolTipText("Create an upcast.");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!upcastEnabled) {
					return;
				}

				createCastAnnotation(AnnotationType.UPCAST);
			}
		}).register(upcastButton);

		calibrationPlateauButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		calibrationPlateauButton.setImage(calibrationPlateauImage);
		calibrationPlateauButton.setToolTipText("Create a plateau");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				// This handler checks no flag. updateWidgetValues shows the button only for
				// CALIBRATION annotations.
				createCalibrationPlateauAnnotation(AnnotationType.CALIBRATION_PLATEAU);
			}
		}).register(calibrationPlateauButton);

		automaticCalibrationPlateauButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		automaticCalibrationPlateauButton.setImage(automaticCalibrationPlateauImage);
		automaticCalibrationPlateauButton.setToolTipText("Detect plateaux");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				// Asks for confirmation only when children already exist; with none, result is 0
				// and detection starts straight away.
				int result = getAnnotation().getChildren().isEmpty() ? 0 :
						new MessageDialog(
								PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
								"Ruskin", null, "Are you sure you want to automatically detect plateaux?\r\nDoing so will remove existing plateau annotations.",
								MessageDialog.QUESTION, new String[] { "Proceed", "Cancel" }, 0).open();

				if (result == 0) {
					// Detection runs as an asynchronous event for this tooltip's datasource, using
					// the plateau size from preferences. The listener built in the constructor is
					// bound to the same datasource.
					EventManager.async(new PlateauAnnotationGenerationEvent(getDatasource(), RBRPreferences.getExternalPlateauGenerationSize()));
				}
			}
		}).register(automaticCalibrationPlateauButton);

		collapseButton = new Label(getContents(), SWT.TRANSPARENT | SWT.NO_BACKGROUND);
		// closeImage is a placeholder until setEnabled picks the collapse or expand icon.
		collapseButton.setImage(closeImage);
		collapseButton.setToolTipText("Collapse this region");

		new ClickBehaviour(new ClickBehaviour.ClickBehaviourProvider() {
			@Override
			public void click(Event e) {
				if (!collapseEnabled) {
					return;
				}

				// Pending edits are saved before collapsing, because the tooltip is disposed at
				// the end of this handler.
				save();

				boolean isCollapsed = getAnnotation().isCollapsed();
				getAnnotation().setCollapsed(!isCollapsed);
				// Toggles the collapsed state on the annotation and in the model. The view is
				// re-fitted if it was scoped to this annotation, listeners are notified, and
				// selection is cleared before the tooltip closes.
				getModel().collapseAnnotation(getAnnotation(), !isCollapsed);

				if (getModel().isViewScopedToAnnotation(getAnnotation())) {
					getModel().moveViewableTimeRangeToAnnotation(getAnnotation());
				}

				getModel().fireUpdateEvents(Collections.singletonList(getAnnotation()));
				getModel().setSelectedAnnotation(null);

				SwtAnnotationSelectedTooltip.this.dispose();
			}
		}).register(collapseButton);
	}

	/**
	 * True when any direct child has the given type; grandchildren are not checked.
	 */
	private boolean hasCast(AnnotationType cast) {
		return getAnnotation().getChildren().stream().anyMatch(c -> c.getAnnotationType() == cast);
	}

	/**
	 * The filter is added to the Display, so Enter and Escape act even when focus is outside the
	 * tooltip. Enter saves only when isSaveable holds.
	 */
	private void hookDefaultCloseKeys() {
		SafeSwtEventListener keyListener = (Event e) -> {
			if (e.keyCode == SWT.CR) {
				if (isSaveable()) {
					save();
				}
			} else if (e.keyCode == SWT.ESC) {
				dispose();
			}
		};

		getDisplay().addFilter(SWT.KeyDown, keyListener);

		// The display filter is removed on dispose; otherwise it would keep running for a tooltip
		// that no longer exists.
		addListener(SWT.Dispose, (SafeSwtEventListener) (Event e) ->
			e.widget.getDisplay().removeFilter(SWT.KeyDown, keyListener));
	}

	private boolean isCalibrationSelected() {
		if (getAnnotation().getAnnotationType() == AnnotationType.CALIBRATION) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isProfileSelected() {
		if (getAnnotation().getAnnotationType() == AnnotationType.PROFILE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * All four must hold: the save flag, the label being enabled, unsaved edits, and an editable
	 * annotation.
	 */
	protected boolean isSaveable() {
		if (saveEnabled && saveButton.isEnabled() && isDirty() && getAnnotation().isEditable()) {
			return true;
		}

		return false;
	}

	/**
	 * Copies the edited fields into the annotation and sends it to the model, but only if the
	 * annotation exists and isSaveable holds.
	 */
	private void save() {
		Annotation annotation = getAnnotation();

		if (annotation != null && isSaveable()) {
			annotation.setTitle(getTitleText());
			annotation.setDescription(getDetailsText());

			if (annotation.isGps()) {
				// Double.parseDouble throws NumberFormatException on non-numeric text, so these
				// fields must hold numbers by the time save runs.
				annotation.setLatitude(Double.parseDouble(getLatitudeText()));
				annotation.setLongitude(Double.parseDouble(getLongitudeText()));
				annotation.setSource(getSourceText());
			}

			// When the calibration channel changes, its measured units are copied to every child's
			// reference unit, and each child is updated in the model.
			if (annotation.hasCalibrationChannel() && (annotation.getChannelIndex() != getCalibrationChannelIndex())) {
				annotation.setCalibrationChannelIndex(getCalibrationChannelIndex());

				String units = getModel().getChannelFromId(getCalibrationChannelIndex()).getMeasuredUnits();

				for (Annotation a : annotation.getChildren()) {
					a.setCalibrationReferenceUnit(units);
					getModel().updateAnnotation(a);
				}
			}

			if (annotation.hasCalibrationReferenceValue()) {
				annotation.setCalibrationReferenceValue(Double.parseDouble(getCalibrationReferenceValueText()));
			}

			getModel().updateAnnotation(annotation);
		}

		// Dirty is cleared even when nothing was saved. The save button then stays grey because
		// isDirty is false.
		setDirty(false);
		updateSaveButtonState(annotation != null && annotation.isDirty());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Recomputes every button flag and image from enabled and from the annotation's current
		// state.
		super.setEnabled(enabled);

		saveEnabled = enabled && isDirty();
		saveButton.setImage(saveEnabled ? saveImage : saveImageDisabled);

		closeEnabled = enabled;
		closeButton.setImage(closeEnabled ? closeImage : closeImageDisabled);

		deleteEnabled = enabled;
		deleteButton.setImage(deleteEnabled ? deleteImage : deleteImageDisabled);

		zoomEnabled = enabled;
		zoomButton.setImage(zoomEnabled ? zoomImage : zoomImageDisabled);

		// Export also needs an exportable annotation that is not a point annotation.
		exportEnabled = enabled && getAnnotation().isExportable() && !getAnnotation().isPointAnnotation();
		exportButton.setImage(exportEnabled ? exportImage : exportImageDisabled);

		// The cast flags ignore enabled and depend only on whether a child of that type already
		// exists.
		downcastEnabled = !hasCast(AnnotationType.DOWNCAST);
		downcastButton.setImage(downcastEnabled ? downcastImage : downcastImageDisabled);

		upcastEnabled = !hasCast(AnnotationType.UPCAST);
		upcastButton.setImage(upcastEnabled ? upcastImage : upcastImageDisabled);

		calibrationPlateauButton.setImage(calibrationPlateauImage);

		automaticCalibrationPlateauButton.setImage(automaticCalibrationPlateauImage);

		// Collapse needs the feature switch, a collapsible annotation, no overlap with any model
		// annotation, and a non-profiling type. When these fail the button is hidden.
		collapseEnabled = Features.ANNOTATION_COLLAPSING.isEnabled() && getAnnotation().isCollapsible()
				&& !getAnnotation().overlapsAny(getModel().getAnnotations())
				&& !getAnnotation().getAnnotationType().isProfiling();

		boolean isCollapsed = getAnnotation().isCollapsed();
		collapseButton.setImage(isCollapsed ? expandAnnotationImage : collapseAnnotationImage);
		collapseButton.setToolTipText(isCollapsed ? "Expand this region" : "Collapse this region");
		collapseButton.setVisible(collapseEnabled);

		setNavigationButtonState(enabled);
	}

	@Override
	protected void setLayoutData() {
		// Returns while the buttons do not exist yet, that is, before createContents has run.
		if (closeButton == null) {
			return;
		}

		// Buttons are laid out right to left, each placed to the left of the previous one.
		Control widget = closeButton;
		// Each button is 10 by 10. Close is pinned 8 px inside the right and top edges, and every
		// later button hangs off the previous one's left side at the same top. A 6 px gap instead
		// of 3 separates groups.
		FormData data = new FormData(10, 10);
		data.right = new FormAttachment(100, -8);
		data.top = new FormAttachment(0, 8);
		widget.setLayoutData(data);
		Control last = widget;

		Control widget1 = saveButton;
		FormData data1 = new FormData(10, 10);
		data1.right = new FormAttachment(last, -3, SWT.LEFT);
		data1.top = new FormAttachment(last, 0, SWT.TOP);
		widget1.setLayoutData(data1);
		last = widget1;

		Control widget2 = exportButton;
		FormData data2 = new FormData(10, 10);
		data2.right = new FormAttachment(last, -3, SWT.LEFT);
		data2.top = new FormAttachment(last, 0, SWT.TOP);
		widget2.setLayoutData(data2);
		last = widget2;

		Control widget3 = deleteButton;
		FormData data3 = new FormData(10, 10);
		data3.right = new FormAttachment(last, -6, SWT.LEFT);
		data3.top = new FormAttachment(last, 0, SWT.TOP);
		widget3.setLayoutData(data3);
		last = widget3;

		Control widget4 = nextButton;
		FormData data4 = new FormData(10, 10);
		data4.right = new FormAttachment(last, -6, SWT.LEFT);
		data4.top = new FormAttachment(last, 0, SWT.TOP);
		widget4.setLayoutData(data4);
		last = widget4;

		Control widget5 = zoomButton;
		FormData data5 = new FormData(10, 10);
		data5.right = new FormAttachment(last, -3, SWT.LEFT);
		data5.top = new FormAttachment(last, 0, SWT.TOP);
		widget5.setLayoutData(data5);
		last = widget5;

		Control widget6 = previousButton;
		FormData data6 = new FormData(10, 10);
		data6.right = new FormAttachment(last, -3, SWT.LEFT);
		data6.top = new FormAttachment(last, 0, SWT.TOP);
		widget6.setLayoutData(data6);
		last = widget6;

		// Reads collapseEnabled, so setEnabled must run before layout for the collapse button to
		// get a position.
		if (collapseEnabled) {
			Control widget7 = collapseButton;
			FormData data7 = new FormData(10, 10);
			data7.right = new FormAttachment(last, -6, SWT.LEFT);
			data7.top = new FormAttachment(last, 0, SWT.TOP);
			widget7.setLayoutData(data7);
			last = widget7;
		}

		// The plateau pair is laid out only for CALIBRATION annotations, matching their visibility
		// in updateWidgetValues.
		if (getAnnotation().getAnnotationType().equals(AnnotationType.CALIBRATION)) {
			Control widget7 = calibrationPlateauButton;
			FormData data7 = new FormData(10, 10);
			data7.right = new FormAttachment(last, -3, SWT.LEFT);
			data7.top = new FormAttachment(last, 0, SWT.TOP);
			widget7.setLayoutData(data7);
			last = widget7;

			Control widget8 = automaticCalibrationPlateauButton;
			FormData data8 = new FormData(10, 10);
			data8.right = new FormAttachment(last, -3, SWT.LEFT);
			data8.top = new FormAttachment(last, 0, SWT.TOP);
			widget8.setLayoutData(data8);
			last = widget8;
		}

		// Laid out as upcast then downcast, so downcast ends up leftmost on screen.
		if (getAnnotation().getAnnotationType().equals(AnnotationType.PROFILE)) {
			Control widget7 = upcastButton;
			FormData data7 = new FormData(10, 10);
			data7.right = new FormAttachment(last, -6, SWT.LEFT);
			data7.top = new FormAttachment(last, 0, SWT.TOP);
			widget7.setLayoutData(data7);
			last = widget7;

			Control widget8 = downcastButton;
			FormData data8 = new FormData(10, 10);
			data8.right = new FormAttachment(last, -3, SWT.LEFT);
			data8.top = new FormAttachment(last, 0, SWT.TOP);
			widget8.setLayoutData(data8);
			last = widget8;
		}

		// The base layout runs after the buttons have their FormData.
		super.setLayoutData();
	}

	private void setNavigationButtonState(boolean enabled) {
		if (getAnnotation() == null) {
			return;
		}

		if (nextButton != null) {
			// Each arrow's enabled state requires a neighbour in the annotation manager as well as
			// enabled. Both arrows are always made visible, and only their image and flag change.
			boolean next = getModel().getAnnotationManager().hasNext(getAnnotation());
			boolean prev = getModel().getAnnotationManager().hasPrevious(getAnnotation());

			nextButton.setVisible(true);
			previousButton.setVisible(true);

			nextEnabled = next && enabled;
			nextButton.setImage(nextEnabled ? rightImage : rightImageDisabled);

			previousEnabled = prev && enabled;
			previousButton.setImage(previousEnabled ? leftImage : leftImageDisabled);
		}
	}

	/**
	 * The save flag also requires unsaved edits. The close tooltip text warns that closing
	 * discards them.
	 */
	private void updateSaveButtonState(boolean v) {
		if (saveButton != null) {
			saveEnabled = v && isDirty();
			saveButton.setImage(saveEnabled ? saveImage : saveImageDisabled);
		}

		if (closeButton != null) {
			closeButton.setToolTipText(isDirty() ? "Close this tooltip and discard changes" : "Close this tooltip");
		}
	}

	@Override
	protected void updateWidgetValues() {
		verify();
		deleteButton.setVisible(getAnnotation().isDeleteable());
		downcastButton.setVisible(isProfileSelected());
		upcastButton.setVisible(isProfileSelected());
		calibrationPlateauButton.setVisible(isCalibrationSelected());
		automaticCalibrationPlateauButton.setVisible(isCalibrationSelected());
		setNavigationButtonState(true);
		super.updateWidgetValues();
	}

	@Override
	protected boolean verify() {
		// Short-circuits: the base verify is skipped when the annotation is not editable, and the
		// save button is greyed either way.
		boolean v = getAnnotation().isEditable() && super.verify();
		updateSaveButtonState(v);
		return v;
	}
}
