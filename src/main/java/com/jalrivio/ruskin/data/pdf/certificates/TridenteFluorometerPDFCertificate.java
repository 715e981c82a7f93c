/*
 * Serves as the shared base for this package's fluorometer calibration certificates, supplying the
 * instrument-info block, a default core data table, the residual plot and the default plot size.
 * Subclasses provide the reference-standard table and per-row reference labels, and may add a
 * material note or trailing note to the instrument text. getInstrumentInfo adds the logger text
 * before the reference-equipment table. That text chains super.getInstrumentInfoString with the
 * calibrated range and getNote. The calibration information is also kept in a field of the
 * narrower type, so getCalibrationInformation returns it without a cast.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.OpticalFluorometerCalibrationData;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfPlot;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public abstract class TridenteFluorometerPDFCertificate extends FluorometerPDFCertificate {
	
	private final OpticalFluorometerCalibrationCertificateInformation calibrationInfo;

    /**
     * Defaults to portrait orientation.
     */
    protected TridenteFluorometerPDFCertificate(OpticalFluorometerCalibrationCertificateInformation calibration) {
        this(calibration, false);
    }

    protected TridenteFluorometerPDFCertificate(OpticalFluorometerCalibrationCertificateInformation calibration, boolean isLandscape) {
        super(calibration, isLandscape);
        calibrationInfo = calibration;
    }

    /**
     * The whole instrument text, including subclass additions, is rendered as one bold paragraph.
     */
    protected void addLoggerInformation(PdfParagraph paragraph) {
        PdfParagraph loggerInfoParagraph = new PdfParagraph(getInstrumentInfoString(), HELVETICA_10_BOLD, 1, 0f);
        paragraph.add(loggerInfoParagraph);
    }
    
    protected abstract void addReferenceStandardEquipmentInformation(PdfParagraph paragraph);

    @Override
    protected PdfTable createCoreDataTable() {
        // The relative widths sum to 5.85 and are stretched to 100% of the available width by
        // setWidthPercentage.
        float[] colsWidth = new float[]{1.7f, 1.1f, 0.9f, 0.95f, 1.2f};
        PdfTable table = new PdfTable(colsWidth);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(0);

        // Headings come from getCoreDataHeadings, so their units follow getChannelUnits. Its five
        // headings match the five widths, so the header fills one row.
        for (String heading : getCoreDataHeadings()) {
            PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_10_BOLD);
            PdfTableCell title = new PdfTableCell(columnTitle);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5);
            table.addCell(title);
        }

        final OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
        int rowNum = 0;
        // Each reference value yields one row of five cells. The voltage-ratio and measured arrays
        // are indexed alongside it, so they must be at least as long as the reference array.
        for (int row = 0; row < data.getReference().length; row++) {
            for (int col = 0; col < colsWidth.length; col++) {
                String dataString;
                switch (col) {
                    case 0:
                        dataString = getReferenceType(rowNum);
                        break;
                    case 1:
                        dataString = String.format("%.3f", data.getReference()[rowNum]);
                        break;
                    case 2:
                        dataString = String.format("%.7f", data.getVoltageRatio()[rowNum]);
                        break;
                    case 3:
                        dataString = String.format("%.3f", data.getMeasured()[rowNum]);
                        break;
                    case 4:
                        // The error is recomputed from measured and reference rather than read
                        // from the data's error array.
                        dataString = String.format("%.3f", getCalibrationError(data
                                .getMeasured()[rowNum], 3, data.getReference()[rowNum], 3, 3));
                        break;
                    default:
                        dataString = "";
                }
                PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);
            }
            rowNum++;
            LOG.info(table.toString());
        }

        // add temperature row after reference standard rows
        PdfParagraph paragraph = new PdfParagraph(String.format("%n%s%.1f %s", "Temperature: ", getCalibrationInformation().getTemperature(), "°C"), TABLE_VALUE_SMALL_TEXT_8);
        // A colspan equal to the column count makes the temperature a single full-width final row.
        PdfTableCell cell = new PdfTableCell(paragraph);
        cell.setHorizontalAlignment(2);
        cell.setVerticalAlignment(1);
        cell.setColspan(colsWidth.length);
        table.addCell(cell);
        return table;
    }

    @Override
    protected OpticalFluorometerCalibrationCertificateInformation getCalibrationInformation() {
        return calibrationInfo;
    }

    protected String[] getCoreDataHeadings() {
    	// The array is built on each call, so an override of getChannelUnits changes the units
    	// shown. Both %n and \n break a heading over two lines.
    	return new String[]{
                "Reference",
                String.format("Reference%nValue (%s)", getChannelUnits()),
                "Voltage\nRatio, Vr",
                String.format("Measured%n(%s)", getChannelUnits()),
                String.format("Calibration%nError (%s)", getChannelUnits())
        };
    }
    
    /**
     * Empty by default. A subclass note is inserted between the range value and the units.
     */
    protected String getCalibrationMaterialNote() {
		return "";
	}

    @Override
    protected PdfParagraph getInstrumentInfo() {
        PdfParagraph paragraph = new PdfParagraph();
        addLoggerInformation(paragraph);
        addReferenceStandardEquipmentInformation(paragraph);
        return paragraph;
    }

    @Override
    protected String getInstrumentInfoString() {
        StringBuilder builder = new StringBuilder(super.getInstrumentInfoString());
        OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
        // With the defaults, this appends Calibrated range: 0-, then String.valueOf of the
        // tolerance value, a space, and the units. A non-empty material note sits before the units
        // and must carry its own trailing space.
        builder.append("\n")
				.append("Calibrated range: ")
				.append("0-")
				.append(String.valueOf(data.getToleranceValue()))
				.append(" ")
				.append(getCalibrationMaterialNote())
				.append(getChannelUnits());
        builder.append(getNote());
        return builder.toString();
    }

    
    /**
     * The note is appended directly after the units with no separator, so an override must supply
     * any newline or spacing itself.
     */
    protected String getNote() {
		return "";
	}
    
    @Override
    protected PdfPlot getPlots() {
    	OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
        // Returns null instead of a plot when there is no data or the data reports too few plot
        // points.
        if (data == null || data.hasTooFewPlotPoints()) {
            return null;
        }

        final XYSeries series = new XYSeries("Residuals");
        // The loop length comes from the calibration-error array, while reference and measured are
        // indexed, so both must be at least that long. Each point plots the reference value on x
        // against the recomputed error on y.
        for (int i = 0; i < data.getCalibrationError().length; i++) {
            series.add(data.getReference()[i], getCalibrationError(data
				.getMeasured()[i], 3, data.getReference()[i], 3, 3));
        }

        final XYSeriesCollection dataset = new XYSeriesCollection(series);
        return PdfPlot.getPlot(dataset, getPlotTitle(), getPlotXAxisLabel(), getPlotYAxisLabel(),
                getPlotWidth(), getPlotHeight(), 30d);
    }

    /**
     * Width and height are passed to PdfPlot.getPlot, and a subclass can override either
     * dimension.
     */
    protected int getPlotWidth() {
    	return 500;
    }
    
    protected int getPlotHeight() {
    	return 150;
    }
    
    /**
     * Receives the zero-based data row index and returns the text for the first table column.
     */
    protected abstract String getReferenceType(int rowNum);
    
}
