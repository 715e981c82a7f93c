/*
 * Models a Paros pressure module's stored settings: module coefficients and pot value, user
 * settings, and the sensor's own calibration. It converts each part to and from a CRC-checked byte
 * table chosen by FACTORY_TYPE, USER_SETTINGS_TYPE or SENSOR_TYPE. getBytes and setBytes dispatch
 * on that type. The factory and sensor tables are packed little-endian, turned into one char per
 * byte through ISO-8859-1 and given a CRC16 CCITT value, while L2ParosUserSettings handles the
 * user table. A table with a bad CRC leaves current values untouched. The data also goes out as
 * three JSON nodes: sensor, deployment and Pcba configuration.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.L2HexUtilities;
import com.jalrivio.ruskin.data.logger2.L2ParosUserSettings;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class L2FactoryParosModuleInformation implements Configuration
{

    protected static ObjectMapper mapper = new ObjectMapper();

    /**
     * Table selectors for getBytes and setBytes; any other value gives an empty array or does
     * nothing.
     */
    public static final int FACTORY_TYPE = 6;
    public static final int USER_SETTINGS_TYPE = 7;
    public static final int SENSOR_TYPE = 8;

    /**
     * Fifteen bytes before the CRC: four 2-byte coefficients, a 1-byte pot value, a 2-byte crystal
     * settling time and a 4-byte calibration time.
     */
    public static final int FACTORY_TABLE_SIZE = 15;

    /**
     * Sixty-eight bytes before the CRC: a 4-byte date, a 4-byte serial number and fifteen 4-byte
     * floats, the last being the pressure range.
     */
    public static final int SENSOR_SIZE = 68;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Sent as a single byte and read back masked to 0..255, so only values in that range survive a
     * round trip.
     */
    private int potSetting = 127;

    private L2FactoryParosCalibration moduleCalibration;

    private L2ParosUserSettings userSettings;

    private ParosCalibration sensorCalibration;

    public L2FactoryParosModuleInformation()
    {
        this.moduleCalibration = new L2FactoryParosCalibration();
        this.userSettings = new L2ParosUserSettings();
        this.sensorCalibration = new ParosCalibration();
    }

    /**
     * @exclude
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Deep-copies the calibration and user settings. The sensor calibration stays shared
        // between copies; loading a sensor table replaces it instead of changing it.
        L2FactoryParosModuleInformation parosConfig = (L2FactoryParosModuleInformation) super.clone();

        parosConfig.setCalibration((L2FactoryParosCalibration) this.getCalibration().clone());
        parosConfig.setCrystalSettlingTime(this.getCrystalSettlingTime());
        parosConfig.setUserSettings((L2ParosUserSettings) this.getUserSettings().clone());
        parosConfig.setPotSetting(this.getPotSetting());

        return parosConfig;
    }

    /**
     * @exclude
     */
    @Override
    public L2FactoryParosModuleInformation copy()
    {
        try
        {
            // Wraps clone for callers of the Configuration interface so that they never see the
            // checked exception.
            return (L2FactoryParosModuleInformation) this.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // This should never happen, since we support cloning. Rethrow the exception
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * @exclude
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof L2FactoryParosModuleInformation))
        {
            return false;
        }

        L2FactoryParosModuleInformation other = (L2FactoryParosModuleInformation) obj;
        // Compares all four parts, the sensor calibration through its own equals; hashCode hashes
        // the same four.
        return Objects.equals(moduleCalibration, other.moduleCalibration) && potSetting == other.potSetting
                && Objects.equals(sensorCalibration, other.sensorCalibration) && Objects.equals(userSettings, other.userSettings);
    }

    @Override
    public char[] getBytes(int paramType)
    {
        switch (paramType)
        {
            case FACTORY_TYPE:
                return this.getFactoryBytes();
            case USER_SETTINGS_TYPE:
                return this.userSettings.getBytes();
            case SENSOR_TYPE:
                return this.getSensorBytes();
        }
        return new char[0];
    }

    public L2FactoryParosCalibration getCalibration()
    {
        return moduleCalibration;
    }

    public Integer getCrystalSettlingTime()
    {
        return userSettings.getCrystalSettlingTime();
    }

    public char[] getFactoryBytes()
    {
        ByteBuffer b = ByteBuffer.allocate(FACTORY_TABLE_SIZE);
        b.order(ByteOrder.LITTLE_ENDIAN);

        // The layout expects exactly four coefficients; more overflow the 15-byte buffer with
        // BufferOverflowException.
        for (int c : this.moduleCalibration.getCoefficients())
        {
            // Only the low 16 bits of each coefficient are kept; for example, 70000 is written as
            // 4464.
            b.putShort((short) c);
        }

        b.put((byte) this.potSetting);
        b.putShort((short) this.userSettings.getCrystalSettlingTime());

        // Converted to whole seconds from the logger epoch and stored as a 32-bit int.
        long secondsSinceYear2000 = TimeUtils.calculateSecondsFromLoggerEpoch(moduleCalibration.getCalibrationTime());
        b.putInt((int) secondsSinceYear2000);

        // Rewinding makes the decoder read all fifteen bytes from the start instead of the empty
        // remainder after the last put.
        b.rewind();

        // ISO-8859-1 maps each byte to the char with the same code 0..255, so the char array
        // carries the bytes unchanged before addCRC appends the check value.
        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
    }

    public int getIntegrationTime()
    {
        return userSettings.getIntegrationTime();
    }

    public int getMeasurementAverage()
    {
        return this.userSettings.getMeasurementAverage();
    }

    public Integer getPotSetting()
    {
        return potSetting;
    }

    public char[] getSensorBytes()
    {
        ByteBuffer b = ByteBuffer.allocate(SENSOR_SIZE); // 68 bytes is the sensor portion of the factory data
        b.order(ByteOrder.LITTLE_ENDIAN);

        // Takes the millisecond difference from the minimum logger time and divides it down to
        // whole seconds.
        long secondsSinceY2K = (sensorCalibration.getCalibrationDate() - TimeUtils.getMinimumLoggerTime()) / 1000;
        b.putInt((int) secondsSinceY2K);
        // The serial is kept as text but packed as an int, so a serial with non-digits throws
        // NumberFormatException.
        b.putInt(Integer.parseInt(sensorCalibration.getSerial()));

        // After the two ints and the pressure range, fourteen floats remain, so the five
        // coefficient arrays must hold fourteen values together, in the U, Y, C, D, T order that
        // setSensorBytes reads back.
        for (float f : sensorCalibration.getUCoeffs())
        {
            b.putFloat(f);
        }
        for (float f : sensorCalibration.getYCoeffs())
        {
            b.putFloat(f);
        }
        for (float f : sensorCalibration.getCCoeffs())
        {
            b.putFloat(f);
        }
        for (float f : sensorCalibration.getDCoeffs())
        {
            b.putFloat(f);
        }
        for (float f : sensorCalibration.getTCoeffs())
        {
            b.putFloat(f);
        }

        b.putFloat(sensorCalibration.getPressureRange().floatValue());

        b.rewind();

        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
    }

    public ParosCalibration getSensorCalibration()
    {
        return sensorCalibration;
    }

    public L2ParosUserSettings getUserSettings()
    {
        return this.userSettings;
    }

    /**
     * @exclude
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(moduleCalibration, potSetting, sensorCalibration, userSettings);
    }

    @Override
    public void set(Map<String, Object> configuration)
    {
        // Two key spellings are accepted: with crystalSettlingTime present the camel-case names
        // are read, otherwise the lower-case names with integration and average. Missing keys fall
        // back to 300, 50, 400 and 128. Settling times are cut to 16 bits and the average to 8;
        // for example, an average of 300 becomes 44, while integration time is stored unmasked. A
        // value that is not an Integer throws ClassCastException.
        if (configuration.containsKey("crystalSettlingTime"))
        {
            this.userSettings
                    .setCrystalSettlingTime((Integer) configuration.getOrDefault("crystalSettlingTime", 300) & 0xFFFF);
            this.userSettings.setIntegrationTime((Integer) configuration.getOrDefault("integrationTime", 50));
            this.userSettings
                    .setSensorSettlingTime((Integer) configuration.getOrDefault("sensorSettlingTime", 400) & 0xFFFF);
            this.userSettings
                    .setMeasurementAverage((Integer) configuration.getOrDefault("measurementAverage", 128) & 0xFF);
        }
        else
        {
            this.userSettings
                    .setCrystalSettlingTime((Integer) configuration.getOrDefault("crystalsettlingtime", 300) & 0xFFFF);
            this.userSettings.setIntegrationTime((Integer) configuration.getOrDefault("integration", 50));
            this.userSettings.setMeasurementAverage((Integer) configuration.getOrDefault("average", 128) & 0xFF);
            this.userSettings
                    .setSensorSettlingTime((Integer) configuration.getOrDefault("sensorsettlingtime", 400) & 0xFFFF);
        }
    }

    @Override
    public void setBytes(char[] input, int paramType)
    {
        switch (paramType)
        {
            case FACTORY_TYPE:
                this.setFactoryBytes(input);
                break;
            case USER_SETTINGS_TYPE:
                this.setUserBytes(input);
                break;
            case SENSOR_TYPE:
                this.setSensorBytes(input);
                break;
        }
    }

    public void setCalibration(L2FactoryParosCalibration calibration)
    {
        moduleCalibration = calibration;
    }

    public void setCrystalSettlingTime(int crystalSettlingTime)
    {
        this.userSettings.setCrystalSettlingTime(crystalSettlingTime);
    }

    public void setIntegrationTime(int integrationTime)
    {
        this.userSettings.setIntegrationTime(integrationTime);
    }

    public void setMeasurementAverage(int measurementAverage)
    {
        this.userSettings.setMeasurementAverage(measurementAverage);
    }

    public void setPotSetting(int pot)
    {
        this.potSetting = pot;
    }

    public void setSensorSettlingTime(int sensorSettlingTime)
    {
        this.userSettings.setSensorSettlingTime(sensorSettlingTime);
    }

    public void setUserSettings(L2ParosUserSettings userSettings)
    {
        this.userSettings = userSettings;
    }

    @Override
    public JsonNode toJsonNode()
    {
        // JSON is produced only through the three part-specific methods below; the combined form
        // throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public JsonNode toJsonNodeSensorConfig()
    {
        ObjectNode parosSensor = MAPPER.createObjectNode();
        parosSensor.put("serialNumber", this.getSensorCalibration().getSerial());
        parosSensor.put("pressureRange", this.getSensorCalibration().getPressureRange());

        ObjectNode calibration = MAPPER.createObjectNode();
        calibration.put("date",
                TimeUtils.formatInstantToIsoDateTime(this.getSensorCalibration().getCalibrationDate()));
        calibration.put("u0", this.getSensorCalibration().getU0());
        calibration.put("y1", this.getSensorCalibration().getY1());
        calibration.put("y2", this.getSensorCalibration().getY2());
        calibration.put("y3", this.getSensorCalibration().getY3());
        calibration.put("c1", this.getSensorCalibration().getC1());
        calibration.put("c2", this.getSensorCalibration().getC2());
        calibration.put("c3", this.getSensorCalibration().getC3());
        calibration.put("d1", this.getSensorCalibration().getD1());
        calibration.put("d2", this.getSensorCalibration().getD2());
        calibration.put("t1", this.getSensorCalibration().getT1());
        calibration.put("t2", this.getSensorCalibration().getT2());
        calibration.put("t3", this.getSensorCalibration().getT3());
        calibration.put("t4", this.getSensorCalibration().getT4());
        calibration.put("t5", this.getSensorCalibration().getT5());
        parosSensor.set("calibration", calibration);

        return parosSensor;
    }

    public JsonNode toJsonNodeDeploymentConfig()
    {
        ObjectNode parosDeploymentConfig = MAPPER.createObjectNode();
        parosDeploymentConfig.put("sensorSettlingTime", this.getUserSettings().getSensorSettlingTime());
        parosDeploymentConfig.put("integrationTime", this.getUserSettings().getIntegrationTime());
        parosDeploymentConfig.put("measurementAverage", this.getUserSettings().getMeasurementAverage());
        return parosDeploymentConfig;
    }

    public JsonNode toJsonNodePcbaConfig()
    {
        ObjectNode parosSettings = MAPPER.createObjectNode();
        parosSettings.put("crystalSettlingTime", this.getCrystalSettlingTime());
        parosSettings.put("pot", this.getPotSetting());
        // Nests the module calibration as built by its own toJsonNode, which needs four
        // coefficients.
        parosSettings.set("calibration", this.moduleCalibration.toJsonNode());

        return parosSettings;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(this.userSettings.toString());
        sb.append("Pot:      ").append(this.potSetting).append("\n");
        sb.append(this.moduleCalibration.toString()).append("\n");

        return sb.toString();
    }

    public void updateIntegrationTimeFor1HzSampling(int numberOfChannels)
    {
        // Caps the integration time so one sample fits a maximum sampling period of 999, after
        // overheads of 100 and 10, 10 per channel and 0.3 per averaged measurement. For 3 channels
        // and an average of 128: 999 - 100 - 30 - 10 - 38.4 = 820.6, truncated to 820, so 50 stays
        // 50 and 900 drops to 820. The time is never raised; a negative limit, as with 90
        // channels, throws and leaves it unchanged.
        int existingIntegrationTime = this.userSettings.getIntegrationTime();

        int maximumSamplingPeriod = 999;

        int generalOverhead = 100;
        int channelOverhead = 10 * numberOfChannels;
        int baseReadTime = 10;

        // Calculate measurement overhead
        float baseReadTimePerMeasurement = 0.3f;
        float measurementOverhead = this.userSettings.getMeasurementAverage() * baseReadTimePerMeasurement;

        int maximumIntegrationToSupportOneHz =
                (int) (maximumSamplingPeriod - generalOverhead - channelOverhead - baseReadTime - measurementOverhead);

        if (maximumIntegrationToSupportOneHz < 0)
        {
            throw new IllegalArgumentException("Integration time cannot be negative");
        }
        this.userSettings.setIntegrationTime(Math.min(existingIntegrationTime, maximumIntegrationToSupportOneHz));
    }

    private void setFactoryBytes(char[] input)
    {
        // A table with a bad CRC is dropped silently and every current value is kept.
        if (!CRC16CCITT.hasValidCRC(input))
        {
            return;
        }

        ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(input));
        b.order(ByteOrder.LITTLE_ENDIAN);

        int[] cal = new int[4];
        // getShort sign-extends, so a stored 0xFFFE reads back as -2, and getFactoryBytes writes
        // that out again as the same two bytes.
        cal[0] = b.getShort();
        cal[1] = b.getShort();
        cal[2] = b.getShort();
        cal[3] = b.getShort();
        // A new calibration object replaces the old one; the current time it is given is
        // overwritten below by the table's time.
        this.moduleCalibration = new L2FactoryParosCalibration(cal);

        this.potSetting = b.get() & 0xFF;

        // Masking keeps the full 0..65535 range, so settling times above 32767 do not turn
        // negative.
        this.userSettings.setCrystalSettlingTime(b.getShort() & 0xFFFF);

        // The trailing CRC bytes are never read.
        moduleCalibration.setCalibrationTime(L2HexUtilities.rawIntTimeToLong(b.getInt()));
    }

    private void setSensorBytes(char[] input)
    {
        if (!CRC16CCITT.hasValidCRC(input))
        {
            return;
        }

        ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(input));
        b.order(ByteOrder.LITTLE_ENDIAN);

        this.sensorCalibration = new ParosCalibration();
        // Fields are read in the order getSensorBytes writes them; the date is a raw logger time
        // converted by L2HexUtilities, and the serial comes back as decimal text.
        this.sensorCalibration.setCalibrationDate(L2HexUtilities.rawIntTimeToLong(b.getInt()));
        this.sensorCalibration.setSerial(Integer.toString(b.getInt()));

        this.sensorCalibration.setU0(b.getFloat());
        this.sensorCalibration.setY1(b.getFloat());
        this.sensorCalibration.setY2(b.getFloat());
        this.sensorCalibration.setY3(b.getFloat());
        this.sensorCalibration.setC1(b.getFloat());
        this.sensorCalibration.setC2(b.getFloat());
        this.sensorCalibration.setC3(b.getFloat());
        this.sensorCalibration.setD1(b.getFloat());
        this.sensorCalibration.setD2(b.getFloat());
        this.sensorCalibration.setT1(b.getFloat());
        this.sensorCalibration.setT2(b.getFloat());
        this.sensorCalibration.setT3(b.getFloat());
        this.sensorCalibration.setT4(b.getFloat());
        this.sensorCalibration.setT5(b.getFloat());

        this.sensorCalibration.setPressureRange(b.getFloat());

    }

    private void setUserBytes(char[] input)
    {
        this.userSettings.setBytes(input);
    }

}
