/*
 * Contract for one tab of the simulate-instrument dialog. fillTab builds the tab, isSelected and
 * getTabItem report on it, and getDescription yields the instrument. The defaults give no error,
 * the dialog title and an empty message.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.data.instruments.Description;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.swt.widgets.TabItem;

public interface SimulationTab {

	Description getDescription();

	default String getErrorMessage() {
		return null;
	}

	default String getTitle() {
		return Messages.SimulateInstrumentDialog_TITLE;
	}

	default String getTitleMessage() {
		return "";
	}

	boolean isSelected();

	TabItem getTabItem();

	void fillTab() ;
}
