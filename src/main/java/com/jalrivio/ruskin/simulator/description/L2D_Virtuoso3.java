/*
 * Builds on the generic L3 description and only replaces the model with RBRVIRTUOSO3; the channel
 * modules pass to the superclass unchanged.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

/**
 * Simulated test description for RBRVirtuoso3
 */
public class L2D_Virtuoso3 extends GenericL3Description
{

    public L2D_Virtuoso3(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        setModel(Model.RBRVIRTUOSO3);
    }
}
