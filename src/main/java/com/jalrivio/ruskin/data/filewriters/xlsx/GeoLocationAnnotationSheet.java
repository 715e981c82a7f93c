package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.FileWriterUtility;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.GpsRegion;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.RegionType;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Responsible for filling up the Geolocation Annotation sheet of the XLSX data export.
 */
public class GeoLocationAnnotationSheet extends CreateWorkbook implements IExportEntity
{
    private static final Logger LOG = Logger.getLogger(GeoLocationAnnotationSheet.class);
    private static final String GEOLOCATION_ANNOTATION_SHEET_NAME = "Geolocation annotation";
    private long dataStart;
    private long dataEnd;
    private IDataset dataSet;

    private XLSXFileDataWriter xlsxFileData;

    /**
     * Create the Geolocation Annotation part of the report.
     *
     * @param dataStart - start time of the dataset
     * @param dataEnd - end time of the dataset
     * @param createWorkbook - the base workbook
     * @param xlsxFileData - the XLSX file data
     */
    public GeoLocationAnnotationSheet(long dataStart, long dataEnd, CreateWorkbook createWorkbook,
        XLSXFileDataWriter xlsxFileData)
    {
        super(createWorkbook);

        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.dataSet = xlsxFileData.getDataset();
        this.xlsxFileData = xlsxFileData;
    }

    /**
     * Implements the creation of the Geolocation Annotation part of the report.
     *
     * @param dataSetId - id of the dataset
     */
    @Override
    public void create(int dataSetId)
    {
        // get and filter Geolocation Annotations for export time period
        List<Region> geolocations = FileWriterUtility.getRegionsInSelectedTime(
            ((RSKDataset) dataSet).getRegionsByType(dataSetId, RegionType.GPS), dataStart, dataEnd);

        geolocations.addAll(FileWriterUtility.getRegionsInSelectedTime(
            ((RSKDataset) dataSet).getRegionsByType(dataSetId, RegionType.CELL_GPS), dataStart, dataEnd));

        /* If there are no entries in the list, then don't create the sheet, and return */
        if (geolocations.isEmpty())
        {
            return;
        }

        long time = System.currentTimeMillis();

        createSheet(GEOLOCATION_ANNOTATION_SHEET_NAME);

        boolean hasSource = requiresSourceColumn(geolocations);

        // The source column appears only when at least one region has a non-empty source, so the
        // header and the row cells must agree on it.
        String[] header = getHeadings(hasSource);

        insertHeaderBar(GEOLOCATION_ANNOTATION_SHEET_NAME, header.length);
        insertHeaderCells(header);

        int geolocCount = 0;

        int numberOfAnnotations = geolocations.size();

        /* Report progress about once every 1% of the annotations */
        int rule = numberOfAnnotations > 100 ? numberOfAnnotations / 100 : 1;

        for (Region geolocation : geolocations)
        {
            /* Adds a new row to the geoLocations part of excel */
            advanceRow();

            // Every region in the list is assumed to be a GpsRegion, including the cell GPS ones.
            GpsRegion location = (GpsRegion) geolocation;

            /* Increment geolocation count */
            if (geolocCount++ % rule == 0)
                xlsxFileData.fireIOProgress(IOProgressEventType.WRITING_PROGRESS);

            double offset = xlsxFileData.getOffset();

            /* Adding values to the current Cells */
            getNextCell().setCellValue(TimeUtils.getDateForExcel(location.getStart(), offset));
            getCurrentCell().setCellStyle(dateTimeStyle);
            getNextCell().setCellValue(TimeUtils.getDateForExcel(location.getEnd(), offset));
            getCurrentCell().setCellStyle(dateTimeStyle);
            getNextCell().setCellValue(location.getName());

            if (hasSource)
            {
                getNextCell().setCellValue(location.getSource());
            }

            getNextCell().setCellValue(location.getLatitude());
            getNextCell().setCellValue(location.getLongitude());
        }

        adjustColumnWidths(header);

        LOG.debug("Creating Geolocation annotation took " + (System.currentTimeMillis() - time) + "ms.");
    }

    private String[] getHeadings(boolean hasSource)
    {
        return hasSource ? new String[] { "Time 1", "Time 2", "Label", "Source", "Latitude", "Longitude" }
            : new String[] { "Time 1", "Time 2", "Label", "Latitude", "Longitude" };
    }

    private boolean requiresSourceColumn(List<Region> gpsRegions)
    {
        // Any region with a non-empty source turns on the column for all rows.
        return gpsRegions.stream().anyMatch(r -> !StringUtils.isNullOrEmpty(((GpsRegion) r).getSource()));
    }
}
