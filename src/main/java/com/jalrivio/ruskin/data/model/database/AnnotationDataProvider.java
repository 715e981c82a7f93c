/*
 * Declares the operations a source of annotations must provide: iterating every annotation, those
 * in a time range, those of one type, or the children of a parent. It also covers counting, lookup
 * by id, moving to the parent, next or previous annotation, saving, deleting, and reporting
 * whether annotations are allowed.
 */
package com.jalrivio.ruskin.data.model.database;

import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

import java.util.Iterator;

public interface AnnotationDataProvider {
  Iterator<Annotation> selectAllAnnotations();

  Iterator<Annotation> selectAllAnnotations(long startTs, long endTs);

  Iterator<Annotation> selectAllAnnotations(AnnotationType type);

  Iterator<Annotation> selectAllChildAnnotations(Annotation parent);

  long countAnnotations();

  long countAnnotations(AnnotationType type);

  Annotation selectParentAnnotation(Annotation child);

  Annotation selectAnnotation(int id);

  boolean save(Annotation annotation);

  boolean delete(Annotation annotation);

  boolean areAnnotationsAllowed();

  Annotation selectNextAnnotation(Annotation annotation);

  Annotation selectPreviousAnnotation(Annotation annotation);
}
