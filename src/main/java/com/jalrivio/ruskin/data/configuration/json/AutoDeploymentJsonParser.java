/*
 * Reads a stored deployment from raw JSON and decides whether a given instrument description can
 * run it. The constructor parses the bytes through BomConfigurationSelector and casts the result
 * to the schema-2 type. If an IOException occurs, it logs the error and keeps the empty default
 * configuration. meetsRequirements first rejects null inputs, then runs four independent checks:
 * channels, communication, gating and sampling. It logs all four results and passes only if every
 * one holds. Each check reads the deployment through getDeployment, which clears the power
 * settings on every call.
 */
package com.jalrivio.ruskin.data.configuration.json;

import com.jalrivio.ruskin.common.instrument.StreamMode;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.InstrumentDescription;
import com.jalrivio.ruskin.data.configuration.json.model.BomConfigurationSchema2;
import com.jalrivio.ruskin.data.configuration.json.model.Deployment;
import com.jalrivio.ruskin.data.configuration.json.model.Group;
import com.jalrivio.ruskin.data.configuration.json.model.Schedule;
import com.jalrivio.ruskin.data.logger2.Model;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class AutoDeploymentJsonParser {
	private static final Logger LOG = Logger.getLogger(AutoDeploymentJsonParser.class);
	
	/**
	 * The empty default means the field is never null when parsing fails, so getDeployment can
	 * still be called.
	 */
	private BomConfigurationSchema2 configuration = new BomConfigurationSchema2();
	
	public AutoDeploymentJsonParser(final byte[] firstData) {
		try {
			this.configuration = (BomConfigurationSchema2) BomConfigurationSelector.get(firstData);
		} catch (IOException e) {
			LOG.error("Error in parsing last deployment log : " + e.getMessage());
		}
	}
	
	public Deployment getDeployment() {
		final Deployment deployment = this.configuration.getDeploymentDeployment();
		//remove power settings prior to comparing with the instrument description
		if (deployment != null)
			deployment.setPower(null);
		return deployment;
	}
	
	public boolean meetsRequirements(final InstrumentDescription description) {
		// The private checks call getDeployment() and dereference it without null tests, so this
		// guard must run before any of them.
		if (description == null || this.getDeployment() == null || this.configuration.getInstrument() == null)
			return false;
		
		// All four checks run even after one fails, so that every result appears in the log line.
		final boolean isChannelRequirementsMet = this.isChannelRequirementsMet(description);
		final boolean isCommunicationRequirementMet = this.isCommunicationRequirementMet(description);
		final boolean isGatingRequirementsMet = this.isGatingRequirementsMet(description);
		final boolean isSamplingRequirementsMet = this.isSamplingRequirementsMet(description);
		
		LOG.info(String.join("\r\n",
				String.format("isChannelRequirementsMet = %s",  isChannelRequirementsMet),
				String.format("isCommunicationRequirementMet = %s", isCommunicationRequirementMet),
				String.format("isGatingRequirementsMet = %s", isGatingRequirementsMet),
				String.format("isSamplingRequirementsMet = %s", isSamplingRequirementsMet)
		));

		if (isChannelRequirementsMet && isCommunicationRequirementMet && isGatingRequirementsMet && isSamplingRequirementsMet)
			return true;
		else
			return false;
	}
	
	/**
	 * Resolves channel labels through the chain config → schedule label → schedule → group label →
	 * group → channel list. Labels that match no schedule or group are dropped by the nonNull
	 * filters. For example, a config listing "s1", where s1 lists "g1" and g1 lists "a" and "b",
	 * passes only if both "a" and "b" are enabled channel labels on the instrument.
	 */
	private boolean isChannelRequirementsMet(final InstrumentDescription description) {
		final Deployment deployment = this.getDeployment();
		
		//empty deployments remain compatible
		if (deployment.getGroups().length == 0 || StringUtilities.isNullOrEmpty(deployment.getGroups()[0].getLabel()))
			return true;
		
		// schedules are referenced via the channels by a compound structure of schedule, group and channel
		// the objective is to retrieve all specified channel, so parse in-order according deployment relationships
		
		// map schedule and group labels to their entries
		Map<String, Schedule> scheduleByLabel = new HashMap<>();
		// With duplicate labels, HashMap.put keeps the last schedule or group seen.
		for (Schedule schedule : deployment.getSchedules())
			scheduleByLabel.put(schedule.getLabel(), schedule);
		Map<String, Group> groupByLabel = new HashMap<>();
		for (Group group : deployment.getGroups())
			groupByLabel.put(group.getLabel(), group);

		// retrieve the specified channels
		final Set<String> deploymentChannels = Arrays.stream(deployment.getConfigs())
			.flatMap(config -> Arrays.stream(config.getScheduleList()))
			.map(scheduleByLabel::get)
			.filter(Objects::nonNull)
			.flatMap(schedule -> Arrays.stream(schedule.getGroupList()))
			.map(groupByLabel::get)
			.filter(Objects::nonNull)
			.flatMap(group -> Arrays.stream(group.getChannelList()))
			.collect(Collectors.toSet());
		
		// check all specified channels exist within the description
		final List<String> instrumentChannels = description.getChannelsAsList().stream()
				.filter(channel -> channel.isStatusEnabled())
				.map(channel -> channel.getLabel())
				.collect(Collectors.toList());
		
		// An empty deployment channel set passes, because containsAll of nothing is true.
		return instrumentChannels.containsAll(deploymentChannels);
	}
	
	private boolean isCommunicationRequirementMet(final InstrumentDescription description) {
		// Every schedule counts here, used or not. Only USB and SERIAL stream modes are tested;
		// any other mode imposes no requirement.
		final Set<StreamMode> commTypes = Arrays.stream(this.getDeployment().getSchedules())
			.map(schedule -> StreamMode.get(schedule.getStream()))
			.collect(Collectors.toSet());
		
		if (commTypes.contains(StreamMode.USB) && description.hasUSBStreaming() == false)
			return false;
		if (commTypes.contains(StreamMode.SERIAL) && description.hasSerial() == false)
			return false;

		return true;
	}
	
	private boolean isGatingRequirementsMet(final InstrumentDescription description) {
		
		// Only the two listed gate strings need an instrument feature; any other value passes.
		switch (this.getDeployment().getGate()) {
		case "twistactivation": return description.getTwistActivationInformation().hasTwistActivation();
		case "thresholding": return description.getThresholdingInformation().hasThresholding();
		}
		
		return true;
	}
	
	/**
	 * A schedule is checked when it has no label, or when its label is listed by some config.
	 * Checking is needed only for periods under 1000. A labelled schedule fails if
	 * SubSecondPeriod.getRate(period) matches none of the supported rates; an empty rate array
	 * always fails, because allMatch on it is true. It then goes through the multi-mode check. An
	 * unlabelled schedule fails if its period is below the user period limit, then goes through
	 * the per-mode check with its period.
	 */
	private boolean isSamplingRequirementsMet(final InstrumentDescription description) {
		
		for (Schedule schedule : this.getDeployment().getSchedules()) {
			// immediate sampling schedules (IE. no label) are always checked
			if (StringUtilities.isNullOrEmpty(schedule.getLabel()) == false) {
				// determine if the schedule is being used by a config
				final boolean used = Arrays.stream(this.getDeployment().getConfigs())
					.flatMap(config -> Arrays.stream(config.getScheduleList()))
					.anyMatch(label -> label.equals(schedule.getLabel()));
				// Labelled schedules that no config references are skipped entirely.
				if (used == false) continue;
			}
			
			// A missing "period" defaults to 1000, which skips the fast-rate checks. For example,
			// 250 continues to the checks, while 1000 or 5000 continue the loop.
			final int samplingPeriod = (schedule.getParameters().has("period")) ? schedule.getParameters().get("period").asInt() : 1000;
			
			// no need to check fast/regular rates when at or below 1hz
			if (samplingPeriod >= 1000) continue;
			
			// single mode vs multi-mode
			if (StringUtilities.isNullOrEmpty(schedule.getLabel()) == false) {
				// check the sampling period is supported by the instrument
				if (Arrays.stream(description.getSupportedSamplingRates()).allMatch(rate -> rate != SubSecondPeriod.getRate(samplingPeriod)))
					return false;

				// check that the specific multi-mode sampling rate is supported by the instrument
				if (this.isMultiSamplingRequirementsMet(description, schedule) == false)
					return false;
			} else {
				// this is an immediate sampling schedule
				// check that the sampling period is supported directly by the instrument
				if (samplingPeriod < description.getUserPeriodLimit()) return false;
				// check that the specific sampling rate is supported by the instrument
				if (this.isSamplingRequirementsMet(description, schedule, samplingPeriod) == false)
					return false;
			}
		}
		
		// Reached when no schedule fails, which includes a deployment with no schedules.
		return true;
	}
	
	/**
	 * Maps the schedule mode string to an instrument feature. Continuous needs fast continuous
	 * when period is under 1000. Tide, wave, burst and average each need the feature, and under
	 * 1000 also need the model check or the matching fast flag. Aggregate, regimes and ddsampling
	 * test only the feature, and any unlisted mode fails.
	 */
	private boolean isSamplingRequirementsMet(final InstrumentDescription description, final Schedule schedule, final int period) {
		
		switch (schedule.getMode()) {
		case "continuous": {
			// need to check fast-mode for this to be true
			if (period < 1000)
				return description.hasFastContinuous();
			else
				return true;
		}
		case "tide": {
			if (description.hasTides() == false)
				return false;
			else if (period < 1000)
				return description.getModel().equals(Model.RBRSOLO) || description.hasFastTide();
			else
				return true;
		}
		case "wave": {
			if (description.hasWaves() == false)
				return false;
			else if (period < 1000)
				return description.getModel().equals(Model.RBRSOLO) || description.hasFastWave();
			else
				return true;
		}
		case "burst": {
			if (description.hasBursting() == false)
				return false;
			else if (period < 1000)
				return description.getModel().equals(Model.RBRSOLO) || description.hasFastBurst();
			else
				return true;
		}
		case "average": {
			if (description.hasAveraging() == false)
				return false;
			else if (period < 1000)
				return description.getModel().equals(Model.RBRSOLO) || description.hasFastAverage();
			else
				return true;
		}
		case "aggregate": {
			return description.hasAggregate();
		}
		case "regimes": {
			return description.getRegimesSamplingSchedule().supportsRegimes();
		}
		case "ddsampling": {
			return description.getDirectionalSamplingSchedule().hasDirectionalSampling();
		}
		}
		
		return false;
	}
	
	/**
	 * Unlike the single-mode check, this tests only that the mode's feature exists and never looks
	 * at fast variants. Continuous always passes, and an unlisted mode fails.
	 */
	private boolean isMultiSamplingRequirementsMet(final InstrumentDescription description, final Schedule schedule) {
		
		switch (schedule.getMode()) {
		case "continuous": {
			return true;
		}
		case "tide": {
			return description.hasTides();
		}
		case "wave": {
			return description.hasWaves();
		}
		case "burst": {
			return description.hasBursting();
		}
		case "average": {
			return description.hasAveraging();
		}
		case "aggregate": {
			return description.hasAggregate();
		}
		case "regimes": {
			return description.getRegimesSamplingSchedule().supportsRegimes();
		}
		case "ddsampling": {
			return description.getDirectionalSamplingSchedule().hasDirectionalSampling();
		}
		}
		
		return false;
	}
}
