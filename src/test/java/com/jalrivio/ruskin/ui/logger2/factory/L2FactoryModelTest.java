package com.jalrivio.ruskin.ui.logger2.factory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.logger2.L2DKey;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.IL2ServerModel;
import com.jalrivio.ruskin.ui.logger2.L2Proxy;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * The factory page offers Update SF only while its description matches the instrument's (isDirty).
 */
class L2FactoryModelTest {
	static {
		System.setProperty(Application.TEST_MODE, "true");
	}

	@Test
	void theSalesforceRecordLookedUpForThePageLeavesItUnchanged() {
		L2Description hardware = new L2Description();
		IL2ServerModel server = (IL2ServerModel) Proxy.newProxyInstance(IL2ServerModel.class.getClassLoader(),
				new Class<?>[] {IL2ServerModel.class}, (proxy, method, args) -> {
					if (method.getName().equals("getDescription")) {
						return hardware;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		L2FactoryModel factory = new L2FactoryModel(new L2Proxy(server));
		// as L2Description.getSFDescription keeps what it looks up, on the page's description only
		factory.getDescription().store(L2DKey.SFDESCRIPTION, new SFInstrument());
		assertFalse(factory.isDirty());

		factory.setUserPeriodLimit(hardware.getUserPeriodLimit() / 2);
		assertTrue(factory.isDirty());
	}
}
