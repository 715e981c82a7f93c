/*
 * Shows a winch as a navigator tree node. The first property column shows the winch's serial
 * number, or its display address when the serial is null or empty. Other columns defer to the
 * winch node base, and the tooltip joins the model and the serial with a separator.
 */
package com.jalrivio.ruskin.ui.views.navigator.model;

import com.jalrivio.ruskin.data.winch.Winch;
import com.jalrivio.ruskin.ui.views.navigator.view.NavigatorColumn;

import org.eclipse.jface.viewers.StructuredViewer;

public class GlissandoTreeNode extends WinchTreeNode {

    public GlissandoTreeNode(Winch winch, StructuredViewer viewer) {
        super(winch, viewer);
    }

    @Override
    public String getColumnText(int columnIndex) {
        // With no winch attached, every column shows blank text instead of failing.
        if (getWinch() == null) {
            return "";
        }
        if (columnIndex == NavigatorColumn.PROPERTY_1.getIndex()) {
            String serial = getWinch().getSerialNumber();
            if ((serial == null) || serial.isEmpty()) {
                serial = getWinch().getDisplayAddress();
            }
            return serial;
        }

        return super.getColumnText(columnIndex);
    }

    @Override
    public String getToolTip(int columnIndex) {
        return getWinch().getModel() + " -- " + getWinch().getSerialNumber();
    }
}
