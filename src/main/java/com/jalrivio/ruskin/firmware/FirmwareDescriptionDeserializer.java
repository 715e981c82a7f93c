/*
 * Lets Jackson build a FirmwareDescription from a JSON value. The value is read as a tree, its
 * text is passed to FirmwareDescriptionParser, and that parser's result is returned. A parse
 * failure is logged and yields null instead of propagating, so the enclosing object still
 * deserializes, only without a description.
 */
package com.jalrivio.ruskin.firmware;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalrivio.firmware.FirmwareException;
import com.jalrivio.firmware.description.FirmwareDescription;
import com.jalrivio.firmware.description.FirmwareDescriptionParser;

import java.io.IOException;

import org.apache.log4j.Logger;

public class FirmwareDescriptionDeserializer extends StdDeserializer<FirmwareDescription> {

    private static final Logger LOG = Logger.getLogger(FirmwareDescriptionDeserializer.class);
    private static final long serialVersionUID = 3767900475498613126L;

    protected FirmwareDescriptionDeserializer() {
        super(FirmwareDescription.class);
    }

    @Override
    public FirmwareDescription deserialize(JsonParser parser, DeserializationContext context)
            throws IOException, JacksonException {
        ObjectCodec codec = parser.getCodec();
        // Reading the tree consumes the whole current value from the parser.
        JsonNode dtoNode = codec.readTree(parser);
        try {
            // textValue() gives null unless the node is a JSON string, so the description must
            // arrive as a quoted string rather than a nested object.
            return FirmwareDescriptionParser.parse(dtoNode.textValue());
        } catch (FirmwareException e) {
            LOG.error("Failed to parse firmware descriptions: " + e.getMessage());
            return null;
        }
    }
}
