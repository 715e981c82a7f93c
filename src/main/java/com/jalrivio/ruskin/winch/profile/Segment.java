/*
 * Plain mutable holder for one segment's velocity, length and integer time, with no checks on the
 * values it is given.
 */
package com.jalrivio.ruskin.winch.profile;

public class Segment {
	private double velocity;
	private double length;
	private int time;
	
	/**
	 * Leaves velocity, length and time at zero until the setters are called.
	 */
	public Segment() {
	}
	
	public Segment(double velocity, double length, int time) {
		this.velocity = velocity;
		this.length = length;
		this.time = time;
	}
	
	public double getVelocity() {
		return velocity;
	}
	
	public double getLength() {
		return length;
	}
	
	public int getTime() {
		return time;
	}
	
	
	public void setVelocity(double velocity) {
		this.velocity = velocity;
	}
	public void setLength(double length) {
		this.length = length;
	}
	public void setTime(int time) {
		this.time = time;
	}
	
	
}
