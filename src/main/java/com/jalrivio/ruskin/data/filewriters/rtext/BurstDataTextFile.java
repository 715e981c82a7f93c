/*
 * Writes one CSV entry into the export zip that lists every sample of each wave burst, one row per
 * sample with its time, burst number, pressure reading and wave value. The create method fires a
 * progress event through the shared data writer, opens the entry and writes the headers. It then
 * finds the pressure channel's position and walks the wave events by index, fetching each burst
 * and writing rows only for bursts whose time lies within the writer's start and end. IOExceptions
 * are logged and rethrown unchecked.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class BurstDataTextFile extends CreateZipFile implements IExportEntity {

	private static final Logger LOG = Logger.getLogger(BurstDataTextFile.class);
	private static final String FILE_NAME = "burst";

	private RTextZipFileDataWriter dataWriter;

	public BurstDataTextFile(RTextZipFileDataWriter dataWriter) {
		
		super(dataWriter.getOutputStream());
		this.dataWriter = dataWriter;
		
	}
	
	@Override
	public void create(int datasetId) {
		
		try {
	
			dataWriter.fireIOProgress(IOProgressEventType.WRITING_BURSTS);
			
			String subFileName = getFileName(dataWriter.getFileNameOnly(), FILE_NAME);
			openZipEntry(subFileName);
			
			String[] headers = {"Time", "Burst", "Pressure", "Wave"};
			
			writeColumnHeaders(headers);
			
			List<IL2Event> burstEvents = ((RSKDataset)dataWriter.getDataset()).retrieveAllWaveEvents();
						
			// Counts the engineering types ahead of the first pressure channel; for types
			// [temperature, pressure, depth] the index is 1.
			Integer pressureChannelIndex = 0;
			for (IChannelType type:  dataWriter.getDataset().getEngineeringTypes()) {
				if (type.isPressureChannel()) {
					break;
				} else {
					pressureChannelIndex ++;
				}
			}
			
			// A progress event fires every size/100 bursts: 250 events give one every 2nd burst,
			// while 100 or fewer fire on each one.
			int sendMessageSample = burstEvents.size() > 100  ? burstEvents.size() / 100: 1;
			
			for (int i = 0; i < burstEvents.size(); i++) {
				
				if ( i % sendMessageSample == 0) {
					dataWriter.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				}
				
				L2Burst burst = ((RSKDataset)dataWriter.getDataset()).retrieveBurst(pressureChannelIndex, i);
				
				// Out-of-range bursts write nothing, but i still advances, so the Burst column
				// keeps the one-based event position.
				if ( burst.getTime() >= dataWriter.getDataStart()  &&  burst.getTime() <= dataWriter.getDataEnd()) {
					
					double[] wave = burst.getWaveData();
					int waveIndex = 0;

					for (L2BurstSample sample : burst.getData()) {
					
					write(formatTime(sample.getTime(), dataWriter.getOffset()));
					write(SEPARATOR_CHARACTER);
					write(Integer.toString(i+1));
					write(SEPARATOR_CHARACTER);
					String formattedValue = String.format(Locale.ENGLISH, "%."+String.valueOf(VALUE_PRECISION)+"f", sample.getMeasuredValue());
					write(formattedValue);
					write(SEPARATOR_CHARACTER);
					// When the wave array is shorter than the sample list, the extra rows get NaN
					// rather than an index error.
					formattedValue = String.format(Locale.ENGLISH, "%."+String.valueOf(VALUE_PRECISION)+"f", waveIndex >= wave.length ? Double.NaN : wave[waveIndex]);
					write(formattedValue);
					write(LS);
					waveIndex ++;
					}
					

				}
			}
					
			closeZipEntry();
			
						
		} catch (IOException e){
			LOG.error("ERROR in creating BurstDataFile : " + e.getMessage());
			throw new UncheckedIOException(e);
		}
	
		
	}
	

}
