/*
 * Writes the dataset's stored parameters as one labelled block: a header bar as wide as the
 * heading list, a row of heading cells, then one row of values styled to four decimal places. The
 * dataset must be an RSKDataset, because the parameters come from a cast to it.
 */
package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to create the Parameter meta data section
 *
 */
public class MetaDataParametersSection implements ISection {

    private static final String PARAMETER_SECTION = "Parameters";

    private static final String ALTITUDE_HEADING = "Altitude";
    private static final String UTC_OFFSET_HEADING = "OffsetFromUTC";
    private static final String CONDUCTIVITY_HEADING = "Conductivity";
    private static final String TEMPERATURE_HEADING = "Temperature";
    private static final String PRESSURE_HEADING = "Pressure";
    private static final String SALINITY_HEADING = "Salinity";
    private static final String SPECIFIC_CONDUCTIVITY_HEADING = "Specific conductivity coefficient";
    private static final String ATMOSPHERIC_PRESSURE_HEADING = "Atmospheric pressure";
    private static final String DENSITY_HEADING = "Density";

    private IDataset dataSet;
    private CreateWorkbook workbook;

    /**
     * Constructor
     *
     * @param dataSet
     *            to be exported
     * @param workbook
     *            create sheets in
     */
    public MetaDataParametersSection(IDataset dataSet, CreateWorkbook workbook) {
        this.dataSet = dataSet;
        this.workbook = workbook;
    }

    /**
     * Creates the section in the workbook
     * <p>
     * Adds the headers and data to the selected sheet
     *
     */
    @Override
    public void create() {

        // The cast throws ClassCastException for any other IDataset implementation, since nothing
        // checks the type first.
        L2Parameters parameters = ((RSKDataset)dataSet).getParameters();

        // The list is copied into an ArrayList so the UTC offset heading can be appended. Values
        // below are placed purely by position, so this order must match the value cells; Altitude
        // pairs with the instrument height.
        List<String> headings = new ArrayList<>(Arrays.asList(
            ATMOSPHERIC_PRESSURE_HEADING, DENSITY_HEADING, ALTITUDE_HEADING,
            TEMPERATURE_HEADING, PRESSURE_HEADING, CONDUCTIVITY_HEADING,
            SALINITY_HEADING, SPECIFIC_CONDUCTIVITY_HEADING));

        // With the offset the block is 9 columns wide, without it 8. The same check guards the
        // value cell, so headings and values stay aligned.
        if (parameters.hasOffsetFromUTC()) {
            headings.add(UTC_OFFSET_HEADING);
        }

        workbook.insertHeaderBar(PARAMETER_SECTION, headings.size());
        workbook.insertHeaderCells(headings.toArray(new String[headings.size()]));

        workbook.advanceRow();
        // Each getter's result is unboxed with doubleValue, so a null parameter throws
        // NullPointerException here.
        workbook.getNextCell().setCellValue(parameters.getAtmosphere().doubleValue());
        workbook.getNextCell().setCellValue(parameters.getDensity().doubleValue());
        workbook.getNextCell().setCellValue(parameters.getInstrumentHeight().doubleValue());
        workbook.getNextCell().setCellValue(parameters.getTemperature().doubleValue());
        workbook.getNextCell().setCellValue(parameters.getPressure().doubleValue());
        workbook.getNextCell().setCellValue(parameters.getConductivity().doubleValue());
        workbook.getNextCell().setCellValue(parameters.getSalinity().doubleValue());
        workbook.getNextCell().setCellValue(parameters.getSpecificConductivityCoefficient().doubleValue());

        if (parameters.hasOffsetFromUTC()) {
            workbook.getNextCell().setCellValue(parameters.getOffsetFromUTC().doubleValue());
        }

        // Styles the current value row from column 0 up to its physical cell count, so the offset
        // cell is included when it was written.
        for (int i = 0; i < workbook.row.getPhysicalNumberOfCells(); i++) {
            workbook.row.getCell(i).setCellStyle(workbook.formatDoubleTo4DecimalPlaces);
        }
    }
}
