/*
 * Drives the attitude self calibration utility with a proxy instrument whose configuration table
 * reads return a status other than complete, then throw an RBRErrorException, then return
 * "complete", and checks that exactly three reads happen. The utility is polled through isRunning
 * for about ten seconds at most, and the test is skipped when no display is set.
 */
package com.jalrivio.ruskin.server.logger3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Attitude self calibration (calibration coefficient page): polling the instrument's calibration
 * status goes on after a single failed read, until the instrument reports "complete".
 */
class AttitudeSelfCalibrationUtilityTest {

	@Test
	void pollingGoesOnAfterAFailedStatusRead() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		AtomicInteger reads = new AtomicInteger();
		// Started, then one failed read, then complete.
		ICoreInstrument instrument = (ICoreInstrument) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICoreInstrument.class }, (proxy, method, args) -> {
					// Only configuration table reads are scripted; every other call returns null.
					if (!method.getName().equals("readFEConfigurationTable")) {
						return null;
					}
					switch (reads.incrementAndGet()) {
					case 1:
						// Each good reply has its CRC appended by CRC16CCITT.addCRC.
						return CRC16CCITT.addCRC("cal_status = 0123".toCharArray());
					case 2:
						throw new RBRErrorException("E0102 timeout");
					default:
						return CRC16CCITT.addCRC("cal_status = complete".toCharArray());
					}
				});

		AttitudeSelfCalibrationUtility utility = new AttitudeSelfCalibrationUtility(instrument, 3);
		// Waits up to 100 rounds of 100 ms, about ten seconds, ending early once the utility stops
		// running.
		for (int i = 0; i < 100 && utility.isRunning(); i++) {
			Thread.sleep(100);
		}
		// A count of three means polling went on past the failed second read and stopped at the
		// first "complete".
		assertEquals(3, reads.get());
	}
}
