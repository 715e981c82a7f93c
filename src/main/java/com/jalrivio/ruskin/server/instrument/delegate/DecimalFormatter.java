package com.jalrivio.ruskin.server.instrument.delegate;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/** Class that formats doubles to strings with a specific number of decimals. */
public class DecimalFormatter {

    /**
     * Each format is a separate instance because DecimalFormat is not thread-safe; sharing one
     * formatter across threads can corrupt output.
     */
    private final DecimalFormat fourDec;
    private final DecimalFormat threeDec;
    private final DecimalFormat twoDec;
    private final DecimalFormat oneDec;

    public DecimalFormatter() {
        // Locale.ENGLISH keeps '.' as the decimal separator regardless of the host locale, so 1.5
        // with two decimals gives "1.50", never "1,50".
        fourDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
        fourDec.applyLocalizedPattern("0.0000");

        threeDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
        threeDec.applyLocalizedPattern("0.000");

        twoDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
        twoDec.applyLocalizedPattern("0.00");

        oneDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
        oneDec.applyLocalizedPattern("0.0");
    }

    /**
     * Formats a double value with the specified number of decimals.
     *
     * @param value Double value.
     * @param decimal Decimals for formatting.
     * @return Formatted string.
     */
    public String format(double value, int decimal) {
        final String decS;
        switch (decimal) {
            case 1:
                decS = oneDec.format(value);
                break;
            case 2:
                decS = twoDec.format(value);
                break;
            case 3:
                decS = threeDec.format(value);
                break;
            case 4:
                decS = fourDec.format(value);
                break;
            // Only 1 to 4 decimals are supported; zero, negative or larger counts throw rather
            // than silently rounding.
            default:
                throw new IllegalArgumentException("Unsupported decimal places: " + decimal);
        }
        return decS;
    }
}
