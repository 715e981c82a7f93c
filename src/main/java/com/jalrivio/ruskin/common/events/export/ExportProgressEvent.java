/*
 * Reports export progress as a count out of a total, plus a preformatted time estimate string. The
 * values are stored as given, with no check that progress stays within total or that total is
 * above zero.
 */
package com.jalrivio.ruskin.common.events.export;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/firmwareupdate/progress/CHANGED")
public final class ExportProgressEvent extends EventObject
{
    private final int progress;
    private final int total;
    private final String timeEstimate;

    public ExportProgressEvent(Object source, int progress, int total, String timeEstimate)
    {
        super(source);
        this.progress = progress;
        this.total = total;
        this.timeEstimate = timeEstimate;
    }

    public int getProgress()
    {
        return progress;
    }

    public int getTotal()
    {
        return total;
    }

    public String getTimeEstimate()
    {
        return timeEstimate;
    }
}
