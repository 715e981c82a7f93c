/*
 * Builds, serializes and writes the JSON template for an instrument, and turns a BOM configuration
 * into other output bytes. Template construction is handed to JsonCreatorSchema2. Serialization
 * goes through one shared static ObjectMapper: getJsonBytes and writeToDisk both switch it to omit
 * null fields, and that setting stays on the mapper afterwards. Several methods branch on the BOM
 * schema. Schema 2 configurations go through the typed model classes, while other configurations
 * are emitted from their string form or passed to the schema 1 PDF class.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema1;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Pcba;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.pdf.OEMProductConfiguration;
import com.jalrivio.ruskin.data.pdf.OEMProductConfigurationSchema2;
import com.jalrivio.ruskin.data.pdf.ShippingRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class JsonCreator
{
    /**
     * Every method here shares this mapper, so configuration changes made on it persist for all
     * later calls.
     */
    protected static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Uses an empty pressure rating. Both overloads pass the same fixed template string to
     * JsonCreatorSchema2.
     */
    public static JsonFileTemplate getJsonFileTemplate(InstrumentDescription factoryDescription, SFInstrument instrument, FileDescription fileDescription) {
        return JsonCreatorSchema2.getJsonFileTemplate(factoryDescription, instrument, "", fileDescription, "0018022rev1");
    }

    public static JsonFileTemplate getJsonFileTemplate(InstrumentDescription factoryDescription, SFInstrument instrument, String pressureRating, FileDescription fileDescription) {
        return JsonCreatorSchema2.getJsonFileTemplate(factoryDescription, instrument, pressureRating, fileDescription, "0018022rev1");
    }

    /**
     * Null-valued properties are left out and the output is pretty-printed with Jackson's default
     * printer. Jackson failures reach the caller as JsonProcessingException.
     */
    public static byte[] getJsonBytes(final JsonFileTemplate jsonFile) throws JsonProcessingException {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.valueToTree(jsonFile);
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(jsonFile);
    }

    /**
     * Any configuration that is not a BomConfigurationSchema2 instance is cast to schema 1 and
     * handled that way.
     */
    public static byte[] getOEMProductConfigurationBytes(BomConfiguration config) throws IOException {
        if (config instanceof BomConfigurationSchema2) {
            return OEMProductConfigurationSchema2.getBytes((BomConfigurationSchema2)config);
        }
        else {
            return OEMProductConfiguration.getBytes((BomConfigurationSchema1)config);
        }
    }

    /**
     * Returns an empty list when the template has no instrument or no PCBA array. Otherwise it
     * keeps, in array order, the PCBAs that report no address and whose part is non-null with a
     * number that JsonCreatorSchema2 treats as declared for the instrument. A PCBA without a part
     * is dropped even if it has no address.
     */
    public static List<Pcba> getPcbasWithoutAddress(JsonFileTemplate jsonFile, SFInstrument instrument) {
        if (jsonFile.getInstrument() == null || jsonFile.getInstrument().getPcbas() == null) {
            return List.of();
        }

        return Arrays.stream(jsonFile.getInstrument().getPcbas())
                .filter(p -> !p.hasAddress())
                .filter(p -> p.getPart() != null && JsonCreatorSchema2.isDeclaredPartNumber(instrument, p.getPart().getNumber()))
                .collect(Collectors.toList());
    }

    /**
     * Relies on hasSchema() being true only for BomConfigurationSchema2 objects, because that
     * branch casts. A schema 2 configuration is rebuilt as a template and serialized as in
     * getJsonBytes. Any other configuration is returned as its string form in UTF-8, without
     * reformatting.
     */
    public static byte[] getTemplateJsonFileBytes(BomConfiguration bomConfig) throws JsonProcessingException {
        if (bomConfig.hasSchema()) {
            return getJsonBytes(new JsonFileTemplate((BomConfigurationSchema2)bomConfig));
        }
        else {
            return bomConfig.asString().getBytes(StandardCharsets.UTF_8);
        }
    }

    public static byte[] getShippingRecordBytes(JsonFileTemplate jsonFile) throws IOException {
        return ShippingRecord.from(jsonFile).getBytes();
    }

    /**
     * Returns true whenever it returns at all; failures reach the caller as IOException. The
     * template is built with an empty pressure rating.
     */
    public static boolean write(final Path filePath, final InstrumentDescription factoryDescription, final SFInstrument instrument, FileDescription fileDescription) throws IOException {
        final JsonFileTemplate template = getJsonFileTemplate(factoryDescription, instrument, fileDescription);
        writeToDisk(template, filePath);
        return true;
    }

    /**
     * Unlike getJsonBytes, this writes straight to the file through a new DefaultPrettyPrinter,
     * and it also leaves out null properties.
     */
    public static void writeToDisk(final JsonFileTemplate template, final Path filePath) throws IOException {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        final ObjectWriter objectWriter = mapper.writer(new DefaultPrettyPrinter());
        objectWriter.writeValue(filePath.toFile(), template);
    }
}
