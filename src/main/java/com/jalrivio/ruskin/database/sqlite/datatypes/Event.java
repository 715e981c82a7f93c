package com.jalrivio.ruskin.database.sqlite.datatypes;

/**
 * Event data object.
 */
public class Event implements TemporalObject {

    /**
     * Stays null until set, so a new event has no primary key yet; toString then prints "null" for
     * it.
     */
    private Integer id = null;
    private int deploymentId = 0;
    private String notes = null;
    
    private long tstamp = 0;
    private int scheduleId = 0;
    private int type = 0;
    private int sampleIndex = 0;
    /**
     * Nullable: null means the event is not tied to a channel, unlike the other indices which
     * default to zero.
     */
    private Integer channelIndex = null;
    private long aux = 0;

    public Event() {

    }

    /**
     * Sample index zero, no channel, no notes; schedule ID and aux keep their zero defaults.
     */
    public Event( int type, long tstamp) {
        this( type, tstamp, 0, null);
    }

    public Event( int type, long tstamp, int sampleIndex, Integer channelIndex) {
        this( type, tstamp, sampleIndex, channelIndex, null);
    }

    /**
     * Schedule ID, aux and deployment ID are left at zero here; only the seven-argument form sets
     * schedule ID and aux.
     */
    public Event( int type, long tstamp, int sampleIndex, Integer channelIndex, String notes) {
        this.type = type;
        this.tstamp = tstamp;
        this.sampleIndex = sampleIndex;
        this.channelIndex = channelIndex;
        this.notes = notes;
    }

    public Event( int type, long tstamp, int schedule_id, int sampleIndex, Integer channelIndex, long aux, String notes) {
        this.type = type;
        this.tstamp = tstamp;
        this.scheduleId = schedule_id;
        this.sampleIndex = sampleIndex;
        this.channelIndex = channelIndex;
        this.aux = aux;
        this.notes = notes;
    }

    /**
     * Builds an event of type zero with nothing set but the timestamp.
     */
    public Event(long tstamp) {
        this( (int)0, tstamp);
    }

    /** 
     *  Get the values of the auxiliary field. The type of the
     *  value is event type specific.
     * @return the value of the auxiliary field. Return zero if
     *         value is not used by event type.
     */
    public long getAux() {
        return aux;
    }

    public Integer getChannelIndex() {
        return channelIndex;
    }

    /**
     * Get the value of the deployment ID foreign key.
     * @return id
     */
    public int getDeploymentId() {
        return deploymentId;
    }

    /**
     * Get the value of the ID primary key.
     * @return id
     */
    public Integer getId() {
        return id;
    }

    /**
     * Get the value of the notes field.
     * @return notes
     */
    public String getNotes() {
        return notes;
    }

    public int getSampleIndex() {
        return sampleIndex;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    @Override
    public long getTimestamp() {
        return tstamp;
    }

    public int getType() {
        return type;
    }

    /**
     * Set the auxiliary field value. The use of this
     * field depends on the value of the event type.
     * @param aux the value to be set
     */
    public void setAux(long aux) {
        this.aux = aux;
    }

    public void setChannelIndex(Integer channelIndex) {
        this.channelIndex = channelIndex;
    }

    /**
     * Set the value of the deployment ID foreign key.
     * @param deploymentID
     */
    public void setDeploymentId(int deploymentID) {
        this.deploymentId = deploymentID;
    }

    /**
     * Set the value of the ID primary key.
     * @param iD
     */
    public void setId(Integer iD) {
        this.id = iD;
    }

    /**
     * Set the value of the notes field.
     * @param notes
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setSampleIndex(int sampleIndex) {
        this.sampleIndex = sampleIndex;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }
    
    public void setTstamp(long tstamp) {
        this.tstamp = tstamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints ID, schedule ID, type and sample index in that order, e.g. EVENT[5:0:3:12];
        // channel, aux and notes are left out.
        return String.format("EVENT[%d:%d:%d:%d]",id,scheduleId,type,sampleIndex);
    }
}
