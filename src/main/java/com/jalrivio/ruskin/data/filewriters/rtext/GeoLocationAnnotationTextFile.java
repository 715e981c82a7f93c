/*
 * Writes GPS annotations as a CSV entry in the export zip, one row per region with start and end
 * time, label, latitude and longitude. Regions come from both the GPS and cell GPS region types of
 * the dataset. IOExceptions are logged and rethrown unchecked.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.data.filewriters.FileWriterUtility;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class GeoLocationAnnotationTextFile extends CreateZipFile implements IExportEntity{

	private static final Logger LOG = Logger.getLogger(GeoLocationAnnotationTextFile.class);
	private static final String FILE_NAME = "annotations_geodata";

	private RTextZipFileDataWriter dataWriter;
	
	public GeoLocationAnnotationTextFile(RTextZipFileDataWriter dataWriter) {
	
		super(dataWriter.getOutputStream());
		this.dataWriter = dataWriter;
	
	}

	@Override
	public void create(int datasetId) {

		try {
			
			dataWriter.fireIOProgress(IOProgressEventType.WRITING_ANNOTATIONS);
			
			// gps regions in the selected time, followed by all cell gps regions
			List<Region> regions = FileWriterUtility.getRegionsInSelectedTime(((RSKDataset)dataWriter.getDataset()).getRegionsByType(datasetId, RegionType.GPS), dataWriter.getDataStart(), dataWriter.getDataEnd());
				regions.addAll(((RSKDataset)dataWriter.getDataset()).getRegionsByType(datasetId, RegionType.CELL_GPS));
	
			// The empty check runs after both lists are merged, so cell GPS regions on their own
			// still produce an entry.
			if (regions.isEmpty()) {
				return;
			}
			
			String subFileName = getFileName(dataWriter.getFileNameOnly(), FILE_NAME);
			openZipEntry(subFileName);
					
			String[] headers = {"Time 1", "Time 2", "Label", "Latitude", "Longitude"};
			
			writeColumnHeaders(headers);
			
			int annotationCount = 0;
			int numberOfAnnotations = regions.size();
			// Progress fires every size/100 regions, or on each region when there are 100 or
			// fewer.
			int messageCount = numberOfAnnotations > 100  ? numberOfAnnotations / 100 : 1;
				
			for (Region name : regions) {
				
				// Both region types are read through this GpsRegion cast, which the code requires
				// of every entry in the list.
				GpsRegion geoLocation = (GpsRegion)name;
				
				if (annotationCount++ % messageCount == 0) {
						dataWriter.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				}
				
				write(formatTime(geoLocation.getStart(), dataWriter.getOffset()));
				write(SEPARATOR_CHARACTER);
				write(formatTime(geoLocation.getEnd(), dataWriter.getOffset()));
				write(SEPARATOR_CHARACTER);
				write(quote(geoLocation.getName()));
				write(SEPARATOR_CHARACTER);
				// Coordinates use five decimals in English locale, so the decimal separator is a
				// dot and cannot clash with the comma column separator.
				write(String.format(Locale.ENGLISH, "%.5f", geoLocation.getLatitude()));
				write(SEPARATOR_CHARACTER);
				write(String.format(Locale.ENGLISH, "%.5f", geoLocation.getLongitude()));
				write(LS);
				
			}
		
			// A blank line follows the last row.
			write(LS);
			closeZipEntry();
					
		} catch (IOException e){
			LOG.error("ERROR in creating GeoLocationAnnotationFile : " + e.getMessage());
			throw new UncheckedIOException(e);
		}
	

	}

}
