/*
 * Group node that can hold children and also returns a Winch.
 */
package com.jalrivio.ruskin.ui.views.navigator.model.interfaces;

import com.jalrivio.ruskin.data.winch.Winch;

public interface IWinchTreeNode extends IGroupNode {
    Winch getWinch();
}
