package com.jalrivio.ruskin.server.gen4.command;

import com.jalrivio.ruskin.data.gen4.ChannelGroup;
import com.jalrivio.ruskin.data.gen4.ChannelGroups;
import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.server.common.exceptions.InstrCommException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Builds the "group" commands that create, read, update and delete channel groups on the
 * instrument.
 */
public class GroupCommand extends Gen4Command {

	/**
	 * Create a group in the instrument using the label and channel labels in the
	 * given channelGroup object.
	 *
	 * @param channelGroup The channel group to be created in the instrument.
	 * @param expectResponse Whether a response from the instrument is expected.
	 * @return always true.
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static boolean create(CommandTransport transport, ChannelGroup channelGroup, boolean expectResponse) throws InstrCommException {
		// Creation takes two writes: first the group is made by label, then its channel list is
		// assigned; the order matters because the second write addresses the group by its label.
		transport.writeToLogger("group", List.of("create", channelGroup.getLabel()), expectResponse, false);
		transport.writeToLogger("group", List.of(channelGroup.getLabel()), 
				Map.of("channellist", String.join("|", channelGroup.getChannelLabelsList())), 
				expectResponse, true);
		
		return true;
	}

	/**
	 * Create groups in the instrument using the provided list of ChannelGroup
	 * objects.
	 *
	 * @param channelGroupList List of the channel groups to be created in the instrument.
	 * @param expectResponse Whether a response from the instrument is expected.
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static void create(CommandTransport transport, List<ChannelGroup> channelGroupList, boolean expectResponse) throws InstrCommException {
		// A null or empty list sends nothing to the instrument.
		if(channelGroupList == null || channelGroupList.isEmpty()) return;
		for (ChannelGroup channelGroup : channelGroupList) {
			create(transport, channelGroup, expectResponse);
		}
	}

	/**
	 * Delete the provided channel groups from the connected sensor.
	 *
	 * @return the group labels that were deleted, or an empty list if none were given.
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static List<String> delete(CommandTransport transport, List<String> labels, boolean expectResponse) throws InstrCommException {
		if (labels == null || labels.isEmpty()) return Collections.emptyList();
		

		for (String label : labels) {
			delete(transport, label, expectResponse);
		}

		// Returns the caller's list as given; a failure on any label throws before later labels
		// are deleted.
		return labels;
	}

	/**
	 * Delete the channel group from the connected sensor with the provided label.
	 *
	 * @param label Label of the group to be deleted from the connected sensor.
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static void delete(CommandTransport transport, String label, boolean expectResponse) throws InstrCommException {
		transport.writeToLogger("group", List.of("delete", label), expectResponse, false);
	}

	/**
	 * Delete all groups from the connected sensor.
	 *
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static boolean deleteAll(CommandTransport transport, boolean expectResponse) throws InstrCommException {
		return transport.writeToLogger("group", List.of("delete", "all"), expectResponse, false);
	}

	/**
	 * Read the generation 4 connected sensor groups data.
	 *
	 * @return the ChannelGroups instrument object.
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static ChannelGroups read(CommandTransport transport) throws InstrCommException {
		Map<String, String> groupsMap = transport.readMapFromLogger("group", Collections.emptyList(), false);
		// A missing "count" or "maxcount" key makes parseInt throw NumberFormatException rather
		// than using a default.
		return new ChannelGroups(
				Integer.parseInt(groupsMap.get("count")), 
				Integer.parseInt(groupsMap.get("maxcount")),
				pipeDelimitedStringToList(groupsMap.get("list")));
	}
	
	public static List<ChannelGroup> readList(CommandTransport transport, List<L2RuskinChannel> ruskinChannels) throws InstrCommException {
		Map<String, String> groupsMap = transport.readMapFromLogger("group", List.of("list"), false);
		// "none" is the instrument's marker for no groups, matching what
		// intListToPipeDelimitedString writes for an empty list.
		if (!groupsMap.containsKey("list") || "none".equals(groupsMap.get("list"))) {
			return Collections.emptyList();
		}
		List<String> groupLabels = Arrays.asList(groupsMap.get("list").split("\\|"));
		
		List<ChannelGroup> groups = new ArrayList<>();
		for (String groupLabel : groupLabels) {
			// Issues one further query per label, so reading N groups costs N + 1 round trips.
			ChannelGroup group = read(transport, groupLabel, ruskinChannels);
			groups.add(group);
		}
		return groups;
	}
	
	/**
	 * Retrieve information about the specified group from the connected sensor.
	 * 
	 * @param groupLabel The label of the group to be retrieved from the connected sensor.
	 * @return the ChannelGroup instrument object.
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static ChannelGroup read(CommandTransport transport, String groupLabel, List<L2RuskinChannel> ruskinChannels) throws InstrCommException {
		var group = new ChannelGroup(groupLabel);
		Map<String, String> map = transport.readMapFromLogger("group", List.of(groupLabel), false);
		
		// If no channels are present in the returned map, the group is empty
		if (map.containsKey("channellist")) {
			// channels returned as "chan1|chan2"
			var channelLabels = pipeDelimitedStringToList(map.get("channellist"));
			// Labels with no matching entry in ruskinChannels are dropped silently, so the group
			// may hold fewer channels than the instrument reports.
			channelLabels
					.stream()
					.map(label -> ruskinChannels
							.stream()
							.filter(channel -> channel.getLabel().equals(label))
							.findFirst()
							.orElse(null))
					.filter(Objects::nonNull)
					.forEach(group::addChannel);
		}
		
		return group;
	}

	/**
	 * Retrieve the maximum number of groups overall.
	 *
	 * @throws InstrCommException if communication with the instrument fails.
	 */
	public static int readMaxCount(CommandTransport transport) throws NumberFormatException, InstrCommException {
		final Map<String, String> map = transport.readMapFromLogger("group", List.of("maxcount"), false);
		// Throws NumberFormatException if the key is missing or not an integer, as the signature
		// declares.
		return Integer.parseInt(map.get("maxcount"));
	}

	/**
	 * Remove all channel assignments from the group.
	 *
	 * @param label
	 * 		label of the group to clear
	 * @param expectResponse
	 * 		Whether a response from the instrument is expected.
	 * @throws InstrCommException 
	 * 		if communication with the instrument fails.
	 */
	public static void removeChannels(CommandTransport transport, String label, boolean expectResponse) throws InstrCommException {
		transport.writeToLogger("group", List.of(label), Map.of("channellist", "none"), expectResponse, false);
	}

	/**
	 * Overwrite groups channel assignments.
	 *
	 * @param channelGroup
	 * 		group to write the list of channels to
	 * @param expectResponse
	 * 		Whether a response from the instrument is expected.
	 * @throws InstrCommException 
	 * 		if communication with the instrument fails.
	 */
	public static void updateChannels(CommandTransport transport, ChannelGroup channelGroup, boolean expectResponse) throws InstrCommException {
		// An empty list is sent as "none" instead of an empty string so the instrument clears the
		// assignments.
		if(channelGroup.getChannels().isEmpty()) {
			removeChannels(transport, channelGroup.getLabel(), expectResponse);
			return;
		}
		
		transport.writeToLogger("group", List.of(channelGroup.getLabel()), 
				Map.of("channellist", String.join("|", channelGroup.getChannelLabelsList())), 
				expectResponse, false);
	}
	
	/**
	 * Creates two test groups, one empty and one with two channels, checks they read back, deletes
	 * them and checks they are gone; the entry carries a message and a pass flag.
	 */
	public Map.Entry<String, Boolean> validateAsDeveloper(CommandTransport transport, boolean expectResponse) throws InstrCommException {
		var group1 = new ChannelGroup("test1");
		
		var ruskinChannels = getTestChannels();
		var group2 = new ChannelGroup("test2", ruskinChannels);
		
		var groupsToTest = List.of(group1, group2);
		
		for (var ruskinGroup : groupsToTest) {
			create(transport, ruskinGroup, expectResponse);
		}
		
		// Read these groups from instrument
		List<ChannelGroup> instrumentGroups = readList(transport, ruskinChannels);
		if (instrumentGroups.isEmpty())
			return Map.entry("Failed to create groups: instrument group list is empty", false);
		
		for (var instrGroup : instrumentGroups) {
			var createdGroup = groupsToTest
					.stream()
					.filter(channelGroup -> channelGroup.getLabel().equals(instrGroup.getLabel()))
					.findFirst()
					.orElse(null);
			if (createdGroup == null) {
				return Map.entry("Failed to create groups, created group does not exist: " + instrGroup.getLabel(), false);
			}
			
			// Groups are compared by their channel labels, since readList builds new ChannelGroup objects.
			if (!String.join("|", createdGroup.getChannelLabelsList()).equals(String.join("|", instrGroup.getChannelLabelsList()))) {
				return Map.entry("Failed to create groups, local group & stored group mismatch: " + instrGroup.getLabel(), false);
			}
		}
		
		delete(transport, groupsToTest.stream().map(ChannelGroup::getLabel).collect(Collectors.toList()), expectResponse);
		// The list read after deletion should not contain any of the test groups
		List<ChannelGroup> deleteFollowupList = readList(transport, ruskinChannels);
		// Test that deleted groups are not present, compared by label
		for (ChannelGroup group : groupsToTest) {
			// Groups are matched by label only.
			if (deleteFollowupList.stream().anyMatch(instrGroup -> instrGroup.getLabel().equals(group.getLabel()))) {
				return Map.entry("Failed to delete groups, group still exists: " + group.getLabel(), false);
			}
		}
		
		return Map.entry("All tests passed validation", true);
	}
	
	private List<L2RuskinChannel> getTestChannels() {
		var temp = new L2RuskinChannel("temp01");
		temp.setIndex(0);
		var pres = new L2RuskinChannel("pres01");
		pres.setIndex(1);
		return List.of(temp, pres);
	}

}
