package com.jalrivio.ruskin.common.events;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Forwards events to methods annotated with the 'Subscribe' annotation in a class.
 */
class DelegatingEventHandler implements EventHandler {
    /**
     * Both public constructors expect at least one parameter; the constructor reads the method's
     * first parameter type without checking the count.
     */
    private static final Logger LOG = Logger.getLogger(DelegatingEventHandler.class);

    private final WeakReference<Object> subscriberRef;
    private final Method method;
    private final Class<?> subscriberType;
    private final Class<?> parameterType;
    private final boolean ui;
    private final boolean ignoreSelf;

    /**
     * Creates a new default EventHandler.
     *
     * @param subscriber The subscriber to forward the event to
     * @param method The method to forward the event to
     */
    public DelegatingEventHandler(Object subscriber, Method method, boolean ui, boolean ignoreSelf) {
        Objects.requireNonNull(subscriber);
        Objects.requireNonNull(method);

        // The subscriber is held weakly so a registration does not keep it alive; the class is
        // kept separately so log messages can still name it after collection.
        this.subscriberRef = new WeakReference<>(subscriber);
        this.method = method;
        this.subscriberType = subscriber.getClass();
        this.parameterType = method.getParameterTypes()[0];
        this.ui = ui;
        this.ignoreSelf = ignoreSelf;
    }

    @Override
    public void handleEvent(Event event) {
        try {
            Object subscriber = subscriberRef.get();

            // The subscriber was collected without unsubscribing, so this handler removes itself
            // from the broker instead of staying registered.
            if (subscriber == null) {
                LOG.error(String.format("A %s failed to deregister itself for event %s.",
                                        subscriberType.getName(), event.getTopic()));
                EventManager.unsubscribe(this);
                return;
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("%s handling event: %s", subscriber.getClass().getName(), event.toString()));
            }

            sendEventToSubscriber(subscriber, event, event.getProperty(IEventBroker.DATA));

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("%s finished handling event: %s", subscriber.getClass().getName(),
                                        event.toString()));
            }
        } catch (InvocationTargetException ex) {
            //If the subscriber threw an exception, we'll want to log it.  The stack trace of the invocation exception
            //is confusing for subscribers to read, so I'll unwrap it here.
            Throwable cause = (ex.getCause() != null ? ex.getCause() : ex);
            // Errors from the subscriber are logged and not rethrown, so one failing subscriber
            // does not stop delivery elsewhere.
            LOG.error(String.format("Subscriber %s failed to handle event %s: %s",
                                    subscriberType.getName(), event.getTopic(), cause.getMessage()), cause);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * A null payload fails isInstance, and building the log message then dereferences the null.
     */
    private boolean isParameterTypeMatching(Event event, Object data) {
        if (!parameterType.isInstance(data)) {
            LOG.error(String.format("Incorrect parameter for event: %s handled by %s.  Expected %s but got %s.",
                                    event.toString(), subscriberType.getName(), parameterType.getName(),
                                    data.getClass().getName()));

            return false;
        }

        return true;
    }

    /**
     * If possible, forces the event to be handled on the UI thread.
     *
     * @param subscriber The subscriber to receive the event
     * @param data The data to be received by the subscriber
     */
    private void sendEventOnUIThread(Object subscriber, Object data) {
        //Only forward UI events to the UI thread if the workbench is running.
        if (!PlatformUI.isWorkbenchRunning()) {
            // Without a running workbench, UI events are dropped silently and never invoked on the
            // current thread.
            return;
        }

        // syncExec blocks the calling thread until the subscriber has run on the UI thread.
        Display.getDefault().syncExec(() -> {
            if (!Objects.isNull(subscriber) && !Objects.isNull(data)) {
                try {
                    method.invoke(subscriber, data);
                } catch (Exception ex) {
                    Throwable cause = ((ex instanceof InvocationTargetException) && ex.getCause() != null ?
                        ex.getCause() : ex);

                    LOG.error(String.format("Error dispatching data [%s] to subscriber [%s]: %s",
                                            data.getClass().getSimpleName(), subscriber.getClass().getSimpleName(),
                                            cause.getMessage()), cause);
                }
            } else {
                LOG.warn("Subscriber or Data unavailable. Event will not be dispatched.");
            }
        });
    }

    /**
     * Send the event to the subscriber.
     *
     * @param subscriber The subscriber receiving the event
     * @param event The event being received
     * @param data The data received from the event
     *
     * @throws IllegalAccessException If the method is not public
     * @throws InvocationTargetException If the method throws an exception itself
     */
    private void sendEventToSubscriber(Object subscriber, Event event, Object data) throws IllegalAccessException,
                                                                                           InvocationTargetException {
        if (!isParameterTypeMatching(event, data)) {
            return;
        }

        // With ignoreSelf set, an event whose source is this same subscriber object is skipped.
        // Only java.util.EventObject payloads are checked, so this package's EventObject never
        // matches here.
        if (ignoreSelf && data instanceof java.util.EventObject &&
            (((java.util.EventObject)data).getSource() == subscriber)) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Event was generated from this subscriber.");
                }
        } else if (ui && Display.getCurrent() == null) {
            sendEventOnUIThread(subscriber, data);
        } else {
            method.invoke(subscriber, data);
        }
    }
}
