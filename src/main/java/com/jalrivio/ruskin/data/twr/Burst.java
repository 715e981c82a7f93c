/*
 * Holds one burst of samples for a channel. It stores a time, a two-column data array and a raw
 * sample array, both sized at construction, plus a wave array set later. It also holds summary
 * wave statistics (heights, periods, energy, mean depth) that only the package or subclasses can
 * set through protected setters. Array setters and getters clone, but a two-dimensional clone
 * copies only the outer array. toXYSeries pairs column 0 of data with wave values, so setWave must
 * be called first with at least length values.
 */
package com.jalrivio.ruskin.data.twr;

import com.jalrivio.ruskin.data.dataset.IChannelType;

import org.jfree.data.xy.XYSeries;

public class Burst implements IBurst {
	private double avgheight; //computed
	private double avgperiod; //computed
	private double energy; //computed
	private double maxheight; //computed
	private double maxperiod; //computed
	private double meandepth;
	private double sigheight; //computed
	private double sigperiod; //computed
	private double tenthheight; //computed
	private double tenthperiod; //computed
	
	private int sampleIndex; // index of burst in sample group
	
	private long time;
	private double [][] data;
	private double[] wave;
	private double[] rawData;
	
	private int length; //run time length of wave
	
	private IChannelType channelType;

	/**
	 * datalength is cast to int, so values beyond int range wrap. data gets length rows of two
	 * columns and rawData gets length entries. wave stays null until setWave, and getWave returns
	 * an empty array until then.
	 */
	public Burst(long datalength) {
		super();
		
		length = (int)datalength;
		
		this.data = new double[length][2];
		this.rawData = new double[this.length];
	}


	public double getAvgHeight(){
		return this.avgheight;
	}

	public double getAvgPeriod(){
		return this.avgperiod;
	}

	public IChannelType getChannelType() {
		return this.channelType;
	}

	/**
	 * Only the outer array is copied; the row arrays are shared, so writing into a returned row
	 * changes this burst's data.
	 */
	public double[][] getData() {
		return this.data.clone();
	}
	

	public double getEnergy(){
		return this.energy;
	}

	public int getLength() {
		return this.length;
	}

	public double getMaxHeight(){
		return this.maxheight;
	}
	public double getMaxPeriod(){
		return this.maxperiod;
	}
	
	public double getMeanDepth() {
		return meandepth;
	}

	public double[] getRawData() {
		return this.rawData.clone();
	}

	public Integer getSampleIndex() {
		return this.sampleIndex;
	}
	
	public double getSigHeight(){
		return this.sigheight;
	}

	public double getSigPeriod(){
		return this.sigperiod;
	}

	public double getTenthHeight(){
		return this.tenthheight;
	}

	public double getTenthPeriod(){
		return this.tenthperiod;
	}

	public long getTime() {
		return this.time;
	}

	public double[] getWave() {
		return wave == null ? new double[0] : this.wave.clone();
	}

	protected void setAvgheight(double avgheight) {
		this.avgheight = avgheight;
	}

	protected void setAvgperiod(double avgperiod) {
		this.avgperiod = avgperiod;
	}
	
	public void setChannelType(IChannelType channelType) {
		this.channelType = channelType;
	}
	public void setData(double[][] data) {
		this.data = data.clone();
	}

	protected void setEnergy(double energy) {
		this.energy =energy;
	}

	/**
	 * Changes only the count used by toXYSeries; no array is resized. A length larger than data or
	 * wave makes toXYSeries throw ArrayIndexOutOfBoundsException.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	protected void setMaxheight(double maxheight) {
		this.maxheight = maxheight;
	}

	protected void setMaxperiod(double maxperiod) {
		this.maxperiod = maxperiod;
	}

	protected void setMeanDepth(double meandepth) {
		this.meandepth = meandepth;
	}
	
	public void setRawData(double[] rawData) {
		this.rawData=rawData.clone();
	}

	public void setSampleIndex(int sampleIndex){
		this.sampleIndex = sampleIndex;
	}
	
	protected void setSigheight(double sigheight) {
		this.sigheight = sigheight;
	}

	protected void setSigperiod(double sigperiod) {
		this.sigperiod = sigperiod;
	}

	protected void setTenthheight(double tenthheight) {
		this.tenthheight = tenthheight;
	}

	protected void setTenthperiod(double tenthperiod) {
		this.tenthperiod = tenthperiod;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setWave(double[] wave) {
		this.wave = wave.clone();
	}

	public XYSeries toXYSeries() {
		XYSeries burstSeries = new XYSeries("burst");
      	for (int i=0; i< length; i++){
        	burstSeries.add(data[i][0], wave[i]);
        }
      	
		return burstSeries;
	}
}
