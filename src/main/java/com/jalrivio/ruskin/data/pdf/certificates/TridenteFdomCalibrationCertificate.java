/*
 * Builds an fDOM calibration certificate for Tridente fluorometers; the title, reference type,
 * standard, optional note and range are taken from an FdomCertificateProfile, and the unit text is
 * passed in separately. The factory applies any range override from the profile to the calibration
 * information before construction, so the tolerance is already final when buildCertificate reads
 * it. The unit string appears in the headings, plot labels and accuracy line. It is also converted
 * to LaTeX and inserted into the rendered equation. When the profile carries a note, a superscript
 * marker is added to the value headings and the note replaces the inherited footnotes.
 */
package com.jalrivio.ruskin.data.pdf.certificates;

import com.jalrivio.ruskin.data.calibration.OpticalFluorometerCalibrationData;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.pdf.PdfContent;
import com.jalrivio.ruskin.data.pdf.PdfParagraph;
import com.jalrivio.ruskin.data.pdf.certificates.tables.ReferenceStandardsAndMaterialsWithIdTable;

import java.io.IOException;

/**
 * A {@link TridenteFluorometerPDFCertificate} for fDOM calibrations (Tridente), customized by an
 * {@link FdomCertificateProfile}.
 *
 */
public class TridenteFdomCalibrationCertificate extends TridenteFluorometerPDFCertificate {

    /**
     * A format string whose single %s receives the LaTeX form of the units.
     */
    private static final String EQUATION = "\\mathrm{fDOM}_{(\\mathrm{%s})} = C_0 + C_1 * V_r";
    private static final String NOTE_MARKER = "¹";

    private final FdomCertificateProfile profile;
    private final String units;

    /**
     * Returns a non-null certificate instance for the specified data.
     *
     * @param calibrationInfo all of the relevant information for the calibration
     * @param profile certificate customization options
     * @param units the units of the calibration
     * @return a non-null certificate
     * @throws IOException if resources to be embedded cannot be loaded correctly
     */
    public static TridenteFdomCalibrationCertificate getFdomCertificate(final OpticalFluorometerCalibrationCertificateInformation calibrationInfo, final FdomCertificateProfile profile, String units) throws IOException {
        // Overrides the tolerance on the caller's calibration information object itself, not on a
        // copy. This has to happen before buildCertificate, because getInstrumentInfoString
        // derives the accuracy line from that tolerance.
        profile.getRangeOverride().ifPresent(calibrationInfo::setToleranceValue);
        TridenteFdomCalibrationCertificate certificate = new TridenteFdomCalibrationCertificate(calibrationInfo, profile, units);
        certificate.buildCertificate();
        return certificate;
    }

    /**
     * See {@link TridenteFluorometerPDFCertificate#TridenteFluorometerPDFCertificate(OpticalFluorometerCalibrationCertificateInformation)}.
     *
     * @param calibrationInfo {@link OpticalFluorometerCalibrationCertificateInformation}
     * @param profile customization options for this certificate type
     * @param units the units of the calibration
     */
    protected TridenteFdomCalibrationCertificate(final OpticalFluorometerCalibrationCertificateInformation calibrationInfo, final FdomCertificateProfile profile, String units) {
        super(calibrationInfo);
        this.profile = profile;
        this.units = units;
    }

    /** Formats units text for display in an equation. */
    private static String toLatexUnits(String units) {
        // Replaces the micro sign with a LaTeX mu and escapes each space so it survives in the
        // math text, for example "µg L" becomes "{\mu}g\ L".
        return units.replace("µ", "{\\mu}").replace(" ", "\\ ");
    }

    /** {@inheritDoc} */
    @Override
    protected PdfContent getFootnotes() {
        // With no note in the profile, the inherited footnotes are used unchanged.
        if (this.profile.getNote().isEmpty()) {
            return super.getFootnotes();

        } else {
            PdfParagraph notes = new PdfParagraph();
            notes.add(new PdfParagraph("Notes:", HELVETICA_10_BOLD, 0, 0));
            // The same marker is added to the value headings in getCoreDataHeadings, which ties
            // those columns to this note.
            notes.add(new PdfParagraph(NOTE_MARKER + " " + this.profile.getNote().get(), HELVETICA_8_NORMAL, 0, 0));

            return notes;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void addReferenceStandardEquipmentInformation(PdfParagraph paragraph) {
        PdfParagraph referenceParagraph = new PdfParagraph("", null, 1, 0);
        referenceParagraph.setIndentationLeft(10f);

        ReferenceStandardsAndMaterialsWithIdTable table = new ReferenceStandardsAndMaterialsWithIdTable();

        // The balance and both masses are fixed; the standard comes from the profile and the last
        // entry from the calibration information.
        table.add(ReferenceStandardEquipment.SARTORIUS_ANALYTICAL_BALANCE, ReferenceStandardEquipment.TROEMNER_100G, ReferenceStandardEquipment.TROEMNER_200G, this.profile.getStandard(), getCalibrationInformation().getReferenceEquipment());

        referenceParagraph.add(table);
        paragraph.add(referenceParagraph);
    }

    /** {@inheritDoc} */
    @Override
    protected String getInstrumentInfoString() {
        StringBuilder builder = new StringBuilder(super.getInstrumentInfoString());
        builder.append("\n");
        OpticalFluorometerCalibrationData data = getCalibrationInformation().getData();
        // With a tolerance percent of 0.05, a tolerance value of 300 and units "ppb", this line
        // reads "Initial Accuracy: 5.0% FS (15.0 ppb)".
        builder.append(String.format("Initial Accuracy: %.1f%% FS (%.1f %s)", data.getTolerancePercent() * 100d, data.getTolerancePercent() * data.getToleranceValue(), this.units));

        return builder.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getChannelUnits() {
        return this.units;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] getCoreDataHeadings() {
        // Only the three value columns get the marker; the reference and voltage ratio headings
        // stay plain.
        String marker = this.profile.getNote().isPresent() ? NOTE_MARKER : "";
        return new String[]{
                "Reference", String.format("Reference%nValue%n(%s)%s", this.units, marker), "Voltage\nRatio, Vr",
                String.format("Measured%n(%s)%s", this.units, marker), String.format("Calibration%nError%n(%s)%s", units, marker)
        };
    }

    /**
     * Renders the fDOM equation with the calibration units as LaTeX.
     *
     * {@inheritDoc}
     */
    @Override
    protected PdfContent getEquations() throws IOException {
        // The equation is rendered from LaTeX rather than loaded from a fixed file, so it can show
        // the calibration units.
        return getLatexEquation(String.format(EQUATION, toLatexUnits(this.units)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPlotTitle() {
        return "Calibration error vs. fDOM";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPlotXAxisLabel() {
        return String.format("fDOM (%s) ", this.units);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPlotYAxisLabel() {
        return String.format("Error (%s) ", this.units);
    }

    /** {@inheritDoc} */
    @Override
    public String getTitle() {
        return this.profile.getTitle() + " Calibration Certificate";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getReferenceType(final int rowNum) {
        if(rowNum == 0) {
            return "Black cover";
        }
        // Row 0 is always the black cover; every later row uses the profile's reference type.
        return this.profile.getReferenceType();
    }
}
