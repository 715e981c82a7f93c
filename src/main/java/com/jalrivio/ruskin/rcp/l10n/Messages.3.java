package com.jalrivio.ruskin.rcp.l10n;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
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

  public static String CHECK_FOR_UPDATES;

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
  public static String AbstractLoggerModel_CHECK_SCHEDULE_WAVE_SAMLPING_LARGER_THAN_ZERO;
  public static String AbstractLoggerModel_CHECK_SCHEDULE_WAVE_SAMPLING_PERIOD_MULTIPLE_TIDE_SAMPLING_PERIOD;

  public static String AbstractLoggerModel_CHECK_SCHEDULE_WILL_REQUIRE;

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

}
