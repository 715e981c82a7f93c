/*
 * Holds a module's integer calibration coefficients, normally four, with the time they were made.
 * It exports them as JSON or as a readable listing that also shows each value as four hex digits.
 * The coefficient array is copied in and copied out and never written after construction, so an
 * instance can change only through its calibration time.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.common.TimeUtils;

import java.util.Arrays;
import java.util.Objects;

public class L2FactoryParosCalibration implements Cloneable
{
    private final int[] coefficients;

    private long time;

    /**
     * No-args constructor.
     */
    public L2FactoryParosCalibration()
    {
        // Four zero coefficients stamped with the current time.
        this(new int[4]);
    }

    /**
     * Constructor
     *
     * @param coefficients
     *            the input coefficients
     */
    public L2FactoryParosCalibration(final int[] coefficients)
    {
        this(coefficients, System.currentTimeMillis());
    }

    /**
     * Constructor
     *
     * @param coefficients
     *            the input coefficients
     * @param time
     *            the time the coefficients were created
     */
    public L2FactoryParosCalibration(final int[] coefficients, long time)
    {
        // A null array becomes empty, which makes getCoef return -1 for every index and makes
        // toJsonNode throw.
        this.coefficients = coefficients == null ? new int[0] : coefficients.clone();
        this.time = time;
    }

    /**
     * @exclude
     */
    @Override
    public Object clone()
    {
        L2FactoryParosCalibration parosCalibration = null;
        try
        {
            // The copy shares the coefficient array; nothing writes into that array, so afterwards
            // only the time can differ between the two.
            parosCalibration = (L2FactoryParosCalibration) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
        }

        return parosCalibration;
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

        if (!(obj instanceof L2FactoryParosCalibration))
        {
            return false;
        }

        L2FactoryParosCalibration other = (L2FactoryParosCalibration) obj;
        // Equal only with the same time in milliseconds and the same coefficients in the same
        // order.
        return time == other.time && Arrays.equals(coefficients, other.coefficients);
    }

    public long getCalibrationTime()
    {
        return time;
    }

    public int getCoef(int i)
    {
        // An out-of-range index, negative or past the end, returns -1 instead of throwing.
        if (i < 0 || i >= coefficients.length)
        {
            return -1;
        }

        return coefficients[i];
    }

    public int[] getCoefficients()
    {
        return coefficients.clone();
    }

    /**
     * @exclude
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(time, Arrays.hashCode(coefficients));
    }

    public void setCalibrationTime(long time)
    {
        this.time = time;
    }

    public JsonNode toJsonNode()
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode calibrationObject = mapper.createObjectNode();

        calibrationObject.put("date", TimeUtils.formatInstantToIsoDateTime(time));
        // Reads indexes 0 to 3 directly, so fewer than four coefficients throws
        // ArrayIndexOutOfBoundsException and any beyond the fourth are left out.
        calibrationObject.put("a0", coefficients[0]);
        calibrationObject.put("a1", coefficients[1]);
        calibrationObject.put("a2", coefficients[2]);
        calibrationObject.put("a3", coefficients[3]);

        return calibrationObject;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Date:   ").append(TimeUtils.formatInstantForLogging(time)).append("\n");
        for (int c = 0; c < coefficients.length; ++c)
        {
            sb.append("A").append(c).append(": ").append(coefficients[c]);
            // Masks to the low 16 bits so a negative value prints as its two's-complement word;
            // for example, -2 shows as 0xFFFE.
            sb.append(" (").append("0x").append(String.format("%04x", coefficients[c] & 0xFFFF).toUpperCase())
                    .append(")");
            sb.append("\n");
        }

        return sb.toString();
    }
}
