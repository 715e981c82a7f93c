package com.jalrivio.ruskin.data.logger3.fe3;

import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.common.utils.StringUtilities;
import com.jalrivio.ruskin.data.logger2.factory.configurationtable.SerialSLConfigurationTable;

import java.util.Arrays;

/**
 * Utilities related to the PA10.
 */
public final class PA10 {

	// ===============================================================================================
	//	STATIC FIELDS
	// ===============================================================================================

	// none

	// ===============================================================================================
	//	INSTANCE FIELDS
	// ===============================================================================================

	// none

	// ===============================================================================================
	//	CONSTRUCTORS
	// ===============================================================================================

	// none

	// ===============================================================================================
	//	GETTERS/SETTERS
	// ===============================================================================================

	// none

	// ===============================================================================================
	// METHODS
	// ===============================================================================================

	/**
	 * Returns the default configuration for a PA10 module. The version of the
	 * configuration table returned is 0. The channel scaling factors of
	 * channels 3 to 5 are set to 100.0, all others default to 1.0. The
	 * overpressure values of channels 1 and 2 are determined based on the
	 * sensor pressure rating passed in.
	 * 
	 * @param rating
	 *            the sensor pressure rating
	 * @return the default configuration table
	 */
	public static SerialSLConfigurationTable getDefaultConfigurationTable(
			final String rating) {
		
		final SerialSLConfigurationTable configurationTable = new SerialSLConfigurationTable();
		configurationTable.setVersion(0);
		configurationTable.setBaud(115200);
		configurationTable.setFlags((short) 0);
		configurationTable.setNumberOfChannels(6);
		configurationTable.setSensorPowerUpTime(50);
		configurationTable.setSensorSampleTime(30);
		configurationTable.setSensorSamplingPeriod(31);
		
		// Twelve entries are allocated while only six channels are configured, so indices 6 to 11
		// keep the fill value of 1.0.
		final float channelScalingFactors[] = new float[12];
		Arrays.fill(channelScalingFactors, 1f);
		
		// The overpressure lookup runs before the array is populated. An unsupported rating
		// triggers a user warning and yields 1.0, which leaves indices 1 and 2 at the same value
		// as the fill.
		final float overPressure = getOverPressure(rating);
		
		// Indices 1 and 2 in the array are channels 2 and 3 in one-based terms, whereas the
		// Javadoc speaks of channels 1 and 2 and of 3 to 5. Count from index 0 when editing.
		channelScalingFactors[1] = overPressure;
		channelScalingFactors[2] = overPressure;
		channelScalingFactors[3] = 100f;
		channelScalingFactors[4] = 100f;
		channelScalingFactors[5] = 100f;
		
		configurationTable.setChannelScalingFactor(channelScalingFactors);

		return configurationTable;
	}

	/**
	 * Converts the passed in pressure rating into the overpressure required for
	 * the sensor. For a PA10, the channel scaling for the pressure is set to
	 * the overpressure of the sensor. If the rating passed in is not supported
	 * the user is warned and the default scaling of 1.0 is returned.
	 * 
	 * @param rating
	 *            the sensor pressure rating
	 * @return the overpressure
	 */
	public static float getOverPressure(final String rating) {
		final float overPressure;
		// A rating that is null, empty or non-numeric goes to the else branch, so parseInt only
		// receives strings that the integer check has accepted.
		if (StringUtilities.isIntegerValue(rating)) {
			final int ratingInt = Integer.parseInt(rating);
			// The rating maps to an overpressure, for example a rating of 10 gives 15 and a rating
			// of 1000 gives 1100. Only the listed ratings are matched exactly; a rating such as 15
			// falls to the default.
			switch (ratingInt) {
			case 1:
				overPressure = 3;
				break;
			case 2:
				overPressure = 4;
				break;
			case 5:
				overPressure = 7;
				break;
			case 10:
				overPressure = 15;
				break;
			case 20:
				overPressure = 30;
				break;
			case 50:
				overPressure = 100;
				break;
			case 100:
				overPressure = 200;
				break;
			case 200:
				overPressure = 300;
				break;
			case 400:
				overPressure = 600;
				break;
			case 600:
				overPressure = 900;
				break;
			case 1000:
				overPressure = 1100;
				break;
			// This warning's title spells "Unkown" differently from the non-integer branch, so the
			// two unsupported paths show users slightly different titles.
			default:
				UserNotification
						.warn("Unkown pressure rating",
								String.format(
										"Pressure rating '%s' is not supported on the PA10. Setting channel scaling for overpressure to default of 1.0",
										rating));
				overPressure = 1.0f;
			}
		} else {
			UserNotification
					.warn("Unknown pressure rating",
							String.format(
									"Pressure rating '%s' is not supported on the PA10. Setting channel scaling for overpressure to default of 1.0",
									rating));
			overPressure = 1.0f;
		}
		return overPressure;
	}

} // class PA10
