/*
 * Keeps every program setting behind static typed getters and setters, and all of them go through
 * one preferences node that is created lazily. While the OSGi platform runs, the first access
 * publishes the values from getDefaults into the plug-in's default scope and then binds the
 * instance scope node. Each setter writes to that node and flushes it at once. Without the
 * platform, an in-memory node takes its place and the getters answer from the fallback each one
 * passes. For keys in getDefaults, the getter's fallback and the published default are the same
 * constant, so an unset key reads alike through the static getters and through the store that
 * getPreferenceStore builds for preference pages. Listeners added through addPreferenceListener
 * sit on that same node, which every setter writes.
 */
package com.jalrivio.ruskin.common.preferences;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.DeviceType;
import com.jalrivio.ruskin.rcp.Application;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * <p>
 * Static access point for the program's settings. Values live in the Eclipse instance preferences
 * of the plug-in {@link Application#PLUGIN_ID}; every getter falls back to its default, and the
 * defaults are also published in the default scope so preference pages can restore them.
 * </p>
 * <p>
 * When no OSGi platform runs (unit tests) the settings are kept in an in-memory node with the same
 * behaviour, so every getter still answers its default.
 * </p>
 * <p>
 * Endpoints of outside services default to loopback stand-ins; the real addresses are entered by
 * the user on the endpoints preference page.
 * </p>
 * <p>
 * Settings that belong to one instrument, port or transport are stored under the setting's key
 * followed by "." and the identifier.
 * </p>
 */
public final class RBRPreferences {

	/**
	 * Used only by flush, to report a write to disk that failed; reads and the other writes log
	 * nothing.
	 */
	private static final Logger LOG = Logger.getLogger(RBRPreferences.class);

	/** True when running without the OSGi platform or with the unit test system property set. */
	public static final boolean IS_UNIT_TEST = "true".equals(System.getProperty(Application.TEST_MODE, "false")) || !isPlatformRunning();

	/** Values of the update stream setting. */
	public static final String UPDATES_STREAM_CUSTOMER = "customer";
	/**
	 * The four stream values are compared exactly, case included, by the isUse...UpdateStream
	 * checks, so a stored "Internal", or any text outside these four, makes every one of those
	 * checks false.
	 */
	public static final String UPDATES_STREAM_INTERNAL = "internal";
	public static final String UPDATES_STREAM_QUALITY_ASSURANCE = "qa";
	public static final String UPDATES_STREAM_DEVELOPER = "developer";

	/** Label/value pairs of the update stream choice, as a radio group field editor takes them. */
	private static final String[][] UPDATES_STREAM_OPTIONS = {
			{ "Customer", UPDATES_STREAM_CUSTOMER },
			{ "Internal", UPDATES_STREAM_INTERNAL },
			{ "Quality assurance", UPDATES_STREAM_QUALITY_ASSURANCE },
			{ "Developer", UPDATES_STREAM_DEVELOPER } };

	/** Folder under the user's home that holds the program's files unless the user picks others. */
	private static final String ROOT_DIRECTORY = Paths.get(System.getProperty("user.home"), "Ruskin").toString();

	/** Keys of the chart channel colours; parallel to {@link #CHANNEL_RGB_DEFAULTS}. */
	private static final String[] CHANNEL_KEYS = { "channelColour1", "channelColour2", "channelColour3", "channelColour4",
			"channelColour5", "channelColour6", "channelColour7", "channelColour8", "channelColour9", "channelColour10",
			"channelColour11", "channelColour12" };

	/**
	 * Indexed in step with CHANNEL_KEYS: the colour at index i is the default for the key at index
	 * i. getDefaults and getColorForKey both loop up to CHANNEL_KEYS.length, so this array must
	 * never be shorter, or they fail with ArrayIndexOutOfBoundsException.
	 */
	private static final RGB[] CHANNEL_RGB_DEFAULTS = { new RGB(0, 0, 255), new RGB(255, 0, 0), new RGB(0, 153, 0),
			new RGB(255, 153, 0), new RGB(153, 0, 204), new RGB(0, 204, 204), new RGB(204, 0, 102), new RGB(102, 102, 0),
			new RGB(0, 102, 153), new RGB(153, 51, 0), new RGB(102, 102, 102), new RGB(0, 0, 0) };

	/**
	 * Base of keys made per instrument and per feature by joining serial and feature with dots:
	 * serial "123" with feature "x" is stored as "instrumentFeatureUpdateDisabled.123.x".
	 */
	private static final String INSTRUMENT_FEATURE_UPDATE_DISABLED_KEY = "instrumentFeatureUpdateDisabled";
	/**
	 * Holds the same text as DEVELOPER_LOGGING_CHART_PREFERENCE_KEY, so the key handed out by
	 * getDeveloperLoggingChartPreferenceKey addresses exactly the value that
	 * getDeveloperLoggingChartPreferenceLevel reads.
	 */
	private static final String DEVELOPER_LOGGING_CHART_KEY = "developerLoggingChartPreference";
	/**
	 * Likewise equal to DEVELOPER_LOGGING_INSTRUMENT_PREFERENCE_KEY, which ties
	 * getDeveloperLoggingInstrumentPreferenceKey to the value
	 * getDeveloperLoggingInstrumentPreferenceLevel reads.
	 */
	private static final String DEVELOPER_LOGGING_INSTRUMENT_KEY = "developerLoggingInstrumentPreference";

	/**
	 * Keys and defaults come in pairs from here on. Each default constant is both the fallback its
	 * getter passes to the node and the text getDefaults publishes, so editing one constant keeps
	 * the static getters and the preference pages in agreement.
	 */
	private static final String ADVANCED_CALIBRATION_CONTROLS_ENABLED_KEY = "advancedCalibrationControlsEnabled";
	private static final boolean ADVANCED_CALIBRATION_CONTROLS_ENABLED_DEFAULT = false;
	private static final String ADVANCED_SAMPLING_CONTROLS_ENABLED_KEY = "advancedSamplingControlsEnabled";
	private static final boolean ADVANCED_SAMPLING_CONTROLS_ENABLED_DEFAULT = false;
	private static final String ADVANCED_USER_KEY = "advancedUser";
	private static final boolean ADVANCED_USER_DEFAULT = false;
	private static final String ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY = "alwaysDownloadEntireMemory";
	private static final boolean ALWAYS_DOWNLOAD_ENTIRE_MEMORY_DEFAULT = false;
	private static final String ARENA_ENDPOINT_KEY = "arenaEndpoint";
	/**
	 * An HTTP base address; its Default getter returns this constant, so a page can offer it again
	 * without reading the node.
	 */
	private static final String ARENA_ENDPOINT_DEFAULT = "http://127.0.0.1:8091/v1";
	private static final String ATMOSPHERE_REGION_TRANSITION_ENTRY_KEY = "atmosphereRegionTransitionEntry";
	private static final int ATMOSPHERE_REGION_TRANSITION_ENTRY_DEFAULT = 60000;
	private static final String ATMOSPHERE_REGION_TRANSITION_EXIT_KEY = "atmosphereRegionTransitionExit";
	private static final int ATMOSPHERE_REGION_TRANSITION_EXIT_DEFAULT = 60000;
	private static final String ATMOSPHERIC_PRESSURE_KEY = "atmosphericPressure";
	private static final double ATMOSPHERIC_PRESSURE_DEFAULT = 10.1325;
	private static final String AUTO_APPEND_DOWNLOAD_KEY = "autoAppendDownload";
	private static final boolean AUTO_APPEND_DOWNLOAD_DEFAULT = false;
	private static final String AUTO_DEPLOY_OPEN_ON_DOWNLOAD_KEY = "autoDeployOpenOnDownload";
	private static final boolean AUTO_DEPLOY_OPEN_ON_DOWNLOAD_DEFAULT = true;
	private static final String AVERAGE_SPEED_OF_SOUND_KEY = "averageSpeedOfSound";
	private static final double AVERAGE_SPEED_OF_SOUND_DEFAULT = 1500.0;
	private static final String CALIBRATION_EXPIRY_CHECK_ENABLED_KEY = "calibrationExpiryCheckEnabled";
	private static final boolean CALIBRATION_EXPIRY_CHECK_ENABLED_DEFAULT = true;
	private static final String CAST_DETECTION_ENABLED_KEY = "castDetectionEnabled";
	private static final boolean CAST_DETECTION_ENABLED_DEFAULT = false;
	private static final String CAST_DETECTION_CONDUCTIVITY_THRESHOLD_KEY = "castDetectionConductivityThreshold";
	private static final double CAST_DETECTION_CONDUCTIVITY_THRESHOLD_DEFAULT = 0.05;
	private static final String CAST_DETECTION_PRESSURE_THRESHOLD_KEY = "castDetectionPressureThreshold";
	private static final double CAST_DETECTION_PRESSURE_THRESHOLD_DEFAULT = 1.0;
	private static final String C_CAL_STANDARD_SEAWATER_REFERENCE_KEY = "cCalStandardSeawaterReference";
	/**
	 * With an empty default, an unset key reads as "" and never as null, because the node hands
	 * back whatever default the getter passes.
	 */
	private static final String C_CAL_STANDARD_SEAWATER_REFERENCE_DEFAULT = "";
	private static final String CLIENT_LOG_LEVEL_KEY = "clientLogLevel";
	/**
	 * Kept as a level name; getClientLogLevel returns the stored text unchanged, with no check
	 * that it names a log4j level.
	 */
	private static final String CLIENT_LOG_LEVEL_DEFAULT = "INFO";
	private static final String COEFFICIENT_FOR_RINKO_DISSOLVED_OXYGEN_USING_RBR_TEMPERATURE_KEY = "coefficientForRinkoDissolvedOxygenUsingRBRTemperature";
	private static final double COEFFICIENT_FOR_RINKO_DISSOLVED_OXYGEN_USING_RBR_TEMPERATURE_DEFAULT = 0.0;
	private static final String CONDUCTIVITY_CALIBRATION_CELL_CONSTANT_KEY = "conductivityCalibrationCellConstant";
	private static final double CONDUCTIVITY_CALIBRATION_CELL_CONSTANT_DEFAULT = 1.0;
	private static final String CONDUCTIVITY_NO_SENSOR_KEY = "conductivityNoSensor";
	private static final double CONDUCTIVITY_NO_SENSOR_DEFAULT = 0.0;
	private static final String CREDENTIALS_FILE_KEY = "credentialsFile";
	/**
	 * Built from ROOT_DIRECTORY while the class initialises; this works only because
	 * ROOT_DIRECTORY is declared earlier in the file, so ROOT_DIRECTORY has to stay above every
	 * field that uses it.
	 */
	private static final String CREDENTIALS_FILE_DEFAULT = Paths.get(ROOT_DIRECTORY, "ruskin.credentials").toString();
	private static final String CALIBRATION_SERVICE_ENDPOINT_KEY = "calibrationServiceEndpoint";
	private static final String CALIBRATION_SERVICE_ENDPOINT_DEFAULT = "http://localhost:8888/v1";
	private static final String DATA_STORE_DIRECTORY_KEY = "dataStoreDirectory";
	/**
	 * Points at the root folder itself, whereas the folder defaults made by defaultDirectory are
	 * subfolders of it.
	 */
	private static final String DATA_STORE_DIRECTORY_DEFAULT = ROOT_DIRECTORY;
	private static final String DENSITY_KEY = "density";
	private static final double DENSITY_DEFAULT = 1.025;
	/**
	 * Read as a log4j level name by getDeveloperLoggingChartPreferenceLevel; the data and
	 * instrument logging keys below work the same way.
	 */
	private static final String DEVELOPER_LOGGING_CHART_PREFERENCE_KEY = "developerLoggingChartPreference";
	private static final String DEVELOPER_LOGGING_CHART_PREFERENCE_DEFAULT = "INFO";
	private static final String DEVELOPER_LOGGING_DATA_PREFERENCE_KEY = "developerLoggingDataPreference";
	private static final String DEVELOPER_LOGGING_DATA_PREFERENCE_DEFAULT = "INFO";
	private static final String DEVELOPER_LOGGING_INSTRUMENT_PREFERENCE_KEY = "developerLoggingInstrumentPreference";
	private static final String DEVELOPER_LOGGING_INSTRUMENT_PREFERENCE_DEFAULT = "INFO";
	private static final String DISABLE_UPDATE_FOR_TWO_WEEKS_START_DATE_KEY = "disableUpdateForTwoWeeksStartDate";
	/**
	 * A long, read and written with getLong and setLong, so an unset key reads as 0.
	 */
	private static final long DISABLE_UPDATE_FOR_TWO_WEEKS_START_DATE_DEFAULT = 0L;
	private static final String DISABLE_UPDATE_MESSAGES_INDEFINITELY_KEY = "disableUpdateMessagesIndefinitely";
	private static final boolean DISABLE_UPDATE_MESSAGES_INDEFINITELY_DEFAULT = false;
	private static final String DISSOLVED_OXYGEN_SATURATION_KEY = "dissolvedOxygenSaturation";
	private static final boolean DISSOLVED_OXYGEN_SATURATION_DEFAULT = true;
	private static final String DO_CAL_ENDPOINT_KEY = "doCalEndpoint";
	/**
	 * Host and port text with no scheme in front, unlike the HTTP endpoint defaults; the other
	 * database endpoint defaults below have the same form.
	 */
	private static final String DO_CAL_ENDPOINT_DEFAULT = "127.0.0.1:5432";
	private static final String DOWNLOAD_CHUNK_SIZE_KEY = "downloadChunkSize";
	/**
	 * 65536 is 64 × 1024; the setting is read with getInt, so a stored value that doesn't parse as
	 * an int falls back to it.
	 */
	private static final int DOWNLOAD_CHUNK_SIZE_DEFAULT = 65536;
	private static final String DOWNLOAD_SCHEDULE_ENABLED_KEY = "downloadScheduleEnabled";
	private static final boolean DOWNLOAD_SCHEDULE_ENABLED_DEFAULT = false;
	private static final String DSLITE_CCXML_PATH_KEY = "dsliteCcxmlPath";
	private static final String DSLITE_CCXML_PATH_DEFAULT = "";
	private static final String DSLITE_CONFIG_PATH_KEY = "dsliteConfigPath";
	private static final String DSLITE_CONFIG_PATH_DEFAULT = "";
	private static final String DSLITE_PATH_KEY = "dslitePath";
	private static final String DSLITE_PATH_DEFAULT = "";
	private static final String DYNAMIC_BACKGROUND_ENDPOINT_KEY = "dynamicBackgroundEndpoint";
	private static final String DYNAMIC_BACKGROUND_ENDPOINT_DEFAULT = "http://127.0.0.1:8093/background";
	private static final String EJECT_TIMER_SECONDS_KEY = "ejectTimerSeconds";
	private static final int EJECT_TIMER_SECONDS_DEFAULT = 5;
	private static final String ENABLE_CONDUCTIVITY_CORRECTION_KEY = "enableConductivityCorrection";
	private static final boolean ENABLE_CONDUCTIVITY_CORRECTION_DEFAULT = false;
	private static final String ENABLE_DENSITY_ANOMALY_KEY = "enableDensityAnomaly";
	private static final boolean ENABLE_DENSITY_ANOMALY_DEFAULT = true;
	private static final String ENABLE_DEPTH_KEY = "enableDepth";
	private static final boolean ENABLE_DEPTH_DEFAULT = true;
	private static final String ENABLE_DISSOLVED_OXYGEN_KEY = "enableDissolvedOxygen";
	private static final boolean ENABLE_DISSOLVED_OXYGEN_DEFAULT = true;
	private static final String ENABLE_SALINITY_KEY = "enableSalinity";
	private static final boolean ENABLE_SALINITY_DEFAULT = true;
	private static final String ENABLE_SPECIFIC_CONDUCTIVITY_KEY = "enableSpecificConductivity";
	private static final boolean ENABLE_SPECIFIC_CONDUCTIVITY_DEFAULT = true;
	private static final String ENABLE_SPEED_OF_SOUND_KEY = "enableSpeedOfSound";
	private static final boolean ENABLE_SPEED_OF_SOUND_DEFAULT = true;
	private static final String EXPORT_NET_CDF_SALINITYIN_GENERIC_UNITS_ENABLED_KEY = "exportNetCDFSalinityinGenericUnitsEnabled";
	private static final boolean EXPORT_NET_CDF_SALINITYIN_GENERIC_UNITS_ENABLED_DEFAULT = false;
	private static final String EXPORT_RAW_DATA_ENABLED_KEY = "exportRawDataEnabled";
	private static final boolean EXPORT_RAW_DATA_ENABLED_DEFAULT = false;
	private static final String EXTERNAL_PLATEAU_GENERATION_SIZE_KEY = "externalPlateauGenerationSize";
	private static final int EXTERNAL_PLATEAU_GENERATION_SIZE_DEFAULT = 10;
	private static final String FACTORY_CERTIFICATE_DIRECTORY_KEY = "factoryCertificateDirectory";
	/**
	 * defaultDirectory reads ROOT_DIRECTORY, so this field and every other field set through it
	 * must stay below the ROOT_DIRECTORY declaration. Placed above it, ROOT_DIRECTORY would still
	 * be null and Paths.get would throw a NullPointerException during class initialisation.
	 */
	private static final String FACTORY_CERTIFICATE_DIRECTORY_DEFAULT = defaultDirectory("Certificates");
	private static final String FACTORY_CONFIGURATION_FILE_DIRECTORY_KEY = "factoryConfigurationFileDirectory";
	private static final String FACTORY_CONFIGURATION_FILE_DIRECTORY_DEFAULT = defaultDirectory("Configurations");
	private static final String FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_KEY = "factoryRuskinChoosesCorrectionChannelsEnabled";
	private static final boolean FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_DEFAULT = true;
	private static final String FACTORY_SIGNATURE_FILE_KEY = "factorySignatureFile";
	private static final String FACTORY_SIGNATURE_FILE_DEFAULT = "";
	private static final String FACTORY_STAMP_FILE_KEY = "factoryStampFile";
	private static final String FACTORY_STAMP_FILE_DEFAULT = "";
	private static final String FEATURES_ENDPOINT_KEY = "featuresEndpoint";
	private static final String FEATURES_ENDPOINT_DEFAULT = "http://127.0.0.1:8092/features";
	private static final String FETCH_POWER_OFF_DELAY_KEY = "fetchPowerOffDelay";
	private static final int FETCH_POWER_OFF_DELAY_DEFAULT = 0;
	private static final String FIRMWARE_IMAGE_DIRECTORY_KEY = "firmwareImageDirectory";
	private static final String FIRMWARE_IMAGE_DIRECTORY_DEFAULT = defaultDirectory("Firmware");
	private static final String FIRMWARE_SERVICE_ENDPOINT_KEY = "firmwareServiceEndpoint";
	private static final String FIRMWARE_SERVICE_ENDPOINT_DEFAULT = "http://127.0.0.1:8094/firmware";
	private static final String GEN4_DOWNLOAD_VIA_API_KEY = "gen4DownloadViaApi";
	private static final boolean GEN4_DOWNLOAD_VIA_API_DEFAULT = false;
	private static final String GEOLOCATION_ENDPOINT_KEY = "geolocationEndpoint";
	/** IP geolocation service answering JSON (public IP, city, country ...) for usage reports. */
	private static final String GEOLOCATION_ENDPOINT_DEFAULT = "http://ip-api.com/json";
	private static final String GPS_FILES_DIRECTORY_KEY = "gpsFilesDirectory";
	private static final String GPS_FILES_DIRECTORY_DEFAULT = defaultDirectory("GPS");
	private static final String GRAVITY_KEY = "gravity";
	private static final double GRAVITY_DEFAULT = 0.980665;
	private static final String ALTITUDE_KEY = "altitude";
	private static final double ALTITUDE_DEFAULT = 0.0;
	private static final String GROUP_SIMILAR_CHANNELS_AXIS_KEY = "groupSimilarChannelsAxis";
	private static final boolean GROUP_SIMILAR_CHANNELS_AXIS_DEFAULT = true;
	private static final String HALF_TR1060_CURRENT_VALUES_ENABLED_KEY = "halfTR1060CurrentValuesEnabled";
	private static final boolean HALF_TR1060_CURRENT_VALUES_ENABLED_DEFAULT = false;
	private static final String HEX_FILES_DIRECTORY_KEY = "hexFilesDirectory";
	private static final String HEX_FILES_DIRECTORY_DEFAULT = defaultDirectory("Hex");
	private static final String HIDDEN_CHANNEL_APPROVAL_CUTOFF_KEY = "hiddenChannelApprovalCutoff";
	/**
	 * Stored as the ISO text that LocalDate.toString gives, here 2000-01-01, and parsed back by
	 * getHiddenChannelApprovalCutoff.
	 */
	private static final LocalDate HIDDEN_CHANNEL_APPROVAL_CUTOFF_DEFAULT = LocalDate.of(2000, 1, 1);
	private static final String HYDROSTATIC_PRESSURE_KEY = "hydrostaticPressure";
	private static final double HYDROSTATIC_PRESSURE_DEFAULT = 0.0;
	private static final String INPUT_TIMEOUT_KEY = "inputTimeout";
	private static final int INPUT_TIMEOUT_DEFAULT = 10;
	private static final String KW_PCAL_DB_ENDPOINT_KEY = "kwPcalDbEndpoint";
	private static final String KW_PCAL_DB_ENDPOINT_DEFAULT = "127.0.0.1:5432";
	private static final String LAST_CHART_DIRECTORY_KEY = "lastChartDirectory";
	/**
	 * Read from the user.home system property once, at class initialisation; changing the property
	 * later does not move this default.
	 */
	private static final String LAST_CHART_DIRECTORY_DEFAULT = System.getProperty("user.home");
	private static final String LAST_CHART_EXTENSION_KEY = "lastChartExtension";
	private static final String LAST_CHART_EXTENSION_DEFAULT = "png";
	private static final String LAST_CHART_NAME_KEY = "lastChartName";
	private static final String LAST_CHART_NAME_DEFAULT = "chart";
	private static final String LAST_DATA_DIRECTORY_KEY = "lastDataDirectory";
	private static final String LAST_DATA_DIRECTORY_DEFAULT = System.getProperty("user.home");
	private static final String LAST_DATA_TYPE_OPENED_KEY = "lastDataTypeOpened";
	private static final String LAST_DATA_TYPE_OPENED_DEFAULT = "";
	private static final String LATITUDE_KEY = "latitude";
	private static final double LATITUDE_DEFAULT = 45.0;
	private static final String LIVE_PLOT_SAMPLE_COUNT_LIMIT_KEY = "livePlotSampleCountLimit";
	private static final int LIVE_PLOT_SAMPLE_COUNT_LIMIT_DEFAULT = 100000;
	private static final String LOCAL_SERVER_CONTINUOUS_SEARCH_ENABLED_KEY = "localServerContinuousSearchEnabled";
	private static final boolean LOCAL_SERVER_CONTINUOUS_SEARCH_ENABLED_DEFAULT = true;
	private static final String LOG_FILE_DIRECTORY_KEY = "logFileDirectory";
	private static final String LOG_FILE_DIRECTORY_DEFAULT = defaultDirectory("logs");
	private static final String LOG_FILE_SIZE_KEY = "logFileSize";
	private static final int LOG_FILE_SIZE_DEFAULT = 20;
	private static final String LONGITUDE_KEY = "longitude";
	private static final double LONGITUDE_DEFAULT = 0.0;
	private static final String MARKETING_ENDPOINT_KEY = "marketingEndpoint";
	private static final String MARKETING_ENDPOINT_DEFAULT = "http://127.0.0.1:8095/marketing";
	private static final String MICROSALINOMETER_ABSOLUTE_SALINITY_ANOMALY_KEY = "microsalinometerAbsoluteSalinityAnomaly";
	private static final double MICROSALINOMETER_ABSOLUTE_SALINITY_ANOMALY_DEFAULT = 0.0;
	private static final String MICROSALINOMETER_ABSOLUTE_SALINITY_DISPLAY_KEY = "microsalinometerAbsoluteSalinityDisplay";
	private static final boolean MICROSALINOMETER_ABSOLUTE_SALINITY_DISPLAY_DEFAULT = false;
	private static final String MICROSALINOMETER_PRACTICAL_SALINITY_DISPLAY_KEY = "microsalinometerPracticalSalinityDisplay";
	private static final boolean MICROSALINOMETER_PRACTICAL_SALINITY_DISPLAY_DEFAULT = true;
	private static final String MICROSALINOMETER_REFERENCE_SALINITY_DISPLAY_KEY = "microsalinometerReferenceSalinityDisplay";
	private static final boolean MICROSALINOMETER_REFERENCE_SALINITY_DISPLAY_DEFAULT = false;
	private static final String MINIMUM_FIRMWARE_VERSION_KEY = "minimumFirmwareVersion";
	/**
	 * Kept as text and turned into a FirmwareVersion only when getMinimumFirmwareVersion runs.
	 */
	private static final String MINIMUM_FIRMWARE_VERSION_DEFAULT = "1.0";
	private static final String MS310_AUTO_SAMPLE_STORE_ENABLED_KEY = "mS310AutoSampleStoreEnabled";
	private static final boolean MS310_AUTO_SAMPLE_STORE_ENABLED_DEFAULT = false;
	private static final String MS310_AVERAGING_TIME_KEY = "mS310AveragingTime";
	private static final int MS310_AVERAGING_TIME_DEFAULT = 10;
	private static final String MS310_GRAPH_LIMIT_KEY = "mS310GraphLimit";
	private static final int MS310_GRAPH_LIMIT_DEFAULT = 10;
	private static final String MS310_SAMPLE_STORE_INTERVAL_KEY = "mS310SampleStoreInterval";
	private static final int MS310_SAMPLE_STORE_INTERVAL_DEFAULT = 60;
	private static final String MS310_VALID_DATA_THRESHOLD_KEY = "mS310ValidDataThreshold";
	private static final double MS310_VALID_DATA_THRESHOLD_DEFAULT = 0.002;
	private static final String NETWORK_DEVICE_TYPE_KEY = "networkDeviceType";
	private static final String NETWORK_DEVICE_TYPE_DEFAULT = "";
	private static final String NUMBER_OF_SAMPLES_TO_LOAD_KEY = "numberOfSamplesToLoad";
	private static final int NUMBER_OF_SAMPLES_TO_LOAD_DEFAULT = 1000000;
	private static final String OFFSET_FROM_UTC_KEY = "offsetFromUtc";
	private static final double OFFSET_FROM_UTC_DEFAULT = 0.0;
	private static final String OP_H_HIGH_BUFFER_BATCH_KEY = "opHHighBufferBatch";
	private static final String OP_H_HIGH_BUFFER_BATCH_DEFAULT = "";
	private static final String OP_H_LOW_BUFFER_BATCH_KEY = "opHLowBufferBatch";
	private static final String OP_H_LOW_BUFFER_BATCH_DEFAULT = "";
	private static final String OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_KEY = "optodeDissolvedOxygenConcentration";
	private static final boolean OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT = true;
	private static final String OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY = "optodeDissolvedOxygenConcentrationUnitsIndex";
	private static final int OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT = 0;
	private static final String OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_KEY = "oxyguardDissolvedOxygenConcentration";
	private static final boolean OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT = true;
	private static final String OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY = "oxyguardDissolvedOxygenConcentrationUnitsIndex";
	private static final int OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT = 0;
	private static final String PCAL_BAROMETER_ID_KEY = "pcalBarometerId";
	private static final int PCAL_BAROMETER_ID_DEFAULT = 0;
	private static final String PCAL_DB_ENDPOINT_KEY = "pcalDbEndpoint";
	private static final String PCAL_DB_ENDPOINT_DEFAULT = "127.0.0.1:3306";
	private static final String PLATEAU_GENERATION_FILTERING_ZEROS_KEY = "plateauGenerationFilteringZeros";
	private static final boolean PLATEAU_GENERATION_FILTERING_ZEROS_DEFAULT = true;
	private static final String PLATEAU_GENERATION_SIZE_KEY = "plateauGenerationSize";
	private static final int PLATEAU_GENERATION_SIZE_DEFAULT = 10;
	private static final String POST_PROCESS_FILTER_SPIKES_KEY = "postProcessFilterSpikes";
	private static final boolean POST_PROCESS_FILTER_SPIKES_DEFAULT = false;
	private static final String PRESSURE_CALIBRATION_CERTIFICATE_DIRECTORY_KEY = "pressureCalibrationCertificateDirectory";
	private static final String PRESSURE_CALIBRATION_CERTIFICATE_DIRECTORY_DEFAULT = defaultDirectory("Certificates");
	private static final String PREVIOUSLY_CONNECTED_REALTIME_LOGGER_KEY = "previouslyConnectedRealtimeLogger";
	private static final boolean PREVIOUSLY_CONNECTED_REALTIME_LOGGER_DEFAULT = false;
	private static final String PROCESSING_BATCH_SIZE_KEY = "processingBatchSize";
	private static final int PROCESSING_BATCH_SIZE_DEFAULT = 1000;
	private static final String PROCESSING_MAX_CHUNK_SIZE_KEY = "processingMaxChunkSize";
	/**
	 * 1048576 is 1024 × 1024; it is read back with getInt like the other processing sizes.
	 */
	private static final int PROCESSING_MAX_CHUNK_SIZE_DEFAULT = 1048576;
	private static final String PROCESSING_SAMPLE_BATCH_SIZE_KEY = "processingSampleBatchSize";
	private static final int PROCESSING_SAMPLE_BATCH_SIZE_DEFAULT = 10000;
	private static final String QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_KEY = "qualityControlCalibrationValidationCheck";
	private static final boolean QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_DEFAULT = true;
	private static final String RADIOMETER_IMMERSION_COEFFICIENT_KEY = "radiometerImmersionCoefficient";
	private static final double RADIOMETER_IMMERSION_COEFFICIENT_DEFAULT = 1.0;
	private static final String REALTIME_DIRECTORY_KEY = "realtimeDirectory";
	private static final String REALTIME_DIRECTORY_DEFAULT = defaultDirectory("Realtime");
	private static final String REMOVE_MAGIC_SCHEME_KEY = "removeMagicScheme";
	private static final boolean REMOVE_MAGIC_SCHEME_DEFAULT = false;
	private static final String REMOVE_SIM_LABEL_KEY = "removeSimLabel";
	private static final boolean REMOVE_SIM_LABEL_DEFAULT = false;
	private static final String RINKO_DISSOLVED_OXYGEN_CONCENTRATION_KEY = "rinkoDissolvedOxygenConcentration";
	private static final boolean RINKO_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT = true;
	private static final String RINKO_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY = "rinkoDissolvedOxygenConcentrationUnitsIndex";
	private static final int RINKO_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT = 0;
	private static final String RUSKIN_DB_VALID_KEY = "ruskinDbValid";
	private static final boolean RUSKIN_DB_VALID_DEFAULT = true;
	private static final String SALESFORCE_PROFILE_ENDPOINT_KEY = "salesforceProfileEndpoint";
	private static final String SALESFORCE_PROFILE_ENDPOINT_DEFAULT = "http://127.0.0.1:8090/services/Soap/c/59.0";
	private static final String SALINITY_WHEN_NO_SENSOR_KEY = "salinityWhenNoSensor";
	private static final double SALINITY_WHEN_NO_SENSOR_DEFAULT = 35.0;
	private static final String SAVE_LIVE_DATA_AUTOMATICALLY_KEY = "saveLiveDataAutomatically";
	private static final boolean SAVE_LIVE_DATA_AUTOMATICALLY_DEFAULT = false;
	private static final String SEND_STOP_ON_CONNECT_KEY = "sendStopOnConnect";
	private static final boolean SEND_STOP_ON_CONNECT_DEFAULT = false;
	private static final String SERVER_LOG_LEVEL_KEY = "serverLogLevel";
	private static final String SERVER_LOG_LEVEL_DEFAULT = "INFO";
	private static final String SERVICE_REQUEST_ENDPOINT_KEY = "serviceRequestEndpoint";
	private static final String SERVICE_REQUEST_ENDPOINT_DEFAULT = "http://127.0.0.1:8096/";
	private static final String SHOW_ERRORS_KEY = "showErrors";
	private static final boolean SHOW_ERRORS_DEFAULT = true;
	private static final String SHOW_TIMESTAMPS_KEY = "showTimestamps";
	private static final boolean SHOW_TIMESTAMPS_DEFAULT = true;
	private static final String SIMPLE_DEPTH_CALCULATION_ENABLED_KEY = "simpleDepthCalculationEnabled";
	private static final boolean SIMPLE_DEPTH_CALCULATION_ENABLED_DEFAULT = false;
	private static final String SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION_COEFFICIENT_KEY = "specificConductivityTemperatureCorrectionCoefficient";
	private static final double SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION_COEFFICIENT_DEFAULT = 0.0191;
	private static final String SPEED_OF_SOUND_CALCULATION_METHOD_INDEX_KEY = "speedOfSoundCalculationMethodIndex";
	private static final int SPEED_OF_SOUND_CALCULATION_METHOD_INDEX_DEFAULT = 0;
	private static final String TCAL_BAROMETER_ID_KEY = "tcalBarometerId";
	private static final int TCAL_BAROMETER_ID_DEFAULT = 0;
	private static final String TCAL_DB_ENDPOINT_KEY = "tcalDbEndpoint";
	private static final String TCAL_DB_ENDPOINT_DEFAULT = "127.0.0.1:3306";
	private static final String TCAL_PG_DB_ENDPOINT_KEY = "tcalPgDbEndpoint";
	private static final String TCAL_PG_DB_ENDPOINT_DEFAULT = "127.0.0.1:5432";
	private static final String TEMPERATURE_CALIBRATION_BATCH_REPORT_DIRECTORY_KEY = "temperatureCalibrationBatchReportDirectory";
	private static final String TEMPERATURE_CALIBRATION_BATCH_REPORT_DIRECTORY_DEFAULT = defaultDirectory("Reports");
	private static final String TEMPERATURE_CALIBRATION_GRAPH_VERTICAL_RANGE_KEY = "temperatureCalibrationGraphVerticalRange";
	private static final double TEMPERATURE_CALIBRATION_GRAPH_VERTICAL_RANGE_DEFAULT = 0.002;
	private static final String TEMPERATURE_CALIBRATION_SETTLING_TIME_KEY = "temperatureCalibrationSettlingTime";
	private static final long TEMPERATURE_CALIBRATION_SETTLING_TIME_DEFAULT = 600000L;
	private static final String TEMPERATURE_WHEN_NO_SENSOR_KEY = "temperatureWhenNoSensor";
	private static final double TEMPERATURE_WHEN_NO_SENSOR_DEFAULT = 15.0;
	private static final String TRANSLATIONS_IMPORT_DIR_KEY = "translationsImportDir";
	private static final String TRANSLATIONS_IMPORT_DIR_DEFAULT = System.getProperty("user.home");
	private static final String TRANSLATIONS_SAVE_DIR_KEY = "translationsSaveDir";
	private static final String TRANSLATIONS_SAVE_DIR_DEFAULT = System.getProperty("user.home");
	private static final String UPDATE_SITE_CUSTOMER_KEY = "updateSiteCustomer";
	private static final String UPDATE_SITE_CUSTOMER_DEFAULT = "http://127.0.0.1:8097/updates/customer";
	private static final String UPDATE_SITE_CUSTOMER_TEST_KEY = "updateSiteCustomerTest";
	private static final String UPDATE_SITE_CUSTOMER_TEST_DEFAULT = "http://127.0.0.1:8097/updates/customer-test";
	private static final String UPDATE_SITE_DEVELOPER_KEY = "updateSiteDeveloper";
	private static final String UPDATE_SITE_DEVELOPER_DEFAULT = "http://127.0.0.1:8097/updates/developer";
	private static final String UPDATE_SITE_DEVELOPER_TEST_KEY = "updateSiteDeveloperTest";
	/**
	 * Empty, where the other update site defaults hold addresses, so an unset key reads as "";
	 * getUpdateSiteDeveloperTestDefault returns this constant.
	 */
	private static final String UPDATE_SITE_DEVELOPER_TEST_DEFAULT = "";
	private static final String UPDATE_SITE_INTERNAL_KEY = "updateSiteInternal";
	private static final String UPDATE_SITE_INTERNAL_DEFAULT = "http://127.0.0.1:8097/updates/internal";
	private static final String UPDATE_SITE_INTERNAL_TEST_KEY = "updateSiteInternalTest";
	private static final String UPDATE_SITE_INTERNAL_TEST_DEFAULT = "http://127.0.0.1:8097/updates/internal-test";
	private static final String UPDATE_SITE_QUALITY_ASSURANCE_KEY = "updateSiteQualityAssurance";
	private static final String UPDATE_SITE_QUALITY_ASSURANCE_DEFAULT = "http://127.0.0.1:8097/updates/qa";
	private static final String UPDATES_STREAM_KEY = "updatesStream";
	/**
	 * The customer stream is what an unset key reads as, and what setUpdatesUseRBRInternal(false)
	 * writes back.
	 */
	private static final String UPDATES_STREAM_DEFAULT = UPDATES_STREAM_CUSTOMER;
	private static final String LOCK_UPDATES_STREAM_KEY = "lockUpdatesStream";
	/**
	 * No typed getter in this class reads this flag; its key goes out through
	 * getLockUpdatesStreamKey and its default through getDefaults.
	 */
	private static final boolean LOCK_UPDATES_STREAM_DEFAULT = false;
	private static final String USE_SQLITE_PCAL_DB_KEY = "useSqlitePcalDb";
	private static final boolean USE_SQLITE_PCAL_DB_DEFAULT = false;
	private static final String USER_EMAIL_ADDRESS_KEY = "userEmailAddress";
	private static final String USER_EMAIL_ADDRESS_DEFAULT = "";
	private static final String USER_NAME_KEY = "userName";
	private static final String USER_NAME_DEFAULT = "";
	private static final String USER_PHYSICAL_ADDRESS_KEY = "userPhysicalAddress";
	private static final String USER_PHYSICAL_ADDRESS_DEFAULT = "";
	private static final String WINCH_FILES_DIRECTORY_KEY = "winchFilesDirectory";
	private static final String WINCH_FILES_DIRECTORY_DEFAULT = defaultDirectory("Winch");
	private static final String XCAL_PG_DB_ENDPOINT_KEY = "xcalPgDbEndpoint";
	private static final String XCAL_PG_DB_ENDPOINT_DEFAULT = "127.0.0.1:5432";
	private static final String LOAD_DEVELOPER_DEMO_UI_KEY = "loadDeveloperDemoUI";
	private static final boolean LOAD_DEVELOPER_DEMO_UI_DEFAULT = false;
	private static final String HIDE_ALL_DERIVED_CHANNELS_KEY = "hideAllDerivedChannels";
	private static final boolean HIDE_ALL_DERIVED_CHANNELS_DEFAULT = false;
	private static final String HIDE_ALL_MEASURED_CHANNELS_KEY = "hideAllMeasuredChannels";
	private static final boolean HIDE_ALL_MEASURED_CHANNELS_DEFAULT = false;
	private static final String HIDE_MEASURED_CHANNELS_KEY = "hideMeasuredChannels";
	private static final boolean HIDE_MEASURED_CHANNELS_DEFAULT = false;
	private static final String HIDE_CONDUCTIVITY_CHANNELS_KEY = "hideConductivityChannels";
	private static final boolean HIDE_CONDUCTIVITY_CHANNELS_DEFAULT = false;
	private static final String HIDE_DENSITY_ANOMALY_CHANNELS_KEY = "hideDensityAnomalyChannels";
	private static final boolean HIDE_DENSITY_ANOMALY_CHANNELS_DEFAULT = false;
	private static final String HIDE_DEPTH_CHANNELS_KEY = "hideDepthChannels";
	private static final boolean HIDE_DEPTH_CHANNELS_DEFAULT = false;
	private static final String HIDE_DISSOLVED_O2_CHANNELS_KEY = "hideDissolvedO2Channels";
	private static final boolean HIDE_DISSOLVED_O2_CHANNELS_DEFAULT = false;
	private static final String HIDE_DISSOLVED_O2_DERIVED_CHANNELS_KEY = "hideDissolvedO2DerivedChannels";
	private static final boolean HIDE_DISSOLVED_O2_DERIVED_CHANNELS_DEFAULT = false;
	private static final String HIDE_DISTANCE_CHANNELS_KEY = "hideDistanceChannels";
	private static final boolean HIDE_DISTANCE_CHANNELS_DEFAULT = false;
	private static final String HIDE_DISTANCE_DERIVED_CHANNELS_KEY = "hideDistanceDerivedChannels";
	private static final boolean HIDE_DISTANCE_DERIVED_CHANNELS_DEFAULT = false;
	private static final String HIDE_FLUOROMETRY_CHANNELS_KEY = "hideFluorometryChannels";
	private static final boolean HIDE_FLUOROMETRY_CHANNELS_DEFAULT = false;
	private static final String HIDE_OPTODE_CHANNELS_KEY = "hideOptodeChannels";
	private static final boolean HIDE_OPTODE_CHANNELS_DEFAULT = false;
	private static final String HIDE_ORP_CHANNELS_KEY = "hideOrpChannels";
	private static final boolean HIDE_ORP_CHANNELS_DEFAULT = false;
	private static final String HIDE_PAR_CHANNELS_KEY = "hideParChannels";
	private static final boolean HIDE_PAR_CHANNELS_DEFAULT = false;
	private static final String HIDE_PRESSURE_CHANNELS_KEY = "hidePressureChannels";
	private static final boolean HIDE_PRESSURE_CHANNELS_DEFAULT = false;
	private static final String HIDE_PRESSURE_DERIVED_CHANNELS_KEY = "hidePressureDerivedChannels";
	private static final boolean HIDE_PRESSURE_DERIVED_CHANNELS_DEFAULT = false;
	private static final String HIDE_QUARTZ_PERIOD_CHANNELS_KEY = "hideQuartzPeriodChannels";
	private static final boolean HIDE_QUARTZ_PERIOD_CHANNELS_DEFAULT = false;
	private static final String HIDE_QUARTZ_PRESSURE_CHANNELS_KEY = "hideQuartzPressureChannels";
	private static final boolean HIDE_QUARTZ_PRESSURE_CHANNELS_DEFAULT = false;
	private static final String HIDE_QUARTZ_TEMPERATURE_CHANNELS_KEY = "hideQuartzTemperatureChannels";
	private static final boolean HIDE_QUARTZ_TEMPERATURE_CHANNELS_DEFAULT = false;
	private static final String HIDE_SALINITY_CHANNELS_KEY = "hideSalinityChannels";
	private static final boolean HIDE_SALINITY_CHANNELS_DEFAULT = false;
	private static final String HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS_KEY = "hideSpecificConductivityChannels";
	private static final boolean HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS_DEFAULT = false;
	private static final String HIDE_SPEED_OF_SOUND_CHANNELS_KEY = "hideSpeedOfSoundChannels";
	private static final boolean HIDE_SPEED_OF_SOUND_CHANNELS_DEFAULT = false;
	private static final String HIDE_TEMPERATURE_CHANNELS_KEY = "hideTemperatureChannels";
	private static final boolean HIDE_TEMPERATURE_CHANNELS_DEFAULT = false;
	private static final String HIDE_TRANSMITTANCE_CHANNELS_KEY = "hideTransmittanceChannels";
	private static final boolean HIDE_TRANSMITTANCE_CHANNELS_DEFAULT = false;
	private static final String HIDE_TURBIDITY_CHANNELS_KEY = "hideTurbidityChannels";
	private static final boolean HIDE_TURBIDITY_CHANNELS_DEFAULT = false;
	private static final String HIDE_VOLTAGE_CHANNELS_KEY = "hideVoltageChannels";
	private static final boolean HIDE_VOLTAGE_CHANNELS_DEFAULT = false;
	private static final String HIDEP_H_CHANNELS_KEY = "hidepHChannels";
	private static final boolean HIDEP_H_CHANNELS_DEFAULT = false;
	/**
	 * Every key from here to the end of this block is joined with "." and an identifier before
	 * use. Its fallback is a literal in its getter, so none of these keys is in getDefaults or in
	 * the default scope.
	 */
	private static final String DOWNLOAD_SCHEDULE_INTERVAL_KEY = "downloadScheduleInterval";
	private static final String FIRMWARE_VERSION_KEY = "firmwareVersion";
	private static final String INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL_KEY = "incomingSocketPumpSoftwareControl";
	private static final String OUTGOING_SOCKET_DATA_STREAM_KEY = "outgoingSocketDataStream";
	private static final String LAST_INSTRUMENT_IP_ADDRESS_KEY = "lastInstrumentIPAddress";
	private static final String LIVE_PLOT_STREAM_GRAPH_LIMIT_KEY = "livePlotStreamGraphLimit";
	private static final String LOAD_PLOT_VIEW_ENABLED_KEY = "loadPlotViewEnabled";
	private static final String MAGIC_SCHEME_UPDATE_MESSAGE_FOR_TWO_WEEKS_START_DATE_KEY = "magicSchemeUpdateMessageForTwoWeeksStartDate";
	private static final String MRV_UPGRADE_PERFORMED_KEY = "mRVUpgradePerformed";
	private static final String MS310_PUMP_AUTO_CYCLE_COUNT_KEY = "mS310PumpAutoCycleCount";
	private static final String MS310_PUMP_CYCLE_INTERVAL_KEY = "mS310PumpCycleInterval";
	private static final String MS310_PUMP_CYCLE_ENABLED_KEY = "mS310PumpCycleEnabled";
	private static final String MS310_PUMP_FILL_TIME_KEY = "mS310PumpFillTime";
	private static final String MS310_PUMP_FLUSH_TIME_KEY = "mS310PumpFlushTime";
	private static final String MS310_PUMP_STANDARD_FILL_TIME_KEY = "mS310PumpStandardFillTime";
	private static final String MS310_PUMP_STANDARD_FLUSH_TIME_KEY = "mS310PumpStandardFlushTime";
	private static final String MS310_PUMP_FLUSH_AND_FILL_THE_SAME_KEY = "mS310PumpFlushAndFillTheSame";
	private static final String MS310_PUMP_SOFTWARE_CONTROL_CONFIRMATION_REQUESTED_ENABLED_KEY = "mS310PumpSoftwareControlConfirmationRequestedEnabled";
	private static final String MS310_PUMP_SOFTWARE_CONTROL_ENABLED_KEY = "mS310PumpSoftwareControlEnabled";
	private static final String PORT_BLACKLISTED_KEY = "portBlacklisted";
	private static final String RF_LATENCY_KEY = "rFLatency";
	private static final String TRANSPORT_DEVICE_TYPE_KEY = "transportDeviceType";

	/**
	 * Read with getDouble, so stored text that is not a number, such as "high", gives 0.0 instead
	 * of throwing.
	 */
	public static double getAltitude() {
		return getDouble(ALTITUDE_KEY, ALTITUDE_DEFAULT);
	}

	/**
	 * Hands out the private key so code outside the class, such as a field editor or a change
	 * listener comparing event keys, can address this setting.
	 */
	public static String getAlwaysDownloadEntireMemoryPreferenceKey() {
		return ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY;
	}

	/**
	 * Returns the stored text even when it is empty; only an absent key falls back to the default
	 * address.
	 */
	public static String getArenaEndpoint() {
		return getString(ARENA_ENDPOINT_KEY, ARENA_ENDPOINT_DEFAULT);
	}

	/**
	 * Returns the constant without calling getNode, so it neither creates the node nor publishes
	 * the defaults.
	 */
	public static String getArenaEndpointDefault() {
		return ARENA_ENDPOINT_DEFAULT;
	}

	/**
	 * Read with getInt, which parses the stored text as an int; "60000.5" or "abc" cannot be
	 * parsed and so give the 60000 default.
	 */
	public static int getAtmosphereRegionTransitionEntry() {
		return getInt(ATMOSPHERE_REGION_TRANSITION_ENTRY_KEY, ATMOSPHERE_REGION_TRANSITION_ENTRY_DEFAULT);
	}

	public static int getAtmosphereRegionTransitionEntryDefault() {
		return ATMOSPHERE_REGION_TRANSITION_ENTRY_DEFAULT;
	}

	public static int getAtmosphereRegionTransitionExit() {
		return getInt(ATMOSPHERE_REGION_TRANSITION_EXIT_KEY, ATMOSPHERE_REGION_TRANSITION_EXIT_DEFAULT);
	}

	public static int getAtmosphereRegionTransitionExitDefault() {
		return ATMOSPHERE_REGION_TRANSITION_EXIT_DEFAULT;
	}

	/**
	 * Read with getDouble; setAtmosphericPressure writes the same key, and
	 * getAtmosphericPressureDefault returns the constant without reading the node.
	 */
	public static double getAtmosphericPressure() {
		return getDouble(ATMOSPHERIC_PRESSURE_KEY, ATMOSPHERIC_PRESSURE_DEFAULT);
	}

	public static double getAtmosphericPressureDefault() {
		return ATMOSPHERIC_PRESSURE_DEFAULT;
	}

	/**
	 * This class has no setter for this key, so it changes only through the preference store or a
	 * direct setDouble with the same key.
	 */
	public static double getAverageSpeedOfSound() {
		return getDouble(AVERAGE_SPEED_OF_SOUND_KEY, AVERAGE_SPEED_OF_SOUND_DEFAULT);
	}

	public static String getCCalStandardSeawaterReference() {
		return getString(C_CAL_STANDARD_SEAWATER_REFERENCE_KEY, C_CAL_STANDARD_SEAWATER_REFERENCE_DEFAULT);
	}

	public static String getCCalStandardSeawaterReferenceDefault() {
		return C_CAL_STANDARD_SEAWATER_REFERENCE_DEFAULT;
	}

	/**
	 * Both cast detection thresholds are doubles with published defaults, and a stored non-number
	 * reads as the default.
	 */
	public static double getCastDetectionConductivityThreshold() {
		return getDouble(CAST_DETECTION_CONDUCTIVITY_THRESHOLD_KEY, CAST_DETECTION_CONDUCTIVITY_THRESHOLD_DEFAULT);
	}

	public static double getCastDetectionPressureThreshold() {
		return getDouble(CAST_DETECTION_PRESSURE_THRESHOLD_KEY, CAST_DETECTION_PRESSURE_THRESHOLD_DEFAULT);
	}

	/**
	 * Returns the raw text. Unlike the developer logging getters, it does not turn the name into a
	 * log4j Level, so an unknown name reaches the caller unchanged.
	 */
	public static String getClientLogLevel() {
		return getString(CLIENT_LOG_LEVEL_KEY, CLIENT_LOG_LEVEL_DEFAULT);
	}

	/**
	 * Key for the client level, for code that edits or watches this setting by name.
	 */
	public static String getClientLogLevelPreferenceKey() {
		return CLIENT_LOG_LEVEL_KEY;
	}

	public static double getCoefficientForRinkoDissolvedOxygenUsingRBRTemperature() {
		return getDouble(COEFFICIENT_FOR_RINKO_DISSOLVED_OXYGEN_USING_RBR_TEMPERATURE_KEY, COEFFICIENT_FOR_RINKO_DISSOLVED_OXYGEN_USING_RBR_TEMPERATURE_DEFAULT);
	}

	public static double getCoefficientForRinkoDissolvedOxygenUsingRBRTemperatureDefault() {
		return COEFFICIENT_FOR_RINKO_DISSOLVED_OXYGEN_USING_RBR_TEMPERATURE_DEFAULT;
	}

	public static double getConductivityCalibrationCellConstant() {
		return getDouble(CONDUCTIVITY_CALIBRATION_CELL_CONSTANT_KEY, CONDUCTIVITY_CALIBRATION_CELL_CONSTANT_DEFAULT);
	}

	public static double getConductivityCalibrationCellConstantDefault() {
		return CONDUCTIVITY_CALIBRATION_CELL_CONSTANT_DEFAULT;
	}

	public static double getConductivityNoSensor() {
		return getDouble(CONDUCTIVITY_NO_SENSOR_KEY, CONDUCTIVITY_NO_SENSOR_DEFAULT);
	}

	/** The program's encrypted credentials file (made with Developer > Encode or Decode File). */
	public static String getCredentialsFile() {
		// setCredentialsFile(null) removes the key, after which this again returns the file in the
		// root folder.
		return getString(CREDENTIALS_FILE_KEY, CREDENTIALS_FILE_DEFAULT);
	}

	public static void setCredentialsFile(String value) {
		setString(CREDENTIALS_FILE_KEY, value);
	}

	/** Base address of the calibration service that the TCal download posts instrument readings to. */
	public static String getCalibrationServiceEndpoint() {
		// This key is not in the map getDefaults builds, so the preference store knows no default
		// for it; only the literal passed here supplies one.
		return getString(CALIBRATION_SERVICE_ENDPOINT_KEY, CALIBRATION_SERVICE_ENDPOINT_DEFAULT);
	}

	public static void setCalibrationServiceEndpoint(String value) {
		setString(CALIBRATION_SERVICE_ENDPOINT_KEY, value);
	}

	/**
	 * An empty stored path is returned as "", not as the root folder, since only a missing key
	 * takes the default.
	 */
	public static String getDataStoreDirectory() {
		return getString(DATA_STORE_DIRECTORY_KEY, DATA_STORE_DIRECTORY_DEFAULT);
	}

	public static String getDataStoreDirectoryDefault() {
		return DATA_STORE_DIRECTORY_DEFAULT;
	}

	public static String getDataStoreDirectoryKey() {
		return DATA_STORE_DIRECTORY_KEY;
	}

	/**
	 * Read with getDouble; 1.025 while unset, the same constant getDensityDefault returns.
	 */
	public static double getDensity() {
		return getDouble(DENSITY_KEY, DENSITY_DEFAULT);
	}

	public static double getDensityDefault() {
		return DENSITY_DEFAULT;
	}

	/**
	 * Level.toLevel upper-cases the text before matching, so "debug" gives DEBUG, while a name
	 * log4j doesn't know, such as "LOUD", gives INFO.
	 */
	public static Level getDeveloperLoggingChartPreferenceLevel() {
		return Level.toLevel(getString(DEVELOPER_LOGGING_CHART_PREFERENCE_KEY, DEVELOPER_LOGGING_CHART_PREFERENCE_DEFAULT), Level.INFO);
	}

	/**
	 * Same mapping as the chart level, applied to the data logging key, which has no key getter of
	 * its own here.
	 */
	public static Level getDeveloperLoggingDataPreferenceLevel() {
		return Level.toLevel(getString(DEVELOPER_LOGGING_DATA_PREFERENCE_KEY, DEVELOPER_LOGGING_DATA_PREFERENCE_DEFAULT), Level.INFO);
	}

	/**
	 * Same mapping again, applied to the instrument logging key that
	 * getDeveloperLoggingInstrumentPreferenceKey hands out.
	 */
	public static Level getDeveloperLoggingInstrumentPreferenceLevel() {
		return Level.toLevel(getString(DEVELOPER_LOGGING_INSTRUMENT_PREFERENCE_KEY, DEVELOPER_LOGGING_INSTRUMENT_PREFERENCE_DEFAULT), Level.INFO);
	}

	/**
	 * Returns 0 while the key is unset. setDisableUpdateMessageForTwoWeeksDate(long) writes it;
	 * the per-serial overload writes a different key.
	 */
	public static long getDisableUpdateForTwoWeeksStartDate() {
		return getLong(DISABLE_UPDATE_FOR_TWO_WEEKS_START_DATE_KEY, DISABLE_UPDATE_FOR_TWO_WEEKS_START_DATE_DEFAULT);
	}

	/**
	 * Written by setDoCalDbEndpoint; getDoCalEndpointDefault returns the same fallback without
	 * touching the node.
	 */
	public static String getDoCalEndpoint() {
		return getString(DO_CAL_ENDPOINT_KEY, DO_CAL_ENDPOINT_DEFAULT);
	}

	public static String getDoCalEndpointDefault() {
		return DO_CAL_ENDPOINT_DEFAULT;
	}

	/**
	 * Unset, this returns 65536. A value written with setDownloadChunkSize comes back as is, with
	 * no bounds check here, so 0 or a negative size would be returned too.
	 */
	public static int getDownloadChunkSize() {
		return getInt(DOWNLOAD_CHUNK_SIZE_KEY, DOWNLOAD_CHUNK_SIZE_DEFAULT);
	}

	public static int getDownloadChunkSizeDefault() {
		return DOWNLOAD_CHUNK_SIZE_DEFAULT;
	}

	/**
	 * One value per instrument. Id "42" reads "downloadScheduleInterval.42", and an unset key
	 * gives "". A null id reads "downloadScheduleInterval.null", because string concatenation
	 * turns null into that text.
	 */
	public static String getDownloadScheduleInterval(String id) {
		return getString(DOWNLOAD_SCHEDULE_INTERVAL_KEY + "." + id, "");
	}

	public static String getDsliteCcxmlPath() {
		return getString(DSLITE_CCXML_PATH_KEY, DSLITE_CCXML_PATH_DEFAULT);
	}

	public static String getDsliteConfigPath() {
		return getString(DSLITE_CONFIG_PATH_KEY, DSLITE_CONFIG_PATH_DEFAULT);
	}

	public static String getDslitePath() {
		return getString(DSLITE_PATH_KEY, DSLITE_PATH_DEFAULT);
	}

	public static String getDynamicBackgroundEndpoint() {
		return getString(DYNAMIC_BACKGROUND_ENDPOINT_KEY, DYNAMIC_BACKGROUND_ENDPOINT_DEFAULT);
	}

	public static String getDynamicBackgroundEndpointDefault() {
		return DYNAMIC_BACKGROUND_ENDPOINT_DEFAULT;
	}

	/**
	 * 5 while unset; the value isn't checked here, so any int stored by setEjectTimerSeconds comes
	 * back.
	 */
	public static int getEjectTimerSeconds() {
		return getInt(EJECT_TIMER_SECONDS_KEY, EJECT_TIMER_SECONDS_DEFAULT);
	}

	public static int getEjectTimerSecondsDefault() {
		return EJECT_TIMER_SECONDS_DEFAULT;
	}

	public static int getExternalPlateauGenerationSize() {
		return getInt(EXTERNAL_PLATEAU_GENERATION_SIZE_KEY, EXTERNAL_PLATEAU_GENERATION_SIZE_DEFAULT);
	}

	/**
	 * Unset, this is the Certificates folder under the root folder, which is also the default of
	 * the pressure calibration certificate folder.
	 */
	public static String getFactoryCertificateDirectory() {
		return getString(FACTORY_CERTIFICATE_DIRECTORY_KEY, FACTORY_CERTIFICATE_DIRECTORY_DEFAULT);
	}

	public static String getFactoryConfigurationFileDirectory() {
		return getString(FACTORY_CONFIGURATION_FILE_DIRECTORY_KEY, FACTORY_CONFIGURATION_FILE_DIRECTORY_DEFAULT);
	}

	public static String getFactoryRuskinChoosesCorrectionChannelsEnabledKey() {
		return FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_KEY;
	}

	public static String getFactorySignatureFile() {
		return getString(FACTORY_SIGNATURE_FILE_KEY, FACTORY_SIGNATURE_FILE_DEFAULT);
	}

	public static String getFactoryStampFile() {
		return getString(FACTORY_STAMP_FILE_KEY, FACTORY_STAMP_FILE_DEFAULT);
	}

	/**
	 * Its default is also available from getFeaturesEndpointDefault, without touching the node.
	 */
	public static String getFeaturesEndpoint() {
		return getString(FEATURES_ENDPOINT_KEY, FEATURES_ENDPOINT_DEFAULT);
	}

	public static String getFeaturesEndpointDefault() {
		return FEATURES_ENDPOINT_DEFAULT;
	}

	public static int getFetchPowerOffDelay() {
		return getInt(FETCH_POWER_OFF_DELAY_KEY, FETCH_POWER_OFF_DELAY_DEFAULT);
	}

	/**
	 * Written by setFirmwareImagesDirectory; unset, this is the Firmware folder under the root
	 * folder.
	 */
	public static String getFirmwareImageDirectory() {
		return getString(FIRMWARE_IMAGE_DIRECTORY_KEY, FIRMWARE_IMAGE_DIRECTORY_DEFAULT);
	}

	/**
	 * Written by setFirmwareServiceEndpoint; an empty stored string is returned as is, not
	 * replaced by the default.
	 */
	public static String getFirmwareServiceEndpoint() {
		return getString(FIRMWARE_SERVICE_ENDPOINT_KEY, FIRMWARE_SERVICE_ENDPOINT_DEFAULT);
	}

	public static String getFirmwareServiceEndpointDefault() {
		return FIRMWARE_SERVICE_ENDPOINT_DEFAULT;
	}

	/**
	 * Per-id text, "" while unset; setFirmwareVersion writes the same key for the same id.
	 */
	public static String getFirmwareVersion(String id) {
		return getString(FIRMWARE_VERSION_KEY + "." + id, "");
	}

	/**
	 * False while unset; written by setGen4DownloadsViaApi.
	 */
	public static boolean getGen4DownloadViaApi() {
		return getBoolean(GEN4_DOWNLOAD_VIA_API_KEY, GEN4_DOWNLOAD_VIA_API_DEFAULT);
	}

	public static boolean getGen4DownloadViaApiDefault() {
		return GEN4_DOWNLOAD_VIA_API_DEFAULT;
	}

	public static String getGeolocationEndpoint() {
		return getString(GEOLOCATION_ENDPOINT_KEY, GEOLOCATION_ENDPOINT_DEFAULT);
	}

	/**
	 * The GPS folder under the root folder while unset; this class has no setter for it.
	 */
	public static String getGpsFilesDirectory() {
		return getString(GPS_FILES_DIRECTORY_KEY, GPS_FILES_DIRECTORY_DEFAULT);
	}

	public static double getGravity() {
		return getDouble(GRAVITY_KEY, GRAVITY_DEFAULT);
	}

	public static String getHexFilesDirectory() {
		return getString(HEX_FILES_DIRECTORY_KEY, HEX_FILES_DIRECTORY_DEFAULT);
	}

	/**
	 * LocalDate.parse accepts only ISO text such as 2000-01-01. Stored text in any other form
	 * makes this throw DateTimeParseException rather than fall back, because the default applies
	 * only to a missing key.
	 */
	public static LocalDate getHiddenChannelApprovalCutoff() {
		return LocalDate.parse(getString(HIDDEN_CHANNEL_APPROVAL_CUTOFF_KEY, HIDDEN_CHANNEL_APPROVAL_CUTOFF_DEFAULT.toString()));
	}

	public static LocalDate getHiddenChannelApprovalCutoffDefault() {
		return HIDDEN_CHANNEL_APPROVAL_CUTOFF_DEFAULT;
	}

	public static double getHydrostaticPressure() {
		return getDouble(HYDROSTATIC_PRESSURE_KEY, HYDROSTATIC_PRESSURE_DEFAULT);
	}

	public static double getHydrostaticPressureDefault() {
		return HYDROSTATIC_PRESSURE_DEFAULT;
	}

	/**
	 * Per-id int, 0 while unset; a stored value that isn't an int also reads as 0.
	 */
	public static int getIncomingSocketPumpSoftwareControl(String id) {
		return getInt(INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL_KEY + "." + id, 0);
	}

	/**
	 * 10 while unset; there is no setter here, so only the preference store or a direct setInt
	 * changes it.
	 */
	public static int getInputTimeout() {
		return getInt(INPUT_TIMEOUT_KEY, INPUT_TIMEOUT_DEFAULT);
	}

	public static String getKwPcalDbEndpoint() {
		return getString(KW_PCAL_DB_ENDPOINT_KEY, KW_PCAL_DB_ENDPOINT_DEFAULT);
	}

	public static String getKwPcalDbEndpointDefault() {
		return KW_PCAL_DB_ENDPOINT_DEFAULT;
	}

	/**
	 * The user's home folder until a chart location is saved with setLastChartDirectory.
	 */
	public static String getLastChartDirectory() {
		return getString(LAST_CHART_DIRECTORY_KEY, LAST_CHART_DIRECTORY_DEFAULT);
	}

	public static String getLastChartName() {
		return getString(LAST_CHART_NAME_KEY, LAST_CHART_NAME_DEFAULT);
	}

	public static String getLastDataDirectory() {
		return getString(LAST_DATA_DIRECTORY_KEY, LAST_DATA_DIRECTORY_DEFAULT);
	}

	/**
	 * Empty while unset; setLastDataTypeOpened writes it.
	 */
	public static String getLastDataTypeOpened() {
		return getString(LAST_DATA_TYPE_OPENED_KEY, LAST_DATA_TYPE_OPENED_DEFAULT);
	}

	/**
	 * Keyed by device type rather than by serial. setLastInstrumentIPAddress writes host:port
	 * here, and an unset type reads as the fixed loopback address on port 2222.
	 */
	public static String getLastInstrumentIPAddress(String id) {
		return getString(LAST_INSTRUMENT_IP_ADDRESS_KEY + "." + id, "127.0.0.1:2222");
	}

	/**
	 * Gives the same literal the getter above falls back to, whatever device type is passed.
	 */
	public static String getLastInstrumentIPAddressDefault(String id) {
		return "127.0.0.1:2222";
	}

	public static double getLatitude() {
		return getDouble(LATITUDE_KEY, LATITUDE_DEFAULT);
	}

	public static double getLatitudeDefault() {
		return LATITUDE_DEFAULT;
	}

	/**
	 * 100000 while unset; setLivePlotSampleCountLimit writes the same key.
	 */
	public static int getLivePlotSampleCountLimit() {
		return getInt(LIVE_PLOT_SAMPLE_COUNT_LIMIT_KEY, LIVE_PLOT_SAMPLE_COUNT_LIMIT_DEFAULT);
	}

	public static int getLivePlotSampleCountLimitDefault() {
		return LIVE_PLOT_SAMPLE_COUNT_LIMIT_DEFAULT;
	}

	/**
	 * Takes an Integer id, so id 3 reads "livePlotStreamGraphLimit.3" and a null id reads
	 * "livePlotStreamGraphLimit.null"; an unset key gives 10.
	 */
	public static int getLivePlotStreamGraphLimitForInstrument(Integer id) {
		return getInt(LIVE_PLOT_STREAM_GRAPH_LIMIT_KEY + "." + id, 10);
	}

	/**
	 * Key for the preference store or a change listener to reach the lock flag.
	 */
	public static String getLockUpdatesStreamKey() {
		return LOCK_UPDATES_STREAM_KEY;
	}

	public static String getLogFileDirectory() {
		return getString(LOG_FILE_DIRECTORY_KEY, LOG_FILE_DIRECTORY_DEFAULT);
	}

	public static String getLogFileDirectoryDefault() {
		return LOG_FILE_DIRECTORY_DEFAULT;
	}

	public static String getLogFileDirectoryKey() {
		return LOG_FILE_DIRECTORY_KEY;
	}

	public static int getLogFileSize() {
		return getInt(LOG_FILE_SIZE_KEY, LOG_FILE_SIZE_DEFAULT);
	}

	public static int getLogFileSizeDefault() {
		return LOG_FILE_SIZE_DEFAULT;
	}

	public static double getLongitude() {
		return getDouble(LONGITUDE_KEY, LONGITUDE_DEFAULT);
	}

	public static double getLongitudeDefault() {
		return LONGITUDE_DEFAULT;
	}

	/**
	 * 10 while unset; this averaging time is one value for all instruments, whereas the pump
	 * timings below are kept per serial.
	 */
	public static int getMS310AveragingTime() {
		return getInt(MS310_AVERAGING_TIME_KEY, MS310_AVERAGING_TIME_DEFAULT);
	}

	public static int getMS310AveragingTimeDefault() {
		return MS310_AVERAGING_TIME_DEFAULT;
	}

	public static int getMS310GraphLimit() {
		return getInt(MS310_GRAPH_LIMIT_KEY, MS310_GRAPH_LIMIT_DEFAULT);
	}

	public static int getMS310GraphLimitDefault() {
		return MS310_GRAPH_LIMIT_DEFAULT;
	}

	/**
	 * The per-serial pump getters fall back to literals written only in their own bodies: 1 for
	 * the cycle count, 60 for the interval, and 10 for each fill and flush time. Changing one of
	 * these defaults means editing the getter, not getDefaults.
	 */
	public static int getMS310PumpAutoCycleCount(String id) {
		return getInt(MS310_PUMP_AUTO_CYCLE_COUNT_KEY + "." + id, 1);
	}

	/**
	 * setMS310PumpCycleInterval writes this key from a long that is cast to int.
	 */
	public static int getMS310PumpCycleInterval(String id) {
		return getInt(MS310_PUMP_CYCLE_INTERVAL_KEY + "." + id, 60);
	}

	public static int getMS310PumpFillTime(String id) {
		return getInt(MS310_PUMP_FILL_TIME_KEY + "." + id, 10);
	}

	public static int getMS310PumpFlushTime(String id) {
		return getInt(MS310_PUMP_FLUSH_TIME_KEY + "." + id, 10);
	}

	public static int getMS310PumpStandardFillTime(String id) {
		return getInt(MS310_PUMP_STANDARD_FILL_TIME_KEY + "." + id, 10);
	}

	public static int getMS310PumpStandardFlushTime(String id) {
		return getInt(MS310_PUMP_STANDARD_FLUSH_TIME_KEY + "." + id, 10);
	}

	/**
	 * 60 while unset, written by setMS310SampleStoreInterval.
	 */
	public static int getMS310SampleStoreInterval() {
		return getInt(MS310_SAMPLE_STORE_INTERVAL_KEY, MS310_SAMPLE_STORE_INTERVAL_DEFAULT);
	}

	public static int getMS310SampleStoreIntervalDefault() {
		return MS310_SAMPLE_STORE_INTERVAL_DEFAULT;
	}

	/**
	 * A double read with getDouble; 0.002 while unset.
	 */
	public static double getMS310ValidDataThreshold() {
		return getDouble(MS310_VALID_DATA_THRESHOLD_KEY, MS310_VALID_DATA_THRESHOLD_DEFAULT);
	}

	public static double getMS310ValidDataThresholdDefault() {
		return MS310_VALID_DATA_THRESHOLD_DEFAULT;
	}

	/**
	 * Per-serial counterpart of getDisableUpdateForTwoWeeksStartDate, written by the two-argument
	 * setDisableUpdateMessageForTwoWeeksDate; 0 while unset.
	 */
	public static long getMagicSchemeUpdateMessageForTwoWeeksStartDate(String id) {
		return getLong(MAGIC_SCHEME_UPDATE_MESSAGE_FOR_TWO_WEEKS_START_DATE_KEY + "." + id, 0L);
	}

	public static String getMarketingEndpoint() {
		return getString(MARKETING_ENDPOINT_KEY, MARKETING_ENDPOINT_DEFAULT);
	}

	public static String getMarketingEndpointDefault() {
		return MARKETING_ENDPOINT_DEFAULT;
	}

	public static double getMicrosalinometerAbsoluteSalinityAnomaly() {
		return getDouble(MICROSALINOMETER_ABSOLUTE_SALINITY_ANOMALY_KEY, MICROSALINOMETER_ABSOLUTE_SALINITY_ANOMALY_DEFAULT);
	}

	/**
	 * Empty while unset; setNetworkDeviceType writes it as free text.
	 */
	public static String getNetworkDeviceType() {
		return getString(NETWORK_DEVICE_TYPE_KEY, NETWORK_DEVICE_TYPE_DEFAULT);
	}

	/**
	 * Read with getInt; unset gives 1000000, and the matching Default getter returns that constant
	 * without reading the node.
	 */
	public static int getNumberOfSamplesToLoad() {
		return getInt(NUMBER_OF_SAMPLES_TO_LOAD_KEY, NUMBER_OF_SAMPLES_TO_LOAD_DEFAULT);
	}

	public static int getNumberOfSamplesToLoadDefault() {
		return NUMBER_OF_SAMPLES_TO_LOAD_DEFAULT;
	}

	public static double getOffsetFromUtc() {
		return getDouble(OFFSET_FROM_UTC_KEY, OFFSET_FROM_UTC_DEFAULT);
	}

	public static String getOpHHighBufferBatch() {
		return getString(OP_H_HIGH_BUFFER_BATCH_KEY, OP_H_HIGH_BUFFER_BATCH_DEFAULT);
	}

	public static String getOpHLowBufferBatch() {
		return getString(OP_H_LOW_BUFFER_BATCH_KEY, OP_H_LOW_BUFFER_BATCH_DEFAULT);
	}

	/**
	 * An index read with getInt, 0 while unset. This class checks it against no list, so an
	 * out-of-range index stored by the setter comes back unchanged.
	 */
	public static int getOptodeDissolvedOxygenConcentrationUnitsIndex() {
		return getInt(OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT);
	}

	public static int getOptodeDissolvedOxygenConcentrationUnitsIndexDefault() {
		return OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT;
	}

	/**
	 * Per-id int, 0 while unset; written by setOutgoingSocketDataStream for the same id.
	 */
	public static int getOutgoingSocketDataStream(String id) {
		return getInt(OUTGOING_SOCKET_DATA_STREAM_KEY + "." + id, 0);
	}

	public static int getOxyguardDissolvedOxygenConcentrationUnitsIndex() {
		return getInt(OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT);
	}

	public static int getOxyguardDissolvedOxygenConcentrationUnitsIndexDefault() {
		return OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT;
	}

	public static int getPcalBarometerId() {
		return getInt(PCAL_BAROMETER_ID_KEY, PCAL_BAROMETER_ID_DEFAULT);
	}

	public static int getPcalBarometerIdDefault() {
		return PCAL_BAROMETER_ID_DEFAULT;
	}

	public static String getPcalDbEndpoint() {
		return getString(PCAL_DB_ENDPOINT_KEY, PCAL_DB_ENDPOINT_DEFAULT);
	}

	public static String getPcalDbEndpointDefault() {
		return PCAL_DB_ENDPOINT_DEFAULT;
	}

	/**
	 * 10 while unset; the external plateau size above is a separate key with its own default, also
	 * 10.
	 */
	public static int getPlateauGenerationSize() {
		return getInt(PLATEAU_GENERATION_SIZE_KEY, PLATEAU_GENERATION_SIZE_DEFAULT);
	}

	public static int getPlateauGenerationSizeDefault() {
		return PLATEAU_GENERATION_SIZE_DEFAULT;
	}

	public static String getPressureCalibrationCertificateDirectory() {
		return getString(PRESSURE_CALIBRATION_CERTIFICATE_DIRECTORY_KEY, PRESSURE_CALIBRATION_CERTIFICATE_DIRECTORY_DEFAULT);
	}

	/**
	 * The three processing sizes are independent int settings, and none is checked against the
	 * others here.
	 */
	public static int getProcessingBatchSize() {
		return getInt(PROCESSING_BATCH_SIZE_KEY, PROCESSING_BATCH_SIZE_DEFAULT);
	}

	public static int getProcessingBatchSizeDefault() {
		return PROCESSING_BATCH_SIZE_DEFAULT;
	}

	public static int getProcessingMaxChunkSize() {
		return getInt(PROCESSING_MAX_CHUNK_SIZE_KEY, PROCESSING_MAX_CHUNK_SIZE_DEFAULT);
	}

	public static int getProcessingMaxChunkSizeDefault() {
		return PROCESSING_MAX_CHUNK_SIZE_DEFAULT;
	}

	public static int getProcessingSampleBatchSize() {
		return getInt(PROCESSING_SAMPLE_BATCH_SIZE_KEY, PROCESSING_SAMPLE_BATCH_SIZE_DEFAULT);
	}

	public static int getProcessingSampleBatchSizeDefault() {
		return PROCESSING_SAMPLE_BATCH_SIZE_DEFAULT;
	}

	/**
	 * Key of the validation check flag, handed out for code that edits or watches the flag by
	 * name.
	 */
	public static String getQualityControlCalibrationValidationCheckKey() {
		return QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_KEY;
	}

	/**
	 * Per-id int, 0 while unset; setRFLatency writes the same key.
	 */
	public static int getRFLatency(String id) {
		return getInt(RF_LATENCY_KEY + "." + id, 0);
	}

	public static double getRadiometerImmersionCoefficient() {
		return getDouble(RADIOMETER_IMMERSION_COEFFICIENT_KEY, RADIOMETER_IMMERSION_COEFFICIENT_DEFAULT);
	}

	public static double getRadiometerImmersionCoefficientDefault() {
		return RADIOMETER_IMMERSION_COEFFICIENT_DEFAULT;
	}

	/**
	 * Written by setRealtimeFilesDirectory; unset gives the Realtime folder under the root folder.
	 */
	public static String getRealtimeDirectory() {
		return getString(REALTIME_DIRECTORY_KEY, REALTIME_DIRECTORY_DEFAULT);
	}

	public static String getRealtimeDirectoryDefault() {
		return REALTIME_DIRECTORY_DEFAULT;
	}

	public static String getRealtimeDirectoryKey() {
		return REALTIME_DIRECTORY_KEY;
	}

	public static int getRinkoDissolvedOxygenConcentrationUnitsIndex() {
		return getInt(RINKO_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, RINKO_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT);
	}

	public static int getRinkoDissolvedOxygenConcentrationUnitsIndexDefault() {
		return RINKO_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT;
	}

	public static String getSalesforceProfileEndpoint() {
		return getString(SALESFORCE_PROFILE_ENDPOINT_KEY, SALESFORCE_PROFILE_ENDPOINT_DEFAULT);
	}

	public static String getSalesforceProfileEndpointDefault() {
		return SALESFORCE_PROFILE_ENDPOINT_DEFAULT;
	}

	/**
	 * 35.0 while unset, from the same constant getSalinityWhenNoSensorDefault returns.
	 */
	public static double getSalinityWhenNoSensor() {
		return getDouble(SALINITY_WHEN_NO_SENSOR_KEY, SALINITY_WHEN_NO_SENSOR_DEFAULT);
	}

	public static double getSalinityWhenNoSensorDefault() {
		return SALINITY_WHEN_NO_SENSOR_DEFAULT;
	}

	/**
	 * Returns the raw text, as getClientLogLevel does; no log4j Level is made here.
	 */
	public static String getServerLogLevel() {
		return getString(SERVER_LOG_LEVEL_KEY, SERVER_LOG_LEVEL_DEFAULT);
	}

	public static String getServerLogLevelPreferenceKey() {
		return SERVER_LOG_LEVEL_KEY;
	}

	public static String getServiceRequestEndpoint() {
		return getString(SERVICE_REQUEST_ENDPOINT_KEY, SERVICE_REQUEST_ENDPOINT_DEFAULT);
	}

	public static String getServiceRequestEndpointDefault() {
		return SERVICE_REQUEST_ENDPOINT_DEFAULT;
	}

	public static double getSpecificConductivityTemperatureCorrectionCoefficient() {
		return getDouble(SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION_COEFFICIENT_KEY, SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION_COEFFICIENT_DEFAULT);
	}

	/**
	 * Written by setSpeedOfSoundMethodCalculationMethodIndex; 0 while unset.
	 */
	public static int getSpeedOfSoundCalculationMethodIndex() {
		return getInt(SPEED_OF_SOUND_CALCULATION_METHOD_INDEX_KEY, SPEED_OF_SOUND_CALCULATION_METHOD_INDEX_DEFAULT);
	}

	public static int getSpeedOfSoundCalculationMethodIndexDefault() {
		return SPEED_OF_SOUND_CALCULATION_METHOD_INDEX_DEFAULT;
	}

	public static int getTcalBarometerId() {
		return getInt(TCAL_BAROMETER_ID_KEY, TCAL_BAROMETER_ID_DEFAULT);
	}

	public static int getTcalBarometerIdDefault() {
		return TCAL_BAROMETER_ID_DEFAULT;
	}

	/**
	 * Host and port text like the other database endpoints; the Pg variant below has its own key
	 * and default.
	 */
	public static String getTcalDbEndpoint() {
		return getString(TCAL_DB_ENDPOINT_KEY, TCAL_DB_ENDPOINT_DEFAULT);
	}

	public static String getTcalDbEndpointDefault() {
		return TCAL_DB_ENDPOINT_DEFAULT;
	}

	public static String getTcalPgDbEndpoint() {
		return getString(TCAL_PG_DB_ENDPOINT_KEY, TCAL_PG_DB_ENDPOINT_DEFAULT);
	}

	public static String getTcalPgDbEndpointDefault() {
		return TCAL_PG_DB_ENDPOINT_DEFAULT;
	}

	public static String getTemperatureCalibrationBatchReportDirectory() {
		return getString(TEMPERATURE_CALIBRATION_BATCH_REPORT_DIRECTORY_KEY, TEMPERATURE_CALIBRATION_BATCH_REPORT_DIRECTORY_DEFAULT);
	}

	public static double getTemperatureCalibrationGraphVerticalRange() {
		return getDouble(TEMPERATURE_CALIBRATION_GRAPH_VERTICAL_RANGE_KEY, TEMPERATURE_CALIBRATION_GRAPH_VERTICAL_RANGE_DEFAULT);
	}

	public static double getTemperatureCalibrationGraphVerticalRangeDefault() {
		return TEMPERATURE_CALIBRATION_GRAPH_VERTICAL_RANGE_DEFAULT;
	}

	/**
	 * Written by setTemperatureCalibrationDefaultSettlingTime; read with getLong, so values beyond
	 * int range are kept whole.
	 */
	public static long getTemperatureCalibrationSettlingTime() {
		return getLong(TEMPERATURE_CALIBRATION_SETTLING_TIME_KEY, TEMPERATURE_CALIBRATION_SETTLING_TIME_DEFAULT);
	}

	public static long getTemperatureCalibrationSettlingTimeDefault() {
		return TEMPERATURE_CALIBRATION_SETTLING_TIME_DEFAULT;
	}

	public static double getTemperatureWhenNoSensor() {
		return getDouble(TEMPERATURE_WHEN_NO_SENSOR_KEY, TEMPERATURE_WHEN_NO_SENSOR_DEFAULT);
	}

	public static double getTemperatureWhenNoSensorDefault() {
		return TEMPERATURE_WHEN_NO_SENSOR_DEFAULT;
	}

	/**
	 * An unset transport reads as the LOGGER name, which is also what setTransportToNormal writes,
	 * so a transport that was never configured and one set back to normal read the same.
	 */
	public static String getTranportDeviceType(String id) {
		return getString(TRANSPORT_DEVICE_TYPE_KEY + "." + id, DeviceType.LOGGER.getName());
	}

	/**
	 * Both translation folders default to the user's home, read once when the class initialises.
	 */
	public static String getTranslationsImportDir() {
		return getString(TRANSLATIONS_IMPORT_DIR_KEY, TRANSLATIONS_IMPORT_DIR_DEFAULT);
	}

	public static String getTranslationsSaveDir() {
		return getString(TRANSLATIONS_SAVE_DIR_KEY, TRANSLATIONS_SAVE_DIR_DEFAULT);
	}

	public static String getUpdateSiteCustomer() {
		return getString(UPDATE_SITE_CUSTOMER_KEY, UPDATE_SITE_CUSTOMER_DEFAULT);
	}

	public static String getUpdateSiteCustomerTest() {
		return getString(UPDATE_SITE_CUSTOMER_TEST_KEY, UPDATE_SITE_CUSTOMER_TEST_DEFAULT);
	}

	public static String getUpdateSiteDeveloper() {
		return getString(UPDATE_SITE_DEVELOPER_KEY, UPDATE_SITE_DEVELOPER_DEFAULT);
	}

	/**
	 * Unset, this gives "" because its default is empty; setUpdateSiteDeveloperTest is the only
	 * update-site setter in this class.
	 */
	public static String getUpdateSiteDeveloperTest() {
		return getString(UPDATE_SITE_DEVELOPER_TEST_KEY, UPDATE_SITE_DEVELOPER_TEST_DEFAULT);
	}

	public static String getUpdateSiteDeveloperTestDefault() {
		return UPDATE_SITE_DEVELOPER_TEST_DEFAULT;
	}

	public static String getUpdateSiteInternal() {
		return getString(UPDATE_SITE_INTERNAL_KEY, UPDATE_SITE_INTERNAL_DEFAULT);
	}

	public static String getUpdateSiteInternalTest() {
		return getString(UPDATE_SITE_INTERNAL_TEST_KEY, UPDATE_SITE_INTERNAL_TEST_DEFAULT);
	}

	public static String getUpdateSiteQualityAssurance() {
		return getString(UPDATE_SITE_QUALITY_ASSURANCE_KEY, UPDATE_SITE_QUALITY_ASSURANCE_DEFAULT);
	}

	/**
	 * Returns whatever text is stored, checked against nothing; the isUse...UpdateStream methods
	 * compare it with the four stream values.
	 */
	public static String getUpdatesStream() {
		return getString(UPDATES_STREAM_KEY, UPDATES_STREAM_DEFAULT);
	}

	public static String getUpdatesStreamKey() {
		return UPDATES_STREAM_KEY;
	}

	/**
	 * Written by setUseSqliteForPcalDb; false while unset.
	 */
	public static boolean getUseSqlitePcalDb() {
		return getBoolean(USE_SQLITE_PCAL_DB_KEY, USE_SQLITE_PCAL_DB_DEFAULT);
	}

	public static boolean getUseSqlitePcalDbDefault() {
		return USE_SQLITE_PCAL_DB_DEFAULT;
	}

	public static String getUserEmailAddress() {
		return getString(USER_EMAIL_ADDRESS_KEY, USER_EMAIL_ADDRESS_DEFAULT);
	}

	public static String getUserName() {
		return getString(USER_NAME_KEY, USER_NAME_DEFAULT);
	}

	public static String getWinchFilesDirectory() {
		return getString(WINCH_FILES_DIRECTORY_KEY, WINCH_FILES_DIRECTORY_DEFAULT);
	}

	public static String getXcalPgDbEndpoint() {
		return getString(XCAL_PG_DB_ENDPOINT_KEY, XCAL_PG_DB_ENDPOINT_DEFAULT);
	}

	/**
	 * Read with getBoolean, which takes "true" or "false" in any case; other text, such as "yes"
	 * or "1", gives the default, here false.
	 */
	public static boolean isAdvancedCalibrationControlsEnabled() {
		return getBoolean(ADVANCED_CALIBRATION_CONTROLS_ENABLED_KEY, ADVANCED_CALIBRATION_CONTROLS_ENABLED_DEFAULT);
	}

	public static boolean isAdvancedCalibrationControlsEnabledDefault() {
		return ADVANCED_CALIBRATION_CONTROLS_ENABLED_DEFAULT;
	}

	public static boolean isAdvancedSamplingControlsEnabled() {
		return getBoolean(ADVANCED_SAMPLING_CONTROLS_ENABLED_KEY, ADVANCED_SAMPLING_CONTROLS_ENABLED_DEFAULT);
	}

	public static boolean isAdvancedSamplingControlsEnabledDefault() {
		return ADVANCED_SAMPLING_CONTROLS_ENABLED_DEFAULT;
	}

	/**
	 * False while unset; this class has no setter for the key, so it changes only through the
	 * preference store or setBoolean.
	 */
	public static boolean isAdvancedUser() {
		return getBoolean(ADVANCED_USER_KEY, ADVANCED_USER_DEFAULT);
	}

	public static boolean isAlwaysDownloadEntireMemory() {
		return getBoolean(ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY, ALWAYS_DOWNLOAD_ENTIRE_MEMORY_DEFAULT);
	}

	public static boolean isAutoAppendDownload() {
		return getBoolean(AUTO_APPEND_DOWNLOAD_KEY, AUTO_APPEND_DOWNLOAD_DEFAULT);
	}

	public static boolean isAutoAppendDownloadDefault() {
		return AUTO_APPEND_DOWNLOAD_DEFAULT;
	}

	/**
	 * One of the boolean settings whose default is true, so an unset key reads as enabled.
	 */
	public static boolean isAutoDeployOpenOnDownload() {
		return getBoolean(AUTO_DEPLOY_OPEN_ON_DOWNLOAD_KEY, AUTO_DEPLOY_OPEN_ON_DOWNLOAD_DEFAULT);
	}

	public static boolean isAutoDeployOpenOnDownloadDefault() {
		return AUTO_DEPLOY_OPEN_ON_DOWNLOAD_DEFAULT;
	}

	public static boolean isCalibrationExpiryCheckEnabled() {
		return getBoolean(CALIBRATION_EXPIRY_CHECK_ENABLED_KEY, CALIBRATION_EXPIRY_CHECK_ENABLED_DEFAULT);
	}

	/**
	 * False while unset; the two thresholds above are read separately by their own getters.
	 */
	public static boolean isCastDetectionEnabled() {
		return getBoolean(CAST_DETECTION_ENABLED_KEY, CAST_DETECTION_ENABLED_DEFAULT);
	}

	public static boolean isDisableUpdateMessagesIndefinitely() {
		return getBoolean(DISABLE_UPDATE_MESSAGES_INDEFINITELY_KEY, DISABLE_UPDATE_MESSAGES_INDEFINITELY_DEFAULT);
	}

	public static boolean isDissolvedOxygenSaturation() {
		return getBoolean(DISSOLVED_OXYGEN_SATURATION_KEY, DISSOLVED_OXYGEN_SATURATION_DEFAULT);
	}

	public static boolean isDissolvedOxygenSaturationDefault() {
		return DISSOLVED_OXYGEN_SATURATION_DEFAULT;
	}

	public static boolean isDownloadScheduleEnabled() {
		return getBoolean(DOWNLOAD_SCHEDULE_ENABLED_KEY, DOWNLOAD_SCHEDULE_ENABLED_DEFAULT);
	}

	public static boolean isDownloadScheduleEnabledDefault() {
		return DOWNLOAD_SCHEDULE_ENABLED_DEFAULT;
	}

	public static boolean isEnableConductivityCorrection() {
		return getBoolean(ENABLE_CONDUCTIVITY_CORRECTION_KEY, ENABLE_CONDUCTIVITY_CORRECTION_DEFAULT);
	}

	public static boolean isEnableConductivityCorrectionDefault() {
		return ENABLE_CONDUCTIVITY_CORRECTION_DEFAULT;
	}

	public static boolean isEnableDensityAnomaly() {
		return getBoolean(ENABLE_DENSITY_ANOMALY_KEY, ENABLE_DENSITY_ANOMALY_DEFAULT);
	}

	public static boolean isEnableDensityAnomalyDefault() {
		return ENABLE_DENSITY_ANOMALY_DEFAULT;
	}

	public static boolean isEnableDissolvedOxygen() {
		return getBoolean(ENABLE_DISSOLVED_OXYGEN_KEY, ENABLE_DISSOLVED_OXYGEN_DEFAULT);
	}

	public static boolean isEnableDissolvedOxygenDefault() {
		return ENABLE_DISSOLVED_OXYGEN_DEFAULT;
	}

	public static boolean isEnableSalinity() {
		return getBoolean(ENABLE_SALINITY_KEY, ENABLE_SALINITY_DEFAULT);
	}

	public static boolean isEnableSalinityDefault() {
		return ENABLE_SALINITY_DEFAULT;
	}

	public static boolean isEnableSpecificConductivity() {
		return getBoolean(ENABLE_SPECIFIC_CONDUCTIVITY_KEY, ENABLE_SPECIFIC_CONDUCTIVITY_DEFAULT);
	}

	public static boolean isEnableSpecificConductivityDefault() {
		return ENABLE_SPECIFIC_CONDUCTIVITY_DEFAULT;
	}

	public static boolean isEnableSpeedOfSound() {
		return getBoolean(ENABLE_SPEED_OF_SOUND_KEY, ENABLE_SPEED_OF_SOUND_DEFAULT);
	}

	public static boolean isEnableSpeedOfSoundDefault() {
		return ENABLE_SPEED_OF_SOUND_DEFAULT;
	}

	/**
	 * Reads ENABLE_DEPTH_KEY, the key setEnableDepth writes.
	 */
	public static boolean isEnabledDepth() {
		return getBoolean(ENABLE_DEPTH_KEY, ENABLE_DEPTH_DEFAULT);
	}

	public static boolean isEnabledDepthDefault() {
		return ENABLE_DEPTH_DEFAULT;
	}

	public static boolean isExportNetCDFSalinityinGenericUnitsEnabled() {
		return getBoolean(EXPORT_NET_CDF_SALINITYIN_GENERIC_UNITS_ENABLED_KEY, EXPORT_NET_CDF_SALINITYIN_GENERIC_UNITS_ENABLED_DEFAULT);
	}

	public static boolean isExportNetCDFSalinityinGenericUnitsEnabledDefault() {
		return EXPORT_NET_CDF_SALINITYIN_GENERIC_UNITS_ENABLED_DEFAULT;
	}

	public static boolean isExportRawDataEnabled() {
		return getBoolean(EXPORT_RAW_DATA_ENABLED_KEY, EXPORT_RAW_DATA_ENABLED_DEFAULT);
	}

	public static boolean isExportRawDataEnabledDefault() {
		return EXPORT_RAW_DATA_ENABLED_DEFAULT;
	}

	public static boolean isFactoryRuskinChoosesCorrectionChannelsEnabled() {
		return getBoolean(FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_KEY, FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_DEFAULT);
	}

	public static boolean isFactoryRuskinChoosesCorrectionChannelsEnabledDefault() {
		return FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_DEFAULT;
	}

	public static boolean isGroupSimilarChannelsAxis() {
		return getBoolean(GROUP_SIMILAR_CHANNELS_AXIS_KEY, GROUP_SIMILAR_CHANNELS_AXIS_DEFAULT);
	}

	public static boolean isGroupSimilarChannelsAxisDefault() {
		return GROUP_SIMILAR_CHANNELS_AXIS_DEFAULT;
	}

	public static boolean isHalfTR1060CurrentValuesEnabled() {
		return getBoolean(HALF_TR1060_CURRENT_VALUES_ENABLED_KEY, HALF_TR1060_CURRENT_VALUES_ENABLED_DEFAULT);
	}

	/**
	 * Each hide flag is its own key; writing the all-derived or all-measured flag does not change
	 * any of the per-type hide flags.
	 */
	public static boolean isHideAllDerivedChannels() {
		return getBoolean(HIDE_ALL_DERIVED_CHANNELS_KEY, HIDE_ALL_DERIVED_CHANNELS_DEFAULT);
	}

	public static boolean isHideAllDerivedChannelsDefault() {
		return HIDE_ALL_DERIVED_CHANNELS_DEFAULT;
	}

	public static boolean isHideAllMeasuredChannels() {
		return getBoolean(HIDE_ALL_MEASURED_CHANNELS_KEY, HIDE_ALL_MEASURED_CHANNELS_DEFAULT);
	}

	public static boolean isHideConductivityChannels() {
		return getBoolean(HIDE_CONDUCTIVITY_CHANNELS_KEY, HIDE_CONDUCTIVITY_CHANNELS_DEFAULT);
	}

	public static boolean isHideConductivityChannelsDefault() {
		return HIDE_CONDUCTIVITY_CHANNELS_DEFAULT;
	}

	public static boolean isHideDensityAnomalyChannels() {
		return getBoolean(HIDE_DENSITY_ANOMALY_CHANNELS_KEY, HIDE_DENSITY_ANOMALY_CHANNELS_DEFAULT);
	}

	public static boolean isHideDensityAnomalyChannelsDefault() {
		return HIDE_DENSITY_ANOMALY_CHANNELS_DEFAULT;
	}

	public static boolean isHideDepthChannels() {
		return getBoolean(HIDE_DEPTH_CHANNELS_KEY, HIDE_DEPTH_CHANNELS_DEFAULT);
	}

	public static boolean isHideDepthChannelsDefault() {
		return HIDE_DEPTH_CHANNELS_DEFAULT;
	}

	public static boolean isHideDissolvedO2Channels() {
		return getBoolean(HIDE_DISSOLVED_O2_CHANNELS_KEY, HIDE_DISSOLVED_O2_CHANNELS_DEFAULT);
	}

	public static boolean isHideDissolvedO2ChannelsDefault() {
		return HIDE_DISSOLVED_O2_CHANNELS_DEFAULT;
	}

	public static boolean isHideDissolvedO2DerivedChannels() {
		return getBoolean(HIDE_DISSOLVED_O2_DERIVED_CHANNELS_KEY, HIDE_DISSOLVED_O2_DERIVED_CHANNELS_DEFAULT);
	}

	public static boolean isHideDissolvedO2DerivedChannelsDefault() {
		return HIDE_DISSOLVED_O2_DERIVED_CHANNELS_DEFAULT;
	}

	public static boolean isHideDistanceChannels() {
		return getBoolean(HIDE_DISTANCE_CHANNELS_KEY, HIDE_DISTANCE_CHANNELS_DEFAULT);
	}

	public static boolean isHideDistanceChannelsDefault() {
		return HIDE_DISTANCE_CHANNELS_DEFAULT;
	}

	public static boolean isHideDistanceDerivedChannels() {
		return getBoolean(HIDE_DISTANCE_DERIVED_CHANNELS_KEY, HIDE_DISTANCE_DERIVED_CHANNELS_DEFAULT);
	}

	public static boolean isHideDistanceDerivedChannelsDefault() {
		return HIDE_DISTANCE_DERIVED_CHANNELS_DEFAULT;
	}

	public static boolean isHideFluorometryChannels() {
		return getBoolean(HIDE_FLUOROMETRY_CHANNELS_KEY, HIDE_FLUOROMETRY_CHANNELS_DEFAULT);
	}

	public static boolean isHideFluorometryChannelsDefault() {
		return HIDE_FLUOROMETRY_CHANNELS_DEFAULT;
	}

	/**
	 * hideMeasuredChannels and hideAllMeasuredChannels are separate keys, read and written
	 * independently.
	 */
	public static boolean isHideMeasuredChannels() {
		return getBoolean(HIDE_MEASURED_CHANNELS_KEY, HIDE_MEASURED_CHANNELS_DEFAULT);
	}

	public static boolean isHideMeasuredChannelsDefault() {
		return HIDE_MEASURED_CHANNELS_DEFAULT;
	}

	public static boolean isHideOptodeChannels() {
		return getBoolean(HIDE_OPTODE_CHANNELS_KEY, HIDE_OPTODE_CHANNELS_DEFAULT);
	}

	public static boolean isHideOrpChannels() {
		return getBoolean(HIDE_ORP_CHANNELS_KEY, HIDE_ORP_CHANNELS_DEFAULT);
	}

	public static boolean isHideOrpChannelsDefault() {
		return HIDE_ORP_CHANNELS_DEFAULT;
	}

	public static boolean isHideParChannels() {
		return getBoolean(HIDE_PAR_CHANNELS_KEY, HIDE_PAR_CHANNELS_DEFAULT);
	}

	public static boolean isHideParChannelsDefault() {
		return HIDE_PAR_CHANNELS_DEFAULT;
	}

	public static boolean isHidePressureChannels() {
		return getBoolean(HIDE_PRESSURE_CHANNELS_KEY, HIDE_PRESSURE_CHANNELS_DEFAULT);
	}

	public static boolean isHidePressureChannelsDefault() {
		return HIDE_PRESSURE_CHANNELS_DEFAULT;
	}

	public static boolean isHidePressureDerivedChannels() {
		return getBoolean(HIDE_PRESSURE_DERIVED_CHANNELS_KEY, HIDE_PRESSURE_DERIVED_CHANNELS_DEFAULT);
	}

	public static boolean isHidePressureDerivedChannelsDefault() {
		return HIDE_PRESSURE_DERIVED_CHANNELS_DEFAULT;
	}

	public static boolean isHideQuartzPeriodChannels() {
		return getBoolean(HIDE_QUARTZ_PERIOD_CHANNELS_KEY, HIDE_QUARTZ_PERIOD_CHANNELS_DEFAULT);
	}

	public static boolean isHideQuartzPeriodChannelsDefault() {
		return HIDE_QUARTZ_PERIOD_CHANNELS_DEFAULT;
	}

	public static boolean isHideQuartzPressureChannels() {
		return getBoolean(HIDE_QUARTZ_PRESSURE_CHANNELS_KEY, HIDE_QUARTZ_PRESSURE_CHANNELS_DEFAULT);
	}

	public static boolean isHideQuartzPressureChannelsDefault() {
		return HIDE_QUARTZ_PRESSURE_CHANNELS_DEFAULT;
	}

	public static boolean isHideQuartzTemperatureChannels() {
		return getBoolean(HIDE_QUARTZ_TEMPERATURE_CHANNELS_KEY, HIDE_QUARTZ_TEMPERATURE_CHANNELS_DEFAULT);
	}

	public static boolean isHideQuartzTemperatureChannelsDefault() {
		return HIDE_QUARTZ_TEMPERATURE_CHANNELS_DEFAULT;
	}

	public static boolean isHideSalinityChannels() {
		return getBoolean(HIDE_SALINITY_CHANNELS_KEY, HIDE_SALINITY_CHANNELS_DEFAULT);
	}

	public static boolean isHideSalinityChannelsDefault() {
		return HIDE_SALINITY_CHANNELS_DEFAULT;
	}

	public static boolean isHideSpecificConductivityChannels() {
		return getBoolean(HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS_KEY, HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS_DEFAULT);
	}

	public static boolean isHideSpecificConductivityChannelsDefault() {
		return HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS_DEFAULT;
	}

	public static boolean isHideSpeedOfSoundChannels() {
		return getBoolean(HIDE_SPEED_OF_SOUND_CHANNELS_KEY, HIDE_SPEED_OF_SOUND_CHANNELS_DEFAULT);
	}

	public static boolean isHideSpeedOfSoundChannelsDefault() {
		return HIDE_SPEED_OF_SOUND_CHANNELS_DEFAULT;
	}

	public static boolean isHideTemperatureChannels() {
		return getBoolean(HIDE_TEMPERATURE_CHANNELS_KEY, HIDE_TEMPERATURE_CHANNELS_DEFAULT);
	}

	public static boolean isHideTemperatureChannelsDefault() {
		return HIDE_TEMPERATURE_CHANNELS_DEFAULT;
	}

	public static boolean isHideTransmittanceChannels() {
		return getBoolean(HIDE_TRANSMITTANCE_CHANNELS_KEY, HIDE_TRANSMITTANCE_CHANNELS_DEFAULT);
	}

	public static boolean isHideTransmittanceChannelsDefault() {
		return HIDE_TRANSMITTANCE_CHANNELS_DEFAULT;
	}

	public static boolean isHideTurbidityChannels() {
		return getBoolean(HIDE_TURBIDITY_CHANNELS_KEY, HIDE_TURBIDITY_CHANNELS_DEFAULT);
	}

	public static boolean isHideTurbidityChannelsDefault() {
		return HIDE_TURBIDITY_CHANNELS_DEFAULT;
	}

	public static boolean isHideVoltageChannels() {
		return getBoolean(HIDE_VOLTAGE_CHANNELS_KEY, HIDE_VOLTAGE_CHANNELS_DEFAULT);
	}

	public static boolean isHideVoltageChannelsDefault() {
		return HIDE_VOLTAGE_CHANNELS_DEFAULT;
	}

	public static boolean isHidepHChannels() {
		return getBoolean(HIDEP_H_CHANNELS_KEY, HIDEP_H_CHANNELS_DEFAULT);
	}

	public static boolean isHidepHChannelsDefault() {
		return HIDEP_H_CHANNELS_DEFAULT;
	}

	/**
	 * True while unset; there is no setter for it here.
	 */
	public static boolean isLocalServerContinuousSearchEnabled() {
		return getBoolean(LOCAL_SERVER_CONTINUOUS_SEARCH_ENABLED_KEY, LOCAL_SERVER_CONTINUOUS_SEARCH_ENABLED_DEFAULT);
	}

	/**
	 * Per-id flag, false while unset; setMRVUpgradePerformed writes it for the same id.
	 */
	public static boolean isMRVUpgradePerformed(String id) {
		return getBoolean(MRV_UPGRADE_PERFORMED_KEY + "." + id, false);
	}

	public static boolean isMS310AutoSampleStoreEnabled() {
		return getBoolean(MS310_AUTO_SAMPLE_STORE_ENABLED_KEY, MS310_AUTO_SAMPLE_STORE_ENABLED_DEFAULT);
	}

	public static boolean isMS310AutoSampleStoreEnabledDefault() {
		return MS310_AUTO_SAMPLE_STORE_ENABLED_DEFAULT;
	}

	/**
	 * Written by setMS310PumpCycleIntervalEnabled, which stores this flag; the cycle interval has
	 * its own key and getter.
	 */
	public static boolean isMS310PumpCycleEnabled(String id) {
		return getBoolean(MS310_PUMP_CYCLE_ENABLED_KEY + "." + id, false);
	}

	/**
	 * Unlike the other per-id pump flags, this one defaults to true when unset.
	 */
	public static boolean isMS310PumpFlushAndFillTheSame(String id) {
		return getBoolean(MS310_PUMP_FLUSH_AND_FILL_THE_SAME_KEY + "." + id, true);
	}

	public static boolean isMS310PumpSoftwareControlConfirmationRequestedEnabled(String id) {
		return getBoolean(MS310_PUMP_SOFTWARE_CONTROL_CONFIRMATION_REQUESTED_ENABLED_KEY + "." + id, false);
	}

	public static boolean isMS310PumpSoftwareControlEnabled(String id) {
		return getBoolean(MS310_PUMP_SOFTWARE_CONTROL_ENABLED_KEY + "." + id, false);
	}

	public static boolean isMicrosalinometerAbsoluteSalinityDisplay() {
		return getBoolean(MICROSALINOMETER_ABSOLUTE_SALINITY_DISPLAY_KEY, MICROSALINOMETER_ABSOLUTE_SALINITY_DISPLAY_DEFAULT);
	}

	public static boolean isMicrosalinometerPracticalSalinityDisplay() {
		return getBoolean(MICROSALINOMETER_PRACTICAL_SALINITY_DISPLAY_KEY, MICROSALINOMETER_PRACTICAL_SALINITY_DISPLAY_DEFAULT);
	}

	public static boolean isMicrosalinometerReferenceSalinityDisplay() {
		return getBoolean(MICROSALINOMETER_REFERENCE_SALINITY_DISPLAY_KEY, MICROSALINOMETER_REFERENCE_SALINITY_DISPLAY_DEFAULT);
	}

	public static boolean isOptodeDissolvedOxygenConcentration() {
		return getBoolean(OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_KEY, OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT);
	}

	public static boolean isOptodeDissolvedOxygenConcentrationDefault() {
		return OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT;
	}

	public static boolean isOxyguardDissolvedOxygenConcentration() {
		return getBoolean(OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_KEY, OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT);
	}

	public static boolean isOxyguardDissolvedOxygenConcentrationDefault() {
		return OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT;
	}

	public static boolean isPlateauGenerationFilteringZeros() {
		return getBoolean(PLATEAU_GENERATION_FILTERING_ZEROS_KEY, PLATEAU_GENERATION_FILTERING_ZEROS_DEFAULT);
	}

	public static boolean isPlateauGenerationFilteringZerosDefault() {
		return PLATEAU_GENERATION_FILTERING_ZEROS_DEFAULT;
	}

	/**
	 * Per-port flag, false while unset; written by setIsPortBlacklisted with the same id.
	 */
	public static boolean isPortBlacklisted(String id) {
		return getBoolean(PORT_BLACKLISTED_KEY + "." + id, false);
	}

	public static boolean isPostProcessFilterSpikes() {
		return getBoolean(POST_PROCESS_FILTER_SPIKES_KEY, POST_PROCESS_FILTER_SPIKES_DEFAULT);
	}

	/**
	 * Lets a change listener test an event key against this setting without the private constant;
	 * the test is exact, and a null key gives false.
	 */
	public static boolean isPostProcessFilterSpikesProperty(String key) {
		return POST_PROCESS_FILTER_SPIKES_KEY.equals(key);
	}

	public static boolean isPreviouslyConnectedRealtimeLogger() {
		return getBoolean(PREVIOUSLY_CONNECTED_REALTIME_LOGGER_KEY, PREVIOUSLY_CONNECTED_REALTIME_LOGGER_DEFAULT);
	}

	/**
	 * True while unset; getQualityControlCalibrationValidationCheckKey hands out its key for code
	 * that works by key.
	 */
	public static boolean isQualityControlCalibrationValidationCheckEnabled() {
		return getBoolean(QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_KEY, QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_DEFAULT);
	}

	public static boolean isQualityControlCalibrationValidationCheckEnabledDefault() {
		return QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_DEFAULT;
	}

	public static boolean isRemoveMagicScheme() {
		return getBoolean(REMOVE_MAGIC_SCHEME_KEY, REMOVE_MAGIC_SCHEME_DEFAULT);
	}

	/**
	 * Same exact key test as isPostProcessFilterSpikesProperty, for the magic scheme flag.
	 */
	public static boolean isRemoveMagicSchemeProperty(String key) {
		return REMOVE_MAGIC_SCHEME_KEY.equals(key);
	}

	public static boolean isRemoveSimLabel() {
		return getBoolean(REMOVE_SIM_LABEL_KEY, REMOVE_SIM_LABEL_DEFAULT);
	}

	public static boolean isRemoveSimLabelProperty(String key) {
		return REMOVE_SIM_LABEL_KEY.equals(key);
	}

	public static boolean isRinkoDissolvedOxygenConcentration() {
		return getBoolean(RINKO_DISSOLVED_OXYGEN_CONCENTRATION_KEY, RINKO_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT);
	}

	public static boolean isRinkoDissolvedOxygenConcentrationDefault() {
		return RINKO_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT;
	}

	/**
	 * The database validity flag is true while unset, so only an explicit write of false makes it
	 * report false.
	 */
	public static boolean isRuskinDbValid() {
		return getBoolean(RUSKIN_DB_VALID_KEY, RUSKIN_DB_VALID_DEFAULT);
	}

	public static boolean isSaveLiveDataAutomatically() {
		return getBoolean(SAVE_LIVE_DATA_AUTOMATICALLY_KEY, SAVE_LIVE_DATA_AUTOMATICALLY_DEFAULT);
	}

	public static boolean isSaveLiveDataAutomaticallyDefault() {
		return SAVE_LIVE_DATA_AUTOMATICALLY_DEFAULT;
	}

	public static boolean isSendStopOnConnect() {
		return getBoolean(SEND_STOP_ON_CONNECT_KEY, SEND_STOP_ON_CONNECT_DEFAULT);
	}

	/**
	 * Same exact key test, for the send-stop-on-connect flag.
	 */
	public static boolean isSendStopOnConnectProperty(String key) {
		return SEND_STOP_ON_CONNECT_KEY.equals(key);
	}

	public static boolean isShowErrors() {
		return getBoolean(SHOW_ERRORS_KEY, SHOW_ERRORS_DEFAULT);
	}

	public static boolean isShowErrorsDefault() {
		return SHOW_ERRORS_DEFAULT;
	}

	public static boolean isShowTimestamps() {
		return getBoolean(SHOW_TIMESTAMPS_KEY, SHOW_TIMESTAMPS_DEFAULT);
	}

	public static boolean isShowTimestampsDefault() {
		return SHOW_TIMESTAMPS_DEFAULT;
	}

	public static boolean isSimpleDepthCalculationEnabled() {
		return getBoolean(SIMPLE_DEPTH_CALCULATION_ENABLED_KEY, SIMPLE_DEPTH_CALCULATION_ENABLED_DEFAULT);
	}

	public static boolean isSimpleDepthCalculationEnabledDefault() {
		return SIMPLE_DEPTH_CALCULATION_ENABLED_DEFAULT;
	}

	/**
	 * Like every setter here, puts the value in the node and flushes it at once, so each call may
	 * write to disk, and listeners added through addPreferenceListener are told of the change.
	 */
	public static void setAdvancedCalibrationControlsEnabled(boolean value) {
		setBoolean(ADVANCED_CALIBRATION_CONTROLS_ENABLED_KEY, value);
	}

	public static void setAdvancedSamplingControlsEnabled(boolean value) {
		setBoolean(ADVANCED_SAMPLING_CONTROLS_ENABLED_KEY, value);
	}

	/**
	 * A null address removes the key, so the getter returns the default again; an empty string is
	 * stored as given.
	 */
	public static void setArenaEndpoint(String value) {
		setString(ARENA_ENDPOINT_KEY, value);
	}

	public static void setAtmosphereRegionTransitionEntry(int value) {
		setInt(ATMOSPHERE_REGION_TRANSITION_ENTRY_KEY, value);
	}

	public static void setAtmosphereRegionTransitionExit(int value) {
		setInt(ATMOSPHERE_REGION_TRANSITION_EXIT_KEY, value);
	}

	/**
	 * The node stores the double as its text, which getDouble parses back to the same value.
	 */
	public static void setAtmosphericPressure(double value) {
		setDouble(ATMOSPHERIC_PRESSURE_KEY, value);
	}

	public static void setAutoAppendDownload(boolean value) {
		setBoolean(AUTO_APPEND_DOWNLOAD_KEY, value);
	}

	public static void setAutoDeployOpenOnDownload(boolean value) {
		setBoolean(AUTO_DEPLOY_OPEN_ON_DOWNLOAD_KEY, value);
	}

	public static void setCCalStandardSeawaterReference(String value) {
		setString(C_CAL_STANDARD_SEAWATER_REFERENCE_KEY, value);
	}

	public static void setCalibrationExpiryCheckEnabled(boolean value) {
		setBoolean(CALIBRATION_EXPIRY_CHECK_ENABLED_KEY, value);
	}

	/**
	 * No check is made that the text names a level; getClientLogLevel will return it exactly as
	 * written.
	 */
	public static void setClientLogLevel(String value) {
		setString(CLIENT_LOG_LEVEL_KEY, value);
	}

	/**
	 * Writes the key that the coefficient getter with the longer name reads.
	 */
	public static void setCoefficientForRinkoDOUsingRBRTemp(double value) {
		setDouble(COEFFICIENT_FOR_RINKO_DISSOLVED_OXYGEN_USING_RBR_TEMPERATURE_KEY, value);
	}

	public static void setConductivityCalibrationCellConstant(double value) {
		setDouble(CONDUCTIVITY_CALIBRATION_CELL_CONSTANT_KEY, value);
	}

	/**
	 * Writes LAST_DATA_DIRECTORY_KEY, the same key as setLastDataDirectory, so the two calls have
	 * the same effect.
	 */
	public static void setDataDirectory(String value) {
		setString(LAST_DATA_DIRECTORY_KEY, value);
	}

	/**
	 * Storing "" keeps an empty path rather than restoring the root folder; passing null goes back
	 * to the default.
	 */
	public static void setDataStoreDirectory(String value) {
		setString(DATA_STORE_DIRECTORY_KEY, value);
	}

	public static void setDensity(double value) {
		setDouble(DENSITY_KEY, value);
	}

	public static void setDisableUpdateMessagesIndefinitely(boolean value) {
		setBoolean(DISABLE_UPDATE_MESSAGES_INDEFINITELY_KEY, value);
	}

	public static void setDissolvedOxygenSaturation(boolean value) {
		setBoolean(DISSOLVED_OXYGEN_SATURATION_KEY, value);
	}

	/**
	 * Writes the key read by getDoCalEndpoint.
	 */
	public static void setDoCalDbEndpoint(String value) {
		setString(DO_CAL_ENDPOINT_KEY, value);
	}

	public static void setDownloadChunkSize(int value) {
		setInt(DOWNLOAD_CHUNK_SIZE_KEY, value);
	}

	/**
	 * Pairs with getDownloadScheduleInterval: the value ends up under "downloadScheduleInterval."
	 * followed by the id.
	 */
	public static void setDownloadInterval(String id, String value) {
		setString(DOWNLOAD_SCHEDULE_INTERVAL_KEY + "." + id, value);
	}

	public static void setDownloadScheduleEnabled(boolean value) {
		setBoolean(DOWNLOAD_SCHEDULE_ENABLED_KEY, value);
	}

	public static void setDslitePath(String value) {
		setString(DSLITE_PATH_KEY, value);
	}

	public static void setDynamicBackgroundEndpoint(String value) {
		setString(DYNAMIC_BACKGROUND_ENDPOINT_KEY, value);
	}

	public static void setEjectTimerSeconds(int value) {
		setInt(EJECT_TIMER_SECONDS_KEY, value);
	}

	public static void setEnableConductivityCorrection(boolean value) {
		setBoolean(ENABLE_CONDUCTIVITY_CORRECTION_KEY, value);
	}

	public static void setEnableDensityAnomaly(boolean value) {
		setBoolean(ENABLE_DENSITY_ANOMALY_KEY, value);
	}

	/**
	 * Writes the key that isEnabledDepth reads; true is also its default.
	 */
	public static void setEnableDepth(boolean value) {
		setBoolean(ENABLE_DEPTH_KEY, value);
	}

	public static void setEnableDissolvedOxygen(boolean value) {
		setBoolean(ENABLE_DISSOLVED_OXYGEN_KEY, value);
	}

	public static void setEnableSalinity(boolean value) {
		setBoolean(ENABLE_SALINITY_KEY, value);
	}

	public static void setEnableSpecificConductivity(boolean value) {
		setBoolean(ENABLE_SPECIFIC_CONDUCTIVITY_KEY, value);
	}

	public static void setEnableSpeedOfSound(boolean value) {
		setBoolean(ENABLE_SPEED_OF_SOUND_KEY, value);
	}

	public static void setExportNetCDFSalinityinGenericUnitsEnabled(boolean value) {
		setBoolean(EXPORT_NET_CDF_SALINITYIN_GENERIC_UNITS_ENABLED_KEY, value);
	}

	public static void setExportRawDataEnabled(boolean value) {
		setBoolean(EXPORT_RAW_DATA_ENABLED_KEY, value);
	}

	public static void setExternalPlateauGenerationSize(int value) {
		setInt(EXTERNAL_PLATEAU_GENERATION_SIZE_KEY, value);
	}

	public static void setFactoryCertificateDirectory(String value) {
		setString(FACTORY_CERTIFICATE_DIRECTORY_KEY, value);
	}

	public static void setFactoryConfigurationFileDirectory(String value) {
		setString(FACTORY_CONFIGURATION_FILE_DIRECTORY_KEY, value);
	}

	public static void setFactoryRuskinChoosesCorrectionChannelsEnabled(boolean value) {
		setBoolean(FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_KEY, value);
	}

	public static void setFeaturesEndpoint(String value) {
		setString(FEATURES_ENDPOINT_KEY, value);
	}

	/**
	 * Writes the key getFirmwareImageDirectory reads.
	 */
	public static void setFirmwareImagesDirectory(String value) {
		setString(FIRMWARE_IMAGE_DIRECTORY_KEY, value);
	}

	public static void setFirmwareServiceEndpoint(String value) {
		setString(FIRMWARE_SERVICE_ENDPOINT_KEY, value);
	}

	/**
	 * Writes the per-id key read by getFirmwareVersion; a null value removes it, so that id reads
	 * "" again.
	 */
	public static void setFirmwareVersion(String id, String value) {
		setString(FIRMWARE_VERSION_KEY + "." + id, value);
	}

	/**
	 * Writes the key getGen4DownloadViaApi reads.
	 */
	public static void setGen4DownloadsViaApi(boolean value) {
		setBoolean(GEN4_DOWNLOAD_VIA_API_KEY, value);
	}

	public static void setGroupSimilarChannelsAxis(boolean value) {
		setBoolean(GROUP_SIMILAR_CHANNELS_AXIS_KEY, value);
	}

	public static void setHexFilesDirectory(String value) {
		setString(HEX_FILES_DIRECTORY_KEY, value);
	}

	/**
	 * toString gives the ISO text the getter parses. A null date throws NullPointerException
	 * before anything is written, so this setter cannot clear the key the way setString(null)
	 * does.
	 */
	public static void setHiddenChannelApprovalCutoff(LocalDate value) {
		setString(HIDDEN_CHANNEL_APPROVAL_CUTOFF_KEY, value.toString());
	}

	/**
	 * Writes only the all-derived flag; the per-type hide flags keep their values.
	 */
	public static void setHideAllDerivedChannels(boolean value) {
		setBoolean(HIDE_ALL_DERIVED_CHANNELS_KEY, value);
	}

	public static void setHideAllMeasuredChannels(boolean value) {
		setBoolean(HIDE_ALL_MEASURED_CHANNELS_KEY, value);
	}

	public static void setHideConductivityChannels(boolean value) {
		setBoolean(HIDE_CONDUCTIVITY_CHANNELS_KEY, value);
	}

	public static void setHideDensityAnomalyChannels(boolean value) {
		setBoolean(HIDE_DENSITY_ANOMALY_CHANNELS_KEY, value);
	}

	public static void setHideDepthChannels(boolean value) {
		setBoolean(HIDE_DEPTH_CHANNELS_KEY, value);
	}

	public static void setHideDissolvedO2Channels(boolean value) {
		setBoolean(HIDE_DISSOLVED_O2_CHANNELS_KEY, value);
	}

	public static void setHideDissolvedO2DerivedChannels(boolean value) {
		setBoolean(HIDE_DISSOLVED_O2_DERIVED_CHANNELS_KEY, value);
	}

	public static void setHideDistanceChannels(boolean value) {
		setBoolean(HIDE_DISTANCE_CHANNELS_KEY, value);
	}

	public static void setHideDistanceDerivedChannels(boolean value) {
		setBoolean(HIDE_DISTANCE_DERIVED_CHANNELS_KEY, value);
	}

	public static void setHideFluorometryChannels(boolean value) {
		setBoolean(HIDE_FLUOROMETRY_CHANNELS_KEY, value);
	}

	public static void setHideMeasuredChannels(boolean value) {
		setBoolean(HIDE_MEASURED_CHANNELS_KEY, value);
	}

	public static void setHideOrpChannels(boolean value) {
		setBoolean(HIDE_ORP_CHANNELS_KEY, value);
	}

	public static void setHideParChannels(boolean value) {
		setBoolean(HIDE_PAR_CHANNELS_KEY, value);
	}

	public static void setHidePressureChannels(boolean value) {
		setBoolean(HIDE_PRESSURE_CHANNELS_KEY, value);
	}

	public static void setHidePressureDerivedChannels(boolean value) {
		setBoolean(HIDE_PRESSURE_DERIVED_CHANNELS_KEY, value);
	}

	public static void setHideQuartzPeriodChannels(boolean value) {
		setBoolean(HIDE_QUARTZ_PERIOD_CHANNELS_KEY, value);
	}

	public static void setHideQuartzPressureChannels(boolean value) {
		setBoolean(HIDE_QUARTZ_PRESSURE_CHANNELS_KEY, value);
	}

	public static void setHideQuartzTemperatureChannels(boolean value) {
		setBoolean(HIDE_QUARTZ_TEMPERATURE_CHANNELS_KEY, value);
	}

	public static void setHideSalinityChannels(boolean value) {
		setBoolean(HIDE_SALINITY_CHANNELS_KEY, value);
	}

	public static void setHideSpecificConductivityChannels(boolean value) {
		setBoolean(HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS_KEY, value);
	}

	public static void setHideSpeedOfSoundChannels(boolean value) {
		setBoolean(HIDE_SPEED_OF_SOUND_CHANNELS_KEY, value);
	}

	public static void setHideTemperatureChannels(boolean value) {
		setBoolean(HIDE_TEMPERATURE_CHANNELS_KEY, value);
	}

	public static void setHideTransmittanceChannels(boolean value) {
		setBoolean(HIDE_TRANSMITTANCE_CHANNELS_KEY, value);
	}

	public static void setHideTurbidityChannels(boolean value) {
		setBoolean(HIDE_TURBIDITY_CHANNELS_KEY, value);
	}

	public static void setHideVoltageChannels(boolean value) {
		setBoolean(HIDE_VOLTAGE_CHANNELS_KEY, value);
	}

	public static void setHidepHChannels(boolean value) {
		setBoolean(HIDEP_H_CHANNELS_KEY, value);
	}

	public static void setHydrostaticPressure(double value) {
		setDouble(HYDROSTATIC_PRESSURE_KEY, value);
	}

	public static void setIncomingSocketPumpSoftwareControl(String id, int value) {
		setInt(INCOMING_SOCKET_PUMP_SOFTWARE_CONTROL_KEY + "." + id, value);
	}

	/**
	 * Writes the per-port key read by isPortBlacklisted.
	 */
	public static void setIsPortBlacklisted(String id, boolean value) {
		setBoolean(PORT_BLACKLISTED_KEY + "." + id, value);
	}

	public static void setKwPcalDbEndpoint(String value) {
		setString(KW_PCAL_DB_ENDPOINT_KEY, value);
	}

	public static void setLastChartDirectory(String value) {
		setString(LAST_CHART_DIRECTORY_KEY, value);
	}

	/**
	 * The extension's default, png, comes only through getDefaults; this class has no typed getter
	 * that reads it.
	 */
	public static void setLastChartExtension(String value) {
		setString(LAST_CHART_EXTENSION_KEY, value);
	}

	public static void setLastChartName(String value) {
		setString(LAST_CHART_NAME_KEY, value);
	}

	public static void setLastDataDirectory(String value) {
		setString(LAST_DATA_DIRECTORY_KEY, value);
	}

	public static void setLastDataTypeOpened(String value) {
		setString(LAST_DATA_TYPE_OPENED_KEY, value);
	}

	public static void setLatitude(double value) {
		setDouble(LATITUDE_KEY, value);
	}

	public static void setLivePlotSampleCountLimit(int value) {
		setInt(LIVE_PLOT_SAMPLE_COUNT_LIMIT_KEY, value);
	}

	/**
	 * The Integer id is joined as text, so it matches getLivePlotStreamGraphLimitForInstrument for
	 * the same id, null included.
	 */
	public static void setLivePlotStreamGraphLimit(Integer id, int value) {
		setInt(LIVE_PLOT_STREAM_GRAPH_LIMIT_KEY + "." + id, value);
	}

	public static void setLoadDeveloperDemoUI(boolean value) {
		setBoolean(LOAD_DEVELOPER_DEMO_UI_KEY, value);
	}

	/**
	 * Per-id flag stored under "loadPlotViewEnabled." plus the id; no default is published for it.
	 */
	public static void setLoadPlotViewEnabled(String id, boolean value) {
		setBoolean(LOAD_PLOT_VIEW_ENABLED_KEY + "." + id, value);
	}

	public static void setLogFileDirectory(String value) {
		setString(LOG_FILE_DIRECTORY_KEY, value);
	}

	public static void setLogFileSize(int value) {
		setInt(LOG_FILE_SIZE_KEY, value);
	}

	public static void setLongitude(double value) {
		setDouble(LONGITUDE_KEY, value);
	}

	public static void setMRVUpgradePerformed(String id, boolean value) {
		setBoolean(MRV_UPGRADE_PERFORMED_KEY + "." + id, value);
	}

	public static void setMS310AutoSampleStoreEnabled(boolean value) {
		setBoolean(MS310_AUTO_SAMPLE_STORE_ENABLED_KEY, value);
	}

	public static void setMS310AveragingTime(int value) {
		setInt(MS310_AVERAGING_TIME_KEY, value);
	}

	public static void setMS310GraphLimit(int value) {
		setInt(MS310_GRAPH_LIMIT_KEY, value);
	}

	/**
	 * Writes the per-serial count read by getMS310PumpAutoCycleCount.
	 */
	public static void setMS310PumpAutoCycleCount(String id, int value) {
		setInt(MS310_PUMP_AUTO_CYCLE_COUNT_KEY + "." + id, value);
	}

	/**
	 * Stores the cycle-enabled flag read by isMS310PumpCycleEnabled, not the interval; the
	 * interval is set through setMS310PumpCycleInterval.
	 */
	public static void setMS310PumpCycleIntervalEnabled(String id, boolean value) {
		setBoolean(MS310_PUMP_CYCLE_ENABLED_KEY + "." + id, value);
	}

	public static void setMS310PumpFillTime(String id, int value) {
		setInt(MS310_PUMP_FILL_TIME_KEY + "." + id, value);
	}

	/**
	 * A stored false overrides the true fallback of isMS310PumpFlushAndFillTheSame for that id.
	 */
	public static void setMS310PumpFlushAndFillTheSame(String id, boolean value) {
		setBoolean(MS310_PUMP_FLUSH_AND_FILL_THE_SAME_KEY + "." + id, value);
	}

	public static void setMS310PumpFlushTime(String id, int value) {
		setInt(MS310_PUMP_FLUSH_TIME_KEY + "." + id, value);
	}

	public static void setMS310PumpSoftwareControlConfirmationRequestedEnabled(String id, boolean value) {
		setBoolean(MS310_PUMP_SOFTWARE_CONTROL_CONFIRMATION_REQUESTED_ENABLED_KEY + "." + id, value);
	}

	public static void setMS310PumpSoftwareControlEnabled(String id, boolean value) {
		setBoolean(MS310_PUMP_SOFTWARE_CONTROL_ENABLED_KEY + "." + id, value);
	}

	public static void setMS310PumpStandardFillTime(String id, int value) {
		setInt(MS310_PUMP_STANDARD_FILL_TIME_KEY + "." + id, value);
	}

	public static void setMS310PumpStandardFlushTime(String id, int value) {
		setInt(MS310_PUMP_STANDARD_FLUSH_TIME_KEY + "." + id, value);
	}

	public static void setMS310SampleStoreInterval(int value) {
		setInt(MS310_SAMPLE_STORE_INTERVAL_KEY, value);
	}

	public static void setMS310ValidDataThreshold(double value) {
		setDouble(MS310_VALID_DATA_THRESHOLD_KEY, value);
	}

	public static void setMarketingEndpoint(String value) {
		setString(MARKETING_ENDPOINT_KEY, value);
	}

	public static void setMicrosalinometerAbsoluteSalinityAnomaly(double value) {
		setDouble(MICROSALINOMETER_ABSOLUTE_SALINITY_ANOMALY_KEY, value);
	}

	public static void setMicrosalinometerAbsoluteSalinityDisplay(boolean value) {
		setBoolean(MICROSALINOMETER_ABSOLUTE_SALINITY_DISPLAY_KEY, value);
	}

	public static void setMicrosalinometerPracticalSalinityDisplay(boolean value) {
		setBoolean(MICROSALINOMETER_PRACTICAL_SALINITY_DISPLAY_KEY, value);
	}

	public static void setMicrosalinometerReferenceSalinityDisplay(boolean value) {
		setBoolean(MICROSALINOMETER_REFERENCE_SALINITY_DISPLAY_KEY, value);
	}

	public static void setNetworkDeviceType(String value) {
		setString(NETWORK_DEVICE_TYPE_KEY, value);
	}

	public static void setNumberOfSamplesToLoad(int value) {
		setInt(NUMBER_OF_SAMPLES_TO_LOAD_KEY, value);
	}

	public static void setOpHHighBufferBatch(String value) {
		setString(OP_H_HIGH_BUFFER_BATCH_KEY, value);
	}

	public static void setOpHLowBufferBatch(String value) {
		setString(OP_H_LOW_BUFFER_BATCH_KEY, value);
	}

	public static void setOptodeDissolvedOxygenConcentration(boolean value) {
		setBoolean(OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_KEY, value);
	}

	public static void setOptodeDissolvedOxygenConcentrationUnitsIndex(int value) {
		setInt(OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, value);
	}

	public static void setOutgoingSocketDataStream(String id, int value) {
		setInt(OUTGOING_SOCKET_DATA_STREAM_KEY + "." + id, value);
	}

	public static void setOxyguardDissolvedOxygenConcentration(boolean value) {
		setBoolean(OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_KEY, value);
	}

	public static void setOxyguardDissolvedOxygenConcentrationUnitsIndex(int value) {
		setInt(OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, value);
	}

	public static void setPcalBarometerId(int value) {
		setInt(PCAL_BAROMETER_ID_KEY, value);
	}

	public static void setPcalDbEndpoint(String value) {
		setString(PCAL_DB_ENDPOINT_KEY, value);
	}

	/**
	 * Writes the key isPlateauGenerationFilteringZeros reads.
	 */
	public static void setPlateauGenerationFilterZeros(boolean value) {
		setBoolean(PLATEAU_GENERATION_FILTERING_ZEROS_KEY, value);
	}

	public static void setPlateauGenerationSize(int value) {
		setInt(PLATEAU_GENERATION_SIZE_KEY, value);
	}

	public static void setPostProcessFilterSpikes(boolean value) {
		setBoolean(POST_PROCESS_FILTER_SPIKES_KEY, value);
	}

	public static void setPressureCalibrationCertificateDirectory(String value) {
		setString(PRESSURE_CALIBRATION_CERTIFICATE_DIRECTORY_KEY, value);
	}

	public static void setPreviouslyConnectedRealtimeLogger(boolean value) {
		setBoolean(PREVIOUSLY_CONNECTED_REALTIME_LOGGER_KEY, value);
	}

	public static void setProcessingBatchSize(int value) {
		setInt(PROCESSING_BATCH_SIZE_KEY, value);
	}

	public static void setProcessingMaxChunkSize(int value) {
		setInt(PROCESSING_MAX_CHUNK_SIZE_KEY, value);
	}

	public static void setProcessingSampleBatchSize(int value) {
		setInt(PROCESSING_SAMPLE_BATCH_SIZE_KEY, value);
	}

	public static void setQualityControlCalibrationValidationCheckEnabled(boolean value) {
		setBoolean(QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_KEY, value);
	}

	public static void setRFLatency(String id, int value) {
		setInt(RF_LATENCY_KEY + "." + id, value);
	}

	public static void setRadiometerImmersionCoefficient(double value) {
		setDouble(RADIOMETER_IMMERSION_COEFFICIENT_KEY, value);
	}

	/**
	 * Writes the key getRealtimeDirectory reads.
	 */
	public static void setRealtimeFilesDirectory(String value) {
		setString(REALTIME_DIRECTORY_KEY, value);
	}

	public static void setRemoveMagicScheme(boolean value) {
		setBoolean(REMOVE_MAGIC_SCHEME_KEY, value);
	}

	public static void setRemoveSimLabel(boolean value) {
		setBoolean(REMOVE_SIM_LABEL_KEY, value);
	}

	public static void setRinkoDissolvedOxygenConcentration(boolean value) {
		setBoolean(RINKO_DISSOLVED_OXYGEN_CONCENTRATION_KEY, value);
	}

	public static void setRinkoDissolvedOxygenConcentrationUnitsIndex(int value) {
		setInt(RINKO_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, value);
	}

	/**
	 * Writing false is the only way to make the validity flag read false, since it is true while
	 * unset.
	 */
	public static void setRuskinDbValid(boolean value) {
		setBoolean(RUSKIN_DB_VALID_KEY, value);
	}

	public static void setSalesforceProfileEndpoint(String value) {
		setString(SALESFORCE_PROFILE_ENDPOINT_KEY, value);
	}

	public static void setSalinityWhenNoSensor(double value) {
		setDouble(SALINITY_WHEN_NO_SENSOR_KEY, value);
	}

	public static void setSaveLiveDataAutomatically(boolean value) {
		setBoolean(SAVE_LIVE_DATA_AUTOMATICALLY_KEY, value);
	}

	public static void setSendStopOnConnect(boolean value) {
		setBoolean(SEND_STOP_ON_CONNECT_KEY, value);
	}

	public static void setServerLogLevel(String value) {
		setString(SERVER_LOG_LEVEL_KEY, value);
	}

	public static void setServiceRequestEndpoint(String value) {
		setString(SERVICE_REQUEST_ENDPOINT_KEY, value);
	}

	public static void setShowErrors(boolean value) {
		setBoolean(SHOW_ERRORS_KEY, value);
	}

	public static void setShowTimestamps(boolean value) {
		setBoolean(SHOW_TIMESTAMPS_KEY, value);
	}

	/**
	 * Writes the key isSimpleDepthCalculationEnabled reads.
	 */
	public static void setSimpleDepthCalcuation(boolean value) {
		setBoolean(SIMPLE_DEPTH_CALCULATION_ENABLED_KEY, value);
	}

	/**
	 * Writes the key getSpeedOfSoundCalculationMethodIndex reads.
	 */
	public static void setSpeedOfSoundMethodCalculationMethodIndex(int value) {
		setInt(SPEED_OF_SOUND_CALCULATION_METHOD_INDEX_KEY, value);
	}

	public static void setTcalBarometerId(int value) {
		setInt(TCAL_BAROMETER_ID_KEY, value);
	}

	public static void setTcalDbEndpoint(String value) {
		setString(TCAL_DB_ENDPOINT_KEY, value);
	}

	public static void setTcalPgDbEndpoint(String value) {
		setString(TCAL_PG_DB_ENDPOINT_KEY, value);
	}

	public static void setTemperatureCalibrationBatchReportDirectory(String value) {
		setString(TEMPERATURE_CALIBRATION_BATCH_REPORT_DIRECTORY_KEY, value);
	}

	/**
	 * Writes the same key getTemperatureCalibrationSettlingTime reads, not a separate default;
	 * getTemperatureCalibrationSettlingTimeDefault still returns the constant.
	 */
	public static void setTemperatureCalibrationDefaultSettlingTime(long value) {
		setLong(TEMPERATURE_CALIBRATION_SETTLING_TIME_KEY, value);
	}

	public static void setTemperatureCalibrationGraphVerticalRange(double value) {
		setDouble(TEMPERATURE_CALIBRATION_GRAPH_VERTICAL_RANGE_KEY, value);
	}

	public static void setTemperatureWhenNoSensor(double value) {
		setDouble(TEMPERATURE_WHEN_NO_SENSOR_KEY, value);
	}

	public static void setTranslationsImportDir(String value) {
		setString(TRANSLATIONS_IMPORT_DIR_KEY, value);
	}

	public static void setTranslationsSaveDir(String value) {
		setString(TRANSLATIONS_SAVE_DIR_KEY, value);
	}

	/**
	 * Free text stored per transport. setTransportToFactory and setTransportToNormal write
	 * DeviceType names through here, and isTransportRS485 maps the stored name back with
	 * DeviceType.getDeviceType.
	 */
	public static void setTransportDeviceType(String id, String value) {
		setString(TRANSPORT_DEVICE_TYPE_KEY + "." + id, value);
	}

	public static void setUpdateSiteDeveloperTest(String value) {
		setString(UPDATE_SITE_DEVELOPER_TEST_KEY, value);
	}

	/**
	 * Writes the key getUseSqlitePcalDb reads.
	 */
	public static void setUseSqliteForPcalDb(boolean value) {
		setBoolean(USE_SQLITE_PCAL_DB_KEY, value);
	}

	public static void setUserEmailAddress(String value) {
		setString(USER_EMAIL_ADDRESS_KEY, value);
	}

	public static void setUserName(String value) {
		setString(USER_NAME_KEY, value);
	}

	/**
	 * No getter for this key appears here; its default is the empty string in getDefaults.
	 */
	public static void setUserPhysicalAddress(String value) {
		setString(USER_PHYSICAL_ADDRESS_KEY, value);
	}

	/**
	 * The single node every getter and setter uses. It is assigned once in getNode and never
	 * replaced, so listeners added to it stay attached while the program runs.
	 */
	private static IEclipsePreferences node;

	/**
	 * Made once by getPreferenceStore; like node, it is guarded by the class lock that the
	 * synchronized static methods hold.
	 */
	private static IPreferenceStore preferenceStore;

	private RBRPreferences() {
		// Static access only.
	}

	/**
	 * Platform.isRunning reports whether the OSGi framework is up. When the Eclipse runtime
	 * classes cannot be loaded at all, the call fails with a LinkageError such as
	 * NoClassDefFoundError, which counts as not running.
	 */
	private static boolean isPlatformRunning() {
		try {
			return Platform.isRunning();
		} catch (LinkageError e) {
			return false;
		}
	}

	/**
	 * Default values by key, for every setting that has a single value.
	 */
	private static Map<String, String> getDefaults() {
		// A LinkedHashMap keeps the order of the puts below, so defaults are published in that
		// order; each call builds a new map.
		final Map<String, String> defaults = new LinkedHashMap<>();
		// Every value becomes text because the default scope and PreferenceStore defaults are
		// filled from strings here; String.valueOf(false) gives "false", which getBoolean reads
		// back.
		defaults.put(ADVANCED_CALIBRATION_CONTROLS_ENABLED_KEY, String.valueOf(ADVANCED_CALIBRATION_CONTROLS_ENABLED_DEFAULT));
		defaults.put(ADVANCED_SAMPLING_CONTROLS_ENABLED_KEY, String.valueOf(ADVANCED_SAMPLING_CONTROLS_ENABLED_DEFAULT));
		defaults.put(ADVANCED_USER_KEY, String.valueOf(ADVANCED_USER_DEFAULT));
		defaults.put(ALWAYS_DOWNLOAD_ENTIRE_MEMORY_KEY, String.valueOf(ALWAYS_DOWNLOAD_ENTIRE_MEMORY_DEFAULT));
		defaults.put(ARENA_ENDPOINT_KEY, ARENA_ENDPOINT_DEFAULT);
		defaults.put(ATMOSPHERE_REGION_TRANSITION_ENTRY_KEY, String.valueOf(ATMOSPHERE_REGION_TRANSITION_ENTRY_DEFAULT));
		defaults.put(ATMOSPHERE_REGION_TRANSITION_EXIT_KEY, String.valueOf(ATMOSPHERE_REGION_TRANSITION_EXIT_DEFAULT));
		defaults.put(ATMOSPHERIC_PRESSURE_KEY, String.valueOf(ATMOSPHERIC_PRESSURE_DEFAULT));
		defaults.put(AUTO_APPEND_DOWNLOAD_KEY, String.valueOf(AUTO_APPEND_DOWNLOAD_DEFAULT));
		defaults.put(AUTO_DEPLOY_OPEN_ON_DOWNLOAD_KEY, String.valueOf(AUTO_DEPLOY_OPEN_ON_DOWNLOAD_DEFAULT));
		// String.valueOf(1500.0) gives "1500.0", which getDouble parses back to the same value.
		defaults.put(AVERAGE_SPEED_OF_SOUND_KEY, String.valueOf(AVERAGE_SPEED_OF_SOUND_DEFAULT));
		defaults.put(CALIBRATION_EXPIRY_CHECK_ENABLED_KEY, String.valueOf(CALIBRATION_EXPIRY_CHECK_ENABLED_DEFAULT));
		defaults.put(CAST_DETECTION_ENABLED_KEY, String.valueOf(CAST_DETECTION_ENABLED_DEFAULT));
		defaults.put(CAST_DETECTION_CONDUCTIVITY_THRESHOLD_KEY, String.valueOf(CAST_DETECTION_CONDUCTIVITY_THRESHOLD_DEFAULT));
		defaults.put(CAST_DETECTION_PRESSURE_THRESHOLD_KEY, String.valueOf(CAST_DETECTION_PRESSURE_THRESHOLD_DEFAULT));
		defaults.put(C_CAL_STANDARD_SEAWATER_REFERENCE_KEY, C_CAL_STANDARD_SEAWATER_REFERENCE_DEFAULT);
		defaults.put(CLIENT_LOG_LEVEL_KEY, CLIENT_LOG_LEVEL_DEFAULT);
		defaults.put(COEFFICIENT_FOR_RINKO_DISSOLVED_OXYGEN_USING_RBR_TEMPERATURE_KEY, String.valueOf(COEFFICIENT_FOR_RINKO_DISSOLVED_OXYGEN_USING_RBR_TEMPERATURE_DEFAULT));
		defaults.put(CONDUCTIVITY_CALIBRATION_CELL_CONSTANT_KEY, String.valueOf(CONDUCTIVITY_CALIBRATION_CELL_CONSTANT_DEFAULT));
		defaults.put(CONDUCTIVITY_NO_SENSOR_KEY, String.valueOf(CONDUCTIVITY_NO_SENSOR_DEFAULT));
		defaults.put(DATA_STORE_DIRECTORY_KEY, DATA_STORE_DIRECTORY_DEFAULT);
		defaults.put(DENSITY_KEY, String.valueOf(DENSITY_DEFAULT));
		defaults.put(DEVELOPER_LOGGING_CHART_PREFERENCE_KEY, DEVELOPER_LOGGING_CHART_PREFERENCE_DEFAULT);
		defaults.put(DEVELOPER_LOGGING_DATA_PREFERENCE_KEY, DEVELOPER_LOGGING_DATA_PREFERENCE_DEFAULT);
		defaults.put(DEVELOPER_LOGGING_INSTRUMENT_PREFERENCE_KEY, DEVELOPER_LOGGING_INSTRUMENT_PREFERENCE_DEFAULT);
		// The long default 0 becomes "0", which getLong parses back.
		defaults.put(DISABLE_UPDATE_FOR_TWO_WEEKS_START_DATE_KEY, String.valueOf(DISABLE_UPDATE_FOR_TWO_WEEKS_START_DATE_DEFAULT));
		defaults.put(DISABLE_UPDATE_MESSAGES_INDEFINITELY_KEY, String.valueOf(DISABLE_UPDATE_MESSAGES_INDEFINITELY_DEFAULT));
		defaults.put(DISSOLVED_OXYGEN_SATURATION_KEY, String.valueOf(DISSOLVED_OXYGEN_SATURATION_DEFAULT));
		defaults.put(DO_CAL_ENDPOINT_KEY, DO_CAL_ENDPOINT_DEFAULT);
		defaults.put(DOWNLOAD_CHUNK_SIZE_KEY, String.valueOf(DOWNLOAD_CHUNK_SIZE_DEFAULT));
		defaults.put(DOWNLOAD_SCHEDULE_ENABLED_KEY, String.valueOf(DOWNLOAD_SCHEDULE_ENABLED_DEFAULT));
		defaults.put(DSLITE_CCXML_PATH_KEY, DSLITE_CCXML_PATH_DEFAULT);
		defaults.put(DSLITE_CONFIG_PATH_KEY, DSLITE_CONFIG_PATH_DEFAULT);
		defaults.put(DSLITE_PATH_KEY, DSLITE_PATH_DEFAULT);
		defaults.put(DYNAMIC_BACKGROUND_ENDPOINT_KEY, DYNAMIC_BACKGROUND_ENDPOINT_DEFAULT);
		defaults.put(EJECT_TIMER_SECONDS_KEY, String.valueOf(EJECT_TIMER_SECONDS_DEFAULT));
		defaults.put(ENABLE_CONDUCTIVITY_CORRECTION_KEY, String.valueOf(ENABLE_CONDUCTIVITY_CORRECTION_DEFAULT));
		defaults.put(ENABLE_DENSITY_ANOMALY_KEY, String.valueOf(ENABLE_DENSITY_ANOMALY_DEFAULT));
		defaults.put(ENABLE_DEPTH_KEY, String.valueOf(ENABLE_DEPTH_DEFAULT));
		defaults.put(ENABLE_DISSOLVED_OXYGEN_KEY, String.valueOf(ENABLE_DISSOLVED_OXYGEN_DEFAULT));
		defaults.put(ENABLE_SALINITY_KEY, String.valueOf(ENABLE_SALINITY_DEFAULT));
		defaults.put(ENABLE_SPECIFIC_CONDUCTIVITY_KEY, String.valueOf(ENABLE_SPECIFIC_CONDUCTIVITY_DEFAULT));
		defaults.put(ENABLE_SPEED_OF_SOUND_KEY, String.valueOf(ENABLE_SPEED_OF_SOUND_DEFAULT));
		defaults.put(EXPORT_NET_CDF_SALINITYIN_GENERIC_UNITS_ENABLED_KEY, String.valueOf(EXPORT_NET_CDF_SALINITYIN_GENERIC_UNITS_ENABLED_DEFAULT));
		defaults.put(EXPORT_RAW_DATA_ENABLED_KEY, String.valueOf(EXPORT_RAW_DATA_ENABLED_DEFAULT));
		defaults.put(EXTERNAL_PLATEAU_GENERATION_SIZE_KEY, String.valueOf(EXTERNAL_PLATEAU_GENERATION_SIZE_DEFAULT));
		defaults.put(FACTORY_CERTIFICATE_DIRECTORY_KEY, FACTORY_CERTIFICATE_DIRECTORY_DEFAULT);
		defaults.put(FACTORY_CONFIGURATION_FILE_DIRECTORY_KEY, FACTORY_CONFIGURATION_FILE_DIRECTORY_DEFAULT);
		defaults.put(FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_KEY, String.valueOf(FACTORY_RUSKIN_CHOOSES_CORRECTION_CHANNELS_ENABLED_DEFAULT));
		defaults.put(FACTORY_SIGNATURE_FILE_KEY, FACTORY_SIGNATURE_FILE_DEFAULT);
		defaults.put(FACTORY_STAMP_FILE_KEY, FACTORY_STAMP_FILE_DEFAULT);
		defaults.put(FEATURES_ENDPOINT_KEY, FEATURES_ENDPOINT_DEFAULT);
		defaults.put(FETCH_POWER_OFF_DELAY_KEY, String.valueOf(FETCH_POWER_OFF_DELAY_DEFAULT));
		defaults.put(FIRMWARE_IMAGE_DIRECTORY_KEY, FIRMWARE_IMAGE_DIRECTORY_DEFAULT);
		defaults.put(FIRMWARE_SERVICE_ENDPOINT_KEY, FIRMWARE_SERVICE_ENDPOINT_DEFAULT);
		defaults.put(GEN4_DOWNLOAD_VIA_API_KEY, String.valueOf(GEN4_DOWNLOAD_VIA_API_DEFAULT));
		defaults.put(GEOLOCATION_ENDPOINT_KEY, GEOLOCATION_ENDPOINT_DEFAULT);
		defaults.put(GPS_FILES_DIRECTORY_KEY, GPS_FILES_DIRECTORY_DEFAULT);
		defaults.put(GRAVITY_KEY, String.valueOf(GRAVITY_DEFAULT));
		defaults.put(ALTITUDE_KEY, String.valueOf(ALTITUDE_DEFAULT));
		defaults.put(GROUP_SIMILAR_CHANNELS_AXIS_KEY, String.valueOf(GROUP_SIMILAR_CHANNELS_AXIS_DEFAULT));
		defaults.put(HALF_TR1060_CURRENT_VALUES_ENABLED_KEY, String.valueOf(HALF_TR1060_CURRENT_VALUES_ENABLED_DEFAULT));
		defaults.put(HEX_FILES_DIRECTORY_KEY, HEX_FILES_DIRECTORY_DEFAULT);
		// The date goes in as 2000-01-01, the text the cutoff getter parses.
		defaults.put(HIDDEN_CHANNEL_APPROVAL_CUTOFF_KEY, HIDDEN_CHANNEL_APPROVAL_CUTOFF_DEFAULT.toString());
		defaults.put(HYDROSTATIC_PRESSURE_KEY, String.valueOf(HYDROSTATIC_PRESSURE_DEFAULT));
		defaults.put(INPUT_TIMEOUT_KEY, String.valueOf(INPUT_TIMEOUT_DEFAULT));
		defaults.put(KW_PCAL_DB_ENDPOINT_KEY, KW_PCAL_DB_ENDPOINT_DEFAULT);
		defaults.put(LAST_CHART_DIRECTORY_KEY, LAST_CHART_DIRECTORY_DEFAULT);
		defaults.put(LAST_CHART_EXTENSION_KEY, LAST_CHART_EXTENSION_DEFAULT);
		defaults.put(LAST_CHART_NAME_KEY, LAST_CHART_NAME_DEFAULT);
		defaults.put(LAST_DATA_DIRECTORY_KEY, LAST_DATA_DIRECTORY_DEFAULT);
		defaults.put(LAST_DATA_TYPE_OPENED_KEY, LAST_DATA_TYPE_OPENED_DEFAULT);
		defaults.put(LATITUDE_KEY, String.valueOf(LATITUDE_DEFAULT));
		defaults.put(LIVE_PLOT_SAMPLE_COUNT_LIMIT_KEY, String.valueOf(LIVE_PLOT_SAMPLE_COUNT_LIMIT_DEFAULT));
		defaults.put(LOCAL_SERVER_CONTINUOUS_SEARCH_ENABLED_KEY, String.valueOf(LOCAL_SERVER_CONTINUOUS_SEARCH_ENABLED_DEFAULT));
		defaults.put(LOG_FILE_DIRECTORY_KEY, LOG_FILE_DIRECTORY_DEFAULT);
		defaults.put(LOG_FILE_SIZE_KEY, String.valueOf(LOG_FILE_SIZE_DEFAULT));
		defaults.put(LONGITUDE_KEY, String.valueOf(LONGITUDE_DEFAULT));
		defaults.put(MARKETING_ENDPOINT_KEY, MARKETING_ENDPOINT_DEFAULT);
		defaults.put(MICROSALINOMETER_ABSOLUTE_SALINITY_ANOMALY_KEY, String.valueOf(MICROSALINOMETER_ABSOLUTE_SALINITY_ANOMALY_DEFAULT));
		defaults.put(MICROSALINOMETER_ABSOLUTE_SALINITY_DISPLAY_KEY, String.valueOf(MICROSALINOMETER_ABSOLUTE_SALINITY_DISPLAY_DEFAULT));
		defaults.put(MICROSALINOMETER_PRACTICAL_SALINITY_DISPLAY_KEY, String.valueOf(MICROSALINOMETER_PRACTICAL_SALINITY_DISPLAY_DEFAULT));
		defaults.put(MICROSALINOMETER_REFERENCE_SALINITY_DISPLAY_KEY, String.valueOf(MICROSALINOMETER_REFERENCE_SALINITY_DISPLAY_DEFAULT));
		// Published as text; only getMinimumFirmwareVersion turns it into a FirmwareVersion.
		defaults.put(MINIMUM_FIRMWARE_VERSION_KEY, MINIMUM_FIRMWARE_VERSION_DEFAULT);
		defaults.put(MS310_AUTO_SAMPLE_STORE_ENABLED_KEY, String.valueOf(MS310_AUTO_SAMPLE_STORE_ENABLED_DEFAULT));
		defaults.put(MS310_AVERAGING_TIME_KEY, String.valueOf(MS310_AVERAGING_TIME_DEFAULT));
		defaults.put(MS310_GRAPH_LIMIT_KEY, String.valueOf(MS310_GRAPH_LIMIT_DEFAULT));
		defaults.put(MS310_SAMPLE_STORE_INTERVAL_KEY, String.valueOf(MS310_SAMPLE_STORE_INTERVAL_DEFAULT));
		defaults.put(MS310_VALID_DATA_THRESHOLD_KEY, String.valueOf(MS310_VALID_DATA_THRESHOLD_DEFAULT));
		defaults.put(NETWORK_DEVICE_TYPE_KEY, NETWORK_DEVICE_TYPE_DEFAULT);
		defaults.put(NUMBER_OF_SAMPLES_TO_LOAD_KEY, String.valueOf(NUMBER_OF_SAMPLES_TO_LOAD_DEFAULT));
		defaults.put(OFFSET_FROM_UTC_KEY, String.valueOf(OFFSET_FROM_UTC_DEFAULT));
		defaults.put(OP_H_HIGH_BUFFER_BATCH_KEY, OP_H_HIGH_BUFFER_BATCH_DEFAULT);
		defaults.put(OP_H_LOW_BUFFER_BATCH_KEY, OP_H_LOW_BUFFER_BATCH_DEFAULT);
		defaults.put(OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_KEY, String.valueOf(OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT));
		defaults.put(OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, String.valueOf(OPTODE_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT));
		defaults.put(OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_KEY, String.valueOf(OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT));
		defaults.put(OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, String.valueOf(OXYGUARD_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT));
		defaults.put(PCAL_BAROMETER_ID_KEY, String.valueOf(PCAL_BAROMETER_ID_DEFAULT));
		defaults.put(PCAL_DB_ENDPOINT_KEY, PCAL_DB_ENDPOINT_DEFAULT);
		defaults.put(PLATEAU_GENERATION_FILTERING_ZEROS_KEY, String.valueOf(PLATEAU_GENERATION_FILTERING_ZEROS_DEFAULT));
		defaults.put(PLATEAU_GENERATION_SIZE_KEY, String.valueOf(PLATEAU_GENERATION_SIZE_DEFAULT));
		defaults.put(POST_PROCESS_FILTER_SPIKES_KEY, String.valueOf(POST_PROCESS_FILTER_SPIKES_DEFAULT));
		defaults.put(PRESSURE_CALIBRATION_CERTIFICATE_DIRECTORY_KEY, PRESSURE_CALIBRATION_CERTIFICATE_DIRECTORY_DEFAULT);
		defaults.put(PREVIOUSLY_CONNECTED_REALTIME_LOGGER_KEY, String.valueOf(PREVIOUSLY_CONNECTED_REALTIME_LOGGER_DEFAULT));
		defaults.put(PROCESSING_BATCH_SIZE_KEY, String.valueOf(PROCESSING_BATCH_SIZE_DEFAULT));
		defaults.put(PROCESSING_MAX_CHUNK_SIZE_KEY, String.valueOf(PROCESSING_MAX_CHUNK_SIZE_DEFAULT));
		defaults.put(PROCESSING_SAMPLE_BATCH_SIZE_KEY, String.valueOf(PROCESSING_SAMPLE_BATCH_SIZE_DEFAULT));
		defaults.put(QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_KEY, String.valueOf(QUALITY_CONTROL_CALIBRATION_VALIDATION_CHECK_DEFAULT));
		defaults.put(RADIOMETER_IMMERSION_COEFFICIENT_KEY, String.valueOf(RADIOMETER_IMMERSION_COEFFICIENT_DEFAULT));
		defaults.put(REALTIME_DIRECTORY_KEY, REALTIME_DIRECTORY_DEFAULT);
		defaults.put(REMOVE_MAGIC_SCHEME_KEY, String.valueOf(REMOVE_MAGIC_SCHEME_DEFAULT));
		defaults.put(REMOVE_SIM_LABEL_KEY, String.valueOf(REMOVE_SIM_LABEL_DEFAULT));
		defaults.put(RINKO_DISSOLVED_OXYGEN_CONCENTRATION_KEY, String.valueOf(RINKO_DISSOLVED_OXYGEN_CONCENTRATION_DEFAULT));
		defaults.put(RINKO_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_KEY, String.valueOf(RINKO_DISSOLVED_OXYGEN_CONCENTRATION_UNITS_INDEX_DEFAULT));
		defaults.put(RUSKIN_DB_VALID_KEY, String.valueOf(RUSKIN_DB_VALID_DEFAULT));
		defaults.put(SALESFORCE_PROFILE_ENDPOINT_KEY, SALESFORCE_PROFILE_ENDPOINT_DEFAULT);
		defaults.put(SALINITY_WHEN_NO_SENSOR_KEY, String.valueOf(SALINITY_WHEN_NO_SENSOR_DEFAULT));
		defaults.put(SAVE_LIVE_DATA_AUTOMATICALLY_KEY, String.valueOf(SAVE_LIVE_DATA_AUTOMATICALLY_DEFAULT));
		defaults.put(SEND_STOP_ON_CONNECT_KEY, String.valueOf(SEND_STOP_ON_CONNECT_DEFAULT));
		defaults.put(SERVER_LOG_LEVEL_KEY, SERVER_LOG_LEVEL_DEFAULT);
		defaults.put(SERVICE_REQUEST_ENDPOINT_KEY, SERVICE_REQUEST_ENDPOINT_DEFAULT);
		defaults.put(SHOW_ERRORS_KEY, String.valueOf(SHOW_ERRORS_DEFAULT));
		defaults.put(SHOW_TIMESTAMPS_KEY, String.valueOf(SHOW_TIMESTAMPS_DEFAULT));
		defaults.put(SIMPLE_DEPTH_CALCULATION_ENABLED_KEY, String.valueOf(SIMPLE_DEPTH_CALCULATION_ENABLED_DEFAULT));
		defaults.put(SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION_COEFFICIENT_KEY, String.valueOf(SPECIFIC_CONDUCTIVITY_TEMPERATURE_CORRECTION_COEFFICIENT_DEFAULT));
		defaults.put(SPEED_OF_SOUND_CALCULATION_METHOD_INDEX_KEY, String.valueOf(SPEED_OF_SOUND_CALCULATION_METHOD_INDEX_DEFAULT));
		defaults.put(TCAL_BAROMETER_ID_KEY, String.valueOf(TCAL_BAROMETER_ID_DEFAULT));
		defaults.put(TCAL_DB_ENDPOINT_KEY, TCAL_DB_ENDPOINT_DEFAULT);
		defaults.put(TCAL_PG_DB_ENDPOINT_KEY, TCAL_PG_DB_ENDPOINT_DEFAULT);
		defaults.put(TEMPERATURE_CALIBRATION_BATCH_REPORT_DIRECTORY_KEY, TEMPERATURE_CALIBRATION_BATCH_REPORT_DIRECTORY_DEFAULT);
		defaults.put(TEMPERATURE_CALIBRATION_GRAPH_VERTICAL_RANGE_KEY, String.valueOf(TEMPERATURE_CALIBRATION_GRAPH_VERTICAL_RANGE_DEFAULT));
		defaults.put(TEMPERATURE_CALIBRATION_SETTLING_TIME_KEY, String.valueOf(TEMPERATURE_CALIBRATION_SETTLING_TIME_DEFAULT));
		defaults.put(TEMPERATURE_WHEN_NO_SENSOR_KEY, String.valueOf(TEMPERATURE_WHEN_NO_SENSOR_DEFAULT));
		defaults.put(TRANSLATIONS_IMPORT_DIR_KEY, TRANSLATIONS_IMPORT_DIR_DEFAULT);
		defaults.put(TRANSLATIONS_SAVE_DIR_KEY, TRANSLATIONS_SAVE_DIR_DEFAULT);
		defaults.put(UPDATE_SITE_CUSTOMER_KEY, UPDATE_SITE_CUSTOMER_DEFAULT);
		defaults.put(UPDATE_SITE_CUSTOMER_TEST_KEY, UPDATE_SITE_CUSTOMER_TEST_DEFAULT);
		defaults.put(UPDATE_SITE_DEVELOPER_KEY, UPDATE_SITE_DEVELOPER_DEFAULT);
		defaults.put(UPDATE_SITE_DEVELOPER_TEST_KEY, UPDATE_SITE_DEVELOPER_TEST_DEFAULT);
		defaults.put(UPDATE_SITE_INTERNAL_KEY, UPDATE_SITE_INTERNAL_DEFAULT);
		defaults.put(UPDATE_SITE_INTERNAL_TEST_KEY, UPDATE_SITE_INTERNAL_TEST_DEFAULT);
		defaults.put(UPDATE_SITE_QUALITY_ASSURANCE_KEY, UPDATE_SITE_QUALITY_ASSURANCE_DEFAULT);
		defaults.put(UPDATES_STREAM_KEY, UPDATES_STREAM_DEFAULT);
		defaults.put(LOCK_UPDATES_STREAM_KEY, String.valueOf(LOCK_UPDATES_STREAM_DEFAULT));
		defaults.put(USE_SQLITE_PCAL_DB_KEY, String.valueOf(USE_SQLITE_PCAL_DB_DEFAULT));
		defaults.put(USER_EMAIL_ADDRESS_KEY, USER_EMAIL_ADDRESS_DEFAULT);
		defaults.put(USER_NAME_KEY, USER_NAME_DEFAULT);
		defaults.put(USER_PHYSICAL_ADDRESS_KEY, USER_PHYSICAL_ADDRESS_DEFAULT);
		defaults.put(WINCH_FILES_DIRECTORY_KEY, WINCH_FILES_DIRECTORY_DEFAULT);
		defaults.put(XCAL_PG_DB_ENDPOINT_KEY, XCAL_PG_DB_ENDPOINT_DEFAULT);
		defaults.put(LOAD_DEVELOPER_DEMO_UI_KEY, String.valueOf(LOAD_DEVELOPER_DEMO_UI_DEFAULT));
		defaults.put(HIDE_ALL_DERIVED_CHANNELS_KEY, String.valueOf(HIDE_ALL_DERIVED_CHANNELS_DEFAULT));
		defaults.put(HIDE_ALL_MEASURED_CHANNELS_KEY, String.valueOf(HIDE_ALL_MEASURED_CHANNELS_DEFAULT));
		defaults.put(HIDE_MEASURED_CHANNELS_KEY, String.valueOf(HIDE_MEASURED_CHANNELS_DEFAULT));
		defaults.put(HIDE_CONDUCTIVITY_CHANNELS_KEY, String.valueOf(HIDE_CONDUCTIVITY_CHANNELS_DEFAULT));
		defaults.put(HIDE_DENSITY_ANOMALY_CHANNELS_KEY, String.valueOf(HIDE_DENSITY_ANOMALY_CHANNELS_DEFAULT));
		defaults.put(HIDE_DEPTH_CHANNELS_KEY, String.valueOf(HIDE_DEPTH_CHANNELS_DEFAULT));
		defaults.put(HIDE_DISSOLVED_O2_CHANNELS_KEY, String.valueOf(HIDE_DISSOLVED_O2_CHANNELS_DEFAULT));
		defaults.put(HIDE_DISSOLVED_O2_DERIVED_CHANNELS_KEY, String.valueOf(HIDE_DISSOLVED_O2_DERIVED_CHANNELS_DEFAULT));
		defaults.put(HIDE_DISTANCE_CHANNELS_KEY, String.valueOf(HIDE_DISTANCE_CHANNELS_DEFAULT));
		defaults.put(HIDE_DISTANCE_DERIVED_CHANNELS_KEY, String.valueOf(HIDE_DISTANCE_DERIVED_CHANNELS_DEFAULT));
		defaults.put(HIDE_FLUOROMETRY_CHANNELS_KEY, String.valueOf(HIDE_FLUOROMETRY_CHANNELS_DEFAULT));
		defaults.put(HIDE_OPTODE_CHANNELS_KEY, String.valueOf(HIDE_OPTODE_CHANNELS_DEFAULT));
		defaults.put(HIDE_ORP_CHANNELS_KEY, String.valueOf(HIDE_ORP_CHANNELS_DEFAULT));
		defaults.put(HIDE_PAR_CHANNELS_KEY, String.valueOf(HIDE_PAR_CHANNELS_DEFAULT));
		defaults.put(HIDE_PRESSURE_CHANNELS_KEY, String.valueOf(HIDE_PRESSURE_CHANNELS_DEFAULT));
		defaults.put(HIDE_PRESSURE_DERIVED_CHANNELS_KEY, String.valueOf(HIDE_PRESSURE_DERIVED_CHANNELS_DEFAULT));
		defaults.put(HIDE_QUARTZ_PERIOD_CHANNELS_KEY, String.valueOf(HIDE_QUARTZ_PERIOD_CHANNELS_DEFAULT));
		defaults.put(HIDE_QUARTZ_PRESSURE_CHANNELS_KEY, String.valueOf(HIDE_QUARTZ_PRESSURE_CHANNELS_DEFAULT));
		defaults.put(HIDE_QUARTZ_TEMPERATURE_CHANNELS_KEY, String.valueOf(HIDE_QUARTZ_TEMPERATURE_CHANNELS_DEFAULT));
		defaults.put(HIDE_SALINITY_CHANNELS_KEY, String.valueOf(HIDE_SALINITY_CHANNELS_DEFAULT));
		defaults.put(HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS_KEY, String.valueOf(HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS_DEFAULT));
		defaults.put(HIDE_SPEED_OF_SOUND_CHANNELS_KEY, String.valueOf(HIDE_SPEED_OF_SOUND_CHANNELS_DEFAULT));
		defaults.put(HIDE_TEMPERATURE_CHANNELS_KEY, String.valueOf(HIDE_TEMPERATURE_CHANNELS_DEFAULT));
		defaults.put(HIDE_TRANSMITTANCE_CHANNELS_KEY, String.valueOf(HIDE_TRANSMITTANCE_CHANNELS_DEFAULT));
		defaults.put(HIDE_TURBIDITY_CHANNELS_KEY, String.valueOf(HIDE_TURBIDITY_CHANNELS_DEFAULT));
		defaults.put(HIDE_VOLTAGE_CHANNELS_KEY, String.valueOf(HIDE_VOLTAGE_CHANNELS_DEFAULT));
		defaults.put(HIDEP_H_CHANNELS_KEY, String.valueOf(HIDEP_H_CHANNELS_DEFAULT));
		// Adds one default per chart colour key, pairing CHANNEL_KEYS[i] with
		// CHANNEL_RGB_DEFAULTS[i].
		for (int i = 0; i < CHANNEL_KEYS.length; i++) {
			// StringConverter.asString writes an RGB as comma-separated parts, so RGB(0, 0, 255)
			// becomes "0,0,255", the form that asRGB reads back in getColorForKey.
			defaults.put(CHANNEL_KEYS[i], StringConverter.asString(CHANNEL_RGB_DEFAULTS[i]));
		}
		return defaults;
	}

	/**
	 * The node holding the settings: the instance scope node of the plug-in when the platform runs,
	 * else an in-memory node. The defaults are published in the default scope on first use.
	 */
	private static synchronized IEclipsePreferences getNode() {
		// Runs under the class lock, so concurrent first calls create the node only once.
		if (node == null) {
			// Checks the platform again rather than reading IS_UNIT_TEST, so setting the test
			// property alone does not switch to the in-memory node while the platform runs.
			if (isPlatformRunning()) {
				// The default scope is held in memory and is not written by flush here, so the
				// defaults are published again on every start.
				final IEclipsePreferences defaultNode = DefaultScope.INSTANCE.getNode(Application.PLUGIN_ID);
				// Defaults are published before node is assigned; if getDefaults threw, node would
				// stay null and the next call would try again.
				getDefaults().forEach(defaultNode::put);
				// This instance scope node is what the setters write and flush, and what the
				// scoped preference store opens for the same plug-in id.
				node = InstanceScope.INSTANCE.getNode(Application.PLUGIN_ID);
			} else {
				// The in-memory node gets no published defaults; the getters still answer because
				// each passes its own fallback.
				node = new EclipsePreferences();
			}
		}
		return node;
	}

	/**
	 * Writes the settings to disk; a failure is logged and the value stays in memory.
	 */
	private static void flush() {
		try {
			// A flush follows every single write, so a failed flush affects only what reaches the
			// disk: the value is already in the node, and later reads see it.
			getNode().flush();
		} catch (BackingStoreException e) {
			// Logs the message and the stack trace and returns normally, so callers of the setters
			// never see the failure.
			LOG.error("Could not save the preferences: " + e.getMessage(), e);
		}
	}

	/**
	 * The preference store preference pages and field editors work on; it shares the node and the
	 * defaults of the static getters.
	 */
	public static synchronized IPreferenceStore getPreferenceStore() {
		// Created lazily under the class lock, like node.
		if (preferenceStore == null) {
			if (isPlatformRunning()) {
				// Called for its side effect: it publishes the defaults into the default scope
				// before the scoped store is made, so the store's default values are present even
				// if no getter has run yet.
				getNode();
				// The scoped store reads and writes the instance scope of the same plug-in id that
				// the static setters use, and takes its defaults from the default scope that
				// getNode filled.
				preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, Application.PLUGIN_ID);
			} else {
				// Without the platform, a plain in-memory store is made and given the same
				// defaults directly, since there is no default scope to read them from.
				final PreferenceStore store = new PreferenceStore();
				// The String overload of setDefault is the one used, because every value in the
				// map is text.
				getDefaults().forEach(store::setDefault);
				preferenceStore = store;
			}
		}
		return preferenceStore;
	}

	public static void addPreferenceListener(IPreferenceChangeListener listener) {
		// Adds the listener to the shared node, creating the node if needed, so it hears the puts
		// and removes the setters make.
		getNode().addPreferenceChangeListener(listener);
	}

	public static void removePreferenceListener(IPreferenceChangeListener listener) {
		getNode().removePreferenceChangeListener(listener);
	}

	public static String getString(String key, String defaultValue) {
		// Public, so any key can be read, including per-id keys built outside this class; the
		// default applies only when the key is absent, not when it holds "".
		return getNode().get(key, defaultValue);
	}

	public static void setString(String key, String value) {
		// A null value removes the key rather than storing it, since the preferences put does not
		// accept null; the getter then falls back to its default.
		if (value == null) {
			getNode().remove(key);
		} else {
			getNode().put(key, value);
		}
		// Flushes after either branch, so a removal is written to disk as well.
		flush();
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		// Accepts "true" or "false" in any case; other stored text gives defaultValue.
		return getNode().getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		getNode().putBoolean(key, value);
		flush();
	}

	public static int getInt(String key, int defaultValue) {
		// Text out of int range, with a fraction, or not numeric gives defaultValue.
		return getNode().getInt(key, defaultValue);
	}

	public static void setInt(String key, int value) {
		getNode().putInt(key, value);
		flush();
	}

	public static long getLong(String key, long defaultValue) {
		// Same rules as getInt over the long range, so values beyond int range read back whole.
		return getNode().getLong(key, defaultValue);
	}

	public static void setLong(String key, long value) {
		getNode().putLong(key, value);
		flush();
	}

	public static double getDouble(String key, double defaultValue) {
		// Parses the stored text as a double; text that cannot be parsed gives defaultValue.
		return getNode().getDouble(key, defaultValue);
	}

	public static void setDouble(String key, double value) {
		getNode().putDouble(key, value);
		flush();
	}

	/* Chart channel colours */

	public static String[] getChannelKeys() {
		// Returns a copy, so a caller rearranging the array cannot change the keys the class loops
		// over.
		return CHANNEL_KEYS.clone();
	}

	public static RGB[] getChannelRgbDefaults() {
		// Copies the array only. The RGB objects inside are the same instances and their fields
		// are public, so callers must not change a returned colour's red, green or blue.
		return CHANNEL_RGB_DEFAULTS.clone();
	}

	/**
	 * The colour stored under a channel colour key; a key that is not a channel key, or a stored
	 * value that can't be read, gives black.
	 */
	public static RGB getColorForKey(String key) {
		// Black is the fallback for any key that is not a channel key.
		String defaultValue = StringConverter.asString(new RGB(0, 0, 0));
		// Scans every key without stopping at the match; the keys are distinct, so at most one
		// replaces the black default.
		for (int i = 0; i < CHANNEL_KEYS.length; i++) {
			if (CHANNEL_KEYS[i].equals(key)) {
				defaultValue = StringConverter.asString(CHANNEL_RGB_DEFAULTS[i]);
			}
		}
		// asRGB gives its second argument, black, when the stored text isn't in the r,g,b form.
		return StringConverter.asRGB(getString(key, defaultValue), new RGB(0, 0, 0));
	}

	/**
	 * The colour of the channel at the given index; indices wrap around the channel keys.
	 */
	public static RGB getColorForKey(int index) {
		// floorMod keeps the index within 0 to 11, negatives included: 13 gives channelColour2,
		// and -1 gives channelColour12, whose default is black.
		return getColorForKey(CHANNEL_KEYS[Math.floorMod(index, CHANNEL_KEYS.length)]);
	}

	public static void setColorForKey(String key, RGB rgb) {
		// Accepts any key, not only channel keys, and stores the colour as r,g,b text through
		// setString.
		setString(key, StringConverter.asString(rgb));
	}

	/* Developer logging */

	public static String getDeveloperLoggingChartPreferenceKey() {
		// Returns DEVELOPER_LOGGING_CHART_KEY, whose text equals the key the chart level getter
		// reads.
		return DEVELOPER_LOGGING_CHART_KEY;
	}

	public static String getDeveloperLoggingInstrumentPreferenceKey() {
		return DEVELOPER_LOGGING_INSTRUMENT_KEY;
	}

	/* Update streams */

	public static String[][] getUpdatesStreamOptions() {
		// Builds a new outer array and clones each label/value row, so no caller can change the
		// shared table.
		final String[][] options = new String[UPDATES_STREAM_OPTIONS.length][];
		for (int i = 0; i < options.length; i++) {
			options[i] = UPDATES_STREAM_OPTIONS[i].clone();
		}
		return options;
	}

	public static boolean isUseCustomerUpdateStream() {
		// Exact comparison with the stored stream; also true when the key is unset, since the
		// default is the customer stream.
		return UPDATES_STREAM_CUSTOMER.equals(getUpdatesStream());
	}

	public static boolean isUseInternalUpdateStream() {
		// False while the key is unset, and false for any other stored stream.
		return UPDATES_STREAM_INTERNAL.equals(getUpdatesStream());
	}

	public static boolean isUseQualityAssuranceUpdateStream() {
		return UPDATES_STREAM_QUALITY_ASSURANCE.equals(getUpdatesStream());
	}

	public static boolean isUseDeveloperUpdateStream() {
		return UPDATES_STREAM_DEVELOPER.equals(getUpdatesStream());
	}

	/**
	 * Selects the internal update stream, or goes back to the customer stream.
	 */
	public static void setUpdatesUseRBRInternal(boolean useInternal) {
		// Chooses only between internal and customer: passing false while the stream is qa or
		// developer moves it back to customer.
		setString(UPDATES_STREAM_KEY, useInternal ? UPDATES_STREAM_INTERNAL : UPDATES_STREAM_CUSTOMER);
	}

	/* Update reminders */

	public static void setDisableUpdateMessageForTwoWeeksDate(long startDate) {
		// Writes the global start date read by getDisableUpdateForTwoWeeksStartDate.
		setLong(DISABLE_UPDATE_FOR_TWO_WEEKS_START_DATE_KEY, startDate);
	}

	public static void setDisableUpdateMessageForTwoWeeksDate(String serialId, long startDate) {
		// Writes the per-serial key read by getMagicSchemeUpdateMessageForTwoWeeksStartDate, not
		// the global key that the one-argument overload writes.
		setLong(MAGIC_SCHEME_UPDATE_MESSAGE_FOR_TWO_WEEKS_START_DATE_KEY + "." + serialId, startDate);
	}

	/* Instrument features */

	public static void disableInstrumentFeatureUpdate(String serialId, String feature) {
		// Stores true under the key made from serial and feature; this method never writes false.
		setBoolean(INSTRUMENT_FEATURE_UPDATE_DISABLED_KEY + "." + serialId + "." + feature, true);
	}

	public static boolean isInstrumentFeatureUpdateDisabled(String serialId, String feature) {
		// False until disableInstrumentFeatureUpdate has stored true for exactly the same serial
		// and feature.
		return getBoolean(INSTRUMENT_FEATURE_UPDATE_DISABLED_KEY + "." + serialId + "." + feature, false);
	}

	/* Transports */

	public static void setTransportToFactory(String transportName) {
		// Stores the name of the FACTORY device type for this transport.
		setTransportDeviceType(transportName, DeviceType.FACTORY.getName());
	}

	public static void setTransportToNormal(String transportName) {
		// Stores the LOGGER name, the same text an unset transport reads as.
		setTransportDeviceType(transportName, DeviceType.LOGGER.getName());
	}

	public static boolean isTransportRS485(String transportName) {
		// Maps the stored name with DeviceType.getDeviceType and compares by identity with RS485;
		// an unset transport is read as the LOGGER name before the mapping.
		return DeviceType.getDeviceType(getTranportDeviceType(transportName)) == DeviceType.RS485;
	}

	/**
	 * Remembers the last address used for a kind of network device, as host:port (an IPv6 host in
	 * brackets).
	 */
	public static void setLastInstrumentIPAddress(String deviceType, String host, int port) {
		// An IPv6 host has colons of its own, so it is bracketed to keep the port separable: "::1"
		// with port 2222 gives "[::1]:2222". A host already in brackets, or a name with no colon,
		// is used as is.
		final String address = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
		// Stored with the device type as the id, where getLastInstrumentIPAddress reads it.
		setString(LAST_INSTRUMENT_IP_ADDRESS_KEY + "." + deviceType, address + ":" + port);
	}

	/**
	 * Stores the pump cycle interval of a micro-salinometer, in seconds.
	 */
	public static void setMS310PumpCycleInterval(String serialId, long seconds) {
		// The (int) cast keeps only the low 32 bits, so the seconds must fit in an int: 60 is
		// stored as 60, but 4294967356 would also be stored as 60.
		setInt(MS310_PUMP_CYCLE_INTERVAL_KEY + "." + serialId, (int) seconds);
	}

	/* S3 asset bucket */

	private static final String S3_ENDPOINT_KEY = "s3Endpoint";

	/**
	 * Base URL of the S3 service holding the program's documents and images (path-style bucket
	 * addressing: endpoint/bucket/key).
	 */
	public static String getS3Endpoint() {
		// Its fallback exists only in this call; the key is not among the defaults getDefaults
		// publishes.
		return getString(S3_ENDPOINT_KEY, "http://127.0.0.1:8098");
	}

	/* Firmware */

	public static FirmwareVersion getMinimumFirmwareVersion() {
		// Reads the text, "1.0" while unset, and hands it to FirmwareVersion.of.
		return FirmwareVersion.of(getString(MINIMUM_FIRMWARE_VERSION_KEY, MINIMUM_FIRMWARE_VERSION_DEFAULT));
	}

	/* Developer demo UI */

	public static boolean loadDeveloperDemoUI() {
		// The same flag setLoadDeveloperDemoUI writes; false while unset.
		return getBoolean(LOAD_DEVELOPER_DEMO_UI_KEY, LOAD_DEVELOPER_DEMO_UI_DEFAULT);
	}

	public static boolean loadDeveloperDemoUIDefault() {
		return LOAD_DEVELOPER_DEMO_UI_DEFAULT;
	}

	/**
	 * Default folder below the program's root folder.
	 */
	private static String defaultDirectory(String name) {
		// Joins ROOT_DIRECTORY and the name with the platform's separator, so "logs" gives the
		// logs folder inside the root folder; this needs ROOT_DIRECTORY to be set already.
		return Paths.get(ROOT_DIRECTORY, name).toString();
	}
}
