package com.jalrivio.ruskin.data.logger2.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation.RangingMode;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of a voltage front-end module. It holds the factory gain (ranging) table, ID 4,
 * and for dual-voltage modules the channel table, ID 23, and the voltage transfer (slope) table,
 * ID 21. {@link #getBytes(int)} and {@link #setBytes(char[], int)} take the table ID.
 */
public class VoltageModuleConfiguration implements Configuration {

    /** Table ID of the voltage transfer (slope) configuration. */
    public static final int VOLTAGE_TRANSFER_ID = 21;

    private RangingTable rangingConfig = new RangingTable();
    private DualVoltageChannelTable dualVoltageConfig;
    private VoltageTransferTable voltageTransferConfig;

    /**
     * A non-switching configuration.
     */
    public VoltageModuleConfiguration() {
    }

    /**
     * The default configuration of a module measuring {@code channel}.
     */
    public VoltageModuleConfiguration(L2ChannelKeyEnum channel) {
        this(channel, null);
    }

    /**
     * The default configuration of {@code module} measuring {@code channel}.
     */
    public VoltageModuleConfiguration(L2ChannelKeyEnum channel, AbstractFEModule module) {
        updateRangingConfiguration(channel, module);
    }

    /**
     * Resets the ranging table to the defaults of {@code channel}, ranging or not, and gives a
     * dual-voltage {@code module} a channel table.
     */
    public void updateRangingConfiguration(L2ChannelKeyEnum channel, AbstractFEModule module) {
        boolean capableRanging = channel != null && channel.isCapableRanging();
        // The table is rebuilt only when its switching state disagrees with the channel's ranging
        // capability, or when there is no channel. Otherwise the current table and its settings
        // are kept. A null channel always gives a new non-switching table.
        if (capableRanging != !rangingConfig.isNonSwitching() || channel == null) {
            rangingConfig = new RangingTable(capableRanging);
        }
        // The channel table is created once, and a later call never replaces or removes it. A
        // module that is not dual-voltage leaves an existing table in place.
        if (module != null && module.isDualVoltageModule() && dualVoltageConfig == null) {
            dualVoltageConfig = new DualVoltageChannelTable();
        }
    }

    @Override
    public VoltageModuleConfiguration copy() {
        VoltageModuleConfiguration copy = new VoltageModuleConfiguration();
        copy.rangingConfig = rangingConfig.copy();
        if (dualVoltageConfig != null) {
            // The channel table is rebuilt from its bytes, so the copy holds a table of its own.
            copy.dualVoltageConfig = new DualVoltageChannelTable(dualVoltageConfig.toBytes());
        }
        if (voltageTransferConfig != null) {
            copy.voltageTransferConfig = voltageTransferConfig.copy();
        }
        return copy;
    }

    @Override
    public int getId() {
        // The whole configuration reports the gain table's ID, 4.
        return RangingTable.ID;
    }

    /**
     * @return the factory gain table
     */
    public Configuration getRangingConfig() {
        return rangingConfig;
    }

    /**
     * @return the channel table of a dual-voltage module, or null
     */
    public Configuration getDualVoltageConfig() {
        return dualVoltageConfig;
    }

    /**
     * @return the voltage transfer table of a dual-voltage module, or null
     */
    public Configuration getVoltageTransferConfig() {
        return voltageTransferConfig;
    }

    public void setDualChannel(boolean isDualChannel) {
        if (dualVoltageConfig == null) {
            dualVoltageConfig = new DualVoltageChannelTable();
        }
        dualVoltageConfig.setDualChannel(isDualChannel);
    }

    public void setDualVoltageVersion(short version) {
        if (dualVoltageConfig == null) {
            dualVoltageConfig = new DualVoltageChannelTable();
        }
        dualVoltageConfig.setVersion(version);
    }

    public RangingMode getRangingMode() {
        return rangingConfig.getRangingMode();
    }

    public void setRangingMode(RangingMode mode) {
        rangingConfig.setRangingMode(mode);
    }

    public boolean isNonSwitching() {
        return rangingConfig.isNonSwitching();
    }

    public int getDelay() {
        return rangingConfig.getDelay();
    }

    public void setDelay(int delay) {
        rangingConfig.setDelay(delay);
    }

    public float getMinimumValue() {
        return rangingConfig.getMinimumValue();
    }

    public void setMinimumValue(float value) {
        rangingConfig.setMinimumValue(value);
    }

    public float getMaximumValue() {
        return rangingConfig.getMaximumValue();
    }

    public void setMaximumValue(float value) {
        rangingConfig.setMaximumValue(value);
    }

    public int getMinimumA2DValue() {
        return rangingConfig.getMinimumA2DValue();
    }

    public int getMaximumA2DValue() {
        return rangingConfig.getMaximumA2DValue();
    }

    public L2FEGainTable[] getAvailableGains() {
        return rangingConfig.getAvailableGains();
    }

    public void setAvailableGains(L2FEGainTable[] gains) {
        rangingConfig.setAvailableGains(gains);
    }

    /**
     * A map whose "type" is 21 becomes the voltage transfer table; any other map is applied to
     * the ranging table.
     */
    @Override
    public void set(Map<String, Object> map) {
        Object type = map.get("type");
        // Only a numeric "type" equal to 21 selects the transfer table. A missing type, or "21"
        // given as a string, goes to the ranging table. Each matching map replaces the whole
        // transfer table.
        if (type instanceof Number number && number.intValue() == VOLTAGE_TRANSFER_ID) {
            voltageTransferConfig = new VoltageTransferTable(map);
        } else {
            rangingConfig.set(map);
        }
    }

    @Override
    public char[] getBytes(int tableId) {
        switch (tableId) {
            case DualVoltageChannelTable.ID:
                // Null when no dual-voltage channel table exists; callers must handle it.
                return dualVoltageConfig == null ? null : dualVoltageConfig.toBytes();
            case VOLTAGE_TRANSFER_ID:
                return voltageTransferConfig == null ? null : voltageTransferConfig.getBytes(tableId);
            default:
                return rangingConfig.getBytes(tableId);
        }
    }

    @Override
    public void setBytes(char[] data, int tableId) {
        switch (tableId) {
            case DualVoltageChannelTable.ID:
                // This replaces any existing channel table, including its dual-channel flag and
                // version.
                dualVoltageConfig = new DualVoltageChannelTable(data);
                break;
            case VOLTAGE_TRANSFER_ID:
                if (voltageTransferConfig == null) {
                    // The table starts with no parameters, so bytes read from a module are kept
                    // even when no parameters were ever set.
                    voltageTransferConfig = new VoltageTransferTable(new HashMap<>());
                }
                voltageTransferConfig.setBytes(data, tableId);
                break;
            default:
                rangingConfig.setBytes(data, tableId);
                break;
        }
    }

    @Override
    public JsonNode toJsonNode() {
        // Only the ranging table goes into the JSON; the channel and transfer tables are left out.
        return rangingConfig.toJsonNode();
    }

    @Override
    public JsonNode toJsonNodeV2() {
        return rangingConfig.toJsonNodeV2();
    }

    /**
     * The voltage transfer (slope) table, ID 21. Its parameters come from the module details or
     * the product configuration; the table bytes read from a module are kept as read and written
     * back unchanged.
     */
    private static final class VoltageTransferTable implements Configuration {

        private final Map<String, Object> parameters;
        private char[] bytes;

        VoltageTransferTable(Map<String, Object> parameters) {
            // The parameters are copied into a map of their own, so removing "type" leaves the
            // caller's map unchanged. "type" only selects this table and is not a parameter.
            this.parameters = new HashMap<>(parameters);
            this.parameters.remove("type");
        }

        @Override
        public VoltageTransferTable copy() {
            VoltageTransferTable copy = new VoltageTransferTable(parameters);
            copy.bytes = bytes == null ? null : bytes.clone();
            return copy;
        }

        @Override
        public int getId() {
            return VOLTAGE_TRANSFER_ID;
        }

        @Override
        public char[] getBytes(int version) {
            // The clone keeps callers from changing the stored bytes. The version argument is
            // ignored.
            return bytes == null ? null : bytes.clone();
        }

        @Override
        public void setBytes(char[] data, int version) {
            // A null array clears the stored bytes.
            bytes = data == null ? null : data.clone();
        }

        @Override
        public JsonNode toJsonNode() {
            return MAPPER.valueToTree(parameters);
        }
    }
}
