/*
 * Holds the fixed strings of the logger command set as public static final constants, grouped into
 * blocks by topic, with no methods or mutable state. Permission takes ALLOWED and DENIED from
 * here, and several values equal constants in Values, such as ALL, NONE, ERASE, VISIBLE and
 * HIDDEN. Because each field is a compile-time constant, the Java compiler copies its string into
 * every class that uses it, so changing a value means recompiling those classes as well. Values
 * are mostly lowercase words run together, and a plain equals comparison against them is
 * case-sensitive.
 */
package com.jalrivio.ruskin.data.logger2.commandset;

/**
 * Its only members are the constants below, and nothing here checks that two names hold different
 * strings, so duplicates such as EPISODELOG and UV_LOG_EVENTS can exist side by side.
 */
public class Key {
    /**
     * These three values match their field names exactly once lowercased.
     */
    public static final String COMMAND = "command";
    public static final String NODE = "node";
    public static final String CLASS = "class";

    /**
     * Each value in this block is the lowercased field name, except AVAILABLE_PROPERTIES, whose
     * underscore is dropped to give availableproperties.
     */
    public static final String STATUS = "status";
    public static final String CODE = "code";
    public static final String INDEX = "index";
    public static final String VALUE = "value";
    public static final String DIRECTION = "direction";
    public static final String SOURCE = "source";
    public static final String PROPERTIES = "properties";
    public static final String AVAILABLE_PROPERTIES = "availableproperties";
    public static final String TYPE = "type";

    /**
     * SN and SERIAL are separate strings, sn and serial, so text carrying one will not match the
     * other; the same holds for VERSION, SEMVER and FWVERSION.
     */
    public static final String VERSION = "version";
    public static final String SEMVER = "semver";
    public static final String SN = "sn";
    public static final String SERIAL = "serial";
    public static final String DEVICE = "device";
    public static final String PORT = "port";
    public static final String USB = "usb";
    public static final String NAND = "nand";
    /**
     * AUX1_STATE keeps its underscore in the value, aux1_state; the aux1_ keys are the only values
     * in this class that contain an underscore, which matters to any code that splits or
     * normalises key text.
     */
    public static final String AUX1_STATE = "aux1_state";
    public static final String ACCESS = "access";
    public static final String FWVERSION = "fwversion";
    /**
     * BINARY_MODE drops its underscore, so the value is binarymode.
     */
    public static final String BINARY_MODE = "binarymode";

    /**
     * The list names join their words with no separator, so DEVICE_LIST is devicelist and
     * PORT_LIST is portlist, while LIST alone is list.
     */
    public static final String LIST = "list";
    public static final String DEVICE_LIST = "devicelist";
    public static final String MODULE_LIST = "modulelist";
    public static final String MODULE = "module";
    public static final String PORT_LIST = "portlist";
    public static final String DISCOVER = "discover";
    public static final String FOUND = "found";

    public static final String MODEL = "model";
    public static final String DEPLOYMENT = "deployment";
    public static final String TEMPERATURE = "temperature";
    public static final String VOLTAGE = "voltage";
    public static final String SLOPE = "slope";
    public static final String OFFSET = "offset";
    public static final String CONDUCTIVITY = "conductivity";
    public static final String PRESSURE = "pressure";
    public static final String NATURE = "nature";
    public static final String ADDRESS = "address";
    public static final String VISIBLE = "visible";

    /**
     * HARDWARE_FE_ADDRESS drops its underscores to give hardwarefeaddress; the other names in this
     * block already match their values letter for letter once lowercased.
     */
    public static final String NEWTYPE = "newtype";
    public static final String PN = "pn";
    public static final String HARDWARE_FE_ADDRESS = "hardwarefeaddress";
    public static final String FEMAXERRORS = "femaxerrors";
    public static final String FEOFFTIME = "feofftime";
    public static final String FERETRIES = "feretries";
    public static final String FLAVOUR = "flavour";
    /**
     * HIDDEN and VISIBLE hold the same strings as Values.VISIBILITY_HIDDEN and
     * Values.VISIBILITY_VISIBLE, so either constant matches the same text.
     */
    public static final String HIDDEN = "hidden";
    /**
     * EXTERNAL and INTERNAL are the full words; EXT and INT further down are the separate short
     * strings ext and int, and the two pairs never match each other.
     */
    public static final String EXTERNAL = "external";
    public static final String INTERNAL = "internal";

    public static final String POWERSUPPLY = "powersupply";
    public static final String BATTERYTYPE = "batterytype";
    public static final String CAPACITY = "capacity";
    public static final String REMAINING = "remaining";

    public static final String CHANNEL = "channel";
    public static final String CHANNELINDEX = "channelindex";
    public static final String UNITS = "units";
    public static final String USER_UNITS = "userunits";
    public static final String SCHEDULED = "scheduled";
    public static final String DERIVED = "derived";
    public static final String FILTER = "filter";
    /**
     * REGULATOR is the one name in this block whose value is shorter than it: the string is reg,
     * not regulator.
     */
    public static final String REGULATOR = "reg";
    public static final String GAIN = "gain";
    public static final String FULLSCALE = "fullscale";

    public static final String ENCODING = "encoding";
    /**
     * The COEFFICIENT_ prefix lives only in the field names; each value is just the short code,
     * for example COEFFICIENT_C1 is c1 and COEFFICIENT_T5 is t5.
     */
    public static final String COEFFICIENT_C1 = "c1";
    public static final String COEFFICIENT_C2 = "c2";
    public static final String COEFFICIENT_C3 = "c3";
    public static final String COEFFICIENT_D1 = "d1";
    public static final String COEFFICIENT_D2 = "d2";
    public static final String COEFFICIENT_T1 = "t1";
    public static final String COEFFICIENT_T2 = "t2";
    public static final String COEFFICIENT_T3 = "t3";
    public static final String COEFFICIENT_T4 = "t4";
    public static final String COEFFICIENT_T5 = "t5";
    public static final String COEFFICIENT_U0 = "u0";
    public static final String COEFFICIENT_Y1 = "y1";
    public static final String COEFFICIENT_Y2 = "y2";
    public static final String COEFFICIENT_Y3 = "y3";
    /**
     * E1 and P1 to P4 use the same short-code form as the coefficients above, without the prefix
     * in the name.
     */
    public static final String E1 = "e1";
    public static final String P1 = "p1";
    public static final String P2 = "p2";
    public static final String P3 = "p3";
    public static final String P4 = "p4";

    /**
     * PERIOD, MINPERIOD, FASTPERIOD and SLOWPERIOD are four distinct strings, and SAMPLINGPERIOD
     * and MEASUREMENTPERIOD further down are two more, so none of them can stand in for another.
     */
    public static final String PERIOD = "period";
    public static final String MINPERIOD = "minperiod";
    public static final String FASTPERIOD = "fastperiod";
    public static final String SLOWPERIOD = "slowperiod";
    public static final String FASTTHRESHOLD = "fastthreshold";
    public static final String SLOWTHRESHOLD = "slowthreshold";

    public static final String WAVELENGTH = "wavelength";
    public static final String SPECCONDTEMPCO = "speccondtempco";
    public static final String SENSOR_CHANNEL = "sensorchannel";

    /**
     * These names have no underscore in either name or value; GAINSAVAILABLE below puts its words
     * in the other order and is a different string from AVAILABLEGAINS.
     */
    public static final String AVAILABLEMODES = "availablemodes";
    public static final String AVAILABLEGAINS = "availablegains";
    public static final String AVAILABLETYPES = "availabletypes";
    public static final String AVAILABLEFASTPERIODS = "availablefastperiods";

    public static final String MODE = "mode";
    public static final String DURATION = "duration";

    public static final String LABEL = "label";
    public static final String NAME = "name";
    public static final String SENSOR = "sensor";
    public static final String FWTYPE = "fwtype";
    public static final String HW = "hw";
    public static final String FW = "fw";
    public static final String LOCK = "lock";
    public static final String SIMULATION = "simulation";
    public static final String FWLOCK = "fwlock";
    public static final String ID = "id";
    public static final String STATE = "state";
    public static final String DATA = "data";
    public static final String SIZE = "size";
    public static final String BSL = "bsl";
    public static final String ALL = "all";
    public static final String CPU = "cpu";
    public static final String PCB = "pcb";
    public static final String PCBA = "pcba";
    public static final String EEPROM = "eeprom";
    public static final String FRAM = "fram";
    public static final String NVRAM = "nvram";
    public static final String MCU = "mcu";
    public static final String SAMPLINGPERIOD = "samplingperiod";
    public static final String OPERATINGTIME = "operatingtime";
    public static final String DATETIME = "datetime";

    /**
     * This block lowercases each name and removes any underscores, for example DATASET_LIST is
     * datasetlist and SAMPLE_COUNT is samplecount.
     */
    public static final String MEMORYUSERSIZE = "memoryusersize";
    public static final String INPUTTIMEOUT = "inputtimeout";
    public static final String COMMANDTIMEOUT = "commandtimeout";
    public static final String DATASET = "dataset";
    public static final String DATASET_LIST = "datasetlist";
    public static final String SCHEDULE = "schedule";
    public static final String ENABLED = "enabled";
    public static final String OUTPUT_MODE = "outputmode";
    public static final String STORAGE = "storage";
    public static final String STORAGE_MODE = "storagemode";
    public static final String POWEROFFDELAY = "poweroffdelay";
    public static final String POWERONDELAY = "powerondelay";
    public static final String INRUSHOFFSETTIME = "inrushoffsettime";
    public static final String POWERUPTIME = "poweruptime";
    public static final String POWERDOWNTIME = "powerdowntime";
    public static final String INRUSH_ENERGY = "inrushenergy";
    public static final String PROTOCOL = "protocol";
    public static final String SENSOR_CODE = "sensorcode";
    public static final String AVAILABLE_PROTOCOLS = "availableprotocols";
    public static final String CHANNEL_LIST = "channellist";
    public static final String SCHEDULE_LIST = "schedulelist";
    public static final String CONFIG = "config";
    public static final String CONFIG_LIST = "configlist";
    public static final String GROUP = "group";
    public static final String GROUP_LIST = "grouplist";
    public static final String SAMPLE_COUNT = "samplecount";
    public static final String CHANNEL_LABEL = "channellabel";
    public static final String SCHEDULE_LABEL = "schedulelabel";
    public static final String SCHEDULE_TYPE = "scheduletype";
    public static final String LATENCY = "latency";
    public static final String INTEGRATIONTIME = "integrationtime";

    /**
     * NONE equals Values.NONE; ALLOWED and DENIED are the two strings Permission returns and
     * tests, and they equal Values.PERMISSION_ALLOWED and Values.PERMISSION_DENIED.
     */
    public static final String NONE = "none";
    public static final String PERMISSION = "permission";
    public static final String ALLOWED = "allowed";
    public static final String DENIED = "denied";

    public static final String STARTACTION = "startaction";
    public static final String STARTTIME = "starttime";
    /**
     * The value of STARTIMMEDIATELY is startimmediate, so text built from the field name instead
     * of this constant would not match it.
     */
    public static final String STARTIMMEDIATELY = "startimmediate";
    public static final String AUX1_ACTIVE = "aux1_active";

    public static final String ENDACTION = "endaction";
    public static final String ENDTIME = "endtime";

    public static final String MEASUREMENTCOUNT = "measurementcount";
    public static final String EVENT_COUNT = "eventcount";
    public static final String USERPERIODLIMIT = "userperiodlimit";
    public static final String FACTORYPERIODLIMIT = "factoryperiodlimit";

    public static final String CRC = "crc";
    public static final String OFFSETFROMUTC = "offsetfromutc";
    public static final String CLEARCONFIG = "clearconfig";
    public static final String RESET = "reset";
    public static final String CLEANMEMORY = "cleanmemory";
    public static final String CREATE = "create";
    public static final String DELETE = "delete";

    /**
     * ERASE holds the same string as Values.ERASE; ERASEMEMORY and ERASEALL further on are
     * separate words, not forms built from it.
     */
    public static final String ERASE = "erase";
    public static final String CLEAR = "clear";
    public static final String DUMP = "dump";
    public static final String RESTORE = "restore";
    public static final String SAVE = "save";
    public static final String STORE = "store";
    public static final String DATETIMEFORMAT = "datetimeformat";
    public static final String AUX1_ENABLED = "aux1_enabled";
    public static final String MAX_COUNT = "maxcount";
    public static final String ERASEMEMORY = "erasememory";

    public static final String WARNING = "warning";
    public static final String CELLCOUNT = "cellcount";
    public static final String READTIME = "readtime";
    public static final String READOUTTIME = "readouttime";
    public static final String CASTDETECTION = "castdetection";
    /**
     * The two threshold keys are long joined strings that differ from CASTDETECTION only by their
     * suffixes, castdetectionconductivitythreshold and castdetectionpressurethreshold.
     */
    public static final String CAST_DETECTION_CONDUCTIVITY_THRESHOLD = "castdetectionconductivitythreshold";
    public static final String CAST_DETECTION_PRESSURE_THRESHOLD = "castdetectionpressurethreshold";
    public static final String AVGSOUNDSPEED = "avgsoundspeed";
    public static final String PRESSURE_RATING = "pressurerating";
    public static final String BINSIZE = "binsize";

    public static final String DATATYPE = "datatype";
    public static final String PASSTHROUGH = "passthrough";
    public static final String BAUDRATE = "baudrate";
    public static final String BYTE_START = "bytestart";
    public static final String BYTE_COUNT = "bytecount";
    public static final String AVAILABLEBAUDRATES = "availablebaudrates";

    public static final String TIMEOUT = "timeout";
    public static final String EXT = "ext";
    public static final String INT = "int";
    public static final String ERASEALL = "eraseall";

    public static final String MEASUREMENTPERIOD = "measurementperiod";
    public static final String BURSTLENGTH = "burstlength";
    public static final String BURSTINTERVAL = "burstinterval";
    public static final String BURST_COUNT = "burstcount";
    public static final String RAPID_FILL = "rapidfill";
    public static final String SLEEP_AFTER = "sleepafter";
    public static final String SENSORPOWERALWAYSON = "sensorpoweralwayson";
    public static final String AUX1_ALL = "aux1_all";
    public static final String AUX1_SETUP = "aux1_setup";
    public static final String AUX1_HOLD = "aux1_hold";
    public static final String AUX1_SLEEP = "aux1_sleep";
    public static final String CONFIRMATION = "confirmation";
    public static final String TIMETOEPISODE = "timetoepisode";

    public static final String SIDE = "side";
    public static final String POSITION = "position";
    public static final String BLEACHING = "bleaching";
    public static final String ATMOSPHERE = "atmosphere";
    public static final String ALTITUDE = "altitude";
    public static final String SALINITY = "salinity";
    public static final String DENSITY = "density";

    public static final String GAINSAVAILABLE = "gainsavailable";
    public static final String INTERVAL = "interval";
    public static final String CALTIME = "caltime";

    public static final String FULL = "full";
    public static final String USED = "used";

    /**
     * EPISODELOG and UV_LOG_EVENTS both hold episodelog, so a string switch cannot list both as
     * case labels, and text matched against one also matches the other.
     */
    public static final String EPISODELOG = "episodelog";
    public static final String UV_LOG_EVENTS = "episodelog";
    /**
     * The value of UV_DURING_SAMPLE_AQUISITION is samplingoverrides, which shares no word with the
     * field name, so the name gives no hint of the text it matches.
     */
    public static final String UV_DURING_SAMPLE_AQUISITION = "samplingoverrides";
    public static final String FETCHPOWEROFFDELAY = "fetchpoweroffdelay";
    public static final String POLLPOWEROFFDELAY = "pollpoweroffdelay";

    public static final String SENSORSETTLING = "sensorsettling";

    public static final String BAUD = "baud";
    public static final String SUPPORT = "support";

    /**
     * L2FLASH is the only value in this class with a capital letter, L2flash, so a case-sensitive
     * match needs that exact casing and lowercased input will not equal it.
     */
    public static final String L2FLASH = "L2flash";
    public static final String TAU = "tau";
    public static final String MEASURINGTIME = "measuringtime";
    public static final String SETTLINGTIME = "settlingtime";
    public static final String COUNT = "count";
    public static final String GUARD_TIME = "guardtime";
    public static final String GATE = "gate";
    public static final String POWER = "power";
    public static final String IDLE_POWER = "idlepower";

    public static final String PAROSCALDATE = "paroscaldate";

    public static final String STREAM = "stream";

    public static final String CONDITION = "condition";
    public static final String REFERENCE = "reference";

    public static final String CELL_FORMAT = "cellformat";
    public static final String ENERGY = "energy";
    public static final String EQUATION = "equation";

    public static final String PROMPT = "prompt";

    public static final String HEADER = "header";
    public static final String BOUNDARY = "boundary";
    public static final String FINAL_BOUNDARY = "finalboundary";

    public static final String ENERGY_PER_SAMPLE = "energypersample";

    /**
     * DELAY, START and COOLDOWNTIME close the list, each value being the lowercased field name.
     */
    public static final String DELAY = "delay";
    public static final String START = "start";
    public static final String COOLDOWNTIME = "cooldowntime";

}
