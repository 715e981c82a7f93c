/*
 * Static entry points that turn instrument activity and host details into usage records and hand
 * them to the DatabaseManager singleton. Instrument actions such as calibration, connection,
 * deployment, download, export and firmware update become events written with
 * writeEventToDatabase. Host, location, dataset, simulation and session details become usage
 * records written with writeUsageToDatabase. Each writer returns early unless canCreateEvent
 * passes. One static session object is shared: startSessionEvent begins it, setSessionFeatures
 * adds to it, and completeSessionEvent ends it and writes it.
 */
package com.jalrivio.ruskin.database.sqlite.usage;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.RuskinDataset;
import com.jalrivio.ruskin.data.filereaders.IRBRFileDataReader;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;

import java.io.File;
import java.util.Arrays;

public class RuskinInstrumentUsageManager {
	
	/**
	 * Shared by every caller for the life of the class; there is one session record per loaded
	 * class, not one per call.
	 */
	private static SessionRuskinUsage session = new SessionRuskinUsage();
	
	/**
	 * Both conditions are read on every call rather than cached, so a preference change affects
	 * the next event at once.
	 */
	private static boolean canCreateEvent() {
		return (RuntimeOptions.isCustomer() && RBRPreferences.isUseCustomerUpdateStream());
	}

	public static void createCalibrationEvent(L2Description description, IL2Calibration[] calibrations) {
		if (!canCreateEvent()) {
			return;
		}
		
		// Writes one CalibrationEvent per calibration, each tagged with the same serial; an empty
		// array writes nothing.
		for (IL2Calibration il : calibrations) {
			DatabaseManager.getSingleton().writeEventToDatabase(
				new CalibrationEvent(
					description.getSerialID(), 				// 1. Instrument Serial Number
					il.getCalibrationTime(), 		// 2. Calibration Event Time
					il.getChannelIndex(), 			// 3. ChannelIndex
					il.getCoreCoefficients()
				)
			);
		}
	}
	
	public static void createConnectionEvent(L2Description description, long instrumentTime, String instrumentState) {
		if (!canCreateEvent()) {
			return;
		}
		
		// The event time is the host clock at the moment of the call, while instrumentTime is the
		// instrument's own clock as passed in, so the two can differ.
		ConnectionEvent ce = new ConnectionEvent(
			description.getSerialID(), 			// 1. Instrument Serial Number
			System.currentTimeMillis(), // 2. Connection Event Time
			description.getFirmwareVersion().toString(), //3. Firmware Version
			Double.valueOf(description.getInternalPower()), //4. Internal Power
			Double.valueOf(description.getExternalPower()), //5. External Power
			description.getLink(), 				//6. Transport
			instrumentTime, 		//7. instrument Timestamp
			description.getMemoryCapacity(), //8. Memory Capacity
			instrumentState
		);
				
		DatabaseManager.getSingleton().writeEventToDatabase(ce);
	}
	
	public static void createDeploymentEvent(L2Description description) {
		if (!canCreateEvent()) {
			return;
		}
		
		String serial = description.getSerialID(); 																// 1. Instrument Serial Number
		String model = description.getModelName(); 																// 2. Model
		String firmware = description.getFirmwareVersion().toString();											// 3. Firmware Version
		String startTime = TimeUtils.formatInstantForUsage(description.getLoggingStartTime()); 					// 4. Start Time
		String endTime = TimeUtils.formatInstantForUsage(description.getLoggingEndTime()); 						// 5. End Time
		String sampling = String.valueOf(description.getLoggingSamplingPeriod()); 								// 6. Sampling
		String sampleMode = description.getSamplingMode().toString(); 											// 7. Sampling Mode
		String burstingCount = String.valueOf(description.getBurstingCount()); 									// 8. Bursting Count
		String burstingInterval = String.valueOf(description.getBurstingInterval()); 							// 9. Bursting Interval Sampling
		// For the RBRSOLO model the burst count and interval are replaced by empty strings, so the
		// record stores blanks rather than whatever the description reported.
		if (description.getModel().equals(com.jalrivio.ruskin.data.logger2.Model.RBRSOLO)) {
			burstingCount = "";
			burstingInterval = "";
		}
		boolean isSerialStreaming = description.isRS232StreamingEnabled(); 										// 10. IsSerialStreaming
		boolean isUsbStreaming = description.isUSBStreamingEnabled();											// 11. IsUsbStreaming
		// Instruments newer than Gen3 are always treated as not thresholding, and their
		// thresholding information is never read.
		boolean isThresholdingEnabled = description.isNewerThanGen3()?false:description.getThresholdingInformation().isEnabled(); 	// 12. IsThresholding
		String thresholdInterval = "", thresholdValue = "", thresholdOperator = "", thresholdChannelIndex = "";
		String gateSource;
		
		// Thresholding takes precedence over twist activation. With both enabled, gateSource is
		// "thresholding"; with neither, it is "none".
		if (isThresholdingEnabled) {
			gateSource = "thresholding";
		} else if (description.getTwistActivationInformation().isEnabled()) {
			gateSource = "twistactivation";
		} else {
			gateSource = "none";
		}
		
		// The four threshold fields stay empty strings unless thresholding is enabled. With it
		// enabled, an interval of 5 becomes "5" and a value of 2.5 becomes "2.5".
		if (isThresholdingEnabled) {
			thresholdInterval = Integer.toString(description.getThresholdingInformation().getInterval()); 				// 13. Thresholding Sampling Interval
			thresholdValue = Double.toString(description.getThresholdingInformation().getValue());						// 14. Thresholding Value
			thresholdOperator = description.getThresholdingInformation().getThresholdingCondition().getName(); 			// 15. Thresholding Operator
			thresholdChannelIndex = Integer.toString(description.getThresholdingInformation().getChannelIndex()); 		// 16. Thresholding Channel Index
		}	
		
		// The constructor takes its arguments by position, so this order must match
		// DeploymentEvent's parameter list exactly; several of them are Strings that would not be
		// caught if swapped.
		DeploymentEvent de = new DeploymentEvent(
			serial, 					// 1. Instrument Serial Number
			System.currentTimeMillis(), // 2. Deployment Event Time
			model, 						// 3. Model
			firmware, 					// 4. Firmware Version
			startTime,				 	// 5. Recording Start Time
			endTime,				 	// 6. Recording End Time
			sampling,				 	// 7. Sampling Period
			sampleMode, 				// 8. Sampling Mode
			burstingCount, 				// 9. Sampling Burst Count
			burstingInterval, 			// 10. Sampling Burst Interval
			thresholdInterval, 	// 11. Thresholding Sampling Interval
			thresholdValue, 		// 12. Thresholding Value
			thresholdOperator, 	// 13. Thresholding Operator
			thresholdChannelIndex, // 14. Thresholding Channel Index
			isThresholdingEnabled, // 15. IsThresholding Enabled
			isSerialStreaming, 		// 16. IsSerialStreaming
			isUsbStreaming, 		// 17. Is USB Streaming
			gateSource // 18. Gate Source
		);
		
		DatabaseManager.getSingleton().writeEventToDatabase(de);
	}
	
	/**
	 * The serial is turned into a String by concatenating it with "", and the file type is taken
	 * from the extension of the file's path.
	 */
	public static void createDatasetUsageEvent(IRBRFileDataReader fdr, File file) {
		if (!canCreateEvent()) {
			return;
		}
		RuskinDataset dataset = fdr.getDataset();
		DatabaseManager.getSingleton().writeUsageToDatabase(
			new DatasetRuskinUsage(
				dataset.getLoggerSerial() + "", 
				dataset.getLoggerModel(), 
				FileUtilities.getFileExtension(file.getPath().toString())
			)
		);
	}
	
	public static void createDownloadEvent(String instrumentSerialNumber, long downloadStartTimeInMilliseconds, 
					long sizeOfDownloadInBytes, double downloadDurationInMilliseconds) {
		if (!canCreateEvent()) {
			return;
		}
		
		DatabaseManager.getSingleton().writeEventToDatabase(
			new DownloadEvent(
				instrumentSerialNumber, 						// 1. Instrument Serial Number
				downloadStartTimeInMilliseconds, 				// 2. Download Event Start Time
				sizeOfDownloadInBytes, 	// 3. Download Size In Bytes
				Double.valueOf(downloadDurationInMilliseconds)			// 4. Download Duration In Milliseconds
			)
		);
	}
	
	public static void createExportEvent(String instrumentSerialNumber, long exportStartTimeInMilliseconds,
			String exportTypeExtension) {
		if (!canCreateEvent()) {
			return;
		}
		
		DatabaseManager.getSingleton().writeEventToDatabase(
			new ExportEvent(
				instrumentSerialNumber, 						// 1. Instrument Serial Number
				exportStartTimeInMilliseconds, 					// 2. Export Event Start Time
				exportTypeExtension								// 3. Export File Type Extension
			)
		);
	}
	
	public static void createFirmwareUpdateEvent(String instrumentSerialNumber, long updateTimeInMilliseconds,
			FirmwareVersion oldFirmwareVersion, FirmwareVersion newFirmwareVersion) {
		if (!canCreateEvent()) {
			return;
		}
		
		DatabaseManager.getSingleton().writeEventToDatabase(
				new FirmwareUpdateEvent(
					instrumentSerialNumber, 								// 1. Instrument Serial Number
					updateTimeInMilliseconds, 						// 2. Firmware Update Time
					oldFirmwareVersion,							// 3. Firmware version previous to update
					newFirmwareVersion							// 4. New Firmware Version
				)
			);
	}
	
	public static void createHardwareUsageEvent(String operatingSystem, String architecture, int processorCount, long memorySize, String macAddress) {
		if (!canCreateEvent()) {
			return;
		}
		
		DatabaseManager.getSingleton().writeUsageToDatabase(
			new HardwareRuskinUsage(
				operatingSystem,
				architecture,
				processorCount,
				memorySize,
				macAddress
			)
		);
	}
	
	public static void createGeoLocationUsageEvent(String publicIP, String privateIP, String country, String stateRegion, String city, String latitude, String longitude) {
		if (!canCreateEvent()) {
			return;
		}
		
		DatabaseManager.getSingleton().writeUsageToDatabase(
			new IPLocationRuskinUsage(
				publicIP,
				privateIP,
				country,
				stateRegion, 
				city,
				latitude,
				longitude
			)
		);
	}
	
	/**
	 * This call is not gated, so session timing starts even when events are disabled.
	 */
	public static void startSessionEvent() {
		session.startSession();
	}
	
	public static void completeSessionEvent() {
		// The session is ended before the gate is checked, so its finish time and duration are set
		// even when nothing is written.
		session.endSession();
		
		if (!canCreateEvent()) {
			return;
		}
		
		DatabaseManager.getSingleton().writeUsageToDatabase(session);
	}
	
	/**
	 * Returns the id of the shared session object.
	 */
	public static int getSessionId() {
		return session.getId();
	}
	
	public static void setSessionFeatures(String features) {
		session.setFeatures(features);
	}
	
	public static void createSimulationEvent(L2Description description) {
		if (!canCreateEvent()) {
			return;
		}
		
		boolean hasThresholding = description.hasThresholding();
		// The record keeps only each measured channel's short name, in the order the description
		// returns them.
		String[] channels = Arrays.stream(description.getMeasuredChannels())
				.map(IRuskinChannel::getShortName)
				.toArray(String[]::new);
		
		DatabaseManager.getSingleton().writeUsageToDatabase(new SimulateRuskinUsage(channels, hasThresholding, description.hasTides(), description.hasWaves()));
	}
}
