/*
 * Holds one row of a calibration coefficient table: a label prefix, an optional index, a
 * coefficient value and a K-factor flag. getLabel builds the displayed name from the prefix, index
 * and flag. Only the coefficient can change after construction.
 */
package com.jalrivio.ruskin.ui.editors.calibration;

public class CalibrationTableItem
{
    private final String prefix;
    private final int index;
    private Number coefficient;
    private boolean isKFactor;

    public CalibrationTableItem( String prefix, int index, Number coefficient, boolean kFactor )
    {
        this.prefix = prefix;
        this.index = index;
        this.coefficient = coefficient;
        this.isKFactor = kFactor;
    }

    public CalibrationTableItem( String prefix, Number coefficient, boolean kFactor )
    {
        // An index of -1 marks a row without a number, and getLabel then leaves the number out.
        this( prefix, -1, coefficient, kFactor );
    }

    public Number getCoefficient()
    {
        return coefficient;
    }

    public int getCoefficientIndex()
    {
        return index;
    }

    public String getLabel()
    {
        StringBuilder builder = new StringBuilder();
        builder.append( getPrefix() );
        // Any negative index is omitted. For example, prefix "C" with index 2 and the K-factor
        // flag gives "C2(K)", and the same row with index -1 gives "C(K)".
        builder.append( ( getCoefficientIndex() < 0 ) ? "" : getCoefficientIndex() );

        if( isKfactor() )
        {
            builder.append( String.format( "(%s)", "K" ) );
        }

        return builder.toString();
    }

    public String getPrefix()
    {
        return prefix;
    }

    public boolean isKfactor()
    {
        return isKFactor;
    }

    public void setCoefficient( Number coefficient )
    {
        this.coefficient = coefficient;
    }
}
