package com.jalrivio.ruskin.server.rbrinstrument.tcal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ThermometerConnectionTest {

	@Test
	void fluke1594aReplyOfValueCommandAndChannelGivesTheReading() throws Exception {
		ThermometerConnection connection = new ThermometerConnection("127.0.0.1", 0, "SPRT1",
				ThermometerConnection.COMMAND_SET_FLUKE_1594A);
		// One FETCH? reply per channel, as the thermometer sends them: value, command, channel
		StringBuilder replies = new StringBuilder();
		for (int channel = 1; channel <= 4; channel++) {
			// 2.024200E+1 is 20.242, 3 is the command and the last field is the channel, 1 to 4.
			replies.append("2.024200E+1,3,").append(channel).append("\r\n");
		}
		// Whatever the connection writes goes to a StringWriter that is not read.
		connection.updateSample(new BufferedReader(new StringReader(replies.toString())), new PrintWriter(new StringWriter()));
		// Channel 2 must come out as the value field, 20.242, not as the command or the channel
		// number.
		assertEquals(20.242, connection.getSample(2).getTemperature(), 1e-9);
	}
}
