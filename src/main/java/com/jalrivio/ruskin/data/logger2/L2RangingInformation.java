/*
 * Holds a channel's gain-ranging settings: a mode, the current gain, the gains it may switch
 * between, and a delay. Every constructor, getter and setter that handles the gains array makes
 * its own array or copy, and equals and hashCode compare all four fields.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.database.sqlite.datatypes.RangingInfo;

import java.util.Arrays;
import java.util.List;

public class L2RangingInformation{
	public enum RangingMode{
		NON_SWITCHING("None"),
		MANUAL("Manual"),
		AUTOMATIC("Auto"),;
		private String name;
		
		
		RangingMode(String name){
			this.name=name;
		
		}
		public String getName(){
			
			return name;
		}
		
		// Unrecognised mode names fall back to MANUAL
		public static RangingMode getModeFromString(String modeString){
			// Matches the display names ignoring case, not the constant names. "auto" gives
			// AUTOMATIC, but "AUTOMATIC" does not match "Auto" and falls back to MANUAL. A null
			// modeString throws NullPointerException.
			for ( RangingMode mode : values()){
				if(modeString.equalsIgnoreCase(mode.getName()))
					return mode;
			}
			return MANUAL;
		}
	}
	
	/**
	 * Defaults are no switching, unity gain, four unity gains and a delay of 0.
	 */
	private RangingMode mode = RangingMode.NON_SWITCHING;
	private float gain=1.0f;
	private float[] availableGains = new float[]{1.0f,1.0f,1.0f,1.0f};
	private int delay;
	 
	public  L2RangingInformation(RangingMode mode){
		this.mode=mode;
	}
	
	public L2RangingInformation(RangingInfo rangingInfo) {
	
		// A null RangingInfo leaves every default in place. Delay is not read from the
		// RangingInfo, so it stays 0. The mode is assigned directly, so the gain is not reset the
		// way setRangingMode would reset it.
		if(rangingInfo == null)
			return;
			
		this.mode = RangingMode.getModeFromString(rangingInfo.getMode());
		this.gain = rangingInfo.getGain();
		setAvailableGains(rangingInfo.getAvailableGains());
	}
   public L2RangingInformation(L2RangingInformation rangingInfo) {
	
		if(rangingInfo == null)
			return;
			
		this.mode = rangingInfo.getRangingMode();
		this.gain = rangingInfo.getGain();
		availableGains = rangingInfo.getAvailableGains().clone();
		this.delay = rangingInfo.getDelay();
	}
	

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		L2RangingInformation other = (L2RangingInformation) obj;
		if (!Arrays.equals(availableGains, other.availableGains))
			return false;
		if (delay != other.delay)
			return false;
		// Gains are compared by bit pattern, matching hashCode: NaN equals NaN, while 0.0 and -0.0
		// differ.
		if (Float.floatToIntBits(gain) != Float.floatToIntBits(other.gain))
			return false;
		if (mode != other.mode)
			return false;
		return true;
	}

	public float[] getAvailableGains() {
		return availableGains.clone();
	}

	public int getDelay() {
		return delay;
	}

	public float getGain() {
		return gain;
	}

	

	public RangingMode getRangingMode() {
		return mode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(availableGains);
		result = prime * result + delay;
		result = prime * result + Float.floatToIntBits(gain);
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		return result;
	}

	public void setAvailableGains(List<Float> list) {
		// An empty list gives an empty array, and a null element throws NullPointerException on
		// unboxing.
		availableGains = new float[list.size()];
		for(int i=0;i < availableGains.length;i++)
			availableGains[i] = list.get(i);
		
	}
	
	
	public void setAvailableGains(float[] availableGains) {
		this.availableGains = availableGains.clone();
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setGain(float gain) {
		this.gain = gain;
	}

	public void setRangingMode(RangingMode mode)
	{
		this.mode = mode;
		// Switching to AUTOMATIC resets the gain to the first available gain, so the gains must be
		// set first and must not be empty. Other modes keep the current gain.
		if (isAutoRanging()){
			setGain(availableGains[0]);
			}
	}
	
	
	public boolean isAutoRanging(){
		return RangingMode.AUTOMATIC.equals(mode);
	}
	
	public boolean isCapableRanging(){
		// True for MANUAL and AUTOMATIC, and also when mode is null.
		return !isNonSwitching();
	}
	
	public boolean isManualRanging(){
		return RangingMode.MANUAL.equals(mode);
	}
	
	public boolean isNonSwitching(){
		return RangingMode.NON_SWITCHING.equals(mode);
	}
}
