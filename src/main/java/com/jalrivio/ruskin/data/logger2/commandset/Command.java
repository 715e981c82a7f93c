/*
 * Holds command words and a few reply tokens as string constants, and getAll lists them by
 * reflecting over the class's declared fields. The private constructor means all use goes through
 * the static members.
 */
package com.jalrivio.ruskin.data.logger2.commandset;

import com.jalrivio.ruskin.common.utils.ReflectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Command {
    public static final String ABORT = "abort";
    public static final String AGGREGATE = "aggregate";
    public static final String ALTITUDE = "altitude";
    /**
     * The Java names of these three differ from their values (cal_go, cal_stop and cal_status), so
     * searching for the name will not find the text, and searching for the text will not find the
     * name.
     */
    public static final String ATTITUDE_SELF_CALIBRATION_START = "cal_go";
    public static final String ATTITUDE_SELF_CALIBRATION_STOP = "cal_stop";
    public static final String ATTITUDE_SELF_CALIBRATION_STATUS = "cal_status";
    public static final String AVERAGE = "average";
    public static final String AVERAGING = "averaging";
    public static final String BAUDRATE = "baudrate";
    public static final String BPR = "bpr";
    public static final String BSL = "bsl";
    /**
     * Several words come in a plain form and a '#'-prefixed form, here and for hwrev, reboot, sbsl
     * and svn. Each form is a separate constant, and both appear in getAll.
     */
    public static final String BSL_WITH_HASH = "#bsl";
    public static final String BURST = "burst";
    public static final String BURSTING = "bursting";
    public static final String CALIBRATION = "calibration";
    /**
     * Some values are prefixes of others, such as channel, channels and channelorder, burst and
     * bursting, or stream with streamusb and streamserial. Matching by prefix instead of by whole
     * word cannot tell these apart.
     */
    public static final String CHANNEL = "channel";
    public static final String CHANNELORDER = "channelorder";
    public static final String CHANNELS = "channels";
    public static final String CLOCK = "clock";
    public static final String CONFIG = "config";
    public static final String CONFIGS = "configs";
    public static final String CONFIRMATION = "confirmation";
    public static final String CREATECHANNEL = "createchannel";
    /**
     * Underscores in a constant's name do not appear in its value: CREATE_CONFIG is
     * "createconfig", just as CREATECHANNEL is "createchannel".
     */
    public static final String CREATE_CONFIG = "createconfig";
    public static final String CREATEDEVICE = "createdevice";
    public static final String CREATE_GROUP = "creategroup";
    public static final String CREATE_SCHEDULE = "createschedule";
    public static final String DATA = "data";
    public static final String DATASET = "dataset";
    public static final String DATASETS = "datasets";
    public static final String DDSAMPLING = "ddsampling";
    public static final String DELETECHANNEL = "deletechannel";
    public static final String DELETE_CONFIG = "deleteconfig";
    public static final String DELETE_DATASET = "deletedataset";
    public static final String DELETE_GROUP = "deletegroup";
    public static final String DELETE_SCHEDULE = "deleteschedule";
    public static final String DEPLOYMENT = "deployment";
    public static final String DEVICE = "device";
    public static final String DEVMODE = "devmode";
    public static final String DISABLE = "disable";
    public static final String DOWNLOAD = "download";
    public static final String ENABLE = "enable";
    public static final String ENDTIME = "endtime";
    public static final String ERRORLOG = "errorlog";
    public static final String FACTORY = "factory";
    public static final String FASTAVERAGE = "fastaverage";
    public static final String FASTBURST = "fastburst";
    public static final String FASTCONTINUOUS = "fastcontinuous";
    public static final String FASTSAMPLING = "fastsampling";
    public static final String FASTTIDE = "fasttide";
    public static final String FASTWAVE = "fastwave";
    public static final String FEBAUD = "febaud";
    public static final String FE_PASS_THROUGH_ENTER = "fepassthrough";
    /**
     * Unlike the other values, this is a run of three '$' characters rather than a word.
     */
    public static final String FE_PASS_THROUGH_ESCAPE = "$$$";
    public static final String FETCH = "fetch";
    public static final String FLASH = "flash";
    public static final String GAIN = "gain";
    public static final String GET_ALL = "getall";
    public static final String GROUP = "group";
    public static final String GROUPS = "groups";
    public static final String HARDWAREFEADDRESS = "hardwarefeaddress";
    public static final String HELP = "help";
    public static final String HWREV = "hwrev";
    public static final String HWREV_WITH_HASH = "#hwrev";
    public static final String ID = "id";
    /**
     * This is the only value that contains a digit.
     */
    public static final String ID4 = "id4";
    public static final String INFO = "info";
    public static final String INSTRUMENT = "instrument";
    public static final String KEY = "key";
    public static final String LINK = "link";
    public static final String LOCK = "lock";
    public static final String LOG = "log";
    public static final String MEMFORMAT = "memformat";
    public static final String MEMINFO = "meminfo";
    public static final String MEMCLEAR = "memclear";
    public static final String MINIMUMHOSTVERSION = "minimumhostversion";
    public static final String MUX = "mux";
    public static final String NODE = "node";
    public static final String NOW = "now";
    public static final String OPERATION = "operation";
    public static final String OUTPUTFORMAT = "outputformat";
    public static final String PARAMETERS = "parameters";
    public static final String PAUSE = "pause";
    public static final String PAUSERESUME = "pauseresume";
    public static final String PCBA = "pcba";
    public static final String PERIOD = "period";
    public static final String PERMISSIONS = "permissions";
    public static final String PERMIT = "permit";
    /**
     * This value and UVLED_COMMAND contain a space, so each is two words beginning with the value
     * of PERMIT or UVLED respectively.
     */
    public static final String PERMIT_COMMAND = "permit command";
    public static final String POLL = "poll";
    public static final String PORT = "port";
    public static final String POWER = "power";
    public static final String POWERSTATUS = "powerstatus";
    public static final String POWERINTERNAL = "powerinternal";
    public static final String POWEREXTERNAL = "powerexternal";
    public static final String PROMPT = "prompt";
    public static final String QUALITY = "quality";
    public static final String READ = "read";
    public static final String READDATA = "readdata";
    /**
     * These four are not lowercase command words: a lone '#', the capitalised "Error", "inf" and
     * "nan". getAll still returns them along with the commands.
     */
    public static final String REALTIME_DATA_CHANNEL_NOT_CALIBRATED = "#";
    public static final String REALTIME_DATA_CHANNEL_VALUE_ERROR = "Error";
    public static final String REALTIME_DATA_CHANNEL_VALUE_INF = "inf";
    public static final String REALTIME_DATA_CHANNEL_VALUE_NAN = "nan";
    public static final String REBOOT = "reboot";
    public static final String REBOOT_WITH_HASH = "#reboot";
    public static final String REGIME = "regime";
    public static final String REGIMES = "regimes";
    public static final String RESUME = "resume";
    public static final String SAMPLING = "sampling";
    public static final String SBSL = "sbsl";
    public static final String SBSL_WITH_HASH = "#sbsl";
    public static final String SCHEDULE = "schedule";
    public static final String SCHEDULES = "schedules";
    public static final String SENSOR = "sensor";
    public static final String SENSORCHANNEL = "sensorchannel";
    public static final String SENSORDISCOVER = "sensordiscover";
    public static final String SERIAL = "serial";
    public static final String SETTINGS = "settings";
    public static final String SIMULATION = "simulation";
    public static final String SLEEP = "sleep";
    public static final String STARTTIME = "starttime";
    public static final String STATUS = "status";
    public static final String STOP = "stop";
    public static final String STORAGE = "storage";
    public static final String STREAM = "stream";
    public static final String STREAMUSB = "streamusb";
    public static final String STREAMSERIAL = "streamserial";
    public static final String SVN = "svn";
    public static final String SVN_WITH_HASH = "#svn";
    public static final String THRESHOLDING = "thresholding";
    public static final String TIDE = "tide";
    public static final String TWISTACTIVATION = "twistactivation";
    public static final String UVLED = "uvled";
    public static final String UVLED_COMMAND = "uvled command";
    public static final String VALVE = "valve";
    /**
     * This differs from VALVE_SEGMENTS only by the trailing 's', as do pairs such as channel and
     * channels, config and configs, or schedule and schedules.
     */
    public static final String VALVE_SEGMENT = "valvesegment";
    public static final String VALVE_SEGMENTS = "valvesegments";
    public static final String VERIFY = "verify";
    public static final String WAVE = "wave";
    public static final String WETSWITCH = "wetswitch";
    public static final String WIFI = "wifi";
    public static final String WRITE = "write";

    /**
     * Every declared field is mapped, so any field added to this class joins the list whatever its
     * type or visibility. getDeclaredFields gives no guaranteed order. All current values are
     * distinct, so the list holds no repeats, but a new constant that reuses an existing string
     * would add one. Each field is handed to ReflectUtils.getStringValue for its entry.
     */
    public static List<String> getAll() {
        return Arrays.stream(Command.class.getDeclaredFields()).map(field -> ReflectUtils.getStringValue(field)).collect(Collectors.toList());
    }

    private Command() {
        // Prevent class from being instantiated
    }

}
