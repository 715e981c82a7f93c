/*
 * Immutable identity of an instrument (model, serial, firmware version and type, name), built from
 * a string map by get, which tries alternative key names and falls back to empty strings.
 */
package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.firmware.FirmwareType;

import java.util.Map;
import java.util.Optional;

public class Id {
    private final String model;
    private final String sn;
    private final String fwVersion;
    private final int fwType;
    private final String name;

    public Id(final String model, final String sn, final String fwVersion, final int fwType,
              final String name) {
        this.model = model;
        this.sn = sn;
        this.fwVersion = fwVersion;
        this.fwType = fwType;
        this.name = name;
    }

    public int getFwType() {
        return fwType;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getSn() {
        return sn;
    }

    /**
     * Key precedence is "sn" over "serial" and "semver" over "fwversion" over "version", so a map
     * holding only version=1.2 gives fwVersion "1.2". A missing fwtype becomes the unknown
     * firmware type's integer, and a non-numeric one makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static Id get(final Map<String, String> m) {
        return new Id(m.getOrDefault("model", ""), m.getOrDefault("sn", m.getOrDefault("serial", "")),
                m.getOrDefault("semver", m.getOrDefault("fwversion", m.getOrDefault("version", ""))),
                Optional.ofNullable(m.get("fwtype")).map(Integer::parseInt)
                        .orElse(FirmwareType.UNKNOWN.getTypeInteger()),
                m.getOrDefault("name", ""));
    }
}
