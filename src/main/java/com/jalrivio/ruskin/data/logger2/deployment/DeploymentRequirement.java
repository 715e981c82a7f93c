/*
 * Holds a set of capability requirements named in a deployment file and checks an L2Description
 * against them. Requirement keys are the lowercase constant names, the same strings
 * DeploymentJSONFileWriter writes, and getRequirement maps them back without regard to case. The
 * set is an EnumSet, so duplicates collapse and iteration follows declaration order.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.Model;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class DeploymentRequirement {

	public enum Requirement {
		TIDES,
		FASTTIDES,
		WAVES,
		FASTWAVES,
		AVERAGE,
		FASTAVERAGE,
		BURST,
		FASTBURST,
		FASTCONTINUOUS,
		REGIMES,
		THRESHOLDING,
		TWISTACTIVATION;

		/**
		 * Returns null instead of throwing when nothing matches: "FastTides" gives FASTTIDES,
		 * while "fast" gives null.
		 */
		public static Requirement getRequirement(final String text) {
			for (final Requirement requirement: values()) {
				if (requirement.name().equalsIgnoreCase(text)) {
					return requirement;
				}
			}
			return null;
		}

		public final String getKey() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	private final Set<Requirement> requirements = EnumSet.noneOf(Requirement.class);

	public void addRequirement(final Requirement requirement) {
		requirements.add(requirement);
	}

	/**
	 * Every requirement must hold; the loop returns false at the first unmet one, and an empty set
	 * passes.
	 */
	public boolean meetsRequirements(final L2Description description) {
		for (final Requirement requirement: requirements) {
			boolean success = true;
			switch (requirement) {
			case TIDES:
				success = description.hasTides();
				break;
			case FASTTIDES:
				// The RBRSOLO model passes this check whatever hasFastTide says, and the same
				// holds for the other fast variants below except FASTCONTINUOUS.
				success = description.getModel().equals(Model.RBRSOLO) || description.hasFastTide();
				break;
			case WAVES:
				success = description.hasWaves();
				break;
			case FASTWAVES:
				success = description.getModel().equals(Model.RBRSOLO) || description.hasFastWave();
				break;
			case AVERAGE:
				success = description.hasAveraging();
				break;
			case FASTAVERAGE:
				success = description.getModel().equals(Model.RBRSOLO) || description.hasFastAverage();
				break;
			case BURST:
				success = description.hasBursting();
				break;
			case FASTBURST:
				success = description.getModel().equals(Model.RBRSOLO) || description.hasFastBurst();
				break;
			case FASTCONTINUOUS:
				success = description.hasFastContinuous();
				break;
			case REGIMES:
				success = description.getRegimesSamplingSchedule().supportsRegimes();
				break;
			case THRESHOLDING:
				success = description.getThresholdingInformation().hasThresholding();
				break;
			case TWISTACTIVATION:
				success = description.getTwistActivationInformation().hasTwistActivation();
				break;
			default:
				break;
			}
			if (!success) {
				return false;
			}
		}
		return true;
	}

	public void removeRequirement(final Requirement requirement) {
		requirements.remove(requirement);
	}

	@Override
	public String toString() {
		// Lists the names in declaration order, upper case and comma-separated; an empty set gives
		// an empty string.
		return requirements.stream().map(Enum::name).collect(Collectors.joining(", "));
	}
}
