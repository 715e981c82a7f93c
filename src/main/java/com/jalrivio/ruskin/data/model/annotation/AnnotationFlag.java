package com.jalrivio.ruskin.data.model.annotation;

import com.jalrivio.ruskin.data.model.util.StringUtils;

/**
 * Annotation Flags are boolean attributes of annotations displayed in the UI.
 */
public enum AnnotationFlag {
	VISIBLE,
	EDITABLE,
	MOVEABLE,
	RESIZEABLE,
	DELETEABLE,
	DELETED,
	DIRTY,
	TEMPORARY,
	COLLAPSABLE;

	/**
	 * Computed once per constant, so toString always returns the camel-case form of the constant
	 * name rather than the upper-case name.
	 */
	private final String camelCase = StringUtils.toCamelCase(this.name());

	@Override
	public final String toString() {
		return camelCase;
	}
}
