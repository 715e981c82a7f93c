/*
 * Exports a logger dataset as a raw-values text file. The file holds a key=value header with
 * instrument, time, sampling, burst and channel settings, then event stamps, then a fixed-width
 * table with one row of raw readings per sample, and optionally a table with one row per burst.
 * writeData drives every section in a fixed order. At each step it picks one of two paths: one for
 * an RSKDataset, and one for any other IDataset. The constructor sets isL2Dataset and
 * isLiveInstrument, and all later sections read them. Output goes through this object's own write
 * and close, and writeData closes it at the end.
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
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;
import com.jalrivio.ruskin.data.logger2.IL2Event;
import com.jalrivio.ruskin.data.logger2.L2EventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.logger2.wave.L2BurstSample;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.SamplingMode;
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

public class RTextRawFileDataWriter extends AbstractRBRFileDataWriter {
	private static final Logger LOG = Logger.getLogger(RTextRawFileDataWriter.class);

	/**
	 * Every line ends with CRLF, whatever the host platform is; a doubled LS leaves a blank line
	 * between header blocks.
	 */
	private static final String LS = "\r\n";
	/**
	 * Raw values are printed with 10 decimals and right-aligned in 16-character columns, each
	 * followed by a space. A wider number such as 1234567.0000000000 (18 characters) is not cut,
	 * so it pushes the later columns right.
	 */
	private static final int RAWVALUE_PRECISION = 10;
	private static final int RAWVALUE_WIDTH = 16;
	private static final int DATETIME_WIDTH = 23;
	
	/**
	 * The UTC offset is passed in hours. An RSKDataset supplies it directly. Otherwise the time
	 * zone's raw offset in milliseconds is divided by 3.6E06, so -18000000 gives -5.0. The raw
	 * offset leaves out daylight saving.
	 */
	private static String formatTime(IDataset dataset, long instant) {
		return TimeUtils.formatInstantForRText(instant,
				dataset instanceof RSKDataset ? ((RSKDataset) dataset).getOffsetFromUTC()
				: dataset.getNormalizedTimeZone().getRawOffset() / 3.6E06);
	}
	
	private static String formatTimestamp(IDataset dataset, long instant) { 	// same as formatTime but with milliseconds and UTC offset
		return TimeUtils.formatInstantWithMillisecondAndOffset(instant,
				dataset instanceof RSKDataset ? ((RSKDataset) dataset).getOffsetFromUTC()
				: dataset.getNormalizedTimeZone().getRawOffset() / 3.6E06);
	}
	
	
	private boolean isL2Dataset = false;

	/**
	 * Decided from measured channel 0 alone. It suppresses the per-channel calibration lines and
	 * the NumberOfSamples and NumberOfBursts counts, and it adds the live-session note.
	 */
	private boolean isLiveInstrument; //No calibration present
	
	/**
	 * Set only by writeDataSection, so it stays 0 after an RSKDataset export.
	 */
	private int numRecordedSamples;
	private int numBurstsRecorded;

	/**
	 * The dataset needs at least one measured channel. Channel 0 must be an L2RuskinChannel for an
	 * RSKDataset and a MeasuredChannel otherwise, or the cast throws.
	 */
	public RTextRawFileDataWriter(String filename, IDataset dataset) throws IOException {
		super(filename, dataset);
		this.filename = filename;
		if (dataset instanceof RSKDataset){
			isL2Dataset = true;
			isLiveInstrument = ((L2RuskinChannel) dataset.getMeasuredChannel(0)).getCalibration() == null;
		} else{
			isLiveInstrument = ((MeasuredChannel) dataset.getMeasuredChannel(0)).getCalibration() == null;
		}
	}
	
	public int getNumBurstsRecorded() {
		return numBurstsRecorded;
	}
	
	public int getNumRecordedSamples() {
		return numRecordedSamples;
	}
	
	
	@Override
	public void writeData() throws IOException {
		// Text header
		fireIOProgress(IOProgressEventType.WRITING_HEADER);
		// For an older non-L2 logger the export still goes ahead; the mismatch is only shown and
		// logged.
		FirmwareVersion version = RBRPreferences.getMinimumFirmwareVersion();
		// Firmware version check only applies to non-L2 datasets
		if (!isL2Dataset && dataset.getLoggerFirmware().isOlderThan(version)) {
			
			// asyncExec runs the dialog later on the UI thread, so writing is not blocked and goes
			// on while the warning is open.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			    public void run() {
			    	MessageBox messageBox =
			    	    new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.ICON_WARNING |  SWT.OK);
			        messageBox.setText(Messages.RTextFileWriter_WARNING_TITLE);
			        String messageBoxMessage = Messages.RTextFileWriter_FW_VERSION_WARNING_PART1 + " " + dataset.getLoggerFirmware() + " " + 
			        				 Messages.RTextFileWriter_FW_VERSION_WARNING_PART2  + " " + version + "." + LS +
			        				 Messages.RTextFileWriter_FW_VERSION_WARNING_PART3;
			        
			        messageBox.setMessage(messageBoxMessage);
			        messageBox.open();
			    }
			});
			String message = "Firmware version: " + dataset.getLoggerFirmware()
			+ " is older than the minimum supported. Exporting the file may not work";
			LOG.error(message);
			
			
			
		}
		write("Model=" + dataset.getLoggerModel() + LS);
		write("Firmware=" + dataset.getLoggerFirmware().toString() + LS);
		// The serial is zero-padded to six digits, e.g. 1234 becomes 001234.
		write("Serial=" + String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial()) + LS);
		write("HostVersion=" + dataset.getDescriptiveVersion().trim() + LS + LS);
		
		// HostTime is written only for datasets that are not RSKDataset.
		if (!(dataset instanceof RSKDataset)){
			write("HostTime=" + formatTime(dataset, dataset.getHostTime()) + LS);
		}
		write("LoggerTime=" + formatTime(dataset, dataset.getLoggerTime()) + LS);
		write("LoggingStartTime=" + formatTime(dataset, dataset.getLoggingStart()) + LS);
		write("LoggingEndTime=" + formatTime(dataset, dataset.getLoggingEnd()) + LS);
		// Regimes are looked up by 1-based id, so loop index 0 reads regime 1 and writes it as
		// "Regime 1".
		if (isL2Dataset && ((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.REGIMES)){ //Document Regimes settings
			RegimesSamplingSchedule regimes = ((RSKDataset) dataset).getRegimesSamplingSchedule();
			for (int i = 0; i < regimes.getCount(); i++){
				write("Regime " + (i+1) + " boundary=" + regimes.getRegimeWithId(i+1).getBoundary() + LS);
				write("Regime " + (i+1) + " bin size=" + regimes.getRegimeWithId(i+1).getBinSize() + LS);
				String samplePeriod = TimeUtils.formatDuration(regimes.getRegimeWithId(i+1).getSamplingPeriod());
				// A sub-second period is replaced by the name of the SubSecondPeriod with an equal
				// period. If none matches, the formatted duration is kept.
				if (regimes.getRegimeWithId(i+1).getSamplingPeriod() < 1000){
					for (SubSecondPeriod sp : SubSecondPeriod.values()){
						if (sp.getPeriod() == regimes.getRegimeWithId(i+1).getSamplingPeriod().intValue()){
							samplePeriod = sp.getName();
							break;
						}
					}
					
				}
				write("Regime " + (i+1) + " period=" + samplePeriod + LS);
			}
		}else {// not for Regimes
			String samplePeriod;
			// Profiling datasets always report the fixed string "6Hz", whatever their sample
			// period is.
			if (dataset.isProfiling()) {
				samplePeriod = "6Hz";
			} else {
				samplePeriod = TimeUtils.formatDuration(dataset.getSamplePeriod());
				// The sub-second rate name is used only for RSK datasets; other datasets keep the
				// formatted duration even below 1000.
				if (isL2Dataset && dataset.getSamplePeriod() < 1000){
					samplePeriod = SubSecondPeriod.getRate(dataset.getSamplePeriod()).getName();
				}
			}
			write("LoggingSamplingPeriod=" + samplePeriod + LS + LS);
		}

		Long burstLength = null;
		String burstInterval = null;
		Boolean writeBurstSettings = false;
		// An RSK dataset in BURST or WAVE mode writes its bursting count and interval. Other
		// datasets write their wave burst length and period only when they have wave data.
		if (isL2Dataset){
			if(((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.BURST) 
					|| ((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.WAVE)){
				burstLength = ((RSKDataset) dataset).getBurstingCount();
				burstInterval = TimeUtils.formatDuration(((RSKDataset) dataset).getBurstingInterval());
				writeBurstSettings = true;
			}
		}else{
			if (dataset.hasWaveData()) {
				burstLength = dataset.getWaveBurstSampleLength();
				burstInterval = TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod());
				writeBurstSettings = true;
			}
		}
		if(writeBurstSettings){
			write("BurstSampleCount=" + burstLength + LS);
			write("BurstingPeriod=" + burstInterval + LS + LS);
		}

		write("NumberOfChannels=" + Integer.toString(dataset.getMeasuredChannelCount()) + LS);
		int n = 1;
		Iterator<IRuskinChannel> itr = dataset.getMeasuredChannelIterator();
		if (isL2Dataset){
			while (itr.hasNext()){
				L2RuskinChannel channel = (L2RuskinChannel) itr.next();
				write("Channel[" + n + "].name=" + channel.getName() + LS);
				// For RSK channels a calibration line is written only if the channel has one.
				// Coefficients are space-separated, with a trailing space.
				if (!isLiveInstrument && channel.getCalibration() != null){
					write("Channel[" + n + "].calibration=");
					for (Double coeff : channel.getCalibration().getCoreCoefficients()) write(coeff.toString() + " ");
					write(LS);
				}
				write("Channel[" + n + "].units=" + channel.getUnits()
					+ " (" + channel.getUnitsPlainText() + ")"
					+ LS);			
				// A rangingMode line appears only for channels that can do ranging.
				if (channel.isCapableRanging()){
					write("Channel[" + n + "].rangingMode=" + channel.getRangingMode().getName() + LS);
				}
				n++;
			}
		} else {
			while (itr.hasNext()) {
				MeasuredChannel channel = (MeasuredChannel) itr.next();
				write("Channel[" + n + "].name=" + channel.getName() + LS);
				// On this path every channel is read as calibrated whenever channel 0 is, because
				// only isLiveInstrument is checked.
				if (!isLiveInstrument){
				write("Channel[" + n + "].calibration=");
				for (Double coeff : channel.getCalibration().getCoefficients())
					write(coeff.toString() + " ");
				write(LS);}
				write("Channel[" + n + "].units=" + channel.getUnits()
						+ " (" + channel.getUnitsPlainText() + ")"
						+ LS);
				n++;
			}
		}

		// Both branches end the header with a blank line: after the correction line it takes two
		// LS, and without it one LS.
		if (dataset.getCondCorrCoefficients() != null) {
			write("CorrectionToConductivity=");
			for (Double coeff : dataset.getCondCorrCoefficients())
				write(coeff.toString() + " ");
			write(LS + LS);
		} else {
			write(LS);
		}
		
		if(isLiveInstrument){
			write("***NOTE*** This file has been recorded from a live streaming/sampling instrument and the number of samples within correspond to the streaming/sampling session duration and not the the entire schedule." + LS);
		}

		fireIOProgress(IOProgressEventType.WRITING_EVENTS);
		
		if (isL2Dataset){
			writeL2Events();
		} else {
			writeEvents();
		}
		
		write(LS);
		fireIOProgress(IOProgressEventType.WRITING_DATA);
		// RSK burst rows are written only in WAVE mode, even though burst settings are also
		// written for BURST mode.
		if (isL2Dataset){
			writeL2DataSection();
			if(((RSKDataset) dataset).getSamplingMode().equals(SamplingMode.WAVE)){
				fireIOProgress(IOProgressEventType.WRITING_BURSTS);
				writeL2Bursts();
			}
		} else {
			writeDataSection();
			if (dataset.hasWaveData()) {
				fireIOProgress(IOProgressEventType.WRITING_BURSTS);
				writeL1Bursts();
			}
		}
		
		// The writer is closed before WRITING_FINISHED is fired, so listeners see a complete file.
		close();
		fireIOProgress(IOProgressEventType.WRITING_FINISHED);
		LOG.info("File written to: " + filename);
	}
	
	//Used for non-L2 datasets
	private void writeDataSection() throws IOException {

		// Live sessions omit the sample count.
		if (!isLiveInstrument)write("NumberOfSamples=" + Integer.toString(dataset.getNSamples()) + LS + LS);  
		// Column titles come from the engineering channels' short names, one for each measured
		// channel.
		write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", "Date & Time"));
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s",
					dataset.getEngineeringChannel(i).getShortName()) + " ");
		}
		write(LS);
		
		// write out the raw data
		int sampleCount = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount() - 1).getItemCount();
		numRecordedSamples = sampleCount;
		// Progress fires about a hundred times in all. For example, 25,000 samples fire every
		// 250th row, and 100 or fewer fire on every row.
		int sendMessageSample = sampleCount > 100 ? sampleCount / 100 : 1;
		for (int i = 0; i < sampleCount; i++) {			
			if (i % sendMessageSample == 0) fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			// Raw channel 0 supplies the timestamp. A row whose channel-0 value is null is skipped
			// entirely, including the other channels' values.
			IRuskinChannel channel = dataset.getRawChannel(0);
			if (channel.getY(i) != null) {
				write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s",
						formatTimestamp(dataset, channel.getX(i).longValue())) );
				String num = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", channel.getY(i));
				write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", num) + " ");

				// The remaining raw channels start at index 1, because channel 0 is already
				// written.
				for (int j = 1; j < dataset.getRawChannelCount(); j++) {
					channel = dataset.getRawChannel(j);
					num = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", channel.getY(i));
					write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", num) + " ");
				}

				write(LS);
			}
		}
		write(LS);
	}
	
	
	@Override
	protected void writeEvents() throws IOException {

		// Write timestamps of general interest; burst start events are not written here.
		int n = 1;
		// The first pass writes only TIM, RTC and GAN stamps. n counts only written stamps, so
		// numbering has no gaps.
		for (RuskinEvent event : dataset.getTimestamps()) {
			RuskinTimestamp timeStamp = event.getTimeStamp();
			boolean isEvent = (timeStamp == RuskinTimestamp.TIM
							|| timeStamp == RuskinTimestamp.RTC
							|| timeStamp == RuskinTimestamp.GAN);
			if (isEvent) {
				long time = event.getTime();
				write("TimeStamp[" + n + "].time=" + formatTime(dataset,time) + LS);
				write("TimeStamp[" + n + "].sample=" + event.getSampleIndex() + LS);
				write("TimeStamp[" + n + "].type=" + event.getTimeStamp().getName() + LS);

				String details = event.getDetails();
				// An empty details string is left out. getDetails must not return null, or the
				// equals call throws.
				if (!details.equals("")) {
					write("TimeStamp[" + n + "].details=" + event.getDetails() + LS);
				}
				n++;
			}
		}

		// The second pass numbers from 1 again and writes every other type as a ResetStamp. BST
		// stamps appear in neither list.
		n = 1;
		for (RuskinEvent event : dataset.getTimestamps()) {
			RuskinTimestamp timeStamp = event.getTimeStamp();
			boolean isReset = !(timeStamp == RuskinTimestamp.TIM
							|| timeStamp == RuskinTimestamp.RTC
							|| timeStamp == RuskinTimestamp.BST
							|| timeStamp == RuskinTimestamp.GAN);
			if (isReset) {
				long time = event.getTime();
				write("ResetStamp[" + n + "].time=" + formatTime(dataset,time) + LS);
				write("ResetStamp[" + n + "].sample=" + event.getSampleIndex() + LS);
				write("ResetStamp[" + n + "].type=" + event.getTimeStamp().getName() + LS);

				String details = event.getDetails();
				if (!details.equals("")) {
					write("ResetStamp[" + n + "].details=" + event.getDetails() + LS);
				}
				n++;
			}
		}
	}
	
	/**
	 * Writes one row to the given writer: the burst time, then each raw value. writeL1Bursts
	 * passes this object. The time is formatted without the dataset's UTC offset, unlike
	 * formatTimestamp.
	 */
	public void writeL1BurstData(Writer writer, Burst burst) throws IOException {
		double[] rawData = burst.getRawData();
		long time = burst.getTime();
		writer.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", 
				TimeUtils.formatInstantForRTextTimestamp(time)));
		for (double d : rawData) {
			String num = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", d);
			writer.write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", num) + " ");
		}
		writer.write(LS);
	}
	
	
	/**
	 * Each IBurst must be a Burst for the cast below.
	 */
	private void writeL1Bursts() throws IOException {
		if (!isLiveInstrument) write("NumberOfBursts=" + Integer.toString(dataset.getBursts().size()) + LS);  
		write(LS);
		IBurst burst = null;
		List<IBurst> bursts = dataset.getBursts();
		int sendMessageSample = bursts.size() > 100 ? bursts.size() / 100 : 1;
		for (int i = 0; i < bursts.size(); i++) {
			if (i % sendMessageSample == 0) fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			burst = bursts.get(i); 
			writeL1BurstData(this, (Burst)burst);
		}
	}
	
	//L2 only
	public void writeL2RawBurstData(Writer writer, L2Burst burst) throws IOException {
		// The row timestamp comes from the first burst sample, so the data list must not be empty.
		// The values written are voltage ratios.
		List<L2BurstSample> dataList = burst.getData();
		writer.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", 
				formatTimestamp(dataset, dataList.get(0).getTime())));
		for (int i = 0; i < dataList.size(); i++) {
			String num = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", dataList.get(i).getVoltageRatio());
			writer.write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", num) + " ");
		}
		writer.write(LS);
	}
	
	/**
	 * Bursts are fetched one at a time by index, one for each wave event.
	 */
	protected void writeL2Bursts() throws IOException {
		List<IL2Event> bstEvents = ((RSKDataset) dataset).retrieveAllWaveEvents();
		if (!isLiveInstrument) write("NumberOfBursts=" + Integer.toString(bstEvents.size()) + LS);  
		write(LS);
		// The index is the position of the first pressure type among the engineering types. For
		// types [temperature, pressure] it is 1. If there is no pressure type, it ends up equal to
		// the number of types.
		Integer pressureChannelIndex = 0;
		for(IChannelType type: dataset.getEngineeringTypes()){
			if (type.isPressureChannel())break;
			pressureChannelIndex++;
		}
		
		int sendMessageSample = bstEvents.size() > 100 ? bstEvents.size() / 100 : 1;
		for (int i = 0; i < bstEvents.size(); i++) {
			if (i % sendMessageSample == 0) fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
			L2Burst burst = ((RSKDataset) dataset).retrieveBurst(pressureChannelIndex, i);
			writeL2RawBurstData(this, burst);
		}
		
	}
	
	//Used when writing L2 (.rsk) files
	protected void writeL2DataSection() throws IOException {
		
		if (!isLiveInstrument)write("NumberOfSamples=" + Integer.toString(dataset.getNSamples()) + LS + LS);  

		//write headers
		write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", "Date & Time"));
		// Column titles are the measured channels' short names, in channel order.
		for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
			write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", dataset.getMeasuredChannel(i).getShortName()) + " ");
		}
		write(LS);
		
		int sampleCount = 0;
		// Samples are paged from the minimum logger time, at most 20000 per request.
		long lastKey = TimeUtils.getMinimumLoggerTime();	//samples are retrieved in chunks of 20000
		long dataEnd = TimeUtils.getMaximumLoggerTime();
		List<Sample> samples = ((RSKDataset) dataset).retrieveDataSamples(lastKey, 20000);
		int sampleIndex = 0;
		// The progress interval is set from the reported sample count, as in writeDataSection.
		int sendMessageSample = dataset.getNSamples() > 100 ? dataset.getNSamples() / 100 : 1;
		while (!samples.isEmpty()) {
			for (Sample sample: samples){
				// Only the rest of the current page is skipped. Because lastKey then lies beyond
				// dataEnd, the check before the next request stops the export.
				if (sample.getTimestamp() > dataEnd){
					break; //we've gone too far
				}
				if (sampleIndex % sendMessageSample == 0) fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
				sampleIndex++;
				long time = sample.getTimestamp();
				// The timestamp is formatted without the dataset's UTC offset.
				write(TimeUtils.formatInstantForRTextTimestamp(time));
				
				//write out samples
				//Derived channels are calculated
				Sample s = ((RSKDataset) dataset).calculateDerivedSampleValues(sample);
				Sample vr = ((RSKDataset) dataset).calculateVoltageRatios(s);
				// A channel is written only if it is exported and not derived. Readings are offset
				// by one from channel positions, so channel 0 is read as reading 1.
				for (int i = 0; i < ((RSKDataset) dataset).getChannels().size(); i++){
					if (((RSKDataset) dataset).exportChannel(i)){
						if (!((RSKDataset) dataset).getChannels().get(i).isDerived()){
							String num = "";
							// A NaN reading prints the literal "null", right-aligned like a
							// number.
							if (Double.isNaN(vr.getReading(i + 1))) num = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "s", "null");
							else num = String.format(Locale.ENGLISH, "%." + RAWVALUE_PRECISION + "f", vr.getReading(i + 1));
							write(String.format(Locale.ENGLISH, "%" + RAWVALUE_WIDTH + "s", num) + " ");
						}
					}
				}
				write(LS);

			}
			// The whole page is counted, including samples past dataEnd, so this count can exceed
			// the number of rows written.
			sampleCount += samples.size();
			// The next request starts one past the last timestamp, so the last sample is not
			// fetched twice.
			lastKey = samples.get(samples.size()-1).getTimestamp() + 1;
			samples.clear();
			// Asks for the next page once when the dataset reports more samples and lastKey has
			// not reached dataEnd. An empty page ends the export.
			if(samples.isEmpty() && sampleCount < ((RSKDataset) dataset).getNSamples()){
				if (lastKey >= dataEnd) break;
				samples = ((RSKDataset) dataset).retrieveDataSamples(lastKey, 20000);
			}
		}

		write(LS);
	}

	//Different events on L2
	
	protected void writeL2Events() throws IOException {
		int n = 1;
		// BST_START and WAVE_START events are skipped, and n counts only the events written. No
		// details line is produced here, unlike writeEvents.
		List<IL2Event> events = ((RSKDataset) dataset).retrieveAllEvents();
		for (IL2Event event : events) {
			L2EventType l2event = event.getEvent();
			if (!(l2event.equals(L2EventType.BST_START) || 
					(l2event.equals(L2EventType.WAVE_START)))){//Ignore burst and wave start events
				long time = event.getTime();
				write("Event[" + n + "].time=" + formatTime(dataset, time) + LS);
				write("Event[" + n + "].sample=" + event.getSampleIndex() + LS);
				write("Event[" + n + "].type=" + l2event.getName() + LS);
				n++;
			}
		}
	}

	
}
