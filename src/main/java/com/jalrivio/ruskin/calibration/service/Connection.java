/*
 * Each call builds its URL from the configured host, a service prefix and path pieces. It then
 * either sends a GET whose JSON response Jackson decodes into a DTO list, or a POST whose body is
 * the Jackson-serialised DTO list. Each public method assembles the path and passes it to a
 * private helper that makes the request and catches the errors. The host is read from preferences
 * on every call, so a changed setting applies to the next request.
 */
package com.jalrivio.ruskin.calibration.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.calibration.service.dto.InstrumentChannelDTO;
import com.jalrivio.ruskin.calibration.service.dto.InstrumentReadingDTO;
import com.jalrivio.ruskin.calibration.service.dto.JobDTO;
import com.jalrivio.ruskin.calibration.service.dto.SprtReadingDTO;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.http.RestClient;
import com.jalrivio.ruskin.http.RestClientException;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static wrappers around the calibration REST endpoints. Errors are logged and never rethrown, and
 * the getters return an empty list on failure, so callers cannot tell a failure from no data. Only
 * saveInstrumentReadings reports a failure, by returning false.
 */
public class Connection {
	
	private static final Logger LOG = Logger.getLogger(Connection.class);

	/** Base address of the calibration service, from the settings. */
	private static String host() {
		return RBRPreferences.getCalibrationServiceEndpoint();
	}

	/**
	 * Path pieces that the public methods join with SEPERATOR; most pieces already start with a
	 * slash, so SEPERATOR is added only before the bare words and the ids.
	 */
	private static final String INSTRUMENT_SERVICE = "/instruments";
	private static final String JOB_SERVICE = "/jobs";
	private static final String SPRT_SERVICE = "/sprt";
	private static final String CHANNELS = "/channels";
	private static final String INSTRUMENT = "/instrument";
	private static final String INSTRUMENT_ID = "instrumentId";
	private static final String JOB_ID = "jobId";
	private static final String READINGS = "/readings";
	private static final String STATUS = "/status";
	private static final String STATUS_COMPLETE = "complete";
	private static final String SEPERATOR = "/";

	/**
	 * A single shared mapper serialises every request body; it is package-visible rather than
	 * private.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper();
	
	/* Internal Mechanism */

	private static List<JobDTO> getCompletedJobsToUploadInstrumentReadings(final String location, final String key) {
		try {
			// buildUrl receives null parameters because the key already holds the whole path. The
			// TypeReference keeps the element type, so Jackson builds JobDTO objects rather than
			// maps.
			List<JobDTO> readings = RestClient.getRequest(RestClient.buildUrl(location + key, null),
					new TypeReference<List<JobDTO>>() {
					});
			return readings;
		} catch (RestClientException e) {
			LOG.error("ERROR in getCompletedJobsToUploadInstrumentReadings{} : " + e.getMessage());
			// Collections.emptyList is immutable, so a caller that adds to the list it received
			// after a failure gets an exception.
			return Collections.emptyList();
		}
	}

	private static List<SprtReadingDTO> getSprtReadings(final String location, final String key) {
		try {
			List<SprtReadingDTO> readings = RestClient.getRequest(RestClient.buildUrl(location + key, null),
					new TypeReference<List<SprtReadingDTO>>() {
					});
			return readings;
		} catch (RestClientException e) {
			LOG.error("ERROR in getSprtReadings{} : " + e.getMessage());
			return Collections.emptyList();
		}
	}

	private static void saveInstrumentChannels(final String location, final String key,
			List<InstrumentChannelDTO> instrumentChannels) {

		try {
			// Channel bodies are pretty-printed JSON. Because nothing is returned,
			// CalibrationService cannot tell when a channel save failed.
			byte[] body = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(instrumentChannels);
			RestClient.postRequest(RestClient.buildUrl(location + key, null), body);
		} catch (RestClientException | IOException e) {
			LOG.error("ERROR in saveInstrumentChannels{} : " + e.getMessage());
		}
	}

	private static List<InstrumentReadingDTO> getInstrumentReadings(final String location, final String key) {

		try {
			List<InstrumentReadingDTO> readings = RestClient.getRequest(RestClient.buildUrl(location + key, null),
					new TypeReference<List<InstrumentReadingDTO>>() {
					});
			return readings;
		} catch (RestClientException e) {
			LOG.error("ERROR in getInstrumentReadings{} : " + e.getMessage());
			return Collections.emptyList();
		}
	}

	private static boolean saveInstrumentReadings(final String location, final String key,
			List<InstrumentReadingDTO> instrumentReadings) {

		try {
			// Compact JSON, unlike the pretty-printed channel body.
			byte[] body = MAPPER.writeValueAsBytes(instrumentReadings);
			RestClient.postRequest(RestClient.buildUrl(location + key, null), body);
			// True only when postRequest returns without throwing.
			return true;
		} catch (RestClientException | IOException e) {
			LOG.error("ERROR in saveInstrumentReadings{} : " + e.getMessage());
			return false;
		}
	}

	private static void updateInstrumentReadingUploadStatus(final String location, final String key,
			List<Map.Entry<String, String>> paramMap) {
		try {
			// Sends no body; the path and the jobId parameter are the only data posted.
			RestClient.postRequest(RestClient.buildUrl(location + key, paramMap), null);
		} catch (RestClientException | IOException e) {
			LOG.error("ERROR in updateIntrumentDataUploadComplete{} : " + e.getMessage());
		}
	}
	
	/* APIs */

	// Job Service
	public static List<JobDTO> retrieveCompletedJobsToUploadInstrumentReadings(String instrumentSerialNo) {
		// For serial 12345 this builds host() + "/jobs/complete/instrument/12345".
		return Connection.getCompletedJobsToUploadInstrumentReadings(host() + JOB_SERVICE,
				SEPERATOR + STATUS_COMPLETE + INSTRUMENT + SEPERATOR + instrumentSerialNo);
	}

	// Sprt Service
	public static List<SprtReadingDTO> retriveSprtReadingsByJobId(int jobId) {
		// For job 7 this builds host() + "/sprt/readings/jobId/7".
		return Connection.getSprtReadings(host() + SPRT_SERVICE, READINGS + SEPERATOR + JOB_ID + SEPERATOR + String.valueOf(jobId));
	}

	// Instrument Service
	public static void saveInstrumentChannels(List<InstrumentChannelDTO> instrumentChannels) {
		// Posts to host() + "/instruments/channels".
		Connection.saveInstrumentChannels(host() + INSTRUMENT_SERVICE, CHANNELS, instrumentChannels);
	}

	public static List<InstrumentReadingDTO> retriveInstrumentReadingsByInstrumentId(int instrumentId) {
		// For instrument 42 this builds host() + "/instruments/readings/instrumentId/42".
		return Connection.getInstrumentReadings(host() + INSTRUMENT_SERVICE,
				READINGS + SEPERATOR + INSTRUMENT_ID + SEPERATOR + String.valueOf(instrumentId));
	}

	public static boolean saveInstrumentReadings(List<InstrumentReadingDTO> instrumentReadings) {
		// Posts to host() + "/instruments/readings", and passes the helper's result on as the
		// success flag CalibrationService checks.
		return Connection.saveInstrumentReadings(host() + INSTRUMENT_SERVICE, READINGS, instrumentReadings);
	}

	public static void updateInstrumentReadingUploadStatus(int jobId, int instrumentId) {

		List<Map.Entry<String, String>> parameters = new ArrayList<>();
		// The query key reuses JOB_ID, the same "jobId" text that appears in the sprt readings
		// path.
		Map.Entry<String, String> kvPair = new AbstractMap.SimpleEntry<>(JOB_ID, String.valueOf(jobId));
		parameters.add(kvPair);
		// For instrument 42 and job 7 the path is host() + "/instruments/42/readings/status", with
		// jobId=7 passed to buildUrl as a parameter.
		updateInstrumentReadingUploadStatus(host() + INSTRUMENT_SERVICE, SEPERATOR + instrumentId + READINGS + STATUS,
				parameters);
	}

}
