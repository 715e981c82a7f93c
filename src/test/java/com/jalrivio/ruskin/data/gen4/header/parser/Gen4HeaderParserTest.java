/*
 * Builds a small Gen4 header byte by byte and checks what the parser makes of it. Each section is
 * framed by block: a tag, a 2-byte length and a trailing CRC. The channels and schedules sections
 * are a map block followed by detail blocks, and a metadata block lists where each section starts.
 * The test hides one channel and checks that the schedule's reference to a later channel still
 * resolves to the right label.
 */
package com.jalrivio.ruskin.data.gen4.header.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.gen4.header.Channel;
import com.jalrivio.ruskin.data.gen4.header.Gen4Header;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Parsing of a small Gen4 internal header built here: logger, channels and schedules sections.
 */
class Gen4HeaderParserTest {

	/**
	 * Channel flag bit 16, which the test sets to mark a channel hidden.
	 */
	private static final int HIDDEN = 1 << 16;

	/** Header numbers are little-endian. */
	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Tag, 2-byte length of the whole block, body and CRC, as every header section is laid out. */
	private static byte[] block(int tag, byte[] body) {
		// The length counts 4 tag bytes, 2 length bytes, the body and the 2 CRC bytes that addCRC
		// appends. A 10-byte body, for example, gives length 18.
		ByteBuffer b = allocate(6 + body.length).putInt(tag).putShort((short) (body.length + 8)).put(body);
		return CRC16CCITT.addCRC(b.array());
	}

	private static byte[] text(String s, int size) {
		// Zero-padded to a fixed size. A string longer than size overflows the buffer and throws.
		return allocate(size).put(s.getBytes()).array();
	}

	/** A map block listing each details block, followed by the details blocks. */
	private static byte[] mapped(int tag, int[] indices, byte[]... details) {
		// The map body is a 2-byte count plus 36 bytes per entry: a 2-byte index, a 32-byte name
		// and a 2-byte offset.
		ByteBuffer map = allocate(2 + 36 * details.length).putShort((short) details.length);
		// Offsets count from the start of the map block, so the first detail starts right after
		// it. Three details give a body of 110 and a block of 118, so the first offset is 118.
		int offset = 8 + map.capacity();
		for (int i = 0; i < details.length; i++) {
			map.putShort((short) indices[i]).put(text("", 32)).putShort((short) offset);
			offset += details[i].length;
		}
		// The map block's tag is the section tag with bit 16 set.
		ByteBuffer all = allocate(offset).put(block(tag | 0x00010000, map.array()));
		for (byte[] d : details) {
			all.put(d);
		}
		return all.array();
	}

	private static byte[] channel(int index, String label, int flags) {
		ByteBuffer b = allocate(2 + 2 + 16 + 32 + 2 + 12 + 12 + 4 + 32 + 16 + 32 + 4)
				.putShort((short) index).putShort((short) 1).put(text("temp09", 16)).put(text(label, 32)).putShort((short) 0)
				.putInt(0).putInt(0).putInt(flags).putInt(0).putInt(0).putInt(0).putShort((short) 0).putShort((short) 0)
				.put(text("", 32)).putLong(0).put(new byte[8]).put(text("", 16)).put(text("", 16)).put(new byte[4]);
		// The channel's index goes into the third byte of the tag, so channel 2 is tagged
		// 0x09020200.
		return block(0x09020000 | (index << 8), b.array());
	}

	private static byte[] regimes(int referenceChannel) {
		// The reference channel number is written as a single byte in the middle of the regime
		// fields.
		ByteBuffer b = allocate(2 + 32 + 1 + 4 + 17 + 17 + 5 + 8).putShort((short) 1).put(text("regimes", 32))
				.put((byte) 6).putInt(1).put(new byte[34])
				.put((byte) 0).put((byte) 1).put((byte) referenceChannel).putShort((short) 100)
				.putShort((short) 10).putShort((short) 10).putInt(1000);
		return block(0x06020100, b.array());
	}

	private static Gen4Header parse(byte[] logger, byte[] channels, byte[] schedules) {
		byte[][] sections = { logger, channels, schedules };
		int[] tags = { 0x02000000, 0x09000000, 0x06000000 };
		// The metadata body is 4 fixed bytes, a 4-byte total length, then 10 bytes per section: a
		// 4-byte tag, a 4-byte offset and a 2-byte length.
		ByteBuffer meta = allocate(8 + 10 * sections.length).put(new byte[] { 0, 0, 1, 0 });
		// The first section starts after the leading 4-byte word and the metadata block, which is
		// the block's 8 framing bytes plus its body.
		int offset = 4 + 8 + meta.capacity();
		int total = offset + logger.length + channels.length + schedules.length;
		// The total is written before the section entries, because the parser reads it first.
		meta.putInt(total);
		for (int i = 0; i < sections.length; i++) {
			meta.putInt(tags[i]).putInt(offset).putShort((short) sections[i].length);
			offset += sections[i].length;
		}
		ByteBuffer all = allocate(total).putInt(0x524252).put(block(0x01000000, meta.array()));
		for (byte[] s : sections) {
			all.put(s);
		}
		return Gen4HeaderParser.parseGen4Header(all.array());
	}

	@Test
	void regimesReferenceKeepsItsLabelWhenAHiddenChannelBeforeItIsDropped() {
		byte[] logger = block(0x02000000, allocate(4 + 36 + 4 + 16 + 4 + 2 + 16 + 4 + 4)
				.putInt(130).put(text("1.0.0", 36)).putInt(12345).put(text("RBR", 16)).array());
		// Channel 1 is hidden, and channels 2 and 3 are visible.
		byte[] channels = mapped(0x09000000, new int[] { 1, 2, 3 },
				channel(1, "conductivity_00", HIDDEN), channel(2, "pressure_00", 0), channel(3, "temperature_00", 0));
		// The schedule references channel 2 by its index, not by its position in the list.
		Gen4Header header = parse(logger, channels, mapped(0x06000000, new int[] { 1 }, regimes(2)));

		// The hidden channel is left out of the parsed channel list.
		assertEquals(List.of("pressure_00", "temperature_00"),
				header.getChannels().stream().map(Channel::getLabel).collect(Collectors.toList()));
		// After the drop, channel 2 sits at list position 0. Resolving by index still gives
		// pressure_00, where the old position 1 would give temperature_00.
		assertEquals("pressure_00", header.getRegimesSchedules().get(0).getReferenceChannelLabel());
	}
}
