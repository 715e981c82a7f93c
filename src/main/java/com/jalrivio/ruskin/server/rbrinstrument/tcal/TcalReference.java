/*
 * Static tables of calibration reference equipment. Each Bath pairs a bath device with an SPRT
 * device, and each device names the Host (network address and TCP port) it is reached through.
 * SprtReference entries also carry a channel on that host, while BathReference entries leave
 * channel null. TcalReferenceConnection reads a device's type and host to choose which socket
 * handler to open.
 */
package com.jalrivio.ruskin.server.rbrinstrument.tcal;

public class TcalReference {

	public enum Bath {
		/**
		 * Bath and reference numbers don't line up: BATH1 reads its bath through HART1 but its
		 * probe through SPRT8, so look pairings up here rather than by number.
		 */
		BATH1(BathReference.HART1, SprtReference.SPRT8),
		BATH6(BathReference.HART2, SprtReference.SPRT7),
		BATH7(BathReference.HART3, SprtReference.SPRT6),
		BATH8(BathReference.HART4, SprtReference.SPRT5);

		BathReference bath;
		SprtReference sprt;

		Bath(BathReference bath, SprtReference sprt) {
			this.bath = bath;
			this.sprt = sprt;
		}

		public BathReference getBath() {
			return bath;
		}

		public SprtReference getSPRT() {
			return sprt;
		}
	}

	public enum Host {
		/**
		 * The first eight entries share one address and differ only by port, and the last is a
		 * separate host on port 5025.
		 */
		COMTROL_8000("192.168.2.51", 8000),
		COMTROL_8001("192.168.2.51", 8001),
		COMTROL_8002("192.168.2.51", 8002),
		COMTROL_8003("192.168.2.51", 8003),
		COMTROL_8004("192.168.2.51", 8004),
		COMTROL_8005("192.168.2.51", 8005),
		COMTROL_8006("192.168.2.51", 8006),
		COMTROL_8007("192.168.2.51", 8007),
		FLUKE_1594A_5025("192.168.2.60", 5025);

		String host = null;
		Integer port = null;

		Host(String host, Integer port) {
			this.host = host;
			this.port = port;
		}

		public String getIP() {
			return host;
		}

		public Integer getPort() {
			return port;
		}
	}

	public enum BathReference implements ITcalReferenceDevice {
		/**
		 * Baths use ports 8000, 8002, 8004 and 8005 of the shared address, and port 8001 goes to
		 * SPRT1.
		 */
		HART1("Bath1", Host.COMTROL_8000),
		HART2("Bath2", Host.COMTROL_8002),
		HART3("Bath3", Host.COMTROL_8004),
		HART4("Bath4", Host.COMTROL_8005);

		Host host;
		String name;
		/**
		 * The constructor never sets this, so getChannel returns null for every bath, and a bath
		 * is addressed by its host alone.
		 */
		Integer channel = null;

		BathReference(String name, Host host) {
			this.name = name;
			this.host = host;
		}

		public Integer getChannel() {
			return channel;
		}

		public Host getHost() {
			return host;
		}

		public String getName() {
			return name;
		}
	}

	public enum SprtReference implements ITcalReferenceDevice {
		/**
		 * SPRT5 to SPRT8 share one host and are told apart by channels 1 to 4. SPRT1 has its own
		 * port, and no Bath pairs with it.
		 */
		SPRT1("Sprt1", Host.COMTROL_8001, 1),
		SPRT5("Sprt5", Host.FLUKE_1594A_5025, 1),
		SPRT6("Sprt6", Host.FLUKE_1594A_5025, 2),
		SPRT7("Sprt7", Host.FLUKE_1594A_5025, 3),
		SPRT8("Sprt8", Host.FLUKE_1594A_5025, 4);

		Host host;
		String name;
		Integer channel = null;

		SprtReference(String name, Host host, Integer channel) {
			this.name = name;
			this.host = host;
			this.channel = channel;
		}

		public Integer getChannel() {
			return channel;
		}

		public Host getHost() {
			return host;
		}

		public String getName() {
			return name;
		}
	}
}
