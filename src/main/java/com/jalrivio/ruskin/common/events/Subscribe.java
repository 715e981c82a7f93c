package com.jalrivio.ruskin.common.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This allows use through annotations. More of a convenience than anything else
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe
{
    /**
     * The topic for which to subscribe to.
     * This can be overridden when publishing or by the class declaration.
     * @return the topic for the subscription
     */
    String topic() default "";

    /**
     * Defaults to an empty string, like topic, so leaving it unset supplies no filter text.
     */
    String filter() default "";

    /**
     * Subscribers are registered by default to be ignoreSelf
     * @return whether the subscriber will ignore events it published itself
     */
    boolean ignoreSelf() default true;

    /**
     * Indicates whether the method should run on the Worker thread or the UI thread.
     * @return true (default) if this subscriber should run on the UI thread
     */
    boolean ui() default true;
}
