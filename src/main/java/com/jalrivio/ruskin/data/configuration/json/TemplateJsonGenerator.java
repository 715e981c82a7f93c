/*
 * Builds a template JSON description for an instrument from its marketing part number and saves it
 * as a file. generate loads a Gen4 description through Gen4JsonProduct and copies its marketing
 * name into a fresh SFInstrument. It then asks JsonCreator for a template-type JsonFileTemplate,
 * and updateTemplate overwrites the file part, the part section, the known sensor models and the
 * first deployment's type. Finally writeToFile saves the result under the log file directory. All
 * methods are static and share no state, and an IOException caught along the way is logged and
 * turned into an empty return string.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.configuration.json.model.Customer;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.PartSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.PartTemplate;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.factory.product.Gen4JsonProduct;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class TemplateJsonGenerator {
    private static final Logger LOG = Logger.getLogger(TemplateJsonGenerator.class);
    /**
     * Appended directly to the marketing part number, so "X123" gives the file name
     * "X123_template.json".
     */
    private static final String TEMPLATE_FILE_NAME = "_template.json";

    /**
     * Generates the template json for the given marketing part number and writes it to the log file directory.
     * Returns the path of the written file, or an empty string if it could not be written.
     */
    public static String generate(String marketingPn, String jsonPn, String jsonPnRevision, String bomPn, String bomPnRevision,
            String pressureRating
    ) {
        try {
            Gen4JsonProduct product = new Gen4JsonProduct(marketingPn);
            Gen4Description description = product.get();

            SFInstrument instrument = new SFInstrument();
            // Only the marketing name is set on the instrument before JsonCreator builds the
            // template from it.
            instrument.setMarketingName(description.getSFDescription().getMarketingName());

            JsonFileTemplate template = JsonCreator.getJsonFileTemplate(description, instrument, pressureRating,
                                                                        new FileDescription(FileDescription.FileType.TEMPLATE));

            // Must run after the template is built, because it replaces sections that JsonCreator
            // already filled in.
            updateTemplate(marketingPn, jsonPn, jsonPnRevision, bomPn, bomPnRevision, pressureRating, description, template);

            return writeToFile(marketingPn, template);
        }
        catch (IOException e) {
            LOG.error(e.getMessage());
            return "";
        }
    }

    private static void updateDeployment(JsonFileTemplate template) {
        // Only the first deployment is retyped, to the shipment type string; an empty deployments
        // array would throw ArrayIndexOutOfBoundsException here.
        template.getDeployments()[0].setType(FileDescription.FileType.SHIPMENT.getTypeString());
    }

    private static PartSchema2 updatePartSection(String marketingName, String marketingPn, String bomPn, String bomPnRevision,
            String pressureRating
    ) {
        PartSchema2 part = new PartSchema2();
        // The description combines name and number, for example "Name (X123)".
        part.setDescription(String.format("%s (%s)", marketingName, marketingPn));
        // A null or empty marketing PN falls back to the BOM PN with its revision; otherwise the
        // marketing PN is used with an empty revision and the BOM values are ignored.
        part.setPart(StringUtilities.isNullOrEmpty(marketingPn) ? JsonCreatorSchema2.populatePartParameters(bomPn, bomPnRevision)
                : JsonCreatorSchema2.populatePartParameters(marketingPn, ""));
        // A null or empty pressure rating is written as "N/A".
        part.setPressureRating(StringUtilities.isNullOrEmpty(pressureRating) ? "N/A" : pressureRating);

        Customer customer = new Customer();
        // The customer entry is a placeholder with an empty name and an empty part number and
        // revision.
        customer.setName("");
        customer.setPart(JsonCreatorSchema2.populatePartParameters("", ""));

        part.setCustomer(customer);
        return part;
    }

    private static void updateSensorModel(JsonFileTemplate template) {

        // Sets the model of the known pressure and temperature sensors, identified by their part numbers
        Arrays.asList(template.getInstrument().getSensors()).stream().forEach(s -> {
            // Sensors whose part number matches neither of the two checked numbers keep the model
            // JsonCreator gave them.
            if (s.getPart().getNumber().equals("0014669")) {
                s.setModel("Keller PA10");
            }
            else {
                if (s.getPart().getNumber().equals("0002376")) {
                    s.setModel("Thermistor");
                }
            }
        });
    }

    private static void updateTemplate(String marketingPn, String jsonPn, String jsonPnRevision, String bomPn,
            String bomPnRevision, String pressureRating, Gen4Description description, JsonFileTemplate template
    ) {
        // The file part comes from the JSON PN and revision, kept apart from the instrument part
        // section built below.
        PartTemplate filePart = JsonCreatorSchema2.populatePartParameters(jsonPn, jsonPnRevision);
        template.getFile().setPart(filePart);

        // update the part section if a marketing PN was supplied, otherwise, populate with the BOM PN
        PartSchema2 partSection = updatePartSection(description.getMarketingName(), marketingPn, bomPn, bomPnRevision, pressureRating);
        template.setPart(partSection);

        updateSensorModel(template);

        updateDeployment(template);
    }

    private static String writeToFile(String marketingPn, JsonFileTemplate template) throws IOException {

        // The file goes into the preferences' log file directory, for example
        // "<logdir>/X123_template.json".
        Path logFilePath = Paths.get(RBRPreferences.getLogFileDirectory(), marketingPn + TEMPLATE_FILE_NAME);
        JsonCreator.writeToDisk(template, logFilePath);

        // The full path string is what generate hands back to its caller.
        return logFilePath.toString();
    }
}
