/*
 * Stand-in for the maker's firmware library (com.jalrivio.firmware), which can't be had: only the
 * members Ruskin calls.
 */
package com.jalrivio.firmware.zephyr.smp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.jalrivio.firmware.progress.ProgressListener;
import com.jalrivio.firmware.zephyr.transport.Transport;

/**
 * Uploads an application image to a Zephyr MCUboot bootloader with the Simple Management Protocol
 * over its serial framing: each request is an 8-byte header and a CBOR map, sent base64 encoded
 * with its length and CRC16 (XMODEM) in lines that start with 0x06 0x09 (first) or 0x04 0x14
 * (continuation). The image goes in chunks (image group 1, upload command 1); then the device is
 * reset (OS group 0, reset command 5).
 */
public class SimpleManagementProtocol {

	private static final int OP_WRITE = 2;
	private static final int GROUP_OS = 0;
	private static final int GROUP_IMAGE = 1;
	private static final int ID_RESET = 5;
	private static final int ID_UPLOAD = 1;
	private static final int CHUNK = 256;
	private static final int LINE = 124;
	private static final long TIMEOUT = 5000;

	private final Transport transport;
	private final List<ProgressListener> listeners = new ArrayList<>();
	private int sequence;

	public SimpleManagementProtocol(Transport transport) {
		this.transport = transport;
	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	/**
	 * Uploads the image and resets the device so the bootloader installs it.
	 *
	 * @throws IOException when the device does not answer or refuses the image
	 */
	public void update(byte[] image) throws IOException {
		notify(0, "Write");
		int offset = 0;
		while (offset < image.length) {
			int length = Math.min(CHUNK, image.length - offset);
			Map<String, Object> request = new LinkedHashMap<>();
			if (offset == 0) {
				request.put("len", (long) image.length);
				request.put("sha", sha256(image));
			}
			request.put("off", (long) offset);
			byte[] data = new byte[length];
			System.arraycopy(image, offset, data, 0, length);
			request.put("data", data);
			Map<String, Object> response = send(GROUP_IMAGE, ID_UPLOAD, request);
			Object next = response.get("off");
			if (!(next instanceof Long) || (Long) next <= offset) {
				throw new IOException("The bootloader did not accept the image at offset " + offset);
			}
			offset = (int) (long) (Long) next;
			notify((double) offset / image.length, "Write");
		}
		notify(1, "Reset");
		send(GROUP_OS, ID_RESET, new LinkedHashMap<>());
	}

	private void notify(double progress, String stage) {
		for (ProgressListener listener : listeners) {
			listener.updateProgress(progress, Optional.of(stage));
		}
	}

	private static byte[] sha256(byte[] image) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(image);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<String, Object> send(int group, int id, Map<String, Object> body) throws IOException {
		byte[] payload = Cbor.encode(body);
		int seq = sequence++ & 0xFF;
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(OP_WRITE);
		packet.write(0);
		packet.write(payload.length >> 8);
		packet.write(payload.length);
		packet.write(group >> 8);
		packet.write(group);
		packet.write(seq);
		packet.write(id);
		packet.write(payload, 0, payload.length);
		transport.write(frame(packet.toByteArray()));
		byte[] answer = readFrame();
		if (answer.length < 8) {
			throw new IOException("Short answer from the bootloader");
		}
		int rc = 0;
		Map<String, Object> response = Cbor.decodeMap(answer, 8);
		if (response.get("rc") instanceof Long) {
			rc = (int) (long) (Long) response.get("rc");
		}
		if (rc != 0) {
			throw new IOException("The bootloader answered with error " + rc);
		}
		return response;
	}

	private static byte[] frame(byte[] packet) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int total = packet.length + 2;
		body.write(total >> 8);
		body.write(total);
		body.write(packet, 0, packet.length);
		int crc = crc16(packet);
		body.write(crc >> 8);
		body.write(crc);
		String text = Base64.getEncoder().encodeToString(body.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i += LINE) {
			out.write(i == 0 ? 0x06 : 0x04);
			out.write(i == 0 ? 0x09 : 0x14);
			byte[] part = text.substring(i, Math.min(text.length(), i + LINE)).getBytes(StandardCharsets.US_ASCII);
			out.write(part, 0, part.length);
			out.write('\n');
		}
		return out.toByteArray();
	}

	private byte[] readFrame() throws IOException {
		StringBuilder text = new StringBuilder();
		boolean started = false;
		while (true) {
			String line = transport.readLine(TIMEOUT);
			if (line.length() < 2) {
				continue;
			}
			char a = line.charAt(0);
			char b = line.charAt(1);
			if (a == 0x06 && b == 0x09) {
				started = true;
				text.setLength(0);
			} else if (!(started && a == 0x04 && b == 0x14)) {
				continue;
			}
			text.append(line.substring(2));
			byte[] body;
			try {
				body = Base64.getDecoder().decode(text.toString());
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (body.length >= 2) {
				int total = ((body[0] & 0xFF) << 8) | (body[1] & 0xFF);
				if (body.length - 2 >= total) {
					byte[] packet = new byte[total - 2];
					System.arraycopy(body, 2, packet, 0, packet.length);
					int crc = ((body[total] & 0xFF) << 8) | (body[total + 1] & 0xFF);
					if (crc != crc16(packet)) {
						throw new IOException("Corrupt answer from the bootloader");
					}
					return packet;
				}
			}
		}
	}

	static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/**
	 * The little of CBOR (RFC 8949) the protocol needs: maps of text keys to whole numbers, byte
	 * strings and text.
	 */
	static final class Cbor {

		private Cbor() {
		}

		static byte[] encode(Map<String, Object> map) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			head(out, 5, map.size());
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				byte[] key = entry.getKey().getBytes(StandardCharsets.UTF_8);
				head(out, 3, key.length);
				out.write(key, 0, key.length);
				Object value = entry.getValue();
				if (value instanceof Long) {
					long v = (Long) value;
					if (v >= 0) {
						head(out, 0, v);
					} else {
						head(out, 1, -1 - v);
					}
				} else if (value instanceof byte[]) {
					byte[] bytes = (byte[]) value;
					head(out, 2, bytes.length);
					out.write(bytes, 0, bytes.length);
				} else {
					byte[] text = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
					head(out, 3, text.length);
					out.write(text, 0, text.length);
				}
			}
			return out.toByteArray();
		}

		private static void head(ByteArrayOutputStream out, int major, long value) {
			int type = major << 5;
			if (value < 24) {
				out.write(type | (int) value);
			} else if (value < 0x100) {
				out.write(type | 24);
				out.write((int) value);
			} else if (value < 0x10000) {
				out.write(type | 25);
				out.write((int) (value >> 8));
				out.write((int) value);
			} else {
				out.write(type | 26);
				for (int shift = 24; shift >= 0; shift -= 8) {
					out.write((int) (value >> shift));
				}
			}
		}

		static Map<String, Object> decodeMap(byte[] data, int start) throws IOException {
			int[] position = { start };
			Object value = read(data, position);
			if (!(value instanceof Map)) {
				throw new IOException("The bootloader's answer is not a map");
			}
			Map<String, Object> result = new HashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				result.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			return result;
		}

		private static Object read(byte[] data, int[] position) throws IOException {
			if (position[0] >= data.length) {
				throw new IOException("Truncated answer from the bootloader");
			}
			int initial = data[position[0]++] & 0xFF;
			int major = initial >> 5;
			int info = initial & 0x1F;
			if (major == 7) {
				return info == 21 ? Boolean.TRUE : info == 20 ? Boolean.FALSE : null;
			}
			long argument;
			if (info < 24) {
				argument = info;
			} else {
				int size = info == 24 ? 1 : info == 25 ? 2 : info == 26 ? 4 : info == 27 ? 8 : -1;
				if (size < 0 || position[0] + size > data.length) {
					throw new IOException("Unsupported CBOR item in the bootloader's answer");
				}
				argument = 0;
				for (int i = 0; i < size; i++) {
					argument = (argument << 8) | (data[position[0]++] & 0xFF);
				}
			}
			switch (major) {
			case 0:
				return argument;
			case 1:
				return -1 - argument;
			case 2:
			case 3: {
				int length = (int) argument;
				if (position[0] + length > data.length) {
					throw new IOException("Truncated answer from the bootloader");
				}
				byte[] bytes = new byte[length];
				System.arraycopy(data, position[0], bytes, 0, length);
				position[0] += length;
				return major == 2 ? bytes : new String(bytes, StandardCharsets.UTF_8);
			}
			case 4: {
				List<Object> list = new ArrayList<>();
				for (long i = 0; i < argument; i++) {
					list.add(read(data, position));
				}
				return list;
			}
			case 5: {
				Map<Object, Object> map = new LinkedHashMap<>();
				for (long i = 0; i < argument; i++) {
					Object key = read(data, position);
					map.put(key, read(data, position));
				}
				return map;
			}
			default:
				return read(data, position);
			}
		}
	}
}
