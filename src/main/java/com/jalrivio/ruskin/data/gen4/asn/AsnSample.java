package com.jalrivio.ruskin.data.gen4.asn;

public class AsnSample {

    /** Sample byte array */
    private final byte[] dataBytes;
    /** Time stamp */
    private final long timeStamp;

    /**
     * Constructs an instance of {@link AsnSample} to represent an ASN-type
     * sample.
     *
     * @param bytes
     *            the byte array
     */

    public AsnSample(byte[] bytes) {
        // The time stamp records when this object was built on the host, not when the instrument
        // took the sample.
        this.timeStamp = System.currentTimeMillis();
        // The array is stored as given, so later changes by the caller show through getDataBytes.
        this.dataBytes = bytes;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

}
