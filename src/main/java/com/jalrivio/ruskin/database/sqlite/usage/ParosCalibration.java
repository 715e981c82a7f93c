/*
 * Keeps one Paroscientific sensor's calibration: a serial, a calibration instant in epoch
 * milliseconds, a pressure range and five Float coefficient arrays with default lengths U 1, Y 3,
 * C 3, D 2 and T 5. Named accessors such as getC2 or setT4 read or write a fixed index, while the
 * whole-array getters and setters, the array constructor and clone copy the arrays, so no two
 * instances share one. getPressureCoefficients and getTemperatureCoefficients repack the arrays
 * into two combined arrays, and getInsertString renders every field as a quoted, comma-separated
 * value list. equals and hashCode compare array contents.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.ruskin.common.TimeUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Holds the Paroscientific sensor calibration coefficients.
 *
 */
public class ParosCalibration implements Cloneable {

	// constant
	private static final TimeZone NORMALIZED_TIME_ZONE = TimeZone.getTimeZone("GMT");
	/**
	 * Identifies the sensor table for this type, and every instance returns it from getTableEnum.
	 */
	private static final SensorTableEnum TABLE_ENUM = SensorTableEnum.PAROS;
	private static final String DELIMITER = ", ";

	// fields
	private String serial = "0";

	/**
	 * Defaults to the moment of construction in epoch milliseconds, and the no-arg and serial-only
	 * constructors keep that value.
	 */
	private long calibrationDate = System.currentTimeMillis();

	private Double pressureRange = 2000.0d;

	/**
	 * The array lengths fix the indexes the named accessors may use. Reading or writing past them,
	 * for example calling getT5 after settCoeffs with a 4-element array, throws
	 * ArrayIndexOutOfBoundsException. The no-arg constructor leaves every element null.
	 */
	private Float[] uCoeffs = new Float[1];
	private Float[] yCoeffs = new Float[3];
	private Float[] cCoeffs = new Float[3];
	private Float[] dCoeffs = new Float[2];
	private Float[] tCoeffs = new Float[5];

	/**
	 * Create a new Paroscientific sensor calibration whose coefficients are not
	 * yet set.
	 */
	public ParosCalibration() {
	}

	/**
	 * Create a new Paroscientific sensor calibration with every coefficient set
	 * to 1.
	 *
	 * @param serial Serial number
	 */
	public ParosCalibration(String serial) {
		// Only the serial and the coefficients change here: calibrationDate stays at construction
		// time and pressureRange at 2000.0.
		this.serial = serial;
		Arrays.fill(uCoeffs, 1f);
		Arrays.fill(yCoeffs, 1f);
		Arrays.fill(cCoeffs, 1f);
		Arrays.fill(dCoeffs, 1f);
		Arrays.fill(tCoeffs, 1f);
	}

	/**
	 * Create a new Paroscientific sensor calibration containing all of the
	 * specified coefficients.
	 * 
	 * @param serial          Serial number
	 * @param calibrationDate Calibration date, in milliseconds
	 * @param pressureRange   Sensor pressure range
	 */
	public ParosCalibration(String serial, long calibrationDate, double pressureRange, Float u0, Float y1, Float y2,
			Float y3, Float c1, Float c2, Float c3, Float d1, Float d2, Float t1, Float t2, Float t3, Float t4, Float t5) {
		this.serial = serial;

		this.calibrationDate = calibrationDate;

		this.pressureRange = pressureRange;

		// Creates fresh arrays with the default lengths. The Float arguments are stored as given,
		// so a null coefficient stays null.
		this.uCoeffs = new Float[1];
		this.uCoeffs[0] = u0;

		this.yCoeffs = new Float[3];
		this.yCoeffs[0] = y1;
		this.yCoeffs[1] = y2;
		this.yCoeffs[2] = y3;

		this.cCoeffs = new Float[3];
		this.cCoeffs[0] = c1;
		this.cCoeffs[1] = c2;
		this.cCoeffs[2] = c3;

		this.dCoeffs = new Float[2];
		this.dCoeffs[0] = d1;
		this.dCoeffs[1] = d2;

		this.tCoeffs = new Float[5];
		this.tCoeffs[0] = t1;
		this.tCoeffs[1] = t2;
		this.tCoeffs[2] = t3;
		this.tCoeffs[3] = t4;
		this.tCoeffs[4] = t5;
	}

	/**
	 * Create a new Paroscientific sensor calibration containing all of the
	 * specified coefficients.
	 * 
	 * @param serial          Serial number
	 * @param calibrationDate Calibration date, in milliseconds
	 * @param pressureRange   Sensor pressure range
	 * @param uCoeffs         U temperature coefficients
	 * @param yCoeffs         Y temperature coefficients
	 * @param cCoeffs         C pressure coefficients
	 * @param dCoeffs         D pressure coefficients
	 * @param tCoeffs         T pressure coefficients
	 */
	public ParosCalibration(String serial, long calibrationDate, double pressureRange, Float[] uCoeffs, Float[] yCoeffs,
			Float[] cCoeffs, Float[] dCoeffs, Float[] tCoeffs) {
		super();
		this.serial = serial;
		this.calibrationDate = calibrationDate;
		this.pressureRange = pressureRange;
		// Copying each array means later edits to the caller's arrays do not reach this object.
		// The arrays keep whatever length they have, and a null array throws NullPointerException
		// here.
		this.uCoeffs = uCoeffs.clone();
		this.yCoeffs = yCoeffs.clone();
		this.cCoeffs = cCoeffs.clone();
		this.dCoeffs = dCoeffs.clone();
		this.tCoeffs = tCoeffs.clone();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies the fields by reference, so both objects would share the coefficient
		// arrays. Cloning each array afterwards lets setC1 on the copy leave the original
		// unchanged, and since Float elements are immutable, copying the array is enough.
		final ParosCalibration cal = (ParosCalibration) super.clone();
		cal.setSerial(this.serial);
		cal.setCalibrationDate(this.calibrationDate);
		cal.setPressureRange(this.pressureRange);
		cal.cCoeffs = this.cCoeffs.clone();
		cal.dCoeffs = this.dCoeffs.clone();
		cal.tCoeffs = this.tCoeffs.clone();
		cal.uCoeffs = this.uCoeffs.clone();
		cal.yCoeffs = this.yCoeffs.clone();
		return cal;
	}

	public Float getC1() {
		return cCoeffs[0];
	}

	public Float getC2() {
		return cCoeffs[1];
	}

	public Float getC3() {
		return cCoeffs[2];
	}

	public long getCalibrationDate() {
		return calibrationDate;
	}

	/**
	 * Get the calibration date of this sensor in the string format: {@code yyyyMMdd}.
	 * 
	 * @return the date in a string
	 */
	public String getCalibrationDateString() {
		// Passes GMT rather than the default zone, so the day written for a given calibrationDate
		// does not depend on the machine's zone setting.
		return TimeUtils.formatInstant("yyyyMMdd", calibrationDate, NORMALIZED_TIME_ZONE);
	}

	public Float[] getCCoeffs() {
		// Returns a copy, so changing it leaves this calibration untouched.
		return cCoeffs.clone();
	}

	public Float getD1() {
		return dCoeffs[0];
	}

	public Float getD2() {
		return dCoeffs[1];
	}

	public Float[] getDCoeffs() {
		return dCoeffs.clone();
	}

	/**
	 * Builds a list of 18 values: an unquoted null first, then serial, calibrationDate and
	 * pressureRange, then the 14 coefficients in U0, Y1-Y3, C1-C3, D1-D2, T1-T5 order, each
	 * single-quoted by s. With serial A1, date 5, range 2000.0 and all coefficients 1f, the result
	 * starts null, 'A1', '5', '2000.0', '1.0'. A null coefficient becomes the text 'null'.
	 */
	public String getInsertString() {
		final String U0 = s(getU0());
		final String Y1 = s(getY1());
		final String Y2 = s(getY2());
		final String Y3 = s(getY3());
		final String C1 = s(getC1());
		final String C2 = s(getC2());
		final String C3 = s(getC3());
		final String D1 = s(getD1());
		final String D2 = s(getD2());
		final String T1 = s(getT1());
		final String T2 = s(getT2());
		final String T3 = s(getT3());
		final String T4 = s(getT4());
		final String T5 = s(getT5());
		// Create string
		final String s = "null" + DELIMITER + s(this.serial) + DELIMITER + s(this.calibrationDate) + DELIMITER
				+ s(this.pressureRange) + DELIMITER + U0 + DELIMITER + Y1 + DELIMITER + Y2 + DELIMITER + Y3 + DELIMITER
				+ C1 + DELIMITER + C2 + DELIMITER + C3 + DELIMITER + D1 + DELIMITER + D2 + DELIMITER + T1 + DELIMITER
				+ T2 + DELIMITER + T3 + DELIMITER + T4 + DELIMITER + T5;
		return s;
	}

	public Float[] getPressureCoefficients() {
		// With the default arrays the length is C + D + T + 1 = 11, laid out as U0 at 0, C1-C3 at
		// 1-3, D1-D2 at 4-5 and T1-T5 at 6-10. Only uCoeffs[0] is taken, and Y is left out.
		final Float[] pCoeffs = new Float[this.cCoeffs.length + this.dCoeffs.length + this.tCoeffs.length + 1];
		int i = 0;
		pCoeffs[i++] = this.uCoeffs[0];
		for (final Float cCoeff : this.cCoeffs) {
			pCoeffs[i++] = cCoeff;
		}
		for (final Float dCoeff : this.dCoeffs) {
			pCoeffs[i++] = dCoeff;
		}
		for (final Float tCoeff : this.tCoeffs) {
			pCoeffs[i++] = tCoeff;
		}
		return pCoeffs;
	}

	public Double getPressureRange() {
		return pressureRange;
	}

	public String getSerial() {
		return serial;
	}

	public Float getT1() {
		return tCoeffs[0];
	}

	public Float getT2() {
		return tCoeffs[1];
	}

	public Float getT3() {
		return tCoeffs[2];
	}

	public Float getT4() {
		return tCoeffs[3];
	}

	public Float getT5() {
		return tCoeffs[4];
	}

	public SensorTableEnum getTableEnum() {
		return TABLE_ENUM;
	}

	public Float[] getTCoeffs() {
		return tCoeffs.clone();
	}

	public Float[] getTemperatureCoefficients() {
		// This local tCoeffs shadows the field of the same name. It holds U followed by Y, which
		// with the default lengths is 4 entries: U0, Y1, Y2, Y3.
		final Float[] tCoeffs = new Float[this.uCoeffs.length + this.yCoeffs.length];
		int i = 0;
		for (final Float uCoeff : this.uCoeffs) {
			tCoeffs[i++] = uCoeff;
		}
		for (final Float yCoeff : this.yCoeffs) {
			tCoeffs[i++] = yCoeff;
		}
		return tCoeffs;
	}

	public Float getU0() {
		return uCoeffs[0];
	}

	public Float[] getUCoeffs() {
		return uCoeffs.clone();
	}

	public Float getY1() {
		return yCoeffs[0];
	}

	public Float getY2() {
		return yCoeffs[1];
	}

	public Float getY3() {
		return yCoeffs[2];
	}

	public Float[] getYCoeffs() {
		return yCoeffs.clone();
	}

	/**
	 * Ensures the {@link ParosCalibration} is complete.
	 * 
	 * @return true if the serial and all coefficient arrays are set.
	 */
	public Boolean isComplete() {
		// Checks only that the serial and the five arrays are non-null. Null elements inside the
		// arrays, as left by the no-arg constructor, still count as complete.
		if (this.serial != null && this.cCoeffs != null && this.dCoeffs != null && this.tCoeffs != null
				&& this.uCoeffs != null && this.yCoeffs != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * All three overloads wrap the value's string form in single quotes, and a null argument gives
	 * 'null'. Java picks the overload by static type: serial uses s(String) and pressureRange uses
	 * s(Double), while calibrationDate boxes to Long and, like the Float getters, uses s(Object).
	 */
	public String s(Double s) {
		return "'" + s + "'";
	}

	public String s(Object s) {
		return "'" + s + "'";
	}

	public String s(String s) {
		return "'" + s + "'";
	}

	public void setC1(Float c1) {
		// Writes into this object's own array, which no other instance shares because the array
		// setters and clone copy.
		this.cCoeffs[0] = c1;
	}

	public void setC2(Float c2) {
		this.cCoeffs[1] = c2;
	}

	public void setC3(Float c3) {
		this.cCoeffs[2] = c3;
	}

	public void setCalibrationDate(long calibrationDate) {
		this.calibrationDate = calibrationDate;
	}

	public void setcCoeffs(Float[] cCoeffs) {
		// Stores a copy at the given length, and the named C accessors then need at least 3
		// elements.
		this.cCoeffs = cCoeffs.clone();
	}

	public void setD1(Float d1) {
		this.dCoeffs[0] = d1;
	}

	public void setD2(Float d2) {
		this.dCoeffs[1] = d2;
	}

	public void setdCoeffs(Float[] dCoeffs) {
		this.dCoeffs = dCoeffs.clone();
	}

	public void setPressureRange(double pressureRange) {
		this.pressureRange = pressureRange;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setT1(Float t1) {
		this.tCoeffs[0] = t1;
	}

	public void setT2(Float t2) {
		this.tCoeffs[1] = t2;
	}

	public void setT3(Float t3) {
		this.tCoeffs[2] = t3;
	}

	public void setT4(Float t4) {
		this.tCoeffs[3] = t4;
	}

	public void setT5(Float t5) {
		this.tCoeffs[4] = t5;
	}

	public void settCoeffs(Float[] tCoeffs) {
		this.tCoeffs = tCoeffs.clone();
	}

	public void setU0(Float u0) {
		this.uCoeffs[0] = u0;
	}

	public void setuCoeffs(Float[] uCoeffs) {
		this.uCoeffs = uCoeffs.clone();
	}

	public void setY1(Float y1) {
		this.yCoeffs[0] = y1;
	}

	public void setY2(Float y2) {
		this.yCoeffs[1] = y2;
	}

	public void setY3(Float y3) {
		this.yCoeffs[2] = y3;
	}

	public void setyCoeffs(Float[] yCoeffs) {
		this.yCoeffs = yCoeffs.clone();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the arrays by content, as equals compares them, so calibrations that are equal by
		// content get the same hash.
		result = prime * result + Arrays.hashCode(cCoeffs);
		result = prime * result + Arrays.hashCode(dCoeffs);
		result = prime * result + Arrays.hashCode(tCoeffs);
		result = prime * result + Arrays.hashCode(uCoeffs);
		result = prime * result + Arrays.hashCode(yCoeffs);
		result = prime * result + Objects.hash(calibrationDate, pressureRange, serial);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ParosCalibration)) {
			return false;
		}
		final ParosCalibration other = (ParosCalibration) obj;
		// Compares the arrays element by element and pressureRange through Objects.equals on the
		// boxed Double. Because the test uses instanceof, an instance of a subclass can compare
		// equal.
		if (Arrays.equals(cCoeffs, other.cCoeffs) && calibrationDate == other.calibrationDate
				&& Arrays.equals(dCoeffs, other.dCoeffs) && Objects.equals(pressureRange, other.pressureRange)
				&& Objects.equals(serial, other.serial) && Arrays.equals(tCoeffs, other.tCoeffs)
				&& Arrays.equals(uCoeffs, other.uCoeffs) && Arrays.equals(yCoeffs, other.yCoeffs)) {
			return true;
		}
		return false;
	}
}
