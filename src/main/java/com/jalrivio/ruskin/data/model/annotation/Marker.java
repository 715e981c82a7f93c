package com.jalrivio.ruskin.data.model.annotation;

import com.jalrivio.ruskin.data.logger2.L2Error;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.model.DatasetChartingModel;
import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;
import com.jalrivio.ruskin.data.model.util.StringUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Markers provide extra information about a point in the timeseries data.
 */
public class Marker implements Comparable<Marker> {

  /** Column/Row Properties */
  public enum Property {
    ID(), //
    TIMESTAMP(), //
    MARKER_TYPE(), //
    MARKER_SEVERITY();
  }

  /** Role of each Marker */
  public interface MarkerSource extends Comparable<MarkerSource> {

    int getCode();

    String getDescription();

    MarkerGroup getGroup();

    MarkerSeverity getSeverity();

    String getTitle();
  }// end public interface MarkerSource extends Comparable<MarkerSource>

  public enum MarkerGroup {
    USER(), //
    CALIBRATION(), //
    FACTORY(), //
    DEVELOPMENT(); // Includes all unknown/undefined codes.

    // Event-to-Group Map
    private static final Map<L2EventType, MarkerGroup> eventToGroup =
        new EnumMap<>(L2EventType.class);

    // Group-to-Events Map
    private static final Map<MarkerGroup, Set<L2EventType>> groupToEvents =
        new EnumMap<>(MarkerGroup.class);

    // Static block
    static {
      MarkerGroup group;
      for (final L2EventType t : L2EventType.values()) {
        // Any event group not listed below, including those named in the last case, falls back to
        // DEVELOPMENT.
        group = DEVELOPMENT;
        switch (t.getGroup()) {
          case DEVICE:
          case BURST:
          case REGIME:
          case THRESHOLD:
          case WAVE:
          case STREAMING:
            group = FACTORY;
            break;
          case SCHEDULE:
          case ERROR:
          case TWIST:
          case POWER:
            group = USER;
            break;
          case REGIME_BIN:
          case PROFILE:
          case A2DCAL:
          case GAIN:
          case WIFI:
          case WINCH:
          default:
            break;
        }
        eventToGroup.put(t, group);
        // Every event type lands in exactly one group's set, so the two maps stay inverse to each
        // other.
        groupToEvents.computeIfAbsent(group, k -> EnumSet.noneOf(L2EventType.class)).add(t);
      }

    }

    /**
     * All errors map to USER, whatever the error type.
     */
    public static final MarkerGroup getGroup(final L2Error errorType) {
      return USER;
    }

    public static final MarkerGroup getGroup(final L2EventType eventType) {
      // Types missing from the map, including null, fall back to DEVELOPMENT, which matches the
      // static block's default.
      return eventToGroup.getOrDefault(eventType, DEVELOPMENT);
    }

    /**
     * Returns a new mutable set of codes on each call, so callers cannot alter the group map
     * through it.
     */
    public Set<Integer> getEventCodes() {
      // A group with no event types yields an empty set, never null.
      final Set<L2EventType> events = groupToEvents.getOrDefault(this, Collections.emptySet());
      final Set<Integer> codes = new HashSet<>();
      for (final L2EventType event : events) {
        codes.add(event.getType());
      }
      return codes;
    }

    @Override
    public String toString() {
      return StringUtils.toTitleCasingName(name());
    }
  }// end public enum MarkerGroup

  /** MarkerSource based on Events */
  public static class EventMarkerSource implements MarkerSource {

    private final L2EventType eventType;

    public EventMarkerSource(final L2EventType eventType) {
      this.eventType = eventType;
    }

    @Override
    public int compareTo(final MarkerSource o) {
      // Equal sources return 0 at once, so the ordinal comparisons below only order sources that
      // differ.
      if (equals(o)) {
        return 0;
      }
      int v = 0;
      // Severity ordinal ranks first, then group ordinal, so reordering either enum's constants
      // changes marker sort order.
      v = getSeverity().ordinal() - o.getSeverity().ordinal();
      if (v != 0) {
        return v;
      }
      v = getGroup().ordinal() - o.getGroup().ordinal();
      if (v != 0) {
        return v;
      }
      // Event codes are compared only between two event sources. Against an error source with
      // equal severity and group, the class names decide the order.
      v = (o instanceof EventMarkerSource) ? eventType.getType() - ((EventMarkerSource) o).eventType.getType() : getClass().getName().compareTo(o.getClass().getName());
      return v;
    } // end public int compareTo(MarkerSource o)

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final EventMarkerSource other = (EventMarkerSource) obj;
      if (eventType != other.eventType) {
        return false;
      }
      return true;
    }

    @Override
    public int getCode() {
      return eventType.getType();
    }

    @Override
    public String getDescription() {
      return eventType.getName();
    }

    @Override
    public MarkerGroup getGroup() {
      return MarkerGroup.getGroup(eventType);
    }

    @Override
    public MarkerSeverity getSeverity() {
      return MarkerSeverity.getSeverity(eventType);
    }

    @Override
    public String getTitle() {
      return eventType.getAbbreviation();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // The null check matters because the constructor accepts a null event type.
      result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
      return result;
    }
  } // public static class EventMarkerSource implements MarkerSource

  /** Marker source as Error */
  public static class ErrorMarkerSource implements MarkerSource {

    private final L2Error errorType;

    public ErrorMarkerSource(final L2Error errorType) {
      this.errorType = errorType;
    }

    @Override
    public int compareTo(final MarkerSource o) {
      if (equals(o)) {
        return 0;
      }
      int v = 0;

      v = getSeverity().ordinal() - o.getSeverity().ordinal();
      if (v != 0) {
        return v;
      }

      v = getGroup().ordinal() - o.getGroup().ordinal();
      if (v != 0) {
        return v;
      }

      // Error hex values are compared only between two error sources. A mixed pair with equal
      // severity and group is ordered by class name.
      v = (o instanceof ErrorMarkerSource) ? errorType.getHexValue() - ((ErrorMarkerSource) o).errorType.getHexValue()
          : getClass().getName().compareTo(o.getClass().getName());

      return v;
    } // end public int compareTo(MarkerSource o)

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final ErrorMarkerSource other = (ErrorMarkerSource) obj;
      if (errorType != other.errorType) {
        return false;
      }
      return true;
    }

    @Override
    public int getCode() {
      return errorType.getHexValue();
    }

    @Override
    public String getDescription() {
      return errorType.getName();
    }

    @Override
    public MarkerGroup getGroup() {
      return MarkerGroup.getGroup(errorType);
    }

    @Override
    public MarkerSeverity getSeverity() {
      return MarkerSeverity.getSeverity(errorType);
    }

    @Override
    public String getTitle() {
      return errorType.getAbbreviation();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // The null check matters because the constructor accepts a null error type.
      result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
      return result;
    }

  } // end public static class ErrorMarkerSource implements MarkerSource

  private long timestamp = 0;
  /**
   * A value of -1 means the marker is not tied to a sample or a channel.
   */
  private long sampleIndex = -1;
  private int channelIndex = -1;
  private String notes = "";
  private MarkerSource source;

  /** Default Constructor */
  public Marker() {
    // Defaults
  }

  /** Creates the marker */
  public Marker(final L2EventType eventType) {
    source = new EventMarkerSource(eventType);
  }

  @Override
  public final int compareTo(Marker o) {
    int v = 0;
    // Timestamps are compared first, so markers sort in time order. Signum of the difference can
    // give the wrong sign when the two values are far enough apart to overflow a long.
    v = Long.signum(getTimestamp() - o.getTimestamp());
    if (v != 0) {
      return v;
    }
    // At equal timestamps, sources break the tie. This throws NullPointerException if either
    // marker was built with the default constructor and never given a source.
    v = source.compareTo(o.source);
    if (v != 0) {
      return v;
    }
    v = Integer.signum(getChannelIndex() - o.getChannelIndex());
    return v;
  }// end public final int compareTo(Marker o)

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Marker other = (Marker) obj;
    // Markers with the same time, channel and source are equal even if their notes or sample index
    // differ.
    if (timestamp != other.timestamp) {
      return false;
    }
    if (channelIndex != other.channelIndex) {
      return false;
    }
    if (source == null) {
      if (other.source != null) {
        return false;
      }
    } else if (!source.equals(other.source)) {
      return false;
    }
    return true;
  }

  /**
   * Get the channel index of this marker.
   */
  public int getChannelIndex() {
    return channelIndex;
  }

  /**
   * Get the combined error/event code for this marker.
   */
  public int getCode() {
    // Needs a source; a marker from the default constructor throws here until a setter is called.
    return source.getCode();
  }

  /**
   * Get the description of this marker based on whether it is an error or
   * an event.
   */
  public final String getDescription() {
    return source.getDescription();
  }

  /**
   * Get the description followed by the notes, if there are any.
   */
  public final String getFullDescription() {
    final StringBuilder sb = new StringBuilder(getDescription());
    if (!getNotes().isEmpty()) {
      // Trimming drops trailing whitespace from the notes. For example, notes "x " gives "Desc:
      // x".
      sb.append(String.format(": %s", getNotes()).trim());
    }
    return sb.toString();
  }

  public final String getFullTitle() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getTitle());
    // Channel index 0 and the default -1 add no channel suffix, so only positive indices are
    // shown.
    if (getChannelIndex() > 0) {
      builder.append(String.format(" Channel: %s", getChannelIndex()));
    }
    return builder.toString().trim();
  }

  /**
   * Get the marker group according to the Marker type.
   */
  public final MarkerGroup getMarkerGroup() {
    return source.getGroup();
  }

  /**
   * Get the marker severity according to the Marker type.
   */
  public final MarkerSeverity getMarkerSeverity() {
    return source.getSeverity();
  }

  /**
   * Get the notes as text.
   */
  public String getNotes() {
    // Guards against null even though setNotes never stores null.
    return notes == null ? "" : notes;
  }

  /**
   * Returns the sample index associated with the marker.
   * 
   * @return The sample index.
   */
  public long getSampleIndex() {
    return sampleIndex;
  }

  public final long getTimestamp() {
    return timestamp;
  }

  /**
   * Get the Marker timestamp as local time.
   */
  public final String getTimestampTime() {
    return StringUtils.getTimeString(getTimestamp()).trim();
  }

  /**
   * Get the abbreviated String title of this marker based on whether it is an
   * error or event.
   */
  public final String getTitle() {
    return source.getTitle();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes the same three fields that equals() compares; sampleIndex and notes are left out of
    // both.
    result = prime * result + channelIndex;
    result = prime * result + ((source == null) ? 0 : source.hashCode());
    // Folds the high 32 bits into the low ones, the same way Long.hashCode does.
    result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
    return result;
  }

  /**
   * Returns whether the marker comes from an error.
   */
  public boolean isErrorSource() {
    // False both for event sources and for a marker with no source yet.
    return source instanceof ErrorMarkerSource;
  }

  /**
   * Returns whether the marker is visible according to the current filter.
   */
  public boolean isVisible(final DatasetChartingModel model) {
    // Visibility depends only on severity: the model's marker manager filters by severity.
    return model.getMarkerManager().isMarkerFilteredOn(getMarkerSeverity());
  }

  /** Sets the channel index of this marker. */
  public void setChannelIndex(int index) {
    this.channelIndex = index;
  }

  /**
   * Sets the error for this marker. This updates the source of this marker to be
   * error-type.
   */
  public final void setErrorType(final int value) {
    // The int is resolved through L2Error.getForInt and replaces any previous source.
    setSource(L2Error.getForInt(value));
  }

  /**
   * Sets the event for this marker. This updates the source of this marker to be
   * event-type.
   */
  public final void setEventType(final int value) {
    // The int is resolved through L2EventType.getForType and replaces any previous source.
    setSource(L2EventType.getForType(value));
  }

  /**
   * Sets the notes for this Marker.
   */
  public void setNotes(final String value) {
    this.notes = value == null ? "" : value;
  }

  /**
   * Sets the sample index for marker.
   * 
   * @param value The sample index.
   */
  public void setSampleIndex(long value) {
    sampleIndex = value;
  }

  /**
   * Sets the source of the marker. The source can be either an error or an event.
   */
  public final void setSource(final L2Error errorType) {
    source = new ErrorMarkerSource(errorType);
  }

  /**
   * Sets the source of the marker. The source can be either an error or an event.
   */
  public final void setSource(final L2EventType eventType) {
    source = new EventMarkerSource(eventType);
  }

  /**
   * Sets the timestamp for this marker.
   */
  public final void setTimestamp(final long value) {
    timestamp = value;
  }
}
