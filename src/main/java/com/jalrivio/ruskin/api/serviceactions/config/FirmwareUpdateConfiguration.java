/*
 * Configuration for a firmware update, holding a type string, a version string and a progress
 * flag, with the type FIRMWARE_UPDATE.
 */
package com.jalrivio.ruskin.api.serviceactions.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jalrivio.ruskin.api.serviceactions.ServiceActionType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(as = FirmwareUpdateConfiguration.class)
@JsonTypeName("FIRMWARE_UPDATE")
public class FirmwareUpdateConfiguration implements SAConfiguration
{
    /**
     * Each of these fields defaults to false or "" when the JSON omits it.
     */
    @JsonProperty("showProgress")
    private boolean showProgress = false;

    @JsonProperty("type")
    private String type = "";

    @JsonProperty("version")
    private String version = "";

    @Override
    public ServiceActionType getConfigurationType()
    {
        // Serialized as "configurationType" and read back through SAConfiguration, where
        // "FIRMWARE_UPDATE" selects this class.
        return ServiceActionType.FIRMWARE_UPDATE;
    }

    public String getType()
    {
        return type;
    }

    public String getVersion()
    {
        return version;
    }

    @Override
    public boolean isShowProgress()
    {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress)
    {
        this.showProgress = showProgress;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
