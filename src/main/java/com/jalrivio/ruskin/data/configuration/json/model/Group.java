/*
 * Pairs a label with an array of channel identifiers as strings, read from JSON with unknown keys
 * ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Group
{
    @JsonProperty("label")
    private String label;

    /**
     * Stays null when "channelList" is absent; the getter and setter pass the array by reference
     * without copying.
     */
    @JsonProperty("channelList")
    private String[] channelList;


    public String[] getChannelList()
    {
        return channelList;
    }


    public String getLabel()
    {
        return label;
    }


    public void setChannelList(String[] channelList)
    {
        this.channelList = channelList;
    }


    public void setLabel(String label)
    {
        this.label = label;
    }
}
