package com.jalrivio.ruskin.common.events;

/**
 * Interface class used by the GUI event monitor.
 *
 */
public interface EventMonitor {
    /**
     * timeTaken is the call's duration in milliseconds; for async events it covers only the post,
     * not delivery.
     */
    void logEvent(Object event,
                  String topic,
                  boolean isSynchronous,
                  long timeTaken);
}
