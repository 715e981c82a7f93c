/*
 * Covers two behaviours of L1ServerModel built through its two-argument constructor, with the
 * boolean passed as true. The first test registers a broadcast listener, calls instrumentFound and
 * checks that the hint map handed to instrumentAdded carries isFactory as false. The second makes
 * the logger throw InstrCapabilityUnsupportedException on the thresholding read and checks that
 * the model raises an RBRErrorException without calling shutdown on the logger. Both loggers are
 * dynamic proxies that answer with defaults.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.exceptions.RBRErrorException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCapabilityUnsupportedException;
import com.jalrivio.ruskin.server.events.logger1.IServerBroadcastEventListener;
import com.jalrivio.ruskin.server.events.logger1.ServerEvent;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A Gen1 logger model built by the constructor that is told whether the logger is kept awake, and one whose logger
 * lacks thresholding.
 */
class L1ServerModelTest {

	@Test
	void aModelBuiltWithKeptAwakeAnnouncesTheFoundInstrument() throws Exception {
		IRBRLogger logger = (IRBRLogger) Proxy.newProxyInstance(IRBRLogger.class.getClassLoader(), new Class<?>[] {IRBRLogger.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "getModel" -> "XR-420";
					case "getSerialID" -> "012345";
					case "getFirmwareVersion" -> FirmwareVersion.of("6.130");
					// Model, serial and firmware version are the only real answers; other boolean
					// methods give false, long methods 0 and the rest null, so any other primitive
					// return type would fail in the proxy.
					default -> method.getReturnType() == boolean.class ? Boolean.FALSE
							: method.getReturnType() == long.class ? Long.valueOf(0) : null;
				});
		// Collects the hint passed to instrumentAdded; if it is never called, the final get
		// returns null and the assertion fails.
		Map<String, Object> added = new HashMap<>();
		IServerBroadcastEventListener listener = new IServerBroadcastEventListener() {
			@Override
			public void instrumentRemoved(String instrumentSerialNumber) {
			}

			@Override
			public void instrumentAdded(L1ServerModel instrument, Map<String, Object> hint) {
				added.putAll(hint);
			}

			@Override
			public void instrumentFinishedInitialisation(String serialNumber) {
			}
		};
		// The listener manager is reached statically and outlives this test, so the listener is
		// removed in finally.
		ServerEvent.getListenerManager().addListenerObject(listener);
		L1ServerModel model = new L1ServerModel(logger, true);
		try {
			model.instrumentFound();
		} finally {
			ServerEvent.getListenerManager().removeListenerObject(listener);
			// Paired with instrumentFound so the model found here is also reported lost, whatever
			// the outcome.
			model.instrumentLost();
		}

		assertEquals(Boolean.FALSE, added.get("isFactory"));
	}

	@Test
	void readingThePolarityOfALoggerWithoutThresholdingKeepsTheConnection() {
		// A one-element array lets the lambda record a shutdown call, since a plain local would
		// have to be effectively final.
		boolean[] shutDown = {false};
		IRBRLogger logger = (IRBRLogger) Proxy.newProxyInstance(IRBRLogger.class.getClassLoader(), new Class<?>[] {IRBRLogger.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getThresholdingWhenGreaterThan")) {
						throw new InstrCapabilityUnsupportedException("thresholding");
					}
					// Set when any call on the logger is shutdown, and never cleared afterwards.
					shutDown[0] |= method.getName().equals("shutdown");
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		L1ServerModel model = new L1ServerModel(logger, true);

		// The capability exception from the logger reaches the caller as an RBRErrorException.
		assertThrows(RBRErrorException.class, model::getThresholdingWhenGreaterThan);
		assertFalse(shutDown[0], "the logger's connection was shut down");
	}
}
