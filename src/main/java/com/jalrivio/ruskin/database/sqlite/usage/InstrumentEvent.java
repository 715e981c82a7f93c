/*
 * Abstract base for instrument events that are stored in SQLite and later marked as synchronised.
 * It holds the event's serial, network addresses, location and time, with defaults set by the
 * constructor. It also holds the diagnostics table enum that names where the event belongs.
 * Helpers quote values for SQL text, and toString lists field values by calling matching getters
 * through reflection.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public abstract class InstrumentEvent implements DatabaseWritable {

    protected String delimiter;
    protected String serial;
    protected int id;
    /**
     * The sync flag is kept as text, and a new event starts at "0".
     */
    protected String synched;
    protected String ipPublic;
    protected String ipPrivate;
    protected long timeStamp;
    protected String instrumentId;
    protected double longitude;
    protected double latitude;
    protected DiagnosticsTableEnum eventType;

    /**
     * id, serial and eventType are left at 0, null and null. A subclass must assign eventType
     * before getEventType is called, or that call throws NullPointerException.
     */
    public InstrumentEvent() {
        super();
        delimiter    = ", ";
        timeStamp    = 0;
        synched      = "0";
        instrumentId = "";
        ipPublic     = "";
        ipPrivate    = "";
        latitude     = 0.0;
        longitude    = 0.0;
    }

    /**
     * Wraps the text in single quotes as given, so a null argument becomes 'null'.
     */
    public String addQuotes(String st) {
        return "'" + st + "'";
    }

    /**
     * Uses Double's default string form, so 1.5 becomes '1.5'.
     */
    public String addQuotes(double d) {
        return "'" + d + "'";
    }

    public String getEventType() {
        return eventType.getTableName();
    }

    public int getId() {
        return id;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public String getIpPrivate() {
        return ipPrivate;
    }

    public String getIpPublic() {
        return ipPublic;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getSerial() {
        return serial;
    }

    public String getSynched() {
        return synched;
    }

    public DiagnosticsTableEnum getTableEnum() {
        return eventType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public void setIpPrivate(String ipPrivate) {
        this.ipPrivate = ipPrivate;
    }

    public void setIpPublic(String ipPublic) {
        this.ipPublic = ipPublic;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    protected void setSynched(String synched) {
        this.synched = synched;
    }

    protected void setTimeStamp(long d) {
        this.timeStamp = d;
    }

    @Override
    public String toString() {
        StringBuilder st = new StringBuilder();
        try {
            st.append("\n[").append(this.getClass().getSimpleName()).append("]");
            // getDeclaredFields on the runtime class returns only that subclass's own fields, not
            // the ones declared in this abstract class.
            for (Field f : this.getClass().getDeclaredFields()) {
                for (Method method : this.getClass().getMethods()) {
                    // A method matches when its lower-cased name contains the lower-cased field
                    // name, so field serial matches getSerial. One field can match several methods
                    // and print several lines.
                    if (!method.getName().toLowerCase(Locale.ROOT).contains(f.getName().toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    // Only get and is methods are invoked, and they are called with no arguments.
                    if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
                        st.append("\n").append(f.getName()).append(": ").append(method.invoke(this));
                    }
                }
            }
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            // getter could not be accessed or invoked
        }

        // If a getter cannot be accessed or invoked, the walk stops and the text gathered up to
        // that point is returned.
        return st.toString();
    }

}
