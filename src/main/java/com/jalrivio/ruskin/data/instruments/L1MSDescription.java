/*
 * Keeps a description as a string-keyed map whose allowed keys are the names of every MSDKey
 * constant, with typed getters and setters that cast values on the way in and out. Enum-keyed
 * setters and store(MSDKey, Object) write directly. The string-keyed store and the map constructor
 * reject any name outside requiredkeys. isComplete reports whether every allowed key has been
 * stored.
 */
package com.jalrivio.ruskin.data.instruments;

import com.jalrivio.ruskin.data.cal.ICalibration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class L1MSDescription {
	/**
	 * Filled once from MSDKey.values(), this shared set is both the whitelist for store(String,
	 * Object) and the checklist for isComplete.
	 */
	static Set<String> requiredkeys = new HashSet<String>();
	static {
		for (MSDKey k : MSDKey.values())
			requiredkeys.add(k.toString());
	}
	/**
	 * Values are untyped, so each getter casts on read and throws ClassCastException if another
	 * type sits under its key; absent keys read as null.
	 */
	protected Map<String, Object> map = new HashMap<String, Object>();

	public L1MSDescription() {
		super();
	}

	public L1MSDescription(Map<String, Object> map)
			throws InvalidDescriptionException {
		super();
		// Each entry passes through the validating store, so the first unknown name aborts
		// construction with InvalidDescriptionException.
		for (Map.Entry<String, Object> entry : map.entrySet())
			try {
				store(entry.getKey(), entry.getValue());
			} catch (InvalidKeyException e) {
				throw new InvalidDescriptionException();
			}
	}

	public Double getAlpha() {
		return ((Double) read(MSDKey.ALPHA));
	}

	public String getBottle() {
		return ((String) read(MSDKey.BOTTLE));
	}

	public ICalibration[] getCalibrationCoefficients() {
		Object[] coeffsObject = (Object[]) read(MSDKey.CALIBRATIONCOEFFICIENTS);
		// The stored value may be a plain Object[], for example when loaded through the map
		// constructor, so elements are cast one by one instead of casting the array; an unset key
		// makes read return null and the length access throw NullPointerException.
		ICalibration[] coefficients = new ICalibration[coeffsObject.length];
		for (int i = 0; i < coefficients.length; i++)
			coefficients[i] = (ICalibration) coeffsObject[i];
		return coefficients;
	}

	public Double[] getConductivityCorrectionCoefficients() {
		Object[] coeffsObject = (Object[]) read(MSDKey.CONDUCTIVITYCORRECTIONCOEFFICIENTS);
		Double[] coefficients = new Double[coeffsObject.length];
		for (int i = 0; i < coefficients.length; i++)
			coefficients[i] = (Double) coeffsObject[i];
		return coefficients;
	}

	public Integer getFillTimerLength() {
		return ((Integer) read(MSDKey.FILLTIMERLENGTH));
	}

	public Integer getFlushTimerLength() {
		return ((Integer) read(MSDKey.FLUSHTIMERLENGTH));
	}

	public Double getK15Value() {
		return ((Double) read(MSDKey.K15));
	}

	public Map<String, Object> getMap() {
		// Returns the live backing map, so writes through it skip the key check in store(String,
		// Object).
		return (map);
	}

	public Double getReferenceTemperature() {
		return ((Double) read(MSDKey.REFTEMP));
	}

	public Double getSampleEmpty() {
		return ((Double) read(MSDKey.SAMPLEEMPTY));
	}

	public Double getSampleFull() {
		return ((Double) read(MSDKey.SAMPLEFULL));
	}

	public Double getStandardEmpty() {
		return ((Double) read(MSDKey.STANDARDEMPTY));
	}

	public Double getStandardFull() {
		return ((Double) read(MSDKey.STANDARDFULL));
	}

	public Double getTempSlopeDriftConstant() {
		return ((Double) read(MSDKey.TEMPSLOPECONSTANT));
	}

	public Double getTempZeroDriftConstant() {
		return ((Double) read(MSDKey.TEMPZEROCONSTANT));
	}

	public Boolean isComplete() {
		// A key stored with a null value still counts as present, because only containsKey is
		// tested.
		for (Object k : requiredkeys)
			if (!map.containsKey((String) k))
				return (false);
		return true;
	}

	public Object read(MSDKey key) {
		return (map.get(key.toString()));
	}

	public Object read(String key) {
		if (map.containsKey(key))
			return (map.get(key));
		return (null);
	}

	public void setAlpha(Double alpha) {
		store(MSDKey.ALPHA, alpha);
	}

	public void setBottle(String bottleLabel) {
		store(MSDKey.BOTTLE, bottleLabel);
	}

	public void setCalibrationCoefficients(ICalibration[] coefficients) {
		store(MSDKey.CALIBRATIONCOEFFICIENTS, coefficients);
	}

	public void setConductivityCorrectionCoefficients(Double[] coefficients) {
		store(MSDKey.CONDUCTIVITYCORRECTIONCOEFFICIENTS, coefficients);
	}

	public void setFillTimerLength(Integer fillTimerLength) {
		store(MSDKey.FILLTIMERLENGTH, fillTimerLength);
	}

	public void setFlushTimerLength(Integer flushTimerLength) {
		store(MSDKey.FLUSHTIMERLENGTH, flushTimerLength);
	}

	public void setK15Value(Double k15Value) {
		store(MSDKey.K15, k15Value);
	}

	public void setReferenceTemperature(Double refTemp) {
		store(MSDKey.REFTEMP, refTemp);
	}

	public void setSampleEmpty(Double sampleEmpty) {
		store(MSDKey.SAMPLEEMPTY, sampleEmpty);
	}

	public void setSampleFull(Double sampleFull) {
		store(MSDKey.SAMPLEFULL, sampleFull);
	}

	public void setStandardEmpty(Double standardEmpty) {
		store(MSDKey.STANDARDEMPTY, standardEmpty);
	}

	public void setStandardFull(Double standardFull) {
		store(MSDKey.STANDARDFULL, standardFull);
	}

	public void setTempSlopeDriftConstant(Double driftConst) {
		store(MSDKey.TEMPSLOPECONSTANT, driftConst);
	}

	public void setTempZeroDriftConstant(Double driftConst) {
		store(MSDKey.TEMPZEROCONSTANT, driftConst);
	}

	public void store(MSDKey key, Object value) {
		map.put(key.toString(), value);
	}

	public void store(String key, Object value) throws InvalidKeyException {
		// The match is exact and case-sensitive; any other name raises InvalidKeyException and
		// leaves the map unchanged.
		if (requiredkeys.contains(key))
			map.put(key, value);
		else
			throw new InvalidKeyException();
	}

	public Map<String, Object> toMap() {
		// Read-only view over the same map, so later setter calls still show through it.
		return (Collections.unmodifiableMap(map));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Entries come out in HashMap iteration order, which is unspecified, and array values
		// print via Object.toString rather than element by element.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			sb.append(entry.getKey() + " = " + entry.getValue() + "\n");
		}
		return sb.toString();
	}
}
