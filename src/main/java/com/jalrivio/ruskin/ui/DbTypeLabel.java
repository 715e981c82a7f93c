/*
 * Maps a database type to a localized display label, with a separate mapping for Gen4 devices in
 * which a calibration storage format overrides the type. Types without a dedicated message fall
 * back to the type's own name.
 */
package com.jalrivio.ruskin.ui;

import com.jalrivio.ruskin.data.gen4.DataStorageType;
import com.jalrivio.ruskin.database.sqlite.datatypes.DBType;
import com.jalrivio.ruskin.rcp.l10n.Messages;

public class DbTypeLabel {
	public static String getDefault(DBType dbType) {
		switch (dbType) {
		case EPDESKTOP:
			return Messages.ConfigurationPage_MOBILE_STORAGE_OPTION_LABEL;
		case FULL:
			return Messages.ConfigurationPage_NORMAL_STORAGE_OPTION_LABEL;
		case LIVE:
			return Messages.DbTypeLabel_LIVE;
		default:
			return dbType.getName();
		}
	}

	public static String getForGen4(DBType dbType, DataStorageType storageType) {
		// Calibration is chosen first by storage format, then by a type that reports itself as
		// calibration, before the raw name is used.
		if (storageType.isCalibrationFormat()) {
			return Messages.DbTypeLabel_CALIBRATION;
		}
		switch (dbType) {
		case FULL:
			return Messages.DbTypeLabel_STANDARD;
		case LIVE:
			return Messages.DbTypeLabel_REAL_TIME;
		default:
			return dbType.isCalibrationType() ? Messages.DbTypeLabel_CALIBRATION : dbType.getName();
		}
	}
}
