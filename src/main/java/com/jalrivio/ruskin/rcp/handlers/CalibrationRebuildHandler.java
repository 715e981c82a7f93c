package com.jalrivio.ruskin.rcp.handlers;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.common.user.notification.UserNotification;
import com.jalrivio.ruskin.data.actions.LoadFileAction;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class CalibrationRebuildHandler extends AbstractHandler {
	
	static final Logger LOG = Logger.getLogger(CalibrationRebuildHandler.class);

	public Object execute(ExecutionEvent event) throws ExecutionException {

		updateDatasets(getDatasetsFromNavigator());
		
		return null;
	}

	/**
	 * @return true if there is at least one dataset selected in the navigator and all of them
	 *         are secondary calibration source files
	 */
	private boolean containsCompatibleDatasets() {
		// Enabled only when every selected dataset is an RSK dataset, at least one is selected,
		// and all are secondary calibration files.
		return !getDatasetsFromNavigator().isEmpty()
				&& HandlerUtils.getDatasetsSelectedInNavigator().size() == getDatasetsFromNavigator().size()
				&& HandlerUtils.getDatasetsSelectedInNavigator()
				.stream()
				.filter(d -> d instanceof RSKDataset)
				.map(d -> (RSKDataset) d)
				.allMatch(d -> d.isSecondaryCalibrationFile());
	}

	/**
	 * @return A list with those selected datasets that are RSKdatasets
	 */
	private List<RSKDataset> getDatasetsFromNavigator() {
		return HandlerUtils.getDatasetsSelectedInNavigator()
				.stream()
				.filter(d -> d instanceof RSKDataset)
				.map(d -> (RSKDataset) d)
				.collect(Collectors.toList());
	}

	/**
	 * Drops the calibration tables of each dataset and reopens its file.
	 *
	 * @param datasets Datasets to be processed sequentially
	 */
	private void updateDatasets(Collection<RSKDataset> datasets) {

		// One action is shared for all reopens. An IOException stops the loop, so later datasets
		// are left untouched.
		LoadFileAction action = new LoadFileAction();
		try {
			for (RSKDataset dataset : datasets) {
				dataset.dropCalibrationTables();
				// Reopening the file makes it load without the dropped tables; the call does not
				// wait for loading to finish.
				action.openFileAsync(dataset.getFileFullPath(), true);
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			UserNotification.error("Connection Error", String.format("The calibration tables were not able to be dropped. %nError:%s", e.getMessage()));
		}
	}

	@Override
	public boolean isEnabled() {
		// Also limited to developer or factory runtime modes.
		if ((RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory()) && containsCompatibleDatasets()) {
			return true;
		}
		return false;
	}

}
