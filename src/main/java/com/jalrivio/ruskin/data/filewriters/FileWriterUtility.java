package com.jalrivio.ruskin.data.filewriters;

import com.jalrivio.ruskin.common.RuntimeOptions;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for file writers to use
 *
 */
public class FileWriterUtility {
	
	
	/**
	 * Column 0 is always "Time", followed by one name per channel that passes the raw or
	 * calculated filter, in list order.
	 */
	public static List<String> createDataTableHeader(boolean isRawData, List<L2RuskinChannel> channels) {
		List<String> 	headings = isRawData ? getExportableRawChannelNames(channels) : getExportableChannelNames(channels);
		headings.add(0, "Time");
		return headings;
	}
	
	
	
	/**
	 * Return names of all exportable channels in given list.
	 * @param channels
	 * @return
	 */
	private static List<String> getExportableChannelNames(List<L2RuskinChannel> channels) {
		List<String> 	list = new ArrayList<>();
		
		for (L2RuskinChannel channel : channels) {
			if (!exportDataChannel(channel)) continue;
			list.add(channel.getNamePlainText());
		}
		return list;
	}

	
	
	/**
	 * Return names of raw data exportable channels in this list
	 * @param channels
	 * @return
	 */
	private static List<String> getExportableRawChannelNames(List<L2RuskinChannel> channels) {
		List<String> 	list = new ArrayList<>();
		
		for (L2RuskinChannel channel : channels) {
			if (!exportRawDataChannel(channel)) continue;
			list.add(channel.getNamePlainText());
		}
		return list;
	}

	
	
	
	/**
	 * Writers call this per channel so their data columns match the names chosen by
	 * createDataTableHeader for the same flag.
	 */
	public static boolean exportChannelForCalculatedData(L2RuskinChannel channel, boolean isRawData) {
		return isRawData ? FileWriterUtility.exportRawDataChannel(channel) :FileWriterUtility.exportDataChannel(channel);
	}
	
	
	/**
	 * Determines if the software should export this channel, or not.
	 * @param channel
	 * @return true if user is authorised to see this channel
	 */
	private static boolean exportChannel(L2RuskinChannel channel) {
		// Developer or factory mode exports concealed channels too; otherwise any channel flagged
		// as concealed is left out.
		boolean factoryAuthentication = RuntimeOptions.isDeveloper() || RuntimeOptions.isFactory();
		return (factoryAuthentication || !channel.isStatusConcealed());
	}


	/**
	 * Determines if the software should export this channel, or not. 
	 * @param channel
	 * @return true if we should export
	 */
	private static boolean exportDataChannel(L2RuskinChannel channel) {
		// Wave channels are never part of the data table, whatever the user's rights.
		if (channel.isWaveChannel()) return false;

		if (!exportChannel(channel)) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Whether to export the given raw data 
	 * @param channel
	 * @return
	 */
	private static boolean exportRawDataChannel(L2RuskinChannel channel) {
		// Raw export is a subset of calculated export: it also requires a measured channel, which
		// drops derived ones.
		if (!exportDataChannel(channel)) return false;
		if (!channel.isMeasured()) return false;
		return true;
	}



/**
 * Return subset of all possible regions that are in the user selected data time range.
 * Just the ones we have to write data for.
 * @param allRegions
 * @param dataStart
 * @param dataEnd
 * @return
 */
public static List<Region> getRegionsInSelectedTime(List<Region> allRegions, long dataStart, long dataEnd) {
	List<Region> 	regionSubset = new ArrayList<>();
	
	for (Region region : allRegions) {
		// Inclusive overlap test: a region ending exactly at dataStart or starting exactly at
		// dataEnd still counts.
		if (region.getStart()<= dataEnd && region.getEnd() >= dataStart)
			regionSubset.add(region);
	}
	return regionSubset;
}



}
