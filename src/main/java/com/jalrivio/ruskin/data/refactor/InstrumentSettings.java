/*
 * Serial link and timing settings for an instrument, adding baud, serial mode and timeouts to the
 * inherited auxiliary serial control output settings.
 */
package com.jalrivio.ruskin.data.refactor;

public interface InstrumentSettings extends AuxiliarySerialControlOutput {
	enum SerialMode {
		RS232,
		RS485F,
		UART,
		UART_IDLELOW,
		RS485H
	}
	
	enum OutputFormat {
		CALTEXT01,
		CALTEXT02,
		CALTEXT03,
		CALTEXT04
	}
	
	int getSerialBaud();
	SerialMode getSerialMode();
	long getFetchPowerOffDelay();
	long getWifiPowerOnTimeout();
	long getWifiCommandTimeout();
}
