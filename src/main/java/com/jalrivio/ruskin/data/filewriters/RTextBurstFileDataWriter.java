/*
 * Exports burst (wave) data to a plain text file made of a key=value header followed by one line
 * per burst. The constructor decides whether the dataset is the `RSKDataset` kind and whether it
 * came from a live instrument, judged by the first measured channel having no calibration.
 * `writeData` writes the header, choosing fields by those two flags, then dispatches to
 * `writeL1Bursts` or `writeL2Bursts`. Each of those fires progress events and hands every burst to
 * an overridable row writer before `writeData` closes the output. The engineering subclass reuses
 * everything except the row writers.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.twr.Burst;
import com.jalrivio.ruskin.data.twr.IBurst;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

public class RTextBurstFileDataWriter extends AbstractRBRFileDataWriter {

	private static final Logger LOG = Logger.getLogger(RTextBurstFileDataWriter.class);

	protected static final String LS = "\r\n";
	protected static final int EUVALUE_PRECISION = 7;
	protected static final int EUVALUE_WIDTH = 13;
	/**
	 * Width used to right-align the 23-character `TIMESTAMP_FORMAT` string at the start of each
	 * burst row.
	 */
	protected static final int DATETIME_WIDTH = 23;

	private static final String DATETIME_FORMAT="dd-MMM-yyyy HH:mm:ss.SSS";
	private static final String TIMESTAMP_FORMAT="yyyy-MM-dd HH:mm:ss.SSS";

	private static String formatTime(IDataset dataset, long instant) {
		return TimeUtils.formatInstant(DATETIME_FORMAT,
									   instant,
									   (dataset instanceof RSKDataset) ?
											   ((RSKDataset)dataset).getOffsetFromUTC() :
											   	   dataset.getNormalizedTimeZone().getRawOffset() / (60.0 * 60 * 1000));
	}

	/**
	 * Header times use `formatTime`'s day/month-name format, while burst rows use this year-first
	 * format. Both convert the instant using the dataset's offset in hours.
	 */
	private static String formatTimestamp(IDataset dataset, long instant) {
		return TimeUtils.formatInstant(TIMESTAMP_FORMAT,
									   instant,
									   (dataset instanceof RSKDataset) ?
											   ((RSKDataset)dataset).getOffsetFromUTC() :
											   	   dataset.getNormalizedTimeZone().getRawOffset() / (60.0 * 60 * 1000));
	}

	/**
	 * `isL2Dataset` is set only for `RSKDataset`, and it selects the header fields, the channel
	 * casts and which burst writer runs.
	 */
	private boolean isL2Dataset=false;
	private boolean isLiveInstrument;

	public RTextBurstFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
		this.filename=filename;

		if(dataset instanceof RSKDataset){
			isL2Dataset = true;
			// The cast matches the dataset kind: `L2RuskinChannel` for `RSKDataset`,
			// `MeasuredChannel` otherwise. A missing calibration on channel 0 marks the whole
			// dataset as live.
			isLiveInstrument = (((L2RuskinChannel)dataset.getMeasuredChannel(0)).getCalibration()==null);
		}else{
			isLiveInstrument= (((MeasuredChannel)dataset.getMeasuredChannel(0)).getCalibration()==null);
		}
	}

	@Override
	public void writeData() throws IOException {
		Iterator<IRuskinChannel> itr;

		fireIOProgress(IOProgressEventType.WRITING_HEADER);

		FirmwareVersion minimumFirmwareVersion = RBRPreferences.getMinimumFirmwareVersion();
		// The firmware check applies only to non-`RSKDataset` data; an old version produces a
		// warning and a log entry, but the export still continues.
		if(!isL2Dataset && dataset.getLoggerFirmware().isOlderThan(minimumFirmwareVersion)) {
			// The message box is queued to the UI thread with `asyncExec`, so writing proceeds
			// without waiting for the user to dismiss it.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
				MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
						SWT.ICON_WARNING | SWT.OK);

				messageBox.setText(Messages.RTextFileWriter_WARNING_TITLE);

				String messageBoxMessage = Messages.RTextFileWriter_FW_VERSION_WARNING_PART1 + " " +
										   dataset.getLoggerFirmware() + " " +
										   Messages.RTextFileWriter_FW_VERSION_WARNING_PART2 + " " +
										   minimumFirmwareVersion + ".\r\n" +
										   Messages.RTextFileWriter_FW_VERSION_WARNING_PART3;
				messageBox.setMessage(messageBoxMessage);

				messageBox.open();
			});

			String message = new StringBuilder().append("Firmware version: ").append(dataset.getLoggerFirmware())
					.append(" is older than the minimum supported. Exporting the file may not work").toString();

			LOG.error(message);
		}

		write("Model=" + dataset.getLoggerModel() + LS);
		write("Firmware=" + dataset.getLoggerFirmware().toString() + LS);
		write("Serial=" + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial()) + LS);
		write("HostVersion=" + dataset.getDescriptiveVersion().trim() + LS + LS);

		// `HostTime` is written only for non-`RSKDataset` data.
		if(!isL2Dataset){

		write("HostTime=" + formatTime(dataset, dataset.getHostTime()) + LS);
		}

		write("LoggerTime=" + formatTime(dataset, dataset.getLoggerTime()) + LS);
		write("LoggingStartTime=" + formatTime(dataset, dataset.getLoggingStart()) + LS);
		write("LoggingEndTime=" + formatTime(dataset, dataset.getLoggingEnd()) + LS);

		String samplingPeriod;
		// Profiling datasets always report the fixed "6Hz" string instead of the formatted sample
		// period.
		if(dataset.isProfiling()){
			samplingPeriod="6Hz";
		}else{
			samplingPeriod = TimeUtils.formatDuration(dataset.getSamplePeriod());

			// For `RSKDataset` periods under one second, the formatted duration is replaced by the
			// name of the `SubSecondPeriod` with the same period. If none matches, the formatted
			// duration stays.
			if(isL2Dataset && dataset.getSamplePeriod()<1000L){
				for(SubSecondPeriod rate : SubSecondPeriod.values()){
					if(rate.getPeriod()==dataset.getSamplePeriod()){
						samplingPeriod = rate.getName();
						break;
					}
				}
			}
		}
		write("LoggingSamplingPeriod=" + samplingPeriod + LS);

		long burstingCount;
		String burstingInterval;
		// The burst count and interval come from the `RSKDataset` bursting settings, or otherwise
		// from the wave burst sample length and period.
		if(isL2Dataset){
			burstingCount=((RSKDataset)dataset).getBurstingCount();
			burstingInterval=TimeUtils.formatDuration(((RSKDataset)dataset).getBurstingInterval());
		}else{
			burstingCount=dataset.getWaveBurstSampleLength();
			burstingInterval=TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod());
		}

		write("BurstSampleCount=" + burstingCount  + LS);
		write("BurstingPeriod=" + burstingInterval + LS + LS);

		write("NumberOfChannels=" + Integer.toString(dataset.getMeasuredChannelCount()) + LS);

		int i=1;
		itr = dataset.getMeasuredChannelIterator();

		// Channels are numbered from 1 in iterator order. For `RSKDataset`, calibration lines also
		// require the individual channel to have a calibration, and a ranging mode line is added.
		if(isL2Dataset){
			while (itr.hasNext()) {
				L2RuskinChannel channel = (L2RuskinChannel)itr.next();
				write("Channel[" + i + "].name=" + channel.getName() + LS);

				if(!isLiveInstrument && channel.getCalibration() != null){
					write("Channel[" + i + "].calibration=");

					// write cal coefs on line, all on one line, separated by single spaces
					for(Double coef : channel.getCalibration().getCoreCoefficients()) {
						write(coef.toString() +" ");
					}
					write(LS);
				}

				// write units
				write("Channel[" + i + "].units="+ channel.getUnits() + " (" + channel.getUnitsPlainText() + ")" + LS);
				write("Channel[" + i + "].rangingMode=" + channel.getRangingMode().getName() + LS );
				i++;
				}
		}else{
			while (itr.hasNext()) {
				MeasuredChannel channel = (MeasuredChannel)itr.next();
				write("Channel[" + i + "].name=" + channel.getName() + LS);

				// In this branch, calibration coefficients are written for every channel whenever
				// the dataset is not live.
				if(!isLiveInstrument){
					write("Channel[" + i + "].calibration=");

					// write cal coefs on line, all on one line, separated by single spaces
					for(Double coef : channel.getCalibration().getCoefficients()) {
						write(coef.toString() +" ");
					}
					write(LS);
				}

				// write units
				write("Channel[" + i + "].units="+ channel.getType().getUnit() + " (" + channel.getType().getUnitPlaintext() + ")" + LS);
				i++;
			}
		}

		// The note for live data is placed after the channel block and before the blank line that
		// precedes the bursts.
		if(isLiveInstrument){
			write("***NOTE*** This file has been recorded from a live streaming/sampling instrument and the number of samples within correspond to the streaming/sampling session duration and not the the entire schedule." + LS);
		}

		write(LS); // empty line before data

		fireIOProgress(IOProgressEventType.WRITING_BURSTS);

		// The header is complete at this point. The burst writers add `NumberOfBursts` (omitted
		// for live data) and another blank line before the rows.
		if(isL2Dataset){
			writeL2Bursts();
		}else{
			writeL1Bursts();
		}

		// Closing comes last, so `WRITING_FINISHED` fires only after every burst has been written.
		close();
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);

		LOG.info("File written to: " + filename);
	}



	// Writes one burst as a timestamp followed by its raw values
	protected void writeL1BurstData(Writer out, Burst burst) throws IOException {

		double[] rawData = burst.getRawData();
		long instant = burst.getTime();

		out.write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset, instant)));
		for (double sample:rawData) {
    		String value = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", sample);
			out.write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", value) + " ");
		}
		out.write(LS);
	}


	private void writeL1Bursts() throws IOException {
		if(!isLiveInstrument){
			write("NumberOfBursts=" + Integer.toString(dataset.getBursts().size()) + LS);
		}

		write(LS);

		IBurst burst=null;


		List<IBurst> bursts = dataset.getBursts();
		// Limit how often progress events are fired
    	final int sendMessageSample = bursts.size()>100 ? bursts.size()/100 : 1;

		// Progress fires about 100 times at most. With 250 bursts, the step is 250/100 = 2, so
		// events fire at i = 0, 2, 4 and so on; with 100 bursts or fewer, an event fires for every
		// burst.
		for (int i=0; i < bursts.size(); i++) {
			if ( i % sendMessageSample == 0) {
				fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			}

			burst = dataset.getBursts().get(i);
			// Passing `this` as the `Writer` means rows go through the same output as the header
			// lines.
			writeL1BurstData(this, (Burst) burst);
		}
	}

	/**
	 * Called once per wave event by `writeL2Bursts`; the engineering subclass overrides it to
	 * write a timestamped row.
	 */
	protected void writeL2BurstData(Writer out, L2Burst burst) throws IOException {

	}

	protected void writeL2Bursts() throws IOException{
		List<IL2Event> bstEvents = ((RSKDataset) dataset).retrieveAllWaveEvents();
		if(!isLiveInstrument){
		write("NumberOfBursts=" + Integer.toString(bstEvents.size()) + LS);
		}

		write(LS);

		// Finds the first pressure channel, use that channel when retrieving bursts.
		Integer chan=0;
		// `chan` counts the engineering types before the first pressure type; with [temperature,
		// pressure] it ends at 1. If there is no pressure type, it ends at the number of types.
		for(IChannelType engineeringType : dataset.getEngineeringTypes()){
			if(engineeringType.isPressureChannel()){
				break;
			}
			chan++;
		}

		// Limit how often progress events are fired
    	final int sendMessageSample = bstEvents.size()>100 ? bstEvents.size()/100 : 1;

		for (int n=0; n < bstEvents.size(); n++) {
			if ( n % sendMessageSample == 0) {
				fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			}
			// Each burst is fetched by its event index from the pressure channel found above.
			L2Burst burst = ((RSKDataset) dataset).retrieveBurst(chan, n);
			writeL2BurstData(this, burst);
		}
	}
}
