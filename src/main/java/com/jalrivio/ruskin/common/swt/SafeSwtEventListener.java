/*
 * Lets SWT listeners be written as a lambda over handler while handleEvent adds guards. Events
 * whose widget is null or already disposed are ignored. Any Exception thrown by the handler is
 * logged rather than passed back to SWT.
 */
package com.jalrivio.ruskin.common.swt;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

@FunctionalInterface
public interface SafeSwtEventListener extends Listener {

    Logger LOG = Logger.getLogger(SafeSwtEventListener.class);

    void handler(Event t);

    @Override
    default void handleEvent(Event event) {
        //Sometimes the widget has been disposed leading to errors when trying to perform actions.
        if (event.widget == null || event.widget.isDisposed()) {
            return;
        }
        try {
            handler(event);
        } catch (Exception exception) {
            Throwable ex = exception;
            do {
                LOG.error(ex.getMessage(), ex);
                // Logs every throwable in the cause chain with its own message, and stops when a
                // throwable names itself as its cause to avoid looping on it.
                if (ex.equals(ex.getCause())) {
                    break;
                }
                ex = ex.getCause();
            } while (ex != null);
        }
    }
}
