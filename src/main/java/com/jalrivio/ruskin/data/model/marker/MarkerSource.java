/*
 * Contract for a marker's origin: code, texts, group, severity and mutual ordering.
 */
package com.jalrivio.ruskin.data.model.marker;

public interface MarkerSource extends Comparable<MarkerSource> {
    int getCode();

    String getDescription();
    
    MarkerGroup getGroup();

    MarkerSeverity getSeverity();
    
    String getTitle();
}
