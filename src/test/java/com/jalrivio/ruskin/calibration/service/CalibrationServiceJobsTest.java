package com.jalrivio.ruskin.calibration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.calibration.service.dto.JobDTO;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.model.sample.Sample;
import com.jalrivio.standin.StandInServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	/** The TCal download's upload of a job's readings to the calibration service (its stand-in). */
	@Test
	public void readingsOfACompleteJobAreUploaded(@TempDir Path dir) throws Exception {
		StandInServices services = StandInServices.start(dir, true);
		try {
			RBRPreferences.setCalibrationServiceEndpoint(services.url(StandInServices.Service.CALIBRATION));
			Path jobs = Files.createDirectories(dir.resolve("calibration/jobs"));
			Files.writeString(jobs.resolve("7.properties"), "instrumentSerial=204001\ninstrumentId=42\nstatus=complete\n"
					+ "startTime=2024-03-01T10\\:00\\:00Z\nendTime=2024-03-01T12\\:00\\:00Z\n");
			L2RuskinChannel temperature = L2RuskinChannel.createChannel(L2ChannelKeyEnum.TEMPERATURE.getKey());
			temperature.setIndex(1);
			List<Sample> samples = new ArrayList<>();
			for (int minute = 50; minute < 230; minute += 60) {
				Sample sample = new Sample(OffsetDateTime.of(2024, 3, 1, 9, 0, 0, 0, ZoneOffset.UTC).plusMinutes(minute).toInstant().toEpochMilli());
				sample.setReading(1, 20.0 + minute);
				samples.add(sample);
			}

			CalibrationService service = new CalibrationService();
			service.retrieveCompletedJobsToUploadInstrumentReadings(204001);
			service.parseInstrumentChannelsToCalibrationService(List.of(temperature));
			service.parseInstrumentReadingsToCalibrationService(samples, true, true);

			assertEquals(List.of("42,1,temp00,Temperature"), Files.readAllLines(jobs.resolve("7.channels.csv")));
			assertEquals(List.of("2024-03-01T10:50Z,42,1,130.0", "2024-03-01T11:50Z,42,1,190.0"), Files.readAllLines(jobs.resolve("7.readings.csv")));
			assertEquals(0, Connection.retrieveCompletedJobsToUploadInstrumentReadings("204001").size());
		} finally {
			StandInServices.stop();
		}
	}
}
