/*
 * Uploads a logger's channel list and readings to the calibration service for the jobs whose time
 * range the samples fall into. The calls depend on order on one instance. First
 * retrieveCompletedJobsToUploadInstrumentReadings loads jobList. Next
 * parseInstrumentChannelsToCalibrationService registers channels and fills filteredChannelIndices.
 * Then parseInstrumentReadingsToCalibrationService runs once per chunk of samples, with
 * isFirstChunk true on the first chunk so that the jobs are filtered. The fields carry this state
 * between calls and nothing clears them, so a reused instance keeps earlier jobs, channels and
 * failures.
 */
package com.jalrivio.ruskin.calibration.service;

import com.jalrivio.ruskin.calibration.service.dto.InstrumentChannelDTO;
import com.jalrivio.ruskin.calibration.service.dto.InstrumentReadingDTO;
import com.jalrivio.ruskin.calibration.service.dto.JobDTO;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CalibrationService {

	private static final Logger LOG = Logger.getLogger(CalibrationService.class);
    /**
     * Indices of the channels whose readings are sent. This is one union across all jobs, so every
     * filtered job gets readings for every index in it.
     */
    Set<Integer> filteredChannelIndices = new HashSet<>();
	List<InstrumentChannelDTO> instrumentChannelList = new ArrayList<>();
    List<JobDTO> filteredJobList = new ArrayList<>();
    /**
     * Jobs where any chunk failed to save; a job in this set is never marked complete by this
     * instance.
     */
    Set<Integer> failedJobIds = new HashSet<>();
	List<JobDTO> jobList = new ArrayList<>();
	
	public void retrieveCompletedJobsToUploadInstrumentReadings(Integer instrumentSerialNo) {
		LOG.info("retrieveCompletedJobsToUploadInstrumentReadings{}");
		// Connection returns an empty list on failure, so a failed lookup leaves no jobs and
		// nothing is uploaded.
		jobList = Connection.retrieveCompletedJobsToUploadInstrumentReadings(instrumentSerialNo.toString());
	}
	
	public void parseInstrumentChannelsToCalibrationService(List<L2RuskinChannel> channels) {
		LOG.info("parseInstrumentChannelsToCalibrationService{}");
		for(JobDTO job: jobList) {
			// Channels are registered only for jobs with none registered yet. For other jobs,
			// the stored channel indices are still collected so their readings are uploaded.
			if(job.getInstrumentChannelCount() == 0) {
				filterChannels(channels,job.getInstrumentId(),job.getId());
			} else {
				for(L2RuskinChannel channel : channels) {
					if(channel.shouldBeStoredInTcal())
						filteredChannelIndices.add(channel.getIndex());
				}
			}
		}	
		// Channels for all newly registered jobs go out in a single request, and no request is
		// sent when no job needed registering.
		if(!instrumentChannelList.isEmpty())
			Connection.saveInstrumentChannels(instrumentChannelList);		
	}
	
	/**
	 * Keeps jobs whose end is strictly after the first sample, compared in UTC. A job ending at
	 * 10:00 is dropped when the first sample is at 10:00 or later.
	 */
	public void filterJobsByFirstSampleStartTime(long firstSampleTimeStamp) {
		for(JobDTO job: jobList) {
			if(job.getEndTime().isAfter(OffsetDateTime.ofInstant(Instant.ofEpochMilli(firstSampleTimeStamp), ZoneOffset.UTC)))
				filteredJobList.add(job);
		}
	}
	
    public void parseInstrumentReadingsToCalibrationService(List<Sample> samples, boolean isFirstChunk, boolean isLastChunk) {
    	
    	if(isFirstChunk) {
    		// The job filter comes from the first sample of the first chunk, so that chunk must
    		// not be empty.
    		filterJobsByFirstSampleStartTime(samples.get(0).getTimestamp());
    	}
    	    	
		for(JobDTO job: filteredJobList) {
			// For each job, keeps samples from start to end inclusive and makes one reading per
			// filtered channel. Readings that are NaN or infinite are skipped, so a sample with 3
			// channels and one NaN adds 2 readings.
			List<InstrumentReadingDTO> instrumentReadings = samples.parallelStream()
							.filter(sample -> !job.getStartTime().isAfter(OffsetDateTime.ofInstant(Instant.ofEpochMilli(sample.getTimestamp()), ZoneOffset.UTC))
							&& !job.getEndTime().isBefore(OffsetDateTime.ofInstant(Instant.ofEpochMilli(sample.getTimestamp()), ZoneOffset.UTC)))
							   .flatMap(sample -> filteredChannelIndices
									   .stream()
									   .filter(index -> Double.isFinite(sample.getReading(index))) 
									   .map(index -> new InstrumentReadingDTO(job.getInstrumentId(),
											   index.intValue(),sample.getReading(index.intValue()), job.getId(),
											   OffsetDateTime.ofInstant(Instant.ofEpochMilli(sample.getTimestamp()), ZoneOffset.UTC))
											   )
									   .collect(Collectors.toList())
									   .stream())
				   .collect(Collectors.toList());

			if(instrumentReadings.size() > 0) {
				LOG.info("transfering chunked instrument data to calibration-service START");
				// A false return records the job in failedJobIds, which blocks its completion mark
				// for this chunk and for every later one.
				if(!Connection.saveInstrumentReadings(instrumentReadings))
					failedJobIds.add(job.getId());
				// The job is marked uploaded once this chunk's last sample reaches or passes the
				// job end, or when no more chunks follow, unless a chunk of its readings failed to
				// save. This can repeat for later chunks that still hold readings for the job.
				if((!job.getEndTime().isAfter(OffsetDateTime.ofInstant(Instant.ofEpochMilli(samples.get(samples.size()-1).getTimestamp()), ZoneOffset.UTC))
						|| isLastChunk) && !failedJobIds.contains(job.getId())) {
					Connection.updateInstrumentReadingUploadStatus(job.getId(),job.getInstrumentId());
					LOG.info("transfering instrument data to calibration-service COMPLETE");
				}
				LOG.info("transfering chunked instrument data to calibration-service END");
			}
			else {
				LOG.info("Instrument data not available for the job");
			}
		}
			
    }
	
	  /**
	   * Builds one channel record, tagged with the instrument and job, for each channel flagged
	   * for storage, and records its index so the readings for that index are uploaded.
	   */
	  private void filterChannels(List<L2RuskinChannel> fullChannelList, int instrumentId, int jobId) {
	    	for(L2RuskinChannel channel : fullChannelList) {
	    		if(!channel.shouldBeStoredInTcal()) {
	    			continue;
	    		}
	    		InstrumentChannelDTO instrumentChannel = new InstrumentChannelDTO();
	    		instrumentChannel.setChannelIndex(channel.getIndex());
	    		instrumentChannel.setChannelKey(channel.getShortName());
	    		instrumentChannel.setChannelName(channel.getName());
	    		instrumentChannel.setInstrumentId(instrumentId);
	    		instrumentChannel.setJobId(jobId);
	    		instrumentChannelList.add(instrumentChannel);
	    		filteredChannelIndices.add(channel.getIndex());
	    	}
	    }
	

}
