package com.jalrivio.ruskin.calibration.gcal;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Static-only checks of the eight Opt26 core gain coefficients, where even indices are offsets
 * held to an absolute limit and odd indices are scales held to a fixed band.
 */
public final class Opt26CoefficientValidator
{
	private static final Logger   LOG = Logger.getLogger( Opt26CoefficientValidator.class );

	/*
	 * The target Opt26 core gain calibration coefficient ranges.
	 */
	public static final double GAIN_1_10_100_OFFSET_LIMIT = 5e-7;		//!< Gain lowest 3 ranges offset limit
	/**
	 * The gain 1000 offset (C6) is held five times tighter than the other offsets: 1e-7 against
	 * 5e-7.
	 */
	public static final double GAIN_1000_OFFSET_LIMIT = 1e-7;			//!< Gain 1000 Range offset limit
	/**
	 * Scales are checked inclusively, so exactly 0.985 or 1.015 passes while 0.9849 fails.
	 */
	public static final double SCALE_MIN = 0.985;						//!< Minimum scale value
	public static final double SCALE_MAX = 1.015;						//!< Maximum scale value

	/**
	 * This must stay an even index, because getOffsetLimit is only reached for indices that
	 * isOffsetIndex accepts.
	 */
	private static final int   GAIN_1000_OFFSET_INDEX  = 6;				//!< Channel's C6 offset coefficient index

    /*
     * The OPT26 channel calibration coefficient C0-C7 descriptors.
     */
    private static final String[]
		PARAMETER_NAMES = new String[]
		{
			"Gain 1 offset",
			"Gain 1 scale",
			"Gain 10 offset",
			"Gain 10 scale",
			"Gain 100 offset",
			"Gain 100 scale",
			"Gain 1000 offset",
			"Gain 1000 scale"
		};

	/**
	 * Private no-arg constructor.
	 */
	private Opt26CoefficientValidator()
	{}

	/**
	 * Validate the supplied coefficients.
	 *
	 * @param coefficients An array of the channel's core coefficients (C0..C7).
	 *
	 * @return A list of the coefficients that are outside the valid limit.
	 *         The list is empty if all coefficients are within the valid limits.
	 */
	public static List<Opt26CoefficientFailure> validate( final double[] coefficients )
	{
		final List<Opt26CoefficientFailure> failures = new ArrayList<>();

		// A null or short array yields an empty list, which callers read as "all valid", so bad
		// input is never reported as a failure. Extra elements past C7 are ignored.
		if( coefficients != null
			&& coefficients.length >= PARAMETER_NAMES.length )
		{
			for( int i = 0; i < PARAMETER_NAMES.length; ++i )
			{
				if( isFailing( i, coefficients[i] ) )
				{
					failures.add( new Opt26CoefficientFailure( i, coefficients[i] ) );
				}
			}
		}
        return failures;
	}

	/*
	 * Collect all Opt26 channel calibration coefficients that are out of range into a string.
	 *
	 * @param channels The list of Data Logger channels.
     *
	 * @return The formatted message containing the out of range coefficients.
	 *		   It will be empty if all coefficients are within the valid range.
	 */
	public static String collectFailures( final List<L2RuskinChannel> channels )
    {
        // Result is empty when nothing fails, so callers can test length rather than a flag.
        return collect( channels, false );
    }

	/*
	 * Collect all Opt26 channel calibration offset coefficients that are out of range into a string.
	 *
	 * @param channels The list of Data Logger channels.
     *
	 * @return The formatted message containing the out of range coefficients.
	 *		   It will be empty if all offset coefficients are within the valid range.
	 */
	public static String collectOffsetFailures( final List<L2RuskinChannel> channels )
    {
        return collect( channels, true );
    }

	/*
	 * Collect out of range optical-signal/reference noise from the specified plateau data.
	 *
	 * @param plateaux A collection of plateau noise data.
	 *
	 * @return The formatted message containing the out of range optical-signal/reference noise.
	 *		   It will be empty if all standard deviations fall within the expected tolerance.
	 */
    public static String collectNoiseFailures( final List<PlateauNoise> plateaux )
	{
		final StringBuilder failures = new StringBuilder();

		// Each plateau may add up to two entries, signal first and then reference, in list order.
		for( final var plateau : plateaux )
		{
			// The signal limit of 0.35e-6 is about 37 times tighter than the reference limit of
			// 13.0e-6.
			appendNoiseFailure( failures, plateau.plateau(), "Optical signal", plateau.signalStandardDeviation(), 0.35e-6 );
			appendNoiseFailure( failures, plateau.plateau(), "Optical reference", plateau.referenceStandardDeviation(), 13.0e-6 );
		}

		return failures.toString();
	}

	/*
	 * Append the specified noise information if the value falls outside the tolerance.
	 *
	 * @param failures          If the specified value is out of range, the message is written here.
	 * @param plateau           The plateau the reading was taken on.
	 * @param name              The name of the optical channel being tested.
	 * @param value             The standard deviation reading to check.
	 * @param standardDeviation The maximum valid standard deviation.
	 */
    private static void appendNoiseFailure( final StringBuilder failures, final String plateau, final String name, final double value, final double standardDeviation )
	{
        // The check is on the absolute value and inclusive, so a reading equal to the limit
        // passes.
        if( Math.abs( value ) <= standardDeviation )
        {
            return;
        }

        failures.append( String.format( "%s:%n  %s std. dev. = %.4E  [expected <= %.1E]%n", plateau, name, value, standardDeviation ) );
	}

	/*
	 * Determine if a channel's calibration coefficients all pass the validation tests.
	 *
	 * @param channel     The channel to test.
	 * @param offsetsOnly If true, only test the offset coefficients.
     *
	 * @return If true, the coefficients are valid. Else, the coefficients are partially or completely invalid.
	 */
	public static boolean passes( final L2RuskinChannel channel, final boolean offsetsOnly )
	{
		// This throws if the channel has no calibration. A null coefficient array passes, because
		// validate returns an empty list for it.
		final double[] coefficients = channel.getCalibration().getCoreCoefficients();

		return( offsetsOnly
			? validateOffsets( coefficients )
			: validate( coefficients ) ).isEmpty();
	}

	/*
	 * Collect all Opt26 channel calibration coefficients that are out of range into a string.
	 *
	 * @param channels    The list of Data Logger channels.
	 * @param offsetsOnly If true, only test the offset coefficients.
     *
	 * @return The formatted message containing the out of range coefficients.
	 *		   It will be empty if all coefficients are within the valid range.
	 */
    private static String collect( final List<L2RuskinChannel> channels, final boolean offsetsOnly )
    {
        final StringBuilder  failureMessage = new StringBuilder();

        for( final L2RuskinChannel channel : channels )
        {
            // Only optical signal channels carry Opt26 gain coefficients, so all other channels
            // are skipped.
            if( channel.getChannelKeyType() != L2ChannelKeyEnum.TRIDENTE_OPTICAL_SIGNAL )
            {
                continue;
            }

            final double[] coefficients = channel.getCalibration().getCoreCoefficients();
            final List<Opt26CoefficientFailure> failures = offsetsOnly
                ? validateOffsets( coefficients )
                : validate( coefficients );

            if( failures.isEmpty() == false )
            {
                failureMessage.append( formatFailureMessage( channel.getSensorWavelength(), failures ) );
            }
        }

		return failureMessage.toString();
    }

	/*
	 * Validate the supplied offset coefficients.
	 *
	 * @param coefficients An array of the channel's core coefficients (C0..C7).
     *
	 * @return A list of the offset coefficients that are outside the valid limit.
	 *         The list is empty if all coefficients are within the valid limits.
	 */
    public static List<Opt26CoefficientFailure> validateOffsets( final double[] coefficients )
    {
        final List<Opt26CoefficientFailure> failures = new ArrayList<>();

        // This filters the full result rather than re-checking, so offset and full validation
        // always agree on which offsets fail.
        for( final Opt26CoefficientFailure failure : validate( coefficients ) )
        {
            // Find every even numbered (offset) coefficient that is out of range.
            if( isOffsetIndex( failure.index() ) )
            {
                failures.add( failure );
            }
        }

		return failures;
    }

	/*
	 * Validate the stored gain offsets for all Opt26 channels. These offsets are used as the
	 * reference for the scalar calibration. If any are outside the expected range, show an
	 * error to the user.
	 *
	 * @param channels The list of Data Logger channels.
     *
	 * @return True if all offsets pass validation, otherwise false.
	 */
    public static boolean validateStoredOffsets( final List<L2RuskinChannel> channels )
    {
        final StringBuilder  failureMessage = new StringBuilder();

        for( final L2RuskinChannel channel : channels )
        {
            if( channel.getChannelKeyType() != L2ChannelKeyEnum.TRIDENTE_OPTICAL_SIGNAL )
            {
                continue;
            }

            final List<Opt26CoefficientFailure> failures = validateOffsets( channel.getCalibration().getCoreCoefficients() );

            if( failures.isEmpty() == false )
            {
                failureMessage.append( formatFailureMessage( channel.getSensorWavelength(), failures ) );
            }
        }

        // An empty message means no channel failed, since formatFailureMessage only appends text
        // when failures exist.
        if( failureMessage.length() == 0 )
        {
            LOG.info( "Stored gain offsets are all within the expected range" );

            return true;
        }

        LOG.warn( String.format( "Stored gain offsets are outside the expected range:%n%s", failureMessage ) );

        // This only informs the user, with no override; the caller must stop the scalar
        // calibration on false.
        UserNotification.error( "Gain offset calibration required",
            String.format( "The scalar calibration is calculated from the gain offsets stored on this instrument, and the following are outside the expected range:%n%n%s%nRun the offset calibration before the scalar calibration.", failureMessage ) );

        return false;
    }

	/*
	 * Validate an Opt26 channel's calibration coefficients.
	 *
	 * @param channels The list of Data Logger channels.
     *
	 * @return True when all coefficients are valid or they are not valid, but the user has overridden
     *         the test. Else, the coefficients are invalid.
	 */
	public static boolean validate( final List<L2RuskinChannel> channels )
    {
        final StringBuilder  failureMessage = new StringBuilder();

        for( final L2RuskinChannel channel : channels )
        {
            if( channel.getChannelKeyType() != L2ChannelKeyEnum.TRIDENTE_OPTICAL_SIGNAL )
            {
                continue;
            }

            final List<Opt26CoefficientFailure> failures = validate( channel.getCalibration().getCoreCoefficients() );

            if( failures.isEmpty() == false )
            {
                failureMessage.append( formatFailureMessage( channel.getSensorWavelength(), failures ) );
            }
        }

        if( failureMessage.length() == 0 )
        {
            LOG.info( "Gain calibration coefficients are all within the expected range" );

            return true;
        }

        LOG.warn( String.format( "Gain calibration coefficients are outside the expected range:%n%s", failureMessage ) );

        // Unlike validateStoredOffsets, the user may accept out-of-range coefficients here, and
        // the return value reflects that choice.
        final boolean overridden = UserNotification.proceedOrExit( "Calibration coefficients out of range",
            String.format( "The following gain calibration coefficients are outside the expected range:%n%n%s%nExit to abort. Proceed will override the validation.", failureMessage ) );

        if( overridden )
        {
            LOG.warn( "Coefficient validation was overridden; the calibration will be kept" );
        }
        else
        {
            LOG.warn( "Coefficient validation was not overridden; the calibration is being abandoned" );
        }

        return overridden;
    }

    /**
     * Returns the name of the coefficient at the specified index.
     */
    public static String getName( final int index )
    {
        // Gives "C0" to "C7", matching the indices used in PARAMETER_NAMES.
        return String.format( "C%s", index );
    }

    /**
     * Returns the parameter name corresponding to the coefficient at the specified index.
     */
    public static String getParameter( final int index )
    {
        // Throws ArrayIndexOutOfBoundsException outside 0 to 7.
        return PARAMETER_NAMES[index];
    }

    /**
     * Formats a description of the limit expected by the coefficient at the specified index.
     */
    public static String getLimitDescription( final int index )
    {
        final String name = getName( index );

        if( isOffsetIndex( index ) )
        {
            return String.format( "|%s| <= %s", name, formatLimit( getOffsetLimit( index ) ) );
        }
        else
        {
            // Scale limits are printed with Double.toString, unlike offsets, which go through
            // formatLimit.
            return String.format( "%s <= %s <= %s", SCALE_MIN, name, SCALE_MAX );
        }
    }

    /**
     * Formats a failure message that can be logged or displayed to the user. The returned string will
     * be zero length if the failures list is empty.
     */
    public static String formatFailureMessage( final String channelLabel, final List<Opt26CoefficientFailure> failures )
    {
		if( failures.isEmpty() )
		{
			return "";
		}

        final StringBuilder builder = new StringBuilder();
        builder.append( String.format( "%s:%n", channelLabel ) );

        for( final Opt26CoefficientFailure failure : failures )
        {
            builder.append( String.format( "  %s (%s) = %.4E  [expected %s]%n",
                failure.name(), failure.parameter(), failure.value(), failure.limitDescription() ) );
    	}

    	return builder.toString();
    }

    /**
     * Determines if the coefficient at the specified index is an offset value.
     */
    private static boolean isOffsetIndex( final int index )
    {
        // Even indices (C0, C2, C4, C6) are offsets and odd indices are scales, matching the order
        // of PARAMETER_NAMES.
        return index % 2 == 0;
    }

    /**
     * Determines if a coefficient is outside of the range expected for the specified index.
     */
    private static boolean isFailing( final int index, final double value )
    {
        if( isOffsetIndex( index ) )
        {
            // NaN compares false here and in the scale test below, so a NaN coefficient is never
            // reported as failing.
            return Math.abs( value ) > getOffsetLimit( index );

        }
        return value < SCALE_MIN || value > SCALE_MAX;
    }

    /**
     * Retrieves the offset limit to be applied to the offset corresponding to the specified index.
     *
     * @param index The coefficient index.
     *
	 * @return The limit in the range (0, 1).
     */
    private static double getOffsetLimit( final int index )
    {
        return index == GAIN_1000_OFFSET_INDEX
            ? GAIN_1000_OFFSET_LIMIT
            : GAIN_1_10_100_OFFSET_LIMIT;
    }

    /**
     * Formats an offset limit with one decimal place and no leading zero in the exponent.
     *
     * @param limit The limit in the range (0, 1), inclusive.
     *
     * @return The limit as a string (e.g. "5.0E-7").
     */
    private static String formatLimit( final double limit )
    {
        // A fixed locale keeps the decimal point a '.', and dropping the exponent's leading zero
        // turns 5e-7 into "5.0E-7" rather than "5.0E-07".
        return String.format( Locale.ENGLISH, "%.1E", limit )
            .replace( "E-0", "E-" )
            .replace( "E+0", "E+" );
    }
}
