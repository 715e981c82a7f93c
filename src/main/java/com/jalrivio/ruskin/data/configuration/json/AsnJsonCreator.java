/*
 * Builds a JSON file template for an ASN description. The one public entry fills in four things in
 * turn: the schema string, the file block, the instrument block and a single deployment. The file,
 * deployment and base instrument blocks come from helpers inherited from JsonCreatorSchema2. The
 * instrument step then attaches an ASN-specific Configuration. That Configuration always carries
 * the config type name, and gets a Valve only when the config type reports isBprZero.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.ruskin.data.configuration.json.model.Configuration;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.Instrument;
import com.jalrivio.ruskin.data.configuration.json.model.JsonFileTemplate;
import com.jalrivio.ruskin.data.configuration.json.model.Valve;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.gen4.asn.AsnDescription;
import com.jalrivio.ruskin.data.gen4.asn.ValveStatus;

public class AsnJsonCreator extends JsonCreatorSchema2
{
    protected AsnJsonCreator()
    {
        super();
    }

    /**
     * The order of the setters does not matter, since each block is built only from the arguments.
     */
    public static JsonFileTemplate getJsonFileTemplate(AsnDescription aAsnDescription, SFInstrument aSFInstrument, FileDescription aFileDescription, String aSchema)
    {
        JsonFileTemplate jsonFileTemplate = new JsonFileTemplate();
        jsonFileTemplate.setSchema(aSchema);
        jsonFileTemplate.setFile(populateFileParameters(aFileDescription));
        jsonFileTemplate.setInstrument(populateAsnInstrumentParameters(aAsnDescription, aSFInstrument));
        // Exactly one deployment is written, wrapped in a one-element array.
        jsonFileTemplate.setDeployments(new Deployment[] { populateDeploymentParameters(aAsnDescription, aFileDescription) });
        return jsonFileTemplate;
    }

    private static Configuration populateConfiguration(AsnDescription aAsnDescription)
    {
        Configuration configuration = new Configuration();
        configuration.setConfigType(aAsnDescription.getConfigType().getName());
        // When isBprZero is false the valve is left unset, so the configuration holds only the
        // type name.
        if (aAsnDescription.getConfigType().isBprZero()) {
            configuration.setValve(populateValveParameters(aAsnDescription.getValveStatus(), aAsnDescription.getValveOffset()));
        }
        return configuration;
    }

    private static Instrument populateAsnInstrumentParameters(AsnDescription aAsnDescription, SFInstrument aSFInstrument)
    {
        // The empty string and true are passed as they stand to the inherited helper; the
        // configuration is attached after that helper returns.
        Instrument instrument = populateInstrumentParameters(aAsnDescription, aSFInstrument, "", true);
        instrument.setConfiguration(populateConfiguration(aAsnDescription));
        return instrument;
    }

    private static Valve populateValveParameters(ValveStatus aValveStatus, String aValveOffset)
    {
        Valve valve = new Valve();
        // Only the status value is taken from ValveStatus; the offset string is copied through
        // unchanged.
        valve.setStatus(aValveStatus.getStatus());
        valve.setOffset(aValveOffset);
        return valve;
    }
}
