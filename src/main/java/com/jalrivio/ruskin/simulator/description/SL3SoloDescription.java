/*
 * An SL3 description that adds nothing to its parent.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

public class SL3SoloDescription extends SL3Description {

    public SL3SoloDescription(List<List<L2ChannelKeyEnum>> modules) {
        super(modules);
    }
}
