/*
 * Builds calibration certificate information objects filled with fixed literal values, with one
 * public static factory per certificate kind; one pressure factory instead parses two files
 * bundled with the plug-in. Private helpers supply the shared pieces:
 * addGeneralCalibrationCertificateInformation stamps common identity fields and coefficients, and
 * small builders create fluorometer, dissolved oxygen, pH and pressure data points. The class
 * keeps no state, and every call builds new objects; the only outside inputs are the system clock,
 * the runtime operator setting, channel lookups and the bundle. Because the general helper
 * overwrites fields, whether a factory calls it first or last decides which values survive.
 */
package com.jalrivio.ruskin.data.pdf.certificates.mock;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.calibration.CalibrationCondition;
import com.jalrivio.ruskin.data.calibration.DissolvedOxygenCalibrationData;
import com.jalrivio.ruskin.data.calibration.FluorometerCalibrationData;
import com.jalrivio.ruskin.data.calibration.OpticalFluorometerCalibrationData;
import com.jalrivio.ruskin.data.calibration.PARBiosphericalCalibrationData;
import com.jalrivio.ruskin.data.calibration.PHCalibrationData;
import com.jalrivio.ruskin.data.calibration.TridenteTurbidityCalibrationData;
import com.jalrivio.ruskin.data.configuration.json.KellerCalibrationParser;
import com.jalrivio.ruskin.data.database.SFCalibration;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ConductivityCalibrationInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ResistorLoopInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.ResistorValues;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.SalinityBathInformation;
import com.jalrivio.ruskin.data.factory.calibration.conductivity.TemperatureCorrectionInformation;
import com.jalrivio.ruskin.data.factory.calibration.reference.ReferenceStandardEquipment;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2GenericCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.CalibrationModel;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.pcal.KellerPressureCalibrationInformation;
import com.jalrivio.ruskin.data.pcal.KellerPressureMeasurement;
import com.jalrivio.ruskin.data.pcal.PCalDataPoint;
import com.jalrivio.ruskin.data.pcal.PCalModel;
import com.jalrivio.ruskin.data.pcal.PressureAdjustmentData;
import com.jalrivio.ruskin.data.pdf.certificates.ChlorophyllCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.ConductivityLinearCorrectionCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.DissolvedOxygenCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.FluorometerCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.GeneralCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.L1PCalPDFCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OpHPhCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.OpticalFluorometerCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PARBiosphericalCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PARLicorCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PHCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.Pa10PcalPdfCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.PcalStabilityCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.Stm32TurbidityCalibrationCertificateInformation;
import com.jalrivio.ruskin.data.pdf.certificates.TridenteBackscatterCalibrationCertificateInformation;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;
import com.jalrivio.ruskin.rcp.Activator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

/**
 * Every member is static and there are no fields, so results depend only on the literals here plus
 * the clock and the few outside lookups noted below.
 */
public class MockCalibrationInfo {

    /**
     * Returns a backscatter certificate whose reference and measured arrays are identical, {0,
     * 358}, so the difference at both points is zero; no calibration error array is set on the
     * data.
     */
    public static TridenteBackscatterCalibrationCertificateInformation getBackscatterCalibrationCertificateInformation() {
        TridenteBackscatterCalibrationCertificateInformation result = new TridenteBackscatterCalibrationCertificateInformation();
        result.setTemperature(20.5f);
        result.setSensor("RBRtridente");
        result.setSensorSerial("15516");
        result.setSerialNumber("203928");
        result.setChannelIndex(10);
        result.setChannelRanging("Auto");
        result.setOperator("jsample");
        result.setMarketingName("RBRtridente");
        // The two-entry arrays are index-aligned: position 0 describes the first point and
        // position 1 the second. Each setter receives its own freshly created literal array, so
        // separate calls share nothing.
        TridenteTurbidityCalibrationData data = new TridenteTurbidityCalibrationData();
        double[] reference = {0,358};
        data.setReferenceTurbidity(reference);
        double[] voltageRatio = {0.7326607,0.6461722};
        data.setVoltageRatio(voltageRatio);
        double[] measured = {0,358};
        data.setMeasured(measured);
        // Tolerance is given both as an absolute value and as a fraction; 0.05f is stored as the
        // nearest float, not exactly 0.05.
        data.setToleranceValue(5.0f);
        data.setTolerancePercent(0.05f);
        result.setData(data);
        // Issue and measurement dates come from two separate clock reads, so they may differ by a
        // millisecond and change on every call.
        result.setIssueDate(System.currentTimeMillis());
        result.setMeasurementDate(System.currentTimeMillis());
        // Two coefficients, written as literals; nothing in this method derives them from the data
        // arrays above, so changing one set does not update the other.
        double[] coeffs = {3032.2964,-4138.7456};
        result.setCoefficients(coeffs);
        return result;
    }

    /**
     * Builds a chlorophyll certificate from the shared fluorometer data set, then calls the
     * general helper last, so the helper's serial, file name, marketing name, coefficients and
     * dates are the ones the caller sees.
     */
    public static ChlorophyllCalibrationCertificateInformation getChlorophyllCalibrationCertificateInformation() {
        ChlorophyllCalibrationCertificateInformation result = new ChlorophyllCalibrationCertificateInformation();

        result.setTemperature(21.5874d);
        result.setSensor("Sensor");
        result.setSensorSerial("029290");
        result.setChannelIndex(3);
        result.setChannelRanging("ranging");
        // getFluorometerCalibrationData builds a new data object on each call, so this certificate
        // and the one from getFluorometerCalibrationCertificateInformation carry equal but
        // separate data.
        result.setData(getFluorometerCalibrationData());

        // None of the fields set above are ones the helper writes, so here its position only
        // matters if a later line sets serial, file name, marketing name, coefficients or dates.
        addGeneralCalibrationCertificateInformation(result);

        return result;
    }

    /**
     * Builds an optical fluorometer certificate entirely from literals and two clock reads,
     * without the general helper, so the serial, file name and marketing name set here are final.
     */
    public static OpticalFluorometerCalibrationCertificateInformation getCodaChlaCalibrationCertificateInformation() {
        OpticalFluorometerCalibrationCertificateInformation result = new OpticalFluorometerCalibrationCertificateInformation();

        result.setTemperature(21.5874d);
        result.setChannelIndex(1);
        result.setEquation("deri_pulse3");
        double[] coefficients = {1.0d, 2.0d, 0.1d};
        result.setCoefficients(coefficients);
        result.setSerialNumber("999999");
        result.setFileName("999999_Calibration.rsk");
        result.setMarketingName("RBRcoda chl-a");
        result.setMeasurementDate(System.currentTimeMillis());
        result.setIssueDate(System.currentTimeMillis());
        // A two-slot array with no elements assigned, so both reference-method entries are null
        // and consumers of the data receive null labels.
        String[] referenceMethod = new String[2];
        double[] reference = {0, 214};
        double[] voltageRatio = {0.0000001, 0.0000023};
        double[] measured = {0, 214.012342};
        // Each calibration error equals measured minus reference: 214.012342 − 214 = 0.012342, and
        // 0 − 0 = 0 at the first point.
        double[] calibrationError = {0,0.012342};
        float tolerancePercent = 0.05f;
        float toleranceValue = 50.0f;
        // All five arrays hold two entries for the same two points; the constructor takes
        // reference method, reference, voltage ratio, measured and error, then tolerance percent
        // and value, so the argument order must stay as written.
        OpticalFluorometerCalibrationData data = new OpticalFluorometerCalibrationData(referenceMethod,reference,voltageRatio,measured,calibrationError,tolerancePercent, toleranceValue);
        result.setData(data);
        return result;
    }

    /**
     * Builds a turbidity certificate on channel 2 with two nonzero reference points and a fixed
     * reference-equipment entry; it differs from getCodaTuCalibrationCertificateInformation in
     * channel index and in having no zero point.
     */
    public static Stm32TurbidityCalibrationCertificateInformation getCodaTuObsCalibrationCertificateInformation() {
        Stm32TurbidityCalibrationCertificateInformation result = new Stm32TurbidityCalibrationCertificateInformation();

        result.setTemperature(22.6d);
        result.setSerialNumber("999999");
        result.setChannelIndex(2);
        result.setUnits("FTU");
        result.setMarketingName("RBRcoda Tu");
        TridenteTurbidityCalibrationData data = new TridenteTurbidityCalibrationData();
        double[] reference = {1000, 4000};
        data.setReferenceTurbidity(reference);
        double[] voltageRatio = {0.0007664,0.0014494};
        data.setVoltageRatio(voltageRatio);
        double[] measured = {999.98,4000.123};
        data.setMeasured(measured);
        // The error values are stored exactly as written; nothing in this method recomputes them
        // from the reference and measured arrays.
        double[] calibrationError = {0.020d,0.102d};
        data.setCalibrationError(calibrationError);
        data.setToleranceValue(4000.0f);
        data.setTolerancePercent(0.05f);
        result.setData(data);
        result.setIssueDate(System.currentTimeMillis());
        result.setMeasurementDate(System.currentTimeMillis());
        // Two coefficients with a zero first entry; getCodaTuCalibrationCertificateInformation
        // uses the same pair.
        double[] coeffs = {0.0d,689180.05d};
        result.setCoefficients(coeffs);
        result.setReferenceEquipment(ReferenceStandardEquipment.RBR_CODA_TU_236461);
        return result;
    }

    /**
     * Same layout as the channel-2 variant, but on channel 1 with three points starting at zero.
     */
    public static Stm32TurbidityCalibrationCertificateInformation getCodaTuCalibrationCertificateInformation() {
        Stm32TurbidityCalibrationCertificateInformation result = new Stm32TurbidityCalibrationCertificateInformation();

        result.setTemperature(22.6d);
        result.setSerialNumber("999999");
        result.setChannelIndex(1);
        result.setUnits("FTU");
        result.setMarketingName("RBRcoda Tu");
        TridenteTurbidityCalibrationData data = new TridenteTurbidityCalibrationData();
        double[] reference = {0, 500 ,1000};
        data.setReferenceTurbidity(reference);
        double[] voltageRatio = {0,0.0007664,0.0014494};
        data.setVoltageRatio(voltageRatio);
        double[] measured = {0,528.188,998.898};
        data.setMeasured(measured);
        // Each error equals measured minus reference: 528.188 − 500 = 28.188 and 998.898 − 1000 =
        // −1.102, with 0 at the zero point.
        double[] calibrationError = {0.0d,28.188d,-1.102d};
        data.setCalibrationError(calibrationError);
        // The tolerance value and percent repeat the literals used in the channel-2 variant.
        data.setToleranceValue(4000.0f);
        data.setTolerancePercent(0.05f);
        result.setData(data);
        result.setIssueDate(System.currentTimeMillis());
        result.setMeasurementDate(System.currentTimeMillis());
        double[] coeffs = {0.0d,689180.05};
        result.setCoefficients(coeffs);
        result.setReferenceEquipment(ReferenceStandardEquipment.RBR_CODA_TU_236461);
        return result;
    }

    /**
     * Conductivity
     */
    public static ConductivityLinearCorrectionCertificateInformation getConductivityLinearCorrectionCertificateInformation() {
        // Builds a linear-correction conductivity certificate with three core and four correction
        // coefficients. It carries no bath, temperature or resistor tables, unlike the factories
        // that return ConductivityCalibrationInformation.
        ConductivityLinearCorrectionCertificateInformation result = new ConductivityLinearCorrectionCertificateInformation();

        double[] coreCoeffs = {1.0d, 2.0d, 3.5d};
        result.setCoreCoefficients(coreCoeffs);

        double[] correctionCoeffs = {0.5d, 0.6d, 0.7d, 0.8d};
        result.setCorrectionCoefficients(correctionCoeffs);

        result.setEquation("corr_cond");

        // The calibration data list is empty but not null, so code that iterates it produces no
        // rows instead of failing.
        List<CalibrationModel.CalibrationData> calibrationData = new ArrayList<CalibrationModel.CalibrationData>();
        result.setCalibrationData(calibrationData);

        result.setInstrumentInfo("InstrInfo");

        // Logging start is read from the clock at call time, so two calls give different values.
        result.setLoggingStart(System.currentTimeMillis());

        return result;
    }

    /**
     * Conductivity
     */
    public static ConductivityCalibrationInformation getConductivityCubicCorrectionCertificateInformation() {
        // Builds a cubic-correction conductivity calibration: the calibration object carries the
        // coefficients and the equation name, and the bath, temperature and resistor tables are
        // attached to the result separately.
        ConductivityCalibrationInformation result = new ConductivityCalibrationInformation(1);
        double[] cCoefficients = {0.025387254,158.49345,1.0};
        // Seven x-coefficients; the quartic variant has eight that are identical except for an
        // extra 0 at index 5, so the two differ only in that slot and in the equation name.
        double[] xcoefficients = {0.00034598, -0.000007186867, 0.0000006, 123.4, 567.3, 14.811647, 10};
        // Arguments in order: clock time, the c and x coefficient arrays, an empty int array, the
        // equation name and -1. The int array is empty, not null.
        L2GenericCalibration calibration = new L2GenericCalibration(System.currentTimeMillis(), cCoefficients, xcoefficients, new int[]{}, "corr_cond3", -1);
        result.setCalibration(calibration);

        // Two salinity bath entries labelled T15S35 and T25S35, each built from literals in the
        // same argument order; every factory here that returns ConductivityCalibrationInformation
        // repeats both entries.
        result.setSalinityBathT15(new SalinityBathInformation(0, "T15S35", 0.2725267, 14.81079, 34.9962, 42.7274));
        result.setSalinityBathT25(new SalinityBathInformation(0, "T25S35", 0.3373799, 24.83461, 34.9955, 52.8923));

        // Eight temperature points in ascending order from −5 to 35. Each point has zero in the
        // second and third arguments, a fourth argument alternating between −0.0005 and 0.0005,
        // and true last. The other two ConductivityCalibrationInformation factories duplicate this
        // table, so a change must be made in all three.
        TemperatureCorrectionInformation[] temperatureCalibrationPoints = {
                new TemperatureCorrectionInformation(-5, 0d, 0, -0.0005d, true) ,
                new TemperatureCorrectionInformation(0, 0d, 0, -0.0005d, true) ,
                new TemperatureCorrectionInformation(6, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(12, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(18.4, 0d, 0, -0.0005d, true),
                new TemperatureCorrectionInformation(24.1, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(30, 0d, 0, -0.0005d, true),
                new TemperatureCorrectionInformation(35, 0d, 0, 0.0005d, true)

        };
        result.setTemperatureCalibrationPoints(temperatureCalibrationPoints);

        // Eight resistor loop rows, numbered 0 to 7 in the first argument and paired in order with
        // the ResistorValues constants; the first two rows have zero in the third position. In
        // several rows the last argument equals the fifth minus the third, for example 12.9445 −
        // 12.9449 = −0.0004 and 42.9620 − 42.9611 = 0.0009.
        ResistorLoopInformation[] resistorLoopInformation =  {
                new ResistorLoopInformation(0, ResistorValues.OPEN.getValue(), 0, -0.000087, -0.0006d, -0.0006d),
                new ResistorLoopInformation(1, ResistorValues.VALUE_2.getValue(), 0, -0.000087, -0.0006d, -0.0006d),
                new ResistorLoopInformation(2, ResistorValues.VALUE_3.getValue(), 12.9449d, 0.081512d, 12.9445d, -0.0004d),
                new ResistorLoopInformation(3, ResistorValues.VALUE_4.getValue(), 28.6421d, 0.180559d, 28.6429d, 0.0007d),
                new ResistorLoopInformation(4, ResistorValues.VALUE_5.getValue(), 42.9611d, 0.270905d, 42.9620d, 0.0009d),
                new ResistorLoopInformation(5, ResistorValues.VALUE_6.getValue(), 57.2748d, 0.361209d, 57.2747d, -0.0001d),
                new ResistorLoopInformation(6, ResistorValues.VALUE_7.getValue(), 77.3956d, 0.488162d, 77.3958d, 0.0002d),
                new ResistorLoopInformation(7, ResistorValues.VALUE_8.getValue(), 91.3735d, 0.576349d, 91.3729d, -0.0d)
        };
        // The array is passed as built, and this method keeps no other reference to it.
        result.setResistorLoopInformation(resistorLoopInformation);

        return result;
    }

    /**
     * Conductivity
     */
    public static ConductivityCalibrationInformation getConductivityQuarticCorrectionCertificateInformation() {
        // Quartic counterpart of the cubic factory: same c coefficients, baths, temperature points
        // and resistor rows, but with the equation name corr_cond4 and an eight-entry
        // x-coefficient array.
        ConductivityCalibrationInformation result = new ConductivityCalibrationInformation(1);
        double[] cCoefficients = {0.025387254,158.49345,1.0};
        // Identical to the cubic array except for the 0 inserted at index 5, which shifts
        // 14.811647 and 10 to indices 6 and 7.
        double[] xcoefficients = {0.00034598, -0.000007186867, 0.0000006, 123.4, 567.3,0, 14.811647, 10};
        L2GenericCalibration calibration = new L2GenericCalibration(System.currentTimeMillis(), cCoefficients, xcoefficients, new int[]{}, "corr_cond4", -1);
        result.setCalibration(calibration);

        // The bath, temperature and resistor tables below repeat those of the cubic factory value
        // for value.
        result.setSalinityBathT15(new SalinityBathInformation(0, "T15S35", 0.2725267, 14.81079, 34.9962, 42.7274));
        result.setSalinityBathT25(new SalinityBathInformation(0, "T25S35", 0.3373799, 24.83461, 34.9955, 52.8923));

        TemperatureCorrectionInformation[] temperatureCalibrationPoints = {
                new TemperatureCorrectionInformation(-5, 0d, 0, -0.0005d, true) ,
                new TemperatureCorrectionInformation(0, 0d, 0, -0.0005d, true) ,
                new TemperatureCorrectionInformation(6, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(12, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(18.4, 0d, 0, -0.0005d, true),
                new TemperatureCorrectionInformation(24.1, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(30, 0d, 0, -0.0005d, true),
                new TemperatureCorrectionInformation(35, 0d, 0, 0.0005d, true)

        };
        result.setTemperatureCalibrationPoints(temperatureCalibrationPoints);

        ResistorLoopInformation[] resistorLoopInformation =  {
                new ResistorLoopInformation(0, ResistorValues.OPEN.getValue(), 0, -0.000087, -0.0006d, -0.0006d),
                new ResistorLoopInformation(1, ResistorValues.VALUE_2.getValue(), 0, -0.000087, -0.0006d, -0.0006d),
                new ResistorLoopInformation(2, ResistorValues.VALUE_3.getValue(), 12.9449d, 0.081512d, 12.9445d, -0.0004d),
                new ResistorLoopInformation(3, ResistorValues.VALUE_4.getValue(), 28.6421d, 0.180559d, 28.6429d, 0.0007d),
                new ResistorLoopInformation(4, ResistorValues.VALUE_5.getValue(), 42.9611d, 0.270905d, 42.9620d, 0.0009d),
                new ResistorLoopInformation(5, ResistorValues.VALUE_6.getValue(), 57.2748d, 0.361209d, 57.2747d, -0.0001d),
                new ResistorLoopInformation(6, ResistorValues.VALUE_7.getValue(), 77.3956d, 0.488162d, 77.3958d, 0.0002d),
                new ResistorLoopInformation(7, ResistorValues.VALUE_8.getValue(), 91.3735d, 0.576349d, 91.3729d, -0.0d)
        };
        result.setResistorLoopInformation(resistorLoopInformation);

        return result;
    }

    /**
     * Conductivity
     */
    public static ConductivityCalibrationInformation getSaildroneConductivityCalibrationCertificateInformation() {
        // Variant with a description paragraph and a two-entry c-coefficient array, passed with
        // the equation name corr_cond2; the remaining tables match the cubic factory.
        ConductivityCalibrationInformation result = new ConductivityCalibrationInformation(1);

        // The description is a single string joined with a newline, so it carries one line break,
        // after the word final.
        result.setDescription("Saildrone instruments are calibrated in the cassette only. C1 is calculated by applying a typical proximity factor K correcting the instrument’s final\n" +
                "installation in the keel.");

        // Only two c coefficients here, where the other two ConductivityCalibrationInformation
        // factories pass three ending in 1.0.
        double[] cCoefficients = {0.025387254,158.49345};
        double[] xcoefficients = {0.00034598, -0.000007186867, 0.0000006, 123.4, 567.3, 14.811647, 10};
        L2GenericCalibration calibration = new L2GenericCalibration(System.currentTimeMillis(), cCoefficients, xcoefficients, new int[]{}, "corr_cond2", -1);
        result.setCalibration(calibration);

        result.setSalinityBathT15(new SalinityBathInformation(0, "T15S35", 0.2725267, 14.81079, 34.9962, 42.7274));
        result.setSalinityBathT25(new SalinityBathInformation(0, "T25S35", 0.3373799, 24.83461, 34.9955, 52.8923));

        TemperatureCorrectionInformation[] temperatureCalibrationPoints = {
                new TemperatureCorrectionInformation(-5, 0d, 0, -0.0005d, true) ,
                new TemperatureCorrectionInformation(0, 0d, 0, -0.0005d, true) ,
                new TemperatureCorrectionInformation(6, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(12, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(18.4, 0d, 0, -0.0005d, true),
                new TemperatureCorrectionInformation(24.1, 0d, 0, 0.0005d, true),
                new TemperatureCorrectionInformation(30, 0d, 0, -0.0005d, true),
                new TemperatureCorrectionInformation(35, 0d, 0, 0.0005d, true)

        };
        result.setTemperatureCalibrationPoints(temperatureCalibrationPoints);

        ResistorLoopInformation[] resistorLoopInformation =  {
                new ResistorLoopInformation(0, ResistorValues.OPEN.getValue(), 0, -0.000087, -0.0006d, -0.0006d),
                new ResistorLoopInformation(1, ResistorValues.VALUE_2.getValue(), 0, -0.000087, -0.0006d, -0.0006d),
                new ResistorLoopInformation(2, ResistorValues.VALUE_3.getValue(), 12.9449d, 0.081512d, 12.9445d, -0.0004d),
                new ResistorLoopInformation(3, ResistorValues.VALUE_4.getValue(), 28.6421d, 0.180559d, 28.6429d, 0.0007d),
                new ResistorLoopInformation(4, ResistorValues.VALUE_5.getValue(), 42.9611d, 0.270905d, 42.9620d, 0.0009d),
                new ResistorLoopInformation(5, ResistorValues.VALUE_6.getValue(), 57.2748d, 0.361209d, 57.2747d, -0.0001d),
                new ResistorLoopInformation(6, ResistorValues.VALUE_7.getValue(), 77.3956d, 0.488162d, 77.3958d, 0.0002d),
                new ResistorLoopInformation(7, ResistorValues.VALUE_8.getValue(), 91.3735d, 0.576349d, 91.3729d, -0.0d)
        };
        result.setResistorLoopInformation(resistorLoopInformation);

        return result;
    }

    /**
     * Builds a fluorometer certificate without the general helper. The operator comes from the
     * runtime options, so that field depends on the running application rather than on a literal.
     */
    public static FluorometerCalibrationCertificateInformation getCrudeOilFluoCertificateInformation() {
        FluorometerCalibrationCertificateInformation result = new FluorometerCalibrationCertificateInformation();

        result.setMarketingName("RBRduo³");
        result.setSerialNumber("999999");
        result.setTemperature(21.3d);
        result.setSensor("Turner Cyclops-7F");
        result.setSensorSerial("99999999");
        result.setChannelIndex(2);
        result.setOperator(RuntimeOptions.getOperator());
        result.setIssueDate(System.currentTimeMillis());
        result.setMeasurementDate(System.currentTimeMillis());

        // Two index-aligned points: the reference-method labels, reference values, voltage ratios
        // and measured values each hold two entries, and no calibration error array is set.
        FluorometerCalibrationData data = new FluorometerCalibrationData();
        data.setReferenceMethod(new String[] {"distilled water", "PTSA 100 ppb"});
        data.setReference(new double[] {0, 100});
        data.setVoltageRatio(new double[] {0.00054, 0.04706});
        data.setMeasured(new double[] {2713.7776, -3705.529});
        result.setData(data);

        return result;
    }

    /**
     * Builds a dissolved oxygen certificate with three labelled conditions, correction
     * coefficients and two-point data, then applies the general helper last.
     */
    public static DissolvedOxygenCalibrationCertificateInformation getDissolvedOxygenCalibrationCertificateInformation() {
        DissolvedOxygenCalibrationCertificateInformation result = new DissolvedOxygenCalibrationCertificateInformation();

        // Each condition holds a label, a value and a unit. The ArrayList keeps insertion order,
        // so pressure, temperature and salinity come out in that order.
        ArrayList<CalibrationCondition> calibrationConditions = new ArrayList<>();
        calibrationConditions.add(new CalibrationCondition("Atmospheric pressure:", 100.74d, "kPa"));
        calibrationConditions.add(new CalibrationCondition("Bath Temperature:", 24.1d, "°C"));
        calibrationConditions.add(new CalibrationCondition("Bath Salinity:", 0d, "PSU"));
        result.setCalibrationConditions(calibrationConditions);

        result.setSensor("Sensor");
        result.setSensorSerial("029290");
        result.setChannelIndex(3);
        result.setChannelRanging("ranging");
        // Three correction coefficients; the pH factory uses the same literals.
        double[] correctionCoefficients = {1d,1d,0.5d};
        result.setCorrectionCoefficients(correctionCoefficients);
        result.setData(getDissolvedOxygenCalibrationData());

        addGeneralCalibrationCertificateInformation(result);

        return result;
    }

    /**
     * Builds a pH certificate on three reference pH points. The marketing name is set after the
     * general helper, so it replaces the helper's placeholder name.
     */
    public static PHCalibrationCertificateInformation getPHCalibrationCertificateInformation() {
        PHCalibrationCertificateInformation result = new PHCalibrationCertificateInformation();

        result.setTemperature(15.2d);

        result.setSensor("AMT");
        result.setSensorSerial("029290");
        result.setChannelIndex(3);
        result.setChannelRanging("ranging");
        double[] correctionCoefficients = {1d,1d,0.5d};
        result.setCorrectionCoefficients(correctionCoefficients);
        result.setData(getPHCalibrationData());

        addGeneralCalibrationCertificateInformation(result);

        // Must stay after addGeneralCalibrationCertificateInformation; if it came before, the
        // helper would overwrite it with its own marketing name.
        result.setMarketingName("RBRmaestro³");

        return result;
    }

    /**
     * Builds an optical pH certificate from literals and two clock reads, without the general
     * helper. It adds foil details, nine coefficients, and a low and a high point, each with its
     * own batch code and raw signal.
     */
    public static OpHPhCalibrationCertificateInformation getOpHPhCalibrationCertificateInformation() {
        OpHPhCalibrationCertificateInformation result = new OpHPhCalibrationCertificateInformation();

        result.setFacility("");
        result.setMarketingName("RBRcoda OpH");
        result.setSerialNumber("243191");
        result.setOperator("mexample");
        result.setFileName("243191_20260710_1146_realtimepH.rsk");
        result.setCertificateNo("");
        result.setCalibrationRange("7 to 9 pH");
        result.setInitialAccuracy("± 0.05 pH");
        result.setPartNumber("0020630");
        result.setPressureRating("6,000");
        result.setMeasurementDate(System.currentTimeMillis());
        result.setIssueDate(System.currentTimeMillis());

        result.setFoilSensorCode("SIG7-898-134");
        result.setFoilPKa(8.108);
        result.setFoilSerialNumber("261951669");
        // Nine coefficients; the value at index 7, 8.108, equals the pKa passed to setFoilPKa just
        // above.
        double[] coefficients = {-0.000803, 1.82274460, -0.001108, 0.31522813, 0.000000, 1.034, -0.0162800010, 8.10800000, 0.000000};
        result.setCoefficients(coefficients);

        // Each point takes two numbers in this order; the low and high points get separate batch
        // codes and raw signals in the lines that follow.
        result.setLowPoint(2.14, 20.734);
        result.setLowBatch("G0622");
        result.setLowRawSignal(1821668);

        result.setHighPoint(11.73, 20.946);
        result.setHighBatch("C1124");
        result.setHighRawSignal(315305);

        return result;
    }

    /**
     * Builds two-point dissolved oxygen data with reference values, labels and voltage ratios
     * only; measured values and errors are left unset.
     */
    private static DissolvedOxygenCalibrationData getDissolvedOxygenCalibrationData() {
        double[] reference = {0,18};
        // The first label is the four-letter text null, not a Java null reference, so it is shown
        // as that word.
        String[] referenceMethod = {"null", "Saturated"};
        double[] voltageRatio = {0.89654,0.00125};

        DissolvedOxygenCalibrationData result = new DissolvedOxygenCalibrationData();
        result.setReference(reference);
        result.setReferenceMethod(referenceMethod);
        result.setVoltageRatio(voltageRatio);
        return result;
    }

    /**
     * Builds three-point pH data in which each calibration error is measured minus reference:
     * 4.021 − 4.01 = 0.011, 7.001 − 7.0 = 0.001 and 10.021 − 10.01 = 0.011.
     */
    private static PHCalibrationData getPHCalibrationData() {

        double[] reference = {4.01d, 7.0d, 10.01d};

        double[] voltageRatio = {1.0562d, 2.065448d, 3.56498d};

        double[] measured = {4.021d, 7.001d, 10.021d};

        double[] calibrationError = {0.011d, 0.001d, 0.011d};

        PHCalibrationData result = new PHCalibrationData();
        result.setReferencePH(reference);
        result.setVoltageRatio(voltageRatio);
        result.setMeasuredPH(measured);
        result.setCalibrationError(calibrationError);
        return result;
    }

    /**
     * Writes coefficients, serial number, file name, marketing name and both dates onto any
     * general certificate, replacing whatever those fields held. A caller that wants its own
     * values for these fields must set them after this call; a caller that calls it last keeps
     * these placeholders.
     */
    private static void addGeneralCalibrationCertificateInformation(GeneralCalibrationCertificateInformation certInfo) {

        // A new array is created on each call, so certificates built in separate calls never share
        // a coefficient array.
        double[] coefficients = {1.0d, 2.0d, 3.5d};

        certInfo.setCoefficients(coefficients);
        certInfo.setSerialNumber("995599");
        certInfo.setFileName("995599_Calibration.rsk");
        certInfo.setMarketingName("--MarketingName--");
        certInfo.setMeasurementDate(System.currentTimeMillis());
        certInfo.setIssueDate(System.currentTimeMillis());
    }

    /**
     * Calls the general helper first, then overrides the marketing name, serial number and
     * coefficients; the file name and both dates stay as the helper set them.
     */
    public static OpticalFluorometerCalibrationCertificateInformation getTridenteFluoresceinCalibrationCertificateInformation() {
        OpticalFluorometerCalibrationCertificateInformation result = new OpticalFluorometerCalibrationCertificateInformation();
        addGeneralCalibrationCertificateInformation(result);

        result.setTemperature(22.6);
        result.setMarketingName("RBRtridente");
        result.setSerialNumber("999999");
        result.setChannelIndex(1);
        result.setCoefficients(new double[] {-0.019374937, 193749.37});
        // Three unassigned slots, so every reference-method label is null.
        String[] referenceMethod = new String[3];
        double[] reference = {0, 199.18,  497.95};
        double[] voltageRatio = {0.0000001, 0.0009673, 0.0025610};
        double[] measured = {0, 187.394, 496.173 };
        // Each error equals measured minus reference: 187.394 − 199.18 = −11.786 and 496.173 −
        // 497.95 = −1.777.
        double[] calibrationError = {0, -11.786, -1.777 };
        float tolerancePercent = 0.05f;
        float toleranceValue = 500.0f;
        result.setReferenceEquipment(ReferenceStandardEquipment.RBR_TRIDENTE_FLUOROMETER_235039);
        OpticalFluorometerCalibrationData data = new OpticalFluorometerCalibrationData(referenceMethod,reference,voltageRatio,measured,calibrationError,tolerancePercent, toleranceValue);
        result.setData(data);
        return result;
    }

    /**
     * Uses the same two-point data as getCodaChlaCalibrationCertificateInformation, but with
     * equation deri_pulse2 and a different serial and marketing name; the general helper is not
     * used.
     */
    public static OpticalFluorometerCalibrationCertificateInformation getTridenteChlorophyllCalibrationCertificateInformation() {
        OpticalFluorometerCalibrationCertificateInformation result = new OpticalFluorometerCalibrationCertificateInformation();

        result.setTemperature(21.5874d);
        result.setChannelIndex(1);
        result.setEquation("deri_pulse2");
        double[] coefficients = {1.0d, 2.0d, 0.1d};
        result.setCoefficients(coefficients);
        result.setSerialNumber("240797");
        result.setFileName("995599_Calibration.rsk");
        result.setMarketingName("RBRtridente chl-a.phycoc.phycoe");
        result.setMeasurementDate(System.currentTimeMillis());
        result.setIssueDate(System.currentTimeMillis());
        String[] referenceMethod = new String[2];
        double[] reference = {0, 214};
        double[] voltageRatio = {0.0000001, 0.0000023};
        double[] measured = {0, 214.012342};
        double[] calibrationError = {0,0.012342};
        float tolerancePercent = 0.05f;
        float toleranceValue = 50.0f;
        OpticalFluorometerCalibrationData data = new OpticalFluorometerCalibrationData(referenceMethod,reference,voltageRatio,measured,calibrationError,tolerancePercent, toleranceValue);
        result.setData(data);
        return result;
    }

    /**
     * Three-point optical fluorometer certificate that calls the helper last. Its coefficients
     * therefore become the helper's {1.0, 2.0, 3.5}, and the serial, file name, marketing name and
     * dates are the helper's; the equation name set here is kept.
     */
    public static OpticalFluorometerCalibrationCertificateInformation getTridenteFluorometerCalibrationCertificateInformation() {
        OpticalFluorometerCalibrationCertificateInformation result = new OpticalFluorometerCalibrationCertificateInformation();

        result.setTemperature(21.5874d);
        result.setSensor("Sensor");
        result.setSensorSerial("029290");
        result.setChannelIndex(3);
        result.setChannelRanging("ranging");
        result.setEquation("deri_pulse2");
        String[] referenceMethod = new String[3];
        double[] reference = {0, 214, 420};
        double[] voltageRatio = {0.0000001, 0.0000023, 0.0000040};
        double[] measured = {0, 214.012342,420.434};
        // Each error is measured minus reference: 214.012342 − 214 = 0.012342 and 420.434 − 420 =
        // 0.434.
        double[] calibrationError = {0,0.012342,0.434};
        float tolerancePercent = 0.05f;
        float toleranceValue = 50.0f;
        OpticalFluorometerCalibrationData data = new OpticalFluorometerCalibrationData(referenceMethod,reference,voltageRatio,measured,calibrationError,tolerancePercent, toleranceValue);
        result.setData(data);

        addGeneralCalibrationCertificateInformation(result);
        return result;
    }

    /**
     * Builds an FDOM certificate whose tolerance value comes from the channel identified by
     * channelId. The helper runs first, so the serial, marketing name and coefficients set
     * afterwards replace its placeholders.
     */
    public static OpticalFluorometerCalibrationCertificateInformation getTridenteFdomCalibrationCertificateInformation(String channelId) {
        OpticalFluorometerCalibrationCertificateInformation result = new OpticalFluorometerCalibrationCertificateInformation();

        addGeneralCalibrationCertificateInformation(result);
        result.setTemperature(21.8);
        result.setMarketingName("RBRtridente");
        result.setSerialNumber("238315");
        result.setChannelIndex(1);
        result.setEquation("deri_pulse");
        result.setCoefficients(new double[] {0.011488957, 69524.21});
        String[] referenceMethod = new String[3];
        double[] reference = {0, 214, 420};
        double[] voltageRatio = {0.0000001, 0.0000023, 0.0000040};
        double[] measured = {0, 214.012342, 420.434};
        double[] calibrationError = {0,0.012342,0.434};
        float tolerancePercent = 0.05f;
        // The only value taken from the argument: Channel.get resolves the id, and that channel's
        // calibration range becomes the float tolerance.
        float toleranceValue = Channel.get(channelId).getCalibrationRange();
        result.setReferenceEquipment(ReferenceStandardEquipment.RBR_TRIDENTE_FLUOROMETER_235038);
        result.setData(new OpticalFluorometerCalibrationData(referenceMethod, reference, voltageRatio, measured, calibrationError, tolerancePercent, toleranceValue));
        return result;
    }

    /**
     * Phycocyanin variant: helper first, then overrides, with a tolerance read from the channel
     * with the fixed id fluo52.
     */
    public static OpticalFluorometerCalibrationCertificateInformation getTridentePhycocyaninCalibrationCertificateInformation() {
        OpticalFluorometerCalibrationCertificateInformation result = new OpticalFluorometerCalibrationCertificateInformation();

        addGeneralCalibrationCertificateInformation(result);

        result.setTemperature(22.6);
        result.setMarketingName("RBRtridente");
        result.setSerialNumber("999999");
        result.setChannelIndex(1);
        result.setCoefficients(new double[]{0d,689180.05d, 1.0d});
        String[] referenceMethod = new String[3];
        double[] reference = {0, 500,  1000};
        double[] voltageRatio = {0.0000001, 0.0007664, 0.0014494};
        double[] measured = {0, 528.188, 998.898};
        double[] calibrationError = {0,0.012342,0.434};
        float tolerancePercent = 0.05f;
        // Looked up by a fixed id, so the tolerance follows whatever calibration range that
        // channel reports.
        float toleranceValue = Channel.get("fluo52").getCalibrationRange();
        result.setReferenceEquipment(ReferenceStandardEquipment.RBR_TRIDENTE_FLUOROMETER_235039);
        OpticalFluorometerCalibrationData data = new OpticalFluorometerCalibrationData(referenceMethod,reference,voltageRatio,measured,calibrationError,tolerancePercent, toleranceValue);
        result.setData(data);
        return result;
    }

    /**
     * Builds a turbidity certificate with the same data points, tolerances and coefficients as
     * getBackscatterCalibrationCertificateInformation. It adds reference type labels and units,
     * and sets no reference equipment.
     */
    public static Stm32TurbidityCalibrationCertificateInformation getTridenteTurbidityCalibrationCertificateInformation() {
        Stm32TurbidityCalibrationCertificateInformation result = new Stm32TurbidityCalibrationCertificateInformation();

        result.setTemperature(20.5f);
        result.setSensor("Seapoint");
        result.setSensorSerial("15516");
        result.setSerialNumber("203928");
        result.setChannelIndex(10);
        result.setChannelRanging("Auto");
        result.setOperator("jsample");
        result.setUnits("FTU");
        result.setMarketingName("RBRmaestro ³");


        TridenteTurbidityCalibrationData data = new TridenteTurbidityCalibrationData();
        // Two labels aligned with the two reference turbidity entries below: index 0 goes with 0
        // and index 1 with 358.
        String[] refType = {"distilled water", "Formazin"};
        data.setReferenceType(refType);
        double[] reference = {0,358};
        data.setReferenceTurbidity(reference);
        double[] voltageRatio = {0.7326607,0.6461722};
        data.setVoltageRatio(voltageRatio);
        double[] measured = {0,358};
        data.setMeasured(measured);
        data.setToleranceValue(5.0f);
        data.setTolerancePercent(0.05f);

        result.setData(data);
        result.setIssueDate(System.currentTimeMillis());
        result.setMeasurementDate(System.currentTimeMillis());
        double[] coeffs = {3032.2964,-4138.7456};
        result.setCoefficients(coeffs);

        return result;
    }

    /**
     * Builds a general fluorometer certificate with the shared three-point data and applies the
     * helper last, so its identity fields and coefficients are the helper's placeholders.
     */
    public static FluorometerCalibrationCertificateInformation getFluorometerCalibrationCertificateInformation() {
        FluorometerCalibrationCertificateInformation result = new FluorometerCalibrationCertificateInformation();

        result.setTemperature(21.5874d);
        result.setSensor("Sensor");
        result.setSensorSerial("029290");
        result.setChannelIndex(3);
        result.setChannelRanging("ranging");

        result.setData(getFluorometerCalibrationData());


        addGeneralCalibrationCertificateInformation(result);

        return result;
    }

    /**
     * Builds three-point fluorometer data. The arrays are index-aligned, so position i describes
     * one point across all five arrays, and the errors are stored as given rather than computed
     * here.
     */
    private static FluorometerCalibrationData getFluorometerCalibrationData() {
        String[] reference_method = {"method1", "method2", "method3"};

        double[] reference = {4.5d, 7.2d, 8.5d};

        double[] voltageRatio = {1.0562d, 2.065448d, 3.56498d};

        double[] measured = {4.49897d, 7.20015d,  8.50125d};

        double[] calibrationError = {0.00005d, -0.0002d,  0.0006d};

        FluorometerCalibrationData result = new FluorometerCalibrationData();
        result.setCalibrationError(calibrationError);
        result.setMeasured(measured);
        result.setReference(reference);
        result.setReferenceMethod(reference_method);
        result.setVoltageRatio(voltageRatio);
        return result;
    }

    /**
     * Builds a pressure certificate with one offset-adjustment point, one full-scale point, a
     * 24-row reference pressure table, core and correction coefficients, and a pressure source;
     * the offset-adjusted flag is set true.
     */
    public static Pa10PcalPdfCertificateInformation getPa10PcalPdfCertificateInformation() {
        Pa10PcalPdfCertificateInformation result = new Pa10PcalPdfCertificateInformation();
        result.setSerialNumber("200001");
        result.setMarketingName("RBRlegato³ C.T.D, Alseamar, 1000dbar, wet bay");
        result.setFileName("999999_20220315_1111P.rsk");

        List<PressureAdjustmentData> pressureOffsetAdjustmentData = new ArrayList<>();
        // Arguments follow getPressureAdjustmentDataPoint's order. Here the as-found error is
        // as-found minus reference, 10.221 − 10.2 = 0.021, and the as-left value equals the
        // reference with zero error.
        pressureOffsetAdjustmentData.add(getPressureAdjustmentDataPoint(0, 10.2, 0.00000334, 10.221, 0.021, 10.200, 0, 21.24, 10.2));
        result.setPressureOffsetAdjustmentData(pressureOffsetAdjustmentData);
        result.setOffsetAdjustmentDataTemperature(21.5874d);
        result.setIsOffsetAdjusted(true);

        // A separate list for full-scale points, holding a single entry.
        List<PressureAdjustmentData> pressureFullScaleAdjustmentData = new ArrayList<>();

        pressureFullScaleAdjustmentData.add(getPressureAdjustmentDataPoint(0, 2000.203, 0.00010334,  2000.1, 0.1, 2000.079, 0.079, 24.12, 10.2));
        result.setPressureFullScaleAdjustmentData(pressureFullScaleAdjustmentData);
        // The full-scale temperature matches the 24.12 given to the full-scale point itself.
        result.setFullScaleAdjustmentDataTemperature(24.12);
        // add the keller info
        KellerPressureCalibrationInformation keller = new KellerPressureCalibrationInformation();
        // Range bounds 0 and 2000, the same span as the gauge pressure string set further down.
        keller.setMinPressure(0);
        keller.setMaxPressure(2000);
        keller.setProductCategory("Piezoresistive Pressure Transmitter");
        keller.setProductType("PA-10LHPXt");
        keller.setSerialNumber("300571");
        // Twenty-four rows in four groups of six. Each group keeps the second argument fixed (−5,
        // 35, 25, then 10) and steps the first argument through 10, 400, 800, 1200, 1600 and 1950;
        // all rows share one identifier string.
        List<KellerPressureMeasurement> kellerCalibrationData = new ArrayList<>();
        kellerCalibrationData.add(new KellerPressureMeasurement("TSX_A19F8355P1", 10, -5, 10.00086, -4.7857, 9.73844, 10.00687, -4.842755 ));
        kellerCalibrationData.add(new KellerPressureMeasurement("TSX_A19F8355P1", 400, -5, 399.9994, -4.7838, 9.73825, 399.9733,-4.846717 ));
        kellerCalibrationData.add(new KellerPressureMeasurement("TSX_A19F8355P1", 800, -5, 799.9985, -4.7842, 9.73823, 799.9738, -4.843059 ));
        kellerCalibrationData.add(new KellerPressureMeasurement("TSX_A19F8355P1", 1200, -5, 1199.999, -4.7856, 9.73812, 1199.996, -4.824823 ));
        kellerCalibrationData.add(new KellerPressureMeasurement("TSX_A19F8355P1", 1600, -5, 1600.0, -4.7843, 9.73812, 1599.976, -4.792148));
        kellerCalibrationData.add(new KellerPressureMeasurement("TSX_A19F8355P1", 1950, -5, 1949.993, -4.7824, 9.73812, 1949.948, -4.765599));

        // The extra parentheses around each constructor call change nothing; rows are stored in
        // the order they are added.
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 10, 35, 9.99985, 34.7195, 9.73904, 9.960417, 34.50744)));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 400, 35, 399.9989, 34.7302, 9.73904, 399.9818, 34.5343)));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 800, 35, 799.9985, 34.7335, 9.73903, 799.9973, 34.55017)));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1200, 35, 1200.0, 34.7322, 9.73905, 1200.006, 34.553  )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1600, 35, 1600.0, 34.7314, 9.73907, 1599.9956, 34.557  )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1950, 35, 1950.0, 34.7351, 9.73911, 1949.961, 34.5477  )));

        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 10, 25, 9.9996, 25.0823, 9.7358, 9.982446, 25.20444)));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 400, 25, 399.999, 25.0832, 9.73582, 399.9777, 25.19387)));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 800, 25, 799.9979, 25.0809, 9.73582, 799.994, 25.17701)));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1200, 25, 1200.0, 25.0789, 9.73591, 1200.0120, 25.16392 )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1600, 25, 1600.0, 25.0767, 9.73608, 1600.009, 25.1434 )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1950, 25, 1950.0, 25.0758, 9.73632, 1950.029, 25.11558 )));

        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 10, 10, 9.9995, 10.1375, 9.73773, 9.975907, 10.14759 )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 400, 10, 399.998, 10.1415, 9.73772, 399.9892, 10.13754 )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 800, 10, 799.9984, 10.14085, 9.73768, 799.9796, 10.14783 )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1200, 10, 1200.0, 10.1422, 9.7375, 1200.012, 10.15387 )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1600, 10, 1600.0, 10.1431, 9.73756, 1600.015, 10.16405 )));
        kellerCalibrationData.add((new KellerPressureMeasurement("TSX_A19F8355P1", 1950, 10, 1949.999, 10.1485, 9.73764, 1950.055, 10.1668 )));

        // The filled list is attached to the pressure information, which is then attached to the
        // certificate.
        keller.setCalibrationData(kellerCalibrationData);
        result.setKellerInformation(keller);
        // end add the keller info

        double[] coreCoeffs = {-0.021, 1, 0.000, 0};
        // Four core and four correction coefficients; the correction set has 1 at index 1 and
        // zeros elsewhere.
        result.setCoefficients(coreCoeffs);
        double[] correctionCoeffs = {0.000, 1, 0.000, 0};
        result.setCorrectionCoefficients(correctionCoeffs);
        result.setEquationType("cub");
        result.setGaugePressure("2000");
        result.setSensor("Sensor");
        result.setChannelIndex(3);
        // Core head is the integer 203 in millimetres, the same value used in the L1 factory.
        result.setCoreHeadInMillimeters(203);
        result.setCorrectionRequired(true);
        // The source gets the same name, serial, id and model as the one in
        // getL1PCalPDFCertificateInformation.
        PcalSource keller_uq = new PcalSource("mensor");
        keller_uq.setSerial("612676");
        keller_uq.setId(0);
        keller_uq.setModel(0, "mensor");
        result.setPcalSource(keller_uq);
        result.setIssueDate(System.currentTimeMillis());
        // The certificate id is a fixed literal, while the issue date comes from the clock just
        // above.
        result.setCertificateId("C-123456");
        return result;
    }

    /**
     * Reads a JSON and an XML file from the plug-in bundle, copies each to a temporary file and
     * hands both files to the parser. Any exception is printed and the method returns null, so
     * callers must check for null.
     */
    public static KellerPressureCalibrationInformation getKellerPa10PcalPdfCertificateInformation() {
        KellerPressureCalibrationInformation result = null;
        try {
            // The false argument turns off path substitution, so the paths are used exactly as
            // written, spaces included, relative to the bundle root.
            InputStream input_JSON = FileLocator.openStream(  Activator.getInstance().getBundle(),  new Path("resources/Keller JSON.json"), false);
            InputStream input_XML = FileLocator.openStream(  Activator.getInstance().getBundle(),  new Path("resources/Keller XML.XML"), false);

            // The parser is called with files, not streams, so each resource is first written out
            // to a temporary file under these names.
            File file_jsonFile = FileUtilities.createTemporaryFile(input_JSON, "Keller_JSON.json");
            File file_xmlFile = FileUtilities.createTemporaryFile(input_XML, "Keller_XML.XML");

            // Assigned only if both reads and the parse succeed; otherwise result keeps its
            // initial null.
            result = KellerCalibrationParser.extract(file_jsonFile,file_xmlFile);
        }
        catch (Exception ex) {
            // Failures are reported only on standard error, and nothing is rethrown.
            ex.printStackTrace();
        }

        return result;

    }

    /**
     * Copies each argument into a new data point and marks it enabled. Every parameter except
     * index is a double, so swapping two at a call site still compiles; keep call sites in the
     * declared order.
     */
    private static PressureAdjustmentData getPressureAdjustmentDataPoint(int index, double referencePressure, double voltageRatio, double asFoundValue, double asFoundError, double asLeftValue, double asLeftError, double temperature, double pressureAtm) {
        PressureAdjustmentData result = new PressureAdjustmentData();
        result.setIndex(index);
        result.setAsFoundValue(asFoundValue);
        result.setAsFoundError(asFoundError);
        result.setAsLeftValue(asLeftValue);
        result.setAsLeftError(asLeftError);
        result.setVoltageRatio(voltageRatio);
        result.setReferencePressure(referencePressure);
        result.setTemperature(temperature);
        result.setPressureAtm(pressureAtm);
        result.setEnabled(true);
        return result;
    }

    /**
     * Defaults the data type to DBType.PCALDEADWEIGHT and delegates to the overload.
     */
    public static L1PCalPDFCertificateInformation getL1PCalPDFCertificateInformation() {
        return getL1PCalPDFCertificateInformation( DBType.PCALDEADWEIGHT);
    }

    /**
     * Builds a pressure certificate with eight temperature correction points, thirteen core points
     * and fixed coefficients; dataType only sets the stored database type.
     */
    public static L1PCalPDFCertificateInformation getL1PCalPDFCertificateInformation(DBType dataType) {
        L1PCalPDFCertificateInformation result = new L1PCalPDFCertificateInformation();

        result.setLoggerSerial("200001");
        result.setMarketingName("RBRlegato³ C.T.D, dia. 124mm, A, wet bay (1250dbar), Pressure sensor B");
        result.setFileName("999999_20220315_1111P.rsk");
        // Sized exactly for the eight assignments below, so an unassigned slot would stay null;
        // each point's index matches its slot.
        PCalDataPoint[] temperatureCorrectionSelectedPoints = new PCalDataPoint[8];
        temperatureCorrectionSelectedPoints[0] = getCorrectionPCalDataPoint(0, -5, 0.03823);
        temperatureCorrectionSelectedPoints[1] = getCorrectionPCalDataPoint(1, 0.4857, -0.00823);
        temperatureCorrectionSelectedPoints[2] = getCorrectionPCalDataPoint(2, 6.9, 0.00223);
        temperatureCorrectionSelectedPoints[3] = getCorrectionPCalDataPoint(3, 12.987, 0.00823);
        temperatureCorrectionSelectedPoints[4] = getCorrectionPCalDataPoint(4, 18.3054, -0.00723);
        temperatureCorrectionSelectedPoints[5] = getCorrectionPCalDataPoint(5, 24.80049, 0.00923);
        temperatureCorrectionSelectedPoints[6] = getCorrectionPCalDataPoint(6, 30.0012, -0.00723);
        temperatureCorrectionSelectedPoints[7] = getCorrectionPCalDataPoint(7, 34.9706, 0.00423);
        result.setTemperatureCorrectionSelectedPoints(temperatureCorrectionSelectedPoints);

        // Thirteen core points. In most rows the last argument is calculated minus reference, for
        // example 110.0149 − 109.999 = 0.0159 and 410.0094 − 410 = 0.0094.
        PCalDataPoint[] coreSelectedPoints = new PCalDataPoint[13];
        coreSelectedPoints[0] = getCorePCalDataPoint(0, 10.001, 0.0162, 10.0556, 0.0545);
        coreSelectedPoints[1] = getCorePCalDataPoint(1, 109.999, 0.059222, 110.0149, 0.0159);
        coreSelectedPoints[2] = getCorePCalDataPoint(2, 209.998, 0.102177, 209.9837, -0.0143);
        coreSelectedPoints[3] = getCorePCalDataPoint(3, 309.998, 0.145101, 309.9861, -0.0119);
        coreSelectedPoints[4] = getCorePCalDataPoint(4, 410, 0.187998, 410.0094, 0.0094);
        coreSelectedPoints[5] = getCorePCalDataPoint(5, 509.997, 0.230873, 510.0497, 0.0527);
        coreSelectedPoints[6] = getCorePCalDataPoint(6, 610, 0.273672, 609.9593, -0.0407);
        coreSelectedPoints[7] = getCorePCalDataPoint(7, 710, 0.316509, 709.9883, -0.0117);
        coreSelectedPoints[8] = getCorePCalDataPoint(8, 810.009, 0.359341, 810.0163, 0.0073);
        coreSelectedPoints[9] = getCorePCalDataPoint(9, 909.998, 0.402162, 910.0121, 0.0141);
        coreSelectedPoints[10] = getCorePCalDataPoint(10, 1010, 0.444993, 1010.0055, 0.0055);
        coreSelectedPoints[11] = getCorePCalDataPoint(11, 1110, 0.494993, 1110.0055, 0.0055);
        coreSelectedPoints[12] = getCorePCalDataPoint(12, 1210, 0.534993, 1210.0055, 0.0055);

        result.setCoreSelectionPoints(coreSelectedPoints);

        // Four core and six correction coefficients, written as literals rather than derived from
        // the points above.
        double[] coreCoefficients = {-27.41665, 2321.708, 39.992565, -39.110683};
        result.setCoefficients(coreCoefficients);

        double[] correctionCoeffs = {10.0011, 0.056362335, -0.000089658475, -0.0000006258507, -0.00012355327, 22.822052};
        result.setCorrectionCoefficients(correctionCoeffs);

        result.setCoreTemperature(21.5874d);
        result.setEquationType("corr_pres2");
        result.setGaugePressure("2,000 dbar");
        result.setSensor("Sensor");
        result.setSensorSerialNumber("029290");
        result.setChannelIndex(3);
        result.setChannelRanging("ranging");
        // Stores the caller's database type; the no-argument overload passes
        // DBType.PCALDEADWEIGHT.
        result.setDbType(dataType);

        result.setCoreHeadInMillimeters(203);
        result.setCorrectionRequired(true);
        // Pressure source with a name, a serial, id 0 and a model entry at position 0.
        PcalSource mensor = new PcalSource("mensor");
        mensor.setSerial("612676");
        mensor.setId(0);
        mensor.setModel(0, "mensor");
        result.setPcalSource(mensor);

        result.setIssueDate(System.currentTimeMillis());
        return result;
    }

    /**
     * Builds a temperature correction point holding index, temperature and corrected error, with
     * atmospheric pressure fixed at 10.15 for every point; reference pressure and raw value are
     * left unset.
     */
    private static PCalDataPoint getCorrectionPCalDataPoint(int index, double temperature, double correctedError) {
        PCalDataPoint result = new PCalDataPoint();
        result.setIndex(index);
        result.setTemperature(temperature);
        result.setErrorInDbarCorrected(correctedError);
        result.setPressureAtm(10.15);
        result.setEnabled(true);
        return result;
    }

    /**
     * Builds a core point holding reference pressure, raw value, calculated value and corrected
     * error; temperature and atmospheric pressure are left unset.
     */
    private static PCalDataPoint getCorePCalDataPoint(int index, double referencePressure, double rawValue, double calculatedValue, double correctedError) {
        PCalDataPoint result = new PCalDataPoint();
        result.setIndex(index);
        result.setReferencePressureInDbar(referencePressure);
        result.setRawValue(rawValue);
        result.setCalculatedValue(calculatedValue);
        result.setErrorInDbarCorrected(correctedError);
        result.setEnabled(true);
        return result;
    }


    /**
     * Builds a PAR certificate with six-point data and a standard label, then applies the general
     * helper last.
     */
    public static PARBiosphericalCalibrationCertificateInformation getPARBiosphericalCalibrationCertificateInformation() {
        PARBiosphericalCalibrationCertificateInformation result = new PARBiosphericalCalibrationCertificateInformation();

        result.setTemperature(21.986d);
        result.setSensor("Sensor XYZ");
        result.setSensorSerial("009977");
        result.setChannelIndex(3);
        result.setStandard("STD");

        PARBiosphericalCalibrationData data = new PARBiosphericalCalibrationData();

        // All five arrays hold six entries and are index-aligned, so position i describes one
        // point across them.
        double[] referenceQuantaValues = {1.0d, 2.368, -0.56980d, 0.000578d, 23635.007d, 25.3365d};
        double[] sensorOutputValues = {0.0d, 59.36548d, 122844.558d, 0.000577d, 0.2545d, 1.0250d};
        double[] referenceValue = {0.0d, 1.0d, 15.8d, 30.5d, 60.4d, 12.854d};;
        double[] voltageRatio =   {0.000002d, 0.0004d, 0.0584d, 0.0682d, 0.10254d, 0.5245d};
        String[] referenceType = {"RT", "RT", "RT", "RT", "RT", "RT"};


        data.setReferenceQuantaValues(referenceQuantaValues);
        data.setSensorOutputValues(sensorOutputValues);
        data.setReferenceValue(referenceValue);
        data.setVoltageRatio(voltageRatio);
        data.setReferenceType(referenceType);
        result.setData(data);

        addGeneralCalibrationCertificateInformation(result);
        return result;
    }

    /**
     * Uses the same six-point data and data class as the other PAR factory, but sets a channel
     * ranging string instead of a standard label.
     */
    public static PARLicorCalibrationCertificateInformation getPARLicorCalibrationCertificateInformation() {
        PARLicorCalibrationCertificateInformation result = new PARLicorCalibrationCertificateInformation();

        result.setTemperature(21.986d);
        result.setSensor("Sensor XYZ");
        result.setSensorSerial("009977");
        result.setChannelIndex(3);
        result.setChannelRanging("Ranging");

        PARBiosphericalCalibrationData data = new PARBiosphericalCalibrationData();

        double[] referenceQuantaValues = {1.0d, 2.368, -0.56980d, 0.000578d, 23635.007d, 25.3365d};
        double[] sensorOutputValues = {0.0d, 59.36548d, 122844.558d, 0.000577d, 0.2545d, 1.0250d};
        double[] referenceValue = {0.0d, 1.0d, 15.8d, 30.5d, 60.4d, 12.854d};;
        // 0.0000020 and 0.000002 are the same double, so this array equals the one in the other
        // PAR factory.
        double[] voltageRatio =   {0.0000020d, 0.0004d, 0.0584d, 0.0682d, 0.10254d, 0.5245d};
        String[] referenceType = {"RT", "RT", "RT", "RT", "RT", "RT"};


        data.setReferenceQuantaValues(referenceQuantaValues);
        data.setSensorOutputValues(sensorOutputValues);
        data.setReferenceValue(referenceValue);
        data.setVoltageRatio(voltageRatio);
        data.setReferenceType(referenceType);
        result.setData(data);

        addGeneralCalibrationCertificateInformation(result);
        return result;
    }

    /**
     * Builds a stability certificate whose model holds two cold-region points and a null
     * calibration.
     */
    public static PcalStabilityCertificateInformation getPcalStabilityCertificateInformation() {
        PcalStabilityCertificateInformation result = new PcalStabilityCertificateInformation();
        result.setLoggerModel("RBRduo³");
        result.setLoggerSerial("208684");
        result.setRating(6000);
        PCalModel pCalModel = new PCalModel(1);
        // The model's calibration is set to null, so code that reads it from this certificate
        // receives null.
        IL2Calibration pcalCalibration = null;
        pCalModel.setCalibration(pcalCalibration);
        // Two points from separate helpers that differ only in temperature, 12.5 versus 5.5.
        PCalDataPoint[] coldRegionSelectedPoints = new PCalDataPoint[2];
        coldRegionSelectedPoints[0] = getPCalDataPoint1();
        coldRegionSelectedPoints[1] = getPCalDataPoint2();
        pCalModel.setColdRegionSelectedPoints(coldRegionSelectedPoints);

        result.setPcalModel(pCalModel);

        return result;
    }

    /**
     * Fills each of the point's values, statistics and flags from literals; getPCalDataPoint2
     * repeats every value except temperature.
     */
    private static PCalDataPoint getPCalDataPoint1() {
        PCalDataPoint result = new PCalDataPoint(10);

        result.setCalculatedStandardDeviation(0.0254);
        result.setCalculatedValue(10.0234);
        result.setEnabled(true);
        result.setErrorInDbarCorrected(0.00000000287400000);
        result.setError(false);
        result.setErrorInDbarUnCorrected(0.0054);
        result.setErrorInPercentFullScaleCorrected(-0.02286);
        result.setErrorInPercentFullScaleUnCorrected(-0.0253);
        result.setPressureAtm(10.0332);
        result.setPressureAtmRegion(true);
        result.setRawStandardDeviation(0.00458);
        result.setRawValue(10.0235);
        result.setReferencePressureInDbar(10.0331);
        // The same number, 10.0331, is given as both the dbar and the PSI reference pressure.
        result.setReferencePressureInPSI(10.0331);
        result.setReferenceStandardDeviation(0.00000054);
        result.setTemperature(12.5);

        return result;
    }

    /**
     * Duplicate of getPCalDataPoint1 except for temperature 5.5, so any other value changed in one
     * must be copied here to keep the two alike.
     */
    private static PCalDataPoint getPCalDataPoint2() {
        PCalDataPoint result = new PCalDataPoint(10);

        result.setCalculatedStandardDeviation(0.0254);
        result.setCalculatedValue(10.0234);
        result.setEnabled(true);
        result.setErrorInDbarCorrected(0.00000000287400000);
        result.setError(false);
        result.setErrorInDbarUnCorrected(0.0054);
        result.setErrorInPercentFullScaleCorrected(-0.02286);
        result.setErrorInPercentFullScaleUnCorrected(-0.0253);
        result.setPressureAtm(10.0332);
        result.setPressureAtmRegion(true);
        result.setRawStandardDeviation(0.00458);
        result.setRawValue(10.0235);
        result.setReferencePressureInDbar(10.0331);
        result.setReferencePressureInPSI(10.0331);
        result.setReferenceStandardDeviation(0.00000054);
        result.setTemperature(5.5);

        return result;
    }



    /**
     * Returns two approved calibrations with equal coefficient values. Each array literal creates
     * its own array, so changing one calibration's coefficients does not affect the other.
     */
    public static SFCalibration[] getSFCalibrations() {
        SFCalibration first = new SFCalibration();
        first.setStage("Approved");
        double[] firstCoreCoeffs = {-190.91103, 10675.401, -688.28862, 471.06246};
        first.setCoreCoefficients(firstCoreCoeffs);
        double[] firstCorrectionCoeffs = {10.0332, 0.49677684, 0.0014896945, -0.0000039933912, -0.000058667702, 5.4516707};
        first.setCorrectionCoefficients(firstCorrectionCoeffs);

        SFCalibration second = new SFCalibration();
        second.setStage("Approved");
        double[] secondCoreCoeffs =   {-190.91103, 10675.401, -688.28862, 471.06246};
        second.setCoreCoefficients(secondCoreCoeffs);
        double[] secondCorrectionCoeffs = {10.0332, 0.49677684, 0.0014896945, -0.0000039933912, -0.000058667702, 5.4516707};
        second.setCorrectionCoefficients(secondCorrectionCoeffs);

        // Fixed length two, with both slots filled below.
        SFCalibration[] result = new SFCalibration[2];

        result[0] = first;
        result[1] = second;

        return  result;

    }

    /**
     * Phycoerythrin variant: helper first, then overrides, with a tolerance read from the channel
     * with id fluo54.
     */
    public static OpticalFluorometerCalibrationCertificateInformation getTridentePhycoerythrinCalibrationCertificateInformation() {
        OpticalFluorometerCalibrationCertificateInformation result = new OpticalFluorometerCalibrationCertificateInformation();
        addGeneralCalibrationCertificateInformation(result);

        result.setTemperature(22.6);
        result.setMarketingName("RBRtridente");
        result.setSerialNumber("999999");
        result.setChannelIndex(1);
        result.setCoefficients(new double[]{0d,4.13508E6,  1.0});
        String[] referenceMethod = new String[3];
        double[] reference = {0, 3000, 6000};
        double[] voltageRatio = {0, 0.0007664, 0.0014494};
        double[] measured = {0, 3169.126, 5993.385};
        // Errors are measured minus reference: 3169.126 − 3000 = 169.126 and 5993.385 − 6000 =
        // −6.615.
        double[] calibrationError = {0,169.126, -6.615};
        float tolerancePercent = 0.05f;
        float toleranceValue = Channel.get("fluo54").getCalibrationRange();
        result.setReferenceEquipment(ReferenceStandardEquipment.RBR_TRIDENTE_FLUOROMETER_235038);
        OpticalFluorometerCalibrationData data = new OpticalFluorometerCalibrationData(referenceMethod,reference,voltageRatio,measured,calibrationError,tolerancePercent, toleranceValue);
        result.setData(data);
        return result;
    }

    /**
     * Rhodamine variant with a literal tolerance of 1000 instead of a channel lookup, and the same
     * coefficients as the phycoerythrin factory.
     */
    public static OpticalFluorometerCalibrationCertificateInformation getTridenteRhodamineCalibrationCertificateInformation() {
        OpticalFluorometerCalibrationCertificateInformation result = new OpticalFluorometerCalibrationCertificateInformation();
        addGeneralCalibrationCertificateInformation(result);

        result.setTemperature(22.6);
        result.setMarketingName("RBRtridente");
        result.setSerialNumber("999999");
        result.setChannelIndex(1);
        result.setCoefficients(new double[]{0d,4.13508E6,  1.0});
        String[] referenceMethod = new String[3];
        double[] reference = {0, 500, 1000};
        double[] voltageRatio = {0, 0.0007264, 0.0014494};
        double[] measured = {0, 501.172, 999.998};
        // The second error is measured minus reference, 501.172 − 500 = 1.172.
        double[] calibrationError = {0,1.172, -0.0002};
        float tolerancePercent = 0.05f;
        float toleranceValue = 1000.0f;
        result.setReferenceEquipment(ReferenceStandardEquipment.RBR_TRIDENTE_FLUOROMETER_235038);
        OpticalFluorometerCalibrationData data = new OpticalFluorometerCalibrationData(referenceMethod,reference,voltageRatio,measured,calibrationError,tolerancePercent, toleranceValue);
        result.setData(data);
        return result;
    }

}
