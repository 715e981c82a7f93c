/*
 * Binds the inherited annotation handler to AnnotationType.DOWNCAST by passing that one type to
 * the superclass constructor.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

public class DatasetExportAnnotationDowncastHandler
        extends DatasetExportAnnotationHandler {

    public DatasetExportAnnotationDowncastHandler() {
        super(AnnotationType.DOWNCAST);
    }

}
