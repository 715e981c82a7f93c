/*
 * Converts calibration records field by field between the local ParosCalibration type and two
 * remote record types, Paros__c and Sensor__c. Each record carries the serial as its name, a
 * calibration date, a pressure value and fourteen coefficients. Local dates are epoch milliseconds
 * and remote dates are Calendars, so each direction converts between them. Going out, coefficients
 * are unboxed to double and must be non-null; coming back, each is narrowed to float and a null
 * one becomes 0. The methods are static, keep no state and need no call order.
 */
package com.jalrivio.ruskin.data.database;

import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;
import com.sforce.soap.enterprise.sobject.Paros__c;
import com.sforce.soap.enterprise.sobject.Sensor__c;

import java.util.Calendar;
import java.util.Date;

public class ParosToParosCalibrationConversion
{
	/**
	 * Builds a new Paros__c from a local calibration. Every coefficient getter must return
	 * non-null, since each result is unboxed with doubleValue().
	 */
	public static Paros__c getParos__c(ParosCalibration paros)
	{
		Paros__c paros__c = new Paros__c();
		// The stored date is epoch milliseconds, and wrapping it in a Date and then a Calendar
		// keeps the same instant. For example, 0 becomes midnight 1 January 1970 UTC, though the
		// Calendar carries the default time zone.
		Calendar calCalibrationDate = Calendar.getInstance();
		Date dateCalibrationDate = new Date();
		dateCalibrationDate.setTime(paros.getCalibrationDate());
		calCalibrationDate.setTime(dateCalibrationDate);
		
		paros__c.setName(paros.getSerial());
		paros__c.setCalibration_date__c(calCalibrationDate);
		paros__c.setPressure_range__c(paros.getPressureRange());
		paros__c.setU0__c(paros.getU0().doubleValue());
		paros__c.setY1__c(paros.getY1().doubleValue());
		paros__c.setY2__c(paros.getY2().doubleValue());
		paros__c.setY3__c(paros.getY3().doubleValue());
		paros__c.setC1__c(paros.getC1().doubleValue());
		paros__c.setC2__c(paros.getC2().doubleValue());
		paros__c.setC3__c(paros.getC3().doubleValue());
		paros__c.setD1__c(paros.getD1().doubleValue());
		paros__c.setD2__c(paros.getD2().doubleValue());
		paros__c.setT1__c(paros.getT1().doubleValue());
		paros__c.setT2__c(paros.getT2().doubleValue());
		paros__c.setT3__c(paros.getT3().doubleValue());
		paros__c.setT4__c(paros.getT4().doubleValue());
		paros__c.setT5__c(paros.getT5().doubleValue());

		return paros__c;
	}
	
	/**
	 * Reverses getParos__c. The calibration date is read without a null check, so the remote
	 * record must carry one, and Calendar.getTime().getTime() yields epoch milliseconds again.
	 * Coefficients come back as float, so a round trip can lose precision: a coefficient of
	 * 1.23456789012 returns as about 1.2345679.
	 */
	public static ParosCalibration getParosCalibration(Paros__c paros)
	{
		return new ParosCalibration(
			paros.getName(),
			paros.getCalibration_date__c().getTime().getTime(),
			paros.getPressure_range__c(),
			(paros.getU0__c() == null ? (float) 0.0 : paros.getU0__c().floatValue()),
			(paros.getY1__c() == null ? (float) 0.0 : paros.getY1__c().floatValue()),
			(paros.getY2__c() == null ? (float) 0.0 : paros.getY2__c().floatValue()),
			(paros.getY3__c() == null ? (float) 0.0 : paros.getY3__c().floatValue()),
			(paros.getC1__c() == null ? (float) 0.0 : paros.getC1__c().floatValue()),
			(paros.getC2__c() == null ? (float) 0.0 : paros.getC2__c().floatValue()),
			(paros.getC3__c() == null ? (float) 0.0 : paros.getC3__c().floatValue()),
			(paros.getD1__c() == null ? (float) 0.0 : paros.getD1__c().floatValue()),
			(paros.getD2__c() == null ? (float) 0.0 : paros.getD2__c().floatValue()),
			(paros.getT1__c() == null ? (float) 0.0 : paros.getT1__c().floatValue()),
			(paros.getT2__c() == null ? (float) 0.0 : paros.getT2__c().floatValue()),
			(paros.getT3__c() == null ? (float) 0.0 : paros.getT3__c().floatValue()),
			(paros.getT4__c() == null ? (float) 0.0 : paros.getT4__c().floatValue()),
			(paros.getT5__c() == null ? (float) 0.0 : paros.getT5__c().floatValue()));
	}
	
	
	
	
	/**
	 * Reads the same coefficients from a Sensor__c, whose manufacturer calibration date and
	 * pressure rating stand in for calibration date and pressure range. Unlike the Paros__c
	 * overload, a missing date becomes 0 (the epoch instant) and a missing pressure rating becomes
	 * 0.0, so a sparse Sensor__c still converts.
	 */
	public static ParosCalibration getParosCalibration(Sensor__c sensor)
	{
		return new ParosCalibration(
			sensor.getName(),
			(sensor.getManufacturerCalibrationDate__c() == null ? 0 : sensor.getManufacturerCalibrationDate__c().getTime().getTime()),
			(sensor.getPressure_rating__c() == null ? 0.0 : sensor.getPressure_rating__c().doubleValue()),
			(sensor.getU0__c() == null ? (float) 0.0 : sensor.getU0__c().floatValue()),
			(sensor.getY1__c() == null ? (float) 0.0 : sensor.getY1__c().floatValue()),
			(sensor.getY2__c() == null ? (float) 0.0 : sensor.getY2__c().floatValue()),
			(sensor.getY3__c() == null ? (float) 0.0 : sensor.getY3__c().floatValue()),
			(sensor.getC1__c() == null ? (float) 0.0 : sensor.getC1__c().floatValue()),
			(sensor.getC2__c() == null ? (float) 0.0 : sensor.getC2__c().floatValue()),
			(sensor.getC3__c() == null ? (float) 0.0 : sensor.getC3__c().floatValue()),
			(sensor.getD1__c() == null ? (float) 0.0 : sensor.getD1__c().floatValue()),
			(sensor.getD2__c() == null ? (float) 0.0 : sensor.getD2__c().floatValue()),
			(sensor.getT1__c() == null ? (float) 0.0 : sensor.getT1__c().floatValue()),
			(sensor.getT2__c() == null ? (float) 0.0 : sensor.getT2__c().floatValue()),
			(sensor.getT3__c() == null ? (float) 0.0 : sensor.getT3__c().floatValue()),
			(sensor.getT4__c() == null ? (float) 0.0 : sensor.getT4__c().floatValue()),
			(sensor.getT5__c() == null ? (float) 0.0 : sensor.getT5__c().floatValue()));
	}
	
	/**
	 * Mirror of the Sensor__c reader, mapping the same fields in the opposite direction. It has
	 * the same non-null requirement on every coefficient and the same millisecond-to-Calendar date
	 * step as getParos__c.
	 */
	public static Sensor__c getSensor__c(ParosCalibration calibration)
	{
		Sensor__c sensor__c = new Sensor__c();
		Calendar calCalibrationDate = Calendar.getInstance();
		Date dateCalibrationDate = new Date();
		dateCalibrationDate.setTime(calibration.getCalibrationDate());
		calCalibrationDate.setTime(dateCalibrationDate);
		
		sensor__c.setName(calibration.getSerial());
		sensor__c.setManufacturerCalibrationDate__c(calCalibrationDate);
		sensor__c.setPressure_rating__c(calibration.getPressureRange());
		sensor__c.setU0__c(calibration.getU0().doubleValue());
		sensor__c.setY1__c(calibration.getY1().doubleValue());
		sensor__c.setY2__c(calibration.getY2().doubleValue());
		sensor__c.setY3__c(calibration.getY3().doubleValue());
		sensor__c.setC1__c(calibration.getC1().doubleValue());
		sensor__c.setC2__c(calibration.getC2().doubleValue());
		sensor__c.setC3__c(calibration.getC3().doubleValue());
		sensor__c.setD1__c(calibration.getD1().doubleValue());
		sensor__c.setD2__c(calibration.getD2().doubleValue());
		sensor__c.setT1__c(calibration.getT1().doubleValue());
		sensor__c.setT2__c(calibration.getT2().doubleValue());
		sensor__c.setT3__c(calibration.getT3().doubleValue());
		sensor__c.setT4__c(calibration.getT4().doubleValue());
		sensor__c.setT5__c(calibration.getT5().doubleValue());

		return sensor__c;
	}
}
