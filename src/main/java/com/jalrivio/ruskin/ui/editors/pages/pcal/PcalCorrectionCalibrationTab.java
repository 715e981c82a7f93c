/*
 * Sets up the inherited core calibration tab as the "Correction" tab: after the superclass
 * constructor runs, it sets the inherited title and clears isCoreTab.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.TabFolder;

public class PcalCorrectionCalibrationTab extends PcalCoreCalibrationTab {

	private static final Logger LOG = Logger.getLogger(PcalCorrectionCalibrationTab.class);

	public PcalCorrectionCalibrationTab(PcalCalibrationTab analysisPage, RSKDataset dataset, TabFolder parent, int style) {
		super(analysisPage, dataset, parent, style);

		tabTitle = "Correction";

		isCoreTab = false;
	}

}
