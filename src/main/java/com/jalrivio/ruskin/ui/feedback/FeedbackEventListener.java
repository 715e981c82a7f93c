package com.jalrivio.ruskin.ui.feedback;

/**
 * Receives the feedback events.
 */
public interface FeedbackEventListener {

    /**
     * Called with each event describing what happened to the feedback.
     */
    public void receivedFeedbackEvent(FeedbackEvent event);
}
