/*
 * Lists the kinds of device a network connection can reach, with NONE as an ordinary constant,
 * plus one equals-based test per constant.
 */
package com.jalrivio.ruskin.common.device;

public enum NetworkConnectionDeviceType {
    ASN, GLISSANDO, INSTRUMENT, MICROSALINOMETER, NMEA_GPS, WINCH, NONE;

    /**
     * Always returns INSTRUMENT.
     */
    public static NetworkConnectionDeviceType getInstrument() {
        return INSTRUMENT;
    }

    public boolean isAsn() {
        return this.equals(ASN);
    }

    public boolean isGlissando() {
        return this.equals(GLISSANDO);
    }

    public boolean isInstrument() {
        return this.equals(INSTRUMENT);
    }

    public boolean isMicrosalinometer() {
        return this.equals(MICROSALINOMETER);
    }

    public boolean isNmeaGps() {
        return this.equals(NMEA_GPS);
    }

    public boolean isNone() {
        return this.equals(NONE);
    }

    public boolean isWinch() {
        return this.equals(WINCH);
    }
}
