/*
 * Writes the Sensors block of the metadata sheet: one row for each channel that has a sensor,
 * giving the sensor serial and that channel's 1-based position among all channels. hasSensors
 * scans the channels first, so neither the header bar nor the headings are written when no channel
 * carries a sensor.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.IL2Sensor;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

public class MetaDataSensorsSection implements ISection {
	
	private static final String SENSOR_SECTION = "Sensors";
	private static final String CHANNEL_HEADING = "Channel";
	private static final String SERIAL_HEADING = "Serial";

	private IDataset dataSet;
	private CreateWorkbook workbook;

	public MetaDataSensorsSection(IDataset dataSet, CreateWorkbook workbook) {
		this.dataSet = dataSet;
	    this.workbook = workbook;
	}

	@Override
	public void create() {
		if (!hasSensors()) {
			return;
		}
			
		workbook.insertHeaderBar(SENSOR_SECTION, 2);
		workbook.insertHeaderCells(SERIAL_HEADING, CHANNEL_HEADING);

		// Incremented for every channel, so a sensor is shown against its channel's 1-based
		// position: sensors on channels 1 and 3 are shown as 1 and 3.
		int channelIndex = 0;

		for(L2RuskinChannel channel : ((RSKDataset)dataSet).getChannels()) {

			// Incremented before the null check, so a channel without a sensor still uses up a
			// position number.
			channelIndex++;
			IL2Sensor sensor = channel.getSensor();

			if(sensor == null) {
				continue;
			}

			workbook.advanceRow();
			workbook.getNextCell().setCellValue(sensor.getSerial());
			workbook.getNextCell().setCellValue(channelIndex);
		}
	}

	/**
	 * Returns true on the first channel that has a sensor, and false for an empty channel list.
	 */
	private boolean hasSensors() {

		for (L2RuskinChannel c : ((RSKDataset)dataSet).getChannels()) {
			if(c.getSensor() != null) {
				return true;
			}
		}

		return false;
	}
}
