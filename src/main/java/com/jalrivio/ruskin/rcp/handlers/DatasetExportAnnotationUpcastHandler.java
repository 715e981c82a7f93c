/*
 * Annotation export handler fixed to the upcast annotation type; it reuses the parent's dialog.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

public class DatasetExportAnnotationUpcastHandler extends DatasetExportAnnotationHandler {

	public DatasetExportAnnotationUpcastHandler() {
		super(AnnotationType.UPCAST);
	}

}
