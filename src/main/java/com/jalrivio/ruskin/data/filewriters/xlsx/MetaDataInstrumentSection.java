package com.jalrivio.ruskin.data.filewriters.xlsx;

import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

/**
 * Class to create the Instrument meta data section
 *
 */
public class MetaDataInstrumentSection implements ISection {

    private static final String INSTRUMENT_SECTION = "Instrument";

    private static final String SERIAL_HEADING = "Serial";
    private static final String MODEL_HEADING = "Model";
    private static final String FIRMWARE_TYPE_HEADING = "Firmware type";
    private static final String FIRMWARE_VERSION_HEADING = "Firmware version";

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
    public MetaDataInstrumentSection(IDataset dataSet, CreateWorkbook workbook) {
        this.dataSet = dataSet;
        this.workbook = workbook;
    }

    /**
     * Creates the section in the workbook
     * <p>
     * Adds the headings and data to the selected sheet
     *
     */
    @Override
    public void create() {

        // The bar width of 4 must stay in step with the four headings and the four values written
        // below.
        workbook.insertHeaderBar(INSTRUMENT_SECTION, 4);
        workbook.insertHeaderCells(SERIAL_HEADING, MODEL_HEADING, FIRMWARE_TYPE_HEADING, FIRMWARE_VERSION_HEADING);

        workbook.advanceRow();
        workbook.getNextCell().setCellValue(dataSet.getLoggerSerial().intValue());
        workbook.getNextCell().setCellValue(dataSet.getLoggerModel());
        // Writes the numeric type code, not a name; the cast assumes the dataset is an RSKDataset.
        workbook.getNextCell().setCellValue(((RSKDataset) dataSet).getFirmwareType().getTypeInteger());
        workbook.getNextCell().setCellValue(((Object) dataSet.getLoggerFirmware()).toString());
        // Only the firmware version cell gets this style, because getCurrentCell is the last cell
        // written.
        workbook.getCurrentCell().setCellStyle(workbook.formatDoubleTo3DecimalPlaces);
    }
}
