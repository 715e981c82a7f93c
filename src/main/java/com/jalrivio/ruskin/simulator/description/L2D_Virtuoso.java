/*
 * Uses the generic L2 description unchanged except for setting the model to RBRVIRTUOSO; the
 * channel modules pass straight to the superclass.
 */
package com.jalrivio.ruskin.simulator.description;

import com.jalrivio.ruskin.data.logger2.Model;
import com.jalrivio.ruskin.data.logger2.dataset.L2ChannelKeyEnum;

import java.util.List;

public class L2D_Virtuoso extends GenericL2Description
{
    public L2D_Virtuoso(List<List<L2ChannelKeyEnum>> modules)
    {
        super(modules);
        setModel(Model.RBRVIRTUOSO);
    }
}
