/*
 * Writes a dataset as an RBR HEX text file, a CRLF-terminated header followed by the memory image
 * as hex text. writeData runs in a fixed order. It rejects firmware older than the configured
 * minimum, then writes the identity and time lines, one calibration line per measured channel, and
 * the optional correction, comment, logger-start and wave lines. Next it writes the events, the
 * column headings and the hex body, then flushes and closes. Progress events mark the
 * BUILDING_HEX, WRITING_HEX, WRITING_PROGRESS and WRITING_FINISHED stages.
 */
package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.dataset.MeasuredChannel;
import com.jalrivio.ruskin.data.io.HexUtils;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.io.event.RuskinEvent;
import com.jalrivio.ruskin.data.io.event.RuskinTimestamp;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Writes an RBR HEX file
 */
public class HexFileDataWriter extends AbstractRBRFileDataWriter {

    private static final Logger LOG = Logger.getLogger(HexFileDataWriter.class);



    /**
     * Constructor
     * @param filename target file name
     * @param dataset dataset to write
     * @throws IOException
     */
    public HexFileDataWriter(String filename, IDataset dataset) throws IOException {
        super(filename, dataset);
    }

    /**
     * Marks the model as simulated when the dataset comes from a simulator
     * @return modified model
     */
    private String getModifiedModel() {
        String model = dataset.getLoggerModel();
        // For a simulated dataset the model must contain a hyphen, since indexOf otherwise returns
        // -1 and substring throws. For example "XR-420" becomes "XR_SIM_-420" and then
        // "XR_SIM_420" once hyphens are removed.
        if(dataset.isSimulated()) {
            int index = model.indexOf("-");
            model = model.substring(0, index) + "_SIM_" + model.substring(index);
            model = model.replaceAll("-", "");
        }
        return model;
    }
    
    @Override
    public final void writeData() throws IOException {
        // check for very old firmware
        FirmwareVersion version = RBRPreferences.getMinimumFirmwareVersion();
        if(dataset.getLoggerFirmware().isOlderThan(version)) {
            String message = "Cannot write a decent HEX file for such old firmware: " + dataset.getLoggerFirmware();
            LOG.error(message);
            throw new IOException(message);
        }
        // The first header line is left open here; the next write finishes it with firmware,
        // serial and version.
        write(
                "RBR " + this.getModifiedModel()
        );
        String firmware = dataset.getLoggerFirmware().toString();
        // The serial is zero-padded to six digits, so 1234 becomes "001234".
        String serial = String.format(Locale.ENGLISH, "%06d", dataset.getLoggerSerial());
        write(
                " " + firmware + " " + serial + " " + dataset.getDescriptiveVersion() + "\r\n"
        );
        write("Host time     " + TimeUtils.formatInstantForHexWriter(dataset.getHostTime()) + "\r\n");

        write("Logger time   " + TimeUtils.formatInstantForHexWriter(dataset.getLoggerTime()) + "\r\n");

        write("Logging start " + TimeUtils.formatInstantForHexWriter(dataset.getLoggingStart()) + "\r\n");

        write("Logging end   " + TimeUtils.formatInstantForHexWriter(dataset.getLoggingEnd()) + "\r\n");

        if(dataset.isProfiling()) {
            write("Sample period          6Hz profiling" + "\r\n");
        } else {
            String period = TimeUtils.formatDuration(dataset.getSamplePeriod());
            write("Sample period          " + period + "\r\n");
        }
        write(
                "Number of channels =  " + dataset.getMeasuredChannelCount() 
                + ", number of samples =   " + dataset.getNSamples()
                + ", mode: " + dataset.getMode() + "\r\n"
        );
        // Only the channel count is formatted, so "%9.4f" is written as literal text. Four
        // channels give "E04%9.4f".
        write("E" + String.format(Locale.ENGLISH, "%02d", dataset.getMeasuredChannelCount()) + "%9.4f" + "\r\n");

        // Channel numbers passed to formatToHexFile start at 1 and follow the iterator order.
        int n = 1;
        Iterator<IRuskinChannel> itr = dataset.getMeasuredChannelIterator();
        while(itr.hasNext()) {
            // The cast requires the measured-channel iterator to yield only MeasuredChannel
            // instances.
            MeasuredChannel channel = (MeasuredChannel)itr.next();
            write(channel.getCalibration().formatToHexFile(n));
            write(" " + channel.getType().getUnitPlaintext() + "\r\n");
            n++;
        }

        // Correction to conductivity coefficients
        if(dataset.getCondCorrCoefficients() != null) {
            write(
                "Correction to conductivity:"
            );
            // English locale keeps the number format independent of the user's settings
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
            decimalFormat.applyPattern("0.0000000E000");
            Double[] condCorrCoefficients = dataset.getCondCorrCoefficients();

            // Each coefficient is preceded by a space, so they all share one line after the label.
            for(Double coeff: condCorrCoefficients) {
                String coefficient = decimalFormat.format(coeff);
                // A positive exponent gets an explicit sign: 12345 formats as "1.2345000E004" and
                // ends as "1.2345000e+004". Negative exponents already read "e-", so 0.00012345
                // stays "1.2345000e-004".
                coefficient = coefficient.replace("E", "e");
                coefficient = coefficient.replace("e0", "e+0");
                write(" " + coefficient);
            }
            write("\r\n");
        }

        // The comment must be non-null because equals is called on it; an empty comment omits the
        // line.
        if(!dataset.getComment().equals("")) {
            write("COMMENT: " + dataset.getComment() + "\r\n");
        }

        write(
                "Memory type: " + dataset.getLoggerMemoryType() + "\r\n"
        );

        write(
                "Averaging: " + dataset.getAveraging() + "\r\n"
        );

        if(!dataset.getLoggerStart().equals("")) {
            write("Logger start:" + dataset.getLoggerStart() + " " + "\r\n");
        }

        if (dataset.hasWaveData()) {
            write("Wave burst sample rate: " + dataset.getWaveBurstSampleRate()  + "Hz" + "\r\n");
            write("Wave burst sampling period: " + TimeUtils.formatDuration(dataset.getWaveBurstSamplingPeriod()) + "\r\n");
            write("Wave burst sample length:   " + dataset.getWaveBurstSampleLength() + "\r\n");
            write("Logger height:   " + dataset.getLoggerHeight() + "\r\n");
        }

        // Events come after the wave lines and before the byte counts.
        writeEvents();
        write(
                "Number of bytes in header " + dataset.getNBytesInMemoryHeader() + "\r\n"
        );
        write("\r\n");

        // The 25-space indent lines the names up over the data columns. Each short name is
        // right-justified in 10 characters and followed by a space.
        write("                         ");

        for (int i = 0 ;  i < dataset.getMeasuredChannelCount() ; i++) {
            write(String.format(Locale.ENGLISH, "%10s", dataset.getEngineeringChannel(i).getShortName()));
            write(" ");
        }
        write("\r\n");

        write("Number of bytes of data " + dataset.getMemoryImage().length * 3 + "\r\n");

        // Writes a ruler of seven "|     " segments closed by a final "|".
        for(int i=0; i<7; i++) {
            write("|     ");
        }
        write("|"+"\r\n");

        fireIOProgress(IOProgressEventType.BUILDING_HEX);
        String hex = HexUtils.intarray2hexstring(dataset.getMemoryImage());

        fireIOProgress(IOProgressEventType.WRITING_HEX);
        int i=0;
        int hexlength = hex.length();
        LOG.info("length: " + hexlength);
        // The body is cut into full 48-character lines. A 100-character string gives two such
        // lines, and the remaining 4 characters follow at the end.
        while(i < hexlength / 48) {
            // Progress fires only when the hex exceeds 4800 characters, and then every
            // hex.length()/4800 lines, about 100 times. For 48000 characters that is every 10th of
            // the 1000 lines.
            if(hexlength > (48*100) && i % (hex.length() / (48*100)) == 0) {
                fireIOProgress(IOProgressEventType.WRITING_PROGRESS);
            }
            write(hex.substring(i*48, (i+1)*48) + "\r\n");
            i++;
        }
        // This writes the remainder. When the length is an exact multiple of 48 it is empty, so
        // the file ends with a blank line.
        write(hex.substring(i*48, hex.length()));
        write("\r\n");
        // Flushing and closing happen before WRITING_FINISHED is fired, so listeners see the file
        // complete.
        flush();
        close();
        fireIOProgress(IOProgressEventType.WRITING_FINISHED);
        LOG.info("HEX File written to: "+filename);
    }

    /**
     * Writes the events to the hex file
     * 
     * @throws IOException 
     */
    @Override
    protected void writeEvents() throws IOException {
        // The base class output is written first, then each event whose stamp is not one of the
        // four skipped types.
        super.writeEvents();
        // Write the events themselves, except for the built-in ones
        for(RuskinEvent event : dataset.getTimestamps()) {
            RuskinTimestamp timeStamp = event.getTimeStamp();
            if(timeStamp == RuskinTimestamp.TIM ||
                timeStamp == RuskinTimestamp.RTC ||
                timeStamp == RuskinTimestamp.BST ||
                timeStamp == RuskinTimestamp.GAN) {
                continue;
            }
            long time = event.getTime();
            write("Reset stamp " +
                TimeUtils.formatInstantForHexWriterTimestamp(time) +
                " at sample " + event.getSampleIndex() + " of type: " + 
                event.getTimeStamp().getName() + "\r\n");
        }
    }

}
