/*
 * Writes the dataset's events that fall in the export time range as a CSV entry in the export zip,
 * one row per event ending with its export text. Multi-schedule datasets add schedule id, channel
 * index and event type columns between the time and the text. No entry is created when
 * getAllEvents is null or empty; the rows themselves come from retrieveAllEvents. IOExceptions are
 * logged and rethrown unchecked.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.log4j.Logger;

public class EventsTextFile extends CreateZipFile implements IExportEntity {

	private static final Logger LOG = Logger.getLogger(EventsTextFile.class);
	private static final String FILE_NAME = "events";

	private RTextZipFileDataWriter dataWriter;

	public EventsTextFile(RTextZipFileDataWriter dataWriter) {
		
		super(dataWriter.getOutputStream());
		this.dataWriter = dataWriter;
		
	}
	
	@Override
	public void create(int datasetId) {
	
		try {
			dataWriter.fireIOProgress(IOProgressEventType.WRITING_EVENTS);
	
			if (((RSKDataset)dataWriter.getDataset()).getAllEvents() == null || ((RSKDataset)dataWriter.getDataset()).getAllEvents().isEmpty()) {
				return;
			}
	
			String subFileName = getFileName(dataWriter.getFileNameOnly(), FILE_NAME);
			openZipEntry(subFileName);
	
			String[] headers;
			
			if (((RSKDataset)dataWriter.getDataset()).hasMultiScheduleSchema()) {
				headers = new String[]{"Time", "Schedule", "Channel", "Type", "Text"}; 
			} else {
				headers = new String[]{"Time", "Type"}; 
			}

			writeColumnHeaders(headers);
	
			List<IL2Event> events = ((RSKDataset)dataWriter.getDataset()).retrieveAllEvents();
			
			int eventCount = 0;
			int numberOfEvents = events.size();
			// Progress fires every size/100 events, or on each event when there are 100 or fewer.
			int messageCount = numberOfEvents > 100  ? numberOfEvents / 100 : 1;
				
			for (IL2Event event : events) {
				
				// The count advances before the range check, so skipped events still move
				// progress.
				if (eventCount++ % messageCount == 0) {
						dataWriter.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				}	
					
				if (event.getTime() < dataWriter.getDataStart()  ||  event.getTime() > dataWriter.getDataEnd()) {
					continue;
				}

				write(formatTime(event.getTime(), dataWriter.getOffset()));
				write(SEPARATOR_CHARACTER);
				
				
				// Each extra column is followed by a separator, so the export text lands in the
				// final Text column.
				if (((RSKDataset)dataWriter.getDataset()).hasMultiScheduleSchema()) {
					write(Integer.toString(event.getScheduleId()));
					write(SEPARATOR_CHARACTER);
					write(Integer.toString(event.getChannelIndex()));
					write(SEPARATOR_CHARACTER);
					write(Integer.toString(event.getEvent().getType()));
					write(SEPARATOR_CHARACTER);
				}
				
				write(event.getExportText());
				write(LS);
					
			}
			
			closeZipEntry();
						
		} catch (IOException e){
			LOG.error("ERROR in creating EventsFile : " + e.getMessage());
			throw new UncheckedIOException(e);
		}
	
	}
		


	
}
