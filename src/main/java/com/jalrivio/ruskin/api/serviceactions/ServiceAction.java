/*
 * Models one service action for an instrument, built either by Jackson from JSON or from an
 * SFServiceAction record plus a serial number. The record constructor copies the id, name and
 * quiet flag, then parses the record's attached JSON through from() and keeps only its messages
 * and configuration. The configuration is one of the SAConfiguration classes, chosen during
 * parsing by its type property. getJson writes the object back out as pretty-printed JSON.
 */
package com.jalrivio.ruskin.api.serviceactions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.api.serviceactions.config.SAConfiguration;
import com.jalrivio.ruskin.common.salesforce.SFServiceAction;

import java.util.Objects;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Extra JSON fields are dropped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceAction
{
    private static final Logger LOG = Logger.getLogger(ServiceAction.class);

    /**
     * Not part of the JSON, so an action created by from() or a JSON round trip has this as null.
     */
    @JsonIgnore
    private SFServiceAction sfServiceAction;

    @JsonProperty("id")
    private String id;

    @JsonProperty("serviceActionName")
    private String serviceActionName;

    /**
     * Read and written under the JSON name "serialNumber".
     */
    @JsonProperty("serialNumber")
    private String instrumentSerialNumber;

    @JsonProperty("quiet")
    private boolean isQuiet;

    @JsonProperty("successMessage")
    private String successMessage;

    @JsonProperty("failureMessage")
    private String failureMessage;

    @JsonProperty("configuration")
    private SAConfiguration configuration;

    /**
     * Needed by ObjectMapper.readValue in from().
     */
    public ServiceAction()
    {

    }

    public ServiceAction(SFServiceAction sfAction, final String serialNumber)
    {
        sfServiceAction = sfAction;
        id = sfAction.getId();
        isQuiet = sfAction.isQuietAction();
        serviceActionName = sfAction.getName();
        instrumentSerialNumber = serialNumber;
        // The JSON's own id, name, serial number and quiet flag are ignored; the record's values
        // win.
        if (sfAction.hasJsonFile())
        {
            try
            {
                ServiceAction sa = ServiceAction.from(sfAction.getJson());
                this.successMessage = sa.getSuccessMessage();
                this.failureMessage = sa.getFailureMessage();
                this.configuration = sa.getConfiguration();
            }
            catch (Exception e)
            {
                // A parse failure is only logged, leaving messages and configuration null, so the
                // action still works with empty messages and type NONE.
                LOG.warn(String.format("Invalid json on service action [%s] for instrument %s:%n%s", serviceActionName,
                        serialNumber, sfAction.getJson()));
            }
        }
    }

    public SAConfiguration getConfiguration()
    {
        return configuration;
    }

    public String getId()
    {
        return id;
    }

    public SFServiceAction getSfServiceAction()
    {
        return sfServiceAction;
    }

    public String getInstrumentSerialNumber()
    {
        return instrumentSerialNumber;
    }

    public String getSuccessMessage()
    {
        // Null is mapped to "", so callers never see null here.
        return (successMessage == null ? "" : successMessage);
    }

    public String getFailureMessage()
    {
        return (failureMessage == null ? "" : failureMessage);
    }

    /**
     * Sorted by name, so the order does not depend on how the enum declares its constants.
     */
    public static String[] getTypes()
    {
        return Stream.of(ServiceActionType.values()).map(ServiceActionType::name).sorted()
                .toArray(i -> new String[i]);
    }

    /**
     * Derived from the configuration, so it is kept out of the JSON.
     */
    @JsonIgnore
    public ServiceActionType getConfigType()
    {
        return (Objects.isNull(configuration) ? ServiceActionType.NONE : configuration.getConfigurationType());
    }

    public boolean isQuiet()
    {
        return isQuiet;
    }

    public void setConfiguration(SAConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public void setIsQuiet(boolean isQuiet)
    {
        this.isQuiet = isQuiet;
    }

    public void setSuccessMessage(String text)
    {
        successMessage = text;
    }

    public void setFailureMessage(String text)
    {
        failureMessage = text;
    }

    /**
     * Construct a ServiceAction object from a JSON string.
     * 
     * @param json JSON string.
     * 
     * @return ServiceAction object.
     * @throws JsonProcessingException if the JSON cannot be parsed.
     */
    public static ServiceAction from(String json) throws JsonProcessingException
    {
        // A new mapper is created on each call, so no mapper state is shared between calls.
        ObjectMapper objectMapper = new ObjectMapper();

        return objectMapper.readValue(json, ServiceAction.class);
    }

    @JsonIgnore
    public String getJson()
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            // Jackson reads through the getters here, so null messages come out as "".
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        }
        catch (JsonProcessingException jpe)
        {
            // A serialization error yields "" instead of an exception, so callers cannot tell
            // failure from an empty result.
            return "";
        }
    }

    @Override
    public String toString()
    {
        // Gives a short form such as SA[123456:name].
        return String.format("SA[%s:%s]", instrumentSerialNumber, serviceActionName);
    }
}
