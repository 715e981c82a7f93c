/*
 * Holds the descriptive metadata of one logger channel (key, plain-text and display units,
 * calibration names, sensor model, derived flag) and answers the many channel-classification
 * questions of IChannelType. Most of those questions are answered by resolving the stored key
 * through L2ChannelKeyEnum.get on every call and delegating to the matching enum flag. A few
 * instead compare against specific enum constants, or inspect the enum's sensor model and unit
 * strings. Two lazily created sets record "R" and "C" parent channels, which getParents merges.
 * Ranging is not supported: ranging is reported as absent, setting it has no effect, and
 * auto-ranging is always false.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.data.dataset.ChannelType;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.logger2.factory.IModuleType;

import java.util.HashSet;
import java.util.Set;

public class L2ChannelType implements Cloneable, IChannelType {

    private String key;
    private String unitplaintext;
    private String calibrationName;
    private String calibrationNamePlainText;
    /**
     * Stays null unless the enum-based constructor or setCalibrationInterval assigns it.
     */
    private Integer calibrationInterval;
    private String unit;
    private String sensorModel;
    private boolean isderived;
    private IModuleType moduleType;
    /**
     * Starts as the empty string so the string-based constructor never yields null notes; the
     * enum-based constructor replaces it with the enum's notes.
     */
    private String notes = "";
    /**
     * Only the enum-based constructor assigns this; a channel built from strings keeps the float
     * default of 0 and has no setter to change it.
     */
    private float maximumUnityGainValue;


    /**
     * Only those channels that are "R parents" of this channel
     */
    private Set<IChannelType> rParents = null;

    /**
     * Only those channels that are "C parents" of this channel
     */
    private Set<IChannelType> cParents = null;

    /**
     * Builds a channel from explicit strings without consulting the enum, so calibrationInterval
     * and moduleType stay null, maximumUnityGainValue stays 0 and notes stays empty. The is*
     * queries still resolve this key through L2ChannelKeyEnum.get, so their results depend on how
     * that lookup treats the given key.
     */
    public L2ChannelType(String key, String unitplaintext, String calNamePlainText, String calName, String unit, boolean isderived, String sensorModel) {
        setKey(key);
        setUnitPlaintext(unitplaintext);
        setCalibrationNamePlainText(calNamePlainText);
        setCalibrationName(calName);
        setUnit(unit);
        setDerived(isderived);
        setSensorModel(sensorModel);
    }

    /**
     * Copies every descriptive field from the enum constant, including the calibration interval,
     * maximum unity gain value, module type and notes that the string-based constructor leaves
     * unset.
     */
    public L2ChannelType(L2ChannelKeyEnum key) {
        setKey(key.getKey());
        setUnitPlaintext(key.getUnitPlainText());
        setCalibrationNamePlainText(key.getCalibrationNamePlainText());
        setCalibrationName(key.getCalibrationName());
        setUnit(key.getUnit());
        setDerived(key.isDerived());
        setSensorModel(key.getSensorModel());
        setCalibrationInterval(key.getCalibrationInterval());
        this.maximumUnityGainValue = key.getMaximumUnityGainValue();
        this.moduleType = key.getModuleType();
        this.notes = key.getNotes();
    }

    @Override
    public void addCParent(IChannelType type) {
        // The set is created on the first add, so getCParents returns null until a C parent has
        // been added.
        if (cParents == null) {
            cParents = new HashSet<>(1);
        }
        // Adding a parent that is already present, by equals and hashCode, leaves the set
        // unchanged.
        cParents.add(type);
    }

    @Override
    public void addRParent(IChannelType type) {
        // Lazily created like the C parent set, so getRParents returns null until the first R
        // parent is added.
        if (rParents == null) {
            rParents = new HashSet<>(1);
        }
        rParents.add(type);
    }

    @Override
    public IChannelType clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the same rParents and cParents
        // set objects; adding a parent to an existing set through either copy affects both.
        return (L2ChannelType) super.clone();
    }

    @Override
    public Integer getCalibrationInterval() {
        return calibrationInterval;
    }

    @Override
    public String getCalibrationName() {
        return calibrationName;
    }

    @Override
    public String getCalibrationNamePlainText() {
        return calibrationNamePlainText;
    }

    @Override
    public Set<IChannelType> getCParents() {
        // Returns the internal set itself, or null if no C parent was ever added, so callers must
        // check for null and any changes they make alter this channel.
        return cParents;
    }

    @Override
    public String getKey() {
        return key;

    }

    private String getKeyFromRawKey() {
        // String.replace removes every occurrence of the raw marker, wherever it appears in the
        // key, not just a leading one.
        return key.replace(L2ChannelKeyEnum.RAW.getKey(), "");
    }

    public float getMaximumUnityGainValue() {
        return maximumUnityGainValue;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public Set<IChannelType> getParents() {
        // A new set is built on each call, so callers may modify it freely; a channel present in
        // both the R and C sets appears once, and the result is empty rather than null when no
        // parents exist.
        Set<IChannelType> parents = new HashSet<>();
        if (rParents != null) {
            parents.addAll(rParents);
        }
        if (cParents != null) {
            parents.addAll(cParents);
        }
        return parents;
    }

    @Override
    public ChannelType.Ranging getRanging() {
        // There is no valid range so return null
        return null;
    }

    @Override
    public Set<IChannelType> getRParents() {
        // Same contract as getCParents: the live internal set, or null before the first R parent
        // is added.
        return rParents;
    }

    @Override
    public String getSensorModel() {
        return this.sensorModel;
    }

    @Override
    public String getShortName() {
        // The short name is the full key; no abbreviation is applied.
        return key;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public String getUnitPlaintext() {
        return unitplaintext;
    }

    @Override
    public boolean isAltimeterDistanceChannel() {
        return L2ChannelKeyEnum.get(key).isAltimeterDistanceChannel();
    }

    @Override
    public boolean isAltimeterEchoChannel() {
        return L2ChannelKeyEnum.get(key).isAltimeterEchoChannel();
    }

    @Override
    public boolean isAsnBprChannel() {
        return L2ChannelKeyEnum.get(key).isAsnBprChannel();
    }

    @Override
    public boolean isAsnBprTemperatureChannel() {
        return L2ChannelKeyEnum.get(key).isAsnBPRTemperatureChannel();
    }

    @Override
    public boolean isAsnBprPressureChannel() {
        return L2ChannelKeyEnum.get(key).isAsnBPRPressureChannel();
    }

    @Override
    public boolean isAsnBprBaroTemperatureChannel() {
        return L2ChannelKeyEnum.get(key).isAsnBPRBaroTemperatureChannel();
    }

    @Override
    public boolean isAsnBprBaroPressureChannel() {
        return L2ChannelKeyEnum.get(key).isAsnBPRBaroPressureChannel();
    }

    @Override
    public boolean isAutoRanging() {
        return false;
    }

    @Override
    public boolean isBackscatterChannel() {
        return L2ChannelKeyEnum.get(key).isBackscatterChannel();
    }

    @Override
    public boolean isBPRChannel() {
        return L2ChannelKeyEnum.get(key).isBPRChannel();
    }

    @Override
    public boolean isBPRPressurePeriodChannel() {
        return L2ChannelKeyEnum.get(key).isBPRPressurePeriodChannel();
    }

    @Override
    public boolean isBPRTemperaturePeriodChannel() {
        return L2ChannelKeyEnum.get(key).isBPRTemperaturePeriodChannel();
    }

    @Override
    public boolean isChlorophyllChannel() {
        return L2ChannelKeyEnum.get(key).isChlorophyllChannel();
    }

    @Override
    public boolean isConductivityChannel() {
        return L2ChannelKeyEnum.get(key).isConductivityChannel();
    }

    @Override
    public boolean isDensityAnomalyChannel() {
        return L2ChannelKeyEnum.get(key).isDensityAnomalyChannel();
    }

    @Override
    public boolean isDepthChannel() {
        return L2ChannelKeyEnum.get(key).isDepthChannel();
    }

    @Override
    public boolean isDerived() {
        return isderived;
    }

    @Override
    public boolean isDerivedBPRPressureChannel() {
        // Counts both BPR pressure and barometer pressure derived channels as derived BPR
        // pressure.
        if (L2ChannelKeyEnum.get(key).isDerivedBPRPressureChannel() ||
                L2ChannelKeyEnum.get(key).isDerivedBarometerPressureChannel())
            return true;

        return false;
    }

    @Override
    public boolean isDerivedBPRTemperatureChannel() {
        // Counts both BPR temperature and barometer temperature derived channels as derived BPR
        // temperature.
        if (L2ChannelKeyEnum.get(key).isDerivedBPRTemperatureChannel() ||
                L2ChannelKeyEnum.get(key).isDerivedBarometerTemperatureChannel())
            return true;

        return false;
    }

    @Override
    public boolean isDissolvedOxygenChannel() {
        return L2ChannelKeyEnum.get(key).isDissolvedOxygenChannel();
    }

    @Override
    public boolean isDynamicCorrectionChannel() {
        return L2ChannelKeyEnum.get(key).isDynamicCorrectionChannel();
    }

    @Override
    public boolean isEchoChannel() {
        // Echo channels are defined here as exactly the altimeter echo channels.
        return isAltimeterEchoChannel();
    }

    @Override
    public boolean isFDOMChannel() {
        return L2ChannelKeyEnum.get(key).isFDOMChannel();
    }

    @Override
    public boolean isFluoresceinChannel() {
        return L2ChannelKeyEnum.get(key).isFluoresceinChannel();
    }

    @Override
    public boolean isFluorometerChannel() {
        return L2ChannelKeyEnum.get(key).isFluorometerChannel();
    }

    @Override
    public boolean isFoilAmplitudeChannel() {
        return L2ChannelKeyEnum.get(key).isFoilAmplitudeChannel();
    }

    @Override
    public boolean isFoilPhaseChannel() {
        return L2ChannelKeyEnum.get(key).isFoilPhaseChannel();
    }

    @Override
    public boolean isFREQChannel() {
        // The FREQ query is answered by the enum's frequency-period flag.
        return L2ChannelKeyEnum.get(key).isFreqPeriodChannel();
    }

    @Override
    public boolean isFreshWaterConductivityChannel() {
        return L2ChannelKeyEnum.get(key).isFreshWaterConductivityChannel();
    }


    @Override
    public boolean isGen4ConductivityChannel() {
        return L2ChannelKeyEnum.get(key).isGen4ConductivityChannel();
    }

    @Override
    public boolean isGen4PressureChannel() {
        return L2ChannelKeyEnum.get(key).isGen4PressureChannel();
    }

    @Override
    public boolean isMarineTemperatureChannel() {
        return L2ChannelKeyEnum.get(key).isMarineTemperatureChannel();
    }

    @Override
    public boolean isOPTChannel() {
        return L2ChannelKeyEnum.get(key).isOPTChannel();
    }

    public boolean isOpticalSignalChannel() {
        return L2ChannelKeyEnum.get(key).isOpticalSignalChannel();
    }

    /**
     * @return true if key is optode oxygen concentration - Serial or Derived keys
     * @deprecated use either isOptode/RBROptodeOxygenConcentrationChannel
     */
    @Override
    @Deprecated
    public boolean isOptodeOxygenConcentrationChannel() {
        // Matches only the derived and serial optode concentration constants, so the RBR ODO
        // concentration key, which isRBROptodeOxygenConcentrationChannel matches, is not included.
        if (L2ChannelKeyEnum.get(key).equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_DERIVED) ||
                L2ChannelKeyEnum.get(key).equals(L2ChannelKeyEnum.DISSOLVED_O2_OPTODE_CON_SERIAL))
            return true;

        return false;

    }

    @Override
    public boolean isOptodeOxygenSaturationChannel() {
        return L2ChannelKeyEnum.get(key).isOptodeOxygenSaturationChannel();
    }

    @Override
    public boolean isOptodePhaseChannel() {
        // Only the serial optode phase constant qualifies; foil and reference phase keys are
        // handled by isPhaseChannel.
        return L2ChannelKeyEnum.get(key).equals(L2ChannelKeyEnum.PHASE_OPTODE_SERIAL);
    }

    @Override
    public boolean isOptodeTemperatureChannel() {
        return L2ChannelKeyEnum.get(key).isOptodeTemperatureChannel();
    }

    @Override
    public boolean isORPChannel() {
        return L2ChannelKeyEnum.get(key).isORPChannel();
    }

    @Override
    public boolean isOxyguardOxygenConcentrationChannel() {
        return L2ChannelKeyEnum.get(key).isOxyguardOxygenConcentrationChannel();
    }

    @Override
    public boolean isOxyguardOxygenSaturationChannel() {
        // Requires all three conditions: the key's first four characters are "doxy", the enum's
        // sensor model begins with "Oxyguard", and the enum's unit is exactly "%". substring(0, 4)
        // throws StringIndexOutOfBoundsException for keys shorter than four characters, and the
        // left-to-right evaluation means that check happens before any enum lookup.
        return key.substring(0, 4).equals("doxy") &&
                L2ChannelKeyEnum.get(key).getSensorModel().startsWith("Oxyguard") &&
                L2ChannelKeyEnum.get(key).getUnit().equals("%");
    }

    @Override
    public boolean isPARChannel() {
        return L2ChannelKeyEnum.get(key).isPARChannel();
    }

    @Override
    public boolean isPhaseChannel() {
        // A phase channel is either a foil phase or a reference phase channel.
        if (L2ChannelKeyEnum.get(key).isFoilPhaseChannel() || L2ChannelKeyEnum.get(key).isReferencePhaseChannel())
            return true;

        return false;
    }

    @Override
    public boolean ispHChannel() {
        return L2ChannelKeyEnum.get(key).ispHChannel();
    }

    @Override
    public boolean isPA10PressureChannel() {
        // Both conditions must hold: the key is a pressure channel and the enum marks it as a PA10
        // channel.
        if (isPressureChannel() && L2ChannelKeyEnum.get(key).isPa10Channel())
            return true;

        return false;
    }

    @Override
    public boolean isPressureChannel() {
        return L2ChannelKeyEnum.get(key).isPressureChannel();
    }

    @Override
    public boolean isValidForCastDetection() {
        return L2ChannelKeyEnum.get(key).isValidForCastDetection();
    }

    @Override
    public boolean isQuadranteChannel() {
        return L2ChannelKeyEnum.get(key).isQuadranteChannel();
    }

    /**
     * Is this channel a raw version of a conductivity channel?
     */
    @Override
    public boolean isRawConductivityChannel() {
        // isRaw is tested first so the stripped key is only looked up for raw channels. For a raw
        // key, the raw marker is removed and the remaining base key is checked for being a
        // conductivity channel.
        if (isRaw() && L2ChannelKeyEnum.get(getKeyFromRawKey()).isConductivityChannel()) {
            return true;
        }

        return false;
    }

    /**
     * Check if channel is raw, ie. contains "raw" in its key
     *
     * @return true if key contains "raw"
     */
    public boolean isRaw() {
        // Uses contains, so the raw marker is detected anywhere in the key, matching how
        // getKeyFromRawKey strips it.
        return key.contains(L2ChannelKeyEnum.RAW.getKey());
    }

    @Override
    public boolean isRBROptodeOxygenConcentrationChannel() {
        // Only the single RBR ODO dissolved-oxygen constant counts.
        return L2ChannelKeyEnum.get(key).equals(L2ChannelKeyEnum.DISSOLVED_O2_ODO);
    }

    @Override
    public boolean isRBROptodeOxygenSaturationChannel() {
        // The key is resolved once and compared against both RBR ODO saturation constants, the
        // standard one and the GEN35 one.
        L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get(key);

        return channelKey.equals(L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION) ||
                channelKey.equals(L2ChannelKeyEnum.DO2_RBR_ODO_SATURATION_GEN35);
    }

    @Override
    public boolean isReferencePhaseChannel() {
        return L2ChannelKeyEnum.get(key).isReferencePhaseChannel();
    }

    @Override
    public boolean isRinkoOxygenConcentrationChannel() {
        return L2ChannelKeyEnum.get(key).isRinkoOxygenConcentrationChannel();
    }

    @Override
    public boolean isRinkoOxygenSaturationChannel() {
        return L2ChannelKeyEnum.get(key).isRinkoOxygenSaturationChannel();
    }

    @Override
    public boolean isRinkoTemperatureChannel() {
        return L2ChannelKeyEnum.get(key).isRinkoTemperatureChannel();
    }

    @Override
    public boolean isSalinityChannel() {
        return L2ChannelKeyEnum.get(key).isSalinityChannel();
    }

    @Override
    public boolean isSeapointChannel() {
        // Requires the enum's sensor model to equal "Seapoint" exactly, unlike the Oxyguard check
        // which only tests the prefix.
        return L2ChannelKeyEnum.get(key).getSensorModel().equals("Seapoint");
    }

    @Override
    public boolean isSeapressureChannel() {
        return L2ChannelKeyEnum.get(key).isSeaPressureChannel();
    }

    @Override
    public boolean isSpecificConductivityChannel() {
        return L2ChannelKeyEnum.get(key).isSpecificConductivityChannel();
    }

    @Override
    public boolean isSpeedOfSoundChannel() {
        return L2ChannelKeyEnum.get(key).isSpeedOfSoundChannel();
    }

    public boolean isStatisticsChannel() {
        return L2ChannelKeyEnum.get(key).isStatisticsChannel();
    }

    @Override
    public boolean isTemperatureChannel() {
        return L2ChannelKeyEnum.get(key).isTemperatureChannel();
    }

    @Override
    public boolean isTidalSlopeChannel() {
        return L2ChannelKeyEnum.get(key).isTidalSlopeChannel();
    }

    @Override
    public boolean isTransmittanceChannel() {
        return L2ChannelKeyEnum.get(key).isTransmittanceChannel();
    }

    @Override
    public boolean isTridenteChannel() {
        return L2ChannelKeyEnum.get(key).isTridenteChannel();
    }

    @Override
    public boolean isTstring() {
        return L2ChannelKeyEnum.get(key).isTemperatureStringNodeChannel();
    }

    @Override
    public boolean isTurbidityChannel() {
        return L2ChannelKeyEnum.get(key).isTurbidityChannel();
    }

    @Override
    public boolean isCodaChlaChannel() {
        return L2ChannelKeyEnum.get(key).isCodaChlaChannel();
    }

    @Override
    public boolean isCodaTuChannel() {
        return L2ChannelKeyEnum.get(key).isCodaTuChannel();
    }

    @Override
    public boolean isCodaTuObsChannel() {
        return L2ChannelKeyEnum.get(key).isCodaTuObsChannel();
    }

    @Override
    public boolean isUnknownChannel() {
        return L2ChannelKeyEnum.get(key).isUnknownChannel();
    }

    @Override
    public boolean isVoltageCardChannel() {
        // moduleType is set only by the enum-based constructor; the string-based constructor
        // leaves it null, so channels built that way are not reported as voltage card channels.
        return moduleType != null && moduleType.isVoltageModule();
    }

    @Override
    public boolean isVoltageChannel() {
        return L2ChannelKeyEnum.get(key).isVoltageChannel();
    }

    @Override
    public boolean isWaveChannel() {
        return L2ChannelKeyEnum.get(key).isWaveChannel();
    }

    @Override
    public boolean requiresCalibrationApproval() {
        // Every channel needs calibration approval except optical signal channels.
        return !isOpticalSignalChannel();
    }

    /**
     * Accepts null, which leaves the channel with no calibration interval.
     */
    public void setCalibrationInterval(Integer interval) {
        this.calibrationInterval = interval;
    }

    public void setCalibrationName(String calibrationName) {
        this.calibrationName = calibrationName;
    }

    public void setCalibrationNamePlainText(String calibrationNamePlainText) {
        this.calibrationNamePlainText = calibrationNamePlainText;
    }

    @Override
    public void setDerived(boolean derived) {
        this.isderived = derived;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * L2 Deployments do not deal with channel range.
     */
    @Override
    public void setRanging(ChannelType.Ranging range) {

    }

    /**
     * Private, so the sensor model can only be set by the constructors and cannot change after
     * construction.
     */
    private void setSensorModel(String sensorModel) {
        this.sensorModel = sensorModel;
    }

    @Override
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnitPlaintext(String unit_plaintext) {
        this.unitplaintext = unit_plaintext;
    }

    @Override
    public String toString(String indent) {
        // Produces four newline-terminated lines, each starting with the given indent: the channel
        // key, then calibration name, plain-text unit and display unit, each indented by a further
        // tab. Other fields such as sensor model, notes and parents are not included.
        String s = "";
        s += indent + "Channel type " + key + "\n";
        s += indent + "\tCalibration name: " + getCalibrationName() + "\n";
        s += indent + "\tUnit (plaintext): " + getUnitPlaintext() + "\n";
        s += indent + "\tUnit (unicode): " + getUnit() + "\n";

        return s;
    }

    public boolean isQuartzPeriodChannel() {
        // Resolves the key through the enum like the other queries.
        return L2ChannelKeyEnum.get(key).isQuartzPeriodChannel();
    }
}
