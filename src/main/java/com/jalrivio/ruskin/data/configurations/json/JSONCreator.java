package com.jalrivio.ruskin.data.configurations.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalrivio.ruskin.common.TimeUtils;
import com.jalrivio.ruskin.common.logger2.L2CalibrationUtil;
import com.jalrivio.ruskin.common.logger2.L2FEGainTable;
import com.jalrivio.ruskin.data.database.SFChannel;
import com.jalrivio.ruskin.data.database.SFInstrument;
import com.jalrivio.ruskin.data.database.SFPCBA;
import com.jalrivio.ruskin.data.logger2.L2Description;
import com.jalrivio.ruskin.data.logger2.L2GateCondition;
import com.jalrivio.ruskin.data.logger2.L2PowerSupply;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.L2ThresholdingInformation;
import com.jalrivio.ruskin.data.logger2.calibration.IL2Calibration;
import com.jalrivio.ruskin.data.logger2.calibration.L2Parameters;
import com.jalrivio.ruskin.data.logger2.commandset.Permission;
import com.jalrivio.ruskin.data.logger2.commandset.State;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryParosModuleInformation;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryRangingInformation;
import com.jalrivio.ruskin.data.logger2.parameters.Setting;
import com.jalrivio.ruskin.data.logger2.revg.StreamSerialAuxilarySettings;
import com.jalrivio.ruskin.data.schedule.DirectionalSamplingSchedule;
import com.jalrivio.ruskin.data.schedule.RegimeConfiguration;
import com.jalrivio.ruskin.data.schedule.RegimesSamplingSchedule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * This class converts the current configuration to a JSON formatted structure
 */
public class JSONCreator {

    /*
     * Used everywhere throughout this class as the JSON mapper
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /*
     * Private constructor as this class does not need to be instantiated
     */
    private JSONCreator() {
        // Used privately to prevent instantiation
    }

    /*
     * @return The corresponding L2RuskinChannel associated with the given index
     * @param  factoryDescription  The factory description containing the list of configured l2channels
     * @param  index Uses this index to find the corresponding channel
     */
    private static L2RuskinChannel findCorrespondingChannel(L2Description factoryDescription, int index) {
        // This returns null when no channel has the given index. When several share it, the first
        // in list order wins.
        return factoryDescription.getChannelsAsList().stream().filter(c -> c.getIndex() == index).findFirst()
            .orElse(null);
    }

    /*
     * @return A JSONFile filled with corresponding information from the description and instrument.
	 *
	 * @param factoryDescription The description to be used in creating the JSON file
	 * @param instrument The instrument to be used in creating the JSON file
     * @param fileDescription The fileDescription of the description and instrument that need to be output
     */
    public static JsonNode getJSON(L2Description factoryDescription, SFInstrument instrument,
		FileDescription fileDescription){

        // Create a root of the JSON String
        ObjectNode node = mapper.createObjectNode();

        /*
         * Create and add the FILE section of the JSON structure
         * This section contains information relevant to the JSON file itself. Added via population method
         */
        node.set("file", populateFileParameters(fileDescription));

        /*
         * Create and add the CONFIGURATION section of the JSON structure
         * This section contains information relevant to the logger configuration. Added via population method
         */
        node.set("configuration", populateConfiguration(factoryDescription, instrument, fileDescription.getType()));

        return node;
    }

    /*
     * @return A byte array of the JSON created by the JSONFile using Jackson's json->bytes conversion.
     * @throws JSONProcessingException concatenation of JSON fails.
     */
    public static byte[] getJSONBytes(JsonNode jsonFile) throws  JsonProcessingException {

        // Use the prettyprinter writer to output string in readable format
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(jsonFile);
    }

    /**
     * This builds the JSON tree and serializes it with the default pretty printer in one step.
     */
    public static byte[] getJSONBytes(L2Description factoryDescription, SFInstrument instrument,
									  FileDescription fileDescription) throws JsonProcessingException {

	    JsonNode jsonFile = getJSON(factoryDescription, instrument, fileDescription);
	    return getJSONBytes(jsonFile);

    }

    public static byte[] getOEMProductConfigurationBytes(ConfigurationFile configuration) {
        return OEMProductConfiguration.getBytes(configuration);
    }

    public static byte[] getShippingRecordBytes(JsonNode jsonFile) {
        return ShippingRecord.getBytes(jsonFile);
    }

    /*
     * @return A JsonNode containing relevant information for the BPR section of a channel JSON node.
     * @param bprInfo The module information stored in the BPR that needs to be output.
     */
    private static JsonNode populateBPRInformation(L2FactoryParosModuleInformation bprInfo, FileDescription.FileType fileType){
	    ObjectNode bprObject = mapper.createObjectNode();
	    bprObject.put("sensorsettling", bprInfo.getUserSettings().getSensorSettlingTime());
	    bprObject.put("crystalsettling", bprInfo.getCrystalSettlingTime());
	    bprObject.put("integration",bprInfo.getUserSettings().getIntegrationTime());
	    bprObject.put("measurementaverage", bprInfo.getUserSettings().getMeasurementAverage());

	    // The pot setting and calibration coefficients are written only in CONFIGURATION files.
	    // Other file types carry the user-visible timing settings alone.
	    if (FileDescription.FileType.CONFIGURATION.equals(fileType)) {
		    bprObject.put("pot", bprInfo.getPotSetting());

		    // Create object for calibration
		    ObjectNode calibrationObject = mapper.createObjectNode();
		    calibrationObject.put("date", TimeUtils.formatInstantForJson(bprInfo.getCalibration().getCalibrationTime()));
		    // Exactly four coefficients, a0 to a3, are read, so the Paros calibration must hold at
		    // least four.
		    calibrationObject.put("a0", bprInfo.getCalibration().getCoef(0));
		    calibrationObject.put("a1", bprInfo.getCalibration().getCoef(1));
		    calibrationObject.put("a2", bprInfo.getCalibration().getCoef(2));
		    calibrationObject.put("a3", bprInfo.getCalibration().getCoef(3));

		    bprObject.set("calibration", calibrationObject);
	    }

	    return bprObject;
    }

    private static JsonNode populateCalibration(IL2Calibration calibration){
	    ObjectNode calibrationObject = mapper.createObjectNode();
	    calibrationObject.put("datetime",TimeUtils.formatInstantForJson(calibration.getCalibrationTime()));

	    // Core coefficients become keys c0, c1, ... in array order, formatted with an English
	    // locale so the decimal separator is always a period regardless of the host locale.
	    for (int i = 0; i < calibration.getCoreCoefficients().length; i++) {
		    calibrationObject.put("c" + i, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibration.getCoreCoefficients()[i], Locale.ENGLISH));
	    }

	    // Correction coefficients (x0, x1, ...) are written only when the calibration says a
	    // correction is required. The correction channel indices (n0, n1, ...) are also skipped
	    // when that array is null.
	    if (calibration.isCorrectionRequired()){
		    for (int i = 0; i < calibration.getCorrectionCoefficients().length; i++) {
			    calibrationObject.put("x" + i, L2CalibrationUtil.getCalibrationCoefficentEngineeringFormat(calibration.getCorrectionCoefficients()[i], Locale.ENGLISH));
		    }
		    if (calibration.getCorrectionChannelIndices() != null){
			    for (int i = 0; i < calibration.getCorrectionChannelIndices().length; i++) {
				    calibrationObject.put("n" + i, calibration.getCorrectionChannelIndices()[i]);
			    }
		    }
	    }

	    return calibrationObject;
    }

    /*
     * @return A JsonNode containing relevant information for the channel section of the param section in the config object.
     * @param l2Description The description containing the module list to be used
     * @param sfInstrument The instrument containing the channel list to be used
     */
    private static JsonNode populateChannel(L2Description  l2Description, SFInstrument sfInstrument,
        FileDescription.FileType fileType){
        ArrayNode channelArray = mapper.createArrayNode();

	    // Channel indices are taken to run from 1 up to the highest index among configured modules. For each
	    // index, only an enabled module whose channel carries that index is written, so the array
	    // comes out in index order whatever order the modules are stored in. An index with no
	    // enabled module is skipped, so with modules at indices 1, 2 and 4 all three are written.
	    int maxChannelIndex = l2Description.getConfiguredModules().length;
	    for (AbstractFEModule module : l2Description.getConfiguredModules()) {
		    maxChannelIndex = Math.max(maxChannelIndex, module.getChannel().getIndex());
	    }
	    for (int l2ChannelIndex = 1; l2ChannelIndex <= maxChannelIndex; l2ChannelIndex++) {
		    // Loop through all the configured modules
		    for (AbstractFEModule module : l2Description.getConfiguredModules()) {
			    if (!module.getChannel().isEnabled() || module.getChannel().getIndex() != l2ChannelIndex) {
				    continue;
			    }

			    L2FactoryChannel channel = module.getChannel();
			    // This can return null when the description's channel list has no entry for this
			    // index. The lines below dereference l2Channel without a check, so every enabled
			    // module's index must also appear in getChannelsAsList().
			    L2RuskinChannel l2Channel = findCorrespondingChannel(l2Description, channel.getIndex());

			    ObjectNode channelObject = mapper.createObjectNode();
			    channelObject.put("type", channel.getChannel().getKey());
			    channelObject.put("module", module.getAddress());
			    channelObject.put("visibility", l2Channel.getFactoryLoggerStatusString());
			    channelObject.put("status", State.getState(l2Channel.isStatusEnabled()));
			    channelObject.set("ranging", populateRangingTable(module));
			    channelObject.put("label", l2Channel.getChannelLabel());

			    // Derived channels get no firmware, read time, latency or hardware fields, because
			    // those describe a physical module.
			    if (!module.getChannel().getChannel().isDerived()) {
				    channelObject.put("firmware", module.getFirmwareVersion().toString());
				    channelObject.put("readtime", channel.getReadTime());
				    channelObject.put("latency", channel.getLatency());
				    channelObject.put("hardware", module.getHardwareVersion());
			    }

			    // The PCBA and calibration data are only written for CONFIGURATION files, so other
			    // file types omit factory detail.
			    if (FileDescription.FileType.CONFIGURATION.equals(fileType)) {
				    // The first SFChannel whose card address matches the module address supplies
				    // the PCBA. If none matches, the "pcba" field is simply absent.
				    for (SFChannel sfChannel : sfInstrument.getChannels()) {
					    if (sfChannel.getCardAddress() != module.getAddress()) {
						    continue;
					    }

					    // Derived channels still stop the search at the first match but never get
					    // a "pcba" entry.
					    if (!module.getChannel().getChannel().isDerived()) {
						    channelObject.set("pcba", populatePCBAInformation(sfChannel.getPCBA()));
					    }
					    break;
				    }

				    channelObject.set("calibration", populateCalibration(l2Channel.getCalibration()));
			    }

			    // Only Paros-type modules get a "bpr" section. Other configuration types are
			    // skipped.
			    if (module.getConfiguration() instanceof L2FactoryParosModuleInformation) {
				    channelObject.set("bpr", populateBPRInformation((L2FactoryParosModuleInformation) module.getConfiguration(), fileType));
			    }

			    channelArray.add(channelObject);
			    // Only the first matching module is written per index. A second module with the
			    // same index is ignored.
			    break;
		    }
	    }

        return channelArray;
    }

    /*
     * @return a JsonNode containing the configuration fields, such as id, prompt, confirmation, settings,
     * sampling, power and channel information.
     * @param l2Description The description containing the data fields
     * @param sfInstrument The instrument containing the channel list
     */
    private static JsonNode populateConfiguration(L2Description l2Description, SFInstrument sfInstrument,
        FileDescription.FileType fileType) {
        ObjectNode configuration = mapper.createObjectNode();
        configuration.set("id", populateIDInformation(l2Description, sfInstrument, fileType));
        configuration.set("prompt", populateState(l2Description.isPromptEnabled()));
        configuration.set("confirmation", populateState(l2Description.isConfirmationEnabled()));
        configuration.set("settings", populateSettings(l2Description));

        // The front-end baud value is written as the description reports it.
        configuration.put("febaud", l2Description.getFEBaud());

        configuration.put("starttime", TimeUtils.formatInstantForJson(l2Description.getLoggingStartTime()));
        configuration.put("endtime", TimeUtils.formatInstantForJson(l2Description.getLoggingEndTime()));
        configuration.set("streamusb", populateStreamUSBSettings(l2Description));
        configuration.set("streamserial", populateStreamSerialSettings(l2Description));
        configuration.set("outputformat", populateOutputFormat(l2Description));
        configuration.set("serial", populateSerialInformation(l2Description));
        configuration.set("wifi", populateWifiSettings(l2Description));
        configuration.set("twistactivation", populateTwistActivationSettings(l2Description));
        configuration.set("thresholding", populateThresholding(l2Description));
        configuration.set("pauseresume", populatePauseResumeSettings(l2Description));
        configuration.set("sampling", populateSamplingDetails(l2Description));
        configuration.set("regimes", populateRegimes(l2Description));
        configuration.set("ddsampling", populateDirectionalSampling(l2Description));

        configuration.set("average", populatePermission(l2Description.isAveragingAllowed()));
        configuration.set("burst", populatePermission(l2Description.isBurstingAllowed()));
        configuration.set("tide", populatePermission(l2Description.isTideAllowed()));
        configuration.set("wave", populatePermission(l2Description.isWaveAllowed()));
        configuration.set("fastcontinuous", populatePermission(l2Description.isFastContinuousAllowed()));
        configuration.set("fastaverage", populatePermission(l2Description.isFastAverageAllowed()));
        configuration.set("fastburst", populatePermission(l2Description.isFastBurstAllowed()));
        configuration.set("fasttide", populatePermission(l2Description.isFastTideAllowed()));
        configuration.set("fastwave", populatePermission(l2Description.isFastWaveAllowed()));

        configuration.set("meminfo", populateMemoryInformation(l2Description));
        configuration.set("memformat", populateMemoryFormat(l2Description));
        configuration.set("power", populatePowerInformation(l2Description));
        configuration.set("channel", populateChannel(l2Description, sfInstrument, fileType));

        // The instrument-wide PCBA list appears only in CONFIGURATION files, just like the
        // per-channel PCBA data.
        if (FileDescription.FileType.CONFIGURATION.equals(fileType)) {
            configuration.set("pcba", populatePCBAs(sfInstrument));
        }

        return configuration;
    }

    private static JsonNode populateDirectionalSampling(L2Description l2Description) {
        DirectionalSamplingSchedule data = l2Description.getDirectionalSamplingSchedule();
        ObjectNode json = mapper.createObjectNode();

        json.put("permission", Permission.getPermission(l2Description.isDirectionalSamplingAllowed()));
        // This assumes a direction is always set. A null direction would throw here.
        json.put("direction", data.getDirection().getName());
        json.put("fastperiod", data.getFastPeriod());
        json.put("fastthreshold", data.getFastThreshold());
        json.put("slowperiod", data.getSlowPeriod());
        json.put("slowthreshold", data.getSlowThreshold());

        return json;
    }

    /*
     * @return A JsonNode containing relevant information for the external power section of a power JsonNode.
     * @param l2Description The description containing battery information
     */
    private static JsonNode populateExternalPower(L2Description l2Description){
        ObjectNode json = mapper.createObjectNode();
        json.put("batterytype", l2Description.getExternalBattery().getChemistry());

        // A "powersupply" voltage is written only for these three firmware types. For any other
        // type the external section holds only the battery type.
        switch (l2Description.getFirmwareType()) {
	        case L2:
	        case L2_REV_C_EASY:
	        case L2_REVG:
                json.put("powersupply", L2PowerSupply.getExternalVoltage(l2Description.getPowerSupply()) + "V");
            break;
        }

        return json;
    }

    /*
     * @return a JsonNode containing file information, such as revision, date, etc.
     */
    private static JsonNode populateFileParameters(FileDescription fileDescription) {
        ObjectNode fileParameters = mapper.createObjectNode();
        fileParameters.put("type", fileDescription.getType().getTypeString());
        fileParameters.put("version", fileDescription.getVersion());
        fileParameters.put("date", TimeUtils.formatInstantForJson(fileDescription.getDate()));
        fileParameters.put("bomnumber", fileDescription.getTopLevelPartNumber());
        fileParameters.put("bomrevision", fileDescription.getTopLevelPartNumberRevision());
        return fileParameters;
    }

    /*
     * @return A JsonNode containing relevant information for the id section of the configuration section.
     * @param l2Description The description containing the instrument information.
     */
    private static JsonNode populateIDInformation(L2Description l2Description, SFInstrument sfInstrument, FileDescription.FileType fileType){
        ObjectNode idObject = mapper.createObjectNode();

        // The serial ID is written only for CONFIGURATION files, so other file types carry no
        // instrument serial.
        if (FileDescription.FileType.CONFIGURATION.equals(fileType)) {
            idObject.put("serial", l2Description.getSerialID());
        }

        idObject.put("model", l2Description.getModel().getName());
        idObject.put("productname", sfInstrument.getMarketingName());
        idObject.put("product", sfInstrument.getPartNumber());
        idObject.put("firmware", l2Description.getFirmwareVersion().toString());
        idObject.put("fwtype", l2Description.getFirmwareType().getTypeInteger());
        idObject.put("fwlock", State.getState(l2Description.getFirmwareLock()));
        return idObject;
    }

    /*
     * @return A JSONNode containing relevant information for the internal power section of a power JsonNode.
     * @param l2Description The description containing battery information
     */
    private static JsonNode populateInternalPower(L2Description l2Description){
        ObjectNode json = mapper.createObjectNode();
        json.put("batteryformfactor", l2Description.getInternalBattery().getFormFactor().name());
        json.put("batterytype", l2Description.getInternalBattery().getChemistry());
        json.put("cellcount", l2Description.getCellCount());

        // The power supply voltage is added only for these firmware types. Other firmware types
        // report battery details without a voltage.
        switch (l2Description.getFirmwareType()) {
	        case L2:
	        case L2_REV_C_EASY:
	        case L2_REVG:
                json.put("powersupply", L2PowerSupply.getInternalVoltage(l2Description.getPowerSupply()) + "V");
            break;
        }

        return json;
    }

    /*
     * @return A JSONNode containing relevant information for the memory format section.
     * @param l2Description The description containing the format type
     */
    private static JsonNode populateMemoryFormat (L2Description l2Description){
        ObjectNode formatObject = mapper.createObjectNode();
        // The data format name is lowercased with the ROOT locale so the output does not depend on
        // the host's locale rules.
        formatObject.put("type", l2Description.getDataFormat().toString().toLowerCase(Locale.ROOT));
        return formatObject;
    }

    /*
     * @return A JsonNode containing the relevant information for the memory section.
     * @param l2Description The description containing the memory information
     */
    private static JsonNode populateMemoryInformation (L2Description l2Description){
        ObjectNode memoryObject = mapper.createObjectNode();
        memoryObject.put("memoryusersize", l2Description.getMemoryPhysicalSize());
        return memoryObject;
    }

    /*
     * @return A JsonNode containing relevant information for the output format section.
     * @param l2Description The description containing the output format
     */
    private static JsonNode populateOutputFormat (L2Description l2Description){
        ObjectNode formatObject = mapper.createObjectNode();
        // The ROOT locale keeps lowercasing independent of the host locale.
        formatObject.put("type", l2Description.getOutputFormat().toString().toLowerCase(Locale.ROOT));
        return formatObject;
    }

    /*
     * @return A JsonNode containing relevant information for the PCBA section of a channel JsonNode
     * @param sfpcba The pcba containing the information to be output
     */
    private static JsonNode populatePCBAInformation (SFPCBA sfpcba){
        ObjectNode pcbaObject = mapper.createObjectNode();

        pcbaObject.put("serial", sfpcba.getSerialNumber());
        pcbaObject.put("part", sfpcba.getPartNumber());
        pcbaObject.put("revision", sfpcba.getRevision());
        // A null firmware version is written as an empty string, so the key is always present.
        pcbaObject.put("firmware", sfpcba.getFirmwareVersion() == null ? "" : sfpcba.getFirmwareVersion());
        return pcbaObject;
    }

    /*
     * @return A JSONnode containing relevant information for the PCBA section of the configuration section.
     * @param sfInstrument The instrument containing the PCBAs to be printed
     */
    private static JsonNode populatePCBAs (SFInstrument sfInstrument){
        ArrayNode array = mapper.createArrayNode();
        for (SFPCBA sfpcba : sfInstrument.getSubassemlies()){
            // Junked subassemblies are left out of the PCBA list.
            if (sfpcba.isJunked()){
                continue;
            }

            ObjectNode pcbaObject = mapper.createObjectNode();
            pcbaObject.put("revision", sfpcba.getRevision());
            pcbaObject.put("part", sfpcba.getPartNumber());
            pcbaObject.put("serial", sfpcba.getSerialNumber());
            // A null firmware version becomes an empty string here as well.
            pcbaObject.put("firmware", sfpcba.getFirmwareVersion() == null ? "" : sfpcba.getFirmwareVersion());
            array.add(pcbaObject);
        }

        return array;
    }

    /*
     * @return A JSONNode containing a permission section detailing allowance of a feature
     * @param enable Boolean value representing whether a feature is allowed
     */
    private static JsonNode populatePermission(boolean enable){
        ObjectNode permissionObject = mapper.createObjectNode();
        permissionObject.put("permission", Permission.getPermission(enable));
        return permissionObject;
    }

    /*
     * @return A JSONNode containing relevant information for the power section of the param section in the config object.
     * @param l2Description The description containing the power information
     */
    private static JsonNode populatePowerInformation(L2Description l2Description) {
        ObjectNode json = mapper.createObjectNode();
        json.set("internal", populateInternalPower(l2Description));
        json.set("external", populateExternalPower(l2Description));

        return json;
    }

    /*
     * @return a JSONNode containing relevant information for the ranging table in the module
     * @param abstractFEModule The module which will be used to print range information
     */
    private static JsonNode populateRangingTable(AbstractFEModule abstractFEModule) {
	    ObjectNode rangingObject = mapper.createObjectNode();
	    // Modules without ranging report NON_SWITCHING mode and no thresholds or gain table.
	    if(!abstractFEModule.isCapableRanging()){
		    // Only add the mode state if the module doesn't support ranging
		    rangingObject.put("mode", L2RangingInformation.RangingMode.NON_SWITCHING.getName());
		    return rangingObject;
	    }

	    // Get the ranging information and add to the object
	    L2FactoryRangingInformation rangingInfo = (L2FactoryRangingInformation) abstractFEModule.getConfiguration();
	    rangingObject.put("mode", rangingInfo.getRangingMode().getName());
	    rangingObject.put("delay", rangingInfo.getDelay());
	    rangingObject.put("minA2D", rangingInfo.getMinimumA2DValue());
	    rangingObject.put("min", rangingInfo.getMinimumValue());
	    rangingObject.put("maxA2D", rangingInfo.getMaximumA2DValue());
	    rangingObject.put("max", rangingInfo.getMaximumValue());

	    ArrayNode gainArray = mapper.createArrayNode();
	    for(L2FEGainTable gain : rangingInfo.getAvailableGains()){
		    ObjectNode gainObject = mapper.createObjectNode();
		    gainObject.put("value", gain.getNominalGain());
		    // This renders the control byte's low bits as a two-digit binary string. For example,
		    // a control byte of 1 becomes "1", which is parsed as the integer 1 and printed as
		    // "01", and 2 becomes "10". The value is parsed as a decimal int, so a control byte of
		    // 1024 or more gives a binary string too long to parse and throws
		    // NumberFormatException. A byte of 4 or more yields three or more digits.
		    gainObject.put("control", String.format("%02d", Integer.parseInt(Integer.toBinaryString(gain.getControlByte()))));
		    gainObject.put("lowergainthreshold", gain.getIncreaseGainThresholdValue());
		    gainObject.put("uppergainthreshold", gain.getDecreaseGainThresholdValue());
		    gainArray.add(gainObject);
	    }

	    rangingObject.set("gain", gainArray);

	    return rangingObject;
    }

    private static JsonNode populateRegime(List<RegimeConfiguration> regimes){
        ArrayNode regimeArray = mapper.createArrayNode();
        for (RegimeConfiguration regime : regimes) {
            ObjectNode regimeObject = mapper.createObjectNode();
            regimeObject.put("boundary", regime.getBoundary());
            regimeObject.put("binsize", regime.getBinSize());
            regimeObject.put("samplingperiod", regime.getSamplingPeriod());
            regimeArray.add(regimeObject);
        }

        return regimeArray;
    }

    private static JsonNode populateRegimes(L2Description l2Description) {

        // The regime count is taken from the information object as stored. It is not derived from
        // the size of the regime list written below.
        RegimesSamplingSchedule data = l2Description.getRegimesSamplingSchedule();
        ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(l2Description.isRegimesAllowed()));
        json.put("direction", data.getRegimesDirection().getName());
        json.put("count", data.getCount());
        json.put("reference", data.getRegimesChannel().getLoggerText());
        json.set("regime", populateRegime(data.getRegimes()));
        return json;

    }

    /*
     * @return A JSONNode containing the relevant information for the sampling section of the config section
     * @param l2Description The description to be used to populate the sampling object
     */
    private static JsonNode populateSamplingDetails (L2Description l2Description){
        ObjectNode samplingObject = mapper.createObjectNode();

        samplingObject.put("enable", l2Description.getEnableUponConfiguration());
        // The sampling mode's enum name is lowercased with the ROOT locale so it does not vary
        // with the host locale.
        samplingObject.put("mode", l2Description.getSamplingMode().name().toLowerCase(Locale.ROOT));
        samplingObject.put("period", l2Description.getLoggingSamplingPeriod());
        samplingObject.put("burstlength", l2Description.getBurstingCount());
        samplingObject.put("burstinterval", l2Description.getBurstingInterval());

        L2GateCondition qualifier = getGatingCondition(l2Description);
        samplingObject.put("gate", qualifier.getName());

        samplingObject.put("userperiodlimit", l2Description.getUserPeriodLimit());
        samplingObject.put("availablefastperiods", l2Description.getSupportedSamplingRatesAsLoggerString());
        return samplingObject;
    }

    private static boolean isTwistEnabled(L2Description description){
        return description.getTwistActivationInformation().isEnabled();
    }

    private static L2GateCondition getGatingCondition(L2Description description){
        // Thresholding takes priority over twist activation. If both are enabled, the gate is
        // reported as THRESHOLDING.
        if(description.getThresholdingInformation().isEnabled()){
            return L2GateCondition.THRESHOLDING;
        }

        return isTwistEnabled(description) ? L2GateCondition.TWISTACTIVATION : L2GateCondition.NONE;
    }

    /*
     * @return A JSONNode containing relevant information for the serial section of the param section in the config object.
     * @param l2Description The description containing the serial information to be output.
     */
    private static JsonNode populateSerialInformation (L2Description l2Description){
        ObjectNode serialObject = mapper.createObjectNode();
        serialObject.put("baudrate", l2Description.getSerialConnectionSpeed());
        serialObject.put("mode", l2Description.getSerialMode().toString());
        return serialObject;
    }

    /*
     * @return The settings section of the logger's configuration, keyed by each setting's logger key.
     */
    private static JsonNode populateSettings(L2Description l2Description) {
        ObjectNode settingsObject = mapper.createObjectNode();

        L2Parameters parameters = l2Description.getParameters();
        Map<Setting, String> settings = parameters.getInstrumentSettings();

        // The keys come from each setting's logger key. If two settings share a key, the later
        // entry in iteration order overwrites the earlier one.
        for(Map.Entry<Setting, String> entry: settings.entrySet()) {
            settingsObject.put(entry.getKey().getLoggerKey(), entry.getValue());
        }

        return settingsObject;
    }

    /*
     * @return a JSONNode containing relevant information for different states for the param section in the config object.
     * @param enable The boolean representing the current state of the feature
     */
    private static JsonNode populateState (boolean enable){
        ObjectNode stateObject = mapper.createObjectNode();
        stateObject.put("state", State.getState(enable));
        return stateObject;
    }

    /*
     * @return a JSONNode containing the serial streaming section of the config object
     * @param l2Description The description containing the required information
     * This will populate the permission and state fields, plus the aux1 fields when an AUX1 command exists
     */
    private static JsonNode populateStreamSerialSettings (L2Description l2Description){
        StreamSerialAuxilarySettings aux1Settings = l2Description.getStreamSerialAux1Settings();
        ObjectNode json = mapper.createObjectNode();

        json.put("permission", Permission.getPermission(l2Description.isSerialStreamingAllowed()));
        json.put("state", State.getState(l2Description.isRS232StreamingEnabled()));

        // The aux1 fields are written only when the AUX1 command exists. Without it, the object
        // holds just permission and state.
        if (!aux1Settings.hasAuxilaryCommand()){
            // No AUX1 Command Exists
            return json;
        }

        json.put("aux1_state", State.getState(aux1Settings.isEnabled()));
        json.put("aux1_setup", aux1Settings.getSetup());
        json.put("aux1_hold", aux1Settings.getHold());
        json.put("aux1_active", aux1Settings.getActive().name().toLowerCase(Locale.ROOT));
        json.put("aux1_sleep", aux1Settings.getSleep().name().toLowerCase(Locale.ROOT));

        return json;
    }

    private static JsonNode populateStreamUSBSettings (L2Description l2Description) {
        ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(l2Description.isUSBStreamingAllowed()));
        json.put("state", State.getState(l2Description.isUSBStreamingEnabled()));

        return json;
    }

    private static JsonNode populateThresholding(L2Description l2Description){
        L2ThresholdingInformation data = l2Description.getThresholdingInformation();
        ObjectNode json = mapper.createObjectNode();

        json.put("permission", Permission.getPermission(l2Description.isThresholdingAllowed()));
        json.put("state", State.getState(data.isEnabled()));
        json.put("channel", data.getChannelIndex());
        json.put("condition", data.getThresholdingCondition().getName());
        json.put("value", data.getValue());
        json.put("interval", data.getInterval());

        return json;

    }

    private static JsonNode populateTwistActivationSettings(L2Description l2Description){
        ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(l2Description.isTwistActivationAllowed()));
        json.put("state", State.getState(l2Description.getTwistActivationInformation().isEnabled()));
        return json;
    }

    private static JsonNode populatePauseResumeSettings(L2Description l2Description){
        ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(l2Description.isPauseAllowed()));
        return json;
    }

    private static JsonNode populateWifiSettings(L2Description l2Description){
        ObjectNode json = mapper.createObjectNode();
        json.put("permission", Permission.getPermission(l2Description.isWifiAllowed()));
        json.put("state", State.getState(l2Description.isWifiEnabled()));
        return json;
    }

    /*
     * @return A boolean specifying whether the write was successful
     * @param path The path to write the file to
     * @param factoryDescription The factory description containing the necessary information for the file
     * @param instrument The instrument file containing the necessary information for the file
     * @param fileDescription The description containing the relevant file information for the creation of the file.
     * @throws IOException thrown if a write exception occurs
     */
    public static boolean write(String path, L2Description factoryDescription, SFInstrument instrument,
		FileDescription fileDescription) throws IOException {

	    // This either returns true or throws. A failed write surfaces as IOException, never as
	    // false.
	    JsonNode jsonFile = getJSON(factoryDescription, instrument, fileDescription);
	    writeToDisk(jsonFile, path);
	    return true;
    }


    /*
     * Writes the JSON node to the given path using a pretty printer.
     * @param node The JSON node containing information for all the sections
     * @param path The path to write the JSON file to
     */
    private static void writeToDisk(JsonNode node, String path) throws IOException {

        // A fresh DefaultPrettyPrinter is used per write, giving the same indented layout as
        // getJSONBytes.
        ObjectWriter objectWriter = mapper.writer(new DefaultPrettyPrinter());
	    objectWriter.writeValue(new File(path), node);
    }
}
