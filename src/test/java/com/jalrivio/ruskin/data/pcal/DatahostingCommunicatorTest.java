package com.jalrivio.ruskin.data.pcal;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * Barometer readings from the data hosting database.
 */
class DatahostingCommunicatorTest {

	@Test
	void unreachableDatabaseGivesNoAverage() {
		DatahostingCommunicator communicator = new DatahostingCommunicator() {
			@Override
			protected Connection openConnection() {
				// With no connection the average must come back null rather than throw.
				return null;
			}
		};
		assertNull(communicator.getAveragePressureFromReference(0L, 1_000L));
	}
}
