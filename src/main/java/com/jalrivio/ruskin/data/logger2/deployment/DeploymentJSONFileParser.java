/*
 * Reads a deployment json file and turns it into a Deployment. The constructor does all the work
 * at once: Jackson maps the bytes into a JacksonDeployment, and the three read methods convert its
 * requirements, schedule and parameters sections and store them on the Deployment. Optional keys
 * that are missing fall back to defaults, and unknown requirement names and parameter keys are
 * skipped. meetsRequirements then checks a logger description against the parsed result.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.clock.ClockSync;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.L2TwistActivationInformation;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.logger2.power.battery.Battery;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class DeploymentJSONFileParser {

	private final Deployment deployment = new Deployment();

	/**
	 * Parses a fourteen-digit timestamp running from year to second; utc, taken from the
	 * schedule's clock sync, decides whether the timestamp is read as UTC.
	 */
	private static long convertRBRLogger2StringToDate(String dateString,
			final boolean utc) {

		return TimeUtils.parseInstantFromPattern("yyyyMMddHHmmss",
				dateString, utc);
	}

	/**
	 * A read or mapping failure propagates as IOException before any section is stored on the
	 * deployment.
	 */
	public DeploymentJSONFileParser(final String path) throws IOException {
		final byte[] jsonData = Files.readAllBytes(Paths.get(path));

		ObjectMapper objectMapper = new ObjectMapper();
		JacksonDeployment jacksonDeployment = objectMapper.readValue(jsonData,
				JacksonDeployment.class);

		deployment.setRequirements(readRequirement(jacksonDeployment
				.getRequirements()));
		deployment.setSchedule(readSchedule(jacksonDeployment.getSchedule()));
		deployment.setParameters(readParameters(jacksonDeployment
				.getParameters()));

	}

	public Deployment getDeployment() {
		return this.deployment;
	}

	/**
	 * Passes only if the requirements check holds and the description's user period limit is no
	 * greater than the schedule period. For example, a limit of 250 with a period of 1000 passes,
	 * while a period of 125 fails. The requirements need no null check because readRequirement
	 * always returns an object.
	 */
	public boolean meetsRequirements(L2Description description) {
		if (description == null || deployment.getSchedule() == null)
			return false;
		
		if (deployment.getRequirements().meetsRequirements(description)
				&& description.getUserPeriodLimit() <= deployment
						.getSchedule().getPeriod()) {
			return true;
		}
		return false;
	}

	private final Map<Setting, String> readParameters(JsonNode jsonDeployment) {
		Map<Setting, String> parameters = new EnumMap<Setting, String>(
				Setting.class);

		// An absent parameters section yields an empty map rather than null.
		if (jsonDeployment == null)
			return parameters;

		Iterator<Map.Entry<String, JsonNode>> it = jsonDeployment
				.fields();

		while (it.hasNext()) {
			Map.Entry<String, JsonNode> entry = it.next();

			// Keys for which Setting.get gives null are dropped, so extra json fields do not stop
			// parsing.
			Setting key = Setting.get(entry.getKey());
			String value = key == null ? null : entry.getValue().asText();

			if (key != null && value != null)
				parameters.put(key, value);
		}
		return parameters;
	}

	private final DeploymentRequirement readRequirement(
			JsonNode jsonDeployment) {
		DeploymentRequirement deploymentRequirement = new DeploymentRequirement();

		if (jsonDeployment == null)
			return deploymentRequirement;

		// Each element of the requirements array is read as text. Lower-casing with Locale.ROOT
		// keeps the lookup independent of the default locale, and names with no matching
		// Requirement are ignored.
		for (JsonNode node : jsonDeployment) {

			DeploymentRequirement.Requirement requirement = DeploymentRequirement.Requirement
					.getRequirement(node.asText().toLowerCase(Locale.ROOT));

			if (requirement != null)
				deploymentRequirement.addRequirement(requirement);
		}
		return deploymentRequirement;
	}

	private final DeploymentSchedule readSchedule(JsonNode scheduleNode) {

		// Clock sync is read first because its UTC flag decides how the start and end timestamps
		// are parsed.
		ClockSync sync = scheduleNode.has(DeploymentKey.SYNC.getKey()) ? ClockSync
				.stringToSync(scheduleNode.get(DeploymentKey.SYNC.getKey())
						.asText()) : ClockSync.NONE;

		SamplingMode mode = scheduleNode.has(DeploymentKey.MODE.getKey()) ? SamplingMode
				.getSampleMode(scheduleNode.get(DeploymentKey.MODE.getKey())
						.asText()) : SamplingMode.CONTINUOUS;

		// A missing start or end time defaults to the current system time.
		long startTime = scheduleNode.has(DeploymentKey.STARTTIME.getKey()) ? convertRBRLogger2StringToDate(
				scheduleNode.get(DeploymentKey.STARTTIME.getKey()).asText(),
				sync.isUtc()) : System.currentTimeMillis();

		long endTime = scheduleNode.has(DeploymentKey.ENDTIME.getKey()) ? convertRBRLogger2StringToDate(
				scheduleNode.get(DeploymentKey.ENDTIME.getKey()).asText(),
				sync.isUtc()) : System.currentTimeMillis();

		GateCondition gate = scheduleNode.has(DeploymentKey.GATING.getKey()) ? GateCondition
				.stringToMode(
				scheduleNode.get(DeploymentKey.GATING.getKey()).asText())
				: GateCondition.NONE;

		String internalBattery = scheduleNode
				.has(DeploymentKey.INTERNALBATTERY.getKey()) ? scheduleNode
				.get(DeploymentKey.INTERNALBATTERY.getKey()).asText() : Battery.NONE_AA
				.getChemistry();

		String externalBattery = scheduleNode
				.has(DeploymentKey.EXTERNALBATTERY.getKey()) ? scheduleNode
				.get(DeploymentKey.EXTERNALBATTERY.getKey()).asText() : Battery.NONE_EXTERNAL
				.getChemistry();

		// Battery freshness defaults to true when its key is absent.
		boolean freshInternalBattery = scheduleNode
				.has(DeploymentKey.FRESHINTERNALBATTERY.getKey()) ? scheduleNode
				.get(DeploymentKey.FRESHINTERNALBATTERY.getKey()).asBoolean()
				: Boolean.TRUE;

		boolean freshExternalBattery = scheduleNode
				.has(DeploymentKey.FRESHEXTERNALBATTERY.getKey()) ? scheduleNode
				.get(DeploymentKey.FRESHEXTERNALBATTERY.getKey()).asBoolean()
				: Boolean.TRUE;

		DeploymentSchedule schedule = new DeploymentSchedule(mode);
		schedule.setStart(startTime);
		schedule.setEnd(endTime);
		schedule.setGate(gate);
		schedule.setClockSync(sync);
		// A parsed schedule uses its explicit start time instead of starting immediately.
		schedule.setStartNow(false);
		schedule.setInternalBatteryChemistry(internalBattery);
		schedule.setExternalBatteryChemistry(externalBattery);

		schedule.setFreshInternalBattery(freshInternalBattery);
		schedule.setFreshExternalBattery(freshExternalBattery);

		// The mode decides which extra keys are read: continuous uses only the period, the
		// burst-like modes add burst count and interval, and regimes read bins instead of a
		// period.
		switch (mode) {
		case CONTINUOUS:
			schedule.setPeriod(scheduleNode.has(DeploymentKey.PERIOD.getKey()) ? scheduleNode
					.get(DeploymentKey.PERIOD.getKey()).asInt()
					: 1000);
			break;
		case TIDE:
		case WAVE:
		case BURST:
		case AVERAGE:
			schedule.setBurstCount((scheduleNode.has(DeploymentKey.BURSTCOUNT
					.getKey()) ? scheduleNode.get(
					DeploymentKey.BURSTCOUNT.getKey()).asInt() : 1));
			schedule.setBurstInterval((scheduleNode
					.has(DeploymentKey.BURSTINTERVAL.getKey()) ? scheduleNode
					.get(DeploymentKey.BURSTINTERVAL.getKey()).asInt() : 1000));
			schedule.setPeriod(scheduleNode.has(DeploymentKey.PERIOD.getKey()) ? scheduleNode
					.get(DeploymentKey.PERIOD.getKey()).asInt()
					: 1000);
			break;
		case REGIMES:
			RegimesSamplingSchedule regimes = new RegimesSamplingSchedule(true);

			// count numbers the regimes in array order, so the first bin becomes regime 0, the
			// second regime 1, and so on.
			int count = 0;
			for (JsonNode bin : scheduleNode
					.get(DeploymentKey.BIN.getKey())) {
				// Each bin supplies a size, a boundary and a period, read as double, int and long.
				double size = bin.get(DeploymentKey.BINSIZE.getKey())
						.asDouble();
				int boundary = bin.get(DeploymentKey.BOUNDARY.getKey())
						.asInt();
				long binPeriod = bin.get(DeploymentKey.BINPERIOD.getKey())
						.asLong();

				RegimeConfiguration regime = new RegimeConfiguration(
						count++, boundary, size, binPeriod);
				regimes.addRegime(regime);
			}

			regimes.setRegimesChannel(scheduleNode
					.has(DeploymentKey.REGIMEREFERENCE.getKey()) ? scheduleNode
					.get(DeploymentKey.REGIMEREFERENCE.getKey()).asText()
					: "");
			schedule.setRegimes(regimes);
			break;

		}

		// Only the thresholding and twist activation gates attach extra information; thresholding
		// reads a channel index, an interval, a value and a condition from a nested thresholding
		// object.
		switch (gate) {
		case THRESHOLDING:
			JsonNode thresholding = scheduleNode.get(DeploymentKey.THRESHOLDING.getKey());
			L2ThresholdingInformation threshinfo = new L2ThresholdingInformation(
					true);
			threshinfo.setIsEnabled(true);
			threshinfo.setChannelIndex(thresholding.get(
					DeploymentKey.THRESHCHANNELINDEX.getKey()).asInt());
			threshinfo.setInterval(thresholding.get(
					DeploymentKey.THRESHPERIOD.getKey()).asInt());
			threshinfo.setValue(thresholding.get(DeploymentKey.THRESHVALUE.getKey())
					.asDouble());
			threshinfo.setThresholdingCondition(L2ThresholdingInformation.ThresholdingCondition
					.getCondition(thresholding.get(
							DeploymentKey.THREHCONDITION.getKey()).asText()));
			schedule.setThresholding(threshinfo);

			break;
		// Twist activation reads no json fields beyond the gate itself and is simply enabled.
		case TWIST_ACTIVATION:
			L2TwistActivationInformation twist = new L2TwistActivationInformation(
					true);
			twist.setIsEnabled(true);
			schedule.setTwist(twist);
			break;
		}
		return schedule;
	}

}
