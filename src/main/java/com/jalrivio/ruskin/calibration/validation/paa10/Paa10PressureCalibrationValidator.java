/*
 * Drives PAA10 validation for a dataset and reports the outcome as asynchronous events. validate
 * finds the pressure channel and makes sure a parent annotation spans the whole dataset. It then
 * reuses a stored plateau annotation or detects and saves a new one, computes plateau statistics,
 * builds the validation data and posts a completed event. A failed check or any runtime exception
 * posts a failed event instead. revalidate reruns only the statistics and data building for
 * caller-given bounds and returns the result directly.
 */
package com.jalrivio.ruskin.calibration.validation.paa10;

import com.jalrivio.ruskin.calibration.validation.CalibrationValidationType;
import com.jalrivio.ruskin.calibration.validation.PressureCalibrationStatistics;
import com.jalrivio.ruskin.calibration.validation.pa10.Pa10PressureData;
import com.jalrivio.ruskin.common.events.EventManager;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationCompletedEvent;
import com.jalrivio.ruskin.common.events.calibration.CalibrationValidationFailedEvent;
import com.jalrivio.ruskin.data.Statistics;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.annotation.Annotation;
import com.jalrivio.ruskin.data.model.annotation.AnnotationType;

import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public final class Paa10PressureCalibrationValidator {

    private static final Logger LOG = Logger.getLogger(Paa10PressureCalibrationValidator.class);

    private Paa10PressureCalibrationValidator() {
    }

    public static void validate(final RSKDataset dataset) {
        Objects.requireNonNull(dataset, "dataset cannot be null");
        // Find the pressure channel
        final int channelIndex = PressureCalibrationStatistics.getPressureChannelIndex(dataset);
        // An unusable channel ends here with a failed event rather than an exception.
        if (!PressureCalibrationStatistics.isChannelValid(dataset, channelIndex)) {
            fail(dataset, "Failed to identify PAA10 pressure channel");
            return;
        }

        final long start = dataset.getFirstSampleTime();
        final long end = dataset.getLastSampleTime();
        // Equal first and last times are treated as empty; a longer dataset that is still under 10
        // s passes this check and fails later in plateau detection.
        if (start == end) {
            fail(dataset, "Dataset contains no samples");
            return;
        }

        try {
            Annotation patm = ensureMensorPatmAnnotation(dataset, start, end);
            long[] plateauBounds = getOrCreatePlateauAnnotation(dataset, channelIndex, start, end, patm);
            Paa10PressureCalibrationValidationData data = buildValidationData(
                    dataset,
                    channelIndex,
                    plateauBounds[0],
                    plateauBounds[1]
            );
            EventManager.async(new CalibrationValidationCompletedEvent(
                    dataset,
                    CalibrationValidationType.PAA10,
                    data
            ));
        } catch (final RuntimeException e) {
            // Any runtime failure in the steps above, including the detector's under-10 s
            // exception, is logged and turned into a failed event carrying its message.
            LOG.error("PAA10 validation failed: " + e.getMessage(), e);
            fail(dataset, e.getMessage());
        }
    }

    /**
     * Unlike validate, this checks no channel, posts no events and catches nothing, so exceptions
     * reach the caller. It creates no annotations and only updates a plateau already stored within
     * the given bounds.
     */
    public static Paa10PressureCalibrationValidationData revalidate(
            final RSKDataset dataset,
            final long plateauStart,
            final long plateauEnd) {
        Objects.requireNonNull(dataset, "dataset cannot be null");
        final int channelIndex = PressureCalibrationStatistics.getPressureChannelIndex(dataset);
        return buildValidationData(dataset, channelIndex, plateauStart, plateauEnd);
    }

    /**
     * Returns the first matching annotation the set yields. Otherwise it creates one with id -1
     * covering start to end, marks it non-temporary and dirty, and saves it.
     */
    private static Annotation ensureMensorPatmAnnotation(final RSKDataset dataset, final long start, final long end) {
        final Set<Annotation> existing = dataset.retrieveAnnotations(AnnotationType.MENSOR_PATM, start, end);
        if (!existing.isEmpty()) {
            return existing.iterator().next();
        }

        Annotation patm = new Annotation(
                -1,
                start,
                end,
                "Mensor PAtm",
                "",
                AnnotationType.MENSOR_PATM,
                0,
                false
        );
        patm.setTemporary(false);
        patm.setDirty(true);
        dataset.saveAnnotation(dataset.getId(), patm);
        return patm;
    }

    private static long[] getOrCreatePlateauAnnotation(
            final RSKDataset dataset,
            final int channelIndex,
            final long start,
            final long end,
            final Annotation parentPatm) {
        // A plateau already stored in the range takes precedence over detection, so bounds saved
        // earlier are reused as they are.
        final Set<Annotation> existing = dataset.retrieveAnnotations(AnnotationType.CALIBRATION_PLATEAU, start, end);
        if (!existing.isEmpty()) {
            Annotation persistedPlateau = existing.iterator().next();
            return new long[]{persistedPlateau.getStart(), persistedPlateau.getEnd()};
        }

        // Throws IllegalStateException for spans under 10 s, which validate turns into a failed
        // event.
        long[] detected = Paa10PlateauDetector.detectPlateau(dataset, channelIndex);
        // Created with the parent's id and added to the parent's children before the save; the
        // detected bounds are returned unchanged.
        Annotation plateau = new Annotation(
                -1,
                detected[0],
                detected[1],
                "Calibration Plateau",
                "",
                AnnotationType.CALIBRATION_PLATEAU,
                parentPatm.getId(),
                false
        );
        plateau.setTemporary(false);
        plateau.setDirty(true);
        parentPatm.addChild(plateau);
        dataset.saveAnnotation(dataset.getId(), plateau);
        return detected;
    }

    private static Paa10PressureCalibrationValidationData buildValidationData(
            final RSKDataset dataset,
            final int channelIndex,
            final long plateauStart,
            final long plateauEnd) {
        // Barometer, sensor and temperature statistics are all taken over the same plateau window.
        final int temperatureChannelIndex = PressureCalibrationStatistics.getTemperatureChannelIndex(dataset);
        final Statistics referenceStats = PressureCalibrationStatistics.getBarometerStatistics(
                dataset,
                plateauStart,
                plateauEnd
        );
        final Statistics sensorStats = PressureCalibrationStatistics.getSensorStatistics(
                dataset,
                channelIndex,
                plateauStart,
                plateauEnd
        );
        final Statistics temperatureStats = PressureCalibrationStatistics.getTemperatureStatistics(
                dataset,
                temperatureChannelIndex,
                plateauStart,
                plateauEnd
        );

        // Done before building the data so the stored plateau carries the barometer mean and the
        // pressure channel's units; channelIndex is 1-based, hence the -1.
        updatePlateauReference(
                dataset,
                plateauStart,
                plateauEnd,
                referenceStats.getMean(),
                dataset.getChannel(channelIndex - 1).getUnits()
        );

        final double acceptance = Paa10PressureCalibrationValidationData.ACCEPTANCE_TOLERANCE;
        // The reference mean, sensor mean, sensor standard deviation and temperature mean form the
        // single point that the validation data checks; its constructor does the calculations.
        Pa10PressureData plateauPoint = new Pa10PressureData(
                "Calibration Plateau",
                referenceStats.getMean(),
                sensorStats.getMean(),
                sensorStats.getStandardDeviation(),
                temperatureStats.getMean(),
                acceptance
        );

        return new Paa10PressureCalibrationValidationData(dataset, channelIndex, plateauPoint);
    }

    private static void updatePlateauReference(
            final RSKDataset dataset,
            final long plateauStart,
            final long plateauEnd,
            final double referenceValue,
            final String referenceUnit) {
        final Set<Annotation> existing =
                dataset.retrieveAnnotations(AnnotationType.CALIBRATION_PLATEAU, plateauStart, plateauEnd);
        // With no plateau in these bounds there is nothing to update, and the method returns
        // silently.
        if (existing.isEmpty()) {
            return;
        }

        final Annotation plateau = existing.iterator().next();
        // A NaN mean leaves any earlier reference value in place; the unit is written either way.
        if (!Double.isNaN(referenceValue)) {
            plateau.setCalibrationReferenceValue(referenceValue);
        }
        plateau.setCalibrationReferenceUnit(referenceUnit);
        // Writes only when the annotation reports itself dirty.
        if (plateau.isDirty()) {
            dataset.saveAnnotation(dataset.getId(), plateau);
        }
    }

    /**
     * Posts the failed event asynchronously, tagged PAA10; each caller returns right after, so no
     * further steps run for that dataset.
     */
    private static void fail(final RSKDataset dataset, final String message) {
        EventManager.async(new CalibrationValidationFailedEvent(
                dataset,
                CalibrationValidationType.PAA10,
                message
        ));
    }
}
