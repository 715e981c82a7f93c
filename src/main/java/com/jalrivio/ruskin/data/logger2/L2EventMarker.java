package com.jalrivio.ruskin.data.logger2;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * An L2 event which marks a particular point in time, but not a duration.
 */
public class L2EventMarker implements IL2Event {

    /** Unix timestamp for this event. */
    private final long time;

    /** True if this event is currently visible, false if it is hidden */
    private boolean isVisible = true;

    /** Index of schedule tier this event applies too. Defaults to zero */
    private int scheduleId = 0;

    /** The event itself */
    private final L2EventType event;

    /** Notes added by the user for this event */
    private String notes;

    /** Sample index for this event */
    private Integer sampleIndex = null;

    /** Number of samples consumed by this event (by default assumed to be 2) */
    private int eventSize = 2;

    /**
     * @param time
     *            The Unix time stamp of this event
     * @param event
     *            The actual event
     * @param sampleNdx
     *            The index of the data corresponding to this event
     */
    public L2EventMarker(final long time, final L2EventType event, final int sampleNdx) {
        // Notes start empty rather than null, so annotation text gains a trailing space until
        // notes are set.
        this.time = time;
        this.sampleIndex = sampleNdx;
        this.event = event;
        this.notes = "";
    }

    /**
     * Schedule id is set before the other fields; aux and channel index stay zero with this
     * constructor.
     */
    public L2EventMarker(int scheduleId, final long time, final L2EventType event, final int sampleNdx) {
        this.scheduleId = scheduleId;
        this.time = time;
        this.sampleIndex = sampleNdx;
        this.event = event;
        notes = "";
    }

    /**
     * @param time
     *            The Unix time stamp of this event
     * @param event
     *            The actual event
     * @param sampleNdx
     *            The index of the data corresponding to this event
     * @param scheduleId
     *            The schedule phase ID this event took part in
     * @param aux
     *            Auxiliary bits of the event hex code
     */
    public L2EventMarker(final long time, final L2EventType event, final int sampleNdx, final int scheduleId,
            final long aux) {
        this.time = time;
        this.sampleIndex = sampleNdx;
        this.event = event;
        this.scheduleId = scheduleId;
        this.notes = "";
        this.aux = aux;
    }

    /**
     * @param time
     *            The Unix time stamp of this event
     * @param event
     *            The actual event
     * @param sampleNdx
     *            The index of the data corresponding to this event
     * @param channelIndex
     *            The channel index for a gain event
     */
    public L2EventMarker(final long time, final L2EventType event, final int sampleNdx, final int channelIndex) {
       // Only this constructor sets the channel index; the others leave it at zero, which
       // getChannelIndex boxes and returns as 0, never null.
       this.time = time;
       this.sampleIndex = sampleNdx;
       this.event = event;
       this.notes = "";
       this.channelIndex = channelIndex;
   }

    /**
     * Declared after the constructors but still zero-initialized before any constructor body runs,
     * so the five-argument constructor can assign it.
     */
    private long aux;
    
    /**
     * Channel index for gain event
     */
    private int channelIndex;
    
    /**
     * Gets the text which is will be displayed in the graph labels
     */
    @Override
    public String getAnnotationText() {
        // A null note is skipped, but an empty note still appends a space after the abbreviation.
        String text = this.event.getAbbreviation();
        if (this.notes != null) {
            text += " " + this.notes;
        }
        return text;
    }

    @Override
    public long getAux() {
        return this.aux;
    }

    @Override
    public L2EventType getEvent() {
        return this.event;
    }

    @Override
    public int getEventSize() {
        return this.eventSize;
    }

    /**
     * Get human readable message for export
     * 
     * @return a human readable export string
     */
    @Override
    public String getExportText() {
        final String exportText;

        // Only GAIN1 to GAIN4 add the notes to the export text; other events export their name
        // alone, ignoring any user notes.
        if (this.event.isGainChangeEvent()) {
            exportText = String.format("%s %s", this.event.getName(), this.notes);
        } else {
            exportText = this.event.getName();
        }

        return exportText;
    }

    @Override
    public String getNotes() {
        return this.notes;
    }

    @Override
    public int getSampleIndex() {
        // Unboxes the stored Integer; every constructor sets it, so it is never null here.
        return this.sampleIndex;
    }

    @Override
    public int getScheduleId() {
        return this.scheduleId;
    }

    /**
     * Every marker draws with the same one-pixel solid stroke; it marks a point, not a span.
     */
    private final Stroke stroke = new BasicStroke(1);

    @Override
    public Stroke getStroke() {
        return this.stroke;
    }

    /**
     * @return the unix timestamp
     */
    @Override
    public long getTime() {
        return this.time;
    }

    /**
     * @return the isVisible
     */
    @Override
    public boolean isVisible() {
        return this.isVisible;
    }

    /**
     * Sets the auxiliary data for the event
     * 
     * @param aux
     */
    @Override
    public void setAux(long aux) {
        this.aux = aux;
    }

    /**
     * Sets the number of samples consumed by this event.
     * 
     * @param eventSize
     */
    public void setEventSize(Integer eventSize) {
        // Unboxing a null argument throws NullPointerException.
        this.eventSize = eventSize;
    }

    /**
     * Sets notes for event, which the user can input and will be displayed in the export notes column.
     */
    @Override
    public void setNotes(final String notes) {
        this.notes = notes;
    }

    /**
     * @param scheduleId
     *            the schedule phase ID to set
     */
    @Override
    public void setScheduleId(final int scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public void setVisible(final Boolean isVisible) {
        // Unboxing a null argument throws NullPointerException.
        this.isVisible = isVisible;
    }

	@Override
	public Integer getChannelIndex() {
		return this.channelIndex;
	}
}
