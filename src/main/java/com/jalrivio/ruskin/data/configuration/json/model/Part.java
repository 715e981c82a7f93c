/*
 * Holds a part's BOM number and revision, customer fields, description, development-kit flag and
 * pressure rating. The pressure rating is text and is turned into an int on request. "n/a" and "0"
 * count as missing, and when the development-kit flag is absent, those same two values mark the
 * part as a development kit. In either case getPressureRating returns -1.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Part
{
    @JsonProperty("bomrevision")
    private String bomRevision;

    @JsonProperty("bomnumber")
    private String bomNumber;

    /**
     * Starts as an empty string, and getCustomer also maps a null to "", so callers of that getter
     * never see null.
     */
    @JsonProperty("customer")
    private String customer = "";

    @JsonProperty("description")
    private String description;

    @JsonProperty("customerpart")
    private String customerPart = "";

    /**
     * A Boolean object, so an absent key (null) can be told apart from an explicit false;
     * isDevelopmentKit falls back to the rating only when it is null.
     */
    @JsonProperty("developmentKit")
    private Boolean developmentKit;

    @JsonProperty("pressurerating")
    private String pressureRating = "";


    public String getBomNumber()
    {
        return bomNumber;
    }


    public String getBomRevision()
    {
        return bomRevision;
    }


    public String getCustomer()
    {
        return customer == null ? "" : customer;
    }


    public String getCustomerPart()
    {
        return customerPart;
    }


    public String getDescription()
    {
        return description;
    }


    public int getPressureRating()
    {
        // Example: with "750" and no kit flag, the rating is neither "n/a" nor "0", so the result
        // is 750. With "n/a" the part counts as a kit, giving -1. With "" it is not a kit but is
        // missing, also -1. Text that is none of these and not an integer, such as "abc", makes
        // parseInt throw NumberFormatException.
        return isDevelopmentKit() || isPressureRatingMissing() ? -1 : Integer.parseInt(pressureRating);
    }


    public boolean isDevelopmentKit()
    {
        return developmentKit == null ? isPressureRatingNotApplicable() || isPressureRatingZero() : developmentKit;
    }


    public boolean isPressureRatingMissing()
    {
        // The null test comes first, so isEmpty is never called on null.
        return pressureRating == null ||
               pressureRating.isEmpty() ||
               isPressureRatingNotApplicable() ||
               isPressureRatingZero();
    }


    public void setBomNumber(String bomNumber)
    {
        this.bomNumber = bomNumber;
    }


    public void setBomRevision(String bomRevision)
    {
        this.bomRevision = bomRevision;
    }


    public void setCustomer(String customer)
    {
        this.customer = customer;
    }


    public void setCustomerPart(String customerPart)
    {
        this.customerPart = customerPart;
    }


    public void setDescription(String description)
    {
        this.description = description;
    }


    /**
     * Takes a primitive, so after this call the flag is never null and the fallback in
     * isDevelopmentKit no longer applies.
     */
    public void setDevelopmentKit(boolean developmentKit)
    {
        this.developmentKit = developmentKit;
    }


    public void setPressureRating(String pressureRating)
    {
        this.pressureRating = pressureRating;
    }


    private boolean isPressureRatingNotApplicable()
    {
        // Literal on the left, so a null rating gives false instead of throwing; matches "N/A" in
        // any case.
        return "n/a".equalsIgnoreCase(pressureRating);
    }


    private boolean isPressureRatingZero()
    {
        // Only the exact text "0" matches; "00" or "0.0" do not.
        return "0".equals(pressureRating);
    }
}
