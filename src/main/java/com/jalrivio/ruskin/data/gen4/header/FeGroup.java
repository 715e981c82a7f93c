/*
 * Groups front-end channel ids, group ids and module addresses under an index. The lists are
 * stored and returned by reference, with no copying or checks.
 */
package com.jalrivio.ruskin.data.gen4.header;

import java.util.List;

public class FeGroup {

    private final int index;
    private final List<Integer> channelIds;
    private final List<Integer> groupIds;
    private final List<Integer> moduleAddresses;

    public FeGroup(int index, List<Integer> channelIds, List<Integer> groupIds, List<Integer> moduleAddresses) {
        this.index = index;
        this.channelIds = channelIds;
        this.groupIds = groupIds;
        this.moduleAddresses = moduleAddresses;
    }

    public List<Integer> getGroupIds() {
        return groupIds;
    }

    public int getIndex() {
        return index;
    }

    public List<Integer> getChannelIds() {
        return channelIds;
    }

    public List<Integer> getModuleAddresses() {
        return moduleAddresses;
    }
}
