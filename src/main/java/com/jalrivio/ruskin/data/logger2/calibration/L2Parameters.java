/*
 * Holds an instrument's deployment settings as text in two stores: instrumentSettings for values
 * the instrument itself reports, and ruskinSettings, seeded from DefaultSettings, for everything
 * else. Every typed getter and setter goes through getParameter and setParameter, which read the
 * instrument value first and keep a key out of ruskinSettings once the instrument owns it.
 * Instances are built from a string map, from a stored Parameters record (new or legacy layout),
 * or by copying another instance, which is then kept as the baseline for isDirty. toSQLParameters
 * and getInstrumentParameters turn the state back into the database record and the key map sent to
 * the instrument.
 */
package com.jalrivio.ruskin.data.logger2.calibration;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.DOWeissUnits;
import com.jalrivio.ruskin.data.logger2.dataset.SoSType;
import com.jalrivio.ruskin.data.logger2.parameters.DefaultSettings;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.database.sqlite.datatypes.Parameters;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * the goal of this class is to encapsulate the system parameters for an instrument and the user stored parameters for deployment
 */

public class L2Parameters
{
  private final static Logger LOG = Logger.getLogger(L2Parameters.class);

  /**
   * Settings the instrument reports. A key present here owns its value, and setParameter updates
   * it here rather than in ruskinSettings. Only addInstrumentSetting and the string-map and copy
   * constructors add keys.
   */
  private final Map<Setting, String> instrumentSettings = new EnumMap<>(Setting.class);
  /**
   * Fallback values for keys the instrument does not hold, starting from DefaultSettings. Getters
   * consult it only when instrumentSettings lacks the key.
   */
  private final Map<Setting, String> ruskinSettings = DefaultSettings.get();
  /**
   * Reported by hasInstrumentHeight. It is set only through setHasInstrumentHeight or copied by
   * the copy constructor, and never derived from the ALTITUDE entry.
   */
  private boolean hasAltitudeCommand = false;

  /**
   * Baseline for isDirty; null means the object counts as changed. The copy constructor stores the
   * source instance itself, so later edits to the source also shift the comparison.
   */
  private L2Parameters originalParameters;

  public L2Parameters()
  {
  }

  // copy constructor
  public L2Parameters(L2Parameters parameters)
  {
    // Both maps are filled before validation so invalid instrument values are replaced with
    // defaults; init then drops the instrument-owned keys from ruskinSettings to keep the maps
    // exclusive.
    this.originalParameters = parameters;
    this.hasAltitudeCommand = parameters.hasAltitudeCommand;
    this.ruskinSettings.putAll(parameters.getRuskinSettings());
    this.instrumentSettings.putAll(parameters.getInstrumentSettings());
    this.validateInstrumentSettings();
    this.init();
  }

  // note, rather create from a map of Settings than Strings
  public L2Parameters(Map<String, String> instrumentMap)
  {
    // EnumMap rejects a null key, so every string must resolve through Setting.get. Nothing is
    // removed from ruskinSettings here; getParameter and setParameter drop an overlapping default
    // the first time that key is read or written.
    instrumentMap.entrySet().forEach(entry -> this.instrumentSettings.put(Setting.get(entry.getKey()), entry.getValue()));
  }

  // create from the SQL parameters
  public L2Parameters(Parameters parameters, Double altitude)
  {
    // instrumentSettings is still empty at this point, so every value parsed below lands in
    // ruskinSettings. A null or empty settings map selects the legacy column-by-column layout.
    final Map<String, String> settings = parameters.getSettings();
    if (settings == null || settings.isEmpty()) {
      this.parseLegacyParameters(parameters, altitude);
    } else {
      this.parseSettings(parameters.getSettings(), altitude);
    }
    this.validateInstrumentSettings();
  }

  public void addInstrumentSetting(Setting key, String value)
  {
    // Moves ownership of the key to the instrument, so later setters for that key write into
    // instrumentSettings.
    this.instrumentSettings.put(key, value);
    this.ruskinSettings.remove(key); // keep the maps exclusive
  }

  public void addInstrumentSetting(String key, String value)
  {
    // The name must resolve through Setting.get, since EnumMap rejects a null key.
    this.addInstrumentSetting(Setting.get(key), value);
  }

  public void addRuskinSetting(Setting key, String value)
  {
    // Goes through setParameter, so if the instrument already owns the key the value updates
    // instrumentSettings rather than ruskinSettings.
    this.setParameter(key, value);
  }

  public void addRuskinSetting(String key, String value)
  {
    this.addRuskinSetting(Setting.get(key), value);
  }

  public Map<Setting, String> getAllParameters()
  {
    // Returns a fresh merged map. The stores are normally exclusive; if a key sits in both, the
    // ruskinSettings value survives because it is put last.
    final Map<Setting, String> map = new EnumMap<>(Setting.class);
    map.putAll(this.instrumentSettings);
    map.putAll(this.ruskinSettings);
    return map;
  }

  public Double getAltitude()
  {
    // Like the other numeric getters, parsing throws if the setting is absent or not a number; no
    // default is substituted here.
    return Double.parseDouble(this.getParameter(Setting.ALTITUDE));
  }

  public Double getAtmosphere()
  {
    return Double.parseDouble(this.getParameter(Setting.ATMOSPHERE));
  }

  public Double getAverageSoundSpeed()
  {
    return Double.parseDouble(this.getParameter(Setting.AVERAGE_SPEED_OF_SOUND));
  }

  public double getCastDetectionConductivityThreshold()
  {
    return Double.parseDouble(this.getParameter(Setting.CAST_DETECTION_CONDUCTIVITY_THRESHOLD));
  }

  public double getCastDetectionPressureThreshold()
  {
    return Double.parseDouble(this.getParameter(Setting.CAST_DETECTION_PRESSURE_THRESHOLD));
  }

  public Double getConductivity()
  {
    return Double.parseDouble(this.getParameter(Setting.CONDUCTIVITY));
  }

  public Double getDensity()
  {
    return Double.parseDouble(this.getParameter(Setting.DENSITY));
  }

  public Integer getFetchPowerOffDelay()
  {
    // Parsed with Integer.parseInt, so the text must be a whole number such as '5'; '5.0' throws.
    return Integer.parseInt(this.getParameter(Setting.FETCH_POWER_OFF_DELAY));
  }

  public Double getGravity()
  {
    return Double.parseDouble(this.getParameter(Setting.GRAVITY));
  }

  public Integer getInputTimeout()
  {
    return Integer.parseInt(this.getParameter(Setting.INPUT_TIMEOUT));
  }

  public Double getInstrumentHeight()
  {
    // Reads the same ALTITUDE entry as getAltitude.
    return Double.parseDouble(this.getParameter(Setting.ALTITUDE));
  }

  /**
   * @return all parameters as a string, string map. This is used to send settings to the instrument.
   */
  public Map<String, String> getInstrumentParameters()
  {
    // Keys are translated to the logger's own names through getLoggerKey. Collectors.toMap throws
    // on a null value or on two settings sharing a logger key.
    return this.instrumentSettings.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getLoggerKey(), Map.Entry::getValue));
  }

  public Map<Setting, String> getInstrumentSettings()
  {
    // Validation runs on each call, replacing bad values with defaults before the map is handed
    // out. The live internal map is returned, so changes a caller makes alter this object.
    this.validateInstrumentSettings();
    return instrumentSettings;
  }

  public boolean getIsSimpleDepthEquation()
  {
    // Stored as State text; State.isEnabled converts it back, the reverse of State.getState in
    // setIsSimpleDepthEquation.
    return State.isEnabled(this.getParameter(Setting.SIMPLIFIED_DEPTH_CALCULATION_TYPE));
  }

  public Double getLatitude()
  {
    return Double.parseDouble(this.getParameter(Setting.LATITUDE));
  }

  public Double getLongitude()
  {
    return Double.parseDouble(this.getParameter(Setting.LONGITUDE));
  }

  public Double getOffsetFromUTC()
  {
    // An offset that fails TimeUtils.isValidOffset or is not numeric is replaced by 0.0 and
    // written back. This getter can therefore change the stored state and make isDirty report a
    // change.
    try {
      final Double offset = Double.parseDouble(this.getParameter(Setting.OFFSET_FROM_UTC));
      if (TimeUtils.isValidOffset(offset)) {
        return offset;
      }
    } catch (NumberFormatException e) {
      // Value wasn't a double, so fall through
    }
    this.setOffsetFromUTC(0.0);
    return 0.0;
  }

  public DOWeissUnits getOptodeOxygenConcentrationUnit()
  {
    // Reading a sensor-specific unit also copies its name into DISSOLVED_O2_GENERIC_UNIT.
    // getOxygenConcentrationUnit and toSQLParameters therefore report whichever of the optode,
    // Oxyguard or Rinko getters ran last.
    final DOWeissUnits unit = DOWeissUnits.getType(this.getParameter(Setting.DISSOLVED_O2_OPTODE_UNIT));
    this.setParameter(Setting.DISSOLVED_O2_GENERIC_UNIT, unit.getName());
    return unit;
  }

  public L2Parameters getOriginalParameters()
  {
    return originalParameters;
  }

  public DOWeissUnits getOxygenConcentrationUnit()
  {
    return DOWeissUnits.getType(this.getParameter(Setting.DISSOLVED_O2_GENERIC_UNIT));
  }

  public DOWeissUnits getOxyguardOxygenConcentrationUnit()
  {
    final DOWeissUnits unit = DOWeissUnits.getType(this.getParameter(Setting.DISSOLVED_O2_OXYGUARD_UNIT));
    this.setParameter(Setting.DISSOLVED_O2_GENERIC_UNIT, unit.getName());
    return unit;
  }

  private String getParameter(Setting key)
  {
    // A null key yields null, which makes the parsing getters throw.
    if (key == null) {
      return null;
    }
    // Instrument values win. Finding the key there also removes any leftover ruskinSettings entry,
    // restoring exclusivity for maps filled by the string-map constructor.
    if (this.instrumentSettings.containsKey(key)) {
      this.ruskinSettings.remove(key);
      return this.instrumentSettings.get(key);
    } else {
      return this.ruskinSettings.get(key);
    }
  }

  public Double getPressure()
  {
    return Double.parseDouble(this.getParameter(Setting.PRESSURE));
  }

  public DOWeissUnits getRinkoOxygenConcentrationUnit()
  {
    final DOWeissUnits unit = DOWeissUnits.getType(this.getParameter(Setting.DISSOLVED_O2_RINKO_UNIT));
    this.setParameter(Setting.DISSOLVED_O2_GENERIC_UNIT, unit.getName());
    return unit;
  }

  public Map<Setting, String> getRuskinSettings()
  {
    return ruskinSettings;
  }

  public Double getSalinity()
  {
    return Double.parseDouble(this.getParameter(Setting.SALINITY));
  }

  public Double getSpecificConductivityCoefficient()
  {
    return Double.parseDouble(this.getParameter(Setting.SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION));
  }

  public SoSType getSpeedOfSoundType()
  {
    return SoSType.getType(this.getParameter(Setting.SPEED_OF_SOUND_EQN_TYPE));
  }

  public Double getTemperature()
  {
    return Double.parseDouble(this.getParameter(Setting.TEMPERATURE));
  }

  public boolean hasAtmosphere()
  {
    // Like the other containsKey checks below, this looks only at instrumentSettings; a value held
    // in ruskinSettings, including a default, does not count.
    return this.instrumentSettings.containsKey(Setting.ATMOSPHERE);
  }

  public boolean hasAverageSoundSpeed()
  {
    return this.instrumentSettings.containsKey(Setting.AVERAGE_SPEED_OF_SOUND);
  }

  public boolean hasConductivity()
  {
    return this.instrumentSettings.containsKey(Setting.CONDUCTIVITY);
  }

  public boolean hasDensity()
  {
    return this.instrumentSettings.containsKey(Setting.DENSITY);
  }

  public boolean hasFetchPowerOffDelay()
  {
    return this.instrumentSettings.containsKey(Setting.FETCH_POWER_OFF_DELAY);
  }

  public boolean hasInputTimeout()
  {
    return this.instrumentSettings.containsKey(Setting.INPUT_TIMEOUT);
  }

  public boolean hasInstrumentHeight()
  {
    // Unlike the other has checks, this answers from the flag alone, not from whether ALTITUDE is
    // in instrumentSettings.
    return this.hasAltitudeCommand;
  }

  public boolean hasOffsetFromUTC()
  {
    return this.instrumentSettings.containsKey(Setting.OFFSET_FROM_UTC);
  }

  public boolean hasPressure()
  {
    return this.instrumentSettings.containsKey(Setting.PRESSURE);
  }

  public boolean hasProfileDetection()
  {
    return this.instrumentSettings.containsKey(Setting.CAST_DETECTION);
  }

  public boolean hasSalinity()
  {
    return this.instrumentSettings.containsKey(Setting.SALINITY);
  }

  public boolean hasSensorPowerAlwaysOn()
  {
    return this.instrumentSettings.containsKey(Setting.SENSOR_POWER_ALWAYS_ON);
  }

  public boolean hasSpecificConductivityCoefficient()
  {
    return this.instrumentSettings.containsKey(Setting.SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION);
  }

  public boolean hasTemperature()
  {
    return this.instrumentSettings.containsKey(Setting.TEMPERATURE);
  }

  private void init()
  {
    // keep note of parameters when the instrument has them. i.e., it won't be necessary to save any parameters that are stored in the
    // instrument in the SQL db, for example,if parameter_altitude is NaN, and current_hubble_altitude is 3, that doesn't mean we should send
    // 3 to the instrument.
    for (Setting key : this.instrumentSettings.keySet()) {
      this.ruskinSettings.remove(key);
    }
  }

  public boolean instrumentHasParameter(Setting setting)
  {
    return this.instrumentSettings.containsKey(setting);
  }

  public boolean isDirty()
  {
    // Compares each map against the baseline's with valuesEqual, so a value rewritten as '5' over
    // '5.0' does not count as a change. Reading the baseline's instrument settings also validates
    // them.
    return Objects.isNull(this.originalParameters)
             || !(L2Parameters.settingsEqual(this.instrumentSettings, this.originalParameters.getInstrumentSettings()) && L2Parameters
        .settingsEqual(this.ruskinSettings, this.originalParameters.getRuskinSettings()));
  }

  private static boolean settingsEqual(Map<Setting, String> settings, Map<Setting, String> originalSettings)
  {

    // Differing key sets mean a change even when the values match, for example a key that moved
    // from ruskinSettings to instrumentSettings.
    if (!settings.keySet().equals(originalSettings.keySet())) {
      return false;
    }

    for (Map.Entry<Setting, String> entry : settings.entrySet()) {
      if (!L2Parameters.valuesEqual(entry.getValue(), originalSettings.get(entry.getKey()))) {
        return false;
      }
    }

    return true;
  }

  private static boolean valuesEqual(String value, String originalValue)
  {
    // Values are equal if they are the same String OR they are both valid Strings and they can successfully be converted to Doubles and their
    // conversion yields two equivalent Doubles

    if (Objects.equals(value, originalValue)) {
      return true;
    }

    // Reached only when exactly one side is null, since two nulls already matched above.
    if (value == null || originalValue == null) {
      return false;
    }

    try {
      // For example, '3' and '3.00' both parse to 3.0 and match, while 'on' and 'ON' fail to parse
      // and count as different.
      if (Double.parseDouble(value) == Double.parseDouble(originalValue)) {
        return true;
      }

      return false;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  private boolean isDouble(String value)
  {
    // Accepts anything Double.parseDouble accepts, including 'NaN' and 'Infinity'.
    try {
      //noinspection ResultOfMethodCallIgnored
      Double.parseDouble(value);
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  public boolean isProfileDetectionEnabled()
  {
    return State.isEnabled(this.getParameter(Setting.CAST_DETECTION));
  }

  public boolean isSensorPowerAlwaysOn()
  {
    return State.isEnabled(this.getParameter(Setting.SENSOR_POWER_ALWAYS_ON));
  }

  private boolean isState(String value)
  {
    return State.isValidState(value);
  }

  private boolean isValid(Map<Setting, String> map, Setting setting)
  {
    // check to make sure values are double when they should be and states are as states when they should be
    if (this.isDouble(DefaultSettings.get(setting)) && !this.isDouble(map.get(setting))) {
      return false;
    }
    if (this.isState(DefaultSettings.get(setting)) && !this.isState(map.get(setting))) {
      return false;
    }

    // validate the value
    switch (setting) {
    // Only these five settings get a range check: a negative value fails, so ALTITUDE '-2' is
    // invalid and validateInstrumentSettings puts back the default. Zero passes.
    case ALTITUDE:
    case AVERAGE_SPEED_OF_SOUND:
    case FETCH_POWER_OFF_DELAY:
    case GRAVITY:
    case INPUT_TIMEOUT:
      return Double.parseDouble(map.get(setting)) >= 0.0;
    }

    return true;
  }

  private void parseLegacyParameters(Parameters parameters, Double altitude)
  {
    // The Double-valued columns and the altitude argument must be non-null, because their setters
    // call toString. Only the conductivity coefficient and the UTC offset are checked first.
    this.setTemperature(parameters.getTemperature());
    this.setPressure(parameters.getPressure());
    this.setConductivity(parameters.getConductivity());
    this.setAtmosphere(parameters.getAtmosphere());
    this.setDensity(parameters.getDensity());
    this.setLatitude(parameters.getLatitude());
    this.setLongitude(parameters.getLongitude());
    // The record has one oxygen unit, so it seeds all three sensor-specific units; a null type
    // falls back to MOL in those setters.
    this.setOxyguardOxygenConcentrationUnit(DOWeissUnits.getType(parameters.getOxygenConcentrationUnit()));
    this.setOptodeOxygenConcentrationUnit(DOWeissUnits.getType(parameters.getOxygenConcentrationUnit()));
    this.setRinkoOxygenConcentrationUnit(DOWeissUnits.getType(parameters.getOxygenConcentrationUnit()));
    this.setSalinity(parameters.getSalinity());
    this.setIsSimpleDepthEquation(parameters.getSimpleDepth());
    this.setSpeedOfSoundType(SoSType.getType(parameters.getSpeedOfSoundType()));
    this.setInstrumentHeight(altitude);
    if (parameters.getSpecificConductivityCoefficient() != null) {
      this.setSpecificConductivityCoefficient(parameters.getSpecificConductivityCoefficient());
    }
    if (parameters.getOffsetFromUTC() != null) {
      this.setOffsetFromUTC(parameters.getOffsetFromUTC());
    }
  }

  private void parseSettings(Map<String, String> map, Double altitude) // create from the SQLParameters
  {
    // this handles the fact that the legacy altitude value is a Double
    if (altitude != null && !altitude.isNaN()) {
      // A null or NaN altitude is skipped, leaving the default. It is applied before the loop, so
      // an ALTITUDE entry in the map overrides it.
      this.setParameter(Setting.ALTITUDE, altitude.toString());
    }

    // set the settings. Note that all settings are equally weighted.

    for (Map.Entry<String, String> entry : map.entrySet()) {
      // If Setting.get returns null for a key, setParameter ignores the entry, as it does null
      // values.
      this.setParameter(Setting.get(entry.getKey()), entry.getValue());
    }
  }

  public void resetInstrumentParameters()
  {
    final Map<Setting, String> defaultSettings = DefaultSettings.get();

    // Keeps the same instrument-owned key set and only replaces values with defaults, so those
    // keys stay out of ruskinSettings.
    for (Setting setting : this.instrumentSettings.keySet()) {
      this.instrumentSettings.put(setting, defaultSettings.get(setting));
    }
  }

  /*set methods */

  public void setAtmosphere(Double atmosphere)
  {
    // The Double-taking setters call toString, so a null argument throws NullPointerException
    // instead of being ignored by setParameter's null check.
    this.setParameter(Setting.ATMOSPHERE, atmosphere.toString());
  }

  public void setAverageSoundSpeed(Double averageSoundSpeed)
  {
    this.setParameter(Setting.AVERAGE_SPEED_OF_SOUND, averageSoundSpeed.toString());
  }

  public void setCastDetectionConductivityThreshold(double threshold)
  {
    this.setParameter(Setting.CAST_DETECTION_CONDUCTIVITY_THRESHOLD, Double.toString(threshold));
  }

  public void setCastDetectionPressureThreshold(double threshold)
  {
    this.setParameter(Setting.CAST_DETECTION_PRESSURE_THRESHOLD, Double.toString(threshold));
  }

  public void setConductivity(Double conductivity)
  {
    this.setParameter(Setting.CONDUCTIVITY, conductivity.toString());
  }

  public void setDensity(Double density)
  {
    this.setParameter(Setting.DENSITY, density.toString());
  }

  public void setFetchPowerOffDelay(Integer fetchPowerOffDelay)
  {
    this.setParameter(Setting.FETCH_POWER_OFF_DELAY, fetchPowerOffDelay.toString());
  }

  public void setGravity(Double gravity)
  {
    this.setParameter(Setting.GRAVITY, gravity.toString());
  }

  public void setHasInstrumentHeight(boolean hasInstrumentHeight)
  {
    // Only changes the flag reported by hasInstrumentHeight; the ALTITUDE value is set separately
    // through setInstrumentHeight.
    this.hasAltitudeCommand = hasInstrumentHeight;
  }

  public void setInputTimeout(Integer inputTimeout)
  {
    this.setParameter(Setting.INPUT_TIMEOUT, inputTimeout.toString());
  }

  public void setInstrumentHeight(Double altitude)
  {
    this.setParameter(Setting.ALTITUDE, altitude.toString());
  }

  public void setIsSensorPowerAlwaysOn(boolean isAlwaysOn)
  {
    // Stored as State text through State.getState, so isEnabled and the State validation in
    // isValid can read it back.
    this.setParameter(Setting.SENSOR_POWER_ALWAYS_ON, State.getState(isAlwaysOn));
  }

  public void setIsSimpleDepthEquation(boolean isSimple)
  {
    this.setParameter(Setting.SIMPLIFIED_DEPTH_CALCULATION_TYPE, State.getState(isSimple));
  }

  public void setLatitude(Double latitude)
  {
    this.setParameter(Setting.LATITUDE, latitude.toString());
  }

  public void setLongitude(Double longitude)
  {
    this.setParameter(Setting.LONGITUDE, longitude.toString());
  }

  public void setOffsetFromUTC(Double offsetFromUTC)
  {
    this.setParameter(Setting.OFFSET_FROM_UTC, offsetFromUTC.toString());
  }

  public void setOptodeOxygenConcentrationUnit(DOWeissUnits oxygenConcentrationUnit)
  {
    // A null unit stores MOL's name; setOxygenConcentrationUnit has no such fallback.
    this.setParameter(Setting.DISSOLVED_O2_OPTODE_UNIT,
                      oxygenConcentrationUnit == null ? DOWeissUnits.MOL.getName() : oxygenConcentrationUnit.getName());
  }

  public void setOriginalParameters(L2Parameters parameters)
  {
    // Replaces the isDirty baseline; passing null makes isDirty return true.
    originalParameters = parameters;
  }

  public void setOxygenConcentrationUnit(DOWeissUnits oxygenConcentrationUnit)
  {
    this.setParameter(Setting.DISSOLVED_O2_GENERIC_UNIT, oxygenConcentrationUnit.getName());
  }

  public void setOxyguardOxygenConcentrationUnit(DOWeissUnits oxygenConcentrationUnit)
  {
    this.setParameter(Setting.DISSOLVED_O2_OXYGUARD_UNIT,
                      oxygenConcentrationUnit == null ? DOWeissUnits.MOL.getName() : oxygenConcentrationUnit.getName());
  }

  private void setParameter(Setting key, String value)
  {
    // A null key or value is a silent no-op.
    if (key == null || value == null) {
      return;
    }

    // Ownership decides where the value goes: an instrument-owned key is updated in place and
    // anything else goes to ruskinSettings, so setters never add instrument keys.
    if (this.instrumentSettings.containsKey(key)) {
      this.ruskinSettings.remove(key);
      this.instrumentSettings.put(key, value);
    } else {
      this.ruskinSettings.put(key, value);
    }
  }

  public void setPressure(Double pressure)
  {
    this.setParameter(Setting.PRESSURE, pressure.toString());
  }

  public void setProfileDetection(boolean isProfileDetectionEnabled)
  {
    this.setParameter(Setting.CAST_DETECTION, State.getState(isProfileDetectionEnabled));
  }

  public void setRinkoOxygenConcentrationUnit(DOWeissUnits oxygenConcentrationUnit)
  {
    this.setParameter(Setting.DISSOLVED_O2_RINKO_UNIT,
                      oxygenConcentrationUnit == null ? DOWeissUnits.MOL.getName() : oxygenConcentrationUnit.getName());
  }

  public void setSalinity(Double salinity)
  {
    this.setParameter(Setting.SALINITY, salinity.toString());
  }

  public void setSpecificConductivityCoefficient(Double specificConductivityCoefficient)
  {
    this.setParameter(Setting.SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION, specificConductivityCoefficient.toString());
  }

  public void setSpeedOfSoundType(SoSType speedOfSoundType)
  {
    this.setParameter(Setting.SPEED_OF_SOUND_EQN_TYPE, speedOfSoundType.getName());
  }

  public void setTemperature(Double temperature)
  {
    this.setParameter(Setting.TEMPERATURE, temperature.toString());
  }

  public Parameters toSQLParameters()
  {
    // Keys here are enum names, not logger keys as in getInstrumentParameters. Instrument values
    // are copied second, so they win on any overlap.
    final HashMap<String, String> map = new HashMap<>();
    for (Map.Entry<Setting, String> entry : this.ruskinSettings.entrySet()) {
      map.put(entry.getKey().name(), entry.getValue());
    }
    for (Map.Entry<Setting, String> entry : this.instrumentSettings.entrySet()) {
      map.put(entry.getKey().name(), entry.getValue());
    }

    final Parameters sqlParameters = new Parameters(map);
    // The typed columns are filled through the getters, which parse the text and throw if a
    // required value is missing or not numeric; getOffsetFromUTC may also reset the offset to 0.0.
    sqlParameters.setTemperature(this.getTemperature());
    sqlParameters.setAtmosphere(this.getAtmosphere());
    sqlParameters.setConductivity(this.getConductivity());
    sqlParameters.setDensity(this.getDensity());
    sqlParameters.setGravity(this.getGravity());
    sqlParameters.setPressure(this.getPressure());
    sqlParameters.setSalinity(this.getSalinity());
    sqlParameters.setLatitude(this.getLatitude());
    sqlParameters.setLongitude(this.getLongitude());
    // Uses the generic unit, which the sensor-specific unit getters overwrite when they are
    // called.
    sqlParameters.setOxygenConcentrationUnit(this.getOxygenConcentrationUnit().getName());
    sqlParameters.setSimpleDepth(this.getIsSimpleDepthEquation());
    sqlParameters.setSpeedOfSoundType(this.getSpeedOfSoundType().getName());
    sqlParameters.setSpecificConductivityCoefficient(this.getSpecificConductivityCoefficient());
    sqlParameters.setOffsetFromUTC(this.getOffsetFromUTC());

    return sqlParameters;
  }

  // validate doubles, check when states are states and validate the value
  private void validateInstrumentSettings()
  {
    // Invalid values are logged and replaced by their defaults. The put replaces the value of a
    // key already present, so the EnumMap iteration is not disturbed.
    for (Map.Entry<Setting, String> entry : this.instrumentSettings.entrySet()) {
      if (!this.isValid(instrumentSettings, entry.getKey())) {
        LOG.error(entry.getKey().name() + " = " + entry.getValue() + " is not valid. Setting it to " + DefaultSettings.get(entry.getKey()));
        this.instrumentSettings.put(entry.getKey(), DefaultSettings.get(entry.getKey()));
      }
    }
  }
}
