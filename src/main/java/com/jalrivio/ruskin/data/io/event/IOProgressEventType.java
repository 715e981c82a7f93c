/*
 * Names each stage reported while reading, writing, exporting and calibrating data, and groups the
 * stages through predicate methods that each test membership in a fixed list with one shared
 * linear scan. Each constant also holds a mutable progress number, so the constant carries the
 * latest progress value for its stage. Because an enum constant is a single instance, that value
 * is shared by all code in the JVM that uses the constant.
 */
package com.jalrivio.ruskin.data.io.event;

import java.io.Serializable;

public enum IOProgressEventType implements Serializable {
	
	// file reading
	READING_HEADER,
	READING_ASCII_DATA,
	READING_HEX_DATA,
	READING_WAVE_DATA,
	READING_PROGRESS,
	READING_HEX_FINISHED,
	PARSING_HEX_DATA, 
	PARSING_PROGRESS,
	PARSING_CHANNEL_ADDED, 
	PARSING_FINISHED, 
	READING_FINISHED, 
	
	// file writing
	WRITING_HEADER, 
	BUILDING_HEX,
	WRITING_HEX,
	WRITING_PROGRESS, 
	WRITING_FINISHED,
	
	// check calibration expiry
	CHECKING_CAL_EXPIRY,
	CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES,
	CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS,

	// reading data from level 2 instrument
	L2_READING_HEADER,
	L2_CHECKING_CHUNK_CONSISTENCY,
	L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS,
	L2_POPULATING_MEASURED_CHANNELS,
	L2_CHANNEL_DATA_ADDED, 
	L2_POPULATING_DERIVED_CHANNELS, 
	L2_RETRIEVING_MEASURED_CHANNEL_DATA,
	L2_ADDING_MEASURED_CHANNEL_DATA_TO_DATASET,
	L2_READING_FINISHED,
	L2_PERFORM_WORK,
	L2_PERFORM_WORK_WITH_SIZE,
	L2_PARSING_BURST_DATA,
	L2_PARSING_RAW_DATA,
	L2_PARSING_RAW_EVENTS,
	L2_POPULATING_ANNOTATIONS,
	L2_GENERATE_PROFILE_ANNOTATIONS,
	L2_GENERATE_ATM_PRESSURE_ANNOTATIONS,
	L2_POPULATING_PCAL,
	L2_POPULATING_CCAL,
	L2_PROCESSING_OPH_DRIFT, 
	L2_PROCESSING_OPH_DRIFT_PROGRESS, 
	
	// writing rsk from level 2 instrument
	L2_WRITING_RSK, 
	L2_WRITING_RSK_WROTE_CHUNK, 
	L2_WRITING_RSK_TIME_REMAINING,
	
	// TCAL messages
	L2_TCAL_UPLOADING_DATA,
	L2_TCAL_UPLOADED_SOME_DATA,
	L2_TCAL_FINISHED_UPLOADING_DATA,
	L2_TCAL_CREATING_IMMERSION,
	L2_TCAL_FINISHED_TCAL,
	
	// exporting messages
	ANALYZING_PROFILES,
	WRITING_EVENTS,
	WRITING_ERRORS,
	BEGIN_WRITING_DATA,
	WRITING_DATA,
	WRITING_RAWDATA,
	WRITING_WAVES,
	WRITING_BURSTS,
	WRITING_CHUNKS,
	WRITING_CHANNEL,
	WRITING_CHANNEL_DATA,
	WRITING_BINARY,
	WRITING_ANNOTATIONS,
	WRITING_FINALIZING,
	WRITING_SCHEDULE,
	WRITING_SCHEDULE_DATA,
	WRITING_WAVE_DATA,
	
	// pcal processing
	PCAL_FINDING_REGIONS,
	PCAL_ADDING_PAROS_DATA,
	PCAL_QUERYING_SALESFORCE,
	PCAL_PROGRESS_DETAIL,
	PCAL_ADDING_MENSOR_REGIONS,
	PCAL_ADDING_PAROS_REGIONS,
	PCAL_ADDING_BAROMETER_DATA,
	PCAL_ADDING_TCAL_DATA,
	PCAL_LOADING_CALIBRATION_DATA,
	PCAL_GENERATING_PLATEAUS,
	PCAL_GENERATING_WARM_PLATEAUS,
	PCAL_GENERATING_TCAL_PLATEAUS,
	PCAL_GENERATING_COLD_PLATEAUS,
	;
	
	/**
	 * Starts at 1 for every constant and changes only through setProgress; since the constant is a
	 * singleton, a value set by one caller is seen by every other reader of the same constant.
	 */
	private int progress = 1;
	
	/**
	 * Compares this constant to each argument in order and stops at the first match; with no
	 * arguments it returns false. Enum equals is identity, so this is the same as testing with ==.
	 */
	private boolean isType(IOProgressEventType ... eventTypes){
		for(IOProgressEventType type : eventTypes){
			if(this.equals(type))
				return true;
		}
		return false;
	}
	
	public int getProgress() {
		return progress;
	}

	public boolean isCalibrationExpiraryEvent(){
		return isType(
			CHECKING_CAL_EXPIRY, 
			CHECKING_CAL_EXPIRY_FINISHED_READING_TIMES, 
			CHECKING_CAL_EXPIRY_FINISHED_READING_COEFFS
		);
	}
	
	/**
	 * Covers the export stages; WRITING_HEADER and the other file-writing stages are not in this
	 * list but in isFileProcessingEvent.
	 */
	public boolean isExportingEvent(){
		return isType(
			ANALYZING_PROFILES, 
			WRITING_EVENTS, 
			WRITING_ERRORS, 
			BEGIN_WRITING_DATA, 
			WRITING_DATA, 
			WRITING_RAWDATA, 
			WRITING_WAVES, 
			WRITING_BURSTS, 
			WRITING_CHUNKS, 
			WRITING_CHANNEL, 
			WRITING_CHANNEL_DATA,
			WRITING_BINARY,
			WRITING_ANNOTATIONS,
			WRITING_FINALIZING,
			WRITING_WAVE_DATA, 
			WRITING_SCHEDULE, 
			WRITING_SCHEDULE_DATA
		);
	}
	
	/**
	 * Groups the file-reading and file-writing stages together, so a WRITING_HEX event, for
	 * example, returns true here and false from isExportingEvent.
	 */
	public boolean isFileProcessingEvent(){
		return isType(
			READING_HEADER, 
			READING_ASCII_DATA, 
			READING_HEX_DATA, 
			READING_PROGRESS, 
			READING_HEX_FINISHED, 
			READING_WAVE_DATA, 
			PARSING_HEX_DATA, 
			PARSING_PROGRESS, 
			PARSING_CHANNEL_ADDED, 
			PARSING_FINISHED, 
			READING_FINISHED,
			WRITING_HEADER,
			BUILDING_HEX, 
			WRITING_HEX, 
			WRITING_PROGRESS, 
			WRITING_FINISHED
		);
	}
	
	/**
	 * Lists the L2 reading stages; the L2_WRITING_RSK and L2_TCAL stages are tested by
	 * isInstrumentWritingEvent and isTCalProgressingEvent instead, so they return false here.
	 */
	public boolean isInstrumentReadingEvent(){
		return isType(
			L2_READING_HEADER, 
			L2_CHECKING_CHUNK_CONSISTENCY, 
			L2_ADDING_MEASURED_CHANNEL_CALIBRATIONS, 
			L2_POPULATING_MEASURED_CHANNELS, 
			L2_CHANNEL_DATA_ADDED, 
			L2_POPULATING_DERIVED_CHANNELS, 
			L2_RETRIEVING_MEASURED_CHANNEL_DATA, 
			L2_ADDING_MEASURED_CHANNEL_DATA_TO_DATASET, 
			L2_READING_FINISHED,
			L2_PERFORM_WORK,
			L2_PERFORM_WORK_WITH_SIZE,
			L2_PARSING_BURST_DATA,
			L2_PARSING_RAW_DATA,
			L2_PARSING_RAW_EVENTS,
			L2_POPULATING_ANNOTATIONS,
			L2_GENERATE_PROFILE_ANNOTATIONS,
			L2_GENERATE_ATM_PRESSURE_ANNOTATIONS,
			L2_POPULATING_PCAL,
			L2_POPULATING_CCAL,
			L2_PROCESSING_OPH_DRIFT, 
			L2_PROCESSING_OPH_DRIFT_PROGRESS
		);
	}
	
	public boolean isInstrumentWritingEvent(){
		return isType(
			L2_WRITING_RSK, 
			L2_WRITING_RSK_WROTE_CHUNK, 
			L2_WRITING_RSK_TIME_REMAINING
		);
	}
	
	/**
	 * Returns true only for the twelve constants named below; a constant counts as a PCAL event by
	 * being in this list, not by its name prefix.
	 */
	public boolean isPCalProcessingEvent(){
		return isType(
			PCAL_FINDING_REGIONS, 
			PCAL_ADDING_PAROS_DATA, 
			PCAL_QUERYING_SALESFORCE, 
			PCAL_PROGRESS_DETAIL, 
			PCAL_ADDING_MENSOR_REGIONS, 
			PCAL_ADDING_BAROMETER_DATA,
			PCAL_ADDING_TCAL_DATA,
			PCAL_LOADING_CALIBRATION_DATA,
			PCAL_GENERATING_PLATEAUS, 
			PCAL_GENERATING_WARM_PLATEAUS, 
			PCAL_GENERATING_TCAL_PLATEAUS, 
			PCAL_GENERATING_COLD_PLATEAUS
		);
	}
	
	public boolean isTCalProgressingEvent(){
		return isType(					
			L2_TCAL_UPLOADING_DATA, 
			L2_TCAL_UPLOADED_SOME_DATA,
			L2_TCAL_FINISHED_UPLOADING_DATA,
			L2_TCAL_CREATING_IMMERSION,
			L2_TCAL_FINISHED_TCAL
		);
	}
	
	/**
	 * Overwrites the shared value on the constant itself, so setting it for one event also changes
	 * what getProgress returns for later events of the same type.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}
}
