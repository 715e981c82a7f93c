/*
 * Defines event topic names as string constants, each built by concatenation: a fixed root path,
 * then one or more group segments ending in "/", then one upper-case word naming what happened.
 * The private suffix words at the top are shared across every group. Private group prefixes keep
 * some intermediate paths out of callers' reach, so only the finished names are public. Every
 * initializer is a constant expression, so the compiler folds each value into one string and
 * copies it into any class that reads it. There is no state and there are no methods beyond the
 * blocked constructor, so callers only read these names.
 */
package com.jalrivio.ruskin.common.events;

/**
 * Final, with a private constructor, so it can be neither instantiated nor extended, and every
 * member is reached statically through the class name.
 */
public final class EventTopics {

    /**
     * The suffix words are private, so outside code can only use them through a composed topic.
     * They must stay above their first use, because a static initializer may not name a field
     * declared later by its simple name; moving one below a user is a compile error.
     */
    private static final String FINISHED              = "FINISHED";
    private static final String STARTED               = "STARTED";
    private static final String RECEIVED              = "RECEIVED";
    private static final String DELETE                = "DELETE";
    private static final String DISCONNECTED          = "DISCONNECTED";
    private static final String REQUESTED             = "REQUESTED";
    private static final String INITIALIZED           = "INITIALIZED";
    private static final String REMOVED               = "REMOVED";
    private static final String ADDED                 = "ADDED";
    private static final String FILTERING             = "FILTERING";
    private static final String CREATING              = "CREATING";
    private static final String SELECTED              = "SELECTED";
    private static final String CHANGED               = "CHANGED";
    private static final String UPDATED               = "UPDATED";
    private static final String RELOADED              = "RELOADED";
    private static final String REFRESHED             = "REFRESHED";
    private static final String APPROVED              = "APPROVED";
    private static final String REJECTED              = "REJECTED";
    private static final String FAILED                = "FAILED";

    /**
     * Every group below is built from this root, so changing it changes every composed value.
     * Because each constant is inlined into the classes that read it, those classes keep the old
     * strings until they are recompiled.
     */
    public static final String TOPIC_ROOT                                    = "com/jalrivio/ruskin/events/";

    /**
     * Group prefixes end in "/" so that adding a suffix forms a new path segment. For example,
     * this prefix plus ADDED gives "com/jalrivio/ruskin/events/calibration/ADDED".
     */
    public static final String TOPIC_CALIBRATION                             = TOPIC_ROOT + "calibration/";
    /**
     * Nested groups repeat the pattern: this evaluates to
     * "com/jalrivio/ruskin/events/calibration/error/notification/", and the constant after it adds
     * RECEIVED as the last segment.
     */
    public static final String TOPIC_CALIBRATION_ERROR_NOTIFICATION          = TOPIC_CALIBRATION + "error/notification/";
    public static final String TOPIC_CALIBRATION_ERROR_NOTIFICATION_RECEIVED = TOPIC_CALIBRATION_ERROR_NOTIFICATION + RECEIVED;
    public static final String TOPIC_CALIBRATION_STORE_NEW                   = TOPIC_CALIBRATION + ADDED;
    /**
     * Some topics write the middle segment inline instead of declaring a prefix constant.
     * Calibration plus "gain/status/" plus UPDATED gives ".../calibration/gain/status/UPDATED",
     * and no gain/status prefix exists to build sibling topics from.
     */
    public static final String TOPIC_CALIBRATION_GAIN_STATUS                 = TOPIC_CALIBRATION + "gain/status/" + UPDATED;
    /**
     * Validation has three outcomes under one prefix, FAILED, FINISHED and REQUESTED, and they
     * differ only in the last segment.
     */
    public static final String TOPIC_CALIBRATION_VALIDATION                  = TOPIC_CALIBRATION + "validation/";
    public static final String TOPIC_CALIBRATION_VALIDATION_FAILED           = TOPIC_CALIBRATION_VALIDATION + FAILED;
    public static final String TOPIC_CALIBRATION_VALIDATION_FINISHED         = TOPIC_CALIBRATION_VALIDATION + FINISHED;
    public static final String TOPIC_CALIBRATION_VALIDATION_REQUESTED        = TOPIC_CALIBRATION_VALIDATION + REQUESTED;
    public static final String TOPIC_CALIBRATION_VERIFICATION                = TOPIC_CALIBRATION + "verfication/";
    public static final String TOPIC_CALIBRATION_VERIFICATION_APPROVED       = TOPIC_CALIBRATION_VERIFICATION + APPROVED;
    public static final String TOPIC_CALIBRATION_VERIFICATION_REJECTED       = TOPIC_CALIBRATION_VERIFICATION + REJECTED;
    public static final String TOPIC_CALIBRATION_VERIFICATION_REQUESTED      = TOPIC_CALIBRATION_VERIFICATION + REQUESTED;

    /**
     * The chartable marker path is ".../chartable/marker/RECEIVED". It never compares equal to the
     * marker topics under dataset/charting/model, so the two groups are separate names.
     */
    public static final String TOPIC_CHARTABLE                               = TOPIC_ROOT + "chartable/";
    public static final String TOPIC_CHARTABLE_MARKER                        = TOPIC_CHARTABLE + "marker/";
    public static final String TOPIC_CHARTABLE_MARKER_RECEIVED               = TOPIC_CHARTABLE_MARKER + RECEIVED;
    
    public static final String  TOPIC_CONFIGURATION                          = TOPIC_ROOT + "configuration/";
    public static final String  TOPIC_CONFIGURATION_CHANNEL                  = TOPIC_CONFIGURATION + "channel/";
    /**
     * Visibility has no prefix constant of its own: the result is
     * ".../configuration/channel/visibility/UPDATED".
     */
    public static final String  TOPIC_CONFIGURATION_CHANNEL_VISIBILITY_UPDATED = TOPIC_CONFIGURATION_CHANNEL + "visibility/" + UPDATED;
    /**
     * Configuration gain pairs a REQUESTED topic with an UPDATED one. Both differ from the
     * calibration gain status topic, because the second segment is "configuration/" rather than
     * "calibration/".
     */
    public static final String  TOPIC_CONFIGURATION_GAIN                     = TOPIC_CONFIGURATION + "gain/";
    public static final String  TOPIC_CONFIGURATION_GAIN_REQUESTED           = TOPIC_CONFIGURATION_GAIN + REQUESTED;
    public static final String  TOPIC_CONFIGURATION_GAIN_UPDATED             = TOPIC_CONFIGURATION_GAIN + UPDATED;
    
    /**
     * This prefix spans three segments at once, giving
     * "com/jalrivio/ruskin/events/dataset/charting/model/". The charting-model groups that follow
     * hang off it.
     */
    public static final String  TOPIC_DATASET_CHARTING_MODEL                 = TOPIC_ROOT + "dataset/charting/model/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_REQUESTED       = TOPIC_DATASET_CHARTING_MODEL + REQUESTED;
    /**
     * The suffix here is the literal "SET" rather than one of the shared words, and it is the only
     * topic here that ends in SET.
     */
    public static final String  TOPIC_DATASET_CHARTING_MODEL_SET             = TOPIC_DATASET_CHARTING_MODEL + "SET";

    public static final String  TOPIC_DATASET_CHARTING_MODEL_STATISTICS           = TOPIC_DATASET_CHARTING_MODEL + "statistics/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_STATISTICS_CHANGED   = TOPIC_DATASET_CHARTING_MODEL_STATISTICS + CHANGED;


    /**
     * The segment is the single lower-case word "viewabletimerange/", so the full value is
     * ".../dataset/charting/model/viewabletimerange/CHANGED".
     */
    public static final String  TOPIC_DATASET_CHARTING_MODEL_VIEWABLE_TIME_RANGE           = TOPIC_DATASET_CHARTING_MODEL + "viewabletimerange/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_VIEWABLE_TIME_RANGE_CHANGED   = TOPIC_DATASET_CHARTING_MODEL_VIEWABLE_TIME_RANGE + CHANGED;
 
    public static final String  TOPIC_DATASET_CHARTING_MODEL_SAMPLE                        = TOPIC_DATASET_CHARTING_MODEL + "sample/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_SAMPLE_SELECTED               = TOPIC_DATASET_CHARTING_MODEL_SAMPLE + SELECTED;
    
    public static final String  TOPIC_DATASET_CHARTING_MODEL_PROFILE                = TOPIC_DATASET_CHARTING_MODEL + "profile/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_PROFILE_SELECTED       = TOPIC_DATASET_CHARTING_MODEL_PROFILE + SELECTED;
    
    /**
     * The annotation group carries six outcomes: SELECTED, CREATING, FILTERING, ADDED, REMOVED and
     * CHANGED. All of them start with ".../dataset/charting/model/annotation/".
     */
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION             = TOPIC_DATASET_CHARTING_MODEL + "annotation/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_SELECTED    = TOPIC_DATASET_CHARTING_MODEL_ANNOTATION + SELECTED;
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_CREATING    = TOPIC_DATASET_CHARTING_MODEL_ANNOTATION + CREATING;
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_FILTERING   = TOPIC_DATASET_CHARTING_MODEL_ANNOTATION + FILTERING;
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_ADDED       = TOPIC_DATASET_CHARTING_MODEL_ANNOTATION + ADDED;
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_REMOVED     = TOPIC_DATASET_CHARTING_MODEL_ANNOTATION + REMOVED;
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_CHANGED     = TOPIC_DATASET_CHARTING_MODEL_ANNOTATION + CHANGED;
    
    /**
     * The segment "annotationType/" is camel-case and has no slash inside it. So
     * ".../annotationType/CHANGED" and ".../annotation/CHANGED" are different strings, and neither
     * is a string prefix of the other's group.
     */
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_TYPE        = TOPIC_DATASET_CHARTING_MODEL + "annotationType/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_TYPE_CHANGED = TOPIC_DATASET_CHARTING_MODEL_ANNOTATION_TYPE + CHANGED;
    
    /**
     * The singular "marker/" and the plural "markers/" below are separate segments. A marker
     * selection is ".../model/marker/SELECTED", while a change to the set is
     * ".../model/markers/CHANGED".
     */
    public static final String  TOPIC_DATASET_CHARTING_MODEL_MARKER                 = TOPIC_DATASET_CHARTING_MODEL + "marker/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_MARKER_SELECTED        = TOPIC_DATASET_CHARTING_MODEL_MARKER + SELECTED;

    public static final String  TOPIC_DATASET_CHARTING_MODEL_MARKERS                = TOPIC_DATASET_CHARTING_MODEL + "markers/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_MARKERS_CHANGED        = TOPIC_DATASET_CHARTING_MODEL_MARKERS + CHANGED;

    /**
     * The segment text is "renderer/", so the composed value is
     * ".../dataset/charting/model/renderer/CHANGED", whatever the plural in the constant name.
     */
    public static final String  TOPIC_DATASET_CHARTING_MODEL_RENDERERS                = TOPIC_DATASET_CHARTING_MODEL + "renderer/";
    public static final String  TOPIC_DATASET_CHARTING_MODEL_RENDERERS_CHANGED        = TOPIC_DATASET_CHARTING_MODEL_RENDERERS + CHANGED;

    public static final String  TOPIC_SPOTLIGHT                                = TOPIC_ROOT + "spotlight/";
    public static final String  TOPIC_SPOTLIGHT_CHANGED                        = TOPIC_SPOTLIGHT + CHANGED;
    
    public static final String  TOPIC_NAVIGATOR                              = TOPIC_ROOT + "navigator/";
    public static final String  TOPIC_NAVIGATOR_CHANGED                      = TOPIC_NAVIGATOR + CHANGED;

    /**
     * The value ".../events/dataset/" is also the leading text of every dataset/charting/model
     * topic above. A plain string-prefix test against it therefore matches those topics as well as
     * ADDED and REMOVED.
     */
    public static final String  TOPIC_DATASET                                = TOPIC_ROOT + "dataset/";
    public static final String  TOPIC_DATASET_ADDED                          = TOPIC_DATASET + ADDED;
    public static final String  TOPIC_DATASET_REMOVED                        = TOPIC_DATASET + REMOVED;

    public static final String  TOPIC_TRANSPORT                              = TOPIC_ROOT + "transport/";
    public static final String  TOPIC_TRANSPORT_ADDED                        = TOPIC_TRANSPORT + ADDED;
    public static final String  TOPIC_TRANSPORT_REMOVED                      = TOPIC_TRANSPORT + REMOVED;
    
    /**
     * Most device groups in this class hang off this prefix: autodeploy, fetchstatus,
     * streamstatus, sample, shutdown, deployment, download, dataset and more.
     */
    public static final String  TOPIC_INSTRUMENT                             = TOPIC_ROOT + "instrument/";
    public static final String  TOPIC_INSTRUMENT_ADDED                       = TOPIC_INSTRUMENT + ADDED;
    public static final String  TOPIC_INSTRUMENT_REMOVED                     = TOPIC_INSTRUMENT + REMOVED;
    public static final String  TOPIC_INSTRUMENT_INITIALIZED                 = TOPIC_INSTRUMENT + INITIALIZED;
    /**
     * Autodeploy brackets a run with STARTED and FINISHED. Its settings live one segment deeper.
     */
    public static final String  TOPIC_INSTRUMENT_AUTODEPLOY                 = TOPIC_INSTRUMENT + "autodeploy/";
    public static final String  TOPIC_INSTRUMENT_AUTODEPLOY_STARTED         = TOPIC_INSTRUMENT_AUTODEPLOY + STARTED;
    public static final String  TOPIC_INSTRUMENT_AUTODEPLOY_FINISHED        = TOPIC_INSTRUMENT_AUTODEPLOY + FINISHED;
    
    public static final String  TOPIC_INSTRUMENT_AUTODEPLOY_SETTINGS        = TOPIC_INSTRUMENT_AUTODEPLOY + "settings/";
    /**
     * The name ends in CHANGE but the value ends in the shared CHANGED word:
     * ".../instrument/autodeploy/settings/CHANGED".
     */
    public static final String  TOPIC_INSTRUMENT_AUTODEPLOY_SETTINGS_CHANGE  = TOPIC_INSTRUMENT_AUTODEPLOY_SETTINGS + CHANGED;
    
    public static final String  TOPIC_INSTRUMENT_FETCH_STATUS                = TOPIC_INSTRUMENT + "fetchstatus/";
    public static final String  TOPIC_INSTRUMENT_FETCH_STATUS_CHANGED        = TOPIC_INSTRUMENT_FETCH_STATUS + CHANGED;
    
    public static final String  TOPIC_INSTRUMENT_STREAM_STATUS               = TOPIC_INSTRUMENT + "streamstatus/";
    public static final String  TOPIC_INSTRUMENT_STREAM_STATUS_CHANGED       = TOPIC_INSTRUMENT_STREAM_STATUS + CHANGED;    
    
    /**
     * Both sample topics start with ".../instrument/sample/". The error one adds a segment, giving
     * ".../instrument/sample/error/RECEIVED", so it still begins with this prefix.
     */
    public static final String  TOPIC_INSTRUMENT_SAMPLE                      = TOPIC_INSTRUMENT + "sample/";
    public static final String  TOPIC_INSTRUMENT_SAMPLE_RECEIVED             = TOPIC_INSTRUMENT_SAMPLE + RECEIVED;
    public static final String  TOPIC_INSTRUMENT_SAMPLE_ERROR_RECEIVED       = TOPIC_INSTRUMENT_SAMPLE + "error/" + RECEIVED;
      
    /**
     * This instrument settings topic is ".../instrument/settings/CHANGED". That is a different
     * string from the autodeploy settings topic, which has "autodeploy/" between the two parts.
     */
    public static final String  TOPIC_INSTRUMENT_SETTINGS_CHANGED            = TOPIC_INSTRUMENT + "settings/" + CHANGED;
    
    public static final String  TOPIC_INSTRUMENT_SHUTDOWN                    = TOPIC_INSTRUMENT + "shutdown/";
    public static final String  TOPIC_INSTRUMENT_SHUTDOWN_REQUESTED          = TOPIC_INSTRUMENT_SHUTDOWN + REQUESTED;
    /**
     * Raw stream and time topics write their segments inline, giving
     * ".../instrument/rawstream/RECEIVED" and ".../instrument/time/CHANGED".
     */
    public static final String  TOPIC_INSTRUMENT_RAW_STREAM_RECEIVED         = TOPIC_INSTRUMENT + "rawstream/" + RECEIVED;
    public static final String  TOPIC_INSTRUMENT_TIME_CHANGED                = TOPIC_INSTRUMENT + "time/" + CHANGED;
    
    /**
     * These names lack the TOPIC_ lead-in but are still built on the instrument prefix. The
     * singular "parameter/" and the plural "parameters/" give two distinct topics.
     */
    public static final String  INSTRUMENT_PARAMETER_CHANGED                 = TOPIC_INSTRUMENT + "parameter/" + CHANGED;
    public static final String  INSTRUMENT_PARAMETERS_CHANGED                = TOPIC_INSTRUMENT + "parameters/" + CHANGED;
    public static final String  INSTRUMENT_PERMISSION_UPDATED                = TOPIC_INSTRUMENT + "permission/" + UPDATED;
    
    /**
     * Private, so only the two deployment status topics below are exposed. Its value
     * ".../instrument/deployment/" differs from the other deployment prefix further down, which
     * sits under "editor/".
     */
    private static final String TOPIC_INSTRUMENT_DEPLOYMENT                  = TOPIC_INSTRUMENT + "deployment/";
    /**
     * Status and configuration status share this prefix but differ in depth:
     * ".../deployment/status/CHANGED" and ".../deployment/configuration/status/CHANGED".
     */
    public static final String TOPIC_INSTRUMENT_DEPLOYMENT_STATUS_CHANGED    = TOPIC_INSTRUMENT_DEPLOYMENT + "status/" + CHANGED;
    public static final String TOPIC_INSTRUMENT_DEPLOYMENT_CONFIGURATION_STATUS_CHANGED    = TOPIC_INSTRUMENT_DEPLOYMENT + "configuration/status/" + CHANGED;
    
    
    /**
     * Private download prefix; callers get only the four finished topics.
     */
    private static final String INSTRUMENT_DOWNLOAD                          = TOPIC_INSTRUMENT + "download/";
    /**
     * The last segment is the shared REJECTED word, so the full value is
     * ".../instrument/download/REJECTED".
     */
    public static final String  INSTRUMENT_DOWNLOAD_CANCELLED                = INSTRUMENT_DOWNLOAD + REJECTED; 
    /**
     * DELETE is the only suffix word used by a single topic: this one.
     */
    public static final String  INSTRUMENT_DOWNLOAD_DELETE                   = INSTRUMENT_DOWNLOAD + DELETE; 
    public static final String  INSTRUMENT_DOWNLOAD_FINISHED                 = INSTRUMENT_DOWNLOAD + FINISHED; 
    public static final String  INSTRUMENT_DOWNLOAD_REQUESTED                = INSTRUMENT_DOWNLOAD + REQUESTED; 
    
    /**
     * Private logger prefix, with each child segment written inline. Interrogation here is
     * ".../logger/interrogation/FINISHED", distinct from the instrument dataset interrogation
     * topics near the end.
     */
    private static final String TOPIC_LOGGER                                 = TOPIC_ROOT + "logger/";
    public static final String  TOPIC_LOGGER_CALIBRATION_CHANGED             = TOPIC_LOGGER + "calibration/" + CHANGED;
    public static final String  TOPIC_LOGGER_COMMAND_STATUS_UPDATED          = TOPIC_LOGGER + "command/status/" + UPDATED;
    public static final String  TOPIC_LOGGER_INTERROGATION_FINISHED          = TOPIC_LOGGER + "interrogation/" + FINISHED;

    /**
     * The value is ".../mlm/". It is not the leading text of the ".../mlmprogram/" topics declared
     * later, because the slash after "mlm" does not match the "p".
     */
    public static final String  TOPIC_MLM                                    = TOPIC_ROOT + "mlm/";
    public static final String  TOPIC_MLM_ADDED                              = TOPIC_MLM + ADDED;
    public static final String  TOPIC_MLM_REMOVED                            = TOPIC_MLM + REMOVED;

    /**
     * Several device groups, including pa10, tcal, wifi and gps, follow the same shape, with ADDED
     * and REMOVED under their own segment.
     */
    public static final String  TOPIC_PA10                                   = TOPIC_ROOT + "pa10/";
    public static final String  TOPIC_PA10_ADDED                             = TOPIC_PA10 + ADDED;
    public static final String  TOPIC_PA10_REMOVED                           = TOPIC_PA10 + REMOVED;

    public static final String  TOPIC_TCAL                                   = TOPIC_ROOT + "tcal/";
    public static final String  TOPIC_TCAL_ADDED                             = TOPIC_TCAL + ADDED;
    public static final String  TOPIC_TCAL_REMOVED                           = TOPIC_TCAL + REMOVED;

    public static final String  TOPIC_WIFI                                    = TOPIC_ROOT + "wifi/";
    public static final String  TOPIC_WIFI_ADDED                              = TOPIC_WIFI + ADDED;
    public static final String  TOPIC_WIFI_REMOVED                            = TOPIC_WIFI + REMOVED;


    /**
     * The winch group has five outcomes directly under ".../winch/", plus data, state and
     * configuration subgroups, each with its own outcome.
     */
    public static final String TOPIC_WINCH                                   = TOPIC_ROOT + "winch/";  
    public static final String TOPIC_WINCH_ADDED                             = TOPIC_WINCH + ADDED;
    public static final String TOPIC_WINCH_REMOVED                           = TOPIC_WINCH + REMOVED;
    public static final String TOPIC_WINCH_CHANGED                           = TOPIC_WINCH + CHANGED;
    public static final String TOPIC_WINCH_RECEIVED                          = TOPIC_WINCH + RECEIVED; 
    /**
     * DISCONNECTED is shared only with the cervello group below.
     */
    public static final String TOPIC_WINCH_DISCONNECTED                      = TOPIC_WINCH + DISCONNECTED; 
    public static final String TOPIC_WINCH_DATA                              = TOPIC_WINCH + "data/";
    public static final String TOPIC_WINCH_DATA_RECEIVED                     = TOPIC_WINCH_DATA + RECEIVED;
    public static final String TOPIC_WINCH_STATE                             = TOPIC_WINCH + "state/";
    public static final String TOPIC_WINCH_STATE_CHANGED                     = TOPIC_WINCH_STATE + CHANGED;
    public static final String TOPIC_WINCH_CONFIGURATION                     = TOPIC_WINCH + "configuration/";
    public static final String TOPIC_WINCH_CONFIGURATION_RECEIVED            = TOPIC_WINCH_CONFIGURATION + RECEIVED;
    public static final String TOPIC_WINCH_PROFILE                           = TOPIC_WINCH + "profile";
    

    public static final String  TOPIC_GLISSANDO                              = TOPIC_ROOT + "glissando/";
    public static final String  TOPIC_GLISSANDO_FEATURE                      = TOPIC_GLISSANDO + "feature/";
    public static final String  TOPIC_GLISSANDO_FEATURE_CHANGED              = TOPIC_GLISSANDO_FEATURE + CHANGED;
    
    public static final String  TOPIC_CERVELLO                               = TOPIC_ROOT + "cervello/";
    /**
     * The name says not connected, but the value ends in the shared DISCONNECTED word:
     * ".../cervello/DISCONNECTED".
     */
    public static final String  TOPIC_CERVELLO_NOT_CONNECTED                 = TOPIC_CERVELLO + DISCONNECTED;
    /**
     * The segment "serialNumber/" is camel-case. Updating gives
     * ".../cervello/serialNumber/UPDATED", and the disassociate topic ends in REMOVED:
     * ".../cervello/serialNumber/REMOVED".
     */
    public static final String  TOPIC_CERVELLO_SERIALNUMBER                  = TOPIC_CERVELLO + "serialNumber/";
    public static final String  TOPIC_CERVELLO_SERIALNUMBER_UPDATE           = TOPIC_CERVELLO_SERIALNUMBER + UPDATED;
    public static final String  TOPIC_CERVELLO_SERIALNUMBER_DISASSOCIATE     = TOPIC_CERVELLO_SERIALNUMBER + REMOVED;

    
    public static final String  TOPIC_REGION                                 = TOPIC_ROOT + "region/";
    /**
     * Region added resolves to ".../region/ADDED".
     */
    public static final String  TOPIC_REGION_ADDED                           = TOPIC_REGION + ADDED;
    public static final String  TOPIC_REGION_REMOVED                         = TOPIC_ROOT + REMOVED;
    public static final String  TOPIC_REGION_CHANGED                         = TOPIC_ROOT + CHANGED;

    /**
     * Three segments are inline in one literal, giving
     * ".../plateau/annotation/generation/REQUESTED".
     */
    public static final String  TOPIC_PLATEAU_ANNOTATION_GENERATION          = TOPIC_ROOT + "plateau/annotation/generation/";
    public static final String  TOPIC_PLATEAU_ANNOTATION_GENERATION_REQUESTED = TOPIC_PLATEAU_ANNOTATION_GENERATION + REQUESTED;
    
   
    /**
     * Editor prefix ".../editor/". Several editor groups below are written from the root with an
     * "editor/..." literal rather than from this constant, and they produce the same leading text.
     */
    public static final String  TOPIC_EDITOR                                  = TOPIC_ROOT + "editor/";
    public static final String  TOPIC_EDITOR_UPDATED                          = TOPIC_EDITOR + UPDATED;
    public static final String  TOPIC_EDITOR_CHART_SAMPLE_SELECTION           = TOPIC_EDITOR + "chartsampleselection";
    public static final String  TOPIC_EDITOR_CHART_SAMPLE_SELECTION_UPDATED   = TOPIC_EDITOR + "chartsampleselection" + UPDATED;

    /**
     * The value is ".../data/", directly under the root, so reload and refresh resolve to
     * ".../data/RELOADED" and ".../data/REFRESHED", with no "editor/" segment.
     */
    public static final String  TOPIC_EDITOR_DATA                             = TOPIC_ROOT + "data/";
    public static final String  TOPIC_EDITOR_DATA_RELOADED                    = TOPIC_EDITOR_DATA + RELOADED;
    public static final String  TOPIC_EDITOR_DATA_REFRESHED                   = TOPIC_EDITOR_DATA + REFRESHED;

    /**
     * This prefix is ".../statistics/" at the root. It differs from the charting-model statistics
     * topic ".../dataset/charting/model/statistics/CHANGED".
     */
    public static final String  TOPIC_EDITOR_STATISTICS                       = TOPIC_ROOT + "statistics/";
    public static final String  TOPIC_EDITOR_STATISTICS_CHANGED               = TOPIC_EDITOR_STATISTICS + CHANGED;

    /**
     * This evaluates to the same string as the calibration prefix near the top. Its statistics and
     * state topics therefore sit beside the validation and error topics under ".../calibration/".
     */
    public static final String  TOPIC_EDITOR_CALIBRATION                      = TOPIC_ROOT + "calibration/";
    public static final String  TOPIC_EDITOR_CALIBRATION_STATISTICS           = TOPIC_EDITOR_CALIBRATION +  "statistics/";
    public static final String  TOPIC_EDITOR_CALIBRATION_STATISTICS_CHANGED   = TOPIC_EDITOR_CALIBRATION_STATISTICS + CHANGED;

    public static final String  TOPIC_EDITOR_CALIBRATION_STATE                = TOPIC_EDITOR_CALIBRATION +  "state/";
    public static final String  TOPIC_EDITOR_CALIBRATION_STATE_CHANGED        = TOPIC_EDITOR_CALIBRATION_STATE + CHANGED;
    
    /**
     * Raw channel display and channel display are separate segments. The results are
     * ".../editor/rawchanneldisplay/REQUESTED" and ".../editor/channeldisplay/REQUESTED".
     */
    public static final String  TOPIC_EDITOR_RAW_CHANNEL_DISPLAY              = TOPIC_ROOT + "editor/rawchanneldisplay/";
    public static final String  TOPIC_EDITOR_RAW_CHANNEL_DISPLAY_REQUESTED    = TOPIC_EDITOR_RAW_CHANNEL_DISPLAY + REQUESTED;

    public static final String  TOPIC_EDITOR_CHANNEL_DISPLAY                  = TOPIC_ROOT + "editor/channeldisplay/";
    public static final String  TOPIC_EDITOR_CHANNEL_DISPLAY_REQUESTED        = TOPIC_EDITOR_CHANNEL_DISPLAY + REQUESTED;
    
    /**
     * The editor plot topic is ".../editor/plot/UPDATED". It is distinct from the chart panel plot
     * mode topic further down.
     */
    public static final String  TOPIC_EDITOR_PLOT                             = TOPIC_ROOT  + "editor/plot/";
    public static final String  TOPIC_EDITOR_PLOT_UPDATED                     = TOPIC_EDITOR_PLOT + UPDATED;

    public static final String  TOPIC_EDITOR_ANNOTATIONS                      = TOPIC_ROOT  + "editor/annotations/";
    public static final String  TOPIC_EDITOR_ANNOTATIONS_UPDATED              = TOPIC_EDITOR_ANNOTATIONS + UPDATED;


    /**
     * View mode is ".../editor/viewmode/CHANGED".
     */
    public static final String  TOPIC_EDITOR_VIEW_MODE                        = TOPIC_ROOT  + "editor/viewmode/";
    public static final String  TOPIC_EDITOR_VIEW_MODE_CHANGED                = TOPIC_EDITOR_VIEW_MODE + CHANGED;
    
    /**
     * Private deployment prefix under the editor, with the value ".../editor/deployment/". It is
     * unrelated to the instrument deployment prefix above apart from the shared root.
     */
    private static final String TOPIC_DEPLOYMENT                              = TOPIC_ROOT + "editor/deployment/";

    private static final String TOPIC_DEPLOYMENT_BATTERY                      = TOPIC_DEPLOYMENT + "battery/";
    /**
     * The battery update resolves to ".../editor/deployment/battery/UPDATED"; only this topic is
     * exposed from the two private prefixes above it.
     */
    public static final String TOPIC_DEPLOYMENT_BATTERY_UPDATE                = TOPIC_DEPLOYMENT_BATTERY + UPDATED; 
    

    public static final String  TOPIC_EDITOR_CURSOR                           = TOPIC_ROOT  + "editor/cursor/";
    /**
     * The name ends in CHANGED, but the value ends in the shared UPDATED word:
     * ".../editor/cursor/UPDATED".
     */
    public static final String  TOPIC_EDITOR_CURSOR_CHANGED                   = TOPIC_EDITOR_CURSOR + UPDATED;

    public static final String  TOPIC_FACTORY                                 = TOPIC_ROOT  + "factory/";
 
    /**
     * Factory preferences change is ".../factory/preferences/CHANGED".
     */
    public static final String  TOPIC_FACTORY_PREFERENCES                     = TOPIC_FACTORY  + "preferences/";
    public static final String  TOPIC_FACTORY_PREFERENCES_CHANGED             = TOPIC_FACTORY_PREFERENCES  + CHANGED;

    public static final String  TOPIC_GPS                                     = TOPIC_ROOT + "gps/";
    public static final String  TOPIC_GPS_ADDED                               = TOPIC_GPS + ADDED;
    public static final String  TOPIC_GPS_REMOVED                             = TOPIC_GPS + REMOVED;

    public static final String  TOPIC_HTML                                    = TOPIC_ROOT + "html/";
    /**
     * HTML profile selection, ".../html/profile/SELECTED", is a different string from the
     * charting-model profile selection, ".../dataset/charting/model/profile/SELECTED".
     */
    public static final String  TOPIC_HTML_PROFILE                            = TOPIC_HTML + "profile/";
    public static final String  TOPIC_HTML_PROFILE_SELECTED                   = TOPIC_HTML_PROFILE + SELECTED;

    public static final String  TOPIC_CHART_PANEL                             = TOPIC_ROOT + "chartpanel/";
    /**
     * Plot mode is ".../chartpanel/plotmode/CHANGED".
     */
    public static final String  TOPIC_CHART_PANEL_PLOT_MODE                   = TOPIC_CHART_PANEL + "plotmode/";
    public static final String  TOPIC_CHART_PANEL_PLOT_MODE_CHANGED           = TOPIC_CHART_PANEL_PLOT_MODE + CHANGED;

    /**
     * The module firmware group, ".../modulefirmwareupdate/", and the plain firmware group below,
     * ".../firmwareupdate/", are separate roots. Neither is a string prefix of the other. Here
     * status has both CHANGED and FINISHED.
     */
    public static final String  TOPIC_MODULE_FIRMWARE_UPDATE                  = TOPIC_ROOT + "modulefirmwareupdate/";
    public static final String  TOPIC_MODULE_FIRMWARE_UPDATE_STATUS           = TOPIC_MODULE_FIRMWARE_UPDATE + "status/";
    public static final String  TOPIC_MODULE_FIRMWARE_UPDATE_STATUS_CHANGED   = TOPIC_MODULE_FIRMWARE_UPDATE_STATUS  + CHANGED;
    public static final String  TOPIC_MODULE_FIRMWARE_UPDATE_STATUS_FINISHED  = TOPIC_MODULE_FIRMWARE_UPDATE_STATUS  + FINISHED;


    /**
     * The plain firmware group splits progress and status into sibling segments, each ending in
     * CHANGED.
     */
    public static final String  TOPIC_FIRMWARE_UPDATE                               = TOPIC_ROOT + "firmwareupdate/";
    public static final String  TOPIC_FIRMWARE_UPDATE_PROGRESS                      = TOPIC_FIRMWARE_UPDATE + "progress/";
    public static final String  TOPIC_FIRMWARE_UPDATE_PROGRESS_CHANGED              = TOPIC_FIRMWARE_UPDATE_PROGRESS  + CHANGED;
    public static final String  TOPIC_FIRMWARE_UPDATE_STATUS                        = TOPIC_FIRMWARE_UPDATE + "status/";
    public static final String  TOPIC_FIRMWARE_UPDATE_STATUS_CHANGED                = TOPIC_FIRMWARE_UPDATE_STATUS  + CHANGED;

    public static final String  TOPIC_MODULE                                        = TOPIC_ROOT + "module/";
    /**
     * The three serial groups are "serial/", "serial4/" and "serialx/". The trailing slash keeps
     * "serial/" from being the leading text of the other two. Each yields
     * ".../module/<segment>configuration/REQUESTED", for example
     * ".../module/serial/configuration/REQUESTED".
     */
    public static final String  TOPIC_MODULE_SERIAL                                 = TOPIC_MODULE + "serial/";
    public static final String  TOPIC_MODULE_SERIAL_CONDIGURATION                   = TOPIC_MODULE_SERIAL + "configuration/";
    public static final String  TOPIC_MODULE_SERIAL_CONDIGURATION_REQUESTED         = TOPIC_MODULE_SERIAL_CONDIGURATION + REQUESTED;

    public static final String  TOPIC_MODULE_SERIAL4                                = TOPIC_MODULE + "serial4/";
    public static final String  TOPIC_MODULE_SERIAL4_CONFIGURATION                  = TOPIC_MODULE_SERIAL4 + "configuration/";
    public static final String  TOPIC_MODULE_SERIAL4_CONFIGURATION_REQUESTED        = TOPIC_MODULE_SERIAL4_CONFIGURATION+ REQUESTED;

    public static final String  TOPIC_MODULE_SERIALX                                = TOPIC_MODULE + "serialx/";
    public static final String  TOPIC_MODULE_SERIALX_CONFIGURATION                  = TOPIC_MODULE_SERIALX + "configuration/";
    public static final String  TOPIC_MODULE_SERIALX_CONFIGURATION_REQUESTED        = TOPIC_MODULE_SERIALX_CONFIGURATION+ REQUESTED;

    /**
     * Private prefix with nested private certificate and download prefixes, so callers see only
     * the composed outcomes.
     */
    private static final String TOPIC_SALESFORCE                                        = TOPIC_ROOT + "salesforce/";
    
    private static final String SALESFORCE_CERTIFICATE                                  = TOPIC_SALESFORCE + "certificate/";
    private static final String SALESFORCE_CERTIFICATE_DOWNLOAD                         = SALESFORCE_CERTIFICATE + "download/";
    /**
     * Certificate download outcomes are ".../salesforce/certificate/download/FAILED" and
     * ".../salesforce/certificate/download/FINISHED".
     */
    public static final String SALESFORCE_CERTIFICATE_DOWNLOAD_FAILED                   = SALESFORCE_CERTIFICATE_DOWNLOAD  + FAILED;
    public static final String SALESFORCE_CERTIFICATE_DOWNLOAD_FINISHED                 = SALESFORCE_CERTIFICATE_DOWNLOAD  + FINISHED;

    private static final String SALESFORCE_CONNECTION                                           = TOPIC_SALESFORCE + "connection/";
    /**
     * Connection failure is ".../salesforce/connection/FAILED".
     */
    public static final String SALESFORCE_CONNECTION_FAILED                                     = SALESFORCE_CONNECTION  + FAILED;
    
    /**
     * Private program prefix. Its failure and progress subgroups are private too, and each exposes
     * one topic.
     */
    private static final String TOPIC_MLM_PROGRAM                                           = TOPIC_ROOT + "mlmprogram/";
    
    private static final String TOPIC_MLM_PROGRAM_FAILURE                                   = TOPIC_MLM_PROGRAM + "failure/";
    /**
     * Failure completion resolves to ".../mlmprogram/failure/FINISHED". Progress resolves to
     * ".../mlmprogram/progress/UPDATED".
     */
    public static final String TOPIC_MLM_PROGRAM_FAILURE_FINISHED                           = TOPIC_MLM_PROGRAM_FAILURE + FINISHED;

    private static final String TOPIC_MLM_PROGRAM_PROGRESS                                  = TOPIC_MLM_PROGRAM + "progress/";
    public static final String TOPIC_MLM_PROGRAM_PROGRESS_UPDATED                        = TOPIC_MLM_PROGRAM_PROGRESS + UPDATED;

    /**
     * Private UI prefix. The progress, gen4 and swt topics below all start with ".../ui/".
     */
    private static final String TOPIC_UI                                                    = TOPIC_ROOT + "ui/";
    public static final String TOPIC_UI_PROGRESS_UPDATED                                 = TOPIC_UI + "progress/" + UPDATED;

    private static final String TOPIC_UI_GEN4                                               = TOPIC_UI + "gen4/";
    /**
     * Gen4 configuration update is ".../ui/gen4/configuration/UPDATED".
     */
    public static final String TOPIC_UI_GEN4_CONFIGURATION_UPDATE                        = TOPIC_UI_GEN4 + "configuration/" + UPDATED;

    private static final String UI_SWT                                                      = TOPIC_UI + "swt/";
    /**
     * The form reflow request composes to ".../ui/swt/form/reflow/REQUESTED".
     */
    public static final String UI_SWT_FORM_REFLOW_REQUESTED                              = UI_SWT + "form/reflow/" + REQUESTED;
    
    /**
     * Association update sits directly under the instrument prefix:
     * ".../instrument/association/UPDATED".
     */
    public static final String  INSTRUMENT_ASSOCIATION_UPDATED = TOPIC_INSTRUMENT + "association/" + UPDATED;
    /**
     * Private instrument dataset prefix ".../instrument/dataset/". It differs from the root
     * dataset prefix because "instrument/" comes first.
     */
    private static final String  INSTRUMENT_DATASET                      = TOPIC_INSTRUMENT + "dataset/";
    /**
     * The interrogated topic ends in the shared ADDED word, giving ".../instrument/dataset/ADDED".
     * Its sibling ends in REMOVED.
     */
    public static final String INSTRUMENT_DATASET_INTEROGATED           = INSTRUMENT_DATASET + ADDED;
    public static final String INSTRUMENT_DATASET_REMOVED               = INSTRUMENT_DATASET + REMOVED;

    
    /**
     * Interrogation nests one level below the instrument dataset prefix, so its STARTED and
     * FINISHED topics also begin with ".../instrument/dataset/".
     */
    private static final String INSTRUMENT_DATASET_INTERROGATION         = INSTRUMENT_DATASET + "interrogation/";
    public static final  String INSTRUMENT_DATASET_INTERROGATION_FINISHED = INSTRUMENT_DATASET_INTERROGATION + FINISHED;
    public static final String INSTRUMENT_DATASET_INTERROGATION_STARTED = INSTRUMENT_DATASET_INTERROGATION + STARTED;

    /**
     * Valve status update is ".../instrument/valvestatus/UPDATED", with the segment written
     * inline.
     */
    public static final String INSTRUMENT_VALVE_STATUS_UPDATED               = TOPIC_INSTRUMENT + "valvestatus/" + UPDATED;
    
    /**
     * The private constructor blocks instantiation from outside, so the class is used only through
     * its static constants.
     */
    private EventTopics() {} // no instances
 
}
