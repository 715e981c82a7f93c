package com.jalrivio.ruskin.server.sensors;

import com.jalrivio.ruskin.data.dataset.IRuskinChannel;

/**
 * Generates random readings for simulated channels, with a value range chosen by channel type.
 */
public class StreamingData
{
    /**
     * Return a random concentration value between 0.0 and 500.0
     *
     * @return value, double
     */
    private static double getConcentration( )
    {
        return getRandomValue( 0.0, 500.0 );
    }

    /**
     * Return a random distance value between 0.0 and 20.0
     *
     * @return value, double
     */
    private static double getDistance( )
    {
        return getRandomValue( 0.0, 20.0 );
    }

    /**
     * Return a random pressure value between 0.0 and 30.0
     *
     * @return value, double
     */
    private static double getPressure( )
    {
        return getRandomValue( 0.0, 30.0 );
    }

    /**
     * Return a random value between 0.0 and 50.0
     *
     * @return value, double
     */
    private static double getRandom( )
    {
        return getRandomValue( 0.0, 50.0 );
    }

    /**
     * Return a random value between min and max
     *
     * @param min lowest value
     * @param max highest value
     *
     * @return value, double
     */
    private static double getRandomValue( double min, double max )
    {
        // Uniform in [min, max), because Math.random() never returns 1.0; for example, 0.5 with
        // min -5 and max 35 gives 15.0.
        return Math.random() * ( max - min ) + min;
    }

    /**
     * Return a random sample for the given channel
     *
     * @param channel channel to generate a value
     *
     * @return value, double
     */
    public static double getSample( final IRuskinChannel channel )
    {
        // The first matching type wins, so a channel that reports several types takes the earliest
        // branch.
        if( channel.isTemperatureChannel() )
        {
            return getTemperature();
        }
        else if( channel.isPressureChannel() )
        {
            return getPressure();
        }
        else if( channel.isOptodeOxygenSaturationChannel() ||
                 channel.isOxyguardOxygenSaturationChannel() ||
                 channel.isRinkoOxygenSaturationChannel() ||
                 channel.isRBROptodeOxygenSaturationChannel() )
        {
            return getSaturation();
        }
        else if( channel.isRBROptodeOxygenConcentrationChannel() ||
                 channel.isDissolvedOxygenChannel() )
        {
            return getConcentration();
        }
        else if( channel.isAltimeterDistanceChannel() )
        {
            return getDistance();
        }
        else if( channel.isTurbidityChannel() )
        {
            return getTurbidity();
        }

        // Any channel type not listed above falls back to the range 0 to 50.
        return getRandom();
    }

    /**
     * Return a random oxygen saturation value between 0.0 and 100.0
     *
     * @return value, double
     */
    private static double getSaturation( )
    {
        return getRandomValue( 0.0, 100.0 );
    }

    /**
     * Return a random temperature value between -5.0 and 35.0
     *
     * @return value, double
     */
    private static double getTemperature( )
    {
        return getRandomValue( -5.0, 35.0 );
    }

    /**
     * Return a random turbidity value between 0.0 and 2500.0
     *
     * @return value, double
     */
    private static double getTurbidity( )
    {
        return getRandomValue( 0.0, 2500.0 );
    }

}
