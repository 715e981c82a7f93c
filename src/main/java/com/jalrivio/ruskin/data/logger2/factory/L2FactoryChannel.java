/*
 * Holds one logger channel as factory setup sees it, adding to L2RuskinChannel the channel-key
 * defaults, a sensor type, an enabled flag, an editable-label flag, string coefficients and
 * correction channel addresses. Instances come from the static get, which picks the subclass by
 * key, or from one of three constructors that derive everything from the channel key. The
 * correction address array is sized from the key. Its length can change only when setCalibration
 * switches to a different equation, because both address setters refuse writes that would change
 * it.
 */
package com.jalrivio.ruskin.data.logger2.factory;

import com.jalrivio.ruskin.data.logger2.calibration.Equation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class L2FactoryChannel extends L2RuskinChannel
{
    private static final long serialVersionUID = -8162493063586605854L;

    /**
     * Read and written only through isLabelEditable and setIsLabelEditable, and left out of equals
     * and hashCode.
     */
    private boolean editableLabel = true;

    private final L2ChannelKeyEnum channel;

    private boolean isEnabled = false;

    private L2SensorProperty sensorProperty;

    /**
     * Holds one entry per correction input the calibration needs; an empty array means the channel
     * needs none.
     */
    private int[] correctionChannelAddress;

    /**
     * Indicates if the channel has to have its correction channel addresses assigned.
     */
    private boolean requiresCorrectionChannelAddressAssignment;

    private Map<String, String> coefficients = new HashMap<>();

    /**
     * Looks the key up in L2ChannelKeyEnum and returns a FactoryStatisticsChannel for a statistics
     * key, otherwise a plain L2FactoryChannel; equals compares exact classes, so the two kinds
     * never compare equal.
     */
    public static L2FactoryChannel get(final String key)
    {
        if (L2ChannelKeyEnum.get(key).isStatisticsChannel())
        {
            return new FactoryStatisticsChannel(key);
        }
        else
        {
            return new L2FactoryChannel(key);
        }
    }

    /**
     * Read time, latency, default label, properties and status visibility all come from the enum
     * defaults for the key, so a fresh channel starts in its default state.
     */
    public L2FactoryChannel(final String key)
    {
        super(key);

        this.channel = L2ChannelKeyEnum.get(key);
        this.readTime = channel.getReadTime();
        this.latency = channel.getLatency();
        this.label = channel.getDefaultLabel();
        this.properties = channel.getProperties();
        this.sensorProperty = new L2SensorProperty(L2SensorProperty.SensorType.getSensorTypeFromChannel(key));
        setStatusVisible(channel.isDefaultStatusVisible());
        this.correctionChannelAddress = Channel.get(key).getN();
        // A key whose Channel entry gives a two-element array marks the channel as needing
        // assignment; an empty array does not.
        this.requiresCorrectionChannelAddressAssignment = correctionChannelAddress.length > 0;
    }

    /**
     * Keeps whatever the parent copy constructor took from the given channel and only recomputes
     * the enum, sensor property and correction addresses from its type key; the enum defaults for
     * read time, latency, label and properties are not applied again.
     */
    public L2FactoryChannel(final L2RuskinChannel channel)
    {
        super(channel);
        this.channel = L2ChannelKeyEnum.get(channel.getTypeKey());
        this.sensorProperty = new L2SensorProperty(
                L2SensorProperty.SensorType.getSensorTypeFromChannel(channel.getTypeKey()));
        this.correctionChannelAddress = Channel.get(channel.getTypeKey()).getN();
        this.requiresCorrectionChannelAddressAssignment = correctionChannelAddress.length > 0;
    }

    public L2FactoryChannel(final L2ChannelKeyEnum channel)
    {
        this(channel.getKey());
    }

    /**
     * super.clone copies fields by reference, so the sensor property, the addresses and the
     * coefficients map are replaced with copies. The address getter already returns a copy, and
     * the setter copies again because the lengths match. A refused clone is swallowed and null is
     * returned.
     */
    @Override
    public Object clone()
    {
        L2FactoryChannel factoryChannel = null;
        try {
            factoryChannel = (L2FactoryChannel) super.clone();
            factoryChannel.setSensorProperty((L2SensorProperty) this.getSensorProperty().clone());
            factoryChannel.setStatusBits(this.getStatusBits());
            factoryChannel.setCorrectionChannelAddress(this.getCorrectionChannelAddress());
            factoryChannel.setCoefficients(this.coefficients == null ? null : new HashMap<>(this.coefficients));

        } catch (CloneNotSupportedException e) {}
        return factoryChannel;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a FactoryStatisticsChannel and a plain channel with
        // the same key are never equal.
        if (super.getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        L2FactoryChannel other = (L2FactoryChannel) obj;
        if (channel != other.channel)
            return false;
        if (!Arrays.equals(correctionChannelAddress, other.correctionChannelAddress))
            return false;
        if (isEnabled != other.isEnabled)
            return false;
        return true;
    }

    public L2ChannelKeyEnum getChannel()
    {
        return channel;
    }

    /**
     * Returns the live map, so a caller's changes show up in this channel; it is null after
     * setCoefficients(null).
     */
    public Map<String, String> getCoefficients()
    {
        return coefficients;
    }

    @Override
    public int[] getCorrectionChannelAddress()
    {
        // Returns a copy so callers cannot change the stored addresses; a null array reads as
        // empty.
        return correctionChannelAddress == null ? new int[0] : correctionChannelAddress.clone();
    }

    public String getSensorPressureRating()
    {
        return this.getSensorProperty().getPressureRating();
    }

    public L2SensorProperty getSensorProperty()
    {
        return sensorProperty;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Hashes the same fields that equals compares, keeping the two consistent; 1231 and 1237
        // are the values Boolean.hashCode uses for true and false.
        int result = super.hashCode();
        result = prime * result + (channel == null ? 0 : channel.hashCode());
        result = prime * result + Arrays.hashCode(correctionChannelAddress);
        result = prime * result + (isEnabled ? 1231 : 1237);
        return result;
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public boolean isLabelEditable()
    {
        return editableLabel;
    }

    @Override
    public boolean isPressureChannel()
    {
        return this.getSensorProperty().getSensorType().equals(L2SensorProperty.SensorType.PRESSURE);
    }

    @Override
    public boolean isPA10PressureChannel()
    {
        // True only when the sensor type is pressure and the key type is flagged as PA10; a
        // pressure channel with any other key returns false.
        if (isPressureChannel() && getChannelKeyType().isPa10Channel())
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean isTemperatureChannel()
    {
        return this.getSensorProperty().getSensorType().equals(L2SensorProperty.SensorType.TEMPERATURE);
    }

    public boolean requiresCorrectionChannelAddressAssignment()
    {
        return requiresCorrectionChannelAddressAssignment;
    }

    public void requiresCorrectionChannelAddressAssignment(boolean requiresAssignment)
    {
        this.requiresCorrectionChannelAddressAssignment = requiresAssignment;
    }

    public void setCoefficients(Map<String, String> coefficients)
    {
        this.coefficients = coefficients;
    }

    public void setCorrectionChannelAddress(int index, int correctionChannelAddress)
    {
        // An index past the end is ignored, so a channel with no correction inputs accepts no
        // writes; a negative index still throws ArrayIndexOutOfBoundsException.
        if (this.correctionChannelAddress.length <= index)
        {
            return; // Not a correction channel
        }
        this.correctionChannelAddress[index] = correctionChannelAddress;
    }

    @Override
    public void setCalibration(IL2Calibration calibration)
    {
        // Only a change of equation replaces the addresses, with a fresh array from Equation for
        // the new one; a calibration with the same equation keeps the addresses already set. The
        // comparison uses the equation held before super.setCalibration runs, and a null
        // calibration throws NullPointerException.
        if (!calibration.getEquation().equals(this.equation))
        {
            this.correctionChannelAddress = Equation.get(calibration.getEquation()).getN();
        }

        super.setCalibration(calibration);
    }

    public void setCorrectionChannelAddress(int[] correctionChannelAddress)
    {
        // An array of a different length is ignored without notice; otherwise its values are
        // copied, so later changes to the caller's array do not reach this channel.
        if (this.correctionChannelAddress.length != correctionChannelAddress.length)
        {
            return;
        }
        this.correctionChannelAddress = new int[correctionChannelAddress.length];
        System.arraycopy(correctionChannelAddress, 0, this.correctionChannelAddress, 0,
                correctionChannelAddress.length);
    }

    public void setIsEnabled(final boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    public void setIsLabelEditable(final boolean editable)
    {
        this.editableLabel = editable;
    }

    public void setSensorProperty(L2SensorProperty sensorProperty)
    {
        this.sensorProperty = sensorProperty;
    }
}
