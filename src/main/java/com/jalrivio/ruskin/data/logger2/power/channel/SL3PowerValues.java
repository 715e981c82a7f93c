/*
 * Looks up per-sensor power figures and turns them into energy per sample and into active or sleep
 * current for a logger description. The static block fills one static table per mode, keyed by
 * constant: six for always-on sampling periods, two for power-cycled sampling with or without the
 * magic scheme, and one for sleep. getActiveCurrentInMilliamps calls getActiveEnergyInJoules,
 * which picks a table by period or cycling mode, then divides the result by on-time and nominal
 * voltage. Constants with no entry in a table read as zero.
 */
package com.jalrivio.ruskin.data.logger2.power.channel;

import com.jalrivio.ruskin.data.logger2.L2Description;

import java.util.EnumMap;
import java.util.Map;

    public enum SL3PowerValues implements IPowerProfile {
        SOLO_DO,
        SOLO_D,
        DUET_T_D,
        SOLO_T,
        SOLO_V,
        SOLO_TU,
        SOLO_FL,
        SOLO_PAR_LICOR,
        SOLO_ODO_FAST,
        SOLO_ODO_SLOW,
        SOLO_ODO,
        SOLO_ODO_FAST_ANGLED,
        SLEEP_DEEP,
        SLEEP_FAST_SAMPLING,
        TRIDENTE_PCBA,
        TRIDENTE_BACKSCATTER,
        TRIDENTE_BACKSCATTER_HIGH_POWER,
        TRIDENTE_FLUO,
        RADIOMETER_RBR_SOLO,
        RADIOMETER_RBR_ANALOG,
        RADIOMETER_RBR_SERIAL,
        UNKNOWN;

        /**
         * Always-on power per constant, one table per sampling rate; getActiveEnergyInJoules maps
         * each sampling period onto one of these and falls back to fast32Map.
         */
        private static Map<SL3PowerValues, Double> fast32Map = new EnumMap<>(SL3PowerValues.class);
        private static Map<SL3PowerValues, Double> fast24Map = new EnumMap<>(SL3PowerValues.class);
        private static Map<SL3PowerValues, Double> fast16Map = new EnumMap<>(SL3PowerValues.class);
        private static Map<SL3PowerValues, Double> fast8Map = new EnumMap<>(SL3PowerValues.class);
        private static Map<SL3PowerValues, Double> fast4Map = new EnumMap<>(SL3PowerValues.class);
        private static Map<SL3PowerValues, Double> fast2Map = new EnumMap<>(SL3PowerValues.class);

        /**
         * Power drawn during a sample under power cycling, split by whether the magic scheme is in
         * effect; the value read is later scaled by the sample on-time.
         */
        private static Map<SL3PowerValues, Double> powerCycleMagicMap = new EnumMap<>(SL3PowerValues.class);
        private static Map<SL3PowerValues, Double> powerCycleNonMagicMap = new EnumMap<>(SL3PowerValues.class);

        /**
         * Holds only the entries for SLEEP_DEEP, SLEEP_FAST_SAMPLING and TRIDENTE_PCBA; the two
         * sleep-current methods read it with get, not getOrDefault.
         */
        private static Map<SL3PowerValues, Double> sleepMap = new EnumMap<>(SL3PowerValues.class);

        static {
            // The tables are declared above this block, so their initializers run first in textual
            // order and these puts never reach a null map; every figure here is divided by 1000
            // before use.
            fast32Map.put(SOLO_DO, 4.72);
            fast24Map.put(SOLO_DO, 4.79);
            fast16Map.put(SOLO_DO, 4.32);
            fast8Map.put(SOLO_DO, 3.96);
            fast4Map.put(SOLO_DO, 3.24);
            fast2Map.put(SOLO_DO, 2.88);
            powerCycleMagicMap.put(SOLO_DO, 4.45);
            powerCycleNonMagicMap.put(SOLO_DO, 3.70);

            fast32Map.put(SOLO_D, 8.6);
            fast24Map.put(SOLO_D, 8.3);
            fast16Map.put(SOLO_D, 7.6);
            fast8Map.put(SOLO_D, 6.8);
            fast4Map.put(SOLO_D, 6.12);
            fast2Map.put(SOLO_D, 5.4);
            powerCycleMagicMap.put(SOLO_D, 5.717);
            powerCycleNonMagicMap.put(SOLO_D, 5.2);

            fast32Map.put(DUET_T_D, 8.64);
            fast24Map.put(DUET_T_D, 8.3);
            fast16Map.put(DUET_T_D, 7.92);
            fast8Map.put(DUET_T_D, 7.2);
            fast4Map.put(DUET_T_D, 6.48);
            fast2Map.put(DUET_T_D, 5.83);
            powerCycleMagicMap.put(DUET_T_D, 6.07);
            powerCycleNonMagicMap.put(DUET_T_D, 5.14);

            fast32Map.put(SOLO_T, 3.75);
            fast24Map.put(SOLO_T, 3.6);
            fast16Map.put(SOLO_T, 3.0);
            fast8Map.put(SOLO_T, 2.52);
            fast4Map.put(SOLO_T, 2.4);
            fast2Map.put(SOLO_T, 2.27);
            powerCycleMagicMap.put(SOLO_T, 3.76);
            powerCycleNonMagicMap.put(SOLO_T, 3.36);

            // For this constant and several below, every table holds the same figure, so the
            // result does not depend on sampling period or magic scheme.
            fast32Map.put(SOLO_V, 18.5);
            fast24Map.put(SOLO_V, 18.5);
            fast16Map.put(SOLO_V, 18.5);
            fast8Map.put(SOLO_V, 18.5);
            fast4Map.put(SOLO_V, 18.5);
            fast2Map.put(SOLO_V, 18.5);
            powerCycleMagicMap.put(SOLO_V, 18.5);
            powerCycleNonMagicMap.put(SOLO_V, 18.5);

            fast32Map.put(SOLO_TU, 55.0);
            fast24Map.put(SOLO_TU, 55.0);
            fast16Map.put(SOLO_TU, 55.0);
            fast8Map.put(SOLO_TU, 55.0);
            fast4Map.put(SOLO_TU, 55.0);
            fast2Map.put(SOLO_TU, 55.0);
            powerCycleMagicMap.put(SOLO_TU, 55.0);
            powerCycleNonMagicMap.put(SOLO_TU, 55.0);

            fast32Map.put(SOLO_FL, 18.5);
            fast24Map.put(SOLO_FL, 18.5);
            fast16Map.put(SOLO_FL, 18.5);
            fast8Map.put(SOLO_FL, 18.5);
            fast4Map.put(SOLO_FL, 18.5);
            fast2Map.put(SOLO_FL, 18.5);
            powerCycleMagicMap.put(SOLO_FL, 18.5);
            powerCycleNonMagicMap.put(SOLO_FL, 18.5);

            fast32Map.put(SOLO_PAR_LICOR, 5.80);
            fast24Map.put(SOLO_PAR_LICOR, 5.80);
            fast16Map.put(SOLO_PAR_LICOR, 5.0);
            fast8Map.put(SOLO_PAR_LICOR, 4.60);
            fast4Map.put(SOLO_PAR_LICOR, 4.4);
            fast2Map.put(SOLO_PAR_LICOR, 4.00);
            powerCycleMagicMap.put(SOLO_PAR_LICOR, 6.7);
            powerCycleNonMagicMap.put(SOLO_PAR_LICOR, 6.7);

            fast32Map.put(SOLO_ODO_FAST, 122.0);
            fast24Map.put(SOLO_ODO_FAST, 122.0);
            fast16Map.put(SOLO_ODO_FAST, 122.0);
            fast8Map.put(SOLO_ODO_FAST, 122.0);
            fast4Map.put(SOLO_ODO_FAST, 122.0);
            fast2Map.put(SOLO_ODO_FAST, 122.0);
            powerCycleMagicMap.put(SOLO_ODO_FAST, 122.0);
            powerCycleNonMagicMap.put(SOLO_ODO_FAST, 122.0);

            fast32Map.put(SOLO_ODO_SLOW, 75.0);
            fast24Map.put(SOLO_ODO_SLOW, 75.0);
            fast16Map.put(SOLO_ODO_SLOW, 75.0);
            fast8Map.put(SOLO_ODO_SLOW, 75.0);
            fast4Map.put(SOLO_ODO_SLOW, 75.0);
            fast2Map.put(SOLO_ODO_SLOW, 75.0);
            powerCycleMagicMap.put(SOLO_ODO_SLOW, 75.0);
            powerCycleNonMagicMap.put(SOLO_ODO_SLOW, 75.0);

            fast32Map.put(SOLO_ODO, 84.0);
            fast24Map.put(SOLO_ODO, 84.0);
            fast16Map.put(SOLO_ODO, 84.0);
            fast8Map.put(SOLO_ODO, 84.0);
            fast4Map.put(SOLO_ODO, 84.0);
            fast2Map.put(SOLO_ODO, 84.0);
            powerCycleMagicMap.put(SOLO_ODO, 130.0);
            powerCycleNonMagicMap.put(SOLO_ODO, 130.0);

            fast32Map.put(SOLO_ODO_FAST_ANGLED, 84.0);
            fast24Map.put(SOLO_ODO_FAST_ANGLED, 84.0);
            fast16Map.put(SOLO_ODO_FAST_ANGLED, 84.0);
            fast8Map.put(SOLO_ODO_FAST_ANGLED, 84.0);
            fast4Map.put(SOLO_ODO_FAST_ANGLED, 84.0);
            fast2Map.put(SOLO_ODO_FAST_ANGLED, 84.0);
            powerCycleMagicMap.put(SOLO_ODO_FAST_ANGLED, 130.0);
            powerCycleNonMagicMap.put(SOLO_ODO_FAST_ANGLED, 130.0);

            // The helpers write one value into all six always-on tables or into both power-cycled
            // tables, the same as the explicit put runs above.
            addToFastMaps(TRIDENTE_BACKSCATTER, 54.0);
            addToSlowMaps(TRIDENTE_BACKSCATTER, 180.6);

            addToFastMaps(TRIDENTE_BACKSCATTER_HIGH_POWER, 108.0);
            addToSlowMaps(TRIDENTE_BACKSCATTER_HIGH_POWER, 9.24);

            addToFastMaps(TRIDENTE_FLUO, 108.0);
            addToSlowMaps(TRIDENTE_FLUO, 9.24);

            addToFastMaps(TRIDENTE_PCBA, 102.0);
            addToSlowMaps(TRIDENTE_PCBA, 636.4);
            sleepMap.put(TRIDENTE_PCBA, 0.120);

            fast32Map.put(RADIOMETER_RBR_ANALOG, 20.0);
            fast24Map.put(RADIOMETER_RBR_ANALOG, 20.0);
            fast16Map.put(RADIOMETER_RBR_ANALOG, 20.0);
            fast8Map.put(RADIOMETER_RBR_ANALOG, 20.0);
            fast4Map.put(RADIOMETER_RBR_ANALOG, 20.0);
            fast2Map.put(RADIOMETER_RBR_ANALOG, 20.0);
            powerCycleMagicMap.put(RADIOMETER_RBR_ANALOG, 20.0);
            powerCycleNonMagicMap.put(RADIOMETER_RBR_ANALOG, 20.0);

            fast32Map.put(RADIOMETER_RBR_SOLO, 25.0);
            fast24Map.put(RADIOMETER_RBR_SOLO, 25.0);
            fast16Map.put(RADIOMETER_RBR_SOLO, 25.0);
            fast8Map.put(RADIOMETER_RBR_SOLO, 25.0);
            fast4Map.put(RADIOMETER_RBR_SOLO, 25.0);
            fast2Map.put(RADIOMETER_RBR_SOLO, 25.0);
            powerCycleMagicMap.put(RADIOMETER_RBR_SOLO, 25.0);
            powerCycleNonMagicMap.put(RADIOMETER_RBR_SOLO, 25.0);

            fast32Map.put(RADIOMETER_RBR_SERIAL, 140.0);
            fast24Map.put(RADIOMETER_RBR_SERIAL, 140.0);
            fast16Map.put(RADIOMETER_RBR_SERIAL, 140.0);
            fast8Map.put(RADIOMETER_RBR_SERIAL, 140.0);
            fast4Map.put(RADIOMETER_RBR_SERIAL, 140.0);
            fast2Map.put(RADIOMETER_RBR_SERIAL, 140.0);
            powerCycleMagicMap.put(RADIOMETER_RBR_SERIAL, 180.0);
            powerCycleNonMagicMap.put(RADIOMETER_RBR_SERIAL, 180.0);


            // Sleep figures are keyed by dedicated constants rather than by sensor, and the
            // sleep-current methods divide them straight by a voltage.
            sleepMap.put(SLEEP_DEEP, 0.036);
            sleepMap.put(SLEEP_FAST_SAMPLING, 0.74);
        }

        private static void addToFastMaps(SL3PowerValues powerType, double value) {
            fast32Map.put(powerType, value);
            fast24Map.put(powerType, value);
            fast16Map.put(powerType, value);
            fast8Map.put(powerType, value);
            fast4Map.put(powerType, value);
            fast2Map.put(powerType, value);
        }

        private static void addToSlowMaps(SL3PowerValues powerType, double value) {
            powerCycleMagicMap.put(powerType, value);
            powerCycleNonMagicMap.put(powerType, value);
        }

        /**
         * Dividing by 1000.0 makes this floating-point division; dividing the long by the int 1000
         * would truncate, e.g. 1500 ms to 1 s instead of 1.5 s.
         */
        private double convertMilliSecondsToSeconds(long milliseconds) {
            return milliseconds / 1000.0;
        }

        /**
         * The double operand keeps this in floating point even though 1000 is an int, e.g. 5.717
         * becomes 0.005717.
         */
        private double convertMilliWattsToWatts(double milliwatts) {
            return milliwatts / 1000;
        }

    @Override
        public double getActiveCurrentInMilliamps(L2Description description, int channelLatency, int channelReadTime) {
            // Energy for one sample; for SOLO_D with the magic scheme and a 500 ms on-time this is
            // 0.005717 W × 0.5 s = 0.0028585 J.
            double joules = getActiveEnergyInJoules(description.isPowerAlwaysOn(), description.getLoggingSamplingPeriod(),
                    description.getSingleSampleOnTime(), description.isMagicSchemeInEffect());
            // Always-on energy is a power figure not scaled by time, so it is divided by one
            // second; otherwise dividing by the same on-time that built the energy gives back the
            // table's power, 0.0028585 / 0.5 = 0.005717 W. A zero on-time in power-cycled mode
            // gives 0/0, which is NaN.
            double onTimeInSeconds = (description.isPowerAlwaysOn() ? (double) 1 : convertMilliSecondsToSeconds(description.getSingleSampleOnTime()));
            double watts = joules / onTimeInSeconds;
            double voltage = description.getNominalSystemVoltage();

            // Amps from watts over volts, scaled to milliamps: 0.005717 W at an example 3.6 V is
            // about 0.001588 A, returned as 1.588 mA; a zero voltage yields infinity or NaN rather
            // than an exception.
            double c_3V6 = (watts / voltage);
            return (c_3V6 * 1000);
        }

        /**
         * Returns joules for one sample. When power is always on, the period picks a table (42 to
         * 24, 63 to 16, 125 to 8, 250 to 4, 500 to 2, anything else to 32) and the power in watts
         * is returned without multiplying by time. Example: SOLO_DO at period 125 reads 3.96 from
         * fast8Map and returns 0.00396.
         */
        public double getActiveEnergyInJoules(boolean isPowerAlwaysOn, int loggingSamplingPeriod, long singleSampleOnTime,
                                              boolean isMagicSchemeInEffect) {
            if (isPowerAlwaysOn) {
                switch (loggingSamplingPeriod) {
                    case 42:
                        return convertMilliWattsToWatts(fast24Map.getOrDefault(this, 0.00));
                    case 63:
                        return convertMilliWattsToWatts(fast16Map.getOrDefault(this, 0.00));
                    case 125:
                        return convertMilliWattsToWatts(fast8Map.getOrDefault(this, 0.00));
                    case 250:
                        return convertMilliWattsToWatts(fast4Map.getOrDefault(this, 0.00));
                    case 500:
                        return convertMilliWattsToWatts(fast2Map.getOrDefault(this, 0.00));
                    // Any period not listed, including unexpected values, falls to the fast32
                    // table.
                    default:
                        return convertMilliWattsToWatts(fast32Map.getOrDefault(this, 0.00));
                }
            }
            // Under power cycling the sampling period is not consulted, only the magic flag and
            // the on-time; constants missing from the table, such as UNKNOWN, give 0 here.
            return (isMagicSchemeInEffect ? getPowerCycledMagicPowerInWatts() :
                    getPowerCycledPowerInWatts()) * convertMilliSecondsToSeconds(singleSampleOnTime);
        }

        @Override
        public double getDeepSleepCurrentInMilliAmps(L2Description description) {
            // Divides the stored SLEEP_DEEP figure straight by the nominal system voltage, without
            // the /1000 step used for active power, e.g. 0.036 / 3.6 = 0.01.
            return (sleepMap.get(SLEEP_DEEP) / description.getNominalSystemVoltage());
        }

        @Override
        public double getFastSamplingSleepCurrentInMilliAmps(L2Description description) {
            // Same as deep sleep, but reads SLEEP_FAST_SAMPLING and divides by the nominal
            // internal voltage rather than the system voltage.
            return (sleepMap.get(SLEEP_FAST_SAMPLING)/ description.getNominalInternalVoltage());
        }

        private double getPowerCycledMagicPowerInWatts() {
            return convertMilliWattsToWatts(powerCycleMagicMap.getOrDefault(this, 0.00));
        }

        private double getPowerCycledPowerInWatts() {
            return convertMilliWattsToWatts(powerCycleNonMagicMap.getOrDefault(this, 0.00));
        }
    }
