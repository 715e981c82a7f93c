/*
 * Defines the catalogue of logger event kinds, each pairing a numeric type code with a display
 * name, a short code whose prefix (ERR, INFO, WARN, DIAG) sets its severity, and a group used for
 * filtering. A static block indexes every constant by name, short code and type code, so text or
 * packet words map back to a constant, with UNKNOWN as the fallback when nothing matches. Severity
 * comes from the short-code prefix while trace status comes from a fixed set, so group and
 * severity are independent.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum L2EventType {
    // @formatter:off
    UNKNOWN(0, Messages.L2_EVENT_UNKNOWN, "ERR-0", L2EventGroup.ERROR), //$NON-NLS-1$

    // RSK xml options (programmed)
    TIME(1, Messages.L2_EVENT_TIME, "INFO-1", L2EventGroup.SCHEDULE), //$NON-NLS-1$
    STOP(2, Messages.L2_EVENT_STOP, "INFO-2", L2EventGroup.SCHEDULE),  //$NON-NLS-1$

    // Errors
    RUNTIME(3, Messages.L2_EVENT_RUNTIME, "ERR-3", L2EventGroup.ERROR), //$NON-NLS-1$
    RESTART(4, Messages.L2_EVENT_RESTART, "ERR-4", L2EventGroup.ERROR), //$NON-NLS-1$
    RECOVERY(5, Messages.L2_EVENT_RECOVERY, "ERR-5", L2EventGroup.ERROR), //$NON-NLS-1$
    RECOVERY_FAIL1(6, Messages.L2_EVENT_RECOVERY_FAIL1, "ERR-6", L2EventGroup.ERROR), //$NON-NLS-1$
    RECOVERY_FAIL2(7, Messages.L2_EVENT_RECOVERY_FAIL2, "ERR-7", L2EventGroup.ERROR), //$NON-NLS-1$
    RECOVERY_FAIL3(8, Messages.L2_EVENT_RECOVERY_FAIL3, "ERR-8", L2EventGroup.ERROR), //$NON-NLS-1$
    RTC_ALARM(9, Messages.L2_EVENT_RTC_ALARM, "ERR-9", L2EventGroup.ERROR), //$NON-NLS-1$
    RECOVERY_FAIL4(10, Messages.L2_EVENT_RECOVERY_FAIL4, "ERR-10", L2EventGroup.ERROR), //$NON-NLS-1$
    RECOVERY_FAIL5(11, Messages.L2_EVENT_RECOVERY_FAIL5, "ERR-11", L2EventGroup.ERROR), //$NON-NLS-1$
    FINISHED(12, Messages.L2_EVENT_FINISHED, "INFO-12", L2EventGroup.SCHEDULE), //$NON-NLS-1$
    BST_START(13, Messages.L2_EVENT_BST_START, "DIAG-13", L2EventGroup.BURST), //$NON-NLS-1$

    WAVE_START(14, Messages.L2_EVENT_WAVE_START, "DIAG-14", L2EventGroup.WAVE), //$NON-NLS-1$
    POWER_USB(15, Messages.L2_EVENT_POWER_USB, "WARN-15", L2EventGroup.POWER), //$NON-NLS-1$
    STREAM_OFF(16, Messages.L2_EVENT_STREAM_OFF, "DIAG-16", L2EventGroup.STREAMING),  //$NON-NLS-1$
    STREAM_USB(17, Messages.L2_EVENT_STREAM_USB, "DIAG-17", L2EventGroup.STREAMING), //$NON-NLS-1$
    STREAM_SERIAL(18, Messages.L2_EVENT_STREAM_SERIAL, "DIAG-18", L2EventGroup.STREAMING), //$NON-NLS-1$
    STREAM_BOTH(19, Messages.L2_EVENT_STREAM_BOTH, "DIAG-19", L2EventGroup.STREAMING), //$NON-NLS-1$
    THRESH_START(20, Messages.L2_EVENT_THRESH_START, "DIAG-20", L2EventGroup.THRESHOLD), //$NON-NLS-1$
    THRESH_PAUSE(21, Messages.L2_EVENT_THRESH_PAUSE, "DIAG-21", L2EventGroup.THRESHOLD), //$NON-NLS-1$
    POWER_INTERNAL(22, Messages.L2_EVENT_POWER_INTERNAL, "WARN-22", L2EventGroup.POWER), //$NON-NLS-1$
    POWER_EXTERNAL(23, Messages.L2_EVENT_POWER_EXTERNAL, "WARN-23", L2EventGroup.POWER), //$NON-NLS-1$

    TWIST_START(24, Messages.L2_EVENT_TWIST_START, "DIAG-24", L2EventGroup.TWIST), //$NON-NLS-1$
    TWIST_PAUSE(25, Messages.L2_EVENT_TWIST_PAUSE, "DIAG-25", L2EventGroup.TWIST), //$NON-NLS-1$
    WIFI_ON(26, Messages.L2_EVENT_WIFI_ON, "DIAG-26", L2EventGroup.WIFI), //$NON-NLS-1$
    WIFI_OFF(27, Messages.L2_EVENT_WIFI_OFF, "DIAG-27", L2EventGroup.WIFI), //$NON-NLS-1$
    REGIMES_WAITING(28, Messages.L2_EVENT_REGIMES_WAITING, "INFO-28", L2EventGroup.REGIME), //$NON-NLS-1$
    REGIMES_1(29, Messages.L2_EVENT_REGIMES_1, "INFO-29", L2EventGroup.REGIME), //$NON-NLS-1$
    REGIMES_2(30, Messages.L2_EVENT_REGIMES_2, "INFO-30", L2EventGroup.REGIME), //$NON-NLS-1$
    REGIMES_3(31, Messages.L2_EVENT_REGIMES_3, "INFO-31", L2EventGroup.REGIME), //$NON-NLS-1$
    REGIMES_BIN(32, Messages.L2_EVENT_REGIMES_BIN, "DIAG-32", L2EventGroup.REGIME), //$NON-NLS-1$
    PROFILES_UPCAST(33, Messages.L2_EVENT_PROFILES_UPCAST, "DIAG-33", L2EventGroup.PROFILE), //$NON-NLS-1$
    PROFILES_DOWNCAST(34, Messages.L2_EVENT_PROFILES_DOWNCAST, "DIAG-34", L2EventGroup.PROFILE), //$NON-NLS-1$
    PROFILES_END(35, Messages.L2_EVENT_PROFILES_END, "DIAG-35", L2EventGroup.PROFILE), //$NON-NLS-1$
    BATTERY_FAILED(36, Messages.L2_EVENT_BATTERY_FAILED, "WARN-36", L2EventGroup.SCHEDULE), //$NON-NLS-1$
    DIRECTIONAL_FAST(37, Messages.L2_EVENT_DIRECTIONAL_FAST, "DIAG-37", L2EventGroup.SCHEDULE), //$NON-NLS-1$
    DIRECTIONAL_SLOW(38, Messages.L2_EVENT_DIRECTIONAL_SLOW, "DIAG-38", L2EventGroup.SCHEDULE), //$NON-NLS-1$
    ENERGY_USED_INTERNAL(39, Messages.L2_EVENT_ENERGY_USED_INTERNAL, "DIAG-39", L2EventGroup.POWER), //$NON-NLS-1$
    ENERGY_USED_EXTERNAL(40, Messages.L2_EVENT_ENERGY_USED_EXTERNAL, "DIAG-40", L2EventGroup.POWER), //$NON-NLS-1$
    DEVICE_RESULT(41, Messages.L2_EVENT_DEVICE_RESULT, "DIAG-41", L2EventGroup.DEVICE), //$NON-NLS-1$
    RESUME(42, Messages.L2_EVENT_RESUME, "DIAG-42", L2EventGroup.TWIST), //$NON-NLS-1$
    PAUSE(43, Messages.L2_EVENT_PAUSE, "DIAG-43", L2EventGroup.TWIST), //$NON-NLS-1$
    FE_BUS_RECOVERY(44, Messages.L2_EVENT_FE_BUS_RECOVERY, "ERR-44", L2EventGroup.ERROR), //$NON-NLS-1$
    /**
     * Codes 45 to 47 have no constant, so getForType returns UNKNOWN for them.
     */
    STORAGE_BACKOFF(48, Messages.L2_EVENT_STORAGE_BACKOFF, "ERR-48", L2EventGroup.ERROR), //$NON-NLS-1$

    // RBC
    NONSWITCHING(300, Messages.L2_EVENT_NONSWITCHING, "DIAG-300", L2EventGroup.GAIN), //$NON-NLS-1$
    /**
     * Like NONSWITCHING, codes from 300 up exceed one byte, so getForHex can never return them;
     * they are reachable only through getForType or get.
     */
    GAIN1(301, Messages.L2_EVENT_GAIN1, "DIAG-301", L2EventGroup.GAIN), //$NON-NLS-1$
    GAIN2(302, Messages.L2_EVENT_GAIN2, "DIAG-302", L2EventGroup.GAIN), //$NON-NLS-1$
    GAIN3(303, Messages.L2_EVENT_GAIN3, "DIAG-303", L2EventGroup.GAIN), //$NON-NLS-1$
    GAIN4(304, Messages.L2_EVENT_GAIN4, "DIAG-304", L2EventGroup.GAIN), //$NON-NLS-1$
    /**
     * GAIN_CHANGE and GAIN_CHANGE_INAVG are not counted by isGainChangeEvent, so their export text
     * omits notes.
     */
    GAIN_CHANGE(305, Messages.L2_EVENT_GAIN_CHANGE, "DIAG-305", L2EventGroup.GAIN), //$NON-NLS-1$
    GAIN_CHANGE_INAVG(306, Messages.L2_EVENT_GAIN_CHANGE_INAVG, "DIAG-306", L2EventGroup.GAIN), //$NON-NLS-1$
    A2D_CAL(307, Messages.L2_EVENT_A2D_CAL, "DIAG-307", L2EventGroup.A2DCAL), //$NON-NLS-1$
    /**
     * FILTER_SPIKE sits in the POWER group but is also in TRACE_TYPES, so isTrace is true and
     * isDiagnostic false despite its DIAG prefix.
     */
    FILTER_SPIKE(308, Messages.L2_EVENT_FILTER_SPIKE, "DIAG-308", L2EventGroup.POWER), //$NON-NLS-1$
    VALVE_POSITION_MARINE(309, Messages.L2_EVENT_VALVE_POSITION_MARINE, "DIAG-309", L2EventGroup.DEVICE), //$NON-NLS-1$
    VALVE_POSITION_ATMOSPHERIC(310, Messages.L2_EVENT_VALVE_POSITION_ATMOSPHERIC, "DIAG-310", L2EventGroup.DEVICE), //$NON-NLS-1$
	VALVE_ERROR(311, Messages.L2_EVENT_VALVE_ERROR, "ERR-311", L2EventGroup.ERROR),
	UV_ACTIVE(312, Messages.L2_EVENT_UV_ACTIVE, "DIAG-312", L2EventGroup.DEVICE),
	UV_INACTIVE(313, Messages.L2_EVENT_UV_INACTIVE, "DIAG-313", L2EventGroup.DEVICE),
	UV_ERROR(314, Messages.L2_EVENT_UV_ERROR, "ERR-313", L2EventGroup.DEVICE),
	/**
	 * From here the display names are literal strings rather than Messages entries, so they bypass
	 * the l10n lookup.
	 */
	VALVE_SCHEDULE_SEGMENTED_MODE(315, "Valve segmented schedule enabled", "DIAG-315", L2EventGroup.DEVICE), //$NON-NLS-1$
	VALVE_SCHEDULE_SEGMENT_1(316, "Valve schedule segment 1", "DIAG-316", L2EventGroup.DEVICE), //$NON-NLS-1$
	VALVE_SCHEDULE_SEGMENT_2(317, "Valve schedule segment 2", "DIAG-317", L2EventGroup.DEVICE), //$NON-NLS-1$
	VALVE_SCHEDULE_SEGMENT_3(318, "Valve schedule segment 3", "DIAG-318", L2EventGroup.DEVICE), //$NON-NLS-1$
	VALVE_SCHEDULE_SEGMENT_4(319, "Valve schedule segment 4", "DIAG-319", L2EventGroup.DEVICE), //$NON-NLS-1$
	WINCH_RIGHT_LIMIT_SWITCH_ENABLED(320, "Instrument in bell mouth", "DIAG-320", L2EventGroup.WINCH), //$NON-NLS-1$
	WINCH_RIGHT_LIMIT_SWITCH_DISABLED(321, "Instrument exited the bell mouth", "DIAG-321", L2EventGroup.WINCH), //$NON-NLS-1$
	WINCH_LEFT_LIMIT_SWITCH_ENABLED(322, "Line fully paid out", "DIAG-322", L2EventGroup.WINCH), //$NON-NLS-1$
	WINCH_LEFT_LIMIT_SWITCH_DISABLED(323, "Line no longer fully paid out", "DIAG-323", L2EventGroup.WINCH), //$NON-NLS-1$
	WINCH_LAUNCH_START(324, "Launch started", "DIAG-324", L2EventGroup.WINCH), //$NON-NLS-1$
	WINCH_LAUNCH_COMPLETE(325, "Launch completed", "DIAG-325", L2EventGroup.WINCH), //$NON-NLS-1$

	CALIBRATION_GAIN_ERROR(500, "Invalid Gain Offset", "ERR-500", L2EventGroup.ERROR);
    // @formatter:on

    /**
     * Event types that are treated as trace events.
     */
    private static final EnumSet<L2EventType> TRACE_TYPES = EnumSet.of(L2EventType.A2D_CAL,
            L2EventType.ENERGY_USED_INTERNAL, L2EventType.ENERGY_USED_EXTERNAL, L2EventType.FILTER_SPIKE);

    /**
     * These maps must be declared above the static block, since static initialisers run top to
     * bottom and the block would otherwise find them null.
     */
    private static final Map<String, L2EventType> nameLookup = new HashMap<>();
    private static final Map<String, L2EventType> abbrvLookup = new HashMap<>();
    private static final Map<Integer, L2EventType> typeLookup = new HashMap<>();

    static {
        // allOf iterates in declaration order, so if two constants share a name, short code or
        // type code, the later one replaces the earlier in that map.
        for (final L2EventType s : EnumSet.allOf(L2EventType.class)) {
            L2EventType.nameLookup.put(s.getName(), s);
            L2EventType.abbrvLookup.put(s.getAbbreviation(), s);
            L2EventType.typeLookup.put(s.getType(), s);
        }
    }

    /**
     * The display name is tried before the short code, so a string that is one constant's name and
     * another's short code resolves by name; get("Launch started") gives WINCH_LAUNCH_START, and
     * get("ERR-5") gives RECOVERY unless some name equals that text.
     */
    public static L2EventType get(final String key) {
        if (L2EventType.nameLookup.containsKey(key)) {
            return L2EventType.nameLookup.get(key);
        } else {
            return L2EventType.abbrvLookup.getOrDefault(key, L2EventType.UNKNOWN);
        }
    }

    /**
     * Reads the event type from a hex packet
     */
    public static L2EventType getForHex(final int hexValue) {
        // The type code sits in bits 16 to 23: for 0x002A0000 the shift gives 0x2A, which is 42,
        // mapping to RESUME. The mask discards sign bits of a negative word and limits results to
        // 0 to 255.
        return L2EventType.getForType((hexValue >> 16) & 0xFF);
    }

    /**
     * Any undeclared code, such as 45 or 1000, yields UNKNOWN.
     */
    public static L2EventType getForType(final int type) {
        return L2EventType.typeLookup.getOrDefault(type, L2EventType.UNKNOWN);
    }

    private final String name;

    private final String abbrv;

    private final int type;

    private final L2EventGroup group;

    L2EventType(final int type, final String name, final String abbrv, final L2EventGroup group) {
        this.name = name;
        this.abbrv = abbrv;
        this.type = type;
        this.group = group;
    }

    public String getAbbreviation() {
        return this.abbrv;
    }

    /**
     * The group drives the filtered lists in L2Events and ignores the severity prefix;
     * BATTERY_FAILED is a warning by prefix but sits in SCHEDULE.
     */
    public L2EventGroup getGroup() {
        return this.group;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    /**
     * @return true if this event is a diagnostic event, neither an error, warning, information nor trace event.
     */
    public boolean isDiagnostic() {
        // Trace membership is tested separately, so A2D_CAL, though DIAG-prefixed, counts as
        // trace, not diagnostic; every other DIAG constant is diagnostic.
        return !this.isError() && !this.isWarning() && !this.isInformation() && !this.isTrace();
    }

    /**
     * @return true if this event is an error event.
     */
    public boolean isError() {
        // Matches the short-code prefix, not the ERROR group, so UV_ERROR (DEVICE group, ERR
        // prefix) is an error here while L2Events.getErrorEvents leaves it out.
        return this.getAbbreviation().startsWith("ERR"); //$NON-NLS-1$
    }

    /**
     * @return true if this event is an information event.
     */
    public boolean isInformation() {
        return this.getAbbreviation().startsWith("INFO"); //$NON-NLS-1$
    }

    /**
     * @return true if this event is a trace event.
     */
    public boolean isTrace() {
        return L2EventType.TRACE_TYPES.contains(this);
    }

    /**
     * @return true if this event is a warning event.
     */
    public boolean isWarning() {
        return this.getAbbreviation().startsWith("WARN"); //$NON-NLS-1$
    }

    /**
     * Trace events are not available to general users.
     */
    boolean isAvailableToGeneralUsers() {
        // The negation of isTrace; only the four TRACE_TYPES constants return false.
        return !L2EventType.TRACE_TYPES.contains(this);
    }

    /**
     * L2EventMarker.getExportText uses this to decide whether notes are appended to the exported
     * name.
     */
    boolean isGainChangeEvent() {
        return L2EventType.GAIN1.equals(this) || L2EventType.GAIN2.equals(this) || L2EventType.GAIN3.equals(this)
                || L2EventType.GAIN4.equals(this);
    }
}
