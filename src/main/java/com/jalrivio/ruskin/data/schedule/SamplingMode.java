/*
 * Lists the sampling modes and converts between them and text: getSampleMode parses a name,
 * getCommand and toString render one in lower case, and getComparator gives a fixed display order.
 * The is* methods test for a single mode or a group of modes, and callers use them instead of
 * comparing constants directly.
 */
package com.jalrivio.ruskin.data.schedule;

import com.jalrivio.ruskin.common.utils.EnumKey;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public enum SamplingMode implements EnumKey<SamplingMode>
{
   CONTINUOUS,
   AGGREGATE,
   AVERAGE,
   BURST,
   TIDE,
   WAVE,
   REGIMES,
   FETCHING,
   DDSAMPLING,
   UNKNOWN;

   private static final Logger       LOG                  = Logger.getLogger(SamplingMode.class);
   /**
    * The order differs from the declaration order, with DDSAMPLING placed before REGIMES. FETCHING
    * and UNKNOWN are left out of the list.
    */
   private static final List<SamplingMode> SAMPLING_MODES_ORDER = List.of(SamplingMode.CONTINUOUS,
                                                                          SamplingMode.AGGREGATE,
                                                                          SamplingMode.AVERAGE,
                                                                          SamplingMode.BURST,
                                                                          SamplingMode.TIDE,
                                                                          SamplingMode.WAVE,
                                                                          SamplingMode.DDSAMPLING,
                                                                          SamplingMode.REGIMES);

   public static Comparator<SamplingMode> getComparator()
   {
      // A mode's rank is its position in SAMPLING_MODES_ORDER, so REGIMES ranks 7. A mode missing
      // from the list ranks Integer.MAX_VALUE, which sorts FETCHING and UNKNOWN after every listed
      // mode and as equal to each other.
      return Comparator.comparingInt(x ->
                                     {
                                        int index = SAMPLING_MODES_ORDER.indexOf(x);
                                        return index >= 0
                                               ? index
                                               : Integer.MAX_VALUE;
                                     });
   }

   public static SamplingMode getSampleMode(String mode)
   {
      /*
       * Map alternate mode names ("averaging", "directional") to their enum constants.
       */
      String m = "averaging".equalsIgnoreCase(mode)    ? "AVERAGE"    : "directional".equalsIgnoreCase(mode) ? "DDSAMPLING" : mode;
      try
      {
         // If the lookup throws IllegalArgumentException, the error is logged and UNKNOWN is
         // returned, so callers get a value instead of an exception.
         return EnumKey.<SamplingMode>valueOf(SamplingMode.class, m);
      }
      catch(IllegalArgumentException e)
      {
         LOG.error(e.getMessage(), e);
         return UNKNOWN;
      }
   }

   public String getCommand()
   {
      // Uses a fixed English locale, so "DDSAMPLING" gives "ddsampling" whatever the JVM's locale;
      // toString instead lowercases with the default locale.
      return name().toLowerCase(Locale.ENGLISH);
   }

   public boolean isAggregate()
   {
      return this.equals(SamplingMode.AGGREGATE);
   }

   public boolean isBurstCategory()
   {
      // AVERAGE is in this group but isWaveType excludes it.
      return this == BURST || this == TIDE || this == WAVE || this == AVERAGE;
   }

   public boolean isWaveType()
   {
      return TIDE.equals(this) || WAVE.equals(this);
   }

   public boolean isContinuousSampling()
   {
      return SamplingMode.CONTINUOUS.equals(this);
   }

   public boolean isAverageSampling()
   {
      return SamplingMode.AVERAGE.equals(this);
   }

   public boolean isBurstSampling()
   {
      return SamplingMode.BURST.equals(this);
   }

   public boolean isTideSampling()
   {
      return SamplingMode.TIDE.equals(this);
   }

   public boolean isWaveSampling()
   {
      return SamplingMode.WAVE.equals(this);
   }

   public boolean isRegimeSampling()
   {
      return SamplingMode.REGIMES.equals(this);
   }

   public boolean isDirectionalSampling()
   {
      return SamplingMode.DDSAMPLING.equals(this);
   }

   public boolean requiresPressureChannel()
   {
      // This is the same pair of modes that isWaveType checks: TIDE and WAVE.
      return isTideSampling() || isWaveSampling();
   }

   @Override
   public String toString()
   {
      return name().toLowerCase();
   }
}
