/*
 * Writes the dataset's error markers that fall in the export time range as a CSV entry in the
 * export zip. Multi-schedule datasets get time, schedule id, channel index, hex error value and
 * error name. Other datasets get time, error name and, for channel errors, the channel index. When
 * the dataset reports no errors, no entry is created. IOExceptions are logged and rethrown
 * unchecked.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.IL2Error;
import com.jalrivio.ruskin.data.logger2.L2ChannelErrorMarker;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;

public class ErrorsTextFile extends CreateZipFile implements IExportEntity {

	private static final Logger LOG = Logger.getLogger(ErrorsTextFile.class);
	private static final String FILE_NAME = "errors";
	
	private RTextZipFileDataWriter dataWriter;
	
	public ErrorsTextFile(RTextZipFileDataWriter dataWriter) {
		
		super(dataWriter.getOutputStream());
		this.dataWriter = dataWriter;
		
	}

	@Override
	public void create(int datasetId) {
		
		try { 
			
			dataWriter.fireIOProgress(IOProgressEventType.WRITING_ERRORS);
			
			if(!((RSKDataset)dataWriter.getDataset()).hasL2Errors()) {
				return;
			}
					
			String subFileName = getFileName(dataWriter.getFileNameOnly(), FILE_NAME);
			openZipEntry(subFileName);
			
			String[] headers;
			
			if (((RSKDataset)dataWriter.getDataset()).hasMultiScheduleSchema()) {
				headers = new String[]{"Time", "Schedule", "Channel", "Type", "Text"}; 
			} else {
				headers = new String[]{"Time", "Type", "Channel"}; 
			}
					
			writeColumnHeaders(headers);
				
			int errorCount = 0;
			Iterator<IL2Error> errorIterator = ((RSKDataset)dataWriter.getDataset()).getL2ErrorIterator();
			
			// The error iterator is drained once just to count the errors for the progress step,
			// so a fresh iterator is fetched below for writing.
			long numberOfEvents = StreamSupport.stream(((Iterable<IL2Error>) () -> errorIterator).spliterator(), false)
											.count();
			
			// With 250 errors, progress fires on every 2nd one; with 100 or fewer, it fires on
			// each.
			long messageCount = numberOfEvents > 100  ? numberOfEvents / 100 : 1;
			
			Iterator<IL2Error> errors = ((RSKDataset)dataWriter.getDataset()).getL2ErrorIterator();	
			
			while(errors.hasNext()) {
		
				IL2Error error = errors.next();
				
				// Counting happens before the time filter, so progress tracks all errors,
				// including those that are skipped.
				if (errorCount++ % messageCount == 0) {
					dataWriter.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				}
				
				if (error.getTime() < dataWriter.getDataStart() ||  error.getTime() > dataWriter.getDataEnd()) {
					continue;
				}
			
				write(formatTime(error.getTime(), dataWriter.getOffset()));
				write(SEPARATOR_CHARACTER);
				
				// The header choice and this branch test the same flag, so each row has the
				// columns its header names.
				if (((RSKDataset)dataWriter.getDataset()).hasMultiScheduleSchema()) {
					write(String.valueOf(error.getScheduleId()));
					write(SEPARATOR_CHARACTER);
					write(String.valueOf(error.getChannelIndex()));
					write(SEPARATOR_CHARACTER);
					write(String.valueOf(error.getError().getHexValue()));
					write(SEPARATOR_CHARACTER);
					write(error.getError().getName());
				} else {
					write(error.getError().getName());
					write(SEPARATOR_CHARACTER);
					// Other error kinds leave the Channel column empty after the trailing
					// separator.
					if (error instanceof L2ChannelErrorMarker) {
						write(String.valueOf(((L2ChannelErrorMarker)error).getChannelIndex()));
					}
				}
				
				write(LS);
				
			}
			
			closeZipEntry();
		
		} catch (IOException e){
			LOG.error("ERROR in creating ErrorsFile : " + e.getMessage());
			throw new UncheckedIOException(e);
		}	
	

	}
}
