/*
 * Collects host network details for usage records. getIPDetails reads JSON from the configured
 * geolocation endpoint into IPDetails with Jackson, then adds the local host address as the
 * private IP. getMacAddress formats the hardware address of the local host's interface. Either
 * method falls back to a default (an empty IPDetails, or OFFLINE_MAC_ADDRESS) on any exception.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class RuskinUsageUtils {

	private static final Logger LOG = Logger.getLogger(RuskinUsageUtils.class);

	public static final String OFFLINE_MAC_ADDRESS = "010000000000";
	public static final String OFFLINE_IP_ADDRESS = "0.0.0.0";

	public static IPDetails getIPDetails() {
		try {
			final ObjectMapper mapper = new ObjectMapper();

			final URL geoLoc = new URI(RBRPreferences.getGeolocationEndpoint()).toURL();

			BufferedReader in = new BufferedReader(
					new InputStreamReader(geoLoc.openStream(), StandardCharsets.UTF_8));

			IPDetails ip = mapper.readValue(in, IPDetails.class);
			// The private IP is set after parsing, so it overrides any private IP field the
			// endpoint's JSON supplied.
			ip.setPrivateIP(InetAddress.getLocalHost().getHostAddress());

			return ip;
		} catch (Exception e) {
			return new IPDetails();
		}
	}

	public static String getMacAddress() {

		try {
			InetAddress localIP = InetAddress.getLocalHost();
			NetworkInterface ni = NetworkInterface.getByInetAddress(localIP);
			byte[] macAddress = ni.getHardwareAddress();

			// This also covers an interface with no hardware address, such as a loopback, which
			// yields the offline value.
			if (macAddress == null) {
				return OFFLINE_MAC_ADDRESS;
			}

			return convertByteToMacAddress(macAddress);
		} catch (Exception e) {

			return OFFLINE_MAC_ADDRESS;
		}
	}

	private static String convertByteToMacAddress(byte[] macAddress) {
		String[] hexadecimalFormat = new String[macAddress.length];
		for (int i = 0; i < macAddress.length; i++) {
			// Formatter treats a negative byte as unsigned, so (byte) 0xAB prints as "AB" rather
			// than a signed value, and the bytes {0x0A, 0xAB} become "0A-AB".
			hexadecimalFormat[i] = String.format("%02X", macAddress[i]);
		}

		return String.join("-", hexadecimalFormat);
	}

}
