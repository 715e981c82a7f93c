/*
 * Holds the state of one paged marker list in the markers tree: the code row it belongs to, the
 * severity and code to query, and the total count shown in labels. The mutable timestamp is where
 * the next page starts.
 */
package com.jalrivio.ruskin.ui.editors.pages.logger2.marker;

import com.jalrivio.ruskin.data.model.marker.MarkerSeverity;

import org.eclipse.swt.widgets.TreeItem;

public class MarkerPlaceholder {

    private final TreeItem parent;
    private final MarkerSeverity severity;
    private final int count;
    private final int code;
    /**
     * A value of -1 means the next click loads the first page. MarkerSelectionListener moves it
     * past each loaded page and sets it back to -1 once a page comes back empty.
     */
    private long timestamp = -1;

    public MarkerPlaceholder(TreeItem parent, MarkerSeverity severity, int markerCode, int count) {
        this.parent = parent;
        this.severity = severity;
        this.code = markerCode;
        this.count = count;
    }

    public TreeItem getParent() {
        return parent;
    }

    public MarkerSeverity getSeverity() {
        return severity;
    }

    public int getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
