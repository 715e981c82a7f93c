/*
 * Carries the settings of one logger download: calibration kind, output file name and folder,
 * datasets to fetch, logger status and timing. For incremental downloads it also holds an
 * AppendToFile with what earlier runs already wrote. Calibration queries delegate to
 * calibrationType, and chunk and byte lookups delegate to appendToFile, so those lookups need
 * setIncrementalFile or setAppendToFile first. Both the copy constructor and copyOf share the
 * AppendToFile and the Dataset objects, but give the copy its own lists and its own L2Parameters.
 */
package com.jalrivio.ruskin.data.download;

import com.jalrivio.ruskin.data.calibration.CalibrationType;
import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.data.gen4.Dataset;
import com.jalrivio.ruskin.data.logger2.DownloadDatasetType;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.database.sqlite.datatypes.PcalSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class DownloadProperties
{
	/**
	 * Non-null by default, so the is* checks can call into it without a null test unless
	 * setCalibrationType is given null.
	 */
	private CalibrationType calibrationType = CalibrationType.NONE;
	private boolean supportsVariableBaudRates = true;
	private boolean isFactory = false;
	private String comment;
	private boolean openFileWhenFinished = true;
	private long numberOfBytesToDownload = 0;
	private boolean isCombinedFile = false;
	/**
	 * Null means a fresh download, and isIncremental tests exactly this field.
	 */
	private AppendToFile appendToFile;
	private DataStorageType dataStorageType;
	private String fileName;
	private String filePath;
	private String tcalBathName;
	private final List<PcalSource> pcalSources = new ArrayList<>();
	private List<Integer> irradianceChannelIndicies = new ArrayList<>();
	private String loggerStatus;
	private long timeOfDownload;
	private long loggerTimeDrift;
	private L2Parameters parameters = new L2Parameters();
	protected List<Dataset> datasets = new ArrayList<>();

	/**
	 * Empty until setDatasetId is called; getDatasetIdToOpen reports -1 while it is empty.
	 */
	private Optional<Integer> openDatasetId = Optional.empty();

	public DownloadProperties()
	{
	}

	/**
	 * The lists and L2Parameters are copied into new objects, while appendToFile and the Dataset
	 * elements are shared with the source.
	 */
	public DownloadProperties(final DownloadProperties properties)
	{
		this.calibrationType = properties.calibrationType;
		this.supportsVariableBaudRates = properties.supportsVariableBaudRates;
		this.isFactory = properties.isFactory;
		this.comment = properties.comment;
		this.openFileWhenFinished = properties.openFileWhenFinished;
		this.numberOfBytesToDownload = properties.numberOfBytesToDownload;
		this.isCombinedFile = properties.isCombinedFile;
		this.appendToFile = properties.appendToFile;
		this.dataStorageType = properties.dataStorageType;
		this.fileName = properties.fileName;
		this.filePath = properties.filePath;
		this.tcalBathName = properties.tcalBathName;
		this.pcalSources.addAll(properties.pcalSources);
		this.irradianceChannelIndicies.addAll(properties.irradianceChannelIndicies);
		this.loggerStatus = properties.loggerStatus;
		this.timeOfDownload = properties.timeOfDownload;
		this.loggerTimeDrift = properties.loggerTimeDrift;
		this.parameters = new L2Parameters(properties.parameters);
		this.datasets.addAll(properties.datasets);
	}

	public void addDataset(final Dataset dataset)
	{
		datasets.add(dataset);
	}

	public AppendToFile getAppendToFile()
	{
		return appendToFile;
	}

	public CalibrationType getCalibrationType()
	{
		return calibrationType;
	}

	public String getComment()
	{
		return comment;
	}

	public int getDatasetIdToOpen()
	{
		return openDatasetId.orElse(-1);
	}

	/**
	 * Returns the live list, so changes made by callers show up here.
	 */
	public List<Dataset> getDatasets()
	{
		return datasets;
	}

	public List<String> getDatasetLabels()
	{
		return datasets.stream().map(Dataset::getLabel).collect(Collectors.toList());
	}

	public DataStorageType getDataStorageType()
	{
		return dataStorageType;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public List<Integer> getIrradianceChannelIndicies()
	{
		return irradianceChannelIndicies;
	}

	/**
	 * Uses the null schedule label, matching records made by AppendToFile's path constructor and
	 * its three-argument setDownloaded.
	 */
	public int getLastChunkNumber(final DownloadDatasetType type)
	{
		return getLastChunkNumber(type, null);
	}

	/**
	 * Valid only for an incremental download; with appendToFile null, this throws
	 * NullPointerException.
	 */
	public int getLastChunkNumber(final DownloadDatasetType type, final String scheduleLabel)
	{
		return appendToFile.getLastChunk(type, scheduleLabel);
	}

	public String getLoggerStatus()
	{
		return loggerStatus;
	}

	public long getLoggerTimeDrift()
	{
		return loggerTimeDrift;
	}

	public long getNumberOfBytesToDownload()
	{
		return numberOfBytesToDownload;
	}

	/**
	 * Subtracts what earlier runs wrote: meta and events under the null label, and data once per
	 * schedule label of the dataset. For example, 10000 bytes in total with meta 200, events 300,
	 * schedule A 4000 and schedule B 1500 leaves 4000. Data recorded under the null label is
	 * subtracted only if the dataset has a null schedule key.
	 */
	public long getNumberOfBytesRemainingToDownload(final Dataset dataset)
	{
		long numBytes = getNumberOfBytesToDownload();
		numBytes -= getNumBytesPreviousDownloaded(DownloadDatasetType.META);
		numBytes -= getNumBytesPreviousDownloaded(DownloadDatasetType.EVENTS);
		for (final String scheduleLabel : dataset.getScheduleInfo().keySet()) {
			numBytes -= getNumBytesPreviousDownloaded(DownloadDatasetType.DATA, scheduleLabel);
		}
		return numBytes;
	}

	public int getNumBytesPreviousDownloaded(final DownloadDatasetType type)
	{
		return getNumBytesPreviousDownloaded(type, null);
	}

	public int getNumBytesPreviousDownloaded(final DownloadDatasetType type, final String scheduleLabel)
	{
		return appendToFile.getNumBytesPreviouslyDownloaded(type, scheduleLabel);
	}

	public L2Parameters getParameters()
	{
		return parameters;
	}

	public List<PcalSource> getPcalSources()
	{
		return pcalSources;
	}

	/**
	 * Pressure kinds take precedence, then T, then R for linearity ahead of C, then Rad. The
	 * combined marker follows any letter: a combined Tcal gives Tcombined, and a combined download
	 * with no calibration gives just combined.
	 */
	public String getSuggestedFilenameSuffix()
	{
		String suffix = "";
		if (isPressureCalibration())
		{
			suffix = "P";
		}
		else if (isTcal())
		{
			suffix = "T";
		}
		else if (isCcalLinearity())
		{
			suffix = "R";
		}
		else if (isCcal())
		{
			suffix = "C";
		}
		else if (isRadiometerCalibration())
		{
			suffix = "Rad";
		}

		if (isCombinedFile)
		{
			suffix += "combined";
		}
		return suffix;
	}

	public String getTcalBathName()
	{
		return tcalBathName;
	}

	public long getTimeOfDownload()
	{
		return timeOfDownload;
	}

	public boolean hasOpenDatasetId()
	{
		return openDatasetId.isPresent();
	}

	public boolean isCcal()
	{
		return calibrationType.isCcal();
	}

	public boolean isCcalLinearity()
	{
		return calibrationType.isCcalLinearity();
	}

	public boolean isFactoryDownload()
	{
		return isFactory;
	}

	public boolean isIncremental()
	{
		if (appendToFile != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * True only for two or more datasets; one dataset or none counts as single.
	 */
	public boolean isMultiDatasetDownload()
	{
		if (datasets.size() > 1)
		{
			return true;
		}
		return false;
	}

	public boolean isOpenFileWhenFinished()
	{
		return openFileWhenFinished;
	}

	public boolean isPa10Calibration()
	{
		return calibrationType.isPa10Calibration();
	}

	public boolean isPa10DeepCalibration()
	{
		return calibrationType.isPa10DeepCalibration();
	}

	public boolean isPaa10Calibration()
	{
		return calibrationType.isPaa10Calibration();
	}

	public boolean isPcal()
	{
		return calibrationType.isPcal();
	}

	public boolean isPcalDeep()
	{
		return calibrationType.isPcalDeep();
	}

	public boolean isPcalDW()
	{
		return calibrationType.isPcalDw();
	}

	public boolean isPcalKw()
	{
		return calibrationType.isPcalKw();
	}

	/**
	 * Groups the seven pressure variants; getSuggestedFilenameSuffix tests this before any other
	 * kind.
	 */
	public boolean isPressureCalibration()
	{
		return isPcal()
				|| isPcalDeep()
				|| isPcalDW()
				|| isPcalKw()
				|| isPa10Calibration()
				|| isPa10DeepCalibration()
				|| isPaa10Calibration();
	}

	public boolean isRadiometerCalibration()
	{
		return calibrationType.isRadiometerCalibration();
	}

	public boolean supportsVariableBaudRates()
	{
		return this.supportsVariableBaudRates;
	}

	public boolean isTcal()
	{
		return calibrationType.isTcal();
	}

	public void setAppendToFile(final AppendToFile appendToFile)
	{
		this.appendToFile = appendToFile;
	}

	public void setCalibrationType(final CalibrationType calibrationType)
	{
		this.calibrationType = calibrationType;
	}

	public void setComment(final String comment)
	{
		this.comment = comment;
	}

	public void setDatasetId(final int datasetId)
	{
		openDatasetId = Optional.of(datasetId);
	}

	/**
	 * Keeps the caller's list itself, so a later addDataset also adds to that list.
	 */
	public void setDatasets(final List<Dataset> datasets)
	{
		this.datasets = datasets;
	}

	public void setDataStorageType(final DataStorageType dataStorageType)
	{
		this.dataStorageType = dataStorageType;
	}

	public void setFileName(final String fileName)
	{
		this.fileName = fileName;
	}

	public void setFilePath(final String filePath)
	{
		this.filePath = filePath;
	}

	/**
	 * A path that is not an existing directory, including a file not yet created, sets fileName to
	 * its last element. filePath becomes the parent either way: /logs/run.rsk gives run.rsk in
	 * /logs, while the directory /logs/out leaves fileName unchanged and sets filePath to /logs.
	 */
	public void setFilePath(final Path path)
	{
		if (path == null) {
			filePath = null;
			return;
		}
		if (!Files.isDirectory(path)) {
			fileName = path.getFileName().toString();
		}
		filePath = path.getParent().toString();
	}

	/**
	 * Unlike setAppendToFile, this also points fileName and filePath at the file being appended
	 * to. A null argument clears only appendToFile.
	 */
	public void setIncrementalFile(final AppendToFile appendToFile)
	{
		this.appendToFile = appendToFile;
		if (appendToFile != null)
		{
			fileName = appendToFile.getFile();
			filePath = appendToFile.getPath();
		}
	}

	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setIrradianceChannelIndicies(final List<Integer> irradianceChannelIndicies)
	{
		this.irradianceChannelIndicies = irradianceChannelIndicies;
	}

	public void setIsCombinedFile(final boolean isCombinedFile)
	{
		this.isCombinedFile = isCombinedFile;
	}

	public void setIsFactoryDownload(final boolean isFactory)
	{
		this.isFactory = isFactory;
	}

	public void setSupportsVariableBaudRates(final boolean supportsVariableBaudRates)
	{
		this.supportsVariableBaudRates = supportsVariableBaudRates;
	}

	public void setLoggerStatus(final String loggerStatus)
	{
		this.loggerStatus = loggerStatus;
	}

	public void setLoggerTimeDrift(final long loggerTimeDrift)
	{
		this.loggerTimeDrift = loggerTimeDrift;
	}

	public void setNumberOfBytesToDownload(final long numberOfBytesToDownload)
	{
		this.numberOfBytesToDownload = numberOfBytesToDownload;
	}

	public void setOpenFileWhenFinished(final boolean openFileWhenFinished)
	{
		this.openFileWhenFinished = openFileWhenFinished;
	}

	public void setParameters(final L2Parameters parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * Appends to the existing list rather than replacing it, so repeated calls accumulate sources.
	 */
	public void setPcalSources(final List<PcalSource> pcalSources)
	{
		this.pcalSources.addAll(pcalSources);
	}

	public void setTcalBathName(final String tcalBathName)
	{
		this.tcalBathName = tcalBathName;
	}

	public void setTimeOfDownload(final long timeOfDownload)
	{
		this.timeOfDownload = timeOfDownload;
	}

	/**
	 * Builds a fresh instance field by field, with the same sharing as the copy constructor;
	 * Gen4DownloadProperties overrides this to add its own map.
	 */
	public DownloadProperties copyOf()
	{
		final DownloadProperties properties = new DownloadProperties();
		properties.calibrationType = this.calibrationType;
		properties.supportsVariableBaudRates = this.supportsVariableBaudRates;
		properties.isFactory = this.isFactory;
		properties.comment = this.comment;
		properties.openFileWhenFinished = this.openFileWhenFinished;
		properties.numberOfBytesToDownload = this.numberOfBytesToDownload;
		properties.isCombinedFile = this.isCombinedFile;
		properties.appendToFile = this.appendToFile;
		properties.dataStorageType = this.dataStorageType;
		properties.fileName = this.fileName;
		properties.filePath = this.filePath;
		properties.tcalBathName = this.tcalBathName;
		properties.pcalSources.addAll(new ArrayList<>(this.pcalSources));
		properties.irradianceChannelIndicies = new ArrayList<>(this.irradianceChannelIndicies);
		properties.loggerStatus = this.loggerStatus;
		properties.timeOfDownload = this.timeOfDownload;
		properties.loggerTimeDrift = this.loggerTimeDrift;
		properties.parameters = new L2Parameters(this.parameters);
		properties.datasets = new ArrayList<>(this.datasets);
		return properties;
	}
}
