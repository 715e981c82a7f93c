package com.jalrivio.ruskin.server.rbrinstrument.tcal;

/**
 * Constant names are sent as the wire command text, so renaming one changes the protocol.
 */
public enum HartBathCommands {
					//Description:
	SET,			//The heat control system sends setpoint to the bath
	F0,				//On / Off command.
	F1,				//Heater High Light.  Heating.
	F2,				//Cooler On Light.  Cooling.
	F3,				//Expansion Valve High Light.  Dropping heat.
	F4,				//Back Pressure On Light.  Increasing heat.
	T,				//Current temperature
	SA,				//Auto sampling rate
	PO				//Give ruskin the current duty cycle;
}
