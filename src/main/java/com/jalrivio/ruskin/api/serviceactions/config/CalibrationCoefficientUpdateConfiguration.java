/*
 * Configuration for a calibration coefficient update, holding a required channel name and a
 * progress flag.
 */
package com.jalrivio.ruskin.api.serviceactions.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.api.serviceactions.ServiceActionType;

@SuppressWarnings("unused")
public class CalibrationCoefficientUpdateConfiguration implements SAConfiguration
{
    /**
     * Stays "" when the JSON omits it.
     */
    @JsonProperty("requiredChannel")
    private String requiredChannel = "";

    @JsonProperty("showProgress")
    private boolean showProgress = false;

    @Override
    public ServiceActionType getConfigurationType()
    {
        // Matches the name CALIBRATION_COEFFICIENT_UPDATE that SAConfiguration uses to pick this
        // class, and is written out as "configurationType".
        return ServiceActionType.CALIBRATION_COEFFICIENT_UPDATE;
    }

    public String getRequiredChannel()
    {
        return requiredChannel;
    }

    @Override
    public boolean isShowProgress()
    {
        return showProgress;
    }

    public void setRequiredChannel(String requiredChannel)
    {
        this.requiredChannel = requiredChannel;
    }

    public void setShowProgress(boolean showProgress)
    {
        this.showProgress = showProgress;
    }

}
