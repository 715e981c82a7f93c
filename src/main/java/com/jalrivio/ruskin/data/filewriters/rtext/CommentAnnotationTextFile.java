/*
 * Writes the comment annotations that fall in the export time range as a CSV entry in the export
 * zip, with start time, end time, label and comment text on each row. No entry is created when no
 * comment region falls in range. IOExceptions are logged and rethrown wrapped in a
 * RuntimeException.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.data.filewriters.FileWriterUtility;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CommentRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class CommentAnnotationTextFile extends CreateZipFile implements IExportEntity {

	private static final Logger LOG = Logger.getLogger(CommentAnnotationTextFile.class);
	private static final String FILE_NAME = "annotations_comments";

	private RTextZipFileDataWriter dataWriter;

	public CommentAnnotationTextFile(RTextZipFileDataWriter dataWriter) {
		
		super(dataWriter.getOutputStream());
		this.dataWriter = dataWriter;
		
	}
	
	@Override
	public void create(int datasetId) {
		
		try {
			
			dataWriter.fireIOProgress(IOProgressEventType.WRITING_ANNOTATIONS);
			
			List<Region> regions = FileWriterUtility.getRegionsInSelectedTime(((RSKDataset)dataWriter.getDataset()).getRegionsByType(datasetId, RegionType.COMMENT), dataWriter.getDataStart(), dataWriter.getDataEnd());
			
			if (regions.isEmpty()) {
				return;
			}
						
			String subFileName = getFileName(dataWriter.getFileNameOnly(), FILE_NAME);
			openZipEntry(subFileName);
			
			String[] headers = {"Time 1", "Time 2", "Label", "Comment"};
			
			writeColumnHeaders(headers);
			
			int annotationCount = 0;
			int numberOfAnnotations = regions.size();
			// Progress fires every size/100 regions, or on each region when there are 100 or
			// fewer; the post-increment makes the first region always fire.
			int messageCount = numberOfAnnotations > 100  ? numberOfAnnotations / 100 : 1;
			
			for (Region region : regions) {
				
				CommentRegion comment = (CommentRegion)region;
				
				if (annotationCount++ % messageCount == 0) {
						dataWriter.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				}
				
				write(formatTime(comment.getStart(), dataWriter.getOffset()));
				write(SEPARATOR_CHARACTER);
				write(formatTime(comment.getEnd(), dataWriter.getOffset()));
				write(SEPARATOR_CHARACTER);
				// Labels and comments pass through quote so that embedded commas or quotes stay in
				// one column.
				write(quote(comment.getName()));
				write(SEPARATOR_CHARACTER);
				// Line breaks become | so that a multi-line comment stays on one CSV row.
				write(quote(comment.getDescription().replace("\n", "|")));
				write(LS);
				
			}
		
			// A blank line ends the entry after the last row.
			write(LS);
			closeZipEntry();
					
		} catch (IOException e){
			LOG.error("ERROR in creating CommentAnnotationFile : " + e.getMessage());
			throw new RuntimeException("ERROR in creating CommentAnnotationFile : " + e.getMessage(), e);
		}	
	
		
	}

}
