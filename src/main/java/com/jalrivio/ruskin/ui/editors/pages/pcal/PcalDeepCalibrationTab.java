/*
 * Deep-calibration variant of PcalCalibrationTab that, before every table refresh, sets each
 * enabled row's reference pressure from the reference series stored with the dataset's calibration
 * page, matched by timestamp. The head value display is left empty by an override that does
 * nothing.
 */
package com.jalrivio.ruskin.ui.editors.pages.pcal;

import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2Dataset;
import com.jalrivio.ruskin.data.pcal.PCalCoreInformation;
import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;
import com.jalrivio.ruskin.ui.editors.pages.logger2.RSKDataAnalysisPage;

import java.util.List;

import org.eclipse.swt.widgets.TabFolder;

public class PcalDeepCalibrationTab extends PcalCalibrationTab {

	public PcalDeepCalibrationTab(RSKDataAnalysisPage analysisPage, L2Dataset dataset, TabFolder folder, int style) {
		super(analysisPage, dataset, folder, style);
	}

	/**
	 * Finds the first sample at or after the time and returns whichever of it and the previous
	 * sample is closer, with ties going to the later one; e.g. samples at 100 and 110 with time
	 * 104 give diffs 4 and 6, so the value at 100. Returns NaN when there is no series, when no
	 * sample before the time is followed by one at or after it, or when the time is past the last
	 * sample.
	 */
	private double getReference(long time) {
		List<ReferenceData> referenceData = dataset.getPCalCalibrationPageInformation().getReferenceData();
		if (referenceData == null) {
			return Double.NaN;
		} else {
			ReferenceData lastPoint = null;
			for (ReferenceData data : referenceData) {
				if (data.getTstamp() >= time) {
					if (lastPoint != null) {
						long lastDiff = Math.abs(time - lastPoint.getTstamp());
						long newDiff = Math.abs(time - data.getTstamp());
						return lastDiff < newDiff ? lastPoint.getValue() : data.getValue();
					} else {
						continue;
					}
				}
				lastPoint = data;
			}
		}

		return Double.NaN;
	}

	private void updateReferenceData() {
		IRuskinChannel channel = dataset.getRawChannel(channelIndx);

		for (PCalCoreInformation info : tableData) {
			if (info != null && info.isEnabled()) {
				double reference = getReference(channel.getX(info.getIndex()).longValue());
				// Readings below 20 are replaced by the model's atmospheric pressure; NaN fails
				// this comparison and is stored as NaN.
				if (reference < 20) {
					reference = pcalModel.getPatm();
				}
				info.setReferencePressureInDbar(reference);
			}
		}
	}

	/**
	 * Reference pressures are refreshed first so the superclass rebuild shows the new values.
	 */
	@Override
	protected void updateTable() {
		updateReferenceData();
		super.updateTable();
	}

	@Override
	protected void updateHeadvalueDisplay() {

	}
}
