/*
 * Declares the variables of a netCDF export on a nujan root group and attaches their descriptive
 * attributes; no sample data is written here. Per-sample variables use the group's first
 * dimension, and dataset parameters use its second, so both must already exist in that order. A
 * time-series export pairs a time variable under key 0 with one variable per exported channel,
 * keyed by channel index. Profile, GPS, comment and parameter helpers add further variables to the
 * same group, and channel variable names are kept distinct case-insensitively from the channel
 * variables already created.
 */
package com.jalrivio.ruskin.data.filewriters.netcdf;

import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.preferences.RBRPreferences;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.dataset.CfConvention;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.dataset.RSKDataset;
import com.jalrivio.ruskin.database.sqlite.datatypes.Region;
import com.jalrivio.ruskin.server.rbrinstrument.logger2.L2Utilities;

import edu.ucar.ral.nujan.netcdf.NhDimension;
import edu.ucar.ral.nujan.netcdf.NhException;
import edu.ucar.ral.nujan.netcdf.NhGroup;
import edu.ucar.ral.nujan.netcdf.NhVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class NetCdfVariables {

    private static final Logger LOG = Logger.getLogger(NetCdfVariables.class);

    /**
     * Passed as the compression level to every addVariable call in this class.
     */
    private static final int COMPRESS_LEVEL = 0;
    /**
     * Fill value for the time, lat/lon, profile time, channel and parameter variables; the
     * time-series time variable also declares it as its missing_value.
     */
    private static final Double DEFAULT_FILL_VALUE = Double.NaN;
    // chunking of the internal storage in terms of how many samples to batch per chunk in each dimension
    // dims are in order time, channel
    private static final int[] SPEC_CHUNK_DIMS = null;

    /**
     * Time goes in first under key 0, then channel entries are merged by channel index, so key 0
     * keeps the time variable only while no exported channel has index 0.
     */
    public static Map<Integer, NhVariable> getTimeSeriesChannelVariables(NhGroup rootGroup, final RSKDataset dataset,
	    final long sampleCount, List<L2RuskinChannel> channels) throws NhException {

	Map<Integer, NhVariable> channelsVariableMap = new HashMap<Integer, NhVariable>();
	channelsVariableMap.put(0, getTimeSeriesVariable(rootGroup, sampleCount, dataset.getOffsetFromUTC()));
	channelsVariableMap.putAll(getChannelVariables(rootGroup, dataset, channels));

	return channelsVariableMap;
    }

    public static NhVariable getCommentVariable(NhGroup rootGroup) throws NhException {

	// One comment entry per time sample, filled with 0; the four attributes only label the start
	// time, end time, label and comment fields.
	final NhVariable comment = rootGroup.addVariable("comment", 5, getTimeDimensions(rootGroup), null,
		0L, COMPRESS_LEVEL);

	comment.addAttribute("time_1", 9, "Start Time");
	comment.addAttribute("time_2", 9, "End Time");
	comment.addAttribute("label", 9, "Label");
	comment.addAttribute("comment", 9, "Comment");

	return comment;
    }

    public static NhVariable getLatVariable(NhGroup rootGroup) throws NhException {

	// Latitude per time sample in degrees north; unset samples read as NaN.
	final NhVariable lat = rootGroup.addVariable("lat", 7, getTimeDimensions(rootGroup), null,
		DEFAULT_FILL_VALUE, COMPRESS_LEVEL);

	lat.addAttribute("long_name", 9, "Latitude");
	lat.addAttribute("standard_name", 9, "latitude");
	lat.addAttribute("units", 9, "degrees_north");

	return lat;
    }

    public static NhVariable getLonVariable(NhGroup rootGroup) throws NhException {

	// Longitude per time sample in degrees east, with NaN as fill, matching the latitude variable.
	final NhVariable lon = rootGroup.addVariable("lon", 7, getTimeDimensions(rootGroup), null,
		DEFAULT_FILL_VALUE, COMPRESS_LEVEL);

	lon.addAttribute("long_name", 9, "Longitude");
	lon.addAttribute("standard_name", 9, "longitude");
	lon.addAttribute("units", 9, "degrees_east");

	return lon;
    }

    public static NhVariable getProfileVariable(NhGroup rootGroup, NhDimension[] profileDimensions)
	    throws NhException {
	// Profile ids use -1 as fill, and cf_role marks this variable as the profile identifier.
	final NhVariable profile = rootGroup.addVariable("profile", 4, profileDimensions, null, -1,
		COMPRESS_LEVEL);
	profile.addAttribute("cf_role", 9, "profile_id");
	return profile;
    }

    public static NhVariable getProfileRowSizeVariable(NhGroup rootGroup, NhDimension[] profileDimensions)
	    throws NhException {
	// With sample_dimension naming "z", this follows the CF contiguous ragged-array layout: each
	// entry gives how many consecutive z-samples belong to that profile, so the group needs a
	// dimension of that name.
	final NhVariable rowSize = rootGroup.addVariable("row_size", 4, profileDimensions, null, -1,
		COMPRESS_LEVEL);
	rowSize.addAttribute("long_name", 9, "number of obs for this profile");
	rowSize.addAttribute("sample_dimension", 9, "z");
	return rowSize;
    }

    public static NhVariable getProfileTimeVariable(NhGroup rootGroup, NhDimension[] profileDimensions)
	    throws NhException {
	// Profile start times carry no timezone suffix in their units, unlike the time-series time
	// variable.
	final NhVariable time = rootGroup.addVariable("time", 7, profileDimensions, null,
		DEFAULT_FILL_VALUE, COMPRESS_LEVEL);
	time.addAttribute("standard_name", 9, "time");
	time.addAttribute("long_name", 9, "time");
	time.addAttribute("units", 9, "milliseconds since 1970-01-01 00:00:00");
	return time;
    }

    public static NhVariable getVariable(NhGroup rootGroup, String variableName, int nhType, String longName,
	    String standardName, String units, int fillValue) throws NhException {

	// Generic per-sample variable whose type code and integer fill value come from the caller; the
	// three string attributes are written even if a caller passes the same text for both names.
	final NhVariable variable = rootGroup.addVariable(variableName, nhType, getTimeDimensions(rootGroup), null,
		fillValue, COMPRESS_LEVEL);

	variable.addAttribute("long_name", 9, longName);
	variable.addAttribute("standard_name", 9, standardName);
	variable.addAttribute("units", 9, units);

	return variable;
    }

    public static Map<String, NhVariable> getProfileVariables(NhGroup rootGroup) throws NhException {
	Map<String, NhVariable> variables = new HashMap<String, NhVariable>();
	// All three profile variables share this one-element array built from the group's first
	// dimension.
	NhDimension[] profileDimensions = new NhDimension[] { getTimeDimensions(rootGroup)[0] };
	variables.put("profile", getProfileVariable(rootGroup, profileDimensions));
	variables.put("time", getProfileTimeVariable(rootGroup, profileDimensions));
	variables.put("row_size", getProfileRowSizeVariable(rootGroup, profileDimensions));
	return variables;
    }

    public static Map<String, NhVariable> getGpsVariables(NhGroup rootGroup, final RSKDataset dataset,
	    Region datasetBounds) throws NhException {

	Map<String, NhVariable> gpsVariables = new HashMap<String, NhVariable>();

	// Latitude and longitude are added only when the dataset has GPS regions within the given
	// bounds; otherwise the map is empty and no variables are created.
	if (dataset.hasGpsRegions(datasetBounds)) {
	    gpsVariables.put("lat", getLatVariable(rootGroup));
	    gpsVariables.put("lon", getLonVariable(rootGroup));
	}

	return gpsVariables;
    }

    private static void addCalibrationCoefficients(NhVariable variable, IL2Calibration calibration)
	    throws NhException {

	// A channel without calibration simply gets no calibration attributes.
	if (calibration == null) {
	    return;
	}

	// Numbering restarts for each list, so three core and two correction coefficients give
	// calibration_C0 to C2 and calibration_X0, X1.
	int count = 0;

	for (double value : calibration.getCoreCoefficients()) {
	    variable.addAttribute("calibration_C" + count++, 7, value);
	}

	count = 0;

	for (double value : calibration.getCorrectionCoefficients()) {
	    variable.addAttribute("calibration_X" + count++, 7, value);
	}
    }

    private static boolean exportChannel(L2RuskinChannel channel, final RSKDataset dataset) {
	// Wave channels are never exported here, whatever the dataset's own channel selection says.
	if (!channel.isWaveChannel() && dataset.exportChannel(channel)) {
	    return true;
	}
	return false;
    }

    /**
     * @param channelsVariableMap
     *            Map of index and the variable
     */
    private static NhVariable getChannelVariable(L2RuskinChannel channel, NhGroup rootGroup,
	    Map<Integer, NhVariable> channelsVariableMap) throws NhException {

	// The name is checked against the map before this channel is put into it, so it only avoids
	// names of channels processed earlier.
	final NhVariable variable = rootGroup.addVariable(getUniqueChannelName(channel, channelsVariableMap),
		7, getTimeDimensions(rootGroup), SPEC_CHUNK_DIMS, DEFAULT_FILL_VALUE, COMPRESS_LEVEL);

	// Cf Conventions
	CfConvention cfConventions = null;
	boolean hasCfConventions = channel.hasCfConventions();

	if (hasCfConventions) {
	    cfConventions = channel.getCfConvention();
	}

	// A channel that claims CF conventions but returns none logs an error and falls back to its
	// plain-text name and units.
	if (hasCfConventions && cfConventions == null) {
	    LOG.error("Invalid cfconventions for channel " + channel.getTypeKey());
	    hasCfConventions = false;
	}

	if (hasCfConventions) {
	    // CF convention
	    variable.addAttribute("standard_name", 9, cfConventions.getKey());
	    variable.addAttribute("long_name", 9, cfConventions.getLongName());
	    // Units pass through getUnitValue, so PSU can be written as "1e-3" depending on the
	    // preference.
	    variable.addAttribute("units", 9, getUnitValue(cfConventions.getStandardUnits()));
	} else {
	    // non cf convention
	    variable.addAttribute("standard_name", 9, channel.getNamePlainText());
	    variable.addAttribute("long_name", 9, channel.getNamePlainText());

	    // Plain-text units are first reduced to ASCII, then mapped like CF units.
	    final String units = L2Utilities.getSafeAsciiUnits(channel.getUnitsPlainText());
	    variable.addAttribute("units", 9, getUnitValue(units));
	}

	variable.addAttribute("origin", 9, channel.isDerived() ? "Computed" : "Measured");
	variable.addAttribute("sensor", 9, channel.getSensorModel());
	// Points each channel at the time variable as its coordinate.
	variable.addAttribute("coordinates", 9, "time");

	NetCdfVariables.addCalibrationCoefficients(variable, channel.getCalibration());
	return variable;
    }

    private static Map<Integer, NhVariable> getChannelVariables(NhGroup rootGroup, final RSKDataset dataset,
	    List<L2RuskinChannel> channels) throws NhException {

	Map<Integer, NhVariable> channelsVariableMap = new HashMap<Integer, NhVariable>();

	// List order decides which of two same-named channels keeps the bare name and which gets a
	// numeric suffix.
	for (L2RuskinChannel channel : channels) {

	    // filter channels
	    if (!exportChannel(channel, dataset)) {
		continue;
	    }

	    // L2RuskinChannel index and the variable
	    channelsVariableMap.put(channel.getIndex(), getChannelVariable(channel, rootGroup, channelsVariableMap));
	}

	return channelsVariableMap;
    }

    private static NhVariable getTimeSeriesVariable(NhGroup rootGroup, long sampleCount, double offset)
	    throws NhException {
	NhVariable timeVariable = rootGroup.addVariable("time", 7, getTimeDimensions(rootGroup), null,
		DEFAULT_FILL_VALUE, COMPRESS_LEVEL);

	timeVariable.addAttribute("long_name", 9, "Time");
	// The units string and the timezone attribute both use the zone id derived from the dataset's
	// UTC offset.
	timeVariable.addAttribute("units", 9,
		"milliseconds since 1970-01-01 00:00:00 " + TimeUtils.offsetToZoneOffset(offset).getId().toString());
	timeVariable.addAttribute("timezone", 9, TimeUtils.offsetToZoneOffset(offset).getId().toString());
	timeVariable.addAttribute("missing_value", 7, DEFAULT_FILL_VALUE);
	timeVariable.addAttribute("notes", 9, "milliseconds since epoch");

	return timeVariable;
    }

    private static NhDimension[] getTimeDimensions(NhGroup rootGroup) {
	// Takes the group's first declared dimension as the time or sample axis; a group with no
	// dimensions makes this index fail.
	return new NhDimension[] { rootGroup.getDimensions()[0] };
    }

    private static NhDimension[] getParamterDimensions(NhGroup rootGroup) {
	// Takes the second declared dimension for parameter variables, so the group needs at least two
	// dimensions.
	return new NhDimension[] { rootGroup.getDimensions()[1] };
    }

    /**
     * Builds a variable name for the channel that is not yet used in the map (case-insensitive), appending a number
     * below 32 when needed.
     *
     * @param channel
     *            input channel
     * @param channelsVariableMap
     *            variables created so far
     *
     * @return channel name, prefixed with "x" if it does not start with a letter
     */
    protected static String getUniqueChannelName(L2RuskinChannel channel, Map<Integer, NhVariable> channelsVariableMap) {
	String baseName = NetCdfExportUtils.getSafeChannelName(channel.getName());

	// A name that starts with a digit or symbol gets an "x" prefix, for example "2ndTemp"
	// becomes "x2ndTemp"; this happens before the uniqueness check, so the prefixed name is
	// checked.
	if ((baseName != null) && !baseName.isEmpty() && !Character.isLetter(baseName.charAt(0))) {
	    // first char is not a letter
	    baseName = "x" + baseName;
	}
	// Each suffix is appended to baseName rather than to the previous candidate: with "temp" and
	// "Temp1" already used, "Temp" tries "Temp1", then "Temp2", and returns "Temp2". Once index
	// reaches 32 the loop stops and the last candidate is returned whether or not it is free.
	int index = 1;
	String name = baseName;

	// get unique variable name
	while (channelsVariableMap.values().stream().map(v -> v.getName().toLowerCase()).collect(Collectors.toList())
		.contains(name.toLowerCase()) && index < 32) {
	    // found channel name which is already used, append next available number up to 31
	    name = baseName + index++;
	}

	return name;
    }

    private static String getUnitValue(String unit) {
	// Only the exact string "PSU" is replaced, and only while the generic-salinity-units
	// preference is on; every other unit is returned unchanged.
	if (unit.equals("PSU") && RBRPreferences.isExportNetCDFSalinityinGenericUnitsEnabled()) {
	    return "1e-3";
	}

	return unit;
    }

    /**
     * Dataset parameters
     *
     * @return list of NhVariable
     */
    public static List<NhVariable> getParametersAsVariables(NhGroup rootGroup, final RSKDataset dataset)
	    throws NhException {

	List<NhVariable> list = new ArrayList<>();

	L2Parameters parameters = dataset.getParameters();

	// offset_from_utc is added only when the parameters define one; the eight default_ variables
	// always follow, so the list holds eight or nine variables in a fixed order.
	if (parameters.hasOffsetFromUTC()) {
	    list.add(getParameterVariable("offset_from_utc", rootGroup));
	}

	list.add(getParameterVariable("default_atmospheric_pressure", rootGroup));
	list.add(getParameterVariable("default_density", rootGroup));
	list.add(getParameterVariable("default_altitude", rootGroup));
	list.add(getParameterVariable("default_temperature", rootGroup));
	list.add(getParameterVariable("default_pressure", rootGroup));
	list.add(getParameterVariable("default_conductivity", rootGroup));
	list.add(getParameterVariable("default_salinity", rootGroup));
	list.add(getParameterVariable("default_specific_conductivity_coefficient", rootGroup));

	return list;
    }

    private static NhVariable getParameterVariable(String name, NhGroup rootGroup) throws NhException {
	// Parameter variables sit on the second dimension and use NaN as fill, like the channel
	// variables.
	return rootGroup.addVariable(name, 7, getParamterDimensions(rootGroup), SPEC_CHUNK_DIMS,
		DEFAULT_FILL_VALUE, COMPRESS_LEVEL);
    }
}
