package com.jalrivio.ruskin.server.transports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.server.portio.IPortIO;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RBRCommandHandlerTest {

	@Test
	void aSixteenByteBufferIsReadWithOneAcknowledgement() throws Exception {
		// One 16-byte block whose bytes sum to the A5 checksum, after a header giving its length as hex "10"
		String block = "\u00a5" + "\0".repeat(15);
		List<String> sent = new ArrayList<>();
		IPortIO port = (IPortIO) Proxy.newProxyInstance(IPortIO.class.getClassLoader(), new Class<?>[] { IPortIO.class },
				(proxy, method, args) -> {
					if (!method.getName().equals("sendAndReceiveFixedLength")) {
						return null;
					}
					sent.add((String) args[0]);
					// The header "R1 0010" gives a length of 0x10 = 16. A block read gets as many
					// characters as its third argument asks for.
					return args[0].equals("R1") ? "R1 0010" : block.substring(0, (Integer) args[2]);
				});
		assertEquals(block, new RBRCommandHandler(port).command_R("1"));
		// Exactly "R1" and one ACK are sent, so a whole 16-byte block needs no second request.
		assertEquals(List.of("R1", RBRCommandHandler.ACK.toString()), sent);
	}
}
