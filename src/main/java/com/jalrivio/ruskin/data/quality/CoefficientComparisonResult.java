/*
 * Gathers the per-channel outcome of a calibration comparison. Coefficient mismatch lists, date
 * comparisons, and Salesforce calibration names and stages are kept in maps keyed by an Integer
 * id. Id sets mark channels with no active calibration, with an unapproved one, with an invalid
 * dependency, or flagged as differing. Whoever builds the object fills these collections, and
 * hasDiff reads them together to give one verdict.
 */
package com.jalrivio.ruskin.data.quality;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoefficientComparisonResult {

    private Map<Integer, List<CalibrationValidationItem>> coreCoefficientsDiff = new HashMap<>();
    private Map<Integer, List<CalibrationValidationItem>> correctionCoefficientsDiff = new HashMap<>();
    private Map<Integer, List<CalibrationValidationItem>> correctionChannelDiff = new HashMap<>();
    private Map<Integer, CalibrationDateComparison> calibrationDates = new HashMap<>();
    private Map<Integer, String> activeSFCalibrationName = new HashMap<>();
    private Map<Integer, String> activeSFCalibrationStage = new HashMap<>();

    private Set<Integer> channelIdWithNoActiveCal = new HashSet<>();
    private Set<Integer> channelIdWithUnapprovedCal = new HashSet<>();
    private Set<Integer> channelIdWithInvalidDependency = new HashSet<>();
    private Set<Integer> channelIdWithDiff = new HashSet<>();
    
    /**
     * Starts with empty mutable collections, which callers fill through the getters.
     */
    public CoefficientComparisonResult() {
        super();
    }
    
    public CoefficientComparisonResult(final Map<Integer, List<CalibrationValidationItem>> coreCoefficientsDiff,
                                       final Map<Integer, List<CalibrationValidationItem>> correctionCoefficientsDiff,
                                       final Map<Integer, List<CalibrationValidationItem>> correctionChannelDiff,
                                       final Map<Integer, CalibrationDateComparison> calibrationDates,
                                       final Map<Integer, String> activeSFCalibrationName,
                                       final Map<Integer, String> activeSFCalibrationStage,
                                       final Set<Integer> channelIdWithNoActiveCal,
                                       final Set<Integer> channelIdWithUnapprovedCal,
                                       final Set<Integer> channelIdWithInvalidDependency,
                                       final Set<Integer> channelIdWithDiff) {
        // Keeps the passed collections themselves, not copies, so later changes by the caller show
        // through. hasDiff dereferences every collection, so none may be null.
        this.coreCoefficientsDiff = coreCoefficientsDiff;
        this.correctionCoefficientsDiff = correctionCoefficientsDiff;
        this.correctionChannelDiff = correctionChannelDiff;
        this.calibrationDates = calibrationDates;
        this.activeSFCalibrationName = activeSFCalibrationName;
        this.activeSFCalibrationStage = activeSFCalibrationStage;
        this.channelIdWithNoActiveCal = channelIdWithNoActiveCal;
        this.channelIdWithUnapprovedCal = channelIdWithUnapprovedCal;
        this.channelIdWithInvalidDependency = channelIdWithInvalidDependency;
        this.channelIdWithDiff = channelIdWithDiff;
    }

    /**
     * Returns the live map, so changes made through it alter what hasDiff reports.
     */
    public Map<Integer, List<CalibrationValidationItem>> getCoreCoefficientsDiff() {
        return coreCoefficientsDiff;
    }

    public Map<Integer, List<CalibrationValidationItem>> getCorrectionCoefficientsDiff() {
        return correctionCoefficientsDiff;
    }

    public Map<Integer, List<CalibrationValidationItem>> getCorrectionChannelDiff() {
        return correctionChannelDiff;
    }

    public Map<Integer, CalibrationDateComparison> getCalibrationDates() {
        return calibrationDates;
    }

    public Map<Integer, String> getActiveSFCalibrationName() {
        return activeSFCalibrationName;
    }

    public Map<Integer, String> getActiveSFCalibrationStage() {
        return activeSFCalibrationStage;
    }

    public Set<Integer> getChannelIdWithNoActiveCal() {
        return channelIdWithNoActiveCal;
    }

    public Set<Integer> getChannelIdWithUnapprovedCal() {
        return channelIdWithUnapprovedCal;
    }

    public Set<Integer> getChannelIdWithInvalidDependency() {
        return channelIdWithInvalidDependency;
    }

    public Set<Integer> getChannelIdWithDiff() {
        return channelIdWithDiff;
    }

    /**
     * True only when channelIdWithDiff is non-empty and at least one other issue exists: a
     * non-empty issue set or diff map, or an invalid date. Channel 3 in both channelIdWithDiff and
     * channelIdWithNoActiveCal gives true. Channel 3 in channelIdWithDiff alone, with all dates
     * valid, gives false. Any issue with channelIdWithDiff empty also gives false. The name and
     * stage maps are not consulted.
     */
    public boolean hasDiff() {
        return !(channelIdWithNoActiveCal.isEmpty() && 
                 channelIdWithUnapprovedCal.isEmpty() && 
                 channelIdWithInvalidDependency.isEmpty() && 
                 coreCoefficientsDiff.isEmpty() && 
                 correctionCoefficientsDiff.isEmpty() && 
                 correctionChannelDiff.isEmpty() && 
                !hasInvalidCalibrationDate()) && !channelIdWithDiff.isEmpty();
    }
    
    private boolean hasInvalidCalibrationDate() {
        // A single failing date is enough, and an empty map means no invalid date. Under
        // CalibrationDateComparison.isValid, a date fails when a required date is before 2001, or
        // when the two times differ by more than a minute and the Salesforce time is not the
        // default.
        for (CalibrationDateComparison calibrationDate : calibrationDates.values()) {
            if (!calibrationDate.isValid()) {
                return true;
            }
        }
        return false;
    }
}
