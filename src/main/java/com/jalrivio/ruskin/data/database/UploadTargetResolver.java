package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.common.salesforce.SalesforceException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Resolves an {@link UploadTarget} to a Salesforce record ID.
 * <p>
 * Resolution depends on the configured {@link TargetType}:
 * <ul>
 *   <li>{@link TargetType#RECORD_ID} - used directly</li>
 *   <li>{@link TargetType#SENSOR} - looks up the Salesforce sensor record by serial number</li>
 *   <li>{@link TargetType#INSTRUMENT} - looks up the Salesforce instrument record by the target key</li>
 * </ul>
 */
public final class UploadTargetResolver
{
    private static final Logger LOG = Logger.getLogger(UploadTargetResolver.class);

    private UploadTargetResolver()
    {
    }

    /**
     * Resolves the target to a Salesforce record ID.
     *
     * @param target the target identifying the data destination
     * @return the Salesforce record ID to attach the upload to
     * @throws SalesforceException when the target type requires a SF lookup that cannot be completed
     */
    public static String resolve(UploadTarget target) throws SalesforceException
    {
        // The switch covers every TargetType constant with no default branch.
        String recordId = switch (target.type())
        {
            case INSTRUMENT -> {
                // The instrument lookup result is used directly.
                yield SalesforceManager.getInstrumentRecord(target.key()).getId();
            }
            case SENSOR -> {
                yield resolveSensor(target.key());
            }
            case RECORD_ID -> {
                // the key is already a SF record ID - no lookup required
                yield target.key();
            }
        };
        return recordId;
    }

    /**
     * Fails when no sensor matches the serial; when several match, the first returned is used and
     * a warning is logged, so the choice depends on the order the lookup returns them in.
     */
    private static String resolveSensor(String sensorSerialNumber) throws SalesforceException
    {
        List<SFSensor> sensors = SalesforceManager.retrieveSensors(sensorSerialNumber);
        if (sensors.isEmpty())
        {
            throw new SalesforceException(String.format("No Salesforce sensor record found for serial %s", sensorSerialNumber));
        }
        if (sensors.size() > 1)
        {
            LOG.warn(String.format("Multiple sensor records found for serial %s; attaching to the first", sensorSerialNumber));
        }
        return sensors.get(0).getId();
    }
}
