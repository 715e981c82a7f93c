/*
 * Adapts a property-change handler so that it runs on the SWT display thread, and any exception it
 * throws is logged instead of reaching whoever fired the event.
 */
package com.jalrivio.ruskin.data.model.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

@FunctionalInterface
public interface SafePropertyChangeListener extends PropertyChangeListener {

    Logger LOG = Logger.getLogger(SafePropertyChangeListener.class);

    void handler(PropertyChangeEvent ev);

    @Override
    default void propertyChange(final PropertyChangeEvent ev) {
        try {
            if (Display.getDefault().getThread() == Thread.currentThread()) {
                handler(ev);
            } else {
                // From another thread, syncExec blocks the firing thread until the handler has
                // finished on the display thread.
                Display.getDefault().syncExec(() -> {
                    try {
                        handler(ev);
                    } catch (final Exception e1) {
                        LOG.error(e1.getMessage(), e1);
                    }
                });
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
