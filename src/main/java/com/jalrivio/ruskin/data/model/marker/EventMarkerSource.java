/*
 * Wraps one logger event type as a marker source: its type number is the code, its abbreviation
 * the title and its name the description. Severity and group come from the event-type tables that
 * MarkerSeverity and MarkerGroup build when their classes load.
 */
package com.jalrivio.ruskin.data.model.marker;

import com.jalrivio.ruskin.data.logger2.L2EventType;

import java.util.Objects;

public class EventMarkerSource implements MarkerSource {
    private final L2EventType eventType;

    public EventMarkerSource(L2EventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public int compareTo(MarkerSource o) {
        if (this.equals(o)){
            return 0;
        }
        // Severity ordinal is compared first, then group ordinal. An ERROR/USER event against an
        // error source ties on both and falls to the class names, where "ErrorMarkerSource"
        // precedes "EventMarkerSource" because 'r' sorts before 'v'.
        int v = getSeverity().ordinal() - o.getSeverity().ordinal();
        if(v!=0){
            return v;
        }
        v = getGroup().ordinal() - o.getGroup().ordinal();
        if(v!=0){
            return v;
        }
        // Against a source of another class with equal severity and group the class names decide
        // the order.
        return (o instanceof EventMarkerSource)?eventType.getType() - ((EventMarkerSource)o).eventType.getType() : getClass().getName().compareTo(o.getClass().getName());
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) return true;
        // Equality requires the exact same class and event type, matching the field hashed by
        // hashCode.
        if (obj == null || getClass() != obj.getClass()) return false;
        EventMarkerSource other = (EventMarkerSource) obj;
        return Objects.equals(eventType, other.eventType);
    }

    @Override
    public int getCode(){
        return eventType.getType();
    }

    @Override
    public String getDescription(){
        return eventType.getName();
    }

    @Override
    public MarkerGroup getGroup(){
        return MarkerGroup.getGroup(eventType);
    }

    @Override
    public MarkerSeverity getSeverity(){
        return MarkerSeverity.getSeverity(eventType);
    }

    @Override
    public String getTitle(){
        return eventType.getAbbreviation();
    }

    @Override
    public int hashCode(){
        return Objects.hash(eventType);
    }
}
