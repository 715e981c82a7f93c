/*
 * Exports a dataset as an RText file. writeData first writes a key=value header covering logger
 * identity, times, sampling period, channels with calibration and events. It then writes a column
 * header row and one fixed-width row per sample through writeEUData or writeRawData. Bursts are
 * interleaved with the rows: after each row the pending burst is checked and, if it belongs to
 * that row, its samples are written as " BST " lines by the static burst writers, four values per
 * line. The constructor's isEngineeringUnits and isLiveInstrument flags choose the data path and
 * which header lines appear, and the two counters are filled during writing for the getters.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.SubSecondPeriod;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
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

public class RTextFileDataWriter extends AbstractRBRFileDataWriter {
  
    /**
     * Prefix of every burst line; its leading space sets burst lines apart from sample rows, which
     * begin directly with the timestamp.
     */
    private static final String BST_HEADER              = " BST ";
    private static final Logger LOG                     = Logger.getLogger(RTextFileDataWriter.class);
    /**
     * Lines are ended with CRLF whatever the host platform.
     */
    private static final String LS                      = "\r\n";
    /**
     * Values are printed with %.7f and then right-aligned in a 13-character field followed by one
     * space, e.g. 12.5 becomes "12.5000000" (10 characters) padded with 3 leading spaces, so each
     * column takes 14 characters; longer values are not cut and push later columns right.
     */
    private static final int    EUVALUE_PRECISION       = 7;
    private static final int    EUVALUE_WIDTH           = 13;
    private static final int    RAWVALUE_PRECISION      = 7;
    private static final int    RAWVALUE_WIDTH          = 13;
    /**
     * Matches the 23-character length of TIMESTAMP_FORMAT, so timestamps fill the field exactly
     * and the "Date & Time" header is padded to line up with them.
     */
    private static final int    DATETIME_WIDTH          = 23;
    private static final int    NUM_BURST_SAMPLES_PERLINE = 4;
    /**
     * DATETIME_FORMAT is used for header times and events, TIMESTAMP_FORMAT for data rows and
     * burst lines.
     */
    private static final String DATETIME_FORMAT         = "dd-MMM-yyyy HH:mm:ss.SSS";
    private static final String TIMESTAMP_FORMAT        = "yyyy-MM-dd HH:mm:ss.SSS";
    
    
    /**
     * Formats with the offset in hours: an RSKDataset supplies its own UTC offset, other datasets
     * use the raw offset of their time zone in milliseconds divided by 3600000, so -18000000 ms
     * gives -5.0; a raw offset leaves out daylight saving.
     */
    private static String formatTime(IDataset dataset, long time) {
        return TimeUtils.formatInstant(DATETIME_FORMAT, time, dataset instanceof RSKDataset ? ((RSKDataset) dataset).getOffsetFromUTC() : dataset.getNormalizedTimeZone().getRawOffset() / 3600000.0);
    }
    
    /**
     * Same offset rule as formatTime, but in the TIMESTAMP_FORMAT used for data rows and burst
     * lines.
     */
    private static String formatTimestamp(IDataset dataset, long time) {
        return TimeUtils.formatInstant(TIMESTAMP_FORMAT, time, dataset instanceof RSKDataset ? ((RSKDataset) dataset).getOffsetFromUTC() : dataset.getNormalizedTimeZone().getRawOffset() / 3600000.0);
    }
    
    
    
    
    /**
     * Set by the three-argument constructor: true writes engineering values plus derived channels,
     * false writes raw channels.
     */
    private boolean isEngineeringUnits;
    /**
     * True when measured channel 0 has no calibration; such files omit calibration lines and
     * NumberOfSamples and carry a streaming note instead.
     */
    private boolean isLiveInstrument;
    /**
     * Set from the last measured channel's item count when data writing starts, including indices
     * whose row is skipped because channel 0 has no value.
     */
    private int     numRecordedSamples;
    /**
     * Counts bursts actually written; it is never reset, so it grows across calls to writeData on
     * one instance.
     */
    private int     numBurstsRecorded;
    /**
     * writeL1BurstData writes the given burst to the RText file.
     * 
     * The method first obtains the start time for the burst.
     */
    public static void writeL1BurstData(Writer writer,IDataset dataset, Burst burst) throws IOException {
        
        // Each row of data holds one sample and only column 1, the value, is written; timestamps
        // are computed from the burst start instead.
        double[][] data = burst.getData();
        // Sample spacing in whole milliseconds by integer division, e.g. a rate of 4 gives 250 ms
        // and a rate of 3 gives 333 ms.
        long burstPeriod = (1000L / dataset.getWaveBurstSampleRate());
        long time = burst.getTime();

        // Write 1st line
        writer.write(BST_HEADER);
        // The first line uses formatTimestamp, like the continuation lines and data rows.
        writer.write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset, time)));
        // The first line always takes samples 0 to 3, so the burst must hold at least four
        // samples; time advances one period per sample so that after the loop it is the time of
        // sample 4.
        for (int j = 0; j < NUM_BURST_SAMPLES_PERLINE; j++) {
            String formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",data[j][1]);
            writer.write(String.format(Locale.ENGLISH, "%" + EUVALUE_WIDTH + "s",formattedValue) + " ");
            time += burstPeriod;
        }
        // From sample 4 on, each index divisible by 4 starts a new line stamped with that sample's
        // computed time, e.g. with 250 ms spacing sample 8 is stamped start + 2000 ms; other
        // indices only append a value.
        for (int i = NUM_BURST_SAMPLES_PERLINE; i < data.length; i++) {
            if(i % NUM_BURST_SAMPLES_PERLINE ==0) {
                writer.write(LS);
                writer.write(BST_HEADER);
                writer.write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset, time)));
                String formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",data[i][1]);
                writer.write(String.format(Locale.ENGLISH,  "%" + EUVALUE_WIDTH + "s",formattedValue) + " ");
            } else {
                //then just write the EU value
                String formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",data[i][1]);
                writer.write(String.format(Locale.ENGLISH,  "%" + EUVALUE_WIDTH + "s",formattedValue) + " ");
            }
            time += burstPeriod;
        }
        // Ends the last burst line, which may hold fewer than four values.
        writer.write(LS);
    }
    
    /**
     * writeL2MeasuredBurstData writes the measured values of the given burst to the RText file.
     * 
     * Each line starts with the timestamp of its first sample.
     */
    public static void writeL2MeasuredBurstData(Writer writer, IDataset dataset, L2Burst burst) throws IOException {

        // Unlike the L1 writer, each line is stamped with the stored time of its first sample, so
        // no spacing is computed and the sample rate is not used.
        List<L2BurstSample> dataList = burst.getData();
       
        // Write 1st line
        writer.write(BST_HEADER);
        writer.write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset, dataList.get(0).getTime())));
        // Samples 0 to 3 always fill the first line, so fewer than four samples fail here.
        for (int j = 0; j < NUM_BURST_SAMPLES_PERLINE; j++) {
            String formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",dataList.get(j).getMeasuredValue());
            writer.write(String.format(Locale.ENGLISH,"%" + EUVALUE_WIDTH + "s",formattedValue) + " ");
        }
        // Index multiples of 4 open a new " BST " line; e.g. 10 samples give lines holding 4, 4
        // and 2 values.
        for (int i = NUM_BURST_SAMPLES_PERLINE; i < dataList.size(); i++) {
          if(i % NUM_BURST_SAMPLES_PERLINE == 0) {
            writer.write(LS);
            writer.write(BST_HEADER);
            writer.write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset,dataList.get(i).getTime())));
            String formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",dataList.get(i).getMeasuredValue());
            writer.write(String.format(Locale.ENGLISH,"%" + EUVALUE_WIDTH + "s",formattedValue) + " ");
          } else {
            String formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f",dataList.get(i).getMeasuredValue());
            writer.write(String.format(Locale.ENGLISH,"%" + EUVALUE_WIDTH + "s",formattedValue) + " ");
          }
        }
        writer.write(LS);
    }

    /**
     * Writes an L2 burst in the same layout as writeL2MeasuredBurstData but with each sample's
     * voltage ratio instead of its measured value, for the raw export; the first line is stamped
     * with sample 0's time and takes samples 0 to 3, and each index divisible by 4 starts a new
     * line stamped with its own time.
     */
    public static void writeL2RawBurstData(Writer writer, IDataset dataset, L2Burst burst) throws IOException {

        List<L2BurstSample> dataList = burst.getData();

        writer.write(BST_HEADER);
        writer.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s", formatTimestamp(dataset,dataList.get(0).getTime())));
        for (int j = 0; j < NUM_BURST_SAMPLES_PERLINE; j++) {
            String formattedValue = String.format(Locale.ENGLISH, "%."+ RAWVALUE_PRECISION + "f",dataList.get(j).getVoltageRatio());
            writer.write(String.format(Locale.ENGLISH,"%" + RAWVALUE_WIDTH + "s",formattedValue) + " ");
        }

        for (int i = NUM_BURST_SAMPLES_PERLINE; i < dataList.size(); i++) {
          if(i % NUM_BURST_SAMPLES_PERLINE == 0) {
              writer.write(LS);
              writer.write(BST_HEADER);
              writer.write(String.format(Locale.ENGLISH, "%" + DATETIME_WIDTH + "s",formatTimestamp(dataset,dataList.get(i).getTime())));
              String formattedValue = String.format(Locale.ENGLISH, "%."+ RAWVALUE_PRECISION + "f",dataList.get(i).getVoltageRatio());
              writer.write(String.format(Locale.ENGLISH,"%" + RAWVALUE_WIDTH + "s",formattedValue) + " ");
          } else {
              String formattedValue = String.format(Locale.ENGLISH, "%."+ RAWVALUE_PRECISION + "f",dataList.get(i).getVoltageRatio());
              writer.write(String.format(Locale.ENGLISH,"%" + RAWVALUE_WIDTH + "s",formattedValue) + " ");
          }
        }
        writer.write(LS);
    }

    /**
     * Leaves isEngineeringUnits and isLiveInstrument false, so writeData takes the raw-data path
     * and writes calibration lines as for a calibrated logger.
     */
    public RTextFileDataWriter(String filename, IDataset dataset) throws IOException {
        super(filename, dataset);
    }
    
    public RTextFileDataWriter(String filename, IDataset dataset, boolean isEngineeringUnits) throws IOException {
        super(filename, dataset);
        this.filename = filename;                
        this.isEngineeringUnits = isEngineeringUnits;
        // The live check looks only at measured channel 0, cast to L2RuskinChannel for RSK
        // datasets and to MeasuredChannel otherwise; a null calibration there marks the whole
        // export as live.
        if (dataset instanceof RSKDataset){
            this.isLiveInstrument = ((L2RuskinChannel)dataset.getMeasuredChannel(0)).getCalibration() == null;
        }else{
            this.isLiveInstrument = ((MeasuredChannel)dataset.getMeasuredChannel(0)).getCalibration() == null;
        }
    }
    
    /**
     * Meaningful after writeData has run; it counts bursts whose row was reached and written.
     */
    public int getNumBurstsRecorded() {
        return numBurstsRecorded;
    }
    
    /**
     * Meaningful after writeData; equals the last measured channel's item count, not the number of
     * rows written.
     */
    public int getNumRecordedSamples() {
        return numRecordedSamples;
    }
    
    
    /**
     * Writes the whole file in a fixed order and then closes it; the sequence of write calls is
     * the file layout, so moving one moves that line in the output.
     */
    @Override
    public void writeData() throws IOException {
        
        // Only non-RSK datasets are checked against the minimum firmware from preferences; when
        // older, a warning box is posted to the UI thread with asyncExec so the export goes on
        // without waiting for the user, and an error is logged.
        FirmwareVersion version = RBRPreferences.getMinimumFirmwareVersion(); 
        if (!(dataset instanceof RSKDataset) && dataset.getLoggerFirmware().isOlderThan(version)) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.ICON_WARNING | SWT.OK);
                messageBox.setText(Messages.RTextFileWriter_WARNING_TITLE);
                String messageBoxMessage = Messages.RTextFileWriter_FW_VERSION_WARNING_PART1 + " "
                        + dataset.getLoggerFirmware() + " "
                        + Messages.RTextFileWriter_FW_VERSION_WARNING_PART2 + " " 
                        + version + "." + LS
                        + Messages.RTextFileWriter_FW_VERSION_WARNING_PART3;
                messageBox.setMessage(messageBoxMessage);
                messageBox.open();
            });
            final String message = ("Firmware version: " + dataset.getLoggerFirmware() +"is older than the minimum supported. Exporting the file may not work");
            LOG.error(message);
        }
        write("Model=" + dataset.getLoggerModel() + LS);
        write("Firmware=" + dataset.getLoggerFirmware().toString() + LS);
        // Serial is zero-padded to six digits, e.g. 1234 becomes 001234.
        write("Serial="+String.format(Locale.ENGLISH, "%06d",dataset.getLoggerSerial())+LS);
        // The second line break leaves a blank line before the time block.
        write("HostVersion="+dataset.getDescriptiveVersion().trim()+LS+LS);
      
        // Host time is written only for non-RSK datasets.
        if (!(dataset instanceof RSKDataset)){
            write("HostTime=" + formatTime(dataset, dataset.getHostTime()) + LS);
        }
        write("LoggerTime=" + formatTime(dataset, dataset.getLoggerTime()) + LS);
        write("LoggingStartTime=" + formatTime(dataset, dataset.getLoggingStart()) + LS);
        write("LoggingEndTime=" + formatTime(dataset, dataset.getLoggingEnd()) + LS);
        String samplingPeriod;
        // Profiling datasets always report "6Hz"; otherwise the period is formatted as a duration,
        // and for RSK datasets under 1000 ms the name of the SubSecondPeriod with the same period
        // in whole milliseconds replaces it, keeping the duration text when none matches.
        if (dataset.isProfiling()) {
          samplingPeriod = "6Hz";
        } else {
          samplingPeriod = TimeUtils.formatDuration(dataset.getSamplePeriod());
          if (dataset instanceof RSKDataset && dataset.getSamplePeriod() < 1000) {
              for (SubSecondPeriod rate : SubSecondPeriod.values()) {
                  if (rate.getPeriod() == (int) dataset.getSamplePeriod()) {
                      samplingPeriod = rate.getName();
                      break;
                  }
              }
          }
        }
        write("LoggingSamplingPeriod=" + samplingPeriod + LS + LS);
        write("NumberOfChannels="+ Integer.toString(dataset.getMeasuredChannelCount()) + LS);
        // Channels are numbered from 1 in iterator order.
        int n = 1;
        Iterator<IRuskinChannel> itr = dataset.getMeasuredChannelIterator();
        if(dataset instanceof RSKDataset){
            while(itr.hasNext()){
                L2RuskinChannel channel = (L2RuskinChannel)itr.next();
                write("Channel["+n+"].name=" + channel.getName() + LS);
                // RSK channels print their core coefficients, each followed by a space.
                if(!isLiveInstrument && channel.getCalibration() != null){
                    write("Channel["+n+"].calibration=");
                    // Reached only when channel 0 has a calibration; a later channel without one
                    // has no calibration line.
                    for (Double co : channel.getCalibration().getCoreCoefficients())
                       write(co.toString() + " ");
                    write(LS);
                }
                write("Channel["+n+"].units=" + channel.getUnits() + " ("+ channel.getUnitsPlainText() +")" + LS);
                n++;
            }
        }
        else{
            while(itr.hasNext()){
                MeasuredChannel channel = (MeasuredChannel) itr.next();
                write("Channel["+n+"].name=" + channel.getName() + LS);
                // Non-RSK channels print their calibration coefficients whenever the export is not
                // live.
                if(!isLiveInstrument){
                    write("Channel["+n+"].calibration=");
                    for (Double co : channel.getCalibration().getCoefficients())
                       write(co.toString() + " ");
                    write(LS);
                }
                write("Channel["+n+"].units=" + channel.getUnits() + " ("+ channel.getUnitsPlainText() +")" + LS);
                n++;
            }
        }        
        // With coefficients the line plus two breaks is written, without them one break, so
        // exactly one blank line follows the channel block either way.
        if (dataset.getCondCorrCoefficients() != null){
            write("CorrectionToConductivity=");
            for (Double co : dataset.getCondCorrCoefficients())
               write(co.toString() + " ");
            write(LS+LS);
        }else {
            write(LS);
        }
        if(!isLiveInstrument){
            write("NumberOfSamples=" + Integer.toString(dataset.getNSamples()) + LS);
        }
        write("LoggerMode=" + dataset.getMode() + LS);
        // Channel count is zero-padded to two digits, e.g. 3 channels give
        // "FormatString=E03%9.4f"; the %9.4f is literal text here, not applied to any value.
        write("FormatString=E" + String.format(Locale.ENGLISH, "%02d",dataset.getMeasuredChannelCount()) +"%9.4f" + LS + LS);
        if(isLiveInstrument){
            write("***NOTE*** This file has been recorded from a live streaming/sampling instrument and the number of samples within correspond to the streaming/sampling session duration and not the the entire schedule." +LS);
        }
        
        // RSK datasets list all events as Event[n]; others split timestamps into TimeStamp[n] and
        // ResetStamp[n].
        if (dataset instanceof RSKDataset){
            writeL2Events();
        }else{
            writeEvents();
        }
        write(LS);
        
        
        
        // Write the header
        write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", "Date & Time"));
        // Header names come from the engineering channels in both modes; derived channel names are
        // added only in engineering mode, matching the derived columns that only writeEUData
        // writes.
        for (int i = 0; i < dataset.getMeasuredChannelCount(); i++) {
            write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", dataset.getEngineeringChannel(i).getShortName()) + " ");
        }
        if (isEngineeringUnits) {
            for (int i = 0; i < dataset.getDerivedChannelCount(); i++) {
                write(String.format(Locale.ENGLISH, "%"+EUVALUE_WIDTH+"s", dataset.getDerivedChannel(i).getShortName()) + " ");
            }
        
            write(LS);
            writeEUData();
        } else {
            write(LS);
            writeRawData();
        }
        // The file is closed before WRITING_FINISHED is fired.
        close();
        fireIOProgress(IOProgressEventType.WRITING_FINISHED);
        LOG.info("HEX File written to: " + filename);
    }

    
    /**
     * Writes one row per sample index, from 0 up to the last measured channel's item count, and
     * checks after each row whether the pending burst belongs to it.
     */
    private void writeEUData() throws IOException {    
        int sampleCount = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount() - 1 ).getItemCount();
        numRecordedSamples = sampleCount;
        IBurst burst = null;
        // Bursts are consumed in order as their rows are reached, so they must be sorted the same
        // way as the samples.
        Iterator<IBurst> burstIterator = dataset.getBursts().iterator();
        if(burstIterator.hasNext()){
            burst = burstIterator.next();
        }
        
        // int i is the sample index
        for(int i = 0; i < sampleCount; i++) {
          // we assume the first value in the first channel determines the length of the 
          // record.         
            IRuskinChannel channel = dataset.getMeasuredChannel(0);
            // Indices where channel 0 has no value are skipped entirely: no row is written and no
            // burst can match there, so a burst tied to such an index stays pending.
            if( channel.getY(i) != null){            

            // The row time is channel 0's x value at this index.
            long dateTime = channel.getX(i).longValue();

            write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset, dateTime)));
          
            //write the date&time then 1st points, then the rest
            String formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", channel.getY(i));
            write(String.format(Locale.ENGLISH, "%"+ (EUVALUE_WIDTH) + "s", formattedValue) + " ");
            
            for (int j = 1; j < dataset.getMeasuredChannelCount(); j++) {
                channel = dataset.getMeasuredChannel(j);
                formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", channel.getY(i));
                write(String.format(Locale.ENGLISH, "%"+ (EUVALUE_WIDTH) + "s", formattedValue) + " ");
            }

            // Derived channels follow the measured ones and are read at the same index.
            for (int j = 0; j < dataset.getDerivedChannelCount(); j++) {
                channel = dataset.getDerivedChannel(j);
                formattedValue = String.format(Locale.ENGLISH, "%."+EUVALUE_PRECISION+"f", channel.getY(i));
                write(String.format(Locale.ENGLISH, "%"+ (EUVALUE_WIDTH) + "s", formattedValue) + " ");
            }
            
            write(LS);
            if(burst != null){
                boolean written = false;
                // An L1 Burst matches by its 1-based sample index, so a burst with index 5 is
                // written after row i = 4; an L2Burst matches only when its start time equals the
                // row time exactly. Bursts are written through this, which is itself the Writer.
                if(burst instanceof Burst
                        ){
                    if(((Burst)burst).getSampleIndex()==i+1){// sample index is 1-indexed
                        writeL1BurstData(this, dataset, (Burst)burst);
                        written = true;
                     }  
                }else if(burst instanceof L2Burst
                        ){
                    if(((L2Burst)burst).getTime()==dateTime){
                      writeL2MeasuredBurstData(this, dataset, (L2Burst)burst);
                      written = true;
                    }
                }
                // The iterator advances and the count goes up only once the burst has been
                // written; a burst that does not match the current row is kept for a later row.
                if(written){
                    numBurstsRecorded++;
                    if(burstIterator.hasNext()){
                        burst = burstIterator.next();
                    }else{
                        burst = null;
                    }
                }
            }
          }
        }
    }
    
    /**
     * Writes dataset timestamps in two passes over the same list: TIM, RTC, BST and GAN events as
     * TimeStamp[n], then every other type as ResetStamp[n], each numbered from 1. For example,
     * events RTC, one of another type, then BST give TimeStamp[1] = RTC, TimeStamp[2] = BST and
     * ResetStamp[1] for the other.
     */
    @Override
    protected void writeEvents() throws IOException {
        int n = 1;
        for (RuskinEvent event: dataset.getTimestamps()) {
          RuskinTimestamp timeStamp = event.getTimeStamp();
          if (timeStamp == RuskinTimestamp.TIM || timeStamp == RuskinTimestamp.RTC || timeStamp == RuskinTimestamp.BST || timeStamp == RuskinTimestamp.GAN) {
            long time = event.getTime();
            write("TimeStamp["+n+"].time=" + formatTime(dataset, time) + LS);
            write("TimeStamp["+n+"].sample=" + event.getSampleIndex() +LS);
            write("TimeStamp["+n+"].type=" + event.getTimeStamp().getName() + LS);
            // A details line is written only when details are non-empty.
            String details = event.getDetails();
            if(!details.equals("")){
                write("TimeStamp["+n+"].details=" + event.getDetails() + LS);
             }
            n++;
          }
        }
        n = 1;
        for (RuskinEvent event: dataset.getTimestamps()) {
          RuskinTimestamp timeStamp = event.getTimeStamp();
          if (timeStamp != RuskinTimestamp.TIM && timeStamp != RuskinTimestamp.RTC && timeStamp != RuskinTimestamp.BST && timeStamp != RuskinTimestamp.GAN) {
            long time = event.getTime();
            write("ResetStamp["+n+"].time=" + formatTime(dataset, time) + LS);
            write("ResetStamp["+n+"].sample=" + event.getSampleIndex() +LS);
            write("ResetStamp["+n+"].type=" + event.getTimeStamp().getName() + LS);
            String details = event.getDetails();
            if(!details.equals("")){
                write("ResetStamp["+n+"].details=" + event.getDetails() + LS);
             }
            n++;
          }
        }
    }
    
    /**
     * Lists every event of the RSK dataset as Event[n] with time, sample index and type name,
     * numbered from 1 in retrieval order, with no details line; the cast holds because writeData
     * calls this only for an RSKDataset.
     */
    protected void writeL2Events() throws IOException {
        int n = 1;
        for (IL2Event event : ((RSKDataset) dataset).retrieveAllEvents()) {
            L2EventType l2event = event.getEvent();
            long time = event.getTime();
            write("Event[" + n + "].time=" + formatTime(dataset, time) + LS);
            write("Event[" + n + "].sample=" + event.getSampleIndex() + LS);
            write("Event[" + n + "].type=" + l2event.getName() + LS);
            n++;
        }
    }
    
    /**
     * Raw counterpart of writeEUData: rows carry raw channel values only, with no derived columns,
     * and matching L2 bursts are written as voltage ratios; sample count and burst matching work
     * the same way.
     */
    private void writeRawData() throws IOException {
        int sampleCount = dataset.getMeasuredChannel(dataset.getMeasuredChannelCount() - 1 ).getItemCount();
        numRecordedSamples = sampleCount;
        
        IBurst burst = null;
        Iterator<IBurst> burstIterator = dataset.getBursts().iterator();
        if(burstIterator.hasNext()){
            burst = burstIterator.next();
        }
        for(int i = 0; i < sampleCount; i++) {
             // Row presence and time come from raw channel 0.
             IRuskinChannel channel = dataset.getRawChannel(0); 
             if(channel.getY(i) != null){      
                 long dateTime = channel.getX(i).longValue();
                 write(String.format(Locale.ENGLISH, "%"+DATETIME_WIDTH+"s", formatTimestamp(dataset, dateTime)));
                 
                 String formattedValue = String.format(Locale.ENGLISH, "%."+RAWVALUE_PRECISION+"f",channel.getY(i));
                 write(String.format(Locale.ENGLISH, "%"+(RAWVALUE_WIDTH)+"s", formattedValue) + " ");
                 
                 for (int j = 1; j < dataset.getRawChannelCount(); j++) {
                     channel = dataset.getRawChannel(j);
                     formattedValue = String.format(Locale.ENGLISH, "%."+RAWVALUE_PRECISION+"f", channel.getY(i));
                     write(String.format(Locale.ENGLISH, "%"+(RAWVALUE_WIDTH)+"s", formattedValue) + " ");
                 }
                 write(LS);
                 if(burst != null){
                     boolean written = false;
                     if(burst instanceof Burst
                             ){
                         // L1 bursts go through writeL1BurstData in both modes, so they always
                         // contain the burst's stored value column.
                         if(((Burst)burst).getSampleIndex()==i+1){// sample index is 1-indexed
                             writeL1BurstData(this, dataset, (Burst)burst);
                             written = true;
                          }  
                     }else if(burst instanceof L2Burst
                             ){
                         if(((L2Burst)burst).getTime()==dateTime){
                             writeL2RawBurstData(this, dataset, (L2Burst)burst);
                             written = true;
                         }
                     }
                     if(written){
                         numBurstsRecorded++;
                         if(burstIterator.hasNext()){
                             burst = burstIterator.next();
                         }else{
                             burst = null;
                         }
                     }
                 }
             }
        } 
    }
}
