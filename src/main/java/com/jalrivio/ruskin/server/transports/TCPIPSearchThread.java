/*
 * Runs one detection pass for a TCP/IP transport. The detection method depends on the preferred
 * network device type and the device type stored for this transport. On success, the detected
 * instrument is attached to the transport, the thread polls until the connection drops, and then
 * it resets the transport.
 */
package com.jalrivio.ruskin.server.transports;

import com.jalrivio.ruskin.common.DeviceType;
import com.jalrivio.ruskin.common.device.NetworkConnectionDeviceType;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.server.common.exceptions.NullCheck;
import com.jalrivio.ruskin.server.rbrinstrument.detection.InstrumentDetector;

import org.apache.log4j.Logger;

public class TCPIPSearchThread extends Thread {
	private static final Logger LOG = Logger.getLogger(TCPIPSearchThread.class);
	private final TCPIPTransport tcpipTransport;
	private final InstrumentDetector searchClass;

	public TCPIPSearchThread(TCPIPTransport tcpipTransport, InstrumentDetector searchClass) {
		super("TCPIPSearchOnceThread");
		NullCheck.check(tcpipTransport, "transport cannot be null");
		NullCheck.check(searchClass, "searchClass cannot be null");
		this.tcpipTransport = tcpipTransport;
		this.searchClass = searchClass;
	}

	/**
	 * Interrupting ends the 200 ms polling sleep with InterruptedException, which run catches so
	 * the thread exits quietly.
	 */
	public void interruptSearchThread() {
		this.interrupt();
	}

	public boolean readInstrumentNameDetails(String rtnString) {
		return searchClass.parseInsturmentDetails(rtnString);
	}

	@Override
	public final void run() {
		try {
			LOG.info("Starting TCPIPSearchThread for " + tcpipTransport.getName());

			boolean isDetected = false;
			String deviceType = RBRPreferences.getNetworkDeviceType();

			if (!StringUtilities.isNullOrEmpty(deviceType)) {

				final String searchType = RBRPreferences.getTranportDeviceType(tcpipTransport.getName());

				// If a preference is set but the transport's stored type does not match it,
				// neither branch runs, isDetected stays false and the thread ends without
				// connecting.
				if (NetworkConnectionDeviceType.ASN.toString().equals(deviceType)
						&& DeviceType.getDeviceType(searchType).isASN()) {
					isDetected = searchClass.detectASN();
				} else if (NetworkConnectionDeviceType.INSTRUMENT.toString().equals(deviceType)
						&& DeviceType.getDeviceType(searchType).isLogger()) {
					isDetected = searchClass.detect(false);
				}
			} else {
				// With no preferred device type, plain instrument detection is used.
				isDetected = searchClass.detect(false);
			}

			if (isDetected) {
				tcpipTransport.instrumentConnected(searchClass.getDetectedInstrument());

				// Polls every 200 ms, so the loss of a connection is noticed within about that
				// time.
				while (tcpipTransport.isConnected()) {
					Thread.sleep(200);
				}

				LOG.warn("Instrument no longer connected");
				tcpipTransport.reset();
			}
		} catch (final InterruptedException ex) {
			// interrupted: stop searching
		} catch (Throwable ex) {
			// Only the message is logged, with no stack trace.
			LOG.error(ex.getMessage());
		}
	}
}
