/*
 * Holds named calibration coefficients, a progress flag and a type string, and reports the type
 * LEGATO_COND_COEFFICIENTS.
 */
package com.jalrivio.ruskin.api.serviceactions.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jalrivio.ruskin.api.serviceactions.ServiceActionType;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(as = CalibrationChangeConfiguration.class)
@JsonTypeName("LEGATO_COND_COEFFCIENTS")
public class CalibrationChangeConfiguration implements SAConfiguration
{
    /**
     * The map is never replaced, and the getter returns this live map, so callers can change its
     * entries directly.
     */
    @JsonProperty("coefficients")
    private final Map<String, Double> coefficients = new HashMap<>();

    @JsonProperty("showProgress")
    private boolean showProgress = false;

    @JsonProperty("type")
    private String type = "";

    public Map<String, Double> getCoefficients()
    {
        return coefficients;
    }

    @Override
    public ServiceActionType getConfigurationType()
    {
        // Fixed value; SAConfiguration maps the type name "LEGATO_COND_COEFFICIENTS" to this class
        // when parsing.
        return ServiceActionType.LEGATO_COND_COEFFICIENTS;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public boolean isShowProgress()
    {
        return showProgress;
    }

    public void setCoefficients(Map<String, Double> coefficients)
    {
        // Entries are copied, so later changes to the caller's map are not seen. A null argument
        // throws from putAll after the clear, leaving the map empty.
        this.coefficients.clear();
        this.coefficients.putAll(coefficients);
    }

    public void setShowProgress(boolean showProgress)
    {
        this.showProgress = showProgress;
    }

    public void setType(String type)
    {
        this.type = type;
    }

}
