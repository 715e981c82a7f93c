/*
 * Holds the package's user-visible texts as public static String fields that Eclipse NLS fills
 * from a properties bundle while the class initializes. The static initializer passes BASE_NAME
 * and this class to NLS.initializeMessages. That call matches each public static non-final field
 * to the properties key with exactly the same name and stores that key's text for the current
 * locale. Callers read the fields directly. The first read of any field triggers class
 * initialization and so loads the whole bundle at once.
 */
package com.jalrivio.ruskin.rcp.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS gives access to the inherited static initializeMessages, which reflects over this
 * class's declared fields. Messages holds no instance state, and nothing here depends on the order
 * in which fields are declared.
 */
public class Messages extends NLS {

    /**
     * Each field's name is its lookup key, compared case-sensitively. A field with no matching key
     * in the bundle is not left null: NLS stores a placeholder message that names the missing key.
     * Adding a text therefore needs both a field here and a properties entry of the same name.
     */
    public static String AbstractRBRFileDataReader_CONVERTING_MEMORY_IMAGE;
    public static String AbstractRBRFileDataReader_PARSING_DATA_COMPLETED_SUCCESSFULLY;
    public static String AbstractRBRFileDataReader_PARSING_HEX_DATA;
    public static String AbstractRBRFileDataReader_READING_ASCII_DATA;
    public static String AbstractRBRFileDataReader_READING_COMPLETED_SUCCESSFULLY;
    public static String AbstractRBRFileDataReader_READING_DATASET;
    public static String AbstractRBRFileDataReader_READING_HEADER;
    public static String AbstractRBRFileDataReader_READING_HEX_DATA;
    public static String AbstractRBRFileDataReader_READING_HEX_DATA_COMPLETED;
    public static String AbstractRBRFileDataReader_READING_WAVE_DATA;
    /**
     * The ClassName_ prefix on these keys only groups them for readers. NLS does not split the
     * name or look at the prefix, so AbstractRBRFileDataWriter_WRITING_HEADER is one opaque key,
     * the same as any other.
     */
    public static String AbstractRBRFileDataWriter_WRITING_DATA_TO_FILE;
    public static String AbstractRBRFileDataWriter_ANALYZING_PROFILES;
    public static String AbstractRBRFileDataWriter_WRITING_HEADER;
    public static String AbstractRBRFileDataWriter_WRITING_HEX_DATA;
    public static String AbstractRBRFileDataWriter_WRITING_EVENTS;
    public static String AbstractRBRFileDataWriter_WRITING_ERRORS;
    public static String AbstractRBRFileDataWriter_WRITING_ANNOTATIONS;
    public static String AbstractRBRFileDataWriter_WRITING_DATA;
    public static String AbstractRBRFileDataWriter_WRITING_RAW_DATA;
    public static String AbstractRBRFileDataWriter_WRITING_WAVE_DATA;
    public static String AbstractRBRFileDataWriter_WRITING_BURST_DATA;
    public static String AbstractRBRFileDataWriter_CONVERTING_BINARY_TO_RSK;
    public static String AbstractRBRFileDataWriter_WRITING_BINARY;
    /**
     * Renaming a field without renaming its properties key makes the field read the missing-key
     * placeholder instead of the text. Renaming only the key has the same effect, so every rename
     * must change both sides together.
     */
    public static String AbstractRBRFileDataWriter_TIME_REMAINING;
    public static String AbstractRBRFileDataWriter_FINALIZING_EXPORT;
    public static String AbstractRBRFileDataWriter_WRITING_COMPLETED;
    public static String ExportProgressHelper_WRITING_CHANNELS;
    public static String ExportProgressHelper_WRITING_PROFILES;
    public static String ExportProgressHelper_WRITING_SCHEDULES;
    public static String AddFeatureDialog_ADD;
    public static String AddFeatureDialog_DISMISS;
    public static String AddFeatureDialog_LABEL;
    public static String AddFeatureDialog_SUCCESS;
    public static String AddFeatureDialog_TITLE;
    public static String AddFeatureDialog_TITLE_MESSAGE;
    public static String AddFeatureDialog_RESTART_MESSAGE;
    public static String AppendDownloadDialog_TITLE;
    public static String AppendDownloadDialog_TEXT1;
    public static String AppendDownloadDialog_TEXT2;
    public static String AppendDownloadDialog_BUTTON_APPEND;
    public static String AppendDownloadDialog_BUTTON_DOWNLOAD;
    public static String ApplicationActionBarAdvisor_ABOUT_RUSKIN;
    public static String ApplicationActionBarAdvisor_AUTODEPLOY_MENU;
    public static String ApplicationActionBarAdvisor_DEBUG_CONSOLE;
    public static String ApplicationActionBarAdvisor_DEBUG_MENU;
    public static String ApplicationActionBarAdvisor_DEVELOPER_MENU;
    public static String ApplicationActionBarAdvisor_EXIT;
    /**
     * The properties key must carry this exact spelling, SEPERATOR included. A field renamed on
     * its own no longer matches the existing entry.
     */
    public static String ApplicationActionBarAdvisor_EXIT_SEPERATOR;
    public static String ApplicationActionBarAdvisor_EXPORT_DATASET;
    public static String ApplicationActionBarAdvisor_EXPORT_RTEXT;
    public static String ApplicationActionBarAdvisor_FACTORY_MENU;
    public static String ApplicationActionBarAdvisor_FILE_MENU;
    public static String ApplicationActionBarAdvisor_HELP_MENU;
    public static String ApplicationActionBarAdvisor_IMPORT_SEPERATOR;
    public static String ApplicationActionBarAdvisor_INSTRUMENTS_MENU;
    public static String ApplicationActionBarAdvisor_LEGACY_EXPORT_DATASET;
    public static String ApplicationActionBarAdvisor_LEGACY_MANUALS_MENU;
    public static String ApplicationActionBarAdvisor_PREFERENCES;
    public static String ApplicationActionBarAdvisor_RECENT_SEPERATOR;
    public static String ApplicationActionBarAdvisor_STOP_LOGGER_ON_CONNECTION_INFORMATION_LABEL;
    public static String ApplicationActionBarAdvisor_STOP_LOGGER_ON_CONNECTION_LABEL;
    public static String ApplicationActionBarAdvisor_USER_GUIDE_MENU;
    public static String ApplicationActionBarAdvisor_UTILITIES_MENU;
    public static String ApplicationActionBarAdvisor_VIEW_MENU;
    public static String RSKProcessorHandler_TITLE;
    public static String RSKProcessorHandler_MESSAGE_DEFAULT;
    public static String RSKProcessorHandler_TABLE_COLUMN_STATUS;
    public static String RSKProcessorHandler_TABLE_COLUMN_FORMAT;
    public static String RSKProcessorHandler_TABLE_COLUMN_VERSION;
    public static String RSKProcessorHandler_TABLE_COLUMN_FILE_NAME;
    public static String RSKProcessorHandler_LABEL_DIRECTORY;
    public static String RSKProcessorHandler_LABEL_REPROCESSED_DIRECTORY;
    public static String RSKProcessorHandler_MESSAGE_PROCEED;
    public static String RSKProcessorHandler_MESSAGE_ERROR_NO_FILES;
    /**
     * The numbered keys P2Util_0, _2 and _3 do not have to be contiguous. NLS maps only the fields
     * that exist, so a properties entry such as P2Util_1 with no field here is simply not assigned
     * anywhere.
     */
    public static String P2Util_0;
    public static String P2Util_2;
    public static String P2Util_3;
    /**
     * P2Util_UpdateNotification and P2Util_UpdateNotification1 through 3 are four separate keys.
     * NLS does no prefix matching, so a numbered variant never falls back to the unnumbered text.
     */
    public static String P2Util_UpdateNotification;
    public static String P2Util_UpdateNotification1;
    public static String P2Util_UpdateNotification2;
    public static String P2Util_UpdateNotification3;
    /**
     * P2UtilNewVersion has no underscore after its prefix, unlike the P2Util_ keys above. The
     * properties entry must match this form exactly, P2UtilNewVersion, or the field gets the
     * placeholder.
     */
    public static String P2UtilNewVersion;
    public static String P2UtilUpdateFailed;
    public static String ParametersComposite_UNDO;
    /**
     * "static public" and "public static" produce the same modifiers. NLS requires public and
     * static and rejects final, so both spellings used in this class are filled in the same way.
     */
    static public String ParametersConfigurationTab_ERROR_SAVING_PARAMETERS;
    static public String ShowProgressViewAction_SHOW_PROGRESS_VIEW;
    public static String UpdateRuskinAction_0;
    /**
     * The CalibrationCoefficentPage_ prefix and TABEL_ fragment are part of these keys as written.
     * The properties file must use the same letters for each of the ten fields in this run.
     */
    public static String CalibrationCoefficentPage_TABEL_COLUMN_LABEL;
    public static String CalibrationCoefficentPage_TABEL_COLUMN_VALUE;
    public static String CalibrationCoefficentPage_CALIBRATION_DATE_LABEL;
    public static String CalibrationCoefficentPage_MESSAGE_NO_CALIBRATION_FOR_CHANNEL;
    public static String CalibrationCoefficentPage_BUTTON_LABEL_SELF_CALIBRATION;
    public static String CalibrationCoefficentPage_COLUMN_LABEL_INVALID;
    public static String CalibrationCoefficentPage_COPY;
    public static String CalibrationCoefficentPage_LABEL_K_FACTOR;
    public static String CalibrationCoefficentPage_LABEL_SENSOR_SERIAL_NUMBER;
    public static String CalibrationCoefficentPage_PASTE;
    public static String CalibrationGroup_CALIBRATION_DATA_FORMAT;
    public static String CalibrationGroup_CALIBRATION_DATA_FORMAT_TOOLTIP;
    public static String CalibrationModel_UNABLE_TO_POPULATE_PRESSURE_RATING;
    public static String CcalCalibration_CALIBRATION_DATA_GROUP;
    public static String CcalCalibration_COEFFICIENTS_GROUP;
    public static String CcalCalibration_DUT_COND_GROUP;
    public static String CcalCalibration_INSTRUCTIONS;
    public static String CcalCalibration_REFERENCE_COND_GROUP;
    public static String CcalCalibration_STORE_BUTTON_LABEL;
    public static String CcalCalibration_STORE_BUTTON_TOOLTIP;
    public static String CcalCalibration_STORE_IN_LOGGER_BUTTON_LABEL;
    /**
     * ConductivityCorrection has no ClassName_ prefix. Any legal Java identifier works as a key,
     * as long as the properties file uses the identical string.
     */
    public static String ConductivityCorrection;
    public static String FactoryPreferencePage_DEPENDENT_CHANNEL_VALIDATION;
    public static String FactoryPreferencePage_RUSKIN_CHOOSES_CORRECTION_CHANNELS;
    public static String FoilConfigurationDialog_APPLY_BUTTON;
    public static String FoilConfigurationDialog_CAL_REQUIRED_TITLE;
    public static String FoilConfigurationDialog_CAL_REQUIRED_MESSAGE;
    public static String FoilConfigurationDialog_CLOSE_BUTTON;
    public static String FoilConfigurationDialog_DESCRIPTION;
    public static String FoilConfigurationDialog_DETAIL_COLUMN;
    public static String FoilConfigurationDialog_ENGINEER_SECTION_LABEL;
    public static String FoilConfigurationDialog_ERROR_CONNECTION_LOST;
    public static String FoilConfigurationDialog_ERROR_INSTRUMENT_BUSY;
    public static String FoilConfigurationDialog_ERROR_INVALID_FOIL;
    public static String FoilConfigurationDialog_ERROR_UNKNOWN;
    public static String FoilConfigurationDialog_FOIL_GROUP_LABEL;
    public static String FoilConfigurationDialog_INSTRUMENT_COLUMN;
    public static String FoilConfigurationDialog_INVALID_QR_MESSAGE;
    public static String FoilConfigurationDialog_OVERRIDE_DEFAULTS_LABEL;
    public static String FoilConfigurationDialog_PKA_LABEL;
    public static String FoilConfigurationDialog_PRESSURE_LABEL;
    public static String FoilConfigurationDialog_QR_CODE_LABEL;
    public static String FoilConfigurationDialog_SALINITY_LABEL;
    public static String FoilConfigurationDialog_SENSOR_CODE_2_LABEL;
    public static String FoilConfigurationDialog_STATUS_COLUMN;
    public static String FoilConfigurationDialog_TARGET_GROUP_LABEL;
    public static String FoilConfigurationDialog_TEMPERATURE_LABEL;
    public static String FoilConfigurationDialog_TITLE;
    public static String OpHConfigurationPage_CONFIGURE_FOIL_BUTTON;
    public static String OpHOperationStatus_DONE;
    public static String OpHOperationStatus_ERROR;
    public static String OpHOperationStatus_PENDING;
    public static String OpHOperationStatus_WORKING;
    /**
     * Field order has no effect on loading. NLS assigns values by name through reflection, so
     * fields can be moved or regrouped within the class without changing any text.
     */
    public static String InstrumentGenericSerialCardPage_CLEAR_EDITOR_BUTTON;
    public static String InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_BUTTON;
    public static String InstrumentGenericSerialCardPage_CONFIGURE_SENSOR_FAILED;
    public static String InstrumentGenericSerialCardPage_FILE_OPEN_BUTTON;
    public static String InstrumentGenericSerialCardPage_FILE_OPEN_MENU;
    public static String InstrumentGenericSerialCardPage_FILE_SAVE_BUTTON;
    public static String InstrumentGenericSerialCardPage_GENERIC_CARD_COMBO_LABEL;
    public static String InstrumentGenericSerialCardPage_GET_TABLE_BUTTON;
    public static String InstrumentGenericSerialCardPage_GET_TABLE_FAILED;
    public static String InstrumentGenericSerialCardPage_META_TABLE_GROUP_LABEL;
    public static String InstrumentGenericSerialCardPage_NO_GENERIC_CARD;
    public static String InstrumentGenericSerialCardPage_SAMPLE_LOGGER_FAILED;
    public static String InstrumentGenericSerialCardPage_SAMPLE_LOGGER_LABEL;
    public static String InstrumentGenericSerialCardPage_SEND_TABLE_BUTTON;
    public static String InstrumentGenericSerialCardPage_SEND_TABLE_FAILED;
    public static String InstrumentGenericSerialCardPage_TEST_GROUP_LABEL;
    public static String InstrumentInformationPage_INSTRUMENT_UNCALIBRATED;
    public static String InstrumentSchedulePage_ENABLE_INSTRUMENT_DISABLE_TOOLTIP;
    public static String L2DataDownloadThread_DOWNLOAD_PROGRESS_FAILURE_MESSAGE;
    /**
     * Each error text below is an independent key. Two fields that differ only in a middle
     * segment, such as L2_ERROR_RUSKIN_OUT_OF_RANGE and L2_ERROR_DATA_ERROR_OUTOFRANGE, share
     * nothing at load time and need separate entries.
     */
    public static String L2_ERROR_RUSKIN_UNKNOWN;
    public static String L2_ERROR_RUSKIN_OUT_OF_RANGE;
    public static String L2_ERROR_CHANNEL_NOT_CALIBRATED;
    public static String L2_ERROR_DATA_NAN;
    public static String L2_ERROR_RUSKIN_COMPUTE_ERROR;
    public static String L2_ERROR_DATA_ERROR_CATCH_ALL;
    public static String L2_ERROR_DATA_ERROR_EOC;
    public static String L2_ERROR_DATA_ERROR_DMY;
    public static String L2_ERROR_DATA_ERROR_MODULE_ADDR;
    public static String L2_ERROR_DATA_ERROR_OVERFLOW;
    public static String L2_ERROR_DATA_ERROR_BUS_BUSY;
    public static String L2_ERROR_DATA_ERROR_TX_FAIL;
    public static String L2_ERROR_DATA_ERROR_RX_TIMEOUT;
    public static String L2_ERROR_DATA_ERROR_PARSING;
    public static String L2_ERROR_DATA_ERROR_NO_SAMPLE;
    public static String L2_ERROR_DATA_ERROR_IN_PROGRESS;
    public static String L2_ERROR_DATA_ERROR_FAILED;
    public static String L2_ERROR_DATA_ERROR_AVERAGE;
    public static String L2_ERROR_DATA_ERROR_REPLY_SHORT;
    public static String L2_ERROR_DATA_ERROR_COMPUTE;
    public static String L2_ERROR_DATA_ERROR_HIGHPWRCONS;
    public static String L2_ERROR_DATA_ERROR_OUTOFRANGE;
    public static String L2_ERROR_DATA_ERROR_UNDERRANGE;
    public static String L2_ERROR_DATA_ERROR_OVERRANGE;
    public static String L2_ERROR_DATA_ERROR_SENSOR_TIMEOUT;
    public static String L2_ERROR_DATA_ERROR_SENSOR_PARSING;
    public static String L2_ERROR_DATA_ERROR_UNCALIBRATED;
    public static String L2_ERROR_DATA_ERROR_BAD_VALUE;
    /**
     * L2_EVENT_ fields are plain strings with no numeric codes attached here. Whatever relates an
     * event to one of these texts has to look the field up by name at the call site.
     */
    public static String L2_EVENT_FE_BUS_RECOVERY;
    public static String L2_EVENT_UNKNOWN;
    public static String L2_EVENT_TIME;
    public static String L2_EVENT_STOP;
    public static String L2_EVENT_RUNTIME;
    public static String L2_EVENT_RESTART;
    public static String L2_EVENT_RECOVERY;
    /**
     * RECOVERY_FAIL1 to FAIL5 are declared out of sequence, with RTC_ALARM between FAIL3 and
     * FAIL4. Declaration order has no bearing on which text each field receives.
     */
    public static String L2_EVENT_RECOVERY_FAIL1;
    public static String L2_EVENT_RECOVERY_FAIL2;
    public static String L2_EVENT_RECOVERY_FAIL3;
    public static String L2_EVENT_RTC_ALARM;
    public static String L2_EVENT_RECOVERY_FAIL4;
    public static String L2_EVENT_RECOVERY_FAIL5;
    public static String L2_EVENT_FINISHED;
    public static String L2_EVENT_BST_START;
    public static String L2_EVENT_WAVE_START;
    public static String L2_EVENT_POWER_USB;
    public static String L2_EVENT_STREAM_OFF;
    public static String L2_EVENT_STREAM_USB;
    public static String L2_EVENT_STREAM_SERIAL;
    public static String L2_EVENT_STREAM_BOTH;
    public static String L2_EVENT_THRESH_START;
    public static String L2_EVENT_THRESH_PAUSE;
    public static String L2_EVENT_POWER_INTERNAL;
    public static String L2_EVENT_POWER_EXTERNAL;
    public static String L2_EVENT_TWIST_START;
    public static String L2_EVENT_TWIST_PAUSE;
    public static String L2_EVENT_WIFI_ON;
    public static String L2_EVENT_WIFI_OFF;
    public static String L2_EVENT_REGIMES_WAITING;
    public static String L2_EVENT_REGIMES_1;
    public static String L2_EVENT_REGIMES_2;
    public static String L2_EVENT_REGIMES_3;
    public static String L2_EVENT_REGIMES_BIN;
    public static String L2_EVENT_PROFILES_UPCAST;
    public static String L2_EVENT_PROFILES_DOWNCAST;
    public static String L2_EVENT_PROFILES_END;
    public static String L2_EVENT_BATTERY_FAILED;
    public static String L2_EVENT_DIRECTIONAL_FAST;
    public static String L2_EVENT_DIRECTIONAL_SLOW;
    public static String L2_EVENT_ENERGY_USED_INTERNAL;
    public static String L2_EVENT_ENERGY_USED_EXTERNAL;
    public static String L2_EVENT_DEVICE_RESULT;
    public static String L2_EVENT_RESUME;
    public static String L2_EVENT_PAUSE;
    public static String L2_EVENT_STORAGE_BACKOFF;
    public static String L2_EVENT_NONSWITCHING;
    /**
     * GAIN1 to GAIN4, GAIN_CHANGE and GAIN_CHANGE_INAVG are six unrelated keys. A change to one
     * translation leaves the others untouched, even though the names share a stem.
     */
    public static String L2_EVENT_GAIN1;
    public static String L2_EVENT_GAIN2;
    public static String L2_EVENT_GAIN3;
    public static String L2_EVENT_GAIN4;
    public static String L2_EVENT_GAIN_CHANGE;
    public static String L2_EVENT_GAIN_CHANGE_INAVG;
    public static String L2_EVENT_A2D_CAL;
    public static String L2_EVENT_FILTER_SPIKE;
    public static String L2_EVENT_VALVE_POSITION_MARINE;
    public static String L2_EVENT_VALVE_POSITION_ATMOSPHERIC;
    public static String L2_EVENT_VALVE_ERROR;
    public static String L2_EVENT_UV_ACTIVE;
    public static String L2_EVENT_UV_INACTIVE;
    public static String L2_EVENT_UV_ERROR;
    /**
     * The numeric suffixes on L2CalibrationTab_36, _38, _5 and _6 are only parts of the key names.
     * NLS gives them no ordering or arithmetic meaning.
     */
    public static String L2CalibrationTab_36;
    public static String L2CalibrationTab_38;
    public static String L2CalibrationTab_5;
    public static String L2CalibrationTab_6;
    /**
     * These L2CalibrationTab_ suffixes reappear later under the DataComposite_ prefix. The two
     * prefixes make them distinct keys, so each needs its own properties entry and can hold
     * different text.
     */
    public static String L2CalibrationTab_CALCULATEDCOEFICIENTS_TITLE;
    public static String L2CalibrationTab_CALIBRATION_DROPDOWN_HELP;
    public static String L2CalibrationTab_COPY_BUTTON;
    public static String L2CalibrationTab_CURRENT_CAL_COEFS_TOOL_TIP;
    public static String L2CalibrationTab_FILL_REAL_VALUES;
    public static String L2CalibrationTab_MIN_SAMPLES_FOR_CALIBRATION;
    public static String L2CalibrationTab_NEW_CALIBRATION_COMPUTED;
    public static String L2CalibrationTab_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION;
    public static String L2CalibrationTab_ONE_POINT_CALIBRATION_BUTTON_LABEL;
    public static String L2CalibrationTab_RAW_CHANNEL_TOGGLE_BUTTON_LABEL;
    public static String L2CalibrationTab_REAL_AVG_LABEL;
    public static String L2CalibrationTab_RESIDUAL_FS_LABEL;
    public static String L2CalibrationTab_RESIDUAL_LABEL;
    /**
     * L2DATATAB_ and L2DataTab_ differ only in letter case. Key lookup is case-sensitive, so the
     * two prefixes name separate entries even where suffixes match, as with the
     * CALIBRATION_SAVE_BUTTON pair.
     */
    public static String L2DATATAB_AVG_COLUMN;
    public static String L2DATATAB_AXIS_LABEL;
    public static String L2DATATAB_CALIBRATION_CHANNEL_SELECTION_LABEL;
    public static String L2DATATAB_CALIBRATION_SAVE_BUTTON_LABEL;
    public static String L2DataTab_AUTOMATIC_REFERENCE_BUTTON;
    /**
     * Mixed-case suffixes such as Calibration_Status_Message_Writting_To_Instrument are copied
     * character for character into the properties key. Changing case or spelling on either side
     * breaks the match.
     */
    public static String L2DataTab_Calibration_Status_Message_Writting_To_Instrument;
    public static String L2DataTab_CALIBRATION_SAVE_BUTTON_TOOLTIP;
    public static String L2DataTab_OPH_BATCH_GROUP;
    public static String L2DataTab_OPH_EDITABLE_TOOLTIP;
    public static String L2DataTab_OPH_HIGH_BATCH_LABEL;
    public static String L2DataTab_OPH_LOW_BATCH_LABEL;
    public static String L2DataTab_OPH_R_SIGMA_TOOLTIP;
    public static String L2DataTab_OPH_SALINITY_COLUMN;
    public static String L2DataTab_OPH_TEMPERATURE_COLUMN;
    public static String L2DataTab_Calibration_Reference_File_Load_Dialog_Title;
    public static String L2DataTab_Calibration_Reference_Load_Button_Label;
    public static String L2DataTab_Calibration_Reference_Load_Button_Tooltip;
    public static String L2DataTab_Calibration_Reference_Manual_Button_Label;
    public static String L2DataTab_Calibration_Reference_Manual_Button_Tooltip;
    public static String L2DataTab_Calibration_Status_Message_Complete;
    public static String L2DataTab_Calibration_Status_Message_Error_Label;
    public static String L2DataTab_Calibration_Status_Message_Failed;
    public static String L2DataTab_Calibration_Status_Message_Warning_Label;
    public static String L2DataTab_Calibration_Status_Message_Warning_Text;
    public static String L2DataTab_Calibration_Status_Message_Instrument_Enabled;
    public static String L2DataTab_Cursor_Tab_Label;
    public static String L2DataTab_MANUAL_REFERENCE_BUTTON;
    /**
     * These upper-case L2DATATAB_ keys continue the group started above. The matching properties
     * entries must also use upper-case TAB, or lookup fails and the placeholder appears.
     */
    public static String L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_CALIBRATED;
    public static String L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_PLATEAU;
    public static String L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_RAW;
    public static String L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_REFERENCE;
    public static String L2DATATAB_CALIBRATION_TABLE_COLUMN_NAME_SIGMA;
    public static String L2DATATAB_COPY_CELL;
    public static String L2DATATAB_COPY_COLUMN;
    public static String L2DATATAB_COPY_ROW;
    public static String L2DATATAB_COPY_ROWS;
    public static String L2DATATAB_COPY_SELECTION;

	// ---- merged from Messages.2.java ----

	// RSKFileOverviewPage
	public static String RSKFileOverviewPage_About;
	/**
	 * Declarations from this point follow the same rule as those above. Each public static
	 * non-final String in the class, wherever it sits, takes part in the single initializeMessages
	 * call.
	 */
	public static String RSKFileOverviewPage_Attempting_Upgrade;
	public static String RSKFileOverviewPage_Cancel_Tooltip;
	public static String RSKFileOverviewPage_Cancel_Upgrade;
	public static String RSKFileOverviewPage_Comment_On_Ruskin;
	public static String RSKFileOverviewPage_Comment_On_Ruskin_Tooltip;
	public static String RSKFileOverviewPage_Contact_Assistance;
	public static String RSKFileOverviewPage_Daylight_Savings_Fix;
	public static String RSKFileOverviewPage_Errors_Header;
	public static String RSKFileOverviewPage_IGNORE_LABEL;
	public static String RSKFileOverviewPage_Inconsistent_Segments;
	public static String RSKFileOverviewPage_Missing_Consecutive_Segments;
	public static String RSKFileOverviewPage_Missing_Segments;
	public static String RSKFileOverviewPage_Missing_Segments_Timestamp_Fix;
	public static String RSKFileOverviewPage_Ruskin_Version;
	public static String RSKFileOverviewPage_Size;
	public static String RSKFileOverviewPage_Structure;
	public static String RSKFileOverviewPage_Unable_To_Update_Warning;
	public static String RSKFileOverviewPage_Unable_To_Upgrade;
	public static String RSKFileOverviewPage_UPGRADE_DURATION_TEXT;
	public static String RSKFileOverviewPage_UPGRADE_LABEL;
	public static String RSKFileOverviewPage_UPGRADE_TEXT;
	public static String RSKFileOverviewPage_Update_Includes_Header;
	public static String RSKFileOverviewPage_Upgrade_Time_Remaining;
	public static String RSKFileOverviewPage_Upgrade_TOOLTIP;
	public static String RSKFileOverviewPage_Version;

	// RSKRequiresDataProcessingPage
	public static String RSKRequiresDataProcessingPage_Message;
	
	// UnsupportedInstrumentPropertyPage
	public static String UnsupportedInstrumentPropertyPage_CONNECTIONSPEED_LABEL;
	/**
	 * FIREMWARE is part of this key as written. The properties entry has to use the same letters,
	 * or the page shows the missing-key placeholder.
	 */
	public static String UnsupportedInstrumentPropertyPage_FIREMWARE_VERSION;
	public static String UnsupportedInstrumentPropertyPage_MIN_FW_SUPPORTED;
	public static String UnsupportedInstrumentPropertyPage_UNSUPPORTED_FW;
	public static String UnsupportedInstrumentPropertyPage_UNSUPPORTED_MS310;

	// AddDatasetAction
	public static String AddDatasetAction_LOAD_DATASET;
	/**
	 * Keys in this run mix upper and lower case and include some without a ClassName_ prefix, such
	 * as AutoAppendOnDownload. Each is matched exactly as spelled.
	 */
	public static String AutoDownload_Warning_Tooltip;
	public static String AutoAppendOnDownload;
	public static String AutoDeployConfigureInstrumentAction_ToolTip;
	public static String AutoDeployConfigureInstrumentAction_Warning_Message;
	/**
	 * AutoDeployDowloadInstrumentAction_ is the prefix these three keys carry. It differs from
	 * AutoDeployDownload_ToolTip below, and the two prefixes look up unrelated entries.
	 */
	public static String AutoDeployDowloadInstrumentAction_ToolTip;
	public static String AutoDeployDowloadInstrumentAction_Warning_Message;
	public static String AutoDeployDowloadInstrumentAction_Warning_Title;
	public static String AutoDeploySettingsDialog_DeploymentGroup;
	public static String AutoDeploySettingsDialog_DeploymentGroup_NoInfo;
	public static String AutoDeploySettingsDialog_DismissButton;
	public static String AutoDeploySettingsDialog_Message;
	public static String AutoDeploySettingsDialog_ParametersGroup;
	public static String AutoDeploySettingsDialog_ParametersTable_Setting;
	public static String AutoDeploySettingsDialog_ParametersTable_Value;
	public static String AutoDeploySettingsDialog_RequirementsGroup;
	public static String AutoDeploySettingsDialog_ScheduleGroup;
	public static String AutoDeploySettingsDialog_Title;
	public static String AutoDeployStopInstrumentAction_Notice_Stop_and_enable_message;
	public static String AutoDeployStopInstrumentAction_Notice_erase_message;
	public static String AutoDeployStopInstrumentAction_Notice_Title;
	public static String AutoDeployStopInstrumentAction_Tooltip;
	public static String AutoDeployStop_ToolTip;
	public static String AutoDeployDownload_ToolTip;
	public static String AutoDeployDeploy_ToolTip;
	public static String AutoDeployPreferencePage_FILE_GROUP;
	public static String AutoDeployPreferencePage_Open_On_Save;
	public static String AutoDeployPreferencePage_Download_Directory;
	public static String AutosearchAction_Disable;
	public static String AutosearchAction_Enable;

	// FacilityGroupNode
	public static String FacilityGroupNode_LABEL;
	/**
	 * Suffix case follows no single rule across groups. FacilityGroupNode_TOOLTIP is upper case,
	 * while FactoryGroupNode_tooltip below is lower case, so each properties key must mirror its
	 * own field.
	 */
	public static String FacilityGroupNode_TOOLTIP;
	
	// FactoryGroupNode
	public static String FactoryGroupNode_label;
	public static String FactoryGroupNode_tooltip;
	
	// InstrumentTreeNode
	public static String InstrumentTreeNode_LOGGER_MODEL_TOOL_TIP;
	public static String InstrumentTreeNode_SERIAL_NUMBER_TOOL_TIP;

	/**
	 * The blank line before this field has no effect. Declarations can be spaced or grouped in any
	 * way without changing how NLS assigns them.
	 */
	public static String InstrumentTreeNode_STREAMING_STATUS_TOOL_TIP;
	
	// LivePlotView
	public static String L2LivePlotView_FETCHING_ENABLE_TOOLTIP;
	public static String L2LivePlotView_FETCHING_DISABLE_TOOLTIP;
	public static String L2LivePlotView_FETCHING_STREAM_DISABLED_TOOLTIP;
	public static String L2LivePlotView_FETCHING_TOOLTIP;
	
	// NavigatorVIew
	public static String NavigatorView_5;

	/**
	 * The LivePlotView_ fields sit under a grouping comment with another class name. Such comments
	 * carry no meaning at run time, and the key is only the field name itself.
	 */
	public static String LivePlotView_LIVE_PLOT_MODE;

	public static String LivePlotView_SUSPEND_LIVE_PLOT;

	public static String LivePlotView_RESUME_LIVE_PLOT;

	public static String LivePlotView_RESUME_INSTRUCTIONS_LIVE_PLOT_MODE;

	/**
	 * LivePlotView_51 and LivePlotView_58 are opaque numbered keys. Their texts can only be found
	 * by reading the properties file.
	 */
	public static String LivePlotView_51;

	public static String LivePlotView_ALL_DATA_WILL_BE_LOST_CONFIRMATION;

	public static String NavigatorView_10;

	public static String LivePlotView_58;

	public static String LivePlotView_CLEAR_CHART;

	public static String LivePlotView_STREAMING;

	public static String LivePlotView_START_LIVE_PLOT;
	
	public static String LivePlotView_CLEAR_LIVE_PLOT;
	public static String LivePlotView_SAVE_LIVE_PLOT;

	
	
	// MLMGroupNode
    public static String MLMGroupNode_label;
    public static String MLMGroupNode_tooltip;
	
	/**
	 * MLMHEMModel and MLMSerialNumber have no underscore-separated prefix. Like every field here,
	 * each resolves to the properties key of the same name.
	 */
	public static String MLMHEMModel;
	public static String MLMSerialNumber;

	// ModuleFirmwareUpdateDialog
	public static String ModuleFirmwareUpdateDialog_DONE;
	public static String ModuleFirmwareUpdateDialog_FAILED_TO_UPDATE_MODULE;
	public static String ModuleFirmwareUpdateDialog_INSTRUMENT_FAILED_TO_RECONNECT;
	public static String ModuleFirmwareUpdateDialog_MODULE_LABEL;
	/**
	 * Every field receives the raw properties text unchanged. NLS.initializeMessages stores the
	 * string as read and does no substitution at load time.
	 */
	public static String ModuleFirmwareUpdateDialog_NUM_MODULES_NEED_UPDATE;
	public static String ModuleFirmwareUpdateDialog_STATUS_LABEL;
	public static String ModuleFirmwareUpdateDialog_TARGET_FW_LABEL;
	public static String ModuleFirmwareUpdateDialog_UNKNOWN_ERROR;
	public static String ModuleFirmwareUpdateDialog_UNKNOWN_FIRMWARE;
	public static String ModuleFirmwareUpdateDialog_UPDATE_INSTRUMENT_FIRMWARE;

	// NamingConstraintsValidator
	public static String NamingConstraintsValidator_NAMING_CONSTRAINTS_CHARACTER;
	public static String NamingConstraintsValidator_NAMING_CONSTRAINTS_COMMAND_KEYWORD;
	/**
	 * Each naming-constraint text is looked up once at class initialization. Editing the
	 * properties file while the program runs does not change values that were already assigned.
	 */
	public static String NamingConstraintsValidator_NAMING_CONSTRAINTS_DUPLICATE;
	public static String NamingConstraintsValidator_NAMING_CONSTRAINTS_LENGTH;
	public static String NamingConstraintsValidator_NAMING_CONSTRAINTS_START_WITH_LETTER;
	
	// Microsalinometer Configuration page.
    public static String MicrosalinometerConfigurationPage_ABSOLUTE_SALINITY_ANOMALY_LABEL;
    public static String MicrosalinometerConfigurationPage_ABSOLUTE_SALINITY_LABEL;
    public static String MicrosalinometerConfigurationPage_FILE_GROUP_LABEL;
    public static String MicrosalinometerConfigurationPage_PRACTICAL_SALINITY_LABEL;
    public static String MicrosalinometerConfigurationPage_REFERENCE_SALINITY_LABEL;
    public static String MicrosalinometerConfigurationPage_SALINITY_GROUP_LABEL;
    public static String MicrosalinometerConfigurationPage_SETTINGS_GROUP_LABEL;
    public static String MicrosalinometerConfigurationPage_SOCKETS_GROUP_LABEL;
    
	// MicroSalinometerStandardisationPage
    public static String MicroSalinometerStandardisationPage_INSTRUCTION1;
    public static String MicroSalinometerStandardisationPage_INSTRUCTION2;
    public static String MicroSalinometerStandardisationPage_INSTRUCTION3;
    public static String MicroSalinometerStandardisationPage_INSTRUCTION4;
    public static String MicroSalinometerStandardisationPage_INSTRUCTION5;
    public static String MicroSalinometerStandardisationPage_INSTRUCTION6;
    public static String MicroSalinometerStandardisationPage_ONE_POINT_STANDARDISATION_LABEL;
    public static String MicroSalinometerStandardisationPage_TWO_POINT_STANDARDISATION_LABEL;
    public static String MicroSalinometerStandardisationPage_RESTART_BUTTON_LABEL;
	
	// RemoveDatasetAction
	public static String RemoveDatasetAction_0;
	
	// WIFIGroupNode
    public static String WIFIGroupNode_label;
    public static String WIFIGroupNode_tooltip;
    
	// RSKFileOpener
	public static String RskFileOpener_OPEN_LIVE_DATABASE_ERROR;

	// RSKDBReader
	public static String RSKDBReader_UNSUPPORTED_FILE_WRITTEN_BY;
	public static String RSKDBReader_UNSUPPORTED_FILE_VERSION;
	
	// ChannelCalibrationTab
	public static String ChannelCalibrationTab_CALIBRATION_CERTIFICATES;
	public static String ChannelCalibrationTab_DISABLED_FOR_SIMULATIONS;
	
	// ChannelGroupComposite
	public static String ChannelGroupComposite_CHANNEL_SELECTION;

	// HEMModulePage
	public static String MLMPollPageTitle;
	/**
	 * The MLM fields from here to MLMSynchToPC use the bare MLM stem rather than a ClassName_
	 * form. Their keys are the full field names, for example MLMPollPageTitle.
	 */
	public static String MLMSSMPageTitle;
	public static String MLMHemPageTitle;
	public static String MLMGeneralParameters;
	public static String MLMRevertButton;
	public static String MLMSaveButton;
	public static String MLMCurrentTimeLabel;
	public static String MLMFirwareVersionLabel;
	public static String MLMHWVersionLabel;
	public static String MLMSerialNumberLabel;
	public static String MLMBatteryVoltageLabel;
	public static String MLMBatteryVoltageRefresh;
	public static String MLMRequestACKLabel;
	public static String MLMPollAddressLabel;
	public static String MLMMaxCharsLabel;
	public static String MLMDisplayNAKLabel;
	public static String MLMDisplayACKLabel;
	public static String MLMPollLabel;
	public static String MLMIncludeTrigger;
	public static String MLMPollNow;
	public static String MLMPollingOutput;
	
	public static String MLMWarningLabel;
	public static String MLMCharTimeout;

	/**
	 * Any missing entry in this long MLM run does not stop loading. NLS assigns the placeholder to
	 * just that field and continues with the rest of the class.
	 */
	public static String MLMHEMPollingParameters;
	public static String MLMSSMPollingParameters;
	public static String MLMEscapeCharCountLabel;
	public static String MLMEscapeCharSequenceLabel;
	public static String MLMEscapeCharSequenceGuardTimeLabel;
	public static String MLMEscapeCharSequenceGuardTimeEnableLabel;
	public static String MLMPollIntervalTimeLabel;
	public static String MLMPollLatencyLabel;
	public static String MLMPollWakeupCharacterLabel;
	public static String MLMPollSleepEnableLabel;
	public static String MLMSleepTimeoutLabel;
	public static String MLMTransmissionRetryLabel;
	public static String MLMBaudRateLabel;
	public static String MLMDiscoverLabel;
	public static String MLMEscapeCharLabel;
	public static String MLMOpenChannelTOLabel;
	public static String MLMTriggerCharacter;
	public static String MLMTriggerChar;
	
	public static String MLMModemParameters;
	public static String MLMSSMGID1Label;
	public static String MLMSSMGID2Label;
	public static String MLMSSMGID3Label;
	public static String MLMSSMConfigurePollLabel;
	public static String MLMSSMSerialListLabel;
	public static String MLMTransparentParameters;
	public static String MLMConfigureToPollToolTip;
	public static String MLMSeconds;
	public static String MLMCharacterTimeout;
	public static String MLMTooltipBaud;
	public static String MLMTooltipOpenChannelTO;
	public static String MLMTooltipPollEnable;
	public static String MLMTooltipRequestACK;
	public static String MLMTooltipEscapeChar;
	public static String MLMTooltipEscapeCharCount;
	public static String MLMTooltipTriggerChar;
	public static String MLMTooltipCharTO;
	public static String MLMTooltipIncludeTrigger;
	public static String MLMTooltipCharTOEnable;
	public static String MLMTooltipGID;
	public static String MLMTooltipSleepTimeout;
	public static String MLMTooltipLatency;
	public static String MLMTooltipTransmissionRetries;
	public static String MLMTooltipDiscover;
	public static String MLMTooltipDisplayNAK;
	public static String MLMTooltipDisplayACK;
	public static String MLMTooltipMaxChars;
	public static String MLMTooltipTrigger;
	/**
	 * MLMSynchToPC ends the MLM run. A field added here joins the bundle load automatically once
	 * it is public, static, not final and of type String.
	 */
	public static String MLMSynchToPC;
	
    // MS310Calibration PAge
	public static String MS310CalibrationPage_TEMPERATURE_CALIBRATION_TITLE;
	public static String MS310CalibrationPage_CELL_GROUP_LABEL;
	public static String MS310CalibrationPage_BOTTLE_LABEL;
	public static String MS310CalibrationPage_KVALUE_LABEL;
	public static String MS310CalibrationPage_ALPHA;
	
	/**
	 * VSAMPLE0, VSAMPLE1 and VSTANDARD1 are distinct keys. So is MS310CalibrationPage_VSTANDARD
	 * further down, with no relation implied by the shared stem.
	 */
	public static String MS310CalibrationPage_VSAMPLE0;
	public static String MS310CalibrationPage_VSAMPLE1;
	public static String MS310CalibrationPage_VSTANDARD1;
	public static String MS310CalibrationPage_CURRENTVALUES_LABEL;
	public static String MS310CalibrationPage_INTERVAL_LABEL;
	public static String MS310CalibrationPage_CAPTURE_LABEL;

	public static String MS310CalibrationPage_VSTANDARD;
	public static String MS310CalibrationPage_NEWVALUES_LABEL;
	public static String MS310CalibrationPage_ACCEPT_LABEL;
	public static String MS310CalibrationPage_SEAWATER;

	public static String MS310CalibrationPage_ZERO_DRIFT_CONSTANT;	
	public static String MS310CalibrationPage_SLOPE_DRIFT_CONSTANT;

	public static String MS310CalibrationPage_TEMP_DRIFT_GROUP;
	
	public static String MS310CalibrationPage_CALIBRATION_TEMPERATURE;

	public static String MS310CalibrationPage_STANDARD_CELL_BUTTON;
	public static String MS310CalibrationPage_SAMPLE_CELL_BUTTON;
	
    // MS310 Configuration page.
	public static String MS310ConfigurationPage_SOCKET_OPEN_ERROR;
	
	
	// MS310Information Page
	public static String MS310InformationPage_CLOSE_LABEL;
	/**
	 * OPEN_LABEL and CLOSE_LABEL are independent entries. Their values do not need to be related
	 * in any locale's properties file.
	 */
	public static String MS310InformationPage_OPEN_LABEL;
	public static String MS310InformationPage_INITIALIZE_LABEL;
	public static String MS310InformationPage_SAVE_FILE_START_LABEL;
	public static String MS310InformationPage_SAVE_FILE_STOP_LABEL;
	
	public static String MS310InformationPage_FILL_BUTTON_LABEL;
	public static String MS310InformationPage_FLUSH_BUTTON_LABEL;
	
	public static String MS310InformationPage_TEMP_LABEL;
	public static String MS310InformationPage_SAVE_NOW;
	
	public static String MS310InformationPage_REFERENCE_SALINITY_LABEL;
	public static String MS310InformationPage_PRACTICAL_SALINITY_LABEL;
	public static String MS310InformationPage_ABSOLUTE_SALINITY_LABEL;
	public static String MS310InformationPage_COMMENT_LABEL;
	
	public static String MS310InformationPage_SAMPLES_AVERAGE_LABEL;
	public static String MS310InformationPage_RATIO_LABEL;
	public static String MS310InformationPage_STD_DEVIATION;
	public static String MS310InformationPage_GRAPHLIMIT_LABEL;
	
	public static String MS310InformationPage_IN_SOCKET_LABEL;
	public static String MS310InformationPage_OUT_SOCKET_LABEL;
	
	/**
	 * CYCLE_BUTTON_START and CYCLE_BUTTON_STOP are separate fields. Code that switches a button
	 * between them reads whichever field it needs, and the values are fixed after initialization.
	 */
	public static String MS310InformationPage_CYCLE_BUTTON_START;
	
	public static String MS310InformationPage_CYCLE_BUTTON_STOP;
	
	public static String MS310InformationPage_MANUAL_GROUP_LABEL;
	
	public static String MS310InformationPage_MANUAL_STORE_BUTTON_LABEL;
	
	public static String MS310InformationPage_STOP_BUTTON_LABEL;
	
	public static String MS310InformationPage_STD_THRESHOLD_LABEL;
	
	public static String MS310InformationPage_AUTOMATIC_PUMP_CONTROL_GROUP_LABEL;
	
	public static String MS310InformationPage_TIMED_GROUP_LABEL;
	
	public static String MS310InformationPage_AUTO_FLUSH_BUTTON_TOOLTIP;
	
	public static String MS310InformationPage_AUTO_FLUSH_TIME_SELECTION_TOOLTIP;
	
	public static String MS310InformationPage_AUTO_FILL_BUTTON_TOOLTIP;
	
	public static String MS310InformationPage_AUTO_FILL_TIME_SELECTION_TOOLTIP;
	
	public static String MS310InformationPage_MANUAL_FILL_BUTTON_TOOLTIP;
	
	public static String MS310InformationPage_MANUAL_FLUSH_BUTTON_TOOLTIP;
	
	public static String MS310InformationPage_SOFTWARE_CONTROL_CHECK_BOX;
	
	public static String MS310InformationPage_MANUAL_SOFTWARE_BUTTON_TOOLTIP;
		
	public static String MS310InformationPage_CYCLE_START_STOP_TOOLTIP;
	
	public static String MS310InformationPage_CYCLE_INTERVAL_BUTTON_TOOLTIP;
	
	public static String MS310InformationPage_NUMBER_OF_CYCLES_SPINNER_TOOLTIP;
	
	public static String MS310InformationPage_PERIODIC_STORE_LABEL;
	
	public static String MS310InformationPage_PERIODIC_STORE_INTERVAL_LABEL;
	
	public static String MS310InformationPage_INTERVAL_SELECTION_WIDGET_TOOLTIP;
	
	// RegimeSamplingComposite: parameters used only for averaging.
	public static String RegimeSamplingComposite_BOUNDARY;
    /**
     * Indentation differs between these RegimeSamplingComposite_ lines. Whitespace has no effect
     * on the fields or on NLS.
     */
    public static String RegimeSamplingComposite_FINAL_BOUNDARY;
    public static String RegimeSamplingComposite_BIN_SIZE;
	public static String RegimeSamplingComposite_REFERENCE;
	public static String RegimeSamplingComposite_REGIME_COUNT;
	
	// ShowPerspectiveAction
	public static String ShowPerspectiveAction_INSTRUMENT_LABEL;
	public static String ShowPerspectiveAction_MS310_LABEL;
	
	public static String NavigatorView_LEGACY_EXPORT_MENU;

	public static String AbstractPlotViewHideDataPanel;

	public static String AbstractPlotViewShowDataPanel;

	public static String L2ParosCalibrationPage_MESSAGE_WARNING_SERIAL_UNRECOGNIZED;

	/**
	 * MEASUREMENT_COUNT, MEASUREMENT_PERIOD and MEASUREMENT_DURATION have no prefix. Such short
	 * keys share one flat namespace with every other key in the bundle.
	 */
	public static String MEASUREMENT_COUNT;
	public static String MEASUREMENT_PERIOD;
	public static String MEASUREMENT_DURATION;

	public static String PropertiesEditorMLMLabel;
	public static String L2DATATAB_NUM_OF_SAMPLES_TOOLTIP;
	public static String L2DATATAB_NUM_OF_SAMPLES_LABEL;
	public static String L2DATATAB_SELECTED_TIME_RANGE_LABEL;
	public static String L2DATATAB_PRESSURE_DATA_AVG_MSG;
	public static String L2DATATAB_PRESSURE_DATA_SPOT_MSG;
	public static String L2DATATAB_WAVE_DATA_MSG;
	public static String L2DATATAB_COPY_TABLE;
	public static String L2DATATAB_STATISTICS_GROUP_HEADING;
	public static String L2DATATAB_VALUE;
	public static String L2DATATAB_UNIT_COLUMN;
	public static String L2DATATAB_SAMPLE_LABEL;
	public static String L2DATATAB_SAMPLE;
	public static String L2DATATAB_HEX_COLUMN;
	public static String L2DATATAB_STD_COLUMN;
	
	public static String MemoryGroup_MEMORY;
	
	/**
	 * LoggerEnableListener_3 to _6 are opaque numbered keys. Their texts can only be read from the
	 * properties file.
	 */
	public static String LoggerEnableListener_3;
	public static String LoggerEnableListener_4;
	public static String LoggerEnableListener_5;

	public static String LoggerEnableListener_6;

	/**
	 * LoggerEnableLister_EnableFailed uses a prefix spelled differently from the
	 * LoggerEnableListener_ fields above. Its properties key must use exactly this form.
	 */
	public static String LoggerEnableLister_EnableFailed;
	
	public static String ChartingPreferencePage_DEFAULT_HIDE_CONDUCTIVITY_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_DENSITY_ANOMOLY_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_DEPTH_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_DISSOLVED_O2_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_DISSOLVED_O2_DERIVED_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_DISTANCE_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_FLUOROMETERY_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_ORP_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_PAR_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_PH_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_PRESSURE_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_PRESSURE_DERIVED_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_SALINITY_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_SPECIFIC_CONDUCTIVITY_CHANNELS;

	public static String ChartingPreferencePage_DEFAULT_HIDE_QUARTZ_PERIOD_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_QUARTZ_TEMPERATURE_CHANNELS;
	public static String ChartingPreferencePage_DEFAULT_HIDE_QUARTZ_PRESSURE_CHANNELS;

	// ---- merged from Messages.3.java ----
  public static String ChartingPreferencePage_DEFAULT_HIDE_SPEED_OF_SOUND_CHANNELS;
  public static String ChartingPreferencePage_DEFAULT_HIDE_TEMPERATURE_CHANNELS;
  public static String ChartingPreferencePage_DEFAULT_HIDE_TRANSMITTANCE_CHANNELS;
  public static String ChartingPreferencePage_DEFAULT_HIDE_TURBIDITY_CHANNELS;
  public static String ChartingPreferencePage_DEFAULT_HIDE_VOLTAGE_CHANNELS;
  public static String ChartingPreferencePage_DEFAULT_SETTINGS_HEADING;
  public static String ChartingPreferencePage_HIDE_ALL_DERIVED_CHANNELS;
  public static String ChartingPreferencePage_HIDE_ALL_MEASURED_CHANNELS;
  public static String ChartingPreferencePage_HIDE_MEASURED_CHANNEL_USED_FOR_DERIVED;
  public static String ChartingPreferencePage_PREVIEW_COLOURS;
  public static String ChartingPreferencePage_SAVE_LIVE_DATA;
  public static String ChartingPreferencePage_SHOW_ERRORS;
  public static String ChartingPreferencePage_SHOW_TIME_STAMPS;
  public static String ChartingPreferencePage_GROUP_SIMILAR_CHANNELS;

  /**
   * CHECK_FOR_UPDATES is an unprefixed key. It is matched only by its exact upper-case name.
   */
  public static String CHECK_FOR_UPDATES;

  /**
   * The numbered DataComposite_ keys are listed in string order (0, 10, 14, 18, 28, and so on).
   * The numbers carry no meaning for NLS.
   */
  public static String DataComposite_0;
  public static String DataComposite_10;
  public static String DataComposite_14;
  public static String DataComposite_18;
  public static String DataComposite_28;
  public static String DataComposite_32;
  public static String DataComposite_33;
  public static String DataComposite_34;
  public static String DataComposite_35;
  public static String DataComposite_36;
  public static String DataComposite_37;
  public static String DataComposite_38;
  public static String DataComposite_39;
  public static String DataComposite_4;
  public static String DataComposite_40;
  public static String DataComposite_41;
  public static String DataComposite_42;
  public static String DataComposite_43;
  public static String DataComposite_5;
  public static String DataComposite_6;
  public static String DataComposite_9;
  /**
   * These DataComposite_ suffixes repeat the L2CalibrationTab_ ones declared earlier. Each prefix
   * is its own key, so a translation change in one group does not carry over to the other.
   */
  public static String DataComposite_CALCULATEDCOEFICIENTS_TITLE;
  public static String DataComposite_CALIBRATION_DROPDOWN_HELP;
  public static String DataComposite_CALIBRATION_TAB_TITLE;
  public static String DataComposite_COPY_BUTTON;
  public static String DataComposite_CURRENT_CAL_COEFS_TOOL_TIP;
  public static String DataComposite_FILL_REAL_VALUES;
  public static String DataComposite_MAIN_TAB_TITLE;
  public static String DataComposite_MIN_SAMPLES_FOR_CALIBRATION;
  public static String DataComposite_NEW_CALIBRATION_COMPUTED;
  public static String DataComposite_NO_BURSTS_MESSAGE;
  public static String DataComposite_NO_CHANNELS_SUPPORT_ONLINE_CALIBRATION;
  public static String DataComposite_ONE_POINT_CALIBRATION_BUTTON_LABEL;
  public static String DataComposite_RAW_CHANNEL_TOGGLE_BUTTON_LABEL;
  public static String DataComposite_REAL_AVG_LABEL;
  public static String DataComposite_REAL_STD_LABEL;
  public static String DataComposite_RESIDUAL_LABEL;
  public static String DataComposite_WAVES_TAB_TITLE;

  public static String DataExporter_CLEANING_UP;
  public static String DataExporter_EXPORT_ANNOTATIONS;
  /**
   * MINUTES_REMIANING in this key is matched as written. Renaming only the field would break the
   * link to the existing properties entry.
   */
  public static String DataExporter_EXPORT_ANNOTATIONS_MINUTES_REMIANING;
  public static String DataExporter_EXPORT_ANNOTATIONS_SECONDS_REMAINING;
  public static String DataExporter_EXPORT_COMPLETE;
  public static String DataExporter_EXPORT_ERROR;
  public static String DataExporter_EXPORT_EXPORT;
  public static String DataExporter_EXPORT_EXPORTING;
  public static String DataExporter_EXPORT_REGION;
  public static String DataExporter_EXPORT_OUTPUT_DIR;
  public static String DataExporter_EXPORT_NONE_FOUND;
  public static String DataExporter_EXPORT_SELECT_DIR;
  public static String DataExporter_EXPORT_TO_RSK;
  public static String DataExporter_EXPORTING;

  /**
   * Hide and Show are single-word keys. A properties entry named Hide or Show supplies their text
   * in the same way as for any prefixed key.
   */
  public static String Hide;

  public static String L2EventsAction_DISPLAY_DIAGNOSTIC_EVENTS;

  public static String LoggerEventsAction_DISPLAY_ERROR;
  public static String LoggerEventsAction_DISPLAY_TIM;
  public static String LoggerEventsAction_ERROR_AND_TIM_DETECTED;
  public static String LoggerEventsAction_ERRORS_DETECTED;
  public static String LoggerEventsAction_NO_EVENTS;
  public static String LoggerEventsAction_TIM_DETECTED;

  public static String PlotByChannelActionMenu_Label;
  public static String PlotView_DATA_VIEW;
  public static String PlotView_DEPTHPLOT_TOOL_TIP;
  public static String PlotView_EXPORT_PLOT;
  public static String PlotView_EXPORT_PLOT_TOOL_TIP;
  public static String PlotView_HIDE_LEGEND;
  public static String PlotView_LOGGER_EVENTS;
  public static String PlotView_RENDERING_TOOL_TIP;
  public static String PlotView_SHOW_HIDE_CHANNELS;
  public static String PlotView_SHOW_LEGEND;

  public static String RenderAction_CANCEL_BUTTON;
  public static String RenderAction_DRAW_LINES;
  public static String RenderAction_DRAW_MARKERS;
  public static String RenderAction_OK_BUTTON;
  public static String RenderAction_SYMBOLS_SLOW_SYSTEM;
  public static String RenderAction_WARNING;

  /**
   * RuskinChartPanel_ keys are numbered and opaque. Nothing in this class records what each number
   * refers to.
   */
  public static String RuskinChartPanel_0;
  public static String RuskinChartPanel_15;
  public static String RuskinChartPanel_16;
  public static String RuskinChartPanel_17;
  public static String RuskinChartPanel_18;
  public static String RuskinChartPanel_19;
  public static String RuskinChartPanel_2;
  public static String RuskinChartPanel_20;
  public static String RuskinChartPanel_21;
  public static String RuskinChartPanel_22;
  public static String RuskinChartPanel_23;
  public static String RuskinChartPanel_24;
  public static String RuskinChartPanel_25;

  public static String SaveChartDatasetAction_DIALOG_TEXT;
  public static String SaveChartDatasetAction_ERRORDIALOG_MESSAGE;
  public static String SaveChartDatasetAction_ERRORDIALOG_TITLE;

  public static String Show;

  public static String ShowHideAxisAction_ALL_AXIS;
  public static String ShowHideAxisAction_AXIS;
  public static String ShowHideAxisAction_AXIS_ALL_DERIVED;
  public static String ShowHideAxisAction_AXIS_ALL_MEASURED;
  public static String ShowHideAxisAction_AXIS_HIDE_ALL;
  public static String ShowHideAxisAction_AXIS_SHOW_ALL;
  public static String ShowHideAxisAction_AXIS_SHOW_ONLY;

  public static String ShowHideChannelsAction_ALL_CHANNELS;
  public static String ShowHideChannelsAction_CHANNELS;
  public static String ShowHideChannelsAction_HIDE_ALL;
  public static String ShowHideChannelsAction_HIDE_ALL_DERIVED;
  public static String ShowHideChannelsAction_HIDE_ALL_MEASURED;
  public static String ShowHideChannelsAction_SHOW_ALL;
  public static String ShowHideChannelsAction_SHOW_ALL_DERIVED;
  public static String ShowHideChannelsAction_SHOW_ALL_MEASURED;
  public static String ShowHideChannelsAction_SHOW_ONLY;
  public static String ShowHideChannelsAction_TOGGLE_RAW;

  public static String SwtAnnotationTooltip_Annotation_Description_Label;
  public static String SwtAnnotationTooltip_Annotation_Label_Default;
  public static String SwtAnnotationTooltip_Annotation_Name_Label;
  public static String SwtAnnotationTooltip_Channel_Label;
  public static String SwtAnnotationTooltip_Details_Label;
  public static String SwtAnnotationTooltip_Latitude_Label;
  public static String SwtAnnotationTooltip_Longitude_Label;
  public static String SwtAnnotationTooltip_Source_Label;
  public static String SwtAnnotationTooltip_Reference_Label;
  public static String SwtAnnotationTooltip_Title_Label;

  public static String WaveBurstComposite_0;
  public static String WaveBurstComposite_10;
  public static String WaveBurstComposite_12;
  public static String WaveBurstComposite_13;
  public static String WaveBurstComposite_3;
  public static String WaveBurstComposite_7;
  public static String WaveBurstComposite_8;
  public static String WaveBurstComposite_9;
  public static String WaveBurstComposite_Samples;

  /**
   * Each CHECK_SCHEDULE_ text is a separate field. No key here is assembled at run time from
   * parts, so a lookup needs the exact field.
   */
  public static String AbstractLoggerModel_CHECK_SCHEDULE_ALTITUDE_HIGHER_THAN_WATER;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_BATTERY;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_AVAILABLE_MEMORY;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MAX;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MUST_BE_GREATER_THAN_ZERO;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_AVERAGING_MUST_BE_LESS_THAN_SAMPLING;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_CLOCKS_NOT_SYNCED;

  public static String AbstractLoggerModel_CHECK_SCHEDULE_CURRENT_AFTER_END;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_MAX_HYSTERESIS_65535_DUE_TO_SAMPING;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_MAX_SAMPLING_PERIOD;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_MIN_SAMPLING_PERIOD;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_SAMPLIING_DUE_TO_BURST;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_THRESHOLDING_INTERVAL;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_MINIMUM_Wave_SAMPLIING_DUE_TO_BURST;

  public static String AbstractLoggerModel_CHECK_SCHEDULE_MULTI_SCHEDULE_MIN_SAMPLING_PERIOD;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_SAMPLING_PERIOD_TOO_LARGE;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_SELECT_VALID_BURST_LENGTH;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_START_AFTER_END;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_START_EQUALS_END;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_START_BEFORE_MIN;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_END_AFTER_MAX;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLD_IN_RANGE;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLDING_INTERVAL_LARGER_THAN_ZERO;

  public static String AbstractLoggerModel_CHECK_SCHEDULE_THRESHOLDING_VALUE_REQUIRED;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_VALID;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_VALID_NO_ESTIMATES;
  /**
   * WAVE_SAMLPING in this key must be matched exactly by the properties entry. Renaming only one
   * side produces the missing-key placeholder.
   */
  public static String AbstractLoggerModel_CHECK_SCHEDULE_WAVE_SAMLPING_LARGER_THAN_ZERO;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_WAVE_SAMPLING_PERIOD_MULTIPLE_TIDE_SAMPLING_PERIOD;

  public static String AbstractLoggerModel_CHECK_SCHEDULE_WILL_REQUIRE;

  /**
   * ActionDescription_ fields are read like any other field here. Any class that reads them
   * receives the same strings assigned once at initialization.
   */
  public static String ActionDescription_DETECT_CASTS;
  public static String ActionDescription_EXPORT;
  public static String ActionDescription_LIVE_VIEW_TIME_RANGE;
  public static String ActionDescription_NAVIGATE_ACTIONS;
  public static String ActionDescription_NAVIGATE_BY_ANNOTATION;
  public static String ActionDescription_NAVIGATE_TO_FIRST_ANNOTATION;
  public static String ActionDescription_NAVIGATE_TO_LAST_ANNOTATION;
  public static String ActionDescription_NAVIGATE_TO_NEXT_ANNOTATION;
  public static String ActionDescription_NAVIGATE_TO_PREVIOUS_ANNOTATION;
  public static String ActionDescription_NAVIGATION_INDEX;
  public static String ActionDescription_NEW_ANNOTATION;
  public static String ActionDescription_PAUSE;
  public static String ActionDescription_PLOT_BY_CHANNEL;
  public static String ActionDescription_PLOT_CONTROL_MENU;
  public static String ActionDescription_REBUILD_CHART;
  public static String ActionDescription_RENDERER;
  public static String ActionDescription_SHOW_CHANNEL;
  public static String ActionDescription_SHOW_MAP;
  public static String ActionDescription_SHOW_SCHEDULE;
  public static String ActionDescription_START;
  public static String ActionDescription_STOP;
  public static String ActionDescription_TOGGLE_ANNOTATION_COLLAPSING;
  public static String ActionDescription_TOGGLE_AXIS_VISIBILITY;
  public static String ActionDescription_TOGGLE_CHANNEL_RAW_VALUES;
  public static String ActionDescription_TOGGLE_LIVE_SAMPLE_COMPOSITE;
  public static String ActionDescription_TOGGLE_MARKER_VISIBILITY;
  public static String ActionDescription_TOGGLE_THUMBNAIL_VISIBILILTY;
  public static String ActionDescription_ZOOM_AUTORANGE;
  public static String ActionDescription_ZOOM_IN_HORIZONTAL;
  public static String ActionDescription_ZOOM_IN_VERTICAL;
  public static String ActionDescription_ZOOM_OUT_HORIZONTAL;
  public static String ActionDescription_ZOOM_OUT_VERTICAL;
  public static String ActionDescription_ZOOM_RESET;

  /**
   * BarometerCorrectionHandler_Failed and _ERROR differ in suffix case style as well as wording.
   * Both are matched case-sensitively.
   */
  public static String BarometerCorrectionHandler_Failed;
  public static String BarometerCorrectionHandler_ERROR;

  public static String BarometerCorrectionHandler_Files;

  public static String BarometerCorrectionHandler_Imported_from;

  public static String BarometerCorrectionHandler_No_pressure_channel_found;

  public static String BarometerCorrectionHandler_No_schedule_with_pressure;

  public static String BarometerCorrectionHandler_Select;
  public static String BarometerCorrectionHandler_Remove_title;
  public static String BarometerCorrectionHandler_Remove_confirm;
  public static String BarometerCorrectionHandler_Removed;
  public static String BarometerCorrectionHandler_Apply_label;
  public static String BarometerCorrectionHandler_Remove_label;
  public static String BarometerCorrectionHandler_Target_not_full;
  public static String BarometerCorrectionHandler_Source_type_unsupported;
  public static String BarometerCorrectionHandler_No_overlap_title;
  public static String BarometerCorrectionHandler_No_overlap_message;
  public static String BarometerCorrectionHandler_Apply_job;
  public static String BarometerCorrectionHandler_Remove_job;
  public static String BarometerCorrectionHandler_Reading;
  public static String BarometerCorrectionHandler_Writing;
  public static String BarometerCorrectionHandler_Cancelled;
  public static String BarometerCorrectionHandler_Reprocess_failed;

  public static String BurstSamplingComposite_BURST_LENGTH_LABEL;
  public static String BurstSamplingComposite_BURST_MEASUREMENT_PERIOD_LABEL;
  public static String BurstSamplingComposite_DURATION_LABEL;
  public static String BurstSamplingComposite_INTERVAL_LABEL;
  /**
   * ClientL2Model_ fields hold plain strings. Any substitution of values into them has to happen
   * where they are used, because NLS stores the text unchanged.
   */
  public static String ClientL2Model_AVERAGE_MEASUREMENT_SPEED_IS_ZERO;
  public static String ClientL2Model_AVG_DURATION_LESS_THAN_AVG_PERIOD;
  public static String ClientL2Model_AVG_DURATION_MULTIPLE_OF_AVG_INTERVAL;
  public static String ClientL2Model_AVG_SAMPLING_SHORTER_THAN_AVG_DURATION;
  public static String ClientL2Model_BST_SHORTER_THAN_MIN_SAMPLING_DURATION;
  public static String ClientL2Model_BURST_MEASUREMENT_SPEED_IS_ZERO;
  public static String ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_LOG_ON_POWERUP;
  public static String ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_REGIMES;
  public static String ClientL2Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_TWIST;
  public static String ClientL2Model_DIRECTIONAL_SAMPLING_PERIOD_ORDER;
  public static String ClientL2Model_EASYPARSE_FORMAT_ERROR;

  public static String ClientL2Model_FIRST_BURST_SAMPLE;
  public static String ClientL2Model_INTEGRATION_TOO_LARGE;
  public static String ClientL2Model_INTEGRATION_TOO_SMALL;
  public static String ClientL2Model_INTERVAL_SHORTER_THAN_BST_DURATION;
  public static String ClientL2Model_LOSS_OF_RESOLUTION_FOR_BPR_WITH_EASYPARSE_FORMAT;
  public static String ClientL2Model_MAX_AVG_DURATION;

  public static String ClientL2Model_MAX_BST_COUNT;

  public static String ClientL2Model_MISSING_PRODUCT_CONFIGURATION;

  public static String ClientL2Model_MISSING_PRODUCT_CONFIGURATION_TITLE;
  public static String ClientL2Model_PAROS_NOT_RECOGNIZED;
  public static String ClientL2Model_REGIMES_WRONG_ORDER;

  public static String ClientL2Model_SAMPLING_SHORTER_THAN_BST_DURATION;
  public static String ClientL2Model_SAMPLING_SPEED_TOO_FAST_FOR_BAUD;
  public static String ClientL2Model_SENSORSETTLING_TOO_LARGE;

  public static String ClientL2Model_SENSORSETTLING_TOO_SMALL;

  public static String ClientL2Model_SERIAL_STREAMING_FAST_WARNING;
  public static String ClientL2Model_STATUS_WRITING_SETTINGS;
  public static String ClientL2Model_STREAMING_AFTER_FULL_MEMORY;
  public static String ClientL2Model_THRESH_INTERVAL_SHORTER_THAN_CHN_READTIME;
  public static String ClientL2Model_TIDAL_MEASUREMENT_SPEED_IS_ZERO;
  public static String ClientL2Model_TIDE_DURATION_LESS_THAN_AVG_PERIOD;
  public static String ClientL2Model_TIDE_SAMPLING_SHORTER_THAN_AVG_DURATION;

  public static String ClientL2Model_WAVE_MEASUREMENT_SPEED_IS_ZERO;

  public static String ClientL2revGModel_SIMULATION_MODE_WARNING;
  /**
   * ClientL3Model_ keys are independent of the ClientL2Model_ keys above, even where suffixes
   * match, as CHECK_SCHEDULE_VALID_NO_ESTIMATES_TWIST does in both.
   */
  public static String ClientL3Model_ACQUISITION_GREATER_THAN_DURATION;
  public static String ClientL3Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES;
  public static String ClientL3Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_DDSAMPLING;
  public static String ClientL3Model_CHECK_SCHEDULE_VALID_NO_ESTIMATES_TWIST;
  public static String ClientL3Model_DURATION_IS_ZERO;
  public static String ClientL3Model_COUNT_IS_ZERO;

  public static String ClientL3Model_DURATION_SHORTER_THAN_SPEED;
  public static String ClientL3Model_EXTERNAL_POWER_REQUIRED;
  public static String ClientL3Model_INTERVAL_IS_ZERO;

  public static String ClientL3Model_INTERVAL_SHORTER_THAN_ACQUISITION;

  public static String ClientL3Model_INTERVAL_SHORTER_THAN_DURATION;
  public static String ClientL3Model_SPEED_IS_ZERO;

  public static String ClientL3Model_WARNING_EXTERNAL_POWER_REQUIRED_FOR_VALVE;
  public static String ClientL3Model_WARNING_EXTERNAL_POWER_RECOMMENDED_FOR_UV;
  public static String ClientL3Model_MEMORY_SIZE_ERROR;

  /**
   * ConfigurationPage_ keys continue in a second run near the end of the class. Both runs are
   * filled by the same single initializeMessages call.
   */
  public static String ConfigurationPage_BATTERY_LABEL;
  public static String ConfigurationPage_CANCEL_DOWNLOAD_LABEL;
  public static String ConfigurationPage_CLOCK_LABEL;
  public static String ConfigurationPage_CLOCK_SYNC_ERROR_LABEL;
  public static String ConfigurationPage_CLOCK_SYNC_ERROR_MSG;
  public static String ConfigurationPage_CLOCK_SYNC_ERROR;
  public static String ConfigurationPage_CODA_UPDATE_LABEL;

  public static String ConfigurationPage_CONFIGURATION_FOR_SHIPPING_LABEL;
  public static String ConfigurationPage_DAYS_LABEL;
  public static String ConfigurationPage_DEPLOYMENT_LABEL;
  public static String ConfigurationPage_DEPLOYMENT_LABEL_CUSTOM;
  public static String ConfigurationPage_DEPLOYMENT_LABEL_DEFAULT;
  public static String ConfigurationPage_DEPLOYMENT_SAMPLE_ESTIMATE_WITH_EXCESS;
  public static String ConfigurationPage_DEPLOYMENT_SAMPLE_ESTIMATE;

	// ---- merged from Messages.4.java ----

    public static String LocalServerPropertyPage_DEVICE_HEADING;
    /**
     * Declarations after a grouping comment are treated the same as all others. NLS looks only at
     * modifiers, type and name.
     */
    public static String LocalServerPropertyPage_PORT_HEADING;
    public static String LocalServerPropertyPage_STATUS_HEADING;
    public static String LocalServerPropertyPage_RFLATENCY_HEADING;
    public static String LocalServerPropertyPage_NO_PORTS_AVAILABLE;

    public static String OPEN_MANUAL;

    /**
     * The LoginDialog_ fields hold display text read from the bundle. Nothing in this class reads
     * or stores values that a user types.
     */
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

    /**
     * MANDITORY in these RequestForCalibrationQuoteDialog_ keys must appear the same way in the
     * properties file.
     */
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
    /**
     * TAB_TITTLE and the TabePage_ prefix are part of these keys as written. The properties
     * entries must match them letter for letter.
     */
    public static String L2GatingConfigurationTab_TAB_TITTLE;
    public static String L2GatingConfigurationTabePage_NO_GATING_BUTTON_LABEL;
    public static String L2GatingConfigurationTabePage_THRESHOLDING_BUTTON_LABEL;
    public static String L2GatingConfigurationTabePage_TWIST_ACTIVATION_BUTTON_LABEL;
    public static String L2GatingConfigurationTabePage_THRESHOLDING_GROUP_LABEL;
    public static String L2BasicConfigurationTab_SERIAL_GROUP;
    /**
     * SERIAL_MAODE_LABEL and SERIAL_MAODE_TOOL_TIP are keys that the properties file has to spell
     * the same way.
     */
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

    /**
     * L2EnableListener_ keys appear here and once more as L2EnableListener_6 near the end of the
     * class. Grouping in one place is not required.
     */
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

    /**
     * TAB_TITTL is the key as written. It differs from L2GatingConfigurationTab_TAB_TITTLE above,
     * and each name needs its own entry.
     */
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
    /**
     * DIAGLOG_ in these two keys must be matched exactly. The neighbouring ERROR_DIALOG_ keys use
     * a different spelling and are separate entries.
     */
    public static String L2ProcessDownload_DIAGLOG_TITLE_DOWNLOAD_CANCELED;
    public static String L2ProcessDownload_DIAGLOG_MESSAGE_DOWNLOAD_CANCELED_KEEP_PARTIAL_FILE;
    public static String L2ProcessDownload_ERROR_DIALOG_MESSAGE_DOWNLOAD_FAILED_ZERO_BYTES;


    /**
     * RSKDatasetOverviewPage_ keys are split across this run and a later static public run. Both
     * runs take part in the same load.
     */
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
	// ---- merged from Messages.5.java ----

	static public String RSKDatasetOverviewPage_SIMULATED_DATA_LABEL;
	/**
	 * This run uses "static public". Its fields have the same modifiers as the public static ones
	 * and are filled the same way.
	 */
	static public String RSKDatasetOverviewPage_SERIAL_LABEL;
	static public String RSKDatasetOverviewPage_TYPE_LABEL;
	static public String RSKDatasetOverviewPage_SF_TYPE_LABEL;
	static public String RSKDatasetOverviewPage_SIMULATION_GROUP_LABEL;
	static public String RSKDatasetOverviewPage_SCHEDULE_GROUP_LABEL;
	static public String RSKDatasetOverviewPage_SLOW_PERIOD_LABEL;
	static public String RSKDatasetOverviewPage_SLOW_THRESHOLD_LABEL;
	static public String RSKDatasetOverviewPage_THRESHOLDING_GROUP_LABEL;
	static public String RSKDatasetOverviewPage_THRESHOLDING_CHANNEL_LABEL;
	static public String RSKDatasetOverviewPage_THRESHOLDING_CONDITION_LABEL;
	static public String RSKDatasetOverviewPage_THRESHOLDING_VALUE_LABEL;
	static public String RSKDatasetOverviewPage_THRESHOLDING_INTERVAL_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_GROUP_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_DISABLED_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_ENABLED_MARINE_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_ENABLED_ATMOSPHERE_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_INTERVAL_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_DELAY_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_DURATION_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_UNIFORM_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_SEGMENTED_LABEL;
	static public String RSKDatasetOverviewPage_VALVE_SCHEDULE_SEGMENTS_LABEL;
	static public String RSKDatasetOverviewPage_UV_ANTIFOULING_GROUP_LABEL;

	static public String RSKDatasetParametersPropertyPage_CHANNEL_GROUP;
	static public String RSKDatasetParametersPropertyPage_DERIVED_CHANNEL_GROUP;
	static public String RSKDatasetParametersPropertyPage_CHANNEL_GROUP_CHANNEL_LABEL;
	static public String RSKDatasetParametersPropertyPage_CHANNEL_GROUP_SENSOR_LABEL;
	static public String RSKDatasetParametersPropertyPage_CHANNEL_GROUP_RANGE_LABEL;
	static public String RSKDatasetParametersPropertyPage_UPDATE_AND_RECOMPUTE_LABEL;
	static public String RSKDatasetParametersPropertyPage_INFORMATION_TAB_TITLE;
	static public String RSKDatasetParametersPropertyPage_CURRENT_PARAMETER_TAB_TITLE;

	/**
	 * TimeUtils_SECONDS and TimeUtils_MINUTES are plain texts. Any unit arithmetic happens
	 * elsewhere; these fields only supply words.
	 */
	static public String TimeUtils_SECONDS;
	static public String TimeUtils_MINUTES;

	static public String UpdateState_ERASING;
	static public String UpdateState_FAILED;
	static public String UpdateState_FINISHED;
	static public String UpdateState_INITIALISING;
	/**
	 * RESETING is the key as written. Each UpdateState_ field needs its own entry of the same
	 * name.
	 */
	static public String UpdateState_RESETING;
	static public String UpdateState_RUNNING;
	static public String UpdateState_VERIFYING;
	static public String UpdateState_WRITING;

	static public String RSKDatasetParametersPropertyPage_SEAWATER_DEPTH_LABEL;
	static public String RSKDatasetParametersPropertyPage_ALTITUDE;
	static public String RSKDatasetParametersPropertyPage_SIMPLIFIED_DEPTH_LABEL;

	/**
	 * TransportEnum_ fields hold text only. NLS knows nothing of enum constants, so linking a
	 * constant to one of these strings must happen in code that reads the field.
	 */
	static public String TransportEnum_CONNECTING;
	static public String TransportEnum_CONNECTED;
	static public String TransportEnum_DISABLED;
	static public String TransportEnum_UNABLE_TO_CONNECT;
	static public String TransportEnum_ENABLED;
	static public String TransportEnum_PORT_IN_USE;
	static public String TransportEnum_UNKNOWN_HOST;

	static public String TWRConfigurationPage_ENABLE_WAVES;
	static public String TWRConfigurationPage_INSTRUMENT_HEIGHT;
	static public String TWRConfigurationPage_EXPECTED_WATER_DEPTH;
	static public String TWRConfigurationPage_WAVE_PERIODS_LABEL;
	static public String TWRConfigurationPage_BANDWIDTH_LABEL;
	static public String TWRConfigurationPage_BURST_RATE_LABEL;
	static public String TWRConfigurationPage_BURST_LENGTH;
	static public String TWRConfigurationPage_ENABLE_TIDE_AVERAGING;
	static public String TWRConfigurationPage_TIDE_AVERAGING_DURATION;
	static public String TWRConfigurationPage_WAVE_SAMPLING_PERIOD;
	static public String TWRConfigurationPage_TIDE_SAMPLING_PERIOD;
	static public String TWRConfigurationPage_EXPECTED_WATER_DEPTH_TOOL_TIP;
	static public String TWRConfigurationPage_INSTRUMENT_HEIGHT_TOOL_TIP;
	static public String TWRConfigurationPage_ENABLE_TIDE_AVERAGING_TOOL_TIP;

	static public String TWRConfigurePage_MISSING_ALTITUDE_OR_MEANDEPTH;
	static public String TWRConfigurePage_ALTITUDE_LARGERTHAN_MEANDEPTH;

	static public String ShowScheduleActionMenuCreator_HIDE_ALL_SCHEDULES;
	static public String ShowScheduleActionMenuCreator_SHOW_ALL_SCHEDULES;
	static public String ShowScheduleActionMenuCreator_SHOW;
	static public String ShowScheduleActionMenuCreator_SHOW_ONLY;

	static public String ScrollView_RESET_ZOOM_TOOL_TIP;
	static public String ScrollView_UNDO_ZOOM_TOOL_TIP;
	static public String ScrollView_H_ZOOM_IN_TOOL_TIP;
	static public String ScrollView_H_ZOOM_OUT_TOOL_TIP;
	static public String ScrollView_V_ZOOM_IN_TOOL_TIP;
	static public String ScrollView_V_ZOOM_OUT_TOOL_TIP;

	static public String TideSamplingComposite_MEASUREMENT_SPEED_GROUP_LABEL;
	static public String TideSamplingComposite_AVERAGING_DURATION_LABEL;
	static public String TideSamplingComposite_PERIOD_RADIO_LABEL;
	static public String TideSamplingComposite_RATE_RADIO_LABEL;
	static public String TideSamplingComposite_AVERAGING_MEASUREMENT_SPEED_LABEL;

	static public String WaveSamplingComposite_WAVE_BANDWIDTH_LABEL;
	static public String WaveSamplingComposite_WAVE_BURST_LENGTH_LABEL;
	static public String WaveSamplingComposite_WAVE_MEASUREMENT_PERIOD_LABEL;
	static public String WaveSamplingComposite_MEAN_DEPTH_LABEL;
	static public String WaveSamplingComposite_ALTITUDE_LABEL;
	static public String WaveSamplingComposite_TIDE_ON_WAVE_MESSAGE;
	static public String WaveSamplingComposite_MEASUREMENT_SPEED_LABEL;
	static public String WaveSamplingComposite_PERIOD_RADIO_LABEL;
	static public String WaveSamplingComposite_PERIOD_MIN_RADIO_LABEL;
	static public String WaveSamplingComposite_WAVE_BANDWIDTH_MAXIMUM_LABEL;
	static public String WaveSamplingComposite_RATE_RADIO_LABEL;

	static public String ScheduleGroup_LOGGER_TIME_LEADS;
	static public String ScheduleGroup_LOGGER_TIME_LAGS;
	static public String ScheduleGroup_LOGGER_TIME_MATCHES;

	static public String ScheduleComposite_SETTINGS;
	static public String ScheduleComposite_GROUP_SELECTION;
	static public String ScheduleComposite_CONFIGURATION_VIEW;
	static public String ScheduleComposite_STORE_IN_MEMORY;
	static public String ScheduleComposite_STORE_IN_MEMORY_TOOLTIP;

	static public String ScheduleSelectionTable_CHANNELS_COLUMN;
	static public String ScheduleSelectionTable_MODE_COLUMN;
	static public String ScheduleSelectionTable_POWER_PER_SECOND_COLUMN;
	static public String ScheduleSelectionTable_SCHEDULE_COLUMN;
	static public String ScheduleSelectionTable_PERIOD_COLUMN;
	static public String ScheduleSelectionTable_SAMPLE_DURATION_COLUMN;

	static public String ScheduleCard_LIMITED_SAMPLING_RATE_WARNING;

	static public String ConfigureSimulatedInstrumentAction_DEFAULTS;
	static public String ConfigureSimulatedInstrumentAction_OPTIONS;
	static public String ConfigureSimulatedInstrumentAction_HOUSING;
	static public String ConfigureSimulatedInstrumentAction_SENSORS;
	static public String ConfigureSimulatedInstrumentAction_SOLO;
	static public String ConfigureSimulatedInstrumentAction_LOGGER2;
	static public String ConfigureSimulatedInstrumentAction_DUAL_CARRIAGE;
	static public String ConfigureSimulatedInstrumentAction_SINGLE_CARRIAGE;
	static public String ConfigureSimulatedInstrumentAction_NORMAL_SAMPLING;
	static public String ConfigureSimulatedInstrumentAction_SAMPLING_LED;
	static public String ConfigureSimulatedInstrumentAction_SELECT_ONE_CHANNEL_MSG;
	static public String ConfigureSimulatedInstrumentAction_EXTERNAL_DATA;
	static public String ConfigureSimulatedInstrumentAction_MEMORY;
	static public String ConfigureSimulatedInstrumentAction_BAUD_RATE;
	static public String ConfigureSimulatedInstrumentAction_LOGGER_CHANNELS;
	static public String ConfigureSimulatedInstrumentAction_STANDARD_CONFIG;
	static public String ConfigureSimulatedInstrumentAction_CONFIGURE_INSTRUMENT_TITLE;
	/**
	 * MEMORY1X, MEMORY2X and MEMORY4X and their ToolTip partners are six independent keys. The
	 * digits are part of each name.
	 */
	static public String ConfigureSimulatedInstrumentAction_MEMORY1X;
	static public String ConfigureSimulatedInstrumentAction_MEMORY1XToolTip;
	static public String ConfigureSimulatedInstrumentAction_MEMORY2X;
	static public String ConfigureSimulatedInstrumentAction_MEMORY2XToolTip;
	static public String ConfigureSimulatedInstrumentAction_MEMORY4X;
	static public String ConfigureSimulatedInstrumentAction_MEMORY4XToolTip;
	static public String ConfigureSimulatedInstrumentAction_FEATURE_TOOLTIP;
	static public String ConfigureSimulatedInstrumentAction_NONE;
	static public String ConfigureSimulatedInstrumentAction_NONE2;

	static public String Solo2RTInformationPage_REALTIME_RSK_LOCATION_LABEL;
	static public String Solo2RTInformationPage_CONFIGURE_FOR_LOGGER_CONNECTION_LABEL;
	static public String Solo2RTInformationPage_CONFIGURE_FOR_LOGGER_CONNECTION_TOOLTIP;
	static public String Solo2RTInformationPage_CONFIGURE_FOR_GEN3_LOGGER_CONNECTION_LABEL;
	static public String Solo2RTInformationPage_CONFIGURE_FOR_GEN4_LOGGER_CONNECTION_LABEL;
	static public String Solo2RTInformationPage_CONFIGURE_FOR_GEN4_LOGGER_CONNECTION_TOOLTIP;

	static public String Solo2ClientModel_REPLACE_BATTERY;

	static public String CalibrationReferenceCSVColumnSelectionDialog_TITLE;
	static public String CalibrationReferenceCSVColumnSelectionDialog_INFO_MESSAGE;
	static public String CalibrationReferenceCSVColumnSelectionDialog_TIME_COLUMN_NAME;
	static public String CalibrationReferenceCSVColumnSelectionDialog_VALUE_COLUMN_NAME;
	static public String CalibrationReferenceCSVColumnSelectionDialog_ERROR_MESSAGE_SELCTION;

	static public String CalibrationReferenceCSVFile_ERROR_MESSAGE_TIME_FORMAT;

	static public String ConnectedGpsDevicesHandler_Disconnect_GPS;
	static public String ConnectedGpsDevicesHandler_Disconnect;
	static public String ConnectedGpsDevicesHandler_Dismiss;
	static public String ConnectedGpsDevicesHandler_ViewListeningPorts;
	static public String ConnectedGpsDevicesHandler_Connected_GPS_Devices;
	static public String ConnectedGpsDevicesHandler_Port;

	static public String TCPIPTransport_CONNECTION_FAILED_DIALOG_TITLE;
	static public String TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_TITLE;
	static public String TCPIPTransport_MS310_CONNECTION_FAILED_DIALOG_MESSAGE;

	static public String DerivedChannelsPreferencePage_ATMOSPHERIC_PRESSURE_LABEL;
	static public String DerivedChannelsPreferencePage_HYDROSTATIC_PRESSURE_LABEL;
	static public String DerivedChannelsPreferencePage_ENABLE_AND_CONFIGURE_TITLE;
	static public String DerivedChannelsPreferencePage_DISCLAIMER;
	static public String DerivedChannelsPreferencePage_ENABLE_DEPTH_CHANNEL_CHECK_BOX;
	static public String DerivedChannelsPreferencePage_HYDROSTATIC_PRESSURE_TO_BE_USED_LABEL;
	static public String DerivedChannelsPreferencePage_LATTITUDE_LABEL;
	static public String DerivedChannelsPreferencePage_TEMPERATURE_TO_BE_USED_LABEL;
	static public String DerivedChannelsPreferencePage_SALINITY_TO_BE_USED_LABEL;
	static public String DerivedChannelsPreferencePage_CALCULATE_SOS_CHECK_BOX_LABEL;
	static public String DerivedChannelsPreferencePage_DEPTH_GROUP_NAME;
	static public String DerivedChannelsPreferencePage_DEPTH_TAB;
	static public String DerivedChannelsPreferencePage_NO_SENSOR_TAB;
	static public String DerivedChannelsPreferencePage_SEAWATTER_CALCULATION_RADIO_BUTTON;
	static public String DerivedChannelsPreferencePage_SIMPLIFIED_CALCULATION_RADIO_BUTTON;
	static public String DerivedChannelsPreferencePage_CONDUCTIVITY_CORRECTION_GROUP_NAME;
	static public String DerivedChannelsPreferencePage_SALINITY_GROUP_NAME;
	static public String DerivedChannelsPreferencePage_CONDUCTIVITY_SALINITY_TAB;
	static public String DerivedChannelsPreferencePage_SALINITY_CHECK_BOX_LABEL;
	static public String DerivedChannelsPreferencePage_CALCULATE_SALINITY_AND_COND_LABEL;
	static public String DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_CHECK_BOX_LABEL;
	static public String DerivedChannelsPreferencePage_SPECIFIC_CONDUCTIVITY_GROUP_NAME;
	static public String DerivedChannelsPreferencePage_SPEED_OF_SOUND_GROUP_NAME;
	static public String DerivedChannelsPreferencePage_SPEED_OF_SOUND_LOGGER_TYPE;
	static public String DerivedChannelsPreferencePage_OPTODE_GROUP_NAME;
	static public String DerivedChannelsPreferencePage_OPTODE_GARCIA_GORDON_CALCULATION_CHECK_BOX_LABEL;
	static public String DerivedChannelsPreferencePage_OPTODE_UNITS_CHOICE_LABEL;
	static public String DerivedChannelsPreferencePage_OPTODE_CALCULATE_CONCENTRATION_CHECK_BOX;
	static public String DerivedChannelsPreferencePage_DISSOLVED_O2_TAB;
	static public String DerivedChannelsPreferencePage_DISOLVED_O2_CALCULATION_GROUP;
	static public String DerivedChannelsPreferencePage_DISOLVED_O2_CHECK_BOX_LABEL;
	static public String DerivedChannelsPreferencePage_CALCULATE_DO_AND_DENSITY_GROUP_LABEL;
	static public String DerivedChannelsPreferencePage_DENSITY_ANOMALY_GROUP_NAME;
	static public String DerivedChannelsPreferencePage_DENSITY_ANOMOLY_LABEL_AND_UNITS;
	static public String DerivedChannelsPreferencePage_DENSITY_LABEL;
	static public String DerivedChannelsPreferencePage_RINKO_GROUP_NAME;
	static public String DerivedChannelsPreferencePage_OXYGUARD_GROUP_NAME;

	static public String UnsupportedL2PropertyPage_UNSUPPORTED_FW_UPDATE_RUSKIN;
	static public String UnsupportedL2PropertyPage_UNSUPPORTED_FW;
	static public String Unsupported_INSTRUMENT_UPDATE_RUSKIN;
	static public String Unsupported_INSTRUMENT_FAILURE_TO_INTERROGATE;
	static public String UnsupportedL2PropertyPage_UPDATE_FW_BUTTON_TOOLTIP;

	static public String Annotation_DEFAULT_CALIBRATION_REFERENCE_NAME;

	static public String PhysicalL2_UPGRADE_MESSAGE;
	static public String PhysicalL2_UPGRADE_BURSTING;
	static public String PhysicalL2_UPGRADE_AVERAGING;
	static public String PhysicalL2_UPGRADE_THRESHOLDING;
	static public String PhysicalL2_UPGRADE_RINKO_DO_CORRECTION_CHANNEL;

	static public String PhysicalL3_UPGRADE_MESSAGE;
	static public String PhysicalL3_UPGRADE_MESSAGE_END;

	static public String PhysicalGen4_MISSING_DOWNLOAD_TITLE;
	static public String PhysicalGen4_MISSING_DOWNLOAD_PROMPT;
	static public String PhysicalGen4_MISSING_DOWNLOAD_DIRECTORY;

	static public String PhysicalSL3_INFO_DIALOG_TITLE_RANGING_CONFIGURATION;
	static public String PhysicalSL3_INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION;
	static public String PhysicalSL3_INFO_DIALOG_MESSAGE_RANGING_CONFIGURATION_INTERNET_CONNECTION;

	static public String RBRPhysicalLogger_TIMEOUT_DURING_TRANSFER;
	static public String RBRPhysicalLogger_FATAL_ERROR_DURING_TRANSFER;
	static public String RBRPhysicalLogger_CHECKING_FOR_TRANSFERS_IN_PROGRESS;
	static public String RBRPhysicalLogger_TRANSFERING_TABLE_TO_SENSOR_CARD;
	static public String RBRPhysicalLogger_RETRIEVING_TABLE;
	static public String RBRPhysicalLogger_RETRIEVING_TABLE_FROM_SENSOR;
	static public String RBRPhysicalLogger_SUCCESS_TABLE_READ;
	static public String RBRPhysicalLogger_CHECKSUM_ERROR;
	static public String RBRPhysicalLogger_TABLE_TOO_LARGE_FOR_BUFFER;
	static public String RBRPhysicalLogger_WAITING_FOR_SENSOR_TO_INITIALIZE;
	static public String RBRPhysicalLogger_REQUESTING_TABLE_FROM_SENSOR;
	static public String RBRPhysicalLogger_NO_TRANSFERS_IN_PROGRESS;
	static public String RBRPhysicalLogger_WRITING_TABLE;
	static public String RBRPhysicalLogger_WAITING_FOR_SENSOR_ACK;
	static public String RBRPhysicalLogger_INITIALISATION_FAILED;
	static public String RBRPhysicalLogger_NOT_GENERIC_SERIAL;
	static public String RBRPhysicalLogger_SUCCESS_TABLE_WRITE;
	static public String RBRPhysicalLogger_CONFIGURATION_FAILED;
	static public String RBRPhysicalLogger_CONFIGURATION_SUCCEEDED;
	static public String RBRPhysicalLogger_FAIL_TABLE_WRITE;
	static public String RBRPhysicalLogger_HOST_ABORTED_TRANSFER;
	static public String RBRPhysicalLogger_EMPTY_TABLE_REPORTED;

	static public String Sl3SimulationTab_MODEL_GROUP_LABEL;

	static public String Sl4SimulationTab_DUAL_SENSORS_GROUP_TITLE;
	static public String Sl4SimulationTab_EXCHANGEABLE_SENSORS_GROUP_TITLE;
	static public String Sl4SimulationTab_SINGLE_SENSORS_GROUP_TITLE;
	static public String Sl4SimulationTab_SL4_EXTENDED_BATTERY_TOOLTIP;

	static public String SimulateInstrumentDialog_TITLE;
	/**
	 * SimulatedInstrumentDialog_MAX24 uses a different prefix from SimulateInstrumentDialog_TITLE
	 * just above. The two prefixes name separate keys.
	 */
	static public String SimulatedInstrumentDialog_MAX24;

	static public String LegacyInstrumentSimulationTab_LEGACY_TAB_LABEL;

	static public String ConfirmationDialog_CONTINUE_BUTTON;

	static public String TRIDENTE_AGGREGATE_UPGRADE_PROGRESS_MESSAGE;
	static public String TRIDENTE_AGGREGATE_UPGRADE_1;
	static public String TRIDENTE_AGGREGATE_UPGRADE_2;
	static public String TRIDENTE_AGGREGATE_UPGRADE_3;
	static public String TRIDENTE_AGGREGATE_UPGRADE_4;

	static public String ShowReleaseNotesAction_RELEASE_NOTES;

	// ---- merged from Messages.6.java ----
	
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
	/**
	 * FIRMWARE_FILTER_BUTTON_LABLE is matched as written. The neighbouring TOOL_TIP key is
	 * unaffected by its spelling.
	 */
	public static String FirmwareUpdateDialog_FIRMWARE_FILTER_BUTTON_LABLE;
	public static String FirmwareUpdateDialog_FIRMWARE_FILTER_BUTTON_TOOL_TIP;
	public static String FirmwareUpdateDialog_INVALID_FIRMWARE;
	public static String FirmwareUpdateDialog_PORT_IN_USE;
	/**
	 * FirmwareUpdateUtility_ keys sit among the FirmwareUpdateDialog_ fields but form their own
	 * prefix group. Position does not matter.
	 */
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
	
	/**
	 * Blank lines between WinchPreferencePage_ fields have no effect on loading.
	 */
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
	/**
	 * WinchProfilingTab_WinchProfilingTab_SPEED_VALIDATION repeats its prefix. The properties key
	 * must repeat it too, or lookup fails.
	 */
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

	/**
	 * BASE_NAME just above is private static final, so NLS skips it as a target and uses it only
	 * as the bundle path. Its dots become slashes: the base file is
	 * com/jalrivio/ruskin/rcp/l10n/messages.properties, found through this class's class loader.
	 * Locale variants such as messages_de_DE.properties and messages_de.properties are tried
	 * before it, and a key absent from a more specific file falls back to a less specific one.
	 */
	public static String AGGREGATE;
	
	/** Label. */
	public static String AGGREGATION;
	
	/** Label. */
	public static String AGGREGATION_PERIOD;

	/**
	 * CHANNELS has no prefix and no Javadoc. Like AGGREGATE above, it is filled only if the bundle
	 * holds a key named exactly CHANNELS.
	 */
	public static String CHANNELS;

	/** Real time data view format preference. */
	public static String REALTIME_FORMAT;

	/**
	 * CsvBarometerPreviewDialog_ keys mix capitalised and lower-case suffix words. Each suffix is
	 * matched exactly as written.
	 */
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
		// Runs once per class loader, during class initialization, before any caller can read a
		// field. The class-initialization lock makes the assigned values visible to every thread
		// that later reads them. BASE_NAME is a compile-time constant, so its value is ready here
		// whatever its position. If no properties variant can be found, every field ends up
		// holding the missing-key placeholder rather than null.
		NLS.initializeMessages(BASE_NAME, Messages.class);
	}


	// ---- keys used by callers, not declared in any piece ----
	public static String ConfigurationPage_BLEACHING_DISABLE_BUTTON;
	/**
	 * These fields are declared after the static block. That is safe only because they have no
	 * initializers. An initializer here, even = "", would run after NLS.initializeMessages and
	 * overwrite the loaded text. Before the block, an initializer would itself be overwritten
	 * wherever the key exists.
	 */
	public static String ConfigurationPage_BLEACHING_ENABLE_BUTTON;
	public static String ConfigurationPage_BLEACHING_LABEL;
	public static String ConfigurationPage_BLEACHING_STATUS_ERROR_LABEL;
	public static String ConfigurationPage_DIRECTIONAL_SAMPLING_RADIO_LABEL;
	public static String ConfigurationPage_DOWNLOAD_ACCUMULATING_LABEL;
	public static String ConfigurationPage_DOWNLOAD_REMAINING_LABEL;
	public static String ConfigurationPage_ENDTIME_TOOLTIP;
	public static String ConfigurationPage_END_LABEL;
	public static String ConfigurationPage_EXTERNAL_LABEL;
	public static String ConfigurationPage_FIRMWARE_UPDATE_GROUP_LABEL;
	public static String ConfigurationPage_FRESH_BATTERY_LABEL;
	public static String ConfigurationPage_FRESH_BATTERY_TOOLTIP;
	public static String ConfigurationPage_GATED_LABEL;
	public static String ConfigurationPage_GATE_LABEL;
	public static String ConfigurationPage_INSTRUMENT_IS_NOT_CONFIGURED_WITH_WI_FI;
	public static String ConfigurationPage_LOCAL_SYNC_LABEL;
	/**
	 * Leaving these ConfigurationPage_ fields non-final is required. NLS skips final fields, and a
	 * final field without an initializer would not compile unless assigned in the static block.
	 */
	public static String ConfigurationPage_MEMORY_USED_LABEL;
	public static String ConfigurationPage_MOBILE_STORAGE_OPTION_LABEL;
	public static String ConfigurationPage_MODE_LABEL;
	public static String ConfigurationPage_NORMAL_STORAGE_OPTION_LABEL;
	public static String ConfigurationPage_OPTIONS_GROUP_LABEL;
	public static String ConfigurationPage_PAUSE_BUTTON_LABEL;
	public static String ConfigurationPage_POWER_CONSUMPTION_ACTIVE_POWER_LABEL;
	public static String ConfigurationPage_POWER_CONSUMPTION_ACTIVE_TIME_LABEL;
	public static String ConfigurationPage_POWER_CONSUMPTION_COLLAPSIBLE_COMPOSITE_HEADING;
	public static String ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_LABEL;
	public static String ConfigurationPage_POWER_CONSUMPTION_SLEEP_POWER_NOT_AVAILABLE_LABEL;
	public static String ConfigurationPage_POWER_GROUP_LABEL;
	public static String ConfigurationPage_RANGING_PARAMETER_GROUP_LABEL;
	public static String ConfigurationPage_REALTIME_FORMAT_LABEL;
	public static String ConfigurationPage_REALTIME_OPTION_LABEL;
	public static String ConfigurationPage_RESUME_BUTTON_LABEL;
	public static String ConfigurationPage_SAMPLES_LABEL;
	public static String ConfigurationPage_SAMPLING_GROUP_LABEL;
	public static String ConfigurationPage_SERIAL_OPTION_LABEL;
	public static String ConfigurationPage_SERIAL_REALTIME_OPTION_LABEL;
	public static String ConfigurationPage_START_LABEL;
	public static String ConfigurationPage_START_NOW_LABEL;
	public static String ConfigurationPage_STATUS_LABEL;
	public static String ConfigurationPage_STORAGE_DISABLED_LABEL;
	public static String ConfigurationPage_STORAGE_OPTION_LABEL;
	public static String ConfigurationPage_STORE_TEMPLATE_LABEL;
	public static String ConfigurationPage_USB_REALTIME_OPTION_LABEL;
	public static String ConfigurationPage_UTC_SYNC_LABEL;
	public static String ConfigurationPage_UV_FOULING_CONTROL_GROUP_LABEL;
	public static String ConfigurationPage_UV_SCHEDULED_STARTLOGGING_MESSAGE;
	public static String ConfigurationPage_VALVE_CONTROL_GROUP_LABEL;
	public static String ConfigurationPage_VOLTAGE_CHANNEL_LABEL;
	public static String ConfigurationPage_VOLTAGE_LATENCY_INPUT_LESS_THAN_MIN_LABEL;
	public static String ConfigurationPage_VOLTAGE_LATENCY_INPUT_MORE_THAN_MAX_LABEL;
	public static String ConfigurationPage_VOLTAGE_PARAMETER_GROUP_LABEL;
	public static String ConfigurationPage_WET_SWITCH_BUTTON_LABEL;
	public static String ConfigurationPage_WET_SWITCH_TOOLTIP;
	public static String ConfigurationPage_WIFI_OPTION_LABEL;
	public static String ConfigurationPage_YEARS_LABEL;
	/**
	 * ConfigureSimulatedInstrumentAction_ keys continue the group declared earlier. Adding one
	 * here needs only the field and a properties entry.
	 */
	public static String ConfigureSimulatedInstrumentAction_CONCERTO;
	public static String ConfigureSimulatedInstrumentAction_COND_INDUCTIVE;
	public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_OPTODE;
	public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_OXYGUARD;
	public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_RBR;
	public static String ConfigureSimulatedInstrumentAction_DISOLVEDO2_RINKO;
	public static String ConfigureSimulatedInstrumentAction_DUO;
	public static String ConfigureSimulatedInstrumentAction_FAST;
	/**
	 * FAST, FAST12, FAST16, FAST32, FAST6 and FAST8 are six keys listed in string order, not
	 * numeric order. Sorting them differently changes nothing.
	 */
	public static String ConfigureSimulatedInstrumentAction_FAST12;
	public static String ConfigureSimulatedInstrumentAction_FAST16;
	public static String ConfigureSimulatedInstrumentAction_FAST32;
	public static String ConfigureSimulatedInstrumentAction_FAST6;
	public static String ConfigureSimulatedInstrumentAction_FAST8;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_CHLOROPHYLL;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_RHODAMINE;
	public static String ConfigureSimulatedInstrumentAction_FLUORO_UV;
	public static String ConfigureSimulatedInstrumentAction_MAESTRO;
	public static String ConfigureSimulatedInstrumentAction_PAR_BIOSPHERICAL;
	public static String ConfigureSimulatedInstrumentAction_PAR_LICOR;
	public static String ConfigureSimulatedInstrumentAction_PH;
	public static String ConfigureSimulatedInstrumentAction_PRESS_GENERIC;
	public static String ConfigureSimulatedInstrumentAction_PRESS_PARO;
	public static String ConfigureSimulatedInstrumentAction_TEMP;
	public static String ConfigureSimulatedInstrumentAction_TIDE;
	public static String ConfigureSimulatedInstrumentAction_TIDE16;
	public static String ConfigureSimulatedInstrumentAction_TRANSMISSOMETER;
	public static String ConfigureSimulatedInstrumentAction_TURBIDITY;
	public static String ConfigureSimulatedInstrumentAction_VIRTUOSO;
	public static String ConfigureSimulatedInstrumentAction_WAVE;
	public static String ConfigureSimulatedInstrumentAction_WAVE16;
	public static String ContinuousSamplingComposite_PERIOD_RADIO_LABEL;
	public static String ContinuousSamplingComposite_RATE_RADIO_LABEL;
	public static String ContinuousSamplingComposite_SPEED_LABEL;
	/**
	 * DECLINE is unprefixed and shares the flat key namespace with every other field in the class.
	 */
	public static String DECLINE;
	public static String DECLINED_FEATURE_WIFI_MESSAGE;
	public static String DECLINED_FEATURE_WIFI_TITLE;
	public static String DatasetGroupNode_DATASETS;
	public static String DatasetGroupNode_DATASETS_TOOL_TIP;
	public static String DatasetManagerPage_DELETE;
	public static String DatasetManagerPage_DOWNLOADING;
	public static String DatasetManagerPage_MISSING_DATASET_METADATA_WARNING;
	public static String DatasetManagerPage_NO_DATASET_SELECTED_TOOLTIP;
	public static String DatasetManagerPage_PROCESSING;
	/**
	 * DatasetOverviewPropertyPageSAVE_COMMENT_BUTTON_TEXT has no underscore between prefix and
	 * suffix. The DatasetOverviewPropertyPage_ keys that follow have one, and the two forms are
	 * distinct keys.
	 */
	public static String DatasetOverviewPropertyPageSAVE_COMMENT_BUTTON_TEXT;
	public static String DatasetOverviewPropertyPageSAVE_COMMENT_USER_NOTIFICATION;
	public static String DatasetOverviewPropertyPage_AVERAGING_PERIOD;
	public static String DatasetOverviewPropertyPage_COMMENT;
	public static String DatasetOverviewPropertyPage_COMMENT_GROUP;
	public static String DatasetOverviewPropertyPage_END_TIME;
	public static String DatasetOverviewPropertyPage_FILELOCATION;
	public static String DatasetOverviewPropertyPage_FILE_GROUP;
	public static String DatasetOverviewPropertyPage_FIRMWARE_VERSION;
	public static String DatasetOverviewPropertyPage_INSTRUMENT;
	public static String DatasetOverviewPropertyPage_INSTRUMENT_GROUP;
	public static String DatasetOverviewPropertyPage_NUM_OF_BURSTS;
	public static String DatasetOverviewPropertyPage_NUM_OF_SAMPLES;
	public static String DatasetOverviewPropertyPage_SAMPLING_PERIOD;
	public static String DatasetOverviewPropertyPage_SAMPLING_RATE;
	public static String DatasetOverviewPropertyPage_START_TIME;
	public static String DatasetOverviewPropertyPage_WARNING_MESSAGE;
	public static String DatasetOverviewPropertyPage_WAVE_BURST_LENGTH;
	public static String DatasetOverviewPropertyPage_WAVE_BURST_RATE;
	public static String DatasetOverviewPropertyPage_WAVE_BURST_SAMPLING_PERIOD;
	/**
	 * DatasetParametersPropertyPage keys also come in two forms, with and without an underscore
	 * after the prefix. Each form is looked up exactly as spelled.
	 */
	public static String DatasetParametersPropertyPageATMOSPHERIC_PRESSURE;
	public static String DatasetParametersPropertyPageCONDUCTIVITY_GROUP;
	public static String DatasetParametersPropertyPageCOND_CORR_COEFFS;
	public static String DatasetParametersPropertyPageDEPTH_GROUP;
	public static String DatasetParametersPropertyPageLATTITUDE;
	public static String DatasetParametersPropertyPageSOS_EQUATION;
	public static String DatasetParametersPropertyPageWATER_DENSITY;
	public static String DatasetParametersPropertyPage_DEFAULT_HYDROSTATICPRESSURE;
	public static String DatasetParametersPropertyPage_DEFAULT_SALINITY;
	public static String DatasetParametersPropertyPage_DEFAULT_TEMPERATURE;
	public static String DatasetParametersPropertyPage_DENSITY_ANOMOLY;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_GROUP;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_OPTODECALCULATION;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_OPTODEUNITS;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_OXYGURARDCALCULATION;
	public static String DatasetParametersPropertyPage_DISOLVEDO2_OXYGURARDUNITS;
	public static String DatasetParametersPropertyPage_NOSENSOR_GROUP;
	public static String DatasetParametersPropertyPage_SALINITY;
	public static String DatasetParametersPropertyPage_SPECIFIC_CONDUCTIVITY;
	public static String DatasetSelectionTable_DEPLOYMENT;
	public static String DatasetSelectionTable_SAMPLES;
	public static String DbTypeLabel_CALIBRATION;
	public static String DbTypeLabel_LIVE;
	public static String DbTypeLabel_REAL_TIME;
	public static String DbTypeLabel_STANDARD;
	/**
	 * DebugPreferecePage_Title uses a prefix spelled differently from the DebugPreferencePage_
	 * keys after it. Its properties entry must use this exact prefix.
	 */
	public static String DebugPreferecePage_Title;
	public static String DebugPreferencePage_CLIENT_DEBUG_LEVEL_HEADING;
	public static String DebugPreferencePage_DEBUG;
	public static String DebugPreferencePage_DOWNLOAD_RETRIEVES_8MB;
	public static String DebugPreferencePage_ERROR;
	public static String DebugPreferencePage_FATAL;
	public static String DebugPreferencePage_INFO;
	public static String DebugPreferencePage_SERVER_DEBUG_LEVEL_HEADING;
	public static String DebugPreferencePage_TRACE;
	public static String DebugPreferencePage_WARN;
	public static String DeleteDatasetSelectionListener_DELETE_DATASETS_TITLE;
	public static String DeleteDatasetSelectionListener_DELETE_DATASETS_WARNING;
	public static String DeploymentButtonBar_APPEND_DATASET_TOOLTIP;
	public static String DeploymentButtonBar_AUTO_DEPLOY;
	public static String DeploymentButtonBar_DISCOVER_SENSORS;
	public static String DeploymentButtonBar_DOWNLOAD_DATASET_TOOLTIP;
	public static String DeploymentButtonBar_DOWNLOAD_LATEST;
	public static String DerivedChannelsPreferencePage_USE_CONDUCTIVITY_CORRECTION_CHECK_BOX;
	public static String DerivedChannelsPreferencePage_WEISS_CALCULATION_CHECK_BOX_LABEL;
	public static String DerivedChannelsPreferencePage_WEISS_UNITS_CHOICE_LABEL;
	public static String DevelopmentKitConfigurationHandler_AVAILABLE_CONFIGURATIONS_LABEL;
	public static String DevelopmentKitConfigurationHandler_CONFIGURATION_COMPLETE;
	public static String DevelopmentKitConfigurationHandler_CONFIGURE_BUTTON_LABEL;
	public static String DevelopmentKitConfigurationHandler_CONFIGURING_DEV_KIT;
	public static String DevelopmentKitConfigurationHandler_CURRENT_CONFIGURATION_LABEL;
	public static String DevelopmentKitConfigurationHandler_DIALOG_TITLE;
	public static String DevelopmentKitConfigurationHandler_DO_NOT_DISCONNECT_INSTRUMENT;
	public static String DevelopmentKitConfigurationHandler_ERROR_MODULES_NOT_CORRECT_VERSIONS;
	public static String DevelopmentKitConfigurationHandler_ERROR_NO_CONFIGURATIONS_FOUND;
	public static String DevelopmentKitConfigurationHandler_INSTRUMENT_HAS_BEEN_CONFIGURED_AS;
	public static String DevelopmentKitConfigurationHandler_LOAD_CONFIGURATION_FILE_DIALOG_TITLE;
	public static String DevelopmentKitConfigurationHandler_LOAD_FILE_BUTTON;
	public static String DevelopmentKitConfigurationHandler_LOAD_FILE_TOOLTIP;
	public static String DevelopmentKitConfigurationHandler_LOOKING_FOR_VALID_CONFIGURATIONS;
	public static String DevelopmentKitConfigurationHandler_NO_CONFIGURATIONS_AVAILABLE;
	public static String DevelopmentKitConfigurationHandler_NUM_CONFIGURATIONS_AVAILABLE;
	public static String DevelopmentKitConfigurationHandler_REMOTE_SEARCH_BUTTON;
	public static String DevelopmentKitConfigurationHandler_REMOTE_SEARCH_BUTTON_TOOLTIP;
	public static String DevelopmentKitConfigurationHandler_STOP_SEARCH_BUTTON;
	public static String DevelopmentKitConfigurationHandler_WARNING_CONFIGURATION_STOPPED;
	public static String DevelopmentKitConfigurationHandler_WARN_MODULES_ON_WRONG_FIRMWARE_VERSIONS;
	public static String DirectionalSamplingComposite_DIRECTION_LABEL;
	public static String DirectionalSamplingComposite_FAST_SAMPLING_DIRECTION_LABEL;
	public static String DirectionalSamplingComposite_FAST_SAMPLING_SPEED_LABEL;
	public static String DirectionalSamplingComposite_SLOW_SAMPLING_SPEED_LABEL;
	public static String DirectionalSamplingComposite_THRESHOLD_LABEL;
	public static String DirectionalSamplingInformation_AUTONOMY_SIMULATION_WARNING;
	public static String DisableDatasetDeletionListener_ACTIVE_DEPLOYMENT_DATASET_DELETE_TOOLTIP;
	public static String DisableDatasetDeletionListener_DATASET_DELETE_LOGGING_TOOLTIP;
	public static String DisableDatasetDeletionListener_DELETE_DATASETS_TOOLTIP;
	public static String DisableDatasetDownloadListener_DATASETS_INTERROGATING_TOOLTIP;
	public static String DisableDatasetDownloadListener_DATASETS_MISSING_DEPLOYMENT_HASH_TOOLTIP;
	public static String DisableDatasetDownloadListener_DOWNLOAD_DATASET_TOOLTIP;
	public static String DiscoverSensorsListener_DISCOVERING;
	public static String DotOceanWinch_UNABLE_TO_UPDATE_SERIAL_NUMBER;
	public static String DotOceanWinch_UNABLE_TO_UPDATE_SERIAL_NUMBER_MESSAGE;
	public static String DownloadLatestDatasetListener_COMPLETED;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_EXPORT_GROUP_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_GROUP_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_12HOUR_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_1HOUR_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_30MINUTE_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_DAY_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_GROUP_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_MONTH_LABEL;
	public static String DownloadPage_DOWNLOAD_SCHEDLUE_INTERVAL_WEEK_LABEL;
	public static String DownloadPage_START_LABEL;
	public static String DownloadPage_STOP_LABEL;
	/**
	 * PART1 to PART4 are four separate keys. Any joining of them into one message happens outside
	 * this class, and each part can be missing on its own.
	 */
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART1;
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART2;
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART3;
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART4;
	public static String ExcelFileDataWriter_LIMITEXCEEDED_MSG_TITLE;
	public static String FEATURES_ADDED_TITLE;
	public static String FacilityPreferencePage_ACCOUNT_DETAILS;
	public static String FacilityPreferencePage_FACILITY;
	public static String FacilityPreferencePage_FACILITY_DETAILS;
	public static String FacilityPreferencePage_FOOTER;
	public static String FacilityPreferencePage_FULLNAME;
	public static String FacilityPreferencePage_NAME;
	public static String FacilityPreferencePage_WARNING;
	public static String FileExportAction_ERROR;
	public static String FileExportAction_FAILED;
	public static String FileIOProgressListener_ADDING_BAROMETER_DATA_TO_RSK;
	public static String FileIOProgressListener_ADDING_DATA_TO_CHANNEL;
	public static String FileIOProgressListener_ADDING_MEASURED_CHANNELS_AND_CALIBRATIONS;
	public static String FileIOProgressListener_ADDING_MENSOR_REGIONS_TO_RSK;
	public static String FileIOProgressListener_ADDING_PAROS_DATA_TO_RSK;
	public static String FileIOProgressListener_ADDING_TCAL_REGIONS_TO_RSK;
	public static String FileIOProgressListener_CHECKING_DATA_INTEGRITY;
	public static String FileIOProgressListener_FINDING_PCAL_REGIONS;
	public static String FileIOProgressListener_GENERATING_ATMOSPHERIC_PRESSURE_ANNOTATIONS;
	public static String FileIOProgressListener_GENERATING_PROFILE_ANNOTATIONS_FROM_EVENTS;
	public static String FileIOProgressListener_LOADING_ALL_PLATEAUX;
	public static String FileIOProgressListener_LOADING_COLD_RUN_REGIONS;
	public static String FileIOProgressListener_LOADING_PREAMBLE_DATA;
	public static String FileIOProgressListener_LOADING_TCAL_REGIONS;
	public static String FileIOProgressListener_LOADING_WARM_REGIONS;
	public static String FileIOProgressListener_PARSING_BURST_STATISTICS;
	public static String FileIOProgressListener_POPULATING_DERIVED_CHANNELS;
	public static String FileIOProgressListener_POPULATING_MEASURED_CHANNELS;
	public static String FileIOProgressListener_POPULATING_PCAL_DATA;
	public static String FileIOProgressListener_PROCESSING_ANNOTATIONS_FOR_FIRST_USE;
	/**
	 * PROCESSING_DATA_FOR_FIRST_SUE is the key as written. The properties entry must match it
	 * exactly.
	 */
	public static String FileIOProgressListener_PROCESSING_DATA_FOR_FIRST_SUE;
	public static String FileIOProgressListener_PROCESSING_EVENTS_FOR_FIRST_USE;
	public static String FileIOProgressListener_PROCESSING_OPH_DRIFT;
	public static String FileIOProgressListener_QUERYING_SALESFORCE;
	public static String FileIOProgressListener_READING_COMPLETED_SUCCESSFULLY;
	public static String FileIOProgressListener_RETREIVING_CHANNEL_DATA_FROM_FILE;
	public static String FileIOProgressListener_WRITING_WAVE_STATISTICS_TO_RSK;
	public static String FileUtilities_DIALOG_FILE_EXISTS_MSG;
	public static String FileUtilities_DIALOG_FILE_EXISTS_NO_OVERRIDE_MSG;
	public static String FileUtilities_DIALOG_FILE_EXISTS_TITLE;
	public static String FileUtilities_DIALOG_FILE_IN_USE_MSG;
	public static String FileUtilities_DIALOG_FILE_IN_USE_TITLE;
	public static String FileUtilities_DIRECTORY_DIALOG_MSG;
	public static String FirmwareService_EXCEPTION_MESSAGE_FWTYPE_MISMATCH;
	public static String FirmwareService_EXCEPTION_MESSAGE_FW_RETRIEVAL_FAILURE;
	public static String FirmwareService_EXCEPTION_MESSAGE_INSTRUMENT_RECORD_MISSING;
	public static String FirmwareService_EXCEPTION_MESSAGE_MISSING_PART_NUMBER;
	public static String FirmwareService_EXCEPTION_MESSAGE_MISSING_PCBA;
	public static String FirmwareUpdateDialog_DIALOG_FORCE_UPGRADE_MESSAGE;
	public static String FirmwareUpdateDialog_DIALOG_FORCE_UPGRADE_TITLE;
	public static String FirmwareUpdateDialog_ERROR_FAILED_CREATE_FIRMWARE_VERSION;
	public static String FirmwareUpdateDialog_ERROR_FAILED_TO_LOAD_RECORD;
	public static String FirmwareUpdateDialog_ERROR_FW_NOT_AVAILABLE;
	public static String FirmwareUpdateDialog_ERROR_MESSAGE_FAIL_TO_DOWNLOAD;
	public static String FirmwareUpdateDialog_ERROR_MESSAGE_FAIL_TO_IMPORT_FIRMWARE;
	public static String FirmwareUpdateDialog_ERROR_MESSAGE_FW_IMAGE_INCOMPATIBLE;
	public static String FirmwareUpdateDialog_ERROR_MESSAGE_FW_INCOMPATIBLE;
	public static String FirmwareUpdateDialog_ERROR_MESSAGE_FW_LOCKED;
	public static String FirmwareUpdateDialog_ERROR_MESSAGE_INSTRUMENT_ENABLED;
	public static String FirmwareUpdateDialog_ERROR_MESSAGE_SERIAL_UPGRADE_NOT_SUPPORTED;
	public static String FirmwareUpdateDialog_ERROR_NO_COMPATIBLE_FIRMWARE;
	public static String FirmwareUpdateDialog_ERROR_NO_FIRMWARE_IMAGE;
	/**
	 * ERROR_NO_FRIMWARE_MATCH is matched letter for letter. It is unrelated to
	 * ERROR_NO_FIRMWARE_IMAGE just above.
	 */
	public static String FirmwareUpdateDialog_ERROR_NO_FRIMWARE_MATCH;
	public static String FirmwareUpdateDialog_ERROR_PORT_IN_USE;
	public static String FirmwareUpdateDialog_INFO_INTERROGATING_INSTRUMENT;
	/**
	 * Digits in names such as L2_100_TOOLTIP and SL4_131_ANALOG_TOOLTIP are plain characters of
	 * the key. NLS does no parsing of them.
	 */
	public static String FirmwareUpdateDialog_L2_100_TOOLTIP;
	public static String FirmwareUpdateDialog_L2_103_TOOLTIP;
	public static String FirmwareUpdateDialog_L3_5_TOOLTIP;
	public static String FirmwareUpdateDialog_L3_TOOLTIP;
	public static String FirmwareUpdateDialog_L4_150_TOOLTIP;
	public static String FirmwareUpdateDialog_LABEL_BUTTON_SELECT_FILE;
	public static String FirmwareUpdateDialog_LABEL_DIALOG_MESSAGE;
	public static String FirmwareUpdateDialog_LABEL_GROUP_FIRMWARE_SELECTION;
	public static String FirmwareUpdateDialog_LABEL_GROUP_INSTRUMENT_SELECTION;
	public static String FirmwareUpdateDialog_LABEL_TITLE_WINDOW;
	public static String FirmwareUpdateDialog_SENSOR_ALTI_TOOLTIP;
	public static String FirmwareUpdateDialog_SENSOR_CHLA_TOOLTIP;
	public static String FirmwareUpdateDialog_SENSOR_ODO_TOOLTIP;
	public static String FirmwareUpdateDialog_SENSOR_OPH_TOOLTIP;
	public static String FirmwareUpdateDialog_SENSOR_QUADRANTE_TOOLTIP;
	public static String FirmwareUpdateDialog_SENSOR_TRIDENTE_TOOLTIP;
	public static String FirmwareUpdateDialog_SENSOR_TU_TOOLTIP;
	public static String FirmwareUpdateDialog_SL3_107_ANALOG_TOOLTIP;
	public static String FirmwareUpdateDialog_SL3_109_SERIAL_TOOLTIP;
	public static String FirmwareUpdateDialog_SL3_110_RADPAR_TOOLTIP;
	public static String FirmwareUpdateDialog_SL3_ANALOG_TOOLTIP;
	public static String FirmwareUpdateDialog_SL3_SERIAL_TOOLTIP;
	public static String FirmwareUpdateDialog_SL4_130_ANALOG_TOOLTIP;
	public static String FirmwareUpdateDialog_SL4_131_ANALOG_TOOLTIP;
	public static String FirmwareUpdateDialog_SL_SINGLE_TOOLTIP;
	public static String FirmwareUpdateDialog_SL_TOOLTIP;
	public static String FirmwareUpdateDialog_WARNING_CONFIRM_DOWNGRADE_MESSAGE;
	public static String FirmwareUpdateDialog_WARNING_CONFIRM_DOWNGRADE_TITLE;
	public static String FirmwareUpdateDialog_WARNING_DOWNGRADE_FIRMWARE_TO;
	public static String FirmwareUpdateDialog_WARNING_DOWNLOAD_DATASETS_MESSAGE;
	public static String FirmwareUpdateDialog_WARNING_DOWNLOAD_DATASETS_TITLE;
	public static String FirmwareUpdateDialog_WARNING_DO_NOT_DISCONNECT_LOGGER;
	public static String FirmwareUpdateDialog_WARNING_MESSAGE_FILE_COMPATIBILITY_NOT_CHECKED;
	public static String FirmwareUpdateDialog_WARNING_MESSAGE_FW_LOCKED;
	public static String FirmwareUpdateDialog_WARNING_MESSAGE_INSTRUMENT_STILL_INTERROGATING;
	public static String FirmwareUpdateDialog_WARNING_MESSAGE_NOT_CONFIGURED;
	public static String FirmwareUpdateDialog_WARNING_NOT_FIND_INSTRUMENT_RECORD;
	public static String FirmwareUpdateDialog_WARNING_NOT_FIND_PRODUCT_CODE;
	public static String Gen4BinaryExporter_BINARY_EXPORT_FAILED;
	public static String Gen4BinaryExporter_NO_ELEMENTS_ON_SOURCE_PATH;
	public static String Gen4ClientModel_MAX_MEASUREMENT_DURATION;
	public static String Gen4ClientModel_MEASUREMENT_DURATION_LESS_THAN_MEASUREMENT_PERIOD;
	public static String Gen4ClientModel_PERIOD_SHORTER_THAN_MEASUREMENT_DURATION;
	public static String Gen4ConfigurationPage_GROUPS;
	public static String Gen4ConfigurationPage_SCHEDULES;
	public static String Gen4ConfigurationValidator_BAUD_TOO_LOW_FOR_STREAMED_SAMPLES;
	public static String Gen4ConfigurationValidator_MAX_DATASETS_REACHED_ERROR;
	public static String Gen4DataParser_DOWNLOAD_HEADER_CHUNK_ISSUE;
	public static String Gen4DescriptionValidator_INVALID_ASCENDING_REGIME_SCHEDULE;
	public static String Gen4DescriptionValidator_INVALID_CHANNEL_GROUP_NO_CHANNELS;
	public static String Gen4DescriptionValidator_INVALID_CONFIGURATION_NO_SCHEDULES;
	public static String Gen4DescriptionValidator_INVALID_CONFIGURATION_NO_SCHEDULES_DISCOVER_SENSORS;
	public static String Gen4DescriptionValidator_INVALID_DEPLOYMENT_DUPLICATE_LABEL;
	public static String Gen4DescriptionValidator_INVALID_DEPLOYMENT_NO_LABEL;
	public static String Gen4DescriptionValidator_INVALID_DESCENDING_REGIME_SCHEDULE;
	public static String Gen4DescriptionValidator_INVALID_REGIME_SCHEDULE_FINAL_BOUNDARY;
	public static String Gen4DescriptionValidator_INVALID_SCHEDULE_NO_GROUPS;
	public static String Gen4DescriptionValidator_UTC_OFFSET_MISMATCH_WARNING;
	public static String Gen4OutputFormatComposite_CRC;
	public static String Gen4OutputFormatComposite_CRC_TOOLTIP;
	public static String Gen4OutputFormatComposite_DATATYPE;
	public static String Gen4OutputFormatComposite_DATETIME;
	public static String Gen4OutputFormatComposite_DATETIME_TOOLTIP;
	public static String Gen4OutputFormatComposite_ENCODING;
	public static String Gen4OutputFormatComposite_INCLUDE;
	public static String Gen4OutputFormatComposite_MILLISECONDS_BUTTON;
	public static String Gen4OutputFormatComposite_MILLISECONDS_BUTTON_TOOLTIP;
	public static String Gen4OutputFormatComposite_SCHEDULE_LABEL;
	public static String Gen4OutputFormatComposite_SCHEDULE_LABEL_TOOLTIP;
	public static String Gen4OutputFormatComposite_SERIAL_ID;
	public static String Gen4OutputFormatComposite_SERIAL_ID_TOOLTIP;
	public static String Gen4RSKDatasetOverviewPage_CLOCK_OFFSET;
	public static String Gen4RSKDatasetOverviewPage_CLOCK_OFFSET_TOOLTIP;
	public static String Gen4RSKDatasetOverviewPage_ENABLED;
	public static String Gen4RSKDatasetOverviewPage_FIRST_SAMPLE;
	public static String Gen4RSKDatasetOverviewPage_LAST_SAMPLE;
	public static String Gen4RSKDatasetOverviewPage_STATISTICS;
	public static String Gen4RSKDatasetOverviewPage_TIMEZONE;
	public static String Gen4RegimeSamplingComposite_DIRECTION;
	public static String Gen4RegimeSamplingComposite_RATE;
	public static String Gen4RegimeSamplingComposite_REGIME;
	public static String Gen4RegimeSamplingComposite_SPEED;
	public static String GeneralPreferencePage_ENABLE_DOWNLOAD_SCHEDULE;
	public static String GeneralPreferencePage_ENABLE_EXPORT_NETCDF_SALINITY_OUTPUT;
	public static String GeneralPreferencePage_ENABLE_EXPORT_RAW_DATA;
	public static String GeneralPreferencePage_ENABLE_FULL_CALIBRATION_UI;
	public static String GeneralPreferencePage_ENABLE_FULL_CONFIGURATION_UI;
	public static String GeneralPreferencePage_GROUP_CALIBRATION_UI;
	public static String GeneralPreferencePage_GROUP_CONFIGURATION_UI;
	public static String GeneralPreferencePage_GROUP_DOWNLOAD;
	public static String GeneralPreferencePage_GROUP_EXPORT;
	public static String GeneralPreferencePage_GROUP_File_Location;
	public static String GeneralPreferencePage_GROUP_LANGUAGE;
	public static String GeneralPreferencePage_GROUP_NETCDF_EXPORT;
	public static String GeneralPreferencePage_INFORMATION_MESSAGE_FOR_DIRECTORY_CHANGES;
	public static String GeneralPreferencePage_InvalidDownloadFolder;
	public static String GeneralPreferencePage_InvalidLogFolder;
	public static String GeneralPreferencePage_InvalidRuntimeFolder;
	public static String GeneralPreferencePage_LOG_FILE_DIRECTORY;
	public static String GeneralPreferencePage_REALTIME_FILE_DIRECTORY;
	public static String GeneralPreferencePage_RESTART_REQUIRED;
	public static String GeneralPreferencePage_RSK_FILE_DIRECTORY;
	public static String GenericCalibrationComposite_OFFSET;
	public static String GenericCalibrationComposite_OFFSET_TOOLTIP;
	public static String GenericCalibrationComposite_SLOPE;
	public static String GenericCalibrationComposite_SLOPE_TOOLTIP;
	public static String GlissandoConfigPage_ACCELERATION;
	public static String GlissandoConfigPage_CONTROLS_DISABLE;
	public static String GlissandoConfigPage_CREEP_LENGTH;
	public static String GlissandoConfigPage_CREEP_SPEED;
	public static String GlissandoConfigPage_CREEP_SPEED_GROUP;
	public static String GlissandoConfigPage_DECELERATION;
	public static String GlissandoConfigPage_DEPLOYMENT_RUNNING;
	public static String GlissandoConfigPage_DRUM_GROUP;
	public static String GlissandoConfigPage_DRUM_MIN_WINDINGS;
	public static String GlissandoConfigPage_HAUL_IN;
	public static String GlissandoConfigPage_IN_HIGH;
	public static String GlissandoConfigPage_IN_LOW;
	public static String GlissandoConfigPage_LINE_DIAMETER;
	public static String GlissandoConfigPage_LINE_GROUP;
	public static String GlissandoConfigPage_LINE_LENGTH;
	public static String GlissandoConfigPage_LINE_OFFSET;
	public static String GlissandoConfigPage_LOAD_FAILED;
	public static String GlissandoConfigPage_MANUAL_SPEEDS_GROUP;
	public static String GlissandoConfigPage_OUT_HIGH;
	public static String GlissandoConfigPage_OUT_LOW;
	public static String GlissandoConfigPage_PASSIVE_SPOOLING;
	public static String GlissandoConfigPage_PAY_OUT;
	public static String GlissandoConfigPage_SAVE_BUTTON;
	public static String GlissandoConfigPage_SAVE_BUTTON_TOOLTIP;
	public static String GlissandoConfigPage_SAVE_FAILED;
	public static String GlissandoConfigPage_SPEED_LIMITS_GROUP;
	public static String GlissandoConfigPage_SPOOLER_OFFSET;
	public static String GlissandoControlPage_CONTROLS_REMOTE;
	public static String GlissandoControlPage_DEPLOYMENT;
	public static String GlissandoControlPage_MANUAL_CONTROLLED;
	public static String GlissandoControlPage_RECONNECTING;
	public static String GlissandoControlPage_STATE;
	public static String GlissandoDatasetsPage_COLUMN_CREATED;
	public static String GlissandoDatasetsPage_COLUMN_MODIFIED;
	public static String GlissandoDatasetsPage_COLUMN_PROFILES;
	public static String GlissandoDatasetsPage_COLUMN_SAMPLES;
	public static String GlissandoDatasetsPage_COLUMN_SERIAL;
	public static String GlissandoDatasetsPage_DELETE_BUTTON;
	public static String GlissandoDatasetsPage_DESELECT_ALL_BUTTON;
	public static String GlissandoDatasetsPage_DOWNLOAD_BUTTON;
	public static String GlissandoDatasetsPage_DOWNLOAD_ERROR_TITLE;
	public static String GlissandoDatasetsPage_SELECT_ALL_BUTTON;
	public static String GlissandoDatasetsPage_TITLE;
	public static String GlissandoDeploymentEditorDialog_DISMISS_BUTTON;
	public static String GlissandoDeploymentEditorDialog_MESSAGE;
	public static String GlissandoDeploymentEditorDialog_TITLE;
	public static String GlissandoDeploymentPage_ABORT_BUTTON;
	public static String GlissandoDeploymentPage_ABORT_BUTTON_TOOLTIP;
	public static String GlissandoDeploymentPage_CONTROLS_DISABLE_DEPLOY;
	public static String GlissandoDeploymentPage_CONTROLS_ENABLE_DEPLOY;
	public static String GlissandoDeploymentPage_DEPLOY_BUTTON;
	public static String GlissandoDeploymentPage_DWELL_TIME_LABEL;
	public static String GlissandoDeploymentPage_FINISH_BUTTON;
	public static String GlissandoDeploymentPage_FINISH_BUTTON_TOOLTIP;
	public static String GlissandoDeploymentPage_LOAD_FAILED;
	public static String GlissandoDeploymentPage_REPEAT_TYPE_DROP_TO_EMERGE;
	public static String GlissandoDeploymentPage_REPEAT_TYPE_DROP_TO_HAUL;
	public static String GlissandoDeploymentPage_REPEAT_TYPE_FULL;
	public static String GlissandoDeploymentPage_REPEAT_TYPE_NONE;
	public static String GlissandoDeploymentPage_SELECT_DEPLOYMENT;
	public static String GlissandoDeploymentPage_TAB;
	public static String GlissandoDeploymentPage_UPDATE_BUTTON;
	public static String GlissandoDeploymentPage_UPDATE_BUTTON_TOOLTIP;
	public static String GlissandoDeploymentPage_VIEW_OR_UPDATE_BUTTON;
	public static String GlissandoInstrumentPage_ADD_BUTTON;
	public static String GlissandoInstrumentPage_CONFIGURE_GROUP;
	public static String GlissandoInstrumentPage_CONNECT_BUTTON;
	public static String GlissandoInstrumentPage_CONNECT_ERROR;
	public static String GlissandoInstrumentPage_CONNECT_GROUP;
	public static String GlissandoInstrumentPage_DEPLOYMENT_GROUP;
	public static String GlissandoInstrumentPage_DISABLE_BUTTON;
	public static String GlissandoInstrumentPage_DISCOVER_BUTTON;
	public static String GlissandoInstrumentPage_ENABLE_BUTTON;
	public static String GlissandoInstrumentPage_NEW_INSTRUMENT_LABEL;
	public static String GlissandoInstrumentPage_REMOVE_BUTTON;
	public static String GlissandoInstrumentPage_SAMPLING_PERIOD_LABEL;
	public static String GlissandoInstrumentPage_SAMPLING_RATE_LABEL;
	public static String GlissandoInstrumentPage_SELECT_LABEL;
	public static String GlissandoInstrumentPage_TITLE;
	public static String GlissandoInstrumentPage_UPDATE_BUTTON;
	public static String GlissandoManualPage_CONTROLS_ENABLE_MOVEMENTS;
	public static String GlissandoManualPage_DISTANCE;
	public static String GlissandoManualPage_GO_HOME;
	public static String GlissandoManualPage_HAUL_IN;
	public static String GlissandoManualPage_HAUL_IN_TOOLTIP;
	public static String GlissandoManualPage_MOVE;
	public static String GlissandoManualPage_MOVEMENT;
	public static String GlissandoManualPage_MOVE_BY_DISTANCE;
	public static String GlissandoManualPage_MOVE_TO_POSITION;
	public static String GlissandoManualPage_MOVE_TO_TOOLTIP;
	public static String GlissandoManualPage_PAY_OUT;
	public static String GlissandoManualPage_PAY_OUT_TOOLTIP;
	public static String GlissandoManualPage_POSITION;
	public static String GlissandoManualPage_SET_HOME;
	public static String GlissandoManualPage_SET_HOME_TOOLTIP;
	/**
	 * INVALID_AGGREGATION_PERIOD and the three INVALID_ keys after it are unprefixed and must be
	 * unique across the whole bundle.
	 */
	public static String INVALID_AGGREGATION_PERIOD;
	public static String INVALID_MEASUREMENT_COUNT_RANGE;
	public static String INVALID_MEASUREMENT_PERIOD_RANGE;
	public static String INVALID_SAMPLING_PERIOD_RANGE;
	public static String InformationPage_INDEX_PROPERTY;
	public static String InformationPage_NO_SERIAL_NUMBER_LABEL;
	public static String InformationPage_PARAMTER_PROPERTY;
	public static String InformationPage_RANGING_PROPERTY;
	public static String InformationPage_SENSOR_PROPERTY;
	public static String InformationPage_UNITS_PROPERTY;
	public static String InformationPage_UPDATE_BUTTON_LABEL;
	public static String InstrumentAdvancedConfigurationTab_TAB_TITLE;
	public static String InstrumentBasicConfigurationTab_TAB_TITLE;
	public static String InstrumentCalibrationPage_CALIBRATION_HISTORY_LABEL;
	public static String InstrumentCalibrationPage_CAL_COEFFS_MUST_BE_NUMERIC;
	public static String InstrumentCalibrationPage_CHECK_CALIBRATION_EXPIRY_BUTTON_LABEL;
	public static String InstrumentCalibrationPage_COPY_CAL_TABLE;
	public static String InstrumentCalibrationPage_COPY_FROM_SELECTED_EPISODE;
	public static String InstrumentCalibrationPage_COPY_FROM_SELECTED_ROW;
	public static String InstrumentCalibrationPage_CURRENT_CALIBRATION_TAB_LABEL;
	public static String InstrumentCalibrationPage_ERROR_MESSAGE;
	public static String InstrumentCalibrationPage_HISTORICAL_CALIBRATION_TAB_LABEL;
	public static String InstrumentCalibrationPage_NON_NUMERIC_INPUT;
	public static String InstrumentCalibrationPage_OK_BUTTON;
	public static String InstrumentCalibrationPage_PASTE_CAL_TABLE;
	public static String InstrumentCalibrationPage_PASTE_TO_SELECTED_ROW;
	public static String InstrumentCalibrationPage_REQUEST_FOR_QUOTE_LABEL;
	public static String InstrumentCalibrationPage_RETRIEVE_ALL_CALIBRATION_ENTRY_BUTTON;
	public static String InstrumentCalibrationPage_RETRIEVE_ALL_CALIBRATION_ENTRY_LABEL;
	public static String InstrumentCalibrationPage_REVERT_CALIBRATION;
	public static String InstrumentCalibrationPage_SENSOR_CALIBRATION_INFO_TOOLTIP;
	public static String InstrumentCalibrationPage_SENSOR_CALIBRATION_OK_TOOLTIP;
	public static String InstrumentCalibrationPage_SENSOR_NOT_DETECTED;
	public static String InstrumentCalibrationPage_SENSOR_REQUIRES_CALIBRATION_WARNING_TOOLTIP;
	public static String InstrumentCalibrationPage_STORE_CALIBRATION;
	public static String InstrumentCalibrationPage_STORE_CALIBRATION_FEEDBACK;
	public static String InstrumentCalibrationPage_UNABLE_TO_RETRIEVE_WHILE_DOWNLOADING;
	public static String InstrumentCalibrationPage_UPDATE_CALIBRATION_HISTORY;
	public static String InstrumentConfigurePage_AUTORANGING_COMP_TOOLTIP;
	public static String InstrumentConfigurePage_AVERAGING_COMP_TOOLTIP;
	public static String InstrumentConfigurePage_AVERAGING_DURATION_LABEL;
	public static String InstrumentConfigurePage_BAUD_RATE_COMBO_TOOL_TIP;
	public static String InstrumentConfigurePage_BAUD_RATE_LABEL;
	public static String InstrumentConfigurePage_BAUD_RATE_LABEL_TOOL_TIP;
	public static String InstrumentConfigurePage_CONFIGURATION;
	public static String InstrumentConfigurePage_ENABLE_6HZ;
	public static String InstrumentConfigurePage_ENABLE_6HZ_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_AVERAGING;
	public static String InstrumentConfigurePage_ENABLE_AVERAGING_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_DATA_STORAGE;
	public static String InstrumentConfigurePage_ENABLE_DATA_STORAGE_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_ENG_UNITS;
	public static String InstrumentConfigurePage_ENABLE_ENG_UNITS_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_HYSTERESIS;
	public static String InstrumentConfigurePage_ENABLE_HYSTERESIS_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_LED;
	public static String InstrumentConfigurePage_ENABLE_LED_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_LOGONPOWERUP;
	public static String InstrumentConfigurePage_ENABLE_LOGONPOWERUP_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_STREAMING_DATA;
	public static String InstrumentConfigurePage_ENABLE_STREAMING_DATA_TOOL_TIP;
	public static String InstrumentConfigurePage_ENABLE_THRESHOLDING;
	public static String InstrumentConfigurePage_ENABLE_THRESHOLDING_TOOL_TIP;
	public static String InstrumentConfigurePage_HYSTERESIS_COMP_TOOLTIP;
	public static String InstrumentConfigurePage_PROFILING_COMP_TOOLTIP;
	public static String InstrumentConfigurePage_REVERT_BUTTON;
	public static String InstrumentConfigurePage_THRESHOLDING_CHECK_INTERVAL;
	public static String InstrumentConfigurePage_THRESHOLDING_COMP_TOOLTIP;
	public static String InstrumentDownloadPage_CANCEL_DOWNLOAD;
	public static String InstrumentDownloadPage_COMMENT_LABEL;
	public static String InstrumentDownloadPage_COMMENT_TOOLTIP;
	public static String InstrumentDownloadPage_CSLOW_CONNECTION_TOOLTIP;
	public static String InstrumentDownloadPage_DOWNLOAD;
	public static String InstrumentDownloadPage_DOWNLOAD_PROGRESS;
	public static String InstrumentDownloadPage_DOWNLOAD_TIME_REMAINING;
	public static String InstrumentDownloadPage_INSTRUMENT_NOT_CALIBRATED;
	public static String InstrumentDownloadPage_MEMORY_CAPACITY;
	public static String InstrumentDownloadPage_MEMORY_CONSUMED;
	public static String InstrumentDownloadPage_MEMORY_EMPTY;
	public static String InstrumentDownloadPage_PROFILING_PAUSED;
	public static String InstrumentDownloadPage_SLOW_CONNECTION;
	public static String InstrumentDownloadPage_WARNING;
	public static String InstrumentInformationPage_FIRMWARE_VERSION;
	public static String InstrumentInformationPage_FW_UNSUPPORTED;
	public static String InstrumentInformationPage_LOGGER;
	public static String InstrumentInformationPage_LOGGER_NAME;
	public static String InstrumentInformationPage_MANUAL_DISCONNECT;
	public static String InstrumentInformationPage_MANUAL_DISCONNECT_TOOLTIP;
	public static String InstrumentInformationPage_SOCKET_LABEL;
	public static String InstrumentInformationPage_SOCKET_OPEN_ERROR_LABEL;
	public static String InstrumentInitialisationPage_INITIALIZE_LABEL;
	public static String InstrumentSchedulePage_6HZ_PROFILING;
	public static String InstrumentSchedulePage_BATTERY_CANVAS_TOOLTIP;
	public static String InstrumentSchedulePage_DISABLED_SCHEDULE_DUE_TO_THRESHOLDING;
	public static String InstrumentSchedulePage_END_OF_LOGGING;
	public static String InstrumentSchedulePage_LOGGER_CLOCK_LABEL;
	public static String InstrumentSchedulePage_LOGGER_STATUS_LABEL;
	public static String InstrumentSchedulePage_MAXIMISE_LOGGING_DURATION_TOOL_TIP;
	public static String InstrumentSchedulePage_MAXIMIZE_SAMPLING_SPEED_TOOL_TIP;
	public static String InstrumentSchedulePage_MEMORY_CANVAS_TOOLTIP;
	public static String InstrumentSchedulePage_MEMORY_IN_USE;
	public static String InstrumentSchedulePage_NO_DATA_STORAGE;
	public static String InstrumentSchedulePage_REQUIRED_BATTERY;
	public static String InstrumentSchedulePage_REQUIRED_MEMORY;
	public static String InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE;
	public static String InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_SCHEDULE_TOOL_TIP;
	public static String InstrumentSchedulePage_RETRIEVE_DEPLOYMENT_TIMES;
	public static String InstrumentSchedulePage_REVERT_SETTINGS;
	public static String InstrumentSchedulePage_RS485_CHECK_BOX;
	public static String InstrumentSchedulePage_RS485_TOOL_TIP;
	public static String InstrumentSchedulePage_SAMPLING_PERIOD_LABEL;
	public static String InstrumentSchedulePage_START_IMMEDIATELY_CHECK_BOX;
	public static String InstrumentSchedulePage_START_IMMEDIATELY_TOOL_TIP;
	public static String InstrumentSchedulePage_START_LOGGING;
	public static String InstrumentSchedulePage_START_OF_LOGGING;
	public static String InstrumentSchedulePage_START_STREAMING_ONLY;
	public static String InstrumentSchedulePage_STOP_LOGGING;
	public static String InstrumentSchedulePage_SYNC_CLOCK_BUTTON;
	public static String InstrumentSchedulePage_SYNC_CLOCK_TOOL_TIP;
	public static String InstrumentSchedulePage_TIDE_SAMPLING_PERIOD_MSG;
	public static String InstrumentSchedulePage_UNABLE_TO_ESTIMATE_BATTERY_USAGE;
	public static String InstrumentSchedulePage_UNABLE_TO_ESTIMATE_MEMORY_USAGE;
	public static String InstrumentSchedulePage_UNABLE_TO_ESTIMATE_WHEN_THRESHOLDING;
	public static String InstrumentSchedulePage_UNKNOWN_SCHEDULING_FAULT;
	public static String InstrumentSummaryDetails_SoC;
	public static String InstrumentSummaryDetails_SoC_External_Tooltip;
	public static String InstrumentSummaryDetails_SoC_Tooltip;
	public static String InstrumentWavesTab_TAB_TITLE;
	public static String L2AdvancedConfigurationTab_RANGING_SENSOR_COMBO_LABEL;
	public static String L2AdvancedConfigurationTab_RANGING_SENSOR_GAIN_COMBO_LABEL;
	public static String L2AdvancedConfigurationTab_SENSOR_PARAMETER_CURRENT_DRAW_LABEL;
	public static String L2AdvancedConfigurationTab_SENSOR_PARAMETER_LATENCY_LABEL;
	public static String L2AdvancedConfigurationTab_SENSOR_PARAMETER_SENSOR_LABEL;
	public static String L2AdvancedConfigurationTab_THRESHOLDING_CONDITION_LABEL;
	/**
	 * L2EnableListener_6 joins the L2EnableListener_ keys declared much earlier. Position in the
	 * class does not matter to NLS.
	 */
	public static String L2EnableListener_6;
	public static String LiveRskWriter_LIVE_FILE_DIRECTORY_ERROR;
	public static String LiveSampleComposite_CAPTURING_TO;
	public static String LiveSampleComposite_NOT_CAPTURING;
	public static String LiveSampleComposite_SAMPLE;
	public static String LiveSampleComposite_SAMPLE_COUNT;
	public static String LiveSampleComposite_TIME;
	public static String LoadFileAction_ALL_SUPPORTED_FILES;
	public static String LoadFileAction_CLOSE_FILES_ERROR_MSG;
	public static String LoadFileAction_DIALOG_ERROR_MSG;
	public static String LoadFileAction_DIALOG_ERROR_TITLE;
	public static String LoadFileAction_DIALOG_TEXT;
	public static String LoadFileAction_OPENING_FILE;
	public static String LoadFileAction_OUT_OF_MEMORY_ERROR_MSG;
	public static String MS310PreferencePage_AVERAGE_LABEL;
	public static String MS310PreferencePage_GRAPHLIMIT_LABEL;
	public static String MS310PreferencePage_SAMPLE_STORE_AUTO;
	public static String MS310PreferencePage_SAMPLE_STORE_AUTO_INTERVAL;
	public static String MS310PreferencePage_THRESHOLD_LABEL;
	public static String P2UtilEOLMessage;
	public static String PortOccupied_Notification_Message;
	public static String PortOccupied_Notification_Title;
	public static String PowerGroup_CONFIGURATION_POWER_DETAILS;
	public static String PowerGroup_ENERGY_PER_SECOND;
	public static String PowerGroup_REGIMES_POWER_UNSUPPORTED;
	/**
	 * RBRFileTypeID_ fields hold display names only. Tying a file type to one of these texts is
	 * done by whatever reads the field.
	 */
	public static String RBRFileTypeID_EXCEL;
	public static String RBRFileTypeID_MATLAB;
	public static String RBRFileTypeID_ODV;
	public static String RBRFileTypeID_RTEXT;
	public static String RBRFileTypeID_RTEXT_EU;
	public static String RBRFileTypeID_RTEXT_PBURST;
	public static String RBRFileTypeID_RTEXT_PBURST_ENG;
	public static String RBRFileTypeID_RTEXT_RAW;
	public static String RBRFileTypeID_TWRTIDE;
	public static String RBRFileTypeID_TWRWAVE;
	public static String RBRFileTypeID_XLSX;
	public static String RTextFileWriter_FW_VERSION_WARNING_PART1;
	public static String RTextFileWriter_FW_VERSION_WARNING_PART2;
	public static String RTextFileWriter_FW_VERSION_WARNING_PART3;
	public static String RTextFileWriter_WARNING_TITLE;
	public static String SampleDao_CREATING_CACHE;
	public static String SampleDao_DETECTING_BREAKS;
	public static String SampleDao_INSERTING_BREAKS;
	public static String SampleDao_INTEGRITY_CHECK;
	public static String SampleDao_REORDERING_DATA;
	public static String SampleDao_VALIDATE_CACHE_DATA;
	public static String SampleDao_VALIDATE_DATASET;
	public static String SampleDao_VALIDATE_DATA_ORDER;
	public static String SampleDao_VALIDATE_TIME_BREAKS;
	public static String Sl3SimulationTab_CHANNELS_GROUP_LABEL;
	public static String UVScheduleControl_LED_ACTIVATION_ERROR;
	public static String UVScheduleControl_POWER_OPTION_CUSTOM_LABEL;
	public static String UVScheduleControl_POWER_OPTION_EXTREME_LABEL;
	public static String UVScheduleControl_POWER_OPTION_HEAVY_LABEL;
	public static String UVScheduleControl_POWER_OPTION_LIGHT_LABEL;
	public static String UVScheduleControl_POWER_OPTION_LOW_LABEL;
	public static String UVScheduleControl_POWER_OPTION_MEDIUM_LABEL;
	public static String UVScheduleControl_POWER_OPTION_OFF_LABEL;
	public static String UVScheduleControl_POWER_OPTION_STANDARD_LABEL;
	public static String UVScheduleControl_SCHEDULE_CONTROL_POWERLEVEL_LABEL;
	public static String UVScheduleControl_TEST_LED_BUTTON_TOOLTIP;
	public static String UVScheduleControl_UV_ACTIVE_WARNING_LABEL;
	public static String UVScheduleControl_UV_STATUS_TOOLTIP_LABEL;
	public static String UnsupportedL2PropertyPage_UNSUPPORTED_FW_TYPE_UPDATE_RUSKIN;
	public static String UpdateCheckRunnable_ERROR_DURING_UPDATE_TITLE;
	public static String UpdateCheckRunnable_ERROR_GET_PROVISION_ISSUE;
	public static String UpdateCheckRunnable_UPDATE_BUTTON_LABEL;
	public static String UpdateCheckRunnable_UPDATE_MESSAGE;
	public static String UpdateCheckRunnable_UPDATE_MESSAGE_TITLE;
	/**
	 * ATTACH_ADITIONAL_FILES is matched as written, like every other key in this class.
	 */
	public static String UserFeedbackAction_ATTACH_ADITIONAL_FILES;
	public static String UserFeedbackAction_ATTACH_BUTTON;
	public static String UserFeedbackAction_COMMENT_ON_RUSKIN_TITLE;
	public static String UserFeedbackAction_DEFAULT_DESCRIPTION;
	public static String UserFeedbackAction_DESCRIPTION;
	public static String UserFeedbackAction_EMAIL;
	public static String UserFeedbackAction_EMPLOYEE;
	public static String UserFeedbackAction_FAIL_TO_POST;
	public static String UserFeedbackAction_FEEDBACK;
	public static String UserFeedbackAction_GENERAL_USER;
	public static String UserFeedbackAction_MANDITORY_EMPLOYEE_TEXT;
	public static String UserFeedbackAction_MANDITORY_USER_TEXT;
	public static String UserFeedbackAction_NAME;
	public static String UserFeedbackAction_OK_BUTTON;
	public static String UserFeedbackAction_PASSWORD;
	public static String UserFeedbackAction_RESPONSES_SENT_VIA_EMAIL;
	public static String UserFeedbackAction_RESPONSES_SENT_VIA_EMAIL_EMPLOYEE;
	public static String UserFeedbackAction_RESPONSES_SENT_VIA_JIRA;
	public static String UserFeedbackAction_SELECT_FILE;
	public static String UserFeedbackAction_SESSION_EXPIRED;
	public static String UserFeedbackAction_SIGNED_IN_AS;
	public static String UserFeedbackAction_SIGNING_IN;
	public static String UserFeedbackAction_SIGN_IN_BROWSER_DONE;
	public static String UserFeedbackAction_SIGN_IN_BROWSER_FAILED;
	public static String UserFeedbackAction_SIGN_IN_BUTTON;
	public static String UserFeedbackAction_SIGN_IN_CANCEL_BUTTON;
	public static String UserFeedbackAction_SIGN_IN_DENIED;
	public static String UserFeedbackAction_SIGN_IN_FAILED;
	public static String UserFeedbackAction_SIGN_IN_NOT_EMPLOYEE;
	public static String UserFeedbackAction_SIGN_IN_REQUIRED;
	public static String UserFeedbackAction_SIGN_IN_UNAVAILABLE;
	public static String UserFeedbackAction_SIGN_IN_UNFINISHED;
	public static String UserFeedbackAction_SIGN_OUT_BUTTON;
	public static String UserFeedbackAction_SUBMIT_BUTTON;
	public static String UserFeedbackAction_SUCCESSFUL;
	public static String UserFeedbackAction_SUMMARY;
	public static String UserFeedbackAction_UNSUCCESSFUL_SUBMIT;
	public static String UserFeedbackAction_USER_NAME;
	public static String UserFeedbackDialog_TITLE;
	public static String UserNotification;
	public static String UserNotification_BROWSE;
	public static String ValveControlWidget_MANUAL_CONTROL_GROUP_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_DELAY_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_DELAY_TOOLTIP;
	public static String ValveControlWidget_SCHEDULE_CONTROL_DURATION_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_DURATION_TOOLTIP;
	public static String ValveControlWidget_SCHEDULE_CONTROL_GROUP_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_INITIAL_POSITION_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_INTERVAL_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_INTERVAL_TOOLTIP;
	public static String ValveControlWidget_SCHEDULE_CONTROL_SEGMENTED_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_SEGMENT_COUNT_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_SEGMENT_COUNT_TOOLTIP;
	public static String ValveControlWidget_SCHEDULE_CONTROL_SEGMENT_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_TYPE_LABEL;
	public static String ValveControlWidget_SCHEDULE_CONTROL_UNIFORM_LABEL;
	public static String ValveControlWidget_STATUS_LABEL;
	public static String ValveParameters_MSG_ERROR_DURATION_GREATER_THAN_INTERVAL;
	public static String ValveParameters_MSG_ERROR_DURATION_GREATER_THAN_MAX;
	public static String ValveParameters_MSG_ERROR_DURATION_LESS_THAN_MIN;
	public static String ValveParameters_MSG_ERROR_INTERVAL_GREATER_THAN_DURATION;
	public static String ValveParameters_MSG_ERROR_INTERVAL_GREATER_THAN_MAX;
	public static String ValveParameters_MSG_ERROR_INTERVAL_LESS_THAN_MIN;
	public static String ValveParameters_MSG_ERROR_PERIOD_GREATER_THAN_DURATION;
	public static String ValveParameters_MSG_ERROR_SEGMENTED_DELAY_GREATER_THAN_MAX;
	public static String ValveParameters_MSG_ERROR_SEGMENTED_DELAY_LESS_THAN_MIN;
	public static String ValveParameters_MSG_ERROR_SEGMENTED_DURATION_GREATER_THAN_INTERVAL;
	public static String ValveParameters_MSG_ERROR_SEGMENTED_INTERVAL_GREATER_THAN_MAX;
	public static String ValveParameters_MSG_ERROR_SEGMENTED_INTERVAL_LESS_THAN_MIN;
	public static String ValveParameters_MSG_VALVE_MOVING;
	public static String ValveParameters_MSG_VALVE_POSITION;
	public static String ValveParameters_MSG_VALVE_POSITION_UNKNOWN_CHECK_EXTERNAL_POWER;
	public static String ValveParameters_MSG_WARNING_PERIOD_GREATER_THAN_DURATION;
	public static String ValveParameters_MSG_WARNING_VALVE_INTERVAL_MULTIPLE;
	public static String VoltageTableDisplay_CONTROL_LINES_LABEL;
	public static String VoltageTableDisplay_DECREASE_GAIN_COMP_LABEL;
	public static String VoltageTableDisplay_DELAY_LABEL;
	public static String VoltageTableDisplay_INCREASE_GAIN_COMP_LABEL;
	public static String VoltageTableDisplay_MAX_COMP_LABEL;
	public static String VoltageTableDisplay_MIN_COMP_LABEL;
	/**
	 * A new key can be added at the end of the class like this one: public static, not final, no
	 * initializer, with a properties entry of the same name in the base file and in any locale
	 * file that should translate it.
	 */
	public static String VoltageTableDisplay_SUPPORTED_GAINS_LABEL;
}
