/*
 * Tree node type that also returns its Gps object through getGps.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

public interface IGpsTreeNode extends ITreeNode
{
    Gps getGps();
}
