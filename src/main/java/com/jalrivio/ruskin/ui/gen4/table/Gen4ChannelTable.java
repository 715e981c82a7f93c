/*
 * Gives the gen4 channel table four columns of width 100: index, parameter, units and sensor, in
 * that order. It supplies them by overriding the addColumns hook of ChannelTable.
 */
package com.jalrivio.ruskin.ui.gen4.table;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.instrument.table.ChannelTable;

import org.eclipse.swt.widgets.Composite;

public class Gen4ChannelTable extends ChannelTable {

	public Gen4ChannelTable(Composite parent) {
		super(parent);
	}

	@Override
	protected void addColumns() {
		addColumn(Messages.InformationPage_INDEX_PROPERTY, 100);
		addColumn(Messages.InformationPage_PARAMTER_PROPERTY, 100);
		addColumn(Messages.InformationPage_UNITS_PROPERTY, 100);
		addColumn(Messages.InformationPage_SENSOR_PROPERTY, 100);
	}
}
