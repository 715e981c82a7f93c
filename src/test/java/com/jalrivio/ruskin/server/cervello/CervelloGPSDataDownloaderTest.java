package com.jalrivio.ruskin.server.cervello;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.server.transports.ITransport;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The GPS rows the downloader asks the Cervello for, in batches of 100 with inclusive ends.
 */
class CervelloGPSDataDownloaderTest {

	@Test
	void everyRowOfTheRangeIsRequestedIncludingTheLast() {
		List<String> requested = new ArrayList<>();
		// This transport answers every call with null. The two queries the downloader uses are
		// overridden below.
		ITransport transport = (ITransport) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITransport.class }, (proxy, method, args) -> null);
		PhysicalCervello cervello = new PhysicalCervello(transport, null) {
			@Override
			public String getGPSDbEntryRange(String timestamp) {
				// Inclusive ends: 0-100 is 101 rows. In batches of 100 that is 0-99, then 100-100
				// for the last row alone.
				return "0-100";
			}

			@Override
			public String getGPSEntries(int startRowId, int endRowId) {
				requested.add(startRowId + "-" + endRowId);
				// A reply without rows must not stop the remaining batches from being requested.
				return "no row";
			}
		};
		new CervelloGPSDataDownloader(cervello, null).download(0L);
		assertEquals(List.of("0-99", "100-100"), requested);
	}
}
