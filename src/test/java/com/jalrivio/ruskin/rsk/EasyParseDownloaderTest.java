/*
 * Checks that when building the processor for a downloaded dataset throws, the download result
 * reports processing as not successful. The instrument and the file manager are dynamic proxies:
 * the instrument answers with a description and a processing queue that already holds one data
 * chunk, and the file manager answers every call with 1. An anonymous subclass stores no chunks
 * and makes getProcessor throw, so the failure comes at the point where the queued chunk would be
 * parsed.
 */
package com.jalrivio.ruskin.rsk;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.easyparse.TypedDataChunk;
import com.jalrivio.ruskin.database.sqlite.DownloadFileManager;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.server.rbrinstrument.ICoreInstrument;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

/**
 * The status an EasyParse download hands back to the download manager.
 */
class EasyParseDownloaderTest {

	@Test
	void aChunkThatFailsToParseMarksProcessingIncomplete() {
		BlockingQueue<ChunkData> queue = new LinkedBlockingQueue<>();
		// One DATA chunk for the dataset labelled "ds", so the downloader has something to hand to
		// a processor.
		queue.add(new TypedDataChunk("ds", 1, new byte[] { 1, 2 }, DownloadDatasetType.DATA));
		L2Description description = new L2Description(Map.of()) { };
		InvocationHandler instrumentCalls = (proxy, method, args) -> switch (method.getName()) {
			case "getDescription" -> description;
			case "getProcessingQueue" -> queue;
			// Any other method goes to the interface's default body, and
			// InvocationHandler.invokeDefault throws when the method has no default body.
			default -> InvocationHandler.invokeDefault(proxy, method, args);
		};
		ICoreInstrument instrument = (ICoreInstrument) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICoreInstrument.class }, instrumentCalls);

		EasyParseDownloader downloader = new EasyParseDownloader(instrument, new DownloadProperties()) {
			@Override
			protected void insertChunk(int datasetId, TypedDataChunk chunk) {
				// stored
			}

			@Override
			protected BinaryProcessor getProcessor(int datasetId, ICoreInstrument instr,
					DownloadProperties props, RskFile rsk) {
				throw new IllegalStateException("chunk does not parse");
			}
		};
		// Returning 1 suits methods declared to return int or Integer, and void methods ignore it;
		// with any other return type the proxy throws a ClassCastException.
		downloader.rskFile = (DownloadFileManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DownloadFileManager.class }, (proxy, method, args) -> 1);

		assertFalse(downloader.download("ds").isProcessingSuccessful());
	}
}
