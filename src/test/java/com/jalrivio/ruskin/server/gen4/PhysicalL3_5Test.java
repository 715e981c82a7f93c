/*
 * Checks that synchronising a description's datasets against the labels the instrument reports
 * drops a closed dataset the instrument no longer lists, for both PhysicalL3_5 and PhysicalGen4.
 * Each instrument is built over a proxy transport that does no I/O, and test mode is switched on
 * before any of them is built.
 */
package com.jalrivio.ruskin.server.gen4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DatasetStatus;
import com.jalrivio.ruskin.data.gen4.Gen4Description;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Dataset synchronisation when the instrument no longer lists a dataset the description holds. */
class PhysicalL3_5Test {

	static {
		// Set in a static block so the property is in place before the first instrument is
		// constructed.
		System.setProperty(Application.TEST_MODE, "true");
	}

	static ITransport transport() {
		// hashCode returns the proxy's identity hash so the transport can sit in hash-based
		// collections; boolean methods answer false and all others return null, which a primitive
		// return type other than boolean would turn into a NullPointerException.
		return (ITransport) Proxy.newProxyInstance(ITransport.class.getClassLoader(), new Class<?>[] {ITransport.class},
				(proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
						: method.getReturnType() == boolean.class ? Boolean.FALSE : null);
	}

	/** Both closed datasets are in the description; the instrument lists only the first. */
	static List<String> synchronize(PhysicalGen4 instrument) throws Exception {
		Gen4Description description = new Gen4Description();
		description.addDataset(new Dataset("kept", DatasetStatus.CLOSED, 10, DataStorageType.FLOAT32));
		description.addDataset(new Dataset("erased", DatasetStatus.CLOSED, 10, DataStorageType.FLOAT32));
		// The second argument holds the labels the instrument reports; "erased" is missing from
		// it, so only "kept" should remain.
		instrument.synchronizeDescriptionDatasets(description, List.of("kept"));
		return description.getDatasets().stream().map(Dataset::getLabel).toList();
	}

	@Test
	void aDatasetErasedOnTheInstrumentIsRemovedFromTheDescription() throws Exception {
		assertEquals(List.of("kept"), synchronize(new PhysicalL3_5(transport(), Map.of())));
		assertEquals(List.of("kept"), synchronize(new PhysicalGen4(transport(), Map.of())));
	}
}
