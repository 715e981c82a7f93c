package com.jalrivio.ruskin.data;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

/**
 *
 * Class acting as a utility to calculate various aspects related to standard deviation or statistics along with their display formats.
 *
 */
public abstract class StandardDeviation {

    /**
     * Constructor.
     */
    protected StandardDeviation() {

        super();

    }

    /**
     * The mean is NaN if any value is null or not finite, and 0 for an empty list.
     */
    public static double calculateAverage( final List<Integer> p_valueList ) {

        return new Statistics( p_valueList ).getMean();

    }

    /**
     * 
     * @param p_valueList
     * @return the mean and the standard deviation of the values, in that order
     */
    public static double[] calculateAVGandSTD( final List<Double> p_valueList ) {

        // One Statistics object serves both values so the data are parsed once.
        final Statistics statisticsInputData = new Statistics( p_valueList );

        return new double[] { statisticsInputData.getMean(), statisticsInputData.getStandardDeviation() };

    }

    /**
     * This method returns the standard deviation of a window of data points around the given index
     * of the input datastream. The windowSize represents the number of data points to be considered
     * for the standard deviation calculation; near the edges the window is shifted to stay inside the data.
     * @param datapoints
     * @param index
     * @param windowSize
     * @return the standard deviation of the window around the index
     */
    public static double calculateMovingSD(final double[] datapoints, final int index, int windowSize) {

        // The index must lie inside the data and the window size must not be negative; a window of
        // 0 or 1 gives a single-point or empty slice whose deviation is NaN.
        if (datapoints.length <= index || index < 0) {
            throw new IllegalArgumentException(String.format("Invalid index: %d", index));
        } else if (windowSize < 0) {
            throw new IllegalArgumentException(String.format("Invalid moving sample count: %d", windowSize));
        }

        // A window larger than the data is clamped to the whole array, so the edge branches never
        // copy out of range.
        if (datapoints.length < windowSize) {
            windowSize = datapoints.length;
        }

        final double[] sdSampleData;

        if (index < windowSize / 2) {

            // Near the start the window is pinned to the first windowSize points, so every index
            // below windowSize / 2 gets the same result.
            sdSampleData = Arrays.copyOfRange(datapoints, 0, windowSize);

        } else if (index + windowSize / 2 > (datapoints.length - 1)) {

            // Near the end the window is pinned to the last windowSize points; for 10 points,
            // windowSize 4 and index 9 this copies indices 6 to 9.
            sdSampleData = Arrays.copyOfRange(datapoints, datapoints.length - windowSize, datapoints.length);

        } else {

            // Interior case: the slice runs from index - windowSize/2 to index + windowSize/2
            // inclusive, so an even windowSize yields windowSize + 1 points; for windowSize 4 and
            // index 5 it holds indices 3 to 7.
            sdSampleData = Arrays.copyOfRange(datapoints, index - windowSize / 2, index + 1 + windowSize / 2);

        }

        // The deviation uses n - 1, so a window of one point yields NaN.
        return StandardDeviation.calculateStatistics(sdSampleData).getStandardDeviation();
    }

    /**
     * Boxes the array so both overloads share the list-based calculation.
     */
    public static Statistics calculateStatistics( final double[] p_values ) {

        return calculateStatistics( DoubleStream.of( p_values ).boxed().collect( Collectors.toList() ) );

    }

    public static Statistics calculateStatistics( final List<Double> p_valueList ) {

        return new Statistics( p_valueList );

    }

    public static String formatEngineeringNotation( final double p_value ) {

        return toEngineeringFormat( p_value, 4 );

    }

    /**
     * 
     * @param p_prescribedLength
     * @param p_padCharacter
     * @return example: (2, '#') ==> "##"
     */
    private static String getStringWithDefaultLengthAndCharacters( final int p_prescribedLength, final char p_padCharacter ) {

        String returnString = "";

        // Zero or negative lengths return the empty string.
        if ( p_prescribedLength > 0 ) {

            final char[] temporaryCharactorArray = new char[p_prescribedLength];

            Arrays.fill( temporaryCharactorArray, p_padCharacter );

            returnString = new String( temporaryCharactorArray );

        }

        return returnString;

    }

    public static String toEngineeringFormat( final double p_value, final int p_floatingPointDecimal ) {

        // A zero or negative digit count yields an empty section and a pattern of "##0.E0".
        final String floatingPointSection = getStringWithDefaultLengthAndCharacters( p_floatingPointDecimal, '#' );

        // The "##0" integer part makes the exponent a multiple of three; for 12345.678 with 4
        // decimals the pattern "##0.####E0" gives "12.3457E3".
        final String itemFormat = "##0." + floatingPointSection + "E0";

        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        final DecimalFormat engineeringNotationFormatter = (DecimalFormat) NumberFormat.getInstance( Locale.ROOT );

        engineeringNotationFormatter.applyPattern( itemFormat );

        return engineeringNotationFormatter.format( p_value );

    }

}
