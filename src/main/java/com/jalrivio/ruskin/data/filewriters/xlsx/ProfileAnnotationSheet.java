/*
 * Writes the Profile annotation sheet. Each profile region inside the export window gets a row
 * with its start, end, name and type, followed by rows for the cast regions linked to it by
 * profile id. No sheet is created when no profile falls in the window. The cast regions are
 * fetched once and scanned in full for every profile, so the work grows with profiles times casts.
 * Progress events are fired about once per hundredth of the profiles.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.FileWriterUtility;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.CastRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.util.List;

import org.apache.log4j.Logger;

public class ProfileAnnotationSheet extends CreateWorkbook implements IExportEntity {
	
	private static final Logger LOG = Logger.getLogger(ProfileAnnotationSheet.class);
	private static final String PROFILE_ANNOTATION_SHEET_NAME = "Profile annotation";
	
	private IDataset dataSet;
	private long dataStart;
	private long dataEnd;
	private XLSXFileDataWriter xlsxFileData;
	
	public ProfileAnnotationSheet(long dataStart, long dataEnd, CreateWorkbook workbook, XLSXFileDataWriter xlsxFileData) {
		super(workbook);

		this.dataSet = xlsxFileData.getDataset();
		this.dataStart = dataStart;
		this.dataEnd = dataEnd;
		this.xlsxFileData = xlsxFileData;
	}

	@Override
	public void create(int datasetId) {
		// Regions are narrowed to the dataStart to dataEnd window before the empty check, so
		// profiles that lie only outside the export window do not create the sheet.
		List<Region> profileRegions = FileWriterUtility.getRegionsInSelectedTime(((RSKDataset) dataSet).getRegionsByType(datasetId, RegionType.PROFILE), dataStart, dataEnd);
		
		if( profileRegions.isEmpty() == true ) {
			return;
		}
		
		long startTime = System.currentTimeMillis();

		createSheet(PROFILE_ANNOTATION_SHEET_NAME);

        List<Region> castRegions = FileWriterUtility
                .getRegionsInSelectedTime(
                        ((RSKDataset) dataSet).getRegionsByType(datasetId, RegionType.CAST),
                        dataStart,
                        dataEnd
                );

		insertHeaderBar(PROFILE_ANNOTATION_SHEET_NAME, 4);
		String[] headings = new String[] { "Time 1", "Time 2", "Label", "Type" };
		insertHeaderCells(headings);

      	int annotationCount = 0;
		int profileAnnotationCount = profileRegions.size();
		// Sets how often progress is reported. With 250 profiles, 250 / 100 gives 2, so every
		// second profile fires an event, about 125 in all. With 100 profiles or fewer it is 1, and
		// every profile fires.
		int messageCount = profileAnnotationCount > 100 ? profileAnnotationCount / 100 : 1;

		double offset = xlsxFileData.getOffset();

		for (Region regionRegion : profileRegions) {

			advanceRow();

			ProfileRegion profile = (ProfileRegion) regionRegion;

			if (annotationCount++ % messageCount == 0) {
				xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			}

			getNextCell().setCellValue(TimeUtils.getDateForExcel(profile.getStart(), offset));
			getCurrentCell().setCellStyle(dateTimeStyle);

			getNextCell().setCellValue(TimeUtils.getDateForExcel(profile.getEnd(), offset));
			getCurrentCell().setCellStyle(dateTimeStyle);

			getNextCell().setCellValue(profile.getName());
			getNextCell().setCellValue(profile.getRegionType().toString());


			for( Region castRegion : castRegions ) {

                // Puts the cell cursor back to the start, so a cast row's cells begin in the first
                // column instead of after the profile's four cells.
                resetCellIndex();

				CastRegion cast = (CastRegion) castRegion;
				// Only casts whose profile id equals this profile's id are written; every other
				// cast is skipped for this profile.
				if (cast.getProfileId() != profile.getId()) {
					continue;
				}

				advanceRow();

				getNextCell().setCellValue(TimeUtils.getDateForExcel(cast.getStart(), offset));
				getCurrentCell().setCellStyle(dateTimeStyle);

				getNextCell().setCellValue(TimeUtils.getDateForExcel(cast.getEnd(), offset));
				getCurrentCell().setCellStyle(dateTimeStyle);

				getNextCell().setCellValue(cast.getName());

				// Casts fill the Type column with their cast type, where profiles put their region
				// type.
				getNextCell().setCellValue(cast.getCastType());

			}

		}

		// Widths are set from the four headings only after every row has been written.
		adjustColumnWidths(headings);

		long endTime = System.currentTimeMillis();
		LOG.debug("Creating " + PROFILE_ANNOTATION_SHEET_NAME + " took " + (endTime-startTime) + "ms.");
	}



}
