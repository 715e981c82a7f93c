/*
 * Records a burst's schedule id and start timestamp. The end timestamp and full-burst flag are set
 * later by setters and stay 0 and false until then.
 */
package com.jalrivio.ruskin.data.logger2.wave;

public class WaveBurst {
    private int scheduleId;
    private long startTimestamp;
    private long endTimestamp;
    private boolean isFullBurst;

    public WaveBurst(int scheduleId, long startTimestamp){
        this.scheduleId = scheduleId;
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public int getScheduleId(){
        return scheduleId;
    }

    public long getStartTimestamp(){
        return startTimestamp;
    }

    public boolean isFullBurst(){
        return isFullBurst;
    }

    public void setEndTimestamp(long endTimestamp){
        this.endTimestamp = endTimestamp;
    }

    public void setFullBurst(boolean isFullBurst){
        this.isFullBurst = isFullBurst;
    }
}
