/*
 * Annotation export handler fixed to the profile annotation type; it reuses the parent's dialog.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

public class DatasetExportAnnotationProfileHandler extends DatasetExportAnnotationHandler {

	public DatasetExportAnnotationProfileHandler() {
		super(AnnotationType.PROFILE);
	}

}
