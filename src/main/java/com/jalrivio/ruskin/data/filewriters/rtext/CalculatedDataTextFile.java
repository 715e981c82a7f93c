/*
 * Exports dataset samples as CSV entries in the export zip, either as derived values or, in raw
 * mode, as voltage ratios. create picks the layout: a dataset with a multi-schedule schema gets
 * one entry per schedule, named with the schedule label and holding only that schedule's channels,
 * while other datasets get a single entry. Each entry is written by createFile, which pulls the
 * samples in the writer's time range from an LRU-backed cache. The progress counter that
 * createFile returns is passed into the next call, so time-remaining estimates run across all
 * schedules.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.FileWriterUtility;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.LruCache;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.model.sample.SampleCache;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class CalculatedDataTextFile extends CreateZipFile implements IExportEntity {

	private static final Logger LOG = Logger.getLogger(CalculatedDataTextFile.class);
	private static final String FILE_NAME = "data";
	private static final String FILE_NAME_RAW = "rawdata";
	
	private IDataset dataSet;
	private RTextZipFileDataWriter dataWriter;
	/**
	 * Selects the rawdata entry name, the raw header and voltage-ratio values instead of derived
	 * ones.
	 */
	private boolean isRawData;
	
	public CalculatedDataTextFile(RTextZipFileDataWriter dataWriter, boolean isRawData) {
		super(dataWriter.getOutputStream());
		this.dataSet = dataWriter.getDataset();
		this.dataWriter = dataWriter;
		this.isRawData = isRawData;
	}

	@Override
	public void create(int datasetId) {

		dataWriter.fireIOProgress(isRawData ? (IOProgressEventType.WRITING_RAWDATA) : IOProgressEventType.WRITING_DATA);
		// Starts the timer that the progress helper uses to estimate remaining time at each
		// progress step.
		dataWriter.getProgressHelper().setStartTime();
		
		if (dataSet.hasMultiScheduleSchema()) {
			
			int iteration = 0;
			int progress = 1;
			long totalSamplesToProcess = 0;
			// Caches are gathered in a first pass so that the total sample count, and from it the
			// progress step, is known before any writing; the second loop reuses them by position.
			List<SampleCache> caches = new ArrayList<>();
			List<Schedule> schedules = ((RSKDataset) dataSet).getSchedules();

			for (Schedule schedule : schedules) {
				SampleCache cache = LruCache.getDirectDataCache(this.dataSet.getRskFile(), datasetId, schedule.getId());
				caches.add(cache);
				totalSamplesToProcess += cache.getSampleCount();
			}
			
			// One progress step per hundredth of all samples: 250 samples give ceil(2.5) = 3, so a
			// step fires every 3 rows.
			int sendMessageSample = (int) Math.ceil(totalSamplesToProcess / 100.d);
			
			for (Schedule schedule : schedules) {
				Iterator<Sample> samplesIterator = caches.get(iteration).getSamplesByTime(this.dataWriter.getDataStart(), this.dataWriter.getDataEnd());
				List<L2RuskinChannel> channels = new ArrayList<>(((RSKDataset) dataSet).getScheduleChannels(schedule.getChannelGroupLabels()));
				progress = createFile(datasetId, samplesIterator, channels, schedule.getLabel(), progress, sendMessageSample);
				iteration ++;
			}
			
		} else {
			
			int sendMessageSample = (int) Math.ceil(this.dataSet.getNSamples() / 100.d);
			SampleCache cache = LruCache.getDirectDataCache(this.dataSet.getRskFile(), datasetId);
			Iterator<Sample> samplesIterator = cache.getSamplesByTime(this.dataWriter.getDataStart(), this.dataWriter.getDataEnd());
			// A null label leaves the entry name without a schedule suffix, and progress starts at
			// 1 as in the multi-schedule case.
			createFile(datasetId, samplesIterator, ((RSKDataset)dataSet).getChannels(), null, 1, sendMessageSample);	
				
		}
		
	}
		
	/**
	 * Returns the updated progress counter. An IOException is logged and rethrown unchecked.
	 */
	public int createFile(int datasetId, Iterator<Sample> samplesIterator, List<L2RuskinChannel> channels, String scheduleLabel, int progress, int sendMessageSample) {

		try {
			
			// With label L the name becomes data_L, or rawdata_L in raw mode; no label gives plain
			// data or rawdata.
			String name = (this.isRawData ? FILE_NAME_RAW : FILE_NAME) + (StringUtilities.isNullOrEmpty(scheduleLabel) ? "" : "_" + scheduleLabel);
			String subFileName = getFileName(this.dataWriter.getFileNameOnly(), name);
			this.openZipEntry(subFileName);
			
			List<String> headingList = FileWriterUtility.createDataTableHeader(this.isRawData, channels);
			String[] headings = headingList.toArray(new String[headingList.size()]);
			writeColumnHeaders(headings);
			
			int sampleIndex = 0;
			
			while (samplesIterator.hasNext()) {
				
				Sample sample = samplesIterator.next();
				
				// Null samples are skipped before the index increments, so they do not count
				// toward progress.
				if (sample == null) {
					continue;
				}
	
				write(formatTime(sample.getTimestamp(), this.dataWriter.getOffset()));
				Sample sampleWithDerivations = this.isRawData ? ((RSKDataset) this.dataSet).calculateVoltageRatios(sample) 
																: ((RSKDataset) this.dataSet).calculateDerivedSampleValues(sample);
				
				for (L2RuskinChannel channel : channels) {
						
					// Channels that the utility rejects for this mode are left out of the row
					// entirely, separator included.
					if(!FileWriterUtility.exportChannelForCalculatedData(channel, this.isRawData)) {
						continue;
					}
					
					String formattedValue = "";
					write(SEPARATOR_CHARACTER);
					// NaN readings are written as the literal text NaN; other values use seven
					// decimal places in English locale, so the decimal point is always a dot.
					if (Double.isNaN(sampleWithDerivations.getReading(channel.getIndex()))) {
						formattedValue = "NaN";
					} else {
						formattedValue = String.format(Locale.ENGLISH, "%." + String.valueOf(VALUE_PRECISION) + "f", 
								sampleWithDerivations.getReading(channel.getIndex()));
					}
					write(formattedValue);
				}					
				
				sampleIndex++;
				
				write(LS);
				
				// Every sendMessageSample rows the timer is closed and restarted, then a progress
				// event and a time estimate for the remaining 100 - progress steps are sent.
				if(sampleIndex % sendMessageSample == 0) {	
					this.dataWriter.getProgressHelper().setEndTimeAndUpdate();
					this.dataWriter.getProgressHelper().setStartTime();
					this.dataWriter.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
					this.dataWriter.fireIOProgress(IOProgressEventType.L2_WRITING_RSK_TIME_REMAINING, this.dataWriter.getProgressHelper().getTimeEstimate(100 - progress));
					progress ++;
				}
				
			}
		
			this.closeZipEntry();
			
			// The advanced counter goes back to create for use with the next schedule.
			return progress;
						
		} catch (IOException e) {
			LOG.error("ERROR in creating CalculatedDataFile : " + e.getMessage());
			throw new UncheckedIOException(e);
		}
		
		
	}


}
