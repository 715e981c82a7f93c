/*
 * Holds one part record read from JSON, with Jackson binding each field to a key named in PartKey.
 * Customer and customer-part start as empty strings, so a JSON document that omits those keys
 * leaves them empty rather than null, while BOM number, BOM revision and description stay null
 * when absent.
 */
package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys in the JSON that no field maps to are skipped during deserialization instead of failing it.
 */
@JsonIgnoreProperties ( ignoreUnknown = true )
public class Part
{
    @JsonProperty ( PartKey.BOMNUMBER )
    private String bomNumber;
    @JsonProperty ( PartKey.BOMREVISION )
    private String bomRevision;
    @JsonProperty ( PartKey.CUSTOMER )
    private String customer = "";
    @JsonProperty ( PartKey.DESCRIPTION )
    private String description;
    @JsonProperty ( PartKey.CUSTOMERPART )
    private String customerPart = "";

    public String getBomNumber()
    {
        return this.bomNumber;
    }

    public String getBomRevision()
    {
        return this.bomRevision;
    }

    public String getCustomer()
    {
        // An explicit null, from JSON or from setCustomer, is still reported as an empty string.
        return this.customer == null ? "" : this.customer;
    }

    public String getCustomerPart()
    {
        // Unlike getCustomer, this returns the field as stored, so a null set here or in the JSON
        // comes back as null.
        return this.customerPart;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setBomNumber( String bomNumber )
    {
        this.bomNumber = bomNumber;
    }

    public void setBomRevision( String bomRevision )
    {
        this.bomRevision = bomRevision;
    }

    public void setCustomer( String customer )
    {
        this.customer = customer;
    }

    public void setCustomerPart( String customerPart )
    {
        this.customerPart = customerPart;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }
}
