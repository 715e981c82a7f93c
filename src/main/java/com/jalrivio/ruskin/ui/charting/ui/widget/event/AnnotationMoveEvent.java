package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import com.jalrivio.ruskin.data.model.annotation.Annotation;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

/**
 * Event fired when moving a Annotation between a valid Annotation lane.
 */
public class AnnotationMoveEvent extends EventObject {
    private static final long serialVersionUID = -8738953187365179376L;

    /**
     * These fields are final and package-private, set only in the constructor.
     */
    final Annotation target;
    final int   offset;
    final int   x;

    /**
     * Creates an event with the details of moving a annotation.
     * 
     * @param target
     *            which annotation is being moved
     * @param offset
     *            the index of the lane to be moved to
     * @param x
     *            index x location
     */
    public AnnotationMoveEvent(Composite source, Annotation target, int offset, int x) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);

        this.target = target;
        this.offset = offset;
        this.x = x;
    }

    /**
     * @return the annotation lane index relative to the source currently.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return which annotation is being moved
     */
    public Annotation getTarget() {
        return target;
    }

    /**
     * @return index x location
     */
    public int getX() {
        return x;
    }
}
