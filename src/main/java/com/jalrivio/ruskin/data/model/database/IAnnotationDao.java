/*
 * Declares annotation storage for datasets. It covers schema validation, time-bounded selection,
 * saving, collapsing and expanding lists of annotations, checks for an annotation type, time
 * ranges and exclusion ranges, each keyed by a dataset id. GPS annotations are saved per dataset,
 * but they are queried through methods that take no dataset id.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

import org.jfree.data.Range;

/**
 * Annotation access, scoped by dataset id.
 */
public interface IAnnotationDao {
    boolean validate();
    boolean validate(boolean fullValidation);
    boolean isValid();
    NavigableSet<? extends Annotation> selectAnnotations(int datasetId, long start, long end);
    void saveAnnotation(int datasetId, Annotation annotation);

    void saveGPSAnnotation(int datasetId, Annotation annotation);
    /**
     * Unlike most methods here, this method and getMostRecentGPSAnnotation take no dataset id.
     */
    boolean hasGpsTrack();
    Annotation getMostRecentGPSAnnotation();

    Range getTimeRange(int datasetId);

    void collapse(int datasetId, List<Annotation> annotations);
    void expand(int datasetId, List<Annotation> annotations);

    boolean hasAnnotationType(int datasetId, AnnotationType annotationType);

    Set<Annotation> retrieveAnnotations(int datasetId, AnnotationType annotationType, long lowTime, long hiTime);

    /**
     * Exclusions come back as an ordered set of date ranges for the dataset.
     */
    NavigableSet<ComparableDateRange> getExclusions(int datasetId);
}
