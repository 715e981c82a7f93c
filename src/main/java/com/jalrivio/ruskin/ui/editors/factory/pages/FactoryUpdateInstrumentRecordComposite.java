/*
 * Shows one instrument record in a titled group frame holding a tab folder with a details tab and
 * a calibration tab. The constructor stores the page, instrument and a copy of the calibrations,
 * sets up the frame's layout, then builds both tabs and selects the first.
 */
package com.jalrivio.ruskin.ui.editors.factory.pages;

import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFInstrument;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;

public class FactoryUpdateInstrumentRecordComposite extends Group {
	private static String EDITINSTRUMET = "Existing instrument";
	private final TabFolder folder;
	private final FactoryInstrument2RecordPage page;
	private final SFInstrument instrument;
	private final SFCalibration[] calibrations;
	private DetailsTab detailsTab;
	private CalibrationTab calTab;

	public FactoryUpdateInstrumentRecordComposite(FactoryInstrument2RecordPage page, SFInstrument instrument, SFCalibration[] calibrations, Composite parent, int style) {
		super(parent, style);
		this.page = page;
		this.instrument = instrument;
		// Cloning the array keeps later changes to the caller's array out of the calibration tab,
		// though the calibration objects themselves are shared; a null array throws here.
		this.calibrations = calibrations.clone();
		setLayout(new GridLayout(2, false));
		GridData displayCompositeGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(displayCompositeGD);
		setText(EDITINSTRUMET);

		folder = new TabFolder(this, SWT.NONE);
		GridData folderGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		folder.setBackground(null);
		folder.setLayoutData(folderGD);

		createTabs();
		folder.pack();
		// Index 0 is the details tab, since createTabs adds it before the calibration tab.
		folder.setSelection(0);

	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	private void createTabs() {
		detailsTab = new DetailsTab(page, instrument, folder, SWT.NONE);
		detailsTab.fillTab();
		calTab = new CalibrationTab(folder, calibrations, SWT.NONE);
		calTab.fillTab();
	}
}
