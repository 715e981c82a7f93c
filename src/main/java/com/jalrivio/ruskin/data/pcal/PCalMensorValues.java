/*
 * Builds evenly spaced target pressures for a gauge whose range is read from a label such as "20
 * dbar". The first entry is the supplied atmospheric pressure, and the remaining ten start above a
 * fixed minimum.
 */
package com.jalrivio.ruskin.data.pcal;

import org.apache.log4j.Logger;

public class PCalMensorValues {
    private static final Logger LOG = Logger.getLogger( PCalMensorValues.class );

    private Integer guage = 20;
    private static final int NUMBER_OF_POINTS = 10;
    private static final double MINIMUM_PRESSURE = 10;
    private String text = "20 dbar";

    private static final double DEFAULT_HEIGHT = 0.0;

    public PCalMensorValues() {
        super();
    }

    public PCalMensorValues(String guage) {
        try {
            text = guage;
            // Commas are removed and the first space-separated word is parsed, so "1,000 dbar"
            // gives 1000.
            this.guage = Integer.parseInt( guage.replace( ",", "" ).split( " " )[ 0 ] );
        }
        catch( NumberFormatException e ) {
            LOG.error( e.getMessage() );
        }
    }

    public Double getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    public Integer getGuage() {
        return guage;
    }

    public String getText() {
        return text;
    }

    public Double[] getValuesInDBAR(Double atmPressure) {
        Double[] dBarValues = new Double[ NUMBER_OF_POINTS + 1 ];

        if( guage == null )
        {
            for (int i = 0; i < dBarValues.length; ++i) {
                dBarValues[ i ] = 0.0;
            }

            return dBarValues;
        }

        // A 20 dbar gauge gives an increment of 2, so the values are atmPressure, then 12, 14, and
        // so on up to 30.
        double increment = ( guage / (double)NUMBER_OF_POINTS );

        dBarValues[ 0 ] = atmPressure;
        for (int i = 1; i < dBarValues.length; ++i) {
            dBarValues[ i ] = MINIMUM_PRESSURE + i * increment;
        }

        return dBarValues;
    }

    public void setGuage(String guage) {
        // The previous range is restored if parsing fails, and the label is updated only after a
        // successful parse.
        int tempGuage = this.guage;
        try {
            this.guage = Integer.parseInt( guage.replace( ",", "" ).split( " " )[ 0 ] );
            text = guage;
        }
        catch( NumberFormatException e ) {
            LOG.error( e.getMessage() );
            this.guage = tempGuage;
        }
    }
}
