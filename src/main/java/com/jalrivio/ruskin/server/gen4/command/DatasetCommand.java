/*
 * Wraps the logger's "dataset" command: deleting datasets, reading a dataset's status, size and
 * schedules, listing dataset labels, and reading memory usage for a whole dataset or for one
 * schedule within it. Every method is static and sends its request through the supplied
 * CommandTransport. The memory readers share one pattern: they build a slash-joined key with
 * getScheduleMemoryUsageKey, read a key/value map, and parse numeric fields. If parsing fails,
 * they log the raw map and return a default object (or a sentinel number) rather than throwing.
 * Transport failures still propagate as InstrCommException.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.download.DatasetBlockType;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.DatasetStatus;
import com.jalrivio.ruskin.data.gen4.dataset.DataMemoryInformation;
import com.jalrivio.ruskin.data.gen4.dataset.EventMemoryInformation;
import com.jalrivio.ruskin.data.gen4.dataset.MemoryInformation;
import com.jalrivio.ruskin.data.gen4.dataset.MetadataMemoryInformation;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.exceptions.InstrCommCommandException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class DatasetCommand extends Gen4Command {
	private static final Logger LOG = Logger.getLogger(DatasetCommand.class);

	/**
	 * Timeout passed to each of the three delete commands, which share this one value.
	 */
	private static final int TIMEOUT_ERASE = 30_000;
	/**
	 * Attempt count, passed only by deleteAll, the one delete that uses the overload taking an
	 * attempt count.
	 */
	private static final int ATTEMPTS_ERASE = 1;

	/**
	 * @param datasetLabel
	 * @return true if command successful, false otherwise
	 * @throws InstrCommException
	 */
	public static boolean delete(CommandTransport transport, String datasetLabel, boolean expectResponse) throws InstrCommException {
		// Sends "dataset delete <label>". Unlike deleteFactory, it passes false as the final
		// transport flag.
		return transport.writeToLogger("dataset", List.of("delete", datasetLabel), TIMEOUT_ERASE, expectResponse, false);
	}

	/**
	 * @return true if command successful, false otherwise
	 * @throws InstrCommException
	 */
	public static boolean deleteAll(CommandTransport transport, boolean expectResponse) throws InstrCommException {
		// Sends "dataset delete all" with a single attempt.
		return transport.writeToLogger("dataset", List.of("delete", "all"), TIMEOUT_ERASE, ATTEMPTS_ERASE, expectResponse, false);
	}

	/**
	 * @return true if command successful, false otherwise
	 * @throws InstrCommException
	 */
	public static boolean deleteFactory(CommandTransport transport, boolean expectResponse) throws InstrCommException {
		// Sends "dataset delete full". It is the only delete that passes true as the final
		// transport flag.
		return transport.writeToLogger("dataset", List.of("delete", "full"), TIMEOUT_ERASE, expectResponse, true);
	}

	// TODO [REFACTOR]: This professes to read a dataset but really also assembles a
	// model. It's more of a model conversion method.
	/**
	 * @param datasetLabel
	 * @return Dataset if command successful, null otherwise
	 * @throws InstrCommException
	 */
	public static Dataset read(CommandTransport transport, String datasetLabel) throws InstrCommException {
		// Starts as an empty map so the catch block always has something to log, even when the
		// read itself throws before assignment.
		Map<String, String> info = new HashMap<>();
		try {
			info = transport.readMapFromLogger("dataset", List.of(datasetLabel), false);

			// A missing or non-numeric "bytecount" makes Long.parseLong throw
			// NumberFormatException, a subclass of IllegalArgumentException, so it is caught below
			// and the method returns null.
			Dataset dataset = new Dataset(
					datasetLabel,
					DatasetStatus.valueOfIgnoreCase(info.get("status")),
					Long.parseLong(info.get("bytecount")),
					DataStorageType.get(info.get("datatype"))
			);

			String scheduleList = info.get("schedulelist");
			// The logger reports "none" instead of an empty list when the dataset has no
			// schedules. A missing key is treated the same way, leaving the dataset with no
			// schedules.
			if (scheduleList != null && !"none".equals(scheduleList)) {
				pipeDelimitedStringToList(scheduleList).stream().forEach(s -> dataset.addSchedule(s));
			}

			return dataset;
		} catch (InstrCommCommandException | IllegalArgumentException e) {
			// Logs the command text and the raw response map, then returns null in place of a
			// partially built Dataset.
			log(e, String.format("%s %s", "dataset", datasetLabel), info);
			return null;
		}
	}

	/**
	 * The list of datasets, if any are present, else an empty list.
	 * 
	 * @return List<String>
	 * @throws InstrCommException
	 */
	public static List<String> readDatasetLabels(CommandTransport transport) throws InstrCommException {
		// The variable holds dataset labels, not schedules. A null or "none" reply yields an
		// immutable empty list, so callers must not modify the result in that case.
		String scheduleList = transport.readFromLogger("dataset", List.of("list"), false);
		if (Objects.isNull(scheduleList) || "none".equals(scheduleList)) {
			return Collections.emptyList();
		}

		// Copied into an ArrayList so that removeIf operates on a mutable list.
		List<String> datasets = new ArrayList<>(pipeDelimitedStringToList(scheduleList));
		datasets.removeIf(d -> d.startsWith(".")); // Exclude "hidden" datasets.

		return datasets;
	}

	public static DatasetStatus readDatasetStatus(CommandTransport transport, String datasetLabel)
			throws InstrCommException {
		// Reads only the single "status" field instead of the whole dataset map.
		return DatasetStatus.valueOfIgnoreCase(
				transport.readFromLogger("dataset", List.of(datasetLabel, "status"), false));
	}

	public static int readMaxDatasetCount(CommandTransport transport) throws InstrCommException {
		try {
			// A non-numeric reply is logged and reported as 0, so callers cannot tell a failed
			// read from a real maximum of zero.
			return Integer.parseInt(transport.readFromLogger("dataset", List.of("maxcount"), false));
		} catch (NumberFormatException e) {
			LOG.error("'dataset maxcount' failed: " + e.getMessage());
			return 0;
		}
	}

	// All Memory Usage
	// Dataset
	public static DataMemoryInformation readDatasetDataInfo(CommandTransport transport,
			String datasetLabel) throws InstrCommException {
		// Empty map so that log() has a non-null response to print if parsing fails.
		Map<String, String> data = new HashMap<String, String>();
		// A null schedule label drops out of the key, so this queries "<dataset>/<data block
		// type>".
		String memoryUsageKey = getScheduleMemoryUsageKey(datasetLabel, null, DatasetBlockType.DATA);

		try {
			data = transport.readMapFromLogger("dataset", List.of(memoryUsageKey), false);
			// Integer.parseInt throws NumberFormatException for a missing (null) field as well as
			// a malformed one. Either case falls through to the default DataMemoryInformation.
			DataMemoryInformation dataMemoryInformation = new DataMemoryInformation(
					Integer.parseInt(data.get("bytecount")),
					Integer.parseInt(data.get("samplecount")));

			return dataMemoryInformation;
		} catch (NumberFormatException e) {
			log(e, String.format("%s %s", "dataset", memoryUsageKey), data);
			return new DataMemoryInformation();
		}
	}

	public static EventMemoryInformation readDatasetEventsInfo(CommandTransport transport, String datasetLabel)
			throws InstrCommException {
		// Empty map so that log() has a non-null response to print if parsing fails.
		Map<String, String> events = new HashMap<String, String>();
		String memoryUsageKey = getScheduleMemoryUsageKey(datasetLabel, null, DatasetBlockType.EVENTS);

		try {
			events = transport.readMapFromLogger("dataset", List.of(memoryUsageKey), false);
			// Requires both "bytecount" and "eventcount"; if either is absent or non-numeric, the
			// default EventMemoryInformation is returned.
			EventMemoryInformation eventMemoryInformation = new EventMemoryInformation(
					Integer.parseInt(events.get("bytecount")),
					Integer.parseInt(events.get("eventcount")));
			return eventMemoryInformation;
		} catch (NumberFormatException e) {
			log(e, String.format("%s %s", "dataset", memoryUsageKey), events);
			return new EventMemoryInformation();
		}
	}

	/**
	 * Issues three separate logger reads, one each for the data, events and metadata blocks. Each
	 * read falls back to its own default on a parse failure, so the combined result can mix real
	 * and default parts.
	 */
	public static MemoryInformation readDatasetMemoryInfo(CommandTransport transport, String datasetLabel)
			throws InstrCommException {
		// Combines data, events and metadata usage for the whole dataset.
		return new MemoryInformation(
				readDatasetDataInfo(transport, datasetLabel),
				readDatasetEventsInfo(transport, datasetLabel),
				readDatasetMetaInfo(transport, datasetLabel));
	}

	public static MetadataMemoryInformation readDatasetMetaInfo(CommandTransport transport, String datasetLabel)
			throws InstrCommException {
		Map<String, String> metadata = new HashMap<String, String>();
		String memoryUsageKey = getScheduleMemoryUsageKey(datasetLabel, null, DatasetBlockType.META);
		try {
			metadata = transport.readMapFromLogger("dataset", List.of(memoryUsageKey), false);
			// Only "bytecount" is parsed for metadata; there is no sample or event count.
			return new MetadataMemoryInformation(Integer.parseInt(metadata.get("bytecount")));
		} catch (NumberFormatException e) {
			log(e, String.format("%s %s", "dataset", memoryUsageKey), metadata);
			return new MetadataMemoryInformation();
		}
	}

	/**
	 * Passes "samplecount" as a second key argument and parses only that field. It returns -1 on a
	 * parse failure, unlike the object-returning readers, which return defaults.
	 */
	@Deprecated
	public static int readSampleCount(CommandTransport transport, String datasetLabel)
			throws InstrCommException {
		Map<String, String> data = new HashMap<String, String>();
		String memoryUsageKey = getScheduleMemoryUsageKey(datasetLabel, null, DatasetBlockType.DATA);

		try {
			data = transport.readMapFromLogger("dataset",
					List.of(memoryUsageKey, "samplecount"), false);
			return Integer.parseInt(data.get("samplecount"));
		} catch (NumberFormatException e) {
			log(e, String.format("%s %s", "dataset", memoryUsageKey), data);
			return -1;
		}
	}

	// Schedule

	public static DataMemoryInformation readScheduleDataInfo(CommandTransport transport, String datasetLabel,
			String scheduleLabel) throws InstrCommException {
		// The schedule readers mirror the dataset readers, but include the schedule label in the
		// key: "<dataset>/<schedule>/<block type>".
		Map<String, String> data = new HashMap<String, String>();
		String memoryUsageKey = getScheduleMemoryUsageKey(datasetLabel, scheduleLabel, DatasetBlockType.DATA);

		try {
			data = transport.readMapFromLogger("dataset", List.of(memoryUsageKey), false);
			DataMemoryInformation dataMemoryInformation = new DataMemoryInformation(
					Integer.parseInt(data.get("bytecount")),
					Integer.parseInt(data.get("samplecount")));
			return dataMemoryInformation;
		} catch (NumberFormatException e) {
			log(e, String.format("%s %s", "dataset", memoryUsageKey), data);
			return new DataMemoryInformation();
		}
	}

	public static EventMemoryInformation readScheduleEventsInfo(CommandTransport transport,
			String datasetLabel, String scheduleLabel) throws InstrCommException {
		Map<String, String> events = new HashMap<String, String>();
		String memoryUsageKey = getScheduleMemoryUsageKey(datasetLabel, scheduleLabel, DatasetBlockType.EVENTS);

		try {
			events = transport.readMapFromLogger("dataset", List.of(memoryUsageKey), false);
			// A missing or malformed "bytecount" or "eventcount" yields the default
			// EventMemoryInformation after logging.
			EventMemoryInformation eventMemoryInformation = new EventMemoryInformation(
					Integer.parseInt(events.get("bytecount")),
					Integer.parseInt(events.get("eventcount")));

			return eventMemoryInformation;
		} catch (NumberFormatException e) {
			log(e, String.format("%s %s", "dataset", memoryUsageKey), events);
			return new EventMemoryInformation();
		}
	}

	public static MemoryInformation readScheduleMemoryInfo(CommandTransport transport, String datasetLabel,
			String scheduleLabel) throws InstrCommException {
		// Combines only the data and events readings for the schedule. Metadata is read separately
		// through readScheduleMetaInfo.
		return new MemoryInformation(
				readScheduleDataInfo(transport, datasetLabel, scheduleLabel),
				readScheduleEventsInfo(transport, datasetLabel, scheduleLabel));
	}

	public static MetadataMemoryInformation readScheduleMetaInfo(CommandTransport transport,
			String datasetLabel, String scheduleLabel) throws InstrCommException {
		Map<String, String> metadata = new HashMap<String, String>();
		String memoryUsageKey = getScheduleMemoryUsageKey(datasetLabel, scheduleLabel, DatasetBlockType.META);
		try {
			metadata = transport.readMapFromLogger("dataset", List.of(memoryUsageKey), false);
			return new MetadataMemoryInformation(Integer.parseInt(metadata.get("bytecount")));
		} catch (NumberFormatException e) {
			log(e, String.format("%s %s", "dataset", memoryUsageKey), metadata);
			return new MetadataMemoryInformation();
		}
	}

	/**
	 * Joins the non-null, non-empty parts with "/". For example, ("ds1", "s2", type) gives
	 * "ds1/s2/<block type>", and ("ds1", null, type) gives "ds1/<block type>" without a doubled
	 * slash.
	 */
	private static String getScheduleMemoryUsageKey(String datasetLabel, String scheduleLabel, DatasetBlockType type) {
		return Stream.of(datasetLabel, scheduleLabel, type.getBlockType())
				.filter(Predicate.not(StringUtils::isNullOrEmpty))
				.collect(Collectors.joining("/"));
	}

	/**
	 * Calls toString on the response, so callers must pass a non-null map. Each caller here
	 * initialises its map before the try block.
	 */
	private static void log(Exception e, String command, Object response) {
		LOG.error(String.format(
				"'%s' returned unexpected parameters: %s%n%s",
				command, response.toString(), e.getMessage()));
	}
}
