/*
 * Reports an MlmProgram failure with its error message on the mlmprogram failure FINISHED topic;
 * the message is set once in the constructor and only read afterwards.
 */
package com.jalrivio.ruskin.common.events.ui;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

/**
 * Carries details about an MlmProgram failure.
 */
@Topic(topic = "com/jalrivio/ruskin/events/mlmprogram/failure/FINISHED")
public class MlmProgramFailureEvent extends EventObject {

    private String errorMessage;

    public MlmProgramFailureEvent(final Object pSource, final String pMessage) {
        super(pSource);
        errorMessage = pMessage;
    }

    public String getMessage() {
        return errorMessage;
    }
}
