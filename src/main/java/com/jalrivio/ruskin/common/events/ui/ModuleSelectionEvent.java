/*
 * Asks a listener to pick one module from a candidate list for a channel, with the requesting
 * Product as the source. Unlike the other events here, it is mutable: a listener answers by
 * calling setModuleSelection, and the choice is then read back through getModuleSelection.
 */
package com.jalrivio.ruskin.common.events.ui;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;
import com.jalrivio.ruskin.data.logger2.dataset.Channel;
import com.jalrivio.ruskin.data.logger2.factory.AbstractFEModule;
import com.jalrivio.ruskin.factory.product.Product;

import java.util.List;

/**
 * Event for requesting ModuleType selection, regarding full product programming and individual
 * Sensor Pack programming
 */
@Topic(topic = "com/jalrivio/ruskin/events/module/serial/configuration/REQUESTED")
public class ModuleSelectionEvent extends EventObject {

    private List<AbstractFEModule> modules;
    private Channel channel;
    /**
     * Stays null until setModuleSelection is called.
     */
    private AbstractFEModule moduleSelection;

    public ModuleSelectionEvent(final Product pSource, final List<AbstractFEModule> pModules, final Channel pChannel) {
        super(pSource);
        // Stored by reference, so later changes to the caller's list show through getModules.
        modules = pModules;
        channel = pChannel;
    }

    public Channel getChannel() {
        return channel;
    }

    public List<AbstractFEModule> getModules() {
        return modules;
    }

    public AbstractFEModule getModuleSelection() {
        return moduleSelection;
    }

    public void setModuleSelection(final AbstractFEModule pModule) {
        moduleSelection = pModule;
    }
}
