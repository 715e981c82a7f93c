package com.jalrivio.ruskin.ui.editors.calibration;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.gen4.calibration.IGen4Calibration;
import com.jalrivio.ruskin.data.gen4.calibration.SensorCalibrationSession;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientGroup;
import com.jalrivio.ruskin.data.logger2.calibration.CoefficientNaming;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * This builds the rows of a calibration table for a channel, grouped in the order core, correction
 * and dependent channel.
 */
public class CalibrationTableItemFactory
{
    public static List<CalibrationTableItem> from( L2RuskinChannel channel )
    {
        return from( channel, null );
    }

    public static List<CalibrationTableItem> from( L2RuskinChannel channel, SensorCalibrationSession session )
    {
        final List<CalibrationTableItem> itemList = new ArrayList<>();

        if( channel == null )
            return itemList; // Return empty list because the passed in channel is null!

        // A calibration from the session, looked up by channel label, takes priority over the
        // channel's temporary calibration.
        final IL2Calibration channelCalibration = session == null ? null : session.getCalibration( channel.getLabel() );
        final IL2Calibration calibration = channelCalibration == null ? channel.getTemporaryCalibration() : channelCalibration;

        // If neither source supplies a calibration, this throws NullPointerException.
        itemList.addAll( getItemsFor( calibration, to( calibration.getCoreCoefficients() ), CoefficientGroup.CORE ) );

        // Correction coefficients appear for the factory role or when advanced controls are on;
        // dependent channel indices appear only for the factory role.
        if( RuntimeOptions.hasFactoryRole() || RBRPreferences.isAdvancedCalibrationControlsEnabled() )
        {
            itemList.addAll( getItemsFor( calibration, to( calibration.getCorrectionCoefficients() ), CoefficientGroup.CORRECTION ) );
        }

        if( RuntimeOptions.hasFactoryRole() )
        {
            itemList.addAll( getItemsFor( calibration, to( calibration.getCorrectionChannelIndices() ), CoefficientGroup.DEPENDENT_CHANNEL ) );
        }

        return itemList;
    }

    private static List<CalibrationTableItem> getItemsFor( IL2Calibration calibration, Number[] coefficients, CoefficientGroup group )
    {
        final String prefix = IGen4Calibration.namingOf( calibration ).prefix( group ).toUpperCase( Locale.ROOT );
        final List<CalibrationTableItem> items = new ArrayList<>();

        for( int i = 0; i < coefficients.length; i++ )
        {
            // A null entry is shown as -1; this cannot happen for arrays boxed from primitives.
            final Number value = coefficients[i] == null ? -1 : coefficients[i];

            // Indices restart at 0 within each group, so labels are told apart by their group
            // prefix.
            items.add( new CalibrationTableItem( prefix, i, value, isKFactor( calibration, group, i ) ) );
        }

        return items;
    }

    private static boolean isKFactor( IL2Calibration calibration, CoefficientGroup group, int index )
    {
        if( calibration.supportsKFactor() )
        {
            final Optional<Boolean> isKFactorGroup =
                    CoefficientNaming.groupForPrefix( calibration.getKFactorPrefix() ).map( kFactorGroup -> kFactorGroup == group );

            // Only one coefficient can be the K-factor: the one at the K-factor index in the group
            // that its prefix maps to. An unknown prefix matches no group.
            if( isKFactorGroup.orElse( false ) && index == calibration.getKFactorIndex() )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Converts an unboxed double array to a boxed Number array.
     *
     * @param d The double array to convert
     * @return An array of Number instances containing the same values as the double array.
     */
    private static Number[] to( double[] d )
    {
        return Arrays.stream( d ).boxed().toArray( Number[]::new );
    }

    /**
     * Converts an unboxed int array to a boxed Number array.
     *
     * @param i The int array to convert
     * @return An array of Number instances containing the same values as the int array.
     */
    private static Number[] to( int[] i )
    {
        return Arrays.stream( i ).boxed().toArray( Number[]::new );
    }

    private CalibrationTableItemFactory()
    {
    }
}
