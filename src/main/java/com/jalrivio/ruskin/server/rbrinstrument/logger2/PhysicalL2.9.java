package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.InstrumentState;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.data.SamplingPermissions;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2OutputFormat;
import com.jalrivio.ruskin.data.schedule.Direction;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.server.common.IProtocol;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommBusyException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.instrument.DTOConfigurableInstrument;
import com.jalrivio.ruskin.server.instrument.delegate.DecimalFormatter;
import com.jalrivio.ruskin.server.instrument.delegate.InstrumentLifecycle;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommMemoryException;
import com.jalrivio.ruskin.server.transports.RS232Transport;
import com.jalrivio.ruskin.server.transports.TransportControlListener;
import com.jalrivio.ruskin.server.transports.TransportEnum;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class PhysicalL2
		implements ICoreInstrument, IProtocol, DTOConfigurableInstrument, TransportControlListener {

	private static final Logger LOG = Logger.getLogger(PhysicalL2.class);

	protected final DecimalFormatter decimalFormatter = new DecimalFormatter();
	protected L2Description description;
	protected boolean expectResponseFromSetCommands = true;
	protected final InstrumentLifecycle lifecycle = new InstrumentLifecycle();
	protected boolean hasPowerCapacityCommand;
	protected boolean startNow;

	public boolean setFEBaud(L2Description newDescription) throws InstrCommException {
		if (newDescription.hasFEBaud() && newDescription.getFEBaud() != description.getFEBaud()) {
			return setFEBaud(newDescription.getFEBaud());
		}
		return true;
	}

	public boolean setFEBaud(int feBaud) throws InstrCommException {
		return writeValueToLogger("febaud", Integer.toString(feBaud),
									 expectResponseFromSetCommands, false, true);
	}

	protected void setFirmwareType(Map<String, String> map) {
		// A missing fwtype key is treated as plain L2.
		if (map.containsKey("fwtype")) {
			description.setFirmwareType(
					FirmwareType.getFirmwareType(Integer.parseInt(map.get("fwtype"))));
		} else {
			description.setFirmwareType(FirmwareType.L2);
		}
	}

	protected boolean setGatingConditions(L2Description uiDescription) throws InstrCommException {
		// Twist activation is attempted only if thresholding succeeded.
		if (setThresholding(uiDescription) && setTwistActivation(uiDescription)) {
			return true;
		}
		return false;
	}

	protected boolean setIDParameters(L2Description newDescription) throws InstrCommException {
		// The serial ID is zero-padded to six digits. For example, "42" becomes "000042". A
		// non-numeric ID throws NumberFormatException.
		String serialID = String.format("%06d", Integer.parseInt(newDescription.getSerialID()));
		if (setSerialId(serialID)) {
			// The model is written only after the serial ID has succeeded. The transport status is
			// refreshed so it shows the new instrument name.
			if (setModel(newDescription.getModel().getName())) {
				description.setModel(newDescription.getModel());
				getTransport().setStatus(TransportEnum.CONNECTED, getInstrumentName());
				return true;
			}
		}
		return false;
	}

	@Override
	public void setLoggingEnabled(boolean enabled) throws InstrCommException {
		if (enabled) {
			InstrumentState instrumentState = getInstrumentState();
			// An already enabled logger is left as it is. It is rejected only while its memory is
			// being erased.
			if (instrumentState.isEnabled()) {
				if (instrumentState.isErasing()) {
					throw new InstrCommBusyException("Erasing memory");
				}
			} else {
				// Stale streamed data is cleared before logging is re-enabled.
				clearStreamingBuffer();
				switch (description.getFirmwareType()) {
				case L2_LEGACY:
					// Legacy firmware newer than 10.67 uses the enable-and-erase command. Versions
					// up to and including 10.67 erase on a background thread.
					if (FirmwareVersion.of("10.67").isOlderThan(getFirmwareVersion())) {
						setLoggingMethod2();
					} else {
						setLoggingMethod1();
					}
					break;
				case L2:
					setLoggingMethod2();
				}
			}
		} else {
			stopInstrument();
		}
	}

	protected boolean setLoggingEndTime(long endTime) throws InstrCommException {
		// An unchanged time is skipped. A new time is converted to the logger's clock for sending,
		// while the epoch value is what gets stored.
		if (description.getLoggingEndTime() == endTime) {
			return true;
		}

		long convertedDeploymentEndTime = epochToLogger(endTime);
		if (!writeValueToLogger("endtime", TimeUtils.formatInstantForLogger2(
				convertedDeploymentEndTime), expectResponseFromSetCommands, false, true)) {
			return false;
		}
		description.setDeploymentEndTime(endTime);
		return true;
	}

	private void setLoggingMethod1() {
		lifecycle.setErasingMemory(true);
		// The legacy erase runs on its own thread, so setLoggingEnabled returns at once while the
		// erasing flag stays true. The one-second sleep gives the caller's current exchange time
		// to finish first.
		new Thread("EraseMemory") {
			@Override
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e1) {
					LOG.error(e1.getMessage());
				}
				try {
					eraseLegacyMemory();
					// After the erase, the start time and the enable read are made under the
					// command handler monitor. This keeps them from interleaving with commands
					// from other threads.
					synchronized (getCommandHandler()) {
						if (startNow) {
							setLoggingStartTime(getServer().getFSM().getTime() + 5000L);
						}
						String response = getCommandHandler()
								.readValueFromLogger("enable", "(.*)\r\n");
						String enableString = response
								.substring(response.indexOf("enable"));
						String enabledState = getCommandHandler().parseValueFromResponse(
								"enable", enableString);
						if (L2State.getState(enabledState).isEnabled()) {
							LOG.info("Logger is now : " + L2State.getState(response).toString());
						}
					}
				} catch (InstrCommException e) {
					lifecycle.setErasingMemory(false);
					LOG.error(e.getMessage());
				}
				// The flag is cleared here after both the normal path and a caught
				// InstrCommException. Any other exception ends the thread with the flag still set.
				lifecycle.setErasingMemory(false);
			}
		}.start();
	}

	private void setLoggingMethod2() throws InstrCommException {
		lifecycle.setErasingMemory(true);
		int attempts = 0;
		// a memory error is answered by erasing the memory and trying again
		while (attempts < 3) {
			// The start time, the enable and the parse all go through the command handler while
			// its monitor is held. This keeps another thread from interleaving commands between
			// them.
			synchronized (getCommandHandler()) {
				try {
					// Asking for an immediate start sets the start time five seconds past the
					// server clock. The logger then has time to finish the enable and erase before
					// sampling begins.
					if (startNow) {
						setLoggingStartTime(getServer().getFSM().getTime() + 5000L);
					}

					String enableResponse;
					// The format argument is sent only when the logger reports more than one
					// supported data format. A logger with a single format is sent the plain
					// enable.
					if (description.getSupportedDataFormats().length > 1) {
						enableResponse = getCommandHandler().sendEnableAndErase("(.*)\r\n",
								description.getDataFormat());
					} else {
						enableResponse = getCommandHandler().sendEnableAndErase("(.*)\r\n");
					}
					// The parse runs on the text from "enable" onward, so anything echoed before
					// it is skipped. A response without "enable" makes indexOf return -1, and
					// substring then throws.
					getCommandHandler().parseValueFromResponse("enable",
							enableResponse.substring(enableResponse.indexOf("enable")));
				} catch (InstrCommMemoryException e) {
					eraseMemory();
					attempts++;
					continue;
				} catch (InstrCommException e) {
					LOG.error(e.getMessage());
					lifecycle.setErasingMemory(false);
					throw new InstrCommException("Failed to enable logger: " + e.getMessage());
				}
			}
			// Reached only when the enable got through without a memory error. The retry path
			// skips it through continue.
			break;
		}
		lifecycle.setErasingMemory(false);
	}

	protected boolean setLoggingSamplingPeriod(L2Description uiDescription)
			throws InstrCommException, RBRIllegalArgumentException {
		// The period sent is the sampling period in continuous mode and the burst interval
		// otherwise.
		long samplingPeriod = uiDescription.getSamplingMode().equals(SamplingMode.CONTINUOUS) ?
				uiDescription.getLoggingSamplingPeriod() : uiDescription.getBurstingInterval();
		LOG.info("Set Sample period Time: " + samplingPeriod);
		if (!writeValueToLogger("period", Long.toString(samplingPeriod),
				expectResponseFromSetCommands)) {
			return false;
		}
		description.setLoggingSamplingPeriod(samplingPeriod);
		return true;
	}

	protected boolean setLoggingStartTime(long deploymentStartTime) throws InstrCommException {
		// An unchanged time is skipped. A new time is converted to the logger's clock for sending,
		// while the epoch value is what gets stored.
		if (description.getLoggingStartTime() == deploymentStartTime) {
			return true;
		}

		long convertedDeploymentStartTime;
		convertedDeploymentStartTime = epochToLogger(deploymentStartTime);
		if (!writeValueToLogger("starttime",
				TimeUtils.formatInstantForLogger2(convertedDeploymentStartTime),
				expectResponseFromSetCommands, false, true)) {
			return false;
		}
		description.setDeploymentStartTime(deploymentStartTime);
		return true;
	}

	protected void setMaximumBaud() {
		// This cast assumes an RS232 transport. Any other transport throws ClassCastException, not
		// IOException.
		try {
			((RS232Transport) getTransport()).setBaud(115200);
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}

	public boolean setMemorySize(L2Description newDescription) throws InstrCommException {
		if (newDescription.isCapableMemoryPhysicalSize()
				&& newDescription.getMemoryPhysicalSize() != description.getMemoryPhysicalSize()) {
			return writeKeyToLogger("meminfo", "memoryusersize",
					Long.toString(newDescription.getMemoryPhysicalSize()),
					expectResponseFromSetCommands, false, true);
		}
		return true;
	}

	protected boolean setModel(String model) throws InstrCommException {
		return writeKeyToLogger("id", "model", model, expectResponseFromSetCommands, false, true);
	}

	protected boolean setNewMemoryFormat(L2DataFormat memFormat) throws InstrCommException {
		// The format is written only when the logger supports changing it and offers at least two
		// formats. Otherwise this counts as success.
		if (!description.hasNewDataFormat() || description.getSupportedDataFormats().length < 2) {
			return true;
		}

		Map<String, String> values = new HashMap<>();
		values.put("newtype", memFormat.name());
		if (values.isEmpty()) {
			return true;
		}
		if (!writeMapToLogger("memformat", values, expectResponseFromSetCommands, false, true)) {
			return false;
		}
		description.setDataFormat(memFormat);
		description.setNewDataFormat(memFormat);
		return true;
	}

	protected void setOffsetFromUTC() throws InstrCommException {
		if (!description.getParameters().hasOffsetFromUTC()) {
			return;
		}
		Map<String, String> values = new HashMap<>();
		values.put("offsetfromutc", description.getParameters().getOffsetFromUTC().toString());
		if (values.isEmpty()) {
			return;
		}
		writeMapToLogger("settings", values, expectResponseFromSetCommands, true, false);
	}

	protected boolean setOutputFormat(L2Description uiDescription) throws InstrCommException {
		if (description.hasOutputFormat() && !description.getOutputFormat().
				equals(uiDescription.getOutputFormat())) {
			return setOutputFormat(uiDescription.getOutputFormat());
		}
		return true;
	}

	@Override
	public boolean setOutputFormat(L2OutputFormat format) throws InstrCommException {
		// An instrument without output format support reports success without writing anything.
		if (!description.hasOutputFormat()) {
			return true;
		}
		if (!writeKeyToLogger("outputformat", "type", format.toString().toLowerCase(Locale.ROOT),
				expectResponseFromSetCommands, false, false)) {
			return false;
		}
		description.setOutputFormat(format);
		return true;
	}

	@Override
	public boolean setPartNumber(String partNumber) {
		try {
			return writePartNumber(partNumber);
		} catch (InstrCommException e) {
			LOG.error("Unable to set part number: " + e.getMessage());
		}
		return false;
	}

	protected boolean setPermission(boolean enable, String permission)
			throws InstrCommException {
		if (writePermission(permission, enable, expectResponseFromSetCommands)) {
			// With responses turned off, success only means the command was sent, so a warning is
			// logged.
			if (!expectResponseFromSetCommands) {
				LOG.warn("No verification that " + permission + " PERMISSION was set correctly");
			}
			return true;
		}
		LOG.warn(permission + " PERMISSION was not set correctly");
		return false;
	}

	protected boolean setPowerCapacity(L2Description newDescription) throws InstrCommException {
		// The power capacity is written only when the logger has the capacity command. It is sent
		// as the derated capacity with three decimals.
		if (hasPowerCapacityCommand && !newDescription.getPowerCapacity().
				equals(description.getPowerCapacity())) {
			return writeKeyToLogger("powerstatus", "capacity",
					decimalFormatter.format(newDescription.getPowerCapacity().getDeratedCapacity(),
							3), expectResponseFromSetCommands, false, true);
		}
		return true;
	}

	protected boolean setPowerSupplyDetails(L2Description newDescription)
			throws InstrCommException {
		if (!newDescription.hasPowerSupply()) {
			return true;
		}
		if (!newDescription.getPowerSupply().equals(description.getPowerSupply())) {
			return writeKeyToLogger("powerstatus", "powersupply", newDescription.getPowerSupply(),
					expectResponseFromSetCommands, false, true);
		}
		return true;
	}

	protected boolean prompt = false;

	protected boolean setPrompt(L2Description uiDescription) throws InstrCommException {
		if (uiDescription.hasPrompt()
				&& description.isPromptEnabled() != uiDescription.isPromptEnabled()) {
			if (!writeStateToLogger("prompt", uiDescription.isPromptEnabled(),
					expectResponseFromSetCommands)) {
				return false;
			}
			prompt = uiDescription.isPromptEnabled();
			description.setPromptEnabled(uiDescription.isPromptEnabled());
		}
		return true;
	}

	protected boolean setRegimes(L2Description uiDescription) throws InstrCommException {
		RegimesSamplingSchedule regimes = uiDescription.getRegimesSamplingSchedule();
		RegimesSamplingSchedule oldRegimes = description.getRegimesSamplingSchedule();
		Map<String, String> map;

		if (!regimes.supportsRegimes()) {
			return true;
		}

		map = new HashMap<>();
		if (regimes.isEnabled()) {
			if (!Objects.equals(oldRegimes.getCount(), regimes.getCount())) {
				map.put("count", Integer.toString(regimes.getCount()));
			}

			// With two or more regimes, the direction follows the boundaries of regimes 1 and 2.
			// If the first boundary is lower, the direction is DESCENDING, otherwise it is
			// ASCENDING. It is written only when it differs from the stored direction.
			if (regimes.getCount() > 1) {
				if (regimes.getRegimeWithId(1).getBoundary().intValue() <
						regimes.getRegimeWithId(2).getBoundary().intValue()) {
					if (!oldRegimes.getRegimesDirection().equals(Direction.DESCENDING)) {
						map.put("direction", Direction.DESCENDING.getName()
								.toLowerCase(Locale.ROOT));
					}
				} else if (!oldRegimes.getRegimesDirection().equals(Direction.ASCENDING)) {
					map.put("direction", Direction.ASCENDING.getName()
							.toLowerCase(Locale.ROOT));
				}
			}
		}

		// Count and direction go in one "regimes" write. The reference channel goes in a separate
		// write afterwards.
		if (!map.isEmpty() && !writeMapToLogger("regimes", map)) {
			return false;
		}

		map.clear();
		if (!oldRegimes.getRegimesChannel().equals(regimes.getRegimesChannel())) {
			map.put("reference", regimes.getRegimesChannel().getLoggerText()
					.toLowerCase(Locale.ROOT));
		}
		if (!map.isEmpty()) {
			if (!writeMapToLogger("regimes", map)) {
				return false;
			}
		}

		// Regime ids are 1-based. Only the fields that changed are written for each regime. A
		// regime with no changes sends nothing.
		for (int i = 0; i < regimes.getCount(); i++) {
			RegimeConfiguration regime = regimes.getRegimeWithId(i + 1);
			RegimeConfiguration oldRegime = oldRegimes.getRegimeWithId(i + 1);
			map.clear();
			if (!Objects.equals(oldRegime.getSamplingPeriod(), regime.getSamplingPeriod())) {
				map.put("samplingperiod", Long.toString(regime.getSamplingPeriod()));
			}
			if (!Objects.equals(oldRegime.getBinSize(), regime.getBinSize())) {
				map.put("binsize", Double.toString(regime.getBinSize()));
			}
			if (!Objects.equals(oldRegime.getBoundary(), regime.getBoundary())) {
				// The boundary is cut to an int before it is formatted as a double. For example,
				// 12.7 is sent as "12.0".
				map.put("boundary", Double.toString(regime.getBoundary().intValue()));
			}
			if (!map.isEmpty() && !writeMapToLogger("regime", i + 1, map)) {
				return false;
			}
		}

		// The whole new schedule is stored once every write has succeeded. A failed write returns
		// early and leaves the stored schedule unchanged.
		description.setRegimesSamplingSchedule(regimes);
		if (!expectResponseFromSetCommands) {
			LOG.warn("No verification that regimes was set correctly yet");
		}
		return true;
	}

	protected boolean setRegimesPermission(SamplingPermissions samplingPermissions)
			throws InstrCommException {
		if (samplingPermissions.isCapableRegimes() && samplingPermissions.isRegimesAllowed() !=
				description.isRegimesAllowed()) {
			return setPermission(samplingPermissions.isRegimesAllowed(), "regimes");
		}
		return true;
	}

	protected boolean setRemainingBatteryCapacity(L2Description uiDescription)
			throws InstrCommException {
		if (!uiDescription.hasRemainingBatteryCapacityCapability()) {
			return true;
		}

		long remainingCapacity = uiDescription.getRemainingBatteryCapacity();
		if (remainingCapacity < 0) {
			remainingCapacity = 0;
		}
		// The capacity is clamped at zero, scaled by 1000 and sent as upper-case hex. For example,
		// 12 becomes 12000, which is sent as "2EE0". The stored value is the scaled one, not the
		// value from the UI.
		remainingCapacity *= 1000;
		String packedCapacity = Long.toHexString(remainingCapacity).toUpperCase(Locale.ROOT);

		if (!writeKeyToLogger("powerstatus", "remaining", packedCapacity,
				expectResponseFromSetCommands, false, true)) {
			return false;
		}
		description.setRemainingBatteryCapacity(remainingCapacity);
		return true;
	}

	protected boolean setRS232StreamingEnabled(L2Description uiDescription)
			throws InstrCommException {
		if (uiDescription.hasRS232Streaming()
				&& description.isRS232StreamingEnabled() != uiDescription.isRS232StreamingEnabled()) {
			if (!writeStateToLogger("streamserial", uiDescription.isRS232StreamingEnabled(),
					expectResponseFromSetCommands)) {
				return false;
			}
			description.setIsRS232StreamingEnabled(uiDescription.isRS232StreamingEnabled());
		}
		return true;
	}

	protected boolean setSampling(L2Description uiDescription) throws InstrCommException {
		// Newer firmware, and firmware types other than plain L2, take mode, period and burst
		// settings in one "sampling" map. Plain L2 at 10.22 or older sets period, averaging and
		// bursting separately.
		if (FirmwareVersion.of("10.22").isOlderThan(uiDescription.getFirmwareVersion())
				|| !uiDescription.getFirmwareType().equals(FirmwareType.L2)) {
			Map<String, String> map = new HashMap<>();
			if (!description.getSamplingMode().equals(uiDescription.getSamplingMode())) {
				map.put("mode", uiDescription.getSamplingMode().toString().toLowerCase(Locale.ROOT));
			}
			if (description.getLoggingSamplingPeriod() != uiDescription.
					getLoggingSamplingPeriod()) {
				map.put("period", String.valueOf(uiDescription.getLoggingSamplingPeriod()));
			}
			// Burst length and interval only apply when the mode is not continuous.
			if (!uiDescription.getSamplingMode().equals(SamplingMode.CONTINUOUS)) {
				if (description.getBurstingCount() != uiDescription.getBurstingCount()) {
					map.put("burstlength", String.valueOf(uiDescription.getBurstingCount()));
				}
				if (description.getBurstingInterval() != uiDescription.getBurstingInterval()) {
					map.put("burstinterval",
							String.valueOf(uiDescription.getBurstingInterval()));
				}
			}
			if (map.isEmpty()) {
				return true;
			}
			if (!writeMapToLogger("sampling", map)) {
				return false;
			}
			// All four sampling fields are stored, including ones that did not need writing. The
			// stored description then matches the UI.
			description.setLoggingSamplingPeriod(uiDescription.getLoggingSamplingPeriod());
			description.setSamplingMode(uiDescription.getSamplingMode());
			description.setBurstingCount(uiDescription.getBurstingCount());
			description.setBurstingInterval(uiDescription.getBurstingInterval());
			return true;
		}

		try {
			if (!setLoggingSamplingPeriod(uiDescription)
					|| !setAveragingDetails(uiDescription)
					|| !setBurstingDetails(uiDescription)) {
				return false;
			}
		} catch (RBRIllegalArgumentException e) {
			LOG.error(e.getMessage());
			return false;
		}
		return true;
	}

	public boolean setSerialConnectionSpeed(L2Description newDescription)
			throws RBRIllegalArgumentException, InstrCommException {
		if (newDescription.getSerialConnectionSpeed() == description.getSerialConnectionSpeed()) {
			return true;
		}
		return setSerialConnectionSpeed(newDescription.getSerialConnectionSpeed());
	}

	@Override
	public boolean setSerialConnectionSpeed(int baudrate)
			throws RBRIllegalArgumentException, InstrCommException {
		// An instrument without a serial port is reported as failing, not as unchanged.
		if (!description.hasSerial()) {
			return false;
		}

		Map<String, String> map = new HashMap<>();
		map.put("baudrate", Integer.toString(baudrate));

		// Over a serial link, the new rate is skipped if the transport already runs at it. After
		// the write, the local transport is switched so the link keeps working. Over other links,
		// only the logger's serial setting is written and recorded.
		if (Link.getLink(description.getLink()).equals(Link.SERIAL)) {
			if (getTransportBaud() == baudrate) {
				return true;
			}
			if (!writeSerialConnectionSpeed(map)) {
				return false;
			}
			changeBaud(baudrate);
		} else {
			if (!writeMapToLogger("serial", map, expectResponseFromSetCommands)) {
				return false;
			}
			description.setSerialConnectionSpeed(baudrate);
		}
		return true;
	}
}
