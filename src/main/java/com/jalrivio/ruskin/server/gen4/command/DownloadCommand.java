/*
 * Downloads one chunk of a dataset block from the logger. First a "download" request names the
 * source key and the requested start offset and byte count. Then the logger's reported count and
 * offset are checked, and the returned chunk is read from the receive buffer and checked. Chunks
 * shorter than requested throw directly, while oversized counts or wrong offsets abort the running
 * command, and missing or short data purges the receiver. Every failure ends in an
 * InstrCommException, which the metadata check documents as a retry signal.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.Download;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.model.util.StringUtils;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DownloadCommand extends Gen4Command {
	public static char[] download(CommandTransport transport, DownloadDatasetType blockType, String datasetLabel,
			String scheduleLabel, int downloadProgressBytes, int chunkSize, int timeout) throws InstrCommException {
		// For example, chunkSize 1000 and downloadProgressBytes 5000 request bytecount=1000 and
		// bytestart=5000. A reply of bytecount 1000 at bytestart 5000 then passes validation, and
		// 1002 chars are read.
		Download download = readDownloadInformation(transport, blockType, datasetLabel, scheduleLabel,
				downloadProgressBytes, chunkSize);
		// Must run before reading the buffer, so that a bad count or offset is rejected before any
		// bytes are consumed.
		validateDownloadInformation(transport, download, chunkSize, downloadProgressBytes, timeout);
		// Receives header (2 bytes) and responses
		char[] data = transport.readFixedLengthCharArrayFromRXBuffer(download.getByteCount() + 2, timeout, true);
		// Checked before validateData, so a metadata reply containing "Ready: " is reported as
		// missing data and never reaches the length check.
		validateMetaData(transport, blockType, download, data, downloadProgressBytes);
		validateData(transport, download, data, chunkSize, downloadProgressBytes);

		return data;
	}

	/**
	 * Always throws after asking the transport to abort, so control never returns to the caller.
	 */
	private static void abort(CommandTransport transport, String errorMessage, int timeout) throws InstrCommException {
		transport.abortCommand(timeout);
		throw new InstrCommException(errorMessage + "....Aborting transfer");
	}

	private static String getDownloadSourceCommandKey(String datasetLabel, String scheduleLabel, String blockType) {
		// Null or empty labels are dropped, so a dataset-only download uses "<dataset>/<block
		// type>".
		return Stream.of(datasetLabel, scheduleLabel, blockType)
				.filter(Predicate.not(StringUtils::isNullOrEmpty))
				.collect(Collectors.joining("/"));
	}

	/**
	 * Always throws after clearing the receiver, so leftover bytes are not read as part of the
	 * next chunk.
	 */
	private static void purge(CommandTransport transport, String errorMessage) throws InstrCommException {
		transport.purgeReceiver();
		throw new InstrCommException(errorMessage);
	}

	private static Download readDownloadInformation(CommandTransport transport, DownloadDatasetType datasetType,
			String datasetLabel, String scheduleLabel, int downloadProgressBytes, int chunkSize)
			throws InstrCommException {
		String key = getDownloadSourceCommandKey(datasetLabel, scheduleLabel, datasetType.getBlockType());
		Download download = new Download(datasetLabel, scheduleLabel, datasetType.getBlockType());

		Map<String, String> map = new HashMap<>();
		map.put("bytecount", Integer.toString(chunkSize));
		map.put("bytestart", Integer.toString(downloadProgressBytes));

		Map<String, String> resultMap = transport.readMapFromLogger("download", List.of(key), map, false);
		// Byte count and start offset are set only when the reply contains them; otherwise the
		// Download keeps whatever its constructor set.
		if (resultMap.containsKey("bytecount")) {
			download.setByteCount(Integer.parseInt(resultMap.get("bytecount")));
		}
		if (resultMap.containsKey("bytestart")) {
			download.setStartOffset(Integer.parseInt(resultMap.get("bytestart")));
		}

		return download;
	}

	private static void validateData(CommandTransport transport, Download download, char[] data, int chunkSize,
			int downloadProgressBytes) throws InstrCommException {
		if (data == null || data.length == 0) {
			String errorMessage = String.format("No data received. start: %d  numOfBytes:  %d", downloadProgressBytes,
					chunkSize);
			purge(transport, errorMessage);
		}

		// The reported byte count plus the 2 header chars must arrive. For example, a count of
		// 1000 with only 900 chars received purges the receiver and throws.
		if (data.length < download.getByteCount() + 2) {
			String errorMessage = String.format("Missing data. Expected: %d, Received: %d, Location: %d",
					download.getByteCount(), data.length, downloadProgressBytes);
			purge(transport, errorMessage);
		}
	}

	private static void validateDownloadInformation(CommandTransport transport, Download download, int chunkSize,
			int downloadProgressBytes, int timeout) throws InstrCommException {
		// A reported count below the requested chunk size throws without aborting or purging.
		if (download.getByteCount() < chunkSize) {
			String errorMessage = String.format("Received %d bytes. Expected %d bytes",
					download.getByteCount(), chunkSize);
			throw new InstrCommException(errorMessage);
		}

		// +2 for the 2 header bytes
		if (download.getByteCount() > chunkSize + 2) {
			String errorMessage = String.format("Received %d bytes. Expected %d bytes",
					download.getByteCount(), chunkSize);
			abort(transport, errorMessage, timeout);
		}

		// The logger must resume exactly where the caller's progress counter is, or the transfer
		// is aborted.
		if (download.getStartOffset() != downloadProgressBytes) {
			String errorMessage = String.format("Location: %d. Expected location: %d", download.getStartOffset(),
					downloadProgressBytes);
			abort(transport, errorMessage, timeout);
		}
	}

	private static void validateMetaData(CommandTransport transport, DownloadDatasetType blockType, Download download,
			char[] data, int downloadProgressBytes) throws InstrCommException {
		// Only metadata blocks are scanned; other block types skip straight to validateData.
		if (!blockType.isMeta()) {
			return;
		}

		// Finding "Ready: " inside the data means the logger's prompt arrived within the expected
		// byte range. The received count is estimated as its index minus the 2 header chars, so an
		// index of 502 reports 500 bytes received.
		String response = new String(data);
		if (response.contains("Ready: ")) {
			String errorMessage = String.format("Missing data. Expected: %d, Received: %d, Location: %d",
					download.getByteCount(),
					response.indexOf("Ready: ") - 2,
					downloadProgressBytes);
			transport.purgeReceiver();
			// Not a logger error so just throw an exception which indicates a
			// retry is needed.
			throw new InstrCommException(errorMessage);
		}
	}
}
