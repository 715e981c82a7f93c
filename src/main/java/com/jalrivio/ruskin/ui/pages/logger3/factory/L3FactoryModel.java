/*
 * Extends the factory model so thresholding counts as available only when the description allows
 * it and at least one configured module has an enabled conductivity channel.
 */
package com.jalrivio.ruskin.ui.pages.logger3.factory;

import com.jalrivio.ruskin.ui.logger2.L2Proxy;
import com.jalrivio.ruskin.ui.logger2.factory.L2FactoryModel;

import java.util.Arrays;

public class L3FactoryModel extends L2FactoryModel {

    public L3FactoryModel(L2Proxy proxy) {
        super(proxy);
    }

    private boolean hasConductivityChannel() {
        return Arrays.asList(getConfiguredModules()).stream().anyMatch((m) -> m.getChannel().isEnabled() && m.getChannel().getChannel().isConductivityChannel());
    }

    @Override
    public boolean isCapableThresholding() {
        if (description.isCapableThresholding() && hasConductivityChannel()) {
            return true;
        }
        return false;
    }

}
