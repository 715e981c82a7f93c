package com.jalrivio.ruskin.server.rbrinstrument.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.transports.RBRCommandHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A Gen1 logger whose port ACKs every fixed-length command and keeps what was sent. */
class RBRPhysicalLoggerTest {

	@Test
	void theAdvancedFeatureTableReadBackIsWrittenWithAValidChecksum() throws Exception {
		List<String> sent = new ArrayList<>();
		IPortIO port = (IPortIO) Proxy.newProxyInstance(IPortIO.class.getClassLoader(), new Class<?>[] {IPortIO.class},
				(proxy, method, args) -> {
					// Every fixed-length exchange is recorded and acknowledged, so each write the
					// logger sends is taken as accepted.
					if (method.getName().equals("sendAndReceiveFixedLength")) {
						sent.add((String) args[0]);
						return String.valueOf(RBRCommandHandler.ACK);
					}
					// False for boolean methods, since null cannot be unboxed to a primitive
					// return.
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		ITransport transport = (ITransport) Proxy.newProxyInstance(ITransport.class.getClassLoader(), new Class<?>[] {ITransport.class},
				(proxy, method, args) -> method.getName().equals("getPortIO") ? port
						: method.getReturnType() == boolean.class ? Boolean.FALSE : null);
		RBRPhysicalLogger logger = new RBRPhysicalLogger(false, transport);
		// as read by R0700: one feature bit and the checksum that makes the five bytes sum to 0xA5
		Field table = RBRPhysicalLogger.class.getDeclaredField("advancedFeatureBitMask");
		table.setAccessible(true);
		// 0x01 + 0xA4 = 0xA5, the sum the checksum check expects.
		table.set(logger, new char[] {0x01, 0, 0, 0, 0xA4});

		logger.factoryWriteAdvancedFeatureConfigTable();

		// The last command sent is taken as the table write. On failure the message lists every
		// command sent.
		assertTrue(RBRUtilities.checksum_check(sent.get(sent.size() - 1).toCharArray()), sent.toString());
	}
}
