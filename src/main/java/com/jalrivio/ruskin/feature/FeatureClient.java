/*
 * Brings the local feature table in line with a remote feature service in two passes. The first
 * fetches the enabled list, inserts codes not yet stored and switches stored codes whose rbr flag
 * is false over to rbr-enabled. The second fetches the same endpoint with ?disabled=true and
 * deletes every listed code that is stored. The enabled pass runs first, so a code present in both
 * lists is inserted and then removed. Failures are logged rather than thrown, so a caller sees no
 * error.
 */
package com.jalrivio.ruskin.feature;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;

public class FeatureClient
{
    // The Log4j logger object for the class
    private static final Logger LOG = Logger.getLogger(FeatureClient.class);

    /**
     * Runs the enabled pass before the disabled pass and returns null whether or not either pass
     * succeeded.
     */
    public static IStatus updateFeatures()
    {
        checkForEnabledFeatures();
        checkForDisabledFeatures();

        return null;
    }

    private static void checkForEnabledFeatures()
    {
        LOG.debug("Checking for enabled features...");

        try
        {
            // A null response is turned into an IOException so that an unreachable service and a
            // malformed body end in the same catch block and log line.
            final String response = RestClient.get(RBRPreferences.getFeaturesEndpoint());

            if (response == null) throw new IOException("Feature Service is unreachable.");

            final List<Feature> metadata = parseResponse(response);

            for (Feature meta : metadata)
            {
                // The lookup upper-cases the code before searching the cache, so an incoming "abc"
                // matches a stored "ABC"; addRbrFeatureCode reloads the cache on success, so later
                // codes in this loop see the new entry.
                if (!FeatureDao.hasFeatureCode(meta.getCode()))
                {
                    LOG.info("Found new enabled feature: " + meta.getCode());
                    installFeatureFromService(meta);
                }
                else if (FeatureDao.hasFeatureCode(meta.getCode()) && !FeatureDao.isRbrEnabled(meta.getCode()))
                {
                    LOG.info("Found updated feature: " + meta.getCode());
                    updateFeatureFromService(meta);
                }
            }
        }
        catch (RestClientException | IOException e)
        {
            LOG.error(String.format("Failed checking for enabled features: %s", e.getMessage()));
        }
    }

    private static void checkForDisabledFeatures()
    {
        LOG.debug("Checking for disabled features...");

        try
        {
            final String response = RestClient.get(RBRPreferences.getFeaturesEndpoint() + "?disabled=true");

            if (response == null) throw new IOException("Feature Service is unreachable.");

            final List<Feature> metadata = parseResponse(response);
            // Logs every non-null entry in the disabled list, including codes that are not stored
            // locally.
            metadata.stream().filter(m -> m != null).forEach(m -> LOG.info("Feature Service - Disabled Feature: " + m.getCode()));

            for (Feature meta : metadata)
            {
                // Deletion applies only to stored codes, whatever their flags, so a code the user
                // added is removed as well when the service lists it as disabled.
                if (FeatureDao.hasFeatureCode(meta.getCode()))
                {
                    LOG.info("Found disabled feature: " + meta.getCode());
                    uninstallFeatureFromService(meta);
                }
            }
        }
        catch (RestClientException | IOException e)
        {
            LOG.error(String.format("Failed checking for disabled features: %s", e.getMessage()));
        }
    }

    /**
     * Expects a JSON array of feature objects; unknown properties are ignored and names match
     * without regard to case, while malformed JSON raises an exception that the calling pass
     * catches and logs.
     */
    private static List<Feature> parseResponse(final String response) throws IOException, JsonParseException, JsonMappingException
    {
        LOG.debug("Deserializing Feature Updates Response: " + response);
        final ObjectMapper mapper = new ObjectMapper().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The element type has to be given explicitly because a List<Feature> class literal cannot
        // carry its generic type at runtime.
        final CollectionType javaType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, Feature.class);
        final List<Feature> metaData = mapper.readValue(response, javaType);

        LOG.debug("Deserializing Feature Updates complete");

        return metaData;
    }

    /**
     * Catches FeatureException so that one failed insert is logged and the loop goes on with the
     * remaining codes.
     */
    private static void installFeatureFromService(final Feature meta)
    {
        LOG.info("Available Feature Updates: " + meta.getCode());

        try
        {
            FeatureDao.addRbrFeatureCode(meta);

            LOG.info("Added feature : " + meta.getCode());
        }
        catch (FeatureException e)
        {
            LOG.error("Failed to save feature " + meta.getCode() + " : " + e.getMessage());
        }
    }

    /**
     * A failed delete is logged here and does not stop the disabled pass.
     */
    private static void uninstallFeatureFromService(final Feature meta)
    {
        LOG.info("Available Feature Updates: " + meta.getCode());

        try
        {
            FeatureDao.removeRbrFeatureCode(meta);

            LOG.info("Removed feature : " + meta.getCode());
        }
        catch (FeatureException e)
        {
            LOG.error("Failed to remove feature " + meta.getCode() + " : " + e.getMessage());
        }
    }

    /**
     * A failed update is logged here and does not stop the enabled pass.
     */
    private static void updateFeatureFromService(final Feature meta)
    {
        LOG.info("Available Feature Updates: " + meta.getCode());

        try
        {
            FeatureDao.updateRBRFeatureCode(meta);

            LOG.info("Updated feature : " + meta.getCode());
        }
        catch (FeatureException e)
        {
            LOG.error("Failed to update feature " + meta.getCode() + " : " + e.getMessage());
        }
    }
}
