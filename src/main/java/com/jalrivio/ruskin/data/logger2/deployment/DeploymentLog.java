/*
 * Writes a deployment record as JSON into the log directory set in preferences, combining the
 * logger's UI description with its factory description. The file name comes from the serial ID and
 * the current time, so calls within the same second target the same file.
 */
package com.jalrivio.ruskin.data.logger2.deployment;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.configuration.json.FileDescription;
import com.jalrivio.ruskin.data.configuration.json.JsonCreator;
import com.jalrivio.ruskin.ui.logger2.L2UIModel;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class DeploymentLog {
	private static final Logger LOG = Logger.getLogger(DeploymentLog.class);
	private L2FactoryModel factoryModel;
	private L2UIModel uiModel;

	public DeploymentLog(L2FactoryModel factoryModel, L2UIModel uiModel) {
		this.factoryModel = factoryModel;
		this.uiModel = uiModel;
	}

	public void create() {
		// The name is the serial ID, an underscore, a 14-digit year-to-second timestamp, and
		// ".json".
		String fileName = String.format(
				"%s_%s.json", this.uiModel.getDescription().getSerialID(),
			TimeUtils.formatInstant(
					"yyyyMMddHHmmss",
					System.currentTimeMillis(),
					false));
		Path logFilePath = Paths.get(RBRPreferences.getLogFileDirectory(), fileName);
		try {
			JsonCreator.write(logFilePath, this.uiModel.getDescription(), factoryModel.getSFDescription(), new FileDescription(FileDescription.FileType.DEPLOYMENT));
		} catch (IOException | NullPointerException e) {
			LOG.error(e.getMessage());
		}
	}
}
