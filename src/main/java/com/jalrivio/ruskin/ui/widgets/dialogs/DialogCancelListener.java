/*
 * Callback interface with one update method that takes no arguments and returns nothing.
 */
package com.jalrivio.ruskin.ui.widgets.dialogs;

public interface DialogCancelListener
{
    void update();
}
