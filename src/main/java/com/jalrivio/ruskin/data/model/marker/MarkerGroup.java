/*
 * Sorts logger event types into four marker groups. A static block runs the group switch once for
 * each L2EventType and stores both directions, type to group and group to types, in EnumMaps that
 * the lookups then read. Every error type belongs to USER regardless of its value. Declaration
 * order matters because marker sources compare group ordinals, so USER sorts before DEVELOPMENT.
 */
package com.jalrivio.ruskin.data.model.marker;

import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventGroup;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum MarkerGroup {
    USER, 
    CALIBRATION, 
    FACTORY, 
    DEVELOPMENT;

    private final static Map<L2EventType, MarkerGroup> eventToGroup;
    private final static Map<MarkerGroup, Set<L2EventType>> groupToEvents;

    static { // pre-cache map instances
        eventToGroup = new EnumMap<>(L2EventType.class);
        groupToEvents = new EnumMap<>(MarkerGroup.class);
        for (var t : L2EventType.values()) {
            var group = getMarkerGroupFromEventType(t);
            eventToGroup.put(t, group);
            // computeIfAbsent creates each group's set on first use, so a group with no event
            // types gets no entry.
            groupToEvents.computeIfAbsent(group, (k) -> EnumSet.noneOf(L2EventType.class)).add(t);
        }
    }

    public static MarkerGroup getGroup(L2Error errorType) {
        return MarkerGroup.USER;
    }

    public static MarkerGroup getGroup(L2EventType eventType) {
        // Any key absent from the table falls back to DEVELOPMENT.
        return eventToGroup.getOrDefault(eventType, DEVELOPMENT);
    }

    public static Set<MarkerGroup> toSet() {
        return EnumSet.of(USER, CALIBRATION, FACTORY, DEVELOPMENT);
    }

    private static MarkerGroup getMarkerGroupFromEventType(L2EventType type) {
        
        MarkerGroup group;
        switch (type.getGroup()) {
            case DEVICE:
            case BURST:
            case REGIME:
            case THRESHOLD:
            case WAVE:
            case STREAMING:
                group = MarkerGroup.FACTORY;
                break;
            case SCHEDULE:
            case ERROR:
            case TWIST:
            case POWER:
                group = MarkerGroup.USER;
                break;
            // Logger groups not listed above land in DEVELOPMENT.
            default:
                group = MarkerGroup.DEVELOPMENT;
                break;
        }
        
        return group;
    }

    public Set<Integer> getEventCodes() {
        // A group with no event types yields an empty set instead of failing.
        return groupToEvents.getOrDefault(this, Collections.emptySet())
            .stream()
            .map(L2EventType::getType)
            .collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return StringUtils.toTitleCasingName(this.name());
    }
}
