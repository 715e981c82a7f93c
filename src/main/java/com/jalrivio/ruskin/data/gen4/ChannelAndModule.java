package com.jalrivio.ruskin.data.gen4;

import com.jalrivio.ruskin.data.logger2.dataset.L2RuskinChannel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;

/** Container to hold an L2Ruskin channel and its corresponding module.
 *
 *
 */
public class ChannelAndModule {


    /**
     * Both references are stored as given; either may be null.
     */
    private final L2RuskinChannel channel;
    private final AbstractFEModule module;

    /**
     * Creates the container.
     * @param channel the L2RuskinChannel of the saved channel
     * @param module the Ruskin module associated with the channel
     */
    public ChannelAndModule(L2RuskinChannel channel, AbstractFEModule module) {
        this.channel = channel;
        this.module = module;
    }

    public L2RuskinChannel getChannel() {
        return channel;
    }

    public AbstractFEModule getModule() {
        return module;
    }
}
