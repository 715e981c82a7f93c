/*
 * An RSK file view that adds download-header, instrument and deployment access to RskFile, plus a
 * table-dropping hook.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

public interface SkinnyFile extends RskFile {

  ChunkData selectDownloadHeader(int datasetId);

  Instrument selectInstrument();

  void dropNonEssentialTables();

  void initializeDeployment(int[] chSelectedArray);
}
