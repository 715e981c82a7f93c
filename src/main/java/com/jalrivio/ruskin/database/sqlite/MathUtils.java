/*
 * Static numeric helpers for averaging, standard deviation, LCM and number formatting.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.pcal.ReferenceData;

import java.util.List;
import java.util.Locale;

public final class MathUtils
{
	public static double calculateAverage(List<ReferenceData> result) {
		// An empty list gives NaN.
		return result.stream().mapToDouble(ReferenceData::getValue).average().orElse(Double.NaN);
	}
	
	public static Double[] calculateAVGandSTD(List<Double> values) {
		Double[] results = new Double[2];
		Double total = 0.0;
		Double sumOfDeviations = 0.0;
		for (int j = 0; j < values.size(); j++) {
			total += values.get(j);
		}
		results[0] = total / values.size();

		for (int k = 0; k < values.size(); k++) {
			sumOfDeviations = sumOfDeviations + (values.get(k) - results[0]) * (values.get(k) - results[0]);
		}

		// Divides by n - 1, giving the sample standard deviation; for 2 and 4 the mean is 3 and
		// the deviation is √2.
		Double variance = sumOfDeviations / (values.size() - 1);
		results[1] = Math.sqrt(variance);
		return results;
	}
	
	public static String formatEngineeringNotation(Double value) {
	    
	    double p = Math.abs(value);
	    double log10 = Math.log10(p);
	    // Takes the exponent to a multiple of 3 toward zero: 12345 gives 3 and prints "12.3450E3",
	    // while 0.005 gives 0 and prints "0.0050E0".
	    int exponent = (int)(Math.floor(Math.abs(log10) / 3) * 3 * Math.signum(log10)); 
	    double b10 = Math.pow(10, exponent);
	    double v = value / b10;

	    return String.format("%.4fE%d", v, exponent);

	}
	
	public static String formatToSpecifiedDecimalPlaces(Integer decimalPlaces, Double value) {
		String valueFormat = "%." + decimalPlaces + "f"; 
		String result = null; 
		// Locale.ENGLISH keeps '.' as the decimal separator, so 2 places of 3.14159 gives "3.14".
		result = String.format(Locale.ENGLISH, valueFormat, value);
		
	  return result;

	}
	
	public static int lcm(List<Integer> numbers) {
	    // Starts from 1 and folds each value in as x*y/gcd; [4, 6] goes 1→4→12, and an empty list
	    // returns 1.
	    return numbers.stream().reduce(1, (x, y)->x*y/gcd(x,y));
	}

	private static int gcd(int a, int b) {
	    // Euclid's method: each call replaces the pair with (b, a mod b) until the remainder is
	    // zero.
	    if(b==0) return a;
	    return gcd(b,a%b);
	}
	
	private MathUtils() {
	}

}
