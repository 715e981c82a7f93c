/*
 * Configuration for showing a message to the user, holding the message text, a dependent serial
 * number and a progress flag.
 */
package com.jalrivio.ruskin.api.serviceactions.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.api.serviceactions.ServiceActionType;

/**
 * Without ignoreUnknown here, an unrecognized JSON field makes a default ObjectMapper fail.
 */
@SuppressWarnings("unused")
public class MessageDisplayConfiguration implements SAConfiguration
{
    private String dependentSerialNumber = "";

    /**
     * This placeholder text stays in place when the JSON has no "message".
     */
    private String message = "Message to display to user.";

    @JsonProperty("showProgress")
    private boolean showProgress = false;

    @Override
    public ServiceActionType getConfigurationType()
    {
        // SAConfiguration uses the name MESSAGE_DISPLAY to pick this class when parsing.
        return ServiceActionType.MESSAGE_DISPLAY;
    }

    public String getDependentSerialNumber()
    {
        return dependentSerialNumber;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public boolean isShowProgress()
    {
        return showProgress;
    }

    public void setDependentSerialNumber(String dependentSerialNumber)
    {
        this.dependentSerialNumber = dependentSerialNumber;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setShowProgress(boolean showProgress)
    {
        this.showProgress = showProgress;
    }

}
