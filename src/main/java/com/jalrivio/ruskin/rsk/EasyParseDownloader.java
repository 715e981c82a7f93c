/*
 * Takes raw chunks from the instrument's processing queue and stores each one in the RSK file
 * under its dataset. Unless the download is incremental, each stored chunk is also parsed at once
 * by one lazily built easy-parse processor. initializeChannels fills the recorded and measured
 * index arrays from the instrument description. The loop stops on cancellation or a write failure,
 * and incremental downloads mark the file for reprocessing at the end.
 */
package com.jalrivio.ruskin.rsk;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.easyparse.EasyParseProcessRawRSKData;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class EasyParseDownloader extends RawBinDownloader {
	private static final Logger LOG = Logger.getLogger(EasyParseDownloader.class);

	/**
	 * Indices of channels that are both non-transient and measured, so always a subset of
	 * channelIndices.
	 */
	int[] measuredChannelIndices;

	public EasyParseDownloader(ICoreInstrument instr, DownloadProperties downloadProperties) {
		super(instr, downloadProperties);
	}
	
	@Override
	protected void initializeChannels() {
		L2RuskinChannel[] channels = instrument.getDescription().getChannels();
		List<Integer> recordedChannelIndicesList   = new ArrayList<>();
		List<Integer> measuredChannelIndicesList   = new ArrayList<>();

		for (L2RuskinChannel channel : channels) {
			// Transient-status channels go into neither array, and a measured channel is kept only
			// if it is also recorded.
			if (!channel.isStatusTransient()) {
				recordedChannelIndicesList.add(channel.getIndex());
				if (channel.isMeasured()) {
					measuredChannelIndicesList.add(channel.getIndex());
				}
			}
		}
		channelIndices = recordedChannelIndicesList.stream().mapToInt(Integer::intValue).toArray();
		measuredChannelIndices = measuredChannelIndicesList.stream().mapToInt(Integer::intValue).toArray();
	}

	@Override
	protected void setSpecializedDBType() { }
	
	@Override
	protected DownloadStatus download(String datasetLabel) {
			
			DownloadStatus r = new DownloadStatus(datasetLabel);

			waitForNextChunk();
			
			processedChunkCount = 0;
			// Testing the queue as well lets chunks still buffered after the instrument stops
			// downloading be drained.
			while((instrument.isDownloading() || (!instrument.getProcessingQueue().isEmpty())) && !instrument.wasDownloadCanceled()) {
				TypedDataChunk typedChunk = null;
				try {
					// The 500 ms limit makes the loop recheck the downloading and cancel flags
					// often; an interrupt is only logged and leaves a null chunk, which is
					// skipped.
					typedChunk = (TypedDataChunk) instrument.getProcessingQueue().poll(500, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					LOG.error(e.getMessage());
				}
				if(typedChunk == null) {
					continue;
				}
				timer.stop();
				LOG.debug("Chunk " + typedChunk.getIndex() + " obtained [" + timer.getElapsedMillis() + "ms]");

				// Chunks may arrive without a dataset label, so force them
				// to the label of the dataset currently being downloaded.
				if(Objects.isNull(typedChunk.getDatasetLabel())) {
					typedChunk.setDatasetLabel(datasetLabel);
				}

				// Write the data out to disk
				try {
					// A write failure marks the whole download failed and stops the loop, while a
					// parse failure below marks processing incomplete and carries on.
					insertChunk(rskFile.getDatasetId(typedChunk.getDatasetLabel()), typedChunk);
				}  catch (IOException e) {
					LOG.error(e.getMessage(), e);
					instrument.setDownloadFailed(e.getMessage());
					break;
				}

				// Incremental downloads only store chunks, so parsing and the progress counters
				// are skipped for them.
				if(properties.isIncremental()) {
					waitForNextChunk();
					continue;
				}

				// File format parsing
				try{
					// This looks up the dataset for the chunk's own label, the same one it was
					// stored under.
					int datasetId = rskFile.getDatasetId(typedChunk.getDatasetLabel());
					getProcessor(datasetId, instrument, properties, rskFile).processChunk(datasetId, typedChunk, sizeOfDownload );
				}catch(Exception e){
					LOG.error("Failed to parse data: " + e.getMessage());
					LOG.error("No longer going to parse data but still downloading. ");
					r.setProcessingIncomplete();
				}finally{
					// Runs even after a parse exception, so a processor that found an invalid
					// header is halted.
					if(processor != null && processor.hasInvalidHeader()) {
						processor.haltProcessing();
					}
				}

				// update the download progress to be used by monitoring thread
				processedBytes += typedChunk.getData().length;
				++processedChunkCount;

				waitForNextChunk();

			}
			
			if(properties.isIncremental()) {
				rskFile.markForReprocessing();
			}
			
			return r;
	}
		
	@Override
	protected BinaryProcessor getProcessor(int datasetId, ICoreInstrument instrument, DownloadProperties properties, RskFile rskFile) {
		// Built once, from the first parsed chunk's dataset id, and reused for all later chunks
		// whatever their dataset id.
		if (processor == null) {
			processor = new EasyParseProcessRawRSKData(rskFile, datasetId, properties,
					instrument.getDescription().getFirmwareType().getTypeInteger(),
					instrument.getDescription().getModelName());
		}
		return processor;
	}
	
	@Override
	protected void setupDBType() {
	}
}
