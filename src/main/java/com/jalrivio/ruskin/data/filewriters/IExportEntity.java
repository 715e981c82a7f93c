package com.jalrivio.ruskin.data.filewriters;

/**
 * Column headings shared by the exporters. The value passed to create selects which entity to
 * build.
 */
public interface IExportEntity {
	
	String BURST_HEADING = "Burst";
	String CHANNEL_HEADING = "Channel";
	String COMMENT_HEADING = "Comment";
	String LABEL_HEADING = "Label";
	String SOURCE_HEADING = "Source";
	String LATITUDE_HEADING = "Latitude";
	String LONGITUDE_HEADING = "Longitude";
	String PRESSURE_HEADING = "Pressure";
	String SCHEDULE_HEADING = "Schedule";
	String TEXT_HEADING = "Text";
	String TIME_HEADING = "Time";
	String TIME_1_HEADING = "Time 1";
	String TIME_2_HEADING = "Time 2";
	String TYPE_HEADING = "Type";
	String WAVE_HEADING = "Wave";
	
	/**
	 * Factory method for creating a specified native object encapsulating the
	 * raw data to be exported from RSK format to some other format.
	 * 
	 * @param entity the entity to create
	 */
	void create(int entity);

}
