/*
 * Says where a pointer hit an annotation; LEFT and RIGHT select edge resizing.
 */
package com.jalrivio.ruskin.ui.charting.annotation;

public enum AnnotationHitLocation {
	NONE, MIDDLE, LEFT, RIGHT;

	public boolean isLeft() {
		return this.equals(LEFT);
	}

	public boolean isRight() {
		return this.equals(RIGHT);
	}
}
