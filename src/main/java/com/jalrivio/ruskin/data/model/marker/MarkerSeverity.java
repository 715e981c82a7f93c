/*
 * Assigns each logger event type one of five severities and caches type-to-severity and
 * severity-to-types maps in a static block. It also reports whether a severity is shown, based on
 * the runtime role flags. Error types are always ERROR. Declaration order is the sort order that
 * marker sources use, so ERROR sorts first and TRACE last.
 */
package com.jalrivio.ruskin.data.model.marker;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum MarkerSeverity {
    ERROR, WARNING, INFORMATION, DIAGNOSTIC, TRACE;

    private final static Map<L2EventType, MarkerSeverity> eventToSeverity;
    private final static Map<MarkerSeverity, Set<L2EventType>> severityToEvents;

    static { // pre-cache map instances
        eventToSeverity = new EnumMap<>(L2EventType.class);
        severityToEvents = new EnumMap<>(MarkerSeverity.class);
        for (var t : L2EventType.values()) {
            var severity = mapEventToSeverity(t);
            eventToSeverity.put(t, severity);
            // Each severity's set is created on first use, so only severities that some event type
            // maps to get an entry.
            severityToEvents.computeIfAbsent(severity, (k) -> EnumSet.noneOf(L2EventType.class)).add(t);
        }
    }

    public static MarkerSeverity getSeverity(L2Error errorType) {
        return MarkerSeverity.ERROR;
    }

    public static MarkerSeverity getSeverity(L2EventType eventType) {
        return eventToSeverity.getOrDefault(eventType,ERROR);
    }

    private static MarkerSeverity mapEventToSeverity(L2EventType t) {
        // Flags are tested in the order error, warning, information, trace; the first true one
        // wins, and a type with none set is DIAGNOSTIC.
        return t.isError() ? ERROR
                : t.isWarning() ? WARNING
                        : t.isInformation() ? INFORMATION : t.isTrace() ? TRACE : DIAGNOSTIC;
    }

    public Set<Integer> getEventCodes() {
        return severityToEvents.get(this)
            .stream()
            .map(L2EventType::getType)
            .collect(Collectors.toSet());
    }

    public boolean isEnabled() {
        boolean isEnabled;
        // DIAGNOSTIC needs the factory role and TRACE the developer flag; every other severity is
        // always enabled.
        switch (this) {
            case DIAGNOSTIC:
                isEnabled = RuntimeOptions.hasFactoryRole();
                break;
            case TRACE:
                isEnabled = RuntimeOptions.isDeveloper();
                break;
            default:
                isEnabled = true;
                break;
        }
        return isEnabled;
    }

    public boolean isError() {
        if (this == ERROR){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public String toString() {
        return StringUtils.toTitleCasingName(this.name());
    }
}
