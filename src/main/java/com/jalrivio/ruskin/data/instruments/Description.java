/*
 * Declares a serial identifier that implementing types can read and replace.
 */
package com.jalrivio.ruskin.data.instruments;

public interface Description {
	public abstract String getSerialID();
	public abstract void setSerialID(String serialID);
}
