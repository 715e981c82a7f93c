/*
 * Opens or creates an RSK file holding a single dataset. The constructor does its work in a fixed
 * order: it records the file name, readies the DAOs, reads the stored DB info, creates tables only
 * for new or legacy files, and then always validates the schema. The legacy flag set there later
 * decides which query reads the download header.
 */
package com.jalrivio.ruskin.database.sqlite;

import com.jalrivio.ruskin.database.sqlite.datatypes.ChunkData;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;
import com.jalrivio.ruskin.database.sqlite.datatypes.Instrument;

import java.nio.file.Paths;
import java.util.Optional;

import org.apache.log4j.Logger;

public class SkinnyRskFile extends RskFileManager implements SkinnyFile {
  private static final Logger LOG = Logger.getLogger(SkinnyRskFile.class);
  private String datasetFileName;
  private int datasetId;
  private boolean isLegacySkinny;

  public static SkinnyRskFile open(String filePath) {
    // Passes false, so an existing file that is not legacy keeps its tables and is only validated.
    return new SkinnyRskFile(filePath, false);
  }

  public SkinnyRskFile(String datasource) {
    this(datasource, true);
  }

  public SkinnyRskFile(String datasource, boolean isNew) {
    super(datasource);
    // If the path has no file name part, only an error is logged and datasetFileName stays null.
    // That null is later passed to datasetDao.save.
    Optional.ofNullable(Paths.get(datasource).getFileName())
        .ifPresentOrElse(
            datasourcePathName -> datasetFileName = datasourcePathName.toString(),
            () -> LOG.error(
                String.format("Failed to set dataset file name for %s", datasource)));
    // The DAOs must be ready before dbInfoDao is read on the next lines.
    initializeAllDaos();
    collectAllDaos();
    DBInfo dbInfo = dbInfoDao.getDbInfo();
    // A file counts as legacy if its stored version is below 3.0.0 or its DB info reports
    // Cervello.
    isLegacySkinny =
        dbInfo.getVersion().isEarlierThan(DBVersion.V_3_0_0) || dbInfo.isCervello();
    if (isNew || isLegacySkinny) {
      createAllTables();
    }
    validateSchema();
  }

  public void initializeDataset(int[] channelIndices) {
    // The dataset ID returned by the save is kept for getDatasetId.
    datasetId = insertDatasetDeployment(datasetFileName, "", true);
  }
  @Override
  public void initializeDeployment(int[] channelIndices) {
    initializeDataset(channelIndices);
  }

  protected int insertDatasetDeployment(String fileName, String comment,
      boolean useCurrentDeploymentID) {
    // Only the file name is saved, and the ID that datasetDao returns is passed back.
    return datasetDao.save(fileName);
  }

  @Override
  public void dropNonEssentialTables() {
    //noop implementation
  }

  @Override
  public ChunkData selectDownloadHeader(int datasetId) {
    // Legacy files use a query that takes no dataset ID.
    return isLegacySkinny ? downloadDao.selectLegacyDownloadHeader()
        : downloadDao.selectDownloadHeader(datasetId);
  }

  public void updateDBInfo(DBType type) {
    insertDBInfo(type.getName());
  }

  @Override
  public Instrument selectInstrument() {
    return instrumentDao.selectFirst();
  }

  public int getDatasetId() {
    return datasetId;
  }
}
