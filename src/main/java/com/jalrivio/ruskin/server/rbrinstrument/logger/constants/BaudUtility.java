package com.jalrivio.ruskin.server.rbrinstrument.logger.constants;

import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Class to maintain the Baudrates Utility
 * <p>
 * `BAUDS` - Lists of supported baudrates descending
 * `INTERROGATION_ORDER` - Lists of baudrates in the order they are tried when scanning serial ports.
 * `HEM_BAUDS` & `SSM_BAUDS` - Lists of baudrates supported by HEM & SSM
 */
public class BaudUtility {

    public static final int BAUD_230400 =230400;
    public static final int BAUD_115200 = 115200;
    public static final int BAUD_78600 = 78600;
    public static final int BAUD_57600 = 57600;
    public static final int BAUD_38400 = 38400;
    public static final int BAUD_19200 = 19200;
    public static final int BAUD_14400 = 14400;
    public static final int BAUD_9600 = 9600;
    public static final int BAUD_4800 = 4800;
    public static final int BAUD_2400 = 2400;
    public static final int BAUD_1200 = 1200;
    public static final int BAUD_300 = 300;
    public static final List<Integer> BAUDS  = List.of(
            BAUD_230400,
            BAUD_115200,
            BAUD_57600,
            BAUD_19200, BAUD_9600, BAUD_4800, BAUD_2400, BAUD_1200
    );
    /**
     * Same rates as BAUDS, but 19200 is tried before 57600. Keep this order separate from BAUDS,
     * which must stay descending.
     */
    public static final List<Integer> INTERROGATION_ORDER  = List.of(
            BAUD_230400,
            BAUD_115200,
            BAUD_19200,
            BAUD_57600,
            BAUD_9600, BAUD_4800, BAUD_2400, BAUD_1200
    );
    /**
     * Baud rates supported by HEM.
     */
    public static final List<Integer> HEM_BAUDS = List.of(BAUD_300, BAUD_1200, BAUD_2400, BAUD_4800, BAUD_9600, BAUD_19200,
            BAUD_38400, BAUD_57600, BAUD_115200);

    /**
     * Baud rates supported by SSM.
     */
    public static final List<Integer> SSM_BAUDS = List.of(BAUD_300, BAUD_1200, BAUD_2400, BAUD_4800, BAUD_9600, BAUD_19200);

    /**
     * Default baudrates supported by the Sensor Gen 4 devices on serial port.
     */
    public static final List<Integer> DEFAULT_SEN4_BAUDS = List.of(
            BAUD_230400,
            BAUD_115200,
            BAUD_57600,
            BAUD_19200, BAUD_9600, BAUD_4800);

    /**
     * Priority wise baud rates of Sensor Gen 2 Devices.
     */
    public static final List<Integer> DEFAULT_SENSOR_GEN2_BAUDS = List.of(BAUD_9600, BAUD_4800, BAUD_2400, BAUD_1200);
    /**
     * The int[] copies must list the same rates in the same order as the List above; nothing keeps
     * them in step.
     */
    public static final int[] DEFAULT_SENSOR_GEN2_BAUDS_ARRAY = new int[]{BAUD_9600, BAUD_4800, BAUD_2400, BAUD_1200};
    /**
     * Priority wise baud rates of Sensor Gen 3 Devices.
     */
    public static final List<Integer> DEFAULT_SENSOR_GEN3_BAUDS = List.of(BAUD_115200, BAUD_19200, BAUD_9600, BAUD_4800,
            BAUD_2400, BAUD_1200);
    public static final int[] DEFAULT_SENSOR_GEN3_BAUDS_ARRAY = new int[]{BAUD_115200, BAUD_19200, BAUD_9600, BAUD_4800,
            BAUD_2400, BAUD_1200};
    public static final int[] DEFAULT_SENSOR_GEN3_CHLA_TU_OPH_BAUDS = new int[]{BAUD_115200, BAUD_19200, BAUD_9600,
                    BAUD_4800};
    /**
     * Default baud rates of Gen 2 devices.
     */
    public static final List<Integer> DEFAULT_GEN2_BAUDS = List.of(BAUD_115200, BAUD_19200, BAUD_9600,
            BAUD_4800, BAUD_2400, BAUD_1200);
    public static final int[] DEFAULT_GEN2_BAUDS_ARRAY = new int[]{BAUD_115200, BAUD_19200, BAUD_9600,
            BAUD_4800, BAUD_2400, BAUD_1200};
    /**
     * Baud rates used for uploading FW over the serial port.
     */
    public static final List<Integer> SERIAL_FW_UPDATE_BAUDS = List.of(BAUD_115200, BAUD_19200, BAUD_9600);
    public static final int[] SERIAL_FW_UPDATE_BAUDS_ARRAY = new int[]{BAUD_115200, BAUD_19200, BAUD_9600};

    private BaudUtility() {
        // NOOP
    }

    /**
     * Returns the maximum supported baudrate.
     *
     * @return maximum baudrate supported.
     */
    public static int getMaximumSupportedBaudRate() {
        // Matches the first entry of BAUDS; update both together.
        return BAUD_230400;
    }

    /**
     * Determines the response time multiplier for a given baud rate
     *
     * @param baudRate baud rate of logger
     * @return multiplier
     */
    public static int getResponseTimeMultiplier(final int baudRate) {
        // Slower links get longer response timeouts: 300 gives 5, 1200 gives 3, 2400 gives 2, and
        // every other rate, including unlisted ones, gives 1.
        switch (baudRate) {
            case BAUD_300:
                return 5;
            case BAUD_1200:
                return 3;
            case BAUD_2400:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Tells whether the given baudrate can be supported or not.
     *
     * @param baudRate baud rate to check
     * @return true if the baud rate is in {@link #BAUDS}
     */
    public static boolean isSupportedRate(final int baudRate) {
        // Only BAUDS counts, so 300, 14400, 38400 and 78600 are reported unsupported even though
        // constants exist for them.
        return BAUDS.contains(baudRate);
    }

    /**
     * Returns a new array sorted high to low, e.g. {9600, 115200, 19200} becomes {115200, 19200,
     * 9600}; duplicates are kept.
     */
    public static int[] sortDescending(final int[] baudRates) {
        return IntStream.of(baudRates).boxed().sorted(Collections.reverseOrder()).mapToInt(Integer::intValue).toArray();
    }
}
