package com.jalrivio.ruskin.rcp.l10n;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	// RSKFileOverviewPage
	public static String RSKFileOverviewPage_About;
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
	public static String UnsupportedInstrumentPropertyPage_FIREMWARE_VERSION;
	public static String UnsupportedInstrumentPropertyPage_MIN_FW_SUPPORTED;
	public static String UnsupportedInstrumentPropertyPage_UNSUPPORTED_FW;
	public static String UnsupportedInstrumentPropertyPage_UNSUPPORTED_MS310;

	// AddDatasetAction
	public static String AddDatasetAction_LOAD_DATASET;
	public static String AutoDownload_Warning_Tooltip;
	public static String AutoAppendOnDownload;
	public static String AutoDeployConfigureInstrumentAction_ToolTip;
	public static String AutoDeployConfigureInstrumentAction_Warning_Message;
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
	public static String FacilityGroupNode_TOOLTIP;
	
	// FactoryGroupNode
	public static String FactoryGroupNode_label;
	public static String FactoryGroupNode_tooltip;
	
	// InstrumentTreeNode
	public static String InstrumentTreeNode_LOGGER_MODEL_TOOL_TIP;
	public static String InstrumentTreeNode_SERIAL_NUMBER_TOOL_TIP;

	public static String InstrumentTreeNode_STREAMING_STATUS_TOOL_TIP;
	
	// LivePlotView
	public static String L2LivePlotView_FETCHING_ENABLE_TOOLTIP;
	public static String L2LivePlotView_FETCHING_DISABLE_TOOLTIP;
	public static String L2LivePlotView_FETCHING_STREAM_DISABLED_TOOLTIP;
	public static String L2LivePlotView_FETCHING_TOOLTIP;
	
	// NavigatorVIew
	public static String NavigatorView_5;

	public static String LivePlotView_LIVE_PLOT_MODE;

	public static String LivePlotView_SUSPEND_LIVE_PLOT;

	public static String LivePlotView_RESUME_LIVE_PLOT;

	public static String LivePlotView_RESUME_INSTRUCTIONS_LIVE_PLOT_MODE;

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
	
	public static String MLMHEMModel;
	public static String MLMSerialNumber;

	// ModuleFirmwareUpdateDialog
	public static String ModuleFirmwareUpdateDialog_DONE;
	public static String ModuleFirmwareUpdateDialog_FAILED_TO_UPDATE_MODULE;
	public static String ModuleFirmwareUpdateDialog_INSTRUMENT_FAILED_TO_RECONNECT;
	public static String ModuleFirmwareUpdateDialog_MODULE_LABEL;
	public static String ModuleFirmwareUpdateDialog_NUM_MODULES_NEED_UPDATE;
	public static String ModuleFirmwareUpdateDialog_STATUS_LABEL;
	public static String ModuleFirmwareUpdateDialog_TARGET_FW_LABEL;
	public static String ModuleFirmwareUpdateDialog_UNKNOWN_ERROR;
	public static String ModuleFirmwareUpdateDialog_UNKNOWN_FIRMWARE;
	public static String ModuleFirmwareUpdateDialog_UPDATE_INSTRUMENT_FIRMWARE;

	// NamingConstraintsValidator
	public static String NamingConstraintsValidator_NAMING_CONSTRAINTS_CHARACTER;
	public static String NamingConstraintsValidator_NAMING_CONSTRAINTS_COMMAND_KEYWORD;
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
	public static String MLMSynchToPC;
	
    // MS310Calibration PAge
	public static String MS310CalibrationPage_TEMPERATURE_CALIBRATION_TITLE;
	public static String MS310CalibrationPage_CELL_GROUP_LABEL;
	public static String MS310CalibrationPage_BOTTLE_LABEL;
	public static String MS310CalibrationPage_KVALUE_LABEL;
	public static String MS310CalibrationPage_ALPHA;
	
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
	
	public static String LoggerEnableListener_3;
	public static String LoggerEnableListener_4;
	public static String LoggerEnableListener_5;

	public static String LoggerEnableListener_6;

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

}
