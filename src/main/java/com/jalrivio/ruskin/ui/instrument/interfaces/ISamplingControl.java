/*
 * Declares revert, state update and dispose operations for a sampling control.
 */
package com.jalrivio.ruskin.ui.instrument.interfaces;

public interface ISamplingControl
{
    void revert();
    void updateState();
    void dispose();
}
