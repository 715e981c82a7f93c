/*
 * Downloads an instrument dataset in CRC-checked chunks on its own thread and hands each chunk to
 * a RawBinDownloader thread through the instrument's processing queue. The constructor fixes the
 * baud rate first and then the maximum chunk size, which on serial links depends on that rate.
 * run() starts the processor, downloads, records usage, stops the instrument download, waits for
 * the processor to exit and finally restores a raised baud rate. While each chunk is requested,
 * its size shrinks after a failure and grows after a success, and three failures in a row end the
 * download. Other threads poll progress and time remaining through the getters, which throw the
 * failure message once a download fails.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.logger2.Link;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.CRC16CCITT;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.utils.Timer;
import com.jalrivio.ruskin.database.sqlite.usage.RuskinInstrumentUsageManager;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.rsk.RawBinDownloader;
import com.jalrivio.ruskin.server.cervello.CervelloGPSDataDownloader;
import com.jalrivio.ruskin.server.cervello.PhysicalCervello;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.common.exceptions.RBRIllegalArgumentException;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;
import com.jalrivio.ruskin.server.transports.RS232Transport;

import java.util.Objects;

import org.apache.log4j.Logger;

public class L2DataDownloadThread extends Thread implements IL2DownloadThread
{
    private static final Logger LOG = Logger.getLogger(L2DataDownloadThread.class);

    protected final ICoreInstrument instrument;
    protected final DownloadProperties properties;
    /**
     * Times each chunk request so the per-chunk and running-average transfer speeds can be logged.
     */
    protected final Timer timer = new Timer();

    /**
     * Target seconds per chunk, used both to size serial chunks and to estimate the time
     * remaining.
     */
    protected static final double CHUNK_TRANSFER_TIME = 0.5;
    protected final int maximumChunkSize;

    /**
     * Thrown to callers by the progress getters after a failure, and replaced with a
     * percent-complete message when a chunk runs out of retries.
     */
    protected String failureMessage = "unknown failure";
    /**
     * A fraction from 0 to 1 despite the name, since the log multiplies it by 100.
     */
    protected double downloadProgressPercent = 0;
    protected double timeElapsed = 0;
    protected long datasetByteSize = 0;
    protected int numberOfChannels = 0;
    protected int downloadProgressBytes = 0; // how many bytes we have downloaded so far
    /**
     * Stays at Integer.MAX_VALUE until an estimate exists, and returns to it whenever the
     * instrument is not downloading.
     */
    protected int downloadTimeRemaining = Integer.MAX_VALUE;
    protected long amountOfData = 0;
    protected long downloadStarted;
    protected boolean downloadFailed = false;
    protected RawBinDownloader downloader;

    /**
     * Volatile because shutdown and setDownloadFailed set it from other threads, and the download
     * loop checks it before every chunk.
     */
    protected volatile boolean stop = false;
    /**
     * Set when a getter has thrown the failure to a caller, and downloadDataset waits on it after
     * a failed download.
     */
    private volatile boolean notifiedUser = false;
    protected int chunkSize = 0;
    /**
     * The speed saved by increaseBaud so that revertBaud can restore it.
     */
    private int normalBaud = 19200;
    protected boolean baudRaised = false;
    /**
     * The effective link rate, passed to every chunk request and used to derive timeouts and the
     * serial chunk size.
     */
    protected int baud = 19200;
    /**
     * Counts the times the instrument is asked again for its data size on the last chunk, and it
     * is never reset.
     */
    protected int attemptMoreData = 0;
    protected int chunkCount = 0;
    /**
     * The running mean of bytes per second over all timed chunks.
     */
    protected double averageBPS = 0;

    public L2DataDownloadThread(ICoreInstrument instrument, DownloadProperties properties) {
        super(String.format("%s Dataset Download Thread", properties.getFileName()));
        this.instrument = instrument;
        this.properties = properties;

        // Seeds the initial time estimate and the final progress fraction, while doDownload asks
        // the instrument for the actual size.
        amountOfData = properties.getNumberOfBytesToDownload();

        //Get number of active channels
        for (L2RuskinChannel channel : instrument.getDescription().getChannels()) {
            // Transient channels are not counted, and the count sets the minimum CALBIN00_DATA
            // chunk size.
            if (!channel.isStatusTransient()) {
                numberOfChannels++;
            }
        }

        // On a fixed-rate serial link variable baud is switched off, so setupBaudRate will not try
        // to raise the speed.
        if(properties.supportsVariableBaudRates() && instrument.isFixedRateSerialLink()) {
            LOG.info(String.format("Port is at %d baud but the instrument reports %d: fixed-rate link, downloading without changing the baud rate", instrument.getTransport().getBaud(), instrument.getSerialConnectionSpeed()));
            properties.setSupportsVariableBaudRates(false);
        }
        
        // The baud rate must be known before setupMaximumChunkSize runs, because serial chunk
        // sizes are derived from it.
        baud = setupBaudRate();
        maximumChunkSize = setupMaximumChunkSize();
        chunkSize = maximumChunkSize;
    }

    /**
     * After a failure, waits until a getter has shown the failure to a caller. After a success,
     * waits until the processor has taken every queued chunk.
     */
    protected void downloadDataset(DownloadDatasetType type) {
        downloadFailed = !doDownload(type);

        if (downloadFailed) {
            waitForUserNotification();
        }
        else {
            waitForProcessingQueueToEmpty();
        }
    }

    private boolean doDownload(DownloadDatasetType type) {
        int attempt = 0;
        // An incremental download continues numbering after the last chunk stored for this type,
        // and any other download starts at 1.
        int chunk = properties.isIncremental()?properties.getLastChunkNumber(type)+1:1;

        chunkSize = maximumChunkSize;

        // normalize chunk size according to minimum parsable size
        if (chunkSize % getMinimumChunkSize(type) != 0) {
            chunkSize = chunkSize-(chunkSize%getMinimumChunkSize(type));
        }

        datasetByteSize = getAmountOfDataToDownload(type);  //might not be the actual amount of data we downloaded
        // A value of -1 means the size query failed with a communication error.
        if (datasetByteSize < 0) {
            LOG.error("Unable to read the amount of data to download from the instrument");
            instrument.setDownloadFailed(failureMessage);
            return false;
        }
        downloader.setDownloadSize(datasetByteSize);

        int previouslyDownloaded = properties.isIncremental()?properties.getNumBytesPreviousDownloaded(type):0;
        downloader.setPreviouslyDownloaded(previouslyDownloaded);        
        // Must be computed before the next line overwrites the progress, so it is true on this
        // thread's first dataset or on any incremental download.
        boolean isFirstChunkOfDownload = downloadProgressBytes == 0 || properties.isIncremental();
        // Chunk requests use the progress as their byte offset, so an incremental download resumes
        // after the bytes it already has.
        downloadProgressBytes = previouslyDownloaded;

        // The limit can grow inside the loop when updateAmountOfDataToDownload finds more data.
        while (downloadProgressBytes < datasetByteSize) {
            if (!instrument.isDownloading() || stop) {
                LOG.info(String.format("Download was requested to stop.  User request = %s", Boolean.toString(!instrument.isDownloading())));
                return false;
            }

            // Three consecutive failures of the same chunk end the download, and the counter
            // resets after each success.
            if (attempt >= 3) {
                failureMessage = String.format(Messages.L2DataDownloadThread_DOWNLOAD_PROGRESS_FAILURE_MESSAGE, (downloadProgressPercent *100));
                instrument.setDownloadFailed(failureMessage);
                LOG.error(String.format("Failed to download chunk %d after %d attempts", chunk, attempt));
                return false;
            }

            if (downloadAndQueueChunk(type, attempt, chunk, isFirstChunkOfDownload)) {

                // chunkSize is the size just requested, because updateChunkSize already clamped it
                // to the bytes remaining.
                downloadProgressBytes += chunkSize;
                attempt = 0;            // reset counter
                isFirstChunkOfDownload = false;
                chunk++;

            } else {

                //check if we have failed and if it's the first time, try to download a chunk and see if it fails
                //if it downloads, it's probably has nothing to do with the instrument
                if (downloadProgressBytes == 0)
                    downloadTestChunk(type);

                attempt++;
            }
        }
        // GPS data is added only after every chunk has been queued.
        getGPSDataFromCervello();

        if (downloadProgressBytes >= datasetByteSize) {
            return true;
        }
        return false;
    }

    /**
     * Runs only for instruments the manager lists as cervello instruments, and first waits for any
     * GPS download the cervello already has in progress.
     */
    private boolean getGPSDataFromCervello() {

        if (!RBRManager.getInstance().isCervelloInstrument(instrument.getInstrumentName()))
            return false; // NO GPS INFO NEED TO BE GRABED
        PhysicalCervello cervello = RBRManager.getInstance().getCervello();
        if (cervello == null) {
            LOG.warn("Instrument is connected through the cervello passthrough but we do not have an active connection to the cervello.. cannot grab GPS data.");
            return false;
        }

        LOG.info("Cervello detected.. attempting to grab GPS data.");
        CervelloGPSDataDownloader gpsDownloader = new CervelloGPSDataDownloader(cervello, downloader.getRskFile());
        int gpsRetryCounter = 0;
        // Polls once a second and ignores interrupts. Once the counter reaches 30, i.e. after
        // about 30 s, it gives up without downloading.
        while (cervello.isDownloading() && gpsRetryCounter <= 30) {
            try {
                LOG.info("Cervello is currently being used to download GPS data for the winch file... waiting.");
                Thread.sleep(1000);
                gpsRetryCounter++;
            } catch (InterruptedException ex) {

            }
        }
        if (gpsRetryCounter >= 30) {
            LOG.warn("Cervello has been in use for 30s, unable to append gps data to downloaded file.");
            return false;
        }
        LOG.info("Starting GPS download process for instrument...");
        gpsDownloader.download();
        return true;


    }

    /**
     * Updates progress, may extend the dataset size, adjusts the chunk size and then derives the
     * timeout from that adjusted size, so this order must be kept.
     */
    private boolean downloadAndQueueChunk(DownloadDatasetType type, int attempt, int chunk, boolean isFirstChunkOfDownload) {
        try {

            updateProgress();
            updateAmountOfDataToDownload(type);
            LOG.info(String.format("Attempting to get chunk %d of size %d from instrument. Attempt number %d", chunk, chunkSize, attempt + 1));

            // updateChunkSize is the left operand so it always runs. A changed size, a retry or a
            // first chunk all make the request count as a resend.
            boolean failedLastAttempt = updateChunkSize(attempt, type) || attempt > 0 || isFirstChunkOfDownload;

            long timeout = Math.max(getExpectedTimeout(chunkSize), instrument.getMinimumTimeoutForDownload());

            char[] data = getNextChunkFromInstrument(type, (int) timeout, failedLastAttempt);

            queueChunk(type, chunk, data);
            return true;
        } catch (InterruptedException | InstrCommException | IllegalArgumentException e) {
            LOG.error(String.format("Failed to download part %d with size of %d. %s", chunk, chunkSize, e.getMessage()));
            return false;
        }
    }

    /**
     * Reads one minimum-size block at a fixed offset with the resend flag set, to see whether the
     * link works at all.
     */
    protected boolean downloadTestChunk(DownloadDatasetType type) {

        boolean success = false;

        int numberOfBytes = getMinimumChunkSize(type);
        int offset = 10;

        try {
            LOG.warn(String.format("Attempting to fix download issue by downloading %d bytes from offset %d", numberOfBytes, offset));
            long timeout = Math.max(getExpectedTimeout(numberOfBytes), instrument.getMinimumTimeoutForDownload());
            char[] data = instrument.downloadCharArray(type.getDataset(), offset, numberOfBytes ,(int) timeout, baud , true);
            success = data != null && data.length > 0;
            if(success)
            {
                LOG.warn("Download issue has been resolved. We can now continue to download....");
            }

        } catch (InstrCommException | IllegalArgumentException e) {
            LOG.error("Unsuccessful at fixing the download issue");
        }

        return success;
    }

    /**
     * Runs before the caller advances the progress, so the queued chunk records the offset where
     * it starts.
     */
    private void queueChunk(DownloadDatasetType type, int chunk, char[] data) throws InterruptedException {
        validateChunkData(data);
        byte[] processingBytes = new byte[data.length-2];
        // The last two chars are the CRC, and each remaining char is narrowed to its low 8 bits.
        for(int i=0; i < data.length-2; i++){ //Chop off CRC bytes as we don't need them anymore
            processingBytes[i] = (byte) data[i];
        }

        LOG.debug(String.format("Putting chunk %d in processing queue", chunk));
        instrument.getProcessingQueue().put(new TypedDataChunk(chunk, downloadProgressBytes, processingBytes, type));
    }

    protected void validateChunkData(char[] data) {
        Objects.requireNonNull(data, "Data from instrument is null.");
        // At least the two CRC bytes must be present, and a CRC mismatch is thrown as
        // IllegalArgumentException so the caller counts a failed attempt.
        if (data.length < 2) {
            throw new IllegalArgumentException("Data from instrument is too short.");
        }
        if (!CRC16CCITT.hasValidCRC(data)) {
            throw new IllegalArgumentException("Data from instrument fails CRC check.");
        }
    }

    /**
     * Requests chunkSize bytes starting at the current progress offset, and on a resend passes the
     * flag to the instrument and does not restart the timer.
     */
    protected char[] getNextChunkFromInstrument(DownloadDatasetType type, int timeout, boolean failedLastAttempt) throws InstrCommException {

        if(!failedLastAttempt) //Don't time the tread if we are resending (timer issues)
        {
            timer.start();
        }
        char[] data = instrument.downloadCharArray(type.getDataset(), downloadProgressBytes, chunkSize, timeout, baud, failedLastAttempt);
        timer.stop(); //this resets the timer every download, but we seemed happy with that being the case when we look at download speed
        if (data == null) {
            throw new InstrCommException("Data from instrument is null.");
        }

        // For example, 960 bytes in 600 ms is 1600 B/s, and at 10 bits per byte that is
        // 1600*10/1024 = 15.6 kbps.
        double bytesPerSecond = data.length/(timer.getElapsedMillis()/1000.0);
        double kbps = (bytesPerSecond*10)/1024.0d; //assuming 10 bits per bytes - we should just log bytes per second and kbit's per second separately
        // Cumulative mean, e.g. an average of 1500 over two chunks and a new 1800 give (1800 +
        // 2*1500)/3 = 1600.
        averageBPS = chunkCount == 0 ? bytesPerSecond : (bytesPerSecond+(chunkCount*averageBPS))/(chunkCount+1.0);

        chunkCount++;

        LOG.debug(String.format("Downloaded %d bytes [%d]ms. Bitrate = %.2fkbps", data.length, (timer.getElapsedMillis()), kbps));
        LOG.debug(String.format("Average download speed %d BPS (%.2fkbps)",  (int)averageBPS, (averageBPS*10.0d)/1024.0d));

        return data;


    }

    protected long getAmountOfDataToDownload(DownloadDatasetType type) {
        long bytesToDownload = 0;
        try {
            bytesToDownload = instrument.getMemoryUsed(type);
        } catch (InstrCommException e) {
            LOG.error(e.getMessage());
            // Returns -1 as a sentinel. doDownload treats it as a failure, and
            // updateAmountOfDataToDownload ignores it because it never exceeds the current size.
            bytesToDownload = -1;
        }
        return bytesToDownload;
    }

    @Override
    public boolean getDownloadFailed() {
        return downloadFailed;
    }

    @Override
    public double getDownloadProgress() throws InstrCommException {
        //Report failure messages
        if(downloadFailed && instrument.isDownloading()) {
            notifiedUser = true;
            LOG.error("Download incomplete");
            throw new InstrCommException(failureMessage);
        }
        if(!instrument.isDownloading()) {
            downloadProgressPercent = 0;
        }

        return downloadProgressPercent;
    }

    /**
     * Reports the minimum chunk size that can be parsed by the processor if
     * we assume the chunk comes in at the beginning of the dataset.
     */
    protected int getMinimumChunkSize(DownloadDatasetType type) {
        switch (type) {
            case CALBIN00_EVENT:
                return 16;
            case CALBIN00_DATA:
                // Eight bytes plus four per non-transient channel, e.g. three channels give 20.
                return 8+(numberOfChannels*4);
            default:
                return 4;
        }
    }

    /**
     * Saves the current speed and sets baudRaised before switching, so revertBaud runs in run()
     * even if the switch fails. A transport without variable baud returns true with nothing
     * changed.
     */
    public boolean increaseBaud(){
        if(instrument.getTransport().supportsVariableBaud()) {
            //Save current baud rate to revert back to later
            normalBaud = instrument.getSerialConnectionSpeed();
            baudRaised = true;
            try{
                instrument.setSerialConnectionSpeed(instrument.getDescription().getMaxSupportedBaudRate());
                LOG.info("D/L Baud rate: " + ((RS232Transport)instrument.getTransport()).getBaud());
            }catch(RBRIllegalArgumentException e){
                LOG.error("Unable to switch Baud rate to maximal Baud rate for downloading. Continue at default rate.", e);
                return false;
            }catch(InstrCommException e){
                LOG.error("Unable to talk to logger", e);
                return false;
            }
            return true;
        }
        else {
            LOG.error("Transpor does not support vairableBaud so we are not increasing the baud");
            return true;
        }
    }

    /**
     * Grows the size by half, rounded up to a nonzero multiple of the minimum. Growth is skipped
     * when the current chunk would reach the end or the size is already at the maximum, e.g. 480
     * grows to 720, then 720 grows to 1080 and is capped at 960.
     */
    private boolean increaseChunkSize(DownloadDatasetType type) {
        int tempChunkSize = chunkSize + chunkSize / 2;

        while ((tempChunkSize % getMinimumChunkSize(type) != 0) || (tempChunkSize == 0)) {
            tempChunkSize++;
        }
        if ((downloadProgressBytes + chunkSize < datasetByteSize) && chunkSize != maximumChunkSize) {          //Not the first or last chunk of the download
            if (tempChunkSize > maximumChunkSize) { //tempchunksize > maximumChunkSize
                chunkSize = maximumChunkSize;
                // The new size never reaches past the end of the dataset.
                if (downloadProgressBytes + chunkSize > datasetByteSize) {
                    chunkSize = (int) (datasetByteSize - downloadProgressBytes);
                }
            } else {
                if (downloadProgressBytes + tempChunkSize > datasetByteSize) {
                    chunkSize = (int) (datasetByteSize - downloadProgressBytes);
                } else {
                    chunkSize = tempChunkSize;
                }
            }
        } else {
            return false;
        }

        LOG.error("INCREASING CHUNK SIZE: " + chunkSize);

        return true;
    }

    /**
     * Records a download event in the instrument usage database, and run() calls it whether or not
     * the download succeeded.
     */
    protected void recordInstrumentUsage(String serialID, long downloadStarted, long amountOfData, double timeElapsed)
    {
        RuskinInstrumentUsageManager.createDownloadEvent(serialID, downloadStarted, amountOfData, timeElapsed);
    }

    /**
     * Halves the size and then rounds up to a multiple of the minimum, e.g. 960 with a minimum of
     * 28 gives 480, which becomes 504.
     */
    private void reduceChunkSize(DownloadDatasetType type) {

        chunkSize /= 2;
        while (chunkSize % getMinimumChunkSize(type) != 0) {
            chunkSize++;
        }

        LOG.error("REDUCING CHUNK SIZE: " + chunkSize);
    }

    @Override
    public int reportDownloadSecondsRemaining() throws InstrCommException {
        //Report failure messages
        if (downloadFailed) {
            notifiedUser = true;
            LOG.error("Download failed");
            throw new InstrCommException(failureMessage);
        }
        if(!instrument.isDownloading()) {
            downloadTimeRemaining = Integer.MAX_VALUE;
        }

        return downloadTimeRemaining;
    }

    protected void resetDownloadProgress(){  //if the download is canceled by the user, or we fail in an unrecoverable way
        downloadProgressPercent = 0;   //don't give us the satisfaction of digging deeper into this if we failed.
        downloadTimeRemaining = 60*60; //and an hour for the time to make it a bit more evident.
    }

    public void revertBaud(){
        // Only an RS232 transport is switched back, and errors are logged instead of thrown.
        if(instrument.getTransport() instanceof RS232Transport){
            try {
                LOG.info("Reverting to baud: "+normalBaud);
                instrument.setSerialConnectionSpeed(normalBaud);
            }catch(RBRIllegalArgumentException e){
                LOG.error("Unable to switch Baud rate to maximal Baud rate for downloading. Continue at default rate.", e);
            }catch (InstrCommException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        else{
            LOG.error("Unable to change baud of non-RS232 transport");
        }
    }


    @Override
    public void run()
    {
        LOG.info("Start download. Bytes size: " + amountOfData);

        //set the buffer
        instrument.initializeDownloadBuffer();

        // start processing data as it comes in
        setupDataProcessor();

        // Seeded from the properties so the first time estimate has a size before the instrument
        // is asked.
        datasetByteSize = amountOfData;
        // This works out to one second per chunk, e.g. 96000 bytes in 960-byte chunks is
        // 96000*2/960*0.5 = 100 s.
        downloadTimeRemaining = (int)((amountOfData*2.0)/chunkSize*CHUNK_TRANSFER_TIME);
        downloadStarted = System.currentTimeMillis();

        downloadDatasets(properties);
        recordInstrumentUsage(instrument.getSerialID(), downloadStarted, amountOfData, timeElapsed);

        // if the download was interrupted
        if (!instrument.isDownloading()) {
            // The instrument no longer downloading means the download was cancelled or stopped, so
            // the processor is interrupted too.
            resetDownloadProgress();
            downloader.interrupt();
        }

        //unmask 100% complete when dataset 1 is finished
        downloadProgressPercent = (double)downloadProgressBytes/(double)amountOfData;

        long total = System.currentTimeMillis()-downloadStarted;

        instrument.stopDownload();  //call here and not before or we'll block the download thread while cleaning up

        // The instrument's download is stopped first, and then this blocks until the processor
        // thread exits.
        waitForProcessingThreadToFinish();

        LOG.info("*** DOWNLOAD THREAD FINISHED *** Problem: " + downloadFailed + ", total time = " + total + "ms");

        // Only a speed changed by increaseBaud is reverted.
        if (baudRaised) {
            revertBaud();
        }
    }

    /**
     * This version downloads only the raw binary dataset, and subclasses can override it to
     * download others.
     */
    protected void downloadDatasets(DownloadProperties properties){
        downloadDataset(DownloadDatasetType.RAWBIN00_DATA);
    }

    @Override
    public void setDownloadFailed() {
        // Also sets stop, so the download loop exits at its next check.
        downloadFailed = true;
        stop = true;
    }

    /**
     * Must run before doDownload, which with updateProgress reads sizes and counts from the
     * downloader.
     */
    protected void setupDataProcessor() {

        downloader = new RawBinDownloader(instrument, properties);
        downloader.start();
    }

    private void setFullSpeedDownload() {
        LOG.info("Increasing baud rate for download");
        // Called from the constructor, and a failed raise marks the download as failed.
        downloadFailed = !increaseBaud();

        if (downloadFailed) {
            LOG.error("Unable to increase baud rate for download");
        }
    }

    /**
     * Allows 10 bits per byte and doubles the result, in milliseconds, e.g. 960 bytes at 19200
     * baud take 500 ms and get a 1000 ms timeout.
     */
    protected long getExpectedTimeout(int numberOfBytes) {
        double bps = baud/10.0d;
        double expectedSeconds = (numberOfBytes/bps)*1000;
        expectedSeconds *= 2;
        return (long)expectedSeconds;
    }

    protected int setupMaximumChunkSize() {
        int maximumChunkSize;
        if (RuntimeOptions.isDeveloper()) {
            maximumChunkSize = RBRPreferences.getDownloadChunkSize();
        }
        else {
            switch (instrument.getLink()) {
                case USB:
                    maximumChunkSize = 68000;
                    break;
                case SERIAL:
                    // The number of bytes sent in CHUNK_TRANSFER_TIME at 10 bits per byte, e.g.
                    // 19200 baud gives 960.
                    maximumChunkSize =  (int) (CHUNK_TRANSFER_TIME * baud) / 10;
                    break;
                case WIFI:
                    maximumChunkSize = instrument.getOptimalWifiPacketSize();
                    break;
                case WIFI_WIFLY:
                    maximumChunkSize = 2400;
                    break;
                default:
                    maximumChunkSize =  (int) (CHUNK_TRANSFER_TIME * baud) / 10;
            }
        }

        return maximumChunkSize;
    }   

    private int setupBaudRate() {
        int baud = 1;

        // When variable baud is allowed on a serial link, the speed is raised and the resulting
        // speed read back. Otherwise the link type chooses the speed.
        if ((properties.supportsVariableBaudRates()) && instrument.getLink().isSerial()) {
            setFullSpeedDownload();
            baud = instrument.getSerialConnectionSpeed();
        }
        else {
            baud = setupConnectionSpeed();
        }
        return baud;
    }

    protected int setupConnectionSpeed() {
        int baud;

        switch (instrument.getLink()) {
        case USB:
            baud = instrument.getUSBConnectionSpeed();
            break;
        case SERIAL: 
            // Serial links raise the speed here only when the instrument asks for a full-speed
            // download.
            if (instrument.isFullSpeedDownload()) {
                setFullSpeedDownload();
            }
            baud = instrument.getSerialConnectionSpeed();
            break;
        case WIFI:
            baud = instrument.getWifiConnectionSpeed();
            break;
        case WIFI_WIFLY:
            baud = instrument.getSerialConnectionSpeed();
            break;
        default:
            baud = instrument.getSerialConnectionSpeed();
            break;
        }
        return baud;
    }

    @Override
    public void shutdown() {
        // The download loop sees the stop flag before its next chunk, and the instrument download
        // is stopped as well.
        synchronized (this) {
            stop = true;
        }
        if (instrument != null) {
            instrument.stopDownload();
        }
    }

    /**
     * If someone hit the sweet spot and didn't stop logging while downloading, it's not the end of the world, download any
     * data past what we thought was the end.
     */
    protected void updateAmountOfDataToDownload(DownloadDatasetType type) {
        /**
         * Only check if we're on the last chunk of a dataset, at most 5 times
         */
        if (baud >= 19200 && downloadProgressBytes + chunkSize == datasetByteSize ) {
            // The post-increment lets counts 0 to 4 through, giving five queries per thread.
            if(attemptMoreData++ >= 5)
            {
                return;
            }
            
            long newDataSize = getAmountOfDataToDownload(type);
            // The size only ever grows, so a failed query returning -1 changes nothing.
            if (newDataSize > datasetByteSize) {
                LOG.info("Found some extra data so lets download that too: " + (newDataSize - datasetByteSize));
                datasetByteSize = newDataSize;


            }
        }
    }

    /**
     * @return Flag to indicate that the next chunk will be different size to previous attempt
     */
    protected boolean updateChunkSize(int attempt, DownloadDatasetType type) {
        // Clamps the size to the bytes remaining, e.g. progress 9600, size 960 and total 10000
        // give 400 and a changed size.
        boolean sizeChanged = downloadProgressBytes + chunkSize > datasetByteSize;
        chunkSize = (int) (downloadProgressBytes + chunkSize > datasetByteSize?datasetByteSize - downloadProgressBytes:chunkSize);

        // A retry always halves the size. Otherwise it tries to grow, which cannot happen on the
        // last chunk because that chunk ends exactly at the total.
        if (attempt > 0) {
            reduceChunkSize(type);
            return true;
        }
        else {
            if(increaseChunkSize(type) || sizeChanged ) {
                return true;
            }
        }
        return false;
    }

    protected void updateProgress() {
        // The progress fraction comes from the processor's counts, not from the bytes this thread
        // has requested.
        downloadProgressPercent = downloader.getDownloadedBytes()/downloader.getTotalBytesToDownload();
        timeElapsed = ((double)System.currentTimeMillis() - (double)downloader.getProcessingStartTime())/1000.0;
        // Remaining fraction divided by the rate, e.g. 0.25 done in 20 s is 0.0125/s, which leaves
        // 0.75/0.0125 = 60 s.
        double dtr = ((1.0-downloadProgressPercent)/((downloadProgressPercent)/timeElapsed));
        // With nothing processed the rate is zero, so the one-second-per-chunk estimate plus the
        // elapsed time is used.
        if(downloader.getDownloadedBytes() == 0) {
            double downloadTimeElapsed = ((double)System.currentTimeMillis() - (double)downloadStarted)/1000.0;
            dtr = ((datasetByteSize*2.0)/chunkSize)*CHUNK_TRANSFER_TIME + downloadTimeElapsed;
        }
        downloadTimeRemaining = (int)(dtr);
        LOG.info(String.format("Current download progress = %.1f%% with an estimated time remaining of %ds.", downloadProgressPercent * 100, downloadTimeRemaining));
    }

    protected void waitForProcessingThreadToFinish() {
        LOG.info("Waiting for parsing thread to complete");
        // Polls every 100 ms, and an interrupt only restores the thread's interrupt flag.
        while (downloader.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void waitForProcessingQueueToEmpty() {
        // Returns once the processor has taken every queued chunk from the queue, polling every
        // 500 ms.
        while(!instrument.getProcessingQueue().isEmpty()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void waitForUserNotification() {
        // Returns only after getDownloadProgress or reportDownloadSecondsRemaining has thrown the
        // failure to a caller.
        while(!notifiedUser) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
