package com.jalrivio.ruskin.data.dataset;

import java.util.Set;

/**
 * Describes one kind of channel. The many default methods return false so an implementation only
 * overrides the categories that apply to it.
 */
public interface IChannelType
{
    String getKey();

    String getShortName();

    /**
     * Only types that override this are used to detect casts.
     */
    default boolean isValidForCastDetection()
    {
        return false;
    }

    default boolean isDriftChannel()
    {
        return false;
    }

    boolean isPressureChannel();

    boolean isSeapressureChannel();

    boolean isDepthChannel();

    boolean isTemperatureChannel();

    boolean isConductivityChannel();

    boolean isFreshWaterConductivityChannel();

    /**
     * Raw conductivity is kept separate from isConductivityChannel, which every implementation
     * must answer.
     */
    default boolean isRawConductivityChannel()
    {
        return false;
    }

    default boolean isTurnerC3Channel()
    {
        return false;
    }

    /**
     * Determines if the channel is tstring.
     *
     * @return true if the channel is tstring and false if otherwise
     */
    default boolean isTstring()
    {
        return false;
    }

    boolean isSpecificConductivityChannel();

    default boolean isGen4ConductivityChannel()
    {
        return false;
    }

    boolean isOptodeOxygenConcentrationChannel();

    boolean isOptodeOxygenSaturationChannel();

    boolean isOptodeTemperatureChannel();

    default boolean isOptodePhaseChannel()
    {
        return false;
    }

    default boolean isPhaseChannel()
    {
        return false;
    }

    default boolean isOptodeSaturationChannel()
    {
        return false;
    }

    boolean isRBROptodeOxygenConcentrationChannel();

    boolean isRBROptodeOxygenSaturationChannel();

    default boolean isSL3ODOConcentrationChannel()
    {
        return false;
    }

    boolean isOxyguardOxygenConcentrationChannel();

    boolean isOxyguardOxygenSaturationChannel();

    boolean isDissolvedOxygenChannel();

    boolean isChlorophyllChannel();

    default boolean isBackscatterChannel()
    {
        return false;
    }

    default boolean isPhytoflashChannel()
    {
        return false;
    }

    default boolean isFluoresceinChannel()
    {
        return false;
    }

    default boolean isAnalogAADIChannel()
    {
        return false;
    }

    default boolean isReferencePhaseChannel()
    {
        return false;
    }

    boolean isTurbidityChannel();

    default boolean isCodaChlaChannel()
    {
        return false;
    }

    default boolean isCodaTuChannel()
    {
        return false;
    }

    default boolean isCodaTuObsChannel()
    {
        return false;
    }

    boolean isTransmittanceChannel();

    boolean isDerivedBPRPressureChannel();

    boolean isDerivedBPRTemperatureChannel();

    boolean isBPRPressurePeriodChannel();

    boolean isBPRTemperaturePeriodChannel();

    default boolean isEchoChannel()
    {
        return false;
    }

    boolean isAltimeterDistanceChannel();

    boolean isAltimeterEchoChannel();

    boolean isRinkoTemperatureChannel();

    boolean isRinkoOxygenConcentrationChannel();

    boolean isRinkoOxygenSaturationChannel();

    boolean isSalinityChannel();

    boolean isVoltageChannel();

    default boolean isVoltageCardChannel()
    {
        return false;
    }

    boolean isFluorometerChannel();

    boolean isDynamicCorrectionChannel();

    default boolean isFoilAmplitudeChannel()
    {
        return false;
    }

    default boolean isFoilPhaseChannel()
    {
        return false;
    }

    boolean isMarineTemperatureChannel();

    default boolean isOPTChannel()
    {
        return false;
    }

    default boolean isGen4PressureChannel()
    {
        return false;
    }

    default boolean isFDOMChannel()
    {
        return false;
    }

    default boolean isGenericTurnerFluorometer()
    {
        return false;
    }

    default boolean isSeapointChannel()
    {
        return false;
    }

    default boolean isTridenteChannel()
    {
        return false;
    }

    default boolean isQuadranteChannel()
    {
        return false;
    }

    /**
     * Indicates a channel of an Aanderaa BPR.
     *
     * @return true if from an Aanderaa BPR
     */
    default boolean isAsnBprChannel()
    {
        return false;
    }

    default boolean isAsnBprTemperatureChannel()
    {
        return false;
    }

    default boolean isAsnBprPressureChannel()
    {
        return false;
    }

    default boolean isAsnBprBaroTemperatureChannel()
    {
        return false;
    }

    default boolean isAsnBprBaroPressureChannel()
    {
        return false;
    }

    boolean isTidalSlopeChannel();

    boolean isDensityAnomalyChannel();

    boolean ispHChannel();

    boolean isORPChannel();

    boolean isSpeedOfSoundChannel();

    default boolean isBarometerPressureChannel()
    {
        return false;
    }

    boolean isPARChannel();

    boolean isWaveChannel();

    /**
     * Short name of the unit for this channel.
     */
    String getUnit();

    /**
     * Plain text/HTML short name of the unit for this channel.
     */
    String getUnitPlaintext();

    boolean isPA10PressureChannel();

    /**
     * Indicates if this channel is a BPR channel.
     *
     * @return {@code true} if this is a BPR channel,
     * {@code false} otherwise.
     */
    boolean isBPRChannel();

    boolean isFREQChannel();

    /**
     * Indicates if this channel requires approval before calculations should be
     * carried out with it.
     *
     * @return {@code true} channel requires further conversion / approval,
     * {@code false} otherwise.
     */
    default boolean requiresCalibrationApproval()
    {
        return true;
    }

    /**
     * Returns {@code true} if this channel is a derived channel.
     *
     * @return {@code true} if the channel is derived, {@code false} otherwise.
     */
    boolean isDerived();

    /**
     * Sets whether this channel is derived.
     *
     * @param derived {@code true} for derived channel else {@code false}.
     */
    void setDerived(boolean derived);

    /**
     * The name of the category of calibration.
     *
     * @return the category of calibration.
     */
    String getCalibrationName();

    /**
     * The name of the category of calibration, stripped of any HTML formatting.
     *
     * @return the category of calibration in plain text.
     */
    String getCalibrationNamePlainText();

    /**
     * The notes of the calibration, with any HTML formatting preserved. May be empty.
     *
     * @return the notes of the calibration.
     */
    default String getNotes()
    {
        return "";
    }

    /**
     * Sets the notes of the calibration, with any HTML formatting preserved.
     */
    void setNotes(String notes);

    /**
     * The calibration interval in days for this channel. Can be null if no reasonable calibration interval has been
     * specified.
     *
     * @return the calibration interval in days.
     */
    Integer getCalibrationInterval();

    boolean isAutoRanging();

    /**
     * Set sets the unit for this channel. This is used in post processing to modify the unit of the channel.
     */
    void setUnit(String unit);

    /**
     * Get the unit ranging view for a channel. This method is generally used for graphs.
     */
    ChannelType.Ranging getRanging();

    /**
     * Updates this channel with a new Ranging. This method is generally used for post-processing.
     */
    void setRanging(ChannelType.Ranging ranging);

    /**
     * Add the parent for r value calculations.
     */
    void addRParent(IChannelType parent);

    /**
     * Gets all the r value parents.
     *
     * @return all the r parents.
     */
    Set<IChannelType> getRParents();

    /**
     * Add the parent for c value calculations.
     */
    void addCParent(IChannelType parent);

    /**
     * Gets all the c value parents.
     *
     * @return all the c parents.
     */
    Set<IChannelType> getCParents();

    /**
     * Channel is "unknown" if it isn't one of the other types we recognize.
     * Determined based on the channel key.
     *
     * @return true if an unknown channel.
     */
    boolean isUnknownChannel();

    /**
     * Short name of hardware reporting the parameter
     *
     * @return Short name for the hardware
     */
    String getSensorModel();

    /**
     * Gets all the parental channels, from both c and r parents.
     *
     * @return all the parents.
     */
    Set<IChannelType> getParents();

    /**
     * Plot name uses the format "Parameter"[\n][SensorModel] to display parameters
     * to the user. The sensor model is appended if it is provided.
     *
     * @param parameter The type information for the channel.
     * @return Plot name
     */
    String toString(String parameter);

    /**
     * Narrows the return type of clone so callers get an IChannelType without a cast.
     */
    IChannelType clone() throws CloneNotSupportedException;

    /**
     * Checks if the channel type is the same as the given {@link IChannelType}.
     *
     * @param other The other {@link IChannelType}.
     * @return true if this object is the same as the input argument; false otherwise.
     */
    boolean equals(Object other);
}
