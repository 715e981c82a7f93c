/*
 * Immutable record of one calibration source that pairs an id and a source string with a channel
 * id; the constructor sets all three final fields once.
 */
package com.jalrivio.ruskin.database.sqlite.calibration;

public class CalibrationSource {
    private final int id;
    private final String source;
    private final int channelId;

    public CalibrationSource(int id, String source, int channelId) {
        this.id = id;
        this.source = source;
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getId() {
        return id;
    }

    public String getSource() {
        return source;
    }
}
