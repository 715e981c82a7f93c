package com.jalrivio.ruskin.ui.instrument.information.listeners;

import com.jalrivio.ruskin.ui.listeners.DoubleValueListener;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.ruskin.ui.swt.widgets.Text;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Common functionality for the listeners added to parameter text boxes.
 */
public abstract class ParameterListener extends DoubleValueListener implements ModifyListener
{
    /**
     * Model that receives each parsed value; the one-argument constructor does not check it for
     * null.
     */
    protected final ClientL2Model instrument;

    protected ParameterListener(final ClientL2Model instrument)
    {
        this.instrument = instrument;
    }

    protected ParameterListener(final ClientL2Model instrument,
                                final int maxDecimalPlaces)
    {
        super(maxDecimalPlaces);
        this.instrument = instrument;
    }

    /**
     * Skips disposed widgets and blank text, so clearing a box leaves the last value in the model.
     */
    @Override
    public void modifyText(final ModifyEvent e)
    {
        // Assumes every widget this listener is attached to is a Text; any other widget throws
        // ClassCastException.
        final Text widget = (Text) e.widget;
        if (!widget.isDisposed() && !widget.getText().isBlank())
        {
            setParameter(widget.getText());
        }
    }

    /**
     * Set the corresponding parameter in the instrument to the value decoded
     * from the textbox contents.
     *
     * @param value textbox contents
     */
    protected abstract void setParameter(String value);
}
