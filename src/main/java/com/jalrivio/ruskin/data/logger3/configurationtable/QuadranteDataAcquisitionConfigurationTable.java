/*
 * Keeps a twelve-byte data acquisition record (version, LED DAC, analog settling and read times,
 * integration interval and pulses) together with a factory and a deployment gain switching table.
 * getBytes and setBytes choose which of the three to serialize by moduleType: 4 for the factory
 * table, 5 for the deployment table, and any other value for the local record. setBytes checks the
 * CRC before any of them. set, toJsonNode and toJsonNodeV2 handle the local fields and then pass
 * to, or merge in, both nested tables. clone, copy and the copy constructor copy the nested
 * tables, so a copy does not share them with its source.
 */
package com.jalrivio.ruskin.data.logger3.configurationtable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class QuadranteDataAcquisitionConfigurationTable implements Configuration {
    /**
     * Six shorts of two bytes each, 6 × 2 = 12, before the CRC is added.
     */
    private static final int TABLE_SIZE = 12;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String NEWLINE = "\n";
    public static final int ID = 25;

    private int version;
    private int ledDAC;
    private int analogSettlingTime;
    private int analogReadTime;
    private int integrationInterval;
    private int integrationPulses;
    /**
     * Both nested tables are created when the object is built, so even the no-argument constructor
     * has them.
     */
    private OpticalFactoryGainSwitchingConfigurationTable factoryGainSwitchingConfigurationTable = new OpticalFactoryGainSwitchingConfigurationTable();

    private OpticalDeploymentGainSwitchingConfigurationTable deploymentGainSwitchingConfigurationTable = new OpticalDeploymentGainSwitchingConfigurationTable();

    /**
     * fillDefault is not run here, so ledDAC, the timing fields and the integration fields start
     * at 0.
     */
    public QuadranteDataAcquisitionConfigurationTable() {
        super();
    }

    public QuadranteDataAcquisitionConfigurationTable(AbstractFEModule channel) {
        // A null channel gives the plain defaults; see getDefaultForModule.
        getDefaultForModule(channel);
    }

    /**
     * The nested tables are copied, not shared with the source object.
     */
    public QuadranteDataAcquisitionConfigurationTable(QuadranteDataAcquisitionConfigurationTable table) {
        setVersion(table.version);
        setLedDAC(table.ledDAC);
        setAnalogSettlingTime(table.analogSettlingTime);
        setAnalogReadTime(table.analogReadTime);
        setIntegrationInterval(table.integrationInterval);
        setIntegrationPulses(table.integrationPulses);
        // The setter names differ from the fields: setFeVoltGainSwitchingConfigurationTable stores
        // the factory table and setTridenteFactoryGainSwitchingConfigurationTable stores the
        // deployment table.
        setFeVoltGainSwitchingConfigurationTable(table.factoryGainSwitchingConfigurationTable.copy());
        setTridenteFactoryGainSwitchingConfigurationTable(table.deploymentGainSwitchingConfigurationTable.copy());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The nested gain tables are copied, so the clone and the original do not share them.
        QuadranteDataAcquisitionConfigurationTable clonedTable = (QuadranteDataAcquisitionConfigurationTable) super.clone();

        clonedTable.setVersion(version);
        clonedTable.setLedDAC(ledDAC);
        clonedTable.setAnalogSettlingTime(analogSettlingTime);
        clonedTable.setAnalogReadTime(analogReadTime);
        clonedTable.setIntegrationInterval(integrationInterval);
        clonedTable.setIntegrationPulses(integrationPulses);
        // super.clone already copies the ints. Replacing the two nested references is the step
        // that matters, because the shallow clone would otherwise share them with the original.
        clonedTable.setFeVoltGainSwitchingConfigurationTable(factoryGainSwitchingConfigurationTable.copy());
        clonedTable.setTridenteFactoryGainSwitchingConfigurationTable(deploymentGainSwitchingConfigurationTable.copy());

        return clonedTable;
    }

    @Override
    public QuadranteDataAcquisitionConfigurationTable copy() {
        try {
            return (QuadranteDataAcquisitionConfigurationTable) clone();
        } catch (CloneNotSupportedException e) {
            // If cloning fails, the copy constructor is used instead, which also copies the nested
            // tables.
            return new QuadranteDataAcquisitionConfigurationTable(this);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        // The exact class is compared before the cast, so subclass instances never compare equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        QuadranteDataAcquisitionConfigurationTable other = (QuadranteDataAcquisitionConfigurationTable) obj;
        // Equality compares every field that hashCode uses.
        return version == other.version && ledDAC == other.ledDAC
                && analogSettlingTime == other.analogSettlingTime && analogReadTime == other.analogReadTime
                && integrationInterval == other.integrationInterval
                && integrationPulses == other.integrationPulses
                && Objects.equals(factoryGainSwitchingConfigurationTable, other.factoryGainSwitchingConfigurationTable)
                && Objects.equals(deploymentGainSwitchingConfigurationTable,
                        other.deploymentGainSwitchingConfigurationTable);
    }

    /**
     * Leaves version unchanged. It replaces both nested tables with new default instances instead
     * of resetting them in place, so references taken earlier from the getters no longer belong to
     * this table.
     */
    public void fillDefault() {
        ledDAC = 2784;
        analogSettlingTime = 500;
        analogReadTime = 500;
        integrationInterval = 30;
        integrationPulses = 5;

        factoryGainSwitchingConfigurationTable = new OpticalFactoryGainSwitchingConfigurationTable();
        deploymentGainSwitchingConfigurationTable = new OpticalDeploymentGainSwitchingConfigurationTable();
    }

    public int getAnalogReadTime() {
        return analogReadTime;
    }

    public int getAnalogSettlingTime() {
        return analogSettlingTime;
    }

    @Override
    public char[] getBytes(int moduleType) {
        // moduleType 4 (OpticalFactoryGainSwitchingConfigurationTable.ID) and 5 select a nested
        // table. Every other value, such as this class's ID 25, returns the local 12-byte record.
        switch (moduleType) {
        case OpticalFactoryGainSwitchingConfigurationTable.ID:
            return factoryGainSwitchingConfigurationTable.getBytes(moduleType);
        case 5:
            return deploymentGainSwitchingConfigurationTable.getBytes(moduleType);
        default:
            return getBytesLocal();
        }
    }

    public int getIntegrationInterval() {
        return integrationInterval;
    }

    public int getIntegrationPulses() {
        return integrationPulses;
    }

    public int getLedDAC() {
        return ledDAC;
    }

    /**
     * Returns the live nested table, so changes to it appear in this object until fillDefault
     * replaces it.
     */
    public OpticalDeploymentGainSwitchingConfigurationTable getOpticalDeploymentGainSwitchingConfigurationTable() {
        return deploymentGainSwitchingConfigurationTable;
    }

    public OpticalFactoryGainSwitchingConfigurationTable getOpticalFactoryGainSwitchingConfigurationTable() {
        return factoryGainSwitchingConfigurationTable;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int getId() {
        return ID;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, ledDAC, analogSettlingTime, analogReadTime, integrationInterval, integrationPulses,
                factoryGainSwitchingConfigurationTable, deploymentGainSwitchingConfigurationTable);
    }

    @Override
    public void set(Map<String, Object> parameters) {
        // Keys are lower-case except ledDAC. The int casts need Integer values or a
        // ClassCastException follows. Missing keys fall back to the fillDefault values, and
        // version falls back to 0.
        setVersion((int) parameters.getOrDefault("version", 0));
        setLedDAC((int) parameters.getOrDefault("ledDAC", 2784));
        setAnalogSettlingTime((int) parameters.getOrDefault("analogsettlingtime", 500));
        setAnalogReadTime((int) parameters.getOrDefault("analogreadtime", 500));
        setIntegrationInterval((int) parameters.getOrDefault("integrationinterval", 30));
        setIntegrationPulses((int) parameters.getOrDefault("integrationpulses", 5));

        // The same map goes to both nested tables, so any key that both of them read sets both.
        factoryGainSwitchingConfigurationTable.set(parameters);
        deploymentGainSwitchingConfigurationTable.set(parameters);
    }

    public void setAnalogReadTime(int analogReadTime) {
        this.analogReadTime = analogReadTime;
    }

    public void setAnalogSettlingTime(int analogSettlingTime) {
        this.analogSettlingTime = analogSettlingTime;
    }

    @Override
    public void setBytes(char[] input, int moduleType) {
        // The CRC is checked for every moduleType. On a bad CRC the local fields other than
        // version, and both nested tables, are reset to defaults, whichever table the input was
        // meant for.
        if (!CRC16CCITT.hasValidCRC(input)) {
            fillDefault();
            return;
        }

        switch (moduleType) {
        case OpticalFactoryGainSwitchingConfigurationTable.ID:
            factoryGainSwitchingConfigurationTable.setBytes(input, moduleType);
            break;
        case 5:
            deploymentGainSwitchingConfigurationTable.setBytes(input, moduleType);
            break;
        default:
            setBytesLocal(input);
        }
    }

    /**
     * Reads six signed little-endian shorts in the order getBytesLocal writes them, and ignores
     * any chars after the first 12. Called directly, it skips the CRC check that setBytes makes. A
     * stored 40000 comes back as 40000 − 65536 = −25536.
     */
    public void setBytesLocal(char[] input) {
        ByteBuffer b = StandardCharsets.ISO_8859_1.encode(CharBuffer.wrap(input));

        b.order(ByteOrder.LITTLE_ENDIAN);

        setVersion(b.getShort());
        setLedDAC(b.getShort());
        setAnalogSettlingTime(b.getShort());
        setAnalogReadTime(b.getShort());
        setIntegrationInterval(b.getShort());
        setIntegrationPulses(b.getShort());
    }

    public void setFeVoltGainSwitchingConfigurationTable(
            OpticalFactoryGainSwitchingConfigurationTable feVoltGainSwitchingConfigurationTable) {
        factoryGainSwitchingConfigurationTable = feVoltGainSwitchingConfigurationTable;
    }

    public void setIntegrationInterval(int integrationInterval) {
        this.integrationInterval = integrationInterval;
    }

    public void setIntegrationPulses(int integrationPulses) {
        this.integrationPulses = integrationPulses;
    }

    public void setLedDAC(int ledDAC) {
        this.ledDAC = ledDAC;
    }

    public void setTridenteFactoryGainSwitchingConfigurationTable(
            OpticalDeploymentGainSwitchingConfigurationTable tridenteFactoryGainSwitchingConfigurationTable) {
        deploymentGainSwitchingConfigurationTable = tridenteFactoryGainSwitchingConfigurationTable;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public JsonNode toJsonNode() {
        ObjectNode root = MAPPER.createObjectNode();

        root.put("version", version);
        root.put("ledDAC", ledDAC);
        root.put("analogsettlingtime", analogSettlingTime);
        root.put("analogreadtime", analogReadTime);
        root.put("integrationinterval", integrationInterval);
        root.put("integrationpulses", integrationPulses);

        // the table has two gain switching tables.
        root.putAll((ObjectNode) deploymentGainSwitchingConfigurationTable.toJsonNode());
        // Added after the deployment table, so for any key that both tables produce, the factory
        // value replaces the deployment value in the single flat object.
        root.putAll((ObjectNode) factoryGainSwitchingConfigurationTable.toJsonNode());

        return root;
    }

    @Override
    public JsonNode toJsonNodeV2() {
        ObjectNode root = MAPPER.createObjectNode();

        root.put("version", version);
        root.put("ledDAC", ledDAC);
        root.put("analogSettlingTime", analogSettlingTime);
        root.put("analogReadTime", analogReadTime);
        root.put("integrationInterval", integrationInterval);
        root.put("integrationPulses", integrationPulses);

        // Same merge order as toJsonNode, with camel-case keys; setAll also replaces keys that are
        // already present.
        root.setAll((ObjectNode) deploymentGainSwitchingConfigurationTable.toJsonNodeV2());
        root.setAll((ObjectNode) factoryGainSwitchingConfigurationTable.toJsonNodeV2());

        return root;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("Version:                 ").append(getVersion()).append(NEWLINE);
        // Prints the constant 12, which is the local record size and does not include the nested
        // tables.
        result.append("Table Size:              ").append(TABLE_SIZE).append(NEWLINE);
        result.append("LED DAC:                 ").append(getLedDAC()).append(NEWLINE);
        result.append("Analog Settling Time:    ").append(getAnalogSettlingTime()).append(NEWLINE);
        result.append("Analog Read Time:        ").append(getAnalogReadTime()).append(NEWLINE);
        result.append("Integration Interval:    ").append(getIntegrationInterval()).append(NEWLINE);
        result.append("Integration Pulses:      ").append(getIntegrationPulses()).append(NEWLINE);

        result.append("Factory Gain Switching Table").append(NEWLINE)
                .append(factoryGainSwitchingConfigurationTable.toString()).append(NEWLINE);

        result.append("Deployment Gain Switching Table").append(NEWLINE)
                .append(deploymentGainSwitchingConfigurationTable.toString()).append(NEWLINE);

        return result.toString();
    }

    /**
     * Runs after fillDefault and overrides only these two fields: the read time changes from 500
     * to 5000 and the pulse count from 5 to 0.
     */
    private void fillQuadranteDefault() {
        analogReadTime = 5000;
        integrationPulses = 0;

    }

    private char[] getBytesLocal() {
        // Values outside the short range wrap, so an analogReadTime of 70000 is written as 4464.
        ByteBuffer b = ByteBuffer.allocate(TABLE_SIZE);
        b.order(ByteOrder.LITTLE_ENDIAN);

        b.putShort((short) version);
        b.putShort((short) ledDAC);
        b.putShort((short) analogSettlingTime);
        b.putShort((short) analogReadTime);
        b.putShort((short) integrationInterval);
        b.putShort((short) integrationPulses);

        // The position is reset so that all 12 bytes decode into 12 chars, one per byte, before
        // addCRC is called.
        b.rewind();
        return CRC16CCITT.addCRC(StandardCharsets.ISO_8859_1.decode(b).array());
    }

    /**
     * Always starts from fillDefault. Only a channel whose type reports isQuadranteChannel gets
     * the extra overrides.
     */
    private void getDefaultForModule(AbstractFEModule channel) {
        fillDefault();

        if (channel == null) {
            return;
        }

        if (channel.getChannelType().isQuadranteChannel()) {
            fillQuadranteDefault();
        }
    }

}
