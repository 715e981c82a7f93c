package com.jalrivio.ruskin.calibration.radiometer;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The channel an irradiance calibration model works on.
 */
class IrradianceCalibrationModelTest {

	/** Temperature on channel 1, irradiance on channels 2 and 3; the dataset holds no regions. */
	static RSKDataset datasetWithoutRegions() {
		RSKDataset dataset = new RSKDataset() {
			@Override
			public List<Region> retrieveRegions(RegionType type, long start, long end) {
				return List.of();
			}
		};
		String[] keys = { "temp14", "irr_05", "irr_05" };
		for (int i = 0; i < keys.length; i++) {
			L2RuskinChannel channel = new L2RuskinChannel(keys[i]);
			channel.setIndex(i + 1);
			if (i > 0) {
				// corr_irr, temperature-corrected by channel 1
				channel.setCalibration(new L2GenericCalibration(0, new double[] { 0, 1 }, new double[] { 0, 1, 1, 0, 0, 0 },
						new int[] { 1 }, "corr_irr", i + 1));
			}
			dataset.addChannel(channel);
		}
		return dataset;
	}

	@Test
	void withoutCalibrationRegionsTheFirstIrradianceChannelIsCalibrated() {
		RSKDataset dataset = datasetWithoutRegions();
		// With no plateaus enabled, the fit falls back to the equation's default gain and offset.
		IrradianceCalibrationModel model = new IrradianceCalibrationModel(dataset);

		assertSame(dataset.getChannels().get(1), model.getChannel());
	}
}
