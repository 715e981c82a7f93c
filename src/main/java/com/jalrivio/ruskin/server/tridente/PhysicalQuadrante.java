/*
 * Specialises the optical instrument so that logging control depends on the next memory format
 * read from the memformat newtype key. When that format maps to none, the inherited streaming path
 * is used. Otherwise enableInstrument erases memory, sends enable and rereads memory details.
 * Disabling calls stopInstrument after first turning streaming off when in streaming mode. Memory
 * used is the same for every dataset type.
 */
package com.jalrivio.ruskin.server.tridente;

import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.transports.ITransport;

import java.util.Map;

public class PhysicalQuadrante extends PhysicalOptical {

	public PhysicalQuadrante(ITransport transport, Map<String, String> id) {
		super(transport, id);
	}

	@Override
	public void enableInstrument() throws InstrCommException {
		eraseMemory();
		writeCommandToLogger("enable");
		readMemoryInformation();
		readMemoryFormatInformation();
	}

	private String getNextMemoryFormat() throws InstrCommException {
		return readKeyFromLogger("memformat", "newtype", false, true);
	}

	private boolean isStreamingMode() throws InstrCommException {
		return L2DataFormat.stringToL2DataFormat(getNextMemoryFormat()).isNone();
	}

	@Override
	public void setLoggingEnabled(boolean enable) throws InstrCommException {
		if (!enable) {
			if (isStreamingMode()) {
				super.setLoggingEnabled(enable);
			}
			stopInstrument();
			return;
		}

		if (isStreamingMode()) {
			super.setLoggingEnabled(enable);
		} else {
			enableInstrument();
		}
	}

	@Override
	public long getMemoryUsed(DownloadDatasetType type) throws InstrCommException {
		return this.getMemoryUsed();
	}
}
