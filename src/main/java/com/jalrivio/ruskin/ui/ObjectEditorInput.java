/*
 * Lets any object serve as an editor model: equality, hash and name come from the wrapped object,
 * and adapting returns this input or the model when the requested type fits. The model must be
 * non-null, since equals, getName and hashCode call it directly.
 */
package com.jalrivio.ruskin.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * <p>
 * <b>Description:</b><br>
 * This class allows an instance of any class to be used as a model for a
 * <code>PartEditor</code>.
 * </p>
 */
public class ObjectEditorInput implements IEditorInput {

    private final Object model;

    public ObjectEditorInput(Object model) {
        this.model = model;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ObjectEditorInput) {
            // Two wrappers around equal models count as one input even when the wrappers are
            // different objects.
            return model.equals(((ObjectEditorInput) obj).getModel());
        }
        return super.equals(obj);
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public <T> T getAdapter(Class<T> adapterType) {
        // Order matters: a type that both this input and the model satisfy, such as Object, yields
        // this input.
        if (adapterType.isInstance(this)) {
            return adapterType.cast(this);
        }
        if (adapterType.isInstance(model)) {
            return adapterType.cast(model);
        }
        return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    public Object getModel() {
        return model;
    }

    @Override
    public String getName() {
        // Name and tooltip are the model's toString.
        return model.toString();
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return getName();
    }

    @Override
    public int hashCode() {
        return model.hashCode();
    }

}
