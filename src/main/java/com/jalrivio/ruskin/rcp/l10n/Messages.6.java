package com.jalrivio.ruskin.rcp.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Provides easy access to String constants from the messages.properties
 * resource bundle. In order to use this class an entry must be added for the
 * String in the properties file. The {@link NLS} class handles actually
 * retrieving the String from the properties file, so the name of the field
 * should be the same as the key value in the properties file.
 * <p>
 * <b>This class should not be instantiated or subclassed.</b>
 * </p>
 */
public class Messages extends NLS {
	
	public static String FirmwareUpdateDialog_WARNING_UNABLE_TO_CONFIRM_COMPATIBILITY;
	public static String FirmwareUpdateDialog_WARNING_FIRMWARE_INCOMPATIBILITY;
	public static String FirmwareUpdateDialog_INFO_FOUND_INSTRUMENT_RECORD;
	public static String FirmwareUpdateDialog_INFO_FE_FW_IMPORT;
	public static String FirmwareUpdateDialog_INFO_LOOKING_FOR_INSTRUMENT;
	public static String FirmwareUpdateDialog_INFO_SUCCESS_IMPORT_FIRMWARE;
	public static String FirmwareUpdateDialog_INFO_UPDATE_COMPLETE;
	public static String FirmwareUpdateDialog_INFO_UPGRADE_FIRMWARE_TO;
	public static String FirmwareUpdateDialog_INFO_REAPPLY_FIRMWARE;
	public static String FirmwareUpdateDialog_INFO_UPDATED_FIRMWARE_AVAILABLE;
	public static String FirmwareUpdateDialog_INFO_NEW_FIRMWARE_AVAILABLE;
	public static String FirmwareUpdateDialog_TOOLTIP_MESSAGE_FW_LOCKED;
	public static String FirmwareUpdateDialog_WRITE_CONFIGURATION;
	public static String FirmwareUpdateDialog_IMPORTING_FIRMWARE;
	public static String FirmwareUpdateDialog_UPDATING_FIRMWARE;
	public static String FirmwareUpdateDialog_CURRENT_VERSION_IS;
	public static String FirmwareUpdateDialog_SERVICE_FIRMWARE;
	public static String FirmwareUpdateDialog_PRODUCTION_FIRMWARE;
	public static String FirmwareUpdateDialog_RELEASE_NOTES;
	public static String FirmwareUpdateDialog_MODULE_ADDRESS;
	public static String FirmwareUpdateDialog_META_DATA;
	public static String FirmwareUpdateDialog_SERIAL_NUMBER;
	public static String FirmwareUpdateDialog_INSTRUMENT;
	public static String FirmwareUpdateDialog_IMPORTING;
	public static String FirmwareUpdateDialog_CONNECTION_LABEL;
	public static String FirmwareUpdateDialog_FIRMWARE_FILTER_BUTTON_LABLE;
	public static String FirmwareUpdateDialog_FIRMWARE_FILTER_BUTTON_TOOL_TIP;
	public static String FirmwareUpdateDialog_INVALID_FIRMWARE;
	public static String FirmwareUpdateDialog_PORT_IN_USE;
	public static String FirmwareUpdateUtility_INVALID_FIRMWARE_NULL;
	public static String FirmwareUpdateUtility_INVALID_FIRMWARE_MULTIPLE;
	// STM32
	public static String STM32FirmwareFlashUtility_COMMUNICATION_FAILURE;
	public static String STM32FirmwareFlashUtility_FIRMWARE_UPDATE_LOSS_OF_COMMUNICATION;
	public static String STM32FirmwareFlashUtility_INFO_POWER_CYCLE_INSTRUMENT;
	public static String STM32FirmwareFlashUtility_INSTRUMENT_POWER_CYCLE_DESCRIPTION;
	public static String STM32FirmwareFlashUtility_INSTRUMENT_REQUIRES_POWER_CYCLE;
	
	// CervelloCommunicator
	public static String CervelloCommunicator_ERROR_COMMUNICATING_WITH_CERVELLO;
	public static String CervelloCommunicator_UNABLE_TO_DISASSOCIATE;

	// CervelloRSKDBReader
	public static String CervelloRSKDBReader_ERROR_DIALOG_TITLE_FILE_NOT_SUPPORTED;
	public static String CervelloRSKDBReader_ERROR_DIALOG_MESSAGE_CERVELLO_DIAGNOSTIC;
	public static String CervelloRSKDBReader_ERROR_DIALOG_MESSAGE_CERVELLO_HEADER_NEW;
	public static String CervelloRSKDBReader_ERROR_DIALOG_MESSAGE_WEATHERSTATION_NOT_SUPPORTED;
	
	// ProcessRawRSKData
	public static String ProcessRawRSKData_HEADER_FIRST_BYTE_INVALID;
	public static String ProcessRawRSKData_HEADER_NOT_FOUND;
	
	// ProcessSkinnyCalibratedRSK
	public static String ProcessSkinnyCalibratedRSK_ERROR_HEADER_MISSING;
	public static String ProcessSkinnyCalibratedRSK_ERROR_HEADER_OLD;
	public static String ProcessSkinnyCalibratedRSK_ERROR_HEADER_NEW;
	
	// Product
	public static String Product_CONFIGURATION_LOOKUP_FAILED;
	public static String Product_MISSING_CONFIGURATION_FILE;

	// SelectionTableListener
	public static String SelectionTableListener_SELECT_ALL;
	public static String SelectionTableListener_SELECT_NONE;

	// Sen3EnableListener
	public static String Sen3EnableListener_Enable_Failure_Message;
	public static String Sen3EnableListener_Warning;
	public static String Sen3EnableListener_Writing_Settings;
	
	// SensorDiscoverTask
	public static String SensorDiscoverTask_FOUND;
	public static String SensorDiscoverTask_NO_SENSOR_DETECTED;
	public static String SensorDiscoverTask_NO_CHANGES;
	
	// SensorParametersComposite
	public static String SensorParametersComposite_PARAMETERS_LABEL;
	public static String SensorParametersComposite_SENSOR_GROUP;
	public static String SensorParametersComposite_SERIAL_LABEL;
	public static String SensorParametersComposite_STORE_BUTTON;
	public static String SensorParametersComposite_VALUE_LABEL;
	
	// SensorPassthroughTask
	public static String SensorPassthroughTask_EXIT_FAILED_TITLE;
	public static String SensorPassthroughTask_EXIT_FAILED_MESSAGE;
	
	// SensorSimulationTab
	public static String SensorSimulationTab_SimulateSensor;

	// SimulatedSensorDiscoverTask
	public static String SimulatedSensorDiscoverTask_DIALOG_TITLE;
	public static String SimulatedSensorDiscoverTask_DIALOG_MESSAGE;

	// ServiceAction
	public static String ServiceAction;
	public static String ServiceAction_RETRIEVING_CONFIG;
	public static String ServiceAction_WRITING_CONFIG;
	public static String ServiceAction_RECORDING_CONFIG;
	public static String ServiceAction_CLOSING;
	public static String ServiceAction_MANAGE;
	public static String ServiceAction_NO_ACTIONS_FOUND;
	public static String ServiceAction_RUN_FAILED;
	public static String ServiceAction_RUN_SUCCESS;

	// ServiceActionDialog
	public static String ServiceActionDialog_DISMISS;
	public static String ServiceActionDialog_INSTRUMENT;
	public static String ServiceActionDialog_NO_ACTIONS_FOR_SN;
	public static String ServiceActionDialog_RETRIEVE_FAIL;
	public static String ServiceActionDialog_RUN;
	public static String ServiceActionDialog_SERIAL_NUMBER;

	// StoreCalibrationListener
	public static String StoreCalibrationListener_SENSOR_WRITE_ERROR_TITLE;
	public static String StoreCalibrationListener_SENSOR_WRITE_ERROR_MESSAGE;
	
	// SettingsButtonBar
	public static String SettingsButtonBar_LIMITED_CONFIG_WHILE_ENABLED;
	public static String SettingsButtonBar_REVERT_SETTINGS;
	public static String SettingsButtonBar_SAVE_SETTINGS;
	
	// SystemsSimulationTab
	public static String SystemsSimulationTab_RuskinSystems;
	public static String SystemsSimulationTab_SimulateSystem;
	public static String SystemsSimulationTab_Systems;
	
	// WinchPreferencePage
	public static String WinchPreferencePage_ASSOCIATED_INSTRUMENT_IP;
	public static String WinchPreferencePage_ASSOCIATED_INSTRUMENT_PORT;
	public static String WinchPreferencePage_CERVELLO_PORT;
	public static String WinchPreferencePage_INSTRUMENT;
	
	public static String WinchPreferencePage_MAX_CABLE_DIAMETER;
	public static String WinchPreferencePage_MAX_CABLE_LENGTH;
	public static String WinchPreferencePage_MAX_WIND_IN_SPEED;
	public static String WinchPreferencePage_MAX_PAY_OUT_SPEED;
	public static String WinchPreferencePage_MAX_PAY_OUT_TOLERANCE;
	public static String WinchPreferencePage_MAX_TIME;
	public static String WinchPreferencePage_MAXIMUM_VALUES;
	
	public static String WinchPreferencePage_MOVING_THREAD_PERIOD;
	public static String WinchPreferencePage_PINGING_THREAD_PERIOD;
	public static String WinchPreferencePage_POLLING_RATES;
	public static String WinchPreferencePage_SIMULATED_POLLING_RATES;
	
	// WinchProfilingPage
	public static String WinchProfilingPage_RUN_BUTTON_TOOLTIP;
	public static String WinchProfilingPage_PAUSE_BUTTON_TOOLTIP;
	public static String WinchProfilingPage_RESUME_BUTTON_TOOLTIP;
	public static String WinchProfilingPage_STOP_BUTTON_TOOLTIP;
	public static String WinchProfilingPage_CONTINUOUS_CHECKBOX_TOOLTIP;
	public static String WinchProfilingPage_PROFILE_REPEAT_NONE_TOOLTIP;
	public static String WinchProfilingPage_PROFILE_REPEAT_DROP_AND_HAUL_TOOLTIP;
	public static String WinchProfilingPage_PROFILE_REPEAT_DEPLOY_AND_STEAM_TOOLTIP;
	public static String WinchProfilingPage_PROFILE_REPEAT_FULL_TOOLTIP;
	public static String WinchProfilingPage_PROFILE_REPEAT_TYPE_SELECTION_DISABLED_TOOLTIP;
	public static String WinchProfilingPage_PROFILE_SELECT_TOOLTIP;
	
	// WinchProfilingTab
	public static String WinchProfilingTab_RECOVER_TOOLTIP;
	public static String WinchProfilingTab_COMPLETE;
	public static String WinchProfilingTab_COMPLETE_TOOLTIP;
	public static String WinchProfilingTab_RECOVER;
	public static String WinchProfilingTab_CONTINUOUS_CHECKBOX;
	public static String WinchProfilingTab_DEPLOY_GROUP;
	public static String WinchProfilingTab_DOWNLOAD_TIME;
	public static String WinchProfilingTab_DROP_GROUP;
	public static String WinchProfilingTab_EMERGE_GROUP;
	public static String WinchProfilingTab_FailedToLoadProfile;
	public static String WinchProfilingTab_FailedToSaveProfile;
	public static String WinchProfilingTab_GROUP;
	public static String WinchProfilingTab_HAUL_GROUP;
	public static String WinchProfilingTab_LENGTH;
	public static String WinchProfilingTab_LoadProfile;
	public static String WinchProfilingTab_LoadProfileToolTip;
	public static String WinchProfilingTab_NO_ITERATIONS;
	public static String WinchProfilingTab_NO_REPEAT;
	public static String WinchProfilingTab_NUMBER_OF_REPETITIONS_TOOLTIP;
	public static String WinchProfilingTab_OpenSavedProfile;
	public static String WinchProfilingTab_PARK_TIME;
	public static String WinchProfilingTab_PAUSE;
	public static String WinchProfilingTab_PROFILING_GROUP;
	public static String WinchProfilingTab_RECOVER_GROUP;
	public static String WinchProfilingTab_REPEAT;
	public static String WinchProfilingTab_REPEAT_TYPE_DEPLOY_AND_STEAM;
	public static String WinchProfilingTab_REPEAT_TYPE_DROP_AND_HAUL;
	public static String WinchProfilingTab_REPEAT_TYPE_FULL;
	public static String WinchProfilingTab_REPEAT_TYPE_GROUP;
	public static String WinchProfilingTab_REPEAT_TYPE_NONE;
	public static String WinchProfilingTab_REPETITION_COUNT_GROUP;
	public static String WinchProfilingTab_REPETITION_TYPE_GROUP;
	public static String WinchProfilingTab_RESUME;
	public static String WinchProfilingTab_ExportProfile;
	public static String WinchProfilingTab_ExportProfileToolTip;
	public static String WinchProfilingTab_SOAK_TIME;
	public static String WinchProfilingTab_SPEED;
	public static String WinchProfilingTab_STATUS_COMPLETE;
	public static String WinchProfilingTab_STATUS_PAUSED;
	public static String WinchProfilingTab_STATUS;
	public static String WinchProfilingTab_STATUS_ITERATION;
	public static String WinchProfilingTab_STATUS_READY;
	public static String WinchProfilingTab_STATUS_RUNNING;
	public static String WinchProfilingTab_STATUS_STAGE;
	public static String WinchProfilingTab_STATUS_STOPPED;
	public static String WinchProfilingTab_STATUS_TIMER;
	public static String WinchProfilingTab_STEAM_TIME;
	public static String WinchProfilingTab_STORE_TIME;
	public static String WinchProfilingTab_WinchProfilingTab_SPEED_VALIDATION;
	
	// WinchControlPage
	public static String WinchControlPage_ALARM_ACTIVE;
	public static String WinchControlPage_ALARM_MOTOR_OVERTEMPERATURE;
	public static String WinchControlPage_GO_BUTTON_TOOLTIP;
	public static String WinchControlPage_GO_HOME;
	public static String WinchControlPage_GO_HOME_TOOL_TIP;
	public static String WinchControlPage_CANCEL_BUTTON_TOOLTIP;
	public static String WinchControlPage_CLEAR_BUTTON_TOOLTIP;
	public static String WinchControlPage_CONFIG_TAB;
	public static String WinchControlPage_FAULT_PRESENT;
	public static String WinchControlPage_FLAGS_GROUP;
	public static String WinchControlPage_SET_HOME;
	public static String WinchControlPage_SET_HOME_TOOL_TIP;
	public static String WinchControlPage_STOP_BUTTON;
	public static String WinchControlPage_LAUNCH_DISTANCE_LEFT;
	public static String WinchControlPage_ENABLE_BUTTON;
	public static String WinchControlPage_DISABLE_BUTTON;
	public static String WinchControlPage_HOME_GROUP;
	public static String WinchControlPage_LAUNCH_GO_TO;
	public static String WinchControlPage_LAUNCH_GROUP;
	public static String WinchControlPage_LAUNCH_SPEED;
	public static String WinchControlPage_LAUNCHING_GROUP;
	public static String WinchControlPage_PAY_IN_BUTTON_TOOLTIP;
	public static String WinchControlPage_PAY_OUT_BUTTON_TOOLTIP;
	public static String WinchControlPage_POSITION;
	public static String WinchControlPage_PROFILING_TAB;
	public static String WinchControlPage_MANUAL;
	public static String WinchControlPage_MOVE_GROUP;
	public static String WinchControlPage_MOVE_WIND_IN_BUTTON;
	public static String WinchControlPage_MOVE_PAY_OUT_BUTTON;
	public static String WinchControlPage_OPERATION_MODE;
	public static String WinchControlPage_RUNNING;
	public static String WinchControlPage_STATUS;
	public static String WinchControlPage_STATUS_CLEAR_LINE_TANGLE_BUTTON;
	public static String WinchControlPage_STATUS_ERROR;
	public static String WinchControlPage_STATUS_GROUP;
	public static String WinchControlPage_STATUS_INSTRUMENT_IN_BELL_MOUTH;
	public static String WinchControlPage_STATUS_LIMIT_SWITCH_OVERRIDE_ACTIVE;
	public static String WinchControlPage_STATUS_LINE_FULLY_PAID_OUT;
	public static String WinchControlPage_STATUS_LINE_TANGLED;
	public static String WinchControlPage_STATUS_WINCH_READY;
	public static String WinchControlPage_IDLE;
	public static String WinchControlPage_THERMAL_POWER_UNIT_OVERLOAD;
	public static String WinchControlPage_VELOCITY;
	public static String WinchControlPage_WINCH_DISCONNECTED;
	public static String WinchControlPage_Winch_PAY_OUT_WARNING_LABEL;
	public static String WinchControlPage_Winch_WIND_IN_WARNING_LABEL;
	
	// WinchConfigurationPage
	public static String WinchConfigurationPage_SAVE_BUTTON_TOOLTIP;
	public static String WinchConfigurationPage_LIMIT_SWITCH_DISABLE_BUTTON_TOOLTIP;
	public static String WinchConfigurationPage_LIMIT_SWITCH_ENABLE_BUTTON_TOOLTIP;
	public static String WinchConfigurationPage_LIMIT_SWITCH_SET_BUTTON_TOOLTIP;
	
	// WinchConfigurationTab
	public static String WinchConfigurationTab_DISASSOCIATE_INSTRUMENT;
	public static String WinchConfigurationTab_ASSOCIATE_TO_GLISSANDO_MESSAGE;
	public static String WinchConfigurationTab_ASSOCIATE_TO_GLISSANDO_TITLE;
	public static String WinchConfigurationTab_CABLE_DIAMETER;
	public static String WinchConfigurationTab_CABLE_GROUP;
	public static String WinchConfigurationTab_CABLE_LENGTH;
	public static String WinchConfigurationTab_CABLE_OFFSET;
	public static String WinchConfigurationTab_CURRENT_POSITION_AS_SWITCH_ORIGIN;
	public static String WinchConfigurationTab_DISASSOCIATE_INSTRUMENT_MESSAGE;
	public static String WinchConfigurationTab_DISASSOCIATE_INSTRUMENT_TITLE;
	public static String WinchConfigurationTab_DISASSOCIATE_INSTRUMENT_TOOLTIP;
	public static String WinchConfigurationTab_DRUM_LIMIT_SWITCH;
	public static String WinchConfigurationTab_ENABLE_DISABLE_SWITCH_OVERRIDE;
	public static String WinchConfigurationTab_INSTRUMENT_GROUP;
	public static String WinchConfigurationTab_INSTRUMENT_SERIAL_NUMBER;
	public static String WinchConfigurationTab_IP_ADDRESS;
	public static String WinchConfigurationTab_LAST_UPDATE;
	public static String WinchConfigurationTab_LOW_SPEED_DOWN;
	public static String WinchConfigurationTab_LOW_SPEED_UP;
	public static String WinchConfigurationTab_MANUAL_SPEEDS_GROUP;
	public static String WinchConfigurationTab_PORT;
	public static String WinchConfigurationTab_RESET;
	public static String WinchConfigurationTab_RESET_TOOLTIP;
	public static String WinchConfigurationTab_RESPOOLING_DRUM_OPTIONS;
	public static String WinchConfigurationTab_SAVE_BUTTON;
	public static String WinchConfigurationTab_SAVE_SETTINGS_CONFIRMATION_MESSAGE;
	public static String WinchConfigurationTab_SAVE_SETTINGS_CONFIRMATION_TITLE;
	public static String WinchConfigurationTab_SET_BUTTON;
	public static String WinchConfigurationTab_SET_DRUM_ORIGIN_CONFIRMATION_MESSAGE;
	public static String WinchConfigurationTab_SET_DRUM_ORIGIN_CONFIRMATION_TITLE;
	public static String WinchConfigurationTab_SETTINGS;
	public static String WinchConfigurationTab_WIND_IN_SPEED_VALIDATION;
	public static String WinchConfigurationTab_PAY_OUT_SPEED_VALIDATION;
	public static String WinchConfigurationTab_LAUNCH_SPEED_VALIDATION;
	public static String WinchConfigurationTab_LENGTH_MM_VALIDATION;
	public static String WinchConfigurationTab_SPINNER_VALIDATION;
	public static String WinchConfigurationTab_UPDATE;
	public static String WinchConfigurationTab_WINCH_INFO_GROUP;
	public static String WinchConfigurationTab_WINCH_PROTOCOL;
	public static String WinchConfigurationTab_WINCH_SOFTWARE;
	public static String WinchConfigurationTab_WINCH_TYPE;
	public static String WinchConfigurationTab_WINCH_VERSION;
	
	// WinchInstrumentAssociationHandler
	public static String WinchInstrumentAssociationHandler_ASSOCIATE_DIALOG_MESSAGE;
	public static String WinchInstrumentAssociationHandler_ASSOCIATE_DIALOG_TITLE;
	public static String WinchInstrumentAssociationHandler_WIFI_DIALOG_MESSAGE;
	
	// WinchInstrumentDisassociationHandler
	public static String WinchInstrumentDisassociationHandler_DISASSOCIATE_INSTRUMENT_MESSAGE;
	public static String WinchInstrumentDisassociationHandler_DISASSOCIATE_INSTRUMENT_TITLE;
	
	// WinchState
	public static String WinchState_COMPUTER_CONTROLLED;
	public static String WinchState_HYDRAULICS_CONTROLLED;
	public static String WinchState_MANUAL_CONTROLLED;

	// PcalProgress
	public static String PcalProgress_COLD_REGION;
	public static String PcalProgress_WARM_REGION;
	public static String PcalProgress_WHOLE_FILE;
	public static String PcalProgress_MENSOR_PROGRAM;
	public static String PcalProgress_TCAL_PRESSURE;
	public static String PcalProgress_TCAL_TEMPERATURE;
	public static String PcalProgress_TCAL_BAROMETER;

	/** Name of the resource bundle. */
	private static final String BASE_NAME = "com.jalrivio.ruskin.rcp.l10n.messages";

	public static String AGGREGATE;
	
	/** Label. */
	public static String AGGREGATION;
	
	/** Label. */
	public static String AGGREGATION_PERIOD;

	public static String CHANNELS;

	/** Real time data view format preference. */
	public static String REALTIME_FORMAT;

	public static String CsvBarometerPreviewDialog_Auto_detect;
	public static String CsvBarometerPreviewDialog_Column;
	public static String CsvBarometerPreviewDialog_From_unit;
	public static String CsvBarometerPreviewDialog_Import;
	public static String CsvBarometerPreviewDialog_Includes_header;
	public static String CsvBarometerPreviewDialog_Parse_error;
	public static String CsvBarometerPreviewDialog_Parsed_pressure;
	public static String CsvBarometerPreviewDialog_Parsed_timestamp;
	public static String CsvBarometerPreviewDialog_Pressure_unit;
	public static String CsvBarometerPreviewDialog_Preview;
	public static String CsvBarometerPreviewDialog_Reading_error;
	public static String CsvBarometerPreviewDialog_Timestamp;
	/***
	 * Prevents instantiation.
	 */
	private Messages() {
	}

	static {
		NLS.initializeMessages(BASE_NAME, Messages.class);
	}

}
