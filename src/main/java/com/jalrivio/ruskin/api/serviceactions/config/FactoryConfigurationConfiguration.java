/*
 * Configuration for a factory setup step, holding a minimum firmware string, a part number and a
 * progress flag, with the type FACTORY_CONFIGURATION.
 */
package com.jalrivio.ruskin.api.serviceactions.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jalrivio.ruskin.api.serviceactions.ServiceActionType;

/**
 * Unknown JSON fields are ignored, so newer JSON with extra keys still parses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(as = FactoryConfigurationConfiguration.class)
@JsonTypeName("FACTORY_CONFIGURATION")
public class FactoryConfigurationConfiguration implements SAConfiguration
{
    /**
     * Has no annotation, yet is still bound as "minimumFirmware" through its public getter and
     * setter, as is partNumber; both default to "".
     */
    private String minimumFirmware = "";

    private String partNumber = "";

    @JsonProperty("showProgress")
    private boolean showProgress = false;

    @Override
    public ServiceActionType getConfigurationType()
    {
        // Must match the FACTORY_CONFIGURATION name that SAConfiguration uses to pick this class,
        // or the written JSON would not parse back into it.
        return ServiceActionType.FACTORY_CONFIGURATION;
    }

    public String getMinimumFirmware()
    {
        return minimumFirmware;
    }

    public String getPartNumber()
    {
        return partNumber;
    }

    @Override
    public boolean isShowProgress()
    {
        return showProgress;
    }

    public void setMinimumFirmware(String minimumFirmware)
    {
        this.minimumFirmware = minimumFirmware;
    }

    public void setPartNumber(String partNumber)
    {
        this.partNumber = partNumber;
    }

    public void setShowProgress(boolean showProgress)
    {
        this.showProgress = showProgress;
    }

}
