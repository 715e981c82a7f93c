/*
 * Holds one marker on a recording: a timestamp, sample and channel positions, a schedule id,
 * free-text notes, and a MarkerSource that supplies its code, texts, group and severity. Most
 * display getters delegate to the source, so a source must be set before they are used, through a
 * constructor or a setSource, setErrorType or setEventType call. Markers sort by timestamp, then
 * source order, then channel, and equality and hashing use those same three fields. Static helpers
 * turn chosen severities and groups into the event codes they cover.
 */
package com.jalrivio.ruskin.data.model.marker;

import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class Marker implements Comparable<Marker> {

    /**
     * Unions the event codes of every chosen severity and of every chosen group, then keeps only
     * the codes found in both. With {ERROR} and {USER}, the result holds the codes of event types
     * that are both error severity and user group, and the TreeSet keeps them ascending.
     */
    public static Set<Integer> getEventCodes(Set<MarkerSeverity> severities, Set<MarkerGroup> groups) {
        Set<Integer> severityCodes = severities.stream()
            .map(MarkerSeverity::getEventCodes)
            .collect(TreeSet::new, Set::addAll, Set::addAll);
        var groupCodes = groups.stream()
            .map(MarkerGroup::getEventCodes)
            .collect(TreeSet::new, Set::addAll, Set::addAll);
        
        severityCodes.retainAll(groupCodes);
        return severityCodes;
    }

    public static String getEventCodesString(Set<MarkerSeverity> severities, Set<MarkerGroup> groups) {
        // When every severity is selected, the result is an empty string whatever the groups are;
        // otherwise the ascending codes are joined, for example as "3, 7".
        if (!severities.containsAll(EnumSet.allOf(MarkerSeverity.class))) {
            return getEventCodes(severities, groups).stream()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
        }
        return "";
    }

    /**
     * Defaults are timestamp 0 and -1 for sample index, channel and schedule id;
     * hasDefaultScheduleId tests for that -1.
     */
    private long timestamp = 0L;
    private long sampleIndex = -1L;
    private int channelIndex = -1;
    private int scheduleId = -1;
    private String notes = "";
    /**
     * Stays null after the no-argument constructor until one of the source setters runs.
     */
    private MarkerSource source;

    public Marker() {
    }

    public Marker(L2EventType eventType) {
        this.source = new EventMarkerSource(eventType);
    }

    @Override
    public final int compareTo(Marker o) {
        int v = 0;
            
        // signum keeps only the direction of the difference, so this step yields -1, 0 or 1.
        v = Long.signum(this.getTimestamp()-o.getTimestamp());
        if (v != 0) { return v; }
        
        v = this.source.compareTo(o.source);
        if (v != 0) { return v; }    

        return Integer.signum(this.getChannelIndex()-o.getChannelIndex());
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        var other = (Marker) obj;
        // Sample index, schedule id and notes are ignored here, so two markers that differ only in
        // those are equal and hash alike.
        if (Objects.equals(this.timestamp, other.timestamp)
               && Objects.equals(this.channelIndex, other.channelIndex)
              && Objects.equals(this.source, other.source)){
            return true;
        }else{
            return false;
        }
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public int getCode() {
        return source.getCode();
    }

    public final String getDescription() {
        return source.getDescription();
    }

    /**
     * Gets the full text description of the marker
     */
    public final String getFullDescription() {
        var sb = new StringBuilder(this.getDescription());
        // add notes
        if (!this.getNotes().isEmpty()) {
            // trim acts on the joined text, so notes "calib " on description "Desc" give "Desc:
            // calib".
            sb.append(String.format(": %s", this.getNotes()).trim());
        }
        return sb.toString();
    }

    public final String getFullTitle() {
        var builder = new StringBuilder();
        builder.append(this.getTitle());
        // Channels of 0 and below, including the default -1, are left out; title "X" with channel
        // 2 gives "X Channel: 2".
        if (this.getChannelIndex() > 0) {
            builder.append(String.format(" Channel: %s", this.getChannelIndex()));
        }
        return builder.toString().trim();
    }

    public final MarkerGroup getMarkerGroup(){
        return source.getGroup();
    }

    public final MarkerSeverity getMarkerSeverity(){
        return source.getSeverity();
    }

    public String getNotes() {
        return this.notes == null ? "" : this.notes;
    }

    public long getSampleIndex() {
        return sampleIndex;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getTimestampTime() {
        return StringUtils.getTimeString(this.getTimestamp()).trim();
    }

    public final String getTitle() {
        return source.getTitle();
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelIndex, source, timestamp);
    }

    public boolean hasDefaultScheduleId() {
        if (scheduleId == -1) {
            return true;
        }
        return false;
    }

    public boolean isErrorSource(){
        return ( source instanceof ErrorMarkerSource);
    }

    public void setChannelIndex(int value) {
        this.channelIndex = value;
    }

    public final void setErrorType(int value){
        setSource(L2Error.getForInt(value));
    }

    public final void setEventType(int value){
        setSource(L2EventType.getForType(value));
    }

    public void setNotes(String value) {
        this.notes = value == null ? "" : value;
    }

    public void setSampleIndex(long value) {
        this.sampleIndex = value;
    }

    public void setScheduleId(int scheduleId) {
         this.scheduleId = scheduleId;
     }

    public final void setSource(L2Error errorType){
        source = new ErrorMarkerSource(errorType);
    }

    public final void setSource(L2EventType eventType){
        source = new EventMarkerSource(eventType);
    }

    public final void setTimestamp(long value) {
        timestamp = value;
    }
    
    @Override
    public String toString() {
        return String.format("Marker{%d:%d:%d:%s}", timestamp, sampleIndex, channelIndex, source.getTitle());
    }
}
