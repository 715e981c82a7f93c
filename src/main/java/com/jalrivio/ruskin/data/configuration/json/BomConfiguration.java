/*
 * Describes a parsed configuration document that BomConfigurationSelector backs with a schema-1 or
 * schema-2 implementation. Most members are abstract accessors. The default methods add shared
 * behaviour on top of getCalibrationForChannel: a coefficient lookup that tolerates key case, a
 * lookup of the correction-channel reference, and pretty-printed serialisation.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.data.configuration.json.model.File;
import com.jalrivio.ruskin.data.configuration.json.model.Part;

import java.util.Objects;

public interface BomConfiguration
{

    JsonNode getCalibrationForChannel(int channelIndex);

    double getCalibrationCoefficientForChannel(int channelIndex, String coefficientName);

    String getVersion();

    boolean isDevelopmentKit();

    File getFile();

    JsonNode getMechanical();

    Part getPart();

    boolean hasSchemaFieldPressureRating();

    int getPressureRating();

    JsonNode getConfiguration();

    JsonNode getDeployment();

    boolean hasCalibrationCoefficientForChannel(int channelIndex, String coefficientName);

    /**
     * Keys are tried in this order: upper case, lower case, then exact. For example, "c0" tries
     * "C0", then "c0". A mixed-case name such as "Abc" matches only on the third, exact try. A
     * null node, a null name or no match gives NaN rather than an exception.
     */
    default double getCalibrationCoefficient(JsonNode node, String coefficientName)
    {
        if (Objects.isNull(node) || Objects.isNull(coefficientName)) {
            return Double.NaN;
        }
        if (node.has(coefficientName.toUpperCase())) {
            return node.get(coefficientName.toUpperCase()).asDouble();
        }
        if (node.has(coefficientName.toLowerCase())) {
            return node.get(coefficientName.toLowerCase()).asDouble();
        }
        // If no spelling matches, NaN is returned.
        return node.has(coefficientName) ? node.get(coefficientName).asDouble() : Double.NaN;
    }

    default String getCorrectionChannelReference(int channelIndex, int correctionIndex)
    {
        // A null calibration node yields null, so callers must handle a missing channel.
        JsonNode node = getCalibrationForChannel(channelIndex);
        if (Objects.isNull(node)) {
            return null;
        }
        // For correctionIndex 2 the key is "n2", with "N2" tried second. If neither key exists,
        // the result is null.
        String correctionNumber = "n" + correctionIndex;
        node = node.has(correctionNumber) ? node.get(correctionNumber) : node.has(correctionNumber.toUpperCase()) ? node.get(correctionNumber.toUpperCase()) : null;
        return Objects.isNull(node) ? null : node.asText();
    }

    default String asString() throws JsonProcessingException
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Jackson serialises the implementing object through its getters, and NON_NULL leaves out
        // properties whose value is null.
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
    }

    boolean hasFirmwareLock();

    int getFirmwareType();

    boolean hasSchema();

}
