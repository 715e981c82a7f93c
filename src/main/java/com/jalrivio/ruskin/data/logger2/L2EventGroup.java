/*
 * Plain set of event group constants, with no codes or behaviour attached.
 */
package com.jalrivio.ruskin.data.logger2;

public enum L2EventGroup
{
	DEVICE, SCHEDULE, BURST, ERROR, REGIME, REGIME_BIN, TWIST, THRESHOLD, WAVE, PROFILE, POWER, STREAMING,
	A2DCAL, GAIN, WIFI, WINCH
}
