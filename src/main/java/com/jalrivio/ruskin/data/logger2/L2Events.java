package com.jalrivio.ruskin.data.logger2;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A class to assist in managing L2 events, including filtering functionality for displaying events
 */
public class L2Events {

    /**
     * The list of all events
     */
    private final List<IL2Event> events = new ArrayList<>();

    /**
     * Event groups which count as burst events
     */
    private static final EnumSet<L2EventGroup> BURST_EVENTS = EnumSet.of(L2EventGroup.WAVE);

    /**
     * Event groups which count as diagnostic events
     */
    private static final EnumSet<L2EventGroup> DIAGNOSTIC_EVENTS = EnumSet.of(L2EventGroup.A2DCAL,
            L2EventGroup.GAIN, L2EventGroup.POWER, L2EventGroup.PROFILE, L2EventGroup.STREAMING, L2EventGroup.WAVE,
	        L2EventGroup.WIFI, L2EventGroup.DEVICE);

    /**
     * Event groups which count as error events
     */
    private static final EnumSet<L2EventGroup> ERROR_EVENTS = EnumSet.of(L2EventGroup.ERROR);

    /**
     * Event groups which count as information events
     */
    private static final EnumSet<L2EventGroup> INFORMATION_EVENTS = EnumSet.of(L2EventGroup.SCHEDULE,
            L2EventGroup.BURST, L2EventGroup.REGIME, L2EventGroup.THRESHOLD, L2EventGroup.TWIST);

    /**
     * Adds the given list of events to the events list
     * @param events
     */
    public void addEvents(List<IL2Event> events) {
        this.events.addAll(events);
    }

    /**
     * @return a list of all the events
     */
    public List<IL2Event> getAllEvents() {
        // Returns the live backing list; changes made through it alter this object.
        return this.events;
    }

    /**
     * @return a list of all burst events
     */
    public List<IL2Event> getBurstEvents() {
        // Burst events are the WAVE group only; the BURST group counts as information instead.
        return getFilteredEvents(BURST_EVENTS);
    }

    /**
     * @return a list of all diagnostic events
     */
    public List<IL2Event> getDiagnosticEvents() {
        return getFilteredEvents(DIAGNOSTIC_EVENTS);
    }

    /**
     * @return a list of all error events
     */
    public List<IL2Event> getErrorEvents() {
        return getFilteredEvents(ERROR_EVENTS);
    }

    /**
     * @param filter the filter to apply when creating the list of filtered events
     * @return a list of events filtered by the given set of event groups
     */
    private List<IL2Event> getFilteredEvents(Set<L2EventGroup> filter) {
        // Returns a new list each call, in the original event order; an event whose group is in no
        // filter set, such as WINCH, appears in none of the filtered lists.
        return this.events.stream().filter(e -> filter.contains(e.getEvent().getGroup())).collect(Collectors.toList());
    }

    /**
     * @return a list of all information events
     */
    public List<IL2Event> getInformationEvents() {
        return getFilteredEvents(INFORMATION_EVENTS);
    }

    /**
     * @param eventGroup the event group to check for
     * @return true if there is at least one event in the given group
     */
    private boolean hasEventType(L2EventGroup eventGroup) {
        return this.events.stream().anyMatch(event -> eventGroup == event.getEvent().getGroup());
    }

    /**
     * @param eventGroupTypes the event group type to check for
     * @return true if there is at least one event in one of the given groups
     */
    private boolean hasEventTypes(Set<L2EventGroup> eventGroupTypes) {
        // True as soon as any one of the groups has an event; false for an empty set or no events.
        return eventGroupTypes.stream().anyMatch(this::hasEventType);
    }

    /**
     * @return true if there are any error events
     */
    public boolean hasErrorEvents() {
        return hasEventTypes(ERROR_EVENTS);
    }

    /**
     * @return true if there are any information events
     */
    public boolean hasInformationEvents() {
        return hasEventTypes(INFORMATION_EVENTS);
    }

    /**
     * Sets the events list to the given list, overwriting anything currently in it
     * @param events
     */
    public void setEvents(final List<IL2Event> events) {
        // Clearing first means passing this object's own list from getAllEvents would empty it.
        this.events.clear();
        this.events.addAll(events);
    }
}
