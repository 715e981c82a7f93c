/*
 * Power figures as doubles, plus internal and external battery views.
 */
package com.jalrivio.ruskin.data.refactor;

public interface Power {
	double getP1();
	double getP2();
	double getP3();
	double getE1();
	
	Battery getInternalBattery();
	Battery getExternalBattery();
}
