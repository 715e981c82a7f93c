/*
 * Holds a parsed deployment: a sampling schedule, a set of requirements and a map of settings to
 * string values. updateDescription writes the settings into an L2Description first and then lets
 * the schedule update it. Every field starts with a default, so a bare instance is a continuous
 * schedule with no requirements and no settings.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.util.EnumMap;
import java.util.Map;

/**
 * The top level of the deployment json object
 */
public class Deployment {

	private DeploymentSchedule schedule = new DeploymentSchedule(
			SamplingMode.CONTINUOUS);
	private DeploymentRequirement requirements = new DeploymentRequirement();
	/**
	 * The default EnumMap iterates in Setting declaration order, which is the order in which
	 * updateDescriptionParameters adds the entries.
	 */
	private Map<Setting, String> parameters = new EnumMap<Setting, String>(
			Setting.class);

	/**
	 * Returns the live map, so callers' changes show up in later updateDescription calls.
	 */
	public Map<Setting, String> getParameters() {
		return parameters;
	}

	public DeploymentRequirement getRequirements() {
		return this.requirements;
	}

	public DeploymentSchedule getSchedule() {
		return this.schedule;
	}

	/**
	 * The tooltip comes only from the schedule; requirements and parameters add nothing to it.
	 */
	public String getToolTipText() {
		String text = "";

		text += this.schedule.getToolTipText();

		return text;
	}

	public void setParameters(Map<Setting, String> parameters) {
		this.parameters = parameters;
	}

	public void setRequirements(DeploymentRequirement requirements) {
		this.requirements = requirements;
	}

	public void setSchedule(DeploymentSchedule schedule) {
		this.schedule = schedule;
	}

	public void updateDescription(L2Description description) {
		updateDescriptionParameters(description);
		schedule.updateDescription(description);
	}

	private void updateDescriptionParameters(L2Description description) {
		for (Map.Entry<Setting, String> entry : parameters.entrySet()) {
			description.getParameters()
					.addRuskinSetting(entry.getKey(), entry.getValue());
		}
	}
}
