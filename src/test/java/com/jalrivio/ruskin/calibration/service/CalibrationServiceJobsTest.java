package com.jalrivio.ruskin.calibration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.calibration.service.dto.JobDTO;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.calibration.CalibrationType;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.logger2.calibration.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.data.logger2.tcal.L2DatabaseWriter;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.firmware.FirmwareType;
import com.jalrivio.ruskin.rsk.L2RevGRawProcessor;
import com.jalrivio.standin.LoggerStandIn;
import com.jalrivio.standin.StandInServices;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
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

	/**
	 * A TCal download of a logger in RAWBIN00 (the logger stand-in) through the processor the
	 * program makes for it: after the header the logger's complete jobs and channels go to the
	 * calibration service (its stand-in), then the raw readings inside the job's window, chunk by
	 * chunk, none outside it.
	 */
	@Test
	public void rawReadingsOfATcalDownloadReachTheJobsWindow(@TempDir Path dir) throws Exception {
		LoggerStandIn logger = new LoggerStandIn(0);
		StandInServices services = StandInServices.start(dir, true);
		try (Socket socket = new Socket("127.0.0.1", logger.port())) {
			RBRPreferences.setCalibrationServiceEndpoint(services.url(StandInServices.Service.CALIBRATION));
			RBRPreferences.setTcalDbEndpoint("127.0.0.1:1");
			// logs from a whole second: its first sample a second later, then one a second
			long start = (System.currentTimeMillis() / 1000 + 2) * 1000, first = start + 1000;
			command(socket, "memformat newtype = RAWBIN00");
			command(socket, "deployment starttime = " + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.ofEpochMilli(start).atOffset(ZoneOffset.UTC)));
			command(socket, "enable erasememory = true");
			Thread.sleep(first + 4500 - System.currentTimeMillis());
			command(socket, "stop");
			int size = Integer.parseInt(command(socket, "meminfo dataset 1").replaceAll(".*used = ", ""));
			command(socket, "readdata dataset = 1, size = " + size + ", offset = 0");
			byte[] memory = socket.getInputStream().readNBytes(size);

			Path jobs = Files.createDirectories(dir.resolve("calibration/jobs"));
			Files.writeString(jobs.resolve("7.properties"), "instrumentSerial=12345\ninstrumentId=42\nstatus=complete\nstartTime="
					+ Instant.ofEpochMilli(first + 1000) + "\nendTime=" + Instant.ofEpochMilli(first + 3000) + "\n");
			DownloadProperties properties = new DownloadProperties();
			properties.setCalibrationType(CalibrationType.TCAL);
			SQLiteDatasetManager rsk = SQLiteDatasetManager.openNewDatabaseForDownload(dir.resolve("012345.rsk").toString(), "012345.rsk", new int[] { 1 });
			rsk.insertDBInfo(properties.getCalibrationType().toDbType());
			int datasetId = rsk.initializeDatasets(List.of(new Dataset("012345.rsk"))).get("012345.rsk");
			L2RevGRawProcessor processor = new L2RevGRawProcessor(rsk, datasetId, properties, FirmwareType.SL3.getTypeInteger(), null, "RBRsolo3");
			processor.setUploadEnabled(new L2DatabaseWriter(), new RSKDataset());
			for (int offset = 0; offset < size; offset += 200) {
				processor.processChunk(datasetId, new ChunkData(offset / 200 + 1, offset, Arrays.copyOfRange(memory, offset, Math.min(size, offset + 200))), false);
			}
			processor.processLeftovers();
			rsk.close();

			assertEquals(List.of("42,1,temp18,Temperature"), Files.readAllLines(jobs.resolve("7.channels.csv")));
			List<String> readings = Files.readAllLines(jobs.resolve("7.readings.csv"));
			assertEquals(3, readings.size());
			L2TemperatureCalibration calibration = new L2TemperatureCalibration(new double[] { 0.0035f, -0.00025f, 2.5e-06f, -6.0e-08f });
			for (int i = 0; i < 3; i++) {
				String[] reading = readings.get(i).split(",");
				long time = first + 1000 * (i + 1);
				assertEquals(time, OffsetDateTime.parse(reading[0]).toInstant().toEpochMilli());
				assertEquals(LoggerStandIn.TEMPERATURE.applyAsDouble(time), calibration.computeValueFromVoltageRatio(Double.parseDouble(reading[3])), 1e-5);
			}
			assertEquals(0, Connection.retrieveCompletedJobsToUploadInstrumentReadings("12345").size());
		} finally {
			StandInServices.stop();
			logger.stop();
		}
	}

	/** Sends a command to the logger and reads its reply line. */
	private static String command(Socket socket, String command) throws Exception {
		socket.getOutputStream().write((command + "\r").getBytes(StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		for (int b; (b = socket.getInputStream().read()) != '\n';) {
			reply.write(b);
		}
		return reply.toString(StandardCharsets.ISO_8859_1).trim();
	}
}
