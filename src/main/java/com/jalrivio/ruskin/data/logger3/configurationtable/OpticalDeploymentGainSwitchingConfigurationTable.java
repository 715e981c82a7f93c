/*
 * Holds a deployment gain-switching setting made of a mode and an initial gain value, which the
 * optical data-acquisition table nests and routes to for geoPosition 5. Values come from defaults
 * (mode 2, gain 1), a parameter map, or a CRC-checked two-byte array. They go out as the same two
 * bytes plus a CRC, or as JSON whose gain key differs between the two JSON forms.
 */
package com.jalrivio.ruskin.data.logger3.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class OpticalDeploymentGainSwitchingConfigurationTable implements Configuration {

    public static final int ID = 5;

    private static final String NEWLINE = "\n";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private int mode;
    private int initialGainValue;

    public OpticalDeploymentGainSwitchingConfigurationTable() {
        fillDefault();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone gives a field-for-field copy, and the two setter calls then write the same
        // values again.
        OpticalDeploymentGainSwitchingConfigurationTable output =
                (OpticalDeploymentGainSwitchingConfigurationTable) super.clone();
        output.setMode(this.mode);
        output.setInitialGainValue(this.initialGainValue);

        return output;
    }

    @Override
    public OpticalDeploymentGainSwitchingConfigurationTable copy() {
        try {
            // CloneNotSupportedException is rethrown unchecked, so callers such as the
            // data-acquisition copy constructor need not handle a checked exception.
            return (OpticalDeploymentGainSwitchingConfigurationTable) this.clone() ;
        } catch ( CloneNotSupportedException e ) {
            throw new RuntimeException( e.getMessage(), e );
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals an instance of this class,
        // even with the same values.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        OpticalDeploymentGainSwitchingConfigurationTable otherTable = (OpticalDeploymentGainSwitchingConfigurationTable) obj;

        // Equality is decided by comparing the mode and initial gain value.
        if (this.mode == otherTable.mode && this.initialGainValue == otherTable.initialGainValue) {
            return true;
        } else {
            return false;
        }
    }

    public void fillDefault() {
        mode = 2;
        initialGainValue = 1;
    }

    @Override
    public char[] getBytes(int geoPosition){
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Each value is cut to its low 8 bits, so mode 258 is written as 2. The byte order setting
        // has no effect on single bytes, and geoPosition is not used.
        byteBuffer.put((byte) mode);
        byteBuffer.put((byte) initialGainValue);

        byteBuffer.rewind();

        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(byteBuffer).array());
    }

    @Override
    public int getId() {
        return OpticalDeploymentGainSwitchingConfigurationTable.ID;
    }

    public int getInitialGainValue() {
        return initialGainValue;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, initialGainValue);
    }

    @Override
    public void set(Map<String, Object> parameters){
        setMode((Integer) parameters.getOrDefault("mode", 2));
        // The key is all lower case like toJsonNode's, so it does not pick up the initialGainValue
        // key that toJsonNodeV2 writes. A missing key gives 1.
        setInitialGainValue((Integer) parameters.getOrDefault("initialgainvalue", 1));
    }

    @Override
    public void setBytes(char[] byteArray, int geoPosition){
        if (!CRC16CCITT.hasValidCRC(byteArray)) {
            // Set some defaults when supplied table has invalid CRC
            fillDefault();
            return;
        }

        // A valid array is read as two unsigned bytes, so both values land in 0-255; the CRC chars
        // after them are ignored.
        ByteBuffer byteBuffer = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(byteArray));
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        mode = Byte.toUnsignedInt(byteBuffer.get());
        initialGainValue = Byte.toUnsignedInt(byteBuffer.get());
    }

    public void setInitialGainValue(int initialGainValue) {
        // No range check is made, so a value above 255 is kept here but truncated by getBytes.
        this.initialGainValue = initialGainValue;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public JsonNode toJsonNode() {
        ObjectNode jsonNode = MAPPER.createObjectNode();

        jsonNode.put("mode", mode);
        jsonNode.put("initialgainvalue", initialGainValue);

        return jsonNode;
    }

    @Override
    public JsonNode toJsonNodeV2() {
        ObjectNode jsonNode = MAPPER.createObjectNode();

        jsonNode.put("mode", mode);
        jsonNode.put("initialGainValue", initialGainValue);

        return jsonNode;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();

        // Each line ends with a newline, so the text is two newline-terminated lines.
        strBuilder.append("Mode:                ").append(getMode()).append(NEWLINE);
        strBuilder.append("Intial gain value:   ").append(getInitialGainValue()).append(NEWLINE);

        return strBuilder.toString();
    }
}
