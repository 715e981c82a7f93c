/*
 * Holds power data for one deployment: battery cell count, internal and external battery types,
 * their capacities and energy used, and four further double values. Each battery type is an enum
 * keyed by an int header value. The int setters turn a raw header value into a constant through
 * fromHeaderValue, and the enum setters store a constant directly. The external type also answers
 * family questions through isFermata, isFermette and isFermette3.
 */
package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * Power.
 * Holds power data associated with a deployment.
 */
public class Power {

    /**
     * Header values have gaps, so 1 has no entry here and maps to UNKNOWN.
     */
    public enum InternalBatteryType {

        NONE( 0),
        LISOCL2( 2),
        LIFES2( 3),
        ZNMNO2( 4),
        LINIMNCO( 5),
        NIMH( 6),
        UNKNOWN( -1);

        /**
         * Scans values() and returns the first constant whose header value matches; unmatched
         * input such as 1 or 100 gives UNKNOWN, not null or an exception, and -1 matches UNKNOWN
         * itself.
         */
        public static final InternalBatteryType fromHeaderValue( int headerValue) {
            for (InternalBatteryType type : values()) {
                if (type.getHeaderValue() == headerValue) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        private final int headerValue;

        private InternalBatteryType( int headerValue) {
            this.headerValue = headerValue;
        }

        public final int getHeaderValue() {
            return headerValue;
        }
    }

    /**
     * External header values start at 100, so an internal code passed here, such as 2, finds no
     * match and becomes UNKNOWN.
     */
    public enum ExternalBatteryType {

        NONE( 100),
        OTHER( 101),
        FERMATA_LISOCL2( 102),
        FERMATA_ZNMNO2( 103),
        FERMETTE_LIMNO2( 104),
        FERMETTE3_LISOCL2( 105),
        FERMETTE3_LIFES2( 106),
        FERMETTE3_ZNMNO2( 107),
        FERMETTE3_LINIMNCO( 108),
        FERMETTE3_NIMH( 109),
        UNKNOWN( -1);

        public static final ExternalBatteryType fromHeaderValue( int headerValue) {
            for (ExternalBatteryType type : values()) {
                if (type.getHeaderValue() == headerValue) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        private final int headerValue;

        private ExternalBatteryType( int headerValue) {
            this.headerValue = headerValue;
        }

        public final int getHeaderValue() {
            return headerValue;
        }

        /**
         * Only the two FERMATA_ constants return true.
         */
        public boolean isFermata() {
            switch (this) {
            case FERMATA_LISOCL2:
            case FERMATA_ZNMNO2:
                return true;
            default:
                return false;
            }
        }

        /**
         * Works by exclusion: every constant except UNKNOWN and the two Fermata types returns
         * true, including NONE and OTHER as well as FERMETTE_LIMNO2 and the FERMETTE3_ constants.
         */
        public boolean isFermette() {
            return !(this == UNKNOWN) && !isFermata();
        }

        /**
         * Drops FERMETTE_LIMNO2 from isFermette, so FERMETTE3_NIMH, NONE and OTHER return true
         * while FERMETTE_LIMNO2 returns false.
         */
        public boolean isFermette3() {
            return isFermette() && !(this == FERMETTE_LIMNO2);
        }
    }

    private int batteryCellCount;
    private int deploymentID;
    /**
     * Both type fields stay null until a setter runs, so their getters can return null on a fresh
     * instance, while the numeric fields start at zero.
     */
    private InternalBatteryType internalBatteryType;
    private ExternalBatteryType externalBatteryType;
    private double internalBatteryCapacity;
    private double externalBatteryCapacity;
    private double internalEnergyUsed;
    private double externalEnergyUsed;
    private double e1;
    private double p1;
    private double p2;
    private double p3;

    public Power() {
        super();
    }

    public int getBatteryCellCount() {
        return batteryCellCount;
    }

    public int getDeployentID() {
        return deploymentID;
    }

    public double getE1() {
        return e1;
    }

    public double getExternalBatteryCapacity() {
        return externalBatteryCapacity;
    }

    public ExternalBatteryType getExternalBatteryType() {
        return externalBatteryType;
    }

    public double getExternalEnergyUsed() {
        return externalEnergyUsed;
    }

    public double getInternalBatteryCapacity() {
        return internalBatteryCapacity;
    }

    public InternalBatteryType getInternalBatteryType() {
        return internalBatteryType;
    }

    public double getInternalEnergyUsed() {
        return internalEnergyUsed;
    }

    public double getP1() {
        return p1;
    }

    public double getP2() {
        return p2;
    }

    public double getP3() {
        return p3;
    }

    public void setBatteryCellCount( int batteryCellCount) {
        this.batteryCellCount = batteryCellCount;
    }

    public void setDeploymentID( int deploymentID) {
        this.deploymentID = deploymentID;
    }

    public void setE1( double e1) {
        this.e1 = e1;
    }

    public void setExternalBatteryCapacity( double capacity) {
        externalBatteryCapacity = capacity;
    }

    public void setExternalBatteryType( ExternalBatteryType type) {
        externalBatteryType = type;
    }

    /**
     * Goes through fromHeaderValue, so an unknown code stores UNKNOWN instead of failing.
     */
    public void setExternalBatteryType( int type) {
        externalBatteryType = ExternalBatteryType.fromHeaderValue( type);
    }

    public void setExternalEnergyUsed( double energy) {
        externalEnergyUsed = energy;
    }

    public void setInternalBatteryCapacity( double capacity) {
        internalBatteryCapacity = capacity;
    }

    /**
     * Goes through fromHeaderValue, so an unmatched code such as 1 stores UNKNOWN.
     */
    public void setInternalBatteryType( int type) {
        internalBatteryType = InternalBatteryType.fromHeaderValue( type);
    }

    public void setInternalBatteryType( InternalBatteryType type) {
        internalBatteryType = type;
    }

    public void setInternalEnergyUsed( double energy) {
        internalEnergyUsed = energy;
    }

    public void setP1( double p1) {
        this.p1 = p1;
    }

    public void setP2( double p2) {
        this.p2 = p2;
    }

    public void setP3( double p3) {
        this.p3 = p3;
    }
}
