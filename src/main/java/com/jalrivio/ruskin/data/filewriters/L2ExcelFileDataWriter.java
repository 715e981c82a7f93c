package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Writes an Excel data file for L2 datasets
 *
 */
public class L2ExcelFileDataWriter extends AbstractRBRFileDataWriter {

    private static final Logger LOG = Logger.getLogger(L2ExcelFileDataWriter.class);

    /**
     * Maximum number of samples written to a single sheet.
     */
    private static final int XLS_LIMIT = 65500;

    /**
     * Constructor
     * 
     * @param filename target file name
     * @param dataset dataset to write
     * @throws IOException
     */
    public L2ExcelFileDataWriter(String filename, IDataset dataset) throws IOException {
        super(filename, dataset);
    }

    @Override
    public void writeData() {

        LOG.info("Creating Excel file");
        LOG.info("DATASET: " + dataset.getNSamples());
        try (HSSFWorkbook wb = new HSSFWorkbook()) {
            final HSSFSheet sheet = wb.createSheet("Sheet 1");
            final HSSFDataFormat format = wb.createDataFormat();

            final HSSFCellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(format.getFormat(TimeUtils.getDateTimeFormat(false)));

            // add the meta-data comment portion
            int startrow = createMetadataPortion(wb, sheet, dateStyle);

            // the number of samples is more than Excel is built for
            int numberOfSamples = dataset.getNSamples();
            if(numberOfSamples > XLS_LIMIT) {
                LOG.info("Dataset contains " + numberOfSamples + " samples which is larger" +
                         " than the limit per page (" + XLS_LIMIT +") so we are" +
                         " truncating the data");
                numberOfSamples = XLS_LIMIT;
                // The error dialog is posted to the UI thread asynchronously, so the export does
                // not block. The truncated file is still written.
                Display.getDefault().asyncExec(() -> {
                    MessageDialog.openError(Display.getDefault().getActiveShell(),
                        Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_TITLE,
                        Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART1 + " " +
                         dataset.getNSamples() + " " + Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART2 + "\r\n" +
                         Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART3 + "\r\n" +
                         Messages.ExcelFileDataWriter_LIMITEXCEEDED_MSG_PART4 + "\r\n" +
                         "\r\n" +
                         "Matlab (.mat)\r\n" +
                         "RText (.txt)\r\n" +
                         "Ocean Data View (.txt)\r\n"
                    );
                });
            }

            // write the channel data portion
            writeSamples(wb, sheet, dateStyle, startrow, numberOfSamples);
        } catch (IOException e) {
            LOG.error(e.getMessage());
        }
    }

    /**
     * Retrieves the samples in batches and writes them to Excel
     * 
     * @param wb workbook
     * @param sheet target sheet
     * @param dateStyle style for timestamp cells
     * @param startingRowNumber first row for sample data
     * @param numberOfSamples maximum number of samples to write
     */
    private void writeSamples(HSSFWorkbook wb, HSSFSheet sheet, HSSFCellStyle dateStyle, int startingRowNumber, int numberOfSamples) {
        int rowNumber = startingRowNumber;

        int sampleCount = 0;

        // we always start retrieving from the very start
        long dataStart = TimeUtils.getMinimumLoggerTime();

        // sanity limit is 20k samples initially and this may change at the edge of the specified range
        List<Sample> samples = ((RSKDataset) dataset).retrieveDataSamples(dataStart, 20000);

        while(!samples.isEmpty()) {
            // write the current batch to Excel
            rowNumber = writeSampleBatch(wb, sheet, dateStyle, rowNumber, samples);
            sampleCount += samples.size();
            dataStart = samples.get(samples.size()-1).getTimestamp() + 1;
            samples.clear();

            // No more samples are fetched once numberOfSamples has been reached. An empty batch
            // from the dataset also ends the loop early.
            if(sampleCount < numberOfSamples) {
                samples = ((RSKDataset) dataset).retrieveDataSamples(dataStart,
                        (numberOfSamples - sampleCount < 20000) ? (numberOfSamples - sampleCount) : 20000);
            }
        }
    }

    /**
     * This writes the bulk of the sample data of a batch to Excel
     * 
     * @param wb workbook
     * @param sheet target sheet
     * @param dateStyle style for timestamp cells
     * @param startingRowNumber first row for this batch
     * @param samples samples of the batch
     * @return rowNumber
     */
    private int writeSampleBatch(HSSFWorkbook wb, HSSFSheet sheet, HSSFCellStyle dateStyle, int startingRowNumber, List<Sample> samples) {
        int rowNumber = startingRowNumber;
        HSSFCell cell;
        int index;
        HSSFRow row;
        double value;

        for(Sample measuredSample : samples) {
            Sample s =  ((RSKDataset)dataset).calculateDerivedSampleValues(measuredSample);

            // Column 0 holds the timestamp and the channels follow from column 1. Blank cells are
            // left for NaN readings.
            row = sheet.createRow(rowNumber++);
            cell = row.createCell(0);
            cell.setCellValue(TimeUtils.formatInstantForExcelTimestamp(measuredSample.getTimestamp()));
            cell.setCellStyle(dateStyle);
            index = 1;
            for(L2RuskinChannel channel : ((RSKDataset)dataset).getChannels()) {
                value = s.getReading(channel.getIndex());
                cell = row.createCell(index++);
                if(!Double.isNaN(value)) {
                    cell.setCellValue(value);
                }
            }
        }

        // Only the first 8 columns are auto-sized. Wider channel lists keep their default width.
        for(int n=0; n<8; n++) {
            sheet.autoSizeColumn((short)n);
        }

        // write the data to file
        writeToStream(wb);

        return rowNumber;
    }
    /**
     * Meta-data portion of each Excel file
     * 
     * @param wb workbook
     * @param sheet target sheet
     * @param dateStyle style for date cells
     * @return the first row of channel data
     */
    private int createMetadataPortion(HSSFWorkbook wb, HSSFSheet sheet, HSSFCellStyle dateStyle) {
        HSSFRow row = sheet.createRow(0);
        HSSFCellStyle style = wb.createCellStyle();
        HSSFFont font = wb.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        style.setFont(font);

        HSSFCell cell = row.createCell(0);//ROW 0
        cell.setCellValue("RBR data file");
        cell.setCellStyle(style);
        row.createCell(1).setCellValue("Version 0.1");

        //ROW 1
        row = sheet.createRow(1);
        row.createCell(0).setCellValue("Model:");
        row.createCell(1).setCellValue(dataset.getLoggerModel());
        row.createCell(2).setCellValue("Serial Number:");
        row.createCell(3).setCellValue(dataset.getLoggerSerial().toString());
        row.createCell(4).setCellValue("Firmware version:");
        row.createCell(5).setCellValue(dataset.getLoggerFirmware().toString());

        //ROW 2
        row = sheet.createRow(2);
        row.createCell(0).setCellValue("Logging start time:");
        cell = row.createCell(1);
        long start = dataset.getLoggingStart();
        cell.setCellValue(TimeUtils.formatInstantForExcel(start));
        cell.setCellStyle(dateStyle);

        row.createCell(2).setCellValue("Logging end time:");
        cell = row.createCell(3);
        long end = dataset.getLoggingEnd();
        cell.setCellValue(TimeUtils.formatInstantForExcel(end));
        cell.setCellStyle(dateStyle);

        row.createCell(4).setCellValue("Logging sampling period (s):");
        row.createCell(5).setCellValue(dataset.getSamplePeriod() / 1000.0);

        // Rows 0 to 5, the metadata and the header, are grouped so they can be collapsed in Excel.
        sheet.groupRow(0, 5);


        // header row
        row = sheet.createRow(5);
        row.createCell(0).setCellValue("Timestamp");

        for(int q = 0; q < dataset.getMeasuredChannelCount(); q++) {
            // The measured channels take columns 1..m and the derived channels follow from m+1.
            // This assumes getChannels in writeSampleBatch returns them in that same order.
            row.createCell(q+1).setCellValue(dataset.getMeasuredChannel(q).getName());
        }

        for(int q = 0; q < dataset.getDerivedChannelCount(); q++) {
            row.createCell(q + dataset.getMeasuredChannelCount() + 1).setCellValue(dataset.getDerivedChannel(q).getName());
        }

        // first row of channel data
        return 6;
    }
    /**
     * Writes the Excel bytes to the file stream
     * 
     * @param wb workbook to write
     */
    private void writeToStream(HSSFWorkbook wb) {
        // we use wb.write() to save our work to an output stream
        try (FileOutputStream fileOut = new FileOutputStream(filename)) {
            wb.write(fileOut);
        } catch (IOException e) {
            LOG.error(e.getMessage());
            throw new UncheckedIOException(e);
        }
    }
}
