package com.jalrivio.ruskin.feature.wifi;

import com.jalrivio.ruskin.feature.Features;
import com.jalrivio.ruskin.ui.logger2.ClientL2Model;

/**
 * Handles Wi-Fi feature based operations.
 */
public interface WifiJob {

    /**
     * Schedules activation of the Wi-Fi feature on the passed instrument, if the Wi-Fi feature is enabled in the
     * application.
     *
     * @param instrument the instrument to enable Wi-Fi on
     */
    public static void schedule(ClientL2Model instrument) {
        // The application-level feature flag gates every activation; when it is off no job is
        // created.
        if (!Features.WIFI.isEnabled()) {
            return;
        }
        // One job is scheduled per call, so calling twice for the same instrument gives two
        // concurrent jobs.
        new ActivateWifiJob(instrument).schedule();
    }
}
