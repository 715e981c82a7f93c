/*
 * Combines a pressure calibration exported as JSON with a matching XML protocol into one
 * KellerPressureCalibrationInformation. The JSON is deserialized first and supplies the product
 * identity, the pressure range and the per-point measurements. The XML then supplies the pressure
 * and temperature reference instruments, the operator and the transducer rating. Pressures read in
 * bar are converted to decibar by multiplying by ten, while temperatures pass through unchanged.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.ruskin.data.pcal.KellerPressureCalibrationInformation;
import com.jalrivio.ruskin.data.pcal.KellerPressureMeasurement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class KellerCalibrationParser {
    /**
     * 1 bar equals 10 dbar, so for example 2.5 bar becomes 25 dbar.
     */
    private static final double BAR_TO_DBAR = 10.0;

    /**
     * Extracts keller pressure calibration information out of a set of json and xml files
     *
     * @return a collated keller pressure calibration information object
     */
    public static KellerPressureCalibrationInformation extract(final File jsonFile, final File xmlFile) throws Exception {
        // Both files are read whole and decoded as UTF-8 before the string overload is called.
        // Only the JSON file's bare name, without its directory, is recorded as the file name.
        final String jsonData = new String(Files.readAllBytes(jsonFile.toPath()), StandardCharsets.UTF_8);
        final String xmlData = new String(Files.readAllBytes(xmlFile.toPath()), StandardCharsets.UTF_8);
        final var info = extract(jsonData, xmlData);
        info.setFileName(jsonFile.getName());
        return info;
    }

    public static KellerPressureCalibrationInformation extract(final String jsonData, final String xmlData) throws IOException {
        final KellerJsonInformation json = KellerJsonDeserializer.deserialize(jsonData);
        final var kellerPressureCalibrationInformation = new KellerPressureCalibrationInformation();
        kellerPressureCalibrationInformation.setProductCategory(json.getProductNumber());
        kellerPressureCalibrationInformation.setSerialNumber(json.getSerialNumber());
        kellerPressureCalibrationInformation.setProductType(json.getProductType());
        // The int cast truncates toward zero, so 2.55 bar gives 25 dbar. A missing range makes the
        // getter return NaN, which casts to 0.
        kellerPressureCalibrationInformation.setMaxPressure((int) (json.getMaxPressure() * BAR_TO_DBAR));
        kellerPressureCalibrationInformation.setMinPressure((int) (json.getMinPressure() * BAR_TO_DBAR));
        // The JSON must contain a header, since getHeader() is dereferenced here without a null
        // check.
        kellerPressureCalibrationInformation.setCreationDate(json.getHeader().getCreationDate());

        final var list = new ArrayList<KellerPressureMeasurement>();
        // The measurements array must be present, because the loop iterates it directly. Missing
        // readings arrive as NaN and stay NaN after scaling.
        for (final KellerJsonInformation.Measurement m : json.getMeasurements()) {
            final String calibrationId = m.getReference();
            final double targetPressure = m.getTargetPressure() * BAR_TO_DBAR;
            final double targetTemperature = m.getTargetTemperature();
            final double referencePressure = m.getReferencePressure() * BAR_TO_DBAR;
            final double referenceTemperature = m.getReferenceTemperature();
            final double referenceBarometer = m.getReferenceBarometer() * BAR_TO_DBAR;
            final double measuredPressure = m.getMeasuredPressure() * BAR_TO_DBAR;
            final double measuredTemperature = m.getMeasuredTemperature();
            list.add(new KellerPressureMeasurement(calibrationId, targetPressure, targetTemperature,
                    referencePressure, referenceTemperature, referenceBarometer, measuredPressure, measuredTemperature));
            // This is overwritten on every pass, so the record keeps the reference of the last
            // measurement. With no measurements it is never set.
            kellerPressureCalibrationInformation.setCalibrationId(calibrationId);
        }
        kellerPressureCalibrationInformation.setCalibrationData(list);

        final KellerXmlInformation xml = KellerXmlDeserializer.deserialize(xmlData);
        // The XML must contain calibration_setup with p_ref and t_ref elements, because the
        // returned references are used without null checks.
        final KellerXmlInformation.Reference pressureReference = xml.getPressureReference();
        kellerPressureCalibrationInformation.setPressureReferenceType(pressureReference.getType());
        kellerPressureCalibrationInformation.setPressureReferenceModel(pressureReference.getProductModelNumber());
        kellerPressureCalibrationInformation.setPressureReferenceSerialNumber(pressureReference.getSerialNumber());
        kellerPressureCalibrationInformation.setPressureAccuracy(pressureReference.getAccuracyClass());

        kellerPressureCalibrationInformation.setOperator(xml.getOperator());
        kellerPressureCalibrationInformation.setTransducerRating(toRatingInDbar(xml.getStandardPressureRangeMax()));

        final KellerXmlInformation.Reference temperatureReference = xml.getTemperatureReference();
        kellerPressureCalibrationInformation.setTemperatureReferenceType(temperatureReference.getType());
        kellerPressureCalibrationInformation.setTemperatureReferenceModel(temperatureReference.getProductModelNumber());
        kellerPressureCalibrationInformation.setTemperatureReferenceSerialNumber(temperatureReference.getSerialNumber());

        return kellerPressureCalibrationInformation;
    }

    /**
     * A rating of exactly 0 bar is reported as 10 dbar. Any other value is scaled and truncated,
     * so 35 bar gives 350. A missing or unparsable range arrives as NaN, which is not equal to 0,
     * and it casts to 0.
     */
    private static int toRatingInDbar(final double ratingInBar) {
        if (ratingInBar == 0) {
            return 10;
        }
        return (int) (ratingInBar * BAR_TO_DBAR);
    }

}
