package com.jalrivio.ruskin.server.rbrinstrument.detection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.UnsupportedInstrumentPhysicalModel;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/** Detection on a fresh detector, the instrument answering "A" and "id" with the given lines. */
class RBRInstrumentDetectorTest {

	static {
		// Set in a static block so test mode is already on before any test builds a detector.
		System.setProperty(Application.TEST_MODE, "true");
	}

	/** A stand-in answering sendAndReceiveRegExp and getPortIO; false, null or its identity elsewhere. */
	private static <T> T stub(Class<T> type, Object portIO, String idLine, String idReply) {
		// Any message starting with "id" gets idReply and every other message gets idLine.
		// hashCode and equals go by identity, so two proxies never compare equal.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
			case "sendAndReceiveRegExp" -> args[0] instanceof String message && message.startsWith("id") ? idReply : idLine;
			case "getPortIO" -> portIO;
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			// Boolean methods answer false because a null returned for a primitive boolean would
			// throw NullPointerException when unboxed.
			default -> method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		}));
	}

	private static RBRInstrumentDetector detector(String idLine, String idReply) {
		// Only the port answers the given lines; the transport's own sendAndReceiveRegExp replies
		// null.
		return new RBRInstrumentDetector(stub(ITransport.class, stub(IPortIO.class, null, idLine, idReply), null, null), false);
	}

	@Test
	void anSSMIsNotDetected() {
		// Only the reply to "A" is given, and the id command gets null.
		assertFalse(detector("RBR SSM 1.050 012345", null).detect(false));
	}

	@Test
	void aSensorWithoutFirmwareTypeIsUnsupported() {
		// "A" is refused, but detection still succeeds and yields the unsupported model.
		RBRInstrumentDetector detector = detector("E0102 invalid command 'A'", "id model = RBRcoda, version = 1.000, serial = 012345");
		assertTrue(detector.detect(false));
		assertInstanceOf(UnsupportedInstrumentPhysicalModel.class, detector.getDetectedInstrument());
	}
}
