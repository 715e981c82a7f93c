package com.jalrivio.ruskin.common.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.junit.jupiter.api.Test;

/**
 * Settings without the OSGi platform: defaults, round trips, per-instrument keys, listeners.
 */
class RBRPreferencesTest {

	@Test
	void answersDefaultsWithoutPlatform() {
		// True here because no OSGi platform is running.
		assertTrue(RBRPreferences.IS_UNIT_TEST);
		assertEquals(RBRPreferences.getDensityDefault(), RBRPreferences.getDensity());
		assertEquals(RBRPreferences.getDataStoreDirectoryDefault(), RBRPreferences.getDataStoreDirectory());
		assertEquals("customer", RBRPreferences.getUpdatesStream());
		assertTrue(RBRPreferences.isUseCustomerUpdateStream());
		// The store's registered default and the getter's default must agree.
		assertEquals(RBRPreferences.getPreferenceStore().getDefaultString(RBRPreferences.getDataStoreDirectoryKey()),
				RBRPreferences.getDataStoreDirectoryDefault());
	}

	@Test
	void outsideServicesDefaultToLoopback() {
		// Every outside service endpoint must resolve to the loopback host.
		for (String endpoint : new String[] { RBRPreferences.getArenaEndpointDefault(), RBRPreferences.getFeaturesEndpointDefault(),
				RBRPreferences.getFirmwareServiceEndpointDefault(), RBRPreferences.getMarketingEndpointDefault(),
				RBRPreferences.getSalesforceProfileEndpointDefault(), RBRPreferences.getServiceRequestEndpointDefault(),
				RBRPreferences.getDynamicBackgroundEndpointDefault(), RBRPreferences.getUpdateSiteCustomer(),
				RBRPreferences.getUpdateSiteInternal() }) {
			assertEquals("127.0.0.1", URI.create(endpoint).getHost(), endpoint);
		}
		// Database endpoints are host:port with no scheme, so they are checked by prefix.
		for (String database : new String[] { RBRPreferences.getPcalDbEndpointDefault(), RBRPreferences.getTcalDbEndpointDefault(),
				RBRPreferences.getKwPcalDbEndpoint(), RBRPreferences.getTcalPgDbEndpoint(), RBRPreferences.getXcalPgDbEndpoint(),
				RBRPreferences.getDoCalEndpoint() }) {
			assertTrue(database.startsWith("127.0.0.1:"), database);
		}
	}

	@Test
	void valuesRoundTrip() {
		RBRPreferences.setAtmosphericPressure(10.5);
		assertEquals(10.5, RBRPreferences.getAtmosphericPressure());
		// A leap day checks that the date round-trips as a full date.
		RBRPreferences.setHiddenChannelApprovalCutoff(LocalDate.of(2024, 2, 29));
		assertEquals(LocalDate.of(2024, 2, 29), RBRPreferences.getHiddenChannelApprovalCutoff());
		RBRPreferences.setUpdatesUseRBRInternal(true);
		assertTrue(RBRPreferences.isUseInternalUpdateStream());
		// Ends on false, leaving the customer stream that answersDefaultsWithoutPlatform expects.
		RBRPreferences.setUpdatesUseRBRInternal(false);
		assertTrue(RBRPreferences.isUseCustomerUpdateStream());
	}

	@Test
	void perInstrumentValuesAreSeparate() {
		RBRPreferences.setMS310PumpFillTime("100001", 25);
		assertEquals(25, RBRPreferences.getMS310PumpFillTime("100001"));
		// Another serial keeps the default of 10.
		assertEquals(10, RBRPreferences.getMS310PumpFillTime("100002"));
		RBRPreferences.setLastInstrumentIPAddress("ASN", "::1", 2000);
		// An IPv6 address is bracketed before its port: "::1" and 2000 give "[::1]:2000".
		assertEquals("[::1]:2000", RBRPreferences.getLastInstrumentIPAddress("ASN"));
		RBRPreferences.setTransportToFactory("COM7");
		assertEquals("Factory", RBRPreferences.getTranportDeviceType("COM7"));
		RBRPreferences.setTransportToNormal("COM7");
		// Setting a port back to normal also reports it as not RS485.
		assertFalse(RBRPreferences.isTransportRS485("COM7"));
	}

	@Test
	void listenersHearChanges() {
		final List<String> keys = new ArrayList<>();
		final IPreferenceChangeListener listener = event -> keys.add(event.getKey());
		RBRPreferences.addPreferenceListener(listener);
		// Toggling guarantees a change, so the listener is told; the second toggle, after removal,
		// must go unheard.
		RBRPreferences.setRemoveSimLabel(!RBRPreferences.isRemoveSimLabel());
		RBRPreferences.removePreferenceListener(listener);
		RBRPreferences.setRemoveSimLabel(!RBRPreferences.isRemoveSimLabel());
		assertEquals(1, keys.size());
		assertTrue(RBRPreferences.isRemoveSimLabelProperty(keys.get(0)));
	}
}
