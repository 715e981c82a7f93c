package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import com.jalrivio.ruskin.data.model.annotation.Annotation;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

/**
 * Event fired when saving an Annotation.
 */
public class AnnotationSaveEvent extends EventObject {
    /**
     * Shares its serialVersionUID value with AnnotationMoveEvent.
     */
    private static final long serialVersionUID = -8738953187365179376L;

    final Annotation target;
    final int   offset;
    final int   x;

    public AnnotationSaveEvent(Composite source, Annotation target, int offset, int x) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);

        this.target = target;
        this.offset = offset;
        this.x = x;
    }

    /**
     * @return the annotation lane index relative to the source currently
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return the annotation being saved
     */
    public Annotation getTarget() {
        return target;
    }

    /**
     * Index x location, as passed to the constructor.
     */
    public int getX() {
        return x;
    }
}
