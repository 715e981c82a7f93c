/*
 * Writes the profile and cast annotations that fall within the writer's data range as a
 * comma-separated entry in the export zip. Each profile region gets a row, followed by rows for
 * the casts whose profile id matches it. Progress events fire while the rows are written. When no
 * profile regions are in range, nothing is written, not even the entry.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.data.filewriters.FileWriterUtility;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.log4j.Logger;

public class ProfileAnnotationTextFile extends CreateZipFile implements IExportEntity {

	private static final Logger LOG = Logger.getLogger(ProfileAnnotationTextFile.class);
	private static final String FILE_NAME = "annotations_profile";
	private RTextZipFileDataWriter dataWriter;

	public ProfileAnnotationTextFile(RTextZipFileDataWriter dataWriter) {
		super(dataWriter.getOutputStream());
		this.dataWriter = dataWriter;
	}

	@Override
	public void create(int datasetId) {
		try {
			dataWriter.fireIOProgress(IOProgressEventType.WRITING_ANNOTATIONS);
			List<Region> regions = FileWriterUtility.getRegionsInSelectedTime(
					((RSKDataset) dataWriter.getDataset()).getRegionsByType(datasetId, RegionType.PROFILE), 
					dataWriter.getDataStart(), dataWriter.getDataEnd());
			// The cast regions are fetched once and then rescanned for every profile, so the cost
			// grows with the number of profiles times the number of casts.
			List<Region> castRegions = FileWriterUtility.getRegionsInSelectedTime(
					((RSKDataset) dataWriter.getDataset()).getRegionsByType(datasetId, RegionType.CAST), 
					dataWriter.getDataStart(), dataWriter.getDataEnd());
			
			// If no regions return without doing anything (no point printing header)
			if (regions.isEmpty()) {
				// Returning before openZipEntry leaves the archive with no profile annotations
				// entry, and casts in range are not written either.
				return;
			}
			
			String subFileName = getFileName(dataWriter.getFileNameOnly(), FILE_NAME);
			openZipEntry(subFileName);

			String[] headers = {"Time 1", "Time 2", "Label", "Type"};
			writeColumnHeaders(headers);

			int annotationCount = 0;
			int numberOfAnnotations = regions.size();
			// Aims for about a hundred progress events. For example, 1000 profiles give
			// messageCount 10 and events at counts 0, 10 and so on up to 990, while 100 or fewer
			// profiles fire an event on every row.
			int messageCount = ((numberOfAnnotations > 100) ? (numberOfAnnotations / 100) : 1);

			for (Region region : regions) {
				ProfileRegion profile = (ProfileRegion) region;
				// The post-increment tests the count before adding to it, so the first profile
				// always fires an event.
				if (annotationCount++ % messageCount == 0) {
					dataWriter.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				}
				
				write(formatTime(profile.getStart(), dataWriter.getOffset()));
				write(",");
				write(formatTime(profile.getEnd(), dataWriter.getOffset()));
				write(",");
				write(quote(profile.getName()));
				write(",");
				// The fourth column holds the region type for profiles but the cast type for
				// casts, and only the names are quoted.
				write(profile.getRegionType().toString());
				write("\r\n");
				for (Region castRegion : castRegions) {
					CastRegion cast = (CastRegion) castRegion;
					if (cast.getProfileId() == profile.getId()) {
						write(formatTime(cast.getStart(), dataWriter.getOffset()));
						write(",");
						write(formatTime(cast.getEnd(), dataWriter.getOffset()));
						write(",");
						write(quote(cast.getName()));
						write(",");
						write(cast.getCastType());
						write("\r\n");
					}
				}
			}
			// A blank line ends the entry before it is closed.
			write("\r\n");
			closeZipEntry();
		} catch (IOException e) {
			LOG.error("ERROR in creating ProfileAnnotationFile : " + e.getMessage());
			throw new UncheckedIOException(e);
		}
	}

}
