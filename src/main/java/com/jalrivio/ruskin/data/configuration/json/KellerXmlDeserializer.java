package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.IOException;

/**
 * Reads Keller XML protocol files with a shared XmlMapper.
 */
public class KellerXmlDeserializer {

    private static final XmlMapper MAPPER = new XmlMapper();

    /**
     * Deserialize information present in a keller exported xml file
     *
     * @param file the xml file
     * @return the deserialized information
     */
    public static KellerXmlInformation deserialize(final File file) throws IOException {
        return MAPPER.readValue(file, KellerXmlInformation.class);
    }

    /**
     * Only the string overload declares the narrower JsonProcessingException, since it does no
     * file I/O.
     */
    public static KellerXmlInformation deserialize(final String data) throws JsonProcessingException {
        return MAPPER.readValue(data, KellerXmlInformation.class);
    }
}
