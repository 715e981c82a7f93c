package com.jalrivio.ruskin.data.model.annotation;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationChangedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationSelectedEvent;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelViewableTimeRangeChangedEvent;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.database.IAnnotationDao;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.runtime.charting.annotation.ToggleAnnotationJob;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.jfree.data.Range;

/**
 * Holds the sorted top-level annotations of one dataset and keeps the set of collapsed annotation
 * types in step with them; child annotations live in their parent's children.
 */
public class AnnotationManager {
	private static final Logger LOG = Logger.getLogger(AnnotationManager.class);

	private Annotation selected = null;

	private final DatasetChartingModel datasetChartingModel;
	private final IAnnotationDao annotationDao;

	private final NavigableSet<Annotation> annotations = new TreeSet<>();

	// A set of all collapsed annotation types of a dataset
	private final EnumSet<AnnotationType> collapsedAnnotationTypes = EnumSet.noneOf(AnnotationType.class);

	public AnnotationManager(DatasetChartingModel datasetChartingModel, IAnnotationDao dao) {
		this.datasetChartingModel = datasetChartingModel;
		this.annotationDao = dao;
		// Loading in the constructor also seeds the collapsed type set and the model's exclusions
		// from annotations already collapsed.
		loadAnnotations();
	}

	public void addAnnotation(Annotation annotation) {
		annotations.add(annotation);
	}

	/**
	 * Collapse/Expand a single annotation and keep the collapsed type set in sync.
	 * 
	 * @param annotation  the annotation to collapse or expand.
	 * @param setCollapse 'true' to collapse, 'false' to expand
	 */
	public void collapseAnnotation(Annotation annotation, boolean setCollapse) {
		// The flag is set before saving so the stored row and the recalculated exclusions both see
		// the new state.
		annotation.setCollapsed(setCollapse);
		updateAnnotation(getDatasetId(), annotation);
		datasetChartingModel.recalculateExclusions();

		if (setCollapse) {
			// The type counts as collapsed once no annotation of it is left expanded
			if (!collapsedAnnotationTypes.contains(annotation.getAnnotationType())) {
				// Profiling types are scanned through their profiles, so casts held as children
				// are considered here.
				Set<Annotation> remainingAnnotations = (annotation.getAnnotationType().isProfiling()
						? getAllAnnotations(annotation.getAnnotationType()) : annotations).stream().filter(annotation::isType)
						.filter(Predicate.not(Annotation::isCollapsed)).collect(Collectors.toSet());
				if (remainingAnnotations.isEmpty()) {
					collapsedAnnotationTypes.add(annotation.getAnnotationType());
				}
			}
		} else if (collapsedAnnotationTypes.contains(annotation.getAnnotationType())) {
			// The type stops counting as collapsed once no annotation of it is left collapsed
			Set<Annotation> remainingAnnotations = (annotation.getAnnotationType().isProfiling()
					? getAllAnnotations(annotation.getAnnotationType()) : annotations).stream().filter(annotation::isType)
					.filter(Annotation::isCollapsed).collect(Collectors.toSet());
			if (remainingAnnotations.isEmpty()) {
				collapsedAnnotationTypes.remove(annotation.getAnnotationType());
			}
		}
	}

	/**
	 * Collapse/Expand annotationType(PROFILE,DOWNCAST or UPCAST).
	 * 
	 * @param annotationType type of annotation to <b>collapse</b> or
	 *                       <b>expand</b>.
	 * @param collapsed      boolean flag set to 'true' to collapse annotationType or
	 *                       'false' to expand annotationType
	 */
	public void collapseAnnotationType(AnnotationType annotationType, boolean collapsed) {

		Job job = new ToggleAnnotationJob(this, annotationType, collapsed);
		job.setUser(true);
		job.schedule();
	}

	public void deleteAnnotation(Annotation annotation) {
		// If an object has a parent, remove it from its parent or else from the normal
		// set
		if (annotation != null) {
			if (annotation.getParent() != null) {
				annotation.getParent().removeChild(annotation);
			} else {
				annotations.remove(annotation);
			}

			// Mark the region as deleted, so it isn't saved later
			annotation.setDeleted(true);

			// Update the database with this change
			updateAnnotation(getDatasetId(), annotation);
		}
		// Runs even for a null annotation, so deleting null while nothing is selected still clears
		// the model's selection.
		if (annotation == getSelected()) {
			datasetChartingModel.setSelectedAnnotation(null);
		}
	}

	public void deleteAnnotationChildren(Annotation annotation) {

		// Delete each annotation individually so that events are sent to the UI
		while (!annotation.getChildren().isEmpty()) {
			Annotation toDelete = annotation.getChildren().first();
			deleteAnnotation(toDelete);
		}

		// Save the parent annotation afterwards
		updateAnnotation(getDatasetId(), annotation);
	}

	/**
	 * Returns the annotations matching the given type.
	 * <p>
	 * The results will depend on whether profiles are being filtered or returned.
	 * 
	 * @param type The type to search for.
	 * @return A list of annotations matching the given type.
	 */
	public List<Annotation> getAllAnnotations(AnnotationType type) {
		// Profiling types are resolved through PROFILE annotations, since casts are stored as
		// children of a profile and never appear in the top-level set.
		if (type.isProfiling()) {
			var profiles = annotations.stream().filter(a -> a.isType(AnnotationType.PROFILE))
					.collect(Collectors.toList());
			switch (type) {
			case PROFILE:
				return profiles;
			case DOWNCAST:
				return profiles.stream().flatMap(p -> p.getChildren().stream())
						.filter(a -> a.getAnnotationType() == AnnotationType.DOWNCAST).collect(Collectors.toList());
			case UPCAST:
				return profiles.stream().flatMap(p -> p.getChildren().stream())
						.filter(a -> a.getAnnotationType() == AnnotationType.UPCAST).collect(Collectors.toList());
			default:
				LOG.error("Cannot collapse - Unexpected Profiling Type : " + type);
				return Collections.emptyList();
			}

		}

		// Exclusions are returned as they are; other types leave out overlapping annotations
		if (type == AnnotationType.EXCLUSION) {
			return annotations.stream().filter(a -> a.isType(type)).collect(Collectors.toList());
		} else {
			// Each candidate is checked against the whole top-level set, so this is quadratic in
			// the annotation count.
			return annotations.stream().filter(a -> a.isType(type) && !a.overlapsAny(getAnnotations()))
					.collect(Collectors.toList());
		}
	}

	public int getAnnotationCount(AnnotationType type) {
		return (int) annotations.stream().filter(a -> a.isType(type)).count();
	}

	/**
	 * Get the list of Annotations attached to this dataset.
	 * <p>
	 * This list may change during this AnnotationManager object's life.
	 * 
	 * @return List of Annotations
	 */
	public NavigableSet<Annotation> getAnnotations() {
		// Returns the live set, not a copy; callers that modify it change this manager's state.
		return annotations;
	}

	/**
	 * Returns the Annotation set that the given annotation belongs to.
	 * <p>
	 * Will return the children of the given annotations parent if it has one; else
	 * it will return 'annotations' as those would be the given annotations peers
	 * 
	 * @param annotation Annotation to search for.
	 * @return The set of annotations that the given annotation belongs to.
	 */
	public NavigableSet<Annotation> getAnnotationSet(Annotation annotation) {
		if (annotation == null) {
			// A fresh empty set, so callers can modify it without affecting the manager.
			return new TreeSet<>();
		}
		if (annotation.getParent() == null) {
			return annotations;
		}
		return annotation.getParent().getChildren();
	}

	/**
	 * Get the dataset associated with this <b>manager</b>.
	 * 
	 * @return The <b>Dataset</b> object associated with this <b>manager</b>
	 */
	public RSKDataset getDataset() {
		return datasetChartingModel.getDataset();
	}

	/**
	 * The data source.
	 * 
	 * @return The id (name) of the data source.
	 */
	public String getDatasource() {
		return datasetChartingModel.getDatasource();
	}

	/**
	 * Get the AnnotationSet containing all similar annotations.
	 * 
	 * @param annotation the annotation to start the search with.
	 * @return If the annotation parameter is null, returns an empty set;
	 *         otherwise returns the set of matching annotations.
	 */
	public NavigableSet<Annotation> getMatchingAnnotationSet(Annotation annotation) {
		if (annotation == null) {
			return new TreeSet<>();
		}
		// Copied into a new sorted set so higher and lower work only among priority-equivalent
		// peers.
		return new TreeSet<>(
				getAnnotationSet(annotation).stream().filter(annotation::isPriorityEquivalent).collect(Collectors.toSet()));
	}

	public Annotation getNext(Annotation annotation) {
		return getMatchingAnnotationSet(annotation).higher(annotation);
	}

	public Annotation getPrevious(Annotation annotation) {
		return getMatchingAnnotationSet(annotation).lower(annotation);
	}

	/**
	 * The currently selected annotation.
	 * 
	 * @return The annotation currently selected.
	 */
	public Annotation getSelected() {
		return selected;
	}

	/**
	 * Time range of this dataset.
	 * 
	 * @return the dataset's time range, or 0..1 if the file is not open
	 */
	public Range getTimeRange() {
		// Falls back to 0..1 when there is no file or the connection is closed, so callers always
		// get a non-null range.
		RskFile rskFile = datasetChartingModel.getRskFile();

		if (rskFile != null && rskFile.isConnectionOpen()) {
			return rskFile.getDaoManager().getRegionDao().getTimeRange(getDatasetId());
		}

		return new ComparableDateRange(0.0, 1.0);
	}

	public boolean hasGpsTrack() {
		return annotationDao.hasGpsTrack();
	}

	public boolean hasNext(Annotation annotation) {
		return getNext(annotation) != null ? true : false;
	}

	public boolean hasPrevious(Annotation annotation) {
		return getPrevious(annotation) != null ? true : false;
	}

	public boolean isAnnotationTypeCollapsed(AnnotationType annotationType) {
		return collapsedAnnotationTypes.contains(annotationType);
	}

	/**
	 * Clear the selection and the annotations and load the annotations again.
	 */
	public void reload() {
		// Clears before loading because loadAnnotations only adds; without this, entries would be
		// duplicated or stale.
		this.selected = null;
		this.annotations.clear();

		loadAnnotations();
	}

	/**
	 * Set the current (UI) selected annotation.
	 * 
	 * @param annotation The annotation to mark as selected.
	 */
	public void setSelected(Annotation annotation) {
		Annotation old = selected;
		this.selected = annotation;
		// Compared by identity, so setting the same object again sends no selection event.
		if (old != annotation) {
			EventManager.sync(new DatasetChartingModelAnnotationSelectedEvent(this.datasetChartingModel));
		}
	}

	public void toggleCollapsed(AnnotationType annotationType, boolean collapsed) {
		// Relevant Information
		int datasetId = getDatasetId();
		// Shadows the field; this list is the type's filtered subset, which for casts are children
		// of profiles.
		List<Annotation> annotations = getAllAnnotations(annotationType);

		// Update State
		annotations.forEach(a -> a.setCollapsed(collapsed));
		// Cleared so later updates don't save each annotation again; the DAO collapse or expand
		// call persists the change instead.
		annotations.forEach(a -> a.setDirty(false));
		if (!annotations.isEmpty()) {
			// One event, carrying only the first annotation, stands for the whole batch.
			EventManager.sync(
					new DatasetChartingModelAnnotationChangedEvent(null, datasetChartingModel.getDatasource(),
							annotations.get(0)));
		}

		if (collapsed) {
			collapsedAnnotationTypes.add(annotationType);
			collapse(datasetId, annotations);
		} else {
			collapsedAnnotationTypes.remove(annotationType);
			expand(datasetId, annotations);
		}

		datasetChartingModel.recalculateExclusions();
		autoFocusOnProfile(annotationType, collapsed, annotations);
		datasetChartingModel.fireUpdateEvents(annotations);
		// Rebuilds the in-memory set from the database after the bulk change; any current
		// selection is lost.
		reload();
	}

	/**
	 * Update the annotation - this updates the database and other listeners of the
	 * DatasetDisplayWidget.
	 * 
	 * @param datasetId  The ID of the dataset to record this change against.
	 * @param annotation The annotation that has had a change.
	 */
	public void updateAnnotation(int datasetId, Annotation annotation) {
		updateAnnotation(datasetId, annotation, true);
	}

	/**
	 * Update the annotation without publishing events - this updates the database
	 * but doesn't affect other listeners of the DatasetDisplayWidget.
	 * 
	 * @param datasetId  The ID of the dataset to record this change against.
	 * @param annotation The annotation that has had a change.
	 */
	public void updateAnnotationSilent(int datasetId, Annotation annotation) {
		updateAnnotation(datasetId, annotation, false);
	}

	/**
	 * Collapses the given annotations in the database.
	 * 
	 * @param datasetId   The ID of the dataset.
	 * @param annotations The list of annotations to collapse.
	 */
	protected void collapse(int datasetId, List<Annotation> annotations) {
		annotationDao.collapse(datasetId, annotations);
	}

	/**
	 * Expands the given annotations in the database.
	 * 
	 * @param datasetId   The ID of the dataset.
	 * @param annotations The list of annotations to expand.
	 */
	protected void expand(int datasetId, List<Annotation> annotations) {
		annotationDao.expand(datasetId, annotations);
	}

	protected DatasetChartingModel getChartingModel() {
		return datasetChartingModel;
	}

	/**
	 * Adds the ranges of collapsed annotations to the model's exclusions and marks
	 * annotation types whose annotations are all collapsed as collapsed.
	 */
	private void addCollapsedAnnotationsToExceptions(NavigableSet<Annotation> annotations) {
		// 1. Find the collapsed annotations and their ranges
		var collapsedAnnotations = annotations.stream().filter(Annotation::isCollapsed).collect(Collectors.toList());
		var collapsedDataRanges = collapsedAnnotations.stream().map(Annotation::getRange)
				.map(ComparableDateRange::new).collect(Collectors.toCollection(TreeSet::new));

		// 2. Merge them into a copy of the exclusion ranges
		if (!collapsedDataRanges.isEmpty()) {
			NavigableSet<ComparableDateRange> breaks = new TreeSet<>(datasetChartingModel.getExclusions());
			breaks.addAll(collapsedDataRanges);
			datasetChartingModel.setExclusions(breaks);
		}

		// 3. A type counts as collapsed when all of its annotations are collapsed
		for (AnnotationType type : EnumSet.allOf(AnnotationType.class)) {
			var typeAnnotations = annotations.stream().filter(a -> a.getAnnotationType().equals(type))
					.collect(Collectors.toList());
			if (!typeAnnotations.isEmpty() && typeAnnotations.stream().allMatch(Annotation::isCollapsed)) {
				// Only adds; a type already in the set stays there even if its annotations are no
				// longer all collapsed.
				collapsedAnnotationTypes.add(type);
			}
		}
	}

	/**
	 * Moves the viewable range to the profile of the toggled casts, or publishes a
	 * viewable range change for other types.
	 */
	private void autoFocusOnProfile(AnnotationType annotationType, boolean collapsed,
			List<Annotation> annotations) {

		// Recenter time axis to new annotation - do this via event not model
		if (annotationType == AnnotationType.DOWNCAST || annotationType == AnnotationType.UPCAST) {

			// All toggled casts are assumed to share the first one's parent profile for the focus
			// target.
			Annotation annotationInFocus = annotations.isEmpty() ? null : annotations.get(0).getParent();
			if (annotationInFocus == null) {
				return;
			}

			// On collapse, focus on a sibling of the other type instead
			if (collapsed) {
				Optional<Annotation> sibling = annotationInFocus.getChildren().stream()
						.filter(a -> a.getAnnotationType() != annotationType)
						.findFirst();
				if (sibling.isPresent()) {
					annotationInFocus = sibling.get();
				}
			}

			datasetChartingModel.moveViewableTimeRangeToAnnotation(annotationInFocus);
		} else {
			EventManager.sync(new DatasetChartingModelViewableTimeRangeChangedEvent(this.datasetChartingModel));
		}
	}

	private int getDatasetId() {
		return datasetChartingModel.getDatasetId();
	}

	/**
	 * Load the annotations within the sample time range.
	 */
	public void loadAnnotations() {

		// With no dataset there is nothing to load, so the set stays empty.
		if (datasetChartingModel.getDataset() == null) {
			return;
		}

		Range r = datasetChartingModel.getSampleManager().getTimeRange();

		// Bounds are truncated to whole longs; only annotations within the sample time range are
		// loaded.
		annotations.addAll(annotationDao.selectAnnotations(getDatasetId(), (long) r.getLowerBound(), (long) r.getUpperBound()));

		// collapsed regions
		addCollapsedAnnotationsToExceptions(annotations);
	}

	/**
	 * Update the annotation - this updates the database and optionally other
	 * listeners of the DatasetDisplayWidget.
	 * 
	 * @param datasetId      The ID of the dataset to record this change against.
	 * @param annotation     The annotation that has had a change.
	 * @param publishUpdates To publish the annotation update event or not
	 */
	private void updateAnnotation(int datasetId, Annotation annotation, boolean publishUpdates) {

		// Read once before saving, so the later event check uses the state from before the save.
		boolean isDirty = annotation.isDirty();
		if (isDirty) {
			datasetChartingModel.getDataset().saveAnnotation(datasetId, annotation);
		}

		if (!publishUpdates) {
			return;
		}

		if (annotation.isDeleted()) {
			// A deleted annotation leaves the top-level set only when updates are published; the
			// silent variant keeps it there.
			getAnnotations().remove(annotation);
		}

		if (isDirty) {
			EventManager.sync(new DatasetChartingModelAnnotationChangedEvent(getDatasource(), annotation));
		}
	}
}
