package com.jalrivio.ruskin.ui.charting.ui.widget.event;

import java.util.EventObject;

import org.eclipse.swt.widgets.Composite;

/**
 * Event fired when an Annotation is being resized (left or right).
 */
public class AnnotationResizeEvent extends EventObject {
    private static final long serialVersionUID = 7612361904711805305L;

    /**
     * The target is an untyped Object, so handlers must check its type before casting.
     */
    final Object  target;
    final int     x;
    final boolean left;
    final boolean right;

    /**
     * Creates an event with details of a required resized annotation.
     * 
     * @param target
     *            the annotation which should be resized
     * @param x
     *            index x location
     * @param left
     *            resize from/to the left index
     * @param right
     *            resize from/to the right index
     */
    public AnnotationResizeEvent(Composite source, Object target, int x, boolean left, boolean right) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);

        this.target = target;
        this.x = x;

        // Left and right are independent flags; the constructor does not check that exactly one is
        // set.
        this.left = left;
        this.right = right;
    }

    /**
     * @return the target to resize
     */
    public Object getTarget() {
        return target;
    }

    /**
     * @return index x location
     */
    public int getX() {
        return x;
    }

    /**
     * @return true when resizing from/to the left index
     */
    public boolean isResizingLeft() {
        return left;
    }

    /**
     * @return true when resizing from/to the right index
     */
    public boolean isResizingRight() {
        return right;
    }
}
