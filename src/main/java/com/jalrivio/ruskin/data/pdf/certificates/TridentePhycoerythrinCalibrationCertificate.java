package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.OpticalFluorometerCalibrationData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.PdfTable;
import com.jalrivio.ruskin.data.pdf.PdfTableCell;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;

import java.io.IOException;

/**
 * Phycoerythrin certificate; several values carry a superscript 1 that refers to the footnote from
 * getFootnotes.
 */
public class TridentePhycoerythrinCalibrationCertificate extends TridenteFluorometerPDFCertificate {

    /**
     * Superscript 1 marks values tied to the pigment-equivalence footnote. The order must match
     * the switch in createCoreDataTable.
     */
    private final String[] coreDataHeadings = new String[] { 
    	    "Reference method", 
    	    "Reference Value\u00B9 (µg/L)",
    	    "Voltage Ratio, Vr", 
    	    "Measured\u00B9 (µg/L)",
    	    "Calibration Error\u00B9 (µg/L)" 
    };
    
    /**
     * Protected so other code goes through get, which builds the certificate before handing it
     * out.
     */
    protected TridentePhycoerythrinCalibrationCertificate(OpticalFluorometerCalibrationCertificateInformation calibration) {
        super(calibration);
    }

    /**
     * Construct a TridentePhycoerythrinCalibrationCertificate from a calibration instance.
     *
     * @param certificateInfo the calibration information to be included on the certificate
     * @return a TridentePhycoerythrinCalibrationCertificate for the data of the given calibration
     */
    public static TridentePhycoerythrinCalibrationCertificate get(OpticalFluorometerCalibrationCertificateInformation certificateInfo) throws IOException {
    	// The certificate is fully built before it is returned.
    	TridentePhycoerythrinCalibrationCertificate certificate = new TridentePhycoerythrinCalibrationCertificate(certificateInfo);
        certificate.buildCertificate();
        return certificate;
    }

    @Override
    protected void addReferenceStandardEquipmentInformation(PdfParagraph paragraph) {
    	// An empty paragraph that only carries the reference table, indented by 10.
    	PdfParagraph referenceParagraph = new PdfParagraph("", null, 1, 0f);
        referenceParagraph.setIndentationLeft(10);
    	ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();
        // The order of these arguments sets the row order in the reference table, with the
        // calibration's own equipment placed second.
        table.add(ReferenceStandardEquipment.SIGMA_ALDRICH_PHYCOERYTHRIN,
                  getCalibrationInformation().getReferenceEquipment(),
                  ReferenceStandardEquipment.ALIGENT_UV_SPECTROPHOTOMETER);
    	referenceParagraph.add(table);
        paragraph.add(referenceParagraph);
    }

    @Override
    protected PdfTable createCoreDataTable() {
        // The first column is wider to fit the reference method names.
        float[] colsWidth = new float[]{1.5f, 1f, 1f, 1f, 1f};
        PdfTable table = new PdfTable(colsWidth);
        table.setHorizontalAlignment(0);

        // The headings fill the first row, one cell per column, in the order the switch below
        // expects.
        for (String heading : coreDataHeadings) {
            PdfParagraph columnTitle = new PdfParagraph(heading, HELVETICA_8_BOLD);
            PdfTableCell title = new PdfTableCell(columnTitle);
            title.setHorizontalAlignment(2);
            title.setVerticalAlignment(2);
            title.setPaddingBottom(5);
            table.addCell(title);
        }

        final OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
        // rowNum always equals row; it indexes every data array and picks the reference type.
        int rowNum = 0;
        // Reference length sets the row count; voltage ratio and measured must have at least as
        // many entries.
        for (int row = 0; row < data.getReference().length; row++) {
            // The column loop runs over the five widths, so each data row has as many cells as
            // there are headings. A new column needs a new width, heading and case together.
            for (int col = 0; col < colsWidth.length; col++) {
                String dataString;
                switch (col) {
                    case 0:
                        dataString = getReferenceType(rowNum);
                        break;
                    case 1:
                        // String.format uses the default locale, so the decimal separator follows
                        // it; 12.3456 prints as 12.346.
                        dataString = String.format("%.3f", data.getReference()[rowNum]);
                        break;
                    case 2:
                        // The voltage ratio keeps seven places, so 0.01234567 prints as 0.0123457.
                        dataString = String.format("%.7f", data.getVoltageRatio()[rowNum]);
                        break;
                    case 3:
                        dataString = String.format("%.3f", data.getMeasured()[rowNum]);
                        break;
                    case 4:
                        // Calibration error uses the same arguments as the base plot, keeping the
                        // table consistent with the plot.
                        dataString = String.format("%.3f", getCalibrationError(data
                                .getMeasured()[rowNum], 3, data.getReference()[rowNum], 3, 3));
                        break;
                    default:
                        // Not reached while col stays below the five widths.
                        dataString = "";
                }
                PdfTableCell cell = new PdfTableCell(new PdfParagraph(dataString, TABLE_VALUE_SMALL_TEXT_8));
                cell.setHorizontalAlignment(2);
                cell.setVerticalAlignment(1);
                table.addCell(cell);
            }
            rowNum++;
            // The whole table is logged once per data row, so a five-point calibration writes five
            // entries.
            LOG.info(table.toString());
        }

        // The leading newline separates the temperature from the data rows; the colspan makes it
        // span all five columns.
        PdfParagraph temperatureParagraph = new PdfParagraph(String.format("%n%s%.1f %s", "Temperature: ", getCalibrationInformation().getTemperature(), "°C"), TABLE_VALUE_SMALL_TEXT_8);
        PdfTableCell temperatureCell = new PdfTableCell(temperatureParagraph);
        temperatureCell.setHorizontalAlignment(2);
        temperatureCell.setVerticalAlignment(1);
        temperatureCell.setColspan(colsWidth.length);
        table.addCell(temperatureCell);
        // The table holds the headings, one row per reference value and one temperature cell
        // spanning all columns.
        return table;
    }
    
    @Override
    protected String getInstrumentInfoString() {
        // The accuracy line goes on its own line below the base instrument info.
        StringBuilder builder = new StringBuilder(super.getInstrumentInfoString());
        builder.append("\n");
        OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
        // The trailing superscript 1 ties the accuracy to the footnote. A tolerance percent of
        // 0.05 with a value of 200 prints "5.0% FS (10.0 µg/L)".
        builder.append(String.format("Initial Accuracy: %.1f%% FS (%.1f %s)\u00B9", data.getTolerancePercent() * 100.0, data.getTolerancePercent() * data.getToleranceValue(), getChannelUnits()));
        return builder.toString();
    }
    
    @Override
    protected PdfContent getEquations() throws IOException {
        // The equation graphic is drawn at a quarter of its size.
        float scale = 0.25f;
        String EQUATION_PDF = "icons/factory/certificate/Phycoerythrin.pdf";
        return getEquation(EQUATION_PDF, scale);
    }

    @Override
    protected String getChannelUnits() {
        // This must stay in step with the µg/L written into the headings and the x-axis label,
        // which are literal text.
        return "µg/L";
    }

    @Override
    public String getTitle() {
        return "Phycoerythrin Calibration Certificate";
    }

    @Override
    protected String getPlotTitle() {
        return "Calibration Error vs. Phycoerythrin";
    }

    @Override
    protected String getPlotXAxisLabel() {
        return "Phycoerythrin (µg/L)";
    }

    @Override
    protected String getReferenceType(int rowNum) {
        // Row 0 is the tape; every later row is a phycoerythrin solution.
        return (rowNum == 0) ? "Tape" : "Phycoerythrin solution";
    }

    @Override
    protected String getCalibrationMaterialNote() {
        // The trailing space keeps this apart from the units, giving "0-N phycoerythrin equivalent
        // µg/L".
        return "phycoerythrin equivalent ";
    }

    @Override
    protected PdfContent getFootnotes() {
        // It starts empty, so the footnote text is the only content.
        PdfParagraph paragraph = new PdfParagraph("", TABLE_VALUE_SMALL_TEXT_8);
        // This explains every value marked with a superscript 1 in the headings and accuracy line.
        paragraph.add("\u00B9 Fluorescence response equivalent to the R-Phycoerythrin pigment (52412) suspended in diH2O. (C2=1)");
        return paragraph;
    }
    
}
