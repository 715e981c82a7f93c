package com.jalrivio.ruskin.data.cal;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IChannelType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The c0..c7 fields mirror the coefficients array; setCoef rewrites all of them, so the two stay
 * in step.
 */
public class RinkoDisolvedOxygenCalibration implements ICalibration {

	private double c0;
	private double c1;
	private double c2;
	private double c3;
	private double c4;
	private double c5;
	private double c6;
	private double c7;
	private final double[] coefficients;
	private String name;
	private IChannelType type;

	public RinkoDisolvedOxygenCalibration(double c0, double c1, double c2, double c3, double c4,
			double c5, double c6, double c7) {
		this.coefficients = new double[] { c0, c1, c2, c3, c4, c5, c6, c7 };
		this.c0 = c0;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		this.c4 = c4;
		this.c5 = c5;
		this.c6 = c6;
		this.c7 = c7;
	}

	public RinkoDisolvedOxygenCalibration(double[] ds) {
		this(ds[0], ds[1], ds[2], ds[3], ds[4], ds[5], ds[6], ds[7]);
	}

    public RinkoDisolvedOxygenCalibration(double[] coefficients, String name) {
        this(coefficients);
        this.name = name;
    }

    /**
	 * Compute a value from an engineering value
	 * 
	 * @param eng_Rinko_DO
	 *            : value sent by the sensor with a dimension of 0.0001
	 *            resolution, so we have to multiply this value by 10000
	 * @return double computed value, or null without a temperature
	 */
	public Double computeRinkoValueFromEng(Double eng_Rinko_DO, Double temperature,
			Double pressure) {
		// Dividing by 0.0001 resolution: 0.5 becomes 5000.
		int raw_Rinko_DO = (int) (eng_Rinko_DO * 10000);
		if (temperature == null) {
			return null;
		}
		return computeValueFromInt(raw_Rinko_DO, temperature, pressure);
	}

	/**
	 * Compute a value from an int of a Rinko Disolved O2
	 * 
	 * @param rinko_DO
	 *            : int array of DO computed
	 * @param rinko_temperature
	 *            : array of double temperature
	 * @return the array of computed DO
	 */
	public double[] computeRinkoValueFromInt(int[] rinko_DO, double[] rinko_temperature,
			double[] pressure) {
		Boolean hasPressure = false;
		if (pressure != null) {
			hasPressure = true;
		}
		// A null count or temperature array returns null; the temperature and pressure arrays must
		// be at least as long as the count array.
		if (rinko_DO != null && rinko_temperature != null) {
			double[] result = new double[rinko_DO.length];
			for (int i = 0; i < rinko_DO.length; i++) {
				if (hasPressure) {
					result[i] = computeValueFromInt(rinko_DO[i], rinko_temperature[i],
							pressure[i]);
				} else {
					result[i] = computeValueFromInt(rinko_DO[i], rinko_temperature[i], null);
				}
			}
			return result;
		}
		return null;
	}

	/**
     * Compute a value from a raw binary frequency.
	 * 
	 * @param eng_Rinko_DO
	 *            : value sent by the sensor [0-1]
	 * @param temperature
	 *            temperature value in Celsius
	 * @return double computed dissolved oxygen, or null without a temperature
	 */
	public Double computeRinkoValueFromRAW(Double eng_Rinko_DO, Double temperature,
			Double pressure) {
		int raw_Rinko_DO = (int) (eng_Rinko_DO * 1.6777216E07);
		if (temperature == null) {
			return null;
		}
		return computeValueFromInt(raw_Rinko_DO, temperature, pressure);
	}

	/**
     * Compute the dissolved oxygen from a 24 bit raw count, corrected for temperature and
     * pressure. Without a pressure the hydrostatic pressure preference is used.
     *  @return the dissolved oxygen, or null without a temperature
	 */
	public Double computeValueFromInt(int integer, Double temperature, Double pressure) {
		// This divides by 2^24 - 1, while the raw conversion above multiplies by 2^24, so the
		// round trip is not exact.
		double valueBetween0and1 = integer / 1.6777215E07;
        double valueBetween0and5 = valueBetween0and1 * 5.0;
        if (temperature == null) {
        	return null;
        }
        if (pressure == null) {
        	pressure = RBRPreferences.getHydrostaticPressure();
        }
        // Scales pressure by 0.01 before the c4 correction; this also applies to the preference
        // value.
        pressure = pressure * 0.01;

        // c3 scales temperature relative to 25 °C; at 25 °C no temperature correction is applied.
        double correctedTemp = c3 * (temperature - 25);
        double p1 = c0 / (1 + correctedTemp);
        double p2 = c1 / (((valueBetween0and5 - c5) * (1 + correctedTemp)) + c2 + c5);
        double pPrime = p1 + p2;

        double disolvedOxygenCorrectedForTemp = (pPrime * c7) + c6;
        double disolvedOxygenCorrectedForTempAndPress = // disolved-oxygen corrected for pressure
                disolvedOxygenCorrectedForTemp * (1 + c4 * pressure );

		return disolvedOxygenCorrectedForTempAndPress;
	}

	@Override
	public double[] computeValueFromInt(int[] integer) {
		// TODO to implement if we have to use the interface for the Rinko 
		return null;
	}

	@Override
	public String formatToHexFile(int channelIndx) {
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
		symbols.setDecimalSeparator('.');
		final NumberFormat formatter = new DecimalFormat("0.0000", symbols);
		String s = String.format(Locale.ENGLISH, "Calibration %2d: ", channelIndx);

		s += formatter.format(c0) + "\r\n";
		s += "                " + formatter.format(c1) + "\r\n";
		s += "                " + formatter.format(c2) + "\r\n";
		s += "                " + formatter.format(c3) + "\r\n";
		s += "                " + formatter.format(c4) + "\r\n";
		s += "                " + formatter.format(c5) + "\r\n";
		s += "                " + formatter.format(c6) + "\r\n";
		s += "                " + formatter.format(c7);
		return s;
	}

	@Override
	public double getCoef(int index) {
		// Index 6 and 7 are read by the two-point Rinko rescaling.
		return coefficients[index];
	}

	@Override
	public double[] getCoefficients() {
		// A copy is returned so callers cannot change the coefficients without going through
		// setCoef.
		return this.coefficients == null ? null : this.coefficients
				.clone();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IChannelType getType() {
		return type;
	}

	public void setCoef(int offset, Double value) {
		this.coefficients[offset] = value;
		// update class field
		this.c0 = coefficients[0];
		this.c1 = coefficients[1];
		this.c2 = coefficients[2];
		this.c3 = coefficients[3];
		this.c4 = coefficients[4];
		this.c5 = coefficients[5];
		this.c6 = coefficients[6];
		this.c7 = coefficients[7];
	}

	@Override
	public void setName(final String n) {
		this.name = n;
	}

	@Override
	public void setType(IChannelType type) {
		this.type = type;

	}

	@Override
	public String toString(String indent) {
		String s = indent + "Calibration\n";
		s += indent + "\tcoefficient 0: " + c0 + "\n";
		s += indent + "\tcoefficient 1: " + c1 + "\n";
		s += indent + "\tcoefficient 2: " + c2 + "\n";
		s += indent + "\tcoefficient 3: " + c3 + "\n";
		s += indent + "\tcoefficient 4: " + c4 + "\n";
		s += indent + "\tcoefficient 5: " + c5 + "\n";
		s += indent + "\tcoefficient 6: " + c6 + "\n";
		s += indent + "\tcoefficient 7: " + c7;
		return s;
	}

}
