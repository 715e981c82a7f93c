package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.model.ComparableDateRange;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

import org.jfree.data.Range;

/**
 * Annotation access, scoped by schedule id.
 */
public interface IAnnotationDao {
    boolean validate();
    boolean validate(boolean fullValidation);
    boolean isValid();
    /**
     * start and end bound the annotation times returned.
     */
    NavigableSet<? extends Annotation> selectAnnotations(int scheduleId, long start, long end);
    void saveAnnotation(int scheduleId, Annotation annotation);

    void saveGPSAnnotation(int scheduleId, Annotation annotation);
    boolean hasGpsTrack();
    Annotation getMostRecentGPSAnnotation();

    Range getTimeRange(int scheduleId);

    void collapse(int scheduleId, List<Annotation> annotations);
    void expand(int scheduleId, List<Annotation> annotations);

    boolean hasAnnotationType(int scheduleId, AnnotationType annotationType);

    Set<Annotation> retrieveAnnotations(int scheduleId, AnnotationType annotationType, long lowTime, long hiTime);

    NavigableSet<ComparableDateRange> getExclusions(int scheduleId);
}
