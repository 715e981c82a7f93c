/*
 * Keeps a bounded history of streamed samples together with bookkeeping for the streaming path.
 * Samples enter through offerSample and are removed by clearStreamingBuffer, and both lock on the
 * buffer object itself. getStreamingBuffer hands out that same object, so code that reads it
 * should lock on it too to stay consistent with these writers. The two dates and the ignore flag
 * are plain fields with no locking.
 */
package com.jalrivio.ruskin.server.instrument.delegate;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.server.utils.FixedLengthFIFO;

/** Class to handle streaming data capability of an instrument. */
public class InstrumentStreamer {

    /**
     * Fixed length handed to the buffer, so it holds at most 3600 samples at a time.
     */
    private static final int HISTORY_SIZE = 3600;
    private FixedLengthFIFO<Sample> streamingBuffer;
    private long lastStreamedSampleDate;
    private long lastNowDate;
    private boolean ignoreStreamedData;

    public InstrumentStreamer() {
        this.streamingBuffer = new FixedLengthFIFO<Sample>(HISTORY_SIZE);
        // Both dates start at the logger's minimum time rather than at zero, so any real sample
        // date compares as later.
        this.lastStreamedSampleDate = TimeUtils.getMinimumLoggerTime();
        this.lastNowDate = TimeUtils.getMinimumLoggerTime();
        // Streamed data starts out flagged as ignored and stays that way until
        // setIgnoreStreamedData(false) is called; this class only stores the flag and never checks
        // it itself.
        this.ignoreStreamedData = true;
    }

    public FixedLengthFIFO<Sample> getStreamingBuffer() {
        return streamingBuffer;
    }

    public void clearStreamingBuffer() {
        synchronized (streamingBuffer) {
            streamingBuffer.clear();
        }
    }

    /**
     * Adds a sample to the instrument model's streaming buffer.
     *
     * @param s Sample.
     */
    public void offerSample(Sample s) {
        synchronized (streamingBuffer) {
            streamingBuffer.offer(s);
        }
    }

    public long getLastStreamedSampleDate() {
        return lastStreamedSampleDate;
    }

    public void setLastStreamedSampleDate(long lastDate) {
        this.lastStreamedSampleDate = lastDate;
    }

    public long getLastNowDate() {
        return lastNowDate;
    }

    public void setLastNowDate(long lastNowDate) {
        this.lastNowDate = lastNowDate;
    }

    public boolean isIgnoreStreamedData() {
        return ignoreStreamedData;
    }

    public void setIgnoreStreamedData(boolean ignoreStreamedData) {
        this.ignoreStreamedData = ignoreStreamedData;
    }
}
