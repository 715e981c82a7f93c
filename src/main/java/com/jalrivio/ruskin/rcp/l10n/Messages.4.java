package com.jalrivio.ruskin.rcp.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Holds the localized string fields for the various RCP dialogs, tabs and pages.
 */
public class Messages extends NLS {

    public static String LocalServerPropertyPage_DEVICE_HEADING;
    public static String LocalServerPropertyPage_PORT_HEADING;
    public static String LocalServerPropertyPage_STATUS_HEADING;
    public static String LocalServerPropertyPage_RFLATENCY_HEADING;
    public static String LocalServerPropertyPage_NO_PORTS_AVAILABLE;

    public static String OPEN_MANUAL;

    public static String LoginDialog_LOGIN_BUTTON;
    public static String LoginDialog_LOGOUT_BUTTON;
    public static String LoginDialog_LOGIN_UNSUCCESSFUL;
    public static String LoginDialog_LOGIN_USERNAME;
    public static String LoginDialog_LOGIN_PASSWORD;
    public static String LoginDialog_LOGIN_UNSUCCESSFUL_SERVER_ERROR;
    public static String LoginDialog_LOGIN_INVALID_CREDENTIALS;
    public static String LoginDialog_LOGIN_UNSUCCESSFUL_CONTACT_SUPPORT;
    public static String LoginDialog_LOGIN_UNSUCCESSFUL_AUTHENTICATION_ERROR;
    public static String LoginDialog_LOGOUT_QUESTION;

    public static String RequestForCalibrationQuoteDialog_REQUEST_FOR_QUOTE_DEFAULT_SUMMARY;
    public static String RequestForCalibrationQuoteDialog_SIM_INSTRUMENTS_CANT_REQUEST_QUOTE;
    public static String RequestForCalibrationQuoteDialog_ERROR_SELECT_MIN_NUM_OF_SENSORS;
    public static String RequestForCalibrationQuoteDialog_MANDITORY_USER_TEXT;
    public static String RequestForCalibrationQuoteDialog_MANDITORY_CONTACT_DETAILS_LABEL;
    public static String RequestForCalibrationQuoteDialog_SENSOR_LIST_LABEL;
    public static String RequestForCalibrationQuoteDialog_PREVIEW_REQUESTED_SENSOR_LIST_LABEL;
    public static String RequestForCalibrationQuoteDialog_REQUEST_PREVIEW_LABEL;
    public static String RequestForCalibrationQuoteDialog_ADDITIONAL_INFORMATION_LABEL;
    public static String RequestForCalibrationQuoteDialog_DEFAULT_DESCRIPTION;
    public static String RequestForCalibrationQuoteDialog_NAME;
    public static String RequestForCalibrationQuoteDialog_ORGANIZATION;
    public static String RequestForCalibrationQuoteDialog_EMAIL;
    public static String RequestForCalibrationQuoteDialog_PHONE;
    public static String RequestForCalibrationQuoteDialog_ADDRESS;
    public static String RequestForCalibrationQuoteDialog_TITLE;
    public static String RequestForCalibrationQuoteDialog_OK_BUTTON;

    public static String RequestForCalibrationQuoteDialog_SUBMIT_ERROR;

    public static String PropertiesEditor_INSTRUMENT_DOWNLOAD_TAB;
    public static String PropertiesEditor_INSTRUMENT_PROPERTIES_TAB;
    public static String PropertiesEditor_INSTRUMENT_INFORMATION_TAB;
    public static String PropertiesEditor_INSTRUMENT_CALIBRATION_TAB;
    public static String PropertiesEditor_DATASET_OVERVIEW;
    public static String PropertiesEditor_DATASET_PARAMETERS;
    public static String PropertiesEditor_BURST_OVERVIEW;
    public static String PropertiesEditor_FILE_OVERVIEW_PAGE;
    public static String PropertiesEditor_UNSUPPORTED_INSTRUMENT_TAB;
    public static String PropertiesEditor_INSTRUMENT_STANDARDISATION_TAB;
    public static String PropertiesEditor_INSTRUMENT_SCHEDULE_TAB;
    public static String PropertiesEditor_INSTRUMENT_CONFIGURATION_TAB;
    public static String PropertiesEditor_LOCAL_SERVER_TAB;
    public static String PropertiesEditor_REALTIME_INFORMATION_DIALOG_TITLE;
    public static String PropertiesEditor_REALTIME_INFORMATION_DIALOG_MESSAGE;
    public static String PropertiesEditor_SELECT_FROM_NAVIGATOR_OR_REFRESH;

    public static String L2DownloadPage_DATA_FORMAT_WARNING;
    public static String L2DownloadPage_SLOW_CONNECTION_WARNING;
    public static String L2DownloadPage_MEMORY_CONSUMED;

    public static String L2SetupTab_USE_LAST_SETUP_LABEL;
    public static String L2SetupTab_DISABLE_SIMULATION_MODE;
    public static String L2SetupTab_DEPLOYMENT_ALLOWED_TOOLTIP;
    public static String L2SetupTab_DEPLOYMENT_DENIED_TOOLTIP;

    public static String L2SamplingTab_TAB_TITLE;
    public static String L2GatingConfigurationTab_TAB_TITTLE;
    public static String L2GatingConfigurationTabePage_NO_GATING_BUTTON_LABEL;
    public static String L2GatingConfigurationTabePage_THRESHOLDING_BUTTON_LABEL;
    public static String L2GatingConfigurationTabePage_TWIST_ACTIVATION_BUTTON_LABEL;
    public static String L2GatingConfigurationTabePage_THRESHOLDING_GROUP_LABEL;
    public static String L2BasicConfigurationTab_SERIAL_GROUP;
    public static String L2BasicConfigurationTab_SERIAL_MAODE_LABEL;
    public static String L2BasicConfigurationTab_SERIAL_AUX_SETUP;
    public static String L2BasicConfigurationTab_SERIAL_AUX_ACTIVE;
    public static String L2BasicConfigurationTab_SERIAL_AUX_TIME_MS;
    public static String L2BasicConfigurationTab_SERIAL_AUX_HOLD;
    public static String L2BasicConfigurationTab_SERIAL_AUX_LEVEL;
    public static String L2BasicConfigurationTab_SERIAL_AUX_SLEEP;
    public static String L2BasicConfigurationTab_SERIAL_AUX_ENABLE;
    public static String L2BasicConfigurationTab_SERIAL_MAODE_TOOL_TIP;
    public static String L2BasicConfigurationTab_SERIAL_AUX_ENABLE_TOOL_TIP;
    public static String L2BasicConfigurationTab_POWER_ALWAYS_ON_FEATURE_LABEL;
    public static String L2BasicConfigurationTab_IOS_DATA_FORMAT_TOOL_TIP;
    public static String L2BasicConfigurationTab_IOS_DATA_FORMAT_NOT_SUPPORTED_TOOL_TIP;
    public static String L2BasicConfigurationTab_USB_OPTIONS;

    public static String L2InformationPage_INSTRUMENT_UNCALIBRATED;

    public static String L2CalibrationPage_SENSOR_CALIBRATION_TAB_LABEL;
    public static String L2CalibrationPage_CHANNEL_CALIBRATION_TAB_LABEL;
    public static String L2CalibrationPage_CORRECTION_CALIBRATION_TAB_LABEL;

    public static String L2EnableListener_FW_UPDATE_MANDITORY_DIALOG_MESSAGE;
    public static String L2EnableListener_WARNING_MESSAGE_INSUFFICIENT_POWER_FOR_VALVE;
    public static String L2EnableListener_WARNING_MESSAGE_NO_EXTERNAL_POWER_SUPPLY_SELECTED;
    public static String L2EnableListener_FW_UPDATE_WARNING_DIALOG_TITLE;
    public static String L2EnableListener_FW_UPDATE_WARNING_DIALOG_MESSAGE;
    public static String L2EnableListener_UPDATE;
    public static String L2EnableListener_WARNING_LABEL;
    public static String L2EnableListener_PROCEED_LABEL;
    public static String L2EnableListener_MEMORY_ERASE_AND_ENABLE;
    public static String L2EnableListener_CANCEL_LABEL;
    public static String L2EnableListener_WARNING_LABEL_MEMORY_ERASE;
    public static String L2EnableListener_SWITCH_FETCHING_TO_STREAMING;
    public static String L2EnableListener_YES;
    public static String L2EnableListener_NO;
    public static String L2EnableListener_EXCESSIVE_POWER_FOR_DEPLOYMENT;
    public static String L2EnableListener_INSUFFICIENT_POWER_FOR_DEPLOYMENT;
    public static String L2EnableListener_PROCEED;
    public static String L2EnableListener_ENABLE_WITH_EASYPARSE_MESSAGE;
    public static String L2EnableListener_ENABLE_WITH_EASYPARSE_TITLE;
    public static String L2EnableListener_FETCHING_TO_STREAMING_NEW_FILE_WARNING;
    public static String L2EnableListener_EnableFailed;
    public static String L2EnableListener_WIFI_TIMEOUT_NON_STANDARD_MESSAGE;
    public static String L2EnableListener_WIFI_TIMEOUT_NON_STANDARD;
    public static String L2EnableListener_MESSAGE_UV_ACTIVE;

    public static String L2InformationPage_MODEL;
    public static String L2InformationPage_GENERATION;
    public static String L2InformationPage_POWER;
    public static String L2InformationPage_SERIAL;
    public static String L2InformationPage_SVN;
    public static String L2InformationPage_BAUD;
    public static String L2InformationPage_INTERNAL;
    public static String L2InformationPage_EXTERNAL;
    public static String L2InformationPage_FIRMWARE;
    public static String L2InformationPage_DETAILS_GROUP;
    public static String L2InformationPage_MEMORY_SIZE;
    public static String L2InformationPage_MEMORY_SIZE_TOOLTIP;
    public static String L2InformationPage_POWER_GROUP;
    public static String L2InformationPage_POWER_REFRESH_BUTTON_TOOLTIP;
    public static String L2InformationPage_STATUS_GROUP;
    public static String L2InformationPage_DEVELOPER_GROUP;
    public static String L2InformationPage_DOWNLOAD;
    public static String L2InformationPage_OUTDATED_FW;
    public static String L2InformationPage_WIN_OUTDATED_FW;
    public static String L2InformationPage_CONNECTION;

    public static String L2InformationPage_CALIBRATION_CERTS;
    public static String L2InformationPage_CALIBRATION_CERTS_DOWNLOAD;
    public static String L2InformationPage_CALIBRATION_CERTS_WIFI_DISABLED;

    public static String L2InformationPage_DOWNLOAD_SUCCESS;
    public static String L2InformationPage_DOWNLOAD_SAVED_TO;
    public static String L2InformationPage_DOWNLOAD_ERROR;
    public static String L2InformationPage_DOWNLOAD_FAILED;
    public static String L2InformationPage_DOWNLOAD_NOT_FOUND;

    public static String L2SoloInformationPage_BANDWIDTH_GROUP_LABEL;
    public static String L2SoloInformationPage_WAVE_MEASUREMENT_SPEED_LABEL;
    public static String L2SoloInformationPage_MEMORY_ERASE_ON_UPDATE_WARNING_LABEL;
    public static String L2SoloInformationPage_MEMORY_ERASE_ON_UPDATE_UPDATE_BUTTON_LABEL;

    public static String L2ScheduleTab_SIMULATED_SAMPLING_MODE;

    public static String L2ScheduleTab_SCHEDULE_TAB_TITLE;

    public static String L2ScheduleTab_BATTERY_CAPACITY;
    public static String L2ScheduleTab_MEMORY_CAPACITY;
    public static String L2ScheduleTab_SAMPLING_REGIME_LABEL;
    public static String L2ScheduleTab_REGIMES_SAMPLING_TAB_LABEL;
    public static String L2ScheduleTab_MEASUREMENT_SPEED_TAB_LABEL;
    public static String L2ScheduleTab_BURST_SAMPLING_TAB_LABEL;
    public static String L2ScheduleTab_TIDE_SAMPLING_TAB_LABEL;
    public static String L2ScheduleTab_REGIME_SAMPLING_TAB_LABEL;
    public static String L2ScheduleTab_AVERAGE_SAMPLING_TAB_LABEL;
    public static String L2ScheduleTab_DIRECTIONAL_SAMPLING_TAB_LABEL;
    public static String L2ScheduleTab_WAVE_SAMPLING_TAB_LABEL;
    public static String L2ScheduleTab_CONTINUOUS_SAMPLING_RADIO_LABEL;
    public static String L2ScheduleTab_AVERAGE_SAMPLING_RADIO_LABEL;
    public static String L2ScheduleTab_BURST_SAMPLING_RADIO_LABEL;
    public static String L2ScheduleTab_MAESTRO_CHECK_LABEL;
    public static String L2ScheduleTab_REGIME_SAMPLING_RADIO_LABEL;
    public static String L2ScheduleTab_WAVE_SAMPLING_RADIO_LABEL;

    public static String L2ScheduleTab_TIME_SYNC_LOCAL_LABEL;
    public static String L2ScheduleTab_TIME_SYNC_UTC_LABEL;
    public static String L2ScheduleTab_TIME_SYNC_UTC_TOOLTIP;
    public static String L2ScheduleTab_TIDE_SAMPLING_RADIO_LABEL;
    public static String L2ScheduleTab_TWISTACTIVATION_ENDLOGGING_MESSAGE;
    public static String L2ScheduleTab_THRESHOLDING_ENDLOGGING_MESSAGE;
    public static String L2ScheduleTab_REGIMES_MESSAGE;

    public static String L2ParametersConfigurationTab_TAB_TITTL;
    public static String L2ParametersConfigurationTab_ATMOSPHERIC_PRESSURE;
    public static String L2ParametersConfigurationTab_DENSITY;
    public static String L2ParametersConfigurationTab_SALINITY;
    public static String L2ParametersConfigurationTab_SPECIFICCONDUCTIVITY;
    public static String L2ParametersConfigurationTab_AVERAGE_SOUND_SPEED;
    public static String L2ParametersConfigurationTab_PARAMETERS_NOTE;
    public static String L2ParametersConfigurationTab_PARAMETERS_NOTE2;

    public static String L2ProcessDownload_ERROR_DIALOG_TITLE_PROCESSING_FAILED;
    public static String L2ProcessDownload_ERROR_DIALOG_TITLE_DOWNLOAD_FAILED;
    public static String L2ProcessDownload_ERROR_DIALOG_MESSAGE_PROCESSING_FAILED_INVALID_HEADER;
    public static String L2ProcessDownload_DIAGLOG_TITLE_DOWNLOAD_CANCELED;
    public static String L2ProcessDownload_DIAGLOG_MESSAGE_DOWNLOAD_CANCELED_KEEP_PARTIAL_FILE;
    public static String L2ProcessDownload_ERROR_DIALOG_MESSAGE_DOWNLOAD_FAILED_ZERO_BYTES;


    public static String RSKDatasetOverviewPage_DATASET_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_DEPLOYMENT_LAST_SAMPLE_TIME_LABEL;
    public static String RSKDatasetOverviewPage_DEPLOYMENT_FIRST_SAMPLE_TIME_LABEL;
    public static String RSKDatasetOverviewPage_LOGGER_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_DEPLOYMENT_START_TIME_LABEL;
    public static String RSKDatasetOverviewPage_DEPLOYMENT_TIME_OFFSET_LABEL;
    public static String RSKDatasetOverviewPage_DEPLOYMENT_TIME_DRIFT_LABEL;
    public static String RSKDatasetOverviewPage_DEPLOYMENT_FIRST_EVENT_TIME_LABEL;
    public static String RSKDatasetOverviewPage_DEPLOYMENT_LAST_EVENT_TIME_LABEL;
    public static String RSKDatasetOverviewPage_CHUNK_SCHEDULE_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_CALIBRATION_LABEL;
    public static String RSKDatasetOverviewPage_MARKERS_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_NUM_OF_EVENTS_LABEL;
    public static String RSKDatasetOverviewPage_NUM_OF_ERRORS_LABEL;
    public static String RSKDatasetOverviewPage_NUM_OF_DIAGNOSTICS_LABEL;
    public static String RSKDatasetOverviewPage_NUM_OF_WARNINGS_LABEL;
    public static String RSKDatasetOverviewPage_NUM_OF_INFORMATION_LABEL;
    public static String RSKDatasetOverviewPage_NUM_OF_TRACE_LABEL;
    public static String RSKDatasetOverviewPage_PERIOD_LABEL;
    public static String RSKDatasetOverviewPage_LATENCY_LABEL;
    public static String RSKDatasetOverviewPage_MODULE_LABEL;
    public static String RSKDatasetOverviewPage_RANGING_LABEL;
    public static String RSKDatasetOverviewPage_DIRECTION_LABEL;
    public static String RSKDatasetOverviewPage_MODEL_LABEL;
    public static String RSKDatasetOverviewPage_FIRMWARE_LABEL;
    public static String RSKDatasetOverviewPage_READTIME_LABEL;
    public static String RSKDatasetOverviewPage_GATE_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_GATE_LABEL;
    public static String RSKDatasetOverviewPage_FAST_PERIOD_LABEL;
    public static String RSKDatasetOverviewPage_FAST_THRESHOLD_LABEL;
    public static String RSKDatasetOverviewPage_AVERAGING_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_AVERAGING_RATE_LABEL;
    public static String RSKDatasetOverviewPage_AVERAGING_DURATION_LABEL;
    public static String RSKDatasetOverviewPage_BURSTING_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_BURSTING_RATE_LABEL;
    public static String RSKDatasetOverviewPage_AVERAGING_INTERVAL_LABEL;
    public static String RSKDatasetOverviewPage_BURSTING_INTERVAL_LABEL;
    public static String RSKDatasetOverviewPage_BURSTING_COUNT_LABEL;
    public static String RSKDatasetOverviewPage_CONTINUOUS_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_CORRECTION_CHANNELS_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_REGIMES_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_REGIME_GROUP_LABEL;
    public static String RSKDatasetOverviewPage_REGIME_BOUNDARY_LABEL;
    public static String RSKDatasetOverviewPage_REGIME_BINSIZE_LABEL;
    public static String RSKDatasetOverviewPage_REGIME_PERIOD_LABEL;
    public static String RSKDatasetOverviewPage_KEY_LABEL;
    public static String RSKDatasetOverviewPage_COMMENT_GROUP_LABEL;

    public static String NavigatorTreeNodeType_WINCH_NODE;

    public static String L3ConfigurationPage_CONFIGURE_SSM;
    public static String L3ConfigurationPage_WETSWITCH_SCHEDULE_BLOCKED_MESSAGE;
    public static String L3ConfigurationPage_BUTTON_LABEL_EXTENDED_BATTERY_ENDCAP;
    public static String L3ConfigurationPage_THRESHOLDING_CHECK_INTERVAL_LABEL;
    public static String L3ConfigurationPage_PAROS_INTEGRATION_TIME_LABEL;
    public static String L3ConfigurationPage_PAROS_SETTLING_TIME_LABEL;
    public static String L3ConfigurationPage_AUXILIARY_SERIAL_PARAMERS_LABEL;
    public static String L3ConfigurationPage_BPR_PARAMERS_LABEL;

    public static String RemoveInstrumentAction_REMOVE_MENU_ITEM;

    public static String RSKCalibrationPage_CURRENT_CAL_TAB_TITLE;
    public static String RSKCalibrationPage_USE_DEPLOYMENT_CALIBRATION_LABEL;
    public static String RSKCalibrationPage_SENSOR_SELECTION_LABEL;
    public static String RSKCalibrationPage_CALIBRATION_DATA_FORMAT_REQUIRED;
    public static String RSKCalibrationPage_STORE_CALIBRATION;

    public static String RSKChannelsPage_CHANNEL_GROUP_DERIVED_CHANNEL_NOTES;

    public static String MS310PDFAction_LABEL;

    public static String NEW_FEATURE_WIFI_TITLE;
    public static String NEW_FEATURE_WIFI_MESSAGE_1;
    public static String NEW_FEATURE_WIFI_MESSAGE_2;
    public static String NEW_FEATURE_WIFI_MESSAGE_TITANIUM;

    public static String LocalInstrumentGroupNode_LOCAL_INSTRUMENTS;
    public static String LocalInstrumentGroupNode_LOCAL_INSTRUMENTS_TOOL_TIP;

    public static String OpenExistingFile_DIALOG_TITLE;
    public static String OpenExistingFile_DIALOG_TEXT1;
    public static String OpenExistingFile_DIALOG_TEXT2;

    public static String NetworkDeviceConnectionDialog_RunSimulator;
    public static String NetworkDeviceConnectionDialog_Connect;
    public static String NetworkDeviceConnectionDialog_Microsalinometer;
    public static String NetworkDeviceConnectionDialog_Winch;
    public static String NetworkDeviceConnectionDialog_IPPort;
    public static String NetworkDeviceConnectionDialog_IPAddress;
    public static String NetworkDeviceConnectionDialog_ConnectTo;
    public static String NetworkDeviceConnectionDialog_SpecifyIpAndPort;
    public static String NetworkDeviceConnectionDialog_Instrument;
}
