package com.jalrivio.ruskin.ui.swt;

/**
 * Allows clients to customise widget operations.
 */
public interface WidgetTask
{
    /**
     * Called before the widget operation starts.
     */
    void initiate();
    
    /**
     * Called after the widget operation finishes.
     */
    void complete();
}
