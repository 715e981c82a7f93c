/*
 * Adds a tab labelled as legacy to the given folder and fills it with an empty nested TabFolder
 * that other code reaches through getSubFolder to add its own tabs. Setup runs in the constructor,
 * so the nested folder exists as soon as construction returns. The dialog argument is not stored.
 */
package com.jalrivio.ruskin.simulator;

import com.jalrivio.ruskin.rcp.l10n.Messages;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class LegacyInstrumentSimulationTab {

	private static final String LEGACY_TAB_LABEL = Messages.LegacyInstrumentSimulationTab_LEGACY_TAB_LABEL;

	// declarations for Item and Composite
	private final TabFolder folder;
	private final int style;
	private TabItem tab;
	private Composite tabComp;
	protected TabFolder subFolder;

	public LegacyInstrumentSimulationTab(TitleAreaDialog dialog,
			TabFolder folder, int style) {
		this.folder = folder;
		this.style = style;
		// Calling fillTab again would add a second tab item and replace tabComp and subFolder.
		fillTab(); // have init done at construction time
	}

	private void createTabContent() {
		subFolder = new TabFolder(tabComp, SWT.NONE);
		// Uses the very same GridData object as the container rather than a new one.
		subFolder.setLayoutData(tabComp.getLayoutData()); // to fill full space
		// A null background makes SWT use the default color.
		subFolder.setBackground(null);
	}

	/**
	 * initialize the tab content.
	 */
	public void fillTab() {
		tab = new TabItem(folder, style);
		tab.setText(LEGACY_TAB_LABEL);
		tabComp = new Composite(folder, style);

		final GridData tabCompGD = new GridData();
		final GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight = 0;
		tabCompGL.marginTop = 5;
		tabCompGL.marginBottom = 0;
		tabCompGL.verticalSpacing = 0;
		tabCompGL.numColumns = 1;
		tabComp.setLayoutData(tabCompGD);
		tabComp.setLayout(tabCompGL);

		tab.setControl(tabComp);

		createTabContent();

		tabComp.pack();
	}

	/**
	 * Non-null once the constructor has returned.
	 */
	public TabFolder getSubFolder() {
		return subFolder;
	}

}
