/*
 * Describes one instrument in the configuration JSON: identity strings, several boolean options, a
 * bus baud rate, and arrays of communications, PCBAs, sensors and channel templates. Besides plain
 * accessors, it offers lookups that stream over the channel or PCBA array and return the first
 * match, or null if none matches. getCpuPcba picks the board whose firmware type passes
 * StringUtilities.isIntegerValue. isFwLocked builds on that pick and treats a missing CPU board as
 * locked.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.common.utils.StringUtilities;

import java.util.Arrays;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Instrument
{
    @JsonProperty("model")
    private String model;

    @JsonProperty("name")
    private String name;

    @JsonProperty("serialNumber")
    private String serialNumber;

    @JsonProperty("part")
    private PartTemplate part;

    @JsonProperty("prompt")
    private boolean prompt;

    @JsonProperty("confirmation")
    private boolean confirmation;

    /**
     * The JSON key is "sensorDiscover", while the getter and setter use the longer name; the
     * annotation here decides what is read and written.
     */
    @JsonProperty("sensorDiscover")
    private boolean sensorDiscovery;

    /**
     * An int primitive, so an absent key gives 0.
     */
    @JsonProperty("busBaudRate")
    private int busBaudRate;

    @JsonProperty("configuration")
    private Configuration configuration;

    @JsonProperty("schedule")
    private Sampling schedule;

    @JsonProperty("communication")
    private String[] communication;

    /**
     * Read by getCpuPcba, getPcbaByAddress and getPcbas; the two lookups stream it and so need it
     * non-null.
     */
    @JsonProperty("pcba")
    private Pcba[] pcba;

    @JsonProperty("sensor")
    private Sensor[] sensor;

    @JsonProperty("channel")
    private ChannelTemplate[] channel;


    public int getBusBaudRate()
    {
        return busBaudRate;
    }


    /**
     * Keeps the plural getter name from adding a "channels" property beside the field's "channel"
     * key.
     */
    @JsonIgnore
    public ChannelTemplate[] getChannels()
    {
        return channel;
    }


    /**
     * @return Returns the channel template with the matching address
     */
    @JsonIgnore
    public ChannelTemplate getChannelByAddress(int address)
    {
        // Walks channels in array order and returns the first with this address, so a later
        // duplicate address is never returned. Returns null when none matches. A null channel
        // array makes Arrays.stream throw NullPointerException.
        return Arrays.stream(channel)
                     .filter(c -> c.getAddress() == address)
                     .findFirst()
                     .orElse(null);
    }

    /**
     * Hides a "communications" property so the array is written only under "communication".
     */
    @JsonIgnore
    public String[] getCommunications()
    {
        return communication;
    }


    public Configuration getConfiguration()
    {
        return configuration;
    }


    /**
     * Hidden from JSON because it is derived from the pcba array, not a stored value.
     */
    @JsonIgnore
    public Pcba getCpuPcba()
    {
        // Each PCBA visited needs a non-null firmware, since its type is read before the test. The
        // first board whose firmware type passes isIntegerValue is taken as the CPU board; null if
        // none passes.
        return Arrays.stream(pcba).filter(pcba -> StringUtilities.isIntegerValue(pcba.getFirmware().getType()))
                     .findFirst()
                     .orElse(null);
    }


    public String getModel()
    {
        return model;
    }


    public String getName()
    {
        return name;
    }


    public PartTemplate getPart()
    {
        return part;
    }


    @JsonIgnore
    public Pcba getPcbaByAddress(int address)
    {
        // Returns the first board with this address in array order, or null when there is none.
        return Arrays.stream(pcba).filter(p -> p.getAddress() == address).findFirst().orElse(null);
    }


    @JsonIgnore
    public Pcba[] getPcbas()
    {
        return pcba;
    }


    public Sampling getSchedule()
    {
        return schedule;
    }


    @JsonIgnore
    public Sensor[] getSensors()
    {
        return sensor;
    }


    public String getSerialNumber()
    {
        return serialNumber;
    }


    @JsonIgnore
    public boolean isConfirmationEnabled()
    {
        return confirmation;
    }


    /**
     * @return Returns true, if the CPU PCBA firmware is locked or no CPU PCBA is found.
     */
    @JsonIgnore
    public boolean isFwLocked()
    {
        // If getCpuPcba returns null, orElse(true) makes the result true, so a configuration with
        // no identifiable CPU board reads as locked.
        return Optional.ofNullable(getCpuPcba()).map(p -> p.getFirmware().isLocked()).orElse(true);
    }


    @JsonIgnore
    public boolean isPromptEnabled()
    {
        return prompt;
    }


    @JsonIgnore
    public boolean isSensorDiscoveryEnabled()
    {
        return sensorDiscovery;
    }


    public void setBusBaudRate(int busBaudRate)
    {
        this.busBaudRate = busBaudRate;
    }


    public void setChannels(ChannelTemplate[] channels)
    {
        this.channel = channels;
    }


    public void setCommunications(String[] communications)
    {
        this.communication = communications;
    }


    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }


    public void setConfirmationEnabled(boolean confirmation)
    {
        this.confirmation = confirmation;
    }


    public void setModel(String model)
    {
        this.model = model;
    }


    public void setName(String name)
    {
        this.name = name;
    }


    public void setPart(PartTemplate part)
    {
        this.part = part;
    }


    public void setPcbas(Pcba[] pcbas)
    {
        this.pcba = pcbas;
    }


    public void setPromptEnabled(boolean prompt)
    {
        this.prompt = prompt;
    }


    public void setSchedule(Sampling schedule)
    {
        this.schedule = schedule;
    }


    public void setSensors(Sensor[] sensors)
    {
        this.sensor = sensors;
    }


    public void setSensorDiscovery(boolean sensorDiscovery)
    {
        this.sensorDiscovery = sensorDiscovery;
    }


    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }
}
