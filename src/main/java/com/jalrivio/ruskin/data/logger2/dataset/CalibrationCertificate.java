/*
 * Builds PDF calibration certificates by combining a calibration model with the Salesforce
 * calibration, channel and instrument records, and can render a certificate into the last data
 * directory and open it. The two public getPdfForChannel overloads are the entry points. The
 * irradiance overload chooses between a PAR and a radiometer certificate. The CalibrationModel
 * overload walks a fixed chain of channel-type checks and returns the first matching certificate,
 * or null when no branch applies. Each branch fills a certificate-information object through a
 * private to...Information helper, which pulls measurement arrays from a get...CalibrationData
 * helper and the operator name from RuntimeOptions.
 */
package com.jalrivio.ruskin.data.logger2.dataset;

import com.jalrivio.ruskin.calibration.radiometer.IrradianceCalibrationModel;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.salesforce.SalesforceException;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationData;
import com.jalrivio.ruskin.data.calibration.OpticalFluorometerCalibrationData;
import com.jalrivio.ruskin.data.calibration.TridenteTurbidityCalibrationData;
import com.jalrivio.ruskin.data.calibration.TurbidityCalibrationData;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFOpHFoilBatch;
import com.jalrivio.ruskin.data.database.SFSensor;
import com.jalrivio.ruskin.data.database.SalesforceManager;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.gen4.oph.OpHCalibrationRow;
import com.jalrivio.ruskin.data.pdf.certificates.ChlorophyllCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.ChlorophyllPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CodaChlaPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CodaTuObsPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.CodaTuPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.ConductivityLinearCorrectionCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.ConductivityLinearCorrectionCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.ExternalLabPressureCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.ExternalLabPressureCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.FdomCertificateProfile;
import com.jalrivio.ruskin.data.pdf.certificates.OpHPhCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.OpHPhCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OpticalFluorometerCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OptodeCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OptodePDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.PdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.Stm32TurbidityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.TemperatureCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteBackscatterCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteBackscatterPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteChlorophyllCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteFdomCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteFluoresceinCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridentePhycocyaninCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridentePhycoerythrinCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteRhodamineCalibrationCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteTurbidityPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.TurbidityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.TurbidityPDFCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.quadrante.IrradianceCalibrationData;
import com.jalrivio.ruskin.data.pdf.certificates.quadrante.ParPdfCertificate;
import com.jalrivio.ruskin.data.pdf.certificates.quadrante.RadiometerPdfCertificate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.program.Program;

/**
 * Holds only static methods and no state apart from the logger; the private constructor below
 * keeps it from being instantiated.
 */
public final class CalibrationCertificate {

    /**
     * Reports two failures that do not throw: a missing fDOM certificate profile, logged as an
     * error, and a failed Salesforce foil-batch lookup, logged as a warning.
     */
    private static final Logger LOG = Logger.getLogger(CalibrationCertificate.class);

    /**
     * Renders first, then writes, then launches, so the file on disk is produced from rendered
     * content. The name is resolved against the last data directory from RBRPreferences: a
     * directory /data and the name cert.pdf give /data/cert.pdf. An IOException from rendering or
     * writing propagates before anything is launched.
     */
    public static void renderAndOpenLocally(PdfCertificate pdf, String certificateFileName) throws IOException {
        pdf.renderContent();
        String filename = new File(RBRPreferences.getLastDataDirectory(), certificateFileName).getAbsolutePath();
        pdf.write(filename);
        // SWT's Program.launch opens the file with the desktop's associated application; its
        // boolean result is ignored, so a missing viewer raises no error here.
        Program.launch(filename);
    }

    /**
     * Builds the irradiance data once and then only chooses which certificate factory receives it.
     * The calibration date, ID and coefficients come from the Salesforce calibration, while
     * points, wavelength and reference come from the model.
     */
    public static PdfCertificate getPdfForChannel(SFCalibration salesforceCalibration,
                                                  SFChannel salesforceChannel,
                                                  SFInstrument salesforceInstrument, IrradianceCalibrationModel model) throws IOException {

        L2RuskinChannel l2Channel = model.getChannel();
        IrradianceCalibrationData irradianceCalibrationData = getIrradianceCalibrationData(salesforceCalibration,
                salesforceChannel, salesforceInstrument, model);

        PdfCertificate pdfCertificate;

        // This branch tests isPARChannel, whereas the nominal-range step in
        // getIrradianceCalibrationData tests isPAR, so the two choices are made by separate
        // predicates on the same channel.
        if (l2Channel.isPARChannel()) {
            pdfCertificate = ParPdfCertificate.getCertificate(irradianceCalibrationData);
        } else {
            pdfCertificate = RadiometerPdfCertificate.getCertificate(irradianceCalibrationData);
        }

        return pdfCertificate;
    }

    /*
     * Map the data from calibration file to create the calibration data for the certificate
     */
    private static IrradianceCalibrationData getIrradianceCalibrationData(SFCalibration salesforceCalibration, SFChannel salesforceChannel, SFInstrument salesforceInstrument, IrradianceCalibrationModel model) {
        // Fields come from three sources: the Salesforce calibration gives date, ID and both
        // coefficient sets; the Salesforce instrument gives marketing name and serial; the model
        // gives equation type, points, file name, wavelength, reference and residual threshold.
        IrradianceCalibrationData irradianceCalibrationData = new IrradianceCalibrationData();
        irradianceCalibrationData.setCalibrationDate(salesforceCalibration.getCalibrationDate());
        irradianceCalibrationData.setCalibrationId(salesforceCalibration.getCalID());
        irradianceCalibrationData.setCalibrationEquationType(model.getCalibrationEquationType());
        irradianceCalibrationData.setChannelIndex(salesforceChannel.getChannelIndex());
        irradianceCalibrationData.setCoreCalibrationPoints(model.getCoreCalibrationPoints());
        irradianceCalibrationData.setCoreCoefficients(salesforceCalibration.getCoreCoefficients());
        irradianceCalibrationData.setCorrectionCoefficients(salesforceCalibration.getCorrectionCoefficients());
        irradianceCalibrationData.setFilename(model.getFilename());
        irradianceCalibrationData.setInstrumentName(salesforceInstrument.getMarketingName());
        irradianceCalibrationData.setInstrumentSerialId(salesforceInstrument.getSerialNumber());
        // The measurement date comes from the model, while the calibration date set above comes
        // from the Salesforce record, so the two values can differ on the certificate.
        irradianceCalibrationData.setMeasurementDate(model.getCalibrationDate());
        // When the reference power meter is selected in the model, the fixed irradiance reference
        // constant replaces the model's own reference choice; otherwise the model's reference is
        // used unchanged.
        irradianceCalibrationData.setReferenceEquipment(model.isReferencePowerMeterSelected() ? ReferenceStandardEquipment.OPTRONIC_LABS_F1891_IRRADIANCE : model.getQuadranteReference());
        // The static immersion coefficient is written as the constant 1 for every channel and
        // model that passes through here.
        irradianceCalibrationData.setStaticImmersionCoefficient(1d);
        irradianceCalibrationData.setTemperatureCalibrationPoints(model.getTemperatureCalibrationPoints());
        irradianceCalibrationData.setWavelength(model.getSensorWavelength());
        irradianceCalibrationData.setTemperatureResidualThreshold(model.getOffsetAcceptableResidual());

        // The channel is fetched from the model again because this helper receives only the model,
        // not the channel the caller already holds.
        L2RuskinChannel rc = model.getChannel();
        // A channel for which isPAR is true gets a nominal range of 28, and a radiometer
        // irradiance channel gets 2.5. A channel that matches neither leaves the nominal range at
        // whatever IrradianceCalibrationData holds by default.
        if (rc.isPAR()) {
            irradianceCalibrationData.setNominalRange(28.00d);
        } else if (rc.isRadiometerIrradianceChannel()) {
            irradianceCalibrationData.setNominalRange(2.500d);
        }

        // The sensor model is set unconditionally. The sensor serial is set only when the channel
        // has a sensor object, because Optional.ofNullable turns a null sensor into a skipped step
        // rather than a NullPointerException.
        irradianceCalibrationData.setSensor(rc.getSensorModel());
        Optional.ofNullable(rc.getSensor())
                .ifPresent(s -> irradianceCalibrationData.setSensorSerial(s.getSerial()));

        return irradianceCalibrationData;
    }

    private CalibrationCertificate() {
        // Utility class should not be instantiated.
    }
    
    /**
     * Packs five model arrays into a fluorometer data object: reference type, reference values,
     * voltage ratio, measured values and calibration error. It passes no accuracy figure or
     * calibration range, unlike the optical variants further down.
     */
    private static FluorometerCalibrationData getFluorometerCalibrationData(final CalibrationModel model) {
        return new FluorometerCalibrationData(
                model.getReferenceType(),
                model.getReferenceValues(),
                model.getVoltageRatio(),
                model.getMeasured(),
                model.getCalibrationError());
    }
    
    /**
     * Called only from the isCodaOpHChannel branch of getPdfForChannel. Unlike most helpers here,
     * the approver comes from the Salesforce calibration rather than the runtime operator, and the
     * certificate number is the Salesforce calibration's name.
     */
    private static OpHPhCalibrationCertificateInformation toOpHPhCalibrationCertificateInformation(final SFCalibration salesforceCalibration,
                                                                                                  final SFInstrument salesforceInstrument,
                                                                                                  final CalibrationModel model) {
        OpHPhCalibrationCertificateInformation information = new OpHPhCalibrationCertificateInformation();
        information.setApprover(salesforceCalibration.getApprover());
        information.setOperator(RuntimeOptions.getOperator());
        // Only the last path component is kept: a model file name of /cal/run1.rsk is shown as
        // run1.rsk.
        information.setFileName(new File(model.getFileName()).getName());
        // The issue date is the moment this method runs, in milliseconds since the epoch, and is
        // unrelated to the measurement date set on the next line.
        information.setIssueDate(System.currentTimeMillis());
        information.setMeasurementDate(model.getCalibrationDate());
        information.setCertificateNo(salesforceCalibration.getName());
        information.setPartNumber(salesforceInstrument.getPartNumber());
        information.setPressureRating(salesforceInstrument.getPressureRatingString());
        information.setMarketingName(getMarketingName(salesforceInstrument, model));
        // The serial shown on the certificate comes from the model. The foil lookup below is keyed
        // on the Salesforce instrument serial instead, so the two serials are read from different
        // sources.
        information.setSerialNumber(model.getInstrumentSerialId());
        // Calibration range and initial accuracy are fixed text; they are not derived from the
        // calibration points processed below.
        information.setCalibrationRange("7 to 9 pH");
        information.setInitialAccuracy("± 0.05 pH");

        final double[] coefficients = model.getCoefficients();
        information.setCoefficients(coefficients);

        // Try getting the SFOpHFoilBatch from Salesforce, using the instrument's serial
        // and then fill in the information if it was retrieved.
        try {
            // An empty Optional leaves the foil sensor code, serial and pKa unset. A
            // SalesforceException is only logged, so the certificate is still built without foil
            // data; any other exception from the lookup propagates to the caller.
            final Optional<SFOpHFoilBatch> optionalFoil = SalesforceManager.getOpHFoilBatch(salesforceInstrument.getSerialNumber());
            optionalFoil.ifPresent(foil -> {
                information.setFoilSensorCode(foil.sensorCode());
                information.setFoilSerialNumber(foil.serialNumber());
                information.setFoilPKa(foil.pKa());
            });
        } catch (final SalesforceException e) {
            LOG.warn("Could not retrieve OpH foil batch from Salesforce: " + e.getMessage(), e);
        }

        // Report the low and high points, indicated by the reference pH, after sorting
        // the points in ascending order.
        final List<OpHCalibrationRow> calibrationPoints = new ArrayList<>(model.buildOpHCalibrationRows());
        // Sorts in ascending order of reference pH. Rows at 9.0, 7.0 and 8.0 become 7.0, 8.0 and
        // 9.0, so low is 7.0 and high is 9.0, and the middle row is not reported. List.sort is
        // stable, so rows with equal pH keep their original order.
        calibrationPoints.sort(Comparator.comparingDouble(OpHCalibrationRow::referencePh));
        // With no rows, all low and high fields stay unset. With exactly one row, that row is
        // reported as both the low point and the high point.
        if (!calibrationPoints.isEmpty()) {
            final OpHCalibrationRow low = calibrationPoints.get(0);
            final OpHCalibrationRow high = calibrationPoints.get(calibrationPoints.size() - 1);
            information.setLowPoint(low.referencePh(), low.temperatureAverage());
            // The buffer batch numbers come from the model's separate low and high settings, not
            // from the sorted rows themselves.
            information.setLowBatch(model.getOpHLowBufferBatch());
            // The optical average is multiplied by one million and rounded to the nearest long, so
            // 0.0123456 becomes Math.round(12345.6), which is 12346.
            information.setLowRawSignal(Math.round(low.opticalAverage() * 1_000_000d));
            information.setHighPoint(high.referencePh(), high.temperatureAverage());
            information.setHighBatch(model.getOpHHighBufferBatch());
            information.setHighRawSignal(Math.round(high.opticalAverage() * 1_000_000d));
        }

        return information;
    }

    /**
     * Returns null, after logging the channel's type key and wavelength, when
     * FdomCertificateProfile yields no profile. That null passes up through getTridenteCertificate
     * and getPdfForChannel to their callers. Otherwise the profile and the channel's units go to
     * the fDOM certificate factory.
     */
    private static PdfCertificate getFdomCertificate(final L2RuskinChannel l2Channel,
                                                     final SFCalibration salesforceCalibration,
                                                     final SFChannel salesforceChannel,
                                                     final SFInstrument salesforceInstrument,
                                                     final CalibrationModel model) throws IOException {

        // Query which variant of the fDOM certificate to output, based on the sensor
        // wavelength.  If we can't narrow down to a specific variant, then
        // we can't generate it
        final Optional<FdomCertificateProfile> certificateProfile = FdomCertificateProfile.get(l2Channel);
        if (certificateProfile.isEmpty()) {
            LOG.error(String.format("No fDOM certificate for channel %s: unrecognised wavelength '%s'",
                                    l2Channel.getTypeKey(), l2Channel.getSensorWavelength()));
            return null;
        }

        // Convert the model to the generic information object for Tridente optical certificates,
        // and pass it through to the certificate creator
        final OpticalFluorometerCalibrationCertificateInformation certificateInfo =
            toOpticalFluorometerCalibrationCertificateInformation(salesforceCalibration, salesforceChannel,
                                                                  salesforceInstrument, model);
        return TridenteFdomCalibrationCertificate.getFdomCertificate(certificateInfo, certificateProfile.get(),
                                                                     l2Channel.getUnits());
    }

    /**
     * Tests the channel predicates in a fixed order: backscatter, chlorophyll, fDOM, fluorescein,
     * phycocyanin, phycoerythrin, rhodamine, turbidity. It returns on the first true one, so a
     * channel answering true to two predicates gets the earlier certificate. Returns null when
     * none matches.
     */
    private static PdfCertificate getTridenteCertificate(final L2RuskinChannel l2Channel,
                                                         final SFCalibration salesforceCalibration,
                                                         final SFChannel salesforceChannel,
                                                         final SFInstrument salesforceInstrument,
                                                         final CalibrationModel model) throws IOException {
        // Backscatter uses the turbidity-style data object from
        // getTridenteTurbidityCalibrationData, not a fluorometer one.
        if (l2Channel.isBackscatterChannel()) {
            return TridenteBackscatterPDFCertificate.getBackscatterCertificate(
                    toBackscatterCalibrationCertificateInformation(salesforceCalibration,
                            salesforceChannel,
                            salesforceInstrument,
                            model));
        }

        // The chlorophyll variant builds the full optical information and then swaps in the data
        // from getTridenteChlorophyllCalibrationData.
        if (l2Channel.isChlorophyllChannel()) {
            // Get generic information object for a Tridente optical instrument
            final OpticalFluorometerCalibrationCertificateInformation certificateInfo =
                toOpticalChlorophyllCalibrationCertificateInformation(salesforceCalibration, salesforceChannel,
                                                                      salesforceInstrument, model);

            // If detected to be an Ex 435nm channel variant, then use the 435nm Chlorophyll certificate,
            // otherwise fallback to the standard certificate
            return l2Channel.isSensorWavelength(435) ?
                       TridenteChlorophyllCalibrationCertificate.getChla435Certificate(certificateInfo) :
                       TridenteChlorophyllCalibrationCertificate.getChlaCertificate(certificateInfo);
        }

        if (l2Channel.isFDOMChannel()) {
            return getFdomCertificate(l2Channel,
                                      salesforceCalibration,
                                      salesforceChannel,
                                      salesforceInstrument,
                                      model);
        }

        // Fluorescein, phycocyanin and phycoerythrin all use the plain optical information, whose
        // data comes from getTridenteFluorometerCalibrationData; they differ only in the
        // certificate factory that receives it.
        if (l2Channel.isFluoresceinChannel()) {
            final OpticalFluorometerCalibrationCertificateInformation certificateInfo =
                toOpticalFluorometerCalibrationCertificateInformation(salesforceCalibration, salesforceChannel,
                                                                      salesforceInstrument, model);
            return TridenteFluoresceinCalibrationCertificate.get(certificateInfo);
        }

        if (l2Channel.isPhycocyaninChannel()) {
            final OpticalFluorometerCalibrationCertificateInformation certificateInfo =
                    toOpticalFluorometerCalibrationCertificateInformation(salesforceCalibration, salesforceChannel,
                                                                          salesforceInstrument, model);
            return TridentePhycocyaninCalibrationCertificate.get(certificateInfo);
        }

        if (l2Channel.isPhycoerythrinChannel()) {
            final OpticalFluorometerCalibrationCertificateInformation certificateInfo =
                toOpticalFluorometerCalibrationCertificateInformation(salesforceCalibration, salesforceChannel,
                                                                      salesforceInstrument, model);
            return TridentePhycoerythrinCalibrationCertificate.get(certificateInfo);
        }

        if (l2Channel.isRhodamineChannel()) {
            // Rhodamine goes through the chlorophyll variant of the information builder, unlike
            // the three dyes above.
            final OpticalFluorometerCalibrationCertificateInformation certificateInfo =
                toOpticalChlorophyllCalibrationCertificateInformation(salesforceCalibration, salesforceChannel,
                                                                      salesforceInstrument, model);
            return TridenteRhodamineCalibrationCertificate.get(certificateInfo);
        }

        // Turbidity uses the STM32 turbidity information, which falls back to the model serial
        // when Salesforce has none and sets FTU units for optical instrument channels.
        if (l2Channel.isTurbidityChannel()) {
            return TridenteTurbidityPDFCertificate.getCertificate(
                toStm32TurbidityCalibrationCertificateInformation(salesforceCalibration,
                                                                  salesforceChannel,
                                                                  salesforceInstrument,
                                                                  model));
        }

        return null;
    }

    /**
     * Adds the fixed accuracy figure 0.05 and the channel's calibration range, looked up through
     * the model for the given Salesforce channel, to the same five measurement arrays used by the
     * plain fluorometer data.
     */
    private static OpticalFluorometerCalibrationData getTridenteChlorophyllCalibrationData(final SFChannel channel,
            final CalibrationModel model) {
        return new OpticalFluorometerCalibrationData(
                model.getReferenceType(),
                model.getReferenceValues(),
                model.getVoltageRatio(),
                model.getMeasured(),
                model.getCalibrationError(),
                0.05f,
                model.getChannelCalibrationRange(channel));
    }

    /**
     * Default data object for every optical information built by
     * toOpticalFluorometerCalibrationCertificateInformation; the chlorophyll builder replaces it
     * afterwards through setData.
     */
    private static OpticalFluorometerCalibrationData getTridenteFluorometerCalibrationData(final SFChannel channel,
            final CalibrationModel model) {
        return new OpticalFluorometerCalibrationData(
                model.getReferenceType(),
                model.getReferenceValues(),
                model.getVoltageRatio(),
                model.getMeasured(),
                model.getCalibrationError(),
                0.05f,
                model.getChannelCalibrationRange(channel));
    }

    /**
     * Dispatches on the model's channel in a fixed order: isCodaOpHChannel, isTridenteChannel,
     * temperature, conductivity, pressure, dissolved oxygen, turbidity, chlorophyll. The first
     * match wins, so a channel for which isTridenteChannel is true never reaches the later
     * turbidity or chlorophyll branches. Returns null for other channel types and for the Garcia
     * oxygen equation, so callers must handle null.
     */
    public static PdfCertificate getPdfForChannel(SFCalibration salesforceCalibration,
                                                  SFChannel salesforceChannel,
                                                  SFInstrument salesforceInstrument,
                                                  CalibrationModel model) throws IOException {
        
        L2RuskinChannel l2Channel = model.getL2RuskinChannel();
        
        if (l2Channel.isCodaOpHChannel()) {
            return OpHPhCalibrationCertificate.getCertificate(
                    toOpHPhCalibrationCertificateInformation(salesforceCalibration,
                                                             salesforceInstrument,
                                                             model));
        }
        
        if (l2Channel.isTridenteChannel()) {
            return getTridenteCertificate(l2Channel,
                                          salesforceCalibration,
                                          salesforceChannel,
                                          salesforceInstrument,
                                          model);
        }
        
        // The temperature certificate is built from model values only; none of the three
        // Salesforce records is read in this branch.
        if (l2Channel.isTemperatureChannel()) {
            return TemperatureCalibrationCertificate.getCertificate(
                    model.getInstrumentInfo(),
                    model.getInstrumentModel(),
                    model.getDataStartTime(),
                    model.getCalibrationData(),
                    model.getCoefficients());
        }

        if (l2Channel.isConductivityChannel()) {
            return ConductivityLinearCorrectionCertificate.getCertificate(
                    toConductivityLinearCorrectionCertificateInformation(salesforceCalibration,
                                                                         salesforceChannel,
                                                                         salesforceInstrument,
                                                                         model));
        }
        
        // Pressure information comes from getPcalCertInfo, the one public information builder,
        // which takes its coefficients from the Salesforce calibration rather than from the model.
        if (l2Channel.isPressureChannel()) {
            return ExternalLabPressureCalibrationCertificate.getCertificate(
                    getPcalCertInfo(salesforceCalibration, salesforceChannel, salesforceInstrument, model));
        }

        if (l2Channel.isDissolvedOxygenChannel()) {
            // Only the exact equation name corr_o2conc_garcia is refused; every other
            // dissolved-oxygen equation goes on to the optode certificate.
            if (l2Channel.getCalibrationEquation().equals("corr_o2conc_garcia")) {
                return null; // Garcia is not a valid certificate type
            }
            return OptodePDFCertificate.getCertificate(
                    toOptodeCalibrationCertificateInformation(salesforceCalibration, salesforceChannel, salesforceInstrument, model));
        }
        
        if (l2Channel.isTurbidityChannel()) {
            // Turbidity channels for which isCodaTuChannel is true share the STM32 information
            // with the Tridente path. The isCodaTuObsChannel check then picks the OBS certificate
            // over the standard one.
            if (l2Channel.isCodaTuChannel()) {
                final Stm32TurbidityCalibrationCertificateInformation certificateInfo =
                                          toStm32TurbidityCalibrationCertificateInformation(salesforceCalibration,
                                                                                            salesforceChannel,
                                                                                            salesforceInstrument,
                                                                                            model);
                return l2Channel.isCodaTuObsChannel() ? CodaTuObsPdfCertificate.getCertificate(certificateInfo) :
                                                        CodaTuPdfCertificate.getCertificate(certificateInfo);
            }
            // Remaining turbidity channels use the older information type, which keeps the raw
            // Salesforce marketing name and leaves the ranging flag untouched.
            return TurbidityPDFCertificate.getCertificate(
                    toTurbidityCalibrationCertificateInformation(salesforceCalibration,
                                                                 salesforceChannel,
                                                                 salesforceInstrument,
                                                                 model));
        }
        
        if (l2Channel.isChlorophyllChannel()) {
            // Channels for which isCodaChlaChannel is true use the optical chlorophyll
            // information; other chlorophyll channels use
            // ChlorophyllCalibrationCertificateInformation.
            if (l2Channel.isCodaChlaChannel()) {
                final OpticalFluorometerCalibrationCertificateInformation certificateInfo =
                    toOpticalChlorophyllCalibrationCertificateInformation(salesforceCalibration, salesforceChannel,
                                                                          salesforceInstrument, model);
                return CodaChlaPdfCertificate.getCertificate(certificateInfo);
            }
            return ChlorophyllPDFCertificate.getCertificate(
                    toChlorophyllCalibrationCertificateInformation(salesforceCalibration, 
                            salesforceChannel,
                            salesforceInstrument, 
                            model));
        }

        return null;
    }

    
    /**
     * Passes reference values first and reference type second, the reverse of the fluorometer
     * helpers, and omits the measured values, calibration error, accuracy and range.
     */
    private static TurbidityCalibrationData getTurbidityCalibrationData(SFChannel salesforceChannel,
            final CalibrationModel model) {
        return new TurbidityCalibrationData(
                model.getReferenceValues(),
                model.getReferenceType(),
                model.getVoltageRatio());
    }
    
    /**
     * Returns a fixed placeholder when Salesforce has no marketing name. When isTridente is true
     * and the name contains the lowercase word assembly, everything from its first occurrence
     * onward is dropped and the rest trimmed: Sensor X assembly rev2 becomes Sensor X. The match
     * is case-sensitive, so Assembly is kept.
     */
    private static String getMarketingName(final SFInstrument instrument,
            final CalibrationModel model) {
        String productType = instrument.getMarketingName();
        if (Objects.isNull(productType)) {
            return "DEVELOPER INSTRUMENT";
        }
        // isTridente looks at every channel in the model, so any Tridente channel on the
        // instrument triggers the trimming, even when the certified channel is another type.
        if (isTridente(model) && productType.contains("assembly")) {
            return productType.substring(0, productType.indexOf("assembly")).trim();
        } else {
            return productType;
        }
    }
    
    /**
     * Like the optical fluorometer data, it carries the 0.05 figure and the channel calibration
     * range, but in the turbidity data type, with reference values placed before reference type.
     */
    private static TridenteTurbidityCalibrationData getTridenteTurbidityCalibrationData(
            SFChannel salesforceChannel,
            final CalibrationModel model) {
        return new TridenteTurbidityCalibrationData(
                model.getReferenceValues(),
                model.getReferenceType(),
                model.getVoltageRatio(),
                model.getMeasured(),
                model.getCalibrationError(),
                0.05f,
                model.getChannelCalibrationRange(salesforceChannel));
    }
    
    /**
     * Reads the flag from the model's own channel; the information builders use it to clear the
     * ranging flag, and the STM32 builder also uses it to set units.
     */
    private static boolean isOpticalInstrumentChannel(CalibrationModel model) {
        return model.getL2RuskinChannel().isOpticalInstrumentChannel();
    }
    
    /**
     * True when at least one channel in the model's channel list is a Tridente channel; an empty
     * list gives false.
     */
    private static boolean isTridente(CalibrationModel model) {
        return model.getChannelList().stream()
                .anyMatch(com.jalrivio.ruskin.data.model.channel.Channel::isTridenteChannel);
    }
    
    /**
     * Approver and operator are both the current runtime operator. Sensor name and serial number
     * are copied only when the Salesforce channel has a sensor. The ranging flag is set to false
     * for optical instrument channels and otherwise left at its default.
     */
    private static TridenteBackscatterCalibrationCertificateInformation toBackscatterCalibrationCertificateInformation(
            SFCalibration salesforceCalibration, SFChannel salesforceChannel, SFInstrument salesforceInstrument,
            CalibrationModel model) {
        TridenteBackscatterCalibrationCertificateInformation information
                = new TridenteBackscatterCalibrationCertificateInformation();
        information.setApprover(RuntimeOptions.getOperator());
        information.setCoefficients(model.getCoefficients());
        information.setFileName(model.getFileName());
        information.setIssueDate(System.currentTimeMillis());
        information.setMarketingName(getMarketingName(salesforceInstrument, model));
        information.setMeasurementDate(model.getCalibrationDate());
        information.setOperator(RuntimeOptions.getOperator());
        information.setSerialNumber(salesforceInstrument.getSerialNumber());
        information.setChannelIndex(salesforceChannel.getChannelIndex());
        information.setData(getTridenteTurbidityCalibrationData(salesforceChannel, model));
        SFSensor sensor = salesforceChannel.getSensor();
        if (sensor != null) {
            information.setSensor(sensor.getName());
            information.setSensorSerial(sensor.getSerialNumber());
        }
        if (isOpticalInstrumentChannel(model)) {
            information.setIsRangingChannel(false);
        }
        information.setTemperature(model.getCurrentCalibrationTemperature());
        return information;
    }
    
    /**
     * Has the same shape as the backscatter builder, but with fluorometer data, and the sensor
     * serial field receives the Salesforce sensor's ID rather than its serial number.
     */
    private static ChlorophyllCalibrationCertificateInformation 
            toChlorophyllCalibrationCertificateInformation(SFCalibration salesforceCalibration, SFChannel salesforceChannel, SFInstrument salesforceInstrument, CalibrationModel model) {
        ChlorophyllCalibrationCertificateInformation information = new ChlorophyllCalibrationCertificateInformation();
        information.setApprover(RuntimeOptions.getOperator());
        information.setCoefficients(model.getCoefficients());
        information.setFileName(model.getFileName());
        information.setIssueDate(System.currentTimeMillis());
        information.setMarketingName(getMarketingName(salesforceInstrument, model));
        information.setMeasurementDate(model.getCalibrationDate());
        information.setOperator(RuntimeOptions.getOperator());
        information.setSerialNumber(salesforceInstrument.getSerialNumber());
        information.setChannelIndex(salesforceChannel.getChannelIndex());
        information.setData(getTridenteFluorometerCalibrationData(salesforceChannel, model));
        SFSensor sensor = salesforceChannel.getSensor();
        if (sensor != null) {
            information.setSensor(sensor.getName());
            information.setSensorSerial(sensor.getId());
        }
        if (isOpticalInstrumentChannel(model)) {
            information.setIsRangingChannel(false);
        }
        information.setTemperature(model.getCurrentCalibrationTemperature());
        return information;
    }
    
    /**
     * The marketing name is taken raw from Salesforce without getMarketingName, so it gets neither
     * the placeholder nor the trimming. The coefficient sets and equation come from the model's
     * calibration object, and the logging start is the first sample time.
     */
    private static ConductivityLinearCorrectionCertificateInformation
            toConductivityLinearCorrectionCertificateInformation(SFCalibration salesforceCalibration,
                                                                 SFChannel salesforceChannel,
                                                                 SFInstrument salesforceInstrument,
                                                                 CalibrationModel model) {
        ConductivityLinearCorrectionCertificateInformation information
                = new ConductivityLinearCorrectionCertificateInformation();
        information.setApprover(RuntimeOptions.getOperator());
        information.setCalibrationData(model.getCalibrationData());
        information.setCoefficients(model.getCoefficients());
        information.setCoreCoefficients(model.getCalibration().getCoreCoefficients());
        information.setCorrectionCoefficients(model.getCalibration().getCorrectionCoefficients());
        information.setEquation(model.getCalibration().getEquation());
        information.setFileName(model.getFileName());
        information.setInstrumentInfo(model.getInstrumentInfo());
        information.setIssueDate(System.currentTimeMillis());
        information.setLoggingStart(model.getFirstSampleTime());
        information.setMarketingName(salesforceInstrument.getMarketingName());
        information.setMeasurementDate(model.getCalibrationDate());
        information.setOperator(RuntimeOptions.getOperator());
        information.setSerialNumber(salesforceInstrument.getSerialNumber());
        return information;
    }

    /**
     * Mixes sources. The Salesforce calibration supplies the coefficients, equation type and
     * measurement date. The model supplies core temperature, the correction-required flag,
     * calibration time and calibration data. The issue date is the current time.
     */
    public static ExternalLabPressureCertificateInformation getPcalCertInfo(SFCalibration sfCal,
                                                                          SFChannel sfChan,
                                                                          SFInstrument sfInstr,
                                                                          final CalibrationModel model){
        ExternalLabPressureCertificateInformation info = new ExternalLabPressureCertificateInformation();
        info.setCoreTemperature(model.getCurrentCalibrationTemperature());
        info.setCoefficients(sfCal.getCoreCoefficients());
        info.setCorrectionCoefficients(sfCal.getCorrectionCoefficients());
        info.setCorrectionRequired(model.getCalibration().isCorrectionRequired());
        info.setEquationType(sfCal.getEquationType());
        info.setMarketingName(sfInstr.getMarketingName());
        info.setPressureRating(sfInstr.getPressureRatingString());
        info.setSerialNumber(sfInstr.getSerialNumber());
        info.setSerialNumber(sfInstr.getSerialNumber());
        info.setMeasurementDate(sfCal.getCalibrationDate());
        info.setIssueDate(System.currentTimeMillis());
        info.setCalibrationDate(model.getCalibrationTime());
        info.setCalibrationData(model.getCalibrationData());
        return info;
    }
    
    /**
     * Order matters here: the base builder sets the fluorometer data first, and setData then
     * overwrites it with the chlorophyll data, so calling it the other way round would leave the
     * wrong data.
     */
    private static OpticalFluorometerCalibrationCertificateInformation
            toOpticalChlorophyllCalibrationCertificateInformation(
                    SFCalibration salesforceCalibration, SFChannel salesforceChannel,
                    SFInstrument salesforceInstrument, CalibrationModel model) {
        final OpticalFluorometerCalibrationCertificateInformation certificateInfo =
                toOpticalFluorometerCalibrationCertificateInformation(salesforceCalibration,
                        salesforceChannel,
                        salesforceInstrument,
                        model);
        certificateInfo.setData(getTridenteChlorophyllCalibrationData(salesforceChannel, model));
        return certificateInfo;
    }

    /**
     * Besides the common fields, records the Salesforce calibration's equation type and the
     * model's reference equipment. The sensor serial field takes the Salesforce sensor's ID, and
     * the ranging flag is cleared only for optical instrument channels.
     */
    private static OpticalFluorometerCalibrationCertificateInformation
            toOpticalFluorometerCalibrationCertificateInformation(
                    SFCalibration salesforceCalibration, SFChannel salesforceChannel,
                    SFInstrument salesforceInstrument, CalibrationModel model) {
        OpticalFluorometerCalibrationCertificateInformation information
                = new OpticalFluorometerCalibrationCertificateInformation();
        information.setApprover(RuntimeOptions.getOperator());
        information.setCoefficients(model.getCoefficients());
        information.setFileName(model.getFileName());
        information.setIssueDate(System.currentTimeMillis());
        information.setMarketingName(getMarketingName(salesforceInstrument, model));
        information.setMeasurementDate(model.getCalibrationDate());
        information.setOperator(RuntimeOptions.getOperator());
        information.setSerialNumber(salesforceInstrument.getSerialNumber());
        information.setChannelIndex(salesforceChannel.getChannelIndex());
        information.setData(getTridenteFluorometerCalibrationData(salesforceChannel, model));
        information.setEquation(salesforceCalibration.getEquationType());
        information.setReferenceEquipment(model.getReferenceEquipment());
        SFSensor sensor = salesforceChannel.getSensor();
        if (sensor != null) {
            information.setSensor(sensor.getName());
            information.setSensorSerial(sensor.getId());
        }
        if (isOpticalInstrumentChannel(model)) {
            information.setIsRangingChannel(false);
        }
        information.setTemperature(model.getCurrentCalibrationTemperature());
        return information;
    }
    
    /**
     * Coefficients come from the Salesforce calibration's core coefficients, not from the model. A
     * channel without a foil batch is shown with batch "0". No file name or issue date is set by
     * this builder.
     */
    private static OptodeCalibrationCertificateInformation toOptodeCalibrationCertificateInformation(
            SFCalibration salesforceCalibration, SFChannel salesforceChannel, SFInstrument salesforceInstrument,
            CalibrationModel model) {
        OptodeCalibrationCertificateInformation information
                = new OptodeCalibrationCertificateInformation();
        information.setApprover(RuntimeOptions.getOperator());
        information.setCalibrationID(salesforceCalibration.getCalID());
        information.setCoefficients(salesforceCalibration.getCoreCoefficients());
        // The null check guards the getPartNumber call on a missing foil batch.
        information.setFoilBatch(salesforceChannel.getFoilBatch() == null ? "0" : salesforceChannel.getFoilBatch().getPartNumber());
        information.setMarketingName(getMarketingName(salesforceInstrument, model));
        information.setMeasurementDate(model.getCalibrationDate());
        information.setOperator(RuntimeOptions.getOperator());
        information.setSerialNumber(salesforceInstrument.getSerialNumber());
        return information;
    }
    
    /**
     * Uses the raw Salesforce marketing name and the older turbidity data, and leaves the ranging
     * flag and units at their defaults.
     */
    private static TurbidityCalibrationCertificateInformation toTurbidityCalibrationCertificateInformation(
            SFCalibration salesforceCalibration, SFChannel salesforceChannel, SFInstrument salesforceInstrument,
            final CalibrationModel model) {
        TurbidityCalibrationCertificateInformation information =
                new TurbidityCalibrationCertificateInformation();
        information.setApprover(RuntimeOptions.getOperator());
        information.setCoefficients(model.getCoefficients());
        information.setFileName(model.getFileName());
        information.setIssueDate(System.currentTimeMillis());
        information.setMarketingName(salesforceInstrument.getMarketingName());
        information.setMeasurementDate(model.getCalibrationDate());
        information.setOperator(RuntimeOptions.getOperator());
        information.setSerialNumber(salesforceInstrument.getSerialNumber());
        information.setChannelIndex(salesforceChannel.getChannelIndex());
        information.setData(getTurbidityCalibrationData(salesforceChannel, model));
        SFSensor sensor = salesforceChannel.getSensor();
        if (sensor != null) {
            information.setSensor(sensor.getName());
            information.setSensorSerial(sensor.getSerialNumber());
        }
        information.setTemperature(model.getCurrentCalibrationTemperature());
        return information;
    }

    /**
     * Shared by the isTridenteChannel turbidity path and the isCodaTuChannel turbidity path of
     * getPdfForChannel.
     */
    private static Stm32TurbidityCalibrationCertificateInformation
            toStm32TurbidityCalibrationCertificateInformation(final SFCalibration salesforceCalibration,
                                                             final SFChannel salesforceChannel,
                                                             final SFInstrument salesforceInstrument,
                                                             final CalibrationModel model) {
        final Stm32TurbidityCalibrationCertificateInformation information =
                new Stm32TurbidityCalibrationCertificateInformation();
        information.setApprover(RuntimeOptions.getOperator());
        information.setCoefficients(model.getCoefficients());
        information.setFileName(model.getFileName());
        information.setIssueDate(System.currentTimeMillis());
        information.setMarketingName(getMarketingName(salesforceInstrument, model));
        information.setMeasurementDate(model.getCalibrationDate());
        information.setOperator(RuntimeOptions.getOperator());
        information.setReferenceEquipment(model.getReferenceEquipment());
        information.setChannelIndex(salesforceChannel.getChannelIndex());
        information.setData(getTridenteTurbidityCalibrationData(salesforceChannel, model));

        // The Salesforce serial is preferred. When it is null or empty, the serial stored in the
        // model is used instead, so a certificate can still carry a serial for an instrument with
        // no Salesforce serial.
        String serialId = salesforceInstrument.getSerialNumber();
        if (StringUtilities.isNullOrEmpty(serialId)) {
            serialId = model.getInstrumentSerialId();
        }
        information.setSerialNumber(serialId);

        SFSensor sensor = salesforceChannel.getSensor();
        if (sensor != null) {
            information.setSensor(sensor.getName());
            information.setSensorSerial(sensor.getSerialNumber());
        }

        // For optical instrument channels the units are set to FTU and the ranging flag to false;
        // other channels keep the defaults of the information object for both.
        if (isOpticalInstrumentChannel(model)) {
            information.setUnits("FTU");
            information.setIsRangingChannel(false);
        }

        information.setTemperature(model.getCurrentCalibrationTemperature());
        return information;
    }
}
