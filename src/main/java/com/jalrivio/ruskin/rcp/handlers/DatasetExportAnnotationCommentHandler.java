/*
 * Binds the inherited annotation handler to AnnotationType.COMMENT by passing that one type to the
 * superclass constructor.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

public class DatasetExportAnnotationCommentHandler
        extends DatasetExportAnnotationHandler {

    public DatasetExportAnnotationCommentHandler() {
        super(AnnotationType.COMMENT);
    }

}
