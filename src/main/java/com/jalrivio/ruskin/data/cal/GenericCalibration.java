package com.jalrivio.ruskin.data.cal;

public class GenericCalibration extends AbstractCalibration {
	public GenericCalibration(final double c0, final double c1, final double c2, final double c3) {
		super(c0, c1, c2, c3);
	}

	public GenericCalibration(final double[] ds) {
		super(ds);
	}

    public GenericCalibration(double[] coofs, String name) {
        super(coofs, name);
    }

    /**
	 * @param calib is an array of calibration used to calibrate the logger
	 * @return this method convert an array of coefficient (ICalibration type)
	 *         to an array of Object.
	 */
	public static Object[] convertCalibrationToObject(final ICalibration[] calib) {
		final Object[] results = new Object[calib.length];
		for (int n = 0; n < calib.length; n++) {
			results[n] = calib[n].getCoefficients();
		}
		return results;
	}

	/**
	 * @param calib is an array of calibration to transform
	 * @return this method convert an array of coefficient (ICalibration type)
	 *         to an array of Object.
	 */
	public static Object[] convertCalibrationToObject2D(
			final ICalibration[] calib) {
		final Object[] results = new Object[calib.length];
		for (int n = 0; n < calib.length; n++) {
			results[n] = calib[n].getCoefficients();
		}
		return results;
	}

	/**
	 * Only the first element is read, as an array of rows with at least four Double values each.
	 */
	public static ICalibration[] convertObject2DToCalibration(final Object[] data) {
		final Object[] array = (Object[]) data[0];
		final ICalibration[] calibration = new ICalibration[array.length];
		for (int n = 0; n < array.length; n++) {
			final Object[] row = (Object[]) array[n];
			calibration[n] = new GenericCalibration(((Double) row[0])
					.doubleValue(), ((Double) row[1]).doubleValue(),
					((Double) row[2]).doubleValue(), ((Double) row[3])
							.doubleValue());
		}
		return calibration;

	}

	public static ICalibration[] convertObjectToCalibration(final Object[] rows) {
		final ICalibration[] calibration = new ICalibration[rows.length];
		for (int n = 0; n < rows.length; n++) {
			final Object[] row = (Object[]) rows[n];
			// Rows of exactly four values become generic calibrations; any other length is read as
			// eight Rinko coefficients and fails with fewer.
			if (row.length == 4) {
				calibration[n] = new GenericCalibration(((Double) row[0])
						.doubleValue(), ((Double) row[1]).doubleValue(),
						((Double) row[2]).doubleValue(), ((Double) row[3])
								.doubleValue());
			} else {
				calibration[n] = new RinkoDisolvedOxygenCalibration(
						((Double) row[0]).doubleValue(),
						((Double) row[1]).doubleValue(),
						((Double) row[2]).doubleValue(),
						((Double) row[3]).doubleValue(),
						((Double) row[4]).doubleValue(),
						((Double) row[5]).doubleValue(),
						((Double) row[6]).doubleValue(),
						((Double) row[7]).doubleValue());
			}
		}
		return calibration;
	}

	/**
	 * Compute a value from a temperature count obtained from an Rinko
	 * 
	 * @param eng_Rinko_temp:
	 *            value sent by the sensor with a dimension of 0.0001
	 *            resolution, so we have to divide this value by 10000
	 * @return a temperature expressed in Celsius
	 */
	@Override
	public double computeRinkoTempValueFromEng(final Double eng_Rinko_temp) {
		// Converts back to counts: 0.1234 becomes 1234. The cast truncates toward zero.
		final int raw_Rinko_temp = (int) (eng_Rinko_temp * 10000);
		double r = raw_Rinko_temp / 1.6777216E07;
		r = r * 5.0;
		return c0 + (c1 * r) + (c2 * Math.pow(r, 2)) + (c3 * Math.pow(r, 3));
	}

	@Override
	public double computeRinkoTempValueFromInt(final int integer) {

		// The count is scaled by 2^24 to a 0..1 ratio, then to 0..5.
		double r = integer / 1.6777216E07;
		r = r * 5.0;
		return c0 + (c1 * r) + (c2 * Math.pow(r, 2)) + (c3 * Math.pow(r, 3));
	}

	/**
	 * Computes the value from a hex string scaled to the 24 bit range.
	 */
	@Override
	public double computeValueFromHex(final String hex) {
		final double r = hexToInt(hex) / 1.6777216E07;
		return c0 + (c1 * r) + (c2 * Math.pow(r, 2)) + (c3 * Math.pow(r, 3));
	}

    @Override
    public double computeValueFromInt(final int value) {
        final double ratio = value / 1.6777216E07;
        return c0 + (c1 * ratio) + (c2 * Math.pow(ratio, 2)) + (c3 * Math.pow(ratio, 3));
    }
}
