/*
 * Reads one live sample from every channel of an MLM logger and caches it as the last live
 * reading. Unless engineering-units output is enabled, it sends a raw fetch, checks a one-byte
 * checksum and decodes a binary date plus three-byte channel values. Otherwise it splits an
 * engineering-units text line on spaces. The result array holds the date string at index 0 and
 * channel values after it. The method is synchronized so concurrent callers cannot interleave
 * commands.
 */
package com.jalrivio.ruskin.server.rbrinstrument.mlm;

import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommNullReturnException;
import com.jalrivio.ruskin.server.common.exceptions.InstrNotCalibratedException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRPhysicalLogger;
import com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.Locale;

import org.apache.log4j.Logger;

public class MLMPhysicalLogger extends RBRPhysicalLogger implements IMLMPhysicalLogger {
	private static final Logger LOG = Logger.getLogger(MLMPhysicalLogger.class);

	public MLMPhysicalLogger(ITransport transport, Boolean isKeptAwake) {
		super(transport, isKeptAwake);
		// Overrides the container key set by the parent constructor.
		containerKey = "MLM";
	}
	
	@Override
	public synchronized Object[] getSampleAllChannels() throws InstrCommException, InstrNotCalibratedException {
		// An uncalibrated instrument fails here before any command is sent.
		if(!iscalibrated) {
			throw new InstrNotCalibratedException();
		}
		Object[] data = new Object[1+channels.length];
		Long tmpDate;
		String tmp = null;
		char[] binaryChars = null;

		if (!isEngineeringUnitsOutputEnabled())
		{
			// The wake-up flag is set only around this raw fetch and cleared right after it.
			setWakeupFirst(true);
			binaryChars = commandhandler.command_F00_raw(numberOfChannels);
			setWakeupFirst(false);

			if (!RBRUtilities.checksum_check_SingleByte(binaryChars)) {
				throw new InstrCommNullReturnException("Could not parse returned streaming binary data");
			}

			try {
				// The date is taken from offset 6 onward; channel data starts at offset 12.
				char datehex[] = RBRUtilities.getSubCharArray(binaryChars, 6, 12);
				tmpDate = RBRUtilities.convertRBRBinaryDateToDate(datehex);
				data[0] = tmpDate.toString();
			} catch (RBRIllegalArgumentException e1) {
				LOG.warn("Had trouble parsing the date: "+e1.getMessage());
				throw new InstrCommNullReturnException("Could not parse serial output");
			}

			for(int i=0; i < numberOfChannels; i++) {

				// Each channel is three big-endian bytes starting at 12 + 3i, so channel 1 uses
				// indexes 15, 16 and 17. For bytes 0x01, 0x02, 0x03 the value is 65536 + 512 + 3 =
				// 66051.
				int channelValue = (binaryChars[(i*3)+12]<<16) + (binaryChars[(i*3)+13]<<8) + binaryChars[(i*3)+14];
				data[i+1]=channelValue;
			}


		} else {
			tmp = commandhandler.command_F00_engineering();

			String[] fields = tmp.split(" ");
			// At least two fields are needed because fields[1] holds the date.
			if (fields.length < 2) {
				throw new InstrCommException(String.format(Locale.ENGLISH, "Tried to parse %s as a fetched sample", tmp));
			}
			try {
				tmpDate = RBRUtilities.convertRBRStringToDate(fields[1], false);
				data[0] = tmpDate.toString();
			} catch (RBRIllegalArgumentException e) {
				throw new InstrCommException(e.getMessage());
			}
			// With a generic card, every field from index 2 on is joined with single spaces into
			// data[1]. Any slot still null, such as data[2] onward, becomes " ".
			if (hasGenericCard==true) {
				StringBuilder dataString = new StringBuilder();
				for (int i = 2; i < fields.length; ++i) {
					if(fields[i] == null) {
						dataString.append(" ");
					}
					else {
						dataString.append(fields[i]);
					}
					if ((i + 1) < fields.length) {
						dataString.append(" ");
					}
				}
				data[1] = dataString.toString();
				for(int i = 0; i < data.length; i++) {
					if(data[i] == null) {
						data[i] = " ";
					}
				}
			} else {
				for(int i=1; i<=channels.length; i++) {
					// Channel i reads fields[i+1], so channel 1 is fields[2]. A line with fewer
					// values throws ArrayIndexOutOfBoundsException, and non-numeric text throws
					// NumberFormatException.
					data[i] = Double.valueOf(fields[i+1]);
				}
			}
		}

		// Stores the reading and the time it was taken only after a successful parse; a throw
		// leaves the previous cached reading in place.
		lastlivereadingtimestamp=System.currentTimeMillis();
		lastlivereading=data;

		return data;
	}

	@Override
	public final void shutdown() {
		LOG.warn("Instrument shutdown");
		downloadThread.shutdown();
	}

}
