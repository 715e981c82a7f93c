package com.jalrivio.ruskin.server.transports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.proxy.L2ProxyManager;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.simulator.description.SL3SoloDescription;
import com.jalrivio.ruskin.ui.core.logger.IInstrument;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimulatedInstrumentJobsTest {
	static {
		System.setProperty(com.jalrivio.ruskin.rcp.Application.TEST_MODE, "true");
	}

	@Test
	void simulateConnectIdentify() throws Exception {
		L2ProxyManager.getInstance();
		RBRManager manager = RBRManager.getInstance();
		manager.configureAndStart();
		Thread.sleep(3000);
		SL3SoloDescription description = new SL3SoloDescription(List.of(List.of(L2ChannelKeyEnum.TEMPERATURE_SL3)));
		description.setSerialID("912345");
		manager.addSimulatedTransport(description);
		IInstrument instrument = LocalInstrumentManager.getSingleton().getRegistry().getInstruments().iterator().next();
		System.out.println(instrument + " " + instrument.getSerialID() + " " + instrument.getClass());
	}
}
