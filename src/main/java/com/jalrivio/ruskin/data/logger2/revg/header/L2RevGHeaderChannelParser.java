package com.jalrivio.ruskin.data.logger2.revg.header;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.usage.ParosCalibration;

import org.apache.log4j.Logger;

/**
 * Reads a channel header section by delegating to a version-specific parser chosen by header
 * version.
 */
public class L2RevGHeaderChannelParser {
	
	
	// ***************************************************************************************
	// VARIABLES
	// ***************************************************************************************
	
	/**
	 * Default logger
	 */
	private static final Logger LOG = Logger.getLogger(L2RevGHeaderChannelParser.class);
	
	/**
	 * Header Version number
	 */
	private static final double VERSION_1_004 = 1.004;
	
	/**
	 * Header Version number
	 */
	private static final double VERSION_1_012 = 1.012;
	
	/**
	 * valid header bit
	 */
	private boolean validSection = true;
	
	/**
	 * Array of channels
	 */
	private L2RuskinChannel[] channels;

	/**
	 * Array of measured channels
	 */
	private L2RuskinChannel[] mChannels;

	/**
	 * Array of derived channels
	 */
	private L2RuskinChannel[] dChannels;

	/**
	 * Array of calibrations
	 */
	private ParosCalibration[] parosCalibration;
	
	
	// ***************************************************************************************
	// PUBLIC METHODS
	// ***************************************************************************************

	/**
	 * Constructor
	 *
	 * @param rawHeader The header bytes from the L2 logger
	 * @param version The version of this section
	 */
	public L2RevGHeaderChannelParser( byte[] rawHeader, double version ) {
		try {
			// Versions below 1.004 leave every array null, so the section is marked invalid
			// before returning. A NaN version is also rejected, because the
			// comparison is written as a negation.
			if (!(version >= VERSION_1_004)) {
				validSection = false;
				return;
			}
			L2RevGHeaderChannelParser_1V004 parser;
			// Use the newer parser for versions 1.012 and above
			if (version >= VERSION_1_012) {
				// The 1.012 parser extends the 1.004 parser, so both can be held in one variable.
				parser = new L2RevGHeaderChannelParser_1V012(rawHeader);
			} else {
				parser = new L2RevGHeaderChannelParser_1V004(rawHeader);
			}
			this.channels = parser.getChannels();
			this.mChannels = parser.getMeasuredChannels();
			this.dChannels = parser.getDerivedChannels();
			this.parosCalibration = parser.getParosCalibrations();
		} catch (Exception e) {
			validSection = false;
			LOG.error(e.getMessage());
		}
	}

	/**
	 * Getter
	 *
	 * @return the channels
	 */
	public L2RuskinChannel[] getChannels() {
		// A copy is returned so callers cannot replace entries in the stored array. This throws if
		// parsing never filled the array.
		return channels.clone();
	}

	/**
	 * Getter
	 *
	 * @return the channels
	 */
	public L2RuskinChannel[] getDerivedChannels() {
		return dChannels.clone();
	}

	/**
	 * Getter
	 *
	 * @return the channels
	 */
	public L2RuskinChannel[] getMeasuredChannels() {
		return mChannels.clone();
	}

	/**
	 * Getter
	 *
	 * @return the calibrations
	 */
	public ParosCalibration[] getParosCalibrations() {
		return parosCalibration.clone();
	}

	/**
	 * Has this section been validated as valid
	 *
	 * @return True if this section has this properly read from file
	 */
	public Boolean isValid() {
		return validSection;
	}
}
