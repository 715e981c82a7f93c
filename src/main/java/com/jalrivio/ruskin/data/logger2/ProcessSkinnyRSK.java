package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.firmware.version.FirmwareVersion;
import com.jalrivio.ruskin.common.logger2.L2State;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.io.event.IOProgressEvent;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelMap;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.header.IHeaderParser;
import com.jalrivio.ruskin.data.logger2.header.L2HeaderParser;
import com.jalrivio.ruskin.data.logger2.revg.RevGProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.revg.header.L2RevGHeaderParser;
import com.jalrivio.ruskin.data.logger3.header.HeaderParser;
import com.jalrivio.ruskin.data.solo2.Solo2ProcessRawRSKData;
import com.jalrivio.ruskin.data.solo2.header.Solo2HeaderParser;
import com.jalrivio.ruskin.database.sqlite.LegacySkinnyDatasetManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rsk.EasyParseSkinnyProcessor;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

public class ProcessSkinnyRSK {
	/*******************************************************************************************************************
	 * Data Fields
	 ******************************************************************************************************************/
	private static final Logger LOG = Logger.getLogger(ProcessSkinnyRSK.class);
	private static final int SKINNY_DATASET_ID = 1;

	private final LegacySkinnyDatasetManager rsk;
	private final AbstractFileDataReader reader;
	private final DownloadProperties properties;

	private int[] recordedChannelIndices;
	IRSKProcessRawData dataProcessor;

	/*******************************************************************************************************************
	 * Constructors
	 ******************************************************************************************************************/
	public ProcessSkinnyRSK(final AbstractFileDataReader reader, final RskFile rsk) {
		this(reader, rsk, new DownloadProperties());
	}

	public ProcessSkinnyRSK(final AbstractFileDataReader reader, final RskFile rsk, final DownloadProperties properties) {
		this.properties = Objects.requireNonNull(properties, "properties cannot be null");
		// The cast assumes every RskFile passed in is a LegacySkinnyDatasetManager, and any other
		// type fails here with ClassCastException.
		this.rsk = (LegacySkinnyDatasetManager) rsk;
		this.reader = reader;
	}

	/*******************************************************************************************************************
	 * Methods
	 ******************************************************************************************************************/
	public void fill() {
		try {
			final DBType type = rsk.selectDBInfo().getType();
			// Non-Cervello files have their non-essential tables dropped before the tables are
			// rebuilt. Their schema is validated after initialization, whereas Cervello files get
			// a deployment initialized instead.
			if (!type.isCervello()) {
				rsk.dropNonEssentialTables();
			}

			final IHeaderParser headerParser = getHeaderParser();
			initializeChannels(headerParser);
			rsk.initializeTables(recordedChannelIndices, FilenameUtils.getFileNameFromPath(this.rsk.getDatasource()));

			if (type.isCervello()) {
				rsk.initializeDeployment(recordedChannelIndices);
			} else {
				rsk.validateSchema();
			}

			// The chunk count depends on the deployment ID, so this must run after the tables and
			// deployment are initialized.
			final int numberOfChunks = rsk.countNumberOfDownloadParts(rsk.getDeploymentID());

			// The reader may be null, in which case no progress events are sent.
			if (reader != null) {
				reader.notifyIOProgressListeners(new IOProgressEvent(reader, IOProgressEventType.L2_PARSING_RAW_DATA, Integer.toString(numberOfChunks)));
			}

			// initalize the skinny dataset
			rsk.initializeDataset(FilenameUtils.getFileNameFromPath(rsk.getDatasource()));

			// The last chunk's offset plus its length gives the total download size, e.g. offset
			// 4096 with 512 bytes yields 4608. Throws if numberOfChunks is 0 and selectChunk
			// returns null.
			final ChunkData lastChunk = rsk.selectChunk(numberOfChunks);
			final int sizeOfDownload = lastChunk.getOffset() + lastChunk.getData().length;

			properties.setFileName(FilenameUtils.getFileNameFromPath(rsk.getDatasource()));
			properties.setFilePath(rsk.getDatasource());
			properties.setLoggerStatus(L2State.UNKNOWN.getLoggerString());
			properties.setTimeOfDownload(System.currentTimeMillis());
			properties.setLoggerTimeDrift(0);
			properties.setNumberOfBytesToDownload(sizeOfDownload);

			final FirmwareType firmwareType = getFirmwareTypeFromHeader(headerParser);

			dataProcessor = getDataProcessor(firmwareType, rsk.isEasyParse());
			dataProcessor.setSizeOfDownload(sizeOfDownload);

			// parse the first chunk separately
			int chunkIndex = 1;
			// Chunk 1 is read through the download-data query under the skinny dataset ID, while
			// the rest use selectChunk by index. The final flag is true here only when the file
			// holds a single chunk.
			ChunkData nextDataChunk = rsk.selectDownloadDataChunk(SKINNY_DATASET_ID, chunkIndex++);
			dataProcessor.processChunk(SKINNY_DATASET_ID, nextDataChunk, numberOfChunks == 1);
			LOG.info("Finished parsing " + SKINNY_DATASET_ID + "/" + numberOfChunks);

			// chunkIndex starts at 2 after the first chunk, so every chunk from 2 to
			// numberOfChunks is processed exactly once, in order, and only the last gets
			// isLastChunk set.
			while (chunkIndex <= numberOfChunks) {

				final long t0 = System.currentTimeMillis();
				final boolean isLastChunk = chunkIndex == numberOfChunks;
				nextDataChunk = rsk.selectChunk(chunkIndex);
				dataProcessor.processChunk(1, nextDataChunk, isLastChunk);
				LOG.info(String.format("Finished parsing %d/%d : %d ms", chunkIndex, numberOfChunks, System.currentTimeMillis() - t0));
				chunkIndex++;
				if (reader != null) {
					reader.fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
				}
			}

			dataProcessor.writePreferencesToDB();
			dataProcessor.finish();
			setupDBType(properties, rsk);
		} catch (final Exception e) {
			LOG.error(e.getMessage(), e);
			// The warning dialog must be opened on the SWT UI thread, and syncExec blocks until
			// the user dismisses it before the exception is rethrown.
			Display.getDefault().syncExec(() -> {
				final MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.ICON_WARNING | SWT.OK);
				messageBox.setText("A data processing error has occurred");
				messageBox.setMessage(e.getMessage());
				messageBox.open();
			});

			// Rethrow exception so that the caller sees the failure
			throw e;
		}
	}

	/**
	 * Get a chunk of raw data from the RSK file
	 * 
	 * @param id - Chunk ID of the data to retrieve
	 * @return Byte array of chunk data (empty if none found)
	 */
	private byte[] getChunk(final int id) {
		// A deployment ID of -1 means it has not been loaded yet. It is fetched on first use so
		// that chunk lookups can work.
		if (rsk.getDeploymentID() == -1) {
			rsk.retrieveDeploymentID();
		}

		final ChunkData nextDataChunk = rsk.selectDownloadDataChunk(SKINNY_DATASET_ID, id);
		// A missing chunk yields an empty array rather than null, so callers can always read the
		// length.
		return nextDataChunk == null ? new byte[0] : nextDataChunk.getData();
	}

	/**
	 * Build a header parser for the header stored in the RSK file
	 * 
	 * @return header parser matching the header
	 */
	private IHeaderParser getHeaderParser() {
		// get all the chunks until we have a full header for indomito data
		int chunkId = 1;
		byte[] data = getChunk(chunkId++);
		// The first chunk is cleaned of erroneous event bytes before any parsing. Chunks appended
		// later are added raw.
		final byte[] headerBytes = ProcessRawRSKData.removeErroneousEventFromHeaderBytes(data);

		IHeaderParser headerParser = new HeaderParser(headerBytes);
		// header type 0 is the old header format
		if (headerParser.getHeaderType() == 0) {
			throw new IllegalArgumentException("This file contains an old header format which doesn't contain all information needed to recreate an RSK file.");
		}

		// This loop ends once a parser reports valid. If getHeaderLength() is null, the chunks run
		// out, or the parsers stay invalid with all header bytes present, an exception is thrown.
		while (!headerParser.isValid()) {
			if (headerParser.getHeaderLength() == null) {
				throw new IllegalArgumentException("The header length of this file could not be determined.");
			}
			if (headerParser.getHeaderLength() != null) {
				// The header spans more bytes than gathered so far, so the next chunk is appended
				// and parsing restarts on the longer buffer. An empty chunk from getChunk means
				// the file ends before the header does.
				if (data.length < headerParser.getHeaderLength().intValue()) {
					final byte[] loadCopy = getChunk(chunkId++);
					if (loadCopy.length == 0) {
						throw new IllegalArgumentException("This file ends before the end of its header.");
					}
					final byte[] newCopy = new byte[data.length + loadCopy.length];
					System.arraycopy(data, 0, newCopy, 0, data.length);
					System.arraycopy(loadCopy, 0, newCopy, data.length, loadCopy.length);
					data = newCopy;
					headerParser = new HeaderParser(data);
				} else {
					// With enough bytes present, the generic L2 parser is tried first so its
					// firmware type can select a Solo 2 or Rev G parser. Other types keep the L2
					// parser.
					headerParser = new L2HeaderParser(data);

					FirmwareType type = getFirmwareTypeFromHeader(headerParser);
					switch (type) {
						case SOLO_2:
							headerParser = new Solo2HeaderParser(data);
							break;
						case L2_REVG:
							headerParser = new L2RevGHeaderParser(data);
							break;
						default:
							break;
					}
					if (!headerParser.isValid() && headerParser.getHeaderLength() != null
							&& data.length >= headerParser.getHeaderLength().intValue()) {
						throw new IllegalArgumentException("The header in this file is not valid.");
					}
				}
			}
		}

		LOG.info(String.format("Using %s Header parser.", headerParser.getClass().getSimpleName()));
		return headerParser;
	}

	/**
	 * Get Channels from the given header
	 * 
	 * @param headerParser Header parser for the header
	 */
	private void initializeChannels(final IHeaderParser headerParser) {
		// determine what channels were recorded
		final ArrayList<Integer> recordedChannelIndicesList = new ArrayList<>();
		// Transient-status channels are excluded. Only the indices of the remaining channels are
		// passed on for table setup, in header order.
		for (final L2RuskinChannel channel : headerParser.getChannels()) {
			if (!channel.isStatusTransient()) {
				recordedChannelIndicesList.add(Integer.valueOf(channel.getIndex()));
			}
		}
		recordedChannelIndices = new int[recordedChannelIndicesList.size()];
		for (int i = 0; i < recordedChannelIndices.length; i++) {
			recordedChannelIndices[i] = recordedChannelIndicesList.get(i).intValue();
		}
	}

	/**
	 * Determine the {@link FirmwareType} of the device based on the current header
	 * 
	 * @param headerParser Header parser for the device header
	 * @return type of the device
	 */
	private FirmwareType getFirmwareTypeFromHeader(final IHeaderParser headerParser) {
		// figure out the firmware type and create the correct header processor
		FirmwareType firmwareType = headerParser.getFirmwareType();
		// The firmware type is inferred from the header only when it is absent or UNKNOWN. A known
		// value is returned unchanged.
		if (firmwareType == null || firmwareType.equals(FirmwareType.UNKNOWN)) {
			if (headerParser.getModel().contains(Model.RBRSOLO.getSearchString())) {
				// determine the Solo variant from its first known channel
				for (final L2RuskinChannel channel : headerParser.getChannels()) {
					// Only the first channel present in the L2 channel map decides the Solo
					// variant. The break after the switch stops the scan, and an unlisted key
					// falls back to SOLO_T.
					if (L2ChannelMap.getInstance().containsKey(channel.getTypeKey())) {
						final L2ChannelKeyEnum channelKey = L2ChannelKeyEnum.get(channel.getTypeKey());
						switch (channelKey) {
						case DISSOLVED_O2_SOLO:
							firmwareType = FirmwareType.SOLO_DO;
							break;
						case PRESSURE_SOLO:
							firmwareType = FirmwareType.SOLO_D;
							break;
						case PRESSURE_SOLO_TIDE:
							firmwareType = FirmwareType.SOLO_D_TIDE;
							break;
						case PRESSURE_SOLO_WAVE:
							firmwareType = FirmwareType.SOLO_D_WAVE;
							break;
						case PRESSURE_SOLO_10HZ:
							firmwareType = FirmwareType.SOLO_D_10HZ;
							break;
						case PRESSURE_SOLO_20HZ:
							firmwareType = FirmwareType.SOLO_D_20HZ;
							break;
						case PRESSURE_SOLO_40HZ:
							firmwareType = FirmwareType.SOLO_D_40HZ;
							break;
						case PRESSURE_SOLO_4HZ:
							firmwareType = FirmwareType.SOLO_D_4HZ;
							break;
						case TEMPERATURE_SOLO:
							firmwareType = FirmwareType.SOLO_T;
							break;
						default:
							firmwareType = FirmwareType.SOLO_T;
							break;
						}
						break;
					}
				}

			} else if (headerParser.getFirmwareVersion().isOlderThan(FirmwareVersion.of("10.000"))) {
				firmwareType = FirmwareType.L2_REV_C_EASY;
			} else {
				firmwareType = FirmwareType.L2;
			}
		}

		// If this is a Solo model and none of its channels are in the map, the type stays null and
		// becomes UNKNOWN.
		if (firmwareType == null) {
			return FirmwareType.UNKNOWN;
		}

		return firmwareType;
	}

	/**
	 * Get the {@link IRSKProcessRawData} based on the {@link FirmwareType} and 'easy parse' preferences
	 * 
	 * @param firmwareType {@link FirmwareType} to use
	 * @param isEasyParse if this file uses easy parsing or not
	 * @return {@link IRSKProcessRawData} that can parse the file
	 */
	private IRSKProcessRawData getDataProcessor(final FirmwareType firmwareType, final boolean isEasyParse) {
		// Based on header type, determine which data processor to use
		IRSKProcessRawData data;
		// Rev G and the listed L3/SL3/sensor types share one path that is chosen by the easy-parse
		// flag. Solo 2 has its own processor, and every other type, including UNKNOWN, uses
		// ProcessRawRSKData.
		switch (firmwareType) {
		case L2_REVG:
		case L3:
		case SL3:
		case SL3_SERIAL:
		case SL3_WINBONDMEMORY:
		case SL3_WINBONDMEMORY_SERIAL:
		case SL3_WB_RADIOMETER:
		case TRIDENTE_SENSOR:
		case QUADRANTE_SENSOR:
			// Revision G and Indomito devices are handled the same for skinny datasets
			if (isEasyParse) {
				data = new EasyParseSkinnyProcessor(rsk, SKINNY_DATASET_ID, properties, firmwareType.getTypeInteger(), null, "");
			} else {
				data = new RevGProcessRawRSKData(rsk, properties, Integer.valueOf(firmwareType.getTypeInteger()), null, "");
			}
			break;
		case SOLO_2:
			data = new Solo2ProcessRawRSKData(rsk, properties, Integer.valueOf(firmwareType.getTypeInteger()), null, "");
			break;
		case SOLO_D:
		case SOLO_D_10HZ:
		case SOLO_D_20HZ:
		case SOLO_T:
		case SOLO_D_TIDE:
		case SOLO_D_WAVE:
		case SOLO_DO:
		case SOLO_D_4HZ:
		case SOLO_D_40HZ:
		case UNKNOWN:
		default:
			data = new ProcessRawRSKData(rsk, properties, firmwareType.getTypeInteger(), null);
		}

		return data;
	}

	/**
	 * Ensure the {@link DBType} remains accurate after processing a file
	 * 
	 * @param properties properties of the current download
	 * @param rsk {@link RskFile} that is being actively parsed
	 */
	private void setupDBType(final DownloadProperties properties, final RskFile rsk) {
		// The FULL entry is removed and replaced with the DB type derived from the calibration
		// type in properties, so this must run after processing has filled those properties.
		rsk.removeDBInfo(DBType.FULL.getName());
		rsk.insertDBInfo(properties.getCalibrationType().toDbType());
	}
}
