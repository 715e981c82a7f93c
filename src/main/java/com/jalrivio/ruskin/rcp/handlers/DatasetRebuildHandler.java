/*
 * Rebuilds each RSK dataset selected in the navigator into a new file beside the original, then
 * replaces the open dataset with that file. exportDatasets handles all datasets in one background
 * system job. For each dataset, export creates an empty skinny database at a unique path, closes
 * it, and has the source database export into that path. Removing the old dataset and opening the
 * new file are posted to the display thread. The command is enabled only in developer mode, and
 * only when every selected dataset is an RSKDataset that reports itself rebuildable.
 */
package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.dataset.DatasetRegistry;
import com.jalrivio.ruskin.data.dataset.FilenameUtils;
import com.jalrivio.ruskin.data.io.FileUtilities;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.RskFile;
import com.jalrivio.ruskin.database.sqlite.RskFileOpener;
import com.jalrivio.ruskin.database.sqlite.SQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.SkinnySQLiteDatasetManager;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBInfo;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBVersion;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class DatasetRebuildHandler extends AbstractDatasetExportHandler {

	private final static Logger LOG = Logger.getLogger(DatasetRebuildHandler.class);

	public DatasetRebuildHandler() {
		super(RBRFileTypeID.RSK);
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		exportDatasets(getDatasetsFromNavigator());
		return null;
	}

	/**
	 * Returns the new path even when the export step fails with an SQLException, which is only
	 * logged, so the caller still reopens that file. Any other exception propagates to the job's
	 * catch, which ends the loop over the remaining datasets.
	 */
	private Path export(RSKDataset dataset, String fullFilePath) {
		RskFile rsk = SQLiteDatasetManager.openExistingDatabaseForDataset(dataset.getFileFullPath());
		Path newFilePath = FilenameUtils.getFirstUniqueFilename(fullFilePath);

		RskFile exportFile;
		// The dataset's own version picks the creator: before 3.0.0 the older skinny manager
		// builds the file. Otherwise the file is built with the source database's version and the
		// dataset's measured channel indices.
		if (dataset.getDBVersion().isEarlierThan(DBVersion.V_3_0_0)) {
			exportFile = SkinnySQLiteDatasetManager.openNewDatabaseForDownload(newFilePath);
		} else {
			exportFile = RskFileOpener.openNew(newFilePath.toString(), DBType.SKINNY,
					rsk.selectDBInfo().getVersion(), dataset.getMeasuredChannelIndices());
		}

		exportFile.close();

		try {
			DBInfo dbInfo = rsk.selectDBInfo();
			if (!dbInfo.getVersion().isEarlierThan(DBVersion.V_3_0_0)) {
				rsk.exportSkinnyDbVersion3(newFilePath.toString());
			} else {
				rsk.exportSkinny(newFilePath.toString());
			}
		} catch (SQLException e) {
			LOG.error(e.getMessage(), e);
		}
		return newFilePath;
	}

	private void exportDatasets(Collection<RSKDataset> datasets) {
		Job job = Job.createSystem("Generate skinny scafold from RSK", (monitor) -> {
			try {
				for (RSKDataset dataset : datasets) {

					// Example: a dataset at /data/cast.rsk with filename cast.rsk gives
					// /data/cast_rebuilt.rsk, which export may still change if that name is taken.
					String filename = String.format("%s_rebuilt.%s", FileUtilities.stripExtension(dataset.getFileFullPath()),
							FileUtilities.getFileExtension(dataset.getFilename()));

					Path exportedFile = export(dataset, filename);
					Display.getDefault().asyncExec(() -> {
						DatasetRegistry.remove(dataset);
						LoadFileAction action = new LoadFileAction();
						action.openFileAsync(exportedFile.toString(), true);
					});
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		});

		job.setSystem(true);
		job.schedule();
	}

	private List<RSKDataset> getDatasetsFromNavigator() {
		return HandlerUtils.getDatasetsSelectedInNavigator().stream().filter(d -> d instanceof RSKDataset)
				.map(d -> (RSKDataset) d).collect(Collectors.toList());
	}

	private boolean containsCompatibleDatasets() {
		if (!this.getDatasetsFromNavigator().isEmpty()) {
			// Equal sizes mean no selected item was filtered out as a non-RSK dataset.
			if (HandlerUtils.getDatasetsSelectedInNavigator().size() == this.getDatasetsFromNavigator().size()
					&& HandlerUtils.getDatasetsSelectedInNavigator().stream().allMatch(d -> d.isRebuildable())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEnabled() {
		if (!RuntimeOptions.isDeveloper()) {
			return false;
		}

		if (containsCompatibleDatasets()) {
			return true;
		}
		return false;
	}
}
