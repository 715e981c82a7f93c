package com.jalrivio.ruskin.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

/**
 *
 * Class to represent the statistics of a dataset.
 *
 */
public class Statistics {

   /** The mean of the dataset. */
   private final BigDecimal mean;

   /** The number of values in the dataset. */
   private final long n;

   /** The sum squared error of the dataset. */
   private final BigDecimal sse;

   /**
    * Constructor.
    *
    * @param p_data The dataset that we wish to find the statistics of.
    */
   public Statistics( final List<? extends Number> p_data ) {

      // The mean must be set before the sum of squares, which reads it.
      super();

      // Set the count of values in the dataset
      this.n = p_data.size();

      // Set the mean
      this.mean = calculateMean( p_data );

      // Set the sum squared error
      this.sse = calculateSumSquareError( p_data );

   }

   /**
    * This method calculate the mean of the input dataset.
    *
    * @param p_data The dataset.
    *
    * @return The mean of the dataset, zero if the input was empty, null if it was given an invalid input.
    */
   private final BigDecimal calculateMean( final List<? extends Number> p_data ) {

      // If we have no data, cancel execution
      if ( p_data.isEmpty() ) {

         // Return zero
         return BigDecimal.valueOf( 0 );

      }

      // Define and initialise our sum
      BigDecimal sum = BigDecimal.valueOf( 0 );

      try {

         // Iterate over the data
         for ( final Number element : p_data ) {

            // Return as invalid if we have any null or infinite values
            if ( element == null || Double.isFinite( element.doubleValue() ) == false ) {

               // A null mean marks the whole dataset as invalid, which the getters turn into NaN.
               return null;

            }

            // The value is parsed from its decimal string so that sums are exact; the finiteness
            // check above keeps "NaN" and "Infinity" from reaching this parser.
            sum = sum.add( new BigDecimal( element.toString() ) );

         }

      }
      catch ( final NumberFormatException e ) {

         // Return as invalid if we have any bad values
         return null;

      }

      // The quotient is rounded to 34 significant digits, so values 1 and 2 give 1.5.
      return sum.divide( new BigDecimal( p_data.size() ), MathContext.DECIMAL128 );

   }

   /**
    * This method calculates the sum of the square errors of the input dataset
    *
    * @param p_data The dataset.
    *
    * @return The sum squared error of the data, zero if there are fewer than two values,
    *         null if there is no valid mean or it was given an invalid input.
    */
   private final BigDecimal calculateSumSquareError( final List<? extends Number> p_data ) {

      // Check if we have a valid mean and if it's possible to calculate
      if ( this.mean == null || p_data.size() <= 1 ) {

         // Return null for an invalid mean, otherwise 0
         return this.mean == null ? null : BigDecimal.valueOf( 0 );

      }

      // Define and initialise our sum
      BigDecimal sum = BigDecimal.valueOf( 0 );

      // Iterate over the data
      try {

         // Iterate over the data
         for ( final Number element : p_data ) {

            // Return as invalid if we have any null or infinite values
            if ( element == null || Double.isFinite( element.doubleValue() ) == false ) {

               // A null sum of squares makes getSSE return NaN.
               return null;

            }

            // Add to the sum
            sum = sum.add( this.mean.subtract( new BigDecimal( element.toString() ) ).pow( 2 ) );

         }

      }
      catch ( final NumberFormatException e ) {

         // Return as invalid if we have any bad values
         return null;

      }

      // Return our final sum
      return sum;

   }

   /**
    *
    * @return The mean of the dataset
    */
   public final double getMean() {

      // A null mean signals null, infinite or unparseable input.
      return this.mean == null ? Double.NaN : this.mean.doubleValue();

   }

   /**
    * @return Get the n value of the dataset
    */
   public final long getN() {

      return this.n;

   }

   /**
    * @return The SSE of the dataset
    */
   public final double getSSE() {

      // An invalid dataset reports NaN rather than zero.
      return this.sse == null ? Double.NaN : this.sse.doubleValue();

   }

   /**
    * @return The standard deviation of the dataset
    */
   public final double getStandardDeviation() {

      // NaN from the variance passes through the square root unchanged.
      return Math.sqrt( getVariance() );

   }

   /**
    * @return The variance of the dataset
    */
   public final double getVariance() {

      // Sample variance, dividing by n - 1: values 1.0, 2.0 and 3.0 give a sum of squares of 2.0
      // and a variance of 1.0. A single value gives NaN. The quotient is rounded to 34 significant
      // digits. A null sum of squares gives NaN, and an empty list divides by -1.
      return this.sse == null || n - 1 == 0 ? Double.NaN : this.sse.divide( BigDecimal.valueOf( n - 1 ), MathContext.DECIMAL128 ).doubleValue();

   }

}
