package com.jalrivio.ruskin.calibration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.calibration.service.dto.JobDTO;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.calibration.CalibrationType;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.L2DataFormat;
import com.jalrivio.ruskin.data.logger2.calibration.L2TemperatureCalibration;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.proxy.L2ProxyManager;
import com.jalrivio.ruskin.rcp.Application;
import com.jalrivio.ruskin.server.common.RBRManager;
import com.jalrivio.ruskin.ui.instrument.LocalInstrumentManager;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;
import com.jalrivio.standin.LoggerStandIn;
import com.jalrivio.standin.StandInServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs listed by the calibration service, and which of them a dataset's readings belong to.
 */
public class CalibrationServiceJobsTest {

	@Test
	public void onlyJobsEndingAfterTheFirstSampleAreKept() throws Exception {
		CalibrationService service = new CalibrationService();
		// Job 7's end is written with a +01:00 offset, so "12:00:00+01:00" is 11:00 UTC, half an
		// hour before the first sample used below.
		service.jobList = new ObjectMapper().readValue("[{\"id\":7,\"instrumentId\":42,\"instrumentChannelCount\":0,"
				+ "\"startTime\":\"2024-03-01T10:00:00Z\",\"endTime\":\"2024-03-01T12:00:00+01:00\",\"bath\":\"B2\"},"
				+ "{\"id\":8,\"instrumentId\":42,\"instrumentChannelCount\":3,"
				+ "\"startTime\":\"2024-03-02T10:00:00Z\",\"endTime\":\"2024-03-02T12:00:00Z\"}]", new TypeReference<List<JobDTO>>() {
		});
		// At 11:30 UTC the first sample falls after job 7 ends (11:00 UTC) and before job 8 ends
		// (next day, 12:00 UTC), so only job 8 may remain.
		long firstSample = OffsetDateTime.of(2024, 3, 1, 11, 30, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
		service.filterJobsByFirstSampleStartTime(firstSample);
		assertEquals(1, service.filteredJobList.size());
		assertEquals(8, service.filteredJobList.get(0).getId());
	}

	@Test
	public void aJobWithChannelsRegisteredBeforeStillGetsItsReadings() throws Exception {
		CalibrationService service = new CalibrationService();
		// The job already counts one instrument channel, yet parsing the dataset's channels must
		// still select the channel's index.
		service.jobList = new ObjectMapper().readValue("[{\"id\":8,\"instrumentId\":42,\"instrumentChannelCount\":1,"
				+ "\"startTime\":\"2024-03-02T10:00:00Z\",\"endTime\":\"2024-03-02T12:00:00Z\"}]", new TypeReference<List<JobDTO>>() {
		});
		L2RuskinChannel temperature = new L2RuskinChannel("temp18");
		temperature.setIndex(1);
		service.parseInstrumentChannelsToCalibrationService(List.of(temperature));
		// The selected index is the one set on the channel (1), not a position in the list.
		assertEquals(Set.of(1), service.filteredChannelIndices);
	}

	/**
	 * A TCal download of the logger stand-in, connected as Instrument > Connect... connects it and
	 * set to RAWBIN00 by the configuration page's storage choice: after the header the logger's
	 * complete jobs and channels go to the calibration service (its stand-in), then the raw readings
	 * inside the job's window, none outside it.
	 */
	@Test
	public void rawReadingsOfATcalDownloadReachTheJobsWindow(@TempDir Path dir) throws Exception {
		// what the Equinox launcher sets; outside it the product version is not looked up
		System.setProperty("osgi.os", "linux");
		System.setProperty(Application.TEST_MODE, "true");
		LoggerStandIn logger = new LoggerStandIn(0);
		StandInServices services = StandInServices.start(dir, true);
		try {
			RBRPreferences.setLogFileDirectory(dir.toString());
			RBRPreferences.setCalibrationServiceEndpoint(services.url(StandInServices.Service.CALIBRATION));
			RBRPreferences.setTcalDbEndpoint("127.0.0.1:1");
			L2ProxyManager.getInstance();
			RBRManager.getInstance().startTCPIPServer();
			RBRManager.getInstance().addTCPIPLogger("127.0.0.1", logger.port());
			ClientL2Model instrument = null;
			// Polls up to 300 times 200 ms (60 s) for the logger with serial 012345 to appear and
			// finish initialising; if it never does, the next lines fail on a null instrument.
			for (int i = 0; i < 300 && (instrument == null || instrument.isInitialising()); i++) {
				Thread.sleep(200);
				instrument = (ClientL2Model) LocalInstrumentManager.getSingleton().getRegistry().getInstruments().stream()
						.filter(added -> "012345".equals(added.getSerialID())).findFirst().orElse(null);
			}
			// the storage choice: written by the hardware write of writeDescriptionToLogger, which L2EnableListener calls
			// (its deployment file's notice needs a running workbench), then logging enabled as the listener does
			instrument.setNewDataFormat(L2DataFormat.RAWBIN00);
			assertTrue(instrument.writeDescriptionToHardware(instrument.getDescription()));
			instrument.setLoggingEnabled(true);
			// the logger samples on whole seconds: the window holds two, with samples before and after
			long start = System.currentTimeMillis() / 1000 * 1000 + 1500, end = start + 2000;
			// Sleeps until 1.5 s past the window's end, so the sample after the window is logged
			// before logging stops.
			Thread.sleep(end + 1500 - System.currentTimeMillis());
			instrument.setLoggingEnabled(false);

			Path jobs = Files.createDirectories(dir.resolve("calibration/jobs"));
			// The job file is written after logging, with the window's bounds as ISO instants; its
			// serial is 12345, the form the upload query below uses.
			Files.writeString(jobs.resolve("7.properties"), "instrumentSerial=12345\ninstrumentId=42\nstatus=complete\nstartTime="
					+ Instant.ofEpochMilli(start) + "\nendTime=" + Instant.ofEpochMilli(end) + "\n");
			DownloadProperties properties = new DownloadProperties();
			properties.setCalibrationType(CalibrationType.TCAL);
			properties.setFilePath(dir.resolve("012345.rsk").toString());
			properties.setFileName(properties.getFilePath());
			properties.setOpenFileWhenFinished(false);
			instrument.startDownload(properties);
			// the upload ends by marking the job uploaded
			for (int i = 0; i < 100 && !Connection.retrieveCompletedJobsToUploadInstrumentReadings("12345").isEmpty(); i++) {
				Thread.sleep(200);
			}
			assertEquals(0, Connection.retrieveCompletedJobsToUploadInstrumentReadings("12345").size());
			// One line per channel: instrument id, channel index, channel name and type.
			assertEquals(List.of("42,1,temp18,Temperature"), Files.readAllLines(jobs.resolve("7.channels.csv")));
			List<String> readings = Files.readAllLines(jobs.resolve("7.readings.csv"));
			// Only the two samples inside the window; those before and after it must be left out.
			assertEquals(2, readings.size());
			// the thermistor equation on the coefficients the program read from the logger
			L2TemperatureCalibration calibration = new L2TemperatureCalibration(instrument.getHwDescription().getChannels()[0].getCalibration().getCoreCoefficients());
			for (int i = 0; i < 2; i++) {
				String[] reading = readings.get(i).split(",");
				// The samples sit on the whole seconds 500 ms and 1500 ms after start.
				long time = start + 500 + 1000 * i;
				assertEquals(time, OffsetDateTime.parse(reading[0]).toInstant().toEpochMilli());
				assertEquals(LoggerStandIn.TEMPERATURE.applyAsDouble(time), calibration.computeValueFromVoltageRatio(Double.parseDouble(reading[3])), 1e-4);
			}
		} finally {
			// Stopped in finally so a failed assertion does not leave the services or the logger
			// running.
			StandInServices.stop();
			logger.stop();
		}
	}
}
