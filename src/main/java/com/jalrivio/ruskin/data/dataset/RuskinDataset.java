/*
 * Holds one instrument dataset: lists of raw, measured and derived channels, plus logger metadata,
 * events and errors, and computes derived oceanographic quantities from the measured channels.
 * addChannel takes in channels and keeps a raw twin for each measured one. initializeTypes then
 * records which sensor types are present, where their channels sit, and default atmospheric
 * pressure and density. deriveChannels builds whole derived series sample by sample, matching
 * samples across channels by index. For streamed data, updateDerivedChannelSamples and
 * updateMS310DerivedChannelSamples append values for only the newest samples to derived channels
 * that already exist. The compute methods evaluate formulas, reading preferences and calibration
 * fields as inputs, and computeDepth also caches default values into the dataset.
 */
package com.jalrivio.ruskin.data.dataset;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.filereaders.LiveRSKDBReader;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.IOProgressListener;
import com.jalrivio.ruskin.data.io.event.RuskinError;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.logger2.dataset.SoSType;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.region.ProfileRegion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jfree.chart.util.HexNumberFormat;
import org.jfree.data.xy.XYDataItem;

/**
 * The Ruskin dataset. This one class handles everything to do with representing the dataset.
 */
public class RuskinDataset implements IDataset
{
	// Logger.
	private static final Logger LOG;
	static
	{
		LOG = Logger.getLogger(RuskinDataset.class);
	}

	/**
	 * Channel types looked up once, at class load, from the shared ChannelMap. initializeTypes
	 * compares the dataset's engineering types against them with equals to decide which sensors
	 * are present.
	 */
	private static final IChannelType P_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.PRESSURE.getKey());
	private static final IChannelType C_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey());
	private static final IChannelType S_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey());
	private static final IChannelType T_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.TEMPERATURE.getKey());
	private static final IChannelType J_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey());
	private static final IChannelType D_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey());

	private static final IChannelType RINKO_D_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey());
	private static final IChannelType RINKO_T_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.RINKO_TEMPERATURE.getKey());

	/**
	 * Types of the conductivity-correction derived channels, one per conductivity sensor kind.
	 * They are found by position in getDerivedTypes rather than through a presence flag.
	 */
	private static final IChannelType S_COND_CORR_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITY_CORRECTION_S.getKey());
	private static final IChannelType C_COND_CORR_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.CONDUCTIVITY_CORRECTION_C.getKey());

	/**
	 * Density anomaly and optode compensation reuse an existing derived channel of this type
	 * instead of recomputing salinity.
	 */
	private static final IChannelType SAL_TYPE = ChannelMap.getInstance().get(ChannelKeyEnum.SALINITY.getKey());

	/**
	 * addChannel grows the measured and raw lists together, so index n in one matches index n in
	 * the other, and derived channels have no raw counterpart. The engineering view lists measured
	 * channels first and derived channels after them, so a measured index is also a valid
	 * engineering index.
	 */
	protected List<IRuskinChannel> rawChannels;
	protected List<IRuskinChannel> measuredChannels;
	protected List<IRuskinChannel> derivedChannels;
	/**
	 * Read by computeCondCor. Entry 0 multiplies the temperature offset in the denominator, entry
	 * 1 multiplies it in the numerator, entry 2 is subtracted from temperature, and entry 3
	 * multiplies pressure. The setter and the getter both copy the array.
	 */
	private Double[] condCorrCoefficients;
	private List<RuskinEvent> timestamps;
	private List<RuskinError> errors;
	private List<RuskinEvent> bstEvents;
	private final List<IBurst> bursts;
	
	/**
	 * Package-visible, and setBreaks may replace it wholesale, even with null, which getBreaks
	 * turns into an empty list.
	 */
	List<Interval> timeBreaks = new ArrayList<Interval>();
	
	private boolean isInstrumentEU = true;
	
	private String loggerModel; 
	private String loggerPartNumber;
	private Integer loggerSerial;
	private FirmwareVersion loggerFirmware;
	private String loggerMemoryType;

	
	/**
	 * Built per instance from the Ruskin.fullversion system property. When the property is absent,
	 * string concatenation puts the text null inside the parentheses.
	 */
	protected String version = "  (Ruskin version number - " + System.getProperty("Ruskin.fullversion")
			+ ")";
	private String averaging = "NONE";
	private String loggerStart = "";
	private String extendedDataRange = "";
	private String comment = "";
	/**
	 * Position of the first channel value within each text record handled by
	 * updateDatasetEngineeringChannels.
	 */
	private int offset;
	private long hostTime;

	private long loggerTime;
	private long loggerTimeDrift;
	private long loggingStart;
	private long loggingEnd;
	private long samplePeriod;
	private boolean isProfiling;
	private int nSamples;
	private String mode;
	private boolean isSimulated;
	private String filename;
	private int nBytesInMemoryHeader;
	private int waveBurstSampleRate;
	private long waveBurstSamplingPeriod;
	private int waveBurstSampleLength;
	private float loggerHeight;
	/**
	 * setMemoryImage copies into this array and getMemoryImage hands out a copy, so callers never
	 * hold this array itself.
	 */
	private int[] memoryimage;

	/**
	 * atmPressure and waterDensity stay null until a setter runs or until computeDepth,
	 * initializeTypes or updateDerivedChannelSamples fills them from preferences. latitude and
	 * longitude stay null, and their getters fall back to preferences instead.
	 */
	protected Float atmPressure = null;
	protected Float waterDensity = null;
	protected Float latitude = null;
	protected Float longitude = null;
	protected transient IOProgressListener progressListener = null;
	private String path;
	protected TimeZone normalizedTimeZone = TimeZone.getTimeZone("UTC");
	private boolean hasWaveData;
	/**
	 * Window size actually used by the most recent averaging pass in
	 * updateMS310DerivedChannelSamples. It can be smaller than the requested size when the window
	 * meets a null sample or the start of the series.
	 */
	Integer sampleRateAVG;
	/**
	 * Calibration inputs for computeCondRatio. They are unboxed there, so they must be set before
	 * it runs.
	 */
	Double referenceTemperature;
	Double temperatureSlopeDriftCorrection;
	Double temperatureZeroDriftCorrection;
	private boolean simplifiedDepthCalculation;
	private int nStreamedSamples;
	private String cruise = "C1";
	private String station = "S1";
	/**
	 * Sensor-presence flags and first-channel positions, valid only after initializeTypes. The
	 * derivation code reads them instead of searching the channel lists for every sample.
	 */
	private boolean containsPType;
	private boolean containsCType;
	private boolean containsSType;
	private boolean containsTType;
	private boolean containsJType;
	private boolean containsDType;
	private boolean containsRinkoDType;
	private boolean containsRinkoTType;
	private int indexPType;
	private int indexCType;
	private int indexSType;
	private int indexTType;
	private int indexJType;
	private int indexDType;
	private int indexRinkoDType;
	private int indexRinkoTType;
	/**
	 * Divisor applied to raw conductivity before computeSalinity. It is 1 by default and becomes
	 * 1000 once initializeTypes finds an electrode conductivity channel, so 42914 becomes 42.914.
	 */
	private int conductivityConversionFactor = 1;
	/**
	 * Read from preferences when the dataset is constructed, so later preference changes do not
	 * reach these values. Atmospheric pressure and density, by contrast, are re-read by several
	 * methods.
	 */
	private final double rbrTempRinkoTempDriftConst = RBRPreferences.getCoefficientForRinkoDissolvedOxygenUsingRBRTemperature();
	private final double noSensor_Temperature = RBRPreferences.getTemperatureWhenNoSensor();
	private final double noSensor_Pressure_Hydrostatic = RBRPreferences.getHydrostaticPressure();
	private final double noSensor_Salinity = RBRPreferences.getSalinityWhenNoSensor();

	/**
	 * Channel references cached by initializeTypes. getPressure, getTemperature and
	 * performDataCompensation read samples through them by index.
	 */
	private MeasuredChannel pressureChannel;
	private MeasuredChannel temperatureChannel;
	private MeasuredChannel rinkoTemperatureChannel;
	private MeasuredChannel optodeChannel;
	private MeasuredChannel conductivityChannel;
	/**
	 * Keeps deriveChannels and performDataCompensation from re-running initializeTypes. After
	 * channels are added or removed, call setAreTypesInitialized(false) so the flags and indices
	 * are computed again.
	 */
	protected boolean areTypesInitialized = false;
	private boolean streaming;
	private long fetchingRate;
	private boolean isLive = false;
	private RskFile rskFileManager;
	
	
	protected int id;

	/**
	 * Creates a new RuskinDataset object.
	 */
	public RuskinDataset()
	{
		// Every list starts empty and non-null except bstEvents, which stays null until
		// setBstEvents.
		rawChannels = new ArrayList<IRuskinChannel>();
		measuredChannels = new ArrayList<IRuskinChannel>();
		derivedChannels = new ArrayList<IRuskinChannel>();
		timestamps = new ArrayList<RuskinEvent>();
		errors = new ArrayList<RuskinError>();
		bursts = new ArrayList<IBurst>();
	}

	/**
	 * Creates a new RuskinDataset object.
	 */
	public RuskinDataset(MeasuredChannel channel)
	{
		// The list setup runs first. The supplied channel then goes only into the measured list,
		// so no raw twin is created the way addChannel would create one.
		this();
		measuredChannels.add(channel);
	}

	@Override
	public void addChannel(IRuskinChannel channel)
	{
		// A measured channel gets a RawChannel of the same type and key appended in the same step,
		// which keeps the raw and measured lists aligned by index. Every other kind of channel
		// counts as derived.
		if(channel instanceof MeasuredChannel)
		{
			measuredChannels.add(channel);
			
			RawChannel raw = new RawChannel(channel.getType());
			raw.setKey(((MeasuredChannel)channel).getKey());
			rawChannels.add(raw);
		}
		else derivedChannels.add(channel);
	}

	@Override
	public void addErrors(List<RuskinError> newErrors)
	{
		// When the error list is null, the given list object itself is adopted, so later additions
		// change the caller's list. Otherwise the entries are appended.
		if(errors == null)
			setErrors(newErrors);

		else
			errors.addAll(newErrors);
	}

	public void addTimestamps(List<RuskinEvent> newTimestamps)
	{
		// Follows the same rule as addErrors: adopt the given list when none exists, otherwise
		// append to the current one.
		if(timestamps == null)
			setTimestamps(newTimestamps);

		else
			timestamps.addAll(newTimestamps);
	}

	/**
	 * Empties all three channel lists but leaves the presence flags and cached channel references
	 * untouched, and they stay stale until initializeTypes runs again.
	 */
	public void clearChannels()
	{
		rawChannels.clear();
		measuredChannels.clear();
		derivedChannels.clear();
	}

	@Override
	public void clearNStreamedSamples()
	{
		nStreamedSamples = 0;
	}

	@Override
	public void close()
	{
		clearChannels();
	}

	/**
	 * Compute conductivity correction value using input parameters.
	 */
	public Double computeCondCor(Double pressure, Double temperature, Double conductivity)
	{
		Double condCor = null;
		// Works on a copy of the coefficients, which must be set with at least four entries before
		// this is called.
		Double[] condCorrCoefficients = getCondCorrCoefficients();
		double atmoPress = RBRPreferences.getAtmosphericPressure();
		double hydroPress = RBRPreferences.getHydrostaticPressure();
		double normTemp = temperature - condCorrCoefficients[2];

		double normPressure;
		// With no pressure sample, the hydrostatic preference is used directly as the pressure
		// offset. A real pressure has the atmospheric preference subtracted.
		if (pressure == null) {
		    normPressure = hydroPress;
		} else {
		    normPressure = pressure - atmoPress;
		}
		
		// The result is (C - k1*dT) / (1 + k0*dT + k3*dP) with dT = T - k2. Example: k = {0.01,
		// 0.1, 20, 0}, conductivity 50 and temperature 25 give dT 5, numerator 49.5, denominator
		// 1.05 and a result of about 47.14.
		Double numerator   = conductivity - (condCorrCoefficients[1] * normTemp);
		Double denominator = 1.0 + (condCorrCoefficients[0] * normTemp) + (condCorrCoefficients[3] * normPressure);
		
		condCor = numerator / denominator;

		return condCor;
	}

	/**
	 * Compute conductivity ratio using input parameters.
	 */
	public Double computeCondRatio(Double condSample, Double condStandard, Double temperature)
	{
		// Returns null when either conductivity is missing. Otherwise it returns (Rt - zero*(T -
		// Tref)) / (1 + slope*(T - Tref)), so at T = Tref the result is just the ratio, and 40/40
		// gives 1.0.
		if(condSample != null && condStandard != null)
		{
			Double rt = condSample / condStandard;
			return (rt - temperatureZeroDriftCorrection * (temperature - referenceTemperature)) / (1 + temperatureSlopeDriftCorrection * (temperature - referenceTemperature));
		}

		return null;
	}

	/**
	 * Compute density anomaly using a number of parameters.
	 */
	public Double computeDensityAnomaly(double sal, double temp, double pres)
	{
		// Index 0 of each power array is set to 1 further down, so p[0], s[0] and t[0] act as the
		// constant term of every polynomial. s[2] holds S squared and s[3] holds S to the power
		// 1.5.
		double[] t = new double[6]; //temperature
		double[] s = new double[4]; //salinity
		double[] p = new double[4]; //pressure (bars)

		double a[] = {999.842594, 0.06793952, -0.00909529, 0.0001001685, -0.000001120083, 0.000000006536662};//*p[0]
		double b[] = {0.824493, -0.0040899, 0.000076438, -0.00000082467, 0.0000000053875}; //*s[1]
		double c[] = {-0.00572466, 0.00010227, -0.0000016546}; //*s[3]
		double e[] = {19652.21, 148.4206, -2.327105, 0.01360477, -0.00005155288};//*p[0]
		double f[] = {54.6746, -0.603459, 0.0109987, -0.00006167}; //*s[1]
		double h[] = {3.239908, 0.00143713, 0.000116092, -0.000000577905}; //*p[1]
		double g[] = {0.07944, 0.016483, -0.00053009}; //*s[3]

		double i[] = {0.0022838, -0.000010981, -0.0000016078}; //*s[1]
		double k[] = {0.0000850935, -0.00000612293, 0.000000052787}; //*p[1]
		double m[] = {-0.00000099348, 0.000000020816, 0.00000000091697}; //*p[1]*s[1]

		// Each range check returns NaN before any arithmetic, and callers store that NaN as the
		// channel value. Callers pass pressure with atmospheric pressure already removed.
		if(pres < 0 || pres > 10000) // check for out-of-range and return 
		{
			LOG.trace(String.format("Not calculating density anomaly: pressure out of range [0,10000]: %f", pres));
			return Double.NaN;
		}
		if (sal < 0 || sal > 42)
		{
			LOG.trace(String.format("Not calculating density anomaly: salinity out of range [0,42]: %f", sal));
			return Double.NaN;
		}
		if (temp < -2 || temp > 40)
		{
			LOG.trace(String.format("Not calculating density anomaly: temperature out of range [-2,40]: %f", temp));
			return Double.NaN;
		}
		// Temperature gets the same 1.00024 scaling that computeSalinity applies, and pressure is
		// divided by 10, so 100 becomes 10 in p[1].
		t[1] = temp * 1.00024;
		t[2] = t[1] * t[1];
		t[3] = t[2] * t[1];
		t[4] = t[3] * t[1];
		t[5] = t[4] * t[1];

		p[1] = (pres / 10);
		p[2] = p[1] * p[1]; //small p values
		s[1] = sal;
		s[3] = Math.pow(sal, 1.5);
		s[2] = sal * sal;

		s[0] = p[0] = t[0] = 1;

		// A and B are the pressure terms of the modulus KStp used in roStp = roSt0 / (1 - p/KStp).
		// At zero pressure the divisor is 1, so roStp equals roSt0.
		double AW = h[0] * p[0] + h[1] * t[1] + h[2] * t[2] + h[3] * t[3];
		double BW = k[0] * p[0] + k[1] * t[1] + k[2] * t[2];
		double A = AW + (i[0] * p[0] + i[1] * t[1] + i[2] * t[2]) * s[1] + (0.000191075 * s[3]);
		double B = BW + (m[0] * p[0] + m[1] * t[1] + m[2] * t[2]) * s[1];

		double KW = e[0] * p[0] + e[1] * t[1] + e[2] * t[2] + e[3] * t[3] + e[4] * t[4];
		double KSt0 = KW + (f[0] * p[0] + f[1] * t[1] + f[2] * t[2] + f[3] * t[3]) * s[1] + (g[0] * p[0] + g[1] * t[1] + g[2] * t[2])
				* s[3];
		double KStp = KSt0 + A * p[1] + B * p[2];

		double roW = a[0] * p[0] + a[1] * t[1] + a[2] * t[2] + a[3] * t[3] + a[4] * t[4] + a[5] * t[5];
		double roSt0 = roW
				+ (b[0] * p[0] + b[1] * t[1] + b[2] * t[2] + b[3] * t[3] + b[4] * t[4]) * s[1] + (c[0] * p[0] + c[1] * t[1] + c[2]
				* t[2]) * s[3] + 0.00048314 * s[2];
		double roStp = roSt0 / (1 - (p[1] / KStp));

		// The anomaly is density minus 1000. Worked case: salinity 0, temperature 0 and pressure 0
		// leave only a[0], so the result is 999.842594 - 1000 = -0.157406.
		return roStp - 1000;
	}

	@Override
	public double computeDepth(double pres)
	{
		double depth;

		// Missing atmospheric pressure or density is cached into the fields from preferences on
		// first use. This method therefore changes dataset state, and later calls keep the cached
		// values even after preferences change.
		if(atmPressure == null)
		    atmPressure = (float) RBRPreferences.getAtmosphericPressure();

		pres -= atmPressure;

		if(waterDensity == null)
		    waterDensity= (float) RBRPreferences.getDensity();

		// The mode comes from the preference, not from the simplifiedDepthCalculation field.
		// Simple mode example: 20.1325 with atmosphere 10.1325 and density 1.0 gives 10 /
		// 0.980665, about 10.197.
		if(RBRPreferences.isSimpleDepthCalculationEnabled())
		    depth = pres / (waterDensity * 0.980665); // Simple conversion from db to m
		else
		{
			// Latitude comes from the field, or from the preference when the field is unset.
			// Gravity is derived from the squared sine of latitude, and depth is a polynomial in
			// pressure divided by that gravity.
			double x = Math.sin(getLatitude() * Math.PI / 180.0);		// latitude in radians
			x *= x;
			double g = 9.780318 * (1.0 + (0.0052788 + 2.36E-5 * x) * x);	// acc. grav. at latitude
			g += 1.092E-6 * pres;										// add effect of pressure on g
			depth = (((-1.82E-15 * pres + 2.279E-10) * pres + -2.2512E-5) * pres + 9.72659) * pres / g;
		}

		return depth;
	}

	private double computeExtendedRangeSalinity(double bigRt, double temp)
	{
		// Reached only from computeSalinity, for micro salinometers whose ratio exceeds 1.2, with
		// temperature already scaled by 1.00024. At ratio 1 the correction term vanishes and the
		// result is 35.
		double[] a = new double[10];
		a[0] = 7.737;
		a[1] = -9.819;
		a[2] = 0.03473;
		a[3] = 8.663;
		a[4] = -0.1001;
		a[5] = 0.003188;
		a[6] = -2.625;
		a[7] = 0.0482;
		a[8] = -0.0006682;
		a[9] = -4.655e-005;
		return 35*bigRt + bigRt*(bigRt-1)*(a[0] + a[1]*bigRt + a[2]*temp + a[3]*Math.pow(bigRt, 2) + a[4]*bigRt*temp + a[5]*Math.pow(temp, 2) + a[6]*Math.pow(bigRt, 3) + a[7]*Math.pow(bigRt, 2)*temp + a[8]*bigRt*Math.pow(temp, 2) + a[9]*Math.pow(temp, 3));
	}

	public double computeOxygenConcentration(double optConc)
	{
		// Unit index 1 scales by 0.022392, while index 0 and every other index scale by 0.031999.
		// deriveDissolvedOxygenChannels labels index 1 mL/L and everything else mg/L. Example: 250
		// at index 0 gives 7.99975.
		int unit = RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndex();
		switch(unit)
		{
			case 1: return optConc * 0.022392;
			case 0: return optConc * 0.031999;
			default: return optConc * 0.031999;
		}
	}

	public double computeOxygenConcentration(double t, double sal, double oxpercent)
	{
		int unit = RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndex();
		double temp;
		double oxsatmll;

		// Temperature becomes (1.00024*t + 273.15)/100 before entering the exponential. Salinity
		// enters only through the sal term in the exponent, and the result is the given percentage
		// of that exponential value.
		temp = (t * 1.00024 + 273.15) / 100.0;

		oxsatmll = (oxpercent * Math.exp(-173.4292 + 249.6339 / temp + 143.3483 * Math.log(temp) + -21.8492 * temp + sal
				* (-0.033096 + 0.014259 * temp + -0.0017 * temp * temp)) / 100);

		switch(unit)
		{
			case 1:
					return oxsatmll * 1.4276; // (mg/l)
			case 2:
					return oxsatmll; 		// (ml/l)
			default:
					return oxsatmll * 44.659; // (mmol/m^3)
		}
	}

	public double computeOxygenSaturation(double t, double sal, double oxconc)
	{
		double oxpercent = 0;

		// Temperature is mapped to ln((298.15 - t)/(273.15 + t)), which is 0 at t = 12.5. C is the
		// exponential of a polynomial in that value plus salinity terms, so at 12.5 and salinity
		// 0, C = exp(2.00856). The result is oxconc * 2.2414 / C.
		double temp = Math.log((298.15 - t) / (273.15 + t));

		double C = 2.00856 + temp * (3.224 + temp * (3.99063 + temp * (4.80299 + temp * (0.978188 + 1.71069 * temp))));
		C += (sal * (-0.00624523 + temp * (-0.00737614 + temp * (-0.010341 + temp * -0.00817083)))) + (sal * sal * (-4.88682E-7));
		C = Math.exp(C);

		oxpercent = (oxconc * 2.2414) / C;

		return oxpercent;
	}

	public double computeRinkoOxygenConcentration(double t, double sal, double oxpercent)
	{
		// Same formula as the three-argument computeOxygenConcentration, but the unit index comes
		// from the Rinko preference.
		int unit = RBRPreferences.getRinkoDissolvedOxygenConcentrationUnitsIndex();
		double temp;
		double oxsatmll;

		temp = (t * 1.00024 + 273.15) / 100.0;

		oxsatmll = (oxpercent * Math.exp(-173.4292 + 249.6339 / temp + 143.3483 * Math.log(temp) + -21.8492 * temp + sal
				* (-0.033096 + 0.014259 * temp + -0.0017 * temp * temp)) / 100);

		switch(unit)
		{
			case 1:
				return oxsatmll * 1.4276; // (mg/l)
			case 2:
				return oxsatmll;        // (ml/l)
			default:
				return oxsatmll * 44.659; // (mmol/m^3)
		}

	}

	public double computeSalinity(double cond, double temp, double pres, boolean ratio)
	{
		double s, bigrt;
		// Negative conductivity returns 0.0 before any scaling, so a negative ratio also gives 0.
		if (cond<0.0)
			return 0.0;

		// temp is ITS-90
		temp *= 1.00024; // temp from ITS-90 to IPTS-68

		double biga[] = new double[3];
		biga[0] = 2.07e-5;
		biga[1] = -6.37e-10;
		biga[2] = 3.989e-15;

		double bigb[] = new double[4];
		bigb[0] = 0.03426;
		bigb[1] = 4.464e-4;
		bigb[2] = 0.4215;
		bigb[3] = -3.107e-3;

		double a[] = new double[6];
		a[0] = 0.0080;
		a[1] = -0.1692;
		a[2] = 25.3851;
		a[3] = 14.0941;
		a[4] = -7.0261;
		a[5] = 2.7081;

		double b[] = new double[6];
		b[0] = 0.0005;
		b[1] = -0.0056;
		b[2] = -0.0066;
		b[3] = -0.0375;
		b[4] = 0.0636;
		b[5] = -0.0144;

		double c[] = new double[5];
		c[0] = 0.6766097;
		c[1] = 2.00564e-2;
		c[2] = 1.104259e-4;
		c[3] = -6.9698e-7;
		c[4] = 1.0031e-9;

		// With ratio true, cond is taken as the ratio itself and pres is ignored. Otherwise r =
		// cond/42.914, and rp and rt correct for pressure and temperature. Example: 42.914 at a
		// scaled temperature of 15 and pressure 0 gives r = 1, rp = 1 and rt close to 1, so bigrt
		// is about 1.
		if (ratio)
			bigrt = cond;
		else
		{ // compute the conductivity ratio
			double r = cond / 42.914;
			double rp;
			rp = 1 + (pres * (biga[0] + pres * (biga[1] + biga[2] * pres)))
					/ (1 + bigb[0] * temp + bigb[1] * temp * temp + r * (bigb[2] + bigb[3] * temp));
			double rt = c[0] + temp * (c[1] + temp * (c[2] + temp * (c[3] + temp * (c[4]))));
			// The check that follows calls isMicroSalinometer, which dereferences loggerModel, so
			// the logger model must be set before any salinity is computed.
			bigrt = r / (rp * rt);
		}

		// extended range salinity calculation
		if (isMicroSalinometer() && bigrt > 1.2)
			return computeExtendedRangeSalinity(bigrt, temp);

		// Both sums run over powers of the ratio from 0 to 2.5 in steps of 0.5. The a coefficients
		// add up to exactly 35 at ratio 1, and the temperature term vanishes at 15, so ratio 1 at
		// a scaled temperature of 15 returns 35.
		double s2 = s = 0.0;
		for (int j = 0; j < 6; j++)
		{
			s += b[j] * Math.pow(bigrt, (double) j / 2.0);
			s2 += a[j] * Math.pow(bigrt, (double) j / 2.0);
		}

		return s2 + ((temp - 15) / (1 + 0.0162 * (temp - 15))) * s;
	}

	public double computeSpecificConductance(double cond, double t)
	{
		// Normalises conductivity to 25 degrees with a factor of 1.91 percent per degree. Example:
		// 50 at 15 gives 50 / 0.809, about 61.80, and at 25 the value is unchanged.
		return cond / (1 + 0.01910 * (t - 25));
	}

	/**
	 * Compute the speed of sound using all three equations (UNESCO, Del Grosso and Wilson).
	 *
	 * @return an array with three speed of sound values
	 */
	public double[] computeSpeedOfSound(double sal, double pres, double temp)
	{
		// Callers index the result with the SoSType ordinal taken from preferences, so the order
		// must stay UNESCO at 0, Del Grosso at 1 and Wilson at 2.
		double[] sos = new double[3];
		double unesco, delgrosso, wilson;

		// rbr data voodoo - pressure in db, temp in ITS90, sal in Practical Salinity
		// standard list of constants from publications
		double c[][] =
		{
				{
						1402.388, 5.0383, -0.058109, 0.00033432, -0.00000147797, 0.0000000031419
				},
				{
						0.153563, 0.00068999, -0.0000081829, 0.00000013632, -0.0000000006126, 0
				},
				{
						0.000031260, -0.0000017111, 0.000000025986, -0.00000000025353, 0.0000000000010415, 0
				},
				{
						-0.0000000097729, 0.00000000038513, -0.0000000000023654, 0, 0, 0
				}
		};
		double a[][] =
		{
				{
						1.389, -0.012620, 0.00007166, 0.000002008, -0.00000003210
				},
				{
						0.000094742, -0.000012583, -0.000000064928, 0.000000010515, -0.00000000020142
				},
				{
						-0.00000039064, 0.0000000091061, -0.00000000016009, 0.000000000007994, 0
				},
				{
						0.000000000110, 0.000000000006651, -0.0000000000003391, 0, 0
				}
		};
		double b[][] =
		{
				{
						-0.019220, -0.000044200
				}, {
						0.000073637, 0.000000179500
				}
		};
		double d00l = 0.001727;
		double d01l = -0.0000079836;
		double atp, btp, dtp; // terms of equations 13-15 as functions of temperature
		double cw = 0;
		double p = 0;

		// p in bar
		int i;
		double x0 = 0;
		double x1 = 0;
		double x2 = 0;
		double x3 = 0;

		// Each row of c is evaluated in temperature by Horner's rule. Pressure is converted with
		// pres/10 and the rows are combined as a cubic in that value.
		for (i = 5; i >= 0; i--)
			x0 = x0 * temp + c[0][i];
		for (i = 4; i >= 0; i--)
			x1 = x1 * temp + c[1][i];
		for (i = 4; i >= 0; i--)
			x2 = x2 * temp + c[2][i];
		for (i = 2; i >= 0; i--)
			x3 = x3 * temp + c[3][i];
		p = pres / 10.0;
		cw = x0 + p * (x1 + p * (x2 + p * x3));

		// The same accumulators are reset and reused for the a rows. Their cubic in pressure
		// becomes the salinity coefficient atp.
		x0 = x1 = x2 = x3 = 0;
		for (i = 4; i >= 0; i--)
			x0 = x0 * temp + a[0][i];
		for (i = 4; i >= 0; i--)
			x1 = x1 * temp + a[1][i];
		for (i = 3; i >= 0; i--)
			x2 = x2 * temp + a[2][i];
		for (i = 2; i >= 0; i--)
			x3 = x3 * temp + a[3][i];
		p = pres / 10.0;
		atp = x0 + p * (x1 + p * (x2 + p * x3));

		// btp and dtp finish the UNESCO salinity terms, which multiply S to the power 1.5 and S
		// squared.
		btp = b[0][0] + b[0][1] * temp + (b[1][0] + b[1][1] * temp) * p;
		dtp = d00l + d01l * p;

		unesco = cw + atp * sal + btp * Math.pow(sal, 1.5) + dtp * sal * sal;

		// Speed of Sound - DelGrosso
		// c = c0 + ct + cs + cp + cstp adjustments
		double c0 = 1402.392;
		double ct = 0;
		double cs = 0;
		double cp = 0;
		double cstp = 0;

		p = pres * 1.019716 / 10.0; // dbar to kg/cm^2

		// temperature adjustment
		ct = (5.012285 * temp) + (-0.0551184 * temp * temp) + (0.000221649 * temp * temp * temp);

		// salinity adjustment
		cs = (1.32953 * sal) + (0.0001288598 * sal * sal);

		// pressure adjustment
		// cp = c001 * p + c002 * p^2 + c003 * p^3
		cp = (0.1560592 * p) + (0.00002449993 * p * p) + (-0.000000008833959 * p * p * p);

		//combined adjustmets 
		cstp = (0.006353509 * temp * p) + (-0.0000004383615 * temp * temp * temp * p)
				+ (-0.000001593895 * temp * p * p) + (0.00000002656174 * temp * temp * p * p)
				+ (0.0000000005222483 * temp * p * p * p) + (-0.01275936 * sal * temp)
				+ (0.00009688441 * sal * temp * temp) + (-0.0003406824 * sal * temp * p)
				+ (0.000004857614 * sal * sal * temp * p) + (-0.000000001616745 * sal * sal * p * p);

		delgrosso = c0 + ct + cs + cp + cstp;

		// Speed of Sound - Wilson
		// c0 + ct + cs + cp + cstp
		double t = (1.00024 * temp); // t = temp in IPTS68
		double w0 = 1449.14;
		ct = (4.5721 * t) + (-0.044532 * t * t) + (-0.00026045 * t * t * t) + (0.0000079851 * t * t * t * t);
		cs = (1.39799 + (-0.00169202 * (sal - 35))) * (sal - 35);
		// Wilson uses pressure divided by 100 in every term. The first group of cstp is multiplied
		// by (S - 35), so at salinity 35 only the pressure-temperature terms added afterwards
		// remain.
		cp = (1.63432 * (pres / 100)) + (-0.00106768 * (pres / 100) * (pres / 100)) + (0.00000373403 * (pres / 100) * (pres / 100) * (pres / 100))
				+ (-0.000000036332 * (pres / 100) * (pres / 100) * (pres / 100) * (pres / 100));

		cstp = (-0.00000000011244 * t) + (0.00000077711 * t * t) + (0.000785344 * (pres / 100)) + (-0.000013458 * (pres / 100) * (pres / 100))
				+ (0.00000032203 * (pres / 100) * t) + (0.000000016101 * t * t * (pres / 100));

		cstp *= sal - 35;

		cstp += (pres / 100) * (-0.0018974 * t + 0.000076287 * t * t + 0.00000046176 * t * t * t);

		cstp += (pres / 100) * (pres / 100) * (-0.000026301 * t + 0.00000019302 * t * t);

		cstp += -0.00000020831 * (pres / 100) * (pres / 100) * (pres / 100) * t;

		wilson = w0 + ct + cs + cp + cstp;

		sos[0] = unesco;
		sos[1] = delgrosso;
		sos[2] = wilson;

		return sos;
	}

	/**
	 * Builds each enabled derived series in a fixed order: conductivity correction first, so
	 * salinity can use it, then depth, salinity, specific conductance, density anomaly (which
	 * reuses salinity), speed of sound and dissolved oxygen. Each series walks a source channel by
	 * index and reads pressure and temperature at the same index, so measured channels must have
	 * aligned samples. A null input gives a null output at that timestamp. Calling it again
	 * appends another set of derived channels.
	 */
	public void deriveChannels()
	{
		LOG.info("Deriving channels....");

		// Initialization happens once only. Flags from an earlier call survive unless they are
		// reset.
		if(!areTypesInitialized)
			initializeTypes();

		// Derive Cond Corr channels from target channels, and add to dataset
		DerivedChannelFactory derivedChannelFactory = new DerivedChannelFactory(this);
		if(derivedChannelFactory.checkCondCorr())
		{
			List<DerivedChannel> channels = derivedChannelFactory.deriveCondCorr();
			for (DerivedChannel channel : channels) {
				// Each key is generated just before its channel is added, so keys number the
				// channels consecutively.
				channel.setKey(generateKey(channel));
				addChannel(channel);
			}
		}

		// Derive Depth
		if(RBRPreferences.isEnabledDepth() && containsPType)
		{
			LOG.info("Deriving Depth...");
			LOG.info("FRESH WATER? " + RBRPreferences.isSimpleDepthCalculationEnabled());

			// With several pressure channels, pressureChannel is the first one found by
			// initializeTypes.
			if(getEngineeringChannelByType(P_TYPE).size() > 1)
				LOG.warn("dataset contains multiple pressure channels, using first pressure channel to derive depth");

			DerivedChannel depth = new DerivedChannel(ChannelKeyEnum.DEPTH.getKey());
			depth.setKey(generateKey(depth));

			// Depth timestamps come from the pressure channel. computeDepth removes atmospheric
			// pressure itself, so the raw pressure is passed.
			for(int i = 0; i < pressureChannel.getItemCount(); i++) {
			    Double pressure = getPressure(i);
			    Double value = pressure == null ? null : computeDepth(pressure);

			    depth.add(pressureChannel.getX(i), value);
			}

			addChannel(depth);
		}

		// Derive Salinity
		if((RBRPreferences.isEnableSalinity()) && (containsSType || containsCType) && containsTType)
		{
			// These are positions in the distinct derived-type list, used as derived channel
			// indices. They are -1 when no correction channel of that kind exists.
			int cCCor = getDerivedTypes().indexOf(C_COND_CORR_TYPE);
			int sCCor = getDerivedTypes().indexOf(S_COND_CORR_TYPE);

			MeasuredChannel cond = null;
			DerivedChannel condCor = null;

			// Inductive conductivity is preferred. Electrode conductivity is used only when no
			// inductive channel exists.
			if (containsSType)
			{
				cond = (MeasuredChannel) getEngineeringChannel(indexSType);
				if (derivedChannelFactory.checkCondCorr())
					condCor = (DerivedChannel) getDerivedChannel(sCCor);
			}

			if (cond == null)
			{
				LOG.info("Deriving salinity from freshwater conductivity");
				cond = (MeasuredChannel) getEngineeringChannel(indexCType);
				if (derivedChannelFactory.checkCondCorr())
					condCor = (DerivedChannel) getDerivedChannel(cCCor);
			}
			else
			{
				LOG.info("Deriving salinity from inductive conductivity");
			}

			DerivedChannel salinity = new DerivedChannel(ChannelKeyEnum.SALINITY.getKey());
			salinity.setKey(generateKey(salinity));

			for(int i = 0; i < cond.getItemCount(); i++)
			{
				Double pressure = getPressure(i);

				// Only a measured pressure has atmospheric pressure removed. The hydrostatic
				// preference, used when there is no pressure sensor, is passed unchanged.
				if(containsPType && pressure != null) {
				    pressure -= atmPressure;
				}

				Double temperature = getTemperature(i);
				Double conductivity = cond.getY(i) == null ? (Double)null : Double.valueOf(cond.getY(i).doubleValue());
				Double value;

				// A missing conductivity, pressure, temperature or correction sample stores a null
				// salinity rather than skipping the point, which keeps indices aligned with the
				// source channel.
				if(conductivity == null || pressure == null || temperature == null || (condCor != null && condCor.getY(i) == null))
				    value = null;
				else
				{
				    // When a correction channel exists, its value is used instead of the raw
				    // conductivity.
				    value = computeSalinity((condCor == null ? conductivity : condCor.getY(i)).doubleValue() / conductivityConversionFactor, temperature, pressure, false);
				}

				salinity.add(cond.getX(i), value);
			}
			addChannel(salinity);
		}

		// Derive Specific Conductivity (inductive)
		if(RBRPreferences.isEnableSpecificConductivity() && containsSType && containsTType)
		{
			LOG.info("Deriving Specific conductivity...");

			// Inductive specific conductance is multiplied by 1000 after normalisation, so 50 at
			// 25 degrees becomes 50000. The electrode variant below is not scaled.
			MeasuredChannel cond = (MeasuredChannel) getEngineeringChannel(indexSType);

			DerivedChannel specCond = new DerivedChannel(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey());
			specCond.setKey(generateKey(specCond));

			for(int i = 0; i < cond.getItemCount(); i++)
			{
				Double temperature = getTemperature(i);
				Double value;

				if(cond.getY(i) == null || temperature == null)
				    value = null;
				else
				{
					value = computeSpecificConductance(cond.getY(i).doubleValue(), temperature);
					value *= 1000;
				}

				specCond.add(cond.getX(i), value);
			}
			addChannel(specCond);
		}

		// Derive Specific Conductivity (compensated) (electrode)
		if(RBRPreferences.isEnableSpecificConductivity() && containsCType && containsTType)
		{
			LOG.info("Deriving Specific conductivity...");

			// When both sensor kinds exist, both blocks run and give two channels of the same
			// type. updateDerivedChannelSamples relies on the inductive one being added first.
			MeasuredChannel cond = (MeasuredChannel) getEngineeringChannel(indexCType);

			DerivedChannel specCond = new DerivedChannel(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey());
			specCond.setKey(generateKey(specCond));

			for(int i = 0; i < cond.getItemCount(); i++)
			{
				Double temperature = getTemperature(i);
				Double value;

				if(cond.getY(i) == null || temperature == null)
				    value = null;
				else
				    value = computeSpecificConductance(cond.getY(i).doubleValue(), temperature);

				specCond.add(cond.getX(i), value);
			}
			addChannel(specCond);
		}

		// Derive Density Anomoly
		if(RBRPreferences.isEnableDensityAnomaly() && (containsCType || containsSType))
		{
			LOG.info("Deriving Density anomoly...");

			// Here electrode conductivity wins when both kinds exist, the reverse of the choice
			// made for salinity above.
			int condNdx = containsCType ? indexCType : indexSType;

			MeasuredChannel cond = (MeasuredChannel) getEngineeringChannel(condNdx);

			DerivedChannel density = new DerivedChannel(ChannelKeyEnum.DENSITY_ANOMOLY.getKey());
			density.setKey(generateKey(density));

			DerivedChannel salinity = null;

			// A salinity channel derived above is reused when present. Otherwise salinity is
			// recomputed per sample from scaled conductivity.
			if(getDerivedTypes().contains(SAL_TYPE))
				salinity = (DerivedChannel) getDerivedChannel(getDerivedTypes().indexOf(SAL_TYPE));

			for(int i = 0; i < cond.getItemCount(); i++)
			{
				if(cond.getY(i) == null || getTemperature(i) == null || getPressure(i) == null || (salinity != null && salinity.getY(i) == null))
					density.add(cond.getX(i), null);
				else
				{
					double da_cond = cond.getY(i).doubleValue() / (conductivityConversionFactor * 1d);
					double da_temp = getTemperature(i);
					double da_pres = getPressure(i);

					double da_sal = salinity != null ? salinity.getY(i).doubleValue() : computeSalinity(da_cond, da_temp, da_pres, false);

					// Atmospheric pressure is subtracted only for this density call.
					Double value = computeDensityAnomaly(da_sal, da_temp, da_pres-(double) atmPressure);

					density.add(cond.getX(i), value);
				}
			}
			addChannel(density);
		}

		// Derive Speed of Sound
		if((RBRPreferences.isEnableSpeedOfSound()) && (containsCType || containsSType))
		{
			LOG.info("Deriving Speed of sound...");

			// Salinity is always recomputed here from conductivity rather than read from a
			// salinity channel.
			int condNdx = containsCType ? indexCType : indexSType;

			MeasuredChannel cond = (MeasuredChannel) getEngineeringChannel(condNdx);
			DerivedChannel speedOfSound;
			// The preference index selects both the channel type and the element of
			// computeSpeedOfSound's result. Any index other than the UNESCO or Del Grosso ordinal
			// labels the channel Wilson.
			int method = RBRPreferences.getSpeedOfSoundCalculationMethodIndex();
			if(method == SoSType.UNESCO.ordinal())
			{
				speedOfSound = new DerivedChannel(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey());
				speedOfSound.setKey(generateKey(speedOfSound));
			}
			else if(method == SoSType.DELGROSO.ordinal())
			{
				speedOfSound = new DerivedChannel(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey());
				speedOfSound.setKey(generateKey(speedOfSound));
			}
			else
			{
				speedOfSound = new DerivedChannel(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey());
				speedOfSound.setKey(generateKey(speedOfSound));
			}

			for(int i = 0; i < cond.getItemCount(); i++)
			{
				Double temperature = getTemperature(i);
				Double pressure = getPressure(i);
				Double value;

				if(cond.getY(i) == null || pressure == null || temperature == null)
				    value = null;
				else
				    value = computeSpeedOfSound(computeSalinity(cond.getY(i).doubleValue() / (conductivityConversionFactor * 1d), temperature, pressure, false), pressure, temperature)[method];

				speedOfSound.add(cond.getX(i), value);
			}
			addChannel(speedOfSound);
		}

		// All oxygen derivations sit behind this one preference, and each also checks its own
		// preference.
		if(RBRPreferences.isEnableDissolvedOxygen())
			deriveDissolvedOxygenChannels();

		LOG.info("Finished deriving channels....");
	}

	/**
	 * Derives optode concentration and saturation, Oxyguard concentration and Rinko concentration,
	 * each from its own measured channel. It uses the same per-index pressure, temperature and
	 * salinity helpers as deriveChannels.
	 */
	private void deriveDissolvedOxygenChannels()
	{
		// Optode Concentration
		if(containsJType)
		{
			LOG.info("Deriving Dissolved Oxygen (Optode)");
			// indexJType is an engineering index, while indexDType and indexRinkoDType below are
			// measured indices. Both kinds work with getEngineeringChannel because measured
			// channels come first.
			MeasuredChannel opt = (MeasuredChannel) getEngineeringChannel(indexJType);

			if(RBRPreferences.isOptodeDissolvedOxygenConcentration())
			{
				LOG.info("deriving Dissolved Oxygen channel (Optode)");
				DerivedChannel oxConc = new DerivedChannel(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED.getKey());
				oxConc.setKey(generateKey(oxConc));
				
				// The ChannelType of this DerivedChannel can not be the same as the MeasuredChannel, because the
				// unit can change - We clone the one from the DerivedChannel to modify the unit.
				ChannelType copyType=null;
				try
				{
					copyType = (ChannelType)oxConc.type.clone();
				} catch(CloneNotSupportedException e)
				{
					LOG.error("Code fault while cloning");
				}
				oxConc.type = copyType ; 

				String unit = "";
				// The labels follow the one-argument computeOxygenConcentration: index 1 uses the
				// 0.022392 factor and is labelled mL/L, and any other index is labelled mg/L.
				switch(RBRPreferences.getOptodeDissolvedOxygenConcentrationUnitsIndex())
				{
					case 1:
						unit = "mL/L";
						break;
					default:
						unit = "mg/L";
						break;
				}

				oxConc.type.setUnit(unit);

				for(int i = 0; i < opt.getItemCount(); i++)
				{
					Double value = opt.getY(i) == null ? (Double)null : computeOxygenConcentration(opt.getY(i).doubleValue());

					oxConc.add(opt.getX(i), value);
				}
				addChannel(oxConc);
			}

			// sat%=concentration/C(t,s)
			// C(t,s)=a0+a1(t)+a2(t)+ ...+a5(t)+ s(b0+b1(t)+...+b5(t)+c(s))
			// a0 =  2.00856
			// a1 =  3.22400
			// a2 =  3.99063     optode        
			// a3 =  4.80299
			// a4 =  0.978188
			// a5 =  1.71069
			// b0 = -0.00624523
			// b1 = -0.00737614
			// b2 = -0.0103410
			// b3 = -0.00817083  
			// C=  -4.88682E-07
			// s = salinity
			// temp = ln((298.15-t)/(273.15+t));     
			if(RBRPreferences.isDissolvedOxygenSaturation())
			{
				DerivedChannel oxSaturation = new DerivedChannel(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED.getKey());
				oxSaturation.setKey(generateKey(oxSaturation));

				for(int i = 0; i < opt.getItemCount(); i++)
				{
					Double temperature = getTemperature(i);
					// When no conductivity sensor is present, salinity comes from the salinity
					// preference. A null optode, temperature or salinity sample gives a null value.
					Double salinity = temperature == null ? null : getSalinity(i, temperature);
					Double conc = opt.getY(i) == null ? (Double)null : Double.valueOf(opt.getY(i).doubleValue());
					Double value = (opt.getY(i) == null || temperature == null || salinity == null) ? null : Double.valueOf(computeOxygenSaturation(temperature, salinity, conc));

					oxSaturation.add(opt.getX(i), value);
				}
				addChannel(oxSaturation);
			}
		}

		// Oxyguard Concentration
		if(containsDType && RBRPreferences.isOxyguardDissolvedOxygenConcentration())
		{
			LOG.info("Deriving Dissolved Oxygen (Oxyguard)");
			MeasuredChannel oxy = (MeasuredChannel) getEngineeringChannel(indexDType);

			DerivedChannel oxConc = new DerivedChannel(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED.getKey());
			oxConc.setKey(generateKey(oxConc));

			// The ChannelType of this DerivedChannel can not be the same as the MeasuredChannel, because the
			// unit can change - We clone the one from the DerivedChannel to modify the unit.
			ChannelType copyType=null;
			try
			{
				copyType = (ChannelType)oxConc.type.clone();
			} catch(CloneNotSupportedException e)
			{
				LOG.error("Code fault while cloning");
			}
			oxConc.type = copyType ; 

			String unit = "";
			switch(RBRPreferences.getOxyguardDissolvedOxygenConcentrationUnitsIndex())
			{
				case 1:
					unit = "mg/L";
					break;
				case 2:
					unit = "mL/L";
					break;
				default:
					unit = "\u03bcmol/L";
					break;
			}
			
			oxConc.type.setUnit(unit);

			// Salinity comes from getSalinity with the raw pressure, which subtracts atmospheric
			// pressure itself, or uses the hydrostatic preference when pressure is null.
			for(int i = 0; i < oxy.getItemCount(); i++)
			{
				if(oxy.getY(i) == null)
				    oxConc.add(oxy.getX(i),null);
				else
				{
				    Double pressure = getPressure(i);
				    Double temperature = getTemperature(i);
				    Double salinity = getSalinity(i, temperature, pressure);

				    if(pressure != null && temperature != null && salinity != null)
					oxConc.add(oxy.getX(i), computeOxygenConcentration(temperature, salinity, oxy.getY(i).doubleValue()));

				    else
					oxConc.add(oxy.getX(i), null);
				}
			}
			addChannel(oxConc);
		}

		// Rinko Concentration
		if(containsRinkoDType && RBRPreferences.isRinkoDissolvedOxygenConcentration())
		{
			LOG.info("Deriving Dissolved Oxygen (Rinko)");
			MeasuredChannel rinko = (MeasuredChannel) getEngineeringChannel(indexRinkoDType);

			DerivedChannel rinkoConc = new DerivedChannel(ChannelKeyEnum.DISOLVED_02_RINKO_CON_DERIVED.getKey());
			rinkoConc.setKey(generateKey(rinkoConc));

			// The ChannelType of this DerivedChannel can not be the same as the MeasuredChannel, because the
			// unit can change - We clone the one from the DerivedChannel to modify the unit.
			ChannelType copyType=null;
			try
			{
				copyType = (ChannelType)rinkoConc.type.clone();
			} catch(CloneNotSupportedException e)
			{
				LOG.error("Code fault while cloning");
			}
			rinkoConc.type = copyType ; 

			String unit = "";
			switch(RBRPreferences.getRinkoDissolvedOxygenConcentrationUnitsIndex())
			{
				case 1:
					unit = "mg/L";
					break;
				case 2:
					unit = "mL/L";
					break;
				default:
					unit = "\u03bcmol/L";
					break;
			}
			rinkoConc.type.setUnit(unit);

			for(int i = 0; i < rinko.getItemCount(); i++)
			{
				if(rinko.getY(i)==null)
				    rinkoConc.add(rinko.getX(i),null);	
				else
				{
				    Double pressure = getPressure(i);
				    // The dedicated Rinko temperature channel is used when present. Otherwise the
				    // value is a blend of consecutive temperature samples from
				    // getRinkoTemperature.
				    Double temperature = getRinkoTemperature(i);
				    Double salinity = getSalinity(i, temperature, pressure);

				    if(salinity != null && temperature != null && pressure != null)
						    rinkoConc.add(rinko.getX(i), computeRinkoOxygenConcentration(temperature, salinity, rinko.getY(i).doubleValue()));

				    else
					rinkoConc.add(rinko.getX(i), null);

				}
			}
			addChannel(rinkoConc);
		}
	
	}

	/**
	 * Creates three empty derived channels in the order salinity, averaged salinity, averaged
	 * temperature. updateMS310DerivedChannelSamples fills them and needs salinity to come before
	 * its average.
	 */
	public void deriveMS310channels()
	{
		// Derive Salinity
		DerivedChannel salinity = new DerivedChannel(ChannelKeyEnum.SALINITY.getKey());
		salinity.setKey(generateKey(salinity));
		addChannel(salinity);

		// Derive Averaged Salinity
		DerivedChannel averageSalinity = new DerivedChannel(ChannelKeyEnum.SALINITY_AVERAGED.getKey());
		averageSalinity.setKey(generateKey(averageSalinity));
		addChannel(averageSalinity);

		// Derive Averaged Temperature
		DerivedChannel averageTemperature = new DerivedChannel(ChannelKeyEnum.TEMPERATURE_AVERAGED.getKey());
		averageTemperature.setKey(generateKey(averageTemperature));
		addChannel(averageTemperature);
	}

	/**
	 * Generates a key for the new derived channel.
	 *
	 * @param channel
	 */
	protected String generateKey(IRuskinChannel channel)
	{
		// The key is the channel's coming position, counted from 1, plus its calibration name.
		// With 3 measured and 1 derived channel present, the next key starts with 5, so a key must
		// be generated just before its channel is added.
		return (measuredChannels.size() + derivedChannels.size() + 1) + ": " + channel.getType().getCalibrationName();
	}

	@Override
	public Integer getActualAvgSampleSize() {
		return sampleRateAVG;
	}

	@Override
	public List<IRuskinChannel> getAllEngineeringChannels()
	{
		// Builds a new list on each call, measured channels first and derived after, and positions
		// in it are the engineering indices used throughout.
		List<IRuskinChannel> returnValue = new ArrayList<IRuskinChannel>();
		returnValue.addAll(measuredChannels);
		returnValue.addAll(derivedChannels);
		return returnValue;
	}

	@Override
	public List<IRuskinChannel> getAllRawChannels()
	{
		return rawChannels;
	}

	@Override
	public Float getAtmPressure()
	{
		return atmPressure;
	}

	@Override
	public String getAveraging()
	{
		return averaging;
	}

	@Override
	public List<Interval> getBreaks()
	{
		// A null list from setBreaks becomes a fresh empty list, which is not stored back.
		if (timeBreaks == null)
			return new ArrayList<Interval>();

		return timeBreaks;
	}

	@Override
	public List<RuskinEvent> getBstEvents()
	{
		return bstEvents;
	}

	@Override
	public List<IBurst> getBursts()
	{
		return bursts;
	}

	@Override
	public String getComment()
	{
		return comment;
	}

	@Override
	public Double[] getCondCorrCoefficients()
	{
		// Returns a copy, or null when no coefficients were set.
		return condCorrCoefficients == null ? null : condCorrCoefficients.clone();
	}

	@Override
	public String getCruise()
	{
		return cruise;
	}

	@Override
	public List<String> getDatasetNames(){
		// List.of rejects null, so this throws when no filename has been set.
		return List.of(filename);
	}

	@Override
	public IRuskinChannel getDerivedChannel(int i)
	{
		return derivedChannels.get(i);
	}

	@Override
	public int getDerivedChannelCount()
	{
		return getDerivedChannels().size();
	}

	@Override
	public Iterator<IRuskinChannel> getDerivedChannelIterator()
	{
		return getDerivedChannels().iterator();
	}

	@Override
	public List<IRuskinChannel> getDerivedChannels()
	{
		return derivedChannels;
	}

	public List<IChannelType> getDerivedTypes()
	{
		// Distinct types in order of first appearance. Positions in this list are passed to
		// getDerivedChannel elsewhere, and they line up with the channel list only while no type
		// repeats before that position.
		List<IChannelType> types = new ArrayList<IChannelType>();
		for(IRuskinChannel channel : getDerivedChannels())
		{
			IChannelType type = channel.getType();
			if(!types.contains(type))
				types.add(type);
		}
		return types;
	}

	@Override
	public String getDescriptiveVersion()
	{
		return version;
	}

	@Override
	public long getDownloadDateTime()
	{
		return loggerTime;
	}

	@Override
	public IRuskinChannel getEngineeringChannel(int index)
	{
		// The index refers to the measured-then-derived view, and an out-of-range index, including
		// -1 from a failed type lookup, throws.
		return getAllEngineeringChannels().get(index);
	}

	public List<IRuskinChannel> getEngineeringChannelByType(IChannelType type)
	{
		// Every engineering channel whose type equals the given one, in measured-then-derived
		// order. The list is empty when there is none.
		List<IRuskinChannel> channels = new ArrayList<IRuskinChannel>();
		for(IRuskinChannel channel : getAllEngineeringChannels())
		{
			if(channel.getType().equals(type))
			{
				channels.add(channel);
			}
		}
		return channels;
	}

	public int getEngineeringChannelIndexByType(IChannelType type)
	{
		List<IRuskinChannel> channels = getAllEngineeringChannels();
		// The first match wins, and the result is -1 when the type is absent.
		for(int n = 0; n < channels.size(); n++)
		{
			if(channels.get(n).getType().equals(type))
				return n;
		}
		return -1;
	}

	@Override
	public int getEngineeringChannelCount()
	{
		return getMeasuredChannelCount() + getDerivedChannelCount();
	}

	@Override
	public List<IChannelType> getEngineeringTypes()
	{
		// Distinct types in order of first appearance. initializeTypes tests sensor presence
		// against this list.
		List<IChannelType> types = new ArrayList<IChannelType>();
		for (IRuskinChannel channel : getAllEngineeringChannels())
		{
			IChannelType type = channel.getType();
			if (!types.contains(type))
				types.add(type);
		}
		return types;
	}

	@Override
	public List<RuskinError> getErrors()
	{
		return errors;
	}

	public String getExtendedDataRange()
	{
		return extendedDataRange;
	}

	@Override
	public long getfetchingRate()
	{
		return fetchingRate;
	}

	@Override
	public String getFileFullPath()
	{
		if(path != null)
			return path;
		return "";
	}

	@Override
	public String getFilePath()
	{
		// Cuts the last occurrence of the filename off the full path, so /data/run1/a.rsk with
		// filename a.rsk gives /data/run1/.
		if(path != null)
			return path.substring(0, path.lastIndexOf(filename));
		return "";
	}

	@Override
	public String getFilename()
	{
		return filename;
	}

	@Override
	public String getFilenamePlain()
	{
		// File.getName drops any directory part of the stored filename.
		File f = new File(filename);
		return f.getName();
	}

	@Override
	public long getFirstEventTime()
	{
		// Returns 0 when there are no timestamps.
		if(getTimestamps().isEmpty())
			return 0;
		return getTimestamps().get(0).getTime();
	}

	@Override
	public long getFirstSampleTime()
	{
		// Engineering channel 0 serves as the time reference, and the result is 0 when it has no
		// samples.
		return getEngineeringChannel(0).getItemCount() > 0 ? getEngineeringChannel(0).getDataItem(0).getX().longValue() : 0;
	}

	@Override
	public long getHostTime()
	{
		return hostTime;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public long getLastEventTime()
	{
		// No end bound is tracked, so callers always get Long.MAX_VALUE.
		return Long.MAX_VALUE;
	}

	@Override
	public long getLastSampleTime()
	{
		// Returns the timestamp of the last item of engineering channel 0.
		int numberOfSamples = getEngineeringChannel(0).getItemCount();
		return getEngineeringChannel(0).getDataItem(numberOfSamples - 1).getX().longValue();
	}

	@Override
	public Float getLatitude()
	{
		// Falls back to the latitude preference while no latitude has been set. computeDepth reads
		// latitude through this getter.
		if(latitude == null)
		    return (float) RBRPreferences.getLatitude();

		else return latitude;
	}

	@Override
	public FirmwareVersion getLoggerFirmware() {
		return loggerFirmware;
	}

	@Override
	public float getLoggerHeight()
	{
		return loggerHeight;
	}

	@Override
	public String getLoggerMemoryType() {
		return loggerMemoryType;
	}

	@Override
	public String getLoggerModel()
	{
		return loggerModel;
	}

	@Override
	public String getLoggerPartNumber() {
		return loggerPartNumber;
	}

	@Override
	public Integer getLoggerSerial() {
		return loggerSerial;
	}

	@Override
	public String getLoggerStart()
	{
		return loggerStart;
	}

	@Override
	public long getLoggerTime()
	{
		return loggerTime;
	}

	@Override
	public long getLoggerTimeDrift()
	{
		return loggerTimeDrift;
	}

	@Override
	public long getLoggingEnd()
	{
		return loggingEnd;
	}

	@Override
	public long getLoggingStart()
	{
		return loggingStart;
	}

	@Override
	public Float getLongitude()
	{
		if(longitude == null)
		    return (float) RBRPreferences.getLongitude();

		else return longitude;
	}

	@Override
	public IRuskinChannel getMeasuredChannel(int i)
	{
		return measuredChannels.get(i);
	}

	@Override
	public int getMeasuredChannelCount()
	{
		return measuredChannels.size();
	}

	public int getMeasuredChannelIndexByType(IChannelType type)
	{
		// Searches the whole engineering list but returns a position within the measured channels.
		// A type that exists only as a derived channel therefore gives -1.
		List<IRuskinChannel> channelList = getEngineeringChannelByType(type);

		if(channelList.isEmpty())
		    return -1;
		else return this.getMeasuredChannels().indexOf(channelList.get(0)); // index within the measured channels, which may differ from the engineering channel index

	}


	@Override
	public Iterator<IRuskinChannel> getMeasuredChannelIterator()
	{
		return getMeasuredChannels().iterator();
	}

	public List<IRuskinChannel> getMeasuredChannels()
	{
		return measuredChannels;
	}

	@Override
	public int[] getMemoryImage()
	{
		// Always returns a copy, and an empty array rather than null before any image is set.
		return memoryimage == null ? new int[0] : memoryimage.clone();
	}

	@Override
	public String getMode()
	{
		return mode;
	}

	@Override
	public int getNBytesInMemoryHeader()
	{
		return nBytesInMemoryHeader;
	}

	@Override
	public TimeZone getNormalizedTimeZone()
	{
		return normalizedTimeZone;
	}

	@Override
	public int getNSamples()
	{
		return nSamples;
	}

	@Override
	public int getNStreamedSamples()
	{
		return nStreamedSamples;
	}

	public int getOffset()
	{
		return offset;
	}

	private Double getPressure(int index) {
	    Double pressure;

	    // With a sensor this is the raw pressure, atmosphere included. Without one it is the
	    // hydrostatic preference captured at construction, and callers decide whether to subtract
	    // atmPressure.
	    if(containsPType)
		pressure = pressureChannel.getY(index) == null ? null : (Double)pressureChannel.getY(index);
	    else
		pressure = noSensor_Pressure_Hydrostatic;

	    return pressure;
	}

	@Override
	public IRuskinChannel getRawChannel(int index)
	{
		return rawChannels.get(index);
	}

	@Override
	public List<ProfileRegion> getProfileRegions()
	{
		// Profile regions are not tracked here, so both overloads return an empty list.
		return Collections.emptyList();
	}

	@Override
	public List<ProfileRegion> getProfileRegions(long start, long end)
	{
		return Collections.emptyList();
	}

	@Override
	public int getRawChannelCount()
	{
		return rawChannels.size();
	}

	@Override
	public List<IRuskinChannel> getRawChannels()
	{
		return rawChannels;
	}

	@Override
	public List<IChannelType> getRawTypes()
	{
		// Distinct raw types in order of first appearance.
		List<IChannelType> types = new ArrayList<IChannelType>();
		for(IRuskinChannel channel : getAllRawChannels())
		{
			IChannelType type = channel.getType();
			if(!types.contains(type))
				types.add(type);
		}
		return types;
	}

	private Double getRinkoTemperature(int index) {
	    Double temperature;

	    // With a Rinko temperature channel, its sample is returned unchanged. indexRinkoTType is a
	    // measured index, which is valid here because measured channels lead the engineering list.
	    if(containsRinkoTType)
		temperature = (Double) rinkoTemperatureChannel.getY(index);

	    else
	    {
		temperature = getTemperature(index);
		Double lastTemperature = null;

		if(index-1 >= 0)
		{
		    // The loop reads the sample at index-1 and stops at the first non-null one, stepping
		    // back past nulls, but it never reads index 0. At index 0 or 1 no earlier value is
		    // read, so the temperature stays unblended.
		    for(int i = index-1; i > 0 && lastTemperature == null; lastTemperature = getTemperature(i), i--);

		    if(lastTemperature != null && temperature != null)
		    {
			// The blend is k*T + (1-k)*previous. Example with k 0.8, T 10 and a previous value of
			// 9: 8 + 1.8 = 9.8.
			temperature *= rbrTempRinkoTempDriftConst;
			temperature += (1 - rbrTempRinkoTempDriftConst) * lastTemperature;
		    }
		}
	    }

	    return temperature;
	}

	private Double getSalinity(int index, Double temperature) {
	    // Pressure comes from getPressure, so it arrives raw before the delegation.
	    Double pressure = getPressure(index);
	    return getSalinity(index, temperature, pressure);
	}

	private Double getSalinity(int index, Double temperature, Double pressure) {
	    Double salinity;

	    // Pressure is expected raw and atmospheric pressure is subtracted here. A null pressure
	    // falls back to the hydrostatic preference.
	    if (pressure != null)
		pressure -= atmPressure;
	    else
		pressure = noSensor_Pressure_Hydrostatic;

	    // With no conductivity sensor at all, the salinity preference is returned whatever the
	    // temperature, even null.
	    if(!containsCType && !containsSType)
		    salinity = RBRPreferences.getSalinityWhenNoSensor();

	    else
	    {
		// Electrode conductivity and its correction channel take priority. The 1000 unit
		// correction applies only to electrode values, so 42914 becomes 42.914.
		int condCorNdx = containsCType ? getDerivedTypes().indexOf(C_COND_CORR_TYPE) : getDerivedTypes().indexOf(S_COND_CORR_TYPE);
		int condNdx = containsCType ? indexCType : indexSType;

		MeasuredChannel cond = (MeasuredChannel) getEngineeringChannel(condNdx);
		DerivedChannel condCor = condCorNdx == -1 ? null : (DerivedChannel)getDerivedChannel(condCorNdx);

		double unitCorrection = 1.0;

		if (containsCType)
		    unitCorrection = 1000.0;

		// A correction channel, when present, replaces the raw conductivity. A null sample in
		// whichever channel is used gives a null salinity.
		if(condCor == null)
		    if(cond.getY(index) == null)
			salinity = null;

		    else
			salinity = computeSalinity((Double) cond.getY(index)/unitCorrection, temperature, pressure, false);

		else
		    if(condCor.getY(index) == null)
			salinity = null;

		    else
			salinity = computeSalinity((Double) condCor.getY(index)/unitCorrection, temperature, pressure, false);
	    }

	    return salinity;
	}

	@Override
	public long getSamplePeriod()
	{
		return samplePeriod;
	}

	@Override
	public String getStation()
	{
		return station;
	}

	private Double getTemperature(int index) {
	    Double temperature;

	    // Without a temperature sensor, the temperature preference captured at construction is
	    // returned.
	    if(containsTType)
		temperature = temperatureChannel.getY(index) == null ? null : (Double)temperatureChannel.getY(index);
	    else
		temperature = noSensor_Temperature;

	    return temperature;
	}

	@Override
	public List<RuskinEvent> getTimestamps()
	{
		return timestamps;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public Float getWaterDensity()
	{
		return waterDensity;
	}

	@Override
	public long getWaveBurstSampleLength()
	{
		return waveBurstSampleLength;
	}

	@Override
	public long getWaveBurstSampleRate()
	{
		return waveBurstSampleRate;
	}

	@Override
	public long getWaveBurstSamplingPeriod()
	{
		return waveBurstSamplingPeriod;
	}

	@Override
	public boolean hasWaveData()
	{
		return this.hasWaveData;
	}

	@Override
	public void incrementNStreamedSamples(int nNewStreamedSamples)
	{
		// Running count of streamed samples, which clearNStreamedSamples resets to 0.
		nStreamedSamples += nNewStreamedSamples;
	}

	public void initializeTypes()
	{
		// Must run after all channels are added. It records presence flags, first-channel indices
		// and channel references, sets the conductivity divisor, and fills atmospheric pressure
		// and density from preferences when unset. Later channel changes are not seen until it
		// runs again.
		List<IChannelType> engTypes = getEngineeringTypes();

		containsPType = engTypes.contains(P_TYPE);
		containsCType = engTypes.contains(C_TYPE);
		containsSType = engTypes.contains(S_TYPE);
		containsTType = engTypes.contains(T_TYPE);
		containsJType = engTypes.contains(J_TYPE);
		containsDType = engTypes.contains(D_TYPE);
		containsRinkoDType = engTypes.contains(RINKO_D_TYPE);
		containsRinkoTType = engTypes.contains(RINKO_T_TYPE);

		// These indices are positions of the first engineering channel of each type. They are
		// passed straight to getEngineeringChannel as channel indices.
		indexPType = getEngineeringChannelIndexByType(P_TYPE);
		indexCType = getEngineeringChannelIndexByType(C_TYPE);
		indexSType = getEngineeringChannelIndexByType(S_TYPE);
		indexTType = getEngineeringChannelIndexByType(T_TYPE);
		indexJType = getEngineeringChannelIndexByType(J_TYPE);

		// measured channel indices, which may differ from the engineering channel indices
		indexDType = getMeasuredChannelIndexByType(D_TYPE);
		indexRinkoDType = getMeasuredChannelIndexByType(RINKO_D_TYPE);
		indexRinkoTType = getMeasuredChannelIndexByType(RINKO_T_TYPE);

		if(containsCType)
		    conductivityConversionFactor = 1000;

		temperatureChannel = containsTType ? (MeasuredChannel) getEngineeringChannel(indexTType) : null;
		pressureChannel = containsPType ? (MeasuredChannel) getEngineeringChannel(indexPType) : null;
		rinkoTemperatureChannel = containsRinkoTType ? (MeasuredChannel) getEngineeringChannel(indexRinkoTType) : null;
		optodeChannel = containsJType ? (MeasuredChannel) getEngineeringChannel(indexJType) : null;

		// Electrode conductivity is preferred as the compensation source when both kinds exist.
		if(containsCType)
		    conductivityChannel = (MeasuredChannel) getEngineeringChannel(indexCType);

		else if (containsSType)
		    conductivityChannel = (MeasuredChannel) getEngineeringChannel(indexSType);

		if(atmPressure == null)
		{
		    atmPressure = (float) RBRPreferences.getAtmosphericPressure();
		    setAtmPressure(atmPressure);
		}

		if(waterDensity == null)
		{
		    waterDensity = (float) RBRPreferences.getDensity();
		    setWaterDensity(waterDensity);
		}

		LOG.info("ATM pressure = " + atmPressure);
		LOG.info("Water density = " + waterDensity);

		areTypesInitialized = true;
	}

	public void int2dataset()
	{
		// Reports progress first, then parses a copy of the memory image into this dataset. Wave
		// data selects the wave-burst parser, and otherwise the standard parser is used. The image
		// and the wave flag must be set beforehand.
		if(progressListener != null)
			progressListener.handleIOProgress(new IOProgressEvent(this, IOProgressEventType.PARSING_CHANNEL_ADDED));

		if(!hasWaveData())
		{
			final MemoryParser reader = new StandardMemoryParser();
			reader.parseMemory(getMemoryImage(), this);
		}
		else
		{
			final MemoryParser reader = new TWRMemoryParser();
			reader.parseMemory(getMemoryImage(), this);
		}
	}

	public boolean isInstrumentEU() {
		return isInstrumentEU;
	}

	@Override
	public boolean isLive()
	{
		return isLive;
	}

	@Override
	public boolean isMicroSalinometer()
	{
		// A case-insensitive prefix test on the model, so MS-310 matches. A null model throws.
		return loggerModel.toLowerCase(Locale.ROOT).startsWith("ms-");
	}

	@Override
	public boolean isProfiling()
	{
		return isProfiling;
	}

	@Override
	public boolean isSimplifiedDepthCalculation()
	{
		return simplifiedDepthCalculation;
	}

	@Override
	public boolean isSimulated()
	{
		return isSimulated;
	}

	@Override
	public boolean isStreaming()
	{
		return streaming;
	}

	/**
	 * Rewrites the optode channel's samples in place. Each is multiplied by exp(S*(B0 + B1*Ts +
	 * B2*Ts^2 + B3*Ts^3) + C0*S^2) and by 1 + 0.032*p/1000, where Ts = ln((298.15 - T)/(273.15 +
	 * T)). Calling it twice compensates twice. Oxygen channels derived earlier keep the values
	 * computed from the uncompensated samples.
	 */
	public void performDataCompensation() {

		if(!areTypesInitialized)
			initializeTypes();

		// A derived salinity channel is preferred when present, so whether deriveChannels ran
		// first changes the salinity used here.
		boolean containsSalType = getDerivedTypes().contains(SAL_TYPE);
		
		if(containsJType)
		{
			DerivedChannel salinityChannel = null;
		
			// Use derived SAL channel if it exists
			if (containsSalType) 
				salinityChannel = (DerivedChannel) getDerivedChannel(getDerivedTypes().indexOf(SAL_TYPE));

			Double B0 = -6.24097e-3;
			Double B1 = -6.93498e-3;
			Double B2 = -6.90358e-3;
			Double B3 = -4.29155e-3;
			Double C0 = -3.11680e-7;

			// Iterates the cached optode channel and replaces each y value at its own x.
			for(int i = 0; i < optodeChannel.getItemCount(); i++)
			{
				Double value = (Double) optodeChannel.getY(i);
				Double temperature = getTemperature(i);
				Double pressure = getPressure(i);
				Double conductivity = (conductivityChannel == null ? (Double)null : conductivityChannel.getY(i) == null ? (Double)null : Double.valueOf(conductivityChannel.getY(i).doubleValue()));

				// A sample is left uncompensated when a present temperature or pressure sensor has
				// no value there, or when salinity would need a missing conductivity.
				if(containsTType && (temperature == null || (containsPType && pressure == null))) //Also check if we need pressure to calculate salinity
				    continue;

				if(!containsSalType && conductivity == null)
				    continue;

				// When the salinity channel is used, its sample at index i is assumed to be
				// non-null. Conductivity is scaled by conductivityConversionFactor, as elsewhere.
				double salinity = containsSalType ? salinityChannel.getY(i).doubleValue() : ((!containsCType && !containsSType) ? noSensor_Salinity : computeSalinity(conductivityChannel.getY(i).doubleValue() / conductivityConversionFactor, temperature, pressure, false));

				// At 12.5 degrees Ts is 0, so the salinity factor reduces to exp(B0*S + C0*S^2).
				double scaledTemperature = (Math.log((298.15 - temperature) / (273.15 + temperature)));

				value *= (Math.exp((salinity * (B0 + B1 * scaledTemperature + B2 * Math.pow(scaledTemperature, 2) + B3 * Math.pow(scaledTemperature, 3))) + C0 * Math.pow(salinity, 2)));
				// getPressure returns raw pressure, atmosphere included, so a pressure of 1000
				// gives a factor of 1.032.
				value *= (1.0 + (0.032 * getPressure(i) / 1000));

				optodeChannel.update(optodeChannel.getX(i), value);
			}
		}
	}

	public void removeChannel(IRuskinChannel channel)
	{
		// Measured channels are never removed. A derived channel is removed only at its first
		// equals match.
		if(channel instanceof MeasuredChannel) return;

		int derivedChannelCount = getDerivedChannelCount();
		for(int i = 0; i < derivedChannelCount; i++)
		{
			if(getDerivedChannel(i).equals(channel))
			{
				derivedChannels.remove(i);
				return;
			}
		}
	}

	public void setAreTypesInitialized(boolean aretypesInitialized) {
	    this.areTypesInitialized = aretypesInitialized;
	}

	public void setAtmPressure(float atmPressure)
	{
		this.atmPressure = atmPressure;
	}

	public void setAveraging(String averaging)
	{
		this.averaging = averaging;
	}

	public void setBreaks(List<Interval> breaks)
	{
		this.timeBreaks = breaks;
	}

	public void setBstEvents(List<RuskinEvent> bstEvents)
	{
		this.bstEvents = bstEvents;
	}

	@Override
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setCondCorrCoefficients(Double[] condCorrCoefficients)
	{
		// Stores a copy, so later changes to the caller's array have no effect.
		this.condCorrCoefficients = condCorrCoefficients == null ? null : condCorrCoefficients.clone();
	}

	public void setCruise(String val)
	{
		cruise = val;
	}

	public void setErrors(List<RuskinError> errors)
	{
		this.errors = errors;
	}

	public void setExtendedDataRange(String extendedDataRange)
	{
		this.extendedDataRange = extendedDataRange;
	}

	@Override
	public void setFetchingRate(long fetchingRate)
	{
		this.fetchingRate = fetchingRate;
	}

	@Override
	public void setFileFullPath(String path)
	{
		this.path = path;
	}

	@Override
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public void setHasWaveData(boolean hasWaveData)
	{
		this.hasWaveData = hasWaveData;
	}

	public void setHostTime(long hostTime)
	{
		this.hostTime = hostTime;
	}

	public void setInstrumentEU(boolean isInstrumentEU) {
		this.isInstrumentEU = isInstrumentEU;
	}

	@Override
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	@Override
	public void setIsStreaming(boolean isStreaming)
	{
		this.streaming = isStreaming;
	}

	public void setLatitude(float val)
	{
		latitude = val;
	}

	public void setLoggerFirmware(FirmwareVersion loggerFirmware) {
		this.loggerFirmware = loggerFirmware;
	}

	public void setLoggerHeight(float loggerHeight)
	{
		this.loggerHeight = loggerHeight;
	}

	public void setLoggerMemoryType(String loggerMemoryType) {
		this.loggerMemoryType = loggerMemoryType;
	}

	public void setLoggerModel(String loggerModel)
	{
		this.loggerModel = loggerModel;
	}

	public void setLoggerPartNumber(String loggerPartNumber) {
		this.loggerPartNumber = loggerPartNumber;
	}

	public void setLoggerSerial(Integer loggerSerial) {
		this.loggerSerial = loggerSerial;
	}

	public void setLoggerStart(String loggerStart)
	{
		this.loggerStart = loggerStart;
	}

	public void setLoggerTime(long loggerTime)
	{
		this.loggerTime = loggerTime;
	}

	public void setLoggerTimeDrift(long loggerTimeDrift)
	{
		this.loggerTimeDrift = loggerTimeDrift;
	}

	public void setLoggingEnd(long loggingEnd)
	{
		this.loggingEnd = loggingEnd;
	}

	public void setLoggingStart(long loggingStart)
	{
		this.loggingStart = loggingStart;
	}

	public void setLongitude(float val)
	{
		longitude = val;
	}

	public void setMemoryImage(int[] image)
	{
		// Copies element by element, keeping the caller's array separate from the stored one.
		memoryimage = new int[image.length];
		for(int n = 0; n < image.length; n++)
			memoryimage[n] = image[n];
	}

	/**
	 * Sets the memory image from a string of hexadecimal byte pairs.
	 *
	 * @param rawasciihex the hex string
	 */
	public void setMemoryImage(String rawasciihex)
	{
		// Each pair of hex digits becomes one value, so 0A1F gives {10, 31}. The string is
		// expected to have an even length.
		memoryimage = new int[rawasciihex.length() / 2];
		for(int n = 0; n < rawasciihex.length(); n += 2)
			memoryimage[n / 2] = Integer.parseInt(rawasciihex.substring(n, n + 2), 16);
	}

	public void setMode(String mode)
	{
		this.mode = mode;
	}

	public void setNBytesInMemoryHeader(int bytesInMemoryHeader)
	{
		nBytesInMemoryHeader = bytesInMemoryHeader;
	}

	public void setNSamples(int count)
	{
		nSamples = count;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public void setProfiling(boolean isProfiling)
	{
		this.isProfiling = isProfiling;
	}

	public void setProgressListener(IOProgressListener progressListener)
	{
		this.progressListener = progressListener;
	}

	public void setReferenceTemprature(Double temp)
	{
		this.referenceTemperature = temp;
	}

	public void setSamplePeriod(long samplePeriod)
	{
		this.samplePeriod = samplePeriod;
	}

	public void setSimplifiedDepthCalculation(boolean simplified) {
	    this.simplifiedDepthCalculation = simplified;
	}

	public void setSimulated(boolean isSimulated)
	{
		this.isSimulated = isSimulated;
	}

	public void setStation(String val)
	{
		station = val;
	}

	public void setTemperatureSlopeDriftCorrection(Double corr)
	{
		this.temperatureSlopeDriftCorrection = corr;
	}

	public void setTemperatureZeroDriftCorrection(Double corr)
	{
		this.temperatureZeroDriftCorrection = corr;
	}

	public void setTimestamps(List<RuskinEvent> timestamps)
	{
		this.timestamps = timestamps;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setWaterDensity(float waterDensity)
	{
		this.waterDensity = waterDensity;
	}

	public void setWaveBurstSampleLength(int waveBurstSampleLength)
	{
		this.waveBurstSampleLength = waveBurstSampleLength;
	}

	public void setWaveBurstSampleRate(int waveBurstSampleRate)
	{
		this.waveBurstSampleRate = waveBurstSampleRate;
	}

	public void setWaveBurstSamplingPeriod(long waveBurstSamplingPeriod)
	{
		this.waveBurstSamplingPeriod = waveBurstSamplingPeriod;
	}

	@Override
	public String toString()
	{
		String s = "";

		// The class extends Object, so super.toString gives the class name and hash code.
		s += super.toString() + "\n";

		s += "\tlogger model: " + loggerModel + "\n";
		s += "\tlogger firmware: " + loggerFirmware + "\n";
		s += "\tlogger serial: " + loggerSerial + "\n";
		s += "\tMemory type: " + loggerMemoryType + "\n";

		s += "\tlogger time: " + loggerTime + "\n";
		s += "\tlogging start: " + loggingStart + "\n";
		s += "\tlogging end: " + loggingEnd + "\n";
		s += "\tsample period: " + samplePeriod + "\n";
		s += "\tnumber of samples: " + nSamples + "\n";
		s += "\tfilename: " + filename + "\n";
		s += "\tmode: " + mode + "\n";

		if(hasWaveData())
		{
			s += "\twave burst sample rate: " + waveBurstSampleRate + "Hz\n";
			s += "\twave burst sampling period: " + waveBurstSamplingPeriod + " ms\n";
			s += "\twave burst sample length: " + waveBurstSampleLength + "\n";
			s += "\tlogger height: " + loggerHeight + "\n";

			s += "\tDataset contains " + getBursts().size() + " wave burst(s):\n";
		}

		s += "\theader size (bytes): " + nBytesInMemoryHeader + "\n";
		s += "\tDataset contains " + getMeasuredChannelCount() + " measured channel(s):\n";
		s += "\tDataset contains " + getTimestamps().size() + " time stamp(s):\n";
		s += "\tDataset contains " + getErrors().size() + " error(s):\n";

		return s;
	}

	public void updateDatasetEngineeringChannels(int numChannels, String[] data, long timeOfSample)
	{
		// Null or empty data is ignored. Values are read starting at getOffset(): with offset 1
		// and 3 channels, data[1], data[2] and data[3] go to engineering channels 0, 1 and 2 with
		// the same timestamp. A numChannels above the engineering channel count throws.
		if ((data == null) || (data.length == 0)) return;
			
		if (numChannels < 0 || getEngineeringChannelCount() < numChannels)
		{
			throw new IllegalArgumentException("The number of specified channels is less than the number of engineering channels");
		}
	
		for (int j = 0; j < numChannels; j++)
		{
			double value = Double.parseDouble(data[j + getOffset()]);
			getEngineeringChannel(j).add(new XYDataItem(Long.valueOf(timeOfSample), Double.valueOf(value)));
		}
	}

	/**
	 * Appends values for the newest newDataSize samples to each existing derived channel, matched
	 * by type key. Samples are visited oldest first, so 10 items with 3 new give indices 7, 8 and
	 * 9. Derived channels are handled in list order, so salinity must come before density anomaly
	 * and speed of sound, as deriveChannels arranges.
	 */
	@Override
	public void updateDerivedChannelSamples(Integer newDataSize)
	{
	    // Preferences are re-read on every call, so new samples follow any preference change while
	    // earlier values keep the old settings.
	    atmPressure = (float) RBRPreferences.getAtmosphericPressure();
	    waterDensity = (float) RBRPreferences.getDensity();
	    double hydrostaticPressure = RBRPreferences.getHydrostaticPressure();
	    MeasuredChannel pressure = null, conductivityMarine = null, conductivityFresh = null, conductivity = null, temperature = null, dissolvedO2OxyguardPercent = null, dissolvedO2OptodeConcentration = null, dissolvedO2OptodePercent = null, rinkoDissolvedO2 = null;
	    DerivedChannel depth = null, salinity = null, specCond = null, condCor = null, density = null, sos = null,
			    disolvedO2 = null;
	    boolean marine = false;

	    // When several channels share a type, the last one in the measured list wins.
	    for(int i = 0; i < getMeasuredChannelCount(); i++) {
			if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.PRESSURE.getKey())) {
				pressure = (MeasuredChannel) getMeasuredChannel(i);
			} else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.TEMPERATURE.getKey())) {
				temperature = (MeasuredChannel) getMeasuredChannel(i);
			} else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.CONDUCTIVITIY_INDUCTIVE.getKey())) {
				conductivityMarine = (MeasuredChannel) getMeasuredChannel(i);
				conductivity = conductivityMarine;
				// When both conductivity kinds exist, the later one in the measured list becomes
				// the general conductivity channel. The inductive flag is still set
				// if any inductive channel was seen.
				marine = true;
			} else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.CONDUCTIVITY_ELECTRODE.getKey())) {
				conductivityFresh = (MeasuredChannel) getMeasuredChannel(i);
				conductivity = conductivityFresh;
			} else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey())) {
				dissolvedO2OxyguardPercent = (MeasuredChannel) getMeasuredChannel(i);
			} else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON.getKey())) {
				dissolvedO2OptodeConcentration = (MeasuredChannel) getMeasuredChannel(i);
			} else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT.getKey())) {
				dissolvedO2OptodePercent = (MeasuredChannel) getMeasuredChannel(i);
			} else if (getMeasuredChannel(i).getType().getKey().equals(ChannelKeyEnum.RINKO_DISOLVED_O2.getKey())) {
				rinkoDissolvedO2 = (MeasuredChannel) getMeasuredChannel(i);
			}
		}
	    // Each derived channel is handled by the first branch matching its type. A channel of any
	    // other type is left unchanged.
	    for(int dcIndx = 0; dcIndx < getDerivedChannelCount(); dcIndx++)
	    {
	    	if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.DEPTH.getKey()))
	    	{
				depth = (DerivedChannel) getDerivedChannel(dcIndx);

				if (pressure != null) {
					int itemCount = pressure.getItemCount();

					// Depth is computed from raw pressure, since computeDepth removes atmospheric
					// pressure itself.
					for (int sample = newDataSize; sample > 0; sample--) {
						if (pressure.getY(itemCount - sample) != null) {
							depth.add(pressure.getX(itemCount - sample), computeDepth((Double) pressure.getY(itemCount - sample)));
						} else {
							depth.add(pressure.getX(itemCount - sample), null);
						}
					}
				}
			}
	    	else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.SALINITY.getKey()))
	    	{
				salinity = (DerivedChannel) getDerivedChannel(dcIndx);

				// Iterates by the temperature channel's item count and reads conductivity and
				// pressure at the same positions.
				if (temperature != null && (conductivityMarine != null || conductivityFresh != null)) {
					int itemCount = temperature.getItemCount();
					for (int sample = newDataSize; sample > 0; sample--) {
						if (temperature.getY(itemCount - sample) != null) {
							// Inductive conductivity takes precedence and is used unscaled, while
							// electrode conductivity is divided by 1000. A NaN salinity is stored
							// as null.
							if (conductivityMarine != null) {
								if (conductivityMarine.getY(itemCount - sample) != null) {
									Double salinityValue;
									if (pressure != null) {
										if (pressure.getY(itemCount - sample) != null) {
											salinityValue = computeSalinity((Double) conductivityMarine.getY(itemCount - sample), (Double) temperature.getY(itemCount - sample), (Double) pressure.getY(itemCount - sample) - atmPressure, false);
										} else {
											salinityValue = null;
										}
									} else {
										// Without a pressure channel, salinity uses the
										// hydrostatic preference.
										salinityValue = computeSalinity((Double) conductivityMarine.getY(itemCount - sample), (Double) temperature.getY(itemCount - sample), hydrostaticPressure, false);
									}

									if (salinityValue != null && !salinityValue.isNaN()) {
										salinity.add(temperature.getX(itemCount - sample), salinityValue);
									} else {
										salinity.add(temperature.getX(itemCount - sample), null);
									}
								} else {
									salinity.add(temperature.getX(itemCount - sample), null);
								}
							} else {
								if (conductivityFresh != null) {
									if (conductivityFresh.getY(itemCount - sample) != null) {
										Double salinityValue;
										if (pressure != null) {
											if (pressure.getY(itemCount - sample) != null) {
												salinityValue = computeSalinity(((Double) conductivityFresh.getY(itemCount - sample)) / 1000, (Double) temperature.getY(itemCount - sample), (Double) pressure.getY(itemCount - sample) - atmPressure, false);
											} else {
												salinityValue = null;
											}
										} else {
											salinityValue = computeSalinity(((Double) conductivityFresh.getY(itemCount - sample)) / 1000, (Double) temperature.getY(itemCount - sample), hydrostaticPressure, false);
										}

										if (salinityValue != null && !salinityValue.isNaN()) {
											salinity.add(temperature.getX(itemCount - sample), salinityValue);
										} else {
											salinity.add(temperature.getX(itemCount - sample), null);
										}
									} else {
										salinity.add(temperature.getX(itemCount - sample), null);
									}
								} else {
									salinity.add(temperature.getX(itemCount - sample), null);
								}
							}
						} else {
							salinity.add(temperature.getX(itemCount - sample), null);
						}
					}
				}
			}
	    	else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.SPECIFIC_CONDUCTIVITY.getKey()))
	    	{

				// deriveChannels adds the inductive specific conductance channel before the
				// electrode one, so the first one seen here takes the inductive source.
				boolean inductiveSpecCond = specCond == null && conductivityMarine != null;
				MeasuredChannel specCondSource = inductiveSpecCond ? conductivityMarine : conductivityFresh;
				specCond = (DerivedChannel) getDerivedChannel(dcIndx);

				if (specCondSource != null) {
					int itemCount = specCondSource.getItemCount();

					for (int sample = newDataSize; sample > 0; sample--) {
						Double temperatureData = getTemperature(itemCount - sample);
						if (specCondSource.getY(itemCount - sample) != null && temperatureData != null) {
							if (specCondSource.getY(itemCount - sample) != null) {
								double specCondSample = computeSpecificConductance((Double) specCondSource.getY(itemCount - sample), temperatureData);
								specCond.add(specCondSource.getX(itemCount - sample), (inductiveSpecCond ? (specCondSample * 1000) : specCondSample));
							} else {
								specCond.add(specCondSource.getX(itemCount - sample), null);
							}
						} else {
							specCond.add(specCondSource.getX(itemCount - sample), null);
						}
					}
				}
			}
	    	else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.DENSITY_ANOMOLY.getKey()))
	    	{
	    		density = (DerivedChannel) getDerivedChannel(dcIndx);

	    		// Reads the salinity channel found earlier in this loop and takes timestamps from
	    		// the general conductivity channel.
	    		if (salinity != null) {
					int itemCount = salinity.getItemCount();

					for (int sample = newDataSize; sample > 0; sample--) {
						// Temperature and pressure come from the cached helpers, so
						// initializeTypes must have run. Pressure is raw, and atmospheric pressure
						// is subtracted for the density call.
						Double temperatureData = getTemperature(itemCount - sample);
						Double pressureData = getPressure(itemCount - sample);

						if (salinity.getY(itemCount - sample) != null && pressureData != null && temperatureData != null) {
							density.add(conductivity.getX(itemCount - sample),
									computeDensityAnomaly((Double) salinity.getY(itemCount - sample), temperatureData, pressureData - atmPressure));
						} else {
							density.add(conductivity.getX(itemCount - sample), null);
						}
					}
				}
			}
	    	else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.SPEED_OF_SOUND_UNESCO.getKey()) || getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.SPEED_OF_SOUND_DELGROSSO.getKey()) || getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.SPEED_OF_SOUND_WILSON.getKey()))
	    	{
	    		sos = (DerivedChannel) getDerivedChannel(dcIndx);

	    		// The preference index selects the element of the speed-of-sound result.
	    		int method = RBRPreferences.getSpeedOfSoundCalculationMethodIndex();

	    		if (salinity != null) {
					int itemCount = salinity.getItemCount();

					for (int sample = newDataSize; sample > 0; sample--) {
						Double temperatureData = getTemperature(itemCount - sample);
						Double pressureData = getPressure(itemCount - sample);
						if (pressureData != null && temperatureData != null && salinity.getY(itemCount - sample) != null) {
							sos.add(conductivity.getX(itemCount - sample), computeSpeedOfSound(((Double) salinity.getY(itemCount - sample)), pressureData, temperatureData)[method]);
						} else {
							sos.add(conductivity.getX(itemCount - sample), null);
						}
					}
				}
			}
	    	else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OXYGUARD_CON_DERIVED.getKey()))
	    	{
				disolvedO2 = (DerivedChannel) getDerivedChannel(dcIndx);

				if (dissolvedO2OxyguardPercent != null) {
					int itemCount = dissolvedO2OxyguardPercent.getItemCount();

					for (int sample = newDataSize; sample > 0; sample--) {
						if (dissolvedO2OxyguardPercent.getY(itemCount - sample) != null) {
							// Without a salinity channel, salinity is recomputed from
							// conductivity, pressure minus atmosphere and temperature, with
							// preference values standing in for missing sensors.
							double c = (conductivityMarine != null ? conductivityMarine.getY(itemCount - sample).doubleValue() : (conductivityFresh != null ? conductivityFresh.getY(itemCount - sample).doubleValue() / 1000 : RBRPreferences.getSalinityWhenNoSensor()));
							double p = (pressure != null ? pressure.getY(itemCount - sample).doubleValue() - atmPressure : RBRPreferences.getHydrostaticPressure());
							double t = (temperature != null ? temperature.getY(itemCount - sample).doubleValue() : RBRPreferences.getTemperatureWhenNoSensor());

							Double s = null;

							if (salinity != null) {
								if (salinity.getY(itemCount - sample) != null) {
									s = (Double) salinity.getY(itemCount - sample);
									disolvedO2.add(dissolvedO2OxyguardPercent.getX(itemCount - sample), computeOxygenConcentration(t, s, (Double) dissolvedO2OxyguardPercent.getY(itemCount - sample)));
								} else {
									disolvedO2.add(dissolvedO2OxyguardPercent.getX(itemCount - sample), null);
								}
							} else {
								s = computeSalinity(c, t, p, false);
								disolvedO2.add(dissolvedO2OxyguardPercent.getX(itemCount - sample), computeOxygenConcentration(t, s, (Double) dissolvedO2OxyguardPercent.getY(itemCount - sample)));
							}
						} else {
							disolvedO2.add(dissolvedO2OxyguardPercent.getX(itemCount - sample), null);
						}
					}
				}
			}
	    	else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_CON_DERIVED.getKey()))
	    	{
				disolvedO2 = (DerivedChannel) getDerivedChannel(dcIndx);

				if (dissolvedO2OptodeConcentration != null) {
					int itemCount = dissolvedO2OptodeConcentration.getItemCount();

					for (int sample = newDataSize; sample > 0; sample--) {
						if (dissolvedO2OptodeConcentration.getY(itemCount - sample) != null) {
							disolvedO2.add(dissolvedO2OptodeConcentration.getX(itemCount - sample), computeOxygenConcentration((Double) dissolvedO2OptodeConcentration.getY(itemCount - sample)));
						} else {
							disolvedO2.add(dissolvedO2OptodeConcentration.getX(itemCount - sample), null);
						}
					}
				} else if (dissolvedO2OptodePercent != null) {
					int itemCount = dissolvedO2OptodePercent.getItemCount();

					for (int sample = newDataSize; sample > 0; sample--) {
						if (dissolvedO2OptodePercent.getY(itemCount - sample) != null) {
							double c = (conductivityMarine != null ? ((Double) conductivityMarine.getY(itemCount - sample)).doubleValue() : (conductivityFresh != null ? ((Double) conductivityFresh.getY(itemCount - sample)).doubleValue() / 1000 : RBRPreferences.getSalinityWhenNoSensor()));
							double p = (pressure != null ? ((Double) pressure.getY(itemCount - sample)).doubleValue() - atmPressure : RBRPreferences.getHydrostaticPressure());
							double t = (temperature != null ? ((Double) temperature.getY(itemCount - sample)).doubleValue() : RBRPreferences.getTemperatureWhenNoSensor());
							Double s = null;

							if (salinity != null) {
								if (salinity.getY(itemCount - sample) != null) {
									s = (Double) salinity.getY(itemCount - sample);
									disolvedO2.add(dissolvedO2OptodePercent.getX(itemCount - sample), computeOxygenConcentration(t, s, (Double) dissolvedO2OptodePercent.getY(itemCount - sample)));
								} else {
									disolvedO2.add(dissolvedO2OptodePercent.getX(itemCount - sample), null);
								}
							} else {
								s = computeSalinity(c, t, p, false);
								disolvedO2.add(dissolvedO2OptodePercent.getX(itemCount - sample), computeOxygenConcentration(t, s, (Double) dissolvedO2OptodePercent.getY(itemCount - sample)));
							}
						} else {
							disolvedO2.add(dissolvedO2OptodePercent.getX(itemCount - sample), null);
						}
					}
				}
			}
	    	else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.DISOLVED_O2_OPTODE_SAT_DERIVED.getKey()))
	    	{
				disolvedO2 = (DerivedChannel) getDerivedChannel(dcIndx);

				if (dissolvedO2OptodeConcentration != null) {
					int itemCount = dissolvedO2OptodeConcentration.getItemCount();

					for (int sample = newDataSize; sample > 0; sample--) {
						if (dissolvedO2OptodeConcentration.getY(itemCount - sample) != null) {
							double c = (conductivityMarine != null ? ((Double) conductivityMarine.getY(itemCount - sample)).doubleValue() : (conductivityFresh != null ? ((Double) conductivityFresh.getY(itemCount - sample)).doubleValue() / 1000 : RBRPreferences.getSalinityWhenNoSensor()));
							double p = (pressure != null ? ((Double) pressure.getY(itemCount - sample)).doubleValue() - atmPressure : RBRPreferences.getHydrostaticPressure());
							double t = (temperature != null ? ((Double) temperature.getY(itemCount - sample)).doubleValue() : RBRPreferences.getTemperatureWhenNoSensor());
							double oxConc = (Double) dissolvedO2OptodeConcentration.getY(itemCount - sample);
							// An existing non-null salinity sample is used. Otherwise salinity is
							// recomputed for this sample.
							double s = (salinity != null) && (salinity.getY(itemCount - sample) != null) ? ((Double) salinity.getY(itemCount - sample)).doubleValue() : computeSalinity(c, t, p, false);
							disolvedO2.add(dissolvedO2OptodeConcentration.getX(itemCount - sample), computeOxygenSaturation(t, s, oxConc));
						} else {
							disolvedO2.add(dissolvedO2OptodeConcentration.getX(itemCount - sample), null);
						}
					}
				}
			}
	    	else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.DISOLVED_02_RINKO_CON_DERIVED.getKey()))
	    	{
	    		disolvedO2 = (DerivedChannel) getDerivedChannel(dcIndx);

				if (rinkoDissolvedO2 != null) {
					int itemCount = rinkoDissolvedO2.getItemCount();

					for (int sample = newDataSize; sample > 0; sample--) {
						if (rinkoDissolvedO2.getY(itemCount - sample) != null) {
							// Uses the same helpers as deriveDissolvedOxygenChannels, so pressure
							// is raw here and getSalinity subtracts atmospheric pressure.
							Double p = getPressure(itemCount - sample);
							Double t = getRinkoTemperature(itemCount - sample);

							if (t != null && p != null) {
								Double s = getSalinity(itemCount - sample, t, p);

								if (s != null) {
									disolvedO2.add(rinkoDissolvedO2.getX(itemCount - sample), computeRinkoOxygenConcentration(t, s, (Double) rinkoDissolvedO2.getY(itemCount - sample)));
								} else {
									disolvedO2.add(rinkoDissolvedO2.getX(itemCount - sample), null);
								}
							} else {
								disolvedO2.add(rinkoDissolvedO2.getX(itemCount - sample), null);
							}
						} else {
							disolvedO2.add(rinkoDissolvedO2.getX(itemCount - sample), null);
						}
					}
				}
			}
			else
				if(dcIndx == getDerivedTypes().indexOf(S_COND_CORR_TYPE) || dcIndx == getDerivedTypes().indexOf(C_COND_CORR_TYPE))
				{
					// Correction channels are recognised by position in the distinct type list
					// rather than by key. Each gets computeCondCor of pressure minus atmosphere,
					// temperature and conductivity, with electrode conductivity divided by 1000.
					condCor = (DerivedChannel) getDerivedChannel(dcIndx);

					if (pressure != null) {
						if (temperature != null) {
							int itemCount = temperature.getItemCount();

							for (int sample = newDataSize; sample > 0; sample--) {
								if (pressure.getY(itemCount - sample) != null && temperature.getY(itemCount - sample) != null) {
									double c = (conductivityMarine != null ? ((Double) conductivityMarine.getY(itemCount - sample)).doubleValue() : (conductivityFresh != null ? ((Double) conductivityFresh.getY(itemCount - sample)).doubleValue() / 1000 : RBRPreferences.getSalinityWhenNoSensor()));
									double p = (pressure.getY(itemCount - sample) != null ? pressure.getY(itemCount - sample).doubleValue() - atmPressure : RBRPreferences.getHydrostaticPressure());
									double t = (temperature.getY(itemCount - sample) != null ? temperature.getY(itemCount - sample).doubleValue() : RBRPreferences.getTemperatureWhenNoSensor());

									condCor.add(temperature.getX(itemCount - sample), computeCondCor(p, t, c));
								} else {
									condCor.add(temperature.getX(itemCount - sample), null);
								}
							}
						}
					}
				}
		  }
	 }

	/**
	 * Expects measured channels in the order sample conductivity, temperature and standard
	 * conductivity at positions 0, 1 and 2. Salinity comes from the temperature-corrected ratio.
	 * The two averaged series average a window of up to avgSampleSize values that ends at each new
	 * sample.
	 */
	@Override
	public void updateMS310DerivedChannelSamples(Integer newDataSize, Integer avgSampleSize)
	{
	    MeasuredChannel conductivitySample = null, conductivityStandard = null, temperature = null;
	    DerivedChannel salinity = null, averageSalinity = null, averageTemperature = null;

	    conductivitySample = (MeasuredChannel) getMeasuredChannel(0);
	    temperature = (MeasuredChannel) getMeasuredChannel(1);
	    conductivityStandard = (MeasuredChannel) getMeasuredChannel(2);

	    for(int dcIndx = 0; dcIndx < getDerivedChannelCount(); dcIndx++){
		    if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.SALINITY.getKey())) {
			    salinity = (DerivedChannel) getDerivedChannel(dcIndx);

			    if(temperature != null && conductivitySample != null && conductivityStandard != null) {
				    Integer itemCount = temperature.getItemCount();
				    for(int sample = newDataSize; sample > 0; sample--) {
					    Double condRatio;
					    if(conductivitySample.getY(itemCount - sample) != null && conductivityStandard.getY(itemCount - sample) != null) {
						    condRatio = computeCondRatio(conductivitySample.getY(itemCount - sample).doubleValue(), conductivityStandard.getY(itemCount - sample).doubleValue(), temperature.getY(itemCount - sample).doubleValue());
					    } else {
						    condRatio = null;
					    }

					    if(condRatio != null) {
						    // Because ratio is true, the 0.0 pressure is ignored and the ratio
						    // goes straight into the salinity sums.
						    Double salinityValue = computeSalinity(condRatio, temperature.getY(itemCount - sample).doubleValue(), 0.0, true);
						    salinity.add(temperature.getX(itemCount - sample), salinityValue, false);
					    } else {
						    salinity.add(temperature.getX(itemCount - sample), null, false);
					    }
				    }
			    }
		    } else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.SALINITY_AVERAGED.getKey())) {
			    averageSalinity = (DerivedChannel) getDerivedChannel(dcIndx);

			    if(salinity != null) {
				    Integer itemCount = salinity.getItemCount();
				    Double total = 0.0, average = 0.0;

				    if(salinity.getItemCount() > 0) {
					    for(int newSamples = newDataSize; newSamples > 0; newSamples--) {
						    total = 0.0;
						    average = 0.0;
						    sampleRateAVG = avgSampleSize;

						    if(RuntimeOptions.isDeveloper()) {
							    Double totalSample = 0.0, totalStandard = 0.0, totalTemp = 0.0, avgSample = 0.0, avgStandard = 0.0, avgTemp = 0.0;
							    // In developer mode the raw conductivities and temperature are
							    // averaged first, and one salinity is computed from those means
							    // rather than averaging salinity values.
							    for(int sample = salinity.getItemCount() - newSamples; sample > (salinity.getItemCount() - newSamples) - sampleRateAVG; sample--) {
								    if(conductivitySample.getY(sample) == null || conductivityStandard.getY(sample) == null) {
									    sampleRateAVG = (salinity.getItemCount() - newSamples) - sample;
									    break;
								    }

								    totalSample += (Double) conductivitySample.getY(sample);
								    totalStandard += (Double) conductivityStandard.getY(sample);
								    totalTemp += (Double) temperature.getY(sample);

								    if(sample - 1 < 0) {
									    sampleRateAVG = ((salinity.getItemCount() - newSamples) - sample) + 1;
									    break;
								    }
							    }

							    avgSample = (totalSample / sampleRateAVG);
							    avgStandard = (totalStandard / sampleRateAVG);
							    avgTemp = (totalTemp / sampleRateAVG);

							    Double condRatio = computeCondRatio(avgSample, avgStandard, avgTemp);

							    average = computeSalinity(condRatio, avgTemp, 0d, true);
						    } else {
							    // The window runs backwards from the new sample and shrinks at a
							    // null or at index 0. Example: 10 items, newSamples 1 and window 4
							    // cover indices 9 down to 6, and a null at 7 stops the window with
							    // sampleRateAVG 2, covering indices 9 and 8.
							    for(int sample = salinity.getItemCount() - newSamples; sample > (salinity.getItemCount() - newSamples) - sampleRateAVG; sample--) {
								    if(salinity.getY(sample) == null) {
									    sampleRateAVG = (salinity.getItemCount() - newSamples) - sample;
									    break;
								    }

								    total += (Double) salinity.getY(sample);

								    // Index 0 is counted before the window stops, so 3 items with
								    // a window of 5 sum indices 2, 1 and 0, and sampleRateAVG
								    // becomes 3.
								    if(sample - 1 < 0) {
									    sampleRateAVG = ((salinity.getItemCount() - newSamples) - sample) + 1;
									    break;
								    }
							    }

							    // When the newest value itself is null the window size is 0, and
							    // 0.0/0 gives NaN.
							    average = (total / sampleRateAVG);
						    }

						    // The timestamp comes from the temperature channel at the matching
						    // position.
						    averageSalinity.add(temperature.getX(itemCount - newSamples), average, false);
					    }
				    } else {
					    averageSalinity.add(salinity.getX(0), salinity.getY(0), false);
				    }
			    } else {
				    averageSalinity.add(temperature.getX(temperature.getItemCount() - newDataSize), null, false);
			    }
		    } else if(getDerivedChannel(dcIndx).getType().getKey().equals(ChannelKeyEnum.TEMPERATURE_AVERAGED.getKey())) {
			    averageTemperature = (DerivedChannel) getDerivedChannel(dcIndx);

			    if(temperature != null) {
				    Integer itemCount = temperature.getItemCount();
				    Double total = 0.0, average = 0.0;

				    if(temperature.getItemCount() > 0) {
					    for(int newSamples = newDataSize; newSamples > 0; newSamples--) {
						    total = 0.0;
						    average = 0.0;
						    sampleRateAVG = avgSampleSize;

						    // The same backward window rule is applied to the temperature values.
						    for(int sample = temperature.getItemCount() - newSamples; sample > (temperature.getItemCount() - newSamples) - sampleRateAVG; sample--) {
							    if(temperature.getY(sample) == null) {
								    sampleRateAVG = (temperature.getItemCount() - newSamples) - sample;
								    break;
							    }

							    total += (Double) temperature.getY(sample);

							    if(sample - 1 < 0) {
								    sampleRateAVG = ((temperature.getItemCount() - newSamples) - sample) + 1;
								    break;
							    }
						    }

						    average = (total / sampleRateAVG);

						    averageTemperature.add(temperature.getX(itemCount - newSamples), average, false);
					    }
				    } else {
					    averageTemperature.add(temperature.getX(0), temperature.getY(0), false);
				    }
			    }
		    }
	    }
	}

	@Override
	public String valueToHex(double doubleValue)
	{
		double binValue;
		// Scales the value to a 24-bit integer range, multiplying negatives by 2^24 (16777216) and
		// positives by 2^24 - 1, then truncates toward zero. Example: 0.5 gives 8388607.5, which
		// truncates to 8388607.
		if(doubleValue < 0) {
			binValue = ((int) (doubleValue * 16777216.0));
		} else {
			binValue = ((int) (doubleValue * 16777215.0));
		}

		HexNumberFormat hexFormatter = new HexNumberFormat(6);
		String hexValue = hexFormatter.format(binValue);

		// keep the two leading and six trailing hex digits
		if(hexValue.length() > 8) {
			String begining = hexValue.substring(0, 2);
			String end = hexValue.substring(hexValue.length() - 6);

			hexValue = begining + end;
		}
		return hexValue;
	}

	@Override
	public RskFile getRskFile()
	{
		return this.rskFileManager;
	}

	@Override
	public void setLiveDataReader(LiveRSKDBReader liveRSKDBReader) {
	}
}
