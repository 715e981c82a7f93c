/*
 * Maps valve position states to a display label and a numeric code. Lookups work by either the
 * label or the code, and predicates group the states by direction. Both lookups scan values() in
 * declaration order and return ATMOSPHERE when nothing matches.
 */
package com.jalrivio.ruskin.data.gen4.asn;

/**
 * Enumerates a range status' that may be represented by an ASN00 sample's valve
 * position field.
 */

public enum ValveStatus {

    ATMOSPHERE("atmosphere", 0x0000), MARINE("marine",
            0x0001), MOVING_TO_ATMOSPHERE("moving to atmosphere",
                    0x0002), MOVING_TO_MARINE("moving to marine",
                            0x0003), ERROR("error",
                                    0x0004), NA("not available", 0x0007);

    /**
     * The declared codes are 0 to 4, plus 7 for NA. Any other code, for example 5, returns
     * ATMOSPHERE, the same result as code 0.
     */
    public static ValveStatus getStatusByCode(int code) {
        for (ValveStatus status : ValveStatus.values()) {
            if (code == status.code) {
                return status;
            }
        }
        return ValveStatus.ATMOSPHERE;
    }

    /**
     * Needs the exact lowercase label, so "moving to marine" gives MOVING_TO_MARINE, while
     * "Marine" falls back to ATMOSPHERE. Null input throws NullPointerException.
     */
    public static ValveStatus getStatus(String status) {
        for (ValveStatus entry : ValveStatus.values()) {
            if (status.equals(entry.getStatus())) {
                return entry;
            }
        }
        return ValveStatus.ATMOSPHERE;
    }

    private String status;

    private int code;

    ValveStatus(String status) {
        this.status = status;
    }

    ValveStatus(String status, int code) {
        this.status = status;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    /**
     * True for the resting state and for the transition toward it. isAtmospheric accepts only the
     * resting state.
     */
    public boolean hasAtmosphericStatus() {
        return (this.equals(ValveStatus.ATMOSPHERE)
                || this.equals(ValveStatus.MOVING_TO_ATMOSPHERE));
    }

    public boolean hasMarineStatus() {
        return (this.equals(ValveStatus.MARINE)
                || this.equals(ValveStatus.MOVING_TO_MARINE));
    }

    public boolean isAtmospheric() {
        return this.equals(ATMOSPHERE);
    }

    public boolean isMarine() {
        return this.equals(MARINE);
    }

}
