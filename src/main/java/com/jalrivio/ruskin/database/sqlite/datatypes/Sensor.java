/*
 * Holds a sensor's channel order, id, raw details string and a string-keyed parameter map. Details
 * with exactly four comma-separated fields are parsed into four timing and averaging keys and
 * merged into the map, and the serial is kept in the map under "serial". Typed getters parse those
 * entries as ints, defaulting to 0, and the typed setters write decimal strings back.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

import java.util.HashMap;
import java.util.Map;

public class Sensor
{

    private static final String KEY_SENSOR_SETTLING_TIME = "time.sensor.settling";
    private static final String KEY_CRYSTAL_SETTLING_TIME = "time.crystal.settling";
    private static final String KEY_INTEGRATION_TIME = "time.integration";
    private static final String KEY_MEASUREMENT_AVERAGE = "measurement.average";
    private static final String DEFAULT_VALUE_0 = "0";


    public static String getBPRSensorSettlingTimeKey() {
       return KEY_SENSOR_SETTLING_TIME;
    }

    public static String getBPRCrystalSettlingTimeKey() {
       return KEY_CRYSTAL_SETTLING_TIME;
    }

    public static String getBPRIntegrationTimeKey() {
       return KEY_INTEGRATION_TIME;
    }

    public static String getBPRMeasurementAverageKey() {
       return KEY_MEASUREMENT_AVERAGE;
    }


    private int id;
    private int channelOrder;
    private String details = "";
    private Map<String, String> parameters = new HashMap<>();


    public Sensor(int channelOrder)
    {
        this(channelOrder, "");
    }

    public Sensor(int channelOrder, String details)
    {
        this(channelOrder, "", details);
    }

    public Sensor(int channelOrder, String serial, String details)
    {
        // Stays -1 until setId is called.
        id = -1;
        this.channelOrder = channelOrder;
        this.details = details;
        // Parsed before setSerial, so the serial lands in the same map. Example: "10,20,4,100"
        // sets sensor settling 10, crystal settling 20, measurement average 4 and integration 100;
        // the third field is the average, not the integration time.
        parameters.putAll(toBPRParameters(details));
        setSerial(serial);
    }

    public Sensor(int channelOrder, Map<String, String> parameters)
    {
        // The delegated constructor builds and fills its own map, which is then replaced by the
        // caller's map itself, so later setters write into that shared map.
        this(channelOrder);
        this.parameters = parameters;
    }



    public int getChannelOrder()
    {
        return channelOrder;
    }


    public String getDetails()
    {
        return details;
    }


    public int getId()
    {
        return id;
    }


    public String getSerial()
    {
        return parameters.getOrDefault("serial", "");
    }


    public void setDetails(String details)
    {
        this.details = details;
        // putAll only adds or overwrites entries: keys from earlier details stay, and details that
        // do not parse leave the map as it was.
        parameters.putAll(toBPRParameters(details));
    }


    public void setId(int id)
    {
        this.id = id;
    }


    public void setSerial(String serial)
    {
        // A null or empty serial is ignored, so an existing serial is kept.
        if (serial == null || serial.isEmpty())
            return;

        parameters.put("serial", serial);
    }


    /**
     * Returns the live map; changes made through it affect this sensor.
     */
    public Map<String, String> getParameters()
    {
        return parameters;
    }


    public String getValue(String key)
    {
        return parameters.getOrDefault(key, "");
    }


    public void setValue(String key, String value)
    {
        parameters.put(key, value);
    }


    public void setParameters(Map<String, String> parameters)
    {
        this.parameters = parameters;
    }


    private Map<String, String> toBPRParameters(String parameterValues)
    {
        Map<String, String> parameterMap = new HashMap<>();

        if (parameterValues != null && parameterValues.length() != 0)
        {
            // String.split drops trailing empty fields, so "1,2,3," gives three values and is
            // rejected. Fields are not trimmed.
            String[] values = parameterValues.split(",");
            if (values.length != 4)
                return parameterMap;

            parameterMap.put(KEY_SENSOR_SETTLING_TIME, values[0]);
            parameterMap.put(KEY_CRYSTAL_SETTLING_TIME, values[1]);
            parameterMap.put(KEY_MEASUREMENT_AVERAGE, values[2]);
            parameterMap.put(KEY_INTEGRATION_TIME, values[3]);
        }

        return parameterMap;
    }


    // Safe getters where value is optional and may not be present
    public int getBPRSensorSettlingTimeParameter()
    {
        // parseInt throws NumberFormatException when the stored text is not a plain integer, such
        // as " 5" taken from details with spaces.
        return Integer.parseInt(parameters.getOrDefault(KEY_SENSOR_SETTLING_TIME, DEFAULT_VALUE_0));
    }
    public int getBPRCrystalSettlingTimeParameter()
    {
        return Integer.parseInt(parameters.getOrDefault(KEY_CRYSTAL_SETTLING_TIME, DEFAULT_VALUE_0));
    }
    public int getBPRIntegrationTimeParameter()
    {
        return Integer.parseInt(parameters.getOrDefault(KEY_INTEGRATION_TIME, DEFAULT_VALUE_0));
    }
    public int getBPRMeasurementAverageParameter()
    {
        return Integer.parseInt(parameters.getOrDefault(KEY_MEASUREMENT_AVERAGE, DEFAULT_VALUE_0));
    }


    // Safe setters where valid value has been calculated and needs to be set
    public void setBPRSensorSettlingTime(int value)
    {
        // Stored as decimal text so the getters above can parse it back.
        parameters.put(KEY_SENSOR_SETTLING_TIME, Integer.toString(value));
    }
    public void setBPRCrystalSettlingTime(int value)
    {
        parameters.put(KEY_CRYSTAL_SETTLING_TIME, Integer.toString(value));
    }
    public void setBPRIntegrationTime(int value)
    {
        parameters.put(KEY_INTEGRATION_TIME, Integer.toString(value));
    }
    public void setBPRMeasurementAverage(int value)
    {
        parameters.put(KEY_MEASUREMENT_AVERAGE, Integer.toString(value));
    }
}
