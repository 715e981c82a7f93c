package com.jalrivio.ruskin.data.model.annotation;

import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.chartingmodel.DatasetChartingModelAnnotationFilteringEvent;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.ui.core.ChartViewService;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;

/**
 * Steps through the annotations of one filter type by index and records the position as the
 * model's recent annotation.
 */
public class AnnotationNavigator {
	private Annotation current = null;
	private AnnotationType filter;

	private final DatasetChartingModel datasetChartingModel;

	public AnnotationNavigator(DatasetChartingModel datasetChartingModel) {
		this.datasetChartingModel = datasetChartingModel;
		var type = ChartViewService.getService(datasetChartingModel.getDataset()).getRecentAnnotationType();
		// Starts from the last used type, defaulting to PROFILE.
		this.filter = type == null ? AnnotationType.PROFILE : type;
	}

	/**
	 * Count the annotations of a type.
	 * 
	 * @return number of annotations matching the given type
	 */
	public long getAnnotationCountForType(AnnotationType annotationType) {
		return annotationType.filter(getAnnotations()).size();
	}

	public int getCount() {
		return getFilteredAnnotations().size();
	}

	public Annotation getCurrent() {
		return current;
	}

	/**
	 * Find the current index.
	 * 
	 * @return index number matching the current selected search filter. Perhaps -1.
	 */
	public int getCurrentIndex() {
		// Looked up by equality in a freshly filtered list, so the index changes if annotations
		// are added or removed.
		return (current == null) ? -1 : getFilteredAnnotations().indexOf(current);
	}

	public AnnotationType getFilter() {
		return filter;
	}

	public List<Annotation> getFilteredAnnotations() {
		return getFilter() != null ? getFilter().filter(getAnnotations()) : new ArrayList<>();
	}

	public void gotoFirst() {
		gotoIndexWithTimeRangeAdjustment(0);
	}

	public Annotation gotoIndex(long index) {
		var list = getFilteredAnnotations();
		// Out-of-range indexes, such as -1 or the count, clear the current annotation instead of
		// failing.
		setCurrent(index >= 0 && index < list.size() ? list.get((int) index) : null);
		var a = getCurrent();

		if (datasetChartingModel.getNavigateSelectsAnnotation()) {
			datasetChartingModel.setSelectedAnnotation(a);
		}

		// The raw index is stored even when out of range; a long index is truncated by the cast.
		datasetChartingModel.setRecentAnnotation(getFilter() != null ? getFilter().name() : "", (int) index);

		return a;
	}

	public void gotoIndexWithTimeRangeAdjustment(long index) {
		datasetChartingModel.moveViewableTimeRangeToAnnotation(gotoIndex(index));
	}

	public void gotoLast() {
		gotoIndexWithTimeRangeAdjustment(getCount() - 1);
	}

	public void gotoNext() {
		gotoIndexWithTimeRangeAdjustment(getCurrentIndex() + 1);
	}

	public void gotoPrevious() {
		gotoIndexWithTimeRangeAdjustment(getCurrentIndex() - 1);
	}

	/**
	 * Move to the most recently visited annotation, or to the first one.
	 */
	public void gotoRecentOrFirst() {
		var recent = ChartViewService.getService(datasetChartingModel.getDataset()).getRecentAnnotation();
		var current = getFilteredAnnotations().indexOf(getCurrent());

		// Already at the recent annotation: go to the first region
		if (current == recent) {
			gotoIndexWithTimeRangeAdjustment(0);
			return;
		}

		// A negative recent index goes to 0.
		gotoIndexWithTimeRangeAdjustment(Math.max(recent, 0));
	}

	public boolean hasNext() {
		return isCurrentInRangeOffset(0, 1);
	}

	public boolean hasPrevious() {
		return isCurrentInRangeOffset(1, 0);
	}

	public void setCurrent(Annotation value) {
		current = value;
	}

	/**
	 * Set the annotation filter.
	 * 
	 * @param value The value to set.
	 */
	public void setFilter(AnnotationType value) {
		// Nothing to do for an unchanged or null filter
		if (getFilter() == value || value == null) {
			return;
		}

		// If there is a currently selected annotation we want to select it if we can
		var idx = getCurrentIndex();

		// Check against the current list
		var set = filter != null && idx >= 0 && idx < filter.filter(getAnnotations()).size()
				&& filter.isProfiling() && !value.filter(getAnnotations()).isEmpty();

		// Now check against the new one
		// Non-profiling types start at the first annotation
		var n = value != null && idx >= 0 && idx < value.filter(getAnnotations()).size()
				&& value.isProfiling() ? idx : 0;

		this.filter = value;

		// If still selectable
		if (set) {
			// if there is a selected
			var s = datasetChartingModel.getSelectedAnnotation();
			// The new filter has annotations here, so index 0 always exists.
			var a = getFilteredAnnotations().get(n);
			setCurrent(a);

			if (s != null) {
				if (s.getAnnotationType() != this.filter) {
					// Promote the current Annotation to selected
					datasetChartingModel.setSelectedAnnotation(a);
					gotoIndex(n); // Selects
				} else {
					// Reselect that
					setCurrent(s);
				}
			}

			if (datasetChartingModel.getDomainChannel() > 0) {
				gotoIndex(n);
			}
		} else {
			setCurrent(null);
		}

		// Consumers can re-query data
		EventManager.async(new DatasetChartingModelAnnotationFilteringEvent(datasetChartingModel));
	}

	public void zoomToNavigatorAnnotation() {
		gotoIndexWithTimeRangeAdjustment(getCurrentIndex());
	}

	private NavigableSet<Annotation> getAnnotations() {
		return datasetChartingModel.getAnnotations();
	}

	private boolean isCurrentInRangeOffset(int lower, int upper) {
		var idx = getCurrentIndex();
		var list = getFilteredAnnotations();
		// Offsets narrow the valid range: with 5 items, hasNext needs index 0..3 and hasPrevious
		// needs 1..4.
		return !list.isEmpty() && idx >= lower && idx < list.size() - upper;
	}
}
