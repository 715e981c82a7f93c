/*
 * Gathers public string constants that each name one key, so code that reads or writes keyed data
 * can share a single spelling for it. The class has no state and no methods, and every member is
 * an independent static final String. Constants sit in letter-headed groups: first a run headed A
 * to W, then a second run headed AA to XX. A letter can appear in both runs, so search both before
 * adding a key. Several keys differ only in case or separators, such as baudrate, baudRate and
 * baud, and each spelling is a separate constant.
 */
package com.jalrivio.ruskin.data.configuration.json.key;

/**
 * Every field is a compile-time constant, so the Java compiler copies each value into the classes
 * that use it; after changing a value, recompile those classes or they keep the old string.
 */
public class ConfigurationKey {

    /**
     * A
     */
    public final static String A0 = "a0";
    /**
     * a0 to a3 form an indexed run like c0 to c3 and x0 to x5 below; the digit is part of the key
     * text, so each index has its own constant and a new index needs a new field.
     */
    public final static String A1 = "a1";
    public final static String A2 = "a2";
    public final static String A3 = "a3";
    public final static String ATMOSPHERE = "atmosphere";
    /**
     * Keys in this first run are mostly lowercase words run together, while the brightness,
     * dateTime, enableLed and kOrigin keys use camelCase; match input against the exact value, not
     * the constant name.
     */
    public static final String AVAILABLEFASTPERIODS = "availablefastperiods";
    public static final String AGGREGATE = "aggregate";
    public static final String ADDRESS = "address";



    /**
     * B
     */
    public final static String BRIGHTNESS_INCREASE = "brightnessIncrease";
    /**
     * Each brightness direction has a base key and a step key formed by adding Step, e.g.
     * brightnessIncrease becomes brightnessIncreaseStep and brightnessDecrease becomes
     * brightnessDecreaseStep.
     */
    public final static String BRIGHTNESS_INCREASE_STEP = "brightnessIncreaseStep";
    public final static String BRIGHTNESS_DECREASE = "brightnessDecrease";
    public final static String BRIGHTNESS_DECREASE_STEP = "brightnessDecreaseStep";
    public final static String BATTERYFORMFACTOR = "batteryformfactor";
    public final static String BATTERYTYPE = "batterytype";
    /**
     * burstlength and burstinterval are whole keys of their own, separate from the plain burst key
     * in the BB group.
     */
    public final static String BURSTLENGTH = "burstlength";
    public final static String BURSTINTERVAL = "burstinterval";



    /**
     * C
     */
    public final static String CO = "c0";
    public final static String C1 = "c1";
    public final static String C2 = "c2";
    public final static String C3 = "c3";
    public final static String CELLCOUNT = "cellcount";
    public final static String CASTDETECTION = "castdetection";
    public final static String CONTROLBITS = "controlbits";



    /**
     * D
     */
    public final static String DATETIME = "dateTime";
    /**
     * ddsampling and the plain sampling key in the S group are distinct strings.
     */
    public final static String DDSAMPLING = "ddsampling";



    /**
     * E
     */
    public final static String ENABLE_LED = "enableLed";
    /**
     * endtime matches the spelling pattern of starttime in the SS group: both are lowercase with
     * no separator.
     */
    public final static String ENDTIME = "endtime";



    /**
     * F
     */
    public final static String FASTPERIOD = "fastperiod";
    /**
     * This lowercase fastthreshold is a different key from the camelCase fastThreshold in
     * ScheduleKey, just as fastperiod differs from fastPeriod.
     */
    public final static String FASTTHRESHOLD = "fastthreshold";
    public final static String FEBAUD = "febaud";
    public final static String FETCHPOWEROFFDELAY = "fetchpoweroffdelay";
    public final static String FIRMWARE = "firmware";



    /**
     * G
     */
    public final static String GAINSINUSE = "gainsinuse";



    /**
     * H
     */
    public final static String HARDWARE = "hardware";



    /**
     * I
     */
    public static final String ID = "id";
    /**
     * integrationinterval is separate from the bare integration key and from integrationTime in
     * the II group.
     */
    public static final String INTEGRATIONINTERVAL = "integrationinterval";
    public static final String INTERGRATIONPULSES = "integrationpulses";



    /**
     * K
     */
    public static final String K_FACTOR_ORIGIN = "kOrigin";



    /**
     * L
     */
    public final static String LONG_NAME = "longname";
    public final static String LATENCY = "latency";
    /**
     * Pairs with uppergainthreshold under U; both are lowercase and run together.
     */
    public static final String LOWERGAINTHRESHOLD = "lowergainthreshold";



    /**
     * M
     */
    public final static String MEASUREMENTAVERAGE = "measurementaverage";
    public final static String MODULE = "module";
    public final static String MODEL = "model";
    public final static String MULTISERIAL = "multiserial";
    public final static String MEMORYUSERSIZE = "memoryusersize";
    public static final String MODE = "mode";
    /**
     * Despite the underscore in the constant names, measurementperiod and measurementcount have no
     * separator. ScheduleKey's MEASUREMENT_PERIOD and MEASUREMENT_COUNT hold the camelCase forms,
     * so constants from the two classes are not interchangeable.
     */
    public static final String MEASUREMENT_PERIOD = "measurementperiod";
    public static final String MEASUREMENT_COUNT = "measurementcount";
    public static final String MEMFORMAT = "memformat";
    public static final String MEMINFO = "meminfo";
    /**
     * max and min are bare keys; the A2D limits use maxA2D and minA2D in the MM group.
     */
    public static final String MAX = "max";
    public static final String MIN = "min";



    /**
     * N
     */
    public final static String NOMINALGAINVALUE = "nominalgainvalue";



    /**
     * O
     */
    public final static String OFFSET = "offset";
    public final static String OFFSETFROMUTC = "offsetfromutc";
    public final static String OUTPUTFORMAT = "outputformat";



    /**
     * P
     */
    public final static String POWERSTATUS = "powerstatus";
    public final static String PRODUCT = "product";
    public final static String PRODUCTNAME = "productname";
    public final static String PERMISSION = "permission";



    /**
     * R
     */
    public final static String READTIME = "readtime";
    /**
     * The plural regimes and the singular regime are separate keys; a lookup under one never
     * matches the other.
     */
    public final static String REGIMES = "regimes";
    public final static String REGIME = "regime";
    public final static String REFERENCE = "reference";
    public final static String RANGING = "ranging";
    public final static String REVISION = "revision";



    /**
     * S
     */
    public final static String SENSORSETTLING = "sensorsettling";
    public final static String SERIAL = "serial";
    public final static String SENSORTYPE = "sensortype";
    public final static String SETTINGS = "settings";
    public final static String SAMPLINGPERIOD = "samplingperiod";
    /**
     * scalingfactor here and scalingFactor in the SS group differ only in the case of one letter,
     * which is enough to make them different keys.
     */
    public final static String SCALINGFACTOR = "scalingfactor";
    public static final String SENSORPOWERALWAYSON = "sensorpoweralwayson";
    public static final String SAMPLING = "sampling";
    public static final String SLOWPERIOD = "slowperiod";
    public static final String SLOWTHRESHOLD = "slowthreshold";
    public static final String STATUS = "status";
    public static final String STORAGE = "storage";
    public static final String SCHEDULED = "scheduled";



    /**
     * T
     */
    public final static String TIDE = "tide";
    public final static String THRESHOLDDOWN = "thresholddown";
    public final static String THRESHOLDING = "thresholding";
    public final static String THRESHOLDUP = "thresholdup";
    /**
     * timeout is distinct from commandTimeout and inputtimeout, which carry their own prefixes.
     */
    public static final String TIMEOUT = "timeout";
    public static final String TABLE = "table";



    /**
     * U
     */
    public final static String USERPERIODLIMIT = "userperiodlimit";
    /**
     * Pairs with lowergainthreshold under L.
     */
    public static final String UPPERGAINTHRESHOLD = "uppergainthreshold";



    /**
     * V
     */
    public final static String VERSION = "version";



    /**
     * W
     */
    public final static String WIFI = "wifi";



    /**
     * AA
     */
    public static final String A2DFULLSCALEVALUE = "a2dfullscalevalue";
    /**
     * Pairs with a2dfullscalevalue just above; both keep the digit-bearing prefix a2d in
     * lowercase.
     */
    public static final String A2DZEROVALUE = "a2dzerovalue";
    public static final String ALTITUDE = "altitude";
    /**
     * The aux1 keys keep an underscore inside the value itself, from aux1_setup to aux1_state,
     * unlike the run-together keys elsewhere in the class.
     */
    public static final String AUX1_SETUP = "aux1_setup";
    public static final String AUX1_ACTIVE = "aux1_active";
    public static final String AUX1_SLEEP = "aux1_sleep";
    public static final String AUX1_HOLD = "aux1_hold";

    public static final String AUX1_STATE = "aux1_state";
    public static final String AVERAGE = "average";
    /**
     * The value is avgsoundspeed, which is not the constant name lowercased, so look up this key
     * by its value.
     */
    public static final String AVERAGE_SOUND_SPEED = "avgsoundspeed";
    public static final String ANALOGSETTLINGTIME = "analogsettlingtime";
    public static final String ANALOGREADTIME = "analogreadtime";


    /**
     * BB
     */
    public static final String BPR = "bpr";
    public static final String BURST = "burst";
    public static final String BINSIZE = "binsize";
    /**
     * baudrate, baudRate and baud are three distinct keys that differ only in case or length; pick
     * the one whose exact spelling the data uses.
     */
    public static final String BAUDRATE = "baudrate";
    public static final String BAUD_RATE = "baudRate";
    public static final String BAUD = "baud";
    public static final String BEC = "bec";
    public static final String BLE = "ble";
    public static final String BODY = "body";
    /**
     * boundary here and in ScheduleKey are the same text, while the final variant differs:
     * finalboundary in the FF group versus finalBoundary in ScheduleKey.
     */
    public static final String BOUNDARY = "boundary";

    /**
     * CC
     */
    public static final String CALIBRATION = "calibration";
    public static final String COMMAND = "command";
    public static final String CODE = "code";
    public static final String COMMANDS = "commands";
    public static final String COMMAND_STRING = "commandString";
    /**
     * commandTimeout and commandString are camelCase, unlike the single-word command, commands and
     * code keys around them.
     */
    public static final String COMMAND_TIMEOUT = "commandTimeout";
    public static final String CONFIRMATION = "confirmation";
    public static final String CONDUCTIVITY = "conductivity";
    public static final String CONFIGURATION = "configuration";
    public static final String CONTINUOUS = "continuous";
    public static final String CHANNEL_LIST = "channelList";
    public static final String CHANNEL_COUNT = "channelCount";
    public static final String CONTROL = "control";
    public static final String CONDITION = "condition";
    public static final String COUNT = "count";
    public static final String CHANNEL = "channel";
    public static final String CHANNELS = "channels";
    /**
     * channellist is all lowercase, while channelList a few lines above is camelCase; both exist
     * as separate keys.
     */
    public static final String CHANNELLIST = "channellist";
    public static final String CRYSTALSETTLING = "crystalsettling";
    /**
     * crystalSettlingTime is a different key from crystalsettling on the line above, differing in
     * case and in the Time suffix.
     */
    public static final String CRYSTAL_SETTLING_TIME = "crystalSettlingTime";

    /**
     * DD
     */
    public static final String DENSITY = "density";
    public static final String DELAY = "delay";
    public static final String DEPLOYMENT = "deployment";
    public static final String DEVICE_ID = "deviceId";
    public static final String DUTY_CYCLE = "dutyCycle";
    /**
     * dutycycle and dutyCycle on the line above differ only in case and are kept as two constants.
     */
    public static final String DUTYCYCLE = "dutycycle";
    public static final String DIRECTION = "direction";
    public static final String DATE = "date";
    public static final String DURATION = "duration";
    public static final String DISABLE_LED = "disableLed";
    /**
     * Pairs with increaseA2D and increasePercent in the II group; each decrease key has an
     * increase key with the same suffix.
     */
    public static final String DECREASE_A2D = "decreaseA2D";
    public static final String DECREASE_PERCENT = "decreasePercent";
    public static final String DATA_ACQUISITION_NUM_OF_PULSES = "dataAcquisitionNumOfPulses";

    /**
     * EE
     */
    public static final String ENABLE = "enable";
    /**
     * enable and enabled differ by one letter and are separate keys.
     */
    public static final String ENABLED = "enabled";
    public static final String EQUATION = "equation";
    public static final String EXTERNAL = "external";


    /**
     * FF
     */
    public static final String FASTAVERAGE = "fastaverage";
    /**
     * Together with fastaverage above, the fastwave, fasttide, fastcontinuous and fastburst keys
     * each put fast before a key that also exists bare: average, wave, tide, continuous and burst.
     */
    public static final String FASTWAVE = "fastwave";
    public static final String FASTTIDE = "fasttide";
    public static final String FASTCONTINUOUS = "fastcontinuous";
    public static final String FASTBURST = "fastburst";
    public static final String FINAL_BOUNDARY = "finalboundary";
    public static final String FLAGS = "flags";
    public static final String FWLOCK = "fwlock";
    public static final String FWTYPE = "fwtype";



    /**
     * GG
     */
    public static final String GAIN = "gain";
    public static final String GATE = "gate";
    public static final String GAINVALUEFORMAT = "gainvalueformat";
    public static final String GAINSWITCHINGDELAY = "gainswitchingdelay";
    /**
     * The gain configuration and gain search keys use camelCase, unlike gain, gainvalueformat and
     * gainswitchingdelay above.
     */
    public static final String GAIN_CONFIGURATIONS = "gainConfigurations";
    public static final String GAIN_SEARCH_FLAGS = "gainSearchFlags";
    public static final String GAIN_SEARCH_NUMBER_OF_SAMPLES = "gainSearchNumberOfSamples";



    /**
     * II
     */
    public static final String INDEX = "index";
    public static final String INTERVAL = "interval";
    public static final String INTEGRATION = "integration";
    public static final String INTEGRATION_TIME = "integrationTime";
    public static final String INTERNAL = "internal";
    public static final String INPUTTIMEOUT = "inputtimeout";
    /**
     * increaseA2D keeps A2D in capitals inside the value, as do decreaseA2D, maxA2D and minA2D.
     */
    public static final String INCREASE_A2D = "increaseA2D";
    public static final String INCREASE_PERCENT = "increasePercent";
    public static final String INITIALGAINVALUE = "initialgainvalue";


    /**
     * LL
     */
    public static final String LED_OFF = "ledOff";
    public static final String LED_ON = "ledOn";
    public static final String LABEL = "label";
    /**
     * ledDAC keeps DAC in capitals inside the value, so a lowercase leddac would not match.
     */
    public static final String LEDDAC = "ledDAC";
    public static final String LED_STATUS = "ledStatus";

    /**
     * MM
     */
    public static final String MIN_SAMPLING_PERIOD = "minSamplingPeriod";
    public static final String MIN_DURATION_RESOLUTION = "minDurationResolution";
    public static final String MIN_POWER_THRESHOLD = "minPowerThreshold";
    /**
     * The value manualgain drops the underscore that the constant name has.
     */
    public static final String MANUAL_GAIN = "manualgain";
    public static final String MAXA2D = "maxA2D";
    public static final String MINA2D = "minA2D";
    /**
     * measurementAverage is camelCase and differs from measurementaverage in the M group; both
     * constants exist.
     */
    public static final String MEASUREMENT_AVERAGE = "measurementAverage";


    /**
     * PP
     */
    public static final String POT = "pot";
    public static final String PWM = "pwm";
    public static final String PART = "part";
    public static final String PCBA = "pcba";
    public static final String POWER = "power";
    public static final String PERIOD = "period";
    public static final String POWERSUPPLY = "powersupply";
    public static final String PRESSURE = "pressure";
    /**
     * powerOnDelay and powerOffDelay are camelCase, unlike fetchpoweroffdelay in the F group and
     * poweruptime below.
     */
    public static final String POWER_ON_DELAY = "powerOnDelay";
    public static final String POWER_OFF_DELAY = "powerOffDelay";
    public static final String PRESSURE_RANGE = "pressureRange";
    public static final String POWER_UP_TIME = "poweruptime";
    public static final String PROMPT = "prompt";
    /**
     * The value pauseresume is all lowercase, while ScheduleKey.PAUSE_RESUME holds pauseResume.
     */
    public static final String PAUSE_RESUME_FEATURE = "pauseresume";



    /**
     * QQ
     */
    public static final String QI_CHARGING = "qi";


    /**
     * RR
     */
    public static final String RESPONSE = "response";
    public static final String REPORT = "report";
    /**
     * readTime is camelCase and differs from readtime in the R group.
     */
    public static final String READ_TIME = "readTime";


    /**
     * SS
     */
    public static final String SPECIFIC_CONDUCTIVITY_TEMPERATURE_COEFFICIENT = "speccondtempco";
    public static final String SALINITY = "salinity";
    public static final String SCALING_FACTOR = "scalingFactor";
    /**
     * serialNumber and the bare serial key in the S group are separate keys.
     */
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String STATE = "state";
    public static final String START = "start";
    public static final String STARTTIME = "starttime";
    public static final String STREAM = "stream";
    public static final String STREAMSERIAL = "streamserial";
    public static final String STREAMUSB = "streamusb";
    public static final String SLOPE = "slope";
    /**
     * sensorSettlingTime differs from sensorsettling in the S group; settlingTime below is a
     * third, unprefixed key.
     */
    public static final String SENSOR_SETTLING_TIME = "sensorSettlingTime";
    public static final String SETTLING_TIME = "settlingTime";
    public static final String SLOT = "slot";
    public static final String SIZE = "size";
    public static final String SLOW_ADC_ODR_SETTING = "slowAdcOdrSetting";
    public static final String SLOW_READ_TIME = "slowReadTime";
    public static final String SLOW_SETTLING_TIME = "slowSettlingTime";
    /**
     * The fast ADC, read and settling keys sit here beside their slow counterparts rather than
     * under F. Each fast value is the slow one with slow replaced by fast, e.g. slowReadTime and
     * fastReadTime.
     */
    public static final String FAST_ADC_ODR_SETTING = "fastAdcOdrSetting";
    public static final String FAST_READ_TIME = "fastReadTime";
    public static final String FAST_SETTLING_TIME = "fastSettlingTime";
    public static final String SENSOR = "sensor";
    public static final String SAMPLE_TIME = "sampletime";


    /**
     * TT
     */
    public static final String TWISTACTIVATION = "twistactivation";
    public static final String TEMPERATURE = "temperature";
    /**
     * FileKey.TYPE and MechanicalKey.TYPE hold the same text type, so the three constants compare
     * equal as strings and match the same key.
     */
    public static final String TYPE = "type";

    /**
     * UU
     */
    public static final String USB = "usb";
    public static final String UVANTIFOULING = "uvantifouling";


    /**
     * VV
     */
    public static final String VALUE = "value";
    public static final String VISIBILITY = "visibility";



    /**
     * WW
     */
    public static final String WAVE = "wave";



    /**
     * XX
     */
    public static final String X0 = "x0";
    /**
     * The x run holds six keys, x0 through x5, two more than the a and c runs.
     */
    public static final String X1 = "x1";
    public static final String X2 = "x2";
    public static final String X3 = "x3";
    public static final String X4 = "x4";
    public static final String X5 = "x5";



}
