package com.jalrivio.ruskin.ui.preferences;

import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.io.RBRFileTypeID;
import com.jalrivio.ruskin.ui.core.logger.DownloadScheduleThread;

import java.util.ArrayList;

/**
 * This class reads and writes a logger's automatic download schedule. The schedule is stored in
 * one ';' separated preference string, keyed by the logger ID.
 */
public class DownloadIntervalPreference {
	
	/**
	 * This will clear the preference stored in the preference system for a given logger
	 * @param loggerID id for which the preference will be cleared.
	 */
	public static void clearDownloadIntervalPreference(String loggerID) {
		// An empty string makes a later constructor for this logger find no schedule.
		// isAutomaticSchedule then stays false and every export flag stays at its default.
		RBRPreferences.setDownloadInterval(
				loggerID, 
				"");
	}

	/**
	 * This will set the export preference stored in the preference system.
	 * @param loggerID id for the preference to set
	 * @param exportPreferences a ';' separated preference string
	 */
	public static void setDownloadIntervalPreference(
			final String loggerID,
			final String exportPreferences) {
		// The string must have exactly 10 ';' separated fields in the order read by
		// initializeValues. Any other count is ignored when read back.
		RBRPreferences.setDownloadInterval(
				loggerID, 
				exportPreferences);
	}
	
	private final String loggerID;
	
	private final String preferenceString;

	/**
	 * Is an automatic download schedule stored for the logger?
	 */
	private Boolean isAutomaticSchedule = false;

	/** The download interval for the Export **/
	private String interval;

	/** Export the file to Excel / CSV **/
	private Boolean isExcelExport = false;

	/** Export the file to MatLab **/
	private Boolean isMatLabExport = false;
	
	/** Export the file to Engineering Units **/
	private Boolean isEngExport = false;

	/** Export the file to raw text **/
	private Boolean isRawTextExport = false;

	/** Export to TWR wave **/
	private Boolean isTWRWaveExport = false;

	/** Export to TWR tide **/
	private Boolean isTWRTideExport = false;

	/** Export to ODV file */
	private Boolean isODVExport = false;
	
	/**
	 * The file location to export to
	 */
	private String fileDirectory = "";
	
	/**
	 * Is the logger downloaded at full speed or best effort speed?
	 */
	private Boolean isFullSpeed = true;
	
	/**
	 * The values are read once, when the object is built. Later changes to the stored preference
	 * are not seen by this instance.
	 */
	public DownloadIntervalPreference(final String id) {
		loggerID = id;
		preferenceString = RBRPreferences.getDownloadScheduleInterval(loggerID);
		initializeValues();
	}
	
	/**
	 * Retrieves the export types from the preference string.
	 * 
	 * @return a list of file type identifications representing the exports
	 */
	public RBRFileTypeID[] getExportTypes() {
		// Types are added in a fixed order: Excel, MatLab, Eng, Raw, Wave, Tide, ODV. The result
		// is an empty array when no export is set.
		final ArrayList<RBRFileTypeID> exportTypes = new ArrayList<RBRFileTypeID>();
		if(isExcelExport()) {
			exportTypes.add(RBRFileTypeID.XLS);
		}
		if(isMatLabExport()) {
			exportTypes.add(RBRFileTypeID.MAT);
		}
		if(isEngExport()) {
			exportTypes.add(RBRFileTypeID.RTEXT_EU);
		}
		if(isRawTextExport()) {
			exportTypes.add(RBRFileTypeID.RTEXT_RAW);
		}
		if(isTWRWaveExport()) {
			exportTypes.add(RBRFileTypeID.WAVE);
		}
		if(isTWRTideExport()) {
			exportTypes.add(RBRFileTypeID.TIDE);
		}
		if(isODVExport()) {
			exportTypes.add(RBRFileTypeID.ODV);
		}

		final RBRFileTypeID[] exportTypesArray = new RBRFileTypeID[exportTypes.size()];
		exportTypes.toArray(exportTypesArray);
		return exportTypesArray;
	}
	
	public String getFileDirectory() {
		return fileDirectory;
	}
	
	public String getInterval() {
		return interval;
	}
	
	public String getLoggerID() {
		return loggerID;
	}
	
	public DownloadScheduleThread.ScheduleOptions getScheduleOption() {
		// The stored interval must match an enum constant name exactly, case included. For example
		// "HOUR" matches but "hour" does not.
		if(interval.equals(DownloadScheduleThread.ScheduleOptions.DAY.name())) {
			return DownloadScheduleThread.ScheduleOptions.DAY;
		}
		else if(interval.equals(DownloadScheduleThread.ScheduleOptions.HOUR.name())) {
			return DownloadScheduleThread.ScheduleOptions.HOUR;
		} 
		else if(interval.equals(DownloadScheduleThread.ScheduleOptions.MONTH.name())) {
			return DownloadScheduleThread.ScheduleOptions.MONTH;
		} 
		else if(interval.equals(DownloadScheduleThread.ScheduleOptions.TEN_MINUTE.name())) {
			return DownloadScheduleThread.ScheduleOptions.TEN_MINUTE;
		} 
		else if(interval.equals(DownloadScheduleThread.ScheduleOptions.THIRTY_MINUTE.name())) {
			return DownloadScheduleThread.ScheduleOptions.THIRTY_MINUTE;
		} 
		else if(interval.equals(DownloadScheduleThread.ScheduleOptions.TWELVE_HOUR.name())) {
			return DownloadScheduleThread.ScheduleOptions.TWELVE_HOUR;
		}
		else if(interval.equals(DownloadScheduleThread.ScheduleOptions.WEEK.name())) {
			return DownloadScheduleThread.ScheduleOptions.WEEK;
		}
		else {
			// This is returned for an interval string that names no known schedule option.
			return null;
		}
	}
	
	private void initializeValues() {
		
		//Check it.
		if(preferenceString != null && 
				preferenceString.length() != 0) {
			
			// String.split drops trailing empty fields. An empty last field therefore leaves 9
			// values, which fails the length check below. Empty fields in the middle, such as the
			// directory at index 8, are kept.
			String[] values = preferenceString.split(";");
			// A string that is not empty but has the wrong field count is ignored completely. The
			// object keeps its defaults and reports no automatic schedule.
			if(values.length != 10) {
				//The split does not match the defined length;
				//go no further.
				return;
			}
				
			// The schedule counts as automatic only after a well formed 10-field string has been
			// read.
			isAutomaticSchedule = true;
			interval = values[0];
			// Boolean.valueOf is true only for "true", in any case. Any other text, such as "yes"
			// or "1", reads as false.
			isExcelExport = Boolean.valueOf(values[1]);	
			isMatLabExport = Boolean.valueOf(values[2]);
			isEngExport = Boolean.valueOf(values[3]);
			isRawTextExport = Boolean.valueOf(values[4]);
			isTWRWaveExport = Boolean.valueOf(values[5]);
			isTWRTideExport = Boolean.valueOf(values[6]);
			isODVExport = Boolean.valueOf(values[7]);
			fileDirectory = values[8];
			// When there is no stored schedule, this stays true, so the default is a full speed
			// download.
			isFullSpeed = Boolean.valueOf(values[9]);
		}
				
	}

	public boolean isAutomaticSchedule() {
		return isAutomaticSchedule;
	}
	
	/**
	 * Should the logger be exported to Engineering.
	 * 
	 * @return value of export to eng
	 */
	public boolean isEngExport() {
		return isEngExport;
	}
	
	/**
	 * Should the logger be exported to Excel.
	 * 
	 * @return value of export to excel.
	 */
	public boolean isExcelExport() {
		return isExcelExport;
	}
	
	/**
	 * Should the logger be downloaded in Full speed on 
	 * the next scheduled download?
	 * 
	 * @return value of full speed download
	 */
	public boolean isFullSpeed() {
		return isFullSpeed;
	}
	
	/**
	 * Should the logger be exported to Matlab.
	 * 
	 * @return value of export to Matlab
	 */
	public boolean isMatLabExport() {
		return isMatLabExport;
	}
	
	/**
	 * Should the logger be exported to ODV.
	 * 
	 * @return value of export to Odv
	 */
	public boolean isODVExport() {
		return isODVExport;
	}
	
	/**
	 * Should the logger be exported to Raw Text.
	 * 
	 * @return value of export to Raw Text
	 */
	public boolean isRawTextExport() {
		return isRawTextExport;
	}
	
	/**
	 * Should the logger be exported to Tide.
	 * 
	 * @return value of export to Tide
	 */
	public boolean isTWRTideExport() {
		return isTWRTideExport;
	}
	
	/**
	 * Should the logger be exported to Wave.
	 * 
	 * @return value of export to Wave
	 */
	public boolean isTWRWaveExport() {
		return isTWRWaveExport;
	}
}
