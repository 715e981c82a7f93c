package com.jalrivio.ruskin.common.events;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.ui.services.IDisposable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.EventHandler;

/**
 * Manages the event service for the entire application.  Singleton not required.
 *
 */
public final class EventManager implements IDisposable {
    private static final Logger LOG = Logger.getLogger(EventManager.class);
    /**
     * One shared instance backs the static async and sync helpers; its own handler set stays
     * empty.
     */
    private static EventManager INSTANCE = new EventManager();

    /**
     * Dispatches events in a non-blocking manner.
     *
     * @param eventObject The event to be dispatched.
     *
     * @return True if the event was dispatched.
     */
    public static boolean async(EventObject eventObject) {
        // Always reports success; the broker's result is not checked.
        INSTANCE.post(eventObject.getTopic(), eventObject);
        return true;
    }

    /**
     * Dispatches events in a blocking manner.
     *
     * @param eventObject The event to be dispatched.
     *
     * @return True if the event was dispatched.
     */
    public static boolean sync(EventObject eventObject) {
        INSTANCE.send(eventObject.getTopic(), eventObject);
        return true;
    }

    static boolean unsubscribe(EventHandler eventHandler) {
        if (eventHandler == null) {
            LOG.warn("Request to unsubscribe a null event handler received.");
            return false;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Unsubscribing handler [%08X].", eventHandler.hashCode()));
        }

        return getEventBroker().unsubscribe(eventHandler);
    }

    /**
     * The broker is looked up from the OSGi service context on every call, so this works only
     * inside a running bundle.
     */
    private static IEventBroker getEventBroker() {
        final Bundle bundle = FrameworkUtil.getBundle(EventManager.class);
        final BundleContext bundleContext = bundle.getBundleContext();
        final IEclipseContext eclipseContext = EclipseContextFactory.getServiceContext(bundleContext);

        return (IEventBroker) eclipseContext.get(IEventBroker.class.getName());
    }

    /**
     * Shared by all managers; while set, every post and send is timed and reported to it.
     */
    private static EventMonitor eventMonitor = null;

    private final Set<EventHandler> eventHandlers = new HashSet<>();

    public EventManager() {
        // Refer to the 'subscribe()' method.
    }

    /**
     * Creates a new instance of the event manager with subscribers configured.
     *
     * @param subscriber The object class that contains methods with the 'Subscribe' annotation.
     */
    public EventManager(Object subscriber) {
        // In unit tests, no subscription is made, so no broker is needed.
        if (!RBRPreferences.IS_UNIT_TEST) {
            subscribe(subscriber);
        }
    }

    /**
     * Removes all subscribers.
     */
    public void clear() {
        // Each failure is logged and skipped, so one bad handler does not stop the rest from being
        // removed.
        for (final EventHandler eventHandler : eventHandlers) {
            tryUnsubscribe(eventHandler);
        }

        eventHandlers.clear();
    }

    /**
     * If this EventManager is an instance of the IDisposable interface, then this will automatically
     * call the dispose method.
     */
    @Override
    public void dispose() {
        clear();
    }

    /**
     * Sends an event in a non-blocking manner.
     *
     * @param eventObject The event to be sent.  The event object must be annotated with the 'Topic' annotation.
     */
    public void post(EventObject eventObject) {
        post(eventObject.getTopic(), eventObject);
    }

    /**
     * Sends an event in a non-blocking manner.
     *
     * @param topic The topic of the event, which is typically a final static string.
     * @param event The object/pojo that will be sent to the subscribing methods.
     */
    public void post(String topic, EventObject event) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Asynchronously delivering event for topic %s.", topic));
        }
        // As in the constructor: in unit tests there is no OSGi broker, so nothing is delivered.
        if (RBRPreferences.IS_UNIT_TEST) {
            return;
        }

        long t0 = System.currentTimeMillis();
        getEventBroker().post(topic, event);

        if (eventMonitor != null) {
            eventMonitor.logEvent(event, event.getTopic(), false, System.currentTimeMillis() - t0);
        }
    }

    /**
     * Unsubscribes the object and then resubscribes it.  Useful in cases where the object has a method modified with
     * the 'Subscribe' annotation at runtime - changes to the annotation properties will now be saved.
     *
     * @param subscriber The object whose class contains methods with the 'Subscribe' annotation.
     */
    public void resubscribe(Object subscriber) {
        // clear removes every handler this manager registered, including those of other
        // subscribers, not only this one.
        clear();
        subscribe(subscriber);
    }

    /**
     * Sends and event in a blocking manner.
     *
     * @param eventObject The event to be sent.
     */
    public void send(EventObject eventObject) {
        send(eventObject.getTopic(), eventObject);
    }

    /**
     * Sends an event in a blocking manner.
     *
     * @param topic The topic of the event, which is typically a final static string.
     * @param event The object/pojo that will be sent to the subscribing methods.
     */
    public void send(String topic, EventObject event) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Synchronously delivering event for topic %s.", topic));
        }
        if (RBRPreferences.IS_UNIT_TEST) {
            return;
        }

        long t0 = System.currentTimeMillis();
        getEventBroker().send(topic, event);

        if (eventMonitor != null) {
            eventMonitor.logEvent(event, event.getTopic(), true, System.currentTimeMillis() - t0);
        }
    }
    /**
     * Used for setting up a GUI debugger for all app events.
     * Pass in null to remove the GUI.
     *
     * @param em The observer.
     */
    public static void setEventMonitor(EventMonitor em) {
        eventMonitor = em;
    }

    /**
     * Subscribes to methods with the 'Subscribe' annotation in the object's class.  Method must have a single parameter
     * that extends EventObject.  A topic can either be included in the annotation or in the topic annotation of
     * the parameter type.  This method doesn't automatically resubscribe if changes to the annotation occur in
     * runtime.
     *
     * @param subscriber The object whose class contains methods with the 'Subscribe' annotation.
     */
    public void subscribe(Object subscriber) {
        //Find methods that have the Subscribe annotation in the class and it's super classes.
        for (Class<?> clazz = subscriber.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            // Declared methods of each class up to Object are scanned, so non-public and inherited
            // annotated methods are subscribed as well.
            for (Method method : clazz.getDeclaredMethods()) {
                subscribeMethod(subscriber, method);
            }
        }

        // The check covers all handlers this manager holds, so the warning is skipped if an
        // earlier subscriber added any.
        if (eventHandlers.isEmpty()) {
            LOG.warn(String.format("Subscriber %s contains no @Subscribe methods.", subscriber.getClass().getName()));
        }
    }

    /**
     * Unsubscribes to methods with the 'Subscribe' annotation in the object's class.
     *
     * @param subscriber The object whose class contains methods with the 'Subscribe' annotation.
     */
    public void unsubscribe(Object subscriber) {
        Class<?> clazz = subscriber.getClass();

        // Only public methods are scanned here, unlike subscribe. Each call builds a new handler,
        // so the broker only removes it if handlers compare equal.
        for (Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                EventHandler handler = getHandler(subscriber, method);

                Optional.ofNullable(handler)
                        .ifPresent(this::tryUnsubscribe);
            }
        }
    }

    /**
     * Creates the event handler for the specified subscriber method.
     *
     * @param subscriber The object to be subscribed
     * @param method The method receiving the events
     *
     * @return The event handler for the subscriber, or null if the method has no 'Subscribe' annotation
     */
    private EventHandler getHandler(Object subscriber, Method method) {
        final Subscribe subscribeAnnotation = method.getAnnotation(Subscribe.class);

        if (subscribeAnnotation == null) {
            return null;
        }

        return new DelegatingEventHandler(subscriber, method, subscribeAnnotation.ui(), subscribeAnnotation.ignoreSelf());
    }

    private void subscribeMethod(Object subscriber, Method method) {
        if (!method.isAnnotationPresent(Subscribe.class)) {
            return;
        }

        final Class<?>[] parameterTypes = method.getParameterTypes();

        // A method with no parameters passes this check and then fails on parameterTypes[0] with
        // an index exception.
        if (parameterTypes.length > 1) {
            throw new IllegalArgumentException(String.format("Method %s has more than one parameter defined.",
                                                             method.getName()));
        }

        if (!(EventObject.class.isAssignableFrom(parameterTypes[0]))) {
            throw new IllegalArgumentException(String.format("Method %s has a parameter that does not derive from " +
                                                             "TopicEventObject.", method.getName()));
        }

        final Subscribe subscribeAnnotation = (Subscribe) method.getAnnotation(Subscribe.class);
        final Topic topicAnnotation = (Topic) parameterTypes[0].getAnnotation(Topic.class);

        if (subscribeAnnotation.topic().isEmpty() &&
            (topicAnnotation == null || topicAnnotation.topic() == null || topicAnnotation.topic().isEmpty())) {
            throw new IllegalArgumentException(String.format("Method %s is missing a topic.", method.getName()));
        }

        // A topic in Subscribe overrides the one from the parameter type's Topic annotation.
        String topic = (subscribeAnnotation.topic().isEmpty()) ? topicAnnotation.topic() : subscribeAnnotation.topic();

        DelegatingEventHandler handler = new DelegatingEventHandler(subscriber, method, subscribeAnnotation.ui(),
                                                                    subscribeAnnotation.ignoreSelf());

        // An empty filter string is passed as null, meaning no filter. The handler is only tracked
        // if the broker accepts the subscription.
        if (getEventBroker().subscribe(topic,
                                       (subscribeAnnotation.filter().isEmpty() ? null : subscribeAnnotation.filter()),
                                       handler, subscribeAnnotation.ui())) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Added a new handler for the topic %s [%08X].", topic, handler.hashCode()));
            }

            eventHandlers.add(handler);
        }
    }

    private void tryUnsubscribe(EventHandler eventHandler) {
        try {
            unsubscribe(eventHandler);
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }
}
