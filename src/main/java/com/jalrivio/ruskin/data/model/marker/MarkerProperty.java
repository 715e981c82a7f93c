/*
 * Four constants naming marker attributes, such as its timestamp and severity.
 */
package com.jalrivio.ruskin.data.model.marker;

public enum MarkerProperty {
    ID,
    TIMESTAMP,
    MARKER_TYPE,
    MARKER_SEVERITY;
}
