/*
 * Maps one deployment entry of the configuration JSON onto a plain Jackson bean: text fields, an
 * enabled flag, nested objects for the wet switch, settings, power, communications and data, and
 * arrays of groups, schedules and configs. Jackson fills the fields through their @JsonProperty
 * keys. The parameters block is kept as a raw JsonNode tree instead of a typed object. The array
 * getters use plural names and are marked @JsonIgnore, so each array is written once under its
 * singular field key.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * JSON keys with no matching field are dropped instead of failing deserialisation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Deployment
{
    @JsonProperty("type")
    private String type;

    @JsonProperty("clockSync")
    private String clockSync;

    @JsonProperty("deploymentDateTime")
    private String deploymentDateTime;

    @JsonProperty("instrumentDateTime")
    private String instrumentDateTime;

    /**
     * A primitive, so a deployment whose JSON has no "enabled" key reads as false.
     */
    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("gate")
    private String gate;

    @JsonProperty("wetSwitch")
    private WetSwitch wetSwitch;

    /**
     * Like schedule and config below, this stays null when its key is absent, so callers must
     * check before iterating.
     */
    @JsonProperty("group")
    private Group[] group;

    @JsonProperty("schedule")
    private Schedule[] schedule;

    @JsonProperty("config")
    private Config[] config;

    /**
     * Held as an untyped tree, so any structure under "parameters" is accepted and left for
     * callers to read.
     */
    @JsonProperty("parameters")
    private JsonNode parameters;

    @JsonProperty("settings")
    private Settings settings;

    @JsonProperty("power")
    private Power power;

    @JsonProperty("communications")
    private Communication communications;

    @JsonProperty("data")
    private Data data;


    public String getClockSync()
    {
        return clockSync;
    }


    public Communication getCommunications()
    {
        return communications;
    }


    @JsonIgnore
    public Config[] getConfigs()
    {
        // Returns the stored array itself, so changes to its elements show up in this deployment.
        return config;
    }


    public Data getData()
    {
        return data;
    }


    public String getDeploymentDateTime()
    {
        return deploymentDateTime;
    }


    public String getGate()
    {
        return gate;
    }


    /**
     * Same pattern as getConfigs: hides a "groups" property so the array is only written under
     * "group".
     */
    @JsonIgnore
    public Group[] getGroups()
    {
        return group;
    }


    public String getInstrumentDateTime()
    {
        return instrumentDateTime;
    }


    public JsonNode getParameters()
    {
        return parameters;
    }


    public Power getPower()
    {
        return power;
    }


    /**
     * Hides a "schedules" property; the array is written once under the field's "schedule" key.
     */
    @JsonIgnore
    public Schedule[] getSchedules()
    {
        return schedule;
    }


    public Settings getSettings()
    {
        return settings;
    }


    public String getType()
    {
        return type;
    }


    public WetSwitch getWetSwitch()
    {
        return wetSwitch;
    }


    public boolean isEnabled()
    {
        return enabled;
    }


    public void setClockSync(String clockSync)
    {
        this.clockSync = clockSync;
    }


    public void setCommunications(Communication communications)
    {
        this.communications = communications;
    }


    /**
     * The parameter is stored as given, not copied, so later changes to the caller's array show up
     * here.
     */
    public void setConfig(Config[] configs)
    {
        this.config = configs;
    }


    public void setData(Data data)
    {
        this.data = data;
    }


    public void setDeploymentDateTime(String deploymentDateTime)
    {
        this.deploymentDateTime = deploymentDateTime;
    }


    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }


    public void setGate(String gate)
    {
        this.gate = gate;
    }


    public void setGroup(Group[] groups)
    {
        this.group = groups;
    }


    public void setInstrumentDateTime(String instrumentDateTime)
    {
        this.instrumentDateTime = instrumentDateTime;
    }


    public void setParameters(JsonNode parameters)
    {
        this.parameters = parameters;
    }


    public void setPower(Power power)
    {
        this.power = power;
    }


    public void setSchedules(Schedule[] schedules)
    {
        this.schedule = schedules;
    }


    public void setSettings(Settings settings)
    {
        this.settings = settings;
    }


    public void setType(String type)
    {
        this.type = type;
    }


    public void setWetSwitch(WetSwitch wetSwitch)
    {
        this.wetSwitch = wetSwitch;
    }
}
