/*
 * Contract for any object that reports an integer port number.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

public interface Gps
{
    public int getPort();
}
