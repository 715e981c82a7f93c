/*
 * Uploads the samples of an RSK dataset's reference pressure channel to the calibration database
 * in chunks of 5000, reporting progress to listeners. run picks the first channel that is both BPR
 * and pressure and returns silently if there is none. It then tells listeners the chunk count,
 * uploads, and disposes them. Each uploaded sample gets derived values and a scan id, numbered
 * from 1 across all chunks.
 */
package com.jalrivio.ruskin.data.files.upgrades;

import com.jalrivio.ruskin.common.files.upgrades.FileUpgradeListener;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.data.pcal.MensorDatabaseManager;
import com.jalrivio.ruskin.database.sqlite.pcal.PcalReferenceSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

public class UploadReferenceDataRunnable implements Runnable {

	private static final Logger LOG = Logger.getLogger(UploadReferenceDataRunnable.class);

	private static final int CHUNK_SIZE = 5000;

	private final RSKDataset dataset;
	private final List<FileUpgradeListener> listeners = new ArrayList<>();

	public UploadReferenceDataRunnable(RSKDataset rskDataset) {
		dataset = rskDataset;
	}
	
	public void addListener(FileUpgradeListener listener) {
		// Null listeners are ignored, so the notification loops never see null.
		Optional.ofNullable(listener).ifPresent(listeners::add);
	}

	private List<Sample> convertSampleDataToScan(List<Sample> samples, int scanId) {
		List<Sample> scans = new ArrayList<>();
		int currentScanId = scanId;
		for (Sample sample : samples) {
			Sample s = this.dataset.calculateDerivedSampleValues(sample);
			// Ids keep rising across chunks because the caller passes in the next free id.
			s.setId(currentScanId++);
			scans.add(s);
		}
		return scans;
	}

	private Optional<L2RuskinChannel> getParosReferenceChannel() {
		return dataset.getChannels().stream()
				.filter(IRuskinChannel::isBPRChannel)
				.filter(IRuskinChannel::isPressureChannel)
				.findFirst();
	}
	
	public void removeListener(FileUpgradeListener listener) {
		Optional.ofNullable(listener).ifPresent(listeners::remove);
	}

	@Override
	public void run() {
		Optional<L2RuskinChannel> referenceChannel = getParosReferenceChannel();
		if (referenceChannel.isEmpty()) {
			return;
		}
		
		// Integer division plus one: for example, 12000 samples give 2 + 1 = 3 chunks, covering
		// [0,5000), [5000,10000) and [10000,12000).
		int numberOfChunks = (dataset.getNSamples() / CHUNK_SIZE) + 1;
		listeners.forEach(listener -> listener.updateNumberOfChunksSize(numberOfChunks));
		uploadSamples(numberOfChunks, referenceChannel.get());
		// Listeners are disposed even when uploadSamples finds no samples, but not when no
		// reference channel exists.
		listeners.forEach(FileUpgradeListener::dispose);
	}

	private void uploadSamples(int numberOfChunks, L2RuskinChannel referenceChannel) {
		MensorDatabaseManager manager = MensorDatabaseManager.get();
		// Rows are tagged with the database id of the PAROS reference source.
		int sourceID = manager.getSourceID(PcalReferenceSource.PAROS.getName());
		int channelIndex = referenceChannel.getIndex();
		int scanId = 1;
		long startTime = this.dataset.getFirstSampleTime();
		long endtime = this.dataset.getLastSampleTime();
		List<Sample> samples = this.dataset.retrieveSamples(startTime, endtime);
		if (samples.isEmpty()) {
			LOG.warn("Found no reference samples to upload");
			return;
		}
		
		
		// index on samples
		int partitionStart = 0;
		// The first chunk is capped at the sample count, so small datasets don't overrun subList.
		int partitionEnd = Math.min(CHUNK_SIZE, samples.size());
		for (int i = 1; i <= numberOfChunks; i++) {
			List<Sample> partitionSamples = samples.subList(partitionStart, partitionEnd);
			List<Sample> scans = convertSampleDataToScan(partitionSamples, scanId);
			LOG.info(String.format("Uploading %s samples [%d...%d]", scans.size(), partitionStart, partitionEnd-1));
			scanId += scans.size();
			
			manager.uploadReferenceData(scans, sourceID, channelIndex);
			// Exactly one progress tick is sent per chunk, matching the count announced in run.
			listeners.forEach(FileUpgradeListener::updateProgress);
			partitionStart += CHUNK_SIZE;
			partitionEnd = Math.min(partitionStart + CHUNK_SIZE, samples.size());
		}
	}
	
}
