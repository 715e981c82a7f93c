/*
 * Adds a labelled tab to the given folder and places a nested tab folder inside it, all during
 * construction.
 */
package com.jalrivio.ruskin.ui.simulator;

import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.ui.widgets.RBRComposite;
import com.jalrivio.ruskin.ui.widgets.RBRTabFolder;
import com.jalrivio.ruskin.ui.widgets.RBRTabItem;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

public class LegacyInstrumentSimulationTab
{
	private final static String LEGACY_TAB_LABEL = Messages.LegacyInstrumentSimulationTab_LEGACY_TAB_LABEL;
	private final TabFolder folder;
	private Composite tabComp;
	/**
	 * Nested folder created by createTabContent and handed out through getSubFolder.
	 */
	protected TabFolder subFolder;

	public LegacyInstrumentSimulationTab(final TitleAreaDialog dialog, final TabFolder folder)
	{
		super();
		this.folder = folder;
		// The tab is built during construction, so getSubFolder returns the nested folder right
		// after the constructor returns.
		fillTab();
	}

	private void createTabContent()
	{
		subFolder = RBRTabFolder.get(tabComp);
	}

	public void fillTab()
	{
		tabComp = RBRComposite.get(folder);
		RBRTabItem.get(folder, LEGACY_TAB_LABEL, tabComp);
		createTabContent();
	}

	public TabFolder getSubFolder()
	{
		return subFolder;
	}

}
