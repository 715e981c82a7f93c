/*
 * Tests how the desktop chunk loop handles a download whose first chunk is missing. Proxies stand
 * in for the rsk file, which returns nothing for chunk 1, and for the processor, which records
 * each chunk index it receives. The chunk count is set directly, and the private loop is run under
 * a time limit.
 */
package com.jalrivio.ruskin.data.logger2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataProcessingThreadTest {

    @Test
    void aMissingFirstChunkIsSkippedAndTheRestAreProcessed() throws Exception {
        // Stored chunks 2 and 3 of 3; chunk 1 is missing, as after an interrupted download
        RskFile file = (RskFile) Proxy.newProxyInstance(RskFile.class.getClassLoader(), new Class<?>[] { RskFile.class },
                (proxy, method, args) -> switch (method.getName()) {
                    // A single-chunk lookup returns null for chunk 1 and a 10-byte chunk for any
                    // other index.
                    case "selectDownloadDataChunk" -> (int) args[1] == 1 ? null : new ChunkData((int) args[1], 0, new byte[10]);
                    // The range lookup returns one chunk carrying the index it was asked for.
                    case "selectDownloadDataChunks" -> List.of(new ChunkData((int) args[1], 0, new byte[10]));
                    case "isEasyParseReProcessing" -> false;
                    // Every other call on the file returns null.
                    default -> null;
                });
        RSKDBReader reader = new RSKDBReader(new File("gap.rsk"));
        DataProcessingThread thread = new DataProcessingThread(file, reader.getDataset(), reader);
        // The chunk count is forced to 3 by reflection, so the loop covers chunks 1 to 3 whatever
        // the file holds.
        Field count = DataProcessingThread.class.getDeclaredField("numberOfDataChunks");
        count.setAccessible(true);
        count.setInt(thread, 3);
        List<Integer> processed = new ArrayList<>();
        IRSKProcessRawData processor = (IRSKProcessRawData) Proxy.newProxyInstance(IRSKProcessRawData.class.getClassLoader(),
                new Class<?>[] { IRSKProcessRawData.class }, (proxy, method, args) -> {
                    if (method.getName().equals("processChunk")) {
                        // Argument 1 of processChunk is the chunk, and its index is recorded.
                        processed.add(((ChunkData) args[1]).getIndex());
                    }
                    return null;
                });
        Method process = DataProcessingThread.class.getDeclaredMethod("processDataChunksDesktop", int.class, IRSKProcessRawData.class);
        process.setAccessible(true);

        // The preemptive limit makes a loop that kept waiting for chunk 1 fail the test instead of
        // hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> process.invoke(thread, 1, processor));
        // Chunks 2 and 3 must be processed in order, followed by one call with index -1. Nothing
        // is recorded for chunk 1.
        assertEquals(List.of(2, 3, -1), processed);
    }
}
