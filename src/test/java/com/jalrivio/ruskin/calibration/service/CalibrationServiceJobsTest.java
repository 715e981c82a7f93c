package com.jalrivio.ruskin.calibration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.calibration.service.dto.JobDTO;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs listed by the calibration service, and which of them a dataset's readings belong to.
 */
public class CalibrationServiceJobsTest {

	private static final String JOBS = "[{\"id\":7,\"instrumentId\":42,\"instrumentChannelCount\":0,"
			+ "\"startTime\":\"2024-03-01T10:00:00Z\",\"endTime\":\"2024-03-01T12:00:00+01:00\",\"bath\":\"B2\"},"
			+ "{\"id\":8,\"instrumentId\":42,\"instrumentChannelCount\":3,"
			+ "\"startTime\":\"2024-03-02T10:00:00Z\",\"endTime\":\"2024-03-02T12:00:00Z\"},"
			+ "{\"id\":9,\"instrumentId\":42,\"endTime\":\"\"}]";

	@Test
	public void jobsAreReadWithTheirTimeWindow() throws Exception {
		List<JobDTO> jobs = new ObjectMapper().readValue(JOBS, new TypeReference<List<JobDTO>>() {
		});
		assertEquals(3, jobs.size());
		JobDTO job = jobs.get(0);
		assertEquals(7, job.getId());
		assertEquals(42, job.getInstrumentId());
		assertEquals(0, job.getInstrumentChannelCount());
		assertEquals(OffsetDateTime.of(2024, 3, 1, 11, 0, 0, 0, ZoneOffset.UTC).toInstant(), job.getEndTime().toInstant());
		assertNull(jobs.get(2).getStartTime());
		assertNull(jobs.get(2).getEndTime());
	}

	@Test
	public void onlyJobsEndingAfterTheFirstSampleAreKept() throws Exception {
		CalibrationService service = new CalibrationService();
		service.jobList = new ObjectMapper().readValue(JOBS, new TypeReference<List<JobDTO>>() {
		}).subList(0, 2);
		long firstSample = OffsetDateTime.of(2024, 3, 1, 11, 30, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
		service.filterJobsByFirstSampleStartTime(firstSample);
		assertEquals(1, service.filteredJobList.size());
		assertEquals(8, service.filteredJobList.get(0).getId());
	}
}
