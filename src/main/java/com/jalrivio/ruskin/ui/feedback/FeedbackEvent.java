package com.jalrivio.ruskin.ui.feedback;

/**
 * What happened to the feedback, as reported to its listener.
 */
public enum FeedbackEvent {
    /** the feedback was sent */
    FINISHED,
    /** sending failed */
    FAILED,
    /** sending failed, but may succeed when tried again */
    RETRIABLE_FAILURE,
    /** the user cancelled */
    CANCELLED,
    /** the employee session expired */
    SESSION_EXPIRED
}
