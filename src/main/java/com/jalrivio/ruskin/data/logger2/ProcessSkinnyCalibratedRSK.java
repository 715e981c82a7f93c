/*
 * Turns the raw logger chunks held in a SkinnyFile into stored samples and events. fill picks a
 * header parser from the header chunk and works out which channel indices are recorded. It then
 * sets up a deployment and an EasyParse processor, and feeds that processor the header, data and
 * event chunks, in an order set by the waves flag, before calling finish. The static chunk loops
 * read chunks back from the file in batches of about 68000 bytes and report progress through the
 * reader when one is given. Other callers can reuse those loops with their own processor.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.easyparse.EasyParseProcessSkinnyRSKData;
import com.jalrivio.ruskin.data.logger2.easyparse.IRSKEasyParseProcessRawData;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.header.L2HeaderParser;
import com.jalrivio.ruskin.data.logger2.revg.header.L2RevGHeaderParser;
import com.jalrivio.ruskin.data.logger3.header.HeaderParser;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.SkinnyFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rcp.l10n.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessSkinnyCalibratedRSK {

  private static final Logger LOG = Logger.getLogger(ProcessSkinnyCalibratedRSK.class);

  /**
   * Dataset id that fill gives to the EasyParse processor; the chunk loops are given the
   * deployment id instead.
   */
  private static final int DEFAULT_DATASET_ID = 1;

  protected final SkinnyFile skinnyRsk;
  protected final AbstractFileDataReader reader;
  
  /**
   * Header indices of each non-transient channel, in header order. initializeChannels sets this
   * and fill reads it, so it only holds values once fill has parsed a header.
   */
  private int[] recordedChannelIndices;
  /**
   * Subset of recordedChannelIndices whose channels are also measured.
   */
  private int[] recordedMeasuredChannelIndices;

  /**
   * Built in fill and shared by the header, data and event passes, so its stored-sample count
   * grows across all three.
   */
  private IRSKEasyParseProcessRawData dataProcessor;

  /**
   * Size limit given to selectDownloadChunks on each Gen4 query.
   */
  private static final int MAX_DATA_SIZE = 1_000_000;

  /**
   * Constructor
   */
  public ProcessSkinnyCalibratedRSK(AbstractFileDataReader reader, SkinnyFile rskFile) {
    this.reader = reader;
    this.skinnyRsk = rskFile;
  }

  /**
   * Parse header chunk to get proper header instance.
   */
  private IHeaderParser getHeaderParser(ChunkData headerChunk) {
    // fill calls this first, so a missing header is rejected before any table is dropped or
    // deployment created.
    if (headerChunk == null) {
      LOG.error("No header data to parse");
      throw new IllegalArgumentException(Messages.ProcessSkinnyCalibratedRSK_ERROR_HEADER_MISSING);
    }

    IHeaderParser headerParser = new HeaderParser(headerChunk.getData());

    // Header types 0 and anything other than 1 are rejected. A type-1 header that the generic
    // parser reports as invalid is read again as an L2 header. If that L2 header names RevG
    // firmware, it is read a third time with the RevG parser. A valid generic parser is returned
    // unchanged.
    if (headerParser.getHeaderType() == 0) {
      throw new IllegalArgumentException(Messages.ProcessSkinnyCalibratedRSK_ERROR_HEADER_OLD);
    } else if (headerParser.getHeaderType() != 1) {
      throw new IllegalArgumentException(Messages.ProcessSkinnyCalibratedRSK_ERROR_HEADER_NEW);
    } else {
      if (!headerParser.isValid()) {
        headerParser = new L2HeaderParser(headerChunk.getData());

        // RevG.
        if (FirmwareType.L2_REVG.equals(headerParser.getFirmwareType())) {
          headerParser = new L2RevGHeaderParser(headerChunk.getData());
        }
      }
    }

    return headerParser;
  }

  /**
   * Use data downloaded from logger to fill the SQLite database.
   * 
   * @throws RBRFileException
   */
  public void fill(ChunkData headerChunk) throws RBRFileException {
    IHeaderParser headerParser = getHeaderParser(headerChunk);

    final int datasetId = DEFAULT_DATASET_ID;

    DBType type = skinnyRsk.selectDBInfo().getType();

    // Remove any tables we don't need.
    if (!type.isCervello()) {
      skinnyRsk.dropNonEssentialTables();
    }

    // Channel indices must be known before the deployment is created and the processor is built,
    // since both receive them.
    initializeChannels(headerParser);

    String datasetName = skinnyRsk.getDatasource();

    // Automatically create deployment.
    skinnyRsk.initializeDeployment(recordedChannelIndices);
    final int deploymentId = skinnyRsk.getDeploymentID();

    dataProcessor = new EasyParseProcessSkinnyRSKData(skinnyRsk, datasetId, headerParser,
        recordedChannelIndices, recordedMeasuredChannelIndices);
    // The header goes through the processor before any data or event chunk. It is passed as a
    // CALBIN00_HEADER chunk at offset 0, and its total size is its own length.
    dataProcessor.processChunk(deploymentId, new TypedDataChunk(datasetName, "", 0,
        headerChunk.getData(), DownloadDatasetType.CALBIN00_HEADER), headerChunk.getData().length);

    // With waves enabled, events are processed before data; otherwise data comes first. Both
    // passes share dataProcessor, and the deployment id is passed where the loops take a dataset
    // id.
    if (headerParser.isWavesEnabled()) {
      // Process events first.
      ProcessSkinnyCalibratedRSK.processEventChunks(deploymentId, skinnyRsk, reader, dataProcessor);
      ProcessSkinnyCalibratedRSK.processDataChunks(deploymentId, skinnyRsk, reader, dataProcessor);
    } else {
      // Process data first.
      ProcessSkinnyCalibratedRSK.processDataChunks(deploymentId, skinnyRsk, reader, dataProcessor);
      ProcessSkinnyCalibratedRSK.processEventChunks(deploymentId, skinnyRsk, reader, dataProcessor);
    }

    // finish runs only after both passes. The DB info row, with the EPDESKTOP type and a fixed
    // version, is written last.
    dataProcessor.finish();

    skinnyRsk.insertDBInfo(DBType.EPDESKTOP.getName(), DBVersion.V_2_18_2.toString());
  }

  /**
   * Initializes {@link L2RuskinChannel} instances.
   */
  private void initializeChannels(IHeaderParser headerParser) {
    // A channel is recorded unless its status is transient, and measured channels are picked only
    // among recorded ones. For example, channels 1, 2 and 3, where 2 is transient and 2 and 3 are
    // measured, give recorded {1, 3} and measured {3}.
    L2RuskinChannel[] channels = headerParser.getChannels();
    ArrayList<Integer> recordedChannelIndices = new ArrayList<Integer>();
    ArrayList<Integer> recordedMeasuredChannelIndices = new ArrayList<Integer>();

    for (L2RuskinChannel channel : channels) {
      if (!channel.isStatusTransient()) {
        recordedChannelIndices.add(channel.getIndex());

        if (channel.isMeasured()) {
          recordedMeasuredChannelIndices.add(channel.getIndex());
        }
      }
    }

    this.recordedChannelIndices = recordedChannelIndices.stream().mapToInt((i) -> i).toArray();
    this.recordedMeasuredChannelIndices =
        recordedMeasuredChannelIndices.stream().mapToInt((i) -> i).toArray();
  }

  /**
   * Static method to process data chunks.
   */
  public static void processDataChunks(final int datasetId, RskFile rskFileManager,
      AbstractFileDataReader reader, IRSKEasyParseProcessRawData dataProcessor) {

    // With no chunks, or no last chunk found, the pass ends without a progress event or a
    // sample-size update.
    final int numberOfDataChunks = rskFileManager.countDownloadedDataChunks(datasetId);

    if (numberOfDataChunks == 0) {
      return;
    }

    ChunkData firstDataChunk = rskFileManager.selectDownloadDataChunk(datasetId, 1);
    ChunkData lastDataChunk = null;

    if (numberOfDataChunks == 1) {
      lastDataChunk = firstDataChunk;
    } else {
      lastDataChunk = rskFileManager.selectDownloadDataChunk(datasetId, numberOfDataChunks);
    }

    if (lastDataChunk == null) {
      return;
    }

    // Total byte size of the download, which every processChunks call receives. For example, a
    // last chunk at offset 159744 with 4096 bytes gives 163840.
    final int sizeOfDataDownload = lastDataChunk.getOffset() + lastDataChunk.getData().length;

    // Chunks per query, based on the first chunk's length: 68000 / 4096 gives 16.
    final int numberOfChunksToGetAtOneTime = 68000 / firstDataChunk.getData().length;

    // Total announced to listeners. With 40 chunks and 16 per batch it is 40 / 16 = 2 by integer
    // division. When one batch exceeds the chunk count, for example 10 chunks, the chunk count 10
    // is announced.
    final int effectiveDownloadSize = numberOfChunksToGetAtOneTime > numberOfDataChunks
        ? numberOfDataChunks
        : (numberOfDataChunks / numberOfChunksToGetAtOneTime);

    IOProgressEvent event = new IOProgressEvent(reader, IOProgressEventType.L2_PARSING_RAW_DATA,
        Integer.toString(effectiveDownloadSize));

    if (reader != null) {
      reader.notifyIOProgressListeners(event);
    }

    List<ChunkData> chunks = null;
    // Chunk numbers start at 1, so with 16 per batch the queries begin at chunks 1, 17, 33 and so
    // on, up to the chunk count.
    for (int i = 1; i <= numberOfDataChunks; i += numberOfChunksToGetAtOneTime) {

      // Retrieve the next batch of chunks.
      chunks = rskFileManager.selectDownloadDataChunks(datasetId, i, numberOfChunksToGetAtOneTime);
      // An empty batch is skipped without a progress tick.
      if (!chunks.isEmpty()) {
        dataProcessor.processChunks(datasetId, chunks, DownloadDatasetType.CALBIN00_DATA,
            sizeOfDataDownload);
        if (reader != null) {
          reader.fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
        }
      }
    }

    // Update deployment table too.
    int samplesParsed = dataProcessor.getNumberOfSamplesStored();
    rskFileManager.updateDeploymentSampleSize(samplesParsed);
  }

  /**
   * Processes data/event chunks of a Gen4 Logger.
   */
  public static void processGen4Chunks(final int datasetId, RskFile rskFileManager,
      AbstractFileDataReader reader, DownloadDatasetType type, String scheduleLabel,
      int scheduleId, Integer lastChunkOffset, IRSKEasyParseProcessRawData dataProcessor) {
    // The event type follows whether the chunks are data or events. The announced total is the
    // last chunk offset, not a chunk count.
    IOProgressEvent event =
        new IOProgressEvent(reader,
            type.isData() ? IOProgressEventType.L2_PARSING_RAW_DATA
                : IOProgressEventType.L2_PARSING_RAW_EVENTS,
            Integer.toString(lastChunkOffset));

    if (reader != null) {
      reader.notifyIOProgressListeners(event);
    }

    List<TypedDataChunk> chunks = null;

    int currentChunkOffset = 0;
    // Each query reads from currentChunkOffset onward. The next query starts one past the last
    // returned chunk's offset. An empty result returns at once and skips the sample-size update.
    while (currentChunkOffset <= lastChunkOffset) {
      chunks = rskFileManager.selectDownloadChunks(datasetId, scheduleId, type, currentChunkOffset,
          MAX_DATA_SIZE);
      if (chunks.isEmpty()) {
        return;
      }
      dataProcessor.processChunks(datasetId, scheduleLabel, type, chunks);
      currentChunkOffset = chunks.get(chunks.size() - 1).getOffset() + 1;
      if (reader != null) {
        reader.fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
        // Percentage of the last offset reached. For example, a next offset of 101 against a last
        // offset of 200 gives 50.
        reader.setProgress((int) ((currentChunkOffset * 100.0) / lastChunkOffset));
      }
    }

    // Only a data pass updates the deployment's sample size.
    if (type.isData()) {
      // Update deployment table too.
      int samplesParsed = dataProcessor.getNumberOfSamplesStored();
      rskFileManager.updateDeploymentSampleSize(samplesParsed);
    }
  }

  /**
   * Static method to process event chunks.
   */
  public static void processEventChunks(final int datasetId, RskFile rskFileManager,
      AbstractFileDataReader reader, IRSKEasyParseProcessRawData dataProcessor) {

    // Same batching and progress scheme as processDataChunks, but over event chunks tagged
    // CALBIN00_EVENT, with no sample-size update at the end.
    final int numberOfEventChunks = rskFileManager.countDownloadedEventChunks(datasetId);

    if (numberOfEventChunks == 0) {
      return;
    }

    ChunkData firstEventChunk = rskFileManager.selectDownloadedEventChunk(datasetId, 1);
    ChunkData lastEventChunk = null;

    if (numberOfEventChunks == 1) {
      lastEventChunk = firstEventChunk;
    } else {
      lastEventChunk = rskFileManager.selectDownloadedEventChunk(datasetId, numberOfEventChunks);
    }

    if (lastEventChunk == null) {
      return;
    }

    final int sizeOfEventDownload = lastEventChunk.getOffset() + lastEventChunk.getData().length;

    final int numberOfChunksToGetAtOneTime = 68000 / firstEventChunk.getData().length;

    final int effectiveDownloadSize = numberOfChunksToGetAtOneTime > numberOfEventChunks
        ? numberOfEventChunks
        : (numberOfEventChunks / numberOfChunksToGetAtOneTime);

    IOProgressEvent event = new IOProgressEvent(reader, IOProgressEventType.L2_PARSING_RAW_EVENTS,
        Integer.toString(effectiveDownloadSize));

    if (reader != null) {
      reader.notifyIOProgressListeners(event);
    }

    List<ChunkData> chunks = null;
    for (int i = 1; i <= numberOfEventChunks; i += numberOfChunksToGetAtOneTime) {

      // Retrieve the next batch of chunks.
      chunks =
          rskFileManager.selectDownloadEventChunks(datasetId, i, numberOfChunksToGetAtOneTime);
      if (!chunks.isEmpty()) {
        dataProcessor.processChunks(datasetId, chunks, DownloadDatasetType.CALBIN00_EVENT,
            sizeOfEventDownload);
        if (reader != null) {
          reader.fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
        }
      }
    }
  }
}
