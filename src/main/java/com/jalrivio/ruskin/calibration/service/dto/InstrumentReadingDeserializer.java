/*
 * Builds an InstrumentReadingDTO by reading the JSON object into a tree and pulling each known
 * field by name, so field order does not matter and other fields are skipped. Missing numeric
 * fields become 0, and the timestamp is parsed from ISO-8601 offset text or left null.
 */
package com.jalrivio.ruskin.calibration.service.dto;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Optional;

public class InstrumentReadingDeserializer extends StdDeserializer<InstrumentReadingDTO> {

    private static final long serialVersionUID = 1L;

    /**
     * Annotation-driven creation of the handler goes through this no-argument constructor, which
     * passes null as the handled type.
     */
    protected InstrumentReadingDeserializer() {
        this(null);
    }

    protected InstrumentReadingDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public InstrumentReadingDTO deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        ObjectCodec codec = parser.getCodec();
        JsonNode dtoNode = codec.readTree(parser);
        Optional<JsonNode> idNode = Optional.ofNullable(dtoNode.get("id"));
        Optional<JsonNode> instrumentIdNode = Optional.ofNullable(dtoNode.get("instrumentId"));
        Optional<JsonNode> channelIndexNode = Optional.ofNullable(dtoNode.get("channelIndex"));
        Optional<JsonNode> sampleReadingNode = Optional.ofNullable(dtoNode.get("sampleReading"));
        Optional<JsonNode> jobIdNode = Optional.ofNullable(dtoNode.get("jobId"));
        Optional<JsonNode> sampleDateTimeNode = Optional.ofNullable(dtoNode.get("sampleDateTime"));
        
        // asInt and asDouble return 0 for a JSON null or for text that is not a number, so such
        // values become 0 instead of failing; for example, an id of "abc" gives 0.
        int id = idNode.isPresent() ? idNode.get().asInt() : 0;
        int instrumentId = instrumentIdNode.isPresent() ? instrumentIdNode.get().asInt() : 0;
        int channelIndex = channelIndexNode.isPresent() ? channelIndexNode.get().asInt() : 0;
        double sampleReading = sampleReadingNode.isPresent() ? sampleReadingNode.get().asDouble() : 0;
        int jobId = jobIdNode.isPresent() ? jobIdNode.get().asInt() : 0;
        // An explicit JSON null is checked separately because asText on a null node returns the
        // text "null", which would fail to parse.
        String sampleDateTime = sampleDateTimeNode.isPresent() && !sampleDateTimeNode.get().isNull()
                ? sampleDateTimeNode.get().asText() : "";

        return new InstrumentReadingDTO(id, instrumentId, channelIndex, sampleReading, jobId, getDate(sampleDateTime));
    }

    private OffsetDateTime getDate(String sampleDateTime) {
        // The empty string marks an absent timestamp; any other text must be a full offset
        // date-time, or OffsetDateTime.parse throws DateTimeParseException.
        return sampleDateTime.isEmpty() ? null : OffsetDateTime.parse(sampleDateTime);
    }
}
