/*
 * Extends the 1.007 deployment parser by reading a UTC offset, stored as float bits at byte 139,
 * into the instrument settings for header versions 1.008 and later. Directional sampling is always
 * reported as disabled.
 */
package com.jalrivio.ruskin.data.logger2.header;

import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;

import org.apache.log4j.Logger;

/**
 * This class parses the header for all Solo2 devices with version 1.008 as well as all early versions in the deployment firmware type.
 *
 */
public class Solo2HeaderDeploymentParser_1v008 extends L2HeaderDeploymentParser_1v007 {
	private static final Logger LOG = Logger.getLogger(Solo2HeaderDeploymentParser_1v008.class);
	private static Double version_1_008 = 1.008;
	private enum versionOffsets {
		OFFSETFROMUTC(139);
		
		Integer offset;
		versionOffsets(Integer offset) {
			this.offset = offset;
		}
		
		public Integer getOffset() {
			return offset;
		}
	};

	public Solo2HeaderDeploymentParser_1v008(byte[] headerBytes, double version) {
		super(headerBytes, version);
		// Versions such as 1.007 return once the superclass has finished parsing, so byte 139 is
		// never read for them.
		if (version < version_1_008) {
			return;
		}
		
		// Any failure in the read, such as an offset past the header, marks the header invalid and
		// is logged instead of propagating.
		try {
			readOffsetFromUTC();
		} catch(Exception e) {
			validHeader = false;
			LOG.error(e.getMessage());
		}
	}
	
	public DirectionalSamplingSchedule getDirectionalSamplingInformation() {
		return new DirectionalSamplingSchedule(false);
	}

	private void readOffsetFromUTC() {
		// The 32 raw bits are read as a float, so 0xC0A00000 is stored as the setting "-5.0".
		Float floatBits = Float.intBitsToFloat(byteToParameter(versionOffsets.OFFSETFROMUTC.getOffset()).intValue());
		
		if (floatBits != null) {
			getParameters().addInstrumentSetting(Setting.OFFSET_FROM_UTC, floatBits.toString());
		}
	}

}
