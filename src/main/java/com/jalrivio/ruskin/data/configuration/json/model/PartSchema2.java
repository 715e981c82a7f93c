/*
 * Holds the part block of a schema-2 template: description, nested part template, development-kit
 * flag, marketing part number, pressure rating and a customer object. All are plain stored values
 * with no derived logic or parsing, read from JSON with unknown keys ignored.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartSchema2
{
    @JsonProperty("description")
    private String description;

    @JsonProperty("part")
    private PartTemplate part;

    /**
     * A primitive, so unlike the Boolean in Part, a missing key cannot be told apart from false;
     * both read as false.
     */
    @JsonProperty("developmentKit")
    private boolean developmentKit;

    @JsonProperty("marketingPartNumber")
    private String marketingPartNumber;

    /**
     * Kept as raw text. No "n/a" or "0" handling or integer parsing is done here, so callers
     * interpret the value themselves.
     */
    @JsonProperty("pressureRating")
    private String pressureRating;

    /**
     * A nested object, not the plain string used for the customer in Part; null when the key is
     * absent.
     */
    @JsonProperty("customer")
    private Customer customer;


    public Customer getCustomer()
    {
        return customer;
    }


    public String getDescription()
    {
        return description;
    }


    public String getMarketingPartNumber()
    {
        return marketingPartNumber;
    }


    public PartTemplate getPart()
    {
        return part;
    }


    public String getPressureRating()
    {
        return pressureRating;
    }


    public boolean isDevelopmentKit()
    {
        return developmentKit;
    }


    public void setCustomer(Customer customer)
    {
        this.customer = customer;
    }


    public void setDescription(String description)
    {
        this.description = description;
    }


    public void setDevelopmentKit(boolean developmentKit)
    {
        this.developmentKit = developmentKit;
    }


    public void setMarketingPartNumber(String marketingPartNumber)
    {
        this.marketingPartNumber = marketingPartNumber;
    }


    public void setPart(PartTemplate part)
    {
        this.part = part;
    }


    public void setPressureRating(String pressureRating)
    {
        this.pressureRating = pressureRating;
    }
}
