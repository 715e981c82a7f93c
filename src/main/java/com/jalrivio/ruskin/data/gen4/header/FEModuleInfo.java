/*
 * Parses a module description string such as "K1=v1, K2=v2" into a key/value map, then pulls the
 * firmware type, firmware version, revision, hardware version and address out of fixed keys.
 * Missing keys fall back to defaults. The full map is kept so that keys not read here stay
 * available through getInfo.
 */
package com.jalrivio.ruskin.data.gen4.header;

import com.jalrivio.firmware.version.FirmwareVersion;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class FEModuleInfo {

    private final int address;
    private final int fwVersionRevision;
    private final int hardwareVersion;
    private final FirmwareVersion firmwareVersion;
    private final String firmwareType;
    private final Map<String, String> info;

    /**
     * Parsing happens first so that every field comes from the same map. T is left null when
     * absent; F defaults to "0.0.0"; r, H and A default to -1. A non-numeric r, H or A value
     * throws NumberFormatException.
     */
    public FEModuleInfo(String moduleInfo) {
        Map<String, String> info = parseInfo(moduleInfo);
        this.firmwareType = info.get("T");
        this.firmwareVersion = FirmwareVersion.of(info.getOrDefault("F", "0.0.0"));
        this.fwVersionRevision = Integer.parseInt(info.getOrDefault("r", "-1"));
        this.hardwareVersion = Integer.parseInt(info.getOrDefault("H", "-1"));
        this.address = Integer.parseInt(info.getOrDefault("A", "-1"));
        this.info = info;
    }

    public String getFirmwareType() {
        return firmwareType;
    }

    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getFwVersionRevision() {
        return fwVersionRevision;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public int getAddress() {
        return address;
    }

    public Map<String, String> getInfo() {
        return info;
    }

    /**
     * Entries are split on ", " when the string contains a comma, otherwise on single spaces. Each
     * entry is then split on "=", and both key and value are trimmed. An entry without "=" throws
     * ArrayIndexOutOfBoundsException, and a repeated key makes Collectors.toMap throw
     * IllegalStateException.
     */
    private Map<String, String> parseInfo(String info) {
        String[] split = info.contains(",") ? info.split(", ") : info.split(" ");
        return Arrays.stream(split).map(entry -> entry.split("=")).collect(Collectors.toMap(key_value -> key_value[0].trim(), key_value -> key_value[1].trim()));
    }

}
