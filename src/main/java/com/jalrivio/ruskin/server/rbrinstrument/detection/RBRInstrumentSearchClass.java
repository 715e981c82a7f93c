/*
 * Works out which instrument is on a transport and stores the matching IProtocol in
 * foundInstrument for getInstrument. connect parses an "RBR <model> <version> <serial>" reply into
 * instrumentModel, firmwareVersion and serialID, then tries an MLM, then tries each L2Model whose
 * search string appears in the model name. For each of those it sends an optional stop and an "id"
 * query, and maps the reported firmware type to a concrete class; if none answers, it falls back
 * to a generic logger. A reply that fails validation but starts with E0102 or RBR is probed as a
 * sensor instead. firmwareVersion is shared state: it is first set from the detection reply and
 * then overwritten from the id reply before getModel reads it.
 */
package com.jalrivio.ruskin.server.rbrinstrument.detection;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.L2FirmwareType;
import com.jalrivio.ruskin.data.logger2.L2Flavour;
import com.jalrivio.ruskin.data.logger2.L2Model;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.NullCheck;
import com.jalrivio.ruskin.server.gps.PhysicalGPS;
import com.jalrivio.ruskin.server.logger2.revg.PhysicalL2_G;
import com.jalrivio.ruskin.server.logger3.PhysicalL3;
import com.jalrivio.ruskin.server.portio.IPortIO;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRPhysicalLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2CommandHandler;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalL2;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.PhysicalSolo;
import com.jalrivio.ruskin.server.rbrinstrument.mlm.RBRPhysicalMLM;
import com.jalrivio.ruskin.server.sensors.altimeter.AltimeterModel;
import com.jalrivio.ruskin.server.sensors.odo.OptodeModel;
import com.jalrivio.ruskin.server.sensors.solo2.RTModel;
import com.jalrivio.ruskin.server.solo2.PhysicalSolo2;
import com.jalrivio.ruskin.server.solo2.PhysicalSolo2rt;
import com.jalrivio.ruskin.server.solo2.PhysicalSolo2rtFactory;
import com.jalrivio.ruskin.server.solo3.PhysicalSL3;
import com.jalrivio.ruskin.server.solo3.PhysicalSL3coda;
import com.jalrivio.ruskin.server.transports.ITransport;
import com.jalrivio.ruskin.server.wifi.PhysicalWifiModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class RBRInstrumentSearchClass implements ISearchClass {

	private static final Logger LOG = Logger.getLogger(RBRInstrumentSearchClass.class);

	private IProtocol foundInstrument;
	private final IPortIO portIO;
	private final RBRInstrumentDectionCommandHandler commandhandler;

	/**
	 * Set only by readInstrumentNameDetails; isMLM and getCompatibleL2Models read it.
	 */
	private String instrumentModel;
	private String serialID;
	private double firmwareVersion;
	private final ITransport transport;

	public RBRInstrumentSearchClass(ITransport transport) {
		NullCheck.check(transport, "transport cannot be null");
		this.transport = transport;
		this.portIO = transport.getPortIO();
		NullCheck.check(portIO, "portIO cannot be null");
		this.commandhandler = new RBRInstrumentDectionCommandHandler(this.portIO);
	}

	@Override
	public boolean connect(boolean rs485enabled) {
		// Two attempts at the detection exchange; a null or empty reply ends detection at once.
		final String rtnString = commandhandler.detectionCommand(rs485enabled, 2);
		if (StringUtils.isNullOrEmpty(rtnString)) {
			return false;
		}

		// A true result also fills instrumentModel, serialID and firmwareVersion, which the
		// following steps rely on.
		if (readInstrumentNameDetails(rtnString)) {
			// Does this check really belong here?
			foundInstrument = isMLM();
			if (foundInstrument != null) {
				return true;
			}

			// This local handler shadows the detection handler field and talks the id protocol
			// over the same port.
			L2CommandHandler commandhandler = new L2CommandHandler(transport.getPortIO());
			for (L2Model l2Model : getCompatibleL2Models(instrumentModel)) {
				// send stop command with the option defined
				stopLoggerOnUserRequest(commandhandler);
				// check if current logger version
				foundInstrument = identifyInstrument(l2Model, commandhandler);
				// identifyInstrument returns null only when the id query fails, because getModel's
				// default branch always builds an object, so the first model that answers wins.
				if (foundInstrument != null) {
					return true;
				}
			}

			// Three decimals with Locale.ROOT, so a version of 1.2 becomes "1.200" with a dot
			// under every locale.
			foundInstrument = new RBRPhysicalLogger(transport, instrumentModel, serialID, FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", firmwareVersion)));
			return true;
		}

		// If we don't get a valid logger response check to see if we have a sensor
		if (isErrorCode(rtnString)) {
			L2CommandHandler commandhandler = new L2CommandHandler(transport.getPortIO());
			foundInstrument = identifySensor(commandhandler);
			if (foundInstrument != null) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean connectToWifi() {
		// Tries the CMD prompt once; if nothing matches, it then listens for any reply and treats
		// one containing "$$$" as a Wifi module.
		String rtnString = commandhandler.detectWifiCommand(1);
		if (rtnString == null) {
			rtnString = commandhandler.detectWifiAPMode(1);
			if (rtnString != null && rtnString.contains("$$$")) {
				foundInstrument = new PhysicalWifiModule(transport);
				return true;
			}
		}

		if (rtnString != null) {
			if (readWifiDetails(rtnString)) {
				foundInstrument = new PhysicalWifiModule(transport);
				return true;

			} else if (readGPSDetails(rtnString)) {
				LOG.info("THIS IS A GPS UNIT");
				LOG.info(rtnString);
				foundInstrument = new PhysicalGPS(transport);
				return true;
			}
		}

		return false;
	}

	private List<L2Model> getCompatibleL2Models(String instrumentModelName) {
		List<L2Model> result = new ArrayList<>();
		for (L2Model model : L2Model.values()) {
			// A case-insensitive substring test; an empty result sends connect straight to the
			// generic logger.
			if (instrumentModelName.toLowerCase(Locale.ROOT).contains(model.getSearchString().toLowerCase(Locale.ROOT))) {
				result.add(model);
			}
		}
		return result;
	}

	@Override
	public IProtocol getInstrument() {
		return foundInstrument;
	}

	private IProtocol getModel(L2FirmwareType type, Map<String, String> response) {
		// The flavour defaults to NONE when the id reply has no "flavour" key.
		L2Flavour flavour = L2Flavour.NONE;
		if (response.containsKey("flavour")) {
			flavour = L2Flavour.getTypeFromString(response.get("flavour"));
		}
		switch (type) {

		// SOLO
		case SOLO_T:
		case SOLO_DO:
		case SOLO_D:
		case SOLO_D_TIDE:
		case SOLO_D_WAVE:
		case SOLO_D_10HZ:
		case SOLO_D_20HZ:
		case SOLO_D_40HZ:
		case SOLO_D_4HZ:
		case SOLO_T_INT:
			return new PhysicalSolo(transport, response);
		case L2:
		case L2_REV_C_EASY:
			return new PhysicalL2(transport, response);

		case SOLO_2:
			if (flavour.isRealtime()) {
				// firmwareVersion here comes from the id reply's "version" key, or 0 if the key is
				// absent; 3.12 itself takes the else branch and 3.13 selects RTModel.
				if (firmwareVersion > 3.12) {
					return new RTModel(transport, response);
				} else {
					// The factory runtime option chooses the factory variant of the realtime
					// class.
					if (!RuntimeOptions.isFactory()) {
						return new PhysicalSolo2rt(transport, response);
					} else {
						return new PhysicalSolo2rtFactory(transport, response);
					}
				}
			} else {
				return new PhysicalSolo2(transport, response);
			}

		case L2_REVG:
			return new PhysicalL2_G(transport, response);
			// Logger 3 DEVICES
		case L3:
			return new PhysicalL3(transport, response);

		case SL3:
		case SL3_SERIAL:
		case SL3_WINBONDMEMORY:
		case SL3_WINBONDMEMORY_SERIAL:
			// A realtime flavour selects the coda class for all four SL3 firmware types.
			if (flavour.isRealtime()) {
				return new PhysicalSL3coda(transport, response);
			} else {
				return new PhysicalSL3(transport, response);
			}

		// Sensor FIRMWARE
		case SENSOR_ODO:
			return new OptodeModel(transport, response);
		case SENSOR_ALTI:
			return new AltimeterModel(transport, response);
		// Every firmware type not listed above falls back to PhysicalL2.
		default:
			return new PhysicalL2(transport, response);
		}
	}

	private IProtocol identifyInstrument(L2Model model, L2CommandHandler commandhandler) {
		Map<String, String> response = sendIDCommand(commandhandler);
		if (response == null) {
			return null;
		}
		final L2FirmwareType type = readFirmwareType(model, response);
		// Overwrites the version parsed from the detection reply, so getModel sees the id reply's
		// version.
		firmwareVersion = readSensorFirmwareVersion(response);
		return getModel(type, response);
	}

	private IProtocol identifySensor(L2CommandHandler commandhandler) {
		Map<String, String> response = sendIDCommand(commandhandler);
		if (response == null) {
			return null;
		}
		// A reply without "fwtype" means no sensor is recognised, and connect returns false.
		final L2FirmwareType type = readSensorFirmwareType(response);
		if (type == null) {
			return null;
		}
		firmwareVersion = readSensorFirmwareVersion(response);
		return getModel(type, response);
	}

	private boolean isErrorCode(String idString) {
		// The result is true only for the E0102 or RBR prefixes, matching the two non-GPS patterns
		// the detection command accepts.
		if (!(idString.startsWith("E0102") || idString.startsWith("RBR"))) {
			return false;
		}
		return true;
	}

	private IProtocol isMLM() {
		// Any model name containing "HEM" is treated as an MLM.
		if (instrumentModel != null && instrumentModel.contains("HEM")) {
			return new RBRPhysicalMLM(transport, instrumentModel, serialID, FirmwareVersion.of(String.format(Locale.ROOT, "%.3f", firmwareVersion)));
		}
		return null;
	}

	private boolean isValidIDString(String idString) {

		if (StringUtils.isNullOrEmpty(idString)) {
			LOG.debug("Null response");
			return false;
		}

		// The prefix includes the space, so a bare "RBR" fails here.
		final boolean startsWithRBR = idString.startsWith("RBR ");
		if (!startsWithRBR) {
			return false;
		}

		final String returnedString = idString.replace(",", "");
		final String[] words = returnedString.split(" ");
		// Commas are dropped first, so "RBR model, 1.23, 012345" gives four words with a
		// six-character last word; a doubled space adds an empty word and fails the count.
		if (words.length == 4 && words[3].length() == 6) {
			return true;
		}

		return false;
	}

	private L2FirmwareType readFirmwareType(L2Model model, Map<String, String> response) {
		final L2FirmwareType type;
		// A "fwtype" value is parsed as an integer; without the key, RBRSOLO models default to
		// SOLO_T and everything else to L2.
		if (response.containsKey("fwtype")) {
			String firmwareString = response.get("fwtype");
			type = L2FirmwareType.getFirmwareType(Integer.parseInt(firmwareString));
		} else if (model.equals(L2Model.RBRSOLO)) {
			type = L2FirmwareType.SOLO_T;
		} else {
			type = L2FirmwareType.L2;
		}
		return type;
	}

	public boolean readGPSDetails(String IDString) {
		return false;
	}

	@Override
	public boolean readInstrumentNameDetails(String rtnString) {

		if (!isValidIDString(rtnString)) {
			return false;
		}

		// Splits the string with commas removed, as in validation; only the first six characters
		// of words[3] are used.
		final String[] words = rtnString.replace(",", "").split(" ");
		try {
			// The serial must be numeric and between 1 and 999999, so "012345" parses to 12345 and
			// passes, while "000000" is rejected.
			Integer serialNumber = Integer.parseInt(words[3].substring(0, 6));
			boolean validSerialNumber = (serialNumber > 0 && serialNumber <= 999999);
			if (!validSerialNumber) {
				LOG.warn("Invalid instrument serial number: " + serialNumber);
				return false;
			}

			// An 'X' in the version stands for the decimal point, so "6x43" becomes "6.43" and
			// parses to 6.43.
			words[2] = words[2].toUpperCase(Locale.ENGLISH).replace("X", ".");
			firmwareVersion = Double.parseDouble(words[2]);
			instrumentModel = words[1];
			serialID = words[3].substring(0, 6);
			return true;
		} catch (NumberFormatException e) {
			LOG.warn("Invalid firmware version: " + words[2]);

		} catch (IndexOutOfBoundsException e) {
			LOG.warn("Invalid size for serial number: " + words[3]);
		}
		return false;
	}

	private L2FirmwareType readSensorFirmwareType(Map<String, String> response) {
		L2FirmwareType type = null;
		if (response.containsKey("fwtype")) {
			String firmwareString = response.get("fwtype");
			type = L2FirmwareType.getFirmwareType(Integer.parseInt(firmwareString));
		}
		return type;
	}

	private double readSensorFirmwareVersion(Map<String, String> response) {
		double version = 0;
		if (response.containsKey("version")) {
			String firmwareString = response.get("version");
			// The same 'X'-to-dot conversion as in readInstrumentNameDetails; if the key is
			// missing, the version stays 0.
			version = Double.parseDouble(firmwareString.toUpperCase(Locale.ENGLISH).replace("X", "."));
		}
		return version;
	}

	public boolean readWifiDetails(String IDString) {
		// Matches the "CMD" group that detectWifiCommand captures.
		return IDString.startsWith("CMD");
	}

	private Map<String, String> sendIDCommand(L2CommandHandler commandhandler) {
		try {
			// Reads the "id" reply up to CR LF and parses it into key/value pairs; any exception
			// yields null, which callers treat as no instrument.
			String firstResponse = commandhandler.readValueFromLogger("id", "(.*)\r\n");
			return commandhandler.parseKeyValuesFromResponse("id".toString(), firstResponse);
		} catch (Exception e) {
			return null;
		}

	}

	private void stopLoggerOnUserRequest(L2CommandHandler commandhandler) {
		try {

			// give the user a chance to stop the on going logger run
			if (RBRPreferences.isSendStopOnConnect()) {
				// Stop is sent only when the preference asks for it, with a 2000 timeout, and a
				// missing reply is ignored.
				commandhandler.readValueFromLogger("stop", "(.*)\r\n", 2000);
			}

		} catch (InstrCommException e) {
			// dont care if we didnt get it back
		} finally {
			// Runs even on failure, so stop is sent at most once per preference setting, even
			// though connect calls this method for every candidate model.
			RBRPreferences.setSendStopOnConnect(false);
		}
	}

}
