package com.jalrivio.ruskin.data.logger2;

import com.jalrivio.ruskin.data.dataset.IChannelType;
import com.jalrivio.ruskin.data.dataset.IRuskinChannel;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.event.IOProgressEventType;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.wave.L2Burst;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.ruskin.database.sqlite.datatypes.KwReference;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RSKDBReader extends AbstractFileDataReader
{
	private static final Logger LOG = Logger.getLogger(RSKDBReader.class);

	protected boolean isUsingDeploymentCalibrations = true;

	protected int[] storedChannelIndicesIncludingWaves;


	public void storeTideAndWaveData()
	{
		long t0 = System.currentTimeMillis();
		LOG.info("Calculating tide and wave statistics");

		// Tide sampling takes a separate per-sample path, and the burst loop below is skipped.
		if (dataset.hasTideSampling())
		{
			storeTideData();
			return;
		}

		fireIOProgress(IOProgressEventType.WRITING_WAVE_DATA);
		final List<Sample> wavedata = new ArrayList<>();
		final List<Integer> waveindices = new ArrayList<>();
		final List<IL2Event> events = dataset.retrieveAllWaveEvents();

		int burstwindowsize = -1;
		burstwindowsize = events.size();

		// Position of the first pressure channel among the engineering types
		int pressureChannelIndex = 0;
		for (final IChannelType type : dataset.getEngineeringTypes())
		{
			if (type.isPressureChannel())
			{
				break;
			}
			++pressureChannelIndex;
		}

		for (final L2RuskinChannel channel : dataset.getChannels())
		{
			if (channel.isTidalSlopeChannel() || channel.isWaveChannel())
			{
				waveindices.add(channel.getIndex());
			}
		}

		// Progress is reported once every hundredth of the bursts, or on every burst when there
		// are 100 or fewer. For example, 2500 bursts gives a step of 25.
		final int sendMessageSample = burstwindowsize > 100 ? burstwindowsize / 100 : 1;

		fireIOProgress(IOProgressEventType.READING_WAVE_DATA);
		for (int i = 0; i < burstwindowsize; ++i)
		{
			this.setProgress(i * 100 / burstwindowsize);

			// Wave results are flushed to the file in batches at each progress step, so the buffer
			// holds only one step's worth of bursts. The flush at i == 0 sees an empty list and
			// writes nothing.
			if (i % sendMessageSample == 0)
			{
				fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
				LOG.info(String.format("Processed %d/%d bursts", i, burstwindowsize));
				writeTideAndWaveDataToDB(wavedata, waveindices);
				wavedata.clear();
			}

			final long start = events.get(i)
					.getTime();
			// A burst ends one millisecond before the next event starts. The last burst has no
			// following event, so it is given one bursting interval from its start.
			final long end = i + 1 < burstwindowsize ? events.get(i + 1)
					.getTime() - 1 : (start + dataset.getBurstingInterval());
			L2Burst burst = retrieveBurstForTimeRange(events.get(i)
					.getScheduleId(), pressureChannelIndex, start, end);
			wavedata.add(getWaveData(events.get(i)
					.getScheduleId(), burst));
		}
		LOG.info(String.format("Processed total of %d bursts", burstwindowsize));
		LOG.info(String.format("Reprocess Data took %d milliseconds", System.currentTimeMillis() - t0));

		// Writes whatever is left in the buffer after the last batch flush.
		writeTideAndWaveDataToDB(wavedata, waveindices);
	}

	private void storeTideData()
	{
		fireIOProgress(IOProgressEventType.WRITING_WAVE_DATA);

		final List<Sample> data = new ArrayList<>();
		final List<Integer> channelIndices = dataset.getChannels()
				.stream()
				.filter(IRuskinChannel::isTidalSlopeChannel)
				.map(L2RuskinChannel::getIndex)
				.collect(Collectors.toList());
		final int scheduleId = dataset.getTideOrWaveScheduleId();
		final List<Sample> samples = getRskFile().selectSampleData(scheduleId, storedChannelIndicesIncludingWaves);

		final int sampleCount = samples.size();

		for (int i = 0; i < sampleCount; i++)
		{
			// The tide value is computed from each stored sample's timestamp only, so the sample
			// values are not read here.
			data.add(getTideData(scheduleId, samples.get(i)
					.getTimestamp()));

			// The percentage is computed in double, then truncated, and is sent only when it
			// grows. This keeps the number of events to at most about 100, whatever the sample
			// count.
			final int progress = (int) ((i / (double) sampleCount) * 100);
			if (progress > getProgress())
			{
				setProgress(progress);
				fireIOProgress(IOProgressEventType.L2_PERFORM_WORK);
				LOG.info(String.format("Processed %d/%d samples", i, sampleCount));
			}
		}

		writeTideAndWaveDataToDB(data, channelIndices);
	}

	public void updateDeploymentComment(final int datasetId, final String comment)
	{
		if (getRskFile() == null)
		{
			FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
			return;
		}

		getRskFile().updateDeploymentComment(datasetId, comment);
	}

	public void updateParametersInRSK(final L2Parameters parameters)
	{
		if (getRskFile() == null)
		{
			FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
			return;
		}
		// The parameters are written first, then reloaded, and only then is the data reprocessed,
		// so that reprocessing uses the new values.
		insertParametersInRSK(dataset.getId(), parameters);
		populateParameters();
		reprocessData();
	}

	public void updateRegion(final Region region)
	{
		if (getRskFile() == null)
		{
			FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
			return;
		}

		getRskFile().updateRegion(region);
	}

	public void useDeploymentCalibrations()
	{
		if (getRskFile() == null)
		{
			FileUtilities.showFileNotFoundErrorMessage(dataset.getFileFullPath());
			return;
		}

		final IL2Calibration[] deploymentCalibrations = retrieveDeploymentCalibrationsSQL();

		final Integer[] calibrationIndecies = getRskFile().selectDeploymentCalibration(dataset.getInstrumentId());

		// Calibration slots are numbered from 1 in the file, while the index array and the
		// channels are read from 0. The loop assumes that the index array and the dataset channels
		// are at least as long as the calibration array.
		for (int i = 1; i <= deploymentCalibrations.length; i++)
		{
			getRskFile().updateDeploymentCalibration(dataset.getId(), i, calibrationIndecies[i - 1]);
			dataset.getChannel(i - 1)
			.setCalibration(deploymentCalibrations[i - 1]);
		}

		isUsingDeploymentCalibrations = true;
	}

	private void writeTideAndWaveDataToDB(final List<Sample> samples, final List<Integer> channelIndices)
	{
		// An empty batch is skipped so that no update is issued for it.
		if (samples.isEmpty())
		{
			return;
		}
		final long t0 = System.currentTimeMillis();
		getRskFile().updateSampleDataMap(samples, channelIndices);
		LOG.info(String.format("Writing Tide and Wave data took %d milliseconds", System.currentTimeMillis() - t0));
	}

	public double getOffsetFromUTC()
	{
		return getRskFile().getOffsetFromUTC();
	}

	public boolean hasDataInDownloadsTable(final int datasetId)
	{
		return getRskFile().hasDataInDownloadsTable(datasetId);
	}

	public boolean hasL2Errors(final int datasetId)
	{
		// True when any error row returned for the dataset is non-null. A list holding only nulls
		// counts as no errors.
		return getRskFile().selectErrors(datasetId).stream().anyMatch(Objects::nonNull);
	}

	public String getGeoLocationJsonData(final int datasetId)
	{
		return getRskFile().getGeoLocationJsonData(datasetId);
	}

	public boolean tableExists(final String table)
	{
		return getRskFile().tableExists(table);
	}

	private void validateSchema()
	{
		getRskFile().validateSchema();
	}

	public void addKwReferences(List<KwReference> sources)
	{
		getRskFile().addPcalKwReferences(sources);
	}

	public List<KwReference> getKwReferences()
	{
		return getRskFile().getKwReferences();
	}
}
