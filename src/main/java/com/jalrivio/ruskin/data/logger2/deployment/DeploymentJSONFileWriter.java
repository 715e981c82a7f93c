/*
 * Builds a JSON deployment file for a logger from an L2Description and writes it to disk.
 * writeDeployment fills one root ObjectNode in a fixed order: a "file" section with the format
 * version, a "requirements" array, a "schedule" object and a "parameters" object. It then
 * pretty-prints that node to the given path. Requirement names come from the sampling mode and the
 * gating choice, and most modes add a "fast" variant when the sampling period is below 1000. Every
 * section is built with one shared static ObjectMapper, and all key strings come from
 * DeploymentKey.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.data.logger2.GateCondition;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.deployment.DeploymentRequirement.Requirement;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentJSONFileWriter {

	private static final Logger LOG = Logger.getLogger(DeploymentJSONFileWriter.class);

	/**
	 * Shared by every static method here, both to create nodes and to build the output writer.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Returns false when the write fails; an IOException is logged and reported to callers
	 * through the result.
	 */
	public static boolean writeDeployment(final String path,
			final L2Description description) {
		// ObjectNode keeps insertion order, so the order of the calls below fixes the order of the
		// sections in the written file.
		final ObjectNode node = mapper.createObjectNode();
		addFileParameters(node);
		addRequirements(node, description);
		addSchedule(node, description);
		addParameters(node, description);
		// Only writing to disk is caught; exceptions thrown while building the nodes, such as from
		// a null part of the description, reach the caller.
		try {
			writeToDisk(node, path);
		} catch (final IOException e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	private static void addAverageSamplingRequirements(
			final ArrayNode node, final L2Description description) {
		// The base key is always added and the fast key is added on top of it, so a period of 500
		// gives ["average", "fastaverage"] and a period of 1000 gives only ["average"].
		node.add(Requirement.AVERAGE.getKey());
		if (description.getLoggingSamplingPeriod() < 1000) {
			node.add(Requirement.FASTAVERAGE.getKey());
		}
	}


	private static void addBurstSamplingRequirements(
			final ArrayNode node, final L2Description description) {
		node.add(Requirement.BURST.getKey());
		if (description.getLoggingSamplingPeriod() < 1000) {
			node.add(Requirement.FASTBURST.getKey());
		}
	}

	/**
	 * Continuous mode has no base key, so a period of 1000 or more adds nothing and a period below
	 * 1000 adds only "fastcontinuous".
	 */
	private static void addContinuousSamplingRequirements(
			final ArrayNode node, final L2Description description) {
		if (description.getLoggingSamplingPeriod() < 1000) {
			node.add(Requirement.FASTCONTINUOUS.getKey());
		}
	}

	private static void addFileParameters(final ObjectNode node) {
		final ObjectNode fileParameters = mapper.createObjectNode();
		// The version is written as the string form of DeploymentVersion.CURRENTVERSION.
		fileParameters.put(DeploymentKey.VERSION.getKey(),
				DeploymentVersion.CURRENTVERSION.toString());
		node.set(DeploymentKey.FILE.getKey(), fileParameters);
	}

	private static void addGatingRequirements(final ArrayNode node,
			final L2Description description) {
		// Thresholding wins when both gates are enabled, so at most one gating requirement is
		// added, which matches the single "gating" value that addSchedule writes.
		if (description.getThresholdingInformation().isEnabled()) {
			node.add(Requirement.THRESHOLDING.getKey());
		} else if (description.getTwistActivationInformation().isEnabled()) {
			node.add(Requirement.TWISTACTIVATION.getKey());
		}
	}

	private static void addParameters(final ObjectNode node,
			final L2Description description) {
		final ObjectNode parameters = mapper.createObjectNode();
		final Map<Setting, String> map = description.getParameters()
				.getAllParameters();
		// Keys are the Setting constant names as declared, not lowercased, and they appear in the
		// map's iteration order.
		for (final Map.Entry<Setting, String> entry : map.entrySet()) {
			parameters.put(entry.getKey().name(), entry.getValue());
		}
		node.set(DeploymentKey.PARAMETERS.getKey(), parameters);
	}

	private static void addRegimeSamplingRequirements(
			final ArrayNode node, final L2Description description) {
		node.add(Requirement.REGIMES.getKey());
		// One regime below 1000 is enough; the break keeps "fastcontinuous" from being added once
		// for each fast regime.
		for (RegimeConfiguration regime: description.getRegimesSamplingSchedule().getRegimes()) {
			if (regime.getSamplingPeriod() < 1000) {
				node.add(Requirement.FASTCONTINUOUS.getKey());
				break;
			}
		}
	}

	private static void addRequirements(final ObjectNode node,
			final L2Description description) {
		final ArrayNode requirements = mapper.createArrayNode();
		// Modes without a case add no sampling requirement, but gating is still checked
		// afterwards.
		switch (description.getSamplingMode()) {
		case CONTINUOUS:
			addContinuousSamplingRequirements(requirements, description);
			break;
		case AVERAGE:
			addAverageSamplingRequirements(requirements, description);
			break;
		case BURST:
			addBurstSamplingRequirements(requirements, description);
			break;
		case TIDE:
			addTideSamplingRequirements(requirements, description);
			break;
		case WAVE:
			addWaveSamplingRequirements(requirements, description);
			break;
		case REGIMES:
			addRegimeSamplingRequirements(requirements, description);
			break;
		default:
			break;
		}
		// Gating requirements always come after the sampling ones in the array.
		addGatingRequirements(requirements, description);
		node.set(DeploymentKey.REQUIREMENTS.getKey(), requirements);
	}

	private static void addSchedule(final ObjectNode node,
			final L2Description description) {
		final ObjectNode schedule = mapper.createObjectNode();
		// The sync value is the lowercased toString of the clock-sync object, and the same object
		// decides below whether the start and end times are formatted as UTC.
		schedule.put(DeploymentKey.SYNC.getKey(), description
				.isClockSync().toString().toLowerCase(Locale.ROOT));
		schedule.put(DeploymentKey.MODE.getKey(), description
				.getSamplingMode().name().toLowerCase(Locale.ROOT));
		final boolean utc = description.isClockSync().isUtc();
		schedule.put(DeploymentKey.STARTTIME.getKey(),
				TimeUtils.formatInstantForJsonDeployment(description.getLoggingStartTime(), utc));
		schedule.put(DeploymentKey.ENDTIME.getKey(),
				TimeUtils.formatInstantForJsonDeployment(description.getLoggingEndTime(), utc));
		// Uses the same order as addGatingRequirements: thresholding, then twist activation, then
		// none. Only thresholding gets a nested object, holding the condition, channel index,
		// interval and value.
		if (description.getThresholdingInformation().isEnabled()) {
			schedule.put(DeploymentKey.GATING.getKey(), GateCondition.THRESHOLDING.toString().toLowerCase(Locale.ROOT));
			final ObjectNode thresholding = mapper.createObjectNode();
			final L2ThresholdingInformation thresholdinginfo = description
					.getThresholdingInformation();
			thresholding.put(DeploymentKey.THREHCONDITION.getKey(),
					thresholdinginfo.getThresholdingCondition().toString().toLowerCase(Locale.ROOT));
			thresholding.put(DeploymentKey.THRESHCHANNELINDEX.getKey(),
					thresholdinginfo.getChannelIndex());
			thresholding.put(DeploymentKey.THRESHPERIOD.getKey(),
					thresholdinginfo.getInterval());
			thresholding.put(DeploymentKey.THRESHVALUE.getKey(),
					thresholdinginfo.getValue());
			schedule.set(DeploymentKey.THRESHOLDING.getKey(), thresholding);
		} else if (description.getTwistActivationInformation().isEnabled()) {
			schedule.put(DeploymentKey.GATING.getKey(), GateCondition.TWIST_ACTIVATION.toString().toLowerCase(Locale.ROOT));
		} else {
			schedule.put(DeploymentKey.GATING.getKey(), GateCondition.NONE.toString().toLowerCase(Locale.ROOT));
		}
		// ObjectNode.put replaces the existing "mode" entry with the same value, and the key keeps
		// its first position.
		schedule.put(DeploymentKey.MODE.getKey(), description
				.getSamplingMode().name().toLowerCase(Locale.ROOT));
		// CONTINUOUS writes only the period, the four burst-like modes also write the burst count
		// and interval, and REGIMES writes no period but lists bins, each with its own period.
		switch (description.getSamplingMode()) {
		case CONTINUOUS:
			schedule.put(DeploymentKey.PERIOD.getKey(),
					description.getLoggingSamplingPeriod());
			break;
		case AVERAGE:
		case BURST:
		case TIDE:
		case WAVE:
			schedule.put(DeploymentKey.PERIOD.getKey(),
					description.getLoggingSamplingPeriod());
			schedule.put(DeploymentKey.BURSTCOUNT.getKey(),
					description.getBurstingCount());
			schedule.put(DeploymentKey.BURSTINTERVAL.getKey(),
					description.getBurstingInterval());
			break;
		case REGIMES:
			schedule.put(DeploymentKey.REGIMEREFERENCE.getKey(),
					description.getRegimesSamplingSchedule().getRegimesChannel().getLoggerText());
			final ArrayNode regimes = mapper.createArrayNode();
			RegimesSamplingSchedule regimeInfo = description.getRegimesSamplingSchedule();
			// Bins are read by index up to getCount(), so getCount() must not exceed the size of
			// getRegimes().
			for (int i = 0; i < regimeInfo.getCount(); i++) {
				RegimeConfiguration regime = regimeInfo.getRegimes().get(i);
				ObjectNode bin = mapper.createObjectNode();
				bin.put(DeploymentKey.BINSIZE.getKey(), regime.getBinSize());
				bin.put(DeploymentKey.BOUNDARY.getKey(), regime.getBoundary());
				bin.put(DeploymentKey.BINPERIOD.getKey(), regime.getSamplingPeriod());
				regimes.add(bin);
			}
			schedule.set(DeploymentKey.BIN.getKey(), regimes);
			break;
		default:
			break;
		}
		// A battery's chemistry key is written only when that battery is present.
		if (description.getInternalBattery() != null) {
			schedule.put(DeploymentKey.INTERNALBATTERY.getKey(), description.getInternalBattery().getChemistry());
		}
		if (description.getExternalBattery() != null) {
			schedule.put(DeploymentKey.EXTERNALBATTERY.getKey(), description.getExternalBattery().getChemistry());
		}
		// A power value equal to 0 marks a fresh battery. Double.compare treats -0.0 as different
		// from 0, so -0.0 yields false.
		schedule.put(DeploymentKey.FRESHINTERNALBATTERY.getKey(), Double.compare(0, description.getInternalPower()) == 0);
		schedule.put(DeploymentKey.FRESHEXTERNALBATTERY.getKey(), Double.compare(0, description.getExternalPower()) == 0);
		node.set(DeploymentKey.SCHEDULE.getKey(), schedule);
	}

	/**
	 * Follows the same pattern as average: the base key, plus the fast key below 1000.
	 */
	private static void addTideSamplingRequirements(
			final ArrayNode node, final L2Description description) {
		node.add(Requirement.TIDES.getKey());
		if (description.getLoggingSamplingPeriod() < 1000) {
			node.add(Requirement.FASTTIDES.getKey());
		}
	}

	private static void addWaveSamplingRequirements(
			final ArrayNode node, final L2Description description) {
		node.add(Requirement.WAVES.getKey());
		if (description.getLoggingSamplingPeriod() < 1000) {
			node.add(Requirement.FASTWAVES.getKey());
		}
	}

	private static void writeToDisk(final ObjectNode node, final String path)
			throws IOException {
		// A new pretty-printing writer is made on each call, so the output is indented; writeValue
		// creates or overwrites the file at path.
		final ObjectWriter objectWriter = mapper.writer(new DefaultPrettyPrinter());
		objectWriter.writeValue(new File(path), node);
	}

	private DeploymentJSONFileWriter() {
	}
}
