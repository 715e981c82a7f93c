/*
 * Abstract base for readers that turn a gen4 binary zip into a new RSK file. Both constructors
 * record the zip's canonical path on the inherited dataset and set skipAddingToOpenDatasets. They
 * also build a progress calculator named after the file. The second constructor fills in default
 * download properties (L2Parameters, 32-bit float storage) when none are given. getParser creates
 * and opens the RSK database, writes its info and one dataset, and returns a parser bound to that
 * dataset. It stores the database in rsk and its path in rskLocation, and writes the final name
 * and dataset id back into properties.
 */
package com.jalrivio.ruskin.data.gen4.binary;

import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.download.DbTypeMapper;
import com.jalrivio.ruskin.data.download.DownloadProperties;
import com.jalrivio.ruskin.data.filereaders.BinaryZipReader;
import com.jalrivio.ruskin.data.filereaders.RBRFileException;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.gen4.download.Gen4DataParser;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.database.sqlite.RskFileManager;
import com.jalrivio.ruskin.progress.ProgressCalculator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Zip file reader and parser for RBR gen4 data.
 */
public abstract class Gen4BinaryReader extends BinaryZipReader {

    /**
     * Shared with the parser that getParser returns, and changed by getParser: fileName becomes
     * the final dataset name and datasetId the new row id.
     */
    protected final DownloadProperties properties;
    /**
     * Null until getParser creates the file; getParser leaves it open.
     */
    protected RskFileManager rsk;
    protected String rskLocation;
    protected final ProgressCalculator progressCalculator;

    /**
     * {@link BinaryZipReader}
     *
     * @param file       - the zip file to read
     * @param properties - download properties
     */
    protected Gen4BinaryReader(final File file, final DownloadProperties properties) throws IOException {
        super(file);
        skipAddingToOpenDatasets = true;
        this.dataset.setFileFullPath(file.getCanonicalPath());
        this.properties = properties;
        this.progressCalculator = new ProgressCalculator(String.format("%s Dataset Processing", file.getName()));
    }

    /**
     * Used when no download properties are supplied, so every value other than parameters and
     * storage type keeps the DownloadProperties defaults.
     */
    protected Gen4BinaryReader(final File file) throws IOException {
        super(file);
        skipAddingToOpenDatasets = true;
        this.dataset.setFileFullPath(file.getCanonicalPath());
        this.properties = new DownloadProperties();
        this.properties.setParameters(new L2Parameters());
        this.properties.setDataStorageType(DataStorageType.FLOAT32);
        this.progressCalculator = new ProgressCalculator(String.format("%s Dataset Processing", file.getName()));
    }

    /**
     * Null until getParser has run.
     */
    public String getRskLocation() {
        return rskLocation;
    }

    /**
     * Creates a new RSK file in destination for the download then returns a parser ready to process dataset chunks.
     *
     * @return parser for processing chunks
     */
    protected Gen4DataParser getParser() throws RBRFileException {
        // With no configured name, "survey.zip" becomes "survey", and the next lines turn it into
        // "survey.rsk". replace removes every ".zip" in the name, not just a trailing one.
        final var fileName = properties.getFileName() != null ? properties.getFileName() : dataset.getFilename().replace(".zip", "");
        final var outputFileUnavailable = !fileName.endsWith(".rsk");
        final var suggestedFilename = outputFileUnavailable ? fileName + ".rsk" : fileName;
        // Incremental downloads use the configured folder and the exact name. Otherwise
        // FilenameUtils is asked for the first unique name in the zip's own folder.
        final var rskFileDestination = properties.isIncremental() ? Path.of(properties.getFilePath(), suggestedFilename) : FilenameUtils.getFirstUniqueFilename(this.dataset.getFilePath(), suggestedFilename);
        rsk = (RskFileManager) RskFileManager.createFileForDownload(rskFileDestination.toString());
        rsk.dbOpen();

        final var uniqueRskFileName = rskFileDestination.getFileName();
        // Path.getFileName returns null only for a path with no name elements, such as a root.
        if (uniqueRskFileName == null) {
            throw new RBRFileException(String.format("Source %s suggested file name %s has no elements and failed to create parser.", suggestedFilename, rskFileDestination.toString()));
        }

        // The dataset is named after the file actually chosen, for example "survey.rsk" gives
        // "survey". It is written back so later steps use that name.
        final var uniqueDatasetName = FileUtilities.stripExtension(uniqueRskFileName.toString());
        properties.setFileName(uniqueDatasetName);
        rskLocation = rskFileDestination.toString();

        final var downloadType = DbTypeMapper.getTypeFromDownloadProperties(properties);
        rsk.insertDBInfo(downloadType);
        final Map<String, Integer> datasetIDs = rsk.initializeDatasets(List.of(new Dataset(uniqueDatasetName)));
        final int datasetID = datasetIDs.get(uniqueDatasetName);
        // The version text comes from the JVM system property Ruskin.version.
        rsk.saveRuskinVersion(datasetID, System.getProperty("Ruskin.version"));
        properties.setDatasetId(datasetID);

        // The parser writes into the same open rsk and the dataset id just created.
        return new Gen4DataParser(rsk, datasetID, properties, 1, "Gen4");
    }
}
