/*
 * Read-only view of a battery: a pack or chemistry type from the fixed enum, plus capacity and
 * energy used as doubles.
 */
package com.jalrivio.ruskin.data.refactor;

public interface Battery {
	enum BatteryType {
		NONE,
		RESERVED,
		LISOCL2,
		LIFES2,
		ZNMNO2,
		LINIMNCO,
		NIMH,
		OTHER,
		FERMATA_LISOCL2,
		FERMATA_ZNMNO2,
		FERMETTE_LIMNO2,
		FERMETTE3_LISOCL2,
		FERMETTE3_LIFES2,
		FERMETTE3_ZNMNO2,
		FERMETTE3_LINIMNCO,
		FERMETTE3_NIMH
	}
	
	BatteryType getBatteryType();
	double getCapacity();
	double getEnergyUsed();
}
