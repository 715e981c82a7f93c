/*
 * Exports an RSK dataset as a zip archive of text entries. The constructor reads the first and
 * last sample times and opens a ZipOutputStream on the target file. writeData then builds a queue
 * of export entities that share that stream, lets each one write its entry in turn, and closes the
 * archive. The entities read the time range, the offset, the base file name and the stream back
 * through this writer's getters.
 */
package com.jalrivio.ruskin.data.filewriters.rtext;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.dataset.IDataset;
import com.jalrivio.ruskin.data.filewriters.AbstractRBRFileDataWriter;
import com.jalrivio.ruskin.data.filewriters.IExportEntity;
import com.jalrivio.ruskin.data.io.ExportProgressHelper;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.schedule.SamplingMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class RTextZipFileDataWriter extends AbstractRBRFileDataWriter {
    private static final Logger LOG = Logger.getLogger(RTextZipFileDataWriter.class);
    /**
     * The constructor replaces both defaults with the dataset's first and last sample times.
     */
    private long dataStart = 0L;
    private long dataEnd = TimeUtils.getMaximumLoggerTime();

    private String fileNameWithoutExtension;
    /**
     * Holds the offset from UTC in hours. writeData sets it, and the entities read it when they
     * format times.
     */
    private double offset;
    private ExportProgressHelper progressHelper = new ExportProgressHelper();

    private ZipOutputStream zos;    // the zip file output stream

    public RTextZipFileDataWriter(String filename, IDataset dataset) throws IOException {
        super(filename, dataset);
        // The cast requires an RSKDataset at construction, and any other dataset throws
        // ClassCastException here.
        this.dataStart = ((RSKDataset) dataset).getDataReader().getFirstSampleTime(dataset.getId());
        this.dataEnd = ((RSKDataset) dataset).getDataReader().getLastSampleTime(dataset.getId());
        setup();
    }

    private void setup() throws IOException {
        // The filename must contain a dot, or lastIndexOf returns -1 and substring throws. For
        // example, "/tmp/data.zip" gives "/tmp/data" and then the base name "data".
        String directory = filename.substring(0, filename.lastIndexOf('.'));
        fileNameWithoutExtension = directory.substring(directory.lastIndexOf(File.separator) + 1);
        // The inherited close runs before a new FileOutputStream opens the same path, which
        // creates or truncates the file.
        this.close();
        zos = new ZipOutputStream(new FileOutputStream(this.filename));
    }

    @Override
    public void writeData() throws IOException {
        LOG.info("Creating zipped TXT file");
        /** Check if we have appropriate data before we start writing anything out. */
        if (!(dataset instanceof RSKDataset)) {
            return;
        }

        // raw offset in milliseconds converted to hours
        this.offset = (dataset instanceof RSKDataset) ? ((RSKDataset) dataset).getOffsetFromUTC() : (double) dataset.getNormalizedTimeZone().getRawOffset() / 3.6E06;

        Queue<IExportEntity> sheets = addFiles();
        // Entities run in the order addFiles queued them, with metadata first, and each writes its
        // whole entry before the next one starts.
        while (sheets.size() > 0) {
            IExportEntity file = sheets.poll();
            file.create(((RSKDataset) dataset).getId());
        }
        fireIOProgress(IOProgressEventType.WRITING_FINALIZING);
        // Closing the stream finishes the zip and closes the file.
        zos.close();
        fireIOProgress(IOProgressEventType.WRITING_FINISHED);
        LOG.info("File written to: " + filename);
    }

    private Queue<IExportEntity> addFiles() {
        Queue<IExportEntity> files = new LinkedList<>();
        files.add(new MetaDataTextFile(this));
        files.add(new CommentAnnotationTextFile(this));
        files.add(new GeoLocationAnnotationTextFile(this));
        files.add(new ProfileAnnotationTextFile(this));
        files.add(new EventsTextFile(this));
        files.add(new ErrorsTextFile(this));
        files.add(new CalculatedDataTextFile(this, false));
        // A second CalculatedDataTextFile, built with true instead of false, is added only when
        // the raw data export preference is enabled.
        if (RBRPreferences.isExportRawDataEnabled()) {
        	files.add(new CalculatedDataTextFile(this, true));
        }
        // Burst and wave entries are added only for datasets sampled in wave mode.
        if (((RSKDataset)dataset).getSamplingMode().equals(SamplingMode.WAVE)) {
            files.add(new BurstDataTextFile(this));
            files.add(new WaveDataTextFile(this));
        }

        return files;

    }

    public long getDataStart() {
        return dataStart;
    }

    public long getDataEnd() {
        return dataEnd;
    }

    public String getFileNameOnly() {
        return fileNameWithoutExtension;
    }

    @Override
    public double getOffset() {
        return offset;
    }

    public ZipOutputStream getOutputStream() {
        return zos;
    }

    public ExportProgressHelper getProgressHelper() {
        return progressHelper;
    }
}
