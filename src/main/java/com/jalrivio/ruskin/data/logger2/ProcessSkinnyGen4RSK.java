/*
 * Fills a SkinnyFile from Gen4 logger chunks, using a Gen4DataParser in place of the parent's
 * header parsing and EasyParse processing. fill parses the Gen4 header, creates the dataset and
 * parser, and feeds the parser the META chunk. It then processes system events that belong to no
 * schedule, followed by each schedule's data and event chunks. When the file is an RskFileManager,
 * calibrations and sensors are then built from stored blobs. Last, the DB info is written and the
 * parser is finished. The inherited reader, when present, gets progress events along the way.
 */
package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.gen4.header.Gen4Header;
import com.jalrivio.ruskin.data.gen4.header.LoggerInfo;
import com.jalrivio.ruskin.data.gen4.header.parser.Gen4HeaderParser;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.database.sqlite.SkinnyFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.schedule.Schedule;
import com.jalrivio.ruskin.rcp.l10n.Messages;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorCalibrationCapture;
import com.jalrivio.ruskin.server.gen4.IntegratedSensorInventoryCapture;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Fills a SkinnyFile from downloaded Gen4 chunks.
 *
 */
public class ProcessSkinnyGen4RSK extends ProcessSkinnyCalibratedRSK {

  private static final Logger LOG = Logger.getLogger(ProcessSkinnyGen4RSK.class);

  /**
   * Hides the parent's constant, which has the same value; every query and parser call in this
   * class uses this one.
   */
  private static final int DEFAULT_DATASET_ID = 1;

  /**
   * Created in fill and shared by every chunk pass, so its stored-sample count grows across
   * schedules.
   */
  private Gen4DataParser parser;

  /**
   * Constructor for Gen4 processing
   */
  public ProcessSkinnyGen4RSK(AbstractFileDataReader reader, SkinnyFile rskFile) {
    super(reader, rskFile);
  }

  /**
   * Use data downloaded from logger to fill the SQLite database.
   * 
   * @throws RBRFileException
   */
  @Override
  public void fill(ChunkData headerChunk) throws RBRFileException {
    LOG.info("Filling GEN4 skinny file");
    Gen4Header header = this.getHeader(headerChunk);
    String datasetName = this.skinnyRsk.getDatasource();
    this.skinnyRsk.initializeDataset(datasetName);
    LoggerInfo loggerInfo = header.getLoggerInfo();
    int fwType = loggerInfo.getFwType().getTypeInteger();
    // The parser takes the firmware type number and model name from the header. The META chunk is
    // the header chunk's own bytes and is parsed before any event or schedule chunk.
    this.parser = new Gen4DataParser(this.skinnyRsk, DEFAULT_DATASET_ID, new DownloadProperties(),
        fwType, loggerInfo.getModelName());
    this.parser.parseMetaChunk(DEFAULT_DATASET_ID, headerChunk.getData());
    LOG.info("GEN4 skinny file - parsed META chunk");
    this.processSystemEvents();
    for (Schedule schedule : this.skinnyRsk.selectSchedules(DEFAULT_DATASET_ID)) {
      this.processSchedule(schedule);
    }
    SkinnyFile file = this.skinnyRsk;
    // Building calibrations and sensors needs an RskFileManager; other SkinnyFile types skip this
    // step.
    if (file instanceof RskFileManager) {
      RskFileManager manager = (RskFileManager) file;
      (new IntegratedSensorCalibrationCapture()).buildCalibrationsFromBlobs(manager, DEFAULT_DATASET_ID);
      (new IntegratedSensorInventoryCapture()).buildSensorsFromBlobs(manager, DEFAULT_DATASET_ID);
    }
    // Here the DB info is written before finish and carries no version.
    this.skinnyRsk.insertDBInfo(DBType.FULL.getName());
    this.parser.finish();
    LOG.info("GEN4 skinny file - complete");
  }

  /**
   * If schedule type is TS - wave sampling, use different strategy
   */
  private void processSchedule(Schedule schedule) {
    // A wave-sampling schedule has its events processed before its data, as the parent does when
    // waves are enabled.
    if (schedule.getMode().isWaveSampling()) {  // wave sampling: process events first
      this.processChunks(schedule, DownloadDatasetType.EVENTS);
      this.processChunks(schedule, DownloadDatasetType.DATA);
    } else {
      this.processChunks(schedule, DownloadDatasetType.DATA);
      this.processChunks(schedule, DownloadDatasetType.EVENTS);
    }
  }

  /**
   * 
   * @param schedule - schedule which we are handling
   * @param type - decides, if we are handling data or event chunks
   */
  private void processChunks(Schedule schedule, DownloadDatasetType type) {
    int scheduleId = schedule.getId();
    String scheduleLabel = schedule.getLabel();
    String exMsg = "GEN4 skinny - processing %s chunks for schedule: %d:%s";
    LOG.info(String.format(exMsg, type.toString(), scheduleId, scheduleLabel));
    // Last offsets are keyed by schedule label. A schedule with no entry has no chunks of this
    // type and returns before any progress event or sample-size update.
    Map<String, Integer> lastDataChunkOffsetMap = this.skinnyRsk.getLastChunkOffsetPerSchedule(DEFAULT_DATASET_ID, type);
    Integer lastChunkOffset = lastDataChunkOffsetMap.get(scheduleLabel);
    if (lastChunkOffset == null) {
      exMsg = "No bytes of type %s for schedule %d:%s";
      LOG.info(String.format(exMsg, type.toString(), scheduleId, scheduleLabel));
      return;
    }
    this.updateProgress();
    int currentChunkOffset = 0;
    List<TypedDataChunk> chunks = null;
    
    // Each query reads from currentChunkOffset with a limit of 68000. The next start is just past
    // the last chunk's bytes, so a last chunk at offset 136000 with 4096 bytes gives 140096. An
    // empty result breaks out but still updates the sample size.
    while (currentChunkOffset <= lastChunkOffset) {
      exMsg = "Reading %s chunks with offset from %d up to %d";
      LOG.debug(String.format(exMsg, new Object[]{scheduleLabel, currentChunkOffset, currentChunkOffset + 68000}));
      chunks = this.skinnyRsk.selectDownloadChunks(DEFAULT_DATASET_ID, scheduleId, type, currentChunkOffset, 68000);
    
      if (chunks.isEmpty()) {
        break;
      }
      
      exMsg = "Processing %s chunks with offset from %d - %d";
      LOG.debug(String.format(exMsg, scheduleLabel, currentChunkOffset, currentChunkOffset + chunks.size() - 1));
      this.parser.processChunks(DEFAULT_DATASET_ID, scheduleLabel, type, chunks);
      currentChunkOffset = getOffset(chunks);
      if (super.reader != null) {
        super.reader.fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
      }
    }
    // Set from the parser's total after each schedule pass, for data and for events alike.
    this.skinnyRsk.updateDeploymentSampleSize(this.parser.getNumberOfSamplesStored());
  }

  /**
   * Processes non-schedule related chunks of Gen4 data
   */
  private void processSystemEvents() {
    LOG.info("GEN4 skinny file - processing system event chunks");
    // Events that belong to no schedule are looked up under a null label; getOrDefault gives 0
    // when there are none.
    int lastChunkOffset = this.skinnyRsk
        .getLastChunkOffsetPerSchedule(DEFAULT_DATASET_ID, DownloadDatasetType.EVENTS)
        .getOrDefault(null, 0);
    ChunkData firstChunk = this.skinnyRsk.selectDownloadedEventChunk(DEFAULT_DATASET_ID, 1);
    ChunkData lastChunk = null;
    // A last offset of 0 reuses the first chunk as the last one. If no chunk is found either way,
    // nothing is processed.
    if (lastChunkOffset == 0) {
      lastChunk = firstChunk;
    } else {
      lastChunk = this.skinnyRsk.selectDownloadedEventChunk(DEFAULT_DATASET_ID, lastChunkOffset);
    }

    if (lastChunk == null) {
      return;
    }

    this.updateProgress();
    int currentOffset = 0;
    
    // Reads event chunks one at a time by offset, moving to one past each chunk's offset. Each
    // chunk is passed with -1L as the total size.
    while (currentOffset <= lastChunkOffset) {
      ChunkData chunk = this.skinnyRsk.selectDownloadedEventChunk(DEFAULT_DATASET_ID, currentOffset);
      this.parser.processChunk(DEFAULT_DATASET_ID, new TypedDataChunk(chunk.getIndex(), chunk.getOffset(), chunk.getData(), DownloadDatasetType.EVENTS), -1L);
      currentOffset = chunk.getOffset() + 1;
      if (super.reader != null) {
        super.reader.fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
      }
    }
  }

  /**
   * Parses chunk into Gen4Header
   */
  private Gen4Header getHeader(ChunkData headerChunk) throws RBRFileException {
    Objects.requireNonNull(headerChunk, Messages.ProcessSkinnyCalibratedRSK_ERROR_HEADER_MISSING);
    return Gen4HeaderParser.parseGen4Header(headerChunk.getData());
  }

  /**
   * Helper method to get the offset just past the last chunk's bytes
   * 
   * @param chunks list of chunks of the same type
   * @return offset of the last chunk in the list plus its data length
   */
  private int getOffset(List<TypedDataChunk> chunks) {
    TypedDataChunk lastChunk = chunks.get(chunks.size() - 1);
    // For example, offset 8192 plus 4096 bytes gives 12288.
    return lastChunk.getOffset() + lastChunk.getData().length;
  }
  
  /**
   * Sends event to IOProgressListener to show progress in download dialog 
   */
  private void updateProgress() {
    // Announces a total of 1 whatever the real chunk counts are.
    if (super.reader != null) {
      super.reader.notifyIOProgressListeners(
          new IOProgressEvent(reader, IOProgressEventType.L2_PARSING_RAW_DATA, Integer.toString(1)));
    }
  }
}
