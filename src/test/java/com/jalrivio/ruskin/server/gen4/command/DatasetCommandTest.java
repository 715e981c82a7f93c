package com.jalrivio.ruskin.server.gen4.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.gen4.dataset.MemoryInformation;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Memory usage of a whole dataset as the instrument reports it per block.
 */
class DatasetCommandTest {

	@Test
	void datasetMemoryUsageCombinesDataEventsAndMetadata() throws Exception {
		Map<String, Map<String, String>> replies = Map.of(
				"ds1/data", Map.of("bytecount", "1000", "samplecount", "40"),
				"ds1/events", Map.of("bytecount", "200", "eventcount", "5"),
				"ds1/meta", Map.of("bytecount", "50"));
		// Each call is answered by the block path that comes first in the argument list.
		CommandTransport transport = (CommandTransport) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CommandTransport.class },
				(proxy, method, args) -> replies.get(((List<?>) args[1]).get(0)));

		MemoryInformation info = DatasetCommand.readDatasetMemoryInfo(transport, "ds1");
		assertEquals(40, info.getSampleCount());
		assertEquals(5, info.getEventCount());
		assertEquals(50, info.getMetaByteCount());
		// The total adds data, events and metadata: 1000 + 200 + 50 = 1250 bytes.
		assertEquals(1250, info.getTotalByteCount());
	}
}
