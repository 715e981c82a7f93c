/*
 * Compares one calibration coefficient, named by a prefix plus an index, across the instrument,
 * Salesforce and an optional template value. Both match checks unwrap their OptionalDoubles and
 * treat any empty value as a mismatch by catching NoSuchElementException. They then pass the pair
 * to the numeric test, which accepts pairs near zero, values that are nearly equal, and otherwise
 * a ratio within 1 ± 2^-21.
 */
package com.jalrivio.ruskin.data.quality;

import java.util.NoSuchElementException;
import java.util.OptionalDouble;

public class CalibrationValidationItem {

    // Coefficient threshold
    private static final double VALIDATION_THRESHOLD = 1e-18;
    
    private final int coefficientIndex;
    private final OptionalDouble instrumentCoefficient;
    private final OptionalDouble sfCoefficient;
    private final OptionalDouble templateCoefficient;
    private final String coefficientPrefix;
    
    public CalibrationValidationItem(final String coefficientPrefix,
                                     final int coeffIndex,
                                     final OptionalDouble instrumentCoeff,
                                     final OptionalDouble expectedCoeff) {
        // Leaves the template empty, so hasMatchingTemplateCoefficient always returns false for
        // items built this way.
        this(coefficientPrefix, coeffIndex, instrumentCoeff, expectedCoeff, OptionalDouble.empty());
    }
    
    public CalibrationValidationItem(final String coefficientPrefix,
                                     final int coefficientIndex,
                                     final OptionalDouble instrumentCoefficient,
                                     final OptionalDouble sfCoefficient,
                                     final OptionalDouble templateCoefficient) {
        this.coefficientIndex = coefficientIndex;
        this.instrumentCoefficient = instrumentCoefficient;
        this.sfCoefficient = sfCoefficient;
        this.templateCoefficient = templateCoefficient;
        this.coefficientPrefix = coefficientPrefix;
    }

    public int getCoefficientIndex() {
        return this.coefficientIndex;
    }

    public OptionalDouble getInstrumentCoefficient() {
        return this.instrumentCoefficient;
    }

    public OptionalDouble getSfCoefficient() {
        return this.sfCoefficient;
    }
    
    public OptionalDouble getTemplateCoefficient() {
        return this.templateCoefficient;
    }
    
    public String getCoefficientPrefix() {
        return coefficientPrefix;
    }
    
    /**
     * Prefix followed by the index; for example, prefix "C" and index 2 give "C2".
     */
    public String getCoefficient() {
        return this.getCoefficientPrefix() + this.getCoefficientIndex();
    }
    
    public boolean hasMatchingCoefficents() {
        try {
            final double instrumentCoeffAsDouble = this.instrumentCoefficient.getAsDouble();
            final double salesforceCoeffAsDouble = this.sfCoefficient.getAsDouble();
            return this.hasMatchingCoefficents(instrumentCoeffAsDouble, salesforceCoeffAsDouble);
        } catch (final NoSuchElementException e) {
            // either there's no instrument or sf coefficient value set
            return false;
        }
    }
    
    public boolean hasMatchingTemplateCoefficient() {
        try {
            final double instrumentCoeffAsDouble = this.instrumentCoefficient.getAsDouble();
            final double templateCoeffAsDouble = this.templateCoefficient.getAsDouble();
            // With a case-insensitive 'N' prefix, any two values below 1, negatives included, pass
            // without the numeric test; for example, instrument 0.3 against template 0.9 matches.
            if (isDependentChannelCoefficient() &&
                instrumentCoeffAsDouble < 1 &&
                templateCoeffAsDouble < 1) {
                // dependent channel 'N' coefficients below 1 are accepted as matching
                return true;
            }
           return this.hasMatchingCoefficents(instrumentCoeffAsDouble, templateCoeffAsDouble);
        } catch (final NoSuchElementException e) {
            // there's no valid template double value
            return false;
        }
    }
    
    private boolean isDependentChannelCoefficient() {
        // The 'N' coefficient is for the dependent channel
        return "N".equalsIgnoreCase(this.coefficientPrefix);
    }
    
    public boolean hasMatchingCoefficents(final double instrumentCoeffAsDouble,
                                          final double salesforceCoeffAsDouble) {
        // Two magnitudes below 1e-18 count as equal zeros, which also keeps the 0/0 case out of
        // the division below.
        if (areCoefficientsOutsideValidationBoundary(instrumentCoeffAsDouble, salesforceCoeffAsDouble)) {
            return true;
        }
        
        final double diff = Math.abs(instrumentCoeffAsDouble - salesforceCoeffAsDouble);
        if ( diff < VALIDATION_THRESHOLD ) {
            // both coeffs are virtually equal, no need to continue this check
            return true;
        }
        
        // ratio should be within 1 +/- ratioThreshold
        double ratio = instrumentCoeffAsDouble / salesforceCoeffAsDouble;

        // Strange cases
        if (Double.isNaN(ratio)) {
            // 0/0 was already caught above, so a NaN here comes from NaN or infinite inputs. Equal
            // infinities of the same sign match; NaN inputs fall through and fail every
            // comparison.
            if (instrumentCoeffAsDouble == salesforceCoeffAsDouble) {
                return true;
            }
            // otherwise NaN fails the range check below
        }
        // one of the coefficients is zero
        if (Double.isInfinite(ratio)) {
            // The Salesforce value is zero, or so small beside the instrument value that the
            // quotient overflows. The test then reduces to |instrument| ≤ 2^-21: 1e-7 against 0
            // passes, but 1e-3 against 0 fails.
            ratio = 1 - instrumentCoeffAsDouble;
        } else if (ratio == 0) {
            // Mirror case: the instrument value is zero or the quotient underflows, so the
            // Salesforce value must lie within ±2^-21.
            ratio = 1 - salesforceCoeffAsDouble;
        }
        
        // 2^-21 is about 4.77e-7. Instrument 1.0 against Salesforce 1.0000004 gives a ratio near
        // 0.9999996, which is inside the band. Values of opposite sign give a negative ratio and
        // always fail.
        final double ratioThreshold = 1 / Math.pow(2, 21);
        return ratio >= (1 - ratioThreshold) &&
               ratio <= (1 + ratioThreshold);
    }

    private boolean areCoefficientsOutsideValidationBoundary(final double instrumentCoeffAsDouble,
                                                             final double salesforceCoeffAsDouble) {
        return (Math.abs(instrumentCoeffAsDouble) < VALIDATION_THRESHOLD &&
                Math.abs(salesforceCoeffAsDouble) < VALIDATION_THRESHOLD);
    }
    
}
