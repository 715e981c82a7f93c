/*
 * Root object of a template document: schema string, file header, part, instrument and an array of
 * deployments. Jackson fills it through the no-argument constructor. The second constructor builds
 * one from a BomConfigurationSchema2 by passing each top-level piece to the setters.
 * getShipmentDeployment picks the first deployment whose type string maps to the SHIPMENT file
 * type.
 */
package com.jalrivio.ruskin.data.configuration.json.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonFileTemplate
{
    @JsonProperty("schema")
    private String schema;

    @JsonProperty("file")
    private FileTemplate file;

    @JsonProperty("part")
    private PartSchema2 part;

    @JsonProperty("instrument")
    private Instrument instrument;

    @JsonProperty("deployment")
    private Deployment[] deployment;


    /**
     * Jackson needs a no-argument constructor to build the object before filling its fields.
     */
    public JsonFileTemplate()
    {
        // Default constructor for the JSON mapper
    }


    /**
     * The configuration must be non-null. Each setter writes its own field, so the call order does
     * not matter, and each field holds whatever the matching getter returns.
     */
    public JsonFileTemplate(BomConfigurationSchema2 configuration)
    {
        setSchema(configuration.getSchema());
        setFile(configuration.getFileObject());
        setPart(configuration.getPartObject());
        setInstrument(configuration.getInstrument());
        setDeployments(configuration.getDeploymentObject());
    }


    /**
     * Stops a "deployments" property from being written beside the field's "deployment" key.
     */
    @JsonIgnore
    public Deployment[] getDeployments()
    {
        return deployment;
    }


    public FileTemplate getFile()
    {
        return file;
    }


    public Instrument getInstrument()
    {
        return instrument;
    }


    public PartSchema2 getPart()
    {
        return part;
    }


    public String getSchema()
    {
        return schema;
    }


    @JsonIgnore
    public Deployment getShipmentDeployment()
    {
        // Each deployment's type string goes through FileType.getTypeFromString, and the constant
        // is on the left of equals, so a null lookup result is never dereferenced and simply does
        // not match. Returns the first match in array order, or null. A null deployment array
        // makes Arrays.stream throw.
        return Arrays.stream(deployment)
                     .filter(d -> FileDescription.FileType.SHIPMENT.equals(
                         FileDescription.FileType.getTypeFromString(d.getType())))
                     .findFirst()
                     .orElse(null);
    }


    public void setDeployments(Deployment[] deployments)
    {
        this.deployment = deployments;
    }


    public void setFile(FileTemplate file)
    {
        this.file = file;
    }


    public void setInstrument(Instrument instrument)
    {
        this.instrument = instrument;
    }


    public void setPart(PartSchema2 part)
    {
        this.part = part;
    }


    public void setSchema(String schema)
    {
        this.schema = schema;
    }
}
