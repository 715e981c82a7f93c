/*
 * Wraps the logger's "channel" command in static helpers that count, list, create, delete, reorder
 * and write channels, and turns each channel's key=value response into an L2RuskinChannel plus an
 * optional front-end module. readAllChannels drives the read path. list fetches the labels,
 * readChannelsAndModules numbers them from 1, and readChannelAndModule reads each label, looks up
 * a module from its address and builds the channel through generateMeasuredChannel, which adds
 * ranging data on top of generateGenericChannel. The write path goes the other way: toMap flattens
 * a module's factory channel into parameters for write. Every transport call here passes true as
 * its final argument.
 */
package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.ChannelAndModule;
import com.jalrivio.ruskin.data.logger2.L2RangingInformation;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.dataset.ChannelNature;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.data.logger2.factory.L2FactoryChannel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ChannelCommand extends Gen4Command {
    
    private static final Logger LOG = Logger.getLogger(ChannelCommand.class);
    /**
     * Timeout in milliseconds, used only by deleteAll through the timeout overload of
     * writeToLogger.
     */
    private static final int TIMEOUT_ERASE = 30000;

    @SuppressWarnings("java:S2486")
    public static int count(CommandTransport commandClient) {
        // A missing "count" key makes parseInt receive null and throw NumberFormatException, so
        // both that and a transport failure report zero channels.
        try {
            var response = commandClient.readMapFromLogger("channel", List.of("count"), true);
            return Integer.parseInt(response.get("count"));
        } catch (NumberFormatException | InstrCommException ignored) {
            return 0;
        }
    }

    /**
     * Transport failure is reported as false rather than thrown, unlike deleteAll, discovery and
     * the write methods.
     */
    public static boolean createChannel(CommandTransport commandClient, String label, boolean unlock) {
        try {
            return commandClient.writeToLogger("channel", List.of("create", label), unlock, true);
        } catch (InstrCommException ignored) {
            return false;
        }
    }
    
    public static boolean deleteAll(CommandTransport commandClient, boolean unlock) throws InstrCommException {
        return commandClient.writeToLogger("channel", List.of("delete", "all"), TIMEOUT_ERASE, unlock, true);
    }

    @SuppressWarnings("java:S2486")
    public static boolean deleteChannel(CommandTransport commandClient, String label, boolean unlock) {
        try {
            return commandClient.writeToLogger("channel", List.of("delete", label), unlock, true);
        } catch (InstrCommException ignored) {
            return false;
        }
    }

    /**
     * Sends the address as the argument after "discover" and returns the raw response map;
     * transport errors reach the caller.
     */
    public static Map<String, String> discovery(CommandTransport commandClient, int address) throws InstrCommException {
        return commandClient.readMapFromLogger("channel", List.of("discover", String.valueOf(address)), true);
    }
    
    @SuppressWarnings("java:S2486")
    public static List<String> list(CommandTransport commandClient) {
        try {
            var response = commandClient.readMapFromLogger("channel", List.of("list"), true);
            var list = response.get("list");
            // The logger reports an empty channel set as the literal "none", which must not turn
            // into a one-element list.
            if ("none".equals(list)) {
                return Collections.emptyList();
            }
            return pipeDelimitedStringToList(list);
        } catch (InstrCommException ignored) {
            return Collections.emptyList();
        }
    }
    
    /**
     * Sends the labels as one "list" parameter built by listToPipeDelimitedString, so the order of
     * the list passed in is the order written.
     */
    public static boolean order(CommandTransport commandClient, List<String> labels) {
        try {
            return commandClient.writeToLogger("channel", Map.of("list", listToPipeDelimitedString(labels)), true, true);
        } catch (InstrCommException ignored) {
            return false;
        }
    }

    public static List<ChannelAndModule> readAllChannels(CommandTransport commandClient) {
        // Returns an empty list when list fails or the logger reports none, because
        // readChannelsAndModules then has nothing to iterate.
        return readChannelsAndModules(commandClient, list(commandClient));
    }

    /**
     * Never throws. Any Throwable while reading or building the channel is logged and replaced by
     * a bare L2RuskinChannel that carries only the index, the label and a key of the form "number:
     * name". Examples are a transport error, a non-numeric address, or a response without "type"
     * reaching toLowerCase.
     */
    @SuppressWarnings("java:S1192")
    public static ChannelAndModule readChannelAndModule(CommandTransport commandClient, String label, int number) {
        L2RuskinChannel channel;
        AbstractFEModule module = null;
        
        try {
            var map = commandClient.readMapFromLogger("channel", List.of(label), true);
            String type = getChannelType(map);
            String addressStr = map.get("address");

            // Only a plain integer address leads to a module lookup. An absent address, or one
            // containing a dot, leaves module null, and the channel is then built without address
            // fields.
            if (addressStr != null && !addressStr.contains(".")) {
                int address = Integer.parseInt(addressStr);
                Channel fepChannel = Channel.get(type);
                // The lookup uses the address, the Channel for the reported type, and the
                // transport's firmware type and version string.
                module = com.jalrivio.ruskin.data.sensors.Module.get(address, fepChannel, commandClient.getFirmwareType(), commandClient.getFirmwareVersion().toString());           
            }
            
            channel = generateMeasuredChannel(label, map, number, module);
            // Enabling happens after generateMeasuredChannel because that call gives the module a
            // new L2FactoryChannel; enabling earlier would act on the object that setChannel
            // replaced.
            if (module != null) {
                module.getChannel().setIsEnabled(true);
            }
        } catch (Throwable throwable) {
            LOG.error("Gen4 channel '"+label + "' read failed -> falling back to UNKNOWN type: " + throwable.getMessage(), throwable);
            channel = new L2RuskinChannel();
            channel.setKey(Integer.toString(number) + ": " + channel.getName());
            channel.setIndex(number);
            channel.setChannelLabel(label);
        }
        return new ChannelAndModule(channel, module);
    }

    public static boolean write(CommandTransport commandClient, AbstractFEModule module, boolean unlock) throws InstrCommException {
        // Sends the full parameter map from toMap under the label of the module's channel.
        return write(commandClient, module.getChannel().getChannelLabel(), toMap(commandClient, module), unlock);
    }

    /**
     * Every single-field writer below goes through this overload with a one-entry map.
     */
    public static boolean write(CommandTransport commandClient, String label, Map<String, String> params, boolean unlock) throws InstrCommException {
        return commandClient.writeToLogger("channel", List.of(label), params, unlock, true);
    }

    public static boolean writeAddress(CommandTransport commandClient, String label, int address, boolean unlock) throws InstrCommException {
        return write(commandClient, label, Map.of("address", String.valueOf(address)), unlock);
    }

    public static boolean writeGain(CommandTransport commandClient, String label, String gain, boolean unlock) throws InstrCommException {
        return write(commandClient, label, Map.of("gain", gain), unlock);        
    }

    public static boolean writeMeasuringTime(CommandTransport commandClient, String label, int measuringTime, boolean unlock) throws InstrCommException {
        return write(commandClient, label, Map.of("measuringtime", String.valueOf(measuringTime)), unlock);        
    }

    public static boolean writeReadoutTime(CommandTransport commandClient, String label, int readoutTime, boolean unlock) throws InstrCommException {
        return write(commandClient, label, Map.of("readouttime", String.valueOf(readoutTime)), unlock);
    }

    public static boolean writeReadTime(CommandTransport commandClient, String label, int readTime, boolean unlock) throws InstrCommException {
        return write(commandClient, label, Map.of("readtime", String.valueOf(readTime)), unlock);
    }

    public static boolean writeSensorCode(CommandTransport commandClient, String label, String sensorCode, boolean unlock) throws InstrCommException {
        return write(commandClient, label, Map.of("sensorcode", sensorCode), unlock);        
    }

    /**
     * supportsV2Api selects the key. V2 loggers get "visible" with the flag inverted, so hidden
     * true sends visible=false; other loggers get "hidden" as given.
     */
    public static boolean writeVisibility(CommandTransport commandClient, String label, boolean hidden, boolean unlock) throws InstrCommException {
        if (supportsV2Api(commandClient)) {
            return write(commandClient, label, Map.of("visible", String.valueOf(!hidden)), unlock);
        } 
        return write(commandClient, label, Map.of("hidden", String.valueOf(hidden)), unlock);
    }

    public static L2RuskinChannel generateDerivedChannel(String label, Map<String, String> response, int number, AbstractFEModule module) {
        return generateGenericChannel(label, response, number, module);
    }

    /**
     * Fields absent from the response keep the new channel's defaults, except read time, which
     * falls back to measuring time plus readout time (100 and 20 give 120).
     */
    private static L2RuskinChannel generateGenericChannel(String label, Map<String, String> response, int number, AbstractFEModule module) {
        // type is required here: a response without it makes toLowerCase throw
        // NullPointerException.
        String type = response.get("type");                        
        L2RuskinChannel channel = new L2RuskinChannel(type.toLowerCase(Locale.ROOT));
        // The logger's own index wins over the caller's running number, which is used only when no
        // index is reported.
        int channelIndex = response.containsKey("index") ? Integer.parseInt(response.get("index")) : number;
        channel.setIndex(channelIndex);
        if (module != null) {
            channel.setAddress(module.getAddress());
            channel.setBaseAddress(module.getBaseAddress());
        }
        channel.setChannelLabel(label);
        if (response.containsKey("settlingtime")) {
            channel.setLatency(Integer.parseInt(response.get("settlingtime")));
        }
        if (response.containsKey("measuringtime")) {
            channel.setMeasuringTime(Integer.parseInt(response.get("measuringtime")));
        }
        if (response.containsKey("readouttime")) {
            channel.setReadoutTime(Integer.parseInt(response.get("readouttime")));
        }
        if (response.containsKey("readtime")) {
            channel.setReadTime(Integer.parseInt(response.get("readtime")));
        } else {
            channel.setReadTime(channel.getMeasuringTime() + channel.getReadoutTime());
        }
        // Both "true" and "on" count as set. visible is applied after hidden, so when both keys
        // are present visible decides.
        if (response.containsKey("hidden")) {
            channel.setStatusVisible(!(Boolean.parseBoolean(response.get("hidden")) || "on".equals(response.get("hidden"))));
        }
        if (response.containsKey("visible")) {
            channel.setStatusVisible(Boolean.parseBoolean(response.get("visible")) || "on".equals(response.get("visible")));
        }
        if (response.containsKey("nature")) {
            // An unrecognised nature leaves the channel's default nature in place, because
            // parseNature returns null for it.
            var nature = parseNature(response.get("nature"), isDerived(response));
            if (nature != null) {
                channel.setChannelNature(nature);
            }
        }
        if (response.containsKey("equation")) {
            channel.setEquation(response.get("equation"));
        }
        if (response.containsKey("guardtime")) {
            channel.setGuardTime(Long.parseLong(response.get("guardtime")));
        }
        if (response.containsKey("pressurerating")) {
            channel.setPressureRating(Integer.parseInt(response.get("pressurerating")));
        }
        if (response.containsKey("tau")) {
            // tau is parsed as a float and truncated, so "2.7" becomes 2.
            channel.setTau((int) Float.parseFloat(response.get("tau")));
        }
        if (response.containsKey("wavelength")) {
            channel.setWavelength(response.get("wavelength"));
        }
        if (response.containsKey("sensorcode")) {
            channel.setParameter("sensorcode", response.get("sensorcode"));
        }        
        // The key joins the index and the channel name; for example, index 3 gives "3: " followed
        // by the name.
        channel.setKey(String.format("%d: %s", channelIndex, channel.getName()));        
        if (module != null) {
            // Attaches the channel to the module so that callers holding the module see this read.
            module.setChannel(new L2FactoryChannel(channel));
        }        
        return channel;
    }

    public static L2RuskinChannel generateMeasuredChannel(String label, Map<String, String> response, int number, AbstractFEModule module) {
        // Builds the generic channel, then adds ranging information and lets the channel adjust
        // its read time for automatic ranging.
        var channel = generateGenericChannel(label, response, number, module);
        channel.setRangingInformation(parseRangingInformation(response));
        channel.adjustReadTimeForAutomaticRanging();
        // The module's channel is set again because generateGenericChannel wrapped the channel
        // before ranging was applied; this wrapper is created after that step.
        if (module != null) {
            module.setChannel(new L2FactoryChannel(channel));
        }   
        return channel;
    }

    public static String getChannelType(Map<String, String> response) {
        // Falls back to the UNKNOWN key, so Channel.get in readChannelAndModule always receives a
        // non-null type string.
        return response.containsKey("type") ? response.get("type") : L2ChannelKeyEnum.UNKNOWN.getKey();
    }

    private static boolean isDerived(Map<String, String> response) {
        var derived = response.get("derived");
        // Counts as set for "true" in any case via parseBoolean, or for "on"; an absent key is
        // false.
        return Boolean.parseBoolean(derived) || "on".equals(derived);
    }

    private static ChannelNature parseNature(String nature, boolean derived) {
        // "scientific" is resolved by the derived flag into DERIVED or MEASURED. Any other value
        // goes to ChannelNature.get, and an IllegalArgumentException from it yields null.
        if ("scientific".equals(nature)) {
            return derived ? ChannelNature.DERIVED : ChannelNature.MEASURED;
        } 
        try {
            return ChannelNature.get(nature);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static L2RangingInformation parseRangingInformation(Map<String, String> response) {        
        // Starts as NON_SWITCHING without setting a gain, which is what a response without a
        // "gain" key keeps.
        var rangingInformation = new L2RangingInformation(L2RangingInformation.RangingMode.NON_SWITCHING);
        if (response.containsKey("availablegains")) {
            // Split by pipeDelimitedStringToList with "none" entries dropped, so "1|2|5" gives
            // [1.0, 2.0, 5.0] and "none" gives an empty list.
            rangingInformation.setAvailableGains(pipeDelimitedStringToList(response.get("availablegains")).stream()
                .filter(Predicate.not("none"::equals))
                .map(Float::parseFloat)
                .collect(Collectors.toList()));
        }
        if (response.containsKey("gain")) {
            var gain = response.get("gain");
            // "none" marks a channel without gain as -1, and the mode stays NON_SWITCHING.
            if ("none".equals(gain)) {
                rangingInformation.setGain(-1.0F);
            } else if ("auto".equals(gain)) {
                rangingInformation.setRangingMode(L2RangingInformation.RangingMode.AUTOMATIC);
                // auto takes the first available gain as the current one, so it relies on
                // availablegains having been parsed above with at least one entry.
                rangingInformation.setGain(rangingInformation.getAvailableGains()[0]);
            } else {
                // Any other value is a fixed gain, so the mode becomes MANUAL; a non-numeric value
                // throws NumberFormatException.
                rangingInformation.setRangingMode(L2RangingInformation.RangingMode.MANUAL);                
                rangingInformation.setGain(Float.parseFloat(gain));
            }
        }
        return rangingInformation;
    }

    private static List<ChannelAndModule> readChannelsAndModules(CommandTransport commandClient, List<String> channelLabels) {
        if (channelLabels == null) {
            return Collections.emptyList();
        }
        List<ChannelAndModule> channelsAndModules  = new ArrayList<>();
        // Numbers start at 1 and follow list order. A failed channel still uses up its number,
        // because readChannelAndModule returns a fallback instead of throwing.
        int number = 1;
        for (String label : channelLabels) {
            var channelAndModule = readChannelAndModule(commandClient, label, number++);
            channelsAndModules.add(channelAndModule);
        }
        return channelsAndModules;
    }
    
    protected static Map<String, String> toMap(CommandTransport commandClient, AbstractFEModule module) {
        // A LinkedHashMap keeps the parameters in the insertion order below.
        Map<String, String> map = new LinkedHashMap<>();
        L2FactoryChannel channel = module.getChannel();
        map.put("address", Integer.toString(module.getAddress()));
        map.put("type", channel.getTypeKey());
        map.put("userunits", channel.getInstrumentUnits());
        map.put("settlingtime", Integer.toString(channel.getLatency()));
        map.put("readtime", Integer.toString(channel.getReadTime()));
        // measuringtime and readouttime are sent only when supportsV2Api is true; other loggers
        // get readtime alone.
        if (supportsV2Api(commandClient)) {
            map.put("measuringtime", Integer.toString(channel.getMeasuringTime()));
            map.put("readouttime", Integer.toString(channel.getReadoutTime()));            
        }
        map.put("guardtime", Long.toString(channel.getGuardTime()));
        // Visibility is always written as "hidden", the inverse of isStatusVisible.
        map.put("hidden", Boolean.toString(!channel.isStatusVisible()));
        map.put("nature", channel.getChannelNature().getString());
        if (module.hasChannelProperties()) {
            // Commas in the module's channel properties become pipes, so "a,b" is sent as "a|b".
            // The equation is sent only together with properties.
            map.put("properties", module.getChannelProperties().replace(",", "|"));
            map.put("equation", channel.getCalibrationEquation());            
        }
        // tau, pressurerating and wavelength are left out unless set: a number of zero or less, or
        // a null or blank wavelength, omits the key.
        if (channel.getTau() > 0) {
            map.put("tau", Integer.toString(channel.getTau()));
        }
        if (channel.getPressureRating() > 0) {
            map.put("pressurerating", Integer.toString(channel.getPressureRating()));
        }
        if (Objects.nonNull(channel.getWavelength()) && !channel.getWavelength().isBlank()) {
            map.put("wavelength", channel.getWavelength());
        }
        return map;
    }
}
