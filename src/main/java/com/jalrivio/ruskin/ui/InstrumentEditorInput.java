/*
 * Wraps an instrument as an editor input. Two inputs are equal, and hash alike, when their
 * instruments are equal. Adapting returns the input itself or the instrument when the requested
 * type fits, else null. The input reports that it does not exist and offers no persistable form.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.ui.core.logger.IInstrument;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class InstrumentEditorInput implements IEditorInput {

    private final IInstrument model;

    public InstrumentEditorInput(IInstrument instrument) {
        model = instrument;
    }

    @Override
    public boolean equals(final Object obj) {
        // With a null instrument only identity equality applies.
        if (obj instanceof InstrumentEditorInput && model != null) {
            return model.equals(((InstrumentEditorInput) obj).getInstrument());
        }
        return super.equals(obj);
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Checked before the instrument, so asking for IEditorInput or Object returns this input.
        if (adapter.isInstance(this)) {
            return adapter.cast(this);
        }
        if (adapter.isInstance(model)) {
            return adapter.cast(model);
        }
        return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    public IInstrument getInstrument() {
        return model;
    }

    @Override
    public String getName() {
        // Name and tooltip are the instrument's identifier string, so a non-null instrument is
        // required here.
        return model.getInstrumentNameSerialNumberIdentifier();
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
        // Falls back to the identity hash when there is no instrument, matching the identity
        // equality used in that case.
        if (model != null) {
            return model.hashCode();
        }
        return super.hashCode();
    }

}
