/*
 * Shared helpers for simulator tabs: a random serial number and a standard single-column composite
 * set as a tab's control.
 */
package com.jalrivio.ruskin.ui.simulator;

import java.util.Random;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SimulationUtilities {

	/**
	 * Seeded from the clock once, when the class loads.
	 */
	private static final Random RANDOM = new Random(System.currentTimeMillis());
	
	private SimulationUtilities() {
		//Util class
	}
	
	public static int generateSerial() {
		// nextInt(10000) gives 0 to 9999, so serials fall between 900000 and 909999.
		return 900000 + RANDOM.nextInt(10000);
	}
	
	public static Composite getTabComposite(TabFolder folder, int style, TabItem tabItem) {
		final Composite composite = new Composite(folder, style);
		final GridData tabCompGD = new GridData();
		GridLayout tabCompGL = new GridLayout();
		tabCompGL.marginHeight = 0;
		tabCompGL.marginTop = 5;
		tabCompGL.marginBottom = 0;
		tabCompGL.verticalSpacing = 0;
		tabCompGL.numColumns = 1;
		composite.setLayoutData(tabCompGD);
		composite.setLayout(tabCompGL);
		// Binding the composite as the tab item's control makes it the content shown when that tab
		// is selected.
		tabItem.setControl(composite);
		return composite;
	}
	
}
