package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.swt.widgets.TabItem;

public interface ISimulationTab {
    /**
     * Allows the parent dialog to test if the tab is currently shown or not.
     */
    public boolean isSelected();

    /**
     * Returns the TabItem within the underlying SWT UI tree.
     */
    public TabItem getTabItem();

    /**
     * Allows the implementations to configure their tabs within the folder.
     */
    public void fillTab();

    /**
     * Default title shared by every tab that does not supply its own.
     */
    default String getTitle() {
        return Messages.SimulateInstrumentDialog_TITLE;
    }

    /**
     * Empty by default so the dialog shows no extra message for tabs that do not override it.
     */
    default String getTitleMessage() {
        return "";
    }

    /**
     * Null means no error; the dialog enables its OK button only while this stays null.
     */
    default String getErrorMessage() {
        return null;
    }

}
